/*
 * Collects the connector's shared string keys, attribute names, XPath expressions, SOAP action
 * URIs and two compiled regex patterns as static constants, and the private constructor keeps the
 * class from being instantiated. The XPath strings use the prefixes ns1 and wd, which resolve only
 * if the evaluating namespace context binds them. Absolute paths pick out a response element.
 * Paths without a leading slash begin with a child step, so they only match when evaluated against
 * an element such as a Worker node.
 */
package eldevan.connector.workdayaccounts;

import java.util.regex.Pattern;

/*
 * class has workday accounts connector constants
 */

public class WorkdayAccountsConstant {

	/**
	 * Lookup keys are matched as exact strings, so their case must stay as written;
	 * "ServerTimeZone", for example, starts with a capital unlike its neighbours.
	 */
	public static final String URL = "url";
	
	public static final String TIME_OUT = "customTimeOut";

	public static final String PAST_TERMINATION_OFFSET = "pastTerminationOffset";
	public static final String WORKDAY_SERVER_TIMEZONE = "ServerTimeZone";
	public static final String USER_NAME = "user";
	public static final String PASSWORD = "password";
	/**
	 * Holds a literal value rather than a key name, unlike the entries around it.
	 */
	public static final String VERSION = "v32.1";
	public static final String PAGE_SIZE = "pageSize";
	public static final String AGGRGATED_TERMINATED_WORKER_ACCOUNT = "aggregateTerminatedWorkersAccount";
	public static final String CONFIG_ORGANIZATION_ROLE_XPATH = "organizationRoleXpath";
	public static final String ATTRIBUTES_WITH_XPATH = "XpathAttributesMap";
	public static final String ATTR_ID = "ID";
	public static final String ATTR_FILENUMBER = "FILENUMBER";
	public static final String ATTR_WORKER_TYPE = "WORKER_TYPE";
	public static final String ATTR_ORGANIZATION_ROLES = "ORGANIZATION_ROLES";
	/**
	 * The ## belongs to the literal name, so it matches only with that exact two-character
	 * separator.
	 */
	public static final String ATTR_ORG_ROLE_ORG_NAME = "ORG_ROLE##ORG_NAME";
	public static final String ATTR_USER_BASED_SECURITY_GROUPS = "USER_BASED_SECURITY_GROUPS";

	public static final String ATTR_USERID = "USERID";
	public static final String ATTR_PASSWORD = "PASSWORD";
	public static final String ATTR_TOTAL_PAGES = "PAGES";
	public static final String ATTR_ACCOUNT_DISABLED = "ACCOUNT_DISABLED";
	public static final String ATTR_REQUIRE_NEW_PASSWORD_AT_NEXT_SIGN_IN = "REQUIRE_NEW_PASSWORD_AT_NEXT_SIGN_IN";
	public static final String ATTR_GENERATE_RANDOM_PASSWORD = "GENERATE_RANDOM_PASSWORD";
	public static final String ATTR_SESSION_TIMEOUT_MINUTES = "SESSION_TIMEOUT_MINUTES";
	public static final String ATTR_ONE_TIME_PASSCODE_EXEMPT = "ONE_TIME_PASSCODE_EXEMPT";
	public static final String ATTR_ONE_TIME_PASSCODE_GRACE_PERIOD_ENABLED = "ONE_TIME_PASSCODE_GRACE_PERIOD_ENABLED";
	public static final String ATTR_ONE_TIME_PASSCODE_GRACE_PERIOD_LOGIN_REMAINING_COUNT = "ONE_TIME_PASSCODE_GRACE_PERIOD_LOGIN_REMAINING_COUNT";
	public static final String ATTR_ACCOUNT_EXPIRATION_DATE = "ACCOUNT_EXPIRATION_DATE";
	public static final String ATTR_OPENID_IDENTIFIER = "OPENID_IDENTIFIER";
	public static final String ATTR_OPENID_INTERNAL_IDENTIFIER = "OPENID_INTERNAL_IDENTIFIER";
	public static final String ATTR_OPENID_CONNECT_INTERNAL_IDENTIFIER = "OPENID_CONNECT_INTERNAL_IDENTIFIER";
	public static final String ATTR_ENABLE_WORKBOX = "ENABLE_WORKBOX";
	public static final String ATTR_EXEMPT_FROM_DELEGATED_AUTHENTICATION = "EXEMPT_FROM_DELEGATED_AUTHENTICATION";
	public static final String ATTR_SUPERVISORY_ORG_REF_ID = "SUPERVISORY_ORG_REF_ID";
	public static final String ATTR_ALLOW_MIXED_LANGUAGE_TRANSACTIONS = "ALLOW_MIXED_LANGUAGE_TRANSACTIONS";
  /**
   * The trailing text() step yields the text node, so evaluation gives the page count as a string
   * rather than the element.
   */
  public static final String XPATH_GET_WORKDAY_ACCOUNTS_TOTAL_PAGES = "/ns1:Get_Workday_Account_Response/ns1:Response_Results/ns1:Total_Pages/text()";
	/**
	 * Starts with //, so the response element matches at any depth, and it uses the wd prefix
	 * where the accounts path uses ns1.
	 */
	public static final String XPATH_GET_ASSIGN_USER_BASED_SECURITY_GROUPS_TOTAL_PAGES = "//wd:Get_Assign_User-Based_Security_Group_Response/wd:Response_Results/wd:Total_Pages/text()";

