package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.SqlServerAttributeBuilder;
import branobex.connector.util.JDBCUtil;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;

@SuppressWarnings("unused")
public class MSSQLServerConnectorV2 extends JDBCConnector {

	private static final Log _log;
	
	JDBCObjectIterator iterator;
	
	private HashSet<String> _priviledgedDBList;
	private HashSet<String> _restrictedDBList;
	private HashMap<String, String> hMapDBData;
	private final SqlServerAttributeBuilder attributeBuilder;
	private PreparedStatement serverRolePermStmt;
	private PreparedStatement fixedServerRolePermStmt;
	private PreparedStatement dbRolePermStmt;
	private PreparedStatement useDBstatement;
	private int groupAggCounter;
	private int refreshPreparedStatement;
	private String currentDBName;

    protected class MssqlGroupIterator extends JDBCObjectIterator {
    	
    	protected ResultSet _result;
        protected PreparedStatement _statement;
        protected Connection _conn;
        
        /**
         * Each per-database query is followed by UNION ALL except the last. Position comes from
         * indexOf, so names must be unique. An empty list gives an empty builder.
         */
        private StringBuilder createUnionQuery(List<String> localDBNameList) {
            StringBuilder unionQueryToGetAllDBRoles = new StringBuilder();
            boolean isLastElement = false;
            String singleDBQuery;
            for (String dbName : localDBNameList) {
                singleDBQuery = getAllDatabaseRoleQueryForUnion(dbName);
                isLastElement = localDBNameList.indexOf(dbName) == (localDBNameList.size() - 1);
                if (!isLastElement)
                    singleDBQuery = singleDBQuery.concat("\nUNION ALL\n");
                unionQueryToGetAllDBRoles.append(singleDBQuery);
            }
            return unionQueryToGetAllDBRoles;
        }

        /**
         * MessageFormat fills {0} with the database name and {1} with its id from hMapDBData. It
         * also strips the single quotes around DATABASE_ROLE and public, which the replace calls
         * put back.
         */
        private String getAllDatabaseRoleQueryForUnion(String dbName) {
            String query = null;
            query = getDatabaseRoleQuery(dbName);
            String dbId = hMapDBData.get(dbName);
            query = MessageFormat.format(query, dbName, dbId);
            /** Changing the 'database_name' to a simple string
             * eg. SELECT 'db_name' AS database_name instead of SELECT db_name AS database_name
             */
            query = query.replace("SELECT " + dbName + " AS database_name", "SELECT '" + dbName + "' AS database_name")
                        .replace("DATABASE_ROLE", "'DATABASE_ROLE'")
                        .replace("public", "'public'");
            return query;
        }
        
