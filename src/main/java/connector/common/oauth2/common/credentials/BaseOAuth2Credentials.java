package connector.common.oauth2.common.credentials;

/**
 * Holds the client id and secret that every grant type's credentials carry.
 */
public abstract class BaseOAuth2Credentials implements Credentials {

    private final String clientId;
    private final String clientSecret;

    /**
     * @param clientId Client identifier.
     * @param clientSecret Client secret.
     */
    protected BaseOAuth2Credentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    public String getClientId() {
        return this.clientId;
    }

    @Override
    public String getClientSecret() {
        return this.clientSecret;
    }
}
