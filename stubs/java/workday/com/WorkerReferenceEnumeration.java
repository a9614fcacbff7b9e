// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the enumeration WorkerReferenceEnumeration
// (called members only; written as XML by WdBean).
package workday.com;

public class WorkerReferenceEnumeration extends WdBean {

    private static final long serialVersionUID = 1L;

    private String _value;

    public void setWorkerReferenceEnumeration(String value) {
        this._value = value;
    }
}
