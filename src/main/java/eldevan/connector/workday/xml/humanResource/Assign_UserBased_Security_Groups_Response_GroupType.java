/*
 * Keeps two include flags and writes them as one bsvc:Response_Group element, each flag a child of
 * its own. The setters may be called in any order before toXML. A flag that is never set stays
 * false.
 */
package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

/**
 * The response group of Get_Assign_UserBased_Security_Groups: which data the answer holds.
 */
public class Assign_UserBased_Security_Groups_Response_GroupType implements WorkdayXMLRequest {

	/**
	 * Both flags are written on every call, so an unset flag goes out as false instead of being
	 * left out.
	 */
	private boolean localInclude_Reference;
	private boolean localInclude_UserBased_Security_Group_Assignment_Data;

	public Assign_UserBased_Security_Groups_Response_GroupType() {
	}

	public void setInclude_Reference(boolean param) {
		this.localInclude_Reference = param;
	}

	public void setInclude_UserBased_Security_Group_Assignment_Data(boolean param) {
		this.localInclude_UserBased_Security_Group_Assignment_Data = param;
	}

	@Override
	public String toXML() {
		StringBuilder xml = new StringBuilder("<bsvc:Response_Group>\r\n");
		// MessageFormat renders a boolean argument as its text. With setInclude_Reference(true)
		// this line gives <bsvc:Include_Reference>true</bsvc:Include_Reference> followed by CRLF.
		xml.append(MessageFormat.format("<bsvc:Include_Reference>{0}</bsvc:Include_Reference>\r\n",
				localInclude_Reference));
		xml.append(MessageFormat.format(
				"<bsvc:Include_UserBased_Security_Group_Assignment_Data>{0}</bsvc:Include_UserBased_Security_Group_Assignment_Data>\r\n",
				localInclude_UserBased_Security_Group_Assignment_Data));
		xml.append("</bsvc:Response_Group>\r\n");
		return xml.toString();
	}
}
