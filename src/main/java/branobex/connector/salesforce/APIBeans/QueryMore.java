/*
 * Holds a query locator and renders it as a urn:queryMore XML fragment, the request for the next
 * batch of an earlier query's results.
 */
package branobex.connector.salesforce.APIBeans;

import java.text.MessageFormat;

public class QueryMore implements ForceXML{

	private String queryLocator;
	
	public QueryMore(){		
	}
	
	public QueryMore(String queryLocator){
		this.queryLocator = queryLocator;
	}
	
	public String getQueryLocator(){
		return queryLocator;		
	}
	
	public void setQueryLocator(String queryLocator){
		this.queryLocator = queryLocator;
	}
	
	@Override
	public String toXML() {
		StringBuilder queryMore = new StringBuilder();
		queryMore.append("<urn:queryMore>\r\n");			
		// A null locator yields just the enclosing tags, but an empty string still emits an empty
		// urn:queryLocator element, since only null is tested.
		if(queryLocator != null)
			queryMore.append(MessageFormat.format("<urn:queryLocator>{0}</urn:queryLocator>\r\n",queryLocator));
		queryMore.append("</urn:queryMore>\r\n");
		return queryMore.toString();
	}	
}
