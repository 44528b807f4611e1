/*
 * Accepts a single connection from a running job on a dedicated server socket, reads what the job
 * writes, wraps each piece in a JSON envelope and hands it to sendData(JSONObject), which does
 * nothing here and is meant to be overridden. The constructor already binds the socket; run
 * accepts once, streams until the end, then emits an ACTION FINISHED message and stops. stop
 * closes the socket and releases the port in FreePortFinder only on its first call, guarded by the
 * compare-and-set flag. isRunning lets the reading loop end once stopped or interrupted.
 */
package org.talend.remote.jobserver.server.publisher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.utils.json.JSONException;
import org.talend.utils.json.JSONObject;
import org.talend.utils.network.FreePortFinder;

public class ProcessDataExecutor implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessDataExecutor.class);

    public static final String CMD_ARG_STATS_PORT_PARAM = "stat_port";

    public static final String CMD_ARG_TRACE_PORT_PARAM = "trace_port";

    public static final String CMD_ARG_CLIENT_HOST_PARAM = "client_host";

    public static final String JOB_TOPIC_ID = "job_topic_id";

    private final MessageType.DataType dataType;

    private String executionId;

    private int serverPort;

    /**
     * Accept timeout in milliseconds passed to setSoTimeout; 0 means accept waits with no limit
     * until a job connects or the socket is closed.
     */
    private int timeout = 0;

    // The ServerSocket used to get data from the job
    private final ServerSocket serverSock;

    protected AtomicBoolean stopThread = new AtomicBoolean();

    public ProcessDataExecutor(MessageType.DataType dataType, String executionId, int serverPort) throws IOException {
        this.dataType = dataType;
        // -1 asks FreePortFinder for a port in the 3334 to 4333 range; the resulting value, given
        // or found, must then lie in 1024 to 65535.
        if (serverPort == -1) {
            serverPort = new FreePortFinder().searchFreePort(3334, 4333);
        }
        if (serverPort < 1024 || serverPort > 65535) {
            throw new SocketException("The job monitor port is invalid");
        }
        this.serverPort = serverPort;
        this.executionId = executionId;
        // Binding happens here, so the port is occupied as soon as the object exists, before run
        // is scheduled; a bind failure surfaces as an IOException from the constructor.
        this.serverSock = new ServerSocket(serverPort);
    }

    protected MessageType.DataType getDataType() {
        return this.dataType;
    }

    protected String getExecutionId() {
        return this.executionId;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isRunning() {
        // Checks the calling thread, so interruption is seen only when called from the executor's
        // own thread, as processData does.
        return !stopThread.get() && !Thread.currentThread().isInterrupted();
    }

    public void stop() {
        try {
            // Only the first call closes the socket and frees the port; closing also makes a
            // blocked accept fail with a SocketException.
            if (stopThread.compareAndSet(false, true)) {
                this.serverSock.close();
                (new FreePortFinder()).removePort(this.serverPort);
            }
        } catch (IOException e) {
            processException(e);
        }
    }

    @Override
    public void run() {
        Socket processSocket = null;
        try {
            this.serverSock.setSoTimeout(getTimeout());
            processSocket = serverSock.accept();
            processData(processSocket);
        } catch (SocketTimeoutException e) {
            if (LOG.isDebugEnabled()) {
                processException(e);
            }
        } catch (SocketException e) {
            if (LOG.isDebugEnabled()) {
                processException(e);
            }
        } catch (Exception e) {
            processException(e);
        } finally {
            try {
                // Subscribers get FINISHED in every outcome, including a timeout before any job
                // connected.
                sendData(MessageType.ACTION, MessageType.ActionType.FINISHED.name());
            } catch (Exception e) {
                processException(e);
            }
            if (processSocket != null) {
                try {
                    processSocket.close();
                } catch (IOException ioe) {
                    processException(ioe);
                }
            }
            // Releases the server socket and port; does nothing if stop already ran.
            this.stop();
        }
    }

    protected void processData(Socket processSocket) throws Exception {
        InputStream in = null;
        try {
            in = processSocket.getInputStream();
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(in));
            String line;
            // Each text line becomes one DATA message; the loop ends at end of stream or when
            // stopped or interrupted.
            while (isRunning() && (line = reader.readLine()) != null) {
                sendData(MessageType.DATA, line);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    processException(ioe);
                }
            }
        }
    }

    protected void sendData(MessageType type, String data) throws Exception {
        // Builds the envelope with mtype, data and dtype; e.g. the line "a;b" on a STATS_LOGS
        // executor gives mtype DATA, data "a;b", dtype STATS_LOGS. dtype is omitted when the data
        // type is null.
        JSONObject message = new JSONObject();
        try {
            message.put(MessageType.DataKeys.MESSAGE_TYPE.getKey(), type.toString());
            message.put(MessageType.DataKeys.DATA.getKey(), data);
            if (getDataType() != null) {
                message.put(MessageType.DataKeys.DATA_TYPE.getKey(), getDataType().name());
            }
            sendData(message);
        } catch (JSONException e) {
            // JSON errors are rewrapped as IOException with the original as cause.
            throw new IOException(e);
        }
    }

    protected void sendData(JSONObject data) throws Exception {
        // Override to do something
    }

    protected void processException(Throwable t) {
        LOG.error(t.getMessage(), t);
    }
}
