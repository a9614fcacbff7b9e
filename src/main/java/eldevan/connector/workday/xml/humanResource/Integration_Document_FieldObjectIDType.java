/*
 * Holds one object ID (its text value, a type, a parent ID and a parent type) and renders it as an
 * ID element in the bsvc namespace. The setters fill the fields in any order, and toXML writes
 * output only once all four are set.
 */
package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

/**
 * Integration_Document_FieldObjectIDType bean class
 */
@SuppressWarnings({ "serial", "unchecked" })
public class Integration_Document_FieldObjectIDType implements WorkdayXMLRequest {

	private String localString;

	private Integration_Document_FieldReferenceEnumeration localType;

	private String localParent_id;
	private Parent_type_type0 localParent_type;

	/**
	 * Constructor
	 */
	public Integration_Document_FieldObjectIDType() {
		this.localString = null;
		this.localType = null;
		this.localParent_id = null;
		this.localParent_type = null;
	}

	/**
	 * @return string
	 */
	public String getString() {
		return localString;
	}

	/**
	 * Set string
	 */
	public void setString(String param) {
		this.localString = param;
	}

	@Override
	public String toString() {
		// String.valueOf turns an unset value into the text "null" rather than throwing.
		return String.valueOf(localString);
	}

	/**
	 * @return type
	 */
	public Integration_Document_FieldReferenceEnumeration getType() {
		return localType;
	}

	/**
	 * Set attribute type
	 */
	public void setType(
			Integration_Document_FieldReferenceEnumeration param) {
		this.localType = param;
	}

	/**
	 * @return parent_id
	 */
	public String getParent_id() {
		return localParent_id;
	}

	/**
	 * Set attribute parent_id
	 */
	public void setParent_id(String param) {
		this.localParent_id = param;
	}

	/**
	 * @return parent_type
	 */
	public Parent_type_type0 getParent_type() {
		return localParent_type;
	}

	/**
	 * Set attribute Parent_type
	 */
	public void setParent_type(Parent_type_type0 param) {
		this.localParent_type = param;
	}

	/**
	 * @return XML representation of this class
	 */
	@Override
	public String toXML() {
		StringBuilder integration_Document_FieldObjectIDTypeString = new StringBuilder();
		// If any of the four fields is null, nothing is written and the result is an empty string,
		// so a half-filled ID silently drops out of the enclosing output.
		if (this.localString != null && this.localParent_id != null
				&& this.localParent_type != null && this.localType != null) {
			// The type's fragment comes first because this method only adds attributes and then
			// closes the start tag, so that fragment must open the ID element.
			integration_Document_FieldObjectIDTypeString.append(localType.toXML());

			integration_Document_FieldObjectIDTypeString.append(MessageFormat
					.format(" bsvc:parent_id=\"{0}\"", this.localParent_id));

			// The parent type is inserted through MessageFormat, which uses its string form. The
			// trailing ">" ends the start tag.
			integration_Document_FieldObjectIDTypeString.append(MessageFormat
					.format(" bsvc:parent_type=\"{0}\">",
							this.localParent_type));

			// For example, with parent ID "P1", parent type "T" and text "S", the method appends
			// bsvc:parent_id="P1" bsvc:parent_type="T">S</bsvc:ID>, and each entry ends with CRLF.
			integration_Document_FieldObjectIDTypeString.append(MessageFormat
					.format("{0}</bsvc:ID>\r\n", this.localString));
		}
		return integration_Document_FieldObjectIDTypeString.toString();
	}

}
