package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.ExchangeOnlineRequestHandler;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

	private HttpResponseWrapper httpResponse;
	
	private String _immutableID;
	
	boolean _isFederatedDomain;
	
	private String responseErrorMsg;
	
	private ConfigurationDetails configDetails;
	
	Map<String, Set> membershipData;
	
	Map<String, Map> mailboxAttrData;
	
	List<String> exoAttrList;
	
	String iqserviceRequestID;
	
	private static ConnectorLogger logger = ConnectorLogger
			.getLogger(AzureADConnector.class.getName());
	
	/**
	 * Applies the primary attribute changes and the entitlement, password, other mail,
	 * manager and Exchange Online attribute requests to an existing account.
	 * @param nativeIdentifier user id
	 */
	public ProvisioningResult performAttributeUpdateForAccount(
			Map updateAttributes, String nativeIdentifier,
			ProvisioningResult result) throws Exception {
		List<ProvisioningPlan.AttributeRequest> failedPlans = null;

		List<ProvisioningPlan.AttributeRequest> licensePlans = (List<ProvisioningPlan.AttributeRequest>) updateAttributes
				.get("assignedPlans");
		List<ProvisioningPlan.AttributeRequest> skuList = (List<ProvisioningPlan.AttributeRequest>) updateAttributes
				.get("assignedLicenses");
		List<ProvisioningPlan.AttributeRequest> groups = (List<ProvisioningPlan.AttributeRequest>) updateAttributes
				.get("groups");
		List<ProvisioningPlan.AttributeRequest> roleList = (List<ProvisioningPlan.AttributeRequest>) updateAttributes
				.get("roles");
		List<ProvisioningPlan.AttributeRequest> servicePrincipalList = (List<ProvisioningPlan.AttributeRequest>) updateAttributes
				.get("servicePrincipals");
		List<ProvisioningPlan.AttributeRequest> exoAttributes = (List<ProvisioningPlan.AttributeRequest>) updateAttributes
				.get("exoAttributeData");

		String apiURL;
		int responseCode;
		Map jsonReqObject = new HashMap<>();
		StringBuffer params = new StringBuffer();
		ProvisioningPlan.AttributeRequest otherMails = (ProvisioningPlan.AttributeRequest) updateAttributes
				.get("otherMails");
		ProvisioningPlan.AttributeRequest passwordReq = (ProvisioningPlan.AttributeRequest) updateAttributes
				.get("password");
		ProvisioningPlan.AttributeRequest managerAttributeRequest = (ProvisioningPlan.AttributeRequest) updateAttributes
				.get("manager");

		RequestDetails reqDetails = getRequestDetails("updateAccount",nativeIdentifier);
		apiURL = reqDetails.getEndpoint();
		jsonReqObject = (Map) updateAttributes.get("primaryData");
		if (jsonReqObject == null)
			jsonReqObject = new HashMap<>();
		
		// For federated domains the immutableId is generated only when none is cached yet. It is
		// sent only if generation produced a value, so even an otherwise empty update can trigger
		// a PATCH.
		if(_isFederatedDomain){
			if(Util.isNullOrEmpty(_immutableID)){
				generateImmutableID();
			}
			
			if(Util.isNotNullOrEmpty(_immutableID)){
				jsonReqObject.put("immutableId",_immutableID);
			}
		}

		// The PATCH is sent only when there are primary attribute changes or an immutableId. Only
		// 204 counts as success: 404 becomes ObjectNotFoundException and any other code a
		// ConnectorException, both stopping every later step.
		if (!jsonReqObject.isEmpty()) {
			if (configDetails.getUseMSGraphAPI()) {
				jsonReqObject = AzureUtils.performAttributeReplacement(
						jsonReqObject, "account");
			}
			params.append(JsonUtil.toJson(jsonReqObject));
			responseCode = processUpdateRequest(apiURL, "PATCH",
					params, false);
			if (responseCode != 204) {
				if (responseCode == 404) {
					// The response body is copied into responseErrorMsg first so that
					// retrieveErrorMessage can report it.
					if (httpResponse != null) {
						responseErrorMsg = httpResponse.getResponse();
					}
					throw new ObjectNotFoundException(retrieveErrorMessage());
				} else {
					throw new ConnectorException(retrieveErrorMessage());
				}
			}
		}

		// Steps run in a fixed order: groups, password, roles, service principals, plans,
		// licenses, other mails, manager, then Exchange Online attributes.
		if (!Util.isEmpty(groups)) {
			for (ProvisioningPlan.AttributeRequest item : groups) {
				handleEntitlementReq(updateAttributes, nativeIdentifier, item,
						result, "groups");
			}
		}

		if (passwordReq != null) {
			setPassword(nativeIdentifier, passwordReq);
		}

		if (!Util.isEmpty(roleList)) {
			for (ProvisioningPlan.AttributeRequest item : roleList) {
				handleEntitlementReq(updateAttributes, nativeIdentifier, item,
						result, "roles");
			}
		}

		if (!Util.isEmpty(servicePrincipalList)) {
			for (ProvisioningPlan.AttributeRequest item : servicePrincipalList) {
				handleEntitlementReq(updateAttributes, nativeIdentifier, item,
						result, "servicePrincipals");
			}
		}
		if (!Util.isEmpty(licensePlans)) {
			List<ProvisioningPlan.AttributeRequest> itemList = null;
			for (ProvisioningPlan.AttributeRequest item : licensePlans) {
				// A list value is expanded into one request per value, so each plan gets its own
				// result and can be retried on its own.
				if (item.getValue() instanceof List) {
					List<String> valueList = (List<String>) item.getValue();
					itemList = handleListValue(valueList, item.getName(),
							item.getOperation());
				} else {
					itemList = new ArrayList<>();
					itemList.add(item);
				}
				for (ProvisioningPlan.AttributeRequest singleitem : itemList) {
					handleEntitlementReq(updateAttributes, nativeIdentifier,
							singleitem, result, "assignedPlans");
					// A dependency failure is recognised only by the text of the first error on
					// the item's result; other failures are not retried.
					if (!Util.isEmpty(singleitem.getResult().getErrors())
							&& ((Message) singleitem.getResult().getErrors().get(0))
									.getMessage()
									.contains("depends on the service plan")) {
						if (Util.isEmpty(failedPlans)) {
							failedPlans = new ArrayList<>();
						}
						failedPlans.add(singleitem);
					}
				}
			}
			// Plans that depend on another service plan are retried, at most once per failed plan
			if (!Util.isEmpty(failedPlans)) {
				// The retry passes are capped at the number of initially failed plans, and each
				// pass keeps only the plans still failing. For example, 3 failed plans allow at
				// most 3 passes, stopping early once the list is empty.
				int retryCount = failedPlans.size();
				while (!Util.isEmpty(failedPlans) && retryCount > 0) {
					failedPlans = executeFailedPlans(nativeIdentifier, result,
							failedPlans);
					retryCount = retryCount - 1;
				}
			}
		}
		
		// Licenses are assigned only after all plan requests and retries have finished.
		if (!Util.isEmpty(skuList)) {
			for (ProvisioningPlan.AttributeRequest item : skuList) {
				handleEntitlementReq(updateAttributes, nativeIdentifier, item,
						result, "assignedLicenses");
			}
		}
		
		if (otherMails != null) {
			setOtherMail(nativeIdentifier, otherMails, true, result);
		}

		if(managerAttributeRequest != null){
			handlingManagerAttribute(managerAttributeRequest, result, nativeIdentifier);
		}
		
		if(exoAttributes!=null){
			// During create, Exchange attributes are not sent. Every request receives the same
			// failed result object, and the error is also added to the overall result.
			if("create".equals(getOperation())){
				
				String errMsg="Exchange Attribute / Shared Mailbox provisioning is only applicable during Update ";
				ProvisioningResult itemResult = new ProvisioningResult();
				itemResult.setStatus("failed");
				itemResult.addError(errMsg);
				result.addError(errMsg);
				
				for(ProvisioningPlan.AttributeRequest req : exoAttributes){
					req.setResult(itemResult);
				}
				
			}else{
				
				//Call EXO handler here
				updateEXOAttributes(exoAttributes, nativeIdentifier, result);
			}
		}
		return result;
	}
	
	
	public void updateEXOAttributes(List<ProvisioningPlan.AttributeRequest> exoAttributeRequests, String nativeIdentity,
			ProvisioningResult result) {

		// Any exception is logged and added to the result rather than thrown, so the account
		// update still returns normally.
		try {

			exoAttrList = getListOfEXOAttributeFromSchema(true);
			ExchangeOnlineRequestHandler exoReqHandler = getExchangeOnlineRequestHandler(false);
			if (iqserviceRequestID != null) {
				exoReqHandler.setIqserviceRequestID(iqserviceRequestID);
			}
			exoReqHandler.setMakeOneRequestPerExchangeAttr(configDetails.isMakeOneRequestPerExchangeAttr());
			Map overallReqResultMap = exoReqHandler.perfromUpdate(exoAttributeRequests, nativeIdentity, result);
			// These fields are overwritten with whatever the handler returned for this update.
			membershipData = (Map) overallReqResultMap.get("membershipData");
			mailboxAttrData = (Map) overallReqResultMap.get("mailBoxAttributesMap");

		} catch (Exception e) {

			logger.error(() -> "Error Occurred in updateEXOAttributes :" + e.getMessage());
			result.addError(e.getMessage());
		}

	}
	
    /**
     * Assigns the Manager for the User In AzureAd portal
     * @param managerID id of the user to be set as Manager
     * @param nativeIdentifier  user id
     * @param operation operation; Remove deletes the manager, anything else sets it
     * @param result Provisioning Result
     * @throws Exception on failure
     */
    public void updateManager(String managerID, String nativeIdentifier, String operation, ProvisioningResult result) throws Exception {
    	logger.debug(() -> "Assigning Manager to the user");
    	int responseCode = 400;
    	String requestType = "PUT";
    	boolean isB2BUser = false;
    	String manager = managerID;
    	// The status starts as failed and only becomes committed on a 204 or after a successful
    	// retry.
    	result.setStatus("failed");
    	if(operation!=null && operation.equalsIgnoreCase("Remove")) {
    		requestType = "DELETE";
    	}
    	// A guest manager ID containing "#EXT#" is replaced by its objectId before building the
    	// reference URL.
    	if(managerID.contains("#EXT#")) {
    		isB2BUser = true;
    		manager = getUserProperty(managerID ,"objectId" , isB2BUser);
    	}
    	

    	RequestDetails apiRequest = getRequestDetails("updateManager",nativeIdentifier);
        StringBuffer paramBuffer = new StringBuffer();
        Map jsonReqObject = new HashMap<>();
        RequestDetails apiPostRequest = getRequestDetails("updateManagerRequestURL",manager);
        // Graph expects the reference under "@odata.id"; the other API expects "url".
        if (configDetails.getUseMSGraphAPI()) {
        	jsonReqObject.put("@odata.id", apiPostRequest.getEndpoint());
        } else {
            jsonReqObject.put("url", apiPostRequest.getEndpoint());
        }
        try {
	        if(!jsonReqObject.isEmpty()) {
	        	paramBuffer.append(JsonUtil.toJson(jsonReqObject));
	        	responseCode = processUpdateRequest(apiRequest.getEndpoint(), requestType, paramBuffer, false);
	        }
        } catch (Exception e) {
        	logger.error(() -> "Exception While Assigning Manager " + e.getMessage());
        	result.addError("Operation Failed :  " + e.getMessage());
        }
        // If the request threw, responseCode stays 400 and the error path below also records a
        // message.
        if(responseCode == 204 ) {
        	logger.debug(() -> "Manager Attribute Assignment for user : " + nativeIdentifier + "completed");
            result.setStatus("committed");
        } else if(responseCode == 404) {
        	// When the referenced manager is not found, the objectId is looked up and the
        	// assignment is tried again through a recursive call.
        	if (retrieveErrorMessage().contains("does not exist or one of its queried reference-property objects are not present")) {
        		managerID = getUserProperty(manager,"objectId" , true);
        		if (result.getStatus()=="failed") {
        			try {
        				updateManager(managerID, nativeIdentifier, operation, result);
        				result.setStatus("committed");
        				} catch(Exception e) {
        					String errMsg = retrieveErrorMessage();
        					logger.error(() -> errMsg);
        					throw new Exception(errMsg);
        				}
        			}
        		} 

        } else {
        	if (httpResponse != null) {
        		responseErrorMsg = httpResponse.getResponse();
        	}
        	String errorMsg = "Error occurred while setting 'Manager' value. ResponseCode: " + responseCode + " " + retrieveErrorMessage();
        	logger.error(() -> errorMsg);
        	result.addError(errorMsg);
        }

    }
    
    public void handlingManagerAttribute(ProvisioningPlan.AttributeRequest ManagerAttributeRequest,ProvisioningResult result, String nativeIdentifier) throws Exception {
    	
          if(ManagerAttributeRequest !=null){
    		 
    		 String op = ManagerAttributeRequest.getOperation().name();
    		 String  managerID = (String)ManagerAttributeRequest.getValue();
    		 // The request proceeds when the value is a real ID, or when the operation is neither
    		 // Add nor Remove. An empty value with Add or Remove is rejected.
    		 if((!Util.isNullOrEmpty(managerID) && !managerID.equalsIgnoreCase("null")) || (!op.equalsIgnoreCase("Add") && !op.equalsIgnoreCase("Remove"))) {
 	        	// An empty value with Set or Modify clears the current manager; if there is none,
 	        	// nothing is sent and the result is committed.
 	        	if(Util.isNullOrEmpty(managerID) && ((op.equalsIgnoreCase("Set") || op.equalsIgnoreCase("Modify")))) {
 	        	    String manager = getUserProperty(nativeIdentifier ,"manager" , false);
 	        	    if (manager!=null) {
 	        	    	updateManager(manager, nativeIdentifier, "Remove" , result);	
 	        	    }else {
 	        	    	result.setStatus("committed");
 	        	    	}
 	        	}
 	        	else {
 	        		updateManager(managerID, nativeIdentifier, op , result);
 	        	}
 	        }
 	        else {
 	            result.addError("Operation failed. Ensure that the Manager attribute and the User Object ID have valid values");
 	        }
         }
    }
}
