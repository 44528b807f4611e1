package org.talend.remote.commons;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.utils.UsedBandwidthMeasurer;

/**
 * Base for both ends of a connection: it owns one socket, its event listeners and the class-wide
 * bandwidth counters.
 */
public abstract class AbstractClientServerSocket {

    public static final String SSL_KEYSTORE = "SSLKeystore";

    private static final Logger log = Logger.getLogger(AbstractClientServerSocket.class);

    private Socket socket;

    private List<IClientServerListener> listeners = new ArrayList<IClientServerListener>();

    private Exception closeOrigin;

    private boolean closingSocket;

    /**
     * Read once when the class loads, so changing the log level later does not switch these socket
     * traces on or off.
     */
    public static final boolean VERBOSE = log.isDebugEnabled();

    private static boolean MEASURE_USED_BANDWIDTH = false;

    protected static UsedBandwidthMeasurer bandwidthMeasurer = null;

    public AbstractClientServerSocket() {
    }

    /**
     * A zero-length array used only as a monitor object; it holds no data.
     */
    protected static final Object[] STATIC_LOCK = new Object[0];

    public AbstractClientServerSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Returns the exception recorded when the socket was closed (only in debug mode).
     * 
     * @return the close origin or <code>null</code>
     */
    public Exception getCloseOrigin() {
        return this.closeOrigin;
    }

    /**
     * Ajoute un écouteur de socket.
     * 
     * @param listener un écouteur de socket
     */
    public void addListener(IClientServerListener listener) {
        listeners.add(listener);
    }

