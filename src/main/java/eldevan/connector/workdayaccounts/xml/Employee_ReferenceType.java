/*
 * Renders an employee reference as XML: the stored integration ID reference supplies the inner
 * markup, and this class adds the bsvc:Employee_Reference wrapper around it.
 */
package eldevan.connector.workdayaccounts.xml;

public class Employee_ReferenceType implements WorkdayAccountsXMLRequest {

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
        // A null reference yields an empty string, so the caller's output gets no element at all.
        if (localIntegration_ID_Reference != null) {
            xml.append("<bsvc:Employee_Reference>\r\n");
            xml.append(localIntegration_ID_Reference.toXML());
            xml.append("</bsvc:Employee_Reference>\r\n");
            
        }
        
        
        return xml.toString();
     }
}
