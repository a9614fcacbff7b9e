package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import branobex.connector.saphana.service.SAPHANAExceptionHandlerService;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;

/**
 * Connector for SAP HANA built on JDBCConnector. It reads accounts, roles, privileges and password
 * policy from the USERS, ROLES, GRANTED_ROLES, GRANTED_PRIVILEGES and M_PASSWORD_POLICY views.
 */
public class SAPHANAConnector extends JDBCConnector {

    enum ObjectType {
        UNKNOWN, ACCOUNT, CATALOG_ROLE, REPOSITORY_ROLE
    };

    private final static ConnectorLogger log;

    private static final String ATTR_USER = "user";
    private static final String ATTR_URL = "url";
    private static final String ATTR_DRIVER = "driverClass";
    private static final String ATTR_DEPRECATED_GROUP_OBJECT = "group";
    
    private long _lastEntityName;
    private JDBCObjectIterator iterator;
    public static final String INVALID_USERNAME_OR_PASSWORD = "10";
    private int _pageSize;
    private PreparedStatement _aggregatePreparedStatement;
    private PreparedStatement _rolePreparedStatement;
    private PreparedStatement _rolePreparedStatementWithoutSchema;
    private PreparedStatement _rolePreparedStatementWithSchema;
    private PreparedStatement _privilegePreparedStatement;
    private int currentCount;
    private long totalRecordCount;
    private long activeAccountRecordCount;
    private long objectCount;
    private static final String DELIMITER = ".";
    private int _pwdLockTimeVal;
    private static final int DEFAULT_VALUE = -1;

    private String _maxConnectAttempts;

    private String _forcePwdChangeServerPolicy;
    private Map<String, String> _pwdPolicydetailsMap;
    private List<SAPHANAGroup> _listOfHANAGroups;
    private ResourceObject _currentResourceObject ;
    private ProvisioningPlan.ObjectOperation currentOperationType;
    private static final String ATTR_USERNAME = "USER_NAME";
    private static final String ATTR_ROLE_NAME = "ROLE_NAME";
    private static final String ATTR_PASSWORD = "Password";
    private static final String ATTR_IS_RESTRICTED = "IS_RESTRICTED";
    private static final String ATTR_PWD_MODE = "PasswordMode";
    private static final String ROWCOUNT = "rowcount";
    private static final String VERSION = "VERSION";
    private static final String SYSTEM_ID = "SYSTEM_ID";
    private static final String ATTR_ROLE_SCHEMA_NAME = "ROLE_SCHEMA_NAME";
    private static final String ATTR_ROLEID = "ROLE_ID";
    public static final String SCHEMA_OBJ_TYPE_GRP = "group";
    public static final String CONFIG_ADDITIONAL_ATTRIBUTES = "fetchAdditionalAttributes";
    public static final String ATTR_CATALOG_ROLES = "CATALOG_ROLES";
    public static final String ATTR_FORCE_PWD_CHG_ON_NEXT_LOGON = "FORCE_PWD_CHG_ON_NEXT_LOGON";
    public static final String ATTR_REPOSITORY_ROLES = "REPOSITORY_ROLES";
    public static final String ATTR_GRANTED_ROLES = "GRANTED_ROLES";
    private static final String AUTHENTICATION_TYPE = "AUTHENTICATION_TYPE";
    private static final String IS_PASSWORD_ENABLED = "IS_PASSWORD_ENABLED";
    private static final String IS_KERBEROS_ENABLED = "IS_KERBEROS_ENABLED";
    private static final String IS_SAML_ENABLED = "IS_SAML_ENABLED";
    private static final String IS_X509_ENABLED = "IS_X509_ENABLED";
    private static final String IS_SAP_LOGON_TICKET_ENABLED = "IS_SAP_LOGON_TICKET_ENABLED";
    private static final String IS_SAP_ASSERTION_TICKET_ENABLED = "IS_SAP_ASSERTION_TICKET_ENABLED";
    private static final String PASSWORD_CHANGE_NEEDED = "PASSWORD_CHANGE_NEEDED";
    private static final String ATTR_IS_CLIENT_CONNECT_ENABLED = "IS_CLIENT_CONNECT_ENABLED";
    public static final String OBJECT_TYPE = "OBJECT_TYPE";
    public static final String PRIVILEGE = "PRIVILEGE";
    public static final String APPLICATION_PRIVILEGE = "APPLICATIONPRIVILEGE";
    public static final String SYSTEM_PRIVILEGE = "SYSTEMPRIVILEGE";
    public static final String VALID_FROM = "VALID_FROM";
    public static final String VALID_UNTIL = "VALID_UNTIL";
    private static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
    private static final String TIME_ZONE = "TIME_ZONE";
    private static final String DISABLE_PASSWORD = "DISABLE_PASSWORD";
    private static final String GENERATE_PASSWORD = "GENERATE_PASSWORD";
    /**
     * The password is produced on the server by selecting from DUMMY, so exactly one row comes
     * back under the GENERATE_PASSWORD column.
     */
    private static final String GENERATE_PASSWORD_QUERY = "SELECT GENERATE_PASSWORD(8) as GENERATE_PASSWORD FROM Dummy";

