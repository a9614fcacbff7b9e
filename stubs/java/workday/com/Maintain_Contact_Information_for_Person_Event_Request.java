// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the element Maintain_Contact_Information_for_Person_Event_Request
// (called members only; written as XML by WdBean).
package workday.com;

public class Maintain_Contact_Information_for_Person_Event_Request extends WdBean {

    private static final long serialVersionUID = 1L;

    public static final javax.xml.namespace.QName MY_QNAME = new javax.xml.namespace.QName(NS, "Maintain_Contact_Information_for_Person_Event_Request", "wd");

    private Maintain_Contact_Information_for_Person_Event_RequestType Maintain_Contact_Information_for_Person_Event_Request;

    public void setMaintain_Contact_Information_for_Person_Event_Request(Maintain_Contact_Information_for_Person_Event_RequestType value) {
        this.Maintain_Contact_Information_for_Person_Event_Request = value;
    }
}
