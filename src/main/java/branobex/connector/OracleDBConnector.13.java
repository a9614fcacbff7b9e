package branobex.connector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * JDBC connector for Oracle.
 */
public class OracleDBConnector extends JDBCConnector {

    private static Log log;

    private String _finalObjectName;

    public boolean _no_rows_now;

    private boolean bLogEnabled;

    public List<String> iiqCustomAttributeList;

    enum ObjectType {
        UNKNOWN, ACCOUNT, GROUP
    }

    protected class OracleObjectIterator extends JDBCObjectIterator {

        Map<String, Object> _ops;

        protected ResourceObject _next;

        protected ResultSet _result;

        protected Schema _schema;

        protected Connection _connection;

        protected Filter _filter;

        protected String _objectType;

        protected String _iterateQuery;

        protected int _pageSize;

        protected Statement _statement;

        protected boolean _firstIteration;

        protected Iterator<?> _iterator;

        public OracleObjectIterator(Schema schema, Statement statement,
                                    ResultSet result, Connection con, Map<String,
                                    Object> options, Filter filter,
                                    String objectType, String sqlQuery,
                                    int pageSize) {
            super(schema, statement, result, con);

            this._firstIteration = true;
            this._ops = options;
            this._result = result;
            this._statement = statement;
            this._schema = schema;
            this._connection = con;
            this._filter = filter;
            this._objectType = objectType;
            this._iterateQuery = sqlQuery;
            this._pageSize = pageSize;
        }

        /**
         * Initializes the ResourceObject for next iteration
         *
         * sets object name attribute and populates the resource object
         */
        public void populateResourceObject() {
            String tempObjectName = null;
            try {
                /* Check object type from schema and get resultant user & group attribute */
                if (_schema.getObjectType().equals("account")) {
                    tempObjectName = _result.getString("USERNAME");
                } else if (_schema.getObjectType().equals("group")) {
                    tempObjectName = _result.getString("ROLE");
                }

                /* Handle apostrophes in the object name */
                if (tempObjectName != null) {
                    // Stored as the paging key for the next query. It changes only when USERNAME
                    // (accounts) or ROLE (groups) is non-null.
                    _finalObjectName = ObjectWithAposTrophie(tempObjectName);
                }
                /* Build the next resource object */
                _next = buildObject(_connection, getSchema(), _result, _ops);
            } catch (Exception e) {
                if (log.isDebugEnabled())
                    log.debug("Exception : ", e);
            }
        }

        /**
         * Returns true if there are more objects to iterate over, false otherwise.
         */
        @Override
        public boolean hasNext() {
            boolean isIteratorNull = false;
            LoggerUtil.unsetNativeIdentity();
            try {
                // Each call advances the cursor and builds the look-ahead object, so call hasNext
                // exactly once before each next(); a second call skips a row.
                if (_result.next()) {
                    /* look ahead */
                    populateResourceObject();
                } else {
                    /* Fetch the next page */
                    IterateNextPage(_filter, _ops, _objectType);

                    if (_result.next()) {
                        /* look ahead */
                        populateResourceObject();
                    }
                    if (_no_rows_now) {
                        isIteratorNull = true;
                    }
                }
            } catch (Exception e) {
                if (bLogEnabled)
                    log.debug("exception " + e);
                // Iterator.hasNext cannot throw checked exceptions, so SQL and paging failures
                // come out wrapped in a RuntimeException.
                throw new RuntimeException(e);
            }
            if (bLogEnabled)
                log.debug("isIteratorNull is " + isIteratorNull);

            boolean bRet = !isIteratorNull;
            return bRet;
        }


        /**
         * Gets the next object from the list. If there are no more objects to return,
         * throws a NoSuchElementException.
         */
        @Override
        public ResourceObject next() {
            // _next is not cleared, so repeated calls return the same object until hasNext fills
            // in the next one.
            if (_next != null) {
                return _next;
            } else {
                // A null here means no object was ever built. The message points to an
                // insufficient-permission cause.
                throw new NoSuchElementException(new Message(Message.Type.Info, "ora_msg_with_suggestion",
                    new Object[] { InsufficientPermissionException.class.getSimpleName(),
                        new Message(Message.Type.Info,
                            "con_aggregate_oracle_insufficientPermission_exception_01045_suggestion").toString(),
                        new Message(Message.Type.Info,
                            "con_aggregate_oracle_insufficientPermission_exception_01045_error", get_currOpType(),
                            null).toString() }).toString());
            }
        }

        public void closeOpenCursors() {
            try {
                // The references are set to null so that a later close does not close the same
                // cursor twice.
                if (_statement != null) {
                    _statement.close();
                    _statement = null;
                }
                if (_result != null) {
                    _result.close();
                    _result = null;
                }
            } catch (Exception e) {
                if (log.isDebugEnabled())
                    log.debug("Exception : ", e);
            }
        }

        @Override
        public void close() {
            closeOpenCursors();
            // This list belongs to the enclosing connector, so closing one iterator clears it for
            // that connector as a whole.
            if (iiqCustomAttributeList != null) {
                iiqCustomAttributeList.clear();
                iiqCustomAttributeList = null;
            }
            closeConnection(_connection);
        }

        /**
         * Fetches the next page of results.
         * @throws GeneralException
         */
        public void IterateNextPage(Filter filter, Map<String, Object> options,
                                    String objectType)
                throws GeneralException {
            PreparedStatement statement = null;
            try {

                // Closes the previous page's cursors first, so each iterator holds at most one
                // open statement.
                closeOpenCursors();

                /* open new statement */
                statement = getStatement(_connection, _iterateQuery);
                // Caps every page at _pageSize rows.
                statement.setMaxRows(_pageSize);
                if (filter == null) {
                    // With no filter, the page query must have exactly one placeholder, bound to
                    // the last name read. Each page then starts from where the previous one
                    // stopped.
                    statement.setString(1, _finalObjectName);
                }

                /* Execute the statement */
                _result = executeStatement(statement, true);

                /* Check ResultSet Type */
                int resultType = _result.getType();

                if (resultType == ResultSet.TYPE_FORWARD_ONLY) {
                    // A forward-only cursor cannot be counted. isBeforeFirst() is false when the
                    // page has no rows.
                    _no_rows_now = !_result.isBeforeFirst();
                } else if (resultType == ResultSet.TYPE_SCROLL_INSENSITIVE) {
                    // Jump to the last row to count the page, then rewind so the next next() in
                    // hasNext reads the first row. With 3 rows, getRow() gives 3 after last().
                    _result.last();
                    int count = _result.getRow();
                    _result.beforeFirst();
                    if (count <= 0) {
                        _no_rows_now = true;
                    }
                }

            } catch (Exception e) {
                throw new GeneralException(e);
            }
        }
    }

    /**
     * Custom Exception class for Oracle.
     *
     *
     */
    public class customOracleException extends Exception {
        /** Serialization version. */
        private static final long serialVersionUID = 1L;

        /**
         * Constructor for <code>customOracleException</code> class.
         *
         * @param message error message
         */
        public customOracleException(String message) {
            super(message);
        }
    }
}
