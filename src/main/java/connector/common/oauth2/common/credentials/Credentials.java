package connector.common.oauth2.common.credentials;

/**
 * Credentials a token client presents to the token endpoint.
 */
public interface Credentials {

    /**
     * @return the client identifier, or the user name for grants that use one
     */
    String getClientId();

    /**
     * @return the client secret, or the password for grants that use one
     */
    String getClientSecret();
}
