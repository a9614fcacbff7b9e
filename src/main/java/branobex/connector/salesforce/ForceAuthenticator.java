/*
 * Signs in to Salesforce and hands back a map holding the session id and server URL.
 * authenticate() reads the OAuth2 flag and sends control either to oauth2Token, which builds a
 * form, URL-encodes it and reads the JSON answer, or to the SOAP login overload, which builds the
 * login URL, posts the login envelope and reads the XML answer through parse and text. Both paths
 * use post, which returns the body even for an error status, so each caller can read the refusal
 * itself. The only state is the connector, and its attributes are read again on every call.
 */
package branobex.connector.salesforce;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import branobex.connector.AuthenticationFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ForceConnector;
import branobex.tools.Util;
import connector.common.logging.ConnectorLogger;

/**
 * Signs in to Salesforce. With OAuth2 (isOAuth2ConfigEnabled) it asks the token URL for an access
 * token (refresh-token or password grant) and takes the instance URL from the answer; otherwise it
 * sends the partner SOAP login to the login URL ("url", its version replaced by Stub_Version).
 * Either way it returns the session id and the partner server URL the other calls go to.
 */
public class ForceAuthenticator {

    private static final ConnectorLogger _log = ConnectorLogger.getLogger(ForceAuthenticator.class);

    private final ForceConnector connector;

    public ForceAuthenticator(ForceConnector connector) {
        this.connector = connector;
    }

    /**
     * Both paths use this version, for the SOAP login URL and for the OAuth server URL, so both
     * reach the same partner API version.
     */
    private String stubVersion() {
        String version = connector.getStringAttribute(ForceConstants.CONFIG_STUB_VERSION);
        return Util.isNotNullOrEmpty(version) ? version : ForceConstants.CONFIG_DEFAULT_STUB_VERSION;
    }

    /** Signs in with the application's credentials. */
    public Map<String, Object> authenticate() throws ConnectorException {
        if (connector.getBooleanAttribute(ForceConstants.CONFIG_IS_OAUTH2_ENABLED)) {
            return oauth2Token();
        }
        return authenticate(connector.getStringAttribute("user"),
                connector.getEncryptedAttribute("password"));
    }

    /** Signs in as the given user through the SOAP login. */
    public Map<String, Object> authenticate(String userName, String password) throws ConnectorException {
        // A null or empty url attribute falls back to the public login endpoint, and
        // getFormatedUrl then puts the stub version into it.
        String url = connector.getStringAttribute(ForceConstants.CONFIG_URL);
        if (Util.isNullOrEmpty(url)) {
            url = "https://login.salesforce.com/services/Soap/u/";
        }
        String loginUrl = ForceConnectorUtil.getFormatedUrl(url, stubVersion());
        String body = ForceRequestProviderUtility.login(userName, password);
        Document doc = parse(post(loginUrl, "text/xml", body, true));
        String fault = text(doc, "faultstring");
        // Any faultstring element means a refused login. An answer with no fault but without
        // sessionId or serverUrl still returns, with null in those entries.
        if (fault != null) {
            throw new AuthenticationFailedException(fault);
        }
        Map<String, Object> session = new HashMap<String, Object>();
        session.put(ForceConstants.SESSION_ID, text(doc, "sessionId"));
        session.put(ForceConstants.SERVER_URL, text(doc, "serverUrl"));
        // Only the server URL is logged; the session id is kept out of the log.
        _log.debug(() -> "Logged in, server url " + session.get(ForceConstants.SERVER_URL));
        return session;
    }

