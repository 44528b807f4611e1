package org.talend.remote.jobserver.server.commandline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.server.JobClient;
import org.talend.remote.jobserver.server.JobServerProcess;

/**
 * The plug-in's rules, given a job's command line as the server hands it over (CommandLineHandlerClient), and its
 * licence check in a running server.
 */
class CommandLineHandlerImplTest {

    private static final String AGENT = "-Djavaagent:/x/talendagent-1.jar=bootjar=/x/talendboot-1.jar";

    @TempDir
    Path dir;

    @Test
    void aLineWithoutTheMarkerIsUnchanged() {
        String[] line = { "java", "-Xms16M", "-cp", ".:/job", "my.Job", "--context=Default" };
        assertArrayEquals(line.clone(), new CommandLineHandlerImpl().rewrite(line, "Job", dir.toString()));
    }

    @Test
    void theMarkerAddsTheLibraryToTheClassPath() {
        String[] line = { "java", "-Dtmc.engine=cloud", "-cp", ".:/job", "my.Job", "--context=Default" };
        String[] rewritten = new CommandLineHandlerImpl().rewrite(line, "Job", dir.toString());
        String library = rewritten[1].substring("-Dclasspath.extended=".length());
        assertTrue(library.endsWith("/lib/omc/observability-metrics-client-jobs.jar"), library);
        assertArrayEquals(new String[] { "java", "-Dclasspath.extended=" + library, "-cp", ".:/job:" + library, "my.Job",
                "--context=Default" }, rewritten);
    }

    /**
     * A server started with the licence flag refuses a run whose line holds the marker and an agent option, when the
     * archive's lib/ folder has no agent jars; the refused run is not left running, so the stopper stops at once.
     */
    @Test
    void underTheLicenceAJobWithoutAgentJarsIsRefused() throws Exception {
        try (JobServerProcess server = new JobServerProcess(dir.resolve("home")).start("-Dtalend.license.cbp=true");
                JobClient jobs = new JobClient(server, dir)) {
            String id = jobs.uploadAndDeploy("licensed", "lib/routines.jar");
            ClientServerException refusal = assertThrows(ClientServerException.class, () -> jobs.client.requestStartJob(id,
                    List.of("-Dtmc.engine=cloud", AGENT), new HashMap<>(), Map.of()));
            assertTrue(refusal.getMessage().contains("licensed - job does not support CBP execution (absent libraries)"),
                    refusal.getMessage());

            Process stopper = server.runStopper(60);
            assertFalse(stopper.isAlive(), server.stopperOutput());
            assertTrue(server.waitForEnd(60));
        }
    }
}
