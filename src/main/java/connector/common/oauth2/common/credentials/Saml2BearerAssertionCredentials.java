package connector.common.oauth2.common.credentials;

/**
 * Credentials for obtaining a SAML assertion from an assertion service, which is then exchanged
 * for a token. The user name and password take the client id and secret slots.
 */
public class Saml2BearerAssertionCredentials extends BaseOAuth2Credentials {

    /**
     * @param username User name at the assertion service.
     * @param password Password at the assertion service.
     */
    public Saml2BearerAssertionCredentials(String username, String password) {
        super(username, password);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return new StringBuilder("Saml2BearerAssertionCredentials [ username=").append(this.getClientId())
                .append(", password=****]").toString();
    }
}
