package org.talend.remote.jobserver.commons.message.client.request;

import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.message.AbstractJobMessage;

/**
 * This message is used to know if job server is "stand-alone" mode.
 */
public class IsJobServerStandAloneMessage extends AbstractJobMessage
        implements org.talend.remote.commons.msg.client.request.IClientRequestMessage {

    /**
     * No constructor is declared, so the job identifier stays null unless set.
     */
    private static final long serialVersionUID = -2919649957444885448L;

    /**
     *
     * @see org.talend.remote.commons.msg.client.request.IClientRequestMessage#getMessageType()
     */
    @Override
    public CMD_CLIENT_REQUEST getMessageType() {
        // Type constant that identifies this request.
        return CMD_CLIENT_REQUEST.IS_JOB_SERVER_STANDALONE;
    }

}
