/*
 * Wraps the XML of a stored IDType in a bsvc:Integration_ID_Reference element, the inner layer
 * that the worker and employee reference classes nest inside their own tags.
 */
package eldevan.connector.workdayaccounts.xml;

public class External_Integration_ID_Reference_DataType implements WorkdayAccountsXMLRequest {

    protected IDType localID;

    public IDType getID() {
        return localID;
    }
    
    public void setID(IDType param) {
        this.localID = param;
    }
  
     @Override
     public String toXML() {
        StringBuilder xml = new StringBuilder();
        // An unset ID gives an empty string.
        if (localID != null) {
            xml.append("<bsvc:Integration_ID_Reference>\r\n");
            xml.append(localID.toXML());
            xml.append("</bsvc:Integration_ID_Reference>\r\n");
            
        }
        
        
        return xml.toString();
     }
}
