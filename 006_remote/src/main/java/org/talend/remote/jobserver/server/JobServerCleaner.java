/*
 * Periodically deletes old job server data in three places: archived job zips, deployed job
 * directories in the repository, and execution log directories. The constructor reads every limit
 * and path from JobServerConfiguration once and gives the superclass the cleaning frequency, so
 * clean() always runs with those values. Each pass builds a FileDirCleaner with a name pattern and
 * a filter that asks CommandServerMain whether the entry is still in use, keeping it if so and
 * otherwise dropping its job id before accepting it. The counts each pass returns are joined into
 * one info log line.
 */
package org.talend.remote.jobserver.server;

import java.io.File;

import org.apache.log4j.Logger;
import org.talend.remote.jobserver.commons.config.JobServerConfiguration;
import org.talend.utils.files.AbstractDataCleaner;
import org.talend.utils.files.FileDirCleaner;
import org.talend.utils.files.FileDirCleaner.SCAN_STRATEGY;
import org.talend.utils.files.FileDirCleanerFilter;

/**
 * this cleaner is used to clean like as follows. 1. cleaner job execution log; 2. cleaner archive jobs zips; 3.cleaner
 * deployed jobs zip;
 *
 */
public class JobServerCleaner extends AbstractDataCleaner {

    private static Logger log = Logger.getLogger(JobServerCleaner.class);

    /**
     * Used to cut ".zip" off an archive file name when the job id is taken from it.
     */
    protected static final int ZIP_EXTENSION_LENGTH = 4; // ".zip".length()

    /**
     * Together with maxOldExecutionsLogs, decides whether the execution log pass runs at all: if
     * both are zero or less, clean() skips it.
     */
    private long maxDurationBeforeCleaningOldExecutionsLogs;

    /**
     * Together with maxOldJobs, decides whether both job passes run: if both are zero or less,
     * archives and deployed jobs are left alone.
     */
    private long maxDurationBeforeCleaningOldJobs;

    /**
     * Every filter asks this object whether an entry is in use, and the job filters tell it to
     * drop job ids.
     */
    private CommandServerMain multiJobServerMain;

    private String repositoryPath;

    private String executionLogsPath;

    private String archiveJobsPath;

    private int maxOldExecutionsLogs;

    private int maxOldJobs;

    /**
     * The limits and paths are copied here, so configuration changed later does not reach an
     * existing cleaner.
     */
    public JobServerCleaner(CommandServerMain multiJobServerMain) {
        super(JobServerCleaner.class.getSimpleName(), JobServerConfiguration.getFrequencyCleaningAction());

        this.multiJobServerMain = multiJobServerMain;

        maxDurationBeforeCleaningOldExecutionsLogs = JobServerConfiguration.getMaxDurationBeforeCleaningOldExecutionsLogs();
        maxOldExecutionsLogs = JobServerConfiguration.getMaxOldExecutionsLogs();

        maxDurationBeforeCleaningOldJobs = JobServerConfiguration.getMaxDurationBeforeCleaningOldJobs();
        maxOldJobs = JobServerConfiguration.getMaxOldJobs();
        archiveJobsPath = JobServerConfiguration.getArchiveJobsPath();
        repositoryPath = JobServerConfiguration.getRepositoryPath();
        executionLogsPath = JobServerConfiguration.getExecutionsLogsPath();
    }

