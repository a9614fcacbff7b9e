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
import java.util.Map;

import org.apache.commons.logging.Log;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.tools.Message;

/**
 * Every non-trivial method here wraps its body the same way: trace entry, trace exit with the
 * return value, and on any Throwable trace it and rethrow it unchanged. Tracing never swallows or
 * converts a failure.
 */
public class MSSQLServerConnectorV2 extends JDBCConnector {
    private static final Log _log;
    JDBCConnector.JDBCObjectIterator iterator;
    /**
     * Databases in which processCreateDBUserRequest may create users. Any database name not in
     * this set is rejected before SQL is run.
     */
    private HashSet<String> _priviledgedDBList;
    private String serverName;
    private Boolean _appendHostName;
    private Connection _connection;
    /**
     * Maps each role name to the attribute request that carried it. If a role appears in several
     * requests, the last one read wins.
     */
    HashMap<String, ProvisioningPlan.AttributeRequest> _planReqValueMapping;
    private static JoinPoint.StaticPart ajc$tjp_92;
    private static JoinPoint.StaticPart ajc$tjp_93;
    private static JoinPoint.StaticPart ajc$tjp_94;
    private static JoinPoint.StaticPart ajc$tjp_95;
    private static JoinPoint.StaticPart ajc$tjp_96;
    private static JoinPoint.StaticPart ajc$tjp_97;
    private static JoinPoint.StaticPart ajc$tjp_98;
    private static JoinPoint.StaticPart ajc$tjp_99;
    private static JoinPoint.StaticPart ajc$tjp_100;
    private static JoinPoint.StaticPart ajc$tjp_101;
    private static JoinPoint.StaticPart ajc$tjp_102;
    private static JoinPoint.StaticPart ajc$tjp_103;
    private static JoinPoint.StaticPart ajc$tjp_104;
    private static JoinPoint.StaticPart ajc$tjp_105;

