/*
 * Server response with no job data, built with the no-argument base constructor and reported as
 * the ACK type.
 */
package org.talend.remote.jobserver.commons.message.server.response;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;
import org.talend.remote.jobserver.commons.message.AbstractJobMessage;

public class ProcessingMessage extends AbstractJobMessage {
    private static final long serialVersionUID = -460472664207106597L;

    public ProcessingMessage() {
        super();
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_SERVER_RESPONSE.ACK;
    }

}