	public static final String XPATH_GET_WORKDAY_ACCOUNTS_RESPONSE_DATA = "/ns1:Get_Workday_Account_Response/ns1:Response_Data";

	public static final String XPATH_GET_WORKDAY_WORKER = "/ns1:Get_Workers_Response/ns1:Response_Data/ns1:Worker";
	/**
	 * The | union returns ID nodes of either type in document order, so a reference carrying both
	 * an employee ID and a contingent worker ID yields two nodes.
	 */
	public static final String XPATH_WORKDAY_WORKER_ID = "ns1:Worker_Reference/ns1:ID[@ns1:type='Employee_ID']"
			+ " | ns1:Worker_Reference/ns1:ID[@ns1:type='Contingent_Worker_ID']";
	public static final String XPATH_WORKDAY_ORGANIZATION_ROLES = "ns1:Worker_Data/ns1:Role_Data/ns1:Organization_Role_Data/ns1:Organization_Role/ns1:Organization_Role_Reference/ns1:ID[@ns1:type='Organization_Role_ID']";
    /**
     * The two branches differ only in 'SUPERVISORY' versus 'Supervisory'; XPath string equality is
     * case sensitive, so the union is what lets either spelling match.
     */
    public static final String XPATH_WORKDAY_SUPERVISORY_ORG_REF_ROLE = "ns1:Worker_Data/ns1:Organization_Data/ns1:Worker_Organization_Data[ns1:Organization_Data[ns1:Organization_Type_Reference[ns1:ID[@ns1:type='Organization_Type_ID']='SUPERVISORY']]]/ns1:Organization_Reference/ns1:ID[@ns1:type='Organization_Reference_ID']"
            + " | ns1:Worker_Data/ns1:Organization_Data/ns1:Worker_Organization_Data[ns1:Organization_Data[ns1:Organization_Type_Reference[ns1:ID[@ns1:type='Organization_Type_ID']='Supervisory']]]/ns1:Organization_Reference/ns1:ID[@ns1:type='Organization_Reference_ID']";
    /**
     * Selects the Active element itself, not its text(), so callers read the value from the node.
     */
    public static final String XPATH_WORKDAY_WORKER_IS_ACTIVE = "ns1:Worker_Data/ns1:Employment_Data/ns1:Worker_Status_Data/ns1:Active";
	public static final String XPATH_WORKDAY_WORKER_USER_NAME = "wd:Workday_Account_Reference/wd:ID[@wd:type='WorkdayUserName']";
	/**
	 * This path uses the plural Groups and pairs with the plural root path, while the singular
	 * variant below pairs with the singular root.
	 */
	public static final String XPATH_WORKDAY_WORKER_USER_BASED_SECURITY_GROUPS = "wd:Assign_User-Based_Security_Groups_Data/wd:User-Based_Security_Group_Reference/wd:ID[@wd:type='Tenant_Security_Group_ID']";
	public static final String XPATH_WORKDAY_WORKER_USER_BASED_SECURITY_GROUP =
    "wd:Assign_User-Based_Security_Group_Data/wd:User-Based_Security_Group_Reference/wd:ID[@wd:type='Tenant_Security_Group_ID']";

