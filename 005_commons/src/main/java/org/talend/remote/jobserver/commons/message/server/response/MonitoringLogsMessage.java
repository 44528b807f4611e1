/*
 * Server response carrying monitoring log text for one job execution, reported as the
 * MONITORING_LOGS type. It can be built with or without a message.
 */
package org.talend.remote.jobserver.commons.message.server.response;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;
import org.talend.remote.jobserver.commons.message.AbstractJobExecutionMessage;

public class MonitoringLogsMessage extends AbstractJobExecutionMessage {

    private static final long serialVersionUID = -1028105576855326307L;

    /**
     * Variant without a message text; the text is left to the base constructor.
     */
    public MonitoringLogsMessage(String idJob, String idJobExecution) {
        super(idJob, idJobExecution);
    }

    public MonitoringLogsMessage(String idJob, String idJobExecution, String message) {
        super(idJob, idJobExecution, message);
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_SERVER_RESPONSE.MONITORING_LOGS;
    }
}
