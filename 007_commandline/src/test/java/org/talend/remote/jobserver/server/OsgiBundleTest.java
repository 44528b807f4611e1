/*
 * The server's OSGi bundle, found through the server.bundle system property, is run in an embedded
 * Felix framework with Felix Config Admin. The first test writes a .cfg into the folder named by
 * karaf.etc and waits until the command port answers. It then changes the ports through
 * ConfigurationAdmin and runs a job where the server now listens, and finally stops the bundle and
 * checks that the port is closed. The second test sets no karaf.etc and hands the settings to
 * Config Admin before the bundle is installed. The karaf system properties are global to the test
 * JVM, so each test clears them in finally.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.cm.PersistenceManager;
import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.talend.remote.commons.msg.server.response.CheckServerResponseMessage;
import org.talend.remote.jobserver.client.CommandClient;
import org.talend.remote.jobserver.commons.JobsManagerClientSide;
import org.talend.remote.jobserver.commons.JOB_EXECUTION_STATE;

/**
 * The server's bundle in Felix with Config Admin, as the README runs it: karaf.etc names the folder of the cfg that
 * the Activator reads.
 */
class OsgiBundleTest {

    private static final String SERVER = "org.talend.remote.jobserver.server.TalendJobServer.";

    @TempDir
    Path dir;

