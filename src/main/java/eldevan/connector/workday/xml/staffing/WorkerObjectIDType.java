/*
 * Holds one worker identifier, a value plus its type, and renders it as a Worker_Reference XML
 * fragment. The type object writes the opening ID tag, and this class appends the value and the
 * closing tag. Both setters must run before toXml for the ID to appear.
 */
package eldevan.connector.workday.xml.staffing;

import java.text.MessageFormat;

/**
 * Worker ID.
 */
public class WorkerObjectIDType implements XmlRequest {

    protected String localString;
    protected WorkerReferenceEnumeration localType;

    /**
     * Default constructor
     */
    public WorkerObjectIDType() {
        super();
    }

    public String getString() {
        return localString;
    }

    public void setString(String param) {
        this.localString = param;
    }

    @Override
    public String toString() {
        // String.valueOf yields the text "null" when no value is set, instead of throwing.
        return String.valueOf(localString);
    }

    public WorkerReferenceEnumeration getType() {
        return localType;
    }

    public void setType(WorkerReferenceEnumeration param) {
        this.localType = param;
    }

    @Override
    public String toXml() {
        StringBuilder workerObjectIDTypeString = new StringBuilder();

        workerObjectIDTypeString.append("<bsvc:Worker_Reference >\r\n");

        // The ID element is written only when both its type and value are known
        if (localString != null && localType != null) {            
            workerObjectIDTypeString.append(localType.toXml());
            workerObjectIDTypeString.append(MessageFormat.format("{0}</bsvc:ID>\r\n", localString));
        }

        // The wrapper is written in every case, so a missing type or value gives an empty
        // Worker_Reference element.
        workerObjectIDTypeString.append("</bsvc:Worker_Reference>");

        return workerObjectIDTypeString.toString();
    }
}
