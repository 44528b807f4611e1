package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.client.AbstractClient;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.utils.properties.TypedProperties;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JOB_EXECUTION_STATE;
import org.talend.remote.jobserver.commons.message.server.response.JobExecutionStateMessage;
import org.talend.remote.server.MultiSocketServer;

/**
 * A server with USE_SSL on, whose key store the test makes for 127.0.0.1, and clients that trust its certificate or
 * not.
 */
class SslTest {

    @TempDir
    static Path dir;

    static JobServerProcess server;

    @BeforeAll
    static void start() throws Exception {
        keyPair("server.jks", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1");
        // This certificate is not the server's, so a client trusting only it cannot complete a
        // handshake.
        keyPair("other.jks", "CN=other");
        server = new JobServerProcess(dir.resolve("home")).setServer("USE_SSL", true)
                .set(MultiSocketServer.SERVER_KEYSTORE_FILE_PROPERTY, dir.resolve("server.jks"))
                .set(MultiSocketServer.SERVER_KEYSTORE_PASSWORD_PROPERTY, "changeit").start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static void keyPair(String keyStore, String name, String... options) throws Exception {
        // keytool comes from java.home; it makes an RSA key valid for two days in a JKS store,
        // with store and key passwords set to changeit to match the server settings and
        // trusting().
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-validity", "2", "-dname", name, "-storetype", "JKS", "-keystore",
                keyStore, "-storepass", "changeit", "-keypass", "changeit"));
        command.addAll(List.of(options));
        // Runs in dir so the relative key store name lands there; a non-zero keytool exit fails
        // the setup.
        assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
    }

    /** Client SSL settings whose trust store is the given key store, trusting the certificate it holds. */
    private static TypedProperties trusting(String keyStore) {
        TypedProperties ssl = new TypedProperties();
        ssl.setProperty(AbstractClient.CLIENT_TRUSTSTORE_FILE_PROPERTY, dir.resolve(keyStore).toString());
        ssl.setProperty(AbstractClient.CLIENT_TRUSTSTORE_PASSWORD_PROPERTY, "changeit");
        return ssl;
    }

    @Test
    void wholeJobOverSsl() throws Exception {
        try (JobClient jobs = new JobClient(server, dir, trusting("server.jks"))) {
            String id = jobs.uploadAndDeploy("secure");
            IJobExecution execution = jobs.run(id, Map.of(), Map.of("greeting", "hello"));
            JobExecutionStateMessage state = jobs.waitForEnd(execution);
            // A run that ends normally reports STOPPED as its final state.
            assertEquals(JOB_EXECUTION_STATE.STOPPED, state.getJobExecutionState());
            assertTrue(jobs.client.requestStdOutputJob(execution).contains("out hello"));
        }
    }

    @Test
    void clientNotTrustingTheServerIsRefused() throws Exception {
        try (JobClient jobs = new JobClient(server, dir, trusting("other.jks"))) {
            ClientServerException refused = assertThrows(ClientServerException.class,
                    jobs.client::requestIsJobServerStandalone);
            // The cause is named in the exception message, which is also shown if the assertion
            // fails.
            assertTrue(refused.getMessage().contains("SSLHandshakeException"), refused.getMessage());

            // a connection made in its own thread fails the same way, and says why
            jobs.client.connect(true);
            // Polls up to 100 times at 100 ms, stopping once the background connection attempt is
            // no longer in progress.
            for (int i = 0; i < 100 && jobs.client.isConnecting(); i++) {
                Thread.sleep(100);
            }
            assertTrue(jobs.client.isConnectionFailed());
            // The connection exception kept by the client carries the same handshake cause.
            assertTrue(jobs.client.getThrowedConnectionException().getMessage().contains("SSLHandshakeException"));
        }
    }
}
