package org.talend.remote.jobserver.commons.config;

import java.io.File;

import org.talend.remote.commons.utils.properties.PropertiesLoader;
import org.talend.remote.commons.utils.properties.TypedProperties;

/**
 * Job Server file configuration.
 */
public final class JobServerConfiguration implements JobServerConfigurationMBean {

    private TypedProperties props;

    /**
     * Passed as the class argument with every key lookup in this class.
     */
    private static final Class<JobServerConfiguration> THAT = JobServerConfiguration.class;

    private static final String ROOT_PATH_KEY = "ROOT_PATH";
    private static final String SHELL_WINDOWS = "SHELL_WINDOWS";
    private static final String DEFAULT_SHELL_WINDOWS = "";
    private static final String DEFAULT_SHELL_LINUX = "/bin/sh";
    private static final String SHELL_LINUX = "SHELL_LINUX";
    /**
     * Relative path, so the default root depends on the directory the process starts from.
     */
    private static final String DEFAULT_ROOT_PATH = "./TalendJobServersFile";

    private static final String REPOSITORY_PATH = "repository";
    private static final String ARCHIVE_JOBS_PATH = "archiveJobs";
    private static final String CACHE_PATH = "cache";

    /**
     * The slash inside this value is kept as is, so on Windows the joined path mixes separators,
     * e.g. "C:\js\jobexecutions/logs".
     */
    private static final String EXECUTIONS_LOGS_PATH = "jobexecutions/logs";
    
    private static final String LAUNCH_SHELL_SCRIPT = "LAUNCH_SHELL_SCRIPT";

    private static JobServerConfiguration instance;

    private JobServerConfiguration() {
        // Properties are fetched once, when the single instance is built; every getter reads
        // through this same object.
        props = PropertiesLoader.getProperties();
    }

    /**
     * The instance is created on the first call; later calls return that same instance.
     */
    public static JobServerConfiguration getInstance() {
        if (JobServerConfiguration.instance == null) {
            JobServerConfiguration.instance = new JobServerConfiguration();
        }
        return JobServerConfiguration.instance;
    }

    /**
     * Drops the instance, so the next use reads the current properties.
     */
    public static void deleteInstance() {
        JobServerConfiguration.instance = null;
    }

    public static String getStringValue(String shortKey, String defaultValue) {
        return getInstance().props.getStringValue(THAT, shortKey, defaultValue);
    }

    public static long getLongValue(String shortKey, long defaultValue) {
        return getInstance().props.getLongValue(THAT, shortKey, defaultValue);
    }

    public static int getIntValue(String shortKey, int defaultValue) {
        return getInstance().props.getIntValue(THAT, shortKey, defaultValue);
    }

    /**
     * Where a limit is configured, for error messages.
     */
    public static String toString(String shortKey) {
        return " (configured in " + THAT.getName() + "." + shortKey + ")";
    }

    private static boolean getBooleanValue(String shortKey, boolean defaultValue) {
        return getInstance().props.getBooleanValue(THAT, shortKey, defaultValue);
    }

    /**
     * Whether the jobs deployed before a restart are loaded again (jobserverInfo.properties).
     */
    public static boolean isRestoreJobtable() {
        return getBooleanValue("RESTORE_JOBTABLE", false);
    }

    /**
     * Whether run-as-user commands use "sudo su" rather than "sudo -u".
     */
    public static boolean isSudoSuMode() {
        return getBooleanValue("SUDO_SU_MODE", false);
    }

    /**
     * Whether an upload must carry credentials that Authorize accepts.
     */
    public static boolean isFileServerAuthorization() {
        return getBooleanValue("FILE_SERVER_AUTHORIZATION", false);
    }

    /**
     * Whether context parameters are handed to the job through a temporary file rather than its command line.
     */
    public static boolean isSecureContexts() {
        return getBooleanValue("SECURE_CONTEXTS", false);
    }

    public static boolean isUnescapeContexts() {
        return getBooleanValue("UNESCAPE_CONTEXTS", false);
    }

