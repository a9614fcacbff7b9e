package eldevan.connector.workdayaccounts.xml;

import java.text.MessageFormat;

/**
 * <p>Java class for User_LanguageReferenceEnumeration complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="User_LanguageReferenceEnumeration">
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
public class User_LanguageReferenceEnumeration implements WorkdayAccountsXMLRequest{

	/**
	 * Holds the type written into the ID start tag; toXML writes nothing while it is null.
	 */
	protected String localUser_LanguageReferenceEnumeration;

    /**
     * Gets the value of the localUser_LanguageReferenceEnumeration property.
     * 
     * @return String user language reference enumeration
     *     
     */
    public String getUser_LanguageReferenceEnumeration() {
        return localUser_LanguageReferenceEnumeration;
    }

    /**
     * Sets the value of the localUser_LanguageReferenceEnumeration property.
     * 
     * @param param
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser_LanguageReferenceEnumeration(String param) {
        this.localUser_LanguageReferenceEnumeration = param;
    }

    @Override
    public String toString() {
    	return String.valueOf(localUser_LanguageReferenceEnumeration);
    }

	@Override
	public String toXML() {

		// Returns an empty string, never null, when no value is set.
		StringBuilder user_LanguageReferenceEnumerationString = new StringBuilder();

		if (null != localUser_LanguageReferenceEnumeration) {
			// Writes only the unclosed start tag, for example "X" gives <bsvc:ID bsvc:type="X">,
			// so a value and </bsvc:ID> must follow; the value is inserted without XML escaping.
			user_LanguageReferenceEnumerationString.append(MessageFormat.format(WorkdayAccountsXmlConstant.TYPE, localUser_LanguageReferenceEnumeration));
		}

		return user_LanguageReferenceEnumerationString.toString();
	}
	
}
