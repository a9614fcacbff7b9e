// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference ID type Country_Phone_CodeObjectIDType
// (called members only; written as XML by WdBean).
package workday.com;

public class Country_Phone_CodeObjectIDType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Country_Phone_CodeReferenceEnumeration attr_type;
    private String _value;

    public void setType(Country_Phone_CodeReferenceEnumeration value) {
        this.attr_type = value;
    }

    public void setString(String value) {
        this._value = value;
    }
}
