package branobex.connector;

import connector.common.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * JDBC connector that provisions Sybase database users, aliases and roles by calling the server's
 * system stored procedures (sp_adduser, sp_addalias).
 */
public class SybaseDirectConnector extends JDBCConnector  {

	private static Log log = LogFactory.getLog(SybaseDirectConnector.class);

	enum DB_GROUP_OP {
		UNKNOWN,
		ADD,
		SET,
		REMOVE
	}

	enum EntityType {
		UNKNOWN,
		LOGINUSER,
		DBUSER,
		DBGROUP,
		ROLE,
		ALIASUSER,
		SINGLELOGINUSER,
		SINGLEDATABASEUSER,
		SINGLEDBGROUP,
		SINGLEROLE,
		ALIAS,
		UNIONLOGINUSER,
		UNIONALIAS
	}

	enum ObjectType {
		UNKNOWN,
		ACCOUNT,
		GROUP,
		DATABASE_GROUP,
		ALIAS
	}

	private void addAliasQuery(String loginName, String databaseName, String dbAliasName, Connection connection)
			throws ConnectorException
	{
		CallableStatement cstmt = null;
		String sql = null;
		try
		{
			useDatabase(databaseName, connection);
			StringBuilder query = new StringBuilder();
			query.append("sp_addalias ?, ?");
			sql = query.toString();
			if(log.isDebugEnabled()) log.debug("createAlias query is " + sql);
			cstmt = connection.prepareCall(sql);
			// The alias name is bound to the second parameter only when it is non-null.
			int count = 1;
			cstmt.setString(count, loginName);
			if(dbAliasName != null)
			{
				count++;
				cstmt.setString(count, dbAliasName);
			}
			cstmt.executeUpdate();
		}
		catch(ConnectorException e)
		{
			throw new ConnectorException(e);
		}
		catch(Exception e)
		{
			throw new ConnectorException(e);
		}
		finally
		{
			JDBCUtil.closeStatement(cstmt);
		}
	}

