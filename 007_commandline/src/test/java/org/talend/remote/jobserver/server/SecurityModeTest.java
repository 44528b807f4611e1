/*
 * Starts one server for the whole class with security mode and file-server authorization on, and a
 * users file listing alice before start. It then checks that command requests, the authorization
 * query and job uploads are accepted or refused according to the user and password they carry. The
 * server and the client are static and shared across tests, and are closed client first.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.jobserver.client.JobSenderClient;
import org.talend.remote.jobserver.commons.message.client.request.IsJobServerStandAloneMessage;
import org.talend.remote.jobserver.commons.message.server.response.BooleanResponseMessage;
import org.talend.remote.jobserver.commons.message.server.response.UnauthorizedUserErrorMessage;
import org.talend.utils.string.MD5;

/**
 * A server in security mode and with file server authorization: every request and every upload needs a user.
 */
class SecurityModeTest {

    /**
     * Alice's password as a client sends it: the MD5 of the plain password written to users.csv.
     */
    static final String ALICE = MD5.getMD5("secret".getBytes());

    @TempDir
    static Path dir;

    static JobServerProcess server;

    static JobClient jobs;

    @BeforeAll
    static void start() throws Exception {
        server = new JobServerProcess(dir.resolve("home"));
        // The users file is written before start because the server reads it when it starts.
        Files.writeString(server.home.resolve("conf/users.csv"), "alice,secret\n");
        server.setConfiguration("SECURITY_MODE", true).setConfiguration("FILE_SERVER_AUTHORIZATION", true).start();
        jobs = new JobClient(server, dir, "alice", ALICE);
    }

    @AfterAll
    static void stop() throws Exception {
        jobs.close();
        server.close();
    }

    /**
     * Sends a standalone query with chosen credentials and returns the raw response, so a refusal
     * shows as an UnauthorizedUserErrorMessage instead of an exception.
     */
    static AbstractCommunicationMsg standalone(String user, String password) throws Exception {
        IsJobServerStandAloneMessage message = new IsJobServerStandAloneMessage();
        message.setUserName(user);
        message.setPassword(password);
        return jobs.client.sendCommand(message);
    }

    @Test
    void everyRequestNeedsAGoodUser() throws Exception {
        // the client's own user goes with its requests
        assertTrue(jobs.client.requestIsJobServerStandalone());
        assertTrue(standalone("alice", "bad") instanceof UnauthorizedUserErrorMessage);
        // A request with no user and no password is refused as well.
        assertTrue(standalone(null, null) instanceof UnauthorizedUserErrorMessage);
        // the authorization request answers rather than being refused
        assertFalse(((BooleanResponseMessage) jobs.client.requestIsAuthorized("alice", "bad")).getBooleanValue());
    }

    @Test
    void uploadHeaderCarriesTheUser() throws Exception {
        // uploadWithCredentials returns the server's textual answer; a wrong password gets
        // AUTHORIZED=false.
        assertEquals("AUTHORIZED=false", jobs.uploadWithCredentials("refused", "alice", "bad", false));
        String answer = jobs.uploadWithCredentials("accepted", "alice", ALICE, true);
        assertTrue(answer.startsWith("ID_JOB "), answer);
        // The job id is whatever follows the "ID_JOB " prefix of the answer.
        String id = answer.substring("ID_JOB ".length());
        // An accepted archive is stored under archiveJobs as PROJ_<name>_<id>.zip.
        assertTrue(Files.isRegularFile(server.filesRoot().resolve("archiveJobs/PROJ_accepted_" + id + ".zip")));
        // the uploaded job deploys and runs for that user
        jobs.deploy(id);
        assertEquals(0, jobs.waitForEnd(jobs.run(id, Map.of(), Map.of())).getExitCode());
    }

    @Test
    void refusedLibraryUploadFails() throws Exception {
        // the archive goes in one packet, so the refusal is read before the server's close
        JobSenderClient sender = new JobSenderClient(InetAddress.getLoopbackAddress(), server.filePort,
                JobArchive.build(dir, "anonymous"), 10_000, 1 << 16, false, null, null);
        // The send proceeds in the background, so its outcome is read from the sender's flags.
        sender.sendJob("PROJ", "anonymous", "checksum");
        // Polls up to 100 times at 100 ms, about 10 s, stopping as soon as the transfer has ended
        // or failed.
        for (int i = 0; i < 100 && !sender.isFileTransferEnded() && !sender.isSendingFileFailed(); i++) {
            Thread.sleep(100);
        }
        assertTrue(sender.isSendingFileFailed());
    }
}
