package eldevan.connector.workday.xml;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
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
 *This class will handle future terminating work for schedule iterator.
 */
public class WorkDayFutureTerminatingWorkerRequestXml implements WorkDayGetWorkerRequest {
    private final static ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayFutureTerminatingWorkerRequestXml.class);

    /**
     * Created once and reused. Every request this instance returns holds these same two objects,
     * and each getRequest call overwrites their criteria, page, count and as-of date.
     */
    private Get_Workers_RequestType workerRequestType = null;
    private Response_FilterType responseFilter = null;
    @SuppressWarnings("UnusedAssignment")
    private Map<String, String> responseGroupMap = null;
    private boolean excludeInactiveWorkers = false;
    private ConnectorConfig config = null;
    private int chunkCount = 100;
    private int futureOffset=0;
    private List<String> futureTerminationEvents =null;

    /**
     *  This constructor will create an initial WorkDayFutureTerminatingWorkerRequestXml for the WorkDay connector.
     * @param config ConnectorConfig for the WorkDay connector
     */
    public WorkDayFutureTerminatingWorkerRequestXml(ConnectorConfig config){
        workerRequestType = new Get_Workers_RequestType();
        responseFilter = new Response_FilterType();
        futureTerminationEvents=new ArrayList<>();
        this.config = config; //assign this connector config to this class
        // A missing Configure_Response_Group becomes an empty map, so the request helpers below
        // are never handed null.
        responseGroupMap = (config.getAttribute("Configure_Response_Group") != null) ?(Map<String, String>) config.getAttribute("Configure_Response_Group") : new HashMap<>();
        // A blank or absent ChunkSize keeps the default of 100 workers per page.
        String chunk = config.getString("ChunkSize");
       if(Util.isNotNullOrEmpty(chunk)){
            this.chunkCount = Util.atoi(chunk);
        }

       // The events are copied into this instance's own list once, when it is built. If
       // Future_Termination_Events is absent, the connector's default list is used instead.
       futureTerminationEvents.addAll(config.getAttribute("Future_Termination_Events") != null ? (List<String>) config.getAttribute("Future_Termination_Events"): WorkDayConstants.default_future_termination_events);
       LOGGER.debug(() -> "Future Termination Events "+futureTerminationEvents);
    }

    /**
     *  This method will be called by the WorkDay Connector or ScheduleIterator to get WorkDay worker.
     * @param pageNumber This tell us what data to return on this call out of the total amount of pages
     * @return Get_Workers_Request used to pull worker objects from WorkDay
     */
    @Override
    public Get_Workers_Request getRequest(int pageNumber) {
        // EffectiveDateOffset is read again on every page, so a config change takes effect from
        // the next call.
        setInitialParameters();
        return createFutureTerminatingWorkerRequest(pageNumber, futureOffset, WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")),futureTerminationEvents);
    }

    /***
     * This method will create a WorkDay Future Terminating request to send to WorkDay.
     * @param pageNumber page what data to return on this call out of the total amount of pages
     * @param futureOffset futureOffset optional offset to add to the Get Worker Future Work Request
     * @param serverTimeZone Workday server timezone
     * @param futureTerminationBusinessProcesses List of Strings of future termination events
     * @return Get_Workers_Request used to get WorkDay future terminating workers
     */
    public  Get_Workers_Request createFutureTerminatingWorkerRequest(int pageNumber, int futureOffset, String serverTimeZone, List<String> futureTerminationBusinessProcesses){
        
        LOGGER.debug(()-> "Creating request for Page " + pageNumber + " using offset of " + futureOffset );
        Get_Workers_Request workerRequest = new Get_Workers_Request();
        Worker_Request_CriteriaType requestCriteria = WorkDayXMLFullAggregationRequest.setRequestCriteria(this.responseGroupMap, excludeInactiveWorkers);
        Worker_Response_GroupType worker_response_groupType =
                WorkDayXMLFullAggregationRequest.setResponseGroupFilter(responseGroupMap, WorkDayCommonHelperUtility.getSchemaAttributeNames(config,"account"),WorkDayCommonHelperUtility.getAPIversion(config.getString("version")));

        // The return value is not used. This call works on the requestCriteria and response group
        // passed in, before they are attached to the request type below.
        WorkDayXMLFullAggregationRequest.setFutureWorkerRequest( futureOffset, null,  serverTimeZone,  futureTerminationBusinessProcesses,  requestCriteria, worker_response_groupType, true);
        
        // Built from the same offset and server time zone that were passed to the criteria above.
        responseFilter.setAs_Of_Effective_Date(WorkDayCommonHelperUtility.getAsOfEffectiveCalenderDate(futureOffset, serverTimeZone));
        responseFilter.setPage(pageNumber);
        workerRequest.setGet_Workers_Request(workerRequestType);
        responseFilter.setPage(pageNumber);
        responseFilter.setCount(chunkCount);
        workerRequestType.setRequest_Criteria(requestCriteria);
        workerRequestType.setResponse_Group(worker_response_groupType);
        workerRequestType.setResponse_Filter(responseFilter);
        workerRequest.setGet_Workers_Request(workerRequestType);
        // Runs last, after the request type is attached, so it works on the fully assembled
        // request.
        WorkDayXMLFullAggregationRequest.setCriteria(workerRequest,config);

        return workerRequest;
    }

    /**
     * This method will extract connected config value updating class value futureOffset
     */
    public void setInitialParameters() {
        String effective_date_offset = config.getString("EffectiveDateOffset");
        futureOffset = Util.atoi(effective_date_offset);
    }
}
