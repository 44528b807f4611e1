/*
 * Receives one file from a client over a plain data protocol rather than serialized objects. When
 * no file is in progress, each read step reads an operation name and a compatibility string as
 * UTF. Check operations answer with one text line. SEND_FILE reads a second compatibility string
 * and the expected size, creates the target file, then copies socket bytes into it chunk by chunk.
 * The readingFile flag carries a transfer across loop iterations. Listeners get a started event
 * with the subclass's file properties, and a completed event when the loop ends normally.
 */
package org.talend.remote.server;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.talend.remote.commons.ClientServerEvent;
import org.talend.remote.commons.IClientServerEventType;
import org.talend.remote.commons.RemoteConstants;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.msg.constants.FILE_COMMON_CLIENT_REQUEST;
import org.talend.remote.commons.msg.constants.FILE_COMMON_SERVER_RESPONSE;
import org.talend.utils.IdGenerator;
import org.talend.utils.io.FilesUtils;

public abstract class FileServer<PR> extends AbstractServerSocket {
	
	public static enum FILE_SERVER_EVENT implements IClientServerEventType {
		FILE_TRANSFER_STARTED, FILE_TRANSFER_COMPLETED;
	}

	private static Logger log = Logger.getLogger(FileServer.class);

	/**
	 * Allocated in start, so start must run before any read. Every chunk of the file passes
	 * through it.
	 */
	private byte[] buffer;
	private BufferedOutputStream outFile;
	private static final int SIZE_BUFFER = 1024;

	private boolean filePropertiesRead;

	// result informations
	private String fileId;
	private String filePath;
	private PR fileProperties;

	private long sizeFileExpected;
	private long sizeFileCurrent;
	/**
	 * True while a transfer is incomplete. The next readInputStream call then skips the operation
	 * header and continues copying bytes.
	 */
	private boolean readingFile;

	private String compatibilityInfosFromClient;

	private PrintWriter printWriter;
	private DataInputStream dataInputStream;

	public FileServer(Socket s, String idRootServer, String serverName) {
		super(s, idRootServer, serverName);
	}
	
	public void start() throws ClientServerException {
		buffer = new byte[SIZE_BUFFER];
		super.start();		
	}

