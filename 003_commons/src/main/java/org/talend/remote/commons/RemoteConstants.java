package org.talend.remote.commons;

public class RemoteConstants {

    /**
     * Constant for incompatible.
     */
    public static String getIncompatibleValue() {
        // Fixed marker value; callers compare against this exact string.
        return "INCOMPATIBLE";
    }

    /**
     * Name of the job parameter that asks for the context to be passed through a temporary file.
     */
    public static String getContextPassthroughProperty() {
        return "context_passthrough";
    }

}
