package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

    private HttpResponseWrapper httpResponse;
    private Map _jsonObject;
    private int _createAccountTimelag;
    boolean _fetchLatestObject;
    private String _objectType;
    private String responseErrorMsg;

    private static ConnectorLogger logger;

    /**
     * Method to get the account license details on the basis of account Id.
     * 
     * @param nativeIdentifier
     *            Account ID
     * 
     * @return Map of license details
     * @throws Exception
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Map<String, Object> getCurrentLicenseStatus(String nativeIdentifier) throws ObjectNotFoundException, Exception {

        logger.debug(()->"Enter getCurrentLicenseStatus");
        Map<String, Object> userLicenseMap = new HashMap<String, Object>();
        List<String> assignedPlans = new ArrayList<String>();
        List<String> disabledPlans = new ArrayList<String>();
        List<String> assignedLicenses = new ArrayList<String>();
        List<String> assignedPlanByName = new ArrayList<String>();
        Map<String, Object> disabledLicensePlanMap = new HashMap<String, Object>();

        String objectURL = null;

        objectURL = getBaseUrl(nativeIdentifier, false);

        processReadRequest(objectURL);
        // Works on a copy of the map just read, so the license lookup below leaves _jsonObject
        // untouched.
        Map<String, Object> objectMap = new HashMap<String, Object>(_jsonObject);
        if ("account".equalsIgnoreCase(_objectType)) {
            objectMap = getLicense(objectMap, true);
        }

        // An empty map after the read, or after the license lookup for accounts, is reported as a
        // missing object rather than as an account with no licenses.
        if(Util.isEmpty(objectMap)) {
            throw new ObjectNotFoundException();
        }
        // The other keys are read only when assignedPlans is present. Without it, all five entries
        // are still returned as empty lists or an empty map.
        if (objectMap.containsKey("assignedPlans")) {
            if (objectMap.get("assignedPlans") != null) {
                assignedPlans = (List<String>) objectMap.get("assignedPlans");
            }
            if (objectMap.get("disabledPlans") != null) {
                disabledPlans = (List<String>) objectMap.get("disabledPlans");
            }
            if (objectMap.get("assignedLicenses") != null) {
                assignedLicenses = (List<String>) objectMap.get("assignedLicenses");
            }
            if (objectMap.get("planIdToNameMap") != null) {
                userLicenseMap.put("planIdToNameMap", objectMap.get("planIdToNameMap"));
            }
            if (objectMap.get("assignedPlanByName") != null) {
                assignedPlanByName = (List<String>) objectMap.get("assignedPlanByName");
            }

            if (objectMap.get("disabledLicensePlanMap") != null) {
                disabledLicensePlanMap = (Map<String, Object>) objectMap.get("disabledLicensePlanMap");
            }

        }
        userLicenseMap.put("assignedPlans", assignedPlans);
        userLicenseMap.put("disabledPlans", disabledPlans);
        userLicenseMap.put("assignedLicenses", assignedLicenses);
        userLicenseMap.put("assignedPlanByName", assignedPlanByName);
        userLicenseMap.put("disabledLicensePlanMap", disabledLicensePlanMap);
        logger.debug(()-> "Exit getCurrentLicenseStatus");
        return userLicenseMap;
    }

    /**
     * Method to assign and remove the license plan account.
     * 
     * @param nativeIdentifier
     *            Account ID
     * @param compositePlanName
     *            License Plan Name
     * @param assignedLicense
     *            Assigned License on user
     * @param assignedPlanByName
     *            Assigned plans by name
     * @param disabledPlanMap
     *            Disabled license plan map
     * @param requestType
     *            Request Type
     * @return Provisioning result
     * 
     * @throws Exception
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ProvisioningResult manageLicensePlan(String nativeIdentifier, String compositePlanName, List<String> assignedLicense, List<String> assignedPlanByName,
            Map<String, Object> disabledPlanMap, String requestType) throws Exception {

        logger.debug(()->"Enter manageLicensePlan");
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        StringBuffer paramBuffer = null;

        String objectUrl = null;
        String licenseName = null;
        String planName = null;
        String planId = null;
        String skuName = null;
        int responseCode;
        String skuId = null;
        paramBuffer = new StringBuffer();
        List assignPlans = null;
        List<String> disabledPlans = new ArrayList<String>();

        RequestDetails apiRequest = getRequestDetails("assignLicense", nativeIdentifier);
        objectUrl = apiRequest.getEndpoint();
        // Expects the form "LICENSE : PLAN". For example, "LICENSE_A : PLAN_X" gives licenseName
        // "LICENSE_A" and planName "PLAN_X".
        String[] removeCompName = compositePlanName.split(":");
        if (!Util.isEmpty(removeCompName)) {
            licenseName = removeCompName[0].trim();
            planName = removeCompName[1].trim();
        }
        List<Map> skuList = new ArrayList<Map>();
        skuList = (List) getSubscribedSku();
        if (skuList.size() > 0) {

            // Finds the subscribed SKU whose skuPartNumber matches licenseName, ignoring case. If
            // several match, the skuId of the last one is kept.
            for (Map single : skuList) {
                skuName = (String) single.get("skuPartNumber");
                if (Util.isNotNullOrEmpty(skuName)) {
                    if (skuName.equalsIgnoreCase(licenseName)) {
                        skuId = single.get("skuId").toString();
                        // Starts from the plans already disabled for this SKU, keyed by skuId. A
                        // missing entry becomes a new empty list.
                        disabledPlans = (List<String>) disabledPlanMap.get(skuId);
                        List<Map> servicePlanList = new ArrayList<Map>();
                        servicePlanList = (List) single.get("servicePlans");
                        if (Util.isEmpty(disabledPlans)) {
                            disabledPlans = new ArrayList<String>();
                        }
                        if (Util.isEmpty(assignPlans)) {
                            assignPlans = new ArrayList();
                        }
                        for (Map planArr : servicePlanList) {
                            String servicePlanId = ((String) planArr.get("servicePlanId")).toString();
                            if (((String) planArr.get("servicePlanName")).toString().equalsIgnoreCase(planName)) {
                                planId = servicePlanId;
                            }
                            // If the account does not hold this SKU yet, every service plan starts
                            // out disabled, so an Add enables only the requested plan.
                            if (!assignedLicense.contains(skuId)) {
                                disabledPlans.add(servicePlanId);
                            }
                            // Builds "SKU : PLAN" with spaces around the colon, the same form used
                            // in assignedPlanByName. assignPlans thus collects the plans the
                            // account holds under this SKU.
                            String skunamePlanName = skuName + " : "
                                    + ((String) planArr.get("servicePlanName")).toString();
                            if (assignedPlanByName.contains(skunamePlanName)) {
                                assignPlans.add(servicePlanId);
                            }
                        }
                    }
                }

            }
        }
        Map<Object, Object> addLicensesJson = new HashMap<Object, Object>();
        Map<Object, Object> sku = new HashMap<Object, Object>();
        List arrayObj = new ArrayList();
        boolean rmLicense = false;
        sku.put("skuId", skuId);
        if (requestType.equalsIgnoreCase("Add")) {

            // Add enables the plan by taking it out of the disabled list sent back for the SKU.
            if (disabledPlans.contains(planId)) {
                disabledPlans.remove(planId);
            }
        } else if (requestType.equalsIgnoreCase("Remove")) {
            // Remove disables the plan. When it is the account's only assigned plan in this SKU,
            // the whole license is removed by a second request below.
            disabledPlans.add(planId);
            if (assignPlans.size() == 1) {
                rmLicense = true;
            }
        }
        // Sends the SKU again with its full disabledPlans list, as
        // {"addLicenses":[{"skuId":...,"disabledPlans":[...]}],"removeLicenses":[]}. This sets the
        // plans that are off for that SKU.
        sku.put("disabledPlans", disabledPlans);
        arrayObj.add(sku);
        addLicensesJson.put("addLicenses", arrayObj);
        ArrayList emptyArray = new ArrayList();
        addLicensesJson.put("removeLicenses", emptyArray);
        paramBuffer.append(JsonUtil.toJson(addLicensesJson));

        responseCode = processUpdateRequest(objectUrl, "POST", paramBuffer, false);
        // Only a 404 is thrown, as ObjectNotFoundException. Any other failure is added to the
        // result as an error and processing continues.
        if (responseCode != 200) {
            if (httpResponse != null) {
                responseErrorMsg = httpResponse.getResponse();
            }

            String errormsg = retrieveErrorMessage();
            result.addError(compositePlanName + ": " + errormsg);
            logger.error(()-> "Provisioning license plan failed for " + nativeIdentifier + ". Plan name: " + compositePlanName);
            if (responseCode == 404) {
                throw new ObjectNotFoundException(errormsg);
            }

        }
        // Uses a new buffer so the second request body is not appended to the first one.
        paramBuffer = new StringBuffer();
        // This second request removes the SKU itself and adds nothing.
        if (rmLicense) {
            Map<Object, Object> removeLicensesJson = new HashMap<Object, Object>();
            ArrayList removeJsonArr = new ArrayList();
            removeJsonArr.add(skuId);
            removeLicensesJson.put("addLicenses", emptyArray);
            removeLicensesJson.put("removeLicenses", removeJsonArr);
            paramBuffer.append(JsonUtil.toJson(removeLicensesJson));

            responseCode = processUpdateRequest(objectUrl, "POST", paramBuffer, false);
            if (responseCode != 200) {
                if (httpResponse != null) {
                    responseErrorMsg = httpResponse.getResponse();
                }

                String errormsg = retrieveErrorMessage();
                result.addError(compositePlanName + ": " + errormsg);
                logger.error(()-> "Provisioning license failed for " + nativeIdentifier + ". Plan name: " + compositePlanName + " with error " + errormsg);
                if (responseCode == 404) {
                    throw new ObjectNotFoundException(errormsg);
                }

            }
        }
        logger.debug(()-> "Exit manageLicensePlan");
        return result;
    }

    /**
     * Method to update an account or a group.
     * 
     * @param req
     *            abstract request
     * @param items
     *            list of attribute request
     * 
     * @return result that contains provisioning request status and other information
     * 
     * @throws Exception
     */
    public ProvisioningResult update(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> items) throws Exception   {

        logger.debug(()-> "Enter update");
        ProvisioningResult result = new ProvisioningResult();
        initialize();
        String nativeIdentifier = req.getNativeIdentity();
        setOperation("update");

        // Only account and group are handled. Any other object type returns an empty result.
        // close() runs only on the group path.
        if (_objectType.equalsIgnoreCase("account")) {
            result = updateAccount(nativeIdentifier, items, false);
        } else if (_objectType.equalsIgnoreCase("group")) {
            try {
            result = updateGroup(nativeIdentifier, items);
            } catch(IOException e) {
               result.setStatus(ProvisioningResult.STATUS_FAILED);
               result.addError(e.getMessage());
            } catch (ObjectNotFoundException objExp) {
                throw objExp;
             }  catch (Exception e) {
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError(e.getMessage());
            } finally {
                close();
            }
        }
        logger.debug(()-> "Exit update");
        return result;
    }

    /**
     * Method to update the provisioning attributes of an account on the basis of account Id.
     * 
     * @param nativeIdentifier
     *            Account ID
     * @param items
     *            List of attributes for provision
     * @param isCreate
     *            Operation that either is create or update
     * 
     * @return Provisioning result with provisioning status
     */
    @SuppressWarnings("unchecked")
    public ProvisioningResult updateAccount(String nativeIdentifier, List<ProvisioningPlan.AttributeRequest> items, boolean isCreate) throws Exception {

        logger.debug(()->"Enter updateAccount");
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        try {
            if (Util.isNullOrEmpty(nativeIdentifier)) {
                throw new ConnectorException("Update operation failed. Native identity is empty or null");
            }

            Map<String, Object> paramData = new HashMap<String, Object>();
            boolean isEntitlementReq = false;
            _fetchLatestObject = getBooleanAttribute("fetchLatestObject");
            paramData = prepareParamDataForAccount(items, false);
            // If isEntitlementReq is absent, unboxing it throws, and the generic catch below
            // reports that as a failed update.
            isEntitlementReq=(Boolean)paramData.get("isEntitlementReq");
            // performing update operation
            result = performAttributeUpdateForAccount(paramData, nativeIdentifier, result);
        } catch (ObjectNotFoundException objexp) {
            logger.error(()->"Object was not found",objexp);
            throw objexp;
        } catch (Exception e) {
            String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: " + getExceptionMessage(e);
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError(errorMsg);
        }

        // Any error already in the result marks it failed, including errors added by
        // performAttributeUpdateForAccount without throwing.
        if (!Util.isEmpty(result.getErrors()))
            result.setStatus(ProvisioningResult.STATUS_FAILED);
        else {
            // After a create, or when fetchLatestObject is set, waits _createAccountTimelag
            // seconds before reading the account back. For example, 5 gives 5000 ms. An interrupt
            // is only logged, and the read still happens.
            if (isCreate || _fetchLatestObject) {
                branobex.object.ResourceObject object = new branobex.object.ResourceObject();
                try {
                    Thread.sleep(_createAccountTimelag * 1000);
                } catch (InterruptedException e) {
                    logger.error(()->e);
                }
                object = getObject("account", nativeIdentifier, null);
                result.setObject(object);
            }
        }
        logger.debug(()->"Exit updateAccount");
        return result;
    }

}
