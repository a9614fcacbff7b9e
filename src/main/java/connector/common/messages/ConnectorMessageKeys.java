/*
 * Declares string constants that name entries of localized error, suggestion and warning text.
 * They are grouped by connector under comment banners and by name prefixes such as CON_JDBC_,
 * SHAREPOINT_, ERR_MSG_DROPBOX_ or LDAP_ERROR_. Most values are the constant's own name in
 * lowercase, but a number keep mixed case, for example error_message_salesforce_invalid_clientID,
 * so a key can't always be rebuilt from its name. Many keys come in pairs whose values share one
 * stem and differ only in an error or suggestion word. The interface has fields and no methods, so
 * there is no state to share and no call order to keep.
 */
package connector.common.messages;

/**
 * This interface lists available message keys for localization of message
 * strings.
 *
 */
public interface ConnectorMessageKeys {

    /**
     * **************************** JDBC Connector **************************************
     */
    public static final String CON_JDBC_CONNECTION_FAILURE_ERROR = "con_jdbc_connection_failure_error";
    /**
     * Every field of an interface is implicitly public, static and final, and each one here is set
     * from a string literal, which makes it a compile-time constant. The compiler copies the text
     * into every class that names it, so a changed value reaches a caller only after that caller
     * is recompiled. The same property lets any of these names serve as a case label in a switch
     * on a String.
     */
    public static final String CON_JDBC_EXCEPTION_DEFAULT_ERROR = "con_jdbc_exception_default_error";
    /**
     * Error half of a pair with the next key. Both values share the stem
     * con_jdbc_invalidconfig_exception_missing_delta_table and differ only in the final error or
     * suggestion word; the extra spaces before the equals sign have no effect.
     */
    public static final String CON_JDBC_INVALIDCONFIG_EXCEPTION_MISSING_DELTA_TABLE_ERROR  = "con_jdbc_invalidconfig_exception_missing_delta_table_error";
    public static final String CON_JDBC_INVALIDCONFIG_EXCEPTION_MISSING_DELTA_TABLE_SUGGESTION  = "con_jdbc_invalidconfig_exception_missing_delta_table_suggestion";
    /**
     * Distinct from CON_CONF_SQLLOADER_EXCEPTION_ERROR two lines down: this value carries the
     * extra word default, so the two constants name two separate message entries and swapping one
     * for the other selects different text.
     */
    public static final String CON_CONF_SQLLOADER_EXCEPTION_DEFAULT_ERROR = "con_conf_sqlloader_exception_default_error";
    /**
     * The value writes the exception name as lowercase classnotfoundexception, while ORACLE, MSSQL
     * and SYBASE keys further down keep ClassNotFoundException in camel case inside their values,
     * so no single casing rule yields every class-not-found key.
     */
    public static final String CON_ITERATE_CONF_SQLLOADER_INVALIDCONFIG_CLASSNOTFOUNDEXCEPTION_SUGGESTION = "con_iterate_conf_sqlloader_invalidconfig_classnotfoundexception_suggestion";
    public static final String CON_CONF_SQLLOADER_EXCEPTION_ERROR = "con_conf_sqlloader_exception_error";
    /**
     * The four CON_TEST_CONF_SQLLOADER constants starting here all end in _SUGGESTION, and this
     * interface declares no con_test_conf_sqlloader key ending in _error with any of their stems.
     */
    public static final String CON_TEST_CONF_SQLLOADER_INVALID_DATAFILE_LOCATION_SUGGESTION = "con_test_conf_sqlloader_invalid_datafile_location_suggestion";
    /**
     * One key covers two stems joined by or, http_datafile_location and sql, instead of a separate
     * suggestion for each.
     */
    public static final String CON_TEST_CONF_SQLLOADER_INVALID_HTTP_DATAFILE_LOCATION_OR_SQL_SUGGESTION = "con_test_conf_sqlloader_invalid_http_datafile_location_or_sql_suggestion";
    public static final String CON_TEST_CONF_SQLLOADER_INVALID_SQL_QUERY_SUGGESTION = "con_test_conf_sqlloader_invalid_sql_query_suggestion";
    /**
     * Unlike the three SQLLOADER suggestions above it, this value inserts invalidconfig_exception
     * between sqlloader and the cause, so it does not share their con_test_conf_sqlloader_invalid_
     * prefix.
     */
    public static final String CON_TEST_CONF_SQLLOADER_INVALIDCONFIG_EXCEPTION_WRONG_USER_PASSWORD_SUGGESTION = "con_test_conf_sqlloader_invalidconfig_exception_wrong_user_password_suggestion";
    /**
     * First of three keys on one network stem: this error, the same error with _classnotfound
     * appended on the next line, and the matching suggestion after that, so the class-not-found
     * case has a message entry of its own.
     */
    public static final String CON_TEST_CONF_JDBC_INVALIDCONFIG_EXCEPTION_NETWORK_ERROR = "con_test_conf_jdbc_invalidconfig_exception_network_error";
    public static final String CON_TEST_CONF_JDBC_INVALIDCONFIG_EXCEPTION_NETWORK_ERROR_CLASSNOTFOUND = "con_test_conf_jdbc_invalidconfig_exception_network_error_classnotfound";
    public static final String CON_TEST_CONF_JDBC_INVALIDCONFIG_EXCEPTION_NETWORK_SUGGESTION = "con_test_conf_jdbc_invalidconfig_exception_network_suggestion";
    /**
     * This key and SUBQUERY_ERROR carry no connector word in name or value, unlike the CON_JDBC_
     * keys around them, so their values are the bare query_syntax_error and subquery_error.
     */
    public static final String QUERY_SYNTAX_ERROR = "query_syntax_error";
    public static final String SUBQUERY_ERROR = "subquery_error";
    /**
     * The value ends in error_suggestion, with error part of the stem; this interface declares no
     * con_iterate_conf_jdbc_data_merge_exception_error, only the descending and ascending merge
     * errors below.
     */
    public static final String CON_ITERATE_CONF_JDBC_DATA_MERGE_EXCEPTION_ERROR_SUGGESTION = "con_iterate_conf_jdbc_data_merge_exception_error_suggestion";
    
    /**
     * Same shape as the merge key above: a suggestion whose value ends in error_suggestion, with
     * no key ending in delta_exception_error anywhere in this interface.
     */
    public static final String CON_ITERATE_CONF_JDBC_DELTA_EXCEPTION_ERROR_SUGGESTION = "con_iterate_conf_jdbc_delta_exception_error_suggestion";
    /**
     * Descending and ascending merge failures differ by one word in both name and value, giving
     * one message entry per sort direction; the trailing spaces after the semicolon are ignored.
     */
    public static final String CON_ITERATE_CONF_JDBC_DATA_DESCENDING_MERGE_EXCEPTION_ERROR = "con_iterate_conf_jdbc_data_descending_merge_exception_error";   
    public static final String CON_ITERATE_CONF_JDBC_DATA_ASCENDING_MERGE_EXCEPTION_ERROR = "con_iterate_conf_jdbc_data_ascending_merge_exception_error";

    /** ***********************************************************************************
     * **************************** SharePoint connector **************************************
     */
    public static final String SHAREPOINT_ERROR_CONNECTION_REFUSED_BY_HOST = "sharepoint_error_connection_refused_by_host";
    /**
     * Suggestion partner of the connection-refused error above. Through the whole SHAREPOINT block
     * each SHAREPOINT_ERROR_ key is directly followed by a SHAREPOINT_SUGGESTION_ key, and their
     * values start sharepoint_error_ and sharepoint_suggestion_ in the same way.
     */
    public static final String SHAREPOINT_SUGGESTION_CONNECTION_REFUSED_BY_HOST = "sharepoint_suggestion_connection_refused_by_host";
    /**
     * Timed-out and refused connections are separate pairs, so each of the two failures resolves
     * to its own error and suggestion text.
     */
    public static final String SHAREPOINT_ERROR_CONNECTION_TIMED_OUT = "sharepoint_error_connection_timed_out";
    public static final String SHAREPOINT_SUGGESTION_CONNECTION_TIMED_OUT = "sharepoint_suggestion_connection_timed_out";
    /**
     * The exception name is folded into the key as illegalargument_exception followed by port, and
     * the suggestion on the next line repeats those words after sharepoint_suggestion_.
     */
    public static final String SHAREPOINT_ERROR_ILLEGALARGUMENT_EXCEPTION_PORT = "sharepoint_error_illegalargument_exception_port";
    public static final String SHAREPOINT_SUGGESTION_ILLEGALARGUMENT_EXCEPTION_PORT = "sharepoint_suggestion_illegalargument_exception_port";
    /**
     * Five blank-field pairs run from here: IQSERVICE host, IQSERVICE port, server host, username
     * and password, and each of the ten values ends in _blank.
     */
    public static final String SHAREPOINT_ERROR_IQSERVICE_HOST_BLANK = "sharepoint_error_iqservice_host_blank";
    public static final String SHAREPOINT_SUGGESTION_IQSERVICE_HOST_BLANK = "sharepoint_suggestion_iqservice_host_blank";
    public static final String SHAREPOINT_ERROR_IQSERVICE_PORT_BLANK = "sharepoint_error_iqservice_port_blank";
    public static final String SHAREPOINT_SUGGESTION_IQSERVICE_PORT_BLANK = "sharepoint_suggestion_iqservice_port_blank";
    /**
     * The word sharepoint appears twice in the value,
     * sharepoint_error_sharepoint_server_host_blank, once as the block prefix and once inside the
     * field name.
     */
    public static final String SHAREPOINT_ERROR_SHAREPOINT_SERVER_HOST_BLANK = "sharepoint_error_sharepoint_server_host_blank";
    public static final String SHAREPOINT_SUGGESTION_SHAREPOINT_SERVER_HOST_BLANK = "sharepoint_suggestion_sharepoint_server_host_blank";
    public static final String SHAREPOINT_ERROR_USERNAME_BLANK = "sharepoint_error_username_blank";
    public static final String SHAREPOINT_SUGGESTION_USERNAME_BLANK = "sharepoint_suggestion_username_blank";
    public static final String SHAREPOINT_ERROR_PASSWORD_BLANK = "sharepoint_error_password_blank";
    public static final String SHAREPOINT_SUGGESTION_PASSWORD_BLANK = "sharepoint_suggestion_password_blank";
    /**
     * Session creation, server connection and the ADD_PSSNAPIN command each get their own pair,
     * all carrying the word while in name and value.
     */
    public static final String SHAREPOINT_ERROR_WHILE_CREATING_NEW_POWERSHELL_SESSION = "sharepoint_error_while_creating_new_powershell_session";
    public static final String SHAREPOINT_SUGGESTION_WHILE_CREATING_NEW_POWERSHELL_SESSION = "sharepoint_suggestion_while_creating_new_powershell_session";
    public static final String SHAREPOINT_ERROR_WHILE_CONNECTING_SHAREPOINT_SERVER = "sharepoint_error_while_connecting_sharepoint_server";
    public static final String SHAREPOINT_SUGGESTION_WHILE_CONNECTING_SHAREPOINT_SERVER = "sharepoint_suggestion_while_connecting_sharepoint_server";
    public static final String SHAREPOINT_ERROR_WHILE_EXECUTING_ADD_PSSNAPIN_COMMAND = "sharepoint_error_while_executing_add_pssnapin_command";
    /**
     * Suggestion counterpart of the ADD_PSSNAPIN error key above; its value is this constant's own
     * name in lowercase, word for word.
     */
    public static final String SHAREPOINT_SUGGESTION_WHILE_EXECUTING_ADD_PASSNAPIN_COMMAND = "sharepoint_suggestion_while_executing_add_passnapin_command";
    public static final String SHAREPOINT_ERROR_IQSERVICE_IS_OF_OLD_VERSION = "sharepoint_error_iqservice_is_of_old_version";
    public static final String SHAREPOINT_SUGGESTION_IQSERVICE_IS_OF_OLD_VERSION = "sharepoint_suggestion_iqservice_is_of_old_version";
    /**
     * Unknown-host and no-route-to-host conditions get separate pairs, so these two host failures
     * resolve to different texts.
     */
    public static final String SHAREPOINT_ERROR_UNKNOWN_IQSERVICE_HOST = "sharepoint_error_unknown_iqservice_host";
    public static final String SHAREPOINT_SUGGESTION_UNKNOWN_IQSERVICE_HOST = "sharepoint_suggestion_unknown_iqservice_host";
    public static final String SHAREPOINT_ERROR_NO_ROUTE_TO_HOST = "sharepoint_error_no_route_to_host";
    public static final String SHAREPOINT_SUGGESTION_NO_ROUTE_TO_HOST = "sharepoint_suggestion_no_route_to_host";
    /**
     * The last SHAREPOINT pair covers username and password together in one key, unlike the
     * separate blank-username and blank-password pairs above.
     */
    public static final String SHAREPOINT_ERROR_INVALID_USERNAME_OR_PASSWORD = "sharepoint_error_invalid_username_or_password";
    public static final String SHAREPOINT_SUGGESTION_INVALID_USERNAME_OR_PASSWORD = "sharepoint_suggestion_invalid_username_or_password";

    /** ***********************************************************************************
     * **************************** Salesforce connector **************************************
     */
    public static final String SUGG_MESSAGE_SALESFORCE_INVALID_CLIENT_SECRET = "sugg_message_salesforce_invalid_client_secret";
    /**
     * This block spells the connector three ways in names and values, SALESFORCE, SALEFORCE and
     * SUCCESSFORCE, and mixes SUGG_MESSAGE_, ERROR_MSG_ and ERROR_MESSAGE_ prefixes, so a text
     * search on one spelling or prefix finds only part of it. The refresh-token suggestion here
     * shares its stem with ERROR_MESSAGE_SALESFORCE_INVALID_REFRESH_TOKEN further down.
     */
    public static final String SUGG_MESSAGE_SALESFORCE_INVALID_REFRESH_TOKEN = "sugg_message_salesforce_invalid_refresh_token";
    /**
     * The value ends in lowercase clientid, while ERROR_MESSAGE_SALESFORCE_INVALID_CLIENTID below
     * has clientID, so the two keys differ in letter case as well as in prefix.
     */
    public static final String SUGG_MESSAGE_SALESFORCE_INVALID_CLIENTID = "sugg_message_salesforce_invalid_clientid";
    /**
     * Shares its invalid_user_password stem with ERROR_MESSAGE_SALESFORCE_INVALID_USER_PASSWORD
     * further down; the client-secret suggestion above pairs the same way with
     * ERROR_MESSAGE_SALESFORCE_INVALID_CLIENT_SECRET.
     */
    public static final String SUGG_MESSAGE_SALESFORCE_INVALID_USER_PASSWORD = "sugg_message_salesforce_invalid_user_password";
    /**
     * Distinct from SUGG_MESSAGE_SALEFORCE_CONNECT below: this value has the extra word oauth, so
     * the two name separate entries.
     */
    public static final String SUGG_MESSAGE_SALEFORCE_OAUTH_CONNECT = "sugg_message_saleforce_oauth_connect";
    /**
     * Not the same key as the general SUGG_MSG_TIMEOUT further down, whose value is
     * sugg_msg_timeout without any connector word.
     */
    public static final String SUGG_MESSAGE_SALEFORCE_TIMEOUT = "sugg_message_saleforce_timeout";
    public static final String SUGG_MESSAGE_SALEFORCE_UNSUPPORTED_CLIENT = "sugg_message_saleforce_unsupported_client";
    /**
     * Plain URL and OAuth URL suggestions are separate keys, sugg_message_saleforce_invalid_url
     * here and sugg_message_saleforce_invalid_oauth_url three lines down.
     */
    public static final String SUGG_MESSAGE_SALEFORCE_INVALID_URL = "sugg_message_saleforce_invalid_url";
    public static final String SUGG_MESSAGE_SALEFORCE_INVALID_LOGIN = "sugg_message_saleforce_invalid_login";
    public static final String SUGG_MESSAGE_SALEFORCE_INACTIVE_USER = "sugg_message_saleforce_inactive_user";
    public static final String SUGG_MESSAGE_SALEFORCE_INVALID_OAUTH_URL = "sugg_message_saleforce_invalid_oauth_url";
    /**
     * Separate from ERROR_MESSAGE_SALESFORCE_GENERATE_JWT_TOKEN below; the two values share the
     * word jwt but not a stem, and even their connector spellings differ.
     */
    public static final String SUGG_MESSAGE_SALEFORCE_JWT_EXPIRED = "sugg_message_saleforce_jwt_expired";
    /**
     * The matching error key lies outside this block: ERR_INVALID_PROXY_AUTH_ATTR further down has
     * the value err_invalid_proxy_auth_attr, with no connector word.
     */
    public static final String SUGG_MESSAGE_SALESFORCE_INVALID_PROXY_AUTH_ATTR = "sugg_message_salesforce_invalid_proxy_auth_attr";
    /**
     * The query-field and malformed-query suggestions are two keys, and this interface declares no
     * ERROR_ key for either of them.
     */
    public static final String SUGG_MESSAGE_SALESFORCE_INVALID_QUERY_FIELD = "sugg_message_salesforce_invalid_query_field";
    /**
     * A security-token suggestion with no ERROR_ counterpart in this interface, unlike client id,
     * client secret, user password and refresh token, which each have one.
     */
    public static final String SUGG_MESSAGE_SALEFORCE_INVALID_SECURITY_TOKEN = "sugg_message_saleforce_invalid_security_token";
    public static final String SUGG_MESSAGE_SALESFORCE_MALFORMED_QUERY = "sugg_message_salesforce_malformed_query";
    /**
     * Although it sits in this block, the value carries collectorservice and no connector word;
     * the key sharing its stem, ERROR_MESSAGE_COLLECTORSERVICE_OBLIGATORY_STRING, is declared much
     * further down.
     */
    public static final String SUGG_MESSAGE_COLLECTORSERVICE_OBLIGATORY_STRING = "sugg_message_collectorservice_obligatory_string";
    public static final String SUGG_MESSAGE_SALEFORCE_CONNECT = "sugg_message_saleforce_connect";
    /**
     * ERROR_MSG_ constants have values starting error_msg_, while ERROR_MESSAGE_ constants start
     * error_message_, so the short and long prefixes form different key families.
     */
    public static final String ERROR_MSG_SALESFORCE_INVALID_OP = "error_msg_salesforce_invalid_op";
    public static final String ERROR_MSG_SALESFORCE_ROLE_MISMATCH = "error_msg_salesforce_role_mismatch";
    /**
     * The key with _EXP appended on the next line is a separate entry,
     * error_message_salesforce_partner_url_exp, not a variant of this one.
     */
    public static final String ERROR_MESSAGE_SALESFORCE_PARTNER_URL = "error_message_salesforce_partner_url";
    public static final String ERROR_MESSAGE_SALESFORCE_PARTNER_URL_EXP = "error_message_salesforce_partner_url_exp";
    /**
     * Multiple-role assignment and role mismatch are separate error keys, both with the short
     * ERROR_MSG_ prefix and values starting error_msg_.
     */
    public static final String ERROR_MSG_SALESFORCE_MULTIPLE_ROLE_ASSIGN = "error_msg_salesforce_multiple_role_assign";
    /**
     * The value writes getobject in lowercase, unlike GETOBJECT_SAPHR_ERROR further down, whose
     * value is getObject_saphr_error.
     */
    public static final String ERROR_MESSAGE_SALESFORCE_UNABLE_TO_GETOBJECT = "error_message_salesforce_unable_to_getobject";
    public static final String ERROR_MESSAGE_SALESFORCE_ITERATION_FAILED = "error_message_salesforce_iteration_failed";
    /**
     * Distinct from the SUCCESSFORCE assertion key below, whose value adds saml before assertion;
     * the two never resolve to the same entry.
     */
    public static final String ERROR_MESSAGE_SALESFORCE_FAILED_TO_GENERATE_ASSERTION = "error_message_salesforce_failed_to_generate_assertion";
    public static final String ERROR_MESSAGE_SALESFORCE_FAILED_TO_GENERATE_ACCESS_TOKEN = "error_message_salesforce_failed_to_generate_access_token";
    /**
     * Three login-failure keys exist in this block: this one, the same value with _2 appended on
     * the next line, and error_message_salesforce_unable_to_login, each naming its own entry.
     */
    public static final String ERROR_MESSAGE_SALESFORCE_LOGIN_FAILED = "error_message_salesforce_login_failed";
    public static final String ERROR_MESSAGE_SALESFORCE_LOGIN_FAILED_2 = "error_message_salesforce_login_failed_2";
    /**
     * Token-generation failure appears three times with different values:
     * successforce_failed_to_generate_token here, salesforce_failed_to_generate_token two lines
     * down, and salesforce_failed_to_generate_access_token above.
     */
    public static final String ERROR_MESSAGE_SUCCESSFORCE_FAILED_TO_GENERATE_TOKEN = "error_message_successforce_failed_to_generate_token";
    public static final String ERROR_MESSAGE_SUCCESSFORCE_FAILED_TO_GENERATE_SAML_ASSERTION = "error_message_successforce_failed_to_generate_saml_assertion";
    public static final String ERROR_MESSAGE_SALESFORCE_FAILED_TO_GENERATE_TOKEN = "error_message_salesforce_failed_to_generate_token";
    /**
     * The value puts jwt_token directly after generate, with no failed_to words, unlike the
     * neighbouring generation errors.
     */
    public static final String ERROR_MESSAGE_SALESFORCE_GENERATE_JWT_TOKEN = "error_message_salesforce_generate_jwt_token";
    /**
     * Mixed-case value ending in clientID; lowercasing this constant's name gives
     * error_message_salesforce_invalid_clientid, a string that no constant here holds.
     */
    public static final String ERROR_MESSAGE_SALESFORCE_INVALID_CLIENTID = "error_message_salesforce_invalid_clientID";
    public static final String ERROR_MESSAGE_SALESFORCE_INVALID_CLIENT_SECRET = "error_message_salesforce_invalid_client_secret";
    public static final String ERROR_MESSAGE_SALESFORCE_INVALID_USER_PASSWORD = "error_message_salesforce_invalid_user_password";
    public static final String ERROR_MESSAGE_SALESFORCE_INVALID_REFRESH_TOKEN = "error_message_salesforce_invalid_refresh_token";
    public static final String ERROR_MESSAGE_SALESFORCE_ENTITLEMENT_NOT_PRESENT = "error_message_salesforce_entitlement_not_present";
    public static final String ERROR_MESSAGE_SALESFORCE_OPERATION_PROFILE_NOTSUPPORTED = "error_message_salesforce_operation_profile_notsupported";
    /**
     * Role id is written roleid in lowercase, while the profile key on the next line keeps
     * profileValue in camel case, so the two required-field keys follow no single casing pattern.
     */
    public static final String ERROR_MESSAGE_SALESFORCE_REQUIRED_ROLEID = "error_message_salesforce_required_roleid";
    public static final String ERROR_MESSAGE_SALESFORCE_REQUIRED_PROFILEVALUE = "error_message_salesforce_required_profileValue";
    /**
     * One of several test-connection failure keys in this interface;
     * GOOGLE_APPS_DIRECT_ERROR_MESSAGE_TEST_CONNECTION_FAILED and ERR_SCIM_TEST_CONNECTION_FAILED
     * have their own, different values.
     */
    public static final String ERROR_MESSAGE_SALESFORCE_TEST_CONNECTION_FAILED = "error_message_salesforce_test_connection_failed";
    public static final String ERROR_MESSAGE_SALESFORCE_UNABLE_TO_LOGIN = "error_message_salesforce_unable_to_login";

    /** ***********************************************************************************
     * **************************** SAPHR connector **************************************
     */

