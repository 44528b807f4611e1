/*
 * Sends a job archive, taken either as a file or as a stream first copied to a temporary file,
 * over the socket of AbstractClient to a file server, and probes that server with checkServer.
 * Once the socket exists, initAfterSocketInitialized wraps it in a DataOutputStream for headers
 * and a BufferedReader for reply lines. sendFile writes the compatibility info and size, then
 * doSend streams the bytes through sendData and reads one reply line through
 * readFileTransferResponse, on the calling thread or on a new one. A TimeOutInterruptor thread
 * watches actionMonitor, bumped once per packet, and closes the socket when it stops moving for
 * longer than the configured timeout. Failures from all these threads land in
 * threadsConnectData[0] and surface through getThrowedFileSendingException.
 */
package org.talend.remote.jobserver.client;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.log4j.Logger;
import org.talend.commons.utils.threading.lockerbykey.ILockerByKey;
import org.talend.commons.utils.threading.lockerbykey.LockerByKey;
import org.talend.remote.client.AbstractClient;
import org.talend.remote.commons.ClientServerEvent;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.msg.constants.FILE_COMMON_CLIENT_REQUEST;
import org.talend.remote.commons.msg.constants.FILE_COMMON_SERVER_RESPONSE;
import org.talend.remote.commons.msg.server.response.CheckServerResponseMessage;
import org.talend.remote.jobserver.client.conf.JobServerClientConfiguration;
import org.talend.remote.jobserver.commons.constants.ConstantsUtils;
import org.talend.utils.thread.ThreadUtils;

public class FileSenderClient extends AbstractClient {

	private static final int DEFAULT_PACKETSIZE = 1024;

	private static Logger log = Logger.getLogger(FileSenderClient.class);

	/**
	 * When true, every send across all instances holds remoteServerLocker keyed by the server
	 * address for the whole transfer.
	 */
	private static boolean lockDeployOnSameAddress = true;

	private File file;

	private boolean fileTransferEnded;
	private long bytesSended;
	private long sizeFile;
	private BufferedReader socketInputStream;
	private DataOutputStream socketDataOutputStream;

	/**
	 * Single failure slot shared by the sending thread, the response reader and
	 * TimeOutInterruptor; a later failure overwrites an earlier one, and any non-null value makes
	 * isSendingFileFailed true.
	 */
	private Object[] threadsConnectData = new Object[1];

	/**
	 * Activity counter: incremented once per packet written, and TimeOutInterruptor treats any
	 * change as proof the network is alive.
	 */
	private int actionMonitor = 0;

	private boolean simulateSlowNetwork = false;

	/**
	 * Set by TimeOutInterruptor just before it closes the socket, so the resulting IO errors are
	 * neither logged as warnings nor recorded over the timeout exception.
	 */
	private boolean closeAsked = false;

	private int packetSize = DEFAULT_PACKETSIZE;

	private InputStream jobArchiveInputStream;

	private static ILockerByKey<InetAddress> remoteServerLocker = new LockerByKey<>();

	static {
		final String optionKey = "lockDeployOnSameAddress"; //$NON-NLS-1$
		String lockDeployOnSameAddressStr = System.getProperty(optionKey);
		// A missing or empty property keeps the default true; any other value than "true" (case
		// ignored) turns locking off, as Boolean.parseBoolean does.
		if (lockDeployOnSameAddressStr != null && lockDeployOnSameAddressStr.length() > 0) {
			lockDeployOnSameAddress = Boolean.parseBoolean(lockDeployOnSameAddressStr);
		}
		log.info("System property \"" + optionKey + "\"=" + lockDeployOnSameAddress);//$NON-NLS-1$	//$NON-NLS-2$
	}

	protected FileSenderClient(InetAddress addr, int portServer, File jobFile, int timeout, int packetSize, boolean useSSL, String user, String password) {
		super(addr, portServer, timeout, user, password, useSSL, JobServerClientConfiguration.getInstance().getProperties());
		if (jobFile == null) {
			throw new NullPointerException("file should be not null");
		}
		this.file = jobFile;
		this.packetSize = packetSize;
		// Measured once here; it is the length header sent by sendFile and the divisor in
		// getProportionSentData.
		this.sizeFile = jobFile.length();
	}

