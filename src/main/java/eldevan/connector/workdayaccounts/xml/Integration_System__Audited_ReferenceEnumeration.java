/*
 * Holds one string that names an ID type and renders it as the bsvc:type attribute of a bsvc:ID
 * start tag; when the string is null, toXML returns an empty string.
 */
package eldevan.connector.workdayaccounts.xml;

import java.text.MessageFormat;

public class Integration_System__Audited_ReferenceEnumeration implements WorkdayAccountsXMLRequest
{
	protected String localIntegration_System__Audited_ReferenceEnumeration;

	public Integration_System__Audited_ReferenceEnumeration(){}
	
	public String getIntegration_System__Audited_ReferenceEnumeration()
	{
		return localIntegration_System__Audited_ReferenceEnumeration;
	}
	
	public void setIntegration_System__Audited_ReferenceEnumeration(String param)
	{
		localIntegration_System__Audited_ReferenceEnumeration = param;
	}
	
	@Override
	public String toString()
	{
		// Returns the text "null", not a null reference, when no value is set.
		return String.valueOf(localIntegration_System__Audited_ReferenceEnumeration);
	}
	
	// Writes only the opening ID tag; the value and closing tag follow separately.
	@Override
	public String toXML()
	{
		StringBuilder integration_System__Audited_ReferenceEnumerationString = new StringBuilder();
		
		if (localIntegration_System__Audited_ReferenceEnumeration != null)
		{
			// For example, a value of X gives <bsvc:ID bsvc:type="X"> with no trailing line break,
			// so the ID text that follows sits on the same line.
			integration_System__Audited_ReferenceEnumerationString.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">",localIntegration_System__Audited_ReferenceEnumeration));
		}
		
		return integration_System__Audited_ReferenceEnumerationString.toString();
	}
	
}
