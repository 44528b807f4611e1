/*
 * Holds four values fixed at construction and returns them through getters. The Date passed in is
 * kept and returned as the same object. toString joins all four into one line.
 */
package org.talend.remote.jobserver.server.jobexecution;

import java.io.Serializable;
import java.util.Date;

/**
 * What the monitoring view shows of a running execution; it crosses JMX, so it is serializable.
 */
public class JobExecutionProperties implements Serializable {

    /**
     * A fixed serial version, so an instance serialized on one side of the JMX link reads back on
     * the other only while both sides keep this number.
     */
    private static final long serialVersionUID = 2281409542380347816L;

    private final String jobExecutionId;

    private final String jobName;

    private final String projectName;

    private final Date startDate;

    public JobExecutionProperties(String jobExecutionId, String jobName, String projectName, Date startDate) {
        this.jobExecutionId = jobExecutionId;
        this.jobName = jobName;
        this.projectName = projectName;
        this.startDate = startDate;
    }

    public String getJobExecutionId() {
        return jobExecutionId;
    }

    public String getJobName() {
        return jobName;
    }

    public String getProjectName() {
        return projectName;
    }

    public Date getStartDate() {
        return startDate;
    }

    @Override
    public String toString() {
        // Null fields print as the text null; e.g. id e1, job J, project P gives "e1 (job J,
        // project P, started <date>)".
        return jobExecutionId + " (job " + jobName + ", project " + projectName + ", started " + startDate + ")";
    }
}
