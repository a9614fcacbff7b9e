// Stand-in for the host's open-connector SPI (not in this repo): thrown when the object to create already exists.
package eldevan;

public class ObjectAlreadyExistsException extends ConnectorException {

    private static final long serialVersionUID = 1L;

    public ObjectAlreadyExistsException() {
        super();
    }

    public ObjectAlreadyExistsException(String message) {
        super(message);
    }

    public ObjectAlreadyExistsException(Throwable cause) {
        super(cause);
    }

    public ObjectAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    public ObjectAlreadyExistsException(String message, String possibleSuggestion, Throwable cause) {
        super(message, possibleSuggestion, cause);
    }
}
