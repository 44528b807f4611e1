/*
 * Server response carrying resuming log text for one job execution, reported as the RESUMING_LOGS
 * type. It can be built with or without a message.
 */
package org.talend.remote.jobserver.commons.message.server.response;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;
import org.talend.remote.jobserver.commons.message.AbstractJobExecutionMessage;

public class ResumingLogsMessage extends AbstractJobExecutionMessage {

    private static final long serialVersionUID = -1028105576855326307L;

    /**
     * Variant without a message text; the text is left to the base constructor.
     */
    public ResumingLogsMessage(String idJob, String idJobExecution) {
        super(idJob, idJobExecution);
    }

    public ResumingLogsMessage(String idJob, String idJobExecution, String message) {
        super(idJob, idJobExecution, message);
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_SERVER_RESPONSE.RESUMING_LOGS;
    }
}
