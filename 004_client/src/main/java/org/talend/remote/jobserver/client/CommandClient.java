/*
 * Sends job-server commands over an object-stream connection and turns the server's replies into
 * local job and execution state. Each request method builds a request message and fills in
 * credentials in one of three ways: the client's own user and password; an explicit user and
 * password with jobServerId and projectId; or an authorizationKey. It then sends the message
 * through the inherited sendCommand and casts the reply to the class it expects. processResponse
 * is the overridden hook that classifies each reply. It echoes error and output text to stdOut,
 * and for start, kill, state, deploying and deployed replies it updates the jobs and executions
 * held by jobsManager. An unknown reply type raises ClientServerException, and a reply of an
 * unexpected class fails at the caller's cast.
 */
package org.talend.remote.jobserver.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.talend.remote.client.AbstractObjectClient;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.commons.msg.constants.CMD_COMMON_SERVER_RESPONSE;
import org.talend.remote.jobserver.client.conf.JobServerClientConfiguration;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.IJobsManager;
import org.talend.remote.jobserver.commons.IWritableJob;
import org.talend.remote.jobserver.commons.JOB_EXECUTION_STATE;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;
import org.talend.remote.jobserver.commons.constants.ConstantsUtils;
import org.talend.remote.jobserver.commons.event.FileEventsPacket;
import org.talend.remote.jobserver.commons.event.FileListenerConfig;
import org.talend.remote.jobserver.commons.job.JOB_STATE;
import org.talend.remote.jobserver.commons.job.Job;
import org.talend.remote.jobserver.commons.message.LibraryDescriptor;
import org.talend.remote.jobserver.commons.message.PROCESSING_STATUS;
import org.talend.remote.jobserver.commons.message.RemoteActionStatus;
import org.talend.remote.jobserver.commons.message.client.request.DeployJobMessage;
import org.talend.remote.jobserver.commons.message.client.request.GetJobErrorMessage;
import org.talend.remote.jobserver.commons.message.client.request.GetJobExecutionStateMessage;
import org.talend.remote.jobserver.commons.message.client.request.GetJobOutputMessage;
import org.talend.remote.jobserver.commons.message.client.request.GetPercentDeployedMessage;
import org.talend.remote.jobserver.commons.message.client.request.GetResumingLogsMessage;
import org.talend.remote.jobserver.commons.message.client.request.IsJobDeployedMessage;
import org.talend.remote.jobserver.commons.message.client.request.IsJobServerStandAloneMessage;
import org.talend.remote.jobserver.commons.message.client.request.IsUserAuthorizedMessage;
import org.talend.remote.jobserver.commons.message.client.request.KillJobMessage;
import org.talend.remote.jobserver.commons.message.client.request.RunJobMessage;
import org.talend.remote.jobserver.commons.message.client.request.fileevent.AckFileEventsPacketMessage;
import org.talend.remote.jobserver.commons.message.client.request.fileevent.GetFileEventsMessage;
import org.talend.remote.jobserver.commons.message.client.request.fileevent.PauseFileListenerMessage;
import org.talend.remote.jobserver.commons.message.client.request.fileevent.RegisterFileListenerMessage;
import org.talend.remote.jobserver.commons.message.client.request.fileevent.ResumeFileListenerMessage;
import org.talend.remote.jobserver.commons.message.server.response.BooleanResponseMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobDeployedMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobDeployingMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobExecutionErrorMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobExecutionStateMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobKilledMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobOutputMessage;
import org.talend.remote.jobserver.commons.message.server.response.JobStartedMessage;
import org.talend.remote.jobserver.commons.message.server.response.ResumingLogsMessage;
import org.talend.remote.jobserver.commons.message.server.response.fileevent.FileEventsPacketMessage;
import org.talend.remote.commons.utils.properties.TypedProperties;

/**
 * Builds on AbstractObjectClient, from which it takes the connection, the stored user and
 * password, the SSL properties, getServerInfos, the 5.x compatibility flag and sendCommand; this
 * class adds the job-server message set on top.
 */
public class CommandClient extends AbstractObjectClient {

    /**
     * Shared by every instance. Debug messages are guarded with isDebugEnabled, so the string
     * concatenation is skipped when debug logging is off.
     */
    public static Logger log = Logger.getLogger(CommandClient.class);

    /**
     * Receives the text of COMMAND_ERROR, JOB_ERROR and JOB_OUTPUT replies in processResponse.
     * Null is allowed and simply turns that echo off. In this class it is only written to, never
     * flushed or closed.
     */
    public OutputStream stdOut;
    /**
     * Local registry of jobs and executions that processResponse updates from replies. It must be
     * non-null before a start, kill, state, deploying or deployed reply is processed, since those
     * branches call it without a check.
     */
    public IJobsManager jobsManager;

    /**
     * Takes the timeout from the JobServerClientConfiguration singleton and delegates to the
     * seven-argument constructor, so SSL is off and the configuration's properties are passed to
     * the base class.
     */
    public CommandClient(InetAddress addr, int portServer, OutputStream stdOut, IJobsManager jobsManager, String user,
            String password) {
        this(addr, portServer, stdOut, jobsManager, JobServerClientConfiguration.getInstance().getTimeout(), user, password);
    }

    /**
     * Variant without credentials: it takes the timeout from configuration, then uses the
     * five-argument constructor, which calls the base constructor that takes only address, port
     * and timeout.
     */
    public CommandClient(InetAddress addr, int portServer, OutputStream stdOut, IJobsManager jobsManager) {
        this(addr, portServer, stdOut, jobsManager, JobServerClientConfiguration.getInstance().getTimeout());
    }

