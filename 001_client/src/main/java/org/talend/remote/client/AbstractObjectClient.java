package org.talend.remote.client;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

import org.apache.log4j.Logger;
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
 * Client exchanging serialized message objects with the remote server.
 */
public abstract class AbstractObjectClient extends AbstractClient {

    private static Logger log = Logger.getLogger(AbstractObjectClient.class);

    private ObjectInputStream inputStream;

    private ObjectOutputStream outputStream;

    private int writeCount;

    public static final int ACK_MESSAGE = 0;

    public static final int RESPONSE_MESSAGE = 1;

    private boolean connectedMode;

    private boolean compatibilityModeJobServer5x;

    /**
     * Contructor with args.
     * 
     * @param addr - server address
     * @param portServer - server port
     * @param timeout - the timeout of the communication
     * @param user - user Name
     * @param password - password
     * @param useSSL - whether SSL is used
     * @param sslProperties - SSL properties
     */
    public AbstractObjectClient(InetAddress addr, int portServer, int timeout, String user, String password,
            boolean useSSL, Properties sslProperties) {
        super(addr, portServer, timeout, user, password, useSSL, sslProperties);
    }

    /**
     * Contructor with args.
     * 
     * @param addr - server address
     * @param portServer - server port
     * @param timeout - the timeout of the communication
     */
    public AbstractObjectClient(InetAddress addr, int portServer, int timeout) {
        super(addr, portServer, timeout);

    }

    @Override
    protected void initAfterSocketInitialized() throws ClientServerException {
        initOutputStream();

        initInputStream();
    }

    /**
     * Initialize the output Stream.
     * 
     * @throws ClientServerException
     */
    protected void initOutputStream() throws ClientServerException {
        try {
            outputStream = new ObjectOutputStream(getSocketOutputStream());
        } catch (IOException e) {
            throw new ClientServerException(e);
        }
    }

    /**
     * Initialize the input Stream.
     * 
     * @throws ClientServerException
     */
    protected void initInputStream() throws ClientServerException {
        try {
            inputStream = new ObjectInputStream(getSocketInputStream());
        } catch (SocketException e) {
            if (getCloseOrigin() != null) {
                log.debug("Origin of close() :", getCloseOrigin());
            }
            throw new ClientServerException(e);
        } catch (IOException e) {
            throw new ClientServerException(e);
        }
    }

    /**
     * When compatibilityModeJobServer5x is set to true, this client talks to a JobServer 5.x: the connected mode is
     * switched off and the connection is opened and closed around each request.
     * 
     * @param compatibilityModeJobServer5x the compatibilityModeJobServer5x to set
     */
    public void setCompatibilityModeJobServer5x(boolean compatibilityModeJobServer5x) {
        if (compatibilityModeJobServer5x) {
            setConnectedMode(false);
        }
        this.compatibilityModeJobServer5x = compatibilityModeJobServer5x;
    }

    /**
     * @see #setCompatibilityModeJobServer5x(boolean).
     * 
     * @return the compatibilityModeJobServer5x
     */
    public boolean isCompatibilityModeJobServer5x() {
        return compatibilityModeJobServer5x;
    }

    /**
     * Check if the communication is set to the connected mode.
     * 
     * @return <b>true</b> if the connected mode is set
     */
    public boolean isConnectedMode() {
        return connectedMode;
    }

    /**
     * Sets the connectedMode property.
     * 
     * @param connectedMode - boolean value
     */
    public void setConnectedMode(boolean connectedMode) {
        if (isCompatibilityModeJobServer5x() && connectedMode) {
            throw new IllegalArgumentException("Can't set connectedMode=true if compatibilityModeJobServer5x is true");
        }
        this.connectedMode = connectedMode;
    }

    /**
     * Send a command request to the server.
     * 
     * @param requestMessage - the command request
     * @param user - userName
     * @param password - password
     * @throws ClientServerException
     * @throws IOException
     * @deprecated please use {@link #sendCommand(IClientRequestMessage)} instead since user/password are already
     * configured in this {@link AbstractObjectClient}.
     */
    @Deprecated
    public synchronized AbstractCommunicationMsg sendCommand(IClientRequestMessage requestMessage, String user, String password) throws ClientServerException,
            IOException {
        return sendCommand(requestMessage);
    }

