package org.talend.remote.jobserver.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.talend.remote.commons.IClientServerListener;
import org.talend.remote.commons.IReceivedMessageListener;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.commons.msg.client.request.IClientRequestMessage;
import org.talend.remote.commons.msg.server.response.CheckServerResponseMessage;
import org.talend.remote.jobserver.client.conf.JobServerClientConfiguration;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JOB_EXECUTION_STATE;
import org.talend.remote.jobserver.commons.event.FileEventsPacket;
import org.talend.remote.jobserver.commons.event.FileListenerConfig;
import org.talend.remote.jobserver.commons.message.LibraryDescriptor;
import org.talend.remote.jobserver.commons.message.RemoteActionStatus;
import org.talend.remote.jobserver.commons.message.server.response.JobExecutionStateMessage;

/**
 * Wrapper for Client CommandClient object used for pooled connections.
 */
public class PooledCommandClientWrapper {

	/**
	 * Supplies host, port, output settings, jobs manager, timeout, credentials, SSL flag and
	 * server mode when init() builds the client.
	 */
	private CommandClientPoolKey commandClientPoolKey;
	private CommandClient commandClient;
	/**
	 * Epoch milliseconds, null until init() runs. Only init(), connect() and the one-argument
	 * sendCommand() update the last use time.
	 */
	private Long timeOfLastConnectionUse;
	private Long timeOfConnectionCreation;
	/**
	 * Idle limit used by isNeededToBeReconnected(), loaded from configuration in init().
	 */
	private long connectionRefreshPeriod; // milli seconds
	/**
	 * Set by a failing one-argument sendCommand() and cleared only by init().
	 */
	private boolean failedWrite = false;

	private static Logger log = Logger.getLogger(PooledCommandClientWrapper.class);

	public PooledCommandClientWrapper(CommandClientPoolKey commandClientPoolKey) {
		this.commandClientPoolKey = commandClientPoolKey;
	}

	/**
	 * Builds the wrapped client from the pool key and resets all per-connection state. Calling it
	 * again on the same wrapper replaces the client and clears an earlier failed write. Every
	 * other method dereferences the wrapped client, so each throws NullPointerException until this
	 * has run.
	 */
	public void init() throws UnknownHostException {
		// The host name is resolved here. An unknown name throws UnknownHostException before any
		// client is assigned, leaving the wrapped client and the timestamps as they were.
		this.commandClient = new CommandClient(InetAddress.getByName(commandClientPoolKey.getHost()),
				commandClientPoolKey.getPortServer(), commandClientPoolKey.getStdOut(),
				commandClientPoolKey.getJobsManager(), commandClientPoolKey.getTimeout(),
				commandClientPoolKey.getUser(), commandClientPoolKey.getPassword(), commandClientPoolKey.isUseSSL(),
				JobServerClientConfiguration.getInstance().getProperties());
		// The two modes are exclusive here: in 5.x compatibility mode, connected mode is never
		// switched on by init().
		if (commandClientPoolKey.isCompatibilityModeJobServer5x()) {
			this.commandClient.setCompatibilityModeJobServer5x(true);
		} else {
			this.commandClient.setConnectedMode(true);
		}
		// failedWrite is cleared and both timestamps are set only after the client is configured,
		// so a fresh connection starts with zero age and zero idle time.
		failedWrite = false;
		timeOfConnectionCreation = System.currentTimeMillis();
		timeOfLastConnectionUse = System.currentTimeMillis();
		// The refresh period is copied once per init(). A configuration change reaches this
		// wrapper only at its next init().
		connectionRefreshPeriod = JobServerClientConfiguration.getInstance().getConnectionRefreshPeriod();
	}

	public int getId() {
		// Returns the wrapped client's id, which changes when init() builds a new client.
		return commandClient.getId();
	}

	@Override
	public int hashCode() {
		// The hash is that of the wrapped client. It throws NullPointerException before init() and
		// can change when init() replaces the client, which matters if the wrapper is held in a
		// hashed collection.
		return commandClient.hashCode();
	}

	/**
	 * @param listener
	 * @see org.talend.remote.jobserver.client.CommandClient#addCommandClientListener(org.talend.remote.commons.IReceivedMessageListener)
	 */
	public void addCommandClientListener(IReceivedMessageListener listener) {
		commandClient.addCommandClientListener(listener);
	}

	/**
	 * @param listener
	 * @see org.talend.remote.jobserver.client.CommandClient#removeCommandClientListener(org.talend.remote.commons.IReceivedMessageListener)
	 */
	public void removeCommandClientListener(IReceivedMessageListener listener) {
		commandClient.removeCommandClientListener(listener);
	}

