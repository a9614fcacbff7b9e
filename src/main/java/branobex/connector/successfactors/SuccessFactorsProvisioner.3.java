package branobex.connector.successfactors;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.resource.Resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.LoggerUtil;
import branobex.connector.SuccessFactorsConnector;
import branobex.connector.successfactors.sdk.service.SuccessFactorsRestSDKService;
import branobex.connector.successfactors.util.SFUtil;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.Message;

public class SuccessFactorsProvisioner {
    private static ConnectorLogger log;
    private Application _app;
    SuccessFactorsConnector _sfObj;
    List<String> updateBusinessPhoneList;
    List<String> updateCellPhoneList;
    List<String> updateFaxList;
    private SuccessFactorsAccountAggregator successFactorAggregator;
    private Map<String, String> additionalAttributeMap;
    private SuccessFactorsRestSDKService restSDKService;
    /**
     * Set to true whenever an attribute request is rejected; the methods here never clear it.
     */
    private boolean isAttributeReqFailed;
    /**
     * Maps plan attribute names to OData attribute names in the "Users" filter mode.
     */
    private Map<String, String> attributeReqMapper;

    /**
     * Method to create a user
     * @throws IOException
     * @throws ConnectorException
     */
    private void create(ProvisioningPlan plan, ProvisioningPlan.AbstractRequest abstractRequest) throws ConnectorException, IOException {
        Map<String, Object> provisionMap = new HashMap<>();
        List<ProvisioningPlan.AttributeRequest> attributeRequests = abstractRequest.getAttributeRequests();
        if (Util.isEmpty(attributeRequests)) {
            throw new InvalidRequestException(new Message("error_provision_successfactor_invalid_plan"));
        }
        Map<String, Map<String, Object>> attributeReqMap = getCreateUserAttrReqMap(attributeRequests);
        // "User" is always present and userId is non-null here, because getCreateUserAttrReqMap
        // throws when a mandatory value is missing.
        String userId = (String) attributeReqMap.get("User").get("userId");
        Map<String, Object> optionsMap = new HashMap<>();
        optionsMap.put("URL", "User?$format=json&$expand=personKeyNav&$filter=userId eq ''{0}''");
        List<Resource> resource = this.restSDKService.getUser(userId, optionsMap);
        String personId = null;
       // Only the first result is checked. A non-empty PersonId means the user already exists, and
       // the create stops before anything is written.
       if (!Util.isEmpty(resource)){
                 personId = (String)resource.get(0).get("PersonId");
              }
        if (Util.isNotNullOrEmpty(personId)) {
            throw new ConnectorException(new Message("error_user_already_exist", userId));
        }
        // Groups attribte request is treated saperated in create cases
        if (attributeReqMap.containsKey("Groups")) {
            provisionMap = attributeReqMap.get("Groups");
            attributeReqMap.remove("Groups");
        }
        // send all other attribute request excluding Groups
        upsertUserData(attributeReqMap, null, IMSFExceptionHandlerService.ExceptionOperationTypes.CREATE);
        // The user is looked up again after the upsert because PersonIdExternal and PersonId are
        // only there once the user has been created. The same filter options are reused.
        List<Resource> userDetails = this.restSDKService.getUser(userId, optionsMap);
        if (!Util.isEmpty(userDetails)) {
            String personIdExternal = (String) userDetails.get(0).get("PersonIdExternal");
            personId = (String)userDetails.get(0).get("PersonId");
            // Handling Groups provisioning; a created user without an external person id is an error
            if (!Util.isEmpty(provisionMap) && Util.isNotNullOrEmpty(personIdExternal)) {
                updateUser(provisionMap, userId, personIdExternal);
            } else if (Util.isNullOrEmpty(personIdExternal)) {
                String noDataExistForUSer = new Message("error_provision_successfactor_invalid_user", userId).getLocalizedMessage();
                log.error(() -> noDataExistForUSer);
                throw new InvalidRequestException(noDataExistForUSer);
            }
        }
        // personId comes from the lookup after the create and becomes the native identity in the
        // result.
        setRequestResult(abstractRequest, personId);
    }

