package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Util;

/**
 * Connector implementation for AzureAD system. This Class extends
 * AbstractIQserviceConnector abstract class.
 *
 */
public class AzureADConnector extends AbstractIQserviceConnector {

	private static String DEFAULT_MS_VERSION;

	private HttpResponseWrapper httpResponse;
	private Map _jsonObject;
	private String _immutableID; 
	private ArrayList<String> excludeAttributeList;
	
	private String responseErrorMsg;
	private ConfigurationDetails configDetails;
	private Set<Integer> RETRYABLE_RESPONSE_CODE;
	private static ConnectorLogger logger;

	/**
	 * Create group provisioning request details 
	 * Used to create Office365 or security group
	 * Supports Teams creation  and owner assignment
	 */
	public ProvisioningResult createGroup(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> items) throws Exception {
		logger.debug(()->"Enter createGroup");

		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		StringBuffer params = new StringBuffer();
		Object attrValue = null;
		String attrName = null;
		Map groupCreateReqest = new HashMap();
		StringBuffer endpoint = new StringBuffer("");
		boolean isSecurityGroupType = true, createTeams = false, addOwnerAsMember = false;
		List<ProvisioningPlan.AttributeRequest> owners = new ArrayList<ProvisioningPlan.AttributeRequest>();
		ProvisioningPlan.AttributeRequest enableTeamsRequest = null;
		initialize();
		for (ProvisioningPlan.AttributeRequest item : items) {
			attrValue = item.getValue();
			attrName = item.getName();
			if (attrName.equalsIgnoreCase("displayName")) {
				// Any non-String value fails this cast and aborts the create.
				if (Util.isNotNullOrEmpty((String) attrValue)) {
					groupCreateReqest.put(item.getName(), attrValue.toString().trim());
				}else { 
					logger.error(()->"Display name can not be empty or null");
					throw new ConnectorException("Display name can not be empty or null"); 
				}
			} else if (attrName.equalsIgnoreCase("mailNickname")) {
				if (Util.isNotNullOrEmpty((String) attrValue)) {
					groupCreateReqest.put(item.getName(), attrValue.toString().trim());
				}else { logger.error(()->"Mail nickname can not be empty or null"); throw new ConnectorException("Mail nickname can not be empty or null"); }
			} else if (("groupTypes".equalsIgnoreCase(attrName))) {
					if (Util.isNotNullOrEmpty((String) attrValue)) {
						if ("Security".equalsIgnoreCase((String) attrValue)) 
							isSecurityGroupType = true;
						else if ("Office365".equalsIgnoreCase((String) attrValue)) 
							isSecurityGroupType = false;
						 else 
							throw new ConnectorException("Invalid group type.Create operation not applicable for provided group type");
					}
				} else if ("teamsEnabled".equalsIgnoreCase(attrName)) {
					// The value must be a Boolean. A null or any other type fails the cast or
					// unboxing and aborts the create.
					createTeams = (boolean) attrValue;
					enableTeamsRequest = item;
				} else if ("addOwnerAsMember".equalsIgnoreCase(attrName)) {
					addOwnerAsMember = (boolean) attrValue;
				} else if ("owners".equalsIgnoreCase(attrName) && attrValue != null) {
					owners.add(item);
			   } else {
				// Null values and attributes in excludeAttributeList are left out of the request
				// body. String values are trimmed.
				if (attrValue != null 
						&& !excludeAttributeList.contains(attrName)) {
					if (attrValue instanceof java.lang.String)
						attrValue = attrValue.toString().trim();
					groupCreateReqest.put(item.getName(), attrValue);
				}
			}
		}

		// isSecurityGroupType starts true, so a missing or empty groupTypes creates a security
		// group.
		if (isSecurityGroupType) {
			groupCreateReqest.put("mailEnabled", false);
			groupCreateReqest.put("securityEnabled", true);
			groupCreateReqest.remove("groupTypes");
		} else {
			// An Office 365 group with Teams needs at least one owner, so this fails before any
			// request is sent.
			if(createTeams && Util.isEmpty(owners))
				throw new ConnectorException("Atleast one owner is required to create O365 Group with Teams");
			groupCreateReqest.put("mailEnabled", true);
			groupCreateReqest.put("securityEnabled", false);
			List<String> grpTypes = new ArrayList<String>();
			grpTypes.add("Unified");
			groupCreateReqest.put("groupTypes", grpTypes);
		}

		if (!groupCreateReqest.isEmpty()) {
			params.append(JsonUtil.toJson(groupCreateReqest));
			endpoint.append(configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION);
			endpoint.append("groups");
			int createGroupResponseCode = processUpdateRequest(endpoint.toString(), "POST", params, false);

			// Only 201 counts as a created group. Any other code aborts before owners or Teams are
			// handled.
			if ( createGroupResponseCode != 201) {
				if (httpResponse != null)
					responseErrorMsg = httpResponse.getResponse();
				String errorMessage = ("HTTP not ended OK.  Response Code - " + createGroupResponseCode + " Error - " + ". "+retrieveErrorMessage());
				logger.error(()-> errorMessage);
				throw new ConnectorException(errorMessage);
			}

			// Process owner additions
			String groupId = null;
			Map jsonResponse = _jsonObject;
			// If no response map is present, groupId stays null. Owner, member and Teams calls
			// then receive a null id, and the read-back is skipped.
			if (!Util.isEmpty(jsonResponse)) {
				groupId = (String) ((Map) jsonResponse).get("id");
			}
			if (!Util.isEmpty(owners)) {
				Object ids = null;
				List groupOwnerList = new ArrayList();
				for (ProvisioningPlan.AttributeRequest item : owners) {
					ids = item.getValue();
					if (ids instanceof java.util.List && !Util.isEmpty((List) ids))
						groupOwnerList.addAll((List) ids);
					else if (Util.isNotNullOrEmpty((String) ids))
						groupOwnerList.add((String) ids);
					// Owner failures do not undo the group. The create stays committed, and a
					// warning is added to the overall result.
					ProvisioningResult ownerResult = addRemoveGroupOwner(groupId, groupOwnerList, "POST", "owners");
					item.setResult(ownerResult);
					if (!ProvisioningResult.STATUS_COMMITTED.equals(ownerResult.getStatus()))
						result.addWarning(" Group '" + jsonResponse.get("displayName")
								+ "' is created but Owner assignment failed");
					if (addOwnerAsMember)
						addGroupMember(item, groupId, ownerResult);

				}
			}

			if(createTeams && !isSecurityGroupType) {
				  ProvisioningResult  teamResponse = createTeamForO365Group(groupId,new StringBuffer(configDetails.getTeamsConfiguration()));
				  enableTeamsRequest.setResult(teamResponse);
					if (!ProvisioningResult.STATUS_COMMITTED.equals(teamResponse.getStatus()))
						result.addWarning("Group '" + jsonResponse.get("displayName")
								+ "' is created  but Teams activation failed failed ");
			} else if(createTeams && isSecurityGroupType) {
				  ProvisioningResult  noTeamActivationResult = new ProvisioningResult();
				  noTeamActivationResult.setStatus(ProvisioningResult.STATUS_FAILED);
				  noTeamActivationResult.addError("Enabling Teams is only supported for Office 365 group type");
				  enableTeamsRequest.setResult(noTeamActivationResult);
			}
			
			// Return newly created group
			branobex.object.ResourceObject newObjectFromTarget = new branobex.object.ResourceObject();
			if (Util.isNotNullOrEmpty(groupId)){
				try {
					// adding time lag between group creation and searching the group post creation
					Thread.sleep(configDetails.getCreateGroupTimelag()*1000 );
				} catch(InterruptedException ex) {
					// An interrupt only cuts the wait short. The read-back still runs.
					logger.debug(()->ex);
				}
				  newObjectFromTarget = getObject("group", groupId, null);
				// teamsEnabled is reported only when activation succeeded. enableTeamsRequest is
				// non-null here because createTeams can only be true after that item was seen.
				if(createTeams && !isSecurityGroupType
						&& ProvisioningResult.STATUS_COMMITTED.equals( enableTeamsRequest.getResult().getStatus()))
					newObjectFromTarget.setAttribute("teamsEnabled", true);
				result.setObject(newObjectFromTarget);
			}
		} else {
			throw new ConnectorException("Please provide all required fields");
		}
		logger.debug(()-> "Exiting createGroup");
		return result;
	}
	
