package org.talend.remote.jobserver.commons.event;

import java.io.Serializable;

/**
 * Encapsulates the configuration of a {@code FileListener} called.
 *
 */
public class FileListenerConfig implements Serializable {

    /**
     * Kept fixed so that serialized configs still deserialize after other changes to this class.
     */
    private static final long serialVersionUID = -9011991325449253691L;

    /** identifier of the trigger in REPOSITORY */
    private int idTrigger;

    /** identifier of the related mask item defined in trigger in REPOSITORY */
    private int idTriggerFileMask;

    private String folderPath;

    private String fileMask;

    private boolean exist;

    private boolean created;

    private boolean modified;

    private long checkTime;

    /**
     * 
     * Constructs a new FileListenerConfig object.
     *
     * @param idTrigger1
     * @param idTriggerFileMask1
     * @param folderPath1
     * @param fileMask1
     * @param checkTime1
     * @param exist1
     * @param created1
     * @param modified1
     */
    public FileListenerConfig(final int idTrigger1, final int idTriggerFileMask1, final String folderPath1, final String fileMask1, final long checkTime1, final boolean exist1, boolean created1,
            boolean modified1) {
        // The order is checkTime and then the three flags; every value is stored as given with no
        // checks, nulls included.
        super();
        this.idTrigger = idTrigger1;
        this.idTriggerFileMask = idTriggerFileMask1;
        this.folderPath = folderPath1;
        this.fileMask = fileMask1;
        this.checkTime = checkTime1;
        this.exist = exist1;
        this.created = created1;
        this.modified = modified1;
    }

    /**
     * Getter for exist.
     * 
     * @return the exist
     */
    public boolean isExist() {
        return this.exist;
    }

    /**
     * Sets the exist.
     * 
     * @param exist the exist to set
     */
    public void setExist(final boolean exist) {
        this.exist = exist;
    }

    /**
     * Getter for created.
     * 
     * @return the created
     */
    public boolean isCreated() {
        return this.created;
    }

    /**
     * Sets the created.
     * 
     * @param created the created to set
     */
    public void setCreated(final boolean created) {
        this.created = created;
    }

    /**
     * Getter for modified.
     * 
     * @return the modified
     */
    public boolean isModified() {
        return this.modified;
    }

    /**
     * Sets the modified.
     * 
     * @param modified the modified to set
     */
    public void setModified(final boolean modified) {
        this.modified = modified;
    }

    /**
     * Getter for idTrigger.
     * 
     * @return the idTrigger
     */
    public int getIdTrigger() {
        return idTrigger;
    }

    /**
     * Getter for idTriggerFileMask.
     * 
     * @return the idTriggerFileMask
     */
    public int getIdTriggerFileMask() {
        return idTriggerFileMask;
    }

    /**
     * Getter for folderPath.
     * 
     * @return the folderPath
     */
    public String getFolderPath() {
        return this.folderPath;
    }

    /**
     * Getter for fileMask.
     * 
     * @return the fileMask
     */
    public String getFileMask() {
        return this.fileMask;
    }

    /**
     * Getter for checkTime.
     * 
     * @return the checkTime
     */
    public long getCheckTime() {
        return this.checkTime;
    }

    
    /**
     * Identity rests on idTriggerFileMask alone. Two configs for the same mask item are equal even
     * when folder, mask, flags or check time differ, so use checkEqualsWith to compare every
     * field.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + idTriggerFileMask;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileListenerConfig other = (FileListenerConfig) obj;
        if (idTriggerFileMask != other.idTriggerFileMask)
            return false;
        return true;
    }

    /**
     * checks values passed as argument to define if the others fields are all equal.
     *  
     * @param other
     * @return
     */
    public boolean checkEqualsWith(FileListenerConfig other) {
        // Compares every field, and two null paths or two null masks count as equal. Unlike
        // equals, other must not be null, or a NullPointerException follows.
        if (checkTime != other.checkTime)
            return false;
        if (fileMask == null) {
            if (other.fileMask != null)
                return false;
        } else if (!fileMask.equals(other.fileMask))
            return false;
        if (exist != other.exist)
            return false;
        if (created != other.created)
            return false;
        if (modified != other.modified)
            return false;
        if (folderPath == null) {
            if (other.folderPath != null)
                return false;
        } else if (!folderPath.equals(other.folderPath))
            return false;
        if (idTrigger != other.idTrigger)
            return false;

        if (idTriggerFileMask != other.idTriggerFileMask)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "FileListenerConfig [idTrigger=" + idTrigger + ", idTriggerFileMask=" + idTriggerFileMask + ", folderPath=" + folderPath + ", fileMask=" + fileMask + ", exist=" + exist + ", created="
                + created + ", modified=" + modified + ", checkTime=" + checkTime + "]";
    }

}
