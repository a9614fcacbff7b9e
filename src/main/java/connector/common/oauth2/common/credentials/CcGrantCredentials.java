package connector.common.oauth2.common.credentials;

/**
 * Implements {@link OAuth2Credentials} container for <b>Client Credentials</b> grant type.
 */
public class CcGrantCredentials extends BaseOAuth2Credentials {

    /**
     * Creates an instance of CcGrantCredentials.
     *
     * @param clientId Client identifier.
     * @param clientSecret Client secret.
     */
    public CcGrantCredentials(String clientId, String clientSecret) {
        super(clientId, clientSecret);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CcGrantCredentials [ ");
        builder.append("clientId=");
        builder.append(this.getClientId());
        builder.append(", clientSecret=");
        // The secret is replaced by a fixed mask, so neither its value nor its length appears;
        // only the client identifier is printed.
        builder.append("****");
        builder.append("]");
        return builder.toString();
    }
}
