package org.talend.remote.jobserver.commons;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.talend.remote.jobserver.commons.job.Job;
import org.talend.remote.jobserver.commons.job.JobOutputManager;
import org.talend.remote.jobserver.commons.job.JobResumingLogsReader;

/**
 * A job execution is job plus his arguments
 * 
 */
public interface IJobExecution {

    /**
     * Add message on the stdout output of this job execution
     * 
     * @param content
     * @throws IOException
     */
    void addMessage(String content) throws IOException;

    /**
     * Give the object used to manage the output of the job execution (stdout/stderr)
     * 
     * @return
     * @throws IOException
     */
    JobOutputManager getJobOutputManager() throws IOException;

    /**
     * Give the object used to managed the resuming exeuction logs of the job
     * 
     * @return
     * @throws IOException
     */
    JobResumingLogsReader getJobResumingLogsReader() throws IOException;

    /**
     * Give the logs produced since the last call to {@link IJobExecution#getOutputMessage()}
     * 
     * @return
     * @throws IOException
     */
    String getOutputMessage() throws IOException;

    /**
     * Give the ouput error produced since the last call to {@link IJobExecution#getErrorMessage()}
     * 
     * @return
     * @throws IOException
     */
    String getErrorMessage() throws IOException;

    /**
     * Give the resuming execution logs produced since the last call to {@link IJobExecution#getResumingLogs()}
     * 
     * @return
     * @throws IOException
     */
    String getResumingLogs() throws IOException;

    /**
     * Return the Process attached to the execution
     * 
     * @return
     */
    Process getProcess();

    /**
     * set the Process object linked to the execution
     * 
     * @param process
     */

    void setProcess(Process process);

    /**
     * return true if the execution has been stopped in error
     * 
     * @return
     */
    boolean isJobInError();

    /**
     * Return the id of the execution
     * 
     * @return
     */
    String getId();

    /**
     * Return the process id of the execution
     * 
     * @return
     */
    int getProcessId();

    /**
     * Return the user who executed the job
     * 
     * @return
     */
    String getUser();

    /**
     * Return the job State of the execution
     * 
     * @return
     */
    JOB_EXECUTION_STATE getJobState();

    /**
     * Give the new job state for the execution
     * 
     * @param jobState
     */
    void setJobState(JOB_EXECUTION_STATE jobState);

    /**
     * return true if the Job is considered as ended.
     * 
     * @return
     */
    boolean isJobEnded();

    /**
     * Return the executed job
     * 
     * @return
     */
    Job getJob();

    /**
     * Stored as given. Nothing in JobExecution sets the start or end date itself, so both stay
     * null until a caller sets them.
     */
    void setStartDate(Date startDate);

    Date getStartDate();

    void setEndDate(Date endDate);

    Date getEndDate();

    /**
     * Integer so that an execution whose process has not reported an exit code can return null. It
     * is set by the caller.
     */
    void setExitCode(Integer exitCode);

    Integer getExitCode();

    Map<String, String> getExecutionContext();

    void setExecutionContext(Map<String, String> executionContext);

}
