// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the enumeration Integration_Document_FieldReferenceEnumeration
// (called members only; written as XML by WdBean).
package workday.com;

public class Integration_Document_FieldReferenceEnumeration extends WdBean {

    private static final long serialVersionUID = 1L;

    private String _value;

    public void setIntegration_Document_FieldReferenceEnumeration(String value) {
        this._value = value;
    }
}
