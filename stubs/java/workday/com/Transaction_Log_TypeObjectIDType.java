// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference ID type Transaction_Log_TypeObjectIDType
// (called members only; written as XML by WdBean).
package workday.com;

public class Transaction_Log_TypeObjectIDType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Transaction_Log_TypeReferenceEnumeration attr_type;
    private String _value;

    public void setType(Transaction_Log_TypeReferenceEnumeration value) {
        this.attr_type = value;
    }

    public void setString(String value) {
        this._value = value;
    }
}
