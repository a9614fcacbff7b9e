// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the simple type Country_ISO_Code_type3
// (called members only; written as XML by WdBean).
package workday.com;

public class Country_ISO_Code_type3 extends WdBean {

    private static final long serialVersionUID = 1L;

    private String _value;

    public void setCountry_ISO_Code_type2(String value) {
        this._value = value;
    }
}
