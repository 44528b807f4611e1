package org.talend.remote.jobserver.commons.message.client.request;

import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.message.AbstractJobExecutionMessage;

/**
 * This message is used to get job resuming logs.
 */
public class GetResumingLogsMessage extends AbstractJobExecutionMessage
        implements org.talend.remote.commons.msg.client.request.IClientRequestMessage {

    /**
     * Fixed serialization id; changing it breaks compatibility with existing serialized instances.
     */
    private static final long serialVersionUID = 3568037444970598421L;

    /**
     * Constructor for the job resuming logs message.
     *
     * @param idJob the remote job identifier
     * @param idJobExecution the remote job execution identifier
     */
    public GetResumingLogsMessage(String idJob, String idJobExecution) {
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
        return CMD_CLIENT_REQUEST.GET_RESUMING_LOGS;
    }

}
