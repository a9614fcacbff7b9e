// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Worker_ReferenceType
// (called members only; written as XML by WdBean).
package workday.com;

public class Worker_ReferenceType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Worker_ReferenceTypeChoice_type0 Worker_ReferenceTypeChoice_type0;

    public void setWorker_ReferenceTypeChoice_type0(Worker_ReferenceTypeChoice_type0 value) {
        this.Worker_ReferenceTypeChoice_type0 = value;
    }
}
