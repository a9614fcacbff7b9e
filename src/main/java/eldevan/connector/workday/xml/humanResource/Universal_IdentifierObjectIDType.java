/*
 * Pairs an identifier text with a Universal_IdentifierReferenceEnumeration type to produce one
 * complete bsvc:ID element. The type object's toXML supplies the leading part of the element, and
 * this class appends the text and the closing </bsvc:ID> tag with CRLF.
 */
package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

public class Universal_IdentifierObjectIDType implements WorkdayXMLRequest
{
	private String text;
    private Universal_IdentifierReferenceEnumeration  type;

	public Universal_IdentifierObjectIDType()
	{
		text = null;
		this.type = null;
	}

	public String getString()
	{
		return text;
	}

	public void setString(String param) 
	{
		text = param;
	}

	public String toString()
	{
		// An unset text prints as "null".
		return String.valueOf(text);
	}
	
    /**
     * Getter method
     * @return Universal_IdentifierReferenceEnumeration
    */
    public  Universal_IdentifierReferenceEnumeration  getType(){
        return type;
    }

    /**
	Setter method
	* @param param Universal_IdentifierReferenceEnumeration
	*/
    public void setType(Universal_IdentifierReferenceEnumeration param){
        this.type=param;
    }
    
	public String toXML()
	{
		StringBuilder universal_IdentifierObjectIDTypeString = new StringBuilder();
      
	   // Both parts are required: if either the type or the text is null, nothing is written and
	   // the result is an empty string, so a lone opening tag is never emitted.
	   if(type != null  && text != null) 
	   {
		   universal_IdentifierObjectIDTypeString.append(type.toXML()); 
		   // The text is placed between the type's output and the closing tag; with text "123"
		   // this part is 123</bsvc:ID> followed by CRLF.
		   universal_IdentifierObjectIDTypeString.append(MessageFormat.format("{0}</bsvc:ID>\r\n", text));
	   }
	
		return universal_IdentifierObjectIDTypeString.toString();
	}
}
