// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Contact_Information_for_Person_Event_DataType
// (called members only; written as XML by WdBean).
package workday.com;

import java.util.Date;

public class Contact_Information_for_Person_Event_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private WorkerObjectType Worker_Reference;
    private Date Effective_Date;
    private Contact_Information_DataType Worker_Contact_Information_Data;

    public void setWorker_Reference(WorkerObjectType value) {
        this.Worker_Reference = value;
    }

    public void setEffective_Date(Date value) {
        this.Effective_Date = value;
    }

    public void setWorker_Contact_Information_Data(Contact_Information_DataType value) {
        this.Worker_Contact_Information_Data = value;
    }
}
