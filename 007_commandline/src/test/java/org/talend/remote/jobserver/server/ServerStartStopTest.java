package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.commons.msg.server.response.CheckServerResponseMessage;
import org.talend.remote.jobserver.client.CommandClient;
import org.talend.remote.jobserver.client.FileSenderClient;
import org.talend.remote.jobserver.commons.JobsManagerClientSide;

class ServerStartStopTest {

    @TempDir
    Path home;

    @Test
    void startsAnswersAndStopsWithTheStopper() throws Exception {
        try (JobServerProcess server = new JobServerProcess(home).start()) {
            assertTrue(server.outputContains("Version: "));
            InetAddress localhost = InetAddress.getLoopbackAddress();
            CommandClient commandClient = new CommandClient(localhost, server.commandPort, System.out,
                    new JobsManagerClientSide());
            CheckServerResponseMessage command = commandClient.checkServer();
            commandClient.close();
            FileSenderClient fileClient = new FileSenderClient(localhost, server.filePort, 10_000);
            CheckServerResponseMessage file = fileClient.checkServer();
            assertNotNull(command);
            assertNotNull(file);
            // both servers answer with the same root id
            assertEquals(command.getIdRootServer(), file.getIdRootServer());

            Process stopper = server.runStopper(60);
            assertFalse(stopper.isAlive());
            assertEquals(0, stopper.exitValue(), server.stopperOutput());
            assertTrue(server.waitForEnd(60));
        }
    }
}
