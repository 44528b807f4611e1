/*
 * Runs the command socket server, which opens one CommandServerSocket per client connection; all
 * of them share one jobs manager. It is wired to a FileServerMain, so that an upload whose
 * transfer starts is recorded as a job in the TRANSFERRING state before any command refers to it.
 * When a publisher is running and a run request carries a topic id, each connection's socket
 * starts local stats/logs and trace executors for that run. The job is then pointed at localhost;
 * otherwise it reports to the client's own address. stop() shuts things down in a fixed order and
 * keeps going past failures in each step.
 */
package org.talend.remote.jobserver.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.commons.ClientServerEvent;
import org.talend.remote.commons.IClientServerListener;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.utils.properties.PropertiesLoader;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JobExecution;
import org.talend.remote.jobserver.commons.JobsManagerServerSide;
import org.talend.remote.jobserver.commons.job.JOB_STATE;
import org.talend.remote.jobserver.commons.job.Job;
import org.talend.remote.jobserver.server.fileevent.ChangedFilesManager;
import org.talend.remote.jobserver.server.publisher.MessageType;
import org.talend.remote.jobserver.server.publisher.ProcessDataExecutor;
import org.talend.remote.jobserver.server.publisher.ProcessExecutionPublisher;
import org.talend.remote.server.AbstractServerSocket;
import org.talend.remote.server.FileServer;
import org.talend.remote.server.MultiSocketServer;
import org.talend.utils.json.JSONException;
import org.talend.utils.json.JSONObject;
import org.talend.utils.thread.ThreadUtils;

public class CommandServerMain extends MultiSocketServer {

    /**
     * Shared by every connection socket and by the file-server listener, so jobs created during an
     * upload are visible to later commands on any connection.
     */
    private final JobsManagerServerSide jobsManager = new JobsManagerServerSide();

    private final FileServerMain multiFileServerMain;

    /**
     * Optional process message publisher, to redirect stats/logs/trace to a client.
     */
    private final ProcessExecutionPublisher publisher;

    /**
     * Copied into each socket when initServer creates it; setting it in stop() affects only
     * connections opened afterwards, as far as this class shows.
     */
    private volatile boolean forbidOperationsRequests;

    private final List<String> runAsAllowlist;

    private final String runAsUserValidationRegexp;

    private String brandingVersion;

    private static final Logger LOG = LoggerFactory.getLogger(CommandServerMain.class);

    public static final String NAME = "CommandServer"; //$NON-NLS-1$

    public CommandServerMain(String host, int port, FileServerMain multiFileServerMain, ProcessExecutionPublisher publisher,
            String idServer, int checkFileCountBeforeFire, boolean useSSL, String disabledCipherSuites,
            List<String> runAsAllowlist, String runAsUserValidationRegexp) {
        // The constructor's steps are ordered. The ChangedFilesManager singleton and the process
        // monitor pool are created before any socket can be accepted. The file-server listener is
        // added before the cleanup thread starts.
        super(host, port, NAME, idServer, useSSL, disabledCipherSuites, true, PropertiesLoader.getProperties());
        this.multiFileServerMain = multiFileServerMain;
        this.publisher = publisher;
        this.runAsAllowlist = runAsAllowlist;
        this.runAsUserValidationRegexp = runAsUserValidationRegexp;
        ChangedFilesManager.createInstance(checkFileCountBeforeFire);
        CommandServerSocket.initProcessMonitorPool();
        addListeners();
        startCleanSocketsThread();
    }

    /**
     * the brandingVersion.
     *
     * @return the brandingVersion
     */
    public String getBrandingVersion() {
        return brandingVersion;
    }

    /**
     * Sets the brandingVersion.
     *
     * @param brandingVersion the brandingVersion to set
     */
    public void setBrandingVersion(String brandingVersion) {
        this.brandingVersion = brandingVersion;
    }

