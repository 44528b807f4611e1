/*
 * Receives one uploaded job archive per connection and stores it as "<archive
 * dir>/<project>_<job>_<id>.zip". It reads the job's metadata from the stream, checks the path,
 * the file and archive-directory size limits, and authorization when it is enabled. It then
 * answers the client with "ID_JOB <id>". A single job id is kept in idJob and used for the stored
 * file name, for the JobFileProperties sent to listeners, and in the reply. An id sent by the
 * client is kept, and an empty one is replaced by a generated one.
 */
package org.talend.remote.jobserver.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.commons.config.JobLimit;
import org.talend.remote.jobserver.commons.config.JobServerConfiguration;
import org.talend.remote.jobserver.commons.constants.ConstantsUtils;
import org.talend.remote.jobserver.server.authorization.Authorize;
import org.talend.remote.server.FileServer;

public class JobFileReceiver extends FileServer<JobFileProperties> {

    private static final Logger LOG = LoggerFactory.getLogger(JobFileReceiver.class);

    private static final String SEP = "_";

    private static final String ZIP_EXT = ".zip";

    public static final String ID_JOB = "ID_JOB";

    private String projectName;

    private String jobName;

    private String checksumArchive;

    private String parentId;

    private String idJob;

    public JobFileReceiver(Socket socket, String idRootServer, String serverName) {
        super(socket, idRootServer, serverName);
    }

    @Override
    protected String createNewFilePath() throws IOException {
        String archiveJobsPath = JobServerConfiguration.getArchiveJobsPath();
        // For example, project "proj", job "load" and id "42" under "/arch" give
        // "/arch/proj_load_42.zip". The path is checked against the archive directory before that
        // directory is created.
        String filePath = archiveJobsPath + File.separator + projectName + SEP + jobName + SEP + this.getFileId() + ZIP_EXT;
        JobLimit.checkNoPathManipulationAttack(filePath, archiveJobsPath, LOG);

        File archiveJobsDestination = new File(archiveJobsPath);
        if (!archiveJobsDestination.exists()) {
            archiveJobsDestination.mkdirs();
        }

        return filePath;
    }

    @Override
    protected void checkMaxFileSize(long receivedBytes) throws IOException {
        long maxJobFileSize = JobLimit.MAX_JOB_FILE_SIZE.longValue();
        // A limit of 0 or less disables the check, so receivedBytes is compared only when a
        // positive maximum is configured.
        if (maxJobFileSize > 0 && receivedBytes > maxJobFileSize) {
            JobLimit.MAX_JOB_FILE_SIZE.logAndThrow(LOG);
        }
    }

    @Override
    protected void checkMaxArchiveDirSize(long archiveDirSize) throws IOException {
        long maxArchiveDirSize = JobLimit.MAX_ARCHIVES_DIR_SIZE.longValue();
        if (maxArchiveDirSize > 0 && archiveDirSize > maxArchiveDirSize) {
            JobLimit.MAX_ARCHIVES_DIR_SIZE.logAndThrow(LOG);
        }
    }

    @Override
    protected boolean authorize() {
        LOG.debug("authorize called in JobFileReceiver, with username : '{}' and jobServerId :'{}', and projectId : '{}'",
                username, jobserverId, projectId);
        // When file-server authorization is turned off in the configuration, every upload is
        // accepted.
        if (JobServerConfiguration.isFileServerAuthorization()) {
            return Authorize.authorize(this.username, this.password, this.jobserverId, this.projectId, this.authorizationKey);
        } else {
            return true;
        }
    }

    protected void checkSignature() throws IOException {
        if (SignatureChecker.getInstance().isActivated(SignatureChecker.JobArchiveSignatureCheck.ON_UPLOAD)) {
            try {
                // The signature is checked only when checking on upload is activated. Any failure
                // is logged and rethrown as an IOException with the job id appended to the
                // message.
                SignatureChecker.getInstance().checkJobSignature(this.getFilePath(), this.idJob);
            } catch (Exception e) {
                String msg = "Job signature check failed" + this.idJob;
                LOG.error(msg, e);
                throw new IOException(msg);
            }
        }
    }

    @Override
    protected void readFileProperties(DataInputStream dataInputStream) throws IOException {

        // The fields are read in a fixed order: parent id, job id, project, job name, checksum,
        // then the parent class's fields. This order must match what the client writes.
        this.parentId = dataInputStream.readUTF();

        this.idJob = dataInputStream.readUTF();

        // generate an id when the client sent none
        this.idJob = createNewFileId();

        this.projectName = dataInputStream.readUTF();
        this.jobName = dataInputStream.readUTF();
        this.checksumArchive = dataInputStream.readUTF();

        super.readFileProperties(dataInputStream);
    }

    @Override
    protected JobFileProperties initFileProperties() {
        // the job is recorded under the id the archive is stored and answered under
        return new JobFileProperties(this.getFileId(), this.parentId, this.projectName, this.jobName, this.getFilePath(),
                this.checksumArchive);
    }

    @Override
    protected void sendFileReceivedResponse() {
        PrintWriter printWriter = getPrintWriter();
        String response = ID_JOB + " " + this.getFileId();
        printWriter.println(response);
        printWriter.flush();
    }

    public String getCompatibilityInfos() {
        return ConstantsUtils.getFileServerCompatibilityInfos();
    }

    @Override
    protected void sendErrorMessage(ClientServerException e) {
        LOG.error(e.getMessage(), e);
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendErrorMessage(String message) {
        LOG.error(message);
        throw new UnsupportedOperationException();
    }

    @Override
    protected String createNewFileId() {
        // Memoises the id: an id the client sent, or the first one generated, is returned on every
        // later call, so the file path, the properties and the reply all agree.
        if (this.idJob == null || "".equals(this.idJob)) {
            this.idJob = super.createNewFileId();
        }
        return this.idJob;
    }

    /**
     * Returns the job id rather than an id from the parent class, so every parent-class use of the
     * file id sees the job id.
     */
    public String getFileId() {
        return this.idJob;
    }
}
