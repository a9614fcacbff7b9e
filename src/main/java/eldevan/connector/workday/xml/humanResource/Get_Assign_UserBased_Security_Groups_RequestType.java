/*
 * Builds the XML text of a Get_Assign_User-Based_Security_Groups_Request element by string
 * concatenation. Callers fill the optional parts through the setters and set the version, then
 * call toXML. toXML opens the element with the version attribute, appends the toXML output of each
 * non-null child in a fixed order, and closes the element. The setters store the child objects by
 * reference, and they are serialized only when toXML runs, so later changes to them show up in the
 * output.
 */
package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

public class Get_Assign_UserBased_Security_Groups_RequestType implements WorkdayXMLRequest {
	protected String localVersion;
	protected Assign_UserBased_Security_Groups_Request_ReferencesType localRequest_References;
	/**
	 * True exactly when the last setRequest_References call got a non-null value, and false before
	 * any call; the filter and group trackers follow the same rule, while Request_Criteria has no
	 * tracker.
	 */
	protected boolean localRequest_ReferencesTracker = false;
	protected Assign_UserBased_Security_Groups_Request_CriteriaType localRequest_Criteria;
	protected Response_FilterType localResponse_Filter;
	protected boolean localResponse_FilterTracker = false;
	protected Assign_UserBased_Security_Groups_Response_GroupType localResponse_Group;
	protected boolean localResponse_GroupTracker = false;

	public Assign_UserBased_Security_Groups_Request_ReferencesType getRequest_References() {
		return localRequest_References;
	}

	public void setRequest_References(Assign_UserBased_Security_Groups_Request_ReferencesType param) {
		if (param != null) {
			localRequest_ReferencesTracker = true;
		} else {
			localRequest_ReferencesTracker = false;
		}

		this.localRequest_References = param;
	}

	public Assign_UserBased_Security_Groups_Request_CriteriaType getRequest_Criteria() {
		return localRequest_Criteria;
	}

	public void setRequest_Criteria(Assign_UserBased_Security_Groups_Request_CriteriaType param) {
		this.localRequest_Criteria = param;
	}

	public Response_FilterType getResponse_Filter() {
		return localResponse_Filter;
	}

	public void setResponse_Filter(Response_FilterType param) {
		if (param != null) {
			localResponse_FilterTracker = true;
		} else {
			localResponse_FilterTracker = false;
		}

		this.localResponse_Filter = param;
	}

	public Assign_UserBased_Security_Groups_Response_GroupType getResponse_Group() {
		return localResponse_Group;
	}

	public void setResponse_Group(Assign_UserBased_Security_Groups_Response_GroupType param) {
		if (param != null) {
			localResponse_GroupTracker = true;
		} else {
			localResponse_GroupTracker = false;
		}

		this.localResponse_Group = param;
	}

	
	public String getVersion() {
		return localVersion;
	}

	
	public void setVersion(String param) {

		this.localVersion = param;

	}
	
	@Override
	public String toXML(){
		StringBuilder getAssignUserBasedSecurityGroupsRequestTypeString = new StringBuilder();
		
		// Opens the element with the version attribute; if no version was set, MessageFormat
		// writes the text null into the attribute.
		getAssignUserBasedSecurityGroupsRequestTypeString.append(MessageFormat.format("<bsvc:Get_Assign_User-Based_Security_Groups_Request bsvc:version=\"{0}\">",this.localVersion));

		// Children are appended in the order criteria, references, response filter, response
		// group, whatever order the setters were called in; each is skipped when null, so an
		// object with nothing set yields only the opening and closing tags.
		if(localRequest_Criteria!=null){
			getAssignUserBasedSecurityGroupsRequestTypeString.append(localRequest_Criteria.toXML());
		}
		
		if(localRequest_References!=null){
			getAssignUserBasedSecurityGroupsRequestTypeString.append(localRequest_References.toXML());
		}

		
		if(localResponse_Filter!=null){
			getAssignUserBasedSecurityGroupsRequestTypeString.append(localResponse_Filter.toXML());
		}
		
		if(localResponse_Group!=null){
			getAssignUserBasedSecurityGroupsRequestTypeString.append(localResponse_Group.toXML());
		}
		
		getAssignUserBasedSecurityGroupsRequestTypeString.append("</bsvc:Get_Assign_User-Based_Security_Groups_Request>");
		
		return getAssignUserBasedSecurityGroupsRequestTypeString.toString();
	}
	

}
