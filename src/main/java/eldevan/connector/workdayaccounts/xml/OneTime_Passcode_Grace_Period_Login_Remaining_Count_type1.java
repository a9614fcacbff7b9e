/*
 * Wraps one optional BigDecimal count and writes it as a single bsvc element ending in CRLF. It
 * writes the empty string when no count was set.
 */
package eldevan.connector.workdayaccounts.xml;

import java.math.BigDecimal;

/**
 * Holds the number for the bsvc:One-Time_Passcode_Grace_Period_Login_Remaining_Count element;
 * toXML writes nothing while it is unset.
 */
public class OneTime_Passcode_Grace_Period_Login_Remaining_Count_type1 implements WorkdayAccountsXMLRequest {

    protected BigDecimal localOneTime_Passcode_Grace_Period_Login_Remaining_Count_type0;

    public void setOneTime_Passcode_Grace_Period_Login_Remaining_Count_type0(BigDecimal param) {
        this.localOneTime_Passcode_Grace_Period_Login_Remaining_Count_type0 = param;
    }

    @Override
    public String toXML() {
        if (localOneTime_Passcode_Grace_Period_Login_Remaining_Count_type0 == null)
            return "";
        // toPlainString keeps the count out of exponent notation: a value built from "5E+1" is
        // written as 50.
        return "<bsvc:One-Time_Passcode_Grace_Period_Login_Remaining_Count>"
                + localOneTime_Passcode_Grace_Period_Login_Remaining_Count_type0.toPlainString()
                + "</bsvc:One-Time_Passcode_Grace_Period_Login_Remaining_Count>\r\n";
    }
}