    /**
     * Paths under which no file listener may be registered, comma separated; never null.
     */
    public static String getFileListenerBlockedPaths() {
        return getStringValue("FILE_LISTENER_BLOCKED_PATHS", "");
    }

    /**
     * Name of the job parameter that keeps the original context; never null, empty when unset.
     */
    public static String getOriginalContextPropertyName() {
        return getStringValue("ORIGINAL_CONTEXT_PROPERTY_NAME", "");
    }

    /**
     * Timeout (milliseconds) of the job's stats and traces connections, 0 for none.
     */
    public static int getTraceAndStatsLogsTimeout() {
        return getIntValue("TRACE_AND_STATS_LOGS_TIMEOUT", 0);
    }

    /**
     * Whether the host name of the administration server's certificate is not checked.
     */
    public static boolean isDisableCNCheck() {
        return getBooleanValue("DISABLE_CN_CHECK", false);
    }

    @Override
    public boolean getIsSecureContexts() {
        return isSecureContexts();
    }

    @Override
    public void setIsSecureContexts(boolean isSecureContexts) {
        props.setProperty(THAT.getName() + ".SECURE_CONTEXTS", String.valueOf(isSecureContexts));
    }

    @Override
    public boolean getIsUnescapeContexts() {
        return isUnescapeContexts();
    }

    @Override
    public void setIsUnescapeContexts(boolean isUnescapeContexts) {
        props.setProperty(THAT.getName() + ".UNESCAPE_CONTEXTS", String.valueOf(isUnescapeContexts));
    }

    @Override
    public boolean getIsRestoreJobtable() {
        return isRestoreJobtable();
    }

    /**
     * This path is the root for all Job Server files.
     * It is the parent path and contains repository folder, cache folder etc.
     * 
     * @return the absolute root path
     */
    public static String getJobServerFilesRootPath() {
        // The key is looked up again on every call, so each path getter below reflects the current
        // properties rather than a stored copy.
        String path = getInstance().props.getStringValue(JobServerConfiguration.THAT, JobServerConfiguration.ROOT_PATH_KEY,
                JobServerConfiguration.DEFAULT_ROOT_PATH);
        // A relative value resolves against the process working directory and its dots are kept,
        // e.g. the default run from /opt/js gives "/opt/js/./TalendJobServersFile".
        return new File(path).getAbsolutePath();
    }
    
    public static String getRepositoryPath() {
        return JobServerConfiguration.getRootRelativePath(JobServerConfiguration.REPOSITORY_PATH);
    }
  
    public static String getCachePath() {
        return JobServerConfiguration.getRootRelativePath(JobServerConfiguration.CACHE_PATH);
    }
    
    public static String getExecutionsLogsPath() {
        return JobServerConfiguration.getRootRelativePath(JobServerConfiguration.EXECUTIONS_LOGS_PATH);
    }
    
    public static String getArchiveJobsPath() {
        return JobServerConfiguration.getRootRelativePath(JobServerConfiguration.ARCHIVE_JOBS_PATH);
    }
    
    /**
     * @param pathEnd path relative to the Job Server files root
     * @return the root path joined with the given relative path
     */
    private static String getRootRelativePath(String pathEnd){
        // Example: with the default root run from /opt/js, "repository" gives
        // "/opt/js/./TalendJobServersFile/repository".
        return getJobServerFilesRootPath()+File.separator+pathEnd;
    }

    /**
     * The shell used in case of a Windows OS.<br>
     * Use a shell script when displaying the string if you use Cygwin for example.<br>
     * e.g. set C:\\cygwin\\bin\\sh
     * 
     * @return the configured shell, empty by default
     */
    public static String getWindowsShell() {
        return JobServerConfiguration.getInstance().props.getStringValue(JobServerConfiguration.THAT,
                JobServerConfiguration.SHELL_WINDOWS, JobServerConfiguration.DEFAULT_SHELL_WINDOWS);
    }

