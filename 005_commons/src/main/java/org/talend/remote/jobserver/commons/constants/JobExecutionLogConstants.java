/*
 * Marker strings for job execution logs; each combined end marker joins the ended prefix and an
 * outcome with a single space.
 */
package org.talend.remote.jobserver.commons.constants;

public class JobExecutionLogConstants {

    public static final String JOB_STARTED = "### Job STARTED";

    public static final String JOB_ID = "jobId";

    public static final String JOB_EXECUTION_ID = "jobExecutionId";

    public static final String JOB_ENDED = "### Job ENDED";

    public static final String JOB_STOPPED = "### Job STOPPED";

    public static final String WITH_ERROR = "WITH ERROR";

    public static final String BY_USER = "BY USER";

    public static final String SUCCESSFULLY = "SUCCESSFULLY";

    /**
     * For example "### Job ENDED SUCCESSFULLY"; all three combined markers begin with JOB_ENDED.
     */
    public static final String JOB_ENDED_SUCCESSFULLY = JOB_ENDED + " " + SUCCESSFULLY;
    public static final String JOB_ENDED_WITH_ERROR = JOB_ENDED + " " + WITH_ERROR;
    public static final String JOB_ENDED_BY_USER = JOB_ENDED + " " + BY_USER;

}
