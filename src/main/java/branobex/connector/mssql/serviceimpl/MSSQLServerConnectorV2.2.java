package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.JDBCConnector;
import branobex.connector.SchemaNotDefinedException;
import branobex.connector.mssql.service.IMSSQLExceptionHandlerService;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;

public class MSSQLServerConnectorV2 extends JDBCConnector {

    private static final Log _log = LogFactory.getLog(MSSQLServerConnectorV2.class);
    JDBCObjectIterator iterator = null;

    private HashSet<String> _dbNameList;

    private String serverName;
    private int _pageSize;

    private boolean _isObjectTypeAccount;

    private List<String> includedDatabases;
    private List<String> excludedDatabases;
    private Boolean _appendHostName;

    private Connection _connection;

    private IMSSQLExceptionHandlerService.ExceptionOperationTypes _currOpType;

    List<String> fixedServerRoleList = new ArrayList<String>();

    /**
     * Loads the include and exclude database lists from configuration and sorts them. Any failure,
     * including runtime errors, becomes an InvalidConfigurationException.
     */
    private void initializeIncludedExcludeLists() throws ConnectorException {
        try {
            includedDatabases = getDatabaseList("includeDatabases");
            excludedDatabases = getDatabaseList("excludeDatabases");

            // Empty lists are the shared Collections.emptyList(), so they are left unsorted.
            if (!includedDatabases.isEmpty()) {
                Collections.sort(includedDatabases);
            }
            if (!excludedDatabases.isEmpty()) {
                Collections.sort(excludedDatabases);
            }
        } catch (Throwable ex) {
            throw new InvalidConfigurationException(
                new Message("test_conf_mssql_invalid_db_input_error", _currOpType).toString(),
                "test_conf_mssql_invalid_db_input_suggestion", ex);
        }
    }

    private List<String> getDatabaseList(String attributeName) {
        List<String> _databaseList;

        String includedDatabasesCsv = (String)getAttribute(attributeName);

        // A null or whitespace-only attribute gives an empty list instead of calling csvToList.
        if (isStringEmpty(includedDatabasesCsv)) {
            _databaseList = Collections.emptyList();
        } else {
            _databaseList = Util.csvToList(includedDatabasesCsv);
        }
        return _databaseList;
    }

    private boolean isStringEmpty(String string) {
        return (string == null || string.trim().length() == 0);
    }

