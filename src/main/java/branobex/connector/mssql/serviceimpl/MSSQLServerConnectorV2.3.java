package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SqlServerAttributeBuilder;
import branobex.connector.util.JDBCUtil;
import branobex.object.Attributes;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Connector for SQL Server logins, database users and roles, built on the JDBC connector.
 */
public class MSSQLServerConnectorV2 extends JDBCConnector{
	

	private static final Log _log = LogFactory
			.getLog(branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2.class);

	/**
	 * Maps a database name to the id bound as database_id in the database-level queries.
	 */
	private HashMap<String, String> hMapDBData;
	private String 		serverName;
	private final SqlServerAttributeBuilder	attributeBuilder;
	
	
	private PreparedStatement getsetServerRolesStmt;
	private boolean isUseOptimizedQueries;
	private PreparedStatement userServerPermStmt;

	/**
	 * Picks the lookup by login type and sets the native identity from login and database name.
	 * Any type other than IS_SERVER or IS_DATABASE returns null.
	 */
	private ResourceObject getAccountObject(String loginUserType, String loginName, String databaseName, Map<String, Object> attributes, Connection connection, branobex.object.Schema schema) 
			throws ConnectorException {

		if(_log.isDebugEnabled()){
			_log.debug("Account Name for server login: " + loginName + " servername " + databaseName);
		}

		ResourceObject accountResourceObj = null;
		if(loginUserType.equals("IS_SERVER")){
			accountResourceObj = getSingleLoginUser(loginName, connection, schema);
			
			accountResourceObj.setIdentity(getNativeIdentityForAccount(loginName,databaseName));
			
		}else if(loginUserType.equals("IS_DATABASE")){
			accountResourceObj = getSingleDatabaseUser(loginName,databaseName, connection, schema);
			accountResourceObj.setIdentity(getNativeIdentityForAccount(loginName,databaseName));
		}
		return accountResourceObj;
	}