    private static final List<String> REQ_ATTR_LIST_FOR_JAR;

    private static final String VALID_FROM_DATE_FORMART = "yyyy-mm-dd";
    private static final String SYS_REPO_USER = "_SYS_REPO";
    public static final String CREATOR = "CREATOR";
    public static final String PROPERTY = "PROPERTY";
    /**
     * These are values of the PROPERTY column returned by PASSWD_POLICY_QUERY. The matching
     * setting is read from the VALUE column, named by PROPERTY_VALUE.
     */
    public static final String PWD_LOCK_TIME = "password_lock_time";
    public static final String MAX_INVALID_ATTEMPTS = "maximum_invalid_connect_attempts";
    public static final String PROPERTY_VALUE = "VALUE";
    public static final String FORCE_PWD_CHANGE = "force_first_password_change";
    public static final String TRUE = "TRUE";
    /**
     * The procedure names are qualified with the repository schema, for example
     * "_SYS_REPO.GRANT_ACTIVATED_ROLE". Changing DELIMITER or SYS_REPO_USER changes all four
     * names.
     */
    public static final String GRANT_REPOSITORY_ROLE_PROC = SYS_REPO_USER
            + DELIMITER + "GRANT_ACTIVATED_ROLE";
    public static final String REVOKE_REPOSITORY_ROLE_PROC = SYS_REPO_USER
            + DELIMITER + "REVOKE_ACTIVATED_ROLE";
    public static final String GRANT_APPLICATION_PRIV_PROC = SYS_REPO_USER
            + DELIMITER + "GRANT_APPLICATION_PRIVILEGE";
    public static final String REVOKE_APPLICATION_PRIV_PROC = SYS_REPO_USER
            + DELIMITER + "REVOKE_APPLICATION_PRIVILEGE";

