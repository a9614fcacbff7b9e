// Stand-in for the host's API (not in this repo): the application has no schema for the object type.
package branobex.connector;

import branobex.tools.Message;

public class SchemaNotDefinedException extends ConnectorException {

    public SchemaNotDefinedException() {
        super();
    }

    public SchemaNotDefinedException(String message) {
        super(message);
    }

    public SchemaNotDefinedException(Throwable cause) {
        super(cause);
    }

    public SchemaNotDefinedException(String message, Throwable cause) {
        super(message, cause);
    }

    public SchemaNotDefinedException(Message message) {
        super(message);
    }
}
