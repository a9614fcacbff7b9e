// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the element Get_Workday_Account_Request
// (called members only; written as XML by WdBean).
package workday.com;

public class Get_Workday_Account_Request extends WdBean {

    private static final long serialVersionUID = 1L;

    public static final javax.xml.namespace.QName MY_QNAME = new javax.xml.namespace.QName(NS, "Get_Workday_Account_Request", "wd");

    private Get_Workday_Account_RequestType Get_Workday_Account_Request;

    public void setGet_Workday_Account_Request(Get_Workday_Account_RequestType value) {
        this.Get_Workday_Account_Request = value;
    }
}
