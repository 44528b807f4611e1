/*
 * Holds one run of a job: its id, state, process, user, dates, exit code and context. Output and
 * resuming-log readers are opened lazily, keyed by the execution id. The manager queues a
 * superseded execution with setWaitingForRelease, which stamps the time, and later asks
 * isReadyToBeReleased, which compares the elapsed time with two static limits. isClientSide
 * selects the release path; this class answers client side, and the server subclass adds checks on
 * its output and log handles.
 */
package org.talend.remote.jobserver.commons;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.talend.remote.jobserver.commons.job.Job;
import org.talend.remote.jobserver.commons.job.JobOutputManager;
import org.talend.remote.jobserver.commons.job.JobResumingLogsReader;
import org.talend.remote.jobserver.commons.job.READ_WRITE_MODE;
import org.talend.remote.jobserver.commons.utils.ProcessHelperUtils;
import org.talend.utils.IdGenerator;

public class JobExecution implements IJobExecution {

    /**
     * A generated id is 14 date digits, an underscore and the random suffix; with five characters
     * that is exactly 20 and passes.
     */
    private static final int LIMIT_ID_EXECUTION_SIZE = 20;

    private JOB_EXECUTION_STATE jobState;

    private Process process;

    private JobOutputManager jobOutputManager;

    private JobResumingLogsReader jobResumingLogsReader;

    private String id;

    private Job job;

    private String user;

    private boolean waitingForRelease;

    private long waitingForReleaseTime;

    private Date endDate;

    private Date startDate;

    private Integer exitCode;

    private Map<String, String> executionContext;

    private static Logger log = Logger.getLogger(JobExecution.class);

    /**
     * Shared by all instances; SimpleDateFormat is not thread-safe, which is why formatDate is
     * static synchronized.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * In milliseconds: 300000 is five minutes after being queued.
     */
    private static long limitElapsedTimeBeforeReleaseForNormalCase = 300000;

    /**
     * In milliseconds: 86400000 is twenty-four hours, after which a server-side execution is
     * released even if its handles are not ready.
     */
    private static long limitElapsedTimeBeforeReleaseForAbnormalCase = 86400000;

    /**
     * Static, so it changes the limits for every execution, including ones already queued.
     */
    public static void initialize(long limitElapsedTimeNormalCase, long limitElapsedTimeAbnormalCase) {
        JobExecution.limitElapsedTimeBeforeReleaseForNormalCase = limitElapsedTimeNormalCase;
        JobExecution.limitElapsedTimeBeforeReleaseForAbnormalCase = limitElapsedTimeAbnormalCase;
    }

    /**
     * Create a new JobExecution and generate the jobExecutionId
     * 
     * @param job
     */
    public JobExecution(Job job) {
        if (job == null) {
            throw new IllegalArgumentException("job is null !");
        }
        this.job = job;
        id = formatDate(new Date()) + '_' + IdGenerator.getAsciiRandomString(5);
        if (id.length() > LIMIT_ID_EXECUTION_SIZE) {
            throw new IllegalStateException("id of JobExecution must have a length lesser than "
                    + LIMIT_ID_EXECUTION_SIZE + ": " + id);
        }
        // Starts STOPPED, so it counts as ended until a caller sets RUNNING.
        this.jobState = JOB_EXECUTION_STATE.STOPPED;
    }

    /**
     * Create a JobExecution object with the specified idJobExecution
     * 
     * @param job
     * @param idJobExecution
     */
    public JobExecution(Job job, String idJobExecution) {
        if (job == null) {
            throw new IllegalArgumentException("job is null !");
        }
        if (idJobExecution == null) {
            throw new IllegalArgumentException("idJobExecution is null !");
        }
        this.job = job;
        this.id = idJobExecution;
        this.jobState = JOB_EXECUTION_STATE.STOPPED;
    }

    public JobExecution(String user, Job job) {
        // The id is generated before the user check, so a null user throws only after that work.
        this(job);
        if (user == null) {
            throw new IllegalArgumentException("user is null !");
        }
        this.user = user;
    }

    public void addMessage(String content) throws IOException {
        this.getJobOutputManager().writeMessage(content);
    }

