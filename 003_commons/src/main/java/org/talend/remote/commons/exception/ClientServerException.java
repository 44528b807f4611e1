/*
 * Checked exception for client-server failures; its four constructors mirror those of Exception,
 * taking an optional message and cause.
 */
package org.talend.remote.commons.exception;

public class ClientServerException extends Exception {

    public ClientServerException() {
        super();
    }

    public ClientServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ClientServerException(String message) {
        super(message);
    }

    public ClientServerException(Throwable cause) {
        super(cause);
    }

}
