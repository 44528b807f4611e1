/*
 * Wraps one received communication message so it can be handed to a received-message listener.
 */
package org.talend.remote.commons;

import org.talend.remote.commons.msg.AbstractCommunicationMsg;

public class ReceivedMessageEvent {

    private AbstractCommunicationMsg receivedMessage;

    public ReceivedMessageEvent(AbstractCommunicationMsg receivedMessage) {
        // A null message is rejected here, so getReceivedMessage never returns null.
        if (receivedMessage == null) {
            throw new NullPointerException();
        }
        this.receivedMessage = receivedMessage;
    }

    public AbstractCommunicationMsg getReceivedMessage() {
        return this.receivedMessage;
    }

}
