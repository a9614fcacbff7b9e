// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Worker_ReferenceTypeChoice_type0
// (called members only; written as XML by WdBean).
package workday.com;

public class Worker_ReferenceTypeChoice_type0 extends WdBean {

    private static final long serialVersionUID = 1L;

    private Employee_ReferenceType Employee_Reference;
    private Contingent_Worker_Reference_DataType Contingent_Worker_Reference;

    public void setEmployee_Reference(Employee_ReferenceType value) {
        this.Employee_Reference = value;
    }

    public void setContingent_Worker_Reference(Contingent_Worker_Reference_DataType value) {
        this.Contingent_Worker_Reference = value;
    }
}
