/*
 * Syncs end users, groups, phones and, optionally, administrators with the Duo Admin API. It maps
 * the platform's Item, Result and Plan model onto signed REST calls made through Http. Aggregation
 * starts in iterate, which resets the paging cursors and loads a first page through getObjectsMap.
 * PagingIterator then loads more pages while offSet or adminOffSet still holds a next offset, with
 * administrator pages either merged into short user pages or served after the user pages. The
 * write operations reread the configuration, send one or more requests and mostly end by calling
 * read, so the result carries the object's current state. The offSet field is shared by
 * aggregation paging and by the per-user phone and group listings, and the account and group maps
 * are cleared and refilled on every page.
 */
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
import java.io.UnsupportedEncodingException;
import java.util.List;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidRequestException;
import eldevan.InvalidResponseException;
import eldevan.Item;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import connector.common.Util;
import java.util.ListIterator;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import java.util.Arrays;
import eldevan.Schema;
import java.util.Date;
import eldevan.Result.Status;
import eldevan.ObjectAlreadyExistsException;
import eldevan.Plan;
import eldevan.Request;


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

    /**
     * Configuration keys read by getDuoConfigParam. The integration key, the secret (stored under
     * "password") and the host are fetched with getRequiredString. The URI and page size keys are
     * optional.
     */
    public static final String CONFIG_DUO_INTEGRATION_KEY = "integrationKey";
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
    /**
     * Read with config.getBoolean. When true, aggregation, read, create, delete and setPassword
     * also handle administrator accounts.
     */
    public static final String CONFIG_MANAGE_ADMIN_USER = "manageAdministratorUser";
    /**
     * Each page size key falls back to DEFAULT_PAGESIZE and is rejected below MIN_PAGE_SIZE.
     * pageSize is used only for the per-user phone and group listings. Account and group
     * aggregation use userPageSize and groupPageSize instead.
     */
    public static final String CONFIG_DUO_PAGESIZE = "pageSize";
    public static final String CONFIG_DUO_USER_PAGESIZE = "userPageSize";
    public static final String CONFIG_DUO_GROUP_PAGESIZE = "groupPageSize";
    public static final String CONFIG_DUO_ADMIN_PAGESIZE = "adminPageSize";

    /* User attributes */
    private final String ATTR_STATUS = "status";
    /**
     * Handled the same way as status in updateAdministrator, updateUser, enable and unlock, so
     * either name sets the account's status.
     */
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
    /**
     * Name of the password system attribute. On create, provision moves it from the system items
     * to the schema items, and createAdministrator sends its value as "password".
     */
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
        // Configuration is read only when an operation calls getDuoConfigParam, so the host, keys
        // and URIs stay null until then.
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
            // Both cursors restart at "0", so each new aggregation begins at the first page even
            // if an earlier one stopped midway or left them null.
            adminOffSet = STARTING_OFFSET;
            // The first page is loaded right away, so configuration and connection errors surface
            // from iterate itself. The values are copied into a new list because the account and
            // group maps are cleared and refilled for every later page.
            iterator = new ArrayList<>(getObjectsMap().values()).iterator();
        } catch (ConnectorException ce) {
            LOGGER.error(() -> ("Aggregation failed for " + objectType + ". "), ce);
            // close() is called before rethrowing in both branches. Exceptions that are not
            // ConnectorException are wrapped, so callers only ever see ConnectorException.
            close();
            throw ce;
        } catch (Exception e) {
            String err = "Aggregation failed for " + objectType + ". ";
            ConnectorException ce = new ConnectorException(err, null, e);
            LOGGER.error(() -> (err), ce);
            close();
            throw ce;
        }

        // PagingIterator takes over the first page and loads later pages on demand, using the
        // cursors that getObjectsMap has just advanced.
        return new PagingIterator(iterator);
    }

    /*
     * Loads the connector fields from the configuration
     */
    private void getDuoConfigParam()
            throws ConnectorException {

        // Almost every operation runs this method first, so configuration is reread on each call.
        // These three keys are required. The URIs below come from config.getString and may be
        // null, except _phoneUri, which gets a default.
        _integrationkey = getRequiredString(CONFIG_DUO_INTEGRATION_KEY);
        _secretkey = getRequiredString(CONFIG_DUO_SECRET_KEY);
        _host = getRequiredString(CONFIG_DUO_API_HOST);

        _phoneUri = config.getString(CONFIG_DUO_PHONE_URI);
        if (isNullOrEmpty(_phoneUri)) {
            //Default Uri to load the phones.
            _phoneUri = "/admin/v1/phones";
        }
        _userUri = config.getString(CONFIG_DUO_USER_URI);
        _groupUri = config.getString(CONFIG_DUO_GROUP_URI);
        _enrollUri = config.getString(CONFIG_DUO_ENROLL_USER_URI);
        _adminUri = config.getString(CONFIG_DUO_ADMIN_USER_URI);
        _manageAdminUser = config.getBoolean(CONFIG_MANAGE_ADMIN_USER);

        //get the group page size
        //defaulted to 100
        Integer configGroupPageSize = getInt(CONFIG_DUO_GROUP_PAGESIZE, DEFAULT_PAGESIZE);
        // Example: a groupPageSize of 0 fails with "Group page size must be greater than 0.",
        // while 1 is accepted. The other three page sizes are checked the same way.
        if (configGroupPageSize != null && configGroupPageSize < MIN_PAGE_SIZE) {
            throw new InvalidConfigurationException("Invalid \u2018groupPageSize\u2019, "
                    + configGroupPageSize + ".",
                    "Group page size must be greater than " + (MIN_PAGE_SIZE - 1) + ".", null);
        }
        // Page sizes are stored as strings because they are passed unchanged as the limit query
        // parameter.
        groupPageSize = Integer.toString(configGroupPageSize);
        //get the general page size value
        //defaulted to 100
        Integer configPageSize = getInt(CONFIG_DUO_PAGESIZE, DEFAULT_PAGESIZE);
        if (configPageSize != null && configPageSize < MIN_PAGE_SIZE) {
            throw new InvalidConfigurationException("Invalid \u2018pageSize\u2019, "
                    + configPageSize + ".",
                    "Page size must be greater than " + (MIN_PAGE_SIZE - 1) + ".", null);
        }
        // pageSize controls the paging of a single user's phones and groups during updates, not
        // aggregation.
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

        // adminPageSize applies when getAdministratorObjectsMap loads a full administrator page.
        // When administrators top up a short user page, the limit is computed from userPageSize
        // instead.
        adminPageSize = Integer.toString(configAdminPageSize);
    }

	/**
	 * Fetches one page of end users from _userUri and sets user_type to "User" on each entry in
	 * place. This lets converted maps be told apart from administrators, which share the account
	 * object type. A response without a "response" array becomes InvalidResponseException.
	 */
	private JSONObject getNonAdminUsers(String offset, String pageSize) {
		getDuoConfigParam();
		LOGGER.debug(() -> "Connecting to Duo to get Accounts with off set " + offset);
		JSONObject obj = executeRequest(pageSize, offset, _userUri);
		try {
			for (int i = 0; i < obj.getJSONArray("response").length(); i++) {
				JSONObject jsonObject = obj.getJSONArray("response").getJSONObject(i);
				jsonObject.put("user_type", "User");
			}
		} catch (JSONException e) {
			throw new InvalidResponseException(e.getMessage(), null, e);
		}
		return obj;
	}

	/**
	 * Fetches one page from _adminUri and rewrites each entry into the end-user shape before
	 * conversion. admin_id becomes user_id, name becomes username, a non-null phone is copied to
	 * phones, and user_type is set to "Administrator". If admin_id, name or role is missing,
	 * getString throws and the whole page ends in InvalidResponseException.
	 */
	private JSONObject getAdministratorUsers(String offset, String pageSize) {
		getDuoConfigParam();
		LOGGER.debug(() -> "Connecting to Duo to get Administrator Accounts with off set " + offset);
		JSONObject obj = executeRequest(pageSize, offset, _adminUri);
		try {
			for (int i = 0; i < obj.getJSONArray("response").length(); i++) {
				JSONObject jsonObjectAdmin = obj.getJSONArray("response").getJSONObject(i);
				LOGGER.diag(() -> "Mapping Administrator user from JSONObject: " + jsonObjectAdmin.toString());
				//Mapping admin field to required identity parameter.
				jsonObjectAdmin.put("user_id", jsonObjectAdmin.getString("admin_id"));
				jsonObjectAdmin.remove("admin_id");
				jsonObjectAdmin.put("username", jsonObjectAdmin.getString("name"));
				jsonObjectAdmin.remove("name");
				if (!jsonObjectAdmin.isNull("phone")) {
					// The original phone key stays in the object; only phones is added.
					jsonObjectAdmin.put("phones", jsonObjectAdmin.getString("phone"));
				}
				jsonObjectAdmin.put("user_type", "Administrator");
				// Rewrites role with its string form. A missing role throws, which fails the page.
				jsonObjectAdmin.put("role", jsonObjectAdmin.getString("role"));
				LOGGER.diag(() ->"Mapped Administrator user: " + jsonObjectAdmin.toString());
			}
		} catch (JSONException e) {
			throw new InvalidResponseException(e.getMessage(), null, e);
		}
		return obj;
	}

	/**
	 * Fetches one page of groups from _groupUri. Unlike the user fetches, entries are not
	 * rewritten.
	 */
	private JSONObject getGroups(String offset, String pageSize) {
		getDuoConfigParam();
		LOGGER.debug(() -> "Connecting to Duo to get groups with off set " + offset);
		return executeRequest(pageSize, offset, _groupUri);
	}

	/**
	 * Sends requests to Duo Platform using param values.
	 * @param pageSize Maximum number of objects to return.
	 * @param offSet The offset of the first item to return.
	 * @param url The Duo API path to request.
	 * @return jsonResponse in JSON format received from Duo.
	 */
	private JSONObject executeRequest(String pageSize, String offSet, String url) {
		// Builds a signed GET carrying the offset and limit query parameters as given, so the
		// caller fully controls the page position. All parameters are added before signRequest is
		// called.
		getDuoConfigParam();
		Http duoClient = new Http("GET", _host, url);
		duoClient.addParam("offset", offSet);
		duoClient.addParam("limit", pageSize);
		JSONObject response;
		try {
			duoClient.signRequest(this._integrationkey, this._secretkey);
			response = duoClient.executeRequest();
		} catch (UnsupportedEncodingException e) {
			// An encoding failure while signing becomes InvalidRequestException.
			throw new InvalidRequestException(e.getMessage(), null, e);
		} catch (Exception e) {
			// Other failures are classified by their message text. Any message containing "403"
			// becomes InsufficientPermissionException with a hint about API permissions;
			// everything else becomes a plain ConnectorException.
			if(e.getMessage().contains("403")) {
				throw new InsufficientPermissionException(e.getMessage(),"Ensure API application has required permissions to perform this operation.", e);
			}
			throw new ConnectorException(e.getMessage(), null, e);
		}
		return response;
	}

	/**
	 * This method will get the value of next_offset parameter from the metadata object received with the Duo response.
	 * If Duo has not returned "next_offset", indicating that it's the last chunk of data to receive then it will return null.
	 * @param jsonObject corresponding to metadata object retrieved from Duo.
	 * @return String corresponding to next_offset value, OR return null if Duo has not returned "next_offset"
	 */
	private String getNextOffset(JSONObject jsonObject) {
		// Example: metadata {"next_offset": 300} gives "300". Both {"next_offset": 0} and metadata
		// without the key give null, which every caller treats as the end of paging.
		String nextOffset = null;
		if(jsonObject.has("next_offset")) {
			try {
				// get(...).toString() accepts numeric and string offsets alike.
				nextOffset = jsonObject.get("next_offset").toString();
				//A next offset of "0" is treated as no further data.
				if(nextOffset.equals("0")) {
					nextOffset = null;
				}
			} catch (JSONException e) {
				throw new InvalidResponseException(e.getMessage(), null, e);
			}
		}
		return nextOffset;
	}

	/**
	 * This method will check if phone attribute is a multivalue or single value.
	 * if multivalue then it will return the first value.
	 * @param item phones attribute
	 * @return phone as String format
	 */
	private String getPhoneValue(Item item) {
		// Example: the list ["111","222"] yields "111". A list whose first entry fails
		// Util.isNotNullOrEmpty yields null, even if later entries are set. The String "111"
		// yields itself, and a value of any other type yields null.
		String administartorPhone = null;
		Object value = item.getValue();
		if (value != null) {
			if (value instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<String> phoneList = (List<String>) value;
				if (!connector.common.Util.isEmpty(phoneList) && connector.common.Util.isNotNullOrEmpty(phoneList.get(0))) {
					administartorPhone = phoneList.get(0);
				}
			} else if (value instanceof String) {
				if (connector.common.Util.isNotNullOrEmpty(value.toString())) {
					administartorPhone = value.toString();
				}
			}
		}
		return administartorPhone;
	}

	/**
	 * Retrieves the next page of Administrator accounts into the account map.
	 * @return account containing the retrieved admin users
	 */
	private Map<String,Map<String,Object>> getAdministratorObjectsMap() {
		// Replaces the contents of the shared account map with one page of administrators, read
		// from adminOffSet using adminPageSize, and advances adminOffSet to the next offset or
		// null. Entries are keyed by the schema's identity attribute, so a repeated key keeps only
		// the last entry.
		getDuoConfigParam();
		JSONArray jsonArr = null;
		try {
			// Clearing first means the map holds only the current page. Callers copy the values
			// before asking for the next page.
			this.account.clear();
			JSONObject obj = getAdministratorUsers(adminOffSet,adminPageSize);
			JSONObject metadata = obj.getJSONObject("metadata");
			adminOffSet = getNextOffset(metadata);

			jsonArr = obj.getJSONArray("response");
			if (jsonArr.length() > 0) {
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObject = jsonArr.getJSONObject(i);
						Map<String, Object> _objectMap = convertJsonObjectToMap(jsonObject, schema);
						account.put(jsonObject.getString(schema.getIdentityAttribute()), _objectMap);
					}
			} else {
				LOGGER.debug(() -> "0 Administrator Accounts received...");
			}
		} catch (JSONException e) {
			throw new InvalidResponseException(e.getMessage(), null, e);
		}
		return account;
	}

	/**
	 * Loads exactly one page for the current object type into the matching shared map and returns
	 * that map. Account pages hold up to userPageSize users, topped up with administrators when
	 * the page is short. Group pages use groupPageSize. Both kinds advance the same offSet cursor.
	 */
	private Map<String, Map<String, Object>> getObjectsMap() {
		getDuoConfigParam();
		JSONArray jsonArr = null;
		if ("account".equals(getObjectType())) {
			try {
				//Clearing the accounts map before putting account entries from Duo
				this.account.clear();
				// offSet holds the next user offset; it is "0" right after iterate.
				JSONObject obj = getNonAdminUsers(offSet,userPageSize);
				JSONObject metadata = obj.getJSONObject("metadata");
				// The cursor is advanced from the metadata before the entries are converted.
				// PagingIterator stops asking for pages once it becomes null.
				offSet = getNextOffset(metadata);

				jsonArr = obj.getJSONArray("response");
				if (jsonArr.length() > 0) {
					// This local pageSize shadows the field and holds userPageSize as an int for
					// the top-up arithmetic.
					int pageSize = Integer.parseInt(userPageSize);
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObject = jsonArr.getJSONObject(i);
						Map<String, Object> _objectMap = convertJsonObjectToMap(jsonObject, schema);
						account.put(jsonObject.getString(schema.getIdentityAttribute()), _objectMap);
					}
					//When admin user is selected and non admin user count is lesser than pageSize,
					// then look for pageSize-nonAdminUserCount accounts from Administrator users
					if(_manageAdminUser && jsonArr.length() < pageSize && connector.common.Util.isNotNullOrEmpty(adminOffSet)) {
						// Example: with userPageSize 100, 40 users returned and adminOffSet "0",
						// this requests 60 administrators from offset 0, so the page holds up to
						// 100 accounts. adminOffSet then moves to the offset after those 60. When
						// adminOffSet is already null, no administrators are requested.
						Integer newPageSize = pageSize-jsonArr.length();
						LOGGER.debug(() -> "Retrieving " + newPageSize + " Administrator Accounts to match page size " + pageSize + ".");
						JSONObject adminObj = getAdministratorUsers(adminOffSet,newPageSize.toString());
						JSONObject adminMetadata = adminObj.getJSONObject("metadata");
						adminOffSet = getNextOffset(adminMetadata);
						JSONArray adminJsonArr = adminObj.getJSONArray("response");
						if (adminJsonArr.length() > 0) {
							for (int i = 0; i < adminJsonArr.length(); i++) {
								JSONObject jsonObject = adminJsonArr.getJSONObject(i);
								Map<String, Object> _objectMap = convertJsonObjectToMap(jsonObject, schema);
								account.put(jsonObject.getString(schema.getIdentityAttribute()), _objectMap);
							}
						}
					}
				} else {
					//Getting only administrator accounts if Duo returned no non-admin accounts
					if (_manageAdminUser) {
						// When the user page is empty, a full administrator page replaces the map
						// contents instead of a top-up. Its return value is not needed because it
						// is the same account map returned below.
						getAdministratorObjectsMap();
					}
				}
			} catch (JSONException e) {
				throw new InvalidResponseException(e.getMessage(), null, e);
			}
			return account;
		} else if ("group".equals(objectType)) {
			try {
				//Clearing the groups map before putting group entries from Duo
				group.clear();
				// Groups reuse offSet, so group and account aggregations on one instance would
				// move each other's position if interleaved.
				JSONObject obj = getGroups(offSet,groupPageSize);
				JSONObject metadata = obj.getJSONObject("metadata");
				offSet = getNextOffset(metadata);

				jsonArr = obj.getJSONArray("response");
				if (jsonArr.length() > 0) {
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObject = jsonArr.getJSONObject(i);
						Map<String, Object> _objectMap = convertJsonObjectToMap(jsonObject, schema);
						group.put(jsonObject.getString(schema.getIdentityAttribute()), _objectMap);
					}
				}
			} catch (JSONException e) {
				throw new InvalidResponseException(e.getMessage(), null, e);
			}
			return group;
		}
		// Object types other than account and group get an empty map, so iterate returns no
		// objects for them.
		account.clear();
		return account;
	}

	@Override
	public Map<String, Object> read(String nativeIdentifier) {
		// Reads a single account. A user lookup that returns 404 falls back to the administrator
		// endpoint when administrators are managed, so one call serves both kinds of user.
		Map<String,Object> _objectMap = null;
		JSONObject obj = null;
		// Blank identifiers are rejected before any request is sent.
		if(Util.isNullOrEmpty(nativeIdentifier)){
			throw new InvalidRequestException("Native Identity should not be null or empty", null, null);
		}
		if ("account".equals(objectType)) {
			try{
				getDuoConfigParam();
				// Sends a GET to _userUri/{id}. Only the "response" object is converted through
				// the schema.
				String uri =_userUri+"/"+nativeIdentifier;
				Http request = new Http("GET",_host,uri);
				request.signRequest(_integrationkey, _secretkey);
				/*
				 * Invoke HTTP client for read operation
				 */
				obj= request.executeRequest();
				obj = obj.getJSONObject("response");
				_objectMap = convertJsonObjectToMap(obj, schema);
				// Mark the object as a regular user
				_objectMap.put("user_type", "User");
				} catch (final ConnectorException e) {
					// Handle Duo Connector Exception
					LOGGER.error(() -> "Failed to read the " +objectType+" : "+ nativeIdentifier+".", e);
					// ConnectorException is rethrown unchanged. Only other exceptions reach the
					// 404 check below.
					throw e;
				} catch (Exception connEx) {
					/*
					 * If Manage Admin User Flag is Set and the user was not found,
					 * then perform read on Administrator Identity
					 */
					if(_manageAdminUser && connEx.getMessage().contains("404")){
						// The fallback looks up the same identifier under _adminUri. It runs only
						// when the user lookup failed with a message containing "404".
						try{
							LOGGER.debug(() -> "Checking Administrator users for an object named "+nativeIdentifier);
							String adminURI = _adminUri+"/"+nativeIdentifier;
							Http adminRequest = new Http("GET",_host,adminURI);
							adminRequest.signRequest(_integrationkey, _secretkey);
							/*
							 * Invoke HTTP client
							 */
							obj= adminRequest.executeRequest();
							obj = obj.getJSONObject("response");
							// After conversion, the administrator-only keys are dropped and the
							// end-user names are filled from the raw JSON. This mirrors
							// getAdministratorUsers, so read and aggregation produce maps of the
							// same shape.
							_objectMap = convertJsonObjectToMap(obj, schema);
							// Remove admin_id column as its duplicate entry for user_id column
							_objectMap.remove("admin_id");
							// Remove phone column, its value is added as phones below
							_objectMap.remove("phone");
							/* 
							 * User ID & Phones are different between User & Administrator users, hence adding those column data explicitly
							 */
							_objectMap.put("user_id",obj.getString("admin_id"));
							if(!obj.isNull("phone")){
								_objectMap.put("phones",obj.getString("phone"));
							}
							_objectMap.put("username",obj.getString("name"));
							_objectMap.put("user_type", "Administrator");
							_objectMap.put("role", obj.getString("role"));
							
						} catch (Exception e) {
							LOGGER.error(() -> "Failed to read the " +objectType+" : "+ nativeIdentifier+". ",e);
							// If the fallback fails with "404" in the message, it becomes
							// ObjectNotFoundException. provision relies on this to treat deleting
							// a missing administrator as success.
							if(e.getMessage() != null && e.getMessage().contains("404")){
								throw new ObjectNotFoundException(e.getMessage(),"Ensure Administrator user is present on Duo system.",e);	
							}else{
								throw new ConnectorException(e.getMessage(),null,e);	
							}
						}
					}else{
						LOGGER.error(() -> "Failed to read the " +objectType+" : "+ nativeIdentifier+". ",connEx);	
						// Without the administrator fallback, a "404" message also becomes
						// ObjectNotFoundException and any other failure becomes
						// ConnectorException.
						if(connEx.getMessage().contains("404")){
							throw new ObjectNotFoundException(connEx.getMessage(),"Ensure user is present on Duo system.", connEx);
						}else{
							throw new ConnectorException(connEx.getMessage(),null,connEx);
						}
					}
				}
		}else if ("group".equals(objectType)) {
			// Reading a single group is refused.
			throw new InvalidRequestException("Get Group operation is not applicable for this system.", null, null);
		}else{
			throw new InvalidRequestException("Unknown object type - "+ objectType, null, null);
		}
		return _objectMap;
	}

	@Override
	public Result create(String nativeIdentifier, List<Item> items) {
		Result result = new Result(Result.Status.Committed);
		boolean isAdminSet = false; 
		try {			
			if ("account".equals(objectType)) {
				getDuoConfigParam();
				// This first pass only decides which kind of account to create. A String user_type
				// item equal to "Administrator" selects createAdministrator, and is refused
				// outright when administrator management is off. Any other user_type, or none,
				// creates an end user.
				for (Item item : items) {
					String key = item.getName();
					if ((item.getValue() instanceof String)) {
						String value = (String) item.getValue();
						if ("user_type".equals(key) && "Administrator".equals(value)) {
							if (_manageAdminUser){
								isAdminSet = true;
							}else{
								throw new InvalidRequestException("Operation not supported","Configure \"Manage Administrator Users\" attribute to enable Administrator user support",null);	
							}
						}
					}
				}
				if(isAdminSet){
					result = createAdministrator(nativeIdentifier,items,result);
				}else{
					result = createUser(nativeIdentifier, items, result);
				}			
			}else if ("group".equals(objectType)) {
				// Creating a group is refused. Other object types fall through and return the
				// Committed result without sending any request.
				throw new InvalidRequestException("Operation not supported");
			}
		} catch(final ConnectorException e) {
			LOGGER.error(() -> "Failed to create the "+objectType+". ",e);
			throw e;
		} catch(Exception e) {
			String message = "Failed to create the " +objectType + " . ";
			final ConnectorException ex = new ConnectorException((message + e.getMessage()), null, e);
			LOGGER.error(() -> message,ex);
			throw ex;
		}
		return result;
	}
	
	/**
	* Create Administrator User in Duo system
	* 
	* @param nativeIdentifier String name of the user
	* @param items list of items
	* @param result result to be passed
	* @return result result to be created
	* */
	private Result createAdministrator(String nativeIdentifier, List<Item> items, Result result) {
		String adminId = null;
		// All attributes go as parameters of one POST to _adminUri.
		Http request = new Http("POST", _host,_adminUri);
		String adminPhones = null;
		for (Item item : items) {
			String key = item.getName();
			Object value = item.getValue();
			// The password is sent only when its value is a String. The name "*password*" itself
			// never becomes a parameter.
			if ("*password*".equals(key)) {				
				if (value instanceof String) {
					request.addParam("password", value.toString());					
				}
				continue;
			}
			// A "phone" item always wins: it overwrites any value taken from "phones", and
			// "phones" is used only while no phone is set. Example: phones=["111","222"] followed
			// by phone="333" sends 333, while phones alone sends 111.
			if ("phone".equals(key)) {
				adminPhones = getPhoneValue(item);
				continue;
			}
			if ("phones".equals(key) && Util.isNullOrEmpty(adminPhones)) {
				adminPhones = getPhoneValue(item);
				continue;
			}
			// Every other named item with a non-null value, user_type included, is sent under its
			// own name as a string.
			if (key != null && value != null) {
				request.addParam(key,value.toString());
			}
		}
		// The chosen phone is added once, after the loop, so at most one phone parameter is sent.
		if(Util.isNotNullOrEmpty(adminPhones)){
			request.addParam("phone", adminPhones);		
		}
		try {
			request.signRequest(_integrationkey, _secretkey);
			JSONObject resultObj = request.executeRequest();
			if(resultObj != null){
				JSONObject responseObj = resultObj.getJSONObject("response");
				// The new admin_id is kept in _internalID. provision assigns it to requests that
				// had no id.
				adminId = responseObj.getString("admin_id");
				_internalID = adminId;
			}
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException(e.getMessage(), null, e);
		} catch (Exception e) {
			/*
			 * Map Duo error codes to request errors
			 */
			if(e.getMessage().contains("40001")){
				// Error codes in the message choose the exception. 40001 and 40002 both become
				// InvalidRequestException. A 40002 that mentions none of name, password, phone or
				// role gets a hint about the email instead.
				throw new InvalidRequestException(e.getMessage(),null,e);
			}else if (e.getMessage().contains("40002")){
				if(e.getMessage().contains("name") || e.getMessage().contains("password") || e.getMessage().contains("phone") 
						|| e.getMessage().contains("role")){
					throw new InvalidRequestException(e.getMessage(),null,e);
				}else{
					throw new InvalidRequestException(e.getMessage(),"Ensure email should not be associated with another Administrator user and should be in valid format.",e);
				}
				
			}else{
				throw new ConnectorException(e.getMessage(), null, e);
			}			
		}	
		/*
		* Create Administrator object and set to result object
		*/
		result.setObject(read(adminId));
		// result now holds the object from read(adminId). That read first gets a 404 from the user
		// endpoint, then falls back to _adminUri for the new id.
		return result;
	}
	
	/**
	* Create User in Duo system
	* 
	* @param nativeIdentifier String name of the user
	* @param items list of items
	* @param result result to be passed
	* @return result result to be created
	* */
	private Result createUser(String nativeIdentifier, List<Item> items, Result result) {
		// email starts as "", so the email parameter is always sent, and sent empty when no email
		// item was given.
		String email = "";
		String groupId = "";
		List<String> groupList = null;
		List<String> phoneIdList = null;
		String phoneType = "";
		String phonePlatform = "";
		JSONObject obj = null;
		String url = null;
		String user_id=null;
		Http request = new Http("POST", _host,_userUri);
		// The loop pulls out email, phones, username, groups and the phone type and platform for
		// later steps. All other named items with non-null values go straight into the create
		// POST.
		for (Item item : items) {
			String key = item.getName();
			Object value = item.getValue();
			if ("email".equals(key)) {
				if (value instanceof String) {
					email = value.toString();
				}
				continue;
			}
			if ("phones".equals(key)) {
				if (value instanceof List<?>) {
					phoneIdList = (List<String>) value;				
				}else if (value instanceof String){
					phoneIdList = new ArrayList<String>();
					phoneIdList.add((String)value);
				}
				continue;
			}
			if ("username".equals(key)) {
				if (value instanceof String) {
					// A username item replaces the nativeIdentifier argument, so the request id
					// serves only as a fallback username.
					nativeIdentifier = value.toString();
				}
				continue;
			}
			if ("groups".equals(key)) {
				// groups accepts either a list or a single value; a single value is added as its
				// string form.
				if (value instanceof List<?>) {
					groupList = (List<String>) value;
				}else{
					if(groupList == null){
						groupList = new ArrayList<String>();	
					}
					groupList.add(value.toString());
				}
				continue;
			}
			// phone_type and phone_platform are only passed to createPhone and are not sent with
			// the user.
			if("phone_type".equals(key)){
				phoneType = value.toString();
				continue;
			}
			if("phone_platform".equals(key)){
				phonePlatform = value.toString();
				continue;
			}
			if (key != null && value != null) {
				request.addParam(key,value.toString());
			}
		}
		
		// A username is required. A blank one raises InvalidRequestException before any request is
		// sent.
		if (!Util.isNullOrEmpty(nativeIdentifier)) {
			request.addParam("username",nativeIdentifier);
		}else{
			throw new InvalidRequestException("Username should not be null or empty", null, null);
		}
		request.addParam("email",email);
		try {
			request.signRequest(_integrationkey, _secretkey);
			obj = request.executeRequest();
			obj = obj.getJSONObject("response");
			// Later calls build their paths from user_id, so groups and phones can only be
			// attached after the create has succeeded.
			user_id = obj.getString("user_id");
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException(e.getMessage(), null, e);
		} catch (Exception e) {
			throw new ConnectorException(e.getMessage(), null, e);
		}
		/*
		 * To send Enrollment Email on email existence
		 */
		if(!isNullOrEmpty(email)){
			// The enrollment request, carrying username and email, is sent only when an email was
			// given.
			url = _enrollUri;
			request = new Http("POST", _host,url);
			request.addParam("username",nativeIdentifier);
			request.addParam("email",email);
			try {
				request.signRequest(_integrationkey, _secretkey);
				obj = request.executeRequest();
			} catch (UnsupportedEncodingException e) {
				throw new ConnectorException(e.getMessage(), null, e);
			} catch (Exception e) {
				throw new ConnectorException(e.getMessage(), null, e);
			}
		}
		/*
		 * Add user to group
		 */
		if (groupList != null && !groupList.isEmpty()){
			// Each group id is posted separately to _userUri/{user_id}/groups. The first failure
			// stops the loop, and groups attached earlier stay attached.
			for (ListIterator<String> iter = groupList.listIterator(); iter.hasNext();) {
				groupId = iter.next();
				url=_userUri+"/"+user_id+"/groups";
				request = new Http("POST", _host,url);
				request.addParam("group_id",groupId);
				try {
					request.signRequest(_integrationkey, _secretkey);
					obj = request.executeRequest();
				} catch (UnsupportedEncodingException e) {
					throw new ConnectorException(e.getMessage(), null, e);
				} catch (Exception e) {
					throw new ConnectorException(e.getMessage(), null, e);
				}
			}
		}	
		// obj holds the last response received. When it is non-null, the phones are created and
		// attached to the new user_id.
		if (obj != null) {
			_internalID = user_id;
			// createPhone returns null when there are no phones, and associatePhone does nothing
			// for null.
			List<String> phoneIds = createPhone(phoneIdList, phoneType,phonePlatform, result);
			associatePhone(phoneIds, user_id,result);
		}
		/*
		 * Create User object and set to result object 
		 */
		result.setObject(read(user_id));
	// The result carries the object reread through read(user_id), so it holds the converted
	// attributes rather than the request items.
	return result;		
	}
	/**
	 * Loaded by getDuoConfigParam and passed to every signRequest call. They stay null until an
	 * operation has read the configuration.
	 */
	private String _integrationkey = null;
	private String _secretkey = null;
	private String _host = null;

	/**
	 * Creates one phone per non-blank number and returns the ids in order. A number that already
	 * exists (error 40003) is looked up, its existing id is reused, and a shared-phone message is
	 * added to result. Null or empty input returns null rather than an empty list.
	 */
	public List<String> createPhone(List<String> phoneNumbers, String phoneType, String phonePlatform, Result result) {

		final List<String> phoneIdList = isNullOrEmpty(phoneNumbers) ? null : new ArrayList<>();
		if (isNullOrEmpty(phoneNumbers)) {
			return phoneIdList;
		}

		for (String phoneNumber : phoneNumbers) {

			if (!isNullOrEmpty(phoneNumber)) {
				Http eav = new Http("POST", _host, _phoneUri);
				eav.addParam("number", phoneNumber);

				// Type and platform are honoured only when exactly one number is given. Example:
				// ["111"] with type "T" and a blank platform throws; ["111"] with neither gets
				// mobile and generic smartphone; ["111","222"] with type "T" sends both numbers as
				// mobile and generic smartphone.
				if (phoneNumbers.size() == 1) {

					if (connector.common.Util.isNotNullOrEmpty(phoneType)
							&& connector.common.Util.isNotNullOrEmpty(phonePlatform)) {
						eav.addParam("type", phoneType);
						eav.addParam("platform", phonePlatform);
					}

					else if ((connector.common.Util.isNullOrEmpty(phoneType))
							&& (connector.common.Util.isNullOrEmpty(phonePlatform))) {
						eav.addParam("type", "mobile");
						eav.addParam("platform", "generic smartphone");
					} else {
						throw new ConnectorException(
								"Both attributes 'phone_type' and 'phone_platform' are required.");
					}
				}

				else {
					eav.addParam("type", "mobile");
					eav.addParam("platform", "generic smartphone");
				}

				try {
					eav.signRequest(_integrationkey, _secretkey);
					JSONObject lastResp = eav.executeRequest();
					// A blank phone_id adds nothing, so the returned list can be shorter than the
					// input.
					if (lastResp != null) {
						JSONObject respObj = lastResp.getJSONObject("response");
						if (respObj != null) {
							String phoneId = respObj.getString("phone_id");
							if (!isNullOrEmpty(phoneId)) {
								phoneIdList.add(phoneId);
							}
						}
					}
				} catch (Exception e) {
					String e_s = e.getMessage();
					// Error 40003: the phone already exists, so its existing id is reused
					if (e_s.contains("40003")) {
						// If the lookup finds no id, the number is left out of the returned list
						// with no message.
						String phoneId = getPhoneId(phoneNumber);
						if (!isNullOrEmpty(phoneId)) {
							phoneIdList.add(phoneId);
							result.add(new StringBuilder("Shared phone : This phone ").append(phoneNumber)
									.append(" is attached to multiple users").toString());
							LOGGER.debug(() -> new StringBuilder("Shared phone : This phone ").append(phoneNumber)
									.append(" is attached to multiple users").toString());
						}
					} else {
						LOGGER.error(() -> new StringBuilder("Creating phone ").append(phoneNumber)
								.append(" failed. ").toString(), e);
						// Any other failure stops the remaining numbers. Phones created earlier in
						// the loop remain.
						throw new ConnectorException(
								e.getMessage() + (" Creating phone ") + (phoneNumber) + (" failed."));
					}
				}
			}

		}
		return phoneIdList;
	}

	/**
	 * Posts each non-blank phone id to _userUri/{id}/phones. On the first failure it adds a
	 * message to result and throws, so ids posted before it stay attached.
	 */
	public void associatePhone(List<String> phoneId, String nativeIdentifier, final Result result) {

		if (!isNullOrEmpty(phoneId)) {

			String path = new StringBuilder(String.valueOf(_userUri)).append("/").append(nativeIdentifier).append("/")
					.append("phones").toString();

			for (String single : phoneId) {

				if (!isNullOrEmpty(single)) {
					Http eav = new Http("POST", _host, path);
					eav.addParam("phone_id", single);
					try {
						eav.signRequest(_integrationkey, _secretkey);
						eav.executeRequest();
					} catch (Exception e) {
						LOGGER.error(() -> new StringBuilder("Error while associating phone with id ").append(single)
								.append(" to user ").append(nativeIdentifier).append(". ").toString(), e);
						result.add("Failed to associate phone");
						throw new ConnectorException(e.getMessage());
					}
				}

			}

		}

	}

	/**
	 * Takes phone numbers, not ids. Each number is resolved through getPhoneId and unlinked with
	 * DELETE _userUri/{id}/phones/{phoneId}. Numbers that resolve to no id are skipped, and a
	 * failed delete adds a message to result and throws.
	 */
	private void disassociatePhone(List<String> phoneNumbers, String nativeIdentifier, final Result result) {

		if (!isNullOrEmpty(phoneNumbers)) {
			String path = null;
			for (String phoneNumber : phoneNumbers) {
			if (!isNullOrEmpty(phoneNumber)) {
				String phoneId = getPhoneId(phoneNumber);
				if (phoneId != null) {
					path = new StringBuilder(String.valueOf(_userUri)).append("/").append(nativeIdentifier).append("/")
							.append("phones").append("/").append(phoneId).toString();
					Http eav = new Http("DELETE", _host, path);
					try {
						eav.signRequest(_integrationkey, _secretkey);
						eav.executeRequest();
					} catch (Exception e) {
						LOGGER.error(() -> new StringBuilder("Error while deassociate phone with id ").append(phoneId)
								.append(" to user ").append(nativeIdentifier).append(". ").toString(), e);
						result.add("Failed to disassociate phone");
						throw new ConnectorException(e.getMessage());
					}
				}

			}
		}
		}

	}

	/**
	 * Looks up a phone with GET _phoneUri?number=... and returns the phone_id of the first match.
	 * Any failure, including an empty result array, is logged and yields null, so callers cannot
	 * tell "not found" from an error.
	 */
	private String getPhoneId(String phoneNumber) {

		String singlePhoneId = null;
		Http eav = new Http("GET", _host, _phoneUri);
		eav.addParam("number", phoneNumber);

		try {
			eav.signRequest(_integrationkey, _secretkey);
			JSONObject lastResp = eav.executeRequest();
			if (lastResp != null) {
				JSONArray respArray = lastResp.getJSONArray("response");
				if (respArray != null) {
					// When several phones share the number, only the first entry is used.
					JSONObject respObj = respArray.getJSONObject(0);
					if (respObj != null) {
						singlePhoneId = respObj.getString("phone_id");
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(() -> "Error while retrieving phoneID ", e);
		}

		return singlePhoneId;
	}

	/**
	 * Pages through the phones attached to a user and collects their numbers, using the general
	 * pageSize. Returns null when the user has none. It sets the shared offSet to "0" and leaves
	 * it null when done, which is the same cursor that aggregation paging uses.
	 */
	private List<String> getPhones(String nativeIdentifier, final Result _result) {

		List<String> phoneNumbers = null;
		String path = new StringBuilder(String.valueOf(_userUri)).append("/").append(nativeIdentifier).append("/")
				.append("phones").toString();
		JSONArray respArray = null;
		offSet = "0";
		// Page through the user's phones until no next offset is returned
		while (connector.common.Util.isNotNullOrEmpty(offSet)) {

			try {
				JSONObject lastResp = executeRequest(pageSize, offSet, path);
				if (lastResp != null) {
					respArray = lastResp.getJSONArray("response");
				}
				JSONObject metaDataObj = lastResp.getJSONObject("metadata");
				// A null next offset ends the while loop once this page has been processed.
				offSet = getNextOffset(metaDataObj);

			} catch (Exception e) {
				LOGGER.error(() -> "Error while retrieving phones ", e);
				// offSet is cleared before rethrowing, so no paging remains in progress.
				offSet = null;
				throw e instanceof ConnectorException ? (ConnectorException) e : new ConnectorException(e.getMessage(), null, e);
			}

			if (respArray != null) {
				String single = null;
				for (int k = 0; k < respArray.length(); k++) {
					try {
						JSONObject respObj = respArray.getJSONObject(k);
						single = respObj.getString("number");
					} catch (Exception e) {
						LOGGER.error(() -> "Error while parsing Json Object/Array ", e);
					}

					if (phoneNumbers == null) {
						phoneNumbers = new ArrayList<>();
						phoneNumbers.add(single);
					} else {
						phoneNumbers.add(single);
					}
				}
			}
		}
		return phoneNumbers;
	}

	/**
	 * Sends one GET with limit 1 at offset 0. It targets the administrator endpoint when
	 * administrator management is on, and the user endpoint otherwise. Any failure, a 403
	 * included, is rethrown as ConnectorException prefixed with "Unable to connect to Duo.".
	 */
	public void testConnection() throws ConnectorException {
		try {
			getDuoConfigParam();
			if (_manageAdminUser) {
				executeRequest(MIN_PAGE_SIZE.toString(), "0", _adminUri);
			} else {
				executeRequest(MIN_PAGE_SIZE.toString(), "0", _userUri);
			}
		} catch (Exception e) {
			LOGGER.error(() -> "Unable to connect to Duo Software. ", e);
			throw new ConnectorException("Unable to connect to Duo. " + e.getMessage(), e);
		}

	}

    /**
     * @param jsonObject
     *            JSON object to convert
     * @param schema
     *            Schema whose attributes are mapped
     * @return Map of attribute values
     * @throws ConnectorException
     */
    public Map<String, Object> convertJsonObjectToMap(JSONObject jsonObject, Schema schema) {
        // Builds the map only from schema attribute names. JSON keys that are not in the schema
        // are dropped, and null or missing values leave the attribute unset.
        Map<String, Object> _returnMap = new HashMap<String, Object>();
        List<Schema.Attribute> attrs = schema.getAttributes();
        LOGGER.diag(() -> "Input JSONObject: " + jsonObject.toString());
        // A schema without attributes is an error, because no attribute could be mapped.
        if (attrs == null || (attrs != null && attrs.isEmpty())) {
            throw new ConnectorException("Cannot retrieve schema attributes for duo connector.");
        } else {
            try {
                for (Schema.Attribute att : attrs) {
                    String attName = att.getName();
                    // json response processing per attribute
                    if (jsonObject.isNull(attName) == false) {
                        Object attVal = jsonObject.get(attName);
                        // status also sets flags. "Disabled" or "pending deletion" in any case
                        // give *disabled* true, exactly "locked out" gives *locked* true, and
                        // anything else gives *disabled* false. The raw status string is still
                        // stored by the string branch below.
                        if ("status".equals(attName)) {
                            String temp = attVal.toString();
                            if ("Disabled".equalsIgnoreCase(temp) || "pending deletion".equalsIgnoreCase(temp)) {
                                _returnMap.put("*disabled*", true);
                            } else if ("locked out".equals(temp)) {
                                _returnMap.put("*locked*", true);
                            } else {
                                _returnMap.put("*disabled*", false);
                            }
                        }
                        // Nested values are reduced to the sub-field whose name is configured
                        // under the attribute's own name, joined with commas. Example: config
                        // "groups" = "name" with [{"name":"a"},{"name":"b"}] gives the list
                        // ["a","b"]. One element gives the plain string "a". No non-blank values
                        // leave the attribute unset.
                        if (attVal instanceof JSONObject || attVal instanceof JSONArray) {
                            String temp = "";
                            final JSONArray jsonArray = (JSONArray) attVal;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                final JSONObject jsonObj = jsonArray.getJSONObject(i);
                                String val = null;
                                val = jsonObj.getString(config.getString(attName));
                                if (isNullOrEmpty(val) == false) {
                                    if (temp.isEmpty()) {
                                        temp = temp.concat(val);
                                    } else {
                                        temp = temp.concat(",");
                                        temp = temp.concat(val);
                                    }
                                }
                            }
                            if (!isNullOrEmpty(temp)) {
                                if (temp.contains(",")) {
                                    List<String> pList = Arrays.asList(temp.split(","));
                                    _returnMap.put(attName, pList);
                                } else {
                                    _returnMap.put(attName, temp);
                                }
                            }

                        } else if (attVal instanceof Integer) {
                            // Integers are read as seconds since the epoch and stored as
                            // Date.toString() text in the default time zone; 0 is left out.
                            // Example: 60 becomes the date 60,000 ms after the epoch.
                            int seconds = 0;
                            seconds = jsonObject.getInt(attName);
                            if (seconds != 0) {
                                long secondsLong = (long) seconds;
                                java.util.Date time = new java.util.Date(secondsLong * 1000);
                                _returnMap.put(attName, time.toString());
                            }
                        } else if (attVal instanceof Boolean) {
                            // Booleans keep their Boolean type.
                            boolean value = jsonObject.getBoolean(attName);
                            _returnMap.put(attName, value);
                        } else {
                            // Any other value is read as a string and kept only when non-blank.
                            String val = jsonObject.getString(attName);
                            if (isNullOrEmpty(val) == false) {
                                _returnMap.put(attName, val);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on any attribute is only logged. The loop stops there and the partly
                // filled map is returned.
                LOGGER.error(() -> "Exception occurred while parsing Json object to Map ", e);
            }
        }
        LOGGER.debug(() -> "Attribute Mapped formed from JSONObject: " + _returnMap.toString());
        return _returnMap;
    }

    /**
     * @param nativeIdentifier
     *            Unique identifier for object to delete
     * @return Result
     * @throws ConnectorException
     */
    @Override
    public Result delete(String nativeIdentifier, Map<String, Object> options) {
        // preparation
        Result result = new Result(Result.Status.Committed);
        try {
            // read comes first, to learn user_type and to raise ObjectNotFoundException for a
            // missing account. provision turns that exception into success.
            Map<String, Object> userDetails = read(nativeIdentifier);
            getDuoConfigParam();
            String url;
            if (userDetails.get("user_type") != null) {
                String userType = (String) userDetails.get("user_type");
                // Administrators are deleted through _adminUri only when administrator management
                // is on. Every other account is deleted through _userUri.
                if (_manageAdminUser && "Administrator".equals(userType)) {
                    url = _adminUri + "/" + nativeIdentifier;
                    Http duoClient = new Http("DELETE", this._host, url);
                    duoClient.signRequest(this._integrationkey, this._secretkey);
                    duoClient.executeRequest();
                } else {
                    url = _userUri + "/" + nativeIdentifier;
                    Http duoClient = new Http("DELETE", this._host, url);
                    duoClient.signRequest(this._integrationkey, this._secretkey);
                    duoClient.executeRequest();
                }
            }
        } catch (ConnectorException e) {
            LOGGER.error(() -> "Failed to delete the " + objectType + " : " + nativeIdentifier + " . ", e);
            throw e;
        } catch (Exception e) {
            String message = "Failed to delete the " + objectType + " : " + nativeIdentifier + " . ";
            ConnectorException ex = new ConnectorException(message + e.getMessage(), null, e);
            LOGGER.error(() -> message, ex);
            throw ex;
        }
        return result;
    }

    /**
     * @param nativeIdentifier
     *            Unique identifier of object to update
     * @param items
     *            List of attribute updates to make
     * @return Result
     * @throws ConnectorException
     */
    @Override
    public Result update(String nativeIdentifier, List<Item> items) {
        // preparation
        Result result = new Result(Result.Status.Committed);
        try {
            getDuoConfigParam();
            // Only accounts are updated. Other object types return Committed without sending a
            // request.
            if ("account".equals(objectType)) {
                // read the account
                Map<String, Object> userDetails = read(nativeIdentifier);
                // checking if user is in pending deletion state
                String userStatus = (String) userDetails.get("status");
                // Accounts in pending deletion are refused; the status comparison ignores case.
                if (userStatus.equalsIgnoreCase("pending deletion")) {
                    throw new InvalidRequestException("Operation not supported for the user with Status Pending Deletion", null, null);
                }
                String userType = (String) userDetails.get("user_type");
                // The user_type set by read chooses between the administrator and end-user update
                // paths.
                if ("Administrator".equals(userType)) {
                    result = updateAdministrator(nativeIdentifier, items);
                } else {
                    result = updateUser(nativeIdentifier, items);
                }
            }
        } catch (ConnectorException e) {
            LOGGER.error(() -> "Failed to update the " + objectType + " : " + nativeIdentifier + ". ", e);
            throw e;
        } catch (Exception e) {
            String message = "Failed to update the " + objectType + " : " + nativeIdentifier + ". ";
            ConnectorException ex = new ConnectorException(message + e.getMessage(), null, e);
            LOGGER.error(() -> message, ex);
            throw ex;
        }
        return result;
    }

    /**
     * Update the administrator object.
     *
     * @param nativeIdentifier nativeidentifier
     * @param items items
     * @return Result
     */
    private Result updateAdministrator(String nativeIdentifier, List<Item> items) {
        // Gathers every item into one POST to _adminUri/{id}, then rereads the object if that POST
        // returned a response.
        JSONObject response = null;
        boolean update = false;
        Result result = new Result(Result.Status.Committed);
        String administartorPhone = null;
        if (isNullOrEmpty(nativeIdentifier) == false) {
            String key;
            Object value;
            Http duoClientModify = null;
            String urlModify;
            for (Item item : items) {
                key = item.getName();
                value = item.getValue();
                // The client is created on the first item, so any non-empty item list sends a
                // request, even when the items only carry phones.
                if (duoClientModify == null) {
                    urlModify = _adminUri + "/" + nativeIdentifier;
                    duoClientModify = new Http("POST", this._host, urlModify);
                    update = true;
                }
                // The phone is resolved as in createAdministrator: "phone" wins, and "phones"
                // fills in only while no phone is set yet.
                if ("phone".equals(key)) {
                    administartorPhone = getPhoneValue(item);
                } else if (("phones".equals(key)) && (connector.common.Util.isNullOrEmpty(administartorPhone))) {
                    administartorPhone = getPhoneValue(item);
                } else if ("status".equals(key) || "enableStatus".equals(key)) {
                    // Example: status "bypass" throws, "active" is sent as "Active", and
                    // "Disabled" is passed through unchanged. A null status sends nothing.
                    if (value != null && (value.toString().equalsIgnoreCase("bypass"))) {
                        throw new InvalidRequestException("Bypass status is not applicable for Duo administrator.", null, null);
                    } else if (value != null && value.toString().equalsIgnoreCase("active")) {
                        duoClientModify.addParam(key, "Active");
                    } else if (value != null) {
                        duoClientModify.addParam(key, value.toString());
                    }
                } else if (key != null && value != null) {
                    duoClientModify.addParam(key, value.toString());
                }
            }
            // The chosen phone is added once, as a single parameter, after all items have been
            // read.
            if (connector.common.Util.isNotNullOrEmpty(administartorPhone)) {
                duoClientModify.addParam("phone", administartorPhone);
            }

            if (update) {
                try {
                    duoClientModify.signRequest(this._integrationkey, this._secretkey);
                    response = duoClientModify.executeRequest();
                } catch (UnsupportedEncodingException e) {
                    throw new ConnectorException(e.getMessage(), null, e);
                } catch (Exception e) {
                    // Same error-code mapping as createAdministrator.
                    if (e.getMessage().contains("40001")) {
                        throw new InvalidRequestException(e.getMessage(), null, e);
                    } else if (e.getMessage().contains("40002")) {
                        if (e.getMessage().contains("name") || e.getMessage().contains("password")
                                || e.getMessage().contains("phone") || e.getMessage().contains("role")) {
                            throw new InvalidRequestException(e.getMessage(), null, e);
                        } else {
                            throw new InvalidRequestException(e.getMessage(), "Ensure email should not be associated with another Administrator user and should be in valid format.", e);
                        }
                    } else {
                        throw new ConnectorException(e.getMessage(), null, e);
                    }
                }
            }
            if (response != null) {
                result.setObject(read(nativeIdentifier));
            }
        }
        return result;
    }

    /**
     * Update the normal user object.
     *
     * @param nativeIdentifier nativeidentifier
     * @param items items
     * @return Result
     */
    private Result updateUser(String nativeIdentifier, List<Item> items) {
        // Applies group and phone changes as separate association calls, and sends all other
        // attributes in one POST. The object is reread afterwards if anything produced a response.
        JSONObject response = null;
        boolean update = false;
        Result result = new Result(Result.Status.Committed);
        if (isNullOrEmpty(nativeIdentifier) == false) {
            Http duoClientModify = null;
            String urlModify;
            String key;
            Object value;
            List<String> groupList = null;
            List<String> removeGroupList = null;
            for (Item item : items) {
                key = item.getName();
                value = item.getValue();
                // Items with a null value are ignored entirely.
                if (value != null) {
                    Item.Operation op = item.getOperation();
                    if ("groups".equals(key)) {
                        if (value instanceof List) {
                            groupList = (List<String>) value;
                        } else if (value instanceof String) {
                            groupList = new ArrayList<>();
                            groupList.add(value.toString());
                        }
                        if (!isNullOrEmpty(groupList)) {
                            // Set replaces the memberships: every current group from getGroups is
                            // removed, then the given ones are added. Add and Remove affect only
                            // the listed ids. The association response is stored in response, so a
                            // group change alone still leads to the reread.
                            switch (op) {
                            case Set:
                                // replace current groups with the given ones
                                removeGroupList = getGroups(nativeIdentifier, result);
                                dissociateGroup(removeGroupList, nativeIdentifier, result);
                                response = associateGroup(groupList, nativeIdentifier, result);
                                break;
                            case Add:
                                response = associateGroup(groupList, nativeIdentifier, result);
                                break;
                            case Remove:
                                response = dissociateGroup(groupList, nativeIdentifier, result);
                                break;
                            default:
                                break;
                            }
                        }
                    } else if ("phones".equals(key)) {
                        List<String> phoneId;
                        List<String> phoneList = null;
                        List<String> removeList = null;
                        // phone_type and phone_platform are looked up among all items, so their
                        // position relative to phones does not matter. A missing one gives "".
                        String phoneType = getItemValue(items, "phone_type");
                        String phonePlatform = getItemValue(items, "phone_platform");
                        if (value instanceof List) {
                            phoneList = (List<String>) value;
                        } else if (value instanceof String) {
                            phoneList = new ArrayList<>();
                            phoneList.add(value.toString());
                        }
                        if (!isNullOrEmpty(phoneList)) {
                            // Set detaches every current number before creating and attaching the
                            // new ones. Add creates and attaches, and Remove detaches by number.
                            // None of these set response, so a phones-only update returns no
                            // object.
                            switch (op) {
                            case Set:
                                // replace current phones with the given ones
                                removeList = new ArrayList<>();
                                removeList = getPhones(nativeIdentifier, result);
                                disassociatePhone(removeList, nativeIdentifier, result);
                                phoneId = createPhone(phoneList, phoneType, phonePlatform, result);
                                associatePhone(phoneId, nativeIdentifier, result);
                                break;
                            case Add:
                                phoneId = createPhone(phoneList, phoneType, phonePlatform, result);
                                associatePhone(phoneId, nativeIdentifier, result);
                                break;
                            case Remove:
                                disassociatePhone(phoneList, nativeIdentifier, result);
                                break;
                            default:
                                break;
                            }
                        }
                    } else {
                        // The remaining items, phone_type and phone_platform included, go into one
                        // POST to _userUri/{id}, created on first use.
                        if (duoClientModify == null) {
                            urlModify = _userUri + "/" + nativeIdentifier;
                            duoClientModify = new Http("POST", this._host, urlModify);
                            update = true;
                        }
                        // A blank status or enableStatus is sent as "Active".
                        if (("status".equals(key) || "enableStatus".equals(key))
                                && (value == null || value.toString().trim().isEmpty())) {
                            LOGGER.debug(() -> "Status value received as NULL, so setting default 'Active'.");
                            duoClientModify.addParam(key, "Active");
                        } else {
                            duoClientModify.addParam(key, value.toString());
                        }
                    }
                }
            }
            if (update) {
                try {
                    duoClientModify.signRequest(this._integrationkey, this._secretkey);
                    response = duoClientModify.executeRequest();
                } catch (UnsupportedEncodingException e) {
                    throw new ConnectorException(e.getMessage(), null, e);
                } catch (Exception e) {
                    throw new ConnectorException(e.getMessage(), null, e);
                }
            }
            // The object is reread only when a group change or the attribute POST produced a
            // response.
            if (response != null) {
                result.setObject(read(nativeIdentifier));
            }
        }
        return result;
    }

	@Override
	public Result enable(final String nativeIdentifier, final Map<String, Object> options) {
		Result result = new Result(Status.Committed);
		try {
			getDuoConfigParam();
			
			// read supplies the status and user_type. A pending-deletion status is refused
			// regardless of case.
			final Map<String, Object> object = read(nativeIdentifier);
			final String status = (String) object.get("status");
			String userType = (String) object.get("user_type");
			if(status.equalsIgnoreCase("pending deletion"))
			{
				throw new InvalidRequestException("Operation not supported for the user with Status Pending Deletion", null, null);
			}
			result = enableUser(nativeIdentifier, options, userType);
		} catch (ConnectorException e) {
			LOGGER.error(() -> "Failed to enable the account: " + nativeIdentifier + " . ", e);
			throw e;
		} catch (Exception e) {
            String msg = "Failed to enable the account: "+nativeIdentifier+" . ";
            ConnectorException ce = new ConnectorException(msg+e.getMessage(), null, e);
            LOGGER.error(() -> msg, ce);
            throw ce;
		}
		return result;

	}

	
	private Result enableUser(final String nativeIdentifier, final Map<String, Object> options, String userType) {
		Result result = new Result(Status.Committed);

		// The status comes from the "status" option, else from "enableStatus", and defaults to
		// "Active" when blank. Example: {enableStatus: "Bypass"} for an end user sends "Bypass".
		Object statusValueObj = options.get("status");
		
		if (userType.equals("Administrator"))
		{
			// Only the "status" option is checked for bypass. For an administrator, a bypass under
			// "enableStatus" is replaced by "Active" further down.
			if( statusValueObj != null && statusValueObj.toString().equalsIgnoreCase("bypass"))
			{
				throw new InvalidRequestException("Bypass status is not applicable for Duo administrator.", null, null);
			}
		}
		
		
		if (statusValueObj == null)
			statusValueObj = options.get("enableStatus");

		if (statusValueObj == null || statusValueObj.toString().trim().isEmpty()) {
			LOGGER.debug(() -> "Status value received as NULL, so setting default 'Active'.");
			statusValueObj = "Active";
		}
		
		final String urlModify;
			
		if ((userType).equals("Administrator")) {
			urlModify = _adminUri + "/" + nativeIdentifier;
			// Administrators are always sent "Active", whatever the options say.
			statusValueObj = "Active";
		}
		else {
			urlModify = _userUri + "/" + nativeIdentifier;
		}		
					
		Http enableClient = new Http("POST", _host, urlModify);

		final String statusValue = statusValueObj.toString().trim();
		LOGGER.debug(() -> "Enable Status '" + statusValue + "'.");

		enableClient.addParam("status", statusValue);

		try {
			enableClient.signRequest(_integrationkey, _secretkey);
			enableClient.executeRequest();
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException(e.getMessage(), null, e);
		} catch (Exception e) {
			throw new ConnectorException(e.getMessage(), null, e);
		}
		// Rereads the account so the result shows the status as the service now reports it.
		result.setObject(read(nativeIdentifier));
		return result;

	}

	@Override
	public Result disable(final String nativeIdentifier, final Map<String, Object> options) {
		Result result = new Result(Status.Committed);
		try {
			getDuoConfigParam();
			
			// Only user_type is needed from read. read also turns a missing account into
			// ObjectNotFoundException.
			final String userType = (String) read(nativeIdentifier).get("user_type");
			
			result = disableUser( nativeIdentifier, options, userType);			
		} catch (ConnectorException e) {
			LOGGER.error(() -> "Failed to disable the account: " + nativeIdentifier + " . ", e);
			throw e;
		} catch (Exception e) {
            String msg = "Failed to disable the account: "+nativeIdentifier+" . ";
            ConnectorException ce = new ConnectorException(msg+e.getMessage(), null, e);
            LOGGER.error(() -> msg, ce);
            throw ce;
		}
		return result;

	}

	private Result disableUser(final String nativeIdentifier, final Map<String, Object> options, String userType) {
		Result result = new Result(Status.Committed);
		final String urlModify;			
		if ((userType).equals("Administrator")) {		
			urlModify = _adminUri + "/" + nativeIdentifier;
		}
		else {		
			urlModify = _userUri + "/" + nativeIdentifier;		
		}					
		Http disableClient = new Http("POST", _host, urlModify);
		// Disabling always sends status "Disabled" and ignores the options.
		disableClient.addParam("status", "Disabled");
		try {
			disableClient.signRequest(_integrationkey, _secretkey);
			disableClient.executeRequest();
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException(e.getMessage(), null, e);
		} catch (Exception e) {
			throw new ConnectorException(e.getMessage(), null, e);
		}

		result.setObject(read(nativeIdentifier));
		return result;

	}

	@Override
	public Result setPassword(final String nativeIdentifier, final String newPassword, final String currentPassword,
			final Date expiration, final Map<String, Object> options) {
		Result result = null;
		try {
			getDuoConfigParam();
			result = new Result(Status.Committed);
			// The operation is refused entirely when administrator management is off, even for
			// administrator accounts.
			if (!_manageAdminUser) {
				throw new InvalidRequestException("Operation not supported for User", null, null);
			}
			// The password is the newPassword argument. A blank value sends nothing and still
			// returns Committed.
			final Object passwordObj = newPassword;			
			if(!isNullOrEmpty(passwordObj.toString()))
			{
				final Map<String, Object> object = read(nativeIdentifier);				
				if (object.get("user_type") != null) {
					String userType=(String) object.get("user_type");
					if(!("Administrator".equals(userType)))//Can set password for Admin only  	
					{
						throw new InvalidRequestException("Operation not supported for User", null, null);
					}
					
					String urlModify = _adminUri + "/" + nativeIdentifier;					
					Http modifyClient = new Http("POST", _host, urlModify);
					modifyClient.addParam("password", passwordObj.toString());
					modifyClient.signRequest(_integrationkey, _secretkey);
					modifyClient.executeRequest();	
				}
			}
		} catch (ConnectorException e) {
			LOGGER.error(() -> "Failed to set the password for the account: " + nativeIdentifier + ". ", e);
			throw e;
		} catch (Exception e) {
            String msg = "Failed to set the password for the account: "+nativeIdentifier+" . ";
            ConnectorException ce = new ConnectorException(msg+e.getMessage(), null, e);
            LOGGER.error(() -> msg, ce);
            // Failures here are never ConnectorException and are classified by their wrapped
            // message. "404" gives ObjectNotFoundException, then "400" gives
            // InvalidRequestException. An error code such as 40002 also contains "400" and lands
            // in the second case.
            if(ce.getMessage().contains("404"))
                throw new ObjectNotFoundException("Failed to set the password for the account: "+nativeIdentifier+" . "+e.getMessage(),
                        "Ensure Administrator user is present on Duo system.", ce);
            else if(ce.getMessage().contains("400"))
                throw new InvalidRequestException(ce.getMessage(), null, ce);
            else
                throw new ConnectorException(ce.getMessage(), null, ce);
		}
		return result;

	}

	@Override
	public Result unlock(final String nativeIdentifier, final Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		Result result = new Result(Status.Committed);
		try {
			// The status comes from the "status" option, else from "enableStatus", and defaults to
			// "Active" when blank.
			Object statusValueObj = options.get("status");
			if (statusValueObj == null)
				statusValueObj = options.get("enableStatus");

			if (statusValueObj == null  || statusValueObj.toString().trim().isEmpty()) {
				LOGGER.debug(() -> "Status value received as NULL, so setting default 'Active'.");
				statusValueObj = "Active";
			}
			

			getDuoConfigParam();       

			// Unlock always posts to _userUri; there is no administrator branch.
			String url = _userUri + "/" + nativeIdentifier;

			Http unlockClient = new Http("POST", _host, url);
			final String unlockstatus = statusValueObj.toString().trim();
			LOGGER.debug(() -> "Unlock account status is '" + unlockstatus + "'.");
			unlockClient.addParam("status", unlockstatus);
			unlockClient.signRequest(_integrationkey, _secretkey);
			unlockClient.executeRequest();
			result.setObject(read(nativeIdentifier));
			
		} catch (ConnectorException e) {
			LOGGER.error(() -> "Unlock failed. ", e);
			throw e;
		} catch (Exception e) {
			LOGGER.error(() -> "Unlock failed. ", e);
			throw new ConnectorException("Unlock failed. " + e.getMessage());
		}
		return result;
	}

	public static boolean isNullOrEmpty(String str) {
	    // Whitespace-only strings count as empty; for example, "  " returns true.
	    if (str == null || str.trim().length() == 0) {
	        return true;
	    }
	    return false;
	}

    public static boolean isNullOrEmpty(List l) {
        return l == null || l.isEmpty();
    }


    @Override
    public void provision(Plan plan) throws ConnectorException, ObjectAlreadyExistsException, ObjectNotFoundException, UnsupportedOperationException {
        // Handles each request on its own and stores a Result on it. Failures from delete, create
        // and update are caught into that result, so one failing request does not stop the rest.
        if (plan != null) {
            List<Request> requests = plan.getRequests();
            if (requests != null) {

                for (Request req : requests) {
                    String id = req.getId();

                    // Early out if the request is missing an id and it is required for the operation
                    Request.Operation op = req.getEffectiveOperation();
                    // Only create may run without an id. Any other operation without an id gets a
                    // failed result and is skipped.
                    boolean idRequired = !Request.Operation.Create.equals(op);
                    if ((id == null) && idRequired) {
                        Result result = new Result();
                        result.fail(new Exception("Request was missing an id, unable to process request."));
                        req.setResult(result);
                        continue;
                    }

                    // Handle delete request
                    if (op == Request.Operation.Delete) {
                        Result result = null;
                        try {
                            result = delete(id, buildOptions(req));
                            if (result == null) result = new Result();
                            if (id == null) req.setId(this._internalID);
                        } catch (Throwable t) {
                            result = new Result();
                            // An object that is already missing counts as a successful delete.
                            if (t instanceof ObjectNotFoundException) {
                                // Allow delete to succeed if object is already gone
                                LOGGER.debug(() -> "Converting ObjectNotFoundException to success on op=Delete");
                                result.setStatus(Result.Status.Committed);
                            } else {
                                result.fail(t);
                            }
                        }
                        setRetryStatus(result);
                        req.setResult(result);
                        continue;
                    }
                    List<Item> schemaItems = req.getSchemaItems();
                    List<Item> systemItems = req.getSystemItems();

                    // If the password system attribute is in the list move to attributes list
                    if (op == Request.Operation.Create) {
                        // The password arrives as a system item. Moving it into the schema items
                        // on create lets createAdministrator send it.
                        Item pwd = Item.remove(systemItems, "*password*");
                        if (pwd != null) {
                            if (schemaItems == null) schemaItems = new ArrayList<>();
                            schemaItems.add(pwd);
                        }
                    }

                    Result result = null;
                    try {
                        if (op == Request.Operation.Create) {
                            result = create(id, schemaItems);
                            if (result == null) result = new Result();
                            // A request that had no id takes the created object's id from
                            // _internalID.
                            if (id == null) req.setId(this._internalID);
                        } else {
                            // Every other operation becomes an update, and only when there are
                            // schema items.
                            if (schemaItems != null) result = update(id, schemaItems);
                        }
                    } catch (Throwable t) {
                        result = new Result();
                        result.fail(t);
                    }

                    // If the operation succeeded process any system items
                    if (result == null || result.isSubmitted()) {
                        // System items are processed only when nothing was updated or the result
                        // reports submitted. Their messages are appended to the main result.
                        Result result2 = doSystemItems(req, systemItems, id);
                        if (result == null) {
                            result = result2;
                        } else if (result2 != null) {
                            result.add(result2.getMessages());
                        }
                    }
                    if (result == null) result = new Result();
                    setRetryStatus(result);
                    req.setResult(result);
                }
            }
        }
    }


    /**
     * Posts each group id to _userUri/{id}/groups and returns the last response. The list must not
     * be null. The first failure adds a message to result and throws, leaving the groups attached
     * before it.
     */
    private JSONObject associateGroup(List<String> groupList, String nativeIdentifier, Result result) {
        JSONObject jsonObject = null;
        Iterator iter = (groupList.listIterator());
        while (iter.hasNext()) {
            String groupId = (String) iter.next();
            String URL = _userUri + "/" + nativeIdentifier + "/" + "groups";
            Http duoClient = new Http("POST", _host, URL);
            duoClient.addParam("group_id", groupId);
            try {
                duoClient.signRequest(_integrationkey, _secretkey);
                jsonObject = duoClient.executeRequest();
            } catch (Exception e) {
                LOGGER.error(() -> "Error while associating group with id " + groupId + " to user" + nativeIdentifier + ". ", e);
                result.add("Failed to associate group");
                throw new ConnectorException(e.getMessage());
            }
        }
        return jsonObject;
    }

    /**
     * Sends one DELETE per group id. A null or empty list returns null without sending any
     * request.
     */
    private JSONObject dissociateGroup(List<String> groupList, String nativeIdentifier, Result result) {
        JSONObject jsonObject = null;
        if (!isNullOrEmpty(groupList)) {
            Iterator iter = (groupList.listIterator());
            while (iter.hasNext()) {
                String groupId = (String) iter.next();
                String URL = _userUri + "/" + nativeIdentifier + "/" + "groups" + "/" + groupId;

                Http duoClient = new Http("DELETE", _host, URL);
                try {
                    duoClient.signRequest(_integrationkey, _secretkey);
                    jsonObject = duoClient.executeRequest();
                } catch (Exception e) {
                    LOGGER.error(() -> "Error while disassociating group id " + groupId + " to user " + nativeIdentifier + ". ", e);
                    result.add("Failed to disassociate group");
                    throw new ConnectorException(e.getMessage());
                }
            }
        }
        return jsonObject;
    }


    /**
     * Pages through a user's groups with the general pageSize and collects their group_id values.
     * It shares offSet with aggregation, starting it at "0" and leaving it null. Entries without a
     * group_id are logged and skipped.
     */
    private List<String> getGroups(String nativeIdentifier, Result result) {
        String URL = _userUri + "/" + nativeIdentifier + "/" + "groups";
        JSONArray jsonArray = null;
        List<String> groupList = new ArrayList<>();

        offSet = "0";
        while (connector.common.Util.isNotNullOrEmpty(offSet)) {
            jsonArray = null;
            try {
                JSONObject resultObj = executeRequest(pageSize, offSet, URL);
                if (resultObj != null) {
                    jsonArray = resultObj.getJSONArray("response");
                }
                // A null response throws here and is caught below, which fails the call.
                JSONObject metadata = resultObj.getJSONObject("metadata");
                offSet = getNextOffset(metadata);
            } catch (Exception e) {
                LOGGER.error(() -> "Error while retrieving groups ", e);
                result.add("Failed to retrieve group.");
                // Stop paging after a failed request
                offSet = null;
                throw e instanceof ConnectorException ? (ConnectorException) e : new ConnectorException(e.getMessage(), null, e);
            }
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject responseObj = jsonArray.getJSONObject(i);
                        String groupId = responseObj.getString("group_id");
                        groupList.add(groupId);
                    } catch (Exception e) {
                        LOGGER.error(() -> "Error while parsing Json Object/Array ", e);
                    }
                }
            }
        }

        return groupList;
    }

    private String getItemValue(List<Item> items, String attrName) {
        // The first item with a matching name wins. Returns "" when no item matches.
        String itemValue = "";
        for (Item item : items) {
            String key = item.getName();
            Object value = item.getValue();

            if (attrName.equals(key)) {
                itemValue = value.toString();
                break;
            }
        }
        return itemValue;
    }

	/**
	 * Iterator that fetches the next page of objects once the current page
	 * is used up, then the administrator pages when admins are managed.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {

		/**
		 *
		 * @param it
		 *            Iterator over list of objects that are to be read
		 */
		public PagingIterator(Iterator<Map<String, Object>> it) {
			// Uses its own iterator field, which shadows the outer one. Paging is driven by the
			// outer instance's offSet, adminOffSet and _manageAdminUser.
			super();
			iterator = it;
		}

		public boolean hasNext() {

			// Elements left on the current page are served first.
			if(iterator != null && iterator.hasNext() ) {
				return true;
			}

			// While a user or group offset remains, the next page is loaded through getObjectsMap,
			// which also advances the cursor.
			if(Util.isNotNullOrEmpty(offSet)){
				iterator = new ArrayList<>(getObjectsMap().values()).iterator();
				return iterator.hasNext();
			}

			// Once the user pages run out, any remaining administrator pages are loaded with
			// adminPageSize. Groups never reach this branch.
			if(_manageAdminUser && Util.isNotNullOrEmpty(adminOffSet) && !"group".equals(getObjectType())){
				iterator = new ArrayList<>(getAdministratorObjectsMap().values()).iterator();
				return iterator.hasNext();
			}

			return false;
		}

		public Map<String, Object> next() {

			// Each returned element is removed from the page copy, not from the shared maps, so
			// the list does not keep maps already handed out.
			obj = iterator.next();
			if (obj != null)
				remove();
			return obj;
		}

		public void remove() {
			iterator.remove();
		}

		private Iterator<Map<String, Object>> iterator;

		private Map<String, Object> obj;
	}
}
