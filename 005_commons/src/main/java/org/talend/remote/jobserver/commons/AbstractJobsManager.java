/*
 * Keeps jobs and their executions in in-memory maps, guarded by this instance's monitor. Jobs are
 * stored by id and by parent id, and creating a job under a parent id drops the job that parent
 * pointed to before. Each new execution is stored by its id and becomes the current one for its
 * job's parent id. The execution it replaces is queued, and every so many registrations the queued
 * executions that have ended and pass their own release check leave the id map. A separate map
 * works as a per-job lock that never waits, and subclasses only choose the client or server side.
 */
package org.talend.remote.jobserver.commons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.talend.remote.jobserver.commons.job.JOB_STATE;
import org.talend.remote.jobserver.commons.job.Job;

/**
 * Keeps jobs by id and their executions by id and by parent id. An execution superseded under its
 * parent id is queued, then purged in batches. Public methods synchronize on this instance.
 */
public abstract class AbstractJobsManager implements IJobsManager {

    private static org.apache.log4j.Logger log = Logger.getLogger(AbstractJobsManager.class);

    /**
     * Job id to job, filled by createJob and addJobs; a later put under the same id replaces the
     * earlier job.
     */
    private Map<String, Job> hIdToJob = new HashMap<String, Job>();

    /**
     * Parent id to the job id last registered under it, read by cleanPreviousJobIfExists to find
     * the job a new one replaces.
     */
    private Map<String, String> hParentIdToJobId = new HashMap<String, String>();

    /**
     * Parent id to the latest execution of a job with that parent; the execution it displaces goes
     * to the release queue.
     */
    private Map<String, JobExecution> hJobParentIdToJobExecution = new HashMap<String, JobExecution>();

    /**
     * Every registered execution by id; an entry leaves only when the purge in
     * manageJobExecutionReleasing finds it ended and ready.
     */
    private Map<String, JobExecution> hJobExecutionIdToJobExecution = new HashMap<String, JobExecution>();

    /**
     * Superseded executions awaiting purge; those not yet ended or ready stay queued for the next
     * pass.
     */
    private List<JobExecution> jobExecutionsToReleaseList = new ArrayList<JobExecution>();

    /**
     * Static, so shared by every manager instance; the purge runs when the counter exceeds it,
     * e.g. with 50 on the 51st counted registration.
     */
    private static int manageReleasingFrequency = 50;

    /**
     * Counts executions with a parent id registered since the last purge.
     */
    private int executionsCount = 0;

    /**
     * Job id to the holder of its lock (a thread id, or a fixed holder such as the run requests').
     */
    private Map<String, Long> hIdJobToLockHolder = new HashMap<String, Long>();

    /**
     * Sets the purge frequency for all manager instances at once, including ones already built.
     */
    public static void initialize(int releasingFrequency) {
        manageReleasingFrequency = releasingFrequency;
    }

    /**
     * Both this and getWritableJob return the same Job object, seen through a read-only or a
     * writable interface.
     */
    public synchronized IReadableJob getReadableJob(String jobId) {
        return this.getJob(jobId);
    }

    public synchronized IWritableJob getWritableJob(String jobId) {
        return this.getJob(jobId);
    }

    /**
     * On the client side an unknown id gets a bare job, which createJob stores so the lookup below
     * finds it; on the server side an unknown id gives null.
     */
    public synchronized Job getJob(String idJob) {
        if (this.isClientSide()) {
            Job job = hIdToJob.get(idJob);
            if (job == null) {
                job = createJob(idJob);
                log.warn("Job " + idJob + " created, was expected to be in table");
            }
        }
        return getJob(idJob, false);
    }

    public Job createJob(String idJob, String parentId, String archiveFilePath, String jobName, String projectName,
            JOB_STATE jobState) {
        synchronized (this) {

            this.cleanPreviousJobIfExists(idJob, parentId);

            Job job = new Job(idJob, parentId, archiveFilePath, jobName, projectName, jobState);
            hIdToJob.put(idJob, job);
            hParentIdToJobId.put(parentId, idJob);

            if (log.isDebugEnabled()) {
                log.debug("Create job 1 :" + job.toString() + " parentId: " + parentId);
            }
            return job;
        }
    }

    /**
     * Example: parent P maps to job A; creating B under P removes A and the P mapping, then
     * createJob maps P to B. Creating A again under P leaves everything as is, because the ids
     * match.
     */
    private void cleanPreviousJobIfExists(String idJob, String parentId) {
        String previousJobId = hParentIdToJobId.get(parentId);
        if (previousJobId != null && !previousJobId.equals(idJob)) {
            Job existingJob = hIdToJob.get(previousJobId);
            if (existingJob != null) {
                hIdToJob.remove(previousJobId);
                log.debug("Job " + previousJobId + " released from hIdToJob.");

                hParentIdToJobId.remove(parentId);
            }
        }
    }

