package branobex.connector.webservices;

import connector.common.Util;

import branobex.connector.webservices.paging.PagingConstants.PaginatorType;

/**
 * Chooses response parser and paginator from the same response type string; both methods must keep
 * the same matching so parser and paginator agree.
 */
public class ResponseFactory {
	
	/**
	 * Response type json
	 */
	private static final String RESPONSE_TYPE_JSON = "json";
	
	/**
	 * Response type xml
	 */
	private static final String RESPONSE_TYPE_XML = "xml";
	
	/**
	 * Default Constructor
	 */
	private ResponseFactory() {
		
	}
	
	/**
	 * Provide HttpResponseParser as based on property for response type
	 * 
	 * @return HttpResponseParser
	 */
	public static final HttpResponseParser getResponseParser(String responseType){
		// Matching is a case-insensitive substring test with JSON tried first; null, empty or
		// unrecognised types fall back to JSON.
		HttpResponseParser connectionObject = null;
		if(Util.isNullOrEmpty(responseType) || responseType.toLowerCase().contains(RESPONSE_TYPE_JSON)){
			connectionObject = new JSONResponseParser();
		}else if(responseType.toLowerCase().contains(RESPONSE_TYPE_XML)){
			connectionObject = new XmlResponseParser();
		}else{
			connectionObject = new JSONResponseParser();
		}
			
		return connectionObject;
	}
	
	/**
	 * Get PaginatorType as based on property for response type
	 * 
	 * @return PaginatorType
	 */
	public static final PaginatorType getPaginatorType(String responseType){
		PaginatorType paginatorType = null;
		if(Util.isNullOrEmpty(responseType) || responseType.toLowerCase().contains(RESPONSE_TYPE_JSON)){
			paginatorType = PaginatorType.JSON;
		}else if(responseType.toLowerCase().contains(RESPONSE_TYPE_XML)){
			paginatorType = PaginatorType.XML;
		}else{
			paginatorType = PaginatorType.JSON;
		}
			
		return paginatorType;
	}
}
