/*
 * Starts one shared server with security mode off, a users file listing alice with a plain
 * password and bob with an Encrypt flag, and a RUN_AS_ALLOWLIST. A fake sudo placed first on PATH
 * echoes its arguments and then runs the command as the current user, so a run as another user can
 * be checked from the job's stdout. One job is uploaded and deployed in start and its id is shared
 * by all tests.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.client.CommandClient;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.message.server.response.BooleanResponseMessage;
import org.talend.remote.jobserver.commons.message.server.response.UnauthorizedUserErrorMessage;
import org.talend.utils.string.MD5;

/**
 * A server with a users file and security mode off, whose runs go through sudo as a listed user.
 */
class UserCheckTest {

    /** What a client sends for a password listed without flag: its MD5. */
    static final String ALICE = MD5.getMD5("secret".getBytes());

    @TempDir
    static Path dir;

    static JobServerProcess server;

    static JobClient jobs;

    static CommandClient client;

    static String id;

    @BeforeAll
    static void start() throws Exception {
        server = new JobServerProcess(dir.resolve("home"));
        // The first line is a comment, alice's entry has no flag and bob's is flagged Encrypt; the
        // server rewrites this file at start.
        Files.writeString(server.home.resolve("conf/users.csv"), "# users\nalice,secret\nbob,pw2,Encrypt\n");
        // a sudo that shows how it is called, then runs the command as the current user
        Path sudo = Files.createDirectories(dir.resolve("bin")).resolve("sudo");
        // The script prints "sudo" and its arguments, drops the first two with shift 2, then execs
        // the rest, so "sudo -u root sh -c ..." runs "sh -c ...".
        Files.writeString(sudo, "#!/bin/sh\necho \"sudo $*\"\nshift 2\nexec \"$@\"\n");
        // The script must be executable to be found and run through PATH.
        sudo.toFile().setExecutable(true);
        // Putting the script's directory first on PATH makes it win over any system sudo.
        server.environment.put("PATH", sudo.getParent() + File.pathSeparator + System.getenv("PATH"));
        // The allowlist holds the exact name root and the pattern Ops*, separated by a comma and a
        // space.
        server.setServer("RUN_AS_ALLOWLIST", "root, Ops*").start();
        jobs = new JobClient(server, dir, "alice", ALICE);
        client = jobs.client;
        id = jobs.uploadAndDeploy("guarded");
    }

    @AfterAll
    static void stop() throws Exception {
        jobs.close();
        server.close();
    }

    /**
     * The authorization query is answered with a BooleanResponseMessage, unwrapped here.
     */
    static boolean isAuthorized(String user, String password) throws Exception {
        return ((BooleanResponseMessage) client.requestIsAuthorized(user, password)).getBooleanValue();
    }

    @Test
    void usersFileIsDigestedAtStartAndChecksWhatClientsSend() throws Exception {
        List<String> lines = Files.readAllLines(server.home.resolve("conf/users.csv"));
        assertEquals("# users", lines.get(0));
        // At start each password is replaced with a digest of 40 or more characters and the Digest
        // flag, while the comment line is kept.
        assertTrue(lines.get(1).matches("alice,[^,]{40,},Digest"), lines.get(1));
        assertTrue(lines.get(2).matches("bob,[^,]{40,},Digest"), lines.get(2));

        assertTrue(isAuthorized("alice", ALICE));
        // Bob's flagged password is checked as sent, without MD5.
        assertTrue(isAuthorized("bob", "pw2"));
        // an unflagged password was digested after MD5, a flagged one as it was
        assertFalse(isAuthorized("alice", "secret"));
        assertFalse(isAuthorized("bob", MD5.getMD5("pw2".getBytes())));
        // A user not in the file is refused even with a listed password.
        assertFalse(isAuthorized("carol", "pw2"));
    }

    @Test
    void runAndDeployNeedTheRightPassword() throws Exception {
        // Deploy and start requests with a wrong password come back as
        // UnauthorizedUserErrorMessage instead of throwing.
        assertTrue(client.requestDeployJob(id, "alice", "bad") instanceof UnauthorizedUserErrorMessage);
        assertTrue(client.requestStartJob(id, null, new HashMap<>(Map.of("runAsUser", "root")), Map.of(), "alice", "bad")
                instanceof UnauthorizedUserErrorMessage);
        // with security mode off, other requests need no user
        assertTrue(client.requestIsJobServerStandalone());
    }

    @Test
    void runAsAListedUserGoesThroughSudo() throws Exception {
        IJobExecution execution = jobs.run(id, Map.of("runAsUser", "root"), Map.of("greeting", "hi"));
        assertEquals(0, jobs.waitForEnd(execution).getExitCode());
        String output = client.requestStdOutputJob(execution);
        // The fake sudo's echo shows the server calling sudo -u root sh -c, first changing into
        // repository/PROJ_guarded_<id>/guarded and then running java.
        assertTrue(output.contains("sudo -u root sh -c cd '" + server.filesRoot().resolve("repository/PROJ_guarded_" + id
                + "/guarded") + "'; 'java'"), output);
        assertTrue(output.contains("out hi"), output);
    }

    @Test
    void runAsRefusals() {
        // nobody matches neither root nor Ops*.
        assertRefused("User 'nobody' not allowed to start a job.", Map.of("runAsUser", "nobody"));
        // listed through the pattern, but not a name the default check lets through
        assertRefused("User set to start job contains unexpected characters 'Ops_1'", Map.of("runAsUser", "Ops_1"));
        // With this allowlist configured, a run without runAsUser is refused.
        assertRefused("'Run as user' field in task is mandatory", Map.of());
    }

    private static void assertRefused(String message, Map<String, String> jobParams) {
        // jobs.run throws ClientServerException with the server's reason in its message, which is
        // also shown if the assertion fails.
        ClientServerException refusal = assertThrows(ClientServerException.class, () -> jobs.run(id, jobParams, Map.of()));
        assertTrue(refusal.getMessage().contains(message), refusal.getMessage());
    }
}
