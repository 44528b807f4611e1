/*
 * Each test starts its own server processes on dir/home, and they cover three subjects. The first
 * is the JMX monitoring agent, reached over JMXMP on the monitoring port. The second is the
 * stopper: its -w option, its run with input already ended, and its refusal of -w without a
 * number. The third is a restart that restores or forgets the deployed jobs. deployOnAFirstServer
 * deploys a job on a server it then closes, and the next server reuses the same home, so the
 * earlier job's files are still on disk. The RESTORE_JOBTABLE setting alone decides whether that
 * id is known again.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JOB_EXECUTION_STATE;
import org.talend.remote.jobserver.commons.message.server.response.JobExecutionStateMessage;
import org.talend.remote.jobserver.server.jobexecution.JobExecutionProperties;

/**
 * The monitoring agent over JMXMP, the stopper's wait option and the job table restored after a restart.
 */
class MonitoringStopRestoreTest {

    @TempDir
    Path dir;

    @Test
    void monitoringListsRunningExecutionsAndStops() throws Exception {
        // The system-property option switches the server to its system test mode.
        // JMXConnectorFactory needs a JMXMP connector on the test class path to accept the "jmxmp"
        // protocol.
        try (JobServerProcess server = new JobServerProcess(dir.resolve("home")).start("-DJOBSERVER_SYSTEM_TEST=true");
                JobClient jobs = new JobClient(server, dir);
                JMXConnector connector = JMXConnectorFactory
                        .connect(new JMXServiceURL("jmxmp", "127.0.0.1", server.monitoringPort))) {
            String id = jobs.uploadAndDeploy("watched");
            IJobExecution execution = jobs.run(id, Map.of(), Map.of("sleep", "30000"));
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            // The proxy turns each TalendJobServerMBean call into a remote call over the
            // connection.
            TalendJobServerMBean agent = JMX.newMBeanProxy(connection, new ObjectName(TalendJobServerMBean.BEAN_NAME),
                    TalendJobServerMBean.class);
            List<JobExecutionProperties> running = agent.getRunningExecutions();
            // Exactly one entry, since only this execution runs on this fresh server.
            assertEquals(1, running.size());
            assertEquals(execution.getId(), running.get(0).getJobExecutionId());
            assertEquals("watched", running.get(0).getJobName());
            assertEquals("PROJ", running.get(0).getProjectName());
            assertTrue(running.get(0).getStartDate() != null);
            // system test mode: file names only, and the configuration MBean
            assertArrayEquals(new String[] { "PROJ_watched_" + id + ".zip" }, agent.getArchiveJobs());
            // The repository entry is the archive's name without the .zip.
            assertArrayEquals(new String[] { "PROJ_watched_" + id }, agent.getRepositoryEntries());
            // The execution log entry is named after the execution id alone.
            assertArrayEquals(new String[] { execution.getId() }, agent.getExecutionLogEntries());
            assertTrue(connection.isRegistered(new ObjectName("TalendAgent:type=Job Server Configuration")));

            // Stopping through the MBean ends the whole server JVM, which waitForEnd gives 60 s to
            // happen.
            agent.stop();
            assertTrue(server.waitForEnd(60));
        }
    }

    @Test
    void stopperWaitsForTheJobsOrGivesUp() throws Exception {
        try (JobServerProcess server = new JobServerProcess(dir.resolve("home")).start();
                JobClient jobs = new JobClient(server, dir)) {
            // A 25000 sleep makes the job outlast the first stopper but end during the second
            // one's wait.
            jobs.run(jobs.uploadAndDeploy("waited"), Map.of(), Map.of("sleep", "25000"));
            // the job outlasts the first 15 s poll: exit code 2, the server keeps running
            Process stopper = server.runStopper(60, "-w", "1");
            // exitValue throws if the stopper had not ended within the 60 s given to runStopper;
            // the stopper's log is the failure message.
            assertEquals(2, stopper.exitValue(), server.stopperOutput());
            assertTrue(server.process().isAlive());
            // the job ends before the next poll: the server stops
            stopper = server.runStopper(60, "-w", "40");
            // Exit code 0 means the stopper saw the jobs end and stopped the server.
            assertEquals(0, stopper.exitValue(), server.stopperOutput());
            assertTrue(server.waitForEnd(60));
        }
    }