    /**
     * Get the db user name of a given login name by querying the database.
     *
     * @param login_name login name
     * @param database_name database name
     * @return db user name, or null if none was found
     * @throws ConnectorException
     */
    private String getDBUserName(String login_name, String database_name) throws ConnectorException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_92, this, this, login_name, database_name);

        // The outer catch rethrows, so the ConnectorException from the inner catch reaches the
        // caller unchanged after it is traced.
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String dbuserName = null;
            ResultSet dbUserResult = null;
            PreparedStatement statement = null;
            // The login is bound as a parameter below, but the database name is part of the query
            // text because it qualifies the catalog, and identifiers cannot be bound.
            String sql = queryForDBUserCheck(database_name);
            try {
                statement = getStatement(_connection, sql);
                statement.setString(1, login_name);
                dbUserResult = executeStatement(statement, false);
                // Only the first row is read. Null is returned when the login has no user in that
                // database.
                if (dbUserResult.next()) {
                    dbuserName = dbUserResult.getString("name");
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception occurred while getting database user: " + e.getMessage());
                }

                throw new ConnectorException(e);
            } finally {
                // The statement is closed on both success and failure. The result set is read
                // before this point.
                JDBCUtil.closeStatement(statement);
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, dbuserName);
            return dbuserName;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Builds the query that looks up the database user of a server login in the given database.
     *
     * @param database_name database name
     *
     * @return Building statement for querying database for database_name
     */
    private String queryForDBUserCheck(String database_name) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_93, this, this, database_name);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            // Matching is by SID, not by name, so the returned user name can differ from the login
            // name. For example, login "alice" can map to database user "app_alice". The database
            // name is quoted because it is spliced into the text.
            StringBuilder dbUserSql = (new StringBuilder("SELECT NAME FROM ")).append(Util.quoteNameSQLObject(database_name)).append(".sys.database_principals DP ").append("WHERE DP.SID =(SELECT SID  FROM [").append("master").append("].sys.server_principals SP WHERE SP.NAME = ? ) ");
            String dbUserQuery = dbUserSql.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, dbUserQuery);
            return dbUserQuery;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Get roles from ProvisioningPlanAccountRequest by accessing AttrbuteRequests
     * and return the roles which are assigned.
     * Here it separate based on Add operation and Relaese Operation
     * @param accountRequests Plan request accounts
     *
     * @return Roles which are assigned.
     */
    private Map<String, Object> getRolesByOperation(ProvisioningPlan.AccountRequest accountRequests) throws ConnectorException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_94, this, this, accountRequests);

        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            Map rolesMapByOperation = new HashMap();
            List attributeRequests = accountRequests.getAttributeRequests();
            // With no attribute requests the map stays empty and has neither list key. Callers
            // must handle the missing keys.
            if (attributeRequests != null) {
                List roleAddList = new ArrayList();
                List roleRemoveList = new ArrayList();
                Iterator attributeIterator = attributeRequests.iterator();

                while (attributeIterator.hasNext()) {
                    ProvisioningPlan.AttributeRequest attributeRequest = (ProvisioningPlan.AttributeRequest)attributeIterator.next();
                    // Only requests named "roles" (case-insensitive) are considered. Every other
                    // attribute is ignored here.
                    if (!attributeRequest.getName().equalsIgnoreCase("roles")) {
                        continue;
                    }

                    Object val = attributeRequest.getValue();
                    ProvisioningPlan.Operation op = attributeRequest.getOp();
                    // A request without an operation is skipped. Set is accepted but contributes
                    // nothing to either list.
                    if (op != null) {
                        List tempList;
                        switch (op) {
                            case Add:
                                // The value may be a single role or a list. Empty values add
                                // nothing, and do not record a mapping.
                                tempList = Util.otol(val);
                                if (!Util.isEmpty(tempList)) {
                                    Iterator roleIterator = tempList.iterator();

                                    while(roleIterator.hasNext()) {
                                        String role = (String)roleIterator.next();
                                        this._planReqValueMapping.put(role, attributeRequest);
                                    }
                                    roleAddList.addAll(tempList);
                                }
                                break;
                            case Remove:
                                tempList = Util.otol(val);
                                if (!Util.isEmpty(tempList)) {
                                    Iterator roleIterator = tempList.iterator();

                                    while(roleIterator.hasNext()) {
                                        String role = (String)roleIterator.next();
                                        this._planReqValueMapping.put(role, attributeRequest);
                                    }
                                    roleRemoveList.addAll(tempList);
                                }
                                break;
                            case Set:
                                break;
                            default:
                                throw new ConnectorException("Unknown operation.");
                        }
                    }
                }

                rolesMapByOperation.put("roleAddList", roleAddList);
                rolesMapByOperation.put("roleRemoveList", roleRemoveList);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, rolesMapByOperation);
            return rolesMapByOperation;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Handle the Login if one of the operation is CreateAccountWithLogins
     *
     * @param accountRequests Plan request accounts
     *
     * @return boolean aggregation
     *
     * @throws ConnectorException if any DB error
     */
    private boolean handleCreateLoginRequest(ProvisioningPlan.AccountRequest accountRequests) throws ConnectorException{
        JoinPoint jp = Factory.makeJP(ajc$tjp_95, this, this, accountRequests);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String createLoginSql = this.getCreateLoginQuery(accountRequests);
            boolean status = this.executeDDLQuery(createLoginSql);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, Conversions.booleanObject(status));
            return status;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Get the Login SQL for the account based on the type i.e. SQL_LOGIN or WINDOWS_LOGIN
     *
     * @param accountRequests Plan request accounts
     *
     * @return String
     *
     * @throws ConnectorException
     */
    private String getCreateLoginQuery(ProvisioningPlan.AccountRequest accountRequests) throws ConnectorException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_96, this, this, accountRequests);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String password = null;
            String type_desc = null;
            String identity = accountRequests.getNativeIdentity();
            Map delimitedMap = null;

            // Any failure to split the identity is reported as a missing-delimiter error naming
            // the identity. The original message is dropped.
            try {
                delimitedMap = this.splitDelimitedString(identity);
            } catch (ConnectorException e) {
                throw new ConnectorException((new Message("con_MSSQL_create_login_without_delimiter", new Object[]{identity})).getLocalizedMessage());
            }

            String username = (String)delimitedMap.get("user_name");
            String database_name = (String)delimitedMap.get("server_name");
            ProvisioningPlan.AttributeRequest type_desc_attr = accountRequests.getAttributeRequest("type_desc");
            if (type_desc_attr != null) {
                type_desc = Util.otos(type_desc_attr.getValue());
                String createLoginSql = null;
                StringBuilder sqlBuilder = new StringBuilder();
                // When host names are appended, the server part of the identity must equal this
                // connector's server name, ignoring case. Otherwise the server check is skipped,
                // even when there is no server part and database_name is null.
                if (this.serverName.equalsIgnoreCase(database_name) || !this._appendHostName) {
                    // WINDOWS_LOGIN needs no password. The masked SQL is identical to the executed
                    // SQL.
                    if (Util.isNotNullOrEmpty(type_desc) && type_desc.equalsIgnoreCase("WINDOWS_LOGIN")) {
                        sqlBuilder.append("create login ");
                        sqlBuilder.append(Util.quoteNameSQLObject(username));
                        sqlBuilder.append(" from windows");
                        createLoginSql = sqlBuilder.toString();
                        this.setMaskedSQL(createLoginSql.toString());
                    } else {
                        // Any type other than WINDOWS_LOGIN or SQL_LOGIN, including an empty
                        // value, is rejected.
                        if (!Util.isNotNullOrEmpty(type_desc) || !type_desc.equalsIgnoreCase("SQL_LOGIN")) {
                            throw new ConnectorException((new Message("con_MSSQL_create_user_with_invalid_type", new Object[0])).getLocalizedMessage());
                        }

                        ProvisioningPlan.AttributeRequest password_attr = accountRequests.getAttributeRequest("password");
                        if (password_attr != null) {
                            password = Util.otos(password_attr.getValue());
                        }

                        // SQL_LOGIN requires both a non-empty user name and a non-empty password.
                        if (!Util.isNotNullOrEmpty(username) || !Util.isNotNullOrEmpty(password)) {
                            throw new ConnectorException((new Message("con_MSSQL_create_user_with_empty_name", new Object[0])).getLocalizedMessage());
                        }

                        sqlBuilder.append("create login ");
                        sqlBuilder.append(Util.quoteNameSQLObject(username));
                        sqlBuilder.append(" with password='");
                        // The mask copy is taken before the password is appended. The recorded SQL
                        // therefore carries asterisks in place of the secret, while the executed
                        // SQL carries the real password.
                        StringBuilder maskQuery = new StringBuilder(sqlBuilder.toString());
                        sqlBuilder.append(Util.quoteSQLPassword(password));
                        maskQuery.append(Util.quoteSQLPassword("********"));
                        sqlBuilder.append("'");
                        maskQuery.append("'");
                        createLoginSql = sqlBuilder.toString();
                        this.setMaskedSQL(maskQuery.toString());
                    }

                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, createLoginSql);
                    return createLoginSql;
                } else {
                    throw new ConnectorException((new Message("con_MSSQL_create_user_with_invalid_server", new Object[0])).getLocalizedMessage());
                }
            } else {
                // A login cannot be created without a type_desc attribute, and it is checked
                // before the server or password.
                throw new ConnectorException((new Message("con_MSSQL_create_user_without_type", new Object[0])).getLocalizedMessage());
            }
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Execute the DDL query of the account for the account based on the type i.e. SQL_LOGIN or WINDOWS_LOGIN
     *
     * @param ddlSql DDL sql
     *
     * @return boolean
     *
     * @throws ConnectorException
     *
     */
    private boolean executeDDLQuery(String ddlSql) throws ConnectorException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_97, this, this, ddlSql);

        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            PreparedStatement statement = null;
            boolean status = true;

            try {
                // An empty statement is rejected before anything is prepared. This
                // ConnectorException is not caught by the SQLException handler below, so it passes
                // straight out.
                if (!Util.isNotNullOrEmpty(ddlSql)) {
                    throw new ConnectorException("Sql query is null.");
                }

                statement = getStatement(this._connection, ddlSql);
                this.executeStatement(statement, false);
            } catch (SQLException e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception while executing DDL sql ", e);
                }

                // Failures always throw, so a normal return always yields true.
                status = false;
                throw new ConnectorException(e);
            } finally {
                // The statement is closed whether or not execution succeeded.
                JDBCUtil.closeStatement(statement);
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, Conversions.booleanObject(status));
            return status;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }


    /**
     * Handle the DBusers if one of the operation is CreateDBUsers
     *
     * @param accountRequests Plan request accounts
     *
     * @return boolean
     */
    private boolean handleCreateDBusersRequest(ProvisioningPlan.AccountRequest accountRequests) throws ConnectorException, SQLException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_98, this, this, accountRequests);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            // A missing DBUser attribute gives an empty list. In that case nothing is executed and
            // true is returned.
            List dbUsersList = this.getDBUsersList(accountRequests);
            String data = accountRequests.getNativeIdentity();
            Map loginUserAttrMap = this.splitDelimitedString(data);
            // The login is the user part of the native identity. When host names are not appended
            // and the identity has no "@", it is the whole identity.
            String loginName = Util.otos(loginUserAttrMap.get("user_name"));
            
            boolean status = this.processCreateDBUserRequest(loginName, dbUsersList);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, Conversions.booleanObject(status));
            return status;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Performs a series of required queries to create a user in user DB.
     *
     * @param login_name server login the db users are created for
     * @param dbUsersList db users in the form user@database
     * @return boolean which indicate the status of the process.
     */
    private boolean processCreateDBUserRequest(String login_name, List<String> dbUsersList) throws ConnectorException, SQLException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_99, this, this, login_name, dbUsersList);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            boolean status = true;
            PreparedStatement statement = null;
            Iterator dbUserIterator = dbUsersList.iterator();

            // Entries are processed in order, and processing stops at the first one that fails.
            // Statements for earlier entries have already been executed by then.
            while(dbUserIterator.hasNext()) {
                String dbUser = (String)dbUserIterator.next();

                try {
                    // Each entry has the form user@database. For example, "app_alice@Sales" gives
                    // user "app_alice" in database "Sales".
                    Map dbUserAttrMap = this.splitDelimitedString(dbUser);
                    String dbuserName = Util.otos(dbUserAttrMap.get("user_name"));
                    String databaseName = Util.otos(dbUserAttrMap.get("server_name"));
                    // The database must be named and must be in the privileged set. An entry
                    // without "@" is rejected here when host names are not appended.
                    if (databaseName == null || !this._priviledgedDBList.contains(databaseName)) {
                        throw new ConnectorException("Provide valid database name.");
                    }

                    String createDBUserSql = this.getCreateDBUserQuery(dbuserName, login_name);
                    // CREATE USER acts on the connection's current database, so the connection is
                    // switched first.
                    this.useDatabase(databaseName, this._connection);
                    this.executeDDLQuery(createDBUserSql);
                } catch (Exception e) {
                    // Any failure, including the validation above, is reported with the offending
                    // entry and its cause.
                    throw new ConnectorException((new Message("con_MSSQL_create_dbuser_failure", new Object[]{dbUser, e})).getLocalizedMessage());
                } finally {
                    JDBCUtil.closeStatement(statement);
                }
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, Conversions.booleanObject(status));
            return status;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Builds CREATE USER ... FOR LOGIN with both names quoted as identifiers. No secret is
     * involved, so the masked SQL equals the real statement.
     */
    private String getCreateDBUserQuery(String dbuser, String serverLogin) throws ConnectorException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_100, this, this, dbuser, serverLogin);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            StringBuffer dbUserCreationQuery = new StringBuffer();
            dbUserCreationQuery.append("CREATE USER ");
            dbUserCreationQuery.append(Util.quoteNameSQLObject(dbuser));
            dbUserCreationQuery.append(" FOR LOGIN ");
            dbUserCreationQuery.append(Util.quoteNameSQLObject(serverLogin));
            this.setMaskedSQL(dbUserCreationQuery.toString());
            String exitValue = dbUserCreationQuery.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, exitValue);
            return exitValue;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Get DBUser attribute from accountRequests.
     *
     * @param accountRequests
     *
     * @return DBUsers list
     */
    private List<String> getDBUsersList(ProvisioningPlan.AccountRequest accountRequests) throws ConnectorException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_101, this, this, accountRequests);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            List addroleList = new ArrayList();
            ProvisioningPlan.AttributeRequest db_users_attr = accountRequests.getAttributeRequest("DBUser");
            if (db_users_attr != null) {
                addroleList = Util.otol(db_users_attr.getValue());
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, addroleList);
            return addroleList;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Split loginName to get user_name and server_name
     *
     * @param delimitedString delimited string
     *
     * @return Map with delimited values
     * @throws ConnectorException
     */
    @SuppressWarnings("rawtypes")
    public Map<String, String> splitDelimitedString(String delimitedString) throws ConnectorException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_102, this, this, delimitedString);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            Map delimitedMap = new HashMap();
            // When host names are appended, "@" is mandatory. Otherwise it is optional, and
            // without it only user_name is set: server_name is absent and user_name may be null.
            if (this._appendHostName) {
                if (!Util.isNothing(delimitedString) && delimitedString.contains("@")) {
                    delimitedMap = this.getDelimitedmap(delimitedString);
                } else {
                    throw new ConnectorException((new Message("con_MSSQL_create_user_without_delimiter", new Object[]{delimitedString})).getLocalizedMessage());
                }
            } else if (Util.isNothing(delimitedString) || !delimitedString.contains("@")) {
                delimitedMap.put("user_name", delimitedString);
            } else {
                delimitedMap = this.getDelimitedmap(delimitedString);
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, delimitedMap);
            return delimitedMap;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Get UserName and ServerName from a string split at its last "@"
     *
     * @param delimitedString delimited string
     * @return Map
     */
    private Map<String, String> getDelimitedmap(String delimitedString) {
        // Precondition: the string contains "@". Without it, substring(0, -1) throws. Both callers
        // check for "@" first.
        JoinPoint jp = Factory.makeJP(ajc$tjp_103, this, this, delimitedString);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            Map delimitedMap = new HashMap();
            // The split is at the last "@", so user names may themselves contain "@". For example,
            // "alice@corp@SRV01" gives user_name "alice@corp" and server_name "SRV01". A trailing
            // "@" gives an empty server_name.
            int delimiterIndex = delimitedString.lastIndexOf("@");
            String prefix = delimitedString.substring(0, delimiterIndex);
            String suffix = delimitedString.substring(delimiterIndex + 1, delimitedString.length());
            delimitedMap.put("user_name", prefix);
            delimitedMap.put("server_name", suffix);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, delimitedMap);
            return delimitedMap;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Make the account enable
     *
     * @param user username
     * @throws ConnectorException
     */
    private void enableAccount(String user) throws ConnectorException {
        // The login name is quoted as an identifier, and the statement holds no secret, so it is
        // safe to log in full at debug level.
        JoinPoint jp = Factory.makeJP(ajc$tjp_104, this, this, user);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            StringBuilder queryEnable = new StringBuilder();
            queryEnable.append("alter login ");
            queryEnable.append(Util.quoteNameSQLObject(user));
            queryEnable.append(" enable");
            if (_log.isDebugEnabled()) {
                _log.debug("The query to enable an account is : " + queryEnable.toString());
            }

            // The masked SQL is set before execution, so it describes this statement if execution
            // fails.
            this.setMaskedSQL(queryEnable.toString());
            this.executeDDLQuery(queryEnable.toString());
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Make the account disable
     *
     * @param user username
     * @throws ConnectorException
     */
    private void disableAccount(String user) throws ConnectorException {
        // Mirrors enableAccount. Only the keyword differs.
        JoinPoint jp = Factory.makeJP(ajc$tjp_105, this, this, user);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            StringBuilder queryDisable = new StringBuilder();
            queryDisable.append("alter login ");
            queryDisable.append(Util.quoteNameSQLObject(user));
            queryDisable.append(" disable");
            if (_log.isDebugEnabled()) {
                _log.debug("The query to disable an account is : " + queryDisable.toString());
            }

            this.setMaskedSQL(queryDisable.toString());
            this.executeDDLQuery(queryDisable.toString());
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }
}
