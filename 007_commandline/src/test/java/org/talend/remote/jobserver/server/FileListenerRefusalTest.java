/*
 * Starts one job server with two blocked paths and a limit of two file listeners. Registering a
 * listener on a blocked folder, a subfolder of it, a path that leads into it through .., or the
 * root fails with a ClientServerException. A third new listener past the limit fails, while
 * registering an id that is already registered again succeeds. The tests share the static server,
 * and each request uses its own client.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.client.CommandClient;
import org.talend.remote.jobserver.commons.JobsManagerClientSide;
import org.talend.remote.jobserver.commons.event.FileListenerConfig;

class FileListenerRefusalTest {

    @TempDir
    static Path home;

    static Path blocked;

    static JobServerProcess server;

    @BeforeAll
    static void start() throws Exception {
        // toRealPath follows any symbolic links in the temp folder's path, so the blocked entry is
        // given in its resolved form.
        blocked = home.toRealPath().resolve("blocked");
        server = new JobServerProcess(home).setConfiguration("FILE_LISTENER_BLOCKED_PATHS", "/nowhere, " + blocked)
                .setConfiguration("MAX_FILE_LISTENERS", 2).start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * One client per request: the server closes the connection after an error.
     */
    static void register(int id, String folder, String mask) throws Exception {
        CommandClient client = new CommandClient(InetAddress.getLoopbackAddress(), server.commandPort, System.out,
                new JobsManagerClientSide());
        try {
            // Every listener uses trigger 1 and differs by the second number, so registering the
            // same number again replaces a listener instead of adding one.
            client.requestRegisterFileListener(new FileListenerConfig(1, id, folder, mask, 1000, true, true, true));
        } finally {
            client.close();
        }
    }

    @Test
    void refusesBlockedPathsAndTheRoot() {
        for (String folder : new String[] { blocked.toString(), blocked + "/sub", blocked + "/../blocked/sub", "/" }) {
            // Each of the four folders is refused: the blocked folder, a subfolder of it, a path
            // that leads back into it through .., and the root.
            ClientServerException e = assertThrows(ClientServerException.class, () -> register(1, folder, "*"));
            assertTrue(e.getMessage().contains("is blocked for security reasons"), e.getMessage());
        }
    }

    @Test
    void refusesListenersPastTheLimit() throws Exception {
        register(11, home.toString(), "*");
        register(12, home.toString(), "*");
        // Ids 11 and 12 fill the limit of 2, so 13 is refused with a message that names the
        // setting.
        ClientServerException e = assertThrows(ClientServerException.class, () -> register(13, home.toString(), "*"));
        assertTrue(e.getMessage().contains("MAX_FILE_LISTENERS"), e.getMessage());
        // a listener that replaces one registered is not counted again
        register(11, home.toString(), "*.csv");
    }
}
