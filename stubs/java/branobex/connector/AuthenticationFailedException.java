// Stand-in for the host's API (not in this repo): the user's credentials were refused.
package branobex.connector;

import branobex.tools.Message;

public class AuthenticationFailedException extends ConnectorException {

    public AuthenticationFailedException() {
        super();
    }

    public AuthenticationFailedException(String message) {
        super(message);
    }

    public AuthenticationFailedException(Throwable cause) {
        super(cause);
    }

    public AuthenticationFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationFailedException(Message message) {
        super(message);
    }
}
