// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Organization_Response_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Organization_Response_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Organization_WWSType[] Organization;

    public Organization_WWSType[] getOrganization() {
        return Organization;
    }
}
