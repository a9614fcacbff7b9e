package branobex.connector;

import connector.common.Util;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.Schema;

public class SybaseDirectConnector extends JDBCConnector {

	private static Log log;

	/**
	 * Shared by all instances. setUserAttributes reads it right after resolving the native
	 * identity.
	 */
	private static EntityType _type;

	/** To check whether db_user_name_detail attribute is active */
	private boolean _isDbUserNameDetail_active = false;

	enum DB_GROUP_OP {
		UNKNOWN, ADD, SET, REMOVE
	};

	/**
	 * Only LOGINUSER is accepted for provisioning in setUserAttributes.
	 */
	enum EntityType {
		UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER, SINGLELOGINUSER, SINGLEDATABASEUSER, SINGLEDBGROUP, SINGLEROLE, ALIAS, UNIONLOGINUSER, UNIONALIAS
	}

	enum ObjectType {
		UNKNOWN, ACCOUNT, GROUP, DATABASE_GROUP, ALIAS
	}

	/**
	 * Replaces the member roles of rolename with memeberroles. Every requested role must exist in
	 * master, and all missing names go into one message before anything changes. Then all current
	 * members are revoked and the new list granted, so an empty list only revokes.
	 */
	private void modifyRole(Map<String, Object> attr, String rolename, List<String> memeberroles, Connection connection)
			throws ConnectorException {
		PreparedStatement statement = null;
		boolean found = false;

		try {
			String tempRole = null;
			String errorlist = "";
			int memeberrolesSize = memeberroles.size();
			for (int i = 0; i < memeberrolesSize; i++) {
				tempRole = (String) memeberroles.get(i);
				found = checkForExistence(EntityType.ROLE, "master", tempRole, connection);
				if (!found) {
					errorlist += "Role " + tempRole + " not found ";
				}
			}
			if (errorlist.length() > 0) {
				throw new ConnectorException(errorlist);
			}

			// get list of all memember roles of Role rolename
			List existingRoles = (List) this.getMemeberRoles(rolename, connection);
			int existingRolesSize = existingRoles.size();
			String sql = "";

			if (!existingRoles.isEmpty()) {
				// The member roles fill parameters 1..n and the target role fills n+1. For two
				// existing roles this is "REVOKE ROLE ?,? FROM ?" with rolename at index 3.
				sql = "REVOKE ROLE " + this.getPlaceHolder(existingRolesSize) + " FROM " + "?";
				if (log.isDebugEnabled()) {
					log.debug("revoke query  is " + sql);
				}
				statement = getStatement(connection, sql);

				// set List of roles to be revoked
				for (int j = 0; j < existingRolesSize; j++) {
					statement.setString(j + 1, (String) existingRoles.get(j));
				}
				statement.setString(existingRolesSize + 1, rolename);

				executeStatement(statement, false);

				JDBCUtil.closeStatement(statement);
				statement = null;
			}

			// The grant runs after the revoke, so a role in both lists stays a member.
			if (!memeberroles.isEmpty()) {
				sql = " GRANT ROLE " + this.getPlaceHolder(memeberrolesSize) + " TO " + "?";
				if (log.isDebugEnabled()) {
					log.debug("grant role query  is " + sql);
				}
				statement = getStatement(connection, sql);

				// set List of roles to be granted;
				for (int j = 0; j < memeberrolesSize; j++) {
					statement.setString(j + 1, (String) memeberroles.get(j));
				}
				statement.setString(memeberrolesSize + 1, rolename);

				executeStatement(statement, false);

				JDBCUtil.closeStatement(statement);
				statement = null;
			}

		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Emits one placeholder per value, comma-separated with no trailing comma: a count of 3 gives
	 * "?,?,?", and 0 or less gives "".
	 */
	private String getPlaceHolder(int count) {
		StringBuffer queryHolder = new StringBuffer();
		while (count > 0) {
			queryHolder.append((count == 1) ? "?" : "?,");
			count--;
		}
		return queryHolder.toString();
	}

	/**
	 * Creates the role in master, with an optional password. Both the role name and the password
	 * are quoted with Util.quoteSQLPassword before being inlined.
	 */
	private void createUserRole(Map<String, Object> attr, String rolename, Connection connection)
			throws ConnectorException {
		PreparedStatement statement = null;

		// CREATE ROLE is issued with master as the current database.
		useDatabase("master", connection);

		// stays null when no password is given, so the plain query is recorded
		StringBuilder maskQuery = null;

		StringBuilder val = new StringBuilder();
		val.append("CREATE ROLE ");
		val.append("'" + Util.quoteSQLPassword(rolename) + "'");
		String passwd = (String) attr.get("password");
		if (passwd != null) {
			// The real statement and the masked copy share the text up to the opening quote. Only
			// the password differs, so setMaskedSQL never receives the password.
			val.append(" WITH passwd ").append("'");
			maskQuery = new StringBuilder(val.toString());
			val.append(Util.quoteSQLPassword(passwd));
			maskQuery.append(Util.quoteSQLPassword("********"));
			val.append("'");
			maskQuery.append("'");
		}

		try {
			setMaskedSQL(maskQuery != null ? maskQuery.toString() : val.toString());
			statement = getStatement(connection, val.toString());
			executeStatement(statement, false);
		} catch (Exception e) {
			// an offline database or an incomplete load does not fail the role creation
			if (!e.getMessage().toLowerCase().contains("is currently offline")
					&& !e.getMessage().toLowerCase().contains("load database incomplete")) {
				throw new ConnectorException(e);
			}
		} finally {
			JDBCUtil.closeStatement(statement);
			statement = null;
		}
	}

	/**
	 * Sets the user attributes for a provisioning request
	 * 
	 * @param objectReq
	 *            The provisioning request
	 * @param isAdd
	 *            Whether this is plan for creating a user or modifying a user
	 * @param schema
	 *            The schema used to obtain the connection
	 * @throws ConnectorException
	 */
	private void setUserAttributes(ProvisioningPlan.AbstractRequest objectReq, boolean isAdd, Schema schema)
			throws ConnectorException {

		String identity = null;
		Connection connection = null;
		DB_GROUP_OP op = DB_GROUP_OP.UNKNOWN;

		MultiMap multimap_attrReq = new MultiValueMap();

		try {
			String nativeIdentity = objectReq.getNativeIdentity();
			if (log.isDebugEnabled()) {
				log.debug("setUserAttributes nativeIdentity received " + nativeIdentity);
			}

			List directAddDbUserList = new ArrayList();
			List addDbUserList = new ArrayList();
			List directSetDbUserList = new ArrayList();
			List setDbUserList = new ArrayList();
			List directRemoveDbUserList = new ArrayList();
			List removeDbUserList = new ArrayList();

			HashMap hMap_roles = new HashMap();

			HashMap hMap_roleAddList = new HashMap();
			HashMap hMap_roleSetList = new HashMap();
			HashMap hMap_roleRemoveList = new HashMap();

			HashMap hMap_dbuser = new HashMap();

			HashMap hMap_dbGroups = new HashMap();
			HashMap hMap_dbGroupsAddList = new HashMap();
			HashMap hMap_dbGroupsRemoveList = new HashMap();

			HashMap hMap_aliasAddList = new HashMap();
			HashMap hMap_aliasSetList = new HashMap();
			HashMap hMap_aliasRemoveList = new HashMap();

			HashMap hMap_aliases = new HashMap();

			connection = getConnection(schema, null);

			// initializing
			populateDBList(connection);

			StringBuffer databaseName = new StringBuffer();
			identity = getManagedSystemName(nativeIdentity, databaseName, ObjectType.ACCOUNT);

			if (log.isDebugEnabled()) {
				log.debug("usertype is <" + _type + ">");
			}

			// UNKNOWN is rejected here. Every other type except LOGINUSER is rejected below.
			if (_type.equals(EntityType.UNKNOWN)) {
				throw new ConnectorException("User not received properly");
			}

			String objAttrName = null;
			Object objAttrValue = null;

			ProvisioningPlan.AttributeRequest provElements = null;
			ProvisioningPlan.AttributeRequest addDBUserReq = null, setDBUserReq = null, removeDBUserReq = null;

			Map attrMap = new HashMap();
			ProvisioningPlan.Operation op1;
			String opName;

			List provisioning_list = objectReq.getAttributeRequests();
			if (provisioning_list != null) {
				// Scanned before the main loop so the whole plan's database_groups and aliases
				// additions are grouped by database up front.
				multimap_attrReq = scanPlanForRedandancy(provisioning_list, multimap_attrReq);
				ListIterator itrProvList = provisioning_list.listIterator();
				while (itrProvList.hasNext()) {
					provElements = (ProvisioningPlan.AttributeRequest) itrProvList.next();

					objAttrName = provElements.getName();
					objAttrValue = provElements.getValue();
					op1 = provElements.getOp();
					opName = op1.name();

					// Attribute names are compared ignoring case, and operation names by exact
					// enum name.
					if (opName.equals("Add") || opName.equals("Set")) {
						if (objAttrName.equalsIgnoreCase("password")) {
							attrMap.put("password", objAttrValue);
							// currentPassword and preExpire are copied only when the request
							// carries them as arguments.
							if (provElements.getArgs() != null && provElements.getArgs().containsKey("currentPassword")) {
								attrMap.put("currentPassword", provElements.getArgs().get("currentPassword"));
							}
							if (provElements.getArgs() != null && provElements.getArgs().containsKey("preExpire")) {
								attrMap.put("preExpire", provElements.getArgs().getBoolean("preExpire"));
							}

						}
						if (objAttrName.equalsIgnoreCase("groupname")) {
							attrMap.put("groupname", objAttrValue);
							op = DB_GROUP_OP.ADD;
						}
						if (objAttrName.equalsIgnoreCase("default_database")) {
							attrMap.put("default_database", objAttrValue);

						}
						if (objAttrName.equalsIgnoreCase("default_language")) {
							attrMap.put("default_language", objAttrValue);

						}
						if (objAttrName.equalsIgnoreCase("full_name")) {
							attrMap.put("full_name", objAttrValue);

						}
						if (objAttrName.equalsIgnoreCase("password_expiration_interval")) {
							attrMap.put("password_expiration_interval", objAttrValue);

						}
					}

					if (objAttrName.equalsIgnoreCase("roles")) {
						if (opName.equals("Add"))
							hMap_roleAddList.put(provElements, objAttrValue);

						if (opName.equals("Set")) {
							hMap_roleSetList.put(provElements, objAttrValue);
						}

						if (opName.equals("Remove")) {
							hMap_roleRemoveList.put(provElements, objAttrValue);
						}
					}

					if (objAttrName.equalsIgnoreCase("db_user_name_detail")) {

						if (opName.equals("Add")) {
							if ((objAttrValue) instanceof String) {
								addDbUserList.add((String) objAttrValue);
							} else if ((objAttrValue) instanceof List) {
								// A List value replaces any earlier List for the same op, while
								// String values accumulate. Both are merged into one list before
								// the provisioning call.
								directAddDbUserList = (List) objAttrValue;
							}

							addDBUserReq = provElements;
							// Set only by an Add of db_user_name_detail and never cleared in this
							// method.
							_isDbUserNameDetail_active = true;
						}

						if (opName.equals("Set")) {
							if ((objAttrValue) instanceof String) {
								setDbUserList.add((String) objAttrValue);
							} else if ((objAttrValue) instanceof List) {
								directSetDbUserList = (List) objAttrValue;
							}
							setDBUserReq = provElements;
						}

						if (opName.equals("Remove")) {
							if ((objAttrValue) instanceof String) {
								removeDbUserList.add((String) objAttrValue);
							} else if ((objAttrValue) instanceof List) {
								directRemoveDbUserList = (List) objAttrValue;
							}
							removeDBUserReq = provElements;
						}
					}
					if (objAttrName.equalsIgnoreCase("database_groups")) {
						if (opName.equals("Add"))
							hMap_dbGroupsAddList.put(provElements, objAttrValue);

						if (opName.equals("Remove")) {
							op = DB_GROUP_OP.REMOVE;
							// This shares the "groupname" key with a groupname Add or Set, so the
							// request that comes later in the plan wins.
							attrMap.put("groupname", objAttrValue);
							hMap_dbGroupsRemoveList.put(provElements, objAttrValue);
						}
					}

					if (objAttrName.equalsIgnoreCase("aliases")) {
						if (opName.equals("Add"))
							hMap_aliasAddList.put(provElements, objAttrValue);

						if (opName.equals("Set")) {
							hMap_aliasSetList.put(provElements, objAttrValue);
						}

						if (opName.equals("Remove")) {
							hMap_aliasRemoveList.put(provElements, objAttrValue);
						}
					}

				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("No attribure request received for " + nativeIdentity);
				}
			}

			boolean isEntityPresent = false;

			if (_type.equals(EntityType.LOGINUSER)) {
				if (!hMap_roleAddList.isEmpty()) {
					// Only non-empty op maps are added, keyed by operation name. Each inner map is
					// keyed by the attribute request, with its raw value.
					hMap_roles.put("Add", hMap_roleAddList);
				}

				if (!hMap_roleRemoveList.isEmpty()) {
					hMap_roles.put("Remove", hMap_roleRemoveList);
				}

				if (!hMap_roleSetList.isEmpty()) {
					hMap_roles.put("Set", hMap_roleSetList);
				}

				if (!hMap_aliasAddList.isEmpty()) {
					hMap_aliases.put("Add", hMap_aliasAddList);
				}

				if (!hMap_aliasRemoveList.isEmpty()) {
					hMap_aliases.put("Remove", hMap_aliasRemoveList);
				}

				if (!hMap_aliasSetList.isEmpty()) {
					hMap_aliases.put("Set", hMap_aliasSetList);
				}

				// Both maps go in when either has entries, so the callee can receive an empty Add
				// or Remove map.
				if (!hMap_dbGroupsAddList.isEmpty() || !hMap_dbGroupsRemoveList.isEmpty()) {
					hMap_dbGroups.put("Add", hMap_dbGroupsAddList);
					hMap_dbGroups.put("Remove", hMap_dbGroupsRemoveList);
				}

				if (!directAddDbUserList.isEmpty()) {
					int addDBSize = directAddDbUserList.size();
					for (int i = 0; i < addDBSize; i++) {
						addDbUserList.add((String) directAddDbUserList.get(i));
					}
				}
				// The Add, Remove and Set entries are always present, even when empty. The key is
				// the last matching request, or null when none was seen.
				HashMap tempAdd = new HashMap();
				tempAdd.put(addDBUserReq, addDbUserList);
				hMap_dbuser.put("Add", tempAdd);

				if (!directRemoveDbUserList.isEmpty()) {
					int removeDBSize = directRemoveDbUserList.size();
					for (int i = 0; i < removeDBSize; i++) {
						removeDbUserList.add((String) directRemoveDbUserList.get(i));
					}
				}
				HashMap tempRemove = new HashMap();
				tempRemove.put(removeDBUserReq, removeDbUserList);
				hMap_dbuser.put("Remove", tempRemove);

				if (!directSetDbUserList.isEmpty()) {
					int setDBSize = directSetDbUserList.size();
					for (int i = 0; i < setDBSize; i++) {
						setDbUserList.add((String) directSetDbUserList.get(i));
					}
				}
				HashMap tempSet = new HashMap();
				tempSet.put(setDBUserReq, setDbUserList);
				hMap_dbuser.put("Set", tempSet);

				// Existence of the login in master decides the path. Creating an existing login
				// fails, and so does modifying one that does not exist.
				isEntityPresent = checkForExistence(EntityType.LOGINUSER, "master", identity, connection);
				if (isAdd) {
					if (isEntityPresent)
						throw new ConnectorException("Login user " + identity + " already exist on Sybase server ");
					else
						createLoginUser(attrMap, identity, connection, hMap_roles, hMap_dbuser, hMap_dbGroups,
								hMap_aliases, multimap_attrReq, isAdd);
				} else {
					if (!isEntityPresent)
						throw new ConnectorException("Login user " + identity + " does not exist on Sybase server ");
					else
						modifyLoginUser(attrMap, identity, connection, hMap_roles, hMap_dbuser, hMap_dbGroups,
								hMap_aliases, schema, multimap_attrReq, isAdd);
				}
			} else {
				throw new ConnectorException("Database User provisioning is not supported ");
			}
		} catch (Exception e) {
			// Every failure reaches the caller as a ConnectorException, and the finally block
			// closes the connection on both paths.
			throw new ConnectorException(e);
		} finally {
			JDBCUtil.closeConnection(connection);
		}
	}

	/**
	 * Collects every Add value of database_groups or aliases into userGroupNameMap, keyed by
	 * database name, and returns that same map. Names here are matched case-sensitively, unlike
	 * the main loop in setUserAttributes. MultiValueMap keeps every value under a key, duplicates
	 * included.
	 */
	public MultiMap scanPlanForRedandancy(List<ProvisioningPlan.AttributeRequest> attributeRequests,
			MultiMap userGroupNameMap)
			throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
		if (log.isDebugEnabled()) {
			log.debug("scanPlanForRedandancy---------");
		}

		ProvisioningPlan.AttributeRequest provElements = new ProvisioningPlan.AttributeRequest();
		Object object = null;
		String dBUserNativeIdentity = null;
		List dBUserNativeIdentityList = null;

		if (!Util.isEmpty(attributeRequests)) {

			ListIterator itrProvList = attributeRequests.listIterator();
			while (itrProvList.hasNext()) {
				provElements = (ProvisioningPlan.AttributeRequest) itrProvList.next();
				String objAttrName = provElements.getName();
				ProvisioningPlan.Operation op = provElements.getOp();
				String opName = op.name();

				if (opName.equals("Add") && (objAttrName.equals("database_groups") || objAttrName.equals("aliases"))) {

					object = provElements.getValue();
					if (object instanceof String) {
						dBUserNativeIdentity = (String) object;
						// Keyed by the text before the first dot, trimmed: "pubs2.grp1" is stored
						// under "pubs2". A value with no dot makes indexOf return -1, and
						// substring then throws.
						int delmiterIndex = dBUserNativeIdentity.indexOf(".");
						String dbName = dBUserNativeIdentity.substring(0, delmiterIndex).trim();
						userGroupNameMap.put(dbName, dBUserNativeIdentity);
						continue;
					}
					if (object instanceof List) {
						dBUserNativeIdentityList = (List) object;
						Iterator listIter = dBUserNativeIdentityList.iterator();
						while (listIter.hasNext()) {
							dBUserNativeIdentity = (String) listIter.next();
							int delmiterIndex = dBUserNativeIdentity.indexOf(".");
							String dbName = dBUserNativeIdentity.substring(0, delmiterIndex).trim();
							userGroupNameMap.put(dbName, dBUserNativeIdentity);

						}
					}

				}

			}
		}

		return userGroupNameMap;
	}
}
