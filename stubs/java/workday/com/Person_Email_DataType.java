// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Person_Email_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Person_Email_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Boolean attr_Delete;
    private Email_ReferenceObjectType Email_Reference;
    private Email_Core_DataType[] Email_Data;
    private Communication_Method_Usage_Information_DataType[] Usage_Data;

    public void setDelete(Boolean value) {
        this.attr_Delete = value;
    }

    public void setEmail_Reference(Email_ReferenceObjectType value) {
        this.Email_Reference = value;
    }

    public void addEmail_Data(Email_Core_DataType value) {
        this.Email_Data = append(this.Email_Data, value, Email_Core_DataType.class);
    }

    public void addUsage_Data(Communication_Method_Usage_Information_DataType value) {
        this.Usage_Data = append(this.Usage_Data, value, Communication_Method_Usage_Information_DataType.class);
    }
}
