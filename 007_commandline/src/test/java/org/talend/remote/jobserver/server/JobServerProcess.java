/*
 * Launches a job server in a separate JVM that uses the test's own java and class path. The
 * constructor picks four free loopback ports and fills a Properties with host, port and ROOT_PATH
 * keys, and set, setConfiguration and setServer add or replace keys. The settings reach disk only
 * when java builds a command line, which writes them to home/conf/jobserver.properties, so every
 * change must come before start or runStopper. start polls server.log for the startup line,
 * runStopper runs the stopper class against the same home and file, and close forcibly destroys a
 * server still alive.
 */
package org.talend.remote.jobserver.server;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * A job server started in its own JVM, as the README starts it: its home directory first on the class path, its
 * settings in the home's conf/jobserver.properties, every port a free one on 127.0.0.1.
 */
public class JobServerProcess implements AutoCloseable {

    /**
     * Prefix of the keys for hosts and ports; setServer prepends it.
     */
    private static final String SERVER = "org.talend.remote.jobserver.server.TalendJobServer.";

    /**
     * Prefix of the configuration keys such as ROOT_PATH or RESTORE_JOBTABLE; setConfiguration
     * prepends it.
     */
    private static final String CONFIGURATION = "org.talend.remote.jobserver.commons.config.JobServerConfiguration.";

    public final Path home;

    public final int commandPort;

    public final int filePort;

    public final int processMessagePort;

    public final int monitoringPort;

    private final Properties settings = new Properties();

    /** Environment variables of the server's process, beside the inherited ones. */
    public final Map<String, String> environment = new HashMap<>();

    /**
     * Null until start is called; close and the process accessors rely on that.
     */
    private Process process;

    /**
     * Each port is free when it is picked, but it is released at once and bound by the server only
     * later, at start.
     */
    public JobServerProcess(Path home) throws IOException {
        this.home = home;
        this.commandPort = freePort();
        this.filePort = freePort();
        this.processMessagePort = freePort();
        this.monitoringPort = freePort();
        // The conf folder must exist before java writes jobserver.properties into it.
        Files.createDirectories(home.resolve("conf"));
        set(SERVER + "COMMAND_SERVER_HOST", "127.0.0.1");
        set(SERVER + "COMMAND_SERVER_PORT", commandPort);
        set(SERVER + "FILE_SERVER_HOST", "127.0.0.1");
        set(SERVER + "FILE_SERVER_PORT", filePort);
        set(SERVER + "PROCESS_MESSAGE_HOST", "127.0.0.1");
        set(SERVER + "PROCESS_MESSAGE_PORT", processMessagePort);
        set(SERVER + "LOCAL_HOST", "127.0.0.1");
        set(SERVER + "MONITORING_PORT", monitoringPort);
        set(CONFIGURATION + "ROOT_PATH", home.resolve("files").toString());
    }

    public static int freePort() throws IOException {
        // Port 0 makes the system choose the port, and closing the socket in the try frees it
        // again before the number is returned.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public JobServerProcess set(String key, Object value) {
        // Values are stored as strings, so 3_600_000 is written as "3600000", and a later call
        // with the same key replaces the earlier value.
        settings.setProperty(key, String.valueOf(value));
        return this;
    }

    public JobServerProcess setConfiguration(String key, Object value) {
        return set(CONFIGURATION + key, value);
    }

    public JobServerProcess setServer(String key, Object value) {
        return set(SERVER + key, value);
    }

    public Path filesRoot() {
        return home.resolve("files");
    }

    private List<String> java(String mainClass, String... args) throws IOException {
        // The file is written again on each call, so a stopper run after start sees the same
        // settings as the server.
        try (Writer writer = Files.newBufferedWriter(home.resolve("conf/jobserver.properties"))) {
            settings.store(writer, null);
        }
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        // The home comes before the test class path, so its files win over resources of the same
        // name found there.
        command.add(home + File.pathSeparator + System.getProperty("java.class.path"));
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        return command;
    }

    /**
     * Starts the server and waits until it says it started.
     */
    public JobServerProcess start(String... jvmOptions) throws Exception {
        List<String> command = java("org.talend.remote.jobserver.server.TalendJobServerMain");
        // JVM options are inserted at index 1, after the java executable and before -cp, where the
        // JVM still reads them as options, for example -DJOBSERVER_SYSTEM_TEST=true.
        command.addAll(1, Arrays.asList(jvmOptions));
        // The working directory is the home, and stderr is merged into stdout in server.log, which
        // is the file output() reads.
        ProcessBuilder builder = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true)
                .redirectOutput(home.resolve("server.log").toFile());
        // These variables are added to the ones inherited from the test JVM, and they replace any
        // that share a name.
        builder.environment().putAll(environment);
        process = builder.start();
        // The 60 s deadline is checked together with the process's liveness, so a server that dies
        // early fails at once, with its log in the message.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!outputContains("JobServer successfully started")) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("The server did not start:\n" + output());
            }
            Thread.sleep(100);
        }
        return this;
    }

    public String output() throws IOException {
        return Files.readString(home.resolve("server.log"));
    }

    public boolean outputContains(String text) throws IOException {
        return output().contains(text);
    }

    public Process process() {
        return process;
    }

    /**
     * Runs the stopper with the given options in its own JVM, its input ended as in a background start, and returns
     * it, ended or not after the timeout.
     */
    public Process runStopper(long timeoutSeconds, String... options) throws Exception {
        // The stopper's merged output goes to stopper.log, which stopperOutput reads.
        Process stopper = new ProcessBuilder(java("org.talend.remote.jobserver.server.TalendJobServerStopper", options))
                .directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("stopper.log").toFile())
                .start();
        // Closing stdin right away gives the stopper end of input at once.
        stopper.getOutputStream().close();
        // waitFor does not kill the stopper on timeout; a caller's exitValue then throws
        // IllegalThreadStateException if it is still running.
        stopper.waitFor(timeoutSeconds, TimeUnit.SECONDS);
        return stopper;
    }

    public String stopperOutput() throws IOException {
        return Files.readString(home.resolve("stopper.log"));
    }

    /**
     * Returns true only if the server process ended within the given seconds.
     */
    public boolean waitForEnd(long seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        // process is null when start was never called, as with a home used only to run the
        // stopper.
        if (process != null && process.isAlive()) {
            process.destroyForcibly();
            // Waits up to 30 s for the destroyed process to end, without failing if it takes
            // longer.
            process.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
