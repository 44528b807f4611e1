package org.talend.remote.jobserver.commons.job;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.apache.log4j.Logger;

/**
 * Manages the reading of jobs logs
 * 
 * 
 */
public abstract class AbstractJobLogsReader {

    /** Read buffer size: 64k chars */
    private static final int MAX_PACKET_SIZE = 64 * 1024;

    private static Logger log = Logger.getLogger(AbstractJobLogsReader.class);

    public static final String LOG_EXT = ".log";
    
    private static final String EMPTY_STRING = "";

    private BufferedReader reader;

    // use the Job Execution ID to store the Job logs
    private String jobExecutionId;

    private long readDataCount;

    private READ_WRITE_MODE readWriteMode;

    /**
     * Constructor: opens the log file associated to the job run, if it exists.
     * 
     * @param jobExecutionId the job execution ID.
     */
    public AbstractJobLogsReader(String jobExecutionId) {
        // Starts in KEEP_OPENED, which opens the file at offset 0 if it already exists; otherwise
        // the handle is opened on a later read.
        this.jobExecutionId = jobExecutionId;
        // defines the default state of this
        setReadWriteMode(READ_WRITE_MODE.KEEP_OPENED);
    }

    /**
     * Opens a reading handle on the log file if it exists and is readable.
     * 
     * @param filePath the value used to build the complete file path.
     * @param skip the handle starts at this position
     * @throws IOException
     */
    private void createReadHandle(final String filePath, final long skip) throws IOException {
        // A missing or unreadable file leaves reader null, so callers get empty content rather
        // than an error.
        String completeFilePath = buildCompleteFilePath(filePath);
        File file = new File(completeFilePath);
        if (file.exists()) {
            if (file.canRead()) {
                FileInputStream input = new FileInputStream(file.getAbsolutePath());
                // Skip counts bytes, the same unit as readDataCount, so a reopened file
                // resumes after what was already returned.
                input.skip(skip);
                this.reader = new BufferedReader(new InputStreamReader(input));
                this.readDataCount = skip;
            } else {
                log.warn("Can't read the file '" + completeFilePath + "' caused by unsufficient rights");
            }
        }
    }
    
    protected abstract String buildCompleteFilePath(final String filePath);

    /**
     * Reads the log file.
     * 
     * @return the content read.
     * @throws IOException
     * @throws FileNotFoundException
     */
    public synchronized String getUnretrievedContent() throws IOException {
        StringWriter sw = new StringWriter();

        // Reopens at readDataCount when no handle exists yet, for example when the file appeared
        // after construction, or in OPEN_AND_CLOSE, where every call opens its own handle.
        if (!isReaderInitialized() || readWriteMode == READ_WRITE_MODE.OPEN_AND_CLOSE) {
            createReadHandle(jobExecutionId, readDataCount);
        }

        if (isReaderInitialized()) {
            char[] buffer = new char[MAX_PACKET_SIZE];
            int n = 0;
            while (-1 != (n = reader.read(buffer))) {
                sw.write(buffer, 0, n);
            }
            // Adds the bytes of the characters read in this call, the unit of the file length;
            // 70,000 ASCII characters spread over two buffer fills adds 70,000.
            this.readDataCount += sw.toString().getBytes().length;
            
            if (readWriteMode == READ_WRITE_MODE.OPEN_AND_CLOSE) {
                closeReadHandle();
            }

            return sw.toString();
        } else {
            return EMPTY_STRING;
        }
    }

    /**
     * Sets the read mode and opens or closes the read handle accordingly.
     * 
     * @param readWriteMode the readWriteMode to set
     */
    public void setReadWriteMode(final READ_WRITE_MODE readWriteMode) {
        // Also runs when the mode is unchanged but no handle is open, so a repeated call retries
        // the open. KEEP_OPENED reopens after what was already read.
        if (readWriteMode != this.readWriteMode || !isReaderInitialized()) {
            this.readWriteMode = readWriteMode;
            
            try {
                if (readWriteMode == READ_WRITE_MODE.KEEP_OPENED) {
                    closeReadHandle();
                    createReadHandle(jobExecutionId, readDataCount);
                } else if (readWriteMode == READ_WRITE_MODE.OPEN_AND_CLOSE) {
                    closeReadHandle();
                } else {
                    throw new IllegalArgumentException("AbstractJobLogsReader.setReadWriteMode(..): case not found");
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Closes the read handle associated to this command.
     * 
     * @throws IOException
     */
    public void closeReadHandle() throws IOException {
        if (isReaderInitialized()) {
            this.reader.close();
            this.reader = null;
        }
    }

    public boolean isReadyToBeReleased() {
        File file = new File(buildCompleteFilePath(jobExecutionId));
        // Releasable once readDataCount reaches the file length, or when the file does not exist.
        if (file.exists() && readDataCount < file.length()) {
            return false;
        }
        return true;
    }

    public boolean isReaderInitialized() {
        return reader != null;
    }
    
}
