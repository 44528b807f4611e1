package org.talend.remote.jobserver.commons.message.client.request;

import java.util.List;
import java.util.Map;

import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.message.AbstractJobMessage;

/**
 * This message is used to run a new asynchronous job.
 */
public class RunJobMessage extends AbstractJobMessage
        implements org.talend.remote.commons.msg.client.request.IClientRequestMessage {

    /**
     * Fixed serialization id; changing it breaks compatibility with existing serialized instances.
     */
    private static final long serialVersionUID = -3449123134388362885L;

    /**
     * The job context parameters.
     */
    private Map<String, String> contextParams;

    /**
     * The language command parameters.
     */
    private List<String> languageCmdParams;

    /**
     * The job command parameters.
     */
    private Map<String, String> jobCmdParams;

    /**
     * The id the execution is to get; null lets the server generate one.
     */
    private String executionId;

    /**
     * Constructor.
     *
     * @param idRemoteJob the remote job identifier
     * @param languageCmdParams the job programing and command description
     * @param jobCmdParams the job command parameters
     * @param contextParams the job context parameters
     */
    public RunJobMessage(String idRemoteJob, List<String> languageCmdParams, Map<String, String> jobCmdParams,
            Map<String, String> contextParams) {
        // All three collections are kept by reference, so the caller's later edits show in this
        // message.
        super(idRemoteJob);
        this.contextParams = contextParams;
        this.languageCmdParams = languageCmdParams;
        this.jobCmdParams = jobCmdParams;
    }

    /**
     *
     * @see org.talend.remote.commons.msg.client.request.IClientRequestMessage#getMessageType()
     */
    @Override
    public CMD_CLIENT_REQUEST getMessageType() {
        // Type constant that identifies this request.
        return CMD_CLIENT_REQUEST.RUN_JOB;
    }

    /**
     * No setters exist; these values come only from the constructor.
     */
    public Map<String, String> getContextParams() {
        return this.contextParams;
    }

    /**
     * A list, so the order of the command parameters is kept as given.
     */
    public List<String> getLanguageCmdParams() {
        return this.languageCmdParams;
    }

    public Map<String, String> getJobCmdParams() {
        // Returns the held map itself, not a copy.
        return this.jobCmdParams;
    }

    public String getExecutionId() {
        return this.executionId;
    }

}
