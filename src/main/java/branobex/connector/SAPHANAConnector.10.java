package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;

public class SAPHANAConnector extends JDBCConnector
{

	private static final ConnectorLogger log = new ConnectorLogger(SAPHANAConnector.class) ;


	// Name of the application on which we are provisioning 
	private String _applicationName;

	/** 
	 * Define different group type that exists in the hana application.
	 *
	 */
	enum SAPHANAGroupType
	{
		/**
		 * These names are compared case-insensitively with the attribute request name when
		 * getRoleNames decides on the grantor check.
		 */
		CATALOG_ROLES, REPOSITORY_ROLES, SYSTEM_PRIVILEGES, APPLICATION_PRIVILEGES
	}

	/**
	 * This method contains the logic to provide the requested entitlements to the user
	 * at the hana application. It takes the map of requested entitlements and, for each one,
	 * calls callAddRemoveMethodsForEntitlements. A failure is recorded on the attribute request's result.
	 * 
	 * @param connection {@link Connection}
	 * @param userName {@link String}
	 * @param mapWithRoleIDs Map with requested Entitlement name as key and its attribute request as value
	 * @throws Exception
	 */
	private void executeEntitlements(Connection connection,String userName,Map<String,AttributeRequest> mapWithRoleIDs) throws Exception
	{
		Operation op = null;
		String attrName = null;
		String roleName = null;

		for(Iterator<String> itr = mapWithRoleIDs.keySet().iterator();itr.hasNext();)
		{
			roleName = itr.next();
			AttributeRequest attributeReq = mapWithRoleIDs.get(roleName);
			op = attributeReq.getOp();
			attrName = attributeReq.getName();

			ProvisioningResult provAttrReqResult = attributeReq.getResult();
			// Reuses an existing result so that errors already on the request are kept alongside
			// the new one.
			if(provAttrReqResult == null)
			{
				provAttrReqResult = new ProvisioningResult();
			}

			// A failure is recorded on this request only, and the loop goes on with the remaining
			// entitlements. Successful requests get no result set here.
			try
			{
				callAddRemoveMethodsForEntitlements(connection , userName , roleName, op, attrName);
			}
			catch (Exception e)
			{
				String message = e.getMessage();

				provAttrReqResult.addError(message);
				provAttrReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
				attributeReq.setResult(provAttrReqResult);

				// Copies made because the loop reassigns op, roleName and attrName, and the lambda
				// can only capture effectively final locals.
				Operation opToLog = op;
				String roleNameToLog = roleName;
				String attrNameToLog = attrName;
				log.error(() -> "Exception in executeEntitlements method for user " + userName + " while " + opToLog + "ing Entitlement "
						+ roleNameToLog + " (" + attrNameToLog + " ) for Application : " + _applicationName + " Exception is " + message);
			}
		}
	}

	/**
	 * This method adds or removes the system privileges from the user based on requested operation
	 * on the hana system.
	 * 
	 * @param connection {@link Connection}
	 * @param userName {@link String}
	 * @param privName {@link String}
	 * @param op {@link Operation}
	 * @throws ConnectorException
	 */
	private void addRemoveSystemPrivileges(Connection connection, String userName, String privName, Operation op)  throws ConnectorException
	{
		// An invalid privilege returns without a statement and without recording any error on the
		// request.
		boolean isPrivValid = isPrivilegeValid(privName, connection);
		if(!isPrivValid)
		{
			return ;
		}
		// double any embedded quotes so the names stay inside their quoted identifiers
		String quotedPrivName = privName == null ? null : privName.replace("\"", "\"\"");
		String quotedUserName = userName == null ? null : userName.replace("\"", "\"\"");
		PreparedStatement stmt = null;
		StringBuilder rolequery = new StringBuilder();
		// Set is handled the same way as Add and issues a GRANT.
		if (op.equals(Operation.Add) || op.equals(Operation.Set))
		{
			rolequery.append("GRANT ");
			rolequery.append("\"");
			rolequery.append(quotedPrivName);
			rolequery.append("\"");
			rolequery.append(" to ");
			rolequery.append("\"");
			rolequery.append(quotedUserName);
			rolequery.append("\"");			
		} 
		else if (op.equals(Operation.Remove))
		{
			rolequery.append("REVOKE ");
			rolequery.append("\"");
			rolequery.append(quotedPrivName);
			rolequery.append("\"");
			rolequery.append(" from ");
			rolequery.append("\"");
			rolequery.append(quotedUserName);
			rolequery.append("\"");
		}

		try
		{
			stmt = connection.prepareStatement(rolequery.toString());
			executeStatement(stmt, false);
		}
		catch (Exception e) 
		{
			log.error(() -> "Exception occured in addRemoveSystemPrivileges method for user " + userName + " while " + op.toString() + "ing System Privilege " + privName +
					" for Application : " + _applicationName, e);
			throw new ConnectorException(e);
		}
		finally 
		{
			closeStatement(stmt);
		}
	}

