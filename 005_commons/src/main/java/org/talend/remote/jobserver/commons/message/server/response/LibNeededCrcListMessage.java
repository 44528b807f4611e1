/*
 * Server response carrying a list of LibraryDescriptor entries. It reports the ACK type, the same
 * type as ActionDoneMessage and ProcessingMessage in this package, so the type alone does not tell
 * these three apart.
 */
package org.talend.remote.jobserver.commons.message.server.response;

import java.util.List;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;
import org.talend.remote.jobserver.commons.message.AbstractJobMessage;
import org.talend.remote.jobserver.commons.message.LibraryDescriptor;

public class LibNeededCrcListMessage extends AbstractJobMessage {
    private static final long serialVersionUID = 2189487172698599872L;

    /**
     * The list reference is stored as given, so later changes to the caller's list show up here;
     * the setter replaces the reference.
     */
    private List<LibraryDescriptor> libraryDescriptor;

    public LibNeededCrcListMessage(List<LibraryDescriptor> libraryDescriptor) {
        super();
        this.libraryDescriptor = libraryDescriptor;
    }

    /**
     * @return the libraryDescriptor
     */
    public List<LibraryDescriptor> getLibraryDescriptor() {
        return libraryDescriptor;
    }

    /**
     * @param libraryDescriptor the libraryDescriptor to set
     */
    public void setLibraryDescriptor(List<LibraryDescriptor> libraryDescriptor) {
        this.libraryDescriptor = libraryDescriptor;
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_SERVER_RESPONSE.ACK;
    }
}
