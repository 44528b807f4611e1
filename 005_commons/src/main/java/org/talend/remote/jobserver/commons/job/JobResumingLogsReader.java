/*
 * Reads the resuming log of a job execution, giving the base reader the file path it opens and
 * tracks by byte offset.
 */
package org.talend.remote.jobserver.commons.job;

import java.io.File;

import org.talend.remote.jobserver.commons.config.JobServerConfiguration;

public class JobResumingLogsReader extends AbstractJobLogsReader {
    
    public JobResumingLogsReader(String jobExecutionId) {
        super(jobExecutionId);
    }
    
    @Override
    public String buildCompleteFilePath(final String jobExecutionId) {
        return buildResumingLogFilePath(jobExecutionId);
    }
    
    public static String buildResumingLogFilePath(final String jobExecutionId) {
        // For execution id "42" this gives <logs path>/42/resuming_42.log, in the same folder as
        // the stdOutErr log that JobOutputManager writes.
        return JobServerConfiguration.getExecutionsLogsPath() + File.separator + jobExecutionId + File.separator + "resuming_" + jobExecutionId + LOG_EXT;
    }

}
