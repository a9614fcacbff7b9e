// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference ID type Communication_Usage_TypeObjectIDType
// (called members only; written as XML by WdBean).
package workday.com;

public class Communication_Usage_TypeObjectIDType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Communication_Usage_TypeReferenceEnumeration attr_type;
    private String _value;

    public void setType(Communication_Usage_TypeReferenceEnumeration value) {
        this.attr_type = value;
    }

    public void setString(String value) {
        this._value = value;
    }
}
