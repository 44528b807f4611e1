/*
 * Packs the CreateTmpDir class into a small runnable jar in this JVM's temp directory, runs it
 * with the JVM found under java.home using the caller's environment, and then deletes the jar.
 * writeJar must finish before executeJar, which both runs and removes the file. Both steps resolve
 * their paths through validateDirPath, so a missing temp or home directory turns into an
 * IOException that createTmpDir logs.
 */
package org.talend.remote.jobserver.server.createtmpdir;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.jobserver.commons.utils.ProcessHelperUtils;

public class ExecuteCreateTmpDir {
    private static final Logger LOG = LoggerFactory.getLogger(ExecuteCreateTmpDir.class);

    /**
     * Copy buffer of 1 MiB (1048576 bytes), more than enough to copy the class file in one read in
     * the usual case.
     */
    private static final int BUFFER_SIZE = 1048576;

    /**
     * Written both as the manifest Main-Class and, with dots replaced by slashes, as the jar entry
     * path, so the two must match.
     */
    private static final String mainClass = "org.talend.remote.jobserver.server.createtmpdir.CreateTmpDir";

    /**
     * The envp array is passed to the child JVM as its whole environment, and its java.io.tmpdir
     * is resolved in that process, not this one.
     */
    public static void createTmpDir(String[] envp) {
        try {
            writeJar();
            executeJar(envp);
        } catch (IOException ex) {
            LOG.error("Error writing createTmpDir jar {}", ex.getMessage());
        }
    }

    private static void writeJar() throws IOException {
            Manifest mf = new Manifest();
            mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
            // Requires the current temp directory to exist already; tmpDir throws otherwise and no
            // jar is written.
            String jarFileName = tmpDir() + "/createTmpDir.jar";
            File jarFile = new File(jarFileName);
            OutputStream os = new FileOutputStream(jarFile);
            try (JarOutputStream jos = new JarOutputStream(os, mf);
                    InputStream in = ExecuteCreateTmpDir.class.getResourceAsStream("CreateTmpDir.class");
                    InputStream is = new BufferedInputStream(in)) {
                // The entry becomes
                // org/talend/remote/jobserver/server/createtmpdir/CreateTmpDir.class, the path the
                // Main-Class attribute points to.
                JarEntry je = new JarEntry(mainClass.replace('.', '/') + ".class");
                jos.putNextEntry(je);
                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                while ((len = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    jos.write(buffer, 0, len);
                }
                jos.closeEntry();
            }
    }

    private static String executeCommand(String[] command, String[] envp) throws IOException, InterruptedException {
        // The child runs in the temp directory with exactly the given environment; a null envp
        // would make it inherit this process's environment.
        Process ps = Runtime.getRuntime().exec(command, envp, new File(tmpDir()));
        ps.waitFor();
        // Both streams are read only after waitFor returns.
        String reply = ProcessHelperUtils.readStream(ps.getInputStream());
        String error = ProcessHelperUtils.readStream(ps.getErrorStream());
        if (!error.isEmpty()) {
            // Drops lines the JVM prints when it picks up options from environment variables, for
            // example "Picked up JAVA_TOOL_OPTIONS: -Xmx1g" or "Picked up _JAVA_OPTIONS: ..." (the
            // \w* group may be empty); every other stderr line is logged as an error.
            List<String> lines = Arrays.asList(error.split("\\R")).stream().filter(
                    line -> !line.matches(".*Picked up (\\w)*_OPTIONS\\:.*")).collect(Collectors.toList());
            lines.forEach(LOG::error);
        }

        return reply;
    }

    private static int executeJar(String[] envp) throws IOException {
        String jarFileName = tmpDir() + "/createTmpDir.jar";
        // Uses the java launcher under java.home, so the child runs on the same Java installation
        // as this process.
        String[] command = { homeDir() + "/bin/java", "-jar", jarFileName };
        String commandLine = String.join(" ", command);
        int retVal = -1;
        try {
            String reply = executeCommand(command, envp);
            LOG.debug("reply for command {} :{}", commandLine, reply);
            return retVal;
        } catch (IOException ex) {
            LOG.error("Error executing {} {}", commandLine, ex.getMessage());
            return retVal;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        } finally {
            // The jar is removed after every outcome; if the delete itself fails, its IOException
            // replaces the pending return and reaches createTmpDir's catch.
            Files.delete(Paths.get(jarFileName));
        }
        return retVal;
    }

    private static String tmpDir() throws IOException {
        return validateDirPath(System.getProperty("java.io.tmpdir"));
    }

    private static String homeDir() throws IOException {
        return validateDirPath(System.getProperty("java.home"));
    }

    /**
     * Throws an IOException when the path is missing or is not a directory, after logging the same
     * message.
     */
    private static String validateDirPath(String dir) throws IOException {
        Path path = Paths.get(dir);
        if (!Files.exists(path) || !Files.isDirectory(path)) {
            String msg = "Invalid path: " + path;
            LOG.error(msg);
            throw new IOException(msg);
        }
        return dir;
    }
}
