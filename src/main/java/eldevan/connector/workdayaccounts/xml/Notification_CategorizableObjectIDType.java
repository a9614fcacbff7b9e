/*
 * Pairs an ID value with a type object and writes them as one XML fragment: the type's own XML
 * first, then the value, a closing bsvc:ID tag and a CRLF line break.
 */
package eldevan.connector.workdayaccounts.xml;

import java.text.MessageFormat;

public class Notification_CategorizableObjectIDType implements WorkdayAccountsXMLRequest{
	
	protected String localString;
	protected Notification_CategorizableReferenceEnumeration localType;
	public String getString() {
		return localString;
	}
	public void setString(String localString) {
		this.localString = localString;
	}
	public String toString(){
		return String.valueOf(localString);
	}
	public Notification_CategorizableReferenceEnumeration getType() {
		return localType;
	}
	public void setType(Notification_CategorizableReferenceEnumeration localType) {
		this.localType = localType;
	}
	public String toXML(){
		StringBuilder notification_CategorizableObjectIDTypeString = new StringBuilder();
        // Both fields must be set; if either is null the result is an empty string, so the ID is
        // left out of the request.
        if(localString!=null&&localType!=null){
        	notification_CategorizableObjectIDTypeString.append(localType.toXML());
        	// For value "42" the text written after the type's output is 42</bsvc:ID> followed by
        	// \r\n.
        	notification_CategorizableObjectIDTypeString.append(MessageFormat.format("{0}</bsvc:ID>\r\n",localString));
        }
        return notification_CategorizableObjectIDTypeString.toString();
	}
	

}
