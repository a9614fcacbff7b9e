// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference type WorkerObjectType
// (called members only; written as XML by WdBean).
package workday.com;

public class WorkerObjectType extends WdBean {

    private static final long serialVersionUID = 1L;

    private WorkerObjectIDType[] ID;

    public void addID(WorkerObjectIDType value) {
        this.ID = append(this.ID, value, WorkerObjectIDType.class);
    }
}