    //Error key for Timeout
    public static final String TEST_CONNECTION_SAPHR_TIMEOUT_ERROR_SUGGESTION ="test_connection_saphr_timeout_error_suggestion";
    public static final String TEST_CONNECTION_SAPHR_JAR_FILES_ABSCENT_IN_CLASSPATH_SUGGESTION="test_connection_saphr_jar_files_abscent_in_classpath_suggestion";
    /**
     * Insufficient-permission suggestions exist twice in this block: for test connection here and
     * for aggregation as aggregate_saphr_insufficient_permission_suggestion, two separate entries.
     */
    public static final String TEST_CONNECTION_SAPHR_INSUFFICIENT_PERMISSION_SUGGESTION ="test_connection_saphr_insufficient_permission_suggestion";
    /**
     * The value keeps clientID in camel case inside an otherwise lowercase key, and the suggestion
     * on the next line does the same.
     */
    public static final String TEST_CONNECTION_SAPHR_INVALID_CLIENTID_ERROR="test_connection_saphr_invalid_clientID_error";
    public static final String TEST_CONNECTION_SAPHR_INVALID_CLIENTID_SUGGESTION="test_connection_saphr_invalid_clientID_suggestion";
    /**
     * The operation-parameter and invalid-input-parameter suggestions are separate keys, and
     * neither has an _ERROR counterpart in this block.
     */
    public static final String AGGREGATE_SAPHR_OP_PARAM_EXCEPTION_SUGGESTION="aggregate_saphr_op_param_exception_suggestion";
    public static final String AGGREGATE_SAPHR_INVALID_INPUT_PARAMETER_SUGGESTION="aggregate_saphr_invalid_input_parameter_suggestion";
    /**
     * The filterbapi active-fetch failure has an error key and no suggestion key.
     */
    public static final String AGGREGATE_SAPHR_FILTERBAPI_ACTIVEFETCHFAIL_EXCEPTION_ERROR = "aggregate_saphr_filterbapi_activefetchfail_exception_error";
    /**
     * Structure-input pair declared suggestion first and error second; the order of declarations
     * in an interface carries no meaning.
     */
    public static final String AGGREGATE_SAPHR_INVALID_STRUCTURE_INPUT_SUGGESTION ="aggregate_saphr_invalid_structure_input_suggestion";
    public static final String AGGREGATE_SAPHR_INVALID_STRUCTURE_INPUT_ERROR="aggregate_saphr_invalid_structure_input_error";
    /**
     * The error value ends in detailed_error, so its stem is invalid_response_detailed while the
     * suggestion's is invalid_response; swapping the final word of one does not give the other.
     */
    public static final String AGGREGATE_SAPHR_INVALID_RESPONSE_DETAILED_ERROR="aggregate_saphr_invalid_response_detailed_error";
    public static final String AGGREGATE_SAPHR_INVALID_RESPONSE_SUGGESTION="aggregate_saphr_invalid_response_suggestion";
    public static final String AGGREGATE_SAPHR_INSUFFICIENT_PERMISSION_SUGGESTION ="aggregate_saphr_insufficient_permission_suggestion";
    /**
     * Ends in neither error nor suggestion; the value is the name lowercased, ending in
     * remotely_enables.
     */
    public static final String AGGREGATE_SAPHR_BAPI_NOT_REMOTELY_ENABLES= "aggregate_saphr_bapi_not_remotely_enables";
    /**
     * Mixed-case value getObject_saphr_error, and unlike the other keys here it puts the operation
     * before saphr.
     */
    public static final String GETOBJECT_SAPHR_ERROR ="getObject_saphr_error";
    /**
     * Invalid-function-name suggestion; the key on the next line ends in exception rather than
     * error and drops the word name.
     */
    public static final String AGGREGATE_SAPHR_INVALID_FUNCTION_NAME_EXCEPTION_SUGGESTION="aggregate_saphr_invalid_function_name_exception_suggestion";
    public static final String AGGREGATE_SAPHR_INVALID_FUNCTION_EXCEPTION = "aggregate_saphr_invalid_function_exception";


    /*************************************************************************************
     * ********************** PeopleSoft 2 Connector keys *******************************
     **************************************************************************************/
    /**If any user revoked while iteration aggregate data*/
    public static final String ERR_MSG_PE2_USER_REVOKED = "err_msg_pe2_user_revoked";
    /**If wildcard used on the field which doesn't support it */
    public static final String ERR_MSG_PE2_INVALID_WILDCARD = "err_msg_pe2_invalid_wildcard";
    /**If timeout while connection make to the service url */
    public static final String ERR_MSG_PE2_TIMEOUT_EXCEPTION = "err_msg_pe2_timeout_exception";
    /**If wrong mscs type provide by the user while creating component interface */
    public static final String ERR_MSG_PE2_INVALID_MSCS_TYPE = "err_msg_pe2_invalid_mscs_type";
    /**If wrong mscs name provide by the user while creating component interface */
    public static final String ERR_MSG_PE2_INVALID_MSCS_NAME = "err_msg_pe2_invalid_mscs_name";
    /**
     * Different key from ERR_MSG_PE2_CONNECTION_BROKEN declared later: this value begins pe2_err_,
     * that one err_msg_pe2_, so they name separate entries.
     */
    public static final String PE2_ERR_CONNECTION_BROKEN = "pe2_err_connection_broken";
    /**If WSDL file is missing in PeopeSoft 2 package */
    public static final String ERR_MSG_CFE_FOR_IO = "err_msg_cfe_for_io";
    /**In case of invalid page name in jobdata component interface*/
    public static final String ERR_MSG_ICE404 = "err_msg_ice404";
    /**
     * Error key with no doc comment, unlike its neighbours; SUGG_MSG_ICE407 later shares its stem,
     * as SUGG_MSG_ICE404 and SUGG_MSG_ICE401 share the stems of the keys around it.
     */
    public static final String ERR_MSG_ICE407 = "err_msg_ice407";
    /**If password or username is incorrect while connect to the service url */
    public static final String ERR_MSG_ICE401 = "err_msg_ice401";
    /**
     * A CON_MSSQL_ key placed among the PE2 keys; placement inside an interface has no effect, and
     * its value begins con_MSSQL_ with uppercase letters like the CON_MSSQL_ keys in the MSSQL
     * block.
     */
    public static final String CON_MSSQL_CREATE_USER_WITH_EMPTY_NAME = "con_MSSQL_create_user_with_empty_name";
    /**If wildcard used with identity attribute which doesn't support wildcard filter */
    public static final String ERR_MSG_PE2_INVALID_ATTRIBUTE_TYPE= "err_msg_pe2_invalid_attribute_type";
    /**
     * The suggestion with the same stem, SUGG_MSG_PE2_ALLOW_ADMIN_WITHPUT_PASSWORD_NO_ERROR, sits
     * in the later PE2 block, and both values spell that stem identically.
     */
    public static final String ERR_MSG_PE2_ALLOW_ADMIN_WITHPUT_PASSWORD_NO_ERROR = "err_msg_pe2_allow_admin_withput_password_no_error";
    /**
     * The value keeps IdentityAttribute in camel case; the later
     * SUGG_MSG_PE2_EMPTY_IDENTITYATTRIBUTE keeps the same casing in its value.
     */
    public static final String ERR_MSG_PE2_EMPTY_IDENTITYATTRIBUTE = "err_msg_pe2_empty_IdentityAttribute";
    /**
     * The USER_ID part stays uppercase inside the value, as it does in SUGG_MSG_PE2_EMPTY_USER_ID.
     */
    public static final String ERR_MSG_PE2_EMPTY_USER_ID = "err_msg_pe2_empty_USER_ID";

    /** ***********************************************************************************
     *  These Errors keys are specifically meant for Connector Oracle ERP
     *
     **************************************************************************************/
    public static final String ERR_MSG_ORACLE_ERP_API_URL="err_msg_oracle_erp_API_URL";
    /**
     * Three topics here, invalid URL or credentials, forbidden operation and unreachable host,
     * recur in the FUSION_HCM keys below with values that differ only in oracle_erp versus
     * oracle_fusion_hcm.
     */
    public static final String ERR_MSG_ORACLE_ERP_INVALID_URL_USERNAME_PASSWORD="err_msg_oracle_erp_invalid_url_username_password";
    public static final String ERR_MSG_ORACLE_ERP_OPERATION_FORBIDDEN="err_msg_oracle_erp_operation_forbidden";
    public static final String ERR_MSG_ORACLE_ERP_UNABLE_TO_CONNECT_TO_HOST="err_msg_oracle_erp_unable_to_connect_to_host";
    /**
     * Delete-not-supported key without a FUSION_HCM counterpart, whereas the other three ERP
     * topics each have one.
     */
    public static final String ERR_MSG_ORACLE_ERP_DELETE_OPERATION_NOT_SUPPORTED="err_msg_oracle_erp_delete_operation_not_supported";

    /** ***********************************************************************************
     *  These Errors keys are specifically meant for Connector Oracle Fusion HCM
     *
     **************************************************************************************/
    public static final String ERR_MSG_ORACLE_FUSION_HCM_INVALID_URL_USERNAME_PASSWORD="err_msg_oracle_fusion_hcm_invalid_url_username_password";
    public static final String ERR_MSG_ORACLE_FUSION_HCM_OPERATION_FORBIDDEN="err_msg_oracle_fusion_hcm_operation_forbidden";
    public static final String ERR_MSG_ORACLE_FUSION_HCM_UNABLE_TO_CONNECT_TO_HOST="err_msg_oracle_fusion_hcm_unable_to_connect_to_host";

    /** ***********************************************************************************
     *  These Errors keys are applicable for RWS connector
     *
     **************************************************************************************/
    public static final String ERR_MSG_RWS_ENT_MULTI_VALUE_TRUE ="err_msg_rws_ent_multi_value_true";
    /**
     * authenticationexception is run together as one word in the value, while
     * usernotfound_exception below separates exception with an underscore.
     */
    public static final String ERR_MSG_RWS_AUTHENTICATIONEXCEPTION = "err_msg_rws_authenticationexception";
    public static final String ERR_MSG_RWS_FORMDATA_XML = "err_msg_rws_formdata_xml";
    public static final String ERR_MSG_RWS_USERNOTFOUND_EXCEPTION = "err_msg_rws_usernotfound_exception";
    public static final String ERR_MSG_RWS_HASMORE_BOOLEAN ="err_msg_rws_hasmore_boolean";

    /** ***********************************************************************************
     *  These Error keys are applicable for AirWatch Connector
     **************************************************************************************/
    public static final String ERROR_MESSAGE_UNKNOWNHOST_FOR_AIR_WATCH ="error_message_unknownhost_for_air_watch";
    /**
     * Unknown host and unreachable server have separate keys, and both values end in
     * for_air_watch.
     */
    public static final String ERROR_MESSAGE_SERVER_UNREACHABLE_FOR_AIR_WATCH ="error_message_server_unreachable_for_air_watch";
    /**
     * The only constant in this interface whose name starts WARNING_; its value begins
     * warning_message_.
     */
    public static final String WARNING_MESSAGE_AIR_WATCH_DEVICE_SECURITYPIN_EMPTY = "warning_message_air_watch_device_securitypin_empty";

    /**
     * The number 400 appears in three keys of this group: profile add here, profile remove on the
     * next line, and add_or_remove further down.
     */
    public static final String ERROR_MESSAGE_400_FOR_AIR_WATCH_PROFILE_ADD = "error_message_400_for_air_watch_profile_add";
    public static final String ERROR_MESSAGE_400_FOR_AIR_WATCH_PROFILE_REMOVE = "error_message_400_for_air_watch_profile_remove";
    /**
     * The 401, 403, 404 and 500 keys each cover add and remove together in one value ending
     * add_or_remove.
     */
    public static final String ERROR_MESSAGE_401_FOR_AIR_WATCH_PROFILE_ADD_OR_REMOVE = "error_message_401_for_air_watch_profile_add_or_remove";
    public static final String ERROR_MESSAGE_403_FOR_AIR_WATCH_PROFILE_ADD_OR_REMOVE = "error_message_403_for_air_watch_profile_add_or_remove";
    public static final String ERROR_MESSAGE_404_FOR_AIR_WATCH_PROFILE_ADD_OR_REMOVE = "error_message_404_for_air_watch_profile_add_or_remove";
    public static final String ERROR_MESSAGE_500_FOR_AIR_WATCH_PROFILE_ADD_OR_REMOVE = "error_message_500_for_air_watch_profile_add_or_remove";
    /**
     * General key alongside the numbered ones; its value has the word general where the others
     * have a number.
     */
    public static final String ERROR_MESSAGE_GENERAL_FOR_AIR_WATCH_PROFILE_ADD_OR_REMOVE = "error_message_general_for_air_watch_profile_add_or_remove";
    /**
     * Third key carrying 400, distinct in value from the add-only and remove-only ones at the top
     * of the group.
     */
    public static final String ERROR_MESSAGE_400_FOR_AIR_WATCH_PROFILE_ADD_OR_REMOVE = "error_message_400_for_air_watch_profile_add_or_remove";
    /**
     * The name writes AIRWATCH as one word and the value begins airwatch_, unlike the air_watch
     * spelling in the keys above.
     */
    public static final String AIRWATCH_PROFILE_GROUP_AGGREGATION_EXCEPTION_MESSAGE ="airwatch_profile_group_aggregation_exception_message";

    // Connector Dropbox
    public static final String ERR_MSG_DROPBOX_400 = "err_msg_dropbox_400";
    /**
     * From ERR_MSG_DROPBOX_400 down to ERR_MSG_DROPBOX_USERS_NOT_FOUND the declarations run in
     * ascending order of their values, numbered keys first, so where a new key belongs follows
     * from its text.
     */
    public static final String ERR_MSG_DROPBOX_401 = "err_msg_dropbox_401";
    public static final String ERR_MSG_DROPBOX_403 = "err_msg_dropbox_403";
    /**
     * Generic 409 key; many later keys append _409 to an operation stem, such as
     * err_msg_dropbox_creating_group_already_exist_409, and each is a separate entry.
     */
    public static final String ERR_MSG_DROPBOX_409 = "err_msg_dropbox_409";
    /**
     * Add and remove have separate owner-member-not-exist keys; the remove one is
     * ERR_MSG_DROPBOX_REMOVE_GROUP_OWNER_MEMBER_NOT_EXIST.
     */
    public static final String ERR_MSG_DROPBOX_ADD_GROUP_OWNER_MEMBER_NOT_EXIST = "err_msg_dropbox_add_group_owner_member_not_exist";
    public static final String ERR_MSG_DROPBOX_ADD_INVALID_PERMISSION = "err_msg_dropbox_add_invalid_permission";
    /**
     * Keeping the account while deleting data and keeping it while transferring are two keys, with
     * stems ending delete_data and transfer.
     */
    public static final String ERR_MSG_DROPBOX_CANNOT_KEEP_ACCOUNT_AND_DELETE_DATA = "err_msg_dropbox_cannot_keep_account_and_delete_data";
    public static final String ERR_MSG_DROPBOX_CANNOT_KEEP_ACCOUNT_AND_TRANSFER = "err_msg_dropbox_cannot_keep_account_and_transfer";
    public static final String ERR_MSG_DROPBOX_CANNOT_SET_PERMISSIONS = "err_msg_dropbox_cannot_set_permissions";
    public static final String ERR_MSG_DROPBOX_CREATING_GROUP_ALREADY_EXIST_409 = "err_msg_dropbox_creating_group_already_exist_409";
    public static final String ERR_MSG_DROPBOX_DELETING_GROUP_NOT_EXIST_409 = "err_msg_dropbox_deleting_group_not_exist_409";
    public static final String ERR_MSG_DROPBOX_DELETING_MEMBER_409 = "err_msg_dropbox_deleting_member_409";
    public static final String ERR_MSG_DROPBOX_DUPLICATE_USER = "err_msg_dropbox_duplicate_user";
    public static final String ERR_MSG_DROPBOX_EMAIL_ADDRESS_TOO_LONG_TO_BE_DISABLED = "err_msg_dropbox_email_address_too_long_to_be_disabled";
    public static final String ERR_MSG_DROPBOX_EMAIL_RESERVED_FOR_OTHER_USER = "err_msg_dropbox_email_reserved_for_other_user";
    public static final String ERR_MSG_DROPBOX_EXTERNAL_ID_AND_NEW_EXTERNAL_ID_UNSAFE = "err_msg_dropbox_external_id_and_new_external_id_unsafe";
    public static final String ERR_MSG_DROPBOX_EXTERNAL_ID_USED_BY_OTHER_USER = "err_msg_dropbox_external_id_used_by_other_user";
    public static final String ERR_MSG_DROPBOX_GROUP_NOT_FOUND = "err_msg_dropbox_group_not_found";
    public static final String ERR_MSG_DROPBOX_GROUP_NOT_IN_TEAM = "err_msg_dropbox_group_not_in_team";
    /**
     * Not-found conditions are spread over several keys with different subjects, id, member, user
     * and users, each with its own value such as err_msg_dropbox_id_not_found.
     */
    public static final String ERR_MSG_DROPBOX_ID_NOT_FOUND = "err_msg_dropbox_id_not_found";
    public static final String ERR_MSG_DROPBOX_ITERATE_ACCOUNT_FAILED = "err_msg_dropbox_iterate_account_failed";
    /**
     * Separate from ERR_MSG_DROPBOX_REMOVE_LAST_ADMIN, whose value inserts remove_ before
     * last_admin.
     */
    public static final String ERR_MSG_DROPBOX_LAST_ADMIN = "err_msg_dropbox_last_admin";
    public static final String ERR_MSG_DROPBOX_MANDATORY_FLDS_ADD_USER = "err_msg_dropbox_mandatory_flds_add_user";
    public static final String ERR_MSG_DROPBOX_MEMBER_ADD_EXCEPTION_409 = "err_msg_dropbox_member_add_exception_409";
    public static final String ERR_MSG_DROPBOX_MEMBER_LIST_EXCEPTION_409 = "err_msg_dropbox_member_list_exception_409";
    public static final String ERR_MSG_DROPBOX_MEMBER_NOT_FOUND_409 = "err_msg_dropbox_member_not_found_409";
    public static final String ERR_MSG_DROPBOX_MEMBER_NOT_IN_GROUP = "err_msg_dropbox_member_not_in_group";
    /**
     * Three team-membership keys differ by a single word: members_not_in_team, user_not_in_team
     * and user_not_on_team, each a separate entry.
     */
    public static final String ERR_MSG_DROPBOX_MEMBERS_NOT_IN_TEAM = "err_msg_dropbox_members_not_in_team";
    public static final String ERR_MSG_DROPBOX_MINIMUM_PERMISSION_CANNOT_BE_REMOVED = "err_msg_dropbox_minimum_permission_cannot_be_removed";
    public static final String ERR_MSG_DROPBOX_NO_NEW_DATA_SPECIFIED = "err_msg_dropbox_no_new_data_specified";
    public static final String ERR_MSG_DROPBOX_ONLY_ONE_ROLE_CAN_BE_ASSIGNED_TO_THE_USER = "err_msg_dropbox_only_one_role_can_be_assigned_to_the_user";
    public static final String ERR_MSG_DROPBOX_PARAM_CANNOT_BE_EMPTY = "err_msg_dropbox_param_cannot_be_empty";
    /**
     * A partial-success key among error keys; its name and value still begin with the error
     * prefix.
     */
    public static final String ERR_MSG_DROPBOX_PARTIAL_SUCCESS = "err_msg_dropbox_partial_success";
    public static final String ERR_MSG_DROPBOX_PERSISTENT_ID_DISABLED = "err_msg_dropbox_persistent_id_disabled";
    public static final String ERR_MSG_DROPBOX_PERSISTENT_ID_USED_BY_OTHER_USE = "err_msg_dropbox_persistent_id_used_by_other_use";
    public static final String ERR_MSG_DROPBOX_REMOVE_GROUP_OWNER_MEMBER_NOT_EXIST = "err_msg_dropbox_remove_group_owner_member_not_exist";
    public static final String ERR_MSG_DROPBOX_REMOVE_LAST_ADMIN = "err_msg_dropbox_remove_last_admin";
    /**
     * The admin and destination variants differ only in the word after transfer_, with stems
     * removed_and_transfer_admin and removed_and_transfer_dest.
     */
    public static final String ERR_MSG_DROPBOX_REMOVED_AND_TRANSFER_ADMIN_SHOULD_DIFFER = "err_msg_dropbox_removed_and_transfer_admin_should_differ";
    public static final String ERR_MSG_DROPBOX_REMOVED_AND_TRANSFER_DEST_SHOULD_DIFFER = "err_msg_dropbox_removed_and_transfer_dest_should_differ";
    public static final String ERR_MSG_DROPBOX_REVOKE_MEMBER_PERMISSION = "err_msg_dropbox_revoke_member_permission";
    public static final String ERR_MSG_DROPBOX_SERVER_UNREACHABLE = "err_msg_dropbox_server_unreachable";
    public static final String ERR_MSG_DROPBOX_SET_PROFILE_DISALLOWED = "err_msg_dropbox_set_profile_disallowed";
    public static final String ERR_MSG_DROPBOX_SOME_GROUPS_ARE_NOT_ON_THE_TEAM = "err_msg_dropbox_some_groups_are_not_on_the_team";
    public static final String ERR_MSG_DROPBOX_SUSPEND_INACTIVE_USER = "err_msg_dropbox_suspend_inactive_user";
    public static final String ERR_MSG_DROPBOX_SYSTEM_MANAGED_GROUP_DISALLOWED = "err_msg_dropbox_system_managed_group_disallowed";
    public static final String ERR_MSG_DROPBOX_TEAM_LICENSE_LIMIT = "err_msg_dropbox_team_license_limit";
    /**
     * Numbered keys tied to operations, test_connection_400 here and testsuccess_403 next,
     * distinct from the bare 400 and 403 keys at the top of the block.
     */
    public static final String ERR_MSG_DROPBOX_TEST_CONNECTION_400 = "err_msg_dropbox_test_connection_400";
    public static final String ERR_MSG_DROPBOX_TESTSUCCESS_403 = "err_msg_dropbox_testsuccess_403";
    /**
     * The transfer admin and transfer destination each have not-found and not-in-team keys, and
     * the admin side alone has an is-not-admin key.
     */
    public static final String ERR_MSG_DROPBOX_TRANSFER_ADMIN_IS_NOT_ADMIN = "err_msg_dropbox_transfer_admin_is_not_admin";
    public static final String ERR_MSG_DROPBOX_TRANSFER_ADMIN_USER_NOT_FOUND = "err_msg_dropbox_transfer_admin_user_not_found";
    public static final String ERR_MSG_DROPBOX_TRANSFER_ADMIN_USER_NOT_IN_TEAM = "err_msg_dropbox_transfer_admin_user_not_in_team";
    public static final String ERR_MSG_DROPBOX_TRANSFER_DEST_USER_NOT_FOUND = "err_msg_dropbox_transfer_dest_user_not_found";
    public static final String ERR_MSG_DROPBOX_TRANSFER_DEST_USER_NOT_IN_TEAM = "err_msg_dropbox_transfer_dest_user_not_in_team";
    public static final String ERR_MSG_DROPBOX_UNSPECIFIED_TRANSFER_ADMIN_ID = "err_msg_dropbox_unspecified_transfer_admin_id";
    public static final String ERR_MSG_DROPBOX_UNSUSPEND_NON_SUSPENDED_MEMBER = "err_msg_dropbox_unsuspend_non_suspended_member";
    /**
     * Update keys ending _409 exist for group, member and member remove group, three separate
     * values.
     */
    public static final String ERR_MSG_DROPBOX_UPDATING_GROUP_409 = "err_msg_dropbox_updating_group_409";
    public static final String ERR_MSG_DROPBOX_UPDATING_MEMBER_409 = "err_msg_dropbox_updating_member_409";
    public static final String ERR_MSG_DROPBOX_UPDATING_MEMBER_REMOVE_GROUP_409 = "err_msg_dropbox_updating_member_remove_group_409";
    public static final String ERR_MSG_DROPBOX_USER_CANNOT_BE_MANAGER_OF_COMPANY_MANAGED_GROUP = "err_msg_dropbox_user_cannot_be_manager_of_company_managed_group";
    public static final String ERR_MSG_DROPBOX_USER_MUST_BE_ACTIVE_TO_BE_OWNER = "err_msg_dropbox_user_must_be_active_to_be_owner";
    public static final String ERR_MSG_DROPBOX_USER_NOT_FOUND = "err_msg_dropbox_user_not_found";
    public static final String ERR_MSG_DROPBOX_USER_NOT_IN_TEAM = "err_msg_dropbox_user_not_in_team";
    /**
     * Differs from ERR_MSG_DROPBOX_USER_NOT_IN_TEAM by on versus in, so the two resolve to
     * different entries.
     */
    public static final String ERR_MSG_DROPBOX_USER_NOT_ON_TEAM = "err_msg_dropbox_user_not_on_team";
    public static final String ERR_MSG_DROPBOX_USERS_NOT_FOUND = "err_msg_dropbox_users_not_found";

