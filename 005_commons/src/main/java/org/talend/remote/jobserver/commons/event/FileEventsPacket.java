package org.talend.remote.jobserver.commons.event;

import java.io.Serializable;
import java.util.List;

/**
 * Java bean containing file events.
 * 
 */
public class FileEventsPacket implements Serializable {

    /**
     * Shared by all packets built from an event list; each one takes the next value, so the first
     * such packet gets id 1.
     */
    private static int idPacketCounter;

    private long timeCreation;

    private List<FileEvent> fileEvents;

    private int idPacket;

    /**
     * Stamps the packet with the current time in milliseconds and the next counter value, so ids
     * run 1, 2, 3 and so on from class load.
     */
    public FileEventsPacket(List<FileEvent> fileEvents) {
        super();
        this.fileEvents = fileEvents;
        
        // computes the creation time
        this.timeCreation = System.currentTimeMillis();

        // increment the packet id counter
        this.idPacket = ++idPacketCounter;
    }

    /**
     * Creates an empty packet carrying only the given id.
     * 
     * @param idPacket
     */
    public FileEventsPacket(int idPacket) {
        // Only the id is set: the event list stays null and the creation time stays 0, and
        // toString shows them that way.
        this.idPacket = idPacket;
    }

    /**
     * Getter for the packet id.
     * 
     * @return the packet id
     */
    public int getId() {
        return this.idPacket;
    }

    /**
     * Getter for fileEvents.
     * 
     * @return the fileEvents
     */
    public List<FileEvent> getFileEvents() {
        return this.fileEvents;
    }

    /**
     * Getter for timeCreation.
     * 
     * @return the timeCreation
     */
    public long getTimeCreation() {
        return this.timeCreation;
    }

    /**
     * Hash and equality use only the id, so an empty packet built with an id equals the full
     * packet carrying that id.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.idPacket;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileEventsPacket other = (FileEventsPacket) obj;
        if (this.idPacket != other.idPacket)
            return false;
        return true;
    }

    /**
     * Creates an empty packet carrying only the given id.
     * 
     * @param idPacket
     * @return the new packet
     */
    public static Object createEmptyInstance(int idPacket) {
        return new FileEventsPacket(idPacket);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{idPacket=" + idPacket + ", timeCreation=" + timeCreation + ", fileEvents=" + this.fileEvents + "}";
    }

}
