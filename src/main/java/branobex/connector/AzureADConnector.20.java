package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector{

    private HttpResponseWrapper httpResponse;

    private Map _jsonObject;

    private static String DEFAULT_MS_VERSION;

    private String responseErrorMsg;

    private ConfigurationDetails configDetails;

    private static ConnectorLogger logger;


    /**
     * Returns null on success and a message otherwise. Exceptions are caught and folded into the
     * message, so callers must check the returned text.
     */
    public String addRemoveEntitlement(final Map updateAttributes, final String nativeID, final ProvisioningPlan.AttributeRequest item,
            final String objectType) throws Exception {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");

        String returnMsg = null;
        int responseCode = 400;

        logger.debug(() -> "Enter addRemoveEntitlement");
        
        String userUrl = null;
        String spnRoleId = "";
        try{
            final ProvisioningPlan.Operation op = item.getOperation();
            String reqType = "POST";
            if (op.equals(ProvisioningPlan.Operation.Remove)) {
                reqType = "DELETE";
            }
            String entitlementID = (String) item.getValue();
            final String objectName = entitlementID;
            StringBuffer urlBuffer = new StringBuffer(configDetails.getResourceBase("azureADGraph") + "/" + configDetails.getDomain() + "/" + "directoryRoles" + "/");
            StringBuffer paramBuffer = null;
            if (objectType.equalsIgnoreCase("role")) {
                HashMap jsonObject;
                RequestDetails req = getRequestDetails("addRole", null);
                final String UUIDPattern = "^[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}$";
                // The pattern accepts any letters, not just hex digits. Any 8-4-4-4-12
                // alphanumeric string is used as a role id as is, and everything else is looked up
                // by display name.
                if (!Pattern.matches(UUIDPattern, entitlementID)) {
                    // Not an id: resolve the role display name to its id
                    entitlementID = getRoleId(entitlementID);
                }
                String endpoint = req.getEndpoint();
                endpoint = endpoint.replace("<RoleId>", entitlementID);
                urlBuffer = new StringBuffer(endpoint);
                if (reqType.equalsIgnoreCase("POST")) {
                    jsonObject = new HashMap();
                    if (Util.isNotNullOrEmpty(nativeID)) {
                        req = getRequestDetails("addRoleReqBody", nativeID);
                        userUrl = req.getEndpoint();
                    }
                    // The member reference key depends on the API in use: "@odata.id" for MS
                    // Graph, "url" otherwise. userUrl stays null when nativeID is empty.
                    if (configDetails.getUseMSGraphAPI()) {
                        jsonObject.put("@odata.id", userUrl);
                    }
                    else {
                        jsonObject.put("url", userUrl);
                    }
                    paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));
                }
                else if (reqType.equalsIgnoreCase("DELETE")) {
                    req = getRequestDetails("removeRole", nativeID);
                    endpoint = req.getEndpoint();
                    endpoint = endpoint.replace("<RoleId>", entitlementID);
                    urlBuffer = new StringBuffer(endpoint);
                }
                
            }
            else if (objectType.equalsIgnoreCase("servicePrincipal")) {
                if (Util.isNotNullOrEmpty(nativeID)) {
                    if (!Util.isEmpty(updateAttributes)) {
                        spnRoleId = (String) updateAttributes.get("servicePrincipalRoleId");
                    }
                    RequestDetails req = getRequestDetails("addServicePrincipal", nativeID);
                    urlBuffer = new StringBuffer(req.getEndpoint());
                    if (reqType.equalsIgnoreCase("POST")) {
                        final Map jsonObject2 = new HashMap();
                        jsonObject2.put("principalId", nativeID);
                        jsonObject2.put("resourceId", entitlementID);
                        if (Util.isNotNullOrEmpty(spnRoleId)) {
                            // MS Graph expects "appRoleId" and the other API expects "id". A role
                            // id passed in updateAttributes takes priority over the appRoles
                            // attribute lookup.
                            jsonObject2.put(configDetails.getUseMSGraphAPI() ? "appRoleId" : "id", spnRoleId);
                        }
                        else {
                            jsonObject2.put(configDetails.getUseMSGraphAPI() ? "appRoleId" : "id", getDefaultRoleId(entitlementID));
                        }
                        paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject2));
                    }
                    else if (reqType.equalsIgnoreCase("DELETE")) {
                        // The assignment id must be resolved first, because the DELETE endpoint is
                        // addressed by assignment rather than by principal and resource.
                        final String appRoleAssignmentId = fetchAppRoleAssignmentId(nativeID, entitlementID);
                        if (Util.isNullOrEmpty(appRoleAssignmentId)) {
                            throw new ConnectorException("Revoked object references do not exist for the following modified properties: " + nativeID);
                        }
                        req = getRequestDetails("removeServicePrincipal", nativeID);
                        String endpoint = req.getEndpoint();
                        endpoint = endpoint.replace("<RoleAssignmentId>", appRoleAssignmentId);
                        urlBuffer = new StringBuffer(endpoint);
                    }
                }
            }
            else {
                if (Util.isNotNullOrEmpty(nativeID)) {
                    // DEFAULT_MS_VERSION is joined without separators, so any slashes around it
                    // must come from the resource base or the version value itself.
                    userUrl = configDetails.getResourceBase("msGraph") + AzureADConnector.DEFAULT_MS_VERSION + "directoryObjects/" + nativeID;
                }
                urlBuffer = new StringBuffer(configDetails.getResourceBase("msGraph") + AzureADConnector.DEFAULT_MS_VERSION + "groups" + "/");
                urlBuffer.append(entitlementID);
                urlBuffer.append("/members/");
                if (reqType.equalsIgnoreCase("POST")) {
                    // POST targets ".../groups/{entitlementID}/members/$ref". DELETE below targets
                    // ".../members/{nativeID}/$ref".
                    urlBuffer.append("$ref");
                    final Map jsonObject2 = new HashMap();
                    jsonObject2.put("@odata.id", userUrl);
                    paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject2));
                }
                else if (reqType.equalsIgnoreCase("DELETE")) {
                    urlBuffer.append(nativeID);
                    urlBuffer.append("/$ref");
                }
            }
            responseCode = this.processUpdateRequest(urlBuffer.toString(), reqType, paramBuffer, false);
            // Retry with the first app role defined on the service principal when the default role is rejected
            if (responseCode == 400 && objectType.equalsIgnoreCase("servicePrincipal") && Util.isNullOrEmpty(spnRoleId) && reqType.equalsIgnoreCase("POST")) {
                final String errorMessage = this.retrieveErrorMessage();
                if (errorMessage.contains("Permission being assigned was not found on application")) {
                    final Map jsonObject2 = new HashMap();
                    jsonObject2.put("principalId", nativeID);
                    jsonObject2.put("resourceId", entitlementID);
                    jsonObject2.put(configDetails.getUseMSGraphAPI() ? "appRoleId" : "id", getDefaultRoleIdFromManagedSystem(entitlementID));
                    paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject2));
                    responseCode = this.processUpdateRequest(urlBuffer.toString(), reqType, paramBuffer, false);
                }
            }
            // Only 201 and 204 count as success. Any other code, including 200, produces a failure
            // message.
            if (responseCode != 204 && responseCode != 201) {
                if (httpResponse != null) {
                    responseErrorMsg = httpResponse.getResponse();
                }
                returnMsg = "Provisioning failed for " + nativeID + ". Entitlement ID: " + objectName + " .Response Code - " + responseCode + " Error - " + " " + retrieveErrorMessage();
                final String logMsg = returnMsg;
                logger.debug(() -> logMsg);
                // The prefix marks a missing object in the returned text, so a 404 can be told
                // apart from other failures.
                if (responseCode == 404) {
                    returnMsg = "ObjectNotFoundException " + returnMsg;
                }
            }
        } catch (Exception e) {
            returnMsg = "Exception occurred while processing group provisioning request. " + getExceptionMessage(e);
            logger.error(() -> "Exception occurred while processing group provisioning request. ", e);
        }
        
        logger.debug(() -> "Exiting addRemoveEntitlement");
        return returnMsg;
    }



    private String getDefaultRoleIdFromManagedSystem(final String entitlementID) throws ConnectorException, IOException {
        RequestDetails req = getRequestDetails("getAppRolesServicePrincipal", null);
        String endpoint = req.getEndpoint();
        endpoint = endpoint.replace("<ServicePrincipalId>", entitlementID);
        StringBuffer urlBuffer = new StringBuffer(endpoint);
        String defaultRoleId = "00000000-0000-0000-0000-000000000000";
        HashMap<String, Object> objectMap = null;
        // _jsonObject is cleared before the read and again after copying, so this method never
        // sees an earlier response and leaves none behind.
        this._jsonObject = null;
        processReadRequest(urlBuffer.toString());
        objectMap = new HashMap<String, Object>(this._jsonObject);
        this._jsonObject = null;
        if (!Util.isEmpty(objectMap)) {
            // Keys are matched case-insensitively. If several keys match, the last one with a
            // non-empty list decides.
            ArrayList<String> keySet = new ArrayList<String>(objectMap.keySet());
            for (final String attributeName : keySet) {
                if (attributeName.equalsIgnoreCase("appRoles")) {
                    final List appRoleList = (List) objectMap.get(attributeName);
                    if (Util.isEmpty(appRoleList)) {
                        continue;
                    }
                    final Iterator it = appRoleList.iterator();
                    if (!it.hasNext()) {
                        continue;
                    }
                    // Only the first app role in the list is used. If no list has an entry, the
                    // all-zero fallback is returned unchanged.
                    final Map appRoleMap = (Map)it.next();
                    defaultRoleId = (String) appRoleMap.get("id");
                }
            }
        }
        return defaultRoleId;
    }
    
    /**
     * The appRoles attribute maps an entitlement id to a role id. A missing map or entry gives the
     * fallback id.
     */
    private String getDefaultRoleId(final String entitlementID) throws ConnectorException, IOException {
        String defaultRoleId = "00000000-0000-0000-0000-000000000000";
        if (getAttribute("appRoles") != null) {
            final Map spnRolesMap = (Map) getAttribute("appRoles");
            final String roleId = (String)spnRolesMap.get(entitlementID);
            if (Util.isNotNullOrEmpty(roleId)) {
                defaultRoleId = roleId;
            }
        }
        return defaultRoleId;
    }

    /**
     * Returns the first assignment whose resourceId matches entitlementID ignoring case, or "" if
     * none matches. The id field is "id" under MS Graph and "objectId" otherwise.
     */
    private String fetchAppRoleAssignmentId(final String nativeID, final String entitlementID) throws Exception {
        String appRoleAssignmentId = "";
        final RequestDetails req = getRequestDetails("appRoleAssignments", nativeID);
        StringBuffer urlBuffer = new StringBuffer(req.getEndpoint());
        processReadRequest(urlBuffer.toString());
        final HashMap<String, Object> objectMap = new HashMap<String, Object>(this._jsonObject);
        if (!Util.isEmpty(objectMap)) {
            List objectList = null;
            objectList = (List) objectMap.get("value");
            if (!Util.isEmpty(objectList)) {
                final Iterator iterator = objectList.iterator();
                while (iterator.hasNext()) {
                    final Map appAssignment = (Map) iterator.next();
                    final String resourceID = (String) appAssignment.get("resourceId");
                    if (Util.isNotNullOrEmpty(resourceID) && resourceID.equalsIgnoreCase(entitlementID)) {
                        if (configDetails.getUseMSGraphAPI()) {
                            appRoleAssignmentId = (String) appAssignment.get("id");
                            break;
                        }
                        appRoleAssignmentId = (String)appAssignment.get("objectId");
                        break;
                    }
                }
            }
        }
        return appRoleAssignmentId;
    }

    /**
     * Returns null on success, or the concatenated error text. An operation other than Add or
     * Remove does nothing and returns null.
     */
    public String addRemoveLicensePlan(final String nativeId, final ProvisioningPlan.AttributeRequest item)
            throws ObjectNotFoundException, Exception {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");

        String returnMsg = null;

        logger.debug(() -> "Enter addRemoveLicensePlan");
        try {
            List assignedPlans = new ArrayList();
            List disabledPlans = new ArrayList();
            List assignedLicenses = new ArrayList();
            List assignedPlanByName = new ArrayList();
            Map planObjectIdToNameMap = new HashMap();
            Map disabledLicenseMap = new HashMap();
            // All lists and maps come from getCurrentLicenseStatus. planIdToNameMap is looked up
            // by license name and yields the plan id.
            final Map map = getCurrentLicenseStatus(nativeId);
            assignedPlans = (List) map.get("assignedPlans");
            disabledPlans = (List) map.get("disabledPlans");
            assignedLicenses = (List) map.get("assignedLicenses");
            planObjectIdToNameMap = (Map) map.get("planIdToNameMap");
            assignedPlanByName = (List) map.get("assignedPlanByName");
            disabledLicenseMap = (Map) map.get("disabledLicensePlanMap");
            final ProvisioningPlan.Operation op = item.getOperation();
            final String licenseName = (String) item.getValue();
            String licenseID = null;
            if (!Util.isEmpty(planObjectIdToNameMap) && planObjectIdToNameMap.containsKey(licenseName)) {
                licenseID = (String) planObjectIdToNameMap.get(licenseName);
            }
            if (op.equals(ProvisioningPlan.Operation.Add)) {
                // Add is refused only when the plan id is assigned and the license name is also in
                // the assigned-by-name list. Either alone still leads to the Add.
                if (Util.isNotNullOrEmpty(licenseID) && assignedPlans.contains(licenseID)
                        && assignedPlanByName.contains(licenseName)) {
                    throw new ConnectorException(licenseName + " is already assigned to user");
                }
                result = this.manageLicensePlan(nativeId, licenseName, assignedLicenses, assignedPlanByName,
                        disabledLicenseMap, "Add");
            } else if (op.equals(ProvisioningPlan.Operation.Remove)) {
                // Remove needs a resolvable plan id. It is refused when the plan is disabled and
                // not assigned by name.
                if (!Util.isNotNullOrEmpty(licenseID)) {
                    throw new ConnectorException("Invalid operation, user dont have any license plan assigned");
                }
                if (disabledPlans.contains(licenseID) && !assignedPlanByName.contains(licenseName)) {
                    throw new ConnectorException(licenseName + " is not assigned to user");
                }
                result = this.manageLicensePlan(nativeId, licenseName, assignedLicenses, assignedPlanByName,
                        disabledLicenseMap, "Remove");
            }
            if (!Util.isEmpty(result.getErrors())) {
                final List<Message> errors = result.getErrors();
                for (final Message error : errors) {
                    if (!Util.isNullOrEmpty(returnMsg)) {
                        // Each error message is followed by a tab, so the result ends with a
                        // trailing tab.
                        returnMsg = String.valueOf(returnMsg) + error.toString() + "\t";
                    } else {
                        returnMsg = String.valueOf(error.toString()) + "\t";
                    }
                }
            }
        } catch (final ObjectNotFoundException objexp) {
            // ObjectNotFoundException is reported with its own prefix and is not logged at error
            // level, unlike other exceptions.
            returnMsg = "ObjectNotFoundException " + getExceptionMessage(objexp);
        } catch (final Exception e) {
            returnMsg = "Exception occurred while processing license plan provisioning request "
                    + getExceptionMessage(e);
            logger.error(() -> "Exception occurred while processing license plan provisioning request "
                    + getExceptionMessage(e), e);
        }
        
        logger.debug(() -> "Exit addRemoveLicensePlan");
        return returnMsg;
    }
    
}
