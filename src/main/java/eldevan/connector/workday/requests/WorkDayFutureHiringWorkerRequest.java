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
import workday.com.Field_And_Parameter_Criteria_DataType;
import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_RequestType;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Response_GroupType;

/**
 *  This class creates request for fetching Future state workers from workday.
 */
public class WorkDayFutureHiringWorkerRequest implements WorkDayRequest {

    private static final ConnectorLogger LOGGER = connector.common.logging.ConnectorLogger.getLogger(WorkDayFutureHiringWorkerRequest.class);
    //Worker Request Type object
    private Get_Workers_RequestType workerRequestType;
    //Response Filter
    private Response_FilterType responseFilter;
    //Response Group Map
    private Map<String,String> responseGroupMap;
    //Flat to Identify to include or exclude Inactive Workers from current Snapshot Aggregation
    private boolean excludeInactiveWorkers;
    //Configuration Object
    private ConnectorConfig config;
    //This variable is used to set the number of accounts per page, to be pulled through the connector.
    private int chunkCount;
    //Future Offset Days
    private int futureOffset;
    //Last Aggregation Date
    private Date lastAggregationDate;
    //Future BP ID list
    private List<String> futureHireEvents;

    /**
     * Constructor to create Worker Requests for Futures State of the worker
     * @param config ConnectorConfig Object
     */
    public WorkDayFutureHiringWorkerRequest(ConnectorConfig config)
    {
        //Worker Request Object
        this.workerRequestType = null;
        //Response Filter
        this.responseFilter = null;
        //Response Group Map
        this.responseGroupMap = null;
        //Flag to Exclude Inactive Worker
        this.excludeInactiveWorkers = false;
        //Config Object
        this.config = null;
        //This variable is used to set the number of accounts per page, to be pulled through the connector.
        this.chunkCount = 100;
        //Future Offset Days
        this.futureOffset = 0;
        //Last Aggregation Date
        this.lastAggregationDate = null;
        //Future BP ID list
        this.futureHireEvents = null;

        this.workerRequestType = new Get_Workers_RequestType();
        this.responseFilter = new Response_FilterType();
        this.futureHireEvents = new ArrayList<>();

        this.config = config;
        // Configure_Response_Group is cast unchecked to a String-to-String map; when the attribute
        // is absent an empty map is used, so the helpers below never receive null.
        this.responseGroupMap = config.getAttribute("Configure_Response_Group") != null ? (Map<String,String>)this.config.getAttribute("Configure_Response_Group") : new HashMap<>();

        String currentChunk = this.config.getString("ChunkSize");
        if(Util.isNotNullOrEmpty(currentChunk)){
            // The page size stays at the default of 100 unless ChunkSize holds a non-empty value.
            this.chunkCount = Util.atoi(currentChunk);
        }
        // A configured Future_Hire_Events list replaces the default events entirely instead of
        // extending them.
        this.futureHireEvents.addAll(this.config.getAttribute("Future_Hire_Events") != null ? (List<String>)this.config.getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events);
        LOGGER.debug(() -> "Future hiring events " + futureHireEvents);
        if(this.config.getAttribute("Future_Data_Business_Process") != null)
        {
            LOGGER.debug(()->"Found Additional Future Data Business process Key " + this.config.getAttribute("Future_Data_Business_Process"));
            // Additional business process keys are appended after the hire events, and duplicates
            // are kept.
            this.futureHireEvents.addAll((List<String>)this.config.getAttribute("Future_Data_Business_Process"));
        }
    }

    /**
     * Method to Create the Get_Workers_Request Object in a dynamic way
     * @param pageNumber page number for the current snapshot processing.
     * @return Get_Workers_Request Request Object
     */
    @Override
    public Get_Workers_Request getRequest(int pageNumber)
    {
        // The offset and last aggregation date are re-read from the config on every page, so
        // config changes take effect on the next call.
        setInitialParameters();
        return createFutureHiringWorkerRequest(pageNumber, this.futureOffset,this.lastAggregationDate, WorkDayCommonHelperUtility.getServerTimeZone(this.config.getString("ServerTimeZone")), this.futureHireEvents);
    }

