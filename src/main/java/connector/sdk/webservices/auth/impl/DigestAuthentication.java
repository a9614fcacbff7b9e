package connector.sdk.webservices.auth.impl;

import connector.sdk.webservices.auth.AuthenticationProvider;

/**
 * Handler for HTTP Digest authentication with a username and password. The execution mediator
 * hands the credentials to a client configured for Digest, which answers the server's challenge.
 */
public class DigestAuthentication implements AuthenticationProvider<String> {

    private final String username;
    private final String password;

    public DigestAuthentication(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return null: a Digest response depends on the server's challenge, so no Authorization
     *         header is set ahead of the request
     */
    @Override
    public String authenticate() {
        return null;
    }
}
