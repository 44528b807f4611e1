package org.talend.remote.jobserver.server.commandline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's rules, given a job's command line as the server hands it over (CommandLineHandlerClient).
 */
class CommandLineHandlerImplTest {

    private static final String AGENT = "-Djavaagent:/x/talendagent-1.jar=bootjar=/x/talendboot-1.jar";

    /** The deployed job's folder. */
    @TempDir
    Path deployed;

    @Test
    void aLineWithoutTheMarkerIsUnchanged() {
        String[] line = { "java", "-Xms16M", "-cp", ".:/job", "my.Job", "--context=Default" };
        assertArrayEquals(line.clone(), new CommandLineHandlerImpl().rewrite(line, "Job", deployed.toString()));
    }

    @Test
    void theMarkerAddsTheLibraryToTheClassPath() {
        String[] line = { "java", "-Dtmc.engine=cloud", "-cp", ".:/job", "my.Job", "--context=Default" };
        String[] rewritten = new CommandLineHandlerImpl().rewrite(line, "Job", deployed.toString());
        String library = rewritten[1].substring("-Dclasspath.extended=".length());
        assertTrue(library.endsWith("/lib/omc/observability-metrics-client-jobs.jar"), library);
        assertArrayEquals(new String[] { "java", "-Dclasspath.extended=" + library, "-cp", ".:/job:" + library, "my.Job",
                "--context=Default" }, rewritten);
    }

    @Test
    void underTheLicenceAJobWithoutAgentJarsIsRefused() throws Exception {
        Files.createDirectories(deployed.resolve("lib"));
        Files.writeString(deployed.resolve("lib/routines.jar"), "");
        CommandLineHandlerImpl licensed = new CommandLineHandlerImpl() {

            @Override
            protected boolean isLicenseCBP() {
                return true;
            }
        };
        String[] line = { "java", "-Dtmc.engine=cloud", AGENT, "-cp", ".:/job", "my.Job" };
        LicenseExecutionException refusal = assertThrows(LicenseExecutionException.class,
                () -> licensed.rewrite(line, "Job", deployed.toString()));
        assertEquals("Job - job does not support CBP execution (absent libraries)", refusal.getMessage());
    }
}
