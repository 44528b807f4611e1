package org.talend.remote.jobserver.commons.message;

import java.util.Date;

/**
 * This message represents informations about an asynchronous job execution.
 */
public abstract class AbstractJobExecutionMessage extends AbstractJobMessage {

    /**
     * Fixed serialization id; changing it makes streams written with the current value fail to
     * deserialize into this class.
     */
    private static final long serialVersionUID = -1500864519444500557L;

    /**
     * The job execution identifier.
     */
    private String idJobExecution;

    /**
     * The start date of the current job execution.
     */
    private Date startDate;

    /**
     * The end date of the current job execution.
     */
    private Date endDate;

    /**
     * The date of this message initialized by this server message construction.
     */
    private Date currentDate = new Date();

    /**
     * Constructor.
     *
     * @param idJob the remote job identifier
     * @param idJobExecution the remote job execution identifier
     */
    public AbstractJobExecutionMessage(String idJob, String idJobExecution) {
        // Start and end dates stay null with this constructor; only the four-argument form sets
        // them.
        super(idJob);
        this.idJobExecution = idJobExecution;
    }

    /**
     * Constructor.
     *
     * @param idJob the remote job identifier
     * @param idJobExecution the remote job execution identifier
     * @param startDate the date when the job execution begins
     * @param endDate the date when the job execution ends
     */
    public AbstractJobExecutionMessage(String idJob, String idJobExecution, Date startDate, Date endDate) {
        super(idJob);
        this.idJobExecution = idJobExecution;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Constructor.
     *
     * @param idJob the remote job identifier
     * @param idJobExecution the remote job execution identifier
     * @param message the inner message field should contain the stacktrace of any exceptions during the processing new
     * messages
     */
    public AbstractJobExecutionMessage(String idJob, String idJobExecution, String message) {
        // The remote action status stays null here; the text goes to the inner message field
        // instead.
        super(idJob, message);
        this.idJobExecution = idJobExecution;
    }

    /**
     * Default constructor.
     */
    public AbstractJobExecutionMessage() {
        // Every field but currentDate is left null, so setters must fill the identifiers.
        super();
    }

    /**
     * Constructor.
     *
     * @param idJob the remote job identifier
     * @param remoteActionStatus the remote action status information
     */
    public AbstractJobExecutionMessage(String idJob, RemoteActionStatus remoteActionStatus) {
        // No execution identifier is set here; setIdJobExecution must supply it if needed.
        super(idJob, remoteActionStatus);
    }

    /**
     * Constructor.
     *
     * @param message the inner message field should contain the stacktrace of any exceptions during the processing new
     * messages
     */
    public AbstractJobExecutionMessage(String message) {
        // Both the job and execution identifiers stay null with this constructor.
        super(null, message);
    }

    public String getIdJobExecution() {
        return this.idJobExecution;
    }

    public void setIdJobExecution(String idJobExecution) {
        this.idJobExecution = idJobExecution;
    }

    @Override
    public String toString() {
        // This class's fields come first, then the parent's text, each entry led by a ", "
        // separator.
        StringBuilder content = new StringBuilder();
        content.append(", startDate=").append(this.startDate);
        content.append(", endDate=").append(this.endDate);
        content.append(", idJobExecution=").append(this.idJobExecution);
        content.append(super.toString());
        return content.toString();
    }

    /**
     * Returns the stored Date itself, so changing the returned object changes this message.
     */
    public Date getStartDate() {
        return this.startDate;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    /**
     * Stamped once when the object is created and never reassigned in this class.
     */
    public Date getCurrentDate() {
        return this.currentDate;
    }

}
