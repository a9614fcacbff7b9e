package branobex.connector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class OracleDBConnector extends JDBCConnector {

	private static Log log = LogFactory.getLog(OracleDBConnector.class);
	private String _errorString;
	private boolean bLogEnabled;

        /**
         * Returns a comma-joined list of only the system privileges whose admin option is 'NO'.
         * For example, "CREATE SESSION (ADMIN_OPTION ='NO')" and "DROP USER (ADMIN_OPTION ='YES')"
         * give "CREATE SESSION". Returns null when the list is empty or no entry qualifies.
         */
        public String addSysPrivsNoAdminOptin(Connection connection, List<String> sysPrivList,String objectName) throws ConnectorException {
		if (bLogEnabled) enterFunction("addSysPrivsNoAdminOptin");
		String sysPrivName = null;
		String adminOption = null;
		String finalSysPirvName = null;
		String finalSysPrivWithoutAdminOption = null;
		Iterator iter = sysPrivList.iterator();
		int i = 0;
		try{
			// The loop is bounded by i. The iterator is never advanced, so hasNext only tells
			// whether the list is non-empty.
			while( iter.hasNext() && (i < sysPrivList.size()) )	{
				sysPrivName = sysPrivList.get(i);
				// Each entry must look like "NAME (ADMIN_OPTION ='NO')", the form
				// populateSysPrivList builds. Without the marker, indexOf gives -1 and substring
				// throws StringIndexOutOfBoundsException, which the IndexOutOfBoundsException
				// handler below catches.
				finalSysPirvName = sysPrivName.substring(0,sysPrivName.indexOf(" (ADMIN_OPTION ="));
				adminOption = sysPrivName.substring(sysPrivName.indexOf(" (ADMIN_OPTION ="));
				if(adminOption.indexOf("'NO'") > -1){
					if(finalSysPrivWithoutAdminOption == null){
						finalSysPrivWithoutAdminOption = (String) finalSysPirvName ;
					}else {
						finalSysPrivWithoutAdminOption = finalSysPrivWithoutAdminOption + "," + finalSysPirvName ;
					}
				}
				i++;
			}
		}
		catch(IndexOutOfBoundsException e){
			if(bLogEnabled) writeExceptionInLog(e);
			_errorString = _errorString
			+ "System privileges was not added , The format of the value entered while adding sysprivileges is not correct please follow this format' SYSTEM PRIVILEGE NAME (ADMIN_OPTION ='YES'/'NO') '";
		}
		catch(Exception e){
			if(bLogEnabled) writeExceptionInLog(e);
			_errorString += "System privileges was not added Reason : " + e.getMessage();
		}
		if (bLogEnabled) exitFunction("addSysPrivsNoAdminOptin");
		return finalSysPrivWithoutAdminOption;
	}

                /**
                 * Appends the grantee's system privileges to the caller's list and returns that
                 * same list. Query errors go to _errorString, and whatever was read so far is
                 * returned.
                 */
                public List<String> populateSysPrivList(Connection connection,List<String> sysPrivList,String objName) {
		if (bLogEnabled)enterFunction("populateSysPrivList");
		PreparedStatement statement = null;
    	String finalObjectName = ObjectWithAposTrophie(objName);
		ResultSet result = null;
		String granted_priv = null;
		String admin_option = null;
		String sql = "SELECT PRIVILEGE,ADMIN_OPTION FROM SYS.DBA_SYS_PRIVS WHERE GRANTEE= ?";
		try {
			 statement = getStatement(connection, sql);
			 statement.setString(1, finalObjectName);
			result = executeStatement(statement,true);
			while (result.next()){
				granted_priv = result.getString("PRIVILEGE");
				admin_option = result.getString("ADMIN_OPTION");
				// Builds the "NAME (ADMIN_OPTION ='YES'/'NO')" form that addSysPrivsNoAdminOptin
				// and removeSysprivs split on. Changing the text breaks both.
				sysPrivList.add(granted_priv + " (ADMIN_OPTION ='" +admin_option + "')");
			}
		} catch (SQLException e) {
			if (bLogEnabled)writeExceptionInLog(e);
			_errorString += e.getMessage();
		} catch (ConnectorException e) {
			if (bLogEnabled)writeExceptionInLog(e);
			_errorString += e.getMessage();
		} finally {
		    	closeStatement(statement);statement=null;
				closeResult(result);result=null;
		}
		if (bLogEnabled)exitFunction("populateSysPrivList");
		return sysPrivList;
	}

        /**
         * Joins the names of all entries regardless of admin option, since it matches "
         * (ADMIN_OPTION" without the "=". Unlike the add path, a malformed entry throws. Returns
         * null for an empty list.
         */
        public String removeSysprivs(Connection connection,List<String> sysPrivList,String objectName) throws ConnectorException {
		if (bLogEnabled) enterFunction("removeSysprivs");
		String sysPrivName = null;
		String finalSysPirvName = null;
		Iterator iter = sysPrivList.iterator();
		int i = 0;
		try{
			while (iter.hasNext() && (i < sysPrivList.size()))	{
				sysPrivName = sysPrivList.get(i);
				if (finalSysPirvName == null)
					finalSysPirvName = sysPrivName.substring(0,sysPrivName.indexOf(" (ADMIN_OPTION"));
				else
					finalSysPirvName = finalSysPirvName + "," +sysPrivName.substring(0,sysPrivName.indexOf(" (ADMIN_OPTION"));
				i++;
			}
		}
		catch(Exception e){
			if(bLogEnabled) writeExceptionInLog(e);
			throw new ConnectorException("The format of system privilege is not correct.Please check");
		}
		if (bLogEnabled) exitFunction("removeSysprivs");
		return finalSysPirvName;
	}

        /**
         * Checks every role rather than stopping at the first missing one, so _errorString names
         * all missing roles. Returns false if any is missing and true for an empty list.
         */
        public boolean checkForRoleExist(Connection connection,List<String> roleList,String objName) throws ConnectorException {
		if (bLogEnabled) enterFunction("checkForRoleExist");
		int i;
		String sql = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		String tempRoleName = null;
		String finalRoleName = null;
		boolean exist = false;
		boolean roleExist = true;
		try {
			for (i = 0; i < roleList.size(); i++) {
				exist = false;
				tempRoleName = roleList.get(i);
				finalRoleName = ObjectWithAposTrophie(tempRoleName);
				sql = "SELECT ROLE FROM DBA_ROLES  WHERE ROLE = ?";
				statement = getStatement(connection, sql);
				if (finalRoleName != null)
					statement.setString(1, finalRoleName);
				result = executeStatement(statement,true);
				if (result.next()) {
					exist = true;
					if (bLogEnabled)log.debug("exist is "+ exist);
				}
				if (!exist) {
					roleExist = false;
					if (bLogEnabled)log.debug("roleExist is "+ roleExist + "  Role " + tempRoleName+ " does not exist ");
					_errorString = _errorString + " Role " + tempRoleName + " does not exist, ";
				}
			}
		} catch (SQLException e) {
			if (bLogEnabled)writeExceptionInLog(e);
			_errorString += e.getMessage();
			throw new ConnectorException("If you are creating or updating the user or group the user or group is created  or other attributes are updated but all Roles are not added as "+ tempRoleName + " may not exist on server "+ e);
		} catch (ConnectorException e) {
			if (bLogEnabled)writeExceptionInLog(e);
			_errorString += e.getMessage();
			throw e;
		} catch (Exception e) {
			if (bLogEnabled)writeExceptionInLog(e);
			_errorString += e.getMessage();
			throw new ConnectorException(e);
		} finally {
				closeResult(result);result=null;
				closeStatement(statement);statement=null;
			}
		if (bLogEnabled)exitFunction("checkForRoleExist");
		return roleExist;
	}

        /**
         * role_name is set only on the first pass, so later passes take the else branch. For
         * example, ["DBA", "app_role"] gives "\"DBA\",\"app_role\"". Returns null for an empty
         * list.
         */
        public String addRoles(Connection connection,List<String> roleList,String objectName) throws ConnectorException {
		if (bLogEnabled) enterFunction("addRoles");
		String role_name = null;
		String final_role_name = null;
		Iterator iter = roleList.iterator();
		int i = 0;
			while (iter.hasNext() && (i < roleList.size())) {
			if (role_name == null) {
				role_name = roleList.get(i);
				final_role_name = quoteRoleName(role_name);
			} else if (final_role_name != null){
				final_role_name = final_role_name + "," + quoteRoleName(roleList.get(i));
			}
			i++;
		}
		if (bLogEnabled)	log.debug("final role names are " + final_role_name);
		if (bLogEnabled) exitFunction("addRoles");
		return final_role_name;
	}

        /**
         * Builds the same quoted, comma-joined list as addRoles, with the same null result for an
         * empty list.
         */
        public String removeRoles(Connection connection,List<String> roleList,String objectName) throws ConnectorException {
		if (bLogEnabled) enterFunction("removeRoles");
		String role_name = null;
		String final_role_name = null;
		Iterator iter = roleList.iterator();
		int i = 0;
		while (iter.hasNext() && (i < roleList.size())) {
			if (role_name == null) {
				role_name = roleList.get(i);
				final_role_name = quoteRoleName(role_name);
			} else if (final_role_name != null) {
				final_role_name = final_role_name + "," + quoteRoleName(roleList.get(i));
			}
			i++;
		}
		if (bLogEnabled) exitFunction("removeRoles");
		return final_role_name;
	}

	/**
	 * The name is placed inside double quotes as an Oracle quoted identifier, which keeps its
	 * case. An embedded quote would end the identifier early, so quotes and NUL are refused.
	 */
	private static String quoteRoleName(String roleName) throws ConnectorException {
		if (roleName != null && (roleName.indexOf('"') >= 0 || roleName.indexOf('\0') >= 0)) {
			throw new ConnectorException("Role name must not contain double quotes: " + roleName);
		}
		return "\"" + roleName + "\"";
	}

        /**
         * Only GRANTED_ROLE is added to the list. Errors are recorded in _errorString rather than
         * thrown, and the list is returned as filled so far.
         */
        public List<String> populateRoleList(Connection connection,List<String> roleList,String roleName) {
		if (bLogEnabled)enterFunction("populateRoleList");
		PreparedStatement statement = null;
		String finalRoleName = ObjectWithAposTrophie(roleName); 
		ResultSet result = null;
		String sql = "SELECT GRANTED_ROLE,ADMIN_OPTION FROM SYS.DBA_ROLE_PRIVS WHERE GRANTEE=?";
		try {
			statement = getStatement(connection, sql);
			if (finalRoleName != null)
				statement.setString(1, finalRoleName);
			result = executeStatement(statement,true);
			while (result.next()) {
				String granted_role = result.getString("GRANTED_ROLE");
				roleList.add(granted_role);
			}
		} catch (SQLException e) {
			if (bLogEnabled)writeExceptionInLog(e);
			_errorString += e.getMessage();
		} catch (ConnectorException e) {
			if (bLogEnabled)writeExceptionInLog(e);
			_errorString += e.getMessage();
		} finally {
				closeStatement(statement);statement=null;
				closeResult(result);result=null;
		}
		if (bLogEnabled)exitFunction("populateRoleList");
		return roleList;
	}

public ResourceObject authenticate(java.lang.String userName, java.lang.String password)throws ConnectorException, ObjectNotFoundException, SchemaNotDefinedException,ExpiredPasswordException, AuthenticationFailedException { //NOPMD
		if (bLogEnabled) enterFunction("authenticate");
		Map obj = new HashMap();
		String driverClass= null;
		String url = null;
		Connection conn = null;
		boolean bGotConn = false;
		try{
			// A quoted name is refused because the ORA-01017 retry below adds the quotes itself.
			if ((userName.startsWith("\"")) && (userName.endsWith("\""))) {
				throw new ConnectorException("Username must not be enclosed within double quotes");
			}
			Map connectionMap = new HashMap();
			connectionMap.put("type", "oracle");
			driverClass = getStringAttribute("driverClass");
			url = getStringAttribute("url");
			if (driverClass != null) {
				connectionMap.put("driverClass", driverClass);
			}
            if (url != null) {
			    connectionMap.put("url", url);
			}
            if(userName != null){
			    connectionMap.put("user", userName);
            }
            if (password != null) {
			    connectionMap.put("password", password);
            }
            connectionMap.put("disablePooling", true);
			try{
				conn = JDBCUtil.getConnection(connectionMap);
				bGotConn = true;
			}catch(GeneralException e){
				// Only ORA-01017 (invalid username/password) falls through to the quoted retry.
				// ORA-28001 (expired password) becomes ExpiredPasswordException, and any other
				// error is rethrown and becomes AuthenticationFailedException below.
				if(!e.getMessage().contains("ORA-01017")){
					if(e.getMessage().contains("ORA-28001")){
						throw new ExpiredPasswordException(userName,getObject("account", userName, null));
					}else{
						throw e;
					}
				}
				conn = null;
			}
			// On invalid credentials (ORA-01017) retry with quoted user name and password
			if(!bGotConn){
				String tempUserNme = null;
				String tempPassword = null;
				if(userName != null){
					tempUserNme = "\"" + userName + "\"";
					connectionMap.put("user", tempUserNme);
				}
	            if (password != null) {
	        		tempPassword = "\"" + password + "\"";
	            	connectionMap.put("password", tempPassword);
	            }
				conn = JDBCUtil.getConnection(connectionMap);
			}
			if(log.isDebugEnabled()) log.debug("connection for user "+ userName +"created successfully");
			// The connection serves only to prove the credentials, so it is closed at once. The
			// returned object carries just USERNAME.
			conn.close();
			conn = null;
			if(log.isDebugEnabled()) log.debug("Connection closed successfully");
		} catch (SQLException e) {
			if(log.isDebugEnabled()) log.debug("Exception occured.", e);
			if(e.getMessage().contains("ORA-28001")){
				throw new ExpiredPasswordException(userName,getObject("account", userName, null));
			}else{
				throw new AuthenticationFailedException(e);
			}
		} catch (Exception e) {
			if(log.isDebugEnabled()) log.debug("Exception occured.", e);
			// This path builds ExpiredPasswordException without the account object, unlike the
			// SQLException path above.
			if(e.getMessage().contains("ORA-28001")){
				throw new ExpiredPasswordException(userName);
			}else{
			throw new AuthenticationFailedException(e);
			}
		} finally {
			try {
				if (conn != null) {
                    conn.close();
                    if(log.isDebugEnabled())log.debug("connection closed successfully");
                }
			} catch (SQLException e) {
				if(log.isDebugEnabled()) log.debug("SQL Exception occured.", e);
			} catch (Exception e) {
				if(log.isDebugEnabled()) log.debug("Exception occured.", e);
			}
		}
		obj.put("USERNAME", userName);
		Schema schema = getSchema("account");
		if (bLogEnabled) exitFunction("authenticate");
		return defaultTransformObject(schema, obj);
	}
   
   /**
    * isAccount selects the schema and handler. The connection is closed in finally whether or not
    * handling succeeds.
    */
   public void create(ProvisioningPlan.AbstractRequest objectReq,boolean isAccount) throws ConnectorException { //NOPMD
       if (bLogEnabled) enterFunction("create");
       String objectName = objectReq.getNativeIdentity();
       Schema schema = null;
       Connection connection = null;
       List provisioning_list = objectReq.getAttributeRequests();
       ListIterator itrProvList = provisioning_list.listIterator();
            try {
            if (isAccount) {
                schema = getSchema("account");
                connection = doConnection(schema);
                handleAttributeRequestAccount(connection,itrProvList,objectName,true);
            } else {
                schema = getSchema("group");
                connection = doConnection(schema);
                handleAttributeRequestGroup(connection,itrProvList,objectName,true);
            }
        } catch (ConnectorException e) {
            throw e;
        } finally {
            closeConnection(connection);
        }
        if (bLogEnabled) exitFunction("create");
    }
}