    /**
     * A PE2 key declared after the DROPBOX keys; its value begins err_msg_pe2_ like the other PE2
     * keys.
     */
    public static final String ERR_MSG_PE2_SSL_HANDSHAKE_EXCEPTION = "err_msg_pe2_ssl_handshake_exception";
    /**
     * Shares the stem timeout with ERR_MSG_TIMEOUT declared much further down; neither value names
     * a connector.
     */
    public static final String SUGG_MSG_TIMEOUT = "sugg_msg_timeout";
    /**
     * Shares the stem connection_failed with ERR_MSG_CONNECTION_FAILED further down, with
     * sugg_msg_ in place of err_msg_.
     */
    public static final String SUGG_MSG_CONNECTION_FAILED ="sugg_msg_connection_failed";

    /** ***********************************************************************************
     * NETSUITE DIRECT JDBC Connector msg keys
     */
    public static final String CON_NETSUITE_TOKEN_BASED_AUTH_INVALID_CONFIGURATION_ERROR = "con_netsuite_token_based_auth_invalid_configuration_error";
    public static final String CON_NETSUITE_UNEXPECTED_ERROR_SUGGESTION = "con_netsuite_unexpected_error_suggestion";
    /**
     * The value keeps tokenBasedAuthentication in camel case; a second suggestion built on the
     * same error stem, ending userCredentials, sits in the later NETSUITE block.
     */
    public static final String CON_NETSUITE_INVALID_CONFIGURATION_ERROR_SUGGESTION_TOKENBASEDAUTHENTICATION = "con_netsuite_invalid_configuration_error_suggestion_tokenBasedAuthentication";
    /**
     * The error with the same stem, CON_NETSUITE_INVALID_ROLE_PROV_CONFIGURATION_ERROR, is
     * declared in the later NETSUITE block, and this value keeps tokenBasedAuthentication in camel
     * case.
     */
    public static final String CON_NETSUITE_INVALID_ROLE_PROV_CONFIGURATION_ERROR_SUGGESTION_TOKENBASEDAUTHENTICATION = "con_netsuite_invalid_role_prov_configuration_error_suggestion_tokenBasedAuthentication";
    /**
     * Both con_netsuite_invalid_configuration_error_suggestion_ keys extend this exact value with
     * _suggestion_ and a camel-cased word, tokenBasedAuthentication or userCredentials.
     */
    public static final String CON_NETSUITE_INVALID_CONFIGURATION_ERROR  = "con_netsuite_invalid_configuration_error";
    public static final String CON_NETSUITE_AUTHENTICATE_ERROR =  "con_netsuite_authenticate_error";

    /** ***********************************************************************************
     * Common Keys
     *
     ****************************************************************************************/
    public static final String ERR_MSG_DELIMITED_DELIMITER_NOT_DEFINED = "err_msg_delimited_delimiter_not_defined";
    /**
     * Delimiter not defined and delimiter not correct are two keys, so an absent delimiter and a
     * wrong one resolve to different texts.
     */
    public static final String ERR_MSG_DELIMITED_DELIMITER_IS_NOT_CORRECT = "err_msg_delimited_delimiter_is_not_correct";
    /**
     * Schema not defined and schema not found are separate keys with values ending not_defined and
     * not_found.
     */
    public static final String ERR_MSG_DELIMITED_SCHEMA_NOT_DEFINED = "err_msg_delimited_schema_not_defined";
    public static final String ERR_MSG_DELIMITED_SCHEMA_NOT_FOUND = "err_msg_delimited_schema_not_found";
    /**
     * Attributes not defined differs from identity attribute not defined on the next line and from
     * missing attribute column names after it; three separate entries.
     */
    public static final String ERR_MSG_DELIMITED_ATTRIBUTES_NOT_DEFINED = "err_msg_delimited_attributes_not_defined";
    public static final String ERR_MSG_DELIMITED_IDENTITY_ATTRIBUTE_NOT_DEFINED = "err_msg_delimited_identity_attribute_not_defined";
    public static final String ERR_MSG_DELIMITED_MISSING_ATTRIBUTE_COLUMNNAMES = "err_msg_delimited_missing_attribute_columnnames";
    public static final String ERR_MSG_DELIMITED_BUILD_RULE_ERROR = "err_msg_delimited_build_rule_error";
    /**
     * Three iterator keys follow one another: error retrieving the iterator, iterator is null, and
     * iterate failure.
     */
    public static final String ERR_MSG_DELIMITED_ERROR_RETRIEVING_ITERATOR = "err_msg_delimited_error_retrieving_iterator";
    public static final String ERR_MSG_DELIMITED_ITERATOR_IS_NULL = "err_msg_delimited_iterator_is_null";
    public static final String ERR_MSG_DELIMITED_ITERATE_FAILURE = "err_msg_delimited_iterate_failure";
    public static final String ERR_MSG_DELIMITED_PARTITION_IS_NULL = "err_msg_delimited_partition_is_null";
    /**
     * Empty parsing text has a DELIMITED key here, while ERR_MSG_PARSE_TEXT_TYPE_EMPTY at the end
     * of the block has no DELIMITED word in name or value.
     */
    public static final String ERR_MSG_DELIMITED_FOUND_EMPTY_PARSING_TEXT = "err_msg_delimited_found_empty_parsing_text";
    /**
     * Stream keys come in three forms: no stream returned, filestream error and retrieve stream
     * error, each a separate value.
     */
    public static final String ERR_MSG_DELIMITED_NO_STREAM_RETURNED = "err_msg_delimited_no_stream_returned";
    public static final String ERR_MSG_DELIMITED_FILESTREAM_ERROR = "err_msg_delimited_filestream_error";
    /**
     * Header-column error and plain header error are separate keys.
     */
    public static final String ERR_MSG_DELIMITED_HEADER_COLUMN_ERROR = "err_msg_delimited_header_column_error";
    public static final String ERR_MSG_DELIMITED_HEADER_ERROR = "err_msg_delimited_header_error";
    public static final String ERR_MSG_DELIMITED_CONNECTOR_EXCEPTION = "err_msg_delimited_connector_exception";
    public static final String ERR_MSG_DELIMITED_RETRIEVE_STREAM_ERROR = "err_msg_delimited_retrieve_stream_error";
    public static final String ERR_MSG_DELIMITED_APPLICATION_IS_NULL = "err_msg_delimited_application_is_null";
    public static final String ERR_MSG_DELIMITED_INDEX_COLUMN_IS_NULL = "err_msg_delimited_index_column_is_null";
    /**
     * Existing and new object index values each have a null key, following the
     * index-column-is-null key above them.
     */
    public static final String ERR_MSG_DELIMITED_EXISTING_OBJ_INDEX_VALUE_IS_NULL = "err_msg_delimited_existing_obj_index_value_is_null";
    public static final String ERR_MSG_DELIMITED_NEW_OBJ_INDEX_VALUE_IS_NULL = "err_msg_delimited_new_obj_index_value_is_null";
    /**
     * Empty object and null object are two keys, so the two states resolve to different texts.
     */
    public static final String ERR_MSG_DELIMITED_OBJECT_IS_EMPTY = "err_msg_delimited_object_is_empty";
    public static final String ERR_MSG_DELIMITED_OBJECT_IS_NULL = "err_msg_delimited_object_is_null";
    /**
     * The only key in this block without DELIMITED in its name and value.
     */
    public static final String ERR_MSG_PARSE_TEXT_TYPE_EMPTY = "err_msg_parse_text_type_empty";

    /**
     * Common keys
     */
    public static final String SQL_ERROR = "sql_error";
    /**
     * GETOBJECTSQL is one run-together word in name and value, getobjectsql_error, and is a
     * separate entry from SQL_ERROR above.
     */
    public static final String GETOBJECTSQL_ERROR = "getobjectsql_error";
    /**
     * The value keeps Get and Return capitalised, error_Get_Return_null, so lowercasing the name
     * does not give it.
     */
    public static final String ERROR_GET_RETURN_NULL = "error_Get_Return_null";
    /**
     * Two provisioning keys follow: an invalid provisioning request exception and a custom
     * provisioning configuration key whose value starts error_message_.
     */
    public static final String CON_INVALID_PROVISIONING_REQUEST_EXCEPTION = "con_invalid_provisioning_request_exception";
    public static final String ERROR_MESSAGE_CUSTOM_PROVISIONING_CONFIGURATION = "error_message_custom_provisioning_configuration";
    /**
     * A suggestion key with no connector word in name or value.
     */
    public static final String SUGGESTION_NETWORK_CONNECTION = "suggestion_network_connection";
   /**
     * **************************** ORACLE DIRECT **************************************
     */
    public static final String CON_AGGREGATE_ORACLE_INSUFFICIENTPERMISSION_EXCEPTION_01045_ERROR  = "con_aggregate_oracle_insufficientPermission_exception_01045_error";
    /**
     * The code 01045 appears in several separate keys: this aggregate pair, a test-configuration
     * pair, an HRMS aggregate pair, an HRMS test-configuration pair and an EBS suggestion. Both
     * values here keep insufficientPermission in camel case.
     */
    public static final String CON_AGGREGATE_ORACLE_INSUFFICIENTPERMISSION_EXCEPTION_01045_SUGGESTION  = "con_aggregate_oracle_insufficientPermission_exception_01045_suggestion";

    /**
     * The value continues on the next line, as for the keys that follow. 01919 also appears in
     * CON_CREATE_ORACLE_OBJECTNOTFOUND_EXCEPTION_01919_ERROR, whose value joins objectnotfound
     * into one word.
     */
    public static final String CON_PROVISION_ORACLE_OBJECT_NOT_FOUND_EXCEPTION_01919_ERROR =
            "con_provision_oracle_object_not_found_exception_01919_error";
    public static final String CON_PROVISION_ORACLE_OBJECT_NOT_FOUND_EXCEPTION_01919_SUGGESTION  =
            "con_provision_oracle_object_not_found_exception_01919_suggestion";
    /**
     * Its suggestion counterpart is three declarations later, not adjacent; both values keep
     * insufficientPermission in camel case and carry no code number.
     */
    public static final String CON_PROVISION_ORACLE_INSUFFICIENTPERMISSION_EXCEPTION_ERROR    =
            "con_provision_oracle_insufficientPermission_exception_error";
    /**
     * 01920 also appears in CON_CREATE_ORACLE_OBJECTEXISTS_EXCEPTION_ORA_01920_ERROR, whose value
     * adds ora_ before the number and writes objectexists.
     */
    public static final String CON_PROVISION_ORACLE_OBJECT_EXIST_EXCEPTION_01920_ERROR   =
            "con_provision_oracle_object_exist_exception_01920_error";
    public static final String CON_PROVISION_ORACLE_OBJECT_EXIST_EXCEPTION_01920_SUGGESTION  =
            "con_provision_oracle_object_exist_exception_01920_suggestion";
    public static final String CON_PROVISION_ORACLE_INSUFFICIENTPERMISSION_EXCEPTION_SUGGESTION =
            "con_provision_oracle_insufficientPermission_exception_suggestion";
    /**
     * Suggestion for the null-password case; the error with the same stem, ending
     * null_password_error, is declared further down in this block.
     */
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_NULL_PASSWORD_SUGGESTION  =
            "con_test_conf_oracle_invalidconfig_exception_null_password_suggestion";

    /**
     * The test-configuration network pair has a preopcheck counterpart,
     * CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_NETWORK_ERROR, with values of its own.
     */
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_NETWORK_ERROR  =
            "con_test_conf_oracle_invalidconfig_exception_network_error";
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_NETWORK_SUGGESTION  =
            "con_test_conf_oracle_invalidconfig_exception_network_suggestion";
    /**
     * The code 12505 appears in one test_conf pair here and one preopcheck pair below, four keys
     * in all.
     */
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_12505_ERROR  =
            "con_test_conf_oracle_invalidconfig_exception_12505_error";
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_12505_SUGGESTION  =
            "con_test_conf_oracle_invalidconfig_exception_12505_suggestion";
    /**
     * Same layout for 28000: a test_conf pair here and a preopcheck pair below.
     */
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_28000_ERROR  =
            "con_test_conf_oracle_invalidconfig_exception_28000_error";
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_28000_SUGGESTION  =
            "con_test_conf_oracle_invalidconfig_exception_28000_suggestion";
    /**
     * Password-expiry pair; the preopcheck family has matching _PASSWORD_EXPIRE_ keys and the EBS
     * block has a suggestion of its own.
     */
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_PASSWORD_EXPIRE_ERROR  =
            "con_test_conf_oracle_invalidconfig_exception_password_expire_error";
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_PASSWORD_EXPIRE_SUGGESTION  =
            "con_test_conf_oracle_invalidconfig_exception_password_expire_suggestion";
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_NULL_PASSWORD_ERROR  =
            "con_test_conf_oracle_invalidconfig_exception_null_password_error";
    /**
     * The three additionalparam suggestions, client, algorithm and the general one, have no _error
     * counterparts; the first two end in error_suggestion.
     */
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_ADDITIONALPARAM_CLIENT_ERROR_SUGGESTION =
            "con_test_conf_oracle_invalidconfig_exception_additionalparam_client_error_suggestion";
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_ADDITIONALPARAM_ALGORITHM_ERROR_SUGGESTION =
            "con_test_conf_oracle_invalidconfig_exception_additionalparam_algorithm_error_suggestion";
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_ADDITIONALPARAM_ERROR_SUGGESTION =
            "con_test_conf_oracle_invalidconfig_exception_additionalparam_error_suggestion";
    /**
     * ClassNotFoundException stays camel case inside the value, in both this error and the
     * suggestion on the next declaration.
     */
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_CLASSNOTFOUNDEXCEPTION_ERROR =
            "con_test_conf_oracle_invalidconfig_exception_ClassNotFoundException_error";
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_CLASSNOTFOUNDEXCEPTION_SUGGESTION =
            "con_test_conf_oracle_invalidconfig_exception_ClassNotFoundException_suggestion";
    /**
     * 01017 pair for test configuration; a preopcheck 01017 pair follows later with its own
     * values.
     */
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_01017_ERROR =
            "con_test_conf_oracle_invalidconfig_exception_01017_error";
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_01017_SUGGESTION =
            "con_test_conf_oracle_invalidconfig_exception_01017_suggestion";
    /**
     * 01089 pair, split the same way between the test_conf and preopcheck families.
     */
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_01089_ERROR =
            "con_test_conf_oracle_invalidconfig_exception_01089_error";
    public static final String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_01089_SUGGESTION =
            "con_test_conf_oracle_invalidconfig_exception_01089_suggestion";
    /**
     * Test-configuration 01045 pair; the aggregate 01045 keys at the top of this block have
     * different values.
     */
    public static final String CON_TEST_CONF_ORACLE_INSUFFICIENTPERMISSION_EXCEPTION_01045_ERROR =
            "con_test_conf_oracle_insufficientPermission_exception_01045_error";
    public static final String CON_TEST_CONF_ORACLE_INSUFFICIENTPERMISSION_EXCEPTION_01045_SUGGESTION =
            "con_test_conf_oracle_insufficientPermission_exception_01045_suggestion";
    /**
     * The preopcheck keys from here repeat the test_conf codes 01017, 01089, 12505 and 28000 plus
     * class-not-found, network and password expiry, each pair with values starting
     * con_preopcheck_oracle_.
     */
    public static final String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_01017_ERROR =
            "con_preopcheck_oracle_invalidconfig_exception_01017_error";
    public static final String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_01017_SUGGESTION =
            "con_preopcheck_oracle_invalidconfig_exception_01017_suggestion";
    public static final String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_01089_ERROR =
            "con_preopcheck_oracle_invalidconfig_exception_01089_error";
    public static final String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_01089_SUGGESTION =
            "con_preopcheck_oracle_invalidconfig_exception_01089_suggestion";
    public static final String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_12505_ERROR =
            "con_preopcheck_oracle_invalidconfig_exception_12505_error";
    public static final String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_12505_SUGGESTION =
            "con_preopcheck_oracle_invalidconfig_exception_12505_suggestion";
    public static final String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_28000_ERROR =
            "con_preopcheck_oracle_invalidconfig_exception_28000_error";
    public static final String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_28000_SUGGESTION =
            "con_preopcheck_oracle_invalidconfig_exception_28000_suggestion";
    public static final String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_CLASSNOTFOUNDEXCEPTION_ERROR =
            "con_preopcheck_oracle_invalidconfig_exception_ClassNotFoundException_error";
    public static final String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_CLASSNOTFOUNDEXCEPTION_SUGGESTION =
            "con_preopcheck_oracle_invalidconfig_exception_ClassNotFoundException_suggestion";
    public static final String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_NETWORK_ERROR =
            "con_preopcheck_oracle_invalidconfig_exception_network_error";
    public static final String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_NETWORK_SUGGESTION =
            "con_preopcheck_oracle_invalidconfig_exception_network_suggestion";
    public static final String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_PASSWORD_EXPIRE_ERROR =
            "con_preopcheck_oracle_invalidconfig_exception_password_expire_error";
    public static final String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_PASSWORD_EXPIRE_SUGGESTION =
            "con_preopcheck_oracle_invalidconfig_exception_password_expire_suggestion";
    /**
     * Create-operation keys with a code number write ora_ before it and end _error or
     * _error_suggestion, for example
     * con_create_oracle_invalid_request_exception_ora_02380_error_suggestion.
     */
    public static final String CON_CREATE_ORACLE_INVALID_REQUEST_EXCEPTION_ORA_02380_ERROR =
            "con_create_oracle_invalid_request_exception_ora_02380_error";
    public static final String CON_CREATE_ORACLE_INVALID_REQUEST_EXCEPTION_ORA_02380_ERROR_SUGGESTION =
            "con_create_oracle_invalid_request_exception_ora_02380_error_suggestion";
    /**
     * Profile, quota space and table space each get a wrong-value error key, and none has a
     * suggestion counterpart.
     */
    public static final String CON_CREATE_ORACLE_WRONG_PROFILE_PROVIDED_ERROR =
            "con_create_oracle_wrong_profile_provided_error";
    public static final String CON_CREATE_ORACLE_WRONG_QUOTA_SPACE_PROVIDED_ERROR =
            "con_create_oracle_wrong_quota_space_provided_error";
    public static final String CON_CREATE_ORACLE_WRONG_TABLE_SPACE_PROVIDED_ERROR =
            "con_create_oracle_wrong_table_space_provided_error";
    public static final String CON_CREATE_ORACLE_ROLE_PRIVILEGES_EXIST_ERROR =
            "con_create_oracle_role_privileges_exist_error";
    public static final String CON_CREATE_ORACLE_TABLESPACE_PROFILES_PERMISSION_ERROR =
            "con_create_oracle_tablespace_profiles_permission_error";
    /**
     * Native identity not existing and identity attribute existing are separate keys, the second
     * written identityattr in one word.
     */
    public static final String CON_CREATE_ORACLE_NATIVE_IDENTITY_NOT_EXIST_ERROR =
            "con_create_oracle_native_identity_not_exist_error";
    public static final String CON_CREATE_ORACLE_IDENTITYATTR_EXIST_ERROR =
            "con_create_oracle_identityattr_exist_error";
    public static final String CON_CREATE_ORACLE_COLUMN_EXIST_ERROR =
            "con_create_oracle_column_exist_error";
    public static final String CON_CREATE_ORACLE_ROLE_EXIST_ERROR =
            "con_create_oracle_role_exist_error";
    public static final String CON_CREATE_ORACLE_ROLE_NAME_NOT_PROVIDED_ERROR =
            "con_create_oracle_role_name_not_provided_error";
    /**
     * Writes objectnotfound as one word, unlike the provision 01919 keys above, which use
     * object_not_found.
     */
    public static final String CON_CREATE_ORACLE_OBJECTNOTFOUND_EXCEPTION_01919_ERROR =
            "con_create_oracle_objectnotfound_exception_01919_error";
    public static final String CON_CREATE_ORACLE_OBJECTNOTFOUND_EXCEPTION_01919_SUGGESTION =
            "con_create_oracle_objectnotfound_exception_01919_suggestion";
    /**
     * objectexists is run together, with ora_ before 01920, unlike the provision key's
     * object_exist_exception_01920.
     */
    public static final String CON_CREATE_ORACLE_OBJECTEXISTS_EXCEPTION_ORA_01920_ERROR =
            "con_create_oracle_objectexists_exception_ora_01920_error";
    public static final String CON_CREATE_ORACLE_OBJECTEXISTS_EXCEPTION_ORA_01920_ERROR_SUGGESTION =
            "con_create_oracle_objectexists_exception_ora_01920_error_suggestion";
    /**
     * 00959 pair, following the ora_ and _error_suggestion pattern of the create keys.
     */
    public static final String CON_CREATE_ORACLE_INVALID_REQUEST_EXCEPTION_ORA_00959_ERROR =
            "con_create_oracle_invalid_request_exception_ora_00959_error";
    public static final String CON_CREATE_ORACLE_INVALID_REQUEST_EXCEPTION_ORA_00959_ERROR_SUGGESTION =
            "con_create_oracle_invalid_request_exception_ora_00959_error_suggestion";
    /**
     * Role-assignment pair whose values carry no code number.
     */
    public static final String CON_CREATE_ORACLE_INVALIDCONFIG_EXCEPTION_ROLE_ASSIGNMENT_ERROR =
            "con_create_oracle_invalidconfig_exception_role_assignment_error";
    public static final String CON_CREATE_ORACLE_INVALIDCONFIG_EXCEPTION_ROLE_ASSIGNMENT_ERROR_SUGGESTION =
            "con_create_oracle_invalidconfig_exception_role_assignment_error_suggestion";
    /**
     * The code 00972 appears here for create and again in
     * CON_ENABLE_DELETED_ORACLE_EXCEPTION_ORA_00972_ERROR_SUGGESTION; they are separate keys.
     */
    public static final String CON_CREATE_ORACLE_INVALIDRESPONSE_EXCEPTION_ORA_00972_ERROR =
            "con_create_oracle_invalidresponse_exception_ora_00972_error";
    public static final String CON_CREATE_ORACLE_INVALIDRESPONSE_EXCEPTION_ORA_00972_ERROR_SUGGESTION =
            "con_create_oracle_invalidresponse_exception_ora_00972_error_suggestion";
    /**
     * 00922 pair in the same ora_ format as the others.
     */
    public static final String CON_CREATE_ORACLE_INVALIDRESPONSE_EXCEPTION_ORA_00922_ERROR =
            "con_create_oracle_invalidresponse_exception_ora_00922_error";
    public static final String CON_CREATE_ORACLE_INVALIDRESPONSE_EXCEPTION_ORA_00922_ERROR_SUGGESTION =
            "con_create_oracle_invalidresponse_exception_ora_00922_error_suggestion";
    /**
     * Four general keys, default, invalid role name, invalid password and invalid user, none with
     * a code number.
     */
    public static final String CON_ORACLE_EXCEPTION_DEFAULT_ERROR = "con_oracle_exception_default_error";
    public static final String CON_ORACLE_EXCEPTION_INVALID_ROLENAME_ERROR = "con_oracle_exception_invalid_rolename_error";
    public static final String CON_ORACLE_EXCEPTION_INVALIDPASSWORD_ERROR = "con_oracle_exception_invalidpassword_error";
    public static final String CON_ORACLE_EXCEPTION_INVALIDUSER_ERROR = "con_oracle_exception_invaliduser_error";

