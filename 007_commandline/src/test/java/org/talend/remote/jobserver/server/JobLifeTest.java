package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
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
import org.talend.remote.jobserver.client.JobSenderClient;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JOB_EXECUTION_STATE;
import org.talend.remote.jobserver.commons.JobsManagerClientSide;
import org.talend.remote.jobserver.commons.message.LibraryDescriptor;
import org.talend.remote.jobserver.commons.message.PROCESSING_STATUS;
import org.talend.remote.jobserver.commons.message.client.request.GetUsefulCrcListMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobExecutionStateMessage;
import org.talend.remote.jobserver.commons.message.server.response.LibNeededCrcListMessage;

/**
 * A job's whole life through the client library, against one server.
 */
class JobLifeTest {

    @TempDir
    static Path dir;

    static JobServerProcess server;

    static CommandClient client;

    static JobsManagerClientSide jobsManager = new JobsManagerClientSide();

    @BeforeAll
    static void start() throws Exception {
        server = new JobServerProcess(dir.resolve("home")).start();
        client = new CommandClient(InetAddress.getLoopbackAddress(), server.commandPort, null, jobsManager);
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        server.close();
    }

    /** Uploads an archive as a library caller does, and returns the job's id. */
    static String upload(String jobName, String... extraEntries) throws Exception {
        File archive = JobArchive.build(dir, jobName, extraEntries);
        JobSenderClient sender = new JobSenderClient(InetAddress.getLoopbackAddress(), server.filePort, archive);
        sender.sendJob("PROJ", jobName, "checksum");
        for (int i = 0; i < 100 && !sender.isFileTransferEnded() && !sender.isSendingFileFailed(); i++) {
            Thread.sleep(100);
        }
        assertTrue(sender.isFileTransferEnded());
        String id = sender.getIdJob();
        assertTrue(new File(server.filesRoot().toFile(), "archiveJobs/PROJ_" + jobName + "_" + id + ".zip").isFile());
        return id;
    }

    static void deploy(String id) throws Exception {
        client.requestDeployJob(id);
        for (int i = 0; i < 100 && client.requestJobIsDeployed(id).getStatus() != PROCESSING_STATUS.ENDED; i++) {
            assertTrue(client.requestGetPercentDeployed(id) >= 0);
            Thread.sleep(100);
        }
        assertEquals(PROCESSING_STATUS.ENDED, client.requestJobIsDeployed(id).getStatus());
    }

    static IJobExecution run(String id, Map<String, String> context) throws Exception {
        String executionId = client.requestStartJob(id, List.of("-Dsample=1"), new HashMap<>(), context);
        return jobsManager.getJobExecution(executionId);
    }

    static JobExecutionStateMessage waitForEnd(IJobExecution execution) throws Exception {
        JobExecutionStateMessage state = client.requestJobExecutionStateMessage(execution);
        for (int i = 0; i < 200 && state.getJobExecutionState().isRunning(); i++) {
            Thread.sleep(100);
            state = client.requestJobExecutionStateMessage(execution);
        }
        return state;
    }

    @Test
    void uploadDeployRunAndRead() throws Exception {
        String id = upload("life");
        deploy(id);
        assertTrue(Files.isDirectory(server.filesRoot().resolve("repository/PROJ_life_" + id + "/life")));

        IJobExecution execution = run(id, Map.of("greeting", "hello", "sleep", "1500"));
        assertEquals(JOB_EXECUTION_STATE.RUNNING, client.requestJobExecutionState(execution));
        JobExecutionStateMessage state = waitForEnd(execution);
        assertEquals(JOB_EXECUTION_STATE.STOPPED, state.getJobExecutionState());
        assertEquals(0, state.getExitCode());

        String output = client.requestStdOutputJob(execution);
        assertTrue(output.contains("out hello in " + server.filesRoot().resolve("repository/PROJ_life_" + id + "/life")),
                output);
        // both streams go to the execution's one output log
        assertTrue(output.contains("err hello"), output);
        assertTrue(client.requestResumingLogs(execution).contains("resumed hello"));

        IJobExecution failing = run(id, Map.of("greeting", "bye", "exitCode", "3"));
        state = waitForEnd(failing);
        assertEquals(JOB_EXECUTION_STATE.ENDED_WITH_ERROR, state.getJobExecutionState());
        assertEquals(3, state.getExitCode());
        assertTrue(client.requestStdErrorJob(failing).contains("err bye"));
    }

    @Test
    void neededLibrariesAreTheOnesNotCached() throws Exception {
        List<LibraryDescriptor> libraries = List.of(new LibraryDescriptor("lib1.jar", 42L));
        LibNeededCrcListMessage needed = (LibNeededCrcListMessage) client
                .sendCommand(new GetUsefulCrcListMessage("unused", libraries));
        assertEquals("lib1.jar", needed.getLibraryDescriptor().get(0).getName());

        // the deployment of a job whose archive holds the library puts it in the cache
        String id = upload("withlib", "lib/lib1.jar");
        client.sendCommand(new GetUsefulCrcListMessage(id, libraries));
        deploy(id);
        needed = (LibNeededCrcListMessage) client.sendCommand(new GetUsefulCrcListMessage("other", libraries));
        assertTrue(needed.getLibraryDescriptor().isEmpty());
    }

    @Test
    void killEndsTheRun() throws Exception {
        String id = upload("killed");
        deploy(id);
        IJobExecution execution = run(id, Map.of("sleep", "60000"));
        Thread.sleep(1000);
        client.requestKillJob(execution);
        assertEquals(JOB_EXECUTION_STATE.KILLED, waitForEnd(execution).getJobExecutionState());
    }

    @Test
    void standaloneAndUnknownIds() throws Exception {
        assertTrue(client.requestIsJobServerStandalone());
        assertThrows(ClientServerException.class, () -> client.requestStartJob("unknown", null, new HashMap<>(), Map.of()));
        IJobExecution unknown = jobsManager.createJobExecution(jobsManager.createJob("unknown"), "20260101_unknown");
        assertEquals(JOB_EXECUTION_STATE.NOT_FOUND, client.requestJobExecutionState(unknown));
        // the connection is still usable
        assertTrue(client.requestIsJobServerStandalone());
    }
}
