package branobex.connector.successfactors;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.successfactors.sdk.service.SuccessFactorsRestSDKService;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.Message;

/**
 * Provisioner class for SuccessFactors.
 */
public class SuccessFactorsProvisioner {

    private static ConnectorLogger log = ConnectorLogger.getLogger(SuccessFactorsProvisioner.class);

    private static final String SF_ATTRIBUTE_GROUPS = "Groups";
    private static final String SF_UPDATED_GROUP_COUNT = "updatedGroupCount";

    /*
     * Business Phone constants
     */
    private static final String SCHEMA_ATTRIBUTE_BUSINESS_PHONE = "BusinessPhone";
    private static final String SCHEMA_ATTRIBUTE_BUSINESS_PHONE_COUNTRY_CODE = "BusinessPhoneCountryCode";
    private static final String SCHEMA_ATTRIBUTE_BUSINESS_PHONE_EXTENSION = "BusinessExtension";
    private static final String SF_IS_PRIMARY = "isPrimary";
    private static final String REQ_ATTRIBUTE_PHONE_BUSINESS_PHONE = "phoneNumber";
    private static final String REQ_ATTRIBUTE_PHONE_BUSINESS_EXTENSION = "extension";
    private static final String REQ_ATTRIBUTE_PHONE_COUNTRY_CODE = "countryCode";
    private static final String REQ_ATTRIBUTE_PHONE_ENTITY_TYPE = "phoneType";

    /*
     * Cell Phone constants
     */
    private static final String SCHEMA_ATTRIBUTE_CELL_PHONE = "Cell";
    private static final String SCHEMA_ATTRIBUTE_CELL_PHONE_COUNTRY_CODE = "CellCountryCode";
    private static final String SCHEMA_ATTRIBUTE_CELL_PHONE_EXTENSION = "CellExtension";

    /*
     * Fax constants
     */
    private static final String SCHEMA_ATTRIBUTE_FAX_PHONE = "Fax";
    private static final String SCHEMA_ATTRIBUTE_FAX_PHONE_COUNTRY_CODE = "FaxCountryCode";
    private static final String SCHEMA_ATTRIBUTE_FAX_PHONE_EXTENSION = "FaxExtension";

    /**
     * This flag and failedGroupIds hold per-request failure state, written by the group update
     * loop.
     */
    private boolean isAttributeReqFailed;
    private Map<String, String> failedGroupIds;
    private SuccessFactorsRestSDKService restSDKService;

    private SuccessFactorsAccountAggregator successFactorAggregator;
    private String businessPhoneId;

    /**
     * updateUser: update user attributes. Main method for different categories
     * of update call
     *
     * @param attributeReq,nativeIdentity, personIdExternal
     * @throws ConnectorException
     */

    @SuppressWarnings("unchecked")
    private void updateUser(AttributeRequest attributeReq, String nativeIdentity,
                            String personIdExternal) throws ConnectorException {

        String operation = attributeReq.getOperation().toString();

        List<String> groups = Util.otolForNonCSVList(attributeReq.getValue());
        // Set hands even an empty list to the Set handler, which rejects it. Add and Remove with
        // no values, and any other operation, do nothing.
        if (groups != null) {
            if (operation.equalsIgnoreCase(ProvisioningPlan.Operation.Set.toString())) {
                updateUserForSETOperation(groups, personIdExternal, nativeIdentity);
            } else if (!groups.isEmpty() && (operation.equalsIgnoreCase(
                    ProvisioningPlan.Operation.Add.toString()) || operation.equalsIgnoreCase(
                    ProvisioningPlan.Operation.Remove.toString()))) {
                updateUser(groups, personIdExternal, operation);
            }
        }
    }

