/*
 * Builds an Eligibility_Criteria_Data XML fragment from an optional field reference and two
 * optional Calendar points in time. Callers fill the fields through the setters and then call
 * toXML. toXML appends the field reference's own XML, then one element for each non-null date, and
 * ends each tag it writes with CRLF.
 */
package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;
import java.util.Calendar;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;

/**
 * Eligibility_Criteria_DataType bean class
 */
public class Eligibility_Criteria_DataType implements WorkdayXMLRequest {
	/**
	 * Serialized by calling its own toXML, so its markup and line endings come from that type.
	 */
	private Integration_Document_FieldObjectType localField_Reference;
	private java.util.Calendar localAs_Of_Effective_Date;
	private java.util.Calendar localAs_Of_Entry_DateTime;

	// Constructor
	public Eligibility_Criteria_DataType() {
		// localAs_Of_Entry_DateTime is not assigned here, but as an object field it already starts
		// as null, so all three fields begin unset.
		localField_Reference = null;
		localAs_Of_Effective_Date = null;
	}

	/**
	 * Getter method
	 * @return localField_Reference
	 */
	public Integration_Document_FieldObjectType getField_Reference() {
		return localField_Reference;
	}

	/**
	 * Setter method
	 * @param param Field_Reference
	 */
	public void setField_Reference(Integration_Document_FieldObjectType param) {
		this.localField_Reference = param;
	}

	public java.util.Calendar getAs_Of_Effective_Date() {
		return localAs_Of_Effective_Date;
	}

	public void setAs_Of_Effective_Date(java.util.Calendar param) {
		this.localAs_Of_Effective_Date = param;
	}

	public java.util.Calendar getAs_Of_Entry_DateTime() {
		return localAs_Of_Entry_DateTime;
	}

	public void setAs_Of_Entry_DateTime(java.util.Calendar param) {
		this.localAs_Of_Entry_DateTime = param;
	}

	@Override
	public String toXML() {
		final StringBuilder eligibility_Criteria_DataTypeString = new StringBuilder();
		// Every tag written in this method ends with CRLF. An instance with no fields set yields
		// only the opening and closing wrapper lines.
		eligibility_Criteria_DataTypeString.append("<bsvc:Eligibility_Criteria_Data>\r\n");
		if (this.localField_Reference != null) {
			eligibility_Criteria_DataTypeString.append(this.localField_Reference.toXML());
		}
		// The effective date is always written before the entry date-time, whichever setter was
		// called first.
		if (this.localAs_Of_Effective_Date != null) {
			eligibility_Criteria_DataTypeString.append(MessageFormat.format("<bsvc:As_Of_Effective_Date>{0}</bsvc:As_Of_Effective_Date>\r\n",
					ConverterUtil.convertToString(this.localAs_Of_Effective_Date)));
		}
		if (this.localAs_Of_Entry_DateTime != null) {
			eligibility_Criteria_DataTypeString.append(MessageFormat.format("<bsvc:As_Of_Entry_DateTime>{0}</bsvc:As_Of_Entry_DateTime>\r\n",
					ConverterUtil.convertToString(this.localAs_Of_Entry_DateTime)));
		}
		eligibility_Criteria_DataTypeString.append("</bsvc:Eligibility_Criteria_Data>\r\n");

		return eligibility_Criteria_DataTypeString.toString();
	}
}
