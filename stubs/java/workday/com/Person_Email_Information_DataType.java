// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Person_Email_Information_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Person_Email_Information_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Boolean attr_Replace_All;
    private Person_Email_DataType[] Email_Information_Data;

    public void setReplace_All(Boolean value) {
        this.attr_Replace_All = value;
    }

    public void addEmail_Information_Data(Person_Email_DataType value) {
        this.Email_Information_Data = append(this.Email_Information_Data, value, Person_Email_DataType.class);
    }

    public Person_Email_DataType[] getEmail_Information_Data() {
        return Email_Information_Data;
    }
}
