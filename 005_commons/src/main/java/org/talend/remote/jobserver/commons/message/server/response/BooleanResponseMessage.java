/*
 * Carries one boolean from server to client; the value stays false until setBooleanValue is
 * called, and the message type is always CMD_SERVER_RESPONSE.IS_JOBSERVER_STANDALONE.
 */
package org.talend.remote.jobserver.commons.message.server.response;

import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.jobserver.commons.constants.CMD_SERVER_RESPONSE;

/**
 * A yes or no answer of the server.
 */
public class BooleanResponseMessage extends AbstractCommunicationMsg {

    private static final long serialVersionUID = -7316396532226071863L;

    private boolean booleanValue;

    public void setBooleanValue(boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public boolean getBooleanValue() {
        return this.booleanValue;
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_SERVER_RESPONSE.IS_JOBSERVER_STANDALONE;
    }

    @Override
    public String toString() {
        // Appends the flag to the base class text for logs.
        return super.toString() + ", booleanValue=" + this.booleanValue;
    }
}
