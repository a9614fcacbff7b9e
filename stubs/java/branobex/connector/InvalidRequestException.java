// Stand-in for the host's API (not in this repo): the request cannot be carried out as given.
package branobex.connector;

import branobex.tools.Message;

public class InvalidRequestException extends ConnectorException {

    public InvalidRequestException() {
        super();
    }

    public InvalidRequestException(String message) {
        super(message);
    }

    public InvalidRequestException(Throwable cause) {
        super(cause);
    }

    public InvalidRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidRequestException(Message message) {
        super(message);
    }
}
