package org.talend.remote.commons.msg.server.response;

/**
 * Marker interface of the message types a server sends as a response.
 */
public interface IResponseFromServer {

}
