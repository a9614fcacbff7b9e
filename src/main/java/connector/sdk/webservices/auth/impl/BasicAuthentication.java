package connector.sdk.webservices.auth.impl;

import connector.common.Util;
import connector.common.logging.LogContext;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.exception.WebServicesSdkAuthException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Handler for HTTP Basic authentication with a username and password.
 */
public class BasicAuthentication implements AuthenticationProvider<String> {

    private final String username;
    private final String password;

    public BasicAuthentication(final String username, final String password) {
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
     * Returns the value of the Authorization header: "Basic " and the Base64 of "username:password".
     *
     * @throws WebServicesSdkAuthException when the username or the password is empty.
     */
    @Override
    public String authenticate() throws WebServicesSdkAuthException {
        if (Util.isEmpty(username) || Util.isEmpty(password)) {
            throw new WebServicesSdkAuthException("Missing username / password.");
        }
        final String encoded = Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        LogContext.addSensitiveValue(encoded);
        return "Basic " + encoded;
    }
}
