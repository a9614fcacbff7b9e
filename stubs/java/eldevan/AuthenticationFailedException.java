// Stand-in for the host's open-connector SPI (not in this repo): thrown when the credentials were refused.
package eldevan;

public class AuthenticationFailedException extends ConnectorException {

    private static final long serialVersionUID = 1L;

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

    public AuthenticationFailedException(String message, String possibleSuggestion, Throwable cause) {
        super(message, possibleSuggestion, cause);
    }
}
