package org.talend.remote.commons.msg;

/**
 * Marker interface for message types.
 */
public interface IMessageType {

}
