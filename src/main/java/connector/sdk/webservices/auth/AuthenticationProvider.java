package connector.sdk.webservices.auth;

import connector.sdk.webservices.exception.WebServicesSdkAuthException;

/**
 * Authenticates the calls of an endpoint.
 *
 * @param <T> what {@link #authenticate()} returns: the value of the Authorization header for
 *            Basic, a token or token info for the token based providers.
 */
public interface AuthenticationProvider<T> {

    /**
     * Authenticates and returns the credentials the execution mediator puts on the request.
     *
     * @return the credentials
     * @throws WebServicesSdkAuthException when there's a problem authenticating to the endpoint.
     */
    T authenticate() throws WebServicesSdkAuthException;
}
