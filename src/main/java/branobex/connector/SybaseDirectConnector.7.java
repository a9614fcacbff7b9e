package branobex.connector;

import connector.common.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.logging.Log;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class SybaseDirectConnector extends JDBCConnector {

	private static EntityType _type;
	private static Log log;
	protected ArrayList<String> _dblist;
	private boolean _isDbUserNameDetail_active;

	enum DB_GROUP_OP {
		UNKNOWN, ADD, SET, REMOVE
	}
	enum EntityType {
		UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER,SINGLELOGINUSER, SINGLEDATABASEUSER,SINGLEDBGROUP,SINGLEROLE,ALIAS,UNIONLOGINUSER,UNIONALIAS
	}
	enum ObjectType {
		UNKNOWN,ACCOUNT, GROUP,DATABASE_GROUP, ALIAS
	}

	/**
	 * Splits a "database.name" native identity into its name part and appends
	 * the database part to the given buffer. Also sets the detected entity type.
	 */
	private String getManagedSystemName(String nativeIdentity, StringBuffer databaseName, ObjectType objectType) throws ConnectorException {
		// Only the first dot splits the identity. For example, "db1.bob" returns "bob" and appends
		// "db1", and "db1.a.b" returns "a.b". The buffer is appended to, never cleared, so callers
		// should pass an empty one.
		int delmiterIndex = nativeIdentity.indexOf(".");
		String identity = nativeIdentity;
		String dbName = null;
		// _type is static, so this call resets the entity type shared by every instance and later
		// checks read it from here. Callers must read it before the next call.
		_type = EntityType.UNKNOWN;
		if (delmiterIndex != -1) {
			identity = nativeIdentity.substring(delmiterIndex + 1).trim();
			dbName = nativeIdentity.substring(0, delmiterIndex).trim();
			if (!Util.isNullOrEmpty(dbName)) {
				_type = checkUserType(dbName, objectType);
				databaseName.append(dbName);
			} else if (objectType.equals(ObjectType.ACCOUNT)) {
				_type = EntityType.LOGINUSER;
			}
		} else if (objectType.equals(ObjectType.ACCOUNT)) {
			_type = EntityType.LOGINUSER;
		}
		// login users keep the full native identity
		if (_type.equals(EntityType.LOGINUSER)) {
			identity = nativeIdentity;
		}
		return identity;
	}

	public void modifyDBUser(String grpName, String nativeIdentity,
			String dbName, Connection connection, DB_GROUP_OP oper)
					throws ConnectorException, GeneralException {
		CallableStatement cstmt = null;
		String sql;
		StringBuffer str;
		boolean dbFound;
		if (log.isDebugEnabled()) {
			log.debug("Entering modifyDBUser " + dbName);
		}

		// A null group is a no-op. Neither the connection nor the current database is touched.
		if (grpName != null) {
			try {
				// Only ADD and SET change anything. REMOVE and UNKNOWN always throw.
				if(oper == DB_GROUP_OP.ADD || oper == DB_GROUP_OP.SET){
					// This existence check also switches the connection to dbName, so
					// sp_changegroup below runs in that database.
					dbFound = checkForExistence(EntityType.DBGROUP,dbName, grpName,connection);
					if (!dbFound) {
						if (log.isDebugEnabled()) {
							log.debug("DB Group " + grpName + " not found on database " + dbName);
						}
						throw new ConnectorException ("DB Group " + grpName + " not found on database " + dbName);
					}
					str = new StringBuffer();
					str.append("sp_changegroup ?, ?");

					sql = str.toString();
					if (log.isDebugEnabled()) {
						log.debug("The SQL statement for modifyDBUser method is "+ sql);
					}
					cstmt = connection.prepareCall(sql);
					int count=1;
					if (grpName != null) {
						cstmt.setString(count, grpName);
					}
					if (nativeIdentity != null) {
						count++;
						cstmt.setString(count, nativeIdentity);
					}

					// Execute the Callable
					cstmt.executeUpdate();
				}
				else{
					throw new ConnectorException ("Remove database group operation not supported for database user");
				}

			}catch(ConnectorException e){
				throw e;
			}
			catch (Exception e) {
				throw new ConnectorException(e);
			} finally {
				JDBCUtil.closeStatement(cstmt);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Nothing needs to be changed on database");
			}

		}
	}

	/**
	 * For DBUSER and DBGROUP, this switches the connection's current database as a side effect
	 * that lasts after the call. Groups are sysusers rows where uid equals gid, and users are rows
	 * where they differ.
	 */
	private boolean checkForExistence(EntityType type, String dbName, String loginName,Connection connection)throws ConnectorException{
		PreparedStatement statement = null;
		ResultSet result = null;
		String query = null;
		boolean found = false;
		StringBuffer queryBuffer = new StringBuffer();
		try{
			if(type == EntityType.LOGINUSER){
				query = getEntitySQL(EntityType.SINGLELOGINUSER);
			}
			else if (type == EntityType.DBUSER){
				useDatabase(dbName,connection);
				queryBuffer.append("select user_name(uid) as username  from sysusers where gid<>uid and user_name(uid) =?");
				query = queryBuffer.toString();
			}
			else if(type == EntityType.ROLE){
				query = getEntitySQL(EntityType.SINGLEROLE);
			}else if (type == EntityType.DBGROUP){
				useDatabase(dbName,connection);
				queryBuffer.append("select * from sysusers where uid=gid and name=?");
				query = queryBuffer.toString();
			}
			if (log.isDebugEnabled()) {
				log.debug("checkForExistence for entity " + type + " query is  "+ query);
			}
			statement = getStatement(connection, query);
			if (loginName != null) {
				statement.setString(1, loginName);
			}
			result = executeStatement(statement, true);
			if(result.next()){
				found = true;
			}
		}catch(Exception e){
			throw new ConnectorException(e);
		}
		return found;
	}

	/**
	 * A null or empty database list rejects every name. The match is exact and case-sensitive.
	 */
	private boolean isDbNameValid(String databaseName){
		boolean found = false;

		if(_dblist != null && !_dblist.isEmpty()){
			found = _dblist.contains(databaseName);
		}
		return found;
	}

	public void modifyLoginUser(Map<String, Object> loginUserMap,String nativeIdentity, Connection connection,HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hroleMap, HashMap<String,HashMap<ProvisioningPlan.AttributeRequest, List<String>>> hdbUsersList, HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups, HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_aliases,Schema schema,@SuppressWarnings("rawtypes") MultiMap multimap_attrReq,boolean isAdd)throws ConnectorException {

		String query = null;
		// Validation failures collect here instead of throwing, so later steps such as fullname
		// and password still run. The combined exception is thrown afterwards.
		String errorlist = "";
		boolean found = false;


		CallableStatement cstmt = null;
		StringBuffer str;
		try {

			String dbName = (String) loginUserMap.get("default_database");


			str = new StringBuffer();
			if (dbName != null) {
				found=isDbNameValid(dbName);
				if(found){

					str.append("sp_modifylogin ?, defdb, ?");
					query = str.toString();

					if (log.isDebugEnabled()) {
						log.debug("The SQL for modify is "+ query);
					}
					cstmt = connection.prepareCall(query);
					int count = 1;
					cstmt.setString(count, nativeIdentity);

					if (dbName != null) {
						count++;
						cstmt.setString(count, dbName);
					}
					cstmt.execute();
					cstmt.close();

				}
				else
					errorlist +="Default DB "+ dbName +" not found ";

			}

			String defLanguage = (String) loginUserMap.get("default_language");
			// No call is made for us_english, and its existence is never checked.
			if (defLanguage != null && !defLanguage.equals("us_english")) {
				found=checkifLangExist(defLanguage,connection);
				if(found){

					str = null;
					str = new StringBuffer();
					str.append("sp_modifylogin ?, deflanguage, ?");
					query = str.toString();

					if (log.isDebugEnabled()) {
						log.debug("The SQL for modify is "+ query);
					}
					cstmt = connection.prepareCall(query);
					int count = 1;
					cstmt.setString(count, nativeIdentity);

					if (defLanguage != null) {
						count++;
						cstmt.setString(count, defLanguage);
					}
					cstmt.execute();
					cstmt.close();

				}
				else
					errorlist +="Default Language "+ defLanguage +" not found ";
			}

			// change sp modlogin for fullname
			String fullname = (String) loginUserMap.get("full_name");
			if (fullname != null) {

				str = null;
				str = new StringBuffer();
				str.append("sp_modifylogin ?, fullname, ?");
				query = str.toString();

				if (log.isDebugEnabled()) {
					log.debug("The SQL for modify is "+ query);
				}
				cstmt = connection.prepareCall(query);
				int count = 1;
				cstmt.setString(count, nativeIdentity);

				if (fullname != null) {
					count++;
					cstmt.setString(count, fullname);
				}
				cstmt.execute();
				cstmt.close();
			}
			String chgPasswd = loginUserMap.get("password") != null ? (String) loginUserMap.get("password") : null;
			String currentPasswd = loginUserMap.get("currentPassword") != null ? (String) loginUserMap.get("currentPassword") : null;
			Boolean isPreExpire = loginUserMap.get("preExpire") != null ?  ((Boolean) loginUserMap.get("preExpire")): false;
			if (chgPasswd != null){
				String adminPassword = (String) getEncryptedSchemaConfig(schema, "password");
				int pwdlen = minPasswdlength(nativeIdentity,connection);
				// If the minimum length is not found, it is -1, so any password length passes.
				if(chgPasswd.length() < pwdlen)
					errorlist +="Password length is less then the minimum "+pwdlen+" ";
				else{
					// The admin path is used when preExpire is set or no current password is
					// given. Otherwise the change is made over the user's own connection.
					if ((isPreExpire !=null && isPreExpire) || currentPasswd == null || currentPasswd.isEmpty()){
						// admin context
						if (log.isDebugEnabled()) {
							log.debug("Password change executed from admin context.");
						}
						changePassword(nativeIdentity, connection, chgPasswd, adminPassword);
					}
					else
						changePasswordBySelfServe(connection,nativeIdentity,chgPasswd,currentPasswd);
				}
			}

			//expiration policy setup for the user
			if(loginUserMap.get("password_expiration_interval")!=null){
				setPasswordExpirationInterval(nativeIdentity,(String)loginUserMap.get("password_expiration_interval"),connection);
			}

			// Any collected error stops the run before group, role and alias handling, but after
			// any successful modifylogin, password and expiration calls have already taken effect.
			if (errorlist != null && errorlist.length() > 0) {
				if (log.isErrorEnabled()) {
					log.error("errorlist "+ errorlist);
				}
				throw new ConnectorException(errorlist);

			}

			// Group handling is used only when user-name detail is inactive and groups were
			// supplied. Every other case goes to role and user-list handling.
			if(!_isDbUserNameDetail_active && hMap_dbGroups!= null){
				handleDbUserGroup(loginUserMap,nativeIdentity,hroleMap,hMap_dbGroups,hMap_aliases,connection,multimap_attrReq,isAdd);
			}
			else{
				handleRolesAndDBUserList(loginUserMap,nativeIdentity,hroleMap,hdbUsersList,hMap_dbGroups,hMap_aliases,connection,multimap_attrReq,isAdd);
			}

		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Login details are read over the admin connection before the user's own connection is opened.
	 * The password changes only when password_expired is reported as "NO".
	 */
	private void changePasswordBySelfServe(Connection adminCon,String nativeIdentity, String chgPasswd, String currentPasswd)throws SQLException,GeneralException{
		if(log.isDebugEnabled()){
			log.debug("changePasswordBySelfServe execute: Native identity, chgPasswd and currentPasswd present.");
		}
		Connection selfserveConnection;
		Properties properties = new Properties();
		String driverClass = (String)getAttributes().get("driverClass");
		String url = (String)getAttributes().get("url");
		properties.put("NEWPASSWORD", chgPasswd);
		HashMap nativeIdentitydetails = getDisplayLoginDetails(nativeIdentity, adminCon);
		// This logs in as the target user with the current password and passes the new one as
		// NEWPASSWORD.
		selfserveConnection =JDBCUtil.getConnection(driverClass,null,url, nativeIdentity, currentPasswd,properties);
		if(selfserveConnection !=null){
			if(nativeIdentitydetails != null && nativeIdentitydetails.containsKey("password_expired") && "NO".equalsIgnoreCase((String)nativeIdentitydetails.get("password_expired")) )
				changePassword(nativeIdentity, selfserveConnection, chgPasswd, currentPasswd);
			selfserveConnection.close();
		}
	}
	/**
	 * Parameter order is the caller's password, then the new password, then the login. The admin
	 * path passes the admin password, and self-serve passes the user's current password.
	 */
	private void changePassword(String nativeIdentity,Connection connection,String chgPasswd,String adminPassword)throws SQLException{
		CallableStatement cstmt = null;
		StringBuffer str;
		str = new StringBuffer();
		str.append("sp_password ?,?,?");
		String query = str.toString();
		if (log.isDebugEnabled()) {
			log.debug("The SQL for modify is "+ query);
		}
		cstmt = connection.prepareCall(query);
		int count = 1;
		cstmt.setString(count, adminPassword);

		if (chgPasswd != null) {
			count ++;
			cstmt.setString(count, chgPasswd);
		}

		if (nativeIdentity != null) {
			count ++;
			cstmt.setString(count, nativeIdentity);
		}
		cstmt.execute();
		cstmt.close();

		if (log.isDebugEnabled()) {
			log.debug("changePassword executed successful.");
		}
	}

	public int minPasswdlength(String loginName,Connection connection) throws ConnectorException {
		// -1 is returned when no warning carries the minimum length.
		int length=-1;

		CallableStatement cstmt = null;
		StringBuffer str;
		try {
			str = new StringBuffer();
			str.append("sp_displaylogin ?");
			String sql = str.toString();
			if (log.isDebugEnabled()) {
				log.debug("The SQL  is "+ sql);
			}
			cstmt = connection.prepareCall(sql);
			cstmt.setString(1, loginName);
			cstmt.executeUpdate();
			SQLWarning sqw = cstmt.getWarnings();
			while( sqw != null){

				sqw = sqw.getNextWarning();
				if(sqw != null){
					String message = sqw.getMessage();
					// The value is taken from the text after this label and must parse as an
					// integer, or a ConnectorException is thrown. For example, "Minimum password
					// length: 6" yields 6.
					String text = "Minimum password length:";
					int index = message.indexOf(text);
					if(index != -1){
						String minlength = message.substring(index + text.length(), message.length()).trim();
						length = Integer.parseInt(minlength);
						break;
					}
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception ");
			}
			throw new ConnectorException(e);

		} finally {
			closeStatement(cstmt);
		}
		return length;

	}
}
