// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference ID type RoleObjectIDType
// (called members only; written as XML by WdBean).
package workday.com;

public class RoleObjectIDType extends WdBean {

    private static final long serialVersionUID = 1L;

    private RoleReferenceEnumeration attr_type;
    private String _value;

    public void setType(RoleReferenceEnumeration value) {
        this.attr_type = value;
    }

    public void setString(String value) {
        this._value = value;
    }
}
