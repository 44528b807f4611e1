package org.talend.remote.jobserver.commons.job;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.talend.remote.jobserver.commons.config.JobServerConfiguration;
import org.talend.utils.io.FilesUtils;
import org.talend.utils.sugars.ReturnCode;

/**
 * Manages the reading and writing of jobs logs.
 * 
 * 
 */
public class JobOutputManager {

    /** Read buffer size: 64k chars */
    private static final int MAX_PACKET_SIZE = 64 * 1024;

    private static Logger log = Logger.getLogger(JobOutputManager.class);

    private static final String LOG_EXT = ".log";

    private FileWriter writer;

    private BufferedReader reader;

    private READ_WRITE_MODE readWriteMode;

    // use the Job Execution ID to store the Job logs
    private String jobExecutionId;

    private long writeDataCount;

    private long readDataCount;

    /**
     * Shared by all instances; the first reader close and every tenth after it write the sizes of
     * the open-handle maps to the trace file.
     */
    private static int closeCounter;

    /**
     * Counts the instances created. Each trace row is tagged with its value at write time, not
     * with the number of the instance that wrote it.
     */
    private static int id = 0;

    // enabled when the "traceFileHandles.dirPath" system property points to an existing folder
    static boolean traceFileHandlesEnabled = false;
    
    /**
     * Created only when tracing is on; they map each open handle to its path so a close can be
     * matched with its open.
     */
    private static Map<Reader, String> readerToPath;

    private static Map<Writer, String> writerToPath;

    private static FileWriter logsReadWrite = null;

