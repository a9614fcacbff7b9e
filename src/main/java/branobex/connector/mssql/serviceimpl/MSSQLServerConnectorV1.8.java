package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;

/**
 * Connector for SQL Server that manages logins, database users and role memberships. Database
 * users and roles are written as name@database.
 */
public class MSSQLServerConnectorV1 extends JDBCConnector {

	private static final Log _log = LogFactory.getLog(MSSQLServerConnectorV1.class);

	JDBCConnector.JDBCObjectIterator iterator;
	private HashSet<String> _priviledgedDBList;
	private HashMap<AttributeRequest, Object> _databaseRoleList;
	private String serverName;
	private boolean _databaseRolesFlag;
	private List<String> _returnedPlanList;
	
	/**
	 * @param connection
	 * @param entity
	 * @param roleListHashMap
	 * @param entityType
	 * @throws ConnectorException
	 * To assign roles to a database user with the roles list each role must contain @ symbol before the
	 * database name
	 */
	private void parseRoleList(Connection connection, String entity, HashMap<AttributeRequest, Object> roleListHashMap, String entityType)
			throws ConnectorException {
		if(_log.isDebugEnabled())
		_log.debug("Enter in parseRoleList ");
		
		int delimiterIndex;
		String roleName = null;
		String roleType = null;
		String error = null;
		
		List roleList = null;
		List valueList = new ArrayList();
		AttributeRequest attributeRequestKey = null;
		StringBuilder errorBuilder = new StringBuilder();
		try {
			// Only the part before the first '@' is kept, so "jdoe@Sales" becomes "jdoe".
			if (entity.contains("@")) {
				delimiterIndex = entity.indexOf("@");
				entity = entity.substring(0, delimiterIndex);
			}
			for (Map.Entry entry : roleListHashMap.entrySet()) {
				errorBuilder = new StringBuilder();
				roleList = new ArrayList();
				int addRoleListSize = 0;
				AttributeRequest attributeRequest = (AttributeRequest) entry.getKey();
				attributeRequestKey = attributeRequest;
				Operation opName = attributeRequest.getOperation();
				String operationName = opName.name();
				Object value = entry.getValue();
				if (value instanceof String) {
					roleList.add((String) value);
				} else if (value instanceof List) {
					valueList = (List) value;
					if (!valueList.isEmpty()) {
						for (int i = 0; i < valueList.size(); i++) {
							roleList.add((String) valueList.get(i));
						}
					}
				}
				addRoleListSize = roleList.size();
				for (int i = 0; i < addRoleListSize; i++) {
					errorBuilder = new StringBuilder();
					roleName = (String) roleList.get(i);
					roleType = null;
					if (roleName != null) {
						// Splits at the first '@': "db_owner@Sales" gives role "db_owner" and
						// database "Sales". A role without '@' keeps roleType null and fails in
						// the branch below.
						if (roleName.contains("@")) {
							delimiterIndex = roleName.indexOf("@");
							roleType = roleName.substring(delimiterIndex + 1, roleName.length());
							roleName = roleName.substring(0, delimiterIndex);
						} else
							errorBuilder.append("Role name is wrong,");

						if (roleType != null && roleName != null) {
							// This match is case-sensitive, unlike the database match in
							// getAllDBRolesForSingleDBUser.
							if (entityType.equals(roleType)) {
								// The public role is skipped with a warning, not an error. The
								// continue also skips the error handling at the end of the loop.
								if (roleName.equalsIgnoreCase("public")) {
									ProvisioningResult pr = new ProvisioningResult();
									pr.addWarning("Membership of the public role cannot be changed. ");
									attributeRequestKey.setResult(pr);
									continue;
								} else if (operationName.equalsIgnoreCase("Add")) {
									addRoleToLogin(connection, attributeRequestKey, roleName, entity, roleType);
								} else if (operationName.equalsIgnoreCase("Remove")) {
									removeRoleFromLogin(connection, attributeRequestKey, roleName, entity, roleType);
								}
							} else if (serverName.equals(entityType)) {
								_databaseRoleList = new HashMap<AttributeRequest, Object>();
								_databaseRoleList.put(attributeRequestKey, roleName + "@" + roleType);
								_databaseRolesFlag = true;
								createDBUsersToAssignDatabaseRoles(connection, entity);
							} else {
								errorBuilder.append(" ");
								errorBuilder.append(roleName);
								errorBuilder.append(" is not valid role for account ");
								errorBuilder.append(entity);
								errorBuilder.append(" ");
								// The substring drops the trailing space, so " x is not valid role
								// for account jdoe " loses its last character.
								error = errorBuilder.toString().substring(0, errorBuilder.length() - 1);
								ProvisioningResult provisioningResult = new ProvisioningResult();
								provisioningResult.setStatus("failed");
								provisioningResult.addError(error);
								attributeRequestKey.setResult(provisioningResult);
								continue;
							}
						} else {
							errorBuilder.append(" Either proper name or database not provided for role, name provided is ");
							errorBuilder.append(entity);
							errorBuilder.append(" And database provided is");
							errorBuilder.append(roleType);
							errorBuilder.append(" ");
						}
					} else {
						errorBuilder.append(" valid role is not provided, role provided is ");
						errorBuilder.append(roleName);
						errorBuilder.append(" ");
					}
					// Each role sets its own result on the same request, so a later role's result
					// replaces an earlier one.
					if (!Util.isNothing(errorBuilder.toString())) {
						error = errorBuilder.toString().substring(0, errorBuilder.length() - 1);
						ProvisioningResult provisioningResult = new ProvisioningResult();
						provisioningResult.setStatus("failed");
						provisioningResult.addError(error);
						attributeRequestKey.setResult(provisioningResult);
					}
				}
			}
		} catch (Exception e) {
			if (_log.isDebugEnabled())
				_log.debug("Exception occured.", e);
			errorBuilder.append(e.toString());
			errorBuilder.append(",");
		}
	}

