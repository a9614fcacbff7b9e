package branobex.connector;

import connector.common.Util;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;
import org.apache.commons.logging.Log;
import branobex.connector.util.JDBCUtil;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Iterates the accounts and database groups of a Sybase server, reading the rows in chunks and
 * keeping the last row's name in finalObjectName.
 */
public class SybaseDirectConnector extends JDBCConnector {

    /**
     * Name from the current row. It is bound as the first parameter of the next chunk query, so it
     * must always be the last row read.
     */
    public String finalObjectName;

    private static final String DATABASE_GROUP = "database_groups";

    private static Log log;

    // Database list which identify the DB on which user has not access
    private ArrayList<String> _excludedDB;

    enum EntityType {
        UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER,
        SINGLELOGINUSER, SINGLEDATABASEUSER, SINGLEDBGROUP, SINGLEROLE, ALIAS,
        UNIONLOGINUSER, UNIONALIAS
    };

    enum DB_GROUP_OP {
        UNKNOWN, ADD, SET, REMOVE
    };

    enum ObjectType {
        UNKNOWN, ACCOUNT, GROUP, DATABASE_GROUP, ALIAS
    }

    protected ArrayList<String> _dblist;

    private ObjectType _currObjType;
    private String _grpDBName;
    private Stack<String> _dbListStack;

    public List<String> iiqCustomAttributeList;

    protected class SybaseObjectIterator extends JDBCObjectIterator {

        protected boolean _firstIteration;
        protected Iterator _iterator;
        protected ResourceObject _next;
        protected ResultSet _result;
        protected Schema _schema;
        protected Connection _connection;
        protected Filter _filter;
        protected String _objectType;
        protected PreparedStatement _statement;
        protected String _connectionUser;
        Map<String, Object> _ops;

        public SybaseObjectIterator(Schema schema, PreparedStatement statement, ResultSet result,
                                    Connection con, Map<String, Object> options, Filter filter,
                                    String objectType) {
            super(schema, statement, result, con);
            _firstIteration = true;
            _connectionUser = getStringAttribute("user");
            _ops = options;
            _result = result;
            _statement = statement;
            _schema = schema;
            _connection = con;
            _filter = filter;
            _objectType = objectType;
        }

        public void populateLastObjectName() throws Exception {

            try {
                if (_currObjType.equals(ObjectType.DATABASE_GROUP))
                    finalObjectName = _result.getString("Group_name");
                else
                    finalObjectName = _result.getString("name");

                /*
                 * Escape the single quote present in the name
                 * */
                if(finalObjectName!=null && finalObjectName.indexOf("'")!=-1){
                    // The name is escaped before it is stored, so the next chunk query receives
                    // the escaped value.
                    finalObjectName = JDBCUtil.escapeSpecialCharacter(finalObjectName, JDBCUtil.ConnectorType.SybaseDirectConnector);
                }

                // next() only returns this object, so each row has to be built here while the
                // cursor is on it.
                _next = buildObjectInternal(getSchema(),_result,_connection,null);
            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("Exception is  populateLastObjectName ");
                throw new RuntimeException(e);
            }
        }

