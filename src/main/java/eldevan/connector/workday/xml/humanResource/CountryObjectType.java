/*
 * Builds the bsvc:Country_Reference XML fragment for a Workday request from a list of country IDs.
 * IDs can be replaced all at once with setID or appended one by one with addID. toXML then wraps
 * each ID's own XML between the opening and closing tags.
 */
package eldevan.connector.workday.xml.humanResource;

import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;

/**
 * 
 *         Java class for the Country_Reference element.
 * 
 */
public class CountryObjectType implements WorkdayXMLRequest {
    /**
     * Stays null until setID or addID runs; toXML treats null as no IDs.
     */
    private CountryObjectIDType[] localID;
    private String localDescriptor;

    /**
     * Constructor.
     */
    public CountryObjectType() {
    }

    /**
     * Get ID.
     * 
     * @return ID
     * */
    public CountryObjectIDType[] getID() {
        return this.localID;
    }

    /**
     * Validate ID.
     * 
     * @param param
     *            - ID
     */
    private void validateID(final CountryObjectIDType[] param) {

    }

    /**
     * Set ID.
     * 
     * @param param
     *            - ID
     */
    public void setID(final CountryObjectIDType[] param) {
        validateID(param);

        this.localID = param;
    }

    /**
     * Add ID.
     * 
     * @param param
     *            - ID
     */
    public void addID(final CountryObjectIDType param) {
        // With no IDs yet, start from an empty array so the first add gives an array of length 1.
        if (localID == null) {
            this.localID = new CountryObjectIDType[0];
        }

        // Each add copies the array into a list, appends, and builds a new array, so two IDs
        // become three.
        List<CountryObjectIDType> list = ConverterUtil.toList(localID);
        list.add(param);
        this.localID = list.toArray(new CountryObjectIDType[list.size()]);
    }

    /**
     * Get descriptor.
     * 
     * @return descriptor
     * */
    public String getDescriptor() {
        return this.localDescriptor;
    }

    /**
     * Set descriptor.
     * 
     * @param param
     *            - descriptor
     */
    public void setDescriptor(final String param) {
        this.localDescriptor = param;
    }

    /**
     * 
     * @see eldevan.connector.workday.xml.WorkdayXMLRequest#toXML()
     */
    @Override
    public String toXML() {
        final StringBuilder countryObjectTypeString = new StringBuilder();
        countryObjectTypeString.append("<bsvc:Country_Reference>\r\n");
        // A null array gives only the opening and closing tags.
        if (this.localID != null) {
            for (final CountryObjectIDType countryObjectIDTypeString : this.localID) {
                countryObjectTypeString.append(countryObjectIDTypeString.toXML());
            }
        }
        // The descriptor is not written into the output.
        countryObjectTypeString.append("</bsvc:Country_Reference>\r\n");

        return countryObjectTypeString.toString();
    }
}
