// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the element Processing_Fault
// (called members only; written as XML by WdBean).
package workday.com;

public class Processing_Fault extends WdBean {

    private static final long serialVersionUID = 1L;

    public static final javax.xml.namespace.QName MY_QNAME = new javax.xml.namespace.QName(NS, "Processing_Fault", "wd");

    private Processing_FaultType Processing_Fault;

    public Processing_FaultType getProcessing_Fault() {
        return Processing_Fault;
    }
}
