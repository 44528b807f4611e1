/*
 * Classifies the running operating system by the prefix of the os.name system property.
 */
package org.talend.remote.jobserver.commons.utils;

public class EnvironmentUtils {

    public static boolean isWindowsSystem() {
        return getEnvOs().startsWith("Windows");
    }

    public static boolean isLinuxUnixSystem() {
        // Linux/Unix is whatever remains, so any system not named with a Windows or Mac prefix
        // lands here.
        return !isWindowsSystem() && !isMacOsSytem();
    }

    public static boolean isMacOsSytem() {
        return getEnvOs().startsWith("Mac");
    }

    private static String getEnvOs() {
        return System.getProperty("os.name");
    }

}
