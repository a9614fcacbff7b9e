/*
 * Connects to an AR System server through ARServerUser to read, page through, create, update,
 * enable, disable, delete, set passwords for and authenticate accounts and groups. The
 * templateApplication setting picks one of two layouts. The ITSM layout uses the CTM:People and
 * CTM:Support Group forms, and stores memberships as CTM:Support Group Association entries. The
 * other layout uses the User and Group forms, and stores a user's memberships as a
 * semicolon-separated list of group ids in field 104. Most public operations start with init(),
 * which logs a new admin session into _arServer for the helpers that follow. Aggregation runs
 * iterate, PagingIterator and IterateNextPage into getObjectsMap, which fills _accounts or _groups
 * one page at a time from generateQualifier's qualifications, keeping the paging position in _cnt,
 * end, endId and _first between calls.
 */
package eldevan.connector;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.QuerySourceValues;
import connector.common.logging.ConnectorLogger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import eldevan.AbstractConnector;
import eldevan.Filter;
import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.StatusInfo;
import java.util.Arrays;
import java.util.HashMap;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Log;
import com.bmc.arsys.api.Value;
import java.util.ArrayList;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import connector.common.Util;
import java.util.Date;
import java.util.Hashtable;
import eldevan.Result;
import java.util.Enumeration;
import eldevan.Item;
import java.util.Set;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import eldevan.AuthenticationFailedException;
import eldevan.ExpiredPasswordException;
import eldevan.ObjectAlreadyExistsException;


/**
 * Inherits config, objectType and schema from AbstractConnector. objectType, "account" or "group",
 * picks the branch in almost every method, and the fields below carry connection, form and paging
 * state from one call to the next on the same instance.
 */
public class RemedyITSMConnector extends AbstractConnector
{
	/**
	 * Connection settings that init() reads from the "serverName", "admin" and "password" config
	 * entries; _admin is also written into field 2 of every entry that createAccount and
	 * createGroup create.
	 */
	private String _serverName;
	private String _admin;
	private String _password;
	/**
	 * Entries requested per list call while paging: 500 by default, replaced by the "pageSize"
	 * config value when getObjectsMap loads the first page.
	 */
	private int _pageSize;
	/**
	 * Server port; stays 0 until a non-blank "port" value is parsed by init(), setPassword or
	 * authenticate.
	 */
	private int _port;

	//flags for using the account and group qualifier
	private boolean useAccIDBasedQualifier;
	/**
	 * Both flags default to true and are reread by init() from the config keys of the same names.
	 * While a flag is true and the template is not one of the two Remedy templates,
	 * generateQualifier pages that object type by ranges of entry ids instead of by offset.
	 */
	private boolean useGrpIDBasedQualifier;

	//the custom account and group qualifiers
	private String customAccQualifier;
	/**
	 * Qualification strings from "customAccountQualifier" and "customGroupQualifier".
	 * generateQualifier uses one of them as the whole qualification only when ID-range paging does
	 * not apply, and paging then goes by offset through _cnt.
	 */
	private String customGrpQualifier;
	/**
	 * Field id placed in the default LIKE "%" qualification and in the login-name lookup: 4 in
	 * CTM:People and 101 in User for accounts, and 1 for groups on either template.
	 */
	private int _id;
	private List<QuerySourceValues> _querySourceValues;
	/**
	 * Start offset of the next list call. getAccountsMap and getGroupsMap add _pageSize after each
	 * call, and generateQualifier sets it back to 0 whenever it builds an ID range, so under ID
	 * paging each range is read from its first entry.
	 */
	private int _cnt;
	/**
	 * Upper bound of the last ID range, starting at the sample id of the object type.
	 * generateQualifier moves it up by _pageSize ids per page, and hasEntriesAfterRange looks for
	 * entries above it.
	 */
	String endId;
	/**
	 * Running total of requested page sizes. generateQualifier adds _pageSize on each call and
	 * writes the total into the last digits of endId, so with a page size of 500 it reads 500,
	 * 1000 and 1500 on the first three pages.
	 */
	long end;

	/**
	 * Logger for this connector.
	 */
	private static ConnectorLogger log = ConnectorLogger.getLogger(RemedyITSMConnector.class);

	/**
	 * Iterator over the page being handed out; iterate() sets it, and PagingIterator reads,
	 * refills and removes through this field.
	 */
	Iterator<Map<String,Object>> it;
	/**
	 * True until getObjectsMap has done its one-time setup (login, page size, form, field ids) and
	 * loaded the first page; later calls only clear the buffer and load the next page.
	 */
	boolean _first;

	/**
	 * Page buffers keyed by entry id (field 1). Each later page clears the map before refilling
	 * it, and getObjectsMap returns these same map objects rather than copies.
	 */
	private Map<String,Map<String,Object>> _accounts;
	private Map<String,Map<String,Object>> _groups;

	/*
	 constants
	 */

	private static final String ITSM_APP = "BMC ITSM - Direct";
	/**
	 * The two Remedy template names recognized by isBMCRemedyApp, matched ignoring case; the ITSM
	 * template name just before them is the value that selects the CTM forms.
	 */
	private static final String REMEDY_APP = "BMC Remedy - Direct";
	private static final String BMC_REMEDY_APP = "BMC Remedy";

	/**
	 * ITSM forms: people, support groups, and the association form whose entries each link one
	 * person (field 1000000080) to one support group (field 1000000079).
	 */
	private static final String ITSM_PEOPLE = "CTM:People";
	private static final String ITSM_GROUP = "CTM:Support Group";
	private static final String ITSM_SGP_ASSOCIATION = "CTM:Support Group Association";

	/**
	 * Forms used by the other templates; a user's memberships live in its field 104 as group ids
	 * taken from field 106 of Group entries.
	 */
	private static final String REMEDY_USER = "User";
	private static final String REMEDY_GROUP = "Group";

	/**
	 * Attribute name under which an ITSM account map carries its support group names, and under
	 * which update, createAccount and handleConnectionRequest expect requested groups.
	 */
	private static final String ITSM_GROUPS = "Groups";

	/*
	 *   error codes
	 */
	private static final int GUEST_USER = 59;
	/**
	 * GUEST_USER and AUTH_FAILURE are status message numbers. After a login returns, init,
	 * setPassword and authenticate treat 59 as an unknown user name and throw ConnectorException.
	 * A failed login reporting 623 becomes "Incorrect current password" in setPassword and
	 * AuthenticationFailedException in authenticate.
	 */
	private static final int AUTH_FAILURE = 623;

	/*
		fields for BMC_People and corresponding Remedy User
	 */
	private static final String VENDOR_GROUP = "1000003745";
	/**
	 * VENDOR_GROUP and ON_CALL_GROUP are group field ids whose "0" and "1" values read() and
	 * getGroupsMap show as Yes and No, using literals equal to these constants.
	 */
	private static final String VENDOR = "0";
	private static final String NOT_VENDOR = "1";

	private static final String ON_CALL_GROUP = "1000000902";
	private static final String ON_CALL = "0";
	private static final String NOT_ON_CALL = "1";

	/**
	 * When groups are read, field 107 maps "0", "1" and "2" to None, View and Change. Field 120
	 * maps them to Regular, Dynamic and Computed. Any other code leaves the field out of the
	 * result map.
	 */
	private static final String GROUP_TYPE = "107";
	private static final String GROUP_TYPE_NONE = "0";
	private static final String GROUP_TYPE_VIEW = "1";
	private static final String GROUP_TYPE_CHANGE = "2";

	private static final String GROUP_CATEGORY = "120";
	private static final String GROUP_CATEGORY_REGULAR = "0";
	private static final String GROUP_CATEGORY_DYNAMIC = "1";
	private static final String GROUP_CATEGORY_COMPUTED = "2";

	/*
		Support AR errors
	 */

	private static final int NO_SUCH_USER_EXISTS = 302;

	/*
		entry ids of important fields
	 */
	private static final int GROUP_ID = 1;
	/**
	 * NO_SUCH_USER_EXISTS (302) is the status message that read, setPassword and delete turn into
	 * ObjectNotFoundException. Among the field ids, 1 is the entry id used as native identifier
	 * and map key, 4 and 101 are the login-name fields of CTM:People and User, and 7 is the status
	 * field that getAccount translates and enable, disable and delete write.
	 */
	private static final int ITSM_REMEDY_LOGIN_ID = 4;
	private static final int REMEDY_LOGIN_ID = 101;
	private static final int STATUS = 7;

	/*
		ITSM status for user/group i.e. BMC_People/SupportGroup
	 */

	private static final String ATTR_VAL_ITSM_ENABLED = "Enabled";
	/**
	 * Words that getAccount stores under key "7" for the ITSM status codes below, written there
	 * from literals of the same spelling.
	 */
	private static final String ATTR_VAL_ITSM_PROPOSED = "Proposed";
	private static final String ATTR_VAL_ITSM_OFFLINE = "Offine";
	private static final String ATTR_VAL_ITSM_OBSOLETE = "Obsolete";
	private static final String ATTR_VAL_ITSM_ARCHIVE = "Archive";
	private static final String ATTR_VAL_ITSM_DELETE = "Delete";

	/**
	 * ITSM status codes: getAccount marks every code except "1" as disabled, enable writes "1" and
	 * disable writes "3".
	 */
	private static final String ITSM_ENABLED = "1";
	private static final String ITSM_PROPOSED = "0";
	private static final String ITSM_OFFLINE = "2";
	private static final String ITSM_OBSOLETE = "3";
	private static final String ITSM_ARCHIVE = "4";

	/*
		Remedy status for user/group i.e.User/Group
	 */
	private static final String REMEDY_ENABLED = "0";
	/**
	 * Status codes written elsewhere: on the User form enable writes "0" and disable writes "1",
	 * and on CTM:People delete writes "5" before removing the entry.
	 */
	private static final String ITSM_DISABLED = "3";
	private static final String REMEDY_DISABLED = "1";
	private static final String ITSM_DELETE = "5";

	/**
	 * Field 104 of a User entry holds its groups as "id;id;" text, and field 106 of a Group entry
	 * holds the id that appears in that list.
	 */
	private static final int REMEDY_GROUP_LIST = 104;
	private static final int REMEDY_GROUP_ID = 106;

	private static final int ACCOUNT_ID = 1;
	/**
	 * Field 1 of an association is its own entry id, which removeConnection and rollBackSetITSM
	 * delete by; the two other fields hold the person's CTM:People entry id and the support group
	 * value.
	 */
	private static final int SGP_PERSON_ID = 1000000080;
	private static final int SGP_SUPPORT_GROUP_ID = 1000000079;
	private static final int SGP_ID = 1;

	/**
	 * Password fields: setPassword writes 1000005507 on CTM:People or 102 on User. Field 124 on
	 * User is the force-change flag that authenticate reads back as "Yes".
	 */
	private static final String ITSM_PASSWORD = "1000005507";
	private static final String REMEDY_PASSWORD = "102";
	private static final String FORCE_PASSWORD_CHANGE_ON_NEXT_LOGIN = "124";
	private static final String FORCE_PASSWORD_CHANGE_ZERO = "0";
	private static final String FORCE_PASSWORD_CHANGE_YES = "Yes";
	private static final String FORCE_PASSWORD_CHANGE_NO = "No";
	private static final String FORCE_PASSWORD_CHANGE_ONE = "1";
	private static final String ADMIN = "2";

	private static final int PAGE_SIZE = 500;
	/**
	 * getAccount shows license codes "0", "1" and "2" as Read, Fixed and Floating; other codes
	 * pass through unchanged.
	 */
	private static final int LICENSE_TYPE = 109;
	private static final String LICENSE_TYPE_READ = "0";
	private static final String LICENSE_TYPE_FIXED = "1";
	private static final String LICENSE_TYPE_FLOATING = "2";

	/**
	 * getAccount shows "0" as Sensitive and any other value as Standard.
	 */
	private static final int CLIENT_SENSITIVITY = 1000000027;
	private static final String CLIENT_SENSITIVITY_SENSITIVE = "0";
	private static final String CLIENT_SENSITIVITY_STANDARD = "1";

	/**
	 * getAccount turns client type codes 1000 to 10000, in steps of 1000, into descriptive words;
	 * an unlisted code passes through unchanged.
	 */
	private static final int CLIENT_TYPE = 1000000022;
	private static final String CLIENT_TYPE_OCM = "1000";
	private static final String CLIENT_TYPE_OBE = "2000";
	private static final String CLIENT_TYPE_FBE = "3000";
	private static final String CLIENT_TYPE_HBE = "4000";
	private static final String CLIENT_TYPE_CONTRACTOR = "5000";
	private static final String CLIENT_TYPE_CM = "6000";
	private static final String CLIENT_TYPE_CUSTOMER = "7000";
	private static final String CLIENT_TYPE_PROSPECT = "8000";
	private static final String CLIENT_TYPE_VM = "9000";
	private static final String CLIENT_TYPE_VENDOR = "10000";

	/**
	 * getAccount maps full text license codes to None, Fixed and Floating; other codes pass
	 * through unchanged.
	 */
	private static final int FULL_TEXT_LICENSE_TYPE = 110;
	private static final String FULL_TEXT_LICENSE_TYPE_NONE = "0";
	private static final String FULL_TEXT_LICENSE_TYPE_FIXED = "1";
	private static final String FULL_TEXT_LICENSE_TYPE_FLOATING = "2";

	/**
	 * getAccount shows "0" as Yes and anything else as No. createAccount always creates the person
	 * with "No" and writes "0" afterwards when "Yes" was requested.
	 */
	private static final int SUPPORT_STAFF = 1000000025;
	private static final String SUPPORT_STAFF_YES = "0";
	private static final String SUPPORT_STAFF_NO = "1";

	/**
	 * On the ITSM template createAccount holds this value back and writes it only in the follow-up
	 * write that sets support staff.
	 */
	private static final int ASSIGNMENT_AVAILABILITY = 1000000346;

	/**
	 * getAccount shows "0" as Yes; other non-null values pass through unchanged.
	 */
	private static final int UNRESTRICTED_ACCESS = 1000003975;
	private static final String UNRESTRICTED_ACCESS_YES = "0";

	/**
	 * getAccount shows "0" as Yes and any other value as No.
	 */
	private static final int VIP = 1000000026;
	private static final String VIP_YES = "0";
	private static final String VIP_NO = "1";

	/**
	 * Separator of the group id list in field 104; each id is followed by it when the list is
	 * written.
	 */
	private static final String GROUP_SEPARATOR = ";";

	private static final String TEMPLATE_ATTR_PASSWORD_DISPLAY_NAME = "Password";

	private static final String TEMPLATE_ATTR_PASSWORD_INTERNAL_NAME = "102";

	//names of the attributes that configure the qualifiers
    private static final String USE_ID_BASED_QUALIFIER_ACC = "useAccIDBasedQualifier";
    /**
     * Config key names; init() reads the same keys through literals.
     */
    private static final String USE_ID_BASED_QUALIFIER_GRP = "useGrpIDBasedQualifier";
    private static final String CUSTOM_ACC_QUALIFIER = "customAccountQualifier";
    private static final String CUSTOM_GRP_QUALIFIER = "customGroupQualifier";

