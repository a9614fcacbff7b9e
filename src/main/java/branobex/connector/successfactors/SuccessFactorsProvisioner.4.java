package branobex.connector.successfactors;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.resource.Resource;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.successfactors.sdk.service.SuccessFactorsRestSDKService;
import branobex.connector.successfactors.util.SFUtil;
import branobex.object.ProvisioningPlan;
import branobex.tools.Message;

/**
 * This class holds provision related methods which may be required to provision
 * different entities in SuccessFactors.
 *
 */
public class SuccessFactorsProvisioner {
    private static ConnectorLogger log;
    private Map<String, String> failedGroupIds;
    private IMSFExceptionHandlerService sfExceptionHandler;
    private Map<String, String> additionalAttributeMap;
    private String businessEmailId;
    private String businessPhoneId;
    private SuccessFactorsRestSDKService restSDKService;
    private Map<String, String> attributeReqMapper;

    /**
     * Distributes requested attribute values into their corresponding entities (User or PerPerson)
     * for OData operations based on the additional attribute mapping configuration.
     *
     * This method determines the target entity by examining the prefix of the
     * additional attribute mapping (e.g., {@code User.city} or {@code PerPerson.ssn}).
     * It also handles {@link Date} conversion to SF OData format and performs
     * validation on the mapping configuration.
     *
     * @param attributeName The requested attribute name (e.g., "city").
     * @param value         The value to be set for the attribute.
     * @param userEntity    The map to be updated if the mapping targets {@code User}.
     * @param perPersonEntity The map to be updated if the mapping targets {@code PerPerson}.
     */
    private void segregateAttributesByEntity(String attributeName, Object value, Map<String, Object> userEntity, Map<String, Object> perPersonEntity) {
        String addAttrMapping = additionalAttributeMap.get(attributeName);
        if (Util.isNotNullOrEmpty(addAttrMapping)) {
            String odataAttributeName = SFUtil.getAdditionalAttributeName(addAttrMapping);
            if (value instanceof Date) {
                // Dates become the OData literal form of epoch milliseconds, so a Date at
                // 1700000000000 ms is sent as "/Date(1700000000000)/". Other values are passed
                // through unchanged.
                value = "/Date(" + ((Date) value).getTime() + ")/";
            }
            if (Util.isNotNullOrEmpty(odataAttributeName)) {
                // The check is on the prefix only, and PerPerson is tested before User. A mapping
                // such as "PerPerson.ssn" goes to perPersonEntity and "User.city" to userEntity.
                // Any other prefix is logged and dropped, not thrown.
                if (addAttrMapping.startsWith("PerPerson")) {
                    perPersonEntity.put(odataAttributeName, value);
                } else if (addAttrMapping.startsWith("User")) {
                    userEntity.put(odataAttributeName, value);
                } else {
                    log.warn(() -> {
                        return new Message("error_provision_successfactor_invalid_attr_mapping", attributeName, addAttrMapping);
                    });
                }
            } else {
                log.warn(() -> {
                    return new Message("error_provision_successfactor_invalid_attr_mapping", attributeName, addAttrMapping);
                });
            }
        } else {
            log.warn(() -> {
                return new Message("error_provision_successfactor_invalid_attr_mapping", attributeName, addAttrMapping);
            });
        }
    }

    /**
     * Builds the OData JSON body for each entity (User or PerPerson) requiring changes.
     * <p>
     * Each entity's attributes are combined with a {@code __metadata} uri pointing at
     * the entity for the given user and serialized to JSON.
     *
     * @param attributeReqMap A map of entities to their respective attribute maps.
     * @param userId          The ID of the user being updated.
     * @return A map of entity name to its JSON body.
     */
    private Map<String, String> getOdataEntityInputJsonBody(Map<String, Map<String, Object>> attributeReqMap, String userId) {
        Map<String, String> inputJsonMap = new HashMap<>();
        Map<String, String> metaDataMap = new HashMap<>();
        Map<String, Object> odataEntityJsonBody = new HashMap<>();
        // Entries with a null or empty entity key are skipped. Each remaining entity yields one
        // JSON body keyed by its entity name.
        attributeReqMap.keySet().stream().filter(Util::isNotNullOrEmpty).forEach(entity -> {
            attributeReqMap.get(entity).forEach(odataEntityJsonBody::put);
            // The uri takes the form Entity('id'), for example User('u1') or PerPerson('u1').
            metaDataMap.put("uri", entity + "('" + userId + "')");
            odataEntityJsonBody.put("__metadata", metaDataMap);
            // The body must be serialized to a string before the maps are cleared. The two maps
            // are shared across iterations, and clearing them keeps one entity's attributes out of
            // the next entity's body.
            inputJsonMap.put(entity, JsonUtil.toJson(odataEntityJsonBody));
            metaDataMap.clear();
            odataEntityJsonBody.clear();
        });
        return inputJsonMap;
    }

