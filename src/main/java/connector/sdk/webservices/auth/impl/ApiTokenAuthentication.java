/*
 * Turns a user-supplied API token from the application attributes into an authorization header
 * value. authenticate() reads "apiToken", parses it once into an OAuthToken held in tokenInfo,
 * writes "type token" under "accesstoken", and returns that entry on this and later calls. equals
 * and hashCode compare the parsed token through its toString form.
 */
package connector.sdk.webservices.auth.impl;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.logging.LogContext;
import connector.common.oauth2.common.TokenType;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.common.oauth2.common.token.OAuthToken;
import connector.sdk.webservices.auth.CustomAuthentication;
import connector.sdk.webservices.exception.WebServicesSdkAuthException;

import java.util.Map;

/**
 * Handler for authenticating using an API token that the user would provide.<br>
 * Expects the token to be supplied via the key {@code apiToken} in the application attributes,
 * optionally prefixed by its type; a Bearer token is assumed otherwise.<br>
 * Sets a new property in application attributes named {@code accesstoken} using the value of {@code apiToken} property.
 */
public class ApiTokenAuthentication extends CustomAuthentication<String> {

    private static final Class<ApiTokenAuthentication> CLASS = ApiTokenAuthentication.class;
    private static final String MISSING_MESSAGE = "Access token missing.";
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);
    /**
     * Stays null until the first successful authenticate(), so the token is parsed only once per
     * instance.
     */
    private OAuthToken tokenInfo;

    public ApiTokenAuthentication(final Map<String, Object> applicationAttributes, final Map<String, Object> connectorStateToUpdate) {
        super(applicationAttributes, connectorStateToUpdate);
    }

    public String authenticate() throws WebServicesSdkAuthException{
        LoggingUtil.entering(CLASS, "authenticate", null);

        // The emptiness check runs on every call, even after tokenInfo is cached.
        if(Util.isEmpty((String) applicationAttributes.get("apiToken"))) {
            throw new WebServicesSdkAuthException(MISSING_MESSAGE);
        }

        if(tokenInfo == null) {
            LOGGER.debug("Attempting to deserialize API token info...");
            final String apiToken = (String) applicationAttributes.get("apiToken");
            // "Bearer abc" splits to two words, so "Bearer" is passed as the type and "abc" as the
            // token; a single word "abc" gets the BEARER type; three or more words pass only the
            // first word with the BEARER type.
            String[] tokenSplit = apiToken.split(" ");
            tokenInfo = (tokenSplit.length == 2) ?
                    new BaseOAuth2Token(tokenSplit[1], tokenSplit[0]) :
                    new BaseOAuth2Token(tokenSplit[0], TokenType.BEARER.toString());

            // Registered with the log context before the value is written to the attributes map.
            LogContext.addSensitiveValue(tokenInfo.getAccessToken());
            applicationAttributes.put("accesstoken", new StringBuilder(String.valueOf(tokenInfo.getTokenType())).append(" ").append(tokenInfo.getAccessToken()).toString());
        }

        // Later calls skip parsing and return whatever "accesstoken" then holds in the shared map.
        final String apiToken = (String) applicationAttributes.get("accesstoken");
        LoggingUtil.exiting(CLASS, "authenticate", null, tokenInfo);
        return apiToken;
    }

    @Override
    public String toString() {
        return new StringBuilder("ApiTokenAuthentication [tokenInfo=").append(tokenInfo).append("]").toString();
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Hashes the token's string form so that it matches the comparison in equals.
		result = prime * result + ((tokenInfo == null) ? 0 : tokenInfo.toString().hashCode());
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
		ApiTokenAuthentication other = (ApiTokenAuthentication) obj;
		if (tokenInfo == null)
			return other.tokenInfo == null;
		return other.tokenInfo != null && tokenInfo.toString().equals(other.tokenInfo.toString());
	}
}
