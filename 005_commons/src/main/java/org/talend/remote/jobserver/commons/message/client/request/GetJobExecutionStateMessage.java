package org.talend.remote.jobserver.commons.message.client.request;

import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.message.AbstractJobExecutionMessage;

/**
 * This message is used to ask to know the job execution status.
 */
public class GetJobExecutionStateMessage extends AbstractJobExecutionMessage
        implements org.talend.remote.commons.msg.client.request.IClientRequestMessage {

    /**
     * Fixed serialization id; changing it breaks compatibility with existing serialized instances.
     */
    private static final long serialVersionUID = 1570750258276730292L;

    /**
     * Constructor.
     *
     * @param idJob the remote job identifier
     * @param idJobExecution the remote job execution identifier
     */
    public GetJobExecutionStateMessage(String idJob, String idJobExecution) {
        // Start and end dates stay null; only the identifiers are carried.
        super(idJob, idJobExecution);
    }

    /**
     *
     * @see org.talend.remote.commons.msg.client.request.IClientRequestMessage#getMessageType()
     */
    @Override
    public CMD_CLIENT_REQUEST getMessageType() {
        // Type constant that identifies this request.
        return CMD_CLIENT_REQUEST.GET_JOB_EXECUTION_STATE;
    }

}
