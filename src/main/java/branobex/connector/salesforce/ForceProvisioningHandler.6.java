package branobex.connector.salesforce;

import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.List;

import branobex.connector.ConnectorException;
import branobex.connector.ForceConnector;
import branobex.connector.salesforce.APIBeans.DeleteResult;
import branobex.connector.salesforce.APIBeans.MessageElement;
import branobex.connector.salesforce.APIBeans.SObject;
import branobex.connector.salesforce.APIBeans.SaveResult;
import branobex.connector.salesforce.APIBeans.StatusCode;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;
import branobex.tools.Util;

public class ForceProvisioningHandler {


	private ForceConnector connector;

	private String serverUrl;

	private String rootPath;

	private int timeout;
    private static ConnectorLogger _log;

	/**
	 * Collects the PermissionSetGroupId values of the user's assignments. Returns null when
	 * assignments exist but none carries a group id, and an empty list when the user or its id is
	 * null.
	 */
	private List<String> resolveCurrentPermissionSetGroupNames(SObject user) throws ConnectorException {
		List<String> permissionSetGroup = new ArrayList<String>();
		List<String> ids = new ArrayList<String>();
		if (user != null && user.getId() != null) {
			StringBuilder query = new StringBuilder();
			query.append("select ");
			query.append("Id,PermissionSetGroupId");
			query.append(" from ");
			query.append("PermissionSetAssignment");
			query.append(" where ");
			query.append("AssigneeId");
			query.append("='");
			query.append(user.getId());
			query.append("'");
			EndpointConfig endpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query.toString(),
					serverUrl, null, null, rootPath, timeout);
			List<Resource> roList = ((List<Resource>) getExecutionResult(endpoint));
			SObject[] permissionSetGroups = ForceConnectorUtil.queryForObjects(roList);
			if (permissionSetGroups != null) {
				for (SObject permission : permissionSetGroups) {
					// Only the first field of each record is read. It counts only when its name
					// matches permissionSetGroupId, ignoring case.
					String name = permission.get_any()[0].getName();
					if (!Util.isEmpty(name) && name.equalsIgnoreCase("permissionSetGroupId")) {
						String permissionSetGrouptId = permission.get_any()[0].getValue();

						if (permissionSetGrouptId != null) {
							ids.add(permissionSetGrouptId);
						}
					}
				}
			}
			return (Util.size(ids) > 0) ? ids : null;
		}
		return permissionSetGroup;
	}

	/**
	 * ids is a single group id, escaped before it is quoted. When it is non-empty, user must be
	 * non-null. Returns the matching assignment record ids, or an empty array when ids is empty or
	 * nothing matches.
	 */
	private String[] resolvePermissionSetGroupMemberIds(SObject user, String ids) throws ConnectorException {
		List<String> memberIds = new ArrayList<String>();
		if (!Util.isEmpty(ids)) {
			StringBuilder query = new StringBuilder();
			query.append("select ");
			query.append("Id");
			query.append(" from ");
			query.append("PermissionSetAssignment");
			query.append(" where ");
			query.append("AssigneeId");
			query.append(" = '");
			query.append(user.getId());
			query.append("' ");
			query.append("AND");
			query.append(" ");
			query.append("(");
			query.append("permissionSetGroupId");
			query.append("=");
			query.append("'");
			query.append(escapeSoqlLiteral(ids));
			query.append("'");
			query.append(")");
			EndpointConfig endpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query.toString(),
					serverUrl, null, null, rootPath, timeout);
			List<Resource> roList = ((List<Resource>) getExecutionResult(endpoint));
			SObject[] members = ForceConnectorUtil.queryForObjects(roList);
			if (members != null) {
				for (SObject member : members) {
					String memberId = member.get_any()[0].getValue();
					memberIds.add(memberId);
				}
			}
		}
		return (String[]) memberIds.toArray(new String[memberIds.size()]);
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
	 * doubled again. For example, a'b becomes a\'b and a\b becomes a\\b. Null passes through
	 * unchanged.
	 */
	private static String escapeSoqlLiteral(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private DeleteResult[] executeDelete(String[] memberIds) throws ConnectorException {
		EndpointConfig deleteEndpoint = ForceConnectorUtil.getDeleteEndpoint("Remove Entitlement", memberIds, serverUrl, null, timeout);
		List<Resource> resources = ((List<Resource>) getExecutionResult(deleteEndpoint));
		DeleteResult[] deleteResults = prepareDeleteResult(resources);
		return deleteResults;
	}

	/**
	 * Returns the given account unchanged when the request has no value. Otherwise it returns a
	 * new ProfileId element. Several values are joined as CSV into one profile value.
	 */
	private MessageElement assignProfile(MessageElement account, ProvisioningPlan.AttributeRequest attrReq,
			String attrName, ProvisioningResult attributeReqResult) throws ConnectorException {
		// the profile is set through a ProfileId element built from the requested name or id
		List<String> val = Util.asList(attrReq.getValue());
		if (val != null) {
			String profileVal = Util.listToCsv(val);
			SObject profileObj = null;
			if (!Util.isNotNullOrEmpty(profileVal)) {
				throw new ConnectorException(
						new Message("error_message_salesforce_required_profileValue"));
			}
			// attrName is matched case-sensitively. Any name other than ProfileName or ProfileId
			// leaves profileObj null and ends in the failure below.
			if (attrName.compareTo("ProfileName") == 0) {
				// The server URL is read from the application attributes here, not taken from the
				// serverUrl field.
				String profileId = getProfileId(profileVal,
						connector.getApplication().getStringAttributeValue("serverUrl"), rootPath);
				if (profileId != null) {
					profileObj = new SObject();
					profileObj.setId(profileId);
				}
			} else if (attrName.compareTo("ProfileId") == 0) {
				profileObj = new SObject();
				profileObj.setId(profileVal);
			}

			if (profileObj == null) {
				_log.debug(()-> new Message("error_message_salesforce_entitlement_not_present")
						+ profileVal);
				// The failed status is recorded on the attribute request before throwing, so
				// callers still see it after the exception.
				attributeReqResult.setStatus("failed");
				attributeReqResult.addError(
						new Message("error_message_salesforce_entitlement_not_present") + profileVal);
				attrReq.setResult(attributeReqResult);
				throw new ConnectorException(
						new Message("error_message_salesforce_entitlement_not_present") + profileVal);
			}
			profileObj.setType("Profile");
			account = new MessageElement("ProfileId", profileObj.getId());
		}
		return account;
	}

	/**
	 * Builds one query that ORs together every PermissionSetId in ids. Returns an empty array when
	 * ids is empty.
	 */
	private String[] resolvePermissionMemberIds(SObject user,
			List<String> ids) throws ConnectorException {
		List<String> memberIds = new ArrayList<String>();
		if (Util.size(ids) > 0) {
			StringBuilder query = new StringBuilder();
			query.append("select ");
			query.append("Id");
			query.append(" from ");
			query.append("PermissionSetAssignment");
			query.append(" where ");
			query.append("AssigneeId");
			query.append(" = '");
			query.append(user.getId());
			query.append("' ");
			query.append("AND");
			query.append(" ");
			query.append("(");
			query.append(buildOrWhere("PermissionSetId", ids));
			query.append(")");
			EndpointConfig endpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query.toString(),
					serverUrl, null, null, rootPath, timeout);
			List<Resource> roList = ((List<Resource>) getExecutionResult(endpoint));
			SObject[] members = ForceConnectorUtil.queryForObjects(roList);
			if (members != null) {
				for (SObject member : members) {
					String memberId = member.get_any()[0].getValue();
					memberIds.add(memberId);
				}
			}
		}
		return (String[]) memberIds.toArray(new String[memberIds.size()]);
	}

	/**
	 * Returns an empty list, not null, when names is empty or no permission set matches.
	 */
	private List<String> resolvePermissionSetIds(List<String> names) throws ConnectorException {
		List<String> permissionIds = new ArrayList<String>();
		if (Util.size(names) > 0) {
			StringBuilder query = new StringBuilder();
			query.append("select ");
			query.append("Id");
			query.append(" from ");
			query.append("PermissionSet");
			query.append(" where ");
			query.append(buildOrWhere("Name", names));

			EndpointConfig endpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query.toString(),
					serverUrl, null, null, rootPath, timeout);
			List<Resource> roList = ((List<Resource>) getExecutionResult(endpoint));
			SObject[] permissions = ForceConnectorUtil.queryForObjects(roList);
			if (permissions != null) {
				for (SObject permission : permissions) {
					String permissionId = permission.get_any()[0].getValue();
					permissionIds.add(permissionId);
				}
			}
		}
		return permissionIds;
	}

	/**
	 * Takes two round trips: the user's assignments first, then a retrieve of Name for those
	 * permission set ids. Returns null when nothing resolves, and an empty list when the user or
	 * its id is null.
	 */
	private List<String> resolveCurrentPermissionSetNames(SObject user) throws ConnectorException {
		List<String> permissionSet = new ArrayList<String>();
		if (user != null && user.getId() != null) {
			StringBuilder query = new StringBuilder();
			query.append("select ");
			query.append("Id,PermissionSetId");
			query.append(" from ");
			query.append("PermissionSetAssignment");
			query.append(" where ");
			query.append("AssigneeId");
			query.append("='");
			query.append(user.getId());
			query.append("'");
			EndpointConfig endpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult",
					query.toString(), serverUrl, null, null, rootPath, timeout);
			List<Resource> roList = ((List<Resource>) getExecutionResult(endpoint));
			SObject[] permissions = ForceConnectorUtil.queryForObjects(roList);
			if (permissions != null) {
				List<String> ids = new ArrayList<String>();
				for (SObject permission : permissions) {
					String permissionIds = permission.get_any()[0].getValue();
					if (permissionIds != null) {
						ids.add(permissionIds);
					}
				}
				if (!ids.isEmpty()) {

					EndpointConfig endpointConfig = ForceConnectorUtil.getRetriveEndpoint(
							"Get Object", "Name", "PermissionSet",
							(String[]) ids.toArray(new String[ids.size()]), serverUrl, null, timeout);
					List<Resource> rosourceList = ((List<Resource>) getExecutionResult(endpointConfig));
					SObject[] permissionNames = ForceConnectorUtil.queryForObjects(rosourceList);
					if (permissionNames != null) {
						for (SObject permissionObj : permissionNames) {
							// The name is read from the second field of each retrieved record.
							String permissionName = permissionObj.get_any()[1].getValue();
							if (permissionName != null) {
								permissionSet.add(permissionName);
							}
						}
					}

				}
			}
			return (Util.size(permissionSet) > 0) ? permissionSet : null;
		}
		return permissionSet;
	}

	/**
	 * Matching ignores case and the first match wins. Returns null when no request has that name.
	 */
	private ProvisioningPlan.AttributeRequest getAttributeRequest(ProvisioningPlan.AccountRequest acctReq,
			String attrName) throws ConnectorException {
		List<ProvisioningPlan.AttributeRequest> attrRequests = acctReq.getAttributeRequests();
		if (Util.size(attrRequests) > 0) {
			for (ProvisioningPlan.AttributeRequest attrRequest : attrRequests) {
				if (attrRequest.getName().compareToIgnoreCase(attrName) == 0) {
					return attrRequest;
				}
			}
		}
		return null;
	}

	private String getProfileId(String profileName, String serverUrl, String rootPath) throws ConnectorException {
		StringBuilder query = new StringBuilder();
		// quotes and backslashes are escaped so the name stays inside the SOQL literal
		query.append("select ").append("Id")
				.append(" from Profile ").append("where").append(" ").append("name")
				.append(" ='")
				.append(profileName == null ? null : profileName.replace("\\", "\\\\").replace("'", "\\'"))
				.append("'");
		String profileId = null;
		EndpointConfig profileIdEndpointConfig = ForceConnectorUtil.getQueryEndpoint("Profile", query.toString(),
				serverUrl, null, null, rootPath, timeout);
		// Only the first returned resource is used, through its ProfileId entry. The result is
		// null when nothing comes back.
		List<Resource> resource = ((List<Resource>) getExecutionResult(profileIdEndpointConfig));
		if (resource != null) {
			for (Resource resourceObject : resource) {
				profileId = (String) resourceObject.get("ProfileId");
				break;
			}
		}
		return profileId;
	}

	/**
	 * One SaveResult per resource, in input order. A null list gives an empty array.
	 */
	private SaveResult[] prepareSaveResult(List<Resource> resources) {

		SaveResult[] results = new SaveResult[resources == null ? 0 : resources.size()];
		int index = 0;
		if (resources != null) {
			for (Resource resourceObject : resources) {
				SaveResult saveResult = new SaveResult();
				String id = (Util.isNullOrEmpty((String) resourceObject.get("Id"))) ? null
						: (String) resourceObject.get("Id");
				// A missing or empty success value counts as false.
				boolean success = (Util.isNullOrEmpty((String) resourceObject.get("success"))) ? false
						: Boolean.parseBoolean((String) resourceObject.get("success"));
				// Errors are gathered only for entries without an Id.
				if (id == null) {
					StatusCode statusCode = null;
					Object statusObjects = resourceObject.get("errors_statusCode");
					if(statusObjects != null){
						if(statusObjects instanceof String){
							statusCode = (Util.isNullOrEmpty((String) resourceObject.get("errors_statusCode"))) ? null
									: new StatusCode((String) resourceObject.get("errors_statusCode"));
						}else if(statusObjects instanceof ArrayList){
							// Codes are joined with single spaces and repeats are dropped. For
							// example, [A, B, A] becomes "A B". The check is by substring, so a
							// code contained in text already appended is also left out.
							String[] statusValues = new String[1];
							statusValues = (String[])  ((ArrayList)statusObjects).toArray(new String[0]);
							StringBuilder sb = new StringBuilder();
							int sbIndex = 0;
							for(String test : statusValues){
								if(!sb.toString().contains(test)){
									if (sbIndex > 0) {
										sb.append(" ");
									}
									sb.append(test);
								}
								sbIndex++;
							}
							statusCode = new StatusCode(sb.toString());
						}
					}


					
					Object errorFields = resourceObject.get("errors_fields");
					// This starts as a one-element array, so the null check on it below always
					// passes. An error is therefore attached whenever both a status code and a
					// message are present.
					String[] errorFieldNames = new String[1];
					if(errorFields instanceof ArrayList){
						errorFieldNames= (String[])  ((ArrayList)errorFields).toArray(new String[0]);
					}
					String errorMessageText = null;
					Object errorMessages = resourceObject.get("errorMessage");
					if(errorMessages != null){
						if(errorMessages instanceof String){
							errorMessageText = (Util.isNullOrEmpty((String) resourceObject.get("errorMessage"))) ? null
									: (String) resourceObject.get("errorMessage");
						}else if(errorMessages instanceof ArrayList){
							String[] errorMessageValues = new String[1];
							errorMessageValues = (String[])  ((ArrayList)errorMessages).toArray(new String[0]);
							// Messages are joined with spaces without removing repeats. For
							// example, [x, y] becomes "x y".
							StringBuilder sb = new StringBuilder();
							int sbIndex = 0;
							for(String test : errorMessageValues){
								if (sbIndex > 0) {
									sb.append(" ");
								}
								sb.append(test);
								sbIndex++;
							}
							errorMessageText = sb.toString();
						}
					}
					
					if (statusCode != null && errorFieldNames != null && errorMessageText != null) {
						branobex.connector.salesforce.APIBeans.Error[] errors = new branobex.connector.salesforce.APIBeans.Error[1];
						branobex.connector.salesforce.APIBeans.Error error = new branobex.connector.salesforce.APIBeans.Error(
								errorFieldNames, errorMessageText, statusCode);
						errors[0] = error;
						saveResult.setErrors(errors);
					}
				}
				saveResult.setId(id);
				saveResult.setSuccess(success);
				results[index++] = saveResult;
			}
		}

		return results;
	}
    
    

}
