package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.connector.util.JDBCUtil;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Microsoft SQL Server Connector
 */
public class MSSQLServerConnectorV1 extends JDBCConnector {

    public Schema _finalSchema;

    JDBCConnector.JDBCObjectIterator iterator;

    private HashSet<String> _dbNameList;

    private HashMap<String, String> hMapDBData;

    private String serverName;

    private Connection conn;

    public int _pageSize;

    private boolean _isObjectTypeAccount;

    private List<ResourceObject> _roList;

    public String finalObjectName;

    /**
     * The includedDatabases is list which contains database to be
     * included for aggregation i.e. aggregating list users of specific database
     */
    private List<String> includedDatabases;

    /**
     * The excludedDatabases list contains database to be
     * excluded for aggregation i.e. excluding list of users of specific database
     */
    private List<String> excludedDatabases;

    /**
     * Logger.
     */
    private static final Log _log;

    /*
     * Default attributes of the connector
     * (Defining all attributes required for Microsoft SQL Server Connector here)
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> deflist = new ArrayList<AttributeDefinition>();
        deflist.add(new AttributeDefinition("user", "string", "Connection User", true, "sa"));
        deflist.add(new AttributeDefinition("password", "secret", "Password"));
        deflist.add(new AttributeDefinition("url", "string", "url to the database.", true,
                "jdbc:sqlserver://<server\\[instance]>:<port>"));
        deflist.add(new AttributeDefinition("driverClass", "string", "JDBC DriverClass", true,
                "com.microsoft.sqlserver.jdbc.SQLServerDriver"));
        /*
         * attribute which is used for getting n number of data in one chunk
         */
        deflist.add(new AttributeDefinition("chunkToFetch", "int",
                "attribute which is used for getting n number of data in one chunk while iteration", false, 1000));

        /*
         * Attribute is used for deleting Login with check for corresponding DBuser
         */
        deflist.add(new AttributeDefinition("DeleteLoginBYdefault", "string",
                "Attribute is used for deleting Login with check for corresponding DBuser", false, "N"));

