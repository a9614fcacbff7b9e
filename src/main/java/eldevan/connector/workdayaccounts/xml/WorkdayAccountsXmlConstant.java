/*
 * Holds the text fragments from which SOAP requests for worker account adds and updates are built
 * by string concatenation. Each constant ending in PREFIX opens an element and its SUFFIX partner
 * closes it, so callers must append suffixes in the reverse order of their prefixes: envelope,
 * header, common header, then body and the add or update element. Constants containing {0} are
 * MessageFormat patterns, filled as User_LanguageReferenceEnumeration.toXML does with TYPE.
 */
package eldevan.connector.workdayaccounts.xml;

public class WorkdayAccountsXmlConstant {
	
	/**
	 * Every fragment except TYPE and SYSTEM_ID_ZERO ends in CRLF, so the assembled request has one
	 * element per line.
	 */
	public static final String REQUEST_ENVELOPE_PREFIX = "<soapenv:Envelope>\r\n";
    public static final String REQUEST_HEADER_PREFIX = "<soapenv:Header>\r\n";
    public static final String REQUEST_COMMON_HEADER_PREFIX = "<bsvc:Workday_Common_Header>\r\n";
    /**
     * MessageFormat.format puts the argument's text between the tags, so passing "true" gives a
     * line with true as the element body.
     */
    public static final String INCLUDE_REFERENCE_DESCRITORS_IN_RESPONSE = "<bsvc:Include_Reference_Descriptors_In_Response>{0}</bsvc:Include_Reference_Descriptors_In_Response>\r\n";
    public static final String REQUEST_COMMON_HEADER_SUFFIX = "</bsvc:Workday_Common_Header>\r\n";
    public static final String REQUEST_HEADER_SUFFIX = "</soapenv:Header>\r\n";
    public static final String REQUEST_BODY_PREFIX = "<soapenv:Body>\r\n";
    /**
     * The escaped quotes keep the version attribute quoted after formatting;
     * UPDATE_WORKER_ACCOUNT_PREFIX follows the same pattern.
     */
    public static final String ADD_WORKERS_PREFIX = "<bsvc:Workday_Account_for_Worker_Add bsvc:version=\"{0}\">\r\n";
    public static final String UPDATE_WORKER_ACCOUNT_PREFIX="<bsvc:Workday_Account_for_Worker_Update bsvc:version=\"{0}\">\r\n";
    /**
     * The reference wrappers are separate prefix and suffix strings, so any nesting, such as an
     * employee reference inside a worker reference, depends on the order in which the caller
     * appends them.
     */
    public static final String WORKER_REFERENCE_PREFIX = "<bsvc:Worker_Reference>\r\n";
    public static final String EMPLOYEE_REFERENCE_PREFIX = "<bsvc:Employee_Reference>\r\n";
    public static final String INTEGRATION_ID_REFERENCE_PREFIX = "<bsvc:Integration_ID_Reference>\r\n";
    public static final String INTEGRATION_ID_REFERENCE_SUFFIX = "</bsvc:Integration_ID_Reference>\r\n";
    public static final String EMPLOYEE_REFERENCE_SUFFIX = "</bsvc:Employee_Reference>\r\n";
    public static final String CONTINGENT_WORKER_REFERENCE_PREFIX = "<bsvc:Contingent_Worker_Reference>\r\n";
    public static final String CONTINGENT_WORKER_REFERENCE_SUFFIX = "</bsvc:Contingent_Worker_Reference>\r\n";
    public static final String WORKER_REFERENCE_SUFFIX = "</bsvc:Worker_Reference>\r\n";
    public static final String NON_WORKER_REFERENCE_PREFIX = "<bsvc:Non_Worker_Reference>\r\n";
    public static final String NON_WORKER_REFERENCE_SUFFIX = "</bsvc:Non_Worker_Reference>\r\n";
    /**
     * The one-line elements below are meant to sit between WORKER_DATA_PREFIX and
     * WORKER_DATA_SUFFIX, and each is formatted with a single argument.
     */
    public static final String WORKER_DATA_PREFIX = "<bsvc:Workday_Account_for_Worker_Data>\r\n";
    public static final String USER_NAME = "<bsvc:User_Name>{0}</bsvc:User_Name>\r\n";
    public static final String PASSWORD = "<bsvc:Password>{0}</bsvc:Password>\r\n";
    public static final String GENERATE_RANDOM_PASSWORD = "<bsvc:Generate_Random_Password>{0}</bsvc:Generate_Random_Password>\r\n";
    public static final String REQUIRE_NEW_PASSWORD_AT_NEXT_SIGN_IN = "<bsvc:Require_New_Password_at_Next_Sign_In>{0}</bsvc:Require_New_Password_at_Next_Sign_In>\r\n";
    public static final String ONE_TIME_PASSCODE_EXEMPT = "<bsvc:One-Time_Passcode_Exempt>{0}</bsvc:One-Time_Passcode_Exempt>\r\n";
    public static final String ONE_TIME_PASSCODE_GRACE_PERIOD_LOGIN_REMAINING_COUNT = "<bsvc:One-Time_Passcode_Grace_Period_Login_Remaining_Count>{0}</bsvc:One-Time_Passcode_Grace_Period_Login_Remaining_Count>\r\n";
    public static final String ONE_TIME_PASSCODE_GRACE_PERIOD_ENABLED = "<bsvc:One-Time_Passcode_Grace_Period_Enabled>{0}</bsvc:One-Time_Passcode_Grace_Period_Enabled>\r\n";
    public static final String ACCOUNT_DISABLED = "<bsvc:Account_Disabled>{0}</bsvc:Account_Disabled>\r\n";
    public static final String ACCOUNT_EXPIRATION_DATE ="<bsvc:Account_Expiration_Date>{0}</bsvc:Account_Expiration_Date>\r\n";
    public static final String OPENID_IDENTIFIER="<bsvc:OpenID_Identifier>{0}</bsvc:OpenID_Identifier>\r\n";
    public static final String OPENID_INTERNAL_IDENTIFIER = "<bsvc:OpenID_Internal_Identifier>{0}</bsvc:OpenID_Internal_Identifier>\r\n";
    public static final String OPENID_CONNECT_INTERNAL_IDENTIFIER = "<bsvc:OpenID_Connect_Internal_Identifier>{0}</bsvc:OpenID_Connect_Internal_Identifier>\r\n";
    /**
     * A Number passed to MessageFormat is formatted with the default locale's number format, so
     * 1500 can come out as 1,500; passing a String keeps the value unchanged.
     */
    public static final String SESSION_TIMEOUT_MINUTES = "<bsvc:Session_Timeout_Minutes>{0}</bsvc:Session_Timeout_Minutes>\r\n";
    public static final String EXEMPT_FROM_DELEGATED_AUTHENTICATION="<bsvc:Exempt_from_Delegated_Authentication>{0}</bsvc:Exempt_from_Delegated_Authentication>\r\n";
    public static final String WORKER_DATA_SUFFIX="</bsvc:Workday_Account_for_Worker_Data>\r\n";
    public static final String ADD_WORKERS_SUFFIX="</bsvc:Workday_Account_for_Worker_Add>\r\n";
    public static final String UPDATE_WORKER_ACCOUNT_SUFFIX="</bsvc:Workday_Account_for_Worker_Update>\r\n";
    public static final String REQUEST_BODY_SUFFIX = "</soapenv:Body>\r\n";
    public static final String REQUEST_ENVELOPE_SUFFIX = "</soapenv:Envelope>\r\n";
    /**
     * Closes an opening tag whose attributes were appended separately.
     */
    public static final String CLOSING_TAG = ">\r\n";
    /**
     * TYPE and ID are two halves of one element. TYPE leaves the tag open with no line break, and
     * ID supplies the value and the closing tag, so formatting TYPE with "Employee_ID" and then ID
     * with "21001" gives <bsvc:ID bsvc:type="Employee_ID">21001</bsvc:ID>.
     */
    public static final String TYPE = "<bsvc:ID bsvc:type=\"{0}\">";
    public static final String ID = "{0}</bsvc:ID>\r\n";
    /**
     * SYSTEM_ID_ZERO and SYSTEM_ID_ONE pair up in the same way as TYPE and ID, but set a System_ID
     * attribute.
     */
    public static final String SYSTEM_ID_ZERO = "<bsvc:ID bsvc:System_ID=\"{0}\">";
    public static final String SYSTEM_ID_ONE = "{0}</bsvc:ID>\r\n";

    /**
     * Every member is static, so no instance is needed to use these constants.
     */
    public WorkdayAccountsXmlConstant() {
    }

}
