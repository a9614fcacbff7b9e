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
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;

public class MSSQLServerConnectorV2 extends JDBCConnector {

	private static final Log _log = LogFactory
			.getLog(MSSQLServerConnectorV2.class);

	JDBCObjectIterator iterator;

	/**
	 * Databases whose users are deleted together with the login
	 */
	private HashSet<String> _priviledgedDBList;

	/**
	 * Database server name
	 */
	private String serverName;
	
	private Connection _connection;
	
	HashMap<String, ProvisioningPlan.AttributeRequest> _planReqValueMapping;

	/**
	 * This method lists all of the database users associated with the server
	 * login. The list gets grouped into two list, list to be deleted and list
	 * to be left unchanged.
	 * 
	 * @param user
	 * @param excludedDBUsersList
	 * @param usersTobeDeletedList
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private void getDBUsersForLogin(String user,
			HashSet<String> excludedDBUsersList, List<String> usersTobeDeletedList)
			throws ConnectorException, SQLException {

		PreparedStatement stmtLoginUser = null;
		ResultSet result = null;

		try {

			StringBuilder dbQuery = new StringBuilder();

			// The login name is bound as a parameter and handed to sp_executesql as @name, so it
			// is never spliced into the dynamic SQL text.
			dbQuery.append("DECLARE @name SYSNAME = ?;");
			dbQuery.append("\n");
			dbQuery.append("DECLARE @sql NVARCHAR(MAX) = N'';");
			dbQuery.append("\n");
			// This builds one UNION ALL branch per database. REPLACE doubles any quote in the
			// database name for the string literal, and QUOTENAME brackets it for the three-part
			// name.
			dbQuery.append("SELECT @sql += N'UNION ALL SELECT N''' + REPLACE(name,'''','''''') + ''' AS DBName,");
			// Forcing database_default collation lets the UNION ALL combine rows from databases
			// that use different collations.
			dbQuery.append("dp.name collate database_default UserName ");
			dbQuery.append("FROM sys.server_principals AS sp ");
			dbQuery.append("JOIN ' + QUOTENAME(name) + '.sys.database_principals AS dp ");
			dbQuery.append("ON sp.sid = dp.sid ");
			dbQuery.append("WHERE sp.name = @name '");
			// Only databases with state 0 (ONLINE) are queried, because the per-database catalog
			// views of other databases cannot be read.
			dbQuery.append("FROM sys.databases WHERE [state] = 0;");
			dbQuery.append("\n");
			// This strips the leading "UNION ALL" (9 characters) from the first branch so the
			// batch is valid SQL.
			dbQuery.append("SET @sql = STUFF(@sql, 1, 9, N'');");
			dbQuery.append("\n");
			dbQuery.append("EXEC master.sys.sp_executesql @sql, N'@name SYSNAME', @name;");			
			
			stmtLoginUser = getStatement(_connection, dbQuery.toString());

			stmtLoginUser.setNString(1, user);
			result = executeStatement(stmtLoginUser,false);
			String userName;
			String databaseName;
			if (result != null) {
				while (result.next()) {

					userName = result.getString("UserName");
					databaseName = result.getString("DBName");

					// Rows with an empty database name are dropped. The name is trimmed before the
					// lookup in _priviledgedDBList.
					if (Util.isNotNullOrEmpty(databaseName)) {

						databaseName = databaseName.trim();
						if (_priviledgedDBList.contains(databaseName)) {

							// Entries use the form "user@database". Privileged databases go to the
							// delete list and all others to the excluded list.
							usersTobeDeletedList.add(userName + "@"
									+ databaseName);

						} else {
							excludedDBUsersList.add(userName + "@" + databaseName);
						}
					}

				}
			}
		} catch (SQLException e) {

			if (_log.isErrorEnabled()) {
				_log.error("Exception while getting database users associated with Login account.", e);
			}
			throw new ConnectorException(e.getMessage(), e);

		} finally {
			closeStatement(stmtLoginUser);
			closeResult(result);
		}

	}

	/**
	 * Handles the create action for an account: creates the login and then
	 * its database users.
	 * 
	 * @param accountReq
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private boolean handleAccountCreateRequest(ProvisioningPlan.AccountRequest accountReq)
			throws ConnectorException, SQLException {

		boolean isCreateDbUsersReq = Boolean.valueOf(false);
		// The login is created first because the database users are then created for it. Only the
		// result of the database-user step is returned.
		isCreateDbUsersReq = handleCreateLoginRequest(accountReq);
		isCreateDbUsersReq = handleCreateDBusersRequest(accountReq);
		return isCreateDbUsersReq;
	}

	/**
	 * Handles server and database role assignments.
	 * 
	 * @param accountReq
	 * @throws ConnectorException
	 */
	private void handleGroupAssignments(ProvisioningPlan.AccountRequest accountReq)
			throws ConnectorException {


		Map<String, String> delimitedString = splitDelimitedString(accountReq
				.getNativeIdentity());
		String loginName = Util.otos(delimitedString.get("user_name"));

		Map<String, Object> rolesMapByOperation = getRolesByOperation(accountReq);
		// Additions run before removals for the same request.
		addRoles(loginName, (Map<String, Object>) rolesMapByOperation);
		removeRoles(loginName, (Map<String, Object>) rolesMapByOperation);

	}

