/*
 * Decides whether a request may be served. It either asks the TAC servers through TACClient, when
 * that client was initialized, or checks the user name and password locally with AuthorityManager.
 * The message overload pulls the user name and password from any message, and the job server id,
 * project id and authorization key from five message types. It then hands all five values to the
 * string overload.
 */
package org.talend.remote.jobserver.server.authorization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.commons.msg.AbstractCommunicationMsg;
import org.talend.remote.jobserver.commons.message.AbstractJobMessage;
import org.talend.remote.jobserver.commons.message.client.request.fileevent.AckFileEventsPacketMessage;
import org.talend.remote.jobserver.commons.message.client.request.fileevent.PauseFileListenerMessage;
import org.talend.remote.jobserver.commons.message.client.request.fileevent.RegisterFileListenerMessage;
import org.talend.remote.jobserver.commons.message.client.request.fileevent.ResumeFileListenerMessage;
import org.talend.remote.jobserver.server.AuthorityManager;

public class Authorize {

    private static final Logger LOG = LoggerFactory.getLogger(Authorize.class);

    /**
     * Only AbstractJobMessage and the four file listener messages supply ids and a key. For any
     * other message type those three stay null, so a TAC request carries the user name and
     * password with no ids.
     */
    public static boolean authorize(AbstractCommunicationMsg message) {
        String username = message.getUserName();
        String password = message.getPassword();
        String jobServerId = null;
        String projectId = null;
        String authorizationKey = null;
        // The first matching branch wins, so a message that is an AbstractJobMessage is always
        // read through that type.
        if (message instanceof AbstractJobMessage) {
            final AbstractJobMessage jobServerMessage = (AbstractJobMessage) message;
            jobServerId = jobServerMessage.getJobServerId();
            projectId = jobServerMessage.getProjectId();
            authorizationKey = jobServerMessage.getAuthorizationKey();
        } else if (message instanceof AckFileEventsPacketMessage) {
            final AckFileEventsPacketMessage jobServerMessage = (AckFileEventsPacketMessage) message;
            jobServerId = jobServerMessage.getJobServerId();
            projectId = jobServerMessage.getProjectId();
            authorizationKey = jobServerMessage.getAuthorizationKey();
        } else if (message instanceof PauseFileListenerMessage) {
            final PauseFileListenerMessage jobServerMessage = (PauseFileListenerMessage) message;
            jobServerId = jobServerMessage.getJobServerId();
            projectId = jobServerMessage.getProjectId();
            authorizationKey = jobServerMessage.getAuthorizationKey();
        } else if (message instanceof RegisterFileListenerMessage) {
            final RegisterFileListenerMessage jobServerMessage = (RegisterFileListenerMessage) message;
            jobServerId = jobServerMessage.getJobServerId();
            projectId = jobServerMessage.getProjectId();
            authorizationKey = jobServerMessage.getAuthorizationKey();
        } else if (message instanceof ResumeFileListenerMessage) {
            final ResumeFileListenerMessage jobServerMessage = (ResumeFileListenerMessage) message;
            jobServerId = jobServerMessage.getJobServerId();
            projectId = jobServerMessage.getProjectId();
            authorizationKey = jobServerMessage.getAuthorizationKey();
        }
        return authorize(username, password, jobServerId, projectId, authorizationKey);
    }

    /**
     * Returns true only on a positive answer. A TAC denial, a failed local check or any exception
     * all give false, and the exception is logged at debug level only.
     */
    public static boolean authorize(String username, String password, String jobServerId, String projectId,
            String authorizationKey) {
        try {
            // Once TACClient holds a client, local accounts are never consulted, even when every
            // TAC server is unreachable and the check gives false.
            if (TACClient.authorizationEnabled()) {
                boolean authorized = TACClient.checkAuthorization(username, password, jobServerId, projectId, authorizationKey);
                if (authorized) {
                    LOG.debug("authorization validated by TAC using authorizationKey");
                    return true;
                } else {
                    LOG.debug("authorization denied by TAC using authorizationKey");
                    return false;
                }
            } else {
                // The local check uses only the user name and password; the job server id, project
                // id and key are ignored on this path.
                boolean authenticated = AuthorityManager.check(username, password);
                if (authenticated) {
                    LOG.debug("user {} authenticated, no TAC authorization configured", username);
                    return true;
                } else {
                    LOG.debug("failed to authenticate user {}", username);
                    return false;
                }
            }
        } catch (Exception e) {
            LOG.debug("failed to authorize user {}: {}", username, e.getMessage());
        }
        return false;
    }
}
