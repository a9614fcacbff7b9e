package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;
import branobex.tools.Util;

@SuppressWarnings({"rawtypes","unchecked"})
public class AzureADConnector extends AbstractIQserviceConnector {
	private ConfigurationDetails configDetails;
    private static ConnectorLogger logger;
    private String _immutableID;
    boolean _accountEnabled;
    boolean _isFederatedDomain;


	private void checkIfB2BUserExist(String mail) throws ConnectorException, IOException {
		String id = null;
		boolean errorOccured = false;
		try {
			id = getUserProperty(mail, "id", true);
		} catch (Exception e) {
			errorOccured = true;
			if (e instanceof ObjectNotFoundException) {
				logger.info(() -> "User with email " + mail + " does not exist , moving ahead with user creation");
			}else {
				logger.warn(() -> "Error occurred while checking if B2B user already exist , moving ahead with user creation");
			}
		}
		// Only a lookup that succeeded and returned an id counts as an existing user. Any lookup
		// failure lets creation go ahead.
		if (id != null && !errorOccured) {
			throw new ObjectAlreadyExistsException("B2B user with mail '" + mail + "' already exist");
		}
	}
	
    private int createUser(Map jsonReqObject) throws Exception {
		logger.debug(() -> "Entering createUser");
		StringBuffer params = new StringBuffer();
		int responseCode;
		if (jsonReqObject == null || jsonReqObject.isEmpty()) {
			throw new ConnectorException("Please provide all required fields");
		}
		// Federated domains: add the immutable id to the request
		if (_isFederatedDomain) {
			getImmutableIdForUser();
			jsonReqObject.put("immutableId", _immutableID);
			// The immutable id and the federated flag are cleared right after use, so the next
			// create on this instance does not reuse them unless they are set again.
			_immutableID = null;
			_isFederatedDomain = false;
		}
		// A value the caller supplied for accountEnabled takes precedence over the instance
		// default.
		if(!jsonReqObject.containsKey("accountEnabled")){
			jsonReqObject.put("accountEnabled", _accountEnabled);
		}
		RequestDetails reqDetails = getRequestDetails("createMemberUser", null);
		// This reshapes the map in place, so it must run before the map is serialized below.
		if (configDetails.getUseMSGraphAPI()) {
			createRequestBody(jsonReqObject,reqDetails.getRequestMapping());
		}

		params.append(JsonUtil.toJson(jsonReqObject));
		responseCode = processUpdateRequest(reqDetails.getEndpoint(), "POST", params, false);
		logger.debug(() -> "Exiting createUser with response code : " + responseCode);
		return responseCode;
	}
	
