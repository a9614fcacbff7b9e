/*
 * Wraps one Get_Workers_RequestType and passes its XML through unchanged, adding no enclosing tag
 * of its own.
 */
package eldevan.connector.workday.xml.humanResource;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

/**
 * This class represents a Get_Workers_Request element.
 * 
 * It consists of one sub-element Get_Workers_RequestType
 *
 */

public class Get_Workers_Request implements WorkdayXMLRequest {

	private Get_Workers_RequestType localGet_Workers_Request;

	public Get_Workers_RequestType getGet_Workers_Request() {
		return localGet_Workers_Request;
	}

	public void setGet_Workers_Request(Get_Workers_RequestType localGet_Workers_Request) {
		this.localGet_Workers_Request = localGet_Workers_Request;
	}
	
	public Get_Workers_Request(){
		localGet_Workers_Request = null;
	}
	
	@Override
	public String toXML(){

		StringBuilder get_Workers_RequestString = new StringBuilder();
		
		//Get_Workers_Request is optional			

		if(localGet_Workers_Request!=null)
		{
			get_Workers_RequestString.append(localGet_Workers_Request.toXML());			
		}
		
		return  get_Workers_RequestString.toString();
	
	}

}
