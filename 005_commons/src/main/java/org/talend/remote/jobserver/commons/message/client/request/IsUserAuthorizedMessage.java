package org.talend.remote.jobserver.commons.message.client.request;

import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.message.AbstractJobMessage;

/**
 * This message is used to check if remote user access is authorised at the job server level.
 */
public class IsUserAuthorizedMessage extends AbstractJobMessage
        implements org.talend.remote.commons.msg.client.request.IClientRequestMessage {

    /**
     * No constructor is declared; the authorization key and identifiers come only from setters.
     */
    private static final long serialVersionUID = -2919649957444885448L;

    /**
     *
     * @see org.talend.remote.commons.msg.client.request.IClientRequestMessage#getMessageType()
     */
    @Override
    public CMD_CLIENT_REQUEST getMessageType() {
        // Type constant that identifies this request.
        return CMD_CLIENT_REQUEST.IS_USER_AUTHORIZED;
    }

}
