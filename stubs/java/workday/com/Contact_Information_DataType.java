// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Contact_Information_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Contact_Information_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Phone_Information_DataType[] Phone_Data;
    private Email_Address_Information_DataType[] Email_Address_Data;

    public void setPhone_Data(Phone_Information_DataType[] value) {
        this.Phone_Data = value;
    }

    public void setEmail_Address_Data(Email_Address_Information_DataType[] value) {
        this.Email_Address_Data = value;
    }
}
