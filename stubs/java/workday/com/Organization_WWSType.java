// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Organization_WWSType
// (called members only; written as XML by WdBean).
package workday.com;

public class Organization_WWSType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Organization_WWS_DataType Organization_Data;

    public Organization_WWS_DataType getOrganization_Data() {
        return Organization_Data;
    }
}
