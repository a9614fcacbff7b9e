/*
 * Holds a list of notification sub-type configurations for users, set whole through the setter or
 * built by appending items, which creates the list on first use.
 */
package eldevan.connector.workdayaccounts.xml;

import java.util.ArrayList;
import java.util.List;

public class Notification_Sub_Category_Configurations_for_UsersType  implements WorkdayAccountsXMLRequest
{
    // Fields
    protected List<Notification_Sub_Type_ConfigurationType> localNotification_Sub_Type_Configuration;

    // Constructors

    public Notification_Sub_Category_Configurations_for_UsersType()
    {
    }

    /**
     * Returns the stored list itself, so caller changes show here; null until a set or add call.
     */
    public List<Notification_Sub_Type_ConfigurationType> getNotification_Sub_Type_Configuration()
    {
        return localNotification_Sub_Type_Configuration;
    }

    protected void validateNotification_Sub_Type_Configuration(final List<Notification_Sub_Type_ConfigurationType> parameterValue)  {
        // No validation is applied.
    }
 
    public void setNotification_Sub_Type_Configuration(final List<Notification_Sub_Type_ConfigurationType> parameterValue)
    {
        // A subclass override that throws here leaves the old list in place.
        validateNotification_Sub_Type_Configuration(parameterValue);
        // Stores the caller's list as given, null included.
        this.localNotification_Sub_Type_Configuration = parameterValue;
    }
    
    /**
     * adds a {@link Notification_Sub_Type_ConfigurationType}, creating the list first if it does not exist yet.
     * @param parameterValue - the value to add.
     */
    public void addNotification_Sub_Type_Configuration(final Notification_Sub_Type_ConfigurationType parameterValue)
    {
        if(this.localNotification_Sub_Type_Configuration == null)
        {
            // The braces make an anonymous ArrayList subclass, so getClass() is not ArrayList.
            this.localNotification_Sub_Type_Configuration = new ArrayList<Notification_Sub_Type_ConfigurationType>()
            {
            };
        }
        
    	this.localNotification_Sub_Type_Configuration.add(parameterValue);
    }

    /*
     * (non-Javadoc)
     * @see eldevan.connector.workdayaccounts.xml.WorkdayAccountsXMLRequest#toXML()
     */
    @Override
    public String toXML()
    {
    	String xml = null;
        
    	return xml;
    }
}
