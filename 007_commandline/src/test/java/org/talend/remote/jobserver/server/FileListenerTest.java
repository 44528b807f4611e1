/*
 * Runs one job server with the file event check count set to 2 and a 2 s clean time for paused
 * listeners, and drives its file listeners through one command client. The tests cover register,
 * get events, acknowledge, pause and resume; the cleaner's expiry of listeners nobody asks for;
 * and the end of listeners at shutdown. poll asks for a packet until one comes. sensors reads the
 * states of threads running the sensor loop over the server's JMX monitoring port. The tests share
 * the server and the client, and each uses its own folder and listener ids; the stop test starts a
 * second server of its own.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.remote.jobserver.commons.event.FileEvent.TYPE.APPEARED;
import static org.talend.remote.jobserver.commons.event.FileEvent.TYPE.EXIST;
import static org.talend.remote.jobserver.commons.event.FileEvent.TYPE.MODIFIED;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.jobserver.client.CommandClient;
import org.talend.remote.jobserver.commons.JobsManagerClientSide;
import org.talend.remote.jobserver.commons.event.FileEvent;
import org.talend.remote.jobserver.commons.event.FileEventsPacket;
import org.talend.remote.jobserver.commons.event.FileListenerConfig;

class FileListenerTest {

    /**
     * A server property name; it is set to 2 at start, so a file has to stay unchanged over two
     * checks before its event fires.
     */
    static final String CHECK_COUNT = "org.talend.remote.jobserver.server.fileevent.FileChangedSensor.FileEvent.checkFileCountBeforeFire";

    @TempDir
    static Path home;

    static JobServerProcess server;

    static CommandClient client;

    @BeforeAll
    static void start() throws Exception {
        // The cleaner drops a paused listener after this many milliseconds; it is kept short so
        // the expiry test ends within its wait.
        server = new JobServerProcess(home).set(CHECK_COUNT, 2).start("-DcleanTimeForObsoletePausedFileWatcherMs=2000");
        client = new CommandClient(InetAddress.getLoopbackAddress(), server.commandPort, System.out,
                new JobsManagerClientSide());
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        server.close();
    }

    static File write(Path folder, String name, String text) throws Exception {
        // writeString creates or truncates the file, so writing the same name again is seen as a
        // modification.
        return Files.writeString(folder.resolve(name), text).toFile();
    }

    /** The states of the server's sensor threads, read through its monitoring agent. */
    static List<Thread.State> sensors(JobServerProcess server) throws Exception {
        // A fresh connector on each call, closed before the states are returned.
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("jmxmp", "127.0.0.1", server.monitoringPort))) {
            ThreadMXBean threads = ManagementFactory.newPlatformMXBeanProxy(connector.getMBeanServerConnection(),
                    ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);
            // A thread counts as a sensor when any frame of its stack is in FileChangedSensor's
            // InternalLoopCheckThread; false, false leaves out the lock details, which this filter
            // does not need.
            return Arrays.stream(threads.dumpAllThreads(false, false))
                    .filter(thread -> Arrays.stream(thread.getStackTrace())
                            .anyMatch(frame -> frame.getClassName().endsWith("FileChangedSensor$InternalLoopCheckThread")))
                    .map(thread -> thread.getThreadState()).collect(Collectors.toList());
        }
    }

    static FileEventsPacket poll(FileListenerConfig config) throws Exception {
        // Up to 150 tries 200 ms apart, about 30 s, before the test fails.
        for (int i = 0; i < 150; i++) {
            FileEventsPacket packet = client.requestGetFileEvents(config);
            // A null packet means no events are pending yet.
            if (packet != null) {
                return packet;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no events for " + config);
    }

    @Test
    void registersGetsAcknowledgesPausesAndResumes() throws Exception {
        Path folder = Files.createDirectories(home.resolve("watched"));
        // Watches *.txt in its own folder, checked every 1000 ms.
        FileListenerConfig config = new FileListenerConfig(1, 1, folder.toString(), "*.txt", 1000, false, true, true);
        client.requestRegisterFileListener(config);
        File a = write(folder, "a.txt", "a");
        // a.csv does not match the mask, so it never appears in an event.
        write(folder, "a.csv", "not matched");
        // an event fires once its file stayed unchanged over the check count
        assertNull(client.requestGetFileEvents(config));
        // With a check count of 2 and a 1000 ms check time, the event takes some seconds, so poll
        // waits for it.
        FileEventsPacket packet = poll(config);
        assertEquals(List.of(new FileEvent(APPEARED, a)), packet.getFileEvents());
        // a packet not acknowledged is sent again, an acknowledged one is not
        assertEquals(packet.getId(), client.requestGetFileEvents(config).getId());
        // Acknowledging by id drops the packet, so the next request finds nothing.
        client.requestAckFileEventsPacket(config, packet.getId());
        assertNull(client.requestGetFileEvents(config));

        // Rewriting a.txt gives a MODIFIED event for the same file.
        write(folder, "a.txt", "changed");
        packet = poll(config);
        assertEquals(List.of(new FileEvent(MODIFIED, a)), packet.getFileEvents());
        client.requestAckFileEventsPacket(config, packet.getId());

        // the pause returns the pending events; while paused nothing comes, not even that packet
        File b = write(folder, "b.txt", "b");
        // The wait lets b.txt's APPEARED event become ready before the pause, so the pause's
        // answer carries it.
        Thread.sleep(4000);
        packet = client.requestPauseFileListener(config);
        assertEquals(List.of(new FileEvent(APPEARED, b)), packet.getFileEvents());
        File c = write(folder, "c.txt", "c");
        // c.txt is written while paused, and three seconds later still nothing is returned.
        Thread.sleep(3000);
        assertNull(client.requestGetFileEvents(config));
        client.requestResumeFileListener(config);
        // After resume, the packet returned by the pause comes first with the same id, and c.txt's
        // event follows only once that packet is acknowledged.
        assertEquals(packet.getId(), poll(config).getId());
        client.requestAckFileEventsPacket(config, packet.getId());
        assertEquals(List.of(new FileEvent(APPEARED, c)), poll(config).getFileEvents());

        // A second listener, id 2, on the exact name a.txt; since a.txt already exists, its first
        // event is EXIST.
        FileListenerConfig exist = new FileListenerConfig(1, 2, folder.toString(), "a.txt", 1000, true, false, false);
        client.requestRegisterFileListener(exist);
        assertEquals(List.of(new FileEvent(EXIST, a)), poll(exist).getFileEvents());
    }

    @Test
    void listenersNobodyAsksForExpire() throws Exception {
        Path folder = Files.createDirectories(home.resolve("expiring"));
        write(folder, "a.txt", "a");
        // a running listener goes after 10 check times unpolled, a paused one after the system property's time
        FileListenerConfig running = new FileListenerConfig(1, 11, folder.toString(), "a.txt", 500, true, false, false);
        // paused has a 10 s check time, so ten unpolled checks would take 100 s; only the 2 s
        // paused-listener time can release it within the wait.
        FileListenerConfig paused = new FileListenerConfig(1, 12, folder.toString(), "a.txt", 10_000, true, false, false);
        // kept also has 10 s checks and stays running, so it is the one listener expected to keep
        // its packet.
        FileListenerConfig kept = new FileListenerConfig(1, 13, folder.toString(), "a.txt", 10_000, true, false, false);
        for (FileListenerConfig config : List.of(running, paused, kept)) {
            client.requestRegisterFileListener(config);
        }
        // Each listener is polled once, so each holds a packet that is not acknowledged.
        poll(running);
        int keptId = poll(kept).getId();
        poll(paused);
        // Once paused, this listener falls under the short paused-listener clean time instead of
        // its check count.
        client.requestPauseFileListener(paused);
        // the cleaner looks once a minute
        for (int i = 0; i < 1500 && !(server.outputContains("checked: FileListenerConfig [idTrigger=1, idTriggerFileMask=11,")
                && server.outputContains("checked: FileListenerConfig [idTrigger=1, idTriggerFileMask=12,")); i++) {
            // Up to 1500 waits of 100 ms, 150 s, for the output to show the cleaner has checked
            // both listener 11 and listener 12.
            Thread.sleep(100);
        }
        // the released paused listener's sensor thread ends
        for (int i = 0; i < 50 && sensors(server).contains(Thread.State.WAITING); i++) {
            // Up to 5 s for the WAITING sensor thread to end.
            Thread.sleep(100);
        }
        // The test treats a WAITING sensor thread as a paused listener's, so none left means the
        // released listener's thread has ended.
        assertFalse(sensors(server).contains(Thread.State.WAITING));
        // each listener comes back new, without its packet not acknowledged
        assertNull(client.requestGetFileEvents(running));
        // Resuming the released listener starts it anew, without the packet polled earlier.
        client.requestResumeFileListener(paused);
        assertNull(client.requestGetFileEvents(paused));
        // kept was not released, so it still returns the packet polled before.
        assertEquals(keptId, client.requestGetFileEvents(kept).getId());
    }

    @Test
    void stopEndsTheListeners() throws Exception {
        Path folder = Files.createDirectories(home.resolve("stopped"));
        // A second server in its own home, so stopping it leaves the shared server running;
        // try-with-resources closes it.
        try (JobServerProcess own = new JobServerProcess(home.resolve("own")).start()) {
            CommandClient ownClient = new CommandClient(InetAddress.getLoopbackAddress(), own.commandPort, System.out,
                    new JobsManagerClientSide());
            ownClient.requestRegisterFileListener(new FileListenerConfig(1, 21, folder.toString(), "*", 1000, true, false, false));
            ownClient.close();
            // One registered listener gives exactly one sensor thread in that server.
            assertEquals(1, sensors(own).size());
            // Stops the server through its stopper; the listener's sensor thread must end
            // afterwards.
            own.runStopper(0);
            // the server waits 5 s for the jobs it kills once it has shut the listeners down
            for (int i = 0; i < 100 && !sensors(own).isEmpty(); i++) {
                // Up to 10 s, which covers the 5 s the server waits for killed jobs.
                Thread.sleep(100);
            }
            assertTrue(sensors(own).isEmpty());
        }
    }
}
