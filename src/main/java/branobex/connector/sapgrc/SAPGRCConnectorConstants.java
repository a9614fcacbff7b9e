/*
 * Holds the fixed strings the SAP GRC connector shares: SOAP 1.1 request templates with numbered
 * placeholders, configuration keys, table and column names, XPath expressions for reading
 * responses, and request, role and status codes. Every member is a public static final constant,
 * so the class keeps no state and needs no instance. The access request templates are fragments
 * that form one document only when joined in order: the header first, then request header data,
 * the line items, the user info block and finally the end tag. The smaller envelopes are complete
 * and only need their placeholders filled.
 */
package branobex.connector.sapgrc;

public class SAPGRCConnectorConstants {
	
	

	/**
	 * Every slot, including both Email elements, uses the same {0} marker, so filling by index
	 * puts one value into every field, while RequestReason and Bproc stay fixed text.
	 */
	public static final String TEST_CONN_REQUEST_XML_ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
			+ "xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\">"
			+ "<soapenv:Header/><soapenv:Body><urn:GracIdmUsrAccsReqServices>"
			+ "<RequestHeaderData><Reqtype>{0}</Reqtype><Priority>{0}</Priority><ReqInitSystem>{0}</ReqInitSystem>"
			+ "<Requestorid>{0}</Requestorid><Email>{0}</Email>"
			+ "<RequestReason>Testing from Connector</RequestReason><Bproc>Basis</Bproc></RequestHeaderData>"
			+ "<RequestedLineItem><item><ItemName>{0}</ItemName><Connector>{0}</Connector><ProvItemType>{0}</ProvItemType><ProvAction>{0}</ProvAction>"
			+ "<RoleType>{0}</RoleType></item></RequestedLineItem><UserInfo><item><Userid>{0}</Userid>"
			+ "<Fname>{0}</Fname><Lname>{0}</Lname><Email>{0}</Email></item></UserInfo>"
			+ "</urn:GracIdmUsrAccsReqServices></soapenv:Body> "
			+ "</soapenv:Envelope>";
	/**
	 * Complete envelope whose only slot, {0}, is the RoleType sent to the role search service.
	 */
	public static final String ROLE_AGGREGATION_XML_ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
			+ "xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\"><soapenv:Header/><soapenv:Body>"
			+ "<urn:GracIdmRoleSearchServices><RoleType>{0}</RoleType></urn:GracIdmRoleSearchServices>"
			+ "</soapenv:Body> </soapenv:Envelope>";
	/**
	 * Two slots: {0} fills Landscape and {1} fills ObjectName. Swapping the arguments would put
	 * the role name in the landscape field.
	 */
	public static final String ROLE_DETAILS_XML_ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
			+ "xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\"><soapenv:Header/>"
			+ "<soapenv:Body><urn:GracIdmRoleDetails>" + " <Landscape>{0}</Landscape>" + " <ObjectName>{1}</ObjectName>"
			+ "</urn:GracIdmRoleDetails></soapenv:Body> </soapenv:Envelope>";
	/**
	 * Asks the same role search service as the aggregation envelope, but by RoleName ({0}) and
	 * System ({1}) instead of RoleType.
	 */
	public static final String SINLE_ROLE_XML_ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
			+ "xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\"><soapenv:Header/><soapenv:Body>"
			+ "<urn:GracIdmRoleSearchServices><RoleName>{0}</RoleName><System>{1}</System></urn:GracIdmRoleSearchServices>"
			+ "</soapenv:Body> </soapenv:Envelope>";
	/**
	 * The envelope namespace used by every template here is the SOAP 1.1 one, and SOAP 1.1
	 * messages are sent with this content type.
	 */
	public static final String HEADER_VALUE_CONTENT_TYPE_TEXT_XML = "text/xml";
	public static final String EMPTY = "";
	/**
	 * Configuration keys, not values: each string names an entry whose value is looked up
	 * elsewhere.
	 */
	public static final String CONFIG_USER = "user";
	public static final String CONFIG_PASSWORD = "password";
	public static final String GRC_APP_USER_ACCESS_URL = "grc_user_access_url";
	public static final String GRC_APP_REQUEST_DETAILS_URL = "grc_request_detail_url";
	public static final String GRC_APP_ROLE_SEARCH_URL = "grc_search_roles";
	public static final Object GRC_APP_ROLE_DETAILS_URL = "grc_role_details";
	public static final String GRC_ACCESS_MANAGEMENT = "Access Management";
	public static final String CONFIG_MODE = "integrationMode";
	public static final String GRC_APP_USERID = "grc_user_id";
	public static final String GRC_APP_PASSWORD = "grc_password";

