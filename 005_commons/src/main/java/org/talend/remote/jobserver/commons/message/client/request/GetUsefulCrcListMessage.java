package org.talend.remote.jobserver.commons.message.client.request;

import java.util.List;

import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;
import org.talend.remote.jobserver.commons.message.AbstractJobMessage;
import org.talend.remote.jobserver.commons.message.LibraryDescriptor;

/**
 * This message is used to get the list of CRC from the local library content store.
 */
public class GetUsefulCrcListMessage extends AbstractJobMessage
        implements org.talend.remote.commons.msg.client.request.IClientRequestMessage {

    /**
     * Fixed serialization id; changing it breaks compatibility with existing serialized instances.
     */
    private static final long serialVersionUID = 1591214018461194670L;

    /**
     * The library descriptors.
     */
    private List<LibraryDescriptor> libraryDescriptors;

    /**
     * Constructor.
     *
     * @param idRemoteJob the remote job identifier
     * @param libraryDescriptors the library descriptors to inspect
     */
    public GetUsefulCrcListMessage(String idRemoteJob, List<LibraryDescriptor> libraryDescriptors) {
        // Stores the caller's list by reference; no copy is made and null is accepted.
        super(idRemoteJob);
        this.libraryDescriptors = libraryDescriptors;
    }

    /**
     * Constructor.
     *
     * @param libraryDescriptors the library descriptors to inspect
     */
    public GetUsefulCrcListMessage(List<LibraryDescriptor> libraryDescriptors) {
        // Runs the parent's no-argument constructor, so idRemoteJob stays null unless set later.
        this.libraryDescriptors = libraryDescriptors;
    }

    /**
     *
     * @see org.talend.remote.commons.msg.client.request.IClientRequestMessage#getMessageType()
     */
    @Override
    public CMD_CLIENT_REQUEST getMessageType() {
        // Type constant that identifies this request.
        return CMD_CLIENT_REQUEST.GET_USEFUL_CRC_LIST;
    }

    /**
     * Gets the library descriptors.
     *
     * @return the libraryDescriptor
     */
    public List<LibraryDescriptor> getLibraryDescriptors() {
        // Returns the held list, so changes made through it affect this message.
        return this.libraryDescriptors;
    }

    /**
     * Sets the library descriptors.
     *
     * @param libraryDescriptors the libraryDescriptor to set
     */
    public void setLibraryDescriptors(List<LibraryDescriptor> libraryDescriptors) {
        // Replaces the reference; the previous list is no longer held.
        this.libraryDescriptors = libraryDescriptors;
    }

}
