/*
 * Serves one client connection of a job server: processRequest authorizes each incoming request
 * object, dispatches it, and answers through sendResponse under the same request/response pair id.
 * A deploy unzips the job archive on a background thread while a second thread publishes the unzip
 * percentage; it then renames the run scripts to an _unmodified copy and saves the job's
 * properties, which the first instance built in the JVM reloads. A run rebuilds a command line
 * from that unmodified script, starts it with Runtime.exec and hands the process to a
 * ProcessMonitor in a shared static pool, which collects output and sets the final state. Per-job
 * locks in the jobs manager keep deploy, run and cleanup apart, and the static CACHE_CRC_MAP
 * carries a job's library list from GET_USEFUL_CRC_LIST to the DEPLOY_JOB that follows it.
 */
package org.talend.remote.jobserver.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Adler32;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.commons.RemoteConstants;
import org.talend.remote.commons.enu.Extension;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.commons.msg.server.response.CommandErrorMessage;
import org.talend.remote.jobserver.commons.AbstractJobsManager;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.IJobsManager;
import org.talend.remote.jobserver.commons.JOB_EXECUTION_STATE;
import org.talend.remote.jobserver.commons.JobExecution;
import org.talend.remote.jobserver.commons.JobsManagerServerSide;
import org.talend.remote.jobserver.commons.config.JobLimit;
import org.talend.remote.jobserver.commons.config.JobServerConfiguration;
import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.constants.ConstantsUtils;
import org.talend.remote.jobserver.commons.event.FileEventsPacket;
import org.talend.remote.jobserver.commons.event.FileListenerConfig;
import org.talend.remote.jobserver.commons.job.JOB_STATE;
import org.talend.remote.jobserver.commons.job.Job;
import org.talend.remote.jobserver.commons.job.JobResumingLogsReader;
import org.talend.remote.jobserver.commons.message.LibraryDescriptor;
import org.talend.remote.jobserver.commons.message.PROCESSING_STATUS;
import org.talend.remote.jobserver.commons.message.RemoteActionStatus;
import org.talend.remote.jobserver.commons.message.client.request.DeployJobMessage;
import org.talend.remote.jobserver.commons.message.client.request.GetJobErrorMessage;
import org.talend.remote.jobserver.commons.message.client.request.GetJobExecutionStateMessage;
import org.talend.remote.jobserver.commons.message.client.request.GetJobOutputMessage;
import org.talend.remote.jobserver.commons.message.client.request.GetPercentDeployedMessage;
import org.talend.remote.jobserver.commons.message.client.request.GetResumingLogsMessage;
import org.talend.remote.jobserver.commons.message.client.request.GetUsefulCrcListMessage;
import org.talend.remote.jobserver.commons.message.client.request.IsJobDeployedMessage;
import org.talend.remote.jobserver.commons.message.client.request.KillJobMessage;
import org.talend.remote.jobserver.commons.message.client.request.RunJobMessage;
import org.talend.remote.jobserver.commons.message.client.request.fileevent.AckFileEventsPacketMessage;
import org.talend.remote.jobserver.commons.message.client.request.fileevent.GetFileEventsMessage;
import org.talend.remote.jobserver.commons.message.client.request.fileevent.PauseFileListenerMessage;
import org.talend.remote.jobserver.commons.message.client.request.fileevent.RegisterFileListenerMessage;
import org.talend.remote.jobserver.commons.message.client.request.fileevent.ResumeFileListenerMessage;
import org.talend.remote.jobserver.commons.message.server.response.ActionDoneMessage;
import org.talend.remote.jobserver.commons.message.server.response.BooleanResponseMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobDeployedMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobDeployingMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobExecutionErrorMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobExecutionStateMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobKilledMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobOutputMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobStartedMessage;
import org.talend.remote.jobserver.commons.message.server.response.LibNeededCrcListMessage;
import org.talend.remote.jobserver.commons.message.server.response.ProcessingMessage;
import org.talend.remote.jobserver.commons.message.server.response.ResumingLogsMessage;
import org.talend.remote.jobserver.commons.message.server.response.UnauthorizedUserErrorMessage;
import org.talend.remote.jobserver.commons.message.server.response.fileevent.FileEventsPacketMessage;
import org.talend.remote.jobserver.commons.utils.EnvironmentUtils;
import org.talend.remote.jobserver.commons.utils.ProcessHelperUtils;
import org.talend.remote.jobserver.commons.utils.RunAsUserUtils;
import org.talend.remote.jobserver.commons.utils.io.Unzipper;
import org.talend.remote.jobserver.server.ProcessMessage.MsgType;
import org.talend.remote.jobserver.server.authorization.Authorize;
import org.talend.remote.jobserver.server.authorization.TACClient;
import org.talend.remote.jobserver.server.commandline.CommandLineHandlerClient;
import org.talend.remote.jobserver.server.createtmpdir.ExecuteCreateTmpDir;
import org.talend.remote.jobserver.server.fileevent.ChangedFilesManager;
import org.talend.remote.server.AbstractObjectServerSocket;
import org.talend.utils.thread.ThreadUtils;

/**
 * Handles request & responses.
 */
public class CommandServerSocket extends AbstractObjectServerSocket {

    public static final Logger LOG = LoggerFactory.getLogger(CommandServerSocket.class);

    /**
     * Key under which beforeRunJob puts the execution id into the job parameters, so it reaches
     * the job as " --pid=<executionId>".
     */
    public static final String JOB_CMD_PRMS_PID_KEY = "pid";

    /**
     * Appended to the job name to form the run script base name: a job "MyJob" gives "MyJob_run",
     * then "MyJob_run.sh" or "MyJob_run.bat".
     */
    public static final String RUN_FILENAME_SUFFIX = "_run";

    /**
     * Marks the pristine copy of a run script, inserted before the extension by
     * addSuffixUnmodified; command lines are always rebuilt from this copy.
     */
    public static final String UNMODIFIED_SUFFIX = "_unmodified";

    /**
     * Serves two roles: it is the job parameter that getAndVerifyOsUser strips out, and it is the
     * JVM system property that overrides that parameter.
     */
    private static final String RUN_AS_USER = "runAsUser";

    /**
     * File name of the manifest-only jar that replaces a long classpath; it is created in the
     * job's execution directory.
     */
    private static final String CLASSPATH_JAR = "classpath.jar";

    /**
     * Placeholder for a space inside one argument. Each piece of the command line has its spaces
     * swapped for this marker, the whole line is split on plain spaces, and then the marker is
     * turned back into a space inside each array element, so a value such as "a b" stays one
     * argument.
     */
    private static final String SPACE_TEMP = "!#TALEND_SPACE_TEMP#!";

    /**
     * Owner id passed to blockThread by runJob. Java thread ids are positive, so 0 cannot collide
     * with the real thread id that deployJob uses for its own lock.
     */
    private static final Long RUN_JOB = 0L;

    /**
     * Message text of the IOException thrown when reading a process stream after it has been
     * closed; extractMessages uses it to keep that case out of the log.
     */
    private static final String STREAM_CLOSED = "Stream closed";

    /**
     * Name of the directory that findContextDirectory looks for when it finds context .properties
     * files.
     */
    private static final String CONTEXT_DIR_NAME = "contexts";

    /**
     * Prefix of the token that selects a context by name; readConfiguredContext reads the name
     * after it, and replaceConfiguredContext rewrites it to the temp context.
     */
    private static final String CONTEXT_PARAMETER = "--context=";

    /**
     * Leads each context value on the command line, as " --context_param key=value", in both
     * addJobParameters and removeContextParams.
     */
    private static final String CONTEXT_PARAMETER_NAME = "--context_param";

    /**
     * Keys in the per-execution context map. The name is used to rewrite --context=, and the path
     * is used by ProcessMonitor to delete the temp file once the process exits.
     */
    private static final String TEMP_CONTEXT_NAME = "tempContextName";

    private static final String TEMP_CONTEXT_PATH = "tempContextPath";

    /**
     * Properties file inside the deployed job directory; jobVersion and talendVersion read version
     * keys from it.
     */
    private static final String JOB_PROPERTY_FILE_NAME = "jobInfo.properties";

    /**
     * File written by saveJobStatus after a successful unzip; loadJobs searches the repository for
     * files of this name to rebuild the job table.
     */
    private static final String JOBSERVER_JOB_PROPERTY_FILE_NAME = "jobserverInfo.properties";

    /**
     * Key in jobInfo.properties whose "major.minor" value isOldVersion parses to choose between
     * temp context files and inline context parameters.
     */
    private static final String TALEND_VERSION_PROPERTY = "cmdLineVersion";

    /**
     * Upper bounds, in characters, that isCommandlineTooLong compares against; the platform
     * decides which one applies.
     */
    private static final int WINDOWS_MAX_COMMANDLINE_LENGTH = 8191;

    private static final int UNIX_MAX_COMMANDLINE_LENGTH = 131071;

    /**
     * Key in jobInfo.properties whose value jobNameVersion appends, with dots turned into
     * underscores, when it names the directory searched for contexts.
     */
    private static final String JOB_VERSION_PROPERTY = "jobVersion";

    // To set the rootPath
    private static final String D_ROOT_PATH = "$ROOT_PATH";

    /**
     * Maps a remote job id to the library descriptors sent with GET_USEFUL_CRC_LIST. It is static
     * and concurrent because each connection has its own instance, and the DEPLOY_JOB that
     * consumes an entry may come on a different connection. Its size is capped by checkMaxJobNb.
     */
    private final static Map<String, List<LibraryDescriptor>> CACHE_CRC_MAP = new ConcurrentHashMap<String, List<LibraryDescriptor>>();

    /**
     * Set once in the static block below. When true, runJob adds a resuming_logs_dir_path
     * parameter to every run.
     */
    private static boolean RECOVERY_ENABLED;

    /**
     * JVM executable that replaces the "java"/"perl" token of script lines. When it is null, the
     * script's own command is kept; it also drives the JAVA_HOME/JRE_HOME values in
     * getEnvironmentForJobToExecute.
     */
    private static String JOB_LAUNCHER_BINARY_FILE_PATH;

    /**
     * Context property name taken from configuration. When it is non-empty, createTempContextPath
     * stores the base context's name under it in the temp context file.
     */
    private static final String ORIGINAL_CONTEXT_PROPERTY_NAME;

    /**
     * Pool shared by every connection, running both ProcessMonitor and ProcessOutputStreamReader
     * tasks. It is built in the static block and rebuilt by initProcessMonitorPool after a
     * shutdown.
     */
    private static ThreadPoolExecutor processMonitorPool;

    /**
     * Starts true. The first constructor call flips it to false with getAndSet, so the saved job
     * table is loaded into the jobs manager at most once per JVM, however many connections follow.
     */
    private static final AtomicBoolean restoreJobTable = new AtomicBoolean(true);

    static {
        // An unset or empty property turns recovery on. Any other value goes through
        // Boolean.parseBoolean, so only a case-insensitive "true" keeps it on, and for example
        // "yes" turns it off.
        final String optionKey = "recovery.enabled";
        String recoveryEnabledStr = System.getProperty(optionKey);
        if (recoveryEnabledStr != null && recoveryEnabledStr.length() > 0) {
            RECOVERY_ENABLED = Boolean.parseBoolean(recoveryEnabledStr);
        } else {
            RECOVERY_ENABLED = true;
        }
        LOG.info("System property {}={} => recovery is {}", optionKey, recoveryEnabledStr, RECOVERY_ENABLED
                ? "enabled"
                : "disabled");
    }

    static {
        // The JVM property wins over the configured launcher; a value made only of blanks counts
        // as absent. The chosen value is trimmed before it is stored.
        final String optionKey = "job.launcher.path";

        String jobLauncherStr = null;

        String jobLauncherPrmStr = JobServerConfiguration.getJobLauncher();
        String jobLauncherJvmStr = System.getProperty(optionKey);
        if (jobLauncherJvmStr != null && jobLauncherJvmStr.trim().length() > 0) {
            jobLauncherStr = jobLauncherJvmStr;
        } else if (jobLauncherPrmStr != null && jobLauncherPrmStr.trim().length() > 0) {
            jobLauncherStr = jobLauncherPrmStr;
        }

        if (jobLauncherStr != null) {
            JOB_LAUNCHER_BINARY_FILE_PATH = jobLauncherStr.trim();
            LOG.info("Option jobLauncher ENABLED with the value '{}'.", jobLauncherStr);
        } else {
            JOB_LAUNCHER_BINARY_FILE_PATH = null;
            LOG.info("Option jobLauncher disabled, the default value will be used.");
        }
        // This static block is where the pool is first created, so a ProcessMonitor can be
        // submitted from the first runJob on.
        initProcessMonitorPool();
        // on windows, create the tmp directory if needed
        if (EnvironmentUtils.isWindowsSystem()) {
            // Uses the same environment a job would get, so the temp directory matches what a
            // launched job sees.
            ExecuteCreateTmpDir.createTmpDir(getEnvironmentForJobToExecute());
        }

        // The value must not be null here, because isEmpty is called on it right away.
        ORIGINAL_CONTEXT_PROPERTY_NAME = JobServerConfiguration.getOriginalContextPropertyName();
        if (!ORIGINAL_CONTEXT_PROPERTY_NAME.isEmpty()) {
            LOG.info("ORIGINAL_CONTEXT_PROPERTY_NAME set to '{}'.", ORIGINAL_CONTEXT_PROPERTY_NAME);
        }
    }

    /**
     * DateTimeFormatter is immutable, so this one instance can format start and end times from the
     * request thread and from monitor threads alike, in the server's default zone.
     */
    private final DateTimeFormatter sdfLogJob = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /** Jobs in execution. */
    private final IJobsManager jobsManager;

    /**
     * Users allowed for impersonation, and the pattern a requested user name must match; both are
     * passed to RunAsUserUtils.verifyOsUser.
     */
    private final List<String> runAsAllowlist;

    private final String runAsUserValidationRegexp;

    /**
     * When true, every request type is checked by Authorize, not only RUN_JOB and DEPLOY_JOB.
     */
    private final boolean isSecurityMode;

    /**
     * Passed to RunAsUserUtils.buildRunAsPrefixCommand to choose how the run-as prefix is formed.
     */
    private final boolean isSudoSuMode;

    /**
     * Enables writing context values to a temp properties file, so they are not placed on the
     * command line, for jobs of version 7.2 and later.
     */
    private final boolean isSecureContexts;

    /**
     * Length above which processClasspath replaces the -cp value with classpath.jar, even when the
     * first build of the command was not too long.
     */
    private final int classpathSizeThreshold;

    /**
     * Canonical path prefixes that filterFileListenerConfig refuses, parsed once from a
     * comma-separated setting.
     */
    private final List<String> fileListenerBlockedPaths;

    /**
     * Each new connection re-runs the static initializers of TACClient, AbstractJobsManager and
     * JobExecution with the current configuration, and only the first instance also restores the
     * saved job table.
     */
    public CommandServerSocket(final Socket s, final IJobsManager jobManager, final String idRootServer,
            final String serverName, List<String> runAsAllowlist, String runAsUserValidationRegexp) {
        super(s, idRootServer, serverName);
        this.jobsManager = jobManager;
        this.runAsAllowlist = runAsAllowlist;
        this.runAsUserValidationRegexp = runAsUserValidationRegexp;
        final String tacUrlsProp = JobServerConfiguration.getTacURLs();
        LOG.debug("Property tacUrls = {}", tacUrlsProp);
        TACClient.initialize(tacUrlsProp);
        final int manageReleasingFrequency = JobServerConfiguration.getManageReleasingFrequency();
        LOG.debug("Property manageReleasingFrequency = {}", manageReleasingFrequency);
        AbstractJobsManager.initialize(manageReleasingFrequency);
        final long limitElapsedTimeBeforeReleaseForNormalCase = JobServerConfiguration
                .getLimitElapsedTimeBeforeReleaseForNormalCase();
        final long limitElapsedTimeBeforeReleaseForAbnormalCase = JobServerConfiguration
                .getLimitElapsedTimeBeforeReleaseForAbnormalCase();
        LOG.debug("Property limitElapsedTimeBeforeReleaseForNormalCase = {}",
                limitElapsedTimeBeforeReleaseForNormalCase);
        LOG.debug("Property limitElapsedTimeBeforeReleaseForAbnormalCase = {}",
                limitElapsedTimeBeforeReleaseForAbnormalCase);
        JobExecution.initialize(limitElapsedTimeBeforeReleaseForNormalCase, limitElapsedTimeBeforeReleaseForAbnormalCase);
        this.isSecurityMode = JobServerConfiguration.isSecurityMode();
        LOG.debug("Property isFileServerAuthorization = " + JobServerConfiguration.isFileServerAuthorization());
        LOG.debug("Property isSecurityMode = {}", this.isSecurityMode);
        classpathSizeThreshold = JobServerConfiguration.getClasspathSizeThreshold();
        LOG.debug("Property classpathSizeThreshold = {}", classpathSizeThreshold);
        this.isSudoSuMode = JobServerConfiguration.isSudoSuMode();
        LOG.debug("Property isSudoSuMode = {}", this.isSudoSuMode);
        this.isSecureContexts = JobServerConfiguration.isSecureContexts();
        LOG.debug("Property isSecureContexts = {}", this.isSecureContexts);
        // getAndSet runs first, so the flag is consumed even when restoring is turned off in
        // configuration, and a later connection will not restore either.
        if (restoreJobTable.getAndSet(false) && JobServerConfiguration.isRestoreJobtable()) {
            List<Job> oldJobs = loadJobs();
            jobsManager.addJobs(oldJobs);
        }
        // parseBlockedPaths drops blank entries, so an empty setting gives an empty list and
        // blocks nothing beyond the root check.
        this.fileListenerBlockedPaths = parseBlockedPaths(JobServerConfiguration.getFileListenerBlockedPaths());
        LOG.debug("Property fileListenerBlockedPaths = {}", this.fileListenerBlockedPaths);
    }

