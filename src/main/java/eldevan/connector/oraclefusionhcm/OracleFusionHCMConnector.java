/*
 * Connects to the HCM REST API to test the connection, read one person, start account aggregation
 * and update a person, switching between the people ("emps") calls and the workers calls with the
 * useWorkersApi setting. read, iterate and update build a fresh attribute map through
 * getConfiguration, which merges built-in schema-to-JSONPath mappings, mappings for custom "__c"
 * attributes and mappings supplied by the application. Each request is an EndpointConfig from
 * OracleFusionHCMUtil, run by an ExecutionMediator that is closed after each call. Reads derive
 * status and future-action fields, turn list numbers into strings and merge sub-resource values
 * looked up by person number. Updates turn item names into API field names and send custom
 * attributes separately.
 */
package eldevan.connector.oraclefusionhcm;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;

// OracleFusion HCM Responsibilities
// 1. Aggregation
// 2. Test Connection
// 3. Update User
// 4. Get Object
public class OracleFusionHCMConnector extends AbstractConnector {
    /**
     * Source class passed to every LoggingUtil call in this connector.
     */
    private static final Class<OracleFusionHCMConnector> CLASS = OracleFusionHCMConnector.class;
    /**
     * Sub-resource attribute names found in the schemas; recomputed on each read and used to
     * choose which sub-resource values are copied onto the returned account.
     */
    private Set<String> configuredSubResourcesAttribute;
    /**
     * Sub-resources keyed by the value of an account's PERSON_NUMBER; replaced with a new map on
     * each read before OracleFusionHCMUtil.getSubResourceAttributes fills it.
     */
    private Map<String, Resource> userNameAndSubResources;
    // flag to specify whether to use people api or workers api
    private boolean useWorkersApi;
    private Map<String, Resource> getObjectUserNameMap;
    private Map<String, Resource> getObjectManagerNameMap;

    public OracleFusionHCMConnector() {
        super();
        getObjectUserNameMap = null;
        getObjectManagerNameMap = null;
    }

    /**
     * Sets the operation for log context, then runs checkServerAlive; the log context is cleared
     * in the finally block whether the check passes or fails.
     */
    @Override
    public void testConnection() {
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
        try {
            LoggingUtil.debug(CLASS, "Checking server health.", null);
            checkServerAlive();
            LoggingUtil.debug(CLASS, "Test connection succeeded.", null);
        } catch (final Exception e) {
            LoggingUtil.error(CLASS, "Test connection failed.", null, e);
            // For SDK exceptions the cause, not the wrapper, goes to handleConnectorException; if
            // that call returns normally, the generic ConnectorException below is thrown for every
            // failure type.
            if (e instanceof WebServicesSdkException)
                OracleFusionHCMUtil.handleConnectorException(e.getCause());
            throw new ConnectorException(e.getMessage(), e);
        } finally {
            LoggerUtil.clearMDCData();
        }
    }

    /**
     * Builds only the connection fields rather than calling getConfiguration, so no schema or
     * attribute mappings are needed to probe the server. Success means processEndpoint finished
     * without throwing; the response itself is discarded.
     */
    protected void checkServerAlive() throws Exception {
        LoggingUtil.entering(CLASS, "checkServerAlive", null);
        Map attributes = new HashMap();
        attributes.put("url", getRequiredString("url"));
        attributes.put("username", getRequiredString("username"));
        attributes.put("password", getRequiredString("password"));
        attributes.put("authenticationType", "Basic");
        //Check whether the connector is configured to use workers api in application
        useWorkersApi = config.getBoolean("useWorkersApi");
        LoggingUtil.debug(CLASS, "Performing test Connection with useWorkersApi flag : {0} ", new Object[] {
                useWorkersApi
        });
        // Both probes request a single field of a single record (limit=1), so the check costs one
        // small response from whichever API the connector is set to use.
        if (useWorkersApi)
            attributes.put("contextUrl", "/hcmRestApi/resources/latest/workers?fields=PersonId&onlyData=true&limit=1");
        else
            attributes.put("contextUrl",
                    "/hcmRestApi/resources/latest/emps?fields=DisplayName&onlyData=true&limit=1");
        EndpointConfig tcEndpoint;
        try {
            // customTimeOut falls back to 0 when unset; how 0 is treated is decided inside
            // createTestConnectionEndpointConfig.
            tcEndpoint = OracleFusionHCMUtil.createTestConnectionEndpointConfig(attributes,
                    getInt("customTimeOut", 0));
        } catch (IOException e) {
            LoggingUtil.error(CLASS, "Error while creating test connection endpoint.", null, e);
            throw e;
        }

        try {
            LoggingUtil.debug(CLASS, "Processing test connection endpoint", null);
            // try-with-resources closes the mediator on success and on failure; the returned list
            // is not needed.
            try (ExecutionMediator executionMediator = new ExecutionMediator(attributes)) {
                executionMediator.processEndpoint(tcEndpoint, null, null);
            }
            LoggingUtil.debug(CLASS, "Test connection endpoint processing complete.", null);
        } catch (WebServicesSdkException | CloneNotSupportedException e) {
            LoggingUtil.error(CLASS, "Error while processing test connection endpoint.", null, e);
            throw e;
        }
    }

