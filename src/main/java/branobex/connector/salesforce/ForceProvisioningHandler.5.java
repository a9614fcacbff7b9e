package branobex.connector.salesforce;

import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;

import java.util.ArrayList;
import java.util.List;

import branobex.connector.ConnectorException;
import branobex.connector.ForceConnector;
import branobex.connector.salesforce.APIBeans.DeleteResult;
import branobex.connector.salesforce.APIBeans.MessageElement;
import branobex.connector.salesforce.APIBeans.SObject;
import branobex.connector.salesforce.APIBeans.SaveResult;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.Message;
import branobex.tools.Util;

public class ForceProvisioningHandler {

	/**
	 * The logger.
	 */
	private static ConnectorLogger _log;

	/**
	 * The salesforce connector that we are dealing with
	 */
	private ForceConnector connector;

	/**
	 * The salesforce server URL.
	 */
	private String serverUrl;

	/**
	 * The root path to the REST API.
	 */
	private String rootPath;


	/**
	 * The timeout passed to the query endpoints.
	 */
	private int timeout;

	/**
	 * helper method to remove the user role. 
	 */
	private void removeUserRole(APIBeans.SObject user, APIBeans.SObject userRole, ProvisioningResult attributeReqResult){
		String userRoleId = null;
		String userId = null;

		if (user != null){
			userId = user.getId();
		}

		// The role id comes from the element named "Role"; if several match, the last one wins.
		for (APIBeans.MessageElement msg : user.get_any()){
			if (msg != null && msg.getName().equalsIgnoreCase("Role")){
				if (Util.isNotNullOrEmpty(msg.getName())){
					userRoleId = msg.getValue();
				}
			}
		}

		String roleId =  userRole.getId();
		// Effectively final copies for the log lambdas, because userRoleId is reassigned inside
		// the loop.
		String userRoleIdFinal = userRoleId;
		String userIdFinal = userId;

		_log.debug(() -> new StringBuilder(String.valueOf(userRoleIdFinal)).append(" userRoleId assigned to the existing user ").append(userIdFinal).toString());

		// With no "Role" element, userRoleId stays null and the request is reported as a mismatch
		// instead of clearing the role.
		if (roleId.equals(userRoleId))
		{
			_log.debug(() -> new StringBuilder("Removing role ").append(roleId).append(" from user ").append(userIdFinal).toString());		  	
			// The role is cleared through the null-field list rather than by setting an empty
			// value.
			user.setFieldsToNull(new String[] { "UserRoleId" });
		} else {
			_log.error(() -> new StringBuilder("Requested remove role ").append(roleId).append(" is different than assigned role ").append(userRoleIdFinal).append(" on target system for userid").append(userIdFinal).toString());
			attributeReqResult.setStatus("failed");
			Message msg = new Message("error_msg_salesforce_role_mismatch", new Object[] { roleId, userRoleId });
			attributeReqResult.addError(msg);
		}

	}

	private MessageElement setUserAttributes(MessageElement account, String attrName, Object attrVal) throws ConnectorException {

		Object coercedValue = null; 

		if(attrVal != null){
			// Before schema coercion, only a true Boolean or a non-empty String survives as text;
			// false, empty and other types leave it null.
			if(attrVal.getClass().toString().equals("class java.lang.Boolean") && Util.nullsafeBoolean((Boolean) attrVal)){
				coercedValue = attrVal.toString();
			}else if(attrVal.getClass().toString().equals("class java.lang.String") && Util.isNotNullOrEmpty((String) attrVal)){
				coercedValue = attrVal.toString();
			}
		}

		// Without a schema or attribute definition, the value is treated as a String and the
		// pre-coerced text is used.
		Class attrClass = String.class;

		Schema schema = this.connector.getSchema("account");

		if (schema == null){
			_log.error(() -> "Schema for account not defined defaulting to String.", null);
		}else{

			AttributeDefinition def = schema.getAttributeDefinition(attrName);

			if (def == null){
				_log.error(() -> new StringBuilder("Schema attribute not defined for ").append(attrName).toString());
			}else{
				coercedValue = ForceConnector.coerceValue(def,attrVal);
				attrClass = this.getClassForAttribute(schema, attrName);
			}
		}

		// Boolean attributes send the raw value's text, or an empty string when the value is null.
		if(attrClass.toString().equals("class java.lang.Boolean")){
			if(attrVal != null){
				account.setName(attrName);
				account.setValue(attrVal.toString());
			}else{
				account.setName(attrName);
				account.setValue("");		
			}
		}else if(attrClass.toString().equals("class java.lang.String") && coercedValue == null){
			account.setName(attrName);
			account.setValue(" ");		
		}else{
			account.setName(attrName);
			account.setValue((String) coercedValue);					
		}

		return account;
	}

