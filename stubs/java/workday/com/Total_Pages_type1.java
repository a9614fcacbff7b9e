// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the simple type Total_Pages_type1
// (called members only; written as XML by WdBean).
package workday.com;

import java.math.BigDecimal;

public class Total_Pages_type1 extends WdBean {

    private static final long serialVersionUID = 1L;

    private BigDecimal _value;

    public BigDecimal getTotal_Pages_type0() {
        return _value;
    }
}
