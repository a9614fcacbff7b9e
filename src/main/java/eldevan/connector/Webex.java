package eldevan.connector;

import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;

/**
 * Connector class for Webex.com
 */
public class Webex extends AbstractConnector {

	private String siteName;
	private String xmlURL;
	private String siteID;
	private String partnerID;
	private String webExID;
	private String password;
	private String xmlServerURL;
	/**
	 * Set by IterateNextPage and kept between calls, so a stopped iteration can hand back the same
	 * cursor.
	 */
	private Iterator<Map<String, Object>> it;
	private URL urlXMLServer;
	private URLConnection urlConnectionXMLServer;
	private Filter _filter;
	private static ConnectorLogger log = ConnectorLogger.getLogger(Webex.class);
	private PrintWriter out;
	private BufferedReader in;
	private int numAccounts;
	private boolean stopIteration;

	private Map<String, String> actAttrMapping;

	public static final String ATTR_WEBEXID = "WebexID";
	public static final String ATTR_FIRSTNAME = "FirstName";
	public static final String ATTR_LASTNAME = "LastName";
	public static final String ATTR_EMAIL = "Email";
	public static final String ATTR_REGISTRATIONDATE = "RegistrationDate";
	public static final String ATTR_ACTIVE = "Active";
	public static final String ATTR_TIMEZONEID = "TimezoneID";
	public static final String ATTR_COMPANY = "Company";
	public static final String ATTR_DESCRIPTION = "Description";
	public static final String ATTR_CATEGORY_ID = "CategoryID";
	public static final String ATTR_ADDR_TYPE = "AddressType";
	public static final String ATTR_COUNTRY = "Country";
	public static final String ATTR_PHONE = "Phone";
	public static final String ATTR_MOBILE_PHONE = "MobilePhone";
	public static final String ATTR_FAX = "Fax";
	public static final String ATTR_PAGER = "Pager";

	public static final String ATTR_PERSONAL_URL = "PersonalURL";
	public static final String ATTR_EXPIRATION_DATE = "ExpirationDate";
	public static final String ATTR_PS_ANNOUNCEMENT = "Prod/ServiceAnnouncement";
	public static final String ATTR_TRAINING_INFO = "TrainingInfo";
	public static final String ATTR_ELECTRONIC_INFO = "ElectronicInfo";
	public static final String ATTR_PROMOS = "Promos";
	public static final String ATTR_PRESS_RELEASE = "PressRelease";
	public static final String ATTR_USER_EMAIL = "UserEmail";
	public static final String ATTR_USER_PHONE = "UserPhone";
	public static final String ATTR_MAIL_INFO = "MailInfo";
	public static final String ATTR_TIME_ZONE = "TimeZone";
	public static final String ATTR_TIME_ZONE_DST = "TimeZoneWithDST";
	public static final String ATTR_SERVICE  = "Service";
	public static final String ATTR_HOST = "Host";
	public static final String ATTR_TELE_CONF_CALL_OUT = "TelephoneConferenceCallOut";
	public static final String ATTR_TELE_CONF_CALL_OUT_INTL = "TelephoneConferenceCallOutInternational";
	public static final String ATTR_TELE_CONF_CALL_IN = "TelephoneConferenceCallIn";
	public static final String ATTR_TELE_CONF_TOLL_FREE_CALL_IN = "TelephoneConferenceTollFreeCallIn";
	public static final String ATTR_SITE_ADMIN = "SiteAdmin";
	public static final String ATTR_VOIP = "VOIP";
	public static final String ATTR_SITE_ADMIN_VIEW_ONLY = "SiteAdminwithViewOnly";
	public static final String ATTR_LAB_ADMIN = "LabAdmin";
	public static final String ATTR_OTHER_TELECONF = "OtherTeleConferencing";
	public static final String ATTR_TELE_CONF_CALLIN_INTL = "TeleConferenceCallInInternational";
	public static final String ATTR_ATTENDEE_ONLY = "AttendeeOnly";
	public static final String ATTR_RECORDING_EDITOR = "RecordingEditor";
	public static final String ATTR_MEETING_ASSIST = "MeetingAssist";
	public static final String ATTR_MEETING_TYPE = "MeetingType";
	public static final String ATTR_LOCKED = "Locked";
	
