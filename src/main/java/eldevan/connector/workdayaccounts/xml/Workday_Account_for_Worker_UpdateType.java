/*
 * Collects an optional worker reference, account data and version through setters. toXML then
 * writes the update element, with the version as a bsvc:version attribute and the set children
 * inside it, the reference before the data. The children produce their own XML; this class only
 * orders and wraps it.
 */
package eldevan.connector.workdayaccounts.xml;

import java.text.MessageFormat;

/**
 * The bsvc:Workday_Account_for_Worker_Update element: the worker reference and the account data
 * to change, each written only when set, in the order the service reads them.
 */
public class Workday_Account_for_Worker_UpdateType implements WorkdayAccountsXMLRequest {

    protected Worker_ReferenceType localWorker_Reference;

    protected Workday_Account_for_Worker_DataType localWorkday_Account_for_Worker_Data;

    protected String localVersion;

    public void setWorker_Reference(Worker_ReferenceType param) {
        this.localWorker_Reference = param;
    }

    public void setWorkday_Account_for_Worker_Data(Workday_Account_for_Worker_DataType param) {
        this.localWorkday_Account_for_Worker_Data = param;
    }

    public void setVersion(String param) {
        this.localVersion = param;
    }

    @Override
    public String toXML() {
        StringBuilder xml = new StringBuilder();
        // A null version leaves the attribute out entirely. A version of x opens the element as
        // <bsvc:Workday_Account_for_Worker_Update bsvc:version="x">.
        if (localVersion != null) {
            xml.append(MessageFormat.format("<bsvc:Workday_Account_for_Worker_Update bsvc:version=\"{0}\">\r\n", localVersion));
        } else {
            xml.append("<bsvc:Workday_Account_for_Worker_Update>\r\n");
        }
        // Either child may be missing, and the opening and closing tags are still written. An
        // update with nothing set therefore gives an element with no children.
        if (localWorker_Reference != null) {
            xml.append(localWorker_Reference.toXML());
        }
        if (localWorkday_Account_for_Worker_Data != null) {
            xml.append(localWorkday_Account_for_Worker_Data.toXML());
        }
        xml.append("</bsvc:Workday_Account_for_Worker_Update>\r\n");
        return xml.toString();
    }
}