    /**
     * The code 00942 appears in get-object keys for EBS and HRMS and in the HRMS aggregate pair,
     * each pair with its own values.
     */
    public static final String CON_GET_OBJECT_ORACLE_EBS_INVALIDCONFIG_EXCEPTION_00942_ERROR = "con_get_object_oracle_ebs_invalidconfig_exception_00942_error";
    public static final String CON_GET_OBJECT_ORACLE_EBS_INVALIDCONFIG_EXCEPTION_00942_SUGGESTION = "con_get_object_oracle_ebs_invalidconfig_exception_00942_suggestion";
    public static final String CON_GET_OBJECT_ORACLE_HRMS_INVALIDCONFIG_EXCEPTION_00942_ERROR = "con_get_object_oracle_hrms_invalidconfig_exception_00942_error";
    public static final String CON_GET_OBJECT_ORACLE_HRMS_INVALIDCONFIG_EXCEPTION_00942_SUGGESTION = "con_get_object_oracle_hrms_invalidconfig_exception_00942_suggestion";
    /**
     * HRMS aggregate keys keep insufficientPermission in camel case for both 00942 and 01045.
     */
    public static final String CON_AGGREGATE_ORACLE_HRMS_INSUFFICIENTPERMISSION_EXCEPTION_00942_ERROR = "con_aggregate_oracle_hrms_insufficientPermission_exception_00942_error";
    public static final String CON_AGGREGATE_ORACLE_HRMS_INSUFFICIENTPERMISSION_EXCEPTION_00942_SUGGESTION = "con_aggregate_oracle_hrms_insufficientPermission_exception_00942_suggestion";
    public static final String CON_AGGREGATE_ORACLE_HRMS_INSUFFICIENTPERMISSION_EXCEPTION_01045_ERROR = "con_aggregate_oracle_hrms_insufficientPermission_exception_01045_error";
    public static final String CON_AGGREGATE_ORACLE_HRMS_INSUFFICIENTPERMISSION_EXCEPTION_01045_SUGGESTION  = "con_aggregate_oracle_hrms_insufficientPermission_exception_01045_suggestion";

    /**
     * The generic enable-deleted error has no number; 01918 has an error and a suggestion, while
     * 00972 and 01031 have a suggestion only.
     */
    public static final String CON_ENABLE_DELETED_ORACLE_EXCEPTION_ORA_ERROR = "con_enable_deleted_oracle_exception_ora_error";
    public static final String CON_ENABLE_DELETED_ORACLE_EXCEPTION_ORA_01918_ERROR = "con_enable_deleted_oracle_exception_ora_01918_error";
    public static final String CON_ENABLE_DELETED_ORACLE_EXCEPTION_ORA_01918_ERROR_SUGGESTION = "con_enable_deleted_oracle_exception_ora_01918_error_suggestion";
    public static final String CON_ENABLE_DELETED_ORACLE_EXCEPTION_ORA_00972_ERROR_SUGGESTION = "con_enable_deleted_oracle_exception_ora_00972_error_suggestion";
    public static final String CON_ENABLE_DELETED_ORACLE_EXCEPTION_ORA_01031_ERROR_SUGGESTION = "con_enable_deleted_oracle_exception_ora_01031_error_suggestion";

    /**
     * Component-interface permission pair; the suggestion value is the error value with
     * _suggestion appended.
     */
    public static final String CON_ERROR_COMPONENT_INTERFACE_PERM_MISSING = "con_error_component_interface_perm_missing";
    public static final String CON_ERROR_COMPONENT_INTERFACE_PERM_MISSING_SUGGESTION = "con_error_component_interface_perm_missing_suggestion";
    /**
     * Three keys end in MSG_WITH_SUGGESTION, for HRMS, ORA and JDBC, and their values end
     * msg_with_suggestion.
     */
    public static final String ORA_HRMS_MSG_WITH_SUGGESTION="ora_hrms_msg_with_suggestion";
    public static final String ORA_MSG_WITH_SUGGESTION="ora_msg_with_suggestion";
    public static final String JDBC_MSG_WITH_SUGGESTION="jdbc_msg_with_suggestion";

    /**
     * Shares the invalid_proxy_auth_attr stem with
     * SUGG_MESSAGE_SALESFORCE_INVALID_PROXY_AUTH_ATTR, though this value carries no connector
     * word.
     */
    public static final String ERR_INVALID_PROXY_AUTH_ATTR = "err_invalid_proxy_auth_attr";
    /**
     * Shares the collectorservice_obligatory_string stem with
     * SUGG_MESSAGE_COLLECTORSERVICE_OBLIGATORY_STRING in the SALESFORCE block.
     */
    public static final String ERROR_MESSAGE_COLLECTORSERVICE_OBLIGATORY_STRING = "error_message_collectorservice_obligatory_string";

    /** User migration keys **/
    public static final String USER_PERMISSION_ERROR = "user_permission_error";
    public static final String ERR_USER_ID_MISSING_IN_PLAN = "err_user_id_missing_in_plan";
    // ========== Constants for localization ==========

    public static final String CON_PROV_POLICY_AIR_ACCOUNT="con_prov_policy_air_account";
    /**
     * Second of the two AIR policy keys, wipe after account.
     */
    public static final String CON_PROV_POLICY_AIR_WIPE="con_prov_policy_air_wipe";




    /**
     * The GMC keys write their last word in camel case inside the value, such as
     * con_prov_policy_gmc_enrollDn and con_prov_policy_gmc_unlockId, so lowercasing the name does
     * not give them.
     */
    public static final String CON_PROV_POLICY_GMC_ENROLL="con_prov_policy_gmc_enroll";
    public static final String CON_PROV_POLICY_GMC_ENROLLDN="con_prov_policy_gmc_enrollDn";
    public static final String CON_PROV_POLICY_GMC_ENROLLGMM="con_prov_policy_gmc_enrollGmm";
    public static final String CON_PROV_POLICY_GMC_ENROLLPOLICY="con_prov_policy_gmc_enrollPolicy";

    public static final String CON_PROV_POLICY_GMC_UNLOCK="con_prov_policy_gmc_unlock";
    public static final String CON_PROV_POLICY_GMC_UNLOCKID="con_prov_policy_gmc_unlockId";
    public static final String CON_PROV_POLICY_GMC_WIPE="con_prov_policy_gmc_wipe";
    public static final String CON_PROV_POLICY_GMC_WIPEFIELD="con_prov_policy_gmc_wipeField";

    /**
     * Invalid-system key beside the policy keys, with the shorter con_prov_ prefix.
     */
    public static final String CON_PROV_INVALID_SYSTEM="con_prov_invalid_system";



    /**
     * The MSSQL test-configuration keys keep their code parts in the value exactly as in the name,
     * such as 0_08S01 and 18456_S0001, with uppercase S.
     */
    public static final String TEST_CONF_MSSQL_INVALIDCONFIG_0_08S01_ERROR = "test_conf_mssql_invalidconfig_0_08S01_error";
    public static final String TEST_CONF_MSSQL_INVALIDCONFIG_0_08S01_SUGGESTION = "test_conf_mssql_invalidconfig_0_08S01_suggestion";

    public static final String TEST_CONF_MSSQL_INVALIDCONFIG_18456_S0001_ERROR = "test_conf_mssql_invalidconfig_18456_S0001_error";
    public static final String TEST_CONF_MSSQL_INVALIDCONFIG_18456_S0001_SUGGESTION = "test_conf_mssql_invalidconfig_18456_S0001_suggestion";

    /**
     * 18470 pair in the same format, with S0001 uppercase in the value.
     */
    public static final String TEST_CONF_MSSQL_INVALIDCONFIG_18470_S0001_ERROR= "test_conf_mssql_invalidconfig_18470_S0001_error";
    public static final String TEST_CONF_MSSQL_INVALIDCONFIG_18470_S0001_SUGGESTION= "test_conf_mssql_invalidconfig_18470_S0001_suggestion";

    /**
     * ClassNotFoundException stays camel case in the value, in both error and suggestion.
     */
    public static final String TEST_CONF_MSSQL_INVALIDCONFIG_CLASSNOTFOUNDEXCEPTION_ERROR = "test_conf_mssql_invalidconfig_ClassNotFoundException_error";
    public static final String TEST_CONF_MSSQL_INVALIDCONFIG_CLASSNOTFOUNDEXCEPTION_SUGGESTION = "test_conf_mssql_invalidconfig_ClassNotFoundException_suggestion";
    /**
     * 0_08001 pair following the same layout.
     */
    public static final String TEST_CONF_MSSQL_INVALIDCONFIG_0_08001_ERROR = "test_conf_mssql_invalidconfig_0_08001_error";
    public static final String TEST_CONF_MSSQL_INVALIDCONFIG_0_08001_SUGGESTION = "test_conf_mssql_invalidconfig_0_08001_suggestion";

    /**
     * Database list, database input and database permission each get an error and suggestion pair.
     */
    public static final String TEST_CONF_MSSQL_INVALID_DB_LIST_ERROR = "test_conf_mssql_invalid_db_list_error";
    public static final String TEST_CONF_MSSQL_INVALID_DB_LIST_SUGGESTION = "test_conf_mssql_invalid_db_list_suggestion";
    public static final String TEST_CONF_MSSQL_INVALID_DB_INPUT_ERROR = "test_conf_mssql_invalid_db_input_error";
    public static final String TEST_CONF_MSSQL_INVALID_DB_INPUT_SUGGESTION = "test_conf_mssql_invalid_db_input_suggestion";
    public static final String TEST_CONF_MSSQL_INSUFFICIENT_DB_PERM_ERROR = "test_conf_mssql_insufficient_db_perm_error";
    public static final String TEST_CONF_MSSQL_INSUFFICIENT_DB_PERM_SUGGESTION = "test_conf_mssql_insufficient_db_perm_suggestion";
    /**
     * A CON_CREATE_ORACLE_ key among the MSSQL keys; it ends in _message rather than _error.
     */
    public static final String CON_CREATE_ORACLE_INVALID_PERMISSION_MESSAGE  = "con_create_oracle_invalid_permission_message";

    /*************************************************************************************
     * *********************** peoplesoft connector keys ********************************
     *************************************************************************************/

    public static final String CON_ERROR_DEFAULT_PEOPLESOFT = "con_error_default_peoplesoft";
    /**
     * PSJOA jar class-not-found pair; the error value has no error word after jar, and the
     * suggestion appends _suggestion.
     */
    public static final String CON_ERROR_CLASSNOTFOUNDEXCEPTION_PSJOA_JAR = "con_error_classnotfoundexception_psjoa_jar";
    public static final String CON_ERROR_CLASSNOTFOUNDEXCEPTION_PSJOA_JAR_SUGGESTION = "con_error_classnotfoundexception_psjoa_jar_suggestion";
    /**
     * Blank host and port and blank user and password are two keys, written hostport and userpass
     * in both name and value.
     */
    public static final String ERROR_MESSAGE_BLANK_HOSTPORT_FOR_PEOPLESOFT_TEST_CONFIGURATION = "error_message_blank_hostport_for_peoplesoft_test_configuration";
    public static final String ERROR_MESSAGE_BLANK_USERPASS_FOR_PEOPLESOFT_TEST_CONFIGURATION = "error_message_blank_userpass_for_peoplesoft_test_configuration";

    // Common connector key
    public static final String CON_TEST_CONF_INVALID_CREDENTIALS = "con_test_conf_invalid_credentials";
    /**
     * nullorempty is run together in the value, con_test_conf_username_nullorempty.
     */
    public static final String CON_TEST_CONF_USERNAME_NULLOREMPTY = "con_test_conf_username_nullorempty";

    /**
     * workdayaccount is written as one word in name and value.
     */
    public static final String ERR_WORKDAYACCOUNT_DEFAULT = "err_workdayaccount_default";
    /**
     * Differs from ERROR_REQUIRED_ATTRIBUTE_IS_MISSING further down only by the word is, so the
     * two name separate entries.
     */
    public static final String ERROR_REQUIRED_ATTRIBUTE_MISSING ="error_required_attribute_missing";

    /**
     * **************************** SUCCESSFACTOR **************************************
     */
    public static final String ERROR_PROVISION_SUCCESSFACTOR_RULE_NOT_APPLICABLE  = "error_provision_successfactor_rule_not_applicable";
    /**
     * SUCCESSFACTOR keys use several prefixes, ERROR_PROVISION_SUCCESSFACTOR_,
     * PROVISION_SUCCESSFACTOR_, SUCCESS_FACTOR_, AGGREGATE_SUCCESSFACTOR_,
     * GET_OBJECT_SUCCESSFACTOR_, PREOP_SF_ and TESTCONF_SF_, so a search on one prefix misses the
     * rest.
     */
    public static final String ERROR_PROVISION_SUCCESSFACTOR_BLANK_EMAILADDRESS = "error_provision_successfactor_blank_emailaddress";
    public static final String ERROR_PROVISION_SUCCESSFACTOR_BLANK_USERNAME = "error_provision_successfactor_blank_username";
    /**
     * Two SUGG_WORKDAY keys sit in this block; their values begin sugg_workday_ like the later
     * WORKDAY suggestions.
     */
    public static final String SUGG_WORKDAY_INVALID_USER_PASSWORD = "sugg_workday_invalid_user_password";
    public static final String SUGG_WORKDAY_INVALID_CLIENTID_CLIENTSECRET_REFRESHTOKEN = "sugg_workday_invalid_clientid_clientsecret_refreshtoken";
    public static final String ERROR_PROVISION_SUCCESSFACTOR_INVALID_USER = "error_provision_successfactor_invalid_user";
    public static final String ERROR_PROVISION_SUCCESSFACTOR_ROLE_ATTR_NOT_SUPPORTED = "error_provision_successfactor_role_attr_not_supported";
    /**
     * Phone country code, extension, number and business phone picklist each have their own
     * blank-value key.
     */
    public static final String ERROR_PROVISION_SUCCESSFACTOR_BLANK_PHONE_COUNTRYCODE = "error_provision_successfactor_blank_phone_countrycode";
    public static final String ERROR_PROVISION_SUCCESSFACTOR_BLANK_PHONE_EXTENSION = "error_provision_successfactor_blank_phone_extension";
    public static final String ERROR_PROVISION_SUCCESSFACTOR_BLANK_PHONENUMBER = "error_provision_successfactor_blank_phonenumber";
    public static final String ERROR_PROVISION_SUCCESSFACTOR_BLANK_BUSINESS_PHONE_PICKLIST = "error_provision_successfactor_blank_business_phone_picklist";
    public static final String ERROR_PROVISION_SUCCESSFACTOR_OPERATION_NOT_SUPPORTED="error_provision_successfactor_operation_not_supported";
    public static final String ERROR_PROVISION_SUCCESSFACTOR_ATTR_NOT_SUPPORTED = "error_provision_successfactor_attr_not_supported";
    public static final String ERROR_PROVISION_SUCCESSFACTOR_FAILED_GROUPS = "error_provision_successfactor_failed_groups";
    public static final String ERROR_PROVISION_SUCCESSFACTOR_INVALID_ATTR_MAPPING = "error_provision_successfactor_invalid_attr_mapping";
    public static final String ERROR_PROVISION_SUCCESSFACTOR_INVALID_REQUEST_BODY = "error_provision_successfactor_invalid_request_body";
    public static final String ERROR_PROVISION_SUCCESSFACTOR_MANDATORY_PARAM_MISSING = "error_provision_successfactor_mandatory_param_missing";
    /**
     * Business-email picklist key without the ERROR_ prefix; its value begins
     * provision_successfactor_.
     */
    public static final String PROVISION_SUCCESSFACTOR_BLANK_BUSINESS_EMAIL_PICKLIST = "provision_successfactor_blank_business_email_picklist";
    /**
     * The value keeps pickList in camel case.
     */
    public static final String PROVISION_SUCCESSFACTOR_INVALID_CONFIG_PICKLIST_MAPPING = "provision_successfactor_invalid_config_pickList_mapping";
    public static final String PROVISION_SUCCESSFACTOR_INVALID_IDENTITY_REQUEST = "provision_successfactor_invalid_identity_request";
    public static final String PROVISION_SUCCESSFACTOR_INVALID_USER_ID_SUGGESTION = "provision_successfactor_invalid_user_id_suggestion";
    /**
     * SUCCESS_FACTOR_ keys write the connector as two words in both name and value, unlike
     * successfactor elsewhere.
     */
    public static final String SUCCESS_FACTOR_EXCEPTION_DEFAULT_ERROR = "success_factor_exception_default_error";
    public static final String SUCCESS_FACTOR_SOAP_AUTHENTICATION_FAILED = "success_factor_soap_authentication_failed";
    /**
     * emplstatus configuration pair for aggregation; the get-object employment-status keys further
     * down are separate.
     */
    public static final String AGGREGATE_SUCCESSFACTOR_INVALID_EMPLSTATUS_CONF_ERROR = "aggregate_successfactor_invalid_emplstatus_conf_error";
    public static final String AGGREGATE_SUCCESSFACTOR_INVALID_EMPLSTATUS_CONF_SUGGESTION = "aggregate_successfactor_invalid_emplstatus_conf_suggestion";
    /**
     * Bad-gateway suggestion for aggregation; TESTCONF_SF_SERVER_BAD_GATEWAY_EXCEPTION_SUGGESTION
     * is a separate test-connection key.
     */
    public static final String AGGREGATE_SUCCESSFACTOR_SERVER_BAD_GATEWAY_EXCEPTION_SUGGESTION = "aggregate_successfactor_server_bad_gateway_exception_suggestion";
    public static final String AGGREGATE_SUCCESSFACTOR_SERVER_INSUFFICIENT_PERMISSION_EXCEPTION_SUGGESTION = "aggregate_successfactor_server_insufficient_permission_exception_suggestion";
    //invalid ID in enableUser operation
    public static final String ERROR_PROVISION_SUCCESSFACTOR_PERSON_ID_EXTERNAL_NOT_FOUND = "error_provision_successfactor_Person_Id_External_not_Found";
    //successfactor test connection ConFex
    public static final String PREOP_SF_CONFEX_INVALID_CONFIG_SUGGESTION = "preop_sf_confex_invalid_config_suggestion";
    /**
     * Most PREOP_SF_CONFEX_ keys are suggestions; the HTTP one has a _MESSAGE and _SUGGESTION
     * pair, and the locked-account key has neither suffix.
     */
    public static final String PREOP_SF_CONFEX_HTTP_EXCEPTION_MESSAGE = "preop_sf_confex_http_exception_message";
    public static final String PREOP_SF_CONFEX_HTTP_EXCEPTION_SUGGESTION = "preop_sf_confex_http_exception_suggestion";
    public static final String PREOP_SF_CONFEX_INVALID_COMPANY_ID_SUGGESTION = "preop_sf_confex_invalid_company_id_suggestion";
    public static final String PREOP_SF_CONFEX_INVALID_USERNAME_OR_PASSWORD_SUGGESTION = "preop_sf_confex_invalid_username_or_password_suggestion";
    public static final String PREOP_SF_CONFEX_WRONG_BASE_URL_SUGGESTION = "preop_sf_confex_wrong_base_url_suggestion";
    public static final String PREOP_SF_CONFEX_USER_ACCOUNT_IS_LOCKED = "preop_sf_confex_user_account_is_locked";
    /**
     * Invalid client id, wrong private key and private key and client id mismatch are three
     * separate suggestions.
     */
    public static final String PREOP_SF_CONFEX_INVALID_CLIENT_ID_SUGGESTION = "preop_sf_confex_invalid_client_id_suggestion";
    public static final String PREOP_SF_CONFEX_WRONG_PRIVATE_KEY_SUGGESTION = "preop_sf_confex_wrong_private_key_suggestion";
    public static final String PREOP_SF_CONFEX_PRIVATE_KEY_CLIENTID_MISMATCH_SUGGESTION = "preop_sf_confex_private_key_clientid_mismatch_suggestion";
    //successfactor test connection PermissionEx
    public static final String PREOP_SF_PERMISSIONEX_USER_PERMISSIONS_MISSING_SUGGESTION = "preop_sf_permissionex_user_permissions_missing_suggestion";
    /**
     * Server-down suggestion with the PREOP_SF_ prefix but no CONFEX or PERMISSIONEX part.
     */
    public static final String PREOP_SF_SERVER_DOWN_EXCEPTION_SUGGESTION = "preop_sf_server_down_exception_suggestion";

    //successfactor TestConnection
    public static final String TESTCONF_SF_OBJECTNOTFOUND_EXCEPTION_SUGGESTION = "testconf_sf_objectnotfound_exception_suggestion";
    /**
     * Every TESTCONF_SF_ key, from object not found above to bad gateway below, ends in
     * _suggestion.
     */
    public static final String TESTCONF_SF_INVALIDUSERNAME_EXCEPTION_SUGGESTION = "testconf_sf_invalidusername_exception_suggestion";
    public static final String TESTCONF_SF_VERSION_EXCEPTION_SUGGESTION = "testconf_sf_version_exception_suggestion";
    public static final String TESTCONF_SF_USER_EXCEPTION_SUGGESTION = "testconf_sf_user_exception_suggestion";
    public static final String TESTCONF_SF_EMAIL_EXCEPTION_SUGGESTION = "testconf_sf_email_exception_suggestion";
    public static final String TESTCONF_SF_PHONE_EXCEPTION_SUGGESTION = "testconf_sf_phone_exception_suggestion";
    public static final String TESTCONF_SF_SUCCESSFACTOR_CONNECTION_FAILED_EXCEPTION_JAR_NOT_PRESENT_SUGGESTION = "testconf_sf_successfactor_connection_failed_exception_jar_not_present_suggestion";
    public static final String TESTCONF_SF_SERVER_BAD_GATEWAY_EXCEPTION_SUGGESTION = "testconf_sf_server_bad_gateway_exception_suggestion";


    /**
     * Not found, invalid person id and empl status each have a get-object error key, and only empl
     * status has a suggestion with the same stem.
     */
    public static final String GET_OBJECT_SUCCESSFACTOR_NOT_FOUND_ERROR = "get_object_successfactor_not_found_error";
    public static final String GET_OBJECT_SUCCESSFACTOR_INVALIDCONF_INVALIDPERSONID_ERROR = "get_object_successfactor_invalidconf_invalidpersonid_error";
    public static final String GET_OBJECT_SUCCESSFACTOR_INVALID_CONFIG_EMPL_STATUS_ERROR = "get_object_successfactor_invalid_config_empl_status_error";

    public static final String GET_OBJECT_SUCCESSFACTOR_INVALID_CONFIG_EMPL_STATUS_SUGGESTION ="get_object_successfactor_invalid_config_empl_status_suggestion";
    /**
     * A DROPBOX form key in this area; its value begins con_form_dropbox_.
     */
    public static final String CON_FORM_DROPBOX_ERR_PAGESIZE_VALUE = "con_form_dropbox_err_pagesize_value";


