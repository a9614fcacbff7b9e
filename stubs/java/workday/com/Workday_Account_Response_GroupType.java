// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Workday_Account_Response_GroupType
// (called members only; written as XML by WdBean).
package workday.com;

public class Workday_Account_Response_GroupType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Boolean Include_Reference;

    public void setInclude_Reference(Boolean value) {
        this.Include_Reference = value;
    }
}
