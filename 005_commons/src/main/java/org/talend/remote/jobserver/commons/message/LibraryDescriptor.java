package org.talend.remote.jobserver.commons.message;

import java.io.Serializable;

/**
 * A library of a job, known by its file name and CRC; the server caches libraries under this pair.
 */
public class LibraryDescriptor implements Serializable {

    private static final long serialVersionUID = 5023958377014578624L;

    private String name;

    private long crc;

    public LibraryDescriptor(String name, long crc) {
        this.name = name;
        this.crc = crc;
    }

    public String getName() {
        return this.name;
    }

    public long getCrc() {
        return this.crc;
    }

    @Override
    public String toString() {
        return name + " (" + crc + ")";
    }
}
