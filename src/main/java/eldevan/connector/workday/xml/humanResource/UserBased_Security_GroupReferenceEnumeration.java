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
	
	/**
	 * Throws NullPointerException if no value has been set.
	 */
	public String toString() {
		return localUserBased_Security_GroupReferenceEnumeration.toString();
	}
	
	/**
	 * Produces no XML and always returns null.
	 */
	public String toXML() {
		return null;
	}

}
