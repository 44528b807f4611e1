/*
 * A serializable reply that only acknowledges a request: it keeps the type of the request it
 * answers and always reports CMD_COMMON_SERVER_RESPONSE.ACK as its own type, so a client can tell
 * it apart from the real reply.
 */
package org.talend.remote.commons.msg.server.response;

import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.commons.msg.constants.CMD_COMMON_SERVER_RESPONSE;

/**
 * Acknowledges that a request was received; the real response follows it.
 */
public class AckRequestMessage extends AbstractCommunicationMsg {

    private static final long serialVersionUID = -2634101745468455021L;

    private IMessageType requestType;

    public AckRequestMessage(IMessageType requestType) {
        this.requestType = requestType;
    }

    public IMessageType getRequestType() {
        return this.requestType;
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_COMMON_SERVER_RESPONSE.ACK;
    }

}
