package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Rule;
import branobex.tools.Util;

/**
 * Connector that changes accounts by sending JSON PATCH requests to the endpoints given by
 * getRequestDetails.
 */
public class AzureADConnector extends AbstractIQserviceConnector {
	private static ConnectorLogger logger;
	
	private HttpResponseWrapper httpResponse;
	private String _objectType;
	private String responseErrorMsg;
	private ConfigurationDetails configDetails;
		
	/**
	 * Sets accountEnabled to the given status, for example {"accountEnabled":false}. 404 becomes
	 * ObjectNotFoundException and any code other than 204 becomes ConnectorException.
	 */
	void changeStatus(String nativeIdentifier, boolean status)
			throws IOException, Exception {
		logger.debug(() -> {
			return "Enter changeStatus";
		});
		
		initialize();
		String apiOperation = null;
		apiOperation = "enableDisable";

		RequestDetails apiRequest = getRequestDetails(apiOperation, nativeIdentifier);
		StringBuffer paramBuffer = new StringBuffer();
		Map reqObject = new HashMap();

		reqObject.put("accountEnabled", status);
		paramBuffer.append(JsonUtil.toJson(reqObject));

		int responseCode = processUpdateRequest(apiRequest.getEndpoint(), "PATCH", paramBuffer, false);

		if ( responseCode == 404 ) {
			throw new ObjectNotFoundException();
		}
		else if( responseCode != 204 ) {
			if( this.httpResponse != null ) {
				this.responseErrorMsg = this.httpResponse.getResponse();
			}

			String errorMsg = "HTTP not ended OK.  Response Code - " + responseCode + " Error - " + retrieveErrorMessage();
			logger.error(() -> {
				return errorMsg;
			});

			throw new ConnectorException(errorMsg);
		}
				
		logger.debug(() -> {
			return "Exit changeStatus";
		});
	}

	/**
	 * An empty native identity throws. An empty password attaches a failed result to the item and
	 * returns null. Otherwise the password is sent as a passwordProfile PATCH.
	 */
	public ProvisioningResult setPassword(String nativeIdentifier, ProvisioningPlan.AttributeRequest item)
			throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		logger.debug(() -> {
			return "Enter setPassword";
		});

		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");

		if (Util.isNullOrEmpty(nativeIdentifier)) {
			logger.error(() -> {
				return "Native identity is empty or null";
			});
			throw new ConnectorException("Operation failed. Native identity is empty or null");
		} else if (Util.isNullOrEmpty((String) item.getValue())) {
			String errormsg = "Password cannot be null or empty";
			logger.error(() -> {
				return errormsg;
			});
			result.addError(errormsg);
			result.setStatus("failed");
			item.setResult(result);
			result = null;
		} else {
			try {
				initialize();
				
				boolean forceChangePassword = false;
				
				// preExpire makes the user change the password at the next sign-in.
				if (item.getBoolean("preExpire")) {
					forceChangePassword = true;
				}
				
				RequestDetails req = getRequestDetails("changePassword", nativeIdentifier);		
				
				String objectURL = req.getEndpoint();
				StringBuffer paramBuffer = new StringBuffer();

				Map passwordProfileObject = new HashMap();
				Map reqObject = new HashMap();
				reqObject.put("password", item.getValue());

				// The property name depends on the API in use: Graph takes
				// forceChangePasswordNextSignIn, the other API forceChangePasswordNextLogin.
				if (configDetails.getUseMSGraphAPI()) {
					reqObject.put("forceChangePasswordNextSignIn",forceChangePassword);
				} else {
					reqObject.put("forceChangePasswordNextLogin",forceChangePassword);
				}
								
				// Payload shape:
				// {"passwordProfile":{"password":...,"forceChangePassword...":true}}.
				passwordProfileObject.put("passwordProfile", reqObject);
				paramBuffer.append(JsonUtil.toJson(passwordProfileObject));				
				int responseCode = processUpdateRequest(objectURL, "PATCH", paramBuffer, false);
				
				if (responseCode == 404) {
					throw new ObjectNotFoundException();
				} else if (responseCode != 204) {
					if (this.httpResponse != null) {
						this.responseErrorMsg = this.httpResponse.getResponse();
					}

					String errorMsg = "HTTP not ended OK.  Response Code - " + responseCode + " Error - "
							+ retrieveErrorMessage();
					logger.error(() -> {
						return errorMsg;
					});

					// This ConnectorException is caught by the Exception handler below, so non-204
					// failures also go through shouldRetry.
					throw new ConnectorException(errorMsg);
				}
			} catch (IOException e) {
				if (this.httpResponse != null) {
					this.responseErrorMsg = this.httpResponse.getResponse();
				}

				String message = retrieveErrorMessage();
				logger.error(() -> {
					return "IOException occurred.  " + message;
				}, e);

				if (shouldRetry(e, message, result)) {
					return result;
				} else {
					throw new ConnectorException("IOException occurred.  Error message - " + message);
				}
			} catch (ObjectNotFoundException e) {
				logger.error(() -> {
					return "Object was not found";
				}, e);

				throw e;
			} catch (Exception e) {
				String message = getExceptionMessage(e);
				logger.error(() -> {
					return "Exception occurred.  " + message;
				}, e);

				if (shouldRetry(e, message, result)) {
					return result;
				} else {
					throw new ConnectorException("Exception occurred.  Error message - " + message);
				}
			}
			logger.debug(() -> {
				return "Exit setPassword";
			});
		}

