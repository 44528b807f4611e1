/*
 * Adds byte counts to two AtomicLong counters, so several threads can add at once without a lock;
 * stop() only logs the running totals.
 */
package org.talend.remote.commons.utils;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Counts the bytes sent and received by the sockets; stop() logs the totals.
 */
public class UsedBandwidthMeasurer {

    private static final Logger log = Logger.getLogger(UsedBandwidthMeasurer.class);

    private final AtomicLong sentBytes = new AtomicLong();

    private final AtomicLong receivedBytes = new AtomicLong();

    public void addSentBytes(int bytes) {
        sentBytes.addAndGet(bytes);
    }

    public void addReceivedBytes(int bytes) {
        receivedBytes.addAndGet(bytes);
    }

    /**
     * The counters are neither reset nor closed, so a later call logs the grown totals again.
     */
    public void stop() {
        log.info("Used bandwidth: sent " + sentBytes.get() + " bytes, received " + receivedBytes.get() + " bytes");
    }
}
