/*
 * Watches one folder for regular files whose names match a mask, and reports APPEARED, MODIFIED or
 * EXIST events to a registered listener once a file's last-modified time and size have stayed the
 * same for a set number of consecutive polls. start launches a background thread. The thread takes
 * a snapshot through getFiles, then keeps listing the folder again and compares each file with the
 * FileCoach it keeps for that file. pause, resume and stop share the paused and stop flags and the
 * thread's monitor with that loop, so start must run first. When the listener is a FileListener,
 * the loop also drops its pending events for files that vanished, or all of them when the folder
 * is empty.
 */
package org.talend.remote.jobserver.server.fileevent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.jobserver.commons.event.FileEvent;
import org.talend.utils.thread.ThreadUtils;

public class FileChangedSensor {

    private final static Logger LOG = LoggerFactory.getLogger(FileChangedSensor.class);

    private IFileListener fileListener;

    private String folderPath;

    private String fileMask;

    /**
     * exist, created and modified select which event kinds the loop may fire; only the
     * six-argument constructor sets them, so with the three-argument one all stay false and no
     * event is ever fired.
     */
    private boolean exist;

    private boolean created;

    private boolean modified;

    /**
     * Set by getFiles when the mask ends in .* but not *.*; the filter then tests only the part of
     * a name before its first dot.
     */
    private boolean anyExtension = false;

    /**
     * Rebuilt from fileMask on every getFiles call.
     */
    private Pattern fileNamePattern = null;

    /**
     * Read by the loop at the top of each pass and before its timed wait.
     */
    private boolean stop;

    /**
     * Consecutive unchanged passes needed before an event fires; it also divides the poll time in
     * computeLoopInternalCheckPeriodMs.
     */
    private int checkFileCountBeforeFire;

    private InternalLoopCheckThread internalThread;

    /**
     * When true, the loop finishes its current pass and then parks in an untimed wait on the
     * thread's monitor until resume notifies it.
     */
    private boolean paused;

    public FileChangedSensor(String folderPath, String fileMask, int checkFileCountBeforeFire) {
        this.folderPath = folderPath;
        this.fileMask = fileMask;
        this.checkFileCountBeforeFire = checkFileCountBeforeFire;
    }

    public FileChangedSensor(String folderPath, String fileMask, boolean exist, boolean created, boolean modified,
            int checkFileCountBeforeFire) {
        super();
        this.folderPath = folderPath;
        this.fileMask = fileMask;
        this.exist = exist;
        this.created = created;
        this.modified = modified;
        this.checkFileCountBeforeFire = checkFileCountBeforeFire;
    }

    /**
     * The loop checks fileListener for null on every pass, so events are fired only while a
     * listener is registered, and one registered after start is picked up on the next pass.
     */
    public void start(long expectedPollTime) {
        long loopInternalCheckPeriodMs = computeLoopInternalCheckPeriodMs(expectedPollTime, checkFileCountBeforeFire);
        LOG.debug("Starting internal loop for FileWatcher: loopInternalCheckPeriodMs={} ms", loopInternalCheckPeriodMs);
        internalThread = new InternalLoopCheckThread(loopInternalCheckPeriodMs);
        internalThread.start();
    }

    // The poll time is divided by (2 * checkFileCountBeforeFire), with a floor of 500 ms
    public static long computeLoopInternalCheckPeriodMs(long pollTime, int checkFileCountBeforeFire) {
        // With a poll time of 10000 ms and a count of 5 the period is 10000 / 10 = 1000 ms; with
        // 2000 ms and a count of 3 it is 333, raised to 500. A count of zero makes the divisor
        // zero and throws ArithmeticException.
        long periodMs = pollTime / (2L * checkFileCountBeforeFire);
        if (periodMs < 500) {
            periodMs = 500;
        }

        return periodMs;
    }

    public void registerFileListener(IFileListener fileListener) {
        this.fileListener = fileListener;
    }

    /**
     * Blocks until the loop thread reaches the untimed wait() of its paused branch; the timed wait
     * between polls reports TIMED_WAITING, not WAITING, so this keeps polling the state while the
     * thread finishes its sleep and pass. The sensor's monitor is held meanwhile, so a concurrent
     * resume waits until this returns.
     */
    public synchronized void pause() {
        paused = true;
        // wait until the thread is waiting
        while (internalThread.getState() != Thread.State.WAITING) {
            ThreadUtils.waitTimeBool(this, 100L);
        }
    }

    public synchronized void resume() {
        // paused is cleared while holding the thread's monitor, the same lock the loop holds when
        // it tests paused and calls wait(), so the wake-up cannot fall between that test and the
        // wait.
        synchronized (internalThread) {
            paused = false;
            internalThread.notify();
        }
    }

