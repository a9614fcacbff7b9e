package eldevan.connector.oraclefusionhcm;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import eldevan.ConnectorConfig;

/**
 * Yields worker accounts in steps: active workers page by page, then the future hire workers
 * collected in the constructor if a date offset is set, then past terminated workers if enabled.
 * All steps share one iterator field.
 */
public class OracleFusionHCMIterator implements Iterator<Map<String, Object>> {

    private final static Class<OracleFusionHCMIterator> CLASS = OracleFusionHCMIterator.class;

    // Iterator to iterate the worker
    private Iterator<Resource> iterator = null;

    private Map<String, Object> attributes = null;

    private Map<String, Resource> userNameAndSubResources = null;

    private boolean aggregatePastTerminatedWorkers = false;

    private boolean aggregateFutureHireTerminatedWorkers = false;

    private boolean aggregatePendingAndNonWorkers = false;

    private boolean fetchFutureHire = false;

    // Set of active worker IDs.
    private Set<String> activeWorkerIDs = null;

    // Set of future worker IDs.
    private Set<String> futureWorkerIDs = null;

    // Endpoint for active workers
    private EndpointConfig activeWorkerEndpoint = null;
    
    // Endpoint for past terminated workers
    private EndpointConfig terminatedWorkerEndpoint = null;

    // Endpoint for future hire workers
    private EndpointConfig futureHireWorkerEndpoint = null;

    private EndpointConfig futureConvertedAssignmentEndpoint = null;
    
    // Endpoint for future terminated workers
    private EndpointConfig futureTerminatedWorkerEndpoint = null;

    // Map to keep track of users scheduled for future hire
    private Map<String, Resource> futureHiringResources = null;

    // Map to keep track of fetch only future terminated values
    private Map<String, Resource> futureTerminatedResource = null;

    // Map to keep track of fetch only future converted values
    private Map<String, Resource> futureConvertedResource = null;

    // Page size for fetching resources
    private int pageSize = OracleFusionHCMConstants.DEFAULT_PAGE_SIZE;

    private ConnectorConfig config = null;

    private OracleFusionHCMConnector connector = null;

    /**
     * This keeps track to which step we are executing the iteration of aggregation.
     * Initial value is "activeData", in this we process the current data along with its future values.
     * If future data is enabled, the next value is "futureHireData", in this we return the future hire workers.
     * The last value is "pastData", in this we will just process the ROs as is because that is the past data.
     */
	private String aggregationStep;

	private Set<String> configuredSubResourcesAttribute;

