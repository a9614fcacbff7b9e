/*
 * Streams worker records for an aggregation in three phases: active workers paged from one
 * endpoint, then future hires (only when a date offset is given), then past terminated workers
 * (only when that flag is set). Each record is turned into an account map on the way out. The
 * constructor does all setup eagerly: it adds temporary assignment fields to the attribute
 * mappings, builds the endpoints, drains the future-hire endpoint through the inner iterator into
 * a map, and, with an offset, loads future terminations. hasNext drives a phase switch held in
 * aggregationStep and fetches a page only when the current one is used up, while next runs
 * processRO on each resource. When the last batch is exhausted the last aggregation date is stored
 * and the connector state is saved.
 */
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
 * Callers must call hasNext before each next, since only hasNext fetches pages and advances
 * phases; calling next on a fresh instance fails because iterator is still null.
 */
public class OracleFusionHCMWorkersIterator implements Iterator<Map<String, Object>> {

	private static final Class<OracleFusionHCMWorkersIterator> CLASS = OracleFusionHCMWorkersIterator.class;

	/**
	 * Iterator over the current page of filtered resources, or over the stored future hires; it
	 * stays null until the first hasNext, which is how the active phase knows to fetch its first
	 * page.
	 */
	private Iterator<Resource> iterator;

	private Map<String, Object> attributes;
	private boolean aggregatePendingAndNonWorkers;
	/**
	 * Person numbers collected through processActiveRO during the active phase; getPastData drops
	 * past terminated workers whose PERSON_NUMBER is in this set.
	 */
	private Set<String> activeWorkerIDs;
	private EndpointConfig activeWorkerEndpoint;
	private int pageSize;
	private ConnectorConfig config;
	private OracleFusionHCMConnector connector;
	/**
	 * Phase marker read by hasNext and processRO: "activeData", then "futureHireData" only when a
	 * date offset was given, then "pastData". Both endpoint builders set it to "activeData", the
	 * starting phase.
	 */
	private String aggregationStep;
	private boolean aggregatePastTerminatedWorkers;
	private EndpointConfig terminatedWorkerEndpoint;
	private boolean aggregateFutureHireTerminatedWorkers;
	/**
	 * Set once the futureHireData phase has swapped in the iterator over futureHiringResources, so
	 * the second time that phase finds it exhausted it moves on to pastData instead of replaying
	 * it.
	 */
	private boolean fetchFutureHire;
	private EndpointConfig futureHireWorkerEndpoint;
	private EndpointConfig futureTerminatedWorkerEndpoint;
	/**
	 * Future-hire records keyed by person number, filled in the constructor by
	 * FutureHiringResourceIterator; passed to processActiveRO during the active phase and replayed
	 * as accounts in the futureHireData phase.
	 */
	private Map<String, Resource> futureHiringResources;
	private Map<String, Resource> futureTerminatedResource;
	private Map<String, Resource> userNameMap;
	private Map<String, Resource> managerNameMap;
	private Set<String> futureWorkerIDs;
	private int timeout;
	private Set<String> configuredSubResourcesAttribute;
	/**
	 * Filled by getSubResourceAttributes for each fetched batch and read by
	 * addSubResourceAttributeToRo in processRO; it is only populated when sub-resource attributes
	 * are configured in the schema.
	 */
	private Map<String, Resource> userNameAndSubResources;
	/**
	 * Every person number processRO has returned; a repeat goes into duplicate, which is only
	 * logged when the iteration ends, and the repeated record is still returned.
	 */
	private Set<String> processedPersonNumber;
	private Set<String> duplicate;
	private boolean isDeveloperModeEnabled;

