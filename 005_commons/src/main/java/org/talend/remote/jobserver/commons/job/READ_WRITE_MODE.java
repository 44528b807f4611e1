package org.talend.remote.jobserver.commons.job;

/**
 * Both setReadWriteMode methods handle only these two values and throw for any other.
 */
public enum READ_WRITE_MODE {
    /** The handles (R and W) are kept open between calls. */
    KEEP_OPENED,
    /** The handles (R and W) are opened and closed for each read or write. */
    OPEN_AND_CLOSE;
}
