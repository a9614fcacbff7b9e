// Stand-in for the host's API (not in this repo): the object to create already exists on the target.
package branobex.connector;

import branobex.tools.Message;

public class ObjectAlreadyExistsException extends ConnectorException {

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

    public ObjectAlreadyExistsException(Message message) {
        super(message);
    }
}
