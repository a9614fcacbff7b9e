package eldevan.oauth.jwt;

import connector.common.JsonUtil;
import connector.common.Util;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.rest.RestApi;
import eldevan.tools.Message;

import org.apache.http.Header;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

/**
 * Base implementation of the OAuth 2.0 JSON Web Token for Client Authentication and Authorization Grants profile.
 */
public abstract class AbstractJwtClient {

    /**
     * Tag for access token.
     */
    public static final String JWT_ACCESS_TOKEN = "accessToken";

    /**
     * Tag for refresh token.
     */
    public static final String JWT_REFRESH_TOKEN = "refreshToken";

    /**
     * Tag for access token TTL.
     */
    public static final String JWT_ACCESS_TOKEN_TTL = "accessTokenTtl";

    /**
     * Tag for the last refresh.
     */
    public static final String JWT_LAST_REFRESH = "lastRefreshed";

    /**
     * OAuth token url.
     */
    private String tokenUrl;

    /**
     * Id String for the client.
     */
    private String clientId;

    /**
     * Secret String for the client.
     */
    private String clientSecret;

    /**
     * Issuer of the web token.
     */
    private String issuer;

    /**
     * Subject of the web token.
     */
    private String subject;

    /**
     * Audience of the web token.
     */
    private String audience;

    /**
     * RSA private key to be used for digitally signing the web token. Optional.
     */
    private Key privateKey;

    /**
     * Encryption algorithm used for digitally signing.
     */
    private EncryptionAlgorithm encryptionAlgorithm;

    /**
     * Access token String.
     */
    private String accessToken;

    /**
     * Refresh token.
     */
    private String refreshToken;

    /**
     * The timestamp of when the access token and refresh token were last refreshed.
     */
    private Long lastRefresh;

    /**
     * Time to live for the current access token.
     */
    private Long accessTokenTtl;

