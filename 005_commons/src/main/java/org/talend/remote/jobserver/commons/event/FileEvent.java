/*
 * A serializable value describing a file change, usable in hash sets: equals compares the enum
 * type by identity and the file with File.equals, and hashCode combines the same two fields, each
 * null counting as 0.
 */
package org.talend.remote.jobserver.commons.event;

import java.io.File;
import java.io.Serializable;

/**
 * A change seen on a listened file. Two events are equal when they have the same type and file.
 */
public class FileEvent implements Serializable {

    private static final long serialVersionUID = -2409372861734092735L;

    public enum TYPE {
        EXIST,
        MODIFIED,
        APPEARED
    }

    private final TYPE type;

    private final File file;

    public FileEvent(TYPE type, File file) {
        this.type = type;
        this.file = file;
    }

    public TYPE getType() {
        return this.type;
    }

    public File getFile() {
        return this.file;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileEvent)) {
            return false;
        }
        FileEvent other = (FileEvent) obj;
        return this.type == other.type && (this.file == null ? other.file == null : this.file.equals(other.file));
    }

    @Override
    public int hashCode() {
        // A null type and a null file give 0; File's equals and hashCode work on the path, so two
        // File objects for the same path match.
        return 31 * (type == null ? 0 : type.hashCode()) + (file == null ? 0 : file.hashCode());
    }

    @Override
    public String toString() {
        return type + " " + file;
    }
}
