package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

/**
 * One ID of a Benefit_Plan reference: its text and its type, written as bsvc:ID.
 */
public class Benefit_PlanObjectIDType implements WorkdayXMLRequest {

	private String localString;
	private String localType;

	public Benefit_PlanObjectIDType() {
	}

	/**
	 * Written only when both the text and the type are set.
	 */
	@Override
	public String toXML() {
		if (localString == null || localType == null) {
			return "";
		}
		return MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">{1}</bsvc:ID>\r\n", localType, localString);
	}
}
