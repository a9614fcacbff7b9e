// Stand-in for the host's open-connector SPI (not in this repo): thrown when the password has expired.
package eldevan;

public class ExpiredPasswordException extends ConnectorException {

    private static final long serialVersionUID = 1L;

    public ExpiredPasswordException() {
        super();
    }

    public ExpiredPasswordException(String message) {
        super(message);
    }

    public ExpiredPasswordException(Throwable cause) {
        super(cause);
    }

    public ExpiredPasswordException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExpiredPasswordException(String message, String possibleSuggestion, Throwable cause) {
        super(message, possibleSuggestion, cause);
    }
}
