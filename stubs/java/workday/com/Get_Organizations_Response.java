// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the element Get_Organizations_Response
// (called members only; written as XML by WdBean).
package workday.com;

public class Get_Organizations_Response extends WdBean {

    private static final long serialVersionUID = 1L;

    public static final javax.xml.namespace.QName MY_QNAME = new javax.xml.namespace.QName(NS, "Get_Organizations_Response", "wd");

    private Get_Organizations_ResponseType Get_Organizations_Response;

    public Get_Organizations_ResponseType getGet_Organizations_Response() {
        return Get_Organizations_Response;
    }
}