    /**
     * Fixes useSSL to false and hands the configuration's properties to the base class as its SSL
     * properties.
     */
    public CommandClient(InetAddress addr, int portServer, OutputStream stdOut, IJobsManager jobsManager, int timeout,
            String user, String password) {
        super(addr, portServer, timeout, user, password, false, JobServerClientConfiguration.getInstance().getProperties());
        this.stdOut = stdOut;
        this.jobsManager = jobsManager;
        // Runs after the fields are set. If the base class still reports no SSL properties, the
        // configuration singleton's properties are installed. The same check ends every
        // constructor that calls super directly.
        if (getSslProperties() == null) {
            setSslProperties(JobServerClientConfiguration.getInstance().getProperties());
        }
    }

    /**
     * Lets the caller choose SSL and its property set. If the base class ends up reporting null
     * SSL properties, for example after a null sslProperties argument, the configuration's
     * properties replace them below.
     */
    public CommandClient(InetAddress addr, int portServer, OutputStream stdOut, IJobsManager jobsManager, int timeout,
            String user, String password, boolean useSSL, TypedProperties sslProperties) {
        super(addr, portServer, timeout, user, password, useSSL, sslProperties);
        this.stdOut = stdOut;
        this.jobsManager = jobsManager;
        if (getSslProperties() == null) {
            setSslProperties(JobServerClientConfiguration.getInstance().getProperties());
        }
    }

    /**
     * Uses the base constructor without credential or SSL arguments. The request methods below
     * then copy whatever getUser and getPassword return into each message.
     */
    public CommandClient(InetAddress addr, int portServer, OutputStream stdOut, IJobsManager jobsManager, int timeout) {
        super(addr, portServer, timeout);
        this.stdOut = stdOut;
        this.jobsManager = jobsManager;
        if (getSslProperties() == null) {
            setSslProperties(JobServerClientConfiguration.getInstance().getProperties());
        }
    }

    /**
     * Reads the next serialized object from the inherited input stream and casts it. An object of
     * any other class throws ClassCastException, and a closed or truncated stream surfaces as
     * IOException from readObject.
     */
    protected AbstractCommunicationMsg readResponseMessage() throws ClassNotFoundException, IOException {
        return (AbstractCommunicationMsg) getInputStream().readObject();
    }

    /**
     * Classifies one server reply by comparing response against known constants with ==, so
     * response must be that very constant instance, not an equal copy. Each accepted branch
     * returns messageInstance itself under its concrete type. The branches differ only in their
     * side effects on stdOut and jobsManager. Example: a JOB_KILLED reply for execution X returns
     * the same JobKilledMessage after X's local execution is set to STOPPED.
     */
    @Override
    protected AbstractCommunicationMsg processResponse(AbstractCommunicationMsg messageInstance, IMessageType response)
            throws ClientServerException, IOException {
        // Each non-throwing branch assigns this from messageInstance and the final else throws, so
        // the result is null only if messageInstance itself is null.
        AbstractCommunicationMsg jobMessage = null;
        if ((response == CMD_COMMON_SERVER_RESPONSE.COMMAND_ERROR) || (response == CMD_SERVER_RESPONSE.JOB_ERROR)
                || (response == CMD_SERVER_RESPONSE.JOB_OUTPUT)) {
            // The text is converted with String.getBytes(), that is, the platform default charset,
            // and written raw with no line separator. A null message or a null stdOut skips the
            // write, but the reply is still returned.
            if ((messageInstance.getMessage() != null) && (stdOut != null))
                stdOut.write(messageInstance.getMessage().getBytes());
            jobMessage = messageInstance;
        } else if (response == CMD_SERVER_RESPONSE.RESUMING_LOGS) {
            // Resuming-log, file-event and standalone replies only pass through. The cast still
            // fails early with ClassCastException if the server sent another class under that
            // response type.
            ResumingLogsMessage resumingLogsMessage = (ResumingLogsMessage) messageInstance;
            jobMessage = resumingLogsMessage;
        } else if (response == CMD_SERVER_RESPONSE.JOB_STARTED) {
            // The JOB_STARTED branch is the only place that creates a local execution.
            JobStartedMessage jobStartedMessage = (JobStartedMessage) messageInstance;
            jobMessage = jobStartedMessage;
            if (log.isDebugEnabled())
                log.debug("Job Started Response jobId = '" + jobStartedMessage.getIdRemoteJob() + "'");
            // created pending job execution
            Job job = this.jobsManager.getJob(jobStartedMessage.getIdRemoteJob());
            // The execution is created under the id the server assigned and linked to the job
            // looked up by idRemoteJob just above. requestStartJob returns this same
            // getIdJobExecution value, so callers can reach the record through jobsManager.
            IJobExecution jobExecution = this.jobsManager.createJobExecution(job, jobStartedMessage.getIdJobExecution());
            // Marked RUNNING immediately; later GET_JOB_EXECUTION_STATE or JOB_KILLED replies
            // overwrite this state.
            jobExecution.setJobState(JOB_EXECUTION_STATE.RUNNING);
        } else if (response == CMD_SERVER_RESPONSE.GET_JOB_EXECUTION_STATE) {
            JobExecutionStateMessage jobExecutionStateMessage = (JobExecutionStateMessage) messageInstance;
            jobMessage = jobExecutionStateMessage;
            // Looks up an existing execution rather than creating one, and uses the result without
            // a null check, so the id must already be registered, for example by an earlier
            // JOB_STARTED reply.
            IJobExecution jobExecution = this.jobsManager.getJobExecution(jobExecutionStateMessage.getIdJobExecution());
            jobExecution.setJobState(jobExecutionStateMessage.getJobExecutionState());
        } else if (response == CMD_SERVER_RESPONSE.JOB_KILLED) {
            JobKilledMessage jobKilledMessage = (JobKilledMessage) messageInstance;
            jobMessage = jobKilledMessage;
            // A kill reply always sets STOPPED locally, whatever state the execution had before.
            IJobExecution job = this.jobsManager.getJobExecution(jobKilledMessage.getIdJobExecution());
            job.setJobState(JOB_EXECUTION_STATE.STOPPED);
        } else if (response == CMD_SERVER_RESPONSE.JOB_DEPLOYED) {
            JobDeployedMessage jobDeployedMessage = (JobDeployedMessage) messageInstance;
            // Passes true to the two-argument getJob overload, unlike the one-argument call in the
            // JOB_STARTED branch. The result is cast to IWritableJob only when the status below is
            // ENDED.
            Job job = this.jobsManager.getJob(jobDeployedMessage.getIdRemoteJob(), true);
            if (log.isDebugEnabled())
                log.debug("Job Deployed Response jobId = '" + jobDeployedMessage.getIdRemoteJob() + "'");
            // Only an ENDED processing status promotes the job to READY_TO_RUN. Any other status
            // leaves the local job state unchanged, and the reply is still returned, so
            // requestJobIsDeployed callers see the raw status.
            if (jobDeployedMessage.getRemoteActionStatus().getStatus() == PROCESSING_STATUS.ENDED)
                ((IWritableJob) job).setJobState(JOB_STATE.READY_TO_RUN);
            jobMessage = jobDeployedMessage;
        } else if (response == CMD_SERVER_RESPONSE.JOB_DEPLOYING) {
            JobDeployingMessage jobDeployingMessage = (JobDeployingMessage) messageInstance;
            // Sets the local job to DEPLOYING. The percentage carried by the message is not stored
            // here; requestGetPercentDeployed reads it from the returned message instead.
            IWritableJob job = this.jobsManager.getWritableJob(jobDeployingMessage.getIdRemoteJob());
            job.setJobState(JOB_STATE.DEPLOYING);
            jobMessage = jobDeployingMessage;
        } else if (response == CMD_SERVER_RESPONSE.FILE_EVENTS_PACKET) {
            FileEventsPacketMessage fileEventsPacketMessage = (FileEventsPacketMessage) messageInstance;
            jobMessage = fileEventsPacketMessage;
        } else if (response == CMD_SERVER_RESPONSE.IS_JOBSERVER_STANDALONE) {
            BooleanResponseMessage booleanResponseMessage = (BooleanResponseMessage) messageInstance;
            jobMessage = booleanResponseMessage;
        } else if ((response == CMD_SERVER_RESPONSE.ACK)
                || (isCompatibilityModeJobServer5x() && (response == CMD_COMMON_SERVER_RESPONSE.ACK))) {
            // The job-server ACK is always accepted. The common ACK constant is accepted only
            // while the base class reports 5.x compatibility mode; otherwise it falls through to
            // the unknown-response error.
            jobMessage = messageInstance;
        } else {
            // Any other type, including a common ACK outside compatibility mode, ends the command
            // with ClientServerException carrying the message's toString().
            throw new ClientServerException("Unknown server response: " + messageInstance.toString());
        }
        return jobMessage;
    }

