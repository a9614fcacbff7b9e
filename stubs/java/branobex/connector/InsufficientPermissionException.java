// Stand-in for the host's API (not in this repo): the target refused the operation for lack of rights.
package branobex.connector;

import branobex.tools.Message;

public class InsufficientPermissionException extends ConnectorException {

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

    public InsufficientPermissionException(Message message) {
        super(message);
    }
}