    /**
     * Uses the workers path through getObjectWorkers when useWorkersApi is set; otherwise fetches
     * the person from the people API, throws ObjectNotFoundException when nothing comes back, sets
     * status and future details, converts values and overlays sub-resource values.
     */
    @Override
    public Map<String, Object> read(String id) throws ConnectorException, ObjectNotFoundException,
            UnsupportedOperationException {
        LoggerUtil.setNativeIdentity(id);
        LoggerUtil.setObjectType("account");
        Map<String, Object> object = null;
        // Local value shadows the useWorkersApi field and leaves it unchanged.
        final boolean useWorkersApi = config.getBoolean("useWorkersApi");
        if (useWorkersApi) {
            LoggingUtil.debug(CLASS, "Performing Workers getObject operation for id {0}", new Object[] {
                    id
            });
            object = getObjectWorkers(id);
        } else {
            try {
                LoggingUtil.debug(CLASS, "Performing getObject operation for id {0}", new Object[] {
                        id
                });
                List<Resource> listResources = Collections.emptyList();
                Map attributes = getConfiguration();
                Map attributemapping = (Map) attributes.get("attributeMappings");
                List<String> attrList = (List<String>) attributes.get("accountSchemaAttributeNames");
                // Two temporary mappings pull the listed fields of every assignment and all work
                // relationships into the resource under fixed names for the helper calls that
                // follow; both are removed before the account is returned.
                attributemapping.put("TEMP_ATTR_ASSIGNMENTS",
                        "assignments[*]['EffectiveStartDate', 'ActionCode', 'ManagerType', 'AssignmentStatus', 'DepartmentId', 'PositionId', 'EffectiveEndDate', 'ManagerId', 'AssignmentName', 'LocationId', 'ActualTerminationDate', 'JobId', 'BusinessUnitId', 'WorkerCategory']");
                attributemapping.put("TEMP_WORKERS_ATTR_ASSIGNMENTS", "workRelationships[*]");
                // The temporary names are appended to the requested attribute list as well as the
                // mapping, so both places refer to them.
                attrList.add("TEMP_ATTR_ASSIGNMENTS");
                attrList.add("TEMP_WORKERS_ATTR_ASSIGNMENTS");
                attributes.put("attributeMappings", attributemapping);
                attributes.put("accountSchemaAttributeNames", attrList);
                EndpointConfig getObjectConfig = OracleFusionHCMUtil.createGetObjectEndpointConfig(
                        attributes, id, getInt("customTimeOut", 0));
                try (ExecutionMediator executionMediator = new ExecutionMediator(attributes)) {
                    listResources = executionMediator.processEndpoint(
                            getObjectConfig, null, null);
                }
                // Computed before the empty-result check, so it is refreshed even when the person
                // is not found.
                configuredSubResourcesAttribute = OracleFusionHCMUtil.containsSubResourceAttribute(
                        config.getSchemas(), useWorkersApi);
                // An empty response is the only case reported as ObjectNotFoundException; any
                // other failure takes the generic catch below.
                if (Util.isEmpty(listResources))
                    throw new ObjectNotFoundException(id);
                userNameAndSubResources = new HashMap();
                // Runs only when the schemas configure sub-resource attributes; it scans every
                // returned resource and gets a new getConfiguration map, which lacks the temporary
                // assignment mappings added above.
                if (!Util.isEmpty(configuredSubResourcesAttribute))
                    OracleFusionHCMUtil.getSubResourceAttributes(listResources.iterator(),
                            getConfiguration(), userNameAndSubResources);
                // Only the first resource becomes the account; any further resources are used only
                // by the sub-resource lookup above.
                object = (Map) listResources.get(0);
                // Status is derived before conversion, because convertDoubletoBigdecimal replaces
                // every value with Util.otos of it and the status helpers then see the raw values.
                updateStatusAndFutureDetails(object);
                convertDoubletoBigdecimal(object);
                // The lookup key is this account's PERSON_NUMBER value, matching how
                // userNameAndSubResources was keyed.
                Resource subResource = userNameAndSubResources.get(object.get("PERSON_NUMBER"));
                if (subResource != null)
                    for (String subAttribute : configuredSubResourcesAttribute) {
                        // Null values and those Util.isNothing rejects are skipped, so they never
                        // overwrite a value the account already holds.
                        if (subResource.get(subAttribute) != null
                                && !Util.isNothing(subResource.get(subAttribute).toString()))
                            object.put(subAttribute, subResource.get(subAttribute));
                    }
                // The temporary assignment attributes are dropped so they are not returned with the
                // account.
                object.remove("TEMP_ATTR_ASSIGNMENTS");
                object.remove("TEMP_WORKERS_ATTR_ASSIGNMENTS");
                LoggingUtil.debug(CLASS, "Found object for person {0} : ", new Object[] {
                        id, object
                });
            } catch (ObjectNotFoundException oe) {
                LoggingUtil.error(CLASS,
                        "No person record associated with person : {0} with exception : {1}", new Object[] {
                                id, oe
                        });
                throw oe;
            } catch (Exception e) {
                LoggingUtil.error(CLASS, "Error while performing get Object for person {0} ", new Object[] {
                        id
                }, e);
                OracleFusionHCMUtil.handleConnectorException(e);
            } finally {
                LoggerUtil.unsetNativeIdentity();
            }
        }
        return object;
    }

