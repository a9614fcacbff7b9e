// Stand-in for the host's API (not in this repo): the target answered with something the connector cannot use.
package branobex.connector;

import branobex.tools.Message;

public class InvalidResponseException extends ConnectorException {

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

    public InvalidResponseException(Message message) {
        super(message);
    }
}