	/**
	 * Constructor of OracleFusionHCMWorkersIterator.
	 */
	@SuppressWarnings("unchecked")
	public OracleFusionHCMWorkersIterator(Map<String, Object> attributes, ConnectorConfig config, OracleFusionHCMConnector connector) {
		iterator = null;
		this.attributes = null;
		aggregatePendingAndNonWorkers = false;
		activeWorkerIDs = null;
		activeWorkerEndpoint = null;
		this.pageSize = OracleFusionHCMConstants.DEFAULT_PAGE_SIZE;
		this.config = null;
		this.connector = null;
		aggregatePastTerminatedWorkers = false;
		terminatedWorkerEndpoint = null;
		aggregateFutureHireTerminatedWorkers = false;
		fetchFutureHire = false;
		futureHireWorkerEndpoint = null;
		futureTerminatedWorkerEndpoint = null;
		futureHiringResources = null;
		futureTerminatedResource = null;
		userNameMap = null;
		managerNameMap = null;
		timeout = 0;
		userNameAndSubResources = null;
		processedPersonNumber = new HashSet<>();
		duplicate = new HashSet<>();

		LoggingUtil.debug(CLASS, "Started iterating fusion hcm", null);
		this.config = config;
		this.connector = connector;
		this.activeWorkerIDs = new HashSet<>();
		this.futureWorkerIDs = new HashSet<>();
		this.futureHiringResources = new HashMap<>();
		this.futureTerminatedResource = new HashMap<>();
		this.futureWorkerIDs = new HashSet<>();
		this.activeWorkerIDs = new HashSet<>();
		this.userNameMap = new HashMap<>();
		this.attributes = attributes;
		this.managerNameMap = new HashMap<>();
		this.userNameAndSubResources = new HashMap<>();
		String customPageSize = (String) this.attributes.get("pageSize");
		LoggingUtil.debug(CLASS, "Page Size is {0}", customPageSize);
		String effectiveDateOffset = (String) this.attributes.get("effectiveDateOffset");
		LoggingUtil.debug(CLASS, "Effective Date offset for future hire and temination is {0}", effectiveDateOffset);
		this.aggregatePastTerminatedWorkers = Util.otob(this.attributes.get("aggregatedTerminatedWorkers"));
		LoggingUtil.debug(CLASS, "Aggregate past termination flag is {0}", aggregatePastTerminatedWorkers);
		this.isDeveloperModeEnabled = Util.otob(this.attributes.get("isDevelopmentMode"));
		this.aggregatePendingAndNonWorkers = Util.otob(this.attributes.get("aggregatePendingAndNonWorkers"));
		LoggingUtil.debug(CLASS, "Aggregate Pending and Non_workers flag is {0}", aggregatePendingAndNonWorkers);
		// initConfiguration must run before any endpoint is built, because the builders receive
		// both pageSize and the attributes map that it extends with temporary mappings.
		this.initConfiguration(customPageSize);
		this.timeout = Util.otoi(this.config.getAttribute("customTimeOut"));
		boolean useWorkersApi = Util.otob(this.attributes.get("useWorkersApi"));
		this.configuredSubResourcesAttribute = OracleFusionHCMUtil.containsSubResourceAttribute(config.getSchemas(), useWorkersApi);
		LoggingUtil.debug(CLASS, "useWorkersApi flag is set to " + useWorkersApi, null);

		LoggingUtil.debug(CLASS, "Creating active worker endpoint ", null);
		createActiveWorkersEndpoint(this.timeout);
		createPastTerminatedWorkersEndPoint(this.timeout);
		LoggingUtil.debug(CLASS, "Creating Hire workers endpoints ", null);
		// Building the future-hire endpoint is what sets aggregateFutureHireTerminatedWorkers, so
		// it must come before getFutureHiringResources and the check below; with no offset the
		// inner iterator sees the flag off and fetches nothing.
		createFutureHireWorkersEndpoints(effectiveDateOffset, this.timeout);
		getFutureHiringResources();
		// Future terminations are loaded after future hires, so futureTerminatedResource is still
		// empty while the constructor processes the future-hire records.
		if (aggregateFutureHireTerminatedWorkers) {
			createFutureTerminatedWorkersEndPoint(effectiveDateOffset, this.timeout);
			getFutureTerminaedeWorkers();
		}
		LoggingUtil.debug(CLASS, "Creating Future Terminated workers endpoints ", null);
	}

	/**
	 * <=======Method is used to initialisation.
	 *
	 * @param customPageSize <p>
	 *            Page size.
	 */

