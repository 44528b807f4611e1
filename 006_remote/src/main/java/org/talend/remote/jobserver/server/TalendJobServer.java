/*
 * Reads listener hosts, ports and options from TypedProperties in the constructor, which also
 * publishes the unsigned-job token, branding version and install time as system properties.
 * startOnly then brings services up in a fixed order: the optional message publisher, the file
 * server, the command server (which receives both), and the optional JMX agent, which registers
 * this object as an MBean. start calls startOnly and then polls once a second until the command or
 * file server asks to stop; any startup failure triggers stop. syncStop stops whatever was created
 * and sets the volatile stopped flag that the shutdown hook waits on.
 */
package org.talend.remote.jobserver.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.monitoring.jmx.server.OSInformationAgent;
import org.talend.remote.commons.utils.properties.TypedProperties;
import org.talend.remote.jobserver.commons.JobExecution;
import org.talend.remote.jobserver.commons.config.JobServerConfiguration;
import org.talend.remote.jobserver.commons.job.Job;
import org.talend.remote.jobserver.commons.utils.EnvironmentUtils;
import org.talend.remote.jobserver.server.jobexecution.JobExecutionProperties;
import org.talend.remote.jobserver.server.publisher.ProcessExecutionPublisher;
import org.talend.utils.thread.ThreadUtils;

public class TalendJobServer implements TalendJobServerMBean {

    /**
     * Class key passed to every THAT-scoped property lookup and to the logger.
     */
    final static Class<TalendJobServer> THAT = TalendJobServer.class;

    private static final Logger LOG = LoggerFactory.getLogger(TalendJobServer.THAT);

    final static String DESCRIPTION = "Talend Job server agent";

    /**
     * Milliseconds; used for the one-second poll in waitWhileRunning, the five-second hook delay
     * and the delayed JMX stop.
     */
    private static final int ONE_SECOND = 1000;

    private static final String COMMAND_SERVER_HOST_STR = "COMMAND_SERVER_HOST";

    private static final String COMMAND_SERVER_PORT_STR = "COMMAND_SERVER_PORT";

    private static final String DEFAULT_COMMAND_SERVER_HOST = "*";

    private static final int DEFAULT_COMMAND_SERVER_PORT = 8000;

    private static final String FILE_SERVER_PORT_STR = "FILE_SERVER_PORT";

    private static final String FILE_SERVER_HOST_STR = "FILE_SERVER_HOST";

    private static final String DEFAULT_FILE_SERVER_HOST = "*";

    private static final int DEFAULT_FILE_SERVER_PORT = 8001;

    final static String MONITORING_PORT_STR = "MONITORING_PORT";

    final static int DEFAULT_MONITORING_PORT = 8888;

    private static final String ENABLE_MONITORING_PORT_STR = "ENABLE_MONITORING_PORT";

    private static final boolean DEFAULT_ENABLE_MONITORING_PORT = true;

    private static final String PROCESS_MESSAGE_HOST_STR = "PROCESS_MESSAGE_HOST";

    private static final String PROCESS_MESSAGE_PORT_STR = "PROCESS_MESSAGE_PORT";

    private static final int DEFAULT_PROCESS_MESSAGE_PORT = 8555;

    private static final String ENABLED_PROCESS_MESSAGE = "ENABLED_PROCESS_MESSAGE";

    private static final boolean DEFAULT_ENABLED_PROCESS_MESSAGE = true;

    private static final String USE_SSL_STR = "USE_SSL";

    private static final String DISABLED_CIPHER_SUITES = "DISABLED_CIPHER_SUITES";

    private static final boolean DEFAULT_USE_SSL = false;

    private static final String DEFAULT_DISABLED_CIPHER_SUITES = "";

    private static final String RUN_AS_WHITELIST = "RUN_AS_WHITELIST";

    private static final String RUN_AS_ALLOWLIST = "RUN_AS_ALLOWLIST";

    private static final String DEFAULT_RUN_AS_ALLOWLIST = "";

    private static final String RUN_AS_USER_VALIDATION_REGEXP = "RUN_AS_USER_VALIDATION_REGEXP";

    /**
     * Default pattern: a lowercase letter followed by lowercase letters, digits or hyphens, so
     * "etl-user1" matches while "Admin" or "1user" does not.
     */
    private static final String DEFAULT_RUN_AS_USER_VALIDATION_REGEXP = "^[a-z][-a-z0-9]*$"; //$NON-NLS-1$;

