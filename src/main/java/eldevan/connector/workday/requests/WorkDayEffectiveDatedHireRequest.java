/*
 * Builds paged Workday Get_Workers requests for workers whose hire or other configured future
 * business processes take effect after the last aggregation checkpoint. The constructor reads the
 * config once to get the response group map, the page size and the list of future business process
 * names. Each getRequest call first reloads the checkpoint. It then builds the criteria and
 * response group with shared helpers, adds the effective-dated delta criteria, and fills in the
 * page number and page size.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;

import workday.com.Count_type1;
import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_RequestType;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Response_GroupType;

/**
 * 
 * Class to populate an Get_Workers_Request object with request criteria to get
 * updated account information. The checkpoint is the previous
 * Aggregation date.
 * 
 * The request also covers the configured future business processes.
 * 
 */
public class WorkDayEffectiveDatedHireRequest implements WorkDayRequest {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayEffectiveDatedHireRequest.class);
	private Get_Workers_RequestType workerRequestType;
	private Response_FilterType responseFilter;
	private Map<String, String> responseGroupMap;
	private boolean excludeInactiveWorkers;
	private ConnectorConfig config;
	/**
	 * Records per page, sent as the Count filter. It stays 100 unless the ChunkSize config value
	 * is non-empty.
	 */
	private int chunkCount;
	/**
	 * Checkpoint for the delta criteria. It is null until setInitialParameters runs.
	 */
	private Date lastAggregationDate;
	/**
	 * Hire events plus any extra future data business processes, filled once by the constructor.
	 */
	private List<String> futureBusinessProcesses;

	public WorkDayEffectiveDatedHireRequest(ConnectorConfig config) {
		workerRequestType = null;
		responseFilter = null;
		responseGroupMap = null;
		excludeInactiveWorkers = false;
		this.config = null;
		chunkCount = 100;
		lastAggregationDate = null;
		futureBusinessProcesses = new ArrayList<String>();
		workerRequestType = new Get_Workers_RequestType();
		responseFilter = new Response_FilterType();
		this.config = config;
		// Must run after config is assigned, since it reads Future_Hire_Events and
		// Future_Data_Business_Process from it.
		prepareFutureBusinessProcessList();
		// A missing Configure_Response_Group gives an empty map, so the helpers below get a map
		// rather than null.
		responseGroupMap = (Map) ((config.getAttribute("Configure_Response_Group") != null)
				? config.getAttribute("Configure_Response_Group") : (new HashMap<String, String>()));
		String chunk = config.getString("ChunkSize");
		if (Util.isNotNullOrEmpty(chunk))
			chunkCount = Util.atoi(chunk);
	}

	public Get_Workers_Request getRequest(int pageNumber) {
		// Reloads the checkpoint for every page, so calling createEffectiveDatedDeltaRequest
		// directly without this leaves lastAggregationDate null or stale.
		setInitialParameters();
		return createEffectiveDatedDeltaRequest(pageNumber);

	}

	public Get_Workers_Request createEffectiveDatedDeltaRequest(int pageNumber)
	{
		LOGGER.debug(() -> "Creating request for Page " + pageNumber);
		Get_Workers_Request workerRequest = new Get_Workers_Request();
		Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(
				responseGroupMap,
				excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(
				responseGroupMap,
				WorkDayCommonHelperUtility.getSchemaAttributeNames(config, "account"),
				WorkDayCommonHelperUtility.getAPIversion(config.getString("version")));

		// set requestCriteria for future business processes
		WorkDayDeltaAggregationRequests.setEffectiveDatedDeltaRequest(
				WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), lastAggregationDate,
				futureBusinessProcesses, workerRequestCriteria);
		// Runs after the delta criteria are set and adds to the same criteria object.
		WorkDayCommonHelperUtility.addOrganizationReferenceIDIfApplicable(config, workerRequestCriteria);
		Page_type1 page_type = new Page_type1();
		BigDecimal page_num = new BigDecimal(pageNumber);
		// Page numbers are whole, so scale 0 with rounding mode 6 (half-even) keeps the value
		// unchanged; page 3 stays 3.
		page_num = page_num.setScale(0, 6);
		page_type.setPage_type0(page_num);
		// responseFilter and workerRequestType are fields reused by every call, so a request
		// returned earlier points at the same objects and shows the latest page and criteria.
		responseFilter.setPage(page_type);
		workerRequest.setGet_Workers_Request(workerRequestType);
		responseFilter.setPage(page_type);
		Count_type1 count_of_account = new Count_type1();
		// With the default chunk size, each page asks for 100 workers.
		BigDecimal count_per_page = new BigDecimal(chunkCount);
		count_per_page = count_per_page.setScale(0, 6);
		count_of_account.setCount_type0(count_per_page);
		responseFilter.setCount(count_of_account);
		// Transaction log data is turned off here, after the helper built the group, whatever the
		// response group map holds.
		workerResponseGroupType.setInclude_Transaction_Log_Data(Boolean.valueOf(false));
		workerRequestType.setRequest_Criteria(workerRequestCriteria);
		workerRequestType.setResponse_Group(workerResponseGroupType);
		workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		return workerRequest;

	}

	public void setInitialParameters() {
		lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);

	}

	public void prepareFutureBusinessProcessList() {
		// A configured Future_Hire_Events list replaces the default hire events rather than adding
		// to them.
		List futureHireEvents = (List) ((config.getAttribute("Future_Hire_Events") != null)
									? config.getAttribute("Future_Hire_Events")
									: WorkDayConstants.default_future_hire_events);

		LOGGER.debug(() -> "Future hiring events " + futureHireEvents);

		if (!Util.isEmpty(futureHireEvents))
			futureBusinessProcesses.addAll(futureHireEvents);
		// Extra processes are appended after the hire events. Nothing removes duplicates, and
		// calling this method again appends both lists a second time.
		if (((List) config.getAttribute("Future_Data_Business_Process")) != null) {
			LOGGER.debug(() -> "Found Additional Future Data Business process Key " + (config.getAttribute("Future_Data_Business_Process")));
			futureBusinessProcesses.addAll((List) config.getAttribute("Future_Data_Business_Process"));
		}
	}


}
