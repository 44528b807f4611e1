/*
 * A single server and JobClient are shared by the class, while each test takes command clients
 * from pools made by PooledCommandClientProvider. The same arguments return the same pool until
 * dispose or restart, so closePools restarts the provider after every test to keep each test's
 * pools its own. The tests cover a client offered back and taken again with its socket in
 * connected mode, and closed after use otherwise. They also cover a client whose server went away
 * being replaced once a new server listens on that port, and dispose closing idle clients and
 * refusing pools until a restart.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.jobserver.client.CommandClientPool;
import org.talend.remote.jobserver.client.PooledCommandClientProvider;
import org.talend.remote.jobserver.client.PooledCommandClientWrapper;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JOB_EXECUTION_STATE;
import org.talend.remote.jobserver.commons.message.PROCESSING_STATUS;

/**
 * A program driving jobs through pooled command clients, against started servers.
 */
class PooledClientTest {

    @TempDir
    static Path dir;

    static JobServerProcess server;

    static JobClient jobs;

    @BeforeAll
    static void start() throws Exception {
        server = new JobServerProcess(dir.resolve("home")).start();
        jobs = new JobClient(server, dir);
    }

    @AfterAll
    static void stop() throws Exception {
        jobs.close();
        server.close();
    }

    @AfterEach
    void closePools() {
        // restart also undoes dispose, after which the provider accepts new pools again.
        PooledCommandClientProvider.restart();
    }

    /**
     * Only the port and connectedMode vary between calls; the other arguments are the same each
     * time, so equal calls return the pool already made.
     */
    static CommandClientPool pool(int port, boolean connectedMode) {
        return PooledCommandClientProvider.getCommandClientPool(2, "127.0.0.1", port, null, jobs.jobsManager, 10_000, null,
                null, false, connectedMode);
    }

    @Test
    void offeredClientIsTakenAgainWithItsConnection() throws Exception {
        CommandClientPool pool = pool(server.commandPort, true);
        PooledCommandClientWrapper client = pool.take();
        // The local port identifies the socket, and it is compared after the client is taken
        // again.
        int localPort = client.getLocalPort();
        String id = jobs.upload("pooled");
        client.requestDeployJob(id);
        // Deployment is polled at most 100 times, 100 ms apart, until its status is ENDED.
        for (int i = 0; i < 100 && client.requestJobIsDeployed(id).getStatus() != PROCESSING_STATUS.ENDED; i++) {
            Thread.sleep(100);
        }
        // requestStartJob returns the execution id, which the shared jobsManager turns into the
        // IJobExecution the state and log requests take.
        IJobExecution execution = jobs.jobsManager.getJobExecution(
                client.requestStartJob(id, List.of(), new HashMap<>(), Map.of("greeting", "pooled")));
        pool.offer(client);

        PooledCommandClientWrapper again = pool.take();
        assertSame(client, again);
        // equal to itself, so a program's list of the clients it holds finds it
        assertEquals(client, again);
        // Polls at most 100 times, 100 ms apart, while the execution is still running.
        for (int i = 0; i < 100 && again.requestJobExecutionState(execution).isRunning(); i++) {
            Thread.sleep(100);
        }
        assertEquals(JOB_EXECUTION_STATE.STOPPED, again.requestJobExecutionState(execution));
        assertTrue(again.requestStdOutputJob(execution).contains("out pooled"));
        // every request went through the socket opened at the first take
        assertTrue(again.isConnected());
        assertEquals(localPort, again.getLocalPort());
        pool.offer(again);

        // without the connected mode each client is closed after use and never handed out again
        CommandClientPool compatibility = pool(server.commandPort, false);
        PooledCommandClientWrapper once = compatibility.take();
        assertTrue(once.requestIsJobServerStandalone());
        compatibility.offer(once);
        // In this mode, offer closes the client instead of keeping it.
        assertTrue(once.isClosed());
        PooledCommandClientWrapper next = compatibility.take();
        assertNotSame(once, next);
        compatibility.offer(next);
    }

    @Test
    void failedConnectionIsReplaced() throws Exception {
        PooledCommandClientWrapper stale;
        CommandClientPool pool;
        // The first server is destroyed at the end of this try, leaving the pooled client
        // connected to a port where nothing listens.
        try (JobServerProcess first = new JobServerProcess(dir.resolve("first")).start()) {
            pool = pool(first.commandPort, true);
            stale = pool.take();
            assertTrue(stale.requestIsJobServerStandalone());
            pool.offer(stale);
        }
        try (JobServerProcess second = new JobServerProcess(dir.resolve("second"))
                .setServer("COMMAND_SERVER_PORT", stale.getPortServer()).start()) {
            PooledCommandClientWrapper fresh = pool.take();
            // take hands out a new client and closes the one whose connection failed.
            assertNotSame(stale, fresh);
            assertTrue(stale.isClosed());
            assertTrue(fresh.requestIsJobServerStandalone());
            pool.offer(fresh);
        }
    }

    @Test
    void disposeRefusesPoolsUntilRestart() throws Exception {
        CommandClientPool pool = pool(server.commandPort, true);
        // Equal arguments return the very same pool.
        assertSame(pool, pool(server.commandPort, true));
        PooledCommandClientWrapper idle = pool.take();
        pool.offer(idle);

        // dispose closes idle clients and then throws IllegalStateException for any request for a
        // pool.
        PooledCommandClientProvider.dispose();
        assertTrue(idle.isClosed());
        assertThrows(IllegalStateException.class, () -> pool(server.commandPort, true));

        PooledCommandClientProvider.restart();
        CommandClientPool fresh = pool(server.commandPort, true);
        assertNotSame(pool, fresh);
        PooledCommandClientWrapper client = fresh.take();
        assertTrue(client.requestIsJobServerStandalone());
        fresh.offer(client);
    }
}