	/**
	 * Create DB Users. <br>
	 * Collects the DBUser attribute requests of an account request and adds, removes or renames
	 * the database users of the login through dbUserOperation.
	 * @param connection
	 * @param object AbstractRequest
	 * @param entityCreated
	 * @param loginType
	 * @throws ConnectorException
	 */
	public void createDBUser(Connection connection, AbstractRequest object, String entityCreated, String loginType)
			throws ConnectorException {
		Operation operation = null;
		AttributeRequest tempAttribute = null;
		List attrRequests = null;
		Object val = null;
		List addroleList = new ArrayList();
		List removeRoleList = new ArrayList();
		List setRoleList = new ArrayList();
		List directAddDbUserList = new ArrayList();
		List addDbUserList = new ArrayList();
		List directSetDbUserList = new ArrayList();
		List setDbUserList = new ArrayList();
		List directRemoveDbUserList = new ArrayList();
		List removeDbUserList = new ArrayList();
		String dbuser = null;
		try {
			attrRequests = object.getAttributeRequests();
			// && binds tighter than ||, so this runs for an "account" type or for any account
			// request.
			if (object.getType() != null && object.getType().equals("account") || object.isAccountRequest()) {
				Iterator iterator = attrRequests.iterator();
				while (iterator.hasNext()) {
					AttributeRequest attrRequest = (AttributeRequest) iterator.next();
					val = attrRequest.getValue();
					operation = attrRequest.getOp();
					// tempAttribute ends up as the last DBUser request, and every result from the
					// calls below is set on it.
					if (val != null && attrRequest.getName().equalsIgnoreCase("DBUser")) {
						tempAttribute = attrRequest;
						if (operation.name().equalsIgnoreCase("Add")) {
							if (val instanceof String) {
								dbuser = (String) val;
								addDbUserList.add(dbuser);
							} else if (val instanceof List) {
								// A list value replaces any earlier list for the same operation.
								// Single strings accumulate instead.
								directAddDbUserList = (List) val;
							}
						}
						if (operation.name().equalsIgnoreCase("Set")) {
							if (val instanceof String) {
								dbuser = (String) val;
								setDbUserList.add(dbuser);
							} else if (val instanceof List) {
								directSetDbUserList = (List) val;
							}
						}
						if (operation.name().equalsIgnoreCase("Remove"))
							if (val instanceof String) {
								dbuser = (String) val;
								removeDbUserList.add(dbuser);
							} else if (val instanceof List) {
								directRemoveDbUserList = (List) val;
							}
					}
				}
				// Users are handled only when loginType equals serverName, ignoring case. The
				// order is always Add, then Remove, then Set.
				if (loginType != null && serverName.equalsIgnoreCase(loginType)) {
					int iCount;
					int directAddDbUserListCount;
					// A list value takes precedence, and single strings collected for the same
					// operation are then not processed.
					if (!Util.isEmpty(directAddDbUserList)) {
						directAddDbUserListCount = directAddDbUserList.size();
						for (iCount = 0; iCount < directAddDbUserListCount; iCount++)
							addroleList.add((String) directAddDbUserList.get(iCount));
						dbUserOperation(connection, addroleList, tempAttribute, entityCreated, Operation.Add);
					} else if (!Util.isEmpty(addDbUserList)) {
						dbUserOperation(connection, addDbUserList, tempAttribute, entityCreated, Operation.Add);
					}
					int directRemoveDbUserListCount;
					if (!Util.isEmpty(directRemoveDbUserList)) {
						directRemoveDbUserListCount = directRemoveDbUserList.size();
						for (iCount = 0; iCount < directRemoveDbUserListCount; iCount++)
							removeRoleList.add((String) directRemoveDbUserList.get(iCount));
						dbUserOperation(connection, removeRoleList, tempAttribute, entityCreated, Operation.Remove);
					} else if (!Util.isEmpty(removeDbUserList)) {
						dbUserOperation(connection, removeDbUserList, tempAttribute, entityCreated, Operation.Remove);
					}
					int directSetDbUserListCount;
					if (!Util.isEmpty(directSetDbUserList)) {
						directSetDbUserListCount = directSetDbUserList.size();
						for (iCount = 0; iCount < directSetDbUserListCount; iCount++)
							setRoleList.add((String) directSetDbUserList.get(iCount));
						dbUserOperation(connection, setRoleList, tempAttribute, entityCreated, Operation.Set);
					} else if (!Util.isEmpty(setDbUserList)) {
						dbUserOperation(connection, setDbUserList, tempAttribute, entityCreated, Operation.Set);
					}
				}
			}
		} catch (Exception exception) {
			if (_log.isDebugEnabled())
				_log.debug("Exception occured.", exception);
			// Any failure is wrapped, and the create step's own message is kept as the reason.
			throw new ConnectorException("User added but roles not added reason is ", exception);
		}
	}

