// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Worker_Request_ReferencesType
// (called members only; written as XML by WdBean).
package workday.com;

public class Worker_Request_ReferencesType extends WdBean {

    private static final long serialVersionUID = 1L;

    private WorkerObjectType[] Worker_Reference;

    public void setWorker_Reference(WorkerObjectType[] value) {
        this.Worker_Reference = value;
    }
}
