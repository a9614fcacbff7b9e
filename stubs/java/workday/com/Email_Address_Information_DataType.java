// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Email_Address_Information_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Email_Address_Information_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Boolean attr_Do_Not_Replace_All;
    private String Email_Address;
    private Communication_Method_Usage_Information_DataType[] Usage_Data;

    public void setDo_Not_Replace_All(Boolean value) {
        this.attr_Do_Not_Replace_All = value;
    }

    public void setEmail_Address(String value) {
        this.Email_Address = value;
    }

    public void addUsage_Data(Communication_Method_Usage_Information_DataType value) {
        this.Usage_Data = append(this.Usage_Data, value, Communication_Method_Usage_Information_DataType.class);
    }
}
