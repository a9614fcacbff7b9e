package branobex.connector.webservices.v2;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.exception.WebServicesSdkException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import branobex.connector.ConnectorException;
import branobex.connector.webservices.WebServiceFacade;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;

public class WebServiceFacadeV2 extends WebServiceFacade {
    private static final ConnectorLogger LOGGER;
    private List<EndpointConfig> endpoints;
    private RequestOrchestratorV2 requestOrchestratorV2;

    /**
     * extracts the dataMap needed to perform the add or remove entitlement call from attribute requests
     *
     * @param attributeRequestList list of attribute requests
     * @return dataMap
     */
    private Map<String, Object> setDataMapForEntitlements(List<AttributeRequest> attributeRequestList, String nativeIdentity, String planNativeIdentity) {
        Map<String, Object> entitlementDataMap = new HashMap<>();
        String entitlementValue = null;
        entitlementDataMap.put("nativeIdentity", nativeIdentity);
        // The plan identity is only added when present, so endpoints otherwise see no
        // planNativeIdentity key.
        if (!Util.isEmpty(planNativeIdentity)) {
            entitlementDataMap.put("planNativeIdentity", planNativeIdentity);
        }
        Iterator<AttributeRequest> attributeRequestItr = attributeRequestList.iterator();
        Application app = connector.getApplication();
        final List<String> entitlementLst = app.getEntitlementAttributeNames();
        LOGGER.debug(() -> "List of attributes marked as entitlement=true -> " + entitlementLst.toString());
        while (attributeRequestItr.hasNext()) {
            boolean isListInstance = false;
            AttributeRequest attributeRequest = attributeRequestItr.next();
            String entitlementName = attributeRequest.getName();
            Object attributeValue = attributeRequest.getValue();
            if (attributeValue instanceof List<?>) {
                isListInstance = true;
                entitlementValue = JsonUtil.toJson(attributeValue);
            } else if (attributeValue instanceof Boolean) {
                // Boolean values are stored under their own name and skip the entitlement check
                // below. A Boolean is therefore sent even when its attribute is not marked
                // entitlement=true.
                Boolean booleanValue = (Boolean) attributeValue;
                entitlementDataMap.put(entitlementName, booleanValue);
                continue;
            } else {
                // Any value that is neither a List nor a Boolean must be a String here.
                entitlementValue = (String) attributeValue;
            }
            if (entitlementLst.contains(entitlementName)) {
                if (!isListInstance) {
                    // Several single-valued requests for the same entitlement are gathered into
                    // one list. For example, requests adding "A" and then "B" to groups give
                    // groups -> ["A", "B"].
                    List<String> entValue = (List<String>) entitlementDataMap.get(entitlementName);
                    if (Util.isEmpty(entValue)) {
                        entValue = new ArrayList<>();
                        entitlementDataMap.put(entitlementName, entValue);
                    }
                    entValue.add(entitlementValue);
                } else {
                    // A List value is sent as one JSON string, such as ["A","B"], not as a Java
                    // list.
                    entitlementDataMap.put(entitlementName, entitlementValue);
                }
            } else {
                LOGGER.debug(() -> "Skipping attribute :" + entitlementName + "as it has not been marked as entitlement=true on the application");
            }
        }
        return entitlementDataMap;
    }

