package eldevan.connector.workday.xml;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.xml.humanResource.Get_Workers_Request;
import eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType;
import eldevan.connector.workday.xml.humanResource.Response_FilterType;
import eldevan.connector.workday.xml.humanResource.Worker_Request_CriteriaType;
import eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType;

/**
 * Request builder to retrieve "Future Start" workers via the WorkDay get_workers endpoint
 */
public class WorkDayFutureHiringWorkerRequestXml implements WorkDayGetWorkerRequest  {

	private static final ConnectorLogger	LOGGER				= ConnectorLogger.getLogger(WorkDayFutureHiringWorkerRequestXml.class);
	
	/** The type of XML request created by the Workday API. */
	private Get_Workers_RequestType 		workerRequestType;
	
	/**
	 * Created once in the constructor and shared by every page. Each call overwrites its page,
	 * count and effective date.
	 */
	private Response_FilterType responseFilter;
	
	/** parsed response_group configuration. */
	private Map<String, String> responseGroupMap;
	
	/** Whether inactive workers are excluded. */
	private boolean excludeInactiveWorkers;
	
	/** A reference to the connector configuration. */
	private ConnectorConfig config;
	
	/** The chunk size, defaults to 100  */
	private int chunkCount;
	
	/** The offset amount, in days*/
	private int futureOffset;
	
	/** The last aggregation date */
	private Date lastAggregationDate;
	
	/** Future Hire Events */
	private List<String> futureHireEvents;
	
	/**
	 * Constructor for WorkDayFutureHiringWorkerRequestXml object
	 * @param config - the config settings to use to create the request
	 */
	public WorkDayFutureHiringWorkerRequestXml(ConnectorConfig config) {
		workerRequestType 			= null; 
		responseFilter				= null;
		responseGroupMap 			= null; 
		// Unlike the active worker request, inactive workers are not excluded, so false is passed
		// to setRequestCriteria.
		excludeInactiveWorkers 		= false;
		this.config					= null;
		chunkCount					= 100; // default to 100 per get_Workers call
		futureOffset				= 0; // default offset is 0
		lastAggregationDate			= null;
		futureHireEvents			= null;

	    workerRequestType 			= new Get_Workers_RequestType();
		responseFilter =  				new Response_FilterType();

		// A fresh list, so appending configured events leaves the configured list and the default
		// constant unchanged.
		futureHireEvents 			= new ArrayList<>();
		this.config					= config;
		responseGroupMap			= config.getAttribute("Configure_Response_Group") != null ? 
											   (Map<String, String>)config.getAttribute("Configure_Response_Group") : new HashMap<>();
		// A missing or empty ChunkSize keeps the default of 100.
		String chunk				= config.getString("ChunkSize");
		if (Util.isNotNullOrEmpty(chunk)) {
			chunkCount = Util.atoi(chunk);
		}
		// Future_Hire_Events replaces the defaults when present. Future_Data_Business_Process is
		// appended after it either way, and entries found in both lists are kept twice.
		futureHireEvents.addAll(config.getAttribute("Future_Hire_Events") != null ? 
								(List<String>) config.getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events);
		LOGGER.debug(() -> "Future hiring events " + futureHireEvents);
		/* Adding additional business process keys */
		if((List<String>)config.getAttribute("Future_Data_Business_Process") != null) {
			LOGGER.debug(() -> "Found Additional Future Data Business process Key " + (List<String>)config.getAttribute("Future_Data_Business_Process"));
			futureHireEvents.addAll((List<String>)config.getAttribute("Future_Data_Business_Process"));
		}
	}
	
	@Override
	public Get_Workers_Request getRequest(int pageNumber) {
		// Refreshes lastAggregationDate and futureOffset from the config on every call, before
		// they are passed on below.
		setInitialParameters();
		return createFutureHiringWorkerRequest(pageNumber, futureOffset, lastAggregationDate, WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")), futureHireEvents);
	}

	/**
	 * Create an XML type request for retrieving future hiring worker data.
	 * This provides the basic Request_Criteria, Response_Group, and Response_Filter objects
	 *
	 * @param pageNumber - the page for the request
	 * @param futureOffset - the number of days into the future to get data for
	 * @param lastAggregationDate - the date of the last aggregation
	 * @param serverTimeZone - the time zone of the server to use for calculations
	 * @param futureHireBusinessProcesses - a list of business processes to limit the future hiring events
	 *
	 * @return A Get_Workers_Request XML Object
	 */
	public Get_Workers_Request createFutureHiringWorkerRequest(int pageNumber, int futureOffset, Date lastAggregationDate, String serverTimeZone, List<String> futureHireBusinessProcesses) {
       
		LOGGER.debug(() -> "Creating request for Page " + pageNumber + " using offset of " + futureOffset);
		Get_Workers_Request workerRequest =  new Get_Workers_Request();
		
		Worker_Request_CriteriaType workerRequestCriteria= 
				WorkDayXMLFullAggregationRequest.setRequestCriteria(responseGroupMap,excludeInactiveWorkers);
		
		Worker_Response_GroupType workerResponseGroupType = WorkDayXMLFullAggregationRequest.setResponseGroupFilter(responseGroupMap,
																WorkDayCommonHelperUtility.getSchemaAttributeNames(config,
																																"account"),
																	WorkDayCommonHelperUtility.getAPIversion(config.getString("version")));
		
		// Adds the future hire conditions to the criteria and response group before the
		// organization reference is added to the same criteria.
		WorkDayXMLFullAggregationRequest.setFutureWorkerRequest(futureOffset,lastAggregationDate,serverTimeZone,futureHireBusinessProcesses,
		workerRequestCriteria,workerResponseGroupType,false);
		
		WorkDayXMLFullAggregationRequest.addOrganizationReferenceIDIfApplicable(config, workerRequestCriteria);
		
		// The effective date is computed from futureOffset in the server time zone, not from a
		// fixed start time as in the active worker request.
		responseFilter.setAs_Of_Effective_Date(WorkDayCommonHelperUtility.getAsOfEffectiveCalenderDate(futureOffset,serverTimeZone)); 

		responseFilter.setPage(pageNumber);
		
		workerRequest.setGet_Workers_Request(workerRequestType);

		responseFilter.setPage(pageNumber);

		responseFilter.setCount(chunkCount);

		workerRequestType.setRequest_Criteria(workerRequestCriteria);

		workerRequestType.setResponse_Group(workerResponseGroupType);

		workerRequestType.setResponse_Filter(responseFilter);
		
		workerRequest.setGet_Workers_Request(workerRequestType);
		
		// Runs last because it receives the whole request with criteria, group and filter already
		// attached.
		WorkDayXMLFullAggregationRequest.setCriteria(workerRequest,config);
		
		return workerRequest; 
	}
		
	/**
	 * Get some additional parameters needed to build the request
	 */
	public void setInitialParameters() {
	       
		// Read from the config on each call, so this field holds the value from the latest
		// getRequest.
		lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config); 
        String effective_date_offset = config.getString("EffectiveDateOffset");
        // Replaces the constructor's default of 0 on every call. The value is a count of days.
        futureOffset = Util.atoi(effective_date_offset);                                           
  }
}
