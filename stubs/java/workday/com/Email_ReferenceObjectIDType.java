// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference ID type Email_ReferenceObjectIDType
// (called members only; written as XML by WdBean).
package workday.com;

public class Email_ReferenceObjectIDType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Email_ReferenceReferenceEnumeration attr_type;
    private String _value;

    public void setType(Email_ReferenceReferenceEnumeration value) {
        this.attr_type = value;
    }

    public void setString(String value) {
        this._value = value;
    }
}
