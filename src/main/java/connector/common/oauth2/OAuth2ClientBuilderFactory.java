package connector.common.oauth2;

import connector.common.oauth2.client.OAuth2ClientCredentialsClient;
import connector.common.oauth2.client.OAuth2JwtClient;
import connector.common.oauth2.client.OAuth2PasswordGrantClient;
import connector.common.oauth2.client.OAuth2RefreshTokenClient;
import connector.common.oauth2.client.Saml2BearerAssertionClient;
import connector.common.oauth2.client.Saml2BearerClient;
import connector.common.oauth2.common.GrantType;

/**
 * A factory that is used to generate an OAuth2 client based on the grant type.
 *
 */
final class OAuth2ClientBuilderFactory {
    private OAuth2ClientBuilderFactory() {
        // Hide the default constructor
    }

    /**
     * Creates and initializes a builder based on the grant type provided.
     *
     * @param type
     *            The grant type for which the builder is desired.
     * @return Returns an initialized OAuth2Client builder based on the grant type provided.
     * @throws Exception
     *             Thrown whenever the grant type is not supported.
     */
    public static BaseTokenClient.OAuth2TokenClientBuilder getBuilder(GrantType type) throws Exception {
        // Delegates with forceRefresh false, so the returned builder is not asked to force a new
        // token.
        return getBuilder(type, false);
    }

    /**
     * Creates and initializes a builder based on the grant type provided.
     *
     * @param type
     *            The grant type for which the builder is desired.
     * @param forceRefresh
     *            Passed on to the builder to decide whether the client forces a new token instead of reusing the
     *            existing one.
     * @return Returns an initialized OAuth2Client builder based on the grant type provided.
     * @throws Exception
     *             Thrown whenever the grant type is not supported.
     */
    public static BaseTokenClient.OAuth2TokenClientBuilder getBuilder(GrantType type, boolean forceRefresh)
            throws Exception {
        BaseTokenClient.OAuth2TokenClientBuilder builder;
        // A null grant type makes this switch throw NullPointerException before any case or the
        // default is reached.
        switch (type) {
            case REFRESH_TOKEN:
                // Every builder receives the same forceRefresh flag; only the concrete client
                // class differs by grant type.
                builder = new OAuth2RefreshTokenClient.OAuth2RefreshTokenBuilder(forceRefresh);
                break;
            case PASSWORD:
                builder = new OAuth2PasswordGrantClient.OAuth2PasswordGrantBuilder(forceRefresh);
                break;
            case CLIENT_CREDENTIALS:
                builder = new OAuth2ClientCredentialsClient.OAuth2ClientCredentialsBuilder(forceRefresh);
                break;
            case JWT_BEARER:
                builder = new OAuth2JwtClient.OAuth2JwtBuilder(forceRefresh);
                break;
            case SAML_BEARER_ASSERTION:
                builder = new Saml2BearerAssertionClient.Saml2BearerAssertionGrantBuilder(forceRefresh);
                break;
            case SAML2_BEARER:
                builder = new Saml2BearerClient.Saml2BearerGrantBuilder(forceRefresh);
                break;
            // Any GrantType constant without a case above ends up here, so a new constant fails at
            // runtime rather than at compile time.
            default:
                throw new Exception("Unsupported grant type: " + type);
        }
        return builder;
    }
}