	/**
	 * XPath expressions. The leading // matches the element at any depth of the response, so the
	 * path works whatever wraps it.
	 */
	public static final String ROOT_PATH = "//MsgReturn";
	public static final String ROOT_ROLE_PATH = "//RolesList/item";
	public static final String ROOT_DETAILS_PATH = "//ObjectAttributes";

	/**
	 * Display names for user attributes. The GRC_TABLE_FIELD_ group below holds upper-case column
	 * names with similar meanings, which are separate strings and must be kept in step by hand.
	 */
	public static final String GRC_SCHEMA_ATTR_USER_ID = "User ID";
	public static final String GRC_SCHEMA_ATTR_FIRST_NAME = "First Name";
	public static final String GRC_SCHEMA_ATTR_LAST_NAME = "Last Name";
	public static final String GRC_SCHEMA_ATTR_MANAGER_ID = "Manager ID";
	public static final String GRC_SCHEMA_ATTR_DEPARTMENT = "Department";
	public static final String GRC_SCHEMA_ATTR_USER_GROUP = "User Group";
	public static final String GRC_SCHEMA_ATTR_VALID_TO = "Valid To";
	public static final String GRC_SCHEMA_ATTR_VALID_FROM = "Valid From";
	public static final String GRC_SCHEMA_ATTR_USER_STATUS = "Status";
	public static final String GRC_SCHEMA_ATTR_USER_SYSTEM = "System";
	public static final String GRC_SCHEMA_ATTR_USER_ROLES = "Roles";
	public static final String GRC_SCHEMA_ATTR_USER_TYPE = "User Type";
	public static final String GRC_SCHEMA_ATTR_USER_EMAIL = "Email";
	public static final String GRC_SCHEMA_ATTR_USER_PHONE = "Phone";

	public static final String GRC_TABLE_FIELD_USER_ID = "USER_ID";
	public static final String GRC_TABLE_FIELD_FIRST_NAME = "FIRST_NAME";
	public static final String GRC_TABLE_FIELD_LAST_NAME = "LAST_NAME";
	public static final String GRC_TABLE_FIELD_MANAGER_ID = "MANAGER_ID";
	public static final String GRC_TABLE_FIELD_DEPARTMENT = "DEPARTMENT";
	public static final String GRC_TABLE_FIELD_USER_GROUP = "USER_GROUP";
	public static final String GRC_TABLE_FIELD_VALID_TO = "VALID_TO";
	public static final String GRC_TABLE_FIELD_VALID_FROM = "VALID_FROM";
	public static final String GRC_TABLE_FIELD_USER_STATUS_INACTIVE = "INACTIVE";
	public static final String GRC_TABLE_FIELD_USER_SYSTEM = "CONNECTOR";
	public static final String GRC_TABLE_FIELD_ROLE_ID = "ROLE_ID";
	public static final String GRC_TABLE_FIELD_USER_TYPE = "USER_TYPE";
	public static final String GRC_TABLE_FIELD_USER_PHONE = "PHONE";
	public static final String GRC_TABLE_FIELD_USER_EMAIL = "EMAIL";
	public static final String GRC_TABLE_FIELD_USER_PROFILE = "PROFILE";
	public static final String GRC_TABLE_FIELD_BUSINESS_ROLE_ID = "BUS_ROLEID";
	public static final String GRC_TABLE_FIELD_ROLENAME = "ROLE_NAME";
	public static final String GRCROLE_TABLE_FIELD_ROLEID = "ROLEID";
	public static final String GRCROLE_TABLE_FIELD_ROLETYPE = "ROLE_TYPE";
	public static final String GRC_TABLE_FIELD_AC_REF_ROLE_ID = "AC_REF_ROLE_ID";
	public static final String GRC_TABLE_FIELD_COMP_ROLEID = "COMP_ROLEID";
	public static final String GRCROLE_TABLE_FIELD_CHILD_ROLEID = "CHILD_ROLEID";
	public static final String GRCROLE_TABLE_FIELD_ROLEID1 = "ROLEID1";
	public static final String GRCROLE_TABLE_FIELD_ROLEID2 = "ROLEID2";
	public static final String GRC_TABLE_FIELD_CONNECTORGRP = "CONNECTOR_GRP";
	public static final String GRCROLE_TABLE_FIELD_RELAT_TYPE = "RELAT_TYPE";

