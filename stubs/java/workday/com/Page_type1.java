// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the simple type Page_type1
// (called members only; written as XML by WdBean).
package workday.com;

import java.math.BigDecimal;

public class Page_type1 extends WdBean {

    private static final long serialVersionUID = 1L;

    private BigDecimal _value;

    public void setPage_type0(BigDecimal value) {
        this._value = value;
    }
}
