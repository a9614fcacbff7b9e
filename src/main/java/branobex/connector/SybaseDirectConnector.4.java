package branobex.connector;

import connector.common.Util;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.logging.Log;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;

/**
 * Direct Sybase Connector.
 * 
 */

public class SybaseDirectConnector extends JDBCConnector {

	/**
	 * Enum containing Logical Entity types can be handle by connector.
	 */
	enum EntityType {
		UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER, SINGLELOGINUSER, SINGLEDATABASEUSER, SINGLEDBGROUP, SINGLEROLE, ALIAS, UNIONLOGINUSER, UNIONALIAS
	};

	/**
	 * Shared by every instance of the connector because it is static. addAliasToUser acts on an
	 * alias only while this holds ALIASUSER.
	 */
	static private EntityType _type;

	/**
	 * Kind of object a managed-system name is parsed as by getManagedSystemName; ACCOUNT and ALIAS
	 * are the ones used here.
	 */
	enum ObjectType {
		UNKNOWN, ACCOUNT, GROUP, DATABASE_GROUP, ALIAS
	};

	private static Log log;

	

	

	/**
	 * Provision all logical entities (DB_Users, DB_Groups, Roles and Alias).
	 * 
	 * 
	 * @param attrsList
	 *            - login user attribute map.
	 * @param nativeIdentity
	 *            - Login user name.
	 * @param hroleMap
	 *            - Role maps by operation.
	 * @param hdbUsersList
	 *            - DB_User lists by operation.
	 * @param hMap_dbGroups
	 *            - DB_Group maps by operation.
	 * @param hMap_aliases
	 *            - Alias maps by operation.
	 * @param connection
	 *            - Binds the connection to server.
	 * @param multimap_attrReq
	 *            - multimap of the attribute requests.
	 * @param forAccounts
	 *            - passed on to DB user creation.
	 * @throws Exception
	 */

