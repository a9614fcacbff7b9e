/*
 * Wraps a query string and renders it as a urn:query XML fragment for a SOAP request body, with
 * CRLF after each tag.
 */
package branobex.connector.salesforce.APIBeans;

import connector.common.Util;

import java.text.MessageFormat;

public class Query implements ForceXML{
	
	private String queryString;
	
	public Query(String queryString){
		this.queryString = queryString;
	}
	
	public String getQueryString(){
		return queryString;		
	}
	
	public void setQueryString(String queryString){
		this.queryString = queryString;
	}

	@Override
	public String toXML() {
		StringBuilder queryRequest = new StringBuilder();
		queryRequest.append("<urn:query>\r\n");			
		// When this check fails, only the empty urn:query open and close tags are emitted;
		// otherwise the text goes through Util.escapeXmlSpecialChar before insertion.
		if(Util.isNotNullOrEmpty(queryString))
			queryRequest.append(MessageFormat.format("<urn:queryString>{0}</urn:queryString>\r\n",Util.escapeXmlSpecialChar(queryString)));
		queryRequest.append("</urn:query>\r\n");
		return queryRequest.toString();
	}	
}
