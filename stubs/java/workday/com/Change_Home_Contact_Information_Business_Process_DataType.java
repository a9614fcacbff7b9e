// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Change_Home_Contact_Information_Business_Process_DataType
// (called members only; written as XML by WdBean).
package workday.com;

import java.util.Date;

public class Change_Home_Contact_Information_Business_Process_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private RoleObjectType Person_Reference;
    private Date Event_Effective_Date;
    private Person_Contact_Information_DataType Person_Contact_Information_Data;

    public void setPerson_Reference(RoleObjectType value) {
        this.Person_Reference = value;
    }

    public void setEvent_Effective_Date(Date value) {
        this.Event_Effective_Date = value;
    }

    public void setPerson_Contact_Information_Data(Person_Contact_Information_DataType value) {
        this.Person_Contact_Information_Data = value;
    }
}
