/*
 * Manager that builds client-side executions and creates unknown jobs in getJob.
 */
package org.talend.remote.jobserver.commons;

public class JobsManagerClientSide extends AbstractJobsManager {

    @Override
    public boolean isClientSide() {
        return true;
    }

}
