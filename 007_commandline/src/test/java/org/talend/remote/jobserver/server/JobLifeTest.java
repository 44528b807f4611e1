/*
 * One job server process is started for the whole class, and every test drives it through a shared
 * JobClient and the CommandClient that JobClient holds. The tests upload and deploy job archives,
 * start executions with context parameters, wait for the end state and read the output, error and
 * resuming logs. Because the server and its repository are shared, each test deploys under its own
 * job name ("life", "talkative", "withlib", "killed"), so their PROJ_<name>_<id> folders stay
 * apart. The last test uses a bare loopback socket instead of the server to check how a client
 * reports a dropped connection.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.client.CommandClient;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JOB_EXECUTION_STATE;
import org.talend.remote.jobserver.commons.message.LibraryDescriptor;
import org.talend.remote.jobserver.commons.message.client.request.GetUsefulCrcListMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobExecutionStateMessage;
import org.talend.remote.jobserver.commons.message.server.response.LibNeededCrcListMessage;

/**
 * A job's whole life through the client library, against one server.
 */
class JobLifeTest {

    /**
     * Being static, this one temporary directory is shared by every test in the class and exists
     * before start runs; it holds both the server home and the folder handed to JobClient.
     */
    @TempDir
    static Path dir;

    static JobServerProcess server;

    static JobClient jobs;

    static CommandClient client;

    @BeforeAll
    static void start() throws Exception {
        // The server home is a subfolder of dir, which leaves dir itself for the files JobClient
        // is given.
        server = new JobServerProcess(dir.resolve("home")).start();
        jobs = new JobClient(server, dir);
        // Kept as its own field so the tests can call the client's requests directly, beside the
        // JobClient helpers.
        client = jobs.client;
    }

    @AfterAll
    static void stop() throws Exception {
        // The client is closed first, while the server it talks to is still alive; the server
        // process is destroyed last.
        jobs.close();
        server.close();
    }

    @Test
    void uploadDeployRunAndRead() throws Exception {
        // The returned id is part of the repository folder name, PROJ_life_<id>, and the deployed
        // job sits in a subfolder named after the job.
        String id = jobs.uploadAndDeploy("life");
        assertTrue(Files.isDirectory(server.filesRoot().resolve("repository/PROJ_life_" + id + "/life")));

        // The second map holds the job's context parameters: greeting is echoed to each log, and
        // sleep 1500 keeps the run going long enough for the next state request to still see
        // RUNNING.
        IJobExecution execution = jobs.run(id, Map.of(), Map.of("greeting", "hello", "sleep", "1500"));
        assertEquals(JOB_EXECUTION_STATE.RUNNING, client.requestJobExecutionState(execution));
        // waitForEnd returns the final state message, which also carries the exit code checked
        // next.
        JobExecutionStateMessage state = jobs.waitForEnd(execution);
        assertEquals(JOB_EXECUTION_STATE.STOPPED, state.getJobExecutionState());
        assertEquals(0, state.getExitCode());

        // The "out" line holds the job's working directory, so this checks that the run started
        // inside the deployed job folder.
        String output = client.requestStdOutputJob(execution);
        assertTrue(output.contains("out hello in " + server.filesRoot().resolve("repository/PROJ_life_" + id + "/life")),
                output);
        // both streams go to the execution's one output log
        assertTrue(output.contains("err hello"), output);
        // The resuming log is a separate request from the output log, and it is read from the same
        // execution.
        assertTrue(client.requestResumingLogs(execution).contains("resumed hello"));

        // exitCode 3 makes the job end with that code, which the server reports as
        // ENDED_WITH_ERROR with the code kept in the state message.
        IJobExecution failing = jobs.run(id, Map.of(), Map.of("greeting", "bye", "exitCode", "3"));
        state = jobs.waitForEnd(failing);
        assertEquals(JOB_EXECUTION_STATE.ENDED_WITH_ERROR, state.getJobExecutionState());
        assertEquals(3, state.getExitCode());
        assertTrue(client.requestStdErrorJob(failing).contains("err bye"));
    }

