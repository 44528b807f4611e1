package org.talend.remote.jobserver.commons.message.client.request;

import java.util.List;

import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.message.AbstractJobMessage;
import org.talend.remote.jobserver.commons.message.LibraryDescriptor;

/**
 * This message is used to deploy a new job.
 */
public class DeployJobMessage extends AbstractJobMessage
        implements org.talend.remote.commons.msg.client.request.IClientRequestMessage {

    /**
     * Fixed serialization id; changing it breaks compatibility with existing serialized instances.
     */
    private static final long serialVersionUID = -7409718294259543271L;

    /**
     * The library descriptors.
     */
    private List<LibraryDescriptor> libraryDescriptors;

    /**
     * Gets the library descriptors.
     *
     * @return the libraryDescriptor
     */
    public List<LibraryDescriptor> getLibraryDescriptors() {
        // Null until setLibraryDescriptors is called; returns the held list, not a copy.
        return this.libraryDescriptors;
    }

    /**
     * Sets the library descriptors.
     *
     * @param libraryDescriptors the libraryDescriptor to set
     */
    public void setLibraryDescriptors(List<LibraryDescriptor> libraryDescriptors) {
        // Keeps the caller's list reference; later changes to that list show up in this message.
        this.libraryDescriptors = libraryDescriptors;
    }

    /**
     * Constructor.
     *
     * @param idJob the remote job identifier
     */
    public DeployJobMessage(String idJob) {
        // Only the job identifier is set; descriptors must be set separately.
        super(idJob);
    }

    /**
     *
     * @see org.talend.remote.commons.msg.client.request.IClientRequestMessage#getMessageType()
     */
    @Override
    public CMD_CLIENT_REQUEST getMessageType() {
        // Type constant that identifies this request.
        return CMD_CLIENT_REQUEST.DEPLOY_JOB;
    }

}
