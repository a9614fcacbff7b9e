/*
 * Collects any number of object IDs and writes them, one after another, inside a single
 * Field_Reference element in the bsvc namespace. IDs come in either as a whole array through setID
 * or one at a time through addID, which rebuilds the array on each call. Each ID renders itself,
 * so an ID missing a field contributes nothing to the output.
 */
package eldevan.connector.workday.xml.humanResource;

import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;

/**
 * Integration_Document_FieldObjectType bean class
 */
@SuppressWarnings({ "serial", "unchecked" })
public class Integration_Document_FieldObjectType implements WorkdayXMLRequest {

	private Integration_Document_FieldObjectIDType[] localID;

	private String localDescriptor;

	/**
	 * Constructor
	 */
	public Integration_Document_FieldObjectType() {

		this.localID = null;
		this.localDescriptor = null;
	}

	/**
	 * Auto generated getter method
	 * 
	 * @return Integration_Document_FieldObjectIDType[]
	 */
	public Integration_Document_FieldObjectIDType[] getID() {
		return localID;
	}

	/**
	 * validate the array for ID
	 */
	private void validateID(Integration_Document_FieldObjectIDType[] param) {

	}

	/**
	 * Auto generated setter method
	 * 
	 * @param param
	 *            ID
	 */
	public void setID(Integration_Document_FieldObjectIDType[] param) {

		validateID(param);

		this.localID = param;
	}

	/**
	 * Auto generated add method for the array for convenience
	 * 
	 * @param param
	 *            Integration_Document_FieldObjectIDType
	 */
	public void addID(Integration_Document_FieldObjectIDType param) {
		if (localID == null) {
			// Starting from an empty array gives the list conversion something to copy on the
			// first add.
			localID = new Integration_Document_FieldObjectIDType[] {};
		}

		// Each add copies the array into a list, appends the entry and copies it back, so a
		// sequence of n adds costs time in proportion to n squared.
		List list = ConverterUtil.toList(localID);
		list.add(param);
		this.localID = (Integration_Document_FieldObjectIDType[]) list
				.toArray(new Integration_Document_FieldObjectIDType[list.size()]);

	}

	/**
	 * @return descriptor
	 */
	public String getDescriptor() {
		return localDescriptor;
	}

	/**
	 * Set attribute descriptor
	 */
	public void setDescriptor(String param) {
		this.localDescriptor = param;
	}

	/**
	 * @return XML representation of this class
	 */
	@Override
	public String toXML() {
		StringBuilder integration_Document_FieldObjectTypeString = new StringBuilder();
		integration_Document_FieldObjectTypeString
				.append("<bsvc:Field_Reference >\r\n");

		// With no IDs set, the output is just the opening and closing Field_Reference tags with
		// nothing between them.
		if (this.localID != null) {
			for (Integration_Document_FieldObjectIDType integration_Document_FieldObjectIDTypeString : this.localID) {
				integration_Document_FieldObjectTypeString
						.append(integration_Document_FieldObjectIDTypeString
								.toXML());
			}
		}
		integration_Document_FieldObjectTypeString
				.append("</bsvc:Field_Reference >\r\n");
		return integration_Document_FieldObjectTypeString.toString();
	}

}
