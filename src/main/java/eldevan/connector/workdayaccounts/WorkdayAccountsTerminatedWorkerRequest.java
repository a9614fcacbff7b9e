/*
 * Builds the serialized Get_Workers request for one page of terminated workers. The criteria keep
 * inactive workers, contingent workers and employees. The response group asks for references and,
 * optionally, roles. WorkDayFullAggregationRequest then applies the termination window from the
 * offset, today's UTC date and the given business processes. The page number and page size go into
 * the response filter as whole-number BigDecimals before the request is turned into a string.
 */
package eldevan.connector.workdayaccounts;

import connector.common.logging.ConnectorLogger;

import java.math.BigDecimal;
import java.util.List;

import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;

import workday.com.Count_type1;
import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_RequestType;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Response_GroupType;

public class WorkdayAccountsTerminatedWorkerRequest {
	
	private static ConnectorLogger logger = ConnectorLogger.getLogger(WorkdayAccountsTerminatedWorkerRequest.class);

	/**
	 * Only the static builder is used, so no instances are created.
	 */
	private WorkdayAccountsTerminatedWorkerRequest() {

	}

	public static String createTerminatedWorkerRequest(int pageNumber, int pastTerminationOffset, List<String> terminatingBusinessProcesses, int pageSize, boolean includeRoles) {
		logger.debug(()->"Creating request for Terminated Workers for Page "+pageNumber);
		
		Get_Workers_Request workerRequest = new Get_Workers_Request();
		Worker_Request_CriteriaType workerRequestCriteria = new Worker_Request_CriteriaType();
		// Leaving all three exclusions off keeps inactive workers, contingent workers and
		// employees in the result set.
		workerRequestCriteria.setExclude_Inactive_Workers(false);
		workerRequestCriteria.setExclude_Contingent_Workers(false);
		workerRequestCriteria.setExclude_Employees(false);
		Worker_Response_GroupType workerResponseGroupType =new Worker_Response_GroupType();
	    workerResponseGroupType.setInclude_Reference(true);
	    workerResponseGroupType.setInclude_Roles(includeRoles);
	    
		// Receives the criteria and response-group objects built above, together with the offset,
		// the current date in UTC, the zone name and the business-process list.
		WorkDayFullAggregationRequest.setPastTerminatedWorkerRequest(pastTerminationOffset,
				WorkDayCommonHelperUtility.getCurrentDate("UTC"), "UTC", terminatingBusinessProcesses,workerRequestCriteria,workerResponseGroupType);

		Page_type1 page = new Page_type1();
		BigDecimal bg = new BigDecimal(pageNumber);
		// An int has no fraction, so rounding to scale 0 keeps the value; for example, page 3
		// stays 3.
		bg = bg.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		page.setPage_type0(bg);

		Response_FilterType response_filter = new Response_FilterType();
		response_filter.setPage(page);

		Get_Workers_RequestType requestType = new Get_Workers_RequestType();

		workerRequest.setGet_Workers_Request(requestType);

		Count_type1 count = new Count_type1();
		BigDecimal bgcount = new BigDecimal(pageSize);
		// Same whole-number scaling as the page number; for example, a pageSize of 100 stays 100.
		bgcount = bgcount.setScale(0, BigDecimal.ROUND_HALF_EVEN);
		count.setCount_type0(bgcount);

		response_filter.setCount(count);

		requestType.setRequest_Criteria(workerRequestCriteria);
		requestType.setResponse_Group(workerResponseGroupType);
		requestType.setResponse_Filter(response_filter);

		workerRequest.setGet_Workers_Request(requestType);

		// Serializes the request under Get_Workers_Request.MY_QNAME and returns its string form.
		return WorkDayFullAggregationRequest.getWorkdayRequest(Get_Workers_Request.MY_QNAME,workerRequest).toString();

	}

	
}
