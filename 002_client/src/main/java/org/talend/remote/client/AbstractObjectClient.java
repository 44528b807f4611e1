/*
 * Base client that exchanges serialized message objects with a server over a socket that the
 * superclass opens. Once the socket is ready, the object streams are built and reused for every
 * exchange. The synchronized sendCommand does one request/response exchange: it connects if
 * needed, writes the request, reads the reply, and checks it for a server error, a matching
 * request/response id and a server-response type. Any other reply is then handed to the subclass's
 * processResponse. A 5.x compatibility mode opens a fresh connection for each request and rules
 * out connected mode. close sends a farewell message suited to the mode before the superclass
 * closes the socket, and retry settings for that message come from system properties read once at
 * class load.
 */
package org.talend.remote.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.commons.msg.client.request.CheckServerMessage;
import org.talend.remote.commons.msg.client.request.CloseSocketMessage;
import org.talend.remote.commons.msg.client.request.IClientRequestMessage;
import org.talend.remote.commons.msg.constants.CMD_COMMON_SERVER_RESPONSE;
import org.talend.remote.commons.msg.server.response.AckRequestMessage;
import org.talend.remote.commons.msg.server.response.CheckServerResponseMessage;
import org.talend.remote.commons.msg.server.response.ErrorMessage;
import org.talend.remote.commons.msg.server.response.IResponseFromServer;

/**
 * Subclasses supply how the response stream is created and how each non-check-server response is
 * turned into the returned message.
 */