    public OracleFusionHCMIterator(Map<String, Object> attributes, ConnectorConfig config, OracleFusionHCMConnector connector) {

        LoggingUtil.debug(CLASS, "Started iterating fusion hcm", null);
        
        //To keep track of sub resources for the user
        this.futureHiringResources = new HashMap<>();
        this.futureTerminatedResource = new HashMap<>();
        this.futureConvertedResource = new HashMap<>();
        this.userNameAndSubResources = new HashMap<>();

        this.config = config;
        this.connector = connector;
        
        //Holds active user IDs
        this.activeWorkerIDs = new HashSet<>();
        
      //Holds future user IDs
        this.futureWorkerIDs = new HashSet<>();

        this.attributes = attributes;
        
      //Gets the sub resource attributed which needs to be aggregated
      this.configuredSubResourcesAttribute = OracleFusionHCMUtil.containsSubResourceAttribute(config.getSchemas(), false);

        this.aggregatePastTerminatedWorkers = Util.otob(this.attributes.get("aggregatedTerminatedWorkers"));

    LoggingUtil.debug(CLASS, "Aggregate past termination flag is {0}", aggregatePastTerminatedWorkers);

    this.aggregatePendingAndNonWorkers = Util.otob(this.attributes.get("aggregatePendingAndNonWorkers"));
    LoggingUtil.debug(CLASS, "Aggregate Pending and Non_workers flag is {0}", aggregatePendingAndNonWorkers);
    String pageSize = (String) attributes.get("pageSize");
    LoggingUtil.debug(CLASS, "Page Size is {0}", pageSize);

    // set the date offset
    String effectiveDateOffset = (String) attributes.get("effectiveDateOffset");
    LoggingUtil.debug(CLASS, "Effective Date offset for future hire and temination is {0}", effectiveDateOffset);

    // if the page size is set, need to check if we are able to convert that to int
    if (Util.isNotNullOrEmpty(pageSize)) {
      this.pageSize = Util.otoi(pageSize);

      // Zero or negative sizes fall back to 499. An unset page size also keeps 499.
      if (this.pageSize <= 0) {
        LoggingUtil.warn(CLASS, "Invalid page size ''{0}'' encountered. Defaulting to {1}.", pageSize, OracleFusionHCMConstants.DEFAULT_PAGE_SIZE);
        this.pageSize = OracleFusionHCMConstants.DEFAULT_PAGE_SIZE;
      }
    }

    /*
     * Temp attributes added to the mapping for filtering logic: the assignments of each worker and the person ID.
     */
    Map<String, String> updateMapping = (Map<String, String>) this.attributes.get("attributeMappings");
    List<String> schemaAttrs = (List<String>) this.attributes.get("accountSchemaAttributeNames");
    // Adds two temporary attributes to the caller's mapping and schema list so every fetched
    // record carries its assignments and PersonId. processRO strips them before a record is
    // returned.
    updateMapping.put("TEMP_ATTR_ASSIGNMENTS", "assignments[*]['EffectiveStartDate', 'ActionCode', 'ManagerType', 'AssignmentStatus', 'DepartmentId', 'PositionId', 'EffectiveEndDate', 'ManagerId', 'AssignmentName', 'LocationId', 'ActualTerminationDate', 'JobId', 'BusinessUnitId', 'WorkerCategory']");
    updateMapping.put("TEMP_PERSON_ID", "PersonId");
    schemaAttrs.add("TEMP_ATTR_ASSIGNMENTS");
    schemaAttrs.add("TEMP_PERSON_ID");
    this.attributes.put("attributeMappings", updateMapping);
    this.attributes.put("accountSchemaAttributeNames", schemaAttrs);

    // Get the custom timeout
    int timeout = Util.otoi(this.config.getAttribute("customTimeOut"));

    // create active endpoint
    {
      LoggingUtil.debug(CLASS, "Creating active worker endpoint ", null);

      this.activeWorkerEndpoint = OracleFusionHCMUtil.createAggregationEndpointConfig(this.attributes, this.pageSize, OracleFusionHCMUtil.getQueryEncodedWithAppendedWorkerType(OracleFusionHCMConstants.activeEmpsAggKeyValues, aggregatePendingAndNonWorkers), "ActiveWorkers", timeout);

    }

    // create past terminated endpoint
    if (aggregatePastTerminatedWorkers) {
      LoggingUtil.debug(CLASS, "Creating past terminated worker endpoint ", null);

      this.terminatedWorkerEndpoint = OracleFusionHCMUtil.createAggregationEndpointConfig(this.attributes, this.pageSize, OracleFusionHCMUtil.getQueryEncodedWithAppendedWorkerType(OracleFusionHCMConstants.pastTerminatedWorkerAggKeyValues, aggregatePendingAndNonWorkers), "pastTerminatedWorkers", timeout);

    }

    // Initial aggregation step is active Data
    this.aggregationStep = "activeData";

    // If offset is set by user we need to create future endpoint
    if (Util.isNotNullOrEmpty(effectiveDateOffset)) {
      LoggingUtil.debug(CLASS, "Creating endpoint for future hire and termination workers with date offset {0}", effectiveDateOffset);
      // Must be set before getFutureHiringResources, because FutureHiringResourceIterator only
      // fetches pages while this flag is true.
      this.aggregateFutureHireTerminatedWorkers = true;

      // create future hire endpoint
      this.futureHireWorkerEndpoint = OracleFusionHCMUtil.createAggregationEndpointConfig(this.attributes, this.pageSize, OracleFusionHCMUtil.getQueryEncodedWithAppendedWorkerType(OracleFusionHCMConstants.futureHireWorkerAggKeyValues, aggregatePendingAndNonWorkers), "futureHireWorker", timeout);
      // Fetch the future hire workers up front
      getFutureHiringResources();

      //create future converted endpoint
      this.futureConvertedAssignmentEndpoint = OracleFusionHCMUtil.createAggregationEndpointConfig(this.attributes, this.pageSize, OracleFusionHCMUtil.getQueryEncodedWithAppendedWorkerType(OracleFusionHCMConstants.FUTURE_CONVERTED_KEY_VALUE, aggregatePendingAndNonWorkers), "futureConvertedAssignment", timeout);

      //create future terminated endpoint
      this.futureTerminatedWorkerEndpoint = OracleFusionHCMUtil.createAggregationEndpointConfig(this.attributes, this.pageSize, OracleFusionHCMUtil.getQueryEncodedWithAppendedWorkerType(OracleFusionHCMConstants.FUTURE_TERMINATED_KEY_VALUE, aggregatePendingAndNonWorkers), "futureTerminatedWorker", timeout);
    }

  }