    /*************************************************************************************
     * **********************SAP Direct Connector Keys **********************************
     **************************************************************************************/
    /**
     * No entry for credentials file in password.properties
     */
    public static final String KEYSTORE_FILE_PATH_NOT_ENTERED = "keystore_file_path_not_entered";
    /**
     * SAP direct default error, with sapdirect as one word in the value.
     */
    public static final String SAPDIRECT_EXCEPTION_DEFAULT_ERROR = "sapdirect_exception_default_error";
    public static final String AGGREGATE_SAPDIRECT_INSUFFICIENT_PERMISSION_SUGGESTION = "aggregate_sapdirect_insufficient_permission_suggestion";
    public static final String ERROR_MESSAGE_SAP_DESTINATION_GET_FAILED = "error_message_sap_destination_get_failed";
    /**
     * Date formatting, date validation and invalid date format are three separate SAP date keys.
     */
    public static final String SAP_DATE_FORMATTING_ERROR = "sap_date_formatting_error";
    public static final String SAP_DATE_VALIDATION_ERROR = "sap_date_validation_error";
    /**
     * Deprecated-jar error and suggestion pair.
     */
    public static final String SAP_DEPRECATED_JAR_ERROR = "sap_deprecated_jar_error";
    public static final String SAP_DEPRECATED_JAR_SUGGESTION = "sap_deprecated_jar_suggestion";
    public static final String SAP_INVALID_DATE_FORMAT_ERROR = "sap_invalid_date_format_error";
    public static final String SAP_SELF_SERVICE_ENABLE_ERROR = "sap_self_service_enable_error";
    public static final String SAP_START_DATE_BEFORE_END_DATE_ERROR = "sap_start_date_before_end_date_error";

    /**
     * SAPGRC keys all have values beginning sapgrc_; invalid input, permission, bad request and
     * default end in _error, while invalid attribute and invalid operation do not.
     */
    public static final String SAPGRC_INVALID_ATTRIBUTE="sapgrc_invalid_attribute";
    public static final String SAPGRC_INVALID_INPUT_ERROR = "sapgrc_invalid_input_error";
    public static final String SAPGRC_PERMISSION_ERROR = "sapgrc_permission_error";
    public static final String SAPGRC_INVALID_OPERATION = "sapgrc_invalid_operation";
    public static final String SAPGRC_BAD_REQUEST_ERROR = "sapgrc_bad_request_error";
    public static final String SAPGRC_DEFAULT_ERROR = "sapgrc_default_error";

    /**
     * ****************************************NETSUITE *******************************
     */
    public static final String CON_NETSUITE_OBJECT_NOT_FOUND_ERROR = "con_netsuite_object_not_found_error";
    /**
     * NETSUITE object-not-found suggestion; its value is the error value above with _suggestion
     * appended.
     */
    public static final String CON_NETSUITE_OBJECT_NOT_FOUND_ERROR_SUGGESTION = "con_netsuite_object_not_found_error_suggestion";



    /**
     * ****************************MSSQL SERVER Direct Connector *******************************
     */
    public static final String MSSQL_DEFAULT_ERROR = "mssql_default_error";
    /**
     * Keys with the MSSQL_ prefix have lowercase values starting mssql_, while CON_MSSQL_ keys
     * below keep MSSQL uppercase in their values, such as con_MSSQL_create_dbuser_failure.
     */
    public static final String MSSQL_TEST_CONNECTION_EXCEPTION_MESSAGE = "mssql_test_connection_exception_message";
    public static final String MSSQL_PERMISSION_ASSIGNMENT_ERROR = "mssql_permission_assignment_error";
    /**
     * Target, target database and rights permission errors are three separate keys.
     */
    public static final String MSSQL_INVALID_TARGET_PERMISSION_ERROR="mssql_invalid_target_permission_error";
    public static final String MSSQL_INVALID_TARGET_DB_PERMISSION_ERROR="mssql_invalid_target_db_permission_error";
    public static final String MSSQL_INVALID_RIGHTS_PERMISSION_ERROR="mssql_invalid_rights_permission_error";
    public static final String MSSQL_INVALID_PERMISSION_REQUEST_ERROR="mssql_invalid_permission_request_error";
    public static final String MSSQL_SERVER_PERMISSION_REVOKE_ERROR="mssql_server_permission_revoke_error";
    public static final String CON_MSSQL_CREATE_DBUSER_FAILURE = "con_MSSQL_create_dbuser_failure";
    public static final String CON_MSSQL_CREATE_GROUP_WITH_INVALID_DATA = "con_MSSQL_create_group_with_invalid_data";
    /**
     * Group, login and user each have a without-delimiter key.
     */
    public static final String CON_MSSQL_CREATE_GROUP_WITHOUT_DELIMITER = "con_MSSQL_create_group_without_delimiter";
    public static final String CON_MSSQL_CREATE_LOGIN_WITHOUT_DELIMITER = "con_MSSQL_create_login_without_delimiter";
    public static final String CON_MSSQL_CREATE_SERVER_ROLE = "con_MSSQL_create_server_role";
    /**
     * Invalid server, invalid type and missing type are separate create-user keys.
     */
    public static final String CON_MSSQL_CREATE_USER_WITH_INVALID_SERVER = "con_MSSQL_create_user_with_invalid_server";
    public static final String CON_MSSQL_CREATE_USER_WITH_INVALID_TYPE = "con_MSSQL_create_user_with_invalid_type";
    public static final String CON_MSSQL_CREATE_USER_WITHOUT_DELIMITER = "con_MSSQL_create_user_without_delimiter";
    public static final String CON_MSSQL_CREATE_USER_WITHOUT_TYPE = "con_MSSQL_create_user_without_type";
    public static final String CON_MSSQL_DELETE_DATABASE_USER_FAILURE = "con_MSSQL_delete_database_user_failure";
    /**
     * A success key among failure keys; it and the delete-failure key above differ only in the
     * last word.
     */
    public static final String CON_MSSQL_DELETE_DATABASE_USER_SUCCESS = "con_MSSQL_delete_database_user_success";
    public static final String CON_MSSQL_NO_ACCESS_ON_DATABASES = "con_MSSQL_no_access_on_databases";


    /**
     * ****************************SAP Hana Direct Connector *******************************
     */

    public static final String CON_SAPHANA_EXCEPTION_DEFAULT_ERROR ="con_saphana_exception_default_error";
    /**
     * Date-format pair; the suggestion value is the error stem with _suggestion in place of
     * _error.
     */
    public static final String CON_SAPHANA_INVALID_DATE_FORMAT_ERROR = "con_saphana_invalid_date_format_error";
    public static final String CON_SAPHANA_INVALID_DATE_FORMAT_SUGGESTION = "con_saphana_invalid_date_format_suggestion";
    /**
     * The SAPHANA test-configuration keys, incorrecthost, invalidconfig, managesystemdown,
     * missingngdbcjar, nosuitabledriverfound, ssl_certificate and ssl_url, are suggestions only.
     */
    public static final String CON_TEST_CONF_SAPHANA_INCORRECTHOST_EXCEPTION_SUGGESTION = "con_test_conf_saphana_incorrecthost_exception_suggestion";
    public static final String CON_TEST_CONF_SAPHANA_INVALIDCONFIG_EXCEPTION_SUGGESTION = "con_test_conf_saphana_invalidconfig_exception_suggestion";
    public static final String CON_TEST_CONF_SAPHANA_MANAGESYSTEMDOWN_EXCEPTION_SUGGESTION = "con_test_conf_saphana_managesystemdown_exception_suggestion";
    public static final String CON_TEST_CONF_SAPHANA_MISSINGNGDBCJAR_EXCEPTION_SUGGESTION = "con_test_conf_saphana_missingngdbcjar_exception_suggestion";
    public static final String CON_TEST_CONF_SAPHANA_NOSUITABLEDRIVERFOUND_EXCEPTION_SUGGESTION = "con_test_conf_saphana_nosuitabledriverfound_exception_suggestion";
    public static final String CON_TEST_CONF_SAPHANA_SSL_CERTIFICATE_EXCEPTION_SUGGESTION = "con_test_conf_saphana_ssl_certificate_exception_suggestion";
    public static final String CON_TEST_CONF_SAPHANA_SSL_URL_EXCEPTION_SUGGESTION = "con_test_conf_saphana_ssl_url_exception_suggestion";

    /**
     * *********************************** Sybase  **************************************
     **/

    public static final String CON_SYBASE_EXCEPTION_DEFAULT_ERROR ="con_sybase_exception_default_error";

    /**
     * Aggregation default exception and insufficient-permission suggestion; the default key ends
     * in exception, not error.
     */
    public static final String CON_SYBASE_AGGREGATION_DEFAULT_EXCEPTION ="con_sybase_aggregation_default_exception";
    public static final String CON_SYBASE_AGGREGATION_INSUFFICIENT_PERMISSION_SUGGESTION ="con_sybase_aggregation_insufficient_permission_suggestion";

    /**
     * Invalid database and invalid user access each have an error and suggestion pair.
     */
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_INVALID_DB_ERROR = "con_test_conf_sybase_invalidconfig_exception_invalid_db_error";
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_INVALID_DB_SUGGESTION = "con_test_conf_sybase_invalidconfig_exception_invalid_db_suggestion";

    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_INVALID_USER_ACCESS_ERROR = "con_test_conf_sybase_invalidconfig_exception_invalid_user_access_error";
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_INVALID_USER_ACCESS_SUGGESTION = "con_test_conf_sybase_invalidconfig_exception_invalid_user_access_suggestion";

    /**
     * Codes such as 01ZZZ, JZ006, JZ003, JZ00L, JZ0PN, JZ0SJ and JZ0D5 stay uppercase inside the
     * values, in pairs ending _error and _suggestion.
     */
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_01ZZZ_ERROR = "con_test_conf_sybase_invalidconfig_exception_01ZZZ_error";
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_01ZZZ_SUGGESTION = "con_test_conf_sybase_invalidconfig_exception_01ZZZ_suggestion";

    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_JZ006_ERROR = "con_test_conf_sybase_invalidconfig_exception_JZ006_error";
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_JZ006_SUGGESTION = "con_test_conf_sybase_invalidconfig_exception_JZ006_suggestion";

    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_JZ003_ERROR = "con_test_conf_sybase_invalidconfig_exception_JZ003_error";
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_JZ003_SUGGESTION = "con_test_conf_sybase_invalidconfig_exception_JZ003_suggestion";

    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_JZ00L_ERROR = "con_test_conf_sybase_invalidconfig_exception_JZ00L_error";
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_JZ00L_SUGGESTION ="con_test_conf_sybase_invalidconfig_exception_JZ00L_suggestion";

    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_JZ0PN_ERROR ="con_test_conf_sybase_invalidconfig_exception_JZ0PN_error";
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_JZ0PN_SUGGESTION ="con_test_conf_sybase_invalidconfig_exception_JZ0PN_suggestion";

    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_JZ0SJ_ERROR ="con_test_conf_sybase_invalidconfig_exception_JZ0SJ_error";
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_JZ0SJ_SUGGESTION ="con_test_conf_sybase_invalidconfig_exception_JZ0SJ_suggestion";


    /**
     * The JZ0D5 error and suggestion are separated by blank lines; layout has no effect.
     */
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_JZ0D5_ERROR ="con_test_conf_sybase_invalidconfig_exception_JZ0D5_error";

    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_JZ0D5_SUGGESTION ="con_test_conf_sybase_invalidconfig_exception_JZ0D5_suggestion";


    /**
     * ClassNotFoundException stays camel case in both values.
     */
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_CLASSNOTFOUNDEXCEPTION_ERROR = "con_test_conf_sybase_invalidconfig_exception_ClassNotFoundException_error";
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_CLASSNOTFOUNDEXCEPTION_SUGGESTION = "con_test_conf_sybase_invalidconfig_exception_ClassNotFoundException_suggestion";

    /**
     * Driver error and suggestion pair, separate from the class-not-found pair.
     */
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_DRIVER_ERROR ="con_test_conf_sybase_invalidconfig_exception_driver_error";
    public static final String CON_TEST_CONF_SYBASE_INVALIDCONFIG_EXCEPTION_DRIVER_SUGGESTION ="con_test_conf_sybase_invalidconfig_exception_driver_suggestion";


    /**
     * Operation messages for delete login user, test connection, create login user, alias,
     * database group list and create list check have values beginning sybase_ without con_.
     */
    public static final String SYBASE_DELETE_LOGIN_USER_EXCEPTION_MESSAGE = "sybase_delete_login_user_exception_message";
    public static final String SYBASE_TEST_CONNECTION_EXCEPTION_MESSAGE = "sybase_test_connection_exception_message";
    public static final String SYBASE_ERROR_MESSAGE_FOR_CREATE_LOGIN_USER = "sybase_error_message_for_create_login_user";
    public static final String SYBASE_ERROR_MESSAGE_FOR_ALIAS_IN_CREATE_LOGIN_USER = "sybase_error_message_for_alias_in_create_login_user";
    public static final String SYBASE_ERROR_MESSAGE_FOR_DATABASE_GROUP_IN_CREATE_LOGIN_USER_LIST = "sybase_error_message_for_database_group_in_create_login_user_list";
    public static final String SYBASE_CHECK_CREATE_LOGIN_USER_LIST = "sybase_check_create_login_user_list";

    /*************************************************************************************
     * ******************************** TSS Connector ***********************************
     *************************************************************************************/
    public static final String TSS_LDAP_ERROR_SUGGESTION_AUTHENTICATIONEXCEPTION_001="tss_ldap_error_suggestion_authenticationexception_001";
    /**
     * TSS suggestion for a valid suffix; the value begins tss_ldap_.
     */
    public static final String TSS_LDAP_ERROR_SUGGESTION_PROVIDE_VALID_SUFFIX = "tss_ldap_error_suggestion_provide_valid_suffix";
    /*************************************************************************************
     * ******************************* RACF Connector ***********************************
     *************************************************************************************/
    public static final String RACF_LDAP_ERROR_SUGGESTION_AUTHENTICATIONEXCEPTION_R004062="racf_ldap_error_suggestion_authenticationexception_r004062";
    /**
     * RACF codes are written uppercase in the names but lowercase in the values, r004062 and
     * r000102.
     */
    public static final String RACF_LDAP_ERROR_SUGGESTION_AUTHENTICATIONEXCEPTION_R000102="racf_ldap_error_suggestion_authenticationexception_r000102";
    /**
     * A single suggestion shared by name between RACF and TSS.
     */
    public static final String RACF_TSS_LDAP_ERROR_SUGGESTION_PROVIDE_VALID_ACCOUNT_FILTER = "racf_tss_ldap_error_suggestion_provide_valid_account_filter";




    /**
     * **************************** Peoplesoft V2 **************************************
     */

    public static final String SUGG_MSG_PE2_APPL_ACCESS = "sugg_msg_pe2_appl_access";
    /**
     * Authentication-failure keys for disabled, locked, logon hours, expired and restriction have
     * values beginning pe2_auth_failure_ with no err or sugg prefix.
     */
    public static final String PE2_AUTH_FAILURE_DISABLED_USER = "pe2_auth_failure_disabled_user";
    public static final String PE2_AUTH_FAILURE_LOCKED_USER = "pe2_auth_failure_locked_user";
    public static final String PE2_AUTH_FAILURE_INVALID_LOGON_HOURS = "pe2_auth_failure_invalid_logon_hours";
    public static final String PE2_AUTH_FAILURE_ACCOUNT_EXPIRED = "pe2_auth_failure_account_expired";
    public static final String PE2_AUTH_FAILURE_ACCOUNT_RESTRICTION = "pe2_auth_failure_account_restriction";
    /**
     * Invalid current password key, with values beginning pe2_login_.
     */
    public static final String PE2_LOGIN_INVALID_CURRENT_PASSWORD = "pe2_login_invalid_current_password";

    /*************************************************************************************
     * *********************** peoplesoft connector keys ********************************
     *************************************************************************************/

    public static final String ERR_MSG_PE2_EMPTY_PORT = "err_msg_pe2_empty_port";
    /**
     * Port has two error keys, empty and invalid, and a suggestion for the invalid case only.
     */
    public static final String ERR_MSG_PE2_INVALID_PORT = "err_msg_pe2_invalid_port";
    public static final String SUGG_MSG_PE2_INVALID_PORT = "sugg_msg_pe2_invalid_port";
    /**
     * Empty host has an error key; invalid host or port has an error and a suggestion.
     */
    public static final String ERR_MSG_PE2_EMPTY_HOST = "err_msg_pe2_empty_host";
    public static final String ERR_MSG_PE2_INVALID_HOST_OR_PORT = "err_msg_pe2_invalid_host_or_port";
    public static final String SUGG_MSG_PE2_INVALID_HOST_OR_PORT = "sugg_msg_pe2_invalid_host_or_port";
    /**
     * Empty password pair, plus a suggestion for empty mandatory credentials with no error key.
     */
    public static final String ERR_MSG_PE2_EMPTY_PASSWORD = "err_msg_pe2_empty_password";
    public static final String SUGG_MSG_PE2_EMPTY_PASSWORD = "sugg_msg_pe2_empty_password";
    public static final String SUGG_MSG_PE2_EMPTY_MANDATORY_CREDENTIALS = "sugg_msg_pe2_empty_mandatory_credentials";
    /**
     * TSS user-revoked pair; the suggestion two lines down shares its stem with
     * ERR_MSG_PE2_USER_REVOKED in the earlier PE2 block.
     */
    public static final String ERR_MSG_PE2_TSS_USER_REVOKED = "err_msg_pe2_tss_user_revoked";
    public static final String SUGG_MSG_PE2_TSS_USER_REVOKED = "sugg_msg_pe2_tss_user_revoked";
    public static final String SUGG_MSG_PE2_USER_REVOKED = "sugg_msg_pe2_user_revoked";
    public static final String ERR_MSG_PE2_EMPTY_USERNAME = "err_msg_pe2_empty_username";
    /**
     * Shares the timeout_exception stem with ERR_MSG_PE2_TIMEOUT_EXCEPTION declared earlier; the
     * extra space after static final has no effect.
     */
    public static final String  SUGG_MSG_PE2_TIMEOUT_EXCEPTION = "sugg_msg_pe2_timeout_exception";
    /**
     * Connection-broken pair with err_msg_ and sugg_msg_ prefixes, separate from
     * PE2_ERR_CONNECTION_BROKEN.
     */
    public static final String ERR_MSG_PE2_CONNECTION_BROKEN = "err_msg_pe2_connection_broken";
    public static final String  SUGG_MSG_PE2_CONNECTION_BROKEN = "sugg_msg_pe2_connection_broken";
    /**
     * Connection-refused pair in the same err_msg_ and sugg_msg_ format.
     */
    public static final String ERR_MSG_PE2_CONNECTION_REFUSED = "err_msg_pe2_connection_refused";
    public static final String SUGG_MSG_PE2_CONNECTION_REFUSED = "sugg_msg_pe2_connection_refused";
    /**
     * DB2 keys interleaved with the PE2 keys; their values begin con_db2_.
     */
    public static final String CON_DB2_ACCOUNT_DOES_NOT_EXIST = "con_db2_account_does_not_exist";
    /**
     * Direct permission and permission provision are two DB2 permission keys.
     */
    public static final String CON_DB2_DIRECT_PERMISSION_ERROR="con_db2_direct_permission_error";
    public static final String CON_DB2_PERMISSION_PROVISION_ERROR="con_db2_permission_provision_error";
    
    public static final String CON_DB2_DISCOVER_SCHEMA_FAILURE = "con_db2_discover_schema_failure";
    public static final String CON_DB2_BUILD_MAP_RULE_ERROR = "con_db2_build_map_rule_error";
    /**
     * Deleting a database user and deleting a role have separate DB2 keys.
     */
    public static final String CON_DB2_DELETE_DATABASE_USER_ERROR = "con_db2_delete_database_user_error";
    public static final String CON_DB2_DELETE_ROLE_ERROR = "con_db2_delete_role_error";
    public static final String CON_DB2_GET_OBJECT_LIST_FAILURE = "con_db2_get_object_list_failure";
    public static final String CON_DB2_GET_OBJECT_NOT_FOUND = "con_db2_get_object_not_found";
    public static final String CON_DB2_INVALID_IDENTITY_ATTRIBUTE = "con_db2_invalid_identity_attribute";
    /**
     * Role privileges, user privileges and specific privileges each have their own revoke key.
     */
    public static final String CON_DB2_REVOKE_ROLE_PRIVILEGES_ERROR = "con_db2_revoke_role_privileges_error";
    public static final String CON_DB2_REVOKE_USER_PRIVILEGES_ERROR = "con_db2_revoke_user_privileges_error";
    public static final String CON_DB2_ROLE_DOES_NOT_EXIST = "con_db2_role_does_not_exist";
    public static final String CON_DB2_SPECIFIC_PRIVILEGES_REVOKE_ERROR = "con_db2_specific_privileges_revoke_error";

    /**
     * Administrator or password pair; both values spell the stem identically.
     */
    public static final String ERR_MSG_PE2_INAVLID_ADMINISTRATOR_OR_PASSWORD = "err_msg_pe2_inavlid_administrator_or_password";
    public static final String SUGG_MSG_PE2_INAVLID_ADMINISTRATOR_OR_PASSWORD = "sugg_msg_pe2_inavlid_administrator_or_password";

    /**
     * Empty mscs name error; the invalid mscs name and type keys are separate.
     */
    public static final String ERR_MSG_PE2_EMPTY_MSCS_NAME = "err_msg_pe2_empty_mscs_name";
    /**
     * Shares its cfe_for_io stem with ERR_MSG_CFE_FOR_IO in the earlier PE2 block; the ICE404,
     * ICE407 and ICE401 suggestions below pair the same way.
     */
    public static final String SUGG_MSG_CFE_FOR_IO = "sugg_msg_cfe_for_io";
    public static final String SUGG_MSG_ICE404 = "sugg_msg_ice404";
    public static final String SUGG_MSG_ICE407 = "sugg_msg_ice407";
    public static final String SUGG_MSG_ICE401 = "sugg_msg_ice401";
    /**
     * No route to host and unknown host each have an ICE error and suggestion pair.
     */
    public static final String ERR_MSG_ICE_FOR_NO_ROUTE_TO_HOST = "err_msg_ice_for_no_route_to_host";
    public static final String SUGG_MSG_ICE_FOR_NO_ROUTE_TO_HOST = "sugg_msg_ice_for_no_route_to_host";
    public static final String ERR_MSG_ICE_FOR_UNKNOWN_HOST = "err_msg_ice_for_unknown_host";
    public static final String SUGG_MSG_ICE_FOR_UNKNOWN_HOST = "sugg_msg_ice_for_unknown_host";
    /**
     * IPE403 and IRE429 have error and suggestion pairs, while IRE400 has an error key only.
     */
    public static final String ERR_MSG_IPE403 = "err_msg_ipe403";
    public static final String SUGG_MSG_IPE403 = "sugg_msg_ipe403";
    public static final String ERR_MSG_IRE400 = "err_msg_ire400";
    public static final String ERR_MSG_IRE429 = "err_msg_ire429";
    public static final String SUGG_MSG_IRE429 = "sugg_msg_ire429";
    /**
     * General keys without connector words for connection failed, timeout and failed request
     * execution.
     */
    public static final String ERR_MSG_CONNECTION_FAILED = "err_msg_connection_failed";
    public static final String ERR_MSG_TIMEOUT = "err_msg_timeout";
    public static final String ERR_MSG_FAILED_REQUEST_EXECUTION = "err_msg_failed_request_execution";
    /**
     * Two request-execution keys, plain and with_status, resolve to different entries.
     */
    public static final String ERR_MSG_FAILED_REQUEST_EXECUTION_WITH_STATUS = "err_msg_failed_request_execution_with_status";
    /**
     * Shares its appl_access stem with SUGG_MSG_PE2_APPL_ACCESS in the PE2 V2 block.
     */
    public static final String ERR_MSG_PE2_APPL_ACCESS = "err_msg_pe2_appl_access";
    /**
     * Suggestions sharing stems with earlier PE2 errors: invalid attribute type, allow admin,
     * empty identity attribute and empty user id, with the same casing in the values.
     */
    public static final String SUGG_MSG_PE2_INVALID_ATTRIBUTE_TYPE= "sugg_msg_pe2_invalid_attribute_type";
    public static final String SUGG_MSG_PE2_ALLOW_ADMIN_WITHPUT_PASSWORD_NO_ERROR = "sugg_msg_pe2_allow_admin_withput_password_no_error";
    public static final String SUGG_MSG_PE2_EMPTY_IDENTITYATTRIBUTE = "sugg_msg_pe2_empty_IdentityAttribute";
    public static final String SUGG_MSG_PE2_EMPTY_USER_ID = "sugg_msg_pe2_empty_USER_ID";
    //en.properties Error and suggestion keys for peopleSoft
    public static final String ERR_MSG_PE2_INVALID_TLS_CONFIGURATION ="err_msg_pe2_invalid_tls_configuration";
    /**
     * TLS configuration pair; the extra space after String has no effect.
     */
    public static final String  SUGG_MSG_PE2_INVALID_TLS_CONFIGURATION = "sugg_msg_pe2_invalid_tls_configuration";
    /**
     * Invalid mscs name, invalid mscs type and invalid wildcard suggestions share stems with error
     * keys in the earlier PE2 block.
     */
    public static final String  SUGG_MSG_PE2_INVALID_MSCS_NAME = "sugg_msg_pe2_invalid_mscs_name";
    public static final String  SUGG_MSG_PE2_INVALID_MSCS_TYPE = "sugg_msg_pe2_invalid_mscs_type";
    public static final String  SUGG_MSG_PE2_INVALID_WILDCARD = "sugg_msg_pe2_invalid_wildcard";

