/*
 * Builds one Workday Get_Workers request per page for workers terminated in the past. The
 * constructor fixes the response-group settings and the page size from the configuration. Each
 * getRequest call rereads the offset, time zone and termination events and passes them to
 * createTerminatedWorkerRequest. That method gets the criteria and response group from
 * WorkDayFullAggregationRequest's static helpers, hands them to setPastTerminatedWorkerRequest
 * with the last aggregation date and the shared WorkDayVariablesUtility, adds any configured
 * organizations, and wraps everything in a page and count filter. Callers step pageNumber from 1
 * to page through the results.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Count_type1;
import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_RequestType;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Response_GroupType;

/**
 * Builds the paged Get_Workers requests for the workers terminated in the past: the transaction
 * log of the termination business processes within Past_Termination_Offset days (split in two
 * windows when splitPastTerminationOffsetBy is set).
 */
public class WorkDayTerminatedWorkerRequest implements WorkDayRequest {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayTerminatedWorkerRequest.class);

	/**
	 * Response group settings keyed by name, read once and used by both the criteria and the
	 * response-group builders on every page.
	 */
	private Map<String, String> responseGroupMap;
	/** Terminated workers are inactive, so they are not excluded. */
	private boolean excludeInactiveWorkers = false;
	private ConnectorConfig config;
	/**
	 * Workers per page, sent as the Response_Filter Count.
	 */
	private int chunkCount = 100;
	/**
	 * Shared with the iterators and passed to setPastTerminatedWorkerRequest on each page, so
	 * state held there reaches every page's request.
	 */
	private WorkDayVariablesUtility workDayVariablesUtility;

	/**
	 * @param config the connector's configuration
	 * @param workDayVariablesUtility the aggregation's shared state (which window of a split)
	 */
	@SuppressWarnings("unchecked")
	public WorkDayTerminatedWorkerRequest(ConnectorConfig config, WorkDayVariablesUtility workDayVariablesUtility) {
		this.config = config;
		this.workDayVariablesUtility = workDayVariablesUtility;
		responseGroupMap = config.getAttribute("Configure_Response_Group") != null
				? (Map<String, String>) config.getAttribute("Configure_Response_Group")
				: new HashMap<>();
		String chunk = config.getString("ChunkSize");
		// A missing or empty ChunkSize keeps the default of 100.
		if (Util.isNotNullOrEmpty(chunk)) {
			chunkCount = Util.atoi(chunk);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Get_Workers_Request getRequest(int pageNumber) {
		int pastTerminationOffset = Util.atoi(config.getString("Past_Termination_Offset"));
		String serverTimeZone = WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"));
		// Without a configured list, WorkDayConstants.default_termination_events is used.
		List<String> terminationEvents = config.getAttribute("Termination_Events") != null
				? (List<String>) config.getAttribute("Termination_Events")
				: WorkDayConstants.default_termination_events;
		return createTerminatedWorkerRequest(pageNumber, pastTerminationOffset, serverTimeZone, terminationEvents);
	}

	/**
	 * @return the request of the page for the terminations of the past offset's window
	 */
	public Get_Workers_Request createTerminatedWorkerRequest(int pageNumber, int pastTerminationOffset,
			String serverTimeZone, List<String> terminationEvents) {
		LOGGER.debug(() -> "Creating terminated worker request for page " + pageNumber);
		Get_Workers_Request workerRequest = new Get_Workers_Request();
		// The criteria and response group are built fresh for each page, so what is added to them
		// below stays within this page's request.
		Worker_Request_CriteriaType requestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap,
				excludeInactiveWorkers);
		Worker_Response_GroupType responseGroup = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap,
				WorkDayCommonHelperUtility.getSchemaAttributeNames(config, "account"),
				WorkDayCommonHelperUtility.getAPIversion(config.getString("version")));

		// Called with this page's criteria and response group before they are attached below; the
		// last aggregation date passed is null when the application has none saved.
		WorkDayFullAggregationRequest.setPastTerminatedWorkerRequest(pastTerminationOffset,
				WorkDayCommonHelperUtility.getLastAggregationDate(config), serverTimeZone, terminationEvents,
				requestCriteria, responseGroup, config, workDayVariablesUtility);
		// Adds one Organization_Reference per ID in the comma-separated Organization_Reference_ID
		// setting, and nothing when that setting is empty.
		WorkDayCommonHelperUtility.addOrganizationReferenceIDIfApplicable(config, requestCriteria);

		Page_type1 page = new Page_type1();
		// Page and count go as BigDecimal; for example, pageNumber 3 with chunkCount 100 asks for
		// the third block of up to 100 workers.
		page.setPage_type0(new BigDecimal(pageNumber));
		Count_type1 count = new Count_type1();
		count.setCount_type0(new BigDecimal(chunkCount));
		Response_FilterType responseFilter = new Response_FilterType();
		responseFilter.setPage(page);
		responseFilter.setCount(count);

		Get_Workers_RequestType workerRequestType = new Get_Workers_RequestType();
		workerRequestType.setRequest_Criteria(requestCriteria);
		workerRequestType.setResponse_Group(responseGroup);
		workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		return workerRequest;
	}
}
