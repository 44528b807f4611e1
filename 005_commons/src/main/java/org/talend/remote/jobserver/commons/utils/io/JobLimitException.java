package org.talend.remote.jobserver.commons.utils.io;

import java.io.IOException;

/**
 * Thrown by job server when a limitation is reached in the job definition
 */
public class JobLimitException extends IOException{


    /**
     * Delegate to {@link IOException#IOException(String)}
     */
    public JobLimitException(String msg) {
        // Subclassing IOException lets it pass through methods declared to throw only IOException.
        super(msg);
    }

    
    
}