    /**
     * Becomes true as soon as pause sets the flag, before the loop thread has actually stopped.
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * The loop exits when it next reads the flag; a paused loop is notified so that it reads it.
     */
    public void stop() {
        stop = true;
        // The notify in resume reaches the loop in either of its waits, so a sleeping loop exits
        // without waiting out the rest of its period.
        resume();
    }

    /**
     * Background thread running the poll loop, sleeping checkPeriod milliseconds between passes.
     */
    class InternalLoopCheckThread extends Thread {

        private long checkPeriod;

        public InternalLoopCheckThread(long checkTime) {
            this.checkPeriod = checkTime;
        }

        @Override
        public void run() {
            // build a change list of files already stored
            HashSet<FileCoach> changeList = new HashSet<FileChangedSensor.FileCoach>();
            // Snapshot coaches get the current last-modified time but a size of zero, so on the
            // first pass any non-empty file looks changed and its counters reset; counting starts
            // with the next pass. Files already present at start are tracked like new ones.
            List<File> files = getFiles();
            for (File file : files) {
                changeList.add(new FileCoach(file, file.lastModified()));
            }

            // loop until stopped
            while (!stop) {

                // read all the files currently in folder
                Set<File> fetchedFiles = new HashSet<File>(getFiles());

                // for each element in changeList, we must see if a file is no more present or if it is still present we
                // must see if it has changed (size or last modified date)
                Iterator<FileCoach> iterator = changeList.iterator();
                // Walking with an explicit iterator lets vanished files be removed from changeList
                // during the walk.
                while (iterator.hasNext()) {
                    FileCoach refFileCoach = iterator.next();
                    File file = refFileCoach.getFile();

                    // the file may not be present anymore
                    if (!fetchedFiles.contains(file)) {
                        // drop the pending events of this file
                        if (fileListener != null && fileListener instanceof FileListener) {
                            ((FileListener) fileListener).clearFileEvents(new FileEvent(FileEvent.TYPE.EXIST, file));
                            ((FileListener) fileListener).clearFileEvents(new FileEvent(FileEvent.TYPE.MODIFIED, file));
                            ((FileListener) fileListener).clearFileEvents(new FileEvent(FileEvent.TYPE.APPEARED, file));
                        }

                        // the file has been deleted, we must remove it from the list
                        iterator.remove();
                        continue;
                    }

                    // The file still exist
                    long currentLastModifiedDate = file.lastModified();
                    long currentSize = file.length();

                    // the file is unchanged since the last check: the counters are increased until the event is fired

                    if (!refFileCoach.isEventAlreadySent() && currentLastModifiedDate == refFileCoach.getLastModifiedTime()
                            && currentSize == refFileCoach.getLastCheckedFileSize()) {
                        // case where the file was created in the folder
                        if (fileListener != null && created) {
                            LOG.debug("FIRE for file {} ??? (current = {})", refFileCoach.getFile(),
                                    refFileCoach.getCountEqualities());

                            // Fires on the checkFileCountBeforeFire-th consecutive stable pass:
                            // with a count of 3 the counter goes 0, 1, 2 and the third stable pass
                            // fires. eventAlreadySent then blocks further APPEARED events for this
                            // coach, even after later changes, until the file vanishes and is
                            // tracked again with a fresh coach.
                            if (refFileCoach.getCountEqualities() == checkFileCountBeforeFire - 1) {
                                LOG.debug("FIRE for file  {} !!!", refFileCoach.getFile());
                                refFileCoach.setEventAlreadySent(true);
                                fileListener.fireFileChanged(new FileEvent(FileEvent.TYPE.APPEARED, file));
                                refFileCoach.setCountEqualities(0);
                            } else {
                                refFileCoach.setCountEqualities(refFileCoach.getCountEqualities() + 1);
                            }
                        }
                    }

                    // Mark the file as modified when its last modified date has increased
                    if (refFileCoach.getLastModifiedTime() < currentLastModifiedDate && fileListener != null && modified) {
                        // This test must run before the reference update below; once time and size
                        // are copied into the coach the change would no longer be visible. The
                        // flag then survives that update, so MODIFIED counting starts on the
                        // following stable passes.
                        refFileCoach.setModified(true);
                    }

                    if (currentLastModifiedDate == refFileCoach.getLastModifiedTime()
                            && currentSize == refFileCoach.getLastCheckedFileSize() && fileListener != null && modified
                            && refFileCoach.isModified()) {

                        // Same pass count as APPEARED but with its own counter; clearing the
                        // modified flag after firing gives one MODIFIED event per burst of
                        // changes.
                        if (refFileCoach.getModifiedCountEqualities() == checkFileCountBeforeFire - 1) {
                            LOG.debug("FIRE for file {} !!!", refFileCoach.getFile());
                            fileListener.fireFileChanged(new FileEvent(FileEvent.TYPE.MODIFIED, file));
                            refFileCoach.setModified(false);
                            refFileCoach.setModifiedCountEqualities(0);
                        } else {
                            refFileCoach.setModifiedCountEqualities(refFileCoach.getModifiedCountEqualities() + 1);
                        }
                    }

                    if (currentLastModifiedDate == refFileCoach.getLastModifiedTime()
                            && currentSize == refFileCoach.getLastCheckedFileSize() && fileListener != null && exist) {
                        // EXIST has no sent flag and its counter restarts at zero after firing, so
                        // a stable file yields an EXIST event every checkFileCountBeforeFire
                        // stable passes: with a count of 3, on passes 3, 6, 9 and so on.
                        if (refFileCoach.getExistCountEqualities() == checkFileCountBeforeFire - 1) {
                            LOG.debug("FIRE for file {} !!!", refFileCoach.getFile());
                            fileListener.fireFileChanged(new FileEvent(FileEvent.TYPE.EXIST, file));
                            refFileCoach.setExistCountEqualities(0);
                        } else {
                            refFileCoach.setExistCountEqualities(refFileCoach.getExistCountEqualities() + 1);
                        }
                    }

                    // update the coach reference
                    if (!(currentLastModifiedDate == refFileCoach.getLastModifiedTime()
                            && currentSize == refFileCoach.getLastCheckedFileSize())) {
                        // Runs after all three checks, so they compare against the previous pass's
                        // values; any change in time or size restarts all three counts.
                        refFileCoach.setLastModifiedTime(currentLastModifiedDate);
                        refFileCoach.setLastCheckedFileSize(currentSize);

                        // reset the counter
                        refFileCoach.setCountEqualities(0);
                        refFileCoach.setModifiedCountEqualities(0);
                        refFileCoach.setExistCountEqualities(0);
                    }

                }

                // we can add the new one in the change list

                for (File fetchedFile : fetchedFiles) {
                    // FileCoach equality uses only the file, so HashSet.add keeps the existing
                    // coach and its counters for a file already tracked; only files not seen
                    // before get a fresh coach.
                    FileCoach fileCoach = new FileCoach(fetchedFile, fetchedFile.lastModified());
                    changeList.add(fileCoach);
                }

                // in this case, the monitored folder is empty: all pending events are cleared
                if (fetchedFiles.size() == 0 && fileListener != null && fileListener instanceof FileListener) {
                    ((FileListener) fileListener).clearFileEvents();
                }

                // Locks the thread object, which is the monitor that resume and stop notify.
                synchronized (this) {
                    if (paused) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // An interrupt while paused ends the thread.
                            return;
                        }
                    } else if (!stop) { // no need to wait before exit
                        try {
                            // Thread.currentThread() is this thread, so this is a timed wait on
                            // the same monitor, which a notify from resume or stop can end early.
                            Thread.currentThread().wait(checkPeriod);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Turns fileMask into a regex on every call and returns the regular files in folderPath whose
     * names match it. The filter adds matches to list itself, and the array returned by listFiles
     * is discarded. If folderPath is not a directory or cannot be listed, listFiles returns null
     * without calling the filter, so the result is empty and the loop treats the folder as empty.
     */
    public List<File> getFiles() {

        // The talend fileMask must be transformed in regex
        // *.csv -> ^.*.csv$

        String fFilemask = fileMask;
        String fFilemaskRegex;
        String fCaseSensitiveStr = "true";

        fFilemaskRegex = fFilemask + "$";

        // A ^ anywhere in the mask suppresses the leading anchor.
        if (!fFilemaskRegex.contains("^")) {
            fFilemaskRegex = "^" + fFilemaskRegex;
        }

        // A mask ending with .* (but not *.*) is matched against the name without its extension, so files without
        // extension are accepted too
        if (fFilemaskRegex.lastIndexOf(".*$") != -1 && fFilemaskRegex.lastIndexOf("*.*$") == -1) {
            // For the mask report.* the regex ^report.*$ becomes ^report$. The name report.old.csv
            // is then tested as report and matches, report with no dot matches, and reports.csv
            // does not. Any other * in the mask is left as a regex quantifier on this path.
            fFilemaskRegex = fFilemaskRegex.substring(0, fFilemaskRegex.length() - 3) + "$";
            anyExtension = true;
        } else {
            Pattern p = Pattern.compile("[*]");
            Matcher m = p.matcher(fFilemaskRegex);

            // For *.csv the regex ^*.csv$ becomes ^.*.csv$; the dot is not escaped and matches any
            // single character. The mask *.* becomes ^.*..*$, which matches any name of at least
            // one character.
            fFilemaskRegex = m.replaceAll(".*");
        }

        // The flag string is fixed to "true", so the pattern is compiled case-sensitively.
        final boolean isCaseSensitive = Boolean.valueOf(fCaseSensitiveStr).booleanValue();

        fileNamePattern = Pattern.compile(fFilemaskRegex);
        if (!isCaseSensitive) {
            fileNamePattern = Pattern.compile(fFilemaskRegex, Pattern.CASE_INSENSITIVE);
        }

        File dir = new File(folderPath);
        final List<File> list = new ArrayList<File>();

        dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                File fileInDir = new File(dir, name);

                // Directories and other non-regular entries are never added to the list.
                if (fileInDir.isFile()) {
                    if (anyExtension) {

                        if (name.contains(".")) {
                            // The pattern is anchored at both ends, so find() here requires the
                            // whole tested string to match.
                            if (fileNamePattern.matcher(name.substring(0, name.indexOf("."))).find()) {
                                list.add(fileInDir);
                            }
                        } else {
                            if (fileNamePattern.matcher(name).find()) {
                                list.add(fileInDir);
                            }
                        }
                    } else {
                        if (fileNamePattern.matcher(name).find()) {
                            list.add(fileInDir);
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }

        });

        return list;
    }

    /**
     * Per-file state for the loop: the reference time and size from the last pass, a counter for
     * each event kind, and the APPEARED-sent and modified flags.
     */
    class FileCoach {

        // ------------------------------------------------------------------------
        // Members
        // ------------------------------------------------------------------------
        private File file;

        private long lastModifiedTime;

        /**
         * Not set by the constructor, so it starts at zero.
         */
        private long lastCheckedFileSize;

        /**
         * Set once APPEARED fires; nothing here clears it, and the coach is discarded only when
         * its file vanishes.
         */
        private boolean eventAlreadySent;

        private int countEqualities;

        private int modifiedCountEqualities;

        private int existCountEqualities;

        /**
         * Set when a newer last-modified time is seen and cleared when MODIFIED fires.
         */
        private boolean isModified;

        // ------------------------------------------------------------------------
        // Constructors
        // ------------------------------------------------------------------------
        public FileCoach(File file, long lastModifiedTime) {
            this.file = file;
            this.lastModifiedTime = lastModifiedTime;
        }

        // ------------------------------------------------------------------------
        // Accessors Getter/Setter
        // ------------------------------------------------------------------------
        public File getFile() {
            return file;
        }

        public long getLastModifiedTime() {
            return lastModifiedTime;
        }

        public void setLastModifiedTime(long lastModifiedTime) {
            this.lastModifiedTime = lastModifiedTime;
        }

        public long getLastCheckedFileSize() {
            return lastCheckedFileSize;
        }

        public void setLastCheckedFileSize(long lastCheckedFileSize) {
            this.lastCheckedFileSize = lastCheckedFileSize;
        }

        public int getCountEqualities() {
            return countEqualities;
        }

        public void setCountEqualities(int countEqualities) {
            this.countEqualities = countEqualities;
        }

        public int getModifiedCountEqualities() {
            return modifiedCountEqualities;
        }

        public void setModifiedCountEqualities(int modifiedCountEqualities) {
            this.modifiedCountEqualities = modifiedCountEqualities;
        }

        public int getExistCountEqualities() {
            return existCountEqualities;
        }

        public void setExistCountEqualities(int existCountEqualities) {
            this.existCountEqualities = existCountEqualities;
        }

        public boolean isModified() {
            return isModified;
        }

        public void setModified(boolean isModified) {
            this.isModified = isModified;
        }

        public boolean isEventAlreadySent() {
            return eventAlreadySent;
        }

        public void setEventAlreadySent(boolean eventAlreadySent) {
            this.eventAlreadySent = eventAlreadySent;
        }

        // ------------------------------------------------------------------------
        // Equals & Hashcode management
        // ------------------------------------------------------------------------
        @Override
        public int hashCode() {
            // Uses only the file, matching equals, so changeList holds at most one coach per file.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((file == null) ? 0 : file.hashCode());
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
            FileCoach other = (FileCoach) obj;
            if (file == null) {
                if (other.file != null)
                    return false;
            } else if (!file.equals(other.file))
                return false;
            return true;
        }

    }

}