    private static final String LOCALHOST_STR = "LOCAL_HOST";

    private static final String DEFAULT_LOCALHOST = "localhost";

    final static String EXECUTE_UNSIGNED_JOB_TOKEN_KEY = "EXECUTE_UNSIGNED_JOB_TOKEN";

    final static String SERVER_INSTALLED_TIME_KEY = "SERVER_INSTALLED_TIME_KEY";

    final static String SERVER_VERSION_KEY = "SERVER_VERSION_KEY";

    final static String SYSTEM_TEST_PROPERTY = "JOBSERVER_SYSTEM_TEST";

    private final String commandServerHostFinal;

    private final int commandServerPortFinal;

    private final String fileServerHostFinal;

    private final int fileServerPortFinal;

    private final boolean enabledMonitoringPort;

    private final int monitoringPortFinal;

    private final int processMessagePortFinal;

    private final String processMessageHostFinal;

    private final boolean enabledProcessMessage;

    private final String localhost;

    private final boolean useSSL;

    private String disabledCipherSuites;

    private String runAsAllowlistStr;

    private String runAsUserValidationRegexp;

    private final int checkFileCountBeforeFire;

    /**
     * Volatile because syncStop sets it on one thread while the shutdown hook thread polls it.
     */
    private volatile boolean stopped = false;

    /**
     * Static and mutable: disableCheckSignatureForCloud sets it, and the constructor reads it to
     * choose how the install date is obtained.
     */
    public static boolean skipSignatureCheck = false;

    /**
     * Field initializers run before the constructor body, so each instance spawns the id process
     * once, before any property is read.
     */
    private boolean isStartedByRoot = isStartedByRoot();

    public TalendJobServer(TypedProperties props) {
        this.props = props;
        this.commandServerPortFinal = props.getIntValue(THAT, COMMAND_SERVER_PORT_STR, DEFAULT_COMMAND_SERVER_PORT);
        this.commandServerHostFinal = props.getStringValue(THAT, COMMAND_SERVER_HOST_STR, DEFAULT_COMMAND_SERVER_HOST);
        this.fileServerHostFinal = props.getStringValue(THAT, FILE_SERVER_HOST_STR, DEFAULT_FILE_SERVER_HOST);
        this.fileServerPortFinal = props.getIntValue(THAT, FILE_SERVER_PORT_STR, DEFAULT_FILE_SERVER_PORT);
        this.monitoringPortFinal = props.getIntValue(THAT, MONITORING_PORT_STR, DEFAULT_MONITORING_PORT);
        this.enabledMonitoringPort = props.getBooleanValue(THAT, ENABLE_MONITORING_PORT_STR, DEFAULT_ENABLE_MONITORING_PORT);
        this.processMessagePortFinal = props.getIntValue(THAT, PROCESS_MESSAGE_PORT_STR, DEFAULT_PROCESS_MESSAGE_PORT);
        this.processMessageHostFinal = props.getStringValue(THAT, PROCESS_MESSAGE_HOST_STR, DEFAULT_COMMAND_SERVER_HOST);
        this.enabledProcessMessage = props.getBooleanValue(THAT, ENABLED_PROCESS_MESSAGE, DEFAULT_ENABLED_PROCESS_MESSAGE);
        this.localhost = props.getStringValue(THAT, LOCALHOST_STR, DEFAULT_LOCALHOST);
        this.useSSL = props.getBooleanValue(THAT, USE_SSL_STR, DEFAULT_USE_SSL);
        this.disabledCipherSuites = props.getStringValue(THAT, DISABLED_CIPHER_SUITES, DEFAULT_DISABLED_CIPHER_SUITES);
        // RUN_AS_ALLOWLIST is looked up first, with the RUN_AS_WHITELIST value (or an empty
        // string) as its default, so the newer key wins when both are set.
        this.runAsAllowlistStr =
                props.getStringValue(THAT, RUN_AS_ALLOWLIST, props.getStringValue(THAT, RUN_AS_WHITELIST, DEFAULT_RUN_AS_ALLOWLIST));
        this.runAsUserValidationRegexp =
                props.getStringValue(THAT, RUN_AS_USER_VALIDATION_REGEXP, DEFAULT_RUN_AS_USER_VALIDATION_REGEXP);
        // Looked up by a full dotted key rather than under THAT, default 10; only passed on to the
        // command server.
        this.checkFileCountBeforeFire = props.getIntValue(
                "org.talend.remote.jobserver.server.fileevent.FileChangedSensor.FileEvent.checkFileCountBeforeFire",
                10);
        String migrationToken = props.getStringValue(THAT, EXECUTE_UNSIGNED_JOB_TOKEN_KEY, ""); //$NON-NLS-1$
        if (LOG.isInfoEnabled()) {
            // Dumps every loaded property at info level before any service starts.
            LOG.info("{}", props.toStringAllProperties());
            LOG.info("Allowed users: {}", runAsAllowlistStr);
        }
        AuthorityManager.encryptPassword();
        System.setProperty(EXECUTE_UNSIGNED_JOB_TOKEN_KEY, migrationToken);
        System.setProperty(SERVER_VERSION_KEY, getVersionFromBranding());
        // Must run before the install-date branch below, because it may switch skipSignatureCheck
        // on.
        disableCheckSignatureForCloud();
        Date installTime;
        if (TalendJobServer.skipSignatureCheck) {
            installTime = new Date();
        } else {
            installTime = ProductDateHelper.getInstance().readProductInstalledDate();

        }
        // Reached only when the stored date could not be read; the current time is written so
        // later starts reuse it. In skip mode installTime is already set, so nothing is written.
        if (installTime == null) {
            installTime = new Date();
            ProductDateHelper.getInstance().writeProductInstalledDate(installTime);
        }

        // Published as epoch milliseconds, e.g. a Date at 1000 ms after the epoch becomes "1000".
        System.setProperty(SERVER_INSTALLED_TIME_KEY, String.valueOf(installTime.getTime()));
    }