    /**
     * updateUserForSETOperation: For SET operation for group/role, call will be performed only
     * for difference of existing groups/role and given groups
     *
     * @param groupsInPlan,personIdExternal, nativeIdentity
     * @throws ConnectorException
     */
    private void updateUserForSETOperation(List<String> groupsInPlan,
                                           String personIdExternal, String nativeIdentity) throws ConnectorException {
        // A plan with no values, or one blank value, would turn the diff below into removing every
        // current group, so it is rejected before any remote call.
        if (Util.isEmpty(groupsInPlan) || groupsInPlan.size() == 1 &&
                (groupsInPlan.get(0) == null || groupsInPlan.get(0).trim().isEmpty())) {
            log.error(() -> {
                        String message = "Empty value is not supported for Set operation.";
                        return message;
                    }

            );
            throw new ConnectorException("error_provision_successfactor_empty_value_not_supported");
        }

        //Call Get operation to get all existing enrolled group/roles
        ResourceObject resourceGetObject = successFactorAggregator.getObject("account",
                nativeIdentity,
                new HashMap<>());
        List<String> currentAssignedGroups = Util.otolForNonCSVList(resourceGetObject.get(SF_ATTRIBUTE_GROUPS));
        // Diff example: plan [A, B] and current [B, C] give common [B], remove [C] and add [A].
        // The groupsInPlan and currentAssignedGroups lists are both changed in place.
        List<String> commonGroups = new ArrayList<String>(groupsInPlan);
        // With no current groups nothing is removed, and every planned group is added.
        if (!Util.isEmpty(currentAssignedGroups)) {
            commonGroups.retainAll(currentAssignedGroups);
            currentAssignedGroups.removeAll(commonGroups); //get all groups that are requested to be removed
            groupsInPlan.removeAll(commonGroups); //get all new groups to be added
        }

        // Removals run before additions. A failing group is recorded and the loop goes on, but an
        // InvalidRequestException ends the whole method.
        if (!Util.isEmpty(currentAssignedGroups)) {
            updateUser(currentAssignedGroups, personIdExternal, ProvisioningPlan.Operation.Remove.name());
        }
        if (!Util.isEmpty(groupsInPlan)) {
            updateUser(groupsInPlan, personIdExternal, ProvisioningPlan.Operation.Add.name());
        }
    }

    /**
     * updateUser: adds or removes each of the given groups for the user.
     * Failed groups are collected in failedGroupIds.
     *
     * @param groupIds,personIdExternal, operation
     * @throws ConnectorException
     */


    @SuppressWarnings("unchecked")
    private void updateUser(List<String> groupIds,
                            String personIdExternal, String operation) throws ConnectorException {

        List<Object> resourceObj = null;


        // Each group is a separate remote call, so earlier groups stay applied when a later one
        // fails.
        for (String groupId : Util.safeIterable(groupIds)) {
            try {
                resourceObj = restSDKService.updateUser(personIdExternal, groupId, operation);

                if (!Util.isEmpty(resourceObj)) {
                    Map<String, Object> updateStatus = (Map<String, Object>) resourceObj.get(0);
                    Integer updatedGroups = (Integer) updateStatus.get(SF_UPDATED_GROUP_COUNT);
                }
            } catch (ConnectorException e) {
                // The flag is set before the rethrow, so it is true for invalid requests as well.
                // This code only ever sets it to true.
                isAttributeReqFailed = true;
                // An invalid request stops the loop at once, and the remaining groups are not
                // attempted.
                if (e instanceof InvalidRequestException) {
                    throw e;
                }
                log.error(() -> "Assignment of group " + groupId + " failed for user " + personIdExternal, e);

                // The map stays null until the first failure. A repeated group id keeps only its
                // latest message.
                if (failedGroupIds == null) {
                    failedGroupIds = new HashMap<String, String>();
                }
                failedGroupIds.put(groupId, e.getMessage());
            }
        }
    }

