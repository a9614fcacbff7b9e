/*
 * Builds Workday Get_Workers requests that page through workers with inactive workers excluded.
 * The constructor reads the configuration once: the response group map, the page size and a start
 * time. Each getRequest call then builds a fresh request from that shared state for the given page
 * number. It combines the criteria, the response group, the page, the per-page count and an as-of
 * entry time into one request object.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;

import workday.com.Count_type1;
import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_RequestType;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Response_GroupType;

public class WorkDayActiveWorkerRequest implements WorkDayRequest {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayActiveWorkerRequest.class);

    //Map for filtering WorkDay Attributes
    private Map<String, String> responseGroupMap = null;
    //Boolean for filtering ExcludeInactiveWorkers
    private boolean excludeInactiveWorkers = true;
    private ConnectorConfig config = null;
    private int chunkCount = 100;
    private Calendar aggregationStartTime = null;

    public WorkDayActiveWorkerRequest(ConnectorConfig config) {
        this.config = config;
        // A missing Configure_Response_Group attribute falls back to an empty map, so the helpers
        // below always receive a non-null map.
        responseGroupMap = (Map<String, String>) (config.getAttribute("Configure_Response_Group") != null ? config.getAttribute("Configure_Response_Group") : new HashMap<>());

        // ChunkSize replaces the default of 100 only when it is present and non-empty.
        String chunk = config.getString("ChunkSize");
        if (Util.isNotNullOrEmpty(chunk)) {
            chunkCount = Util.atoi(chunk);
        }

        // The start time is taken once here, not per page, so every page request derives its as-of
        // entry time from the same moment. When ServerTimeZone is null, UTC is used.
        aggregationStartTime = WorkDayCommonHelperUtility.intializeTransactionDate(
                config.getString("ServerTimeZone") != null
                        ? config.getString("ServerTimeZone")
                        : "UTC");
    }

    /**
     * Method returns request for specified page number to iterate over Workers.
     */
    @Override
    public Get_Workers_Request getRequest(int pageNumber) {
        return this.createActiveWorkerRequest(pageNumber);
    }

    public Get_Workers_Request createActiveWorkerRequest(int pageNumber) {
        LOGGER.debug(() -> "Creating request for Page " + pageNumber);

        Get_Workers_Request workerRequest = new Get_Workers_Request();
        // Criteria and response group come from the full-aggregation helpers, with
        // excludeInactiveWorkers fixed at true in this class.
        Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap, excludeInactiveWorkers);
        Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, WorkDayCommonHelperUtility.getSchemaAttributeNames(config, "account"),
                WorkDayCommonHelperUtility.getAPIversion(config.getString("version")));

        // Depending on the configuration, this may add organization reference IDs to the criteria
        // built above.
        WorkDayCommonHelperUtility.addOrganizationReferenceIDIfApplicable(config, workerRequestCriteria);

        Page_type1 page_type = new Page_type1();
        BigDecimal page_num = new BigDecimal(pageNumber);
        // Scale 0 keeps the page an integer value, so page 3 is sent as 3.
        page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        page_type.setPage_type0(page_num);

        Response_FilterType responseFilter = new Response_FilterType();
        responseFilter.setPage(page_type);

        Get_Workers_RequestType workerRequestType = new Get_Workers_RequestType();
        workerRequest.setGet_Workers_Request(workerRequestType);

        responseFilter.setPage(page_type);

        Count_type1 count_of_account = new Count_type1();
        BigDecimal count_per_page = new BigDecimal(chunkCount);
        // The per-page count is chunkCount, for example 100 when ChunkSize is unset.
        count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        count_of_account.setCount_type0(count_per_page);

        responseFilter.setCount(count_of_account);

        // The as-of time is computed from the construction-time start, so later pages stay
        // consistent with earlier ones.
        responseFilter.setAs_Of_Entry_DateTime(WorkDayCommonHelperUtility.getAsOfEntryCalenderDate(aggregationStartTime, config.getString(
                "ServerTimeZone")));

        workerRequestType.setRequest_Criteria(workerRequestCriteria);
        workerRequestType.setResponse_Group(workerResponseGroupType);
        workerRequestType.setResponse_Filter(responseFilter);

        workerRequest.setGet_Workers_Request(workerRequestType);

        return workerRequest;
    }
}