    /**
     * Both root paths begin with //, so they find the response element anywhere in the document.
     */
    public static final String XPATH_WORKDAY_ROOT_PATH_WORKER_USER_BASED_SECURITY_GROUPS = "//wd:Get_Assign_User-Based_Security_Groups_Response/wd:Response_Data/wd:Assign_User-Based_Security_Groups";
    public static final String XPATH_WORKDAY_ROOT_PATH_WORKER_USER_BASED_SECURITY_GROUP =
    "//wd:Get_Assign_User-Based_Security_Group_Response/wd:Response_Data/wd:Assign_User-Based_Security_Group";

  /**
     * Namespace of workday related objects
     */
	public static final String URN_COM_WORKDAY_BSVC = "urn:com.workday/bsvc";

	/**
	 * Concatenation gives
	 * "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_Workday_AccountInput", and the
	 * update URI below follows the same pattern.
	 */
	public static final String URN_HUMAN_RESOURCES_PORT_GET_WORKDAY_ACCOUNTS_INPUT = URN_COM_WORKDAY_BSVC + "/Human_Resources:Human_ResourcesPort:Get_Workday_AccountInput";
	public static final String GET_WORKDAY_ACCOUNTS = "get_Workday_Account";
	public static final String EMPLOYEE_ID = "Employee_ID";
	public static final String CONTINGENT_WORKER_ID = "Contingent_Worker_ID";
	public static final String EMPLOYEE_IDS = "EmployeeIDs";
	public static final String CONTINGENT_WORKER_IDS = "ContingentWorkerIDs";

	public static final String URN_HUMAN_RESOURCES_PORT_UPDATE_WORKDAY_ACCOUNTS_INPUT = URN_COM_WORKDAY_BSVC + "/Human_Resources:Human_ResourcesPort:Update_Workday_AccountInput";
	public static final String UPDATE_WORKDAY_ACCOUNTS = "update_Workday_Account";
	public static final String WORKDAY_WD_EMPLID= "WD-EMPLID";
	public static final String WORKER_TYPE_EMPLOYEE = "Employee";
    public static final String WORKDAY_WORKER_ID = "WORKER_ID";
	public static final String WORKER_TYPE_CONTINGENT_WORKER = "Contingent_Worker";

	/**
	 * These hold the same values as WORKER_TYPE_EMPLOYEE and WORKER_TYPE_CONTINGENT_WORKER, so
	 * string comparisons treat either constant alike.
	 */
	public static final String EMPLOYEE = "Employee";
	public static final String CONTINGENT_WORKER = "Contingent_Worker";
	public static final String ORGANIZATION_REFERENCE_ID = "Organization_Reference_ID";
	public static final String ORGANIZATION_REFERENCE_ID_ITEM = "Organization_Reference_ID_Item";

	public static final String ORGANIZATION_ROLE_ID = "Organization_Role_ID";
	public static final String ROLE_ITEMS = "Role_Items";

	public static final String SYS_USER_ID = "System_User_ID";
	public static final String OBJECT_TYPE_ACCOUNT = "account";
	public static final String ENUM_TENANT_SECURITY_GROUP_ID= "Tenant_Security_Group_ID";
	/**
	 * Both patterns match raw response text and capture one or more digits in group 1. For
	 * example, "<ns1:Total_Pages>12</ns1:Total_Pages>" gives "12". A different prefix or
	 * whitespace inside the tags stops the match.
	 */
	public static final Pattern TOTAL_PAGES_REGEX = Pattern.compile("<ns1:Total_Pages>(\\d+)</ns1:Total_Pages>", Pattern.DOTALL);
	public static final Pattern PAGE_RESULT_REGEX = Pattern.compile("<ns1:Page_Results>(\\d+)</ns1:Page_Results>", Pattern.DOTALL);

	/**
	 * The spaces at their ends let EXCEPTION_WHILE_PERFORMING + operation +
	 * OPERATION_FOR_WORKDAY_ACCOUNT read as "Exception while performing update operation for
	 * workday account: ", followed by the account.
	 */
	public static final String EXCEPTION_WHILE_PERFORMING = "Exception while performing ";
	public static final String OPERATION_FOR_WORKDAY_ACCOUNT = " operation for workday account: ";

	/**
	 * Private so the constants are reached only through the class name.
	 */
	private WorkdayAccountsConstant() {
	}

}
