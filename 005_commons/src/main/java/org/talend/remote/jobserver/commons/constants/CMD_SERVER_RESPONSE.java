package org.talend.remote.jobserver.commons.constants;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.commons.msg.server.response.IResponseFromServer;

/**
 * Server responses for client requests and asynchronous messages.
 */
public enum CMD_SERVER_RESPONSE implements IMessageType, IResponseFromServer {
    /**
     * {@link ActionDoneMessage} generic message
     */
    ACK,

    /**
     * Job Output {@link JobOutputMessage} return messages (synchronous and asynchronously responses)
     */
    JOB_OUTPUT,
    /**
     * Job Error {@link JobExecutionErrorMessage} return messages (synchronous and asynchronously responses)
     */
    JOB_ERROR,
    /**
     * Job Resuming transferring logs {@link ResumingLogsMessage} return messages (synchronous and asynchronously responses)
     */
    RESUMING_LOGS,
    /**
     * Job Monitoring transferring logs return messages
     */
    MONITORING_LOGS,
    /**
     * {@link JobStartedMessage}, the job Id is the message.
     */
    JOB_STARTED,
    /**
     * {@link JobKilledMessage}
     */
    JOB_KILLED,

    /**
     * {@link JobEndedMessage}
     */
    JOB_ENDED,

    /**
     * {@link JobDeployedMessage}
     */
    JOB_DEPLOYED,

    /**
     * {@link JobDeployingMessage}
     */
    JOB_DEPLOYING,
    /**
     * {@link JobExecutionStateMessage}
     */
    GET_JOB_EXECUTION_STATE,
    
    /**
     * {@link FileEventsPacketMessage}
     */
    FILE_EVENTS_PACKET,
    
    IS_JOBSERVER_STANDALONE;
    
    

    @Override
    public String toString() {
        // getEnumIfPossible compares against toString, so pinning it to name() keeps prefix
        // matching tied to the constant names.
        return this.name();
    }
}
