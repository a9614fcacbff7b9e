// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the simple type Parent_type_type0
// (called members only; written as XML by WdBean).
package workday.com;

public class Parent_type_type0 extends WdBean {

    private static final long serialVersionUID = 1L;

    private String _value;

    public void setParent_type_type0(String value) {
        this._value = value;
    }
}
