package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import connector.common.Util;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.sap.BAPIProcessor;
import branobex.connector.sap.saphr.service.ISAPHRExceptionHandlerService;
import branobex.connector.sap.saphr.serviceimpl.SAPHRExceptionHandlerService;
import branobex.object.Application;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;
import com.sap.conn.jco.JCoException;
import java.text.ParseException;
import java.util.Base64;
import java.util.Iterator;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.time.StopWatch;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoTable;
import java.util.StringTokenizer;
import java.util.Calendar;
import com.sap.conn.jco.JCoParameterField;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import java.util.Collection;
import java.util.TreeSet;
import java.util.Arrays;
import java.io.UnsupportedEncodingException;
import org.mozilla.universalchardet.UniversalDetector;


/**
 * Connector for SAP HR built on SAPInternalConnector. Nearly all of its state lives in mutable
 * instance fields that the inner Employee and SAPHRIterator classes read and write directly, so
 * one instance serves one operation at a time; it is not built for concurrent use.
 */
public class SAPHRInternalConnector extends SAPInternalConnector {

    /**
     * Chooses how getSupervisor and getDeltaIds find managers. initializeManagerRelationshipModel
     * sets it by exact match on the schema setting "SS", "OOSP" or "CUSTOMRULE", and an empty
     * setting selects SS.
     */
    enum ManagerRelationshipModel {
		SS, OOSP, CUSTOMRULE;
	}