    /* Azure AD */
    public static final String ERROR_SPO_INVALID_GRANT_TYPE = "error_spo_invalid_grant_type";
    /**
     * The value begins error_o365_spo_, while the grant-type error above begins error_spo_.
     */
    public static final String ERROR_O365_SPO_BAD_REQUEST = "error_o365_spo_bad_request";
    /**
     * The value keeps Site capitalised, error_o365_spo_Site_collection_is_empty.
     */
    public static final String ERROR_O365_SPO_SITE_COLLECTION_IS_EMPTY = "error_o365_spo_Site_collection_is_empty";
    /**
     * Delta aggregation not supported for this group; ERR_SCIM_DELTA_AGGREGATION_NOT_SUPPORTED and
     * LDAP_ERROR_MESSAGE_DELTA_AGGREGATION_NOT_SUPPORTED are separate keys.
     */
    public static final String ERROR_O365_SPO_DELTA_AGGREGATION_NOT_SUPPORTED = "error_o365_spo_delta_aggregation_not_supported";
    public static final String SUGGESTION_FOR_INVALID_REFRESHTOKEN = "suggestion_for_invalid_refreshtoken";
    /**
     * Two domain suggestions: one with invalid and a capital S in Sharepoint, the other all
     * lowercase without invalid.
     */
    public static final String SUGGESTION_SHAREPOINT_DOMAIN_INVALID = "suggestion_Sharepoint_domain_invalid";
    public static final String SUGGESTION_SHAREPOINT_DOMAIN = "suggestion_sharepoint_domain";
    /**
     * The value keeps Azure capitalised.
     */
    public static final String ERROR_AZURE_GROUP_LOGIN_NAME_MISSING = "error_Azure_group_login_name_missing";
    /**
     * Resource tenant id and tenant id are separate null-value keys.
     */
    public static final String ERROR_RESOURCE_TENANT_ID_IS_NULL = "error_resource_tenant_id_is_null";
    public static final String ERROR_TENANT_ID_IS_NULL = "error_tenant_id_is_null";

    /**
     * Native_Identity stays capitalised in both error and suggestion values.
     */
    public static final String ERROR_NATIVE_IDENTITY_EMPTY = "error_Native_Identity_empty";
    public static final String SUGGESTION_NATIVE_IDENTITY_EMPTY = "suggestion_Native_Identity_empty";

    /* AzureAD type Bridge */
    public static final String AZUREAD_VALIDATION_ERR_INCORRECT_GRANT_TYPE = "azuread_validation_err_incorrect_grant_type";
    /**
     * Missing config attribute and missing auth server config attribute are separate validation
     * keys.
     */
    public static final String AZUREAD_VALIDATION_ERR_MISSING_CONFIG_ATTR = "azuread_validation_err_missing_config_attr";
    public static final String AZUREAD_VALIDATION_ERR_MISSING_AUTH_SERVER_CONFIG_ATTR = "azuread_validation_err_missing_auth_server_config_attr";

    /* AWS */

    public static final String TEST_CONF_AWS_ROLE_NAME_MISSING = "test_conf_aws_role_name_missing";
    /**
     * Account-id list conflict and exclude account-id list conflict are two keys.
     */
    public static final String TEST_CONF_AWS_ACCOUNT_IDS_LIST_CONFLICT = "test_conf_aws_account_ids_list_conflict";
    public static final String TEST_CONF_AWS_EXCLUDE_ACCOUNT_IDS_LIST_CONFLICT = "test_conf_aws_exclude_account_ids_list_conflict";
    public static final String TEST_CONF_AWS_USER_IN_DIFFERENT_ACCOUNT = "test_conf_aws_user_in_different_account";
    /**
     * Test-connection failure, its suggestion and the failure reason are three keys; values keep
     * the name's spelling, suggesion included.
     */
    public static final String TEST_CONF_AWS_ACCOUNT_TEST_CONN_FAILED = "test_conf_aws_account_test_conn_failed";
    public static final String TEST_CONF_AWS_ACCOUNT_TEST_CONN_FAILED_SUGGESION = "test_conf_aws_account_test_conn_failed_suggesion";
    public static final String TEST_CONF_AWS_ACCOUNT_TEST_FAILURE_REASON = "test_conf_aws_account_test_failure_reason";
    public static final String TEST_CONF_AWS_INSUFFICIENT_PERMISSION = "test_conf_aws_insufficient_permission";
    /**
     * Invalid config combination and invalid configuration are separate keys.
     */
    public static final String TEST_CONF_AWS_INVALID_CONFIG_COMBINATION = "test_conf_aws_invalid_config_combination";
    public static final String TEST_CONF_AWS_INVALID_CONFIGURATION = "test_conf_aws_invalid_configuration";
    /**
     * The value spells tocken as the name does.
     */
    public static final String TEST_CONF_AWS_TOCKEN_INVALID = "test_conf_aws_tocken_invalid";
    /**
     * Default key for this group, with the value aws_default_error.
     */
    public static final String AWS_DEFAULT_ERROR = "aws_default_error";
    /**
     * **************************** ZOOM **************************************
     */
    public static final String ERR_MSG_ZOOM_INVALID_ACCESS_TOKEN = "err_msg_zoom_invalid_access_token";
    /**
     * ZOOM errors for unsupported operation and object type have no SUGG keys, the SUGG keys for
     * empty items and empty userid update have no ERR keys, and the remaining ERR and SUGG keys
     * share stems.
     */
    public static final String ERR_MSG_ZOOM_EXPIRED_ACCESS_TOKEN = "err_msg_zoom_expired_access_token";
    public static final String ERR_MSG_ZOOM_UNKNOWN_HOST  = "err_msg_zoom_unknown_host";
    public static final String ERR_MSG_ZOOM_DOMAIN_DOES_NOT_MATCH = "err_msg_zoom_domain_does_not_match";
    public static final String ERR_MSG_ZOOM_UNSUPPORTED_OPERATION_TYPE = "err_msg_zoom_unsupported_operation_type";
    public static final String ERR_MSG_ZOOM_UNSUPPORTED_OBJECT_TYPE = "err_msg_zoom_unsupported_object_type";
    public static final String ERR_MSG_ZOOM_NO_PRIVILEGE = "err_msg_zoom_no_privilege";
    public static final String ERR_MSG_ZOOM_USER_DOES_NOT_EXISTS = "err_msg_zoom_user_does_not_exists";
    public static final String ERR_MSG_ZOOM_EMAIL_CAN_NOT_BE_SAME = "err_msg_zoom_email_can_not_be_same";
    public static final String ERR_MSG_ZOOM_USER_ALREADY_EXIST = "err_msg_zoom_user_already_exist";
    public static final String ERR_MSG_ZOOM_NOT_ENABLE_WEBINAR_FEATURE = "err_msg_zoom_not_enable_webinar_feature";
    public static final String ERR_MSG_ZOOM_GROUP_DOES_EXIST = "err_msg_zoom_group_does_exist";
    public static final String ERR_MSG_ZOOM_SSO_NOT_AVAILABLE = "err_msg_zoom_sso_not_available";

    public static final String SUGG_MSG_ZOOM_INVALID_ACCESS_TOKEN = "sugg_msg_zoom_invalid_access_token";
    public static final String SUGG_MSG_ZOOM_EXPIRED_ACCESS_TOKEN = "sugg_msg_zoom_expired_access_token";
    public static final String SUGG_MSG_ZOOM_UNKNOWN_HOST = "sugg_msg_zoom_unknown_host";
    public static final String SUGG_MSG_ZOOM_DOMAIN_DOES_NOT_MATCH = "sugg_msg_zoom_domain_does_not_match";
    public static final String SUGG_MSG_ZOOM_NO_PRIVILEGE = "sugg_msg_zoom_no_privilege";
    public static final String SUGG_MSG_ZOOM_USER_DOES_NOT_EXISTS = "sugg_msg_zoom_user_does_not_exists";
    public static final String SUGG_MSG_ZOOM_EMAIL_CAN_NOT_BE_SAME = "sugg_msg_zoom_email_can_not_be_same";
    /**
     * Separate from ERR_MSG_MONGO_EMPTY_ITEMS; the two values share only empty_items.
     */
    public static final String SUGG_MSG_ZOOM_EMPTY_ITEMS = "sugg_msg_zoom_empty_items";
    public static final String SUGG_MSG_ZOOM_USER_ALREADY_EXIST = "sugg_msg_zoom_user_already_exist";
    public static final String SUGG_MSG_ZOOM_EMPTY_USERID_UPDATE = "sugg_msg_zoom_empty_userid_update";

    public static final String SUGG_MSG_ZOOM_NOT_ENABLE_WEBINAR_FEATURE = "sugg_msg_zoom_not_enable_webinar_feature";
    public static final String SUGG_MSG_ZOOM_GROUP_DOES_EXIST = "sugg_msg_zoom_group_does_exist";
    public static final String SUGG_MSG_ZOOM_SSO_NOT_AVAILABLE = "sugg_msg_zoom_sso_not_available";
    /**
     * These DROPBOX keys put empty before dropbox in the value, err_msg_empty_dropbox_url, unlike
     * the ERR_MSG_DROPBOX_ keys.
     */
    public static final String ERR_MSG_EMPTY_DROPBOX_URL = "err_msg_empty_dropbox_url";
    public static final String ERR_MSG_EMPTY_DROPBOX_ACCESS_TOKEN = "err_msg_empty_dropbox_access_token";

    /**
     * The value continues on the next line; delta aggregation not supported here is a SCIM key
     * separate from the other delta-not-supported keys.
     */
    public static final String ERR_SCIM_DELTA_AGGREGATION_NOT_SUPPORTED =
            "err_scim_delta_aggregation_not_supported";

    /* Google Apps */

    public static final String GOOGLE_APPS_DIRECT_ERROR_SUGGESTION_INVALID_REFRESH_TOKEN = "google_apps_direct_error_suggestion_invalid_refresh_token";
    /**
     * The GOOGLE_APPS_DIRECT_ suggestions cover refresh token, IO exception, test connection and
     * invalid format, while error messages exist for invalid format and test connection only.
     */
    public static final String GOOGLE_APPS_DIRECT_ERROR_SUGGESTION_IO_EXCEPTION = "google_apps_direct_error_suggestion_io_exception";
    public static final String GOOGLE_APPS_DIRECT_ERROR_SUGGESTION_TEST_CONNECTION_FAILED = "google_apps_direct_error_suggestion_test_connection_failed";
    public static final String GOOGLE_APPS_DIRECT_ERROR_SUGGESTION_INVALID_FORMAT = "google_apps_direct_error_suggestion_invalid_format";
    public static final String GOOGLE_APPS_DIRECT_ERROR_MESSAGE_INVALID_FORMAT = "google_apps_direct_error_message_invalid_format";
    public static final String GOOGLE_APPS_DIRECT_ERROR_MESSAGE_TEST_CONNECTION_FAILED = "google_apps_direct_error_message_test_connection_failed";



    /**
     * **************************** Zendesk *******************************
     */
    public static final String ERR_MSG_ZENDESK_MALFORM_URL = "err_msg_zendesk_malform_url";
    /**
     * Malformed-URL suggestion; the value writes malform as in the name.
     */
    public static final String SUGG_MSG_ZENDESK_MALFORM_URL = "sugg_msg_zendesk_malform_url";

    /**
     * Grant type has an error key and no suggestion.
     */
    public static final String ERR_MSG_ZENDESK_INVALID_GRANT_TYPE = "err_msg_zendesk_invalid_grant_type";

    /**
     * Rate limit has an error key and no suggestion.
     */
    public static final String ERR_MSG_ZENDESK_EXCEEDED_RATE_LIMIT = "err_msg_zendesk_exceeded_rate_limit";

    /**
     * Auth-type pair.
     */
    public static final String ERR_MSG_ZENDESK_INVALID_AUTH_TYPE = "err_msg_zendesk_invalid_auth_type";
    public static final String SUGG_MSG_ZENDESK_INVALID_AUTH_TYPE = "sugg_msg_zendesk_invalid_auth_type";

    /**
     * HTTPS API pair.
     */
    public static final String ERR_MSG_ZENDESK_HTTPS_API = "err_msg_zendesk_https_api";
    public static final String SUGG_MSG_ZENDESK_HTTPS_API = "sugg_msg_zendesk_https_api";

    /**
     * Required-field errors for token URL, URL, client secret, client id and email have no
     * suggestions.
     */
    public static final String ERR_MSG_ZENDESK_TOKEN_URL_REQUIRED = "err_msg_zendesk_token_url_required";
    public static final String ERR_MSG_ZENDESK_URL_REQUIRED = "err_msg_zendesk_url_required";
    public static final String ERR_MSG_ZENDESK_CLIENT_SECRET_REQUIRED = "err_msg_zendesk_client_secret_required";
    public static final String ERR_MSG_ZENDESK_CLIENT_ID_REQUIRED = "err_msg_zendesk_client_id_required";
    public static final String ERR_MSG_ZENDESK_EMAIL_REQUIRED = "err_msg_zendesk_email_required";

    /**
     * Transaction-reach error without a suggestion.
     */
    public static final String ERR_MSG_ZENDESK_TRANSACTION_REACH = "err_msg_zendesk_transaction_reach";


    /**
     * **************************** Atlassian *******************************
     */
    public static final String ERR_MSG_ATLASSIAN_BASE_URL_WITHOUT_PROTOCOL = "err_msg_atlassian_base_url_without_protocol";
    /**
     * ERR keys from BASE_URL_WITHOUT_PROTOCOL to USER_NOT_FOUND run in ascending order of value;
     * the SUGG list repeats the same stems except the two INVALID_OPERATION keys and
     * USER_NOT_FOUND.
     */
    public static final String ERR_MSG_ATLASSIAN_EMPTY_API_TOKEN = "err_msg_atlassian_empty_api_token";
    public static final String ERR_MSG_ATLASSIAN_EMPTY_BASE_URL = "err_msg_atlassian_empty_base_url";
    public static final String ERR_MSG_ATLASSIAN_EMPTY_EMAIL_ADDRESS = "err_msg_atlassian_empty_email_address";
    public static final String ERR_MSG_ATLASSIAN_EMPTY_PASSWORD = "err_msg_atlassian_empty_password";
    public static final String ERR_MSG_ATLASSIAN_EMPTY_SITE_URL = "err_msg_atlassian_empty_site_url";
    public static final String ERR_MSG_ATLASSIAN_EMPTY_USERNAME = "err_msg_atlassian_empty_username";
    public static final String ERR_MSG_ATLASSIAN_FORBIDDEN_USER = "err_msg_atlassian_forbidden_user";
    public static final String ERR_MSG_ATLASSIAN_INVALID_API_TOKEN = "err_msg_atlassian_invalid_api_token";
    public static final String ERR_MSG_ATLASSIAN_INVALID_BASE_URL = "err_msg_atlassian_invalid_base_url";
    public static final String ERR_MSG_ATLASSIAN_INVALID_CREDENTIALS = "err_msg_atlassian_invalid_credentials";
    public static final String ERR_MSG_ATLASSIAN_INVALID_EMAIL = "err_msg_atlassian_invalid_email";
    /**
     * operation1 and operation2 are distinct keys differing by the trailing digit.
     */
    public static final String ERR_MSG_ATLASSIAN_INVALID_OPERATION1 = "err_msg_atlassian_invalid_operation1";
    public static final String ERR_MSG_ATLASSIAN_INVALID_OPERATION2 = "err_msg_atlassian_invalid_operation2";
    public static final String ERR_MSG_ATLASSIAN_INVALID_SITE_URL = "err_msg_atlassian_invalid_site_url";
    public static final String ERR_MSG_ATLASSIAN_USER_NOT_FOUND = "err_msg_atlassian_user_not_found";

    /**
     * The SUGG keys also run in ascending order of value, stem for stem with the ERR keys above.
     */
    public static final String SUGG_MSG_ATLASSIAN_BASE_URL_WITHOUT_PROTOCOL = "sugg_msg_atlassian_base_url_without_protocol";
    public static final String SUGG_MSG_ATLASSIAN_EMPTY_API_TOKEN = "sugg_msg_atlassian_empty_api_token";
    public static final String SUGG_MSG_ATLASSIAN_EMPTY_BASE_URL = "sugg_msg_atlassian_empty_base_url";
    public static final String SUGG_MSG_ATLASSIAN_EMPTY_EMAIL_ADDRESS = "sugg_msg_atlassian_empty_email_address";
    public static final String SUGG_MSG_ATLASSIAN_EMPTY_PASSWORD = "sugg_msg_atlassian_empty_password";
    public static final String SUGG_MSG_ATLASSIAN_EMPTY_SITE_URL = "sugg_msg_atlassian_empty_site_url";
    public static final String SUGG_MSG_ATLASSIAN_EMPTY_USERNAME = "sugg_msg_atlassian_empty_username";
    public static final String SUGG_MSG_ATLASSIAN_FORBIDDEN_USER = "sugg_msg_atlassian_forbidden_user";
    public static final String SUGG_MSG_ATLASSIAN_INVALID_API_TOKEN = "sugg_msg_atlassian_invalid_api_token";
    public static final String SUGG_MSG_ATLASSIAN_INVALID_BASE_URL = "sugg_msg_atlassian_invalid_base_url";
    public static final String SUGG_MSG_ATLASSIAN_INVALID_CREDENTIALS = "sugg_msg_atlassian_invalid_credentials";
    public static final String SUGG_MSG_ATLASSIAN_INVALID_EMAIL = "sugg_msg_atlassian_invalid_email";
    public static final String SUGG_MSG_ATLASSIAN_INVALID_SITE_URL = "sugg_msg_atlassian_invalid_site_url";


    /**
     * **************************** Box *******************************
     */
    public static final String BOX_CONNECTOR_CANNOT_RETRIEVE_NEW_AUTH_TOKEN_CLIENT_ID_CANNOT_BE_NULL = "box_connector_cannot_retrieve_new_auth_token_client_id_cannot_be_null";
    /**
     * The BOX keys from the client-id one above to the refresh-token-expired one below run in
     * ascending order of value.
     */
    public static final String BOX_CONNECTOR_CANNOT_RETRIEVE_NEW_AUTH_TOKEN_CLIENT_SECRET_CANNOT_BE_NULL = "box_connector_cannot_retrieve_new_auth_token_client_secret_cannot_be_null";
    /**
     * Client id, client secret and refresh token each have their own cannot-be-null key.
     */
    public static final String BOX_CONNECTOR_CANNOT_RETRIEVE_NEW_AUTH_TOKEN_REFRESH_TOKEN_CANNOT_BE_NULL = "box_connector_cannot_retrieve_new_auth_token_refresh_token_cannot_be_null";
    public static final String BOX_CONNECTOR_CHECK_CLIENT_ID = "box_connector_check_client_id";
    public static final String BOX_CONNECTOR_CHECK_ENTERPRISE_ID = "box_connector_check_enterprise_id";
    public static final String BOX_CONNECTOR_CHECK_PUBLIC_KEY_ID = "box_connector_check_public_key_id";
    public static final String BOX_CONNECTOR_COULD_NOT_GET_ACCESS_REFRESH_TOKEN_FROM_BOX = "box_connector_could_not_get_access_refresh_token_from_box";
    public static final String BOX_CONNECTOR_COULD_NOT_RETRIEVE_BOX_OBJECT = "box_connector_could_not_retrieve_box_object";
    /**
     * Current tokens expired and refresh token expired are separate keys.
     */
    public static final String BOX_CONNECTOR_CURRENT_TOKENS_EXPIRED = "box_connector_current_tokens_expired";
    public static final String BOX_CONNECTOR_DELTA_AGGREGATION_ERROR = "box_connector_delta_aggregation_error";
    public static final String BOX_CONNECTOR_ENTER_VALID_CREDS = "box_connector_enter_valid_creds";
    public static final String BOX_CONNECTOR_ERROR_SERIALIZING_TOKEN = "box_connector_error_serializing_token";
    public static final String BOX_CONNECTOR_ERROR_TOKEN_OBJECT_NOT_NULL = "box_connector_error_token_object_not_null";
    public static final String BOX_CONNECTOR_FAILED_TO_LOGIN_INTO_BOX_SERVER = "box_connector_failed_to_login_into_box_server";
    public static final String BOX_CONNECTOR_FAILED_TO_RETRIEVE_BOX_GROUPS = "box_connector_failed_to_retrieve_box_groups";
    public static final String BOX_CONNECTOR_FAILED_TO_RETRIEVE_BOX_TOKENS = "box_connector_failed_to_retrieve_box_tokens";
    public static final String BOX_CONNECTOR_FAILED_TO_RETRIEVE_NEW_ACCESS_OR_REFRESH_TOKEN = "box_connector_failed_to_retrieve_new_access_or_refresh_token";
    public static final String BOX_CONNECTOR_INVALID_TOKEN_URL = "box_connector_invalid_token_url";
    public static final String BOX_CONNECTOR_LOGIN_ATTRIBUTE_NOT_FOUND = "box_connector_login_attribute_not_found";
    public static final String BOX_CONNECTOR_NAME_ATTRIBUTE_NOT_FOUND = "box_connector_name_attribute_not_found";
    /**
     * A key for new tokens generated among the failure keys.
     */
    public static final String BOX_CONNECTOR_NEW_TOKENS_GENERATED = "box_connector_new_tokens_generated";
    public static final String BOX_CONNECTOR_NO_REFRESH_TOKEN_CONFIGURED = "box_connector_no_refresh_token_configured";
    public static final String BOX_CONNECTOR_OBJECT_DETAILS_NEEDED = "box_connector_object_details_needed";
    /**
     * A single key for a missing object id in a modify provisioning request.
     */
    public static final String BOX_CONNECTOR_OBJECT_ID_NOT_SPECIFIED_FOR_MODIFY_PROVISIONING_REQUEST = "box_connector_object_id_not_specified_for_modify_provisioning_request";
    public static final String BOX_CONNECTOR_OBJECT_NOT_FOUND = "box_connector_object_not_found";
    public static final String BOX_CONNECTOR_PASSWORD_MODIFICATION_NOT_ALLOWED = "box_connector_password_modification_not_allowed";
    public static final String BOX_CONNECTOR_PUBLIC_KEY_ID_EMPTY = "box_connector_public_key_id_empty";
    public static final String BOX_CONNECTOR_REFRESH_TOKEN_HAS_EXPIRED = "box_connector_refresh_token_has_expired";