    /**
     * performs the add or remove entitlement call for the given attribute requests
     *
     * @param attributeRequestList list of attribute requests
     * @return provisioning result of the call
     * @throws ConnectorException
     */
    private ProvisioningResult addRemoveEntitlement(List<AttributeRequest> attributeRequestList, String nativeIdentity, String planNativeIdentity) throws ConnectorException {
        Object response = null;
        Map<String, Object> dataMap = new HashMap<>();
        ProvisioningResult result = new ProvisioningResult();
        try {
            // Status starts as committed. On failure an error is added and the result is passed to
            // shouldRetry.
            result.setStatus("committed");
            // The operation comes from the first request alone, so the list must be non-empty and
            // every request in it is treated as having that operation.
            String operation = getConnectorOperationFromAttributeRequest(attributeRequestList.get(0));
            List<EndpointConfig> endPoints = extractEndpoints(operation, true);
            dataMap = setDataMapForEntitlements(attributeRequestList, nativeIdentity, planNativeIdentity);
            // Only the first request's arguments are merged. They overwrite any same-named entry
            // built above, including nativeIdentity.
            Attributes<String, Object> attributes = attributeRequestList.get(0).getArguments();
            if (!Util.isEmpty(attributes)) {
                Iterator<Map.Entry<String, Object>> iter = attributes.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Object> attr = iter.next();
                    String attrName = attr.getKey();
                    Object attrValue = attr.getValue();
                    dataMap.put(attrName, attrValue);
                }
            }
            response = requestOrchestratorV2.process(endPoints, dataMap, dataMap, null);
            Object loggableResponse = response;
            LOGGER.debug(() -> "Update operation response : " + loggableResponse);
        } catch (ConnectorException | WebServicesSdkException | CloneNotSupportedException e) {
            String errMsg = "Exception while updating account.";
            String loggableErrMsg = getLoggableErrorMessage(errMsg, e);
            LOGGER.error(() -> loggableErrMsg, e);
            result.addError(loggableErrMsg);
            String errMsg1 = null;
            // The error-code message is only looked up when the exception has no message;
            // otherwise null is passed to shouldRetry.
            if (Util.isNullOrEmpty(e.getMessage())) {
                errMsg1 = addErrorMessageAsPerErrorCode(e);
            }
            boolean isRetry = connector.shouldRetry(e, errMsg1, result);
            LOGGER.error(() -> "Setting retry status for the entitlement as: " + isRetry);
        }
        return result;
    }

    private void handleAttributeRequests(AbstractRequest request, String planNativeIdentity) throws ConnectorException {
        List<AttributeRequest> reqList = request.getAttributeRequests();
        boolean updateAttrWithChangePassword = connector.getBooleanAttribute(
                "updateAttrWithChangePassword");
        Map<String, List<AttributeRequest>> attrReqByOperationMap = new HashMap<>();
        if (!Util.isEmpty(reqList)) {
            boolean containsChangePassword = reqList.stream().anyMatch(att -> att.getName().equals("password"));
            // group the attribute requests by connector operation
            for (AttributeRequest attributeRequest : reqList) {
                String connectorOperation = getConnectorOperationFromAttributeRequest(attributeRequest);
                if (containsChangePassword && updateAttrWithChangePassword && connectorOperation.equals
                        ("Update Account")) {
                    // If a password request is present and updateAttrWithChangePassword is set,
                    // Update Account requests move into the Change Password group. They are then
                    // sent with the password change rather than separately.
                    connectorOperation = "Change Password";
                }
                List<AttributeRequest> attributeRequestsByOperation = attrReqByOperationMap.get(connectorOperation);
                if (Util.isEmpty(attributeRequestsByOperation)) {
                    attributeRequestsByOperation = new ArrayList<>();
                    attributeRequestsByOperation.add(attributeRequest);
                } else {
                    attributeRequestsByOperation.add(attributeRequest);
                }
                attrReqByOperationMap.put(connectorOperation, attributeRequestsByOperation);
            }
            LOGGER.debug(() -> "Attribute requests by operation type: " + attrReqByOperationMap);
            String nativeIdentity = request.getNativeIdentity();
            LOGGER.debug(() -> "Updating native identity: " + nativeIdentity);
            if (attrReqByOperationMap.entrySet().size() > 0) {
                // Groups are held in a HashMap, so the order in which operations are sent is not
                // fixed.
                for (Map.Entry<String, List<AttributeRequest>> pair : attrReqByOperationMap.entrySet()) {
                    String connectorOperation = pair.getKey();
                    List<AttributeRequest> attributeRequests = pair.getValue();
                    if (Util.isNotNullOrEmpty(connectorOperation) && connectorOperation.equals("Update Account")) {
                        Map<String, Object> updateDataMap = new HashMap<>();
                        try {
                            List<EndpointConfig> updateAccountEndPoints = extractEndpoints("Update Account", true);
                            updateDataMap = extractAttributeRequestValues(attributeRequests, nativeIdentity, planNativeIdentity);
                            Map<String, Object> finalUpdateDataMap = updateDataMap;
                            LOGGER.debug(() -> "Operation: " + connectorOperation + ", dataMap: " + finalUpdateDataMap + ", endpoints count: " + endpoints.size());
                            List<?> updateResponse = requestOrchestratorV2.process(updateAccountEndPoints, updateDataMap, updateDataMap, null);
                            LOGGER.debug(() -> "Update operation response : " + updateResponse);
                        } catch (WebServicesSdkException | CloneNotSupportedException | ConnectorException e) {
                            LOGGER.error(() -> "Error performing update operation: " + e.getMessage());
                            // When Update Account is the only operation group, the failure is
                            // rethrown so the whole request fails. With several groups, the error
                            // is recorded on each of this group's attribute requests so the other
                            // groups still run.
                            if (attrReqByOperationMap.size() == 1) {
                                // Other exception types are wrapped in a ConnectorException that
                                // keeps the original as its cause.
                                throw (e instanceof ConnectorException) ? (ConnectorException) e : new ConnectorException(e.getMessage(), e);
                            }
                            String errMsg = null;
                            if (Util.isNullOrEmpty(e.getMessage())) {
                                errMsg = addErrorMessageAsPerErrorCode(e);
                            } else {
                                errMsg = e.getMessage();
                            }
                            ProvisioningResult resultTemp = null;
                            for (AttributeRequest attributeRequest : attributeRequests) {
                                resultTemp = new ProvisioningResult();
                                resultTemp.addError(errMsg);
                                connector.shouldRetry(e, errMsg, resultTemp);
                                attributeRequest.setResult(resultTemp);
                            }
                        }
                    } else if (!Util.isEmpty(attributeRequests)) {
                        if (connectorOperation.equals("Change Password") && updateAttrWithChangePassword) {
                            changePassword(attributeRequests, nativeIdentity, planNativeIdentity);
                        } else {
                            boolean addRemoveEntInSingleRequest = connector.getBooleanAttribute("addRemoveEntInSingleReq");
                            LOGGER.debug(() -> "Is flag set for add remove entitlement in single request?: " + addRemoveEntInSingleRequest);
                            // A Change Password group only reaches here when
                            // updateAttrWithChangePassword is off, and it then always takes the
                            // per-request path below.
                            if (addRemoveEntInSingleRequest && !connectorOperation.equals("Change Password")) {
                                ProvisioningResult result = addRemoveEntitlement(attributeRequests, nativeIdentity, planNativeIdentity);
                                for (AttributeRequest attributeRequest : attributeRequests) {
                                    // Every request in the group shares this one result object, so
                                    // they all report the same status and errors.
                                    attributeRequest.setResult(result);
                                }
                            } else {
                                for (AttributeRequest attributeRequest : attributeRequests) {
                                    ProvisioningResult result = addRemoveEntitlement(attributeRequest, nativeIdentity, planNativeIdentity);
                                    attributeRequest.setResult(result);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
