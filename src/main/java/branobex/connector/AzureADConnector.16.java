package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

	private int _createAccountTimelag;
	private Map _jsonObject;
	private static String DEFAULT_MS_VERSION;
	private String _immutableID;
	boolean _isFederatedDomain;	
	private ConfigurationDetails configDetails;
	private static ConnectorLogger logger;

	
	/**
	 *  Method to prepare parameter data from requestor
	 * 
	 * @param List
	 *            items
	 * @param boolean
	 *            isCreateRequest
	 * @return Map
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	public Map prepareParamDataForAccount(List<ProvisioningPlan.AttributeRequest> items, boolean isCreateRequest) throws Exception {
		logger.debug(()->"Entering prepareParamDataForAccount" );
		Map guestUserJsonRequest = new HashMap();
		String keyword = null;
		String servicePrincipalRoleId = "";
		Map jsonReqObject = new HashMap();
		HashMap paramData = new HashMap();
		boolean groups = false;
		boolean roles = false;
		boolean servicePrincipals = false;
		boolean assignedLicenses = false;
		boolean assignedPlans = false;
		boolean otherMails = false;
		boolean password = false;
		boolean nonPwdAttribute = false;
		boolean createB2BUser = false;
		boolean usageLocation = false;
		Map b2cUserJsonRequest = new HashMap();
		Map    localUserJsonRequest = new HashMap();
		Map    socialUserJsonRequest = new HashMap();
		boolean updateB2BUser = false;
		boolean createB2CUser = false;
		boolean manager = false;
		List<ProvisioningPlan.AttributeRequest> groupList = new ArrayList();
		List<ProvisioningPlan.AttributeRequest> roleList = new ArrayList();
		List<ProvisioningPlan.AttributeRequest> assignedPlansList = new ArrayList();
		List<ProvisioningPlan.AttributeRequest> assignedLicensesList = new ArrayList();
		List<ProvisioningPlan.AttributeRequest> servicePrincipalList = new ArrayList();
		ProvisioningPlan.AttributeRequest otherMailsAttr = null;
		ProvisioningPlan.AttributeRequest passwordAttr = null;
		ProvisioningPlan.AttributeRequest managerAttr = null;
		List<ProvisioningPlan.AttributeRequest> exoAttributes = new ArrayList();
		boolean sharedMailboxAttr = false;
		boolean exoAttr = false;
		String acctType = "User";
		// An "accountType" entry is never sent as an attribute. All whitespace is stripped from
		// it, so "Guest User B2B" becomes "GuestUserB2B" before the type checks below.
		for (ProvisioningPlan.AttributeRequest item : items ) {
			String name = item.getName();
			Object value = item.getValue();

			if ("accountType".equals(name)) {
				acctType = ((String) value).trim().replaceAll("\\s","");
				continue;
			}
			// Wrapping the name in pipes makes this an exact-name match against the list, so a
			// name that is only a fragment of a listed name does not match. Entries with a null
			// value are not routed here and fall through to the later branches.
			if (("|invitedUserEmailAddress|inviteRedirectUrl|invitedUserDisplayName|invitedUserType|invitedUserMessageInfo|sendInvitationMessage|".contains("|" + name+"|")) && item.getValue() != null) {
				guestUserJsonRequest.put(name,item.getValue());
				continue;
			}
			if (("|enableLocalAccount|creationType|localAccountDisplayName|b2cPassword|b2cForceChangePasswordNextLogin|signInNameType|signInNameValue|".contains("|" + name+"|")) && item.getValue() != null) {
				localUserJsonRequest.put(name,item.getValue());
				continue;
			}
			// Names starting with EXO_ (any case) and sharedMailbox are collected for separate
			// handling. A sharedMailbox entry also marks the request as an entitlement request.
			if((name.toUpperCase().startsWith("EXO_") || name.equalsIgnoreCase("sharedMailbox")) && item.getValue() != null) {
				if (name.equalsIgnoreCase("sharedMailbox")) {
					sharedMailboxAttr = true;
				}
				exoAttributes.add(item);
				exoAttr = true;
				continue;
			}
			// A name ending in _C (any case) loses the suffix, and the item itself is renamed, so
			// the caller's request changes too; for example "department_C" becomes "department".
			// Reserved names are upper-cased so they reach the multi-valued branches below. On
			// create, all other names go only to the B2C payload. On update they continue as
			// ordinary attributes.
			if (name.toUpperCase().endsWith("_C") && item.getValue() != null) {
				keyword = name.substring(0,name.length()-"_C".length());
				name = keyword;
				item.setName(name);
				String b2cAttr = name.toUpperCase();
				if("|GROUPS|ROLES|ASSIGNEDLICENSES|OTHERMAILS|PASSWORD|".contains("|"+b2cAttr+"|")) {
					name=b2cAttr;
				} else if (isCreateRequest) {
					b2cUserJsonRequest.put(name,item.getValue());
					continue;
				}
			}
			if (("|identityIssuer|socialAccountDisplayName|identityIssuerUserId|enableSocialAccount|".contains("|" + name+"|")) && item.getValue() != null) {
				socialUserJsonRequest.put(name,item.getValue());
				continue;
			}
			if (name.equalsIgnoreCase("manager")) {
				managerAttr = item;
				manager = true;
			}
			else if ("invitedUserUsageLocation".equals(name)) {
				if (Util.isNotNullOrEmpty((String)value)) {
					String  usageLoc = value.toString();
					// Only the text after the first semicolon is sent; for example "A;B" sends
					// "B". A value without a semicolon is sent unchanged.
					if (usageLoc.contains(";")) {
						 int semicolonIndex = usageLoc.indexOf(";");
                         // Extract substring after the semicolon
                         value = usageLoc.substring(semicolonIndex + 1);
					}
					jsonReqObject.put("usageLocation", value);
					usageLocation = true;
				}
			}
			else if (name.equalsIgnoreCase("servicePrincipalRoleId")) {
				servicePrincipalRoleId = (String)item.getValue();
			}
			else {
				if (!name.equalsIgnoreCase("groups") && !name.equalsIgnoreCase("roles") && !name.equalsIgnoreCase("servicePrincipals")
						&& !name.equalsIgnoreCase("assignedLicenses") && !name.equalsIgnoreCase("assignedPlans") 
						&& !name.equalsIgnoreCase("otherMails") && !name.equalsIgnoreCase("password")) {
					jsonReqObject = handleGenericAttribute(item, jsonReqObject);
					nonPwdAttribute = true;
				}
				else if (name.equalsIgnoreCase("groups")) {
					groupList.add(item);
					groups = true;
				}
				else if (name.equalsIgnoreCase("password")) {

					// On create through Graph, a non-null password goes into the creation payload.
					// On update it is applied as a separate step. A null password is treated as a
					// generic attribute.
					if (isCreateRequest && configDetails.getUseMSGraphAPI() && value!=null) {
						jsonReqObject.put(name,value);
					} else if (!isCreateRequest && value!=null) {					
						passwordAttr = item;
						password = true;
					} else {
						jsonReqObject = handleGenericAttribute(item, jsonReqObject);
					}
				}
				else if (name.equalsIgnoreCase("roles")) {
					roleList.add(item);
					roles = true;
				}
				else if (name.equalsIgnoreCase("servicePrincipals")) {
					servicePrincipalList.add(item);
					servicePrincipals = true;
				}
				else if (name.equalsIgnoreCase("assignedLicenses")) {
					assignedLicensesList.add(item);
					assignedLicenses = true;
				}
				else if (name.equalsIgnoreCase("assignedPlans")) {
					assignedPlansList.add(item);
					assignedPlans = true;
				}
				else if (name.equalsIgnoreCase("otherMails")) {
					if (value!=null) {
						otherMailsAttr = item;
						otherMails = true;
					}
				}
			}
		}

		if ("GuestUserB2B".equalsIgnoreCase(acctType)) {
			createB2BUser = true;
		}

		if ("|LOCALUSERB2C|SOCIALUSERB2C|".contains("|"+acctType.toUpperCase()+"|")) {
			createB2CUser = true;
		}


		// The member-user payload is added only for plain users. Guest creation sets primaryData
		// itself further down.
		if (nonPwdAttribute && !createB2BUser && !createB2CUser) {
			paramData.put("primaryData", jsonReqObject);
		}
		if (groups==true) {
			paramData.put("groups", groupList);
		}
		if (roles==true) {
			
			paramData.put("roles", roleList);
		}
		if(servicePrincipals==true) {
			paramData.put("servicePrincipals", servicePrincipalList);
			paramData.put("servicePrincipalRoleId", servicePrincipalRoleId);
		}
		if (assignedLicenses==true) {
			paramData.put("assignedLicenses", assignedLicensesList);
		}
		if (assignedPlans==true) {
			paramData.put("assignedPlans", assignedPlansList);
		}
		if (otherMails==true) {
			paramData.put("otherMails", otherMailsAttr);
		}
		if (password==true) {
			paramData.put("password", passwordAttr);
		}
		if (manager==true) {
			paramData.put("manager", managerAttr);
		}
		if (exoAttr==true) {
			paramData.put("exoAttributeData",exoAttributes);
		}
		// A guest still needs an update pass after the invitation if a usage location or any other
		// ordinary attribute was given.
		if((createB2BUser ==true) && (usageLocation || !jsonReqObject.isEmpty()) ){
			updateB2BUser = true;
		}
		if (groups==true || roles==true || assignedLicenses==true || assignedPlans==true || otherMails==true
				|| password==true || updateB2BUser==true || manager==true ) {
			paramData.put("updateAttribute",true);
		}
		paramData.put("isEntitlementReq", (sharedMailboxAttr|| groups==true || roles==true || assignedLicenses==true || assignedPlans==true) );
		// Only User, GuestUserB2B, LocalUserB2C and SocialUserB2C are accepted, compared without
		// regard to case.
		if (acctType != null && !"GuestUserB2B".equalsIgnoreCase(acctType) && !"User".equalsIgnoreCase(acctType) && !"|LOCALUSERB2C|SOCIALUSERB2C|".contains(acctType.toUpperCase())) {
			throw new ConnectorException("Unkown Account Type provided in request");
		}
		else {
			if (createB2BUser) {
				paramData.put("GuestUserData",guestUserJsonRequest);
				paramData.put("primaryData",jsonReqObject);
				// B2B and B2C accounts are not created under a federated domain, so any immutable
				// ID left from earlier processing is cleared.
				_isFederatedDomain = false;
				_immutableID = null;
			} 
			if (createB2CUser) {
				// A local B2C account takes the local sign-in fields, and any other B2C type takes
				// the social identity fields.
				if("LocalUserB2C".equalsIgnoreCase(acctType)) {
					b2cUserJsonRequest.putAll(localUserJsonRequest);
					}else {
					b2cUserJsonRequest.putAll(socialUserJsonRequest);
				}
				paramData.put("B2CUserData",b2cUserJsonRequest);
				paramData.put("accountType", acctType);
				_isFederatedDomain = false;
				_immutableID = null;
			}
			
		}
		logger.debug(()->"Exiting prepareParamDataForAccount");
		return paramData;
	}
	
	
	/**
	 *  Method to create accounts
	 * 
	 * @param AbstractRequest
	 *            arg0
	 * @param List
	 *            items
	 * @return ProvisioningResult
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	public ProvisioningResult createAccount(ProvisioningPlan.AbstractRequest arg0, List<ProvisioningPlan.AttributeRequest> items) throws Exception{

		logger.debug(()->"Enter createAccount" );
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");
		String userId = null;
		boolean createMemberUser = true;
		boolean isCreateRequest = true;
		this.initialize();
		List<ProvisioningPlan.AttributeRequest> attrRequest= new ArrayList();
		Map paramData = new HashMap();
		paramData = prepareParamDataForAccount(items, isCreateRequest);
		// Only HTTP 201 counts as success. Any other code, including this starting value, ends in
		// an exception.
		int returnCode = 400;

		if (paramData.containsKey("GuestUserData")) {
			returnCode = sendInvitation((Map) paramData.get("GuestUserData"));
			createMemberUser=false;
		} else if (paramData.containsKey("B2CUserData")) {
			returnCode = createB2CUser((Map) paramData.get("B2CUserData"), (String) paramData.get("accountType"));
			createMemberUser=false;
		} else {
			returnCode = createUser((Map) paramData.get("primaryData"));
		}
		if (returnCode != HttpURLConnection.HTTP_CREATED) {
			String status = retrieveErrorMessage();
			String errorMessage = "HTTP not ended OK.  Response Code - " + returnCode + " Error - " + status;
			logger.error(()->errorMessage );
			String objectAlreadyExist1 = "Another object with the same value for property userPrincipalName already exists";
			String objectAlreadyExist2 = "Another object with the same value for property immutableId already exists";
			// A duplicate userPrincipalName or immutableId, matched without regard to case, is
			// reported as an existing object instead of a general failure.
			if (Util.isNotNullOrEmpty(status) && (status.toLowerCase().contains(objectAlreadyExist1.toLowerCase()) || status.toLowerCase().contains(objectAlreadyExist2.toLowerCase()))) {
				throw new ObjectAlreadyExistsException(status, null);
			}
			else {
				throw new ConnectorException(errorMessage);
			}
		}

		// This holds the body of the last response. Created users carry objectId, while an
		// invitation carries the new user's id under invitedUser.
		Map tempObj = _jsonObject;

		if (!Util.isEmpty(tempObj)) {
			if (createMemberUser==true || paramData.containsKey("B2CUserData")) {
				userId = (String) tempObj.get("objectId");
			}else {
				userId = (String) ((Map)tempObj.get("invitedUser")).get("id");
			}
		}
		// The creation payload is cleared so the update pass does not send the creation attributes
		// again.
		if (createMemberUser==true) {
			paramData.put("primaryData",null);
			_isFederatedDomain = false;
			_immutableID = null;
		}
		if (!(paramData.containsKey("updateAttribute"))) {}
		else {	
				
			try {
				// The wait is configured in seconds; for example, 5 gives 5000 ms, so the new
				// object can be found before it is updated. An interruption is only logged, and
				// the update still proceeds.
				Thread.sleep(_createAccountTimelag * 1000);
			} catch (InterruptedException e) {
				logger.debug(()-> e);
			}
			result = performAttributeUpdateForAccount(paramData,userId,result);
		}
		
		branobex.object.ResourceObject accountObj = new branobex.object.ResourceObject();
		Map methodOptions = new HashMap();
		methodOptions.put("operation", "create");
		try {
			// A second wait of the same length comes before the account is read back for the
			// result.
			Thread.sleep(_createAccountTimelag * 1000);
		} catch (InterruptedException e) {
			logger.debug(()-> e);
		}

		accountObj = this.getObject("account",userId,methodOptions);
		result.setObject(accountObj);
		logger.debug(()->"Exit createAccount");
		return result;
	}

	
	/**
	 *  Send invitation of guest users
	 * 
	 * @param Map
	 *            jsonReqObject
	 * @return int
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private int sendInvitation(Map jsonReqObject) throws Exception {
		logger.debug(()->"Enter sendInvitation" );

		// A null or empty invitation map is rejected. The invited email and redirect URL are both
		// required.
		if (jsonReqObject != null && !Util.isEmpty(jsonReqObject)) {
			int returnCode;
			StringBuffer paramBuffer = new StringBuffer();
			StringBuffer sharedKeyBuffer =  new StringBuffer("");
			String invitedUserEmail= jsonReqObject.get("invitedUserEmailAddress") != null ?(String) jsonReqObject.get("invitedUserEmailAddress"):null;
			String redirectUrl = jsonReqObject.get("inviteRedirectUrl") != null?(String) jsonReqObject.get("inviteRedirectUrl"):null;
			if (Util.isNullOrEmpty(invitedUserEmail)) {
				throw new ConnectorException("Invited User Email can't be empty");
			}
			if (Util.isNullOrEmpty(redirectUrl)) {
				throw new ConnectorException("Invited Redirect URL can't be empty");
			}
			// The invited user type defaults to Guest when it is not given.
			if (jsonReqObject.get("invitedUserType") == null) {
				jsonReqObject.put("invitedUserType","Guest");
			}
			sharedKeyBuffer.append(configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION);
			sharedKeyBuffer.append("invitations");

			if (!jsonReqObject.isEmpty()) {
				paramBuffer.append(JsonUtil.toJson(jsonReqObject));
			}

			// An existing B2B user for this email is checked before the invitation is posted.
			this.checkIfB2BUserExist(invitedUserEmail);
			returnCode = this.processUpdateRequest(sharedKeyBuffer.toString(), "POST", paramBuffer, false);
			logger.debug(()->"Exiting sendInvitation" );
			return returnCode;

		} else {
			throw new ConnectorException("Please provide required fields");
		}
	}
}
