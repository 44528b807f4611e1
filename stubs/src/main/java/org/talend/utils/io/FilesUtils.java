// Stand-in for the maker's utils library class of the same name, written from its callers in this project.
package org.talend.utils.io;

import java.io.File;

import org.talend.utils.sugars.ReturnCode;

/**
 * Folder helpers.
 */
public final class FilesUtils {

    private FilesUtils() {
    }

    public static ReturnCode createFoldersIfNotExists(String path) {
        return createFoldersIfNotExists(path, false);
    }

    /**
     * Creates the folder at path, or the folder that holds it when pathIsFile.
     */
    public static ReturnCode createFoldersIfNotExists(String path, boolean pathIsFile) {
        File folder = pathIsFile ? new File(path).getAbsoluteFile().getParentFile() : new File(path);
        if (folder == null || folder.isDirectory() || folder.mkdirs() || folder.isDirectory()) {
            return new ReturnCode(true, null);
        }
        return new ReturnCode(false, "Can't create the folder " + folder.getAbsolutePath());
    }

    /**
     * Deletes the folder's content, and the folder itself when deleteFolder.
     */
    public static void deleteFolder(File folder, boolean deleteFolder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteFolder(child, true);
                } else {
                    child.delete();
                }
            }
        }
        if (deleteFolder) {
            folder.delete();
        }
    }
}
