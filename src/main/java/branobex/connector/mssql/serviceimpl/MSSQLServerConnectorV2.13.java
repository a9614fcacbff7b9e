package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

import org.apache.commons.logging.Log;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.util.JDBCUtil;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;

/**
 * Connector for SQL Server that reads accounts and database roles. Roles come either one database
 * at a time from _dbListStack, or in union queries covering several databases each when
 * isUseOptimizedQueries is set.
 */
public class MSSQLServerConnectorV2 extends JDBCConnector {

    // Helpers
    private static final Log _log;

    private HashSet<String> _restrictedDBList;
    private Stack<String> _dbListStack;
    private PreparedStatement getsetServerRolesStmt;
    private boolean isUseOptimizedQueries;
    private PreparedStatement userServerPermStmt;
    private int mssqlUnionQueryLimit;
    List<List<String>> listOfDBNames;
    private int dbListCounter;

    /**
     * Iterator over MSSQL accounts.
     */
    protected class MSSQLAccountIterator extends JDBCObjectIterator {

        /** Result Set. */
        protected ResultSet _result;
        /** Schema. */
        protected Schema _schema;
        /** Connection. */
        protected Connection _conn;
        /** Statement. */
        protected PreparedStatement _statement;

        /**
         * Construct the iterator over the accounts.
         *
         * @param schema
         *            the schema
         * @param statement
         *            the statement
         * @param result
         *            the result
         * @param con
         *            the con
         */
        public MSSQLAccountIterator(final Schema schema, final PreparedStatement statement, final ResultSet result,
                final Connection con) {
            super(schema, statement, result, con);
            _result = result;
            this._statement = statement;
            _schema = schema;
            _conn = con;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            // Each hasNext call consumes a row, so callers must call hasNext exactly once before
            // each next.
            LoggerUtil.unsetNativeIdentity();
            boolean hasNext = processAccount();
            // Databases the user could not read are reported only after every readable row has
            // been returned, so partial results are still delivered before the failure.
            if (!hasNext && !(Util.isEmpty(_restrictedDBList))) {
                throw new RuntimeException(
                        new Message("con_MSSQL_no_access_on_databases", Util.setToCsv(_restrictedDBList))
                                .getLocalizedMessage());
            }
            return hasNext;
        }

        /**
         * This method will process mssql account records.
         *
         * @return true, if successful
         */
        private boolean processAccount() {
            boolean hasNext = true;     
            try {
                // _next stays set to the last built account after the cursor ends; next() does not
                // advance on its own.
                if (_result.next()) {
                    _next = buildAccountObject(_schema, _result, _conn);
                } else{
                    hasNext = false;
                }
            } catch (Exception e) {
                    if(_log.isErrorEnabled()) {
                        _log.error("Exception occurred in processAccount method ", e);
                    }
                    // Checked exceptions are wrapped because Iterator methods cannot declare them.
                    throw new RuntimeException(e);
                }
            return hasNext;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#next()
         */
        @Override
        public ResourceObject next() {
            // _next is null only before the first row is built.
            if (_next != null) {
                return _next;
            } else {
                throw new NoSuchElementException();
            }
        }

        /**
         * This method will close open database cursor.
         */
        private void closeOpenCursors() {
            try {
                /** Close MSSQL statement if open. */
                if (_statement != null) {
                    _statement.close();
                    // Fields are nulled so a second close is a no-op and callers can test _result
                    // for null.
                    _statement = null;
                }
                /** Close MSSQL ResultSet if open. */
                if (_result != null) {
                    _result.close();
                    _result = null;
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Failure closing open cursors: " + e.getMessage(), e);
                }
            }
        }

        /**
         * This method will close open database cursors and the connection.
         */
        @Override
        public void close() {
            try {
                // Cursors are released before the connection they belong to.
                closeOpenCursors();
                /** Close MSSQL connection if open. */
                if (_conn != null) {
                    _conn.close();
                    _conn = null;
                }
                // These outer statements are shared by the connector and are released here with
                // the account iterator.
                JDBCUtil.closeStatement(getsetServerRolesStmt);
                JDBCUtil.closeStatement(userServerPermStmt);
            } catch (SQLException se) {
                if (_log.isErrorEnabled()) {
                    _log.error(new StringBuilder().append("Failure closing JDBC connection: ").append(se.getMessage())
                            .toString(), se);
                }
            }
        }
    }

