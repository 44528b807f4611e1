/*
 * Holds fixed prefixes for job deployment, start, signature and send error messages; each ends
 * with a space so a job or file identifier can be appended directly.
 */
package org.talend.remote.jobserver.commons.constants;

public class ErrorMessages {

    /**
     * The two literals are joined at compile time into one constant string.
     */
    public static final String PARALLEL_CLEANUP_DEPLOY = "Job deployment failed because of parallel cleanup or deployment" //$NON-NLS-1$
            + " jobId = ";

    public static final String PARALLEL_CLEANUP_START = "Job start failed because of parallel cleanup or deployment jobId = ";

    /**
     * Unlike the others, this prefix ends with "run job " rather than "jobId = ".
     */
    public static final String JOB_ALREADY_DELETED = "Job already deleted when trying to run job ";
    
    public static final String JOB_ALREADY_RUNNING = "Job execution already running: jobId = ";
    
    public static final String JOB_SIGNATURE_CHECK_FAILED = "Job signature check failed: jobId = ";

    public static final String PARALLEL_JOB_SEND = "Parallel job send fileId = ";
}