    private Map<String, Object> oauth2Token() throws ConnectorException {
        String tokenUrl = connector.getStringAttribute(ForceConstants.CONFIG_OAUTH2_TOKEN_URL);
        if (Util.isNullOrEmpty(tokenUrl)) {
            tokenUrl = ForceConstants.OAUTH2_TOKEN_URL;
        }
        Map<String, String> form = new HashMap<String, String>();
        form.put(ForceConstants.OAUTH2_PARAM_CLIENT_ID, connector.getStringAttribute(ForceConstants.OAUTH2_PARAM_CLIENT_ID));
        form.put(ForceConstants.OAUTH2_PARAM_CLIENT_SECRET,
                connector.getEncryptedAttribute(ForceConstants.OAUTH2_PARAM_CLIENT_SECRET));
        String refreshToken = connector.getEncryptedAttribute(ForceConstants.OAUTH2_PARAM_REFRESH_TOKEN);
        // A stored refresh token takes precedence: the refresh-token grant is used and user and
        // password are not sent. They are sent only when the token is null or empty.
        if (Util.isNotNullOrEmpty(refreshToken)) {
            form.put(ForceConstants.OAUTH2_PARAM_GRANT_TYPE, ForceConstants.OAUTH2_PARAM_VALUE_GRANT_TYPE_REFRESH_TOKEN);
            form.put(ForceConstants.OAUTH2_PARAM_REFRESH_TOKEN, refreshToken);
        } else {
            form.put(ForceConstants.OAUTH2_PARAM_GRANT_TYPE, ForceConstants.OAUTH2_PARAM_VALUE_GRANT_TYPE_PASSWORD);
            form.put(ForceConstants.OAUTH2_PARAM_USERNAME, connector.getStringAttribute("user"));
            form.put(ForceConstants.OAUTH2_PARAM_PASSWORD, connector.getEncryptedAttribute("password"));
        }
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // A missing attribute leaves a null value, which is skipped rather than sent as the
            // text null. For example, with no client secret the body carries only the other
            // fields.
            if (e.getValue() == null)
                continue;
            // The ampersand goes only between pairs, and URLEncoder turns spaces into plus signs.
            // For example, a=1 and b=x y become a=1&b=x+y; the pair order follows the HashMap.
            if (encoded.length() > 0)
                encoded.append('&');
            encoded.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        String answer = post(tokenUrl, "application/x-www-form-urlencoded", encoded.toString(), false);
        try {
            JSONObject token = new JSONObject(answer);
            // An answer without an access token is a refusal. Its error_description, or the whole
            // answer when that key is absent, becomes the message.
            if (!token.has(ForceConstants.OAUTH2_PARAM_ACCESS_TOKEN)) {
                throw new AuthenticationFailedException(token.optString("error_description", answer));
            }
            Map<String, Object> session = new HashMap<String, Object>();
            session.put(ForceConstants.SESSION_ID, token.getString(ForceConstants.OAUTH2_PARAM_ACCESS_TOKEN));
            // For stub version V the server URL becomes instance_url + /services/Soap/u/V, so the
            // partner calls go to the instance that issued the token.
            session.put(ForceConstants.SERVER_URL, token.getString("instance_url") + "/services/Soap/u/" + stubVersion());
            return session;
        } catch (org.json.JSONException e) {
            // This is also reached when the answer lacks instance_url, since getString throws for
            // an absent key, and when the answer is empty.
            throw new ConnectorException("Unreadable token answer: " + answer, e);
        }
    }

    /** Sends the body; the answer's text is returned also for an error status (a SOAP fault). */
    private static String post(String url, String contentType, String body, boolean soap) throws ConnectorException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // Only the SOAP login sends the empty SOAPAction header; the OAuth form post omits it.
            if (soap)
                conn.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // At status 400 or above the error stream is read, so the error text reaches the
            // caller. A null stream gives an empty string, which parse or JSONObject then rejects
            // as unreadable.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return (in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // Network failures become ConnectionFailedException, kept apart from the
            // AuthenticationFailedException raised for a refused login.
            throw new branobex.connector.ConnectionFailedException("Unable to reach " + url + " : " + e, e);
        }
    }

    private static Document parse(String xml) throws ConnectorException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // a SOAP answer has no DOCTYPE: one is refused, so no DTD or external entity is read
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new ConnectorException("Unreadable login answer: " + xml, e);
        }
    }

    private static String text(Document doc, String localName) {
        // Elements are matched by local name in any namespace, falling back to a match by tag
        // name. Only the first match's text is returned, or null when nothing matches.
        NodeList nodes = doc.getElementsByTagNameNS("*", localName);
        if (nodes.getLength() == 0)
            nodes = doc.getElementsByTagName(localName);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }
}
