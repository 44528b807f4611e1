package org.talend.remote.jobserver.server;

import java.util.List;

import org.talend.remote.jobserver.server.jobexecution.JobExecutionProperties;

/**
 * The name follows the JMX standard MBean rule of class name plus "MBean", so these methods are
 * the ones TalendJobServer exposes when registered under BEAN_NAME.
 */
public interface TalendJobServerMBean {
	
	/**
	 * Name of the MBean to register to the <code>MBeanServer</code>
	 */
	String BEAN_NAME="TalendAgent:type=Talend Job Server";	
	
    /**
     * Stops the monitoring server, the file server and the command server. 
     */
    void stop();
    
    /**
     * @return a list of all properties needed to display and filter the list of current running executions.
     */
    List<JobExecutionProperties> getRunningExecutions();

    /**
     * @return the list of jobs which have shutdown, must return only named sub items (no absolute path).
     */
    String[] getArchiveJobs();

    /**
     * @return the list of jobs which are currently in the repository, must return only named sub items (no absolute path).
     */
    String[] getRepositoryEntries();

    /**
     * @return the list of jobs which are currently in the logs repository, must return only named sub items (no absolute path).
     */
    String[]  getExecutionLogEntries();
}