    /**
     * Puts the stored user and password both into the message and into sendCommand's extra
     * arguments, then discards the reply. The caller has to poll requestGetPercentDeployed or
     * requestJobIsDeployed to follow progress.
     */
    public void requestDeployJob(String idRemoteJob) throws ClientServerException, IOException {
        if (log.isDebugEnabled())
            log.debug("Request deploy job jobId = '" + idRemoteJob + "'");
        DeployJobMessage msg = new DeployJobMessage(idRemoteJob);
        msg.setUserName(getUser());
        msg.setPassword(getPassword());
        sendCommand(msg, getUser(), getPassword());
    }

    /**
     * Credentials travel only inside the message, since this overload uses the one-argument
     * sendCommand. The reply is returned uncast for the caller to inspect.
     */
    public AbstractCommunicationMsg requestDeployJob(String idRemoteJob, String userName, String password)
            throws ClientServerException, IOException {
        if (log.isDebugEnabled())
            log.debug("Request deploy job jobId = '" + idRemoteJob + "'");
        DeployJobMessage msg = new DeployJobMessage(idRemoteJob);
        msg.setUserName(userName);
        msg.setPassword(password);
        return sendCommand(msg);
    }

    /**
     * Adds jobServerId and projectId to the message. The reply is returned uncast, so its concrete
     * class depends on what the server answered.
     */
    public AbstractCommunicationMsg requestDeployJob(String idRemoteJob, String userName, String password, String jobServerId,
            String projectId) throws ClientServerException, IOException {
        if (log.isDebugEnabled())
            log.debug("Request deploy job jobId = '" + idRemoteJob + "'");
        DeployJobMessage msg = new DeployJobMessage(idRemoteJob);
        msg.setUserName(userName);
        msg.setPassword(password);
        msg.setJobServerId(jobServerId);
        msg.setProjectId(projectId);
        return sendCommand(msg);
    }

    /**
     * Key-based variant that still sets the given user name and password on the message, then
     * returns the uncast reply.
     */
    public AbstractCommunicationMsg requestDeployJob(String idRemoteJob, String userName, String password,
            String authorizationKey) throws ClientServerException, IOException {
        if (log.isDebugEnabled())
            log.debug("Request deploy job jobId = '" + idRemoteJob + "'");
        DeployJobMessage msg = new DeployJobMessage(idRemoteJob);
        msg.setUserName(userName);
        msg.setPassword(password);
        msg.setAuthorizationKey(authorizationKey);
        return sendCommand(msg);
    }

