package eldevan.connector;

import connector.common.Util;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.rest.RestApi;
import eldevan.rest.request.UpdateRequest;
import eldevan.rest.response.UpdateResponse;
import eldevan.tools.Message;
import org.apache.commons.logging.Log;

public class DropBoxConnector extends AbstractConnector {
	private static Log log;

	/**
	 * Iterator implementation for iterating on accounts or groups
	 * 
	 */

	private class PageIterator implements Iterator<Map<String, Object>> {
		private Iterator<Map<String, Object>> dropboxIterator;
		private RestApi _restapi;
		private int pageSize;
		/**
		 * An empty cursor selects the initial list endpoint. Once a response carries a cursor,
		 * later requests go to the continue endpoint.
		 */
		private String cursorId = "";
		/**
		 * Starts true so the first call sends a request. Only a has_more value in a response can
		 * turn it off; a response without one leaves it unchanged.
		 */
		private boolean has_more = true;
		private Map<String, Object> dropboxObject;
		
		

		/**
		 * Creates a PageIterator object
		 *
		 * @param filter      specifies filter to be used to retrieve objects
		 * @param restApi     The RestApi object to perform HTTP requests.
		 * @throws ConnectorException if error occurs
		 */

		public PageIterator(Filter filter, RestApi restApi) throws ConnectorException {
			this._restapi = restApi;
			// The same page size is used for group pages.
			pageSize = getInt("memberpagesize", 1000);	// Getting memberpagesize from configuration object and passing 1000 as default.
		}


		/**
		 * Requests a page for "account" or "group" while has_more holds and returns the current
		 * page iterator. Any other object type gets the current iterator back with no request.
		 */
		public Iterator<Map<String, Object>> getIterator() throws ConnectorException {
			if ("account".equals(getObjectType())) {
				if (has_more) {
					try {
						Object jsonObjForUpdateRequest = CreateUpdateRequestForAccountAggregation(cursorId, pageSize);
						log.debug("Json request : "+jsonObjForUpdateRequest);
						String refUrl = "/members/list";
						if(Util.isNotNullOrEmpty(cursorId)){
							refUrl = "/members/list/continue";
						}
						log.debug("requesting dropbox members from url "+refUrl);
						UpdateRequest updateRequest = new UpdateRequest(refUrl, jsonObjForUpdateRequest);
						UpdateResponse updateResponse = _restapi.update(updateRequest, "");
						Map<String, Object> jsonResponse= (Map<String, Object>)updateResponse.getObjectNoRoot();
						Object cursorvalue = jsonResponse.get("cursor");
						if (cursorvalue != null) {
							cursorId = cursorvalue.toString();
						}
						Object has_more_value = jsonResponse.get("has_more");
						if (has_more_value != null) {
							has_more = (Boolean)has_more_value; 
						}
						List<Map<String, Object>> returnList = getResourceObjectList(jsonResponse);
						// A null list keeps the previous page iterator.
						if (returnList != null) {
							dropboxIterator = returnList.iterator();
						}
						log.debug("dropbox iterator list : " + returnList);
					} catch (Exception e) {
						String errorMsg = e.getMessage();
						String errorStr = null;
						Message msg = null;
						if(Util.isNotNullOrEmpty(errorMsg)){
							// Error text containing "409" gets its own message, other text goes
							// through handleCommonException, and with no message the exception's
							// own string is used.
							if(errorMsg.contains("409")){
								msg = new Message("err_msg_dropbox_member_list_exception_409");
							} else {
								msg = new Message(handleCommonException(errorMsg));
							}
						errorStr = msg.toString();
						}else{
							errorStr = e.toString();
						}
						log.error(errorStr, e);
						throw new ConnectorException(new Message("err_msg_dropbox_iterate_account_failed").toString() + errorStr);
					} 
				} else {
					// With no more pages, the connection is released and the last page iterator is
					// returned as is.
					release(_restapi);
				}
			} else if ("group".equals(getObjectType())) {
				if (has_more) {
					if (has_more) {
						Object jsonObjForUpdateRequest = CreateUpdateRequestForGroupAggregation(cursorId, pageSize);
						log.debug("Json request : "+jsonObjForUpdateRequest);
						String refUrl = "/groups/list";
						if(Util.isNotNullOrEmpty(cursorId)){
							refUrl = "/groups/list/continue";
						}
						log.debug("requesting dropbox groups from url "+refUrl);
						UpdateRequest updateRequest = new UpdateRequest(refUrl, jsonObjForUpdateRequest);
						try {
							UpdateResponse updateResponse = _restapi.update(updateRequest, "");
							Map<String, Object> jsonResponse= (Map<String, Object>)updateResponse.getObjectNoRoot();
							Object cursorvalue = jsonResponse.get("cursor");
							if (cursorvalue != null) {
								cursorId = cursorvalue.toString();
							}
							Object has_more_value = jsonResponse.get("has_more");
							if (has_more_value != null) {
								has_more = (Boolean)has_more_value; 
							}
							List<Map<String, Object>> returnList = getResourceObjectList(jsonResponse);
							if (returnList != null) {
								dropboxIterator = returnList.iterator();
							}
						} catch (Exception e) {
							String errorMsg = e.getMessage();
							String errorStr = null;
							Message msg = null;
							if(Util.isNotNullOrEmpty(errorMsg)){
								msg = new Message(handleCommonException(errorMsg));
								errorStr = msg.toString();
							}else{
								errorStr = e.toString();
							}
							log.error(errorStr, e);
							throw new ConnectorException(errorStr);
						} finally {
							// For groups the connection is released after every request, including
							// failed ones.
							release(_restapi);
						}
					} else {
						release(_restapi);
					}
				} 
			} 
			return dropboxIterator;
		}


		@Override
		public boolean hasNext() {
			// Dropping an exhausted page iterator lets hasNext return false once no further page
			// is fetched, since getIterator then returns null.
			if (dropboxIterator != null && !dropboxIterator.hasNext()) {
				dropboxIterator = null;
			}
			Iterator<Map<String, Object>> it = getIterator();
			if (it != null && it.hasNext()) {
				return true;
			}
			return false;
		}

		@Override
		public Map<String, Object> next() {
			dropboxObject = dropboxIterator.next();
			log.debug("Resource object : "+dropboxObject);
			// Any status other than "active" marks the object disabled.
			if(dropboxObject.containsKey("status")){
				if(!dropboxObject.get("status").equals("active")){
					dropboxObject.put("*disabled*", true);
				}
			}
			// Returned entries are removed, so the page list shrinks as it is read.
			if (dropboxObject != null) remove();
			return dropboxObject;
		}

		@Override
		public void remove() {
			dropboxIterator.remove();
		}
	}

}
