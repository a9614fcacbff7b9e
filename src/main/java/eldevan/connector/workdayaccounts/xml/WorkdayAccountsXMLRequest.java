package eldevan.connector.workdayaccounts.xml;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

/**
 * A request bean of the Workday Accounts connector: it writes itself as request XML with toXML(),
 * the same contract as the Workday connector's request beans, so it is that type under this
 * package's name (Workday_Account_for_Worker_DataType, for one, implements WorkdayXMLRequest
 * directly and is written inside the beans here).
 */
public interface WorkdayAccountsXMLRequest extends WorkdayXMLRequest {
}
