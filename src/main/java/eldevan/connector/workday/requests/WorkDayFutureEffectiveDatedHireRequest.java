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
import eldevan.ConnectorException;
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
 * The class is responsible for building the workday future hire aggregation request.
 */
public class WorkDayFutureEffectiveDatedHireRequest implements WorkDayRequest {

    /** Logger Object. */
    private static final ConnectorLogger LOGGER =
            ConnectorLogger.getLogger(WorkDayFutureEffectiveDatedHireRequest.class);

    /** WorkDay soap request type object. */
    private Get_Workers_RequestType workerRequestType = null;

    /** Work day soap request filter. */
    private Response_FilterType responseFilter = null;

    /** Response group map for modifying request. */
    private Map<String, String> responseGroupMap = null;

    /** Exclude inactive worker data bind false.  */
    private boolean excludeInactiveWorkers = false;

    /** Holding connector configuration. */
    private ConnectorConfig config = null;

    /** Holding worker chunk size. */
    private int chunkCount = 100;

    /** Last Aggregation date. */
    private Date lastAggregationDate = null;

    /** Property holds future hire effective date offset value. */
    private int futureOffset = 0;

    /** List holding future hire business process execution details. */
    private List<String> futureBusinessProcesses = new ArrayList<>();

    /**Constructor.
     *
     * @param config The connector configuration object.
     * @throws ConnectorException
     */
    public WorkDayFutureEffectiveDatedHireRequest(final ConnectorConfig config) throws ConnectorException {
        // These request and filter objects are created once and mutated on every getRequest call,
        // so all pages share the same instances.
        workerRequestType = new Get_Workers_RequestType();
        responseFilter = new Response_FilterType();
        this.config = config;
        // This runs after config is assigned, because it reads the event lists from config.
        prepareFutureBusinessProcessList();
        // If Configure_Response_Group is absent, an empty map is used so later lookups never see
        // null.
        responseGroupMap =
                config.getAttribute("Configure_Response_Group") != null
                ? (Map<String, String>) config.getAttribute("Configure_Response_Group")
                        : new HashMap<>();
        // ChunkSize only overrides the default of 100 when it is present and non-empty.
        String chunk = config.getString("ChunkSize");
        if (Util.isNotNullOrEmpty(chunk)) {
            chunkCount = Util.atoi(chunk);
        }

    }


    /* (non-Javadoc)
     * @see eldevan.connector.workday.requests.WorkDayRequest#getRequest(int)
     */
    @Override
    public Get_Workers_Request getRequest(final int pageNumber) {
        // Date values are re-read from config on every page, so this must run before the request
        // is built, which uses lastAggregationDate and futureOffset.
        setInitialParameters();
        return createFutureEffectiveDatedDeltaRequest(pageNumber);
    }

    /**
     * Method prepares work day future aggregation request.
     *  @param pageNumber page number to request.
     *
     * @return request User aggregation request to be passed through webservice.
     */
    public Get_Workers_Request createFutureEffectiveDatedDeltaRequest(final int pageNumber) {

        LOGGER.debug(() -> "Creating request for Page " + pageNumber);
        Get_Workers_Request workerRequest = new Get_Workers_Request();
        //Set Worker requested critera in the Get_Workers_Request Request_Criteria.
        Worker_Request_CriteriaType workerRequestCriteria  =
                WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap, excludeInactiveWorkers);
        //Set Worker data types to be returned in the Get_Workers_Response.
        Worker_Response_GroupType workerResponseGroupType =
                WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap,
                        WorkDayCommonHelperUtility.getSchemaAttributeNames(config,
                                "account"),
                                WorkDayCommonHelperUtility.getAPIversion(config.getString("version")));


        // The as-of date is shifted by futureOffset in the server time zone. For example, an
        // offset of 30 looks 30 days ahead of today.
        responseFilter.setAs_Of_Effective_Date(WorkDayCommonHelperUtility.getAsOfEffectiveCalenderDate(futureOffset,
                WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"))).getTime());

        // This further populates the criteria built above, so it must run after setRequestCriteria
        // and before the criteria are attached to the request type.
        WorkDayDeltaAggregationRequests.setFutureEffectiveDatedDeltaRequest(
                WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")),
                lastAggregationDate,futureOffset,futureBusinessProcesses,workerRequestCriteria);

        WorkDayCommonHelperUtility.addOrganizationReferenceIDIfApplicable(config, workerRequestCriteria);

        // Include transaction log data in the Get_Workers_Response.
        workerResponseGroupType.setInclude_Transaction_Log_Data(true);
        /*Get Page*/
        Page_type1 page_type = new Page_type1();
        // pageNumber is a whole int, so scale 0 changes nothing and no rounding occurs. Page 3
        // stays 3.
        BigDecimal page_num = new BigDecimal(pageNumber);
        page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        page_type.setPage_type0(page_num);
        responseFilter.setPage(page_type);
        workerRequest.setGet_Workers_Request(workerRequestType);
        responseFilter.setPage(page_type);
        //set count value.
        Count_type1 count_of_account = new Count_type1();
        // The page size sent is chunkCount. For example, 100 asks for 100 workers per page.
        BigDecimal count_per_page = new BigDecimal(chunkCount);
        count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        count_of_account.setCount_type0(count_per_page);
        responseFilter.setCount(count_of_account);
        workerRequestType.setRequest_Criteria(workerRequestCriteria);
        workerRequestType.setResponse_Group(workerResponseGroupType);
        workerRequestType.setResponse_Filter(responseFilter);
        workerRequest.setGet_Workers_Request(workerRequestType);
        return workerRequest;
    }

    /**
     * Method sets the initial parameters like date values from config etc.
     */
    public void setInitialParameters() {

        lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(config);
        // Set future effective date offset value.
        String effective_date_offset = config.getString("EffectiveDateOffset");
        futureOffset = Util.atoi(effective_date_offset);
    }

    /**
     * Method prepares complete future business process list.
     */
    public void prepareFutureBusinessProcessList() {

        // A configured Future_Hire_Events list replaces the defaults entirely. The defaults apply
        // only when the attribute is absent, so an empty configured list adds no hire events.
        List<String> futureHireEvents =
                config.getAttribute("Future_Hire_Events") != null ? (List<String>) config
                        .getAttribute("Future_Hire_Events") : WorkDayConstants.default_future_hire_events;

        if (!Util.isEmpty(futureHireEvents)) {
            futureBusinessProcesses.addAll(futureHireEvents);
            LOGGER.debug(() -> "Future hiring events "+ futureHireEvents);
        }

        // Additional processes are appended after the hire events without removing duplicates.
        // Calling this method again appends all entries a second time.
        List<String> futureDataBusinessProcess =
                (List<String>) config.getAttribute("Future_Data_Business_Process");
        if (futureDataBusinessProcess != null) {
            LOGGER.debug(() -> "Found Additional Future Data Business process Key "
                    + (List<String>) config.getAttribute("Future_Data_Business_Process"));
            futureBusinessProcesses.addAll(futureDataBusinessProcess);
        }
    }
}
