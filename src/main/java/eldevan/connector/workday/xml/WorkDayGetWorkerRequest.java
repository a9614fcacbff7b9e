package eldevan.connector.workday.xml;

import eldevan.connector.workday.xml.humanResource.Get_Workers_Request;

/**
 * Builds the Get_Workers request of one page for the XML (web services SDK) calls.
 */
public interface WorkDayGetWorkerRequest {

	/**
	 * @param pageNumber the page of results asked for, from 1
	 * @return the request of that page
	 */
	Get_Workers_Request getRequest(int pageNumber);
}