    @Test
    void stopperAtTheEndOfItsInputKillsTheJobsAndStops() throws Exception {
        try (JobServerProcess server = new JobServerProcess(dir.resolve("home")).start();
                JobClient jobs = new JobClient(server, dir)) {
            IJobExecution execution = jobs.run(jobs.uploadAndDeploy("prompted"), Map.of(), Map.of("sleep", "60000"));
            // With no options and stdin already closed, the stopper must finish within the 60 s
            // given.
            Process stopper = server.runStopper(60);
            assertFalse(stopper.isAlive(), server.stopperOutput());
            assertEquals(0, stopper.exitValue(), server.stopperOutput());
            assertTrue(server.waitForEnd(60));
            // Scans every process visible to the test for a command line holding "--pid=" and the
            // execution id; a match would be the job still running after the server stopped.
            assertFalse(ProcessHandle.allProcesses()
                    .anyMatch(job -> job.info().commandLine().orElse("").contains("--pid=" + execution.getId())));
        }
    }

    @Test
    void waitWithoutSecondsIsRefused() throws Exception {
        // The server is never started: only the home and its conf file are needed to run the
        // stopper, and close does nothing with a null process.
        try (JobServerProcess server = new JobServerProcess(dir.resolve("home"))) {
            // A -w with no number after it makes the stopper exit with code 1.
            assertEquals(1, server.runStopper(30, "-w").exitValue(), server.stopperOutput());
        }
    }

    @Test
    void restartRestoresTheDeployedJobs() throws Exception {
        String id = deployOnAFirstServer();
        // Same home as the first server, so the deployed job's repository folder and status file
        // are found, and RESTORE_JOBTABLE makes the new server load them.
        try (JobServerProcess server = new JobServerProcess(dir.resolve("home"))
                .setConfiguration("RESTORE_JOBTABLE", true).start(); JobClient jobs = new JobClient(server, dir)) {
            IJobExecution execution = jobs.run(id, Map.of(), Map.of("greeting", "again"));
            JobExecutionStateMessage state = jobs.waitForEnd(execution);
            assertEquals(JOB_EXECUTION_STATE.STOPPED, state.getJobExecutionState());
            assertTrue(jobs.client.requestStdOutputJob(execution).contains("out again"));
        }
    }

    @Test
    void withoutRestoreARestartForgetsTheJobs() throws Exception {
        String id = deployOnAFirstServer();
        try (JobServerProcess server = new JobServerProcess(dir.resolve("home")).start();
                JobClient jobs = new JobClient(server, dir)) {
            // Without RESTORE_JOBTABLE, the id deployed on the first server is unknown, and
            // starting it throws.
            assertThrows(ClientServerException.class, () -> jobs.client.requestStartJob(id, null, new HashMap<>(), Map.of()));
        }
    }

    private String deployOnAFirstServer() throws Exception {
        try (JobServerProcess server = new JobServerProcess(dir.resolve("home")).start();
                JobClient jobs = new JobClient(server, dir)) {
            String id = jobs.uploadAndDeploy("kept");
            // the job's status file is written just after the deployment ends
            Path saved = server.filesRoot().resolve("repository/PROJ_kept_" + id + "/jobserverInfo.properties");
            // At most 50 polls 100 ms apart (about 5 s); the id is returned even if the file never
            // appears.
            for (int i = 0; i < 50 && !Files.exists(saved); i++) {
                Thread.sleep(100);
            }
            return id;
        }
    }
}
