// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the element Validation_Fault
// (called members only; written as XML by WdBean).
package workday.com;

public class Validation_Fault extends WdBean {

    private static final long serialVersionUID = 1L;

    public static final javax.xml.namespace.QName MY_QNAME = new javax.xml.namespace.QName(NS, "Validation_Fault", "wd");

    private Validation_FaultType Validation_Fault;

    public Validation_FaultType getValidation_Fault() {
        return Validation_Fault;
    }
}