	@SuppressWarnings("unchecked")
	private void initConfiguration(String customPageSize) {
		if (Util.isNotNullOrEmpty(customPageSize)) {
			// Caps the size at 300: "500" gives 300 and "50" gives 50, while "0" or a negative
			// value falls back to DEFAULT_PAGE_SIZE below. An absent or empty value gives 300
			// rather than the default.
			this.pageSize = Util.otoi(customPageSize) < 300 ? Util.otoi(customPageSize) : 300;
			if (this.pageSize <= 0) {
				LoggingUtil.warn(CLASS, "Invalid page size ''{0}'' encountered. Defaulting to {1}.", customPageSize, OracleFusionHCMConstants.DEFAULT_PAGE_SIZE);
				this.pageSize = OracleFusionHCMConstants.DEFAULT_PAGE_SIZE;
			}
		} else {
			this.pageSize = 300;
		}
		// Mutates the caller's mapping map and schema name list in place, so both must be present
		// and modifiable; the put calls at the end store the same objects back.
		Map<String, String> updateMapping = (Map<String, String>) attributes.get("attributeMappings");
		List<String> schemaAttrs = (List<String>) attributes.get("accountSchemaAttributeNames");
		// Adds three temporary attributes (assignment fields, work relationships and PersonId) so
		// fetched records carry them into processRO, which removes them before a record is
		// returned.
		updateMapping.put("TEMP_ATTR_ASSIGNMENTS", "assignments[*]['EffectiveStartDate', 'ActionCode', 'ManagerType', 'AssignmentStatus', 'DepartmentId', "
				+ "'PositionId', 'EffectiveEndDate', 'ManagerId', 'AssignmentName', 'LocationId', 'ActualTerminationDate', 'JobId', 'BusinessUnitId', 'WorkerCategory']");
		updateMapping.put("TEMP_WORKERS_ATTR_ASSIGNMENTS", "workRelationships[*]");
		updateMapping.put("TEMP_PERSON_ID", "PersonId");

		schemaAttrs.add("TEMP_ATTR_ASSIGNMENTS");
		schemaAttrs.add("TEMP_WORKERS_ATTR_ASSIGNMENTS");
		schemaAttrs.add("TEMP_PERSON_ID");

		attributes.put("attributeMappings", updateMapping);
		attributes.put("accountSchemaAttributeNames", schemaAttrs);
	}

	/**
	 * <=========Method is used to create the active worker endpoint.
	 *
	 * @param timeout
	 *            <p>
	 *            Timeout
	 *            <p>
	 * @return <p>
	 *         return active workers endPoint
	 *         <p>
	 */

	protected EndpointConfig createActiveWorkersEndpoint(int timeout) {
		activeWorkerEndpoint = OracleFusionHCMUtil.createAggregationWorkersEndpointConfig(attributes, this.pageSize,
				OracleFusionHCMUtil.getQueryEncodedWithAppendedWorkerTypeForWorkersEndPoint(OracleFusionHCMConstants.WORKERS_ACTIVE_EMPLOYEE_AGGREGATION_KEY_VALUES),
				"ActiveWorkers", timeout);
		aggregationStep = "activeData";
		return activeWorkerEndpoint;
	}

	/**
	 * Method is used to create future hired workers endpoint.
	 *
	 * @param effectiveDateOffset
	 *            <p>
	 *            date from where data need to be aggregated
	 *            <p>
	 * @param timeout
	 *            <p>
	 *            timeout
	 * @return <p>
	 *         future hire workers endpoint
	 *         <p>
	 */

	protected EndpointConfig createFutureHireWorkersEndpoints(String effectiveDateOffset, int timeout) {
		// Any non-empty offset turns on both future-hire and future-termination aggregation;
		// otherwise the endpoint stays null and null is returned.
		if (Util.isNotNullOrEmpty(effectiveDateOffset)) {
			LoggingUtil.debug(CLASS, "Creating endpoint for future hire and termination workers with date offset {0}", effectiveDateOffset);
			aggregateFutureHireTerminatedWorkers = true;
			futureHireWorkerEndpoint = OracleFusionHCMUtil.createAggregationWorkersEndpointConfig(attributes, this.pageSize,
					OracleFusionHCMUtil.getQueryEncodedWithAppendedWorkerTypeForWorkersEndPoint(OracleFusionHCMConstants.WORKERS_FUTURE_HIRE_AGGREGATION_KEY_VALUES),
					"futureHireWorker", timeout);
			aggregationStep = "activeData";
		}
		return futureHireWorkerEndpoint;
	}

