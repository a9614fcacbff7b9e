// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Workday_Account_for_Worker_UpdateType
// (called members only; written as XML by WdBean).
package workday.com;

public class Workday_Account_for_Worker_UpdateType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Worker_ReferenceType Worker_Reference;
    private Workday_Account_for_Worker_DataType Workday_Account_for_Worker_Data;

    public void setWorker_Reference(Worker_ReferenceType value) {
        this.Worker_Reference = value;
    }

    public void setWorkday_Account_for_Worker_Data(Workday_Account_for_Worker_DataType value) {
        this.Workday_Account_for_Worker_Data = value;
    }
}
