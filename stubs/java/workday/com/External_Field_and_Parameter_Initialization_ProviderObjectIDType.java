// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference ID type External_Field_and_Parameter_Initialization_ProviderObjectIDType
// (called members only; written as XML by WdBean).
package workday.com;

public class External_Field_and_Parameter_Initialization_ProviderObjectIDType extends WdBean {

    private static final long serialVersionUID = 1L;

    private External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration attr_type;
    private String _value;

    public void setType(External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration value) {
        this.attr_type = value;
    }

    public void setString(String value) {
        this._value = value;
    }
}
