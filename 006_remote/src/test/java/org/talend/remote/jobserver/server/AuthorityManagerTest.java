/*
 * Tests AuthorityManager against a temp folder set as its static base location. A missing users
 * file, or one with only comment and blank lines, lets any login in. A second encryptPassword run
 * leaves an already digested file unchanged. A server whose home path holds a space still reads
 * that home's conf/users.csv from the class path. Each test sets the base location before it runs
 * and clears it afterwards.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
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
        // The base location is static and is set before each test; users.csv is then placed under
        // etc in it.
        AuthorityManager.setBaseLocation(base.toString());
        usersFile = Files.createDirectories(base.resolve("etc")).resolve("users.csv");
    }

    @AfterEach
    void dropBase() {
        // Clears the static base so later tests in the same JVM do not read this test's temp
        // folder.
        AuthorityManager.setBaseLocation(null);
    }

    @Test
    void everyoneIsAcceptedWithoutAUserLine() throws Exception {
        // No users file exists yet, and any login is accepted.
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
        // A second run must not digest the stored digest again, so the file reads the same as
        // after the first run.
        AuthorityManager.encryptPassword();
        assertEquals(digested, Files.readString(usersFile));
        // The login succeeds with the MD5 digest of the password, not the plain text.
        assertTrue(AuthorityManager.check("alice", MD5.getMD5("secret".getBytes())));
        // Once a user line exists, an unknown login is refused.
        assertFalse(AuthorityManager.check("anyone", "anything"));
    }

    @Test
    void aStandaloneHomeWithASpaceKeepsItsUsersFile() throws Exception {
        // getParent drops conf, so home is the "my home" folder, whose path holds a space.
        Path home = Files.createDirectories(base.resolve("my home/conf")).getParent();
        Files.writeString(home.resolve("conf/users.csv"), "alice,secret\n");
        // the home first on the class path, as the README starts the server
        URL[] classPath = { home.toUri().toURL(), AuthorityManager.class.getProtectionDomain().getCodeSource().getLocation(),
                Logger.class.getProtectionDomain().getCodeSource().getLocation(),
                MD5.class.getProtectionDomain().getCodeSource().getLocation() };
        // A separate loader under the platform loader gives a fresh AuthorityManager with no base
        // location set; its refusal of an unknown login shows it found the home's users file.
        try (URLClassLoader loader = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader())) {
            Method check = loader.loadClass(AuthorityManager.class.getName()).getMethod("check", String.class, String.class);
            assertFalse((Boolean) check.invoke(null, "anyone", "anything"));
        }
    }
}