	/**
	 * <===============Method is used to create Past terminated worker's endpoint.
	 *
	 * @param timeout
	 *            <p>
	 *            Timeout
	 *            <p>
	 * @return <p>
	 *         return past terminated worker's endpoint.
	 *         <p>
	 */
	protected EndpointConfig createPastTerminatedWorkersEndPoint(int timeout) {
		// Without the flag the endpoint stays null; the past phase in hasNext tests the flag
		// before touching the endpoint.
		if (aggregatePastTerminatedWorkers) {
			LoggingUtil.debug(CLASS, "Creating past terminated worker endpoint ", null);
			terminatedWorkerEndpoint = OracleFusionHCMUtil.createAggregationWorkersEndpointConfig(attributes, this.pageSize,
					OracleFusionHCMUtil.getQueryEncodedWithAppendedWorkerTypeForWorkersEndPoint(OracleFusionHCMConstants.pastTerminatedWorkerAggKeyValuesWorkersApi),
					"pastTerminatedWorkers", timeout);
		}
		return terminatedWorkerEndpoint;
	}

	/**
	 * Method is used to create Future terminated worker endpoint.
	 *
	 * @param effectiveDateOffset
	 *            <p>
	 *            date from where data need to be aggregated.
	 *            <p>
	 * @param timeout
	 *            <p>
	 *            Timeout
	 *            <p>
	 * @return <p>
	 *         return future terminated worker's endpoint.
	 *         <p>
	 */

	protected EndpointConfig createFutureTerminatedWorkersEndPoint(String effectiveDateOffset, int timeout) {
		if (Util.isNotNullOrEmpty(effectiveDateOffset)) {
			futureTerminatedWorkerEndpoint = OracleFusionHCMUtil.createAggregationWorkersEndpointConfig(attributes, this.pageSize,
					OracleFusionHCMUtil.getQueryEncodedWithAppendedWorkerTypeForWorkersEndPoint(OracleFusionHCMConstants.WORKER_FUTURE_TERMINATED_KEY_VALUE),
					"futureTerminatedWorker", timeout);
		}
		return futureTerminatedWorkerEndpoint;
	}

	/**
	 * Method is used to get the list of workers.
	 *
	 * @param aggEp
	 *            <p>
	 *            Aggregate EndPoint.
	 *            <p>
	 * @return <p>
	 *         employee list.
	 *         <p>
	 */

	@SuppressWarnings("unchecked")
	protected List<Resource> getEmployee(EndpointConfig aggEp) {
		List<Resource> resources = null;
		// hasNext calls this repeatedly with the same EndpointConfig and stops once that
		// endpoint's paging processor reports termination, so successive calls walk through the
		// pages.
		try (ExecutionMediator executionMediator = new ExecutionMediator(attributes);) {
			if (isDeveloperModeEnabled) {
				executionMediator.enableTroubleshooting();
			}
			resources = executionMediator.processEndpoint(aggEp, null, null);
			LoggingUtil.trace(CLASS, " resources -->", resources);
		} catch (Exception e) {
			// Failures go to handleConnectorException; for an SDK exception its cause is handed
			// over before the exception itself.
			LoggingUtil.error(CLASS, "Exception while aggregation : ", e);
			if (e instanceof WebServicesSdkException)
				OracleFusionHCMUtil.handleConnectorException(e.getCause());
			OracleFusionHCMUtil.handleConnectorException(e);
		}
		return resources;
	}

