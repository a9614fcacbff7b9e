// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the element Get_Organizations_Request
// (called members only; written as XML by WdBean).
package workday.com;

public class Get_Organizations_Request extends WdBean {

    private static final long serialVersionUID = 1L;

    public static final javax.xml.namespace.QName MY_QNAME = new javax.xml.namespace.QName(NS, "Get_Organizations_Request", "wd");

    private Get_Organizations_RequestType Get_Organizations_Request;

    public void setGet_Organizations_Request(Get_Organizations_RequestType value) {
        this.Get_Organizations_Request = value;
    }
}