	private void assignPermissionSets(SObject user, boolean isFailed,Object attrValue, ProvisioningPlan.AttributeRequest attrReq, ProvisioningResult attributeReqResult, List val, ProvisioningPlan.Operation op, APIBeans.SObject tempuser, APIBeans.SObject[] users) throws ConnectorException{

		DeleteResult[] deleteResults;
		List roList = null;
		List currentPermissionSetNames = resolveCurrentPermissionSetNames(user);

		// Gives filter a non-null list when the user has no current permission sets.
		if (Util.size(currentPermissionSetNames) == 0) {
			currentPermissionSetNames = new ArrayList();
		}
		// The filtered list only decides whether any work is needed; the Add query below uses
		// every requested name in val.
		List listToOperateOn = filter(currentPermissionSetNames, val, attrReq.getOperation());

		if (op.equals(ProvisioningPlan.Operation.Remove)) {
			List permSetIds = resolvePermissionSetIds(listToOperateOn);
			if (Util.size(permSetIds) > 0){
				// Remove deletes the membership records linking this user to the resolved
				// permission set ids.
				String[] memberIds = resolvePermissionMemberIds(user, permSetIds);
				if ((memberIds != null) && (memberIds.length > 0)) {
					deleteResults = executeDelete(memberIds);
					checkDeleteResults("Delete Permission membership", deleteResults, attributeReqResult);
				}
			}
		} else {
			if (op.equals(ProvisioningPlan.Operation.Add)) {

				if (val != null){
					String permissionName = Util.listToCsv(val);
					SObject permissionId[] = null;
					if (Util.isNotNullOrEmpty(permissionName)){
						if (Util.size(listToOperateOn) > 0){

							// escape and quote each requested name for the IN clause
							String query = new StringBuilder().append("select Id from PermissionSet where Name in(").append(buildQuotedInList(val)).append(")").toString();

							EndpointConfig endpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, this.serverUrl, null, null,this.rootPath, this.timeout);

							roList = getExecutionResult(endpoint);

							permissionId = ForceConnectorUtil.queryForObjects(roList);

							if (permissionId != null){
								for (SObject finalPermissionId : permissionId) {
									// The query selects only Id, so the first element of each
									// result holds the permission set id.
									MessageElement permissionSetIds = new MessageElement("permissionSetId", finalPermissionId.get_any()[0].getValue());
									MessageElement userOrPermissionId = new MessageElement("AssigneeId", user.getId());

									// The caller's users array is reused: its first slot is
									// overwritten with tempuser, retyped and refilled for each
									// create.
									users[0] = tempuser;
									users[0].setType("PermissionSetAssignment");
									users[0].set_any(new MessageElement[] { permissionSetIds, userOrPermissionId });
									SaveResult[] addResults = executeCreate(users, null);
									// isFailed is reassigned on every create, so after the loop it
									// holds only the last result.
									isFailed = checkSaveResults("Add of permission membership", addResults, attributeReqResult);
									if (isFailed){
										_log.error(() -> new StringBuilder("Failed to Add permissionset ").append(attrValue).append(" to user").toString());
									}else{
										_log.debug(() -> new StringBuilder("*ADDED  permissionset ").append(attrValue).append(" to user").toString());
									}
								}
							}else{
								errorEntitlementNotPresent(attrReq, attributeReqResult, permissionName);
							}
						}
					}
				}
			}
		}