	/**
	 * Performs following operations on Database users.
	 * <br>Add user.
	 * <br>Change user name
	 * <br>Delete user.
	 * <br><br>Each database user is given as name@database. The operation is performed only on databases
	 * which are present in the privileged database list, otherwise an error is put on the attribute request.
	 * <br>If database roles are to be assigned and the database user already exists, the roles are
	 * still assigned to that user.
	 * @param connection
	 * @param databaseUserList List of database users
	 * @param attributeRequest
	 * @param serverLogin login name
	 * @param operationName Operation to perform of DB user.
	 * @throws ConnectorException
	 */
	public void dbUserOperation(Connection connection, List<String> databaseUserList, AttributeRequest attributeRequest, String serverLogin,
			Operation operationName) throws ConnectorException {
		int delimiterIndex;
		PreparedStatement dbUserOperationStatement = null;
		PreparedStatement checkDBUserStatement = null;
		String dbuserName = null;
		String database_name = null;
		StringBuffer dbUserOperationQuery = null;
		StringBuffer error = new StringBuffer();
		String tempName = null;
		ResultSet checkDBUserResult = null;
		HashMap databaseRoleMap = null;
		if (!Util.isEmpty(databaseUserList)) {
			try {
				int databaseUserListCount = databaseUserList.size();
				for (int i = 0; i < databaseUserListCount; i++) {
					dbuserName = (String) databaseUserList.get(i);
					tempName = dbuserName;
					// "jdoe@Sales" gives user "jdoe" and database "Sales".
					if (dbuserName.contains("@")) {
						delimiterIndex = dbuserName.indexOf("@");
						database_name = dbuserName.substring(delimiterIndex + 1, dbuserName.length());
						dbuserName = dbuserName.substring(0, delimiterIndex);
					} else {
						error.append("User name or database name is wrong,");
					}
					// Membership in the privileged list is an exact, case-sensitive match.
					List databaseList = new ArrayList(_priviledgedDBList);
					if(_log.isDebugEnabled())
					_log.debug("Database list: " + databaseList);
					// Perform operation only on databases of the privileged database list
					if (database_name != null && databaseList.contains(database_name)) { 
						// If switching database fails, the error is recorded but the statement
						// below is still attempted.
						try {
							useDatabase(database_name, connection);
						} catch (ConnectorException e) {
							if (_log.isDebugEnabled())
								_log.debug("Exception occured.", e);
							error.append(e.toString());
							error.append(",");
						}
						try {
							databaseRoleMap = new HashMap();
							dbUserOperationQuery = new StringBuffer();
							if (operationName.toString().equals("Set")) {
								String oldDBuserName = null;
								// Set finds the user already mapped to the login by SID. The login
								// is bound as a parameter, and the database name is quoted.
								String checkuser = "SELECT NAME FROM " + Util.quoteNameSQLObject(database_name) + ".sys.database_principals DP WHERE "
										+ "DP.SID =(SELECT SID  FROM " + "[" + "master" + "].sys.server_principals SP WHERE SP.NAME = ? ) ";
								checkDBUserStatement = connection.prepareStatement(checkuser);
								checkDBUserStatement.setString(1, serverLogin);
								checkDBUserResult = checkDBUserStatement.executeQuery();
								// If a user exists it is renamed, otherwise one is created, so
								// after Set the login has a user with the requested name.
								if (checkDBUserResult.next()) {
									oldDBuserName = checkDBUserResult.getString("NAME");
									dbUserOperationQuery.append("ALTER USER ");
									dbUserOperationQuery.append(Util.quoteNameSQLObject(oldDBuserName));
									dbUserOperationQuery.append(" WITH NAME = ");
									dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
								} else {
									dbUserOperationQuery.append("CREATE USER ");
									dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
									dbUserOperationQuery.append(" FOR LOGIN ");
									dbUserOperationQuery.append(Util.quoteNameSQLObject(serverLogin));
								}
							} else if (operationName.toString().equals("Add")) {
								//If roles flag set to true create user of all roles of same database and assign roles to user
								if (_databaseRolesFlag) {
									databaseRoleMap = getAllDBRolesForSingleDBUser(database_name);
									// If no requested role belongs to this database, the query
									// stays empty and nothing runs for this entry.
									if (!Util.isEmpty(databaseRoleMap)) {
										dbUserOperationQuery.append("CREATE USER ");
										dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
										dbUserOperationQuery.append(" FOR LOGIN ");
										dbUserOperationQuery.append(Util.quoteNameSQLObject(serverLogin));
									} else {
										error.append("Invalid Database user account ");
										error.append(tempName);
										error.append(" for provided Database Roles,");
									}
								} else {
									dbUserOperationQuery.append("CREATE USER ");
									dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
									dbUserOperationQuery.append(" FOR LOGIN ");
									dbUserOperationQuery.append(Util.quoteNameSQLObject(serverLogin));
								}
							} else if (operationName.toString().equals("Remove")) {
								dbUserOperationQuery.append("DROP USER ");
								dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
							}
							if (_log.isDebugEnabled())
								_log.debug("Query to perform DB user operation is : " + dbUserOperationQuery);
							// An empty query means no statement is executed and no roles are
							// assigned.
							if (!Util.isEmpty(dbUserOperationQuery.toString())) {
								dbUserOperationStatement = getStatement(connection, dbUserOperationQuery.toString());
								executeStatement(dbUserOperationStatement, false);
								// The full name@database string is recorded, not just the user
								// name.
								if (operationName.toString().equalsIgnoreCase("Add"))
									_returnedPlanList.add(tempName);
								// database_name is passed as the entity type, so in parseRoleList
								// roles for this database take the add/remove path.
								if (!Util.isEmpty(databaseRoleMap))
									parseRoleList(connection, dbuserName, databaseRoleMap, database_name); // Assign roles to DB User
							}
						} catch (ConnectorException exception) {
							if (_log.isDebugEnabled())
								_log.debug("Exception occured.", exception);
							// An "already exists" failure counts as success only when roles are
							// being assigned and a query was built. The existing user then still
							// gets the roles.
							if (!exception.toString().contains("already exists in the current database") || !_databaseRolesFlag
									|| Util.isEmpty(dbUserOperationQuery.toString())) {
								error.append(exception.toString());
								error.append(",");
							} else {
								if (operationName.toString().equalsIgnoreCase("Add"))
									_returnedPlanList.add(tempName);
								if (!Util.isEmpty(databaseRoleMap))
									parseRoleList(connection, dbuserName, databaseRoleMap, database_name);
							}
						}
					} else {
						error.append(
								" Either database name is not provided in include database list or database name is invalid ,");
					}
				}
			} catch (Exception e) {
				if (_log.isDebugEnabled())
					_log.debug("Exception occured.", e);
				error.append(" Adding ");
				error.append(tempName);
				error.append(" with invalid database ");
			} finally {
				JDBCUtil.closeStatement(dbUserOperationStatement);
				JDBCUtil.closeStatement(checkDBUserStatement);
				JDBCUtil.closeResult(checkDBUserResult);
				// Errors are joined with ',' and the last character is cut off. A result is set
				// only when there is an error, so success leaves the request's result as it was.
				if (!Util.isNothing(error.toString())) {
					String errorMessage = error.substring(0, error.length() - 1);
					ProvisioningResult pr = new ProvisioningResult();
					pr.setStatus("failed");
					pr.addError(errorMessage);
					attributeRequest.setResult(pr);
				}
			}
		}
	}

