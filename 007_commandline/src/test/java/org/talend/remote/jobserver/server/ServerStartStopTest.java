/*
 * Exercises the server's life cycle in three ways. A server process answers checkServer on its
 * command and file ports and exits after the stopper runs. A connection-limit property makes it
 * close connections beyond the limit. An in-process FileServerMain stops and starts repeatedly on
 * the same port, and its socket-cleaner thread ends with each stop.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.commons.msg.server.response.CheckServerResponseMessage;
import org.talend.remote.jobserver.client.CommandClient;
import org.talend.remote.jobserver.client.FileSenderClient;
import org.talend.remote.jobserver.commons.JobsManagerClientSide;
import org.talend.remote.server.MultiSocketServer;

class ServerStartStopTest {

    @TempDir
    Path home;

    @Test
    void startsAnswersAndStopsWithTheStopper() throws Exception {
        try (JobServerProcess server = new JobServerProcess(home).start()) {
            assertTrue(server.outputContains("Version: "));
            InetAddress localhost = InetAddress.getLoopbackAddress();
            // The command client is closed right after its check, before the file client connects.
            CommandClient commandClient = new CommandClient(localhost, server.commandPort, System.out,
                    new JobsManagerClientSide());
            CheckServerResponseMessage command = commandClient.checkServer();
            commandClient.close();
            FileSenderClient fileClient = new FileSenderClient(localhost, server.filePort, 10_000);
            CheckServerResponseMessage file = fileClient.checkServer();
            assertNotNull(command);
            assertNotNull(file);
            // both servers answer with the same root id
            assertEquals(command.getIdRootServer(), file.getIdRootServer());

            // The stopper process has finished by the time this returns; its output is shown if
            // its exit code is not 0.
            Process stopper = server.runStopper(60);
            assertFalse(stopper.isAlive());
            assertEquals(0, stopper.exitValue(), server.stopperOutput());
            // waitForEnd returns true only if the server process ends within 60 s.
            assertTrue(server.waitForEnd(60));
        }
    }

    @Test
    void closesAConnectionOverTheLimit() throws Exception {
        // The limit is passed to the server process as a system property named after
        // MultiSocketServer.
        try (JobServerProcess server = new JobServerProcess(home)
                .set(MultiSocketServer.class.getName() + ".MAX_CONCURRENT_CONNECTIONS", 10).start()) {
            // 9 connections, each held by a worker that has sent its stream header, reach the limit
            List<Socket> held = new ArrayList<>();
            for (int i = 0; i < 9; i++) {
                held.add(new Socket(InetAddress.getLoopbackAddress(), server.commandPort));
                // Reading the four header bytes waits until a worker is actually serving this
                // connection before the next socket is opened.
                assertEquals(4, held.get(i).getInputStream().readNBytes(4).length);
            }
            try (Socket refused = new Socket(InetAddress.getLoopbackAddress(), server.commandPort)) {
                // The 10 s timeout turns a hang into a failure instead of blocking the test.
                refused.setSoTimeout(10_000);
                // End of stream with no header means the server closed the connection instead of
                // serving it.
                assertEquals(-1, refused.getInputStream().read());
            }
            // The held connections are closed before the server closes at the end of the block.
            for (Socket socket : held) {
                socket.close();
            }
        }
    }

    @Test
    void startsAgainAfterStopAndStopsItsSocketCleaner() throws Exception {
        int port = JobServerProcess.freePort();
        // The instance initializer of the anonymous subclass starts the cleaner thread as part of
        // construction.
        FileServerMain server = new FileServerMain("127.0.0.1", port, "id", false, "") {
            {
                startCleanSocketsThread(); // as the command server does
            }
        };
        // start returns true once the server is listening on the port.
        assertTrue(server.start());
        // stop() frees the port before it returns, so start() listens on it again at once
        for (int i = 0; i < 50; i++) {
            server.stop();
            assertTrue(server.start());
        }
        server.stop();
        // After the final stop, every thread named ServerSocketCleaner in the JVM must end within
        // 10 s.
        for (Thread cleaner : cleaners()) {
            cleaner.join(10_000);
            assertFalse(cleaner.isAlive());
        }
        assertTrue(server.start());
        List<Thread> cleaners = cleaners();
        // A restart brings back exactly one cleaner, so repeated start and stop cycles do not
        // accumulate cleaner threads.
        assertEquals(1, cleaners.size());
        // The restarted server also answers requests, not just binds the port.
        assertNotNull(new FileSenderClient(InetAddress.getLoopbackAddress(), port, 10_000).checkServer());
        server.stop();
        cleaners.get(0).join(10_000);
        assertFalse(cleaners.get(0).isAlive());
    }

    /**
     * Looks up threads by name across the whole JVM, so cleaners left by any server count.
     */
    private static List<Thread> cleaners() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ServerSocketCleaner"))
                .collect(Collectors.toList());
    }
}
