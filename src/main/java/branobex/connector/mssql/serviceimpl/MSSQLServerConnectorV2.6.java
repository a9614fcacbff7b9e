package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.SqlServerAttributeBuilder;
import branobex.connector.mssql.service.IMSSQLExceptionHandlerService;
import branobex.connector.util.JDBCUtil;
import branobex.object.Attributes;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;

/**
 * Aggregates SQL Server database users and roles across the databases chosen by the include and
 * exclude filters. It keeps per-instance state in the database sets and hMapDBData.
 */
public class MSSQLServerConnectorV2 extends JDBCConnector {

    //logger
    private static final Log _log;

    //list which has all dbnames in it
    private HashSet<String> _dbNameList;
    //privilageddbatabases which will be used to pull data from db and stores all db which would be considered for aggregation
    private HashSet<String> _priviledgedDBList;

    //databases that could not be accessed
    private HashSet<String> _restrictedDBList;

    //databases entered by user that do not exist in the instance
    private HashSet<String> _invalidDBList;

    //HashMap containing db name and db id as key value pair
    private HashMap<String, String> hMapDBData;

    //boolean variable to check whether we are using this class to build account or group object
    private boolean _isObjectTypeAccount;

    private final SqlServerAttributeBuilder attributeBuilder;
    private List<String> includedDatabases;
    private List<String> excludedDatabases;

    //operation type currently being performed
    private IMSSQLExceptionHandlerService.ExceptionOperationTypes _currOpType;

