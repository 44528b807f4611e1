package org.talend.remote.commons.msg.constants;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.commons.msg.client.request.IRequest;
import org.talend.remote.commons.msg.server.response.CheckServerResponseMessage;

/**
 * Requests that every object server answers itself, before the server-specific ones.
 */
public enum CMD_COMMON_CLIENT_REQUEST implements IRequest, IMessageType {

    CHECK_SERVER(CheckServerResponseMessage.class),

    /**
     * The server ends the connection; no response is sent.
     */
    CLOSE;

    private Class[] waitingForResponse;

    private CMD_COMMON_CLIENT_REQUEST(Class... waitingForResponse) {
        this.waitingForResponse = waitingForResponse;
    }

    public Class[] getWaitingForResponse() {
        return this.waitingForResponse;
    }

}
