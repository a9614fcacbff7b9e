package eldevan.connector.workday.xml.staffing;

import java.text.MessageFormat;

/**
 * Worker Reference ID.
 */
public class WorkerReferenceEnumeration implements XmlRequest {
    protected String localWorkerReferenceEnumeration;

    /**
     * Default constructor
     */
    public WorkerReferenceEnumeration() {
        super();
    }

    public String getWorkerReferenceEnumeration() {
        return localWorkerReferenceEnumeration;
    }

    public void setWorkerReferenceEnumeration(String param) {
        this.localWorkerReferenceEnumeration = param;
    }

    @Override
    public String toString() {
        return String.valueOf(localWorkerReferenceEnumeration);
    }
    
    /**
     * Writes only the opening ID tag with its type; the caller appends the value and closing tag.
     */
    @Override
    public String toXml() {
        StringBuilder workerReferenceEnumerationString = new StringBuilder();

        if (localWorkerReferenceEnumeration != null) {
            workerReferenceEnumerationString.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">", localWorkerReferenceEnumeration));
        }

        return workerReferenceEnumerationString.toString();
    }
}
