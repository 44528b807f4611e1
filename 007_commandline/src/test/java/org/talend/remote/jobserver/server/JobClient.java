/*
 * Drives one JobServerProcess as a library caller: a CommandClient on the command port and a
 * JobSenderClient per upload on the file port. Both use the user, password or client SSL settings
 * fixed at construction. A test uploads an archive built by JobArchive to get the job id, deploys
 * it and waits for the deploy to end. It then runs the job and polls the execution's state until
 * it stops. Started executions are looked up in the jobsManager given to the command client. close
 * closes only that command client.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.remote.commons.utils.properties.TypedProperties;
import org.talend.remote.jobserver.client.CommandClient;
import org.talend.remote.jobserver.client.JobSenderClient;
import org.talend.remote.jobserver.client.conf.JobServerClientConfiguration;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JobsManagerClientSide;
import org.talend.remote.jobserver.commons.message.PROCESSING_STATUS;
import org.talend.remote.jobserver.commons.message.server.response.JobExecutionStateMessage;

/**
 * The tests' library caller: uploads, deploys and runs archives of {@link JobArchive} on a {@link JobServerProcess}.
 */
public class JobClient implements AutoCloseable {

    /**
     * run looks started executions up here by id, so the command client is given this same object.
     */
    public final JobsManagerClientSide jobsManager = new JobsManagerClientSide();

    public final CommandClient client;

    private final JobServerProcess server;

    private final Path dir;

    /** The client SSL settings of a caller that connects over SSL, null for a plain one. */
    private final TypedProperties ssl;

    public JobClient(JobServerProcess server, Path dir) {
        this(server, dir, null, null);
    }

    /** A caller whose requests carry the given user and password. */
    public JobClient(JobServerProcess server, Path dir, String user, String password) {
        this(server, dir, user, password, null);
    }

    /** A caller that connects over SSL with the given client SSL settings. */
    public JobClient(JobServerProcess server, Path dir, TypedProperties ssl) {
        this(server, dir, null, null, ssl);
    }

    private JobClient(JobServerProcess server, Path dir, String user, String password, TypedProperties ssl) {
        this.server = server;
        this.dir = dir;
        this.ssl = ssl;
        // No output stream is given, and the timeout comes from the client configuration's
        // singleton; SSL is on exactly when settings were given.
        this.client = new CommandClient(InetAddress.getLoopbackAddress(), server.commandPort, null, jobsManager,
                JobServerClientConfiguration.getInstance().getTimeout(), user, password, ssl != null, ssl);
    }

    /** Uploads an archive as a library caller does, and returns the job's id. */
    public String upload(String jobName, String... extraEntries) throws Exception {
        File archive = JobArchive.build(dir, jobName, extraEntries);
        // The sender uses SSL under the same rule as the command client.
        JobSenderClient sender = new JobSenderClient(InetAddress.getLoopbackAddress(), server.filePort, archive, ssl != null);
        if (ssl != null) {
            sender.setSslProperties(ssl);
        }
        sender.sendJob("PROJ", jobName, "checksum");
        // Up to 10 s, stopping early on a failure so the assertion below reports it at once.
        for (int i = 0; i < 100 && !sender.isFileTransferEnded() && !sender.isSendingFileFailed(); i++) {
            Thread.sleep(100);
        }
        assertTrue(sender.isFileTransferEnded());
        String id = sender.getIdJob();
        // The server stores the upload as archiveJobs/PROJ_<job>_<id>.zip under its files root.
        assertTrue(new File(server.filesRoot().toFile(), "archiveJobs/PROJ_" + jobName + "_" + id + ".zip").isFile());
        return id;
    }

    /**
     * Uploads an archive with a header that carries credentials, as FileServer.readFileProperties reads them, and
     * returns the server's answer. A refused header is answered before the archive, so none is sent then.
     */
    public String uploadWithCredentials(String jobName, String user, String password, boolean sendArchive) throws Exception {
        byte[] archive = Files.readAllBytes(JobArchive.build(dir, jobName).toPath());
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.filePort)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Each field goes as writeUTF: a 2-byte length, then the modified UTF-8 bytes.
            for (String field : new String[] { "SEND_FILE", "FileServer-6.0.1", "", "", "PROJ", jobName, "sum", "FileServer-6.0.1" }) {
                out.writeUTF(field);
            }
            // The archive length as an 8-byte long, written before the credential fields.
            out.writeLong(archive.length);
            // user and password must not be null, because writeUTF throws NullPointerException on
            // null.
            for (String field : new String[] { user, password, "js1", "p1", "" }) {
                out.writeUTF(field);
            }
            if (sendArchive) {
                out.write(archive);
            }
            out.flush();
            // The answer is the server's first text line, or null if the server closes without
            // sending one.
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    public void deploy(String id) throws Exception {
        client.requestDeployJob(id);
        // Up to 100 polls 100 ms apart; each poll also asserts the deploy percentage is not
        // negative.
        for (int i = 0; i < 100 && client.requestJobIsDeployed(id).getStatus() != PROCESSING_STATUS.ENDED; i++) {
            assertTrue(client.requestGetPercentDeployed(id) >= 0);
            Thread.sleep(100);
        }
        assertEquals(PROCESSING_STATUS.ENDED, client.requestJobIsDeployed(id).getStatus());
    }

    public String uploadAndDeploy(String jobName, String... extraEntries) throws Exception {
        String id = upload(jobName, extraEntries);
        deploy(id);
        return id;
    }

    public IJobExecution run(String id, Map<String, String> jobParams, Map<String, String> context) throws Exception {
        // Each run passes the JVM argument -Dsample=1, and jobParams is copied into a new HashMap
        // for the request.
        String executionId = client.requestStartJob(id, List.of("-Dsample=1"), new HashMap<>(jobParams), context);
        return jobsManager.getJobExecution(executionId);
    }

    public JobExecutionStateMessage waitForEnd(IJobExecution execution) throws Exception {
        JobExecutionStateMessage state = client.requestJobExecutionStateMessage(execution);
        // Up to 200 polls, about 20 s; the last state is returned even if the job is still
        // running, leaving that check to the caller.
        for (int i = 0; i < 200 && state.getJobExecutionState().isRunning(); i++) {
            Thread.sleep(100);
            state = client.requestJobExecutionStateMessage(execution);
        }
        return state;
    }

    @Override
    public void close() {
        client.close();
    }
}
