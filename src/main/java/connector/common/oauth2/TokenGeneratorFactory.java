package connector.common.oauth2;

import com.google.gson.Gson;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.oauth2.client.Saml2BearerAssertionClient;
import connector.common.oauth2.common.GrantType;
import connector.common.oauth2.common.OAuthConstants;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.common.oauth2.common.token.OAuthToken;
import connector.common.oauth2.common.token.SamlAssertionOAuth2Token;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Generates a REST token generator based on the properties provided.
 * 
 */
public class TokenGeneratorFactory {
    private static final Class<TokenGeneratorFactory> CLASS = TokenGeneratorFactory.class;

    /**
     * Don't allow instantiation of this class.
     */
    private TokenGeneratorFactory() {
    }

    /**
     * Get's the OAuth2 token generator based on the provided attributes.
     * 
     * @param oauth2Attributes
     *            The configured attributes for OAuth2.
     * @return Returns an OAuth2 token generator.
     * @throws Exception
     *             Thrown whenever there is a failure to generate the OAuth2 token generator.
     */
    public static final BaseTokenClient getTokenGenerator(Map<String, Object> oauth2Attributes) throws Exception {
        LoggingUtil.entering(CLASS, "getTokenGenerator", null);
        BaseTokenClient tokenGenerator = getOAuthClient(oauth2Attributes);
        LoggingUtil.exiting(CLASS, "getTokenGenerator", null, tokenGenerator);
        return tokenGenerator;
    }

    /**
     * Get's the OAuth2 token and meta information for that token.
     * 
     * @param oauth2Attributes
     *            The configured attributes for OAuth2.
     * @return Returns an OAuth2 token and information about that token.
     * @throws Exception
     *             Thrown whenever the token client cannot be prepared or the token cannot be obtained.
     */
    public static final Map<String, Object> getTokenInfo(Map<String, Object> oauth2Attributes) throws Exception {
        LoggingUtil.entering(CLASS, "getTokenInfo", null);
        BaseTokenClient tokenGen = getOAuthClient(oauth2Attributes);
        GrantType grantType = getGrantType(oauth2Attributes);
        // Holds a JSON form of a previously issued token. When it is present it is handed to the
        // client, so an unexpired token can be reused instead of requesting a new one.
        String serializedAccessToken = (String) oauth2Attributes.get("oauth_token_info");

        if (!Util.isEmpty(serializedAccessToken)) {
            // SAML_BEARER_ASSERTION needs the SamlAssertionOAuth2Token subclass so the assertion
            // survives deserialization. The cast further down relies on the token having this
            // type.
            BaseOAuth2Token existingTokenInfo = (BaseOAuth2Token) new Gson().fromJson(serializedAccessToken,
                    (Type) (GrantType.SAML_BEARER_ASSERTION.equals(grantType)
                            ? SamlAssertionOAuth2Token.class
                            : BaseOAuth2Token.class));

            tokenGen.setToken(existingTokenInfo);
        }
        // A new token is requested only when the client reports that it needs a refresh. Otherwise
        // the token it already holds is returned.
        OAuthToken token = tokenGen.needsRefresh() ? tokenGen.generateToken() : tokenGen.getToken();
        Map<String, Object> tokenMap = new HashMap<>();
        tokenMap.put("access_token", token.getAccessToken());
        tokenMap.put("token_type", token.getTokenType());
        tokenMap.put("refresh_token", token.getRefreshToken());
        tokenMap.put("scope", token.getScope());
        tokenMap.put("expires_in", token.getExpiresIn());
        tokenMap.put("expires_at", token.getExpiresAt());
        if (GrantType.SAML_BEARER_ASSERTION.equals(grantType)) {
            // This cast holds only while the SAML assertion client stores and returns
            // SamlAssertionOAuth2Token instances.
            tokenMap.put("assertion", ((SamlAssertionOAuth2Token) token).getSamlAssertion());
        }

        // The result carries access and refresh tokens, so only a mask is logged.
        LoggingUtil.exiting(CLASS, "getTokenInfo", null, "*****");
        return tokenMap;
    }

