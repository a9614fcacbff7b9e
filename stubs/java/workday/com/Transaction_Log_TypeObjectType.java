// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference type Transaction_Log_TypeObjectType
// (called members only; written as XML by WdBean).
package workday.com;

public class Transaction_Log_TypeObjectType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Transaction_Log_TypeObjectIDType[] ID;

    public void addID(Transaction_Log_TypeObjectIDType value) {
        this.ID = append(this.ID, value, Transaction_Log_TypeObjectIDType.class);
    }
}
