package connector.common.oauth2.common.token;

import java.util.Objects;

/**
 * An OAuth 2.0 token as returned by a token endpoint. The fields are plain so the token can be
 * stored as JSON and read back; the expiry time is fixed when the token is created.
 */
public class BaseOAuth2Token implements OAuthToken {

    private String accessToken;
    private String tokenType;
    private Long expiresIn;
    private Long expiresAt;
    private String refreshToken;
    private String scope;

    /**
     * Creates a token without lifetime, e.g. a configured API token.
     */
    public BaseOAuth2Token(String accessToken, String tokenType) {
        this(accessToken, tokenType, null, null, null);
    }

    /**
     * @param accessToken the access token
     * @param tokenType the token type, e.g. "Bearer"
     * @param expiresIn lifetime in seconds from now; null or 0 or less means none was given
     * @param refreshToken the refresh token, may be null
     * @param scope the granted scope, may be null
     */
    public BaseOAuth2Token(String accessToken, String tokenType, Long expiresIn, String refreshToken, String scope) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
        this.expiresAt = expiresIn != null && expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000L : null;
        this.refreshToken = refreshToken;
        this.scope = scope;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getTokenType() {
        return tokenType;
    }

    @Override
    public Long getExpiresIn() {
        return expiresIn;
    }

    @Override
    public Long getExpiresAt() {
        return expiresAt;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String getScope() {
        return scope;
    }

    /**
     * A token is valid while it has an access token and its expiry time, if any, has not passed.
     */
    public boolean isValid() {
        if (accessToken == null || accessToken.isEmpty()) {
            return false;
        }
        return expiresAt == null || System.currentTimeMillis() < expiresAt;
    }

    /**
     * Describes the token for logs. The access and refresh tokens are shown only as hash codes.
     */
    protected String logTokenInfo() {
        return new StringBuilder("accessToken=").append(accessToken == null ? null : accessToken.hashCode())
                .append(", tokenType=").append(tokenType)
                .append(", expiresIn=").append(expiresIn)
                .append(", expiresAt=").append(expiresAt)
                .append(", refreshToken=").append(refreshToken == null ? null : refreshToken.hashCode())
                .append(", scope=").append(scope).toString();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "BaseOAuth2Token [" + logTokenInfo() + "]";
    }

    @Override
    public int hashCode() {
        return Objects.hash(accessToken, tokenType, expiresIn, expiresAt, refreshToken, scope);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        BaseOAuth2Token other = (BaseOAuth2Token) obj;
        return Objects.equals(accessToken, other.accessToken) && Objects.equals(tokenType, other.tokenType)
                && Objects.equals(expiresIn, other.expiresIn) && Objects.equals(expiresAt, other.expiresAt)
                && Objects.equals(refreshToken, other.refreshToken) && Objects.equals(scope, other.scope);
    }
}