    /**
     * Gets the OAuth2 client for provided application attributes.
     * 
     * @param oauth2Attributes
     *            The configured attributes for OAuth2.
     * @return Returns the OAuth2 token generator based on the provided grant type.
     * @throws Exception
     *             Thrown whenever there is an error creating the OAuth2 client.
     */
    private static BaseTokenClient getOAuthClient(Map<String, Object> oauth2Attributes) throws Exception {
        LoggingUtil.entering(CLASS, "getOAuthClient", null);
        GrantType grantType = getGrantType(oauth2Attributes);
        // Read from oauth_force_authentication and passed to the builder as its forceRefresh flag.
        boolean forceAuthentication = Util.otob(oauth2Attributes.get("oauth_force_authentication"));
        BaseTokenClient tokenGenerator = null;

        LoggingUtil.debug(CLASS,
                "Attempting to prepare token generator for type ''{0}'' using forced authentication as ''{1}''.",
                new Object[]{grantType, Boolean.valueOf(forceAuthentication)});
        BaseTokenClient.OAuth2TokenClientBuilder builder = OAuth2ClientBuilderFactory.getBuilder(grantType,
                forceAuthentication);

        // Credentials are set for every grant type before the grant-specific request setup.
        builder.setOAuthCredentials(CredentialsFactory.prepareCredentials(grantType, oauth2Attributes));
        // The SAML assertion grant reads saml_* keys instead of the token_url and oauth_* keys.
        if (GrantType.SAML_BEARER_ASSERTION.equals(grantType)) {
            prepareSamlAssertionRequest(oauth2Attributes, builder);

        } else {
            prepareOAuthTokenRequest(oauth2Attributes, builder);
        }

        // The client is built only after credentials, headers, parameters, exclusions and HTTP
        // options are all on the builder.
        tokenGenerator = builder.init();
        LoggingUtil.exiting(CLASS, "getOAuthClient", null, tokenGenerator);

        return tokenGenerator;
    }

    /**
     * Get's the grant type from the oauth2 attributes provided, defaulting to refresh token.
     * 
     * @param oauth2Attributes
     *            The connector's OAuth2 attributes.
     * @return Returns the grant type to be used to obtain an OAuth2 token.
     */
    private static GrantType getGrantType(Map<String, Object> oauth2Attributes) {
        String oauth2GrantType = (String) oauth2Attributes.get("grant_type");
        // A missing or empty grant_type means REFRESH_TOKEN. Any other value must match a constant
        // name exactly, for example "CLIENT_CREDENTIALS", or valueOf throws
        // IllegalArgumentException.
        GrantType grantType = (!Util.isEmpty(oauth2GrantType) ? GrantType.valueOf(oauth2GrantType) : GrantType.REFRESH_TOKEN);
        return grantType;
    }

    /**
     * Prepares the underlying client for HTTP post that fetches the OAuth2 Token. All the parameters, headers and
     * HTTP options are setup by this method.
     * 
     * @param oauth2Attributes
     *            The oauth2 attributes which need to be prepared.
     * @param builder
     *            Used to build the request that will obtain the token.
     */
    private static void prepareOAuthTokenRequest(Map<String, Object> oauth2Attributes,
            BaseTokenClient.OAuth2TokenClientBuilder builder) {
        builder.setTokenUrl((String) oauth2Attributes.get("token_url"));
        // These unchecked casts assume String-to-String maps. Values of other types fail with
        // ClassCastException only when the entries are read.
        Map<String, String> oauthHeaders = (Map<String, String>) oauth2Attributes.get("oauth_headers");
        prepareAdditionalHeaders(builder, oauthHeaders);
        Map<String, String> oauthParameters = (Map<String, String>) oauth2Attributes.get("oauth_request_parameters");
        prepareAdditionalBodyParams(builder, oauthParameters);
        String bodyAttrsToExclude = (String) oauth2Attributes.get("oauth_body_attrs_to_exclude");
        excludeBodyParams(builder, bodyAttrsToExclude);
        String headersToExclude = (String) oauth2Attributes.get("oauth_headers_to_exclude");
        excludeHeaders(builder, headersToExclude);
        // For the standard grants, HTTP options come from the top-level attribute map.
        setupHTTPOptions(oauth2Attributes, builder);
    }

    /**
     * Prepares the underlying client for HTTP post that fetches the OAuth2 Token using SAML2 Assertion. All the
     * parameters, headers and HTTP options are setup by this method.
     * 
     * @param oauth2Attributes
     *            The oauth2 attributes which need to be prepared.
     * @param builder
     *            Used to build the request that will obtain the token.
     */
    private static void prepareSamlAssertionRequest(Map<String, Object> oauth2Attributes,
            BaseTokenClient.OAuth2TokenClientBuilder builder) {
        builder.setTokenUrl((String) oauth2Attributes.get("saml_assertion_url"));
        Map<String, String> oauthHeaders = (Map<String, String>) oauth2Attributes.get("saml_headers");
        prepareAdditionalHeaders(builder, oauthHeaders);
        
        // Body parameters only apply to URL encoded requests
        if (!Util.isEmpty(oauthHeaders)
                && OAuthConstants.ContentType.URL_ENCODED.getValue().equals(oauthHeaders.get("Content-Type"))) {
            Map<String, String> oauthParameters = (Map<String, String>) oauth2Attributes.get("saml_request_parameters");
            prepareAdditionalBodyParams(builder, oauthParameters);
            String bodyAttrsToExclude = (String) oauth2Attributes.get("saml_body_attrs_to_exclude");
            excludeBodyParams(builder, bodyAttrsToExclude);
        }
        String headersToExclude = (String) oauth2Attributes.get("saml_headers_to_exclude");
        excludeHeaders(builder, headersToExclude);
        
        // For the SAML grant, HTTP options come only from the nested saml_attributes map. If that
        // map is absent or empty, no HTTP options are added.
        if (!Util.isEmpty((Map) oauth2Attributes.get("saml_attributes"))) {
            setupHTTPOptions((Map<String, Object>) oauth2Attributes.get("saml_attributes"), builder);
        }
        ((Saml2BearerAssertionClient.Saml2BearerAssertionGrantBuilder) builder)
                .setApplicationAttributes(oauth2Attributes);
    }

