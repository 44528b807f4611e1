/*
 * Contract for client requests: a request type, an id pairing the request with its response, and
 * compatibility information.
 */
package org.talend.remote.commons.msg.client.request;

import java.io.Serializable;

public interface IClientRequestMessage extends Serializable {

    public IRequest getMessageType();

    public String getIdRequestResponsePair();

    public void setCompatibilityInfos(String compatibilityInfos);

    public String getCompatibilityInfos();

}
