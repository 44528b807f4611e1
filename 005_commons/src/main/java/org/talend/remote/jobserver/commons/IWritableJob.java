package org.talend.remote.jobserver.commons;

import java.util.Map;

import org.talend.remote.jobserver.commons.job.JOB_STATE;

/**
 * Interface used to give new deploy status of the job
 * 
 */
public interface IWritableJob extends IReadableJob {

    /**
     * @param percentDeployed the current percentage of the deployment
     */
    void setPercentDeployed(int percentDeployed);

    /**
     * @param jobState the jobState to set
     */
    void setJobState(JOB_STATE jobState);

    /**
     * @param archiveFilePath the archiveFilePath to set
     */
    void setArchiveFilePath(String archiveFilePath);

    /**
     * @param name the name to set
     */
    void setName(String name);

    /**
     * Set the param context of the job
     * 
     * @param contextPrms
     */
    void setContextPrms(Map<String, String> contextPrms);
}