	/**
	 * Two-letter relation codes, each a B followed by the kind of the related role: B, P or O.
	 */
	public static final String BUSINESS_TO_BUSINESS_RELATION = "BB";
	public static final String BUSINESS_TO_PROFILE_RELATION = "BP";
	public static final String BUSINESS_TO_OTHER_RELATION = "BO";

	public static final String GRC_TABLE_GRACUSER = "GRACUSER";
	public static final String GRC_TABLE_GRACUSERROLE = "GRACUSERROLE";
	public static final String GRC_TABLE_GRACUSERPROFILE = "GRACUSERPROFILE";
	public static final String GRC_TABLE_GRACUSERCONN = "GRACUSERCONN";
	public static final String GRC_TABLE_GRACRLCOMPRL = "GRACRLCOMPRL";
	public static final String GRC_TABLE_GRACRLCUARELAT = "GRACRLCUARELAT";
	public static final String GRC_TABLE_GRACROLERELAT = "GRACROLERELAT";

	/**
	 * The plain "$" is for building or searching text. "\\$" in source is the regex \$, which
	 * matches a literal dollar sign. For example, "A$B" split on "\\$" gives "A" and "B", while
	 * the unescaped "$" is an end-of-input anchor and leaves "A$B" whole.
	 */
	public static final String GRC_RFC_DELIMITER = "/";
	public static final String GRC_ROLE_DELIMITER = ":";
	public static final String GRC_TECHNICAL_ROLE_DELIMITER = "$";
	public static final String GRC_TECHNICAL_ROLE_SEPERATOR = "\\$";
	public static final String GRC_RFC_DATA = "DATA";

	/**
	 * Opens Envelope, Body and GracIdmUsrAccsReqServices without closing them; CREATE_XML_END_TAG
	 * closes all three, so each request must use both.
	 */
	public static final String CREATE_XML_HEADER = "<soapenv:Envelope xmlns:soapenv=\""
			+ "http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\""
			+ "urn:sap-com:document:sap:soap:functions:mc-style\"><soapenv:Header/>"
			+ "<soapenv:Body><urn:GracIdmUsrAccsReqServices>";

	public static final String CREATE_XML_END_TAG = "</urn:GracIdmUsrAccsReqServices></soapenv:Body>"
			+ " </soapenv:Envelope>";

	/**
	 * Priority is fixed at 006. The six slots run {0} request type (such as CREATE_REQUEST_ID
	 * "001"), {1} initiating system, {2} requestor, {3} email, {4} reason and {5} business
	 * process.
	 */
	public static final String CREATE_REQUEST_HEDER_DATA = "<RequestHeaderData>" + "  <Reqtype>{0}</Reqtype>"
			+ "  <Priority>006</Priority>" + "  <ReqInitSystem>{1}</ReqInitSystem>" + "  <Requestorid>{2}</Requestorid>"
			+ "  <Email>{3}</Email>" + "  <RequestReason>{4}</RequestReason>" + "  <Bproc>{5}</Bproc>"
			+ " </RequestHeaderData>";

