/*
 * Server response reporting that a job execution was killed. It carries the job and execution ids
 * with start and end dates, and reports the JOB_KILLED type.
 */
package org.talend.remote.jobserver.commons.message.server.response;

import java.util.Date;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;
import org.talend.remote.jobserver.commons.message.AbstractJobExecutionMessage;

public class JobKilledMessage extends AbstractJobExecutionMessage {
    private static final long serialVersionUID = 704673620217530321L;

    public JobKilledMessage(String idJob, String idJobExecution, Date startDate, Date endDate) {
        super(idJob, idJobExecution, startDate, endDate);
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_SERVER_RESPONSE.JOB_KILLED;
    }
}
