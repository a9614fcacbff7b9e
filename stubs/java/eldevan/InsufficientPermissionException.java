// Stand-in for the host's open-connector SPI (not in this repo): thrown when the connecting account lacks a right.
package eldevan;

public class InsufficientPermissionException extends ConnectorException {

    private static final long serialVersionUID = 1L;

    public InsufficientPermissionException() {
        super();
    }

    public InsufficientPermissionException(String message) {
        super(message);
    }

    public InsufficientPermissionException(Throwable cause) {
        super(cause);
    }

    public InsufficientPermissionException(String message, Throwable cause) {
        super(message, cause);
    }

    public InsufficientPermissionException(String message, String possibleSuggestion, Throwable cause) {
        super(message, possibleSuggestion, cause);
    }
}