    /**
     * Builds the raw OData batch request body for user creation.
     * <p>
     * This method generates the MIME multipart structure required for an SF OData batch
     * request, utilizing changeset boundaries for atomic operations against the {@code upsert} endpoint.
     *
     * @param attributeReqMap  The attribute data segregated by entity.
     * @param batchBoundary    The boundary string for the batch request parts.
     * @param changeSetBoundary The boundary string for the changeset within the batch.
     * @return A formatted string containing the complete OData batch request body.
     */
    private String getCreateUserInputRequestBody(Map<String, Map<String, Object>> attributeReqMap, String batchBoundary, String changeSetBoundary) {
        Map<String, String> inputJsonMap;
        StringBuilder batchRequestBody = new StringBuilder();
        // Nothing is written unless the User map is present and non-empty. In that case an empty
        // string is returned, even if PerPerson data exists.
        if (!Util.isEmpty(attributeReqMap.get("User"))) {
            batchRequestBody.append(MessageFormat.format("--{0}\nContent-Type:multipart/mixed; boundary=changeset_{1}\n", batchBoundary, changeSetBoundary));
            inputJsonMap = getOdataEntityInputJsonBody(attributeReqMap,
                    (String) attributeReqMap.get("User").get("userId"));
            for (Map.Entry<String, String> entry : inputJsonMap.entrySet()) {
                // Each entity becomes one POST to upsert inside the same changeset. The blank line
                // separates the part headers from the JSON body.
                batchRequestBody.append(MessageFormat.format("\n--changeset_{0}\nContent-Type:application/http\nContent-Transfer-Encoding: binary\n\nPOST upsert?processInactiveEmployees=true HTTP/1.1\nContent-Type:application/json;type=entry\naccept:application/json\n\n", changeSetBoundary)).append(entry.getValue());
            }
            // The changeset is closed before the batch, and each closing delimiter ends with "--"
            // as multipart framing requires.
            batchRequestBody.append(MessageFormat.format("\n--changeset_{0}--\n--{1}--", changeSetBoundary, batchBoundary));
        }
        String batchrequestForCreate = batchRequestBody.toString();
        log.diag(() -> {
            return "Batch request for create user" + batchrequestForCreate;
        });
        return batchrequestForCreate;
    }

    /**
     * Executes the user creation (provisioning) logic against SuccessFactors.
     * <p>
     * This method builds the OData batch request body to create a new user. It then
     * calls the SDK service to send the request and parses the response. If the
     * response contains an error, it is handed to the exception handler.
     *
     * @param attributeReqMap      A map of entities to their requested attribute values.
     * @param nativeIdentity       The unique ID for the user being created.
     * @param operationType        The operation type used for contextual error handling.
     * @throws ConnectorException if the request body is invalid or the exception
     *                            handler raises one for an error in the batch response.
     */
    private void upsertUserData(Map<String, Map<String, Object>> attributeReqMap, String nativeIdentity, IMSFExceptionHandlerService.ExceptionOperationTypes operationType) throws ConnectorException {
        String batchReqBoundary = SFUtil.generateBoundary();
        String changeSetBoundary = SFUtil.generateBoundary();
        String requestBody = getCreateUserInputRequestBody(attributeReqMap, batchReqBoundary, changeSetBoundary);
        if (requestBody == null) {
            throw new ConnectorException("error_provision_successfactor_invalid_request_body");
        }

        // Both boundaries are passed along with the body so the response can be matched against
        // the same framing.
        List<Resource> resources = restSDKService.getBatchResponseForCreateUser(requestBody,
                batchReqBoundary, changeSetBoundary, 3);
        // Only the first returned resource is inspected for an "error" key. An empty or null
        // result is treated as success.
        if (!Util.isEmpty(resources) && resources.get(0).containsKey("error")) {
            String errorMessage = (String) resources.get(0).get("error");
            Exception e = new Exception(errorMessage);
            sfExceptionHandler.handleException(e, nativeIdentity, operationType);
        }
    }

    /**
     * Builds the mapping from schema attribute names to the request attribute names.
     */
    public void buildAttributeMapper() {
        // Calling this replaces any earlier mapper with a fresh map holding only these six
        // entries.
        attributeReqMapper = new HashMap();
        attributeReqMapper.put("Username", "username");
        attributeReqMapper.put("User.Status", "status");
        attributeReqMapper.put("User.FirstName", "firstName");
        attributeReqMapper.put("User.LastName", "lastName");
        attributeReqMapper.put("password", "password");
        attributeReqMapper.put("User.Email", "email");
    }