    protected class MssqlGroupIterator extends JDBCObjectIterator {
        /** Result Set. */
        protected ResultSet _result;
        /** Schema. */
        protected Schema _schema;
        /** Statement. */
        protected PreparedStatement _statement;
        /** Connection. */
        protected Connection _conn;
        /** Next object to return. */
        ResourceObject _next;

        /**
         * Construct the iterator over the MSSQL Records.
         *
         * @param schema
         *            the schema
         * @param statement
         *            the statement
         * @param result
         *            the result
         * @param con
         *            the con
         */
        public MssqlGroupIterator(final Schema schema, final PreparedStatement statement, final ResultSet result,
                final Connection con) {
            super(schema, statement, result, con);
            _result = result;
            this._statement = statement;
            _schema = schema;
            _conn = con;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            LoggerUtil.unsetNativeIdentity();
            boolean hasNext = false;
            // Optimized queries fetch the roles of several databases in one union query
            if (!isUseOptimizedQueries) {
                hasNext = processGroup();
            } else {
                hasNext = processGroupWithOptimizedQueries();
            }
                
            if(!hasNext) {
                if(!Util.isEmpty(_restrictedDBList)) {
                    try {
                        throw new Exception("Aggregation is completed but user could not have access on the following databases "+_restrictedDBList);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            return hasNext;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#next()
         */
        @Override
        public ResourceObject next() {
            if (_next != null) {
                return _next;
            } else {
                throw new NoSuchElementException();
            }
        }

        /**
         * This method will process role data to create IDENTITY IQ role
         * objects.
         *
         * @return true, if successful
         */
        private boolean processGroup() {
            boolean hasNext = false;
            try {
                if (_result.next()) {
                    _next = buildGroupObject(_schema, _result, _conn);
                    hasNext = true;
                } else {
                    // The finished database's cursor is closed before the next database's roles
                    // are queried.
                    closeOpenCursors();
                    if (!_dbListStack.empty()) {
                        String dbListStackItem = _dbListStack.pop();
                        if (null != dbListStackItem) {
                            // closeOpenCursors just set _result to null, so the next() call below
                            // needs getDatabaseRoles to supply a fresh result set.
                            getDatabaseRoles(dbListStackItem);
                            // Only one database is popped per call, and only its first row is read
                            // here.
                            if (_result.next()) {
                                _next = buildGroupObject(_schema, _result, _conn);
                                hasNext = true;
                            }
                        }
                    } else {
                        hasNext = false;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return hasNext;
        }
        /**
         * This method will process role data to create IDENTITY IQ role
         * objects used for optimized queries regardless of number of database
         *
         * @return true, if successful
         */
        private boolean processGroupWithOptimizedQueries() {
            boolean hasNext = false;
            try {
                if (_result.next()) {
                    _next = buildGroupObjectWithOptimizedQueries(_schema, _result, _conn);
                    hasNext = true;
                } else {
                    closeOpenCursors();
                    List<String> localDBNameList = new ArrayList<>();
                    // The database names are split into chunks of at most mssqlUnionQueryLimit on
                    // the first exhaustion only. Each chunk becomes one union query.
                    if (listOfDBNames.isEmpty()) {
                       listOfDBNames= Util.partition(_dbListStack,mssqlUnionQueryLimit);
                    }
                    // True once dbListCounter passes the last chunk index. With 3 chunks, a
                    // counter of 3 gives 2 < 3, which is true. An empty stack gives -1 < 0, so no
                    // query is run.
                    boolean isListEmpty= listOfDBNames.size()-1<dbListCounter;
                    if(!isListEmpty) {
                        localDBNameList = listOfDBNames.get(dbListCounter);
                        // The counter advances before the query runs, so a failing chunk is not
                        // retried.
                        dbListCounter++;
                        StringBuilder unionQueryToGetAllDBRoles = createUnionQuery(localDBNameList);
                        _log.debug("Union Query To Get All DBRoles :\n" + unionQueryToGetAllDBRoles.toString());
                        _statement = getStatement(_conn,unionQueryToGetAllDBRoles.toString());
                        _result = _statement.executeQuery();
                    }
                    // _result is null here when no chunk was left, because closeOpenCursors
                    // cleared it.
                    if (_result != null && _result.next()) {
                        _next = buildGroupObjectWithOptimizedQueries(_schema, _result, _conn);
                        hasNext = true;
                    } else {
                        _log.warn(" All Roles Fetched successfully");
                        hasNext = false;
                    }
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception occurred in  processGroupWithOptimizedQueries method ", e);
                }
                throw new RuntimeException(e);
            }
            return hasNext;
        }
    }
}
