// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the enumeration Country_Phone_CodeReferenceEnumeration
// (called members only; written as XML by WdBean).
package workday.com;

public class Country_Phone_CodeReferenceEnumeration extends WdBean {

    private static final long serialVersionUID = 1L;

    private String _value;

    public void setCountry_Phone_CodeReferenceEnumeration(String value) {
        this._value = value;
    }
}