    /**
     * The shell used in case of a Linux OS.
     * 
     * @return the configured shell, /bin/sh by default
     */
    public static String getLinuxShell() {
        return JobServerConfiguration.getInstance().props.getStringValue(JobServerConfiguration.THAT,
                JobServerConfiguration.SHELL_LINUX, JobServerConfiguration.DEFAULT_SHELL_LINUX);
    }

    /**
     * If this value is true and if the current OS is Unix based (Linux, AIX, MAC), jobs are launched from a unix shell script
     * file, else jobs are launched directly from java (normal case).
     * 
     * @return false by default
     */
    public static boolean isLaunchFromShellScript() {
        return JobServerConfiguration.getInstance().props.getBooleanValue(JobServerConfiguration.THAT,
                JobServerConfiguration.LAUNCH_SHELL_SCRIPT, false);

    }

    /**
     * The interval (seconds) between each removal of useless (old) elements (jobs and jobexecutions logs).
     * 
     * @return 3600 by default
     */
    public static int getFrequencyCleaningAction() {
        // This interval is in seconds (3600 = one hour), while the cleaning durations below are in
        // milliseconds.
        return JobServerConfiguration.getInstance().props.getIntValue(JobServerConfiguration.THAT, "FREQUENCY_CLEAN_ACTION",
                3600);
    }

    /**
     * The duration elapsed (in milliseconds) before deleting ended logs corresponding to a job execution.
     * 
     * @return 0 mean that we don't want to permit the deletion, a value greater than 0 permit the deletion of the AVAILABLE
     *         execution logs which are older.
     */
    public static long getMaxDurationBeforeCleaningOldExecutionsLogs() {
        return JobServerConfiguration.getInstance().props.getLongValue(JobServerConfiguration.THAT,
                "MAX_DURATION_BEFORE_CLEANING_OLD_EXECUTIONS_LOGS", 0);
    }

    /**
     * The duration elapsed (in milliseconds) before deleting old unused jobs.
     * 
     * @return 0 by default
     */
    public static long getMaxDurationBeforeCleaningOldJobs() {
        return JobServerConfiguration.getInstance().props.getLongValue(JobServerConfiguration.THAT,
                "MAX_DURATION_BEFORE_CLEANING_OLD_JOBS", 0);
    }

    /**
     * The maximum number of old execution logs to delete.
     * 
     * @return 1000 by default
     */
    public static int getMaxOldExecutionsLogs() {
        return JobServerConfiguration.getInstance().props.getIntValue(JobServerConfiguration.THAT,
                "MAX_OLD_EXECUTIONS_LOGS", 1000);
    }

    /**
     * The maximum number of old jobs to delete.
     * 
     * @return 300 by default
     */
    public static int getMaxOldJobs() {
        return JobServerConfiguration.getInstance().props.getIntValue(JobServerConfiguration.THAT, "MAX_OLD_JOBS", 300);
    }

    /**
     * Return the custom jar to use for launching the remote job.
     * If null, in case of deploying in the TAC server, the default TAC JobLauncher will be generated.
     * In case of deploying in standalone, the current jar will be used as Job Launcher.
     * 
     * @return the launcher path, or null if not set or empty
     */
    public static String getJobLauncher() {
        final String stringValue = JobServerConfiguration.getInstance().props.getStringValue(JobServerConfiguration.THAT,
                "JOB_LAUNCHER_PATH", null);
        // An empty setting is turned into null, so callers only need one null check for "not
        // configured".
        return "".equals(stringValue) ? null : stringValue;
    }

   

