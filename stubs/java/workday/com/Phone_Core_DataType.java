// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Phone_Core_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Phone_Core_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Country_Phone_CodeObjectType Country_Code_Reference;
    private String Complete_Phone_Number;
    private String Extension;
    private Phone_Device_TypeObjectType Device_Type_Reference;

    public void setCountry_Code_Reference(Country_Phone_CodeObjectType value) {
        this.Country_Code_Reference = value;
    }

    public void setComplete_Phone_Number(String value) {
        this.Complete_Phone_Number = value;
    }

    public void setExtension(String value) {
        this.Extension = value;
    }

    public void setDevice_Type_Reference(Phone_Device_TypeObjectType value) {
        this.Device_Type_Reference = value;
    }
}
