/*
 * Builds paged Workday Get_Workers requests for an effective-dated delta aggregation. The
 * constructor reads the delta event names, response-group settings and page size from the
 * connector config once. Each getRequest call first reloads the last aggregation date and then
 * assembles the request criteria, the response group and a page/count filter. Criteria and
 * response group come from static helpers in WorkDayFullAggregationRequest, and
 * WorkDayDeltaAggregationRequests then narrows the criteria to the delta window. The same
 * request-type and response-filter objects are reused and changed on every call.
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
 * The Class WorkDayEffectiveDatedDeltaRequest.
 */
public class WorkDayEffectiveDatedDeltaRequest implements WorkDayRequest {

	/** The Constant LOGGER. */
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayEffectiveDatedDeltaRequest.class);

	/** The worker request type. */
	private Get_Workers_RequestType workerRequestType = null;

	/** The response filter. */
	private Response_FilterType responseFilter = null;

	/** The response group map. */
	private Map<String, String> responseGroupMap = null;

	/** The exclude inactive workers. */
	private boolean excludeInactiveWorkers = false;

	/** The config. */
	private ConnectorConfig config = null;

	/** The chunk count. */
	private int chunkCount = 100;

	/** The last aggregation date. */
	private Date lastAggregationDate = null;

	/** The delta business processes. */
	private List<String> deltaBusinessProcesses = null;

	/**
	 * Instantiates a new work day effective dated delta request.
	 *
	 * @param config
	 *            the config
	 */
	public WorkDayEffectiveDatedDeltaRequest(ConnectorConfig config) {
		workerRequestType = new Get_Workers_RequestType();
		responseFilter = new Response_FilterType();
		this.config = config;
		// Uses the configured event list unless Util.isEmpty reports it empty, in which case
		// WorkDayConstants.default_delta_events is used.
		deltaBusinessProcesses = !Util.isEmpty((List<String>) config.getAttribute("Delta_Aggregation_Events")) ? (List<String>) config.getAttribute("Delta_Aggregation_Events") : WorkDayConstants.default_delta_events;
		// An absent response-group setting becomes an empty map, so the helpers below always
		// receive a map object.
		responseGroupMap = (null == config.getAttribute("Configure_Response_Group")) ? new HashMap<String, String>() : (Map<String, String>) config.getAttribute("Configure_Response_Group");
		String chunk = config.getString("ChunkSize");
		// When ChunkSize is unset or empty, chunkCount keeps its default of 100; a value of "250"
		// gives 250 workers per page.
		if (Util.isNotNullOrEmpty(chunk)) {
			chunkCount = Util.atoi(chunk);
		}
	}

	/**
	 * Gets the request.
	 *
	 * @param pageNumber
	 *            the page number
	 * @return the request
	 */
	@Override
	public Get_Workers_Request getRequest(int pageNumber) {
		// The date must be loaded before building, because createEffectiveDatedDeltaRequest reads
		// lastAggregationDate. Calling that method directly uses whatever date was loaded last,
		// which is null before the first getRequest.
		setInitialParameters();
		return createEffectiveDatedDeltaRequest(pageNumber);
	}

	/**
	 * Creates the effective dated delta request.
	 *
	 * @param pageNumber
	 *            the page number
	 * @return the workers request
	 */
	public Get_Workers_Request createEffectiveDatedDeltaRequest(int pageNumber) {
		LOGGER.debug(() -> {
			return "Creating request for Page " + pageNumber;
		});

		Get_Workers_Request workerRequest = new Get_Workers_Request();
		Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap, excludeInactiveWorkers);
		Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, WorkDayCommonHelperUtility.getSchemaAttributeNames(config, "account"), WorkDayCommonHelperUtility
				.getAPIversion(config.getString("version")));
		// Adds the delta window to the base criteria, using the server time zone, the last
		// aggregation date and the event list.
		WorkDayDeltaAggregationRequests.setEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), lastAggregationDate, deltaBusinessProcesses, workerRequestCriteria);
		WorkDayCommonHelperUtility.addOrganizationReferenceIDIfApplicable(config, workerRequestCriteria);

		Page_type1 page_type = new Page_type1();
		BigDecimal page_num = new BigDecimal(pageNumber);
		// Scale 0 keeps the page number a whole number, so page 3 is sent as 3; an int value is
		// never changed by the rounding.
		page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page_type.setPage_type0(page_num);
		responseFilter.setPage(page_type);

		workerRequest.setGet_Workers_Request(workerRequestType);

		responseFilter.setPage(page_type);
		Count_type1 count_of_account = new Count_type1();
		// Page size in workers, 100 unless ChunkSize overrides it.
		BigDecimal count_per_page = new BigDecimal(chunkCount);
		count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		count_of_account.setCount_type0(count_per_page);
		responseFilter.setCount(count_of_account);
		// Transaction log data is left out of the response for every page.
		workerResponseGroupType.setInclude_Transaction_Log_Data(false);

		workerRequestType.setRequest_Criteria(workerRequestCriteria);
		workerRequestType.setResponse_Group(workerResponseGroupType);
		// responseFilter and workerRequestType are fields, so each call overwrites the page and
		// count on the objects that earlier returned requests also reference.
		workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		return workerRequest;
	}

	/**
	 * Sets the initial parameters.
	 */
	public void setInitialParameters() {
		lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);
	}

}
