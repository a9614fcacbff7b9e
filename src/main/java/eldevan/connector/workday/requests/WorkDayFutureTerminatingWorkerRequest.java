/*
 * Builds the paged Get_Workers request used to aggregate workers with future terminations. The
 * constructor reads the response group map, chunk size and termination event list from
 * ConnectorConfig once. Each getRequest call first refreshes the last aggregation date and the
 * effective date offset through setInitialParameters. It then has
 * createFutureTerminatingWorkerRequest assemble criteria, response group and filter with the
 * static helpers of WorkDayFullAggregationRequest. The request type and response filter are
 * fields, so every call fills and returns the same nested instances.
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
 * This class is used to create Get_Worker_Request object for Future Termination 
 * aggregation.
 */

public class WorkDayFutureTerminatingWorkerRequest implements WorkDayRequest
{
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayFutureTerminatingWorkerRequest.class);
	
	//Field variables
	private Get_Workers_RequestType workerRequestType;
	private Response_FilterType responseFilter;
	private Map<String, String> responseGroupMap;
	/**
	 * No code here sets this, so setRequestCriteria always receives false for the object's
	 * lifetime.
	 */
	private boolean excludeInactiveWorkers;
	private ConnectorConfig config;
	/**
	 * Page size sent as the response filter count; it is 100 unless ChunkSize is configured.
	 */
	private int chunkCount;
	/**
	 * This and lastAggregationDate are overwritten by setInitialParameters at the start of each
	 * getRequest call, so values from a previous call are not reused by getRequest.
	 */
	private int futureOffset;
	private Date lastAggregationDate;
	private List<String> futureTerminationEvents;
	
	public WorkDayFutureTerminatingWorkerRequest(final ConnectorConfig config)
	{
		workerRequestType = null;
		responseFilter = null;
		responseGroupMap = null;
		excludeInactiveWorkers = false;
		this.config = null;
		chunkCount = 100;
		futureOffset = 0;
		lastAggregationDate = null;
		futureTerminationEvents = null;

		workerRequestType = new Get_Workers_RequestType();
		responseFilter = new Response_FilterType();
		this.futureTerminationEvents = new ArrayList<>();
		this.config = config;

		// Falls back to an empty map when the attribute is absent, so the helpers that take the
		// map are not handed null; the cast is unchecked.
		responseGroupMap = (Map<String, String>) (config.getAttribute("Configure_Response_Group") != null ? config.getAttribute("Configure_Response_Group") : new HashMap<String, String>());

		String configuredChunkSize = config.getString("ChunkSize");
		
		if (Util.isNotNullOrEmpty(configuredChunkSize))
		{
			// Util.atoi converts the configured text, e.g. "250" gives chunkCount 250; a null or
			// empty value keeps the default of 100.
			chunkCount = Util.atoi(configuredChunkSize);
		}
		
		// Copies the configured list, or the constant defaults, into this object's own ArrayList,
		// so the list held here is a separate list object from either source.
		futureTerminationEvents.addAll((List<String>) (config.getAttribute("Future_Termination_Events") != null ? config.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events));
		LOGGER.debug(() -> { return "Future Termination Events " + futureTerminationEvents; });

	} // end of WorkDayFutureTerminatingWorkerRequest constructer
	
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
		
		// The offset and date must be refreshed before this call because they are passed in; the
		// server time zone is resolved from config on every call.
		get_Workers_Request = createFutureTerminatingWorkerRequest(pageNumber, futureOffset, lastAggregationDate, WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), futureTerminationEvents);
		
		return get_Workers_Request;
		
	}// end of getRequest method
	
	/** Create Future-Termination worker request 
	 */
	public Get_Workers_Request createFutureTerminatingWorkerRequest(int pageNumber, int futureOffset, Date lastAggregationDate, String serverTimeZone, List<String> futureTerminationBusinessProcesses)
	{
		LOGGER.debug(() -> { return "Creating request for Page " + pageNumber + " using offset of " + futureOffset; });
		
		Worker_Request_CriteriaType worker_Request_CriteriaType = null;
		Worker_Response_GroupType worker_Response_GroupType = null;
		Get_Workers_Request get_Workers_Request = new Get_Workers_Request();
		
		//Setting Request criteria
		worker_Request_CriteriaType =  WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap, excludeInactiveWorkers);
		
		/*Get schema attribute names which are configured in Application */
		List<String> accountSchema = WorkDayCommonHelperUtility.getSchemaAttributeNames(config, "account");
		
		// The API version from config is passed with the schema attribute names to
		// setResponseGroupFilter.
		String version	= WorkDayCommonHelperUtility.getAPIversion(config.getString("version"));
		
		//Setting Response group
		worker_Response_GroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, accountSchema, version);
		
		//Setting Request Criteria
		WorkDayFullAggregationRequest.setFutureWorkerRequest(futureOffset, null, serverTimeZone, futureTerminationBusinessProcesses, worker_Request_CriteriaType, worker_Response_GroupType, true);
		// Given the config and the same criteria object, this may add an organization reference ID
		// to the criteria already filled above.
		WorkDayCommonHelperUtility.addOrganizationReferenceIDIfApplicable(config, worker_Request_CriteriaType);
		
		/* Adding Effective date to the request to check changed attributes as of effective date*/
		responseFilter.setAs_Of_Effective_Date(WorkDayCommonHelperUtility.getAsOfEffectiveCalenderDate(futureOffset, serverTimeZone).getTime());
		
		//Seting Pagination
		Page_type1 page_type1 = new Page_type1();
		// The page number becomes a scale-0 BigDecimal; setScale rounds nothing because a
		// BigDecimal built from an int already has scale 0, e.g. page 3 is sent as 3.
		BigDecimal bigPageSize = new BigDecimal(pageNumber);
		bigPageSize = bigPageSize.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type1.setPage_type0(bigPageSize);
		responseFilter.setPage(page_type1);
		get_Workers_Request.setGet_Workers_Request(workerRequestType);
		
		responseFilter.setPage(page_type1);
		
		// set count of element per sheet, default 100 if nothing set
		Count_type1 count_of_account = new Count_type1();
		// Same conversion for the count, e.g. the default chunkCount of 100 asks for 100 workers
		// per page.
		BigDecimal count_pegin_account_size = new BigDecimal(chunkCount);
		count_pegin_account_size = count_pegin_account_size.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		count_of_account.setCount_type0(count_pegin_account_size);
		responseFilter.setCount(count_of_account);
		// These setters replace whatever an earlier call attached to the shared workerRequestType.
		workerRequestType.setRequest_Criteria(worker_Request_CriteriaType);
		workerRequestType.setResponse_Group(worker_Response_GroupType);
		workerRequestType.setResponse_Filter(responseFilter);
		get_Workers_Request.setGet_Workers_Request(workerRequestType);
		return get_Workers_Request;

	}//end of createFutureTerminatingWorkerRequest method
	
	/**
	 *  Calculate and set required parameters. 
	 */
	public void setInitialParameters()
	{
		// Reread from config on every call rather than once in the constructor.
		lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);

		String effective_date_offset = config.getString("EffectiveDateOffset");
		// EffectiveDateOffset is parsed with Util.atoi; the number drives both
		// setFutureWorkerRequest and the As_Of_Effective_Date placed on the filter.
		futureOffset = Util.atoi(effective_date_offset);
	}
		
}//end of WorkDayFutureTerminatingWorkerRequest class
