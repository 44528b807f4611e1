package org.talend.remote.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.commons.ClientServerEvent;
import org.talend.remote.commons.IClientServerListener;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.utils.properties.PropertiesLoader;
import org.talend.remote.commons.utils.properties.TypedProperties;

/**
 * Responsible of accepting many socket connection and processing all of them simultaneously. Creates a thread for every
 * client connection.
 */

public abstract class MultiSocketServer {

	static final Class<MultiSocketServer> THAT = MultiSocketServer.class;
	
	private static final Logger LOG = LoggerFactory.getLogger(THAT);

	public static final int DEFAULT_SERVER_BACKLOG = 50;
	/**
	 * In seconds, like SERVER_SOCKET_LIFETIME.
	 */
	public static final long MINIMAL_LIFETIME = 3600; //1h
	
	private int port;
	private String host;
	private String serverName;
	private List<IClientServerListener> listeners = new Vector<IClientServerListener>();
	/**
	 * Workers add and remove handlers while stop() iterates, hence a concurrent set.
	 */
	private Set<AbstractServerSocket> serverSockets = Collections.newSetFromMap(new ConcurrentHashMap<AbstractServerSocket, Boolean>());
	private ThreadPoolExecutor threadPool;
	private ServerSocket serverSocket;
	private Thread acceptLoopThread;
	private static TypedProperties props = PropertiesLoader.getProperties();

	private boolean stopRequested = false;

	private String idRootServer;

	private boolean serverStarted;

	private boolean useSSL;

	private boolean showSupportedCiphers;

	private String[] disabledCipherSuites;

	private TypedProperties sslProperties;
	
	/* (non JavaDoc)
	 * Variable containing map of all currently open socket connection to client.
	 * On key there is a socket object assigned to certain socket connection, as a value there is System.currentTimeMillis
	 * when socket was created.
	 */
	private final Map<Socket, Long> socketCreationTime = new ConcurrentHashMap<Socket, Long>(); 

	private Timer cleanSocketsTimer;
	
	
	/**
	 * Secure server constants with respect to the secure environment,
	 * specified via the SSL properties or java system properties
	 */
	public static final String SERVER_KEYSTORE_FILE_PROPERTY = "org.talend.remote.server.ssl.keyStore";
	public static final String SERVER_KEYSTORE_PASSWORD_PROPERTY = "org.talend.remote.server.ssl.keyStorePassword";
	public static final String SERVER_KEYSTORE_KEY_PASSWORD_PROPERTY = "org.talend.remote.server.ssl.keyPassword";
	public static final String SERVER_KEYSTORE_TYPE_PROPERTY = "org.talend.remote.server.ssl.keyStoreType";
	public static final String SERVER_TRUSTSTORE_FILE_PROPERTY = "org.talend.remote.server.ssl.trustStore";
	public static final String SERVER_TRUSTSTORE_PASSWORD_PROPERTY = "org.talend.remote.server.ssl.trustStorePassword";
	public static final String SERVER_TRUSTSTORE_TYPE_PROPERTY = "org.talend.remote.server.ssl.trustStoreType";
	public static final String SERVER_ENABLED_PROTOCOLS_PROPERTY = "org.talend.remote.server.ssl.enabled.protocols";
	public static final String SERVER_ENABLED_CIPHER_SUITES_PROPERTY = "org.talend.remote.server.ssl.enabled.cipher.suites";
	public static final String AUTHENTICATE_CLIENTS_PROPERTY = "org.talend.remote.server.ssl.authenticate";

	public MultiSocketServer(final int port) {
		this.port = port;
	}

	public MultiSocketServer(final int port, String serverName, String idRootServer, boolean useSSL,
			String disabledCipherSuites, final boolean showSupportedCiphers,
			final TypedProperties sslProperties) {
		this.port = port;
		this.serverName = serverName;
		this.idRootServer = idRootServer;
		this.useSSL = useSSL;
		this.showSupportedCiphers = showSupportedCiphers;
		// The argument must not be null. A blank value leaves this.disabledCipherSuites null, so no
		// suites are filtered out. Entries are trimmed later, in filterCipherSuites.
		if(!"".equals(disabledCipherSuites.trim())) {
			this.disabledCipherSuites = disabledCipherSuites.split(",");
		}
		this.sslProperties = sslProperties;
	}
	
