// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the element Change_Home_Contact_Information_Request
// (called members only; written as XML by WdBean).
package workday.com;

public class Change_Home_Contact_Information_Request extends WdBean {

    private static final long serialVersionUID = 1L;

    public static final javax.xml.namespace.QName MY_QNAME = new javax.xml.namespace.QName(NS, "Change_Home_Contact_Information_Request", "wd");

    private Change_Home_Contact_Information_RequestType Change_Home_Contact_Information_Request;

    public void setChange_Home_Contact_Information_Request(Change_Home_Contact_Information_RequestType value) {
        this.Change_Home_Contact_Information_Request = value;
    }
}