	 /** 
	  * Activates Teams for the given Office 365 group. While the request runs, a 404
	  * response is treated as retryable and a fixed retry interval is used.
	  * @param groupId 
	  * @return @ProvisioningResult
	  */
	 public ProvisioningResult createTeamForO365Group(String groupId, StringBuffer params) {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		// Stays 201 unless the PUT returns another code. Exceptions are caught and reported as a
		// failed result instead of being thrown.
		int createGroupResponseCode = 201;
		try {
			String endpoint = getRequestDetails("activateTeams", groupId).getEndpoint();
			// These changes affect every request that shares this connector's retry settings.
			// During Teams activation, a 404 is retried at a fixed 10000 ms interval, and the
			// finally block turns both off again.
			RETRYABLE_RESPONSE_CODE.add(404);
			configDetails.setUseFixedRetryInterval(true);
			configDetails.setFixedRetryInterval(10000);
			createGroupResponseCode = executeProvisioningRequest(endpoint, "PUT", params, false);
			if(createGroupResponseCode != 201)
				throw new ConnectorException(retrieveErrorMessage());
		}catch(Exception ex){
			logger.error(()->"Team activation for group failed : " + ex.getMessage());
			result.addError("Team activation for group failed : " + ex.getMessage());
			result.setStatus(ProvisioningResult.STATUS_FAILED);
		}finally{
			RETRYABLE_RESPONSE_CODE.remove(404);
			configDetails.setUseFixedRetryInterval(false);
			configDetails.setFixedRetryInterval(0);
		}
		return result;
	 }

