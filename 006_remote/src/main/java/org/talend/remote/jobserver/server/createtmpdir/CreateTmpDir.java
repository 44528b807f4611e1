/*
 * Standalone program that creates the directory named by java.io.tmpdir, with any missing parents,
 * and exits with status 0 on success or 1 on failure. It reports the outcome on standard output or
 * standard error, so a parent process can read it.
 */
package org.talend.remote.jobserver.server.createtmpdir;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CreateTmpDir {

    private static String getStackTrace(final Throwable throwable) {

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    private static boolean createTmpDir() throws IOException {
        String tmpDir = System.getProperty("java.io.tmpdir");
        Path tmpPath = Paths.get(tmpDir);
        try {
            // Succeeds without change when the directory already exists; fails when the path
            // exists as a file or cannot be created.
            Files.createDirectories(tmpPath);
            System.out.println(tmpDir + " created");
            return true;
        } catch (Exception ex) {
            // The full stack trace goes to standard error for the launching process to collect.
            System.err.println("Cannot create tmp dir " + getStackTrace(ex));
            return false;
        }
    }

    public static void main(String[] args) throws InterruptedException, IOException {
        System.exit(createTmpDir() ? 0 : 1);
    }
}
