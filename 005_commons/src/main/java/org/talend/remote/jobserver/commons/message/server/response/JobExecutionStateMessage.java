package org.talend.remote.jobserver.commons.message.server.response;

import java.util.Date;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.jobserver.commons.JOB_EXECUTION_STATE;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;
import org.talend.remote.jobserver.commons.message.AbstractJobExecutionMessage;

/**
 * Server response describing the state of one job execution. It carries the job and execution ids,
 * start and end dates, a JOB_EXECUTION_STATE and an optional exit code. It reports the
 * GET_JOB_EXECUTION_STATE type. isJobRunning derives a yes or no answer from the stored state.
 */
public class JobExecutionStateMessage extends AbstractJobExecutionMessage {
    private static final long serialVersionUID = -1102180510132756786L;
    private JOB_EXECUTION_STATE jobExecutionState;

    /**
     * Boxed Integer, so it can be null, for example when the caller passes no exit code for an
     * execution that is still running.
     */
    private Integer exitCode;

    public JobExecutionStateMessage(String idJob, String idJobExecution, JOB_EXECUTION_STATE jobExecutionState,
            Date startDate, Date endDate, Integer exitCode) {
        super(idJob, idJobExecution, startDate, endDate);
        this.jobExecutionState = jobExecutionState;
        this.exitCode = exitCode;
    }

    /**
     * Uses an identity comparison against RUNNING; a null state or any other state gives false.
     */
    public boolean isJobRunning() {
        return jobExecutionState == JOB_EXECUTION_STATE.RUNNING;
    }

    /**
     * Getter for jobExecutionState.
     * 
     * @return the jobExecutionState
     */
    public JOB_EXECUTION_STATE getJobExecutionState() {
        return this.jobExecutionState;
    }

    /**
     * Getter for exitCode.
     * 
     * @return the exitCode
     */
    public Integer getExitCode() {
        return this.exitCode;
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_SERVER_RESPONSE.GET_JOB_EXECUTION_STATE;
    }

    /**
     * Only the state is added before the base class text; the exit code is not printed.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(", jobStatus=").append(jobExecutionState);

        return stringBuilder.toString() + super.toString();
    }

}
