/*
 * Manages the client side of a socket connection to a remote server: it opens a plain or TLS
 * socket, records whether the connection succeeded or failed, and notifies registered listeners.
 * connect opens the socket either on the calling thread, where failures are thrown, or on a new
 * thread, where a failure is kept for getThrowedConnectionException and isConnectionFailed. For
 * TLS, createSocket calls createSSLSocket, which first fills missing SSL properties from system
 * properties and then builds key and trust managers in getSSLSocketFactory. Subclasses supply
 * checkServer, which isNeededToBeReconnected uses to probe a socket that still looks open.
 */
package org.talend.remote.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.commons.AbstractClientServerSocket;
import org.talend.remote.commons.ClientServerEvent;
import org.talend.remote.commons.IReceivedMessageListener;
import org.talend.remote.commons.ReceivedMessageEvent;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.msg.server.response.CheckServerResponseMessage;

/**
 * Subclasses must implement checkServer(Long, Long); the connecting flag here is combined with the
 * socket state kept by the superclass to decide what counts as connected.
 */
public abstract class AbstractClient extends AbstractClientServerSocket {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractClient.class);

    /**
     * Shared by all instances in the JVM, so each client gets a distinct id in creation order (0,
     * 1, 2 and so on); getAndIncrement keeps concurrent constructors from receiving the same
     * value.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    /**
     * Read once when the class is loaded, so changing the system property afterwards has no effect
     * on clients created later.
     */
    private static int socketReadTimeout = getSocketReadTimeout();

    private int id = counter.getAndIncrement();

    /**
     * True from the start of connect until the attempt ends, including the whole run of the
     * background thread; isConnected reports false during that window.
     */
    private boolean connecting = false;

    private InetAddress addrServer;

    /**
     * Lets only the first failure in a run of consecutive failed attempts be logged; a successful
     * connect resets it, so the next failure is logged again.
     */
    private boolean previousConnectionFailed = false;

    // host name shown in connection messages instead of the server address, if set
    private String host;

    private int portServer;

    /**
     * @return The socket's read timeout set in the command line properties as a positive integer value or 0 if not set
     * or an invalid value otherwise.
     */
    private static int getSocketReadTimeout() {
        // Traces: "1500" gives 1500 ms; "-5", or the default "0" when the property is absent,
        // gives 0; "abc" is caught and gives 0. A result of 0 means createSocket sets no read
        // timeout.
        String readTimeout = System.getProperty(SOCKET_READ_TIMEOUT, "0");
        int timeout = 0;
        try {
            timeout = Integer.parseInt(readTimeout);
            if (timeout <= 0) {
                LOG.warn("Need to pass a positive number in system property '{}'", SOCKET_READ_TIMEOUT);
                timeout = 0;
            }
        } catch (NumberFormatException nfe) {
            LOG.warn("Value '{}' passed as system property '{}' ignored as it is not a number.", readTimeout,
                    SOCKET_READ_TIMEOUT);
        }
        return timeout;
    }

    /*
     * Holds the exception thrown by a connection made in a separate thread.
     */
    private Object[] threadsConnectData = new Object[1];

    /**
     * Connect timeout in milliseconds passed to Socket.connect in createSocket; 0 means wait
     * without limit, as java.net.Socket defines it.
     */
    private int timeout;

    protected String user;

    protected String password;

    protected String jobServerId;

    protected String projectId;

    protected String authorizationKey;

    /**
     * Vector synchronizes each add and remove, so listeners can be registered from other threads.
     */
    private List<IReceivedMessageListener> listeners = new Vector<IReceivedMessageListener>();

    private boolean useSSL;

    /**
     * Replaced wholesale by the seven-argument constructor or setSslProperties; createSSLSocket
     * writes fallback values into whichever instance is held here.
     */
    private Properties sslProperties = new Properties();

    public static final String CLIENT_SSL_FORCE_PROPERTY = "org.talend.remote.client.ssl.force";

    public static final String CLIENT_KEYSTORE_FILE_PROPERTY = "org.talend.remote.client.ssl.keyStore";

    public static final String CLIENT_KEYSTORE_PASSWORD_PROPERTY = "org.talend.remote.client.ssl.keyStorePassword";

    public static final String CLIENT_KEYSTORE_TYPE_PROPERTY = "org.talend.remote.client.ssl.keyStoreType";

    public static final String CLIENT_TRUSTSTORE_FILE_PROPERTY = "org.talend.remote.client.ssl.trustStore";

    public static final String CLIENT_TRUSTSTORE_PASSWORD_PROPERTY = "org.talend.remote.client.ssl.trustStorePassword";

    public static final String CLIENT_TRUSTSTORE_TYPE_PROPERTY = "org.talend.remote.client.ssl.trustStoreType";

    public static final String CLIENT_TRUSTSTORE_DISABLE_PEER_TRUST = "org.talend.remote.client.ssl.disablePeerTrust";

    public static final String CLIENT_ENABLED_PROTOCOLS_PROPERTY = "org.talend.remote.client.ssl.enabled.protocols";

    public static final String CLIENT_ENABLED_CIPHER_SUITES_PROPERTY = "org.talend.remote.client.ssl.enabled.cipher.suites";

    public static final String SOCKET_READ_TIMEOUT = "org.talend.remote.client.socketReadTimeout";

    /*
     * A trust manager that does not validate certificate chains
     */
    private static final TrustManager TRUST_ALL = new X509TrustManager() {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }
    };

    /**
     * The given Properties object is stored by reference, so values that createSSLSocket fills in
     * later also appear in the caller's instance.
     */
    public AbstractClient(InetAddress addr, int portServer, int timeout, String user, String password, boolean useSSL,
            Properties sslProperties) {
        this.addrServer = addr;
        this.portServer = portServer;
        this.timeout = timeout;
        this.user = user;
        this.password = password;
        this.useSSL = useSSL;
        this.sslProperties = sslProperties;
        LOG.debug("Making client {}", id);
    }

    /**
     * Leaves user and password null, useSSL false and sslProperties empty; SSL can still be turned
     * on later through setUseSSL or the force system property read in createSocket.
     */
    public AbstractClient(InetAddress addr, int portServer, int timeout) {
        this.addrServer = addr;
        this.portServer = portServer;
        this.timeout = timeout;
        LOG.debug("Making client {}", id);
    }

    public void addCommandClientListener(IReceivedMessageListener listener) {
        listeners.add(listener);
    }

    public void removeCommandClientListener(IReceivedMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run synchronously on the calling thread in registration order, so an exception
     * thrown by one stops the rest from being notified.
     */
    protected void fireEvent(ReceivedMessageEvent event) {
        for (IReceivedMessageListener receivedMessageListener : listeners) {
            receivedMessageListener.messageReceived(event);
        }
    }

    /**
     * 
     * The socket connection is initialized only after calling this method.<br/>
     * 
     * If a connection already exists, it will throw an {@link ClientServerException}.
     * 
     * @throws IOException if the connection failed
     * 
     */
    public synchronized void connect(boolean useNewThread) throws ClientServerException, IOException {
        if (isConnected()) {
            throw new ClientServerException(
                    "This client is already connected, use an other instance or use it with the same thread.");
        }
        // Set before any socket work so that isConnected stays false until the attempt ends; this
        // also lets createSocket call setUseSSL without hitting that method's already-connected
        // check.
        connecting = true;
        // Computed once so both branches use the same label in their messages; setHost changes
        // only this label, while the socket still connects to addrServer.
        final String serverHost = this.host != null ? this.host : addrServer.getHostAddress();
        // With a new thread, connect returns at once and the caller learns the outcome through the
        // CONNECTED or CONNECTION_FAILED events, or by polling isConnecting and
        // isConnectionFailed.
        if (useNewThread) {
            new Thread(this.getClass().getSimpleName() + "_" + addrServer.toString() + ":" + portServer) {

                @Override
                public void run() {
                    try {
                        setSocket(createSocket());
                        LOG.debug("Client connected on local port {}", getSocket().getLocalPort());
                        initAfterSocketInitialized();
                        previousConnectionFailed = false;
                        fireClientServerEvent(new ClientServerEvent(ClientServerEvent.EVENT_TYPE.CONNECTED));
                    } catch (IOException e) {
                        String message = "Server unreachable " + serverHost + ":" + portServer + ", message: "
                                + e.getMessage();
                        if (!previousConnectionFailed) {
                            if (LOG.isDebugEnabled()) {
                                LOG.error(message, e);
                            } else {
                                LOG.info(message);
                            }
                        }
                        previousConnectionFailed = true;
                        // Kept in the shared array so that another thread can read the failure
                        // later through getThrowedConnectionException.
                        threadsConnectData[0] = e;
                        fireClientServerEvent(new ClientServerEvent(ClientServerEvent.EVENT_TYPE.CONNECTION_FAILED, e));
                    } catch (ClientServerException e) {
                        LOG.error(e.getMessage(), e);
                        // Closes any socket that was set before initAfterSocketInitialized failed;
                        // the protocol error is wrapped in an IOException so
                        // getThrowedConnectionException can return it.
                        closeSocket();
                        threadsConnectData[0] = new IOException(e.getMessage(), e);
                        fireClientServerEvent(new ClientServerEvent(ClientServerEvent.EVENT_TYPE.CONNECTION_FAILED, e));
                    } finally {
                        // Cleared in finally so isConnecting turns false whatever the outcome;
                        // isConnectionFailed depends on this.
                        connecting = false;
                    }
                }

            }.start();
        } else {
            try {
                setSocket(createSocket());
                LOG.debug("Client connected on local port {}", getSocket().getLocalPort());
                initAfterSocketInitialized();
                previousConnectionFailed = false;
                fireClientServerEvent(new ClientServerEvent(ClientServerEvent.EVENT_TYPE.CONNECTED));
            } catch (IOException e) {
                String message = "Server unreachable " + serverHost + ":" + portServer + ", message: " + e.getMessage();
                if (!previousConnectionFailed) {
                    if (LOG.isDebugEnabled()) {
                        LOG.error(message, e);
                    } else {
                        LOG.info(message);
                    }
                }
                previousConnectionFailed = true;
                fireClientServerEvent(new ClientServerEvent(ClientServerEvent.EVENT_TYPE.CONNECTION_FAILED, e));
                // The IOException is replaced by a ConnectException that carries the host:port
                // message; the original exception is not attached as its cause.
                throw new ConnectException(message);
            } catch (ClientServerException e) {
                LOG.error(e.getMessage(), e);
                closeSocket();
                // Unlike the threaded branch, this event is built from the exception alone rather
                // than with the CONNECTION_FAILED type.
                fireClientServerEvent(new ClientServerEvent(e));
                throw e;
            } finally {
                connecting = false;
            }
        }
    }

    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public boolean isConnected() {
        // Example: a socket that is connected and not closed still yields false while connecting
        // is true.
        return super.isConnected() && !this.connecting && !super.isClosed();
    }

    public boolean isNeededToBeReconnected(Long timeOfLastConnectionUse, Long timeOfConnectionCreation) {
        // The cheap local socket checks run first; checkServer, which may block for a long time,
        // is called only when all of them pass, and a null answer means the server is unreachable.
        boolean reconnect = !super.isConnected() || super.isClosed() || getSocket().isInputShutdown()
                || getSocket().isOutputShutdown();
        if (!reconnect) {
            reconnect = checkServer(timeOfLastConnectionUse, timeOfConnectionCreation) == null;
        }
        return reconnect;
    }

    public boolean isConnectionFailed() {
        // True only after an attempt has finished without connecting and has left an exception
        // behind; only the threaded branch of connect stores that exception.
        return !isConnected() && !isConnecting() && getThrowedConnectionException() != null;
    }

    public IOException getThrowedConnectionException() {
        return (IOException) threadsConnectData[0];
    }

    public InetAddress getAddrServer() {
        return this.addrServer;
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPortServer() {
        return this.portServer;
    }

    public String getUser() {
        return this.user;
    }

    public String getPassword() {
        return this.password;
    }

    public int getId() {
        return id;
    }

    public String getJobServerId() {
        return jobServerId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getAuthorizationKey() {
        return authorizationKey;
    }

    public boolean isUseSSL() {
        return this.useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        if (isConnected()) {
            // the method createSocket in AbstractClient will decide if the Socket will be plain or SSL according to the
            // value of this field
            throw new UnsupportedOperationException("Can't change the SSL option after the client is already connected!");
        }
        this.useSSL = useSSL;
    }

    public Properties getSslProperties() {
        return this.sslProperties;
    }

    public void setSslProperties(Properties sslProperties) {
        if (isConnected()) {
            throw new UnsupportedOperationException("Can't change the SSL properties after the client is already connected!");
        }
        this.sslProperties = sslProperties;
    }

    @Override
    public void close() {
        // Cleared before closing so that a close during a threaded connect leaves isConnecting
        // false.
        connecting = false;
        super.close();
    }

    protected Socket createSocket() throws IOException {
        Socket socketLocal;
        // Any set value of the force property overrides useSSL: Boolean.getBoolean is true only
        // when the property equals "true" ignoring case, so a value such as "yes" turns SSL off.
        String sslForce = System.getProperty(CLIENT_SSL_FORCE_PROPERTY);
        if (sslForce != null) {
            setUseSSL(Boolean.getBoolean(CLIENT_SSL_FORCE_PROPERTY));
        }
        if (this.isUseSSL()) {
            socketLocal = createSSLSocket();
        } else {
            socketLocal = new Socket();
        }
        SocketAddress socketAddr = new InetSocketAddress(addrServer, portServer);
        // The read timeout is applied only after connect succeeds, and only when the system
        // property gave a positive value.
        socketLocal.connect(socketAddr, timeout);
        if (socketReadTimeout > 0) {
            LOG.debug("Using socket timeout {}", socketReadTimeout);
            // read timeout taken from the system property, so that reads don't block forever
            socketLocal.setSoTimeout(socketReadTimeout);
        }
        return socketLocal;
    }

    private Socket createSSLSocket() throws IOException {
        //Fallback to system properties if the SSL properties values are not set
        retrieveSSLProperty(CLIENT_KEYSTORE_FILE_PROPERTY, null);
        retrieveSSLProperty(CLIENT_KEYSTORE_PASSWORD_PROPERTY, null);
        retrieveSSLProperty(CLIENT_TRUSTSTORE_FILE_PROPERTY, null);
        // A blank trust store password becomes "" and a blank disable-peer-trust becomes "false";
        // the keystore file, keystore password and trust store file stay unset when neither source
        // provides them.
        retrieveSSLProperty(CLIENT_TRUSTSTORE_PASSWORD_PROPERTY, "");
        retrieveSSLProperty(CLIENT_TRUSTSTORE_DISABLE_PEER_TRUST, "false");

        SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
        // getSSLSocketFactory logs any error and returns null, so a bad keystore path or password
        // falls back to the JVM default factory instead of failing the connection.
        if (sslSocketFactory == null) {
            sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        SSLSocket socketLocal = (SSLSocket) sslSocketFactory.createSocket();
        // The SSL properties take precedence and the system property is used only when they are
        // blank; "A,B" splits into two suite names. If neither is set, the socket keeps the
        // factory's default suites.
        String enabledCipherSuites = this.sslProperties.getProperty(CLIENT_ENABLED_CIPHER_SUITES_PROPERTY);
        if (enabledCipherSuites == null || enabledCipherSuites.trim().isEmpty()) {
            enabledCipherSuites = System.getProperty(CLIENT_ENABLED_CIPHER_SUITES_PROPERTY);
        }
        if (enabledCipherSuites != null && !enabledCipherSuites.trim().isEmpty()) {
            socketLocal.setEnabledCipherSuites(enabledCipherSuites.split(","));
        }
        // Same precedence and comma splitting as for cipher suites; with no value the factory's
        // default protocols remain enabled.
        String protocols = this.sslProperties.getProperty(CLIENT_ENABLED_PROTOCOLS_PROPERTY);
        if (protocols == null || protocols.trim().isEmpty()) {
            protocols = System.getProperty(CLIENT_ENABLED_PROTOCOLS_PROPERTY);
        }
        if (protocols != null && !protocols.trim().isEmpty()) {
            socketLocal.setEnabledProtocols(protocols.split(","));
        }
        return socketLocal;
    }

    /**
     * Fills a blank SSL property from the system property of the same key, or from the default value if given.
     */
    private void retrieveSSLProperty(String sslPropertyKey, String defaultValue) {
        // Examples: a blank trust store password with no system property becomes ""; a blank
        // keystore file with no system property is left unset, so getSSLSocketFactory loads an
        // empty keystore.
        if (StringUtils.isBlank(this.sslProperties.getProperty(sslPropertyKey))) {
            // not set in the SSL properties
            if (System.getProperty(sslPropertyKey) != null) {
                this.sslProperties.put(sslPropertyKey, System.getProperty(sslPropertyKey));
            } else {
                if (defaultValue != null) {
                    this.sslProperties.put(sslPropertyKey, defaultValue);
                }
            }

        }
    }

    /**
     * Create a SSLSocketFactory, or null if it can't be created
     * 
     */
    private SSLSocketFactory getSSLSocketFactory() {
        try {
            String keyStoreFile = this.sslProperties.getProperty(CLIENT_KEYSTORE_FILE_PROPERTY);
            String keyStorePass = this.sslProperties.getProperty(CLIENT_KEYSTORE_PASSWORD_PROPERTY, "");
            // The store type defaults to JKS, and every value read here is trimmed before use.
            String keyStoreType = this.sslProperties.getProperty(CLIENT_KEYSTORE_TYPE_PROPERTY, "JKS");
            KeyStore keyStore = KeyStore.getInstance(keyStoreType.trim());
            if (keyStoreFile != null) {
                try (FileInputStream keyStoreInput = new FileInputStream(keyStoreFile.trim())) {
                    keyStore.load(keyStoreInput, keyStorePass.trim().toCharArray());
                }
            } else {
                // No file => we still need to call the method to initialize the KeyStore
                keyStore.load(null, null);
            }

            String trustStoreFile = this.sslProperties.getProperty(CLIENT_TRUSTSTORE_FILE_PROPERTY);
            String trustStorePass = this.sslProperties.getProperty(CLIENT_TRUSTSTORE_PASSWORD_PROPERTY, "");
            String trustStoreType = this.sslProperties.getProperty(CLIENT_TRUSTSTORE_TYPE_PROPERTY, "JKS");
            // Boolean.valueOf is true only for "true" ignoring case; any other text leaves peer
            // trust enabled.
            boolean disablePeerTrust = Boolean.valueOf(this.sslProperties.getProperty(CLIENT_TRUSTSTORE_DISABLE_PEER_TRUST,
                    "false")).booleanValue();
            TrustManager[] tms;
            // Three cases: a trust store file with peer trust enabled builds managers from that
            // file; disabled peer trust uses TRUST_ALL, which accepts any server chain; otherwise
            // the JVM default trust store is used. Disabled peer trust wins even when a trust
            // store file is given.
            if (trustStoreFile != null && !disablePeerTrust) {
                LOG.debug("disablePeerTrust is false and a trust store is defined and used");

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                KeyStore trustStore = KeyStore.getInstance(trustStoreType.trim());
                try (FileInputStream trustStoreInput = new FileInputStream(trustStoreFile.trim())) {
                    trustStore.load(trustStoreInput, trustStorePass.trim().toCharArray());
                }
                tmf.init(trustStore);
                tms = tmf.getTrustManagers();
            } else {
                if (disablePeerTrust) {
                    // trust all ssl/tls certificates and accept all connections
                    LOG.debug("disablePeerTrust is true, we trust all");
                    tms = new TrustManager[] { TRUST_ALL };
                } else {
                    LOG.debug("disablePeerTrust is false, use default trust manager");
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null); // loads default java cacerts
                    tms = tmf.getTrustManagers();
                }
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same keystore password is used both to load the file and to unlock its private
            // keys.
            kmf.init(keyStore, keyStorePass.trim().toCharArray());

            SSLContext ctx = SSLContext.getInstance("TLS");

            // A null SecureRandom makes the context use the default randomness source.
            ctx.init(kmf.getKeyManagers(), tms, null);

            return ctx.getSocketFactory();

        } catch (Exception ex) {
            LOG.error("Error creating SSLSocketFactory", ex);
        }

        return null;
    }

    public int getTimeout() {
        return timeout;
    }

    /*
     * The method may be blocked during a long time according to the execution of a job.
     * 
     * @return null if the server is not reachable, otherwise a CheckServerResponseMessage
     */
    public CheckServerResponseMessage checkServer() {
        // Passes null for both times to the abstract overload.
        return checkServer(null, null);
    }

    /**
     * isNeededToBeReconnected treats a null result as a need to reconnect, so implementations
     * signal an unreachable server by returning null.
     */
    public abstract CheckServerResponseMessage checkServer(Long timeOfLastConnectionUse, Long timeOfConnectionCreation);

}
