package org.talend.remote.jobserver.commons.utils.io;

import java.io.IOException;

/**
 * Base of the archive extractors: tracks the entry being extracted for the progress of a deployment.
 */
public abstract class AbstractUnarchiver {

    private volatile long currentEntryIndex;

    private long entriesCount = -1;

    public abstract long countEntries() throws IOException;

    public abstract void unarchive() throws IOException;

    protected void setCurrentEntryIndex(long currentEntryIndex) {
        this.currentEntryIndex = currentEntryIndex;
    }

    /**
     * The share of the entries already extracted, from 0 to 100; the entries are counted on the first call.
     */
    public int getPercentUnarchived() throws IOException {
        if (entriesCount < 0) {
            entriesCount = countEntries();
        }
        if (entriesCount == 0) {
            return 100;
        }
        return (int) Math.min(100, currentEntryIndex * 100 / entriesCount);
    }

    /**
     * The number of folders and file names in the path, e.g. 3 for "/a/b/c.txt".
     */
    protected int getFilePathDepth(String filePath) {
        int depth = 0;
        for (String part : filePath.split("[/\\\\]")) {
            if (!part.isEmpty()) {
                depth++;
            }
        }
        return depth;
    }
}
