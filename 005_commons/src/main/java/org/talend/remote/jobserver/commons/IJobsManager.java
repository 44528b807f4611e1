package org.talend.remote.jobserver.commons;

import java.util.List;

import org.talend.remote.jobserver.commons.job.JOB_STATE;
import org.talend.remote.jobserver.commons.job.Job;

/**
 * Interface of JobsManager, which keeps the jobs and their executions.
 * 
 */
public interface IJobsManager {

    /**
     * Read-only view of the job. In AbstractJobsManager it is the same object getWritableJob
     * returns.
     */
    IReadableJob getReadableJob(String jobId);

    /**
     * Writable view for deployment state. Null if unknown, except on the client side, where a
     * missing job is created.
     */
    IWritableJob getWritableJob(String jobId);

    /**
     * Get an job definition by his id. The job will be created if it's not already in the manager
     * 
     * @param idJob
     * @return
     */
    Job getJob(String idJob);

    /**
     * Create a job with the parent id, archiveFilePath etc
     * 
     * @param idJob
     * @param parentId
     * @param archiveFilePath
     * @param jobName
     * @param projectName
     * @param jobState
     * 
     * @return
     */
    Job createJob(String idJob, String parentId, String archiveFilePath, String jobName, String projectName,
            JOB_STATE jobState);

    /**
     * Create a new job definition by his id
     * 
     * @param idJob
     * @return
     */
    Job createJob(String idJob);

    /**
     * Give the Job definition by his id You can specify if you want the job to be created or not if he's not registered in
     * the manager
     * 
     * @param idJob
     * @param createIfNull
     * @return
     */
    Job getJob(String idJob, boolean createIfNull);

    /**
     * Get the {@link IJobExecution} associated with the job execution id.
     * 
     * @param idJobExecution
     * @return
     */
    IJobExecution getJobExecution(String idJobExecution);

    /**
     * Creates and registers an execution with a generated id, marked RUNNING.
     */
    IJobExecution createJobExecution(Job job);

    /**
     * Registers an execution under the given id, which becomes its lookup key. It is not marked
     * RUNNING.
     */
    IJobExecution createJobExecution(Job job, String idJobExecution);

    /**
     * Create the job execution of the job and store Inside the job manager.
     * 
     * @param user the user who executes the job
     * @param job Job
     * @return
     */
    IJobExecution createJobExecution(String user, Job job);

    /**
     * Check if the job execution requested is registered in the manager
     * 
     * @param idJobExecution
     * @return
     */
    boolean isJobExecutionLocked(String idJobExecution);

    /**
     * Check if there is a running job execution for job id specified
     * 
     * @param idJob
     * @return
     */
    boolean hasJobRunningExecution(String idJob);

    /**
     * Remove job with specified id
     * 
     * @param idJob
     */
    void removeIdJob(String idJob);

    /**
     * Check if a job with this id is registered in the manager
     */
    boolean hasIdJob(String idJob);

    /**
     * Registers jobs already built, such as the ones restored after a restart.
     */
    void addJobs(List<Job> jobs);

    /**
     * Creates and registers an execution marked RUNNING, under the given id or a generated one when it is null.
     */
    IJobExecution createJobExecution(String user, Job job, String executionId);

    /**
     * Takes the job's lock for the holder without waiting.
     * 
     * @return true when the lock was free or is already held by this holder, false when another holder has it
     */
    boolean blockThread(String idJob, Long holder);

    /**
     * Releases the job's lock if the holder has it; otherwise, or when already released, does nothing.
     */
    void releaseThreadForId(String idJob, Long holder);

    /**
     * Releases every job lock the holder has.
     */
    void releaseThread(Long holder);

}
