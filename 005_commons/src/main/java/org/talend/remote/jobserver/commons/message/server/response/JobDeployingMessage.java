/*
 * Server progress response for a job that is still being deployed. It carries the job id and a
 * deployment percentage, and reports the JOB_DEPLOYING type.
 */
package org.talend.remote.jobserver.commons.message.server.response;

import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;
import org.talend.remote.jobserver.commons.message.AbstractJobMessage;

public class JobDeployingMessage extends AbstractJobMessage {
    private static final long serialVersionUID = 9122887882189945589L;
    /**
     * Progress value stored as given; the constructor does not clamp or check its range.
     */
    private int percentDeployed;

    public JobDeployingMessage(String idJob, int percentDeployed) {
        super(idJob);
        this.percentDeployed = percentDeployed;
    }

    /**
     * @return the percentDeployed
     */
    public int getPercentDeployed() {
        return percentDeployed;
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_SERVER_RESPONSE.JOB_DEPLOYING;
    }

    /**
     * Prepends ", percentDeployed=" and the value to the base class text.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(", percentDeployed=").append(percentDeployed);

        return stringBuilder.toString() + super.toString();
    }
}