    /**
     * provisionPhoneUsingConnImpl: execute the Phone entity request through
     * connector framework logic.Phone with different frequencies can be set at
     * a time.
     *
     * @param attributeRequestMap
     * @param nativeIdentity
     * @throws Exception
     */
    private void provisionPhoneUsingConnImpl(Map<String, Object> attributeRequestMap,
                                             String nativeIdentity) throws Exception {
        AttributeRequest attrReq = null;
        String jsonBody;
        Map<String, String> attributeMap = new HashMap<String, String>();
        Map<String, Object> attributePhoneRequestMap = new HashMap<>();
        String personExternalId = getPersonIdExternal(nativeIdentity);

        // Business number, extension and country code are gathered into one attributeMap, so all
        // three go out in a single payload.
        attrReq = (AttributeRequest) attributeRequestMap.get(SCHEMA_ATTRIBUTE_BUSINESS_PHONE);
        preparePhoneAttributeMap(attrReq,
                new Message("error_provision_successfactor_blank_phonenumber"),
                REQ_ATTRIBUTE_PHONE_BUSINESS_PHONE, SCHEMA_ATTRIBUTE_BUSINESS_PHONE, attributeMap, attributePhoneRequestMap);

        attrReq = (AttributeRequest) attributeRequestMap.get(SCHEMA_ATTRIBUTE_BUSINESS_PHONE_EXTENSION);
        preparePhoneAttributeMap(attrReq,
                new Message("error_provision_successfactor_blank_phone_extension"),
                REQ_ATTRIBUTE_PHONE_BUSINESS_EXTENSION, SCHEMA_ATTRIBUTE_BUSINESS_PHONE_EXTENSION, attributeMap, attributePhoneRequestMap);

        attrReq = (AttributeRequest) attributeRequestMap.get(SCHEMA_ATTRIBUTE_BUSINESS_PHONE_COUNTRY_CODE);
        preparePhoneAttributeMap(attrReq,
                new Message("error_provision_successfactor_blank_phone_countrycode"),
                REQ_ATTRIBUTE_PHONE_COUNTRY_CODE, SCHEMA_ATTRIBUTE_BUSINESS_PHONE_COUNTRY_CODE, attributeMap, attributePhoneRequestMap);

        Map<String, Object> jsonMap = prepareJSONMapForPhone(personExternalId, true,
                attributeMap, businessPhoneId);

        // Nothing is sent when there is no payload to send.
        if (!Util.isEmpty(jsonMap)) {
            // The new phone is serialized before the primary-phone lookup, so the lookup cannot
            // change it.
            jsonBody = JsonUtil.toJson(jsonMap);
            Map<String, Object> hasPrimaryPhoneAttr = getExistingPrimaryPhone(personExternalId);
            // When a primary phone already exists, it is resent with the new one. The body then
            // becomes a two-element JSON array: [newPhone, existingPrimary].
            if (hasPrimaryPhoneAttr != null) {
                log.info(() -> "No non-business primary phone configured for employee with personIdExternal : " + personExternalId);
                final String existingPrimaryPhoneType = Util.otos(hasPrimaryPhoneAttr.get(REQ_ATTRIBUTE_PHONE_ENTITY_TYPE));
                final String existingPrimaryPhoneNumber = Util.otos(hasPrimaryPhoneAttr.get(REQ_ATTRIBUTE_PHONE_BUSINESS_PHONE));
                log.info(() -> "Primary phone configured for employee with personIdExternal : " + personExternalId +
                        ". The phoneType is : " + existingPrimaryPhoneType);
                final Map<String, Object> jsonBody1 = constructJsonBodyForPhoneProvision(personExternalId, false,
                        REQ_ATTRIBUTE_PHONE_BUSINESS_PHONE, existingPrimaryPhoneNumber, existingPrimaryPhoneType);
                // send the new phone and the existing primary phone as one JSON array
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                sb.append(jsonBody);
                sb.append(",");
                sb.append(JsonUtil.toJson(jsonBody1));
                sb.append("]");
                jsonBody = sb.toString();
            }
            executeRestCallForProvisionAndSetErrors(jsonBody, attributePhoneRequestMap);
        }
    }

