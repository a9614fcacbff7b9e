/*
 * Builds paged Get_Workers requests for active workers. The constructor reads the response-group
 * settings, the page size and a fixed as-of time from the connector config once. Each getRequest
 * call then builds criteria, a response group and a response filter for one page, handing most of
 * the content to WorkDayXMLFullAggregationRequest helpers. Because the as-of time is captured at
 * construction, every page from one instance uses the same point in time.
 */
package eldevan.connector.workday.xml;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.xml.humanResource.Get_Workers_Request;
import eldevan.connector.workday.xml.humanResource.Get_Workers_RequestType;
import eldevan.connector.workday.xml.humanResource.Response_FilterType;
import eldevan.connector.workday.xml.humanResource.Worker_Request_CriteriaType;
import eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType;

/**
 * Used to create XML Requests for retrieving Active Workers through the Human_resources web services.
 */
public class WorkDayActiveWorkerRequestXml implements WorkDayGetWorkerRequest {

    private static final ConnectorLogger	LOGGER	= ConnectorLogger.getLogger(WorkDayActiveWorkerRequestXml.class);
    
	/** parsed response_group configuration. */
	private Map<String, String> responseGroupMap;
	
	/**
	 * Always true for this builder; it is passed to setRequestCriteria when each page's criteria
	 * are built.
	 */
	private boolean excludeInactiveWorkers;
	
	private ConnectorConfig config;
	
	private int chunkCount;
	
	/**
	 * Captured once and reused as both the entry and the effective as-of time on every page.
	 */
	private Calendar aggregationStartTime;
	
	/**
	 * Constructor for WorkDayActiveWorkerRequest object
	 * @param config - the config settings to use to create the request
	 */
	public WorkDayActiveWorkerRequestXml(ConnectorConfig config) {
		responseGroupMap 			= null; 
		excludeInactiveWorkers 		= true;
		this.config					= null;
		// Page size used when ChunkSize is absent or empty; a configured value replaces it through
		// Util.atoi.
		chunkCount					= 100;
		aggregationStartTime 		= null;
		
		this.config					= config;
		// A missing Configure_Response_Group attribute gives an empty map, so the helpers below
		// never receive null from this field.
		responseGroupMap			= config.getAttribute("Configure_Response_Group") != null ? 
										    (Map<String, String>)config.getAttribute("Configure_Response_Group") : new HashMap<>();
		String chunk				= config.getString("ChunkSize");
		if (Util.isNotNullOrEmpty(chunk)) {
			chunkCount = Util.atoi(chunk);
		}
		
		// Falls back to UTC when ServerTimeZone is not configured.
		aggregationStartTime =   WorkDayCommonHelperUtility.intializeTransactionDate(config.getString("ServerTimeZone") != null ?
				     														config.getString("ServerTimeZone") : "UTC");
	}

	/* (non-Javadoc)
	 * @see eldevan.connector.workday.xml.WorkDayGetWorkerRequest#getRequest(int)
	 */
	@Override
	public Get_Workers_Request getRequest(int pageNumber) {
		// Each call builds a new request object; only the config-derived fields are shared between
		// pages.
		return createActiveWorkerRequest(pageNumber);
	}
	
	/**
	 * Create an XML type request for retrieving active worker data.
	 * This provides the basic Request_Criteria, Response_Group, and Response_Filter objects
	 * 
	 * @param pageNumber - the page to generate the request for
	 * 
	 * @return a Get_Workers_Request XML object
	 */
	public Get_Workers_Request createActiveWorkerRequest(int pageNumber) {

		LOGGER.debug(() -> "Creating request for Page " + pageNumber);

		Get_Workers_Request workerRequest =  new Get_Workers_Request();

		// The criteria are built first because addOrganizationReferenceIDIfApplicable below
		// changes this same object before it is attached.
		Worker_Request_CriteriaType workerRequestCriteria=
		WorkDayXMLFullAggregationRequest.setRequestCriteria(responseGroupMap,excludeInactiveWorkers);

		// Combines the response-group map, the account schema attribute names and the API version
		// from the version setting.
		Worker_Response_GroupType workerResponseGroupType = WorkDayXMLFullAggregationRequest.setResponseGroupFilter(responseGroupMap,
										WorkDayCommonHelperUtility.getSchemaAttributeNames(config,
								                  "account"),WorkDayCommonHelperUtility.getAPIversion(config.getString("version")));

		WorkDayXMLFullAggregationRequest.addOrganizationReferenceIDIfApplicable(config, workerRequestCriteria);

		Response_FilterType responseFilter = new Response_FilterType();
		responseFilter.setPage(pageNumber);
		
		Get_Workers_RequestType workerRequestType = new Get_Workers_RequestType();
		workerRequest.setGet_Workers_Request(workerRequestType);

		responseFilter.setPage(pageNumber);
		// Count is the configured chunk size, or 100 by default.
		responseFilter.setCount(chunkCount);
		responseFilter.setAs_Of_Entry_DateTime(aggregationStartTime);
		responseFilter.setAs_Of_Effective_Date(aggregationStartTime);
		workerRequestType.setRequest_Criteria(workerRequestCriteria);                                                                                                
		workerRequestType.setResponse_Group(workerResponseGroupType);
		workerRequestType.setResponse_Filter(responseFilter);
		workerRequest.setGet_Workers_Request(workerRequestType);
		
		// Runs last, after the request type is attached, so it works on the fully assembled
		// request.
		WorkDayXMLFullAggregationRequest.setCriteria(workerRequest,config);
		
		return workerRequest; 
	}
}