    /**
     * Tests run in order, so a person who counts as terminated takes the first branch even if a
     * later test would also match. Terminated: disabled, assignments untouched. Future hire:
     * values copied from the latest assignment, disabled, FUTURE_ACTION HIRE dated HIRE_DATE.
     * Future termination: active assignment values, enabled, FUTURE_ACTION TERMINATION dated
     * TERMINATION_DATE. Otherwise: active assignment values, enabled.
     */
    private void updateStatusAndFutureDetails(Map<String, Object> object) throws ParseException {
        if (OracleFusionHCMUtil.isPersonTerminated(object)) {
            object.put("*disabled*", Boolean.valueOf(true));
        } else if (OracleFusionHCMUtil.isPersonFutureHire(object)) {
            OracleFusionHCMUtil.setLatestAssignmentValuesForFutureWorker(object);
            object.put("*disabled*", Boolean.valueOf(true));
            object.put("FUTURE_ACTION", "HIRE");
            object.put("FUTURE_DATE", object.get("HIRE_DATE"));
        } else if (OracleFusionHCMUtil.isPersonFutureTerminated(object)) {
            OracleFusionHCMUtil.setActiveAssignmentValues(object, false);
            object.put("*disabled*", Boolean.valueOf(false));
            object.put("FUTURE_ACTION", "TERMINATION");
            object.put("FUTURE_DATE", object.get("TERMINATION_DATE"));
        } else {
            OracleFusionHCMUtil.setActiveAssignmentValues(object, false);
            object.put("*disabled*", Boolean.valueOf(false));
        }
    }