        /**
         * {0} and {1} are left for MessageFormat or bound later. The database name is quoted
         * before being used as the first part of a three-part name. The public role is excluded.
         */
        public String getDatabaseRoleQuery(String dbname) {
            StringBuilder sqlBuilder = new StringBuilder();
            // Each string column is collated to database_default so that rows from databases with
            // different collations can be joined by UNION ALL.
            sqlBuilder.append(
                    "SELECT {0} AS database_name, @@servername AS server_name, {1} AS database_id, dp.name "
                            + "collate database_default as name, dp.principal_id, dp.owning_principal_id as owning_PID, "
                            + "owner.name collate database_default AS owning_principal_name, dp.type collate database_default as type, dp.type_desc "
                            + "collate database_default as type_desc, dp.default_schema_name collate database_default as default_schema_name,"
                            + "dp.create_date, dp.modify_date, dp.owning_principal_id, dp.sid,dp.is_fixed_role FROM ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbname));
            sqlBuilder.append(".sys.database_principals dp LEFT JOIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbname));
            sqlBuilder.append(
                    ".sys.database_principals owner ON dp.owning_principal_id = "
                            + "owner.principal_id WHERE dp.type_desc = \'DATABASE_ROLE\' "
                            + "and dp.name !=\'public\'");
            return sqlBuilder.toString();
        }
        
        /**
         * A SQLException is only logged. _statement and _result then keep whatever they were last
         * set to, possibly null.
         */
        private void getDatabaseRoles(String dbName) throws ConnectorException {
            String query = null;
            String id;
            try {
			        query = getDBRoleQuery(dbName);
                    id = hMapDBData.get(dbName);
                    if (_log.isDebugEnabled()) {
                        _log.debug("Get DatabaseRole is  " + dbName + " query is  " + query);
                    }
                    _statement = getStatement(_conn, query);
                    _statement.setString(1, dbName);
                    _statement.setString(2, id);
                    _result = _statement.executeQuery();
            } catch (SQLException ex) {
                if (_log.isWarnEnabled()) {
                    _log.warn("Unable to get Database Role " + ex.getMessage());
                }
            }
        }
        
        /**
         * Permissions are looked up only when the schema includes them. ConnectorException passes
         * through unchanged, and any other exception is wrapped.
         */
        private ResourceObject buildGroupObjectWithOptimizedQueries(Schema schema, ResultSet results, Connection conn)
                throws ConnectorException {
            String id = getId(schema, results);
            String displayAttr = schema.getDisplayAttribute();
            String name = getAttribute(displayAttr, results);
            ResourceObject object = new ResourceObject(id, name, "group");
            Attributes attrs = attributeBuilder.buildAttributes(schema, results);
            object.setAttributes(attrs);
            try {
                String loginRole = results.getString("name");
                object.put("name", loginRole);
                object.put("native_identity", name);
                LoggerUtil.setNativeIdentity(name);
                if (schema.includePermissions()) {
                    getPermissions(conn, object);
                    /* add direct permission of role */
                    getDirectPermissions(object);
                    // The check runs before the increment. With refreshPreparedStatement = 100,
                    // the server role statements are first closed while handling the 101st such
                    // group.
                    closeServerRoleGlobalPreparedStmt();
                    groupAggCounter++;
                }
            } catch (ConnectorException exception) {
                throw exception;
            } catch (Exception Exp) {
                throw new ConnectorException(
                        "Exception occurred in  buildGroupObjectWithOptimizedQueries method " + Exp.getMessage(), Exp);
            }
            return object;
        }
        
        /**
         * Closes the shared server role statements and nulls them once the counter reaches
         * refreshPreparedStatement, then restarts the count.
         */
        private void closeServerRoleGlobalPreparedStmt(){
        	if(groupAggCounter == refreshPreparedStatement) {
        		if(fixedServerRolePermStmt != null || serverRolePermStmt != null ) {
        			_log.debug("Closing prepared statement fixedServerRolePermStmt : " + fixedServerRolePermStmt + " AND serverRolePermStmt : "+ serverRolePermStmt);		
        		}
        		JDBCUtil.closeStatement(fixedServerRolePermStmt);
        		JDBCUtil.closeStatement(serverRolePermStmt);
        		fixedServerRolePermStmt = null;
        		serverRolePermStmt = null;
        		groupAggCounter = 0;
        	}	
        }
        
        private void getPermissions(Connection connection, ResourceObject object) throws ConnectorException {
            ResultSet rsUserPerm = null;
            try {
                ArrayList<String> permissionList = new ArrayList<>();

                // Checking if it is server role or database role
                boolean isServerRole = object.getStringAttribute("database_name")
                        .equals(object.getStringAttribute("server_name"));

                if (isServerRole)
                    rsUserPerm = getServerRolePermissions(connection, object, permissionList);
                else
                    rsUserPerm = getDBRolePermissions(connection, object, permissionList);
                while (rsUserPerm.next()) {
                    setPermissions(rsUserPerm, permissionList);
                }
                // directPermissions is set only when at least one permission was found.
                if (!permissionList.isEmpty())
                    object.put("directPermissions", permissionList);
            } catch (SQLException ex) {
                throw new ConnectorException("Unable to get permissions " + ex.getMessage(), ex);
            } finally {
                // Only the result set is closed. The prepared statements stay open for the next
                // role.
                JDBCUtil.closeResult(rsUserPerm);
            }
        }
        
        private ResultSet getDBRolePermissions(Connection connection, ResourceObject object,
                ArrayList<String> permissionList) throws ConnectorException, SQLException {
            String dbname = object.getStringAttribute("database_name");            
            boolean checkIfNewDB = false;
        	// USE and dbRolePermStmt are rebuilt only when the database changes from the previous
        	// call.
        	if(currentDBName == null || ( !currentDBName.equals(dbname)) ) {
        		currentDBName = dbname;
        		checkIfNewDB = true;
        	}
        	useDatabaseForPerm(dbname, connection, checkIfNewDB);
            // The query is rebuilt on every call but prepared only on a database change. It must
            // therefore depend only on the database, and role values go through parameters 1 and
            // 2.
            String queryDBPerm = createQueryDBPerm(object, dbname);
       		if(dbRolePermStmt == null || checkIfNewDB) {
       			if(dbRolePermStmt != null ) {
       				_log.debug("dbRolePermStmt closed : " + dbRolePermStmt);
       			}
       			JDBCUtil.closeStatement(dbRolePermStmt);
       			dbRolePermStmt = getStatement(connection, queryDBPerm);
       			_log.debug("dbRolePermStmt created : " + dbRolePermStmt);
       		}
    		String dbid = object.getStringAttribute("database_id");
    		dbRolePermStmt.setString(1, dbid);
            dbRolePermStmt.setString(2, object.getStringAttribute("principal_id"));
            // Fixed-role permissions are added to permissionList before the rows of the direct
            // query are read.
            getDbFixedRolePermissions(connection, object, permissionList,checkIfNewDB);
            return executeStatement(dbRolePermStmt, true);
        }
        
        /**
         * The cached USE statement is executed on every call, even when the database is unchanged.
         */
        public void useDatabaseForPerm(String dbName, Connection connection, boolean checkIfNewDB) throws ConnectorException {
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("USE ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbName));
            String usedbsql = sqlBuilder.toString();
            if (_log.isDebugEnabled()) {
                _log.debug("useDatabase " + usedbsql);
            }
            try {
                if (useDBstatement == null || checkIfNewDB) {
                    if (useDBstatement != null) {
                        _log.debug("useDBstatement closed : " + useDBstatement);
                        JDBCUtil.closeStatement(useDBstatement);
                    }
                    useDBstatement = getStatement(connection, usedbsql);
                    _log.debug("useDBstatement created : " + useDBstatement);
                }
                executeStatement(useDBstatement, false);
            } catch (Exception e) {
				// On an access-denied or offline error, the database is moved to the restricted
				// list and no exception is thrown, unless both lists are empty. Any other error is
				// rethrown without its cause.
				if ((e.getMessage().contains("is not able to access the database")
						|| e.getMessage().contains("cannot be opened because it is offline"))
						&& !(Util.isEmpty(_restrictedDBList) && Util.isEmpty(_priviledgedDBList))) {
                    // Moving the Database from priviledged to restricted list
                    _priviledgedDBList.remove(dbName);
                    _restrictedDBList.add(dbName);
                } else {
                    throw new ConnectorException("Unable to use Database " + dbName + " Reason:" + e.getMessage());
                }
            }
        }
        
    }
	
}