	protected FileSenderClient(InetAddress addr, int portServer, InputStream jobArchiveInputStream, int timeout, int packetSize, boolean useSSL, String user, String password) {
		super(addr, portServer, timeout, user, password, useSSL, JobServerClientConfiguration.getInstance().getProperties());
		this.packetSize = packetSize;
		this.jobArchiveInputStream = jobArchiveInputStream;
		if (jobArchiveInputStream == null) {
			throw new NullPointerException("jobArchiveInputStream should be not null");
		}
		try {
			// The whole stream is consumed into a temporary file now, so file is non-null and
			// sendData later reads and deletes that copy.
			this.file = writeFileFromInputStream(jobArchiveInputStream);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.sizeFile = file.length();
	}

	/**
	 * Builds a client with no file, so sizeFile stays 0; it suits checkServer, not sendFile.
	 */
	public FileSenderClient(InetAddress addr, int portServer, int timeout) {
		super(addr, portServer, timeout, null, null, false, JobServerClientConfiguration.getInstance().getProperties());
	}

	/**
	 * Output is wrapped before input; both need the socket streams already open, otherwise the
	 * IOException comes back as ClientServerException.
	 */
	protected void initAfterSocketInitialized() throws ClientServerException {
		initOutputStream();
		initInputStream();
	}

	/**
	 * The server receives a UTF compatibility string, then the size as a long, then the raw bytes.
	 * With useNewThread true this returns at once, and failures are only recorded and announced as
	 * a CONNECTION_FAILED event.
	 */
	public synchronized void sendFile(boolean useNewThread) throws ClientServerException {

		try {
			socketDataOutputStream.writeUTF(this.getCompatibilityInfos());
			socketDataOutputStream.writeLong(sizeFile);
		} catch (IOException e) {
			throw new ClientServerException(e);
		}
		if (useNewThread) {
			Thread t = new Thread("FileSenderClient_to_Server_" + this.getAddrServer().toString() + ":" + this.getPortServer()) {

				@Override
				public void run() {

					// If the thread is interrupted while waiting for the address lock, it logs and
					// returns without sending and without recording any failure.
					if (lockDeployOnSameAddress) {
						try {
							remoteServerLocker.lockInterruptibly(getAddrServer());
						} catch (InterruptedException e) {
							log.warn(e.getMessage(), e);
							return;
						}
					}
					try {
						doSend();
					} finally {
						if (lockDeployOnSameAddress) {
							remoteServerLocker.unlock(getAddrServer());
						}
					}
				}

			};
			t.start();
		} else {
			if (lockDeployOnSameAddress) {
				try {
					remoteServerLocker.lockInterruptibly(getAddrServer());
				} catch (InterruptedException e) {
					throw new ClientServerException(e);
				}
			}
			try {
				doSend();
			} finally {
				if (lockDeployOnSameAddress) {
					remoteServerLocker.unlock(getAddrServer());
				}
			}
			// doSend never throws, so the synchronous path turns the recorded failure into the
			// thrown exception here.
			if (isSendingFileFailed()) {
				throw getThrowedFileSendingException();
			}
		}
	}

	private void doSend() {
		TimeOutInterruptor timeOutInterruptor = null;
		try {
			timeOutInterruptor = new TimeOutInterruptor();
			timeOutInterruptor.start();
			this.sendFileInternal();
		} catch (Throwable e) {
			this.threadsConnectData[0] = e;
			setFileTransferEnded(true);
			log.error(e.getMessage(), e);
			this.fireClientServerEvent(new ClientServerEvent(ClientServerEvent.EVENT_TYPE.CONNECTION_FAILED, e));
		} finally {
			if (timeOutInterruptor != null) {
				// shutdown only raises the stop flag; the watcher ends at its next wake-up.
				timeOutInterruptor.shutdown();
			}
		}
	}

	protected synchronized void sendFileInternal() throws ClientServerException {
		if (isConnected()) {
			this.sendData();
			this.readFileTransferResponse();
		} else {
			throw new ClientServerException("Not connected");
		}
	}

	/**
	 * Copies the source in packetSize chunks, counting bytes for progress; for example, 1024-byte
	 * packets over a 2500-byte file usually write 1024, 1024 and 452 bytes.
	 */
	private synchronized void sendData() throws ClientServerException {
		fileTransferEnded = false;
		InputStream inputStream = null;
		bytesSended = 0;
		try {
			OutputStream socketOutputStream = this.getSocketOutputStream();

			if (this.file != null) {
				inputStream = new BufferedInputStream(new FileInputStream(file));
			} else if (this.jobArchiveInputStream != null) {
				inputStream = jobArchiveInputStream;
			} else {
				throw new NullPointerException("At least a job as a file or as an InputStream should be set !");
			}
			byte[] buffer = new byte[this.packetSize];
			int r = 0;
			while ((r = inputStream.read(buffer, 0, buffer.length)) != -1) {
				socketOutputStream.write(buffer, 0, r);
				bytesSended += r;
				notifyNetworkIsWorking();
				if (simulateSlowNetwork) {
					ThreadUtils.waitTimeBool(50);
					log.warn("Slow network simulation enabled, this is a developement mode");
				}
			}
		} catch (Throwable e) {
			// When the watcher has already closed the socket, the stored timeout exception is
			// reported instead of the write error it caused.
			if (this.threadsConnectData[0] != null) {
				throw new ClientServerException((Exception) threadsConnectData[0]);
			}
			throw new ClientServerException(e);
		} finally {
			// close resources
			if (this.file != null) {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						if (!closeAsked) {
							log.warn(e.getMessage(), e);
						}
					}
				}

				if (!file.delete()) {
					log.warn("Could not delete file " + file.getAbsolutePath());
				}
			}
		}
	}

	private File writeFileFromInputStream(InputStream jobArchiveInputStream) throws IOException {
		File tempFile = File.createTempFile("JobServerArchive", "");
		FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
		BufferedInputStream inputStream = new BufferedInputStream(jobArchiveInputStream);
		byte[] buffer = new byte[this.packetSize];
		int r = 0;
		try {
			while ((r = inputStream.read(buffer, 0, buffer.length)) != -1) {
				fileOutputStream.write(buffer, 0, r);
			}
		} catch (IOException e) {
			// On a copy failure the partial temporary file is closed and removed before the
			// IOException propagates.
			fileOutputStream.close();
			tempFile.delete();
			throw e;
		}
		fileOutputStream.close();
		return tempFile;
	}

	/**
	 * @return the proportion of send data between 0 and 100
	 */
	public int getProportionSentData() {
		// Integer percentage: 512 bytes sent of 2048 gives 25. sizeFile must be non-zero, because
		// with zero the long division throws ArithmeticException.
		int p = (int) (bytesSended * 100 / sizeFile);
		// Capped at 100 in case more bytes were sent than the size measured at construction.
		if (p > 100) {
			p = 100;
		}
		return p;
	}

	public boolean isFileTransferEnded() {
		return fileTransferEnded;
	}

	protected void setFileTransferEnded(boolean fileTransferEnded) {
		this.fileTransferEnded = fileTransferEnded;
	}

	public boolean isSendingFileFailed() {
		return this.getThrowedFileSendingException() != null;
	}

	protected void initInputStream() throws ClientServerException {
		try {
			socketInputStream = new BufferedReader(new InputStreamReader(getSocketInputStream()));
		} catch (IOException e) {
			throw new ClientServerException(e);
		}
	}

	protected void initOutputStream() throws ClientServerException {
		try {
			socketDataOutputStream = new DataOutputStream(getSocketOutputStream());
		} catch (IOException e) {
			throw new ClientServerException(e);
		}
	}

	/**
	 * Reads the server's response to the file transfer.
	 * 
	 * @return true if the transfer has ended
	 * @throws ClientServerException
	 */
	protected boolean readFileTransferResponse() throws ClientServerException {
		String line;
		try {
			line = this.readMessage();
			// A null line means the server closed the stream; it counts as an ended transfer, not
			// as an error.
			if (line == null) {
				setFileTransferEnded(true);
				return true;
			}
			if (log.isDebugEnabled()) {
				log.debug("Received from client (" + this.getSocket().hashCode() + ")  (LP=" + this.getSocket().getLocalPort() + ") : " + line);
			}
			// Received from server : KO

			if (line.startsWith(FILE_COMMON_SERVER_RESPONSE.KO.name())) {
				throw new ClientServerException("Expected data not tranferred");
			}
			if (line.equals(FILE_COMMON_SERVER_RESPONSE.AUTHORIZED + "=" + Boolean.FALSE)) {
				throw new ClientServerException("Upload not authorized by the file server");
			}
			processReceivedLine(line);
			return false;
		} catch (SocketException e) {
			log.warn(e);
			if (!closeAsked) {
				threadsConnectData[0] = e;
			}
			setFileTransferEnded(true);
			return true;
		} catch (Throwable e) {
			this.threadsConnectData[0] = e;
			setFileTransferEnded(true);
			throw new ClientServerException(e);
		}
	}

	private String readMessage() throws IOException {

		return socketInputStream.readLine();
	}

	/**
	 * Hook for subclasses; the base class ignores every line other than KO and AUTHORIZED=false.
	 */
	protected void processReceivedLine(String line) {
	}

	/**
	 * A stored ClientServerException is returned as is, any other Throwable is wrapped, and a
	 * non-Throwable value is turned into a message.
	 */
	public ClientServerException getThrowedFileSendingException() {
		if (threadsConnectData[0] == null) {
			return null;
		}
		if (threadsConnectData[0] instanceof ClientServerException) {
			return (ClientServerException) threadsConnectData[0];
		}
		if (threadsConnectData[0] instanceof Throwable) {
			return new ClientServerException((Throwable) threadsConnectData[0]);
		}
		return new ClientServerException(String.valueOf(threadsConnectData[0]));
	}

	/**
	 * Watchdog thread started around each send or check; it shares actionMonitor, closeAsked and
	 * threadsConnectData with its outer client.
	 */
	class TimeOutInterruptor extends Thread {

		private boolean stopped;
		private long time = -1;
		private int previousActionMonitor = -1;
		private long timeout = JobServerClientConfiguration.getInstance().getTimeout();

		public TimeOutInterruptor() {
			super("TimeOutInterruptor for FileSenderClient");
		}

		public TimeOutInterruptor(long timeout) {
			super("TimeOutInterruptor for FileSenderClient");
			this.timeout = timeout;
		}

		public void run() {
			while (!stopped) {
				ThreadUtils.waitTimeBool(this, 500);
				// The -1 starting values make the first check record the time and counter. The
				// timestamp moves only when the counter changes, so with a 30000 ms timeout the
				// socket is closed at the first check more than 30 s after the last observed
				// packet. checkServer never bumps the counter, so it gets one timeout from its
				// first check.
				if (time == -1 || System.currentTimeMillis() - time <= timeout) {
					if (previousActionMonitor != FileSenderClient.this.actionMonitor) {
						time = System.currentTimeMillis();
						previousActionMonitor = FileSenderClient.this.actionMonitor;
					}
				} else {
					FileSenderClient.this.threadsConnectData[0] = new ClientServerException(
							"TimeOutInterruptor has interrupted the socket stream, timeout has been reached");
					try {
						closeAsked = true;
						getSocket().close();
					} catch (IOException e) {
						// nothing to do
					}
					break;
				}
			}
			// Also set after a timeout break, so isStopped reports true either way.
			this.stopped = true;
		}

		public void shutdown() {
			stopped = true;
		}

		public boolean isStopped() {
			return stopped;
		}
	}

	protected void notifyNetworkIsWorking() {
		this.actionMonitor += 1;
	}

	public String getCompatibilityInfos() {
		return ConstantsUtils.getFileServerCompatibilityInfos();
	}

	/**
	 * Both arguments are ignored; checkOnly is true, so the socket is closed after the probe.
	 */
	public synchronized CheckServerResponseMessage checkServer(Long timeOfLastConnectionUse, Long timeOfConnectionCreation) {
		return checkServerInternal(true);
	}

	/**
	 * Connects if needed, and logs any failure and returns null instead of throwing. With
	 * checkOnly false the socket stays open for the send that follows.
	 */
	protected CheckServerResponseMessage checkServerInternal(boolean checkOnly) {
		CheckServerResponseMessage checkServerMessage = null;
		TimeOutInterruptor timeOutInterruptor = new TimeOutInterruptor();
		try {
			if (!isConnected()) {
				this.connect(false);
			}

			timeOutInterruptor.start();
			if (checkOnly) {
				socketDataOutputStream.writeUTF(FILE_COMMON_CLIENT_REQUEST.CHECK_SERVER.name());
			} else {
				socketDataOutputStream.writeUTF(FILE_COMMON_CLIENT_REQUEST.CHECK_SERVER_BEFORE_SEND.name());
			}
			socketDataOutputStream.writeUTF(getCompatibilityInfos());

			checkServerMessage = readIdRootServer();

		} catch (Exception e) {
			log.warn(e.getMessage());
		} finally {
			timeOutInterruptor.shutdown();
			if (checkOnly) {
				closeSocket();
			}
		}
		return checkServerMessage;
	}

	private CheckServerResponseMessage readIdRootServer() throws IOException, ClientServerException {
		CheckServerResponseMessage checkServerMessage = null;
		String readMessage = readMessage();
		// Expects exactly "ID_ROOT_SERVER=<id>"; "ID_ROOT_SERVER=" splits into one part and an id
		// containing "=" into three, and both are rejected. A null line throws at startsWith,
		// which checkServerInternal catches and logs.
		if (readMessage.startsWith(FILE_COMMON_SERVER_RESPONSE.ID_ROOT_SERVER.name())) {
			String[] split = readMessage.split("=");
			if (split.length == 2) {
				String idRootServer = split[1];
				checkServerMessage = new CheckServerResponseMessage(idRootServer);
			} else {
				throwUnexpectedResponseFromFileServer(readMessage);
			}
		} else {
			throwUnexpectedResponseFromFileServer(readMessage);
		}
		return checkServerMessage;
	}

	private void throwUnexpectedResponseFromFileServer(String readMessage) throws ClientServerException {
		throw new ClientServerException("Unexpected response of FileServer: " + readMessage);
	}
}
