// Stand-in for the host's API (not in this repo): the object does not exist on the target.
package branobex.connector;

import branobex.tools.Message;

public class ObjectNotFoundException extends ConnectorException {

    public ObjectNotFoundException() {
        super();
    }

    public ObjectNotFoundException(String message) {
        super(message);
    }

    public ObjectNotFoundException(Throwable cause) {
        super(cause);
    }

    public ObjectNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ObjectNotFoundException(Message message) {
        super(message);
    }
}
