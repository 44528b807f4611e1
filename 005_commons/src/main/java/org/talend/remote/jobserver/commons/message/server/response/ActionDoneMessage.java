/*
 * Server response that carries no job data, built with the no-argument base constructor, and
 * reports the ACK type to signal that a requested action completed.
 */
package org.talend.remote.jobserver.commons.message.server.response;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;
import org.talend.remote.jobserver.commons.message.AbstractJobMessage;

public class ActionDoneMessage extends AbstractJobMessage {
    private static final long serialVersionUID = 1647884763298425617L;

    public ActionDoneMessage() {
        super();
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_SERVER_RESPONSE.ACK;
    }
}
