/*
 * Callback for code that handles each received communication message.
 */
package org.talend.remote.commons;

public interface IReceivedMessageListener {

    void messageReceived(ReceivedMessageEvent messageEvent);

}
