package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

/**
 * 
 * 
 *         Java class for CountryReferenceEnumeration; renders the opening bsvc:ID tag with its type attribute.
 * 
 */
public class CountryReferenceEnumeration implements WorkdayXMLRequest {
    private String localCountryReferenceEnumeration;

    /**
     * Constructor.
     */
    public CountryReferenceEnumeration() {
    }

    /**
     * Get country reference enumeration.
     * 
     * @return country reference enumeration
     * */
    public String getCountryReferenceEnumeration() {
        return this.localCountryReferenceEnumeration;
    }

    /**
     * Set country reference enumeration.
     * 
     * @param param
     *            - country reference enumeration
     */
    public void setCountryReferenceEnumeration(final String param) {
        this.localCountryReferenceEnumeration = param;
    }

    /**
     * 
     * @see eldevan.connector.workday.xml.WorkdayXMLRequest#toXML()
     */
    @Override
    public String toXML() {
        final StringBuilder countryObjectTypeString = new StringBuilder();

        // A null value yields an empty string rather than a tag.
        if (this.localCountryReferenceEnumeration != null) {
            // The value is inserted verbatim, so it must already be valid inside an XML attribute.
            // Only the opening tag is written; the ID text and closing tag are not.
            countryObjectTypeString.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">", this.localCountryReferenceEnumeration));
        }

        return countryObjectTypeString.toString();
    }
}