    private void modify(ProvisioningPlan plan, ProvisioningPlan.AbstractRequest abstractRequest, ProvisioningResult provisioningResult) throws Exception {
        BusinessPhone businessPhone = null;
        CellPhone cellPhone = null;
        Fax fax = null;
        boolean isGroupsAttrExist = false;
        String nativeIdentity = abstractRequest.getNativeIdentity();
        List<ProvisioningPlan.AttributeRequest> attributeRequest = abstractRequest.getAttributeRequests();
        if (Util.isEmpty(attributeRequest)) {
            throw new InvalidRequestException("Invalid plan, empty attributeRequest in plan detected " + _sfObj.getLoggingPlan(plan));
        }
        LoggerUtil.setNativeIdentity(nativeIdentity);
        Iterator<ProvisioningPlan.AttributeRequest> attributeRequestIterator = attributeRequest.iterator();
        Map<String, Object> userDetails = new HashMap<>();
        Map<String, Object> attributeRequestMap = new HashMap<>();
        List<ProvisioningPlan.AttributeRequest> groupAttributeReq = new ArrayList<>();
        Map<String, Object> provisionMap = new HashMap<>();
        boolean isUserOptionEnabled = false;
        // The rule name is read once; when it is empty, provisionMap entries go to the default
        // implementation.
        String provisioningRule = this._sfObj.getStringAttribute("successFactorsOperationProvisioning");

        // This outer loop body runs exactly once and always ends in the return at its end.
        while (true) {
            while (attributeRequestIterator.hasNext()) {
                ProvisioningPlan.AttributeRequest attributeRequests = attributeRequestIterator.next();
                ProvisioningPlan.Operation attributeRequestOperation = attributeRequests.getOp();
                if (attributeRequestOperation == null) {
                    throw new InvalidRequestException("Invalid plan, empty operation in AttributeRequest detected " + _sfObj.getLoggingPlan(plan));
                }
                String name = attributeRequests.getName();
                if (Util.isEmpty(name)) {
                    throw new InvalidRequestException("Invalid plan, empty AttributeRequestName in plan detected " + _sfObj.getLoggingPlan(plan));
                }
                log.debug(() -> "Provision request recieved for attribute name" + name + "with operation" + attributeRequestOperation.toString());
                // When filterCriteria is "Users", names are resolved through attributeReqMapper
                // and additionalAttributeMap first. Username is then only accepted if one of those
                // maps has it.
                if ("Users".equalsIgnoreCase((String) this._app.getStringAttributeValue("filterCriteria"))) {
                    isUserOptionEnabled = true;
                    if (this.attributeReqMapper.containsKey(name)) {
                        String odataAttrName = (String)this.attributeReqMapper.get(name);
                        // A Remove is sent as an empty string so the mapped field is cleared.
                        if (ProvisioningPlan.Operation.Remove.equals(attributeRequests.getOperation())) {
                            userDetails.put(odataAttrName, "");
                        } else {
                            userDetails.put(odataAttrName, attributeRequests.getValue());
                            }
                    } else if (this.additionalAttributeMap.containsKey(name)) {
                            String attributeName = SFUtil.getAdditionalAttributeName(this.additionalAttributeMap.get(name));
                            if (Util.isNotNullOrEmpty(attributeName)) {
                                Object value = attributeRequests.getValue();
                                // Date values are sent in the /Date(millis)/ form. For example, a
                                // Date 86400000 ms after the epoch becomes "/Date(86400000)/". A
                                // Remove always sends "" whatever the value.
                                if (value instanceof  Date)
                                    value = "/Date(" + ((Date) value).getTime() + ")/";
                                    String attributeValue = ProvisioningPlan.Operation.Remove.equals(attributeRequests.getOperation())?"":Util.otos(value);
                                    userDetails.put(attributeName, attributeValue);
                            } else {
                                this.isAttributeReqFailed = true;
                                this.setErrorOnAttributeRequest(attributeRequests, new Message("error_provision_successfactor_invalid_attr_mapping", name));
                            }
                    } else if (name.equals("PrimaryEmailAddress")) {
                        provisionMap.put("PrimaryEmailAddress", attributeRequests);
                    } else if (this.updateBusinessPhoneList.contains(name)) {
                        // Business phone requests are also stored under their own name. Cell and
                        // fax requests are stored only as the combined object.
                        provisionMap.put(name, attributeRequests);
                        // The returned object replaces the current one; UpdatePhone is only set
                        // when the result is non-null.
                        businessPhone = this.setBusinessPhone(businessPhone, attributeRequests, name);
                        if (businessPhone != null) {
                            provisionMap.put("UpdatePhone", businessPhone);
                        }
                    } else if (this.updateCellPhoneList.contains(name)) {
                        cellPhone = this.setCellPhone(cellPhone, attributeRequests, name);
                        if (cellPhone != null) {
                            provisionMap.put("UpdateCell", cellPhone);
                        }
                    } else if (this.updateFaxList.contains(name)) {
                        fax = this.setFax(fax, attributeRequests, name);
                        if (fax != null) {
                            provisionMap.put("UpdateFax", fax);
                        }
                    } else if (name.equals("Groups")) {
                        isGroupsAttrExist = true;
                        // The same list instance is stored each time, so every Groups request
                        // collected so far is in provisionMap.
                        groupAttributeReq.add(attributeRequests);
                        provisionMap.put("Groups", groupAttributeReq);
                    } else if ("Roles".equalsIgnoreCase(name)) {
                        this.isAttributeReqFailed = true;
                        this.setErrorOnAttributeRequest(attributeRequests, new Message("error_provision_successfactor_role_attr_not_supported", name));
                    } else {
                        this.isAttributeReqFailed = true;
                        this.setErrorOnAttributeRequest(attributeRequests, new Message("error_provision_successfactor_attr_update_failed", name));
                    }
                } else if (name.equals("Username")) {
                    provisionMap.put("Username", attributeRequests);
                } else if (name.equals("PrimaryEmailAddress")) {
                    provisionMap.put("PrimaryEmailAddress", attributeRequests);
                } else if (this.updateBusinessPhoneList.contains(name)) {
                    provisionMap.put(name, attributeRequests);
                    businessPhone = this.setBusinessPhone(businessPhone, attributeRequests, name);
                    if (businessPhone != null) {
                        provisionMap.put("UpdatePhone", businessPhone);
                    }
                } else if (this.updateCellPhoneList.contains(name)) {
                    cellPhone = this.setCellPhone(cellPhone, attributeRequests, name);
                    if (cellPhone != null) {
                        provisionMap.put("UpdateCell", cellPhone);
                    }
                } else if (this.updateFaxList.contains(name)) {
                    fax = this.setFax(fax, attributeRequests, name);
                    if (fax != null) {
                        provisionMap.put("UpdateFax", fax);
                    }
                } else if (name.equals("Groups")) {
                    isGroupsAttrExist = true;
                    groupAttributeReq.add(attributeRequests);
                    provisionMap.put("Groups", groupAttributeReq);
                } else {
                    this.isAttributeReqFailed = true;
                    this.setErrorOnAttributeRequest(attributeRequests, new Message("error_provision_successfactor_attr_not_supported", name));
                }
                 // This map is only read by the debug log in the rule branch.
                 String value = attributeRequests.getValueXmlAttribute();
                 attributeRequestMap.put(name, value);
            }
            // Handle all other attributes other than Groups
            if (!Util.isEmpty(userDetails)) {
                // The upsert needs the userId, which is read from the aggregated account for this
                // native identity.
                ResourceObject resourceGetObject = this.successFactorAggregator.getObject("account", nativeIdentity, new HashMap<>());
                    Map<String, Map<String, Object>> attributeReqMap = new HashMap<>();
                    userDetails.put("userId", resourceGetObject.get("Userid"));
                    attributeReqMap.put("User", userDetails);
                    upsertUserData(attributeReqMap, nativeIdentity, IMSFExceptionHandlerService.ExceptionOperationTypes.MODIFY);
                }
            if(!Util.isEmpty(provisionMap)) {
                // Configuration and both SOAP and REST authentication run before any provisionMap
                // entry is applied.
                this.successFactorAggregator.getConfigParameter();
                this.authenticateSoapApi();
                this.authenticateAndAutherizeRestApi();

                    // Groups are applied before the default implementation or the rule handles the
                    // remaining entries.
                    if (isGroupsAttrExist) {
                        String personIdExternal = this.getPersonIdExternal(nativeIdentity);
                        this.updateUser(provisionMap, nativeIdentity, personIdExternal);
                        isGroupsAttrExist = false;
                    }
                    if (Util.isNullOrEmpty(provisioningRule)) {
                        log.info(() -> {
                            return "Provisioning rule is not configured, provisioning attributes using connector's default implementation.";
                        });
                        provisionUsingDefaultImpl(provisionMap, nativeIdentity);
                    } else {
                        // The user-data upsert and any group update have already run by this
                        // point, so this exception does not undo them.
                        if (isUserOptionEnabled) {
                            throw new InvalidRequestException((new Message("error_provision_successfactor_rule_not_applicable", new Object[0])).getLocalizedMessage());
                        }

                        provisioningResult = handleSuccessFactorsOperations(provisioningRule, _app.getAccountSchema(), plan, abstractRequest, provisionMap);
                        log.debug(()-> {
                            return "Content of attributeRequestMap are " + attributeRequestMap.toString();
                        });
                    }
            }
            // No result is set when every attribute request was rejected, because nothing was
            // sent.
            if (!Util.isEmpty(provisionMap) || !Util.isEmpty(userDetails)) {
                setRequestResult(abstractRequest, nativeIdentity);
            }
            return;
        }
    }


