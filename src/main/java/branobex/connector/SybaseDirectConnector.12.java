package branobex.connector;

import connector.common.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.logging.Log;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.tools.Message;

/**
 * This class provides functionality to connect and provision Sybase Database
 * 
 */
public class SybaseDirectConnector extends JDBCConnector {

	public HashMap<Integer, String> mapSybaseStatusType;
	public HashMap<Integer, String> mapSybaseLockType;
	/**
	 * Instance of Logger
	 */
	private static Log log;
	/** Which databases to include in the cache (default all) */
	private List<String> includedDatabases;

	/** Which databases to not include in the cache (default none) */
	private List<String> excludedDatabases;

	protected ArrayList<String> _dblist;
	public HashMap<String, String> listOfHashMap;
	private boolean _isOfflineDBPresent;

	/**
	 * This is a generic type given to the type of entity that BranoBex may be
	 * requesting.
	 */
	enum EntityType {
		UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER, SINGLELOGINUSER, SINGLEDATABASEUSER, SINGLEDBGROUP, SINGLEROLE, ALIAS, UNIONLOGINUSER, UNIONALIAS
	};

	enum ObjectType {
		UNKNOWN, ACCOUNT, GROUP, DATABASE_GROUP, ALIAS
	};

	enum DB_GROUP_OP {
		UNKNOWN, ADD, SET, REMOVE
	};

	/**
	 * Returns the roles that sp_displayroles reports for the given server role, taken from its
	 * "Role Name" column. The result is empty when none are reported. Any SQL failure is wrapped
	 * in a ConnectorException.
	 */
	private List<String> getMemeberRoles(String serverRoleName, Connection con)
			throws ConnectorException {

		List memberRoleList = new ArrayList();
		CallableStatement cstmt = null;
		ResultSet result = null;
		try {
			cstmt = con.prepareCall("sp_displayroles ?");
			cstmt.setString(1, serverRoleName);
			result = cstmt.executeQuery();
			while (result.next()) {
				String role = result.getString("Role Name");
				memberRoleList.add(role);
			}

		} catch (SQLException e) {

			throw new ConnectorException("Unable to get getDirectPermission", e);
		} finally {
			JDBCUtil.closeStatement(cstmt);
			JDBCUtil.closeResult(result);
		}
		return memberRoleList;
	}

	/**
	 * Both lookup maps are replaced on each call, so they are rebuilt from scratch rather than
	 * merged. Keys are the integer codes below.
	 */
	public void populateStatusTypes() {
		this.mapSybaseStatusType = new HashMap();

		this.mapSybaseStatusType.put(Integer.valueOf(2),
				"Password has expired");
		this.mapSybaseStatusType.put(Integer.valueOf(3),
				"User has RepSrv authorization");
		this.mapSybaseStatusType
				.put(Integer.valueOf(4),
						"OMNI:autoconnect mode is enabled.");
		this.mapSybaseStatusType
				.put(Integer.valueOf(5),
						"May use Adaptive Server internal authentication mechanism - syslogins.");
		this.mapSybaseStatusType.put(Integer.valueOf(6),
				"May use LDAP external authentication");
		this.mapSybaseStatusType.put(Integer.valueOf(7),
				"May use PAM external authentication");

		this.mapSybaseLockType = new HashMap();

		this.mapSybaseLockType.put(Integer.valueOf(0),
				"Account locked by administrator by manually");
		this.mapSybaseLockType.put(Integer.valueOf(1),
				"Account locked due to account inactive");
		this.mapSybaseLockType.put(Integer.valueOf(2),
				"Account locked by user due to failed login attempts.");
		this.mapSybaseLockType
				.put(Integer.valueOf(3),
						"Account locked due to the password downgrade period has ended ");
	}