	public MultiSocketServer(String host, final int port, String serverName, String idRootServer, boolean useSSL,
							String disabledCipherSuites, final boolean showSupportedCiphers,
							final TypedProperties sslProperties) {
		this(port, serverName, idRootServer, useSSL, disabledCipherSuites, showSupportedCiphers, sslProperties);
		// The fallback property key uses the runtime subclass name, e.g.
		// "com.x.MyServer.defaultHost". If that property is absent too, host stays null and the
		// socket binds to all addresses.
		this.host = host == null ? System.getProperty(getClass().getName() + ".defaultHost") : host;
	}

	/**
	 * Created lazily on the first accepted connection and synchronized so that concurrent callers
	 * share one pool; a null pool means no connection has been dispatched since start().
	 */
	private synchronized ThreadPoolExecutor getThreadPool() {
		if (threadPool == null) {
			final ThreadFactory threadFactory = new ThreadFactory() {

				ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();

				@Override
				public Thread newThread(final Runnable r) {

					final Thread newThread = defaultThreadFactory.newThread(r);
					newThread.setName(MultiSocketServer.class.getSimpleName() + "_" + serverName + "_ConnectionPool_" + newThread.getName());
					return newThread;
				}
			};

			// Read only when the pool is created, while processRequest re-reads the limit on every
			// connection.
			int maxConcurrentConnections = props.getIntValue(THAT, "MAX_CONCURRENT_CONNECTIONS", 1000);
			int corePoolSize = 10;

			// A SynchronousQueue holds no tasks, so execute() either hands the command to an idle
			// thread, starts a new one up to the maximum, or throws RejectedExecutionException.
			// Threads above the 10 core threads end after 300 idle seconds.
			threadPool = new ThreadPoolExecutor(
					corePoolSize, //core pool size
					maxConcurrentConnections,  //max pool size
					300, //keep alive time
					TimeUnit.SECONDS, //keep alive unit
					new SynchronousQueue(), //pass connection to TPE via direct handover
					threadFactory);
		}
		return threadPool;
	}

	public void addListener(final IClientServerListener listener) {
		listeners.add(listener);
	}

	public void removeListener(final IClientServerListener listener) {
		listeners.remove(listener);
	}

	protected void fireClientServerEvent(final ClientServerEvent event) {
		for (final IClientServerListener listener : listeners) {
			listener.notify(event);
		}
	}

	public boolean start() throws ClientServerException {

		// A second call before stop() returns false without binding again.
		if (serverStarted) {
			return false;
		}
		// After stop(), the cleaner it cancelled starts again, and the next connection makes a new pool.
		if (stopRequested && cleanSocketsTimer != null) {
			startCleanSocketsThread();
		}
		threadPool = null;
		stopRequested = false;

		serverSocket = null;

		try {
			if (useSSL) {
				serverSocket = createSSLServerSocket();
			} else {
				serverSocket = new ServerSocket(port, DEFAULT_SERVER_BACKLOG, getHostAddress());
			}

			serverSocket.setReuseAddress(true);
			LOG.info("Server {} Started on {}:{}", serverName == null ? "" : serverName,
					serverSocket.getInetAddress(), serverSocket.getLocalPort());
			
			serverStarted = true;
			startAcceptLoopThread();
			
			return true;
		} catch (final Throwable e) {

			LOG.error("Server {} (port:{}) : {}", serverName, port, e.getMessage());
			throw new ClientServerException(e);
		}
	}

	private InetAddress getHostAddress() throws UnknownHostException {
		// A null or "*" host gives a null bind address, which makes the server socket accept on
		// all local addresses.
		return host == null || "*".equals(host) ? null : InetAddress.getByName(host);
	}

