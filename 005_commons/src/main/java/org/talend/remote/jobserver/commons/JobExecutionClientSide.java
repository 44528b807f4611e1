/*
 * Marks the execution as client side, so releasing it depends only on time since queueing and
 * never opens output or log handles.
 */
package org.talend.remote.jobserver.commons;

import org.talend.remote.jobserver.commons.job.Job;

public class JobExecutionClientSide extends JobExecution {

    public JobExecutionClientSide(Job job) {
        super(job);
    }

    public JobExecutionClientSide(Job job, String idJobExecution) {
        super(job, idJobExecution);
    }

    public JobExecutionClientSide(String user, Job job) {
        super(user, job);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }
}
