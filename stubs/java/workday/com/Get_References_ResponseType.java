// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Get_References_ResponseType
// (called members only; written as XML by WdBean).
package workday.com;

public class Get_References_ResponseType extends WdBean {

    private static final long serialVersionUID = 1L;

}
