/*
 * Starts a job server whose TAC_URLS lists first a port with no listener, then a local
 * administration server that knows user carol and key K-1. Logins, keys and deploys are then
 * checked against that server. The administration server, job server and client are static, built
 * once in start and shared by all tests. The failover test closes the administration server and
 * starts a new one on the same port, so tests that run after it still reach it and stop can close
 * it.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.administration.AdministrationServer;
import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.jobserver.client.CommandClient;
import org.talend.remote.jobserver.commons.message.server.response.BooleanResponseMessage;
import org.talend.remote.jobserver.commons.message.server.response.ProcessingMessage;
import org.talend.remote.jobserver.commons.message.server.response.UnauthorizedUserErrorMessage;
import org.talend.utils.string.MD5;

/**
 * A server that asks the administration server stand-in, listed after a URL where nothing answers.
 */
class AdministrationServerTest {

    @TempDir
    static Path dir;

    static AdministrationServer admin;

    static JobServerProcess server;

    static JobClient jobs;

    static CommandClient client;

    @BeforeAll
    static void start() throws Exception {
        admin = new AdministrationServer("127.0.0.1", 0).addUser("carol", "tacpw").addKey("K-1");
        server = new JobServerProcess(dir.resolve("home"));
        // a local user, unknown to the administration server
        Files.writeString(server.home.resolve("conf/users.csv"), "alice,secret\n");
        // freePort gives a port nothing listens on, so a connection that starts at that URL has to
        // fail over to the administration server's URL.
        server.setConfiguration("TAC_URLS",
                "http://127.0.0.1:" + JobServerProcess.freePort() + ", http://127.0.0.1:" + admin.getPort()).start();
        jobs = new JobClient(server, dir);
        client = jobs.client;
    }

    @AfterAll
    static void stop() throws Exception {
        // Closed in reverse of the start order: the client, then the job server it talks to, then
        // the administration server.
        jobs.close();
        server.close();
        admin.close();
    }

    /**
     * The server answers an authorization request with a BooleanResponseMessage; any other message
     * type would fail this cast with ClassCastException.
     */
    static boolean isAuthorized(AbstractCommunicationMsg answer) {
        return ((BooleanResponseMessage) answer).getBooleanValue();
    }

    @Test
    void usersAndKeysAreCheckedByTheAdministrationServer() throws Exception {
        assertTrue(isAuthorized(client.requestIsAuthorized("carol", "tacpw")));
        // A key with no login or password is accepted.
        assertTrue(isAuthorized(client.requestIsAuthorized(null, null, "K-1")));
        assertFalse(isAuthorized(client.requestIsAuthorized("carol", "bad")));
        // a key is sent instead of the login
        assertFalse(isAuthorized(client.requestIsAuthorized("carol", "tacpw", "K-2")));
        // the users file is no longer asked
        assertFalse(isAuthorized(client.requestIsAuthorized("alice", MD5.getMD5("secret".getBytes()))));
    }

    @Test
    void deployCarriesTheGivenUser() throws Exception {
        String id = jobs.upload("fromadmin");
        // A refused login makes the deploy request answer UnauthorizedUserErrorMessage; the right
        // login gets a ProcessingMessage, meaning the deploy has started.
        assertTrue(client.requestDeployJob(id, "carol", "bad", "js1", "p1") instanceof UnauthorizedUserErrorMessage);
        assertTrue(client.requestDeployJob(id, "carol", "tacpw", "js1", "p1") instanceof ProcessingMessage);
    }

    @Test
    void failsOverToTheNextUrlAndRefusesWhenNoneAnswers() throws Exception {
        // each connection starts at a URL drawn at random, and passes over the one where nothing answers
        for (int i = 0; i < 8; i++) {
            // Eight fresh connections each succeed, so wherever a connection starts in the URL
            // list, the URL that gives no answer does not make it fail.
            try (JobClient other = new JobClient(server, dir)) {
                assertTrue(isAuthorized(other.client.requestIsAuthorized("carol", "tacpw")));
            }
        }
        int port = admin.getPort();
        admin.close();
        // With no URL answering, the request is refused rather than answered true.
        assertFalse(isAuthorized(client.requestIsAuthorized("carol", "tacpw")));
        // Restarted on the same port with the same user and key, so the URL in the server's
        // configuration answers again.
        admin = new AdministrationServer("127.0.0.1", port).addUser("carol", "tacpw").addKey("K-1");
    }
}
