/*
 * Builds the paged Get_Workers request for delta aggregation of business process events that are
 * not effective dated. The constructor captures the config, chunk size, response group map, event
 * list and a caller-supplied currentTime. getRequest refreshes the last aggregation date, then
 * createNonEffectiveDatedDeltaRequest builds criteria and response group with
 * WorkDayFullAggregationRequest helpers.
 * WorkDayDeltaAggregationRequests.setNonEffectiveDatedDeltaRequest then fills the criteria from
 * the time zone, last aggregation date, past offset, events and currentTime. The request type and
 * filter are fields, so each call fills and returns the same nested instances.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.math.BigDecimal;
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
 * This class is used to create Get_Worker_Request object for Non-Effective 
 * dated Business process events.
 *
 */
public class WorkDayNonEffectiveDatedDeltaRequest implements WorkDayRequest
{
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayNonEffectiveDatedDeltaRequest.class);
	
	//Field Variable
	private Get_Workers_RequestType workerRequestType;
	private Response_FilterType responseFilter;
	private Map<String, String> responseGroupMap;
	/**
	 * No code here sets this, so setRequestCriteria always receives false.
	 */
	private boolean excludeInactiveWorkers;
	private ConnectorConfig config;
	private int chunkCount;
	private Date lastAggregationDate;
	/**
	 * Fixed at construction and passed on every call, so all pages built by one instance use the
	 * same time.
	 */
	private Date currentTime;
	private List<String> deltaBusinessProcesses;
	
	public WorkDayNonEffectiveDatedDeltaRequest(ConnectorConfig config, Date currentTime)
	{

		workerRequestType = null;
		responseFilter = null;
		responseGroupMap = null;
		excludeInactiveWorkers = false;
		this.config = null;
		chunkCount = 100;
		lastAggregationDate = null;
		this.currentTime = null;
		deltaBusinessProcesses = null;
		
		//initialize field variables.
		workerRequestType = new Get_Workers_RequestType();
		responseFilter = new Response_FilterType();
		this.config = config;
		
		// When Util.isEmpty reports the configured list empty, the WorkDayConstants default delta
		// events are used; otherwise the configured list object itself is kept, not copied.
		deltaBusinessProcesses = 
			Util.isEmpty((List<String>) config.getAttribute("Delta_Aggregation_Events")) ? 
			WorkDayConstants.default_delta_events : (List<String>)config.getAttribute("Delta_Aggregation_Events");
		
		// Empty map fallback keeps null away from the helpers that read the response group
		// configuration.
		responseGroupMap = (Map<String, String>) (config.getAttribute("Configure_Response_Group") != null ? config.getAttribute("Configure_Response_Group") : new HashMap<String, String>());
		
		String configuredChunkSize = config.getString("ChunkSize");
		
		if (Util.isNotNullOrEmpty(configuredChunkSize)) 
		{
			// e.g. ChunkSize "50" makes each page request ask for 50 workers; without it the count
			// stays 100.
			chunkCount = Util.atoi(configuredChunkSize);
		}
		
		this.currentTime = currentTime;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * eldevan.connector.workday.requests.WorkDayRequest#getRequest(int)
	 */
	@Override
	public Get_Workers_Request getRequest(int pageNumber)
	{
		Get_Workers_Request get_Workers_Request;
		
		//Calculating initial parameters
		setInitialParameters();
		
		//Creating Non effective dated delta request.
		get_Workers_Request = createNonEffectiveDatedDeltaRequest(pageNumber);
		
		return get_Workers_Request;
		
	}//end of getRequest method
	
	/**
	 * Create Non-Effective dated delta request
	 */
	public Get_Workers_Request createNonEffectiveDatedDeltaRequest(int pageNumber)
	{
		LOGGER.debug(() -> { return "Creating request for Page " + pageNumber; });
		
		Get_Workers_Request get_Workers_Request;
		get_Workers_Request = new Get_Workers_Request();
		Worker_Request_CriteriaType worker_Request_CriteriaType = null;
		Worker_Response_GroupType worker_Response_GroupType = null;
		
		//Setting Request criteria
		worker_Request_CriteriaType =  WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap, excludeInactiveWorkers);

		/*Get schema attribute names which are configured in Application */
		List<String> accountSchema = WorkDayCommonHelperUtility.getSchemaAttributeNames(config, "account");
		
		String version	= WorkDayCommonHelperUtility.getAPIversion(config.getString("version"));
		
		//Setting Response group
		worker_Response_GroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, accountSchema, version);
		
		// The time zone and the pastEffectiveDateOffset string are read on every call; the offset
		// is handed on as text, unparsed here.
		String serverTimeZone = WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"));
		String pastEffectiveDateOffset = config.getString("pastEffectiveDateOffset");
		
		//setting Request criteria for Non effective dated delta request
		WorkDayDeltaAggregationRequests.setNonEffectiveDatedDeltaRequest(serverTimeZone, lastAggregationDate, pastEffectiveDateOffset, deltaBusinessProcesses, worker_Request_CriteriaType, currentTime);
		
		/* If Organization_Reference_ID exist in response configuration then add it into request criteria */
		WorkDayCommonHelperUtility.addOrganizationReferenceIDIfApplicable(config, worker_Request_CriteriaType);

		//Setting Pagination
		Page_type1 page_type1 = new Page_type1();
		
		// The page number becomes a scale-0 BigDecimal, e.g. page 2 is sent as 2; setScale rounds
		// nothing for a value built from an int.
		BigDecimal bigPageSize = new BigDecimal(pageNumber);
		bigPageSize = bigPageSize.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type1.setPage_type0(bigPageSize);
		responseFilter.setPage(page_type1);
		get_Workers_Request.setGet_Workers_Request(workerRequestType);
		
		responseFilter.setPage(page_type1);
		
		// set count of element per sheet, default 100 if nothing set
		Count_type1 count_of_account = new Count_type1();
		
		// Same conversion for the count, so the default chunkCount of 100 asks for 100 workers per
		// page.
		BigDecimal count_pegin_account_size = new BigDecimal(chunkCount);
		count_pegin_account_size = count_pegin_account_size.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		count_of_account.setCount_type0(count_pegin_account_size);
		responseFilter.setCount(count_of_account);
		// Set after setResponseGroupFilter built the group, so it overrides whatever that helper
		// chose for transaction log data.
		worker_Response_GroupType.setInclude_Transaction_Log_Data(false);
		// These setters replace whatever an earlier call attached to the shared workerRequestType.
		workerRequestType.setRequest_Criteria(worker_Request_CriteriaType);
		workerRequestType.setResponse_Group(worker_Response_GroupType);
		// No As_Of_Effective_Date is set on this filter, unlike the future termination request.
		workerRequestType.setResponse_Filter(responseFilter);
		
		get_Workers_Request.setGet_Workers_Request(workerRequestType);
		
		return get_Workers_Request;
		
	}//end of createNonEffectiveDatedDeltaRequest method

	/**
	 *  Calculate and set required parameters. 
	 */
	public void setInitialParameters()
	{
		// Only the last aggregation date is refreshed per call; currentTime stays as given to the
		// constructor.
		lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);	
	}//end of setInitialParameters
	
}//end of WorkDayNonEffectiveDatedDeltaRequest class
