package eldevan.connector.workday.requests;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.SoapServiceInvokeUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Count_type1;
import workday.com.Get_Organizations_Request;
import workday.com.Get_Organizations_Response;
import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_RequestType;
import workday.com.Human_ResourcesServiceStub;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.Workday_Common_Header;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Response_GroupType;

/**
 * Builds Get_Workers requests that select workers through organizations. The organization list is
 * fetched once, in the constructor, and each page request is built from it.
 */
public class WorkDayActiveWorkerViaOrganizationRequest implements WorkDayRequest {

    private ConnectorConfig config;
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayActiveWorkerViaOrganizationRequest.class);

    /**
     * Human_ResourcesServiceStub
     */
    private Human_ResourcesServiceStub workDayHumanResourceStub;

    /**
     * workDayVariables
     */
    private WorkDayVariablesUtility workDayVariables;

    /**
     * The start of the aggregation.
     */
    private Calendar aggregationStartTime;

    // Map of keys for response groups fetched from connector attribute
    // (Configure_Response_Group)
    private Map<String, String> responseGroupMap = null;

    // Whether inactive workers are excluded from the request
    private boolean excludeInactiveWorkers = true;

    // Number of workers requested per page
    private int chunkCount = 100;

    public WorkDayActiveWorkerViaOrganizationRequest(Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config, WorkDayVariablesUtility workVariables) {
        this.config = config;
        // Use Configure_Response_Group provided in the application for fetching
        // different types of response groups
        this.responseGroupMap = config.getAttribute("Configure_Response_Group") != null ? (Map<String, String>) config.getAttribute("Configure_Response_Group") : new HashMap<>();

        // fetching chunkSize attribute from connector configuration page
        String chunk = config.getString("ChunkSize");
        // A missing or empty ChunkSize keeps the default of 100 workers per page.
        if (Util.isNotNullOrEmpty(chunk)) {
            this.chunkCount = Util.atoi(chunk);
        }

        this.workDayHumanResourceStub = workDayHumanResourceStub;
        this.workDayVariables = workVariables;
        // The stub and the variables must be assigned first, because prepareOrganizationList reads
        // both.
        prepareOrganizationList();
        // The total is added to, not replaced, so a WorkDayVariablesUtility shared by several
        // requests keeps a running count across them.
        workDayVariables.totalOrganization += workDayVariables.getOrganizationlist().size();
        LOGGER.debug(() -> "Total Organization : " + workDayVariables.totalOrganization + " Organizationlist : " + workDayVariables.getOrganizationlist());
        // The start time is taken in the configured server time zone (UTC by default).
        this.aggregationStartTime = WorkDayCommonHelperUtility.intializeTransactionDate((config.getString("ServerTimeZone") != null ? config.getString("ServerTimeZone") : "UTC"));
    }

    /**
     * Returns the request for the given page of this aggregation.
     * 
     * @param pageNumber The page to request.
     * @return The request to make for this aggregation.
     */
    @Override
    public Get_Workers_Request getRequest(int pageNumber) {
        return createActiveWorkerViaOrganizationRequest(pageNumber);
    }

    /**
     * prepareOrganizationList will add the list of organization to workDayVariables, so that subsequent query can hit each organization.
     */
    public void prepareOrganizationList() {
        // With no stub, no organizations are fetched and the list in workDayVariables stays as it
        // is.
        if (workDayHumanResourceStub != null) {
            // Without this attribute, the page size already held by workDayVariables is used.
            if (config.getString("Organization_Page_Size") != null) {
                workDayVariables.setOrgPageSize(Util.atoi(config.getString("Organization_Page_Size")));
            }

            String organizationTypeId = config.getString("Organization_Type_ID");
            // Null or empty falls back to COST_CENTER organizations.
            if (Util.isNullOrEmpty(organizationTypeId)) {
                organizationTypeId = "COST_CENTER";
            }
            // Nothing in this loop body changes the flag or the page directly.
            // prepareOrganizationListFromResponse has to clear the flag or move the page on, or
            // the same page is requested again and again.
            while (workDayVariables.continueFetchOrganization) {

                // Create Request for Get_Organizations
                Get_Organizations_Request get_Organizations_Request = WorkDayFullAggregationRequest.createFetchOrganizationListRequest(workDayVariables.getOrgPageSize(), organizationTypeId, workDayVariables.getCurrentPage());

                try {
                    LOGGER.debug (() -> "Get organization Request : "+ WorkDayFullAggregationRequest.getWorkdayRequest((Get_Organizations_Request.MY_QNAME), get_Organizations_Request));
                    Get_Organizations_Response get_Organizations_Response = workDayHumanResourceStub.get_Organizations(get_Organizations_Request, (Workday_Common_Header) SoapServiceInvokeUtility.getWorkdayCommonHeaderAsPerVersion(config));
                    // prepare list of organizations
                    WorkDayFullAggregationRequest.prepareOrganizationListFromResponse(get_Organizations_Response, workDayVariables);
                } catch (Exception e) {
                    // Any failure, including a SOAP fault, is converted and rethrown, so the
                    // constructor fails instead of running with a partial organization list.
                    throw WorkDayExceptionHandler.exceptionBucketing(e);
                }
            }
        }
    }

    /***
     * createActiveWorkerViaOrganizationRequest will create request to fetch workers via organization (using the configured response groups)
     * 
     * @param pageNumber which stores the page Number; count per page is the chunkSize (100 by default)
     * @return Get_Workers_Request
     */
    public Get_Workers_Request createActiveWorkerViaOrganizationRequest(int pageNumber) {
        LOGGER.debug(() -> "Creating request for Page " + pageNumber);

        Get_Workers_Request workerRequest = new Get_Workers_Request();

        // Set CriteriaType for Worker_Request
        Worker_Request_CriteriaType workerRequestCriteria = WorkDayFullAggregationRequest.setRequestCriteria(responseGroupMap, excludeInactiveWorkers);

        // Set response group for worker
        Worker_Response_GroupType workerResponseGroupType = WorkDayFullAggregationRequest.setResponseGroupFilter(responseGroupMap, WorkDayCommonHelperUtility.getSchemaAttributeNames(config, "account"), WorkDayCommonHelperUtility.getAPIversion(config.getString("version")));

        // Set Organization for Worker_Request
        WorkDayFullAggregationRequest.setRequestToFetchWorkersViaOrganization(workerRequestCriteria, workDayVariables);

        // Set Response Filter (chunkSize limit & date Limit)
        Page_type1 page_type = new Page_type1();
        BigDecimal page_num = new BigDecimal(pageNumber);
        // An int has no fraction, so setScale(0) never rounds. For example, page 3 stays 3.
        page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        page_type.setPage_type0(page_num);
        Response_FilterType responseFilter = new Response_FilterType();
        responseFilter.setPage(page_type);

        // Get_Workers_RequestType - holds the information that the connector will
        // send when asking for workers.
        Get_Workers_RequestType workerRequestType = new Get_Workers_RequestType();
        workerRequest.setGet_Workers_Request(workerRequestType);

        // Set the page to request
        responseFilter.setPage(page_type);
        Count_type1 count_of_account = new Count_type1();
        // Each page asks for chunkCount workers. With the default of 100, page 3 covers workers
        // 201 to 300.
        BigDecimal count_per_page = new BigDecimal(this.chunkCount);
        count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        count_of_account.setCount_type0(count_per_page);
        responseFilter.setCount(count_of_account);
        // The time is fixed once in the constructor, so every page of one aggregation is queried
        // as of the same instant.
        responseFilter.setAs_Of_Entry_DateTime(this.aggregationStartTime);

        workerRequestType.setRequest_Criteria(workerRequestCriteria);
        workerRequestType.setResponse_Group(workerResponseGroupType);
        workerRequestType.setResponse_Filter(responseFilter);
        workerRequest.setGet_Workers_Request(workerRequestType);
        return workerRequest;
    }
}
