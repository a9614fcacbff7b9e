// Stand-in for the host's API (not in this repo): the target did not answer in time.
package branobex.connector;

import branobex.tools.Message;

public class TimeoutException extends ConnectorException {

    public TimeoutException() {
        super();
    }

    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(Throwable cause) {
        super(cause);
    }

    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public TimeoutException(Message message) {
        super(message);
    }
}