		// The result is attached to the request on every path, including when nothing was done.
		attrReq.setResult(attributeReqResult);
	}

	private void assignPermissionSetGroups(SObject user, boolean isFailed, ProvisioningPlan.AttributeRequest attrReq, ProvisioningResult attributeReqResult, List val, ProvisioningPlan.Operation op, APIBeans.SObject tempuser, APIBeans.SObject[] users) throws ConnectorException{
		DeleteResult[] deleteResults;

		List roList = null;
		List currentPermissionSetGrpNames = resolveCurrentPermissionSetGroupNames(user);

		if (Util.size(currentPermissionSetGrpNames) == 0) {
			currentPermissionSetGrpNames = new ArrayList();
		}

		// As with permission sets, the filtered list only gates the work; both branches act on the
		// full requested list.
		List listToOperateOn = filter(currentPermissionSetGrpNames, val, attrReq.getOperation());		
		if (op.equals(ProvisioningPlan.Operation.Remove)) {
			if (val != null){
				if (Util.size(listToOperateOn) > 0){
					String permissionSetGroupIds = Util.listToCsv(val);

					// Group membership is resolved from the comma separated requested group ids.
					String[] memberIds = resolvePermissionSetGroupMemberIds(user, permissionSetGroupIds);
					if ((memberIds != null) && (memberIds.length > 0)) {
						deleteResults = executeDelete(memberIds);
						checkDeleteResults("Delete PermissionsetGroup membership", deleteResults, attributeReqResult);
					}
				}
			}

		} else {
			if (op.equals(ProvisioningPlan.Operation.Add)) {

				if (val != null){
					String permissionName = Util.listToCsv(val);
					SObject permissionId[] = null;
					if (Util.isNotNullOrEmpty(permissionName)){
						if (Util.size(listToOperateOn) > 0){

							// escape and quote each requested id for the IN clause
							String query = new StringBuilder().append("select Id from PermissionSetGroup where id in(").append(buildQuotedInList(val)).append(")").toString();

							EndpointConfig endpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, this.serverUrl, null, null, this.rootPath,this.timeout);

							roList = getExecutionResult(endpoint);

							permissionId = ForceConnectorUtil.queryForObjects(roList);

							if (permissionId != null){
								for (SObject finalPermissionId : permissionId) {
									MessageElement permissionSetGroupIds = new MessageElement("permissionSetGroupId", finalPermissionId.get_any()[0].getValue());
									MessageElement userOrPermissionSetGroupId = new MessageElement("AssigneeId", user.getId());

									users[0] = tempuser;
									users[0].setType("PermissionSetAssignment");
									users[0].set_any(new MessageElement[] { permissionSetGroupIds, userOrPermissionSetGroupId });
									SaveResult[] addResults = executeCreate(users, null);
									isFailed = checkSaveResults("Add of permissionSetGroup membership", addResults, attributeReqResult);
									if (isFailed){
										_log.error(() -> new StringBuilder("Failed to Add permissionsetGroup ").append(attrReq.getDisplayValue()).append(" to user").toString());
									}else{
										_log.debug(() -> new StringBuilder("Added  permissionsetGroup ").append(attrReq.getDisplayValue()).append(" to user").toString());
									}
								}
							}else{
								// The not-found error names the request's display value rather
								// than the joined ids.
								errorEntitlementNotPresent(attrReq, attributeReqResult, attrReq.getDisplayValue());
							}
						}
					}
				}
			}
		}
		attrReq.setResult(attributeReqResult);
	}

	/**
	 * Builds the comma separated list of quoted SOQL string literals for an IN clause.
	 */
	private static String buildQuotedInList(List values) {
		StringBuilder sb = new StringBuilder();
		// Null and blank entries are skipped, and a comma goes only between kept items, so a list
		// of only blanks yields an empty string.
		for (Object value : values) {
			if (value == null) {
				continue;
			}
			String item = value.toString().trim();
			if (item.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			// Backslashes are escaped before quotes so that the backslash added in front of a
			// quote is not doubled; O'Brien becomes 'O\'Brien'.
			sb.append("'").append(item.replace("\\", "\\\\").replace("'", "\\'")).append("'");
		}
		return sb.toString();
	}

}
