package branobex.connector.webservices.v2;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.exception.WebServicesSdkException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import branobex.connector.ConnectorException;
import branobex.connector.LoggerUtil;
import branobex.connector.webservices.WebServiceFacade;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.Message;

/**
 * Runs provisioning requests by passing endpoint configurations and a per-request data map to
 * RequestOrchestratorV2.
 */
public class WebServiceFacadeV2 extends WebServiceFacade {

    private static final ConnectorLogger LOGGER;

    private List<EndpointConfig> endpoints;
    private RequestOrchestratorV2 requestOrchestratorV2;

    private void disable(ProvisioningPlan.AbstractRequest accountRequest, String planNativeIdentity) throws ConnectorException {

        // Operation and identity are set before any work so that every log line from this call
        // carries them.
        LoggerUtil.setOperation(LoggerUtil.opDisable);
        LoggerUtil.setNativeIdentity(accountRequest.getNativeIdentity());

        List<EndpointConfig> disableEndpoints = extractEndpoints("Disable Account", true);
        Map<String, Object> dataMap = extractAccountRequestValues(accountRequest, null, planNativeIdentity);

        try {
            requestOrchestratorV2.process(disableEndpoints, dataMap, null);
        } catch (WebServicesSdkException | CloneNotSupportedException e) {
            String errMsg = MessageFormat.format("Error disabling user for native identity ''{0}''.", 
                accountRequest.getNativeIdentity());
            String errMsgToLog = getLoggableErrorMessage(errMsg, e);
            LOGGER.error(() -> errMsgToLog, e);
            throw new ConnectorException(errMsgToLog, e);
        }

    }

    private void unlock(ProvisioningPlan.AbstractRequest accountRequest, String planNativeIdentity) throws ConnectorException {

        LoggerUtil.setOperation(LoggerUtil.opUnlock);
        LoggerUtil.setNativeIdentity(accountRequest.getNativeIdentity());

        List<EndpointConfig> unlockEndpoints = extractEndpoints("Unlock Account", true);
        Map<String, Object> dataMap = extractAccountRequestValues(accountRequest, null, planNativeIdentity);
        
        try {
            requestOrchestratorV2.process(unlockEndpoints, dataMap, null);
        } catch (WebServicesSdkException | CloneNotSupportedException e) {
            String errMsg = MessageFormat.format("Error unlocking user for native identity ''{0}''.", 
                accountRequest.getNativeIdentity());
            String errMsgToLog = getLoggableErrorMessage(errMsg, e);
            LOGGER.error(() -> errMsgToLog, e);
            throw new ConnectorException(errMsgToLog, e);
        }

    }
    
    /**
     * Entitlement requests either go into dataMap for the create call or are deferred to
     * addEntitlementList when createAccountWithEntReq is off.
     */
    private void prepareRequestForCreateAccount(List<ProvisioningPlan.AttributeRequest> addEntitlementList, Schema entitlementSchema,
            Map<String, Object> dataMap, List<ProvisioningPlan.AttributeRequest> attributes) throws ConnectorException {
        Iterator<ProvisioningPlan.AttributeRequest> attrReqIterator = attributes.iterator();
        while (attrReqIterator.hasNext()) {
            ProvisioningPlan.AttributeRequest attributeRequest = attrReqIterator.next();
            String connectorOperation = getConnectorOperationFromAttributeRequest(attributeRequest);
            String attributeName = attributeRequest.getName();
            Object attributeValue = attributeRequest.getValue();
            // The match is a case-insensitive prefix test, so any operation name starting with
            // "Add Entitlement" takes this branch.
            if ((Util.isNotNullOrEmpty(connectorOperation)) && connectorOperation.toUpperCase().startsWith("Add Entitlement".toUpperCase())) {
                boolean isCreateAccountWithEntitlement = connector_2.getBooleanAttribute("createAccountWithEntReq");
                LOGGER.debug(() -> "Is flag set for create account with entitlement ?: " + isCreateAccountWithEntitlement);
                boolean isPlanMultivaluedAttributeFixedOn = connector_2.getBooleanAttribute(
                        "fixedPlanMultivaluedAttribute");
				if (isCreateAccountWithEntitlement) {
					if (entitlementSchema.isMultiValued(attributeName)) {
						// Without fixedPlanMultivaluedAttribute, each request's value is appended
						// as one element, even when that value is itself a List.
						if (!isPlanMultivaluedAttributeFixedOn) {
							// Get the existing attribute values
							@SuppressWarnings("unchecked")
							List<Object> existingValues = (List<Object>) dataMap.get(attributeName);
							if (existingValues == null) {
								existingValues = new ArrayList<>();
							}
							existingValues.add(getAttributeValue(attributeValue));
							dataMap.put(attributeName, existingValues);
						} else {
							if (attributeValue instanceof List) {
								// With the flag on, a List value replaces whatever earlier
								// requests accumulated for this attribute.
								dataMap.put(attributeName, attributeValue);
							} else {
								// Get the existing attribute values
								@SuppressWarnings("unchecked")
								List<Object> existingValues = (List<Object>) dataMap.get(attributeName);
								if (existingValues == null) {
									existingValues = new ArrayList<>();
								}
								existingValues.add(getAttributeValue(attributeValue));
								dataMap.put(attributeName, existingValues);
							}
						}
					} else {
						// A single-valued attribute keeps its first value. A later one is marked
						// failed on its own request and does not stop the create.
						if (dataMap.get(attributeName) == null) {
							dataMap.put(attributeName, getAttributeValue(attributeValue));
						} else {
							LOGGER.debug(() -> "MultiValues not supported by this attribute-->" + attributeName);
							ProvisioningResult attrResult = new ProvisioningResult();
							attrResult.addError(new Message("err_msg_rws_ent_multi_value_true"));
							attrResult.setStatus("failed");
		                    attributeRequest.setResult(attrResult);
						}
					}
				} else {
					addEntitlementList.add(attributeRequest);
				}
            } else if (Util.isNotNullOrEmpty(attributeName) && attributeValue != null){
                // Plain account attribute: copied into the request data
                dataMap.put(attributeName, getAttributeValue(attributeValue));
            }
        }
    }
    
