// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the element Workday_Common_Header
// (called members only; written as XML by WdBean).
package workday.com;

public class Workday_Common_Header extends WdBean {

    private static final long serialVersionUID = 1L;

    public static final javax.xml.namespace.QName MY_QNAME = new javax.xml.namespace.QName(NS, "Workday_Common_Header", "wd");

}
