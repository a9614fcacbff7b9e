package branobex.connector;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.sap.SAPJCODestinationProvider;
import branobex.connector.sap.sapdirect.service.ISAPDirectExceptionHandlerService;
import branobex.object.Partition;
import branobex.object.ResourceObject;

public class SAPInternalConnector extends AbstractConnector {
    /**
     * UNKNOWN is declared first, so it has ordinal 0. A field of this type is still null, not
     * UNKNOWN, until it is assigned.
     */
    enum ObjectType {
        UNKNOWN,
        ACCOUNT,
        PROFILE,
        ROLE
    }

    /**
     * As with ObjectType, UNKNOWN has ordinal 0, but an unassigned _operationType field is null.
     */
    enum OperationTypes {
        UNKNOWN,
        TESTCONFIGURATION,
        ITERATEOBJECT,
        GETOBJECT
    }
    private static Log log = LogFactory.getLog(SAPInternalConnector.class);

    /**
     * AttributeMapper shared with SAPConnector.
     */
    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = SAPConnector.ATTRIBUTE_MAPPER;

    public Partition _partition;

    public boolean _enabled;
    public boolean _isDeltaAggregation;
    public boolean _isDeltaEnable;
    public boolean _isAuthReq;
    public String _authUser;
    public String _authPasswd;
    public String _descriptionLanguage;
    public boolean _isCUASystem;
    public boolean _skipLicenseData;
    public boolean _isEntityExisting;
    public boolean _skipInactiveRoles;
    public boolean _validLicence;
    public String _aggrDate;
    public String _aggrTime;
    public String _prodPasswordValue;
    public boolean _isCUASetEmpty;

    public String tableForAuthorizations;

    /**
     * Number of milliseconds to wait between retries.
     */
    private long retryInterval;

    /**
     * Number of retries.
     */
    private int retryCount;

    private int currentRetryCount;

    private String serverDateTS; //Timestamp of the server date

    /**
     * Whether authorization objects are split into partitions.
     */
    public boolean splitAuthObjects;

    public boolean _selfService;

    /**
     * Maximum number of values in one "in" clause of a query.
     */
    private int queryInClauseRange;

    /**
     * Character limit used when splitting authorization objects into partitions.
     */
    private int charLimitToSplitAuthObjects;

    private DateFormat dateFormatter;

    /**
     * Date formatter for the target system.
     */
    private DateFormat serverDateFormatter;

    /**
     * Date formatter for formatting time
     */
    private DateFormat serverTimeFormatter;

    /**
     * Eight digits with no separators: four-digit year, two-digit month, two-digit day. The field
     * is not final, so reassigning it changes the pattern for every instance.
     */
    private static String licenseDateFormatString = "yyyyMMdd";

    private SimpleDateFormat df;

    /**
     * DateFormat object is not thread safe hence a separate
     * instance is kept for license dates.
     */
    private DateFormat licenseDateFormat;

    private DateFormat dateFormatterTS;

    /**
     * Static, so one ResourceObject is shared by every connector instance and thread; a write from
     * one aggregation is visible to all others.
     */
    public static ResourceObject _object = null;

    public static final String DELIMITER = "#";

    public static final String USERTYP = "USERTYP";
    public static final String TUTYPA = "TUTYPA";
    public static final String UTYPLONGTEXT = "UTYPLONGTEXT";
    public static final String UTYPTEXT = "UTYPTEXT";
    public static final String TUTYP = "TUTYP";
    private static final String UCLASSSYS = "UCLASSSYS";
    private static final String UCLASS = "UCLASS";
    private static final String UCLASSX = "UCLASSX";

    private static final String LIC_TYPE = "LIC_TYPE";
    private static final String RCVSYSTEM = "RCVSYSTEM";
    /**
     * The Java escape yields one backslash character; code that uses it as a regular expression
     * must escape it again.
     */
    private static final String DELIMITER_FOR_CUA_SYSTEM = "\\";

    private static final String FROM_DATE = "FROM_DAT";
    private static final String TO_DATE = "TO_DAT";
    private static final String AGR_NAME = "AGR_NAME";
    private static final String END_DATE_NOT_PRESENT = "noEndDate";
    private static final String START_DATE_NOT_PRESENT = "noStartDate";

    private static final String ACTIVITYGROUPS = "ACTIVITYGROUPS";

    private static final String ASSIGNMENT_TYPE = "ORG_FLAG";
    private static final String SUBSYSTEM = "SUBSYSTEM";
    private static final String X = "X";

    private static final String ADDLICENSE = "S";
    private static final String SETLICENSE = "R";

    private static final String ERROR_CODE_NO_AUTHORITY = "341";
    private static final String MSG_NO_AUTHORITY = "RFC_NO_AUTHORITY";

    private static final int AUTH_ERROR_CODE = 103;
    private static final int SERVER_DOWN_ERROR_CODE = 102;

    private HashMap<String , String> _licenseMap = null;

    /**
     * Static, so every connector instance in the JVM uses the same destination provider; replacing
     * it affects all of them.
     */
    protected static SAPJCODestinationProvider _provider;

    //this holds the different type of schema objects
    private ObjectType _currentObjectType;

    private static String ROLE_OBJECT = "role";
    private static String PROFILE_OBJECT = "profile";
    private static String DEPRECATED_GROUP_OBJECT = "group";

    List<String> licenseList  = null;

    //Type of the operation currently running
    OperationTypes _operationType;

    List<String> roleWithoutAuthorizationList = null;

    //Attribute names excluded from tracing
    static List<String> excludeFromTraceList = new ArrayList<String>() {{
        // Double-brace initialization builds an anonymous ArrayList subclass; the list is static
        // and mutable, so any later add or remove changes tracing for every instance.
        add("PWDSALTEDHASH");
        add("BCODE");
        add("PASSCODE");
    }};

    Map<String, SAPAuthObject> mapOfOrganizationFields = null;

    private ISAPDirectExceptionHandlerService sapDirectExceptionHandlerService;

    private ISAPDirectExceptionHandlerService.ExceptionOperationTypes _currOpType;

    private static final String DCPFM_SUBSTITUTE_FOR_SPACE = "*";
    private static final String DCPFM_DISPLAY_VALUE_FOR_SPACE = "1.234.567,89";

    /**
     * property for allowing user to enter various role attributes for provisioning
     */
    private Map<String, List<String>> supportedProvisioningAttrMap;
    /**
     * flag to maintain support for connector pointing to SAP onCloud and onPremise
     */
    public boolean skipWhenSAPOnCloud;

    /**
     * The value is stored unchecked, so zero or negative intervals are kept as given.
     */
    public void setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Returns null until serverDateTS has been assigned.
     */
    public String getServerDateTS() {
        return serverDateTS;
    }

    /**
     * The value is stored unchecked; zero or negative values are kept as given and are not clamped
     * to a minimum.
     */
    public void setQueryInClauseRange(int queryInClauseRange) {
        this.queryInClauseRange = queryInClauseRange;
    }

    public int getQueryInClauseRange() {
        return queryInClauseRange;
    }
}
