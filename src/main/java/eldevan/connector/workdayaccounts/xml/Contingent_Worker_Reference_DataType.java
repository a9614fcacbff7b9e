/*
 * Builds the XML for a contingent worker reference by wrapping the stored integration ID
 * reference's own XML in a bsvc:Contingent_Worker_Reference element, with each tag line ending in
 * CRLF.
 */
package eldevan.connector.workdayaccounts.xml;

public class Contingent_Worker_Reference_DataType implements WorkdayAccountsXMLRequest {

    protected External_Integration_ID_Reference_DataType localIntegration_ID_Reference;

    public External_Integration_ID_Reference_DataType getIntegration_ID_Reference() {
        return localIntegration_ID_Reference;
    }
    
    public void setIntegration_ID_Reference(External_Integration_ID_Reference_DataType param) {
        this.localIntegration_ID_Reference = param;
    }
  
     @Override
     public String toXML() {
        StringBuilder xml = new StringBuilder();
        // With no reference set, the method returns an empty string instead of an empty element.
        if (localIntegration_ID_Reference != null) {
            xml.append("<bsvc:Contingent_Worker_Reference>\r\n");
            xml.append(localIntegration_ID_Reference.toXML());
            xml.append("</bsvc:Contingent_Worker_Reference>\r\n");
            
        }
        
        
        return xml.toString();
     }
}