    /**
     * Delta aggregation wins over the API choice: it needs deltaAggregation true and a non-empty
     * lastAggregationDate; otherwise the workers iterator is used when useWorkersApi is set, else
     * the people iterator. Each gets a new configuration map, the raw config and this connector.
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException,
            UnsupportedOperationException {
        LoggerUtil.setObjectType("account");
        LoggerUtil.setOperation("Account Aggregation");
        LoggingUtil.debug(CLASS, "Started aggregation ", null);
        Iterator<Map<String, Object>> itr = null;
        try {
            if (config.getBoolean("deltaAggregation")
                    && Util.isNotNullOrEmpty(config.getString("lastAggregationDate")))
                itr = new OracleFusionHCMDeltaIterator(getConfiguration(), config, this);
            else if (config.getBoolean("useWorkersApi"))
                itr = new OracleFusionHCMWorkersIterator(getConfiguration(), config, this);
            else
                itr = new OracleFusionHCMIterator(getConfiguration(), config, this);
        } catch (Exception e) {
            // If handleConnectorException returns instead of throwing, iterate returns null.
            LoggingUtil.error(CLASS, "Erorr while aggregating workers : ", null, e);
            OracleFusionHCMUtil.handleConnectorException(e);
        }
        return itr;
    }

    /**
     * Workers updates go through updateWorker; on the people path five item names map to API field
     * names and go in one standard request. Names ending "__c" in any case are custom attributes,
     * sent first in a separate request, and all other names are dropped.
     */
    @Override
    public Result update(String personNumber, List<Item> items) throws ConnectorException,
            ObjectNotFoundException, UnsupportedOperationException {
        LoggerUtil.setOperation(LoggerUtil.opModify);
        LoggerUtil.setNativeIdentity(personNumber);
        LoggingUtil.debug(CLASS, "Started Updating Person with id: {0} ", new Object[] {
                personNumber
        });
        Result result = new Result();
        // Read again from config on every call rather than relying on a value left by
        // testConnection.
        useWorkersApi = config.getBoolean("useWorkersApi");
        if (useWorkersApi) {
            LoggingUtil.info(CLASS, "Updating using workers API ", null);
            updateWorker(personNumber, items, result);
        } else {
            try {
                Map updateAttributesMap = new HashMap();
                Map customUpdateAttributesMap = new HashMap();
                for (Item item : items) {
                    switch (item.getName()) {
                        case "WORK_TELEPHONE":
                            updateAttributesMap.put("WorkPhoneNumber", item.getValue());
                            break;
                        case "WORK_EMAIL":
                            updateAttributesMap.put("WorkEmail", item.getValue());
                            break;
                        case "HOME_TELEPHONE":
                            updateAttributesMap.put("HomePhoneNumber", item.getValue());
                            break;
                        case "WORK_MOBILE":
                            updateAttributesMap.put("WorkMobilePhoneNumber", item.getValue());
                            break;
                        case "USER_NAME":
                            updateAttributesMap.put("UserName", item.getValue());
                            break;
                    }
                    // The suffix test ignores case and the last three characters are removed as
                    // they stand, so "Badge__C" becomes key "Badge".
                    if (item.getName().toLowerCase().endsWith("__c")) {
                        customUpdateAttributesMap.put(item.getName().substring(0,
                                item.getName().length() - 3), item.getValue());
                    }
                }
                    // Custom attributes are sent before the standard request; if that throws, the
                    // standard request is never sent and the result is marked Failed.
                    if (customUpdateAttributesMap.size() > 0) {
                        LoggingUtil.debug(CLASS, "Number of custom attributes to be updated {0}",
                                new Object[] {
                                        Integer.valueOf(customUpdateAttributesMap.size())
                                });
                        updateCustomAttributes(personNumber, customUpdateAttributesMap);
                    }
                    Map configuration = getConfiguration();
                    // The standard request is built and sent even when no item matched a standard
                    // name, with the empty map serialized as its body.
                    final EndpointConfig updateAttributesEndpoint = OracleFusionHCMUtil.createUpdateAttributesEndpointConfig(
                            configuration, personNumber, JsonUtil.toJson(updateAttributesMap),
                            "UPDATE_STANDARD_ATTRIBUTE", getInt("customTimeOut", 0), false);
                    LoggingUtil.debug(CLASS, "Processing Update Attributes endpoint", null);
                    try (ExecutionMediator executionMediator = new ExecutionMediator(configuration)) {
                        executionMediator.processEndpoint(updateAttributesEndpoint, null, null);
                    }
                LoggingUtil.debug(CLASS, "Update Attributes endpoint processing complete.", null);
                // Committed only after both requests completed without throwing.
                result.setStatus(Result.Status.Committed);
            } catch (Exception e) {
                // Status and message are set before handleConnectorException, which may throw; the
                // error log after it runs only if that call returns.
                result.setStatus(Result.Status.Failed);
                result.add(e.getMessage());
                OracleFusionHCMUtil.handleConnectorException(e);
                LoggingUtil.error(CLASS, "Error while updating person {0} ", new Object[] {
                        personNumber
                }, e);
            }
        }
        return result;
    }