	@SuppressWarnings("unchecked")
	public void handleRolesAndDBUserList(Map<String, Object> attrsList,
			String nativeIdentity,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hroleMap,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, List<String>>> hdbUsersList,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_aliases,
			Connection connection, MultiMap multimap_attrReq, boolean forAccounts)
			throws Exception {
		// Each of the maps below is keyed by "Add", "Set" or "Remove", and each inner map is keyed
		// by the attribute request, so errors go back to the right request. hdbUsersList and
		// hMap_dbGroups are dereferenced without a null check, so callers must pass them non-null.
		String removeDB = null;
		Iterator iter = null;

		// Provision the Roles.
		if (!Util.isEmpty(hroleMap)) {
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddRoleMap = hroleMap
					.get("Add");
			HashMap<ProvisioningPlan.AttributeRequest, Object> setRoleMap = hroleMap
					.get("Set");
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempRemoveRoleMap = hroleMap
					.get("Remove");

			if (!Util.isEmpty(tempAddRoleMap))
				addRemoveRolesToUser(tempAddRoleMap, connection, nativeIdentity,
						true);
			if (!Util.isEmpty(tempRemoveRoleMap))
				addRemoveRolesToUser(tempRemoveRoleMap, connection,
						nativeIdentity, false);
		}

		// Provision DB_Users.
		HashMap hMap = hdbUsersList.get("Set");
		if (!Util.isEmpty(hMap)) {

			iter = hMap.keySet().iterator();
			while (iter.hasNext()) {
				ProvisioningPlan.AttributeRequest key = (ProvisioningPlan.AttributeRequest) iter.next();
				List setDbUserList = (List) hMap.get(key);
				ArrayList aliasList = new ArrayList();
				if (!Util.isEmpty(setDbUserList)) {
					List serverList = getDBUsersConnectedtoLoginUser(
							nativeIdentity, connection,
							(ArrayList) setDbUserList, aliasList);

					// Reconcile the requested databases against the server. temp1 is requested
					// minus existing and gets created; temp2 is existing minus requested and gets
					// dropped. With requested [db1, db2] and server [db2, db3], temp1 is [db1] and
					// temp2 is [db3].
					List temp1 = new ArrayList();
					List temp2 = new ArrayList();
					temp1.addAll(setDbUserList);
					temp2.addAll(serverList);

					temp1.removeAll(serverList);
					temp2.removeAll(setDbUserList);

					if (log.isDebugEnabled())
						log.debug("temp1 list  is  " + temp1);
					if (log.isDebugEnabled())
						log.debug("temp2 list  is  " + temp2);

					// Drops run before creates, so a database that leaves the list is gone before
					// new users are added.
					if (temp2 != null && !temp2.isEmpty()) {
						// Remove the users
						removeDbUserFromList(temp2, nativeIdentity, connection,
								key);
					}
					if (temp1 != null && !temp1.isEmpty()) {

						// create the User
						createDBUserwithList(attrsList, temp1, nativeIdentity,
								connection, key, hMap_dbGroups,
								multimap_attrReq, forAccounts);
					}	
										
				} 
			}
		}
		
		// DB Group Provisioning.
		// remove from the server.

		HashMap hDeleteMap = hMap_dbGroups.get("Remove");
		// Group removals run before alias handling. addAliasToUser refuses an alias in a database
		// where the login already has a database user, so dropping users first lets an alias take
		// their place.
		if (!Util.isEmpty(hDeleteMap)) {
			iter = hDeleteMap.keySet().iterator();

			while (iter.hasNext()) {
				ProvisioningPlan.AttributeRequest key = (ProvisioningPlan.AttributeRequest) iter.next();
				Object removeDbUserObject = hDeleteMap.get(key);
				if (removeDbUserObject != null) {

					if (removeDbUserObject instanceof List) {
						List removeDbGroupList = (List) removeDbUserObject;
						if (!Util.isEmpty(removeDbGroupList)) {
							removeDbUserFromList(removeDbGroupList,
									nativeIdentity, connection, key);
						}

					} else if (removeDbUserObject instanceof String) {

						// A single String value is a managed-system name. The database part is
						// parsed out, and the login's database user there is looked up and
						// deleted.
						removeDB = (String) removeDbUserObject;

						StringBuffer dbName = new StringBuffer();
						getManagedSystemName(removeDB, dbName,
								ObjectType.ACCOUNT);
						String dbUserName = getSingleDatabaseDBUsersForLoginUser(
								nativeIdentity, dbName.toString(), connection);
						deleteDBUser(dbUserName, dbName.toString(), connection,
								true);
					}

				}
			}
		}
		
		// Aliases are removed before they are added, and both happen before database users are
		// created on Add. A user created first would block the alias in that database.
		if (!Util.isEmpty(hMap_aliases)) {
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddAliasMap = hMap_aliases
					.get("Add");
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempRemoveAliasMap = hMap_aliases
					.get("Remove");
			
			if (!Util.isEmpty(tempRemoveAliasMap))
				addRemoveAliasesToUser(tempRemoveAliasMap, connection,
						nativeIdentity, false, multimap_attrReq);
			if (!Util.isEmpty(tempAddAliasMap))
				addRemoveAliasesToUser(tempAddAliasMap, connection,
						nativeIdentity, true, multimap_attrReq);

		}
		
		// Provision DB_Users On Add.
		HashMap addhMap = hdbUsersList.get("Add");
		// Database users created on Add also receive the group maps, so createDBUserwithList can
		// assign groups in the same pass.
		if (!Util.isEmpty(addhMap)) {

			iter = addhMap.keySet().iterator();
			while (iter.hasNext()) {
				ProvisioningPlan.AttributeRequest key = (ProvisioningPlan.AttributeRequest) iter.next();

				List addDbUserList = (List) addhMap.get(key);

				if (!Util.isEmpty(addDbUserList)) {
					// Create all user
					createDBUserwithList(attrsList, addDbUserList,
							nativeIdentity, connection, key, hMap_dbGroups,
							multimap_attrReq, forAccounts);
				}
			}
		}
		
		HashMap addMap = hMap_dbGroups.get("Add");
		if (!Util.isEmpty(addMap)) {
			iter = addMap.keySet().iterator();
			List addDbUserList= new ArrayList();

			while (iter.hasNext()) {
				ProvisioningPlan.AttributeRequest key = (ProvisioningPlan.AttributeRequest) iter.next();

				Object removeDbUserObject = addMap.get(key);
				if (removeDbUserObject != null) {

					if (removeDbUserObject instanceof List) {
						 addDbUserList = (List) removeDbUserObject;
						if (!Util.isEmpty(addDbUserList)) {
							createDBUserwithList(attrsList, addDbUserList,
								nativeIdentity, connection, key, hMap_dbGroups,
								multimap_attrReq, forAccounts);
						}

					} else if (removeDbUserObject instanceof String) {
						
						String addDB = (String) removeDbUserObject;
						if(Util.isNotNullOrEmpty(addDB)){
							addDbUserList.add(addDB);
							createDBUserwithList(attrsList, addDbUserList,
									nativeIdentity, connection, key, hMap_dbGroups,
									multimap_attrReq, forAccounts);
						}
					}
                  }
				}	
			}

	}