	private void addRemoveDBGroupAndCreateDBUser(Map<String, Object> loginUserMap,
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddDBGroupMap, Connection connection,
			String loginName, boolean oper, MultiMap multimap_attrReq, boolean isAdd)
			throws ConnectorException, GeneralException
	{
		Iterator iter = tempAddDBGroupMap.keySet().iterator();
		String dbGroupName = null;
		boolean exist = false;
		List dbGroupList = null;
		Object obj = null;
		ProvisioningPlan.AttributeRequest key = null;
		StringBuffer dbName = new StringBuffer();
		String aliasName = null;
		StringBuffer exceptionBuffer = new StringBuffer();
		StringBuffer errorBuffer = new StringBuffer();
		while(iter.hasNext())
		{
			key = (ProvisioningPlan.AttributeRequest) iter.next();
			obj = tempAddDBGroupMap.get(key);
			log.debug(" I ");
			if(obj instanceof List && obj != null)
			{
				dbGroupList = (List) obj;
				Iterator listIter = dbGroupList.iterator();
				while(listIter.hasNext())
				{
					dbGroupName = (String) listIter.next();
					int delmiterIndex = dbGroupName.indexOf(".");
					String groupName = null;
					// only qualified "database.group" values are handled
					if(delmiterIndex != -1)
					{
						// For any other attribute name, dbName keeps the value from an earlier
						// value or key (empty at first) and groupName stays null.
						if(key.getName().equals("database_groups") || key.getName().equals("aliases"))
						{
							dbName = new StringBuffer();
							groupName = getManagedSystemName(dbGroupName, dbName, ObjectType.DATABASE_GROUP);
						}
						List entitlementList = (List) multimap_attrReq.get(dbName.toString());
						// more than one entitlement requested for the same database
						if(Util.size(entitlementList) > 1)
						{
							setErrorStatement(key, dbName, groupName, entitlementList, null, errorBuffer, false);
						}
						else if(isAdd)
						{
							// In add mode, an existing database user throws and aborts every
							// remaining request. The other conflicts only mark the single request
							// as failed.
							exist = checkForExistence(EntityType.DBUSER, dbName.toString(), loginName, connection);
							if(exist)
							{
								String databaseName = dbName.toString();
								Message deleteErrorMsg = new Message("sybase_error_message_for_create_login_user",
										new Object[]{databaseName, loginName, databaseName, groupName});
								exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage(), new Object[0]));
								throw new ConnectorException(exceptionBuffer.toString());
							}
							createDBUser(loginName, loginName, dbName.toString(), groupName, connection, true);
						}
						else
						{
							modifyLoginByAddRemoveDBUser(key, dbName, loginName, entitlementList, aliasName, groupName,
									errorBuffer, connection);
						}
					}
				}
			}
			else if(obj instanceof String)
			{
				dbGroupName = (String) obj;
				String groupName = null;
				if(key.getName().equals("database_groups") || key.getName().equals("aliases"))
				{
					dbName = new StringBuffer();
					groupName = getManagedSystemName(dbGroupName, dbName, ObjectType.DATABASE_GROUP);
				}
				List entitlementList = (List) multimap_attrReq.get(dbName.toString());
				if(Util.size(entitlementList) > 1)
				{
					setErrorStatement(key, dbName, groupName, entitlementList, null, errorBuffer, false);
				}
				else if(isAdd)
				{
					exist = checkForExistence(EntityType.DBUSER, dbName.toString(), loginName, connection);
					if(exist)
					{
						String databaseName = dbName.toString();
						Message deleteErrorMsg = new Message("sybase_error_message_for_create_login_user",
								new Object[]{databaseName, loginName, databaseName, groupName});
						exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage(), new Object[0]));
						throw new ConnectorException(exceptionBuffer.toString());
					}
					createDBUser(loginName, loginName, dbName.toString(), groupName, connection, true);
				}
				else
				{
					modifyLoginByAddRemoveDBUser(key, dbName, loginName, entitlementList, aliasName, groupName,
							errorBuffer, connection);
				}
			}
			// This starts each attribute request with an empty error buffer.
			errorBuffer = new StringBuffer();
		}
	}

	public void modifyLoginByAddRemoveDBUser(ProvisioningPlan.AttributeRequest key, StringBuffer dbName,
			String loginName, List entitlementList, String alias, String groupName, StringBuffer errorBuffer,
			Connection connection) throws ConnectorException, GeneralException
	{
		String aliasName = null;
		boolean exist = false;
		exist = checkForExistence(EntityType.DBUSER, dbName.toString(), loginName, connection);
		if(!exist)
		{
			// a login aliased in the database cannot also be added as a user
			aliasName = checkForAlias(dbName.toString(), loginName, connection);
			if(Util.isNotNullOrEmpty(aliasName))
			{
				setErrorStatement(key, dbName, groupName, entitlementList, aliasName, errorBuffer, true);
			}
			else
			{
				createDBUser(loginName, loginName, dbName.toString(), groupName, connection, true);
			}
		}
		else
		{
			// An existing database user is added to the group instead of being created again.
			modifyDBUser(groupName, loginName, dbName.toString(), connection, DB_GROUP_OP.ADD);
		}
	}

	public void setErrorStatement(ProvisioningPlan.AttributeRequest key, StringBuffer dbName, String groupName,
			List entitlementList, String alias, StringBuffer errorBuffer, boolean isAlias)
	{
		// This replaces the caller's buffer with a new one, so the caller's buffer never receives
		// the message; the error reaches the caller only through the result attached to the
		// attribute request.
		errorBuffer = new StringBuffer();
		if(isAlias)
		{
			Message deleteErrorMsg = new Message("sybase_error_message_for_alias_in_create_login_user",
					new Object[]{dbName.toString(), groupName, alias, dbName.toString()});
			errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage(), new Object[0]));
			setErrorStatus(key, errorBuffer);
		}
		else
		{
			Message deleteErrorMsg = new Message("sybase_error_message_for_database_group_in_create_login_user_list",
					new Object[]{dbName.toString(), groupName, entitlementList});
			errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage(), new Object[0]));
			setErrorStatus(key, errorBuffer);
		}
	}

	private void setErrorStatus(ProvisioningPlan.AttributeRequest key, StringBuffer error)
	{
		if(log.isErrorEnabled()) log.error("Error at setErrorStatus:-" + error);
		ProvisioningResult presult = new ProvisioningResult();
		// The failure is recorded on the attribute request's result, and no exception is thrown.
		presult.setStatus("failed");
		presult.addError(error.toString());
		key.setResult(presult);
	}

	public void createDBUser(String userName, String nativeIdentity, String dbName, String groupName,
			Connection connection, boolean isGroupAssigned) throws ConnectorException
	{
		CallableStatement cstmt = null;
		String sql = null;
		try
		{
			useDatabase(dbName, connection);
			StringBuilder query = new StringBuilder();
			query.append("sp_adduser ?, ?, ? ");
			sql = query.toString();
			if(log.isDebugEnabled()) log.debug("createDBUser query is  " + sql);
			cstmt = connection.prepareCall(sql);
			// nativeIdentity always binds to the first parameter. userName and groupName take the
			// next indexes only when they are non-null, so a null userName moves groupName into
			// the second slot.
			int count = 1;
			cstmt.setString(count, nativeIdentity);
			if(userName != null)
			{
				count++;
				cstmt.setString(count, userName);
			}
			if(groupName != null)
			{
				count++;
				cstmt.setString(count, groupName);
			}
			cstmt.execute();
		}
		catch(SQLException e)
		{
			throw new ConnectorException(e);
		}
		catch(ConnectorException e)
		{
			throw e;
		}
		finally
		{
			JDBCUtil.closeStatement(cstmt);
		}
	}

	public void create(ProvisioningPlan.AbstractRequest objectReq, boolean isAccount) throws ConnectorException, GeneralException {
		// isAdd is always true here, so group requests from this path only reach the role-creation
		// branch of setGroupAttributes.
		boolean isAdd = true;
		Schema schema = null;
		if ( isAccount ) {
			schema = getSchema( "account" );
			setUserAttributes(objectReq, isAdd, schema);
		} else {
			schema = getSchema( "group" );
			setGroupAttributes(objectReq, isAdd, schema);
		}
	}

	private void setGroupAttributes(ProvisioningPlan.AbstractRequest objectReq, boolean isAdd, Schema schema) throws ConnectorException{

		String nativeIdentity = objectReq.getNativeIdentity();
		List provisioning_list = null;
		provisioning_list = objectReq.getAttributeRequests();
		ProvisioningPlan.AttributeRequest provElements = null;
		String objAttrName = null;
		Object objAttrValue = null;
		Map attrMap = new HashMap();
		Connection connection = null;
		List memberroles = new ArrayList();
		if(provisioning_list != null){
			for (ListIterator itrProvList = provisioning_list.listIterator(); (itrProvList !=null) && itrProvList.hasNext();) {
				provElements = (ProvisioningPlan.AttributeRequest) itrProvList.next();
				objAttrName = provElements.getName();
				objAttrValue = provElements.getValue();
				ProvisioningPlan.Operation op = provElements.getOp();
				String opName = op.name();
				// Only Add and Set operations are read, and any other operation is ignored. The
				// password is stored under the lowercase key whatever its case in the request.
				if((opName.equals("Add"))
						|| (opName.equals("Set")))
				{
					if(objAttrName.equalsIgnoreCase("password"))
						attrMap.put("password", objAttrValue);
					if(objAttrName.equalsIgnoreCase("member_roles")){
						// member_roles accepts either one String or a List of roles, and a null
						// value adds nothing.
						if(objAttrValue != null && objAttrValue instanceof String)
							memberroles.add((String)objAttrValue);
						else if(objAttrValue != null && objAttrValue instanceof List)
							memberroles.addAll((List)objAttrValue);
					}
				}
			}
		}
		try {
			connection = getConnection(schema, null);
			boolean exist = false;
			String master = "master";
			// Role existence is always checked in the master database.
			exist = checkForExistence(EntityType.ROLE, master, nativeIdentity, connection);
			if(isAdd){
				if(exist)
				{
					throw new ConnectorException("Role "+nativeIdentity+" already exist on the server");
				}
				else{

	    			// Only attrMap reaches role creation, so member_roles collected in add mode
	    			// are not used here.
	    			createUserRole(attrMap, nativeIdentity, connection);
				}
			}else{
				if(!exist){
					throw new ConnectorException("Role "+nativeIdentity+" does not exist on the server");
				}else
				{
					if (log.isDebugEnabled()) log.debug("memberroles os " + memberroles);
					modifyRole(attrMap, nativeIdentity, memberroles, connection);
					// Permission requests are rejected only after modifyRole has already run on
					// this connection.
					List permRequestList = objectReq.getPermissionRequests();
					if(permRequestList != null){
						if (log.isDebugEnabled()) log.debug("Direct Permission is no longer supported");
						throw new Exception("Direct Permission is no longer supported");
					}
				}
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		}finally {
    		// The connection is opened per call and always closed here, even on failure.
    		JDBCUtil.closeConnection(connection);
    	}

	}

}
