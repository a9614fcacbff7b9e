package connector.common.oauth2.common.credentials;

/**
 * Credentials for the <b>Refresh Token</b> grant type.
 */
public class RefreshTokenGrantCredentials extends BaseOAuth2Credentials {

    private final String refreshToken;

    /**
     * @param clientId Client identifier.
     * @param clientSecret Client secret.
     * @param refreshToken Refresh token to exchange.
     */
    public RefreshTokenGrantCredentials(String clientId, String clientSecret, String refreshToken) {
        super(clientId, clientSecret);
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Secret and refresh token are masked.
        return new StringBuilder("RefreshTokenGrantCredentials [ clientId=").append(this.getClientId())
                .append(", clientSecret=****, refreshToken=****]").toString();
    }
}
