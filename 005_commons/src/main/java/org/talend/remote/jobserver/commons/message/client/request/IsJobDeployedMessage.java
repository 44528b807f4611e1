package org.talend.remote.jobserver.commons.message.client.request;

import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.message.AbstractJobMessage;

/**
 * This message is used to ask the server if a job is deployed.
 */
public class IsJobDeployedMessage extends AbstractJobMessage
        implements org.talend.remote.commons.msg.client.request.IClientRequestMessage {

    /**
     * Fixed serialization id; changing it breaks compatibility with existing serialized instances.
     */
    private static final long serialVersionUID = -6082454952785031471L;

    /**
     * Constructor.
     *
     * @param jobId the job Id.
     */
    public IsJobDeployedMessage(String jobId) {
        // Only the job identifier is set; the other job fields stay null.
        super(jobId);
    }

    /**
     *
     * @see org.talend.remote.commons.msg.client.request.IClientRequestMessage#getMessageType()
     */
    @Override
    public CMD_CLIENT_REQUEST getMessageType() {
        // Type constant that identifies this request.
        return CMD_CLIENT_REQUEST.IS_JOB_DEPLOYED;
    }

}
