package org.talend.remote.jobserver.commons.constants;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.commons.msg.client.request.IRequest;
import org.talend.remote.jobserver.commons.message.server.response.ActionDoneMessage;
import org.talend.remote.jobserver.commons.message.server.response.BooleanResponseMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobDeployedMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobDeployingMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobExecutionErrorMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobExecutionStateMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobKilledMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobOutputMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobStartedMessage;
import org.talend.remote.jobserver.commons.message.server.response.LibNeededCrcListMessage;
import org.talend.remote.jobserver.commons.message.server.response.MonitoringLogsMessage;
import org.talend.remote.jobserver.commons.message.server.response.ProcessingMessage;
import org.talend.remote.jobserver.commons.message.server.response.ResumingLogsMessage;
import org.talend.remote.jobserver.commons.message.server.response.UnauthorizedUserErrorMessage;
import org.talend.remote.jobserver.commons.message.server.response.fileevent.FileEventsPacketMessage;

/**
 * Client requests enumeration.
 */
public enum CMD_CLIENT_REQUEST implements
        IRequest, IMessageType {

    /**
     * The first argument marks the request as an operation; the remaining ones are the response
     * classes the client waits for.
     */
    DEPLOY_JOB(true, ProcessingMessage.class, UnauthorizedUserErrorMessage.class),
    RUN_JOB(true, JobStartedMessage.class, UnauthorizedUserErrorMessage.class),
    /**
     * No response classes are given, so waitingForResponse is an empty array here, not null.
     */
    DEBUG_JOB(true),
    /**
     * <pre>
     * Returns a:<br>
     * - {@link JobKilledMessage} if killing has been effective<br>
     * - {@link JobExecutionErrorMessage} if an error occurred<br>
     * </pre>
     */
    KILL_JOB(true, JobKilledMessage.class),

    GET_PERCENT_DEPLOYED(false, JobDeployingMessage.class),
    /**
     * <pre>
     *  Returns:<br>
     * - {@link JobOutputMessage} : the or a part of the Job Output (if not choosed line or part by part).<br> 
     * - {@link JobExecutionErrorMessage}. 
     * </pre>
     */
    GET_JOB_OUTPUT(false, JobOutputMessage.class),
    /**
     * <pre>
     * Returns:<br>
     * - {@link ResumingLogsMessage} <br> or
     * - {@link JobExecutionErrorMessage}.
     * </pre>
     * 
     */
    GET_RESUMING_LOGS(false, ResumingLogsMessage.class),
    /**
     * <pre>
     * Returns:<br>
     * - {@link MonitoringLogsMessage} <br> or
     * - {@link JobStartedMessage} <br>  or
     * - {@link JobExecutionErrorMessage}.
     * </pre>
     * 
     */
    GET_MONITORING_LOGS(false, MonitoringLogsMessage.class),
    /**
     * <pre>
     * Returns a {@link JobExecutionErrorMessage}.
     * </pre>
     */
    GET_JOB_ERROR(false, JobExecutionErrorMessage.class),

    IS_JOB_DEPLOYED(false, JobDeployedMessage.class),

    /**
     * <pre>
     * Returns a {@link JobExecutionStateMessage}
     * </pre>
     */
    GET_JOB_EXECUTION_STATE(false, JobExecutionStateMessage.class),

    REGISTER_FILE_LISTENER(true, ActionDoneMessage.class),
    REPLACE_FILE_LISTENER(true, ActionDoneMessage.class),
    GET_FILE_EVENTS(false, FileEventsPacketMessage.class),
    /**
     * <pre>
     * Returns:<br>
     * - {@link FileEventsPacketMessage} if there was listened files but changes and changes had not been retrieved <br>
     * - {@link FileIsNotListenedErrorMessage} if there was no listened file<br>
     * - {@link FileEventsPacketMessage} if there were listened files and changes on it 
     * </pre>
     *  
     */
    PAUSE_FILE_LISTENER(true, FileEventsPacketMessage.class),
    RESUME_FILE_LISTENER(true, ActionDoneMessage.class),
    ACK_FILE_EVENTS_PACKET(true, ActionDoneMessage.class),

    GET_USEFUL_CRC_LIST(false, LibNeededCrcListMessage.class),

    /**
     * This request is to ask if userContext is authorized to perform an operation e.g. running a job.<br>
     * It validates the job running duration and the multi instance controls.<br>
     * The TACs will be asked in the server side.<br>
     * Returns a:<br>
     * - {@link BooleanResponseMessage}.<br>
     */
    IS_USER_AUTHORIZED(false, BooleanResponseMessage.class),
    
    /**
     * getEnumIfPossible matches by startsWith in declaration order; no constant name here is a
     * prefix of another, and a new one that is must be declared before its prefix.
     */
    IS_JOB_SERVER_STANDALONE(false, BooleanResponseMessage.class);
    
    /**
     * Classes (MessageFromServer inheritance) expected as response
     */
    private Class[] waitingForResponse;

    private boolean isOperation;

    private CMD_CLIENT_REQUEST(boolean isOperation, Class... waitingForResponse) {
        this.isOperation = isOperation;
        this.waitingForResponse = waitingForResponse;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.remote.commons.msg.client.request.IRequest#getWaitingForResponse()
     */
    public Class[] getWaitingForResponse() {
        // The stored varargs array itself is returned, so changing its contents changes this
        // constant's expected responses for every caller.
        return this.waitingForResponse;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.remote.commons.msg.client.request.IRequest#isOperation()
     */
    public boolean isOperation() {
        return this.isOperation;
    }

}
