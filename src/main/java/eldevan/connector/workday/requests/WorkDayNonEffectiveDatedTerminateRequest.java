/*
 * Builds a paged Workday Get_Workers request that collects terminations since the last
 * aggregation. The constructor reads the configuration once: the future termination event names,
 * the response group map and the chunk size. Each getRequest call reloads the last aggregation
 * date, then assembles the request criteria and response group through the
 * WorkDayFullAggregationRequest helpers. It adds the delta window through
 * WorkDayDeltaAggregationRequests and sets the page and count filter. The same request type and
 * response filter objects are mutated on every call, so every returned request wraps those shared
 * instances.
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
 * This class creates request to get non-effective dated termination details
 *
 */

public class WorkDayNonEffectiveDatedTerminateRequest implements WorkDayRequest{

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayNonEffectiveDatedTerminateRequest.class);

	private Get_Workers_RequestType workerRequestType;

	private Response_FilterType responseFilter;

	private Map<String,String> responseGroupMap;

	private boolean excludeInactiveWorkers;
	
	private ConnectorConfig config;
	
	/**
	 * Records per page: defaults to 100 and is replaced only when ChunkSize is non-empty.
	 */
	private int chunkCount;
	
	private Date lastAggregationDate;

	private Date currentTime;

	/**
	 * Termination event names passed to the delta criteria; prepareFutureBusinessProcessList
	 * appends to it rather than replacing it.
	 */
	private List<String> futureBusinessProcesses;

	/**
	 * Constructor
	 * @param config
	 * @param currentTime
	 */

	public WorkDayNonEffectiveDatedTerminateRequest(ConnectorConfig config, Date currentTime) {

		this.workerRequestType = null;
		this.responseFilter = null;
		this.responseGroupMap = null;
		this.excludeInactiveWorkers = false;
		this.config = null;
		this.chunkCount = 100;
		this.lastAggregationDate = null;
		this.currentTime = null;
		this.futureBusinessProcesses = new ArrayList<>();

		this.workerRequestType = new Get_Workers_RequestType();

		this.responseFilter = new Response_FilterType();

		this.config = config;
		
		// Must run after config is assigned above, because it reads the configuration.
		this.prepareFutureBusinessProcessList();

		// A missing Configure_Response_Group yields an empty map, so the helpers below never
		// receive null.
		this.responseGroupMap = (Map<String,String>) config.getAttribute("Configure_Response_Group") != null ? (Map<String,String>) config.getAttribute("Configure_Response_Group"):new HashMap<>();

		String chunk = config.getString("ChunkSize");
		if (Util.isNotNullOrEmpty(chunk)) {
			// For example, a ChunkSize of "250" makes each page request 250 workers; an empty
			// value keeps 100.
			chunkCount = Util.atoi(chunk);
		}
		
		this.currentTime=currentTime;
	}

	@Override
	public Get_Workers_Request getRequest(int pageNumber) {
		
		// The date is reloaded on every page, so each page uses whatever date the configuration
		// currently holds.
		this.setInitialParameters();

		return createNonEffectiveDatedDeltaRequest(pageNumber);
	}

	/**
	 * This method creates non-effective dated termination request to retrieve delta changes during aggregation.
	 * @param pageNumber
	 * @return
	 */
	public Get_Workers_Request createNonEffectiveDatedDeltaRequest(int pageNumber){

		LOGGER.debug(()->"Creating request for Page " + pageNumber);

		Get_Workers_Request workerRequest = new Get_Workers_Request();

		// excludeInactiveWorkers is only ever set to false in this class, so inactive workers are
		// not excluded here.
		Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(this.responseGroupMap,this.excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(this.responseGroupMap,
				WorkDayCommonHelperUtility.getSchemaAttributeNames(this.config,"account"),WorkDayCommonHelperUtility.getAPIversion(this.config.getString("version")));

		// Writes the date window and the future event names onto the criteria object, which is
		// attached to the request further down.
		WorkDayDeltaAggregationRequests.setNonEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(this.config.getString("ServerTimeZone")),this.lastAggregationDate, this.config.getString("pastEffectiveDateOffset"),
				this.futureBusinessProcesses,workerRequestCriteria,currentTime);
		WorkDayCommonHelperUtility.addOrganizationReferenceIDIfApplicable(this.config, workerRequestCriteria);

		Page_type1 page_type = new Page_type1();
		BigDecimal page_num = new BigDecimal(pageNumber);
		// The value is already a whole number, so scale 0 changes nothing: page 3 stays 3.
		page_num = page_num.setScale(0,BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		responseFilter.setPage(page_type);

		workerRequest.setGet_Workers_Request(this.workerRequestType);
		this.responseFilter.setPage(page_type);

		Count_type1 count_of_account = new Count_type1();

		BigDecimal count_per_page = new BigDecimal(this.chunkCount);
		count_per_page = count_per_page.setScale(0,BigDecimal.ROUND_HALF_EVEN);
		count_of_account.setCount_type0(count_per_page);

		this.responseFilter.setCount(count_of_account);

		// Transaction log data is switched off after the helper builds the group, overriding
		// whatever the helper set.
		workerResponseGroupType.setInclude_Transaction_Log_Data(false);

		this.workerRequestType.setRequest_Criteria(workerRequestCriteria);		
		this.workerRequestType.setResponse_Group(workerResponseGroupType);		
		this.workerRequestType.setResponse_Filter(responseFilter);		

		// Sets the same request type object again, now carrying the criteria, group and filter
		// assigned just above.
		workerRequest.setGet_Workers_Request(this.workerRequestType);		

		return workerRequest;
	}

	/**
	 * This method sets the initial parameters like last aggregation date to be used in the request
	 */
	public void setInitialParameters() {

		this.lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(this.config);
	}

	/**
	 * This method extracts the future dated business process list configured in connector configuration 
	 * that needs to be captured during aggregation
	 */

	public void prepareFutureBusinessProcessList() {

		// When Future_Termination_Events is absent, the constant default list from
		// WorkDayConstants is used instead.
		List<String> futureTerminationEvents =(List<String>) this.config.getAttribute("Future_Termination_Events") != null?
				(List<String>) this.config.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events;

		LOGGER.debug(()-> "Future terminating events " + futureTerminationEvents );

		// An empty configured list adds nothing, leaving the business process list empty.
		if(!Util.isEmpty(futureTerminationEvents))
			futureBusinessProcesses.addAll(futureTerminationEvents);
		
	}
}
