package eldevan.connector.workdayaccounts.xml;

/**
 * <p>Java class for User_Notification_Frequency_Configuration_DataType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="User_Notification_Frequency_Configuration_DataType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Channel_Reference" type="{urn:com.workday/bsvc}Unique_IdentifierObjectType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
public class User_Notification_Frequency_Configuration_DataType implements WorkdayAccountsXMLRequest {

	/**
	 * The schema makes Channel_Reference a single required element, but nothing here enforces
	 * that. The setter accepts any reference, including null, and the getter returns the same
	 * object that was set.
	 */
	protected Unique_IdentifierObjectType localChannel_Reference;


    /**
     * Gets the value of the localChannel_Reference property.
     * 
     * @return
     *     possible object is
     *     {@link Unique_IdentifierObjectType}
     *     
     */
    public Unique_IdentifierObjectType getChannel_Reference() {
        return localChannel_Reference;
    }

    /**
     * Sets the value of the localChannel_Reference property.
     * 
     * @param param
     *     allowed object is
     *     {@link Unique_IdentifierObjectType }
     *     
     */
    public void setChannel_Reference(Unique_IdentifierObjectType param) {
        this.localChannel_Reference = param;
    }

	@Override
	public String toXML() {
		return null;
	}
}
