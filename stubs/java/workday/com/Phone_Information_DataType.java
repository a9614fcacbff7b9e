// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Phone_Information_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Phone_Information_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Boolean attr_Do_Not_Replace_All;
    private Country_ISO_Code_type3 Country_ISO_Code;
    private String International_Phone_Code;
    private String Phone_Number;
    private String Phone_Extension;
    private Phone_Device_TypeObjectType Phone_Device_Type_Reference;
    private Communication_Method_Usage_Information_DataType[] Usage_Data;

    public void setDo_Not_Replace_All(Boolean value) {
        this.attr_Do_Not_Replace_All = value;
    }

    public void setCountry_ISO_Code(Country_ISO_Code_type3 value) {
        this.Country_ISO_Code = value;
    }

    public void setInternational_Phone_Code(String value) {
        this.International_Phone_Code = value;
    }

    public void setPhone_Number(String value) {
        this.Phone_Number = value;
    }

    public void setPhone_Extension(String value) {
        this.Phone_Extension = value;
    }

    public void setPhone_Device_Type_Reference(Phone_Device_TypeObjectType value) {
        this.Phone_Device_Type_Reference = value;
    }

    public void addUsage_Data(Communication_Method_Usage_Information_DataType value) {
        this.Usage_Data = append(this.Usage_Data, value, Communication_Method_Usage_Information_DataType.class);
    }
}
