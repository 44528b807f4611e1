/*
 * Keeps one FileListener per FileListenerConfig, each wrapped in a container that records when a
 * client last checked it. Extracting events, acking packets and registering create a listener on
 * demand, re-create it when the stored config no longer matches, and refresh that timestamp. A
 * cleaner thread, started by the constructor, scans the map once a minute and releases listeners
 * that are no longer being checked. Pause, resume and getFileListener act only on listeners that
 * already exist. shutdown sets the stopped flag, which makes the public operations return early
 * and the cleaner loop exit, then releases every listener.
 */
package org.talend.remote.jobserver.server.fileevent;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.jobserver.commons.config.JobLimit;
import org.talend.remote.jobserver.commons.event.FileEventsPacket;
import org.talend.remote.jobserver.commons.event.FileListenerConfig;

public final class ChangedFilesManager {
        private static final Class<ChangedFilesManager> THAT = ChangedFilesManager.class;
        private static final Logger LOG = LoggerFactory.getLogger(THAT);

        /**
         * Default grace period for paused watchers: 1000*60*60*24*7 = 604,800,000 ms, which still
         * fits in an int before widening to long.
         */
        private static long cleanTimeForObsoletePausedFileWatcherMs = 1000 * 60 * 60* 24 * 7;  // One week

        /**
         * Concurrent map because the cleaner thread reads it without holding this manager's lock.
         */
        private final Map<FileListenerConfig, FileListenerContainer> mapListeners = new ConcurrentHashMap<FileListenerConfig, FileListenerContainer>();
        /**
         * Set only by shutdown and read by the cleaner loop and by the public operations.
         */
        private boolean stopped;
        /**
         * Passed unchanged to every FileListener this manager creates.
         */
        private final int checkFileCountBeforeFire;

        private static ChangedFilesManager instance;

        static {
            final String optionKey = "cleanTimeForObsoletePausedFileWatcherMs";
            final String cleanTimeForObsoletePausedFileWatcherMsStr = System.getProperty(optionKey);
            // An empty or absent property keeps the one-week default; a non-numeric value makes
            // Long.parseLong throw during class initialisation.
            if (cleanTimeForObsoletePausedFileWatcherMsStr != null && cleanTimeForObsoletePausedFileWatcherMsStr.length() > 0) {
                cleanTimeForObsoletePausedFileWatcherMs = Long.parseLong(cleanTimeForObsoletePausedFileWatcherMsStr);
            }
            LOG.info("System property {}={} => cleanTimeForObsoletePausedFileWatcherMs = {} ms", optionKey, cleanTimeForObsoletePausedFileWatcherMsStr, cleanTimeForObsoletePausedFileWatcherMs);
        }

        /**
         * Each call replaces the static instance and starts another cleaner thread; a previous
         * manager is not shut down here.
         */
        public static ChangedFilesManager createInstance(final int checkFileCountBeforeFire) {
            instance = new ChangedFilesManager(checkFileCountBeforeFire);
            return instance;
        }

        /**
         * Returns null until createInstance has been called.
         */
        public synchronized static ChangedFilesManager getInstance() {
            return instance;
        }

        private ChangedFilesManager(final int checkFileCountBeforeFire) {
            this.checkFileCountBeforeFire = checkFileCountBeforeFire;
            new FileListenerCleaner("FileListenerCleaner").start();
        }

        class FileListenerCleaner extends Thread {
            public FileListenerCleaner(String name) {
                super(name);
            }

