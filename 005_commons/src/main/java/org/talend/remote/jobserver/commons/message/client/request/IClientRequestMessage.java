package org.talend.remote.jobserver.commons.message.client.request;

import org.talend.remote.jobserver.commons.constants.CMD_CLIENT_REQUEST;

/**
 * An interface containing the descriptor of the message type sent to the Job server.
 */
public interface IClientRequestMessage {

    /**
     * Returns the message type.
     *
     * @return the message type seeking for the Job server
     */
    CMD_CLIENT_REQUEST getMessageType();

    /**
     * Returns the identifier to find the command and response pair.
     *
     * @return the identifier
     */
    String getIdRequestResponsePair();

}
