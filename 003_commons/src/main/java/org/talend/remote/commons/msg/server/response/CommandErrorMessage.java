package org.talend.remote.commons.msg.server.response;

import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.commons.msg.constants.CMD_COMMON_SERVER_RESPONSE;

/**
 * A refused command, answered as a normal reply that the client handles itself.
 */
public class CommandErrorMessage extends AbstractCommunicationMsg {

    private static final long serialVersionUID = -6011837622458391826L;

    public CommandErrorMessage(String message) {
        super(message);
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_COMMON_SERVER_RESPONSE.COMMAND_ERROR;
    }

}
