/*
 * Server response announcing that a job execution started. It passes a null end date to the base
 * class and keeps its own copy of the start date.
 */
package org.talend.remote.jobserver.commons.message.server.response;

import java.util.Date;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;
import org.talend.remote.jobserver.commons.message.AbstractJobExecutionMessage;

public class JobStartedMessage extends AbstractJobExecutionMessage {
    private static final long serialVersionUID = -9107203883480802611L;

    private Date startDate;

    public JobStartedMessage(String idJob, String idJobExecution, Date startDate) {
        super(idJob, idJobExecution, startDate, null);
        this.startDate = startDate;
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_SERVER_RESPONSE.JOB_STARTED;
    }

    /**
     * Returns this class's own field rather than the base class value, although both are given the
     * same start date by the constructor.
     */
    @Override
    public Date getStartDate() {
        return startDate;
    }
}
