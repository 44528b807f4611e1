/*
 * Client request of type CHECK_SERVER; because it implements IClientRequestMessage, the base
 * constructor gives it an eight-character random id to pair it with its response.
 */
package org.talend.remote.commons.msg.client.request;

import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.commons.msg.constants.CMD_COMMON_CLIENT_REQUEST;

public class CheckServerMessage extends AbstractCommunicationMsg implements IClientRequestMessage {

    private static final long serialVersionUID = 6939260343309781555L;

    /**
     * Narrows the return type to IRequest, which exposes the awaited response classes.
     */
    @Override
    public IRequest getMessageType() {
        return CMD_COMMON_CLIENT_REQUEST.CHECK_SERVER;
    }

}
