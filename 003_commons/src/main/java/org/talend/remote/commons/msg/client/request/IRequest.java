/*
 * Message type for client requests that also lists the response classes awaited.
 */
package org.talend.remote.commons.msg.client.request;

import org.talend.remote.commons.msg.IMessageType;

public interface IRequest extends IMessageType {

    public Class[] getWaitingForResponse();

}
