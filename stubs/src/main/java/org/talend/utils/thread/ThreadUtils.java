// Stand-in for the maker's utils library class ThreadUtils, written from its callers in this project.
package org.talend.utils.thread;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Sleeps the given time in milliseconds.
     *
     * @return true if the sleep was interrupted. The interrupt is then consumed, not re-raised, so the
     * callers' polling loops keep their pace instead of spinning.
     */
    public static boolean waitTimeBool(long timeMs) {
        try {
            Thread.sleep(timeMs);
            return false;
        } catch (InterruptedException e) {
            return true;
        }
    }

    /**
     * Waits on the monitor for at most the given time in milliseconds; a notify on the monitor ends the wait
     * early. The monitor is taken here, so the caller need not hold it.
     *
     * @return true if the wait was interrupted (the interrupt is consumed, as in {@link #waitTimeBool(long)})
     */
    public static boolean waitTimeBool(Object monitor, long timeMs) {
        synchronized (monitor) {
            try {
                monitor.wait(timeMs);
                return false;
            } catch (InterruptedException e) {
                return true;
            }
        }
    }
}