	/**
	 * Method is used to process RO
	 *
	 * @param accountMap
	 *            <p>
	 *            account map.
	 *            <p>
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> processRO(Map<String, Object> accountMap) {
		OracleFusionHCMUtil.formatRoForDecimalNumber(accountMap);
		// checkROWithAccountSchema may return a different map, so the result is reassigned before
		// sub-resource values are added to it.
		accountMap = OracleFusionHCMUtil.checkROWithAccountSchema(accountMap, attributes);
		OracleFusionHCMUtil.addSubResourceAttributeToRo(accountMap, userNameAndSubResources, configuredSubResourcesAttribute);

		String personNumber = (String) accountMap.get("PERSON_NUMBER");
		LoggingUtil.debug(CLASS, "Processing_Person_number: IN {0}. " + "Aggregation Step : {1} : ", personNumber, aggregationStep);
		// Only the past and active phases get extra processing; in futureHireData the stored
		// records, already processed when the constructor collected them, pass through the common
		// steps only.
		if (aggregationStep.equals("pastData")) {
			OracleFusionHCMUtil.processPastWorkersRO(accountMap, true);
		}
		if (aggregationStep.equals("activeData")) {
			OracleFusionHCMUtil.processActiveRO(personNumber, accountMap, futureHiringResources, null, futureTerminatedResource, activeWorkerIDs, true);
		}
		// The temporary attributes are removed only after the phase-specific processing, which
		// runs while they are still present.
		accountMap.remove("TEMP_ATTR_ASSIGNMENTS");
		accountMap.remove("TEMP_WORKERS_ATTR_ASSIGNMENTS");
		accountMap.remove("TEMP_PERSON_ID");
		LoggingUtil.debug(CLASS, "Processing_Person_number -OUT {0}: {1}", personNumber, accountMap);

		if (processedPersonNumber.contains(personNumber)) {
			duplicate.add(personNumber);
			LoggingUtil.debug(CLASS, "Duplicate_RO_is_returning {0} ", personNumber);
		} else {
			processedPersonNumber.add(personNumber);
		}

		return accountMap;
	}

	/**
	 * <========= Method is used to check if next value is present.
	 *
	 * @return <p>
	 *         True if a Employee is present.
	 *         <p>
	 */

	@Override
	public boolean hasNext() {
		switch (aggregationStep) {
		case "activeData":
			// Loops rather than fetching once because filtering can leave a page empty while more
			// pages remain; it stops at the first non-empty batch or when paging terminates.
			// Sub-resources for the whole batch are fetched before any record is handed out.
			while (iterator == null || (!iterator.hasNext() && !activeWorkerEndpoint.getPagingProcessor().isTerminate())) {
				LoggingUtil.debug(CLASS, "Aggregation of Active workers started, Time is: {0} ", new Date());
				List<Resource> employeeList = OracleFusionHCMUtil.filterWorkers(getEmployee(activeWorkerEndpoint), aggregatePendingAndNonWorkers, "activeData");
				iterator = employeeList.iterator();
				if (!Util.isEmpty(configuredSubResourcesAttribute)) {
					OracleFusionHCMUtil.getSubResourceAttributes(employeeList.iterator(), attributes, userNameAndSubResources);
				}
				LoggingUtil.debug(CLASS, "active workers_list_size {0}", employeeList.size());
			}
			// Once the last active page is used up the phase advances and hasNext recurses to load
			// the next phase's first batch; its return value is discarded and iterator.hasNext at
			// the end answers instead.
			if (iterator != null && !iterator.hasNext() && activeWorkerEndpoint.getPagingProcessor().isTerminate()) {
				LoggingUtil.debug(CLASS, "Aggregation of Active workers completed, Time is: {0} ", new Date());
				if (aggregateFutureHireTerminatedWorkers) {
					LoggingUtil.debug(CLASS, "Aggregation of Active workers is completed, starting Future hire and termination aggregation.", null);
					aggregationStep = "futureHireData";
				} else {
					aggregationStep = "pastData";
				}
				this.hasNext();
			}
			break;
		case "pastData":
			// The flag is tested before the endpoint, which is null when past terminations are
			// off; in that case the exhausted iterator is left in place and the iteration ends.
			while (iterator == null || (!iterator.hasNext() && aggregatePastTerminatedWorkers && !terminatedWorkerEndpoint.getPagingProcessor().isTerminate())) {
				LoggingUtil.debug(CLASS, "Aggregation of past terminated workers started, Time is: {0} ", new Date());
				List<Resource> pastTerminatedResourceList = getPastData();
				LoggingUtil.debug(CLASS, "past workers_list_size {0}", pastTerminatedResourceList.size());
				iterator = pastTerminatedResourceList.iterator();
				if (!Util.isEmpty(configuredSubResourcesAttribute)) {
					OracleFusionHCMUtil.getSubResourceAttributes(pastTerminatedResourceList.iterator(), attributes, userNameAndSubResources);
				}
			}
			LoggingUtil.debug(CLASS, "Aggregation of past terminated workers completed, Time is: {0} ", new Date());
			break;
		case "futureHireData":
			// On the first exhaustion the iterator is replaced by one over the stored future
			// hires, and on the second the phase advances to pastData. Example: active pages end
			// with 2 future hires stored; those 2 are returned next, then the past phase starts.
			if (!iterator.hasNext()) {
				if (!fetchFutureHire) {
					LoggingUtil.debug(CLASS, "Future workers_list_size {0}", futureHiringResources.size());
					iterator = futureHiringResources.values().iterator();
					fetchFutureHire = true;
				} else {
					LoggingUtil.debug(CLASS, "Aggregation of future hire workers is completed, starting past termination aggregation.", null);
					aggregationStep = "pastData";
				}
				this.hasNext();
			}
			break;
		}
		// Runs whenever the current iterator is empty after the phase handling, which marks the
		// end of the whole iteration; the current date is stored in the config and the connector
		// state, then saved.
		if (!iterator.hasNext()) {
			LoggingUtil.debug(CLASS, "Duplicate_List {0} ", duplicate);
			config.setAttribute("lastAggregationDate", new Date());
			connector.setConnectorState("lastAggregationDate", new Date());
			connector.saveConnectorState();
		}
		return iterator.hasNext();
	}