    @Test
    void wholeOutputComesBeforeTheEndLine() throws Exception {
        // 20000 lines make a large output, so the check shows that none of it is cut off or placed
        // after the end banner.
        IJobExecution execution = jobs.run(jobs.uploadAndDeploy("talkative"), Map.of(), Map.of("greeting", "many", "lines", "20000"));
        assertEquals(JOB_EXECUTION_STATE.STOPPED, jobs.waitForEnd(execution).getJobExecutionState());
        // The single stderr line is removed wherever it landed in the shared log, leaving the
        // 20000 stdout lines to be matched as one contiguous block.
        String output = client.requestStdOutputJob(execution).replace("err many\n", "");
        String lines = IntStream.rangeClosed(1, 20000).mapToObj(i -> "line " + i + "\n").collect(Collectors.joining());
        assertTrue(output.contains(lines + "\n### Job ENDED SUCCESSFULLY"), output.substring(output.indexOf("### Job ENDED")));
    }

    @Test
    void neededLibrariesAreTheOnesNotCached() throws Exception {
        // One descriptor with a name and the value 42, which the server compares with what it
        // holds in its library cache.
        List<LibraryDescriptor> libraries = List.of(new LibraryDescriptor("lib1.jar", 42L));
        // "unused" is an id no uploaded job has, and with nothing cached yet, the library is
        // reported as needed.
        LibNeededCrcListMessage needed = (LibNeededCrcListMessage) client
                .sendCommand(new GetUsefulCrcListMessage("unused", libraries));
        assertEquals("lib1.jar", needed.getLibraryDescriptor().get(0).getName());

        // the deployment of a job whose archive holds the library puts it in the cache
        String id = jobs.upload("withlib", "lib/lib1.jar");
        // This asks about the uploaded job's own id before deploying it; the answer is not checked
        // here.
        client.sendCommand(new GetUsefulCrcListMessage(id, libraries));
        jobs.deploy(id);
        // After the deployment, a request under yet another id gets an empty list: a library with
        // the same name and value is now cached for any job.
        needed = (LibNeededCrcListMessage) client.sendCommand(new GetUsefulCrcListMessage("other", libraries));
        assertTrue(needed.getLibraryDescriptor().isEmpty());
    }

    @Test
    void killEndsTheRun() throws Exception {
        String id = jobs.uploadAndDeploy("killed");
        // A 60000 sleep keeps the run alive, and the one-second pause before the kill lets the
        // execution get going first.
        IJobExecution execution = jobs.run(id, Map.of(), Map.of("sleep", "60000"));
        Thread.sleep(1000);
        client.requestKillJob(execution);
        assertEquals(JOB_EXECUTION_STATE.KILLED, jobs.waitForEnd(execution).getJobExecutionState());
    }

    @Test
    void standaloneAndUnknownIds() throws Exception {
        assertTrue(client.requestIsJobServerStandalone());
        // An id the server never received makes the start request throw, instead of returning an
        // execution id.
        assertThrows(ClientServerException.class, () -> client.requestStartJob("unknown", null, new HashMap<>(), Map.of()));
        // The execution is built only on the client side with a made-up id, so the server knows
        // nothing of it and answers NOT_FOUND.
        IJobExecution unknown = jobs.jobsManager.createJobExecution(jobs.jobsManager.createJob("unknown"), "20260101_unknown");
        assertEquals(JOB_EXECUTION_STATE.NOT_FOUND, client.requestJobExecutionState(unknown));
        // the connection is still usable
        assertTrue(client.requestIsJobServerStandalone());
    }

    @Test
    void connectionDroppedBeforeTheServerAnswersFails() throws Exception {
        // Port 0 lets the system pick a free loopback port, and backlog 1 is enough for the single
        // connection this listener takes.
        try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CommandClient dropped = new CommandClient(InetAddress.getLoopbackAddress(), dropping.getLocalPort(), null,
                    jobs.jobsManager);
            // The listener accepts and closes only after connect is called, so the client loses
            // its connection before any answer comes.
            dropped.connect(true);
            dropping.accept().close();
            // Polls at most 100 times, 100 ms apart (about 10 s), for as long as the client still
            // says it is connecting.
            for (int i = 0; i < 100 && dropped.isConnecting(); i++) {
                Thread.sleep(100);
            }
            assertTrue(dropped.isConnectionFailed());
            assertFalse(dropped.isConnected());
        }
    }
}