    /**
     * This method fetch workers resources based on endpoint provided
     */
  private List<Resource> getEmployee(EndpointConfig aggEp) {

    List<Resource> resources = null;

    try (ExecutionMediator executionMediator = new ExecutionMediator(attributes)) {
      resources = executionMediator.processEndpoint(aggEp, null, null);

    } catch (Exception e) {
      LoggingUtil.error(CLASS, "Exception while aggregation : ", e);
      // For SDK exceptions the wrapped cause is passed on before the exception itself.
      if (e instanceof WebServicesSdkException) {
        OracleFusionHCMUtil.handleConnectorException(e.getCause());
      }
      OracleFusionHCMUtil.handleConnectorException(e);
    }

    return resources;
  }
  
  /**
   * This method fetches the future terminated/converted workers for the current batch of person IDs and adds them to the given lists.
   * @param futureTerminatedResourceList
   * @param futureConvertedResourceList
   */
private void getFutureTerminatedAndConvertedDataList(List<Resource> futureTerminatedResourceList, List<Resource> futureConvertedResourceList) {

    LoggingUtil.debug(CLASS, "Started fetching future terminated workers, Time is: {0} ", new Date());
    futureTerminatedResourceList.addAll(getEmployee(futureTerminatedWorkerEndpoint));
    LoggingUtil.debug(CLASS, "Completed fetching future terminated workers, Time is: {0} ", new Date());
    
    LoggingUtil.debug(CLASS, "Started fetching future converted workers, Time is: {0} ", new Date());
    futureConvertedResourceList.addAll(getEmployee(futureConvertedAssignmentEndpoint));
    LoggingUtil.debug(CLASS, "Completed fetching future converted workers, Time is: {0} ", new Date());
	
}

/**
 * This method fetches the future terminated and converted values for the given workers, querying by person IDs in groups of 250
 * @param itr
 */
private void getFutureValuesForActiveWorkers(Iterator<Resource> itr) {
	List<Resource> futureTerminatedResourceList = new ArrayList<>();
    List<Resource> futureConvertedResourceList = new ArrayList<>();
    int count=0;
    StringBuilder persionIds=new StringBuilder();
    persionIds.append(";PersonId =");
  
    while (itr.hasNext()) {
      
    	count++;
    	persionIds.append(itr.next().get("TEMP_PERSON_ID"));
    	if(itr.hasNext()) {
    		// Queries carry at most 250 person IDs, joined by " or ". The 250th ID sends the
    		// batch, and a page of 600 workers gives three batches of 250, 250 and 100.
    		if(count < 250 ) {
        		persionIds.append(" or ");
           	}else {
        		// Both future queries run through an ExecutionMediator built from attributes, so
        		// the current batch must be stored there before they run.
        		attributes.put("personIds", persionIds);
        		getFutureTerminatedAndConvertedDataList(futureTerminatedResourceList,futureConvertedResourceList);
        		// Keeps the 11-character prefix ";PersonId =" and drops the IDs, e.g. ";PersonId
        		// =12 or 34" becomes ";PersonId =" again for the next batch.
        		persionIds.delete(11, persionIds.length());
        		count=0;
        	}
    	}else {
    		attributes.put("personIds", persionIds);
    		getFutureTerminatedAndConvertedDataList(futureTerminatedResourceList,futureConvertedResourceList);
    		persionIds.delete(11, persionIds.length());
    		count=0;
    	}
    }
    
    OracleFusionHCMUtil.setFutureValuesForTerminatedEmployee(futureTerminatedResourceList);
    // Replaced on every active page, so these maps only hold future values for the workers of the
    // page being returned.
    futureTerminatedResource = OracleFusionHCMUtil.convertResourceListToMap(futureTerminatedResourceList);
    
    futureConvertedResourceList = OracleFusionHCMUtil.setFutureValuesForConvertedWorker(futureConvertedResourceList);
    futureConvertedResource = OracleFusionHCMUtil.convertResourceListToMap(futureConvertedResourceList);
}