		return result;		
	}
		
	/**
	 * Only runs when nativeRules is configured. enable, disable and unlock use the modify rule
	 * types. A later matching rule replaces an earlier one in the same slot.
	 */
	private void IncludeRules(String operation, Map<String, Object> Data) throws Exception {
	    	    	    	    
		if(getAttributes().containsKey("nativeRules"))
	    {
			 String strOperation = "";
			 if(operation.equalsIgnoreCase("disable") || operation.equalsIgnoreCase("enable") || operation.equalsIgnoreCase("unlock") )
			 {
				 strOperation = "modify";
			 }
			 else {
				 strOperation = operation;
			 }

			 String strPreScriptType = "rule_type_before_" + strOperation;
			 String strPostScriptType = "rule_type_after_" + strOperation;					

			 for (Object strRuleName : (ArrayList)getAttributes().get("nativeRules")) {

				 Rule ruleObj = (Rule)getConnectorServices().getObject(Rule.class, (String)strRuleName);
				 if (ruleObj != null)
				 {
					
					 // The copy receives the decrypted and encoded password, so the object
					 // returned by getObject keeps its stored value.
					 Rule rule = (Rule)getConnectorServices().deepCopy(ruleObj);
					 Rule.Type ruleType = rule.getType();
												 
					// Decrypt the rule's password and encode it for the IQService request.
					String password = (String)rule.getAttributeValue("password");						
					if(password != null)
					{
						rule.setAttribute("password",RPCService.encode(getConnectorServices().decrypt(password)));							
					}
					

					 if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
						 Data.put("preScript", rule);
					 }
					 else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
						 Data.put("postScript", rule);
					 }
				 }
			 }					
			 
			 Map app = new HashMap();	
	         app = EncodePasswords();
	         Data.put("Application", app);
	    }
	}
	
	/**
	 * Returns the text after "$skiptoken=" up to the first "&$filter=" or "&$top=". For example
	 * "...?$skiptoken=abc&$top=100" gives "abc".
	 */
	private static String getSkipToken(String skipToken){
		int index = skipToken.indexOf("$skiptoken=") + new String("$skiptoken=").length();
		skipToken = skipToken.substring(index);
		
		if(skipToken.contains("&$filter="))	
			skipToken = skipToken.substring(0,skipToken.indexOf("&$filter="));
		
		if(skipToken.contains("&$top="))	
			skipToken = skipToken.substring(0,skipToken.indexOf("&$top="));
	
		return skipToken;
	}
	
	private String getPartitionName(String type, int currentPartition, int total, String filter){

		logger.debug(() -> {
			return "Inside getPartitionName";
		});
		
		// currentPartition is zero-based: 0 of 4 prints "partition 1 of 4".
		return capitalize(type) + " partition " + (currentPartition + 1) + " of " + total + ". Filter = " + filter;
	}
	
	/**
	 * Returns null for an empty id, or when no filter is used and the object type is neither
	 * account nor group.
	 */
	private String getBaseUrl(String id, boolean useUSPFilter) throws ConnectorException {
		String url = null;
		
		// An empty domain is taken to mean the configuration is not loaded yet.
		if(Util.isNullOrEmpty(configDetails.getDomain())) {
			initialize();
		}
			
		if(Util.isNotNullOrEmpty(id)) {					
			if(useUSPFilter) {				
				if (id.contains("#EXT#")) {
					// Keeps only the text before "#EXT#", so "a_b.com#EXT#@t.onmicrosoft.com"
					// becomes "a_b.com".
					id = id.substring(0, id.indexOf("#EXT#"));
				}
				
				RequestDetails apiRequest = getRequestDetails("getUserWithFilter", id);	
				url = apiRequest.getEndpoint().replace("<Filter>", "userPrincipalName");
			}
			
			if (!useUSPFilter && _objectType.equalsIgnoreCase("account")) {
				RequestDetails req = getRequestDetails("getAccount", id);
				url = req.getEndpoint();
			} else if (!useUSPFilter && _objectType.equalsIgnoreCase("group")) {
				RequestDetails req = getRequestDetails("getGroupObject", id);
				url = req.getEndpoint();
			}
		}				
		
		return url;
	}
	
	private String checkSpecialCharacter(String id, String specialChar) {
		if(id.contains(specialChar)) {
			logger.info(() -> {
				return id + " has special character " + specialChar + " in the name. Adding escape character.";
			});
				
			// Doubles the character, for example "O'Neil" with "'" becomes "O''Neil".
			return id.replace(specialChar, specialChar + specialChar);
		}
		
		return id;
	}
}
