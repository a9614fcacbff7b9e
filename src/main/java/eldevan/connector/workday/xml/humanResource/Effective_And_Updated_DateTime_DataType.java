/*
 * Builds a Transaction_Date_Range_Data XML fragment from up to four optional Calendar bounds: one
 * pair for updated times and one pair for effective times. Callers set any subset of the bounds
 * through the setters and then call toXML. toXML writes one child element for each non-null bound,
 * in a fixed order, and leaves the others out.
 */
package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;
import java.util.Calendar;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;

/**
 * Effective_And_Updated_DateTime_DataType bean class
 */
public class Effective_And_Updated_DateTime_DataType implements WorkdayXMLRequest {
	/**
	 * Each bound stays null until its setter is called, and a null bound means its element is left
	 * out of the output.
	 */
	private java.util.Calendar localUpdated_From;
	private java.util.Calendar localUpdated_Through;
	private java.util.Calendar localEffective_From;
	private java.util.Calendar localEffective_Through;

	// Constructor
	public Effective_And_Updated_DateTime_DataType() {
		localUpdated_From = null;
		localUpdated_Through = null;
		localEffective_From = null;
		localEffective_Through = null;
	}

	public java.util.Calendar getUpdated_From() {
		return localUpdated_From;
	}

	public void setUpdated_From(java.util.Calendar localUpdated_From) {
		this.localUpdated_From = localUpdated_From;
	}

	public java.util.Calendar getUpdated_Through() {
		return localUpdated_Through;
	}

	public void setUpdated_Through(java.util.Calendar localUpdated_Through) {
		this.localUpdated_Through = localUpdated_Through;
	}

	public java.util.Calendar getEffective_From() {
		return localEffective_From;
	}

	public void setEffective_From(java.util.Calendar localEffective_From) {
		this.localEffective_From = localEffective_From;
	}

	public java.util.Calendar getEffective_Through() {
		return localEffective_Through;
	}

	public void setEffective_Through(java.util.Calendar localEffective_Through) {
		this.localEffective_Through = localEffective_Through;
	}

	@Override
	public String toXML() {
		// The wrapper element is always written. With all four bounds null, the result is just the
		// empty opening and closing tags, and no line breaks appear anywhere.
		final StringBuilder Effective_And_Updated_DateTime_DataTypeString = new StringBuilder();
		Effective_And_Updated_DateTime_DataTypeString.append("<bsvc:Transaction_Date_Range_Data>");

		// Elements come out in a fixed order that does not depend on setter call order:
		// Updated_From, Updated_Through, Effective_From, Effective_Through. For example, with only
		// Effective_From set, the wrapper holds a single Effective_From element.
		if (localUpdated_From != null) {
			Effective_And_Updated_DateTime_DataTypeString
					.append(MessageFormat.format("<bsvc:Updated_From>{0}</bsvc:Updated_From>", ConverterUtil.convertToString(localUpdated_From)));
		}

		if (localUpdated_Through != null) {
			Effective_And_Updated_DateTime_DataTypeString
					.append(MessageFormat.format("<bsvc:Updated_Through>{0}</bsvc:Updated_Through>", ConverterUtil.convertToString(localUpdated_Through)));
		}

		if (localEffective_From != null) {
			Effective_And_Updated_DateTime_DataTypeString
					.append(MessageFormat.format("<bsvc:Effective_From>{0}</bsvc:Effective_From>", ConverterUtil.convertToString(localEffective_From)));
		}

		// The converted text is passed as the {0} argument, so MessageFormat only interprets the
		// pattern and does not parse the date text itself.
		if (localEffective_Through != null) {
			Effective_And_Updated_DateTime_DataTypeString
					.append(MessageFormat.format("<bsvc:Effective_Through>{0}</bsvc:Effective_Through>", ConverterUtil.convertToString(localEffective_Through)));
		}

		Effective_And_Updated_DateTime_DataTypeString.append("</bsvc:Transaction_Date_Range_Data>");

		return Effective_And_Updated_DateTime_DataTypeString.toString();
	}
}
