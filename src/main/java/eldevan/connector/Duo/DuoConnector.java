package eldevan.connector.Duo;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidConfigurationException;
import eldevan.Log;

/**
 * Connector for the Duo Admin API. Loads end users, groups, phones and,
 * optionally, administrator users.
 */
@SuppressWarnings("unchecked")
public class DuoConnector extends AbstractConnector {

    /**
     * The logger.
     */
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DuoConnector.class);

    /**
     * The integration key.
     */
    private String _integrationkey;

    /**
     * The secret key.
     */
    private String _secretkey;

    /**
     * The host.
     */
    private String _host;

    /**
     * The user URI.
     */
    private String _userUri;

    /**
     * The group URI.
     */
    private String _groupUri;

    /**
     * The enroll URI.
     */
    private String _enrollUri;

    /**
     * The phone URI
     */
    private String _phoneUri;

    /**
     * The internal id.
     */
    private String _internalID;

    /**
     * The admin user URI.
     */
    private String _adminUri;

    /*
     * This defines the number of objects to load per page, can be configured
     * by the configuration key 'pageSize'. Default value is 100.
     */
    private String pageSize;

    /*
     * Page size for user objects
     */
    private String userPageSize;

    /*
     * Page size for group objects
     */
    private String groupPageSize;

    /*
     * defines the admin user page size defaulted to 100
     */
    private String adminPageSize;

    /*
     * The current offset for loading user objects.
     */
    private String offSet;

    /*
     * The current offset for loading admin users.
     */
    private String adminOffSet;

    /**
     * Whether administrator users are managed
     */
    private boolean _manageAdminUser;

    public static final String CONFIG_DUO_INTEGRATION_KEY = "integrationKey";
    /**
     * The secret key is read from the configuration key "password", not from a key named after the
     * secret.
     */
    public static final String CONFIG_DUO_SECRET_KEY = "password";
    public static final String CONFIG_DUO_API_HOST = "host";
    public static final String CONFIG_DUO_AUTH_INTEGRATION_KEY = "authIntegrationKey";
    public static final String CONFIG_DUO_AUTH_SECRET_KEY = "authPassword";
    public static final String CONFIG_DUO_AUTH_API_HOST = "authHost";
    public static final String CONFIG_TEST_CONNECTION_URI = "testConnectionUri";
    public static final String CONFIG_DUO_USER_URI = "usersUri";
    public static final String CONFIG_DUO_GROUP_URI = "groupUri";
    public static final String CONFIG_DUO_ENROLL_USER_URI = "enrollUserUri";
    public static final String CONFIG_DUO_PHONE_URI = "phoneUri";
    public static final String CONFIG_DUO_ADMIN_USER_URI = "adminUsersUri";
    public static final String CONFIG_MANAGE_ADMIN_USER = "manageAdministratorUser";
    public static final String CONFIG_DUO_PAGESIZE = "pageSize";
    public static final String CONFIG_DUO_USER_PAGESIZE = "userPageSize";
    public static final String CONFIG_DUO_GROUP_PAGESIZE = "groupPageSize";
    public static final String CONFIG_DUO_ADMIN_PAGESIZE = "adminPageSize";

    /* User attributes */
    private final String ATTR_STATUS = "status";
    private final String ATTR_ENABLE_STATUS = "enableStatus";
    private final String ATTR_EMAIL = "email";
    private final String ATTR_USERNAME = "username";
    private final String ATTR_GROUPS = "groups";
    private final String ATTR_PHONES = "phones";
    private final String ATTR_PHONE = "phone";

    /**
     * status that indicates the end user is disabled
     */
    private final String STATUS_DISABLED = "Disabled";

    /**
     * status that indicates the end user is pending deletion
     */
    private final String PENDING_DELETION = "pending deletion";

    /**
     * status that indicates the end user is locked out
     */
    private final String STATUS_LOCKOUT = "locked out";

    /**
     * the response to retrieve the api response
     */
    private final String KEY_RESPONSE = "response";

    /**
     * Http type of post
     */
    private final String POST = "POST";

    /**
     * Http type of get
     */
    private final String GET = "GET";

    /**
     * Http type of delete
     */
    private final String DELETE = "DELETE";

    /**
     * number is the phone number of valid phone
     */
    private final String KEY_PHONENUMBER = "number";

    /**
     * phone_id is the id of valid phone
     */
    private final String KEY_PHONEID = "phone_id";

    /**
     * key of the phones list
     */
    private final String KEY_PHONES = "phones";

    /**
     * Phone_type is the type of the phone
     */
    private final String PHONE_TYPE = "phone_type";

    /**
     * Phone_platform is the valid platform of phone
     */
    private final String PHONE_PLATFORM = "phone_platform";

    /**
     * group_id is the group id
     */
    private final String GROUP_ID = "group_id";

    /**
     * The end user is active
     */
    private final String STATUS_ACTIVE = "Active";

    /*phone key types*/
    private final String KEY_PHONETYPE = "type";
    private final String KEY_PHONEPLATFORM = "platform";

    /**
     * mobile phone type
     */
    private final String MOBILE_TYPE = "mobile";

    /**
     * Platform value when mobile is the phone type
     */
    private final String GENERIC_SMART_PHONE = "generic smartphone";

    /*
     * defines the metadata key that contains the next_offset
     */
    private static final String KEY_METADATA = "metadata";

    /*
     * defines the pagination metadata key that contains the next_offset
     */
    private static final String KEY_NEXTOFFSET = "next_offset";

    /*
     * defines the pagination metadata key that contains the limit
     */
    private static final String KEY_LIMIT = "limit";

    /*
     * defines the pagination metadata key that contains the offset
     */
    private static final String KEY_OFFSET = "offset";

    /* User/account attributes */
    private static final String ATTR_NAME = "name";
    private static final String ATTR_PASSWORD = "*password*";
    private static final String ATTR_ROLE = "role";
    private static final String ATTR_USERTYPE = "user_type";

    /*Other private static final String objects*/
    private static final String SLASH = "/";
    private static final String KEY_PHONE = "phone";
    private static final String USER_ID = "user_id";
    private static final String ADMIN_ID = "admin_id";
    /*The user types available*/
    private static final String ADMIN_USER_TYPE = "Administrator";
    private static final String NORMAL_USER_TYPE = "User";
    /*
     * Default page size, used when no page size is configured. Configured
     * page sizes must be at least MIN_PAGE_SIZE.
     */
    private static final int DEFAULT_PAGESIZE = 100;
    /*
     * defines the default starting offsets for account and group load
     */
    private static final String STARTING_OFFSET = "0";

    /*
     * Minimum allowed page size
     */
    public static final Integer MIN_PAGE_SIZE = 1;

    /*
     * The iterator over the loaded objects.
     */
    @SuppressWarnings("rawtypes")
    private Iterator<Map<String, Object>> iterator;

    /*
     * Map to buffer users, keyed by id.
     */
    private Map<String, Map<String, Object>> account = new HashMap<>();

    /*
     * Map to buffer groups, keyed by id.
     */
    private Map<String, Map<String, Object>> group = new HashMap<>();

    /**
     * Constructor.
     */
    public DuoConnector() {
        super();
    }

    /**
     * Constructor.
     *
     * @param config
     *            the connector configuration
     * @param log
     *            the log
     */
    public DuoConnector(ConnectorConfig config, Log log) {
        super(config, log);
    }

    //Implementation for the "iterate" method.
    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter)
            throws ConnectorException {
        //The filter is not used.
        try {
            //reset the offsets for each iterate call
            offSet = STARTING_OFFSET;
            // Both offsets go back to "0" on every call, so each aggregation starts again at the
            // first page instead of continuing from where a previous iterate call stopped.
            adminOffSet = STARTING_OFFSET;
            // Copying the map's values into a new list gives the iterator a fixed snapshot, so
            // later changes to the buffered map do not change what this iteration returns.
            iterator = new ArrayList<>(getObjectsMap().values()).iterator();
        } catch (ConnectorException ce) {
            // A ConnectorException is logged, close() is called, and the same exception is
            // rethrown, so callers see its original type and message.
            LOGGER.error(() -> ("Aggregation failed for " + objectType + ". "), ce);
            close();
            throw ce;
        } catch (Exception e) {
            // Any other exception is wrapped in a ConnectorException with the same message and the
            // original as cause, after close() has run.
            String err = "Aggregation failed for " + objectType + ". ";
            ConnectorException ce = new ConnectorException(err, null, e);
            LOGGER.error(() -> (err), ce);
            close();
            throw ce;
        }

        return new PagingIterator(iterator);
    }

    /*
     * Loads the connector fields from the configuration
     */
    private void getDuoConfigParam()
            throws ConnectorException {

        // These three values are read with getRequiredString, unlike the URIs below, which are
        // optional.
        _integrationkey = getRequiredString(CONFIG_DUO_INTEGRATION_KEY);
        _secretkey = getRequiredString(CONFIG_DUO_SECRET_KEY);
        _host = getRequiredString(CONFIG_DUO_API_HOST);

        _phoneUri = config.getString(CONFIG_DUO_PHONE_URI);
        if (isNullOrEmpty(_phoneUri)) {
            //Default Uri to load the phones.
            _phoneUri = "/admin/v1/phones";
        }
        // Unlike the phone URI, these URIs get no default here; whatever config.getString returns
        // is kept as is, including null or an empty string.
        _userUri = config.getString(CONFIG_DUO_USER_URI);
        _groupUri = config.getString(CONFIG_DUO_GROUP_URI);
        _enrollUri = config.getString(CONFIG_DUO_ENROLL_USER_URI);
        _adminUri = config.getString(CONFIG_DUO_ADMIN_USER_URI);
        _manageAdminUser = config.getBoolean(CONFIG_MANAGE_ADMIN_USER);

        //get the group page size
        //defaulted to 100
        Integer configGroupPageSize = getInt(CONFIG_DUO_GROUP_PAGESIZE, DEFAULT_PAGESIZE);
        // A configured value below MIN_PAGE_SIZE is rejected, so 0 or -5 fails and 1 passes. With
        // MIN_PAGE_SIZE of 1, the message reads "must be greater than 0." A missing key falls back
        // to DEFAULT_PAGESIZE, 100.
        if (configGroupPageSize != null && configGroupPageSize < MIN_PAGE_SIZE) {
            throw new InvalidConfigurationException("Invalid \u2018groupPageSize\u2019, "
                    + configGroupPageSize + ".",
                    "Group page size must be greater than " + (MIN_PAGE_SIZE - 1) + ".", null);
        }
        // Page sizes are stored as strings, so 100 is kept as "100".
        groupPageSize = Integer.toString(configGroupPageSize);
        //get the general page size value
        //defaulted to 100
        Integer configPageSize = getInt(CONFIG_DUO_PAGESIZE, DEFAULT_PAGESIZE);
        if (configPageSize != null && configPageSize < MIN_PAGE_SIZE) {
            throw new InvalidConfigurationException("Invalid \u2018pageSize\u2019, "
                    + configPageSize + ".",
                    "Page size must be greater than " + (MIN_PAGE_SIZE - 1) + ".", null);
        }
        pageSize = Integer.toString(configPageSize);
        //get the user page size value
        //defaulted to 100
        Integer configUserPageSize = getInt(CONFIG_DUO_USER_PAGESIZE,
                DEFAULT_PAGESIZE);
        if (configUserPageSize != null && configUserPageSize < MIN_PAGE_SIZE) {
            throw new InvalidConfigurationException("Invalid \u2018userPageSize\u2019, "
                    + configUserPageSize + ".",
                    "User page size must be greater than " + (MIN_PAGE_SIZE - 1) + ".", null);
        }
        userPageSize = Integer.toString(configUserPageSize);
        //get the admin user page size value
        //defaulted to 100
        Integer configAdminPageSize = getInt(CONFIG_DUO_ADMIN_PAGESIZE, DEFAULT_PAGESIZE);
        if (configAdminPageSize != null && configAdminPageSize < MIN_PAGE_SIZE) {
            throw new InvalidConfigurationException("Invalid \u2018adminPageSize\u2019, "
                    + configAdminPageSize + ".",
                    "Admin page size must be greater than " + (MIN_PAGE_SIZE - 1) + ".", null);
        }

        // The four page sizes are checked in the order group, general, user, admin, and each field
        // is assigned right after its own check. If a later one is invalid, the exception is
        // thrown after the earlier fields, the URIs and the keys already hold their new values.
        adminPageSize = Integer.toString(configAdminPageSize);
    }
}
