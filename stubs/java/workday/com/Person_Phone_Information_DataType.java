// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Person_Phone_Information_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Person_Phone_Information_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Boolean attr_Replace_All;
    private Person_Phone_DataType[] Phone_Information_Data;

    public void setReplace_All(Boolean value) {
        this.attr_Replace_All = value;
    }

    public void addPhone_Information_Data(Person_Phone_DataType value) {
        this.Phone_Information_Data = append(this.Phone_Information_Data, value, Person_Phone_DataType.class);
    }

    public Person_Phone_DataType[] getPhone_Information_Data() {
        return Phone_Information_Data;
    }
}
