// Stand-in for the host's API (not in this repo): base of the iterators a connector returns, bound to the schema it reads.
package branobex.connector;

import branobex.object.Schema;
import branobex.tools.CloseableIterator;

public abstract class AbstractObjectIterator<E> implements CloseableIterator<E> {

    protected Schema _schema;

    public AbstractObjectIterator(Schema schema) {
        _schema = schema;
    }

    public Schema getSchema() {
        return _schema;
    }

    /** The object type of the schema iterated. */
    public String getObjectType() {
        return (_schema != null) ? _schema.getObjectType() : null;
    }

    /** Subclasses that hold resources release them here. */
    public void close() {
    }
}
