/*
 * Defines the string vocabulary of published messages: message kinds, action and data-type names,
 * and short JSON keys. Each is* helper compares the given string with a constant's name exactly
 * and case-sensitively, so null or "data" yields false.
 */
package org.talend.remote.jobserver.server.publisher;

public enum MessageType {

    DATA,
    ACTION;

    public static boolean isData(String value) {
        return DATA.name().equals(value);
    }

    public static boolean isAction(String value) {
        return ACTION.name().equals(value);
    }

    public enum ActionType {
        FINISHED;

        public static boolean isFinished(String value) {
            return FINISHED.name().equals(value);
        }
    }

    /**
     * Each getKey result is a JSON field name in published messages, e.g. mtype holds the message
     * kind.
     */
    public enum DataKeys {

        MESSAGE_TYPE("mtype"),
        DATA("data"),
        DATA_TYPE("dtype"),
        CONNECTION_ID("cid"),
        NB_LINE("nbline");

        private final String value;

        DataKeys(String value) {
            this.value = value;
        }

        public String getKey() {
            return value;
        }
    }

    public enum DataType {

        TRACE,
        STATS_LOGS;

        public static boolean isTrace(String value) {
            return TRACE.name().equals(value);
        }

        public static boolean isStatsLogs(String value) {
            return STATS_LOGS.name().equals(value);
        }
    }
}