    /**
     * Failures are recorded on the returned result instead of being thrown, and the result starts
     * as committed.
     */
    private ProvisioningResult addRemoveEntitlement(ProvisioningPlan.AttributeRequest request, String nativeIdentity, String planNativeIdentity) 
            throws ConnectorException {

        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("nativeIdentity", nativeIdentity);
        // The key is added only for a non-empty value, so endpoints never see an empty
        // planNativeIdentity.
        if (!Util.isEmpty(planNativeIdentity)) {
          dataMap.put("planNativeIdentity", planNativeIdentity);
        }
        // initialize result status to committed (default)
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");
        try {
            String operation = getConnectorOperationFromAttributeRequest(request);
            List<EndpointConfig> endpoints = extractEndpoints(operation, true);
            Object attributevalue = request.getValue();
            Attributes<String, Object> argumentList = request.getArguments();
            if (!Util.isEmpty(argumentList)) {
                Iterator<Map.Entry<String, Object>> argumentIterator = argumentList.entrySet().iterator();
                while (argumentIterator.hasNext()) {
                    Map.Entry<String, Object> argument = argumentIterator.next();
                    String argumentName = (String) argument.getKey();
                    Object argumentValue = argument.getValue();
                    dataMap.put(argumentName, argumentValue);
                }
            }
            
            // Change Password is kept out of debug output so the password value never reaches the
            // log.
            if(!operation.equals("Change Password")) {
				LOGGER.debug(() -> "Executing the request for Identity " + nativeIdentity
						+ " with Entitlement value : " + attributevalue);
			}
			
            // A value that is neither String, Boolean nor List calls no endpoint, and the result
            // stays committed.
            if (attributevalue instanceof String || attributevalue instanceof Boolean) {
                dataMap.put(request.getName(), attributevalue);
                
                if(!operation.equals("Change Password")) {
					LOGGER.debug(
							() -> "Operation: " + operation + ", dataMap: " + dataMap + ", endpoints count: " + endpoints.size());
				}
                
                requestOrchestratorV2.process(endpoints, dataMap, dataMap, null);
            } else if (attributevalue instanceof List) {
                // The plan's list is copied before the loop. The cast is unchecked, so a
                // non-String element fails when the loop reaches it.
                List<String> valueList = new ArrayList<String>();
                valueList.addAll((List<String>)attributevalue);
                for (String value : valueList) {
                    // Each value gets its own map holding only nativeIdentity and that value. With
                    // two values, the endpoints run twice, one value each.
                    Map<String, Object> dataMapSingle = new HashMap<String, Object>();
                    dataMapSingle.put("nativeIdentity", nativeIdentity);
                    dataMapSingle.put(request.getName(), value);
                    
                    if(!operation.equals("Change Password")) {
						LOGGER.debug(() -> "Operation: " + operation + ", dataMap: " + dataMapSingle + ", endpoints count: "
								+ endpoints.size());
					}
                    
                    requestOrchestratorV2.process(endpoints, dataMapSingle, null);
                }
            }
        } catch (ConnectorException | WebServicesSdkException | CloneNotSupportedException e) {
            LOGGER.error(() -> "Exception while updating account.", e);
            String errMsg = "Exception while updating account.";
            String loggableErrMsg = getLoggableErrorMessage(errMsg, e);
            LOGGER.error(() -> loggableErrMsg, e);
            result.addError(loggableErrMsg);
            
            String errorMessage = null;
            // A message derived from the error code is used only when the exception has no
            // message. Otherwise shouldRetry receives null.
            if (Util.isNullOrEmpty(e.getMessage())) {
                errorMessage = addErrorMessageAsPerErrorCode(e);
            }
            boolean shouldRetry = connector_2.shouldRetry(e, errorMessage, result);
            LOGGER.error(() -> "Setting retry status for the entitlement as: " + shouldRetry);
        }

        return result;
    }

}
