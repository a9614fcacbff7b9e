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
import org.apache.commons.logging.Log;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;

public class SybaseDirectConnector extends JDBCConnector {
	
	private static Log log;

	protected JDBCObjectIterator iterator;
	protected ArrayList<String> _dblist;

	enum EntityType {
		UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER, SINGLELOGINUSER, SINGLEDATABASEUSER, SINGLEDBGROUP, SINGLEROLE, ALIAS,UNIONLOGINUSER,UNIONALIAS
	}

	enum ObjectType {
		UNKNOWN, ACCOUNT, GROUP, DATABASE_GROUP, ALIAS
	}

	/**
	 * Matches the language name against master's syslanguages exactly and case-sensitively,
	 * stopping at the first hit. Any failure, including the switch to master, becomes a
	 * ConnectorException.
	 */
	private boolean checkifLangExist(String languagename, Connection conn)
			throws ConnectorException {
		boolean exist = false;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;
		try {
			useDatabase("master", conn);
			sql = "select name from syslanguages";
			pstmt = getStatement(conn, sql);
			rs = executeStatement(pstmt, true);
			while (rs.next()) {
				if (rs.getString("name").equals(languagename)) {
					exist = true;
					break;
				}
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			JDBCUtil.closeStatement(pstmt);
			JDBCUtil.closeResult(rs);
		}
		return exist;

	}

	/**
	 * Builds one GRANT ROLE or REVOKE ROLE statement for all requested roles, with one "?" per
	 * role and a final "?" for the grantee. For example, two valid roles give "GRANT ROLE ?,? TO
	 * ?". Failures are recorded on the AttributeRequest that asked for the role.
	 */
	private void addRemoveRolesToUser(HashMap<ProvisioningPlan.AttributeRequest, Object> hMaprole,
			Connection conn, String nativeId, boolean isAdd)
			throws ConnectorException {

		Iterator iter = hMaprole.keySet().iterator();
		String obj = null;
		ProvisioningResult presult = null;
		Iterator listIter = null;
		List roleList = null;

		StringBuffer error = new StringBuffer();
		StringBuffer sucess = new StringBuffer();
		StringBuffer query = null;
		int count = 1;
		if (isAdd)
			query = new StringBuffer("GRANT ROLE ");
		else
			query = new StringBuffer("REVOKE ROLE ");
		Object obj2 = null;
		ProvisioningPlan.AttributeRequest key = null;

		ArrayList errorlist = new ArrayList();
		ArrayList sucesslist = new ArrayList();
		StringBuffer validQuery = new StringBuffer();

		boolean isValidQuery = false;
		while (iter.hasNext()) {
			key = (ProvisioningPlan.AttributeRequest) iter.next();
			obj2 = hMaprole.get(key);
			log.debug(" I ");

			if ((obj2 instanceof List) && (obj2 != null)) {
				log.debug(" II " + obj2);
				roleList = (List) obj2;
				listIter = roleList.iterator();
				while (listIter.hasNext()) {
					obj = (String) listIter.next();
					// formAddRemoveRoleQuery writes "true" into validQuery only when the role may
					// be used. It is recreated after each role so the next check starts empty.
					formAddRemoveRoleQuery(isAdd, obj, errorlist, sucesslist,
							conn, validQuery, true, nativeId);
					if(log.isDebugEnabled()) 
					log.debug("Validquery is 1 " + validQuery.toString());
					if (validQuery.toString().equals("true")) {
						query.append("?,");
						isValidQuery = true;

					}
					validQuery = new StringBuffer();

				}

				// List entries end with a separator, so the last character is cut off when the
				// error text is set.
				if (!errorlist.isEmpty()) {
					Iterator iterator = errorlist.iterator();
					while (iterator.hasNext()) {
						String errorStr = (String) iterator.next();
						error.append(errorStr);
					}
					if (error.length() > 0) {
						if (!sucesslist.isEmpty()) {
							log.debug("sucess list  " + sucesslist);
							for (String elem : (ArrayList<String>) sucesslist) {
								sucess.append(elem);
							}
						}
						if (sucess.length() > 0) {
							error.append(sucess);
						}
						presult = new ProvisioningResult();
						presult.setStatus("failed");
						// For example, " Role r has not been granted to user u ," loses its final
						// ",".
						presult.addError(error.substring(0, error.length() - 1));
						key.setResult(presult);
					}
				}
				continue;
			}
			if (obj2 instanceof String) {
				obj = (String) obj2;
				if (roleList == null)
					roleList = new ArrayList();

				
				roleList.add(obj);
				formAddRemoveRoleQuery(isAdd, obj, errorlist, sucesslist, conn,
						validQuery, false, nativeId);
				if(log.isDebugEnabled()) 
				log.debug("Validquery is 2 " + validQuery.toString());
				if (validQuery.toString().equals("true")) {
					query.append("?").append(",");
					isValidQuery = true;
					if(log.isDebugEnabled()) 
					log.debug("query is 1 " + query.toString());

				}
				validQuery = new StringBuffer();

				if (!errorlist.isEmpty()) {
					Iterator iterator = errorlist.iterator();
					while (iterator.hasNext()) {
						String errorStr = (String) iterator.next();
						error.append(errorStr);
					}
					if (error.length() > 0) {
						presult = new ProvisioningResult();
						presult.setStatus("failed");
						presult.addError(error.toString());
						key.setResult(presult);
					}
				}
				errorlist = new ArrayList();
			}
		}
		// No statement runs unless at least one role passed validation.
		if (isValidQuery) {
			String sql = null;
			if (query.length() > 0) {
				// Drops the trailing comma left by the last "?," appended.
				sql = query.substring(0, query.length() - 1);
			}
			String subs = null;
			if (isAdd)
				subs = " TO ";
			else
				subs = " FROM ";

			sql = sql + subs + " ?";
			PreparedStatement pstmt = null;
			try {
				if(log.isDebugEnabled()) 
				log.debug("addRemoveRolesToUser " + sql);
				pstmt = getStatement(conn, sql);
				listIter = roleList.iterator();
				while (listIter.hasNext()) {
					obj = (String) listIter.next();
					pstmt.setString(count, obj);
					count++;
				}
				// The grantee placeholder is bound only when nativeId is present.
				if (nativeId != null) {
					pstmt.setString(count, nativeId);
				}
				executeStatement(pstmt, false);
			} catch (Exception e) {
				if(log.isErrorEnabled()) 
				log.error("Exception removeRolesToUser " + e.getMessage(), e);
				throw new ConnectorException(e);
			} finally {
				JDBCUtil.closeStatement(pstmt);
			}
		}
	}

	/**
	 * Role names are checked against master. A grant needs only the role to exist. A revoke also
	 * needs getRoles(nativeId) to list the role. Each problem becomes one errorList entry and each
	 * list success one sucessList entry. When isList is true, a separator is added so the caller
	 * can join them.
	 */
	private void formAddRemoveRoleQuery(boolean isAdd, String roleName,
			ArrayList<String> errorList, ArrayList<String> sucessList, Connection conn,
			StringBuffer validQuery, boolean isList, String nativeId)
			throws ConnectorException {

		StringBuffer error = new StringBuffer();
		StringBuffer sucess = new StringBuffer();
		ArrayList loginuserRoleList = null;
		boolean alreadyPresent = false;

		boolean exist = checkForExistence(EntityType.ROLE, "master", roleName,
				conn);
		if (!exist) {
			log.debug(" in not exist ");
			error.append("Cannot ");
			if (isAdd)
				error.append("add ");
			else
				error.append("remove ");

			error.append(" role ").append(roleName).append(
					", it does not exist ");
			if (isList)
				error.append(",");
		} else {
			if (!isAdd) {
				loginuserRoleList = getRoles(nativeId);
				if (loginuserRoleList != null && !loginuserRoleList.isEmpty()) {
					alreadyPresent = loginuserRoleList.contains(roleName);
				}
				if (alreadyPresent) {
					validQuery.append("true");
					if (isList) {
						sucess.append(" Removed role ").append(roleName).append("'");
									}
				} else {
					error.append(" Role ").append(roleName)
							.append(" has not been granted to user ")
							.append(nativeId);
					if (isList)
						error.append(" ,");
				}
			} else {

				validQuery.append("true");
				if (isList)
					sucess.append(" Sucessfully  Added role ").append(roleName)
							.append(" ,");
			}
		}
		if (error.length() > 0) {
			log.debug("adding to erro list ");
			errorList.add(error.toString());
		}
		if (sucess.length() > 0) {
			log.debug("adding to sucess list ");
			sucessList.add(sucess.toString());
		}
	}

	/**
	 * Locks or unlocks a login through sp_locklogin in master. Only the login name is bound; the
	 * action is a literal. A missing login raises a ConnectorException.
	 */
	private void changeUserStatus(String loginName, boolean enabled,
			Connection conn) throws ConnectorException {
		boolean exist = checkForExistence(EntityType.LOGINUSER, "master",
				loginName, conn);
		StringBuffer query = new StringBuffer();

		if (exist) {
			
			useDatabase("master", conn);
			if(log.isDebugEnabled()) 
			log.debug("Setting connection to use master database before sp_locklogin call");
		
		
			String callSP = null;
			CallableStatement cstmt = null;
			StringBuffer sql = new StringBuffer();
			sql.append(" sp_locklogin ?");
			callSP = sql.toString();
			if (!enabled) {
				callSP += " , 'lock'";

			} else {
				callSP += " , 'unlock'";

			}

			try {
				if(log.isDebugEnabled()) 
				log.debug("changeUserStatus query is  " + callSP);
				cstmt = conn.prepareCall(callSP);
				cstmt.setString(1, loginName);
				cstmt.executeUpdate();
			} catch (Exception e) {
				throw new ConnectorException(e);
			} finally {
				JDBCUtil.closeStatement(cstmt);
			}
		} else {
			throw new ConnectorException(" LoginUser does not exist");
		}
	}

	/**
	 * Any attribute changes are applied through modify before the login is locked. Only accounts
	 * can be disabled.
	 */
	public void disable(ProvisioningPlan.AbstractRequest object, boolean isAccount)
			throws ConnectorException, ObjectNotFoundException {

		Connection conn = null;
		Schema schema = null;
		String nativeId = object.getNativeIdentity();
		List attrRequestslist = object.getAttributeRequests();
		if (isAccount) {

			try {
				if (!Util.isEmpty(attrRequestslist)) {
					modify(object, isAccount);
				}
				schema = getSchema("account");
				conn = getConnection(schema, null);
				changeUserStatus(nativeId, false, conn);
			} catch (Exception e) {
				throw new ConnectorException(e);
			} finally {
				JDBCUtil.closeConnection(conn);
			}
		} else
			throw new ConnectorException(
					"Disable operation is not supported for Non Account type");
	}

	/**
	 * Mirrors disable: modify runs first, then the login is unlocked.
	 */
	public void enable(ProvisioningPlan.AbstractRequest object, boolean isAccount)
			throws ConnectorException, ObjectNotFoundException {

		Connection conn = null;
		Schema schema = null;
		List attrRequestslist = object.getAttributeRequests();
		String nativeId = object.getNativeIdentity();
		if (isAccount) {
			try {
				if (!Util.isEmpty(attrRequestslist)) {
					modify(object, isAccount);
				}
				schema = getSchema("account");
				conn = getConnection(schema, null);
				changeUserStatus(nativeId, true, conn);
			} catch (Exception e) {
				throw new ConnectorException(e);
			} finally {
				JDBCUtil.closeConnection(conn);
			}

		} else
			throw new ConnectorException(
					"Enable operation is not supported for Non Account type");

	}

	public void delete(ProvisioningPlan.AbstractRequest object, boolean isAccount)
			throws ConnectorException, ObjectNotFoundException, SQLException {

		Connection conn = null;
		PreparedStatement pstmt = null;

		String nativeId = object.getNativeIdentity();
		Schema schema = null;
		StringBuffer query = new StringBuffer();
		if (isAccount) {
			try {
				schema = getSchema("account");

				conn = getConnection(schema, null);
				// The database list is loaded on this connection before the login is deleted.
				populateDBList(conn);
				deleteLoginUser(nativeId, conn);
			} catch (Exception e) {
				throw new ConnectorException(e);
			} finally {
				JDBCUtil.closeConnection(conn);
			}
		} else {
			// delete the role.check if role exists before deleting
			query.append("DROP ROLE '");
			// The role name is placed directly in the SQL after quoteSQLPassword, not bound as a
			// parameter.
			query.append(Util.quoteSQLPassword(nativeId)).append("'");
			try {
				// schema is still null on this path.
				conn = getConnection(schema, null);
				useDatabase("master", conn);

				boolean found = checkForExistence(EntityType.ROLE, "master",
						nativeId, conn);
				if (!found) {
					throw new ObjectNotFoundException("Role " + nativeId
							+ " not found on sybase server ");
				}
				pstmt = getStatement(conn, query.toString());
				executeStatement(pstmt, false);
			} catch (ObjectNotFoundException e) {
				throw e;

			} catch (Exception e) {
				throw new ConnectorException(e);
			} finally {
				JDBCUtil.closeStatement(pstmt);
				JDBCUtil.closeConnection(conn);
			}
		}
	}

	/**
	 * Returns UNKNOWN when _dblist has not been loaded. A name that is not a known database makes
	 * an ACCOUNT a LOGINUSER. A known database maps ACCOUNT, DATABASE_GROUP and ALIAS to
	 * database-level types. GROUP always stays UNKNOWN.
	 */
	public EntityType checkUserType(String dbName, ObjectType objType)
			throws ConnectorException {
		EntityType usertype = EntityType.UNKNOWN;
		if (_dblist != null) {
			boolean found = isDbNameValid(dbName);
			if (!found) {
				if (objType.equals(ObjectType.ACCOUNT)) {
					usertype = EntityType.LOGINUSER;
				}

			} else {
				if (objType.equals(ObjectType.ACCOUNT)) {
					usertype = EntityType.DBUSER;
				} else if (objType.equals(ObjectType.DATABASE_GROUP)) {
					usertype = EntityType.DBGROUP;
				} else if (objType.equals(ObjectType.ALIAS)) {
					usertype = EntityType.ALIASUSER;

				}
			}
		}
		return usertype;
	}

}
