/*
 * Sends authorization requests to a comma-separated list of TAC servers over HTTP and fails over
 * between them. initialize builds the single static client from the list; each entry becomes a URL
 * ending in /remoteConnection, and one is picked at random to start. checkAuthorization posts
 * either the credentials or an authorization key to the current server. On a connection error it
 * moves to the next server in a ring, trying each at most once per call. The index persists, so
 * later calls start where the previous one stopped.
 */
package org.talend.remote.jobserver.server.authorization;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.jobserver.commons.config.JobServerConfiguration;

public class TACClient {

    private static final Logger LOG = LoggerFactory.getLogger(TACClient.class);

    public static final String APPLICATION = "application";

    public static final String APPLICATION_ID = "Jobserver";

    private static final String PASSWD = "passwd";

    private static final String LOGIN = "login";

    public static final String PROJECT_ID = "projectId";

    public static final String JOBSERVER_ID = "jobserverId";

    public static final String AUTHORIZATION_KEY = "authorizationKey";

    /**
     * Set only by initialize, and only for a non-null list; while it is null, TAC authorization is
     * off. A later initialize with null keeps the earlier client.
     */
    private static TACClient tacClient;

    private static final String authorizationPath = "/remoteConnection";

    private String tacUriList;

    private List<URL> tacURLs;

    /**
     * Index into tacURLs of the server to use next, or -1 when tacURLs is empty.
     */
    private int currentTac = -1;

    public static void initialize(String tacUriList) {
        if (tacUriList != null) {
            tacClient = new TACClient(tacUriList);
        }
    }

    public static boolean authorizationEnabled() {
        return tacClient != null;
    }

    public static boolean checkAuthorization(String username, String password, String jobServerId, String projectId,
            String authorizationKey) {
        // The loop count only bounds the attempts; the index used is currentTac, not i. With three
        // URLs and currentTac 1, a call that keeps failing tries 1, 2 and 0, and ends with
        // currentTac back at 1.
        if (tacClient.tacURLs.size() > 0) {
            for (int i = 0; i < tacClient.tacURLs.size(); i++) {
                try {
                    // Only an IOException triggers failover; an HTTP refusal or a bad URI returns
                    // false at once without trying another server.
                    return tacClient.checkUser(username, password, jobServerId, projectId, authorizationKey);
                } catch (IOException e) {
                    LOG.debug("Cannot connect to TAC, will try failover: {}", e.getMessage());
                    tacClient.switchToNextTac();
                }
            }
            LOG.error("All TAC instances are unreachable {}", tacClient.tacUriList);
        } else {
            LOG.error("No valid TAC url configured {}", tacClient.tacUriList);
        }
        return false;
    }

    /**
     * For https URLs a custom client is built, and host name checking is turned off when the
     * configuration's disable CN check flag is set. Any other protocol, or a failure while
     * building, falls back to the default client.
     */
    private static CloseableHttpClient getClient(URL url) {
        CloseableHttpClient client = null;
        if (url.getProtocol().equals("https")) {
            try {
                HttpClientBuilder builder = HttpClients.custom();
                boolean isDisableCNCheck = JobServerConfiguration.isDisableCNCheck();
                if (isDisableCNCheck) {
                    builder.setSSLHostnameVerifier(new NoopHostnameVerifier());
                }
                client = builder.build();
            } catch (Exception e) {
                LOG.error(e.getMessage());
            }
        }
        if (client == null) {
            client = HttpClients.createDefault();
        }
        return client;
    }

    /**
     * Adds an application query parameter to the current server's URL and posts a form. The form
     * holds the authorization key alone when it is non-empty, otherwise the login, password, job
     * server id and project id. Only status 200 means authorized, and the body is read for logging
     * before the status is checked. An IOException from the request goes to the caller so it can
     * fail over, while URI errors are logged and give false.
     */
    private boolean checkUser(String username, String password, String jobServerId, String projectId, String authorizationKey)
            throws IOException {

        URIBuilder builder = getTacUriBuilder();
        builder.addParameter(APPLICATION, APPLICATION_ID);

        try {
            URL url = builder.build().toURL();
            CloseableHttpClient httpclient = getClient(url);
            try {
                HttpPost httpPost = new HttpPost(url.toString());
                List<NameValuePair> params = new ArrayList<>();
                if (StringUtils.isNotEmpty(authorizationKey)) {
                    params.add(new BasicNameValuePair(AUTHORIZATION_KEY, authorizationKey));
                } else {
                    params.add(new BasicNameValuePair(LOGIN, username));
                    params.add(new BasicNameValuePair(PASSWD, password));
                    params.add(new BasicNameValuePair(JOBSERVER_ID, jobServerId));
                    params.add(new BasicNameValuePair(PROJECT_ID, projectId));
                }
                httpPost.setEntity(new UrlEncodedFormEntity(params));

                HttpResponse response = httpclient.execute(httpPost);
                String responseBody = EntityUtils.toString(response.getEntity());
                int status = response.getStatusLine().getStatusCode();
                switch (status) {
                case HttpStatus.SC_OK:
                    LOG.debug("Authorization response = Authorized HttpStatus = {} Response = {}", status, responseBody);
                    return true;
                default:
                    LOG.debug("Authorization response = Not authorized HttpStatus = {} Response = {}", status, responseBody);
                    return false;
                }
            } finally {
                try {
                    httpclient.close();
                } catch (IOException e) {
                    // failure to close the client does not change the result
                }
            }
        } catch (MalformedURLException e) {
            LOG.error(e.getMessage());
        } catch (URISyntaxException e) {
            LOG.error(e.getMessage());
        }
        return false;
    }

    /**
     * Each comma-separated entry is trimmed and has /remoteConnection appended, so an entry A
     * becomes A/remoteConnection. Entries that fail to parse are logged and dropped. tacURLs can
     * therefore be shorter than the list or empty, and checkAuthorization reports an empty list as
     * no valid TAC URL.
     */
    private TACClient(String tacUriList) {
        this.tacUriList = tacUriList;
        this.tacURLs = new ArrayList<>();

        String[] tacUris = tacUriList.split(",");
        for (String tacUri : tacUris) {
            try {
                URIBuilder tacUriBuilder = new URIBuilder(tacUri.trim() + authorizationPath);
                tacURLs.add(tacUriBuilder.build().toURL());
            } catch (Exception ex) {
                LOG.error("Invalid TAC URI " + tacUri, ex);
            }
        }
        switchToRandomTac();
    }

    private void switchToRandomTac() {
        if (tacURLs.size() > 0) {
            SecureRandom random = new SecureRandom();
            currentTac = random.nextInt(tacURLs.size());
        } else {
            currentTac = -1;
        }
    }

    private void switchToNextTac() {
        if (tacURLs.size() > 0) {
            // Wraps around the list: with three URLs, index 2 moves to 0.
            currentTac = (currentTac + 1) % tacURLs.size();
        } else {
            currentTac = -1;
        }
    }

    private URIBuilder getTacUriBuilder() {
        if (tacURLs.size() > 0) {
            try {
                return new URIBuilder(tacURLs.get(currentTac).toString());
            } catch (Exception ex) {
                LOG.error("Invalid TAC URI " + tacURLs.get(currentTac).toString(), ex);
            }
        }
        return null;
    }
}
