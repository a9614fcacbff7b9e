/*
 * Wraps a single request-type object, and its XML is just that object's XML. It adds no element of
 * its own around it.
 */
package eldevan.connector.workday.xml.humanResource;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

public class Get_Assign_UserBased_Security_Groups_Request implements WorkdayXMLRequest {

    protected Get_Assign_UserBased_Security_Groups_RequestType localGet_Assign_UserBased_Security_Groups_Request;

    public Get_Assign_UserBased_Security_Groups_Request() {
        // Blank Constructor
    }

    public Get_Assign_UserBased_Security_Groups_RequestType getGet_Assign_UserBased_Security_Groups_Request() {
        return localGet_Assign_UserBased_Security_Groups_Request;
    }

    public void setGet_Assign_UserBased_Security_Groups_Request( Get_Assign_UserBased_Security_Groups_RequestType value ) {
        this.localGet_Assign_UserBased_Security_Groups_Request=value;
    }

    @Override
    public String toXML() {
        StringBuilder xml = new StringBuilder();
        // When no inner request is set, toXML returns an empty string instead of an empty element.
        if( localGet_Assign_UserBased_Security_Groups_Request != null ) {
            xml.append( localGet_Assign_UserBased_Security_Groups_Request.toXML() );
        }//if
        return( xml.toString() );
    }
}
