package org.talend.remote.jobserver.server;

public class JobFileProperties {
    
    private String id;
    private String filePath;
    private String projectName;
    private String jobName;
    private String checksumArchive;
    private String parentId;
    
    public JobFileProperties(String id, String parentId, String projectName, String jobName, String filePath, String checksumArchive) {
        super();
        this.id = id;
        this.parentId = parentId;
        this.filePath = filePath;
        this.projectName = projectName;
        this.jobName = jobName;
        this.checksumArchive = checksumArchive;
    }
    /**
     * Gets the filePath.
     * 
     * @return the filePath.
     */
    public String getFilePath() {
        return this.filePath;
    }
    /**
     * Gets the id.
     * 
     * @return the id.
     */
    public String getId() {
        return this.id;
    }
    
    /**
     * Gets the jobName.
     * 
     * @return the jobName.
     */
    public String getJobName() {
        return this.jobName;
    }
    
    /**
     * Gets the projectName.
     * 
     * @return the projectName.
     */
    public String getProjectName() {
        return this.projectName;
    }
    
    /**
     * Gets the checksum_archive ID.
     * 
     * @return the checksum_archive ID.
     */
    public String getChecksumArchive() {
        return this.checksumArchive;
    }
    
    /**
     * Gets the parentId.
     * 
     * @return the parentId.
     */
    public String getParentId() {
        return this.parentId;
    }
}
