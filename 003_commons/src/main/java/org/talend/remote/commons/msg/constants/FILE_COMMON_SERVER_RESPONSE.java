package org.talend.remote.commons.msg.constants;

/**
 * Answers of the file server's line protocol, written with println and matched by name.
 */
public enum FILE_COMMON_SERVER_RESPONSE {

    ID_ROOT_SERVER,

    KO,

    KO_POST_UPLOAD_CHECK,

    AUTHORIZED;

    @Override
    public String toString() {
        return this.name();
    }
}
