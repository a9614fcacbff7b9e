// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the enumeration External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration
// (called members only; written as XML by WdBean).
package workday.com;

public class External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration extends WdBean {

    private static final long serialVersionUID = 1L;

    private String _value;

    public void setExternal_Field_and_Parameter_Initialization_ProviderReferenceEnumeration(String value) {
        this._value = value;
    }
}