	protected void initAfterSocketInitialized() throws ClientServerException {
		try {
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

	protected abstract String createNewFilePath();

	public String getFilePath() {
		return filePath;
	}

	protected boolean readInputStream() throws ClientServerException {
		// Returning true ends the read loop. CHECK_SERVER disconnects after answering, while
		// CHECK_SERVER_BEFORE_SEND keeps reading so the same connection can follow with SEND_FILE.
		boolean disconnect = true;
		try {
			String operation = null;
			if (!readingFile) {
				operation = dataInputStream.readUTF();
				compatibilityInfosFromClient = dataInputStream.readUTF();
			}

			if (operation != null) {
				if (operation.equals(FILE_COMMON_CLIENT_REQUEST.CHECK_SERVER.name())) {

					sendCheckServerResponse();
					disconnect = true;
				} else if (operation.equals(FILE_COMMON_CLIENT_REQUEST.CHECK_SERVER_BEFORE_SEND.name())) {

					sendCheckServerResponse();
					disconnect = false;
					
				} else if (operation.equals(FILE_COMMON_CLIENT_REQUEST.SEND_FILE.name())) {
					disconnect = readFile(dataInputStream);
				} else {
					// An unknown operation, like any other error here, closes the socket and is
					// rethrown wrapped by the catch below.
					throw new UnsupportedOperationException(operation);
				}
			} else if (readingFile) {
				disconnect = readFile(dataInputStream);
			}

		} catch (Throwable e) {
			closeSocket();
			throw new ClientServerException(e);
		}

		return disconnect;
	}

	private void sendCheckServerResponse() throws IOException {
		// A null root id becomes an empty string. A missing or different client compatibility
		// string replaces it with the incompatible marker. The reply is a single line: the
		// ID_ROOT_SERVER constant, an equals sign, then the id.
		String idRootServer = getIdRootServer() != null ? getIdRootServer() : "";
		
		if (!getCompatibilityInfos().equals(compatibilityInfosFromClient)){
			idRootServer = RemoteConstants.getIncompatibleValue();
		}
		
		printWriter.println(FILE_COMMON_SERVER_RESPONSE.ID_ROOT_SERVER + "=" + idRootServer);
		printWriter.flush();
	}

	private boolean readFile(DataInputStream dataInputStream) throws ClientServerException, IOException {
		// The header read and file setup happen once per instance, on the first SEND_FILE step.
		if (!filePropertiesRead) {
			try {
				readFileInfos(dataInputStream);

				fileId = createNewFileId();
				filePath = createNewFilePath();

				FilesUtils.createFoldersIfNotExists(filePath, true);

				fileProperties = initFileProperties();
				outFile = new BufferedOutputStream(new FileOutputStream(filePath), SIZE_BUFFER);
				ClientServerEvent propertiesCompleted = new ClientServerEvent(FILE_SERVER_EVENT.FILE_TRANSFER_STARTED, fileProperties);
				fireClientServerEvent(propertiesCompleted);
			} catch (IOException e) {
				throw new ClientServerException(e);
			}
			filePropertiesRead = true;
		}

		byte[] localBuffer = buffer;
		// Reads up to 1024 bytes straight from the socket stream, and fewer may arrive. For
		// example, an expected size of 2500 delivered in full chunks takes reads of 1024, 1024 and
		// 452; the third makes current equal expected.
		int bytesCount = getSocketInputStream().read(localBuffer, 0, localBuffer.length);
		// End of stream stops the transfer. The success reply is sent if every expected byte
		// arrived (for example, a 0-byte file followed by an immediate close); otherwise a KO line
		// is sent.
		if (bytesCount == -1) {
			if (sizeFileExpected == sizeFileCurrent) {
				sendFileReceivedResponse();
			} else {

				printWriter.println(FILE_COMMON_SERVER_RESPONSE.KO);
				printWriter.flush();
			}

			return true;
		} else {
			outFile.write(localBuffer, 0, bytesCount);
			sizeFileCurrent += bytesCount;
			if (isMeasureBandwidth()) {
				addReceivedBytes(bytesCount);
			}

			if (VERBOSE) {
				log.debug(sizeFileExpected + " " + sizeFileCurrent);
			}
			// On completion, readingFile is cleared and true is returned, which ends the loop.
			if (sizeFileCurrent == sizeFileExpected) {

				sendFileReceivedResponse();

				readingFile = false;
				return true;
			} else {
				readingFile = true;
				return false;
			}
		}
	}

	protected String createNewFileId() {
		// Eight random ASCII characters; subclasses may override this.
		return IdGenerator.getAsciiRandomString(8);
	}
	
	protected abstract PR initFileProperties();

	protected abstract void sendFileReceivedResponse() throws IOException;

	protected void readFileInfos(DataInputStream dataInputStream) throws IOException {
		// The compatibility string read here replaces the one read with the operation. The size is
		// an 8-byte long, as read by DataInputStream.readLong.
		compatibilityInfosFromClient = dataInputStream.readUTF();
		sizeFileExpected = dataInputStream.readLong();
	}

	protected void afterReadInputStreamLoop() throws ClientServerException {
		// fileProperties is still null when the connection only checked the server.
		ClientServerEvent transferCompleted = new ClientServerEvent(FILE_SERVER_EVENT.FILE_TRANSFER_COMPLETED, fileProperties);
		fireClientServerEvent(transferCompleted);
	}
	
	/**
	 * Runs after every loop exit, including errors. A close failure is logged, not thrown.
	 */
	protected void finallyReadInputStreamLoop() {
		try {
			if (outFile != null) {
				outFile.close();
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	public String getFileId() {
		return fileId;
	}

	public PrintWriter getPrintWriter() {
		return printWriter;
	}

}
