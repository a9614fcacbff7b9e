// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Effective_And_Updated_DateTime_DataType
// (called members only; written as XML by WdBean).
package workday.com;

import java.util.Calendar;

public class Effective_And_Updated_DateTime_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Calendar Updated_From;
    private Calendar Updated_Through;
    private Calendar Effective_From;
    private Calendar Effective_Through;

    public void setUpdated_From(Calendar value) {
        this.Updated_From = value;
    }

    public void setUpdated_Through(Calendar value) {
        this.Updated_Through = value;
    }

    public void setEffective_From(Calendar value) {
        this.Effective_From = value;
    }

    public void setEffective_Through(Calendar value) {
        this.Effective_Through = value;
    }
}