    /**
     * Unlike the people path, every item is its own request. Phone and email items carry a type
     * code and value plus two JSONPath expressions: the self link of the existing child with that
     * type code and the collection link of phones or emails. USER_NAME uses the standard endpoint
     * builder with its last flag set to true.
     */
    private void updateWorker(String personNumber, List<Item> items, Result result) {
        try {
            Map customUpdateAttributesMap = new HashMap();
            // Declared outside the loop, so an item whose name matches no case and has no "__c"
            // suffix keeps the paths set by the previous item.
            String updateAttributeSelfLinkPath = null;
            String createAttributeSelfLinkPath = null;
            for (final Item item : items) {
                Map updateAttributesMap = new HashMap();
                switch (item.getName()) {
                    case "WORK_TELEPHONE":
                        updateAttributesMap.put("PhoneType", "W1");
                        updateAttributesMap.put("PhoneNumber", item.getValue());
                        updateAttributeSelfLinkPath = "phones[?(@.PhoneType=='W1')].links[0].href";
                        createAttributeSelfLinkPath = "links[?(@.name=='phones')].href";
                        break;
                    case "HOME_TELEPHONE":
                        updateAttributesMap.put("PhoneType", "H1");
                        updateAttributesMap.put("PhoneNumber", item.getValue());
                        updateAttributeSelfLinkPath = "phones[?(@.PhoneType=='H1')].links[0].href";
                        createAttributeSelfLinkPath = "links[?(@.name=='phones')].href";
                        break;
                    case "WORK_MOBILE":
                        updateAttributesMap.put("PhoneType", "WM");
                        updateAttributesMap.put("PhoneNumber", item.getValue());
                        updateAttributeSelfLinkPath = "phones[?(@.PhoneType=='WM')].links[0].href";
                        createAttributeSelfLinkPath = "links[?(@.name=='phones')].href";
                        break;
                    case "WORK_EMAIL":
                        updateAttributesMap.put("EmailType", "W1");
                        updateAttributesMap.put("EmailAddress", item.getValue());
                        updateAttributeSelfLinkPath = "emails[?(@.EmailType=='W1')].links[0].href";
                        createAttributeSelfLinkPath = "links[?(@.name=='emails')].href";
                        break;
                    case "USER_NAME":
                        updateAttributesMap.put("Username", item.getValue());
                        break;
                }
                // A custom attribute goes in this item's own body and targets the first workersDFF
                // record's self link, with no collection path.
                if (item.getName().toLowerCase().endsWith("__c")) {
                    String attributeName = item.getName().substring(0, item.getName().length() - 3);
                    customUpdateAttributesMap.put(attributeName, item.getValue());
                    updateAttributesMap.put(attributeName, item.getValue());
                    updateAttributeSelfLinkPath = "workersDFF[0].links[0].href";
                    createAttributeSelfLinkPath = null;
                }
                // The configuration map is rebuilt for every item.
                Map configuration = getConfiguration();
                EndpointConfig updateAttributesEndpoint = null;
                if (item.getName().equals("USER_NAME"))
                    updateAttributesEndpoint = OracleFusionHCMUtil.createUpdateAttributesEndpointConfig(
                            configuration, personNumber, JsonUtil.toJson(updateAttributesMap),
                            "UPDATE_STANDARD_ATTRIBUTE", getInt("customTimeOut", 0), true);
                else
                    updateAttributesEndpoint = OracleFusionHCMUtil.createUpdateAttributesEndpointConfigForWorkers(
                            configuration, personNumber, JsonUtil.toJson(updateAttributesMap),
                            "UPDATE_STANDARD_ATTRIBUTE", getInt("customTimeOut", 0),
                            updateAttributeSelfLinkPath, createAttributeSelfLinkPath);
                LoggingUtil.debug(CLASS, "Processing Update Attributes endpoint", null);
                // An exception stops the loop, so items already sent stay applied, later items are
                // not sent and the whole result is marked Failed.
                try (ExecutionMediator executionMediator = new ExecutionMediator(configuration)) {
                    executionMediator.processEndpoint(updateAttributesEndpoint, null, null);
                }
            }
            LoggingUtil.debug(CLASS, "Update Attributes endpoint processing complete.", null);
            result.setStatus(Result.Status.Committed);
        } catch (Exception e) {
            result.setStatus(Result.Status.Failed);
            result.add(e.getMessage());
            OracleFusionHCMUtil.handleConnectorException(e);
            LoggingUtil.error(CLASS, "Error while updating person {0} ", new Object[] {
                    personNumber
            }, e);
        }
    }

    /**
     * Sends all custom attributes together in one UPDATE_CUSTOM_ATTRIBUTE request; errors while
     * building or sending are logged and rethrown to update's catch. The returned Committed result
     * is not used by update.
     */
    private Result updateCustomAttributes(final String personNumber,
            final Map<String, Object> customUpdateAttributesMap) throws Exception {
        LoggingUtil.debug(CLASS, "Updating custom attribute {0} ", new Object[] {
                customUpdateAttributesMap
        });
        Result result = new Result();
        Map configuration = getConfiguration();
        EndpointConfig updateAttributesEndpoint = null;
        try {
            updateAttributesEndpoint = OracleFusionHCMUtil.createUpdateAttributesEndpointConfig(
                    configuration, personNumber, JsonUtil.toJson(customUpdateAttributesMap),
                    "UPDATE_CUSTOM_ATTRIBUTE", getInt("customTimeOut", 0), false);
        } catch (Exception e) {
            LoggingUtil.error(CLASS, "Erorr while creating custom attribute endpoint", null, e);
            throw e;
        }

        LoggingUtil.trace(CLASS, "Processing updatation of custom attributes endpoint", null);
        try (ExecutionMediator executionMediator = new ExecutionMediator(configuration)) {
            executionMediator.processEndpoint(updateAttributesEndpoint, null, null);
        } catch (WebServicesSdkException | CloneNotSupportedException e) {
            LoggingUtil.error(CLASS, "Erorr while Updating custom attribute of person {0}",
                    new Object[] {
                            personNumber
                    }, e);
            throw e;
        }
        LoggingUtil.debug(CLASS, "Custom attributes update operation succeeded for person {0}",
                new Object[] {
                        personNumber
                });
        result.setStatus(Result.Status.Committed);
        return result;
    }

