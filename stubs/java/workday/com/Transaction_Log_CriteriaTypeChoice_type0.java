// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Transaction_Log_CriteriaTypeChoice_type0
// (called members only; written as XML by WdBean).
package workday.com;

public class Transaction_Log_CriteriaTypeChoice_type0 extends WdBean {

    private static final long serialVersionUID = 1L;

    private Transaction_Type_ReferencesType Transaction_Type_References;

    public void setTransaction_Type_References(Transaction_Type_ReferencesType value) {
        this.Transaction_Type_References = value;
    }
}
