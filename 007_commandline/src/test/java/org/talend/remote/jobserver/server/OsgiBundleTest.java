package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.cm.PersistenceManager;
import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.talend.remote.commons.msg.server.response.CheckServerResponseMessage;
import org.talend.remote.jobserver.client.CommandClient;
import org.talend.remote.jobserver.commons.JobsManagerClientSide;

/**
 * The server's bundle in Felix with Config Admin, as the README runs it: karaf.etc names the folder of the cfg that
 * the Activator reads.
 */
class OsgiBundleTest {

    private static final String SERVER = "org.talend.remote.jobserver.server.TalendJobServer.";

    @TempDir
    Path dir;

    @Test
    void bundleStartsTheServerOnTheCfgPortsAndStopsIt() throws Exception {
        int commandPort = JobServerProcess.freePort();
        Properties cfg = new Properties();
        for (String host : new String[] { "COMMAND_SERVER_HOST", "FILE_SERVER_HOST", "PROCESS_MESSAGE_HOST", "LOCAL_HOST" }) {
            cfg.setProperty(SERVER + host, "127.0.0.1");
        }
        cfg.setProperty(SERVER + "COMMAND_SERVER_PORT", String.valueOf(commandPort));
        for (String port : new String[] { "FILE_SERVER_PORT", "PROCESS_MESSAGE_PORT", "MONITORING_PORT" }) {
            cfg.setProperty(SERVER + port, String.valueOf(JobServerProcess.freePort()));
        }
        cfg.setProperty("jmx.remote.server.address.wildcard", "false");
        cfg.setProperty("org.talend.remote.jobserver.commons.config.JobServerConfiguration.ROOT_PATH", dir.resolve("files").toString());
        Files.createDirectories(dir.resolve("etc"));
        try (Writer writer = Files.newBufferedWriter(dir.resolve("etc/org.talend.remote.jobserver.server.cfg"))) {
            cfg.store(writer, null);
        }
        System.setProperty("karaf.etc", dir.resolve("etc").toString());
        System.setProperty("karaf.base", dir.toString());
        System.setProperty("karaf.home", dir.toString());
        Framework framework = new FrameworkFactory().newFramework(
                Map.of(Constants.FRAMEWORK_STORAGE, dir.resolve("cache").toString(), "felix.service.urlhandlers", "false"));
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            context.installBundle(PersistenceManager.class.getProtectionDomain().getCodeSource().getLocation().toString())
                    .start();
            Bundle server = context.installBundle(Path.of(System.getProperty("server.bundle")).toUri().toString());
            server.start();

            CheckServerResponseMessage answer = null;
            for (int i = 0; i < 300 && answer == null; i++) {
                Thread.sleep(100);
                CommandClient client = new CommandClient(InetAddress.getLoopbackAddress(), commandPort, null,
                        new JobsManagerClientSide());
                answer = client.checkServer();
                client.close();
            }
            assertNotNull(answer);

            server.stop();
            assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), commandPort).close());
        } finally {
            framework.stop();
            framework.waitForStop(30_000);
            System.clearProperty("karaf.etc");
            System.clearProperty("karaf.base");
            System.clearProperty("karaf.home");
        }
    }
}
