// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the element Get_References_Response
// (called members only; written as XML by WdBean).
package workday.com;

public class Get_References_Response extends WdBean {

    private static final long serialVersionUID = 1L;

    public static final javax.xml.namespace.QName MY_QNAME = new javax.xml.namespace.QName(NS, "Get_References_Response", "wd");

    private Get_References_ResponseType Get_References_Response;
}
