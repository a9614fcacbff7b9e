/*
 * Builds paged Get_Workers requests for a non-effective-dated delta fetch of hire data. The
 * constructor reads the response group map, chunk size and future business process list from the
 * connector config, and each getRequest call refreshes the last aggregation date before building
 * criteria, response group and page filter. Criteria and response group come from static helpers
 * on the full and delta aggregation request classes. One Get_Workers_RequestType and one
 * Response_FilterType are created per instance and reused for every page, so each call overwrites
 * their fields and returns them again.
 */
package eldevan.connector.workday.requests;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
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

public class WorkDayNonEffectiveDatedHireRequest implements WorkDayRequest {
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger( WorkDayNonEffectiveDatedHireRequest.class );
    private Get_Workers_RequestType workerRequestType;
    private Response_FilterType responseFilter;
    private Map<String, String> responseGroupMap;
    private boolean excludeInactiveWorkers;
    private ConnectorConfig config;
    /**
     * Records per page; stays 100 unless the ChunkSize setting is non-empty.
     */
    private int chunkCount;
    private Date lastAggregationDate;
    private Date currentTime;
    /**
     * Filled once in the constructor and passed on every page so the delta helper can match
     * future-dated hire processes.
     */
    private List<String> futureBusinessProcesses;
    private List<String> deltaBusinessProcesses;

    public WorkDayNonEffectiveDatedHireRequest(ConnectorConfig config, Date currentTime) {
        this.workerRequestType = null;
        this.responseFilter = null;
        this.responseGroupMap = null;
        this.excludeInactiveWorkers = false;
        this.config = null;
        this.chunkCount = 100;
        this.lastAggregationDate = null;
        this.currentTime = null;
        this.futureBusinessProcesses = new ArrayList<String>();
        this.deltaBusinessProcesses = null;
        this.workerRequestType = new Get_Workers_RequestType();
        this.responseFilter = new Response_FilterType();
        this.config = config;
        // Must run after config is assigned, since it reads config attributes, and after
        // futureBusinessProcesses is initialised, since it appends to that list.
        this.prepareFutureBusinessProcessList();
        // A missing Configure_Response_Group gives an empty map, so the criteria and response
        // group helpers get no custom entries.
        this.responseGroupMap = (this.config.getAttribute("Configure_Response_Group") != null) ? (Map<String, String>)this.config.getAttribute("Configure_Response_Group") : new HashMap<String, String>();
        final String chunk = this.config.getString("ChunkSize");
        // A ChunkSize of "250" sets 250 records per page through Util.atoi; a null or empty value
        // keeps the default of 100.
        if (Util.isNotNullOrEmpty(chunk)) {
            this.chunkCount = Util.atoi(chunk);
        }
        this.currentTime = currentTime;
    }

    @Override
    public Get_Workers_Request getRequest(final int pageNumber) {
        // The last aggregation date is reread from config on every page, and the delta criteria
        // built next depend on it.
        this.setInitialParameters();
        return this.createNonEffectiveDatedDeltaRequest(pageNumber);
    }

    public Get_Workers_Request createNonEffectiveDatedDeltaRequest(final int pageNumber) {
        LOGGER.debug(() -> "Creating request for Page " + pageNumber);
        final Get_Workers_Request workerRequest = new Get_Workers_Request();
        final Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(this.responseGroupMap, this.excludeInactiveWorkers);
        final Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(this.responseGroupMap, WorkDayCommonHelperUtility.getSchemaAttributeNames(this.config, "account"), WorkDayCommonHelperUtility.getAPIversion(this.config.getString("version")));
        // Adds the delta window to workerRequestCriteria, using the last aggregation date, the
        // current time, the configured past effective date offset, the server time zone and the
        // future business processes.
        WorkDayDeltaAggregationRequests.setNonEffectiveDatedDeltaRequest(WorkDayCommonHelperUtility.getServerTimeZone(this.config.getString("ServerTimeZone")), this.lastAggregationDate, this.config.getString("pastEffectiveDateOffset"), (List)this.futureBusinessProcesses, workerRequestCriteria, this.currentTime);
        WorkDayCommonHelperUtility.addOrganizationReferenceIDIfApplicable(this.config, workerRequestCriteria);
        final Page_type1 page_type = new Page_type1();
        BigDecimal page_num = new BigDecimal(pageNumber);
        // Rounding mode 6 is BigDecimal.ROUND_HALF_EVEN, which has no effect on a whole number:
        // page 3 stays 3.
        page_num = page_num.setScale(0, 6);
        page_type.setPage_type0(page_num);
        this.responseFilter.setPage(page_type);
        workerRequest.setGet_Workers_Request(this.workerRequestType);
        this.responseFilter.setPage(page_type);
        final Count_type1 count_of_account = new Count_type1();
        BigDecimal count_per_page = new BigDecimal(this.chunkCount);
        count_per_page = count_per_page.setScale(0, 6);
        count_of_account.setCount_type0(count_per_page);
        this.responseFilter.setCount(count_of_account);
        // Transaction log data is always excluded from the response, whatever the response group
        // map asks for.
        workerResponseGroupType.setInclude_Transaction_Log_Data(Boolean.valueOf(false));
        this.workerRequestType.setRequest_Criteria(workerRequestCriteria);
        this.workerRequestType.setResponse_Group(workerResponseGroupType);
        this.workerRequestType.setResponse_Filter(this.responseFilter);
        workerRequest.setGet_Workers_Request(this.workerRequestType);
        return workerRequest;
    }

    public void setInitialParameters() {
        this.lastAggregationDate = WorkDayCommonHelperUtility.getLastAggregationDate(this.config);
    }

    public void prepareFutureBusinessProcessList() {
        // When Future_Hire_Events is not configured, the default list from WorkDayConstants is
        // used instead.
        final List<String> futureHireEvents = (List<String>)((this.config.getAttribute("Future_Hire_Events") != null) ? ((List)this.config.getAttribute("Future_Hire_Events")) : WorkDayConstants.default_future_hire_events);
        LOGGER.debug(() -> "Future hiring events " + futureHireEvents);
        if (!Util.isEmpty(futureHireEvents)) {
            this.futureBusinessProcesses.addAll(futureHireEvents);
        }
        // Extra processes are appended after the hire events, and an ArrayList keeps any names
        // that appear in both lists.
        if (this.config.getAttribute("Future_Data_Business_Process") != null) {
            LOGGER.debug(() -> "Found Additional Future Data Business process Key " + this.config.getAttribute("Future_Data_Business_Process"));
            this.futureBusinessProcesses.addAll((Collection<? extends String>)this.config.getAttribute("Future_Data_Business_Process"));
        }
    }
}
