/*
 * Wraps a failure met on the server in a reply whose type is COMMAND_ERROR, the same type
 * CommandErrorMessage reports.
 */
package org.talend.remote.commons.msg.server.response;

import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.commons.msg.constants.CMD_COMMON_SERVER_RESPONSE;

/**
 * An error the server met while it processed a request.
 */
public class ServerErrorMessage extends ErrorMessage {

    private static final long serialVersionUID = 5571584361218787437L;

    public ServerErrorMessage(String message) {
        super(message);
    }

    /**
     * Takes the exception's message as the text and also keeps the exception, so the client can
     * read both through ErrorMessage.
     */
    public ServerErrorMessage(ClientServerException exception) {
        super(exception.getMessage(), exception);
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_COMMON_SERVER_RESPONSE.COMMAND_ERROR;
    }

}
