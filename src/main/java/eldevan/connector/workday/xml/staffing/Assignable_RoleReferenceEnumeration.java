/*
 * Wraps one string value and writes it as the bsvc:type attribute of a bsvc:ID tag. The getter,
 * setter and toXml share that single field, and toXml reads it when called, so the value should be
 * set before rendering.
 */
package eldevan.connector.workday.xml.staffing;

import java.text.MessageFormat;

import javax.xml.namespace.QName;

public class Assignable_RoleReferenceEnumeration implements XmlRequest {
	public final static QName MY_QNAME = new QName(
			"urn:com.workday/bsvc",
			"Assignable_RoleReferenceEnumeration",
			"ns1");

	protected String localAssignable_RoleReferenceEnumeration;

	public Assignable_RoleReferenceEnumeration() {
	}

	/**
	 * @return Returns the value.
	 */
	public String getAssignable_RoleReferenceEnumeration() {
		return this.localAssignable_RoleReferenceEnumeration;
	}

	/**
	 * @param value
	 *            The value to set.
	 */
	public void setAssignable_RoleReferenceEnumeration(final String value) {
		this.localAssignable_RoleReferenceEnumeration = value;
	}

	@Override
	public String toString() {
		// String.valueOf returns the text "null" for an unset value instead of throwing.
		return String.valueOf(this.localAssignable_RoleReferenceEnumeration);
	}

	@Override
	public String toXml() {
		StringBuilder sb = new StringBuilder();

		// MessageFormat puts the value in as argument zero, so an unset value gives
		// bsvc:type="null".
		sb.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">",
				this.localAssignable_RoleReferenceEnumeration));

		return sb.toString();
	}
}
