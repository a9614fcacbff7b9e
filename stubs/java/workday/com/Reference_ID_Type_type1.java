// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the simple type Reference_ID_Type_type1
// (called members only; written as XML by WdBean).
package workday.com;

public class Reference_ID_Type_type1 extends WdBean {

    private static final long serialVersionUID = 1L;

    private String _value;

    public void setReference_ID_Type_type0(String value) {
        this._value = value;
    }
}
