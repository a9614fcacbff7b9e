package branobex.connector;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;

 public class OracleDBConnector extends JDBCConnector { 

    private static Log log = LogFactory.getLog(OracleDBConnector.class);
    public String DEFAULT_TABLESPACE;
	private String _errorString;
	private boolean bLogEnabled;
	private String _operationName;


	public void removeEntitlements(Connection connection, String entitlementsToRemove, String objectName)
			throws ConnectorException {
		if (bLogEnabled) {
			enterFunction("removeEntitlements");
		}
		StringBuilder sql = new StringBuilder();
		PreparedStatement statement = null;
		String errorMsg = null;

		sql.append("REVOKE " + entitlementsToRemove + " from "
				+ quoteIdentifier(objectName));

		try {

			if (sql != null && sql.length() > 0) {
				statement = getStatement(connection, sql.toString());
			}
			executeStatement(statement, false);

		} catch (SQLException sqle) {
			if (bLogEnabled) {
				writeExceptionInLog(sqle);
			}
			throw new ConnectorException(sqle);
		} catch (ConnectorException ce) {
			if (bLogEnabled) {
				writeExceptionInLog(ce);
			}
			errorMsg = ce.getMessage();
			if (errorMsg.contains("ORA-01951") || errorMsg.contains("ORA-01952")) {
				// the role or privilege was not granted, so there is nothing to revoke

			} else
				throw ce;
		} catch (Exception exp) {
			if (bLogEnabled) {
				writeExceptionInLog(exp);
			}
			throw new ConnectorException(exp);
		}

		finally {
			closeStatement(statement);
			statement = null;
		}
		if (bLogEnabled) {
			exitFunction("removeEntitlements");
		}
	}

	public void addEntitlementsWithAdminOption(Connection connection, String entitlementsToAdd,
			String objectName) throws ConnectorException {
		if (bLogEnabled) {
			enterFunction("addEntitlementsWithAdminOption");
		}
		StringBuilder sql = new StringBuilder();
		PreparedStatement statement = null;
		sql.append("GRANT " + entitlementsToAdd + " TO " + quoteIdentifier(objectName)
				+ " " + "WITH ADMIN OPTION");

		try {

			if (sql != null && sql.length() > 0) {
				statement = getStatement(connection, sql.toString());
			}
			executeStatement(statement, false);

		}
		 catch (SQLException sqle) {
			if (bLogEnabled) {
				log.debug("the entitlements " + entitlementsToAdd
						+ " can not be added because ", sqle);
			}
			throw new ConnectorException("the entitlements "
					+ entitlementsToAdd + " can not be added because " + sqle);
		}
		 catch (ConnectorException ce) {
			if (bLogEnabled) {
				writeExceptionInLog(ce);
			}
			throw ce;
		}
		 catch (Exception exp) {
			if (bLogEnabled) {
				writeExceptionInLog(exp);
			}
			throw new ConnectorException(exp);
		}

		finally {
			closeStatement(statement);
			statement = null;
		}
		if (bLogEnabled) {
			exitFunction("addEntitlementsWithAdminOption");
		}

	}

	public void addEntitlementsWithoutAdminOption(Connection connection,
			String entitlementsToAdd, String objectName) throws ConnectorException {
		if (bLogEnabled) {
			enterFunction("addEntitlementsWithoutAdminOption");
		}
		StringBuilder sql = new StringBuilder();
		PreparedStatement statement = null;
		sql.append("GRANT " + entitlementsToAdd + " TO " + quoteIdentifier(objectName));

		try {

			if (sql != null && sql.length() > 0) {
				statement = getStatement(connection, sql.toString());
			}
			executeStatement(statement, false);

		}
		 catch (SQLException sqle) {
			if (bLogEnabled) {
				log.debug("the entitlements " + entitlementsToAdd
						+ " can not be added because ", sqle);
			}
			throw new ConnectorException("the entitlements "
					+ entitlementsToAdd + " can not be added because " + sqle);
		}
		 catch (ConnectorException ce) {
			if (bLogEnabled) {
				writeExceptionInLog(ce);
			}
			throw ce;
		}
		 catch (Exception exp) {
			if (bLogEnabled) {
				writeExceptionInLog(exp);
			}
			throw new ConnectorException(exp);
		}

		finally {
			closeStatement(statement);
			statement = null;
		}
		if (bLogEnabled) {
			exitFunction("addEntitlementsWithoutAdminOption");
		}

	}

	/**
     * The method modifies the provided User with the provided attributes if
     * available.
     * 
     * @param connection
     *            SQL Connection object
     * @param password
     *            value of password
     * @param defTableSpace
     *            value of the default table space
     * @param authType
     *            value of the auth type attribute.
     * 
     * @throws ConnectorException
     * 
     */
	public void modifyUser(Connection connection, String password,
			ProvisioningPlan.Operation passwordOp, String profile, ProvisioningPlan.Operation profileOp,
			String defTableSpace, ProvisioningPlan.Operation defTableSpaceOp,
			String tempTableSpace, ProvisioningPlan.Operation tempTableSpaceOp,
			String authType, ProvisioningPlan.Operation authTypeOp, String objectName,
			String quota_sizeDefTableSpace) throws ConnectorException {

		if (bLogEnabled) {
			enterFunction("modifyUser");
		}
		
		PreparedStatement statement = null;

		boolean identifiedByPassword = false;

		StringBuffer sql = new StringBuffer();
		sql.append("ALTER USER " + quoteIdentifier(objectName));
		
		if(_operationName!=null) {
			if(_operationName.equals("enable")) {
				sql.append("  ACCOUNT UNLOCK");
			}
			if(_operationName.equals("disable")) {
				sql.append("  ACCOUNT LOCK");
			}
			
		}
		if (password != null) {
			sql.append(" IDENTIFIED BY " + quoteIdentifier(password));
			identifiedByPassword = true;
		}

		if (authType != null && !identifiedByPassword) {
			if (authType.equalsIgnoreCase("EXTERNAL")) {
				sql.append(" IDENTIFIED EXTERNALLY");
			}
			if (authType.equalsIgnoreCase("GLOBAL")) {
				sql.append(" IDENTIFIED GLOBALLY");
			}
		}
		if (Util.isNotNullOrEmpty(defTableSpace)
				&& (defTableSpaceOp.name().equalsIgnoreCase("Add") || defTableSpaceOp
						.name().equalsIgnoreCase("Set"))
				&& checkForTableSpace(defTableSpace, connection)) {
			sql.append(" DEFAULT TABLESPACE " + quoteIdentifier(defTableSpace));
		}
		if (Util.isNullOrEmpty(defTableSpace)
				&& (Util.isNotNullOrEmpty(quota_sizeDefTableSpace))) {
			defTableSpace = fetchDefaultTablespaceValue(connection,
					objectName);

		}
		if (Util.isNotNullOrEmpty(defTableSpace)
				&& (Util.isNotNullOrEmpty(quota_sizeDefTableSpace)  && (checkQuotaSpaceValue(quota_sizeDefTableSpace)))) {
			sql.append(" QUOTA " + quota_sizeDefTableSpace + " ON "
					+ quoteIdentifier(defTableSpace));
		}

		if (Util.isNotNullOrEmpty(tempTableSpace)
				&& (tempTableSpaceOp.name().equalsIgnoreCase("Add") || tempTableSpaceOp
						.name().equalsIgnoreCase("Set"))) {
			if (checkForTableSpace(tempTableSpace, connection)) {
				sql.append(" TEMPORARY TABLESPACE " + quoteIdentifier(tempTableSpace));
			}
		}
		if (Util.isNotNullOrEmpty(profile)
				&& (profileOp.name().equalsIgnoreCase("Add") || profileOp
						.name().equalsIgnoreCase("Set"))) {
			if (checkForProfileExist(profile, connection)) {
				sql.append(" PROFILE " + quoteIdentifier(profile));
			}
		}

		try {
			if (password != null) {// password has same logic of
									// authentication but as a hidden fields
									// for not displaying password in plain
									// text
									// we are checking here if it is not null
									// replace output mask with *
				String maskedPasswordString = sql.toString().replace(password,
						"********");

				setMaskedSQL(maskedPasswordString);
				if (bLogEnabled|| log.isDebugEnabled() ) {
					log.debug("The modify user query is"
							+ maskedPasswordString);
				}

			}

			else {
				setMaskedSQL(sql.toString());
				if (log.isDebugEnabled()) {
					log.debug("Procedure is " + sql.toString());
				}
			}
			if (sql != null && sql.length() > 0) {
				statement = getStatement(connection, sql.toString());
			}
			executeStatement(statement, false);
		}
		
		 catch (SQLException sqle) {
			if (bLogEnabled) {
				writeExceptionInLog(sqle);
			}
			throw new ConnectorException(sqle);
		}
		 catch (ConnectorException ce) {
			if (bLogEnabled) {
				writeExceptionInLog(ce);
			}
			throw ce;
		}
		 catch (Exception exp) {
			if (bLogEnabled) {
				writeExceptionInLog(exp);
			}
			throw new ConnectorException(exp);
		}
		finally {
			closeStatement(statement);
			statement = null;
		}
		if (bLogEnabled) {
			exitFunction("modifyUser");
		}
	}
	/**
     * This method returns the default table space value for passed user
     * 
     * @param connection
     *            SQL Connection object
     * @param username
     *            value of the user whose default tablespace value needs to be
     *            retrieved
     * 
     * @throws ConnectorException
     */
	public String fetchDefaultTablespaceValue(Connection connection,
			String username) throws ConnectorException {

		if (bLogEnabled) {
			enterFunction("fetchDefaultTablespace");
		}
		
		String sql = null;
		String defaultTableSpace =  null;
		PreparedStatement statement = null;
		ResultSet result = null;
	
			try {
				sql = "SELECT DEFAULT_TABLESPACE FROM DBA_USERS"
						+ " WHERE USERNAME = ?";
				statement = getStatement(connection,sql);
				statement.setString(1, username);
				result= executeStatement(statement,true);
				if (result.next() && result.getObject(DEFAULT_TABLESPACE)!=null) {
					defaultTableSpace = result.getObject(DEFAULT_TABLESPACE).toString();
							
				}
			}
			catch (Exception e) {
				if (bLogEnabled) {
					writeExceptionInLog(e);
				}
				throw new ConnectorException(e);
				
			} 
			finally {
				closeResult(result);
				result = null;
				closeStatement(statement);
				statement = null;
			}
		
		if (bLogEnabled) {
			exitFunction("fetchDefaultTablespaceValue");
		}
		
		return defaultTableSpace;
		
	}

	public boolean checkForSysPrivExist(Connection connection,
			List<String> SysPrivListProvisioning, String roleName) throws ConnectorException {
		if (bLogEnabled) {
			enterFunction("checkForSysPrivExist");
		}
		
		String sql = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		String tempPrivName = null;
		String finalPrivName = null;
		String finalPrivNameWithApos= null;
		
		boolean exist = false;
		boolean sysPrivExist = true;

		try {
			for (int i = 0; i < SysPrivListProvisioning.size(); i++) {
				exist = false;
				tempPrivName = SysPrivListProvisioning.get(i);
				if (tempPrivName.toUpperCase().contains(" (ADMIN_OPTION =")) {
					finalPrivName = tempPrivName.substring(0,
							tempPrivName.indexOf(" (ADMIN_OPTION ="));
				} else {
					finalPrivName = tempPrivName.trim();
				}
				finalPrivNameWithApos = ObjectWithAposTrophie(finalPrivName);
				sql = "SELECT NAME FROM SYSTEM_PRIVILEGE_MAP"
						+ " WHERE NAME = ?";
				// release the previous iteration's cursor before opening a new one
				closeResult(result);
				result = null;
				closeStatement(statement);
				statement = null;
				statement = getStatement(connection, sql);
				statement.setString(1, finalPrivNameWithApos);
				result = executeStatement(statement, true);
				if (result.next()) {
					exist = true;
				}

				if (!exist) {
					sysPrivExist = false;
					_errorString = _errorString
							+ " Either system privilege does not exist or you need to provide system privilege in correct format that is PRIVILEGE NAME (ADMIN_OPTION ='YES' OR 'NO')  ";
				}

			}
		} 
		catch (StringIndexOutOfBoundsException sioe) {
			if (bLogEnabled) {
				log.debug("Either system privilege does not exist or you need to provide system privilege in correct format that is PRIVILEGE NAME (ADMIN_OPTION ='YES' OR 'NO') ");

			}
			throw new ConnectorException(
					"If user or group is getting created or updated the user or group is created and the other attribute of user or group are updated but system privilege is not added as either system privilege does not exist or you need to provide system privilege in correct format that is PRIVILEGE NAME (ADMIN_OPTION ='YES' OR 'NO') ");
		}
			catch (SQLException sqle) {
				if (bLogEnabled) {
					writeExceptionInLog(sqle);
				}
				throw new ConnectorException(sqle);
			}
			

		catch (ConnectorException ce) {
			if (bLogEnabled) {
				writeExceptionInLog(ce);
			}
			throw ce;
		} catch (Exception exp) {
			if (bLogEnabled) {
				writeExceptionInLog(exp);
			}
			throw new ConnectorException(exp);
		}
		finally {
			closeResult(result);
			result = null;
			closeStatement(statement);
			statement = null;
		}
		if (bLogEnabled) {
			exitFunction("checkForSysPrivExist");
		}

		return sysPrivExist;
	}

	public String addSysPrivsAdminOption(
			Connection connection, List<String> sysPrivList,
			String objectName) throws ConnectorException {

		if (bLogEnabled) {
			enterFunction("addSysPrivsAdminOption");
		}
		
		String sysPrivName = null;
		String adminOption = null;
		String finalSysPirvName = null;
		String entitlementsToAddWithAdminOption = null;
		int i = 0;
		Iterator<String> iter = sysPrivList.iterator();
		
		
		try {
			for (; iter.hasNext() && i < sysPrivList.size(); i++) {
				sysPrivName = sysPrivList.get(i);
				finalSysPirvName = sysPrivName.substring(0,
						sysPrivName.indexOf(" (ADMIN_OPTION ="));
				adminOption = sysPrivName.substring(sysPrivName
						.indexOf(" (ADMIN_OPTION ="));
				if (adminOption.indexOf("\'YES\'") > -1) {
					if (entitlementsToAddWithAdminOption == null) {
						entitlementsToAddWithAdminOption = finalSysPirvName;
					} else {
						entitlementsToAddWithAdminOption = entitlementsToAddWithAdminOption
								+ "," + finalSysPirvName;
					}
				}
			}
		}
		
		catch (IndexOutOfBoundsException ioobe) {
			if (bLogEnabled) {
				writeExceptionInLog(ioobe);
			}
			_errorString = _errorString
					+ "System privileges was not added , The format of the value entered while adding sysprivileges is not correct please follow this format' SYSTEM PRIVILEGE NAME (ADMIN_OPTION ='YES'or'NO') '";
		}
		catch (Exception exp) {
			if (bLogEnabled) {
				writeExceptionInLog(exp);
			}
			_errorString = _errorString
					+ "System privileges was not added , The format of the value entered while adding sysprivileges is not correct please follow this format' SYSTEM PRIVILEGE NAME (ADMIN_OPTION ='YES'or'NO') '";
		}

		if (bLogEnabled) {
			exitFunction("addSysPrivsAdminOption");
		}

		return entitlementsToAddWithAdminOption;
		
	}

	private static String quoteIdentifier(String value) throws ConnectorException {
		if (value != null && value.indexOf('"') >= 0) {
			throw new ConnectorException(
					"A quoted Oracle name or password must not contain a double quote character");
		}
		return "\"" + value + "\"";
	}
    
}