    /**
     * Works in two passes over the request type: the first switch decides authorization, the
     * second performs the action and sends exactly one response. Returns true only when an
     * operation is refused during shutdown; every other path, including refused authorization,
     * returns false. A type outside the second switch raises ClientServerException. Messages whose
     * type is not a CMD_CLIENT_REQUEST are ignored and return false.
     */
    protected boolean processRequest(AbstractCommunicationMsg messageInstance) throws Exception {
        if (messageInstance.getMessageType() instanceof CMD_CLIENT_REQUEST) {
            CMD_CLIENT_REQUEST received = (CMD_CLIENT_REQUEST) messageInstance.getMessageType();
            // get the idRequest to give the same idRequestResponsePair in the response for the client.
            final String idRequestResponsePair = messageInstance.getIdRequestResponsePair();
            // Filled by the branches that look up an execution; GET_JOB_EXECUTION_STATE depends on
            // it staying null when the job id is unknown.
            IJobExecution jobExecution = null;

            // Only request types flagged as operations are refused while the server is shutting
            // down; queries still get answers.
            if (received.isOperation() && isForbidOperationsRequests()) {
                CommandErrorMessage commandErrorMessage = new CommandErrorMessage(
                        "Request '" + received.name() + "' forbidden during the JobServer shutdown.");
                sendResponse(commandErrorMessage);
                return true;
            }

            // RUN_JOB and DEPLOY_JOB are always authorized, and IS_USER_AUTHORIZED just reports
            // the check; all other types are checked only in security mode.
            switch (received) {
                case IS_USER_AUTHORIZED:
                    BooleanResponseMessage booleanResponseMessage = new BooleanResponseMessage();
                    booleanResponseMessage.setIdRequestResponsePair(idRequestResponsePair);
                    booleanResponseMessage.setBooleanValue(Authorize.authorize(messageInstance));
                    sendResponse(booleanResponseMessage);
                    return false;
                case RUN_JOB:
                    if (!Authorize.authorize(messageInstance)) {
                        AbstractCommunicationMsg unauthorizedMessage = new UnauthorizedUserErrorMessage();
                        unauthorizedMessage.setIdRequestResponsePair(idRequestResponsePair);
                        sendResponse(unauthorizedMessage);
                        return false;
                    }
                    break;
                case DEPLOY_JOB:
                    if (!Authorize.authorize(messageInstance)) {
                        AbstractCommunicationMsg unauthorizedMessage = new UnauthorizedUserErrorMessage();
                        unauthorizedMessage.setIdRequestResponsePair(idRequestResponsePair);
                        sendResponse(unauthorizedMessage);
                        return false;
                    }
                    break;
                default:
                    if (isSecurityMode) {
                        if (!Authorize.authorize(messageInstance)) {
                            AbstractCommunicationMsg unauthorizedMessage = new UnauthorizedUserErrorMessage();
                            unauthorizedMessage.setIdRequestResponsePair(idRequestResponsePair);
                            sendResponse(unauthorizedMessage);
                            return false;
                        }
                    }
                    break;
            }

            // Every case reuses idRequestResponsePair so the client can match the reply to its
            // request.
            switch (received) {
                case RUN_JOB:
                    // create and run the process with the good parameters.
                    RunJobMessage runMessage = (RunJobMessage) messageInstance;
                    // runJob throws ClientServerException when it cannot start the job, so
                    // JobStartedMessage is sent only for a process that Runtime.exec has started.
                    jobExecution = runJob(runMessage);
                    // send a response.
                    AbstractCommunicationMsg runJobResponseMessage = new JobStartedMessage(runMessage.getIdRemoteJob(),
                            jobExecution.getId(), jobExecution.getStartDate());
                    runJobResponseMessage.setIdRequestResponsePair(idRequestResponsePair);
                    sendResponse(runJobResponseMessage);
                    break;
                case DEPLOY_JOB:
                    // If zip deployed, unzip it into a job directory.
                    DeployJobMessage deployMessage = (DeployJobMessage) messageInstance;
                    // tell unzip to not extract the dependencies already in the cache
                    List<LibraryDescriptor> crcList = CACHE_CRC_MAP.remove(deployMessage.getIdRemoteJob());
                    // Removing the entry means a list is used by one deploy only; a deploy with no
                    // prior GET_USEFUL_CRC_LIST gets null and unzips every entry.
                    LOG.debug("CACHE_CRC_MAP id: " + StringEscapeUtils.escapeHtml4(deployMessage.getIdRemoteJob())
                            + " removed by deploy, size " + CACHE_CRC_MAP.size());
                    deployMessage.setLibraryDescriptors(crcList);
                    // Returns once the unarchiver thread has started, so the ProcessingMessage
                    // reply does not mean the job is deployed; the client follows progress with
                    // GET_PERCENT_DEPLOYED and IS_JOB_DEPLOYED.
                    deployJob(deployMessage);

                    AbstractCommunicationMsg deployJobResponseMessage = new ProcessingMessage();
                    deployJobResponseMessage.setIdRequestResponsePair(idRequestResponsePair);
                    sendResponse(deployJobResponseMessage);
                    break;
                case GET_USEFUL_CRC_LIST:
                    // Checks the list size, the total length of names and the number of cached
                    // jobs before storing; a failed check throws and nothing is cached.
                    GetUsefulCrcListMessage getUsefulCrcListMessage = (GetUsefulCrcListMessage) messageInstance;
                    String idRemoteJob = getUsefulCrcListMessage.getIdRemoteJob();
                    List<LibraryDescriptor> libraryDescriptorsList = getUsefulCrcListMessage.getLibraryDescriptors();
                    checkMaxLibraryDescNb(libraryDescriptorsList);
                    checkMaxLibraryDescSize(libraryDescriptorsList);
                    checkMaxJobNb(idRemoteJob);
                    // A second request for the same job id replaces the earlier list, and
                    // checkMaxJobNb does not count it as a new job.
                    CACHE_CRC_MAP.put(idRemoteJob, libraryDescriptorsList);
                    LOG.debug("CACHE_CRC_MAP id: " + StringEscapeUtils.escapeHtml4(idRemoteJob) + " "
                            + libraryDescriptorsList.size() + " entries added, size " + CACHE_CRC_MAP.size());
                    // Replies with only the libraries missing from the local cache, which the
                    // client then includes in the archive it deploys.
                    LibNeededCrcListMessage libNeededCrcListMessage = new LibNeededCrcListMessage(
                            processFileList(libraryDescriptorsList));
                    libNeededCrcListMessage.setIdRequestResponsePair(idRequestResponsePair);
                    sendResponse(libNeededCrcListMessage);
                    break;
                // Kills first, then reads the execution again for its id and dates; the end date
                // is set by the ProcessMonitor once the process has exited, so it may still be
                // null here.
                case KILL_JOB:
                    KillJobMessage killMessage = (KillJobMessage) messageInstance;
                    killJob(killMessage.getIdJobExecution());
                    jobExecution = jobsManager.getJobExecution(killMessage.getIdJobExecution());
                    JobKilledMessage jobKilledMessage = new JobKilledMessage(killMessage.getIdRemoteJob(),
                            jobExecution.getId(), jobExecution.getStartDate(), jobExecution.getEndDate());
                    jobKilledMessage.setIdRequestResponsePair(idRequestResponsePair);
                    sendResponse(jobKilledMessage);
                    break;
                // getReadableJob must return a job for this id, because its percentage is read at
                // once without a null check.
                case GET_PERCENT_DEPLOYED:
                    GetPercentDeployedMessage getPercentDeployedMessage = (GetPercentDeployedMessage) messageInstance;
                    int percentDeployed = jobsManager.getReadableJob(getPercentDeployedMessage.getIdRemoteJob())
                            .getPercentDeployed();
                    JobDeployingMessage jobDeployingMessage = new JobDeployingMessage(
                            getPercentDeployedMessage.getIdRemoteJob(), percentDeployed);
                    jobDeployingMessage.setIdRequestResponsePair(idRequestResponsePair);
                    sendResponse(jobDeployingMessage);
                    break;
                case GET_JOB_ERROR:
                    GetJobErrorMessage getJobErrorMessage = (GetJobErrorMessage) messageInstance;
                    String idJobExecution = getJobErrorMessage.getIdJobExecution();
                    jobExecution = jobsManager.getJobExecution(idJobExecution);
                    // An unknown execution id gives an empty error text rather than a failure; the
                    // RuntimeException is only a stack trace for the debug log.
                    String message = "";
                    if (jobExecution != null) {
                        message = jobExecution.getErrorMessage();
                    } else {
                        LOG.debug("No jobExecution found for id: " + StringEscapeUtils.escapeHtml4(idJobExecution),
                                new RuntimeException());
                    }
                    JobExecutionErrorMessage jobErrorMessage = new JobExecutionErrorMessage(
                            getJobErrorMessage.getIdRemoteJob(), getJobErrorMessage.getIdJobExecution(), message);
                    jobErrorMessage.setIdRequestResponsePair(idRequestResponsePair);
                    sendResponse(jobErrorMessage);
                    break;
                case GET_JOB_OUTPUT:
                    GetJobOutputMessage getJobOutputMessage = (GetJobOutputMessage) messageInstance;
                    // getJobOutput also answers with an empty string for an unknown execution, so
                    // message.length() in the log call below is safe.
                    message = getJobOutput(getJobOutputMessage);
                    JobOutputMessage jobOutputMessage = new JobOutputMessage(getJobOutputMessage.getIdRemoteJob(),
                            getJobOutputMessage.getIdJobExecution(), message);
                    jobOutputMessage.setIdRequestResponsePair(idRequestResponsePair);
                    sendResponse(jobOutputMessage);
                    LOG.debug("Get job output for jobId: {} execId: {} size: {}",
                            StringEscapeUtils.escapeHtml4(getJobOutputMessage.getIdRemoteJob()),
                            StringEscapeUtils.escapeHtml4(getJobOutputMessage.getIdJobExecution()), message.length());
                    break;
                case GET_RESUMING_LOGS:
                    GetResumingLogsMessage getResumingLogsMessage = (GetResumingLogsMessage) messageInstance;
                    message = getResumingLogs(getResumingLogsMessage);
                    ResumingLogsMessage resumingLogsMessage = new ResumingLogsMessage(
                            getResumingLogsMessage.getIdRemoteJob(), getResumingLogsMessage.getIdJobExecution(), message);
                    resumingLogsMessage.setIdRequestResponsePair(idRequestResponsePair);
                    sendResponse(resumingLogsMessage);
                    LOG.debug("Get resuming logs for jobId: {} execId: {} size: {}",
                            StringEscapeUtils.escapeHtml4(getResumingLogsMessage.getIdRemoteJob()),
                            StringEscapeUtils.escapeHtml4(getResumingLogsMessage.getIdJobExecution()), message.length());
                    break;
                // Status mapping: no job gives NONE, a failed deploy gives FAILED, a finished
                // deploy gives ENDED, and anything else, such as unzipping in progress, gives
                // RUNNING.
                case IS_JOB_DEPLOYED:
                    IsJobDeployedMessage isJobDeployedMessage = (IsJobDeployedMessage) messageInstance;
                    Job job = jobsManager.getJob(isJobDeployedMessage.getIdRemoteJob());
                    if (job == null) {
                        JobDeployedMessage jobDeployedMessage = new JobDeployedMessage(
                                isJobDeployedMessage.getIdRemoteJob(), new RemoteActionStatus(PROCESSING_STATUS.NONE));
                        jobDeployedMessage.setIdRequestResponsePair(idRequestResponsePair);
                        sendResponse(jobDeployedMessage);
                        break;
                    } else {
                        JobDeployedMessage jobDeployedMessage;
                        boolean isJobDeployFailed = job.isJobDeployFailed();
                        if (isJobDeployFailed) {
                            jobDeployedMessage = new JobDeployedMessage(isJobDeployedMessage.getIdRemoteJob(),
                                    new RemoteActionStatus(PROCESSING_STATUS.FAILED, "Deploy job fails"));
                        } else {
                            boolean isJobDeployed = job.isJobDeployed();
                            jobDeployedMessage = new JobDeployedMessage(isJobDeployedMessage.getIdRemoteJob(),
                                    new RemoteActionStatus(isJobDeployed ? PROCESSING_STATUS.ENDED : PROCESSING_STATUS.RUNNING));
                        }
                        jobDeployedMessage.setIdRequestResponsePair(idRequestResponsePair);
                        sendResponse(jobDeployedMessage);
                        break;
                    }

                case GET_JOB_EXECUTION_STATE:
                    GetJobExecutionStateMessage getJobExecutionStateMessage = (GetJobExecutionStateMessage) messageInstance;
                    // The execution is looked up only when the job id is known, so an execution id
                    // under the wrong job reports NOT_FOUND with null dates and exit code.
                    if (jobsManager.hasIdJob(getJobExecutionStateMessage.getIdRemoteJob())) {
                        jobExecution = jobsManager.getJobExecution(getJobExecutionStateMessage.getIdJobExecution());
                    }
                    JOB_EXECUTION_STATE jobState = JOB_EXECUTION_STATE.NOT_FOUND;
                    Date startDate = null, endDate = null;
                    Integer exitCode = null;
                    if (jobExecution != null && jobExecution.getJobState() != JOB_EXECUTION_STATE.NOT_FOUND) {
                        jobState = jobExecution.getJobState();
                        startDate = jobExecution.getStartDate();
                        endDate = jobExecution.getEndDate();
                        exitCode = jobExecution.getExitCode();
                    }
                    JobExecutionStateMessage jobRunningMessage = new JobExecutionStateMessage(
                            getJobExecutionStateMessage.getIdRemoteJob(), getJobExecutionStateMessage.getIdJobExecution(),
                            jobState, startDate, endDate, exitCode);
                    jobRunningMessage.setIdRequestResponsePair(idRequestResponsePair);
                    sendResponse(jobRunningMessage);
                    break;
                case REGISTER_FILE_LISTENER:
                    // Every file listener request passes its config through
                    // filterFileListenerConfig first, so a blocked folder throws before
                    // ChangedFilesManager is touched.
                    RegisterFileListenerMessage registerFileListenerMessage = (RegisterFileListenerMessage) messageInstance;

                    // Register the listener
                    ChangedFilesManager.getInstance()
                            .registerFileListener(filterFileListenerConfig(registerFileListenerMessage.getFileListenerConfig()));

                    // Send a response
                    ActionDoneMessage actionDoneMessage = new ActionDoneMessage();
                    actionDoneMessage.setIdRequestResponsePair(idRequestResponsePair);
                    sendResponse(actionDoneMessage);
                    break;
                case GET_FILE_EVENTS:
                    GetFileEventsMessage getFileEventsMessage = (GetFileEventsMessage) messageInstance;

                    // Extract the packet from changesFilesManager
                    FileEventsPacket fileEventsPacket = ChangedFilesManager.getInstance()
                            .extractFileEventsPacket(filterFileListenerConfig(getFileEventsMessage.getFileListenerConfig()));

                    // Send a response
                    FileEventsPacketMessage fileEventsMessage = new FileEventsPacketMessage(fileEventsPacket);
                    fileEventsMessage.setIdRequestResponsePair(idRequestResponsePair);

                    sendResponse(fileEventsMessage);
                    break;
                // Acknowledges one packet by id, so ChangedFilesManager can discard the events it
                // has delivered.
                case ACK_FILE_EVENTS_PACKET:
                    AckFileEventsPacketMessage ackFileEventsPacketMessage = (AckFileEventsPacketMessage) messageInstance;

                    // Acknowledge the packet in changesFilesManager
                    ChangedFilesManager.getInstance().ackPacket(
                            filterFileListenerConfig(ackFileEventsPacketMessage.getFileListenerConfig()),
                            ackFileEventsPacketMessage.getIdPacket());

                    // Send a response
                    actionDoneMessage = new ActionDoneMessage();
                    actionDoneMessage.setIdRequestResponsePair(idRequestResponsePair);
                    sendResponse(actionDoneMessage);
                    break;
                case PAUSE_FILE_LISTENER:
                    PauseFileListenerMessage pauseFileListenerMessage = (PauseFileListenerMessage) messageInstance;

                    // Pause the listener, while listing the events
                    ChangedFilesManager cfm = ChangedFilesManager.getInstance();
                    FileListenerConfig fileListenerConfig = filterFileListenerConfig(pauseFileListenerMessage.getFileListenerConfig());
                    // Events are extracted before pausing, so the reply carries everything
                    // collected up to the pause.
                    fileEventsPacket = cfm.extractFileEventsPacket(fileListenerConfig);
                    cfm.pauseFileListener(fileListenerConfig);

                    // Send a response
                    fileEventsMessage = new FileEventsPacketMessage(fileEventsPacket);
                    fileEventsMessage.setIdRequestResponsePair(idRequestResponsePair);
                    sendResponse(fileEventsMessage);
                    break;
                case RESUME_FILE_LISTENER:
                    ResumeFileListenerMessage resumeFileListenerMessage = (ResumeFileListenerMessage) messageInstance;

                    // Resume the listener:
                    fileListenerConfig = filterFileListenerConfig(resumeFileListenerMessage.getFileListenerConfig());
                    cfm = ChangedFilesManager.getInstance();
                    cfm.resumeFileListener(fileListenerConfig);

                    // Send a response
                    actionDoneMessage = new ActionDoneMessage();
                    actionDoneMessage.setIdRequestResponsePair(idRequestResponsePair);
                    sendResponse(actionDoneMessage);
                    break;
                case IS_JOB_SERVER_STANDALONE:
                    // Alone means out of an OSGi container, where karaf.base is not set.
                    BooleanResponseMessage standaloneMessage = new BooleanResponseMessage();
                    standaloneMessage.setIdRequestResponsePair(idRequestResponsePair);
                    // True when the karaf.base property is unset or empty.
                    standaloneMessage.setBooleanValue(System.getProperty("karaf.base", "").isEmpty());
                    sendResponse(standaloneMessage);
                    break;
                default:
                    // Reached by request types that pass the first switch but have no action here.
                    throw new ClientServerException("Unknown request");
            }
        }
        return false;
    }

