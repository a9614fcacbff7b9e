// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Email_Core_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Email_Core_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private String Email_Address;

    public void setEmail_Address(String value) {
        this.Email_Address = value;
    }
}
