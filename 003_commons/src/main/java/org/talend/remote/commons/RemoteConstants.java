package org.talend.remote.commons;

public class RemoteConstants {

    /**
     * Constant for incompatible.
     */
    public static String getIncompatibleValue() {
        // Fixed marker value; callers compare against this exact string.
        return "INCOMPATIBLE";
    }

}
