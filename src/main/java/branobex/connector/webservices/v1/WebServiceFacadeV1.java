/*
 * Carries out connector operations (test connection, read one object, aggregate, provision
 * accounts, authenticate) by choosing an operation name, building a data map of the identity and
 * attribute values, and passing that operation's end points to a RequestOrchestrator. A response
 * that is a map, or a list of maps, becomes ResourceObjects through the connector and the schema
 * of the object type. Aggregation repeats the request page by page and reads every page before it
 * returns the iterator. Provisioning handles each account request of the plan in turn and records
 * failures in the result instead of throwing them. cleanup clears the paging state that
 * aggregation leaves behind.
 */
package branobex.connector.webservices.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.AuthenticationFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ExpiredPasswordException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.connector.webservices.EndPoint;
import branobex.connector.webservices.WebServiceFacade;
import branobex.connector.webservices.WebServicesConnector;
import branobex.connector.webservices.paging.PaginationInfo;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

/**
 * The first version of the Web Services facade: every operation runs the end points configured
 * for it ("connectionParameters") through the {@link RequestOrchestrator}, in sequence order.
 * Aggregations are paged: the orchestrator leaves the paging state of the last page in
 * {@link #paginationInfo}, and the next page is requested until the paging steps terminate.
 */
public class WebServiceFacadeV1 extends WebServiceFacade {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WebServiceFacadeV1.class);

    /** Paging state shared with the orchestrator; null when the last request was not paged. */
    PaginationInfo paginationInfo;

    public WebServiceFacadeV1(WebServicesConnector connector) {
        this.connector = connector;
    }

    /**
     * A new orchestrator is built on each call, bound to this facade, the application and the
     * plan, which is null for every operation except provisioning.
     */
    private RequestOrchestrator orchestrator(ProvisioningPlan plan) throws ConnectorException {
        return new RequestOrchestrator(this, connector.getApplication(), plan);
    }

    @Override
    public void testConnection() throws ConnectorException {
        Map<Integer, EndPoint> endPoints = getSortedEndPointsByOperation("Test Connection", true);
        // The data map is empty and the response is discarded, so the test passes unless the
        // orchestrator throws.
        orchestrator(null).executeAllRequests(endPoints, "Test Connection", new HashMap<>());
    }

    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {
        // The operation name comes from the object type, for example "role" gives "Get
        // Object-role".
        String operationType = "account".equals(objectType) ? "Get Object"
                : "group".equals(objectType) ? "Get Object-Group" : "Get Object-" + objectType;
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("nativeIdentity", identity);
        // The options go in after nativeIdentity, so an option named "nativeIdentity" replaces the
        // identity.
        if (options != null) {
            dataMap.putAll(options);
        }
        Schema schema = connector.getSchema(objectType);
        Map<Integer, EndPoint> endPoints = getSortedEndPointsByOperation(operationType, true);
        Object response;
        try {
            response = orchestrator(null).executeAllRequests(endPoints, operationType, dataMap);
        } catch (ConnectorException e) {
            // Only errors that checkObjectNotFoundException recognizes become
            // ObjectNotFoundException, with the original kept as the cause; any other error is
            // rethrown unchanged.
            if (checkObjectNotFoundException(e)) {
                throw new ObjectNotFoundException(e.getMessage(), e);
            }
            throw e;
        }
        Map<String, Object> map = toMap(response);
        // A null response, or an empty map or list, is reported as not found.
        if (Util.isEmpty(map)) {
            throw new ObjectNotFoundException("Object not found: " + identity);
        }
        return connector.defaultTransformObject(schema, map);
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> ops)
            throws ConnectorException, SchemaNotDefinedException {
        // Any type other than account or group is appended to the name, for example "role" gives
        // "Group Aggregation-role".
        String operationType = "account".equals(objectType) ? "Account Aggregation"
                : "group".equals(objectType) ? "Group Aggregation" : "Group Aggregation-" + objectType;
        Schema schema = connector.getSchema(objectType);
        Map<Integer, EndPoint> endPoints = getSortedEndPointsByOperation(operationType, true);
        // The same orchestrator handles every page of this aggregation.
        RequestOrchestrator orchestrator = orchestrator(null);
        List<ResourceObject> objects = new ArrayList<>();
        // The paging state is reset so that state left by an earlier call cannot drive this loop;
        // if it is still null after the first page, the loop runs only once.
        paginationInfo = null;
        do {
            Object page = orchestrator.executeAllRequests(endPoints, operationType, new HashMap<>());
            // A response that is not a list adds nothing for that page, and each element of a list
            // is cast to a map.
            if (page instanceof List) {
                for (Object o : (List<?>) page) {
                    objects.add(connector.defaultTransformObject(schema, (Map<String, Object>) o));
                }
            }
        } while (paginationInfo != null && !paginationInfo.isTerminate());
        // Every object is already in memory, so close has nothing to release.
        Iterator<ResourceObject> it = objects.iterator();
        return new CloseableIterator<ResourceObject>() {
            public boolean hasNext() { return it.hasNext(); }
            public ResourceObject next() { return it.next(); }
            public void close() { }
        };
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        ProvisioningResult result = new ProvisioningResult();
        // The status starts as committed and becomes failed when any request fails, while the
        // remaining requests still run.
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        RequestOrchestrator orchestrator = orchestrator(plan);
        // Only the plan's account requests are handled.
        for (AbstractRequest request : plan.getAccountRequests()) {
            String identity = request.getNativeIdentity();
            ProvisioningPlan.ObjectOperation op = request.getOp();
            try {
                if (op == ProvisioningPlan.ObjectOperation.Create) {
                    Map<String, Object> dataMap = dataMap(identity, request.getAttributeRequests());
                    Object response = run(orchestrator, "Create Account", dataMap);
                    Map<String, Object> created = toMap(response);
                    // A created object is attached only when the create response holds a map.
                    if (!Util.isEmpty(created)) {
                        result.setObject(connector.defaultTransformObject(connector.getSchema("account"), created));
                    }
                } else if (op == ProvisioningPlan.ObjectOperation.Delete) {
                    run(orchestrator, "Delete Account", dataMap(identity, null));
                } else if (op == ProvisioningPlan.ObjectOperation.Enable) {
                    run(orchestrator, "Enable Account", dataMap(identity, null));
                } else if (op == ProvisioningPlan.ObjectOperation.Disable) {
                    run(orchestrator, "Disable Account", dataMap(identity, null));
                } else if (op == ProvisioningPlan.ObjectOperation.Unlock) {
                    run(orchestrator, "Unlock Account", dataMap(identity, null));
                } else if (request.getAttributeRequests() != null) {
                    // Attribute requests are grouped by the operation they map to, in plan order.
                    Map<String, List<AttributeRequest>> byOperation = new LinkedHashMap<>();
                    for (AttributeRequest attrReq : request.getAttributeRequests()) {
                        // Attribute requests are grouped under the operation name they map to.
                        byOperation.computeIfAbsent(getConnectorOperationFromAttributeRequest(attrReq),
                                k -> new ArrayList<>()).add(attrReq);
                    }
                    for (Map.Entry<String, List<AttributeRequest>> e : byOperation.entrySet()) {
                        // Update and password operations send every attribute of their group in
                        // one data map and one call.
                        if (e.getKey().startsWith("Update Account") || e.getKey().startsWith("Change Password")) {
                            run(orchestrator, e.getKey(), dataMap(identity, e.getValue()));
                        } else {
                            // One request per entitlement value.
                            for (AttributeRequest attrReq : e.getValue()) {
                                // asList wraps a single value and keeps the elements of a list, so
                                // values [a, b] produce two calls, each sending nativeIdentity and
                                // the attribute name mapped to a single value.
                                for (Object value : Util.asList(attrReq.getValue())) {
                                    Map<String, Object> dataMap = dataMap(identity, null);
                                    dataMap.put(attrReq.getName(), value);
                                    run(orchestrator, e.getKey(), dataMap);
                                }
                            }
                        }
                    }
                }
            } catch (ConnectorException e) {
                // The error is logged and recorded, and the loop moves on to the next account
                // request.
                LOGGER.error(() -> "Provisioning failed for " + identity + ": " + e.getMessage());
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError(e.getMessage());
            }
        }
        return result;
    }

    private Object run(RequestOrchestrator orchestrator, String operationType, Map<String, Object> dataMap)
            throws ConnectorException {
        // The end points are looked up again on every call, by operation name.
        return orchestrator.executeAllRequests(getSortedEndPointsByOperation(operationType, true), operationType, dataMap);
    }

    private static Map<String, Object> dataMap(String identity, List<AttributeRequest> attributeRequests) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("nativeIdentity", identity);
        if (attributeRequests != null) {
            for (AttributeRequest attrReq : attributeRequests) {
                // Entries with a null name or value are left out, and a later request with the
                // same name overwrites an earlier one.
                if (attrReq.getName() != null && attrReq.getValue() != null) {
                    dataMap.put(attrReq.getName(), attrReq.getValue());
                }
            }
        }
        return dataMap;
    }

    private static Map<String, Object> toMap(Object response) {
        // Only a map, or the first element of a non-empty list, is returned; any further list
        // elements are ignored, and any other response gives null.
        if (response instanceof Map) {
            return (Map<String, Object>) response;
        }
        if (response instanceof List && !((List<?>) response).isEmpty()) {
            return (Map<String, Object>) ((List<?>) response).get(0);
        }
        return null;
    }

    @Override
    public ResourceObject authenticate(String user, String password) throws ConnectorException,
            ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("username", user);
        dataMap.put("password", password);
        Map<Integer, EndPoint> endPoints = getSortedEndPointsByOperation("Pass-through Authentication", true);
        // Unlike the other calls, this orchestrator is also given the operation name when it is
        // built.
        Object response = new RequestOrchestrator(this, connector.getApplication(), null, "Pass-through Authentication")
                .executeAllRequests(endPoints, "Pass-through Authentication", dataMap);
        Map<String, Object> map = toMap(response);
        // An empty or null response is reported as a failed authentication, while errors thrown by
        // the orchestrator propagate unchanged.
        if (Util.isEmpty(map)) {
            throw new AuthenticationFailedException("Authentication failed for " + user);
        }
        return connector.defaultTransformObject(connector.getSchema("account"), map);
    }

    @Override
    public void cleanup() {
        paginationInfo = null;
    }
}