	/**
	 * 
	 * Provision roles, aliases and DB_Groups of the login user.
	 * 
	 * 
	 * @param userName
	 *            - login user attribute map.
	 * @param nativeIdentity
	 *            - Login user name.
	 * @param hroleMap
	 * @param hMap_dbGroups
	 * @param hMap_aliases
	 * @param connection
	 * @param multimap_attrReq
	 * @param forAccounts
	 * @throws Exception
	 */
	public void handleDbUserGroup(
			Map<String, Object> userName,
			String nativeIdentity,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hroleMap,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_aliases,
			Connection connection, MultiMap multimap_attrReq, boolean forAccounts)
			throws Exception {

		String removeDB = null;

		// Add or remove the roles to the user.
		if (!Util.isEmpty(hroleMap)) {
			// Same role step as in handleRolesAndDBUserList, but only Add and Remove are read
			// here.
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddRoleMap = hroleMap
					.get("Add");
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempRemoveRoleMap = hroleMap
					.get("Remove");

			if (!Util.isEmpty(tempAddRoleMap))
				addRemoveRolesToUser(tempAddRoleMap, connection,
						nativeIdentity, true);
			if (!Util.isEmpty(tempRemoveRoleMap))
				addRemoveRolesToUser(tempRemoveRoleMap, connection,
						nativeIdentity, false);
		}

		// Add or remove the aliases.
		if (!Util.isEmpty(hMap_aliases)) {
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddAliasMap = hMap_aliases
					.get("Add");
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempRemoveAliasMap = hMap_aliases
					.get("Remove");
			
			if (!Util.isEmpty(tempRemoveAliasMap))
				addRemoveAliasesToUser(tempRemoveAliasMap, connection,
						nativeIdentity, false, multimap_attrReq);
			if (!Util.isEmpty(tempAddAliasMap))
				addRemoveAliasesToUser(tempAddAliasMap, connection,
						nativeIdentity, true, multimap_attrReq);

		}

		// For DB_Groups.
		if (!Util.isEmpty(hMap_dbGroups)) {

			HashMap tempAddDBGroupMap = null;
			tempAddDBGroupMap = (HashMap) hMap_dbGroups
					.get("Add");
			

			// remove from server
			HashMap hDeleteMap = hMap_dbGroups.get("Remove");
			// Removals happen before additions, so a request that drops and re-adds the same
			// database ends with the user present.
			if (!Util.isEmpty(hDeleteMap)) {

				Iterator iter = hDeleteMap.keySet().iterator();
				while (iter.hasNext()) {
					ProvisioningPlan.AttributeRequest key = (ProvisioningPlan.AttributeRequest) iter.next();
					Object removeDbUserObject = hDeleteMap.get(key);
					if (removeDbUserObject != null) {
						if (removeDbUserObject instanceof List) {
							List removeDbGroupList = (List) removeDbUserObject;
							if (!Util.isEmpty(removeDbGroupList)) {
								removeDbUserFromList(removeDbGroupList,
										nativeIdentity, connection, key);
							}

						} else if (removeDbUserObject instanceof String) {

							removeDB = (String) removeDbUserObject;

							StringBuffer dbName = new StringBuffer();
							getManagedSystemName(removeDB, dbName,
									ObjectType.ACCOUNT);
							String dbUserName = getSingleDatabaseDBUsersForLoginUser(
									nativeIdentity, dbName.toString(),
									connection);
							deleteDBUser(dbUserName, dbName.toString(),
									connection, true);
						}
					}
				}
			}

			
			// Group additions create the database user as needed, passing the caller's attribute
			// map and forAccounts through.
			if (!Util.isEmpty(tempAddDBGroupMap))
				addRemoveDBGroupAndCreateDBUser(userName, tempAddDBGroupMap,
						connection, nativeIdentity, true, multimap_attrReq,
						forAccounts);

		}
	}

