package org.talend.remote.commons.msg.constants;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.commons.msg.server.response.IResponseFromServer;

/**
 * Responses that every object server can send, whatever its own protocol.
 */
public enum CMD_COMMON_SERVER_RESPONSE implements IMessageType, IResponseFromServer {

    CHECK_SERVER,

    ACK,

    COMMAND_ERROR;

    @Override
    public String toString() {
        return this.name();
    }
}