    private void createRequestBody(Map<String,Object> jsonReqObject, Map<String,Object> requestMapping) throws ConnectorException{
    	Map keyMappings = requestMapping.get("keyMappings") != null ? (Map<String, String>) requestMapping.get("keyMappings") : null;
		Map defaultValues = requestMapping.get("defaultValues") != null ? (Map<String, String>) requestMapping.get("defaultValues") : Collections.EMPTY_MAP;
    	List mandatoryAttributes = requestMapping.get("mandatoryAttributes") != null ? (List<String>) requestMapping.get("mandatoryAttributes") : null;
		List arrayAttributes = Arrays.asList("businessPhones");
		StringBuilder missingAttributes = new StringBuilder();
		if (mandatoryAttributes != null) {
			for (String attrName : (List<String>) mandatoryAttributes) {
				// The mandatory check uses the caller's key names, because it runs before the key
				// renaming below.
				if (!jsonReqObject.containsKey(attrName)) {
					missingAttributes.append(attrName).append(",");
				}
			}
		}
		if (missingAttributes.length() > 0) {
			throw new ConnectorException(missingAttributes.toString() + " attributes can not be empty/null");
		}
		if (keyMappings != null) {
			Set keys = keyMappings.keySet();
			for (String key : (Set<String>) keys) {
				if (jsonReqObject.containsKey(key)) {
					// The value is copied under the mapped name first, then the source key is
					// removed.
					jsonReqObject.put((String) keyMappings.get(key), jsonReqObject.get(key));
					jsonReqObject.remove(key);
				}
			}
		}
    	 // Fill the <variable> placeholders of each complex attribute template
    	 List complexAttributes = (List) requestMapping.get("complexAttributes");
    	 if (complexAttributes != null){
			 // An exception stops the remaining templates. Any changes already made to the request
			 // stay in place.
			 try {
				 List<String> attrNotFound = new ArrayList<>();
				 for (Map attrMap : (List<Map>) complexAttributes) {
					 // The missing-variable list is per template and is reset for each one.
					 attrNotFound.clear();
					 List<String> variables = Util.csvToList((String) attrMap.get("variables"));
					 String attributeName = (String) attrMap.get("name");
					 // A template is applied only when the caller did not supply the attribute
					 // directly.
					 if (!jsonReqObject.containsKey(attributeName)) {
						 String reqObj = (String) attrMap.get("attrObj");
						 for (String var : variables) {
							 if ("Domain".equalsIgnoreCase(var)) {
								 reqObj = reqObj.replace("<" + var + ">", configDetails.getDomain());
							 } else {
								 if (jsonReqObject.containsKey(var)) {
									 if (jsonReqObject.get(var) instanceof String) {
										 reqObj = reqObj.replace("<" + var + ">", (String) jsonReqObject.get(var));
									 } else {
										 // Non-string values are inserted as text, so 5 becomes
										 // "5" and true becomes "true".
										 reqObj = reqObj.replace("<" + var + ">", "" + jsonReqObject.get(var));
									 }
								 } else {
									 attrNotFound.add(var);
								 }
								 // Each consumed variable is removed from the request, even when
								 // it was absent, so it is not also sent as a top-level field. The
								 // "Domain" variable is filled from configuration and never
								 // consumed.
								 jsonReqObject.remove(var);
							 }
						 }
						 Map parsedRequest = (Map) JsonUtil.parseJson(reqObj);
						 // A placeholder with no value stays as "<var>" in the parsed template. It
						 // is then either replaced by a configured default or dropped: from the
						 // nested object, or as the whole attribute when the attribute is not an
						 // object.
						 for (String attrName : attrNotFound) {
							 if (!defaultValues.containsKey(attrName)) {
								 if (parsedRequest.get(attributeName) instanceof Map) {
									 ((Map) parsedRequest.get(attributeName)).remove(attrName);
								 } else {
									 parsedRequest.remove(attributeName);
								 }
							 } else {
								 if (parsedRequest.get(attributeName) instanceof Map) {
									 ((Map) parsedRequest.get(attributeName)).put(attrName, defaultValues.get(attrName));
								 } else {
									 parsedRequest.put(attributeName, defaultValues.get(attrName));
								 }
							 }
						 }
						 jsonReqObject.put(attributeName, parsedRequest.get(attributeName));
					 }

				 }
			 } catch (Exception e) {
				 System.out.println("Error Occurred while creating request body : " + e.getMessage());
			 }
		 }
    }
    
    private int createB2CUser(Map jsonReqObject, String b2cAccountType) throws Exception {
		logger.debug(() -> "Entering createUser");
		StringBuffer params = new StringBuffer();
		int responseCode;
		RequestDetails reqDetails = null;
		if (jsonReqObject.isEmpty()) {
			throw new ConnectorException("Please provide all required fields");
		}
		// Only "LocalUserB2C", in any letter case, selects a local account. Any other value builds
		// a social-account body.
		boolean isLocal = "LocalUserB2C".equalsIgnoreCase(b2cAccountType);
		if (isLocal) {
			reqDetails = getRequestDetails("createLocalUser", null);

			if (configDetails.getUseMSGraphAPI()) {
				createRequestBody(jsonReqObject,reqDetails.getRequestMapping());
			} else {
				createLocalAccountRequestBody(jsonReqObject);
			}

		} else {
			createSocialAccountRequestBody(jsonReqObject);
		}
		

		params.append(JsonUtil.toJson(jsonReqObject));
		responseCode = processUpdateRequest(reqDetails.getEndpoint(), "POST", params, false);
		logger.debug(() -> "Exiting createUser with response code : " + responseCode);
		return responseCode;
	}

