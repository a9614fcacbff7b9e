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

public class RemedyITSMConnector extends AbstractConnector
{
    private ARServerUser _arServer;
	private String _serverName;
	private String _admin;
	private String _password;
	private int _pageSize;
	private int _port;

	//flags for using the account and group qualifier
	private boolean useAccIDBasedQualifier;
	private boolean useGrpIDBasedQualifier;

	//the custom account and group qualifiers
	private String customAccQualifier;
	private String customGrpQualifier;

	private String _appType;
	private int _id;
	private String _form;
	private Filter _filter;
	private QualifierInfo _qualInfo;

	private List<Entry> _listPriFormEntries;
	private List<QuerySourceValues> _querySourceValues;
	private OutputInteger _nMatches;

	private String _strQualification;
	private int [] _ids;
	private int _cnt;
	String endId;
	long end;

	/**
	 * The logger starts as null.
	 */
	private static ConnectorLogger log = null;

	Iterator<Map<String,Object>> it;
	boolean _first;

	private Map<String,Map<String,Object>> _accounts;
	private Map<String,Map<String,Object>> _groups;

	/*
	 constants
	 */

	private static final String ITSM_APP = "BMC ITSM - Direct";
	private static final String REMEDY_APP = "BMC Remedy - Direct";
	private static final String BMC_REMEDY_APP = "BMC Remedy";

	private static final String ITSM_PEOPLE = "CTM:People";
	private static final String ITSM_GROUP = "CTM:Support Group";
	private static final String ITSM_SGP_ASSOCIATION = "CTM:Support Group Association";

	private static final String REMEDY_USER = "User";
	private static final String REMEDY_GROUP = "Group";

	private static final String ITSM_GROUPS = "Groups";

	/*
	 *   error codes
	 */
	private static final int GUEST_USER = 59;
	private static final int AUTH_FAILURE = 623;

	/*
		fields for BMC_People and corresponding Remedy User
	 */
	private static final String VENDOR_GROUP = "1000003745";
	/**
	 * Here "0" means vendor and "1" means not a vendor. ON_CALL, SUPPORT_STAFF, VIP and
	 * UNRESTRICTED_ACCESS also use "0" for yes.
	 */
	private static final String VENDOR = "0";
	private static final String NOT_VENDOR = "1";

	private static final String ON_CALL_GROUP = "1000000902";
	private static final String ON_CALL = "0";
	private static final String NOT_ON_CALL = "1";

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
	 * The login id field differs between the two form sets: 4 for ITSM and 101 for Remedy.
	 */
	private static final int ITSM_REMEDY_LOGIN_ID = 4;
	private static final int REMEDY_LOGIN_ID = 101;
	private static final int STATUS = 7;

	/*
		ITSM status for user/group i.e. BMC_People/SupportGroup
	 */

	private static final String ATTR_VAL_ITSM_ENABLED = "Enabled";
	private static final String ATTR_VAL_ITSM_PROPOSED = "Proposed";
	private static final String ATTR_VAL_ITSM_OFFLINE = "Offine";
	private static final String ATTR_VAL_ITSM_OBSOLETE = "Obsolete";
	private static final String ATTR_VAL_ITSM_ARCHIVE = "Archive";
	private static final String ATTR_VAL_ITSM_DELETE = "Delete";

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
	 * ITSM_DISABLED shares "3" with ITSM_OBSOLETE, and ITSM_DELETE is "5", which none of the ITSM
	 * status constants above uses.
	 */
	private static final String ITSM_DISABLED = "3";
	private static final String REMEDY_DISABLED = "1";
	private static final String ITSM_DELETE = "5";

	private static final int REMEDY_GROUP_LIST = 104;
	private static final int REMEDY_GROUP_ID = 106;

	/**
	 * ACCOUNT_ID, SGP_ID and GROUP_ID all hold 1, so a change to one does not carry over to the
	 * others.
	 */
	private static final int ACCOUNT_ID = 1;
	private static final int SGP_PERSON_ID = 1000000080;
	private static final int SGP_SUPPORT_GROUP_ID = 1000000079;
	private static final int SGP_ID = 1;

	/**
	 * These password field ids are Strings, unlike the int field ids. REMEDY_PASSWORD and
	 * TEMPLATE_ATTR_PASSWORD_INTERNAL_NAME are both "102", so changing one alone makes them
	 * disagree.
	 */
	private static final String ITSM_PASSWORD = "1000005507";
	private static final String REMEDY_PASSWORD = "102";
	private static final String FORCE_PASSWORD_CHANGE_ON_NEXT_LOGIN = "124";
	/**
	 * The force-password-change flag has a numeric form ("0"/"1") and a word form ("No"/"Yes").
	 */
	private static final String FORCE_PASSWORD_CHANGE_ZERO = "0";
	private static final String FORCE_PASSWORD_CHANGE_YES = "Yes";
	private static final String FORCE_PASSWORD_CHANGE_NO = "No";
	private static final String FORCE_PASSWORD_CHANGE_ONE = "1";
	private static final String ADMIN = "2";

	/**
	 * This constant is separate from the _pageSize field, and neither one sets the other.
	 */
	private static final int PAGE_SIZE = 500;
	private static final int LICENSE_TYPE = 109;
	private static final String LICENSE_TYPE_READ = "0";
	private static final String LICENSE_TYPE_FIXED = "1";
	private static final String LICENSE_TYPE_FLOATING = "2";

	private static final int CLIENT_SENSITIVITY = 1000000027;
	private static final String CLIENT_SENSITIVITY_SENSITIVE = "0";
	private static final String CLIENT_SENSITIVITY_STANDARD = "1";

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

	private static final int FULL_TEXT_LICENSE_TYPE = 110;
	private static final String FULL_TEXT_LICENSE_TYPE_NONE = "0";
	private static final String FULL_TEXT_LICENSE_TYPE_FIXED = "1";
	private static final String FULL_TEXT_LICENSE_TYPE_FLOATING = "2";

	private static final int SUPPORT_STAFF = 1000000025;
	private static final String SUPPORT_STAFF_YES = "0";
	private static final String SUPPORT_STAFF_NO = "1";

	private static final int ASSIGNMENT_AVAILABILITY = 1000000346;

	private static final int UNRESTRICTED_ACCESS = 1000003975;
	private static final String UNRESTRICTED_ACCESS_YES = "0";

	private static final int VIP = 1000000026;
	private static final String VIP_YES = "0";
	private static final String VIP_NO = "1";

	private static final String GROUP_SEPARATOR = ";";

	private static final String TEMPLATE_ATTR_PASSWORD_DISPLAY_NAME = "Password";

	private static final String TEMPLATE_ATTR_PASSWORD_INTERNAL_NAME = "102";

	//names of the attributes that configure the qualifiers
    private static final String USE_ID_BASED_QUALIFIER_ACC = "useAccIDBasedQualifier";
    private static final String USE_ID_BASED_QUALIFIER_GRP = "useGrpIDBasedQualifier";
    private static final String CUSTOM_ACC_QUALIFIER = "customAccountQualifier";
    private static final String CUSTOM_GRP_QUALIFIER = "customGroupQualifier";

    private String operation;
}