	private void startAcceptLoopThread() {
		final ServerSocket serverSocket = this.serverSocket;
		acceptLoopThread = new Thread("MultiSocketServer_" + serverName) {

			@Override
			public void run() {

				try {
					int indexNewConnection = 0;
					while (true) {
						try {
							// The counter also advances after a failed accept, so the numbers in
							// the logs can have gaps.
							indexNewConnection++;
							LOG.debug("Waiting for new connection...({})", indexNewConnection);
							if (serverSocket.isClosed()) {
								LOG.debug("Connection ({}) closed.", indexNewConnection);
								break;
							}
							
							Socket socket = acceptSocket(serverSocket);
							// The socket's hashCode serves only as a log identifier, pairing this
							// line with the "Closing socket" lines.
							LOG.debug("Socket accepted ! ({} : {})", indexNewConnection, socket.hashCode());
							processRequest(socket, indexNewConnection);

						} catch (final Throwable e) {
							// Closing serverSocket in stop() makes accept() throw. Once
							// stopRequested is set, the error is rethrown so the outer catch ends
							// the loop quietly. Any other per-connection error is logged and the
							// loop continues.
							if(stopRequested) {
								throw e;
							}
							LOG.error(e.getMessage(),  e);
						}
					}
				} catch (final Throwable e) {
					if(stopRequested) {
						LOG.debug("Stop requested in {}", serverName);
						return;
					}
					
					LOG.error(e.getMessage(),  e);
					// An error that escapes the loop without a stop request still ends accepting,
					// and is recorded as a stop.
					stopRequested = true;
				} finally {

					// Runs on every exit path, so the listening socket never outlives its accept
					// thread.
					if (serverSocket != null) {
						try {
							serverSocket.close();
						} catch (IOException e) {
							LOG.error(e.getMessage(), e);
						}
					}

				}
			}

		};
		acceptLoopThread.start();
	}

	private void processRequest(final Socket socket, final int connectionIndex) {

		Runnable command = new Runnable() {
			@Override
			public void run() {
				AbstractServerSocket server = null;
				try {
					server = initServer(socket, idRootServer, serverName);
					addServerSocket(server);

					server.start();

				} catch (Throwable e) {
					LOG.error(e.getMessage(), e);
				} finally {
					// Cleanup order is handler first, then client socket, then registry removal.
					// Each close has its own catch, so removeServerSocket runs even when a close
					// fails.
					try {
						if (server != null) {
							closeServerSocket(server);
						}
					} catch (Throwable e) {
						LOG.error(e.getMessage(), e);
					}
					try {
						LOG.debug("Closing socket...({} : {})", connectionIndex, socket.hashCode());
						closeSocket(socket);
 					} catch (Throwable e1) {
						LOG.warn("Problem on closing socket ({} : {}) :", connectionIndex, socket.hashCode());
						LOG.error(e1.getMessage(), e1);
					}
					removeServerSocket(server);
				}
			}
		};

		int maxConcurrentConnections = props.getIntValue(THAT, "MAX_CONCURRENT_CONNECTIONS", 1000);
		// Checked before every dispatch against a freshly read limit. With the default 1000, a new
		// connection is dispatched only while fewer than 999 workers are active. Otherwise the
		// exception reaches the accept loop, which logs it and keeps accepting.
		if (getThreadPool().getActiveCount() < maxConcurrentConnections - 1) {
			try {
				getThreadPool().execute(command);
			} catch (RejectedExecutionException ex) {
				// A rejected connection never reaches a worker's finally block, so its socket is
				// closed and dropped from socketCreationTime here before rethrowing.
				try {
					LOG.debug("Closing socket...({} : {})", connectionIndex, socket.hashCode());
					closeSocket(socket);
				} catch (Throwable e1) {
					LOG.warn("Problem on closing socket ({} : {}) :", connectionIndex, socket.hashCode());
					LOG.error(e1.getMessage(), e1);
				}
				throw ex;
			}
		} else {
			try {
				closeSocket(socket);
			} catch (IOException e1) {
				LOG.error(e1.getMessage(), e1);
			}
			throw new RejectedExecutionException("maximal number of connections " + maxConcurrentConnections + " reached");
		}
	}

	private void addServerSocket(final AbstractServerSocket server) {
		if (server != null) {
			serverSockets.add(server);
		}
	}

	private void removeServerSocket(final AbstractServerSocket server) {
		if (server != null) {
			serverSockets.remove(server);
		}
	}

