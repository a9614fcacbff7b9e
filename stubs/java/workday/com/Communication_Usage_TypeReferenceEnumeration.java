// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the enumeration Communication_Usage_TypeReferenceEnumeration
// (called members only; written as XML by WdBean).
package workday.com;

public class Communication_Usage_TypeReferenceEnumeration extends WdBean {

    private static final long serialVersionUID = 1L;

    private String _value;

    public void setCommunication_Usage_TypeReferenceEnumeration(String value) {
        this._value = value;
    }
}
