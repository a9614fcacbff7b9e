// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Transaction_Log_CriteriaType
// (called members only; written as XML by WdBean).
package workday.com;

public class Transaction_Log_CriteriaType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Effective_And_Updated_DateTime_DataType Transaction_Date_Range_Data;
    private Transaction_Log_CriteriaTypeChoice_type0 Transaction_Log_CriteriaTypeChoice_type0;

    public void setTransaction_Date_Range_Data(Effective_And_Updated_DateTime_DataType value) {
        this.Transaction_Date_Range_Data = value;
    }

    public void setTransaction_Log_CriteriaTypeChoice_type0(Transaction_Log_CriteriaTypeChoice_type0 value) {
        this.Transaction_Log_CriteriaTypeChoice_type0 = value;
    }
}
