package org.talend.remote.jobserver.server.createtmpdir;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The temp folder helper run from a temp folder whose path holds a space.
 */
class ExecuteCreateTmpDirTest {

    @TempDir
    Path dir;

    @Test
    void theHelperRunsFromATempFolderWithASpace() throws Exception {
        String tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", Files.createDirectories(dir.resolve("tmp dir")).toString());
        try {
            // the helper's JVM creates the folder that its own java.io.tmpdir names
            ExecuteCreateTmpDir.createTmpDir(new String[] { "JAVA_TOOL_OPTIONS=-Djava.io.tmpdir=" + dir.resolve("made") });
        } finally {
            System.setProperty("java.io.tmpdir", tmpDir);
        }
        assertTrue(Files.isDirectory(dir.resolve("made")));
    }
}
