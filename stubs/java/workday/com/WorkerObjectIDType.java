// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference ID type WorkerObjectIDType
// (called members only; written as XML by WdBean).
package workday.com;

public class WorkerObjectIDType extends WdBean {

    private static final long serialVersionUID = 1L;

    private WorkerReferenceEnumeration attr_type;
    private String _value;

    public void setType(WorkerReferenceEnumeration value) {
        this.attr_type = value;
    }

    public void setString(String value) {
        this._value = value;
    }
}
