package eldevan.connector.workday.xml;

import connector.common.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;
import eldevan.connector.workday.xml.humanResource.Get_Workers_Request;
import eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType;
import eldevan.connector.workday.xml.humanResource.Response_FilterType;
import eldevan.connector.workday.xml.humanResource.Worker_Request_CriteriaType;
import eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType;

/**
 * This Class handles the xml call out to get terminated worker data out of WorkDay
 */
public class WorkDayTerminatedWorkerRequestXml implements WorkDayGetWorkerRequest {


	private Map<String, String> responseGroupMap;
	private boolean excludeInactiveWorkers;
	private ConnectorConfig config;
	private int chunkCount;
	private int pastTerminatedOffset;
	private WorkDayVariablesUtility workDayVariablesUtility;

	/**
	 * This constructor will build the required objects for the getRequest method.
	 * 
	 * @param config
	 *            Need this to get all the attributes from the config for the
	 *            getRequest method
	 */
	public WorkDayTerminatedWorkerRequestXml(ConnectorConfig config) {
		// The null utility is passed on unchanged to setPastTerminatedWorkerRequest when each
		// request is built.
		this(config, null);
	}

	/**
	 * This constructor will build the required objects for the getRequest method.
	 * 
	 * @param config
	 *            Need this to get all the attributes from the config for the
	 *            getRequest method
	 * @param workDayVariablesUtility
	 *            passed on when building the past terminated worker request
	 */
	public WorkDayTerminatedWorkerRequestXml(ConnectorConfig config, WorkDayVariablesUtility workDayVariablesUtility) {
		// Defaults are 100 workers per page, offset 0 and no utility. The config-derived values
		// below replace them.
		responseGroupMap = null;
		excludeInactiveWorkers = false;
		this.config = null;
		chunkCount = 100;
		pastTerminatedOffset = 0;
		this.workDayVariablesUtility = null;

		this.config = config;
		this.workDayVariablesUtility = workDayVariablesUtility;

		// A missing Configure_Response_Group becomes an empty map, so the request helpers are
		// never handed null.
		responseGroupMap = (config.getAttribute("Configure_Response_Group") != null)
				? (Map<String, String>) config.getAttribute("Configure_Response_Group")
				: new HashMap<>();
		// A blank or absent ChunkSize keeps the default of 100 workers per page.
		String chunk = config.getString("ChunkSize");
		if (Util.isNotNullOrEmpty(chunk)) {
			chunkCount = Util.atoi(chunk);
		}
	}

	/**
	 * This method will be called by the WorkDay Connector or Schedule Iterator to
	 * get WorkDay workers.
	 * 
	 * @param pageNumber
	 *            This tell us what data to return on this call out of the total
	 *            amount of pages
	 * @return Get_Workers_Request used to pull worker objects from WorkDay
	 */
	@Override
	public Get_Workers_Request getRequest(int pageNumber) {
		// Past_Termination_Offset is read again on every page, so a config change takes effect
		// from the next call.
		setInitialParameters();
		int offset = pastTerminatedOffset;
		String serverTimeZone = WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"));
		// Termination_Events is looked up on every call rather than cached in the constructor. If
		// it is absent, the connector's default termination events are used.
		@SuppressWarnings("unchecked")
		List<String> terminatingBusinessProcesses = (config.getAttribute("Termination_Events") != null)
				? (List<String>) config.getAttribute("Termination_Events")
				: WorkDayConstants.default_termination_events;

		return createTerminatedWorkerRequest(pageNumber, offset, serverTimeZone, terminatingBusinessProcesses);
	}

	/**
	 * This method will create a WorkDay Terminated request to send to WorkDay.
	 * 
	 * @param pageNumber            page of results to return on this call
	 * @param pastTerminationOffset pastTerminationOffset optional offset to add to
	 *                              the Get Worker Terminated Worker Request
	 * @param serverTimeZone        Workday server time zone, this can be changed in
	 *                              the config attribute ServerTimeZone
	 * @param terminatingBusinessProcesses List
	 * @return Get_Workers_Request
	 */
	public Get_Workers_Request createTerminatedWorkerRequest(int pageNumber, int pastTerminationOffset, String serverTimeZone,
			List<String> terminatingBusinessProcesses) {

		Get_Workers_Request workerRequest = new Get_Workers_Request();
		Worker_Request_CriteriaType requestCriteria = WorkDayXMLFullAggregationRequest.setRequestCriteria(this.responseGroupMap,excludeInactiveWorkers);
		Worker_Response_GroupType worker_response_groupType = WorkDayXMLFullAggregationRequest.setResponseGroupFilter(responseGroupMap,WorkDayCommonHelperUtility.getSchemaAttributeNames(config, "account"), WorkDayCommonHelperUtility.getAPIversion(config.getString("version")));

		// Set Up request filter with both date ranges and business process termination events
		WorkDayXMLFullAggregationRequest.setPastTerminatedWorkerRequest(pastTerminationOffset, serverTimeZone, terminatingBusinessProcesses, requestCriteria,worker_response_groupType, config,workDayVariablesUtility);
		
		// A new filter and request type are made on every call, so a request returned for an
		// earlier page is not changed by later calls.
		Response_FilterType responseFilter = new Response_FilterType();
		responseFilter.setPage(pageNumber);
		Get_Workers_RequestType workerRequestType = new Get_Workers_RequestType();
		workerRequest.setGet_Workers_Request(workerRequestType);
		responseFilter.setPage(pageNumber);
		responseFilter.setCount(chunkCount);
		workerRequestType.setRequest_Criteria(requestCriteria);
		workerRequestType.setResponse_Group(worker_response_groupType);
		workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		// Runs last, after the request type is attached, so it works on the fully assembled
		// request.
		WorkDayXMLFullAggregationRequest.setCriteria(workerRequest, config);

		return workerRequest;
	}

	/**
	 * Reads the past termination offset from the config.
	 */
	public void setInitialParameters() {
		String past_effective_date_offset = config.getString("Past_Termination_Offset");
		pastTerminatedOffset = Util.atoi(past_effective_date_offset);
	}
}
