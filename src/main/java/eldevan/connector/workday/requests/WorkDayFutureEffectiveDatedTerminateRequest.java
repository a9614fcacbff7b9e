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
 * Builds paged Get_Workers requests for workers whose future-dated business processes fall between
 * the last aggregation date and futureOffset days ahead.
 */
public class WorkDayFutureEffectiveDatedTerminateRequest implements WorkDayRequest {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayFutureEffectiveDatedTerminateRequest.class);
	
	/**
	 * Workday RequestType Helper object
	 */
	private Get_Workers_RequestType workerRequestType;
	/**
	 * Response filters helper class
	 */
	private Response_FilterType responseFilter;
	/**
	 * List of response attributes to include in response, default value is all
	 * other attributes that are non-default not included
	 */
	private Map<String, String> responseGroupMap;
	/**
	 * Exclude inactive workers
	 */
	private boolean excludeInactiveWorkers;
	/**
	 * Usual connector config file
	 */
	private ConnectorConfig config;
	/**
	 * Chunk size used to page responses
	 */
	private int chunkCount;
	/**
	 * Date passed in from delta aggregation
	 */
	private Date lastAggregationDate;
	/**
	 * Get records which will terminate between X days in future
	 */
	private int futureOffset;
	/**
	 * List of business process ID's to aggregate workers
	 */
	private List<String> futureBusinessProcesses;

	/**
	 * Constructor which is the starting point of the request
	 * object. The Request object is initialized with the filters and
	 * the Response attributes required.
	 * @param config configuration object read from configuration file
	 */
	public WorkDayFutureEffectiveDatedTerminateRequest(ConnectorConfig config) {

		/**
		 * Initialize internal members
		 */
		workerRequestType = null;
		responseFilter = null;
		responseGroupMap = null;
		excludeInactiveWorkers = false;
		this.config = null;
		chunkCount = 100;
		lastAggregationDate = null;
		futureOffset = 0;
		futureBusinessProcesses = new ArrayList<String>();
		/** get request object ie: Get_Workers_RequestType */
		workerRequestType = new Get_Workers_RequestType();

		/** get response filter object which will go with the request */
		responseFilter = new Response_FilterType();
		this.config = config;
		// Must follow the config assignment, since the method reads this.config and adds to the
		// list created above.
		prepareFutureBusinessProcessList();
		// The config map is used as given. Without one, an empty map is used.
		responseGroupMap = (config.getAttribute("Configure_Response_Group") != null) ? (Map<String, String>) (config
				.getAttribute("Configure_Response_Group")) : new HashMap<String, String>();
		String chunk = config.getString("ChunkSize");
		if (Util.isNotNullOrEmpty(chunk)) {
			// Overrides the default of 100 only when ChunkSize is non-empty.
			chunkCount = Util.atoi(chunk);
		}
	}

	@Override
	public Get_Workers_Request getRequest(int pageNumber) {
		// Runs on every page, so the last aggregation date and offset are re-read from config for
		// each page rather than once per aggregation.
		setInitialParameters();
		return createFutureEffectiveDatedDeltaRequest(pageNumber);
	}

	/**
	 * Builds the future effective dated delta request for the given page.
	 */
	public Get_Workers_Request createFutureEffectiveDatedDeltaRequest(int pageNumber) {
		LOGGER.debug(()-> ("Creating request for Page "+pageNumber));
		Get_Workers_Request workerRequest = new Get_Workers_Request();
		Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap, excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, WorkDayCommonHelperUtility.getSchemaAttributeNames(config, "account"), WorkDayCommonHelperUtility.getAPIversion(config.getString("version")));
		// The as-of date is computed from futureOffset in the configured server time zone.
		responseFilter.setAs_Of_Effective_Date(WorkDayCommonHelperUtility.getAsOfEffectiveCalenderDate(futureOffset, WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"))).getTime());
		// Its result is not used. The criteria object passed in is the one set on the request
		// below.
		WorkDayDeltaAggregationRequests.setFutureEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), lastAggregationDate, futureOffset, futureBusinessProcesses, workerRequestCriteria);
		WorkDayCommonHelperUtility.addOrganizationReferenceIDIfApplicable(config, workerRequestCriteria);
		workerResponseGroupType.setInclude_Transaction_Log_Data(true);
		/** Add page and count to retrieve result for single page */
		Page_type1 page_type = new Page_type1();

		BigDecimal page_num = new BigDecimal(pageNumber);
		// An int-built BigDecimal already has scale 0, so page 3 stays 3.
		page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);

		page_type.setPage_type0(page_num);
		responseFilter.setPage(page_type);
		// linking request response filters with main request type
		workerRequest.setGet_Workers_Request(workerRequestType);

		responseFilter.setPage(page_type);
		Count_type1 count_of_account = new Count_type1();
		BigDecimal count_per_page = new BigDecimal(chunkCount);

		count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);

		count_of_account.setCount_type0(count_per_page);
		responseFilter.setCount(count_of_account);
		// setting request filters
		workerRequestType.setRequest_Criteria(workerRequestCriteria);
		// setting response group filters
		workerRequestType.setResponse_Group(workerResponseGroupType);
		// workerRequestType and responseFilter are fields reused for every page, so each call
		// overwrites the page and settings on objects returned by earlier calls.
		workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		return workerRequest;
	}

	/**
	 * Reads the last aggregation date and the future offset from the config.
	 */
	public void setInitialParameters() {
		/* Get the date from last aggregation */
		lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);
		String effective_date_offset = config.getString("EffectiveDateOffset");
		/* convert the string value to int for future date */
		futureOffset = Util.atoi(effective_date_offset);
		
	}

	/**
	 * Collects the business processes used to find future dated records.
	 */
	@SuppressWarnings("unchecked")
	public void prepareFutureBusinessProcessList() {
		List<String> futureTerminationEvents = null;
		/**
		 * Option to enable future termination business terminate events ,
		 * default true
		 */
		if (!config.getBoolean("SKIP_FUTURE_TERMINATION_RECORDS")) {
			futureTerminationEvents = (config.getAttribute("Future_Termination_Events") != null) ? (List<String>) config
					.getAttribute("Future_Termination_Events") : WorkDayConstants.default_future_termination_events;
		}
		if (!Util.isEmpty(futureTerminationEvents)) {
			// Termination events go first and the additional processes are appended after them.
			// Duplicates are kept.
			futureBusinessProcesses.addAll(futureTerminationEvents);
			// The lambda needs an effectively final copy, because futureTerminationEvents is
			// assigned after its declaration.
			final List<String> effFutureTerminationEvents = futureTerminationEvents;
			LOGGER.debug(() -> ("Future terminating events " + effFutureTerminationEvents));
		}
		if (!Util.isEmpty((List<String>) config.getAttribute("Future_Data_Business_Process"))) {
			LOGGER.debug(()-> ("Found Additional Future Data Business process Key "+(List<String>) config
						.getAttribute("Future_Data_Business_Process")));
			futureBusinessProcesses.addAll((List<String>) config.getAttribute("Future_Data_Business_Process"));
		}

	}

}
