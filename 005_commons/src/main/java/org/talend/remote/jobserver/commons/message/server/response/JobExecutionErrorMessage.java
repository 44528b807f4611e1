/*
 * Server response reporting an error in one execution of a job. It carries the job id, the
 * execution id and an error text, and reports the JOB_ERROR type.
 */
package org.talend.remote.jobserver.commons.message.server.response;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;
import org.talend.remote.jobserver.commons.message.AbstractJobExecutionMessage;

public class JobExecutionErrorMessage extends AbstractJobExecutionMessage {
    private static final long serialVersionUID = 4367061747373093790L;

    public JobExecutionErrorMessage(String idJob, String idJobExecution, String message) {
        super(idJob, idJobExecution, message);
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_SERVER_RESPONSE.JOB_ERROR;
    }
}