    private void addListeners() {
        // Listens on the file server, whose events are relayed from each JobFileReceiver; only
        // FILE_TRANSFER_STARTED events create a job, and all other events are ignored.
        this.multiFileServerMain.addListener(new IClientServerListener() {

            @Override
            public void notify(ClientServerEvent clientEvent) {
                if (FileServer.FILE_SERVER_EVENT.FILE_TRANSFER_STARTED == clientEvent.getEventType()) {
                    // The event properties are cast to JobFileProperties, which is what
                    // JobFileReceiver.initFileProperties builds; the job id is the same id the
                    // receiver sends back to the client.
                    JobFileProperties fileProperties = (JobFileProperties) clientEvent.getProperties();
                    Job job = jobsManager.createJob(fileProperties.getId(), fileProperties.getParentId(),
                            fileProperties.getFilePath(), fileProperties.getJobName(), fileProperties.getProjectName(),
                            JOB_STATE.TRANSFERRING);
                    LOG.debug("File transfer started for new job '{}'.", job); //$NON-NLS-1$
                }
            }
        });
    }

    private boolean isPublisherAvailable() {
        return publisher != null && publisher.isRunning();
    }

    @Override
    protected AbstractServerSocket initServer(Socket socket, String idRootServer, String serverName)
            throws ClientServerException {

        // Sampled once per connection, so a publisher that stops later is still treated as
        // available for this socket's runs and its advertised host/port.
        final boolean publisherAvailable = isPublisherAvailable();

        AbstractServerSocket commandServer = new CommandServerSocket(socket, this.jobsManager, idRootServer, serverName,
                runAsAllowlist, runAsUserValidationRegexp) {

            private ProcessDataExecutor statsLogsExecutor;

            private ProcessDataExecutor traceExecutor;

            // A run uses the publisher only when the publisher was available when the connection
            // opened and the parameters carry a non-empty JOB_TOPIC_ID.
            private boolean needPublisher(Map<String, String> jobCmdPrms) {
                if (publisherAvailable && jobCmdPrms.containsKey(ProcessDataExecutor.JOB_TOPIC_ID)) {
                    String executionId = jobCmdPrms.get(ProcessDataExecutor.JOB_TOPIC_ID);
                    return executionId != null && executionId.length() > 0;
                } else {
                    return false;
                }
            }

            @Override
            protected void beforeRunJob(IJobExecution jobExecution, Map<String, String> jobCmdPrms)
                    throws ClientServerException {

                // The parent's checks run first; if they throw, no executor is started.
                super.beforeRunJob(jobExecution, jobCmdPrms);

                if (needPublisher(jobCmdPrms)) {
                    String executionId = jobCmdPrms.get(ProcessDataExecutor.JOB_TOPIC_ID);
                    // -1 means "no executor". A missing or non-numeric port stays -1, so "abc"
                    // starts nothing, while "0" or any larger value starts one.
                    int statsPort = -1;
                    if (jobCmdPrms.containsKey(ProcessDataExecutor.CMD_ARG_STATS_PORT_PARAM)) {
                        try {
                            statsPort = Integer.parseInt(jobCmdPrms.get(ProcessDataExecutor.CMD_ARG_STATS_PORT_PARAM));
                        } catch (NumberFormatException e) {
                        }
                    }
                    int tracePort = -1;
                    if (jobCmdPrms.containsKey(ProcessDataExecutor.CMD_ARG_TRACE_PORT_PARAM)) {
                        try {
                            tracePort = Integer.parseInt(jobCmdPrms.get(ProcessDataExecutor.CMD_ARG_TRACE_PORT_PARAM));
                        } catch (NumberFormatException e) {
                        }
                    }
                    boolean statsStarted = false;
                    try {
                        if (statsPort > -1) {
                            this.statsLogsExecutor = publisher.startProcessExecutor(MessageType.DataType.STATS_LOGS,
                                    executionId, statsPort);
                            statsStarted = true;
                        }
                        if (tracePort > -1) {
                            this.traceExecutor = publisher.startProcessExecutor(MessageType.DataType.TRACE, executionId,
                                    tracePort);
                        }
                    } catch (IOException e) {
                        // the run is refused: the stats executor started for it frees its port
                        if (statsStarted) {
                            this.statsLogsExecutor.stop();
                        }
                        // The ClientServerException aborts the run; the trace executor, if it was
                        // the step that failed, was never assigned.
                        throw new ClientServerException(e);
                    }
                    // the job reports to the local process executors
                    jobCmdPrms.put(ProcessDataExecutor.CMD_ARG_CLIENT_HOST_PARAM, "localhost"); //$NON-NLS-1$
                } else {
                    // Without a publisher, the job sends its data straight back to the address of
                    // the client connected to this socket.
                    InetAddress address = ((InetSocketAddress) this.getSocket().getRemoteSocketAddress()).getAddress();
                    jobCmdPrms.put(ProcessDataExecutor.CMD_ARG_CLIENT_HOST_PARAM, address.getHostAddress());
                }
            }

            // Stops whichever of the two executors beforeRunJob started for this socket; one that
            // was never started stays null and is skipped.
            private void closeExecutors() {
                if (this.statsLogsExecutor != null) {
                    this.statsLogsExecutor.stop();
                }
                if (this.traceExecutor != null) {
                    this.traceExecutor.stop();
                }
            }

            @Override
            public int kill(IJobExecution jobExecution) {
                // Executors are stopped before the parent kills the execution.
                closeExecutors();
                return super.kill(jobExecution);
            }

        };
        commandServer.forbidOperationsRequests(forbidOperationsRequests);
        // The branding and publisher details are added to the socket's arguments only when a
        // branding version is set. "process_message" holds {"available": bool}, plus host and port
        // when the publisher is available.
        if (this.getBrandingVersion() != null) {
            try {
                commandServer.getArguments().put("branding_version", this.getBrandingVersion()); //$NON-NLS-1$
                JSONObject jobData = new JSONObject();
                commandServer.getArguments().put("process_message", jobData); //$NON-NLS-1$
                jobData.put("available", publisherAvailable); //$NON-NLS-1$
                if (publisherAvailable) {
                    jobData.put("host", publisher.getProcessMessageHost()); //$NON-NLS-1$
                    jobData.put("port", publisher.getProcessMessagePort()); //$NON-NLS-1$
                }
            } catch (JSONException e) {
                throw new ClientServerException(e);
            }
        }
        return commandServer;
    }

