// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Field_And_Parameter_Criteria_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Field_And_Parameter_Criteria_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private External_Field_and_Parameter_Initialization_ProviderObjectType[] Provider_Reference;

    public void setProvider_Reference(External_Field_and_Parameter_Initialization_ProviderObjectType[] value) {
        this.Provider_Reference = value;
    }
}