    /**
     * Supprime un écouteur de socket.
     * 
     * @param listener un écouteur de socket
     */
    public void removeListener(IClientServerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notifie l'ensemple des écouteurs d'un évènement.
     * 
     * @param event un évènement
     */
    protected void fireClientServerEvent(ClientServerEvent event) {
        // The size is read once, so a listener added while events are being delivered is not
        // called in this round.
        int listenersListSize = listeners.size();
        for (int i = 0; i < listenersListSize; i++) {
            IClientServerListener listener = listeners.get(i);
            listener.notify(event);
        }
    }

    /**
     * Fonction appelée après l'initialisation de la socket.
     * 
     * @throws ClientServerException
     */
    protected abstract void initAfterSocketInitialized() throws ClientServerException;

    /**
     * Ferme la connexion avec le client.
     */
    protected void closeSocket() {
        if (this.socket != null && !this.socket.isClosed()) {
            // The flag is set before the close starts and is never reset, so isClosingSocket stays
            // true afterwards.
            this.closingSocket = true;
            if (VERBOSE) {
                log.debug("Closing socket :" + socket.toString());
            }
            // SSL sockets do not support half-close, so only plain sockets are shut down first.
            // Each shutdown has its own try so that one failure still lets the other step and
            // close() run.
            if (!(this.socket instanceof SSLSocket)) {
                try {
                    if (!this.socket.isInputShutdown()) {
                        this.socket.shutdownInput();
                    }
                } catch (Exception e) {
                    log.warn("Error when shutting down inputStream of socket " + this.socket.hashCode() + ": "
                            + e.getMessage());
                }
                try {
                    if (!this.socket.isOutputShutdown()) {
                        this.socket.shutdownOutput();
                    }
                } catch (Exception e) {
                    log.warn("Error when shutting down outputStream of socket " + this.socket.hashCode() + ": "
                            + e.getMessage());
                }
            }
            try {
                this.socket.close();
            } catch (IOException e) {
                log.warn("Error when closing socket: " + this.socket.hashCode());
            }
            // The stack trace of this exception records which caller closed the socket. It is only
            // built at debug level.
            if (log.isDebugEnabled()) {
                closeOrigin = new Exception();
            }
        } else {
            if (VERBOSE) {
                log.debug("Socket already closed");
            }
        }
    }

    /**
     * Getter for socket.
     * 
     * @return the socket
     */
    protected Socket getSocket() {
        return this.socket;
    }

    protected void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Indique si la connexion avec le client est connectée.
     * 
     * @return <code>true</code> si la connexion avec le client est connectée
     */
    public boolean isConnected() {
        return this.socket != null && this.socket.isConnected();
    }

    /**
     * Indique si la connexion avec le client est fermée.
     * 
     * @return <code>true</code> si la connexion avec le client est fermée
     */
    public boolean isClosed() {
        return this.socket == null || this.socket.isClosed();
    }

    /**
     * Retourne le flux d'entrée en provenance du client.
     * 
     * @return le flux d'entrée en provenance du client
     * @throws IOException si une erreur d'entrée-sortie se produit
     */
    public InputStream getSocketInputStream() throws IOException {
        return this.getSocket().getInputStream();
    }

    public OutputStream getSocketOutputStream() throws IOException {
        return this.getSocket().getOutputStream();
    }

    /**
     * Retourne l'adresse de client si la connexion est connectée, null sinon.
     * 
     * @return l'adresse du client ou <code>null</code>
     */
    public InetAddress getInetAddress() {
        // Needs a socket to be set; unlike isConnected and isClosed, there is no null check here.
        return this.socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return this.socket.getLocalAddress();
    }

    public int getLocalPort() {
        return this.socket.getLocalPort();
    }

    protected void close() {
        this.closeSocket();
    }

    /**
     * Getter for feature.measureBandwidth
     * 
     * @return the feature.measureBandwidth
     */
    public boolean isMeasureBandwidth() {
        return MEASURE_USED_BANDWIDTH;
    }

    /**
     * Bytes are not counted while no measurer is installed.
     */
    protected void addReceivedBytes(int receivedBytes) {
        if (bandwidthMeasurer != null) {
            bandwidthMeasurer.addReceivedBytes(receivedBytes);
        }
    }

    protected void addSentBytes(int sentBytes) {
        if (bandwidthMeasurer != null) {
            bandwidthMeasurer.addSentBytes(sentBytes);
        }
    }

    public static void stopStaticProcessings() {
        if (bandwidthMeasurer != null) {
            bandwidthMeasurer.stop();
        }
    }

    /**
     * Measures a fresh, standalone Java serialization of the object, including the stream header.
     * Any failure is logged and returns 0 instead of being thrown.
     */
    protected int computeSerializableObjectSize(Serializable serializableObject) throws IOException {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteOut);
            objectOutputStream.writeObject(serializableObject);
            int bytesCount = byteOut.size();
            objectOutputStream.close();
            byteOut.close();
            return bytesCount;
        } catch (Throwable e) {
            log.warn(e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Check that Keystore is correctly configured.
     */
    public static void checkSSLProperties() {
        // Each default applies only when the property is unset, so values given at launch take
        // precedence. The default keystore is a file named by SSL_KEYSTORE in the working
        // directory.
        if (System.getProperty("javax.net.ssl.keyStore") == null) {
            String userDir = System.getProperty("user.dir");
            File keystorePathFile = new File(userDir + "/" + SSL_KEYSTORE);
            System.setProperty("javax.net.ssl.keyStore", keystorePathFile.getAbsolutePath());
        }
        if (System.getProperty("javax.net.ssl.keyStorePassword") == null) {
            System.setProperty("javax.net.ssl.keyStorePassword",
                    "KEYSTORE_PASSWORD_PLACEHOLDER");
        }
        String keyStore = System.getProperty("javax.net.ssl.keyStore");
        File keystoreFile = new File(keyStore);
        // Throws an unchecked exception when the file is missing or unreadable, whether it was
        // configured or defaulted.
        if (!keystoreFile.canRead()) {
            throw new RuntimeException("Can't find or read the SSL Keystore file at: '" + keystoreFile.getAbsolutePath()
                    + "'");
        }
    }

    /**
     * @return compatibility version of the application
     */
    public abstract String getCompatibilityInfos();

    public boolean isClosingSocket() {
        return this.closingSocket;
    }
}