	/**
	 * A finished RequestedLineItem block holding one item. {0} fills both ItemName and Connector,
	 * so the item name and the connector are always the same value.
	 */
	public static final String CREATE_REQUEST_LINE_ITEM = "<RequestedLineItem>" + "  <item>" + "   <ItemName>{0}</ItemName>"
			+ "   <Connector>{0}</Connector>" + "   <ProvItemType>{1}</ProvItemType>"
			+ "   <ValidFrom>{2}</ValidFrom>" + "   <ValidTo>{3}</ValidTo>"
			+ "   <ProvAction>{4}</ProvAction>" + "  </item>" + " </RequestedLineItem>";
	/**
	 * Same item as above but without the RequestedLineItem wrapper, so several can be placed
	 * between CREATE_REQUEST_LINE_ITEM_START_TAG and CREATE_REQUEST_LINE_ITEM_END_TAG.
	 */
	public static final String CREATE_REQUEST_SYSTEM_LINE_ITEM = "<item>" + "   <ItemName>{0}</ItemName>"
			+ "   <Connector>{0}</Connector>" + "   <ProvItemType>{1}</ProvItemType>"
			+ "   <ValidFrom>{2}</ValidFrom>" + "   <ValidTo>{3}</ValidTo>"
			+ "   <ProvAction>{4}</ProvAction>" + "  </item>";
	public static final String CREATE_REQUEST_LINE_ITEM_START_TAG = "<RequestedLineItem>";

	/**
	 * Bare item with seven separate slots. Unlike the system item, ItemName ({0}) and Connector
	 * ({1}) differ, and RoleType ({6}) is added after ProvAction ({5}).
	 */
	public static final String CREATE_REQUEST_ROLE_LINE_ITEM = "<item>" + "   <ItemName>{0}</ItemName>"
			+ "   <Connector>{1}</Connector>" + "   <ProvItemType>{2}</ProvItemType>"
			+ "   <ValidFrom>{3}</ValidFrom>" + "   <ValidTo>{4}</ValidTo>"
			+ "   <ProvAction>{5}</ProvAction>" + "   <RoleType>{6}</RoleType>" + "  </item>";
	public static final String CREATE_REQUEST_LINE_ITEM_END_TAG = "</RequestedLineItem>";
	/**
	 * Opens UserInfo and one item. The user fields go in between as XML_ATTRIBUTE_TAG entries
	 * before CREATE_USER_INFO_SUFFIX closes both.
	 */
	public static final String CREATE_USER_INFO_PREFIX = "<UserInfo>" + "  <item>";
	/**
	 * {0} is written twice so the opening and closing tag names always match. For example, "Fname"
	 * with "abc" yields <Fname>abc</Fname>.
	 */
	public static final String XML_ATTRIBUTE_TAG = "<{0}>{1}</{0}>";
	public static final String CREATE_USER_INFO_SUFFIX = "</item>" + " </UserInfo>";
	/**
	 * Complete envelope that asks for the details of one request; {0} is the request number.
	 */
	public static final String REQ_DETAILS_XML_ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\""
			+ "http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\""
			+ "urn:sap-com:document:sap:soap:functions:mc-style\"><soapenv:Header/>"
			+ "<soapenv:Body><urn:GracIdmReqDetailsServices><RequestNumber>{0}</RequestNumber></urn:GracIdmReqDetailsServices>"
			+ "</soapenv:Body> </soapenv:Envelope>";

	/**
	 * {0} and {1} fill the two blanks. For example, "Create" and "X" give "Create user request
	 * from X".
	 */
	public static final String REQUEST_REASON_TEXT = "{0} user request from {1}";