    /**
     * Sends the same message as the void requestDeployJob(String) but returns the reply instead of
     * dropping it.
     */
    public AbstractCommunicationMsg requestDeployJob1(String idRemoteJob) throws ClientServerException, IOException {
        if (log.isDebugEnabled())
            log.debug("Request deploy job 1 jobId = '" + idRemoteJob + "'");
        DeployJobMessage msg = new DeployJobMessage(idRemoteJob);
        msg.setUserName(getUser());
        msg.setPassword(getPassword());
        return sendCommand(msg, getUser(), getPassword());
    }

    /**
     * Attaches the given library descriptors to the deploy message as they are handed in, then
     * discards the reply.
     */
    public void requestDeployJob(String idRemoteJob, List<LibraryDescriptor> returnList) throws ClientServerException,
            IOException {
        if (log.isDebugEnabled())
            log.debug("Request deploy job jobId = '" + idRemoteJob + "'");
        DeployJobMessage msg = new DeployJobMessage(idRemoteJob);
        msg.setUserName(getUser());
        msg.setPassword(getPassword());
        msg.setLibraryDescriptors(returnList);
        sendCommand(msg, getUser(), getPassword());
    }

    /**
     * Returns the execution id the server assigned. A reply that is not a JobStartedMessage, for
     * example an error reply, throws ClassCastException here instead of returning.
     */
    public String requestStartJob(String idRemoteJob, List<String> languageCodeCmdParams, Map<String, String> jobCmdParams,
            Map<String, String> contextParams) throws ClientServerException, IOException {
        if (log.isDebugEnabled())
            log.debug("Request start job jobId = '" + idRemoteJob + "'");
        RunJobMessage message = new RunJobMessage(idRemoteJob, languageCodeCmdParams, jobCmdParams, contextParams);
        message.setUserName(getUser());
        message.setPassword(getPassword());
        JobStartedMessage jobStartedMessage = (JobStartedMessage) sendCommand(message, getUser(), getPassword());
        return jobStartedMessage.getIdJobExecution();
    }

    /**
     * Returns the raw reply, so the caller can handle an answer other than a start without a cast
     * failure. Credentials go both into the message and to sendCommand.
     */
    public AbstractCommunicationMsg requestStartJob(String idRemoteJob, List<String> languageCodeCmdParams,
            Map<String, String> jobCmdParams, Map<String, String> contextParams, String userName, String password)
            throws ClientServerException, IOException {
        if (log.isDebugEnabled())
            log.debug("Request start job jobId = '" + idRemoteJob + "'");
        RunJobMessage runJobMessage = new RunJobMessage(idRemoteJob, languageCodeCmdParams, jobCmdParams, contextParams);
        runJobMessage.setUserName(userName);
        runJobMessage.setPassword(password);
        return sendCommand(runJobMessage, userName, password);
    }

    /**
     * Adds jobServerId and projectId. Unlike the previous overload, this one uses the one-argument
     * sendCommand.
     */
    public AbstractCommunicationMsg requestStartJob(String idRemoteJob, List<String> languageCodeCmdParams,
            Map<String, String> jobCmdParams, Map<String, String> contextParams, String userName, String password,
            String jobServerId, String projectId) throws ClientServerException, IOException {
        if (log.isDebugEnabled())
            log.debug("Request start job jobId = '" + idRemoteJob + "'");
        RunJobMessage runJobMessage = new RunJobMessage(idRemoteJob, languageCodeCmdParams, jobCmdParams, contextParams);
        runJobMessage.setUserName(userName);
        runJobMessage.setPassword(password);
        runJobMessage.setJobServerId(jobServerId);
        runJobMessage.setProjectId(projectId);
        return sendCommand(runJobMessage);
    }

    /**
     * Key-based start that also sets the given user name and password, and returns the uncast
     * reply.
     */
    public AbstractCommunicationMsg requestStartJob(String idRemoteJob, List<String> languageCodeCmdParams,
            Map<String, String> jobCmdParams, Map<String, String> contextParams, String userName, String password,
            String authorizationKey) throws ClientServerException, IOException {
        if (log.isDebugEnabled())
            log.debug("Request start job jobId = '" + idRemoteJob + "'");
        RunJobMessage runJobMessage = new RunJobMessage(idRemoteJob, languageCodeCmdParams, jobCmdParams, contextParams);
        runJobMessage.setUserName(userName);
        runJobMessage.setPassword(password);
        runJobMessage.setAuthorizationKey(authorizationKey);
        return sendCommand(runJobMessage);
    }

    /**
     * Asks whether the given credentials are accepted. Nothing is interpreted here; the reply goes
     * back as is, and its class decides how the caller reads it.
     */
    public AbstractCommunicationMsg requestIsAuthorized(String userName, String password) throws ClientServerException,
            IOException {
        IsUserAuthorizedMessage message = new IsUserAuthorizedMessage();
        message.setUserName(userName);
        message.setPassword(password);
        return sendCommand(message);
    }

    /**
     * Same check, scoped to jobServerId and projectId.
     */
    public AbstractCommunicationMsg requestIsAuthorized(String userName, String password, String jobServerId, String projectId)
            throws ClientServerException, IOException {
        IsUserAuthorizedMessage message = new IsUserAuthorizedMessage();
        message.setUserName(userName);
        message.setPassword(password);
        message.setJobServerId(jobServerId);
        message.setProjectId(projectId);
        return sendCommand(message);
    }

    /**
     * Same check with an authorization key added to the message.
     */
    public AbstractCommunicationMsg requestIsAuthorized(String userName, String password, String authorizationKey)
            throws ClientServerException, IOException {
        IsUserAuthorizedMessage message = new IsUserAuthorizedMessage();
        message.setUserName(userName);
        message.setPassword(password);
        message.setAuthorizationKey(authorizationKey);
        return sendCommand(message);
    }