    /**
     * Replaces any job already stored under this id and leaves the parent mapping untouched.
     */
    public Job createJob(String idJob) {
        synchronized (this) {
            Job job = new Job(idJob);
            hIdToJob.put(idJob, job);
            if (log.isDebugEnabled()) {
                log.debug("Create job 2 :" + job.toString());
            }
            return job;
        }
    }

    public Job getJob(String idJob, boolean createIfNull) {
        // Checked before taking the lock, so a null id fails at once with
        // IllegalArgumentException.
        if (idJob == null) {
            throw new IllegalArgumentException("idJob is null");
        }
        synchronized (this) {
            Job job = hIdToJob.get(idJob);
            if (job == null) {
                if (createIfNull) {
                    job = createJob(idJob);
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("get job :" + job.toString());
                }
            }
            return job;
        }
    }

    /**
     * Null for an id never registered or already purged.
     */
    public synchronized IJobExecution getJobExecution(String idJobExecution) {
        return hJobExecutionIdToJobExecution.get(idJobExecution);
    }

    public synchronized IJobExecution createJobExecution(Job job) {
        JobExecution jobExecution;
        if (this.isClientSide()) {
            jobExecution = new JobExecutionClientSide(job);
        } else {
            jobExecution = new JobExecutionServerSide(job);
        }
        // The constructor leaves an execution STOPPED; marking it RUNNING makes
        // hasJobRunningExecution and getRunningJobExecutions see it.
        jobExecution.setJobState(JOB_EXECUTION_STATE.RUNNING);
        addJobExecution(jobExecution);
        return jobExecution;
    }

    public synchronized IJobExecution createJobExecution(String user, Job job) {
        JobExecution jobExecution;
        if (this.isClientSide()) {
            jobExecution = new JobExecutionClientSide(user, job);
        } else {
            jobExecution = new JobExecutionServerSide(user, job);
        }
        jobExecution.setJobState(JOB_EXECUTION_STATE.RUNNING);
        addJobExecution(jobExecution);
        return jobExecution;
    }

    /**
     * Callers already hold this monitor, which Java lets the same thread take again. The null
     * checks come before any map change, so bad input leaves the maps as they were.
     */
    private synchronized void addJobExecution(JobExecution jobExecution) {

        if (jobExecution == null) {
            throw new NullPointerException();
        }
        if (jobExecution.getJob() == null) {
            throw new NullPointerException();
        }
        if (jobExecution.getJob().getId() == null) {
            throw new NullPointerException();
        }
        hJobExecutionIdToJobExecution.put(jobExecution.getId(), jobExecution);
        // Executions of jobs without a parent id are stored only by id, never queued or counted,
        // so this class never purges them.
        if (jobExecution.getJob().getParentId() != null) {
            JobExecution previousJobExecution =
                    hJobParentIdToJobExecution.put(jobExecution.getJob().getParentId(), jobExecution);
            // there is an other JobExecution for the same parentId
            if (null != previousJobExecution && previousJobExecution.getId().equals(jobExecution.getId())) {
                log.warn("There is already a same jobExecution(jobExecutionId=" + previousJobExecution.getId()
                        + ") in hJobParentIdToJobExecution");
            } else {
                manageJobExecutionReleasing(previousJobExecution);
            }
        }
    }

    /**
     * Example with frequency 50: the 51st counted call scans the queue, removes the executions
     * that are ended and ready, and resets the counter.
     */
    private void manageJobExecutionReleasing(JobExecution previousJobExecution) {
        if (previousJobExecution != null) {
            jobExecutionsToReleaseList.add(previousJobExecution);
            log.debug("Job Execution '" + previousJobExecution.getId() + "' added to list jobExecutionsToReleaseList");
            previousJobExecution.setWaitingForRelease(true);
        }
        executionsCount++;
        if (executionsCount > manageReleasingFrequency) {
            log.debug("Releasing Job Executions...");
            Iterator<JobExecution> iterator = jobExecutionsToReleaseList.iterator();
            while (iterator.hasNext()) {
                JobExecution jobExecutionToRelease = iterator.next();
                // Both checks must pass; an execution failing either stays queued and is checked
                // again on the next pass.
                if (jobExecutionToRelease.isJobEnded() && jobExecutionToRelease.isReadyToBeReleased()) {
                    // Removed only from the id map, because the parent map already holds the newer
                    // execution in its place.
                    hJobExecutionIdToJobExecution.remove(jobExecutionToRelease.getId());
                    log.debug("Job Execution " + jobExecutionToRelease.getId()
                            + " released from hJobExecutionIdToJobExecution.");
                    iterator.remove();
                }
            }
            // Reset whether or not anything was removed.
            executionsCount = 0;
        }
        log.debug("Active Job executions " + hJobExecutionIdToJobExecution.size() + " executions " + hIdToJob.size()
                + " jobs left.");
    }

