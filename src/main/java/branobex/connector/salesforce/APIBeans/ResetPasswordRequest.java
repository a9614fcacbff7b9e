/*
 * Holds a user id and renders it as a urn:resetPassword XML fragment; the no-argument constructor
 * leaves the id null until setUserId is called.
 */
package branobex.connector.salesforce.APIBeans;

import connector.common.Util;

import java.text.MessageFormat;

public class ResetPasswordRequest implements ForceXML{
	
	private String userId;
	
	public ResetPasswordRequest(){
		
	}

	public ResetPasswordRequest(String userId){
		this.userId = userId;
	}
	
	public String getUserId(){
		return userId;		
	}	
	
	public void setUserId(String userId){
		this.userId = userId;
	}
	
	@Override
	public String toXML() {
		StringBuilder resetPassword = new StringBuilder();
		resetPassword.append("<urn:resetPassword>\r\n");					
		// A null or empty id gives only the enclosing tags; otherwise the id passes through
		// Util.escapeXmlSpecialChar before MessageFormat places it inside urn:userId.
		if(Util.isNotNullOrEmpty(userId))
			resetPassword.append(MessageFormat.format("<urn:userId>{0}</urn:userId>\r\n",Util.escapeXmlSpecialChar(userId)));			
		resetPassword.append("</urn:resetPassword>\r\n");	
		return resetPassword.toString();
	}
	

}
