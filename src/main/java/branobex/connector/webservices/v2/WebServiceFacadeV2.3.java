package branobex.connector.webservices.v2;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.Partition;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import branobex.connector.ConnectorException;
import branobex.connector.LoggerUtil;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.connector.webservices.WebServiceFacade;
import branobex.connector.webservices.WebServicesConnector;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

public class WebServiceFacadeV2 extends WebServiceFacade
{
    private static final ConnectorLogger LOGGER;
    private List<EndpointConfig> endpoints;
    private RequestOrchestratorV2 requestOrchestratorV2;
    private boolean init;
    private final Map<String, Object> connectorStateToUpdate;
    
    @Override
    public ResourceObject getObject(final String objectType, final String identity, final Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
        this.init();
        ResourceObject roToReturn = null;
        try {
            LoggerUtil.setOperation(LoggerUtil.opGetObject);
            LoggerUtil.setNativeIdentity(identity);
            LoggerUtil.setObjectType(objectType);
            final Map<String, Object> dataMap = new HashMap<String, Object>();
            // The identity is put before the options, so an option keyed "nativeIdentity"
            // overrides it.
            dataMap.put("nativeIdentity", identity);
            if (options != null) {
                dataMap.putAll(options);
            }
            this.connector.getSchema(objectType);
            String operationType = "Get Object";
            // The operation type selects endpoints. Account maps to "Get Object" and group to "Get
            // Object-Group". Any other type gets a suffix, so "role" becomes "Get Object-role".
            switch (objectType) {
                case "account": {
                    operationType = "Get Object";
                    break;
                }
                case "group": {
                    operationType = "Get Object-Group";
                    break;
                }
                default: {
                    operationType = operationType + "-" + objectType;
                    break;
                }
            }
            final String finalOperationType = operationType;
            final List<EndpointConfig> getObjectEndPoints = (List<EndpointConfig>)this.endpoints.stream().filter(ep -> finalOperationType.equals(ep.getOperationType().toString())).collect(Collectors.toList());
            if (Util.isEmpty(getObjectEndPoints)) {
                throw new ConnectorException("No configuration found for '" + operationType + "'. Please add at least one operation and try again.");
            }
            List<Map<String, Object>> getObjectResponse = null;
            // Try each endpoint in turn until one returns data
            final Iterator<EndpointConfig> iterator = getObjectEndPoints.iterator();
            while (iterator.hasNext()) {
                final EndpointConfig epGetObject = iterator.next();
                WebServiceFacadeV2.LOGGER.debug(() -> "Attempting Get Object operation for identity '" + identity + "' via endpoint '" + epGetObject.getEndpointIdentifier() + "'...");
                try {
                    getObjectResponse = this.requestOrchestratorV2.processEndpoint(epGetObject, dataMap, null);
                    if (!Util.isEmpty(getObjectResponse)) {
                        final List<Map<String, Object>> getObjectResponseToLog = getObjectResponse;
                        WebServiceFacadeV2.LOGGER.debug(() -> "Endpoint '" + epGetObject.getEndpointIdentifier() + "' returned for Get Object operation for identity '" + identity + "': " + getObjectResponseToLog);
                        break;
                    }
                    // An empty response also moves to the next endpoint. If every endpoint returns
                    // empty, the method returns null rather than throwing not-found.
                    continue;
                }
                catch (Exception e) {
                    // A not-found error moves on only while endpoints remain. On the last
                    // endpoint, or for any other error, it is rethrown and ends the search.
                    if (this.checkObjectNotFoundException(e) && iterator.hasNext()) {
                        WebServiceFacadeV2.LOGGER.debug(() -> "Endpoint '" + epGetObject.getEndpointIdentifier() + "' returned nothing for Get Object operation for identity '" + identity + "'. Continuing with next endpoint...");
                        continue;
                    }
                    WebServiceFacadeV2.LOGGER.debug(() -> "Get Object operation for identity '" + identity + "' returned nothing.");
                    throw e;
                }
            }
            final Schema schema = this.connector.getSchema(objectType);
            // Only the first record of a multi-record response becomes the returned object.
            final Map<String, Object> roObj = Util.isEmpty(getObjectResponse) ? null : getObjectResponse.get(0);
            if (roObj != null) {
                roToReturn = WebServicesConnector.defaultTransformObject(schema, roObj);
            }
        }
        catch (Exception e2) {
            // Every failure is rewrapped here, including the missing-configuration error. Only
            // not-found causes become ObjectNotFoundException; all others become
            // ConnectorException.
            final Boolean notFound = this.checkObjectNotFoundException(e2);
            WebServiceFacadeV2.LOGGER.error(() -> "Identity  " + identity + " options : " + options + " objectType : " + objectType + " Exception occurred : " + e2.getMessage(), e2);
            if (notFound) {
                throw new ObjectNotFoundException(e2);
            }
            throw new ConnectorException(e2);
        }
        finally {
            // Pending connector state is saved on success and on failure alike, before the logging
            // context is cleared.
            if (!Util.isEmpty(this.connectorStateToUpdate)) {
                this.connector.saveConnectorState(this.connectorStateToUpdate);
            }
            LoggerUtil.clearMDCData();
        }
        return roToReturn;
    }
    
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(final String objectType, final Filter filter, final Map<String, Object> options) throws ConnectorException, SchemaNotDefinedException {
        this.init();
        LoggerUtil.setApplication(this.connector.getApplication().getName());
        LoggerUtil.setAppType(this.connector.getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
        LoggerUtil.setObjectType(objectType);
        final Schema schema = this.connector.getSchema(objectType);
        LoggerUtil.clearMDCData();
        return new WebServiceIterator(schema);
    }
    
    public static Partition convertPartition(final branobex.object.Partition spObjPartition) {
        final Partition wsSdkPartition = new Partition();
        wsSdkPartition.put("name", spObjPartition.getName());
        // The size is stored as text, so 250 becomes "250".
        wsSdkPartition.put("size", String.valueOf(spObjPartition.getSize()));
        // Attributes are copied after name and size, so attributes with those keys replace them.
        for (final String key : spObjPartition.getAttributes().keySet()) {
            wsSdkPartition.put(key, spObjPartition.get(key));
        }
        return wsSdkPartition;
    }
    
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(final branobex.object.Partition spObjPartition) throws ConnectorException, SchemaNotDefinedException {
        final Partition partition = convertPartition(spObjPartition);
        this.init(partition);
        WebServiceFacadeV2.LOGGER.debug(() -> "Partition Name: " + partition.getName());
        // Partitioned aggregation always iterates accounts, with no filter or options.
        return this.iterateObjects("account", null, null);
    }
}
