// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Workday_Account_for_Worker_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Workday_Account_for_Worker_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private String User_Name;
    private String Password;
    private Boolean Require_New_Password_at_Next_Sign_In;
    private Boolean Account_Disabled;

    public void setUser_Name(String value) {
        this.User_Name = value;
    }

    public void setPassword(String value) {
        this.Password = value;
    }

    public void setRequire_New_Password_at_Next_Sign_In(Boolean value) {
        this.Require_New_Password_at_Next_Sign_In = value;
    }

    public void setAccount_Disabled(Boolean value) {
        this.Account_Disabled = value;
    }
}
