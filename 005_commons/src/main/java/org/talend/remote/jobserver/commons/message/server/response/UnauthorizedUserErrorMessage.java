/*
 * Command error response whose message text is fixed, passed to CommandErrorMessage when the
 * object is built.
 */
package org.talend.remote.jobserver.commons.message.server.response;

import org.talend.remote.commons.msg.server.response.CommandErrorMessage;

public class UnauthorizedUserErrorMessage extends CommandErrorMessage {

    private static final long serialVersionUID = -4384580010412866604L;

    public UnauthorizedUserErrorMessage() {
        super("User not authorized to operate on JobServer.");
    }
}