    /**
     * Initialize the HTTP options.
     *
     * @param oauth2Attributes OAuth2 attributes from which to gather all client configuration information.
     * @param builder The builder to which the client configuration information is added.
     */
    private static void setupHTTPOptions(Map<String, Object> oauth2Attributes,
            BaseTokenClient.OAuth2TokenClientBuilder builder) {
        // All four options are passed even when absent from the map, in which case their value is
        // null.
        builder.addHttpOption("clientCertificate", oauth2Attributes.get("clientCertificate"));
        builder.addHttpOption("clientKeySpec", oauth2Attributes.get("clientKeySpec"));
        builder.addHttpOption("trustAllCerts", oauth2Attributes.get("trustAllCerts"));
        builder.addHttpOption("allowAllHosts", oauth2Attributes.get("allowAllHosts"));
    }

    /**
     * Sets up the excluded headers based on the attributes provided.
     *
     * @param builder
     *            The builder which should accept the header requirements.
     * @param headersToExclude
     *            The comma separated list of headers to be excluded.
     */
    private static void excludeHeaders(BaseTokenClient.OAuth2TokenClientBuilder builder, String headersToExclude) {
        LoggingUtil.debug(CLASS, "Setting up OAuth2 request headers to exclude: {0}", new Object[]{headersToExclude});
        // Names are collected into a set, so duplicates in the list collapse and their order is
        // not kept.
        builder.setHeadersToExclude(new HashSet<String>(Util.csvToList(headersToExclude)));
    }

    /**
     * Sets up the excluded body parameters based on the attributes provided.
     *
     * @param builder
     *            The builder which should accept the body parameters requirements.
     * @param bodyAttrsToExclude
     *            The comma separated list of body parameters to be excluded.
     */
    private static void excludeBodyParams(BaseTokenClient.OAuth2TokenClientBuilder builder, String bodyAttrsToExclude) {
        LoggingUtil.debug(CLASS, "Setting up OAuth2 request attributes to exclude: {0}",
                new Object[]{bodyAttrsToExclude});
        builder.setBodyAttrsToExclude(new HashSet<String>(Util.csvToList(bodyAttrsToExclude)));
    }

    /**
     * Adds all the additional body parameters to the request.
     * 
     * @param builder
     *            The builder which hosts the request to be executed.
     * @param oauthParameters
     *            The additional parameters that need to be added to the request.
     */
    private static void prepareAdditionalBodyParams(BaseTokenClient.OAuth2TokenClientBuilder builder,
            Map<String, String> oauthParameters) {
        // A null or empty map adds nothing.
        if (!Util.isEmpty(oauthParameters)) {
            // Only parameter names are logged, which keeps their values out of the log.
            LoggingUtil.debug(CLASS, "Adding OAuth2 Request Parameters: {0}", new Object[]{oauthParameters.keySet()});
            for (Map.Entry<String, String> oauthParameter : oauthParameters.entrySet()) {
                builder.addRequestParameter(oauthParameter.getKey(), oauthParameter.getValue());
            }
        }
    }

    /**
     * Adds all the additional headers to the request.
     * 
     * @param builder
     *            The builder which hosts the request to be executed.
     * @param oauthHeaders
     *            The additional headers that need to be added to the request.
     */
    private static void prepareAdditionalHeaders(BaseTokenClient.OAuth2TokenClientBuilder builder,
            Map<String, String> oauthHeaders) {
        if (!Util.isEmpty(oauthHeaders)) {
            // Only header names are logged, which keeps header values out of the log.
            LoggingUtil.debug(CLASS, "Adding OAuth2 Request Headers: {0}", new Object[]{oauthHeaders.keySet()});
            for (Map.Entry<String, String> header : oauthHeaders.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
    }

}
