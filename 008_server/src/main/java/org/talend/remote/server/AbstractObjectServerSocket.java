/*
 * Serves one client connection using Java object serialization. The output object stream is set up
 * first and then the input one. Each pass of the read loop then deserializes one message. Common
 * requests (server check, close) are answered here, and any other message goes to the subclass's
 * processRequest once its compatibility info matches. Every response and error goes through one
 * writer that flushes each object and resets the stream periodically. Each read returns a boolean
 * that tells the base loop whether to stop. Subclasses decide how the input object stream is
 * built.
 */
package org.talend.remote.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.commons.RemoteConstants;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.commons.msg.client.request.CheckServerMessage;
import org.talend.remote.commons.msg.client.request.IClientRequestMessage;
import org.talend.remote.commons.msg.constants.CMD_COMMON_CLIENT_REQUEST;
import org.talend.remote.commons.msg.server.response.AckRequestMessage;
import org.talend.remote.commons.msg.server.response.CheckServerResponseMessage;
import org.talend.remote.commons.msg.server.response.ServerErrorMessage;
import org.talend.utils.json.JSONObject;

public abstract class AbstractObjectServerSocket extends AbstractServerSocket {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractObjectServerSocket.class);

    private ObjectInputStream inputStream;

    private ObjectOutputStream outputStream;

    /**
     * Counts messages written so that writeMessage can reset the output stream on every tenth
     * write.
     */
    private int writeCount;

    public AbstractObjectServerSocket(Socket s, String idRootServer, String serverName) {
        super(s, idRootServer, serverName);
    }

    @Override
    protected void initAfterSocketInitialized() throws ClientServerException {
        // The output stream must be created before the input stream, because the ObjectInputStream
        // constructor blocks until it reads the peer's stream header; if both ends opened input
        // first, both would wait forever.
        initOutputStream();
        initInputStream();
    }

    protected void initOutputStream() throws ClientServerException {
        try {
            outputStream = new ObjectOutputStream(getSocketOutputStream());
            // Flushing sends the serialization header at once, so the client's ObjectInputStream
            // constructor can return.
            outputStream.flush();
        } catch (IOException e) {
            throw new ClientServerException(e);
        }

    }

    protected void initInputStream() throws ClientServerException {
        try {
            inputStream = createObjectInputStream(getSocketInputStream());
        } catch (SocketException e) {
            // A socket error here may come from an earlier close of this socket; if a close origin
            // was recorded, it is logged to help trace it.
            Exception closeOrigin = getCloseOrigin();
            if (closeOrigin != null) {
                LOG.debug("Origin of close() :", closeOrigin);
            }
            throw new ClientServerException(e);
        } catch (IOException e) {
            throw new ClientServerException(e);
        }
    }

    protected abstract ObjectInputStream createObjectInputStream(InputStream socketInputStream) throws IOException;

    @Override
    protected boolean readInputStream() throws Exception {
        // Starts as true so that when EOF or a socket error interrupts the read, the method falls
        // through and returns true, ending the read loop.
        boolean endReadInputStream = true;
        try {

            AbstractCommunicationMsg messageInstance = (AbstractCommunicationMsg) inputStream.readObject();

            if (LOG.isDebugEnabled()) {
                LOG.debug("Received from client ({})  (LP={}) : {}", this.getSocket().hashCode(), this.getSocket()
                        .getLocalPort(), AbstractCommunicationMsg.getMessageDetails(messageInstance));
            }


            endReadInputStream = processRequestInternal(messageInstance);

            // A connected-mode message keeps the loop running even when the handler asked to stop:
            // a handler result of true and connected mode give true & false = false.
            endReadInputStream &= !messageInstance.isConnectedMode();
            return endReadInputStream;

        } catch (EOFException e) {
            // EOF means the client closed its side; the final return of true then ends the loop.
            LOG.debug(e.getMessage(), e);
        } catch (SocketException e) {

            if (!isClosingSocket() && !endReadInputStream) {
                LOG.warn(e.getMessage(), e);
            } else {
                LOG.debug(e.getMessage());
            }

        } catch (Exception e) {
            // Any other failure is reported to the client as a server error before being rethrown
            // wrapped; if sending that report fails, it is only logged, so the original cause
            // still propagates.
            try {
                sendErrorMessage(e.getMessage());
            } catch (Exception e1) {
                LOG.error(e1.getMessage(), e1);
            }
            throw new ClientServerException(e);

        }
        return endReadInputStream;

    }

    /**
     * Returns true when reading should end. CHECK_SERVER and CLOSE are answered here without a
     * compatibility check. Every other message must pass checkCompatibility before processRequest
     * sees it.
     */
    private boolean processRequestInternal(AbstractCommunicationMsg messageInstance) throws Exception {

        boolean endReadRequestAndDisconnect = false;

        // Common client requests
        if (messageInstance.getMessageType() instanceof CMD_COMMON_CLIENT_REQUEST) {

            CMD_COMMON_CLIENT_REQUEST received = (CMD_COMMON_CLIENT_REQUEST) messageInstance.getMessageType();
            String idRequestResponsePair = messageInstance.getIdRequestResponsePair();

            switch (received) {
                case CHECK_SERVER:

                    CheckServerMessage checkServerMessage = (CheckServerMessage) messageInstance;

                    String idRootServer = getIdRootServer();

                    // A mismatch still gets an answer, with the incompatible marker in place of
                    // the root server id, so the client learns why rather than being cut off.
                    if (!getCompatibilityInfos().equals(checkServerMessage.getCompatibilityInfos())) {
                        idRootServer = RemoteConstants.getIncompatibleValue();
                    }
                    CheckServerResponseMessage checkServerResponseMessage = new CheckServerResponseMessage(idRootServer);
                    checkServerResponseMessage.setIdRequestResponsePair(idRequestResponsePair);

                    // Add specific arguments.
                    JSONObject arguments = getArguments();
                    // Extra JSON arguments, when there are any, are sent in the compatibility info
                    // field of the response.
                    if (arguments.length() > 0) {
                        checkServerResponseMessage.setCompatibilityInfos(arguments.toString());
                    }

                    sendResponse(checkServerResponseMessage);

                    return endReadRequestAndDisconnect;
                case CLOSE:
                    endReadRequestAndDisconnect = true;
                    return endReadRequestAndDisconnect;
                default:
                    break;
            }
        }

        // check Compatibility

        if (checkCompatibility(messageInstance)) {
            // On a mismatch, checkCompatibility has already sent an error, and false is returned,
            // so the connection keeps reading.
            endReadRequestAndDisconnect = processRequest(messageInstance);
        }

        return endReadRequestAndDisconnect;
    }


    // boolean value indicates if the read method must stop or not
    protected abstract boolean processRequest(AbstractCommunicationMsg messageInstance) throws Exception;


    protected void sendAck(IClientRequestMessage message) throws IOException {
        AckRequestMessage ackMessage = new AckRequestMessage(message.getMessageType());
        // Copying the pair id lets the client match this acknowledgement to its request.
        ackMessage.setIdRequestResponsePair(message.getIdRequestResponsePair());
        sendResponse(ackMessage);
    }

    public void sendResponse(AbstractCommunicationMsg message) throws IOException {
        writeMessage(message);
    }

    private void writeMessage(AbstractCommunicationMsg message) throws IOException {
        outputStream.writeObject(message);
        outputStream.flush();
        // Post-increment resets after writes numbered 1, 11, 21, … (writeCount 0, 10, 20). Reset
        // clears the stream's table of written objects, so the table stays small and a resent
        // object is written with its current state instead of as a back-reference.
        if ((writeCount++ % 10) == 0) {
            outputStream.reset();
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Message sent to client ({}) (LP={})  :{}", this.getSocket().hashCode(), this.getSocket().getLocalPort(),
                    AbstractCommunicationMsg.getMessageDetails(message));
        }
    }

    @Override
    protected void sendErrorMessage(ClientServerException e) throws IOException {
        ServerErrorMessage objectMessage = new ServerErrorMessage(e);
        writeMessage(objectMessage);
    }

    @Override
    public void sendErrorMessage(String message) throws IOException {
        ServerErrorMessage objectMessage = new ServerErrorMessage(message);
        writeMessage(objectMessage);
    }

    /**
     * Writing through this raw stream bypasses the flush, reset and logging done by writeMessage.
     */
    public ObjectInput getObjectIn() {
        return inputStream;
    }

    public ObjectOutput getObjectOut() {
        return outputStream;
    }

}