	/**
	 * Each setting is looked up in sslProperties first, then in the system property of the same
	 * name. A system value found this way is copied into sslProperties, which changes the caller's
	 * object. Only the keystore file is mandatory.
	 */
	private SSLServerSocket createSSLServerSocket() throws Exception {
		String keyStoreFile = sslProperties.getProperty(SERVER_KEYSTORE_FILE_PROPERTY);

		if (keyStoreFile == null || keyStoreFile.trim().isEmpty()) {
			if (System.getProperty(SERVER_KEYSTORE_FILE_PROPERTY) == null) {
				LOG.error("{} is undefined", SERVER_KEYSTORE_FILE_PROPERTY);

				throw new RuntimeException(SERVER_KEYSTORE_FILE_PROPERTY + " is undefined");
			} else {
				sslProperties.put(SERVER_KEYSTORE_FILE_PROPERTY, System.getProperty(SERVER_KEYSTORE_FILE_PROPERTY));
			}
		}
		String keyStorePassword = sslProperties.getProperty(SERVER_KEYSTORE_PASSWORD_PROPERTY);

		if ((keyStorePassword == null || keyStorePassword.trim().isEmpty()) && System.getProperty(SERVER_KEYSTORE_PASSWORD_PROPERTY) != null) {
			sslProperties.put(SERVER_KEYSTORE_PASSWORD_PROPERTY, System.getProperty(SERVER_KEYSTORE_PASSWORD_PROPERTY));
		}

		String keyStoreKeyPass = sslProperties.getProperty(SERVER_KEYSTORE_KEY_PASSWORD_PROPERTY);

		if((keyStoreKeyPass == null || keyStoreKeyPass.trim().isEmpty()) && System.getProperty(SERVER_KEYSTORE_KEY_PASSWORD_PROPERTY) != null)
		{
			sslProperties.put(SERVER_KEYSTORE_KEY_PASSWORD_PROPERTY, System.getProperty(SERVER_KEYSTORE_KEY_PASSWORD_PROPERTY));
		}

		String trustStoreFile = sslProperties.getProperty(SERVER_TRUSTSTORE_FILE_PROPERTY);

		if ((trustStoreFile == null || trustStoreFile.trim().isEmpty()) && System.getProperty(SERVER_TRUSTSTORE_FILE_PROPERTY) != null) {
			sslProperties.put(SERVER_TRUSTSTORE_FILE_PROPERTY, System.getProperty(SERVER_TRUSTSTORE_FILE_PROPERTY));
		}

		String trustStorePassword = sslProperties.getProperty(SERVER_TRUSTSTORE_PASSWORD_PROPERTY);

		if (trustStorePassword == null || trustStorePassword.trim().isEmpty()) {
			if (System.getProperty(SERVER_TRUSTSTORE_PASSWORD_PROPERTY) != null) {
				sslProperties.put(SERVER_TRUSTSTORE_PASSWORD_PROPERTY, System.getProperty(SERVER_TRUSTSTORE_PASSWORD_PROPERTY));
			} else {
				// A missing truststore password becomes "", so the truststore is loaded with an
				// empty password.
				sslProperties.put(SERVER_TRUSTSTORE_PASSWORD_PROPERTY, "");
			}
		}

		SSLServerSocketFactory sslserversocketfactory = getSslEnvFromProperties(sslProperties);

		// getSslEnvFromProperties returns null on any failure, and the JVM default SSL factory is
		// then used instead.
		if (sslserversocketfactory == null) {
			sslserversocketfactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
		}
		SSLServerSocket sslServerSocket = (SSLServerSocket) sslserversocketfactory.createServerSocket(port,
				DEFAULT_SERVER_BACKLOG, getHostAddress());

		// The suite list starts as everything the socket supports. It is replaced by the
		// configured list when one is set, and the disabled suites are then removed from it. For
		// example, supported {A,B,C} with disabled " B" enables {A,C}.
		String[] supportedCiphers = sslServerSocket.getSupportedCipherSuites();
		
		String enabledCipherSuites = sslProperties.getProperty(SERVER_ENABLED_CIPHER_SUITES_PROPERTY);

		if (enabledCipherSuites == null || enabledCipherSuites.trim().isEmpty()) {
			enabledCipherSuites = System.getProperty(SERVER_ENABLED_CIPHER_SUITES_PROPERTY);
		}
		
		if(enabledCipherSuites != null && !enabledCipherSuites.trim().isEmpty()) {
	        // Load from either the SSL properties or system property and use it to set the supported cipher list
			supportedCiphers = enabledCipherSuites.split(",");
		} 
		
		if (null != disabledCipherSuites && disabledCipherSuites.length > 0) {
			sslServerSocket.setEnabledCipherSuites(filterCipherSuites(supportedCiphers, disabledCipherSuites));
		} else {
			sslServerSocket.setEnabledCipherSuites(supportedCiphers);
		}

		String protocols = sslProperties.getProperty(SERVER_ENABLED_PROTOCOLS_PROPERTY);

		if (protocols == null || protocols.trim().isEmpty()) {
			protocols = System.getProperty(SERVER_ENABLED_PROTOCOLS_PROPERTY);
		}

		if (protocols != null && !protocols.trim().isEmpty()) {
			sslServerSocket.setEnabledProtocols(protocols.split(","));
		}

		boolean authenticateClients = sslProperties.getBooleanValue(AUTHENTICATE_CLIENTS_PROPERTY, false);

		// Client authentication is only switched on, never off, so the factory default applies
		// when the property is false.
		if (authenticateClients) {
			sslServerSocket.setNeedClientAuth(authenticateClients);
		}

		return sslServerSocket;
	}

