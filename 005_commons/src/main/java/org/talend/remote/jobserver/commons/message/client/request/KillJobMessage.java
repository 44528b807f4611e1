package org.talend.remote.jobserver.commons.message.client.request;

import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.message.AbstractJobExecutionMessage;

/**
 * This message is used to stop a running job.
 */
public class KillJobMessage extends AbstractJobExecutionMessage
        implements org.talend.remote.commons.msg.client.request.IClientRequestMessage {

    /**
     * Fixed serialization id; changing it breaks compatibility with existing serialized instances.
     */
    private static final long serialVersionUID = -1080413753334426709L;

    /**
     * Constructor.
     *
     * @param idJob the remote job identifier
     * @param idJobExecution the remote job execution identifier
     */
    public KillJobMessage(String idJob, String idJobExecution) {
        // Both identifiers are needed to name the execution; the dates stay null.
        super(idJob, idJobExecution);
    }

    /**
     *
     * @see org.talend.remote.commons.msg.client.request.IClientRequestMessage#getMessageType()
     */
    @Override
    public CMD_CLIENT_REQUEST getMessageType() {
        // Type constant that identifies this request.
        return CMD_CLIENT_REQUEST.KILL_JOB;
    }

}
