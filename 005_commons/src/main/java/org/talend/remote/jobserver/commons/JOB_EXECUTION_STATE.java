/*
 * Lists the states an execution can be in and groups them into stopped and running. NOT_FOUND and
 * SERVER_UNREACHABLE are neither, and JobExecution.isJobEnded treats everything not running as
 * ended.
 */
package org.talend.remote.jobserver.commons;

import java.io.Serializable;

/**
 * The state of a running job
 * 
 */
public enum JOB_EXECUTION_STATE implements Serializable {
    NOT_FOUND,
    UNABLE_TO_RUN,
    RUNNING, // running
    STOPPED,
    KILLED,
    ENDED_WITH_ERROR,
    SERVER_UNREACHABLE,
    KILLING;

    public boolean isUnableToRun() {
        return this == JOB_EXECUTION_STATE.UNABLE_TO_RUN;
    }

    public boolean isStopped() {
        return this == JOB_EXECUTION_STATE.UNABLE_TO_RUN || this == JOB_EXECUTION_STATE.STOPPED
                || this == JOB_EXECUTION_STATE.ENDED_WITH_ERROR || this == JOB_EXECUTION_STATE.KILLED;
    }

    public boolean isStoppedWithError() {
        return this == JOB_EXECUTION_STATE.ENDED_WITH_ERROR;
    }

    public boolean isRunning() {
        // KILLING counts as running, so an execution being killed is not yet ended.
        return this == JOB_EXECUTION_STATE.RUNNING || this == JOB_EXECUTION_STATE.KILLING;
    }
}
