// Stand-in for the host's API (not in this repo): the connector could not reach its target.
package branobex.connector;

import branobex.tools.Message;

public class ConnectionFailedException extends ConnectorException {

    public ConnectionFailedException() {
        super();
    }

    public ConnectionFailedException(String message) {
        super(message);
    }

    public ConnectionFailedException(Throwable cause) {
        super(cause);
    }

    public ConnectionFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectionFailedException(String message, String possibleSuggestion, Throwable cause) {
        super(message, possibleSuggestion, cause);
    }

    public ConnectionFailedException(Message message) {
        super(message);
    }
}