    /**
     * Identifies the execution by its job's id plus its own id. processResponse turns the
     * JOB_KILLED reply into a local STOPPED state; the reply itself is discarded.
     */
    public void requestKillJob(IJobExecution jobExecution) throws ClientServerException, IOException {
        KillJobMessage message = new KillJobMessage(jobExecution.getJob().getId(), jobExecution.getId());
        message.setUserName(getUser());
        message.setPassword(getPassword());
        sendCommand(message, getUser(), getPassword());
    }

    /**
     * Scopes the kill request to jobServerId and projectId; the reply is discarded.
     */
    public void requestKillJob(IJobExecution jobExecution, String userName, String password, String jobServerId, String projectId)
            throws ClientServerException, IOException {
        KillJobMessage message = new KillJobMessage(jobExecution.getJob().getId(), jobExecution.getId());
        message.setUserName(userName);
        message.setPassword(password);
        message.setJobServerId(jobServerId);
        message.setProjectId(projectId);
        sendCommand(message, getUser(), getPassword());
    }

    /**
     * Key-based kill; the reply is discarded, as in the other kill variants.
     */
    public void requestKillJob(IJobExecution jobExecution, String authorizationKey) throws ClientServerException, IOException {
        KillJobMessage message = new KillJobMessage(jobExecution.getJob().getId(), jobExecution.getId());
        message.setAuthorizationKey(authorizationKey);
        sendCommand(message, getUser(), getPassword());
    }

