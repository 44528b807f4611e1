/*
 * Client request to register a file listener described by a FileListenerConfig. The configuration
 * is fixed by the constructor. The job server id, project id and authorization key are set through
 * setters afterwards and stay null until then. getMessageType returns REGISTER_FILE_LISTENER. This
 * is the type the receiver uses to choose registration over the other file-event requests.
 */
package org.talend.remote.jobserver.commons.message.client.request.fileevent;

import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.commons.msg.client.request.IClientRequestMessage;
import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.event.FileListenerConfig;

public class RegisterFileListenerMessage extends AbstractCommunicationMsg implements IClientRequestMessage {
    private static final long serialVersionUID = 7121160243802214534L;

    private FileListenerConfig fileListenerConfig;

    private String jobServerId;

    private String projectId;

    private String authorizationKey;

    /**
     * Takes only the configuration, so a caller that needs the identifying strings sent must call
     * the three setters before the message goes out.
     */
    public RegisterFileListenerMessage(FileListenerConfig fileListenerConfig) {
        super();
        this.fileListenerConfig = fileListenerConfig;
    }

    @Override
    public CMD_CLIENT_REQUEST getMessageType() {
        return CMD_CLIENT_REQUEST.REGISTER_FILE_LISTENER;
    }

    public FileListenerConfig getFileListenerConfig() {
        return fileListenerConfig;
    }

    /**
     * @return the jobServerId
     */
    public String getJobServerId() {
        return jobServerId;
    }

    /**
     * @param jobServerId the jobServerId to set
     */
    public void setJobServerId(String jobServerId) {
        this.jobServerId = jobServerId;
    }

    /**
     * @return the projectId
     */
    public String getProjectId() {
        return projectId;
    }

    /**
     * @param projectId the projectId to set
     */
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    /**
     * @return the authorizationKey
     */
    public String getAuthorizationKey() {
        return authorizationKey;
    }

    /**
     * @param authorizationKey the authorizationKey to set
     */
    public void setAuthorizationKey(String authorizationKey) {
        this.authorizationKey = authorizationKey;
    }

    /**
     * Prints the three ids, each preceded by ", ", followed by the superclass text; the listener
     * configuration is left out.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(", jobServerId=").append(jobServerId);
        stringBuilder.append(", projectId=").append(projectId);
        stringBuilder.append(", authorizationKey=").append(authorizationKey);

        return stringBuilder.toString() + super.toString();
    }
}
