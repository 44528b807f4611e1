package org.talend.remote.jobserver.commons.message.client.request;

import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.message.AbstractJobMessage;

/**
 * This message is used to ask to know the percent deployed of a job.
 */
public class GetPercentDeployedMessage extends AbstractJobMessage
        implements org.talend.remote.commons.msg.client.request.IClientRequestMessage {

    /**
     * Fixed serialization id; changing it breaks compatibility with existing serialized instances.
     */
    private static final long serialVersionUID = -7971600471630242976L;

    /**
     * Constructor.
     *
     * @param idJob the remote job identifier
     */
    public GetPercentDeployedMessage(String idJob) {
        // Only the job identifier is set; the status stays null.
        super(idJob);
    }

    /**
     *
     * @see org.talend.remote.commons.msg.client.request.IClientRequestMessage#getMessageType()
     */
    @Override
    public CMD_CLIENT_REQUEST getMessageType() {
        // Type constant that identifies this request.
        return CMD_CLIENT_REQUEST.GET_PERCENT_DEPLOYED;
    }

}