        return deflist;
    }

    /**
     * Method to initialize the the list of databases
     * included and excluded by the user on iterating the objects
     */
    private void initializeIncludedExcludeLists() {
        includedDatabases = getDatabaseList("includeDatabases");
        excludedDatabases = getDatabaseList("excludeDatabases");

        // Collections.emptyList() is immutable, so sorting is only attempted on lists read from
        // the attribute.
        if (!includedDatabases.isEmpty()) {
            Collections.sort(includedDatabases);
        }
        if (!excludedDatabases.isEmpty()) {
            Collections.sort(excludedDatabases);
        }
    }

    /**
     * Method to retrieve the included and excluded database getAttributes as a List
     *
     * @param attributeName attribute name
     * @return A list containing the database names
     */
    private List<String> getDatabaseList(final String attributeName) {
        String attr = (String) getAttribute(attributeName);
        List<String> dbList = null;
        if (isStringEmpty(attr)) {
            dbList = Collections.emptyList();
        } else {
            dbList = Util.csvToList(attr);
        }

        return dbList;
    }

    /**
     * Method to check whether the string is empty/null
     */
    private boolean isStringEmpty(final String string) {
        // Whitespace-only values count as empty, so an attribute of blanks yields an empty
        // database list.
        if (null == string || string.trim().length() == 0) {
            return true;
        }

        return false;
    }

    @Override
    public JDBCConnector.JDBCObjectIterator iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
        if (_log.isDebugEnabled()) {
            _log.debug("Enter in IterateObject method");
        }

        String SQL = null;

        PreparedStatement statement = null;

        ResultSet results = null;
        boolean success = false;

        /*
         * initialize the _finalSchema variable with appropriate schema i.e. account or group schema
         */
        Schema schema = getSchema(objectType);
        // _finalSchema reflects the requested object type even if connecting fails afterwards.
        _finalSchema = schema;

        try {
            /*
             * Establish the connection to the server
             */

            conn = getConnection(schema, options);
            checkDatabaseAccess(conn);
            getServer(conn);

            _roList = new ArrayList<ResourceObject>();
            /*
             * Initialize object name
             */
            finalObjectName = " ";

            /*
             * Group schema
             */
            if (objectType.equals("group")) {
                // getSQLLoginData picks the login query or the server role query from this flag,
                // so it must be set before the query is built below.
                _isObjectTypeAccount = false;
            }

            /*
             * executing SQL and getting result set according to iterating objects condition
             */
            SQL = getSQLLoginData();

            if (_log.isDebugEnabled()) {
                _log.debug("Login Query is " + SQL);

            }

            statement = getStatement(conn, SQL);
            if (finalObjectName != null) {
                // Escaping runs before binding, and the escaped value is kept in finalObjectName.
                finalObjectName = JDBCUtil.escapeSpecialCharacter(finalObjectName,
                        JDBCUtil.ConnectorType.MSSQLServerConnector);
            }
            // Rows come back in name order and only above this bound, so the bound plus the row
            // cap below gives one chunk that starts after a known name. The first call binds a
            // single space, which sorts below ordinary login names, so the chunk starts at the
            // lowest name.
            statement.setString(1, finalObjectName);

            if (objectType.equals("group")) {
                // The role query compares the expression ?+'@'+database_name against the second
                // parameter, so both placeholders are bound to the same bound value.
                statement.setString(2, finalObjectName);
            }
            /*
             * chunkToFetch attribute is used for get the number of rows in one chunk
             */
            _pageSize = getIntAttribute("chunkToFetch");

            // JDBC treats setMaxRows(0) as no limit, so a chunkToFetch of 0 fetches every row in
            // one result. A negative value makes setMaxRows throw SQLException, which is wrapped
            // below.
            statement.setMaxRows(_pageSize);
            success = statement.execute();

            // execute() returns false when the first result is an update count rather than a
            // result set, and the iterator needs a result set.
            if (!success) {
                throw new ConnectorException("SQL query failed.");
            }

            results = statement.getResultSet();

            // The statement, result set and connection are handed to the iterator and are not
            // closed here on success.
            this.iterator = new MssqlObjectIterator(schema, statement, results, conn, options, filter, objectType);
        } catch (SQLException e) {

            if (_log.isDebugEnabled()) {
                _log.debug("SQL Exception: ", e);
            }
            throw new ConnectorException(e);

        } catch (GeneralException e) {

            if (_log.isDebugEnabled()) {
                _log.debug("General Exception: ", e);
            }
            throw new ConnectorException(e);
        } catch (Exception e) {

            if (_log.isDebugEnabled()) {
                _log.debug("General Exception: ", e);
            }
            throw new ConnectorException(e);
        }

        return this.iterator;
    }

    /**
     * Method to get sql query to iterate records for object type Account or Group.
     *
     * @throws Exception declared for callers
     */
    private String getSQLLoginData() throws Exception {
        String SQL = null;

        /*
         * Check for account schema or group
         */
        if (_isObjectTypeAccount) {
            // The collate database_default clauses give the text columns the current database's
            // collation, which avoids collation conflicts when they are compared or combined with
            // columns from other databases.
            SQL = "SELECT "
                    + "@@servername AS database_name, "
                    + "@@servername AS server_name, "
                    + "'0' AS database_id,"
                    + "'server' AS principal_type, "
                    + "name collate database_default AS name, "
                    + "principal_id, "
                    + "principal_id AS Login_ID,"
                    + "null as owning_principal_id, "
                    + "null as owning_principal_name,"
                    + "sid, "
                    + "type_desc collate database_default AS type_desc, "
                    + "null as type, "
                    + "create_date, "
                    + "modify_date, "
                    + "null as is_fixed_role,"
                    + "null AS default_schema_name,"
                    + "default_database_name collate database_default AS default_database_name, "
                    + " default_language_name collate database_default AS default_language_name, "
                    + "name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc "
                    + " FROM master.sys.server_principals "
                    + " WHERE type_desc <> 'SERVER_ROLE' and name > ? "
                    + " order by name  ";

        } else {

            SQL = "SELECT * FROM ("
                    + "SELECT @@servername AS database_name, "
                    + "@@servername AS server_name, "
                    + "'0' AS database_id, "
                    + "dp.name collate database_default as name, "
                    + "dp.principal_id, "
                    + "null AS owning_PID, "
                    + "null AS owning_principal_name, "
                    + "dp.type collate database_default as type, "
                    + "dp.type_desc collate database_default as type_desc, "
                    + "dp.default_database_name collate database_default as default_schema_name, "
                    + "dp.create_date, "
                    + "dp.modify_date, "
                    + "null AS owning_principal_id, "
                    + "dp.sid, "
                    + "null AS is_fixed_role "
                    + "FROM sys.server_principals dp "
                    + "WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE ?+'@'+database_name> ? order by name";


        }

        return SQL;
    }

    /**
     * It checks whether the given name is a database or the server
     *
     * @param checkString database or server name
     * @return "IS_SERVER" for the server, "IS_DATABASE" for a database
     * and "UNKNOWN_USER" for neither
     */
    public String checkUserType(String checkString) {
        String userType = "UNKNOWN_USER";

        // When the database name list is null, even the server name yields UNKNOWN_USER.
        if (null != _dbNameList) {
            if (_dbNameList.contains(checkString)) {
                userType = "IS_DATABASE";
            } else if (serverName.equalsIgnoreCase(checkString)) {
                userType = "IS_SERVER";
            }
        }
        return userType;

    }

    /**
     * Looks up one object by a name@server or name@database identity. It opens its own connection
     * and always closes it before returning.
     */
    @Override
    public ResourceObject getObject(String objectType, String nativeIdentity, Map<String, Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {

        /**
         * Scan schema according to getObject method arguement(object type)
         */

        Schema schemaType = getSchema(objectType);
        _finalSchema = schemaType;

        _roList = new ArrayList<ResourceObject>();

        /**
         * ResourceObject for account and group
         */
        ResourceObject ro = null;

        String forSingleObject = null;

        String serverName = null;

        String userType = null;// UNKNOWN,IS DATABASE OR SERVER

        try {
            /**
             * Establish datbase conection
             */
            conn = getConnection(schemaType, options);
            getServer(conn);
            checkDatabaseAccess(conn);
            /*
             * native identity is of the form identity@servername
             */
            int nativeSepIndex = 0;

            // Splits at the first '@' only. For example, "sa@SRV1" gives identity "sa" and server
            // "SRV1", and "a@b@c" gives "a" and "b@c". With no '@', no lookup is attempted.
            nativeSepIndex = nativeIdentity.indexOf("@");
            if (nativeSepIndex != -1) {
                forSingleObject = nativeIdentity.substring(0, nativeSepIndex).trim();
                serverName = nativeIdentity.substring(nativeSepIndex + 1).trim();
            } else {
                throw new ConnectorException("Object not received in proper format ");

            }
            if (_log.isDebugEnabled()) {
                _log.debug("identity " + forSingleObject + " servername " + serverName);
            }
            // Inside checkUserType, serverName is the field, not this local. Database names are
            // matched exactly, and the server name ignores case.
            userType = checkUserType(serverName);

            /*
             * getObject response for object type 1) account 2) serverrole 3)
             * dbrole
             */

            if (objectType.equals("account")) {
                _isObjectTypeAccount = true;

                // An unknown name fails only for accounts. For other object types it leaves ro
                // null, and null is returned.
                if (userType.equals("UNKNOWN_USER")) {
                    throw new ConnectorException(" Either database name is incorect of the server name is incorrect ");

                }
                if (_log.isDebugEnabled()) {
                    _log.debug("found usertype " + userType);
                }
                /*
                 * DB user
                 */
                if (userType.equals("IS_DATABASE")) {
                    ro = getSingleDatabaseUser(forSingleObject, serverName, conn, schemaType);
                    // The identity is replaced with the full name@server string the caller passed
                    // in.
                    ro.setIdentity(nativeIdentity);
                    /*
                     * Login User
                     */
                } else if (userType.equals("IS_SERVER")) {

                    ro = getSingleLoginUser(forSingleObject, conn, schemaType);
                    ro.setIdentity(nativeIdentity);
                }
                /*
                 * Server Role
                 */
            } else {
                if (!userType.equals("UNKNOWN_USER")) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("found usertype " + userType);
                    }
                    ro = getSingleServerRole(forSingleObject, userType, serverName, conn, schemaType);

                }
            }
        } catch (GeneralException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getObject method " + e);
            }
            // Only the message is carried into the ConnectorException.
            throw new ConnectorException(e.getMessage());

        } finally {
            // The field is cleared after closing so later calls do not reuse a closed connection.
            closeConnection(conn);
            conn = null;

        }
        return ro;
    }

    /**
     * This method is use to getting server Role or Database Role
     *
     * @param roleName Server Role name or database role name.
     * @param RoleType type of role
     * @param dbName Database name
     * @param connection server connection
     * @param schema schema of the object type
     * @throws ConnectorException if reading the role fails
     * @throws ObjectNotFoundException if object not found on server.
     */
    private ResourceObject getSingleServerRole(String roleName, String RoleType, String dbName, Connection connection,
                                             Schema schema) throws ConnectorException, ObjectNotFoundException {

        String SQL = null;
        PreparedStatement statement = null;
        ResultSet results = null;
        ResourceObject ro = null;

        try {

            // Database names cannot be bound as JDBC parameters because they are identifiers. They
            // are quoted into the SQL text, and all values are bound.
            if (RoleType.equalsIgnoreCase("IS_SERVER")) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("SELECT * FROM ("
                        + "SELECT @@servername AS database_name, "
                        + "@@servername AS server_name, "
                        + "'0' AS database_id, "
                        + "dp.name collate database_default as name, "
                        + "dp.principal_id, "
                        + "null AS owning_PID, "
                        + "null AS owning_principal_name, "
                        + "dp.type collate database_default as type, "
                        + "dp.type_desc collate database_default as type_desc, "
                        + "dp.default_database_name collate database_default as default_schema_name, "
                        + "dp.create_date, "
                        + "dp.modify_date, "
                        + "null AS owning_principal_id, "
                        + "dp.sid, "
                        + "null AS is_fixed_role "
                        + "FROM sys.server_principals dp "
                        + "WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE name = ?");
                SQL = stringBuilder.toString();

                if (_log.isDebugEnabled()) {
                    _log.debug("getSingleServerRole query is  " + stringBuilder);
                }
                statement = getStatement(connection, SQL);

                statement.setString(1, roleName);

                results = executeStatement(statement, true);
            } else {

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("SELECT "
                        + "? AS database_name, "
                        + "@@servername AS server_name, "
                        + "? AS database_id, "
                        + "dp.name collate database_default as name, "
                        + "dp.principal_id, "
                        + "dp.owning_principal_id as owning_PID, "
                        + "owner.name collate database_default AS owning_principal_name, "
                        + "dp.type collate database_default as type, "
                        + "dp.type_desc collate database_default as type_desc, "
                        + "dp.default_schema_name collate database_default as default_schema_name,"
                        + "dp.create_date, "
                        + "dp.modify_date, "
                        + "dp.owning_principal_id, "
                        + "dp.sid,"
                        + "dp.is_fixed_role "
                        + "FROM " + Util.quoteNameSQLObject(dbName)
                        + ".sys.database_principals dp "
                        + "LEFT JOIN " + Util.quoteNameSQLObject(dbName)
                        + ".sys.database_principals owner ON dp.owning_principal_id = owner.principal_id "
                        + "WHERE dp.name = ?");
                SQL = stringBuilder.toString();
                statement = getStatement(connection, SQL);
                // If the database is not in the map, get returns null and database_id is bound as
                // SQL NULL.
                String dbId = hMapDBData.get(dbName);

                statement.setString(1, dbName);
                statement.setString(2, dbId);
                statement.setString(3, roleName);
                results = executeStatement(statement, true);
            }
            if (results.next()) {

				/* Result containing Server role*/

                ro = new ResourceObject();

                String role = results.getString("name");
                String sName = results.getString("server_name");
                String dbsName = results.getString("database_name");
                String RoleTypeDesc = results.getString("type_desc");

                ro.put("name", role);
                // For server roles database_name is @@servername, so this gives role@server, the
                // same form getObject splits on.
                ro.put("native_identity", role + "@" + dbsName);
                ro.put("database_name", dbsName);
                ro.put("type_desc", RoleTypeDesc);
                ro.put("server_name", sName);
                // getPerms receives the field conn. getObject passes this same connection in, so
                // both refer to one connection.
                if (schema.includePermissions()) {
                    getPerms(conn, ro);

                }
                getDirectPermissions(ro);
            } else {

                throw new ObjectNotFoundException("Login Role " + roleName + " not found on server");
            }
        } catch (ObjectNotFoundException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred while getting single serverRole " + ex);
            }
            throw ex;
        } catch (Exception e) {

            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred while getting single serverRole " + e);

            }
            throw new ConnectorException(e.getMessage());
        } finally {
            // Only the statement and result set are closed here. The connection belongs to the
            // caller, which closes it.
            JDBCUtil.closeStatement(statement);
            JDBCUtil.closeResult(results);
        }
        return ro;
    }

}
