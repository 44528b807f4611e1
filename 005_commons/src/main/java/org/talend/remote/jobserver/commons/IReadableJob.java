package org.talend.remote.jobserver.commons;

import java.util.Map;

/**
 * Interface used to read values status for the job and read information of the jobs
 * 
 * All the methods of this interface try to get the status of the values
 */
public interface IReadableJob {

    /**
     * Give the status of the deployment of the job
     * 
     * @return
     */
    boolean isJobDeployed();

    /**
     * true if the deployment of the job has failed
     * 
     * @return
     */
    boolean isJobDeployFailed();

    /**
     * true if the job is being deployed
     * 
     * @return
     */
    boolean isJobDeploying();

    /**
     * give the current percentage of the deployment
     * 
     * @return
     */
    int getPercentDeployed();

    /**
     * return the path to the archive
     * 
     * @return
     */
    String getArchiveFilePath();

    /**
     * Give the context parameters of the job
     * 
     * @return
     */
    Map<String, String> getContextPrms();

}
