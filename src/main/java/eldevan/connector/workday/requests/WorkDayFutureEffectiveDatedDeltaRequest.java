/*
 * Builds paged Get_Workers requests for worker records with future effective dated changes,
 * filtered to a list of business process names taken from the connector config. The constructor
 * reads config once for the response groups, the page size and the business process list. Each
 * getRequest call first reloads the last aggregation date and the effective date offset, then
 * builds the criteria, the response group with transaction log data, the as-of effective date, the
 * page number and the page size. The request type and response filter are fields reused across
 * calls rather than rebuilt for each page.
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
 * Builds Get_Workers requests for aggregating future effective dated worker records.
 * The request is based on the configured future hire, termination and additional
 * business processes.
 *
 */
public class WorkDayFutureEffectiveDatedDeltaRequest implements
		WorkDayRequest {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayFutureEffectiveDatedDeltaRequest.class);

	/**
	 * Created once in the constructor; each page call overwrites their criteria, response group,
	 * page and count.
	 */
	private Get_Workers_RequestType workerRequestType;
	private Response_FilterType responseFilter;
	private Map<String, String> responseGroupMap;
	private boolean excludeInactiveWorkers;
	private ConnectorConfig config;

	/**
	 * Page size sent as the response filter count; defaults to 100 unless ChunkSize is non-empty.
	 */
	private int chunkCount;
	private Date lastAggregationDate;
	/**
	 * Days added to the as-of effective date; reloaded from EffectiveDateOffset on every
	 * getRequest call.
	 */
	private int futureOffset;
	/**
	 * Filled once in the constructor in the order hire, termination, then additional processes;
	 * duplicates are kept.
	 */
	private List<String> futureBusinessProcesses;
	
	public WorkDayFutureEffectiveDatedDeltaRequest(ConnectorConfig config) throws Exception {
		this.workerRequestType = null;
		this.responseFilter = null;
		this.responseGroupMap = null;
		this.excludeInactiveWorkers = false;
		this.config = null;
		this.chunkCount = 100;
		this.lastAggregationDate = null;
		this.futureOffset = 0;
		this.futureBusinessProcesses= new ArrayList<String>();
		this.workerRequestType = new Get_Workers_RequestType();	
		this.responseFilter = new Response_FilterType();
		this.config = config;
		// Must run after config is assigned, because the list is read from config attributes.
		prepareFutureBusinessProcessList();
		// A missing Configure_Response_Group attribute yields an empty map, so the helpers below
		// never receive null.
		this.responseGroupMap = (config.getAttribute("Configure_Response_Group") != null) ? (Map<String, String>) config
				.getAttribute("Configure_Response_Group")
				: new HashMap<String, String>();
		String chunk = config.getString("ChunkSize");
		if (Util.isNotNullOrEmpty(chunk)) {
			this.chunkCount = Util.atoi(chunk);
		}

	}


	@Override
	public Get_Workers_Request getRequest(int pageNumber) {
		// Reloading here means each page uses the values currently held in config, not those seen
		// at construction.
		setInitialParameters();
		return createFutureEffectiveDatedDeltaRequest(pageNumber);
		
	}
	
	/**
	 * Request to aggregate the future effective dated workers.
	 * The request criteria is restricted to the future business processes
	 * and transaction log data is included in the response.
	 * 
	 * @param pageNumber
	 * @return
	 */
	public  Get_Workers_Request createFutureEffectiveDatedDeltaRequest(final int pageNumber){
		LOGGER.debug(()-> "Creating request for Page "+pageNumber);
		Get_Workers_Request workerRequest = new Get_Workers_Request();
		// Uses the same static helpers as full aggregation, then the delta helper narrows the
		// criteria.
		Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap,excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap,WorkDayCommonHelperUtility.getSchemaAttributeNames(config, "account"),WorkDayCommonHelperUtility.getAPIversion(config.getString("version")));
		// The as-of date comes from futureOffset and the configured server time zone.
		responseFilter.setAs_Of_Effective_Date(WorkDayCommonHelperUtility.getAsOfEffectiveCalenderDate(futureOffset, WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"))).getTime());
		// Adds the window based on lastAggregationDate and futureOffset, plus the business process
		// filter, onto the shared criteria object.
		WorkDayDeltaAggregationRequests.setFutureEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")),lastAggregationDate,
				futureOffset, futureBusinessProcesses, workerRequestCriteria);
		workerResponseGroupType.setInclude_Transaction_Log_Data(true);
		Page_type1 page_type = new Page_type1();
		// Scale 0 keeps the page a whole number; an int input such as 3 stays 3, so the rounding
		// mode never changes it.
		BigDecimal page_num = new BigDecimal(pageNumber);
		page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		responseFilter.setPage(page_type);
		workerRequest.setGet_Workers_Request(workerRequestType);
		responseFilter.setPage(page_type);
		Count_type1 count_of_account = new Count_type1();
		// For example, ChunkSize "250" makes each page ask for 250 workers.
		BigDecimal count_per_page = new BigDecimal(chunkCount);
		count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		count_of_account.setCount_type0(count_per_page);
		responseFilter.setCount(count_of_account);
		workerRequestType.setRequest_Criteria(workerRequestCriteria);
		workerRequestType.setResponse_Group(workerResponseGroupType);
		workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		return workerRequest;
	}

	/**
	 * This method sets 
	 * LastAggregation Date
	 * Future Effective date Offset
	 */
	public void setInitialParameters() {
		this.lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);
		String effective_date_offset = config.getString("EffectiveDateOffset");
		// Parsed again on each call, so a config change to the offset affects the next page built.
		this.futureOffset =  Util.atoi(effective_date_offset);
		
		
	
	}
	
	/**
	 * 	
	 * It reads all future datable Business process configured in Application
	 */
	public void prepareFutureBusinessProcessList() {
		// Falls back to the default hire events from WorkDayConstants when the attribute is
		// absent.
		List efffutureHireEvents = (config.getAttribute("Future_Hire_Events") != null) ? (List) config
				.getAttribute("Future_Hire_Events")
				: WorkDayConstants.default_future_hire_events;
		List futureTerminationEvents = null;
		// With SKIP_FUTURE_TERMINATION_RECORDS true, the termination list stays null and the
		// emptiness check below skips it.
		if(!config.getBoolean("SKIP_FUTURE_TERMINATION_RECORDS")) {
			futureTerminationEvents = (config.getAttribute("Future_Termination_Events") != null) ? (List) config
				.getAttribute("Future_Termination_Events")
				: WorkDayConstants.default_future_termination_events;
		}
		if (!Util.isEmpty(efffutureHireEvents)) {
			futureBusinessProcesses
					.addAll(efffutureHireEvents);
			LOGGER.debug(() -> "Future hiring events "+efffutureHireEvents);
		}
		if (!Util.isEmpty(futureTerminationEvents)) {
			futureBusinessProcesses
					.addAll(futureTerminationEvents);
			// futureTerminationEvents is assigned twice, so it is not effectively final; this copy
			// lets the lambda capture it.
			List efffutureTerminationEvents = futureTerminationEvents;
			LOGGER.debug(() -> "Future terminating events "+efffutureTerminationEvents);
		}
		// Additional processes are appended last and only when the attribute exists; there is no
		// default list.
		if ((config.getAttribute("Future_Data_Business_Process") != null)) {
			LOGGER.debug(() -> "Found Additional Future Data Business process Key "+(List) config
					.getAttribute("Future_Data_Business_Process"));
			futureBusinessProcesses.addAll((List) config
					.getAttribute("Future_Data_Business_Process"));
		}
	}

}
