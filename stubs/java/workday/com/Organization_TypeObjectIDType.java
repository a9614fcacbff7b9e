// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference ID type Organization_TypeObjectIDType
// (called members only; written as XML by WdBean).
package workday.com;

public class Organization_TypeObjectIDType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Organization_TypeReferenceEnumeration attr_type;
    private String _value;

    public void setType(Organization_TypeReferenceEnumeration value) {
        this.attr_type = value;
    }

    public void setString(String value) {
        this._value = value;
    }
}
