/*
 * Marks the execution as server side, so releasing it also waits for its output and resuming-log
 * handles, or for the long limit.
 */
package org.talend.remote.jobserver.commons;

import org.talend.remote.jobserver.commons.job.Job;

public class JobExecutionServerSide extends JobExecution {

    public JobExecutionServerSide(Job job) {
        super(job);
    }

    public JobExecutionServerSide(Job job, String idJobExecution) {
        super(job, idJobExecution);
    }

    public JobExecutionServerSide(String user, Job job) {
        super(user, job);
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

}