	public static final String REQUEST_ID = "requestId";
	public static final String REQUEST_INITIATION_SYSTEM = "ReqInitSystem";
	public static final String REQUESTOR_ID = "Requestorid";
	public static final String REQUEST_REASON = "RequestReason";
	public static final String BUSINESS_PROCESS = "Bproc";
	/**
	 * Three-digit request type codes in the same form as the Reqtype field of the request header.
	 */
	public static final String CREATE_REQUEST_ID = "001";
	public static final String MODIFY_REQUEST_ID = "002";
	public static final String DISABLE_REQUEST_TYPE_ID = "004";
	public static final String ENABLE_REQUEST_TYPE_ID = "005";
	public static final String PROV_REQ_ID_ROLE_NAME = "roleName";
	public static final String PROV_REQ_ID_ROLE_SYSTEM = "roleSystem";
	/**
	 * Element names used inside the UserInfo item, in the spelling the service expects, such as
	 * Telnumber for the phone.
	 */
	public static final String API_FIELD_FIRST_NAME = "Fname";
	public static final String API_FIELD_LAST_NAME = "Lname";
	public static final String API_FIELD_EMAIL = "Email";
	public static final String API_FIELD_PHONE = "Telnumber";
	public static final String API_FIELD_USER_ID = "Userid";
	public static final String API_FIELD_VALID_TO = "ValidTo";
	public static final String API_FIELD_VALID_FROM = "ValidFrom";
	public static final String API_FIELD_DEPARTMENT = "Department";
	public static final String API_FIELD_USER_TYPE = "UserType";
	public static final String API_FIELD_USER_GROUP = "UserGroup";

	public static final String API_FIELD_USER_MANAGER = "Manager";
	/**
	 * Read once when the class loads, so it holds the line separator of the platform running the
	 * code, "\n" on Unix-like systems and "\r\n" on Windows.
	 */
	public static final String LINE_SEPERATOR = System.lineSeparator();
	public static final String REQ_STATUS_OK = "OK";
	public static final String REQ_STATUS_PARTIAL_OK = "PARTIAL_OK";
	public static final String MESSAGE_TYPE_ERROR = "ERROR";
	public static final String API_FIELD_ITEM_DESCR = "ItemDesc";
	public static final String API_FIELD_ITEM_CONNECTOR = "Connector";
	public static final String ERROR_NOT_AUTHORIZED = "NOT_AUTHORIZED";

	/**
	 * The three MsgReturn paths read the parts of a reply's message block; MESSAGE_NO_MAPPING
	 * reads MsgNo.
	 */
	public static final String MESSAGE_TYPE_MAPPING = "//MsgReturn/MsgType";
	public static final String MESSAGE_STATEMENT_MAPPING = "//MsgReturn/MsgStatement";
	public static final String MESSAGE_NO_MAPPING = "//MsgReturn/MsgNo";
	public static final String REQUEST_NO_MAPPING = "//RequestNo";
	public static final String REQUEST_STATUS_MAPPING = "//RequestDetails/RequestStatus";
	/**
	 * XPath positions count from 1, so item[1] selects the first UserInfo item and ignores any
	 * later ones.
	 */
	public static final String REQUEST_USER_ID_MAPPING = "//RequestDetails/UserInfo/item[1]/Userid";
	/**
	 * The trailing * selects every child element of RequestedItems, whatever its name.
	 */
	public static final String REQUESTDETAILS_REQUESTEDITEMS_MAPPING = "//RequestDetails/RequestedItems/*";

	/**
	 * Short keys whose names match, one for one, the first five XPath constants above: type,
	 * statement, number, request number and request status.
	 */
	public static final String MESSAGE_TYPE_KEY = "msgType";
	public static final String MESSAGE_STATEMENT_KEY = "msgStatement";
	public static final String MESSAGE_NO_KEY = "msgNo";
	public static final String REQ_NO_KEY = "reqNo";
	public static final String REQ_STATUS_KEY = "reqStatus";