    /**
     * Package-private entry point for removing a job's cached library list outside of a deploy; a
     * null id is ignored.
     */
    static void removeCrcMap(String idJob) {
        if (idJob != null) {
            CACHE_CRC_MAP.remove(idJob);
            LOG.debug("CACHE_CRC_MAP id: " + StringEscapeUtils.escapeHtml4(idJob) + " removed by cleanup, size "
                    + CACHE_CRC_MAP.size());
        }
    }

    /**
     * A limit of zero or below turns this check off, and so does a null list. The check throws
     * once the list has more entries than the limit, e.g. 101 entries against a limit of 100.
     */
    private void checkMaxLibraryDescNb(List<LibraryDescriptor> libraryDescriptorsList) throws IOException {
        int maxLibraryDescNb = JobLimit.MAX_LIBRARY_DESC_NB.intValue();

        if (maxLibraryDescNb > 0) {
            if (libraryDescriptorsList != null) {
                if (libraryDescriptorsList.size() > maxLibraryDescNb) {
                    JobLimit.MAX_LIBRARY_DESC_NB.logAndThrow(LOG);
                }
            }
        }
    }

    private void checkMaxLibraryDescSize(List<LibraryDescriptor> libraryDescriptorsList) throws IOException {
        // Sums the lengths of the names and throws as soon as the running total passes the limit.
        // Names of 60, 50 and 10 characters against a limit of 100 fail at the second name. Null
        // names count as zero.
        long maxLibraryDescSize = JobLimit.MAX_LIBRARY_DESC_SIZE.longValue();

        if (maxLibraryDescSize > 0) {
            if (libraryDescriptorsList != null) {
                int size = 0;
                for (LibraryDescriptor libraryDescriptor : libraryDescriptorsList) {
                    size += libraryDescriptor.getName() == null ? 0 : libraryDescriptor.getName().length();
                    if (size > maxLibraryDescSize) {
                        JobLimit.MAX_LIBRARY_DESC_SIZE.logAndThrow(LOG);
                    }
                }
            }
        }
    }

    private void checkMaxJobNb(String idRemoteJob) throws IOException {
        // A limit of zero or below disables the cap. An id already in the cache never counts as
        // new, so re-sending the list of an existing job is accepted.
        int maxCacheCrcSize = JobLimit.MAX_JOB_NB.intValue();

        if (maxCacheCrcSize > 0 && !CACHE_CRC_MAP.containsKey(idRemoteJob)
                && CACHE_CRC_MAP.size() + 1 > maxCacheCrcSize) {
            // The middle term always add one to include the current job
            if (CACHE_CRC_MAP.size() + 1 > maxCacheCrcSize) {
                LOG.warn("CRC cache: The number of registered jobs {} exceeds its limit {} for job {}", CACHE_CRC_MAP.size() + 1,
                        maxCacheCrcSize, idRemoteJob);
                JobLimit.MAX_JOB_NB.logAndThrow(LOG);
            } else {
                if (CACHE_CRC_MAP.size() > 0.9 * maxCacheCrcSize) {
                    LOG.warn("CRC cache: The number of registered jobs {} reached 90% of its limit {} for job {}",
                            CACHE_CRC_MAP.size() + 1, maxCacheCrcSize, idRemoteJob);
                } else {
                    if (CACHE_CRC_MAP.size() > 0.5 * maxCacheCrcSize) {
                        LOG.info("CRC cache: The number of registered jobs {} reached 50% of its limit {} for job {}",
                                CACHE_CRC_MAP.size() + 1, maxCacheCrcSize, idRemoteJob);
                    }
                }
            }

        }
    }

    /**
     * Canonicalizes the folder before comparing it, so "." or ".." segments and symbolic links
     * cannot hide a blocked prefix. The root "/" is refused outright, and any folder whose
     * canonical path starts with a configured prefix is refused with ClientServerException. The
     * same config object is returned when it passes.
     */
    private FileListenerConfig filterFileListenerConfig(FileListenerConfig fileListenerConfig)
            throws ClientServerException, IOException {
        // the root path "/" would produce a full scan of the file system
        String path = new File(fileListenerConfig.getFolderPath()).getCanonicalPath();
        if ("/".equals(path)) {
            throw new ClientServerException("File listener path " + path + " is blocked for security reasons.");
        }
        for (String blocked : fileListenerBlockedPaths) {
            // A plain string prefix test, so a blocked "/etc" also refuses "/etc/ssh".
            boolean toBlock = path.startsWith(blocked);
            // under windows, compare the paths case-insensitively
            if (!toBlock && EnvironmentUtils.isWindowsSystem() && path.toLowerCase().startsWith(blocked.toLowerCase())) {
                // On Windows, a second case-insensitive comparison catches "C:\windows" against a
                // blocked "C:\Windows".
                toBlock = true;
            }
            if (toBlock) {
                throw new ClientServerException(
                        "File listener path " + path + " starts with " + blocked + " is blocked for security reasons.");
            }
        }
        return fileListenerConfig;
    }