    /**
     * This fetch the past terminated resources and removes the ids which are present in the active or future ids sets
     */
    private List<Resource> getPastData() {

        List<Resource> pastTerminatedResourceList = new ArrayList<>();

        // fetch the past terminated worker endpoint result
        pastTerminatedResourceList = getEmployee(terminatedWorkerEndpoint);

        // filter out the resources with duplicated IDs and map to list
        pastTerminatedResourceList = pastTerminatedResourceList.stream().filter(entry -> !activeWorkerIDs.contains(entry.get("PERSON_NUMBER")) && !futureWorkerIDs.contains(entry.get("PERSON_NUMBER"))).collect(Collectors.toList());

        return pastTerminatedResourceList;
    }

    /**
     * Processes the given account map (ro) based on aggregation type
     */
    private Map<String, Object> processRO(Map<String, Object> accountMap) {

    // format the RO for decimal numbers
    OracleFusionHCMUtil.formatRoForDecimalNumber(accountMap);

    // check the RO against the account schema
    Map<String, Object> newAccountMap = OracleFusionHCMUtil.checkROWithAccountSchema(accountMap, attributes);

    //To process the sub resources to fetch along with parent RO
    OracleFusionHCMUtil.addSubResourceAttributeToRo(newAccountMap, userNameAndSubResources, configuredSubResourcesAttribute);
      
    String personNumber = (String) newAccountMap.get("PERSON_NUMBER");
    LoggingUtil.trace(CLASS, "Person number : {0}. Aggregation Step : {1} : ", personNumber, aggregationStep);
    
    // Records in the future hire step match neither branch and are returned as stored, apart from
    // formatting and the schema check.
    if (aggregationStep.equals("pastData"))
      OracleFusionHCMUtil.processPastRO(newAccountMap);

    if (aggregationStep.equals("activeData"))
      OracleFusionHCMUtil.processActiveRO(personNumber, newAccountMap, futureHiringResources, futureConvertedResource, futureTerminatedResource, activeWorkerIDs, false);

    // remove unnecessary attributes for this step after processing
    newAccountMap.remove("TEMP_ATTR_ASSIGNMENTS");
    newAccountMap.remove("TEMP_WORKERS_ATTR_ASSIGNMENTS");
    newAccountMap.remove("TEMP_PERSON_ID");

    LoggingUtil.debug(CLASS, "Person record for ID {0}: {1}", personNumber, newAccountMap);

    return newAccountMap;
  }

    @Override
    public boolean hasNext() {

        switch (this.aggregationStep) {

            case "activeData":
                // && binds tighter than ||, so a page is fetched on the first call, or when the
                // current page is used up and paging has not ended.
                if (iterator == null || !iterator.hasNext() && !activeWorkerEndpoint.getPagingProcessor().isTerminate()) {

                    LoggingUtil.debug(CLASS, "Aggregation of Active workers started, Time is: {0} ", new Date());
                    List<Resource> activeResource = getEmployee(activeWorkerEndpoint);
                    // The sub resource and future value lookups get their own iterators over the
                    // page, so this iterator is not advanced.
                    this.iterator = activeResource.iterator();

                    if (!Util.isEmpty(this.configuredSubResourcesAttribute)) {
                      OracleFusionHCMUtil.getSubResourceAttributes(activeResource.iterator(), attributes, userNameAndSubResources);
                    }

                    if (aggregateFutureHireTerminatedWorkers) {
                      getFutureValuesForActiveWorkers(activeResource.iterator());
                    }

                  }

                // Only after the last page is used up does the step move on. The recursive call
                // then loads the next step's data in the same hasNext call.
                if (!iterator.hasNext()  && activeWorkerEndpoint.getPagingProcessor().isTerminate()) {

                  LoggingUtil.debug(CLASS, "Aggregation of Active workers completed, Time is: {0} ", new Date());

                  // need to change the aggregation step to either futureHireData or pastData
                  if (aggregateFutureHireTerminatedWorkers)
                    aggregationStep = "futureHireData";
                  else
                    aggregationStep = "pastData";

                  // need to call hasNext method to check if next value is present
                  hasNext();
                }

                break;
            /* below code handles the logic for fetching past data */
            case "pastData":
                // The iterator is still the exhausted active one here, so a fetch happens only
                // when past terminated aggregation is enabled. Otherwise hasNext reports the end.
                while (iterator == null || !iterator.hasNext() && aggregatePastTerminatedWorkers && !terminatedWorkerEndpoint.getPagingProcessor().isTerminate()) {
                   LoggingUtil.debug(CLASS, "Aggregation of past terminated workers started, Time is: {0} ", new Date());
                   List<Resource> pastTerminatedData = getPastData();
                    this.iterator = pastTerminatedData.iterator();

                    if (!Util.isEmpty(this.configuredSubResourcesAttribute)) {
                      OracleFusionHCMUtil.getSubResourceAttributes(pastTerminatedData.iterator(), attributes, userNameAndSubResources);
                    }
                }
                LoggingUtil.debug(CLASS, "Aggregation of past terminated workers completed, Time is: {0} ", new Date());
                break;

            case "futureHireData":
                // The first time this step runs dry it switches to the stored future hire records.
                // The second time it moves on to the past step, so those records are returned only
                // once.
                if (!iterator.hasNext()) {

                  if (!fetchFutureHire) {
                    this.iterator = this.futureHiringResources.values().iterator();
                    fetchFutureHire = true;
                  } else {
                    aggregationStep = "pastData";
                  }
                    // need to call hasNext method to check if next value is present
                    hasNext();
                }
                break;

        }

        // There are no more entries, record the last aggregation date
        if (!iterator.hasNext()) {
            this.config.setAttribute("lastAggregationDate", new Date());
            this.connector.setConnectorState("lastAggregationDate", new Date());
            this.connector.saveConnectorState();
        }
        return iterator.hasNext();
    }

