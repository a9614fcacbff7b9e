// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Change_Work_Contact_Information_RequestType
// (called members only; written as XML by WdBean).
package workday.com;

public class Change_Work_Contact_Information_RequestType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Business_Process_ParametersType Business_Process_Parameters;
    private Change_Work_Contact_Information_Business_Process_DataType Change_Work_Contact_Information_Data;

    public void setBusiness_Process_Parameters(Business_Process_ParametersType value) {
        this.Business_Process_Parameters = value;
    }

    public void setChange_Work_Contact_Information_Data(Change_Work_Contact_Information_Business_Process_DataType value) {
        this.Change_Work_Contact_Information_Data = value;
    }
}
