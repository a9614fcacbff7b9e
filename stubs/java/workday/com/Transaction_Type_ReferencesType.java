// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Transaction_Type_ReferencesType
// (called members only; written as XML by WdBean).
package workday.com;

public class Transaction_Type_ReferencesType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Transaction_Log_TypeObjectType[] Transaction_Type_Reference;

    public void addTransaction_Type_Reference(Transaction_Log_TypeObjectType value) {
        this.Transaction_Type_Reference = append(this.Transaction_Type_Reference, value, Transaction_Log_TypeObjectType.class);
    }
}
