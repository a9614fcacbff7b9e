/*
 * Holds one optional string and renders it as an opening bsvc:ID element of a Workday request,
 * with the string placed in the bsvc:type attribute; nothing is emitted while the value is unset.
 */
package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

public class External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration implements WorkdayXMLRequest {

	/**
	 * Stays null until the setter is called, and null is what makes toXML return an empty string.
	 */
	private String localExternal_Field_and_Parameter_Initialization_ProviderReferenceEnumeration;
	
	public External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration()  {

		this.localExternal_Field_and_Parameter_Initialization_ProviderReferenceEnumeration = null;
		
	 }

	 public String  getExternal_Field_and_Parameter_Initialization_ProviderReferenceEnumeration() {
			return localExternal_Field_and_Parameter_Initialization_ProviderReferenceEnumeration;
	 }

	 
	 public void  setExternal_Field_and_Parameter_Initialization_ProviderReferenceEnumeration(String param) {
		this.localExternal_Field_and_Parameter_Initialization_ProviderReferenceEnumeration = param;
	 }

	@Override
	public String toXML() {
		
		StringBuilder external_Field_and_Parameter_Initialization_ProviderReferenceEnumerationString = new StringBuilder();

		// For the value "Employee_ID" this appends <bsvc:ID bsvc:type="Employee_ID">; a null value
		// leaves the builder empty.
		if (localExternal_Field_and_Parameter_Initialization_ProviderReferenceEnumeration != null) { 


			external_Field_and_Parameter_Initialization_ProviderReferenceEnumerationString.append (MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">", localExternal_Field_and_Parameter_Initialization_ProviderReferenceEnumeration));

		}

			
		return external_Field_and_Parameter_Initialization_ProviderReferenceEnumerationString.toString();

	}

}
