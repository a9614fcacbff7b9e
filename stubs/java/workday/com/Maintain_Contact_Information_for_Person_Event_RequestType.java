// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Maintain_Contact_Information_for_Person_Event_RequestType
// (called members only; written as XML by WdBean).
package workday.com;

public class Maintain_Contact_Information_for_Person_Event_RequestType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Boolean attr_Add_Only;
    private Business_Process_ParametersType Business_Process_Parameters;
    private Contact_Information_for_Person_Event_DataType Maintain_Contact_Information_Data;

    public void setAdd_Only(Boolean value) {
        this.attr_Add_Only = value;
    }

    public void setBusiness_Process_Parameters(Business_Process_ParametersType value) {
        this.Business_Process_Parameters = value;
    }

    public void setMaintain_Contact_Information_Data(Contact_Information_for_Person_Event_DataType value) {
        this.Maintain_Contact_Information_Data = value;
    }
}
