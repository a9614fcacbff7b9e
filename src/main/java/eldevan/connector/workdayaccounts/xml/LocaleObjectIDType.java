/*
 * Pairs an ID value with a LocaleReferenceEnumeration and renders them as one bsvc:ID element
 * ending in CRLF, with the enumeration's XML placed first.
 */
package eldevan.connector.workdayaccounts.xml;

import java.text.MessageFormat;

public class LocaleObjectIDType implements WorkdayAccountsXMLRequest 
{
	protected String localString;
	protected LocaleReferenceEnumeration localType;
	
	public LocaleObjectIDType(){}
	
	public String getString()
	{
		return localString;
	}
	
	public void setString(String param)
	{
		localString = param;
	}
	
	@Override
	public String toString()
	{
		// Gives only the value, not the type, and the text "null" when unset.
		return String.valueOf(localString);
	}
	
	public LocaleReferenceEnumeration getType()
	{
		return localType;
	}
	
	public void setType(LocaleReferenceEnumeration param)
	{
		localType = param;
	}
	
	@Override
	public String toXML()
	{
		StringBuilder localeObjectIDTypeString = new StringBuilder();
		
		// If either the value or the type is null, nothing is written, so a half-filled ID never
		// leaves a partial tag.
		if (localString != null && localType != null)
		{
			// The type writes the opening ID tag; the value and closing tag are added here.
			localeObjectIDTypeString.append(localType.toXML());
			// For example, a value of abc appends abc</bsvc:ID> and then CRLF.
			localeObjectIDTypeString.append(MessageFormat.format("{0}</bsvc:ID>\r\n",localString));
		}
		
		return localeObjectIDTypeString.toString();
	}
}
