/*
 * Checks that a job's logs holding non-ASCII text are read back unchanged and that both readers
 * report they can be released once all is read. The test points ROOT_PATH at a temporary folder
 * through PropertiesLoader.setConfig, then writes the two log files of execution e1.
 */
package org.talend.remote.jobserver.commons.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.commons.utils.properties.PropertiesLoader;
import org.talend.remote.jobserver.commons.config.JobServerConfiguration;

class JobLogsTest {

    @TempDir
    Path dir;

    @Test
    void logsWithAccentsAreReleasableOnceRead() throws Exception {
        Hashtable<String, String> config = new Hashtable<>();
        // The key is the configuration class's full name plus ".ROOT_PATH", the class-scoped form
        // TypedProperties looks up.
        config.put("org.talend.remote.jobserver.commons.config.JobServerConfiguration.ROOT_PATH", dir.toString());
        PropertiesLoader.setConfig(config);
        JobServerConfiguration.deleteInstance();
        Path logs = Files.createDirectories(Path.of(JobServerConfiguration.getExecutionsLogsPath(), "e1"));
        Files.writeString(logs.resolve("stdOutErr_e1.log"), "café\n");
        Files.writeString(logs.resolve("resuming_e1.log"), "café\n");

        JobOutputManager output = new JobOutputManager("e1");
        assertEquals("café\n", output.getUnretrievedContent());
        output.setReadWriteMode(READ_WRITE_MODE.OPEN_AND_CLOSE);
        // The assertion expects only the new text, since the earlier "café" line was already
        // retrieved by the first read.
        output.writeMessage("déjà\n");
        assertEquals("déjà\n", output.getUnretrievedContent());
        assertTrue(output.isReadyToBeReleased());

        JobResumingLogsReader resuming = new JobResumingLogsReader("e1");
        assertEquals("café\n", resuming.getUnretrievedContent());
        assertTrue(resuming.isReadyToBeReleased());
    }
}