    /**
     * Set by update, create, delete, enable, disable, setPassword and authenticate before they
     * work. getByLoginName refuses a disabled account only while this is "AUTHENTICATE", so other
     * lookups still return disabled accounts carrying the "*disabled*" marker.
     */
    private String operation;

    /**
     * Loads the objects map and returns an iterator over its values.
     */
    public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
        // On calls after the first, getObjectsMap clears the buffer and loads the next page, so
        // the returned iterator walks the live _accounts or _groups values.
        try {
            this.it = getObjectsMap().values().iterator();
        } catch (Exception e) {
            // The error text prefers the cause's string and falls back to the exception's own
            // message when there is no cause; every failure is rethrown as ConnectorException.
            String errorMsg = "";
            if (e.getCause() != null) {
                errorMsg = e.getCause().toString();
            }
            if (errorMsg.isEmpty()) {
                errorMsg = e.getMessage();
            }
            String errMsg = errorMsg;
            log.error(() -> "IterateNextPage failed with exception" + errMsg, e);
            throw new ConnectorException("Exception occurred " + errorMsg, e);
        }
        return this.it;
    }

    /**
     * Sets defaults only: ID-range paging on for both types, no custom qualifiers, offsets at
     * zero, endId at the account sample id and a 500-entry page. No connection is made until
     * init().
     */
    public RemedyITSMConnector() throws Exception {
        super();
        useAccIDBasedQualifier = true;
        useGrpIDBasedQualifier = true;
        customAccQualifier = null;
        customGrpQualifier = null;
        _id = 0;
        _form = "";
        _cnt = 0;
        endId = "PPL000000000000";
        end = 0;
        it = null;
        _first = true;
        _accounts = new HashMap<String, Map<String, Object>>();
        _groups = new HashMap<String, Map<String, Object>>();
        operation = "UPDATE";

        _serverName = null;
        _admin = null;
        _password = null;
        _pageSize = 500;
        _port = 0;
        _appType = null;
        _id = 0;
        _form = null;
        _filter = null;
        _qualInfo = null;
        _listPriFormEntries = null;
        _querySourceValues = null;
        _nMatches = null;
        _strQualification = null;
        log.debug(() -> "inside default constructor of RemedyITSMConnector");
    }

    /**
     * Same defaults as the no-argument constructor, with config and log handed to
     * AbstractConnector.
     */
    public RemedyITSMConnector(ConnectorConfig config, Log log) throws Exception {
        super(config, log);
        useAccIDBasedQualifier = true;
        useGrpIDBasedQualifier = true;
        customAccQualifier = null;
        customGrpQualifier = null;
        _id = 0;
        _form = "";
        _cnt = 0;
        endId = "PPL000000000000";
        end = 0;
        it = null;
        _first = true;
        _accounts = new HashMap<String, Map<String, Object>>();
        _groups = new HashMap<String, Map<String, Object>>();
        operation = "UPDATE";

        _serverName = null;
        _admin = null;
        _password = null;
        _pageSize = 500;
        _port = 0;
        _appType = null;
        _id = 0;
        _form = null;
        _filter = null;
        _qualInfo = null;
        _listPriFormEntries = null;
        _querySourceValues = null;
        _nMatches = null;
        _strQualification = null;
        // Here log is the constructor's Log parameter, which hides the static ConnectorLogger of
        // the same name.
        log.debug("Inside parameterised constructor of RemedyITSMConnector");
    }

    @Override
    public void close() {
        // Logs out only a session that init() has created; the field keeps its object afterwards.
        if (_arServer != null) {
            log.debug(() -> "Before logout");
            _arServer.logout();
            log.debug(() -> "After logout");
        }
    }

    /**
     * Get the set of features supported by this Connector.
     */
    @Override
    public List<Feature> getSupportedFeatures(String objectType) {
        // Reports every Feature constant for any object type passed in.
        return Arrays.asList(Feature.values());

    }

    /**

     * Get the set of objects types supported by this Connector.

     */

    @Override
    public List<String> getSupportedObjectTypes() {

        // Appends "group" and "account" to the list the superclass returns and hands back that
        // same list.
        List<String> types = super.getSupportedObjectTypes();

        types.add("group");
        types.add("account");

        return types;

    }

    /**
     * Reads the connection settings, logs out any previous session and logs a new ARServerUser in
     * as the admin, leaving it in _arServer for the calls that follow. It also rereads the
     * qualifier settings, so paging follows the config as of the latest init().
     */
    private void init()
 {
        String port = null;

        _serverName = this.config.getString("serverName");
        if (this.config.getString("port") != null) {
            port = config.getString("port").trim();
        }

        // A missing or blank port leaves _port as it was; a non-numeric one throws
        // NumberFormatException out of init() before any login.
        if (port != null && !port.isEmpty()) {
            this._port = Integer.parseInt(port);
        }

        _admin = config.getString("admin");
        _password = config.getString("password");

        // Every call replaces the session, so an operation that runs init() twice, such as
        // setPassword calling read(), ends up on a newer session than the one it started with.
        if (_arServer != null) {
            _arServer.logout();
        }
        _arServer = new ARServerUser();

        // containsKey looks at the raw config map, so a missing key means true while a present key
        // is read with getBoolean.
        this.useAccIDBasedQualifier = this.config.getConfig().containsKey("useAccIDBasedQualifier") ? this.config
                .getBoolean("useAccIDBasedQualifier") : true;
        this.useGrpIDBasedQualifier = this.config.getConfig().containsKey("useGrpIDBasedQualifier") ? this.config
                .getBoolean("useGrpIDBasedQualifier") : true;
        this.customAccQualifier = this.config.getString("customAccountQualifier");
        this.customGrpQualifier = this.config.getString("customGroupQualifier");

        log.debug(() -> "serverName - " + this._serverName);
        log.debug(() -> "_admin - " + this._admin);
        try {

            _arServer.setServer(_serverName);
            // The test is on the trimmed string, not on its content: a blank port string is
            // non-null, so setPort then receives the current _port, which is 0 on a fresh
            // instance.
            if (port != null) {
            _arServer.setPort(this._port);
            }
            _arServer.setUser(this._admin);
            _arServer.setPassword(this._password);
            // A login that returns without an exception is not yet taken as success: the status
            // list is scanned for message 59, which the code treats as an unknown user name.
            _arServer.login();
            log.debug(() -> "Login successful");
            List info = _arServer.getLastStatus();
            if (info != null) {
                int infoLen = info.size();
                for (int i = 0; i < infoLen; i++) {
                    if (((StatusInfo) info.get(i)).getMessageNum() == GUEST_USER) {
                        log.debug(() -> "User name is incorrect, no such user exists");
                        throw new ConnectorException("No such user exists.");
                    }
                }
            }
        } catch (ARException e) {
            // Only ARException is wrapped here; the ConnectorException thrown for message 59
            // passes through as it is.
            throw new ConnectorException("Exception Occurred in init " + e.getMessage(), e);
        }

    }

    /**
     * Any failure from init(), including that ConnectorException or a NumberFormatException from
     * the port, is logged and rethrown wrapped in a new ConnectorException.
     */
    public void testConnection() throws ConnectorException {
        try {
            init();
        } catch (Exception e) {
            log.error(() -> "Test Connection failed " + e.getMessage(), e);
            throw new ConnectorException("Test Connection failed with exception - " + e.getMessage(), e);
        }
    }

	/**
	 * One session shared by all methods; init() replaces it, and authenticate() logs it in as the
	 * user being checked until read() logs it back in as the admin.
	 */
	private ARServerUser _arServer = null;

	/**
	 * Template name cached from "templateApplication". read, update, delete, create and
	 * getObjectsMap reload it, while helpers load it only when it is still null.
	 */
	private String _appType = null;
	/**
	 * Form, qualification and result holders of the most recent list query; hasEntriesAfterRange
	 * queries the form that getObjectsMap left here.
	 */
	private String _form = null;
	private Filter _filter = null;
	private QualifierInfo _qualInfo = null;
	private List<Entry> _listPriFormEntries = null;
	private OutputInteger _nMatches = null;
	private String _strQualification = null;
	/**
	 * Field ids requested from the server; getIDs rebuilds them from the schema before
	 * single-entry reads, and the page loaders keep reusing them.
	 */
	private int[] _ids = null;

	/**
	 * Finds an account by login name, field 4 of CTM:People or 101 of User, asking for at most one
	 * entry while _nMatches receives the match count. The count must be exactly 1; otherwise
	 * ObjectNotFoundException is thrown. For example, on the ITSM template a login name a"b gives
	 * the qualification ('4' = "a""b" ).
	 */
	private Map<String, Object> getByLoginName(String nativeIdentifier) throws ARException, ConnectorException, ObjectNotFoundException {
		Map<String, Object> account = new HashMap<>();

		if (_appType == null) {
			_appType = config.getString("templateApplication");
		}

		// Checking which application template it is
		if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
			_id = ITSM_REMEDY_LOGIN_ID;
			_form = "CTM:People";
		} else {
			_id = REMEDY_LOGIN_ID;
			_form = "User";
		}

		// setting up string qualification
		_strQualification = "('" + _id + "' = \"" + quoteQualificationValue(nativeIdentifier) + "\" )";
		log.debug(() -> "_strQualification - " + _strQualification);

		// parsing qualifications to Qualification
		_qualInfo = _arServer.parseQualification(_form, _strQualification);
		_nMatches = new OutputInteger();

		// get the IDs from schema
		getIDs();

		// Builds a list of primary form entries
		_listPriFormEntries = _arServer.getListEntryObjects(_form,
				_qualInfo, 0, 1, null, _ids,
				true, _nMatches);

		// If a single record is returned
		if (_nMatches.toString().equalsIgnoreCase("1")) {

			for (Entry entry : _listPriFormEntries) {

				if (entry != null) {
					getAccount(account, entry);

					// If Login is called with a disabled account
					if (account.containsKey("*disabled*") && "AUTHENTICATE".equalsIgnoreCase(operation)) {
						log.debug(() -> "Account is disbaled.  Cannot login");
						throw new ConnectorException("Disabled Account");
					}
				}
			}
		}
		// If user is not found or user does not exist
		else {
			log.debug(() -> "getByLoginName failed with exception - ObjectNotFound");
			throw new ObjectNotFoundException();
		}
		return account;
	}

	/**
	 * For accounts the identifier is first tried as a login name. If that fails for any reason
	 * other than a disabled account, it is tried as the entry id through getEntry. For groups it
	 * is always an entry id, and the coded group fields are turned into words the same way
	 * getGroupsMap does. init() runs first, so each read starts a new admin session.
	 */
	@Override
	public Map<String, Object> read(String nativeIdentifier)
			throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		Map<String, Object> object = new HashMap<>();
		// Reloaded each time, so a template change in the config takes effect on the next read.
		_appType = config.getString("templateApplication");
		log.debug(() -> "Application type is - " + _appType);

		try {
			init();

			// User Object
			if ("account".equals(objectType)) {
				log.debug(() -> "Object Type - Account");
				// Checking which application template it is
				if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
					_id = ITSM_REMEDY_LOGIN_ID;
					_form = "CTM:People";
				} else {
					_id = REMEDY_LOGIN_ID;
					_form = "User";
				}
				try {
					object = getByLoginName(nativeIdentifier);
				} catch (Exception e) {
					// If read fetches details of a disbaled account through getByloginname
					if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("Disabled Account")) {
						throw new ConnectorException("Disabled Account");
					}
					log.error(() -> "Exception in getByLoginName.  Try to find user by identityAttribute");
					log.debug(() -> "Before getEntry");
					// The fallback reuses the _ids that getByLoginName built; an ARException here,
					// such as message 302 for an unknown id, goes to the outer catch.
					Entry entry = _arServer.getEntry(_form, nativeIdentifier, _ids);
					log.debug(() -> "After getEntry");
					getAccount(object, entry);
				}
			} else if ("group".equals(objectType)) {
				log.debug(() -> "Object Type - Group");
				// Checking which application template it is
				if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
					_form = "CTM:Support Group";
				} else {
					_form = "Group";
				}

				getIDs();
				log.debug(() -> "Before getEntry");
				Entry entry = _arServer.getEntry(_form, nativeIdentifier, _ids);
				log.debug(() -> "After getEntry");
				String k = null, v = null;
				// Keys become the field ids as strings; a coded field holding a value outside its
				// list is left out of the map.
				for (Map.Entry<Integer, Value> en : entry.entrySet()) {

					k = en.getKey().toString();
					v = en.getValue().toString();

					// changing the status values of fields
					if (k.equalsIgnoreCase("1000003745")) {
						if (v.equalsIgnoreCase("0")) {
							object.put(k, "Yes");
						} else if (v.equalsIgnoreCase("1")) {
							object.put(k, "No");
						}

					} else if (k.equalsIgnoreCase("1000000902")) {
						if (v.equalsIgnoreCase("0")) {
							object.put(k, "Yes");
						} else if (v.equalsIgnoreCase("1")) {
							object.put(k, "No");
						}

					} else if (k.equalsIgnoreCase("107")) {
						if (v.equalsIgnoreCase("0")) {
							object.put(k, "None");
						} else if (v.equalsIgnoreCase("1")) {
							object.put(k, "View");
						} else if (v.equalsIgnoreCase("2")) {
							object.put(k, "Change");
						}

					} else if (k.equalsIgnoreCase("120")) {
						if (v.equalsIgnoreCase("0")) {
							object.put(k, "Regular");
						} else if (v.equalsIgnoreCase("1")) {
							object.put(k, "Dynamic");
						} else if (v.equalsIgnoreCase("2")) {
							object.put(k, "Computed");
						}
					} else {
						object.put(k, v);
					}
				}
			}
		}

		// If read fails
		catch (ARException e) {
			// Only ARException is handled here: message 302 becomes ObjectNotFoundException and
			// anything else a ConnectorException whose text prefers the cause's string over the
			// message.
			String errorMsg = "";
			if (e.getCause() != null) {
				errorMsg = e.getCause().toString();
			}
			if (errorMsg.isEmpty()) {
				errorMsg = e.getMessage();
			}
			String errMsg = errorMsg;
			log.error(() -> "Read failed with exception " + errMsg, e);
			List<StatusInfo> info = e.getLastStatus();
			if(info != null){
				int infoLen = info.size();
				for (int i=0; i < infoLen; i++)  {
					// 302: no matching entry on the server
					if (info.get(i).getMessageNum() == NO_SUCH_USER_EXISTS)  {
						log.debug(() -> "No such user exists");
						throw new ObjectNotFoundException();
					}
				}
			}
			throw new ConnectorException("Exception occurred in read "+errMsg, e);
		}
		return object;
	}

	/**
	 * Starts an aggregation. The first page is copied into a new list before iterating, while
	 * later pages from IterateNextPage iterate the map values directly. As a result
	 * PagingIterator's removals hit the copy on page one and _accounts or _groups afterwards.
	 */
	public Iterator<Map<String, Object>> iterate(Filter filter) {
		_filter = filter;
		// Get the records from current page and return an Iterator.
		try {
			// Any failure while loading the first page, including login errors, is rethrown as
			// ConnectorException.
			it = new ArrayList<>(getObjectsMap().values()).iterator();
		} catch(Exception e) {
			throw new ConnectorException(e);
		}

		return new PagingIterator(this.it);
	}

	/**
	 * Walks the outer it field; once a page is used up, hasNext loads the next one through
	 * IterateNextPage, and an empty page ends the aggregation unless ID-range paging still has
	 * entries above the current range.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {
		private Iterator<Map<String, Object>> itc;
		Map<String, Object> obj;

		public PagingIterator(Iterator<Map<String, Object>> iterator) {
			this.itc = it;
		}

		@Override
		public boolean hasNext() {
			// An empty page ends the aggregation unless hasEntriesAfterRange finds ids above the
			// range just read. Take a page size of 500 and ids ending in 100 and 1200. The first
			// range, up to 500, returns one entry. The second, up to 1000, is empty, but the check
			// finds an entry above 1000. The third range, up to 1500, then returns it.
			if (!it.hasNext()) {
				it = IterateNextPage(null);
				while (!it.hasNext() && hasEntriesAfterRange()) {
					it = IterateNextPage(null);
				}
				return it.hasNext();
			}
			return it.hasNext();
		}

		@Override
		public Map<String, Object> next() {
			// Each element is removed from the underlying collection as soon as it is handed out,
			// so the page buffer empties as the caller advances.
			obj = it.next();
			if (obj != null) {
				remove();
			}
			return obj;
		}

		@Override
		public void remove() {
			it.remove();
		}
	}


	/* Doubles embedded double quotes so the value stays a single string literal in a qualification */
	private static String quoteQualificationValue(String value) {
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/* True when ID-range paging is in use and entries exist above the current upper bound */
	private boolean hasEntriesAfterRange() {
		// Any object type other than account or group counts as not ID based.
		boolean idBased = "account".equals(objectType) ? useAccIDBasedQualifier
				: "group".equals(objectType) && useGrpIDBasedQualifier;
		// Offset paging, an unset template or a Remedy template answer false, so for them an empty
		// page always ends the aggregation.
		if (!idBased || _appType == null || isBMCRemedyApp(_appType)) {
			return false;
		}
		try {
			// One entry, fetched with field 1 only, whose id lies above endId is enough; the
			// comparison uses the same string bound that generateQualifier put in its last range.
			QualifierInfo qual = _arServer.parseQualification(_form, "('1' > \"" + endId + "\" )");
			List<Entry> rest = _arServer.getListEntryObjects(_form, qual, 0, 1, null, new int[] { 1 }, true, new OutputInteger());
			return !rest.isEmpty();
		} catch (ARException e) {
			throw new ConnectorException("Exception occurred " + e.getMessage(), e);
		}
	}

	/* Function to fetch the schema of records */
	private void getIDs() {
		// If the record type is account, get the account schema
		if (objectType.equalsIgnoreCase("account")) {
			// Stores into the inherited schema field, whose attribute names are read below; each
			// must be a numeric field id except "Groups".
			schema = config.getSchema("account");
		} else {
			schema = config.getSchema("group");
		}
		if (_appType == null) {
			_appType = config.getString("templateApplication");
		}
		List<Schema.Attribute> listAttribute = schema.getAttributes();
		int listLen=listAttribute.size();
		log.debug(() -> "listAttribute.size() - " + listLen);
		// If the application type is BMC ITSM Direct and record type is ACCOUNT
		// subtract 1 from listattribute.size()
		// As the Groups attribute is skipped below.
		if (_appType.equalsIgnoreCase("BMC ITSM - Direct") && objectType.equalsIgnoreCase("account")) {
			_ids = new int[listLen - 1];
		} else {
			_ids = new int[listLen];
		}
		// For an ITSM account schema with attributes 1, 4, 7 and Groups, the array has length 3
		// and holds 1, 4, 7; any other name that is not a number throws NumberFormatException.
		int i = 0;
		for (Schema.Attribute att : listAttribute){
			String sAttribute = att.getName();
			if (sAttribute.equalsIgnoreCase("Groups")) {
				continue;
			}
			_ids[i] = Integer.parseInt(sAttribute);
			i++;
		}
	}

	/**
	 * Serves as an existence check before writes: getEntry throws ARException when the entry is
	 * missing. The caller's catch then decides the outcome: ObjectNotFoundException in setPassword
	 * and delete, ConnectorException in enable, disable and update.
	 */
	private void checkIfExists(String form, String nativeIdentifier) throws ARException {
		getIDs();
		log.debug(() -> "Before getEntry");
		_arServer.getEntry(form, nativeIdentifier, _ids);
		log.debug(() -> "After getEntry");
	}

	/**
	 * Loads one page of groups into _groups, keyed by each entry's field 1 value, and translates
	 * the same coded fields as read(). generateQualifier runs first and may reset _cnt. _cnt then
	 * moves on by _pageSize after the query, which matters only for offset paging. An empty page
	 * leaves _groups empty, which PagingIterator takes as the end unless more ids lie above the
	 * range.
	 */
	private void getGroupsMap() throws ARException {
		Map<String, Object> dattr = new HashMap<String, Object>();
		String nativeID = "";
		log.debug(() -> "Before getListEntryObjects");
		generateQualifier();
		_qualInfo = _arServer.parseQualification(_form, _strQualification);
		_listPriFormEntries = _arServer.getListEntryObjects(_form,   _qualInfo, _cnt, _pageSize, null, _ids, true,_nMatches);
		log.debug(() -> "_cnt - " +_cnt);
		_cnt += _pageSize;
		log.debug(() -> "_cnt - " +_cnt);
		int listPriFormEntriesLen = _listPriFormEntries.size();
		if (listPriFormEntriesLen > 0) {
			log.debug(() -> "Inside if(listPriFormEntriesLen > 0)");
			Entry priFormEntry;
			Iterator ite;
			Map.Entry<Integer, Value> fieldIdVal;
			String attrVal = null;
			String fieldId = null;
			for (int i = 0; i < listPriFormEntriesLen; i++) {
				priFormEntry = _listPriFormEntries.get(i);
				if (priFormEntry != null) {
					dattr = new HashMap<String, Object>();
					ite = priFormEntry.entrySet().iterator();
					while (ite.hasNext()) {
						fieldIdVal = (Map.Entry<Integer, Value>) ite.next();
						fieldId = (fieldIdVal.getKey()).toString();
						attrVal = (fieldIdVal.getValue()).toString();

						if (fieldId.equalsIgnoreCase("1000003745")) {
							if (attrVal.equalsIgnoreCase("0")) {
								dattr.put(fieldId, "Yes");
							} else if (attrVal.equalsIgnoreCase("1")) {
								dattr.put(fieldId, "No");

							}

						} else if (fieldId.equalsIgnoreCase("1000000902")) {
							if (attrVal.equalsIgnoreCase("0")) {
								dattr.put(fieldId, "Yes");
							} else if (attrVal.equalsIgnoreCase("1")) {
								dattr.put(fieldId, "No");

							}

						} else if (fieldId.equalsIgnoreCase("107")) {
							if (attrVal.equalsIgnoreCase("0")) {
								dattr.put(fieldId, "None");
							} else if (attrVal.equalsIgnoreCase("1")) {
								dattr.put(fieldId, "View");
							} else if (attrVal.equalsIgnoreCase("2")) {
								dattr.put(fieldId, "Change");

							}

						} else if (fieldId.equalsIgnoreCase("120")) {
							if (attrVal.equalsIgnoreCase("0")) {
								dattr.put(fieldId, "Regular");
							} else if (attrVal.equalsIgnoreCase("1")) {
								dattr.put(fieldId, "Dynamic");
							} else if (attrVal.equalsIgnoreCase("2")) {
								dattr.put(fieldId, "Computed");

							}

						} else {
							// Field 1 is the entry id, kept as this group's key in _groups.
							if ((fieldIdVal.getKey()).intValue() == 1) {
							nativeID = attrVal;
								dattr.put(fieldId, attrVal);
							} else {
								dattr.put(fieldId, attrVal);
							}

						}

					}
					String id = nativeID;
					log.debug(() -> "nativeID - " +id);
					_groups.put(nativeID, dattr);

				}
			}
		}

	}

	/**
	 * Builds _strQualification for the next page. The default matches every entry whose _id field
	 * has any value. On non-Remedy templates with the type's flag on, an ID range replaces it.
	 * Otherwise a configured custom qualifier, if any, replaces it whole.
	 */
	private void generateQualifier() {
		String strQualification = "(" + "'" + _id + "' LIKE \"%\"" + " )";
		String beginId = null;
		String endId = null;
		boolean useIDBasedQualifier = false;
		// These locals hold the type's sample id and hide the endId field; their length and prefix
		// shape the new bound, and an unknown object type leaves them null so ID paging is
		// skipped.
		if ("account".equals(objectType)) {
			beginId = endId = "PPL000000000000";
			useIDBasedQualifier = useAccIDBasedQualifier;

		} else if ("group".equals(objectType)) {
			beginId = endId = "SGP000000000000";
			useIDBasedQualifier = useGrpIDBasedQualifier;

		}

		// end grows on every call, whichever qualification is chosen.
		end = end + _pageSize;

		if (!isBMCRemedyApp(_appType) && useIDBasedQualifier && Util.isNotNullOrEmpty(endId)
				&& Util.isNotNullOrEmpty(beginId)) {
			// Page by ID range: the new upper bound is the sample ID with its tail replaced by the running end count
			// The range takes the IDs above the last bound up to and including the new one, so no ID falls between two pages
			beginId = this.endId;

			// With a page size of 500, the first call makes end 500. The last three of the fifteen
			// characters of PPL000000000000 are replaced, giving PPL000000000500 and the range
			// ('1' > "PPL000000000000" AND '1' <= "PPL000000000500" ). The second call reads from
			// PPL000000000500 up to PPL000000001000.
			this.endId = String.valueOf(end);
			this.endId = endId.substring(0, endId.length() - this.endId.length()) + this.endId;
			strQualification = "(" + "'1'" + " > \"" + beginId + "\"" + " AND " + "'1'" + " <= \"" + this.endId
					+ "\"" + " )";
			// The range itself moves the window, so each range is read starting at offset 0.
			_cnt = 0;
		} else if ("account".equals(objectType) && Util.isNotNullOrEmpty(customAccQualifier)) {
			// Custom qualifiers are used exactly as configured and are paged by offset through
			// _cnt.
			strQualification = customAccQualifier;
		} else if ("group".equals(objectType) && Util.isNotNullOrEmpty(customGrpQualifier)) {
			strQualification = customGrpQualifier;
		}
		_strQualification = strQualification;

		String logMsg = "Qualifier - " + _strQualification;
		log.info(() -> logMsg);

	}

	/**
	 * Returns the current page buffer after loading it. The first call logs in, applies the
	 * configured page size, picks the form and login field for the object type, builds _ids and
	 * loads page one. Later calls clear the buffer and load the next page with the settings
	 * already in place. An object type other than account or group returns null.
	 */
	private Map<String, Map<String, Object>> getObjectsMap() throws Exception {

		Map<String, Map<String, Object>> object = null;

		if (_first) {
			log.debug(() -> "After _first");
			init();
			// A pageSize value that is not a number throws NumberFormatException out of the
			// aggregation.
			String strPageSize = config.getString("pageSize");

			if (strPageSize != null) {
				_pageSize = Integer.parseInt(config.getString("pageSize"));
			}

			_appType = config.getString("templateApplication");
			if ("account".equals(objectType)) {
				log.debug(() -> "Object type - Account");
				// endId is reset to the sample id only on the ITSM template, where ID-range paging
				// is used.
				if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
					_id = ITSM_REMEDY_LOGIN_ID;
					_form = "CTM:People";
					endId = "PPL000000000000";
				} else {
					_id = REMEDY_LOGIN_ID;
					_form = "User";
				}
				_nMatches = new OutputInteger();
				getIDs();
				getAccountsMap();
				_first = false;
				object = _accounts;
			} else if ("group".equals(objectType)) {
				log.debug(() -> "Object Type - Group");
				if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
					// Groups use field 1 in the default qualification on both templates.
					_id = 1;
					_form = "CTM:Support Group";
					endId = "SGP000000000000";
				} else {
					_id = 1;
					_form = "Group";
				}
				_nMatches = new OutputInteger();
				getIDs();
				getGroupsMap();
				_first = false;
				object = _groups;
			}
		} else {
			log.debug(() -> "_first=false");
			if ("account".equals(objectType)) {
				_accounts.clear();
				getAccountsMap();
				object = _accounts;
			} else if ("group".equals(objectType)) {
				_groups.clear();
				getGroupsMap();
				object = _groups;
			}
		}
		return object;
	}

    private void getAccountsMap() throws ARException {
        // Use standard approach to returning a list of accounts of loading
        // each account and storing them in a HashMap with the key being
        // the account ID
        Map<String, Object> accountMap = new HashMap<String, Object>();
        String nativeID = ""; // native ID of the account (Remedy)

        // Must come before parsing: it decides the qualification and, for ID paging, resets the
        // _cnt passed to the list call just below.
        generateQualifier();

        _qualInfo = _arServer.parseQualification(_form, _strQualification);

//      for getting only 'pageSize' number of records at a time
        _listPriFormEntries = _arServer.getListEntryObjects(_form, _qualInfo, _cnt, _pageSize, null, _ids, true, _nMatches);

        log.debug(() -> "_cnt - "+_cnt );
        
        _cnt = _cnt + _pageSize;
        log.debug(() -> "_cnt - "+_cnt );

        // Note: If the _form is set, but no rows exist, we get back an
        // match of zero. However if form is invalid, we throw an exception.
        int listPriFormEntriesLen = _listPriFormEntries.size();
        if (listPriFormEntriesLen > 0) { // to find out if HelpDesk entry exists
            log.debug(() -> "Inside if(listPriFormEntriesLen > 0)");
            for (Entry priFormEntry:_listPriFormEntries) {

                // getAccount may query the server again for each entry, reading associations on
                // the ITSM template and group entries for field 104 on Remedy templates, so one
                // page can cost many more calls than a single list query.
                if (priFormEntry != null) {
                    // Get the Map with the field id as the key
                    accountMap = new HashMap<String, Object>();

                    // Store this object in the HashMap
                    nativeID = getAccount(accountMap, priFormEntry);
                    String key = nativeID; // save argument as a constant for closure below
                    log.debug(() -> "nativeID - "+key);

                    _accounts.put(nativeID, accountMap);

                }
            }

        }
    }

    /**
     * Copies one entry into the account map with field ids as string keys, turning coded values
     * into words, and returns the entry id from field 1. Status (field 7) is never stored raw. On
     * the ITSM template it becomes a word, and every code but "1" adds the "*disabled*" marker. On
     * other templates only "1" adds the marker and the status itself is left out. On the ITSM
     * template the user's support groups are then read into the "Groups" list.
     */
    private String getAccount (Map<String, Object> account, Entry entry) throws ARException {
        String nativeID = "";
        int key;
        String strQualification = "";
        String value = "";
        String[] tokens = null;
        List<Entry> listGroupFormEntries = null;
        List<Object> groupList = null;

        Map<Integer, Value> entryMap = entry;
        // The translation ifs run in turn on the same value, and only the final chain decides how
        // it is stored: field 7 and, on Remedy templates, field 104 take special paths, and every
        // other field is stored with its possibly translated value.
        for (Map.Entry<Integer, Value>mapEntry : entryMap.entrySet()) {
            key = mapEntry.getKey();
            value = (mapEntry.getValue()).toString();

            // Field 124: "0" becomes "Yes", a missing value "No"
            if (Integer.toString(key).equalsIgnoreCase("124")) {
                if (value != null) {
                    if (value.equalsIgnoreCase("0")) {
                        value = "Yes";
                    }
                } else {
                    value = "No";
                }
            }

            if (key == LICENSE_TYPE) {
                if (value != null) {
                    if (value.equalsIgnoreCase("0")) {
                        value = "Read";
                    } else if (value.equalsIgnoreCase("1")) {
                        value = "Fixed";
                    } else if (value.equalsIgnoreCase("2")) {
                        value = "Floating";
                    }
                }
            }

            if (key == CLIENT_SENSITIVITY) {
                if (value != null) {
                    if (value.equalsIgnoreCase("0")) {
                        value = "Sensitive";
                    } else {
                        value = "Standard";
                    }
                }
            }

            if (key == FULL_TEXT_LICENSE_TYPE) {
                if (value != null) {
                    if (value.equalsIgnoreCase("0")) {
                        value = "None";
                    } else if (value.equalsIgnoreCase("1")) {
                        value = "Fixed";
                    } else if (value.equalsIgnoreCase("2")) {
                        value = "Floating";
                    }
                }
            }


            if (key == CLIENT_TYPE) {
                if (value != null) {
                    if (value.equalsIgnoreCase("1000")) {
                        value = "Operating Company Menu";
                    } else if (value.equalsIgnoreCase("2000")) {
                        value = "Office-Based Employee";
                    } else if (value.equalsIgnoreCase("3000")) {
                        value = "Field-Based Employee";
                    } else if (value.equalsIgnoreCase("4000")) {
                        value = "Home-Based Employee";
                    } else if (value.equalsIgnoreCase("5000")) {
                        value = "Contractor";
                    } else if (value.equalsIgnoreCase("6000")) {
                        value = "Customer Menu";
                    } else if (value.equalsIgnoreCase("7000")) {
                        value = "Customer";
                    } else if (value.equalsIgnoreCase("8000")){
                        value = "Prospect";
                    } else if (value.equalsIgnoreCase("9000")) {
                        value = "Vendor Menu";
                    } else if (value.equalsIgnoreCase("10000")) {
                        value = "Vendor";
                    }
                }
            }

            if (key == SUPPORT_STAFF) {
                if (value != null) {
                    if (value.equalsIgnoreCase("0")) {
                        value = "Yes";
                    } else {
                        value = "No";
                    }
                }
            }

            if (key == UNRESTRICTED_ACCESS) {
                if (value != null) {
                    if (value.equalsIgnoreCase("0")) {
                        value = "Yes";
                    }
                } else {
                    value = "No";
                }
            }

            if (key == VIP) {
                // Any value other than "0" shows as No.
                if (value.equalsIgnoreCase("0")) {
                    value = "Yes";
                } else {
                    value = "No";
                }
            }

            if (key == 1) {
                nativeID = value;
            }

            // For example, status "2" on the ITSM template sets "*disabled*" and stores the
            // offline word under "7", while "1" stores the enabled word and no marker.
            if(key == 7) {
                String id = nativeID;
                if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
                    if (!value.equalsIgnoreCase("1")) {
                        log.debug(() -> id+" is disabled");
                        account.put("*disabled*", true);
                    }
                    if (value.equalsIgnoreCase("0")) {
                        log.debug(() -> id+" is proposed");
                        account.put(Integer.toString(STATUS), "Proposed");
                    }
                    else if (value.equalsIgnoreCase("4")) {
                        log.debug(() -> id+" is archived");
                        account.put(Integer.toString(STATUS), "Archive");
                    }
                    else if (value.equalsIgnoreCase("2")) {
                        log.debug(() -> id+" is offline");
                        account.put(Integer.toString(STATUS), "Offine");
                    }
                    else if (value.equalsIgnoreCase("3")) {
                        log.debug(() -> id+" is obsolete");
                        account.put(Integer.toString(STATUS), "Obsolete");
                    }
                    else if (value.equalsIgnoreCase("1")) {
                        log.debug(() -> id+" is enabled");
                        account.put(Integer.toString(STATUS), "Enabled");
                    }
                    else if (value.equalsIgnoreCase("5")) {
                        log.debug(() -> id+" is deleted");
                        account.put(Integer.toString(STATUS), "Delete");
                    }
                   }
                else {
                    if (value.equalsIgnoreCase("1")) {
                        log.debug(() -> id+" is disabled");
                        account.put("*disabled*", true);
                    }
                   }
                }
          

                else if ((key == REMEDY_GROUP_LIST) && isBMCRemedyApp(_appType)) {
                if (value != null) {
                    // String.split drops trailing empty strings, so "12;34;" gives 12 and 34, and
                    // the empty check below only catches empty tokens from a leading or doubled
                    // separator.
                    tokens = value.split(";");
                    // Get the group names for the group ids and add them to the ways to access array
                    groupList = new ArrayList<Object>();
                    int[] ids = new int[]{1, REMEDY_GROUP_ID};
                    String qualification;
                    QualifierInfo qualInfo;
                    OutputInteger nMatches;
                    for (String token : tokens) {
                        if (!token.equalsIgnoreCase("")) {
                            // The token goes into the qualification without quotes, for example
                            // ('106' = 12).
                            qualification = "('106' = " + token + ")";
    
                            qualInfo = _arServer.parseQualification("Group", qualification);
                            nMatches = new OutputInteger();
                            listGroupFormEntries = _arServer.getListEntryObjects("Group", qualInfo, 0, 1000, null, ids,
                                    true, nMatches);
                            for (Entry groupEntry:listGroupFormEntries) {
    
                                Map groupEntryMap = groupEntry;
                                for (Object groupEntryObj : groupEntryMap.entrySet()) {
                                    Map.Entry groupEntryMapEntry = (Map.Entry) groupEntryObj;
                                    // This reuses key, which the outer loop assigns again from the
                                    // next field before testing it.
                                    key = (Integer) groupEntryMapEntry.getKey();
                                    if (key == 1) {
                                        groupList.add(((Value) groupEntryMapEntry.getValue()).toString());
                                    }
                                }
                            }
                        }
    
                    }
                    account.put(Integer.toString(REMEDY_GROUP_LIST), groupList);
                }
             }

             else {
                    account.put(mapEntry.getKey().toString(), value);
                }
            }

            // Runs after the field loop because the association lookup needs nativeID from field
            // 1.
            if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
                // Read the support group association form to assign Support groups with corresponding permissions.
                // Populate the Support Group as an ArrayList with key as 'Groups' within map 'account' as attribute 'Group'
                // of the form 'ctm:Support Group Association' with 
                // corresponding field-id as '1000000079'.

                strQualification = "('" + "1000000080" + "' = " + "\"" + nativeID + "\" )";
                QualifierInfo qualInfo = _arServer.parseQualification("CTM:Support Group Association", strQualification);
                OutputInteger nMatches = new OutputInteger();

                //  To get the 'Group Name' for the 'Support Group Association' which are associated with the current user.
                int[] ids = new int[]{SGP_SUPPORT_GROUP_ID};
                int cnt = 0;
                int pageSize = 1000;
                List<Entry> listAssociationFormEntries = null;
                List<String> groups = new ArrayList<>();
                int listAssociationFormEntriesLen = 0;
                
                // Pages of 1000 continue while a page comes back full. 2500 associations take
                // three queries (1000, 1000, 500). Exactly 2000 take a third query that returns
                // nothing.
                do {
                    log.debug(() -> "Before getListEntryObjects for ITSM connections");
                    listAssociationFormEntries = _arServer.getListEntryObjects("CTM:Support Group Association", qualInfo, cnt, pageSize, null, ids, true, nMatches);
                    cnt = cnt + pageSize;
                    listAssociationFormEntriesLen = listAssociationFormEntries.size();
                
                    if (listAssociationFormEntries.size() > 0) {
                        for (Entry priAssociationEntry: listAssociationFormEntries) {
                            for (Map.Entry<Integer, Value> entityMap:priAssociationEntry.entrySet()) {
                                if (entityMap.getKey() == SGP_SUPPORT_GROUP_ID) {
                                    groups.add(entityMap.getValue().toString());
                                }
                            }
                        }
                    }
                } while (listAssociationFormEntriesLen >= pageSize);
                account.put("Groups", groups);   // adding the Arraylist 'groups' containing support groups into map 'account' with key as "Groups".
            }
            return nativeID;
    }


    // disable
    public Result disable(String nativeIdentifier, Map<String, Object> options)
	    throws ConnectorException, ObjectNotFoundException {
	// First changes the password through setPassword if asked. After checkIfExists confirms the
	// entry, writes the disabled status to field 7: "3" on CTM:People or "1" on User. Any
	// ARException, including a missing entry, becomes ConnectorException; otherwise the result is
	// Committed.
	Result result = null;
	result = new Result(Result.Status.Committed);
	operation = "UPDATE" ;

	// With options, ResetPassword must be present, and a null or empty value skips the password
	// write. The status is written in every case.
	if (options != null) {
	    if (!options.containsKey("ResetPassword")) {
		log.error(() -> {
		    return "Password to be reset not provided.";
		});
		throw new ConnectorException(
			"Password to be reset not provided");
	    } else {
		String statusPassword = (String) options
			.get("ResetPassword");
		if (!(statusPassword == null || statusPassword.equalsIgnoreCase(""))) {
		    // setPassword runs its own init() and existence check, so a password failure stops the
		    // method before the status is touched.
		    setPassword(nativeIdentifier, statusPassword, null, null, null);
		}
	    }
	}
		    try {
			final Entry inValues = new Entry();
			String valueIn = "", formIn = "";
			// The status is written through a fresh session from init(), whether or not the
			// password step ran.
			init();
			String templateApp = config.getString("templateApplication");
			if (templateApp.equalsIgnoreCase("BMC ITSM - Direct")) {
			    valueIn = "3";
			    formIn = "CTM:People";
			} else {
			    valueIn = "1";
			    formIn = "User";
			}
			checkIfExists(formIn, nativeIdentifier);
			final Hashtable allFields = new java.util.Hashtable();
			allFields.put(7, new Value(valueIn));
			inValues.put(7, (Value) allFields.get(7));
			log.debug(() -> {
			    return "Before setEntry";
			});
			_arServer.setEntry(formIn, nativeIdentifier, inValues,
				null, 0);
			log.debug(() -> {
			    return "After setEntry";
			});
		    } catch (ARException e) {
			String errorMsg = "";
			if (e.getCause() != null) {
			    errorMsg = e.getCause().toString();
			}
			if (errorMsg.isEmpty()) {
			    errorMsg = e.getMessage();
			}
			final String errMsg = errorMsg;
			log.error(() -> {
			    return "Disable failed with exception " + errMsg;
			}, e);
			throw new ConnectorException(
				"Disable failed with exception " + errorMsg, e);
		    }
	return result;
    }
    // enable
    public Result enable(String nativeIdentifier, Map<String, Object> options)
	    throws ConnectorException, ObjectNotFoundException {
	// Works like disable but writes the enabled status, "1" on CTM:People or "0" on User. The same
	// ResetPassword rule applies: options without that key fail before any write, and a null or
	// empty value skips the password change.
	Result result = null;
	result = new Result(Result.Status.Committed);
	operation = "UPDATE" ;

	if (options != null) {
	    if (!options.containsKey("ResetPassword")) {
		log.error(() -> {
		    return "Password to be reset not provided.";
		});
		throw new ConnectorException(
			"Password to be reset not provided");
	    } else {
		String statusPassword = (String) options
			.get("ResetPassword");
		if (!(statusPassword == null || statusPassword.equalsIgnoreCase(""))) {
		    setPassword(nativeIdentifier, statusPassword, null, null, null);
		}
	    }
	}
		    try {
			final Entry inValues = new Entry();
			String valueIn = "", formIn = "";
			init();
			String templateApp = config.getString("templateApplication");
			if (templateApp.equalsIgnoreCase("BMC ITSM - Direct")) {
			    valueIn = "1";
			    formIn = "CTM:People";
			} else {
			    valueIn = "0";
			    formIn = "User";
			}
			checkIfExists(formIn, nativeIdentifier);
			final Hashtable allFields = new java.util.Hashtable();
			allFields.put(7, new Value(valueIn));
			inValues.put(7, (Value) allFields.get(7));
			log.debug(() -> {
			    return "Before setEntry";
			});
			_arServer.setEntry(formIn, nativeIdentifier, inValues,
				null, 0);
			log.debug(() -> {
			    return "After setEntry";
			});
		    } catch (ARException e) {
			String errorMsg = "";
			if (e.getCause() != null) {
			    errorMsg = e.getCause().toString();
			}
			if (errorMsg.isEmpty()) {
			    errorMsg = e.getMessage();
			}
			final String errMsg = errorMsg;
			log.error(() -> {
			    return "Enable failed with exception " + errMsg;
			}, e);
			throw new ConnectorException(
				"Enable failed with exception :" + errorMsg, e);
		    }
	return result;
    }
    
    /**
     * Whitespace-only text counts as empty, so a current password made of spaces skips the
     * verification login in setPassword.
     */
    private static boolean isNullOrEmpty(String value) {
	boolean result = false;
	if(value == null) {
		result = true;
	} else if(value.trim().length() == 0) {
		result = true;
	} else {
		result = false;
	}
	return result;
    }

    /**
     * Writes the new password to field 1000005507 on CTM:People or 102 on User after
     * checkIfExists. When a current password is given, it is first proven by logging in as the
     * user on a separate session, with the login name taken from read(). That read runs init()
     * again, so the final write goes through a fresh admin session. Message 302 gives
     * ObjectNotFoundException, 623 gives "Incorrect current password", and other server errors
     * give ConnectorException.
     */
    public Result setPassword(String nativeIdentifier, String newPassword,
	    String currentPassword, Date expiration, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		Result result = null;
		result = new Result(Result.Status.Committed);
		operation = "UPDATE" ;

		try {
			String valueIn = "", formIn = "";
			init();
			String templateApp = config.getString("templateApplication");
			if (templateApp.equalsIgnoreCase("BMC ITSM - Direct")) {
			    valueIn = "1000005507";
			    formIn = "CTM:People";
			} else {
			    valueIn = "102";
			    formIn = "User";
			}
			checkIfExists(formIn, nativeIdentifier);
			final Hashtable allFields = new java.util.Hashtable();
			allFields.put(valueIn, new Value(newPassword));
			// Only on Remedy templates and only when options are given. A Boolean true preExpire
			// writes "Yes" to field 124. Anything else, including the string "true" or a missing
			// key, writes "No".
			if (options != null && isBMCRemedyApp(templateApp)) {
				if (options.containsKey("preExpire")) {
					if (options.get("preExpire").equals(true))
						allFields.put("124", new Value("Yes"));
					else
						allFields.put("124", new Value("No"));
				}
				else
					allFields.put("124", new Value("No"));
			}
			if (!isNullOrEmpty(currentPassword)) {
				// Extracting the User attribute
				Map<String, Object> accMap = read(nativeIdentifier);
				String userName = "";
				// _appType was just set by the read() above.
				if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
				    // loginName
				    userName = (String) accMap.get(Integer.toString(ITSM_REMEDY_LOGIN_ID));
				}
				else {
					// user name
				    userName = (String) accMap.get(Integer.toString(REMEDY_LOGIN_ID));
				}
				// checking for correctness of the current password
				ARServerUser arServer = new ARServerUser();
				arServer.setServer(_serverName);
				String tempPort = config.getString("port");
				// A blank port is skipped here, so no port is set on this check session.
				if (tempPort != null && !tempPort.trim().isEmpty()) {
					_port = Integer.parseInt(tempPort.trim());
					arServer.setPort(_port);
				}

				arServer.setUser(userName);
				arServer.setPassword(currentPassword);

				log.debug(() -> {
					return "Before login";
				});
				try {
				// A wrong current password makes login() throw ARException, handled below as
				// message 623; the finally block logs the check session out in every case.
				arServer.login();
				List status = arServer.getLastStatus();
				if (status != null) {
					int len = status.size();
					for (int i = 0; i < len; i++) {
						StatusInfo statusInfo = (StatusInfo) status.get(i);
						if (statusInfo.getMessageNum() == GUEST_USER) {
							log.debug(() -> {
								return "User name is incorrect, no such user exists";
							});
							throw new ConnectorException("No such user exists");
						}
					}
				}
				} finally {
					arServer.logout();
				}
			}
			// Every key put above is a digit string, so Integer.valueOf cannot fail here.
			final Entry inValues = new Entry();
			for (java.util.Enumeration e = allFields.keys(); e.hasMoreElements();) {
				String strKey = (String) e.nextElement();
				inValues.put(Integer.valueOf(strKey), (Value) allFields.get(strKey));
			}
			log.debug(() -> {
				return "Before setEntry";
			});
			_arServer.setEntry(formIn, nativeIdentifier, inValues, null, 0);
			log.debug(() -> {
				return "After setEntry";
			});
			} catch (ARException e) {
				// errMsg is empty when the exception has no cause; the thrown message then falls
				// back to getMessage.
				String errorMsg = "";
				if (e.getCause() != null) {
					errorMsg = e.getCause().toString();
				}
				final String errMsg = errorMsg;
				log.error(() -> {
					return "Set Password failed with exception " + errMsg;
				}, e);

				// Check for incorrect current password
				List status = e.getLastStatus();
				if (status != null) {
					int len = status.size();
					for (int i = 0; i < len; i++) {
						StatusInfo statusInfo = (StatusInfo) status.get(i);
						if (statusInfo.getMessageNum() == AUTH_FAILURE) {
							log.debug(() -> {
								return "Incorrect current password";
							});
							throw new ConnectorException("Incorrect current password", e);
						}
						if (statusInfo.getMessageNum() == NO_SUCH_USER_EXISTS) {
							throw new ObjectNotFoundException();
						}
					}
				}
				throw new ConnectorException("Set Password failed with exception " + (errMsg.isEmpty() ? e.getMessage() : errMsg), e);
			}
		
		return result;
    }
	
	/**
	 * Applies attribute changes and returns a Result holding the object as read back afterwards.
	 * For ITSM accounts, "Groups" and AC_ items go to handleConnectionRequest and the rest to
	 * updateITSMUser. For other accounts, field 104 items change the group list and each other
	 * item is written alone to the User form. For groups, all items go in one write. ResetPassword
	 * is ignored; as the only item, the method returns null without writing or reading.
	 */
	public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {
		
		Result result = new Result(Result.Status.Committed);
		_appType = config.getString("templateApplication");
		operation = "UPDATE";
		String name;
		Object value = null;
		Item.Operation op = null;
		
		/** Initialize Connection to BMC Remedy ARS Server */
		init();
        	try {
        		if("account".equals(objectType)){
             		String formName = "User";
             		if(_appType.equalsIgnoreCase("BMC ITSM - Direct"))
         				formName  = "CTM:People";
             		checkIfExists(formName, nativeIdentifier);
             		if(items != null){
             			List<String> groupList = new ArrayList<String>();
             			boolean remedySet = false;
             			List<Item> groups=null;
             			boolean itsmGroups=false;
            			 List<Item> updateAttributes = null;
             			if(_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
             				for(Item item :items){
             					// The AC_ prefix test is case-sensitive while "Groups" is matched
             					// ignoring case. addITSMConnection strips three characters from
             					// AC_ names, so AC_1000000076 becomes field 1000000076 on each new
             					// association.
             					if(item.getName().equalsIgnoreCase("Groups") || item.getName().startsWith("AC_")){
             					  	if(groups == null)
             					  		groups = new ArrayList<Item>();
             					  	log.debug(() -> "Request contains Groups");
             					  	groups.add(item);
             					  	itsmGroups = true;
             					}
								else if(item.getName().equalsIgnoreCase("ResetPassword")) {
             						// Ignoring password change request for BMC ITSM - Direct
                  					if (items.size() == 1) {
									    log.debug(() -> "Inside items.size == 1");
									    return null;
                  					}
             					}
                                else {
                                    if(updateAttributes == null)
                                        updateAttributes = new ArrayList<Item>();
                                    updateAttributes.add(item);
                                }
             				}
             				// When both groups and other fields are present, the Result from
             				// updateITSMUser replaces the one from the connection request.
             				if(itsmGroups)
             					result = handleConnectionRequest(nativeIdentifier,groups) ;
                            if(updateAttributes != null)
                                result = updateITSMUser(nativeIdentifier, updateAttributes);

                        }
             			else {
             				for (Item item : items) {
							    name = item.getName();
							    value = item.getValue();
							    op = item.getOperation();
							    if (name.equalsIgnoreCase("ResetPassword")) {
							        // Ignoring the password change request
							        if (items.size() == 1) {
							            log.debug(() -> "Inside items.size == 1");
							            return null;
							        }
							    }
							    // Handling connection lists
							    else if (name.equalsIgnoreCase(Integer.toString(REMEDY_GROUP_LIST))) {
							        // Set items collect into groupList and the whole list is
							        // written each time, while Add and Remove act at once on the
							        // server.
							        switch (op) {
							            case Set:
							                remedySet = true;
							                if (value instanceof List) {
							                    Object groupValues = value;
							                    log.debug(() -> "Multivalued Group Attribute with values :" + groupValues);
							                    groupList.addAll((List<String>) value);
							                } else {
							                    groupList.add(((String) value));
							                }
							                break;
							            case Add:
							                result = addRemedyConnection(nativeIdentifier, item.getValue());
							                break;
							            case Remove:
							                result = removeConnection(nativeIdentifier, item.getValue());
							                break;
							        }
							        // remedySet stays true once a Set item has been seen, so each
							        // later 104 item also rewrites the list from groupList.
							        if (remedySet) {
							            result = setRemedyConnection(nativeIdentifier, groupList);
							        }
							    }
							    // Updating other attributes (non password/connection list)
							    else {
							        log.debug(() -> "Update Remedy user");
							        // Initializing hashtable for field - Values
							        Hashtable<String, Value> formFields = new Hashtable<String, Value>();
							        // The item name must be a numeric field id and the value a
							        // String; otherwise the cast or Integer.valueOf fails and the
							        // catch below reports it.
							        formFields.put(name, new Value((String) item.getValue()));
							        Entry entry = new Entry();
							        String strKey = "";
							        for (Enumeration<?> e = formFields.keys(); e.hasMoreElements();) {
							            strKey = ((String) e.nextElement());
							            entry.put(Integer.valueOf(strKey), formFields.get(strKey));
							        }
							        log.debug(() -> "Before setEntry");
							        _arServer.setEntry("User", nativeIdentifier, entry, null, 0);
							        log.debug(() -> "After setEntry");
							    }
							}
             			}
             		}
	         	} else if ("group".equals(objectType)) {
             		log.debug(() -> "Update Group");
             		String formName = "Group";
             		if(_appType.equalsIgnoreCase("BMC ITSM - Direct"))
             			formName  = "CTM:Support Group";
             		checkIfExists(formName, nativeIdentifier);
             		Hashtable<String, Value> formFields = new Hashtable<String, Value>();
             		for (Item item : items) {
             		    name = item.getName();
             		    value = item.getValue();
             		    // Values go through toString, so non-String values are written as their
             		    // text; a null value fails and is reported by the catch below.
             		    formFields.put(name,new Value(value.toString()));
             		}
             		Entry  entry = new Entry ();
             		String strKey = ""; 
             		for (Enumeration<?> e = formFields.keys(); e.hasMoreElements();) { 
             			strKey = ((String)e.nextElement());
             			entry.put(Integer.valueOf(strKey),formFields.get(strKey));
             		}
             		  
             		log.debug(() -> "Before setEntry");
             		_arServer.setEntry(formName, nativeIdentifier, entry, null, 0);
             		log.debug(() -> "After setEntry");
             	}
                
        	} catch (Exception e) {
        	    // Every failure here, including a missing entry found by checkIfExists, becomes
        	    // ConnectorException, with text preferring the cause's string.
        	    String errorMsg = (e.getCause() == null) ? "" : e.getCause().toString();
        	        if(errorMsg.isEmpty()) errorMsg = e.getMessage();
        	        String logMsg = errorMsg;
        	        log.error(() -> "Update failed with exception "+ logMsg,e);
        	        throw new ConnectorException("Update failed with exception "+ errorMsg,e);
        	}
        	log.debug(() -> "Exiting update");
         	// read() runs outside the try, so its own ObjectNotFoundException or
         	// ConnectorException reaches the caller unchanged, and it starts another init().
         	result.setObject(read(nativeIdentifier));
			return result;
	}

	/**
	 * The update ITSM user method will use the updated attributes and will
	 * update the user in ITSM using AR system
	 * 
	 * @param nativeIdentifier
	 *            the entry id of the user in CTM:People
	 * @param items
	 *            List of Item objects that need to be updated
	 * @return the result of the updated Items call
	 */
	private Result updateITSMUser(String nativeIdentifier, List<Item> items) {
		Result result 				= (Result) null;
		Hashtable formFields 		= null;
		String fieldNames			= "";
		Value value					= null; 
		
		result 						= new Result(Result.Status.Committed);
		
		log.debug(() -> "Update ITSM user");
		try {
			formFields 				= new Hashtable();
			for(Item item:items) {
				fieldNames			= item.getName(); 
				// Only names starting with a digit are written, so names such as Password are
				// dropped; an empty name throws inside the try and marks the Result failed.
				if(Character.isDigit(fieldNames.charAt(0))) {
					value = new Value((String)(item.getValue()));
					formFields.put(item.getName(), value);
				}
			}
			Entry entry = new Entry();
			String	keyField = "";
			for (Enumeration elements = formFields.keys(); elements.hasMoreElements();) {
				// item names are the numeric field ids of the form
				keyField = (String)elements.nextElement();
				entry.put(Integer.valueOf(keyField), (Value) formFields.get(keyField));
			}
			log.debug(() -> "Before setEntry");
			// All collected fields go to CTM:People in one setEntry.
			this._arServer.setEntry("CTM:People", nativeIdentifier, entry, null,0);
		} catch (Exception e) {
			String	msg = "";
			if (null != e.getCause()){
				msg 	= e.getCause().toString();
			}
			if (msg.isEmpty()){
				msg  = e.getMessage();
			}
			String errMsg = msg;
			log.error(() -> "Update ITSM User failed with exception " + errMsg, e);
			// Failures are not thrown: the Result turns Failed and is attached to every item
			// below.
			result.setStatus(Result.Status.Failed);
		}

		updateItemsResult(items, result);
		log.debug(() -> "After setEntry");
		return result;
	}

	/**
	 * Doubles the double quotes of a value placed inside a quoted string
	 * literal of an AR System qualification.
	 */
	private static String escapeQualificationString(String value) {
		// String.valueOf turns null into the text null, whereas quoteQualificationValue returns
		// null itself.
		return String.valueOf(value).replace("\"", "\"\"");
	}

	/**
	 * Attaches the same Result object to every item, so a later status change on it shows on all
	 * of them.
	 */
	private void updateItemsResult(List<Item> items, Result result) {
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			Item item = (Item) iterator.next();
			item.setResult(result);
		}
	}

	/**
	 * Sorts the "Groups" items of an ITSM account update. Remove items are applied at once through
	 * removeConnection, while Add and Set values pool into one list. The last Add or Set item
	 * decides the call: items Add G1 then Set G2 send both G1 and G2 to setITSMConnection, which
	 * then removes every other association. Other names, such as AC_ ones, are not acted on here
	 * but reach the helpers through items.
	 */
	private Result handleConnectionRequest(String nativeIdentifier, List<Item> items) throws com.bmc.arsys.api.ARException {
		Result result = new Result(Result.Status.Committed);

		String name 				= null;
		Object value 				= null;
		Item.Operation op 			= null;
		Item.Operation opCheck		= null;
		List groupList				= null;
		
		if (items != null) {
			groupList = new ArrayList();
			for (Item item : items) {
				name 		= item.getName();
				value 		= item.getValue();
				op 			= item.getOperation();
				if (name.equalsIgnoreCase("Groups")){
					switch (op) {
					case Add:
						opCheck 		= Item.Operation.Add;
						if (value instanceof List<?>) {
							final String msg = "Multivalued Attribute " + name+ " values :" + value;
							log.debug(() -> msg);
							groupList.addAll((List<?>) value);
						}
						else {
							groupList.add(value);
						}
						break;
					case Set:
						opCheck 		= Item.Operation.Set;
						if (value instanceof List<?>) {
							final String msg = "Multivalued Attribute " + name+ " values :" + value;
							log.debug(() -> msg);
							groupList.addAll((List<?>) value);
						}
						else{
							groupList.add(value);
						}
					break;
					case Remove:
						result = removeConnection(nativeIdentifier, item.getValue());
					break;
					default:
						// noop
					}
				} 
			}
			// With no Add or Set item only the removals above happen, and the last Remove result,
			// or the fresh Committed one, is returned.
			if (opCheck != null){
				if (opCheck.equals(Item.Operation.Add)){
					result = addITSMConnection(nativeIdentifier, groupList, items);
				}
				if (opCheck.equals(Item.Operation.Set)){
					result = setITSMConnection(nativeIdentifier, groupList, items);
				}
			}
		}
		return result;
	}

	/**
	 * Makes the user's support group associations match groupList. It reads every existing
	 * association, entry id to group, in pages of 1000, and marks groups not requested for
	 * deletion. It then creates associations for requested groups not present and deletes the
	 * marked ones. Existing A1 G1 and A2 G2 with a request of G2 and G3 add G3 and remove G1. Any
	 * failure triggers rollBackSetITSM and a Failed result, not an exception.
	 */
	private Result setITSMConnection(String nativeIdentifier, List groupList, List<Item> items) throws com.bmc.arsys.api.ARException {
		Result result = new Result(Result.Status.Committed);
		Map connected = new HashMap();
		List toDelete = new ArrayList();
		List listAssociationFormEntries = (List) null;		
		try {
			// The person id is escaped so that a double quote inside it stays within the string
			// literal.
			String tempStr = "('1000000080' = \"" + escapeQualificationString(nativeIdentifier) + "\" ";
			tempStr += ")";
			QualifierInfo qualInfo = _arServer.parseQualification("CTM:Support Group Association", tempStr);

			int[] fieldIds = new int[2];
			fieldIds[0] = com.bmc.arsys.api.Constants.AR_CORE_ENTRY_ID;
			fieldIds[1] = SGP_SUPPORT_GROUP_ID; // Group Name

			OutputInteger nMatches = new OutputInteger();
			boolean flagDelete = true;


			int listAssociationFormEntriesLen 			= 0;

			int init									= 0;
			int max 									= 1000;
			do {
				log.debug(() -> "Before listAssociationFormEntries");
				listAssociationFormEntries = this._arServer.getListEntryObjects("CTM:Support Group Association", qualInfo, init, max, null, fieldIds, true, nMatches);
				init 			   			+= max;
				int initVal = init;
				log.debug(() -> "init - "+initVal);
				String key = "";
				String value = "";
				listAssociationFormEntriesLen = listAssociationFormEntries.size();
				if(listAssociationFormEntriesLen > 0) {
					log.debug(() -> "After if(listAssociationFormEntriesLen > 0)");
					if(listAssociationFormEntries != null) {
						Iterator<Entry> iterator = listAssociationFormEntries.iterator();
						while(iterator.hasNext()){
							Entry priAssociationEntry = iterator.next();
							key = "";
							value = "";
							for(Map.Entry<Integer, Value> fieldIdVal : priAssociationEntry.entrySet() ){
								if(fieldIdVal.getKey() == 1) {
									key = fieldIdVal.getValue().toString();
								}
								if(fieldIdVal.getKey() == SGP_SUPPORT_GROUP_ID) {
									value = fieldIdVal.getValue().toString();
								}
								// The pair is stored once both the entry id and the group have
								// been seen for this entry, whatever order the fields come in.
								if(!(key.equalsIgnoreCase("") || value.equalsIgnoreCase(""))) {
									connected.put(key, value);
								}
							}
						}
					}
				}

			} while (listAssociationFormEntriesLen >= max );

			int groupListLen 							= groupList.size();
			
			// collect the existing connections whose group is not in the requested group list
			for (Iterator<java.util.Map.Entry<String, String>> itCon = connected.entrySet().iterator(); itCon.hasNext();) {
				java.util.Map.Entry<String, String> connEntry = itCon.next();
				flagDelete = true;
				for (int i = 0; i < groupListLen; i++) {
					if (connEntry.getValue().equalsIgnoreCase((String) groupList.get(i))) {
						flagDelete = false;
						break;
					}
				}
				if (flagDelete) {
					toDelete.add(connEntry.getValue());
				}
			}
			
			List toAdd = new ArrayList();
			for (int i=0; i < groupListLen; i++){
				if (!connected.containsValue(groupList.get(i))){
					toAdd.add((String)groupList.get(i));
				}
			}

			// Additions run before removals; removeConnection's Result is not checked, and its
			// failures arrive as ConnectorException and lead to the rollback.
			addITSMConnection(nativeIdentifier, toAdd, items);

			int toDeleteLen = toDelete.size();
			for (int i = 0; i < toDeleteLen; i++) {
				removeConnection(nativeIdentifier, toDelete.get(i));		
			}
		} catch (Exception e) {
			log.error(() -> "ITSM Connection request failed with exception - ", e);
			log.error(() -> "Rollback initaited");
			// The rollback receives the association map as it stood before any change.
			rollBackSetITSM(nativeIdentifier, connected, items);
			result.setStatus(Result.Status.Failed);
		}
		return result;
	}

	/**
	 * Doubles embedded double quotes so the value is read as a single
	 * string literal inside a qualification.
	 */
	private static String quoteQualificationString(String value) {
		return value == null ? null : value.replace("\"", "\"\"");
	}


	/**
	 * Restores the association set captured before a failed set. It lists every current
	 * association of the user and deletes them all. It then recreates one association per
	 * non-empty group in connected, passing items so AC_ fields are applied again. Any failure
	 * here is rethrown as ConnectorException.
	 */
	private void rollBackSetITSM(String nativeIdentifier, Map<String, String> connected, List<Item> items) throws ConnectorException {
		try {
			String strQualification = "('1000000080' = \"" + quoteQualificationString(nativeIdentifier) + "\" )";
			QualifierInfo qualInfo = _arServer.parseQualification("CTM:Support Group Association", strQualification);

			List listAssociationFormEntries = null;
			OutputInteger nMatches = new OutputInteger();
			
			int[] fieldIds = { 1, SGP_SUPPORT_GROUP_ID };
			int init = 0;
			int max = 1000;
			int listAssociationFormEntriesLen = 0;
			// All ids are collected before anything is deleted, so deletions cannot shift the
			// offsets of pages still to be read.
			List<String> associationIDs = new ArrayList<>();
			
			// Fetch the user's support group associations page by page
			do {
				log.debug(() -> "Before listAssociationFormEntries");
				listAssociationFormEntries = _arServer.getListEntryObjects("CTM:Support Group Association", qualInfo, init, max, null,
						fieldIds, true, nMatches);
				init = init + max;
				int initVal = init;
				log.debug(() -> "init - " + initVal);
				listAssociationFormEntriesLen = listAssociationFormEntries.size();
 
				if (listAssociationFormEntriesLen > 0) {
					log.debug(() -> "After if(listAssociationFormEntriesLen > 0)");

					if (listAssociationFormEntries != null) {
						for (Entry priAssociationEntry : (List<Entry>) listAssociationFormEntries) {

							for (Map.Entry fieldIdVal : priAssociationEntry.entrySet()) {
								if ((Integer) fieldIdVal.getKey() == 1) {
									String associationID = ((Value) fieldIdVal.getValue()).toString();
									associationIDs.add(associationID);
								}
							}
						}
					}
				}
			} while (listAssociationFormEntriesLen >= max);

			int associationIDsLen = associationIDs.size();
			for (int i = 0; i < associationIDsLen; i++) {
				String associationID = associationIDs.get(i);
				_arServer.deleteEntry("CTM:Support Group Association", associationID, 0);
			}

			// Restore the previously connected groups
			List groupList = new ArrayList<>();
			for (Map.Entry<String, String> entry : connected.entrySet()) {
				if (!entry.getValue().equalsIgnoreCase("")) {
					groupList.add(entry.getValue());
				}
			}
			// The recreated associations are new entries with new entry ids; only the group values
			// come back.
			addITSMConnection(nativeIdentifier, groupList, items);

		} catch (Exception e) {
			String errorMsg = "";
			if (e.getCause() != null) {
				errorMsg = e.getCause().toString();
			}
			if(errorMsg.isEmpty()) {
				errorMsg = e.getMessage();
			}
			String errMsg = errorMsg; 
			log.error(() -> "Roll back of set connection failed with exception  - " + errMsg, e);
			throw new ConnectorException("Exception occurred :" + errorMsg, e);
		}

	}

	
	/**
	 * Sets the Remedy connection for the user specified  
	 */
	private Result setRemedyConnection(String nativeIdentifier, List groupList) throws ARException {
		
		log.debug(() -> "Inside setRemedyConnection");

		Result result = new Result(Result.Status.Committed);
		String connected = "";
		try {
			int[] ids = { REMEDY_GROUP_LIST };
			Entry entry = null;
			log.debug(() -> "Before getEntry");
			// The current field 104 text is saved first so the catch below can write it back.
			entry = _arServer.getEntry("User", nativeIdentifier, ids);
			log.debug(() -> "After getEntry");

			Value value = null;
			Value compare = null;

			// Remember the current connected groups for a rollback
			for (Map.Entry fieldVal : entry.entrySet()) {
				if ((Integer) fieldVal.getKey() == REMEDY_GROUP_LIST) {
					value = (Value) fieldVal.getValue();
					compare = new Value();
					// An empty Value means no groups, leaving connected as an empty string.
					if (!value.equals(compare)) {
						connected = ((Value) fieldVal.getValue()).toString();
					}
				}
			}			
			
			int[] id = { REMEDY_GROUP_ID };
			List groupIDs = new ArrayList<>();
			String groupID = null;
			List entryList = null;

			entry = null;
			groupList.size();
			// The Group entries for groupList are fetched with field 106 only, and each one's 106
			// value becomes an id in the new list.
			entryList = _arServer.getListEntryObjects("Group", groupList, id);
			for (Iterator entryIterator = entryList.iterator(); entryIterator.hasNext();) {
				Entry listValue = (Entry) entryIterator.next();
				for (Iterator fieldIterator = listValue.entrySet().iterator(); fieldIterator.hasNext();) {
					Map.Entry fieldVal = (Map.Entry) fieldIterator.next();
					if ((Integer) fieldVal.getKey() == REMEDY_GROUP_ID) {
						groupID = ((Value) fieldVal.getValue()).toString();
						break;
					}
				}
				groupIDs.add(groupID);
			}
			
			String gId = groupID;
			log.debug(() -> "The groupIDs are - " + gId);
			StringBuffer groupBuffer = new StringBuffer();
			int groupIDLen = groupIDs.size();
			for (int i = 0; i < groupIDLen; i++) {
				// Every id is followed by the separator, so groups with ids 3 and 7 give 3;7; and
				// an empty list gives an empty string.
				groupBuffer.append((String) groupIDs.get(i)).append(";");
			}

			log.debug(() -> "The groupBuffer is - " + groupBuffer);
			String groupString = new String(groupBuffer);
			

			entry = new Entry();

			entry.put(REMEDY_GROUP_LIST, new Value(groupString));
			log.debug(() -> "Before setEntry");
			_arServer.setEntry("User", nativeIdentifier, entry, null, 0);
			log.debug(() -> "After setEntry");

		} catch (Exception e) {
			// On any failure the saved text is written back and the result marked Failed; an
			// ARException from that restoring write leaves the method instead of a Result.
			log.error(() -> "Set Remedy Connection failed - " + e.getMessage(), e);
			log.error(() -> "Rollback initiated");
			Entry entry = new Entry();
			entry.put(REMEDY_GROUP_LIST, new Value(connected));
			log.debug(() -> "Before setEntry");
			_arServer.setEntry("User", nativeIdentifier, entry, null, 0);
			log.debug(() -> "After setEntry");
			log.error(() -> "Rollback completed");
			result.setStatus(Result.Status.Failed);
		}

		log.debug(() -> "Exiting setRemedyConnection");
		return result;


	}

    /**
     * Removes one or more groups from a user. On the ITSM template it deletes, for each target
     * group, an association matching both the person and the group. On other templates it rewrites
     * field 104 without the ids of the target groups. ARException becomes ConnectorException whose
     * text is the cause's string alone.
     */
    private Result removeConnection(String nativeIdentifier, Object value)
    {
        
        Result result = new Result(Result.Status.Committed);
        Map ops = new HashMap();
        
        if( _appType == null ) {
        	_appType = this.config.getString("templateApplication");
        }
        
        List<String> targetList = new ArrayList<String>();
        
        if( value instanceof List) {
        	targetList.addAll((List)value);
        	
        } else {
        	targetList.add((String)value);
        }
        
        try
        {
        	if(_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
	        	
	        	for(String target:targetList) {	        	  
	        		
	        	  String strQualification = "('" + SGP_PERSON_ID + "' = \"" + quoteQualificationValue(nativeIdentifier) + "\" and '" + 
	        			  SGP_SUPPORT_GROUP_ID + "' = \"" + quoteQualificationValue(target) + "\")";
	        	  final String strQual = strQualification;
	        	  log.debug(() -> { return "strQualification - " + strQual; }); 	        	  
	        	  QualifierInfo qualInfo = _arServer.parseQualification("CTM:Support Group Association", strQualification);        		  
	        	  OutputInteger nMatches = new OutputInteger();
	        	  int[] fields = {SGP_SUPPORT_GROUP_ID, 1};
	        	  log.debug(() ->{ return "Before listGroupFormEntries"; });
	        	  // At most one association is fetched per target, so each target deletes at most
	        	  // one entry per call.
	        	  List<Entry> results = _arServer.getListEntryObjects("CTM:Support Group Association", qualInfo, 0, 1, null, fields, true, nMatches);
	        	  	        	  
	        	  //loop through result entry and delete the entry
	        	  List listValues = new ArrayList();
	        	  String sgpID = "";
	        	  if(results.size() > 0) {
		        	  for(Entry listValue:results) {
		        		  if(listValue != null) {		        			
		        			  Iterator fieldIdList = listValue.entrySet().iterator();
		        			  while (fieldIdList.hasNext()) {
		        				  Map.Entry fieldIdVal = (Map.Entry)fieldIdList.next();
		        				  
		        				  if(((Integer)fieldIdVal.getKey()) == 1) {
		        					  Value fieldValue = (Value)fieldIdVal.getValue();		        					  
		        					  sgpID = fieldValue.toString();
		        					  final String id = sgpID;
			        	        	  log.debug(() -> { return "sgaID - " + id; }); 
		        					  break;
		        				  }	        					  
		        			  }
		        		  }
		        	  }	        		
	        	  }
	        	  // A target with no matching association is skipped without error.
	        	  if(!sgpID.equalsIgnoreCase("")) {	
	        		  //delete
	        		  log.debug(() ->{ return "Before deleteEntry"; });
	        		  _arServer.deleteEntry("CTM:Support Group Association", sgpID, 0);
	        		  log.debug(() ->{ return "After deleteEntry"; });
	        	  }
		          
	        	}	        	  	         
        	
        	} else {
        	            
            	// field 104 holds the user's group list
            	int[] fields = {REMEDY_GROUP_LIST};
            	String[] groupList = null;
            	log.debug(() ->{ return "Before getEntry"; }); 
            	Entry userEntry = _arServer.getEntry("User", nativeIdentifier, fields);
            	log.debug(() ->{ return "After getEntry"; });
                
        		Value valGroupList = null;
        		Value nullVal = null;
        		Iterator entries = userEntry.entrySet().iterator();
        		while (entries.hasNext()) {
        			Map.Entry thisEntry = (Map.Entry) entries.next();
            		if (((Integer)thisEntry.getKey()).intValue() == REMEDY_GROUP_LIST) {
            			valGroupList = (Value)thisEntry.getValue();
            			nullVal = new Value();
            			if(!valGroupList.equals(nullVal)) {           			
            				groupList = ((Value)thisEntry.getValue()).toString().split(";");
            			}
          		            		
            		}
        		}
            
        		//collect the user's non-empty group ids
        		List<String> compareList = new ArrayList<String>();
        		if(groupList != null) {
        			for(int i = 0; i < groupList.length; i++) {
        				if(!groupList[i].equalsIgnoreCase("")){
        					compareList.add(groupList[i]);
        				}
        			}
        		}
        	
        		final List<String> userGroupList = compareList;
        		log.debug(() -> { return "groupList of User - " + userGroupList; }); 
        		int[] fields1 = {REMEDY_GROUP_ID};
        		String groupID = "";
        		List<Entry> results =  null;
        		List groupIds = new ArrayList();
        		log.debug(() ->{ return "Before getEntry"; });
        		results = _arServer.getListEntryObjects("Group", targetList, fields1);        	
            
        		// field 106 of each group entry holds its group id
        		for(Entry groupEntry:results) {        		
	        		Iterator fieldIdList = groupEntry.entrySet().iterator();
	        		while (fieldIdList.hasNext()) {
	        			  Map.Entry fieldIdVal = (Map.Entry)fieldIdList.next();
	        			  if(((Integer)fieldIdVal.getKey()) == REMEDY_GROUP_ID) {
	        				  Value fieldValue = (Value)fieldIdVal.getValue();
	  		            
	        				  groupID = fieldValue.toString();
	        				  break;
	        			  }
        			}
	        		groupIds.add(groupID);
        		}
        	
        		final List<String> id = groupIds;        	
    			log.debug(() -> { return "groupID - " + id; });
    			// removeAll drops every occurrence. With field 104 holding 3;7;9; and a target
    			// whose id is 7, the user is left with 3;9;, and removing the last group writes an
    			// empty string.
    			compareList.removeAll(groupIds);            
            	StringBuffer grpStr = new StringBuffer();
                 
            	for (int i=0,len=compareList.size(); i<len; i++) {
	                  grpStr.append(compareList.get(i)).append(";");
            	}
            
            	String groupIDs = new String(grpStr);              
            	Entry entry = new Entry();
            	entry.put(REMEDY_GROUP_LIST, new Value(groupIDs));                
            
            	log.debug(() ->{ return "Before setEntry"; });
            	_arServer.setEntry("User", nativeIdentifier, entry, null, 0);
            	log.debug(() ->{ return "After setEntry"; });
        	}
        }
        catch (ARException e)
        {
            String errMsg = e.getCause() != null ? e.getCause().toString() : "";
            log.error(() -> { return "removeConnection failed with exception - " + errMsg; }, e);
            throw new ConnectorException("removeConnection failed with exception " + errMsg, e);
        }
                
        return result;
    }
	/**
	 * Join point descriptors for ConnectorTracingAspect: the first two describe the executions of
	 * addITSMConnection and addRemedyConnection, the numbered ones after them the log-message
	 * lambdas inside those methods, and the last the class's static initialization.
	 */
	private static JoinPoint.StaticPart ajc$tjp_31;
	private static JoinPoint.StaticPart ajc$tjp_32;
	private static JoinPoint.StaticPart ajc$tjp_155;
	private static JoinPoint.StaticPart ajc$tjp_156;
	private static JoinPoint.StaticPart ajc$tjp_157;
	private static JoinPoint.StaticPart ajc$tjp_158;
	private static JoinPoint.StaticPart ajc$tjp_159;
	private static JoinPoint.StaticPart ajc$tjp_160;
	private static JoinPoint.StaticPart ajc$tjp_161;
	private static JoinPoint.StaticPart ajc$tjp_162;
	private static JoinPoint.StaticPart ajc$tjp_163;
	private static JoinPoint.StaticPart ajc$tjp_164;
	private static JoinPoint.StaticPart ajc$tjp_165;
	private static JoinPoint.StaticPart ajc$staticInitJoinPoint;
	/**
	 * Single aspect instance for this class, created in the static block and returned by
	 * localAspectOf.
	 */
	private static transient connector.common.logging.ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

	static {
		// The descriptors must exist before the aspect is created and handed the
		// static-initialization join point, so ajc$preClinit runs first.
		ajc$preClinit();
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = connector.common.logging.ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.RemedyITSMConnector");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$staticInitJoinPoint);
	}

	public static connector.common.logging.ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	/**
	 * Fills the descriptors from a Factory bound to this class; each makeSJP pairs a method
	 * signature with a source position.
	 */
	private static void ajc$preClinit() {
		Factory factory = new Factory("RemedyITSMConnector.java", RemedyITSMConnector.class);
		ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addITSMConnection", "eldevan.connector.RemedyITSMConnector", "java.lang.String:java.util.List:java.util.List", "nativeIdentifier:groupList:items", "", "eldevan.Result"), 2379);
		ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addRemedyConnection", "eldevan.connector.RemedyITSMConnector", "java.lang.String:java.lang.Object", "nativeIdentifier:item", "", "eldevan.Result"), 2511);
		ajc$tjp_155 = lambda(factory, "addITSMConnection", 155, "", "", 2439);
		ajc$tjp_156 = lambda(factory, "addITSMConnection", 156, "java.lang.String", "sgpID", 2455);
		ajc$tjp_157 = lambda(factory, "addITSMConnection", 157, "java.lang.String", "errMsg", 2478);
		ajc$tjp_158 = lambda(factory, "addRemedyConnection", 158, "", "", 2528);
		ajc$tjp_159 = lambda(factory, "addRemedyConnection", 159, "", "", 2542);
		ajc$tjp_160 = lambda(factory, "addRemedyConnection", 160, "java.util.List", "groupList", 2579);
		ajc$tjp_161 = lambda(factory, "addRemedyConnection", 161, "java.lang.Object", "item", 2602);
		ajc$tjp_162 = lambda(factory, "addRemedyConnection", 162, "java.util.List", "groupList", 2643);
		ajc$tjp_163 = lambda(factory, "addRemedyConnection", 163, "", "", 2669);
		ajc$tjp_164 = lambda(factory, "addRemedyConnection", 164, "", "", 2682);
		ajc$tjp_165 = lambda(factory, "addRemedyConnection", 165, "java.lang.String", "errMsg", 2703);
		ajc$staticInitJoinPoint = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.RemedyITSMConnector"), 0);
	}

	/** The join point of a log-message lambda (private static synthetic) of the named method. */
	private static JoinPoint.StaticPart lambda(Factory factory, String method, int n, String types, String names, int line) {
		return factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$" + method + "$" + n, "eldevan.connector.RemedyITSMConnector", types, names, "", "java.lang.Object"), line);
	}

	/**
	 * Method which is called for ITSM settings.
	 */
	private Result addITSMConnection(String nativeIdentifier, List groupList, List<Item> items) {
		// Creates one association per group in groupList, with the user's id in 1000000080 and the
		// group in 1000000079. Items named neither "Groups" nor starting with a digit add extra
		// fields to every association, after losing their first three characters, the length of
		// "CTM". The body reports entry, exit and exceptions to the tracing aspect. A failed
		// create throws ConnectorException, and associations made earlier in the loop stay.
		Object[] arguments = new Object[3];
		arguments[0] = nativeIdentifier;
		arguments[1] = groupList;
		arguments[2] = items;
		JoinPoint jp = Factory.makeJP(ajc$tjp_31, this, this, arguments);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
			Result result = new Result(Result.Status.Committed);
			int groupListLen = 0;
			int i = 0;
			String name = "";
			Hashtable formFields = null;
			Entry entry = null;
			String fieldId = null;
			formFields = new Hashtable();
			for (Iterator iter = items.iterator(); iter.hasNext();) {
				Item item = (Item) iter.next();
				name = item.getName();
				possiblyValid: {
					if (name.equalsIgnoreCase("Groups"))
						break possiblyValid;
					if (Character.isDigit(name.charAt(0)))
						break possiblyValid;
					fieldId = name.substring("CTM".length());
					formFields.put(fieldId, new Value((String) item.getValue()));
				}
			}

			// The person id is put once and shared by every association created below.
			formFields.put(Integer.toString(SGP_PERSON_ID), new Value(
					nativeIdentifier));
			groupListLen = groupList.size();
			for (i = 0; i < groupListLen; i++) {
				// Only the group field changes from one association to the next; put overwrites
				// the previous group under the same key.
				formFields.put(Integer.toString(SGP_SUPPORT_GROUP_ID), new Value(
						(String) groupList.get(i)));
				entry = new Entry();
				Enumeration keys = formFields.keys();

				String strKey = "";
				while (keys.hasMoreElements()) {
					strKey = (String) keys.nextElement();
					entry.put(Integer.valueOf(strKey),
							(Value) formFields.get(strKey));
				}
				final String sgpID;
				try {
					// Each log message is built inside its own traced block, so building the
					// message also appears in the trace.
					log.debug(() -> {
						JoinPoint logJp = Factory.makeJP(ajc$tjp_155, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
							String retVal = "Before createEntry";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
							return retVal;
						} catch (Throwable t) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
							throw t;
						}
					});

					sgpID = _arServer.createEntry(
							"CTM:Support Group Association", entry);

					log.debug(() -> {
						JoinPoint logJp = Factory.makeJP(ajc$tjp_156, null, null, sgpID);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
							String retVal = (new StringBuilder(
									"After createEntry.  The SupportGroupID is - ")
									.append(sgpID)).toString();
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
							return retVal;
						} catch (Throwable t) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
							throw t;
						}
					});
				} catch (ARException aex) {
					// The error text is the cause's string only, and empty when there is no cause.
					String errorMsg = "";
					if (aex.getCause() != null) {
						errorMsg = aex.getCause().toString();
					}

					final String errMsg = errorMsg;
					log.error(() -> {
						JoinPoint logJp = Factory.makeJP(ajc$tjp_157, null, null, errMsg);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
							String retVal = (new StringBuilder(
									"addITSMConnection failed with exception - "))
									.append(errMsg).toString();
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
							return retVal;
						} catch (Throwable t) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
							throw t;
						}
					}, aex);
					throw new ConnectorException((new StringBuilder(
							"addITSMConnection failed with exception -"))
							.append(errorMsg).toString(), aex);
				}
				formFields.remove(Integer.valueOf(SGP_SUPPORT_GROUP_ID));
			}

			Result result1 = result;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, result);
			return result1;
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, t);
			throw t;
		}
	}

	/**
	 * Method to Provision Remedy connection related data
	 */
	private Result addRemedyConnection(String nativeIdentifier, Object item) {
		// Adds groups to a User entry. It reads field 104 and keeps its non-empty ids. It then
		// appends field 106 of each Group entry looked up for item, which is one value or a list.
		// Finally it writes the list back with a separator after every id, so 3;7; plus a group
		// whose id is 9 becomes 3;7;9;. Server errors become ConnectorException, and the body is
		// traced like addITSMConnection.
		JoinPoint jp = Factory.makeJP(ajc$tjp_32, this, this, nativeIdentifier, item);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

			Result result = new Result(Result.Status.Committed);

			Map caMap = new HashMap();

			try {
				int fldIds[] = { REMEDY_GROUP_LIST };
				String tearray[] = null;
				List nar = null;
				Value oldValue = null;
				log.debug(() -> {
					JoinPoint logJp = Factory.makeJP(ajc$tjp_158, null, null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
						String retVal = "Before getEntry";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
						return retVal;
					} catch (Throwable t) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
						throw t;
					}
				});
				Entry e = _arServer.getEntry("User", nativeIdentifier, fldIds);
				log.debug(() -> {
					JoinPoint logJp = Factory.makeJP(ajc$tjp_159, null, null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
						String retVal = "After getEntry";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
						return retVal;
					} catch (Throwable t) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
						throw t;
					}
				});
				Set set = e.entrySet();
				for (Iterator iter = set.iterator(); iter.hasNext();) {
					java.util.Map.Entry element = (java.util.Map.Entry) iter
							.next();
					if (((Integer) element.getKey()).intValue() == REMEDY_GROUP_LIST) {
						oldValue = (Value) element.getValue();
						Value newValue = new Value();
						// An empty Value means the user has no groups yet, so the list starts
						// empty.
						if (!oldValue.equals(newValue))
							tearray = ((Value) element.getValue()).toString()
									.split(";");
					}
				}

				List groupList = new ArrayList();
				if (tearray != null) {
					for (int n = 0; n < tearray.length; n++)
						if (!tearray[n].equalsIgnoreCase("")) {
							groupList.add(tearray[n]);
						}

				}

				log.debug(() -> {
					JoinPoint logJp = Factory.makeJP(ajc$tjp_160, null, null, groupList);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
						String retVal = (new StringBuilder("groupList - "))
								.append(groupList).toString();
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
						return retVal;
					} catch (Throwable t) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
						throw t;
					}
				});

				int genId[] = { REMEDY_GROUP_ID };
				List<String> itemList;
				String groupID = "";

				List gl = new ArrayList();
				if (item instanceof List) {
					log.debug(() -> {
						JoinPoint logJp = Factory.makeJP(ajc$tjp_161, null, null, item);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
							String retVal = (new StringBuilder(
									"Multivalued Group Attribute with values :"))
									.append(item).toString();
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
							return retVal;
						} catch (Throwable t) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
							throw t;
						}
					});
					itemList = (List) item;
				} else {
					itemList = new ArrayList();
					itemList.add((String) item);
				}

				// Only field 106 is requested, the id that goes into the user's list.
				nar = _arServer.getListEntryObjects("Group", itemList, genId);

				// One group ID per returned entry; keeps the previous ID if field 106 is absent
				for (Iterator entryIterator = nar.iterator(); entryIterator.hasNext(); gl
						.add(groupID)) {
					e = (Entry) entryIterator.next();
					set = e.entrySet();
					for (Iterator fieldIterator = set.iterator(); fieldIterator
							.hasNext();) {
						java.util.Map.Entry fieldVal = (java.util.Map.Entry) fieldIterator.next();
						if (((Integer) fieldVal.getKey()).intValue() == REMEDY_GROUP_ID) {
							groupID = ((Value) fieldVal.getValue()).toString();
							break;
						}
					}
				}

				groupList.addAll(gl);
				log.debug(() -> {
					JoinPoint logJp = Factory.makeJP(ajc$tjp_162, null, null, groupList);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
						String retVal = (new StringBuilder("groupList - "))
								.append(groupList).toString();
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
						return retVal;
					} catch (Throwable t) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
						throw t;
					}
				});
				StringBuffer strgrpunq = new StringBuffer();
				int i = 0;
				for (int n = groupList.size(); i < n; i++) {
					strgrpunq.append(groupList.get(i)).append(";");
				}

				String strgrpunq1 = new String(strgrpunq);
				e = new Entry();
				// The new Entry carries field 104 alone, so no other field of the user is touched.
				e.put(Integer.valueOf(REMEDY_GROUP_LIST), new Value(strgrpunq1));
				log.debug(() -> {
					JoinPoint logJp = Factory.makeJP(ajc$tjp_163, null, null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
						String retVal = "Before setEntry";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
						return retVal;
					} catch (Throwable t) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
						throw t;
					}
				});
				_arServer.setEntry("User", nativeIdentifier, e, null, 0);
				log.debug(() -> {
					JoinPoint logJp = Factory.makeJP(ajc$tjp_164, null, null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
						String retVal = "After setEntry";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
						return retVal;
					} catch (Throwable t) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
						throw t;
					}
				});

			} catch (ARException aex) {
				String errorMsg = "";
				if (aex.getCause() != null) {
					errorMsg = aex.getCause().toString();
				}
				final String errMsg = errorMsg;
				log.error(() -> {
					JoinPoint logJp = Factory.makeJP(ajc$tjp_165, null, null, errMsg);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJp);
						String retVal = (new StringBuilder(
								"addRemedyConnection failed with exception - "))
								.append(errMsg).toString();
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJp, retVal);
						return retVal;
					} catch (Throwable t) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJp, t);
						throw t;
					}
				}, aex);
				throw new ConnectorException(
						(new StringBuilder(
								"addRemedyConnection failed with exception -"))
								.append(errorMsg).toString(), aex);
			}
			Result result1 = result;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, result);
			return result1;
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, t);
			throw t;
		}
	}

    /**
     * Deletes an account or group. ITSM accounts are first checked and have status "5" written
     * before the entry is removed. User entries and groups of both templates are deleted directly.
     * Message 302 becomes ObjectNotFoundException and other server errors ConnectorException.
     */
    public Result delete(String nativeIdentifier, Map<String, Object> options)
    throws ConnectorException, ObjectNotFoundException
    {
        Result result = new Result(Result.Status.Committed);
        operation = "DELETE";
        String formName = "";
        // init() runs outside the try, so its login errors reach the caller without passing
        // through the 302 check.
        init();
        try 
        {
        	_appType = this.config.getString("templateApplication");
        	if ("account".equals(this.objectType))
        	{
        		if(_appType.equalsIgnoreCase("BMC ITSM - Direct"))
        		{
        			formName="CTM:People";
            		this.checkIfExists(formName, nativeIdentifier);
            		
            		// update field 7 to "5" before the entry is removed
            		Hashtable<String, Value> newData = new Hashtable<String, Value>();
        		
            		newData.put(Integer.toString(STATUS), new Value("5"));
        		
            		Entry userEntry = new Entry();
            		String k = null;
            		for (Enumeration<String> e = newData.keys() ; e.hasMoreElements() ;) 
            		{
            				k = e.nextElement();
            				userEntry.put(Integer.valueOf(k), newData.get(k));
            		}
            		
            		log.debug(() -> "Before setEntry");           	
            		this._arServer.setEntry("CTM:People", nativeIdentifier, userEntry, null, 0);
            		log.debug(() -> "After setEntry");

        		}
        		else
        		{
        			formName="User";
        		}
        		
        		log.debug(() -> "Before deleteEntry");           	
        		this._arServer.deleteEntry(formName, nativeIdentifier, 0);
        		log.debug(() -> "After deleteEntry");
        		
        	}
        	else if("group".equals(this.objectType))
        	{
        		if(_appType.equalsIgnoreCase("BMC ITSM - Direct"))
        		{
        			formName="CTM:Support Group";
        	    
        		}
        		else
        		{
        			formName="Group";
        		}

        		log.debug(() -> "Before deleteEntry");           	
        		this._arServer.deleteEntry(formName, nativeIdentifier, 0);
        		log.debug(() -> "After deleteEntry");
        	}
        }
        catch (com.bmc.arsys.api.ARException e) 
        {
            String msg = "";
            if (e.getCause() != null) {
          	    msg = e.getCause().toString();
            }
            String errMsg = msg;
            log.error(() -> "ARException - " + errMsg, e);
 	
          
            List<StatusInfo> info = e.getLastStatus();
            if (info != null)
            {
            	for (int i = 0, n = info.size(); i < n; i++) 
            	{   
            		// message 302: the entry does not exist
            		if((info.get(i).getMessageNum()==NO_SUCH_USER_EXISTS))
            		{
            				log.error(() -> "No such user exists");
            				throw new ObjectNotFoundException();
            	        
            		}
                
            	}
            }
            
            throw new ConnectorException("Delete failed with exception " + msg, e);
          
            
        }
      
        
        return result;
    }
    
    /**
     * Checks a user's password by logging the shared session in as that user, then loads the
     * account through read(). Message 59 gives ConnectorException and message 623
     * AuthenticationFailedException. On Remedy templates a force-change flag of "Yes" gives
     * ExpiredPasswordException. Because operation is "AUTHENTICATE", a disabled account makes
     * read() fail with "Disabled Account"; on the ITSM template that includes every status other
     * than enabled.
     */
    public Map<String, Object> authenticate(String identity, String password) 
    throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
    	operation = "AUTHENTICATE";
        init();
       
        Map<String, Object> account = null;
        try 
        {
        	log.debug(() -> "Before logout");            	
        	// The admin session from init() is logged out, and the same ARServerUser is reused for
        	// the user's login.
        	this._arServer.logout();
        	log.debug(() -> "After logout");
            
            this._arServer.setServer(this._serverName);
            
            String portStr = this.config.getString("port");
            if (portStr != null) {
                portStr = portStr.trim().isEmpty() ? null : portStr.trim();
            }
            if (portStr != null) 
            {
            	this._port = Integer.parseInt(portStr);
            	this._arServer.setPort(this._port);
            }
            this._arServer.setUser(identity);
            this._arServer.setPassword(password);
            
            log.debug(() -> "Before login");            	
            this._arServer.login();

            List<StatusInfo> info = this._arServer.getLastStatus();
            if (info != null)
            {
            	for (int i = 0, n = info.size(); i < n; i++) 
            	{ 
            		// message 59: unknown user name
            		if((info.get(i).getMessageNum()==GUEST_USER))
            		{
            				log.debug(() -> "User name is incorrect, no such user exists");
            				throw new ConnectorException("No such user exists");
            	        
            		}              
            	}
            }
            

            // read() begins with init(), which logs this session back in as the admin, so the
            // account is read with admin rights and the session stays on the admin afterwards.
            account = read(identity);
            
            if(isBMCRemedyApp(_appType))
            {
            	// field 124 holds the force-password-change flag
            	if(account.containsKey("124"))
            	{
            		// getAccount has already turned a stored "0" into "Yes", so a stored "0" is
            		// what raises the expired-password exception.
            		String password_force_change = (String)account.get("124");
            		if (!isNullOrEmpty(password_force_change))
            		{
            			if(password_force_change.equalsIgnoreCase("Yes"))
            			{
            				log.debug(() -> "Change password on next login");
            				throw new ExpiredPasswordException(identity);

				
            			}
            		}
            	}
            }
            if(_appType.equalsIgnoreCase("BMC ITSM - Direct"))
           	 identity = (String) account.get(Integer.toString(ITSM_REMEDY_LOGIN_ID));
           else
           	 identity = (String) account.get(Integer.toString(REMEDY_LOGIN_ID));
           	
            
        } 
        catch (com.bmc.arsys.api.ARException e) 
        {
        	// Only server errors from the login steps arrive here, since read() converts its own;
        	// any with message 623 count as wrong credentials.
        	log.error(() -> "Authentication failed with exception - " + e.getMessage()+ e);
        	
        	List<StatusInfo> failInfo = e.getLastStatus();
        	if (failInfo != null) {
        		for (StatusInfo failStatus : failInfo) {
        			if (failStatus.getMessageNum() == AUTH_FAILURE) {
        				throw new AuthenticationFailedException("Authentication failed with exception - " + e.getMessage());
        			}
        		}
        	}
        	throw new ConnectorException("Authentication failed with exception - " + e.getMessage(),e);
        }
    
        return account;
    }
    
   
    /**
     * Creates the entry through createAccount or createGroup and returns it read back with read().
     * For an account, read first tries the new entry id as a login name and then as the entry id.
     * init() runs first outside the try, and failures while creating become ConnectorException.
     */
    @Override
    public Result create(String nativeIdentifier, List<Item> items)
    		throws ConnectorException, ObjectAlreadyExistsException 
    {
        	
    	Result result = new Result(Result.Status.Committed);
    	operation = "CREATE";
    
    	String objectId ="";
    	init();
    
    	_appType = this.config.getString("templateApplication");
    	try { 
    		
                    if("account".equals(this.objectType)) 
                    {

				objectId = createAccount(nativeIdentifier,items);

			}else if("group".equals(this.objectType)) 
			{
				objectId = createGroup(nativeIdentifier, items);
			}

                }

                catch(Exception e)
                {
                	log.error(() -> "Create failed with ARException - "+e.getMessage(),e);
                	throw new ConnectorException("Create failed with ARException :"+e.getMessage(),e);
                }
    /*
     * creating the return map
    */            
      
    
    result.setObject(this.read(objectId));
    return result;
  }
    
	/**
	 * Builds the new person or user from items whose names are numeric field ids, with exceptions.
	 * Field 104 and "Groups" values are collected and connected after creation. On Remedy
	 * templates field 124 is written only when "Yes", and "Password" goes to field 102. Other
	 * non-numeric names are dropped. Field 2 is set to the admin name, and the new entry id is
	 * returned.
	 */
	private String createAccount(String identity, List<Item> attrs) throws ARException, Exception {
		String tempVal = "";
		Hashtable<String,Value> joinAttrs = new Hashtable<String,Value>();
		String formName = "";
		if(_appType.equalsIgnoreCase("BMC ITSM - Direct")) formName = "CTM:People";
		else formName = "User";
		boolean updateItsmGroup = false;
		String assignmentAvailability = ""; 
		List<String> groups = new ArrayList<String>();
		for(Item attr : attrs) { 
			tempVal = attr.getName();
			if(Character.isDigit(tempVal.charAt(0))) {
				if(tempVal.equalsIgnoreCase(Integer.toString(REMEDY_GROUP_LIST))) { 
					if ( attr.getValue() instanceof List )
					{
						log.debug( () -> 
						{
							return "Remedy : Multivalued Group Attribute";
						} );
						Iterator iterator = ((List)attr.getValue()).iterator();
						while ( iterator.hasNext() )
						{
							String group = (String)iterator.next();
							groups.add(group);							
						}
						
					}
					else {
						groups.add((String)attr.getValue());
					}
				}
				else if(_appType.equalsIgnoreCase("BMC ITSM - Direct") && tempVal.equalsIgnoreCase(Integer.toString(ASSIGNMENT_AVAILABILITY))) {
					assignmentAvailability = attr.getValue().toString();
				}
				else if(isBMCRemedyApp(_appType) && tempVal.equalsIgnoreCase("124")) {
					if(attr.getValue().toString().equalsIgnoreCase("Yes")) {
						joinAttrs.put(tempVal, new Value((String) attr.getValue()));
					}
				}
				else if(_appType.equalsIgnoreCase("BMC ITSM - Direct") && tempVal.equalsIgnoreCase(Integer.toString(SUPPORT_STAFF))) {
					// Support staff is created as "No" whatever is requested. A "Yes" request is
					// applied by the follow-up setEntry below, after the group associations exist,
					// together with the held-back assignment availability.
					if(attr.getValue().toString().equalsIgnoreCase("Yes")) {
						joinAttrs.put(tempVal, new Value("No"));
						updateItsmGroup = true;
					}
					else {
						joinAttrs.put(tempVal, new Value("No"));
					}
				}
				else {
					joinAttrs.put(tempVal, new Value((String) attr.getValue()));										
				}
			}
			else if(tempVal.equalsIgnoreCase("Groups")) {
				if ( attr.getValue() instanceof List )
				{
					log.debug( () -> 
					{
						return "ITSM : Multivalued Group Attribute";
					} );
					Iterator iterator = ((List)attr.getValue()).iterator();
					while ( iterator.hasNext() )
					{
						String group = (String)iterator.next();
						groups.add(group);
					}
					
				}
				else {
					groups.add((String)attr.getValue());
				}
			}
			else {
				if(isBMCRemedyApp(_appType)) {
					if("Password".equalsIgnoreCase(tempVal)) joinAttrs.put("102", new Value((String)attr.getValue()));
				}
			}
		}
		String identityId = "";
		joinAttrs.put("2", new Value(this._admin));
		Entry entry = new Entry();
		Enumeration e = joinAttrs.keys();
		String key = "";	
		
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			entry.put(Integer.valueOf(key), joinAttrs.get(key));
		}
		log.debug( () -> 
		{
			return "Before createEntry";
		} );
		identityId = _arServer.createEntry(formName, entry);
		
		final String identityIdSave = identityId; 
		log.debug( () -> 
		{
			return "After createEntry.  EntryID - " + identityIdSave;
		} );
		
		// On Remedy templates each non-empty group goes through addRemedyConnection in turn. On
		// other templates all groups go to addITSMConnection in one call, and only when the first
		// group is non-empty.
		if(isBMCRemedyApp(_appType)) { //set more than only one groups
			if(!groups.isEmpty()) {
				int groupListLen = groups.size();
				for( int i = 0; i < groupListLen; i++ ) { //set more than 1 group for remedy app
					if(!groups.get(i).equalsIgnoreCase("")) addRemedyConnection(identityId, groups.get(i));
				}
			}	
		}else{
			if(!groups.isEmpty() && !groups.get(0).equalsIgnoreCase("")) {
				addITSMConnection(identityId, groups, attrs);
			}
		}
		// For example, 1000000025 = Yes and 1000000346 = Yes create the person with 1000000025 =
		// No, then set 1000000346 = Yes and 1000000025 = 0 in one write.
		if(updateItsmGroup) {
			log.debug( () -> 
			{
				return "Update ITSM user";
			} );
			joinAttrs.clear();
			joinAttrs.put(Integer.toString(ASSIGNMENT_AVAILABILITY), new Value(assignmentAvailability));
			joinAttrs.put(Integer.toString(SUPPORT_STAFF), new Value( "0"));
			e = joinAttrs.keys();
			key = "";	
			// The same Entry object is cleared and refilled, so the creation fields are not sent
			// again.
			entry.clear();
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				entry.put(Integer.valueOf(key), joinAttrs.get(key));
			}
			log.debug( () -> 
			{
				return "Before setEntry";
			} );
			_arServer.setEntry("CTM:People", identityId, entry, null, 0);
			log.debug( () -> 
			{
				return "After setEntry";
			} );
		}
		return identityId;
	}
	
	/**
	 * Every item becomes a field, so names must be numeric field ids and values Strings; otherwise
	 * Integer.valueOf or the cast fails and create() reports it. Field 2 is set to the admin name,
	 * and the new entry id is returned.
	 */
	private String createGroup(String identity, List<Item> attrs) throws ARException, Exception {
		String tempVal = "";
		Hashtable<String,Value> joinAttrs = new Hashtable<String,Value>();
		String formName = "";
		if(_appType.equalsIgnoreCase("BMC ITSM - Direct")) formName = "CTM:Support Group";
		else formName = "Group";
		Iterator iterator = attrs.iterator();
		while ( iterator.hasNext() )
		{
			Item attr = (Item) iterator.next();
			tempVal = attr.getName();
			joinAttrs.put(tempVal, new Value((String) attr.getValue()));
		}
		String groupId = "";
		joinAttrs.put("2", new Value(this._admin));
		Entry entry = new Entry();
		Enumeration e = joinAttrs.keys();
		String key = "";	
		
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			entry.put(Integer.valueOf(key), joinAttrs.get(key));
		}
		log.debug( () -> 
		{
			return "Before createEntry";
		} );
		groupId = _arServer.createEntry(formName, entry);
		
		final String groupIdSave = groupId;
		log.debug( () -> 
		{
			return "After createEntry.  EntryID - " + groupIdSave;
		} );
		
		return groupId;
	}
	
	/**
	 * True only for the two Remedy template names, ignoring case; the ITSM name and any other
	 * value give false.
	 */
	private boolean isBMCRemedyApp(String appType) {
		boolean rarSel = false;
		if(appType.equalsIgnoreCase("BMC Remedy - Direct") || appType.equalsIgnoreCase("BMC Remedy")) rarSel = true;
		return rarSel;
	}
}
