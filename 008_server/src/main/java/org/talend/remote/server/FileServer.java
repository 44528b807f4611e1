/*
 * Receives one file over a raw socket using a small text protocol. Commands arrive as UTF strings
 * on a DataInputStream, each followed by the client's compatibility info, and answers go back as
 * "KEY=value" lines through a PrintWriter. CHECK_SERVER and CHECK_SERVER_BEFORE_SEND report
 * compatibility, and AUTHORIZE checks credentials. SEND_FILE reads a header, authorizes, checks
 * size limits, opens the target file, and then copies raw bytes chunk by chunk over successive
 * read-loop passes; readingFile sends later passes straight to readFile. When the file is
 * complete, it is closed, the archive size is rechecked, and the signature is verified before the
 * subclass sends success. Any IOException answers KO or KO_POST_UPLOAD_CHECK and deletes the
 * partial file.
 */
package org.talend.remote.server;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.commons.ClientServerEvent;
import org.talend.remote.commons.IClientServerEventType;
import org.talend.remote.commons.RemoteConstants;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.msg.constants.FILE_COMMON_CLIENT_REQUEST;
import org.talend.remote.commons.msg.constants.FILE_COMMON_SERVER_RESPONSE;
import org.talend.utils.IdGenerator;
import org.talend.utils.io.FilesUtils;

public abstract class FileServer<PR> extends AbstractServerSocket {

    private static final Logger LOG = LoggerFactory.getLogger(FileServer.class);

    /**
     * Prefix matched by readFile's error handler to answer KO_POST_UPLOAD_CHECK instead of KO.
     */
    public static final String JOB_SIGNATURE_CHECK_FAILED = "Job signature check failed";

    /**
     * A client sending this compatibility string is treated as compatible, and its file header
     * carries no credential fields.
     */
    private static final String OLD_FILE_SERVER_VERSION = "FileServer-5.0.0";

    private OutputStream outputStream;

    private BufferedOutputStream bufferedOutputStream;

    private static final int BUFFER_SIZE = 1048576; // 1MB

    /**
     * Set once the header has been consumed and the file opened, so later readFile calls only copy
     * bytes.
     */
    private boolean readFilePropertiesDone;

    private Path archiveDirectory;

    /**
     * Size of the target file's parent directory, measured before writing; limit checks add the
     * bytes expected or received to it.
     */
    private long archiveDirectorySize;

    private String fileId;

    private String filePath;

    private PR fileProperties;

    public enum FILE_SERVER_EVENT implements IClientServerEventType {
        FILE_TRANSFER_STARTED,
        FILE_TRANSFER_COMPLETED
    }

    protected String username = "";

    protected String password = "";

    protected String jobserverId = "";

    protected String projectId = "";

    protected String authorizationKey = "";

    private long sizeFileCurrent;

    private long sizeFileExpected;

    /**
     * True between chunks, so the next pass treats incoming bytes as file data instead of parsing
     * a command.
     */
    private boolean readingFile;

    private String compatibilityInfosFromClient;

    private PrintWriter printWriter;

    private DataInputStream dataInputStream;

    protected FileServer(Socket socket, String idRootServer, String serverName) {
        super(socket, idRootServer, serverName);
    }