    /**
     * Built-in map from account schema names to JSONPath in the people response. Assignment fields
     * read only assignments with PrimaryWorkRelationFlag true. Custom "__c" attributes map under
     * personDFF[0]; when useWorkersApi is set the workersDFF mappings are added afterwards with
     * the same keys and replace them, so "Badge__c" ends up as "workersDFF[0].Badge".
     */
    private Map<String, String> setSchemaAttributeMapping() {
        Map attributeMapping = new HashMap();
        attributeMapping.put("ADDRESS_LINE_1", "AddressLine1");
        attributeMapping.put("ADDRESS_LINE_2", "AddressLine2");
        attributeMapping.put("ADDRESS_LINE_3", "AddressLine3");
        attributeMapping.put("ASSIGNMENT_ACTION_CODE",
                "assignments[?(@.PrimaryWorkRelationFlag==true)].ActionCode");
        attributeMapping.put("ASSIGNMENT_BUSINESS_UNIT_ID",
                "assignments[?(@.PrimaryWorkRelationFlag==true)].BusinessUnitId");
        attributeMapping.put("ASSIGNMENT_DEPARTMENT_ID",
                "assignments[?(@.PrimaryWorkRelationFlag==true)].DepartmentId");
        attributeMapping.put("ASSIGNMENT_EFFECTIVE_END_DATE",
                "assignments[?(@.PrimaryWorkRelationFlag==true)].EffectiveEndDate");
        attributeMapping.put("ASSIGNMENT_EFFECTIVE_START_DATE",
                "assignments[?(@.PrimaryWorkRelationFlag==true)].EffectiveStartDate");
        attributeMapping.put("ASSIGNMENT_JOB_ID", "assignments[?(@.PrimaryWorkRelationFlag==true)].JobId");
        attributeMapping.put("ASSIGNMENT_LOCATION_ID",
                "assignments[?(@.PrimaryWorkRelationFlag==true)].LocationId");
        attributeMapping.put("ASSIGNMENT_MANAGER_ID",
                "assignments[?(@.PrimaryWorkRelationFlag==true)].ManagerId");
        attributeMapping.put("ASSIGNMENT_MANAGER_TYPE",
                "assignments[?(@.PrimaryWorkRelationFlag==true)].ManagerType");
        attributeMapping.put("ASSIGNMENT_NAME",
                "assignments[?(@.PrimaryWorkRelationFlag==true)].AssignmentName");
        attributeMapping.put("ASSIGNMENT_POSITION_ID",
                "assignments[?(@.PrimaryWorkRelationFlag==true)].PositionId");
        attributeMapping.put("ASSIGNMENT_STATUS",
                "assignments[?(@.PrimaryWorkRelationFlag==true)].AssignmentStatus");
        attributeMapping.put("ASSIGNMENT_TERMINATION_DATE",
                "assignments[?(@.PrimaryWorkRelationFlag==true)].ActualTerminationDate");
        attributeMapping.put("ASSIGNMENT_WORKER_CATEGORY",
                "assignments[?(@.PrimaryWorkRelationFlag==true)].WorkerCategory");
        attributeMapping.put("CITY", "City");
        attributeMapping.put("COUNTRY", "Country");
        attributeMapping.put("DISPLAY_NAME", "DisplayName");
        attributeMapping.put("FIRST_NAME", "FirstName");
        attributeMapping.put("HIRE_DATE", "HireDate");
        attributeMapping.put("HOME_EMAIL", "HomeEmail");
        attributeMapping.put("HOME_TELEPHONE", "HomePhoneNumber");
        attributeMapping.put("LAST_NAME", "LastName");
        attributeMapping.put("LEGAL_ENTITY_ID", "LegalEntityId");
        attributeMapping.put("NATIONAL_ID", "NationalId");
        attributeMapping.put("NATIONAL_ID_TYPE", "NationalIdType");
        attributeMapping.put("PERSON_NUMBER", "PersonNumber");
        attributeMapping.put("REGION", "Region");
        attributeMapping.put("TERMINATION_DATE", "TerminationDate");
        attributeMapping.put("USER_NAME", "UserName");
        attributeMapping.put("WORK_EMAIL", "WorkEmail");
        attributeMapping.put("WORK_TELEPHONE", "WorkPhoneNumber");
        attributeMapping.put("WORKER_TYPE", "WorkerType");
        attributeMapping.putAll(prepareCustomAttributeMappings(schema.getAttributes()));
        if (Util.otob(config.getAttribute("useWorkersApi")))
            attributeMapping.putAll(prepareWorkersCustomAttributeMappings(schema.getAttributes()));
        return attributeMapping;
    }

