package branobex.connector.webservices.v2;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.webservices.WebServiceFacade;
import branobex.connector.webservices.WebServicesConnector;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;

public class WebServiceFacadeV2 extends WebServiceFacade {

    private static final ConnectorLogger LOGGER;
    private List<EndpointConfig> endpoints;
    private RequestOrchestratorV2 requestOrchestratorV2;
    private boolean partitionInContext;

    // This map will be updated with the connector state
    private final Map<String, Object> connectorStateToUpdate;

    // Class to iterate through the responses.
    protected class WebServiceIterator extends AbstractObjectIterator<ResourceObject> {

        private Iterator<Map<String, Object>> restIterator = null;
        private Map<String, Object> restobj = null;
        private boolean firstRun = true;
        private boolean enableHasMore;
        private List<EndpointConfig> endPoints;
        private Iterator<EndpointConfig> epIterator;
        private EndpointConfig currentEp;

        public WebServiceIterator(Schema schema) {
            super(schema);
            // Read once per iterator, so a later change to the attribute does not affect this
            // iteration.
            this.enableHasMore = connector.getBooleanAttribute("enableHasMore");
        }

        public Iterator<Map<String, Object>> getIterator() throws ConnectorException {
            // The first call takes the first endpoint. Later calls move to the next endpoint only
            // once the paging processor says terminate; otherwise the same endpoint is requested
            // again for its next page.
            if (currentEp == null && epIterator.hasNext()) {
                currentEp = epIterator.next();
            } else if (currentEp != null && currentEp.getPagingProcessor().isTerminate()) {
                currentEp = epIterator.hasNext() ? epIterator.next() : null;
            }
            if (currentEp == null) {
                // terminate loop all endpoints have been traversed.
                return null;
            }
            try {
                final List<Resource> resources =
                        requestOrchestratorV2.processEndpoint(currentEp, null, null);
                // On an empty result, restIterator keeps the null set in hasNext(), so null is
                // returned.
                if (!Util.isEmpty(resources)) {
                    // Copy into an ArrayList, because next() calls remove() on this iterator and
                    // an ArrayList iterator supports that.
                    List resourceList = new ArrayList<>();
                    resources.stream().forEach(resource -> resourceList.add(resource));
                    resources.clear();
                    restIterator = resourceList.iterator();
                }
            } catch (Exception e) {
                String msg = getLoggableErrorMessage(null, e);
                LOGGER.error(() -> "Exception occurred for " + getObjectType() + " aggregation: " + msg, e);
                throw new ConnectorException(msg, e);
            }
            return restIterator;
        }

        public boolean hasNext() {
            // Return the same thing next() would give. 
            boolean hasNext = (restIterator != null) && (restIterator.hasNext());

            // If the list is exhausted, try to get another.
            if (!hasNext) {
                restIterator = null;
                Iterator<Map<String, Object>> newRestIterator = null;
                Boolean hasMore = false;
                try {
                    // If has more logic is enabled, keep calling until has more is false.
                    if (enableHasMore) {
                        hasMore = checkHasMore();
                        // Traverse all endpoints like normal endpoint logic.
                        while (firstRun || hasMore || epIterator.hasNext()) {
                            if (firstRun) {
                                firstRun = false;
                                initEndpoints();
                            }
                            newRestIterator = getIterator();
                            if (newRestIterator != null) {
                                break;
                            }
                            hasMore = checkHasMore();
                        }
                    } else {
                        hasMore = checkHasMore();
                        // Traverse all endpoints like normal endpoint logic.
                        if (firstRun || hasMore || epIterator.hasNext()) {
                            if (firstRun) {
                                firstRun = false;
                                initEndpoints();
                            }
                            newRestIterator = getIterator();
                        }
                    }
                    // An iterator with no elements counts as the end, the same as null.
                    hasNext = (newRestIterator != null && newRestIterator.hasNext()) ? true : false;
                } catch (Exception e) {
                    hasNext = false;
                    throw new RuntimeException(e);
                } finally {
                    // Connector state is saved after every fetch attempt, including one that
                    // threw.
                    if (!Util.isEmpty(connectorStateToUpdate)) {
                        connector.saveConnectorState(connectorStateToUpdate);
                    }
                    // Once no record remains, or a fetch failed, the orchestrator is closed.
                    if (!hasNext) {
                        requestOrchestratorV2.close();
                    }
                }
            }
            return hasNext;
        }

        private boolean checkHasMore() throws ConnectorException {
            boolean response = false;

            final Map<String, Object> transientValues =
                    (Map<String, Object>) connector.getApplication().getAttributeValue("transientValues");

            // If has more exists, use that to determine if should terminate logic.
            if (!Util.isEmpty(transientValues) && transientValues.containsKey("hasMore")) {
                try {
                    Boolean hasMore = (Boolean) transientValues.get("hasMore");
                    response = hasMore;

                    if (currentEp != null && hasMore != null) {
                        currentEp.getPagingProcessor().setTerminate(!hasMore);
                    }
                } catch (ClassCastException e) {
                    throw new ConnectorException(new Message("err_msg_rws_hasmore_boolean", new Object[0]).toString());
                }
            } else if (currentEp != null && !currentEp.getPagingProcessor().isTerminate()) {
                // Maintain terminate logic always return true if not set to terminate in paging processor.
                response = true;
            }
            return response;
        }

        public ResourceObject next() {
            // Callers must call hasNext() first, since restIterator may be null.
            restobj = restIterator.next();

            // Remove this record now so it doesn't hang around in the case the
            // app is set to paginate and we fetch another page.
            if (null != restobj) {
                restIterator.remove();
            }
            ResourceObject r = null;

            // A record that fails to transform is logged and returned as null rather than stopping
            // the iteration.
            try {
                r = WebServicesConnector.defaultTransformObject(getSchema(), restobj);
            } catch (RuntimeException e) {
                LOGGER.error(() -> "Error while RO transformation - " + e.getMessage() + ": " + restobj, e);
            }
            return r;
        }

        public void close() {
            return;
        }

        private void initEndpoints() throws ConnectorException {
            final String objectType = getObjectType();
            @SuppressWarnings("unused") final Schema schema =
                    connector.getSchema(objectType);
            String operationType = "";
            // Maps the object type to the operation type the endpoints are filtered by. For
            // example, "account" with a partition in context gives "Partitioned Account
            // Aggregation", and "role" gives "Group Aggregation-role".
            switch (objectType) {
                case "group":
                    operationType = "Group Aggregation";
                    break;
                case "account":
                    operationType = partitionInContext ? "Partitioned Account Aggregation" : "Account Aggregation";
                    break;
                default:
                    operationType = "Group Aggregation" + "-" + objectType;
            }
            final String operationType1 = operationType;
            endPoints = endpoints.stream()
                    .filter(ep -> operationType1.equals(ep.getOperationType().toString()))
                    .collect(Collectors.toList());
            // At least one endpoint must match, or aggregation fails before any request is made.
            if (Util.isEmpty(endPoints)) {
                throw new ConnectorException("No configuration found for '" + operationType +
                        "'. Please add at least one operation and try again.");
            }
            epIterator = endPoints.iterator();
        }
    }
}
