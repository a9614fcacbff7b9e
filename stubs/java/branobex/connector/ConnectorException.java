// Stand-in for the host's API (not in this repo): the base of the exceptions a connector throws to the host.
package branobex.connector;

import branobex.tools.Message;

/**
 * Not a GeneralException: callers catch the two side by side (catch (ConnectorException |
 * GeneralException e)).
 */
public class ConnectorException extends Exception {

    public ConnectorException() {
        super();
    }

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(Throwable cause) {
        super(cause);
    }

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectorException(Message message) {
        super(message == null ? null : message.getLocalizedMessage());
    }
}