	/**
	 * Add/ remove alias name from server.
	 * 
	 * @param hMapAlias
	 *            - contains add and remove list
	 * @param connection
	 *            - db connection
	 * @param loginName
	 *            - login user
	 * @param oper
	 *            - TRUE for add action and FALSE for remove action
	 * @param multimap_attrReq
	 *            - multimap of the attribute requests.
	 * @throws ConnectorException
	 */
	@SuppressWarnings( { "unchecked", "unchecked" })
	private void addRemoveAliasesToUser(
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMapAlias,
			Connection connection, String loginName, boolean oper,
			MultiMap multimap_attrReq) throws ConnectorException {
		// Each value may be one alias name or a list of them. A null value or another type is
		// skipped. List elements must be Strings or the cast fails.
		Iterator iter = hMapAlias.keySet().iterator();
		String dbAliasList = null;
		Object obj = null;
		ProvisioningPlan.AttributeRequest key = null;
		StringBuffer errorBuffer = new StringBuffer();
		while (iter.hasNext()) {
			key = (ProvisioningPlan.AttributeRequest) iter.next();

			obj = hMapAlias.get(key);
			if (obj instanceof List && obj != null) {
				List dbAliasLists = (List) obj;
				Iterator listIter = dbAliasLists.iterator();

				while (listIter.hasNext()) {
					dbAliasList = (String) listIter.next();
					addAliasToUser(dbAliasList, loginName, connection, key,
							oper, multimap_attrReq, errorBuffer);
				}
			} else if (obj instanceof String) {

				dbAliasList = (String) obj;

				addAliasToUser(dbAliasList, loginName, connection, key, oper,
						multimap_attrReq, errorBuffer);

			}
			// Each attribute request gets a fresh buffer, so errors are not reported against the
			// next request. Within one request the buffer accumulates across list items.
			errorBuffer = new StringBuffer();
		}

	}

