/*
 * Lists the deployment states of a job; each predicate below tests for one state, and UNKNOWN,
 * TRANSFERRING and READY_TO_DEPLOY answer false to all three.
 */
package org.talend.remote.jobserver.commons.job;

public enum JOB_STATE {
    UNKNOWN(0), TRANSFERRING(1), READY_TO_DEPLOY(2), DEPLOYING(3), DEPLOYFAILED(4), READY_TO_RUN(5);

    @SuppressWarnings("unused")
    private int order;
    
    JOB_STATE(int order) {
        this.order = order;
    }
    
    /**
     * Says if the job is ready to run.
     * 
     * @return true for READY_TO_RUN
     */
    public boolean isDeployed() {
        // Only READY_TO_RUN counts as deployed, so READY_TO_DEPLOY returns false.
        return this == JOB_STATE.READY_TO_RUN;
    }
    
    public boolean isDeploying() {
        return this == JOB_STATE.DEPLOYING;
    }

    public boolean isDeployFailed() {
        return this == JOB_STATE.DEPLOYFAILED;
    }
}
