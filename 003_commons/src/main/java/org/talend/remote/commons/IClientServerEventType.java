package org.talend.remote.commons;

/**
 * Les types possibles d'évènements.
 */

public interface IClientServerEventType {

}