	public boolean isConnectedMode() {
		return commandClient.isConnectedMode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PooledCommandClientWrapper && commandClient.equals(((PooledCommandClientWrapper) obj).commandClient);
	}

	public void setConnectedMode(boolean connectedMode) {
		// This can override the mode init() chose from the pool key, including turning connected
		// mode on for a 5.x compatibility client.
		commandClient.setConnectedMode(connectedMode);
	}

	/**
	 * The last use time is updated only when connect returns normally. If it throws, the previous
	 * time is kept.
	 */
	public void connect(boolean useNewThread) throws ClientServerException, IOException {
		commandClient.connect(useNewThread);
		timeOfLastConnectionUse = System.currentTimeMillis();
	}

	/**
	 * @param messageRequest
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#sendCommand(org.talend.remote.commons.msg.client.request.IClientRequestMessage)
	 */
	public AbstractCommunicationMsg sendCommand(IClientRequestMessage messageRequest) throws ClientServerException,
			IOException {
		// The use time is stamped before sending, so a send that fails still counts as a use. A
		// later idle check will not reject that connection, but failedWrite will.
		timeOfLastConnectionUse = System.currentTimeMillis();
		log.debug("send command to server");
		try {
			return commandClient.sendCommand(messageRequest);
		} catch (ClientServerException ex) {
			log.debug("send command to server failed with exception ", ex);
			// Once set, failedWrite stays true until init() runs again. isConnected() then returns
			// false and isNeededToBeReconnected() returns true, whatever the socket reports. The
			// exception is rethrown unchanged.
			failedWrite = true; // DON't USE THIS Client more !!!
			throw ex;
		} catch (IOException ex) {
			log.debug("send command to server failed with exception ", ex);
			failedWrite = true; // DON't USE THIS Client more !!!
			throw ex;
		}
	}

	/**
	 * @param listener
	 * @see org.talend.remote.jobserver.client.CommandClient#addListener(org.talend.remote.commons.IClientServerListener)
	 */
	public void addListener(IClientServerListener listener) {
		commandClient.addListener(listener);
	}

	/**
	 * @param listener
	 * @see org.talend.remote.jobserver.client.CommandClient#removeListener(org.talend.remote.commons.IClientServerListener)
	 */
	public void removeListener(IClientServerListener listener) {
		commandClient.removeListener(listener);
	}

