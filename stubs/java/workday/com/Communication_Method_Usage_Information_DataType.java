// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Communication_Method_Usage_Information_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Communication_Method_Usage_Information_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Boolean attr_Public;
    private Communication_Usage_Type_DataType[] Type_Data;

    public void setPublic(Boolean value) {
        this.attr_Public = value;
    }

    public void addType_Data(Communication_Usage_Type_DataType value) {
        this.Type_Data = append(this.Type_Data, value, Communication_Usage_Type_DataType.class);
    }
}
