/*
 * Builds the XML text for a Get Assign User-Based Security Group request. The output is an element
 * carrying a bsvc:version attribute that wraps the XML of two optional parts: a references part
 * and a response filter part. Callers fill the parts and the version through the setters and then
 * call toXML, which reads the fields once and keeps no other state.
 */
package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

public class Get_Assign_UserBased_Security_Group_Request implements WorkdayXMLRequest {

    protected Assign_UserBased_Security_Groups_Request_ReferencesType assign_UserBased_Security_Groups_Request_ReferencesType;
    protected Response_FilterType response_FilterType;
    protected String localVersion;

    public Assign_UserBased_Security_Groups_Request_ReferencesType getAssign_UserBased_Security_Groups_Request_ReferencesType() {
        return assign_UserBased_Security_Groups_Request_ReferencesType;
    }

    public void setAssign_UserBased_Security_Groups_Request_ReferencesType( Assign_UserBased_Security_Groups_Request_ReferencesType aAssign_UserBased_Security_Groups_Request_ReferencesType ) {
        assign_UserBased_Security_Groups_Request_ReferencesType = aAssign_UserBased_Security_Groups_Request_ReferencesType;
    }

    public Response_FilterType getResponse_FilterType() {
        return response_FilterType;
    }

    public void setResponse_FilterType( Response_FilterType aResponse_FilterType ) {
        response_FilterType = aResponse_FilterType;
    }

    public String getLocalVersion() {
        return( localVersion );
    }//getLocalVersion

    public void setLocalVersion( String aLocalVersion ) {
        localVersion=aLocalVersion;
    }

    @Override
    public String toXML() {

        StringBuilder xml = new StringBuilder();
        // MessageFormat puts localVersion in place of {0}. If no version was set, the attribute
        // reads the text "null". The tag is written as User-Based with a hyphen, unlike the class
        // name.
        xml.append( MessageFormat.format( "<bsvc:Get_Assign_User-Based_Security_Group_Request bsvc:version=\"{0}\">",localVersion ) );

        // Each part is added only when it is set, so a request with neither part is just the
        // opening and closing tags. The references part always comes before the filter.
        if( assign_UserBased_Security_Groups_Request_ReferencesType != null ) {
            xml.append( assign_UserBased_Security_Groups_Request_ReferencesType.toXML() );
        }//if

        if( response_FilterType != null ) {
            xml.append( response_FilterType.toXML() );
        }//if

        xml.append( "</bsvc:Get_Assign_User-Based_Security_Group_Request>" );

        return( xml.toString() );
    }

}
