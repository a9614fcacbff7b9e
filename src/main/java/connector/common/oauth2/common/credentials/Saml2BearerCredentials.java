package connector.common.oauth2.common.credentials;

/**
 * Credentials for the <b>SAML 2.0 Bearer</b> grant type: an assertion, with optional client id
 * and secret.
 */
public class Saml2BearerCredentials extends BaseOAuth2Credentials {

    private final String samlAssertion;

    /**
     * @param clientId Client identifier, may be empty.
     * @param clientSecret Client secret, may be empty.
     * @param samlAssertion SAML assertion to exchange for a token.
     */
    public Saml2BearerCredentials(String clientId, String clientSecret, String samlAssertion) {
        super(clientId, clientSecret);
        this.samlAssertion = samlAssertion;
    }

    public String getSamlAssertion() {
        return this.samlAssertion;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Secret and assertion are masked.
        return new StringBuilder("Saml2BearerCredentials [ clientId=").append(this.getClientId())
                .append(", clientSecret=****, samlAssertion=****]").toString();
    }
}
