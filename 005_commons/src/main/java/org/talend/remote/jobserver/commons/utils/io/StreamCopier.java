/*
 * Copies a stream into a file in 1 MiB chunks while carrying a running byte total across calls, so
 * that extracting many entries one after another is capped as a whole by
 * JobLimit.MAX_UNZIPPED_SIZE. The caller passes in the total so far and gets the new total back.
 */
package org.talend.remote.jobserver.commons.utils.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.jobserver.commons.config.JobLimit;

public class StreamCopier {

    private final static Logger LOG = LoggerFactory.getLogger(Unzipper.class);

    private final static int BUFFER_SIZE = 1 * 1024 * 1024;

    /**
     * Copy an input stream to a file (path)
     */
    public static long copy(InputStream in, String filePath, long totalReadInBytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            while (true) {
                int bytesRead = in.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                // The limit is checked before the write, so the chunk that crosses it is never
                // written: with 9.5 MB already counted and a 10 MB limit, a 1 MB read makes 10.5
                // MB and throws.
                totalReadInBytes += bytesRead;
                if (totalReadInBytes > JobLimit.MAX_UNZIPPED_SIZE.longValue()) {
                    JobLimit.MAX_UNZIPPED_SIZE.logAndThrow(LOG);
                }
                out.write(buffer, 0, bytesRead);
            }
            // The returned total includes the bytes counted by earlier calls, not just this
            // file's.
            return totalReadInBytes;
        }
    }

}
