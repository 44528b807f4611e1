/*
 * Default manager; it keeps the client-side behaviour unchanged.
 */
package org.talend.remote.jobserver.commons;

public class JobsManager extends JobsManagerClientSide {

}
