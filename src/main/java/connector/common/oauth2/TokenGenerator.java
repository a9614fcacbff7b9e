package connector.common.oauth2;

import connector.common.oauth2.common.token.OAuthToken;

/**
 * Obtains OAuth 2.0 tokens from a token endpoint.
 *
 * @param <T> the token type issued
 */
public interface TokenGenerator<T extends OAuthToken> {

    /**
     * @return true when there is no usable token and a new one must be generated
     */
    boolean needsRefresh();

    /**
     * Requests a new token from the token endpoint.
     *
     * @return the new token
     * @throws OAuth2Exception if no token could be obtained
     */
    T generateToken() throws OAuth2Exception;
}