    @Override
    protected void closeServerSocket(AbstractServerSocket server) {
        try {
            super.closeServerSocket(server);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean stop() {
        // Every step after the flag is in its own try block, so a failure is logged and the later
        // steps still run. The order is: publisher, file-change manager, kill running executions,
        // wait, stop the server, then the monitor pool last.
        forbidOperationsRequests();
        if (publisher != null) {
            publisher.stop();
        }
        try {
            ChangedFilesManager.getInstance().shutdown();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        try {
            CommandServerSocket.killRunningExecutions(jobsManager);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        // give the killed executions 5 sec before stopping the server
        ThreadUtils.waitTimeBool(5000L);
        // The server itself is stopped only after the 5 s wait, and the monitor pool outlives it
        // until this call returns.
        boolean stopped = super.stop();
        try {
            CommandServerSocket.shutdownProcessMonitorPool();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return stopped;
    }

    private void forbidOperationsRequests() {
        this.forbidOperationsRequests = true;
    }

    public boolean isJobExecutionLocked(String idJobExecution) {
        return jobsManager.isJobExecutionLocked(idJobExecution);
    }

    public boolean hasJobRunningExecution(String idJob) {
        return jobsManager.hasJobRunningExecution(idJob);
    }

    public void removeIdJob(String idJob) {
        // The id is dropped from the socket-side CRC map as well as from the jobs manager.
        CommandServerSocket.removeCrcMap(idJob);
        jobsManager.removeIdJob(idJob);
    }

    public List<JobExecution> getRunningJobExecutions() {
        return jobsManager.getRunningJobExecutions();
    }

    public boolean couldNotBlockThread(String idJob, Long threadId) {
        // Negates blockThread, so true means the thread could not be blocked for this job.
        return !jobsManager.blockThread(idJob, threadId);
    }

    public void releaseThreadForId(String idJob, Long threadId) {
        jobsManager.releaseThreadForId(idJob, threadId);
    }

    public void releaseThread(Long threadId) {
        jobsManager.releaseThread(threadId);
    }
}