    private static final String USER_STATUS = "USER_STATUS";
    private static final String SSL_URL_ERROR_MESSAGE = "[4321]: only secure connections are allowed";
    private static final String SSL_CERT_ERROR_MESSAGE = "PKIX path building failed: sun.security.provider.certpath.SunCertPathBuilderException: unable to find valid certification path to requested target";
    private static final String TERMINATED_USERS_SQL="terminatedUsersSQL";
    private static final String FUTURE_DATED_USERS_SQL="futureDatedUsersSQL";
    private Map<String, Object> _ruleState;
    private String _applicationName;
    /**
     * to_date drops the time part, so comparisons on these expressions work at day granularity.
     */
    private static final String START_DATE_WITHOUT_TIMESTAMP="to_date(VALID_FROM)";
    private static final String END_DATE_WITHOUT_TIMESTAMP="to_date(VALID_UNTIL)";
    private static final String PASSWORD = "Password";
    private static final String KERBEROS = "Kerberos";
    private static final String SAML = "SAML";
    private static final String X509 = "X509";
    private static final String SAP_LOGON_TICKET = "SAP Logon Ticket";
    private static final String SAP_ASSERTION_TICKET = "SAP Assertion Ticket";
    private static final String END_DATE_USER="endDateOnDelete";
    private static final String USE_RESTRICT_ON_DROP="useRestrictOnDrop";
    private static final String MANAGE_TERMINATED_ACCOUNTS="manageTerminatedAccounts";
    private static final String MANAGE_FUTURE_DATED_ACCOUNTS="manageFutureDatedAccounts";
    private static final String CONFIG_NGDBC_JAR_CLASS = "ngdbcJarClass";
    private static final String EFFECTIVE_DATE_FOR_TERMINATED_ACCOUNTS="effectiveDateForTerminatedAccounts";
    private static final String SQL_DATE_PATTERN_FOR_TERMINATED_USER="MM/DD/YYYY";
    /**
     * This Java pattern and SQL_DATE_PATTERN_FOR_TERMINATED_USER describe the same layout. Change
     * both together so a date formatted here still parses in the terminated-count query.
     */
    private static final String SIMPLE_DATE_FORMAT="MM/dd/yyyy";
    private static final String SYSTEM_DATE="SYSTEM_DATE";
    private static final String IS_SAFE="IS_SAFE";
    private SAPHANAExceptionHandlerService _SAPHANAExceptionHandlerService;
    public static final String SQL_INJECTION_SAFE="1";
    private boolean _manageTerminatedAccounts;
    private boolean manageFutureDatedAccounts;
    private String jarClass;
    private String _effectiveDateForTerminatedAccounts;
    private Map<String, String> queryMap;
    private static final String DELAY_FOR_TIMESTAMP = "30";
    /**
     * The database escapes the bound value, and the result is read back under the alias
     * ESCAPED_INPUT_SEQUENCE. The alias and the constant on the next line must stay identical.
     */
    private static final String QUERY_TO_ESCAPE_DOUBLE_QUOTES = "SELECT ESCAPE_DOUBLE_QUOTES(?) \"ESCAPED_INPUT_SEQUENCE\" FROM DUMMY;";
    private static final String ESCAPED_INPUT_SEQUENCE = "ESCAPED_INPUT_SEQUENCE";
    /**
     * Checks a name against system privileges only. An application privilege of the same name
     * finds no row.
     */
    private static final String PRIVILEGE_VALIDATION_QUERY = "select NAME from PRIVILEGES where NAME = ? AND TYPE = 'SYSTEMPRIVILEGE';";
    private ObjectType _currObjType;
    private List<String> _finalColumnNames;
    private List<String> _columnList;
    private static final String ATTR_SYSTEM_PRIVILEGES = "SYSTEM_PRIVILEGES";
    private static final String ATTR_APPLICATION_PRIVILEGES = "APPLICATION_PRIVILEGES";
    public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";