    @Override
    public Map<String, Object> next() {
        // Relies on hasNext having run first, which is where step changes and page fetches happen.
        return processRO(iterator.next());
    }

    /**
     * This method fetches and processes all future hire workers so that they are kept in the future hiring resources map.
     */
    private void getFutureHiringResources() {
        Iterator<Map<String, Object>> futureHiringResourceIterator = new FutureHiringResourceIterator();

        while (futureHiringResourceIterator.hasNext()) {
            futureHiringResourceIterator.next();
        }
    }

    private class FutureHiringResourceIterator implements Iterator<Map<String, Object>> {

      private Iterator<Resource> futureHiringIterator = null;

      public FutureHiringResourceIterator() {
        // An empty iterator rather than null, so the first hasNext call sees it exhausted and
        // fetches the first page.
        this.futureHiringIterator = Collections.emptyIterator();
      }

      @Override
      public boolean hasNext() {

        if (futureHiringIterator == null || !futureHiringIterator.hasNext() && aggregateFutureHireTerminatedWorkers && !futureHireWorkerEndpoint.getPagingProcessor().isTerminate()) {

          LoggingUtil.debug(CLASS, "Aggregation of Future hired workers started, Time is: {0} ", new Date());
          List<Resource> futureHiringResource = getEmployee(futureHireWorkerEndpoint);

          futureHiringIterator = futureHiringResource.iterator();

          if (!Util.isEmpty(configuredSubResourcesAttribute)) {
            OracleFusionHCMUtil.getSubResourceAttributes(futureHiringResource.iterator(), attributes, userNameAndSubResources);
          }
        }

        return futureHiringIterator.hasNext();
      }

      @Override
      public Map<String, Object> next() {

        // Runs during construction while aggregationStep is still "activeData", so each future
        // hire record gets active processing while the future converted and terminated maps are
        // still empty.
        Map<String, Object> newAccountMap = processRO(futureHiringIterator.next());
        String personNumber = (String) newAccountMap.get("PERSON_NUMBER");
        newAccountMap.put("FUTURE_ACTION", "HIRE");
        newAccountMap.put("FUTURE_DATE", newAccountMap.get("HIRE_DATE"));
        newAccountMap.put("*disabled*", true);

        // prepare the resource and place it in a corresponding resources collection
        Resource resource = new Resource();
        resource.putAll(newAccountMap);

        // Keyed by person number, so a later record with the same number replaces the earlier one.
        futureHiringResources.put(personNumber, resource);
        futureWorkerIDs.add(personNumber);

        // remove unnecessary attributes for this step after processing
        newAccountMap.remove("TEMP_ATTR_ASSIGNMENTS");
        newAccountMap.remove("TEMP_WORKERS_ATTR_ASSIGNMENTS");
        newAccountMap.remove("TEMP_PERSON_ID");

        LoggingUtil.debug(CLASS, "Future Person record for ID {0}: {1}", personNumber, newAccountMap);

        return newAccountMap;
      }

    }

}
