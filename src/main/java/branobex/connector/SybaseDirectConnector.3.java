package branobex.connector;

import connector.common.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.GeneralException;

/**
 * Direct mode Sybase connector.
 */
public class SybaseDirectConnector extends JDBCConnector {

	private boolean                                                          bLogEnabled;
	private static Log                                                       log     = LogFactory
			.getLog(SybaseDirectConnector.class);
	private List<String>                                                     includedDatabases;
	private List<String>                                                     excludedDatabases;
	protected ArrayList<String>                                              _dblist;
	private boolean                                                          _isDbUserNameDetail_active;

	/**
	 * Entity types whose SQL is returned by getEntitySQL.
	 */
	enum EntityType {

		UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER, SINGLELOGINUSER, SINGLEDATABASEUSER, SINGLEDBGROUP, SINGLEROLE, ALIAS, UNIONLOGINUSER, UNIONALIAS
	}

	/**
	 * This method returns the SQL to be executed.
	 * 
	 * @param type
	 *            the entity type to build the SQL for
	 * @return the SQL for the entity type
	 * @throws ConnectorException
	 *             if no SQL is defined for the entity type
	 */
	public String getEntitySQL(EntityType type) throws ConnectorException {

		String strQuery = null;
		StringBuilder query = new StringBuilder();

		switch (type) {
		case LOGINUSER:
			query.append(" SELECT name AS name, ");
			query.append(" suid AS server_user_id, ");
			query.append("  fullname AS full_name, ");
			query.append(" dbname AS default_database, ");
			query.append(" status AS status,");
			query.append("  language AS default_language,crdate as create_date, ");
			query.append("  lastlogindate AS last_login_date ,pwdate as password_chg_date,lockdate as lock_date,lockreason  ");
			// Keyset paging: only names strictly after the bound value come back, in name order,
			// so binding the last name read continues the scan.
			query.append(" FROM master..syslogins where name > ? ORDER BY name  ");
			break;

		case DBUSER:
			query.append("select  u.name as username,g.name as groupname,lr.name as loginname,u.uid as user_id from sysusers u,");
			// Reads sysusers of the current database, so the target database must be selected
			// before this runs.
			query.append(" sysusers g,master.dbo.syslogins lr where u.uid<>u.gid  and u.gid=g.uid  and u.suid = lr.suid  and lr.name=?");
			break;

		case DBGROUP:
			query.append("select name FROM master..sysdatabases");
			break;

		case ROLE:
			query.append(" SELECT name AS name, ");
			query.append(" srid AS server_role_id, pwdate as password_chg_date from master..syssrvroles where  name > ? ORDER BY name  ");
			break;

		case SINGLELOGINUSER:
			query.append("SELECT name AS name,suid AS server_user_id, fullname AS full_name,dbname AS default_database,");
			query.append("status AS status,language AS default_language,crdate as create_date,lastlogindate AS last_login_date ,");
			query.append("pwdate as password_chg_date,lockdate as lock_date,lockreason  ");
			query.append(" FROM master..syslogins where name =?");
			break;

		case SINGLEDBGROUP:

			// Like DBUSER, this resolves against the current database's sysusers.
			query.append("select Group_name = name, Group_id = gid from sysusers G where ((G.uid between @@mingroupid and @@maxgroupid) or G.uid = 0)");
			query.append(" and not exists (select * from sysroles R where G.uid = R.lrid) and G.name= ?");
			break;

		case SINGLEROLE:
			query.append("SELECT name AS name,srid AS server_role_id, pwdate as password_chg_date from master..syssrvroles where  name = ?");
			break;

		case ALIAS:
			// Two parameters: the login name first, then the database user name.
			query.append("select u.name from sysalternates a, sysusers u where a.altsuid = u.suid and suser_name (a.suid)= ? and u.name = ?");

			break;

		/*** To be used in UNION ALL queries *****/
		case UNIONLOGINUSER:
			// Template for UNION ALL. The <db-name> and <db-name-tab> tokens must be replaced per
			// database before execution; as returned this is not runnable SQL.
			query.append("select <db-name> as dbname,u.name as username,g.name as groupname,lr.name as loginname,u.uid as user_id");
			query.append(" from <db-name-tab>.dbo.sysusers u,<db-name-tab>.dbo.sysusers g,master.dbo.syslogins lr");
			query.append(" where u.uid<>u.gid  and u.gid=g.uid  and u.suid = lr.suid and lr.name=?");
			break;

		case UNIONALIAS:
			query.append("select <db-name> as dbname, suser_name(suid) Uname, suser_name(altsuid) AliasTo ");
			query.append("from <db-name-tab>.dbo.sysalternates ");
			// Only aliases that map the login to sa are returned.
			query.append("where suid=(select suid from master..syslogins where name = ?) and suser_name(altsuid) = 'sa'");
			break;

		default:
			if (log.isDebugEnabled()) {
				log.debug("Invalid Requested SQL: ");
			}
			throw new ConnectorException(
					"Invalid requested SQL for: "
							+ type);
		}

		strQuery = query.toString();
		if (log.isDebugEnabled()) {
			log.debug("Requested SQL is : " + strQuery);
		}
		return strQuery;
	}