	private void addRoles(String loginName, Map<String, Object> rolesMapByOperation)
			throws ConnectorException {

		List<String> roleAddList = (List<String>) Util.otol(
				rolesMapByOperation.get("roleAddList"));

		if (!Util.isEmpty(roleAddList)) {

			Map<String, Object> rolesMap = getRolesByType( roleAddList);

			if (rolesMap.get("server_roles") != null) {

				addServerRoles( loginName,(List<String>) Util.otol(
						rolesMap.get("server_roles")));
			}

			if (rolesMap.get("database_roles") != null) {

				addDatabaseRoles(loginName, (List<String>) Util.otol(
						rolesMap.get("database_roles")));
			}
		}

	}

	/**
	 * This method revoke roles to the login or database user.
	 * 
	 * @param loginName
	 * @param planReqVO
	 * @throws ConnectorException
	 */
	private void removeRoles(
			String loginName,
			Map<String, Object> planReqVO)
					throws ConnectorException {

		List<String> roleRemoveList = (List<String>) Util.otol(planReqVO.get("roleRemoveList"));

		if (!Util.isEmpty(roleRemoveList)) {

			Map<String, Object> rolesMap = getRolesByType(roleRemoveList);

			if (rolesMap.get("server_roles") != null) {

				removeServerRoles(loginName,(List<String>)Util.otol(rolesMap.get("server_roles")));
			}

			if (rolesMap.get("database_roles") != null) {

				removeDatabaseRoles(loginName,(List<String>) Util.otol(rolesMap.get("database_roles")));
			}
		}

	}

	/**
	 * This method segregates Login roles and Database roles
	 * 
	 * @param roleList
	 * @return map with the server roles and the database roles
	 * @throws ConnectorException
	 */
	private HashMap<String, Object> getRolesByType(List<String> roleList)
			throws ConnectorException {
		

		if (_log.isDebugEnabled()) {
			_log.debug("Enter in getRolesByType: " + roleList);
		}

		
		HashMap<String, Object> rolesMap = new HashMap<String, Object>();
		List<String> server_roles = new ArrayList<String>();
		List<String> database_roles = new ArrayList<String>();

		Map<String, String> delimitedString;
		String roleName;
		String database_name;

		for (String role : roleList) {

			delimitedString = splitDelimitedString(role);

			roleName = Util.otos(delimitedString.get("user_name"));
			database_name = Util.otos(delimitedString.get("server_name"));

			// A role counts as a database role only when its "server_name" part is non-empty and
			// differs from serverName, ignoring case. Anything else is treated as a server role.
			// serverName must be non-null here.
			if (!(serverName.equalsIgnoreCase(database_name))
					&& !(Util.isNullOrEmpty(database_name))) {

				// Database roles keep the full string, because it is split again later and also
				// serves as the error key. Server roles keep only the bare name.
				database_roles.add(role);

			} else {
				server_roles.add(roleName);
			}

		}
		// Both keys are always set, possibly with empty lists.
		rolesMap.put("server_roles", server_roles);
		rolesMap.put("database_roles", database_roles);


		return rolesMap;

	}

