/*
 * Checks user name and password pairs against a comma-separated users file and rewrites that file
 * so that every stored password is a PBKDF2 digest. A single static instance does the work, and
 * the static methods setBaseLocation, check and encryptPassword forward to it. setBaseLocation has
 * to run before the other calls to select the file under that base; if it has not run, the file is
 * looked up beside the class loader's root. Both checkPassword and encryptPasswords find the file
 * through getUsersFile. Both also share the one digester, so a digest written by encryptPasswords
 * is checked by validate with the same settings.
 */
package org.talend.remote.jobserver.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.daikon.crypto.digest.PBKDF2PasswordDigester;
import org.talend.daikon.crypto.digest.PasswordDigester;
import org.talend.utils.string.MD5;

public class AuthorityManager {

    private static final Logger LOG = LoggerFactory.getLogger(AuthorityManager.class);

    private static final String STANDALONE_USERS_FILE_PATH = "/conf/users.csv"; //$NON-NLS-1$

    private static final String OSGI_USERS_FILE_PATH = "/etc/users.csv";//$NON-NLS-1$

    private static final String SEPARATOR = ","; //$NON-NLS-1$

    private static final String ENCRYPT_FLAG = "Encrypt"; //$NON-NLS-1$

    private static final String DIGEST_FLAG = "Digest";//$NON-NLS-1$

    /**
     * Shared instance behind the static entry points; its baseLocation is the only mutable state
     * and is read on each lookup of the users file.
     */
    private static AuthorityManager authorityManager = new AuthorityManager();

    private String baseLocation;

    /**
     * use pbkdf2
     */
    private final PasswordDigester digester = new PBKDF2PasswordDigester(256, 310_000);

    AuthorityManager() {
        super();
    }

    public static void setBaseLocation(final String baseLocation) {
        authorityManager.baseLocation = baseLocation;
    }

    public static boolean check(final String name, final String password) {
        return authorityManager.checkPassword(name, password);
    }

    public static void encryptPassword() {
        authorityManager.encryptPasswords();
    }

    /**
     * Checks the password of the given user against the users file. Access is granted when there is no users file
     * or when it defines no user.
     */
    boolean checkPassword(final String name, final String password) {
        File usersFile = getUsersFile();

        if (usersFile == null) {
            return true;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(usersFile));
            String line = null;
            boolean isSetting = false;
            while ((line = reader.readLine()) != null) {
                if (line.contains(",") && !line.startsWith("#")) { //$NON-NLS-1$ //$NON-NLS-2$
                    isSetting = true;
                    String[] arr = line.split(SEPARATOR);
                    if (arr[0].equals(name)) {
                        return validate(password, arr[1]);
                    }
                }
            }

            if (!isSetting) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            LOG.error("Read '" + usersFile.getAbsolutePath() + "' file error.", e); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads every line into memory and changes only user entries. The other lines are kept in
     * order. An entry "user,pwd,Encrypt" becomes "user,PBKDF2(pwd),Digest". An entry "user,pwd"
     * becomes "user,PBKDF2(MD5(pwd)),Digest". An entry that already ends in ",Digest" is kept as
     * it is. An ",Encrypt" entry that does not split into exactly 3 fields is also kept as it is.
     * The file is rewritten only when at least one entry changed, so calling this again on a
     * converted file writes nothing.
     */
    void encryptPasswords() {
        File usersFile = getUsersFile();
        if (usersFile == null) {
            return;
        }

        BufferedReader reader = null;
        ArrayList<String> fileStrings = new ArrayList<String>();
        boolean needUpdateFile = false;
        try {
            reader = new BufferedReader(new FileReader(usersFile));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // The split happens before the comment test, but arr is used only for lines that
                // pass that test.
                String[] arr = line.split(SEPARATOR);
                if (line.contains(",") && !line.startsWith("#")) { //$NON-NLS-1$ //$NON-NLS-2$
                    // The flag is matched on the end of the whole line, so ",Encrypt" must be the
                    // final text with nothing after it.
                    if (line.endsWith(SEPARATOR + ENCRYPT_FLAG)) {
                        if (arr.length == 3) {
                            // arr[1] is the user's password
                            String newPassword = encryptDigest(arr[1]);
                            fileStrings.add(arr[0] + SEPARATOR + newPassword + SEPARATOR + DIGEST_FLAG);
                            needUpdateFile = true;
                            continue;
                        }
                        fileStrings.add(line);
                        continue;
                    }

                    if (line.endsWith(SEPARATOR + DIGEST_FLAG)) {
                        fileStrings.add(line);
                        continue;
                    }

                    if (arr.length == 2) {// plain password without flag
                        String newPassword = encryptDigest(encryptMD5(arr[1]));
                        fileStrings.add(arr[0] + SEPARATOR + newPassword + SEPARATOR + DIGEST_FLAG);
                        needUpdateFile = true;
                        continue;
                    }
                    fileStrings.add(line);
                } else {
                    fileStrings.add(line);
                    continue;
                }
            }
        } catch (Exception e) {
            LOG.error("Read '" + usersFile.getAbsolutePath() + "' file error.", e); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        if (needUpdateFile) {// at least one password was hashed, rewrite the users file
            BufferedWriter writer = null;
            try {
                // FileWriter truncates the file, and then every kept or rewritten line is written
                // back with a platform line separator.
                writer = new BufferedWriter(new FileWriter(usersFile));
                for (String fileString : fileStrings) {
                    writer.write(fileString);
                    writer.newLine();
                }
            } catch (Exception e) {
                LOG.error("Write '" + usersFile.getAbsolutePath() + "' file error.", e); //$NON-NLS-1$ //$NON-NLS-2$
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * With a base location set, the path is base + "/etc/users.csv"; without one, it is the
     * decoded path of the class loader's root resource + "/conf/users.csv". A missing file gives
     * null, which callers treat as "no users configured".
     */
    File getUsersFile() {
        File usersFile = new File(this.baseLocation != null ? this.baseLocation + OSGI_USERS_FILE_PATH
                : URI.create(AuthorityManager.class.getClassLoader().getResource("").getPath()).getPath() + STANDALONE_USERS_FILE_PATH); //$NON-NLS-1$
        if (!usersFile.exists()) {
            return null;
        }
        return usersFile;
    }

    /**
     * On failure, the input is returned unchanged and the error is logged, so the caller still
     * gets a value to pass on to encryptDigest.
     */
    private static String encryptMD5(String origin) {
        try {
            return MD5.getMD5(origin.getBytes());
        } catch (Exception e) {
            LOG.error("Unable to MD5 encrypt value", e); //$NON-NLS-1$
            return origin;
        }
    }

    /**
     * Like encryptMD5, this returns its input on failure, so the line that gets written carries
     * that input in the password field.
     */
    private String encryptDigest(final String origin) {
        try {
            return this.digester.digest(origin);
        } catch (Exception e) {
            LOG.error("Unable to PBKDF2 encrypt value", e); //$NON-NLS-1$
            return origin;
        }
    }

    /**
     * The given password is compared as is against the stored digest; no MD5 step is applied here.
     */
    boolean validate(final String password, final String hashedPassword) {
        return this.digester.validate(password, hashedPassword);
    }

}
