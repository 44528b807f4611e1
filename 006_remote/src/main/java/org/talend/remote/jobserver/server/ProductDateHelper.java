/*
 * Stores and reads the product installation time as one encrypted line in a file, and decides
 * whether job signatures must be checked. A single lazily created instance holds a CryptoHelper
 * whose passphrase joins a fixed key, the Major.Minor part of the server version system property
 * and an MD5 of the key, so the passphrase changes whenever Major.Minor changes.
 * isNeedCheckSignature reads the installed time from a system property rather than from the file,
 * and the migration token comes from another system property decrypted with the same helper.
 */
package org.talend.remote.jobserver.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.talend.daikon.security.CryptoHelper;
import org.talend.utils.string.MD5;

public class ProductDateHelper {

    private static Logger log = Logger.getLogger(ProductDateHelper.class);

    private static final String INSTALLED_DATA_FILE = "jobserver.jar";

    /**
     * Anchored at the start, so "7.3.1-SNAPSHOT" yields "7.3" and a version without a leading
     * "digits.digits" does not match.
     */
    private static final Pattern PRODUCT_VERSION_PATTERN = Pattern.compile("^\\d+\\.\\d+");

    private static final String PASS_KEY = "org.talend.core.tis.data.ProductDateHelper";

    /**
     * 90 days in milliseconds: 90 * 24 * 60 * 60 * 1000 = 7,776,000,000; the L suffix keeps the
     * product in long arithmetic.
     */
    private static long MAX_GRACE_PERIOD_TIME = 90 * 24 * 60 * 60 * 1000L;

    private CryptoHelper cryptoHelper;

    /**
     * Created at most once through getInstance; the constructor is private.
     */
    private static ProductDateHelper instance;

    /**
     * Double-checked: the lock is taken only while no instance exists, and the second null check
     * stops two threads from each building one.
     */
    public static ProductDateHelper getInstance() {
        if (instance == null) {
            synchronized (ProductDateHelper.class) {
                if (instance == null) {
                    instance = new ProductDateHelper();
                }
            }
        }
        return instance;
    }

    private ProductDateHelper() {
        this.cryptoHelper = new CryptoHelper(getPassPhrase());
    }

    private String getPassPhrase() {
        String version = getProductVersion();
        // With version "7.3" the phrase is the key, "-7.3-", then the MD5 of the key's bytes; a
        // null version is concatenated as the text "null".
        return PASS_KEY + "-" + version + '-' + MD5.getMD5(PASS_KEY.getBytes());
    }

    private String getProductVersion() {
        String version = System.getProperty(TalendJobServer.SERVER_VERSION_KEY);
        Matcher matcher = PRODUCT_VERSION_PATTERN.matcher(version);
        if (!matcher.find()) {
            version = null;
            log.error("ERR: Invalid product version, need match <Major>.<Minor>");
        } else {
            version = matcher.group();
        }
        return version;
    }

    /**
     * Returns null when the file is absent, when the decrypted text is empty, or when reading
     * fails with an IOException.
     */
    public Date readProductInstalledDate() {
        Date installedDate = null;
        File file = getProductInstalledDateFile();
        if (file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                // Only the first line is decrypted, which matches the single unterminated line
                // writeProductInstalledDate writes.
                String line = reader.readLine();
                String context = this.cryptoHelper.decrypt(line);
                if (StringUtils.isNotEmpty(context)) {
                    // The decrypted text is milliseconds since the epoch, the same form
                    // writeProductInstalledDate encrypts.
                    installedDate = new Date(Long.parseLong(context));
                }
            } catch (IOException ex) {
                log.error("Read installed file failed.", ex);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        log.error("Close file reader failed.", e);
                    }
                }
            }
        }
        return installedDate;
    }

    /**
     * Writes the time in milliseconds as one encrypted line; FileWriter without append replaces
     * any earlier content.
     */
    public void writeProductInstalledDate(Date installTime) {
        File file = getProductInstalledDateFile();
        String context = String.valueOf(installTime.getTime());
        BufferedWriter writer = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(this.cryptoHelper.encrypt(context));
            writer.flush();
        } catch (IOException ex) {
            log.error("Write product installed data failed." + ex);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    log.error("Close file writer failed.", e);
                }
            }
        }
    }

    /**
     * when the installed date is within the grace period or the migration token has not expired yet, it will return
     * false, otherwise return true
     */
    public boolean isNeedCheckSignature() {
        // when installed date is within the grace period, return false, don't need check signature.
        Date installedData = new Date(Long.parseLong(System.getProperty(TalendJobServer.SERVER_INSTALLED_TIME_KEY)));
        // Installed at T, checked at T + 1,000 ms: the difference is far below 7,776,000,000, so
        // no signature check is needed.
        if (installedData != null && System.currentTimeMillis() - installedData.getTime() < MAX_GRACE_PERIOD_TIME) {
            return false;
        }

        // when the migration token has not expired yet, return false, don't need check signature.
        Date migrationTokenDate = this.getMigrationTokenTime();
        // A token expiring at now + 1,000 ms gives now - expiry = -1,000, which is below 0, so the
        // token still waives the check.
        if (migrationTokenDate != null && System.currentTimeMillis() - migrationTokenDate.getTime() < 0) {
            return false;
        }
        return true;
    }

    /**
     * The base folder is karaf.home when set, otherwise the class loader's root resource; a "lib"
     * subfolder is preferred when present.
     */
    private static File getProductInstalledDateFile() {
        // In OSGi the class loader's root is no folder (its path is "/"): the date is kept under karaf.home there.
        String path = System.getProperty("karaf.home", ProductDateHelper.class.getClassLoader().getResource("").getFile());
        File libFolder = new File(path, "lib");
        if (libFolder.exists()) {
            path = libFolder.getAbsolutePath();
        }
        File file = new File(path, INSTALLED_DATA_FILE);
        return file;
    }

    /**
     * format of the token string is encrypted string, the format of the decrypted string like this:
     * serviceName_timeInMilis, the expired time is the timeInMilis.
     *
     * @return the expired time of the token, or null
     */
    public Date getMigrationTokenTime() {
        Date tokenDate = null;
        String value = System.getProperty(TalendJobServer.EXECUTE_UNSIGNED_JOB_TOKEN_KEY);
        if (StringUtils.isNotEmpty(value)) {
            try {
                String dec = this.cryptoHelper.decrypt(value);
                if (StringUtils.isNotEmpty(dec)) {
                    // The decrypted token must split into exactly two parts, service name and
                    // expiry, so "svc_5000" gives a Date 5000 ms after the epoch, while a name
                    // containing '_' gives more parts and null.
                    String[] split = dec.split("_");
                    if (split.length == 2) {
                        // expired time in Millis
                        long time = Long.parseLong(split[1]);
                        tokenDate = new Date(time);
                    }
                }
            } catch (Exception ex) {
                log.error("Get migration token time failed." + ex);
            }
        }
        return tokenDate;
    }
}