    static {
        // Tracing is enabled only if the property is non-empty and the folder exists after the
        // attempt to create it; a failed create is logged and the existence check still runs.
        String optionKey = "traceFileHandles.dirPath";
        String traceFileHandlesEnabledStr = System.getProperty(optionKey);
        if(traceFileHandlesEnabledStr!=null && traceFileHandlesEnabledStr.length()>0) {
            ReturnCode returnCode = FilesUtils.createFoldersIfNotExists(traceFileHandlesEnabledStr);
            if(!returnCode.isOk()) {
                log.error(returnCode.getMessage());
            }
            if(traceFileHandlesEnabledStr!=null && new File(traceFileHandlesEnabledStr).exists()) {
                traceFileHandlesEnabled = true;
                log.debug("System property \""+optionKey+"\"='" + traceFileHandlesEnabledStr+"' => traceFileHandles enabled");
            }
        }
        if(traceFileHandlesEnabled) {
            log.warn("Traces on file handles are enabled, but they shouldn't be enabled in PRODUCTION, except for debugging !");
            readerToPath = Collections.synchronizedMap(new HashMap<Reader, String>());
            writerToPath = Collections.synchronizedMap(new HashMap<Writer, String>());
            try {
                // One CSV file per class load, named with the load time in milliseconds; each row
                // is id;absolute path;file name;action.
                String filePath = traceFileHandlesEnabledStr+"/logsReadWrite_"+System.currentTimeMillis()+".csv";
                log.info("Tracing file handles in the file '"+filePath+"'");
                logsReadWrite = new FileWriter(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                traceFileHandlesEnabled = false;
            }
        } else {
            log.info("System property \""+optionKey+"\" has the value '" +traceFileHandlesEnabledStr+"', traceFileHandles will be disabled.");
        }
    }

    /**
     * These zero-length arrays serve only as monitors. Reads and writes lock separately, so a slow
     * read does not block a writer.
     */
    private byte[] readerLock = new byte[0];

    private byte[] writerLock = new byte[0];

    /**
     * Constructor: creates or opens, if already exists, the log file associated to the job run.
     * 
     * @param jobExecutionId the job execution ID.
     */
    public JobOutputManager(final String jobExecutionId) throws IOException {
        id++;
        this.jobExecutionId = jobExecutionId;
        // defines the default state of this
        setReadWriteMode(READ_WRITE_MODE.KEEP_OPENED);
    }

    /**
     * Creates the reader handle after making sure the folders that contain the file exist.
     * 
     * @param jobExecutionId the current job execution id
     * @throws IOException
     * @throws FileNotFoundException
     */
    private void createReaderHandleFromJobExecId(final String jobExecutionId) throws IOException, FileNotFoundException {
        String filePath = buildFilePath(jobExecutionId);
        // Parent folders are created first; if that fails, no handle is opened and reader stays as
        // it was.
        ReturnCode createFoldersIfNotExistsResult = FilesUtils.createFoldersIfNotExists(filePath, true);
        if(createFoldersIfNotExistsResult.isOk()) {
            createReaderHandle(filePath, readDataCount);
        } else {
            log.error(createFoldersIfNotExistsResult.getMessage());
        }
    }

    /**
     * Creates the writer handle after making sure the folders that contain the file exist.
     * 
     * @param jobExecutionId the current job execution id
     * @throws IOException
     * @throws FileNotFoundException
     */
    private void createWriterHandleFromJobExecId(final String jobExecutionId) throws IOException, FileNotFoundException {
        String filePath = buildFilePath(jobExecutionId);
        ReturnCode createFoldersIfNotExistsResult = FilesUtils.createFoldersIfNotExists(filePath, true);
        if(createFoldersIfNotExistsResult.isOk()) {
            createWriterHandle(filePath);
        } else {
            log.error(createFoldersIfNotExistsResult.getMessage());
        }
    }

    /**
     * Opens a writing handle in append mode on the given file.
     * 
     * @param filePath the current file path
     * @throws IOException
     */
    private void createWriterHandle(final String filePath) throws IOException {
        synchronized (writerLock) {
            File file = new File(filePath);
            if (file.exists()) {
                // Seeds writeDataCount with the size of the existing file, so hasBeenFlushed also
                // counts content written before this handle opened.
                writeDataCount = file.length();
            }
            // Append mode, so reopening never truncates earlier output.
            this.writer = new FileWriter(file, true);
            if (traceFileHandlesEnabled) {
                writeReadWriteLog(filePath, "OPEN_WRITE");
                writerToPath.put(this.writer, filePath);
            }
        }
    }

    private void writeReadWriteLog(final String filePath, String mode) throws IOException {
        File file = new File(filePath);
        String absolutePath = file.getAbsolutePath();
        String fileName = file.getName();
        logsReadWrite.write("\n" + id + ";" + absolutePath + ";" + fileName + ";" + mode);
        logsReadWrite.flush();
    }

    private void writeReadWriteLog(final String content) throws IOException {
        logsReadWrite.write("\n" + id + ";" + content + ";;");
        logsReadWrite.flush();
    }

    /**
     * Opens a reading handle to the filePath.
     * 
     * @param filePath
     * @param skip the handles start at this position
     * @throws IOException
     */
    private void createReaderHandle(final String filePath, final long skip) throws IOException {
        synchronized (readerLock) {
            try {
                FileInputStream input = new FileInputStream(filePath);
                // Skips the bytes already returned, so an OPEN_AND_CLOSE reopen resumes where
                // the last read stopped.
                input.skip(skip);
                this.reader = new BufferedReader(new InputStreamReader(input));
                readDataCount = skip;
                if (traceFileHandlesEnabled) {
                    readerToPath.put(this.reader, filePath);
                    writeReadWriteLog(filePath, "OPEN_READ");
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the path of the file containing the logs generated by the execution of the Job
     * processing having the given {@code jobExecId} as execution ID.
     * 
     * @param jobExecutionId a Job execution ID.
     * @return a file path.
     */
    private String buildFilePath(final String jobExecutionId) {
        return JobServerConfiguration.getExecutionsLogsPath() + File.separator + jobExecutionId + File.separator + "stdOutErr_" + jobExecutionId + LOG_EXT;
    }

    /**
     * Writes a message in the associated log file.
     * 
     * @param message the message to write.
     * @throws IOException
     */
    public void writeMessage(final String message) throws IOException {
        synchronized (writerLock) {
            try {
                // In OPEN_AND_CLOSE each message opens, flushes and closes its own writer; in
                // KEEP_OPENED the open writer is reused.
                if (this.writer == null && this.readWriteMode == READ_WRITE_MODE.OPEN_AND_CLOSE) {
                    createWriterHandle(buildFilePath(jobExecutionId));
                }
                this.writer.write(message);
                this.writer.flush();
                // Counts bytes, the unit of the file length and of the reader's count; "abc\n" adds 4.
                writeDataCount += message.getBytes().length;
                if (this.readWriteMode == READ_WRITE_MODE.OPEN_AND_CLOSE) {
                    closeWriterHandle();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Reads the log file.
     * 
     * @return the content read.
     * @throws IOException
     * @throws FileNotFoundException
     */
    public String getUnretrievedContent() throws IOException {
        synchronized (readerLock) {
            StringWriter sw = new StringWriter();
            try {
                if (this.readWriteMode == READ_WRITE_MODE.OPEN_AND_CLOSE) {
                    // Reopens at readDataCount, so each call returns only the text appended since
                    // the previous call.
                    createReaderHandle(buildFilePath(this.jobExecutionId), this.readDataCount);
                }
                char[] buffer = new char[MAX_PACKET_SIZE];
                int n = 0;
                while (-1 != (n = reader.read(buffer))) {
                    sw.write(buffer, 0, n);
                }
                this.readDataCount += sw.toString().getBytes().length;
                if (this.readWriteMode == READ_WRITE_MODE.OPEN_AND_CLOSE) {
                    closeReaderHandle();
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            return sw.toString();
        }
    }

    /**
     * Closes the read handle associated to this command.
     * 
     * @throws IOException
     */
    private void closeReaderHandle() throws IOException {
        synchronized (readerLock) {
            if (this.reader != null) {
                this.reader.close();
                if (traceFileHandlesEnabled) {
                    String filePath = readerToPath.get(this.reader);
                    if(filePath!=null) {
                        readerToPath.remove(this.reader);
                        writeReadWriteLog(filePath, "CLOSE_READ");
                    }
                    // Post-increment, so the counter values 0, 10, 20 and so on each write a
                    // summary row.
                    if (closeCounter++ % 10 == 0) {
                        writeReadWriteLog("readerToPath.size()=" + readerToPath.size()+", writerToPath.size()="+writerToPath.size());
                    }
                }
                this.reader = null;
            }
        }
    }

    /**
     * Closes the reader/writer handles associated to this command.
     * 
     * @throws IOException
     */
    public void closeKeepOpenedHandles() throws IOException {
        closeWriterHandle();
        closeReaderHandle();
    }

    /**
     * Closes the writer handle associated to this command.
     * 
     * @throws IOException
     */
    private void closeWriterHandle() throws IOException {
        synchronized (writerLock) {
            if (this.writer != null) {
                this.writer.close();
                if (traceFileHandlesEnabled) {
                    String filePath = writerToPath.get(this.writer);
                    if(filePath!=null) {
                        writerToPath.remove(this.writer);
                        writeReadWriteLog(filePath, "CLOSE_WRITE");
                    }
                }
                this.writer = null;
            }
        }
    }

    /**
     * Getter for readWriteMode.
     * 
     * @return the readWriteMode
     */
    public READ_WRITE_MODE getReadWriteMode() {
        return this.readWriteMode;
    }

    /**
     * Sets the read/write mode and opens or closes the handles accordingly.
     * 
     * @param readWriteMode the readWriteMode to set
     */
    public void setReadWriteMode(final READ_WRITE_MODE readWriteMode) {
        // Takes readerLock before writerLock; any other code that needs both must take them in the
        // same order to avoid deadlock.
        synchronized (readerLock) {
            synchronized (writerLock) {
                // An unchanged mode does nothing, so repeating KEEP_OPENED does not retry handles
                // that failed to open.
                if (readWriteMode != this.readWriteMode) {
                    this.readWriteMode = readWriteMode;
                    try {
                        if (readWriteMode == READ_WRITE_MODE.KEEP_OPENED) {
                            // The writer opens first, and its append-mode open creates the file
                            // before the reader opens it. The reader resumes after what was
                            // already read.
                            closeWriterHandle();
                            createWriterHandleFromJobExecId(this.jobExecutionId);
                            closeReaderHandle();
                            createReaderHandleFromJobExecId(this.jobExecutionId);
                        } else if (readWriteMode == READ_WRITE_MODE.OPEN_AND_CLOSE) {
                            closeKeepOpenedHandles();
                        } else {
                            throw new IllegalArgumentException("case not found");
                        }
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Gets the hasBeenFlushed property.
     * 
     * @return true if everything written has been read
     */
    public boolean hasBeenFlushed() {
        // Compares the bytes read with the bytes written plus the length the file had when the
        // writer opened.
        return this.readDataCount >= this.writeDataCount;
    }

    /**
     * Says if the FileWriter associated to this Job can be released.
     * 
     * @return a boolean value.
     */
    public boolean isReadyToBeReleased() {
        // A manager in KEEP_OPENED is never releasable, even when everything has been read.
        return this.getReadWriteMode() == READ_WRITE_MODE.OPEN_AND_CLOSE && this.hasBeenFlushed();
    }

}