    private void preparePhoneAttributeMap(final AttributeRequest attrReq, Message message,
                                          String requestAttributeName, String schemaAttributeName, Map<String, String> attributeMap,
                                          Map<String, Object> attributePhoneRequestMap) throws Exception {

        // An absent request is skipped without any error.
        if (attrReq != null) {
            String attributeValue = (String) Util.otos(attrReq.getValue());
            // A blank value marks its own request as failed. It is then left out of both maps, so
            // it is neither sent nor given a result later.
            if (!Util.isNullOrEmpty(attributeValue)) {
                log.info(() -> "Provisioning request for attribute ["
                        + requestAttributeName + "]");
                attributeMap.put(requestAttributeName, attributeValue);
                // The map is keyed by schema attribute name, which lets the REST result be set
                // back on the matching request.
                attributePhoneRequestMap.put(schemaAttributeName, attrReq);
            } else {
                setErrorOnAttributeRequest(attrReq, message);
            }
        }
    }

    /**
     * remove the property isPrimary from JSON string
     *
     * @param attributeName
     * @param jsonBody
     */

    private void removeIsPrimaryForExtAndCountryCode(String attributeName,
                                                     Map<String, Object> jsonBody) {
        // The map is changed in place. An empty map or a blank name is a no-op.
        if (!Util.isEmpty(jsonBody) && !Util.isNothing(attributeName)) {
            // Only extension and country code requests drop isPrimary. The main business number
            // keeps it.
            if (attributeName.equals(SCHEMA_ATTRIBUTE_BUSINESS_PHONE_COUNTRY_CODE)
                    || attributeName.equals(SCHEMA_ATTRIBUTE_BUSINESS_PHONE_EXTENSION)) {
                final String finalAttributeName = attributeName;
                jsonBody.remove(SF_IS_PRIMARY);
                log.debug(() -> "Removed isPrimary from JSON payload while provisioning "
                        + finalAttributeName + ". Modified payload is ---> " + jsonBody);
            }
        }
    }

    /**
     * Sets the status and error message on the provisioning result
     *
     * @param attrRequest  :attrRequest
     * @param errorMessage : Message Object
     */
    private void setErrorOnAttributeRequest(AttributeRequest attrRequest,
                                            Message errorMessage) {
        // The new result replaces any result already on the request.
        ProvisioningResult provResult = new ProvisioningResult();
        provResult.addError(errorMessage.getLocalizedMessage());
        provResult.setStatus(ProvisioningResult.STATUS_FAILED);
        attrRequest.setResult(provResult);
        log.error(() -> "Exception while provisioning attribute ["
                + attrRequest.getName() + "]." + errorMessage.getMessage());
    }

    /**
     * The Fax object is created lazily. Passing the returned object back in lets number, country
     * code and extension requests build up one Fax. A name that matches none of the three still
     * returns an object, left unchanged.
     */
    private Fax setFax(Fax fax, AttributeRequest attributeRequests, String name) {
        if (fax == null) {
            fax = new Fax();
        }

        // The request value must be a String or null, or the cast throws ClassCastException.
        String value = (String) attributeRequests.getValue();
        if (name.equals(SCHEMA_ATTRIBUTE_FAX_PHONE)) {
            fax.setFax(value);
        }
        if (name.equals(SCHEMA_ATTRIBUTE_FAX_PHONE_COUNTRY_CODE)) {
            fax.setFaxCountryCode(value);
        }
        if (name.equals(SCHEMA_ATTRIBUTE_FAX_PHONE_EXTENSION)) {
            fax.setFaxExtension(value);
        }
        return fax;
    }

    /**
     * This works like setFax: one CellPhone builds up across the Cell, CellCountryCode and
     * CellExtension requests.
     */
    private CellPhone setCellPhone(CellPhone cellPhone, AttributeRequest attributeRequests, String name) {
        if (cellPhone == null) {
            cellPhone = new CellPhone();
        }

        String value = (String) attributeRequests.getValue();
        if (name.equals(SCHEMA_ATTRIBUTE_CELL_PHONE)) {
            cellPhone.setCellPhone(value);
        }
        if (name.equals(SCHEMA_ATTRIBUTE_CELL_PHONE_COUNTRY_CODE)) {
            cellPhone.setCellCountryCode(value);
        }
        if (name.equals(SCHEMA_ATTRIBUTE_CELL_PHONE_EXTENSION)) {
            cellPhone.setCellExtension(value);
        }
        return cellPhone;
    }
}