            @Override
            public void run() {
                while (!stopped) {
                    // Iterates over a snapshot of the keys so that releasing listeners during the
                    // scan does not disturb the loop.
                    Set<FileListenerConfig> keySet = new HashSet<FileListenerConfig>(mapListeners.keySet());
                    for (FileListenerConfig fileListenerConfig : keySet) {
                        long expectedPollingPeriod = fileListenerConfig.getCheckTime();
                        FileListenerContainer fileListenerContainer = mapListeners.get(fileListenerConfig);
                        if (fileListenerContainer != null) {
                            FileListener fileListener = fileListenerContainer.getFileListener();
                            if (fileListener != null) {
                                Date lastIncomingCheckDate = fileListenerContainer.getLastIncomingCheckDate();
                                // A container whose date has not been stamped yet is skipped on
                                // this pass.
                                if (lastIncomingCheckDate != null) {
                                    long lastIncomingCheckTime = lastIncomingCheckDate.getTime();
                                    // A running watcher is released once it goes unchecked for ten
                                    // check periods; with getCheckTime() of 5000 ms it is released
                                    // after more than 50,000 ms without a check.
                                    boolean releaseRunningWatcher = !fileListener.isPaused() && lastIncomingCheckTime < (System.currentTimeMillis() - 10 * expectedPollingPeriod);
                                    // A paused watcher is kept far longer, until
                                    // cleanTimeForObsoletePausedFileWatcherMs (one week by
                                    // default) has passed since its last check.
                                    boolean releasePausedWatcher = fileListener.isPaused() && lastIncomingCheckTime < (System.currentTimeMillis() - cleanTimeForObsoletePausedFileWatcherMs);
                                    if (releaseRunningWatcher || releasePausedWatcher) {
                                        releaseFileListener(fileListenerConfig, true);
                                    }
                                }
                            }
                        }
                    }
                    try {
                        // After shutdown the loop may take up to this minute to notice the stopped
                        // flag; an interrupt ends it at once.
                        Thread.sleep(1000 * 60); // Every minute
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }

        /**
         * Returns null when stopped, and also on the first call for a config, which only registers
         * the listener; later calls return the listener's pending events.
         */
        public synchronized FileEventsPacket extractFileEventsPacket(final FileListenerConfig fileListenerConfig) throws IOException {
            if (stopped) {
                return null;
            }
            // Checked before registering, so whether a listener existed before this call decides
            // between returning events and returning null.
            FileListener currentfileListener = getFileListener(fileListenerConfig);
            if (currentfileListener != null) {
                FileListenerContainer fileListenerContainer = mapListeners.get(fileListenerConfig);
                FileListener fileListener = null;
                if (fileListenerContainer != null)  {
                    fileListener = fileListenerContainer.getFileListener();
                }
                // Also refreshes the last-check date, which is what keeps the cleaner from
                // releasing an actively polled watcher.
                FileListener registeredFileListener = registerFileListenerIfNecessary(fileListenerConfig);
                // The listener created by registration is used only when no container held one
                // before the call.
                if (fileListener == null) {
                    fileListener = registeredFileListener;
                }
                return fileListener.extractFileEvents();
            } else {
                registerFileListenerIfNecessary(fileListenerConfig);
                return null;
            }
        }

        /**
         * Creates a listener when none is mapped, or when checkEqualsWith reports that the
         * incoming config differs from the stored one, in which case the old listener is shut down
         * first. Every call stamps the container with the current time.
         */
        synchronized FileListener registerFileListenerIfNecessary(final FileListenerConfig fileListenerConfig) throws IOException {
            FileListenerContainer fileListenerContainer = mapListeners.get(fileListenerConfig);
            FileListener fileListener = null;
            boolean createNewFileListener = false;
            if (fileListenerContainer == null) {
                createNewFileListener = true;
            } else {
                fileListener = fileListenerContainer.getFileListener();
                FileListenerConfig fileListenerConfigOrigin = fileListenerContainer.getFileListenerConfig();
                /**
                 * If something has changed in the listener's configuration
                 * then the listener is re-created.
                 */
                if (!fileListenerConfigOrigin.checkEqualsWith(fileListenerConfig)) {
                    createNewFileListener = true;
                    fileListener.shutdown();
                }
            }
            if (createNewFileListener) {
                // Runs before anything is created; for a replacement the key is already mapped, so
                // the limit check is skipped.
                checkMaxFileListeners(fileListenerConfig);
                fileListener = new FileListener(fileListenerConfig, checkFileCountBeforeFire);
                fileListenerContainer = new FileListenerContainer(fileListenerConfig, fileListener);
                mapListeners.put(fileListenerConfig, fileListenerContainer);
                LOG.info("New File Watcher registered: {}", fileListenerConfig);
            }
            // Stamped on every call, new or existing, and read by the cleaner.
            fileListenerContainer.setLastIncomingCheckDate(new Date());
            return fileListener;
        }

        private void checkMaxFileListeners(final FileListenerConfig fileListenerConfig) throws IOException {
            final int maxFileListeners = JobLimit.MAX_FILE_LISTENERS.intValue();
            // A limit of zero or less means no limit; with a limit of 3 and 3 listeners mapped, a
            // fourth new config gives 3 + 1 > 3 and goes to logAndThrow.
            if (maxFileListeners > 0
                    && !mapListeners.containsKey(fileListenerConfig)
                    && (mapListeners.size() + 1) > maxFileListeners) {
                JobLimit.MAX_FILE_LISTENERS.logAndThrow(LOG);
            }
        }

        /**
         * Pure lookup: it neither creates a listener nor refreshes the last-check date, so polling
         * only through this does not keep a watcher alive.
         */
        public synchronized FileListener getFileListener(final FileListenerConfig fileListenerConfig) {
            FileListenerContainer fileListenerContainer = mapListeners.get(fileListenerConfig);
            if (fileListenerContainer != null) {
                return fileListenerContainer.getFileListener();
            } else {
                return null;
            }
        }

        /**
         * Does nothing when stopped or when no listener is mapped; the last-check date is left
         * unchanged, so the paused-watcher grace period counts from the last extract, ack or
         * register.
         */
        public synchronized void pauseFileListener(FileListenerConfig fileListenerConfig) {
            if (stopped) {
                return;
            }
            FileListener fileListener = getFileListener(fileListenerConfig);
            if (fileListener != null) {
                fileListener.pause();
                LOG.info("File Watcher paused: {}", fileListenerConfig);
            }
        }

        /**
         * Like pause, ignored when stopped or unknown, and it does not refresh the last-check
         * date.
         */
        public synchronized void resumeFileListener(FileListenerConfig fileListenerConfig) {
            if (stopped) {
                return;
            }
            FileListener fileListener = getFileListener(fileListenerConfig);
            if (fileListener != null) {
                fileListener.resume();
                LOG.info("File Watcher resumed: {}", fileListenerConfig);
            }
        }

        /**
         * Registers a listener if none exists and refreshes its timestamp before acknowledging the
         * packet id.
         */
        public synchronized void ackPacket(FileListenerConfig fileListenerConfig, int idPacket) throws IOException {
            if (stopped) {
                return;
            }
            FileListener fileListener = registerFileListenerIfNecessary(fileListenerConfig);
            if (fileListener != null) {
                fileListener.ackPacket(idPacket);
            } else {
                throw new IllegalStateException("fileListener not found");
            }
        }

        public synchronized void shutdown() {
            // Set first so that calls made while the listeners are being released return early.
            stopped = true;
            final Iterator<FileListenerConfig> fileListenerConfigMapIterator = mapListeners.keySet().iterator();
            while (fileListenerConfigMapIterator.hasNext()) {
                final FileListenerConfig fileListenerConfig = fileListenerConfigMapIterator.next();
                // Released with debug-level logging, unlike cleaner-driven releases, which log at
                // info.
                releaseFileListener(fileListenerConfig, false);
                fileListenerConfigMapIterator.remove();
            }
        }

        /**
         * Removes the mapping and shuts down its listener; for an unmapped config it only logs.
         * Called by the cleaner with logInfo true and by shutdown with false.
         */
        public synchronized void releaseFileListener(FileListenerConfig fileListenerConfig, boolean logInfo) {
            if (logInfo) {
                LOG.info("The following File Watcher has been shut down because it was no more checked: {}", fileListenerConfig);
            } else {
                LOG.debug("The following File Watcher has been shut down because it was no more checked: {}", fileListenerConfig);
            }
            FileListenerContainer fileListenerContainer = mapListeners.get(fileListenerConfig);
            mapListeners.remove(fileListenerConfig);
            if (fileListenerContainer != null) {
                FileListener fileListener = fileListenerContainer.getFileListener();
                if (fileListener != null) {
                    fileListener.shutdown();
                }
            }
        }

        /**
         * Pairs a listener with the config it was built from, which
         * registerFileListenerIfNecessary compares against incoming configs; lastIncomingCheckDate
         * stays null until the first stamp.
         */
        static class FileListenerContainer {
            private final FileListener fileListener;
            private final FileListenerConfig fileListenerConfig;
            private Date lastIncomingCheckDate;

            public FileListenerContainer(FileListenerConfig fileListenerConfig, FileListener fileListener) {
                this.fileListener = fileListener;
                this.fileListenerConfig = fileListenerConfig;
            }

            public void setLastIncomingCheckDate(Date lastCheckDate) {
                this.lastIncomingCheckDate = lastCheckDate;
            }

            public Date getLastIncomingCheckDate() {
                return lastIncomingCheckDate;
            }

            public FileListener getFileListener() {
                return fileListener;
            }

            public FileListenerConfig getFileListenerConfig() {
                return fileListenerConfig;
            }

        }

        /**
         * Public entry that creates the listener, or re-creates it on a changed config, and
         * refreshes its last-check date.
         */
        public synchronized void registerFileListener(FileListenerConfig fileListenerConfig) throws IOException {
            registerFileListenerIfNecessary(fileListenerConfig);
        }
}
