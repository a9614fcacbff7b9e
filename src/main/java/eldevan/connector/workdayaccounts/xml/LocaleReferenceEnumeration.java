/*
 * Holds a single type name and turns it into the opening tag of a bsvc:ID element whose bsvc:type
 * attribute carries that name; the tag is left unclosed.
 */
package eldevan.connector.workdayaccounts.xml;

import java.text.MessageFormat;

public class LocaleReferenceEnumeration implements WorkdayAccountsXMLRequest {
	
	protected String localLocaleReferenceEnumeration;
	public String getLocaleReferenceEnumeration() {
		return localLocaleReferenceEnumeration;
	}
	public void setLocaleReferenceEnumeration(
			String localLocaleReferenceEnumeration) {
		this.localLocaleReferenceEnumeration = localLocaleReferenceEnumeration;
	}
	public String toString(){
		return String.valueOf(localLocaleReferenceEnumeration);
	}
	public String toXML(){		
		StringBuilder localeReferenceEnumerationString = new StringBuilder();
        // A null name yields an empty string; otherwise the name replaces {0}, so a name "X" gives
        // <bsvc:ID bsvc:type="X"> with no text or closing tag after it.
        if(localLocaleReferenceEnumeration!=null){
        	localeReferenceEnumerationString.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">",localLocaleReferenceEnumeration));
        }
        return localeReferenceEnumerationString.toString();
	}
}
