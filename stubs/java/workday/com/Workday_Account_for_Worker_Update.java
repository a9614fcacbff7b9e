// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the element Workday_Account_for_Worker_Update
// (called members only; written as XML by WdBean).
package workday.com;

public class Workday_Account_for_Worker_Update extends WdBean {

    private static final long serialVersionUID = 1L;

    public static final javax.xml.namespace.QName MY_QNAME = new javax.xml.namespace.QName(NS, "Workday_Account_for_Worker_Update", "wd");

    private Workday_Account_for_Worker_UpdateType Workday_Account_for_Worker_Update;

    public void setWorkday_Account_for_Worker_Update(Workday_Account_for_Worker_UpdateType value) {
        this.Workday_Account_for_Worker_Update = value;
    }
}
