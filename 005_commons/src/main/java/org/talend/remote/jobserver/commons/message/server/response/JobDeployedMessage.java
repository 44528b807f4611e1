/*
 * Server response announcing that a job was deployed. It carries the job id and a
 * RemoteActionStatus and reports the JOB_DEPLOYED type.
 */
package org.talend.remote.jobserver.commons.message.server.response;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;
import org.talend.remote.jobserver.commons.message.AbstractJobMessage;
import org.talend.remote.jobserver.commons.message.RemoteActionStatus;

public class JobDeployedMessage extends AbstractJobMessage {
    private static final long serialVersionUID = 5701645505232231067L;

    /**
     * Both values go straight to the base class; this class adds no state of its own.
     */
    public JobDeployedMessage(String idJob, RemoteActionStatus remoteActionStatus) {
        super(idJob, remoteActionStatus);
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_SERVER_RESPONSE.JOB_DEPLOYED;
    }
}
