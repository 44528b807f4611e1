/*
 * Replaces line reading with a two-way object exchange for trace data: the job writes objects, and
 * status probes get an answer written back on the same socket. TraceDataBean payloads are
 * flattened into a JSON string and published as DATA messages through the inherited sendData, so
 * they carry dtype TRACE. The loop ends on a null object, at end of stream, or once the executor
 * stops or its thread is interrupted.
 */
package org.talend.remote.jobserver.server.publisher;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Map;

import org.talend.utils.json.JSONObject;

import routines.system.NoHeaderObjectInputStream;
import routines.system.NoHeaderObjectOutputStream;
import routines.system.TraceDataBean;
import routines.system.TraceStatusBean;

public class ProcessDataExecutor4Trace extends ProcessDataExecutor {

    public ProcessDataExecutor4Trace(String executionId, int serverPort) throws IOException {
        super(MessageType.DataType.TRACE, executionId, serverPort);
    }

    @Override
    protected void processData(Socket processSocket) throws Exception {
        ObjectInputStream inputStream = null;
        ObjectOutputStream outputStream = null;

        try {
            // The input stream is given the two bean classes the job exchanges with this executor.
            inputStream = new NoHeaderObjectInputStream(processSocket.getInputStream(), TraceDataBean.class, TraceStatusBean.class);
            while (isRunning()) {
                Object data = inputStream.readObject();
                if (data == null) break;
                outputStream = new NoHeaderObjectOutputStream(processSocket.getOutputStream());
                // ID_STATUS is answered with NEXT_BREAKPOINT and UI_STATUS with STATUS_OK; any
                // other object gets no reply, but the output stream is still flushed.
                if (TraceStatusBean.ID_STATUS.equals(data)) {
                    outputStream.writeObject(TraceStatusBean.NEXT_BREAKPOINT);
                } else if (TraceStatusBean.UI_STATUS.equals(data)) {
                    outputStream.writeObject(TraceStatusBean.STATUS_OK);
                } else if (data instanceof TraceDataBean && ((TraceDataBean)data).getData() != null) {
                    TraceDataBean traceDataBean = (TraceDataBean)data;
                    String connectionId = traceDataBean.getConnectionId();
                    int nbLine = traceDataBean.getNbLine();
                    Map<String, String> traceData = traceDataBean.getData();
                    JSONObject traceJson = new JSONObject();
                    traceJson.put(MessageType.DataKeys.CONNECTION_ID.getKey(), connectionId);
                    traceJson.put(MessageType.DataKeys.NB_LINE.getKey(), nbLine);
                    traceJson.put(MessageType.DataKeys.DATA.getKey(), traceData);
                    sendData(MessageType.DATA, traceJson.toString());
                }
                outputStream.flush();
            }
        } catch (EOFException e) {
            // the job closed the stream
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    processException(ioe);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioe) {
                    processException(ioe);
                }
            }
        }
    }
}