	private void createSocialAccountRequestBody(Map jsonReqObject)throws ConnectorException {

		String displayName = (String) jsonReqObject.get("socialAccountDisplayName");
		String identityIssuer = (String) jsonReqObject.get("identityIssuer");
		String identityIssuerId = (String) jsonReqObject.get("identityIssuerUserId");
		// The account is enabled when enableSocialAccount is absent.
		boolean enableAccount = jsonReqObject.get("enableSocialAccount") != null ? (Boolean) jsonReqObject.get("enableSocialAccount") : true;
		if(Util.isNullOrEmpty(displayName)){
			throw new ConnectorException("displayName can't be empty");
		}
		if(Util.isNullOrEmpty(identityIssuer)){
			throw new ConnectorException("identityIssuer can't be empty");
		}
		if(Util.isNullOrEmpty(identityIssuerId)){
			throw new ConnectorException("identityIssuerId can't be empty");
		}

		List userIdentities = new ArrayList();
		Map userIdentity = new HashMap();
		userIdentity.put("issuer",identityIssuer);
		userIdentity.put("issuerUserId",identityIssuerId);
		userIdentities.add(userIdentity);
		jsonReqObject.put("userIdentities",userIdentities);
		jsonReqObject.put("displayName",displayName);
		jsonReqObject.put("accountEnabled",enableAccount);
		// The connector-only input keys are removed so they do not appear in the request body.
		jsonReqObject.remove("identityIssuer");
		jsonReqObject.remove("identityIssuerUserId");
		jsonReqObject.remove("socialAccountDisplayName");
		jsonReqObject.remove("enableSocialAccount");
	}

	private void createLocalAccountRequestBody(Map jsonReqObject) throws ConnectorException {

		// The defaults are creationType "LocalAccount", forceChangePasswordNextLogin false and
		// accountEnabled true.
		String creationType = jsonReqObject.get("creationType") != null ? (String) jsonReqObject.get("creationType") : "LocalAccount";

		String signInNameType = (String) jsonReqObject.get("signInNameType");
		String signInNameValue = (String) jsonReqObject.get("signInNameValue");
		String b2cPassword = (String) jsonReqObject.get("b2cPassword");
		boolean forceChangePassword = jsonReqObject.get("b2cForceChangePasswordNextLogin") != null ? (Boolean) jsonReqObject.get("b2cForceChangePasswordNextLogin") : false;
		String displayName = (String) jsonReqObject.get("localAccountDisplayName");
		boolean enableAccount = jsonReqObject.get("enableLocalAccount") != null ? (Boolean) jsonReqObject.get("enableLocalAccount") : true;

		// All checks run before the map is changed, so a rejected request leaves it untouched.
		if(Util.isNullOrEmpty(signInNameType)){
			throw new ConnectorException("signInNameType can't be empty");
		}
		if(Util.isNullOrEmpty(signInNameValue)){
			throw new ConnectorException("signInNameValue can't be empty");
	    }
		if(Util.isNullOrEmpty(b2cPassword)){
			throw new ConnectorException("b2cPassword can't be empty");
		}

		List signInNames = new ArrayList();
		Map signInName = new HashMap();
		signInName.put("type",signInNameType);
		signInName.put("value",signInNameValue);
		signInNames.add(signInName);

		Map passwordObject = new HashMap();
		passwordObject.put("password",b2cPassword);
		passwordObject.put("forceChangePasswordNextLogin",forceChangePassword);

		jsonReqObject.remove("signInNameType");
		jsonReqObject.remove("signInNameValue");
		jsonReqObject.remove("b2cPassword");
		jsonReqObject.remove("b2cForceChangePasswordNextLogin");
		jsonReqObject.remove("localAccountDisplayName");
		jsonReqObject.remove("enableLocalAccount");

		jsonReqObject.put("signInNames",signInNames);
		jsonReqObject.put("passwordProfile",passwordObject);
		jsonReqObject.put("accountEnabled",enableAccount);
		jsonReqObject.put("creationType",creationType);
		// An empty localAccountDisplayName leaves any displayName already in the map as it is.
		if(Util.isNotNullOrEmpty(displayName)) {
			jsonReqObject.put("displayName", displayName);
		}
	}

}
