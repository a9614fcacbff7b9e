package eldevan.connector.workday.requests;

import workday.com.Get_Workers_Request;

/**
 * Builds the Get_Workers request of one page; the worker iterators page through it.
 */
public interface WorkDayRequest {

	/**
	 * @param pageNumber the page of results asked for, from 1
	 * @return the request of that page
	 */
	Get_Workers_Request getRequest(int pageNumber);
}