	/**
	 * <=========Method is used to get the past terminated worker's data.
	 *
	 * @return <p>
	 *         past terminated list.
	 *         <p>
	 */

	private List<Resource> getPastData() {
		List<Resource> pastTerminatedResourceList = new ArrayList<>();
		pastTerminatedResourceList = getEmployee(terminatedWorkerEndpoint);
		// Removes workers already returned in the active phase, so a person present in both
		// queries is returned only once.
		pastTerminatedResourceList = pastTerminatedResourceList.stream().filter(entry -> !activeWorkerIDs.contains(entry.get("PERSON_NUMBER"))).collect(Collectors.toList());
		List<Resource> workers = OracleFusionHCMUtil.filterWorkers(pastTerminatedResourceList, aggregatePendingAndNonWorkers, "pastData");
		return workers;
	}

	/**
	 * <===========method returns the next element in the iteration.
	 *
	 * @return <p>
	 *         account map
	 *         <p>
	 */
	@Override
	public Map<String, Object> next() {
		// No fetch happens here; the page must already have been loaded by hasNext.
		Map<String, Object> accountMap = iterator.next();
		accountMap = this.processRO(accountMap);
		return accountMap;
	}

	/**
	 * <=========Method is used to get the future terminated data.
	 *
	 * @return <p>
	 *         future termination list.
	 *         <p>
	 */
	private List<Resource> getFutureTerminatedAndConvertedDataList(List<Resource> futureTerminatedResourceList) {
		LoggingUtil.debug(CLASS, "Started fetching future terminated workers, Time is: {0} ", new Date());
		// Future terminations come from a single getEmployee call, unlike the paged loops
		// elsewhere, and are filtered with the pastData rule.
		futureTerminatedResourceList = this.getEmployee(futureTerminatedWorkerEndpoint);
		futureTerminatedResourceList = OracleFusionHCMUtil.filterWorkers(futureTerminatedResourceList, aggregatePendingAndNonWorkers, "pastData");
		LoggingUtil.debug(CLASS, "Completed fetching future terminated workers, Time is: {0} ", new Date());
		return futureTerminatedResourceList;
	}

