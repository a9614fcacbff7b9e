// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the element Get_Workers_Request
// (called members only; written as XML by WdBean).
package workday.com;

public class Get_Workers_Request extends WdBean {

    private static final long serialVersionUID = 1L;

    public static final javax.xml.namespace.QName MY_QNAME = new javax.xml.namespace.QName(NS, "Get_Workers_Request", "wd");

    private Get_Workers_RequestType Get_Workers_Request;

    public void setGet_Workers_Request(Get_Workers_RequestType value) {
        this.Get_Workers_Request = value;
    }

    public Get_Workers_RequestType getGet_Workers_Request() {
        return Get_Workers_Request;
    }
}