    /**
     * A user counts as active when VALID_FROM has passed and VALID_UNTIL is NULL or not yet
     * passed. The two combined counts below reuse this same condition.
     */
    private static final String ACCOUNT_COUNT_QUERY = "SELECT COUNT(*) AS ROWCOUNT FROM USERS WHERE (valid_from <= current_timestamp AND (valid_until >= current_timestamp OR valid_until IS NULL)) ";
    /**
     * Counts active accounts plus accounts that expired after the bound date and before now. The
     * single parameter must be a date string in MM/DD/YYYY, the layout in
     * SQL_DATE_PATTERN_FOR_TERMINATED_USER.
     */
    private static final String ACCOUNT_COUNT_QUERY_WITH_TERMINATED_RECORDS = "SELECT (SELECT COUNT(*) AS ROWCOUNT FROM USERS WHERE (valid_from <= current_timestamp AND (valid_until >= current_timestamp OR valid_until IS NULL)) ) + (SELECT COUNT(*) FROM USERS WHERE valid_until > TO_TIMESTAMP(TO_DATE(?, 'MM/DD/YYYY')) AND valid_until < current_timestamp) AS ROWCOUNT FROM dummy";
    /**
     * Counts active accounts plus accounts whose VALID_FROM is still ahead and that have not
     * expired. USER_QUERY is also declared on this line, after the semicolon.
     */
    private static final String ACCOUNT_COUNT_QUERY_WITH_FUTURE_DATED_RECORDS = "SELECT (SELECT COUNT(*) AS ROWCOUNT FROM USERS WHERE (valid_from <= current_timestamp AND (valid_until >= current_timestamp \nOR valid_until IS NULL)) ) + (SELECT COUNT(*) FROM USERS WHERE valid_from > current_timestamp and (valid_until > current_timestamp or valid_until is NULL)) AS ROWCOUNT \nFROM dummy";	    private static final String USER_QUERY = "select * from users where 1<>1";
    /**
     * When several rows share a user name, the most recently created USER_ID comes first.
     */
    private static final String USER_ID_QUERY = "select user_id from users where user_name = ? order by create_time desc ";
    /**
     * The condition 1<>1 matches no row, so this query yields only the USERS column layout.
     * ROLE_DATA_QUERY does the same for ROLES.
     */
    private static final String ROLE_DATA_QUERY = "select * from roles where 1<>1";
    private static final String ROLE_QUERY = "select ROLE_ID, CREATOR, ROLE_NAME from ROLES where ROLE_NAME in (select ROLE_NAME from SYS.GRANTED_ROLES where GRANTEE = ?)";
    private static final String CATALOG_ROLE_QUERY_WITH_SCHEMA = "select ROLE_ID, CREATOR, ROLE_NAME, ROLE_SCHEMA_NAME from ROLES where ROLE_NAME in (select ROLE_NAME from SYS.GRANTED_ROLES where GRANTEE = ? and GRANTEE_SCHEMA_NAME = ?)";
    /**
     * GRANTEE_SCHEMA_NAME = ? never matches a NULL schema in SQL, so roles granted without a
     * schema need this separate IS NULL form instead of binding null into the query above.
     */
    private static final String CATALOG_ROLE_QUERY_WITHOUT_SCHEMA = "select ROLE_ID, CREATOR, ROLE_NAME, ROLE_SCHEMA_NAME from ROLES where ROLE_NAME in (select ROLE_NAME from SYS.GRANTED_ROLES where GRANTEE = ? and GRANTEE_SCHEMA_NAME IS NULL)";

    private static final String PASSWD_POLICY_QUERY = "select property, value from m_password_policy";

    /**
     * Only application and system privileges are fetched. Object privileges granted to the user
     * are excluded by the OBJECT_TYPE filter.
     */
    private static final String PRIVILEGE_QUERY = "select OBJECT_TYPE, PRIVILEGE from SYS.GRANTED_PRIVILEGES  where GRANTEE = ? and (OBJECT_TYPE ='APPLICATIONPRIVILEGE' or OBJECT_TYPE ='SYSTEMPRIVILEGE')";

    // Matches granted roles by "name;;schema", with 'default' standing in for a missing schema
    private static final String ACCOUNT_ROLE_QUERY = "select ROLE_ID, CREATOR, ROLE_NAME, ROLE_SCHEMA_NAME from ROLES where ((ROLE_NAME || ';;') || IFNULL (ROLE_SCHEMA_NAME, 'default')) in (select ((ROLE_NAME || ';;') || IFNULL (ROLE_SCHEMA_NAME, 'default')) from SYS.GRANTED_ROLES where GRANTEE = ?) ";
}
