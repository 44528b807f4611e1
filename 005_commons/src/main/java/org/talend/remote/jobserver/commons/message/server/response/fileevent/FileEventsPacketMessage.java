/*
 * Wraps one file-events packet in a communication message so it can travel as a server response.
 * The packet sits in a single mutable field that the constructor or setter fills and the getter
 * reads, while the message type is fixed to the file-events-packet server response.
 */
package org.talend.remote.jobserver.commons.message.server.response.fileevent;

import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;
import org.talend.remote.jobserver.commons.event.FileEventsPacket;

/**
 * Message that carries a packet of file events.
 * 
 * @see {@link org.talend.remote.jobserver.commons.event.FileEventsPacket}
 * 
 */
public class FileEventsPacketMessage extends AbstractCommunicationMsg {

    private static final long serialVersionUID = -3109626942974924068L;

    private FileEventsPacket fileEventsPacket;

    public FileEventsPacketMessage(FileEventsPacket fileEventsPacket) {
        this.fileEventsPacket = fileEventsPacket;
    }

    public FileEventsPacket getFileEvents() {
        return this.fileEventsPacket;
    }

    /**
     * Replaces the whole packet held by this message; it does not add to a list despite the name.
     */
    public void setFileEventsList(FileEventsPacket fileEventsPacket) {
        this.fileEventsPacket = fileEventsPacket;
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_SERVER_RESPONSE.FILE_EVENTS_PACKET;
    }

    @Override
    public String toString() {
        // Packet text comes first, then the superclass's text, and the result always ends with ";
        // ".
        return "fileEventsPacket=" + this.fileEventsPacket + super.toString() + "; "; //$NON-NLS-1$
    }
}
