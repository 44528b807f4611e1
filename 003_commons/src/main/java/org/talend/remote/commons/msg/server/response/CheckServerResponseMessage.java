/*
 * Carries a server's root id back to the client that asked; its message type is always
 * CMD_COMMON_SERVER_RESPONSE.CHECK_SERVER, and toString adds the id to the base text for logs.
 */
package org.talend.remote.commons.msg.server.response;

import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.commons.msg.IMessageType;
import org.talend.remote.commons.msg.constants.CMD_COMMON_SERVER_RESPONSE;

/**
 * Answer to a check-server request: the server's root id, or the incompatible marker.
 */
public class CheckServerResponseMessage extends AbstractCommunicationMsg {

    private static final long serialVersionUID = 4263196327906437462L;

    private String idRootServer;

    public CheckServerResponseMessage(String idRootServer) {
        this.idRootServer = idRootServer;
    }

    public String getIdRootServer() {
        return this.idRootServer;
    }

    @Override
    public IMessageType getMessageType() {
        return CMD_COMMON_SERVER_RESPONSE.CHECK_SERVER;
    }

    @Override
    public String toString() {
        // The id is appended even when null, which gives "idRootServer=null".
        return super.toString() + ", idRootServer=" + this.idRootServer;
    }

}
