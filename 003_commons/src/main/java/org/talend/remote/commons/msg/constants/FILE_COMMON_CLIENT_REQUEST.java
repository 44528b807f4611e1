package org.talend.remote.commons.msg.constants;

/**
 * Operations of the file server's line protocol, sent and matched by name.
 */
public enum FILE_COMMON_CLIENT_REQUEST {

    CHECK_SERVER,

    CHECK_SERVER_BEFORE_SEND,

    SEND_FILE,

    AUTHORIZE;

    @Override
    public String toString() {
        return this.name();
    }
}