	/**
	 * This method verify DB, this is where DatabaseList should be synced
	 * 
	 * @param connection
	 * @throws ConnectorException
	 */
	public void checkDBValidity(Connection connection)
			throws ConnectorException {

		// A set, so a name listed in both the included and excluded lists is reported once.
		HashSet<String> _invalidDBList = new HashSet<String>();
		try {
			String query = getEntitySQL(EntityType.DBGROUP);
			PreparedStatement pstmt = this.getStatement(connection, query);
			boolean hasRows = pstmt.execute();
			ResultSet rs = null;
			List<String> dblist = new ArrayList<String>();
			if (hasRows) {
				rs = pstmt.getResultSet();
				while (rs.next()) {
					String dbName = rs.getString("name");
					dblist.add(dbName);
				}
			}
			// Each included name missing from the server is recorded as invalid; existing ones are
			// appended to _dblist once, so repeated checks add no duplicates.
			if (!Util.isEmpty(includedDatabases)) {
				for (String val : includedDatabases) {
					if (!dblist.contains(val)) {
						_invalidDBList.add(val);
					} else {
						if (!_dblist.contains(val)) {
							_dblist.add(val);
						}
					}
				}
			}
			// Exclusions run after inclusions, so a name in both lists ends up removed from
			// _dblist. A missing excluded name is still reported as invalid.
			if (!Util.isEmpty(excludedDatabases)) {
				for (String val : excludedDatabases) {
					if (!dblist.contains(val)) {
						_invalidDBList.add(val);
					}
					if (_dblist.contains(val)) {
						_dblist.remove(val);
					}
				}
			}

			// All invalid names are reported together in one exception rather than failing on the
			// first.
			if (!Util.isEmpty(_invalidDBList)) {
				throw new ConnectorException(
						"Databases list contain invalid databases "
								+ _invalidDBList);
			}
		} catch (Exception e) {
			// This also wraps the ConnectorException thrown above, so callers always see a
			// ConnectorException carrying the cause.
			throw new ConnectorException(e);
		}

	}

