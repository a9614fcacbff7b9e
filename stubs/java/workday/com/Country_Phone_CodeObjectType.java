// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference type Country_Phone_CodeObjectType
// (called members only; written as XML by WdBean).
package workday.com;

public class Country_Phone_CodeObjectType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Country_Phone_CodeObjectIDType[] ID;

    public void addID(Country_Phone_CodeObjectIDType value) {
        this.ID = append(this.ID, value, Country_Phone_CodeObjectIDType.class);
    }
}
