package eldevan.connector.workdayaccounts.xml;

/**
 * The Workday_Account_for_Worker_Update request written as XML, for the update that is posted as a
 * SOAP body of its own: like Workday_Account_for_Worker_Add, a holder whose XML is exactly that of
 * the wrapped request type, or nothing.
 */
public class Workday_Account_for_Worker_Update implements WorkdayAccountsXMLRequest {

    protected Workday_Account_for_Worker_UpdateType localWorkday_Account_for_Worker_Update;

    public void setWorkday_Account_for_Worker_Update(Workday_Account_for_Worker_UpdateType param) {
        this.localWorkday_Account_for_Worker_Update = param;
    }

    @Override
    public String toXML() {
        return localWorkday_Account_for_Worker_Update != null ? localWorkday_Account_for_Worker_Update.toXML() : "";
    }
}
