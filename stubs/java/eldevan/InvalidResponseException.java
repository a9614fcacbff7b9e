// Stand-in for the host's open-connector SPI (not in this repo): thrown when the target answered with something unexpected.
package eldevan;

public class InvalidResponseException extends ConnectorException {

    private static final long serialVersionUID = 1L;

    public InvalidResponseException() {
        super();
    }

    public InvalidResponseException(String message) {
        super(message);
    }

    public InvalidResponseException(Throwable cause) {
        super(cause);
    }

    public InvalidResponseException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidResponseException(String message, String possibleSuggestion, Throwable cause) {
        super(message, possibleSuggestion, cause);
    }
}