	/**
	 * This method adds or removes the application privileges from the user based on requested operation
	 * on the hana system.
	 * 
	 * @param connection {@link Connection}
	 * @param userName {@link String}
	 * @param privName {@link String}
	 * @param operation {@link Operation}
	 * @throws ConnectorException
	 */
	private void addRemoveApplicationPrivileges(Connection connection, String userName, String privName, Operation operation) throws ConnectorException
	{	
		CallableStatement stmt = null;
		StringBuilder quotedPrivName = new StringBuilder();
		// A null or empty privName leaves the builder empty, so an empty string is bound as the
		// privilege.
		if(Util.isNotNullOrEmpty(privName))
		{
			quotedPrivName.append("\"");
			quotedPrivName.append(privName);
			quotedPrivName.append("\"");
		}
		StringBuilder privQuery = new StringBuilder();
		privQuery.append("CALL ");
		if (operation.equals(Operation.Add) || operation.equals(Operation.Set))
		{
			privQuery.append("_SYS_REPO.GRANT_APPLICATION_PRIVILEGE");					
		}
		else if (operation.equals(Operation.Remove))
		{
			privQuery.append("_SYS_REPO.REVOKE_APPLICATION_PRIVILEGE");
		}
		privQuery.append("(?,?)");

		try
		{
			// The privilege and user are bound as call parameters rather than spliced into the
			// SQL. Only the procedure name varies with the operation.
			stmt = connection.prepareCall(privQuery.toString());
			stmt.setString(1, quotedPrivName.toString());
			stmt.setString(2, userName);
			executeStatement(stmt, false);	
		}
		catch(Exception e)
		{
			log.error(()-> "Exception occured in addRemoveApplicationPrivileges method for user " + userName + 
					" while " + operation.toString() + "ing Application Privilege " + privName + " for Application : " + _applicationName,e);
			throw new ConnectorException(e);
		}
		finally
		{
			closeStatement(stmt);
		}
	}

	/**
	 * This method adds or removes the catalog roles from the user based on requested operation
	 * on the hana system. 
	 * 
	 * @param connection {@link Connection}
	 * @param userName {@link String}
	 * @param roleName {@link String} 
	 * @param operation {@link Operation}
	 * @throws ConnectorException
	 */
	private void addRemoveCatalogRoles(Connection connection, String userName, String roleName, Operation operation) throws ConnectorException
	{

		// double any embedded quotes so the user name stays inside its quoted identifier
		String quotedUserName = userName == null ? null : userName.replace("\"", "\"\"");
		PreparedStatement stmt = null;
		StringBuilder rolequery = new StringBuilder();
		if (operation.equals(Operation.Add) || operation.equals(Operation.Set))
		{
			rolequery.append("GRANT ");
			// roleName is inserted without quoting. It must already be a complete identifier, such
			// as the quoted and schema-qualified keys that getRoleNames puts in the map.
			rolequery.append(roleName);
			rolequery.append(" to ");
			rolequery.append("\"");
			rolequery.append(quotedUserName);
			rolequery.append("\"");			

		} 
		else if (operation.equals(Operation.Remove))
		{
			rolequery.append("REVOKE ");
			rolequery.append(roleName);
			rolequery.append(" from ");
			rolequery.append("\"");
			rolequery.append(quotedUserName);
			rolequery.append("\"");
		}

		try
		{
			stmt = connection.prepareStatement(rolequery.toString());
			executeStatement(stmt, false);		
		}
		catch (Exception e) 
		{
			log.error(() -> "Exception occured in addRemoveCatalogRoles method for user " + userName + " while " + operation.toString() + "ing Catalog Role " + roleName +
					" for Application : " + _applicationName, e);
			throw new ConnectorException(e);
		}
		finally 
		{
			closeStatement(stmt);
		}

	}