    private List<String> parseBlockedPaths(String blockedPaths) {
        // Splits on commas and trims each entry, dropping empty ones: "/etc, ,/proc" gives
        // ["/etc", "/proc"].
        String[] split = blockedPaths.split(",");
        List<String> paths = new ArrayList<>();
        for (String element : split) {
            String path = element.trim();
            if (path.length() > 0) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * Returns the descriptors whose library is not yet in <cachePath>/lib. A cached library is a
     * directory entry named "<crc>_<adler32 of the name bytes>"; that name is built for each
     * descriptor and compared with the listing.
     */
    private List<LibraryDescriptor> processFileList(List<LibraryDescriptor> libs) {
        // mkdirs is called when the directory is missing, so list() returns null only when the
        // directory still cannot be read; the method then returns an empty list and nothing is
        // requested.
        File cachePath = new File(JobServerConfiguration.getCachePath() + "/lib");
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }
        String[] files = cachePath.list();
        List<LibraryDescriptor> toReturn = new ArrayList<LibraryDescriptor>();

        if (files == null) {
            LOG.error("No write access at " + cachePath.getAbsolutePath()
                    + " check org.talend.remote.jobserver.commons.config.JobServerConfiguration.ROOT_PATH for a typo.",
                    new RuntimeException());
            return toReturn;
        }

        JARLOOP: for (LibraryDescriptor current : libs) {
            // A fresh Adler32 per descriptor, so checksums do not build on each other. getBytes
            // uses the platform default charset, so the key depends on it.
            Adler32 adler32 = new Adler32();
            adler32.update(current.getName().getBytes());
            // For a crc "123" and a name whose Adler32 is 456, the key is "123_456".
            String key = current.getCrc() + "_" + adler32.getValue();
            for (String fileCrc : files) {
                if (fileCrc.equals(key)) {
                    continue JARLOOP;
                }
            }
            toReturn.add(current);
        }

        return toReturn;
    }

    /**
     * Same lookup and fallback as getJobOutput, but it returns the execution's resuming logs.
     */
    private String getResumingLogs(GetResumingLogsMessage getResumingLogsMessage) throws IOException {
        String idJobExecution = getResumingLogsMessage.getIdJobExecution();
        IJobExecution jobExecution = jobsManager.getJobExecution(idJobExecution);
        String message = "";
        if (jobExecution != null) {
            message = jobExecution.getResumingLogs();
        } else {
            LOG.debug("No jobExecution found for id: " + StringEscapeUtils.escapeHtml4(idJobExecution),
                    new RuntimeException());
        }
        return message;
    }

    /**
     * Retrieve the job output.
     * 
     * @param getJobOutputMessage message ask for get the job output.
     * @return the string message of job output.
     */
    String getJobOutput(GetJobOutputMessage getJobOutputMessage) throws IOException {
        // Returns "" when no execution has this id, so callers never get null from the unknown-id
        // case.
        String idJobExecution = getJobOutputMessage.getIdJobExecution();
        IJobExecution jobExecution = jobsManager.getJobExecution(idJobExecution);
        String message = "";
        if (jobExecution != null) {
            message = jobExecution.getOutputMessage();
        } else {
            LOG.debug("No jobExecution found for id: " + StringEscapeUtils.escapeHtml4(idJobExecution),
                    new RuntimeException());
        }
        return message;

    }

    /**
     * Kill the job associated to the id of job execution given as parameter.
     * 
     * @param idJobExecution
     */
    void killJob(final String idJobExecution) {
        // Does not check for null: an unknown id reaches kill with a null execution.
        IJobExecution jobExecution = jobsManager.getJobExecution(idJobExecution);
        // Force the end and kill the process.
        kill(jobExecution);
    }

    /**
     * Unarchive a job archive.
     * 
     * @param deployMessage contains the job to deploy.
     * @throws IOException
     */
    boolean deployJob(final DeployJobMessage deployMessage) throws IOException {
        // The lock is taken with this request thread's id, and the unarchiver thread releases it
        // under the same id in its finally block, so the job stays locked against runJob and
        // cleanup until the unzip has ended.
        final String idJob = deployMessage.getIdRemoteJob();
        Job job = jobsManager.getJob(idJob, true);
        long threadId = Thread.currentThread().getId();
        // On a lost race, the job is marked DEPLOYFAILED, the lock is released, an error goes to
        // the client, and false is returned before any file is touched.
        if (!jobsManager.blockThread(idJob, threadId)) {
            job.setJobState(JOB_STATE.DEPLOYFAILED);
            jobsManager.releaseThreadForId(idJob, threadId);

            final String message = "Job deployment failed because of parallel cleanup or deployment jobId = "
                    + StringEscapeUtils.escapeHtml4(job.getId());
            LOG.error(message);
            try {
                sendErrorMessage(message);
            } catch (IOException e1) {
                LOG.error(e1.getMessage(), e1);
            }

            return false;
        }

        // Progress restarts at 0 for each deploy, so a redeploy does not show the previous
        // percentage.
        job.setJobState(JOB_STATE.DEPLOYING);
        job.setPercentDeployed(0);
        LOG.debug("Deploy Job {}", idJob);

        //
        // Check the job archive file
        //
        SignatureChecker signatureChecker = SignatureChecker.getInstance();
        // The signature is checked only when the ON_DEPLOY check is active. A failure is caught
        // and only marks the job DEPLOYFAILED; the test just below then ends the deploy.
        if (signatureChecker.isActivated(SignatureChecker.JobArchiveSignatureCheck.ON_DEPLOY)) {
            try {
                signatureChecker.checkJobSignature(job.getArchiveFilePath(), job.getId());
            } catch (Exception ex) {
                // Error on a signature control => the jobserver does not accept to execute the job
                job.setJobState(JOB_STATE.DEPLOYFAILED);

                LOG.error(
                        "Check job signature failed on deploying phase. The job id is: "
                                + StringEscapeUtils.escapeHtml4(job.getId()) + " cause by:" + ex.getMessage(),
                        ex);
                try {
                    sendErrorMessage(ex.getMessage());
                } catch (IOException e1) {
                    LOG.error(e1.getMessage(), e1);
                }
            }
        }

        //
        // Unzip the job archive file
        //
        if (job.isJobDeployFailed()) {
            // Deployment failed during previous operations ("check signature" step for instance).
            jobsManager.releaseThreadForId(idJob, threadId);
            // Releases the lock here, because no unarchiver thread will exist to release it.
            return false;
        }
        // Create a thread unarchived
        Thread t = new Thread("Unarchiver for job archive: " + idJob) {

            @Override
            public void run() {
                // A one-element array so the inner progress thread and the finally block below can
                // share a flag that a local variable in a lambda-free anonymous class could not
                // change.
                boolean[] stopRefreshPercentDeployed = new boolean[1];

                try {
                    // getDeployedJobPath checks that the path stays below the repository; a
                    // crafted project or job name throws here and the deploy fails.
                    String deployedJobPath = getDeployedJobPath(job);

                    File deployedJobDir = new File(deployedJobPath);

                    // A previous deployment of the same job id is removed first, so files from an
                    // older archive cannot survive into the new one.
                    if (deployedJobDir.exists()) {
                        LOG.info("Deleting previously deployed deployedJobDir : {}", deployedJobPath);
                        FileUtils.deleteDirectory(deployedJobDir);
                    }

                    // The Unzipper is created before the progress thread starts, because that
                    // thread reads getPercentUnarchived from it.
                    final Unzipper unzipper = new Unzipper(job.getArchiveFilePath());

                    // Create a thread updating the percent unarchived
                    Thread t = new Thread("Percent unarchived for archive: " + idJob) {
                        @Override
                        public void run() {
                            try {
                                // Polls every 100 ms until the finally block sets the flag, so the
                                // percentage is at most about 100 ms old.
                                while (!stopRefreshPercentDeployed[0]) {
                                    ThreadUtils.waitTimeBool(this, 100);
                                    int percentUnarchived = unzipper.getPercentUnarchived();
                                    job.setPercentDeployed(percentUnarchived);
                                }
                            } catch (IOException e) {
                                LOG.error(e.getMessage(), e);
                            }
                        }
                    };
                    t.start();

                    // Cached libraries are skipped only when a CRC list was consumed for this
                    // deploy, and never for a Perl project.
                    if (deployMessage.getLibraryDescriptors() != null && !unzipper.isPerlProject()) {
                        // use libraryDescriptors to find zip entries to exclude
                        unzipper.unarchive(deployedJobPath, deployMessage.getLibraryDescriptors());
                    } else {
                        unzipper.unarchive(deployedJobPath);
                    }

                    // The execution directory is <deployedJobPath>/<jobName>; the run scripts are
                    // expected there.
                    String executionDirectory = getExecutionDirectoryFromDeployedJobPath(deployedJobPath, job);

                    Path extractedNoExtPath = Paths.get(executionDirectory + File.separator + getRunFileNameNoExtension(job));
                    // After the rename, buildCommandLine finds MyJob_run_unmodified.sh and works
                    // from it, and the extracted MyJob_run.sh no longer exists under its first
                    // name.
                    renameScriptAsUnmodified(extractedNoExtPath);
                    job.setJobState(JOB_STATE.READY_TO_RUN);
                    // The job is marked READY_TO_RUN before its properties are saved, so the
                    // stored state reflects the finished deploy for loadJobs.
                    saveJobStatus(job);
                } catch (Exception e) {
                    // Set the deployFailed just for this job.
                    job.setJobState(JOB_STATE.DEPLOYFAILED);

                    // The return in the catch block still runs the finally block, so the progress
                    // thread stops and the lock is released on failure as well.
                    LOG.error(e.getMessage(), e);
                    try {
                        sendErrorMessage(new ClientServerException(e));
                    } catch (IOException e1) {
                        LOG.error(e1.getMessage(), e1);
                    }
                    return;
                } finally {
                    // This flag is set first, so the progress thread ends even when releasing the
                    // lock throws.
                    stopRefreshPercentDeployed[0] = true;
                    jobsManager.releaseThreadForId(idJob, threadId);
                }

            }
        };
        t.start();
        // true only means the unarchiver thread has started; failures inside it are reported
        // through the job state and an error message.
        return true;
    }

    /**
     * Renames each extracted run script (.bat, .sh, ...) to its name with the _unmodified suffix.
     * 
     * @param extractedNoExtPath - can be windows or unix path type
     * @throws IOException
     */
    protected static void renameScriptAsUnmodified(Path extractedNoExtPath) throws IOException {
        // Tries every known script extension, so both .bat and .sh copies are renamed when the
        // archive holds both. REPLACE_EXISTING lets a redeploy overwrite an older _unmodified
        // file.
        for (Extension extension : Extension.values()) {
            // Plain string concatenation: "/x/MyJob_run" plus ".sh" gives "/x/MyJob_run.sh".
            Path extractedPath = Paths.get(extractedNoExtPath + extension.getSuffix());
            if (Files.exists(extractedPath)) {
                Path extractedUnmodifiedPath = Paths.get(addSuffixUnmodified(extractedPath.toString()));
                Files.move(extractedPath, extractedUnmodifiedPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Inserts the _unmodified suffix before the file extension.
     * 
     * @param fileName
     * @return the file name with the suffix
     */
    protected static String addSuffixUnmodified(String fileName) {
        // Example: "/x/MyJob_run.sh" becomes "/x/MyJob_run_unmodified.sh"; the directory part is
        // kept because removeExtension only cuts after the last dot of the file name.
        return FilenameUtils.removeExtension(fileName) + UNMODIFIED_SUFFIX + "." + FilenameUtils.getExtension(fileName);
    }

    private String getDeployedJobPath(Job job) throws IOException {
        String repositoryPath = getRepositoryPath();
        // Built as "<repository>/<project>_<name>_<id>". For project P, job J and id 42 under
        // /repo, this gives "/repo/P_J_42".
        String deployedJobPath = repositoryPath + "/" + job.getProjectName() + "_" + job.getName() + "_" + job.getId();

        // Throws when the built path leaves the repository directory, for example through ".." in
        // a name that comes from the client.
        JobLimit.checkNoPathManipulationAttack(deployedJobPath, repositoryPath, LOG);

        return deployedJobPath;
    }

    private String getArchiveJobFile(Job job) throws IOException {
        String archiveJobsPath = JobServerConfiguration.getArchiveJobsPath();
        // Mirrors getDeployedJobPath for the archive kept after upload:
        // "<archiveJobsPath>/<project>_<name>_<id>.zip", checked against the same kind of escape.
        String archiveJobFile = archiveJobsPath + "/" + job.getProjectName() + "_" + job.getName() + "_" + job.getId() + ".zip";

        JobLimit.checkNoPathManipulationAttack(archiveJobFile, archiveJobsPath, LOG);

        return archiveJobFile;
    }

    /**
     * Returns null when no launcher is configured; Runtime.exec then gives the child this server's
     * environment. Otherwise the child gets a copy of this environment in which JAVA_HOME and
     * JRE_HOME are two levels above the launcher: "/opt/jre/bin/java" gives "/opt/jre".
     */
    private static String[] getEnvironmentForJobToExecute() {
        String[] envp = null;
        if (JOB_LAUNCHER_BINARY_FILE_PATH != null) {
            File parentDir = new File(JOB_LAUNCHER_BINARY_FILE_PATH).getParentFile();
            if (parentDir != null) {
                Map<String, String> envVariables = new HashMap<String, String>(System.getenv());
                envVariables.put("JAVA_HOME", parentDir.getParent());
                envVariables.put("JRE_HOME", parentDir.getParent());

                List<String> envVariablesList = new ArrayList<String>(envVariables.size());
                for (Map.Entry<String, String> entry : envVariables.entrySet()) {
                    envVariablesList.add(entry.getKey() + "=" + entry.getValue());
                }
                // Runtime.exec takes the environment as "NAME=value" strings, hence this
                // conversion of the map.
                envp = envVariablesList.toArray(new String[0]);
            } else {
                LOG.warn("Can't find JRE home or JAVA home from the 'job.launcher.path' system property: "
                        + JOB_LAUNCHER_BINARY_FILE_PATH);
            }
        }
        return envp;
    }

    /**
     * run the job given as parameter by building good command line and add the good parameters.
     * 
     * @param runMessage .
     * @return the created jobExecution.
     * @throws ClientServerException
     */
    IJobExecution runJob(RunJobMessage runMessage) throws ClientServerException {
        // Create a new job execution.
        // Run the job in an execution => use command line process.
        final String idJob = runMessage.getIdRemoteJob();
        // Holds the OS user to impersonate, or null to run as the server's own user.
        String runAsUser;
        IJobExecution jobExecution = null;

        // Goal of this lock: avoid to run job when the job is being deployed or cleanup inactive jobs
        if (!jobsManager.blockThread(idJob, RUN_JOB)) {
            // Thrown before the try block, so the lock that was not acquired is never released by
            // the finally below.
            String message = "Job start failed because of parallel cleanup or deployment jobId = "
                    + StringEscapeUtils.escapeHtml4(idJob);
            LOG.error(message);
            throw new ClientServerException(message);
        }
        try {
            // Both parameter maps may be null from the client; jobCmdPrms is replaced by an empty
            // map further down, and buildCommandLine replaces a null contextParams.
            List<String> jvmCmdParams = runMessage.getLanguageCmdParams();
            Map<String, String> jobCmdPrms = runMessage.getJobCmdParams();
            Map<String, String> contextParams = runMessage.getContextParams();

            // The whole dump is HTML-escaped before logging, and any failure while building it is
            // logged and ignored so it cannot stop the run.
            if (LOG.isDebugEnabled()) {
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Run Job ").append(idJob).append(" with jvmCmdParams:\n");
                    if (jvmCmdParams != null) {
                        for (String param : jvmCmdParams) {
                            sb.append(param).append("; ");
                        }
                    }
                    if (jobCmdPrms != null) {
                        sb.append("\nwith jobCmdPrms:\n");
                        for (Entry<String, String> param : jobCmdPrms.entrySet()) {
                            sb.append(param.getKey()).append(": ").append(param.getValue()).append("; ");
                        }
                    }

                    if (contextParams != null) {
                        sb.append("\nwith contextParams:\n");
                        for (Entry<String, String> param : contextParams.entrySet()) {
                            sb.append(param.getKey()).append(": ").append(param.getValue()).append("; ");
                        }
                    }

                    sb.append("\n");
                    LOG.debug(StringEscapeUtils.escapeHtml4(sb.toString()));
                } catch (Exception ex) {
                    LOG.error("Error showing job params", ex);
                }
            }

            Job job = jobsManager.getJob(idJob);
            // The job may have been removed by cleanup between deployment and this request.
            if (job == null) {
                String msg = "Job already deleted when trying to run job " + StringEscapeUtils.escapeHtml4(idJob);
                LOG.warn(msg);
                jobsManager.releaseThreadForId(idJob, RUN_JOB);
                throw new ClientServerException(msg);
            }

            LOG.debug("RUN JOB !!!!");
            // Must come before building the command: it removes runAsUser from jobCmdPrms, so the
            // user is not also passed to the job as --runAsUser.
            runAsUser = getAndVerifyOsUser(jobCmdPrms, runAsUserValidationRegexp, runAsAllowlist);

            String executionId = runMessage.getExecutionId();
            String msg = null;
            if (executionId != null) {
                // A client-chosen execution id must match the pattern and contain an underscore,
                // and it must not belong to an existing execution. Either failure sets msg and
                // stops the run below.
                if (!Pattern.matches("\\w+\\w+\\w+", executionId) || !executionId.contains("_")) {
                    msg = "Invalid job execution id: jobId = " + StringEscapeUtils.escapeHtml4(idJob) + " executionId = "
                            + StringEscapeUtils.escapeHtml4(executionId);
                    jobsManager.releaseThreadForId(idJob, RUN_JOB);
                }
                IJobExecution execution = jobsManager.getJobExecution(executionId);
                if (execution != null) {
                    msg = "Job execution already running: jobId = " + StringEscapeUtils.escapeHtml4(idJob)
                            + " executionId = " + StringEscapeUtils.escapeHtml4(executionId);
                    jobsManager.releaseThreadForId(idJob, RUN_JOB);
                }
            }
            // Impersonation is refused on Windows, but only when no earlier message was set, so
            // the first error found is the one reported.
            if (null == msg && null != runAsUser) {
                if (EnvironmentUtils.isWindowsSystem()) {
                    msg = "User impersonation is not supported for Windows jobId = " + StringEscapeUtils.escapeHtml4(idJob)
                            + " executionId = " + StringEscapeUtils.escapeHtml4(executionId);
                }
            }
            if (null != msg) {
                LOG.warn(msg);
                throw new ClientServerException(msg);
            }

            String jobExecutionLogPath = null;
            try {
                // The execution is registered before any file work, so its id exists for the log
                // directory and for the pid parameter.
                jobExecution = jobsManager.createJobExecution(runAsUser, job, executionId);
                String executionsLogsPath = JobServerConfiguration.getExecutionsLogsPath();
                jobExecutionLogPath = executionsLogsPath + "/" + jobExecution.getId();
                // Throws when the execution id would place the log directory outside the execution
                // logs path; the catch below logs and carries on, so a log directory problem does
                // not stop the run.
                JobLimit.checkNoPathManipulationAttack(jobExecutionLogPath, executionsLogsPath, LOG);

                FileUtils.forceMkdir(new File(jobExecutionLogPath));

                if (runAsUser != null) {
                    // The impersonated user must be able to write its logs into a directory the
                    // server created.
                    RunAsUserUtils.setAllPermissionsForDirExecLogPath(jobExecutionLogPath);
                }
            } catch (Exception e) {
                LOG.error(
                        "Can't create the execution logs directory for the execution="
                                + StringEscapeUtils.escapeHtml4(jobExecution.getId()) + " with the path '"
                                + StringEscapeUtils.escapeHtml4(jobExecutionLogPath) + "'",
                        e);
            }

            // From here on jobCmdPrms is never null; buildCommandLine and addJobParameters rely on
            // that.
            if (jobCmdPrms == null) {
                jobCmdPrms = new HashMap<>();
            }
            if (RECOVERY_ENABLED) {
                try {
                    // A failure here only drops the resuming parameter; the run goes ahead.
                    addResumingJobParameters(jobExecution, jobCmdPrms);
                } catch (IOException e) {
                    LOG.error("The adding context parameters for resuming has failed!", e);
                }
            }

            // Filled by buildCommandLine with the temp context name and path, then attached to the
            // execution so ProcessMonitor can delete the temp file.
            Map<String, String> executionContext = new HashMap<>();

            String commandLineArray[];
            try {
                // Adds pid and client_host to jobCmdPrms before the command is built, so both
                // become --pid= and --client_host= arguments.
                beforeRunJob(jobExecution, jobCmdPrms);
                // The first build inlines the classpath unless it is longer than
                // classpathSizeThreshold. Only when the whole command is too long is it rebuilt
                // with the jar forced; the second check then logs a warning only.
                commandLineArray = buildCommandLine(job, jvmCmdParams, jobCmdPrms, contextParams, runAsUser, executionContext,
                        false);
                if (isCommandlineTooLong(commandLineArray, false)) {
                    // -- Try to pack job classpath in a JAR and rerun building command line
                    commandLineArray = buildCommandLine(job, jvmCmdParams, jobCmdPrms, contextParams, runAsUser,
                            executionContext, true);
                    // A command still too long with the classpath jar is started anyway; the
                    // operating system decides whether it runs.
                    if (isCommandlineTooLong(commandLineArray, true)) {
                        LOG.warn("Command may be too long.");
                    }
                }
            } catch (ClientServerException | RuntimeException e) {
                // NOT_FOUND marks an execution whose command could not be built, or that the plug-in or the
                // publisher refused.
                jobExecution.setJobState(JOB_EXECUTION_STATE.NOT_FOUND);
                // The exception is logged and then thrown again, so the caller still gets the
                // failure and the finally block still releases the lock.
                LOG.warn("Exception when trying to run job {} ({}): {}", StringEscapeUtils.escapeHtml4(job.getId()),
                        StringEscapeUtils.escapeHtml4(job.getName()), e.getMessage());
                throw e;
            }
            // Set before the existence check below, so a refused run still carries the temp
            // context path.
            jobExecution.setExecutionContext(executionContext);

            // Make sure job is not already deleted
            if (!jobsManager.hasIdJob(idJob)) {
                // A cleanup that ran while the command was built wins: the execution becomes
                // NOT_FOUND and the job goes back to READY_TO_DEPLOY.
                jobExecution.setJobState(JOB_EXECUTION_STATE.NOT_FOUND);
                job.setJobState(JOB_STATE.READY_TO_DEPLOY);
                msg = "Job already deleted when trying to run job " + StringEscapeUtils.escapeHtml4(job.getId()) + " ("
                        + StringEscapeUtils.escapeHtml4(job.getName());
                LOG.warn(msg);
                throw new ClientServerException(msg);
            }

            try {
                String deployedJobPath = getDeployedJobPath(job);
                String executionDirPathStr = getExecutionDirectoryFromDeployedJobPath(deployedJobPath, job);
                // The execution directory must stay under the deployed job directory, since the
                // job name is part of both paths.
                JobLimit.checkNoPathManipulationAttack(executionDirPathStr, deployedJobPath, LOG);
                File executionDirectory = new File(executionDirPathStr);
                // An absolute File is passed so the working directory does not depend on how the
                // server's own working directory resolves a relative path.
                executionDirectory = new File(executionDirectory.getAbsolutePath());
                String[] envp = getEnvironmentForJobToExecute();
                // Each array element is one argument, so spaces restored from SPACE_TEMP stay
                // inside their argument and are not split again.
                Process ps = Runtime.getRuntime().exec(commandLineArray, envp, executionDirectory);
                // update the jobExecution.
                Date startDate = new Date();
                // The process and start date are stored before the monitor starts, so state
                // queries can report a start date as soon as the response goes out.
                jobExecution.setProcess(ps);
                jobExecution.setStartDate(startDate);

                // create the process monitor.
                ProcessMonitor psMonitor = new ProcessMonitor(ps, jobExecution);

                // update the log to display the beginning of the execution.
                addJobStartedLog(jobExecution, startDate);

                // run the process monitor.
                getProcessMonitorPool().execute(psMonitor);
            } catch (Exception e) {
                // run JVM process failed.
                jobExecution.setJobState(JOB_EXECUTION_STATE.UNABLE_TO_RUN);
                // Any failure between exec and pool submission marks the execution UNABLE_TO_RUN
                // and is passed on as a ClientServerException.
                LOG.warn("Exception when trying to run job {} ({}): {}", StringEscapeUtils.escapeHtml4(job.getId()),
                        StringEscapeUtils.escapeHtml4(job.getName()), e.getMessage());
                throw new ClientServerException(e);
            }
        } finally {
            // Release the thread for execution of deployment (lock) and cleanup(unlock)
            jobsManager.releaseThreadForId(idJob, RUN_JOB);
        }
        // Returned after the finally has released the run lock, so the caller only answers the
        // client.
        return jobExecution;
    }

    /**
     * Each argument counts with one separator character: ["java", "-cp", "x.jar"] gives 5 + 4 + 6
     * = 15. The result is true when that sum passes the platform limit, and the flag only controls
     * whether a warning is logged.
     */
    boolean isCommandlineTooLong(String[] commandLineArray, boolean warnIfLimitExceeded) {
        int maxLength = EnvironmentUtils.isWindowsSystem()
                ? WINDOWS_MAX_COMMANDLINE_LENGTH
                : UNIX_MAX_COMMANDLINE_LENGTH;
        int len = 0;
        for (String c : commandLineArray) {
            len += c.length() + 1;
        }
        if (len > maxLength) {
            if (warnIfLimitExceeded) {
                LOG.warn("Command line length {} exceeds expected limit of {}.", len, maxLength);
            }
            return true;
        }
        return false;
    }

    /**
     * Protected so a subclass can add parameters. The values written here end up on the command
     * line through addJobParameters.
     */
    protected void beforeRunJob(IJobExecution jobExecution, Map<String, String> jobCmdPrms) throws ClientServerException {
        jobCmdPrms.put(JOB_CMD_PRMS_PID_KEY, jobExecution.getId());
        final InetSocketAddress remoteSocketAddress = (InetSocketAddress) getSocket().getRemoteSocketAddress();
        // The client's IP address as text, read from the connected socket.
        jobCmdPrms.put("client_host", remoteSocketAddress.getAddress().getHostAddress());
    }

    /**
     * Passes the path of the file where this execution's resuming logs go, derived from the
     * execution id.
     */
    private void addResumingJobParameters(IJobExecution jobExecution, Map<String, String> jobCmdPrms) throws IOException {
        String jobExecutionId = jobExecution.getId();
        final String resumingLogsFilePath = JobResumingLogsReader.buildResumingLogFilePath(jobExecutionId);
        jobCmdPrms.put("resuming_logs_dir_path", resumingLogsFilePath);
    }

    /**
     * Writes a "### Job STARTED at <time> (jobId=..., jobExecutionId=...) ###" line into the
     * execution's output before the monitor reads any process output, so it is the first line.
     */
    private void addJobStartedLog(IJobExecution jobExecution, Date date) throws IOException {
        addMessage(new ProcessMessage(MsgType.CORE_OUT, "### Job STARTED " + buildCommonJobLog(jobExecution, date) + " ###\n"),
                jobExecution);
    }

    /**
     * Shared middle part of the start and end lines: the formatted date followed by HTML-escaped
     * job and execution ids.
     */
    private String buildCommonJobLog(IJobExecution jobExecution, Date date) {
        return new StringBuilder().append(" at ").append(sdfLogJob.format(date.toInstant())).append(" (").append("jobId")
                .append("=").append(StringEscapeUtils.escapeHtml4(jobExecution.getJob().getId())).append(", ")
                .append("jobExecutionId").append("=").append(StringEscapeUtils.escapeHtml4(jobExecution.getId()))
                .append(")").toString();
    }

    /**
     * The end line is written after the process has ended; a write failure only logs a warning, so
     * the final job state is still set.
     */
    private void addJobEndedLog(String logJobMessage, IJobExecution jobExecution) {
        try {
            addMessage(new ProcessMessage(MsgType.CORE_OUT, logJobMessage), jobExecution);
        } catch (IOException e) {
            LOG.warn("Execution logs incomplete for execution {}: {}", StringEscapeUtils.escapeHtml4(jobExecution.getId()),
                    e.getMessage());
        }
    }

    /**
     * Static so the static loadJobs can use it; it reads the configuration on each call.
     */
    public static String getRepositoryPath() {
        return JobServerConfiguration.getRepositoryPath();
    }

    /**
     * Rebuilds the job's command from its unmodified run script. It rewrites the classpath for
     * cached libraries, swaps in the launcher, inserts JVM options before -cp, and resolves
     * $ROOT_PATH. Context values go either into a temp context file or inline, and job parameters
     * are added after them. The result is escaped for Windows, passed through
     * CommandLineHandlerClient and prefixed for run-as. Only script lines whose first token
     * contains "java" or "perl" count, and when several do, the last one gives the returned array.
     * A missing or empty script removes the job from the table and throws.
     */
    private String[] buildCommandLine(Job job, List<String> jvmCmdParams, Map<String, String> jobCmdPrms,
            Map<String, String> contextParams, String runAsUser, Map<String, String> executionContext,
            boolean forceGenClasspathJar) throws ClientServerException {
        // jobCmdPrms can't be null here (if null, it is assigned to an HashMap before (method runJob))
        // Build the run command line to run the job.
        //
        if (contextParams == null) {
            // A local empty map, so the isEmpty and containsKey calls below need no null checks;
            // the caller's null is not changed.
            contextParams = new HashMap<String, String>();
        }

        String[] commandArray = null;
        // For job "MyJob" on Linux, the script inside the archive is "MyJob_run.sh" and its copy
        // on disk is "MyJob_run_unmodified.sh".
        String fileNameNoExtension = getRunFileNameNoExtension(job);
        String extension;
        // Only Windows, Linux/Unix and macOS are handled; any other system fails with
        // UnsupportedOperationException, which runJob's catch reports as a failed build.
        if (EnvironmentUtils.isWindowsSystem()) {
            extension = Extension.BAT.getSuffix();
        } else if (EnvironmentUtils.isLinuxUnixSystem() || EnvironmentUtils.isMacOsSytem()) {
            extension = Extension.SH.getSuffix();
        } else {
            throw new UnsupportedOperationException("Environment System not supported !");
        }

        String deployedJobPath;
        try {
            deployedJobPath = getDeployedJobPath(job);
        } catch (IOException e) {
            throw new ClientServerException(e);
        }
        String executionDirectory = getExecutionDirectoryFromDeployedJobPath(deployedJobPath, job);

        String scriptFileNameInZip = fileNameNoExtension + extension;

        Path scriptJobLauncherUnmodifiedPath = Paths
                .get(executionDirectory + "/" + addSuffixUnmodified(scriptFileNameInZip));

        StringBuilder sbJvmCmdPrms = new StringBuilder();
        // Each JVM option becomes " " plus the option with its inner spaces turned into
        // SPACE_TEMP. ["-Xmx1G", "-Dk=a b"] gives " -Xmx1G -Dk=a!#TALEND_SPACE_TEMP#!b", which is
        // later split into two arguments.
        if (jvmCmdParams != null) {
            for (String jvmCmdPrm : jvmCmdParams) {
                if (jvmCmdPrm != null) {
                    sbJvmCmdPrms.append(" ");
                    sbJvmCmdPrms.append(jvmCmdPrm.trim().replace(" ", SPACE_TEMP));
                }
            }
        }
        // The symbol ’!#TALEND_SPACE_TEMP#!’ means a space character ’ ’ and it is only used for command
        // line
        // parameters

        final String cmdParamsStr = sbJvmCmdPrms.toString();
        List<String> unmodifiedScriptLines = null;

        try {
            // Computed first so the path check runs before any file is read.
            String archiveJobPath = getArchiveJobFile(job);
            // The copy made at deploy time is preferred. When it is missing, the script is read
            // from the kept archive and the copy is written, so later runs skip the archive.
            if (Files.exists(scriptJobLauncherUnmodifiedPath)) {
                unmodifiedScriptLines = Files.readAllLines(scriptJobLauncherUnmodifiedPath);
                if (unmodifiedScriptLines == null || unmodifiedScriptLines.size() <= 0) {
                    throw new ClientServerException("File '" + scriptJobLauncherUnmodifiedPath + "' should not be empty");
                }
            } else {
                unmodifiedScriptLines = new Unzipper(archiveJobPath).getContentLines(scriptFileNameInZip);
                if (unmodifiedScriptLines == null || unmodifiedScriptLines.size() <= 0) {
                    throw new ClientServerException("Could not get " + scriptFileNameInZip + " from '" + archiveJobPath + "'");
                }
                writeUnmodifiedScript(scriptJobLauncherUnmodifiedPath, unmodifiedScriptLines);
            }

            if (LOG.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Job execution script read from archive file stored when job was deployed\n");
                for (String line : unmodifiedScriptLines) {
                    sb.append(line).append("\n");
                }
                sb.append("\n");
                LOG.debug("{}", sb);
            }
        } catch (Exception e) {
            // On any read failure, the message lists files under the archive and repository roots
            // whose path contains the job id, 10 and 3 levels deep, and the job is dropped from
            // the table so it has to be deployed again.
            final String archiveJobsPath = JobServerConfiguration.getArchiveJobsPath();
            final String archiveJobFile = archiveJobsPath + "/" + job.getProjectName() + "_" + job.getName() + "_"
                    + job.getId() + ".zip";
            final String msg = "Error reading job archive file at " + archiveJobFile + " : " + e.getMessage()
                    + "\nArchive content for job " + job.getProjectName() + " " + job.getName() + " " + job.getId()
                    + " is\n" + dumpDir(archiveJobsPath, job.getId(), 10) + "\nRepository content for job "
                    + job.getProjectName() + " " + job.getName() + " " + job.getId() + " is\n"
                    + dumpDir(getRepositoryPath(), job.getId(), 3);

            LOG.warn("{} Job deployment is corrupt, removing {} from Job table", StringEscapeUtils.escapeHtml4(msg),
                    StringEscapeUtils.escapeHtml4(job.getId()));
            jobsManager.removeIdJob(job.getId());
            throw new ClientServerException(msg, e);
        }

        // The crcMap file in the deployed job maps a library CRC to a jar name. Its presence
        // decides whether classpath entries are pointed at the shared library cache.
        String crcMapPath = deployedJobPath + "/crcMap";
        List<String> contentLines;
        if (isNeedAddLibsPath(crcMapPath)) {
            // Read with StringObjectInputStream, which accepts only HashMap and String classes, so
            // the file cannot bring in any other type.
            try (FileInputStream crcMapInputStream = new FileInputStream(crcMapPath);
                    ObjectInputStream ois = createStringObjectInputStream(crcMapInputStream)) {
                @SuppressWarnings("unchecked")
                Map<String, String> crcMap = (Map<String, String>) ois.readObject();
                contentLines = processClasspath(unmodifiedScriptLines, crcMap, job, forceGenClasspathJar, executionDirectory);
            } catch (Exception e) {
                throw new ClientServerException(e);
            }
        } else {
            try {
                contentLines = processClasspath(unmodifiedScriptLines, new HashMap<String, String>(), job, forceGenClasspathJar,
                        executionDirectory);
            } catch (Exception e) {
                throw new ClientServerException(e);
            }
        }

        // Built once, outside the line loop, and added to the front after escaping and rewriting;
        // it is null when no user is impersonated.
        final String runAsPrefixCommand = RunAsUserUtils.buildRunAsPrefixCommand(runAsUser, this.isSudoSuMode);

        // Temp context files are used only with secure contexts on, a job of version 7.2 or later,
        // and at least one context value.
        boolean createTempProperties = this.isSecureContexts && !isOldVersion(job) && !contextParams.isEmpty();
        boolean isPassThrough = false;
        // When the pass-through parameter is "true" and the job is 7.2 or later, a temp file is
        // used even without secure contexts, and values go in without unescaping. The key is
        // always removed so it never reaches the job as an argument.
        if (jobCmdPrms != null && jobCmdPrms.containsKey(RemoteConstants.getContextPassthroughProperty())) {
            if (!isOldVersion(job) && "true".equalsIgnoreCase(jobCmdPrms.get(RemoteConstants.getContextPassthroughProperty()))) {
                createTempProperties = true;
                isPassThrough = true;
            }
            jobCmdPrms.remove(RemoteConstants.getContextPassthroughProperty());

        }
        LOG.debug("Flag createTempProperties = {}", createTempProperties);

        if (contentLines.size() > 0) {
            // Each line is trimmed and tested on its first space-separated token only; comment or
            // set lines whose first token lacks "java"/"perl" are skipped.
            for (String contentLine : contentLines) {
                String commandLine = contentLine.trim();
                String[] split = commandLine.split(" ");
                // jump to the next line as soon as a java or perl command is not detected
                String firstPart = split[0];
                int indexOfJava = firstPart.indexOf("java");
                int indexOfPerl = firstPart.indexOf("perl");
                boolean isJava = indexOfJava != -1;
                boolean isPerl = indexOfPerl != -1;
                if (!isJava && !isPerl) {
                    continue;
                }

                // find the JVM to use !
                if (JOB_LAUNCHER_BINARY_FILE_PATH != null) {
                    // Spaces in the launcher path are protected the same way as option values.
                    // "C:\Program Files\jre\bin\java" stays one argument after the final split.
                    String jobLauncherBinaryFilePathLocal = JOB_LAUNCHER_BINARY_FILE_PATH.replace(" ", SPACE_TEMP);
                    // Drops the script's first token and the space after it, keeping the rest of
                    // the line after the launcher.
                    commandLine = jobLauncherBinaryFilePathLocal + " " + commandLine.substring(firstPart.length() + 1);
                }

                if (isJava) {
                    // JVM options are inserted right before " -cp ": "java -Xms256M -cp a.jar
                    // Main" with " -Dx=1" becomes "java -Xms256M -Dx=1 -cp a.jar Main".
                    int cpIndex = commandLine.indexOf(" -cp ");
                    if (cpIndex != -1) {
                        commandLine = commandLine.substring(0, cpIndex) + cmdParamsStr
                                + commandLine.substring(cpIndex);
                        // $ROOT_PATH in the script is replaced by the execution directory with its
                        // spaces protected, so the classpath is absolute at run time.
                        String executionDirectoryWithTempSpaces = executionDirectory.replace(" ", SPACE_TEMP);
                        // replace the symbol "$ROOT_PATH" by the executionDirectory. This symbol was necessary to set the
                        // rootPath in the classpath of the command line.
                        commandLine = commandLine.replace(D_ROOT_PATH, executionDirectoryWithTempSpaces);
                    } else {
                        LOG.warn(
                                "Can't introduce JVM parameters into command because of -cp not found into script of job '"
                                        + StringEscapeUtils.escapeHtml4(job.getName()) + "'");
                    }
                }

                // create temp context property file
                if (createTempProperties) {
                    // On success jobCmdPrms gets context=<temp name>, and the line loses the
                    // overridden --context_param entries and points --context= at the temp file.
                    // On failure the flag is cleared, so this and later lines fall back to inline
                    // --context_param values.
                    boolean ok = createTempContextPath(job, commandLine, jobCmdPrms, contextParams, executionDirectory,
                            executionContext, isPassThrough);
                    if (ok) {
                        // remove the context parameters, we will use the context file for them
                        String cmdLine = removeContextParams(commandLine, contextParams);
                        commandLine = replaceConfiguredContext(cmdLine, executionContext.get(TEMP_CONTEXT_NAME));
                    } else {
                        createTempProperties = false;
                    }
                }

                // add the parameters and return the commandArray.
                commandArray = addJobParameters(commandLine, jobCmdPrms, createTempProperties, contextParams);
            }

            if (commandArray != null) {
                // Escapes inside each argument; it has no effect outside Windows.
                escapeCharactersForRuntimeExecCommandArray(commandArray);

                commandArray = CommandLineHandlerClient.rewriteCommandLine(commandArray, job.getName(), deployedJobPath);
                // The prefix is added after the rewrite so CommandLineHandlerClient sees the job's
                // own command.
                if (runAsPrefixCommand != null) {
                    commandArray = RunAsUserUtils.insertRunAsPrefixCommand(runAsPrefixCommand, commandArray, executionDirectory);
                }
                return commandArray;
            } else {
                // Reached when no script line started with a java or perl command.
                throw new ClientServerException("Command line invalid in job launcher '" + scriptJobLauncherUnmodifiedPath
                        + "'");
            }
        } else {
            throw new ClientServerException("Command line empty in job launcher '" + scriptJobLauncherUnmodifiedPath + "'");
        }
    }

    /**
     * Synchronized on this connection only. Files.createFile fails when the file already exists,
     * so a copy written first by another connection raises an error that buildCommandLine reports.
     */
    private synchronized void writeUnmodifiedScript(Path scriptJobLauncherUnmodifiedPath, List<String> unmodifiedScriptLines)
            throws IOException {
        Files.createFile(scriptJobLauncherUnmodifiedPath);
        Files.write(scriptJobLauncherUnmodifiedPath, unmodifiedScriptLines);
    }

    /**
     * Execution directory "<deployed>/<jobName>", using the platform separator: "/repo/P_J_42" and
     * "J" give "/repo/P_J_42/J".
     */
    private static String getExecutionDirectoryFromDeployedJobPath(final String deployedJobPath, final Job job) {
        return deployedJobPath + File.separator + job.getName();
    }

    protected static String getRunFileNameNoExtension(final Job job) {
        return job.getName() + RUN_FILENAME_SUFFIX;
    }

    /**
     * Drops from the line the --context_param groups whose key is in contextParams, since those
     * values are now in the temp context file. A group is a --context_param token and the tokens
     * up to the next one. From the first group on, isContextArea stays true, so other tokens are
     * kept only inside a group. The last token is always added after the loop. Example: "java -cp
     * x M --context_param a=1 --context_param b=2 --context=D" with contextParams {a} gives "java
     * -cp x M --context_param b=2 --context=D".
     */
    private static String removeContextParams(String commandLine, Map<String, String> contextParams) {

        String[] split = commandLine.split(" ");

        StringJoiner joiner = new StringJoiner(" ");

        boolean isContextArea = false;
        // Stops one short of the end; the last token is added after the loop.
        for (int i = 0; i < split.length - 1; i++) {

            String param = split[i];

            if (param.startsWith(CONTEXT_PARAMETER_NAME)) {
                isContextArea = true;
                StringJoiner paramJoiner = new StringJoiner(" ");
                paramJoiner.add(param);
                // Collects the tokens of one group, so a value split by the space before its key
                // ("--context_param", "a=1") joins back into "--context_param a=1".
                for (i++; i < split.length - 1; i++) {
                    String part = split[i];
                    if (part.startsWith(CONTEXT_PARAMETER_NAME)) {
                        break;
                    }
                    paramJoiner.add(part);
                }
                String contextParam = paramJoiner.toString();
                int eqIndex = contextParam.indexOf("=");

                if (eqIndex >= 0) {
                    // Skips "--context_param" plus the one following space to take the key:
                    // "--context_param a=1" gives "a". A group without "=" is dropped.
                    String key = contextParam.substring(CONTEXT_PARAMETER_NAME.length() + 1, eqIndex).trim();
                    if (!contextParams.containsKey(key)) {
                        joiner.add(contextParam);
                    }
                }
                // The inner loop stopped on the next --context_param token; stepping back one lets
                // the outer i++ land on it again.
                i = i - 1;
            }

            if (!isContextArea) {
                joiner.add(param);
            }
        }

        // add last part which is never added by loop
        joiner.add(split[split.length - 1]);
        return joiner.toString();
    }

    /**
     * Picks the base context file. First it looks for "<context>.properties" where context comes
     * from the job parameters; otherwise it looks for the file named by the script's --context=
     * token. It returns null when neither exists or no contexts directory is found.
     */
    private File readConfiguredContext(Job job, Map<String, String> jobCmdPrms, String commandLine,
            String executionDirectory) {
        String contextName = contextName(jobCmdPrms);

        String contextNameFromCommandline = "";
        // Only the first --context= token is used; a line without one leaves the name empty, which
        // matches no file.
        String[] split = commandLine.split(" ");
        for (String param : split) {
            if (param.startsWith(CONTEXT_PARAMETER)) {
                contextNameFromCommandline = param.substring(CONTEXT_PARAMETER.length());
                break;
            }
        }

        File[] contexts = findContextFiles(new File(executionDirectory), job);
        if (contexts != null) {
            if (!contextName.isEmpty()) {
                for (File contextFile : contexts) {
                    if (contextFile.getName().equals(contextName + ".properties")) {
                        return contextFile;
                    }
                }
                LOG.warn("Configured context file for context {} not found below {} use {} instead.",
                        StringEscapeUtils.escapeHtml4(contextName), StringEscapeUtils.escapeHtml4(executionDirectory),
                        StringEscapeUtils.escapeHtml4(contextNameFromCommandline));
            }
            for (File contextFile : contexts) {
                if (contextFile.getName().equals(contextNameFromCommandline + ".properties")) {
                    return contextFile;
                }
            }
        }
        return null;
    }

    /**
     * Replaces every --context=<name> token with --context=<tempContextName>; other tokens are
     * kept in order.
     */
    private static String replaceConfiguredContext(String commandLine, String tempContextName) {
        StringJoiner newCommandLine = new StringJoiner(" ");
        String[] split = commandLine.split(" ");
        for (String param : split) {
            if (param.startsWith(CONTEXT_PARAMETER)) {
                newCommandLine.add(CONTEXT_PARAMETER + tempContextName);
            } else {
                newCommandLine.add(param);
            }
        }

        return newCommandLine.toString();
    }

    /**
     * Strips the directory and the 11-character ".properties" suffix:
     * "/x/contexts/Default_123.properties" gives "Default_123". The path must end in
     * ".properties".
     */
    private static String contextFromFilename(String path) {
        int index = path.lastIndexOf(File.separator) + 1;
        return path.substring(index, path.length() - 11);
    }

    /**
     * Writes the merged properties to a new file in the job's contexts directory, named from the
     * base context plus a random part, e.g. "Default_<random>.properties", and returns its
     * absolute path. Returns "" when the directory is missing or writing fails; the caller treats
     * "" as failure.
     */
    private String saveContext(Job job, String executionDirectory, Properties context, File baseContext) {
        File contextDir = findContextDirectory(new File(executionDirectory), jobNameVersion(job));
        String path = "";
        if (contextDir == null) {
            LOG.error("Context files directory not found below {}", StringEscapeUtils.escapeHtml4(executionDirectory));
        } else {
            String name = baseContext.getName();
            name = name.substring(0, name.length() - ".properties".length());
            try {
                File tempFile = File.createTempFile(name + "_", ".properties", contextDir);
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    context.store(fos, "context parameter file");
                }
                path = tempFile.getAbsolutePath();
            } catch (IOException e) {
                LOG.error("Error saving temporary context file at {}", contextDir.getAbsolutePath());
            }
        }
        return path;
    }

    /**
     * Depth-first search for the contexts directory. In the top-level call jobNameVersion is set,
     * so a "contexts" directory is accepted only inside a subdirectory whose name equals
     * jobNameVersion ignoring case, or inside a "config" subtree. Those recursions pass null,
     * which makes any "contexts" directory match. "src" directories are never searched. The first
     * match in listing order is returned, or null.
     */
    private File findContextDirectory(File file, String jobNameVersion) {
        if (file.isDirectory()) {
            if (jobNameVersion == null && CONTEXT_DIR_NAME.equals(file.getName())) {
                return file;
            }
            File configContextDir = null;
            File contextDir = null;
            for (File subFile : file.listFiles()) {
                if (!subFile.getName().equals("src")) {
                    if (subFile.getName().equals("config")) {
                        configContextDir = findContextDirectory(subFile, null);
                    } else {
                        if (subFile.getName().equalsIgnoreCase(jobNameVersion)) {
                            contextDir = findContextDirectory(subFile, null);
                        } else {
                            contextDir = findContextDirectory(subFile, jobNameVersion);
                        }
                    }
                    if (contextDir != null) {
                        return contextDir;
                    }
                    if (configContextDir != null) {
                        return configContextDir;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty array, when no contexts directory exists; readConfiguredContext
     * checks for that.
     */
    private File[] findContextFiles(File file, Job job) {
        File contextDir = findContextDirectory(file, jobNameVersion(job));
        if (contextDir != null) {
            return contextDir.listFiles();
        }
        return null;
    }

    /**
     * Reads the context name from job parameters, which createTempContextPath later overwrites
     * with the temp name.
     */
    private static String contextName(Map<String, String> jobCmdPrms) {
        if (jobCmdPrms.containsKey("context")) {
            return jobCmdPrms.get("context");
        }
        return "";
    }

    /**
     * Context values are passed as command line parameters to the job launcher. This could potentially make the command
     * line very long but worse than that, it allows passwords to be seen in the command line.
     *
     *
     * This method creates a temporary properties file from the paramater list and the built-in job properties file and
     * returns the path for use on the command line. The commandline will not include any context parameters from the
     * list (except for setting the context name).
     *
     * @return true if the temporary context file was written
     */
    private boolean createTempContextPath(Job job, String commandLine, Map<String, String> jobCmdPrms,
            Map<String, String> contextParams, String executionDirectory, Map<String, String> executionContext,
            boolean isPassThrough) {
        // Without a base context file the temp file is not written, and the caller keeps context
        // values inline.
        File baseContext = readConfiguredContext(job, jobCmdPrms, commandLine, executionDirectory);
        if (baseContext == null) {
            LOG.info("Default context file for context {} not found below {}",
                    StringEscapeUtils.escapeHtml4(contextName(jobCmdPrms)), StringEscapeUtils.escapeHtml4(executionDirectory));
            return false;
        }
        Properties contextProps = new Properties();
        // The original context name is put in before the file is loaded, so a key of the same name
        // in the base file replaces it, while a value from contextParams is refused with a
        // warning.
        if (!ORIGINAL_CONTEXT_PROPERTY_NAME.isEmpty()) {
            String contextName = baseContext.getName();
            contextName = contextName.substring(0, contextName.length() - ".properties".length());
            if (contextParams != null && contextParams.containsKey(ORIGINAL_CONTEXT_PROPERTY_NAME)) {
                LOG.warn("Context property {} already defined, cannot set to {}", ORIGINAL_CONTEXT_PROPERTY_NAME, contextName);
            } else {
                contextProps.put(ORIGINAL_CONTEXT_PROPERTY_NAME, contextName);
            }
        }

        // Values in the base file come first, and the client's context values loaded after them
        // override keys that match.
        try (InputStream inputStream = new FileInputStream(baseContext)) {
            contextProps.load(inputStream);
        } catch (Exception e) {
            LOG.debug("Error reading context file.", e);
            return false;
        }
        if (contextParams != null) {
            for (Entry<String, String> property : contextParams.entrySet()) {
                if (property.getKey() == null || property.getValue() == null) {
                    continue;
                }
                // Client values go through Java unescaping, when configured, only outside
                // pass-through: "a\\tb" becomes a tab between a and b; pass-through values are
                // written as received.
                if (!isPassThrough && JobServerConfiguration.isUnescapeContexts()) {
                    contextProps.put(property.getKey(), StringEscapeUtils.unescapeJava(property.getValue()));
                } else {
                    contextProps.put(property.getKey(), property.getValue());
                }
            }
        }
        final String tempContextPath = saveContext(job, executionDirectory, contextProps, baseContext);
        if (tempContextPath != null && !tempContextPath.isEmpty()) {
            LOG.debug("Writing temp context to file {}", StringEscapeUtils.escapeHtml4(tempContextPath));
            String tempContextName = contextFromFilename(tempContextPath);
            // Putting the temp name under "context" makes addJobParameters emit --context=<temp
            // name>, which the job resolves to the file just written.
            jobCmdPrms.put("context", tempContextName);
            // The path is kept so ProcessMonitor can delete the file after the process exits; the
            // name is used to rewrite --context= in the command line.
            executionContext.put(TEMP_CONTEXT_NAME, tempContextName);
            executionContext.put(TEMP_CONTEXT_PATH, tempContextPath);
            return true;
        }
        LOG.warn("Could not save temporary context. Will use default context {}", baseContext);
        return false;
    }

    /**
     * Creates a jar containing a manifest with the given classpath, unless the jar already exists.
     *
     * @param classpath
     * @param classpathJarPath
     */
    private boolean createClasspathJarIfNotExists(String classpath, String classpathJarPath) {
        // An existing jar is reused as is; its manifest is not compared with the classpath being
        // requested. Returns false only when no jar exists after the attempt, and processClasspath
        // then inlines the classpath.
        File classpathJar = new File(classpathJarPath);
        if (classpathJar.exists()) {
            return true;
        }
        final Manifest mf = createManifest(classpath);
        return writeClassPathJar(mf, classpathJar);
    }

    /**
     * Writes the jar to a temp file next to the target, then renames it to the target.
     *
     * @param mf
     * @param classpathJar
     * @return true if the classpath jar exists afterwards
     */
    private boolean writeClassPathJar(Manifest mf, File classpathJar) {
        final File tempFile;
        try {
            // The temp file is created in the target's own directory, so the later renameTo stays
            // on one file system and the final name appears only once the jar is complete.
            tempFile = File.createTempFile(CLASSPATH_JAR, ".tmp", classpathJar.getParentFile());

        } catch (IOException | SecurityException e) {
            LOG.error("Error creating temp classpathJar file for : '" + classpathJar.getPath() + "'", e);
            return classpathJar.exists();
        }

        LOG.debug("Writing classpathJar in : '{}'", tempFile.getPath());
        try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
            // The manifest is written by the JarOutputStream constructor, so closing right away
            // leaves a valid jar with only a manifest.
            final JarOutputStream jarOutputStream = new JarOutputStream(fileOutputStream, mf);
            jarOutputStream.close();

        } catch (IOException | SecurityException ex) {
            LOG.error("Error creating classpath jar tmp in : '" + tempFile.getPath() + "'", ex);
            // The broken temp jar is not renamed to the classpath jar.
            tempFile.delete();
            return classpathJar.exists();
        }

        try {
            LOG.debug("Renaming to : '{}'", classpathJar.getPath());
            // When the rename fails, the temp file is removed. Success is then judged by whether
            // the target exists, which covers another process creating it at the same time.
            final boolean renameSuccess = tempFile.renameTo(classpathJar);

            if (renameSuccess) {
                LOG.debug("ClassPathJar created here : '{}'", classpathJar.getPath());
                return true;
            } else {
                Files.deleteIfExists(tempFile.toPath());
                return classpathJar.exists(); // maybe several process race
            }
        } catch (IOException | SecurityException ex) {
            LOG.error("Error creating classpath jar tmp in : '" + tempFile.toPath() + "'", ex);
            return classpathJar.exists(); // maybe several process race
        }
    }

    /**
     * Builds the manifest whose Class-Path replaces the -cp value. The Class-Path is space
     * separated, so platform path separators become spaces:
     * "$ROOT_PATH/lib/a.jar:$ROOT_PATH/lib/b.jar" on Linux gives "./lib/a.jar ./lib/b.jar".
     * Class-Path entries are resolved relative to the jar, which sits in the execution directory,
     * so $ROOT_PATH becomes ".".
     */
    private static Manifest createManifest(String classpath) {
        classpath = classpath.replace(File.pathSeparatorChar, ' ');
        if (classpath.contains(D_ROOT_PATH)) {
            classpath = classpath.replace(D_ROOT_PATH, ".");
        }

        final Manifest mf = new Manifest();
        // A manifest without Manifest-Version is not written out by java.util.jar, so this
        // attribute is set first.
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, classpath);
        LOG.debug("ClassPath added to manifest : '{}'", classpath);
        return mf;
    }

    /**
     * Delete the runAsUser from the hash map parameters and return the os username for run as..
     * 
     * @param jobCmdPrms
     * @param runAsUserValidationRegexp
     * @param runAsAllowlist
     * @return the runAsUser.
     */
    private String getAndVerifyOsUser(final Map<String, String> jobCmdPrms, String runAsUserValidationRegexp,
            List<String> runAsAllowlist) throws ClientServerException {
        // The user comes from the client's job parameters and is removed from them. A runAsUser
        // JVM property on the server replaces it. Either way the result must pass
        // RunAsUserUtils.verifyOsUser, whose error is rethrown as ClientServerException.
        String runAsUser = null;
        if (jobCmdPrms != null) {
            runAsUser = jobCmdPrms.remove(RUN_AS_USER);
        }
        String runAsUserJvmArg = System.getProperty(RUN_AS_USER);
        if (runAsUserJvmArg != null) {
            runAsUser = runAsUserJvmArg;
        }
        try {
            RunAsUserUtils.verifyOsUser(runAsUser, runAsUserValidationRegexp, runAsAllowlist);
        } catch (Exception e) {
            throw new ClientServerException(e);
        }

        return runAsUser;
    }

    /**
     * on Windows/dos system, add a '\' to every \ and " detected in the commandLine.
     * 
     * @param commandArray
     */
    private void escapeCharactersForRuntimeExecCommandArray(final String[] commandArray) {
        // Backslash is escaped before the double quote. Otherwise the backslash added in front of
        // each quote would be doubled in the second pass: C:\a "b" becomes C:\\a \"b\".
        final String[] commandArrayCharactersToEscape = {"\\", "\""};

        if (EnvironmentUtils.isWindowsSystem()) {
            for (int i = 0; i < commandArray.length; i++) {
                String command = commandArray[i];
                // The "%*" argument is left as it is.
                if (command.equals("%*")) {
                    continue;
                }
                command = processEscapingCharacters(commandArrayCharactersToEscape, "\\", command);
                commandArray[i] = command;
            }
        }
    }

    /**
     * Prefixes each listed character with the escaping character, one character kind at a time, in
     * the order given.
     */
    private String processEscapingCharacters(final String[] charactersToEscape, final String escapingCharacter,
            String command) {
        for (String characterToEscape : charactersToEscape) {
            command = command.replace(characterToEscape, escapingCharacter + characterToEscape);
        }
        return command;
    }

    /**
     * Appends the values to the command line and splits it into the argument array. Context values
     * become " --context_param key=value" unless they went to a temp file. Each job parameter
     * becomes " --key=value"; if " --key=" is already on the line, the old value is replaced in
     * place. Null values are skipped. Spaces inside values are protected with SPACE_TEMP until the
     * split and restored afterwards.
     */
    private String[] addJobParameters(String commandLine, final Map<String, String> jobCmdPrms,
            boolean useContextProperties, Map<String, String> contextParams) {
        StringBuilder commandLineSb = new StringBuilder(commandLine);

        // Insert the parameters into the commandLine string.
        // add the contexts
        if (!useContextProperties && contextParams != null && contextParams.size() > 0) {
            // Map order decides argument order; a HashMap gives no fixed order.
            for (final Entry<String, String> entry : contextParams.entrySet()) {
                final String value = entry.getValue();
                if (value != null) {
                    // add the " --context_param " symbol for the parameter.
                    commandLineSb.append(" " + CONTEXT_PARAMETER_NAME);
                    commandLineSb.append(" ");
                    commandLineSb.append(entry.getKey());
                    // add the "=" symbol.
                    commandLineSb.append("=");
                    // mark the spaces inside the value with the temp space symbol
                    String retValue = value.replace(" ", SPACE_TEMP);
                    commandLineSb.append(retValue);
                }
            }
        }

        if (jobCmdPrms != null && jobCmdPrms.size() > 0) {
            for (final Entry<String, String> entry : jobCmdPrms.entrySet()) {
                final String value = entry.getValue();
                // parameters with a null value are ignored.
                if (value != null) {
                    // add the " --" symbol for the parameter.
                    String parameterSymbol = " --" + entry.getKey() + "=";
                    // A value "New York" becomes one argument "--city=New York" after the split
                    // below.
                    String retValue = value.replace(" ", SPACE_TEMP);

                    // check if the parameter exist in the commandLine
                    int idxKeyPart = commandLineSb.indexOf(parameterSymbol);
                    // The existing value is taken as the text up to the next space and replaced
                    // only when a space follows it. "--context=Default --x=1" with context "Temp"
                    // gives "--context=Temp --x=1".
                    if (idxKeyPart != -1) {
                        // parameter already exist => replace the old value by the new.
                        String str = commandLineSb.substring(idxKeyPart + parameterSymbol.length(),
                                commandLineSb.length());
                        int idxEndOfValue = str.indexOf(" ");
                        if (idxEndOfValue != -1) {
                            String oldValue = str.substring(0, idxEndOfValue);
                            String wholePramater = parameterSymbol + oldValue;
                            int idxWholePramater = commandLineSb.indexOf(wholePramater);
                            if (idxWholePramater != -1) {
                                commandLineSb.replace(idxWholePramater, idxWholePramater + wholePramater.length(),
                                        parameterSymbol + retValue);
                            }
                        }

                    } else {
                        commandLineSb.append(parameterSymbol);
                        commandLineSb.append(retValue);
                    }
                }
            }
        }

        commandLine = commandLineSb.toString();

        // Splitting on single spaces means each space left unprotected separates arguments; the
        // loop then turns SPACE_TEMP back into real spaces inside each element.
        String[] commandArray = commandLine.split(" ");
        for (int i = 0; i < commandArray.length; i++) {
            commandArray[i] = commandArray[i].replace(SPACE_TEMP, " ");
        }
        return commandArray;
    }

    /**
     * Rewrites the -cp and -libjars values of each script line so libraries listed in crcMap point
     * into the shared cache. Lines without these options are copied unchanged. The classpath is
     * packed into classpath.jar when it is forced, or when it is longer than
     * classpathSizeThreshold once $ROOT_PATH is expanded. A failed jar keeps the expanded
     * classpath inline.
     */
    private List<String> processClasspath(final List<String> tempLines, final Map<String, String> crcMap, Job job,
            boolean forceGenClasspathJar, String executionDirectory) throws IOException {
        List<String> contentLines = new ArrayList<String>();
        // check if the classpath and tag are presents in the job. do the same thing for other field if
        // necessary.
        for (String line : tempLines) {
            // Each option's value is the next non-empty token, so extra spaces between "-cp" and
            // its value are skipped.
            String classpathOptionStr = "-cp";
            String libJarsStr = "-libjars";
            String[] splitCommand = line.split(" ");
            boolean nextIsClasspathValue = false;
            boolean nextIsLibJarsValue = false;
            String classpathValue = null;
            String libPathValue = null;
            for (String tokenCmd : splitCommand) {
                if (nextIsClasspathValue) {
                    if (tokenCmd.length() > 0) {
                        classpathValue = tokenCmd;
                        nextIsClasspathValue = false;
                        continue;
                    }
                } else {
                    if (tokenCmd.equals(classpathOptionStr)) {
                        nextIsClasspathValue = true;
                    }
                }
                if (nextIsLibJarsValue) {
                    if (tokenCmd.length() > 0) {
                        libPathValue = tokenCmd;
                        nextIsLibJarsValue = false;
                    }
                } else {
                    if (tokenCmd.equals(libJarsStr)) {
                        nextIsLibJarsValue = true;
                    }
                }
            }
            if (classpathValue != null) {
                // With an empty crcMap, addLibsPath rebuilds the same value. A value that mixes
                // separators is split on the last kind it checks, so the text may change.
                String newClasspathValue = addLibsPath(classpathValue, crcMap);
                String deployedJobPath = getDeployedJobPath(job);
                // Same location that createManifest assumes: <deployed>/<jobName>/classpath.jar,
                // next to the entries that "." refers to.
                String classpathJarPath = deployedJobPath + File.separator + job.getName() + File.separator + CLASSPATH_JAR;
                JobLimit.checkNoPathManipulationAttack(classpathJarPath, deployedJobPath, LOG);

                if (forceGenClasspathJar) {
                    if (!createClasspathJarIfNotExists(newClasspathValue, classpathJarPath)) {
                        line = line.replace(classpathValue, newClasspathValue);
                    } else {
                        line = line.replace(classpathValue, CLASSPATH_JAR);
                    }
                } else if (classPathLength(newClasspathValue, executionDirectory) > this.classpathSizeThreshold) {
                    // The threshold compares the length with $ROOT_PATH expanded, because that is
                    // the length the process will see.
                    if (!createClasspathJarIfNotExists(newClasspathValue, classpathJarPath)) {
                        line = line.replace(classpathValue, newClasspathValue);
                    } else {
                        line = line.replace(classpathValue, CLASSPATH_JAR);
                    }
                } else {
                    // String.replace swaps every occurrence of the old value on the line, not only
                    // the one after -cp.
                    line = line.replace(classpathValue, newClasspathValue);
                }
            }
            if (libPathValue != null) {
                String newLibPathValue = addLibsPath(libPathValue, crcMap);
                line = line.replace(libPathValue, newLibPathValue);
            }
            contentLines.add(line);
        }
        return contentLines;
    }

    /**
     * Example: "$ROOT_PATH/a.jar" with directory "/repo/P_J_42/J" counts as 20 characters.
     */
    private int classPathLength(String classpath, String executionDirectory) {
        classpath = classpath.replace(D_ROOT_PATH, executionDirectory);
        return classpath.length();
    }

    /**
     * Picks the separator by checking ":" then ";" then ",", the last match winning, so a comma
     * beats a semicolon and a semicolon beats a colon. Each entry is passed through adaptLibPaths
     * for every crcMap pair, and the entries are joined again with the chosen separator. A value
     * with none of these characters is split on "," into a single entry.
     */
    private String addLibsPath(String classpathValue, Map<String, String> crcMap) {
        String classpathSeparator = ",";
        if (classpathValue.contains(":")) {
            classpathSeparator = ":";
        }
        if (classpathValue.contains(";")) {
            classpathSeparator = ";";
        }
        if (classpathValue.contains(",")) {
            classpathSeparator = ",";
        }
        // The separator is used as a regular expression, but none of ":", ";" or "," has a special
        // meaning there.
        String[] splitClasspathValue = classpathValue.split(classpathSeparator);

        for (Map.Entry<String, String> entry : crcMap.entrySet()) {

            for (int i = 0; i < splitClasspathValue.length; i++) {
                splitClasspathValue[i] = adaptLibPaths(splitClasspathValue[i], entry);
            }

        }
        StringBuilder newClasspathValue = new StringBuilder();
        boolean isFirstIteration = true;
        for (String classpathToken : splitClasspathValue) {
            if (!isFirstIteration) {
                newClasspathValue.append(classpathSeparator);
            }
            isFirstIteration = false;
            newClasspathValue.append(classpathToken);
        }
        return newClasspathValue.toString();
    }

    /**
     * Points one classpath entry at the cached copy of the jar keyed by crc. "../lib/foo.jar"
     * becomes "../../../cache/lib/<crc>/foo.jar", a Perl-style "$ROOT_PATH/foo.jar" becomes
     * "$ROOT_PATH/../../../cache/lib/<crc>/foo.jar", and a bare "foo.jar" gets the same relative
     * cache path. Other entries are returned unchanged.
     */
    private String adaptLibPaths(String classpathToken, Map.Entry<String, String> entry) {
        String jarName = entry.getValue();
        String crc = entry.getKey();
        String libStringFinder = "../lib/" + jarName;
        // A substring test, so the Java form also matches when "../lib/foo.jar" is preceded by
        // other path segments.
        if (classpathToken.contains(libStringFinder)) {
            // manage java specified classpath
            classpathToken = classpathToken.replace(libStringFinder, "../../../cache/lib/" + crc + "/" + jarName);
        } else {
            if ((D_ROOT_PATH + "/" + jarName).equals(classpathToken)) {
                // manage perl specified classpath
                classpathToken = D_ROOT_PATH + "/../../../cache/lib/" + crc + "/" + jarName;
            } else {
                if (classpathToken.equals(jarName)) {
                    // manage java specified classpath with the jar at the root
                    classpathToken = "../../../cache/lib/" + crc + "/" + jarName;
                }
            }
        }
        return classpathToken;
    }

    /**
     * The crcMap file exists only for deploys whose archive was built to use the library cache.
     */
    private boolean isNeedAddLibsPath(String crcMapPath) {
        return new File(crcMapPath).exists();
    }

    /**
     * Thread waiting for the end of a process and reading its messages and errors.
     */
    private class ProcessMonitor extends Thread {

        /**
         * Cleared to null after the process has ended and been destroyed.
         */
        private Process ps;

        /**
         * Taken from the process in the constructor so that both the polling reader and the final
         * drain read the same stdout and stderr streams.
         */
        private final InputStream outIs;

        private final InputStream errIs;

        private final IJobExecution jobExecution;

        /**
         * Created in run and submitted to the same pool as this monitor. The pool's
         * SynchronousQueue gives it its own thread, so polling goes on while this thread waits on
         * the process.
         */
        private ProcessOutputStreamReader processOutputStreamReader;

        /**
         * Although it extends Thread, the monitor is handed to the pool as a Runnable, so run
         * executes on a pool thread and this Thread object is never started.
         */
        public ProcessMonitor(final Process ps, final IJobExecution jobExecution) {
            super();
            this.ps = ps;
            this.outIs = ps.getInputStream();
            this.errIs = ps.getErrorStream();
            this.jobExecution = jobExecution;
        }

        /**
         * Waits for the process to end. It then deletes the temp context file, records the end
         * date and exit code, stops the reader and drains what is left, and sets the final state.
         * A nonzero exit code gives ENDED_WITH_ERROR, unless killProcess had marked the execution
         * KILLING, which gives KILLED; zero gives STOPPED.
         */
        @Override
        public void run() {
            processOutputStreamReader = new ProcessOutputStreamReader(this);
            // The Future is kept so the monitor can wait for the reader's last pass before
            // draining the streams itself.
            Future<?> processOutputStreamReaderEnd = getProcessMonitorPool().submit(processOutputStreamReader);
            try {
                // Block until process has ended
                final int exitCode = ps.waitFor();

                // delete the context property file
                Map<String, String> context = jobExecution.getExecutionContext();
                // The temp context file can hold context values that were kept off the command
                // line; it is removed once the process no longer needs it.
                if (context != null && context.get(TEMP_CONTEXT_PATH) != null) {
                    String tempContextPath = context.get(TEMP_CONTEXT_PATH);
                    File tempContextFile = new File(tempContextPath);
                    if (tempContextFile.exists()) {
                        if (!tempContextFile.delete()) {
                            LOG.warn("Temp property file at {} could not be deleted", tempContextFile.getAbsolutePath());
                        }
                    }
                }

                // Process has ended, update jobExecution with the exit code and end date
                final Date endDate = new Date();
                // End date and exit code are stored before the state changes, so a client that
                // sees a final state also gets both values.
                jobExecution.setEndDate(endDate);
                jobExecution.setExitCode(exitCode);

                // Make sure we're done reading the output/error streams
                processOutputStreamReader.terminate();
                try {
                    // Blocking on the Future ensures the reader has left its loop, so the final
                    // extractMessages below is the only thread reading the streams.
                    processOutputStreamReaderEnd.get();
                } catch (ExecutionException e) {
                    LOG.warn(e.getMessage(), e);
                }
                extractMessages(this);

                String logJobMessage = "\n";
                // The KILLING test comes before the zero test, so a killed process that still
                // exits 0 is reported as STOPPED.
                if (exitCode != 0 && jobExecution.getJobState() != JOB_EXECUTION_STATE.KILLING) {
                    logJobMessage += "### Job ENDED WITH ERROR " + buildCommonJobLog(jobExecution, endDate);
                    jobExecution.setJobState(JOB_EXECUTION_STATE.ENDED_WITH_ERROR);
                } else if (exitCode == 0) {
                    logJobMessage += "### Job ENDED SUCCESSFULLY " + buildCommonJobLog(jobExecution, endDate);
                    jobExecution.setJobState(JOB_EXECUTION_STATE.STOPPED);
                } else {
                    logJobMessage += "### Job ENDED BY USER " + buildCommonJobLog(jobExecution, endDate);
                    jobExecution.setJobState(JOB_EXECUTION_STATE.KILLED);
                }
                logJobMessage += " ###\n";
                addJobEndedLog(logJobMessage, jobExecution);

                // free used resources for the process.
                ((JobExecution) jobExecution).setWaitingForRelease(true);
                // Destroying an ended process frees its streams and handles.
                ps.destroy();
                ps = null;
            } catch (final InterruptedException e) {
                // Should not happen (= on jobserver shutdown)
                Job job = jobExecution.getJob();
                // Reached when the pool is shut down with shutdownNow; the execution state is left
                // as it was and the process itself is not stopped.
                LOG.warn("JobServer monitor on Talend job process of execution={} (jobId={}-{}/{} interrupted, the attached process will certainly continue to be in a running state.",
                        StringEscapeUtils.escapeHtml4(jobExecution.getId()), StringEscapeUtils.escapeHtml4(job.getId()),
                        StringEscapeUtils.escapeHtml4(job.getProjectName()), StringEscapeUtils.escapeHtml4(job.getName()));
            }
        }

        /**
         * @return the outIs
         */
        public InputStream getOutIs() {
            return this.outIs;
        }

        /**
         * @return the errIs
         */
        public InputStream getErrIs() {
            return this.errIs;
        }

        /**
         * @return the jobExecution
         */
        public IJobExecution getJobExecution() {
            return this.jobExecution;
        }

        /**
         * @return the processOutputStreamReader
         */
        public ProcessOutputStreamReader getProcessOutputStreamReader() {
            return this.processOutputStreamReader;
        }

    }

    /**
     * Moves whatever stdout and then stderr currently hold into the execution, without blocking.
     * Returns true when either stream had data, which tells the polling reader not to wait. An
     * IOException ends the pass; one whose message contains "Stream closed" is not logged.
     */
    private boolean extractMessages(ProcessMonitor processMonitor) {
        ProcessMessage messageOut = null;
        ProcessMessage messageErr = null;
        try {
            // extract the standard output if present.
            messageOut = extractMessage(processMonitor.getOutIs(), MsgType.STD_OUT);
            if (messageOut != null) {
                // add message to the job and send it if necessary.
                addMessage(messageOut, processMonitor.getJobExecution());
            }

            // extract the error output if present.
            messageErr = extractMessage(processMonitor.getErrIs(), MsgType.STD_ERR);
            if (messageErr != null) {
                // add message to the job and send it if necessary.
                addMessage(messageErr, processMonitor.getJobExecution());
            }
        } catch (IOException ioe) {
            // Closed streams are expected once the process is destroyed, so only other IO failures
            // are logged.
            final boolean streamClosed = ioe.getMessage() != null && ioe.getMessage().contains(STREAM_CLOSED);
            if (!streamClosed) {
                LOG.warn(ioe.getMessage(), ioe);
            }
        }
        return messageOut != null || messageErr != null;
    }

    /**
     * extract the message contained in the input stream.
     *
     * @param is input stream to get message.
     * @param type type of message.
     * @return a custom message or null if message empty.
     * @throws IOException
     */
    private ProcessMessage extractMessage(final InputStream is, final MsgType type) throws IOException {
        // Reads only what available() reports, so the call never waits for output. Returns null
        // when nothing is pending.
        ProcessMessage msg = null;
        final int len = is.available();
        if (len > 0) {
            final byte[] data = new byte[len];
            // Bytes are decoded with the platform default charset.
            is.read(data);
            final String dataStr = new String(data);
            LOG.debug("{}", dataStr);
            msg = new ProcessMessage(type, dataStr);
        }
        return msg;
    }

    /**
     * add a message to the current JobExecution.
     *
     * @param processMsg message to add to the current execution.
     * @param jobExecution
     * @throws IOException
     */
    private void addMessage(final ProcessMessage processMsg, final IJobExecution jobExecution) throws IOException {
        // Content goes straight to the execution's stored output, where GET_JOB_OUTPUT reads it.
        jobExecution.addMessage(processMsg.getContent());
        LOG.debug("{}", processMsg.getContent());
    }

    /**
     * Kill the process of the current jobExecution if it is running, otherwise get its exit value.
     *
     * @param jobExecution to kill.
     * @return <li>exit value of the job killed. <li>exit value of the job ended peacefully.
     */
    public int kill(IJobExecution jobExecution) {
        // Running executions go through killProcess. Otherwise the recorded process's exit value
        // is returned, which requires a process to have been set on the execution.
        final JOB_EXECUTION_STATE jobState = jobExecution.getJobState();
        int exitCode;
        if (jobState.isRunning()) {
            // Job running => kill process immediately
            exitCode = killProcess(jobExecution);
        } else {
            exitCode = jobExecution.getProcess().exitValue();
        }

        return exitCode;
    }

    /**
     * Exceptions from the base class close are logged instead of thrown, so closing a connection
     * cannot fail for the caller.
     */
    @Override
    public void close() {
        try {
            super.close();
        } catch (final Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Marks the execution KILLING before anything else, so the monitor reports the nonzero exit as
     * KILLED rather than an error. Outside Windows, the whole process tree is killed by pid as the
     * execution's user, so children started by the job end as well; then the process is destroyed.
     * The exit code is read only if the process has already ended; otherwise 0 is returned and the
     * monitor records the real code later.
     */
    public static int killProcess(IJobExecution jobExecution) {
        int exitCode = 0;
        Process ps = jobExecution.getProcess();
        if (ps != null) {
            jobExecution.setJobState(JOB_EXECUTION_STATE.KILLING);
            if (!EnvironmentUtils.isWindowsSystem()) {
                String user = jobExecution.getUser();
                long pid = jobExecution.getProcessId();
                // A negative pid skips the tree kill but still runs destroy below.
                if (pid < 0) {
                    LOG.error("invalid process id while killing job process");
                } else {
                    ProcessHelperUtils.killProcessTree(user, pid, false, JobServerConfiguration.isSudoSuMode());
                }
            }

            ps.destroy();
            try {
                // exitValue throws IllegalThreadStateException while the process is still alive.
                exitCode = ps.exitValue();
                jobExecution.setExitCode(exitCode);
            } // not stopped now?
            catch (IllegalThreadStateException e) {
                // Do nothing
            }
        }
        return exitCode;
    }

    /**
     * return the string containing all infos about compliantVersion.
     * 
     */
    public String getCompatibilityInfos() {
        // Delegates to ConstantsUtils; this class adds nothing to the returned text.
        return ConstantsUtils.getCommandServerCompatibilityInfos();
    }

    private class ProcessOutputStreamReader extends Thread {

        /**
         * Volatile so the flag set by terminate on the monitor thread is seen by the reader thread
         * without any other synchronization.
         */
        private volatile boolean stop;

        /**
         * Gives the reader access to the monitor's streams and execution through its getters.
         */
        private final ProcessMonitor processMonitor;

        public ProcessOutputStreamReader(ProcessMonitor processMonitor) {
            super();
            this.processMonitor = processMonitor;
        }

        @Override
        public void run() {
            // It polls rather than blocking on read, waiting up to 100 ms only when a pass found
            // no data. terminate() sets the flag and notifies, so the wait ends early and the loop
            // exits; the monitor then reads what is left.
            do {
                boolean dataPiped = extractMessages(processMonitor);
                if (!dataPiped) {
                    synchronized (this) {
                        try {
                            final long waitTime = 100;
                            wait(waitTime);
                        } catch (InterruptedException ie) {
                            // ignore InterruptedException
                        }
                    }
                }
            } while (!stop);
        }

        /**
         * The flag is set before notify, so a reader woken from wait sees stop and leaves after
         * its current pass.
         */
        public void terminate() {
            stop = true;
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * This pool is created in the static initializer, and again by a server that starts after it was shut down.
     */
    public static ThreadPoolExecutor getProcessMonitorPool() {
        // Can return a pool that has been shut down; initProcessMonitorPool has to be called
        // before new runs are submitted.
        return processMonitorPool;
    }

    /**
     * Synchronized and idempotent: a live pool is kept, and only a missing or shut-down pool is
     * replaced.
     */
    static synchronized void initProcessMonitorPool() {
        if (processMonitorPool != null && !processMonitorPool.isShutdown()) {
            return;
        }
        ThreadFactory threadFactory = new ThreadFactory() {
            ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();

            @Override
            public Thread newThread(Runnable r) {
                final Thread newThread = defaultThreadFactory.newThread(r);
                // Names threads "CommandServerSocket_ProcessMonitor_pool-N-thread-M", keeping the
                // default factory's numbering.
                newThread.setName(CommandServerSocket.class.getSimpleName() + "_ProcessMonitor_" + newThread.getName());
                return newThread;
            }
        };

        final int corePoolSize = 10;
        // Up to 10 core threads stay alive; extra threads end after 300 seconds idle. A
        // SynchronousQueue holds no tasks, and the maximum is Integer.MAX_VALUE, so every
        // submission without an idle thread starts a new one. Each run therefore takes two
        // threads, the monitor and its reader, and none waits in a queue.
        processMonitorPool = new ThreadPoolExecutor(corePoolSize, Integer.MAX_VALUE, 300, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), threadFactory);
    }

    public static void shutdownProcessMonitorPool() {
        if (processMonitorPool != null) {
            // shutdownNow interrupts the monitors, which log that their processes may keep
            // running; it does not kill the jobs.
            processMonitorPool.shutdownNow();
        }
    }

    /**
     * Kills every execution the manager reports as running, one by one, through the same path as a
     * client kill.
     */
    public static void killRunningExecutions(JobsManagerServerSide jobsManager) {
        List<JobExecution> runningJobExecutions = jobsManager.getRunningJobExecutions();
        for (JobExecution jobExecution : runningJobExecutions) {
            killProcess(jobExecution);
        }
    }

    /**
     * Reads the job's cmdLineVersion; a missing or unreadable value counts as old.
     */
    private boolean isOldVersion(Job job) {
        String cmdLineVersion = talendVersion(job);
        return isOldVersion(cmdLineVersion);
    }

    /**
     * Lowercased job name plus the version with dots as underscores: "MyJob" version "0.1" gives
     * "myjob_0_1", and a missing version gives "myjob". Used to find the job's own contexts
     * directory.
     */
    private String jobNameVersion(Job job) {
        if (job == null) {
            return null;
        }
        String jobNameVersion = job.getName().toLowerCase();
        String jobVersion = jobVersion(job);
        if (jobVersion != null) {
            jobNameVersion = jobNameVersion + "_" + jobVersion.replace('.', '_');
        }
        return jobNameVersion;
    }

    /**
     * Returns null when jobInfo.properties is missing, unreadable or lacks the key; errors are
     * logged only at debug level.
     */
    private String jobVersion(Job job) {
        String jobVersion = null;
        try (InputStream inputStream = new FileInputStream(getDeployedJobPath(job) + "/" + JOB_PROPERTY_FILE_NAME)) {
            Properties jobProperties = new Properties();
            jobProperties.load(inputStream);
            if (jobProperties.containsKey(JOB_VERSION_PROPERTY)) {
                jobVersion = jobProperties.getProperty(JOB_VERSION_PROPERTY);
            } else {
                LOG.debug("Cannot find job version property in job property file");
            }
        } catch (Exception e) {
            LOG.debug("Error reading job property file.", e);
        }
        return jobVersion;
    }

    /**
     * Same lookup as jobVersion, reading the cmdLineVersion key instead.
     */
    private String talendVersion(Job job) {
        String cmdLineVersion = null;
        try (InputStream inputStream = new FileInputStream(getDeployedJobPath(job) + "/" + JOB_PROPERTY_FILE_NAME)) {
            Properties jobProperties = new Properties();
            jobProperties.load(inputStream);
            if (jobProperties.containsKey(TALEND_VERSION_PROPERTY)) {
                cmdLineVersion = jobProperties.getProperty(TALEND_VERSION_PROPERTY);
            } else {
                LOG.debug("Cannot find cmdLineVersion property in job property file");
            }
        } catch (Exception e) {
            LOG.debug("Error reading job property file.", e);
        }
        return cmdLineVersion;
    }

    /**
     * Compares against 7.2: null gives true, "7.1" gives true, "7.2" and "8.0" give false, and a
     * single number such as "8" gives true because at least two parts are needed. Parts that are
     * not numbers are logged and treated as old.
     */
    private static boolean isOldVersion(String cmdLineVersion) {
        if (cmdLineVersion == null) {
            return true;
        } else {
            try {
                String[] versionTokens = cmdLineVersion.split("\\.");
                if (versionTokens.length < 2) {
                    return true;
                } else {
                    int major = Integer.parseInt(versionTokens[0]);
                    if (major < 7) {
                        return true;
                    } else if (major > 7) {
                        return false;
                    } else {
                        // The major part is exactly 7 here, so only the minor part decides.
                        int minor = Integer.parseInt(versionTokens[1]);
                        return minor < 2;
                    }
                }
            } catch (Exception ex) {
                LOG.warn("Can not parse job version " + StringEscapeUtils.escapeHtml4(cmdLineVersion), ex);
            }
        }
        return true;
    }

    /**
     * Stores the job's properties in jobserverInfo.properties inside its deployed directory;
     * loadJobs reads that file at startup. Failures are logged and never stop the deploy.
     */
    private void saveJobStatus(Job job) {
        try {
            Properties properties = job.getProperties();
            String path = getDeployedJobPath(job) + "/" + JOBSERVER_JOB_PROPERTY_FILE_NAME;
            try (FileOutputStream fr = new FileOutputStream(path);) {
                properties.store(fr, "Jobserver Job Properties");
            } catch (Exception e) {
                LOG.error("Failed to write job properties " + path, e);
            }

        } catch (Exception e) {
            LOG.error("Failed to write job properties for job " + job.getId(), e);
        }
    }

    /**
     * Rebuilds Job objects from every readable jobserverInfo.properties under the repository. A
     * file that fails to load or to build a Job is skipped with a debug message.
     */
    private static List<Job> loadJobs() {
        String deployedJobPath = getRepositoryPath();
        List<String> pathes = new ArrayList<>();
        findJobPropertyFiles(new File(deployedJobPath), pathes);
        List<Job> jobs = new ArrayList<>();
        for (String path : pathes) {
            Properties properties = new Properties();
            try (FileInputStream fileInputStream = new FileInputStream(path)) {
                properties.load(fileInputStream);
                Job job = new Job(properties);
                jobs.add(job);
                LOG.debug("Job restored {}", job.getId());
            } catch (Exception e) {
                LOG.debug("No job properties stored at " + path, e);
            }
        }
        return jobs;
    }

    /**
     * Recursive walk that collects canonical paths. An exception in a subtree is logged and stops
     * only that subtree's walk.
     */
    private static void findJobPropertyFiles(File file, List<String> pathes) {
        try {
            if (file.isDirectory()) {
                for (File subFile : file.listFiles()) {
                    findJobPropertyFiles(subFile, pathes);
                }
            } else {
                if (JOBSERVER_JOB_PROPERTY_FILE_NAME.equals(file.getName()) && file.canRead()) {
                    pathes.add(file.getCanonicalPath());
                }
            }
        } catch (Exception e) {
            LOG.error("Failed to find job properties at  " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Lists the files under root, up to depth levels, whose path contains the job id, one per
     * line, for the corrupt-deployment message. Returns "" when the walk fails.
     */
    private static String dumpDir(String root, String jobid, int depth) {
        try (Stream<Path> stream = Files.walk(Paths.get(root), depth)) {
            return stream.filter(file -> !Files.isDirectory(file)).filter(file -> file.toString().contains(jobid))
                    .map(Path::toString).collect(Collectors.joining("\n"));
        } catch (IOException e2) {
            return "";
        }
    }

    /**
     * Wraps the given stream in RemoteObjectInputStream, so every object read through it passes
     * that class filter.
     */
    protected ObjectInputStream createObjectInputStream(InputStream wrappedInputStream) throws IOException {
        return new RemoteObjectInputStream(wrappedInputStream);
    }

    /**
     * Class filter for objects read from a client. The first class resolved in a stream must
     * belong to the org.talend.remote package prefix. After that, that prefix, java.lang.,
     * java.util. and arrays of these or of primitives are accepted. Any other class throws
     * InvalidClassException before it is loaded.
     */
    private static class RemoteObjectInputStream extends ObjectInputStream {
        /**
         * Set by the first accepted class and never reset, so the stricter first-class rule
         * applies once per stream.
         */
        private boolean valid;

        public RemoteObjectInputStream(InputStream is) throws IOException {
            super(is);
        }

        @Override
        protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!valid) {
                if (desc.getName().startsWith("org.talend.remote")) {
                    valid = true;
                } else {
                    throw new InvalidClassException("Unauthorized deserialization attempt", desc.getName());
                }
            } else if (!isAllowedMessageClass(desc.getName())) {
                throw new InvalidClassException("Unauthorized deserialization attempt", desc.getName());
            }
            return super.resolveClass(desc);
        }

        /**
         * Strips array markers before checking the prefix: "[I" and "[[B" are primitive arrays and
         * pass, "[Ljava.lang.String;" is checked as "java.lang.String", and "[Lfoo.Bar;" is
         * refused.
         */
        private static boolean isAllowedMessageClass(String name) {
            String className = name;
            if (className.startsWith("[")) {
                // Cutting after the last '[' handles arrays of any depth.
                className = className.substring(className.lastIndexOf('[') + 1);
                if (className.length() == 1) {
                    // array of primitives
                    return true;
                }
                // An object array descriptor has the form "L<name>;"; anything else that is not a
                // single primitive letter is refused.
                if (!className.startsWith("L") || !className.endsWith(";")) {
                    return false;
                }
                className = className.substring(1, className.length() - 1);
            }
            return className.startsWith("org.talend.remote") || className.startsWith("java.lang.")
                    || className.startsWith("java.util.");
        }
    }

    /**
     * Package-private factory for the restricted stream used to read the crcMap file.
     */
    static ObjectInputStream createStringObjectInputStream(InputStream wrappedInputStream) throws IOException {
        return new StringObjectInputStream(wrappedInputStream);
    }

    /**
     * Accepts only java.util.HashMap and java.lang.String, which is exactly what a Map<String,
     * String> stored in a HashMap needs.
     */
    private static class StringObjectInputStream extends ObjectInputStream {
        public StringObjectInputStream(InputStream is) throws IOException {
            super(is);
        }

        @Override
        protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!"java.util.HashMap".equals(desc.getName()) && !"java.lang.String".equals(desc.getName())) {
                throw new InvalidClassException("Unauthorized deserialization attempt", desc.getName());
            }
            return super.resolveClass(desc);
        }
    }

    /**
     * Exposes the manager this connection shares with the server.
     */
    public IJobsManager getJobsManager() {
        return jobsManager;
    }
}