    /**
     * **************************** S/4HANA Cloud *******************************
     */
    public static final String S4HANACLOUD_ATTRIBUTE_NOT_SUPPORTED_ERROR = "s4hanacloud_attribute_not_supported_error";
    /**
     * The S4HANACLOUD keys run in ascending order of value.
     */
    public static final String S4HANACLOUD_CHANGE_PASSWORD_NOT_SUPPORTED_ERROR = "s4hanacloud_change_password_not_supported_error";
    public static final String S4HANACLOUD_CREATE_NOT_SUPPORTED_ERROR = "s4hanacloud_create_not_supported_error";
    /**
     * Default error for this group.
     */
    public static final String S4HANACLOUD_DEFAULT_ERROR = "s4hanacloud_default_error";
    public static final String S4HANACLOUD_DELETE_NOT_SUPPORTED_ERROR = "s4hanacloud_delete_not_supported_error";
    public static final String S4HANACLOUD_DISABLE_NOT_SUPPORTED_ERROR = "s4hanacloud_disable_not_supported_error";
    /**
     * The role detail file keys come in pairs for empty, invalid path, permission and unsupported
     * type.
     */
    public static final String S4HANACLOUD_EMPTY_ROLE_DETAIL_FILE_ERROR = "s4hanacloud_empty_role_detail_file_error";
    public static final String S4HANACLOUD_EMPTY_ROLE_DETAIL_FILE_SUGGESTION = "s4hanacloud_empty_role_detail_file_suggestion";
    public static final String S4HANACLOUD_ENABLE_NOT_SUPPORTED_ERROR = "s4hanacloud_enable_not_supported_error";
    public static final String S4HANACLOUD_IDENTITY_ATTRIBUTE_NOT_FOUND_ERROR = "s4hanacloud_identity_attribute_not_found_error";
    public static final String S4HANACLOUD_IDENTITY_ATTRIBUTE_NOT_FOUND_SUGGESTION = "s4hanacloud_identity_attribute_not_found_suggestion";
    /**
     * The invalid-configuration family has plain, forbidden and invalid-url variants, and the
     * plain and invalid-url ones have suggestions.
     */
    public static final String S4HANACLOUD_INVALID_CONFIGURATION_ERROR = "s4hanacloud_invalid_configuration_error";
    public static final String S4HANACLOUD_INVALID_CONFIGURATION_FORBIDDEN_ERROR = "s4hanacloud_invalid_configuration_forbidden_error";
    public static final String S4HANACLOUD_INVALID_CONFIGURATION_INVALID_URL_ERROR = "s4hanacloud_invalid_configuration_invalid_url_error";
    public static final String S4HANACLOUD_INVALID_CONFIGURATION_INVALID_URL_SUGGESTION = "s4hanacloud_invalid_configuration_invalid_url_suggestion";
    public static final String S4HANACLOUD_INVALID_CONFIGURATION_SUGGESTION = "s4hanacloud_invalid_configuration_suggestion";
    public static final String S4HANACLOUD_INVALID_ROLE_DETAIL_FILE_PATH_ERROR = "s4hanacloud_invalid_role_detail_file_path_error";
    public static final String S4HANACLOUD_INVALID_ROLE_DETAIL_FILE_PATH_SUGGESTION = "s4hanacloud_invalid_role_detail_file_path_suggestion";
    public static final String S4HANACLOUD_ROLE_DETAIL_FILE_PERMISSION_ERROR = "s4hanacloud_role_detail_file_permission_error";
    public static final String S4HANACLOUD_ROLE_DETAIL_FILE_PERMISSION_SUGGESTION = "s4hanacloud_role_detail_file_permission_suggestion";
    public static final String S4HANACLOUD_ROLE_NOT_FOUND_SUGGESTION = "s4hanacloud_role_not_found_suggestion";
    public static final String S4HANACLOUD_UNSUPPORTED_FILE_TYPE_ERROR = "s4hanacloud_unsupported_file_type_error";
    public static final String S4HANACLOUD_UNSUPPORTED_FILE_TYPE_SUGGESTION = "s4hanacloud_unsupported_file_type_suggestion";
    public static final String S4HANACLOUD_URL_NOT_FOUND_ERROR = "s4hanacloud_url_not_found_error";


    // Workday Connector
    public static final String ERR_WORKDAY_MISSING_REST_ALIAS_MAPPING = "err_workday_missing_rest_alias_mapping";
    /**
     * REST config not enabled and REST alias map not configured are separate keys.
     */
    public static final String ERR_WORKDAY_REST_CONFIG_NOT_ENABLED = "err_workday_rest_config_not_enabled";
    public static final String ERR_WORKDAY_REST_ALIAS_MAP_NOT_CONFIGURED = "err_workday_rest_alias_map_not_configured";


    // MongoDB
    public static final String ERR_MSG_MONGO_EMPTY_API_URL = "err_msg_mongo_empty_API_URL";
    /**
     * The MONGO keys run in ascending order of value, and the earlier err_msg_mongo_empty_API_URL
     * keeps API_URL uppercase.
     */
    public static final String ERR_MSG_MONGO_EMPTY_ITEMS = "err_msg_mongo_empty_items";
    public static final String ERR_MSG_MONGO_EMPTY_PUBLIC_OR_PRIVATE_KEY = "err_msg_mongo_empty_public_or_private_key";
    public static final String ERR_MSG_MONGO_INVALID_CONFIGURATION = "err_msg_mongo_invalid_configuration";
    public static final String ERR_MSG_MONGO_INVALID_EXCLUDE_PROJECT_NAMES = "err_msg_mongo_invalid_exclude_project_names";
    public static final String ERR_MSG_MONGO_INVALID_IDENTITY = "err_msg_mongo_invalid_identity";
    public static final String ERR_MSG_MONGO_INVALID_INCLUDE_PROJECT_NAMES = "err_msg_mongo_invalid_include_project_names";
    public static final String ERR_MSG_MONGO_INVALID_PROJECT_NAME_ERROR = "err_msg_mongo_invalid_project_name_error";
    public static final String ERR_MSG_MONGO_NO_PROJECTS_DEFINED = "err_msg_mongo_no_projects_defined";
    public static final String ERR_MSG_MONGO_UNSUPPORTED_ATTRIBUTE = "err_msg_mongo_unsupported_attribute";
    public static final String ERR_MSG_MONGO_UNSUPPORTED_OPERATION_TYPE = "err_msg_mongo_unsupported_operation_type";

    /*---------------------------- Workday Connector ---------------------------- */

    // Errors
    public static final String ERR_WORKDAY_ACCESS_TOKEN_INVALID = "err_workday_access_token_invalid";
    /**
     * The WORKDAY error keys from access token invalid to worker wid not found run in ascending
     * order of value.
     */
    public static final String ERR_WORKDAY_DELETE_NOT_SUPPORTED = "err_workday_delete_not_supported";
    public static final String ERR_WORKDAY_INVALID_DEFAULT_PRIMARY_VALUE = "err_workday_invalid_default_primary_value";
    public static final String ERR_WORKDAY_INVALID_SCHEMA_UPDATE_ATTR = "err_workday_invalid_schema_update_attr";
    public static final String ERR_WORKDAY_MULTIPLE_EMAIL_IN_ADDITIONAL_ERROR = "err_workday_multiple_email_in_additional_error";
    public static final String ERR_WORKDAY_MULTIPLE_PHONE_TYPE_IN_ADDITIONAL_ERROR = "err_workday_multiple_phone_type_in_additional_error";
    /**
     * Phone number null, valid format and valid format without devicetype are three keys.
     */
    public static final String ERR_WORKDAY_PHONE_NUMBER_NULL = "err_workday_phone_number_null";
    public static final String ERR_WORKDAY_PHONE_NUMBER_VALID_FORMAT = "err_workday_phone_number_valid_format";
    public static final String ERR_WORKDAY_PHONE_NUMBER_VALID_FORMAT_WITHOUT_DEVICETYPE = "err_workday_phone_number_valid_format_without_devicetype";
    public static final String ERR_WORKDAY_SUPERVISORY_ORGANISATION_NOT_FOUND = "err_workday_supervisory_organisation_not_found";
    public static final String ERR_WORKDAY_WORKER_WID_NOT_FOUND = "err_workday_worker_wid_not_found";
    // Suggestion
    public static final String SUGG_WORKDAY_TASK_UNAUTHORIZED = "sugg_workday_task_unauthorized";
    /**
     * From cloudgateway onward, the WORKDAY suggestions run in ascending order of value.
     */
    public static final String SUGG_WORKDAY_CLOUDGATEWAY_NOT_REACHABLE = "sugg_workday_cloudgateway_not_reachable";
    public static final String SUGG_WORKDAY_EMPTY_VALUE = "sugg_workday_empty_value";
    public static final String SUGG_WORKDAY_INVALID_CONTINGENT_WORKER_ID = "sugg_workday_invalid_contingent_worker_id";
    public static final String SUGG_WORKDAY_INVALID_EMPLOYEE_ID = "sugg_workday_invalid_employee_id";
    public static final String SUGG_WORKDAY_INVALID_INTEGRATION_SYSTEM = "sugg_workday_invalid_integration_system";
    public static final String SUGG_WORKDAY_INVALID_ORGANIZATION_REFERENCE = "sugg_workday_invalid_organization_reference";
    public static final String SUGG_WORKDAY_INVALID_PHONE_FORMAT = "sugg_workday_invalid_phone_format";
    public static final String SUGG_WORKDAY_INVALID_STUB_VERSION = "sugg_workday_invalid_stub_version";
    public static final String SUGG_WORKDAY_NETWORK_UNREACHABLE = "sugg_workday_network_unreachable";
    /**
     * The value spells workdday as the name does.
     */
    public static final String SUGG_WORKDAY_NO_WORKDDAY_ACCOUNT = "sugg_workday_no_workdday_account";
    public static final String SUGG_WORKDAY_PROXY_NOT_REACHABLE = "sugg_workday_proxy_not_reachable";
    public static final String SUGG_WORKDAY_TENANT_NAME_MISSING = "sugg_workday_tenant_name_missing";
    public static final String SUGG_WORKDAY_UNKNOWN_HOST = "sugg_workday_unknown_host";
    public static final String SUGG_WORKDAY_UPDATED_THROUGH_LESS_CURRENT_MOMENT = "sugg_workday_updated_through_less_current_moment";
    public static final String SUGG_WORKDAY_WEBSERVICE_VERSION = "sugg_workday_webservice_version";


    /**
     * Empty and null update keys for update attr, set list, add list, credentials, username and
     * items list map are separate entries.
     */
    public static final String ERR_WORKDAY_NULL_VALUE_IN_UPDATE_ATTR = "err_workday_null_value_in_update_attr";
    public static final String ERR_WORKDAY_EMPTY_SET_LIST = "err_workday_empty_set_list";
    public static final String ERR_WORKDAY_UN_IDENTIFIED_WORKERTYPE ="err_workday_un_identified_workertype";
    public static final String ERR_WORKDAY_EMPTY_ADD_LIST = "err_workday_empty_add_list";
    public static final String ERR_WORKDAY_EMPTY_CREDENTIALS = "err_workday_empty_credentials";
    public static final String ERR_WORKDAY_EMPTY_USERNAME = "err_workday_empty_username";
    public static final String ERR_WORKDAY_EMPTY_ITEMS_LIST_MAP = "err_workday_empty_items_list_map";

    //ADLDAP

    public static final String ADLDAP_SUGGESTION_CONNECTION_REFUSED = "adldap_suggestion_connection_refused";
    /**
     * The ADLDAP keys are all suggestions; no ADLDAP error key is declared in this interface.
     */
    public static final String ADLDAP_SUGGESTION_CONNECTION_TIMED_OUT="adldap_suggestion_connection_timed_out";
    public static final String ADLDAP_SUGGESTION_FAILED_TO_CONNECT= "adldap_suggestion_failed_to_connect";
    public static final String ADLDAP_SUGGESTION_MOVED_OBJECT= "adldap_suggestion_moved_object";
    /**
     * Moved object, move user and move group are three separate suggestions.
     */
    public static final String ADLDAP_SUGGESTION_MOVE_USER= "adldap_suggestion_move_user";
    public static final String ADLDAP_SUGGESTION_MOVE_GROUP= "adldap_suggestion_move_group";
    public static final String ADLDAP_SUGGESTION_PORT_OUTOF_RANGE= "adldap_suggestion_port_outof_range";
    public static final String ADLDAP_SUGGESTION_UNKNOWNHOST= "adldap_suggestion_unknownhost";
    public static final String ADLDAP_SUGGESTION_KEY_OUTOF_SYNC= "adldap_suggestion_key_outof_sync";
    public static final String ADLDAP_SUGGESTION_MISSING_CERTIFICATE= "adldap_suggestion_missing_certificate";
    public static final String ADLDAP_SUGGESTION_IQSERVICE_FAILED_TO_CONNECT= "adldap_suggestion_iqservice_failed_to_connect";
    public static final String ADLDAP_SUGGESTION_NULL_INPUT_BUFFER= "adldap_suggestion_null_input_buffer";
    public static final String ADLDAP_SUGGESTION_INVALID_ADDRESS_OR_PORT= "adldap_suggestion_invalid_address_or_port";
    public static final String ADLDAP_SUGGESTION_INVALID_SEARCHDN= "adldap_suggestion_invalid_searchdn";
    public static final String ADLDAP_SUGGESTION_NO_DOMAIN_FOR_SEARCHDN= "adldap_suggestion_no_domain_for_searchdn";
    public static final String ADLDAP_SUGGESTION_VERSION_MISMATCH= "adldap_suggestion_version_mismatch";
    public static final String ADLDAP_SUGGESTION_FASTEST_DC_FAILED= "adldap_suggestion_fastest_dc_failed";
    public static final String ADLDAP_SUGGESTION_FAILED_TO_CONNECT_SSL= "adldap_suggestion_failed_to_connect_ssl";
    public static final String ADLDAP_SUGGESTION_EXCHANGE_INVALID_CREDENTIALS= "adldap_suggestion_exchange_invalid_credentials";
    public static final String ADLDAP_SUGGESTION_EXCHANGE_INVALID_HOST= "adldap_suggestion_exchange_invalid_host";
    /**
     * Two 52e suggestions, domain and forest, with the code lowercase in both values.
     */
    public static final String ADLDAP_SUGGESTION_52E_DOMAIN= "adldap_suggestion_52e_domain";
    public static final String ADLDAP_SUGGESTION_52E_FOREST= "adldap_suggestion_52e_forest";



    public static final String ERR_SCIM_MSG_ERROR_403 = "err_scim_msg_error_403";
    /**
     * The value continues on the next line and keeps usernameOrPassword in camel case.
     */
    public static final String ERR_SCIM_MSG_INCORRECT_USERNAMEORPASSWORD =
            "err_scim_msg_incorrect_usernameOrPassword";

    /**
     * Incorrect base URL and incorrect OAuth2 token are separate SCIM keys.
     */
    public static final String ERR_SCIM_MSG_INCORRECT_BASE_URL = "err_scim_msg_incorrect_base_url";
    public static final String ERR_SCIM_MSG_INCORRECT_OAUTH2TOKEN = "err_scim_msg_incorrect_oauth2token";

    /**
     * Invalid JSON format, test connection failed, discover schema and resource doesn't exist are
     * separate SCIM keys.
     */
    public static final String ERR_SCIM_INVALID_JSON_FORMAT = "err_scim_invalid_json_format";
    public static final String ERR_SCIM_TEST_CONNECTION_FAILED = "err_scim_test_connection_failed";
    public static final String ERR_SCIM_DISCOVER_SCHEMA = "err_scim_discover_schema";
    public static final String ERR_SCIM_RESOURCE_DOESNT_EXIST = "err_scim_resource_doesnt_exist";

    // ORACLE EBS
    public static final String CON_ORACLE_EBS_EXCEPTION_DEFAULT_ERROR = "con_oracle_ebs_exception_default_error";
    /**
     * EBS test-configuration error; the suggestions below keep insufficientPermission in camel
     * case.
     */
    public static final String CON_TEST_CONF_ORACLE_EBS_EXCEPTION_ERROR = "con_test_conf_oracle_ebs_exception_error";
    public static final String CON_TEST_CONF_ORACLE_EBS_INSUFFICIENTPERMISSION_EXCEPTION_SUGGESTION = "con_test_conf_oracle_ebs_insufficientPermission_exception_suggestion";
    /**
     * The EBS 01045 suggestion is separate from the generic and userlock permission suggestions.
     */
    public static final String CON_TEST_CONF_ORACLE_EBS_INSUFFICIENTPERMISSION_EXCEPTION_01045_SUGGESTION = "con_test_conf_oracle_ebs_insufficientPermission_exception_01045_suggestion";
    public static final String CON_TEST_CONF_ORACLE_EBS_INSUFFICIENTPERMISSION_EXCEPTION_USERLOCK_SUGGESTION = "con_test_conf_oracle_ebs_insufficientPermission_exception_userlock_suggestion";
    /**
     * Wrong sid, wrong host port, wrong user password and password expire each have an EBS
     * suggestion.
     */
    public static final String CON_TEST_CONF_ORACLE_EBS_INVALIDCONFIG_EXCEPTION_WRONG_SID_SUGGESTION = "con_test_conf_oracle_ebs_invalidconfig_exception_wrong_sid_suggestion";
    public static final String CON_TEST_CONF_ORACLE_EBS_INVALIDCONFIG_EXCEPTION_WRONG_HOST_PORT_SUGGESTION = "con_test_conf_oracle_ebs_invalidconfig_exception_wrong_host_port_suggestion";
    public static final String CON_TEST_CONF_ORACLE_EBS_INVALIDCONFIG_EXCEPTION_WRONG_USER_PASSWORD_SUGGESTION = "con_test_conf_oracle_ebs_invalidconfig_exception_wrong_user_password_suggestion";
    public static final String CON_TEST_CONF_ORACLE_EBS_INVALIDCONFIG_EXCEPTION_PASSWORD_EXPIRE_SUGGESTION = "con_test_conf_oracle_ebs_invalidconfig_exception_password_expire_suggestion";
    /**
     * Invalid JDBC driver and invalid driver are two separate suggestions.
     */
    public static final String CON_TEST_CONF_ORACLE_EBS_INVALIDCONFIG_EXCEPTION_INVALID_JDBC_DRIVER_SUGGESTION = "con_test_conf_oracle_ebs_invalidconfig_exception_invalid_jdbc_driver_suggestion";
    public static final String CON_TEST_CONF_ORACLE_EBS_INVALIDCONFIG_EXCEPTION_INVALID_DRIVER_SUGGESTION = "con_test_conf_oracle_ebs_invalidconfig_exception_invalid_driver_suggestion";
    /**
     * Disable-employee pair for EBS; HRMS has a pair with the same words.
     */
    public static final String CON_ORACLE_EBS_DISABLE_EMP_EXCEPTION_ERROR = "con_oracle_ebs_disable_emp_exception_error";
    public static final String CON_ORACLE_EBS_DISABLE_EMP_EXCEPTION_SUGGESTION = "con_oracle_ebs_disable_emp_exception_suggestion";

    // ORACLE HRMS
    public static final String CON_ORACLE_HRMS_EXCEPTION_DEFAULT_ERROR = "con_oracle_hrms_exception_default_error";
    /**
     * Disable-employee pair for HRMS, matching the EBS pair in words.
     */
    public static final String CON_ORACLE_HRMS_DISABLE_EMP_EXCEPTION_ERROR = "con_oracle_hrms_disable_emp_exception_error";
    public static final String CON_ORACLE_HRMS_DISABLE_EMP_EXCEPTION_SUGGESTION = "con_oracle_hrms_disable_emp_exception_suggestion";
    /**
     * HRMS test-configuration error, the base for the suggestions that follow.
     */
    public static final String CON_TEST_CONF_ORACLE_HRMS_INVALIDCONFIG_EXCEPTION_ERROR = "con_test_conf_oracle_hrms_invalidconfig_exception_error";
    public static final String CON_TEST_CONF_ORACLE_HRMS_INSUFFICIENTPERMISSION_EXCEPTION_01045_ERROR = "con_test_conf_oracle_hrms_insufficientPermission_exception_01045_error";
    public static final String CON_TEST_CONF_ORACLE_HRMS_INSUFFICIENTPERMISSION_EXCEPTION_01045_SUGGESTION = "con_test_conf_oracle_hrms_insufficientPermission_exception_01045_suggestion";

    /**
     * The userlock suggestion for HRMS puts invalidconfig where the EBS key uses
     * insufficientPermission.
     */
    public static final String CON_TEST_CONF_ORACLE_HRMS_INVALIDCONFIG_EXCEPTION_USERLOCK_SUGGESTION = "con_test_conf_oracle_hrms_invalidconfig_exception_userlock_suggestion";

    /**
     * Null-password and network suggestions for HRMS, with values continuing on the next line.
     */
    public static final String CON_TEST_CONF_ORACLE_HRMS_INVALIDCONFIG_EXCEPTION_NULL_PASSWORD_SUGGESTION  =
            "con_test_conf_oracle_hrms_invalidconfig_exception_null_password_suggestion";

    public static final String CON_TEST_CONF_ORACLE_HRMS_INVALIDCONFIG_EXCEPTION_NETWORK_SUGGESTION  =
            "con_test_conf_oracle_hrms_invalidconfig_exception_network_suggestion";

    /**
     * CON_ORACLEHRMS_ keys write oraclehrms as one word, unlike the CON_ORACLE_HRMS_ keys above.
     */
    public static final String CON_ORACLEHRMS_CREATE_GROUP_NOTSUPPORTED ="con_oraclehrms_create_group_notsupported";
    public static final String CON_ORACLEHRMS_CREATE_USER_WITHOUT_PROXYHRMSUSER = "con_oraclehrms_create_user_without_proxyhrmsuser";
    public static final String CON_ORACLEHRMS_DISABLE_USER_WITHOUT_PROXYHRMSUSER = "con_oraclehrms_disable_user_without_proxyhrmsuser";
    public static final String CON_ORACLEHRMS_NOT_PERSON_TYPE ="con_oraclehrms_not_person_type";
    public static final String CON_ORACLEHRMS_NOT_FIRST_NAME = "con_oraclehrms_not_first_name";
    public static final String CON_ORACLEHRMS_NOT_LAST_NAME = "con_oraclehrms_not_last_name";
    public static final String CON_ORACLEHRMS_PROXYUSER_DOESNOT_EXIST = "con_oraclehrms_proxyuser_doesnot_exist";
    public static final String CON_ORACLEHRMS_PROXYUSER_WARN = "con_oraclehrms_proxyuser_warn";
    public static final String CON_ORACLEHRMS_NOT_MANDATORY_FIELD = "con_oraclehrms_not_mandatory_field";
    public static final String CON_ORACLEHRMS_DATE_FORMAT_ERROR = "con_oraclehrms_date_format_error";
    public static final String CON_ORACLEHRMS_UNABLE_TO_PERFORM = "con_oraclehrms_unable_to_perform";
    public static final String CON_ORACLEHRMS_DISABLE_PERSON_NOT_EMPLOYEE = "con_oraclehrms_disable_person_not_employee";
    public static final String CON_ORACLEHRMS_NATIVE_ID_NOT_EXIST = "con_oraclehrms_native_id_not_exist";