        /**
         * Advances the cursor and builds the object that next() returns. Call it once before each
         * next(); calling next() twice returns the same object.
         */
        @Override
        public boolean hasNext() {

            boolean retValue = true;

            LoggerUtil.unsetNativeIdentity();

            // for database group step, results are "in progress" - result should still be open
            if (_currObjType.equals(ObjectType.DATABASE_GROUP)) {
                retValue = processDatabaseGroup();
            } else {
                if (log.isDebugEnabled())
                    log.debug(" Going for Sql login data ");

                try {
                    retValue = _result.next();
                    if (retValue) {
                        populateLastObjectName();
                    } else {
                        retValue = getNextChunkofUsers();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // Aggregation is completed check if any database on which user does not have access
            if(!retValue && !Util.isEmpty(_excludedDB)) {
                try {
                    throw new Exception("Aggregation is completed but user " + _connectionUser + " does not have access on the following databases "+_excludedDB);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return retValue;
        }

        private boolean processDatabaseGroup() {
            boolean returnVal = false;
            try {
                // if we haven't fetched db list, do it now
                if (_dbListStack == null) {
                    // On the first call, _result holds the database list query, which is drained
                    // here before it is closed.
                    _dbListStack = new Stack<String>();

                    // first check for an explicit dblist
                    if (Util.isEmpty(_dblist)) {
                        // retrieve a list of ALL available databases
                        while (_result.next()) {
                            _dbListStack.add(_result.getString("name"));
                        }
                    } else {
                        // use the given database list
                        _dbListStack.addAll(_dblist);
                    }

                    // close the result and statement now that we have the data
                    closeOpenCursors();
                }

                // if we have an open recordset, get the next one
                if (_result != null && _result.next()) {
                    populateLastObjectName();
                    returnVal = true;
                } else if (!Util.isEmpty(_dbListStack)) {
                    returnVal = getDatabaseGroupList();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return returnVal;

        }

        private boolean getDatabaseGroupList() {
            boolean nextUser = false;
            try {
                if (log.isDebugEnabled())
                    log.debug("In getDatabaseGroupList");

                // get a database name to process
                _grpDBName = _dbListStack.pop();

                if (log.isDebugEnabled())
                    log.debug("Iterate DatabaseGroup of Database=" + _grpDBName);

                if (_grpDBName != null) {
                    // get the database groups for the series of db's
                    getDatabaseGroup(_grpDBName);
                    // A database with no groups returns false here, even while databases remain on
                    // the stack.
                    if (_result.next()) {
                        populateLastObjectName();
                        nextUser = true;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return nextUser;
        }

        private void getDatabaseGroup(String databaseName) throws SQLException, ConnectorException {
            StringBuilder sqls = new StringBuilder();

            // sp_helpgroup reports on the current database, so the switch must come first.
            useDatabase(databaseName, _connection);

            sqls.append("sp_helpgroup");
            
            String queryToExecute = sqls.toString();
            _statement = getStatement(_connection, queryToExecute);
            _result = _statement.executeQuery();
        }

        public boolean getNextChunkofUsers() {
            boolean nextUser = false;
            if (log.isDebugEnabled())
                log.debug("FETCFH NEXT SYBASE LOGIN USER ");

            try {
                // The previous chunk's cursor is closed before the next query reuses _statement
                // and _result.
                closeOpenCursors();
                // The login query runs from master, which may differ from the database the
                // connection last switched to.
                useDatabase("master", _connection);

                IterateSQLData();
                // last() and beforeFirst() only work on a scrollable cursor. The row count read
                // here is not used.
                _result.last();
                _result.getRow();
                _result.beforeFirst();
                // An empty chunk ends the iteration.
                if (_result.next()) {
                    populateLastObjectName();
                    nextUser = true;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return nextUser;
        }

        @Override
        public ResourceObject next() {
            if (_next != null)
                return _next;
            else
                throw new NoSuchElementException();
        }

        public void closeOpenCursors() {
            try {
                if (_statement != null) {
                    _statement.close();
                    _statement = null;
                }
                if (_result != null) {
                    _result.close();
                    _result = null;
                }
            } catch (Exception ignore) {}
        }

        public void IterateSQLData() throws GeneralException {
            String sql = null;
            try {
                sql = getSQLLoginData();

                if (log.isDebugEnabled())
                    log.debug("Sql query is " + sql.toString());

                int pageSize = getIntAttribute("chunkToFetch");

                _statement = getStatement(_connection, sql);
                _statement.setString(1, finalObjectName);
                // The page size limits each chunk. The next chunk starts again from
                // finalObjectName.
                _statement.setMaxRows(pageSize);
                _result = executeStatement(_statement, true);
            } catch (Exception e) {
                throw new GeneralException(e);
            }
        }

        @Override
        public void close() {
            closeOpenCursors();
            try {
                if(iiqCustomAttributeList != null) {
                    // This list belongs to the outer connector, so closing one iterator clears it
                    // for everything that shares it.
                    iiqCustomAttributeList.clear();
                    iiqCustomAttributeList = null;
                }

                if (_connection != null) {
                    _connection.close();
                    _connection = null;
                }
            } catch (SQLException ex) {
                if (log.isErrorEnabled())
                    log.error("Failure closing JDBC connection: " + ex.getMessage(), ex);
            }
            // The fields are cleared again here because a failed connection close skips the
            // assignment inside the try.
            _connection = null;
            _statement = null;
            _result = null;
        }

    }

}