	/**
	 * This is a start of provisioning.
	 * 
	 * @param _plan
	 * @return
	 * @throws GeneralException
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan _plan)
			throws GeneralException {
		final ProvisioningResult result = new ProvisioningResult();

		if (_plan != null) {
			try {
				if (bLogEnabled) {
					if (log.isDebugEnabled()) {
						log.debug("Initial plan: ");
						log.debug(getLoggingPlan(_plan).toXml());
					}
				}
				List<ProvisioningPlan.AbstractRequest> requests = _plan.getAllRequests();
				if (Util.size(requests) > 0) {
					for (ProvisioningPlan.AbstractRequest req : requests) {
						try {
							// One result object is shared by every request, so errors accumulate
							// across requests and a later request resets the status to committed.
							result.setStatus(ProvisioningResult.STATUS_COMMITTED);
							handleObjectRequest(req);
						} catch (Exception e) {
							if (log.isErrorEnabled()) {
								log.error(
										"\nException occured in handling Object Request. ",
										e);
							}
							String strActualError = e.getMessage();
							result.addError(strActualError);
							this.shouldRetry(e, null, result);
							req.setResult(result);
							// A failed request skips the object fetch below but still keeps the
							// shared result.
							continue;
						}
						// Deleted objects are not fetched. Group requests are looked up by their
						// own type, everything else as an account.
						if (result.isCommitted()
								&& !req.getOp().equals(
										ProvisioningPlan.ObjectOperation.Delete)) {
							String objectType = "account";
							if (req.isGroupRequest()) {
								objectType = req.getType();
							}
							result.setObject(this.getObject(objectType,
									req.getNativeIdentity(), null));
						}

						req.setResult(result);
					}
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("\nException occured in handling Object Request. ",
							e);
				}
				result.addError(e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Final plan: ");
			log.debug(getLoggingPlan(_plan).toXml());
		}

		return result;
	}

	/**
	 * This method is going to handleObjectRequest
	 * 
	 * @param objectReq
	 * @throws Exception
	 */
	private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq)
			throws Exception {

		ProvisioningPlan.ObjectOperation op = objectReq.getOp();
		boolean isAccount = false;
		String nativeIdentity = objectReq.getNativeIdentity();
		LoggerUtil.setOperation(op.toString());
		LoggerUtil.setNativeIdentity(objectReq.getNativeIdentity());
		if (objectReq.getType() != null
				&& objectReq.getType().equals("group")) {

			isAccount = false;
			LoggerUtil.setObjectType("group");
			if (Util.isEmpty(nativeIdentity)) {
				throw new ConnectorException("Sybase Role is not valid");
			}
		}

		else if (objectReq.getType() != null
				&& objectReq.getType().equals("database_group")) {
			throw new ConnectorException(
					"database_group provisioning operation is not supported");
		} else {
			isAccount = true;
			LoggerUtil.setObjectType("account");
			// Account names containing a dot are rejected outright.
			if (Util.isEmpty(nativeIdentity) || nativeIdentity.contains(".")) {
				throw new ConnectorException("Sybase Account is not valid");
			}
		}

		switch (op) {
		case Create:
			create(objectReq, isAccount);
			break;
		case Modify:
			modify(objectReq, isAccount);
			break;
		case Delete:
			delete(objectReq, isAccount);
			break;
		case Disable:
			disable(objectReq, isAccount);
			break;
		case Enable:
			enable(objectReq, isAccount);
			break;
		// Unlock is handled exactly like Enable.
		case Unlock:
			enable(objectReq, isAccount);
			break;
		// Other operations do nothing beyond a debug message.
		default:
			if (log.isDebugEnabled()) {
				log.debug("Case not handled ");
			}
			break;
		}
	}

	/**
	 * Create Server Login USer
	 * 
	 * @param loginUserMap
	 * @param nativeIdentity
	 * @param connection
	 * @throws Exception
	 */
	public void createLoginUser(Map<String, Object> loginUserMap,
			String nativeIdentity, Connection connection,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hroleMap,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, List<String>>> hdbUsersList,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_aliases,
			MultiMap multimap_attrReq, Boolean isAdd) throws Exception {

		String password = null, dbname = null, language = null, fullname = null;
		CallableStatement cstmt = null;
		String sql = null;
		try {
			StringBuilder query = new StringBuilder();
			// Placeholders are appended in the same order the values are bound below: name,
			// password, default database, language, full name. The two lists must stay in step or
			// values land in the wrong argument.
			query.append("sp_addlogin ?, ");
			password = (String) loginUserMap.get("password");
			if (password != null) {
				int pwdlen = password.length();
				// Passwords shorter than 6 characters are rejected before any database call, for
				// example "abc12" (length 5).
				if (pwdlen < 6) {
					if (log.isDebugEnabled()) {
						log.debug("Password length is less then the minimum "
								+ pwdlen);
					}
					throw new ConnectorException(
							"Account creation failed .Password length is less then the minimum length required 6.");

				} else {
					query.append("?, ");
				}
			}
			// An unset default database falls back to master, so dbname is never null and its
			// placeholder is always present.
			if (loginUserMap.get("default_database") != null) {
				dbname = (String) loginUserMap.get("default_database");
				boolean found = isDbNameValid(dbname);
				if (!found) {
					throw new ConnectorException("Database name " + dbname
							+ " invalid");
				}
			} else {
				dbname = "master";
			}
			query.append("?, ");
			if (loginUserMap.get("default_language") != null) {
				language = (String) loginUserMap.get("default_language");
				// us_english is accepted without a lookup. Any other language must exist on the
				// server.
				if (!language.equals("us_english")) {
					boolean found = checkifLangExist(language, connection);
					if (!found) {
						throw new ConnectorException("Default Language "
								+ language + " not found ");
					}
				}

			} else {
				// Language likewise always gets a value, so its placeholder is always bound.
				language = "us_english";
			}
			query.append("? ");
			if (loginUserMap.get("full_name") != null) {
				fullname = (String) loginUserMap.get("full_name");
				query.append(",? ");
			}

			sql = query.toString();
			if (log.isDebugEnabled()) {
				log.debug("CreateLoginUser query is  " + sql);
			}
			// sp_addlogin is called with master as the current database.
			useDatabase("master", connection);
			cstmt = connection.prepareCall(sql);
			int count = 1;

			cstmt.setString(count, nativeIdentity);
			if (password != null) {
				count++;
				cstmt.setString(count, password);
			}
			if (dbname != null) {
				count++;
				cstmt.setString(count, dbname);
			}
			if (language != null) {
				count++;
				cstmt.setString(count, language);
			}
			if (fullname != null) {
				count++;
				cstmt.setString(count, fullname);
			}
			cstmt.executeUpdate();
			// set the password expiration interval if one was requested
			if (loginUserMap.get("password_expiration_interval") != null)
				setPasswordExpirationInterval(
						nativeIdentity,
						(String) loginUserMap
								.get("password_expiration_interval"), connection);

			// Either the flag is active or there are no database groups, in which case roles and
			// database users are handled per user; otherwise groups drive the work.
			if (_isDbUserNameDetail_active || hMap_dbGroups == null) {

				handleRolesAndDBUserList(loginUserMap, nativeIdentity,
						hroleMap, hdbUsersList, hMap_dbGroups, hMap_aliases,
						connection, multimap_attrReq, isAdd);
			} else {
				handleDbUserGroup(loginUserMap, nativeIdentity, hroleMap,
						hMap_dbGroups, hMap_aliases, connection,
						multimap_attrReq, isAdd);

			}

		} catch (SQLException ex) {
			throw new ConnectorException(ex);
		} catch (ConnectorException e) {
			// Rethrown unchanged so it is not wrapped twice.
			throw e;
		} finally {
			JDBCUtil.closeStatement(cstmt);

		}

	}

}