    private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);
    /**
     * Compact yyyyMMdd form, used for every query literal against SAP tables, for the offset dates
     * and for Employee action dates. Because the digits run from year to day, comparing two such
     * strings as text gives the same order as comparing the dates.
     */
    private final DateFormat _dateFormatter = new SimpleDateFormat("yyyyMMdd");;
    /**
     * Dashed yyyy-MM-dd form, used for the GET_DATA BAPI date, for the dates returned by the
     * filter BAPI and for every date written into attributes and JSON; getFormattedDate converts
     * from the compact form to this one.
     */
    private final DateFormat _serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * True when the schema's identity attribute is "Central Person ID". getObject,
     * getIteratorPartitions and each SAPHRIterator constructor reset it, and it switches the ID
     * lookup, the query options, the duplicate handling and the JSON output into central person
     * mode.
     */
    boolean isNativeIdentityCP = false;

    /**
     * Shared mapper from SAP field names to display names. resolveDisplayName,
     * getPersonalInformation and initializeAttrMapperDisName all read it.
     */
    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = new SAPHRConnector.HRAttributeMapper();
    private static final String RESULT_HEADER = "DATA";
    private static final String ACTION_CODE_TABLE = "T529T";
    private static final String ACTION_REASON_TABLE = "T530T";
    private static final String USER_ACTIONS_INFO_TABLE = "PA0000";
    private static final String USER_PERSONAL_INFO_TABLE = "PA0002";
    private static final String USER_ORG_INFO_TABLE = "PA0001";
    private static final String USER_COMM_INFO_TABLE = "PA0105";
    private static final String USER_ADDRESS_INFO_TABLE = "PA0006";
    private static final String CONFIG_CLIENT_NUMBER = "clientNumber";
    private static final String ACTIONS_TYPE_NAME = "MNTXT";
    private static final String ACTION_TYPE_REASON = "MASSG";
    private static final String ACTION_TYPE_REASON_NAME = "MGTXT";
    private static final String ACTION_TYPE = "MASSN";
    private static final String EMPTY_STRING = "";
    private static final String HRP1001_HR_DATA_TABLE = "HRP1001";
    private static final String OBJECT_TYPE_PERSON = "OTYPE = 'P'";
    private static final String SUB_TYPE_HAS_EMPLOYEE_CONTRACT = "SUBTY = 'A209'";
    
    /**
     * Set to true by initializeTerminationOffset for an offset of -1 or any positive offset;
     * nothing in this class sets it back to false. checkForOffset, skipEmployee and
     * getAggregationIds read it to decide whether inactive, retired and withdrawn employees are
     * read at all.
     */
    public boolean _getAllTerminatedFlag = false;
    /**
     * Set by initializeOffset for -1 or a positive future offset. Together with getAllFutureHires
     * (set only for -1) it decides whether future hires are queried and kept.
     */
    public boolean getFutureHiresWithinTheOffset = false;
    public boolean getAllFutureHires = false;

    /**
     * Raw schema setting behind managerRelationshipModel. getSupervisorByCustomModel compares it
     * again before it fills the rule context.
     */
    private String _managerRelationshipModel;
    /**
     * Connection used by most queries. getObject creates it only while it is null,
     * initializeAllAttributes fills it when it is empty, and handleSapHrOperations replaces it
     * with a fresh connection on each provisioning call.
     */
    protected JCoDestination _destination = null;

    /**
     * Set by iterateObjects when the options carry a partition; nothing in this class resets it.
     * It makes getObjectIds decode the partition's IDs, and it makes getNextObject fetch each
     * account by native identity through getObject.
     */
    private boolean _isPartitionAggregation = false;
    /**
     * Set by getObject on the first lookup made outside delta and partition aggregation, and never
     * cleared. While it is set, IDs that cannot be found raise ObjectNotFoundException instead of
     * returning null.
     */
    private boolean _isSingleGet = false;
    /**
     * Last parent organization found during the OOSP supervisor search. getSupervisorByOOSPModel
     * clears it before each lookup.
     */
    public String _parentOrg = null;

    /**
     * Supervisor ID by position ID, and (on the next field) supervisor JSON by position ID. The
     * SAPHRIterator constructor creates both unless disableSupervisorCache is set, and
     * generateAuditSummary clears them and sets them to null. While they are null, supervisor
     * lookups query SAP for every employee.
     */
    private HashMap<String,String> _supervisorCache;
    private HashMap<String,String> _supervisorJSONDataCache;
    /**
     * Termination offset after modifyTermOffset: "0" when terminated employees are excluded, "-1"
     * when they are included without a value, otherwise the configured text.
     */
    public String _terminationOffset = null;
    public boolean _includeTerminate = false;
    public String _futureOffset = null;
    public String _infotype0000 = null;
    public String _lastAggregationDate = null;
    /**
     * Name of the custom BAPI that replaces the per-status PA0000 reads when it is set; it also
     * disables the delta branch in getObjectIds.
     */
    public String _aggregationFilterBapi;
    /**
     * Name of the custom BAPI called after an account is built to add attributes. It must return
     * the ADDITIONAL_ATTRIBUTE_LIST table that readAdditionalAttributesFromTable reads.
     */
    public String _additionalAttrBAPI;

    /**
     * One processor is reused for both custom BAPIs. Each call first loads its input with
     * createInputForBAPI and then runs executeBAPI, so the two calls must not interleave.
     */
    private BAPIProcessor _bapiProcessorObject;
    private List<String> _mandatoryListForFilterBAPI;
    private  List<String> _mandatoryListForAddAttrBAPI;
    /**
     * Substrings of exception messages that let buildAccountObject go on after a failure; it is
     * filled from the exceptionsToIgnore attribute.
     */
    private List<String> _listOfExceptionsToIgnore;
    private String _applicationName;
    /**
     * SAP server date with the server's time of day copied in by initializeServerDate. It is the
     * base for the offsets, the intervals and every "today" condition, and it must be set before
     * Employee objects are created or date conditions are built.
     */
    private Date _serverDate;
    /**
     * yyyyMMdd lower bound for terminated employees and upper bound for future hires. They stay
     * null unless a positive offset was given; initializeTerminationOffset and initializeOffset
     * derive them from _serverDate.
     */
    private String _dateForRangeTermination = null;
    private String _dateForRangeFutureHiring = null;

	/**
	 * Public map that this class never fills or reads.
	 */
	public HashMap<String,String> _employmentStatusMap ;

	/**
	 * SAP column name to attribute name, filled by initializeAttributeMap. fillAttribute,
	 * getCompanyData and getOrgData_InternalData use it to name the values they store.
	 */
	public HashMap<String,String> _tableColumnAttributeMap ;

    /**
     * Passed as "state" to every run of the custom manager rule, so the rule can keep data between
     * the employees of one connector instance.
     */
    public HashMap<String,Object> _ruleState = new HashMap();
    /**
     * Action code to action text, and action code to a map of reason code to reason text.
     * populateActionMaps fills both on first use, and the JSON and CSV action builders look names
     * up in them.
     */
    private HashMap<String, String> _actionCodeActionTextMap;
    private HashMap<String, Object> _actionCodesActionReasonMap;
    /**
     * Server date in yyyy-MM-dd form; it is the DATE parameter of BAPI_EMPLOYEE_GETDATA for
     * employees who are not future hires.
     */
    private String _dateForAggregationBapi = null;
    private String _clientNumber = null;
    /**
     * Action codes taken from the actionToSupport CSV; they decide which MASSN values the action
     * queries ask for.
     */
    private List<String> _supportedActionList;


    /**
     * Null until initializeManagerRelationshipModel runs. getSupervisor switches on it, and a
     * switch on a null enum throws NullPointerException, so that initialization has to come before
     * any supervisor lookup.
     */
    ManagerRelationshipModel managerRelationshipModel = null;
    public static final String MANAGER_RELATIONSHIP_MODEL = "managerRelationshipModel";
    private static final String MANAGER_RELATIONSHIP_SS_MODEL = "SS";
    private static final String MANAGER_RELATIONSHIP_OOSP_MODEL = "OOSP";
    private static final String MANAGER_RELATIONSHIP_CUSTOM_MODEL = "CUSTOMRULE";
    private static final String ACTIONS_TO_SUPPORT = "actionToSupport";
    private static final String RELATED_OBJECT_ID = "SOBID";
    private static final String OBJECT_TYPE_POSITION = " OTYPE = 'S' ";
    private static final String OBJECT_TYPE_ORG_UNIT = " OTYPE = 'O' ";
    private static final String PLAN_VERSION_CURRENT = " PLVAR = '01' ";
    private static final String PLAN_SIGN_UP = " RSIGN = 'A' ";
    private static final String PLAN_SIGN_DOWN = " RSIGN = 'B' ";
    private static final String PLANING_STATUS = " ISTAT = '1' ";
    private static final String OBJECT_RELAT_HOLDER = " RELAT = '008' ";
    private static final String OBJECT_RELAT_MANAGES = " RELAT = '012' ";
    private static final String OBJECT_RELAT_BELONGS_TO = " RELAT = '003' ";
    private static final String OBJECT_RELAT_REPORTS_TO = " RELAT = '002' ";
    private static final String RELATED_OBJ_TYPE_PERS = " SCLAS = 'P' ";
    private static final String RELATED_OBJ_TYPE_ORG = " SCLAS = 'O' ";
    private static final String OBJECT_ID = "OBJID";
    private static final String CHANGED_ON_DATE = "AEDTM";
    private static final String PERSONID_EXT = "PERSONID_EXT";
    private static final String NOT_AUTHORIZED = "NOT_AUTHORIZED";
    /**
     * Each disable flag turns off one data block in employeeDetails or fillAttribute: personal,
     * organization, communication, address or company data.
     */
    private boolean _isdisablePersData = false;
    private boolean _isdisableOrgData = false;
    private boolean _isdisableCommData = false;
    private boolean _isdisableAddrsData = false;
    private boolean _isdisableCmpnyData = false;
    /**
     * Set while partitions are computed. It makes getColumnValues collect personnel numbers into
     * _employeeIds instead of building Employee objects, and it makes the central person path
     * return central person IDs.
     */
    public boolean _isGetPartitionIds = false;
    /**
     * When set, getDeltaIds drops delta IDs whose latest status is terminated unless they were
     * also rehired in the window. A termination offset of -1 turns it off.
     */
    public boolean _skipTerminatedEmployeesInDelta = false;

    /**
     * Collects JSON fragments written by populateSupervisorForFutureData during one supervisor
     * lookup. employeeDetails copies them into the effective-dates JSON and then sets the field
     * back to null.
     */
    public StringBuilder _supervisorsInJSONFormat = null;
    /**
     * JCo function handles created once by initializeAllBapiHandles and reused for every employee.
     * Import parameters are overwritten before each execution, so values from the previous
     * employee remain until they are replaced.
     */
    public JCoFunction _get_data_function = null;
    public JCoFunction _get_addrs_function = null;
    public JCoFunction _get_perns_data_getlist_function = null;
    public JCoFunction _get_perns_data_getdetail_function = null;
    public JCoFunction _get_comm_detail = null;
    public JCoFunction _read_table = null;
    public JCoFunction _get_cmpny_detail = null;

    /**
     * Default TIMEINTERVALLOW and TIMEINTERVALHIGH values for the address, personal list and
     * communication BAPIs; setIntervals replaces them for future hires.
     */
    public Date _intervalLow = null;
    public Date _intervalHigh = null;
    /**
     * Validation messages collected by validateAttribute and checkForSearchAdditionalField;
     * checkForError throws them all together as one ConnectorException.
     */
    public Set<String> _errorSet = null;
  
    /**
     * Display names resolved once from ATTRIBUTE_MAPPER. employeeDetails uses them both to ask
     * whether the schema defines an attribute and as the keys under which values are stored.
     */
    public String _displayNameForSupervisor = null;
    private String _displayNameForPosition = null;
    private String _dispNameStat2Current = null;
    private String _dispNameStat2Next = null;
    private String _stat2NextStartDate = null;
    private String _attrEffectiveDates = null;
    private String _actionType400 = null;
    private String _actionType0000JSON = null;
    public String _sapHRManagerRule = null;
    private String _orgTxt = null;
    private String _personExternalId = null;
    private String _orgUnit = null;
    private String _jobTxt = null;
    private String _jobId = null;
    private String _posTxt = null;
    private String _posId = null;

    private String _attrSupervisor = null;
    private String _attrLastName = null;

    /**
     * True when checkForOldApp finds an aggregation end date but neither a future offset nor a
     * last aggregation date. It makes upgrade derive and save offsets.
     */
    private boolean _oldApp = false;
    /**
     * Becomes true after PA0709 answers NOT_AUTHORIZED, and from then on employeeDetails stops
     * asking for the external person ID.
     */
    boolean skipPersonExternalIdAPICall;
    /**
     * Personnel numbers without an external ID, collected only when debug logging is on and logged
     * by generateAuditSummary.
     */
    List<String> empIdsWithoutExternalId;
    List<String> cpIdsWithoutExternalId = new ArrayList<String>();
    /**
     * Hold the "SPRSL = '...'" and "MANDT = '...'" conditions built by initializeOptionValues for
     * the action table queries.
     */
    private StringBuilder _sprsl = null;
    private StringBuilder _mandt = null;
    /**
     * Attribute values that upgrade writes back through saveConnectorState for old applications.
     */
    private Map<String,Object> _attributeToAddMap = null;

    public static final String COMMUNICATION_CONFIG = "commConfig";

    /**
     * Communication subtype to communication type name. getCommData uses the name whenever a row's
     * subtype is in this map, and updateCommunicationMap lets the commConfig attribute rename the
     * entries seeded here but not add new subtypes.
     */
    private Map<String,String> COMMUNICATION_MAP = new HashMap<String,String>();

    /**
     * Exception handler service for SAP HR errors
     */
    private ISAPHRExceptionHandlerService saphrExceptionHandlerService;

    /**
     * Reads configuration eagerly and opens no SAP connection. The application name, the condition
     * builders and the attribute maps are ready before any public method runs.
     */
    public SAPHRInternalConnector(Application app) {
        super(app);

        // Seeds the subtypes that the commConfig attribute may later rename.
        COMMUNICATION_MAP.put("0010", "E-mail");
        COMMUNICATION_MAP.put("0020", "Telephone");
        COMMUNICATION_MAP.put("0001", "System user name (SY-UNAME)");

        this._applicationName = getApplication().getName();
        if(log.isDebugEnabled()){
           log.debug("Application name is: " + this._applicationName);
        }

        // The builders start empty; initializeOptionValues fills them once a client number and a
        // language are known.
        this._sprsl = new StringBuilder();
        this._mandt = new StringBuilder();
        // Reads all configuration before the column map is built. initializeConfigAttributes
        // itself ends with modifyTermOffset and initializeAttrMapperDisName.
        initializeConfigAttributes();
        this.initializeAttributeMap();

        // Created last; the code that runs earlier in this constructor does not use it.
        this.saphrExceptionHandlerService = new SAPHRExceptionHandlerService();
    }
    
    /**
     * Copies configuration attributes into fields. Only values are read here; offset dates that
     * depend on the server date are computed later in initializeAllAttributes.
     */
    public void initializeConfigAttributes() {
        this._isdisableOrgData = this.getBooleanAttribute("disableOrgData");
        this._isdisableAddrsData = this.getBooleanAttribute("disableAddressData");
        this._isdisablePersData = this.getBooleanAttribute("disablePersonalData");
        this._isdisableCommData = this.getBooleanAttribute("disableCommData");
        this._terminationOffset = this.getStringAttribute("terminationOffset");
        this._includeTerminate = this.getBooleanAttribute("includeTerminatedEmployees");
        this._futureOffset = this.getStringAttribute("futureOffset");
        this._isdisableCmpnyData = this.getBooleanAttribute("disableCompanyData");
        this._attributeToAddMap = new HashMap<String, Object>();
        // The actionToSupport CSV is kept raw here and split into _supportedActionList by
        // populateActionMaps.
        this._infotype0000 = this.getStringAttribute(ACTIONS_TO_SUPPORT);
        this._clientNumber =  this.getStringAttribute(CONFIG_CLIENT_NUMBER);
        // The custom manager rule name is read from saphrCustomManagerModelRule, with the
        // alternative attribute name used only when this one is empty.
        this._sapHRManagerRule = this.getStringAttribute("saphrCustomManagerModelRule");
        this._skipTerminatedEmployeesInDelta = this.getBooleanAttribute("skipTerminatedEmployeesInDelta");

        //Fall back to the alternative attribute name
        if(Util.isNullOrEmpty(this._sapHRManagerRule)){
            this._sapHRManagerRule = this.getStringAttribute("sapHRCustomManagerRule");
        }

        //Date for aggregation
        this._lastAggregationDate = this.getLastAggregationDate();
        // Fresh set on every call, so validation errors from earlier connector instances are not
        // carried over.
        this._errorSet = new HashSet();
        // A non-empty filter BAPI name changes getObjectIds and getAggregationIds to read
        // employees through that BAPI.
        this._aggregationFilterBapi = this.getStringAttribute("aggregateFilterBAPI");
        this._additionalAttrBAPI = this.getStringAttribute("additionalAttrBAPI");
        if(Util.isNotNullOrEmpty(this._additionalAttrBAPI)){
            log.info("Custom BAPI " + this._additionalAttrBAPI + " to fetch additional attributes is detected during connection.");
        }

        // Only a List value is accepted; any other type of exceptionsToIgnore leaves the list
        // empty, so no error is ignored.
        this._listOfExceptionsToIgnore = new ArrayList();
        Object exceptionsToIgnore = this.getAttribute("exceptionsToIgnore");
        if(exceptionsToIgnore != null && exceptionsToIgnore instanceof List){
            List exceptionsToIgnoreList = (List) exceptionsToIgnore;
            log.info("Exceptions to Ignore :"+exceptionsToIgnoreList);
            if(!Util.isEmpty(exceptionsToIgnoreList)) {
            	_listOfExceptionsToIgnore.addAll(exceptionsToIgnoreList);
            }
        }

        // The lists name the inputs that executeBAPI must receive: the four aggregation filter
        // parameters for the filter BAPI, and PERNR alone for the additional attribute BAPI.
        this._bapiProcessorObject = new BAPIProcessor();
        this._mandatoryListForFilterBAPI = new ArrayList<>();
        Collections.addAll(_mandatoryListForFilterBAPI, "AGGREGATION_MODE", "EMPLOYEE_STATUS", "INACTIVE_OFFSET", "FUTURE_HIRE_OFFSET");
        this._mandatoryListForAddAttrBAPI = new ArrayList<>();
        this._mandatoryListForAddAttrBAPI.add("PERNR");

        // Normalizes _terminationOffset before anything reads it, so later code never sees null
        // there: "0" when terminated employees are excluded, "-1" when they are included and no
        // value is set.
        this.modifyTermOffset();
        // Resolves the display names that employeeDetails checks against the schema.
        this.initializeAttrMapperDisName();
    }

	/**
	 * Validates the raw offset attributes, not the normalized fields. Each failure is caught right
	 * away and only recorded in _errorSet, so both offsets are checked before checkForError
	 * reports everything at once.
	 */
	public void validateAttribute() throws ConnectorException {
		String terminationOffset = this
				.getStringAttribute("terminationOffset");
		String futureOffset = this
				.getStringAttribute("futureOffset");
		String error;
		// Old-application detection runs here only during test configuration; in other operations
		// _oldApp keeps the value set by upgrade.
		if (_operationType == SAPInternalConnector.OperationTypes.TESTCONFIGURATION) {
			_oldApp = checkForOldApp();
		}

		// validateRange accepts digits only, so values such as "-1" or "+5" are recorded as errors
		// here.
		if (!_oldApp && Util.isNotNullOrEmpty(terminationOffset)) {
			try {
				if (!validateRange(terminationOffset)) {
					error = "Value '"
							+ terminationOffset
							+ "' is not proper for 'Inactive Employees Offset'";
					_errorSet.add(error);
					throw new ConnectorException(error);
				}
			} catch (ConnectorException ce) {
				if(log.isErrorEnabled())
				{
					log.error("Error in the attribute validation "
							+ _errorSet.toString());
				}
			}
		}

		// The termination offset is validated again inside this block. A second identical message
		// collapses into the first, because _errorSet is a HashSet.
		if (Util.isNotNullOrEmpty(futureOffset)) {
			try {
				if (!validateRange(futureOffset)) {
					error = "Value '"
							+ futureOffset
							+ "' is not proper for 'Future Dated Hires Offset'";
					_errorSet.add(error);
					throw new ConnectorException(error);
				}

				if (Util.isNotNullOrEmpty(terminationOffset)) {
					if (!validateRange(terminationOffset)) {
						error = "Value '"
								+ terminationOffset
								+ "' is not proper for 'Inactive Employees Offset'";
						_errorSet.add(error);
						throw new ConnectorException(error);
					}
				}
			} catch (ConnectorException ce) {
				if(log.isErrorEnabled())
				{
					log.error("Error in the attribute validation "
							+ _errorSet.toString());
				}
			}

		} else if (Util.isNullOrEmpty(_futureOffset)) {
			_futureOffset = "-1";
		}

		// Collected validation errors are reported together here
		checkForError();
	}

	/**
	 * For old applications, derives the future and termination offsets from legacy settings, stops
	 * on any recorded error, and persists the derived values before the normal validation runs.
	 * getObject, iterateObjects and provision all call it first.
	 */
	public void upgrade() throws ConnectorException {
		_oldApp = checkForOldApp();

		// _attributeToAddMap collects the derived values, and saveConnectorState writes them in a
		// single call.
		if (_oldApp) {
			this.checkForSearchAdditionalField();
			this.checkForTerminationOffset();
			this.checkForError();
			// Runs only after checkForError has passed, so values from a failed derivation are not
			// saved.
			saveConnectorState(_attributeToAddMap);

		}
		// Runs for old and new applications alike, after the old-application handling.
		validateAttribute();

	}

	/**
	 * An application is treated as old when an aggregation end date is set
	 * but neither a future offset nor a last aggregation date is known.
	 */
	public boolean checkForOldApp() {
		// Reads the _futureOffset field loaded at construction, so a configured future offset
		// marks the application as new even when no aggregation has run yet.
		boolean oldApp = false;
		String aggregationEndDate = this
				.getStringAttribute("acctAggregationEnd");
		String lastAggregationDate = this.getLastAggregationDate();
		// A missing aggregation end date always means a new application, whatever the other values
		// are.
		if (Util.isNullOrEmpty(aggregationEndDate)) {
			oldApp = false;
		} else if (Util.isNullOrEmpty(_futureOffset)
				&& Util.isNullOrEmpty(lastAggregationDate)) {
			oldApp = true;
		}
		return oldApp;
	}

	public void checkForError() throws ConnectorException {
		if (!Util.isEmpty(_errorSet)) {
			throw new ConnectorException(_errorSet.toString());
		}
	}

	/**
	 * Only the exact identity attribute name "Central Person ID" enables central person mode. A
	 * schema without an identity attribute makes the equals call throw NullPointerException.
	 */
	public boolean isNativeIdentityCP(final Schema schema) {
		boolean isNativeIdentityCP = false;
		String nativeIdentity = schema.getIdentityAttribute();
		if (nativeIdentity.equals("Central Person ID")) {
			isNativeIdentityCP = true;
		}
		return isNativeIdentityCP;
	}

	/**
	 * Derives the future offset of an old application from its search
	 * additional field settings.
	 */
	public void checkForSearchAdditionalField() {
		// Legacy mapping of the search settings to a future offset. A field other than SEARCH_DATE
		// or DATE gives "0", and so does no field at all. For DATE with a first string like "+45"
		// the result is "45"; a first string without a leading "+" gives "120". When the list is
		// empty or its first string is empty, _futureOffset is left unchanged.
		String fieldName = getStringAttribute("searchAdditionalField");
		String error;
		// SEARCH_DATE and DATE are matched case-insensitively.
		if (Util.isNotNullOrEmpty(fieldName)) {
			if (!fieldName.equalsIgnoreCase("SEARCH_DATE")
					&& !fieldName.equalsIgnoreCase("DATE")) {
				_futureOffset = "0";
				_attributeToAddMap.put("futureOffset", _futureOffset);
			} else {
				// Only the first configured string is read.
				List searchAdditionalStrings = (List) getAttribute("searchAdditionalStrings");
				if (!Util.isEmpty(searchAdditionalStrings)) {
					String date = (String) searchAdditionalStrings.get(0);
					if (Util.isNotNullOrEmpty(date)) {
						// A non-empty string has at least one character, so taking the first
						// character cannot fail.
						String firstChar = date.substring(0, 1);
						if (firstChar.equals("+")) {
							_futureOffset = date.substring(1);
							if (log.isDebugEnabled()) {
								log.debug("Offset is " + _futureOffset);
							}
							// "+abc" leaves "abc", which fails the digits-only check; an error is
							// recorded and the offset is set to the connector's null marker.
							if (!validateRange(_futureOffset)) {
								_futureOffset = SAPHRConnector.ATTR_NULL_VALUE;
								error = "Value" + _futureOffset
										+ " is not proper for 'Future Dated Hires Offset'";
								_errorSet.add(error);
							}
							_attributeToAddMap.put("futureOffset", _futureOffset);
						} else {
							// A first string without a leading "+" selects the fixed value "120".
							_futureOffset = "120";
							_attributeToAddMap.put("futureOffset", _futureOffset);
						}
					}
				}
			}
		} else {
			// No search field configured means future hires are not read.
			_futureOffset = "0";
			_attributeToAddMap.put("futureOffset", _futureOffset);
		}
	}

	/**
	 * Derives the termination offset of an old application from the
	 * include terminated employees flag.
	 */
	public void checkForTerminationOffset() {
		// Maps the legacy includeTerminatedEmployees flag and the termination offset onto the
		// current settings. Included with no value gives "-1" for this run only, with nothing
		// persisted. Included with "-1" persists the null marker. Excluded with no value persists
		// "0". Excluded with "0" also persists includeTerminatedEmployees=false. Excluded with
		// "-1" persists "0".
		boolean includeTerminationOffset = getBooleanAttribute("includeTerminatedEmployees");
		if (log.isDebugEnabled()) {
			log.debug("Value for includeTerminationOffset is "
					+ includeTerminationOffset
					+ " and for terminationOffset is " + _terminationOffset);
		}
		// This reads the attribute fresh; it does not use the _includeTerminate field.
		if (includeTerminationOffset) {
			if (Util.isNullOrEmpty(_terminationOffset)) {
				_terminationOffset = "-1";
			} else if (Util.isNotNullOrEmpty(_terminationOffset)
					&& _terminationOffset.equals("-1")) {
				_attributeToAddMap.put("terminationOffset",
						SAPHRConnector.ATTR_NULL_VALUE);
			}
		} else if (Util.isNullOrEmpty(_terminationOffset)) {
			// Excluded with no offset: "0" means terminated employees are not read.
			_terminationOffset = "0";
			_attributeToAddMap.put("terminationOffset", _terminationOffset);
		} else if (_terminationOffset.equals("0")) {
			_terminationOffset = "0";
			_attributeToAddMap.put("includeTerminatedEmployees", false);
			_attributeToAddMap.put("terminationOffset", _terminationOffset);
		} else if (_terminationOffset.equals("-1")) {
			_terminationOffset = "0";
			_attributeToAddMap.put("terminationOffset", _terminationOffset);
		}
	}

	/**
	 * Checks that the value consists of digits only.
	 */
	public boolean validateRange(final String value) {
		// Matches one or more ASCII digits: "30" and "007" pass, while "", "-1" and " 5" fail. A
		// null value throws NullPointerException, so every caller checks for null or empty first.
		String regex = "[0-9]+";
		boolean matches = false;
		// String.matches requires the whole value to match, so "30d" fails.
		if (value.matches(regex)) {
			matches = true;
		} else if (log.isDebugEnabled()) {
			String msg = "Value " + value + " is not a proper number";
			log.debug(msg);
		}
		return matches;
	}

	/**
	 * Reads lastAggregationDate from the first map in the deltaAggregation attribute; this is the
	 * same key that setLastAggregationDate writes. When the attribute is missing, empty or not a
	 * map, the result is null, and null disables delta aggregation in getObjectIds.
	 */
	public String getLastAggregationDate() {
		String lastAggDate = null;
		List attrDeltaList = getListAttribute("deltaAggregation");
		if (!Util.isEmpty(attrDeltaList)) {
			// Only the first element is read; any further entries are ignored.
			Object deltaObject = attrDeltaList.get(0);
			if (deltaObject != null && deltaObject instanceof Map) {
				Map deltaMap = (Map) deltaObject;
				if (!Util.isEmpty(deltaMap)) {
					lastAggDate = (String) deltaMap.get("lastAggregationDate");
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Last aggregation date in YYYYMMDD format is "
					+ lastAggDate);
		}
		return lastAggDate;
	}

	/**
	 * Maps SAP table column names to the attribute names of the connector.
	 */
	public void initializeAttributeMap() {
		// The keys are the PA0001, PA0002 and company BAPI column names. fillAttribute stores each
		// column's value under the mapped name, so a column that is not listed here gets a null
		// key.
		_tableColumnAttributeMap = new HashMap<>();
		// fillAttribute does not use this entry for PERNR; it stores PERNR under the "Personal
		// Number" name from the PERID entry instead.
		_tableColumnAttributeMap.put("PERNR", "Employee Number");
		_tableColumnAttributeMap.put("VORNA", "FirstName");
		_tableColumnAttributeMap.put("NACHN", "LastName");
		_tableColumnAttributeMap.put("MIDNM", "MiddleName");
		_tableColumnAttributeMap.put("TITEL", "Title");
		_tableColumnAttributeMap.put("NATIO", "Nationality");
		_tableColumnAttributeMap.put("SPRSL", "Language Code");
		_tableColumnAttributeMap.put("PERID", "Personal Number");
		_tableColumnAttributeMap.put("GBDAT", "Birth Date");
		_tableColumnAttributeMap.put("GBLND", "Country of Birth Code");
		_tableColumnAttributeMap.put("GBDEP", "Name State of Birth");
		_tableColumnAttributeMap.put("GBORT", "GBORT");
		_tableColumnAttributeMap.put("BEGDA", "BEGDA");
		_tableColumnAttributeMap.put("ENDDA", "ENDDA");
		_tableColumnAttributeMap.put("NAME2", "Birth Name");
		_tableColumnAttributeMap.put("ORGEH", "Org Unit");
		_tableColumnAttributeMap.put("VDSK1", "Org Key");
		_tableColumnAttributeMap.put("ABKRS", "Payarea");
		_tableColumnAttributeMap.put("SACHA", "Payrole Admin");
		_tableColumnAttributeMap.put("SACHP", "Personal Admin");
		_tableColumnAttributeMap.put("WERKS", "Personal Area");
		_tableColumnAttributeMap.put("PLANS", "Position");
		_tableColumnAttributeMap.put("GSBER", "Business Area");
		_tableColumnAttributeMap.put("BUKRS", "Comp Code");
		_tableColumnAttributeMap.put("KOSTL", "Cost Center");
		_tableColumnAttributeMap.put("PERSG", "E Group");
		_tableColumnAttributeMap.put("PERSK", "Sub E Group");
		_tableColumnAttributeMap.put("STELL", "Job");
		_tableColumnAttributeMap.put("JUPER", "LegPerson");
		_tableColumnAttributeMap.put("ENAME", "Name");
		_tableColumnAttributeMap.put("BTRTL", "P subArea");
		_tableColumnAttributeMap.put("ANSVH", "Contract");
		_tableColumnAttributeMap.put("SACHZ", "Time Admin");
		_tableColumnAttributeMap.put("SBMOD", "Admin Group");
		_tableColumnAttributeMap.put("KOKRS", "Co Area");
		// Not a PA0001 column: getCompanyData reads COMP_NAME from the company code BAPI and
		// stores it under this name.
		_tableColumnAttributeMap.put("COMP_NAME", "Company Name");
	}

	/**
	 * Returns null; no connector type string is set here.
	 */
	@Override
	public String getConnectorType() {
		return null;
	}

	/**
	 * Single-object lookup and the per-ID step of partition and delta aggregation. The connection
	 * and initializeAllAttributes run only while _destination is null, so the first call pays the
	 * setup cost. ObjectNotFoundException is rethrown with a localized message. Any other
	 * exception goes to the SAP HR exception handler, and if the handler returns, the method
	 * returns null.
	 */
	@Override
	public ResourceObject getObject(final String objectType,
			final String identity, final Map<String, Object> options)
			throws SchemaNotDefinedException, ObjectNotFoundException,
			ConnectionFailedException, ConnectorException {

		ResourceObject object = null;

		Schema schema = null;
		// getSchema failures are replaced by SchemaNotDefinedException, since the schema is needed
		// for every later step.
		try {
			schema = getSchema(objectType);
		} catch (Exception ex) {
			// When getSchema has thrown, schema is still null here, so this branch runs for every
			// such failure.
			if (schema == null) {
				throw new SchemaNotDefinedException(
						"Schema not found in getObject");
			}
		}

		try {
			// upgrade runs on every call, so offset validation errors stop each lookup before SAP
			// is queried.
			upgrade();
			isNativeIdentityCP = isNativeIdentityCP(schema);
			if (Util.isNotNullOrEmpty(identity)) {
				// The server date, the handles, the offsets and the manager model are set once per
				// connector here; later calls reuse them.
				if (_destination == null) {
					_destination = connect();
					initializeAllAttributes(_destination);
					initializeManagerRelationshipModel(schema);
				}

				// Only the account schema is handled; for any other object type null is returned.
				if (isAccount(schema)) {
					if(log.isDebugEnabled()) {
						log.debug("Getting details for employee "+identity);
					}
					
					// A lookup outside any aggregation marks single-get mode, so a missing ID
					// fails loudly instead of being skipped.
					if (!_isSingleGet && !_isDeltaAggregation && !_isPartitionAggregation) {
						_isSingleGet = true;
					}

					// Builds the account from a personnel number, or from a central person ID when
					// isNativeIdentityCP is set.
					object = getObjectBasedOnNativeIdentity(identity, schema);
				}
			} else {
				if(log.isErrorEnabled()) {
					log.error("Id : "+identity+" not found in getObject");
				}
				// An empty identity throws only in single-get mode; during aggregation it just
				// yields null, which the iterator counts as skipped.
				if (_isSingleGet) {
					throw new ObjectNotFoundException(identity);
				}
			}
		} catch (ObjectNotFoundException ex) {
			// Replaces the exception so the caller gets the localized message that names the
			// identity.
			throw new ObjectNotFoundException(new Message(
					"getObject_saphr_error", identity)
					.getLocalizedMessage());
		} catch (Exception jce) {
			// Operation type GETOBJECT lets the handler pick messages for a lookup failure.
			saphrExceptionHandlerService.handleException(jce, null,
					ISAPHRExceptionHandlerService.ExceptionOperationTypes.GETOBJECT);
		}
		// Null when the schema is not an account schema, when the identity is empty outside
		// single-get mode, or when the employee was filtered out or could not be built.
		return object;
	}

    /**
     * STAT2 employment status codes. ACTIVE and FUTURE share "3", and the Employee constructor
     * tells them apart by comparing the action start date with the server date. toString returns
     * the code, which is what the query builders put into STAT2 conditions. values() yields
     * ACTIVE, INACTIVE, WITHDRAWN, RETIREE, FUTURE in that order, and per-status reads follow this
     * order.
     */
    enum EmploymentStatus {
    ACTIVE("3"), INACTIVE("1"), WITHDRAWN("0"), RETIREE("2"), FUTURE("3");

    /**
     * Public and mutable, but assigned only by the constructor.
     */
    public String stat2Code;

    private EmploymentStatus(String stat2Code) {
      this.stat2Code = stat2Code;
    }

    @Override
    public String toString() {
      return String.valueOf(this.stat2Code);
    }
  }

    /**
     * Builds the account object for the given native identity.
     */
    private ResourceObject getObjectBasedOnNativeIdentity(String identity, Schema schema)
            throws ConnectorException, ParseException, ObjectNotFoundException, JCoException {
        ResourceObject object = null;
        List personId = new ArrayList();
        // Central person mode returns one primary employment chosen from all employments of the
        // person; otherwise the rows of the personnel number are returned.
        if (isNativeIdentityCP)
            personId = getPersonIdFromCP(identity, schema);
        else
            personId = getEmpObjFromPersonId(identity, schema);
        // True unless an offset check below rejects the employee; outside delta and partition
        // aggregation every non-future employee is built.
        boolean isEmpAggregate = true;
        if (Util.isEmpty(personId)) {
            if (log.isWarnEnabled())
                log.warn("Id : " + identity + " not found in getObject");
            if (_isSingleGet)
                throw new ObjectNotFoundException(identity);
        }
        if (!Util.isEmpty(personId)) {
            for (Object emp : personId) {
                Employee tempEmp = (Employee) emp;
                if (isNativeIdentityCP) {
                    tempEmp.setCentralPersonID(identity);
                }
                if (log.isTraceEnabled()) {
                    log.trace("Employee details " + tempEmp.toString());
                }
                // getStatusCode returns the enum constant, so equals compares constants.
                if (_isDeltaAggregation && tempEmp.getStatusCode().equals(EmploymentStatus.FUTURE)) {
                    isEmpAggregate = false;
                    boolean isbCheckException = checkForOffsetExceptions(tempEmp);
                    if (isbCheckException)
                        isEmpAggregate = true;
                } else if (_isPartitionAggregation) {
                    SAPHRIterator hrObj = new SAPHRIterator(schema);
                    isEmpAggregate = hrObj.checkForOffset(tempEmp);
                }
                // buildAccountObject receives a fresh state map, so rule state does not carry over
                // between single lookups.
                if (isEmpAggregate) {
                    object = buildAccountObject(_destination, schema, tempEmp, new HashMap<String, Object>());
                    if (object == null) {
                        if (log.isWarnEnabled())
                            log.warn("Id : " + identity + " not found");
                        if (_isSingleGet)
                            throw new ObjectNotFoundException(identity);
                    }
                }
            }
        }
        // When several employees were processed, only the last result is returned.
        return object;
    }

    /**
     * Returns the Employee objects for the employee id.
     */
    private List<Object> getEmpObjFromPersonId(String identity, Schema schema)
            throws ConnectorException, ParseException, ObjectNotFoundException {
        List opt = new ArrayList();
        List fields = new ArrayList();
        SAPHRIterator hrObj = new SAPHRIterator(schema);
        // _serverDate must already be set by initializeAllAttributes; formatting a null date
        // throws.
        String todayDate = _dateFormatter.format(_serverDate);
        String empid = identity.toString().trim();
        fields.add("PERNR");
        fields.add("BEGDA");
        fields.add("ENDDA");
        fields.add("STAT2");
        // createQueryString doubles any single quote in the ID, so the condition stays one
        // literal. For example, 1234 becomes PERNR = '1234'.
        opt.add(createQueryString("PERNR = '", empid));
        opt.add(createQueryString("BEGDA <= '", todayDate));
        opt.add(createQueryString("ENDDA >= '", todayDate));
        // Requests four fields joined by '#', so each row reads PERNR#BEGDA#ENDDA#STAT2, which
        // getColumnValues splits. When the status is null, it stops at the first future-dated row.
        List<Object> personIds = hrObj.querySAPTable(_destination, "PA0000", opt, fields, "DATA", null, "#");
        // An employee with no record valid today is looked up again as a future hire.
        if (Util.isEmpty(personIds)) {
            opt.clear();
            opt.add(createQueryString("PERNR = '", empid));
            opt.add(createQueryString("BEGDA > '", todayDate));
            personIds = hrObj.querySAPTable(_destination, "PA0000", opt, fields, "DATA", null, "#");
        }
        return personIds;
    }

    /**
     * Returns the Employee object for central person object id.
     */
    public List<Object> getPersonIdFromCP(String centralPersonId, Schema schema)
            throws ObjectNotFoundException, ConnectorException, ParseException, JCoException {
        List primaryEmpId = new ArrayList();
        List fields = new ArrayList();
        List personIds = new ArrayList();
        List options = new ArrayList();
        fields.add("OBJID");
        // These three conditions match the ones getCPEmployeeRelation and getCPIdsfromPersonnelIds
        // use, so lookups in both directions use the same relation rows.
        options.add("OTYPE = 'P'");
        options.add(" PLVAR = '01' ");
        options.add("SUBTY = 'A209'");
        // single quotes are doubled so the id cannot break out of the literal
        options.add("SOBID = '" + String.valueOf(centralPersonId).replace("'", "''") + "'");
        List resultDataList = null;
        // Only OBJID is requested, so each result element is a personnel number string.
        resultDataList = querySAPTable(this._destination, "HRP1001", options, fields, "DATA");
        if (Util.isEmpty(resultDataList) && this._isSingleGet)
            throw new ObjectNotFoundException(centralPersonId);
        if (Util.isEmpty(resultDataList))
            log.warn("Object " + centralPersonId + " not found in SAP system.");
        // Each personnel number gets its own PA0000 lookup, and only the first record found for it
        // is kept.
        for (Iterator iterator = resultDataList.iterator(); iterator.hasNext();) {
            String identity = (String) iterator.next();
            personIds.add((Employee) getEmpObjFromPersonId(identity, schema).get(0));
        }
        // With one employment that employment is returned; with several, processMutipleAssignment
        // picks one by status and dates.
        Employee primaryEmployee = processEachCPInGetObjCall(personIds, schema);
        primaryEmpId.add(primaryEmployee);
        return primaryEmpId;
    }

    /**
     * Returns the personnel number of the first employee, or null for a null or empty list.
     */
    public String getEmpNumberFromEmpObj(List<Object> employeeNumbers) {
        String employeeNumber = null;
        if (!Util.isEmpty(employeeNumbers)) {
            Employee employee = ((Employee) employeeNumbers.get(0));
            employeeNumber = employee.getEmployeeId();
        }
        return employeeNumber;
    }

    /**
     * 
     * @param empList
     *            of all employee objects to compare and set primary assignment
     * @return primary employment object
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    protected Employee processEachCPInGetObjCall(List<Employee> empList, Schema schema) throws ConnectorException {
        Employee primaryEmployment = null;
        SAPHRIterator hrObj = new SAPHRIterator(schema);
        if (!Util.isEmpty(empList)) {
            if (empList.size() == 1)
                primaryEmployment = empList.get(0);
            else
                primaryEmployment = hrObj.processMutipleAssignment(empList);
        }
        return primaryEmployment;
    }

    /**
     * Decides whether a future hire is kept during delta aggregation. With a future range date,
     * the action start must lie on or after the server date and on or before that range date. With
     * the flag set but no range date (offset -1), every future hire is kept. With the flag off,
     * none is kept. For example, with offset 30, a hire starting 10 days ahead is kept and one
     * starting 40 days ahead is not.
     */
    public boolean checkForOffsetExceptions(Employee emp) throws ConnectorException {
        boolean isEmpFutureHired = false;
        try {
            // The flag is set only for offset -1 or a positive offset, so an offset of "0" rejects
            // every future hire here.
            if (getFutureHiresWithinTheOffset) {
                if (Util.isNotNullOrEmpty(_dateForRangeFutureHiring)) {
                    // Both dates are in yyyyMMdd form, so they parse to midnight of their day.
                    Date actionStartDate = _dateFormatter.parse(emp.getActionStartDate());
                    Date futureOffsetStartDate = _dateFormatter.parse(_dateForRangeFutureHiring);
                    // Inclusive upper bound: a start exactly on the range date is accepted.
                    boolean isActionSDLTEquals = (actionStartDate.before(futureOffsetStartDate)
                            || actionStartDate.equals(futureOffsetStartDate));
                    boolean isActionSDGTEquals = (actionStartDate.after(_serverDate)
                            || actionStartDate.equals(_serverDate));
                    // Both bounds must hold.
                    if (isActionSDLTEquals && isActionSDGTEquals)
                        isEmpFutureHired = true;
                    else {
                        if (log.isErrorEnabled())
                            log.error("Skipped the employee id : " + emp.getEmployeeId()
                                    + " as based on 'Offset' employee is future hired and not in range");
                    }
                } else
                    isEmpFutureHired = true;
            } else if (log.isErrorEnabled())
                log.error("Skipped the employee id : " + emp.getEmployeeId()
                        + " as based on 'Offset' employee is future hired and not in range");
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception in check for offset " + e.getMessage() + " for id : " + emp.getEmployeeId());
            throw new ConnectorException(e);
        }
        return isEmpFutureHired;
    }

    /**
     * Builds partitions from personnel numbers (or from central person IDs in central person
     * mode). The iterator collects every ID with _isGetPartitionIds set; the list is then cut into
     * chunks of ceil(n / suggested) IDs, and each chunk is Base64-encoded into the partition's
     * EmployeesPartition attribute. For example, 10 IDs and a suggested count of 3 give chunks of
     * 4, 4 and 2.
     */
    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
            Map<String, Object> ops) throws ConnectorException {
        if (log.isDebugEnabled())
            log.debug(
                    "Inside getIterator Partition method. SuggestedPartitionCount for application " + _applicationName
                            + " is: " + suggestedPartitionCount);
        Schema schema = getSchema(objectType);
        isNativeIdentityCP = isNativeIdentityCP(schema);
        // Without a future offset, "-1" is used so that the ID collection reads all future hires.
        if (Util.isNullOrEmpty(_futureOffset)) {
            _futureOffset = "-1";
        }
        // The central person variant partitions the iterator's _employeeIdList rather than the
        // _employeeIds list.
        if (isNativeIdentityCP)
            return getIteratorPartitionsForCP(objectType, suggestedPartitionCount);
        List<Partition> partitions = new ArrayList<Partition>();
        SAPHRIterator iterator = new SAPHRIterator(schema);
        try {
            // The connection is set on the iterator itself; getObjectIds then runs
            // initializeAllAttributes with it.
            iterator._destination = connect();
            // With this flag set, getColumnValues only collects personnel numbers into
            // _employeeIds and builds no Employee objects. The flag is never cleared in this
            // class.
            _isGetPartitionIds = true;
            iterator.getObjectIds();
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception while creating partitions for application " + _applicationName + ". Exception: "
                        + e);
            throw new ConnectorException(e);
        }
        if (log.isDebugEnabled())
            log.debug("Total number of employee ids are: " + iterator._employeeIds.size());
        if (!Util.isEmpty(iterator._employeeIds)) {
            // Division is done in double so that ceil rounds up. For example, 9 IDs and 4
            // suggested partitions give ceil(2.25) = 3 per partition, which yields 3 partitions.
            double employeeidListSize = (double) iterator._employeeIds.size();
            // The chunk size can make fewer partitions than suggested, but every ID falls into
            // exactly one chunk.
            int maxCountPerPartition = (int) Math.ceil(employeeidListSize / (double) suggestedPartitionCount);
            if (log.isDebugEnabled())
                log.debug("Number of employee ids per partitioning is: " + maxCountPerPartition);
            int partitionNumber = 0;
            int startIndex = 0;
            List<List<String>> partitionList = new ArrayList<List<String>>();
            // The last chunk stops at the list size; for example, 10 IDs with chunk size 4 give
            // index ranges 0-4, 4-8 and 8-10.
            for (int partIndex = 0; partIndex < employeeidListSize; partIndex += maxCountPerPartition) {
                partitionList.add(iterator._employeeIds.subList(partIndex,
                        (int) Math.min((double) (partIndex + maxCountPerPartition), employeeidListSize)));
            }
            for (List<String> employeePartition : partitionList) {
                Partition partition = new Partition();
                partition.setObjectType(objectType);
                partition.setSize(employeePartition.size());
                // The name shows suggestedPartitionCount as the total, which can exceed the number
                // of partitions actually built.
                partition.setName(getPartitionName(objectType, partitionNumber, suggestedPartitionCount));
                Attributes attrs = new Attributes();
                // startIndex keeps its initial value for every partition.
                attrs.put("startObject", startIndex);
                attrs.put("endObject", startIndex + employeePartition.size());
                String commaSeparatedIds = Util.listToCsv(employeePartition);
                // getBytes uses the platform default charset; getPartitionAggregationIds detects
                // the charset again when it decodes.
                String compressed = new String(Base64.getEncoder().encodeToString(commaSeparatedIds.getBytes()));
                attrs.put("EmployeesPartition", compressed);
                partition.setAttributes(attrs);
                partitions.add(partition);
                if (log.isDebugEnabled())
                    log.debug("Partition " + partitionNumber + " has size: " + employeePartition.size()
                            + ". Employee object List : " + employeePartition.toString());
                partitionNumber++;
            }
        }
        // Closing the iterator also runs its close steps: it saves the last aggregation date,
        // releases the BAPI handles, logs the audit summary, saves connector state, and throws if
        // failures were recorded for any status.
        iterator.close();
        // Returns null rather than an empty list when no ID was found.
        return partitions.size() > 0 ? partitions : null;
    }

    /**
     * Builds the iterator partitions when the native identity is the central person.
     * 
     * @param objectType
     * @param suggestedPartitionCount
     * @return the partitions, or null if there are none
     * @throws ConnectorException
     */
    protected List<Partition> getIteratorPartitionsForCP(String objectType, int suggestedPartitionCount)
            throws ConnectorException {
        if (log.isDebugEnabled())
            log.debug(
                    "Inside getIterator Partition method. SuggestedPartitionCount for application " + _applicationName
                            + " is: " + suggestedPartitionCount);
        List<Partition> partitions = new ArrayList<Partition>();
        Schema schema = getSchema(objectType);
        SAPHRIterator iterator = new SAPHRIterator(schema);
        try {
            iterator._destination = connect();
            _isGetPartitionIds = true;
            iterator.getObjectIds();
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception while creating partitions for application " + _applicationName + ". Exception: "
                        + e);
            throw new ConnectorException(e);
        }
        if (log.isDebugEnabled())
            log.debug("Total number of employee ids are: " + iterator._employeeIds.size());
        // _employeeIdList is a Set, so it is copied to a list before subList is used; the chunk
        // order follows the set's iteration order.
        if (!Util.isEmpty(iterator._employeeIdList)) {
            double employeeidListSize = (double) iterator._employeeIdList.size();
            int maxCountPerPartition = (int) Math.ceil(employeeidListSize / (double) suggestedPartitionCount);
            if (log.isDebugEnabled())
                log.debug("Number of employee ids per partitioning is: " + maxCountPerPartition);
            int partitionCount = 0;
            int startIndex = 0;
            List<List<String>> partitionList = new ArrayList<List<String>>();
            // Raw list copy of the set, so subList can slice it.
            List employeeList = new ArrayList(iterator._employeeIdList);
            for (int partIndex = 0; partIndex < employeeidListSize; partIndex += maxCountPerPartition) {
                partitionList.add(employeeList.subList(partIndex,
                        (int) Math.min((double) (partIndex + maxCountPerPartition), employeeidListSize)));
            }
            for (List<String> employeePartition : partitionList) {
                Partition partition = new Partition();
                partition.setObjectType(objectType);
                partition.setSize(employeePartition.size());
                partition.setName(getPartitionName(objectType, partitionCount, suggestedPartitionCount));
                Attributes attrs = new Attributes();
                attrs.put("startObject", startIndex);
                attrs.put("endObject", startIndex + employeePartition.size());
                String commaSeparatedIds = Util.listToCsv(employeePartition);
                String compressed = new String(Base64.getEncoder().encodeToString(commaSeparatedIds.getBytes()));
                attrs.put("EmployeesPartition", compressed);
                partition.setAttributes(attrs);
                partitions.add(partition);
                if (log.isDebugEnabled())
                    log.debug("Partition " + partitionCount + " has size: " + employeePartition.size()
                            + ". Employee object List : " + employeePartition.toString());
                partitionCount++;
            }
        }
        iterator.close();
        return partitions.size() > 0 ? partitions : null;
    }

    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        try {
            LoggerUtil.setApplication(this.getApplication().getName());
            LoggerUtil.setAppType(this.getApplication().getType());
            LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

            // Clearing the authentication fields makes connect use the configured credentials
            // instead of values left from an earlier call.
            _isAuthReq = false;
            _authUser = null;
            _authPasswd = null;

            // A client number must be exactly three characters; anything else fails before a
            // connection is attempted.
            _clientNumber = getStringAttribute("clientNumber");
            if (Util.isNullOrEmpty(_clientNumber) || (_clientNumber.length() != 3))
                throw new ConnectorException("test_connection_saphr_invalid_clientID_error");
            JCoDestination destination = connect();
            if (destination == null)
                throw new ConnectorException(new Message("error_message_sap_destination_get_failed"));

            /*
             * Fails if connection error or authentication failure
             */
            destination.ping();

            // Offset validation runs only after the connection has worked, so connection problems
            // are reported first.
            validateAttribute();
        } catch (JCoException e) {
            throw new ConnectionFailedException("Problem connecting to SAP.", e);
        } catch (Exception e) {
            this.saphrExceptionHandlerService.handleException(e, null,
                    ISAPHRExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION);
        }
    }

	/**
	 * This method get the name of the partition given the name and the index of
	 * the partition
	 * 
	 * @param objectType
	 * @param index
	 * @param partitionNumber
	 * @return Full name of the partition
	 */
	private String getPartitionName(String objectType, int index,
			int partitionNumber) {

		// Example: object type "account", index 0 and count 4 give the capitalized type followed
		// by " partition 1 of 4".
		return Util.capitalize(objectType) + " partition " + (index + 1)
				+ " of " + partitionNumber;

	}

	/************************************************************************
	 * 
	 * IterateObjects
	 * 
	 ***********************************************************************/

	/**
	 * Build an iterator over the objects of the partition's object type,
	 * defaulting to accounts. The partition is passed on in the options.
	 */
	public CloseableIterator<ResourceObject> iterateObjects(Partition partition)
			throws ConnectorException {

		upgrade();
		String objectType = partition.getObjectType();
		// A partition without an object type falls back to the account type.
		if (objectType == null) {
			objectType = "account";
		}
		if (log.isDebugEnabled()) {
			log.debug("iterateObjects with partition processing partition: "
					+ partition.getName());
		}
		// The general iterateObjects reads the partition back from this map.
		HashMap ops = new HashMap();
		ops.put("partition", partition);

		return iterateObjects(objectType, null, ops);

	}

	/**
	 * Return an iterator for the SAP HR driver.
	 * <p>
	 * <b>partition</b> - an optional Partition object; <b>deltaAggregation</b>
	 * - enables delta aggregation. Both cannot be enabled at the same time.
	 * </p>
	 */
	public CloseableIterator<ResourceObject> iterateObjects(String type,
			Filter filter, Map<String, Object> options)
			throws ConnectorException {

		// Same three-character client number check as testConfiguration, so aggregation fails
		// before any SAP query.
		_clientNumber = getStringAttribute("clientNumber");
		if ( Util.isNullOrEmpty(_clientNumber) || _clientNumber.length() != 3) {
			throw new ConnectorException("test_connection_saphr_invalid_clientID_error");
		}
		
		upgrade();

		// Initialized here, used in SAPHRIterator
		Schema schema = getSchema(type);

		// Construction replaces the supervisor, JSON, organization, job and position caches with
		// empty maps, unless disableSupervisorCache is set.
		SAPHRIterator iterator = new SAPHRIterator(schema);
		if (log.isDebugEnabled()) {
			log.debug("Build map rule name configured : "
					+ getAttribute("buildMapRule"));
		}
		try {
			upgrade();
			
			//Initialize the Manager Relationship Model
			initializeManagerRelationshipModel(schema);
			
			if (options != null) {
				// _partition and _isDeltaAggregation belong to the base connector. The iterator
				// and getNextObject read them later to choose how IDs are produced and resolved.
				_partition = (Partition) options.get("partition");
				if (_partition != null) {
					_isPartitionAggregation = true;
					if (log.isDebugEnabled()) {
						log.debug("Iterating partition: " + _partition.getName()
								+ " with size " + _partition.getSize()
								+ " for application " + _applicationName);
					}
				}
				// check for delta aggregation
				_isDeltaAggregation = Util.otob(options.get("deltaAggregation"));
				// The two modes produce IDs differently, so having both set is rejected before any
				// data is read.
				if(_isPartitionAggregation && _isDeltaAggregation) {
					throw new ConnectorException("Delta aggregation and Partition cannot be enabled at same time.");
				}
			}
			// Errors raised while the iterator starts go to the handler as ITERATE errors. If the
			// handler returns, the iterator is still returned.
			iterator.init();
		} catch (Exception e) {
			// Operation type ITERATE lets the handler word the error as an aggregation failure.
			this.saphrExceptionHandlerService.handleException(e, null,
					ISAPHRExceptionHandlerService.ExceptionOperationTypes.ITERATE);
		}
		return iterator;
	}

	/**
	 * Maps the schema setting to the enum with exact, case-sensitive matches. An empty setting
	 * selects SS. An unrecognized value is only logged and leaves managerRelationshipModel as it
	 * was, which is null if it was never set.
	 */
	public void initializeManagerRelationshipModel(Schema schema) throws ConnectorException {
		//Fetch the value of the manager relationship model attribute populated in the schema.
		_managerRelationshipModel = Util.otos(getSchemaConfig(schema, "managerRelationshipModel", isAccount(schema)));
        
		//Initialize the manager relationship model
		if(Util.isNotNullOrEmpty(_managerRelationshipModel)) {
			// Matching is exact: "ss" or " SS" would not select the SS model.
			if(_managerRelationshipModel.equals("SS")){
				managerRelationshipModel = ManagerRelationshipModel.SS;
			} else if(_managerRelationshipModel.equals("OOSP")){
				managerRelationshipModel = ManagerRelationshipModel.OOSP;
			} else if(_managerRelationshipModel.equals("CUSTOMRULE")) {
				managerRelationshipModel = ManagerRelationshipModel.CUSTOMRULE;
			} else if(log.isInfoEnabled()){
				log.info("Invalid mode manager model ");
			}
			if(log.isInfoEnabled()){
				log.info("Manager relationship model is :- "+ managerRelationshipModel);
			}
		} else {
			// SS is the default whenever the schema leaves the setting empty.
			managerRelationshipModel = ManagerRelationshipModel.SS;
			if(log.isInfoEnabled()){
				log.info("Manager relationship model is :- "+ managerRelationshipModel);
			}
		}
		
	}
	/***********************************************************************
	 * 
	 * Provisioning
	 * 
	 * 
	 ***********************************************************************/

	/**
	 * Entry point for provisioning to SAP.
	 */
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws GeneralException {
		ProvisioningResult result = new ProvisioningResult();

		Schema schema = null;

		// provisionRule selects the mode; saphrProvisionRule names the rule used in global mode.
		String operationOption = (String) getStringAttribute("provisionRule");
		String provisioningRule = (String) getStringAttribute("saphrProvisionRule");
		boolean isGlobal = false;
		boolean isOperationRule = false;

		if (log.isDebugEnabled()) {
			log.debug("RULE TYPE IS " + operationOption);
		}
		// Util.isNullOrEmpty treats an empty string like a missing value, so both select global
		// mode.
		if (!Util.isNullOrEmpty(operationOption)) {
			// compareTo returns 0 only for equal strings, so the mode names must match exactly,
			// including case.
			isGlobal = "globalRule".compareTo(operationOption) == 0;
			isOperationRule = "operationRule".compareTo(operationOption) == 0;
		} else {
			// With no mode configured, global is the default.
			isGlobal = true;
		}
		
		if (plan != null) {
			if (log.isDebugEnabled()) {
				log.debug("Provisioning plan1: " + getLoggingPlan(plan).toXml());
			}

			// Any non-empty plan is handled; a plan with no requests returns an empty result.
			List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
			if (Util.size(requests) > 0) {
				if (log.isDebugEnabled()) {
					log.debug(" Account size is  " + Util.size(requests));
				}
				try {
					// Old-application offsets are derived and validated before any rule runs.
					upgrade();
					if (isGlobal) {
						if (log.isDebugEnabled()) {
							log.debug(" Executing Global Rule :-  "
									+ provisioningRule);
						}
						// In global mode the rule receives a null schema and no request; it has to
						// read everything it needs from the plan.
						ProvisioningResult provisiongResult = handleSapHrOperations(
								provisioningRule, schema, plan, null);
						result = provisiongResult;
					} else if(isOperationRule) {
						// Each request is handled separately, so one failing rule does not stop
						// the others; only the last request's result is returned.
						for (ProvisioningPlan.AbstractRequest req : requests) {
							schema = schemaForRequest(req);

							// The schema is picked per request, so group requests get the group
							// schema.
							result = handleSapHrObjectRequest(schema, plan, req);
							// update the request result
							req.setResult(result);
						}
					}
					else{
						if (log.isDebugEnabled()) {
							log.debug(" Provisioning rule is not specified");
						}
					}
				} catch (GeneralException ge) {
					// Exceptions become messages on the result being returned, and the plan's
					// requests keep whatever results were already set on them.
					result.addError(ge.getMessage());
				} catch (Exception e) {
					result.addError(e.getMessage());
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Final Provisioning plan: "
						+ getLoggingPlan(plan).toXml());
			}
		}
		// A new, empty result when the plan is null.
		return result;
	}

	/**
	 * Get the schema to use for the given request. This will return the account
	 * schema if the request isn't for group. Otherwise it will search for a
	 * schema with a native object type that matches the one on the request. If
	 * it doesn't find one it will just use the group schema.
	 * 
	 * @param request
	 *            The request for which to get the schema.
	 * 
	 * @return The schema to use for the given request.
	 * 
	 * @throws SchemaNotDefinedException
	 *             If the schema cannot be found for the given request.
	 */
	private Schema schemaForRequest(ProvisioningPlan.AbstractRequest request)
			throws SchemaNotDefinedException {
		Schema schema = null;

		// Differentiate the schema based on account or group.
		if (request.isGroupRequest()) {
			// The second argument makes getSchema return null rather than throw, so the group
			// fallback can apply.
			schema = getSchema(request.getType(), false);
			if (null == schema) {
				schema = getSchema("group");
			}
		} else {
			schema = getSchema("account");
		}
		return schema;
	}

	/**
	 * Handle a single object request. Determines operation and calls the
	 * appropriate method.
	 * 
	 * @param schema
	 *            Schema corresponding to the request to be used.
	 * @param plan
	 *            ProvisioningPlan object which contains the elements to be
	 *            provisioned.
	 * @param abstrReq
	 *            Request to be processed.
	 * @return ProvisioningResult with success or error.
	 * @throws Exception
	 */
	private ProvisioningResult handleSapHrObjectRequest(Schema schema,
			ProvisioningPlan plan, ProvisioningPlan.AbstractRequest abstrReq)
			throws Exception {

		ProvisioningResult result = null;
		// The operation name is written to the logging context, so each log line shows which
		// operation produced it.
		ProvisioningPlan.ObjectOperation op = abstrReq.getOp();
		LoggerUtil.setOperation(op.toString());

		String objectType = schema.getObjectType();
		if (Util.isNotNullOrEmpty(objectType)) {
			LoggerUtil.setObjectType(objectType);
		}
		String provisionigOperationRule = null;
		// Every case follows the same pattern; only the attribute that names the rule differs.
		switch (op) {
		case Create:
			provisionigOperationRule = (String) getStringAttribute("saphrCreateProvisioningRule");
			if (log.isDebugEnabled()) {
				log.debug(" Provisioning rule is " + provisionigOperationRule);
			}
			result = handleSapHrOperations(provisionigOperationRule, schema,
					plan, abstrReq);
			break;
		case Modify:
			provisionigOperationRule = (String) getStringAttribute("saphrModifyProvisioningRule");
			if (log.isDebugEnabled()) {
				log.debug(" Provisioning rule is " + provisionigOperationRule);
			}
			result = handleSapHrOperations(provisionigOperationRule, schema,
					plan, abstrReq);
			break;
		case Delete:
			provisionigOperationRule = (String) getStringAttribute("saphrDeleteProvisioningRule");
			if (log.isDebugEnabled()) {
				log.debug(" Provisioning rule is " + provisionigOperationRule);
			}
			result = handleSapHrOperations(provisionigOperationRule, schema,
					plan, abstrReq);
			break;
		case Disable:
			provisionigOperationRule = (String) getStringAttribute("saphrDisableProvisioningRule");
			if (log.isDebugEnabled()) {
				log.debug(" Provisioning rule is " + provisionigOperationRule);
			}
			result = handleSapHrOperations(provisionigOperationRule, schema,
					plan, abstrReq);
			break;
		case Enable:
			provisionigOperationRule = (String) getStringAttribute("saphrEnableProvisioningRule");
			if (log.isDebugEnabled()) {
				log.debug(" Provisioning rule is " + provisionigOperationRule);
			}
			result = handleSapHrOperations(provisionigOperationRule, schema,
					plan, abstrReq);
			break;
		case Unlock:
			provisionigOperationRule = (String) getStringAttribute("saphrUnlockProvisioningRule");
			if (log.isDebugEnabled()) {
				log.debug(" Provisioning rule is " + provisionigOperationRule);
			}
			result = handleSapHrOperations(provisionigOperationRule, schema,
					plan, abstrReq);
			break;
		// Operations outside the six handled ones return null, which provision stores on the
		// request as its result.
		default:
			if (log.isDebugEnabled()) {
				log.debug("Case not handled for operation " + op);
			}
		}
		// The result returned by the rule, or null for unhandled operations.
		return result;
	}

	/***********************************************************************
	 * 
	 * SAP HR Operation Helper Methods -- handle operations and objects
	 * 
	 ***********************************************************************/

	/**
	 * Handle operations on SAP HR/HCM by running the given provisioning rule.
	 * 
	 * @param provisionigOperationRule
	 *            Name of the rule to run.
	 * @param schema
	 *            Schema corresponding to the request.
	 * @param plan
	 *            ProvisioningPlan to be provisioned.
	 * @param request
	 *            Request to be processed, or null for the whole plan.
	 * 
	 * @throws Exception
	 */
	private ProvisioningResult handleSapHrOperations(
			String provisionigOperationRule, Schema schema,
			ProvisioningPlan plan, ProvisioningPlan.AbstractRequest request)
			throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		// Without a rule name, nothing is sent to SAP and the result is "failed" with a
		// configuration error.
		if (Util.isNullOrEmpty(provisionigOperationRule)) {
			log.info("ProvisioningRule must be specified.");
			result.setStatus("failed");
			result.addError(new Message("error_message_custom_provisioning_configuration"));
		} else {
			try {
				// Replaces the connector's _destination, so later lookups on this instance use
				// this connection.
				_destination = connect();
				// The server date must be set before querySAPTable can build date conditions for
				// the rule.
				initializeServerDate(_destination);
				// Only RFC_READ_TABLE is prepared here; the other BAPI handles are not created for
				// provisioning.
				_read_table = getFunction(_destination, "RFC_READ_TABLE");
				// The rule reads these keys: application, destination, schema, plan and connector,
				// plus request when a single request is handled.
				Map map = new HashMap();
				map.put("application", getApplication());
				map.put("destination", _destination);
				map.put("schema", schema);
				map.put("plan", plan);
				map.put("connector", this);
                if (request != null){
                    map.put("request", request);
                }                
				
				// The rule runs synchronously and its return value decides the result.
				Object ruleResult = runRule(provisionigOperationRule,map);
				// A rule that returns a ProvisioningResult controls the status and errors
				// completely.
				if (ruleResult instanceof ProvisioningResult){
                    result = (ProvisioningResult) ruleResult;
                }
				else {
				   
                    // Any other return value, including null, is reported as committed.
                    result.setStatus("committed");
					log.info("ProvisioningRule must return a ProvisioningResult.");
                    
				}
			} catch (Exception ge) {
                 // Rule exceptions become a failed result carrying the exception message.
                 result.setStatus("failed");
			     result.addError(ge.getMessage());
			}
                        	
		}
		return result;
	}

	@Override
	public String resolveDisplayName(String attributeName) {
		String displayName = ATTRIBUTE_MAPPER.getDisplayName(attributeName);
		if (Util.getString(displayName) == null) {
			// No mapping present for this, just return input.
			displayName = attributeName;
			if (log.isDebugEnabled()) {
				log.debug("Could not find mapping for [" + attributeName + "]");
			}
		}
		return displayName;
	}

	/**
	 * Initialize the language and client selection options.
	 */
	public void initializeOptionValues() {
		// getLanguage is evaluated here, so a later language change does not affect the conditions
		// already built.
		_sprsl.append("SPRSL = '");
		_sprsl.append(getLanguage());
		_sprsl.append("'");
		_mandt.append("MANDT = '");
		_mandt.append(_clientNumber);
		_mandt.append("'");
	}
	
	/**
	 * Static join point descriptors used by the tracing aspect. ajc$preClinit fills each one with
	 * the kind, name, declaring type, parameter types and names, declared exceptions and return
	 * type of one traced method.
	 */
	private static JoinPoint.StaticPart ajc$tjp_34;
	private static JoinPoint.StaticPart ajc$tjp_35;
	private static JoinPoint.StaticPart ajc$tjp_36;
	private static JoinPoint.StaticPart ajc$tjp_37;
	private static JoinPoint.StaticPart ajc$tjp_38;
	private static JoinPoint.StaticPart ajc$tjp_39;
	private static JoinPoint.StaticPart ajc$tjp_40;
	private static JoinPoint.StaticPart ajc$tjp_41;
	/**
	 * The single tracing aspect instance for this class; every traced method reports through it.
	 */
	private static transient connector.common.logging.ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	private static JoinPoint.StaticPart ajc$tjp_staticinit;

	static {
		// Runs first so that ajc$tjp_staticinit is set before initLogger receives it.
		ajc$preClinit();
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = connector.common.logging.ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.SAPHRInternalConnector");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_staticinit);
	}

	/**
	 * Returns the aspect instance created in the static block; each traced method calls this to
	 * report entry, exit or a throw.
	 */
	public static connector.common.logging.ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	/**
	 * Builds one descriptor per traced method from its signature strings, plus the descriptor for
	 * static initialization.
	 */
	private static void ajc$preClinit() {
		// The factory is bound to this class, so each signature names SAPHRInternalConnector as
		// the declaring type.
		Factory factory = new Factory("SAPHRInternalConnector.java", SAPHRInternalConnector.class);
		ajc$tjp_staticinit = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.SAPHRInternalConnector"), 59);
		ajc$tjp_34 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateActionCodeAndActionTextData", "branobex.connector.SAPHRInternalConnector", "com.sap.conn.jco.JCoDestination:java.util.List", "destination:actionCodeList", "branobex.connector.ConnectorException", "void"), 1539);
		ajc$tjp_35 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateActionCodesWithActionReasonData", "branobex.connector.SAPHRInternalConnector", "com.sap.conn.jco.JCoDestination:java.util.List", "destination:actionCodeList", "branobex.connector.ConnectorException", "void"), 1640);
		ajc$tjp_36 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getFormattedDate", "branobex.connector.SAPHRInternalConnector", "java.lang.String", "inputDate", "branobex.connector.ConnectorException", "java.lang.String"), 1774);
		ajc$tjp_37 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getActionDetailsOfUser", "branobex.connector.SAPHRInternalConnector", "com.sap.conn.jco.JCoDestination:java.lang.String:java.util.List:java.lang.Boolean", "destination:identity:actionCodeList:isJSON", "branobex.connector.ConnectorException", "java.util.List"), 1816);
		ajc$tjp_38 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getActionDetailsOfEmployees", "branobex.connector.SAPHRInternalConnector", "com.sap.conn.jco.JCoDestination:java.lang.String:java.util.List", "destination:identity:actionCodeList", "branobex.connector.ConnectorException", "java.lang.String"), 1927);
		ajc$tjp_39 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "arrangeActionTypeResult", "branobex.connector.SAPHRInternalConnector", "java.lang.String:java.util.List", "actionTypes:userActionInfoRow", "", "java.util.List"), 2012);
		ajc$tjp_40 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "actionTypesToList", "branobex.connector.SAPHRInternalConnector", "java.lang.String", "actionTypes", "", "java.util.List"), 2046);
		ajc$tjp_41 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "prepareMapFromResultString", "branobex.connector.SAPHRInternalConnector", "java.util.List", "userActionInfoRow", "", "org.apache.commons.collections.MultiMap"), 2074);
	}

	/**
	 * Function for populating Action Code and Action Name Map.
	 * @param destination
	 * @param actionCodeList
	 * @throws ConnectorException
	 */
	private void populateActionCodeAndActionTextData(JCoDestination destination, List<String> actionCodeList)
			throws ConnectorException {

		// Each traced method builds a join point from its descriptor and arguments, reports entry,
		// and then reports either its exit with the return value or any Throwable. The Throwable
		// is rethrown unchanged, so callers see the same exception.
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_34,this,this,destination,actionCodeList);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		List actionCodeandActionTextResultData;
		// The map is recreated on each call, so a retry after an IN-clause failure starts empty.
		_actionCodeActionTextMap = new HashMap<String, String>();

		List fields = new ArrayList();
		fields.add("MASSN");
		fields.add("MNTXT");

		// An empty code list skips the query and leaves the map empty.
		if (!actionCodeList.isEmpty()) {
			// Each element is one condition string that covers a group of codes.
			List actionCodeListModified = prepareQueryInClauseCondition(actionCodeList, "MASSN");
			try {
				for (String actionCode : (List<String>) actionCodeListModified) {
					
					// Language and client conditions come first, followed by the code group
					// condition.
					List options = new ArrayList();
					options.add(_sprsl.toString());
					options.add(_mandt.toString());
					options.add(actionCode);

					actionCodeandActionTextResultData = new ArrayList();
					// Two fields joined by '#': for example, a row "A1#Text" maps code "A1" to
					// "Text".
					actionCodeandActionTextResultData = querySAPTable(destination, "T529T", options, fields,
							"DATA", "#");

					if (!Util.isEmpty(actionCodeandActionTextResultData)) {

						if (log.isDebugEnabled()) {
							log.debug("Data received for Action Code " + actionCode + " is - "
									+ actionCodeandActionTextResultData);
						}

						for (String action : (List<String>) actionCodeandActionTextResultData) {
							if (Util.isNotNullOrEmpty(action)) {
								try {
									// Rows without '#' are ignored. Only the first '#' splits, so
									// a text that contains '#' stays whole.
									if (action.contains("#")) {
										int delimiterIndex = action.indexOf("#");
										String actionTextName = (action.substring(delimiterIndex + 1, action.length()));
										String actionCodeValue = (action.substring(0, delimiterIndex));

										if (Util.isNotNullOrEmpty(actionCodeValue) && Util.isNotNullOrEmpty(actionTextName))
											_actionCodeActionTextMap.put(actionCodeValue, actionTextName);
									}
								} catch (Exception exception) {
									if (log.isWarnEnabled()) {
										log.warn(
												"Exception occured while populating ActionCodeAndActionTextMap "
														+ exception);
									}
								}
							}
						}
					}
				}
				if (log.isDebugEnabled()) {
					log.debug(
							"Map populated for Action Code and Action Name is " + _actionCodeActionTextMap);
				}
			} catch (ConnectorException e) {
					// The warning includes the current IN-clause range from getQueryInClauseRange.
					log.warn("SAP query 'IN Clause' doesn't work with range "+getQueryInClauseRange());
					// When handleSapInClauseException returns true, the method calls itself with
					// the same arguments; when it returns false, the error is only logged.
					if(handleSapInClauseException(e)) {
						populateActionCodeAndActionTextData(destination, actionCodeList);
					}
			}
		} else if (log.isInfoEnabled()) {
			log.info("Action Code List is null");
		}
		// Reports a normal exit to the tracing aspect, with no return value.
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		}
		catch(Throwable e)
		{
			// Reports the failure to the aspect; the next statement rethrows it unchanged.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e);
			throw e;
		}
		
	}

	/**
	 * Function for populating Action Codes and Reasons for each Action Code.
	 * @param destination
	 * @param actionCodeList
	 * @throws ConnectorException
	 */
	private void populateActionCodesWithActionReasonData(JCoDestination destination, List<String> actionCodeList)
			throws ConnectorException {

		// Same tracing wrapper as the other traced methods.
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_35,this,this,destination,actionCodeList);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		// Builds action code to (reason code to reason text) from T530T. Rows "MASSN#MASSG#MGTXT"
		// are expected to arrive grouped by action code. Within one code group, a new inner map
		// starts whenever the action code changes. For example, rows "A#01#x", "A#02#y", "B#01#z"
		// give {A={01=x, 02=y}, B={01=z}}.
		_actionCodesActionReasonMap = new HashMap<String, Object>();
		String reasonOfActionName;
		String reasonOfActionCode;
		String actionType;
		
		List fields = new ArrayList();
		fields.add("MASSN");
		fields.add("MASSG");
		fields.add("MGTXT");

		// Util.isEmpty is used here; it also accepts a null list.
		if (!Util.isEmpty(actionCodeList)) {
			
			int actionTypeCounter;
			
			// The same grouping of codes as the action text query.
			List actionCodeListModified = prepareQueryInClauseCondition(actionCodeList, "MASSN");
			
			for (String actionCode : (List<String>) actionCodeListModified) {
				// The counter and the inner map are reset for every code group, so groups do not
				// share reason maps.
				actionTypeCounter = 0;
				HashMap populateReasonTextandReasonCodeMap = new HashMap();
				String prevActionType = null;
				if(Util.isNotNullOrEmpty(actionCode))
				{
					List options = new ArrayList();
					options.add(_sprsl.toString());
					options.add(_mandt.toString());
					options.add(actionCode);
					
					if (log.isDebugEnabled()) {
						log.debug("options list for Action Code " + actionCode + " is - " + options);
					}
					
							// This query sits outside any try, so a ConnectorException leaves the
							// method; unlike the action text query, there is no IN-clause retry
							// here.
							List reasonCodeReasonTextList = querySAPTable(destination, "T530T", options,
									fields, "DATA", "#");
							if (!Util.isEmpty(reasonCodeReasonTextList)) {
								
								if (log.isDebugEnabled()) {
									log.debug("Data received for Action Code " + actionCode + " is - "
											+ reasonCodeReasonTextList);
								}
								
								for (String reasonCodeandReasonText : (List<String>) reasonCodeReasonTextList) {
									reasonOfActionName = null;
									reasonOfActionCode=null;
									actionType = null;
									if (Util.isNotNullOrEmpty(reasonCodeandReasonText)) {
										try {
											if (reasonCodeandReasonText.contains("#")) {
												// Split keeps empty middle values, so "A##x" gives
												// an empty reason code and the row is not stored.
												String[] reasonCodeResults = reasonCodeandReasonText
														.split("#");

												actionType = reasonCodeResults[0];

												// The first row of a group sets the starting action
												// code.
												if(actionTypeCounter == 0){
													prevActionType = reasonCodeResults[0];
													actionTypeCounter++;
												}
												
												// A new action type starts a new reason map
												if(!prevActionType.equals(reasonCodeResults[0])){
													prevActionType = reasonCodeResults[0];
													populateReasonTextandReasonCodeMap = new HashMap();
												}
												
												
												// A row with only two parts sets the reason code but
												// no text; it is skipped by the check below.
												if (reasonCodeResults.length > 1) {
													reasonOfActionCode = reasonCodeResults[1];
												}
												
												if (reasonCodeResults.length > 2) {
													reasonOfActionCode = reasonCodeResults[1];
													reasonOfActionName = reasonCodeResults[2];
												}
												
												// Both reason code and reason text must be present
												// for the row to be stored.
												if (!Util.isEmpty(reasonOfActionCode)
														&& !Util.isEmpty(reasonOfActionName)) {
													populateReasonTextandReasonCodeMap.put(reasonOfActionCode,
															reasonOfActionName);
												}
											}
										} catch (Exception exception) {
											if (log.isErrorEnabled()) {
												log.error(
														"Exception occured while populating ActionCodesWithActionReasonDetailsMap "
																+ exception);
											}
										}
									}
									// The same inner map is put again for each row of an action
									// code; only the entries inside it grow.
									if (!Util.isEmpty(populateReasonTextandReasonCodeMap)) {
										_actionCodesActionReasonMap.put(actionType,
												populateReasonTextandReasonCodeMap);
									}
								}
							}

					}
			}
			if (log.isDebugEnabled()) {
				log.debug("Map populated for Action Codes and its associated Reasons is "
						+ _actionCodesActionReasonMap);
			}
		} else if (log.isInfoEnabled()) {
			log.info("Action Code List is null");
		}
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
	 }catch(Throwable e){
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e);
		throw e;}
	
	}

	/**
	 * Function for formatting the input date into the server date format.
	 * @param inputDate
	 * @return date
	 * @exception ConnectorException
	 */
	private String getFormattedDate(String inputDate) throws ConnectorException {
		
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_36,this,this,inputDate);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			
		String tempDate = null;
		Date date = null;

		// Parse errors are swallowed, so the caller gets null and decides what to write instead.
		try {
			if (Util.isNotNullOrEmpty(inputDate)) {
				// Uses the shared compact formatter, so the input must be in yyyyMMdd form.
				date = _dateFormatter.parse(inputDate);
				tempDate = _serverDateFormatter.format(date);
			}
		} catch (ParseException exception) {
			if (log.isErrorEnabled()) {
				log.error("ParseException occured while formatting date " + exception);
			}
		} catch (Exception exception) {
			if (log.isErrorEnabled()) {
				log.error("Exception occured while formatting date" + exception);
			}
		}
	 	ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, tempDate);	 
		return tempDate;

	} catch(Throwable e) {
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e); throw e;}
	}

	/**
	 * Function for getting the Action Details for Users.
	 * @param destination
	 * @param identity
	 * @param actionCodeList
	 * @param isJSON
	 * @return actionInfo0000DetailsList
	 * @throws ConnectorException
	 */
	 
	private List<String> getActionDetailsOfUser(JCoDestination destination, String identity,
			List<String> actionCodeList,final Boolean isJSON) throws ConnectorException {
		
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_37,this,this,new Object[]{destination,identity,actionCodeList,isJSON});
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		
		StopWatch sw = null;
		List fields = new ArrayList();
		fields.add("MASSN");
		fields.add("MASSG");
		fields.add("BEGDA");
		fields.add("ENDDA");

		List userActionInfoDetailsResult;
		List modifieduserActionInfoDetails;
		List actionInfo0000DetailsList = new ArrayList();
        // Shared by all code groups, so JSON mode returns one array that covers every group.
        final StringBuilder jsonString = new StringBuilder();
        String actionCSVRow;
		// The base conditions are the employee and the client; each code group condition is added
		// and removed in turn.
		List options = new ArrayList();
		options.add(createQueryString("PERNR = '", identity));
		options.add(_mandt.toString());
		
        // The header is written even when no code is configured, so JSON mode then returns an
        // empty array.
        if (isJSON) {
            prepareHeader("Actions", jsonString);
        }
        
		if (!Util.isEmpty(actionCodeList)) {
			try {
				// prepareQueryInClauseCondition groups the codes; actionTypesToList later reads
				// the codes back out of each group condition.
				List actionCodeListModified = prepareQueryInClauseCondition(actionCodeList, "MASSN");
				for (String actionCode : (List<String>) actionCodeListModified) {
					if (Util.isNotNullOrEmpty(actionCode)) {
						// The code group becomes the third condition for exactly one query.
						options.add(actionCode);
						if (log.isDebugEnabled()) {
							log.debug("options list for Action Code " + actionCode + " is - " + options);
							sw = new StopWatch();
							sw.start();
						}
						userActionInfoDetailsResult = querySAPTable(destination, "PA0000", options, fields,
								"DATA", "#");
						
						if (log.isDebugEnabled()) {
							sw.stop();
							log.debug("Data received for Action Code " + actionCode + " is - " + userActionInfoDetailsResult
									+ " time taken is " + sw.getTime() + " MiliSeconds");
						}

						if (!Util.isEmpty(userActionInfoDetailsResult)) {

							// Reorders the rows to follow the code order inside the group
							// condition.
							modifieduserActionInfoDetails = arrangeActionTypeResult(actionCode,
									userActionInfoDetailsResult);

							for (String userActionInfoRow : (List<String>) modifieduserActionInfoDetails) {
		                        // JSON items end with " ," and prepareFooter removes the last
		                        // comma.
		                        if (isJSON) {
		                            prepareActionJSONData(userActionInfoRow, jsonString, identity);
		                        } else {
		                            actionCSVRow = prepareActionCSVData(userActionInfoRow);
		                            actionInfo0000DetailsList.add(actionCSVRow);
		                        }
							}
						}
						// Removing the group condition leaves only the employee and client
						// conditions for the next group.
						options.remove(actionCode);
					}
				}
			} catch (Exception exception) {
				if (log.isErrorEnabled()) {
					log.error("Exception occured while getting Action information for user " + identity
							+ " Exception " + exception);
				}
			}
		} else if (log.isInfoEnabled()) {
			log.info("Action Code List is null");
		}
		
        // The footer closes the array even when no row was found, giving { "Actions": [ ] }.
        if (isJSON) {
            prepareFooter(jsonString);
            actionInfo0000DetailsList.add(jsonString.toString());

        }
		
		if (log.isDebugEnabled()) {
			log.debug("Action Details for user " + identity + " are - " + actionInfo0000DetailsList);
		}
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, actionInfo0000DetailsList);
		return actionInfo0000DetailsList;
		}
		catch(Throwable e)
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e);
			throw e;
		}
		}
		
	/**
	 * Function for getting the Action Details of an employee as JSON data.
	 * @param destination
	 * @param identity
	 * @param actionCodeList
	 * @return JSON string of the action details
	 * @throws ConnectorException
	 */
	private String getActionDetailsOfEmployees(JCoDestination destination, String identity,
			List<String> actionCodeList) throws ConnectorException {
		
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_38,this,this,new Object[]{destination,identity,actionCodeList});
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		
		StopWatch sw = null;
		List fields = new ArrayList();
		fields.add("MASSN");
		fields.add("MASSG");
		fields.add("BEGDA");
		fields.add("ENDDA");

		List userActionInfoDetailsResult;
		List modifieduserActionInfoDetails;
        final StringBuilder jsonString = new StringBuilder();
		List options = new ArrayList();
		options.add(createQueryString("PERNR = '", identity));
		options.add(_mandt.toString());
		
		// An empty code list returns "", which adds nothing to the caller's array.
		if (!Util.isEmpty(actionCodeList)) {
			try {
				List actionCodeListModified = prepareQueryInClauseCondition(actionCodeList, "MASSN");
				for (String actionCodeBucket : (List<String>) actionCodeListModified) {
					if (Util.isNotNullOrEmpty(actionCodeBucket)) {
						options.add(actionCodeBucket);
						if (log.isDebugEnabled()) {
							log.debug("options list for Action Code " + actionCodeBucket + " is - " + options);
							sw = new StopWatch();
							sw.start();
						}
						userActionInfoDetailsResult = querySAPTable(destination, "PA0000", options, fields,
								"DATA", "#");
						
						if (log.isDebugEnabled()) {
							sw.stop();
							log.debug("Data received for Action Code " + actionCodeBucket + " is - " + userActionInfoDetailsResult
									+ " time taken is " + sw.getTime() + " MiliSeconds");
						}

						if (!Util.isEmpty(userActionInfoDetailsResult)) {

							modifieduserActionInfoDetails = arrangeActionTypeResult(actionCodeBucket,
									userActionInfoDetailsResult);

							// prepareActionJSONData adds EmployeeNumber in central person mode, so
							// the merged array shows which employment each action belongs to.
							for (String userActionInfoRow : (List<String>) modifieduserActionInfoDetails) {
		                            prepareActionJSONData(userActionInfoRow, jsonString, identity);
		                    }
						}
						options.remove(actionCodeBucket);
					}
				}
			} catch (Exception exception) {
				if (log.isWarnEnabled()) {
					log.warn("Exception occurred while getting Action information for user " + identity
							+ " Exception ", exception);
				}
			}
		} else if (log.isDebugEnabled()) {
			log.debug("Action Code List is null");
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Action Details for user " + identity + " are - " + jsonString.toString());
		}
		// The same text is reported to the tracing aspect and returned.
		String resultForExit = jsonString.toString();
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, resultForExit);
		return jsonString.toString();
		}
		catch(Throwable e)
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e);
			throw e;
		}
		}

	/**
	 * Function that prepares actionType Result response for each action
	 * @param actionTypes
	 * @param userActionInfoRow
	 * @return result rows ordered by the action types of the condition
	 */
	private List<String> arrangeActionTypeResult(String actionTypes, List<String> userActionInfoRow) {
		
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_39,this,this,actionTypes,userActionInfoRow);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		
		List arrangedUserInfoLs = new ArrayList();
		// The codes are read back from the text between the parentheses of the condition.
		List actionTypels = actionTypesToList(actionTypes);
		// Groups the rows by the text before their first '#', keeping each row's remainder.
		MultiMap userInfoMap = prepareMapFromResultString(userActionInfoRow);
		// Iterating the clause's codes, not the map, is what fixes the output order.
		for (String actionType : (List<String>) actionTypels) {
			if (userInfoMap.containsKey(actionType)) {
				List valueList = (List) userInfoMap.get(actionType);
				for (String value : (List<String>) valueList) {
					arrangedUserInfoLs.add(actionType + value);
				}
			}
		}
		 
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, arrangedUserInfoLs);
		return arrangedUserInfoLs;
		
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e);
			throw e;}
	}

	/**
	 * Extracts the action types listed between the parentheses of an IN clause condition.
	 * @param actionTypes
	 * @return list of action types
	 */
	private List<String> actionTypesToList(String actionTypes) {
		
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_40,this,this,actionTypes);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		
		List actionTypeLs = new ArrayList();
		// Uses the first '(' and the first ')'; a code containing a parenthesis would cut the list
		// short.
		int startIndex = actionTypes.indexOf('(');
		int endIndex = actionTypes.indexOf(')');
		String modifiedActionTypes = actionTypes.substring(startIndex + 1, endIndex);
		// Quotes are removed before the CSV split, so codes come back unquoted.
		String actionTypesCSV = modifiedActionTypes.replace("'", "");
		actionTypeLs = Util.csvToList(actionTypesCSV);
		
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, actionTypeLs);
		return actionTypeLs;
		
		} catch(Throwable e) {
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e);
		throw e;}
	}

	/**
	 * Groups result rows by action type; each value keeps the rest of the row starting at the delimiter.
	 * @param userActionInfoRow
	 * @return map of action type to row remainders
	 */
	private MultiMap prepareMapFromResultString(List<String> userActionInfoRow) {
		
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_41,this,this,userActionInfoRow);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		
		// MultiValueMap keeps every value under a key in insertion order, so repeated codes keep
		// all their rows.
		MultiMap map = new MultiValueMap();
		for (String userActionInfo : userActionInfoRow) {
			// A row without '#' gives -1 here, and substring(0, -1) throws.
			int index = userActionInfo.indexOf("#");
			String actionType = userActionInfo.substring(0, index);
			// Keeps the '#' at the split point, so concatenating code and value rebuilds the row.
			String reasonData = userActionInfo.substring(index);
			map.put(actionType, reasonData);
		}
		 
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, map);
		return map;
		
		} catch(Throwable e) {
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e);
		throw e;}
	}
	
	
	/**	
	 * Populates action codes, action text and action reason data
	 * @param destination A JCoDestination object to the SAP system
	 * @param employeeId the employee for which the maps are populated
	 * @throws ConnectorException
	 */
	@SuppressWarnings("unchecked")
	public void populateActionMaps(JCoDestination destination, String employeeId) throws ConnectorException {
		// Only the presence of the attribute is checked here; the code list itself comes from
		// _infotype0000, read at construction.
		String actionCodesToSupport = getStringAttribute("actionToSupport");
		
		try {
			StringBuilder logmsg = new StringBuilder("Building Action Details List");
			logApplicationNameAndEmployeeId(employeeId, logmsg);
			
			if(Util.isNotNullOrEmpty(actionCodesToSupport)){
				if(log.isDebugEnabled()){
					log.debug(new StringBuilder("Supported Action codes received from Application are - ").append(
							actionCodesToSupport).toString());
				}
				//Will be executed only once 
				if(Util.isEmpty(_actionCodeActionTextMap)){
					// Splits the CSV stored at construction into the code list that every action
					// query uses.
					_supportedActionList = Util.csvToList(_infotype0000);
					
					// Reads the client number again before the maps are built.
					_clientNumber = getStringAttribute("clientNumber");
					
					// The text map is filled before the reason map; both use the same code list.
					populateActionCodeAndActionTextData(destination,_supportedActionList);
					populateActionCodesWithActionReasonData(destination, _supportedActionList);
				}
			}
		} catch (Exception e) {
			if(log.isErrorEnabled()) log.error(new StringBuilder("Exception found while populating the action maps for employee ").append(employeeId).append(" in the application ").append(_applicationName).append(".").append(" Exception: ").append(e).toString());
		}
	}
	
	/**
	 * This function appends the action header names to the string passed
	 * @param header The header to be appended
	 * @param jsonString the string to which action header has to be appended
	 */
	private void prepareHeader(String header, StringBuilder jsonString) {
		jsonString.append(" { \"");
		jsonString.append(header);
		jsonString.append("\": [");
	}

	/**
	 * This function appends the ending of json string passed
	 * @param jsonString the string to which the ending has to be appended
	 **/
	
	private void prepareFooter(StringBuilder jsonString) throws ConnectorException {
			try{
				// Only a comma at the very end is removed; items end with " ," so the space before
				// it stays.
				if(jsonString.toString().endsWith(",")){
					jsonString.deleteCharAt(jsonString.length()-1);
				}
				jsonString.append(" ] } ");	
			}catch(Exception exception){
				if(log.isErrorEnabled()) log.error(new StringBuilder("Exception found while preparing JSON footer. Exception ").append(exception).toString());
			}
		}

	/**
	 * This function appends the action codes to the string passed for json
	 * @param userActionInfoRow the '#' separated action details of the employee
	 * @param jsonString the string to which the action data has to be appended
	 * @param employeeId the employeeId for which data has to be prepared
	 */
	private void prepareActionJSONData(String userActionInfoRow, StringBuilder jsonString, String employeeId) throws ConnectorException {
		String actionCodevalue = null;
		String actionReasonvalue = null;
		String actionName = null;
		String reasonName = null;
		String startDate = null;
		String endDate = null;
	
		try{
			// Split keeps empty middle values, so positions stay fixed for "A##b#e"; a row with
			// fewer than four parts throws when an index is read.
			String[] tokenList = userActionInfoRow.split("#");
			
			actionCodevalue = tokenList[0].trim();
			actionReasonvalue = tokenList[1].trim();
			
			if(Util.isNotNullOrEmpty(actionCodevalue)){
				// Null when the code has no text in the map; an empty name is then written.
				actionName = _actionCodeActionTextMap.get(actionCodevalue);
				
				Map getActionReasonFromMap = new HashMap();				
				// The inner reason map for this action code; null when the code has no reasons.
				getActionReasonFromMap = (HashMap)_actionCodesActionReasonMap.get(actionCodevalue);
					
				if(Util.isNotNullOrEmpty(actionReasonvalue) && !Util.isEmpty(getActionReasonFromMap)){
					reasonName = (String) getActionReasonFromMap.get(actionReasonvalue);
				}
				jsonString.append("{ \"ActionTypeCode\" : \"");
				jsonString.append((Util.isNotNullOrEmpty(actionCodevalue))? actionCodevalue : "");
				jsonString.append("\", \"ActionTypeName\": \"");
				jsonString.append(((Util.isNotNullOrEmpty(actionName)) ? actionName : ""));
			}
			jsonString.append("\", \"ReasonCode\" : \"");
			jsonString.append(((Util.isNotNullOrEmpty(actionReasonvalue) ? actionReasonvalue : "")));
			jsonString.append("\", \"ReasonTypeText\": \"");
			jsonString.append(((Util.isNotNullOrEmpty(reasonName) ? reasonName : "")));
			jsonString.append("\", \"ActionStartDate\" : \"");
			startDate = tokenList[2].trim();
			jsonString.append((Util.isNotNullOrEmpty(startDate) ? getFormattedDate(startDate) : ""));
			jsonString.append("\", \"ActionEndDate\" : \"");
			endDate = tokenList[3].trim();
			jsonString.append((Util.isNotNullOrEmpty(endDate) ? getFormattedDate(endDate) : ""));
			
			// Only central person output names the employment, since several employments can be
			// merged into one array.
			if(isNativeIdentityCP){
				jsonString.append("\", \"EmployeeNumber\" : \"");
				jsonString.append(employeeId);
			}
			// Each item ends with " ," for the next item; prepareFooter removes the last comma.
			jsonString.append("\" } ,");
		}catch(Exception exception){
			if(log.isErrorEnabled()) log.error(new StringBuilder("Exception found while preparing JSON data. Exception ").append(exception).toString());
		}
	}
	
	/**
	 * This function builds the action details for csv
	 * @param userActionInfoRow the '#' separated action details of the employee
	 * @return the action details as a comma separated string
	 */
	private String prepareActionCSVData(String userActionInfoRow) throws ConnectorException {
			String actionCodevalue = null;
			String actionReasonvalue = null;
			String actionName = null;
			String reasonName = null;
			String startDate = null;
			String endDate = null;
			StringTokenizer tokenList = null;
			StringBuilder actionInfo0000 = null;
			
			try{
				actionInfo0000 = new StringBuilder();
				// StringTokenizer treats consecutive '#' as one separator, so every one of the
				// four positions needs a non-empty value or later values shift left.
				tokenList = new StringTokenizer(userActionInfoRow, "#");
				
				actionCodevalue = tokenList.nextToken();
				actionReasonvalue = tokenList.nextToken();
				
				if(Util.isNotNullOrEmpty(actionCodevalue)){
					actionName = _actionCodeActionTextMap.get(actionCodevalue);
					
					HashMap getActionReasonFromMap = new HashMap();				
					getActionReasonFromMap = (HashMap)_actionCodesActionReasonMap.get(actionCodevalue);
					if(Util.isNotNullOrEmpty(actionReasonvalue) && !Util.isEmpty(getActionReasonFromMap)){
						reasonName = (String) getActionReasonFromMap.get(actionReasonvalue);
					}
					actionInfo0000.append("ActionTypeCode=");
					// Inside this branch the code is known to be non-empty, so "Null" never
					// appears here.
					actionInfo0000.append((Util.isNotNullOrEmpty(actionCodevalue) ? actionCodevalue : "Null"));
					actionInfo0000.append(", ActionTypeName=");
					actionInfo0000.append(((Util.isNotNullOrEmpty(actionName)) ? actionName : "Null"));
				}
				actionInfo0000.append(", ReasonCode=");
				actionInfo0000.append(((Util.isNotNullOrEmpty(actionReasonvalue) ? actionReasonvalue : "Null")));
				actionInfo0000.append(", ReasonTypeText=");
				actionInfo0000.append(((Util.isNotNullOrEmpty(reasonName) ? reasonName : "Null")));
				actionInfo0000.append(", ActionStartDate=");
				startDate = tokenList.nextToken();
				actionInfo0000.append((Util.isNotNullOrEmpty(startDate) ? getFormattedDate(startDate) : "Null"));
				actionInfo0000.append(", ActionEndDate=");
				endDate = tokenList.nextToken();
				actionInfo0000.append((Util.isNotNullOrEmpty(endDate) ? getFormattedDate(endDate) : "Null"));
			}catch(Exception exception){
				if(log.isErrorEnabled()) log.error(new StringBuilder("Exception found while preparing CSV action data. Exception ").append(exception).toString());
			}
		// Returns the partial text when a token was missing and the exception was caught.
		return actionInfo0000.toString();
	}
	
	/**
	 * This method builds the Resource Object of an employee
	 * @throws ConnectorException, JCoException
	 */
	protected ResourceObject buildAccountObject(JCoDestination destination,	Schema schema, Employee emp, Map<String, Object> state) throws ConnectorException, JCoException {
		StopWatch sw = null;
		Attributes attrs = new Attributes();
		Attributes additionalAttrs = null;
		ResourceObject object = null;

		try {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("Building Account: ").append(emp.toString()).toString());
				sw = new StopWatch();
				sw.start();
			}

			// The allowed error list holds "009"; the RETURN NUMBER values listed here are skipped
			// instead of failing the BAPI.
			List allow = new ArrayList();
			allow.add(new String("009"));
			// Organization data runs first inside employeeDetails, so a rejected employee costs no
			// further queries.
			if (employeeDetails(emp, attrs, destination, schema, allow)) {
				StringBuilder logmsg = new StringBuilder("Populating Resource Object");
				logApplicationNameAndEmployeeId(emp.getEmployeeId(), logmsg);
				object = buildResourceObject(destination, schema, attrs, state);
			}
			
			// Additional attributes are fetched only for a successfully built object.
			if (object!=null) {
				attrs = object.getAttributes();
				// A null BAPI name skips the custom call.
				if (_additionalAttrBAPI!=null) {
					if (log.isDebugEnabled()) {
						log.debug(new StringBuilder("Custom BAPI ").append(_additionalAttrBAPI)
								.append(" to fetch additional attributes is detected during connection.")
								.append("Fetching additional attributes for account ").append(emp.toString()).toString());
					}
					
					// The returned attributes are merged over the built ones, so custom values
					// replace standard ones with the same name.
					additionalAttrs = fetchAdditionalAttributes(schema, emp, object);
					if (additionalAttrs!=null) { 
						attrs.putAll(additionalAttrs);
						object.setAttributes(attrs);
					}
				}
			}
			
			if (log.isDebugEnabled()) {
				sw.stop();
				log.debug(new StringBuilder("Time taken to build account object for Employee Id: ").append(emp.toString()).append(" : ").append(sw.getTime()).append(" MiliSeconds").toString());
			}
		} catch (Exception e) {
			// Messages matching an ignore substring are logged and swallowed; the object built so
			// far, possibly null, is returned.
			if (!checkExceptionToIgnore(e)) {
				if (log.isErrorEnabled()) {
					log.error(new StringBuilder("Exception while building resource object ").append(e).toString());
				}
				throw e;
			}
		}

		return object;
	}

	/**
	 * This method checks the exception message 
	 * and returns true if the error message matches the list of error messages 
	 * to be ignored
	 */
	private boolean checkExceptionToIgnore(Exception e) {
		boolean continueAgg = false;
		String errorMsg = e.getMessage();
		if(Util.isNotNullOrEmpty(errorMsg) && !Util.isEmpty(_listOfExceptionsToIgnore)){
			for(String exceptionToIgnore : _listOfExceptionsToIgnore){
				// contains is case-sensitive and matches anywhere in the message.
				if(errorMsg.contains(exceptionToIgnore)) {
					if(log.isErrorEnabled()) {
						log.error(new StringBuilder("Skipping error message ").append(errorMsg).append(" and continuing with the aggregation").toString());
					}
					continueAgg = true;
					break;
				}
			}
		}
		return continueAgg;
	}

	/**
	 * Fetches additional attributes of the employee through the custom BAPI
	 * and reads them from the returned table
	 * @throws ConnectorException, JCoException
	 */
	private Attributes<String, Object> fetchAdditionalAttributes(Schema schema, Employee emp, ResourceObject object) throws ConnectorException, JCoException {
		Attributes attrs = new Attributes();
		
		Map paramMap = new HashMap();
		// The BAPI name is the one configured in additionalAttrBAPI.
		paramMap.put("metadata_bapiName", _additionalAttrBAPI);
		//Hard coding this for HR BAPI
		paramMap.put("mandatoryInputParams_PERNR", emp.getEmployeeId());
		if(getAttribute("customParameterForAdditionalAttrBAPI")!= null)
			paramMap.put("additionalInputParams_BAPIAdditionalAttributes", getAttribute("customParameterForAdditionalAttrBAPI"));
		// Uses the connector's _destination field, not a destination passed by the caller.
		paramMap.put("metadata_destination", _destination);
		paramMap.put("metadata_structureName", "EMPLOYEE_DETAILS");
		//Hard Coding table name for Custom BAPIs
		paramMap.put("metadata_tableName", "ADDITIONAL_ATTRIBUTE_LIST");
		paramMap.put("ResourceObject", object);
		paramMap.put("schema", schema);
		// Loading the input must come before executeBAPI, since the processor keeps it between the
		// two calls.
		_bapiProcessorObject.createInputForBAPI(paramMap);
		// PERNR is the only mandatory input checked for this BAPI.
		JCoTable outputTable = _bapiProcessorObject.executeBAPI(_mandatoryListForAddAttrBAPI);
		
		// Attributes are filled in place; an empty table leaves them empty.
		readAdditionalAttributesFromTable(outputTable, schema, attrs); 
		
		return attrs;
	}

	
	/**
	 * Reads the first row of the table and maps SAP attribute names
	 * to their display names; only attributes present in the schema are kept
   	 * @throws ConnectorException
	 */
	private void readAdditionalAttributesFromTable(JCoTable outputTable, Schema schema, Attributes<String, Object> attrs) throws ConnectorException {

		if (outputTable!=null && !outputTable.isEmpty()) {
			JCoRecordFieldIterator fields = outputTable.getRecordFieldIterator();
			// Positions the table on its first row, so the field iterator reads that row.
			outputTable.firstRow();
			if (fields!=null) {
				while (fields.hasNextField()) {
					
					JCoRecordField field = fields.nextRecordField();
					String name  = field.getName();
					String type  = field.getTypeAsString();
					String val = Util.getString(field.getString());

					if (log.isDebugEnabled()) {
						log.debug(new StringBuilder("Attribute [").append(name)
								.append("] Type[").append(type).append("] val[").append(val).append("].").toString());
					}
					
					// Empty names and values are skipped, so blank SAP fields do not overwrite
					// existing attributes.
					if (Util.isNotNullOrEmpty(name) && Util.isNotNullOrEmpty(val)) {	
						String displayName = resolveDisplayName(name);
						if (Util.isNotNullOrEmpty(displayName)) {
								// "0000-00-00" is treated like an empty date.
								if (val.compareTo("0000-00-00")!=0) {
									// Names that the schema does not define are dropped and logged
									// at debug level.
									if (schema.getAttributeNames().contains(displayName)) {
										attrs.put(displayName, val);
									}		 
									else if (log.isDebugEnabled()) { 
										log.debug(new StringBuilder("schema does not contain ").append(displayName).append(" attribute").toString());
									}
								}
						}else
							if (log.isDebugEnabled()) log.debug(new StringBuilder("Could not find mapping for [").append(name).append("]").toString());
					}
				}
	        }
		}
		// Clears the shared output table after reading, so its rows do not carry over to the next
		// call.
		outputTable.clear();
	}	
	

	
	/**
	 * This method prepares a header for logging containing the application name, Employee ID
	 * @param employeeId Identifier of the employee being built
	 * @param logMsg Message to be logged
	 */
	public void logApplicationNameAndEmployeeId(String employeeId, StringBuilder logMsg) {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder("Application : ").append(getApplication().getName()).append(", Id : ").append(employeeId).append(", message : ").append(logMsg).toString());
		}
	}

	/**
	 * This method prepares the condition string for a query
	 * @param strCondition the condition, ending with the opening quote of the value
	 * @param object the value to be compared; single quotes in it are doubled
	 */
	private String createQueryString(String strCondition, String object) {

		StringBuilder strSB = new StringBuilder();
		
		strSB.append(strCondition);
		// Doubling quotes keeps the value inside one literal in the RFC_READ_TABLE option text.
		strSB.append(object == null ? null : object.replace("'", "''"));
		strSB.append("'");
		
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Data received for string to set condition for query is - ").append(strCondition).append(" ").append(object).toString());
		}
		
		return strSB.toString();
	}
    
  
    /**
     * Initializes the display names used for identity attributes
     * 
     */
    public void initializeAttrMapperDisName()
    {
        
        // The supervisor and position names are each resolved twice into separate fields, and both
        // fields hold the same value.
        _displayNameForSupervisor = this.ATTRIBUTE_MAPPER.getDisplayName("SUPERVISOR");
        _displayNameForPosition = this.ATTRIBUTE_MAPPER.getDisplayName("POSITION");
        _dispNameStat2Current = this.ATTRIBUTE_MAPPER.getDisplayName("STAT2_CURRENT");
        _dispNameStat2Next = this.ATTRIBUTE_MAPPER.getDisplayName("STAT2_NEXT");
        _stat2NextStartDate = this.ATTRIBUTE_MAPPER.getDisplayName("STAT2_NEXT_START_DATE");
        _attrEffectiveDates = this.ATTRIBUTE_MAPPER.getDisplayName("EFFECTIVE_DATES");
        _actionType400 = this.ATTRIBUTE_MAPPER.getDisplayName("Infotype0000");
        _actionType0000JSON = this.ATTRIBUTE_MAPPER.getDisplayName("Infotype0000JSON");
        _orgTxt = this.ATTRIBUTE_MAPPER.getDisplayName("ORGTXT");
        _attrSupervisor = this.ATTRIBUTE_MAPPER.getDisplayName("SUPERVISOR");
        _attrLastName = this.ATTRIBUTE_MAPPER.getDisplayName("LASTNAME");
        _orgUnit = this.ATTRIBUTE_MAPPER.getDisplayName("ORG_UNIT");
        _jobTxt = this.ATTRIBUTE_MAPPER.getDisplayName("JOBTXT");
        _jobId = this.ATTRIBUTE_MAPPER.getDisplayName("JOB");
        _posTxt = this.ATTRIBUTE_MAPPER.getDisplayName("POSTXT");
        _posId = this.ATTRIBUTE_MAPPER.getDisplayName("POSITION");
        _personExternalId = this.ATTRIBUTE_MAPPER.getDisplayName("PERSON_EXTERNAL_ID");
       
    }
    /**
     * Get various details for a single employee from SAP. These details are the
     * personal details, organization, address and communication data.
     * 
     * @param employee 
     *        Employee for whom details are being requested
     * @param attrs 
     *        Attributes to which the details will be added
     * @param destination
     *        JCoDestination to use for making function calls
     * @param schema
     *        Schema representing the attributes being requested
     * @param allow 
     *        List of allowed attributes
     * @return false if the organization data check fails, otherwise true
     */
    @SuppressWarnings("unchecked")
    public boolean employeeDetails(Employee employee, Attributes<String, Object> attrs,
                                          JCoDestination destination, Schema schema, List<String> allow) {
        // Collects up to two JSON sections, "LastNameChanges" and "SupervisorChanges", which are
        // joined at the end.
        StringBuilder jsonString = new StringBuilder();
        String personExternalId ="";
        String centralPersonId = "";
        try {
            String id = employee.getEmployeeId();

            if( log.isDebugEnabled() )
                log.debug(new StringBuilder().append("Getting other details for employee ").append(id).toString());

            // Run through the Org data first; stop if it fails
            if (!_isdisableOrgData) {
                // A false result from the organization check stops the method before any other
                // data is read.
                if (!getOrgData_InternalData(destination, attrs, employee))
                    return false;
            }
            // In central person mode the ID was set on the Employee during lookup; otherwise it is
            // fetched only when the schema defines the attribute.
            if(isNativeIdentityCP){
                centralPersonId =  employee.getCentralPersonID().trim();
                attrs.put("Central Person ID", centralPersonId);
            }else if(schema.getAttributeDefinition("Central Person ID") != null){
                // A one-element set is used because the lookup takes a set of personnel numbers.
                Set<String> empIdsSet = new HashSet<String>();         
                empIdsSet.add(employee.getEmployeeId());
                SAPHRIterator sapHrIterator = new SAPHRIterator(schema);
                Set<String> centralPersonIDsSet = sapHrIterator.getCPIdsfromPersonnelIds(empIdsSet, destination);
                String centralPersonID = null;
                // If several central person IDs come back, the last one in the set's iteration
                // order is kept.
                for(String cp : centralPersonIDsSet){
                    centralPersonID = cp;
                }
                if(!Util.isEmpty(centralPersonID)){
                    attrs.put("Central Person ID", centralPersonID);
                }
            }

            // A central person with recorded future employments gets one combined action JSON
            // across the primary employment and all future ones; everyone else gets the
            // single-employee actions.
            if(!Util.isEmpty(employee.getFutureEmployeeIds()) && isNativeIdentityCP){
                List<String> futureEmpIdsList = employee.getFutureEmployeeIds();
                if(schema.getAttributeDefinition(_actionType0000JSON) != null){
                    //add current employee action details in list.
                    futureEmpIdsList.add(0,employee.getEmployeeId());
                    // The primary personnel number was put first in the list, so its actions lead
                    // the array.
                    List<String> actionDataOfEmployee = getActionDataOfEmployees(futureEmpIdsList, destination, schema);
                    if(!Util.isEmpty(actionDataOfEmployee)){
                        // Stored as a one-element list holding the JSON text.
                        attrs.put(_actionType0000JSON, actionDataOfEmployee);
                    }
                }
            }else{
                // Add actions to the user data
                getActionData(id, attrs, destination, schema);
            }

            // Address data, unless disabled
            if( !_isdisableAddrsData )
                getAddressData(employee, attrs, destination, allow);

            // add employee number.
            String employeeId = attrs.getString("Employee Number");
            // The personnel number is used when neither organization nor address data set
            // "Employee Number".
            if(Util.getString(employeeId)== null){
                attrs.put("Employee Number", id);
            }
            //Adding personExternalId if it is in the schema
            if(schema.getAttributeDefinition(_personExternalId) != null && !skipPersonExternalIdAPICall){
                // Skipped for all later employees once a NOT_AUTHORIZED answer has set the skip
                // flag.
                personExternalId = getPersonExternalId(id,destination);
                attrs.put(_personExternalId, personExternalId);
                if(Util.isEmpty(personExternalId)){
                    // Records the central person ID for the audit log; outside central person mode
                    // that ID is the empty string.
                    cpIdsWithoutExternalId.add(centralPersonId);
                }
            }   
            
            // Personal data, unless disabled
            if(!_isdisablePersData){
                // Personal data comes from the two BAPIs; the last name history below is a
                // separate PA0002 query.
                getPersonalInformation(destination, schema, attrs, employee, allow);
                // Collecting last name changes for the effective dates
                if(schema.getAttributeDefinition(_attrEffectiveDates) != null){
                    // Starts the JSON with  { "LastNameChanges": [ .
                    prepareHeader("LastNameChanges", jsonString);
                    populateFutureLastNames(destination, id,jsonString);
                    if(jsonString.toString().endsWith(",")){
                        jsonString.deleteCharAt(jsonString.length()-1);
                    }
                    // Leaves the last name array closed but the object open with " ] , " so the
                    // supervisor section can follow.
                    jsonString.append(" ] , ");              
                }
            }

            // Communication data, unless disabled
            if( !_isdisableCommData )
                getCommData(destination, attrs, employee, allow);

            // Populating user with Current Stat2 data
            if(schema.getAttributeDefinition(_dispNameStat2Current) != null){
                // Only ACTIVE counts as current Active; FUTURE, INACTIVE, RETIREE and WITHDRAWN
                // are written as "Inactive".
                if(Util.nullSafeCaseInsensitiveEq("Active",employee.getStatus())){
                    attrs.put(_dispNameStat2Current, "Active");
                }else{
                    attrs.put(_dispNameStat2Current, "Inactive");
                }
            }
            // Populating user with Next Stat2 data
            if(schema.getAttributeDefinition(_dispNameStat2Next) != null){
                // A future hire's next status is Active as of its own action start date, so no
                // query is needed.
                if(Util.nullSafeCaseInsensitiveEq("FUTURE",employee.getStatus())){
                    attrs.put(_dispNameStat2Next, "Active");
                    attrs.put(_stat2NextStartDate,getFormattedDate(employee.getActionStartDate()));
                    
                }else{
                    // For everyone else, the first PA0000 record that begins after the server date
                    // gives the next status.
                    populateStat2Next(destination,schema,attrs,employee,_dispNameStat2Next,_stat2NextStartDate);
                }
            }
 
            // Fetching Supervisor details from position
            if(schema.getAttributeDefinition(_displayNameForSupervisor) != null){
                
                // The supervisor is resolved from the position attribute; without a position, no
                // supervisor or supervisor history is produced.
                String position = attrs.getString(_displayNameForPosition);
                if(Util.isNotNullOrEmpty(position)){
                    // The model chosen in initializeManagerRelationshipModel decides how the
                    // supervisor is found.
                    String supervisor = getSupervisor(destination,id,position,schema);
                    if(Util.isNotNullOrEmpty(Util.getString(supervisor))){
                        attrs.put(_displayNameForSupervisor,supervisor);
                    }
    
                    // Appended even when no history is known, giving an empty "SupervisorChanges"
                    // array.
                    jsonString.append(" \"SupervisorChanges\" : [");
                    
                    // Fresh history exists only when the lookup actually queried SAP; a cached
                    // supervisor ID leaves this null.
                    if( _supervisorsInJSONFormat != null ){
                        jsonString.append(_supervisorsInJSONFormat);
                        // The history is cached by position, so later employees in the same
                        // position reuse it.
                        if(_supervisorJSONDataCache != null){
                            _supervisorJSONDataCache.put(position, _supervisorsInJSONFormat.toString());
                        }
                    }else if( !Util.isEmpty(_supervisorJSONDataCache) && _supervisorJSONDataCache.containsKey(position)){                   
                        // Reuses the history stored for the same position when the supervisor came
                        // from cache.
                        String jsonDataSupervisor = _supervisorJSONDataCache.get(position);
                        if( log.isDebugEnabled() )
                            log.debug(new StringBuilder().append("Used cached copy of supervisor data in JSON format ").append(jsonDataSupervisor).append(" for id ").append(id).toString());
                        jsonString.append(jsonDataSupervisor);
                    }
                    else{
                        if(log.isDebugEnabled())
                            log.debug(new StringBuilder().append("Supervisor data in JSON format not found in cache for id ").append(id).toString());
                    }
                    // Closes the supervisor array and the object started by the last name section,
                    // for example  { "LastNameChanges": [...] ,  "SupervisorChanges" : [...]  ] }
                    // .
                    prepareFooter(jsonString);
                    // Cleared so the next employee does not inherit this employee's history.
                    _supervisorsInJSONFormat = null;
                } 
            }
            
            // Each description below is cached by its ID, so repeated organizations, jobs and
            // positions are read once.
            if(schema.getAttributeDefinition(_orgTxt) != null){
                String orgId = attrs.getString(_orgUnit);
                if(orgId != null){
                    // Reads HRP1000 object type O in the connector language.
                    String description = getFullOrgDescription(destination, orgId);
                    if(Util.getString(description)!= null)
                    attrs.put(_orgTxt, description);
                }
            }
            // Job text comes from HRP1000 object type C.
            if(schema.getAttributeDefinition(_jobTxt) != null){
                String jobId = attrs.getString(_jobId);
                if(jobId != null){
                    String description = getFullJobDescription(destination, jobId);
                    if(Util.getString(description)!= null)
                    attrs.put(_jobTxt, description);
                }
            }
            // Position text comes from HRP1000 object type S.
            if(schema.getAttributeDefinition(_posTxt) != null){
                String positionId = attrs.getString(_posId);
                if(positionId != null){
                    String description = getFullPositionDescription(destination, positionId);
                    if(Util.getString(description)!= null)
                    attrs.put(_posTxt, description);
                }
            }
            // Close the last-name section when no supervisor section followed it
            if(jsonString.toString().endsWith(" ] , ")){
                // Drops the trailing ", " so the text ends " ] " before the closing brace is
                // appended, giving  { "LastNameChanges": [...] } .
                jsonString.setLength(jsonString.length() - 2);
                jsonString.append("} ");
            }
            //Populating JSON property for User(Identity level)
            if(Util.isNotNullOrEmpty(jsonString.toString())){
                if(log.isDebugEnabled()){
                    String logMessage = "Effective data for employee ";
                    logMessage = logMessage.concat(id);
                    logMessage = logMessage.concat(" is: ");
                    logMessage = logMessage.concat(jsonString.toString());
                    log.debug(logMessage);
                }
                // The StringBuilder itself is stored as the attribute value, not a String copy.
                attrs.put(_attrEffectiveDates, jsonString);
            }

        } catch (Exception e) {
            // The exception is logged and true is still returned, so an employee with partial data
            // is still built.
            if (log.isErrorEnabled())
                log.error(new StringBuilder().append("Exception found while getting details for employee ")
                        .append(employee.getEmployeeId()).append("Exception: ").append(e).toString());
        }// details gathered before the failure are kept

        // Only the organization check can produce false.
        return true;
    }

    
    /**
     * Populating Future Data Manager for SS Model.
     * @param supervisorList
     * @return list of supervisors already in effect on the server date.
     * @throws ConnectorException 
     */
    @SuppressWarnings("unchecked")
    public List<String> populateFutureDataManagerForSSModel(List<String> supervisorList) throws ConnectorException {
        List<String> listOfSuperVisor = new ArrayList<String>();
        try {
            // A null or empty list returns an empty list, not null.
            if (!Util.isEmpty(supervisorList)) {
                for (String supervisors : supervisorList) {
                    // A row without '#' makes index 1 fail, which ends up as a ConnectorException.
                    String[] supervisorDetails = supervisors.split("#");
                    String supervisor = supervisorDetails[0].trim();
                    String startDate = supervisorDetails[1].trim();
                    if (Util.isNotNullOrEmpty(startDate)) {
                        Date beginDate = _dateFormatter.parse(startDate);
                        // Kept when the server date is on or after the begin date.
                        if (_serverDate.after(beginDate) || _serverDate.equals(beginDate)) {
                            listOfSuperVisor.add(supervisor);
                        }
                    }
                    // Future supervisors are recorded in the history even though they are not
                    // returned.
                    populateSupervisorForFutureData(supervisor, startDate);
                }
            }
        } catch (Exception e) {
            if(log.isErrorEnabled()){
                log.error(new StringBuilder("Getting exception while populating future data manager : ").append(e).toString());
            }
            // Every failure, including a parse error, stops the SS lookup for this employee.
            throw new ConnectorException(new StringBuilder("Getting exception while populating future data manager : ").append(e).toString());
        }

        return listOfSuperVisor;
    }
    
    /**
     * Building JSON format of data for Supervisors.
     * @param supervisor
     * @param startDate
     */
    public void populateSupervisorForFutureData(String supervisor, String startDate) {
        try {

            if (Util.isNotNullOrEmpty(supervisor) && Util.isNotNullOrEmpty(startDate)) {
                // Created lazily, so a null builder means no history was gathered in this lookup.
                if (_supervisorsInJSONFormat == null) {
                    _supervisorsInJSONFormat = new StringBuilder();
                }
                // Uses the supervisor display name as the key, so the history matches the
                // attribute name.
                _supervisorsInJSONFormat.append("{ \"EffectiveDate\" : \"");
                _supervisorsInJSONFormat.append(getFormattedDate(startDate));
                _supervisorsInJSONFormat.append("\" , \"");
                _supervisorsInJSONFormat.append(_attrSupervisor);
                _supervisorsInJSONFormat.append("\" :\"");
                _supervisorsInJSONFormat.append(supervisor.trim());
                _supervisorsInJSONFormat.append("\" } ,");
            }

        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error(new StringBuilder("Getting exception while populating managers. Exception : ").append(e).toString());
        }

    }
    
    /**
     * Appends the last name changes in JSON format to the given builder.
     * @param destination
     * @param id
     * @param jsonString
     */
    @SuppressWarnings("unchecked")
    public void populateFutureLastNames(JCoDestination destination, String id, StringBuilder jsonString) {
        List<String> fields = new ArrayList<String>();
        List<String> options = new ArrayList<String>();
        fields.add("NACHN");
        fields.add("BEGDA");
        // The ID is trimmed first, so padded personnel numbers still match.
        options.add(createQueryString("PERNR = '",id.trim()));
        try {
            // Two fields joined by '#': NACHN#BEGDA.
            List<String> recordList = querySAPTable(destination, "PA0002", options, fields,"DATA", "#");
            if (!Util.isEmpty(recordList)) {
                // Every record is included, past and future, so the JSON shows the full last name
                // history.
                for (String record : recordList) {
                    String[] recordDetails = record.split("#");
                    String lastName = recordDetails[0];
                    String beginDate = recordDetails[1];
                    // Building JSON string
                    jsonString.append("{ \"EffectiveDate\" : \"");
                    jsonString.append(getFormattedDate(beginDate));
                    jsonString.append("\" , \"");
                    jsonString.append(_attrLastName);
                    jsonString.append("\" :\"");
                    jsonString.append(lastName.trim());
                    jsonString.append("\" } ,");
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()){
                log.error(new StringBuilder("Exception found while getting last names changes. Exception: ").append(e).toString());
            }
        }
    }
    
    /**
     * Getting future stat2 from table PA0000.
     * @param destination
     * @param schema
     * @param attrs
     * @param employee
     * @param dispNameStat2Next
     * @param stat2NextStartDate
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    public void populateStat2Next(JCoDestination destination, Schema schema, Attributes<String, Object> attrs,
                                  Employee employee, String dispNameStat2Next, String stat2NextStartDate) throws ConnectorException {
        String id = employee.getEmployeeId();
        StringBuilder logmsg = new StringBuilder().append("Building STAT2Next data");
        logApplicationNameAndEmployeeId(id, logmsg);

        // The current record's end date is the lower bound for the next record's start.
        String futureActionStartDate = employee.getActionEndDate();

        List<String> stat2nxtFields = new ArrayList<String>();
        List<String> stat2nxtQuery = new ArrayList<String>();

        stat2nxtFields.add("STAT2");
        stat2nxtFields.add("BEGDA");

        stat2nxtQuery.add(createQueryString("PERNR = '", id)); // Pernr
        // Strictly greater: a record that begins on the end date itself is not considered.
        stat2nxtQuery.add(createQueryString("BEGDA > '", futureActionStartDate)); // begin date

        // Two fields joined by '#': STAT2#BEGDA.
        List<String> stat2NextInfoDetailsResult =
                querySAPTable(destination, "PA0000", stat2nxtQuery, stat2nxtFields, "DATA", "#");
        if (!Util.isEmpty(stat2NextInfoDetailsResult)) {
            if (log.isDebugEnabled())
                log.debug(new StringBuilder().append("Data received for Stat2Next is ").append(stat2NextInfoDetailsResult).toString());
            for (String stat2nextInfoRow : stat2NextInfoDetailsResult) {
                String[] stat2NextArray = stat2nextInfoRow.split("#");
                // Exactly two parts are required, so a row with an empty STAT2 or an empty date is
                // skipped.
                if (stat2NextArray.length == 2) {
                    String stat2Next = stat2NextArray[0];
                    String stat2NextStartDt = stat2NextArray[1];

                    try {
                        Date startDate = _dateFormatter.parse(stat2NextStartDt);
                        // The begin date parses to midnight while _serverDate carries a time of
                        // day, so a record beginning today counts as not after.
                        if (startDate.after(_serverDate)) { // we only need future date.
                            if (Util.nullSafeCaseInsensitiveEq(stat2Next, "3")) {
                                attrs.put(dispNameStat2Next, "Active");
                            } else {
                                attrs.put(dispNameStat2Next, "Inactive");
                            }
                            attrs.put(stat2NextStartDate, getFormattedDate(stat2NextStartDt));
                            break;// assuming list is ordered by date otherwise need to fetch max date.
                        }

                    } catch (ParseException e) {
                        if (log.isDebugEnabled())
                            log.debug(new StringBuilder().append("Exception for Stat2Next start dates recived start date value   ").append(stat2NextInfoDetailsResult).toString());
                    }

                }

            }
        }
    }
    /**
     * Initializes the server date, BAPI handles, intervals, offsets and option values
     * @param destination 
     *        The JCO destination used for the initialization
     */
    public void initializeAllAttributes(JCoDestination destination) throws ConnectorException {
        // Keeps an existing connection and only fills the field when it is empty.
        if (_destination == null)
            _destination = destination;
        // Throws when the date function fails, so nothing below runs without a server date.
        initializeServerDate(destination);
        
        // Handles are recreated on each call, which also restores any handle cleared by
        // cleanAllBapiHandles.
        initializeAllBapiHandles(destination);
        // Both intervals fall back to the server date just read.
        getLowInterval(destination);
        getHighInterval(destination);
        // The termination offset is handled before the future offset; the two do not depend on
        // each other.
        initializeTerminationOffset();
        initializeOffset();
        // Appends to the language and client condition builders.
        initializeOptionValues();
        if(log.isDebugEnabled())
            log.debug(new StringBuilder().append("Initialized all attributes and values for application ").append(_applicationName).toString());
    }
    
    /**
     * This function further modify value of terminationOffset
     * If terminateIncluded is false, termination offset will always be 0
     * if it is included and the offset is not set, its value will be -1.
     */
    public void modifyTermOffset()
    {
        // An included setting with a configured offset keeps that offset.
        if (_includeTerminate) {
            if (Util.isNullOrEmpty(_terminationOffset)) {
                _terminationOffset = "-1";
            }
        }
        else{
            // Excluding terminated employees overrides any configured offset.
            _terminationOffset = "0";
        }
    }

    /**
     * This function checks and initialize terminationOffset attribute
     *
     * For processing terminated Identities offset attribute can have following three values
     *
     * -1: Fetch all terminated identities
     * 0 : Do not read all terminated identities from SAP
     * >0: Fetch terminated identities with termination date from last
     * offset_value days upto today.
     *
     * @throws ConnectorException
     */
    public void initializeTerminationOffset() throws ConnectorException {
        try {
            if (Util.isNotNullOrEmpty(_terminationOffset)) {
                if (log.isDebugEnabled()) {
                	log.debug("Termination offset received from the application "+ _applicationName + " is: '" + _terminationOffset + "'");
                }
                // "-1" means every terminated employee, with no lower date bound.
                if (_terminationOffset.equals("-1")) { // Fetch all terminated identities.
                    _getAllTerminatedFlag = true;
                } else if (!_terminationOffset.equals("0")) {
                    // Values that Util.atoi cannot read as a positive number are caught by the
                    // check below.
                    int terminationOffsetNumber = Util.atoi(_terminationOffset);
                    if (log.isDebugEnabled()) {
                    	log.debug("Termination offset in the form of integer '" + _terminationOffset + "' for application: " + _applicationName);
                    }
                    /*
                    * Allow only positive date offset
                    * */
                    if (terminationOffsetNumber <= 0) {
                        // Caught by the outer catch and rethrown with the application name added.
                        throw new ConnectorException("Provide proper value for terminationOffset '" + _terminationOffset + "'");
                    }
                    /*
                    * Use Server date value as basis for calculating the offset
                    * */
                    Calendar cal = Calendar.getInstance();
                    // The server date, not the JVM clock, is the base.
                    cal.setTime(_serverDate);
                    cal.add(Calendar.DATE, -terminationOffsetNumber);
                    Date effectiveDate = cal.getTime();
                    // Stored in yyyyMMdd form to match the BEGDA literals it is compared with.
                    _dateForRangeTermination = _dateFormatter.format(effectiveDate);

                    // A positive offset also enables reading terminated employees; the date then
                    // limits which ones.
                    _getAllTerminatedFlag = true;
                    if (log.isDebugEnabled()) {
                    	log.debug("Termination Date calculated from offset is: " + _dateForRangeTermination +" for application: " + _applicationName);
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                	log.debug("Termination offset is not present in the application " + _applicationName);
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
            	log.error("Initialization of Termination offset failed for application " + _applicationName + " Exception: " + e);
            }
            throw new ConnectorException("Initialization of Termination offset failed for application " + _applicationName + " Exception: " + e.getMessage());
        }
    }

    /**
     * This function checks and initialize future hiring offset attribute
     *
     * For processing future hires offset attribute can have following values
     *
     * empty: Default value 30 is used.
     * -1: Fetch all future hires.
     * 0 : Do not read future hires from SAP
     * >0: Fetch future hires with hire date up to
     * offset_value days from today.
     * 
     * @throws ConnectorException
     */
    public void initializeOffset() throws ConnectorException {
        try {
            // An empty value returns after the replacement, so this call sets no flags.
            if (Util.isNullOrEmpty(_futureOffset)) {
                if (log.isDebugEnabled()) {
                	log.debug("Future hiring offset is not present in the application " + _applicationName + " , so modifing it to default value 30 ");
                }
                // The default is written to the field, so the next run of initializeAllAttributes
                // treats it as a configured 30.
                _futureOffset = "30";
            } else if (Util.isNotNullOrEmpty(_futureOffset)) {
                if (log.isDebugEnabled()) {
                	log.debug("Future hiring offset received from the application " + _applicationName + " is: '" + _futureOffset + "'");
                }
                // "-1" keeps every future hire regardless of date.
                if (_futureOffset.equals("-1")) { // Fetch all future hires.
                    getFutureHiresWithinTheOffset = true;
                    getAllFutureHires = true;
                } else if (!_futureOffset.equals("0")) {
                    // Util.atoi results of zero or less are rejected below.
                    int offsetRangeNumber = Util.atoi(_futureOffset);
                    if (log.isDebugEnabled()) {
                    	log.debug("Future hiring offset is in the form of integer '" + _futureOffset + "' for application: " + _applicationName);
                    }
                    if (offsetRangeNumber <= 0) {
                        throw new ConnectorException("Provide proper value for offset '" + _futureOffset + "'");
                    }
                    /*
                    * Use Server date value as basis for calculating the offset
                    * */
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(_serverDate);
                    // Adds N days, so "30" allows hires up to 30 days after the server date.
                    cal.add(Calendar.DATE, offsetRangeNumber);
                    Date effectiveDate = cal.getTime();
                    _dateForRangeFutureHiring = _dateFormatter.format(effectiveDate);
                    // The range date now limits future hires in the option builders and in
                    // checkForOffset.
                    getFutureHiresWithinTheOffset = true;

                    if (log.isDebugEnabled()) {
                    	log.debug("Future hiring Date calculated from offset is: " + _dateForRangeFutureHiring +" for application: " + _applicationName);
                    }
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
            	log.error("Initialization of future hiring offset failed for application " + _applicationName + " Exception: " + e);
            }
            throw new ConnectorException("Initialization of future hiring offset failed for application " + _applicationName + " Exception: " + e.getMessage());
        }
    }

    /**
     * Initialize BAPI handles used for various needs by the connector
     * to avoid doing it again and again
     *
     * @param destination SAP Connection instance
     *
     * @throws ConnectorException
     */
    public void initializeAllBapiHandles(JCoDestination destination) throws ConnectorException {
        // GETDATA serves the organization data of non-terminated employees.
        _get_data_function = getFunction(destination, "BAPI_EMPLOYEE_GETDATA");
        _get_addrs_function = getFunction(destination, "BAPI_ADDRESSEMPGETDETAILEDLIST");
        _get_perns_data_getlist_function = getFunction(destination, "BAPI_PERSDATA_GETLIST");
        _get_perns_data_getdetail_function = getFunction(destination, "BAPI_PERSDATA_GETDETAIL");
        _get_comm_detail = getFunction(destination, "BAPI_EMPLCOMM_GETDETAILEDLIST");
        // RFC_READ_TABLE serves every querySAPTable call in this class.
        _read_table = getFunction(destination, "RFC_READ_TABLE");
        _get_cmpny_detail = getFunction(destination, "BAPI_COMPANYCODE_GETDETAIL");
    }

    /**
     * De associate all BAPI handles.
     */
    public void cleanAllBapiHandles() throws ConnectorException {
        _get_data_function = null;
        _get_addrs_function = null;
        _get_perns_data_getlist_function = null;
        _get_perns_data_getdetail_function = null;
        _get_comm_detail = null;
        _read_table = null;
    }
    /**
     * This function fills Employees organizational data valid on the given date
     *
     * Table PA0001 contains multiple records for employees. We read only the
     * records whose start date (BEGDA) is not after the given date and whose end
     * date (ENDDA) is not before it, and use the latest of them.
     *
     * @param employeeId
     * @param attrs
     * @param todayDate
     * @param destination
     */
    public void getOrgUnitDetail(String employeeId, Attributes<String, Object> attrs, String todayDate, JCoDestination destination){
        StopWatch sw = null;
        List orgUnitField = new ArrayList();
        List options = new ArrayList();
        List personalRecordList;
        String latestRecord = null;
        try {
            if (log.isDebugEnabled()) {
            	log.debug("Reading table PA0001 for employee " + employeeId);
            }
            // The field order here is also the value order of each row and the name order used by
            // fillAttribute, so both must change together.
            orgUnitField.add("ORGEH");
            orgUnitField.add("VDSK1");
            orgUnitField.add("ABKRS");
            orgUnitField.add("SACHA");
            orgUnitField.add("SACHP");
            orgUnitField.add("WERKS");
            orgUnitField.add("PLANS");
            orgUnitField.add("GSBER");
            orgUnitField.add("BUKRS");
            orgUnitField.add("KOSTL");
            orgUnitField.add("PERSG");
            orgUnitField.add("PERSK");
            orgUnitField.add("STELL");
            orgUnitField.add("JUPER");
            orgUnitField.add("ENAME");
            orgUnitField.add("BTRTL");
            orgUnitField.add("ANSVH");
            orgUnitField.add("SACHZ");
            orgUnitField.add("SBMOD");
            orgUnitField.add("KOKRS");
            // PERNR is stored under the Personal Number name by fillAttribute.
            orgUnitField.add("PERNR");
            orgUnitField.add("BEGDA");
            orgUnitField.add("ENDDA");

            // Valid on the given date: begin on or before it and end on or after it.
            options.add(createQueryString("PERNR = '", employeeId));
            options.add(createQueryString("BEGDA <= '", todayDate));
            options.add(createQueryString("ENDDA >= '", todayDate));

            if (!Util.isEmpty(orgUnitField) && !Util.isEmpty(options)) {
                if (log.isDebugEnabled()) {
                	log.debug("Option map set for table PA0001 is " + options.toString());
                    sw = new StopWatch();
                    sw.start();
                }
                // Fields joined by '#', in the order listed above.
                personalRecordList = querySAPTable(destination, "PA0001", options, orgUnitField, "DATA", "#");
                if (log.isDebugEnabled()) {
                    sw.stop();
                    log.debug("Time taken to get oraganization record is " + sw.getTime() + " MiliSeconds");
                }
                if (!Util.isEmpty(personalRecordList)) {
                    // Compares the last field of each row, which is ENDDA for this field list.
                    latestRecord = getLatestRecord(personalRecordList);
                    // The field list is still intact here; it is cleared only afterwards.
                    fillAttribute(attrs, latestRecord, orgUnitField, destination);
                }
                // Clearing the local lists has no effect outside this method.
                orgUnitField.clear();
                options.clear();
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
            	log.error("Exception found in getting organizational record for " + employeeId + ": Exception " + e.getMessage() + " for Application " + _applicationName);
            }
        }
    }

    /**
     * This function creates Actions data for input identity
     *
     * @param id Employee Id
     * @param attrs Employee Attributes collector
     * @param destination Connection instance
     * @param schema Schema of application
     */
    public void getActionData(String id, Attributes<String, Object> attrs, JCoDestination destination, Schema schema) {
        try {
            StringBuilder logmsg = new StringBuilder("Building ActionData");
            logApplicationNameAndEmployeeId(id, logmsg);
            // Loads the action and reason maps on first use, so names are available for both
            // formats.
            populateActionMaps(destination,id);
            // The CSV attribute holds a list with one string per action.
            if (schema.getAttributeDefinition(_actionType400) != null) {
                attrs.put(_actionType400, getActionDetailsOfUser(destination, id, _supportedActionList, false));
            }
            // The JSON attribute holds a one-element list with the whole array.
            if (schema.getAttributeDefinition(_actionType0000JSON) != null) {
                attrs.put(_actionType0000JSON, getActionDetailsOfUser(destination, id, _supportedActionList,true));
            }
        } catch(Exception e) {
            if (log.isErrorEnabled()) {
            	log.error("Exception found while getting Action data for identity " + id + ". Exception: " + e);
            }
        }
    }

    /**
     * This function creates Actions data for the input identities
     *
     * @param idList List of Ids
     * @param destination Connection instance
     * @param schema Schema of application
     * @return List<String> of Employees actions
     */
    public List<String> getActionDataOfEmployees(List<String> idList, JCoDestination destination, Schema schema) {
        String employeeID = null;
        List actionTypeOfUser = new ArrayList();
        try {
            // Without the JSON attribute in the schema no query runs and the list stays empty.
            if (schema.getAttributeDefinition(_actionType0000JSON) != null) {
                StringBuilder infoTypeJsonString = new StringBuilder();
                // One header for all employments, so the items of each ID land in the same array.
                prepareHeader("Actions", infoTypeJsonString);
                for (String identity : idList) {
                    StringBuilder logmsg = new StringBuilder("Building ActionData");
                    logApplicationNameAndEmployeeId(identity, logmsg);
                    // The map loading is repeated per ID but does nothing once the maps are
                    // filled.
                    populateActionMaps(destination,identity);
                    employeeID = identity;
                    // Each ID's items end with " ,", so they join as one comma-separated sequence.
                    infoTypeJsonString.append(getActionDetailsOfEmployees(destination, identity, _supportedActionList));
                }
                // Removes the final comma and closes the array.
                prepareFooter(infoTypeJsonString);
                // An ID with no actions still leaves a valid, possibly empty, array.
                actionTypeOfUser.add(infoTypeJsonString.toString());
            }
        } catch(Exception e) {
            if (log.isWarnEnabled()) {
                log.warn("Exception found while getting Action data for identity " + employeeID + ". Exception: ", e);
            }
        }
        return actionTypeOfUser;
    }


    /**
     * This function populates addresses associated with given employee.
     *
     * Addresses are fetched based on the begin and valid-to dates passed on
     * to the BAPI.
     *
     * We are ignoring any errors while fetching address, have an error message
     * in log too in case there is any trouble.
     *
     * Following BAPI is used for fetching addresses
     *
     * Name : BAPI_ADDRESSEMPGETDETAILEDLIST
     * Parameters:EMPLOYEENUMBER
     *
     * @param employee
     * @param attrs
     * @param destination
     * @param allow
     */
    public void getAddressData(Employee employee, Attributes<String, Object> attrs, JCoDestination destination, List<String> allow)  {
        try {
            StringBuilder logmsg = new StringBuilder("Building Address Data");
            String id = employee.getEmployeeId();
            logApplicationNameAndEmployeeId(id, logmsg);

            // Set the employee number
            _get_addrs_function.getImportParameterList().setValue("EMPLOYEENUMBER", id);

            // Future hires are queried over their own action dates; everyone else over the
            // configured interval.
            setIntervals(_get_addrs_function, employee);

            // Errors whose number is in the allow list are skipped.
            executeAndComputeTime(destination, _get_addrs_function, false, allow);

            // Read addresses from ADDRESS table and add them to the attributes
            JCoTable addressTable = getTable(_get_addrs_function, "ADDRESS");
            // An empty table adds nothing.
            if (!addressTable.isEmpty()) {
                // Build attributes out of address table
                Attributes addressAttrs = buildAttributesFromTable(addressTable);
                if (!Util.isEmpty(addressAttrs)) {
                    attrs.putAll(addressAttrs);
                }
            }
            // Clears the rows on the shared handle so the next employee starts empty.
            addressTable.clear();
        } catch(Exception e) {
            if (log.isErrorEnabled()) {
            	log.error("Getting exception while reading address data for employee " + employee + ". Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Get person ID external from personal data (PA0709).
     *
     * @param personnelNumber Personnel number not null or empty
     * @param destination Connection instance
     *
     * @return external person Id, or null if not found
     */
    private String getPersonExternalId(String personnelNumber, JCoDestination destination) {
        // Null means not found or failed; the caller stores whatever comes back.
        String personExtId = null;
        try {
            // Table PA0709, only field required
            List fields = new ArrayList();
            List queryOption = new ArrayList();

            // A single field, so each row is just the ID.
            fields.add("PERSONID_EXT");

            // Based on personnel number
            queryOption.add("PERNR = '" + personnelNumber + "'");

            // Only the first row is used when several come back.
            List personIdInfo = querySAPTable(destination, "PA0709",queryOption,fields,"DATA","#");
            // Util.isEmpty also covers a null result.
            if (!Util.isEmpty(personIdInfo)) {
                personExtId = (String) personIdInfo.get(0);
            }else{
                // In single-get mode the missing ID is logged right away; during aggregation it is
                // collected for the audit summary, and only while debug logging is on.
                if (log.isDebugEnabled() && _isSingleGet){
                    log.debug("External person ID not found for an employee: " + personnelNumber);
                }
                else if(log.isDebugEnabled()){
                    // Created lazily, so generateAuditSummary checks for null and empty.
                    if(Util.isEmpty(empIdsWithoutExternalId)){
                        empIdsWithoutExternalId=new ArrayList<String>();
                    }
                    // Logged together by generateAuditSummary when the iterator closes.
                    empIdsWithoutExternalId.add(personnelNumber);
                }
            }

        } catch (ConnectorException e) {
            // Missing authorization: skip further external Id lookups
            if(e.getMessage().contains("NOT_AUTHORIZED")){
                // Stays set for the rest of this connector instance, avoiding one failing call per
                // employee.
                skipPersonExternalIdAPICall=true;
                if (log.isWarnEnabled()) {
                    log.warn("InsufficientPermissionException while populating person external Id attribute. ", new InsufficientPermissionException(e));
                }
            }
            // Only log the ConnectorException
            if (log.isWarnEnabled()) {
                log.warn("Exception while fetching person external Id for an employee: " + personnelNumber, e);
            }
        }
        return personExtId;
    }

  /**
   * Method to get company data
   * 
   * @param companyCode
   *          Company Code
   * @param attrs
   *          Attribute read
   * @param destination
   *          JCo destination
   */
  public void getCompanyData(String companyCode,
      Attributes<String, Object> attrs, JCoDestination destination) {
    try {
      StringBuilder logmsg =
          new StringBuilder("Building company Data for ").append(companyCode);
      logApplicationNameAndEmployeeId(companyCode, logmsg);

      // "Comp Code" is set whatever the BAPI returns.
      attrs.put(_tableColumnAttributeMap.get("BUKRS"),
          companyCode);
      // Set the company code
      _get_cmpny_detail.getImportParameterList().setValue(
          "COMPANYCODEID", companyCode);

      // Direct execution: the RETURN structure is not checked, so a company code without details
      // just leaves the structure empty.
      executeAndComputeTime(destination, _get_cmpny_detail, true, null);
      // The false argument lets a missing structure come back as null, which the check below
      // handles.
      JCoStructure companyTableStructure =
          getStructure(_get_cmpny_detail, "COMPANYCODE_DETAIL", false);

      // retrieve the company name as well
      if (companyTableStructure != null) {
        // COMP_NAME is stored under "Company Name" only when non-empty.
        String companyName = companyTableStructure.getString("COMP_NAME");
        if (Util.isNotNullOrEmpty(companyName)) {
          attrs.put(_tableColumnAttributeMap
              .get("COMP_NAME"), companyName);
        }
        // clear the company structure
        companyTableStructure.clear();
      }
    } catch (Exception e) {
      // Logged with the company code; the caller continues.
      if (log.isErrorEnabled()) {
        log
            .error("Getting exception while reading company data for companyCode "
                + companyCode + ". Exception: " + e.getMessage());
      }
    }

  }

  /**
   * Fills the attributes from the '#' separated record, using the given field
   * names for its values.
   * 
   * @param attrs
   *          object of attributes
   * @param latestRecord
   *          record to parse
   * @param fields
   *          field names of the record values
   * @param destination
   *          JCo destination
   */
  public void fillAttribute(Attributes<String, Object> attrs,
      String latestRecord, List<String> fields, JCoDestination destination) {

    // local variable declaration
    String[] recordsArray = null;

    try {
      if (log.isDebugEnabled()) {
        log.debug("Filling table attribute for application "
            + this._applicationName);
      }

      // latest record is not null then procced
      if (Util.isNotNullOrEmpty(latestRecord)) {
        // split drops trailing empty strings, so a record ending with empty fields yields fewer
        // values than fields.
        recordsArray = latestRecord.split("#");

        int recordLength = recordsArray.length;
        String key, value;

        // Iterates over the values, so missing trailing values leave their fields untouched.
        for (int i = 0; i < recordLength; i++) {
          // Field i names value i; the list must be in the same order as the query's field list.
          key = fields.get(i);
          value = recordsArray[i];

          // The birth date is converted from yyyyMMdd to yyyy-MM-dd before it is stored.
          if (key.equals("GBDAT")) {
            // reformat the birth date to the server date format
            Date birthDate = null;
            // A bad birth date throws and ends the loop, so later fields are not filled.
            birthDate = _dateFormatter.parse(value);
            value = _serverDateFormatter.format(birthDate);
          }
          if (Util.isNotNullOrEmpty(key) && Util.isNotNullOrEmpty(value)) {

            if (log.isDebugEnabled()) {
              log.debug("Key : " + key + " and Value : " + value);
            }
            // check for disable company data
            if (key.equals("BUKRS")
                && !this._isdisableCmpnyData) {
              // getCompanyData stores the code itself under "Comp Code" and adds the company name.
              getCompanyData(value, attrs, destination);
            } else if (key.equals("PERNR")) {
              // The personnel number is stored under the "Personal Number" name, not "Employee
              // Number".
              attrs.put(_tableColumnAttributeMap
                  .get("PERID"), value.trim());
            } else {
              // Other columns use the column map; BEGDA and ENDDA map to attributes of the same
              // names.
              attrs.put(_tableColumnAttributeMap.get(key), value.trim());
            }
          }
        }
      }
    } catch (Exception e) {
      // Parse failures are logged only at debug level.
      if (log.isDebugEnabled()) {
        log.debug("Parsing the latest record : " + latestRecord
            + " cause exception :" + e.getMessage());
      }
    }
  }

  /**
   * This method compares the record dates and picks the record with the
   * earliest date
   * 
   * @param recordList
   *          record list
   * @return picked record
   */
  public String getLatestRecord(List<String> recordList) {
    String date = null;
    String latestRecord = null;
    String tempDate = null;

    try {
      if (log.isDebugEnabled()) {
        log.debug("Record list is " + recordList);
      }
      // Dates are parsed for each comparison; the first record only sets the starting point.
      for (String record : recordList) {

        // Reads the last '#' field of the record.
        tempDate = getDateFromRecord(record);
        if (date == null) {
          date = tempDate;
          latestRecord = record;
        } else {
          // Both dates must be in yyyyMMdd form.
          Date currentDate = this._dateFormatter.parse(date);
          Date changedDate = this._dateFormatter.parse(tempDate);
          // Negative compareTo means the new date is earlier, and only that replaces the choice.
          if (changedDate.compareTo(currentDate) < 0) {
            date = tempDate;
            latestRecord = record;
          }
        }
      }
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug("Exception in getting latest record " + e.getMessage());
      }
    }
    // Null when the list is empty or the first record is empty.
    return latestRecord;
  }

  /**
   * Method to get date from the supplied record
   * 
   * @param record
   *          Record name
   * @return date value from record
   */
  public String getDateFromRecord(String record) {
    // variable declaration
    String dateOfRecord = null;
    String[] recordArray = null;

    try {
      if (Util.isNotNullOrEmpty(record)) {
        // Splitting on '#' matches the delimiter used by the queries.
        recordArray = record.split("#");

        // date is the last element of the array.
        // so getting the size of the array and getting
        // the date.
        int size = recordArray.length;
        // The last non-empty trailing position is used, which callers treat as the record's date.
        dateOfRecord = recordArray[size - 1];
      }
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Exception for finding date in record " + record + ". "
            + "Exception: " + e.getMessage());
      }
    }

    return dateOfRecord;
  }

  /**
   * This method reads the personal data of the employee into the attributes
   * 
   * @param destination
   *          JCo destination
   * @param schema
   *          Object of Schema
   * @param attrs
   *          Object of Attributes
   * @param employee
   *          employee to read
   * @param allow
   *          allowed errors
   */
  private void getPersonalInformation(JCoDestination destination, Schema schema,
      Attributes<String, Object> attrs, Employee employee, List<String> allow) {
    StringBuilder logmsg = new StringBuilder("Building Personal Information");

    String id = employee.getEmployeeId();
    logApplicationNameAndEmployeeId(id, logmsg);

    // The employee number is set on the shared handle before the interval and the call.
    _get_perns_data_getlist_function.getImportParameterList().setValue(
        "EMPLOYEENUMBER", id);

    Date start = null;
    Date end = null;
    String validStart = null;
    String validEnd = null;
    JCoParameterFieldIterator it = null;

    /*
     * Read the validity period of the personal data from BAPI_PERSDATA_GETLIST
     */
    try {

      // Future hires use their own action dates as the interval.
      setIntervals(this._get_perns_data_getlist_function, employee);

      // Errors in the allow list are skipped; others go to the outer catch.
      executeAndComputeTime(destination,
          this._get_perns_data_getlist_function, false, allow);

      // Only the first row's VALIDBEGIN and VALIDEND are read.
      JCoTable getPersTable =
          getTable(this._get_perns_data_getlist_function,
              "PERSONALDATAKEY");

      try {

        // An empty table leaves both validity dates null.
        if (!getPersTable.isEmpty()) {

          JCoRecordFieldIterator fields = getPersTable.getRecordFieldIterator();

          // Positions the table on its first row before the field values are read.
          getPersTable.firstRow();
          if (fields != null) {

            while (fields.hasNextField()) {
              JCoRecordField field = fields.nextRecordField();
              // Field names are matched case-insensitively.
              if (Util.nullSafeCaseInsensitiveEq("VALIDBEGIN",
                  field.getName())) {
                validStart = Util.getString(field.getString());
              }
              if (Util.nullSafeCaseInsensitiveEq("VALIDEND",
                  field.getName())) {
                validEnd = Util.getString(field.getString());
              }

            }
          }

        }

        // The BAPI returns dashed dates, so the dashed formatter parses them.
        if (Util.isNotNullOrEmpty(validStart)) {
          // A null start or end is passed on as null to the detail call.
          start = _serverDateFormatter.parse(validStart);
        }
        if (Util.isNotNullOrEmpty(validEnd)) {
          end = _serverDateFormatter.parse(validEnd);
        }
      } catch (Exception e) {
        // The cause is kept, and the message names both raw values for diagnosis.
        throw new ConnectorException(
            "Exception in parsing validStart : "
                + validStart
                + " and validEnd : "
                + validEnd
                + " from table PERSONALDATAKEY for BAPI_PERSDATA_GETLIST "
                + e.getMessage(), e);
      }

      // Clears the table on the shared handle so the next employee starts empty.
      getPersTable.clear();
    } catch (Exception e) {
      // Logged only; the detail call below still runs with whatever dates were parsed.
      if (log.isErrorEnabled()) {
        log.error("Getting exception while reading personal data for employee "
            + employee + " from BAPI_PERSDATA_GETLIST"
            + ". Exception: " + e.getMessage(), e);
      }
    }

    /*
     * Call BAPI_PERSDATA_GETDETAIL to get personal data
     */

    _get_perns_data_getdetail_function.getImportParameterList().setValue(
        "EMPLOYEENUMBER", id);

    // The names the schema defines, compared with each export field's display name.
    List attrNames = schema.getAttributeInternalOrNames();

    // The same parameter list object is used to deactivate fields now and to read values after the
    // call.
    JCoParameterList personDataParameters =
        _get_perns_data_getdetail_function.getExportParameterList();

    // A handle without export parameters skips the deactivation.
    if (personDataParameters != null) {
      it = personDataParameters.getParameterFieldIterator();
      if (it != null) {
        while (it.hasNextField()) {
          JCoParameterField field = it.nextParameterField();
          if (field != null) {
            String nameString = field.getName();
            // Fields that the schema does not use are turned off.
            if (!attrNames.contains(ATTRIBUTE_MAPPER.getDisplayName(nameString))) {
              // setActive changes the shared handle, so the deactivation remains for later
              // employees.
              _get_perns_data_getdetail_function.getExportParameterList()
                  .setActive(nameString, false);
            }
          }
        }
      }
    }

    // The validity dates from the list call become this call's input.
    _get_perns_data_getdetail_function.getImportParameterList().setValue(
        "VALIDITYBEGIN", start);
    // VALIDITYEND mirrors VALIDEND from the list call.
    _get_perns_data_getdetail_function.getImportParameterList().setValue(
        "VALIDITYEND", end);

    try {
      // Errors in the allow list are skipped.
      executeAndComputeTime(destination,
          this._get_perns_data_getdetail_function, false, allow);

      // Inactive fields still appear here with empty values; the empty-date check below filters
      // only the zero date.
      it = personDataParameters.getParameterFieldIterator();

      if (it != null) {
        while (it.hasNextField()) {
          JCoParameterField field = it.nextParameterField();
          if (field != null) {
            String value = field.getString();
            // Skips the zero date but stores other empty strings.
            if (!Util.nullSafeEq(value, "0000-00-00")) {
              // Each field is stored under its display name.
              attrs.put(ATTRIBUTE_MAPPER.getDisplayName(field.getName()), value);
            }
          }
        }
      }
      // Clears the export values so they do not leak to the next employee.
      personDataParameters.clear();
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Getting exception while reading personal data for employee "
            + employee + " from BAPI_PERSDATA_GETDETAIL. Exception: "
            + e.getMessage(), e);
      }
    }

  }

  /**
   * This method builds the Organization Data
   * 
   * @param destination
   *          JCo destination
   * @param attrs
   *          Object of Attributes
   * @param employee
   *          employee to read
   * @return boolean true if org data is there else return false
   * @throws ConnectorException
   */
  private boolean getOrgData_InternalData(JCoDestination destination,
      Attributes<String, Object> attrs, Employee employee)
      throws ConnectorException {

    // employee id
    String id = employee.getEmployeeId();
    // The ID is set on the shared GETDATA handle before the date.
    this._get_data_function.getImportParameterList().setValue(
        "EMPLOYEE_ID", id);

    StringBuilder logmsg =
        new StringBuilder("Building organization data");

    logApplicationNameAndEmployeeId(id, logmsg);

    /*
     * Inactive, retired and withdrawn employees get their organization data
     * through a table read; the others through the GET_DATA BAPI, dated with
     * the action start date when the status is FUTURE.
     */
    EmploymentStatus empstatus = employee.getStatusCode();

    // Statuses without a current assignment are read from the table on the server date.
    if (Util.nullSafeEq(empstatus, EmploymentStatus.INACTIVE)
        || (Util.nullSafeEq(empstatus, EmploymentStatus.RETIREE))
        || (Util.nullSafeEq(empstatus, EmploymentStatus.WITHDRAWN))) {

      StringBuilder logmssg = new StringBuilder("Building organization data with table read");

      logApplicationNameAndEmployeeId(id, logmssg);
      // The server date in yyyyMMdd form is the validity date for the table read.
      String todayDate = _dateFormatter.format(this._serverDate);
      // Errors are logged inside; this branch always returns true.
      getOrgUnitDetail(id, attrs, todayDate, destination);

    } else {

      // Future hires get the data valid on their start date.
      if (Util.nullSafeEq(employee.getStatus(),
          "FUTURE")) {

        // A yyyyMMdd string from the employee record.
        this._get_data_function.getImportParameterList().setValue(
            "DATE",
            employee.getActionStartDate());
        if (log.isDebugEnabled()) {
          log.debug("Date used for executing the BAPI "
              + this._get_data_function.getName() + " is: "
              + employee.getActionStartDate() + employee.toString());
        }
      } else {
        // The server date in dashed form, set by initializeServerDate.
        this._get_data_function.getImportParameterList().setValue(
            "DATE", _dateForAggregationBapi);
        if (log.isDebugEnabled()) {
          log.debug("Date used for executing the BAPI "
              + this._get_data_function.getName() + " is: "
              + _dateForAggregationBapi + employee.toString());
        }
      }

      /*
       * Tables that are not read are set as inactive
       */
      JCoParameterList exportParameters =
          this._get_data_function.getTableParameterList();

      // Only the organization table is needed, so the other tables are switched off to reduce the
      // transfer.
      if (exportParameters != null) {
        // Tables switched off stay off on the shared handle for later employees.
        exportParameters.setActive("PERSONAL_DATA", false);
        exportParameters.setActive("INTERNAL_CONTROL", false);
        exportParameters.setActive("COMMUNICATION", false);
        exportParameters.setActive("ARCHIVELINK", false);
      }

      // Clears table rows left from the previous employee before the call.
      exportParameters.clear();

      try {
        /*
         * Execute the GET_DATA BAPI function
         */
        executeAndComputeTime(destination, this._get_data_function, true, null);

        // The RETURN structure is read without the error handling of executeFunction.
        JCoStructure returnStructure =
            getStructure(this._get_data_function, "RETURN", false);

        // A RETURN structure without a TYPE would make compareTo fail.
        String returnType =
            returnStructure.getString("TYPE");
        // Only type "I" with one of the two codes drops the employee.
        if (returnType.compareTo("I") == 0) {
          String code = returnStructure.getString("CODE");
          // These two codes mark an employee without organization data.
          if (Util.nullSafeEq(code, "PG251")
              || Util.nullSafeEq(code, "PG252")) {
            // log message
            StringBuilder msg =
                new StringBuilder("No organization data set so employee is skipped");

            logApplicationNameAndEmployeeId(id, msg);
            // Returns before ORG_ASSIGNMENT is read, so nothing is stored.
            return false;
          }
        }
        // Cleared only on the path that continues.
        returnStructure.clear();
      } catch (JCoException e) {
        if (log.isDebugEnabled()) {
          log.debug("Error Executing[" + this._get_data_function.getName()
              + "] for application: " + this._applicationName + " Exception: "
              + e + employee.toString());
        }
        // JCo errors become a ConnectorException that names the function and the application.
        throw new ConnectorException(("Error Executing["
            + this._get_data_function.getName() + "] for application: "
            + this._applicationName + " Exception: " + e.getMessage()));
      }


      StringBuilder logmssg = new StringBuilder("Building organization data with ORG_ASSIGNMENT");

      logApplicationNameAndEmployeeId(id, logmssg);
      // Read only after a successful call.
      JCoTable orgTable =
          getTable(this._get_data_function, "ORG_ASSIGNMENT");

      // An empty table adds nothing and still returns true.
      if (!orgTable.isEmpty()) {
        // building hashmap of org table
        Attributes orgAttrs = buildAttributesFromTable(orgTable);

        // call to get the Company Data
        if (!Util.isEmpty(orgAttrs)) {
          // Company data is fetched only when a company code was returned and company data is not
          // disabled.
          if (orgAttrs.get(_tableColumnAttributeMap
              .get("BUKRS")) != null
              && !this._isdisableCmpnyData) {

            // Company attributes go into orgAttrs first and are merged with the rest.
            getCompanyData(orgAttrs.get(
                _tableColumnAttributeMap.get("BUKRS"))
                .toString(), orgAttrs, destination);

          }
          // Merged last, so organization values replace any earlier ones with the same name.
          attrs.putAll(orgAttrs);
        }
      }
      // Clears the table on the shared handle for the next employee.
      orgTable.clear();
    }
    // True whenever the employee was not dropped.
    return true;
  }

  /**
   * This method sets the time interval import parameters of the given function
   * for this employee
   */
  private void setIntervals(JCoFunction function, Employee employee)
      throws ConnectorException {

    // Object-typed, because the intervals are Dates while the action dates are yyyyMMdd strings.
    Object intervalLow = this._intervalLow;
    Object intervalHigh = this._intervalHigh;
    // All three conditions must hold; a future hire missing either date uses the configured
    // interval.
    if (Util.nullSafeEq(employee.getStatus(),
        "FUTURE")
        && Util.isNotNullOrEmpty(employee.getActionStartDate())
        && Util.isNotNullOrEmpty(employee.getActionEndDate())) {
      // A future hire is queried over its own upcoming action period.
      intervalLow = employee.getActionStartDate();
      intervalHigh = employee.getActionEndDate();
    }

    // High is set before low; the order has no effect on the call.
    function.getImportParameterList().setValue("TIMEINTERVALHIGH",
        intervalHigh);
    function.getImportParameterList().setValue("TIMEINTERVALLOW",
        intervalLow);
    if (log.isDebugEnabled()) {
      log.debug("Executing BAPI " + function.getName() + " with interval:"
          + intervalLow + " - " + intervalHigh + employee.toString());
    }
  }

     /**
     * Populate the communication data for select employees.
     * This is done manually similar to base class.  We will add objects
     * to the Attributes so that the correlation rule can find them later.
     */
	private void getCommData(JCoDestination client,
			Attributes<String, Object> attrs,
			Employee employee,
			List<String> allow) {
		StringBuilder logmsg = new StringBuilder("Building Communication data");
		String id = employee.getEmployeeId();
		logApplicationNameAndEmployeeId(id, logmsg);
		// Uses the shared communication handle.
		JCoFunction function = _get_comm_detail;
		// The employee number is set on the shared handle before the interval.
		function.getImportParameterList().setValue("EMPLOYEENUMBER", id);
		//call to update COMMUNICATION_MAP on the change of configuration, 
		//specially when value or name of communication is changed
		updateCommunicationMap();
		try {
			// Future hires use their own action dates.
			setIntervals(function, employee);
			// Errors in the allow list are skipped.
			executeAndComputeTime(client, function, false, allow);
			// Each row carries SUBTYPE, NAMEOFCOMMTYPE and ID.
			JCoTable commTable = getTable(function, "COMMUNICATION");
			if (!commTable.isEmpty()) {
				Attributes commAttrs = new Attributes();
				// Rows are visited in order, so the first row of a type decides its value.
				int rows = commTable.getNumRows();
				for (int i=0; i<rows; ++i) {
					commTable.setRow(i);
					// The subtype selects a name from COMMUNICATION_MAP when present, for example
					// "0010" gives "E-mail".
					String subType = Util.getString(commTable.getString("SUBTYPE"));
					
					/* before setting the value for comm-type check whether mapping for subtype is
					 * present or not in COMMUNICATION_MAP else name needs to be resolved.
					 */
					String commType = COMMUNICATION_MAP.containsKey(subType) ? COMMUNICATION_MAP.get(subType) : 
						Util.getString(commTable.getString("NAMEOFCOMMTYPE"));
					// Rows without an ID are skipped.
					String commId = Util.getString(commTable.getString("ID"));
					// Only rows with a value are stored.
					if(Util.isNotNullOrEmpty(commId))
					{
						StringBuilder logmssg = new StringBuilder("commType ["+ commType+"]");
						logApplicationNameAndEmployeeId(id, logmssg);
						// Turns the type name into the attribute name.
						String diaplayCommType=resolveDisplayName(commType);
						// Later rows of the same type do not replace the first.
						if (!commAttrs.containsKey(diaplayCommType))
							commAttrs.put(diaplayCommType, commId);
					}
				}//end of for
				// All communication values are merged together after the loop.
				if (!commAttrs.isEmpty())
					attrs.putAll(commAttrs);
			}
			commTable.clear();
		} catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Getting exception while reading communication data for employee " +
                          employee + ". Exception: " + e.getMessage(), e);
		} 
	}
    
        
    /**
     * Impliment the logic to get supervisor for user. The logic is differ in case of SAP_HR_SS_MODE, SAP_HR_OOSP_MODE
     * and SAP_HR_CUSTOM_MODE
     * @param destination
     * @param id
     * @param posId
     * @param schema
     * @return
     * @throws Exception 
     */
	private String getSupervisor(JCoDestination destination,String id, String posId, Schema schema) throws Exception
	{
		String supervisor=null;
		// managerRelationshipModel comes from initializeManagerRelationshipModel.
		switch(managerRelationshipModel){
		case SS:
			supervisor = getSupervisorBySSModel(destination, id,posId);
			break;
		case OOSP:
				supervisor = getSupervisorByOOSPModel(destination,id,posId);
			break;
		case CUSTOMRULE:
				supervisor =getSupervisorByCustomModel(destination,id,schema,posId);
			break;
		// Every enum constant has a case, so the default branch is never reached with a non-null
		// model.
		default:
			break;
		}			
		if (log.isDebugEnabled())
			log.debug(" Supervisor id : " + supervisor+" Employee id : "+ id+" Position id : "+posId);
		// Null when the model found no supervisor.
		return supervisor;
	}
	
	/**
     * Logic for populating supervisor when "SAP_HR_CUSTOM_MODE" is selected.
     * The supervisor is the result of the configured manager rule.
     *  
     * @param destination - SAP jco destination to query.
     * @param id - The unique ID of the identity currently being aggregated
     * @param schema
     * @param position
     * @throws ConnectorException 
     */
    public String getSupervisorByCustomModel(JCoDestination destination, String id, Schema schema,String position)  throws ConnectorException 
    {
		
    	String supervisor=null;
    	Map<String, Object> ruleContext = new HashMap<String, Object>();
    	Object SAPCustomManager=null;
    	if (log.isDebugEnabled())
			log.debug("SAP_HR_CUSTOM_MODE is selected for employee id:- "+ id+ " and application name is :-" 
					+getApplication().getName());	
		String objectType=schema.getObjectType();
		// The context is filled only when the raw setting is "CUSTOMRULE", which is the setting
		// that selects this model.
		if(_managerRelationshipModel.equals("CUSTOMRULE"))
	     {
				   ruleContext.put("application", getApplication());    
				   ruleContext.put("destination", destination);
				   ruleContext.put("schema", schema);
				   // The same state map is passed every time, so the rule can keep data between
				   // employees.
				   ruleContext.put("state", _ruleState);
				   ruleContext.put("connector", this);
				   ruleContext.put("employeeID",id); 
				   ruleContext.put("position", position);
				   ruleContext.put("objectType", objectType);				   
	     }
		try
		{
			// The rule name comes from saphrCustomManagerModelRule or its alternative attribute
			// name.
			SAPCustomManager= runRule(_sapHRManagerRule, ruleContext);
		}catch(GeneralException e)
		{
			if (log.isErrorEnabled())
				log.error("Exception occurred while populating supervisor in custom manager model"+e);
		}
		// The result is converted to a string, or null when the rule returned nothing.
		supervisor= Util.otos(SAPCustomManager);		
		return supervisor;
	}
    
    /**
	 * Logic for populating supervisor when "SAP_HR_SS_MODE" is selected
	 * 
	 * 
	 * @param destination
	 *            - SAP jco destination to query.
	 * @param id
	 *            - The unique ID of the identity currently being aggregated
	 * @return
	 */
    private String getSupervisorBySSModel(JCoDestination destination,String id,String position) throws ConnectorException {
    	if (log.isDebugEnabled())
			log.debug("SAP_HR_SS_MODE is selected for employee id:- "+id);
		// Check if employee position is there or not
		String supervisor=null;
		// Without a position the result is null and nothing is cached.
		if(Util.isNotNullOrEmpty(position))
		{
			//Check if the (SUP-ID)Chief Position Id is available from Cache 
			if(!Util.isEmpty(_supervisorCache))
			{
				// A cache hit skips both HRP1001 queries and adds no JSON history.
				supervisor = _supervisorCache.get(position);
				if(supervisor!= null && log.isDebugEnabled())
					log.debug("Using cached copy of supervisor id ["+supervisor+"] for position["+position+"]");				
			}
			//Not cached, look up the supervisor
			if(supervisor == null)
				supervisor=lookupSupervisor(destination, id,position);
			// Cached by the employee's position, so everyone in that position reuses it.
			if (supervisor != null && _supervisorCache != null)
			{
				_supervisorCache.put(position, supervisor);//super position will be cache by position id
			}
    	}    	
		return supervisor;
    }
		
	/**
     * Logic for populating supervisor when "SAP_HR_OOSP_MODE" is selected.
     * The supervisor is found through the chief position of the organization of the
     * employee's position, moving up to parent organizations when needed.
     * Results are cached by position.
     *   
     * @param destination - SAP jco destination to query.
     * @param id - The unique ID of the identity currently being aggregated
     * @param position
     * @throws ConnectorException 
     */
	private String getSupervisorByOOSPModel(JCoDestination destination, String id,String position) throws ConnectorException 
	{
		// Cleared so the parent organization of a previous employee is not reused.
		_parentOrg = null;
		if (log.isDebugEnabled())
			log.debug("SAP_HR_OOSP_MODE is selected for employee id:- " + id + " and application name is :-" 
					+ getApplication().getName());
		String supervisor = null;
		// A null or empty position returns null without a query.
		if(Util.isEmpty(position))
			return supervisor;
		// containsKey is used, so a cached null also counts as a hit.
		if(! Util.isEmpty(_supervisorCache) && _supervisorCache.containsKey(position)){
			supervisor = _supervisorCache.get(position);
			if (log.isDebugEnabled())
				log.debug("Using cached copy of supervisor id [" + supervisor + "] for position[" + position + "]");	
		}
		else{
			// The first organization related to the position that is valid today.
			String orgUnitForPosition = getOrganizationOfPosition(destination, position, id);
			//now get the supervisors
			supervisor = getSupervisorOfEmployee(destination, position, orgUnitForPosition, id);
			if(log.isDebugEnabled())
				log.debug("Employee ID | " +id+ " and Supervisor(s) | " +supervisor+ " and application name is :-" + getApplication().getName());

			if (Util.isNullOrEmpty(supervisor))
				if (log.isDebugEnabled())
					log.debug("Employee ID | " +id+ " have no supervisor and parent organization and application name is :-" 
							+ getApplication().getName());
			
			// Null results are cached too, so an unresolvable position is not queried again.
			if (_supervisorCache != null)
				_supervisorCache.put(position, supervisor);
		}		
		return supervisor;
	}
	
	/*
	 * Gives the supervisor of this employee   
	 */

	private String getSupervisorOfEmployee(JCoDestination destination, String position, String orgUnitForPosition,String id) throws ConnectorException
	{
		String supervisor = null;		
		String chiefPosition;
		//get chief position for this org
		chiefPosition = getChiefPosition(destination, orgUnitForPosition, position, id);		
		// Without a chief position the search ends here with null.
		if(Util.isNotNullOrEmpty(chiefPosition))
		{
			//Employee is holding current position as it's chief position, so check the parent organization
			if(chiefPosition.equals(position)){
				if (log.isDebugEnabled())
					log.debug(getEmployeeOOSPDetails(id, position, orgUnitForPosition)+ " employee is chief of current organization. So proceeding to check parent organization. ");
				// Stored in the shared field and used as the next organization.
				_parentOrg = getParentOrganization(destination, orgUnitForPosition,position,id);
				// With no parent, the employee is treated as having no supervisor.
				if(Util.isNullOrEmpty(_parentOrg))
				{
					supervisor = null;
					if (log.isDebugEnabled())
						log.debug(getEmployeeOOSPDetails(id, chiefPosition, orgUnitForPosition)+ " Employee have no supervisor and parent organization and application name is :-" 
							+ getApplication().getName());
				}	
				else
				{
					if (log.isDebugEnabled())
						log.debug(getEmployeeOOSPDetails(id, chiefPosition, orgUnitForPosition)+ " have a parent organization="+_parentOrg);
					//do recursive call	
					supervisor = getSupervisorOfEmployee(destination, position, _parentOrg,id);					
				}			
			}
			else
			{
				// A different chief position means its holder is the supervisor candidate.
				supervisor = getEmployeePositionRelation(destination, chiefPosition, orgUnitForPosition, position,id);
			}
		}
		return supervisor;
	}

	/**
	 * Reads the holders of the chief position. Holders whose begin date is after today are only
	 * added to the JSON history; among those already in effect, the last one returned is chosen.
	 * When there is no holder, or all holders are future dated, the search continues in the parent
	 * organization.
	 */
	private String getEmployeePositionRelation(JCoDestination destination, String chiefPosition,
			 String orgUnit,String position,String id) throws ConnectorException
	{
	
		// Server date in yyyyMMdd form, compared below as text.
		String todayDate = _dateFormatter.format(_serverDate);
		String supervisorEmployeID = null;
		//Case-1 this is supervisor under chiefPosition only
		List<String> activeSupervisor = new ArrayList<String>();
		List<String> fields = new ArrayList<String>();
		// Two fields joined by '#': SOBID#BEGDA.
		fields.add("SOBID");// empl_id 
		fields.add("BEGDA");// effective date
		// Holder relation of the chief position, valid today or later.
		List<String> options = new ArrayList<String>();
		options.add(" OTYPE = 'S' ");
		options.add(" PLVAR = '01' ");
		options.add(" RELAT = '008' ");
		options.add(" SCLAS = 'P' ");
		// ENDDA on or after today keeps current and future holders.
		options.add(createQueryString("ENDDA >= '", todayDate));
		// The chief position found for the organization.
		options.add(createQueryString("OBJID = '", chiefPosition));
		List<String> postionTextResultData = new ArrayList<String>();
		// get employee's ID holding his superiors
		postionTextResultData = querySAPTable(destination,"HRP1001", options, fields, "DATA", "#");
		// process result
		if(!Util.isEmpty(postionTextResultData))
		{
			// Rows come back as "ID#BEGDA".
			for(String postion : Util.iterate(postionTextResultData)){
				if(Util.isNotNullOrEmpty(postion)){
					 // A row without '#' makes index 1 fail, which ends the lookup with an
					 // exception.
					 String[] postionDetails = postion.split("#");                                  
			    	 String supervisor = postionDetails[0];				     			
			     	 String startDate = postionDetails[1];					    
			     	 // Every holder, including future ones, is added to the supervisor JSON
			     	 // history.
			     	 populateSupervisorForFutureData(supervisor,startDate);	
			     	 // Both parts must be present.
			     	 if(!Util.isEmpty(supervisor) && !Util.isEmpty(startDate)){
			     		 //now if this employee has future dated position 
			     		if(startDate.compareTo(todayDate) > 0){
			     			 if(log.isDebugEnabled())	
			 					log.debug("supervisor="+supervisor+"#effectiveDate="+startDate+" is future dated");
			     		}
			     		else{
			 				//add these supervisor in activeSupervisor list
			     			activeSupervisor.add(supervisor.trim());
			         	} 
			     	 }
				}
		     }
			//Case-2 check for the supervisors having multiple supervisors
			supervisorEmployeID = !Util.isEmpty(activeSupervisor) ? activeSupervisor.get(activeSupervisor.size() - 1):getSupervisorOfParentOrg(destination, orgUnit, position, id);
		}// end of if
		else //Case-3 employee holding this position, chiefPosition vacant
		{
			if (log.isDebugEnabled())
				log.debug(getEmployeeOOSPDetails(id, position, orgUnit) + " chiefposition [" + chiefPosition + "] not holding any employee");
			// A vacant chief position hands the search to the parent organization.
			supervisorEmployeID = getSupervisorOfParentOrg(destination, orgUnit, position, id);
		}
		if (log.isDebugEnabled())
			log.debug(getEmployeeOOSPDetails(id, position, orgUnit)+ "having active supervisor"+activeSupervisor);
		if(log.isDebugEnabled()){
			log.debug("Employee id="+id+" supervisor id="+supervisorEmployeID);
		}
		// Null when nothing is found up to the top of the hierarchy.
		return supervisorEmployeID;
	}

	/**
	 * Moves one level up and restarts the chief position search there, keeping the employee's own
	 * position so the chief comparison still refers to it.
	 */
	private String getSupervisorOfParentOrg(JCoDestination destination,
			String orgUnit,String position, String employeeId) throws ConnectorException {
		String parentOgrUnit = null;
		String supervisorEmployeID = null;
		
		if (log.isDebugEnabled())
			log.debug(getEmployeeOOSPDetails(employeeId, position, orgUnit)+
					   " is having future hired supervisor need to check with parent organization.");
		// The parent organization valid today, if any.
		parentOgrUnit = getParentOrganization(destination, orgUnit, position, employeeId);
		if (log.isDebugEnabled())
			log.debug(getEmployeeOOSPDetails(employeeId, position, orgUnit)+" Parent Organization Id =" + parentOgrUnit);
		// No parent means no supervisor.
		if(!Util.isNullOrEmpty(parentOgrUnit))
		{
			// Recursion continues from the parent organization.
			supervisorEmployeID = getSupervisorOfEmployee(destination, position,parentOgrUnit,employeeId);
		}
		return supervisorEmployeID;
	}

    /**
     * Cache used to lookup for the Organization  information
     */
    private HashMap<String, String> _organizationCache = null;
    
    /**
     * Cache used to lookup for the position information
     */
    private HashMap<String, String> _positionCache = null;
    
    /**
     * Cache used to look up for Job
     */
    private HashMap<String, String> _jobCache = null;

    /**
     * Returns the first position linked to the organization by RELAT '012' that is valid today.
     * When the query returns null, it moves to the parent organization and tries again.
     */
    private String getChiefPosition(JCoDestination destination, String orgUnit, String position, String id) throws ConnectorException {
        // Server date in yyyyMMdd form.
        String todayDate = _dateFormatter.format(_serverDate);
        String chiefPosition = null;

        List<String> fields = new ArrayList<String>();
        fields.add("SOBID"); // Position

        List<String> options = new ArrayList<String>();
        // Organization rows of the current plan version.
        options.add(" OTYPE = 'O' ");
        options.add(" PLVAR = '01' ");
        options.add(" RELAT = '012' ");
        options.add(createQueryString("ENDDA >= '", todayDate));
        options.add(createQueryString("OBJID ='", orgUnit));

        List<String> postionTextResultData = new ArrayList<String>();
        // One field and no delimiter, so each element is the related position.
        postionTextResultData = querySAPTable(destination, "HRP1001", options, fields, "DATA");
        if (!Util.isEmpty(postionTextResultData)) {
            // Only the first row is used.
            chiefPosition = postionTextResultData.get(0);

            if (log.isDebugEnabled())
                log.debug(getEmployeeOOSPDetails(id, position, orgUnit) + " have chief position =" + chiefPosition);

            return chiefPosition;
        } else //Certain position do no have Chief then Lets use Parent Organization to get Chief
        {
            if (log.isDebugEnabled())
                log.debug(getEmployeeOOSPDetails(id, position, orgUnit) + " does not have chief proceeding to parent organization.");
        }

        // Only a null result leads to the parent organization.
        if (postionTextResultData == null) {
            // getParentOrganization is given the chief position, which is null on this path.
            orgUnit = getParentOrganization(destination, orgUnit, chiefPosition, id);
            if (Util.isNullOrEmpty(orgUnit)) {
                if (log.isDebugEnabled())
                    log.debug(getEmployeeOOSPDetails(id, position, orgUnit) + " Returning null because no organization is there.");

                return null;
            }
            // Recursion continues until a chief position or the top of the hierarchy is found.
            chiefPosition = getChiefPosition(destination, orgUnit, position, id);
        }
        return chiefPosition;
    }

    /**
     * Returns the first organization above orgUnit through RELAT '002' with RSIGN 'A' that is
     * valid today. Today here comes from the JVM clock through getTodaysDateFormatted.
     */
    private String getParentOrganization(JCoDestination destination, String orgUnit, String position, String id) throws ConnectorException {
        String parentOrg = null;

        // Local date, not _serverDate.
        String currentDate = getTodaysDateFormatted();

        List<String> fields = new ArrayList<String>();
        fields.add("SOBID"); // Organization

        List<String> options = new ArrayList<String>();
        options.add(" OTYPE = 'O' ");
        options.add(" PLVAR = '01' ");
        // Direction A of relation 002 gives the parent organization.
        options.add(" RSIGN = 'A' ");
        options.add(" RELAT = '002' ");
        options.add(" SCLAS = 'O' ");
        options.add(createQueryString("ENDDA >= '", currentDate));
        // Valid today: begun on or before and ending on or after.
        options.add(createQueryString("BEGDA <= '", currentDate));
        options.add(createQueryString("OBJID ='", orgUnit));

        List<String> postionTextResultData = new ArrayList<String>();
        // One field and no delimiter, so each element is the parent organization ID.
        postionTextResultData = querySAPTable(destination, "HRP1001", options, fields, "DATA");
        if (!Util.isEmpty(postionTextResultData)) {
            // Only the first row is used.
            parentOrg = postionTextResultData.get(0);
        }

        if (log.isDebugEnabled())
            log.debug(getEmployeeOOSPDetails(id, position, orgUnit) + " have a Parent Organization=" + parentOrg);

        return parentOrg;
    }

    /**
     * Returns the first organization linked to the position by RELAT '003' that is valid today, or
     * null.
     */
    private String getOrganizationOfPosition(JCoDestination destination, String position, String id) throws ConnectorException {
        String orgUnitForPosition = null;

        String todayDate = _dateFormatter.format(_serverDate);

        List<String> fields = new ArrayList<String>();
        fields.add("SOBID"); // Organization

        List<String> options = new ArrayList<String>();
        options.add(" OTYPE = 'S' ");
        options.add(" PLVAR = '01' ");
        options.add(" RELAT = '003' ");
        options.add(" SCLAS = 'O' ");
        options.add(createQueryString("ENDDA >= '", todayDate));
        options.add(createQueryString("OBJID = '", position));

        List<String> postionAndDateTextResultData = new ArrayList<String>();
        // One field, so each row holds just the organization ID.
        postionAndDateTextResultData = querySAPTable(destination, "HRP1001", options, fields, "DATA", "#");
        if (!Util.isEmpty(postionAndDateTextResultData)) {
            // Only the first row is used.
            orgUnitForPosition = postionAndDateTextResultData.get(0);
        }

        if (log.isDebugEnabled())
            log.debug(getEmployeeOOSPDetails(id, position, orgUnitForPosition));

        return orgUnitForPosition;
    }

    /**
     * Formats the IDs for log messages. Only when all three are empty is the short form "[Employee
     * id= ...]" used; otherwise all three are shown, with "null" for the missing ones.
     */
    public static String getEmployeeOOSPDetails(String id, String position, String orgUnit) {
        String details = null;
        // Each negated check is true only for null or empty, so the short form needs all three to
        // be empty.
        if (!Util.isNotNullOrEmpty(id) && !Util.isNotNullOrEmpty(position) && !Util.isNotNullOrEmpty(orgUnit))
            details = "[Employee id= " + id + "]";

        else
            details = "[Employee id= " + id + ", Position id= " + position + ", Organization id = " + orgUnit + "]";

        return details;
    }

    /**
     * Picks the ID whose "ID#DATE" row has the latest date. Ties keep the first row, rows with a
     * missing part are skipped, and a row that fails to parse is logged and skipped.
     */
    private String getPositionID(List<String> postionAndDateTextResultData) {
        String positionId = null;
        String id = null;
        String date = null;

        // Util.iterate lets a null list give zero rows.
        for (String postion : Util.iterate(postionAndDateTextResultData)) {
            try {
                if(Util.isNotNullOrEmpty(postion)) {
                    // A row without '#' throws at index 1 and is skipped by the catch.
                    String postionDetails[] = postion.split("#");
                    id = postionDetails[0];
                    String tempDate = postionDetails[1];

                    // Both parts must be non-empty.
                    if(Util.isEmpty(id) || Util.isEmpty(tempDate)) continue;
                    // The first valid row sets the starting choice.
                    if(Util.isNullOrEmpty(date)) {
                        positionId = id;
                        date = tempDate;
                        continue;
                    }

                    Date currentDate = _dateFormatter.parse(date);
                    Date changedDate = _dateFormatter.parse(tempDate);
                    // Only a strictly later date replaces the choice.
                    if (changedDate.compareTo(currentDate) > 0) {
                        positionId = id;
                        date = tempDate;
                    }
                }
            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("Exception occurred while getting position id" + e);
            }
        }

        return positionId;
    }

    /**
     * Organization text for an ID, read through the organization cache. Only non-null descriptions
     * are cached.
     */
    private String getFullOrgDescription(JCoDestination destination, String id) throws ConnectorException {
        String description = null;

        // A null ID returns null without a query.
        if (id != null) {
            // look in the org cache
            if(_organizationCache != null)
                description = _organizationCache.get(id);

            // if not found go get it
            if (description == null)
                description = getDescriptionFromHRP1000(destination, "O", "01", id);

            // save it in the cache
            if (description != null && _organizationCache != null)
                _organizationCache.put(id, description);
        }
        // Null when HRP1000 has no text in the connector language.
        return description;
    }

    /**
     * Job text for an ID through the job cache, using HRP1000 object type C.
     */
    private String getFullJobDescription(JCoDestination destination, String id) throws ConnectorException {
        String description = null;

        if (id != null) {
            // look in the job cache
            if(_jobCache != null)
                description = _jobCache.get(id);

            // if not found go get it
            if (description == null)
                description = getDescriptionFromHRP1000(destination, "C", "01", id);

            // save it in the cache
            if (description != null && _jobCache != null)
                _jobCache.put(id, description);
        }
        return description;
    }

    /**
     * Position text for an ID through the position cache, using HRP1000 object type S.
     */
    private String getFullPositionDescription(JCoDestination destination, String id) throws ConnectorException {
        String description = null;

        if (id != null) {
            // look in the position cache
            if(_positionCache != null)
                description = _positionCache.get(id);

            // if not found go get it
            if (description == null)
                description = getDescriptionFromHRP1000(destination, "S", "01", id);

            // save it in the cache
            if (description != null && _positionCache != null)
                _positionCache.put(id, description);
        }
        return description;
    }

    /**
     * Reads STEXT from HRP1000 for the object type, plan version and ID, valid today in the
     * connector language. The first row is returned, and a warning is logged when there are
     * several.
     */
    private String getDescriptionFromHRP1000(JCoDestination destination, String otype, String plvar, String id) throws ConnectorException {
        String description = null;

        List<String> fields = new ArrayList<String>();
        fields.add("STEXT");

        List<String> conditions = new ArrayList<String>();
        // The plan version is passed in; each caller uses "01".
        conditions.add("PLVAR = '" + plvar + "'");
        conditions.add("OTYPE = '" + otype + "'");
        conditions.add("OBJID = '" + id + "'");
        conditions.add("ENDDA >= '" + getTodaysDateFormatted() + "'");
        // Only the text in the connector language is read.
        conditions.add("LANGU = '" + getLanguage() + "'");

        // One field and no delimiter, so each element is the text.
        List<String> descriptions = querySAPTable(destination, "HRP1000", conditions, fields, "DATA");

        // Util.size counts a null list as zero.
        if(Util.size(descriptions) > 0) {
            description = descriptions.get(0);
            if (Util.size(descriptions) > 1 && log.isWarnEnabled())
                log.warn("More then one description found for for " + otype + " id:" + id);
        } else {
            if (log.isDebugEnabled())
                log.debug("Description not found for " + otype + " id:" + id);
        }

        return description;
    }


    /**
     * SS-model lookup in two steps. The position's relation '002' with RSIGN 'A' gives a
     * supervisor position. That position's relation '008' rows give holders with begin dates,
     * which are filtered to those in effect on the server date. The first distinct holder is
     * returned. Any failure becomes a ConnectorException.
     */
    private String lookupSupervisor(JCoDestination destination, String id, String position) throws ConnectorException {

        String supervisorId = null;

        try {
            // Local date from the JVM clock.
            String currentDate = getTodaysDateFormatted();

            //First get the position hierarchy information for the employee position. The result is Supervisor Position
            List<String> fields = new ArrayList<String>();
            fields.add("SOBID");  // The supervisor position ID

            // Conditions for the upward position relation of the employee's position.
            List<String> conditions = new ArrayList<String>();
            conditions.add(" OTYPE = 'S' ");
            conditions.add(" RELAT = '002' ");
            conditions.add(createQueryString("OBJID = '", position));
            conditions.add(" PLVAR = '01' ");
            conditions.add(" ISTAT = '1' ");
            conditions.add(" RSIGN = 'A' ");
            conditions.add(createQueryString("ENDDA >= '", currentDate));
            conditions.add(createQueryString("BEGDA <= '", currentDate));

            // One field, so each element is a position ID.
            List<String> supervisorPositions = querySAPTable(destination, "HRP1001", conditions, fields, "DATA");
            if(!Util.isEmpty(supervisorPositions)) {
                if(Util.size(supervisorPositions) > 0) {
                    // Distinct values keep their order and the first is chosen; several are
                    // logged.
                    String supervisorPosition = getOneValue(supervisorPositions, "supervisorPosition", id);
                    if(Util.isNotNullOrEmpty(supervisorPosition)) {
                        if (log.isDebugEnabled())
                            log.debug("SupervisorPosition resolved[" + supervisorPosition + "]");

                        // Get the supervisors for the supervisor position
                        conditions.clear();
                        // The same lists are reused for the second query.
                        fields.clear();
                        fields.add("SOBID");  // The supervisor id
                        fields.add("BEGDA");
                        conditions.add(" OTYPE = 'S' ");
                        // Holders of the supervisor position.
                        conditions.add(" RELAT = '008' ");
                        conditions.add(createQueryString("OBJID = '", supervisorPosition));
                        conditions.add(" PLVAR = '01' ");
                        conditions.add(" ISTAT = '1' ");
                        conditions.add(" RSIGN = 'A' ");
                        conditions.add(createQueryString("ENDDA >= '", currentDate));

                        // Two fields joined by '#': SOBID#BEGDA.
                        List<String> supervisorIdList = querySAPTable(destination, "HRP1001", conditions, fields, "DATA", "#");
                        if (!Util.isEmpty(supervisorIdList)) {
                            // Returns holders already in effect and adds every holder to the JSON
                            // history.
                            List<String> supervisorIds = populateFutureDataManagerForSSModel(supervisorIdList);
                            // Null when all holders are future dated.
                            supervisorId = getOneValue(supervisorIds, "supervisor", supervisorPosition);
                            if(!Util.isEmpty(supervisorId)) {
                                if (log.isDebugEnabled())
                                    log.debug("SupervisorId resolved[" + supervisorId + "] for [" + id + "].");
                            } else {
                                if (log.isWarnEnabled())
                                    log.warn("SupervisorId NOT resolved[" + supervisorPosition + "] for [" + id + "].");
                            }
                        } else if (log.isWarnEnabled())
                            // No supervisor associated with the position
                            log.warn("Supervisor is not associated with the position id " + supervisorPosition);
                    } else if (log.isWarnEnabled())
                        log.warn("SupervisorPosition(2) NOT resolved[" + supervisorPosition + "] for [" + id + "].");
                } else if (log.isWarnEnabled())
                    log.warn("SupervisorPosition(1) NOT resolved for employee [" + id + "] and position[" + position + "]");
            } else if (log.isWarnEnabled())
              log.warn("Supervisor Positions List is null");
        }
        catch (Exception ex) {
            if (log.isErrorEnabled())
                log.error("Getting exception while populating future data manager : " + ex);

            // Wraps every failure, including those from the history filter.
            throw new ConnectorException("Getting exception while populating future data manager : " + ex);
        }

        return supervisorId;
    }

	/**
	 * Executes the function and checks its RETURN structure. Error types fail unless their NUMBER
	 * is in acceptErrors. Type "W" with a message is logged as a warning, other types are ignored,
	 * and JCo errors are wrapped.
	 */
	private void executeFunction(JCoDestination destination,
			JCoFunction function, List<String> acceptErrors)
			throws ConnectorException {
		try {
			// Runs synchronously on the given destination.
			function.execute(destination);
			// Functions without a RETURN structure come back as null here and are not checked.
			JCoStructure returnStructure = getStructure(function,
					"RETURN", false);
			if (returnStructure != null) {
				String msg = returnStructure.getString("MESSAGE");
				String returnType = returnStructure.getString("TYPE");
				// isErrorType decides which TYPE values count as errors.
				if (isErrorType(returnType)) {
					String number = returnStructure.getString("NUMBER");
					// A null list accepts no error.
					if (acceptErrors != null
							&& acceptErrors.contains(number)) {
						if (log.isDebugEnabled()) {
							log.debug(new StringBuilder("Skipping error code [").append(number).append("] for function[").append(function.getName())
									.append("]").toString());
						}
					} else {

						// The SAP message text is included in the exception.
						throw new ConnectorException(new StringBuilder("Exception executing function[")
								.append(function.getName()).append("] Msg [").append(msg).append("]").toString());
					}

				} else if (Util.getString(msg) != null
						&& returnType.equals("W")) {
					if (log.isWarnEnabled()) {
						log.warn(new StringBuilder("Warning from SAP while executing function [").append(function.getName()).append("]").append(msg).toString());
					}
				}
			}

		} catch (JCoException e) {
			// JCo failures are wrapped with their cause kept.
			throw new ConnectorException(e);

		}
	}

	/**
	 * Reads the SAP date and time through MSS_GET_SY_DATE_TIME, copies the time of day into the
	 * date, and stores the result. It also stores the yyyy-MM-dd form for the GETDATA BAPI. If the
	 * function cannot be obtained, nothing is changed.
	 */
	private void initializeServerDate(JCoDestination destination)
			throws ConnectorException {

		try {
			// Call the RFC that returns server's current date and time.
			JCoFunction getDetail = getFunction(destination, "MSS_GET_SY_DATE_TIME");
			// A null function leaves _serverDate as it was, which may still be null.
			if (null != getDetail) {
				executeFunction(destination, getDetail);
				// SAPDATE carries the day; the time fields are set from SAPTIME below.
				_serverDate = (Date) getDetail.getExportParameterList()
						.getValue("SAPDATE");
				Date tempDate = (Date) getDetail.getExportParameterList()
						.getValue("SAPTIME");
				// Copies hours, minutes and seconds, so _serverDate is the full server timestamp
				// in the JVM's time zone.
				_serverDate.setHours(tempDate.getHours());
				_serverDate.setMinutes((tempDate.getMinutes()));
				_serverDate.setSeconds(tempDate.getSeconds());

				// The dashed form used as the GETDATA date.
				_dateForAggregationBapi = _serverDateFormatter
						.format(_serverDate);

				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Server's current Date is : ")
							.append(_dateForAggregationBapi).toString());
				}
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Error occurred while fetching Server's Date", e);
			}
			// Any failure, including a null SAPTIME, becomes a ConnectorException with the cause
			// kept.
			throw new ConnectorException(new StringBuilder("Error occurred while fetching Server's Date ").append(e.getLocalizedMessage()).toString(),e);
		}
	}

	/**
	 * Sets the low interval from intervalStartDate, falls back to the JVM's current date when it
	 * cannot be parsed, and uses the server date when it is absent.
	 */
	private void getLowInterval(JCoDestination destination)
			throws ConnectorException {
		// A null attribute means the server date is used.
		String intervalLowStr = getStringAttribute("intervalStartDate");

		// Only null selects the server date; an empty string goes through parsing.
		if (null != intervalLowStr) {
			try {
				// Util.stringToDate decides which formats are accepted.
				_intervalLow = Util.stringToDate(intervalLowStr);
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn(new StringBuilder("Unable to parse TIMEINTERVALLOW. Defaulting to current Date.").append(intervalLowStr).toString(), e);
				}
				// The fallback is the JVM clock, not the server date.
				_intervalLow = new Date();
			}
		} else {
			// Must run after initializeServerDate so this is not null.
			_intervalLow = _serverDate;
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Low interval is set to ").append(_intervalLow).append(" for application ").append(_applicationName).toString());
		}
	}

	/**
	 * Same rules as getLowInterval, for intervalEndDate.
	 */
	private void getHighInterval(JCoDestination destination)
			throws ConnectorException {
		String intervalHighStr = getStringAttribute("intervalEndDate");

		if (null != intervalHighStr) {
			try {
				// Parsing follows the same rules as the low interval.
				_intervalHigh = Util.stringToDate(intervalHighStr);
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn(new StringBuilder("Unable to parse TIMEINTERVAHIGH. Defaulting to current Date.").append(intervalHighStr).toString(), e);
				}
				// The fallback is again the JVM clock.
				_intervalHigh = new Date();
			}
		} else {
			// Without a configured end, both interval bounds are the server date.
			_intervalHigh = _serverDate;
		}

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("High interval is set to ").append(_intervalHigh).append(" for application ").append(_applicationName).toString());
		}
	}

	/**
	 * Today's date from the JVM clock in yyyyMMdd form; the hierarchy and description queries use
	 * it instead of _serverDate.
	 */
	private String getTodaysDateFormatted() {
		String formatted = _dateFormatter.format(new Date());
		return formatted;
	}

	/**
	 * Returns the first distinct value. For example, ["A", "B", "A"] becomes ["A", "B"], which
	 * gives "A" and a warning listing A,B. An empty or null list gives null with a warning.
	 */
	private String getOneValue(List<String> listOfValues, String type,
			String id) {
		String val = null;
		// Null or empty returns at once.
		if (Util.isEmpty(listOfValues)) {
			if (log.isWarnEnabled()) {
				log.warn(new StringBuilder("[").append(type).append("] not returned for[")
						.append(id).append("] was null").toString());
			}
			return val;
		}

		// Deduplication runs only when there is more than one value.
		if (listOfValues.size() > 1) {
			// use a temporary list to maintain order ( using a set may
			// change the order to something that may not be
			// the same order as the data was returned )
			List<String> tempList = new ArrayList<String>();
			for (String v : listOfValues) {
				if (!tempList.contains(v)) {
					tempList.add(v);
				}
			}
			// The deduplicated copy replaces the local reference; the caller's list is not
			// changed.
			listOfValues = tempList;
		}

		// Always true here after the empty check; it picks the first value.
		if (listOfValues.size() > 0) {
			val = listOfValues.get(0);
		}

		// Warns when the distinct values still number more than one.
		if (listOfValues.size() > 1 && log.isWarnEnabled()) {
			log.warn(new StringBuilder("More than one value returned for[").append(type)
					.append("] (").append(Util.listToCsv(listOfValues))
					.append(") while processing id[").append(id).append("]").toString());
		}

		if (listOfValues.isEmpty() && log.isWarnEnabled()) {
			log.warn(new StringBuilder("[").append(type).append("] not returned for[")
					.append(id).append("]").toString());
		}
		return val;
	}

	/**
	 * Runs the function either directly, with no RETURN check, or through executeFunction with the
	 * allowed errors. The duration is logged when debug logging is on.
	 */
	private void executeAndComputeTime(JCoDestination destination,
			JCoFunction function, Boolean isDirectAPICall,
			List<String> allowErrors) throws ConnectorException, JCoException {
		StopWatch sw = null;
		if (log.isDebugEnabled()) {
			sw = new StopWatch();
			sw.start();
		}

		// Direct calls ignore RETURN; callers that use them read the output themselves.
		if (isDirectAPICall) {
			function.execute(destination);
		} else {
			// Errors whose number is in allowErrors are skipped.
			executeFunction(destination, function, allowErrors);
		}

		if (log.isDebugEnabled()) {
			sw.stop();
			log.debug(new StringBuilder("Time taken to execute BAPI ").append(function.getName()).append(" is ")
					.append(sw.getTime()).append(" MilliSeconds").toString());
		}

	}

	@SuppressWarnings("unchecked")
	private void updateCommunicationMap() {
		// The cast assumes a map of strings; a value of another type would fail at runtime.
		Map<String, String> commConfigMap = (Map<String, String>) getAttribute("commConfig");
		// A missing attribute leaves the current names as they are.
		if (null != commConfigMap) {

			for (Map.Entry<String, String> entry : commConfigMap.entrySet()) {

				String key = entry.getKey();
				String value = entry.getValue();

				// Only existing keys with non-empty values are updated.
				if (Util.isNotNullOrEmpty(value)
						&& COMMUNICATION_MAP.containsKey(key)) {
					COMMUNICATION_MAP.put(key, value);
				}
			}

		}
	}

    /**
     * One employment record read from SAP. It is an inner class, so the constructor reads the
     * connector's _serverDate and _dateFormatter. The status is either given or derived from
     * STAT2.
     */
    protected class Employee
    {

        /**
         * Personnel number as read from SAP; callers trim it when they compare.
         */
        private String _employeeId;
        private String centralPersonID;
        /**
         * Null when STAT2 is given but matches no known code.
         */
        private EmploymentStatus _status;
        private String _actionStartDate;
        private String _actionEndDate;
        private Date _date;
        /**
         * Other employments of the same central person, set on the primary employment by
         * processMutipleAssignment.
         */
        private List<String> futureEmployeeIds;
        /**
         * Marks a terminated employment whose inclusion depends on the termination offset;
         * checkForOffset and skipEmployee read it.
         */
        private boolean isTerminationOffset;

        public boolean isTerminationOffset()
        {
            return isTerminationOffset;
        }

        public void setTerminationOffset(boolean isTerminationOffset)
        {
            this.isTerminationOffset = isTerminationOffset;
        }

        /**
         * A non-empty STAT2 overrides the given status. "3" becomes FUTURE when the action start
         * date is after the server date, otherwise ACTIVE; "0", "1" and "2" map to WITHDRAWN,
         * INACTIVE and RETIREE. Without STAT2 the given status is used. A start date that cannot
         * be parsed in yyyyMMdd form throws ParseException for STAT2 "3".
         */
        public Employee(String employeeId, EmploymentStatus status, String actionStartDate, String actionEndDate, String stat2)
            throws ParseException
        {
            _employeeId = employeeId;
            _actionStartDate = actionStartDate;
            _actionEndDate = actionEndDate;
            // STAT2 is present when the query requested it and the caller passed a null status.
            if(Util.isNotNullOrEmpty(stat2))
            {
                // An active STAT2 code with a start date after the server date means a future hire
                if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.ACTIVE.toString(), stat2))
                {
                    // Only STAT2 "3" needs the date, to tell a future hire from an active
                    // employee.
                    _date = _dateFormatter.parse(actionStartDate);
                    // While _serverDate is null, every STAT2 "3" record is ACTIVE.
                    if(_serverDate != null && _date.after(_serverDate))
                        _status = EmploymentStatus.valueOf(EmploymentStatus.FUTURE.name());
                    else
                        _status = EmploymentStatus.valueOf(EmploymentStatus.ACTIVE.name());
                } else
                if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.WITHDRAWN.toString(), stat2))
                    _status = EmploymentStatus.valueOf(EmploymentStatus.WITHDRAWN.name());
                else
                if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.INACTIVE.toString(), stat2))
                    _status = EmploymentStatus.valueOf(EmploymentStatus.INACTIVE.name());
                else
                if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.RETIREE.toString(), stat2))
                    _status = EmploymentStatus.valueOf(EmploymentStatus.RETIREE.name());
            } else
            {
                // The given status is used as it is, even when null.
                _status = status;
            }
        }

        public String getCentralPersonID()
        {
            return centralPersonID;
        }

        public void setCentralPersonID(String _centralPersonID)
        {
            centralPersonID = _centralPersonID;
        }

        public List<String> getFutureEmployeeIds()
        {
            return futureEmployeeIds;
        }

        public void setFutureEmployeeIds(List<String> _futureEmployeeIds)
        {
            futureEmployeeIds = _futureEmployeeIds;
        }

        public String getEmployeeId()
        {
            return _employeeId;
        }

        /**
         * Returns the constant name, for example "FUTURE", which callers compare
         * case-insensitively.
         */
        public String getStatus()
        {
            // Callers that call equalsIgnoreCase on this need a non-null status.
            return _status != null ? _status.name() : null;
        }

        /**
         * The enum itself, used for equals checks and switches.
         */
        public EmploymentStatus getStatusCode()
        {
            return _status;
        }

        public String getActionStartDate()
        {
            return _actionStartDate;
        }

        public String getActionEndDate()
        {
            return _actionEndDate;
        }

        /**
         * Debug form showing the ID, the status, the action dates and the central person ID when
         * each is present.
         */
        @Override
        public String toString()
        {
            StringBuilder result = new StringBuilder();
            result.append(getClass().getName());
            result.append(" Object ==> ");
            result.append(" Employee Id: ");
            result.append(_employeeId);
            // The status is shown only when both action dates are known as well.
            if(_status != null && _actionStartDate != null && _actionEndDate != null)
            {
                result.append(" Employment Status: ");
                result.append(_status.name());
                result.append(" Employment Status Code: ");
                result.append(_status);
            }
            if(_actionStartDate != null)
            {
                result.append(" Action start date: ");
                result.append(_actionStartDate);
            }
            if(_actionEndDate != null)
            {
                result.append(" Action end date: ");
                result.append(_actionEndDate);
            }
            if(centralPersonID != null)
            {
                result.append(" Central person Id: ");
                result.append(centralPersonID);
            }
            return result.toString();
        }

    }

    /**
     * Aggregation iterator. getObjectIds collects the IDs to read, getNextObject turns each ID
     * into a ResourceObject, and close saves the aggregation date and state, logs an audit summary
     * and reports the failures of non-fatal statuses.
     */
    protected class SAPHRIterator extends SAPInternalConnector.SAPJCOIterator
    {

        /**
         * Holds Employee objects for full aggregation, ID strings for partition and delta
         * aggregation, and central person ID strings once partitions are computed in central
         * person mode; getNextObject casts according to the mode.
         */
        Set<Object> _employeeIdList;
        /**
         * IDs whose account came back null, counted in the audit summary.
         */
        List<String> _skippedEmployeeIds;
        /**
         * Personnel numbers already read. Outside central person mode they stop one employee from
         * being returned by two status queries, and they are the source of the partition list.
         */
        List<String> _employeeIds;
        /**
         * Failures of individual status reads; close throws it as a RuntimeException when it is
         * not empty.
         */
        StringBuilder _aggregationErrorMessage;
        /**
         * Central person IDs by status for the audit summary; filled by getFinalEmployeeIdsList.
         */
        List<String> activeCentralPersonIds;
        List<String> inActiveCentralPersonIds;
        List<String> futureCentralPersonIds;
        List<String> skippedCentralPersonIds;

		/**
		 * "FULL" or "DELTA", passed to the filter BAPI as AGGREGATION_MODE.
		 */
		String _aggregationMode = null;

		/**
		 * Sets the connector-wide central person flag from the schema and, unless
		 * disableSupervisorCache is set, replaces the shared supervisor, JSON, organization, job
		 * and position caches with empty maps. Every construction does this, including the
		 * short-lived iterators that lookup helpers create.
		 */
		public SAPHRIterator(Schema schema) throws ConnectorException {
			super(schema);

			activeCentralPersonIds = null;
			inActiveCentralPersonIds = null;
			futureCentralPersonIds = null;
			skippedCentralPersonIds = null;

			// Writes the outer field, so creating an iterator for a schema switches the whole
			// connector's mode.
			isNativeIdentityCP = isNativeIdentityCP(schema);
			
			// With the cache disabled, the fields keep their previous maps or stay null.
			boolean disableSupervisorCache = getBooleanAttribute("disableSupervisorCache");
			if (!disableSupervisorCache) {
				// New empty caches, so data cached in earlier iterations is no longer used.
				_supervisorCache = new HashMap<String, String>();
				_supervisorJSONDataCache = new HashMap<String, String>();
				_organizationCache = new HashMap<String, String>();
				_jobCache = new HashMap<String, String>();
				_positionCache = new HashMap<String, String>();
			}

			// Per-iterator collections, so IDs from other iterators are not seen.
			_employeeIdList = new HashSet<Object>();
			_employeeIds = new ArrayList<>();
			_skippedEmployeeIds = new ArrayList<>();
			_aggregationErrorMessage = new StringBuilder();
			activeCentralPersonIds = new ArrayList<String>();
			inActiveCentralPersonIds = new ArrayList<String>();
			futureCentralPersonIds = new ArrayList<String>();
			skippedCentralPersonIds = new ArrayList<String>();
		}

		/**
		 * Chooses the ID source in a fixed order: partition IDs, then delta IDs (only with no
		 * filter BAPI and a known last aggregation date), then central person aggregation, then
		 * per-status aggregation. initializeAllAttributes runs first every time.
		 */
		@Override
		public Iterator<Object> getObjectIds() throws ConnectorException {

			if (log.isDebugEnabled())
				log.debug("Inside getObjectIds of application " + _applicationName);

			// The filter BAPI replaces the PA0000 reads in both full aggregation paths.
			if (Util.isNotNullOrEmpty(_aggregationFilterBapi) && log.isDebugEnabled()) {
				log.debug("Custom BAPI " + _aggregationFilterBapi + " detected during connection. "
						+ "Bypassing connector standard behaviour.");
			}

			Iterator aggregationIds = null;

			// Uses the iterator's destination and refreshes the server date, handles, offsets and
			// option strings.
			SAPHRInternalConnector.this.initializeAllAttributes(_destination);

			// Partition mode ignores delta and central person settings.
			if (_isPartitionAggregation) {

				// Returns the decoded ID strings of this partition.
				aggregationIds = getPartitionAggregationIds();

			} else if (_isDeltaAggregation && Util.isNullOrEmpty(_aggregationFilterBapi)
					&& _lastAggregationDate != null) {

				// Delta IDs are personnel numbers or, in central person mode, central person IDs.
				aggregationIds = getDeltaAggregationIds();

			} else if (isNativeIdentityCP) {

				log.info("The native identity is Central Person ID.");

				// Builds one primary employment per central person.
				aggregationIds = getAggregationIdsWithCPAsNativeIdentity();

			} else {
				// Per-status reads of PA0000 or the filter BAPI.
				aggregationIds = getAggregationIds();
			}
			return aggregationIds;
		}

		/**
		 * Gets employee aggregation IDs when central person id is the native identity.
		 *
		 * @return employee aggregation IDs list when central person id is the native identity.
		 * @throws ConnectorException
		 */
		private Iterator<Object> getAggregationIdsWithCPAsNativeIdentity() throws ConnectorException {
			Date startDate = new Date();
			long startTime = startDate.getTime();
			String empStatus = null;
			try {
				List<String> fields = new ArrayList<String>();
				fields.add("PERNR");
				fields.add("BEGDA");
				fields.add("ENDDA");

				// In order ACTIVE, INACTIVE, WITHDRAWN, RETIREE, FUTURE.
				EmploymentStatus[] statusArray = EmploymentStatus.values();
				// The mode string is passed to the filter BAPI.
				_aggregationMode = _isDeltaAggregation ? "DELTA" : "FULL";
				// The filter BAPI is called once per status; the BAPI applies the offsets.
				if (Util.isNotNullOrEmpty(_aggregationFilterBapi)) {
					for (EmploymentStatus status : statusArray) {
						empStatus = status.name();
						Collection<Object> personIds = new ArrayList<Object>();
						// Failures for statuses other than ACTIVE come back as an empty list or
						// null.
						personIds = populateFilteredPersonIds(status);
						if (!Util.isEmpty(personIds))
							_employeeIdList.addAll(personIds);
					}
				} else {
					// Without a filter BAPI, the status groups are combined by
					// poplatePersonIdsWithCPNativeIdentity.
					Collection<Object> personIds = poplatePersonIdsWithCPNativeIdentity(fields);
					if (!Util.isEmpty(personIds))
						_employeeIdList.addAll(personIds);
				}
				
				// Looks up each employee's central person in HRP1001 and groups the employees by
				// it.
				MultiMap empCpMap = getCPEmployeeRelation(_employeeIdList);
				// Picks one employment per central person; employees without a central person are
				// dropped here.
				_employeeIdList = getModifiedEmployeeList(empCpMap);
				// Counts the persons by status and removes employments outside the offsets.
				_employeeIdList = getFinalEmployeeIdsList(_employeeIdList);
				
				// Partition computation needs central person IDs, not Employee objects.
				if (_isGetPartitionIds) {
					Set<Object> employeeIds = getEmployeeIdsFromEmpObjects(_employeeIdList);
					// Keeps only persons with at least one surviving employment.
					_employeeIdList = getCPfromEmployeeList(empCpMap, employeeIds);
				}

				Date endDate = new Date();
				long endTime = endDate.getTime();

				// Put the size of total aggregated _employeeIdList.
				if (log.isInfoEnabled()) {
					log.info("Account aggregation employee id count for application " + _applicationName + " is: "
							+ _employeeIdList.size());
					log.info("Time taken for populating employee id list :- " + (endTime - startTime));
				}
			} catch (Exception e) {
				// empStatus is set only in the filter BAPI loop, so only failures after an ACTIVE
				// read there, or later failures when its last value is ACTIVE, are rethrown.
				if (EmploymentStatus.ACTIVE.name().equalsIgnoreCase(empStatus)) {
					if (log.isErrorEnabled()) {
						log.error("Aggregation failed for status:" + empStatus + " with following exception ", e);
					}
					throw new ConnectorException(e);
				} else if (log.isErrorEnabled()) {
					log.error("Exception while getting employee ids ", e);
				}
			}
			// An iterator over whatever was gathered before any logged failure.
			return _employeeIdList.iterator();
		}

		/**
		 * Gets central person id list which corresponding to employee id list.
		 *
		 * @param empCPMap  map of a central person id against a list of employee objects
		 * @param employeeIdsList       set of employee ids
		 * @return set of central person ids of employees in employeeIdsList
		 */
		protected Set<Object> getCPfromEmployeeList(MultiMap empCPMap, Set<Object> employeeIdsList) {
			Set<Object> employeeCPList = new HashSet<>();
			if (empCPMap != null) {
				String employeeCP = null;
				List empList = null;
				// Each key is checked once; the first matching employee stops the inner loop.
				Set cpKeySet = empCPMap.keySet();
				Iterator itr = cpKeySet.iterator();
				while (itr.hasNext()) {
					employeeCP = (String) itr.next();
					empList = (List) empCPMap.get(employeeCP);
					for (Object object : empList) {
						Employee employee = (Employee) object;
						// IDs are trimmed before the lookup, matching the trimmed set built by
						// getEmployeeIdsFromEmpObjects.
						if (employeeIdsList.contains(employee.getEmployeeId().trim())) {
							employeeCPList.add(employeeCP.trim());
							break;
						}
					}
				}
			}
			return employeeCPList;
		}

		/**
		 * Gets employee id list from collection of objects of Employee class.
		 *
		 * @param empObjectList    collection of employee objects
		 * @return employee id set
		 */
		protected Set<Object> getEmployeeIdsFromEmpObjects(Collection<Object> empObjectList) {
			Set<Object> employeeIds = new HashSet<>();
			if (!Util.isEmpty(empObjectList)) {
				Iterator itr = empObjectList.iterator();
				Employee emp = null;
				while (itr.hasNext()) {
					emp = (Employee) itr.next();
					// Trimmed so padded IDs compare equal.
					employeeIds.add(emp.getEmployeeId().trim());
				}
			}
			return employeeIds;
		}

		/**
		 * This method populates all employees for
		 * aggregation and also marks terminated employees eligible for termination offset.
		 * Also, terminated employees with future action are included in
		 * aggregation.
		 *
		 * @param fields
		 *            containing list of fields like PERNR,BEGDA,ENDDA
		 */
		protected List<Object> poplatePersonIdsWithCPNativeIdentity(List<String> fields) {
			List finalEmpList = new ArrayList();
			EmploymentStatus status = null;
			List activeEmpIds = null;
			List effectiveTerminatedIds = null;
			List futureEmpIds = null;
			List terminatedEmpIdsWithFutureAction = null;
			List pureFutureEmpIds = null;
			List terminatedEmpEligibleForOffset = null;

			// Populate active employee list.
			// All active employees are eligible for aggregation.
			status = EmploymentStatus.ACTIVE;
			// ACTIVE in central person mode: STAT2 "3" valid today.
			activeEmpIds = populatePersonIds(status, fields);
			if (!Util.isEmpty(activeEmpIds))
				finalEmpList.addAll(activeEmpIds);

			// Populate effective terminated employee list.
			status = EmploymentStatus.INACTIVE;
			// INACTIVE in central person mode covers all three terminated codes through an IN
			// clause.
			effectiveTerminatedIds = populatePersonIds(status, fields);

			// Populate future hire employee list.
			status = EmploymentStatus.FUTURE;
			// FUTURE in central person mode: STAT2 "3" beginning after today, with no upper bound.
			futureEmpIds = populatePersonIds(status, fields);
			// populatePersonIds returns null for no rows, so the emptiness check comes first.
			if (!Util.isEmpty(futureEmpIds)) {
				// Remove employees which are in active ids from future ids.
				futureEmpIds = removeEmployeeList(futureEmpIds, activeEmpIds);
				// Future employee list obtained might contain duplicates
				// that are to be removed.
				futureEmpIds = removeDuplicateEmployeeRecord(futureEmpIds);
			}

			// Check whether terminated employee IDs contains any of the future hired employee IDs.
			// If yes, exclude that ID for offset property marking and insert it in the ids to be
			// aggregated.
			if (!Util.isEmpty(effectiveTerminatedIds) && !Util.isEmpty(futureEmpIds)) {
				// A copy, so the intersection does not change the terminated list.
				terminatedEmpIdsWithFutureAction = new ArrayList<>(effectiveTerminatedIds);
				// Returns terminated records that have a future record of the same ID within the
				// future range, or all of them when every future hire is read.
				terminatedEmpIdsWithFutureAction = getIntersectionOfLists(terminatedEmpIdsWithFutureAction, futureEmpIds);
				if (!Util.isEmpty(terminatedEmpIdsWithFutureAction))
					finalEmpList.addAll(terminatedEmpIdsWithFutureAction);
			}

			// Future records not matched with a terminated record are kept as plain future hires.
			if (!Util.isEmpty(futureEmpIds)) {
				// Remove terminated employees with future action from future ids.
				pureFutureEmpIds = new ArrayList<>(futureEmpIds);
				// Removal is by ID, so the future record of a terminated-with-future-action
				// employee is dropped.
				if (!Util.isEmpty(terminatedEmpIdsWithFutureAction))
					pureFutureEmpIds = removeEmployeeList(pureFutureEmpIds, terminatedEmpIdsWithFutureAction);
				if (!Util.isEmpty(pureFutureEmpIds))
					finalEmpList.addAll(pureFutureEmpIds);
			}

			// Remove terminated employees from effective terminated ids which are present in the actual
			// employee terminated ids with the future action.
			if (!Util.isEmpty(effectiveTerminatedIds)) {
				// A copy, so the original terminated list stays unchanged.
				terminatedEmpEligibleForOffset = new ArrayList<>(effectiveTerminatedIds);
				// Terminated records already kept for their future action are not flagged.
				if (!Util.isEmpty(terminatedEmpIdsWithFutureAction)) {
					terminatedEmpEligibleForOffset = removeEmployeeList(terminatedEmpEligibleForOffset, terminatedEmpIdsWithFutureAction);
				}
				if (!Util.isEmpty(terminatedEmpEligibleForOffset)) {
					// The flagged records are later filtered by checkForOffset and skipEmployee
					// against the termination offset.
					finalEmpList.addAll(setTerminationOffsetFlag(terminatedEmpEligibleForOffset));
				}
			}
			// The same personnel number can appear once as terminated and once as future only when
			// the future record fell outside the range.
			return finalEmpList;
		}

		/**
		 * This is to remove a list of employees. Employees of employeeList1 whose
		 * employee id is contained in employeeList2 are removed.
		 * 
		 * @param employeeList1
		 * @param employeeList2
		 */
		protected List<Object> removeEmployeeList(List<Object> employeeList1, List<Object> employeeList2) {
			List<Object> objectsToBeRemoved = new ArrayList<Object>();
			// The input list is not modified.
			List<Object> listToBeReturned = new ArrayList<Object>(employeeList1);
			Employee employmentInFirstLs = null;
			Employee employmentInSecondLs = null;
			if (!Util.isEmpty(employeeList1) && !Util.isEmpty(employeeList2)) {
				for (Object empLs1 : employeeList1) {
					employmentInFirstLs = (Employee) empLs1;
					for (Object empLs2 : employeeList2) {
						employmentInSecondLs = (Employee) empLs2;
						// The first match per employee is enough.
						if (employmentInFirstLs.getEmployeeId().equalsIgnoreCase(employmentInSecondLs.getEmployeeId())) {
							objectsToBeRemoved.add(employmentInFirstLs);
							break;
						}
					}
				}
			}
			// removeAll uses Employee's default equals, which removes exactly the objects
			// collected above.
			listToBeReturned.removeAll(objectsToBeRemoved);
			return listToBeReturned;
		}

		/**
		 * This returns the employees of employeeList1 which have the same ID as an
		 * employee of employeeList2, when the action start date of that employee
		 * passes the comparison with the future hiring date or all future hires
		 * are aggregated.
		 * 
		 * @param employeeList1
		 * @param employeeList2
		 */
		protected List<Object> getIntersectionOfLists(List<Object> employeeList1, List<Object> employeeList2) {
			List<Object> intersectionLs = new ArrayList<Object>();
			Employee employmentInFirstLs = null;
			Employee employmentInSecondLs = null;
			if (!Util.isEmpty(employeeList1) && !Util.isEmpty(employeeList2)) {
				for (Object empLs1 : employeeList1) {
					employmentInFirstLs = (Employee) empLs1;
					for (Object empLs2 : employeeList2) {
						employmentInSecondLs = (Employee) empLs2;
						if (employmentInFirstLs.getEmployeeId().equalsIgnoreCase(employmentInSecondLs.getEmployeeId())) {
							// Checks range date ≥ start date, and is true when the start date is
							// empty.
							if (compareActionDatesWithEqual(_dateForRangeFutureHiring, employmentInSecondLs.getActionStartDate())
									|| (getAllFutureHires)) {
								intersectionLs.add(employmentInFirstLs);
							}
							// Only the first matching ID in the second list is checked.
							break;
						}
					}
				}
			}
			return intersectionLs;
		}

		/**
		 * This marks the given employees as eligible for termination offset.
		 * 
		 * @param employeeList
		 */
		protected List<Object> setTerminationOffsetFlag(List<Object> employeeList) {
			List<Object> terminatedEmpList = new ArrayList<Object>();
			Employee employee = null;
			for (Object emp : employeeList) {
				employee = (Employee) emp;
				// Changes the shared Employee object, so every list that holds it sees the flag.
				employee.setTerminationOffset(true);
				terminatedEmpList.add(employee);
			}
			return terminatedEmpList;
		}

		/**
		 * To remove duplicates from employee list to be aggregated.
		 * 
		 * @param employeeList
		 */
		protected List<Object> removeDuplicateEmployeeRecord(List<Object> employeeList) {
			List<Object> listToBeRemoved = new ArrayList<Object>();
			List<Object> listToBeReturned = new ArrayList<Object>(employeeList);
			Employee employee = null;
			Employee empToBeChecked = null;
			String employeeId = null;
			// The size taken before the loop bounds the inner loop.
			int empListSize = employeeList.size();
			for (int i = 0; i < employeeList.size(); i++) {
				employee = (Employee) employeeList.get(i);
				employeeId = employee.getEmployeeId();
				// Only later positions are compared, so the first record per ID survives.
				for (int j = i + 1; j < empListSize; j++) {
					empToBeChecked = (Employee) employeeList.get(j);
					if (employeeId.equalsIgnoreCase(empToBeChecked.getEmployeeId())) {
						// The same object can be added to the removal list several times;
						// removeAll removes it regardless.
						listToBeRemoved.add(empToBeChecked);
					}
				}
			}
			// The input list stays unchanged.
			listToBeReturned.removeAll(listToBeRemoved);
			return listToBeReturned;
		}

		/**
		 * Method to query and return central person id for the given employee Id's
		 * @param empList
		 */
		public MultiMap getCPEmployeeRelation(Set<Object> empList) {
			Date startDate = new Date();
			long startTime = startDate.getTime();
			List<String> options = new ArrayList<String>();
			List<String> fields = new ArrayList<String>();
			// One Employee per ID, with future records replaced by later records of the same ID.
			Map<String, Employee> employeesMap = getEmployeeIdMap(empList);

			fields.add("OBJID");
			fields.add("SOBID");
			fields.add("BEGDA");
			fields.add("ENDDA");

			// The same relation conditions as the single central person lookup.
			options.add("OTYPE = 'P'");
			options.add(" PLVAR = '01' ");
			options.add("SUBTY = 'A209'");
			
			// The map keys are the personnel numbers.
			Set<String> employeeIds = employeesMap.keySet();
			// Each ID is parsed as an integer; a non-numeric ID throws NumberFormatException here.
			Set<Integer> sortedEmployeeIds = new TreeSet<Integer>(getIntegerArrayList(employeeIds));
			List<Integer> employeeIdsLs = new ArrayList<Integer>(sortedEmployeeIds);
			sortedEmployeeIds = null;
			
			List resultDataList = null;
			
			MultiMap finalEmpCpMap = new MultiValueMap();
			
			if (!Util.isEmpty(employeeIdsLs)) {
				StringBuilder employeeRange = null;
				int employeeListSize = employeeIdsLs.size();

				// The bounds are the smallest and largest IDs written as integers, so any leading
				// zeros are gone.
				employeeRange = new StringBuilder("OBJID BETWEEN '").append(employeeIdsLs.get(0))
						.append("' AND '").
						append(employeeIdsLs.get(employeeListSize - 1)).append("'");
					
				// One range condition replaces a long list of single IDs.
				options.add(employeeRange.toString());
				
				// If the query fails, the error is only logged and resultDataList stays null, so no
				// relation is built from it below.
				try {
					// Rows read OBJID#SOBID#BEGDA#ENDDA.
					resultDataList = SAPHRInternalConnector.this.querySAPTable(_destination, "HRP1001",
							options, fields, "DATA","#");	
				} catch (Exception e) {
					log.warn(new StringBuilder("Error while getting Central Person ID's for a give employee range ")
					.append(employeeIdsLs.get(0)).append("-").append(employeeIdsLs.get(employeeListSize - 1)).toString(), e);
				}
				
				// Only personnel numbers present in employeesMap receive a central person.
				MultiMap empCpMap = Util.isEmpty(resultDataList) ? null : prepareEmployeeCPMap(resultDataList, employeesMap);
				if(!Util.isEmpty(empCpMap)) {
					finalEmpCpMap.putAll(empCpMap);
				}	
				options.remove(employeeRange);
			}

			Date endDate = new Date();
			long endTime = endDate.getTime();

			log.info(new StringBuilder("Time taken for building CP employeeId relation :- ").
					append(endTime - startTime).toString());
			// An empty map when there are no IDs or the query failed.
			return finalEmpCpMap;
		}
		
		/**
		 * Method to get final Employee Ids List, collecting the central person ids by status
		 * @param employeeList
		 * @return
		 */
		public Set<Object> getFinalEmployeeIdsList(Set<Object> employeeList) {
			Set<Object> finalEmpIdsList = new HashSet<Object>();
			Set<Employee> employeeSet = (Set) employeeList;
			String centralPersonID = "";		
			
			if (!Util.isEmpty(employeeSet)) {
				for (Employee emp : employeeSet) {
					centralPersonID = emp.getCentralPersonID();
					
					// Status names are compared case-insensitively; a null status throws here.
					if(emp.getStatus().equalsIgnoreCase(EmploymentStatus.ACTIVE.name())){
						activeCentralPersonIds.add(centralPersonID);
					}else if(emp.getStatus().equalsIgnoreCase(EmploymentStatus.FUTURE.name())){
						futureCentralPersonIds.add(centralPersonID);
					}else if(emp.getStatus().equalsIgnoreCase(EmploymentStatus.INACTIVE.name()) ||
							emp.getStatus().equalsIgnoreCase(EmploymentStatus.WITHDRAWN.name()) ||
							emp.getStatus().equalsIgnoreCase(EmploymentStatus.RETIREE.name())){
						inActiveCentralPersonIds.add(centralPersonID);
					}
					
					// Employments outside the termination or future range are removed here.
					boolean inOffsetRange = checkForOffset(emp);
					if (inOffsetRange) {
						finalEmpIdsList.add(emp);
					}
				}
			}
			return finalEmpIdsList;
		}

		
		/**
		 * This method is used to convert StringArrayList to Integer
		 * @param stringArray
		 * @return
		 */
		protected List<Integer> getIntegerArrayList(Collection<String> stringArray) {
			List<Integer> integerArrayList = new ArrayList<Integer>();
			
			for (String id : stringArray) {
				// Integer.parseInt also rejects values beyond the int range.
				integerArrayList.add(Integer.parseInt(id));				
			}

			return integerArrayList;
		}
				
		/**
		 * This method will check for the offset.
		 * @param emp please check for equal condition on greater number check to determine includeEquals property
		 * for comparing dates
		 */	
		public boolean checkForOffset(final Employee emp) {
			boolean inOffsetRange = false;
			
			try {
				String beginDate  = emp.getActionStartDate();
				String endDate    = emp.getActionEndDate();
				// Server date in yyyyMMdd form, compared as parsed dates.
				String todayDate = _dateFormatter.format(_serverDate);

	    		// Today on or after the begin date, the end date on or after today, and status
	    		// ACTIVE.
	    		if(compareActionDatesWithEqual(todayDate, beginDate) && 
	    				compareActionDatesWithEqual(endDate, todayDate)	&& emp.getStatusCode().equals(EmploymentStatus.ACTIVE)) {
					// A current active record is always in range.
					inOffsetRange = true;
				}else if (Util.isNotNullOrEmpty(_dateForRangeFutureHiring) && emp.getStatusCode().equals(EmploymentStatus.FUTURE)){
					// Start strictly after today and on or before the range date, with the future
					// flag set.
					if (compareActionDates(beginDate, todayDate) && 
							compareActionDatesWithEqual(_dateForRangeFutureHiring, beginDate) && getFutureHiresWithinTheOffset) {
							// For example, with offset 30, a hire 10 days ahead passes and one 40
							// days ahead does not; the latter then matches no later case.
							inOffsetRange = true;
					}
	    		}else if (compareActionDates(beginDate, todayDate) && emp.getStatusCode().equals(EmploymentStatus.FUTURE)) {
	    			// Without a range date, the flag is set only for offset -1.
	    			if (getFutureHiresWithinTheOffset) {
		    			inOffsetRange = true;
	    			}
	    		} else if (Util.isNotNullOrEmpty(_dateForRangeTermination) && emp.isTerminationOffset) {
	    			// For example, with termination offset 90, a flagged record that began 30 days
	    			// ago and is still valid passes; one that began 120 days ago does not.
	    			if (compareActionDatesWithEqual(beginDate, _dateForRangeTermination) && 
							compareActionDatesWithEqual(todayDate, beginDate) && compareActionDatesWithEqual(endDate, todayDate) && _getAllTerminatedFlag) {
						inOffsetRange = true;
					}
				} else if (compareActionDates(todayDate, beginDate) && compareActionDates(endDate, todayDate) && emp.isTerminationOffset) {
					// Reached for flagged records whose begin date is strictly before today and
					// whose end is after today.
					if (_getAllTerminatedFlag) {
						inOffsetRange = true;
					}
				} else {
	    			// Unflagged terminated records and other leftover cases are kept.
	    			inOffsetRange = true;
	    		}	
			}catch(Exception e) {
				log.error(new StringBuilder("Error while processing offset range for employee id ").
						append(emp.getEmployeeId()).toString(), e);
			}

			return inOffsetRange;
		}

		/**
		 * Method to get the effective employees of each central person.
		 * @param empCpMap Employee Id Central Person Relationship object
		 * @throws ConnectorException
		 */
		protected Set<Object> getModifiedEmployeeList(MultiMap empCpMap) throws ConnectorException {

			Set<Object> finalEmpList = new HashSet<Object>();
			Set<String> cpList = empCpMap.keySet();
			String cp = null;
			List<Employee> empList;

			for (Iterator<String> itrCp = cpList.iterator(); itrCp.hasNext();) {
				cp = itrCp.next();

				// MultiValueMap returns the collection of values stored under the key.
				empList = (List<Employee>) empCpMap.get(cp);

				// One employment means it is kept or skipped; several mean one primary is chosen.
				List<Employee> effectiveEmpList = processEachCP(empList);

				finalEmpList.addAll(effectiveEmpList);
			}

			return finalEmpList;
		}

		/**
		 * Picks one primary employment from several, comparing each record with the current choice
		 * by status. Between two active or two future records, the later start wins for active and
		 * the earlier start for future, with ties going to the lower personnel number. Active
		 * beats terminated and future. Between two terminated records, the choice depends on the
		 * start dates relative to today. The IDs of future records that lose are attached to the
		 * winner.
		 */
		protected Employee processMutipleAssignment(List<Employee> empList) throws ConnectorException {
			Employee primaryEmp = null;
			// Server date in yyyyMMdd form, used to sort terminated records.
			String todayDate = _dateFormatter.format(_serverDate);
			List<String> futureEmploymentIds = null;
			
			if (!Util.isEmpty(empList)) {
				try {
					// Collects the IDs of the future employments.
					futureEmploymentIds = new ArrayList<String>();
					Employee currEmp = null;
					// The first employment is the starting choice.
					primaryEmp = empList.get(0);
					String primaryEmpStatus = null;
					String currEmpStatus = null;
					
					// Each later employment is compared with the current choice.
					for (int i = 1; i < empList.size(); i++) {
						currEmp = empList.get(i);

						primaryEmpStatus = primaryEmp.getStatus();
						currEmpStatus = currEmp.getStatus();

						// Between two active records the later start wins, and on equal starts the
						// lower ID wins.
						if (primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.ACTIVE.name()) && currEmpStatus.equalsIgnoreCase(EmploymentStatus.ACTIVE.name())) {
							// Start dates are compared as strings, so only identical text counts
							// as equal.
							if (areActionDatesEqual(currEmp.getActionStartDate(), primaryEmp.getActionStartDate())) {
								if (compareConcurrentEmployments(currEmp, primaryEmp)) {
									primaryEmp = currEmp;
								}
							} else if (compareActionDates(currEmp.getActionStartDate(), primaryEmp.getActionStartDate())) {
								primaryEmp = currEmp;
							}
						} else if ((primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.INACTIVE.name()) || primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.RETIREE.name()) || primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.WITHDRAWN.name())) && (currEmpStatus.equalsIgnoreCase(EmploymentStatus.INACTIVE.name()) || currEmpStatus.equalsIgnoreCase(EmploymentStatus.RETIREE.name()) || currEmpStatus.equalsIgnoreCase(EmploymentStatus.WITHDRAWN.name()))) {
							// Equal starts between two terminated records go to the lower ID.
							if (areActionDatesEqual(currEmp.getActionStartDate(), primaryEmp.getActionStartDate())) {
								if (compareConcurrentEmployments(currEmp, primaryEmp)) {
									primaryEmp = currEmp;
								}
							}
							else if(compareActionDates(todayDate, currEmp.getActionStartDate()) && 
									compareActionDates(todayDate, primaryEmp.getActionStartDate()) &&
									compareActionDates(currEmp.getActionStartDate(), primaryEmp.getActionStartDate())) {
									// Both starts on or before today: the later one wins.
									primaryEmp = currEmp;
							}
							else if(compareActionDates(todayDate, currEmp.getActionStartDate()) && 
									compareActionDates(primaryEmp.getActionStartDate(), todayDate)) {
									// A current start on or before today beats a choice that
									// starts after today.
									primaryEmp = currEmp;							
							}
							else if(compareActionDates(currEmp.getActionStartDate(), todayDate) && 
									compareActionDates(primaryEmp.getActionStartDate(), todayDate) &&
									compareActionDates(primaryEmp.getActionStartDate(), currEmp.getActionStartDate())) {
									// Both starts after today: the earlier one wins.
									primaryEmp = currEmp;							
							}
						} else if ((primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.INACTIVE.name()) || primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.RETIREE.name()) || primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.WITHDRAWN.name())) && currEmpStatus.equalsIgnoreCase(EmploymentStatus.ACTIVE.name())) {
							// An active record replaces a terminated choice.
							primaryEmp = currEmp;
						}
						else if ((primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.INACTIVE.name()) || primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.RETIREE.name()) || primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.WITHDRAWN.name())) && currEmpStatus.equalsIgnoreCase(EmploymentStatus.FUTURE.name())) {
							// A terminated choice keeps its place against a future record, which
							// is recorded.
							futureEmploymentIds.add(currEmp.getEmployeeId());
							// The terminated choice is flagged for the termination offset only
							// when the future start is beyond the range and not every future hire
							// is read.
							if(!compareActionDatesWithEqual(_dateForRangeFutureHiring,currEmp.getActionStartDate()) && !getAllFutureHires) {
								primaryEmp.setTerminationOffset(true);
							}
	    					else{
	    						primaryEmp.setTerminationOffset(false);
							}
						}
						else if(primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.ACTIVE.name()) && currEmpStatus.equalsIgnoreCase(EmploymentStatus.FUTURE.name())) {
							// An active choice keeps its place against a future record, which is
							// recorded.
							futureEmploymentIds.add(currEmp.getEmployeeId());
							
						}
						else if(primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.FUTURE.name()) && currEmpStatus.equalsIgnoreCase(EmploymentStatus.ACTIVE.name())) {
							// An active record replaces a future choice, and the future one is
							// recorded.
							futureEmploymentIds.add(primaryEmp.getEmployeeId());
							primaryEmp = currEmp;
						}
						else if(primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.FUTURE.name()) && (currEmpStatus.equalsIgnoreCase(EmploymentStatus.INACTIVE.name()) 
																		|| currEmpStatus.equalsIgnoreCase(EmploymentStatus.RETIREE.name())
																		|| currEmpStatus.equalsIgnoreCase(EmploymentStatus.WITHDRAWN.name())
																		)) {
							// A terminated record replaces a future choice, and the future one is
							// recorded.
							futureEmploymentIds.add(primaryEmp.getEmployeeId());
							// The flag is set on the future choice before it is replaced.
							if(!compareActionDatesWithEqual(_dateForRangeFutureHiring,primaryEmp.getActionStartDate()) && !getAllFutureHires) {
								primaryEmp.setTerminationOffset(true);
							}
	    					else{
	    						primaryEmp.setTerminationOffset(false);
							}
							// The terminated record becomes the choice.
							primaryEmp = currEmp;
						}
						else if(primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.FUTURE.name()) && currEmpStatus.equalsIgnoreCase(EmploymentStatus.FUTURE.name())) {
							// Between two future records, equal starts go to the lower ID and the
							// loser is recorded.
							if (areActionDatesEqual(currEmp.getActionStartDate(), primaryEmp.getActionStartDate())) {
								if (compareConcurrentEmployments(currEmp, primaryEmp)) {
									futureEmploymentIds.add(primaryEmp.getEmployeeId());
									primaryEmp = currEmp;
								}
							} else if (!compareActionDates(currEmp.getActionStartDate(), primaryEmp.getActionStartDate())) {
								// Otherwise the record that does not start later replaces the
								// choice, and the previous choice is recorded.
								futureEmploymentIds.add(primaryEmp.getEmployeeId());
								primaryEmp = currEmp;
							}
						}
					}
					
					// Future IDs are attached only when there are any.
					if(!Util.isEmpty(futureEmploymentIds)) {
						log.debug(new StringBuilder("Future employment id's for CP ").
								append(primaryEmp.getCentralPersonID()).append(" are ").
								append(futureEmploymentIds).toString());
						// employeeDetails later builds the combined action JSON from these IDs.
						primaryEmp.setFutureEmployeeIds(futureEmploymentIds);
					}
				} catch (ConnectorException e) {
					log.error("The error occured while processing the multiple employment. ", e);
					throw new ConnectorException(e);
				}
			}
			
			// Sets the logging identity to the central person of the chosen employment.
			LoggerUtil.setNativeIdentity(primaryEmp.getCentralPersonID());
			
			log.debug(new StringBuilder("The effective employment ID for CP ").
					append(primaryEmp.getCentralPersonID()).append(" is ").
					append(primaryEmp.getEmployeeId()).toString());
			// Null only for a null or empty list, and then the logging call above has already
			// thrown.
			return primaryEmp;
		}

		/**
		 * @param date1
		 * @param date2
		 * @return True if date1 is greater (greater date means more recent) than date2, or if date2 is empty.
		 */
		private boolean compareActionDates(String date1, String date2) throws ConnectorException {
			boolean isFirstDateHigher = false;

			try {
				// An empty second date counts as lower than anything, including an empty first
				// date.
				if(Util.isEmpty(date2)){
					isFirstDateHigher = true;
				}else if(!Util.isEmpty(date1)) {
					// Strictly after: equal dates give false.
					isFirstDateHigher = _dateFormatter.parse(date1).after(_dateFormatter.parse(date2));
				}
			}catch(Exception exception) {
				if (log.isWarnEnabled()) {
					log.warn("Exception occured while formatting date", exception);
				}
			}
			return isFirstDateHigher;
		}

		/**
		 * Checks whether two action dates are both non-empty and equal
		 *
		 * @param date1
		 *            : Action Date string 1
		 * @param date2
		 *            : Action Date string 2
		 * @return Boolean flag: true if equal/false vice versa
		 */
		private boolean areActionDatesEqual(String date1, String date2) {
			boolean equality = false;
			try {
				if (!Util.isEmpty(date1) && !Util.isEmpty(date2)) {
					// String equality, so "20240101" and "2024-01-01" would differ.
					equality = (date1.equals(date2));
				}
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn("Exception occurred while comparing action dates for equality. ", e);
				}
			}
			return equality;
		}

		/**
		 * Decides which of two concurrent employments is effective: the one with the lower employee ID
		 *
		 * @param e1
		 *            : Employment 1
		 * @param e2
		 *            : Employment 2
		 * @return Boolean flag: true if first one get preference/false vice versa
		 */
		private boolean compareConcurrentEmployments(Employee e1, Employee e2) {
			boolean preference = true;
			try {
				// Leading zeros do not affect the numeric comparison.
				long employeeId1 = Util.isNotNullOrEmpty(e1.getEmployeeId()) ? Long.parseLong(e1.getEmployeeId()) : -1L;
				long employeeId2 = (Util.isNotNullOrEmpty(e1.getEmployeeId())) ? Long.parseLong(e2.getEmployeeId()) : -1L;
				// Equal IDs also give true.
				preference = (employeeId1 <= employeeId2);
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn("Exception occurred in calculating effective employment of concurrent employments. ", e);
				}
			}
			return preference;
		}

		/**
		 * Compares the Action Dates of 2 employments
		 *
		 * @param date1
		 *            : Action Date string 1
		 * @param date2
		 *            : Action Date string 2
		 * @return Boolean flag: true if date2 is empty or date1 is after or equal to date2, false otherwise
		 */
		private boolean compareActionDatesWithEqual(String date1, String date2) {
			boolean greater = false;
			try {
				if (Util.isEmpty(date2)) {
					greater = true;
				} else if (!Util.isEmpty(date1)) {

					// Each date is parsed again for each comparison; the result means "on or
					// after".
					greater = (_dateFormatter.parse(date1).after(_dateFormatter.parse(date2)) || _dateFormatter.parse(date1).equals(_dateFormatter.parse(date2)));
				}
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn("Exception occurred while formatting date", e);
				}
			}
			return greater;
		}

		/**
		 * filters out an employee object based on its employment status
		 *
		 * @param empList
		 *            List of employees
		 * @return List of filtered employees
		 */
		protected List<Employee> processEachCP(List<Employee> empList) throws ConnectorException {
			List<Employee> finalEmpList = null;
			Employee emp = null;
			if (!Util.isEmpty(empList)) {
				finalEmpList = new ArrayList<Employee>();
				// Only a single employment goes through skipEmployee.
				if (empList.size() == 1) {
					emp = empList.get(0);
					// A single terminated or future employment can be dropped here.
					if (!skipEmployee(emp.getStatusCode(), emp)) {
						finalEmpList.add(emp);
					}
				} else {
					// The primary employment is kept whatever its status.
					Employee primaryEmployment = processMutipleAssignment(empList);
					if (primaryEmployment != null) {
						finalEmpList.add(primaryEmployment);
					}
				}
			}
			return finalEmpList;
		}

		/**
		 * determines whether employee should be included in aggregation request based on employee status code
		 *
		 * @param empStatus
		 *            status of the employee which may be INACTIVE or FUTURE
		 * @param emp
		 *            Employee object which depending on status can be checked for terminated offset or future hire setting
		 * @return boolean value determining whether the employee object should be excluded from the complete data list for current iteration
		 */
		protected boolean skipEmployee(EmploymentStatus empStatus, Employee emp) {
			boolean skip = false;
			// Only flagged employments are checked against the terminated setting.
			if (!_getAllTerminatedFlag && emp.isTerminationOffset) {
				if (empStatus.equals(EmploymentStatus.INACTIVE) || empStatus.equals(EmploymentStatus.RETIREE) || empStatus.equals(EmploymentStatus.WITHDRAWN)) {
					skip = true;
				}
			}
			// Both future flags must be off to skip a future hire.
			if (!getFutureHiresWithinTheOffset && !getAllFutureHires) {
				if (empStatus.equals(EmploymentStatus.FUTURE)) {
					skip = true;
				}
			}
			return skip;
		}

		/** groups employees by central person id, read from rows of the form "employeeId#centralPersonId" */
		private MultiMap prepareEmployeeCPMap(List<String> resultDataList, Map<String, Employee> employeesMap) {
			MultiMap cpMap = new MultiValueMap();
			String empId = null;
			Employee emp = null;
			String centralPersonId = null;
			for (String eachRow : resultDataList) {
				// A row without '#' throws at index 1.
				String[] resultRow = eachRow.split("#");
				empId = resultRow[0];
				centralPersonId = resultRow[1];
				// OBJID must match a map key exactly, including leading zeros.
				emp = employeesMap.get(empId);
				if (emp != null) {
					emp.setCentralPersonID(centralPersonId.trim());
					// The raw SOBID is the key; getCPfromEmployeeList trims keys when it reads
					// them.
					cpMap.put(centralPersonId, emp);
				}
			}
			return cpMap;
		}

		/** maps employee id to employee; an entry with FUTURE status is replaced by a later employee with the same id */
		public Map<String, Employee> getEmployeeIdMap(Set<Object> personIdList) {
			Map<String, Employee> employeeIdsMapFinal = new HashMap<String, Employee>();
			EmploymentStatus newStatus = EmploymentStatus.valueOf("FUTURE");

			for (Object obj : personIdList) {
				Employee emp = (Employee) obj;
				// IDs are compared exactly as read.
				if (employeeIdsMapFinal.containsKey(emp.getEmployeeId())) {
					Employee prevEmp = employeeIdsMapFinal.get(emp.getEmployeeId());
					// Only a stored FUTURE record gives way.
					if (prevEmp.getStatus().equalsIgnoreCase(newStatus.name())) {
						employeeIdsMapFinal.put(emp.getEmployeeId(), emp);
					}
				} else {
					employeeIdsMapFinal.put(emp.getEmployeeId(), emp);
				}
			}
			return employeeIdsMapFinal;
		}
		
		/**
		 * provides an iterator over the employee ID keys for aggregation (or refresh)
		 * 
		 * @return an iterator over _employeeIdList
		 * 
		 * @throws ConnectorException
		 *             when error has occurred during the complete retrieval of data for aggregation
		 */
		private Iterator<Object> getAggregationIds() throws ConnectorException {
			String currentStatus = null;
			try {
				List<String> fields = new ArrayList<String>();
				fields.add("PERNR");
				fields.add("BEGDA");
				fields.add("ENDDA");
				// In order ACTIVE, INACTIVE, WITHDRAWN, RETIREE, FUTURE; outside central person
				// mode, an ID already read for an earlier status is not read again.
				EmploymentStatus[] statusvar = EmploymentStatus.values();
				_aggregationMode = _isDeltaAggregation ? "DELTA" : "FULL";

				for (EmploymentStatus status : statusvar) {
					currentStatus = status.name();
					// With termination offset "0", no terminated status is queried.
					if (!_getAllTerminatedFlag && (status.equals(EmploymentStatus.INACTIVE) || status.equals(EmploymentStatus.RETIREE) || status.equals(EmploymentStatus.WITHDRAWN))) {
						continue;
					}

					// With future offset "0", FUTURE is not queried.
					if (!getFutureHiresWithinTheOffset && status.equals(EmploymentStatus.FUTURE)) {
						continue;
					}
					
					Collection personIds = new ArrayList<String>();
					// The filter BAPI applies the offsets itself.
					if (Util.isNotNullOrEmpty(_aggregationFilterBapi)) {
						personIds = populateFilteredPersonIds(status);
					}
					else {
						// populatePersonIds catches its own errors and records them for close, so
						// only the filter BAPI path throws into the catch below.
						personIds = populatePersonIds(status, fields);
					}
					
					// null and empty results add nothing.
					if (!Util.isEmpty(personIds)) {
						_employeeIdList.addAll(personIds);
					}
				}
				
				if (log.isInfoEnabled()) {
					log.info("Account aggregation employee id count for application " + _applicationName + " is: " + _employeeIdList.size());
				}
			} catch (Exception e) {
				// Only an ACTIVE failure stops the aggregation; other statuses only reduce the
				// result.
				if("ACTIVE".equalsIgnoreCase(currentStatus)){
					if (log.isErrorEnabled()) {
						log.error("Aggregation failed for status:" + currentStatus + " with following exception " + e);
					}
					throw e;
				} else if (log.isErrorEnabled()) {
					log.error("Exception while getting employee ids " + e);
				}
			}

			return _employeeIdList.iterator();
		}

		/**
		 * Builds the status conditions and reads PA0000 with that status. A failure is logged and
		 * added to _aggregationErrorMessage, so close reports it at the end; an empty result or a
		 * failure returns null.
		 */
		private List<Object> populatePersonIds(EmploymentStatus status, List<String> fields) {
			List<String> options;
			List<Object> employeeList = new ArrayList<Object>();
			try {
				options = new ArrayList<String>();
				// Central person mode uses one IN clause for all terminated codes and no offset
				// bounds.
				if (!isNativeIdentityCP) {
					populateOptionMap(options, status);
				} else {
					populateOptionMapForCP(options, status);
				}
				if (log.isTraceEnabled()) {
					log.trace(status.name() + " employee ids are ==> ");
				}

				// The status is passed on, so each Employee gets it directly and STAT2 is not
				// requested.
				employeeList = querySAPTable(_destination, "PA0000", options, fields, "DATA", status, "#");
			} catch (Exception e) { 
				if (log.isErrorEnabled()) {
					log.error("Exception while getting " + status.name() + " employees ids " + e);
				}
				// The first failure starts the message; later failures are appended.
				if(!Util.isNotNullOrEmpty(_aggregationErrorMessage.toString())){
					_aggregationErrorMessage.append("Aggregation completed with errors");
				}
				// For example, after an INACTIVE failure with message m the text reads
				// "Aggregation completed with errors. Failed to retrieve INACTIVE employees: m".
				_aggregationErrorMessage.append(". Failed to retrieve ");
				_aggregationErrorMessage.append(status.name());
				_aggregationErrorMessage.append(" employees: ");
				_aggregationErrorMessage.append(e.getMessage());
			}
			// Null instead of an empty list.
			return (!Util.isEmpty(employeeList)) ? employeeList : null;
		}	

    /**
     * runs the custom aggregation filter BAPI for the status and reads the returned employees
     * 
     * @param status status of the employee user type will be fetched.
     * 
     * @return list of employees for the status; empty if retrieval failed for a non-ACTIVE status
     * 
     * @throws ConnectorException when retrieval of ACTIVE employees fails
     */
	public List<Object> populateFilteredPersonIds(EmploymentStatus status)throws ConnectorException {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		List<Object> employeeList = new ArrayList<Object>();
		try {
			// "FULL" or "DELTA", as set by the calling aggregation path.
			paramMap.put("mandatoryInputParams_AGGREGATION_MODE", _aggregationMode);
			paramMap.put("mandatoryInputParams_EMPLOYEE_STATUS", status.name());
			// The normalized termination offset, for example "0" when terminated employees are
			// excluded.
			paramMap.put("mandatoryInputParams_INACTIVE_OFFSET", _terminationOffset);
			// An empty future offset is sent as "-1".
			if (Util.isNotNullOrEmpty(_futureOffset)) {
				paramMap.put("mandatoryInputParams_FUTURE_HIRE_OFFSET", _futureOffset);
			} else {
				paramMap.put("mandatoryInputParams_FUTURE_HIRE_OFFSET", "-1");
			}

			// The BAPI name is read fresh from the attribute.
			if (getAttribute("aggregateFilterBAPI") != null) {
				paramMap.put("metadata_bapiName", getAttribute("aggregateFilterBAPI"));
			}
			paramMap.put("metadata_destination", _destination);
			paramMap.put("metadata_structureName", "AGGREGATION_FILTER");
			paramMap.put("metadata_tableName", "AGGREGATION_FILTERED_LIST");

			if (getAttribute("customParameterForAggregationFilterBAPI") != null) {
				paramMap.put("additionalInputParams_BAPIAdditionalAttributes", getAttribute("customParameterForAggregationFilterBAPI"));
			}
			// Loading the input must come before executeBAPI on the shared processor.
			_bapiProcessorObject.createInputForBAPI(paramMap);
			// All four parameters are mandatory for this BAPI.
			JCoTable employmentOutput = _bapiProcessorObject.executeBAPI(_mandatoryListForFilterBAPI);
			// Rows become Employee objects with this status, and IDs already read are skipped.
			employeeList = readDataFromTable(employmentOutput, status);
		} catch (ConnectorException e) {
			// ACTIVE failures stop the aggregation; other statuses are only logged.
			if(status.name().equalsIgnoreCase("ACTIVE")){
				log.error("Aggregation failed for status:" + status.name() + " with following exception " + e);
				throw e;
			}else{
				log.error("Aggregation failed for status:" + status.name() + " with following exception " + e);
			}
		} catch (Exception e) {
			// Other exceptions for ACTIVE get a message built by generateCustomException.
			if(status.name().equalsIgnoreCase("ACTIVE")){
				generateCustomException(status, e);
			} else {
			    log.error("Aggregation failed for status:" + status.name() + " with following exception " + e);
			}
		}

		// Empty after a non-ACTIVE failure, null when the table was empty.
		return employeeList;
	}

    /**
     * Converts a filter BAPI failure for ACTIVE into a ConnectorException. A "cannot be used for
     * 'remote' calls" message is wrapped as it is. A message that names an output column (PERNR,
     * BEGDA, ENDDA or STAT2) gets code SP102625 with a suggestion. Any other message gets code
     * SP102626 with a suggestion and a detailed error. For other statuses the failure is only
     * logged.
     */
    private void generateCustomException(EmploymentStatus status, Exception e) throws ConnectorException {
      String isOutputParamError = "";
      // The first output column found in the message decides the error kind.
      for (String op : Arrays.asList("PERNR", "BEGDA", "ENDDA", "STAT2")) {
        if (e.getMessage() != null && e.getMessage().contains(op)) {
          isOutputParamError = op;
          break;
        }
      }
      if (status.name().equalsIgnoreCase("ACTIVE")) {
        // Wrapped without a code or suggestion.
        if (e.getMessage() != null && e.getMessage().contains("cannot be used for 'remote' calls")) {
          throw new ConnectorException(e);
        } else if (Util.isNotNullOrEmpty(isOutputParamError)) {
          // The raw message becomes the detailed error.
          ConnectorException ce = new ConnectorException(e, "SP102625");
          ce.setPossibleSuggestion("aggregate_saphr_op_param_exception_suggestion");
          ce.setDetailedError(e.getMessage());
          throw ce;
        } else {
          log.error("Aggregation failed for status:" + status.name()
                    + " with following exception " + e);
          // The detailed error names the status and the original message.
          ConnectorException ce = new ConnectorException(e, "SP102626");
          ce.setPossibleSuggestion("aggregate_saphr_op_param_exception_suggestion");
          ce.setDetailedError("aggregate_saphr_filterbapi_activefetchfail_exception_error",
                              status.name(), e.getMessage());
          throw ce;
        }
      } else {
        log.error("Aggregation failed for status:" + status.name()
                  + " with following exception " + e);

      }
    }

    /**
     * To read table rows based on employment status.
     *
     * @param pojcoTable  SAP Table
     * @param status employment status
     * @return List of employees read from the table, or null if there are none
     * @throws ConnectorException on error
     */
    public List<Object> readDataFromTable(JCoTable pojcoTable, EmploymentStatus status) throws ConnectorException {

      List employeeList = new ArrayList();
      // A null table returns null.
      if (pojcoTable != null && !pojcoTable.isEmpty()) {
        int nRowCount = pojcoTable.getNumRows();
        if (log.isDebugEnabled()) {
          log.debug("Number of  " + status.name() + " accounts fetched from BAPI :" + nRowCount);
        }
        for (int n = 0; n < nRowCount; n++) {
          pojcoTable.setRow(n);
          String pernum = pojcoTable.getString("PERNR");
          String strEventStartDate = pojcoTable.getString("BEGDA");
          String strEventEndDate = pojcoTable.getString("ENDDA");
          String stat2 = pojcoTable.getString("STAT2");
          String parsedStartDate = "", parsedEndDate = "";
          boolean isParseError = false;
          // Later rows and later statuses with the same personnel number are skipped.
          if (!_employeeIds.contains(pernum)) {
            try {
              // The BAPI returns yyyy-MM-dd; the Employee and offset code expect yyyyMMdd.
              parsedStartDate = _dateFormatter.format(_serverDateFormatter.parse(strEventStartDate));
              parsedEndDate = _dateFormatter.format(_serverDateFormatter.parse(strEventEndDate));
            } catch (ParseException pe) {
              isParseError = true;
              if (log.isWarnEnabled()) {
                log.warn("The date returned from BAPI is in incorrect format " + pe);
              }
            }
            // After a parse error the raw dates are passed on; the Employee constructor may then
            // fail for STAT2 "3".
            if (isParseError) {
              employeeList.add(convertStringToEmployee(pernum, status, strEventStartDate, strEventEndDate, stat2));
            } else {
              employeeList.add(convertStringToEmployee(pernum, status, parsedStartDate, parsedEndDate, stat2));
            }
            // Recorded even when the constructor returns an employee with a null status.
            _employeeIds.add(pernum);
          } else if (log.isWarnEnabled()) {
            log.warn("Skipping " + pernum + " for status " + status.name() + " as it is already processed.");
          }
        }
      }
      // Cleared for the next status call.
      if (pojcoTable != null) {
        pojcoTable.clear();
      }
      // Null instead of an empty list.
      return (!Util.isEmpty(employeeList)) ? employeeList : null;
    }

    /**
     * Runs RFC_READ_TABLE through the shared handle. Each condition goes into its own OPTIONS row,
     * with every row after the first starting with " AND ", so ["PERNR = '1'", "BEGDA <= 'd'"]
     * becomes "PERNR = '1'" and " AND BEGDA <= 'd'". The requested fields go into FIELDS, and
     * getColumnValues turns the DATA rows into Employee objects with the given status.
     */
    public List<Object> querySAPTable(JCoDestination destination, String tableName, List<String> conditions,
                                      Collection<String> fields, String resultName, EmploymentStatus status,
                                      String delimeter)
      throws ConnectorException, ParseException {

      StopWatch timeWatch = null;
      // The table name and the delimiter stay on the shared handle until the next call replaces
      // them.
      _read_table.getImportParameterList().setValue("QUERY_TABLE", tableName);
      // A null delimiter leaves the previous DELIMITER value in place.
      if (Util.isNotNullOrEmpty(delimeter)) {
        _read_table.getImportParameterList().setValue("DELIMITER", delimeter);
      }
      // An empty conditions list leaves the previous OPTIONS rows in place.
      if (!Util.isEmpty(conditions)) {
        JCoTable optionsTable = null;
        // The OPTIONS table of the shared handle.
        optionsTable = getTable(_read_table, "OPTIONS");
        // Cleared so conditions from the previous query do not remain.
        optionsTable.clear();
        int conditionsCount = conditions.size();
        for (int i = 0; i < conditionsCount; i++) {
          StringBuilder fqQuery = new StringBuilder();
          String query = conditions.get(i);
          optionsTable.appendRow();
          // The prefix joins the rows into one WHERE text.
          if (i > 0) {
            fqQuery.append(" AND ");
            fqQuery.append(query);
          } else {
            fqQuery.append(query);
          }
          // A condition text is always written here, since the " AND " prefix or the first
          // condition makes it non-empty.
          if (Util.isNotNullOrEmpty(fqQuery.toString())) {
            optionsTable.setValue("TEXT", fqQuery.toString());
          }
        }
      }
      // An empty fields list leaves the previous FIELDS rows in place.
      if (!Util.isEmpty(fields)) {
        JCoTable workareaTable = getTable(_read_table, "FIELDS");
        // Cleared so fields from the previous query do not remain.
        workareaTable.clear();
        for (String field : fields) {
          workareaTable.appendRow();
          workareaTable.setValue("FIELDNAME", field);
        }
      }
      if (log.isDebugEnabled()) {
        timeWatch = new StopWatch();
        timeWatch.start();
      }
      // Errors fail the query; no error numbers are accepted.
      executeFunction(destination, _read_table, null);
      if (log.isDebugEnabled()) {
        timeWatch.stop();
        log.debug("Time taken to execute BAPI " + _read_table.getName() + " is " + timeWatch.getTime()
                  + " MiliSeconds");
      }
      //Get the result table

      List results = getColumnValues(_read_table, resultName, "WA", status);
      // Null instead of an empty list.
      return (!Util.isEmpty(results)) ? results : null;
    }

    /**
     * Returns the employees read from the rows of the result table.
     *
     * @param function       BAPI
     * @param tableKey       result set table handle
     * @param rowKey         field of a row holding the '#' separated employee record
     * @param status employment status
     * @return List of employees, or null if there are none
     * @throws ConnectorException     on error
     * @throws java.text.ParseException on error
     */
    public List<Object> getColumnValues(JCoFunction function, String tableKey, String rowKey, EmploymentStatus status)
      throws ConnectorException, ParseException {

      String startDate = null;
      String endDate = null;
      String stat2 = null;
      String employeeID = null;
      String[] employeeRecordArray = null;
      String employeeDetails = null;
      List columnValues = new ArrayList();
      JCoTable ags = getTable(function, tableKey);
      // Every row is visited unless the break below ends the loop early.
      int nRowCount = ags.getNumRows();
      for (int i = 0; i < nRowCount; i++) {
        ags.setRow(i);
        // Rows are read from the given column, normally WA.
        employeeDetails = Util.getString(ags.getString(rowKey));
        if (Util.isNotNullOrEmpty(employeeDetails)) {
          // split removes trailing empty strings, so a row with an empty STAT2 has three parts.
          employeeRecordArray = employeeDetails.split("#");
          startDate = null;
          endDate = null;
          stat2 = null;
          int empRecLength = employeeRecordArray.length;
          // The first part is the personnel number as returned, including any padding.
          employeeID = employeeRecordArray[0];
          // A row with only two parts throws at index 2.
          if (empRecLength > 1) {
            startDate = employeeRecordArray[1];
            endDate = employeeRecordArray[2];
          }
          // With a given status, a fourth column is ignored.
          if (status == null && empRecLength == 4) {
            stat2 = employeeRecordArray[3];
          }
          // Duplicate suppression applies only outside central person mode, where each personnel
          // number must be read once.
          if (_employeeIds.contains(employeeID) && !isNativeIdentityCP) {
            continue;
          } else if (_isGetPartitionIds && !isNativeIdentityCP) {
            if (log.isTraceEnabled()) {
              log.trace(employeeID);
            }
            // Collected for partitions without building an Employee.
            _employeeIds.add(employeeID);
            continue;
          }
          // The employee is added before the date check, so the first future-dated row is still
          // returned.
          columnValues.add(convertStringToEmployee(employeeID, status, startDate, endDate, stat2));
          Date actStartDate = null;
          // Short-circuit order: an empty start date or a given status makes the row count as seen
          // without parsing.
          if (Util.isNullOrEmpty(startDate)
              || (!(actStartDate = _dateFormatter.parse(startDate)).after(_serverDate))
              || status != null) {
            // Rows with a start on or before the server date, or with a given status, count as
            // seen.
            _employeeIds.add(employeeID);
          } else {
            // a future dated record without a status ends the read
            break;
          }
        }
      }
      // Cleared for the next query on the shared handle.
      ags.clear();
      return (!Util.isEmpty(columnValues)) ? columnValues : null;
    }

    /**
     * Wraps the Employee constructor and turns its ParseException into a ConnectorException that
     * names the ID and the status.
     */
    private Employee convertStringToEmployee(String employeeId, EmploymentStatus status, String actionStartDate,
                                             String actionEndDate, String stat2)
      throws ConnectorException {

      Employee employee = null;
      try {
        // The status is derived from STAT2 when STAT2 is non-empty.
        employee = new Employee(employeeId, status, actionStartDate, actionEndDate, stat2);
        if (log.isTraceEnabled()) {
          log.trace(employee.getEmployeeId());
        }
      } catch (ParseException e) {
        if (log.isErrorEnabled()) {
          log.error("Exception " + e.getMessage() + " for id " + employeeId
                    + " while creating Employee object of status " + status.name());
        }
        // The message uses status.name(), which needs a non-null status.
        throw new ConnectorException("Exception " + e.getMessage() + " for id " + employeeId
                                     + " while creating Employee object of status " + status.name());
      }
      return employee;
    }

    /**
     * Adds the query options for the given employment status.
     *
     * @param options Options required for BAPI param.
     * @param status  Employment status.
     * @throws ConnectorException Connector Exception.
     */
    private void populateOptionMap(List<String> options, EmploymentStatus status) throws ConnectorException {

      try {
        String currentDate = _dateFormatter.format(_serverDate);
        options.add(createQueryString("STAT2 = '", status.toString().trim()));
        switch (status) {
        case ACTIVE:
          options.add(createQueryString("BEGDA <= '", currentDate));
          options.add(createQueryString("ENDDA >= '", currentDate));
          break;
        case INACTIVE:
        case RETIREE:
        case WITHDRAWN:
          if (Util.isNotNullOrEmpty(_dateForRangeTermination)) {
            options.add(createQueryString("BEGDA >= '", _dateForRangeTermination));
          }
          options.add(createQueryString("BEGDA <= '", currentDate));
          options.add(createQueryString("ENDDA >= '", currentDate));
          break;
        case FUTURE:
          options.add(createQueryString("BEGDA > '", currentDate));
          if (Util.isNotNullOrEmpty(_dateForRangeFutureHiring)) {
            options.add(createQueryString("BEGDA <= '", _dateForRangeFutureHiring));
          }
          break;
        default:

          throw new ConnectorException("Invalid Employment Status " + status);
        }
      } catch (Exception e) {
        if (log.isErrorEnabled()) {
          log.error("Exception while generating option " + options, e);
        }
        throw new ConnectorException("Exception in the aggregation of " + status.name()
                                     + " employees " + e.getMessage());
      }
      if (log.isTraceEnabled()) {
        log.trace("Options specified for " + status.name() + " employees are ==> " + options);
      }

    }

    /**
     * Adds the query options for the given employment status.
     *
     * @param options Options required for BAPI param.
     * @param status  Employment status.
     * @throws ConnectorException Connector Exception.
     */
    private void populateOptionMapForCP(List<String> options, EmploymentStatus status) throws ConnectorException {

      try {
        String currentDate = _dateFormatter.format(_serverDate);
        switch (status) {
        case ACTIVE:
          options.add(createQueryString("STAT2 = '", status.toString().trim()));
          options.add(createQueryString("BEGDA <= '", currentDate));
          options.add(createQueryString("ENDDA >= '", currentDate));
          break;
        case INACTIVE:
        case RETIREE:
        case WITHDRAWN:
          StringBuilder statusIn = new StringBuilder();
          statusIn.append("STAT2 IN ( '");
          statusIn.append(EmploymentStatus.INACTIVE.toString());
          statusIn.append("' , '");
          statusIn.append(EmploymentStatus.RETIREE.toString());
          statusIn.append("' , '");
          statusIn.append(EmploymentStatus.WITHDRAWN.toString());
          statusIn.append("' )");
          options.add(statusIn.toString());
          options.add(createQueryString("BEGDA <= '", currentDate));
          options.add(createQueryString("ENDDA >= '", currentDate));
          break;
        case FUTURE:
          options.add(createQueryString("STAT2 = '", status.toString().trim()));
          options.add(createQueryString("BEGDA > '", currentDate));
          break;
        default:
          throw new ConnectorException("Invalid Employment Status " + status);
        }
      } catch (Exception e) {
        if (log.isErrorEnabled()) {
          log.error("Exception while generating option " + e);
        }
        throw new ConnectorException("Exception in the aggregation of " + status.name()
                                     + " employees " + e.getMessage());
      }
      if (log.isTraceEnabled()) {
        log.trace("Options specified for " + status.name() + " employees are ==> " + options);
      }

    }

	        /**
	         * =============================================================================
	         * getPartitionAggregationIds()
	         * 
	         * This method get employee ids of a partition and return an iterator over it.
	         * 
	         * RETURN: Iterator<Object> >> Iterator over employee ids
	         * =============================================================================
	         */
	        @SuppressWarnings("unchecked")
	        private Iterator<Object> getPartitionAggregationIds() throws ConnectorException {
	            List<String> idList = null;
	            String idListDecompressed = null;

	            try {
	                String employeeIdList = (String)_partition.getAttribute("EmployeesPartition");
	                idListDecompressed = bytesToString(Base64.getDecoder().decode(employeeIdList.getBytes()));
	                idList = Util.csvToList(idListDecompressed);
	                Set<String> _employeeId = new HashSet<String>();
	                      _employeeId.addAll(idList);
	                      _employeeIdList = (Set<Object>) (Set<?>) _employeeId;
	                if (log.isDebugEnabled()) {
	                    log.debug("Employee ids found for partition " + _partition.getName() + " is: " + _employeeIdList.size());
	                }
	            } catch (Exception e) {
	                if (log.isErrorEnabled()) {
	                    log.error("Exception while decompressing the employeeIdList list. " + "Exception: " + e.toString());
	                }
	                throw new ConnectorException(e);
	            }
	            return _employeeIdList.iterator();
	        }

	        /**
	         * =============================================================================
	         * getDeltaAggregationIds()
	         * 
	         * This method get employee ids from getDeltaIds and return an
	         * iterator over it.
	         * 
	         * RETURN: Iterator<Object> >> Iterator over employee ids, null if none found
	         * =============================================================================
	         */
	        private Iterator<Object> getDeltaAggregationIds() throws ConnectorException {
	            log.debug("Invoked getDeltaAggregationIds ");
	            Iterator<Object> iterator = null;
	            List<Object> _employeeId = new ArrayList<Object>();
	            try {
	                // Get employeeIds of delta aggregation.
	                _employeeId = getDeltaIds(_destination);
	                if (!Util.isEmpty(_employeeId)) {
	                    // Add all the ids found to earlier set.
	                    _employeeIdList.addAll(_employeeId);
	                    if (log.isDebugEnabled()) {
	                        log.debug("Employees found during delta aggr " + _employeeId);
	                    }
	                    iterator = _employeeId.iterator();
	                }
	            } catch (Exception e) {
	                if (log.isErrorEnabled()) {
	                    log.error("Exception for getting delta iterator", e);
	                }
	                throw new ConnectorException(e);
	            }
	            return iterator;
	        }

	        /**
	         * This method extracts the employee userids that are to be captured in an
	         * account aggregation as an incremental
	         * 
	         * @param destination
	         * @return List<Object> UserIds Categories are : 1. userids whose records
	         *         were changed or began since the last aggregation 2. userids whose
	         *         records begin within the future offset 3. subordinates of the
	         *         userids found in HRP1001. Terminated userids that were not
	         *         rehired are removed when skipping terminated employees is enabled.
	         */
			@SuppressWarnings({ "rawtypes", "unchecked"})
			public List<Object> getDeltaIds(JCoDestination destination) throws Exception {
				List<String> userIds = new ArrayList<String>();
				List<String> fields = new ArrayList<String>();
				List<List> queryOptionLists = new ArrayList<List>();
				List<Object> optionList = new ArrayList<Object>();
				List<Object> optionList1 = new ArrayList<Object>();
				List<Object> optionList2 = new ArrayList<Object>();
				List<Object> optionList3 = new ArrayList<Object>();
				Set<String> distinctDeltaIds = new HashSet<>();
				queryOptionLists.add(optionList);
				queryOptionLists.add(optionList1);
				queryOptionLists.add(optionList2);
				queryOptionLists.add(optionList3);
				List tableList = new ArrayList();
				List<String> tempSubOrdinates = null;
				List<String> tempUserId = null;
				List<String> tempUserRehire = null;
				List<String> tempTerminatedUser=new ArrayList<String>();

				tableList.add("PA0000");
				tableList.add("PA0002");
				tableList.add("PA0001");
				tableList.add("PA0105");
				tableList.add("PA0006");
				//adding PA0709 table incase person external id attribute
				if(getApplication().getSchema("account").getAttributeDefinition(_personExternalId)!=null) {
					tableList.add("PA0709");
				}
				tableList.add("HRP1001");
				String todayDate =_dateFormatter.format(_serverDate);
				String effectiveDateForDelta = todayDate;
				String lastEffectiveDateForDelta = todayDate;
				fields.add("PERNR");
				if(log.isDebugEnabled())
					log.debug("Application " +  _applicationName + " has Offset defined = " + _futureOffset);
				if(_futureOffset != null && !_futureOffset.equals("0") && !_futureOffset.equals("-1")){
					effectiveDateForDelta = getCalculatedDate(null, _futureOffset, false) ;
					lastEffectiveDateForDelta = getCalculatedDate(_lastAggregationDate,_futureOffset,false);
				}
				
				
				
				if(_terminationOffset.equals("-1")) {
					_skipTerminatedEmployeesInDelta = false;
				}
				// Records changed since the last aggregation
				optionList.add(createQueryString("AEDTM >= '", _lastAggregationDate));
				optionList.add(createQueryString("AEDTM <= '", effectiveDateForDelta));
				// Records beginning since the last aggregation
				optionList.add(createQueryString("BEGDA >= '",_lastAggregationDate));
				optionList.add(createQueryString("BEGDA <= '",effectiveDateForDelta));
				// Records beginning within the future offset
				optionList1.add(createQueryString("BEGDA >= '", lastEffectiveDateForDelta));
				optionList1.add(createQueryString("BEGDA <= '", effectiveDateForDelta));
				// Records changed since the last aggregation that began before it
				optionList2.add(createQueryString("AEDTM >= '", _lastAggregationDate));
				optionList2.add(createQueryString("BEGDA <= '", _lastAggregationDate));
				// Records beginning between the last aggregation and today
				optionList3.add(createQueryString("BEGDA >= '", _lastAggregationDate));
				optionList3.add(createQueryString("BEGDA <= '", todayDate));

				Iterator itr = tableList.iterator();
				while (itr.hasNext()) {
					String table = (String) itr.next();
					if (table.equals("HRP1001")) {
						fields.clear();
						fields.add("SOBID");
						optionList.add("SCLAS = 'P'");
						optionList1.add("SCLAS = 'P'");
						optionList2.add("SCLAS = 'P'");
						optionList3.add("SCLAS = 'P'");
					}
					for (List opt : queryOptionLists) {
						if (log.isDebugEnabled())
							log.debug("Application : " + _applicationName + " : In getDeltaIds Applying option ==> " + opt
									+ " on table ==> " + table + ": to get fields ==> " + fields);
						try{
						tempUserId = (List<String>) (List<?>) SAPHRInternalConnector.this.querySAPTable(destination, table, opt, fields, "DATA", "#");	
						if(log.isDebugEnabled())
							log.debug("UserIds fetched are : " + tempUserId);
						}catch(ConnectorException ce){
							if(ce.getMessage().contains("NOT_AUTHORIZED") && table.equals("PA0709")) {
								if (log.isWarnEnabled()) {
									log.warn("InsufficientPermissionException while populating delta for person external Id attribute. ");
								}
							}else {
								throw ce;
							}
						}
						if (!Util.isEmpty(tempUserId)) {
							distinctDeltaIds.addAll(tempUserId);
							if (table.equals("HRP1001")) {
								List<String> subordinateIds = null;
								switch(managerRelationshipModel) {
								case SS : 
									for (String id : tempUserId) {
										tempSubOrdinates = getListOfSubOrdinatesSSPModel(destination, id);

										if (Util.isEmpty(subordinateIds)) {
											subordinateIds = tempSubOrdinates;
										} else {
											if(!Util.isEmpty(tempSubOrdinates))
												subordinateIds.addAll(tempSubOrdinates);
										}
									}
									break;
								case OOSP :
									for (String id : tempUserId) {
										tempSubOrdinates = getListOfSubordinatesOOSPPModel(destination, id);

										if (Util.isEmpty(subordinateIds)) {
											subordinateIds = tempSubOrdinates;
										} else {
											if(!Util.isEmpty(tempSubOrdinates))
												subordinateIds.addAll(tempSubOrdinates);
										}
									}
									break;
								default:
									break;
								}
									
								if(!Util.isEmpty(subordinateIds))
										distinctDeltaIds.addAll(subordinateIds);
								}
							}
						}
					}

				if(log.isDebugEnabled())
					log.debug("UserIds fetched in delta aggregation without termination offset are : " + distinctDeltaIds);
				if(_skipTerminatedEmployeesInDelta) {
					List<String> userActionInfoDetailsResult=null;
					List<String> rehireOptions;
					List<String> terminationOptions=new ArrayList<String>();
					terminationOptions.add("STAT2 IN ('0', '1', '2')");
					if(Util.isNotNullOrEmpty(_dateForRangeTermination)) {
						terminationOptions.add(createQueryString("BEGDA < '",_dateForRangeTermination));
					}
					List<String> pernrFields=new ArrayList<String>();
					pernrFields.add("PERNR");
					List<String> terminatedUserList=prepareQueryInClauseCondition(distinctDeltaIds,"PERNR");
					Iterator<String> chunkIterator = terminatedUserList.iterator();
					while(chunkIterator.hasNext()) {
						String terminatedUser= chunkIterator.next();
					  if(Util.isNotNullOrEmpty(terminatedUser))
					  {
					   //query for each employee in the chunk
					   terminationOptions.add(terminatedUser);
					   if(log.isDebugEnabled()) {
					   log.debug("options list for employeeids "+ terminatedUser+" is - " + terminationOptions);
					   }
					   userActionInfoDetailsResult=(List<String>) (List<?>) SAPHRInternalConnector.this.querySAPTable(destination,"PA0000",terminationOptions,pernrFields,"DATA","#");
					   //accumulate 
					   if(!Util.isEmpty(userActionInfoDetailsResult)) {
					    tempTerminatedUser.addAll(userActionInfoDetailsResult);
					   }
					   //reset query in clause condition
					   terminationOptions.remove(terminatedUser);
					  }
					}

					// Rehired employees are kept in the delta
					rehireOptions=new ArrayList<String>();
					rehireOptions.add(createQueryString("AEDTM >= '", _lastAggregationDate));
					rehireOptions.add(createQueryString("AEDTM <= '", effectiveDateForDelta));
					rehireOptions.add(createQueryString("BEGDA >= '", _lastAggregationDate));
					rehireOptions.add(createQueryString("BEGDA <= '", effectiveDateForDelta));
					rehireOptions.add(createQueryString("STAT2 = '", "3"));
					if(log.isDebugEnabled())			
						log.debug("Applying options list for  rehire is - " + rehireOptions);
					tempUserRehire = (List<String>) (List<?>) SAPHRInternalConnector.this.querySAPTable(destination, "PA0000", rehireOptions, pernrFields, "DATA", "#");
					if(!Util.isEmpty(tempTerminatedUser) && !Util.isEmpty(tempUserRehire))
					tempTerminatedUser.removeAll(tempUserRehire);
					if(!Util.isEmpty(distinctDeltaIds) && !Util.isEmpty(tempTerminatedUser))
					distinctDeltaIds.removeAll(tempTerminatedUser);

				}			
					if(log.isInfoEnabled())
					log.info("UserIds fetched in delta aggregation are " + distinctDeltaIds);	
					if(isNativeIdentityCP(getApplication().getSchema("account")) && !Util.isEmpty(distinctDeltaIds)) {
						distinctDeltaIds = getCPIdsfromPersonnelIds(distinctDeltaIds,destination);
						 if(log.isInfoEnabled()) {
							 log.info("Central Person Ids fetched in delta aggregation are "+ distinctDeltaIds);
						 }
					}
					if(!Util.isEmpty(distinctDeltaIds)) {
					userIds.addAll(distinctDeltaIds);
					}
					return (List<Object>) (List<?>) userIds;
			}
			

			@SuppressWarnings("unchecked")
			private Set<String> getCPIdsfromPersonnelIds(Set<String> personnelIds, JCoDestination destination) throws ConnectorException {
				
				List<String> personnelIdSubsetList=prepareQueryInClauseCondition(personnelIds,"OBJID");
				List<String> options = new ArrayList<String>();
				List<String> fields = new ArrayList<String>();
				List<Object> resultDataList = null;
				Set<String> finalIds=new HashSet<String>();
				fields.add("SOBID");
				options.add("OTYPE = 'P'");
				options.add(" PLVAR = '01' ");
				options.add("SUBTY = 'A209'");
				Iterator<String> itr = personnelIdSubsetList.iterator();
				while(itr.hasNext()) {
					String personnelIdSubset = itr.next();
					options.add(personnelIdSubset);
				try {
					resultDataList = (List<Object>) (List<?>) SAPHRInternalConnector.this.querySAPTable(destination, "HRP1001", options, fields, "DATA");
				} catch (Exception e) {
					if(_isDeltaAggregation)
					throw new ConnectorException("Error in getting Central Person ID's during delta aggregation. ",e);
					else
					throw new ConnectorException("Error in getting Central Person ID's from personnel Ids ",e);
				}
				if(!Util.isEmpty(resultDataList))
				finalIds.addAll((List<String>) (List<?>) resultDataList);
				options.remove(personnelIdSubset);
				}
			return finalIds;	
			}

			/**
			 * getListOfSubOrdinatesSSPModel:: Get the subordinates of all positions
			 * inline with the positions assigned to the given id.
			 * 
			 * @param destination
			 * @param id
			 * @return List<String> : A List Containing member userids of known manager.
			 */
			public List<String> getListOfSubOrdinatesSSPModel(JCoDestination destination, String id) {

				List<String> tempSubOrdinates = null;
				Set<String> inlinePositionSet = null;
				Set<String> positionSet = getAssignedPositions(destination, id);
				if (!Util.isEmpty(positionSet)) {
					Iterator posItr = positionSet.iterator();
					while (posItr.hasNext()) {
						String strPos = (String) posItr.next();
						if (Util.isEmpty(inlinePositionSet)) {
							inlinePositionSet = getInlinePositions(destination, strPos);
						} else {
							Set<String> inlinePosSet = getInlinePositions(destination, strPos);
							if(!Util.isEmpty(inlinePosSet))
							inlinePositionSet.addAll(inlinePosSet);
						}
					}
				}
				if (!Util.isEmpty(inlinePositionSet)) {
					Iterator<String> itrPos = inlinePositionSet.iterator();
					while (itrPos.hasNext()) {
						String inlinePosId = itrPos.next();
						if (Util.isEmpty(tempSubOrdinates)) {
							tempSubOrdinates = getSubOrdinates(destination, inlinePosId);
						} else {
							List<String> subSet = getSubOrdinates(destination, inlinePosId);
							if(!Util.isEmpty(subSet))
							tempSubOrdinates.addAll(subSet);
						}
					}
				}
				return tempSubOrdinates;
			}
    
    public Set<String> getInlinePositions(JCoDestination destination, String positionId)
    {
      List positionList = null;
      Set<String> positionSet = null;
      try
      {
        String todayDate = _dateFormatter.format(_serverDate);
        
        List<String> fields = new ArrayList();
        List<String> queryOption = new ArrayList();
        
        fields.add("SOBID");
        
        queryOption.add(" OTYPE = 'S' ");
        queryOption.add("OBJID = '" + positionId + "'");
        queryOption.add("SCLAS = 'S'");
        queryOption.add(" RSIGN = 'B' ");
        queryOption.add(" RELAT = '002' ");
        queryOption.add(createQueryString("ENDDA >= '", todayDate));
        
        positionList = SAPHRInternalConnector.this.querySAPTable(destination, "HRP1001", queryOption, fields, "DATA", "#");
        if (log.isDebugEnabled()) {
          log.debug("Position associate to organizationId id " + positionId + " are " + positionList);
        }
      }
      catch (Exception e)
      {
        if (log.isErrorEnabled()) {
          log.debug("Positions for organization id : " + positionId + " not found because of exception " + e.getMessage());
        }
      }
      if (!Util.isEmpty(positionList))
      {
        positionSet = new HashSet();
        positionSet.addAll(positionList);
      }
      return positionSet;
    }
    
    public List<String> getListOfSubordinatesOOSPPModel(JCoDestination destination, String id)
    {
      List<String> subordinates = null;
      Set<String> orgSet = null;
      Set<String> subordinatesSet = null;
      Set<String> positionsSet = getAssignedPositions(destination, id);
      if (log.isDebugEnabled()) {
        log.debug("Position for the employee id " + id + " is " + positionsSet);
      }
      if (!Util.isEmpty(positionsSet))
      {
        Iterator positionIterator = positionsSet.iterator();
        
        while (positionIterator.hasNext())
        {
          String position = (String)positionIterator.next();
          if (Util.isEmpty(orgSet))
          {
            orgSet = getAssignedOrganization(destination, position);
          }
          else
          {
            Set<String> assignOrg = getAssignedOrganization(destination, position);
            if (!Util.isEmpty(assignOrg)) {
              orgSet.addAll(assignOrg);
            }
          }
        }
        if (log.isDebugEnabled()) {
          log.debug("Organization Ids for the positions id " + positionsSet + " is " + orgSet);
        }
        if (!Util.isEmpty(orgSet))
        {
          Iterator organizationIterator = orgSet.iterator();
          
          while (organizationIterator.hasNext())
          {
            String organizationId = (String)organizationIterator.next();
            if (Util.isEmpty(subordinatesSet))
            {
              subordinatesSet = getPositionForEachOrganization(destination, organizationId);
            }
            else
            {
              Set<String> posForEachOrg = getPositionForEachOrganization(destination, organizationId);
              if (!Util.isEmpty(posForEachOrg)) {
                subordinatesSet.addAll(posForEachOrg);
              }
            }
          }
          if (log.isDebugEnabled()) {
            log.debug("Position Id for the organization ids " + orgSet + " is " + subordinatesSet);
          }
          if (!Util.isEmpty(subordinatesSet))
          {
            Iterator subordinatePositionIterator = subordinatesSet.iterator();
            
            while (subordinatePositionIterator.hasNext())
            {
              String eachPositionId = (String)subordinatePositionIterator.next();
              List<String> subordinatesList = getSubOrdinates(destination, eachPositionId);
              if (!Util.isEmpty(subordinatesList))
              {
                if (Util.isEmpty(subordinates)) {
                  subordinates = subordinatesList;
                } else {
                  subordinates.addAll(subordinatesList);
                }
              }
            }
            if (log.isDebugEnabled()) {
              log.debug("Subordinates assigned for the Position ids " + subordinatesSet + " are " + subordinates);
            }
          }
        }
      }
      return subordinates;
    }
    
    public List<String> getSubOrdinates(JCoDestination destination, String positionId)
    {
      List subordinateList = null;
      try
      {
        String todayDate = _dateFormatter.format(_serverDate);
        
        List<String> fields = new ArrayList();
        List<String> queryOption = new ArrayList();
        
        fields.add("SOBID");
        
        queryOption.add(" OTYPE = 'S' ");
        queryOption.add("OBJID = '" + positionId + "'");
        queryOption.add("SCLAS = 'P'");
        queryOption.add(createQueryString("ENDDA >= '", todayDate));
        
        subordinateList = SAPHRInternalConnector.this.querySAPTable(destination, "HRP1001", queryOption, fields, "DATA", "#");
        if (log.isDebugEnabled()) {
          log.debug("Person associate to position id " + positionId + " are " + subordinateList);
        }
      }
      catch (Exception e)
      {
        if (log.isErrorEnabled()) {
          log.debug("Person for position id : " + positionId + " not found because of exception " + e.getMessage());
        }
      }
      return subordinateList;
    }
    
    public Set<String> getPositionForEachOrganization(JCoDestination destination, String organizationId)
    {
      List positionList = null;
      Set<String> positionSet = null;
      try
      {
        String todayDate = _dateFormatter.format(_serverDate);
        
        List<String> fields = new ArrayList();
        List<String> queryOption = new ArrayList();
        
        fields.add("SOBID");
        
        queryOption.add(" OTYPE = 'O' ");
        queryOption.add("OBJID = '" + organizationId + "'");
        queryOption.add("SCLAS = 'S'");
        queryOption.add(createQueryString("ENDDA >= '", todayDate));
        
        positionList = SAPHRInternalConnector.this.querySAPTable(destination, "HRP1001", queryOption, fields, "DATA", "#");
        if (log.isDebugEnabled()) {
          log.debug("Position associate to organizationId id " + organizationId + " are " + positionList);
        }
      }
      catch (Exception e)
      {
        if (log.isErrorEnabled()) {
          log.debug("Positions for organization id : " + organizationId + " not found because of exception " + e.getMessage());
        }
      }
      if (!Util.isEmpty(positionList))
      {
        positionSet = new HashSet();
        positionSet.addAll(positionList);
      }
      return positionSet;
    }
    
    public Set<String> getAssignedOrganization(JCoDestination destination, String positionId)
    {
      List orgList = null;
      Set<String> orgSet = null;
      try
      {
        String todayDate = _dateFormatter.format(_serverDate);
        
        List<String> fields = new ArrayList();
        List<String> queryOption = new ArrayList();
        
        fields.add("SOBID");
        
        queryOption.add(" OTYPE = 'S' ");
        queryOption.add("OBJID = '" + positionId + "'");
        queryOption.add("SCLAS = 'O'");
        if (managerRelationshipModel.equals(ManagerRelationshipModel.OOSP)) {
          queryOption.add(" RELAT = '012' ");
        }
        queryOption.add(createQueryString("ENDDA >= '", todayDate));
        
        orgList = SAPHRInternalConnector.this.querySAPTable(destination, "HRP1001", queryOption, fields, "DATA", "#");
        if (log.isDebugEnabled()) {
          log.debug("Organization associate to position id " + positionId + " are " + orgList);
        }
      }
      catch (Exception e)
      {
        if (log.isErrorEnabled()) {
          log.debug("Organization for Position id : " + positionId + " not found because of exception " + e.getMessage());
        }
      }
      if (!Util.isEmpty(orgList))
      {
        orgSet = new HashSet();
        orgSet.addAll(orgList);
      }
      return orgSet;
    }
    
    public Set<String> getAssignedPositions(JCoDestination destination, String id)
    {
      List positionList = null;
      Set<String> positionSet = null;
      try
      {
        String todayDate = _dateFormatter.format(_serverDate);
        
        List<String> fields = new ArrayList();
        List<String> queryOption = new ArrayList();
        
        fields.add("SOBID");
        
        queryOption.add("OTYPE = 'P'");
        queryOption.add("OBJID = '" + id + "'");
        queryOption.add("SCLAS = 'S'");
        queryOption.add(createQueryString("ENDDA >= '", todayDate));
        
        positionList = SAPHRInternalConnector.this.querySAPTable(destination, "HRP1001", queryOption, fields, "DATA", "#");
        if (log.isDebugEnabled()) {
          log.debug("Position associate to employee id " + id + " are " + positionList);
        }
      }
      catch (Exception e)
      {
        if (log.isErrorEnabled()) {
          log.debug("Position for employee id : " + id + " not found because of exception " + e.getMessage());
        }
      }
      if (!Util.isEmpty(positionList))
      {
        positionSet = new HashSet();
        positionSet.addAll(positionList);
      }
      return positionSet;
    }
    
    public String getCalculatedDate(String initialDate, String offset, boolean toSubtract)
    {
      Date effectiveDate = null;
      if (log.isDebugEnabled()) {
        log.debug("InitialDate = " + initialDate + " offset = " + offset + " toSubtract = " + toSubtract);
      }
      try
      {
        Calendar cal = Calendar.getInstance();
        int numberOffset = Util.atoi(offset);
        if (toSubtract) {
          numberOffset = -numberOffset;
        }
        if (initialDate == null)
        {
          cal.setTime(_serverDate);
        }
        else
        {
          Date initialFormattedDate = _dateFormatter.parse(initialDate);
          cal.setTime(initialFormattedDate);
        }
        cal.add(5, numberOffset);
        effectiveDate = cal.getTime();
      }
      catch (Exception e)
      {
        if (log.isErrorEnabled()) {
          log.error("Exception while getCalculatedDate : " + e);
        }
      }
      return _dateFormatter.format(effectiveDate);
    }
    
    @Override
    public ResourceObject getNextObject()
      throws ConnectorException
    {
      ResourceObject object = null;
      Employee id = null;
      try
      {
        Object nextObject = _objectNames.next();
        if ((_isPartitionAggregation) || ((SAPHRInternalConnector.this._isDeltaAggregation) && (Util.isNotNullOrEmpty(_lastAggregationDate))))
        {
          LoggerUtil.setNativeIdentity((String)nextObject);
          object = getObject("account", (String)nextObject, null);
        }
        else
        {
          id = (Employee)nextObject;
          if (isNativeIdentityCP) {
            LoggerUtil.setNativeIdentity(id.getCentralPersonID());
          } else {
            LoggerUtil.setNativeIdentity(id.getEmployeeId());
          }
          object = buildAccountObject(_destination, _schema, id, getRuleState());
        }
        if (object == null) {
          if ((_isPartitionAggregation) || ((SAPHRInternalConnector.this._isDeltaAggregation) && (Util.isNotNullOrEmpty(_lastAggregationDate)))) {
            if (isNativeIdentityCP) {
              skippedCentralPersonIds.add((String)nextObject);
            } else {
              _skippedEmployeeIds.add((String)nextObject);
            }
          } else {
            if (isNativeIdentityCP) {
              skippedCentralPersonIds.add(id.getCentralPersonID());
            }
            _skippedEmployeeIds.add(id.getEmployeeId());
          }
        }
      }
      catch (Exception e)
      {
        saphrExceptionHandlerService.handleException(e, null, ISAPHRExceptionHandlerService.ExceptionOperationTypes.ITERATE);
      }
      return object;
    }
    
    @Override
    public ResourceObject next()
    {
      ResourceObject obj = null;
      try
      {
        while ((obj == null) && (_objectNames.hasNext())) {
          obj = getNextObject();
        }
      }
      catch (ConnectorException e)
      {
        throw new RuntimeException(e);
      }
      return obj;
    }

   
         @Override
         public void close() {
     		setLastAggregationDate();
     		try {
     			cleanAllBapiHandles();
     			LoggerUtil.unsetNativeIdentity();
     		} catch (ConnectorException e) {
     			throw new RuntimeException("Exception in the clean bapi handles " +
     					e.getMessage()+ " for application " + _applicationName );
     		}
     		generateAuditSummary();
     		setConnectorState("queryInClauseRange",String.valueOf(getQueryInClauseRange()));
     		saveConnectorState();
     		try {
     			if (Util.isNotNullOrEmpty(_aggregationErrorMessage.toString()))
     			{
     				_aggregationErrorMessage.append(". Please check the logs for more details.");
     				throw new RuntimeException(_aggregationErrorMessage.toString());
     			}
     		} catch (RuntimeException e) {
     			throw e;
     		}
         }
           
   		public void generateAuditSummary() {
   			if (log.isDebugEnabled()) {
   				if(!Util.isEmpty(empIdsWithoutExternalId))
   					log.debug("External person ID not found for employees: "+ empIdsWithoutExternalId);

   				log.debug("Employee ids Skipped during aggregation of application " + _applicationName + " is: "+ _skippedEmployeeIds);
   			}

   			if (log.isInfoEnabled()) {
   				log.info("Employee ids count skipped during aggregation of application " + _applicationName + " is: "+ _skippedEmployeeIds.size());
   				int aggregatedEmployeeCount = ((_employeeIdList.size()) - (_skippedEmployeeIds.size()));
   				log.info("Final account aggregation count of application " + _applicationName + " is: "+ aggregatedEmployeeCount);
   			}

   			if (isNativeIdentityCP) {
   				if (log.isInfoEnabled()) {
   					log.info("Active Central Person ID's count of application " + _applicationName + " is: "+ activeCentralPersonIds.size());
   					log.info("InActive Central Person ID's count of application " + _applicationName + " is: "+ inActiveCentralPersonIds.size());
   					log.info("Future Central Person ID's count of application " + _applicationName + " is: "+ futureCentralPersonIds.size());
   					log.info("Central Person ID's count skipped during aggregation of application " + _applicationName + " is: "+ skippedCentralPersonIds.size());
					int aggregatedEmployeeCount = ((_employeeIdList.size()) - (skippedCentralPersonIds.size()));
					log.info("Final account aggregation count of application " + _applicationName + " is: "+ aggregatedEmployeeCount);
   				}

   				if (log.isDebugEnabled()) {
   					if (!Util.isEmpty(cpIdsWithoutExternalId))
   						log.debug("External person ID not found for Central Person Ids: "+ cpIdsWithoutExternalId);

   					if (!Util.isEmpty(activeCentralPersonIds)) {
   						log.debug(" ****************** Active Central Person ID's of application "
   								+ _applicationName + " ******************");
   						log.debug(printList(activeCentralPersonIds));
   					}

   					if (!Util.isEmpty(inActiveCentralPersonIds)) {
   						log.debug(" ****************** InActive Central Person ID's of application "
   								+ _applicationName + " ******************");
   						log.debug(printList(inActiveCentralPersonIds));
   					}

   					if (!Util.isEmpty(futureCentralPersonIds)) {
   						log.debug(" ****************** Future Central Person ID's of application "
   								+ _applicationName + " ******************");
   						log.debug(printList(futureCentralPersonIds));
   					}

   					if (!Util.isEmpty(skippedCentralPersonIds)) {
   						log.debug(" ****************** Central Person ID's Skipped during aggregation of application "
   								+ _applicationName + " ****************** ");
   						log.debug(printList(skippedCentralPersonIds));
   					}

   				}
   			}
   
   			if (_supervisorCache != null) {
   				_supervisorCache.clear();
   				_supervisorCache = null;
   			}
   
   			if (_supervisorJSONDataCache != null) {
   				_supervisorJSONDataCache.clear();
   				_supervisorJSONDataCache = null;
   			}
   
   		}

        public <T extends Iterable<String>> String printList(T list) {

            StringBuffer buffer = new StringBuffer();
            int allowedLimit = 29;
            int concatenatedIdsCount = 0;
            boolean truncated = false;
            if (list != null) {
                for (String id : list) {
                    if (concatenatedIdsCount <= allowedLimit) {
                        concatenatedIdsCount++;
                        buffer.append(id).append(", ");
                    } else {
                        buffer.setLength(buffer.length() - 2);
                        buffer.append("...");
                        truncated = true;
                        break;
                    }
                }
            }
            // Drop the trailing separator when the list was not cut short
            if (concatenatedIdsCount > 0 && !truncated) {
                buffer.setLength(buffer.length() - 2);
            }
            return buffer.toString();
        }



		/**
		 * This updates the system date in which the employee is been aggregated in
		 * Application Settings for future delta Aggregation.
		 */
		public void setLastAggregationDate() {
			try {
				Application app = getApplication();
				Map<String, String> attrMap = new HashMap<String, String>();
				Attributes att = null;
				attrMap.put("lastAggregationDate", _dateFormatter.format(_serverDate));
				app.setAttribute("deltaAggregation", attrMap);
				if(log.isDebugEnabled()) {
					att = app.getAttributes();
					if (att != null) {
						log.debug("Setting value for lastAggregationDate " + att.getString("deltaAggregation"));
					}
				}
			} catch (Exception e) {
				if(log.isErrorEnabled()) {
					log.error("Exception during close method " + e); 
	    		}
			}
		}

	  private String bytesToString(byte[] data) throws GeneralException {
      	String result = null;
      	if (data != null && data.length > 0) {
      		try {
      			result = new String(data,getDetectedCharset(data,"UTF-8"));
      		} catch (UnsupportedEncodingException ex) {
      			throw new GeneralException(ex);
      		}
      	}
      	return result;
	  }

      private String getDetectedCharset(byte[] bytes, String defaultValue) {
    	   UniversalDetector universalDetector = new UniversalDetector(null);
     	   universalDetector.reset();
     	   universalDetector.handleData(bytes, 0, bytes.length);
     	   universalDetector.dataEnd();

     	   String detectedCharset = universalDetector.getDetectedCharset();

     	   if (Util.isNullOrEmpty(detectedCharset)) {
     	         detectedCharset = defaultValue;
     	   }

     	   return detectedCharset;
      }
    }
}