	public static final String ATTR_TITLE = "title";
	public static final String ATTR_LANGUAGE = "language";
	public static final String ATTR_LOCALE = "locale";
	public static final String ATTR_LANGUAGE_ID = "languageID";
	public static final String ATTR_VISIT_COUNT = "visitCount";
	public static final String ATTR_USER_ID = "userId";
	public static final String ATTR_PASSWORD_EXPIRES = "passwordExpires";
	public static final String ATTR_PASSWORD_DAY_LEFT = "passwordDaysLeft";
	public static final String ATTR_PROD_CODE_PREFIX = "ProductCodePrefix";
	/**
	 * This has the same value as ATTR_ACTIVE, so a map keyed by these names cannot hold a group
	 * flag and an account flag as separate entries.
	 */
	public static final String ATTR_GRP_ACTIVE = "Active";
	public static final String ATTR_GRP_DISPLAY = "DisplayName";
	public static final String ATTR_PRI_TOLL_CALL_IN_NO = "PrimaryTollCallInNumber";
	public static final String ATTR_PRI_TOLL_FREE_CALL_IN_NO = "PrimaryTollFreeCallInNumber";
	public static final String ATTR_GROUP_NAME = "GroupName";
	public static final String ATTR_MEETING_TYPE_ID = "MeetingTypeID";
	public static final String ATTR_SERVICE_TYPE = "ServiceType";
	
	
	private static String FIRST_NAME = "firstName";
	private static String LAST_NAME = "lastName";
	private static String CATEGORY_ID = "categoryId";
	private static String EMAIL = "email";
	private static String ACTIVE = "active";
	private static String TIMEZONE_ID = "timeZoneID";
	private static String DESCRIPTION = "description";
	private static String COMPANY = "company";
	private static String WEBEXID = "webExId";
	private static String PERSONAL_URL = "personalUrl";
	private static String EXPIRATION_DATE = "expirationDate";
	private static String TIME_ZONE = "timeZone";
	private static String TIME_ZONE_WITH_DST = "timeZoneWithDST";
	private static String SERVICE = "service";
	private static String REGISTRATION_DATE = "registrationDate";

	private static String USE = "use:";

	private static String MEETING_TYPE = "MeetingType";	

	private Map<String, Map<String, Object>> accounts;
	private Map<String, Map<String, Object>> groups;

	/**
	 * Returns the shared iterator field, so every caller sees the same cursor. Only an "account"
	 * object type gets a fresh iterator here; any other type gets whatever the field already held,
	 * which is null if nothing has set it.
	 */
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
		try {
			// Once iteration is stopped, the current page is returned as it is
			if(stopIteration) {
				// This runs on every call made after iteration stops, so numAccounts stays at 1
				// however often the method is called.
				numAccounts = 1 ;
				return this.it;
			}
			// The constant goes first so a null objectType is just a non-match rather than a
			// NullPointerException. Each call starts again from the first value of the map, not
			// from where the last iterator stopped.
			if("account".equals(this.objectType)){
				this.it = this.getObjectsMap().values().iterator();
			}
		} catch (Exception e) {
			// Any failure, checked or not, is logged with the object type and then rethrown
			// wrapped in ConnectorException, so callers only need to handle that one type.
			log.error(() -> "Aggregation failed for " + objectType + ".", e);

			throw new ConnectorException(e);
		}
		return this.it;
	}

	/**
	 * Sets the connection settings to empty, non-null strings so later string operations cannot
	 * hit null. The iterator, the streams and the stop flag are left as they are.
	 */
	public void init() {

		siteName			= new String();
		xmlURL				= new String();
		siteID				= new String();
		partnerID			= new String();
		webExID				= new String();
		password 			= new String();
		xmlServerURL 		= new String();
		this.siteName = new String();
	}

}
