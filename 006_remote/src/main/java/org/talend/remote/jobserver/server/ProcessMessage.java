package org.talend.remote.jobserver.server;

/**
 * A piece of a job's output: what its process wrote on one stream, or a line the server adds itself.
 */
public class ProcessMessage {

    public enum MsgType {
        /**
         * Written by the server (start and end lines).
         */
        CORE_OUT,
        STD_OUT,
        STD_ERR
    }

    private final MsgType type;

    private final String content;

    public ProcessMessage(MsgType type, String content) {
        this.type = type;
        this.content = content;
    }

    public MsgType getType() {
        return this.type;
    }

    public String getContent() {
        return this.content;
    }
}
