package branobex.connector.webservices.v2;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.util.Strings;
import branobex.connector.ConnectorException;
import branobex.connector.LoggerUtil;
import branobex.connector.webservices.WebServiceFacade;
import branobex.object.Filter;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class WebServiceFacadeV2 extends WebServiceFacade {
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WebServiceFacadeV2.class);

    private RequestOrchestratorV2 requestOrchestratorV2;

    private boolean init;

    /**
     * To hold any state or attribute which needs to be added or updated dynamically while the connector is executing logic.
     * These attributes or states are saved back to the connector so that the state is maintained for the next execution.
     */
    private final Map<String, Object> connectorStateToUpdate;

    /**
     * Generate a {@link branobex.object.Partition} object from input map, <code>map</code>.
     *
     * @param map a {@link Map} containing the {@code name}, {@code size}, and {@code objectType}
     *            elements that are used to construct a new {@link branobex.object.Partition} record.  All
     *            elements in <code>map</code> are also added as attributes of the new record.
     * @return a {@link branobex.object.Partition} built from the <code>map</code>.  A missing name is replaced
     * by a random one and a missing object type by {@code account}.
     */
    private branobex.object.Partition getPartitionFromMap(Map<String, Object> map) {
        branobex.object.Partition dfltPartition = new branobex.object.Partition();
        String key = "name";
        if (map.containsKey(key) && map.get(key) != null) {
            dfltPartition.setName(map.get(key).toString());
        } else {
            // no name given: use a random one
            dfltPartition.setName(UUID.randomUUID().toString());
        }
        key = "size";
        if (map.containsKey(key) && map.get(key) != null) {
            if (map.get(key) instanceof Integer) {
                dfltPartition.setSize((Integer) map.get(key));
            } else {
                // Non-Integer sizes are parsed from their string form. For example, "25" or a Long
                // 25 gives 25, and a non-numeric value throws NumberFormatException.
                dfltPartition.setSize(Integer.valueOf(map.get(key).toString()));
            }
        }
        key = "objectType";
        if (map.containsKey(key) && map.get(key) != null) {
            dfltPartition.setObjectType(map.get(key).toString());
        } else {
            // A missing or null objectType defaults to account.
            dfltPartition.setObjectType("account");
        }
        // Every entry, including name, size and objectType, is also stored as an attribute. A
        // generated name or the default object type is not stored, because neither is in the map.
        for (String k : map.keySet()) dfltPartition.setAttribute(k, map.get(k));
        return dfltPartition;
    }

    /**
     * Generate a {@link List} of {@link branobex.object.Partition} objects from {@link Resource} <code>rsrc</code>
     * using {@link #getPartitionFromMap(Map)}.
     *
     * @param rsrc a source {@link Resource}.
     * @return a {@link List} containing the {@link branobex.object.Partition} record built from
     * {@link Resource} <code>rsrc</code>.  When <code>rsrc</code> is null, an empty {@link List} is returned.
     */
    private List<branobex.object.Partition> getResourcePartitionComponents(Resource rsrc) {
        List<branobex.object.Partition> partList = new ArrayList<>();
        // A null resource gives an empty list, so the caller adds nothing for it. A non-null
        // resource always yields exactly one partition.
        if (null != rsrc)
            partList.add(getPartitionFromMap(rsrc));
        return partList;
    }

    /**
     * Retrieve the {@code partitions} attribute from the connnector. This attribute should contain a <code>List</code>
     * of static {@link branobex.object.Partition} objects.
     * If the attribute is not present an empty <code>List</code> is returned.
     *
     * @return List of static Partitions
     * @throws ConnectorException When partition attribute is not a valid List of Partition objects.
     */
    private List<branobex.object.Partition> getStaticPartitions() throws ConnectorException {
        List<branobex.object.Partition> rtn;
        final String att = "partitions";
        Object obj = connector.getAttribute(att);
        if (obj == null) {
            rtn = new ArrayList<>();
        } else if (!(obj instanceof List)) {
            String eMsg = String.format(
                    "Attribute %s must be a List of Partition records, got: %s",
                    att, obj.getClass().getName());
            throw new ConnectorException(eMsg);
        } else {
            // A missing attribute means no static partitions, but an attribute that is present and
            // empty is rejected.
            if (((List) obj).isEmpty()) {
                String eMsg = String.format(
                        "Attribute %s must be a List of Partition records, found empty List",
                        att, obj.getClass().getName());
                throw new ConnectorException(eMsg);
            }
            // Only the first element's type is checked before the whole list is cast.
            Object elem = ((List) obj).get(0);
            if (!(elem instanceof branobex.object.Partition)) {
                String eMsg = String.format(
                        "Attribute %s must contain branobex.object.Partition records, found: %s",
                        att, elem.getClass().getName());
                throw new ConnectorException(eMsg);
            }
            // This is the attribute's own list object, not a copy.
            rtn = (List<branobex.object.Partition>) obj;
        }
        return rtn;
    }

    /**
     * Process a <code>List</code> of <code>Resource</code> objects returned from Endpoints and merge all
     * {@link branobex.object.Partition} objects found.
     *
     * @param targetList     accumulates the resource list.
     * @param getPartsResponse new resources received from latest API call
     */
    private void mergePartitionsFromResponse(List<branobex.object.Partition> targetList,
                                             List<Resource> getPartsResponse) {
        List<branobex.object.Partition> rsrcPartnList;
        for (Resource rsrc : getPartsResponse) {
            LOGGER.debug(() -> new StringBuilder("Got getIteratorPartitions response: ").append(rsrc.toString()).toString());
            rsrcPartnList = getResourcePartitionComponents(rsrc);
            if (!rsrcPartnList.isEmpty())
                targetList.addAll(rsrcPartnList);
        }
    }

    /**
     * Extract and process {@link branobex.object.Partition} records from the {@link EndpointConfig}s provided in the
     * parameter <code>endPoints</code>. This is an iterative process. The paging processor of the first endpoint
     * determines if there are more pages after the first batch of records are retrieved.
     *
     * @param endPoints List of {@link EndpointConfig} objects from the Connector's parsed schemas to drive
     *                  request processing.
     * @return {@link List} of {@link branobex.object.Partition} objects determined from the <code>endPoints</code>.
     * The value returned is never null
     * @throws ConnectorException upon any processing error, including an empty first response.
     */
    private List<branobex.object.Partition> getDynamicPartitions(List<EndpointConfig> endPoints) throws ConnectorException {
        List<branobex.object.Partition> returnList = new ArrayList<>();
        // This one map is shared by the first request and every paging request, so whatever the
        // orchestrator stores in it carries from one page to the next.
        Map<String, Object> dataMap = new HashMap<>();
        try {
            // This tags the log context with the operation for every request made below.
            LoggerUtil.setOperation(LoggerUtil.opGetIteratorPartitions);
            List<Resource> getPartsResponse;

            try{
                // The first request is made before the loop so that an empty first response fails
                // the whole operation instead of giving zero partitions.
                getPartsResponse = requestOrchestratorV2.process(endPoints, null, dataMap, null);
                if (Util.isEmpty(getPartsResponse)) {
                    final String eMsg = "Empty responses List from 'Get Partition' EndPoint.";
                    LOGGER.error(() -> eMsg);
                    throw new ConnectorException(eMsg);
                }
                // Process the first response
                mergePartitionsFromResponse(returnList, getPartsResponse);

                // If any paging is defined process request batches until the response is signaling termination
                while (!endPoints.get(0).getPagingProcessor().isTerminate()) {
                    getPartsResponse = requestOrchestratorV2.process(endPoints, null, dataMap, null);
                    mergePartitionsFromResponse(returnList, getPartsResponse);
                }
            } catch (Exception e){
                // Every exception from the requests, including the ConnectorException thrown above
                // for an empty response, passes through handleCustomException before the outer
                // handlers see it.
                throw handleCustomException(e);
            }

        } catch (ConnectorException e) {
            LOGGER.error(() -> "ConnectorException in Get Partitions operation", e);
            throw e;
        } catch (Exception e) {
            LOGGER.error(() -> "Exception in Get Partitions operation", e);
            throw new ConnectorException(e);
        } finally {
            // This runs on success and on failure, so any state collected in
            // connectorStateToUpdate is saved even when partition retrieval throws.
            if (!Util.isEmpty(connectorStateToUpdate)) {
                connector.saveConnectorState(connectorStateToUpdate);
            }
            // Pairs with setOperation above, so the logging context is cleared on every exit path.
            LoggerUtil.clearMDCData();
        }

        return returnList;
    }

    /**
     * Return the list of Partitions, each corresponding to a block of accounts that should be fetched by an individual
     * connector during account aggregation. Returns null when neither static partitions nor a 'Get Partitions'
     * operation are defined.
     */
    @Override
    public List<branobex.object.Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {

        // Setup all the class level variables for this operation
        init();
        List<branobex.object.Partition> returnList = new ArrayList<>();
        // =====================================
        // Retrieve static Partition definitions
        // and add to returnList
        List<branobex.object.Partition> staticList = getStaticPartitions();
        // The static partitions are copied into a new list, so the list held in the connector
        // attribute is never changed here.
        returnList.addAll(staticList);
        LOGGER.debug(() -> String.format("Found %d static Partitons.", returnList.size()));

        // =====================================
        // retrieve and process dynamic 'Get Partition' endpoints
        final String opName = "Get Partitions";
        List<EndpointConfig> endPoints = extractEndpoints(opName, false);
        if (!endPoints.isEmpty()) {
            LOGGER.debug(() -> new StringBuilder("Found ").append(endPoints.size()).append(" 'Get Partition' endpoints.").toString());
            List<branobex.object.Partition> dynParts = getDynamicPartitions(endPoints);
            LOGGER.debug(() -> String.format("Found %d dynamic Partitons.", dynParts.size()));
            returnList.addAll(dynParts);
        }
        LOGGER.debug(() -> String.format("Found %d Partitons total.", returnList.size()));

        // =====================================
        // Handle the case when no partitions were found
        List<branobex.object.Partition> rtn = null;
        // There are three outcomes. With no static partitions and no endpoints, null is returned.
        // With endpoints but no partitions, an exception is thrown. Otherwise the combined list is
        // returned.
        if (Util.isEmpty(returnList) && Util.isEmpty(endPoints)) {
            LOGGER.warn(() -> "No 'Get Partition' Connector Operation or static partitions defined.");
        } else if (returnList.size() == 0) {
            ArrayList<String> epNames = new ArrayList<>();
            for (EndpointConfig epc : endPoints)
                epNames.add(epc.getEndpointIdentifier());
            final String eMsg = String.format("No static partitions defined and no dynamic partitions returned " +
                            "from Connector Opeations [%s].  Fix the Connector Operations or add static partitions.",
                    Strings.join(epNames.iterator(), ','));
            throw new ConnectorException(eMsg);
        } else {
            rtn = returnList;
        }
        return rtn;
    }

}
