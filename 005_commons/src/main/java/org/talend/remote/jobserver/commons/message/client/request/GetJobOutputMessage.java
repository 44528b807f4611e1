package org.talend.remote.jobserver.commons.message.client.request;

import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.message.AbstractJobExecutionMessage;

/**
 * This message is used to get a job output.
 */
public class GetJobOutputMessage extends AbstractJobExecutionMessage
        implements org.talend.remote.commons.msg.client.request.IClientRequestMessage {

    /**
     * Fixed serialization id; changing it breaks compatibility with existing serialized instances.
     */
    private static final long serialVersionUID = 3568037444970598421L;

    /**
     * Constructor for the job output message.
     *
     * @param idJob the remote job identifier
     * @param idJobExecution the remote job execution identifier
     */
    public GetJobOutputMessage(String idJob, String idJobExecution) {
        // Start and end dates stay null in this request.
        super(idJob, idJobExecution);
    }

    /**
     *
     * @see org.talend.remote.commons.msg.client.request.IClientRequestMessage#getMessageType()
     */
    @Override
    public CMD_CLIENT_REQUEST getMessageType() {
        // Type constant that identifies this request.
        return CMD_CLIENT_REQUEST.GET_JOB_OUTPUT;
    }

}
