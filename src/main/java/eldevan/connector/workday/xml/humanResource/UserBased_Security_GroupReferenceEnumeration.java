/*
 * Wraps one string naming a security group reference type. toString returns that string, and toXML
 * returns null instead of markup.
 */
package eldevan.connector.workday.xml.humanResource;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

public class UserBased_Security_GroupReferenceEnumeration implements WorkdayXMLRequest {
	
	protected String localUserBased_Security_GroupReferenceEnumeration;
	
	public UserBased_Security_GroupReferenceEnumeration() {

	}
	
	public String getUserBased_Security_GroupReferenceEnumeration() {
		return localUserBased_Security_GroupReferenceEnumeration;
	}
	
	public void setUserBased_Security_GroupReferenceEnumeration(String param) {
		localUserBased_Security_GroupReferenceEnumeration = param;	
	}
	
	public String toString() {
		// String.valueOf turns an unset field into the text "null" rather than throwing.
		return String.valueOf(localUserBased_Security_GroupReferenceEnumeration);
	}
	
	public String toXML() {
		return null;
	}

}
