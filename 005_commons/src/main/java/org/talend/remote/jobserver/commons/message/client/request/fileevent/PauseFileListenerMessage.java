/*
 * Client request to pause a file listener, built by reusing GetFileEventsMessage for the
 * configuration while reporting PAUSE_FILE_LISTENER as its type. It declares its own jobServerId,
 * projectId and authorizationKey fields. Its overridden getters and setters read and write these
 * fields, so values set through this class do not reach the superclass fields of the same names.
 */
package org.talend.remote.jobserver.commons.message.client.request.fileevent;

import org.talend.remote.commons.msg.client.request.IClientRequestMessage;
import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.event.FileListenerConfig;

public class PauseFileListenerMessage extends GetFileEventsMessage implements IClientRequestMessage {
    private static final long serialVersionUID = -3266859018659216692L;

    /**
     * Separate from the superclass field of the same name; only the overrides in this class read
     * or write it.
     */
    private String jobServerId;

    private String projectId;

    private String authorizationKey;

    public PauseFileListenerMessage(FileListenerConfig fileListenerConfig) {
        super(fileListenerConfig);
    }

    /**
     * Replaces the GET_FILE_EVENTS type inherited from the superclass, so the same configuration
     * payload is received as a pause request.
     */
    @Override
    public CMD_CLIENT_REQUEST getMessageType() {
        return CMD_CLIENT_REQUEST.PAUSE_FILE_LISTENER;
    }

    /**
     * @return the jobServerId
     */
    @Override
    public String getJobServerId() {
        return jobServerId;
    }

    /**
     * @param jobServerId the jobServerId to set
     */
    @Override
    public void setJobServerId(String jobServerId) {
        this.jobServerId = jobServerId;
    }

    /**
     * @return the projectId
     */
    @Override
    public String getProjectId() {
        return projectId;
    }

    /**
     * @param projectId the projectId to set
     */
    @Override
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    /**
     * @return the authorizationKey
     */
    @Override
    public String getAuthorizationKey() {
        return authorizationKey;
    }

    /**
     * @param authorizationKey the authorizationKey to set
     */
    @Override
    public void setAuthorizationKey(String authorizationKey) {
        this.authorizationKey = authorizationKey;
    }

    /**
     * Prints this class's three fields, then the superclass text, which adds the configuration and
     * the superclass's own copies of the three ids.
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