    /**
     * The account is read back so the result carries its state after provisioning, marked
     * committed.
     */
    private void setRequestResult(ProvisioningPlan.AbstractRequest abstractRequest, String nativeIdentity) throws ConnectorException {
        ProvisioningResult abstractReqResult = new ProvisioningResult();
        ResourceObject resourceGetObject = this.successFactorAggregator.getObject("account", nativeIdentity, new HashMap<>());
        abstractReqResult.setStatus("committed");
        abstractReqResult.setObject(resourceGetObject);
        abstractRequest.setResult(abstractReqResult);
    }

    /**
     * This method returns user attributes
     * @throws ConnectorException
     */
    private Map<String, Map<String, Object>> getCreateUserAttrReqMap(List<ProvisioningPlan.AttributeRequest> attributeRequests) throws ConnectorException {
        String userName = null;
        String userId = null;
        String status = null;
        String accountType = "User";
        String firstName = null;
        String lastName = null;
        Map<String, Object> userDetails = new HashMap<>();
        Map<String, Object> perPersonDetails = new HashMap<>();
        Map<String, Object> provisionMap = new HashMap<>();
        List<ProvisioningPlan.AttributeRequest> groupAttributeReq = new ArrayList<>();

        ProvisioningPlan.AttributeRequest attributeReq;
        // Null attribute requests are skipped.
        for(Iterator<ProvisioningPlan.AttributeRequest> iterator = Util.filterNulls(attributeRequests).iterator(); iterator.hasNext(); ) {
            attributeReq = iterator.next();
            String name = attributeReq.getName();
            if ("Username".equals(name)) {
                // These casts throw ClassCastException if a mandatory value is not a String.
                userName = (String)attributeReq.getValue();
                userDetails.put("username", userName);
            } else if ("Userid".equals(name)) {
                userId = (String)attributeReq.getValue();
                userDetails.put("userId", userId);
            } else if ("User.Status".equals(name)) {
                status = (String)attributeReq.getValue();
                userDetails.put("status", status);
            } else if ("User.FirstName".equals(name)) {
                firstName = (String)attributeReq.getValue();
                userDetails.put("firstName", firstName);
            } else if ("User.LastName".equals(name)) {
                lastName = (String)attributeReq.getValue();
                userDetails.put("lastName", lastName);
            } else if ("password".equals(name)) {
                userDetails.put("password", attributeReq.getValue());
            } else if ("User.Email".equals(name)) {
                userDetails.put("email", attributeReq.getValue());
            }else if (name.equals("Groups")) {
            groupAttributeReq.add(attributeReq);
            } else if (this.additionalAttributeMap.containsKey(name)) {
                // The value goes to either userDetails or perPersonDetails, and the PerPerson
                // entry is added only if perPersonDetails is non-empty.
                segregateAttributesByEntity(name, attributeReq.getValue(), userDetails, perPersonDetails);
            } else if ("Roles".equalsIgnoreCase(name)) {
                this.isAttributeReqFailed = true;
                this.setErrorOnAttributeRequest(attributeReq, new Message("error_provision_successfactor_role_attr_not_supported", name));
            } else {
                this.setErrorOnAttributeRequest(attributeReq, new Message("error_provision_successfactor_attr_not_supported", name));
            }
        }

        // accountType is always "User", so in practice only the other five values decide this
        // check. password and email stay optional.
        if (Stream.of(userName, userId, status, accountType, firstName, lastName).anyMatch(Objects::isNull)) {
            throw new InvalidRequestException("error_provision_successfactor_mandatory_param_missing");
        } else {
            Map<String, Map<String, Object>> attributeReqMap = new HashMap<>();
            // "User" is always present in the returned map; "Groups" and "PerPerson" appear only
            // when they have content.
            if(!Util.isEmpty(groupAttributeReq)) {
                provisionMap.put("Groups", groupAttributeReq);
                attributeReqMap.put("Groups", provisionMap);
            }
            attributeReqMap.put("User", userDetails);
            if(!perPersonDetails.isEmpty()) {
                attributeReqMap.put("PerPerson", perPersonDetails);
            }

            log.debug(() -> {
                return "Create user attribute request map :" + attributeReqMap;
            });
            return attributeReqMap;
        }
    }
}