    @Test
    void bundleStartsTheServerOnTheCfgPortsRestartsItOnAnUpdateAndStopsIt() throws Exception {
        // Only the command port is picked here, because the test connects to it; settings picks
        // the other ports.
        int commandPort = JobServerProcess.freePort();
        Properties cfg = new Properties();
        cfg.putAll(settings(commandPort));
        Files.createDirectories(dir.resolve("etc"));
        // The file is named after the PID org.talend.remote.jobserver.server plus .cfg, the same
        // PID that updateConfiguration passes to getConfiguration.
        try (Writer writer = Files.newBufferedWriter(dir.resolve("etc/org.talend.remote.jobserver.server.cfg"))) {
            cfg.store(writer, null);
        }
        // These properties must be set before the bundle starts, since the Activator reads
        // karaf.etc to find the cfg folder.
        System.setProperty("karaf.etc", dir.resolve("etc").toString());
        System.setProperty("karaf.base", dir.toString());
        System.setProperty("karaf.home", dir.toString());
        Framework framework = startFramework();
        try {
            BundleContext context = framework.getBundleContext();
            // The bundle jar's path comes from the server.bundle system property and is turned
            // into a file URI for installBundle.
            Bundle server = context.installBundle(Path.of(System.getProperty("server.bundle")).toUri().toString());
            server.start();

            awaitCheckServer(commandPort);

            // an update of the configuration restarts the server on other ports, where jobs run as on the first start
            JobServerProcess next = new JobServerProcess(dir);
            // Only the command and file ports are passed, both taken from next, so that JobClient
            // reaches the restarted server.
            updateConfiguration(context, new Hashtable<>(Map.of(SERVER + "COMMAND_SERVER_PORT", String.valueOf(next.commandPort),
                    SERVER + "FILE_SERVER_PORT", String.valueOf(next.filePort))));
            awaitCheckServer(next.commandPort);
            try (JobClient jobs = new JobClient(next, dir)) {
                String id = jobs.uploadAndDeploy("updated");
                var execution = jobs.run(id, Map.of(), Map.of("greeting", "again"));
                assertEquals(JOB_EXECUTION_STATE.STOPPED, jobs.waitForEnd(execution).getJobExecutionState());
            }

            server.stop();
            // Once the bundle is stopped, nothing listens on the command port, so opening a socket
            // fails with an IOException.
            assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), next.commandPort).close());
        } finally {
            // The framework is stopped with up to 30 s to finish even when an assertion failed,
            // and the properties are then cleared so later tests in the JVM do not see them.
            framework.stop();
            framework.waitForStop(30_000);
            System.clearProperty("karaf.etc");
            System.clearProperty("karaf.base");
            System.clearProperty("karaf.home");
        }
    }

    @Test
    void withoutKarafEtcTheBundleStartsTheServerOnItsConfiguration() throws Exception {
        int commandPort = JobServerProcess.freePort();
        System.setProperty("karaf.base", dir.toString());
        System.setProperty("karaf.home", dir.toString());
        Framework framework = startFramework();
        try {
            BundleContext context = framework.getBundleContext();
            // The configuration exists in Config Admin before the bundle is installed, so the
            // bundle finds it when it starts.
            updateConfiguration(context, settings(commandPort));
            context.installBundle(Path.of(System.getProperty("server.bundle")).toUri().toString()).start();
            awaitCheckServer(commandPort);
        } finally {
            framework.stop();
            framework.waitForStop(30_000);
            System.clearProperty("karaf.base");
            System.clearProperty("karaf.home");
        }
    }

    /**
     * All hosts are loopback, and the command port is the caller's. The file, process message and
     * monitoring ports are each picked fresh, and ROOT_PATH is dir/files; every value is a string.
     */
    private Hashtable<String, Object> settings(int commandPort) throws IOException {
        Hashtable<String, Object> settings = new Hashtable<>();
        for (String host : new String[] { "COMMAND_SERVER_HOST", "FILE_SERVER_HOST", "PROCESS_MESSAGE_HOST", "LOCAL_HOST" }) {
            settings.put(SERVER + host, "127.0.0.1");
        }
        settings.put(SERVER + "COMMAND_SERVER_PORT", String.valueOf(commandPort));
        for (String port : new String[] { "FILE_SERVER_PORT", "PROCESS_MESSAGE_PORT", "MONITORING_PORT" }) {
            settings.put(SERVER + port, String.valueOf(JobServerProcess.freePort()));
        }
        settings.put("org.talend.remote.jobserver.commons.config.JobServerConfiguration.ROOT_PATH", dir.resolve("files").toString());
        return settings;
    }

    /** Felix with Config Admin started. */
    private Framework startFramework() throws Exception {
        // Bundle storage goes under the temporary directory, and turning off
        // felix.service.urlhandlers keeps Felix from installing its JVM-wide URL handlers.
        Framework framework = new FrameworkFactory().newFramework(
                Map.of(Constants.FRAMEWORK_STORAGE, dir.resolve("cache").toString(), "felix.service.urlhandlers", "false"));
        framework.start();
        // Installs and starts the jar that holds Felix's PersistenceManager class, which is the
        // Config Admin bundle on the test class path.
        framework.getBundleContext()
                .installBundle(PersistenceManager.class.getProtectionDomain().getCodeSource().getLocation().toString()).start();
        return framework;
    }

    /** Updates the server's configuration through Config Admin, whose classes the test sees only by reflection. */
    private static void updateConfiguration(BundleContext context, Dictionary<String, Object> settings) throws Exception {
        // The first ConfigurationAdmin registered is taken; with none registered, the call returns
        // null and this line fails.
        ServiceReference<?> reference = context.getAllServiceReferences("org.osgi.service.cm.ConfigurationAdmin", null)[0];
        Bundle configAdmin = reference.getBundle();
        // A null location in getConfiguration leaves the configuration unbound until a bundle uses
        // it.
        Object configuration = configAdmin.loadClass("org.osgi.service.cm.ConfigurationAdmin")
                .getMethod("getConfiguration", String.class, String.class)
                .invoke(context.getService(reference), "org.talend.remote.jobserver.server", null);
        configAdmin.loadClass("org.osgi.service.cm.Configuration").getMethod("update", Dictionary.class).invoke(configuration,
                settings);
    }

    private static void awaitCheckServer(int commandPort) throws Exception {
        CheckServerResponseMessage answer = null;
        // At most 300 tries 100 ms apart (about 30 s), each with a new client that is closed after
        // its check; a null answer counts as the server not answering yet.
        for (int i = 0; i < 300 && answer == null; i++) {
            Thread.sleep(100);
            CommandClient client = new CommandClient(InetAddress.getLoopbackAddress(), commandPort, null,
                    new JobsManagerClientSide());
            answer = client.checkServer();
            client.close();
        }
        assertNotNull(answer);
    }
}
