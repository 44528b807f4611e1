/*
 * Manager that builds server-side executions and returns null for unknown jobs.
 */
package org.talend.remote.jobserver.commons;

public class JobsManagerServerSide extends AbstractJobsManager {

    @Override
    public boolean isClientSide() {
        return false;
    }

}
