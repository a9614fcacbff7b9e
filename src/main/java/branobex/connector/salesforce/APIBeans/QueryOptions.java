/*
 * Holds an optional batch size and renders it as a urn:QueryOptions XML fragment, with CRLF after
 * each tag.
 */
package branobex.connector.salesforce.APIBeans;

import java.text.MessageFormat;

public class QueryOptions implements ForceXML{
	
	private Integer batchSize;
	
	public QueryOptions(){
		
	}

	public QueryOptions(Integer batchSize){		
		this.batchSize = batchSize;
	}
	
	public Integer getBatchSize(){
		return batchSize;		
	}
	
	public void setBatchSize(Integer batchSize){
		this.batchSize = batchSize;
	}
	
	@Override
	public String toXML() {
		StringBuilder qOptions = new StringBuilder();
		qOptions.append("<urn:QueryOptions>\r\n");			
		// Calling toString keeps MessageFormat from applying locale number formatting, so 2000 is
		// written as 2000 rather than 2,000; a null size leaves only the enclosing tags.
		if(batchSize != null)
			qOptions.append(MessageFormat.format("<urn:batchSize>{0}</urn:batchSize>\r\n",batchSize.toString()));
		qOptions.append("</urn:QueryOptions>\r\n");
		return qOptions.toString();
	}	
}