    /**
     * This property returns a list of TAC (and eventually Apache) servers to contact (in a comma separated way) to validate
     * the user access to the deployed job and in case of a proxy Job Server (i.e. HTTP), the servers to be contacted to
     * retrieve runnable jobs (not broken into peaces).
     * 
     * @return the URLs, or null if not set or empty
     */
    public static String getTacURLs() {
        // The key is checked first through the lookup that does not warn, so an absent key returns
        // null without reaching getStringValue.
        if (JobServerConfiguration.hasValue(THAT, "TAC_URLS")) {
            String stringValue = JobServerConfiguration.getInstance().props.getStringValue(JobServerConfiguration.THAT, "TAC_URLS",
                    null);
            return "".equals(stringValue) ? null : stringValue;
        }else{
            return null;
        }
    }

  
    /**
     * In the standalone case, this parameter specifies if the JobServer in running in "secure" mode or not.
     * In that case, the standalone JobServer will connect to the TAC servers located in the TAC_URLS property to validate
     * users that try to access to the Job Server.
     * In the standard (non-standalone) case, this parameter doesn't make sense as the JobServer is always secure.
     * If this property is missing, the standalone JobServer will skip the user validation.
     * 
     * @return false if the property is missing
     */    
    public static boolean isSecurityMode() {
        if (JobServerConfiguration.hasValue(THAT, "SECURITY_MODE")) {
            return JobServerConfiguration.getInstance().props.getBooleanValue(JobServerConfiguration.THAT,
                    "SECURITY_MODE", false);
        }else{
            return false;
        }
    }
    
    
    /**
     * Check that a value is set for the provided key.
     * Doesn't display a warning.
     * 
     * @param clazz
     * @param shortKey
     * @return true if a value is set
     */
    private static <T> boolean hasValue(Class<T> clazz, String shortKey) {
        // A null default makes null mean unset, so any non-null stored value counts as present.
        return JobServerConfiguration.getInstance().props.getValuesWithoutWarning(clazz, shortKey, null) != null;
    }

   


    /**
     * Maximum time after which this JobExecution elements (connections, corresponding Job) can be released - normal case
     * 
     * @return the duration in milliseconds
     */
    public static long getLimitElapsedTimeBeforeReleaseForNormalCase() {
        // 1000 * 60 * 5 = 300,000 ms, i.e. five minutes.
        final long defVal = 1000 * 60 * 5;
        if (JobServerConfiguration.hasValue(THAT, "MAX_DURATION_BEFORE_JOB_EXECUTION_RELEASE_NORMAL_CASE")) {
            return JobServerConfiguration.getInstance().props.getLongValue(JobServerConfiguration.THAT,
                    "MAX_DURATION_BEFORE_JOB_EXECUTION_RELEASE_NORMAL_CASE", defVal);
        } else {
            return defVal;
        }

    }

    /**
     * Maximum time after which this JobExecution elements (connections, corresponding Job) can be released - abnormal case
     * 
     * @return the duration in milliseconds
     */
    public static long getLimitElapsedTimeBeforeReleaseForAbnormalCase() {
        // 1000 * 60 * 60 * 24 = 86,400,000 ms (one day), computed in int; a factor of about 25
        // more would overflow int before widening to long.
        final long defVal = 1000 * 60 * 60 * 24;
        if (JobServerConfiguration.hasValue(THAT, "MAX_DURATION_BEFORE_JOB_EXECUTION_RELEASE_ABNORMAL_CASE")) {
            return JobServerConfiguration.getInstance().props.getLongValue(JobServerConfiguration.THAT,
                    "MAX_DURATION_BEFORE_JOB_EXECUTION_RELEASE_ABNORMAL_CASE", defVal);
        } else {
            return defVal;
        }

    }

    /**
     * Minimum number of JobExecution before checking the possibility to release some elements
     * 
     * @return 50 by default
     */
    public static int getManageReleasingFrequency() {
        final int defVal = 50;
        if (JobServerConfiguration.hasValue(THAT, "MIN_NUMBER_JOB_EXECUTIONS_BEFORE_RELEASE")) {
            return JobServerConfiguration.getInstance().props.getIntValue(JobServerConfiguration.THAT,
                    "MIN_NUMBER_JOB_EXECUTIONS_BEFORE_RELEASE", defVal);
        } else {
            return defVal;
        }

    }
    


    public static int getClasspathSizeThreshold() {
        return JobServerConfiguration.getInstance().props.getIntValue(JobServerConfiguration.THAT, "CLASSPATH_SIZE_THRESHOLD",
                7000);
    }
 


}
