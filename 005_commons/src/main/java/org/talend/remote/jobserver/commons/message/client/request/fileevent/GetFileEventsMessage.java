/*
 * Client request asking the server for the file events of one file listener configuration. The
 * configuration is fixed by the constructor, while the job server id, project id and authorization
 * key are set afterwards and remain null until then. getMessageType returns GET_FILE_EVENTS.
 * PauseFileListenerMessage extends this class, reusing its configuration handling but reporting
 * its own type.
 */
package org.talend.remote.jobserver.commons.message.client.request.fileevent;

import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.commons.msg.client.request.IClientRequestMessage;
import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.event.FileListenerConfig;

public class GetFileEventsMessage extends AbstractCommunicationMsg implements IClientRequestMessage {
    private static final long serialVersionUID = 4966350160508678393L;

    private FileListenerConfig fileListenerConfig;

    private String jobServerId;

    private String projectId;

    private String authorizationKey;

    /**
     * Stores only the configuration; the identifying strings must be supplied through the setters
     * before they hold anything.
     */
    public GetFileEventsMessage(FileListenerConfig fileListenerConfig) {
        super();
        this.fileListenerConfig = fileListenerConfig;
    }

    @Override
    public CMD_CLIENT_REQUEST getMessageType() {
        return CMD_CLIENT_REQUEST.GET_FILE_EVENTS;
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
     * Unlike the sibling requests, this text includes the listener configuration, printed through
     * its own toString, before the three ids and the superclass text.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(", fileListenerConfig=").append(fileListenerConfig);
        stringBuilder.append(", jobServerId=").append(jobServerId);
        stringBuilder.append(", projectId=").append(projectId);
        stringBuilder.append(", authorizationKey=").append(authorizationKey);

        return stringBuilder.toString() + super.toString();
    }
}
