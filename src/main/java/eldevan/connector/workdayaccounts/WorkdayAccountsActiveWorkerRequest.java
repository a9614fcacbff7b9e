/*
 * Builds the Get_Workers request string that the active worker iterator passes to getWorkers for
 * each page. The request criteria come from fixed static flags. The response group always asks for
 * references and asks for roles only when includeRoles is true. The response filter carries the
 * page number and page size. Each call builds new request objects, so calls share nothing except
 * the static flags and the logger.
 */
package eldevan.connector.workdayaccounts;

import connector.common.logging.ConnectorLogger;

import java.math.BigDecimal;

import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;

import workday.com.Count_type1;
import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_RequestType;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Response_GroupType;

/**
 * This class is used to create the worker request for workday api
 * for aggregate active workers.
 */

public class WorkdayAccountsActiveWorkerRequest {

    /**
     * The constructor is private so the class is used only through its static factory method.
     */
    private WorkdayAccountsActiveWorkerRequest() {

    }

    private static ConnectorLogger logger = ConnectorLogger.getLogger(WorkdayAccountsActiveWorkerRequest.class);
    /**
     * These flags feed the request criteria: inactive workers are excluded, while contingent
     * workers and employees are both kept, so either kind of active worker is requested.
     */
    private static boolean excludeInactiveWorkers = true;
    private static boolean excludeContigentWorkers = false;
    private static boolean excludeEmployees = false;

    /**
     * Create request for aggregating  active workers
     * @param pageNumber page to request
     * @param pageSize number of workers per page
     * @param includeRoles whether worker roles are included in the response
     * @return the request as a string
     */
    public static String createActiveWorkerRequest(int pageNumber, int pageSize, boolean includeRoles) {
        logger.debug(()->"Creating ActiveWorkers request for Page " + pageNumber);

        Get_Workers_Request workerRequest = new Get_Workers_Request();
        Worker_Request_CriteriaType workerRequestCriteria = new Worker_Request_CriteriaType();
        Get_Workers_RequestType workerRequestType = new Get_Workers_RequestType();

        Worker_Response_GroupType workerResponseGroupType = new Worker_Response_GroupType();
        Response_FilterType responseFilter = new Response_FilterType();

        workerRequestCriteria.setExclude_Inactive_Workers(excludeInactiveWorkers);
        workerRequestCriteria.setExclude_Contingent_Workers(excludeContigentWorkers);
        workerRequestCriteria.setExclude_Employees(excludeEmployees);

        // References are requested on every call, whatever includeRoles is, while role data
        // follows the caller's flag.
        workerResponseGroupType.setInclude_Reference(true);//To get reference
        workerResponseGroupType.setInclude_Roles(includeRoles);

        Page_type1 page_type = new Page_type1();

        // An int converted to BigDecimal already has scale 0, so setScale leaves it unchanged; for
        // pageNumber 3 the page value stays 3 and the rounding mode never applies.
        BigDecimal page_num = new BigDecimal(pageNumber);
        page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);

        page_type.setPage_type0(page_num);
        responseFilter.setPage(page_type);

        workerRequestType.setVersion("v32.1");

        Count_type1 count_of_account = new Count_type1();
        // The page size goes through the same conversion, so a pageSize of 100 becomes a count of
        // 100 with scale 0.
        BigDecimal count_per_page = new BigDecimal(pageSize);
        count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        count_of_account.setCount_type0(count_per_page);
        responseFilter.setCount(count_of_account);

        // Criteria, response group and filter are attached after they are filled, and the typed
        // request is then nested inside the Get_Workers_Request wrapper that gets serialized.
        workerRequestType.setRequest_Criteria(workerRequestCriteria);
        workerRequestType.setResponse_Group(workerResponseGroupType);
        workerRequestType.setResponse_Filter(responseFilter);
        workerRequest.setGet_Workers_Request(workerRequestType);

        // The wrapper is wrapped again under Get_Workers_Request.MY_QNAME, and toString gives the
        // string form that callers receive.
        return WorkDayFullAggregationRequest.getWorkdayRequest(Get_Workers_Request.MY_QNAME, workerRequest).toString();
    }

}