    /*
    * Builds the group ResourceObject
    */
    private ResourceObject buildGroupObject(Schema schema, ResultSet rs,
                                            Connection conn)
            throws ConnectorException {
        String id = getId(schema, rs);

        String displayAttrName = schema.getDisplayAttribute();
        String displayAttrValue = getAttribute(displayAttrName, rs);
        ResourceObject resObj = new ResourceObject(id, displayAttrValue, "group");

        Attributes<String, Object> attributes = attributeBuilder.buildAttributes(schema, rs);
        resObj.setAttributes(attributes);

        try {
            String roleName = rs.getString("name");
            resObj.put("name", roleName);
            resObj.put("native_identity", displayAttrValue);
            // Records the identity of the object being built for log output.
            LoggerUtil.setNativeIdentity(resObj.get("native_identity").toString());
            if (schema.includePermissions()) {
                getPerms(conn, resObj);
                getDirectPermissions(resObj);
            }

        } catch (ConnectorException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  buildGroupObject method "
                        + ex);
            }
            // A ConnectorException is rethrown unchanged. Any other exception is wrapped, keeping
            // only its message.
            throw ex;
        } catch (Exception Exp) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  buildGroupObject method "
                        + Exp);
            }
            throw new ConnectorException(
                    "Exception occurred in  buildGroupObject method " + Exp.getMessage());
        }
        return resObj;
    }

    private void getDBUsersForLoginUser(String principle_id, String loginname,
                                        Connection connection, Schema schema,
                                        ArrayList<String> alldbusers,
                                        ArrayList<String> allroles,
                                        List<Permission> allperms) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String query = null;
        String database = null;
        ResourceObject resObj = null;
        List<String> roleForAuds = null;
        String dbuser = null;
        String dbuserORIG = null;
        String dbname = null;
        String dbidval = null;
        boolean permissionsInclude = schema.includePermissions();


        try {

            Iterator<String> it = _priviledgedDBList.iterator();

            while (it.hasNext()) {

                database = (String) it.next();
                useDatabase(database, connection);
                query = getDBUserQuery(database);


                if (_log.isDebugEnabled()) {
                    _log.debug("getDBUsersForLoginUser query=>" + query);
                }


                // The id comes from hMapDBData, which checkIncludedDB fills. If that has not run
                // for this database, null is bound.
                dbidval = (String) hMapDBData.get(database);
                stmt = this.getStatement(connection, query);
                // The three placeholders of getDBUserQuery are, in order, database_id,
                // database_name and the login's principal_id. The role query takes name first and
                // id second, so the two cannot share binding code.
                stmt.setString(1, dbidval);
                stmt.setString(2, database);
                stmt.setString(3, principle_id);
                rs = this.executeStatement(stmt, true);


                while (rs.next()) {

                    resObj = new ResourceObject();


                    dbuserORIG = rs.getString("name");
                    // The identity is user@database, e.g. "jdoe" in "Sales" gives "jdoe@Sales".
                    // getLoginFromNativeIdentity cuts at the first '@'.
                    dbuser = dbuserORIG + "@" + database;
                    resObj.setDisplayName(dbuser);
                    resObj.setIdentity(dbuser);
                    resObj.setAttribute("name", dbuserORIG);


                    Attributes<String, Object> attributes = attributeBuilder.buildAttributes(schema, rs);
                    resObj.setAttributes(attributes);
                    resObj.setAttribute("native_identity", dbuser);
                    dbname = rs.getString("database_name");
                    resObj.put("database_name", dbname);
                    resObj.put("database_id", rs.getString("database_id"));

                    roleForAuds = getRoles(connection, resObj);

                    // A database user is collected only if it holds at least one role. Its
                    // permissions are fetched only in that case, and only when the schema includes
                    // permissions.
                    if (!Util.isEmpty(roleForAuds)) {
                        allroles.addAll(roleForAuds);
                        alldbusers.add(dbuser);
                        if (permissionsInclude) {
                            getPerms(connection, resObj);
                            List<Permission> audperms = getDirectPermissions(resObj);
                            allperms.addAll(audperms);
                        }
                    }


                }
                // stmt and rs are reassigned for each database, so each pair is closed here. The
                // finally block only covers the last pair.
                JDBCUtil.closeStatement(stmt);
                JDBCUtil.closeResult(rs);

            }


        } catch (SQLException sqle) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception Occurred  in getDBUsersForLoginUser method "
                        + sqle);
            }
            throw new ConnectorException(
                    "Exception Occurred  in getDBUsersForLoginUser method  "
                            + sqle.getMessage());
        } catch (ConnectorException ex1) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception Occurred  in getDBUsersForLoginUser method "
                        + ex1);
            }
            throw ex1;
        } finally {
            JDBCUtil.closeStatement(stmt);
            JDBCUtil.closeResult(rs);
        }
    }


    /**
     * Query to get database role records.
     *
     * @param dbname database name
     * @return query String
     */
    public String getDBRoleQuery(String dbname) {

        StringBuilder dbroleQuery = new StringBuilder();

        // The two placeholders are database_name, then database_id, both echoed back as constant
        // columns.
        dbroleQuery.append("SELECT ? AS database_name, @@servername AS server_name,"
                + " ? AS database_id, "
                + "dp.name collate database_default as name, "
                + "dp.principal_id, "
                + "dp.owning_principal_id as owning_PID, "
                + "owner.name collate database_default AS owning_principal_name, "
                + "dp.type collate database_default as type, "
                + "dp.type_desc collate database_default as type_desc, "
                + "dp.default_schema_name collate database_default as default_schema_name,dp.create_date, "
                + "dp.modify_date, dp.owning_principal_id, dp.sid,dp.is_fixed_role FROM ");
        // The quoted three-part name reads that database's catalog whatever the current database
        // is. The LEFT JOIN keeps roles whose owner row is missing.
        dbroleQuery.append(Util.quoteNameSQLObject(dbname));
        dbroleQuery.append(
                ".sys.database_principals dp LEFT JOIN ");
        dbroleQuery.append(Util.quoteNameSQLObject(dbname));
        dbroleQuery.append(
                ".sys.database_principals owner ON dp.owning_principal_id = "
                        + "owner.principal_id WHERE dp.type_desc = "
                        + "'DATABASE_ROLE' and dp.name !='public'");


        String qry = dbroleQuery.toString();


        return qry;
    }


    /**
     * Method to include the database passed to method based on include and exclude filters
     *
     * @param database
     * @return true if return true then database would be included else not
     */
    private boolean isIncludedDatabase(String database) {
        // An empty include list falls back to the exclude list. With both lists empty, every
        // database is included.
        boolean isIncluded;
        if (includedDatabases.isEmpty()) {
            isIncluded = !isExcludedDatabase(database);
        } else {
            isIncluded = isDatabaseValid(database, includedDatabases);
        }
        return isIncluded;
    }

    /**
     * Method to exclude the database passed to method based on exclude filter
     *
     * @param database
     * @return true if return true then database would be excluded else not
     */
    private boolean isExcludedDatabase(String database) {
        boolean isExcluded;
        if (excludedDatabases.isEmpty()) {
            isExcluded = false;
        } else {
            isExcluded = isDatabaseValid(database, excludedDatabases);
        }
        return isExcluded;
    }


    /**
     * will check for included databases in the db instance
     * and will stop the aggregation if some invalid databases entered by user are encountered
     *
     * @param connection
     * @throws ConnectorException
     */
    public void checkIncludedDB(Connection connection, boolean flag)
            throws ConnectorException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String query = "select name, database_id, owner_sid from sys.databases";
        String dbname = null;
        String dbid = null;
        try {
            stmt = getStatement(connection, query);
            // execute() returns true only when the first result is a ResultSet.
            boolean check = stmt.execute();
            if (check) {
                rs = stmt.getResultSet();
                if (rs != null) {
                    while (rs.next()) {
                        if (Util.isNotNullOrEmpty(rs.getString("name")))
                            dbname = rs.getString("name").trim();
                        if (Util.isNotNullOrEmpty(rs.getString("database_id")))
                            dbid = rs.getString("database_id").trim();

                        // dbname and dbid are declared outside the loop. A row with a null or
                        // blank value therefore keeps the value from the previous row.
                        _dbNameList.add(dbname);
                        hMapDBData.put(dbname, dbid);
                    }
                }
                // With flag false, only names and ids are loaded. No filter is applied, and
                // _priviledgedDBList is left unchanged.
                if (flag) {
                    // A non-empty include list wins, and the exclude list is then ignored.
                    // Matching is exact and case-sensitive. Names read from the server are
                    // trimmed, while the filter entries are used as given.
                    if (!(includedDatabases.isEmpty())) {
                        for (String dbToBeIncluded : includedDatabases) {
                            if (!(_dbNameList.contains(dbToBeIncluded))) {
                                _invalidDBList.add(dbToBeIncluded);
                            } else
                                _priviledgedDBList.add(dbToBeIncluded);
                        }

                    } else if (!(excludedDatabases.isEmpty())) {
                        for (String dbToBeExcluded : excludedDatabases) {
                            if (!(_dbNameList.contains(dbToBeExcluded)))
                                _invalidDBList.add(dbToBeExcluded);

                            if (_dbNameList.contains(dbToBeExcluded)) {
                                 _dbNameList.remove(dbToBeExcluded);
                            }
                        }

                    }
                    // With no include list, every remaining instance database is aggregated, after
                    // any exclusions are removed. This is the same set object, not a copy.
                    if (_priviledgedDBList.isEmpty())
                        _priviledgedDBList = _dbNameList;

                    // Any filter entry not found on the instance fails the whole check. The check
                    // runs after the lists are built, so _priviledgedDBList may already be set.
                    if (!(_invalidDBList.isEmpty()))
                        throw new InvalidConfigurationException(new Message("test_conf_mssql_invalid_db_list_error",
                                new Object[]{this._currOpType}).toString(), new Message("test_conf_mssql_invalid_db_list_suggestion",
                                new Object[]{this._invalidDBList}).toString(), null);
                }
            }
        } catch (SQLException sqle) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in checkIncludedDB method  " + sqle);
            }
            throw new ConnectorException("Exception occurred in checkIncludedDB method  " + sqle.getMessage());
        } finally {
            JDBCUtil.closeResult(rs);
            JDBCUtil.closeStatement(stmt);
        }
    }

    /**
     * Method to find whether database is present in list passed as argument or not
     *
     * @param database
     * @param listname
     * @return true if database is present in list passed as argument or else false
     */
    private boolean isDatabaseValid(String database, List<String> listname) {
        //method to test whether database is present in listname or not
        boolean isValidDatabase = false;

        if (listname.contains(database)) {
            isValidDatabase = true;
        }

        return isValidDatabase;

    }

    /**
     * A null attribute name yields null. "native_identity" is not a column; it is built from name,
     * database_name and, for groups, type_desc.
     */
    private String getAttribute(String attr, ResultSet resultSet)
            throws ConnectorException {
        String retStr = null;
        try {
            if (attr != null) {

                if (attr.equals("native_identity")) {
                    //get attribute from user or get attribute from group
                    try {
                        if (_isObjectTypeAccount) {
                            retStr = getNativeIdentityForAccount(resultSet.getString("name"), resultSet.getString("database_name"));
                        } else {
                            retStr = getNativeIdentityForGroup(resultSet.getString("name"), resultSet.getString("database_name"), resultSet.getString("type_desc"));
                        }
                    } catch (SQLException sqle) {
                        throw new ConnectorException("Unable to construct native_identity from result set ", sqle);
                    }
                } else {

                    try {
                        retStr = resultSet.getString(attr);
                    } catch (SQLException ex) {
                        throw new ConnectorException("Unable to get display attrbute [ " + attr + " ] from result set", ex);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including the ConnectorExceptions thrown above, is wrapped once more
            // here.
            throw new ConnectorException(e);
        }

        return retStr;
    }

    /**
     * For example, "jdoe@Sales" gives "jdoe". An id without '@' is returned unchanged.
     */
    public String getLoginFromNativeIdentity(String id) {
        int pos = id.indexOf("@");
        if (pos > -1) {
            id = id.substring(0, pos);
        }
        return id;
    }

    /**
     * Returns users of dbname mapped to one server login. The WHERE test on sp.principal_id drops
     * rows with no matching login, so the RIGHT JOIN keeps no unmatched principals.
     */
    public String getDBUserQuery(String dbname) {

        StringBuilder dbuserquery = new StringBuilder();
        dbuserquery.append("SELECT dp.create_date, ?  AS database_id, ");
        dbuserquery.append(" ? AS database_name,  dp.default_schema_name"
                + " collate database_default as default_schema_name,  "
                + "dp.is_fixed_role,sp.principal_id as Login_ID,sp.is_disabl"
                + "ed as Login_is_disabled, sp.type as login_type,  "
                + "sp.type_desc as login_type_desc, "
                + "dp.modify_date,dp.name collate database_default AS name, dp.principal_id , "
                + "sp.name as server_login, @@servername AS server_name,"
                + "dp.type ,dp.owning_principal_id , sp.sid , "
                + "dp.type_desc  FROM ");
        dbuserquery.append(Util.quoteNameSQLObject(dbname));
        dbuserquery.append(".sys.server_principals sp RIGHT JOIN ");
        dbuserquery.append(Util.quoteNameSQLObject(dbname));
        dbuserquery.append(".sys.database_principals dp  "
                + "ON sp.sid = dp.sid  LEFT JOIN ");
        dbuserquery.append(Util.quoteNameSQLObject(dbname));
        dbuserquery.append(".sys.database_principals owner "
                + " ON dp.owning_principal_id = owner.principal_id WHERE "
                + "dp.type_desc <> 'DATABASE_ROLE' "
                + " AND dp.type_desc <> 'APPLICATION_ROLE' "
                + " AND sp.principal_id =?");

        String query = dbuserquery.toString();

        return query;
    }

    public void useDatabase(String dbname, Connection connection) throws ConnectorException {

        PreparedStatement stmt = null;
        StringBuilder usedbQuery = new StringBuilder();

        // USE switches the current database of this connection for every later statement on it.
        // That is the database that "collate database_default" in the user and role queries refers
        // to.
        usedbQuery.append("USE ");
        usedbQuery.append(Util.quoteNameSQLObject(dbname));

        String usedbsql = usedbQuery.toString();
        if (_log.isDebugEnabled()) {
            _log.debug("useDatabase " + usedbsql);
        }
        try {
            stmt = this.getStatement(connection, usedbsql);
            this.executeStatement(stmt, false);

            JDBCUtil.closeStatement(stmt);
        } catch (Exception exe) {
            if (_log.isErrorEnabled()) {
                _log.error("Unable to use Database " + dbname + " Reason:" + exe);
            }

            if (exe.getMessage().toString().contains("is not able to access the database")
                    || exe.getMessage().toString().contains("cannot be opened because it is offline")) {
                // An inaccessible or offline database is skipped only when a database list is
                // already loaded: it moves from _priviledgedDBList to _restrictedDBList and
                // aggregation continues. With both lists empty, the same failure is thrown. When
                // checkIncludedDB has made _priviledgedDBList the same set as _dbNameList, this
                // removal also drops the name from _dbNameList.
                if (!Util.isEmpty(_restrictedDBList) || !Util.isEmpty(_priviledgedDBList)) {
                    _priviledgedDBList.remove(dbname);
                    _restrictedDBList.add(dbname);
                } else {
                    throw new ConnectorException("Unable to use Database " + dbname
                            + " Reason:" + exe.getMessage(), exe);
                }
            } else {
                throw new ConnectorException("Unable to use Database " + dbname
                        + " Reason:" + exe.getMessage(), exe);
            }
        }

    }

}
