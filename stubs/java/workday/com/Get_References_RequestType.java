// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Get_References_RequestType
// (called members only; written as XML by WdBean).
package workday.com;

public class Get_References_RequestType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Get_References_RequestTypeChoice_type0 Get_References_RequestTypeChoice_type0;

    public void setGet_References_RequestTypeChoice_type0(Get_References_RequestTypeChoice_type0 value) {
        this.Get_References_RequestTypeChoice_type0 = value;
    }
}
