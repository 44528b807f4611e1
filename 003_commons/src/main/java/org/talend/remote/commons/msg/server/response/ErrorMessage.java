package org.talend.remote.commons.msg.server.response;

import org.talend.remote.commons.msg.AbstractCommunicationMsg;

/**
 * A failure reported by the server; the client turns it into a ClientServerException.
 */
public abstract class ErrorMessage extends AbstractCommunicationMsg {

    private static final long serialVersionUID = -1490312196417853946L;

    private Throwable exception;

    public ErrorMessage(String message) {
        super(message);
    }

    public ErrorMessage(String message, Throwable exception) {
        super(message);
        this.exception = exception;
    }

    public Throwable getException() {
        return this.exception;
    }

}
