/*
 * A server is started with FREQUENCY_CLEAN_ACTION 1 and a one-hour age limit, and two jobs are
 * deployed on it, one of them left running. The modification time of both jobs' archives and
 * repository folders is then moved two hours back, so age alone makes all four old. The test polls
 * until the idle job's archive and folder are deleted, then checks three things: the running job's
 * files are still there, its execution is still RUNNING, and the server no longer accepts the idle
 * job's id.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JOB_EXECUTION_STATE;

/**
 * The cleaner deletes the files of jobs older than MAX_DURATION_BEFORE_CLEANING_OLD_JOBS, and keeps a job that runs.
 */
class JobServerCleanerTest {

    @TempDir
    Path dir;

    @Test
    void oldJobDeletedAndRunningJobKept() throws Exception {
        try (JobServerProcess server = new JobServerProcess(dir.resolve("home"))
                .setConfiguration("FREQUENCY_CLEAN_ACTION", 1)
                .setConfiguration("MAX_DURATION_BEFORE_CLEANING_OLD_JOBS", 3_600_000)
                .start();
                JobClient jobs = new JobClient(server, dir)) {
            String old = jobs.uploadAndDeploy("old");
            String running = jobs.uploadAndDeploy("running");
            IJobExecution execution = jobs.run(running, Map.of(), Map.of("sleep", "60000"));
            Path files = server.filesRoot();
            File[] entries = { files.resolve("archiveJobs/PROJ_old_" + old + ".zip").toFile(),
                    files.resolve("repository/PROJ_old_" + old).toFile(),
                    files.resolve("archiveJobs/PROJ_running_" + running + ".zip").toFile(),
                    files.resolve("repository/PROJ_running_" + running).toFile() };
            for (File entry : entries) {
                // 7_200_000 ms is two hours, twice the 3_600_000 ms limit set above;
                // setLastModified returns false if the time could not be changed.
                assertTrue(entry.setLastModified(System.currentTimeMillis() - 7_200_000));
            }

            // At most 100 polls 100 ms apart, about 10 s, ending as soon as both of the old job's
            // entries are gone.
            for (int i = 0; i < 100 && (entries[0].exists() || entries[1].exists()); i++) {
                Thread.sleep(100);
            }
            assertTrue(!entries[0].exists() && !entries[1].exists(), "the old job's archive and folder are deleted");
            assertTrue(entries[2].isFile() && entries[3].isDirectory(), "the running job's files are kept");
            assertEquals(JOB_EXECUTION_STATE.RUNNING, jobs.client.requestJobExecutionState(execution));
            // the jobs manager forgot the old job
            assertThrows(ClientServerException.class, () -> jobs.client.requestStartJob(old, null, new HashMap<>(), Map.of()));
            // The 60000 sleep would still be running, so the execution is killed before the client
            // and server are closed.
            jobs.client.requestKillJob(execution);
        }
    }
}