public abstract class AbstractObjectClient extends AbstractClient {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractObjectClient.class);

    /**
     * How many times the close message is retried, from system property close.message.attempts; a
     * missing or non-numeric value gives 10.
     */
    private static long CLOSE_MESSAGE_SEND_ATTEMPTS = getLongNumberFromSystemProperties("close.message.attempts", 10);

    /**
     * Delay in milliseconds before each retry of the close message, so the default 10000 waits 10
     * seconds per attempt.
     */
    private static long CLOSE_MESSAGE_REATTEMPT_TIMEOUT = getLongNumberFromSystemProperties(
            "close.message.reattempt.timeout", 10000);

    /**
     * When true, an IOException in sendCommand closes through this class's close, which first
     * tries to send a farewell message; when false, only the superclass close runs.
     * Boolean.parseBoolean makes any set value other than a case-insensitive "true" mean false.
     */
    private static boolean CLOSE_MESSAGE_IF_IOEXCEPTION = getBooleanFromSystemProperties(
            "close.message.if.ioexception", true);

    /**
     * Rebuilt by initInputStream each time a socket is initialized; reads every server reply.
     */
    private ObjectInputStream inputStream ;

    /**
     * Rebuilt by initOutputStream for each socket; every request and farewell message is written
     * through it.
     */
    private ObjectOutputStream outputStream;

    /**
     * Counts writes so that writeRequestMessage can reset the output stream periodically.
     */
    private int writeCount;

    /**
     * When true, sendCommand does not open a connection by itself, and the flag is copied into
     * each outgoing request.
     */
    private boolean connectedMode;

    private boolean compatibilityModeJobServer5x;

    public AbstractObjectClient(InetAddress addr, int portServer, int timeout, String user, String password,
            boolean useSSL, Properties sslProperties) {
        super(addr, portServer, timeout, user, password, useSSL, sslProperties);
    }

    public AbstractObjectClient(InetAddress addr, int portServer, int timeout) {
        super(addr, portServer, timeout);
    }

    /**
     * The output stream is created and flushed before the input stream because creating an
     * ObjectInputStream reads the peer's stream header. Waiting on that header before sending our
     * own could block both sides.
     */
    @Override
    protected void initAfterSocketInitialized() throws ClientServerException {
        initOutputStream();
        initInputStream();
    }

    protected void initOutputStream() throws ClientServerException {
        try {
            outputStream = new ObjectOutputStream(getSocketOutputStream());
            // Flushing pushes the serialization header to the server at once, before any message
            // is written.
            outputStream.flush();
        } catch (IOException e) {
            throw new ClientServerException(e);
        }
    }

    protected void initInputStream() throws ClientServerException {
        try {
            inputStream = createObjectInputStream(getSocketInputStream());
        } catch (SocketException e) {
            // A SocketException here can mean the socket was already closed, so the recorded
            // origin of that close is logged at debug level to help trace it.
            Exception closeOrigin = getCloseOrigin();
            if (closeOrigin != null) {
                LOG.debug("Origin of close() :", closeOrigin);
            }
            throw new ClientServerException(e);
        } catch (IOException e) {
            throw new ClientServerException(e);
        }
    }

    /**
     * Creates the object input stream used to read the server responses.
     * 
     * @param socketInputStream
     * @return
     * @throws IOException
     */
    protected abstract ObjectInputStream createObjectInputStream(InputStream socketInputStream) throws IOException;

    /**
     * Enabling compatibility mode first clears connected mode, because setConnectedMode rejects
     * true while compatibility mode is on; disabling it leaves connected mode unchanged.
     */
    public void setCompatibilityModeJobServer5x(boolean compatibilityModeJobServer5x) {
        if (compatibilityModeJobServer5x) {
            setConnectedMode(false);
        }
        this.compatibilityModeJobServer5x = compatibilityModeJobServer5x;
    }

    public boolean isCompatibilityModeJobServer5x() {
        return this.compatibilityModeJobServer5x;
    }

    public boolean isConnectedMode() {
        return this.connectedMode;
    }

    public void setConnectedMode(boolean connectedMode) {
        if (isCompatibilityModeJobServer5x() && connectedMode) {
            throw new IllegalArgumentException("Can't set connectedMode=true if compatibilityModeJobServer5x is true");
        }
        this.connectedMode = connectedMode;
    }

    /**
     * Delegates directly, so the user and password arguments are ignored; credentials set on the
     * request itself are what gets sent.
     */
    @Deprecated
    public synchronized AbstractCommunicationMsg sendCommand(IClientRequestMessage requestMessage, String user, String password)
            throws ClientServerException, IOException {
        return sendCommand(requestMessage);
    }

    public synchronized AbstractCommunicationMsg sendCommand(IClientRequestMessage requestMessage) throws ClientServerException,
            IOException {

        if (isCompatibilityModeJobServer5x() && isConnected()) {
            close();
        }
        if ((!isConnectedMode() && !isConnected()) || isCompatibilityModeJobServer5x()) {
            connect(false);
        }

        try {
            // Every request carries the compatibility info and the connected-mode flag. The cast
            // assumes each request is also an AbstractCommunicationMsg.
            requestMessage.setCompatibilityInfos(getCompatibilityInfos());
            ((AbstractCommunicationMsg) requestMessage).setConnectedMode(isConnectedMode());
            writeRequestMessage(requestMessage);

            AbstractCommunicationMsg responseMessage = readResponseMessage();
            // The server may first send an acknowledgement; only one is skipped before the real
            // response is read.
            if (responseMessage instanceof AckRequestMessage) {
                responseMessage = readResponseMessage();
            }

            String idRequestPair = requestMessage.getIdRequestResponsePair();
            String idResponsePair = responseMessage.getIdRequestResponsePair();

            if (responseMessage instanceof ErrorMessage) {
                ErrorMessage serverErrorMessage = (ErrorMessage) responseMessage;
                String errorMessageFromServer = "Remote server has encountered an error:\n" + serverErrorMessage;
                LOG.error(errorMessageFromServer);
                // the server ends the connection after an error, so the next request connects again
                super.close();
                // The server-side exception carried in the error message becomes the cause, so
                // callers see the remote stack trace.
                throw new ClientServerException(errorMessageFromServer, serverErrorMessage.getException());
            }

            // A different id means the reply belongs to another exchange, so it is rejected rather
            // than processed.
            if (!idRequestPair.equals(idResponsePair)) {

                throw new ClientServerException(
                        "Unexpected server response, idRequest and idResponse are differents: , request="
                                + AbstractCommunicationMsg.getMessageDetails((AbstractCommunicationMsg) requestMessage)
                                + AbstractCommunicationMsg.getMessageDetails(responseMessage));
            }

            IMessageType messageType = responseMessage.getMessageType();
            if (!(messageType instanceof IResponseFromServer)) {
                throw new ClientServerException("Unexpected server response: "
                        + AbstractCommunicationMsg.getMessageDetails(responseMessage));
            }

            // A check-server response is returned as it is; every other response type goes to the
            // subclass, and a null result from it is raised as a NullPointerException.
            AbstractCommunicationMsg jobMessage = messageType == CMD_COMMON_SERVER_RESPONSE.CHECK_SERVER ? (CheckServerResponseMessage) responseMessage
                    : processResponse(responseMessage, messageType);

            if (jobMessage == null) {
                throw new NullPointerException("jobMessage is null for message :"
                        + AbstractCommunicationMsg.getMessageDetails(responseMessage));
            }

            return jobMessage;
        } catch (IOException e) {
            // Socket connection fails
            if (CLOSE_MESSAGE_IF_IOEXCEPTION)
                close();
            else
                super.close();

            // The host name is used when known; otherwise the server's IP text is used in the
            // rethrown message.
            String errorMessage = "The remote server has closed the connection to "
                    + (getHost() != null ? getHost() : getAddrServer().getHostAddress());
            throw new IOException(errorMessage, e);
        } catch (ClassNotFoundException e) {
            throw new ClientServerException(e);
        } finally {
            // Runs on success and on failure, so in compatibility mode a connection never outlives
            // a single request.
            if (isCompatibilityModeJobServer5x()) {
                close();
            }
        }
    }

    /**
     * Each message is flushed at once. writeCount++ % 10 is zero on the 1st, 11th, 21st write and
     * so on. At those points, outside compatibility mode, the method pauses 50 ms and resets the
     * stream. The reset clears its table of already-written objects, so later writes send objects
     * in full instead of as back-references, and the table stops growing. An interrupt during the
     * pause is re-flagged on the thread, not thrown.
     */
    private void writeRequestMessage(IClientRequestMessage messageRequest) throws IOException {
        outputStream.writeObject(messageRequest);
        outputStream.flush();

        if (writeCount++ % 10 == 0) {
            if (!isCompatibilityModeJobServer5x()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                outputStream.reset();
            }
        }
    }

    /**
     * Builds a label of the form "Server (address:port)" from the resolved IP text and port.
     */
    protected String getServerInfos() {
        String hostAddress = getAddrServer().getHostAddress();
        int portServer = getPortServer();
        return "Server (" + hostAddress + ":" + portServer + ")";
    }

    /**
     * Blocks until a whole object is read; a reply that is not an AbstractCommunicationMsg fails
     * with ClassCastException.
     */
    protected AbstractCommunicationMsg readResponseMessage() throws ClassNotFoundException, IOException {
        return (AbstractCommunicationMsg) inputStream.readObject();
    }

    protected abstract AbstractCommunicationMsg processResponse(AbstractCommunicationMsg responseMessage, IMessageType response)
            throws ClientServerException, IOException;

    /**
     * Pings the server with the stored credentials and returns its response. Any exception,
     * including a failed connection, yields null. The two timestamps are used only in debug logs.
     */
    @Override
    public CheckServerResponseMessage checkServer(Long timeOfLastConnectionUse, Long timeOfConnectionCreation) {

        CheckServerMessage messageRequest = new CheckServerMessage();
        messageRequest.setUserName(getUser()); 
        messageRequest.setPassword(getPassword());

        // Taken before the call so the success and error logs can show how long the ping took.
        long timeOfCheckServerCall = System.currentTimeMillis();
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ping JobServer{}", logTimes(timeOfLastConnectionUse, timeOfConnectionCreation, null));
            }
            AbstractCommunicationMsg response = sendCommand(messageRequest, getUser(), getPassword());
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ping JobServer successful{}", logTimes(null, null, timeOfCheckServerCall));
            }
            return (CheckServerResponseMessage) response;
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ping JobServer error: {}{}", e.getMessage(), logTimes(timeOfLastConnectionUse,
                        timeOfConnectionCreation, timeOfCheckServerCall));
            }
            return null;
        }
    }

    /**
     * Turns each non-null timestamp into whole seconds elapsed, rounded; for example a timestamp
     * 2600 ms old gives round(2.6) = 3 sec.
     */
    private String logTimes(Long timeOfLastConnectionUse, Long timeOfConnectionCreation, Long timeOfCheckServerCall) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nClient id = ").append(getId()).append(" user = ").append(getUser());
        if (timeOfLastConnectionUse != null) {
            long timeSinceLastConnectionUse = Math.round(0.001 * (System.currentTimeMillis() - timeOfLastConnectionUse));
            sb.append("\nTime since previous connection use = ").append(timeSinceLastConnectionUse).append(" sec");
        }
        if (timeOfConnectionCreation != null) {
            long timeSinceConnectionCreation = Math.round(0.001 * (System.currentTimeMillis() - timeOfConnectionCreation));
            sb.append("\nTime since connection creation = ").append(timeSinceConnectionCreation).append(" sec");
        }
        if (timeOfCheckServerCall != null) {
            long timeSinceCheckServerCall = Math.round(0.001 * (System.currentTimeMillis() - timeOfCheckServerCall));
            sb.append("\nTime since checkServer call = ").append(timeSinceCheckServerCall).append(" sec");
        }
        return sb.toString();
    }

    public ObjectInput getInputStream() {
        return inputStream;
    }

    public ObjectOutput getOutputStream() {
        return outputStream;
    }

    /**
     * A farewell is attempted only while a socket exists and its output side is open, and the
     * superclass close runs in every case. Compatibility mode sends an AckRequestMessage and
     * ignores any failure. Otherwise a CloseSocketMessage goes through writeRequestMessage, which
     * also counts toward the periodic reset, and a failure is logged with its stack at debug level
     * or as a one-line warning.
     */
    @Override
    public void close() {
        Socket socket = getSocket();
        if (socket != null && !socket.isOutputShutdown()) {
            if (isCompatibilityModeJobServer5x()) {
                AckRequestMessage messageRequest = new AckRequestMessage(null);
                messageRequest.setUserName(getUser());
                messageRequest.setPassword(getPassword());
                messageRequest.setCompatibilityInfos(getCompatibilityInfos());
                try {
                    outputStream.writeObject(messageRequest);
                    outputStream.flush();
                } catch (Exception e) {
                    // do nothing
                }
            } else {
                CloseSocketMessage closeSocketMessage = new CloseSocketMessage();
                try {
                    writeRequestMessage(closeSocketMessage);
                } catch (Exception e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(
                                "Failed to send close message to JobServer, socket already closed at server side: "
                                        + e.getMessage(), e);
                    } else {
                        LOG.warn(
                                "Failed to send close message to JobServer, socket already closed at server side: {}", e.getMessage());
                    }
                }
            }
        }
        super.close();
    }

    /**
     * Runs the close-message retries on a new thread so the caller is not held for the delays.
     */
    private void startCloseAttemptsInDifferentThread(final CloseSocketMessage closeSocketMessage) {
        Thread sendCloseMessage = new Thread(new Runnable() {

            @Override
            public void run() {
                reattemptSendCloseSocketMessage(closeSocketMessage, CLOSE_MESSAGE_SEND_ATTEMPTS);
            }
        });
        sendCloseMessage.start();
    }

    /**
     * Each attempt sleeps the retry delay, then writes. A failure recurses with one fewer attempt,
     * while success or an interrupt stops retrying. With the defaults, ten failures wait about 100
     * seconds in all. super.close runs at the end of each call level as the recursion unwinds.
     */
    private void reattemptSendCloseSocketMessage(CloseSocketMessage closeSocketMessage, long attempts) {
        if (attempts > 0) {
            try {
                LOG.debug("Reattempting to send close message to JobServer, {} attempts left", attempts);
                Thread.sleep(CLOSE_MESSAGE_REATTEMPT_TIMEOUT);
                writeRequestMessage(closeSocketMessage);
            } catch (InterruptedException e) {
                LOG.warn("Interrupted thread when sending close message to JobServer, :" + e.getMessage(), e);
            } catch (Exception e) {
                reattemptSendCloseSocketMessage(closeSocketMessage, attempts - 1);
            }
        }
        super.close();
    }

    /**
     * Long.parseLong throws NumberFormatException for a missing (null) value as well as for
     * malformed text, so both fall back to the default.
     */
    private static long getLongNumberFromSystemProperties(String property, long defaultValue) {
        try {
            return Long.parseLong(System.getProperty(property));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A missing property returns the default; any other text is parsed by Boolean.parseBoolean.
     */
    private static boolean getBooleanFromSystemProperties(String property, boolean defaultValue) {
        try {
            String value = System.getProperty(property);
            if (value == null) {
                return defaultValue;
            }
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

}
