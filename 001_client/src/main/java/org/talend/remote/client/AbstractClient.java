/*
 * Opens a TCP connection, plain or TLS, from a client to a remote server, either on the caller's
 * thread or on a background thread, and reports the outcome as ClientServerEvent notifications.
 * connect calls createSocket, which for TLS goes through createSSLSocket and getSSLSocketFactory,
 * then hands the socket to the superclass and calls initAfterSocketInitialized. The connecting
 * flag, previousConnectionFailed and the one-slot threadsConnectData array are shared between the
 * caller and the background thread, and they drive isConnected, isConnectionFailed and
 * getThrowedConnectionException. SSL settings come from sslProperties, with gaps filled from JVM
 * system properties of the same names, and can only be changed while the client is not connected.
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.talend.remote.commons.AbstractClientServerSocket;
import org.talend.remote.commons.ClientServerEvent;
import org.talend.remote.commons.IReceivedMessageListener;
import org.talend.remote.commons.ReceivedMessageEvent;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.msg.server.response.CheckServerResponseMessage;

public abstract class AbstractClient extends AbstractClientServerSocket {

    private static Logger log = Logger.getLogger(AbstractObjectClient.class);

    /**
     * Shared by all instances, so each new client takes the next number, starting at 0.
     */
    private static int counter = 0;

    /**
     * Only used here to tag the debug log line written by both constructors.
     */
    private int id = counter++;

    /**
     * Stays true from the start of connect until its finally block, so isConnected reports false
     * even while the socket is already open and initAfterSocketInitialized is still running.
     */
    private boolean connecting = false;

    private InetAddress addrServer;

    /**
     * Makes a run of failed attempts log only its first failure: fail, fail, succeed, fail logs
     * the first and fourth attempts, because a success resets the flag.
     */
    private boolean previousConnectionFailed = false;

    /**
     * Used only to name the server in failure messages; the socket always connects to addrServer.
     */
    private String host;

    private int portServer;

    /**
     * A single slot holding the last IOException from a background connect, read back by
     * getThrowedConnectionException; the synchronous path never writes it.
     */
    private Object[] threadsConnectData = new Object[1];

    /**
     * Passed to Socket.connect, where it is in milliseconds and 0 means wait without limit.
     */
    private int timeout;

    private String user;

    private String password;

    private String jobServerId;

    private String projectId;

    private String authorizationKey;

    /**
     * Vector so that adding or removing listeners from other threads does not corrupt the list
     * while events are fired.
     */
    private List<IReceivedMessageListener> listeners = new Vector<IReceivedMessageListener>();

    private boolean useSSL;

    private Properties sslProperties;

    /**
     * Each key below is looked up first in sslProperties and then, when missing or blank there, as
     * a JVM system property with the same name.
     */
    public static final String CLIENT_KEYSTORE_FILE_PROPERTY = "org.talend.remote.client.ssl.keyStore"; //$NON-NLS-1$

    public static final String CLIENT_KEYSTORE_PASSWORD_PROPERTY = "org.talend.remote.client.ssl.keyStorePassword"; //$NON-NLS-1$

    public static final String CLIENT_KEYSTORE_TYPE_PROPERTY = "org.talend.remote.client.ssl.keyStoreType"; //$NON-NLS-1$

    public static final String CLIENT_TRUSTSTORE_FILE_PROPERTY = "org.talend.remote.client.ssl.trustStore"; //$NON-NLS-1$

    public static final String CLIENT_TRUSTSTORE_PASSWORD_PROPERTY = "org.talend.remote.client.ssl.trustStorePassword"; //$NON-NLS-1$

    public static final String CLIENT_TRUSTSTORE_TYPE_PROPERTY = "org.talend.remote.client.ssl.trustStoreType"; //$NON-NLS-1$

    public static final String CLIENT_ENABLED_PROTOCOLS_PROPERTY = "org.talend.remote.client.ssl.enabled.protocols"; //$NON-NLS-1$

    public static final String CLIENT_ENABLED_CIPHER_SUITES_PROPERTY = "org.talend.remote.client.ssl.enabled.cipher.suites"; //$NON-NLS-1$

    public AbstractClient(InetAddress addr, int portServer, int timeout, String user, String password, boolean useSSL,
            Properties sslProperties) {

        super();

        this.addrServer = addr;
        this.portServer = portServer;
        this.timeout = timeout;
        this.user = user;
        this.password = password;
        this.useSSL = useSSL;
        this.sslProperties = sslProperties;
        if (log.isDebugEnabled()) {
            log.debug("Making client " + this.id); //$NON-NLS-1$
        }

    }

    /**
     * Leaves user and password null, useSSL false and sslProperties null, so setSslProperties has
     * to be called before setUseSSL(true) takes effect in createSocket.
     */
    public AbstractClient(InetAddress addr, int portServer, int timeout) {

        super();

        this.addrServer = addr;
        this.portServer = portServer;
        this.timeout = timeout;
        if (log.isDebugEnabled()) {
            log.debug("Making client " + this.id); //$NON-NLS-1$
        }

    }

    public void addCommandClientListener(IReceivedMessageListener listener) {
        this.listeners.add(listener);
    }

    public void removeCommandClientListener(IReceivedMessageListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Calls listeners in the order they were added, on the thread that fires the event; the size
     * is read once before the loop.
     */
    protected void fireEvent(ReceivedMessageEvent event) {
        for (int i = 0, listenersListSize = this.listeners.size(); i < listenersListSize; i++) {
            IReceivedMessageListener receivedMessageListener = listeners.get(i);

            receivedMessageListener.messageReceived(event);
        }
    }

    /**
     * Connects to the server, either in the calling thread or in a new one.
     *
     * @param useNewThread
     * @throws ClientServerException
     * @throws IOException
     */
    public synchronized void connect(boolean useNewThread) throws ClientServerException, IOException {
        // Only an established, fully initialised connection is rejected here; a call made while
        // another connect is still in progress is not, since isConnected is false then.
        if (isConnected()) {
            throw new ClientServerException(
                    "This client is already connected, use an other instance or use it with the same thread."); //$NON-NLS-1$
        }

        this.connecting = true;

        // Computed before any thread starts so that both paths build the same failure message.
        final String serverHost = this.host != null ? this.host : addrServer.getHostAddress();

        if (useNewThread) {
            // The thread name combines the concrete class name with the server address and port,
            // to tell connection threads apart.
            new Thread(this.getClass().getSimpleName() + "_" + addrServer.toString() + ":" + portServer) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                @Override
                public void run() {
                    try {
                        // Failures on this path are never thrown to the caller; they are stored in
                        // threadsConnectData and announced as CONNECTION_FAILED events, so callers
                        // poll isConnecting and isConnectionFailed or listen for events.
                        setSocket(createSocket());
                        if (log.isDebugEnabled()) {
                            log.debug("Client connected on local port " + getSocket().getLocalPort()); //$NON-NLS-1$
                        }

                        // Runs while connecting is still true, so the subclass finishes its setup
                        // before isConnected can report true.
                        initAfterSocketInitialized();

                        previousConnectionFailed = false;
                        fireClientServerEvent(new ClientServerEvent(ClientServerEvent.EVENT_TYPE.CONNECTED));
                    } catch (IOException e) {
                        String message = "Server unreachable " + serverHost + ":" + portServer + ", message: " + e.getMessage();//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

                        if (!previousConnectionFailed) {
                            if (log.isDebugEnabled()) {
                                log.error(message, e);
                            } else {
                                log.info(message);
                            }
                        }
                        previousConnectionFailed = true;
                        // Kept so isConnectionFailed and getThrowedConnectionException can report
                        // the failure once the thread ends.
                        threadsConnectData[0] = e;
                        fireClientServerEvent(new ClientServerEvent(ClientServerEvent.EVENT_TYPE.CONNECTION_FAILED, e));
                    } catch (ClientServerException e) {
                        log.error(e.getMessage(), e);
                        closeSocket();
                        // Wrapped as an IOException so that the cast in
                        // getThrowedConnectionException holds for both kinds of failure.
                        threadsConnectData[0] = new IOException(e.getMessage(), e);
                        fireClientServerEvent(new ClientServerEvent(ClientServerEvent.EVENT_TYPE.CONNECTION_FAILED, e));
                    } finally {
                        connecting = false;
                    }

                }
            }.start();
        } else {
            try {
                // Same sequence as the background thread, but failures are thrown to the caller
                // instead of being stored.
                setSocket(createSocket());
                if (log.isDebugEnabled()) {
                    log.debug("Client connected on local port " + getSocket().getLocalPort()); //$NON-NLS-1$
                }

                initAfterSocketInitialized();

                previousConnectionFailed = false;
                fireClientServerEvent(new ClientServerEvent(ClientServerEvent.EVENT_TYPE.CONNECTED));
            } catch (IOException e) {
                String message = "Server unreachable " + serverHost + ":" + portServer + ", message: " + e.getMessage();//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

                if (!previousConnectionFailed) {
                    if (log.isDebugEnabled()) {
                        log.error(message, e);
                    } else {
                        log.info(message);
                    }
                }
                previousConnectionFailed = true;
                fireClientServerEvent(new ClientServerEvent(ClientServerEvent.EVENT_TYPE.CONNECTION_FAILED, e));
                // The original IOException is replaced by a ConnectException carrying only the
                // message, after CONNECTION_FAILED has been fired.
                throw new ConnectException(message);
            } catch (ClientServerException e) {
                log.error(e.getMessage(), e);
                closeSocket();
                // Unlike the background path, this event is built from the exception alone rather
                // than with the CONNECTION_FAILED type.
                fireClientServerEvent(new ClientServerEvent(e));
                throw e;
            } finally {
                // Cleared on success and on failure alike, so isConnecting never stays true after
                // connect has finished on the caller's thread.
                connecting = false;
            }
        }
    }

    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public boolean isConnected() {
        // True only after connect has fully finished, the socket is connected and it has not been
        // closed.
        return super.isConnected() && !connecting && !super.isClosed();
    }

    public boolean isNeededToBeReconnected(Long timeOfLastConnectionUse, Long timeOfConnectionCreation) {
        // Uses the superclass checks, which ignore the connecting flag, and also treats a
        // half-shut socket as dead.
        boolean reconnect = !super.isConnected() || super.isClosed() || getSocket().isInputShutdown()
                || getSocket().isOutputShutdown();
        if (!reconnect) {
            // A socket that looks healthy is then probed through the subclass; a null response
            // means the server did not answer and a reconnect is needed.
            reconnect = this.checkServer(timeOfLastConnectionUse, timeOfConnectionCreation) == null;
        }
        return reconnect;
    }

    public boolean isConnectionFailed() {
        // Only the background path fills the stored exception, so a failed synchronous connect
        // does not make this true.
        return !isConnected() && !isConnecting() && getThrowedConnectionException() != null;
    }

    public IOException getThrowedConnectionException() {
        return (IOException) threadsConnectData[0];
    }

    /**
     * Getter for addrServer.
     *
     * @return the addrServer
     */
    public InetAddress getAddrServer() {
        return this.addrServer;
    }

    /**
     * Getter for host.
     *
     * @return the host
     */
    public String getHost() {
        return this.host;
    }

    /**
     * Sets the host.
     *
     * @param host the host to set
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Getter for portServer.
     *
     * @return the portServer
     */
    public int getPortServer() {
        return this.portServer;
    }

    /**
     * Getter for user.
     *
     * @return the user
     */
    public String getUser() {
        return this.user;
    }

    /**
     * Getter for password.
     *
     * @return the password
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Getter for id.
     *
     * @return the id
     */
    public int getId() {
        return this.id;
    }

    /**
     * Getter for jobServerId.
     *
     * @return the jobServerId
     */
    public String getJobServerId() {
        return this.jobServerId;
    }

    /**
     * Getter for projectId.
     *
     * @return the projectId
     */
    public String getProjectId() {
        return this.projectId;
    }

    /**
     * Getter for authorizationKey.
     *
     * @return the authorizationKey
     */
    public String getAuthorizationKey() {
        return this.authorizationKey;
    }

    /**
     * Getter for useSSL.
     *
     * @return the useSSL
     */
    public boolean isUseSSL() {
        return this.useSSL;
    }

    /**
     * Sets the useSSL.
     *
     * @param useSSL the useSSL to set
     */
    public void setUseSSL(boolean useSSL) {
        // SSL settings are read only in createSocket, so a change made while not connected applies
        // to the next connect.
        if (isConnected()) {
            throw new UnsupportedOperationException("Can't change the SSL option after the client is already connected!");
        }

        this.useSSL = useSSL;
    }

    /**
     * Getter for sslProperties.
     *
     * @return the sslProperties
     */
    public Properties getSslProperties() {
        return this.sslProperties;
    }

    /**
     * Sets the sslProperties.
     *
     * @param sslProperties the sslProperties to set
     */
    public void setSslProperties(Properties sslProperties) {
        if (isConnected()) {
            throw new UnsupportedOperationException("Can't change the SSL properties after the client is already connected!");
        }

        this.sslProperties = sslProperties;
    }

    @Override
    public void close() {
        // Resetting the flag here keeps isConnecting from staying true if the client is closed in
        // the middle of a connect.
        connecting = false;
        super.close();
    }

    /**
     * Creates a plain or SSL socket and connects it to the server.
     *
     * @return the connected socket
     * @throws IOException
     */
    protected Socket createSocket() throws IOException {
        Socket socketLocal;

        // Both kinds of socket are created unconnected and then connected the same way below, so
        // the timeout applies to TLS too.
        if (this.isUseSSL()) {
            socketLocal = this.createSSLSocket();
        } else {
            socketLocal = new Socket();
        }

        SocketAddress socketAddr = new InetSocketAddress(addrServer, portServer);
        socketLocal.connect(socketAddr, timeout);

        return socketLocal;
    }

    private Socket createSSLSocket() throws IOException {
        // Blank or missing entries are filled from system properties by writing into the
        // sslProperties object itself, so the caller's Properties instance is changed.
        String keyStoreFile = this.sslProperties.getProperty(CLIENT_KEYSTORE_FILE_PROPERTY);
        if (keyStoreFile == null || keyStoreFile.trim().isEmpty()) {
            if (System.getProperty(CLIENT_KEYSTORE_FILE_PROPERTY) != null) {
                this.sslProperties.put(CLIENT_KEYSTORE_FILE_PROPERTY, System.getProperty(CLIENT_KEYSTORE_FILE_PROPERTY));
            }
        }

        String keyStorePassword = this.sslProperties.getProperty(CLIENT_KEYSTORE_PASSWORD_PROPERTY);
        if (keyStorePassword == null || keyStorePassword.trim().isEmpty()) {
            if (System.getProperty(CLIENT_KEYSTORE_PASSWORD_PROPERTY) != null) {
                this.sslProperties.put(CLIENT_KEYSTORE_PASSWORD_PROPERTY,
                        System.getProperty(CLIENT_KEYSTORE_PASSWORD_PROPERTY));
            } else {
                // Unlike the key store file, the key store password is never left empty: without a
                // system property a fixed default is stored.
                this.sslProperties.put(CLIENT_KEYSTORE_PASSWORD_PROPERTY, "KEYSTORE_PASSWORD_PLACEHOLDER"); //$NON-NLS-1$
            }
        }

        String trustStoreFile = this.sslProperties.getProperty(CLIENT_TRUSTSTORE_FILE_PROPERTY);
        if (trustStoreFile == null || trustStoreFile.trim().isEmpty()) {
            if (System.getProperty(CLIENT_TRUSTSTORE_FILE_PROPERTY) != null) {
                this.sslProperties.put(CLIENT_TRUSTSTORE_FILE_PROPERTY, System.getProperty(CLIENT_TRUSTSTORE_FILE_PROPERTY));
            }
        }

        String trustStorePassword = this.sslProperties.getProperty(CLIENT_TRUSTSTORE_PASSWORD_PROPERTY);
        if (trustStorePassword == null || trustStorePassword.trim().isEmpty()) {
            if (System.getProperty(CLIENT_TRUSTSTORE_PASSWORD_PROPERTY) != null) {
                this.sslProperties.put(CLIENT_TRUSTSTORE_PASSWORD_PROPERTY,
                        System.getProperty(CLIENT_TRUSTSTORE_PASSWORD_PROPERTY));
            } else {
                // The trust store password likewise always gets a value, defaulting when no system
                // property is set.
                this.sslProperties.put(CLIENT_TRUSTSTORE_PASSWORD_PROPERTY, ""); //$NON-NLS-1$
            }
        }

        // If building the configured factory fails for any reason, the JVM default factory is
        // used, so the connection still uses TLS but without the configured key and trust stores.
        SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
        if (sslSocketFactory == null) {
            sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }

        SSLSocket socketLocal = (SSLSocket) sslSocketFactory.createSocket();

        // The list is comma separated and split without trimming, so "A,B" gives two names while
        // "A, B" keeps a leading space in the second name.
        String enabledCipherSuites = this.sslProperties.getProperty(CLIENT_ENABLED_CIPHER_SUITES_PROPERTY);
        if (enabledCipherSuites == null || enabledCipherSuites.trim().isEmpty()) {
            enabledCipherSuites = System.getProperty(CLIENT_ENABLED_CIPHER_SUITES_PROPERTY);
        }
        if (enabledCipherSuites != null && !enabledCipherSuites.trim().isEmpty()) {
            socketLocal.setEnabledCipherSuites(enabledCipherSuites.split(",")); //$NON-NLS-1$
        }

        // Protocols follow the same lookup and splitting rules as the cipher suites; when neither
        // source sets them, the factory's defaults stay in place.
        String protocols = this.sslProperties.getProperty(CLIENT_ENABLED_PROTOCOLS_PROPERTY);
        if (protocols == null || protocols.trim().isEmpty()) {
            protocols = System.getProperty(CLIENT_ENABLED_PROTOCOLS_PROPERTY);
        }
        if (protocols != null && !protocols.trim().isEmpty()) {
            socketLocal.setEnabledProtocols(protocols.split(",")); //$NON-NLS-1$
        }

        return socketLocal;
    }

    /**
     * Generate an SSL socket factory based on the SSL properties.
     *
     * @return the factory, or null if it could not be created
     */
    private SSLSocketFactory getSSLSocketFactory() {
        try {
            String keyStoreFile = this.sslProperties.getProperty(CLIENT_KEYSTORE_FILE_PROPERTY);
            String keyStorePass = this.sslProperties.getProperty(CLIENT_KEYSTORE_PASSWORD_PROPERTY, ""); //$NON-NLS-1$
            // The store type defaults to JKS when not given; the type, file name and password are
            // trimmed before use.
            String keyStoreType = this.sslProperties.getProperty(CLIENT_KEYSTORE_TYPE_PROPERTY, "JKS"); //$NON-NLS-1$

            KeyStore keyStore = KeyStore.getInstance(keyStoreType.trim());

            if (keyStoreFile != null) {
                keyStore.load(new FileInputStream(keyStoreFile.trim()), keyStorePass.trim().toCharArray());
            } else {
                // Loading with null creates an empty key store, so the client then presents no
                // certificate of its own.
                keyStore.load(null, null);
            }

            String trustStoreFile = this.sslProperties.getProperty(CLIENT_TRUSTSTORE_FILE_PROPERTY);
            String trustStorePass = this.sslProperties.getProperty(CLIENT_TRUSTSTORE_PASSWORD_PROPERTY, ""); //$NON-NLS-1$
            String trustStoreType = this.sslProperties.getProperty(CLIENT_TRUSTSTORE_TYPE_PROPERTY, "JKS"); //$NON-NLS-1$

            // Left null when no trust store file is set, and SSLContext.init then falls back to
            // the JVM's default trust managers.
            TrustManager[] tms = null;
            if (trustStoreFile != null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509"); //$NON-NLS-1$
                KeyStore trustStore = KeyStore.getInstance(trustStoreType.trim());

                trustStore.load(new FileInputStream(trustStoreFile.trim()), trustStorePass.trim().toCharArray());
                tmf.init(trustStore);
                // Only the first trust manager produced by the factory is used, wrapped so that
                // its certificate checks are kept.
                tms = new TrustManager[] { newInspectAllTrustManager((X509TrustManager) tmf.getTrustManagers()[0]) };
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509"); //$NON-NLS-1$
            kmf.init(keyStore, keyStorePass.trim().toCharArray());

            SSLContext ctx = SSLContext.getInstance("TLS"); //$NON-NLS-1$

            ctx.init(kmf.getKeyManagers(), tms, null);

            return ctx.getSocketFactory();
        } catch (Exception ex) {
            log.error("Error creating SSLSocketFactory", ex); //$NON-NLS-1$
            return null;
        }
    }

    /*
     * Trust manager that delegates the certificate checks to the given one, accepting any issuer.
     */
    private static final TrustManager newInspectAllTrustManager(final X509TrustManager delegate) {
        // Both trust checks pass or fail exactly as the delegate's do.
        return new X509TrustManager() {

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Reports no accepted issuers instead of passing on the delegate's list.
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                delegate.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                delegate.checkServerTrusted(chain, authType);
            }
        };
    }

    /**
     * Getter for timeout.
     * 
     * @return the timeout
     */
    public int getTimeout() {
        return this.timeout;
    }

    /**
     * Passes null for both times, leaving the subclass to decide what a missing time means.
     */
    public CheckServerResponseMessage checkServer() {
        return this.checkServer(null, null);
    }

    /**
     * Returns null when the server does not answer; isNeededToBeReconnected relies on that to
     * decide that the connection must be rebuilt.
     */
    public abstract CheckServerResponseMessage checkServer(Long timeOfLastConnectionUse, Long timeOfConnectionCreation);

}
