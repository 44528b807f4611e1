package org.talend.remote.jobserver.commons.message;

import org.talend.remote.commons.msg.AbstractCommunicationMsg;

/**
 * Base for job messages: carries the job identifier, an optional status and server, project and
 * key fields.
 */
public abstract class AbstractJobMessage extends AbstractCommunicationMsg {

    /**
     * Fixed serialization id; changing it breaks compatibility with streams written using the
     * current value.
     */
    private static final long serialVersionUID = -8373622490311567503L;

    /**
     * The remote job identifier.
     */
    private String idRemoteJob;

    /**
     * The remote job status.
     */
    private RemoteActionStatus remoteActionStatus;

    /**
     * No constructor sets these three fields; they are filled only through their setters.
     */
    private String jobServerId;
    private String projectId;
    private String authorizationKey;

    /**
     * Default constructor.
     */
    public AbstractJobMessage() {
        super();
    }

    /**
     * Constructor.
     *
     * @param idRemoteJob the remote job identifier
     */
    public AbstractJobMessage(String idRemoteJob) {
        // The cast selects the (String, String) overload; a bare null would match both
        // two-argument constructors and not compile.
        this(idRemoteJob, (String) null);
    }

    /**
     * Constructor.
     *
     * @param idRemoteJob the remote job identifier
     * @param message the inner message field should contain the stacktrace of any exceptions during the processing new
     * messages
     */
    public AbstractJobMessage(String idRemoteJob, String message) {
        super(message);
        this.idRemoteJob = idRemoteJob;
    }

    /**
     * Constructor.
     *
     * @param idRemoteJob the remote job identifier
     * @param remoteActionStatus the remote action status information
     */
    public AbstractJobMessage(String idRemoteJob, RemoteActionStatus remoteActionStatus) {
        // This path runs the parent's no-argument constructor, so the inner message stays unset.
        this.idRemoteJob = idRemoteJob;
        this.remoteActionStatus = remoteActionStatus;
    }

    public String getIdRemoteJob() {
        return this.idRemoteJob;
    }

    public void setIdRemoteJob(String idRemoteJob) {
        this.idRemoteJob = idRemoteJob;
    }

    public RemoteActionStatus getRemoteActionStatus() {
        return this.remoteActionStatus;
    }

    public void setRemoteActionStatus(RemoteActionStatus remoteActionStatus) {
        this.remoteActionStatus = remoteActionStatus;
    }

    public String getJobServerId() {
        return jobServerId;
    }

    public void setJobServerId(String jobServerId) {
        this.jobServerId = jobServerId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getAuthorizationKey() {
        return authorizationKey;
    }

    public void setAuthorizationKey(String authorizationKey) {
        this.authorizationKey = authorizationKey;
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Appends this level's fields before the parent's text, so subclasses can prefix their
        // own.
        StringBuilder content = new StringBuilder();
        content.append(", idJob=").append(this.idRemoteJob);
        content.append(", jobServerId=").append(this.jobServerId);
        content.append(", projectId=").append(this.projectId);
        content.append(", authorizationKey=").append(this.authorizationKey);
        content.append(", remoteActionStatus=").append(this.remoteActionStatus);
        content.append(super.toString());
        return content.toString();
    }

}
