// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference ID type Phone_Device_TypeObjectIDType
// (called members only; written as XML by WdBean).
package workday.com;

public class Phone_Device_TypeObjectIDType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Phone_Device_TypeReferenceEnumeration attr_type;
    private String _value;

    public void setType(Phone_Device_TypeReferenceEnumeration value) {
        this.attr_type = value;
    }

    public void setString(String value) {
        this._value = value;
    }
}
