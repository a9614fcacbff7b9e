package connector.sdk.webservices.auth.impl;

import connector.sdk.webservices.auth.AuthenticationProvider;

/**
 * The provider of endpoints that send no credentials.
 */
public final class NoAuthentication implements AuthenticationProvider<Object> {

    public static final NoAuthentication INSTANCE = new NoAuthentication();

    public NoAuthentication() {
    }

    /**
     * @return null: nothing is added to the request
     */
    @Override
    public Object authenticate() {
        return null;
    }
}