	/**
	 * 
	 * Add or remove an alias of the login user.
	 * 
	 * @param aliasName
	 *            - managed system name of the alias.
	 * @param loginName
	 *            - Login user name.
	 * @param connection
	 *            - Bind the database.
	 * @param key
	 *            - entitlements of the attributes to set error status.
	 * @param oper
	 *            - TRUE specify the ADD operation and FALSE specify the Remove
	 *            operation.
	 * @param multimap_attrReq
	 *            - entitlements per database.
	 * @param error
	 *            - collects the error message.
	 * @throws ConnectorException
	 */
	private void addAliasToUser(String aliasName, String loginName,
			Connection connection, ProvisioningPlan.AttributeRequest key,
			boolean oper, MultiMap multimap_attrReq, StringBuffer error)
			throws ConnectorException {
		boolean exist = false;
		StringBuffer databaseName = new StringBuffer();
		String alias = null;
		// Splits the alias into database and alias name. The database part is written into
		// databaseName.
		alias = getManagedSystemName(aliasName, databaseName, ObjectType.ALIAS);
		if (_type.equals(EntityType.ALIASUSER)) {
			if (oper) {
				List entitlementList = (List) multimap_attrReq.get(databaseName
						.toString());
				// More than one entitlement requested for the same database means an alias and a
				// database group were asked for together there. That is rejected before the server
				// is touched.
				if (Util.size(entitlementList) > 1) {
					error
							.append("The  alias ")
							.append(aliasName)
							.append(" can not be assigned to login user ")
							.append(loginName)
							.append("  because  alias and database_group are assigned on same database.")
							.append("The respective entitltments are ")
							.append(entitlementList);
					setErrorStatus(key, error);
				} else {
					// An alias is added only if the login is not already a database user in that
					// database and the alias target exists as a database user there.
					exist = checkForExistence(EntityType.DBUSER, databaseName
							.toString(), loginName, connection);
					if (!exist) {
						exist = checkForExistence(EntityType.DBUSER,
								databaseName.toString(), alias, connection);
						if (exist) {
							addAliasQuery(loginName, databaseName.toString(),
									alias, connection);
						}
						else {
							error.append("Alias ").append(alias).append(
									" is not present in the ").append(
									databaseName.toString()).append(" database.");
						}
					} else {
						error
								.append("Can not assign alias ")
								.append(alias)
								.append(" because databse user '")
								.append(databaseName.toString())
								.append(".")
								.append(loginName)
								.append("' is already exist on server in the database '")
								.append(databaseName.toString())
								.append("'");
					}
				}
			} else {
				// Returns false when no such alias exists. That is reported as an error, not
				// thrown.
				exist = removeAliasFromUser(loginName, databaseName.toString(),
						alias, connection);

				if (!exist) {
					error
							.append("The  alias ")
							.append(alias)
							.append(" For user ")
							.append(loginName)
							.append(" on ")
							.append(databaseName)
							.append(" database does not exist.");
					if (log.isErrorEnabled())
						log.error("Error at removeAliasFromUser:-"
								+ error.toString());
				}
			}

		} else {
			error.append("Alias ").append(aliasName).append(
					" is not in proper format.");
		}
		// Errors are logged once and attached to the attribute request, so the provisioning result
		// shows the failure without aborting the other aliases.
		if (error.length() > 0) {
			if (log.isErrorEnabled())
				log.error("Error at addRemoveAliasesToUser:-" + error);
			setErrorStatus(key, error);
		}

	}

	/**
	 * 
	 * Remove alias name from database.
	 * 
	 * @param loginName
	 *            - login user name.
	 * @param dbName
	 *            - database name.
	 * @param alias
	 *            - alias name.
	 * @param connection
	 *            - Bind database.
	 * @return TRUE if the alias was found on the server.
	 */
	@SuppressWarnings("unchecked")
	private boolean removeAliasFromUser(String loginName, String dbName,
			String alias, Connection connection) throws ConnectorException {

		PreparedStatement statement = null;
		ResultSet result = null;
		String query = null;
		boolean found = false;

		try {

			// Switch to the target database first, because the alias lookup and sp_dropalias act
			// on the current database.
			useDatabase(dbName, connection);
			query = getEntitySQL(EntityType.ALIAS);
			statement = getStatement(connection, query);
			// The alias query takes the login name as parameter 1 and the alias as parameter 2.
			// Each is bound only when non-empty.
			if (!Util.isEmpty(loginName)) {
				statement.setString(1, loginName);
			}
			if (!Util.isEmpty(alias)) {
				statement.setString(2, alias);
			}
			result = executeStatement(statement, true);
			if (result.next()) {
				found = true;
			}
			// The lookup statement is closed and cleared before the variable is reused, so the
			// finally block only closes the drop statement.
			JDBCUtil.closeStatement(statement);
			statement = null;

			if (found) {
				query = "sp_dropalias ?";
				statement = getStatement(connection, query);
				if (!Util.isEmpty(alias)) {
					statement.setString(1, loginName);
				}

				executeStatement(statement, false);

			} else if (log.isErrorEnabled())
				log.error("Alias is not present at server.");
		}

		catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Error at removeAliasFromUser:-" + alias);
			// Any driver or SQL failure is wrapped in ConnectorException. The finally block still
			// releases the statement and the result set.
			throw new ConnectorException(e);

		}

		finally {
			JDBCUtil.closeStatement(statement);
			JDBCUtil.closeResult(result);
		}
		return found;
	}

}