    /**
     * Keeps non-empty schema names ending in "__c" in any case and maps each to its name minus the
     * last three characters under personDFF[0]; for example "CostCenter__c" maps to
     * "personDFF[0].CostCenter". Duplicate names map to the same path.
     */
    public static Map<String, String> prepareCustomAttributeMappings(List<Schema.Attribute> schemaAttributes) {
        List<String> copyOfAttributes = new ArrayList<>();
        for (int i = 0; i < schemaAttributes.size(); i++)
            copyOfAttributes.add(schemaAttributes.get(i).getName());
        String prePath = "personDFF[0].";
        Map<String, String> customAttributeMapping = new HashMap<>();

        copyOfAttributes.stream().filter(entry -> (!entry.isEmpty() && entry.toLowerCase().endsWith("__c")))
                .forEach(entry -> {
                    String path = entry.substring(0, entry.length() - 3);
                    customAttributeMapping.put(entry, String.valueOf(prePath) + path);
                });
        return customAttributeMapping;
    }

    /**
     * Same rule as prepareCustomAttributeMappings with the workersDFF[0] prefix, so
     * "CostCenter__c" maps to "workersDFF[0].CostCenter".
     */
    public static Map<String, String> prepareWorkersCustomAttributeMappings(List<Schema.Attribute> schemaAttributes) {
        List<String> copyOfAttributes = new ArrayList<>();
        schemaAttributes.stream().forEach(p -> copyOfAttributes.add(p.getName()));
        String prePath = "workersDFF[0].";
        Map<String, String> customAttributeMapping = new HashMap<>();

        copyOfAttributes.stream().filter(entry -> (!entry.isEmpty() && entry.toLowerCase().endsWith("__c")))
                .forEach(entry -> {
                    String path = entry.substring(0, entry.length() - 3);
                    customAttributeMapping.put(entry, String.valueOf(prePath) + path);
                });
        return customAttributeMapping;
    }

    /**
     * Mapping precedence: built-in and custom mappings first, then application mappings after
     * quote decoding, which replace any key they share. The attributeMappings map is new on each
     * call, so additions made by read stay in that call's copy.
     */
    private Map<String, Object> getConfiguration() {
        Map attributes = new HashMap();
        Map jsonPathAttributeMapping = new HashMap();
        jsonPathAttributeMapping.putAll(setSchemaAttributeMapping());
        Map jsonMappingFromApp = (Map) config.getAttribute("attributeMappings");
        // Decoding happens in place, so the mapping map returned by config.getAttribute is
        // modified as well as merged here.
        Map updatedJsonMappingFromApp = updateAttributeMapping(jsonMappingFromApp);
        if (!Util.isEmpty(updatedJsonMappingFromApp))
            jsonPathAttributeMapping.putAll(updatedJsonMappingFromApp);
        attributes.put("attributeMappings", jsonPathAttributeMapping);
        attributes.put("successCodes", config.getAttribute("successCodes"));
        attributes.put("possibleHttpErrorCodes", config.getAttribute("possibleHttpErrorCodes"));
        attributes.put("possibleHttpErrorMessages", config.getAttribute("possibleHttpErrorMessages"));
        attributes.put("url", getRequiredString("url"));
        attributes.put("username", getRequiredString("username"));
        attributes.put("password", getRequiredString("password"));
        attributes.put("authenticationType", "Basic");
        attributes.put("rootPath", config.getAttribute("rootPath"));
        attributes.put("pageSize", config.getAttribute("pageSize"));
        attributes.put("pastTerminationOffset", config.getAttribute("pastTerminationOffset"));
        attributes.put("effectiveDateOffset", config.getAttribute("effectiveDateOffset"));
        attributes.put("aggregatedTerminatedWorkers", config.getAttribute("aggregatedTerminatedWorkers"));
        attributes.put("useWorkersApi", config.getAttribute("useWorkersApi"));
        attributes.put("aggregatePendingAndNonWorkers", config.getAttribute("aggregatePendingAndNonWorkers"));
        // Names of the account schema attributes to request.
        attributes.put("accountSchemaAttributeNames", config.getSchema("account").getAttributeNames());
        attributes.put("lastAggregationDate", config.getAttribute("lastAggregationDate"));
        attributes.put("isDevelopmentMode", config.getAttribute("isDevelopmentMode"));
        return attributes;
    }