    /**
     * Add Bouncy Castle as security provider for private key decryption.
     */
    static {
        // This runs once per class load. Security.addProvider returns -1 and changes nothing if
        // the provider is already installed, so repeated loading does not stack providers.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Constructor.
     *
     * @param tokenUrl The token url for refreshing the access token. Required.
     * @param clientId The client id. Required.
     * @param clientSecret The client secret. Required.
     */
    protected AbstractJwtClient(String tokenUrl, String clientId, String clientSecret) {
        // The fields are checked in order: token url, client id, client secret. Only the first
        // empty one is reported.
        if (Util.isNotNullOrEmpty(tokenUrl)) {
            this.tokenUrl = tokenUrl;
        } else {
            throw new IllegalArgumentException(new Message("jwt_err_token_url_empty").toString());
        }

        if (Util.isNotNullOrEmpty(clientId)) {
            this.clientId = clientId;
        } else {
            throw new IllegalArgumentException(new Message("jwt_err_client_id_empty").toString());
        }

        if (Util.isNotNullOrEmpty(clientSecret)) {
            this.clientSecret = clientSecret;
        } else {
            throw new IllegalArgumentException(new Message("jwt_err_client_secret_empty").toString());
        }
    }

    /**
     * Constructor.
     *
     * @param tokenUrl The token url for refreshing the access token. Required.
     * @param clientId The client id. Required.
     * @param clientSecret The client secret. Required.
     * @param issuer The issuer of the web token. Optional.
     * @param subject The subject of the web token. Optional.
     * @param audience The audience of the web token. Optional.
     * @param privateKey The private key for digitally signing the web token. Required.
     * @param privateKeyPassword The password for the private key. Required.
     * @param encAlgo The encryption algorithm for digitally signing.
     */
    protected AbstractJwtClient(String tokenUrl, String clientId, String clientSecret, String issuer, String subject,
                                String audience, String privateKey, String privateKeyPassword,
                                EncryptionAlgorithm encAlgo) {
        // Same checks and order as the three-argument constructor.
        if (Util.isNotNullOrEmpty(tokenUrl)) {
            this.tokenUrl = tokenUrl;
        } else {
            throw new IllegalArgumentException(new Message("jwt_err_token_url_empty").toString());
        }

        if (Util.isNotNullOrEmpty(clientId)) {
            this.clientId = clientId;
        } else {
            throw new IllegalArgumentException(new Message("jwt_err_client_id_empty").toString());
        }

        if (Util.isNotNullOrEmpty(clientSecret)) {
            this.clientSecret = clientSecret;
        } else {
            throw new IllegalArgumentException(new Message("jwt_err_client_secret_empty").toString());
        }

        // Issuer, subject and audience are stored as given, and null is allowed.
        this.issuer = issuer;
        this.subject = subject;
        this.audience = audience;
        // Both key and password must be non-empty, even when the PEM is unencrypted and the
        // password goes unused.
        if (Util.isNotNullOrEmpty(privateKey) && Util.isNotNullOrEmpty(privateKeyPassword)) {
            try {
                this.privateKey = decryptPrivateKey(privateKey, privateKeyPassword);
            } catch (Exception e) {
                // Every failure from decryption is reported the same way, with the cause kept:
                // runtime wrappers, cast errors and checked key-spec errors alike.
                throw new IllegalStateException(new Message("jwt_err_private_key_parsing").toString(), e);
            }
        } else {
            throw new IllegalArgumentException(new Message("jwt_err_private_key_or_password_empty").toString());
        }

        // The algorithm is not validated here. A null value only surfaces later in
        // getAlgorithmIdentifier.
        this.encryptionAlgorithm = encAlgo;
    }

    /**
     * Get when the access/refresh tokens were last refreshed.
     *
     * @return refresh timestamp (in milliseconds), never <code>null</code>,
     *         0 if tokens were never refreshed
     */
    protected final Long getLastRefresh() {
        // Null maps to 0 so callers can do arithmetic without null checks. The long result is
        // re-boxed into Long.
        return this.lastRefresh == null ? 0 : this.lastRefresh.longValue();
    }

    /**
     * Set when the access/refresh tokens were last refreshed.
     *
     * @param lastRefresh refresh timestamp (in milliseconds), may be <code>null</code>
     */
    protected final void setLastRefresh(Long lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    /**
     * Get how long this access token should be valid.
     *
     * @return time to live, never <code>null</code>,
     *         0 if tokens were never retrieved
     */
    protected final Long getAccessTokenTtl() {
        // Null maps to 0, as in getLastRefresh.
        return this.accessTokenTtl == null ? 0 : this.accessTokenTtl.longValue();
    }

    /**
     * Set how long this access token should be valid.
     *
     * @param accessTokenTtl time to live, may be <code>null</code>
     */
    protected final void setAccessTokenTtl(Long accessTokenTtl) {
        this.accessTokenTtl = accessTokenTtl;
    }

    /**
     * Get the client id.
     *
     * @return client id, never <code>null</code>
     */
    protected final String getClientId() {
        return this.clientId;
    }

    /**
     * Get the clientSecret.
     *
     * @return clientSecret, never <code>null</code>
     */
    protected final String getClientSecret() {
        return this.clientSecret;
    }

    /**
     * Get the issuer associated with this client.
     *
     * @return issuer, may be <code>null</code>
     */
    public String getIssuer() {
        return this.issuer;
    }

    /**
     * Set the issuer associated with this client.
     *
     * @param issuer issuer, may be <code>null</code>
     */
    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * Get the audience associated with this client.
     *
     * @return audience, may be <code>null</code>
     */
    public String getAudience() {
        return this.audience;
    }

    /**
     * Set the audience associated with this client.
     *
     * @param audience audience, may be <code>null</code>
     */
    public void setAudience(String audience) {
        this.audience = audience;
    }

    /**
     * Get the OAuth token url.
     *
     * @return token url, never <code>null</code>
     */
    protected final String getTokenUrl() {
        return this.tokenUrl;
    }

    /**
     * Set the access token.
     *
     * @param accessToken The access token. May be <code>null</code>.
     */
    protected final void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Get the refresh token.
     *
     * @return The refresh token. May be <code>null</code>.
     */
    protected final String getRefreshToken() {
        return this.refreshToken;
    }

    /**
     * Set the refresh token.
     *
     * @param refreshToken The refresh token. May be <code>null</code>.
     */
    protected final void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Get the subject associated with this client.
     *
     * @return subject, may be <code>null</code>
     */
    protected final String getSubject() {
        return this.subject;
    }

    /**
     * Get the private key to be used for digitally signing the web token if requested.
     *
     * @return private key, may be <code>null</code>
     */
    protected final Key getPrivateKey() {
        return this.privateKey;
    }

    /**
     * Get the algorithm identifier for the encryption algorithm used.
     *
     * @return identifier, never <code>null</code>
     */
    protected String getAlgorithmIdentifier() {
        String identifier = null;

        // A switch on a null enum throws NullPointerException. The three-argument constructor
        // never sets encryptionAlgorithm, so this needs a value from the full constructor. Any
        // constant not listed falls back to RS256.
        switch (this.encryptionAlgorithm) {
            case RSA_SHA_256:
                identifier = "RS256";
                break;
            case RSA_SHA_384:
                identifier = "RS384";
                break;
            case RSA_SHA_512:
                identifier = "RS512";
                break;
            default:
                identifier = "RS256";
        }

        return identifier;
    }

    /**
     * Get the access token. Implicitly refreshes the access token if the current token has to be refreshed and it's
     * allowed to refresh it.
     *
     * @return The access token. May be <code>null</code> if there was a problem retrieving it.
     */
    public final String getAccessToken() {
        // canRefresh() is checked only outside the lock. needsRefresh() is checked again inside
        // it, so a thread that waited on the lock does not refresh a second time after another
        // thread has just refreshed.
        if (canRefresh() && needsRefresh()) {
            synchronized (this) {
                // This second check is needed because the state may have changed while this thread
                // was waiting for the lock.
                if (needsRefresh()) {
                    refresh();
                }
            }
        }
        return this.accessToken;
    }

    /**
     * Overloaded method to support subclasses which need advanced configuration of the http headers.
     * Get the access token.
     * Implicitly refreshes the access token if the current has to be refreshed and it's allowed to refresh
     * it.
     * @param payload payload per subclass specification
     * @param headers list of http headers to use for http request
     * @return The access token. May be <code>null</code> if there was a problem retrieving it.
     * @throws MalformedURLException bad url
     * @throws IllegalStateException illegal state
     * @throws IOException I/O exception
     */
    public final String getAccessToken(String payload, List<Header> headers)
            throws MalformedURLException, IllegalStateException, IOException {
        if (canRefresh() && needsRefresh()) {
            synchronized (this) {
                // The second check guards against a repeat refresh, as in the no-argument variant.
                if (needsRefresh()) {
                    refresh(payload, headers);
                }
            }
        }
        return this.accessToken;
    }

    /**
     * Determine if refreshing the access token is allowed.
     * Default implementation returns <code>true</code>. Override this method to return <code>false</code> when it
     * is not allowed to refresh the access token.
     *
     * @return <code>true</code> if it's allowed to refresh the access token, <code>false</code> otherwise
     */
    public boolean canRefresh() {
        return true;
    }

    /**
     * Check if it's necessary to refresh the access token.
     * Default implementation always returns <code>true</code>.
     * Override this method to change this behavior.
     *
     * @return <code>true</code> if the access token needs to be refreshed, <code>false</code> otherwise
     */
    protected boolean needsRefresh() {
        // Returning true means every getAccessToken call contacts the server unless a subclass
        // overrides this.
        return true;
    }

    /**
     * Authenticate with the authentication server and retrieve the access token.
     */
    public final void authenticate() {
        // Exceptions from the subclass request or extraction are not caught, so they reach the
        // caller. extractTokenInfo runs only after executeRequest has returned.
        Object response = executeRequest();
        extractTokenInfo(response);
    }

    /**
     * Overloaded method to support subclasses which need advanced configuration of the http headers.
     * Authenticate with the authentication server and retrieve the access token.
     * @param payload payload per subclass specification
     * @param headers list of http headers to use for http request
     * @throws MalformedURLException bad url
     * @throws IllegalStateException illegal state
     * @throws IOException I/O exception
     */
    private final void authenticate(String payload, List<Header> headers)
            throws MalformedURLException, IllegalStateException, IOException {
        Object response = executeRequest(payload, headers);
        extractTokenInfo(response);
    }
    /**
     * Refresh the access token.
     */
    public void refresh() {
        // A refresh is a full re-authentication. The stored refresh token is not used here unless
        // a subclass's executeRequest uses it.
        authenticate();
    }

    /**
     * Overloaded variant of the refresh method so that different headers etc. can be provided as per what the
     * subclass needs.
     * @param payload payload per subclass specification
     * @param headers list of http headers to use for http request
     * @throws MalformedURLException bad url
     * @throws IllegalStateException illegal state
     * @throws IOException I/O exception
     */
    public void refresh(String payload, List<Header> headers)
            throws MalformedURLException, IllegalStateException, IOException {
        authenticate(payload, headers);
    }

    /**
     * Serialize the current access token etc. of this client to a JSON String object that can be retained by the
     * consuming application.
     *
     * @return access token etc. as JSON String, never <code>null</code>
     */
    public final String serialize() {
        // The keys match those read by deserialize, so the output of serialize can be fed back
        // unchanged.
        Map<String, Object> tokenInfo = new HashMap<String, Object>();
        tokenInfo.put(JWT_ACCESS_TOKEN, this.accessToken);
        tokenInfo.put(JWT_REFRESH_TOKEN, this.refreshToken);
        tokenInfo.put(JWT_ACCESS_TOKEN_TTL, this.accessTokenTtl);
        tokenInfo.put(JWT_LAST_REFRESH, this.lastRefresh);
        return JsonUtil.toJson(tokenInfo);
    }

    /**
     * Deserialize the JSON String to initialize the access token etc. of this client so that a previously created
     * access token can be reused from a previous client object.
     *
     * @param tokenInfoJson The access token as JSON String, typically previously serialized through
     *                      {@link #serialize()}, may be <code>null</code>
     */
    @SuppressWarnings("unchecked")
    public final void deserialize(String tokenInfoJson) {
        // A null or empty string leaves the current token state untouched.
        if (!Util.isNullOrEmpty(tokenInfoJson)) {
            // Keys missing from the JSON come back as null and overwrite the current fields. A
            // partial string therefore clears whatever this client already held.
            Map<String, Object> tokenInfo = (Map<String, Object>) JsonUtil.parseJson(tokenInfoJson, HashMap.class);
            this.accessToken = (String) tokenInfo.get(JWT_ACCESS_TOKEN);
            this.refreshToken = (String) tokenInfo.get(JWT_REFRESH_TOKEN);
            // The cast assumes the JSON parser returns numbers as Double. longValue() drops any
            // fraction, so a stored 3600.0 becomes 3600 and a timestamp keeps its whole
            // milliseconds.
            Double ttl = (Double) tokenInfo.get(JWT_ACCESS_TOKEN_TTL);
            this.accessTokenTtl = (ttl != null) ? ttl.longValue() : null;
            Double timestamp = (Double) tokenInfo.get(JWT_LAST_REFRESH);
            this.lastRefresh = (timestamp != null) ? timestamp.longValue() : null;
        }
    }

    /**
     * Execute a request to the authentication server.
     *
     * @return The response returned by the authentication server, never <code>null</code>
     */
    protected abstract Object executeRequest();

    /**
     * Overloaded method that makes a POST request to the OAuth authentication server. Additional
     * headers can be given so that the subclass can configure some clients according to what is needed
     * @param payload The data can be different for each subclass
     * @param headers The list of headers differs across different implementations, need to build these headers
     *                accordingly inside the subclass
     * @return JSON parsed response
     * @throws MalformedURLException bad url
     * @throws java.lang.IllegalStateException illegal state
     * @throws java.io.IOException I/O exception
     */
    public final Object executeRequest(String payload, List<Header> headers) throws MalformedURLException,
            IllegalStateException, IOException {
        // Constructing the URL rejects a malformed token url with MalformedURLException before any
        // request is made.
        URL url = new URL(getTokenUrl());
        RestApi api = new RestApi(null, null, null, null, null, headers);
        // The headers go to the RestApi instance, so each call carries only the list given here.
        String response;
        try {
            response = api.doPost(url.toString(), payload);
        } finally {
            api.close();
        }
        // A null or empty body counts as a failure instead of being parsed.
        if (Util.isNullOrEmpty(response)) {
            throw new IllegalStateException(MessageFormat.format("Failed to retrieve tokens", getTokenUrl()));
        }
        return JsonUtil.parseJson(response);
    }

    /**
     * Extract the required information about the access token etc. from the passed response.
     *
     * @param response The response obtained through {@link #executeRequest()}
     */
    protected abstract void extractTokenInfo(Object response);

    /**
     * Decrypt a private key.
     *
     * @param privateKey The encrypted private key, never <code>null</code>
     * @param privateKeyPassword The password for the private key, never <code>null</code>
     * @return decrypted private key, never <code>null</code>
     * @throws java.security.NoSuchAlgorithmException no such algorithm
     * @throws java.security.spec.InvalidKeySpecException invalid key spec
     */
    private static final PrivateKey decryptPrivateKey(String privateKey, String privateKeyPassword)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        PrivateKey decryptedPrivateKey = null;

        try {
            PEMParser keyReader = new PEMParser(new StringReader(privateKey));
            // Only the first PEM object in the string is read. The reader is closed right after,
            // so later blocks are never looked at.
            Object keyPair = keyReader.readObject();
            keyReader.close();
            // Only encrypted key pairs use the password. An unencrypted pair passes straight
            // through, and the password is ignored.
            if (keyPair instanceof PEMEncryptedKeyPair) {
                JcePEMDecryptorProviderBuilder builder = new JcePEMDecryptorProviderBuilder();
                PEMDecryptorProvider decProv = builder.build(privateKeyPassword.toCharArray());
                keyPair = ((PEMEncryptedKeyPair) keyPair).decryptKeyPair(decProv);
            }
            // PEM key pairs and unencrypted PKCS#8 keys are accepted here. Any other parsed object
            // fails with ClassCastException, and input with no PEM block (null) fails with
            // NullPointerException. The constructor reports both as a parsing error.
            PrivateKeyInfo keyInfo = keyPair instanceof PrivateKeyInfo ? (PrivateKeyInfo) keyPair
                    : ((PEMKeyPair) keyPair).getPrivateKeyInfo();
            decryptedPrivateKey = new JcaPEMKeyConverter().getPrivateKey(keyInfo);
        } catch (IOException e) {
            // I/O failures are rethrown unchecked so the constructor's catch-all can rewrap them
            // as IllegalStateException.
            throw new RuntimeException(new Message("jwt_err_private_key_parsing").toString(), e);
        }

        return decryptedPrivateKey;
    }

}
