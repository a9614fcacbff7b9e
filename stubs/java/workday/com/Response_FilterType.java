// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Response_FilterType
// (called members only; written as XML by WdBean).
package workday.com;

import java.util.Calendar;
import java.util.Date;

public class Response_FilterType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Date As_Of_Effective_Date;
    private Calendar As_Of_Entry_DateTime;
    private Page_type1 Page;
    private Count_type1 Count;

    public void setAs_Of_Effective_Date(Date value) {
        this.As_Of_Effective_Date = value;
    }

    public void setAs_Of_Entry_DateTime(Calendar value) {
        this.As_Of_Entry_DateTime = value;
    }

    public void setPage(Page_type1 value) {
        this.Page = value;
    }

    public void setCount(Count_type1 value) {
        this.Count = value;
    }
}