    @Override
    public JDBCObjectIterator iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {

        if (_log.isDebugEnabled())
            _log.debug("Enter in IterateObject method");

        // Recorded in a field so later errors can name the operation;
        // initializeIncludedExcludeLists puts it in its message.
        _currOpType = IMSSQLExceptionHandlerService.ExceptionOperationTypes.ITERATE;

        try {
            Schema schema = this.getSchema(objectType);
            this.initializeData();
            // Read before building the iterator because each query uses it as the JDBC fetch size.
            _pageSize = this.getIntAttribute("chunkToFetch");

            // An iterator is never built for a schema without native_identity. The message appends
            // the lookup result, which is null here.
            if (schema.getAttributeType("native_identity") == null) {
                if (_log.isErrorEnabled()) {
                    _log.error(new StringBuilder("Cannot find native_identity attribute ")
                        .append(schema.getAttributeType("native_identity")).toString());
                }
                throw new ConnectorException(new StringBuilder("Cannot find native_identity attribute ")
                    .append(schema.getAttributeType("native_identity")).toString());
            }
            // Passes the shared _connection field; this method does not open or close it.
            this.iterator = this.getIterator(_connection, schema, options, objectType);

        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("ConnectorException: ", e);
            }
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception: ", e);
            }
            throw new ConnectorException(e);
        }

        return this.iterator;
    }

    private JDBCObjectIterator getIterator(Connection connection, Schema schema, Map<String, Object> options, String objectType)
        throws ConnectorException {

        JDBCObjectIterator iterator = null;

        // Object types other than "account" and "group" return a null iterator rather than
        // throwing.
        if (objectType.equals("account")) {
            iterator = getAccountIterator(connection, schema);
        } else if (objectType.equals("group")) {
            // Only the group paths clear this flag; the account paths shown here leave it
            // unchanged.
            _isObjectTypeAccount = false;
            iterator = getGroupObjectIterator(connection, schema);
        }
        return iterator;
    }

    private JDBCObjectIterator getAccountIterator(Connection connection, Schema schema)
        throws ConnectorException {
        JDBCObjectIterator iterator = null;

        try {
            PreparedStatement stmt = null;

            // Logins are reported at server level: database_name and server_name both take
            // @@servername, and database_id is the constant '0'. Text columns use collate
            // database_default so they share one collation. Server roles are excluded and rows
            // come sorted by name.
            String str_accQuery = "SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, name collate database_default AS name, principal_id, principal_id AS Login_ID,null as owning_principal_id, null as owning_principal_name,sid, type_desc collate database_default AS type_desc, null as type, create_date, modify_date, null as is_fixed_role,null AS default_schema_name,default_database_name collate database_default AS default_database_name,  default_language_name collate database_default AS default_language_name, name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc  FROM master.sys.server_principals  WHERE type_desc <> 'SERVER_ROLE' order by name";
            if (_log.isInfoEnabled()) {
                _log.info("Aggregation query for login users is: " + str_accQuery);
            }

            // The statement and result set are not closed here. They are handed to the iterator,
            // which keeps them open while rows are consumed.
            stmt = connection.prepareStatement(str_accQuery, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            stmt.setFetchSize(_pageSize);

            ResultSet resultset = executeStatement(stmt, true);
            iterator = new MSSQLAccountIterator(schema, stmt, resultset, connection);

        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("ConnectorException: ", e);
            }
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception: ", e);
            }
            throw new ConnectorException(e);
        }

        return iterator;
    }

    private JDBCObjectIterator getGroupObjectIterator(Connection connection, Schema schema)
        throws ConnectorException {
        try {
            // The fixed server role list is filled only when the schema asks for permissions. Each
            // call appends to fixedServerRoleList.
            if (schema.includePermissions()) {
                populateServerFixedPermList(connection);
            }
            PreparedStatement stmt = null;
            // Returns server roles only, leaving out the built-in 'public' role. The same
            // server-level columns as the account query are used, with database_id '0'.
            String grpQuery = "SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE' and dp.name !='public' order by name";
            if (_log.isInfoEnabled()) {
                _log.info("Group aggregation query is: " + grpQuery);
            }

            stmt = connection.prepareStatement(grpQuery, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            stmt.setFetchSize(_pageSize);
            ResultSet resultset = executeStatement(stmt, true);
            this.iterator = new MssqlGroupIterator(schema, stmt, resultset, connection);

        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("ConnectorException: ", e);
            }
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception: ", e);
            }
            throw new ConnectorException(e);
        }
        return this.iterator;
    }

    /// populate the fixed server roles
    private void populateServerFixedPermList(Connection connection) throws SQLException, ConnectorException {
        // now get all the fixed Server permissions and populate the list
        String permQuery = "exec sp_helpsrvrole";
        // Try-with-resources closes both the statement and the result set, even when reading a row
        // throws.
        try (PreparedStatement stmt = this.getStatement(connection, permQuery);
             ResultSet resultSet = executeStatement(stmt, true);) {

            while (resultSet.next()) {
                this.fixedServerRoleList.add(resultSet.getString("ServerRole"));
            }
        }
    }

    private String checkUserType(String checkString) {
        String userType = "UNKNOWN_USER";
        // With no database list loaded, every name resolves to UNKNOWN_USER, and getObjectInternal
        // rejects it.
        if (_dbNameList != null) {
            if (_dbNameList.contains(checkString)) {
                userType = "IS_DATABASE";
            } else if (serverName.equalsIgnoreCase(checkString) || !_appendHostName) {
                userType = "IS_SERVER";
            }
        }
        return userType;
    }

    @Override
    public ResourceObject getObject(String objectType, String nativeIdentity, Map<String, Object> options)
        throws ConnectorException {

        ResourceObject resourceObject = null;

        try {
            Schema schema = this.getSchema(objectType);
            this._connection = this.getConnection(schema, options);
            resourceObject = this.getObjectInternal(objectType, nativeIdentity, options, this._connection, schema);

        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error(new StringBuilder("Exception occurred in getObject method ").append(e).toString());
            }
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error(new StringBuilder("Exception occurred in getObject method ").append(e).toString());
            }
            throw new ConnectorException(e);
        } finally {
            // The connection is closed whether the lookup succeeds or throws. The _connection
            // field still refers to it afterwards.
            this.closeConnection(this._connection);
        }

        return resourceObject;
    }

    private ResourceObject getObjectInternal(String objectType, String nativeIdentity, Map<String, Object> options,
                                             Connection connection, Schema schema)
        throws ConnectorException {
        ResourceObject resourceObject = null;

        String loginName = null;
        String servername = null;
        String userType = null;

        try {
            getServer(connection);
            checkDatabaseAccess(connection);
            // The '@' check runs before splitting, so splitDelimitedString only sees identities
            // that passed the delimiter rule.
            if (!checkIfNativeIdentityIsValid(nativeIdentity)) {
                throw new ConnectorException(
                    new StringBuilder("NativeIdentity for objectType ").append(objectType).append(" does not contain the '@' delimiter")
                        .toString());
            }
            Map<String, String> delimitedMap = this.splitDelimitedString(nativeIdentity);
            loginName = delimitedMap.get("user_name");
            servername = delimitedMap.get("server_name");

            userType = checkUserType(servername);

            if (_log.isDebugEnabled()) {
                _log.debug(new StringBuilder("Usertype for performing getObject is: ").append(userType).append(" and objectType is: ")
                    .append(objectType).toString());
            }

            // Identities whose server part matches neither a known database nor the server fail
            // here, before any query runs.
            if (userType.equals("UNKNOWN_USER")) {
                throw new ConnectorException(new StringBuilder("The server name in the native identity ").append(nativeIdentity)
                    .append(" is incorrect for objectType: ").append(objectType).toString());
            }
            if (objectType.equals("account")) {
                resourceObject = getAccountObject(userType, loginName, servername, options, connection, schema);
            } else if (objectType.equals("group")) {
                // Same flag handling as the group branch of getIterator.
                _isObjectTypeAccount = false;
                resourceObject = getSingleServerRole(loginName, userType, servername, connection, schema);
            } else {
                throw new SchemaNotDefinedException(
                    new StringBuilder("Schema not supported for objectType: ").append(objectType).toString());
            }

        } catch (SchemaNotDefinedException e) {
            if (_log.isErrorEnabled()) {
                _log.error(new StringBuilder("SchemaNotDefinedException occurred in getObjectInternal method ").append(e).toString());
            }
            throw new ConnectorException(e);
        }

        return resourceObject;
    }

    private boolean checkIfNativeIdentityIsValid(String nativeIdentity) {
        int index = 0;
        index = nativeIdentity.lastIndexOf("@");
        // A missing '@' is rejected only when host names are appended; with _appendHostName false,
        // any identity passes, including one with no '@'.
        return (index == -1 && _appendHostName) ? false : true;
    }

}