    /**
     * Provisions attributes using the standard default methods on the
     * Connector interface. This also includes other provisions related to email,
     * Phone and others. This method checks the attributes requested in the
     * provisioning plan and calls the specific provision handler based on the
     * attribute name to be provisioned.
     *
     * @throws Exception if provisioning fails or the picklist configuration is invalid
     */
    private void provisionUsingDefaultImpl(Map<String, Object> attributeRequestMap, String nativeIdentity) throws Exception {
        try {
            // A blank username, or any exception from provisionUsername, is recorded on the
            // attribute request instead of being thrown. This lets the email and phone steps still
            // run.
            if (attributeRequestMap.get("Username") != null) {
                Object attrObj = (ProvisioningPlan.AttributeRequest) attributeRequestMap
                        .get("Username");
                ProvisioningPlan.AttributeRequest attrRequest = (ProvisioningPlan.AttributeRequest) attrObj;
                String attributeRequestName = attrRequest.getName();
                String attributeRequestValue = Util.otos(attrRequest.getValue());

                if (Util.isNullOrEmpty(attributeRequestValue)) {
                    this.setErrorOnAttributeRequest(attrRequest,
                            new Message("error_provision_successfactor_blank_username"));
                } else {
                    try {
                        this.provisionUsername(nativeIdentity, attributeRequestName, attributeRequestValue);
                    } catch (Exception e) {
                        this.setErrorOnAttributeRequest(attrRequest, new Message(e.getMessage()));
                    }
                }
            }

            // When the business email picklist id is blank, an error is set on the request and
            // processing continues.
            if (attributeRequestMap.get("PrimaryEmailAddress") != null) {
                this.throwErrorIfPickListMappingIsNullOrEmpty();
                if (Util.isNullOrEmpty(businessEmailId)) {
                    this.setErrorOnAttributeRequest(
                            (ProvisioningPlan.AttributeRequest) attributeRequestMap.get("PrimaryEmailAddress"),
                            new Message("provision_successfactor_blank_business_email_picklist"));
                } else {
                    this.provisionEmailUsingConnImpl(nativeIdentity,
                            attributeRequestMap.get("PrimaryEmailAddress"));
                }
            }

            // The instanceof test also excludes a null value, so phone provisioning runs only for
            // a BusinessPhone. Unlike email, a blank business phone picklist id throws and stops
            // the remaining provisioning.
            if (attributeRequestMap.get("UpdatePhone") instanceof BusinessPhone) {
                this.throwErrorIfPickListMappingIsNullOrEmpty();
                if (Util.isNullOrEmpty(businessPhoneId)) {
                    throw new InvalidConfigurationException(
                            new Message("error_provision_successfactor_blank_business_phone_picklist")
                                    .getLocalizedMessage());
                }
                this.provisionPhoneUsingConnImpl(attributeRequestMap, nativeIdentity);
            }
        } catch (Exception e) {
            // Every failure is logged here and then rethrown unchanged to the caller.
            log.error(() -> {
                return "Exception during provisioning ";
            }, e);
            throw e;
        }
    }

    /**
     * Constructs a formatted error message listing groups that failed to update.
     *
     * @param failedGroupIds map of groupIds and reasons for failure.
     * @return A string containing the combined failure messages.
     */
    private String getFailedGroupErrorMessage(Map<String, String> failedGroupIds) {
        // At most two failures are included, because the loop breaks once the second entry has
        // been appended. The separator is also appended after the last entry.
        StringBuilder errorMessage = new StringBuilder();
        int count = 1;
        // A null key set is tolerated through safeIterable, but failedGroupIds itself must not be
        // null.
        for (String groupId : Util.safeIterable(failedGroupIds.keySet())) {
            errorMessage.append(new Message("error_provision_successfactor_failed_groups",
                    new Object[]{groupId, failedGroupIds.get(groupId)}).getMessage());
            errorMessage.append(",       ");
            if (count++ == 2) {
                break;
            }
        }
        return errorMessage.toString();
    }

    /**
     * Updates the user's group memberships.
     * <p>
     * This method iterates through the group attribute requests and executes them
     * individually. If any group update fails, the failure is recorded and
     * appropriate error messages are set on the respective requests.
     *
     * @param attributeRequestMap map of all attributes requested for update.
     * @param nativeIdentity      the UserId external code.
     * @param personIdExternal    the associated PersonId external code.
     * @throws ConnectorException if updating a group request raises one.
     */
    private void updateUser(Map<String, Object> attributeRequestMap, String nativeIdentity, String personIdExternal) throws ConnectorException {
        if (attributeRequestMap.get("Groups") != null) {
            List<ProvisioningPlan.AttributeRequest> attributeReqLs = (List<ProvisioningPlan.AttributeRequest>) attributeRequestMap.get("Groups");
            for (ProvisioningPlan.AttributeRequest attributeReq : attributeReqLs) {
                updateUser(attributeReq, nativeIdentity, personIdExternal);
                // failedGroupIds is a shared field that is checked after each single-request
                // update. Any entries present at that point are reported against the current
                // request.
                if (!Util.isEmpty(failedGroupIds)) {
                    log.error(() -> {
                        return "Update user operation failed for groupIds " + failedGroupIds;
                    });
                    this.setErrorOnAttributeRequest(attributeReq,
                            new Message("error_provision_successfactor_failed_groups", failedGroupIds.keySet().toString()));
                    // Clearing the map after reporting keeps this request's failures from being
                    // attributed to the next group request.
                    failedGroupIds.clear();
                }
            }
        }
    }
}