    @Override
    protected void clean() {

        // Always true here, passed to every FileDirCleaner and repeated in the log line.
        boolean doAction = true;

        FileDirCleaner fileDirCleaner = null;
        // Counts stay 0 for a skipped pass, so that pass adds nothing to the log message.
        int deletedArchives = 0;
        int deletedDeployedArchives = 0;
        // Clean Jobs
        if (maxOldJobs > 0 || maxDurationBeforeCleaningOldJobs > 0) {
            // Clean archive jobs zip runtime files
            fileDirCleaner = new FileDirCleaner(doAction, SCAN_STRATEGY.FILES, maxOldJobs, maxDurationBeforeCleaningOldJobs);
            // check format: "jobName_VERSION_numeric", file ends with .zip
            deletedArchives =
                    fileDirCleaner.clean(archiveJobsPath, "\\w+_\\w+_\\w+\\.zip", null, new FileDirCleanerFilter() {

                        @Override
                        public boolean acceptClean(File fileDir) {
                            // Only files get job id handling; any other entry is accepted without
                            // touching CommandServerMain.
                            if (fileDir.isFile()) {
                                // The job id is the end of the file name, after the last '_' and before the extension
                                String fileName = fileDir.getName();
                                // For "myJob_v1_42.zip" (length 15), the last '_' is at index 8,
                                // so substring(9, 11) gives the job id "42".
                                String jobId = fileName.substring(fileName.lastIndexOf('_') + 1,
                                        fileName.length() - ZIP_EXTENSION_LENGTH);

                                if (multiJobServerMain.hasJobRunningExecution(jobId)) {
                                    // There is a running execution on this job, it will not be cleaned.
                                    return false;
                                }

                                // The id is removed only once the entry is known to be accepted,
                                // so a job that is still running keeps its id.
                                multiJobServerMain.removeIdJob(jobId);
                            }
                            return true;
                        }

                    });

            // Same limits as the archive pass, but scanning directories, with the pattern given as
            // the third argument instead of the second.
            fileDirCleaner =
                    new FileDirCleaner(doAction, SCAN_STRATEGY.DIRECTORIES, maxOldJobs, maxDurationBeforeCleaningOldJobs);

            // check format: "jobName_VERSION_numeric", it must be a dir, not .zip
            deletedDeployedArchives = fileDirCleaner.clean(repositoryPath, null, "\\w+_\\w+_\\w+",
                    new FileDirCleanerFilter() {

                        @Override
                        public boolean acceptClean(File fileDir) {
                            if (fileDir.isDirectory()) {
                                // The job id is the end of the directory name, after the last '_'
                                String fileName = fileDir.getName();
                                // For a directory "myJob_v1_42", everything after the last '_'
                                // gives the job id "42"; there is no extension to strip.
                                String jobId = fileName.substring(fileName.lastIndexOf('_') + 1);

                                if (multiJobServerMain.hasJobRunningExecution(jobId)) {
                                    // There is a running execution on this job, it will not be cleaned.
                                    return false;
                                }

                                multiJobServerMain.removeIdJob(jobId);
                            }
                            return true;
                        }

                    });
        }

        // Clean Job Executions
        int deletedExecutionLogs = 0;
        // Execution logs have their own count and age limits, so this pass runs even when job
        // cleaning is off.
        if (maxOldExecutionsLogs > 0 || maxDurationBeforeCleaningOldExecutionsLogs > 0) {

            fileDirCleaner = new FileDirCleaner(doAction, SCAN_STRATEGY.DIRECTORIES, maxOldExecutionsLogs,
                    maxDurationBeforeCleaningOldExecutionsLogs);

            // check format of filename "yyyyMMddHHmmss_5charsId"
            deletedExecutionLogs =
                    fileDirCleaner.clean(executionLogsPath, null, "\\d{14}_\\w{5}", new FileDirCleanerFilter() {

                        @Override
                        public boolean acceptClean(File fileDir) {
                            if (fileDir.isDirectory()) {
                                // The directory name, fourteen digits, '_' and five word
                                // characters, is used as the execution id when checking the lock.
                                if (multiJobServerMain.isJobExecutionLocked(fileDir.getName())) {
                                    // We should keep this directory
                                    return false;
                                }
                            }
                            // Unlocked directories, and any entry that is not a directory, are
                            // accepted for cleaning.
                            return true;
                        }

                    });
        }

        // Logging
        StringBuilder sb = new StringBuilder("TempDataCleaner (doAction=" + doAction + ")");
        // The prefix length is kept so the message is logged only when at least one count was
        // appended.
        int lengthRef = sb.length();
        if (deletedArchives > 0) {
            sb.append(", " + deletedArchives + " archive jobs cleaned");
        }
        if (deletedDeployedArchives > 0) {
            sb.append(", " + deletedDeployedArchives + " deployed jobs cleaned");
        }
        if (deletedExecutionLogs > 0) {
            sb.append(", " + deletedExecutionLogs + " executions logs cleaned");
        }
        if (sb.length() > lengthRef) {
            log.info(sb.toString());
        }
    }

}
