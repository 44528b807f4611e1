package org.talend.remote.jobserver.server.cleaner;

import java.io.File;

/**
 * Filter used before file or dir cleaner clean the file
 */
public interface FileDirCleanerFilter {
    /**
     * Returns if cleaner may clean the file, pre-filter.
     * 
     * @param file
     * @return true if file may be deleted, false otherwise
     *      
     */
    public boolean acceptClean(File file);

    /**
     * Get notified that the file has been really deleted.
     * @param file
     */
    public void confirmClean(File file);
}
