package connector.common.oauth2.common.credentials;

import connector.common.Util;

/**
 * Implements {@link OAuth2Credentials} container for <b>Password</b> grant type.
 */
public class PasswordGrantCredentials extends BaseOAuth2Credentials {

    /**
     * Creates an instance of PasswordGrantCredentials.
     *
     * @param username User name.
     * @param password Password.
     */
    public PasswordGrantCredentials(String username, String password) {
        // The username and password occupy the base class's client id and secret slots, so
        // getClientId() returns the username.
        super(username, password);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PasswordGrantCredentials [ username=" );
        builder.append(this.getClientId());
        builder.append(", password=");
        // An empty password prints as null. Any other password prints as a fixed mask.
        builder.append(Util.isEmpty(this.getClientSecret()) ? null : "*****");
        builder.append("]");
        return builder.toString();
    }
}
