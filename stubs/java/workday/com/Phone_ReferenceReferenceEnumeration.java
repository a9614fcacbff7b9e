// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the enumeration Phone_ReferenceReferenceEnumeration
// (called members only; written as XML by WdBean).
package workday.com;

public class Phone_ReferenceReferenceEnumeration extends WdBean {

    private static final long serialVersionUID = 1L;

    private String _value;

    public void setPhone_ReferenceReferenceEnumeration(String value) {
        this._value = value;
    }
}