	/**
	 * This method add the server roles to the login user.
	 * 
	 * @param login_name
	 * @param server_role_list
	 * @throws ConnectorException
	 */
	private void addServerRoles(String login_name, List<String> server_role_list)
			throws ConnectorException {



		String role_name;
		String addRoleQuery = null;


		// sp_addsrvrolemember takes the login first and then the role, matching the bind order in
		// executeRequest.
		addRoleQuery = "sp_addsrvrolemember ?,? ";

		for (Iterator<String> iterator = server_role_list.iterator(); iterator
				.hasNext();) {

			role_name = iterator.next();

			try {

				if (_log.isDebugEnabled()) {
					_log.debug("Query to add server role to login user is " + addRoleQuery);
				}
				executeRequest(addRoleQuery, login_name, role_name);

			} catch (Exception e) {

				if (_log.isErrorEnabled()) {
					_log.error("Exception occurred while adding server role: " + role_name + " Reason: "
							+ e.getMessage());
				}
				String errorMessage = "Unable to provision server role- " + role_name + " Reason: " + e.getMessage();
				// A failure is recorded against "role@serverName" and the loop continues with the
				// next role, so one bad role does not stop the others.
				setAttributeLevelErrors(
						role_name + "@" + serverName, errorMessage);
			}

		}


	}

	/**
	 * This method is used to log specific attribute failure
	 * 
	 * @param attrReqKey
	 * @param errorMessage
	 */
	void setAttributeLevelErrors(String attrReqKey, String errorMessage) {


		// Errors are attached only when the key exists in _planReqValueMapping. Otherwise they
		// appear only in the log. The first error creates a failed result, and later errors are
		// appended to it.
		ProvisioningPlan.AttributeRequest req = _planReqValueMapping.get(attrReqKey);
		if (req != null) {
			if (req.getResult() == null) {
				ProvisioningResult presult = new ProvisioningResult();
				presult.setStatus("failed");
				presult.addError(errorMessage);
				req.setResult(presult);
			} else {
				req.getResult().addError(errorMessage);
			}
		}


	}
	
	
	void executeRequest(String query,String loginName, String roleName) throws Exception {


	    PreparedStatement statement = null;
	    
	    try {
	      statement = getStatement(_connection,query);
	      statement.setString(1, loginName);
	      statement.setString(2, roleName);
	      
	      executeStatement(statement,false);
	    
	    } catch (Exception e) {
	    	
			// The exception is rethrown unchanged so the caller records it per role. The statement
			// is still closed in the finally block.
			throw e;
			
		}finally {
			JDBCUtil.closeStatement(statement);
		}

	}



	/**
	 * This method revokes the server roles from login user.
	 * 
	 * @param login_name
	 * @param serverRoleList
	 * @throws ConnectorException
	 */
	private void removeServerRoles(String login_name, List<String> serverRoleList)
			throws ConnectorException {



		String removeRoleQuery = null;
		String role_name;

		for (Iterator<String> iterator = serverRoleList.iterator(); iterator
				.hasNext();) {

			role_name = iterator.next();

			try {

				removeRoleQuery = "sp_dropsrvrolemember @loginame = ?, @rolename =?";

				if (_log.isDebugEnabled()) {
					_log.debug("Query to remove server role from login user is  "
							+ removeRoleQuery);
				}

				executeRequest(removeRoleQuery,login_name, role_name);

			} catch (Exception e) {

				if (_log.isErrorEnabled()) {
					_log.error("Exception occurred while removing server role: "
							+ role_name + " Reason: " + e.getMessage());
				}
				String errorMessage = "Unable to provision server role- "
						+ role_name + " Reason: " + e.getMessage();
				setAttributeLevelErrors(
						role_name + "@" + serverName, errorMessage);
			}
		}



	}

