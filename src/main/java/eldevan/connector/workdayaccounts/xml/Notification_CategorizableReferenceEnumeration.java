package eldevan.connector.workdayaccounts.xml;

import java.text.MessageFormat;

/**
 * Holds one string value, which toXML renders as the type attribute of a bsvc:ID element.
 */
public class Notification_CategorizableReferenceEnumeration  implements WorkdayAccountsXMLRequest
{
    // Fields
    protected String localNotification_CategorizableReferenceEnumeration;

    // Constructors

    public Notification_CategorizableReferenceEnumeration()
    {
    }

    /**
     * gets the xsd field {@link String} value of the field {@link Notification_CategorizableReferenceEnumeration}
     * 
     * @return the value of the field. The value could be null. 
     */
    public String getNotification_CategorizableReferenceEnumeration()
    {
        return localNotification_CategorizableReferenceEnumeration;
    }
 
    /**
     * sets the value of the field {@link Notification_CategorizableReferenceEnumeration}
     *
     * @param param - the value to which the field will be set.
     */
    public void setNotification_CategorizableReferenceEnumeration(String param)
    {
        localNotification_CategorizableReferenceEnumeration = param;
    }
    
    /*
     * (non-Javadoc)
     * @see eldevan.connector.workdayaccounts.xml.WorkdayAccountsXMLRequest#toXML()
     */
    @Override
    public String toXML()
    {
        StringBuilder builder  = new StringBuilder();
        
        // A null value yields an empty string rather than null.
        if(localNotification_CategorizableReferenceEnumeration != null)
        {
           // Only the opening tag is emitted, with the value as the type attribute, e.g. "X" gives
           // <bsvc:ID bsvc:type="X">.
           builder.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">", this.localNotification_CategorizableReferenceEnumeration));
        }
        
        return builder.toString();
    }
    
    @Override
    public String toString()
    {
    	return String.valueOf(localNotification_CategorizableReferenceEnumeration);
    }
}