	 /**
	  * Resolves the immutable id of a user. When the value is a GUID (optionally
	  * wrapped in braces) it is converted to its base64 encoded byte form,
	  * otherwise the trimmed value is kept.
	  * 
	  * @throws Exception
	  */
	
	private void getImmutableIdForUser() throws Exception {
		logger.debug(()->"Entering getImmutableIdForUser");
		
			// A value is generated only when none is set yet.
			if(Util.isNullOrEmpty( _immutableID)) {
				generateImmutableID();
			}
			
			if (Util.isNotNullOrEmpty(_immutableID)) {
				try {
					String tempImmutableID = _immutableID.trim();
					// The braces test runs on the untrimmed value, so " {guid}" with a leading
					// space keeps its braces and falls into the non-GUID path.
					if (_immutableID.startsWith("{") && _immutableID.endsWith("}"))
						tempImmutableID = tempImmutableID.replace("{", "").replace("}", "");
					UUID uuid = UUID.fromString(tempImmutableID.trim());
					// A UUID is 16 bytes, so the encoded id is always 24 Base64 characters ending
					// in "==".
					byte[] base64EncodedValue = Base64.encodeBase64(UuidToGuidByteArray(uuid));
					_immutableID = new String(base64EncodedValue, "UTF-8");
					if (Util.isNullOrEmpty(_immutableID))
						throw new ConnectorException("immutableId is null or empty");
					logger.debug(()->"immutableId:" + _immutableID);
				} catch (IllegalArgumentException ex) {
					// Only parse failures whose message contains "invalid uuid string" mean a
					// non-GUID id, which is kept as trimmed text. Any other
					// IllegalArgumentException aborts with a ConnectorException.
					if (ex.getMessage().toLowerCase().contains("invalid uuid string")) {
						logger.debug(()->"immutableId is a non GUID string");
						_immutableID = _immutableID.trim();
					} else {
						logger.error(()->"Failed to convert to GUID format. ",ex);
						throw new ConnectorException("Failed to convert to GUID format. " + getExceptionMessage(ex));
					}
				} catch (Exception ex) {
					String errorMsg = "Exception occurred, while base64 encoding immutableId value";
					logger.error(()->errorMsg, ex);
					throw new ConnectorException(errorMsg + " " +getExceptionMessage(ex)  );
				}
			}
		
		logger.debug(()->"Exiting getImmutableIdForUser");
	}

	
}