	/**
	 * Trims the entries of the disabled array in place. The result comes from a HashSet, so the
	 * original suite order is lost. The supported-cipher log appears only on this path, that is,
	 * only when a disabled list was given.
	 */
	private String[] filterCipherSuites(final String[] supported, final String[] disabled) {
		// trim them, for these are provided by configurations
		for (int i = 0; i < disabled.length; i++) {
			disabled[i] = disabled[i].trim();
		}
		final HashSet<String> supportedSet = new HashSet<>(Arrays.asList(supported));
		final HashSet<String> disabledSet = new HashSet<>(Arrays.asList(disabled));
		final Iterator<String> iterator = supportedSet.iterator();

		while (iterator.hasNext()) {
			final String sp = iterator.next();
			if (disabledSet.contains(sp)) {
				iterator.remove();
			}
		}
		if (showSupportedCiphers && LOG.isInfoEnabled()) {
			final String lineSp = System.getProperty("line.separator");
			final StringBuilder supportedCiphersInfo = new StringBuilder(
					"Supported SSL ciphers are:" + lineSp);
			for (final String sup : supportedSet) {
				supportedCiphersInfo.append(sup).append(lineSp);
			}
			LOG.info(supportedCiphersInfo.toString());
		}
		return supportedSet.toArray(new String[]{});
	}