    public synchronized AbstractCommunicationMsg sendCommand(IClientRequestMessage requestMessage) throws ClientServerException, IOException {
        if (isCompatibilityModeJobServer5x() && isConnected()) {
            close(); // always close the client connection before each server request
        }
        if (!isConnectedMode() && !isConnected() || isCompatibilityModeJobServer5x()) {
            // connect if connectedMode is false and client is not connected, or in 5.x compatibility mode.
            connect(false);
        }
        try {
            requestMessage.setCompatibilityInfos(getCompatibilityInfos());
            ((AbstractCommunicationMsg) requestMessage).setConnectedMode(isConnectedMode());
            // send request
            writeRequestMessage(requestMessage);

            // Read response
            AbstractCommunicationMsg responseMessage = readResponseMessage();
            if (responseMessage instanceof AckRequestMessage) {
                responseMessage = readResponseMessage();
            }
            // get request and response ids
            String idRequestPair = requestMessage.getIdRequestResponsePair();
            String idResponsePair = responseMessage.getIdRequestResponsePair();
            // check consistency of data in msg
            if (responseMessage instanceof ErrorMessage) {
                ErrorMessage serverErrorMessage = (ErrorMessage) responseMessage;
                String errorMessageFromServer = "Remote server has encountered an error:\n" + serverErrorMessage.toString();
                log.error(errorMessageFromServer);
                // the server ends the connection after an error, so the next request connects again
                super.close();
                throw new ClientServerException(errorMessageFromServer, serverErrorMessage.getException());
            } else if (!idRequestPair.equals(idResponsePair)) {
                throw new ClientServerException("Unexpected server response, idRequest and idResponse are differents: , request="
                        + AbstractCommunicationMsg.getMessageDetails((AbstractCommunicationMsg) requestMessage) + AbstractCommunicationMsg.getMessageDetails(responseMessage));
            }
            IMessageType messageType = responseMessage.getMessageType();
            if (!(messageType instanceof IResponseFromServer)) {
                throw new ClientServerException("Unexpected server response: " + AbstractCommunicationMsg.getMessageDetails(responseMessage));
            }

            // send msg to handler
            AbstractCommunicationMsg jobMessage;
            if (messageType == CMD_COMMON_SERVER_RESPONSE.CHECK_SERVER) {
                jobMessage = (CheckServerResponseMessage) responseMessage;
            } else {
                jobMessage = processResponse(responseMessage, messageType);
            }
            if (jobMessage == null) {
                throw new NullPointerException("jobMessage is null for message :" + AbstractCommunicationMsg.getMessageDetails(responseMessage));
            }
            return jobMessage;
        } catch (IOException e) {
            // As soon an IOException is thrown we assume the connection is broken.
            close();
            String errorMessage = "The remote server has closed the connection, if the remote JobServer is 5.x the monitoring port is required, please ensure you the monitoring port configured for host '"
                    + (getHost() != null ? getHost() : getAddrServer().getHostAddress()) + "' is reachable, else upgrade your JobServer 5.x to 6.x could avoid this issue.";
            throw new IOException(errorMessage, e);
        } catch (ClassNotFoundException e) {
            throw new ClientServerException(e);
        } finally {
            if (isCompatibilityModeJobServer5x()) {
                close(); // close the connection client-side after each request in 5.x compatibility mode.
            }

        }

    }

    private void writeRequestMessage(IClientRequestMessage messageRequest) throws IOException {
        outputStream.writeObject(messageRequest);
        outputStream.flush();
        // every 10 writes, reset the object stream so previously written objects are no longer referenced
        if (writeCount++ % 10 == 0 && !isCompatibilityModeJobServer5x()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            outputStream.reset();
        }
        if (isMeasureBandwidth()) {
            addSentBytes(computeSerializableObjectSize(messageRequest));
        }
    }

    protected String getServerInfos() {
        String hostAddress = getAddrServer().getHostAddress();
        int portServer = getPortServer();
        return "Server (" + hostAddress + ":" + portServer + ")";
    }

    protected AbstractCommunicationMsg readResponseMessage() throws ClassNotFoundException, IOException {
        return (AbstractCommunicationMsg) inputStream.readObject();
    }

    protected abstract AbstractCommunicationMsg processResponse(AbstractCommunicationMsg responseMessage, IMessageType response) throws ClientServerException, IOException;

    @Override
    public CheckServerResponseMessage checkServer(Long timeOfLastConnectionUse, Long timeOfConnectionCreation) {
        CheckServerMessage messageRequest = new CheckServerMessage();
        messageRequest.setUserName(getUser());
        messageRequest.setPassword(getPassword());
        long timeOfCheckServerCall = System.currentTimeMillis();
        try {
            if (log.isDebugEnabled()) {
                log.debug("Ping JobServer" + logTimes(timeOfLastConnectionUse, timeOfConnectionCreation, null));
            }
            AbstractCommunicationMsg response = sendCommand(messageRequest, getUser(), getPassword());
            if (log.isDebugEnabled()) {
                log.debug("Ping JobServer successful" + logTimes(null, null, timeOfCheckServerCall));
            }
            return (CheckServerResponseMessage) response;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Ping JobServer error: " + e.getMessage() + logTimes(timeOfLastConnectionUse, timeOfConnectionCreation, timeOfCheckServerCall));
            }
        }
        return null;
    }

    private String logTimes(Long timeOfLastConnectionUse, Long timeOfConnectionCreation, Long timeOfCheckServerCall) {
        StringBuffer buf = new StringBuffer();
        buf.append("\nClient id = " + getId() + " user = " + getUser());
        if (timeOfLastConnectionUse != null) {
            long timeSinceLastConnectionUse = Math.round(0.001 * (System.currentTimeMillis() - timeOfLastConnectionUse));
            buf.append("\nTime since previous connection use = " + timeSinceLastConnectionUse + " sec");
        }
        if (timeOfConnectionCreation != null) {
            long timeSinceConnectionCreation = Math.round(0.001 * (System.currentTimeMillis() - timeOfConnectionCreation));
            buf.append("\nTime since connection creation = " + timeSinceConnectionCreation + " sec");
        }
        if (timeOfCheckServerCall != null) {
            long timeSinceCheckServerCall = Math.round(0.001 * (System.currentTimeMillis() - timeOfCheckServerCall));
            buf.append("\nTime since checkServer call = " + timeSinceCheckServerCall + " sec");
        }
        return buf.toString();
    }

    public ObjectInput getInputStream() {
        return inputStream;
    }

    public ObjectOutput getOutputStream() {
        return outputStream;
    }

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
                    // don't care
                }
            } else {
                CloseSocketMessage closeSocketMessage = new CloseSocketMessage();
                try {
                    writeRequestMessage(closeSocketMessage);
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            }
        }
        super.close();
    }
}
