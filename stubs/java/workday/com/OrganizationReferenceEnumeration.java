// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the enumeration OrganizationReferenceEnumeration
// (called members only; written as XML by WdBean).
package workday.com;

public class OrganizationReferenceEnumeration extends WdBean {

    private static final long serialVersionUID = 1L;

    private String _value;

    public void setOrganizationReferenceEnumeration(String value) {
        this._value = value;
    }
}
