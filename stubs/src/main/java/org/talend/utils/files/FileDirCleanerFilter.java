// Stand-in for the maker's utils library interface FileDirCleanerFilter, written from its callers in this project.
package org.talend.utils.files;

import java.io.File;

/**
 * Asked by {@link FileDirCleaner} just before it deletes an entry.
 */
public interface FileDirCleanerFilter {

    /**
     * @return true if the entry may be deleted, false to keep it
     */
    boolean acceptClean(File fileDir);
}
