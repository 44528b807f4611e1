/*
 * Client request that acknowledges one numbered packet of file events for a given file listener
 * configuration. The constructor fixes the configuration and the packet number. The job server id,
 * project id and authorization key are filled in afterwards through their setters and stay null
 * until then. getMessageType returns the constant ACK_FILE_EVENTS_PACKET, which is what separates
 * this request from the other file-event requests that carry the same kind of data.
 */
package org.talend.remote.jobserver.commons.message.client.request.fileevent;

import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.commons.msg.client.request.IClientRequestMessage;
import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.event.FileListenerConfig;

public class AckFileEventsPacketMessage extends AbstractCommunicationMsg implements IClientRequestMessage {

    private static final long serialVersionUID = 3094397928937718550L;

    private FileListenerConfig fileListenerConfig;

    /**
     * Number of the packet being acknowledged; it is set only by the constructor and has no
     * setter.
     */
    private int idPacket;

    private String jobServerId;

    private String projectId;

    private String authorizationKey;

    /**
     * Only the configuration and packet number are taken here, so the other three string fields
     * remain null until their setters run.
     */
    public AckFileEventsPacketMessage(FileListenerConfig fileListenerConfig, int idPacket) {
        super();
        this.fileListenerConfig = fileListenerConfig;
        this.idPacket = idPacket;
    }

    @Override
    public CMD_CLIENT_REQUEST getMessageType() {
        return CMD_CLIENT_REQUEST.ACK_FILE_EVENTS_PACKET;
    }

    public FileListenerConfig getFileListenerConfig() {
        return fileListenerConfig;
    }

    public int getIdPacket() {
        return idPacket;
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
     * Puts ", " before each of packetId, jobServerId, projectId and authorizationKey, then appends
     * the superclass text; the listener configuration is not printed here.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(", packetId=").append(idPacket);
        stringBuilder.append(", jobServerId=").append(jobServerId);
        stringBuilder.append(", projectId=").append(projectId);
        stringBuilder.append(", authorizationKey=").append(authorizationKey);

        return stringBuilder.toString() + super.toString();
    }
}
