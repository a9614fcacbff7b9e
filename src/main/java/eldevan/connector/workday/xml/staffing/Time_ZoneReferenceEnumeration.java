/*
 * Holds one string value and renders it as an opening bsvc:ID element whose bsvc:type attribute is
 * that value, and fixes the element's qualified name once in the static initializer.
 */
package eldevan.connector.workday.xml.staffing;

import java.text.MessageFormat;

import javax.xml.namespace.QName;

public class Time_ZoneReferenceEnumeration implements XmlRequest {
   
    public static final QName MY_QNAME;
    
    protected String localTime_ZoneReferenceEnumeration;

    public Time_ZoneReferenceEnumeration() { }

    public String getTime_ZoneReferenceEnumeration() {
        return this.localTime_ZoneReferenceEnumeration;
    }

    public void setTime_ZoneReferenceEnumeration(String param) {
        this.localTime_ZoneReferenceEnumeration = param;
    }
    
    public String toString() {
        // String.valueOf turns an unset value into the text "null" rather than throwing.
        return String.valueOf(localTime_ZoneReferenceEnumeration);
    }
    
    @Override
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        // MessageFormat puts the stored value in place of {0}, so an unset value is written into
        // the attribute as "null".
        sb.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">", this.localTime_ZoneReferenceEnumeration));
        
        return sb.toString();
    }

    static {
        MY_QNAME = new QName("urn:com.workday/bsvc","Time_ZoneReferenceEnumeration","ns1");
    }
}
