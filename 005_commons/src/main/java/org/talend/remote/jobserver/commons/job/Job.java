package org.talend.remote.jobserver.commons.job;

import java.util.Map;
import java.util.Properties;

import org.talend.remote.jobserver.commons.IReadableJob;
import org.talend.remote.jobserver.commons.IWritableJob;

/**
 * Simple bean to define the Job interface. Bean used has data model only. If not setting an attribute, return null.
 * 
 * 
 */
public class Job implements IReadableJob, IWritableJob {

    public JOB_STATE jobState;

    private int percentDeployed;

    private String id;

    private String parentId;

    public String archiveFilePath;

    private String name;

    private String projectName;

    private Map<String, String> contextPrms;

    /**
     * Nothing is checked here, so null ids, paths or state are stored as given.
     */
    public Job(String id, String parentId, String archiveFilePath, String name, String projectName, JOB_STATE jobState) {
        this.id = id;
        this.parentId = parentId;
        this.archiveFilePath = archiveFilePath;
        this.name = name;
        this.projectName = projectName;
        this.jobState = jobState;
    }

    private static final String ID = "id";

    private static final String PARENT_ID = "parentId";

    private static final String NAME = "name";

    private static final String PROJECT_NAME = "projectName";

    private static final String ARCHIVE_FILE_PATH = "archiveFilePath";

    private static final String STATE = "jobState";

    /**
     * Rebuilds a job saved with {@link #getProperties()}; a missing id or state throws.
     */
    public Job(Properties properties) {
        this(properties.getProperty(ID), properties.getProperty(PARENT_ID), properties.getProperty(ARCHIVE_FILE_PATH),
                properties.getProperty(NAME), properties.getProperty(PROJECT_NAME),
                JOB_STATE.valueOf(properties.getProperty(STATE)));
        if (this.id == null) {
            throw new IllegalArgumentException("No job id in the properties");
        }
    }

    /**
     * The job's id, parent id, name, project, archive path and state, as {@link #Job(Properties)} reads them.
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        putIfNotNull(properties, ID, id);
        putIfNotNull(properties, PARENT_ID, parentId);
        putIfNotNull(properties, NAME, name);
        putIfNotNull(properties, PROJECT_NAME, projectName);
        putIfNotNull(properties, ARCHIVE_FILE_PATH, archiveFilePath);
        putIfNotNull(properties, STATE, jobState == null ? null : jobState.name());
        return properties;
    }

    private static void putIfNotNull(Properties properties, String key, String value) {
        if (value != null) {
            properties.setProperty(key, value);
        }
    }

    /**
     * State starts at UNKNOWN so the isJob* checks work; name, paths and context parameters stay
     * null and percentDeployed stays 0.
     */
    public Job(String idJob) {
        this.id = idJob;
        this.jobState = JOB_STATE.UNKNOWN;
    }

    @Override
    public boolean isJobDeployed() {
        // These three checks delegate to jobState, which must not be null when they are called.
        return this.jobState.isDeployed();
    }

    @Override
    public boolean isJobDeployFailed() {
        return this.jobState.isDeployFailed();
    }

    @Override
    public boolean isJobDeploying() {
        return this.jobState.isDeploying();
    }

    @Override
    public int getPercentDeployed() {
        return percentDeployed;
    }

    @Override
    public void setJobState(JOB_STATE jobState) {
        this.jobState = jobState;
    }

    @Override
    public void setPercentDeployed(int percentDeployed) {
        this.percentDeployed = percentDeployed;
    }

    @Override
    public void setArchiveFilePath(String archiveFilePath) {
        this.archiveFilePath = archiveFilePath;
    }

    /**
     * Gets the value of the archiveFilePath property.
     * 
     * @return possible object is {@link String }
     * 
     */
    @Override
    public String getArchiveFilePath() {
        return this.archiveFilePath;
    }

    /**
     * Returns the value of the Id property.
     * 
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the Name property.
     * 
     */
    @Override
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Returns the value of the Name property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the value of the ProjectName property.
     * 
     * @param projectName the project name
     * 
     */
    public void setProjectName(final String projectName) {
        this.projectName = projectName;
    }

    /**
     * Returns the value of the ProjectName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProjectName() {
        return this.projectName;
    }

    /**
     * Getter for contextPrms.
     * 
     * @return the contextPrms
     */
    @Override
    public Map<String, String> getContextPrms() {
        return this.contextPrms;
    }

    @Override
    public void setContextPrms(final Map<String, String> contextPrms) {
        this.contextPrms = contextPrms;
    }

    /**
     * Getter for parentId.
     * 
     * @return the parentId
     */
    public String getParentId() {
        return this.parentId;
    }

    @Override
    public String toString() {
        // parentId and contextPrms are not part of this string.
        return "id=" + id + ", name = " + this.name + ", projectName = " + this.projectName + ", jobState = " + this.jobState + ", percentDeployed = " + this.percentDeployed + ", archiveFilePath = "
                + this.archiveFilePath;
    }

}
