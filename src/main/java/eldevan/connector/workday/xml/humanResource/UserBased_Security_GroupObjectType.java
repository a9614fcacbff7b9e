/*
 * Holds a list of security group ID objects and a descriptor, and serializes the IDs as children
 * of one bsvc:User-Based_Security_Group_Reference element. Callers fill the list through setID or
 * addID, then call toXML, which joins each ID's own toXML output in list order. The descriptor is
 * stored but never written to the XML.
 */
package eldevan.connector.workday.xml.humanResource;

import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

public class UserBased_Security_GroupObjectType implements WorkdayXMLRequest {
	
	protected List<UserBased_Security_GroupObjectIDType> localID;
	// Records whether the ID list was set to a non-null value
	protected boolean localIDTracker;
	protected String localDescriptor;
	
	public UserBased_Security_GroupObjectType() {
		localIDTracker = false;
	}
	
	public List<UserBased_Security_GroupObjectIDType> getID() {
		return localID;
	}
	
	public void setID(List<UserBased_Security_GroupObjectIDType> param) {
		if (param != null) {
			localIDTracker = true;
		} else {
			localIDTracker = false;
		}
		localID = param;
	}
	
	public void addID(UserBased_Security_GroupObjectIDType param) {
		// Creates the list on first use, so addID works without an earlier setID; the tracker
		// keeps whatever setID last set.
		if (localID == null) {
			localID = new java.util.ArrayList<UserBased_Security_GroupObjectIDType>();
		}
		localID.add(param);
	}
	
	public String getDescriptor() {
		return localDescriptor;
	}
	
	public void setDescriptor(String param) {
		localDescriptor = param;	
	}
	
	public String toXML() {
		StringBuilder xmlDef = new StringBuilder();
		xmlDef.append("<bsvc:User-Based_Security_Group_Reference>");
		// A null or empty list yields an empty wrapper element with no children.
		if (localID != null) {
			for (UserBased_Security_GroupObjectIDType id : localID) {
				xmlDef.append(id.toXML());
			}
		}
		xmlDef.append("</bsvc:User-Based_Security_Group_Reference>");
		return xmlDef.toString();
	}
}
