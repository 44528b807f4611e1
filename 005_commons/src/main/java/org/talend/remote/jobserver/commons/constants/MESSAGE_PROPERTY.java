/*
 * Two bare constants, START and END, carrying no fields or behaviour.
 */
package org.talend.remote.jobserver.commons.constants;

public enum MESSAGE_PROPERTY {

    START,
    END;
}