	/**
	 * Method is used to get future terminated workers.
	 */
	@SuppressWarnings("unchecked")
	private void getFutureTerminaedeWorkers() {
		List<Resource> futureTerminatedResourceList = new ArrayList<Resource>();
		futureTerminatedResourceList = getFutureTerminatedAndConvertedDataList(futureTerminatedResourceList);
		// setFutureValuesForTerminatedWorker runs on the list before it becomes the map passed to
		// processActiveRO during the active phase.
		OracleFusionHCMUtil.setFutureValuesForTerminatedWorker(futureTerminatedResourceList);
		this.futureTerminatedResource = OracleFusionHCMUtil.convertResourceListToMap(futureTerminatedResourceList);
	}

	/**
	 * method is used to get the list of future hiring workers.
	 */
	private void getFutureHiringResources() {
		// Drained eagerly because the active phase needs the complete futureHiringResources map
		// before the first active record is processed; the returned maps are discarded, since only
		// the side effects of next matter.
		FutureHiringResourceIterator futureHiringResourceIterator = new FutureHiringResourceIterator();
		while (futureHiringResourceIterator.hasNext()) {
			futureHiringResourceIterator.next();
		}
	}

	/**
	 * <===========Class FutureHiringResourceIterator implements an internal Iterator subclass for fetching all the
	 * future hire workers on demand.
	 *
	 */
	@SuppressWarnings("unchecked")
	private class FutureHiringResourceIterator implements Iterator<Map<String, Object>> {
		/**
		 * Starts as an empty iterator rather than null, so the first hasNext fetches only when
		 * future aggregation is on and the endpoint still has pages.
		 */
		private Iterator<Resource> futureHiringIterator = null;

		public FutureHiringResourceIterator() {
			futureHiringIterator = Collections.emptyIterator();
		}

		@Override
		public boolean hasNext() {
			// Fetches another page while the current one is used up, future aggregation is on and
			// paging has not terminated, so with the flag off it returns false at once.
			if (futureHiringIterator == null
					|| (!futureHiringIterator.hasNext() && aggregateFutureHireTerminatedWorkers && !OracleFusionHCMWorkersIterator.this.futureHireWorkerEndpoint.getPagingProcessor().isTerminate())) {
				LoggingUtil.debug(CLASS, "Aggregation of Future hired workers started, Time is: {0} ", new Date());
				List<Resource> resources = getEmployee(OracleFusionHCMWorkersIterator.this.futureHireWorkerEndpoint);
				resources = OracleFusionHCMUtil.filterWorkers(resources, aggregatePendingAndNonWorkers, "activeData");
				LoggingUtil.debug(CLASS, "FUTURE workers_list_size {0}", resources.size());
				futureHiringIterator = resources.iterator();
				if (!Util.isEmpty(configuredSubResourcesAttribute)) {
					OracleFusionHCMUtil.getSubResourceAttributes(resources.iterator(), attributes, userNameAndSubResources);
				}
			}
			return futureHiringIterator.hasNext();
		}

		/**
		 * Method returns the next element in the iteration.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Map<String, Object> next() {
			// aggregationStep is still activeData while the constructor drains this iterator, so
			// processRO applies the active processing and records the person number in
			// processedPersonNumber.
			Map<String, Object> accountMap = processRO(futureHiringIterator.next());
			String personNumber = (String) accountMap.get("PERSON_NUMBER");

			accountMap.put("FUTURE_ACTION", "HIRE");
			// FUTURE_DATE is copied from the assignment effective start date, and the account is
			// flagged disabled until the hire takes effect.
			accountMap.put("FUTURE_DATE", accountMap.get(EmployeeAttribute.ASSIGNMENT_EFFECTIVE_START_DATE.toString()));
			accountMap.put("*disabled*", true);

			// A separate Resource copy is stored by person number, so a later record with the same
			// number replaces an earlier one; these copies are what the futureHireData phase
			// returns.
			Resource resource = new Resource();
			resource.putAll(accountMap);

			futureHiringResources.put(personNumber, resource);
			futureWorkerIDs.add(personNumber);
			accountMap.remove("TEMP_ATTR_ASSIGNMENTS");
			accountMap.remove("TEMP_PERSON_ID");
			LoggingUtil.debug(CLASS, "Future Person record for ID {0}: {1}", personNumber, accountMap);
			return accountMap;
		}
	};
}