    /**
     * Uses oracle_hrms with underscores, unlike the neighbouring oraclehrms keys.
     */
    public static final String CON_ORACLE_HRMS_NOT_GROUPAGG_WITHOUT_USEENHANCED = "con_oracle_hrms_not_groupagg_without_useenhanced";
    public static final String CON_ORACLEHRMS_CREATE_ACCOUNT_NON_EMPLOYEE ="con_oraclehrms_create_account_non_employee";



    // SAP SuccessFactor
    public static final String ERROR_PROVISION_SUCCESSFACTOR_INVALID_PLAN ="error_provision_successfactor_invalid_plan";


    /**
     * The cloud-bridge keys cover provisioning, unreachable server, not responding, unknown host,
     * broken connection, schema discovery, aggregation and get object.
     */
    public static final String ERR_CLOUD_BRIDGE_PROVISIONING = "err_cloud_bridge_provisioning";
    public static final String ERR_CLOUD_BRIDGE_SERVER_UNREACHABLE = "err_cloud_bridge_server_unreachable";
    public static final String ERR_CLOUD_BRIDGE_NOT_RESPONDING = "err_cloud_bridge_not_responding";
    public static final String ERR_CLOUD_BRIDGE_UNKNOWN_HOST = "err_cloud_bridge_unknown_host";
    public static final String ERR_CLOUD_BRIDGE_CONNECTION_BROKEN = "err_cloud_bridge_connection_broken";
    public static final String ERR_CLOUD_BRIDGE_DISCOVER_SCHEMA = "err_cloud_bridge_discover_schema";
    public static final String ERR_CLOUD_BRIDGE_AGGREGATION = "err_cloud_bridge_aggregation";
    public static final String ERR_CLOUD_BRIDGE_GET_OBJECT = "err_cloud_bridge_get_object";
    /**
     * System-privilege-not-existing key without a connector word.
     */
    public static final String CON_SYSTEM_PRIVILEGE_DOES_NOT_EXIST_EXCEPTION ="con_system_privilege_does_not_exist_exception";
    /**
     * Zero-active-user pair, declared suggestion first.
     */
    public static final String AGGREGATE_SUCCESSFACTOR_ERR_MSG_ZERO_ACTIVE_USER_SUGGESTION = "aggregate_successfactor_err_msg_zero_active_user_suggestion";
    public static final String AGGREGATE_SUCCESSFACTOR_ERR_MSG_ZERO_ACTIVE_USER_ERROR = "aggregate_successfactor_err_msg_zero_active_user_error";

    /**
     * Partition aggregation not supported; the delta-for-partition warning further down is
     * separate.
     */
    public static final String ERROR_PARTITION_AGGREGATION_NOT_SUPPORTED = "error_partition_aggregation_not_supported";

    /**
     * Null boundary in a changeset response and null boundary in a response are separate keys,
     * each continued on the next line.
     */
    public static final String ERROR_SUCCESSFACTORS_ACC_AGG_NULL_BOUNDARY_IN_CHANGESET_RESPONSE =
            "error_successfactors_acc_agg_null_boundary_in_changeset_response";
    public static final String ERROR_SUCCESSFACTORS_ACC_AGG_NULL_BOUNDARY_IN_RESPONSE =
            "error_successfactors_acc_agg_null_boundary_in_response";

    //Workday account partitioning error key, that will occur in boundary aggregation
    public static final String ERR_WORKDAY_AGGR_FAILED_IN_PARALLEL = "err_workday_aggr_failed_in_parallel";

    //Enable Accout
    public static final String ERROR_PLAN_WITHOUT_REQUEST = "error_plan_without_request";
    /**
     * Suggestion sharing the plan_without_request stem with ERROR_PLAN_WITHOUT_REQUEST.
     */
    public static final String SUGGESTION_PLAN_WITHOUT_REQUEST ="suggestion_plan_without_request";

    //Error and Suggestion keys for JWT
    public static final String JWT_ERR_TOKEN_URL_EMPTY = "jwt_err_token_url_empty";
    /**
     * Every key in this JWT group has a value starting jwt_err_.
     */
    public static final String JWT_ERR_ISSUER_EMPTY = "jwt_err_issuer_empty";
    public static final String JWT_ERR_SUBJECT_EMPTY = "jwt_err_subject_empty";
    public static final String JWT_ERR_AUDIENCE_EMPTY = "jwt_err_audience_empty";
    public static final String JWT_ERR_PRIVATE_KEY_OR_PASSWORD_EMPTY = "jwt_err_private_key_or_password_empty";
    public static final String JWT_ERR_PRIVATE_KEY_PARSING = "jwt_err_private_key_parsing";
    public static final String JWT_ERR_CLIENT_SECRET_EMPTY = "jwt_err_client_secret_empty";
    public static final String JWT_ERR_CLIENT_ID_EMPTY = "jwt_err_client_id_empty";

    /**
     * Empty value not supported for SUCCESSFACTOR provisioning.
     */
    public static final String ERROR_PROVISION_SUCCESSFACTOR_EMPTY_VALUE_NOT_SUPPORTED = "error_provision_successfactor_empty_value_not_supported";
    /**
     * Differs from ERROR_REQUIRED_ATTRIBUTE_MISSING by the word is; two separate entries.
     */
    public static final String ERROR_REQUIRED_ATTRIBUTE_IS_MISSING = "error_required_attribute_is_missing";

    /**
     * Invalid-response key without a connector word.
     */
    public static final String ERR_MSG_INVALID_RESPONSE = "err_msg_invalid_response";


    /** ***********************************************************************************
     *  These Errors keys are specifically meant for IQService Connector
     *
     **************************************************************************************/

    public static final String CON_AD_PROV_ERROR_MISSING_IQSERVICE_INFO = "con_AD_prov_error_missing_IQService_info";

    /**
     * SUCCESSFACTOR attribute-update failure among the IQService keys.
     */
    public static final String ERROR_PROVISION_SUCCESSFACTOR_ATTR_UPDATE_FAILED = "error_provision_successfactor_attr_update_failed";

    /**
     * **************************** LDAP *******************************
     */
    public static final String LDAP_ERROR_MESSAGE_AGGREGATION_FAILED = "ldap_error_message_aggregation_failed";
    /**
     * The LDAP keys from aggregation failed to provide right credentials and password run in
     * ascending order of value, messages before suggestions.
     */
    public static final String LDAP_ERROR_MESSAGE_ATTR_NOT_DEFINED = "ldap_error_message_attr_not_defined";
    public static final String LDAP_ERROR_MESSAGE_AUTHENTICATIONEXCEPTION = "ldap_error_message_authenticationexception";
    public static final String LDAP_ERROR_MESSAGE_CONNECTEXCEPTION_CONNECTION_REFUSED = "ldap_error_message_connectexception_connection_refused";
    public static final String LDAP_ERROR_MESSAGE_CONNECTEXCEPTION_TIMEOUT = "ldap_error_message_connectexception_timeout";
    public static final String LDAP_ERROR_MESSAGE_COULD_NOT_FIND_DETA_AGGREGATION_KEY_IN_APP = "ldap_error_message_could_not_find_deta_aggregation_key_in_app";
    public static final String LDAP_ERROR_MESSAGE_COULD_NOT_FOUND_SAVED_CHANGE_NUMBER = "ldap_error_message_could_not_found_saved_change_number";
    public static final String LDAP_ERROR_MESSAGE_COULD_NOT_RETRIEVE_HIGHESTCOMMITTEDUSN = "ldap_error_message_could_not_retrieve_highestcommittedusn";
    public static final String LDAP_ERROR_MESSAGE_COULD_NOT_RETRIEVE_LASTCHANGENUMBER = "ldap_error_message_could_not_retrieve_lastchangenumber";
    public static final String LDAP_ERROR_MESSAGE_COULD_NOT_RETRIEVE_SAVEDUSNCHANGED_NUMBER = "ldap_error_message_could_not_retrieve_savedusnchanged_number";
    public static final String LDAP_ERROR_MESSAGE_DELTA_AGGREGATION_FAILED = "ldap_error_message_delta_aggregation_failed";
    public static final String LDAP_ERROR_MESSAGE_DELTA_AGGREGATION_NOT_SUPPORTED = "ldap_error_message_delta_aggregation_not_supported";
    public static final String LDAP_ERROR_MESSAGE_ERROR_OCCERED_IN_USNITERATOR_INIT =
            "ldap_error_message_error_occered_in_usniterator_init";
    public static final String LDAP_ERROR_MESSAGE_FAILED_TO_CONNECT_TO_SERVER = "ldap_error_message_failed_to_connect_to_server";
    public static final String LDAP_ERROR_MESSAGE_FAILED_TO_READ_FROM = "ldap_error_message_failed_to_read_from";
    public static final String LDAP_ERROR_MESSAGE_ILLEGALARGUMENTEXCEPTION_PORT = "ldap_error_message_illegalargumentexception_port";
    public static final String LDAP_ERROR_MESSAGE_INVALID_PORT = "ldap_error_message_invalid_port";
    public static final String LDAP_ERROR_MESSAGE_INVALIDNAMEEXCEPTION = "ldap_error_message_invalidnameexception";
    public static final String LDAP_ERROR_MESSAGE_IOEXCEPTION = "ldap_error_message_ioexception";
    public static final String LDAP_ERROR_MESSAGE_NAMINGEXCEPTION = "ldap_error_message_namingexception";
    public static final String LDAP_ERROR_MESSAGE_NOROUTETOHOSTEXCEPTION = "ldap_error_message_noroutetohostexception";
    /**
     * The codes 220, 222 and 197 end the account-expired message values; the locked-user
     * suggestion value drops 197.
     */
    public static final String LDAP_ERROR_MESSAGE_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_220 = "ldap_error_message_operationnotsupportedexcp_account_expired_220";
    public static final String LDAP_ERROR_MESSAGE_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_BAD_PASSWORD_222 = "ldap_error_message_operationnotsupportedexcp_account_expired_bad_password_222";
    public static final String LDAP_ERROR_MESSAGE_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_LOCKED_USER_197 = "ldap_error_message_operationnotsupportedexcp_account_expired_locked_user_197";
    public static final String LDAP_ERROR_MESSAGE_PROVISION_ENTITLEMENT_NAMENOTFOUNDEXCEPTION = "ldap_error_message_provision_entitlement_namenotfoundexception";
    public static final String LDAP_ERROR_MESSAGE_SOCKETEXCEPTION = "ldap_error_message_socketexception";
    public static final String LDAP_ERROR_MESSAGE_UKNOWNHOSTEXCEPTION = "ldap_error_message_uknownhostexception";
    public static final String LDAP_ERROR_SUGGESTION_ACCOUNT_EXPIRED_OR_DISABLE = "ldap_error_suggestion_account_expired_or_disable";
    public static final String LDAP_ERROR_SUGGESTION_ACCOUNT_GROUP_NAMENOTFOUNDEXCEPTION = "ldap_error_suggestion_account_group_namenotfoundexception";
    public static final String LDAP_ERROR_SUGGESTION_ACCOUNT_LOCKED_USER = "ldap_error_suggestion_account_locked_user";
    public static final String LDAP_ERROR_SUGGESTION_ACCOUNT_PASSWORD_EXPIRED = "ldap_error_suggestion_account_password_expired";
    public static final String LDAP_ERROR_SUGGESTION_AGGREGATION_USER_HAS_SUFFICIENT_PRIVILEGE = "ldap_error_suggestion_aggregation_user_has_sufficient_privilege";
    public static final String LDAP_ERROR_SUGGESTION_AGGREGATION_USER_PRIVILEGE_AND_PROVIDE_VALID_SEARCH_DN = "ldap_error_suggestion_aggregation_user_privilege_and_provide_valid_search_dn";
    public static final String LDAP_ERROR_SUGGESTION_ATTR_NOT_DEFINED = "ldap_error_suggestion_attr_not_defined";
    public static final String LDAP_ERROR_SUGGESTION_AUTHENTICATIONEXCEPTION = "ldap_error_suggestion_authenticationexception";
    public static final String LDAP_ERROR_SUGGESTION_CONNECTEXCEPTION_CONNECTION_REFUSED = "ldap_error_suggestion_connectexception_connection_refused";
    public static final String LDAP_ERROR_SUGGESTION_CONNECTEXCEPTION_TIMEOUT = "ldap_error_suggestion_connectexception_timeout";
    public static final String LDAP_ERROR_SUGGESTION_ILLEGALARGUMENTEXCEPTION_PORT = "ldap_error_suggestion_illegalargumentexception_port";
    public static final String LDAP_ERROR_SUGGESTION_INVALID_PORT = "ldap_error_suggestion_invalid_port";
    public static final String LDAP_ERROR_SUGGESTION_INVALIDNAMEEXCEPTION = "ldap_error_suggestion_invalidnameexception";
    public static final String LDAP_ERROR_SUGGESTION_IOEXCEPTION = "ldap_error_suggestion_ioexception";
    public static final String LDAP_ERROR_SUGGESTION_NAMINGEXCEPTION_MALFORMEDURLEXCEPTION = "ldap_error_suggestion_namingexception_malformedurlexception";
    public static final String LDAP_ERROR_SUGGESTION_NOROUTETOHOSTEXCEPTION = "ldap_error_suggestion_noroutetohostexception";
    public static final String LDAP_ERROR_SUGGESTION_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_220 = "ldap_error_suggestion_operationnotsupportedexcp_account_expired_220";
    public static final String LDAP_ERROR_SUGGESTION_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_BAD_PASSWORD_222 = "ldap_error_suggestion_operationnotsupportedexcp_account_expired_bad_password_222";
    public static final String LDAP_ERROR_SUGGESTION_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_LOCKED_USER = "ldap_error_suggestion_operationnotsupportedexcp_account_expired_locked_user";
    public static final String LDAP_ERROR_SUGGESTION_PROVIDE_VALID_SEARCH_DN = "ldap_error_suggestion_provide_valid_search_dn";
    public static final String LDAP_ERROR_SUGGESTION_PROVIDE_VALID_SEARCH_FILTER = "ldap_error_suggestion_provide_valid_search_filter";
    public static final String LDAP_ERROR_SUGGESTION_PROVIDE_VALUE_IN_CORRECT_FORMAT = "ldap_error_suggestion_provide_value_in_correct_format";
    public static final String LDAP_ERROR_SUGGESTION_PROVISION_DN_NAMENOTFOUNDEXCEPTION = "ldap_error_suggestion_provision_dn_namenotfoundexception";
    public static final String LDAP_ERROR_SUGGESTION_PROVISION_INVALIDNAMEEXCEPTION = "ldap_error_suggestion_provision_invalidnameexception";
    public static final String LDAP_ERROR_SUGGESTION_PROVISION_NAMEALREADYBOUNDEXCEPTION = "ldap_error_suggestion_provision_namealreadyboundexception";
    public static final String LDAP_ERROR_SUGGESTION_PROVISION_OPERATIONNOTSUPPORTEDEXCEPTION = "ldap_error_suggestion_provision_operationnotsupportedexception";
    public static final String LDAP_ERROR_SUGGESTION_RUN_FULL_ACCT_GROUP_AGGREGATION_ONCE = "ldap_error_suggestion_run_full_acct_group_aggregation_once";
    public static final String LDAP_ERROR_SUGGESTION_SOCKETEXCEPTION = "ldap_error_suggestion_socketexception";
    public static final String LDAP_ERROR_SUGGESTION_UKNOWNHOSTEXCEPTION = "ldap_error_suggestion_uknownhostexception";
    /**
     * Right credentials and right credentials and password are two LDAP keys outside the
     * ldap_error_ family.
     */
    public static final String LDAP_PROVIDE_RIGHT_CREDENTIALS = "ldap_provide_right_credentials";
    public static final String LDAP_PROVIDE_RIGHT_CREDENTIALS_AND_PASSWORD = "ldap_provide_right_credentials_and_password";

    //token

    public static final String SUGGESTION_CLIENT_ID_NOT_CORRECT= "suggestion_client_id_not_correct";
    /**
     * Client id, client secret and id-secret mismatch suggestions, each without a connector word.
     */
    public static final String SUGGESTION_CLIENT_SECRET_IS_NOT_CORRECT= "suggestion_client_secret_is_not_correct";
    public static final String SUGGESTION_CLIENT_ID_SECRET_NOT_MATCH= "suggestion_client_id_secret_not_match";
    public static final String SUGGESTION_CLIENT_ID_EMPTY= "suggestion_client_id_empty";
    /**
     * Client secret id empty is a suggestion; the error key is ERROR_CLIENT_SECRET_EMPTY.
     */
    public static final String SUGGESTION_CLIENT_SECRET_ID_EMPTY= "suggestion_client_secret_id_empty";

    //Client secret

    public static final String ERROR_CLIENT_ID_EMPTY= "error_client_id_empty";
    /**
     * The value keeps Secret capitalised, error_client_Secret_empty.
     */
    public static final String ERROR_CLIENT_SECRET_EMPTY= "error_client_Secret_empty";

    /**
     * Transport-error key for SUCCESSFACTOR aggregation.
     */
    public static final String AGGREGATE_SUCCESSFACTOR_ERR_MSG_TRANSPORT_ERROR="aggregate_successfactor_err_msg_transport_error";


    // NetSuite

    public static final String CON_NETSUITE_EXCEPTION_DEFAULT_ERROR ="con_netsuite_exception_default_error";
    /**
     * The value keeps userCredentials in camel case.
     */
    public static final String CON_NETSUITE_INVALID_CONFIGURATION_ERROR_SUGGESTION_USERCREDENTIALS="con_netsuite_invalid_configuration_error_suggestion_userCredentials";
    public static final String CON_NETSUITE_INVALID_EMAIL_PASSWORD_CONFIGURATION_ERROR = "con_netsuite_invalid_email_password_configuration_error";
    public static final String CON_NETSUITE_INVALID_EMAIL_PASSWORD_CONFIGURATION_ERROR_SUGGESTION_USERCREDENTIALS = "con_netsuite_invalid_email_password_configuration_error_suggestion_userCredentials";
    public static final String CON_NETSUITE_INVALID_ROLE_CONFIGURATION_ERROR = "con_netsuite_invalid_role_configuration_error";
    /**
     * Invalid role for REST is a separate key from invalid role configuration.
     */
    public static final String CON_NETSUITE_INVALID_ROLE_FOR_REST = "con_netsuite_invalid_role_for_rest";
    public static final String CON_NETSUITE_INVALID_ROLE_CONFIGURATION_ERROR_SUGGESTION_USERCREDENTIALS = "con_netsuite_invalid_role_configuration_error_suggestion_userCredentials";
    public static final String CON_NETSUITE_INVALID_ERROR_SUGGESTION = "con_netsuite_invalid_error_suggestion";
    public static final String CON_NETSUITE_INVALID_PAGE_CONFIGURATION_ERROR = "con_netsuite_invalid_page_configuration_error";
    public static final String CON_NETSUITE_INVALID_PAGE_ERROR_SUGGESTION = "con_netsuite_invalid_page_error_suggestion";

    public static final String CON_NETSUITE_INVALID_COMPANYID_ERROR_SUGGESTION = "con_netsuite_invalid_companyid_error_suggestion";
    /**
     * Invalid application id and application id configuration are two error and suggestion pairs.
     */
    public static final String CON_NETSUITE_INVALID_APPLICATIONID_CONFIGURATION_ERROR = "con_netsuite_invalid_applicationid_configuration_error";
    public static final String CON_NETSUITE_INVALID_APPLICATIONID_CONFIGURATION_ERROR_SUGGESTION_USERCREDENTIALS = "con_netsuite_invalid_applicationid_configuration_error_suggestion_userCredentials";
    public static final String CON_NETSUITE_APPLICATIONID_CONFIGURATION_ERROR_SUGGESTION_USERCREDENTIALS = "con_netsuite_applicationid_configuration_error_suggestion_userCredentials";
    public static final String CON_NETSUITE_APPLICATIONID_CONFIGURATION_ERROR = "con_netsuite_applicationid_configuration_error";
    /**
     * User exist and user disable pairs, with suggestion values adding _suggestion.
     */
    public static final String CON_NETSUITE_USER_EXIST_ERROR_SUGGESTION = "con_netsuite_user_exist_error_suggestion";
    public static final String CON_NETSUITE_USER_EXIST_ERROR = "con_netsuite_user_exist_error";
    public static final String CON_NETSUITE_USER_DISABLE_ERROR = "con_netsuite_user_disable_error";
    public static final String CON_NETSUITE_USER_DISABLE_ERROR_SUGGESTION = "con_netsuite_user_disable_error_suggestion";
    /**
     * The value keeps accountId in camel case.
     */
    public static final String CON_NETSUITE_INVALID_ACCOUNTID_ERROR_SUGGESTION = "con_netsuite_invalid_accountId_error_suggestion";
    /**
     * Role provisioning configuration error, sharing its stem with the tokenBasedAuthentication
     * suggestion in the earlier NETSUITE block.
     */
    public static final String CON_NETSUITE_INVALID_ROLE_PROV_CONFIGURATION_ERROR = "con_netsuite_invalid_role_prov_configuration_error";

    /**
     * AD delta partition warnings for no cache and for a single domain.
     */
    public static final String TASK_RESULT_WARN_AD_DELTA_PARTITION_NOT_SUPPORTED_WITHOUT_CACHE = "task_result_warn_ad_delta_partition_not_supported_without_cache";
    public static final String TASK_RESULT_WARN_AD_DELTA_PARTITION_NOT_SUPPORTED_SINGLE_DOMAIN = "task_result_warn_ad_delta_partition_not_supported_single_domain";

    //JDBC
    public static final String TEST_CONF_INVALIDCONFIG_CLASSNOTFOUNDEXCEPTION_SUGGESTION = "test_conf_invalidconfig_ClassNotFoundException_suggestion";
    /**
     * Delta not supported for partition warning; value begins task_result_.
     */
    public static final String TASK_RESULT_DELTA_NOT_SUPPORTED_FOR_PARTITION_WARN = "task_result_delta_not_supported_for_partition_warn";


    /**
     * The values keep User_Name and Operation_Set capitalised, so lowercasing these names does not
     * give them.
     */
    public static final String ERROR_USER_NAME_EMPTY= "error_User_Name_empty";
    public static final String ERROR_DOMAIN_EMPTY= "error_domain_empty";
    public static final String ERROR_INVALID_DOMAIN= "error_invalid_domain";
    public static final String SUGGESTION_DOMAIN_EMPTY= "suggestion_domain_empty";
    public static final String ERROR_OPERATION_SET_NOT_SUPPORTED= "error_Operation_Set_not_supported";

    //sap Saphr
    public static final String SAPHR_EXCEPTION_DEFAULT_ERROR ="saphr_exception_default_error";

    //Mongoatlas
    public static final String ERROR_INVALID_URL_FORMED = "error_invalid_url_formed";
    /**
     * Invalid URL formed and URL malformed are two separate keys.
     */
    public static final String ERROR_URL_MALFORMED = "error_url_malformed";
    /**
     * The value keeps Request capitalised, suggestion_bad_Request.
     */
    public static final String SUGGESTION_BAD_REQUEST = "suggestion_bad_Request";
    public static final String SUGGESTION_RETRY = "suggestion_retry";

    /**
     * Insufficient-permission suggestion without a connector word.
     */
    public static final String SUGGESTION_INSUFFICIENT_PERMISSION = "suggestion_insufficient_permission";
    /**
     * Invalid client secret and invalid client id are separate from the empty client secret and
     * empty client id keys.
     */
    public static final String ERROR_INVALID_CLIENT_SECRET = "error_invalid_client_secret";
    public static final String ERROR_INVALID_CLIENT_ID = "error_invalid_client_id";

    // Gsuite ERROR KEY

    public static final String ERROR_USER_ALREADY_EXIST= "error_user_already_exist";

    // passthroughaccount disabled error

    public static final String PASSTHROUGH_ACCOUNT_DISABLED = "passthrough_account_disabled";

    //exceptoin messages

    public static final String CONNECTION_EXCEPTION = "connection_exception";


}
