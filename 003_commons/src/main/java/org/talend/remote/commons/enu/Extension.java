package org.talend.remote.commons.enu;

/**
 * Extensions of the launch scripts of a job.
 */
public enum Extension {

    BAT(".bat"),

    SH(".sh");

    private final String suffix;

    private Extension(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return this.suffix;
    }
}