	public static final String ROLE_TABLE = "GRACROLE";
	public static final String ROLE_CONN_TABLE = "GRACRLCONN";
	public static final String GRACPROFILE_TABLE = "GRACPROFILE";
	/**
	 * Padded with spaces on both sides so they can be placed straight between a column name and a
	 * value, as in "USER_ID" + EQUALS giving "USER_ID = ".
	 */
	public static final String EQUALS = " = ";
	public static final String ATTR_ROLES_TO_REMOVE = "RolesToRemove";
	public static final String ATTR_ROLE_NAME = "Role Name";
	public static final String ATTR_LANDSCAPE = "Landscape";
	public static final String ATTR_SYSTEM = "System";
	public static final String ATTR_ROLE_TYPE = "Role Type";
	public static final String ATTR_ROLE_DESC = "Role Desc";
	public static final String ATTR_ROLE_OWNER = "Role Owner";
	public static final String ATTR_ROLE_UUID = "Role UUID";
	public static final String ATTR_ROLE_TYPE_DESC = "Role Type Desc";
	public static final String ATTR_BUSINESS_PROCESS = "Business Process";
	public static final String ATTR_SUB_PROCESS = "Sub Process";
	public static final String ATTR_ROLE_STATUS = "Role Status";
	public static final String ATTR_REQUESTER_ID = "requesterId";
	public static final String ATTR_REQUESTER_EMAIL = "requesterEmail";
	public static final String GRC_BUSINESS_PROCESS = "businessProcess";

	/**
	 * Three-letter role type codes, in the form the RoleType element of the role templates
	 * carries.
	 */
	public static final String ROLE_TYPE_BUSINESS = "BUS";
	public static final String ROLE_TYPE_COMPOSITE = "COM";
	public static final String ROLE_TYPE_PROFILE = "PRF";
	public static final String ROLE_TYPE_PDPROF = "PDP";
	public static final String ROLE_UUID = "UUID";

	public static final String PARSE_ERROR = "error has occurred while parsing a dynamic entry";
	public static final String SYSTEM_ERROR = "Errors in Entity";
	public static final String SAPGRC = "SAPGRC";
	/**
	 * Eight digits in the yyyyMMdd layout given by SAP_DATE_FORMATTER, so a parser built from that
	 * pattern accepts it.
	 */
	public static final String DEFAULT_VALID_TO_DATE = "99991231";
	public static final String SAP_DATE_FORMATTER = "yyyyMMdd";
	public static final String VALIDITY_DATES = "ValidityDates";
	public static final String INCLAUSE = " IN ";
	public static final String DEBUG_PROFILE_FILTER = "debugProfileFilter";
	public static final String DUMMY_TC = "DUMMYTC";
	public static final String DEBUG_SKIP_BLANKAC_REF_ID_ROLEFLAG = "skipBlankAcRefIdRoles";
	public static final String ATTR_ASSOCIATED_CHILD_ROLES = "Associated Child Roles";
	public static final String PREFIX_BUS_CONNECTED_ROLE_PREFIX = "B-";
	public static final int GRC_RFC_CONDITIONSIZE = 100;
	public static final String GRC_ATTR_USER_STATUS_ACTIVE = "Active";
	public static final String GRC_ATTR_USER_STATUS_INACTIVE = "Inactive";
	public static final String API_TIMEOUT = "apiTimeout";
	/**
	 * Multiplied, the two give 60 × 1000 = 60000, one minute in milliseconds.
	 */
	public static final int ONE_THOUSAND_MILLISECONDS = 1000;
	public static final int SIXTY_SECONDS = 60;
	public static final String ROLE_TYPE_FILTER = "roleTypeFilter";
	/**
	 * With a comma as separator, a filter value such as "BUS,COM" splits into the two role type
	 * codes BUS and COM.
	 */
	public static final String ROLE_TYPE_SEPARATOR = ",";
	/**
	 * HTTP header name paired with the two-letter language code below.
	 */
	public static final String HEADER_TYPE_ACCEPT_LANGUAGE = "Accept-language";
	public static final String DEFAULT_LANGUAGE = "EN";
	
	
	
	

}
