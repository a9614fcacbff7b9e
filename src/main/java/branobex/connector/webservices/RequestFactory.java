package branobex.connector.webservices;

import connector.common.Util;

/**
 * RequestFactory class provide factory for HTTP Request object
 *
 */
public class RequestFactory {
	
	/**
	 * Request type json
	 */
	private static final String REQUEST_TYPE_JSON = "json";
	
	/**
	 * Request type xml
	 */
	private static final String REQUEST_TYPE_XML = "xml";
	
	/**
	 * Default Constructor
	 */
	private RequestFactory() {		
		
	}
	
	/**
	 * @param		requestType		String
	 * @return 		HttpRequestBuilder
	 */
	public static HttpRequestBuilder getRequestObject(String requestType) {
		// JSON is checked first, so a type containing both words, such as "json+xml", gets JSON;
		// null, empty or unknown types also default to JSON.
		AbstractHttpRequestBuilder requestBuilder = null;
		if(Util.isNullOrEmpty(requestType) || requestType.toLowerCase().contains(REQUEST_TYPE_JSON)) {
			requestBuilder = new JSONRequestBuilder();
		} else if(requestType.toLowerCase().contains(REQUEST_TYPE_XML)) {
			requestBuilder = new XmlRequestBuilder();
		} else {
			requestBuilder = new JSONRequestBuilder();
		}
		return requestBuilder;
	}
}
