/*
 * Obtains and caches OAuth2 tokens for web service calls through a token generator chosen from the
 * application attributes. The constructors copy request customizations into that shared map under
 * "oauth_*" keys before any token request. authenticate() restores cached token JSON from
 * "oauth_token_info", lets the generator decide whether to fetch a new token, then writes the
 * token JSON and an "accesstoken" header value back. Changed JSON and new refresh tokens also go
 * into connectorStateToUpdate. reauthenticate() clears the cached entries and runs the same path.
 */
package connector.sdk.webservices.auth.impl;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.logging.LogContext;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.TokenGeneratorFactory;
import connector.common.oauth2.common.GrantType;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.common.oauth2.common.token.OAuthToken;
import connector.common.oauth2.common.token.SamlAssertionOAuth2Token;
import connector.sdk.webservices.auth.RetryableAuthentication;
import connector.sdk.webservices.exception.WebServicesSdkAuthException;

import java.util.Map;
import java.util.Set;

/**
 * Handler for authenticating using OAuth2.
 */
public class OAuth2Authentication extends RetryableAuthentication<OAuthToken> {

	private static final Class<OAuth2Authentication> CLASS = OAuth2Authentication.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);
    protected Set<String> bodyAttributesToExclude;
    protected Map<String, Object> customRequestParameters;
    protected Map<String, String> customRequestHeaders;
    protected boolean exculdeAuthzHeader;

    public OAuth2Authentication(
            final Map<String, Object> applicationAttributes,
            final Map<String, Object> connectorStateToUpdate,
            final Set<String> bodyAttributesToExclude,
            final Map<String, Object> customRequestParameters,
            final Map<String, String> customRequestHeaders) {
        // Chains to the six-argument form with no Authorization header exclusion, which in turn
        // passes forceRefresh as false.
        this(applicationAttributes, connectorStateToUpdate, bodyAttributesToExclude, customRequestParameters, customRequestHeaders, false);
    }

    public OAuth2Authentication(
            final Map<String, Object> applicationAttributes,
            final Map<String, Object> connectorStateToUpdate,
            final Set<String> bodyAttributesToExclude,
            final Map<String, Object> customRequestParameters,
            final Map<String, String> customRequestHeaders,
            final boolean excludeAuthzHeader) {
    	this(applicationAttributes, connectorStateToUpdate, bodyAttributesToExclude, customRequestParameters, customRequestHeaders, excludeAuthzHeader, false);
    }
    public OAuth2Authentication(
            final Map<String, Object> applicationAttributes,
            final Map<String, Object> connectorStateToUpdate,
            final Set<String> bodyAttributesToExclude,
            final Map<String, Object> customRequestParameters,
            final Map<String, String> customRequestHeaders,
            final boolean excludeAuthzHeader, final boolean forceRefresh) {
    	super(applicationAttributes, connectorStateToUpdate, forceRefresh);
        this.bodyAttributesToExclude = bodyAttributesToExclude;
        this.customRequestParameters = customRequestParameters;
        this.customRequestHeaders = customRequestHeaders;
        this.exculdeAuthzHeader = excludeAuthzHeader;


        /* Pass the OAuth2 request customizations on through the application attributes
         * (oauth_body_attrs_to_exclude, oauth_request_parameters, oauth_headers, oauth_headers_to_exclude).
         * */
        if(!Util.isEmpty(bodyAttributesToExclude)) {
        	// Joins the names with commas, e.g. {"scope", "resource"} becomes "scope,resource" in
        	// the set's iteration order.
        	final StringBuilder sb = new StringBuilder();
        	bodyAttributesToExclude.stream().forEach(x -> {
        		if(sb.length() > 0) {
        			sb.append(",");
        		}
        		sb.append(x);
        	});
            applicationAttributes.put("oauth_body_attrs_to_exclude", sb.toString());
        }
        if(!Util.isEmpty(customRequestParameters)) {
            applicationAttributes.put("oauth_request_parameters", customRequestParameters);
        }
        if(!Util.isEmpty(customRequestHeaders)) {
            applicationAttributes.put("oauth_headers", customRequestHeaders);
        }
        if(excludeAuthzHeader) {
            applicationAttributes.put("oauth_headers_to_exclude", "Authorization");
        }
    }


	/**
	 * Handler method for authenticating using OAuth2 using different grant types.<br>
	 * Obtains a {@link BaseTokenClient} instance.<br>
	 * If the token information in the existing state is missing or expired, will (re)generate token information.
	 *
	 * @return the relevant token information
	 * @throws WebServicesSdkAuthException if there is an exception during any part of authentication or grant type validation
	 */
    public OAuthToken authenticate() throws WebServicesSdkAuthException{
    	LoggingUtil.entering(CLASS, "authenticate", null);

    	BaseTokenClient tokenGenerator = null;
    	GrantType grantType = null;

    	try {
    		// Both the factory call and GrantType.valueOf can throw, for example on an unknown
    		// grant_type name, and either failure is wrapped as an auth exception.
    		tokenGenerator = TokenGeneratorFactory.getTokenGenerator(applicationAttributes);
    		final String oauth2GrantType = (String) applicationAttributes.get("grant_type");
    		// An absent or empty grant_type falls back to REFRESH_TOKEN.
    		grantType = !Util.isEmpty(oauth2GrantType) ? GrantType.valueOf(oauth2GrantType) : GrantType.REFRESH_TOKEN;
    	}
    	catch(final Exception e){
    		throw new WebServicesSdkAuthException(e);
    	}

    	if(tokenGenerator == null) {
    		LOGGER.debug("Token generator not available. Aborting...");
    		throw new WebServicesSdkAuthException("No supporting OAuth2 mechanism found for authentication.");
    	}

    	BaseOAuth2Token tokenInfo = null;
    	final String existingTokenInfo = (String) applicationAttributes.get("oauth_token_info");

    	if(!Util.isEmpty(existingTokenInfo)) {
    		LOGGER.debug("Attempting to deserialize access token info...");
    		// SAML bearer assertion tokens are read into their own subclass; every other grant
    		// type uses the base token class.
    		tokenInfo = JsonUtil.parseJson(existingTokenInfo, GrantType.SAML_BEARER_ASSERTION.equals(grantType) ? SamlAssertionOAuth2Token.class : BaseOAuth2Token.class);
    		// Seeding the generator with the cached token lets needsRefresh() judge it, so a
    		// still-valid token is reused without a request.
    		tokenGenerator.setToken(tokenInfo);
    	}

    	if(tokenGenerator.needsRefresh()) {
    		try {
    			LOGGER.debug("Access token info missing or expired. Generating access token...");
    			// Replaces the cached token; if no refresh is needed, tokenInfo stays as
    			// deserialized, or null when nothing was cached.
    			tokenInfo = tokenGenerator.generateToken();
    		}
    		catch(final Exception oauthEx) {
    			final Exception exception = oauthEx;
    			LOGGER.error(() -> "Exception occurred while generating access token.", exception );
    			throw new WebServicesSdkAuthException(new StringBuilder("Exception occurred while generating access token: ").append(exception.getMessage()).toString(), exception);
    		}
    	}

		if(tokenInfo != null) {
			applicationAttributes.put("oauth_token_info", JsonUtil.toJson(tokenInfo));
			// With an empty token type the header value defaults to "Bearer ", e.g. token "xyz"
			// gives "Bearer xyz"; type "MAC" with token "xyz" gives "MAC xyz".
			applicationAttributes.put("accesstoken", Util.isEmpty(tokenInfo.getTokenType()) ?
					new StringBuilder("Bearer ").append(tokenInfo.getAccessToken()).toString() :
						new StringBuilder(String.valueOf(tokenInfo.getTokenType())).append(" ").append(tokenInfo.getAccessToken()).toString());
			LogContext.addSensitiveValue(tokenInfo.getAccessToken());
			final String newOauthTokenInfo = JsonUtil.toJson(tokenInfo);

			// Compared with the JSON read at the start, so reusing an unchanged cached token
			// leaves connectorStateToUpdate untouched.
			if(!newOauthTokenInfo.equals(existingTokenInfo)) {
				LogContext.addSensitiveValue(newOauthTokenInfo);
				connectorStateToUpdate.put("oauth_token_info", newOauthTokenInfo);
				final String refreshToken = tokenInfo.getRefreshToken();

				// Only update the refresh token if a new refresh token is present
				if(!Util.isEmpty(refreshToken)) {
					LogContext.addSensitiveValue(refreshToken);
					applicationAttributes.put("refresh_token", refreshToken);
					connectorStateToUpdate.put("refresh_token", refreshToken);
				}
			}
		}

		// Copied into an effectively final local so the lambda passed to the logger can use it.
		final OAuthToken tokenValueForLogging = tokenInfo;
		LOGGER.debug("Access token information generated: {0}", () -> tokenValueForLogging);
		LoggingUtil.exiting(CLASS, "authenticate", null, null);
		return tokenInfo;
    }

	@Override
	public OAuthToken reauthenticate() {
		// Removing the cached JSON means authenticate() does not seed the generator with the old
		// token; refresh_token is kept, so it remains available in the attributes.
		applicationAttributes.remove("oauth_token_info");
        applicationAttributes.remove("accesstoken");

		return authenticate();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((customRequestHeaders == null) ? 0 : customRequestHeaders.hashCode());
		result = prime * result + ((customRequestParameters == null) ? 0 : customRequestParameters.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (exculdeAuthzHeader ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		OAuth2Authentication other = (OAuth2Authentication) obj;
		if (customRequestHeaders == null) {
			if (other.customRequestHeaders != null)
				return false;
		} else if (!customRequestHeaders.equals(other.customRequestHeaders))
			return false;
		if (customRequestParameters == null) {
			if (other.customRequestParameters != null)
				return false;
		} else if (!customRequestParameters.equals(other.customRequestParameters))
			return false;
		if (exculdeAuthzHeader != other.exculdeAuthzHeader)
			return false;
		return true;
	}

}