	/**
	 * @param messageRequest
	 * @param user
	 * @param password
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#sendCommand(org.talend.remote.commons.msg.client.request.IClientRequestMessage,
	 *      java.lang.String, java.lang.String)
	 */
	public AbstractCommunicationMsg sendCommand(IClientRequestMessage messageRequest, String user, String password)
			throws ClientServerException, IOException {
		// Unlike the one-argument sendCommand, this overload neither updates the last use time nor
		// marks the connection as failed when it throws. The same holds for every request method
		// below.
		return commandClient.sendCommand(messageRequest, user, password);
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#isConnecting()
	 */
	public boolean isConnecting() {
		return commandClient.isConnecting();
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#isConnected()
	 */
	public boolean isConnected() {
		// After a failed write through sendCommand, the connection reports as disconnected here
		// even while the wrapped client still reports itself connected.
		return commandClient.isConnected() && !failedWrite;
	}

	private long timeSinceLastConnectionUse() {
		// The timestamps are null only before init(). Returning 0 then makes the idle test treat
		// the connection as not expired.
		if (timeOfLastConnectionUse == null) {
			return 0;
		}
		return System.currentTimeMillis() - timeOfLastConnectionUse;
	}

	private long timeSinceConnectionCreation() {
		// As above, a null creation time before init() is treated as an age of 0.
		if (timeOfConnectionCreation == null) {
			return 0;
		}
		return System.currentTimeMillis() - timeOfConnectionCreation;
	}

	public boolean isNeededToBeReconnected() {
		// The logging is kept inside this guard so the extra clock reads and string building
		// happen only with debug enabled. The returned value does not depend on this block.
		if (log.isDebugEnabled()) {
			if (failedWrite) {
				log.debug("Pooled Jobserver connection cannot be reused because of a failed write.");
			}
			// This test and the one in the return statement each read the clock separately, so
			// near the limit the logged reason and the returned result can differ by a few
			// milliseconds.
			if (timeSinceLastConnectionUse() > connectionRefreshPeriod) {
				// Both values are rounded to whole seconds for the log only. For example, a
				// refresh period of 60000 ms and an idle time of 60400 ms are logged as "60 > 60"
				// even though the connection is rejected.
				long timeSinceLastConnectionUse = Math.round(0.001
						* (System.currentTimeMillis() - timeOfLastConnectionUse));
				log.debug("Pooled Jobserver connection cannot be reused because of time since last connection use = "
						+ timeSinceLastConnectionUse + " > " + Math.round(0.001 * connectionRefreshPeriod));
			}
		}
		// The three conditions are checked in order and short-circuit, so the wrapped client's own
		// check runs only when no write has failed and the idle limit has not passed. The idle
		// comparison is strict: an idle time exactly equal to the refresh period still allows
		// reuse.
		return (failedWrite || timeSinceLastConnectionUse() > connectionRefreshPeriod || commandClient
				.isNeededToBeReconnected(timeOfLastConnectionUse, timeOfConnectionCreation));
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#isConnectionFailed()
	 */
	public boolean isConnectionFailed() {
		return commandClient.isConnectionFailed();
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#getAddrServer()
	 */
	public InetAddress getAddrServer() {
		return commandClient.getAddrServer();
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#getHost()
	 */
	public String getHost() {
		return commandClient.getHost();
	}

	/**
	 * @param host
	 * @see org.talend.remote.jobserver.client.CommandClient#setHost(java.lang.String)
	 */
	public void setHost(String host) {
		commandClient.setHost(host);
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#getPortServer()
	 */
	public int getPortServer() {
		return commandClient.getPortServer();
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#isClosed()
	 */
	public boolean isClosed() {
		return commandClient.isClosed();
	}

	/**
	 * @return
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#getSocketInputStream()
	 */
	public InputStream getSocketInputStream() throws IOException {
		// The raw socket stream is returned as is. Traffic sent through it is invisible to the
		// idle and failed-write tracking of this wrapper.
		return commandClient.getSocketInputStream();
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#getUser()
	 */
	public String getUser() {
		return commandClient.getUser();
	}

	/**
	 * @return
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#getSocketOutputStream()
	 */
	public OutputStream getSocketOutputStream() throws IOException {
		// As with the input stream, writes through this stream do not update the last use time,
		// and a failure here does not set failedWrite.
		return commandClient.getSocketOutputStream();
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#getPassword()
	 */
	public String getPassword() {
		return commandClient.getPassword();
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#isUseSSL()
	 */
	public boolean isUseSSL() {
		return commandClient.isUseSSL();
	}

	/**
	 * @param useSSL
	 * @see org.talend.remote.jobserver.client.CommandClient#setUseSSL(boolean)
	 */
	public void setUseSSL(boolean useSSL) {
		commandClient.setUseSSL(useSSL);
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#toString()
	 */
	public String toString() {
		// Delegates to the wrapped client, so it throws NullPointerException before init().
		return commandClient.toString();
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#getInetAddress()
	 */
	public InetAddress getInetAddress() {
		return commandClient.getInetAddress();
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#getLocalAddress()
	 */
	public InetAddress getLocalAddress() {
		return commandClient.getLocalAddress();
	}

	/**
	 * @see org.talend.remote.jobserver.client.CommandClient#close()
	 */
	public void close() {
		commandClient.close();
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#getLocalPort()
	 */
	public int getLocalPort() {
		return commandClient.getLocalPort();
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#isMeasureBandwidth()
	 */
	public boolean isMeasureBandwidth() {
		return commandClient.isMeasureBandwidth();
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#getTimeout()
	 */
	public int getTimeout() {
		return commandClient.getTimeout();
	}

	/**
	 * @param idRemoteJob
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestDeployJob(java.lang.String)
	 */
	public void requestDeployJob(String idRemoteJob) throws ClientServerException, IOException {
		commandClient.requestDeployJob(idRemoteJob);
	}

	/**
	 * @param idRemoteJob
	 * @param userName
	 * @param password
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestDeployJob(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Deprecated
	public AbstractCommunicationMsg requestDeployJob(String idRemoteJob, String userName, String password)
			throws ClientServerException, IOException {
		return commandClient.requestDeployJob(idRemoteJob, userName, password);
	}

	/**
	 * @param idRemoteJob
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestDeployJob(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public AbstractCommunicationMsg requestDeployJob(String idRemoteJob, String userName, String password,
			String jobServerId, String projectId) throws ClientServerException, IOException {
		return commandClient.requestDeployJob(idRemoteJob, userName, password, jobServerId, projectId);
	}

	/**
	 * @param idRemoteJob
	 * @param userName
	 * @param password
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestDeployJob(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String)
	 */
	@Deprecated
	public AbstractCommunicationMsg requestDeployJob(String idRemoteJob, String userName, String password,
			String authorizationKey) throws ClientServerException, IOException {
		return commandClient.requestDeployJob(idRemoteJob, userName, password, authorizationKey);
	}

	/**
	 * @param idRemoteJob
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestDeployJob(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String)
	 */
	public AbstractCommunicationMsg requestDeployJob(String idRemoteJob, String authorizationKey)
			throws ClientServerException, IOException {
		// This is the authorization-key-only form: user name and password are passed as null to
		// the four-argument overload.
		return commandClient.requestDeployJob(idRemoteJob, null, null, authorizationKey);
	}

	/**
	 * @param idRemoteJob
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestDeployJob1(java.lang.String)
	 */
	public AbstractCommunicationMsg requestDeployJob1(String idRemoteJob) throws ClientServerException, IOException {
		return commandClient.requestDeployJob1(idRemoteJob);
	}

	/**
	 * @param idRemoteJob
	 * @param returnList
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestDeployJob(java.lang.String, java.util.List)
	 */
	public void requestDeployJob(String idRemoteJob, List<LibraryDescriptor> returnList) throws ClientServerException,
			IOException {
		commandClient.requestDeployJob(idRemoteJob, returnList);
	}

	/**
	 * @param idRemoteJob
	 * @param languageCodeCmdParams
	 * @param jobCmdParams
	 * @param contextParams
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestStartJob(java.lang.String, java.util.List,
	 *      java.util.Map, java.util.Map)
	 */
	public String requestStartJob(String idRemoteJob, List<String> languageCodeCmdParams,
			Map<String, String> jobCmdParams, Map<String, String> contextParams) throws ClientServerException,
			IOException {
		return commandClient.requestStartJob(idRemoteJob, languageCodeCmdParams, jobCmdParams, contextParams);
	}

	/**
	 * @param idRemoteJob
	 * @param languageCodeCmdParams
	 * @param jobCmdParams
	 * @param contextParams
	 * @param userName
	 * @param password
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestStartJob(java.lang.String,
	 *      java.util.List, java.util.Map, java.util.Map, java.lang.String, java.lang.String)
	 */
	@Deprecated
	public AbstractCommunicationMsg requestStartJob(String idRemoteJob, List<String> languageCodeCmdParams,
			Map<String, String> jobCmdParams, Map<String, String> contextParams, String userName, String password)
			throws ClientServerException, IOException {
		return commandClient.requestStartJob(idRemoteJob, languageCodeCmdParams, jobCmdParams, contextParams,
				userName, password);
	}

	/**
	 * @param idRemoteJob
	 * @param languageCodeCmdParams
	 * @param jobCmdParams
	 * @param contextParams
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestStartJob(java.lang.String,
	 *      java.util.List, java.util.Map, java.util.Map, java.lang.String, java.lang.String, java.lang.String,
	 *      java.lang.String)
	 */
	public AbstractCommunicationMsg requestStartJob(String idRemoteJob, List<String> languageCodeCmdParams,
			Map<String, String> jobCmdParams, Map<String, String> contextParams, String userName, String password,
			String jobServerId, String projectId) throws ClientServerException, IOException {
		return commandClient.requestStartJob(idRemoteJob, languageCodeCmdParams, jobCmdParams, contextParams,
				userName, password, jobServerId, projectId);
	}

	/**
	 * @param idRemoteJob
	 * @param languageCodeCmdParams
	 * @param jobCmdParams
	 * @param contextParams
	 * @param userName
	 * @param password
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestStartJob(java.lang.String,
	 *      java.util.List, java.util.Map, java.util.Map, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Deprecated
	public AbstractCommunicationMsg requestStartJob(String idRemoteJob, List<String> languageCodeCmdParams,
			Map<String, String> jobCmdParams, Map<String, String> contextParams, String userName, String password,
			String authorizationKey) throws ClientServerException, IOException {
		return commandClient.requestStartJob(idRemoteJob, languageCodeCmdParams, jobCmdParams, contextParams,
				userName, password, authorizationKey);
	}

	/**
	 * @param idRemoteJob
	 * @param languageCodeCmdParams
	 * @param jobCmdParams
	 * @param contextParams
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestStartJob(java.lang.String,
	 *      java.util.List, java.util.Map, java.util.Map, java.lang.String, java.lang.String, java.lang.String)
	 */
	public AbstractCommunicationMsg requestStartJob(String idRemoteJob, List<String> languageCodeCmdParams,
			Map<String, String> jobCmdParams, Map<String, String> contextParams, String authorizationKey)
			throws ClientServerException, IOException {
		// This is the authorization-key-only form: user name and password are passed as null to
		// the seven-argument overload.
		return commandClient.requestStartJob(idRemoteJob, languageCodeCmdParams, jobCmdParams, contextParams, null,
				null, authorizationKey);
	}

	/**
	 * @param userName
	 * @param password
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestIsAuthorized(java.lang.String, java.lang.String)
	 */
	@Deprecated
	public AbstractCommunicationMsg requestIsAuthorized(String userName, String password) throws ClientServerException,
			IOException {
		return commandClient.requestIsAuthorized(userName, password);
	}

	/**
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestIsAuthorized(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String)
	 */
	public AbstractCommunicationMsg requestIsAuthorized(String userName, String password, String jobServerId,
			String projectId) throws ClientServerException, IOException {
		return commandClient.requestIsAuthorized(userName, password, jobServerId, projectId);
	}

	/**
	 * @param userName
	 * @param password
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestIsAuthorized(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Deprecated
	public AbstractCommunicationMsg requestIsAuthorized(String userName, String password, String authorizationKey)
			throws ClientServerException, IOException {
		return commandClient.requestIsAuthorized(userName, password, authorizationKey);
	}

	/**
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestIsAuthorized(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public AbstractCommunicationMsg requestIsAuthorized(String authorizationKey) throws ClientServerException,
			IOException {
		// This is the authorization-key-only form: user name and password are passed as null to
		// the three-argument overload.
		return commandClient.requestIsAuthorized(null, null, authorizationKey);
	}

	/**
	 * @param jobExecution
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestKillJob(org.talend.remote.jobserver.commons.IJobExecution)
	 */
	public void requestKillJob(IJobExecution jobExecution) throws ClientServerException, IOException {
		commandClient.requestKillJob(jobExecution);
	}

	/**
	 * @param jobExecution
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestKillJob(org.talend.remote.jobserver.commons.IJobExecution,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void requestKillJob(IJobExecution jobExecution, String userName, String password, String jobServerId,
			String projectId) throws ClientServerException, IOException {
		commandClient.requestKillJob(jobExecution, userName, password, jobServerId, projectId);
	}

	/**
	 * @param jobExecution
	 * @param authorizationKey
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestKillJob(org.talend.remote.jobserver.commons.IJobExecution,
	 *      java.lang.String)
	 */
	public void requestKillJob(IJobExecution jobExecution, String authorizationKey) throws ClientServerException,
			IOException {
		commandClient.requestKillJob(jobExecution, authorizationKey);
	}

	/**
	 * @param idRemoteJob
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestGetPercentDeployed(java.lang.String)
	 */
	public int requestGetPercentDeployed(String idRemoteJob) throws ClientServerException, IOException {
		return commandClient.requestGetPercentDeployed(idRemoteJob);
	}

	/**
	 * @param idRemoteJob
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestGetPercentDeployed(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public int requestGetPercentDeployed(String idRemoteJob, String userName, String password, String jobServerId,
			String projectId) throws ClientServerException, IOException {
		return commandClient.requestGetPercentDeployed(idRemoteJob, userName, password, jobServerId, projectId);
	}

	/**
	 * @param idRemoteJob
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestGetPercentDeployed(java.lang.String,
	 *      java.lang.String)
	 */
	public int requestGetPercentDeployed(String idRemoteJob, String authorizationKey) throws ClientServerException,
			IOException {
		return commandClient.requestGetPercentDeployed(idRemoteJob, authorizationKey);
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#checkServer()
	 */
	public CheckServerResponseMessage checkServer() {
		return commandClient.checkServer();
	}

	/**
	 * @param idRemoteJob
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestJobIsDeployed(java.lang.String)
	 */
	public RemoteActionStatus requestJobIsDeployed(String idRemoteJob) throws ClientServerException, IOException {
		return commandClient.requestJobIsDeployed(idRemoteJob);
	}

	/**
	 * @param idRemoteJob
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestJobIsDeployed(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public RemoteActionStatus requestJobIsDeployed(String idRemoteJob, String userName, String password,
			String jobServerId, String projectId) throws ClientServerException, IOException {
		return commandClient.requestJobIsDeployed(idRemoteJob, userName, password, jobServerId, projectId);
	}

	/**
	 * @param idRemoteJob
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestJobIsDeployed(java.lang.String,
	 *      java.lang.String)
	 */
	public RemoteActionStatus requestJobIsDeployed(String idRemoteJob, String authorizationKey)
			throws ClientServerException, IOException {
		return commandClient.requestJobIsDeployed(idRemoteJob, authorizationKey);
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#getInputStream()
	 */
	public ObjectInput getIn() {
		// These are the wrapped client's object streams. Reading or writing them directly neither
		// updates the last use time nor sets failedWrite.
		return commandClient.getInputStream();
	}

	/**
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#getOutputStream()
	 */
	public ObjectOutput getOut() {
		return commandClient.getOutputStream();
	}

	/**
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestIsJobServerStandalone()
	 */
	public boolean requestIsJobServerStandalone() throws ClientServerException, IOException {
		return commandClient.requestIsJobServerStandalone();
	}

	/**
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestIsJobServerStandalone(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String)
	 */
	public boolean requestIsJobServerStandalone(String userName, String password, String jobServerId, String projectId)
			throws ClientServerException, IOException {
		return commandClient.requestIsJobServerStandalone(userName, password, jobServerId, projectId);
	}

	/**
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestIsJobServerStandalone(java.lang.String)
	 */
	public boolean requestIsJobServerStandalone(String authorizationKey) throws ClientServerException, IOException {
		return commandClient.requestIsJobServerStandalone(authorizationKey);
	}

	/**
	 * @param jobExecution
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestStdOutputJob(org.talend.remote.jobserver.commons.IJobExecution)
	 */
	public String requestStdOutputJob(IJobExecution jobExecution) throws ClientServerException, IOException {
		return commandClient.requestStdOutputJob(jobExecution);
	}

	/**
	 * @param jobExecution
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestStdOutputJob(org.talend.remote.jobserver.commons.IJobExecution,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public String requestStdOutputJob(IJobExecution jobExecution, String userName, String password, String jobServerId,
			String projectId) throws ClientServerException, IOException {
		return commandClient.requestStdOutputJob(jobExecution, userName, password, jobServerId, projectId);
	}

	/**
	 * @param jobExecution
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestStdOutputJob(org.talend.remote.jobserver.commons.IJobExecution,
	 *      java.lang.String)
	 */
	public String requestStdOutputJob(IJobExecution jobExecution, String authorizationKey)
			throws ClientServerException, IOException {
		return commandClient.requestStdOutputJob(jobExecution, authorizationKey);
	}

	/**
	 * @param jobExecution
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestStdErrorJob(org.talend.remote.jobserver.commons.IJobExecution)
	 */
	public String requestStdErrorJob(IJobExecution jobExecution) throws ClientServerException, IOException {
		return commandClient.requestStdErrorJob(jobExecution);
	}

	/**
	 * @param jobExecution
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestStdErrorJob(org.talend.remote.jobserver.commons.IJobExecution,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public String requestStdErrorJob(IJobExecution jobExecution, String userName, String password, String jobServerId,
			String projectId) throws ClientServerException, IOException {
		return commandClient.requestStdErrorJob(jobExecution, userName, password, jobServerId, projectId);
	}

	/**
	 * @param jobExecution
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestStdErrorJob(org.talend.remote.jobserver.commons.IJobExecution,
	 *      java.lang.String)
	 */
	public String requestStdErrorJob(IJobExecution jobExecution, String authorizationKey) throws ClientServerException,
			IOException {
		return commandClient.requestStdErrorJob(jobExecution, authorizationKey);
	}

	/**
	 * @param jobExecution
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestResumingLogs(org.talend.remote.jobserver.commons.IJobExecution)
	 */
	public String requestResumingLogs(IJobExecution jobExecution) throws ClientServerException, IOException {
		return commandClient.requestResumingLogs(jobExecution);
	}

	/**
	 * @param jobExecution
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestResumingLogs(org.talend.remote.jobserver.commons.IJobExecution,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public String requestResumingLogs(IJobExecution jobExecution, String userName, String password, String jobServerId,
			String projectId) throws ClientServerException, IOException {
		return commandClient.requestResumingLogs(jobExecution, userName, password, jobServerId, projectId);
	}

	/**
	 * @param jobExecution
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestResumingLogs(org.talend.remote.jobserver.commons.IJobExecution,
	 *      java.lang.String)
	 */
	public String requestResumingLogs(IJobExecution jobExecution, String authorizationKey) throws ClientServerException,
			IOException {
		return commandClient.requestResumingLogs(jobExecution, authorizationKey);
	}

	/**
	 * @param jobExecution
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestJobExecutionStateMessage(org.talend.remote.jobserver.commons.IJobExecution)
	 */
	public JobExecutionStateMessage requestJobExecutionStateMessage(IJobExecution jobExecution)
			throws ClientServerException, IOException {
		return commandClient.requestJobExecutionStateMessage(jobExecution);
	}

	/**
	 * @param jobExecution
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestJobExecutionStateMessage(org.talend.remote.jobserver.commons.IJobExecution,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public JobExecutionStateMessage requestJobExecutionStateMessage(IJobExecution jobExecution, String userName,
			String password, String jobServerId, String projectId) throws ClientServerException, IOException {
		return commandClient.requestJobExecutionStateMessage(jobExecution, userName, password, jobServerId, projectId);
	}

	/**
	 * @param jobExecution
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestJobExecutionStateMessage(org.talend.remote.jobserver.commons.IJobExecution,
	 *      java.lang.String)
	 */
	public JobExecutionStateMessage requestJobExecutionStateMessage(IJobExecution jobExecution, String authorizationKey)
			throws ClientServerException, IOException {
		return commandClient.requestJobExecutionStateMessage(jobExecution, authorizationKey);
	}

	/**
	 * @param jobExecution
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestJobExecutionState(org.talend.remote.jobserver.commons.IJobExecution)
	 */
	public JOB_EXECUTION_STATE requestJobExecutionState(IJobExecution jobExecution) throws ClientServerException,
			IOException {
		return commandClient.requestJobExecutionState(jobExecution);
	}

	/**
	 * @param jobExecution
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestJobExecutionState(org.talend.remote.jobserver.commons.IJobExecution,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public JOB_EXECUTION_STATE requestJobExecutionState(IJobExecution jobExecution, String userName, String password,
			String jobServerId, String projectId) throws ClientServerException, IOException {
		return commandClient.requestJobExecutionState(jobExecution, userName, password, jobServerId, projectId);
	}

	/**
	 * @param jobExecution
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestJobExecutionState(org.talend.remote.jobserver.commons.IJobExecution,
	 *      java.lang.String)
	 */
	public JOB_EXECUTION_STATE requestJobExecutionState(IJobExecution jobExecution, String authorizationKey)
			throws ClientServerException, IOException {
		return commandClient.requestJobExecutionState(jobExecution, authorizationKey);
	}

	/**
	 * @param fileListenerConfig
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestRegisterFileListener(org.talend.remote.jobserver.commons.event.FileListenerConfig)
	 */
	public void requestRegisterFileListener(FileListenerConfig fileListenerConfig) throws ClientServerException,
			IOException {
		commandClient.requestRegisterFileListener(fileListenerConfig);
	}

	/**
	 * @param fileListenerConfig
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestRegisterFileListener(org.talend.remote.jobserver.commons.event.FileListenerConfig,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void requestRegisterFileListener(FileListenerConfig fileListenerConfig, String userName, String password,
			String jobServerId, String projectId) throws ClientServerException, IOException {
		commandClient.requestRegisterFileListener(fileListenerConfig, userName, password, jobServerId, projectId);
	}

	/**
	 * @param fileListenerConfig
	 * @param authorizationKey
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestRegisterFileListener(org.talend.remote.jobserver.commons.event.FileListenerConfig,
	 *      java.lang.String)
	 */
	public void requestRegisterFileListener(FileListenerConfig fileListenerConfig, String authorizationKey)
			throws ClientServerException, IOException {
		commandClient.requestRegisterFileListener(fileListenerConfig, authorizationKey);
	}

	/**
	 * @param fileListenerConfig
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestGetFileEvents(org.talend.remote.jobserver.commons.event.FileListenerConfig)
	 */
	public FileEventsPacket requestGetFileEvents(FileListenerConfig fileListenerConfig) throws ClientServerException,
			IOException {
		return commandClient.requestGetFileEvents(fileListenerConfig);
	}

	/**
	 * @param fileListenerConfig
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestGetFileEvents(org.talend.remote.jobserver.commons.event.FileListenerConfig,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public FileEventsPacket requestGetFileEvents(FileListenerConfig fileListenerConfig, String userName,
			String password, String jobServerId, String projectId) throws ClientServerException, IOException {
		return commandClient.requestGetFileEvents(fileListenerConfig, userName, password, jobServerId, projectId);
	}

	/**
	 * @param fileListenerConfig
	 * @param authorizationKey
	 * @return
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestGetFileEvents(org.talend.remote.jobserver.commons.event.FileListenerConfig,
	 *      java.lang.String)
	 */
	public FileEventsPacket requestGetFileEvents(FileListenerConfig fileListenerConfig, String authorizationKey)
			throws ClientServerException, IOException {
		return commandClient.requestGetFileEvents(fileListenerConfig, authorizationKey);
	}

	/**
	 * @param fileListenerConfig
	 * @param idPacket
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestAckFileEventsPacket(org.talend.remote.jobserver.commons.event.FileListenerConfig,
	 *      int)
	 */
	public void requestAckFileEventsPacket(FileListenerConfig fileListenerConfig, int idPacket)
			throws ClientServerException, IOException {
		commandClient.requestAckFileEventsPacket(fileListenerConfig, idPacket);
	}

	/**
	 * @param fileListenerConfig
	 * @param idPacket
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestAckFileEventsPacket(org.talend.remote.jobserver.commons.event.FileListenerConfig,
	 *      int, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void requestAckFileEventsPacket(FileListenerConfig fileListenerConfig, int idPacket, String userName,
			String password, String jobServerId, String projectId) throws ClientServerException, IOException {
		commandClient.requestAckFileEventsPacket(fileListenerConfig, idPacket, userName, password, jobServerId,
				projectId);
	}

	/**
	 * @param fileListenerConfig
	 * @param idPacket
	 * @param authorizationKey
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestAckFileEventsPacket(org.talend.remote.jobserver.commons.event.FileListenerConfig,
	 *      int, java.lang.String)
	 */
	public void requestAckFileEventsPacket(FileListenerConfig fileListenerConfig, int idPacket, String authorizationKey)
			throws ClientServerException, IOException {
		commandClient.requestAckFileEventsPacket(fileListenerConfig, idPacket, authorizationKey);
	}

	/**
	 * @param fileListenerConfig
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#requestPauseFileListener(org.talend.remote.jobserver.commons.event.FileListenerConfig)
	 */
	public FileEventsPacket requestPauseFileListener(FileListenerConfig fileListenerConfig) {
		// Unlike the other file listener requests, the pause overloads declare no checked
		// exceptions.
		return commandClient.requestPauseFileListener(fileListenerConfig);
	}

	/**
	 * @param fileListenerConfig
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#requestPauseFileListener(org.talend.remote.jobserver.commons.event.FileListenerConfig,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public FileEventsPacket requestPauseFileListener(FileListenerConfig fileListenerConfig, String userName,
			String password, String jobServerId, String projectId) {
		return commandClient.requestPauseFileListener(fileListenerConfig, userName, password, jobServerId, projectId);
	}

	/**
	 * @param fileListenerConfig
	 * @param authorizationKey
	 * @return
	 * @see org.talend.remote.jobserver.client.CommandClient#requestPauseFileListener(org.talend.remote.jobserver.commons.event.FileListenerConfig,
	 *      java.lang.String)
	 */
	public FileEventsPacket requestPauseFileListener(FileListenerConfig fileListenerConfig, String authorizationKey) {
		return commandClient.requestPauseFileListener(fileListenerConfig, authorizationKey);
	}

	/**
	 * @param fileListenerConfig
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestResumeFileListener(org.talend.remote.jobserver.commons.event.FileListenerConfig)
	 */
	public void requestResumeFileListener(FileListenerConfig fileListenerConfig) throws ClientServerException,
			IOException {
		commandClient.requestResumeFileListener(fileListenerConfig);
	}

	/**
	 * @param fileListenerConfig
	 * @param userName
	 * @param password
	 * @param jobServerId
	 * @param projectId
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestResumeFileListener(org.talend.remote.jobserver.commons.event.FileListenerConfig,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void requestResumeFileListener(FileListenerConfig fileListenerConfig, String userName, String password,
			String jobServerId, String projectId) throws ClientServerException, IOException {
		commandClient.requestResumeFileListener(fileListenerConfig, userName, password, jobServerId, projectId);
	}

	/**
	 * @param fileListenerConfig
	 * @param authorizationKey
	 * @throws ClientServerException
	 * @throws IOException
	 * @see org.talend.remote.jobserver.client.CommandClient#requestResumeFileListener(org.talend.remote.jobserver.commons.event.FileListenerConfig,
	 *      java.lang.String)
	 */
	public void requestResumeFileListener(FileListenerConfig fileListenerConfig, String authorizationKey)
			throws ClientServerException, IOException {
		commandClient.requestResumeFileListener(fileListenerConfig, authorizationKey);
	}

	public String getCompatibilityInfos() {
		return commandClient.getCompatibilityInfos();
	}
}
