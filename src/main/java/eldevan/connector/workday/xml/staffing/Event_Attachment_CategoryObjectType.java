package eldevan.connector.workday.xml.staffing;

/**
 * A reference to the category of a business process attachment. The attachment writes no XML
 * of its own (its toXml gives null), so this holds the category only.
 */
public class Event_Attachment_CategoryObjectType implements XmlRequest {

	private String localID;
	private String localType;

	public Event_Attachment_CategoryObjectType() {
	}

	@Override
	public String toXml() {
		if (localID == null || localType == null) {
			return "";
		}
		return "<bsvc:Event_Attachment_Category_Reference><bsvc:ID bsvc:type=\"" + localType + "\">" + localID
				+ "</bsvc:ID></bsvc:Event_Attachment_Category_Reference>";
	}
}
