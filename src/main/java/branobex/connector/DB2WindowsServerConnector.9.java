package branobex.connector;

import java.sql.Connection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class DB2WindowsServerConnector extends JDBCConnector {

    /**
     * Iterates over all Requested objects
     *
     */
    protected class DB2ServerObjectIterator extends JDBCConnector.JDBCObjectIterator {
        protected ResourceObject _next;

        protected Schema _schema;

        protected String _objectType;

        Iterator<String> _nativIdIterator = null;

        Connection _connection = null;

        /**
         * This iterator closes the given connection in close().
         */
        public DB2ServerObjectIterator(Schema schema, Connection connection, String objectType, Iterator<String> nativIdIterator) {
            super(schema, null, null, null);
            _schema = schema;
            _objectType = objectType;
            _nativIdIterator = nativIdIterator;
            _connection = connection;
        }

        @Override
        public boolean hasNext() {
            // Iteration is driven only by the identifier iterator. Each identifier costs one
            // lookup on the shared connection.
            return _nativIdIterator.hasNext();
        }

        @Override
        public ResourceObject next() {
            String nativeIdentifier = _nativIdIterator.next();
            return getNextResourceObject(_schema, nativeIdentifier);
        }

        /**
         * A failed lookup is not rethrown: the exception is logged at debug level only and null is
         * returned, so next() can yield null for that identifier.
         */
        public ResourceObject getNextResourceObject(Schema schema, String nativeIdentifier) {
            ResourceObject objectDetailsMap = null;
            try {
                objectDetailsMap = getObjectDetailsMap(schema, nativeIdentifier, _connection);
            } catch (Exception e) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Error while trying to get Details for object " + nativeIdentifier + " Exception is : ", e);
                }
            }
            
            return objectDetailsMap;
        }

        @Override
        public void close() {
            // Clearing the field after closing makes a second close() a no-op. A failure while
            // closing is swallowed and logged without the exception.
            try {
                if (_connection != null) {
                    _connection.close();
                    _connection = null;
                }
            } catch (Exception e) {
                if (_log.isDebugEnabled())
                    _log.debug("problem in closing connection ");
            }
        }

    }

    private static Log _log;

    enum DBObjectTypes {
        DATABASE,
        FUNCTION,
        INDEX,
        METHOD,
        PACKAGE,
        PROCEDURE,
        SCHEMA,
        TABLE,
        TABLESPACE,
        VIEW,
        ROLE,
        SEQUENCE,
        PRIVILEGE
    };

}