    /**
     * Decodes escaped single quotes in app-supplied JSON paths in place and returns the same map
     * instance. The double-escaped form is checked first, so "a==&amp;#39;x&amp;#39;" and
     * "a==&#39;x&#39;" both become "a=='x'". Replacing the value of an existing key is not a
     * structural change, so putting during iteration raises no ConcurrentModificationException.
     */
    public Map<String, String> updateAttributeMapping(Map<String, String> attributeMapping) {
        // Values are cast to String, so a mapping value of any other type throws
        // ClassCastException.
        for (Iterator iterator = attributeMapping.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String encodedStr1 = ((String) entry.getValue()).replace("&amp;#39;",
                    "'");
            String encodedStr2 = ((String) entry.getValue()).replace("&#39;",
                    "'");
            // Only one form is replaced per value: "a==&amp;#39;x&#39;" becomes "a=='x&#39;",
            // because the double-escaped form is checked first and wins.
            if (((String) entry.getValue()).contains("&amp;#39;"))
                attributeMapping.put((String) entry.getKey(), encodedStr1);
            else if (((String) entry.getValue()).contains("&#39;"))
                attributeMapping.put((String) entry.getKey(), encodedStr2);
        }

        return attributeMapping;
    }

    /**
     * Workers counterpart of read: updateMapping adjusts the configuration for the workers
     * response, then the record is checked against the account schema and its work relationships
     * and assignments are sorted instead of deriving status; temporary keys are removed before
     * returning.
     */
    public Map<String, Object> getObjectWorkers(String id) throws ConnectorException,
            ObjectNotFoundException, UnsupportedOperationException {
        Map object = null;
        try {
            Map attributes = getConfiguration();
            OracleFusionHCMUtil.updateMapping(attributes);
            EndpointConfig getObjectWorkersConfig = OracleFusionHCMUtil.createWorkersGetObjectEndpointConfig(
                    attributes, id, getInt("customTimeOut", 0));
            List<Resource> listResources = Collections.emptyList();
            try (ExecutionMediator executionMediator = new ExecutionMediator(attributes)) {
                listResources = executionMediator.processEndpoint(
                        getObjectWorkersConfig, null, null);
            }
            // Reads the setting from config directly rather than from the useWorkersApi field.
            configuredSubResourcesAttribute = OracleFusionHCMUtil.containsSubResourceAttribute(
                    config.getSchemas(), config.getBoolean("useWorkersApi"));
            userNameAndSubResources = new HashMap();
            if (!Util.isEmpty(configuredSubResourcesAttribute))
                OracleFusionHCMUtil.getSubResourceAttributes(listResources.iterator(), attributes,
                        userNameAndSubResources);
            // Checked after the sub-resource scan, which finds nothing to do when the list is
            // empty.
            if (Util.isEmpty(listResources))
                throw new ObjectNotFoundException(id);
            object = (Map) listResources.get(0);
            OracleFusionHCMUtil.checkROWithAccountSchema(object, attributes);
            OracleFusionHCMUtil.sortWorkRelationshipAndAssignment(object);
            convertDoubletoBigdecimal(object);
            Resource subResource = userNameAndSubResources.get(object.get("PERSON_NUMBER"));
            if (subResource != null)
                for (String subAttribute : configuredSubResourcesAttribute) {
                    if (subResource.get(subAttribute) != null
                            && !Util.isNothing(subResource.get(subAttribute).toString()))
                        object.put(subAttribute, subResource.get(subAttribute));
                }
            object.remove("TEMP_ATTR_ASSIGNMENTS");
            object.remove("TEMP_WORKERS_ATTR_ASSIGNMENTS");
            // TEMP_PERSON_ID is also removed here, unlike on the people path.
            object.remove("TEMP_PERSON_ID");
            LoggingUtil.debug(CLASS, "Found object for person {0} : ", new Object[] {
                    id, object
            });
        } catch (ObjectNotFoundException oe) {
            LoggingUtil.error(CLASS,
                    "No person record associated with person : {0} with exception : {1}", new Object[] {
                            id, oe
                    });
            throw oe;
        } catch (Exception e) {
            LoggingUtil.error(CLASS, "Error while performing get Object for person {0} ", new Object[] {
                    id
            }, e);
            OracleFusionHCMUtil.handleConnectorException(e);
        }
        return object;
    }

    /**
     * Inside list values each Double becomes a plain decimal string with trailing zeros removed,
     * so 5.0 gives "5" and 1.0E7 gives "10000000"; other elements are kept. Every value, list or
     * not, is then replaced by Util.otos of it.
     */
    private void convertDoubletoBigdecimal(Map<String, Object> object) {
        object.entrySet().forEach(entry -> {
            Object value = entry.getValue();
            if (value != null && value instanceof List) {
                List newValueList = new ArrayList();
                for (Object innerValue : (List) value) {
                    if (innerValue instanceof Double)
                        newValueList.add(BigDecimal.valueOf(((Double) innerValue).doubleValue()).stripTrailingZeros().toPlainString());
                    else
                        newValueList.add(innerValue);

                }
                value = newValueList;
            }
            // Replacing an entry's value is not a structural change, so doing it during the
            // forEach raises no ConcurrentModificationException.
            entry.setValue(Util.otos(value));
        });
    }
}