	/**
	 * Returns the SQL used to read database users.
	 */
	public String getDBUserQuery() throws ConnectorException {
		
		String query = this.getEntitySQL(EntityType.DBUSER);

		return query;
	}
	public void populateDBList(Connection connection) throws ConnectorException {
		
		PreparedStatement statement = null;
		ResultSet results = null;
		String status = "";
		String status2 = "";
		String message = "";
		boolean dbStatusFlag = true;
		try {
			// The list is filled only while it is empty, so it acts as a once-per-instance cache.
			// If the query fails after some rows were added, those rows stay and later calls skip
			// the refresh. If every database is filtered out, the query runs again on each call.
			if (this._dblist.isEmpty()) {
				// Populate Database List for check unknown database
				this.useDatabase("master", connection);
				// sysdatabases lives in master, so the connection is switched there before the
				// query. Only the masked bits are selected, and any non-zero result marks the
				// database as unusable.
				String dbsql = "Select name,(status & 32) as status,(status2 & 48) as status2 from sysdatabases ";

				statement = getStatement(connection, dbsql);

				results = executeStatement(statement, true);
				while (results.next()) {
					dbStatusFlag = true;

					status = results.getString("status");
					// A database flagged by the status mask is skipped and logged as a load
					// database. status2 is read only when status did not already flag the row, so
					// each database gets at most one warning message.
					if (Util.isNotNullOrEmpty(status)
							&& Integer.parseInt(status) > 0) {
						dbStatusFlag = false;
						// This flag is only ever set to true here and is not cleared when the list
						// is rebuilt.
						this._isOfflineDBPresent = true;
						message = " is load database";

					}
					if (dbStatusFlag) {
						status2 = results.getString("status2");
						if (Util.isNotNullOrEmpty(status2)
								&& Integer.parseInt(status2) > 0) {
							dbStatusFlag = false;
							this._isOfflineDBPresent = true;
							message = " is offline";
						}
					}
					// A database is cached only when it passes the include and exclude filters and
					// is not flagged. Filtered databases are logged at debug level, and flagged
					// ones at warn level.
					String db = results.getString("name");
					/*
					 * Exclude it from cache if it is not in the include list or
					 * if it is in the exclude list.
					 */
					if (this.isIncludedDatabase(db) && dbStatusFlag) {
						this._dblist.add(db);
					} else {
						if (log.isDebugEnabled()) {
							log.debug("populateDBList Ignoring  " + db);
						}
						if (!(dbStatusFlag)) {
							log.warn(db + message);
						}
					}
				}
			}
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error("Failed to get populateDBList ");
			}
			throw new ConnectorException("Unable to get populate DB list", ex);
		} finally {
			JDBCUtil.closeStatement(statement);
			JDBCUtil.closeResult(results);
		}

