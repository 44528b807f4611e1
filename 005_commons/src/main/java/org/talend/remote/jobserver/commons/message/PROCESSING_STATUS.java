/*
 * Lists the four processing states that a RemoteActionStatus carries for a remote action.
 */
package org.talend.remote.jobserver.commons.message;

import java.io.Serializable;

public enum PROCESSING_STATUS implements Serializable {
    FAILED,
    RUNNING,
    ENDED,
    NONE;
}
