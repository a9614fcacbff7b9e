package connector.common.oauth2.common.token;

/**
 * An OAuth 2.0 access token and the details issued with it.
 */
public interface OAuthToken {

    String getAccessToken();

    /**
     * @return the type for the Authorization header, e.g. "Bearer"
     */
    String getTokenType();

    /**
     * @return lifetime in seconds as issued, 0 or null when none was given
     */
    Long getExpiresIn();

    /**
     * @return time of expiry in milliseconds since the epoch, null when the token has no lifetime
     */
    Long getExpiresAt();

    String getRefreshToken();

    String getScope();
}