		if (log.isDebugEnabled()) {
			log.debug("dblist  " + this._dblist);
		}
	}

	/**
	 * Return boolean if the given database is included or not.
	 * 
	 * @param databaseName
	 * @return boolean value
	 */
	private boolean isIncludedDatabase(String databaseName)
			throws ConnectorException {
		boolean included = true;

		// A non-empty include list takes precedence and the exclude list is then ignored. For
		// example, include [a] with exclude [a] still keeps a. Both lists must be non-null.
		if (this.includedDatabases.isEmpty()) {
			included = !this.isExcludedDatabase(databaseName);
		} else {
			included = this.includedDatabases.contains(databaseName);
		}

		return included;
	}

	/**
	 * Return boolean if the given database is excluded or not.
	 * 
	 * @param databaseName
	 * @return boolean value
	 */
	private boolean isExcludedDatabase(String databaseName)
			throws ConnectorException {
		// An empty exclude list excludes nothing.
		boolean excluded = false;

		if (this.excludedDatabases.isEmpty()) {
			excluded = false;
		} else {
			excluded = this.excludedDatabases.contains(databaseName);
		}

		return excluded;
	}

	
	public void createDBUserwithList(Map<String, Object> loginUserMap,
			List dbUserList, String nativeIdentity,
			Connection connection, ProvisioningPlan.AttributeRequest attrReq,HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups, MultiMap multimap_attrReq, boolean isAdd) throws Exception {
		String dbUserName = null;
		StringBuffer error = new StringBuffer();
		boolean exist = false;
		StringBuffer errorBuffer=new StringBuffer();
		HashMap tempAddDBGroupMap = null;
		StringBuffer exceptionBuffer = new StringBuffer();
		String groupName = null; 
		// The field is rebuilt from dbUserList on every call. It maps a database key to the
		// database user name to use instead of nativeIdentity.
		listOfHashMap = this.compileDBUserList(dbUserList);
		// Only the "Add" entry of hMap_dbGroups is read here. Any exception thrown below ends the
		// whole call, and users already created for earlier entries are not undone in this method.
		if (!Util.isEmpty(hMap_dbGroups)) {
			tempAddDBGroupMap = (HashMap) hMap_dbGroups.get("Add");
			
				Iterator iter = tempAddDBGroupMap.keySet().iterator();
				String dbGroupName = null;
				Iterator listIter = null;
				List dbGroupList = null;
				Object obj = null;
				ProvisioningPlan.AttributeRequest key = null;
				String aliasName = null;
				
				while (iter.hasNext()) {
					key = (ProvisioningPlan.AttributeRequest) iter.next();
					obj = tempAddDBGroupMap.get(key);
					log.debug(" I ");
					// Values may be a List of strings or a single String. Values of any other type
					// are skipped.
					if (obj instanceof List && obj != null) {
						dbGroupList = (List) obj;
						listIter = dbGroupList.iterator();
						while (listIter.hasNext()) {
							dbGroupName = (String) listIter.next();
							StringBuffer dbNameWithGroups = new StringBuffer();
							// Values without a "." are ignored. getManagedSystemName fills
							// dbNameWithGroups, which then keys both the user map and the
							// entitlement multimap.
							int delmiterIndex = dbGroupName.indexOf(".");
							
							if (delmiterIndex != -1) {
								if (key.getName().equals("database_groups")
										|| key.getName().equals("aliases")) {
								groupName = this.getManagedSystemName(dbGroupName, dbNameWithGroups,
										ObjectType.DATABASE_GROUP);
				
								}
		
								// Find the dbuser for db name in account(dbuser)
		
								dbUserName = (String) listOfHashMap
										.get(dbNameWithGroups.toString());
								List entitlementList = (List) multimap_attrReq.get(dbNameWithGroups.toString());
								// Two or more entitlements for the same database key cannot be
								// applied to one database user. The conflict is recorded on the
								// request and nothing is provisioned for this value.
								if (Util.size(entitlementList) > 1) {
									Message deleteErrorMsg=new Message("sybase_error_message_for_database_group_in_create_login_user_list",new Object[] { dbNameWithGroups.toString(),groupName,entitlementList});
									errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
									setErrorStatus(key, errorBuffer);
								} else {
		
									// For add requests an existing user is an error. With no
									// mapped name the user is created as nativeIdentity; otherwise
									// the mapped name is created for the nativeIdentity login.
									if (isAdd) { // business logic for add request
										if (Util.isNullOrEmpty(dbUserName)) {
											exist = this.checkForExistence(EntityType.DBUSER,
													dbNameWithGroups.toString(),
													nativeIdentity, connection);
											if (exist) {
												Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[] { nativeIdentity});
												exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
												throw new ConnectorException(exceptionBuffer
														.toString());
											
											}
											this.createDBUser(nativeIdentity,
											nativeIdentity, dbNameWithGroups
											.toString(), groupName, connection, true);
		                                } 
		                                
		                                    // This branch runs only when a mapped database user
		                                    // name exists, so it never repeats the creation done
		                                    // above for nativeIdentity.
		                                    if (!listOfHashMap.isEmpty()	&& !Util.isNullOrEmpty(dbUserName)) {
												exist = this.checkForExistence(
												EntityType.DBUSER, dbNameWithGroups.toString(),
												dbUserName, connection);
											if (!exist) {
												this.createDBUser(dbUserName,nativeIdentity, dbNameWithGroups.toString(),
												groupName, connection, false);
												listOfHashMap.remove(dbNameWithGroups);
											} else {
												Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[] {dbUserName});
												exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
												throw new ConnectorException(exceptionBuffer
														.toString());
											}
		
										}
									} else { // business logic when isAdd is false
										 // For other requests an existing user gets the group
										 // added. A missing user is created, unless the login is
										 // already aliased in that database, in which case an
										 // error is recorded instead.
										 if (Util.isNullOrEmpty(dbUserName)) {
											exist = this.checkForExistence(
													EntityType.DBUSER,
													dbNameWithGroups.toString(),
													nativeIdentity, connection);
											if (!exist) {
												aliasName = this.checkForAlias(dbNameWithGroups.toString(), nativeIdentity, connection);
												if(Util.isNotNullOrEmpty(aliasName)){
													setErrorStatement(key,dbNameWithGroups,nativeIdentity,entitlementList,aliasName,errorBuffer,true);
		
												}else {
													this.createDBUser(nativeIdentity,
															nativeIdentity,
															dbNameWithGroups.toString(),
															groupName, connection, true);
		
												}
											} else {
												this.modifyDBUser(groupName, nativeIdentity,dbNameWithGroups.toString(), connection,
														DB_GROUP_OP.ADD);
		
											}
		
										} else { 
											
											// The mapped database user name is used in place of
											// nativeIdentity. When it is absent, the alias check
											// still uses the login name.
											if (!listOfHashMap.isEmpty() && !Util.isNullOrEmpty(dbUserName)) {
												
												exist = this.checkForExistence(
														EntityType.DBUSER,
														dbNameWithGroups.toString(),
														dbUserName, connection);
												if (!exist) {
													aliasName = this.checkForAlias(dbNameWithGroups.toString(), nativeIdentity, connection);
													if(Util.isNotNullOrEmpty(aliasName)){
														setErrorStatement(key,dbNameWithGroups,nativeIdentity,entitlementList,aliasName,errorBuffer,true);
		
													}else {
														this.createDBUser(dbUserName,nativeIdentity,
																dbNameWithGroups.toString(),
																groupName, connection, false);
														listOfHashMap.remove(dbNameWithGroups);
													} 
												} else {
														this.modifyDBUser(groupName, dbUserName,
																dbNameWithGroups.toString(), connection,
																DB_GROUP_OP.ADD);
												}
		
											}
										}
									}//end else of add request
								}//end else of entlist more than one
		
							}//end if of delmiterindex for str
						}//group list iterator loop
		
					
					}//end if of group is list case 

					else if (obj instanceof String && obj != null) {
						dbGroupName = (String) obj.toString();
						int delmiterIndex = dbGroupName.indexOf(".");
						StringBuffer dbNameWithGroups = new StringBuffer();
						if (delmiterIndex != -1) {
							if (key.getName().equals("database_groups")
									|| key.getName().equals("aliases")) {
								
							groupName = this.getManagedSystemName(dbGroupName, dbNameWithGroups,
									ObjectType.DATABASE_GROUP);
			
							}
		
							// Find the dbuser for db name in account(dbuser)
							dbUserName = (String) listOfHashMap
									.get(dbNameWithGroups.toString());
							List entitlementList = (List) multimap_attrReq.get(dbNameWithGroups.toString());
							if (Util.size(entitlementList) > 1) {
								if (dbUserName != null) {
									Message deleteErrorMsg=new Message("sybase_error_message_for_database_group_in_create_login_user_list",new Object[] { dbNameWithGroups.toString(),groupName,entitlementList});
									errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
								} else {
									Message deleteErrorMsg=new Message("sybase_error_message_for_database_group_in_create_login_user_list",new Object[] { dbNameWithGroups.toString(),groupName,entitlementList});
									errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
									
								}
								setErrorStatus(key, errorBuffer);
							} else {
		
								if (isAdd) { // business logic for add request
									if (Util.isNullOrEmpty(dbUserName)) {
										exist = this.checkForExistence(EntityType.DBUSER,
												dbNameWithGroups.toString(),
												nativeIdentity, connection);
										if (exist) {
											
											Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[] { nativeIdentity});
											exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
											throw new ConnectorException(exceptionBuffer
													.toString());
										}
										this.createDBUser(nativeIdentity,
												nativeIdentity,
												dbNameWithGroups.toString(), groupName,
												connection, true);
									} else {
										exist = this.checkForExistence(EntityType.DBUSER,
												dbNameWithGroups.toString(), dbUserName,
												connection);
										if (exist) {
											Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[] {dbUserName});
											exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
											throw new ConnectorException(exceptionBuffer
													.toString());
										}
										this.createDBUser(dbUserName, nativeIdentity,
												dbNameWithGroups.toString(), groupName,
												connection, false);
									}
								} else { // business logic when isAdd is false
									if (Util.isNullOrEmpty(dbUserName)) {
										exist = this.checkForExistence(EntityType.DBUSER,
												dbNameWithGroups.toString(),
												nativeIdentity, connection);
										if (!exist) {
											aliasName = this.checkForAlias(dbNameWithGroups.toString(), nativeIdentity, connection);
											if(Util.isNotNullOrEmpty(aliasName)){
												setErrorStatement(key,dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);
	
											}else {

												this
														.createDBUser(nativeIdentity,
																nativeIdentity,
																dbNameWithGroups.toString(),
																groupName, connection,
																true);
											}
	
										} else {
											// An alias for the login blocks the group change even
											// when the user already exists.
											aliasName = this.checkForAlias(dbNameWithGroups.toString(), nativeIdentity, connection);
											if(Util.isNotNullOrEmpty(aliasName)){
												setErrorStatement(key,dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);

											}else {
											this
													.modifyDBUser(groupName, nativeIdentity,
															dbNameWithGroups.toString(),
															connection,DB_GROUP_OP.ADD);
											}
	
										}
									} else {
										if (!listOfHashMap.isEmpty()
												&& !Util.isNullOrEmpty(dbUserName)) {
											exist = this.checkForExistence(
													EntityType.DBUSER, dbNameWithGroups.toString(), dbUserName,
													connection);
											if (!exist) {
												aliasName = this.checkForAlias(dbNameWithGroups.toString(), nativeIdentity, connection);
												if(Util.isNotNullOrEmpty(aliasName)){
													setErrorStatement(key,dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);

												}else {
	
													this.createDBUser(dbUserName,
															nativeIdentity,
															dbNameWithGroups.toString(),
															groupName, connection,
															false);
													listOfHashMap.remove(dbNameWithGroups);
	
												}
	
											} else {
												aliasName = this.checkForAlias(dbNameWithGroups.toString(), nativeIdentity, connection);
												if(Util.isNotNullOrEmpty(aliasName)){
													setErrorStatement(key,dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);

												}else {
												this.modifyDBUser(groupName,
														dbUserName, dbNameWithGroups
																.toString(), connection,
														DB_GROUP_OP.ADD);
												}
	
											}
	
										}
									}
								}//end else of add request
							}//end else of entlist more than one
	
						}//end if of delmiterindex for str
					}//end if of group is str case
		
			
					// The error buffer is reset for each attribute request, so messages given to
					// setErrorStatus for one key do not carry into the next key's status.
					errorBuffer = new StringBuffer();
				}// end of while iterator
			
			}// /end of hMap_dbGroups

		if (log.isDebugEnabled()) {
			log.debug("error string is  " + error);

		}

	}
	
}