    public JobOutputManager getJobOutputManager() {
        if (jobOutputManager == null) {
            try {
                // Built on first use and then reused; an IOException here becomes an unchecked
                // RuntimeException.
                this.jobOutputManager = new JobOutputManager(id);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return jobOutputManager;
    }

    public JobResumingLogsReader getJobResumingLogsReader() {
        if (jobResumingLogsReader == null) {
            jobResumingLogsReader = new JobResumingLogsReader(id);
        }
        return jobResumingLogsReader;
    }

    public String getOutputMessage() throws IOException {
        // Returns only content not yet retrieved, so two calls in a row split the output between
        // them.
        return this.getJobOutputManager().getUnretrievedContent();
    }

    public String getErrorMessage() throws IOException {
        return this.getJobOutputManager().getUnretrievedContent();
    }

    public String getResumingLogs() throws IOException {
        return this.getJobResumingLogsReader().getUnretrievedContent();
    }

    public Process getProcess() {
        return this.process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public boolean isJobInError() {
        return false;
    }

    public String getId() {
        return this.id;
    }

    public JOB_EXECUTION_STATE getJobState() {
        return jobState;
    }

    public void setJobState(JOB_EXECUTION_STATE jobState) {
        this.jobState = jobState;
    }

    public boolean isJobEnded() {
        // Anything but RUNNING or KILLING counts as ended.
        return !jobState.isRunning();
    }

    public Job getJob() {
        return this.job;
    }

    public boolean isReadyToBeReleased() {
        long elapsedTimeNormalCase = System.currentTimeMillis() - waitingForReleaseTime;
        long elapsedTimeAbnormalCase = System.currentTimeMillis() - waitingForReleaseTime;
        // Nothing counts as ready until setWaitingForRelease(true) has run; the stamp is 0 before
        // that, so the elapsed time is large but the flag blocks release.
        if (isClientSide()) {
            // Client side: ready when the time since queueing exceeds either limit, e.g. 301000 ms
            // against the 300000 default.
            boolean isReadyForNormalCase =
                    waitingForRelease && elapsedTimeNormalCase > limitElapsedTimeBeforeReleaseForNormalCase;
            boolean isReadyForAbnormalCase =
                    waitingForRelease && elapsedTimeAbnormalCase > limitElapsedTimeBeforeReleaseForAbnormalCase;
            return isReadyForNormalCase || isReadyForAbnormalCase;
        } else {
            // Calling these getters creates the manager and reader if they were never used.
            boolean outpoutManagerReadyToBeReleased = this.getJobOutputManager().isReadyToBeReleased();
            boolean resumingLogsReadyToBeReleased = this.getJobResumingLogsReader().isReadyToBeReleased();
            boolean isReadyForNormalCase = outpoutManagerReadyToBeReleased && resumingLogsReadyToBeReleased
                    && waitingForRelease && elapsedTimeNormalCase > limitElapsedTimeBeforeReleaseForNormalCase;
            boolean isReadyForAbnormalCase =
                    waitingForRelease && elapsedTimeAbnormalCase > limitElapsedTimeBeforeReleaseForAbnormalCase;
            if (elapsedTimeNormalCase > limitElapsedTimeBeforeReleaseForNormalCase && !isReadyForNormalCase
                    && !isReadyForAbnormalCase) {
                log.debug("Release time too long for Job execution '" + id + "'");
            }
            // Past the long limit the handles are closed whatever their readiness, and close
            // failures are ignored so the release still goes ahead.
            if (isReadyForAbnormalCase) {
                try {
                    this.getJobOutputManager().closeKeepOpenedHandles();
                } catch (IOException ex) {

                }
                try {
                    this.getJobResumingLogsReader().closeReadHandle();
                } catch (IOException ex) {

                }
            }
            return isReadyForNormalCase || isReadyForAbnormalCase;
        }

    }

    public void setWaitingForRelease(boolean waitingForRelease) {
        // On the server side the handles switch to OPEN_AND_CLOSE before the time is stamped;
        // setting false clears the flag but keeps the old stamp.
        if (waitingForRelease) {
            if (!isClientSide()) {
                this.getJobOutputManager().setReadWriteMode(READ_WRITE_MODE.OPEN_AND_CLOSE);
                this.getJobResumingLogsReader().setReadWriteMode(READ_WRITE_MODE.OPEN_AND_CLOSE);
            }
            waitingForReleaseTime = System.currentTimeMillis();
        }
        this.waitingForRelease = waitingForRelease;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    protected synchronized static String formatDate(Date date) {
        return sdf.format(date);
    }

    public boolean isClientSide() {
        return true;
    }

    public Integer getExitCode() {
        return this.exitCode;
    }

    public void setExitCode(Integer exitCode) {
        this.exitCode = exitCode;
    }

    public int getProcessId() {
        Process process = this.getProcess();
        // Returns -1 when no process is attached.
        return process == null ? -1 : (int) ProcessHelperUtils.getPid(process);
    }

    public String getUser() {
        return this.user;
    }

    void setUser(String user) {
        this.user = user;
    }

    /**
     * The context parameters the execution was started with.
     */
    public Map<String, String> getExecutionContext() {
        return this.executionContext;
    }

    public void setExecutionContext(Map<String, String> executionContext) {
        this.executionContext = executionContext;
    }

    public static int getPid(Process process) {
        try {
            Class<?> processImpl = process.getClass();
            // getDeclaredField looks only at the process's own class, not at its superclasses; any
            // failure along the way returns -1.
            Field pid = processImpl.getDeclaredField("pid");
            if (!pid.isAccessible()) {
                pid.setAccessible(true);
            }
            return pid.getInt(process);
        } catch (Exception e) {
            return -1;
        }
    }
}
