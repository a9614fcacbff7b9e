// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Person_Contact_Information_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Person_Contact_Information_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Person_Phone_Information_DataType Person_Phone_Information_Data;
    private Person_Email_Information_DataType Person_Email_Information_Data;

    public void setPerson_Phone_Information_Data(Person_Phone_Information_DataType value) {
        this.Person_Phone_Information_Data = value;
    }

    public void setPerson_Email_Information_Data(Person_Email_Information_DataType value) {
        this.Person_Email_Information_Data = value;
    }
}