    /**
     * Skips the signature check when the cloud verification keystore is on the classpath.
     */
    private void disableCheckSignatureForCloud() {
        // Only the presence of the keystore resource matters here; its contents are not read.
        URL talendCloudVerify = TalendJobServer.class.getClassLoader()
                .getResource("org/talend/remote/jobserver/server/signature/talend-cloud-vrfy.jks");
        if (talendCloudVerify != null) {
            TalendJobServer.skipSignatureCheck = true;
        }
    }

    public void startOnly() throws Throwable {
        // The hook waits five seconds, requests a stop, then spins in 100 ms steps until syncStop
        // sets stopped, holding JVM shutdown until the services are down.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                LOG.info("Please wait a few seconds...");
                ThreadUtils.waitTimeBool(ONE_SECOND * 5);
                stopJobserver();
                while (!stopped) {
                    ThreadUtils.waitTimeBool(100);
                }

            }

        });

        // Millisecond timestamp shared as the identifier by every service of this run. The start
        // order below matters: the publisher must exist before the command server is built, and
        // the file server is passed into the command server.
        String idRootServer = String.valueOf(new Date().getTime());

        /* LOG Servers with messages queue */
        startStatsLogsMQServer(idRootServer);

        /* File server */
        startFileServer(idRootServer);

        /* Command server */
        startCommandServer(idRootServer, 
                multiFileServerMain);

        /* Monitoring server */
        startMonitoringServer(idRootServer);
    }

    public void start() {
        // Any Throwable from startup is logged and followed by stop, whose null checks skip the
        // services that never got created.
        try {
            startOnly();

            waitWhileRunning();

        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
            LOG.error(">>> JobServer can't be started, see errors above...");
            stop();
        }

    }

    private void stopJobserver() {
        // With monitoring enabled the stop goes through TalendJobServerStopper; otherwise stop is
        // called directly on this instance.
        if (!stopped) {
            if (enabledMonitoringPort) {
                // Request the stop through the stopper
                TalendJobServerStopper.main(new String[] { "-sse" }); //$NON-NLS-1$

            } else {
                stop();
            }
        }

    }

    /**
     * Blocks until the command server or the file server requests a stop.
     */
    private void waitWhileRunning() {
        // The post-increment compares the old value, so the banner is logged on the sixth pass,
        // about six seconds in, and only once since counter keeps growing.
        int counter = 0;
        while (true) {
            try {

                Thread.sleep(ONE_SECOND);

                // Both servers are non-null here because start only reaches this loop after
                // startOnly returned normally.
                if (multiJobServerMain.isStopRequested() || multiFileServerMain.isStopRequested()) {
                    break;
                }
                if (counter++ == 5) { // prints the log once, after 5 sec.
                    LOG.info("=========== JobServer successfully started ===========");
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged; the loop keeps running until a stop is requested.
                LOG.error(e.getMessage(), e);
            }
        }

    }

    /*
     * Services start
     * 
     */

    private void startCommandServer(String idRootServer, FileServerMain multiFileServerMain) throws Throwable {
        try {
            List<String> parseRunAsAllowList = parseRunAsAllowList();
            // The warning needs both conditions: an empty allow list and a process started as
            // root.
            if (parseRunAsAllowList.size() == 0 && isStartedByRoot) {
                LOG.warn(
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                LOG.warn(
                        "!!!! WARNING: JobServer has been started with elevated privileges and the configuration property RUN_AS_ALLOWLIST is empty.     !!!!");
                LOG.warn(
                        "!!!!          It is strongly recommended to set the expected users able to run a job from this JobServer.                       !!!!");
                LOG.warn(
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
            // publisher is still null here when ENABLED_PROCESS_MESSAGE is false.
            multiJobServerMain = new CommandServerMain(commandServerHostFinal, commandServerPortFinal, multiFileServerMain,
                    publisher, idRootServer, checkFileCountBeforeFire, useSSL, disabledCipherSuites,
                    parseRunAsAllowList, runAsUserValidationRegexp);
            multiJobServerMain.setBrandingVersion(getVersionFromBranding());
            // The cleaner is created and started before the command server itself starts
            // listening.
            startCleaner(multiJobServerMain);
            boolean started = multiJobServerMain.start();
            if (!started) {
                throw new IllegalStateException(
                        "Command Server can't be started, ensure you that the port " + commandServerPortFinal + " is available.");

            }
        } catch (Throwable e) {
            LOG.error("Exception caught when starting the Command Server.");
            // Rethrown after logging so start can run its stop-on-failure path.
            throw e;
        }
    }

    /**
     * Splits the comma separated allow list into trimmed, non empty user names.
     * 
     * @return the allowed users
     */
    private List<String> parseRunAsAllowList() {
        // For " alice, ,bob" this yields [alice, bob]; an empty string splits to one empty
        // element, so the list is empty.
        String[] split = runAsAllowlistStr.split(",");
        ArrayList<String> allowedUsers = new ArrayList<String>();
        for (String element : split) {
            String user = element.trim();
            if (user.length() > 0) {
                allowedUsers.add(user);
            }
        }
        return allowedUsers;
    }

    private void startCleaner(CommandServerMain multiJobServerMain) {
        jobServerCleaner = new JobServerCleaner(multiJobServerMain);
        // The initial clean happens only when the restore-jobtable setting is on; the cleaner
        // thread starts either way.
        if (JobServerConfiguration.isRestoreJobtable()) {
            jobServerCleaner.initialClean();
        }
        jobServerCleaner.start();
    }

    private void startFileServer(String idRootServer) throws Throwable {
        try {
            this.multiFileServerMain = new FileServerMain(fileServerHostFinal, fileServerPortFinal, idRootServer, useSSL,
                    disabledCipherSuites);
            boolean started = this.multiFileServerMain.start();
            if (!started) {
                throw new IllegalStateException(
                        "File Server can't be started, ensure you that the port " + fileServerPortFinal + " is available.");
            }
        } catch (Throwable e) {
            LOG.error("Exception caught when starting the File Server. {}", e.getMessage());
            throw e;
        }
    }

    private void startMonitoringServer(String idRootServer) throws Throwable {
        if (enabledMonitoringPort) {
            try {
                // JMXMP service URL on LOCAL_HOST (default localhost) and MONITORING_PORT (default
                // 8888).
                JMXServiceURL url = new JMXServiceURL("jmxmp", localhost, monitoringPortFinal);
                jmxMonitoringAgent = new OSInformationAgent(url, props);
                jmxMonitoringAgent.setIdRootServer(idRootServer);
                jmxMonitoringAgent.setSudo(isStartedByRoot);
                String serverVersion = getVersionFromBranding();
                jmxMonitoringAgent.setServerVersion(serverVersion);

                // Exposes this instance, so stop and the listing methods can be invoked over JMX.
                jmxMonitoringAgent.registerMBean(TalendJobServerMBean.BEAN_NAME, this);
                // The configuration MBean is added only when the system test property is set.
                if (System.getProperty(SYSTEM_TEST_PROPERTY) != null) {
                    jmxMonitoringAgent.registerMBean("TalendAgent:type=Job Server Configuration",
                            JobServerConfiguration.getInstance());
                }
                boolean started = jmxMonitoringAgent.start();
                if (!started) {
                    throw new IllegalStateException(
                            "Monitoring Server can't be started, ensure you that the port " + monitoringPortFinal + " is available.");

                }
            } catch (Throwable e) {
                LOG.error("Exception caught when running the Monitoring Agent.");
                throw e;
            }
        } else {
            LOG.info("Monitoring Port 8888 is disabled");
        }

    }

    private void startStatsLogsMQServer(String idRootServer) throws Exception {
        if (enabledProcessMessage) {
            // Created only when enabled; otherwise publisher stays null and syncStop skips it.
            publisher = new ProcessExecutionPublisher(idRootServer);
            publisher.setProcessMessagePort(processMessagePortFinal);
            publisher.setProcessMessageHost(processMessageHostFinal);
            publisher.start();
        }
    }

    /*
     * TALEND JOB SERVER STOP METHOD.
     */

    private JobServerCleaner jobServerCleaner;

    private ProcessExecutionPublisher publisher;

    /**
     * Stops the command server, the file server, the cleaner, the monitoring server and the publisher.
     */
    @Override
    public void stop() {
        syncStop();
    }

    /**
     * Synchronized so stops from the shutdown hook, JMX and a failed start run one at a time; the
     * finally sets stopped even when a service throws, so the hook's wait loop ends.
     */
    public synchronized void syncStop() {
        LOG.info("Shutting down the {}...", DESCRIPTION);
        try {
            if (multiJobServerMain != null) {
                // Local variable shadows the stopped field; it holds only this server's result.
                boolean stopped = multiJobServerMain.stop();
                if (!stopped) {
                    LOG.warn("{} not stopped correctly.", "CommandServer");
                }
            }
            if (multiFileServerMain != null) {
                boolean stopped = multiFileServerMain.stop();
                if (!stopped) {
                    LOG.warn("{} not stopped correctly.", "FileServer");
                }
            }
            if (jobServerCleaner != null) {
                jobServerCleaner.stop();
            }
            // Depending on the container this may stop the agent asynchronously and exit the JVM.
            checkStopMonitoringServer();
            if (publisher != null) {
                publisher.stop();
            }
        } finally {
            this.stopped = true;
        }
    }

    private void stopMonitoringServer(boolean noOSGI) {
        try {
            LOG.info("Stopping monitoring service.");
            boolean stopped = jmxMonitoringAgent.stopAgent();
            if (!stopped) {
                LOG.warn("Monitoring agent not stopped correctly.");
            }
            /*
             * exit the JVM only when running out of an OSGi container, inside one the container manages that.
             */
            if (noOSGI) {
                // Reached only for the out-of-container path, after the agent stop attempt.
                System.exit(0);
            }

        } catch (Throwable e) {
            LOG.warn("Monitoring agent not stopped correctly.", e);
        }
    }

    /*
     * JMX Monitoring Server method
     */
    @Override
    public List<JobExecutionProperties> getRunningExecutions() {
        // Returns null when the command server was never created, before start or after it failed
        // early.
        if (multiJobServerMain != null) {
            List<JobExecution> runningJobExecutions = multiJobServerMain.getRunningJobExecutions();
            List<JobExecutionProperties> jobExecutionPropertiesList = new ArrayList<>();
            for (JobExecution jobExecution : runningJobExecutions) {
                Job job = jobExecution.getJob();
                JobExecutionProperties jobExecutionProperties = new JobExecutionProperties(jobExecution.getId(), job.getName(),
                        job.getProjectName(), jobExecution.getStartDate());
                jobExecutionPropertiesList.add(jobExecutionProperties);
            }
            return jobExecutionPropertiesList;
        }

        return null;

    }

    /**
     * Returns an empty array unless the system test property is set or when the folder does not
     * exist; names only, without paths, in no particular order.
     */
    private String[] listFiles(String dir) {
        Set<String> fileList = new HashSet<String>();
        // do not list the files unless a system test mode is enabled
        if (System.getProperty(SYSTEM_TEST_PROPERTY) != null) {
            // only for existing folders
            if (new File(dir).exists()) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(dir))) {
                    for (Path path : stream) {
                        fileList.add(path.getFileName().toString());
                    }
                } catch (IOException iox) {
                    // On an I/O error the names gathered so far are still returned.
                    LOG.warn("Problem when collection files in folder {} : {}", dir, iox.getMessage());
                }
            }
        }
        return fileList.toArray(new String[0]);
    }

    @Override
    public String[] getArchiveJobs() {
        return listFiles(JobServerConfiguration.getArchiveJobsPath());
    }

    @Override
    public String[] getRepositoryEntries() {
        return listFiles(JobServerConfiguration.getRepositoryPath());
    }

    @Override
    public String[] getExecutionLogEntries() {
        return listFiles(JobServerConfiguration.getExecutionsLogsPath());
    }

    /**
     * Reads key "version" from the "branding" bundle; a missing bundle or key yields null.
     */
    public String getVersionFromBranding() {
    	String serverVersion = null;
		try {
			ResourceBundle brandingBundle = ResourceBundle
					.getBundle("branding"); //$NON-NLS-1$
			serverVersion = brandingBundle.getString("version");
		} catch (MissingResourceException e) {
			LOG.error("Branding properties file missing");
		}
		return serverVersion;
	}

	private TypedProperties props;

	private CommandServerMain multiJobServerMain;

	private FileServerMain multiFileServerMain;

	private OSInformationAgent jmxMonitoringAgent;

	/* Check if the Jobserver is started by root, e.g. with sudo */
    private boolean isStartedByRoot() {
        // Only macOS and Linux/Unix are probed; every other system counts as not root.
        if (EnvironmentUtils.isMacOsSytem() || EnvironmentUtils.isLinuxUnixSystem()) {
            String command = "id";
            String[] commandLineArray = command.split(" ");
            try {
                Process ps = Runtime.getRuntime().exec(commandLineArray, null, null);
                // Waits for id to exit, then reads in a single read only the bytes available()
                // reports.
                int exitCode = ps.waitFor();
                if (exitCode != 0) {
                    return false;
                }
                InputStream inputStream = ps.getInputStream();
                int len = inputStream.available();
                if (len > 0) {
                    byte[] data = new byte[len];
                    inputStream.read(data);
                    String dataStr = new String(data);
                    // The whole output must be one line starting with uid=, digits and "(root)"
                    // and ending in a newline, e.g. "uid=0(root) gid=0(root) groups=0(root)\n"
                    // gives true.
                    if (!dataStr.matches("^uid=\\d+\\(root\\).*\n$")) {
                        return false;
                    } else {
                        return true;
                    }
                }
            } catch (Throwable e) {
                LOG.warn(e.getMessage());
            }
        }
        return false;
    }

    private void checkStopMonitoringServer() {
        if (enabledMonitoringPort) {
            // An unset or empty karaf.base means the server runs outside an OSGi container.
            boolean noOSGI = System.getProperty("karaf.base", "").isEmpty();
            if(noOSGI) {
                /**
                 * Out of an OSGi container, delay the stopping of the Monitoring server in a separate thread
                 */
                Runnable stopJmXWithDelay = new Runnable() {
                    @Override
                    public void run() {
                        if (jmxMonitoringAgent != null) {
                            try {
                                // wait for a second before to stop the monitoring agent.
                                Thread.sleep(ONE_SECOND);
                            } catch (InterruptedException e) {
                                // nothing to do
                            }
                            stopMonitoringServer(true);
                        }
                    }
                };
                // syncStop does not wait for this thread, so it goes on to stop the publisher
                // while the thread sleeps one second before stopping the agent and exiting the
                // JVM.
                new Thread(stopJmXWithDelay).start();
            } else {
                // Inside the container the agent is stopped synchronously and the JVM is left
                // running.
                stopMonitoringServer(false);
            }
        } else {
            LOG.info("Nothing to stop Monitoring server is not started.");
        }
    }
}
