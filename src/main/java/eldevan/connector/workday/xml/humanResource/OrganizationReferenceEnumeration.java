package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

/**
 * The type of an organization ID; writes the opening bsvc:ID tag with its type attribute.
 */
public class OrganizationReferenceEnumeration implements WorkdayXMLRequest {

	private String localOrganizationReferenceEnumeration;

	public OrganizationReferenceEnumeration() {
	}

	public void setOrganizationReferenceEnumeration(String param) {
		this.localOrganizationReferenceEnumeration = param;
	}

	@Override
	public String toXML() {
		if (localOrganizationReferenceEnumeration == null) {
			return "";
		}
		return MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">", localOrganizationReferenceEnumeration);
	}
}