    /**
     * No state is set, so the execution stays STOPPED from its constructor: it counts as ended and
     * is left out of running lists until its state changes.
     */
    public synchronized IJobExecution createJobExecution(Job job, String idJobExecution) {
        JobExecution jobExecution;
        if (this.isClientSide()) {
            jobExecution = new JobExecutionClientSide(job, idJobExecution);
        } else {
            jobExecution = new JobExecutionServerSide(job, idJobExecution);
        }
        addJobExecution(jobExecution);
        return jobExecution;
    }

    /**
     * Here "locked" only means the execution is still registered by id.
     */
    public synchronized boolean isJobExecutionLocked(String idJobExecution) {
        return this.hJobExecutionIdToJobExecution.get(idJobExecution) != null;
    }

    /**
     * Scans every registered execution; KILLING counts as not ended, so a job being killed still
     * has a running execution.
     */
    public synchronized boolean hasJobRunningExecution(String idJob) {
        for (JobExecution jobExecution : hJobExecutionIdToJobExecution.values()) {
            if (jobExecution.getJob().getId().equals(idJob) && !jobExecution.isJobEnded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the id map changes; any parent mapping to this id is kept.
     */
    public synchronized void removeIdJob(String idJob) {
        hIdToJob.remove(idJob);
    }

    public synchronized boolean hasIdJob(String idJob) {
        return hIdToJob.containsKey(idJob);
    }

    /**
     * Each job is registered under its id and parent id, replacing a job held under the same id.
     */
    public synchronized void addJobs(List<Job> jobs) {
        // Unlike createJob, a job registered earlier under the same parent is not removed; a job
        // without a parent id is stored by id only.
        for (Job job : jobs) {
            hIdToJob.put(job.getId(), job);
            if (job.getParentId() != null) {
                hParentIdToJobId.put(job.getParentId(), job.getId());
            }
        }
    }

    public synchronized IJobExecution createJobExecution(String user, Job job, String executionId) {
        // The user is not checked for null here, unlike in the JobExecution(String, Job)
        // constructor.
        if (executionId == null) {
            // ids are generated by the execution itself
            JobExecution jobExecution = this.isClientSide() ? new JobExecutionClientSide(job) : new JobExecutionServerSide(job);
            return registerRunning(user, jobExecution);
        }
        JobExecution jobExecution = this.isClientSide() ? new JobExecutionClientSide(job, executionId)
                : new JobExecutionServerSide(job, executionId);
        return registerRunning(user, jobExecution);
    }

    /**
     * Runs under the monitor its synchronized caller holds.
     */
    private IJobExecution registerRunning(String user, JobExecution jobExecution) {
        jobExecution.setUser(user);
        jobExecution.setJobState(JOB_EXECUTION_STATE.RUNNING);
        addJobExecution(jobExecution);
        return jobExecution;
    }

    /**
     * Never waits. Example: holder 1 takes "j"; blockThread("j", 2) returns false,
     * blockThread("j", 1) returns true again, and one release by holder 1 frees it however many
     * times it was taken.
     */
    public synchronized boolean blockThread(String idJob, Long holder) {
        Long currentHolder = hIdJobToLockHolder.get(idJob);
        if (currentHolder == null) {
            hIdJobToLockHolder.put(idJob, holder);
            return true;
        }
        return currentHolder.equals(holder);
    }

    /**
     * A call from a holder that does not own the lock changes nothing.
     */
    public synchronized void releaseThreadForId(String idJob, Long holder) {
        Long currentHolder = hIdJobToLockHolder.get(idJob);
        if (currentHolder != null && currentHolder.equals(holder)) {
            hIdJobToLockHolder.remove(idJob);
        }
    }

    public synchronized void releaseThread(Long holder) {
        // removeIf on the values view removes the whole map entries, so every lock of this holder
        // is freed.
        hIdJobToLockHolder.values().removeIf(holder::equals);
    }

    /**
     * Decides which execution subclass is built and how getJob(String) treats an unknown id.
     */
    public abstract boolean isClientSide();

    /**
     * Strict RUNNING only: KILLING is left out here, though isRunning counts it. The result is a
     * new list that callers may change.
     */
    public synchronized List<JobExecution> getRunningJobExecutions() {
        List<JobExecution> executions = new ArrayList<JobExecution>(hJobExecutionIdToJobExecution.values());
        for (Iterator<JobExecution> iterator = executions.iterator(); iterator.hasNext();) {
            JobExecution jobExecution = iterator.next();
            if (jobExecution.getJobState() != JOB_EXECUTION_STATE.RUNNING) {
                iterator.remove();
            }
        }
        return executions;
    }

}