    /**
     * Expects a JobDeployingMessage and returns its percentage; any other reply class throws
     * ClassCastException. The same reply sets the local job to DEPLOYING in processResponse.
     */
    public int requestGetPercentDeployed(String idRemoteJob) throws ClientServerException, IOException {
        GetPercentDeployedMessage deMessage = new GetPercentDeployedMessage(idRemoteJob);
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        JobDeployingMessage message = (JobDeployingMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getPercentDeployed();
    }

    /**
     * Scoped form of the percentage query; it casts and unwraps in the same way.
     */
    public int requestGetPercentDeployed(String idRemoteJob, String userName, String password, String jobServerId,
            String projectId) throws ClientServerException, IOException {
        GetPercentDeployedMessage deMessage = new GetPercentDeployedMessage(idRemoteJob);
        deMessage.setUserName(userName);
        deMessage.setPassword(password);
        deMessage.setJobServerId(jobServerId);
        deMessage.setProjectId(projectId);
        JobDeployingMessage message = (JobDeployingMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getPercentDeployed();
    }

    /**
     * Key-based percentage query; it still carries the stored user and password in the message.
     */
    public int requestGetPercentDeployed(String idRemoteJob, String authorizationKey) throws ClientServerException, IOException {
        GetPercentDeployedMessage deMessage = new GetPercentDeployedMessage(idRemoteJob);
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        deMessage.setAuthorizationKey(authorizationKey);
        JobDeployingMessage message = (JobDeployingMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getPercentDeployed();
    }

    /**
     * Returns the server's RemoteActionStatus. The JOB_DEPLOYED branch of processResponse sets the
     * local job to READY_TO_RUN only when this status is ENDED.
     */
    public RemoteActionStatus requestJobIsDeployed(String idRemoteJob) throws ClientServerException, IOException {
        IsJobDeployedMessage deMessage = new IsJobDeployedMessage(idRemoteJob);
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        JobDeployedMessage message = (JobDeployedMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getRemoteActionStatus();
    }

    /**
     * Scoped form of the deployment check; its return value and local effect match the
     * stored-credential version.
     */
    public RemoteActionStatus requestJobIsDeployed(String idRemoteJob, String userName, String password, String jobServerId,
            String projectId) throws ClientServerException, IOException {
        IsJobDeployedMessage deMessage = new IsJobDeployedMessage(idRemoteJob);
        deMessage.setUserName(userName);
        deMessage.setPassword(password);
        deMessage.setJobServerId(jobServerId);
        deMessage.setProjectId(projectId);
        JobDeployedMessage message = (JobDeployedMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getRemoteActionStatus();
    }

    /**
     * Key-based deployment check; the stored user and password also go into the message.
     */
    public RemoteActionStatus requestJobIsDeployed(String idRemoteJob, String authorizationKey) throws ClientServerException,
            IOException {
        IsJobDeployedMessage deMessage = new IsJobDeployedMessage(idRemoteJob);
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        deMessage.setAuthorizationKey(authorizationKey);
        JobDeployedMessage message = (JobDeployedMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getRemoteActionStatus();
    }

    /**
     * Unwraps the boolean of the standalone reply. This overload uses the one-argument
     * sendCommand, so the credentials travel only inside the message.
     */
    public boolean requestIsJobServerStandalone() throws ClientServerException, IOException {
        IsJobServerStandAloneMessage deMessage = new IsJobServerStandAloneMessage();
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        BooleanResponseMessage message = (BooleanResponseMessage) sendCommand(deMessage);
        return message.getBooleanValue();
    }

    /**
     * Scoped form of the standalone check.
     */
    public boolean requestIsJobServerStandalone(String userName, String password, String jobServerId, String projectId)
            throws ClientServerException, IOException {
        IsJobServerStandAloneMessage deMessage = new IsJobServerStandAloneMessage();
        deMessage.setUserName(userName);
        deMessage.setPassword(password);
        deMessage.setJobServerId(jobServerId);
        deMessage.setProjectId(projectId);
        BooleanResponseMessage message = (BooleanResponseMessage) sendCommand(deMessage);
        return message.getBooleanValue();
    }

    /**
     * Key-based standalone check; the message carries only the key.
     */
    public boolean requestIsJobServerStandalone(String authorizationKey) throws ClientServerException, IOException {
        IsJobServerStandAloneMessage deMessage = new IsJobServerStandAloneMessage();
        deMessage.setAuthorizationKey(authorizationKey);
        BooleanResponseMessage message = (BooleanResponseMessage) sendCommand(deMessage);
        return message.getBooleanValue();
    }

    /**
     * Returns one execution's output text. If the reply is typed JOB_OUTPUT, processResponse also
     * writes the same text to stdOut when both are non-null, so the text can appear in two places.
     */
    public String requestStdOutputJob(IJobExecution jobExecution) throws ClientServerException, IOException {
        GetJobOutputMessage deMessage = new GetJobOutputMessage(jobExecution.getJob().getId(), jobExecution.getId());
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        JobOutputMessage message = (JobOutputMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getMessage();
    }

    /**
     * Scoped output query; the return value is the same kind of text.
     */
    public String requestStdOutputJob(IJobExecution jobExecution, String userName, String password, String jobServerId,
            String projectId) throws ClientServerException, IOException {
        GetJobOutputMessage deMessage = new GetJobOutputMessage(jobExecution.getJob().getId(), jobExecution.getId());
        deMessage.setUserName(userName);
        deMessage.setPassword(password);
        deMessage.setJobServerId(jobServerId);
        deMessage.setProjectId(projectId);
        JobOutputMessage message = (JobOutputMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getMessage();
    }

    /**
     * Key-based output query; the stored user and password also go into the message.
     */
    public String requestStdOutputJob(IJobExecution jobExecution, String authorizationKey) throws ClientServerException,
            IOException {
        GetJobOutputMessage deMessage = new GetJobOutputMessage(jobExecution.getJob().getId(), jobExecution.getId());
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        deMessage.setAuthorizationKey(authorizationKey);
        JobOutputMessage message = (JobOutputMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getMessage();
    }

    /**
     * Error text arrives as a JobExecutionErrorMessage. If the reply is typed JOB_ERROR,
     * processResponse echoes it to stdOut as well.
     */
    public String requestStdErrorJob(IJobExecution jobExecution) throws ClientServerException, IOException {
        GetJobErrorMessage deMessage = new GetJobErrorMessage(jobExecution.getJob().getId(), jobExecution.getId());
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        JobExecutionErrorMessage message = (JobExecutionErrorMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getMessage();
    }

    /**
     * Scoped error query.
     */
    public String requestStdErrorJob(IJobExecution jobExecution, String userName, String password, String jobServerId,
            String projectId) throws ClientServerException, IOException {
        GetJobErrorMessage deMessage = new GetJobErrorMessage(jobExecution.getJob().getId(), jobExecution.getId());
        deMessage.setUserName(userName);
        deMessage.setPassword(password);
        deMessage.setJobServerId(jobServerId);
        deMessage.setProjectId(projectId);
        JobExecutionErrorMessage message = (JobExecutionErrorMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getMessage();
    }

    /**
     * Key-based error query.
     */
    public String requestStdErrorJob(IJobExecution jobExecution, String authorizationKey) throws ClientServerException,
            IOException {
        GetJobErrorMessage deMessage = new GetJobErrorMessage(jobExecution.getJob().getId(), jobExecution.getId());
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        deMessage.setAuthorizationKey(authorizationKey);
        JobExecutionErrorMessage message = (JobExecutionErrorMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getMessage();
    }

    /**
     * Resuming logs pass through processResponse without side effects; only their text is
     * returned.
     */
    public String requestResumingLogs(IJobExecution jobExecution) throws ClientServerException, IOException {
        GetResumingLogsMessage deMessage = new GetResumingLogsMessage(jobExecution.getJob().getId(), jobExecution.getId());
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        ResumingLogsMessage message = (ResumingLogsMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getMessage();
    }

    /**
     * Scoped resuming-log query.
     */
    public String requestResumingLogs(IJobExecution jobExecution, String userName, String password, String jobServerId,
            String projectId) throws ClientServerException, IOException {
        GetResumingLogsMessage deMessage = new GetResumingLogsMessage(jobExecution.getJob().getId(), jobExecution.getId());
        deMessage.setUserName(userName);
        deMessage.setPassword(password);
        deMessage.setJobServerId(jobServerId);
        deMessage.setProjectId(projectId);
        ResumingLogsMessage message = (ResumingLogsMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getMessage();
    }

    /**
     * Key-based resuming-log query.
     */
    public String requestResumingLogs(IJobExecution jobExecution, String authorizationKey) throws ClientServerException,
            IOException {
        GetResumingLogsMessage deMessage = new GetResumingLogsMessage(jobExecution.getJob().getId(), jobExecution.getId());
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        deMessage.setAuthorizationKey(authorizationKey);
        ResumingLogsMessage message = (ResumingLogsMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getMessage();
    }

    /**
     * Returns the whole state message rather than only the state. Its GET_JOB_EXECUTION_STATE
     * handling in processResponse copies the state onto the local execution.
     */
    public JobExecutionStateMessage requestJobExecutionStateMessage(IJobExecution jobExecution) throws ClientServerException,
            IOException {
        GetJobExecutionStateMessage deMessage = new GetJobExecutionStateMessage(jobExecution.getJob().getId(), jobExecution
                .getId());
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        return (JobExecutionStateMessage) sendCommand(deMessage, getUser(), getPassword());
    }

    /**
     * Scoped form that returns the whole state message.
     */
    public JobExecutionStateMessage requestJobExecutionStateMessage(IJobExecution jobExecution, String userName,
            String password, String jobServerId, String projectId) throws ClientServerException, IOException {
        GetJobExecutionStateMessage deMessage = new GetJobExecutionStateMessage(jobExecution.getJob().getId(), jobExecution
                .getId());
        deMessage.setUserName(userName);
        deMessage.setPassword(password);
        deMessage.setJobServerId(jobServerId);
        deMessage.setProjectId(projectId);
        return (JobExecutionStateMessage) sendCommand(deMessage, getUser(), getPassword());
    }

    /**
     * Key-based form that returns the whole state message.
     */
    public JobExecutionStateMessage requestJobExecutionStateMessage(IJobExecution jobExecution, String authorizationKey)
            throws ClientServerException, IOException {
        GetJobExecutionStateMessage deMessage = new GetJobExecutionStateMessage(jobExecution.getJob().getId(), jobExecution
                .getId());
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        deMessage.setAuthorizationKey(authorizationKey);
        return (JobExecutionStateMessage) sendCommand(deMessage, getUser(), getPassword());
    }

    /**
     * Convenience form that returns only the state enum. The local execution record receives the
     * same value in processResponse.
     */
    public JOB_EXECUTION_STATE requestJobExecutionState(IJobExecution jobExecution) throws ClientServerException, IOException {
        GetJobExecutionStateMessage deMessage = new GetJobExecutionStateMessage(jobExecution.getJob().getId(), jobExecution
                .getId());
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        JobExecutionStateMessage message = (JobExecutionStateMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getJobExecutionState();
    }

    /**
     * Scoped form that returns only the state enum.
     */
    public JOB_EXECUTION_STATE requestJobExecutionState(IJobExecution jobExecution, String userName, String password,
            String jobServerId, String projectId) throws ClientServerException, IOException {
        GetJobExecutionStateMessage deMessage = new GetJobExecutionStateMessage(jobExecution.getJob().getId(), jobExecution
                .getId());
        deMessage.setUserName(userName);
        deMessage.setPassword(password);
        deMessage.setJobServerId(jobServerId);
        deMessage.setProjectId(projectId);
        JobExecutionStateMessage message = (JobExecutionStateMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getJobExecutionState();
    }

    /**
     * Key-based form that returns only the state enum.
     */
    public JOB_EXECUTION_STATE requestJobExecutionState(IJobExecution jobExecution, String authorizationKey)
            throws ClientServerException, IOException {
        GetJobExecutionStateMessage deMessage = new GetJobExecutionStateMessage(jobExecution.getJob().getId(), jobExecution
                .getId());
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        deMessage.setAuthorizationKey(authorizationKey);
        JobExecutionStateMessage message = (JobExecutionStateMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getJobExecutionState();
    }

    /**
     * Registers the listener described by fileListenerConfig and discards the reply. The same
     * config type is passed to every later get, ack, pause and resume call.
     */
    public void requestRegisterFileListener(FileListenerConfig fileListenerConfig) throws ClientServerException, IOException {
        RegisterFileListenerMessage deMessage = new RegisterFileListenerMessage(fileListenerConfig);
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        sendCommand(deMessage, getUser(), getPassword());
    }

    /**
     * Scoped registration; the reply is discarded.
     */
    public void requestRegisterFileListener(FileListenerConfig fileListenerConfig, String userName, String password,
            String jobServerId, String projectId) throws ClientServerException, IOException {
        RegisterFileListenerMessage deMessage = new RegisterFileListenerMessage(fileListenerConfig);
        deMessage.setUserName(userName);
        deMessage.setPassword(password);
        deMessage.setJobServerId(jobServerId);
        deMessage.setProjectId(projectId);
        sendCommand(deMessage, getUser(), getPassword());
    }

    /**
     * Key-based registration; the stored user and password also go into the message.
     */
    public void requestRegisterFileListener(FileListenerConfig fileListenerConfig, String authorizationKey)
            throws ClientServerException, IOException {
        RegisterFileListenerMessage deMessage = new RegisterFileListenerMessage(fileListenerConfig);
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        deMessage.setAuthorizationKey(authorizationKey);
        sendCommand(deMessage, getUser(), getPassword());
    }

    /**
     * Fetches one packet of file events. FILE_EVENTS_PACKET replies pass through processResponse
     * unchanged, so the packet comes straight from the server.
     */
    public FileEventsPacket requestGetFileEvents(FileListenerConfig fileListenerConfig) throws ClientServerException, IOException {
        GetFileEventsMessage deMessage = new GetFileEventsMessage(fileListenerConfig);
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        FileEventsPacketMessage message = (FileEventsPacketMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getFileEvents();
    }

    /**
     * Scoped fetch of file events.
     */
    public FileEventsPacket requestGetFileEvents(FileListenerConfig fileListenerConfig, String userName, String password,
            String jobServerId, String projectId) throws ClientServerException, IOException {
        GetFileEventsMessage deMessage = new GetFileEventsMessage(fileListenerConfig);
        deMessage.setUserName(userName);
        deMessage.setPassword(password);
        deMessage.setJobServerId(jobServerId);
        deMessage.setProjectId(projectId);
        FileEventsPacketMessage message = (FileEventsPacketMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getFileEvents();
    }

    /**
     * Key-based fetch of file events.
     */
    public FileEventsPacket requestGetFileEvents(FileListenerConfig fileListenerConfig, String authorizationKey)
            throws ClientServerException, IOException {
        GetFileEventsMessage deMessage = new GetFileEventsMessage(fileListenerConfig);
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        deMessage.setAuthorizationKey(authorizationKey);
        FileEventsPacketMessage message = (FileEventsPacketMessage) sendCommand(deMessage, getUser(), getPassword());
        return message.getFileEvents();
    }

    /**
     * Acknowledges a packet by number. idPacket is copied into the message as given, with no local
     * check that such a packet was fetched.
     */
    public void requestAckFileEventsPacket(FileListenerConfig fileListenerConfig, int idPacket) throws ClientServerException,
            IOException {
        AckFileEventsPacketMessage deMessage = new AckFileEventsPacketMessage(fileListenerConfig, idPacket);
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        sendCommand(deMessage, getUser(), getPassword());
    }

    /**
     * Scoped acknowledgement; the reply is discarded.
     */
    public void requestAckFileEventsPacket(FileListenerConfig fileListenerConfig, int idPacket, String userName,
            String password, String jobServerId, String projectId) throws ClientServerException, IOException {
        AckFileEventsPacketMessage deMessage = new AckFileEventsPacketMessage(fileListenerConfig, idPacket);
        deMessage.setUserName(userName);
        deMessage.setPassword(password);
        deMessage.setJobServerId(jobServerId);
        deMessage.setProjectId(projectId);
        sendCommand(deMessage, getUser(), getPassword());
    }

    /**
     * Key-based acknowledgement.
     */
    public void requestAckFileEventsPacket(FileListenerConfig fileListenerConfig, int idPacket, String authorizationKey)
            throws ClientServerException, IOException {
        AckFileEventsPacketMessage deMessage = new AckFileEventsPacketMessage(fileListenerConfig, idPacket);
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        deMessage.setAuthorizationKey(authorizationKey);
        sendCommand(deMessage, getUser(), getPassword());
    }

    /**
     * Unlike the other requests, the pause variants catch every Exception, including
     * ClassCastException from an unexpected reply. They log a warning naming getServerInfos() and
     * return null, so a null result has to be handled by every caller.
     */
    public FileEventsPacket requestPauseFileListener(FileListenerConfig fileListenerConfig) {
        try {
            PauseFileListenerMessage deMessage = new PauseFileListenerMessage(fileListenerConfig);
            deMessage.setUserName(getUser());
            deMessage.setPassword(getPassword());
            FileEventsPacketMessage message = (FileEventsPacketMessage) sendCommand(deMessage, getUser(), getPassword());
            return message.getFileEvents();
        } catch (Exception e) {
            log.warn("Can't pause File listener on " + getServerInfos() + " : " + e.getMessage());
        }
        return null;
    }

    /**
     * Scoped pause with the same catch-and-return-null handling.
     */
    public FileEventsPacket requestPauseFileListener(FileListenerConfig fileListenerConfig, String userName, String password,
            String jobServerId, String projectId) {
        try {
            PauseFileListenerMessage deMessage = new PauseFileListenerMessage(fileListenerConfig);
            deMessage.setUserName(userName);
            deMessage.setPassword(password);
            deMessage.setJobServerId(jobServerId);
            deMessage.setProjectId(projectId);
            FileEventsPacketMessage message = (FileEventsPacketMessage) sendCommand(deMessage, getUser(), getPassword());
            return message.getFileEvents();
        } catch (Exception e) {
            log.warn("Can't pause File listener on " + getServerInfos() + " : " + e.getMessage());
        }
        return null;
    }

    /**
     * Key-based pause with the same catch-and-return-null handling.
     */
    public FileEventsPacket requestPauseFileListener(FileListenerConfig fileListenerConfig, String authorizationKey) {
        try {
            PauseFileListenerMessage deMessage = new PauseFileListenerMessage(fileListenerConfig);
            deMessage.setUserName(getUser());
            deMessage.setPassword(getPassword());
            deMessage.setAuthorizationKey(authorizationKey);
            FileEventsPacketMessage message = (FileEventsPacketMessage) sendCommand(deMessage, getUser(), getPassword());
            return message.getFileEvents();
        } catch (Exception e) {
            log.warn("Can't pause File listener on " + getServerInfos() + " : " + e.getMessage());
        }
        return null;
    }

    /**
     * Resume propagates failures as exceptions, unlike pause, which swallows them.
     */
    public void requestResumeFileListener(FileListenerConfig fileListenerConfig) throws ClientServerException, IOException {
        ResumeFileListenerMessage deMessage = new ResumeFileListenerMessage(fileListenerConfig);
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        sendCommand(deMessage, getUser(), getPassword());
    }

    /**
     * Scoped resume; the reply is discarded.
     */
    public void requestResumeFileListener(FileListenerConfig fileListenerConfig, String userName, String password,
            String jobServerId, String projectId) throws ClientServerException, IOException {
        ResumeFileListenerMessage deMessage = new ResumeFileListenerMessage(fileListenerConfig);
        deMessage.setUserName(userName);
        deMessage.setPassword(password);
        deMessage.setJobServerId(jobServerId);
        deMessage.setProjectId(projectId);
        sendCommand(deMessage, getUser(), getPassword());
    }

    /**
     * Key-based resume; the stored user and password also go into the message.
     */
    public void requestResumeFileListener(FileListenerConfig fileListenerConfig, String authorizationKey)
            throws ClientServerException, IOException {
        ResumeFileListenerMessage deMessage = new ResumeFileListenerMessage(fileListenerConfig);
        deMessage.setUserName(getUser());
        deMessage.setPassword(getPassword());
        deMessage.setAuthorizationKey(authorizationKey);
        sendCommand(deMessage, getUser(), getPassword());
    }

    /**
     * Delegates to the static ConstantsUtils helper and uses nothing from this client's connection
     * or credentials.
     */
    public String getCompatibilityInfos() {
        return ConstantsUtils.getCommandServerCompatibilityInfos();
    }
}
