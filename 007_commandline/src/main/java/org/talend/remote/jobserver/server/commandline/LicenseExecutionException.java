/*
 * Unchecked exception signalling that a job's command line cannot be prepared for CBP execution.
 */
package org.talend.remote.jobserver.server.commandline;

public class LicenseExecutionException extends RuntimeException {

    private static final long serialVersionUID = 1353997375484520436L;

    public LicenseExecutionException(String message) {
        super(message);
    }
}