	public boolean isServerStarted() {
		return serverStarted;
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	/**
	 * The flag is set before the listening socket is closed, so the accept loop treats the
	 * resulting exception as a requested stop. shutdownNow() interrupts workers that are still
	 * running. Last, the accept thread is waited for, as its accept() holds the port until it
	 * returns. Always returns true.
	 */
	public boolean stop() {
		this.stopRequested = true;
		serverStarted = false;
		LOG.info("Stopping {}", serverName);
		if (cleanSocketsTimer != null) {
			cleanSocketsTimer.cancel();
		}
		try {

			if (serverSocket != null) {
				serverSocket.close();
			}

			for (Iterator<IClientServerListener> iterator = listeners.iterator(); iterator.hasNext();) {
				IClientServerListener cliListener = iterator.next();
				LOG.debug("Removing listener... {}", cliListener);
				iterator.remove();
			}

			closeAllServerSockets();
			cleanAllSockets();

			if (threadPool != null) {
				threadPool.shutdown();
				threadPool.shutdownNow();
				LOG.debug("Terminating: {}", threadPool.isTerminating());
				LOG.debug("Executor terminated: {}", threadPool.isTerminated());
			}
			if (acceptLoopThread != null) {
				acceptLoopThread.join();
			}
		} catch (IOException e) {
			LOG.error(e.getLocalizedMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		LOG.debug("Server socket is closed: {}", serverSocket == null || serverSocket.isClosed());

		return true;

	}

	private void closeAllServerSockets() {
		for (AbstractServerSocket abstractServerSocket : serverSockets) {
			abstractServerSocket.close();
		}
	}

	protected void closeServerSocket(final AbstractServerSocket s) {
		s.close();
	}

	protected abstract AbstractServerSocket initServer(Socket socket, String rootServerId, String serverName)
			throws ClientServerException;

	/**
	 * Try to get "real" SSL, and set it up using properties specified in
	 * TypedProperties. If an error occurs, return null.
	 */
	private SSLServerSocketFactory getSslEnvFromProperties(final TypedProperties sslProperties) {
		try {
			String keyStoreFile = sslProperties.getProperty(SERVER_KEYSTORE_FILE_PROPERTY);
			String keyStorePass = sslProperties.getProperty(SERVER_KEYSTORE_PASSWORD_PROPERTY, "");
			// The key password defaults to the keystore password, and both default to "".
			String keyStoreKeyPass = sslProperties.getProperty(SERVER_KEYSTORE_KEY_PASSWORD_PROPERTY, keyStorePass);
			String keyStoreType = sslProperties.getProperty(SERVER_KEYSTORE_TYPE_PROPERTY, "JKS");

			KeyStore keyStore = KeyStore.getInstance(keyStoreType.trim());

			// Without a keystore file, an empty in-memory keystore is used, so the key managers
			// have no server key to offer.
			if (keyStoreFile != null) {
				keyStore.load(new FileInputStream(keyStoreFile.trim()), keyStorePass.trim().toCharArray());
			} else {
				keyStore.load(null, null);
			}

			String trustStoreFile = sslProperties.getProperty(SERVER_TRUSTSTORE_FILE_PROPERTY);
			String trustStorePass = sslProperties.getProperty(SERVER_TRUSTSTORE_PASSWORD_PROPERTY, "");
			String trustStoreType = sslProperties.getProperty(SERVER_TRUSTSTORE_TYPE_PROPERTY, "JKS");

			boolean authenticateClients = sslProperties.getBooleanValue(AUTHENTICATE_CLIENTS_PROPERTY, false);

			TrustManager[] tms = null;

			// With no truststore file, tms stays null, and SSLContext.init then uses the
			// platform's default trust managers.
			if (trustStoreFile != null) {
				// You can supply a truststore to the server if you want to
				// authenticate clients.
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				KeyStore trustStore = KeyStore.getInstance(trustStoreType.trim());
				trustStore.load(new FileInputStream(trustStoreFile.trim()), trustStorePass.trim().toCharArray());
				tmf.init(trustStore);
				tms = tmf.getTrustManagers();
			} else if (authenticateClients) {
				LOG.error("Authentication required but no truststore supplied to MultiSocketServer. Client connections will likely fail.");
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

			kmf.init(keyStore, keyStoreKeyPass.trim().toCharArray());

			SSLContext ctx = SSLContext.getInstance("TLS");
			// The null third argument makes SSLContext use its default SecureRandom.
			ctx.init(kmf.getKeyManagers(), tms, null);
			return ctx.getServerSocketFactory();
		} catch (Exception ex) {
			LOG.error("Error creating SSLServerSocketFactory", ex);
			return null;
		}
	}
	
	
    /* ================================================================================================================ */


    private int getThreadPoolSize() {
        // These accessors only feed the cleaner's log and return 0 before the pool exists.
        return threadPool == null ? 0 : threadPool.getPoolSize();
    }
    private long getThreadPoolLargestSize(){
        return threadPool == null ? 0 : threadPool.getLargestPoolSize();
    }
    private int getThreadPoolActive() {
        return threadPool == null ? 0 : threadPool.getActiveCount();
    }
    private long getThreadPoolCompleted() {
        return threadPool == null ? 0 : threadPool.getCompletedTaskCount();
    }

    private Socket acceptSocket(ServerSocket serverSocket) throws IOException {
        Socket socket = serverSocket.accept();
        // Every accepted socket is timestamped here. This map is what stop() and the cleaner timer
        // use to find open client sockets.
        socketCreationTime.put(socket, System.currentTimeMillis());
        return socket;
    }

    private void closeSocket(Socket socket) throws IOException {
        if (socketCreationTime.containsKey(socket)) {
            socketCreationTime.remove(socket);
        }
        socket.close();
    }

    /**
     * The first pass drops sockets that are already closed. The second pass closes every remaining
     * socket regardless of age. ConcurrentHashMap iteration tolerates removals during the loop.
     */
    private void cleanAllSockets(){
        for(Socket socket : socketCreationTime.keySet()) {
            // Check if socket was closed before and delete it out from map
            if (socket.isClosed()) {
                socketCreationTime.remove(socket);
            }
        }
        // Close remaining open socket and remove it from socket map
        int removed = 0;
        for (Map.Entry<Socket, Long> entry : socketCreationTime.entrySet()) {
            Socket socket = entry.getKey();
            long creation= entry.getValue();
            ++removed;
            socketCreationTime.remove(socket);
            // The open time is whole seconds, truncated from milliseconds.
            LOG.debug("Socket {} closed, open since {} seconds", socket, (System.currentTimeMillis()-creation)/1000);
            try {
                socket.close();
            } catch (IOException e) {
                LOG.error("Error while closing ServerSocket", e);
            }
        }
        if (removed>0) {
            LOG.debug("Removed {} sockets, num = {}", removed, socketCreationTime.keySet().size());
        }
    }

    /**
     * Initialize and start thread which will periodically check open socket connections to clients
     * and close them when they are open longer than specified in property SERVER_SOCKET_LIFETIME
     */
    protected void startCleanSocketsThread() {
        // check if property SERVER_SOCKET_LIFETIME is defined, if not initialize it with 7200 seconds
        long serverSocketLifetime = props.getLongValue(THAT, "SERVER_SOCKET_LIFETIME",  7200L);

        // we if serverSocketLifetime is set to 0, than do not create this thread at all
        // as there is no socket cleaning at all
        if (serverSocketLifetime == 0) {
            return;
        }

        // serverSocketLifetime cannot be smaller than MINIMAL_LIFETIME
        if (serverSocketLifetime < MINIMAL_LIFETIME) {
            LOG.warn("invalid serverSocketLifetime = {} seconds, will be set to {}",
            		serverSocketLifetime, MINIMAL_LIFETIME);
            
            serverSocketLifetime = MINIMAL_LIFETIME;
        }
        LOG.debug("serverSocketLifetime = {} seconds", serverSocketLifetime);

        // Check interval in which thread will clear all open sockets connections
        // will be inverse value of serverSocketLifetime factor 5, i.e. serverSocketLifetime
        // is set to 2 hours than check interval will be 24 minutes, i.e. 1/5 of serverSocketLifetime
        // should be constant in runtime
        long intervalSeconds = serverSocketLifetime/5;

        // This is here for documentation purposes. Constant which does not change through runtime
        // lets name it maxSocketOpenSeconds again for documentation purposes.
        long maxSocketOpenSeconds = serverSocketLifetime;

        LOG.debug("CleanSocketsThread started intervalSeconds = {}, maxSocketOpenSeconds = {}",
                intervalSeconds, maxSocketOpenSeconds);

        /**
         * Start the timer thread, every intervalSeconds it check all open connections to client, if they are open
         * longer then maxSocketOpenSeconds than they are closed and removed from the Map of open sockets.
         */
		cleanSocketsTimer = new Timer("ServerSocketCleaner");
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
                for(Socket socket : socketCreationTime.keySet()) {
                    // Check if socket was closed before and delete it out from map
                    if (socket.isClosed()) {
                        socketCreationTime.remove(socket);
                    }
                }
                LOG.debug("Check sockets, num = {}, thread pool size = {}, thread pool max size = {}, thread pool active = {}, thread pool completed = {}",
                        socketCreationTime.keySet().size(),
                        getThreadPoolSize(),
                        getThreadPoolLargestSize(),
                        getThreadPoolActive(),
                        getThreadPoolCompleted());

                // Close remaining open socket and remove it from socket map
				int removed = 0;
				for (Map.Entry<Socket, Long> entry : socketCreationTime.entrySet()) {
					Socket socket = entry.getKey();
					long creation= entry.getValue();
					// Both values are in milliseconds. A socket exactly at the limit survives
					// until the next check.
					if ((System.currentTimeMillis()-creation)>(maxSocketOpenSeconds*1000))
					{
						++removed;
                        socketCreationTime.remove(socket);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Socket {} closed, open since {} seconds", socket, (System.currentTimeMillis() - creation) / 1000);
                        }
                        try {
							socket.close();
						} catch (IOException e) {
                            LOG.error("Error while closing ServerSocket", e);
						}
					}
				}
				if (removed>0) LOG.debug("Removed {} sockets, num = {}", removed, socketCreationTime.keySet().size());
			}
		};
		cleanSocketsTimer.schedule( task, intervalSeconds * 1000, intervalSeconds * 1000 );
    }
	
}