	/**
	 * Looks up one role by name, at server level for IS_SERVER (case-insensitive) and in the given
	 * database otherwise, and throws ObjectNotFoundException when it is missing.
	 */
	private ResourceObject getSingleServerRole(String roleName, String roleType, String dbName, Connection connection, branobex.object.Schema schema) 
			throws ConnectorException {
		PreparedStatement rolePS = null;
		ResultSet roles = null;
		ResourceObject groupRO = null;
		try {	
			String sql = null;
			StringBuilder b = null;
			
			if(roleType.equalsIgnoreCase("IS_SERVER")){
				// Wrapping the select in a derived table lets the WHERE filter on the aliased name
				// column. Server-level rows use '0' as database_id and nulls for database-only
				// columns so they have the same shape as database rows.
				sql = "SELECT * FROM "
						+ "(SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role "
						+ "FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE name = ?";

				if (_log.isDebugEnabled())
					_log.debug("getSingleServerRole query is  " + sql);
				rolePS = getStatement(connection, sql);
				rolePS.setString(1, roleName); //setting the data for role as server level role
				roles = executeStatement(rolePS,true);
			}else{
				b = new StringBuilder();
				b.append("SELECT ? AS database_name, @@servername AS server_name, ? AS database_id, dp.name collate database_default as name, dp.principal_id, dp.owning_principal_id as owning_PID, owner.name collate database_default AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_schema_name collate database_default as default_schema_name," +
						"dp.create_date, dp.modify_date, dp.owning_principal_id, dp.sid," +
						"dp.is_fixed_role FROM ");
				// Identifiers cannot be bound as parameters, so the database name is quoted into
				// the text while the values go through placeholders.
				b.append(Util.quoteNameSQLObject(dbName));
				b.append(".sys.database_principals dp " +
						"LEFT JOIN ");
				b.append(Util.quoteNameSQLObject(dbName));
				b.append(".sys.database_principals owner ON dp.owning_principal_id = owner.principal_id " +
						"WHERE dp.name = ?");
				sql = b.toString();
				rolePS = getStatement(connection, sql);
				String id = hMapDBData.get(dbName);
				// Placeholders bind in text order: database name, the id looked up in hMapDBData,
				// then the role name.
				rolePS.setString(1, dbName);
				rolePS.setString(2, id);
				rolePS.setString(3, roleName);
				
				roles = executeStatement(rolePS,true);
			}

			// Only the first matching row is used; no row means the role does not exist.
			if (!roles.next()){
				throw new ObjectNotFoundException("Login Role " + roleName + " not found on server");
			}

			groupRO = new ResourceObject();
			roleName = roles.getString("name");

			String servername=roles.getString("server_name");
			String dbname= roles.getString("database_name");
			String typedesc= roles.getString("type_desc");

			groupRO.put("name",roleName);
			groupRO.put("native_identity",getNativeIdentityForGroup(roleName, dbname,typedesc));
			groupRO.put("database_name", dbname);
			groupRO.put("type_desc", typedesc);
			groupRO.put("server_name",servername);
			String nativeId = Util.otos(groupRO.getAttribute("native_identity"));
			groupRO.setIdentity(nativeId);
			groupRO.setDisplayName(nativeId);
			
			groupRO.put("database_id",roles.getString("database_id"));
			groupRO.put("principal_id", roles.getString("principal_id"));
			groupRO.setObjectType("group"); 

			// Permissions are fetched only when the schema asks for them.
			if (schema.includePermissions()){
				getPerms(connection, groupRO);
				getDirectPermissions(groupRO);
			}
		} catch (ConnectorException ce) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleServerRole method " + ce);
			throw ce;
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred while getting single serverRole " + e);
			throw new ConnectorException(e);
		} finally {
			JDBCUtil.closeStatement(rolePS);
			JDBCUtil.closeResult(roles);
		}
		return groupRO;
	}

	/**
	 * Looks up one server login by name in master.sys.server_principals and throws
	 * ObjectNotFoundException when it is missing.
	 */
	private ResourceObject getSingleLoginUser(String loginName, Connection connection, branobex.object.Schema schema) 
			throws ConnectorException {
		PreparedStatement userObjPrepStmt = null;
		ResultSet userObjResultSet = null;
		ResourceObject accountResourceObject = null;
		try {
			final String QUERY ="SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id," + "'server' AS principal_type, name collate database_default AS name,"
					+ " principal_id, principal_id AS Login_ID," + "null as owning_principal_id, null as owning_principal_name," + "sid, type_desc collate database_default AS type_desc," + " null as type, create_date," + " modify_date, null as is_fixed_role,"
					+ "null AS default_schema_name,default_database_name collate database_default AS default_database_name," + "  default_language_name collate database_default AS default_language_name," + " name collate database_default AS server_login ," + "is_disabled As is_disabled , type As Login_type,"
					+ "type_desc  As Login_type_desc " + " FROM master.sys.server_principals " + " WHERE name = ?";

			if (_log.isDebugEnabled())
				_log.debug("getSingleLoginUser query is  " + QUERY);

			userObjPrepStmt = getStatement(connection, QUERY);
			userObjPrepStmt.setString(1, loginName);

			userObjResultSet = executeStatement(userObjPrepStmt, true);

			if (userObjResultSet.next()) {
				accountResourceObject = populateAndReturnAccountRO(schema, userObjResultSet, connection);
			} else
				throw new ObjectNotFoundException("Login User " + loginName + " not found on server");
		} catch (ConnectorException ce) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleLoginUser method " + ce);
			throw ce;
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleLoginUser method " + e);
			throw new ConnectorException(e);
		} finally {
			JDBCUtil.closeStatement(userObjPrepStmt);
			JDBCUtil.closeResult(userObjResultSet);
		}
		return accountResourceObject;
	}

	private ResourceObject getSingleDatabaseUser(String dbUser, String dbName, Connection connection, branobex.object.Schema schema) 
			throws ConnectorException, ObjectNotFoundException {
		PreparedStatement userObjPrepStmt = null;
		ResultSet userObjResultSet = null;
		ResourceObject ro = null;
		try {
			useDatabase(dbName, connection);

			StringBuilder b = new StringBuilder();
			b.append(	"SELECT " +
						"dp.create_date, " + "? " + " AS database_id, " +
						" ? AS database_name, " +
						" dp.default_schema_name collate database_default as default_schema_name,  " +
						"dp.is_fixed_role," +
						"sp.principal_id as Login_ID," +
						"sp.is_disabled as Login_is_disabled, " +
						"sp.type as login_type, " +
						" sp.type_desc as login_type_desc, " +
						"dp.modify_date," +
						"dp.name collate database_default AS name, " +
						"dp.principal_id , " +
						"sp.name as server_login, " +
						"@@servername AS server_name," +
						"dp.type ," +
						"dp.owning_principal_id , " +
						"sp.sid , " +
						"dp.type_desc  " +
						"FROM");
						b.append(" ");b.append(Util.quoteNameSQLObject(dbName));b.append(".sys.server_principals sp");
						b.append(" ");
						// The RIGHT JOIN keeps database users with no matching server login; their
						// sp columns, including server_login and Login_ID, come back null.
						b.append("RIGHT JOIN");
						b.append(" ");b.append(Util.quoteNameSQLObject(dbName));b.append(".sys.database_principals dp  ");
						b.append("ON sp.sid = dp.sid  " +
						"LEFT JOIN ");
						b.append(Util.quoteNameSQLObject(dbName));
						b.append(".sys.database_principals owner  ");
						b.append("ON dp.owning_principal_id = owner.principal_id " +
						"WHERE dp.type_desc <> 'DATABASE_ROLE' " +
						" AND dp.type_desc <> 'APPLICATION_ROLE' " +
						" AND dp.name = ? ") ;

			final String QUERY = b.toString();
			if (_log.isDebugEnabled())
				_log.debug("getSingleDatabaseUser query is  " + QUERY);
			userObjPrepStmt = getStatement(connection, QUERY);
			String id = hMapDBData.get(dbName);
			
			userObjPrepStmt = getStatement(connection, QUERY);
			// Binding order follows the select list, where database_id comes before database_name;
			// this is the reverse of the role query.
			userObjPrepStmt.setString(1, id);
			userObjPrepStmt.setString(2, dbName);
			userObjPrepStmt.setString(3, dbUser);
			userObjResultSet = executeStatement(userObjPrepStmt, true);

			// prepare the response
			if (userObjResultSet.next()) {
				ro = new ResourceObject();

				// Replaces the caller's name with the value as stored on the server.
				dbUser = userObjResultSet.getString("name"); 
				// The identity is user@database, for example "jdoe@Sales".
				String fullName = dbUser + "@" + dbName;
				ro.setDisplayName(fullName);
				ro.setIdentity(fullName);
				ro.setAttribute("name", dbUser);
				
				Attributes attrs = attributeBuilder.buildAttributes(schema, userObjResultSet); 
				ro.setAttributes(attrs);
				// native identity is user@DB
				ro.setAttribute("native_identity", fullName);
				String loginname=userObjResultSet.getString("server_login");
				ro.setAttribute("IIQMultiplexIdentity", loginname + "@" + userObjResultSet.getString("server_name"));
				      
				String loginid=userObjResultSet.getString("Login_ID");
				// JDBC column label lookup ignores case, so "Login_type" matches the alias
				// login_type.
				String logintype=userObjResultSet.getString("Login_type");
				String logintypedesc=userObjResultSet.getString("Login_type_desc");
				String disabled=userObjResultSet.getString("Login_is_disabled");
				String databaseName=userObjResultSet.getString("database_name");
			
				ro.put("login_id",loginid);
				ro.put("login_type",logintype);
				ro.put("login_type_desc",logintypedesc);
				ro.put("login_is_disabled",disabled);
				 ro.put("database_name", databaseName);

				// IF GLOBAL ENABLED OR DISABLED
				if (Util.isNotNullOrEmpty(disabled)) {
					if (disabled.equals("1"))
						ro.put("IIQDisabled", new Boolean(true));
				} else {
					// account not disabled
					ro.put("IIQDisabled", new Boolean(false));
				}
				//also add permissions while fetching
				getRoles(connection, ro);
				if (schema.includePermissions()) {
					getPerms(connection, ro);
					getDirectPermissions(ro);
				}
			} else
				throw new ObjectNotFoundException("Database User " + dbUser + " not found in database " + dbName);
		} catch (ObjectNotFoundException ex){ 
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleDatabaseUser method " + ex);
			throw ex;
		}catch (ConnectorException ce) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleDatabaseUser method " + ce);
			throw ce;
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleDatabaseUser method " + e);
			// Other failures are wrapped using only their message.
			throw new ConnectorException(e.getMessage());
		} finally {
			JDBCUtil.closeStatement(userObjPrepStmt);
			JDBCUtil.closeResult(userObjResultSet);
		}
		return ro;
	}

	private ResourceObject buildAccountObject(Schema schema, ResultSet resultSet, Connection conn)
    throws ConnectorException {
		
ResourceObject accountResourceObject = null;
	
	// The flag chooses between the per-login detail queries and the optimized queries.
	if (!isUseOptimizedQueries) { // Normal building of accounts. Uses queries to fetch all details
		accountResourceObject = this.	populateAndReturnAccountRO(schema, resultSet, conn);
	} else { // Runs optimized queries for fetching database users and roles and permissions
		// of a particular login user
		accountResourceObject = this.populateAccountOptimizedQueryRO(schema, resultSet, conn);
	}
	
	return accountResourceObject;
}

	private int accAggCounter;
	private int refreshPreparedStatement;
	private ResourceObject populateAccountOptimizedQueryRO(Schema schema, ResultSet resultSet,
			Connection conn) throws ConnectorException {
		
		String id = getId(schema, resultSet);
		ResourceObject object = new ResourceObject(id, id, "account");
		Attributes attrs = attributeBuilder.buildAttributes(schema, resultSet);
		object.setAttributes(attrs);

		try {
			//database users, roles and permissions of the login user are being aggregated here
			String loginName = resultSet.getString("name");
			ArrayList<String> dbusersList = new ArrayList<String>();
			ArrayList<String> roleList = new ArrayList<String>();
			List<Permission> permissionList = new ArrayList<Permission>();

			// Reads "name" from the schema-built attributes before line 338 sets it, so the schema
			// must supply "name" or the login part of the identity is null.
			object.put("native_identity",
					getNativeIdentityForAccount(
							(String) object.get("name"),
							resultSet.getString("server_name")));
			LoggerUtil.setNativeIdentity(object.get("native_identity")
					.toString());
			object.put("name", resultSet.getString("name"));
			String accountStatus = resultSet
					.getString("is_disabled");
			String loginID = resultSet.getString("Login_ID");
			object.put("database_name",
					resultSet.getString("database_name"));
			
			// Fills the three lists in place with the login's database users, database roles and
			// permissions; server roles and server permissions are appended to them afterwards.
			getDBUsersForLoginUserWithUnion(loginID,conn,schema,dbusersList,roleList,permissionList);
			
			// Only "1" disables; null, empty or any other value counts as enabled.
			if (Util.isNotNullOrEmpty(accountStatus) && accountStatus.equals("1")) { // account disabled
				object.put("IIQDisabled",
						Boolean.TRUE);
			} else {
				// account not disabled
				object.put("IIQDisabled",
						Boolean.FALSE);
			}

			object.setAttribute("DBUser", dbusersList);

			if (_log.isDebugEnabled()) {
				_log.debug(" DB List for loginuser " + loginName + "is "
						+ dbusersList);
			}
			roleList.addAll(getServerRoles(conn,object));
			object.put("roles", roleList);

			// directPermissions is set only when the schema includes permissions.
			if (schema.includePermissions()) {
				getServerPerms(conn, object);
				permissionList.addAll(getDirectPermissions(object));
				object.put("directPermissions", permissionList);
			}
			// database_name is only set while the lookups above run and is removed before return,
			// so the returned account never carries it.
			object.remove("database_name");
			// count aggregated accounts and periodically close the shared prepared statements
			accAggCounter++;
			this.closeUserServerRoleGlobalPreparedStmt();
				
		} catch (ConnectorException sqlExp) {
			throw sqlExp;
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		return object;
		
		}

	private void closeUserServerRoleGlobalPreparedStmt() {
				
				// Runs only when the counter equals the limit exactly, then resets it, so with a
				// limit of 500 the 500th, 1000th and so on account close the shared statements.
				// Since the counter is at least 1 here, a limit of 0 or less never closes them.
				if(accAggCounter == refreshPreparedStatement){
					
					if(this.userServerPermStmt != null || this.getsetServerRolesStmt != null){
						_log.debug("Closing prepared statement userServerPermStmt : " + userServerPermStmt + " AND getsetServerRolesStmt : " + getsetServerRolesStmt);
					}
					JDBCUtil.closeStatement(this.userServerPermStmt);
					JDBCUtil.closeStatement(this.getsetServerRolesStmt);
					
					// Both fields are nulled after closing so a closed statement is never handed
					// out again.
					this.userServerPermStmt = null;
					this.getsetServerRolesStmt = null;
					this.accAggCounter = 0;
				}
			}
}