	/**
	 * This method is assigns the database roles to database user with each
	 * provisioning request.
	 * 
	 * @param login_name
	 * @param database_role_list
	 * @throws ConnectorException
	 */
	private void addDatabaseRoles(String login_name,
			List<String> database_role_list) throws ConnectorException {

		boolean isDatabaseUserExist;

		// sp_addrolemember takes the role name first and then the member name.
		String addRoleQuery = "sp_addrolemember ? ,?";
		String db_user;

		PreparedStatement statement = null;
		String database_name;
		String role_name;
		String db_role_name;
		Map<String, String> delimitedString;

		if (_log.isDebugEnabled()) {
			_log.debug("Query to add database role to login user is " + addRoleQuery);
		}

		for (Iterator<String> iterator = database_role_list.iterator(); iterator
				.hasNext();) {

			role_name = iterator.next();

			delimitedString = splitDelimitedString(role_name);
			db_role_name = Util.otos(delimitedString.get("user_name"));
			database_name = Util.otos(delimitedString.get("server_name"));

			// Roles with no database part, or whose database is not included, are skipped without
			// any error being recorded.
			if (Util.isNotNullOrEmpty(database_name)
					&& isIncludedDatabase(database_name)) {

				try {
							
						// The database is switched before preparing the statement because
						// sp_addrolemember acts on the current database.
						useDatabase(database_name, _connection);	
					statement = getStatement(_connection, addRoleQuery);
					statement.setString(1, db_role_name);
		
					db_user = getDBUserName(login_name, database_name);
		
					if (Util.isNotNullOrEmpty(db_user)) {
		
						isDatabaseUserExist = Boolean.valueOf(true);
		
						statement.setString(2, db_user);
		
					} else {
		
						isDatabaseUserExist = Boolean.valueOf(false);
		
					}
		
					// When no database user maps to the login, one is created from a
					// "login@database" entry. The login name is then used as the member name.
					if (!isDatabaseUserExist) {
		
						// create the missing database user for the login first
						List<String> dbUserList = new ArrayList<String>();
						dbUserList.add(login_name + "@" + database_name);
						processCreateDBUserRequest(login_name, dbUserList);
		
						statement.setString(2, login_name);
		
					}
					executeStatement(statement,false);

				} catch (Exception e) {
					

					if (_log.isErrorEnabled()) {
						_log.error("Exception occurred while assigning database role: "
								+ role_name + " Reason: " + e.getMessage());
					}
					String errorMessage = "Unable to provision database role- "
							+ role_name + " Reason: " + e.getMessage();
					// The error key is the full role string, not "role@serverName" as it is for
					// server roles.
					setAttributeLevelErrors(role_name, errorMessage);

				}finally{
					
					// The statement is closed on every iteration, since a new one is prepared for
					// each role.
					JDBCUtil.closeStatement(statement);
				}

			}

		}

	}

	/**
	 * This method revokes roles from database user.
	 * 
	 * @param login_name
	 * @param database_role_list
	 * @throws ConnectorException
	 */
	private void removeDatabaseRoles(String login_name,
			List<String> database_role_list) throws ConnectorException {

		String dropRoleQuery = null;
		PreparedStatement statement = null;

		String role_name;
		String db_user;

		
		String db_role_name;
		String databaseName;
		Map<String, String> delimitedString;

		// sp_droprolemember takes @rolename first and then @membername.
		dropRoleQuery = "sp_droprolemember  @rolename =?, @membername =? ";

		if (_log.isDebugEnabled()) {
			_log.debug("Query to remove database role from login user is: " + dropRoleQuery);
		}

		for (Iterator<String> iterator = database_role_list.iterator(); iterator
				.hasNext();) {

			role_name = iterator.next();

			delimitedString = splitDelimitedString(role_name);
			db_role_name = Util.otos(delimitedString.get("user_name"));
			databaseName = Util.otos(delimitedString.get("server_name"));

			// This skips roles with a null database part or a database that is not included.
			if (databaseName == null || !(isIncludedDatabase(databaseName))) {
				continue;
			}

			try {
				
					useDatabase(databaseName, _connection);
					statement = getStatement(_connection, dropRoleQuery);
				

					statement.setString(1, db_role_name);

					db_user = getDBUserName(login_name, databaseName);

					if (Util.isNotNullOrEmpty(db_user)) {
						statement.setString(2, db_user);
					} else {
						// Unlike the add path, removal never creates a database user. A missing
						// user is recorded as an error for this role.
						throw new ConnectorException(
								"Database user does not exists for role provisioning.");
					}

					executeStatement(statement,false);

				} catch (Exception e) {

						
					if (_log.isErrorEnabled()) {
						_log.error("Exception occurred while removing database role: "
								+ role_name + " Reason: " + e.getMessage());
					}

					String errorMessage = "Unable to provision remove database role- "
							+ role_name + " Reason: " + e.getMessage();
		
					setAttributeLevelErrors(role_name, errorMessage);
		
		
				}finally {
					
					JDBCUtil.closeStatement(statement);
				}
		}

	}


}
