/*
 * Server response carrying output of one job execution, reported as the JOB_OUTPUT type. It can be
 * built with or without a message text.
 */
package org.talend.remote.jobserver.commons.message.server.response;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;
import org.talend.remote.jobserver.commons.message.AbstractJobExecutionMessage;

public class JobOutputMessage extends AbstractJobExecutionMessage {
    
    private static final long serialVersionUID = -1028105576855326307L;

    /**
     * Variant without a message text, leaving the text to whatever the base constructor sets.
     */
    public JobOutputMessage(String idJob, String idJobExecution) {
        super(idJob, idJobExecution);
    }

    public JobOutputMessage(String idJob, String idJobExecution, String message) {
        super(idJob, idJobExecution, message);
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_SERVER_RESPONSE.JOB_OUTPUT;
    }
}
