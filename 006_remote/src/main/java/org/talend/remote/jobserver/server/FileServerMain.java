/*
 * Runs the upload socket server, which hands each connection to a JobFileReceiver. Each receiver's
 * events are relayed through this server's own listeners. CommandServerMain subscribes to those
 * listeners to create jobs when a transfer starts.
 */
package org.talend.remote.jobserver.server;

import java.net.Socket;

import org.talend.remote.commons.ClientServerEvent;
import org.talend.remote.commons.IClientServerListener;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.utils.properties.PropertiesLoader;
import org.talend.remote.server.AbstractServerSocket;
import org.talend.remote.server.MultiSocketServer;

/**
 * Main class to start server.
 *
 */
public class FileServerMain extends MultiSocketServer {

    public static final int DEFAULT_PORT = 8001;

    public static final String NAME = "FileServer";

    public FileServerMain(int port, String idServer, boolean useSSL, String disabledCipherSuites) {
        super(port, NAME, idServer, useSSL, disabledCipherSuites, false, PropertiesLoader.getProperties());
    }

    public FileServerMain(String host, int port, String idServer, boolean useSSL, String disabledCipherSuites) {
        super(host, port, NAME, idServer, useSSL, disabledCipherSuites, false, PropertiesLoader.getProperties());
    }

    /**
     * One relay shared by all receivers: it re-fires each receiver event as this server's event.
     * It is added per socket in initServer and removed in closeServerSocket.
     */
    IClientServerListener fileServerListener = new IClientServerListener() {

        @Override
        public void notify(ClientServerEvent clientEvent) {
            fireClientServerEvent(clientEvent);
        }
    };

    public static void main(String[] args) throws ClientServerException {

        int port = -1;
        // A non-numeric first argument throws NumberFormatException; a negative value falls back
        // to DEFAULT_PORT 8001.
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        }

        port = port >= 0 ? port : DEFAULT_PORT;

        // Built, not started, for what an upload's signature check reads: the version, token and install date that
        // the job server records as it is built.
        new TalendJobServer(PropertiesLoader.getProperties());
        // Started without SSL and with an empty list of disabled cipher suites.
        FileServerMain multiFileServerMain = new FileServerMain(port, "SERVER_A", false, "");

        multiFileServerMain.start();
    }

    @Override
    protected AbstractServerSocket initServer(Socket socket, String idRootServer, String serverName)
            throws ClientServerException {

        JobFileReceiver fileServer = new JobFileReceiver(socket, idRootServer, serverName);
        fileServer.addListener(this.fileServerListener);
        return fileServer;
    }

    @Override
    protected void closeServerSocket(AbstractServerSocket server) {
        super.closeServerSocket(server);
        // The listener is removed after the socket is closed, so events fired during the close can
        // still be relayed.
        server.removeListener(this.fileServerListener);
    }
}
