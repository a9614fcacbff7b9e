// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference type External_Field_and_Parameter_Initialization_ProviderObjectType
// (called members only; written as XML by WdBean).
package workday.com;

public class External_Field_and_Parameter_Initialization_ProviderObjectType extends WdBean {

    private static final long serialVersionUID = 1L;

    private String attr_Descriptor;
    private External_Field_and_Parameter_Initialization_ProviderObjectIDType[] ID;

    public void setDescriptor(String value) {
        this.attr_Descriptor = value;
    }

    public void setID(External_Field_and_Parameter_Initialization_ProviderObjectIDType[] value) {
        this.ID = value;
    }
}
