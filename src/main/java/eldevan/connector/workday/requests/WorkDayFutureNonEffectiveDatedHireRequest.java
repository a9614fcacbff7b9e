/*
 * Builds paged Get_Workers requests for future-dated hire activity. The constructor reads the
 * response group map, the page size and the business process names from config once. getRequest
 * re-reads the last aggregation date and the day offset before building each page. The as-of
 * effective date is shifted by that offset, and the criteria filtering is delegated to
 * WorkDayDeltaAggregationRequests. Every call reuses and overwrites the same request type and
 * response filter objects.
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

public class WorkDayFutureNonEffectiveDatedHireRequest implements WorkDayRequest {
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayFutureNonEffectiveDatedHireRequest.class);
	private Get_Workers_RequestType workerRequestType;
	private Response_FilterType responseFilter;
	private Map<String,String> responseGroupMap;
	private boolean excludeInactiveWorkers;
	private ConnectorConfig config;
	private int chunkCount;
	private Date lastAggregationDate;
	private Date currentTime;
	/**
	 * Day offset from the EffectiveDateOffset setting, refreshed on every getRequest call; it
	 * shifts both the as-of date and the delta criteria.
	 */
	private int futureOffset;
	private List<String> futureBusinessProcesses;
	
	/**
	 * Constructor sets all the initial parameters required later
	 * @param config
	 * @param currentTime
	 */
	public WorkDayFutureNonEffectiveDatedHireRequest(ConnectorConfig config, Date currentTime){
		this.workerRequestType = null;
		this.responseFilter = null;
		this.responseGroupMap = null;
		this.excludeInactiveWorkers = false;
		this.config = null;
		// Default page size, used unless a non-empty ChunkSize setting overrides it.
		this.chunkCount = 100;
		this.lastAggregationDate= null;
		this.currentTime= null;
		this.futureOffset= 0;
		this.futureBusinessProcesses = new ArrayList<String>();
		this.workerRequestType = new Get_Workers_RequestType();
		this.responseFilter =  new Response_FilterType();
		this.config = config;
		// Must run after config is assigned, because the list is built from config attributes.
		this.prepareFutureBusinessProcessList();
		// A missing Configure_Response_Group attribute yields an empty map, so later lookups work
		// on no entries rather than null.
		this.responseGroupMap = (config.getAttribute("Configure_Response_Group") != null) ? (Map<String, String>) config.getAttribute("Configure_Response_Group") : new HashMap<String,String>();
		String chunk  = config.getString("ChunkSize");
		if(Util.isNotNullOrEmpty(chunk)) {
			this.chunkCount = Util.atoi(chunk);
		}
		this.currentTime = currentTime;
		
	}
	/**
	 * Builds the request for future dated hire records for the given page.
	 * @param pageNumber
	 * @return Get_Workers_Request 
	 */
	@Override
	public Get_Workers_Request getRequest(int pageNumber) {
		// Refreshing here means each page picks up the current last aggregation date and offset
		// before the request is built.
		setInitialParameters();
		return createFutureNonEffectiveDatedDeltaRequest(pageNumber);
	}	
	
	public Get_Workers_Request createFutureNonEffectiveDatedDeltaRequest(int pageNumber){
		LOGGER.debug(() -> "Creating request for Page " + pageNumber);
		Get_Workers_Request workerRequest = new Get_Workers_Request();
        // Criteria and response group come from the same static helpers the full aggregation uses,
        // so both requests share response group behaviour.
        Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap, excludeInactiveWorkers);
        Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, WorkDayCommonHelperUtility.getSchemaAttributeNames(config, "account"), WorkDayCommonHelperUtility.getAPIversion(config.getString("version")));
		// Set the as-of effective date shifted by the future offset
		responseFilter.setAs_Of_Effective_Date(WorkDayCommonHelperUtility.getAsOfEffectiveCalenderDate(futureOffset,
				WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"))).getTime());
		// Set the request criteria
		WorkDayDeltaAggregationRequests.setFutureNonEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), lastAggregationDate, futureOffset, futureBusinessProcesses, workerRequestCriteria, currentTime);
		// Runs after the delta criteria are set, so any organization reference is added on top of
		// them.
		WorkDayCommonHelperUtility.addOrganizationReferenceIDIfApplicable(config, workerRequestCriteria);
		workerResponseGroupType.setInclude_Transaction_Log_Data(true); 
		//Set the page number
		Page_type1 page_type = new Page_type1();
		BigDecimal page_num = new BigDecimal(pageNumber);
		// The page number is already whole, so scale 0 leaves it unchanged (page 3 stays 3) and
		// the rounding mode never takes effect.
		page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		responseFilter.setPage(page_type);
		// The filter object is shared by reference, so the page and count set after this line are
		// still part of the request.
		workerRequest.setGet_Workers_Request(workerRequestType);
		responseFilter.setPage(page_type);
		//Set Number of Accounts in every page
		Count_type1 count_of_account = new Count_type1();
		BigDecimal count_per_page = new BigDecimal(this.chunkCount);
		// Gives a whole-number count, so a ChunkSize of 250 is sent as 250 per page.
		count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		count_of_account.setCount_type0(count_per_page);
		responseFilter.setCount(count_of_account);
		// Set the filters, response group and the criteria in the request
		workerRequestType.setRequest_Criteria(workerRequestCriteria);
		workerRequestType.setResponse_Group(workerResponseGroupType);
		workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		return workerRequest;
	}

	
    public void setInitialParameters(){
		// Must run before the request is built, since the delta criteria compare against this
		// date.
		lastAggregationDate =  WorkDayCommonHelperUtility.getLastAggregationDate(config);
		String effective_date_offset = config.getString("EffectiveDateOffset");
		futureOffset = Util.atoi(effective_date_offset) ;
    }
    
	public void prepareFutureBusinessProcessList() {
		// If Future_Hire_Events is absent, the constant default list is used; an empty list adds
		// nothing.
		List<String> futureHireEvents = (config.getAttribute("Future_Hire_Events") != null) ? (List<String>) config.getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events;
		if(!Util.isEmpty(futureHireEvents)) {
			futureBusinessProcesses.addAll(futureHireEvents);
			LOGGER.debug(() -> "Future hiring events " + futureHireEvents);
		}
		// Extra business processes are appended after the hire events without removing duplicates,
		// and they extend the same list the delta criteria receive.
		if( (List<String>) config.getAttribute("Future_Data_Business_Process") != null ) {
			LOGGER.debug(() -> "Found Additional Future Data Business process Key " + (List<String>) config.getAttribute("Future_Data_Business_Process"));
			futureBusinessProcesses.addAll((List<String>) config.getAttribute("Future_Data_Business_Process"));
		}
	}
}
