/*
 * Collects file events from a FileChangedSensor and hands them out in packets that the caller must
 * acknowledge. The constructor builds and starts the sensor from the config. The sensor calls
 * fireFileChanged from its own thread to add events to a synchronized set, and may call
 * clearFileEvents to drop them. extractFileEvents moves the pending events into a
 * FileEventsPacket. It keeps returning the oldest unacknowledged packet until ackPacket removes
 * it. pause, resume, shutdown and isPaused forward to the sensor.
 */
package org.talend.remote.jobserver.server.fileevent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.jobserver.commons.event.FileEvent;
import org.talend.remote.jobserver.commons.event.FileEventsPacket;
import org.talend.remote.jobserver.commons.event.FileListenerConfig;

public class FileListener implements IFileListener {

    private final static Logger LOG = LoggerFactory.getLogger(FileListener.class);

    /**
     * Events waiting to be packed; as a set, it adds an event equal to one already pending only
     * once.
     */
    private Set<FileEvent> fileEvents;

    /**
     * Packets handed out but not yet acknowledged, oldest first.
     */
    private List<FileEventsPacket> fileEventsPackets;

    private FileListenerConfig fileListenerConfig;

    private FileChangedSensor fileChangeSensor;

    private int checkFileCountBeforeFire;

    public FileListener(FileListenerConfig fileListenerConfig, int checkFileCountBeforeFire) {
        this.fileEvents = Collections.synchronizedSet(new HashSet<FileEvent>());
        this.fileEventsPackets = new Vector<FileEventsPacket>();
        this.fileListenerConfig = fileListenerConfig;
        this.checkFileCountBeforeFire = checkFileCountBeforeFire;
        // init starts the sensor thread, so polling begins before the constructor returns.
        init();
    }

    private void init() {
        fileChangeSensor = new FileChangedSensor(fileListenerConfig.getFolderPath(), fileListenerConfig.getFileMask(),
                fileListenerConfig.isExist(), fileListenerConfig.isCreated(), fileListenerConfig.isModified(),
                checkFileCountBeforeFire);
        fileChangeSensor.registerFileListener(this);
        fileChangeSensor.start(fileListenerConfig.getCheckTime());
    }

    @Override
    public void fireFileChanged(FileEvent fileEvent) {
        LOG.debug(fileEvent.toString());
        fileEvents.add(fileEvent);
    }

    public synchronized FileEventsPacket extractFileEvents() {
        if (!isPaused()) {
            // An unacknowledged packet is sent again instead of a new one, and its events are
            // removed from pending once more in case the sensor fired equal events meanwhile.
            FileEventsPacket remainingNotAckedPacket = getRemainingNotAckedPacket();
            if (remainingNotAckedPacket != null) {
                if (remainingNotAckedPacket.getFileEvents().size() > 0) {
                    List<FileEvent> localFileEvents = remainingNotAckedPacket.getFileEvents();
                    for (FileEvent fileEvent : localFileEvents) {
                        fileEvents.remove(fileEvent);
                    }
                    return remainingNotAckedPacket;
                }
            } else {
                // Copy first, then remove only the copied events, so events fired by the sensor
                // thread after the copy stay pending for the next call.
                List<FileEvent> localFileEvents = new ArrayList<FileEvent>(fileEvents);
                if (localFileEvents.size() > 0) {

                    FileEventsPacket fileEventsPacket = new FileEventsPacket(localFileEvents);
                    fileEventsPackets.add(fileEventsPacket);

                    // We remove the packed file events from the pending events
                    for (FileEvent fileEvent : localFileEvents) {
                        fileEvents.remove(fileEvent);
                    }
                    return fileEventsPacket;
                }
            }
        }

        // Null when paused, when nothing is pending, or when the unacknowledged packet has no
        // events.
        return null;
    }

    public synchronized void clearFileEvents() {
        fileEvents.clear();
    }

    public synchronized void clearFileEvents(FileEvent fileEvent) {
        fileEvents.remove(fileEvent);
    }

    public FileEventsPacket getRemainingNotAckedPacket() {
        Iterator<FileEventsPacket> iterator = fileEventsPackets.iterator();
        // Only the first stored packet, the oldest, is ever returned.
        if (iterator.hasNext()) {
            return iterator.next();
        }
        return null;
    }

    public void ackPacket(int idPacket) {
        // Removes the stored packet equal to an empty instance built with only this id; which
        // packet that is depends on FileEventsPacket.equals.
        fileEventsPackets.remove(FileEventsPacket.createEmptyInstance(idPacket));
    }

    public void shutdown() {
        // Stopping wakes the sensor loop, which then exits; pending events and stored packets are
        // kept.
        fileChangeSensor.stop();
    }

    public void pause() {
        fileChangeSensor.pause();
    }

    public void resume() {
        fileChangeSensor.resume();
    }

    public boolean isPaused() {
        return fileChangeSensor.isPaused();
    }
}
