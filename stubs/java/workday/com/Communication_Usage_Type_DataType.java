// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Communication_Usage_Type_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Communication_Usage_Type_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Boolean attr_Primary;
    private Communication_Usage_TypeObjectType Type_Reference;

    public void setPrimary(Boolean value) {
        this.attr_Primary = value;
    }

    public void setType_Reference(Communication_Usage_TypeObjectType value) {
        this.Type_Reference = value;
    }
}