	/**
	 * This method is used to fetch the role names from the ROLES table on the basis of role ids.
	 * Role Id for the role are fetched from the requested Map of role ids and attribute requests.
	 * Found entries are re-keyed in the map by their resolved role name.
	 * 
	 * @param connection {@link Connection}
	 * @param mapWithRoleIDs {@link Map<String,AttributeRequest>}
	 * @param paramsToSet requested roleIDs
	 * @param userName {@link String}
	 * @return list of role ids that were not found in the role table
	 * @throws SQLException
	 * @throws ConnectorException
	 */
	@SuppressWarnings("resource")
	private List<String> getRoleNames(Connection connection, Map<String,AttributeRequest> mapWithRoleIDs, StringBuilder paramsToSet 
			, String userName) throws SQLException, ConnectorException
	{
		// role ids that are still left in this list were not found on the database
		List<String> roleIDList;

		PreparedStatement stmt = null;
		ResultSet result = null;
		roleIDList = new ArrayList<>();
		try 
		{

			if(Util.isNotNullOrEmpty(paramsToSet.toString()))
			{
				int len = paramsToSet.length();
				// Drops the trailing separator left by the caller, so "?,?," becomes "?,?" and the
				// IN list parses. It assumes one placeholder per map key.
				paramsToSet.deleteCharAt(len-1);
			}

			//	Prepare the Query to find role name based on role IDs.
			String query = "SELECT role_name,role_schema_name,role_id FROM ROLES WHERE role_id in ( " + paramsToSet.toString() + " )";
			stmt = connection.prepareStatement(query);
			// setting role id parameters into the statement
			int index = 1;
			// Binds ids in key-set order. The count must match the placeholders in paramsToSet or
			// the statement fails. The key set is not changed until the result loop below.
			for (Iterator<String> roleIDs = mapWithRoleIDs.keySet().iterator();roleIDs.hasNext();)
			{
				String roleID = roleIDs.next();
				roleIDList.add(roleID);
				stmt.setString(index++,roleID );
			}

			result = executeStatement(stmt, true);

			// Here result will contain the list of roleName with their role schema name and role IDs.
			while(result.next())
			{
				// Defaults to true so that rows which are not catalog role removals are kept.
				boolean boolToCheckGrantorOfRole = true;
				StringBuilder roleName = new StringBuilder();
				roleName.append("\"");
				String fetchedRoleName = result.getString("role_name");
				// double any embedded quotes so the name stays inside its quoted identifier
				roleName.append(fetchedRoleName == null ? null : fetchedRoleName.replace("\"", "\"\""));
				roleName.append("\"");

				String roleSchema = result.getString("role_schema_name");
				String currentRoleID = result.getString("role_id");
				AttributeRequest attrReq = mapWithRoleIDs.get(currentRoleID);

				// Only catalog role removals are checked against the grantor. Every other row
				// keeps the default of true and goes on to be re-keyed.
				if(attrReq == null || (!Util.nullSafeCaseInsensitiveEq(attrReq.getName(), SAPHANAGroupType.CATALOG_ROLES.toString()))
						|| (!attrReq.getOperation().equals(Operation.Remove)))
				{
				}
				else
				{
					// A catalog role removal is only kept when getGrantorOfROLE() allows it;
					// otherwise the request is dropped from the map and the list.
					boolToCheckGrantorOfRole = getGrantorOfROLE(result.getString("role_name"),attrReq,connection,userName);

					if(!boolToCheckGrantorOfRole)
					{
						// A request dropped here is also taken out of roleIDList, so it is not
						// reported as a role missing from the database.
						mapWithRoleIDs.remove(currentRoleID);
						roleIDList.remove(currentRoleID);
						continue;
					}
				}

				if(roleSchema != null)
				{
					StringBuilder roleSchemaName = new StringBuilder();
					roleSchemaName.append("\"");
					roleSchemaName.append(roleSchema.replace("\"", "\"\""));
					roleSchemaName.append("\"");

					// Qualify the role name with its schema.
					roleName = new StringBuilder(resolveRoleName(roleName.toString(),roleSchemaName.toString()));
				}

				// Re-keys the request from its role id to the quoted, schema-qualified role name.
				// Later steps then use the key as the SQL identifier.
				mapWithRoleIDs.remove(currentRoleID);
				mapWithRoleIDs.put(roleName.toString(),attrReq);
				roleIDList.remove(currentRoleID);
			}

		}
		catch (Exception e) 
		{
			log.error(() -> "Exception in getRolesNames for Application : " + _applicationName ,e);
			throw new ConnectorException(e);
		}
		finally
		{
			closeStatement(stmt);
			closeResult(result);
		}

		// Whatever is still in the list matched no row in ROLES. The caller gets these ids back.
		if(!Util.isEmpty(roleIDList))
		{
			// The remaining role ids were not found in the database.
			log.debug(()-> "Roles that were not found on the database are : " + roleIDList.toString());
		}
		return roleIDList;
	}

}
