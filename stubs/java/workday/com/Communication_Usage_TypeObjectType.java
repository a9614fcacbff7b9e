// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference type Communication_Usage_TypeObjectType
// (called members only; written as XML by WdBean).
package workday.com;

public class Communication_Usage_TypeObjectType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Communication_Usage_TypeObjectIDType[] ID;

    public void addID(Communication_Usage_TypeObjectIDType value) {
        this.ID = append(this.ID, value, Communication_Usage_TypeObjectIDType.class);
    }
}
