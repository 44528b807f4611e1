/*
 * Base for one server-side connection. start() runs the subclass's stream setup, then calls
 * readInputStream repeatedly until it returns true or close() sets the stop flag. After a normal
 * exit, the afterReadInputStreamLoop hook runs, and closeQuietlyOutputStream runs in every case.
 * Failures fire an EXCEPTION event and are rethrown as ClientServerException. The class also holds
 * the root server id, the server name, extra JSON arguments, an operations-forbidden flag, and a
 * compatibility check that reports mismatches to the client.
 */
package org.talend.remote.server;

import java.io.IOException;
import java.net.Socket;

import org.talend.remote.commons.AbstractClientServerSocket;
import org.talend.remote.commons.ClientServerEvent;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.utils.json.JSONObject;

public abstract class AbstractServerSocket extends AbstractClientServerSocket {

    /**
     * Set by close() and checked only between reads, so a read already in progress is not stopped
     * by the flag alone.
     */
    private boolean stopReadLoop;

    private String idRootServer;

    private String serverName;

    /**
     * Starts empty; entries added here are sent with CHECK_SERVER responses by the object socket
     * subclass.
     */
    private JSONObject arguments = new JSONObject();

    private boolean forbidOperationsRequests;

    public AbstractServerSocket(Socket s, String idRootServer, String serverName) {
        super(s);

        this.idRootServer = idRootServer;
        this.serverName = serverName;
    }

    public JSONObject getArguments() {
        return arguments;
    }

    public void start() throws ClientServerException {
        initAfterSocketInitialized();
        startReadInputStreamLoop();
    }

    protected void startReadInputStreamLoop() throws ClientServerException {
        stopReadLoop = false;
        try {
            // The loop body is empty because all work happens in readInputStream; with the default
            // implementation, which returns true, the loop runs once.
            while (!stopReadLoop && !readInputStream()) {
            }
            // Skipped when the loop throws, so completion hooks only see normal endings.
            afterReadInputStreamLoop();
        } catch (ClientServerException e) {
            fireClientServerEvent(new ClientServerEvent(ClientServerEvent.EVENT_TYPE.EXCEPTION, e));
            throw e;
        } catch (Exception e) {
            fireClientServerEvent(new ClientServerEvent(ClientServerEvent.EVENT_TYPE.EXCEPTION, e));
            throw new ClientServerException(e);
        } finally {
            // Runs on success and on failure, so subclass output streams are released either way.
            closeQuietlyOutputStream();
        }

    }

    protected void afterReadInputStreamLoop() throws ClientServerException {

    }

    protected void closeQuietlyOutputStream() throws ClientServerException {

    }

    protected boolean readInputStream() throws Exception {
        return true;
    }

    protected boolean checkCompatibility(AbstractCommunicationMsg messageInstance) throws IOException {

        String clientCompatibilityInfos = messageInstance.getCompatibilityInfos();
        String serverCompatibilityInfos = this.getCompatibilityInfos();

        // A client that sends null compatibility info never passes this check.
        if (clientCompatibilityInfos != null && clientCompatibilityInfos.equals(serverCompatibilityInfos)) {
            return true;
        }

        Socket socket = getSocket();

        String remoteAddress = socket.getInetAddress().getHostAddress();
        String localAddress = socket.getLocalAddress().getHostAddress();
        int localPort = socket.getLocalPort();

        String message = "JobServer client " + remoteAddress + " (CompatibilityInfos=\"" + clientCompatibilityInfos
                + "\") is uncompatible with server " + localAddress + ":" + localPort + "(CompatibilityInfos=\""
                + serverCompatibilityInfos + "\")";

        // The client is told about the mismatch, and false makes the caller skip processing
        // without closing the connection.
        sendErrorMessage(message);

        return false;

    }

    protected abstract void sendErrorMessage(ClientServerException e) throws IOException;

    public abstract void sendErrorMessage(String message) throws IOException;

    @Override
    public void close() {
        // The flag is set before the socket is closed, so the loop stops at its next check.
        stopReadLoop = true;
        super.close();
    }

    public void forbidOperationsRequests(boolean forbidOperationsRequests) {
        this.forbidOperationsRequests = forbidOperationsRequests;
    }

    public boolean isForbidOperationsRequests() {
        return forbidOperationsRequests;
    }

    public String getIdRootServer() {
        return idRootServer;
    }

    public String getServerName() {
        return serverName;
    }

}
