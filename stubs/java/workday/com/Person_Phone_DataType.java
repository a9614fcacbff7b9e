// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Person_Phone_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Person_Phone_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Boolean attr_Delete;
    private Phone_ReferenceObjectType Phone_Reference;
    private Phone_Core_DataType[] Phone_Data;
    private Communication_Method_Usage_Information_DataType[] Usage_Data;

    public void setDelete(Boolean value) {
        this.attr_Delete = value;
    }

    public void setPhone_Reference(Phone_ReferenceObjectType value) {
        this.Phone_Reference = value;
    }

    public void addPhone_Data(Phone_Core_DataType value) {
        this.Phone_Data = append(this.Phone_Data, value, Phone_Core_DataType.class);
    }

    public void addUsage_Data(Communication_Method_Usage_Information_DataType value) {
        this.Usage_Data = append(this.Usage_Data, value, Communication_Method_Usage_Information_DataType.class);
    }
}