    @Override
    protected void initAfterSocketInitialized() throws ClientServerException {

        try {
            // The writer is buffered, so every response in this class is followed by flush().
            printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(getSocketOutputStream())));
        } catch (IOException e) {
            throw new ClientServerException(e);
        }

        try {
            dataInputStream = new DataInputStream(getSocketInputStream());
        } catch (IOException e) {
            throw new ClientServerException(e);
        }

    }

    protected abstract String createNewFilePath() throws IOException;

    protected abstract void checkMaxFileSize(long sizeFileCurrent) throws IOException;

    protected abstract void checkMaxArchiveDirSize(long archiveDirectorySize) throws IOException;

    public String getFilePath() {
        return filePath;
    }

    @Override
    protected boolean readInputStream() throws ClientServerException {

        boolean disconnect = true;
        try {


            if (readingFile) {
                return readFile(dataInputStream);
            }

            String operation = dataInputStream.readUTF();
            // Every command is followed by a compatibility string, which is read here before
            // dispatch.
            compatibilityInfosFromClient = dataInputStream.readUTF();
            if (FILE_COMMON_CLIENT_REQUEST.CHECK_SERVER.name().equals(operation)) {
                sendCheckServerResponse();
            } else if (FILE_COMMON_CLIENT_REQUEST.CHECK_SERVER_BEFORE_SEND.name().equals(operation)) {
                sendCheckServerResponse();
                // Returning false keeps the connection open so the client can send the file next
                // on the same socket.
                disconnect = false;
            } else if (FILE_COMMON_CLIENT_REQUEST.SEND_FILE.name().equals(operation)) {
                disconnect = readFile(dataInputStream);
            } else if (operation.equals(FILE_COMMON_CLIENT_REQUEST.AUTHORIZE.name())) {
                username = dataInputStream.readUTF();
                password = dataInputStream.readUTF();
                jobserverId = dataInputStream.readUTF();
                projectId = dataInputStream.readUTF();
                authorizationKey = dataInputStream.readUTF();

                LOG.debug("AUTHORIZE {} user = {} jobserverId = {} projectId = {}", operation, username, jobserverId, projectId);

                boolean authorized = authorize();

                if (!authorized) {
                    LOG.warn("authorization failed for user = {} jobserverId = {} projectId = {}", username, jobserverId,
                            projectId);
                }

                printWriter.println(FILE_COMMON_SERVER_RESPONSE.AUTHORIZED + "=" + authorized);
                printWriter.flush();
            } else {
                // Unknown commands fail here; the catch below closes the socket and rethrows the
                // error wrapped.
                throw new UnsupportedOperationException(operation);
            }

            return disconnect;
        } catch (Throwable e) {
            // try to close the socket
            closeSocket();
            // The socket is closed before the error is rethrown, so a failed exchange does not
            // keep the connection open.
            throw new ClientServerException(e);
        }
    }

    private void sendCheckServerResponse() {
        String idRootServer = getIdRootServer() != null ? getIdRootServer() : "";
        // Compatible means an exact match with the server's info, or the old version string;
        // otherwise the incompatible marker replaces the root id. A null root id is sent as an
        // empty string.
        boolean compatible = getCompatibilityInfos().equals(compatibilityInfosFromClient)
                || OLD_FILE_SERVER_VERSION.equals(compatibilityInfosFromClient);
        
        if (!compatible) {
            idRootServer = RemoteConstants.getIncompatibleValue();
        }

        printWriter.println(FILE_COMMON_SERVER_RESPONSE.ID_ROOT_SERVER + "=" + idRootServer);
        printWriter.flush();
    }

    /**
     * Denies by default; a subclass must override this for any SEND_FILE or AUTHORIZE request to
     * succeed.
     */
    protected boolean authorize() {
        // most concret subclass should implements it.
        LOG.warn("authorize called in FileServer, only implemented in JobFileReceiver");
        return false;
    }

    protected abstract void checkSignature() throws IOException;

    protected void readFileProperties(DataInputStream dataInputStream) throws IOException {

        // The header after SEND_FILE and its command-level compatibility string has this order: a
        // second compatibility string, the expected size as an 8-byte long, then five credential
        // strings unless the client is the old version. It must match the client's write order
        // exactly.
        compatibilityInfosFromClient = dataInputStream.readUTF();

        sizeFileExpected = dataInputStream.readLong();

        if (!OLD_FILE_SERVER_VERSION.equals(compatibilityInfosFromClient)) {
            username = dataInputStream.readUTF();
            password = dataInputStream.readUTF();
            jobserverId = dataInputStream.readUTF();
            projectId = dataInputStream.readUTF();
            authorizationKey = dataInputStream.readUTF();
        }

        LOG.debug("compatibilityInfosFromClient = {} sizeFileExpected = {} readFileProperties {} {} {} {}",
                compatibilityInfosFromClient, sizeFileExpected, sizeFileExpected, username, jobserverId, projectId);
    }

    public boolean readFile(DataInputStream dataInputStream) throws IOException {

        try {
            if (!readFilePropertiesDone) {

                // Parsed only on the first call of a transfer; later calls skip straight to
                // copying bytes.
                readFileProperties(dataInputStream);

                if (!authorize()) {

                    LOG.warn("authorization failed for username : '{}' and jobServerId :'{}', and projectId : '{}'", username,
                            jobserverId, projectId);
                    printWriter.println(FILE_COMMON_SERVER_RESPONSE.AUTHORIZED + "=" + Boolean.FALSE);
                    printWriter.flush();

                    // After AUTHORIZED=false, returning true ends the loop without creating any
                    // file.
                    return true;
                }


                // The declared size is checked before any file or folder is created.
                checkMaxFileSize(sizeFileExpected);

                fileId = createNewFileId();
                filePath = createNewFilePath();
                Path fileP = Paths.get(filePath);
                FilesUtils.createFoldersIfNotExists(filePath, true);
                archiveDirectory = fileP.getParent();
                archiveDirectorySize = FileUtils.sizeOfDirectory(archiveDirectory.toFile());
                // Example: a directory already holding 300 bytes with 200 expected is checked as
                // 500.
                checkMaxArchiveDirSize(archiveDirectorySize + sizeFileExpected);

                fileProperties = initFileProperties();

                outputStream = Files.newOutputStream(fileP);
                bufferedOutputStream = new BufferedOutputStream(outputStream, BUFFER_SIZE);

                ClientServerEvent propertiesCompleted = new ClientServerEvent(FILE_SERVER_EVENT.FILE_TRANSFER_STARTED,
                        fileProperties);
                fireClientServerEvent(propertiesCompleted);

                readFilePropertiesDone = true;

            }

            // Each call copies one chunk of at most 1 MB; read may return fewer bytes.
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesCount;
            try {
                bytesCount = getSocketInputStream().read(buffer, 0, buffer.length);
            } catch (IOException e) {
                LOG.info("Socket closed on client side : {}", e.getMessage());
                // A read error is handled like end of stream, and the shortfall check below then
                // reports any missing bytes.
                bytesCount = -1;
            }
            if (bytesCount == -1) {
                LOG.info("Reached end of SocketInputStream");
                if (sizeFileExpected != sizeFileCurrent) {
                    throw new IOException("Reached end of SocketInputStream, received: " + sizeFileCurrent + " out of "
                            + sizeFileExpected + " bytes expected");
                }

            } else {
                bufferedOutputStream.write(buffer, 0, bytesCount);
                sizeFileCurrent += bytesCount;
                // Limits are checked again against the bytes actually received, so a client
                // sending more than it declared is still stopped.
                checkMaxFileSize(sizeFileCurrent);
                checkMaxArchiveDirSize(archiveDirectorySize + sizeFileCurrent);
                LOG.debug("received: {} out of {} bytes expected", sizeFileCurrent, sizeFileExpected);
            }



            // Example: with 2,500,000 bytes expected and full chunks, the totals are 1,048,576,
            // then 2,097,152, then 2,500,000, and the third call finishes the file.
            if (sizeFileExpected == sizeFileCurrent) {
                finishReceivingFile();
                return true;
            } else if (sizeFileCurrent > sizeFileExpected) {
                throw new IOException("Got too much data from SocketInputStream, received: " + sizeFileCurrent + " out of "
                        + sizeFileExpected + " bytes expected");
            } else {
                // keep reading
                readingFile = true;
                return false;
            }



        } catch (IOException e) {
            // Clearing readingFile and closing the streams before the delete leaves no open handle
            // on the partial file.
            readingFile = false;
            if (e.getMessage() != null && e.getMessage().startsWith(JOB_SIGNATURE_CHECK_FAILED)) {
                printWriter.println(FILE_COMMON_SERVER_RESPONSE.KO_POST_UPLOAD_CHECK);
            } else {
                printWriter.println(FILE_COMMON_SERVER_RESPONSE.KO);
            }
            printWriter.flush();

            closeQuietlyOutputStream();

            if (filePath != null) {
                File file = Paths.get(filePath).toFile();
                if (file.exists()) {
                    LOG.error("Exception occurring when receiving file '" + filePath + "' deleting it");
                    FileUtils.deleteQuietly(file);
                }
            }

            throw e;
        }

    }

    /**
     * The file stream is closed first so the file is fully written before the directory is
     * measured again. A failed signature check is wrapped with JOB_SIGNATURE_CHECK_FAILED so that
     * readFile answers KO_POST_UPLOAD_CHECK and deletes the file.
     */
    private void finishReceivingFile() throws IOException {
        // finish
        LOG.info("Received expected {} bytes, running final checks", sizeFileCurrent);

        closeQuietlyOutputStream();

        archiveDirectorySize = FileUtils.sizeOfDirectory(archiveDirectory.toFile());
        checkMaxArchiveDirSize(archiveDirectorySize);

        readingFile = false;

        try {
            checkSignature();
        } catch (Exception ex) {
            throw new IOException(JOB_SIGNATURE_CHECK_FAILED, ex);
        }

        sendFileReceivedResponse();
    }

    @Override
    protected void closeQuietlyOutputStream() {
        // The buffered stream is closed first so its pending bytes are flushed into the file
        // stream; closeQuietly ignores nulls and errors. The base read loop also calls this in its
        // finally block.
        IOUtils.closeQuietly(bufferedOutputStream);
        IOUtils.closeQuietly(outputStream);
    }

    protected String createNewFileId() {
        // The file id is an 8-character random ASCII string.
        return IdGenerator.getAsciiRandomString(8);
    }

    protected abstract PR initFileProperties();

    protected abstract void sendFileReceivedResponse();

    @Override
    protected void afterReadInputStreamLoop() {

        // fileProperties is still null here when the loop ended before a file header was accepted,
        // for example after CHECK_SERVER alone or a failed authorization.
        ClientServerEvent transferCompleted = new ClientServerEvent(FILE_SERVER_EVENT.FILE_TRANSFER_COMPLETED, fileProperties);
        fireClientServerEvent(transferCompleted);

    }

    public String getFileId() {
        return fileId;
    }

    public PrintWriter getPrintWriter() {
        return printWriter;
    }

    public void setPrintWriter(PrintWriter printWriter) {
        this.printWriter = printWriter;
    }

    /**
     * Setting this to true makes readFile skip header parsing and go straight to copying bytes.
     */
    public void setReadFilePropertiesDone(boolean readFilePropertiesDone) {
        this.readFilePropertiesDone = readFilePropertiesDone;
    }

}
