package org.talend.remote.jobserver.commons.constants;

/**
 * Used in the HTTP transfert of jobs.
 *
 */
public enum JOB_TRANSFER {

    ID_JOB;
}