	/**
	 * @param database_name
	 * @return map of attribute requests to the roles of the given database.
	 * @throws ConnectorException
	 * This method returns the roles of the same database, which is provided in roles
	 */
	private HashMap<AttributeRequest, Object> getAllDBRolesForSingleDBUser(String database_name)
			throws ConnectorException {
		  if(_log.isDebugEnabled())
		  _log.debug("Enter in getAllDBRolesForSingleDBUser ");
		 
		HashMap databaseRoleMap = new HashMap<AttributeRequest, Object>();
		HashMap tempDBRoleList = new HashMap<AttributeRequest, Object>();
		int delimiterIndex;
		String roleType = null;
		// The loop iterates over a copy so that removing entries from _databaseRoleList below does
		// not disturb it.
		tempDBRoleList.putAll(_databaseRoleList);
		Iterator databaseRoles = tempDBRoleList.entrySet().iterator();
		while (databaseRoles.hasNext()) {
			Map.Entry dbRole = (Map.Entry) databaseRoles.next();
			Object roleName = dbRole.getValue();
			if (roleName instanceof String) {
				String tempRoleName = roleName.toString();
				if (tempRoleName.contains("@")) {
					delimiterIndex = tempRoleName.indexOf("@");
					roleType = tempRoleName.substring(delimiterIndex + 1, tempRoleName.length());
				}
				// The database part is compared ignoring case.
				if (roleType.equalsIgnoreCase(database_name)) {
					databaseRoleMap.put((AttributeRequest) dbRole.getKey(), roleName);
					// A matched String role is taken out of the shared list, so a user on another
					// database will not pick it up.
					_databaseRoleList.remove(dbRole.getKey());
					if(_log.isDebugEnabled())
					_log.debug("Removed Role from DB Role list  " + databaseRoleMap);
				}
			}

			// For a list value, the whole list is stored under its request if any element matches.
			// It is not removed from _databaseRoleList.
			if (roleName instanceof List) {
				List roleNameList = (List) roleName;
				Iterator iterator = roleNameList.iterator();
				while (iterator.hasNext()) {
					String tempRoleName = (String) iterator.next();
					if (tempRoleName.contains("@")) {
						delimiterIndex = tempRoleName.indexOf("@");
						roleType = tempRoleName.substring(delimiterIndex + 1, tempRoleName.length());
					}
					if (roleType.equalsIgnoreCase(database_name))
						databaseRoleMap.put((AttributeRequest) dbRole.getKey(), roleName);
				}
			}

		}
		return databaseRoleMap;
	}

}
