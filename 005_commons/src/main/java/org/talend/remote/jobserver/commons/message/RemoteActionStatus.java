package org.talend.remote.jobserver.commons.message;

import java.io.Serializable;

/**
 * This class represents the processing status of a remote action on the Job server.
 */
public class RemoteActionStatus implements Serializable {

    /**
     * The current remote action processing status.
     */
    private PROCESSING_STATUS status;

    /**
     * The message to be displayed about the current failed remote action.
     */
    private String message;

    /**
     * Constructor.
     *
     * @param status the current processing status
     */
    public RemoteActionStatus(PROCESSING_STATUS status) {
        // Leaves the message null. Neither field has a setter, so an instance keeps its
        // constructor values.
        this.status = status;
    }

    /**
     * Constructor.
     *
     * @param status the current processing status
     * @param message the message to be displayed about the current failed action
     */
    public RemoteActionStatus(PROCESSING_STATUS status, String message) {
        // Either argument may be null; nothing checks that a message comes with FAILED.
        this.status = status;
        this.message = message;
    }

    public PROCESSING_STATUS getStatus() {
        return this.status;
    }

    public String getMessage() {
        return this.message;
    }

}
