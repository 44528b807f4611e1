// Stand-in for the maker's utils library class AbstractDataCleaner, written from its callers in this project.
package org.talend.utils.files;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls {@link #clean()} every period on a daemon thread between {@link #start()} and {@link #stop()}. Runs never
 * overlap, and a failing run is logged without ending the schedule.
 */
public abstract class AbstractDataCleaner {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractDataCleaner.class);

    private final String name;

    private final int periodSeconds;

    private final Object cleanLock = new Object();

    private ScheduledExecutorService scheduler;

    public AbstractDataCleaner(String name, int periodSeconds) {
        this.name = name;
        this.periodSeconds = periodSeconds;
    }

    protected abstract void clean();

    /**
     * Cleans once, at once, on the calling thread.
     */
    public void initialClean() {
        safeClean();
    }

    /**
     * Schedules the cleaning, the first run one period from now. A period of zero or less schedules nothing.
     */
    public synchronized void start() {
        if (scheduler != null) {
            return;
        }
        if (periodSeconds <= 0) {
            LOG.warn("{} not started: the cleaning period is {} s", name, periodSeconds);
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleWithFixedDelay(this::safeClean, periodSeconds, periodSeconds, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    private void safeClean() {
        synchronized (cleanLock) {
            try {
                clean();
            } catch (RuntimeException e) {
                LOG.error(name + ": cleaning failed", e);
            }
        }
    }
}