    /**
     * Method to create request Object for future state workers
     * @param pageNumber Fetching the pageNumber from connector, for which the current batch of accounts are being processed
     * @param futureOffset Fetching the futureOffset from ConnectorConfig variable to add the correct offset based for "as_of_effective_Date".
     * @param lastAggregationDate Last aggregation date; not applied to the future worker criteria.
     * @param serverTimeZone server time zone of workday environment
     * @param futureHireBusinessProcesses Future hiring Business Processes
     * @return Get_Workers_Request object
     */
    public Get_Workers_Request createFutureHiringWorkerRequest(int pageNumber, int futureOffset, Date lastAggregationDate, String serverTimeZone, List<String> futureHireBusinessProcesses)
    {
        LOGGER.debug(()->"Creating request for Page "+ pageNumber +" using offset of " + futureOffset);
        Get_Workers_Request workerRequest = new Get_Workers_Request();
        Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(this.responseGroupMap,this.excludeInactiveWorkers);
        Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(this.responseGroupMap, WorkDayCommonHelperUtility.getSchemaAttributeNames(this.config, "account"), WorkDayCommonHelperUtility.getAPIversion(this.config.getString("version")));
        // IntegrationSystemID is read as a comma-separated list, and its criteria are attached
        // only when the helper returns a non-null value.
        Field_And_Parameter_Criteria_DataType fieldAndParamCriteriaDataType = WorkDayFullAggregationRequest.setIntegrationSystem(Util.csvToList((String)this.config.getAttribute("IntegrationSystemID")));
        if(fieldAndParamCriteriaDataType != null)
        {
            workerRequestCriteria.setField_And_Parameter_Criteria_Data(fieldAndParamCriteriaDataType);
        }
        // The last aggregation date is passed as null, so the future worker criteria are never
        // narrowed by it.
        WorkDayFullAggregationRequest.setFutureWorkerRequest(futureOffset, null, serverTimeZone, futureHireBusinessProcesses, workerRequestCriteria,workerResponseGroupType,false);
        WorkDayCommonHelperUtility.addOrganizationReferenceIDIfApplicable(this.config,workerRequestCriteria);
        // The as-of effective date is shifted by futureOffset in the Workday server time zone, so
        // it matches the date used for the future worker criteria.
        this.responseFilter.setAs_Of_Effective_Date(WorkDayCommonHelperUtility.getAsOfEffectiveCalenderDate(futureOffset,serverTimeZone).getTime());
        Page_type1 page_type = new Page_type1();
        BigDecimal page_num = new BigDecimal(pageNumber);
        // An integer BigDecimal already has scale 0, so rounding never changes the value; for
        // example, page 3 stays 3.
        page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        page_type.setPage_type0(page_num);
        this.responseFilter.setPage(page_type);
        workerRequest.setGet_Workers_Request(this.workerRequestType);
        this.responseFilter.setPage(page_type);
        Count_type1 count_of_account = new Count_type1();
        BigDecimal count_per_page = new BigDecimal(this.chunkCount);
        count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        count_of_account.setCount_type0(count_per_page);
        this.responseFilter.setCount(count_of_account);

        // workerRequestType and responseFilter are reused across calls, so each call overwrites
        // criteria, page and count on objects that earlier returned requests still reference.
        this.workerRequestType.setRequest_Criteria(workerRequestCriteria);
        this.workerRequestType.setResponse_Group(workerResponseGroupType);
        this.workerRequestType.setResponse_Filter(this.responseFilter);
        workerRequest.setGet_Workers_Request(this.workerRequestType);
        return workerRequest;
    }

    /**
     * Method to set the initial parameters
     */
    public void setInitialParameters()
    {
        this.lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(this.config);
        // The offset comes from EffectiveDateOffset and is recomputed on every getRequest call,
        // replacing the constructor's value of 0.
        String futureOffset = this.config.getString("EffectiveDateOffset");
        this.futureOffset = Util.atoi(futureOffset);
    }
}
