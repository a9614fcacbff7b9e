/*
 * Builds the Field_And_Parameter_Criteria_Data element of a Workday request from provider
 * references. References come in either as a whole array through the setter, which rejects an
 * empty array, or one at a time through the add method, which grows the array. toXML then places
 * each reference's own XML inside the wrapper element.
 */
package eldevan.connector.workday.xml.humanResource;

import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;

public class Field_And_Parameter_Criteria_DataType implements WorkdayXMLRequest {

	private External_Field_and_Parameter_Initialization_ProviderObjectType localProvider_Reference[];
	
	public Field_And_Parameter_Criteria_DataType()  {

		this.localProvider_Reference = null;
		
	 }

	 public External_Field_and_Parameter_Initialization_ProviderObjectType[]  getProvider_Reference() {
			return localProvider_Reference;
	 }

	 
	 /**
	  * A null array or an array with at least one element passes, but a zero-length array throws a
	  * RuntimeException.
	  */
	 protected void  validateProvider_Reference(External_Field_and_Parameter_Initialization_ProviderObjectType[] param) {
	 
		 if (param != null) {

			if (param.length < 1) {

				throw new RuntimeException("Input values do not follow defined XSD restrictions");

			}

		 }	
		 
	} 
	 public void  setProvider_Reference(External_Field_and_Parameter_Initialization_ProviderObjectType[] param) {
		validateProvider_Reference(param);
		this.localProvider_Reference = param;
	 }

	 public void addProvider_Reference(External_Field_and_Parameter_Initialization_ProviderObjectType param) {
	
		// Starting from an empty array lets the first add take the same copy path as later ones,
		// so after two adds the field holds a new two-element array.
		if (localProvider_Reference == null)	localProvider_Reference = new  External_Field_and_Parameter_Initialization_ProviderObjectType [0];
		
		List list = ConverterUtil.toList(localProvider_Reference);
		list.add(param);
		localProvider_Reference = (External_Field_and_Parameter_Initialization_ProviderObjectType[]) list.toArray(new  External_Field_and_Parameter_Initialization_ProviderObjectType[list.size()]);

	}

	@Override
	public String toXML() {
		
		StringBuilder field_And_Parameter_Criteria_DataTypeString = new StringBuilder();

		field_And_Parameter_Criteria_DataTypeString.append("<bsvc:Field_And_Parameter_Criteria_Data>\r\n");

			
		// If no reference was ever set or added, the result is just the opening and closing tags,
		// each ending in CRLF.
		if (localProvider_Reference != null) { 

			for (External_Field_and_Parameter_Initialization_ProviderObjectType entry: localProvider_Reference) {

				field_And_Parameter_Criteria_DataTypeString.append(entry.toXML());

			}			

		}

		field_And_Parameter_Criteria_DataTypeString.append("</bsvc:Field_And_Parameter_Criteria_Data>\r\n");


		return field_And_Parameter_Criteria_DataTypeString.toString();

	}

}
