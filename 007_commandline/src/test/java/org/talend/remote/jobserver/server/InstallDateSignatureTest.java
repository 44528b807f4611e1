/*
 * Starts a server in a fresh home and uploads an unsigned archive. When no install date is
 * recorded, the server writes one and accepts the upload. When a date 91 days back is written by
 * ProductDateHelper and moved into the home before start, the upload is refused. The refusal is
 * checked on a background send, through the sender's state, the server output and the empty
 * archive folder. It is also checked on a send run on the caller's thread, where it is thrown.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.client.JobSenderClient;

/**
 * Unsigned job archives are accepted for 90 days after the install date the server records at its first start, and
 * refused at upload after that.
 */
class InstallDateSignatureTest {

    @TempDir
    Path dir;

    @Test
    void uploadAcceptedWithinGracePeriod() throws Exception {
        try (JobServerProcess server = new JobServerProcess(dir.resolve("home")).start();
                JobClient jobs = new JobClient(server, dir)) {
            jobs.upload("fresh");
            // The install date is kept in a file named jobserver.jar in the home; the file being
            // there after the first start shows the date was recorded.
            assertTrue(Files.isRegularFile(server.home.resolve("jobserver.jar")), "the install date is recorded");
        }
    }

    @Test
    void uploadRefusedAfterGracePeriod() throws Exception {
        // the install date is written by the server's own helper, here beside the test classes, then moved to the home
        System.setProperty(TalendJobServer.SERVER_VERSION_KEY, ResourceBundle.getBundle("branding").getString("version"));
        // 91 days back, one past the 90 days of grace: 91 × 86,400,000 = 7,862,400,000 ms, too
        // large for an int, so the L keeps the product a long.
        ProductDateHelper.getInstance().writeProductInstalledDate(new Date(System.currentTimeMillis() - 91 * 86_400_000L));
        // The helper writes at the root of the test classes, which the class loader returns as the
        // resource for the empty name.
        Path written = Path.of(ProductDateHelper.class.getClassLoader().getResource("").toURI()).resolve("jobserver.jar");
        Files.createDirectories(dir.resolve("home"));
        // REPLACE_EXISTING lets the move overwrite a file already at the target.
        Files.move(written, dir.resolve("home/jobserver.jar"), StandardCopyOption.REPLACE_EXISTING);

        try (JobServerProcess server = new JobServerProcess(dir.resolve("home")).start()) {
            JobSenderClient sender = new JobSenderClient(InetAddress.getLoopbackAddress(), server.filePort,
                    JobArchive.build(dir, "unsigned"));
            sender.sendJob("PROJ", "unsigned", "checksum");
            // Up to 10 s for the transfer to end.
            for (int i = 0; i < 100 && !sender.isFileTransferEnded(); i++) {
                Thread.sleep(100);
            }
            assertTrue(sender.isSendingFileFailed());
            // No job id comes back for a refused archive.
            assertEquals(null, sender.getIdJob());
            assertTrue(server.outputContains("Job signature check failed"));
            // archiveJobs under the files root is empty, so the refused archive has been removed.
            assertEquals(0, server.filesRoot().resolve("archiveJobs").toFile().list().length, "the archive is deleted");

            // sent on the caller's thread, the refusal is thrown to the caller
            JobSenderClient synchronous = new JobSenderClient(InetAddress.getLoopbackAddress(), server.filePort,
                    JobArchive.build(dir, "unsigned")) {
                @Override
                public synchronized void sendFile(boolean useNewThread) throws ClientServerException {
                    // Forces the send onto the calling thread whatever sendJob asks for, so the
                    // server's refusal reaches the caller as an exception.
                    super.sendFile(false);
                }
            };
            assertThrows(ClientServerException.class, () -> synchronous.sendJob("PROJ", "unsigned", "checksum"));
        }
    }
}
