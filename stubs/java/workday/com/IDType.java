// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type IDType
// (called members only; written as XML by WdBean).
package workday.com;

public class IDType extends WdBean {

    private static final long serialVersionUID = 1L;

    private String attr_System_ID;
    private String _value;

    public void setSystem_ID(String value) {
        this.attr_System_ID = value;
    }

    public void setString(String value) {
        this._value = value;
    }
}
