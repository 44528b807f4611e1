package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.utils.string.MD5;

/**
 * The users file's rules beside what a started server shows: who is accepted without a user line, and a line
 * digested once stays as it is.
 */
class AuthorityManagerTest {

    @TempDir
    Path base;

    Path usersFile;

    @BeforeEach
    void useBase() throws Exception {
        AuthorityManager.setBaseLocation(base.toString());
        usersFile = Files.createDirectories(base.resolve("etc")).resolve("users.csv");
    }

    @AfterEach
    void dropBase() {
        AuthorityManager.setBaseLocation(null);
    }

    @Test
    void everyoneIsAcceptedWithoutAUserLine() throws Exception {
        assertTrue(AuthorityManager.check("anyone", "anything"));
        Files.writeString(usersFile, "# login,password\n\n");
        AuthorityManager.encryptPassword();
        assertEquals("# login,password\n\n", Files.readString(usersFile));
        assertTrue(AuthorityManager.check("anyone", "anything"));
    }

    @Test
    void aDigestedLineIsKeptAtTheNextStart() throws Exception {
        Files.writeString(usersFile, "alice,secret\n");
        AuthorityManager.encryptPassword();
        String digested = Files.readString(usersFile);
        AuthorityManager.encryptPassword();
        assertEquals(digested, Files.readString(usersFile));
        assertTrue(AuthorityManager.check("alice", MD5.getMD5("secret".getBytes())));
        assertFalse(AuthorityManager.check("anyone", "anything"));
    }
}
