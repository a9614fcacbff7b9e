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

/**
 * HR flavour of the SAP connector. The constants below name SAP tables, fields and WHERE-clause
 * fragments used to build table reads.
 */
public class SAPHRInternalConnector extends SAPInternalConnector {

    /**
     * Constant names match the strings in MANAGER_RELATIONSHIP_*_MODEL, so configured text can be
     * compared with name() or passed to valueOf().
     */
    enum ManagerRelationshipModel {
        SS, OOSP, CUSTOMRULE
    }

    private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);
    /**
     * Builds compact dates of eight digits, year first, with no separators. SimpleDateFormat keeps
     * mutable parse state, so each connector instance holds its own formatter.
     */
    private final DateFormat _dateFormatter = new SimpleDateFormat("yyyyMMdd");;
    /**
     * Same dates in dashed form, year-month-day, for server-side date values.
     */
    private final DateFormat _serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    boolean isNativeIdentityCP = false;

    /**
     * Static, so every connector instance shares this one mapper.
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
    /**
     * These two fragments have no padding spaces, unlike the ones further down, so callers must
     * add separators when joining them.
     */
    private static final String OBJECT_TYPE_PERSON = "OTYPE = 'P'";
    private static final String SUB_TYPE_HAS_EMPLOYEE_CONTRACT = "SUBTY = 'A209'";
    
    public boolean _getAllTerminatedFlag = false;
    public boolean getFutureHiresWithinTheOffset = false;
    public boolean getAllFutureHires = false;

    private String _managerRelationshipModel;
    protected JCoDestination _destination = null;

    private boolean _isPartitionAggregation = false;
    private boolean _isSingleGet = false;
    public String _parentOrg = null;

    private HashMap<String,String> _supervisorCache;
    private HashMap<String,String> _supervisorJSONDataCache;
    private HashMap<String,String> _organizationCache;
    private HashMap<String,String> _positionCache;
    private HashMap<String,String> _jobCache;
    public String _terminationOffset = null;
    public boolean _includeTerminate = false;
    public String _futureOffset = null;
    public String _infotype0000 = null;
    public String _lastAggregationDate = null;
    public String _aggregationFilterBapi;
    public String _additionalAttrBAPI;

    private BAPIProcessor _bapiProcessorObject;
    private List<String> _mandatoryListForFilterBAPI;
    private  List<String> _mandatoryListForAddAttrBAPI;
    private List<String> _listOfExceptionsToIgnore;
    private String _applicationName;
    private Date _serverDate;
    private String _dateForRangeTermination = null;
    private String _dateForRangeFutureHiring = null;

	public HashMap<String,String> _employmentStatusMap ;

	public HashMap<String,String> _tableColumnAttributeMap ;

    public HashMap<String,Object> _ruleState = new HashMap();
    private HashMap<String, String> _actionCodeActionTextMap;
    private HashMap<String, Object> _actionCodesActionReasonMap;
    private String _dateForAggregationBapi = null;
    private String _clientNumber = null;
    private List<String> _supportedActionList;


    ManagerRelationshipModel managerRelationshipModel = null;
    public static final String MANAGER_RELATIONSHIP_MODEL = "managerRelationshipModel";
    private static final String MANAGER_RELATIONSHIP_SS_MODEL = "SS";
    private static final String MANAGER_RELATIONSHIP_OOSP_MODEL = "OOSP";
    private static final String MANAGER_RELATIONSHIP_CUSTOM_MODEL = "CUSTOMRULE";
    private static final String ACTIONS_TO_SUPPORT = "actionToSupport";
    private static final String RELATED_OBJECT_ID = "SOBID";
    /**
     * Each fragment carries leading and trailing spaces so several can be concatenated into one
     * WHERE clause without extra separators.
     */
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
    private boolean _isdisablePersData = false;
    private boolean _isdisableOrgData = false;
    private boolean _isdisableCommData = false;
    private boolean _isdisableAddrsData = false;
    private boolean _isdisableCmpnyData = false;
    public boolean _isGetPartitionIds = false;
    public boolean _skipTerminatedEmployeesInDelta = false;

    public StringBuilder _supervisorsInJSONFormat = null;
    public JCoFunction _get_data_function = null;
    public JCoFunction _get_addrs_function = null;
    public JCoFunction _get_perns_data_getlist_function = null;
    public JCoFunction _get_perns_data_getdetail_function = null;
    public JCoFunction _get_comm_detail = null;
    public JCoFunction _read_table = null;
    public JCoFunction _get_cmpny_detail = null;

    public Date _intervalLow = null;
    public Date _intervalHigh = null;
    public Set<String> _errorSet = null;
  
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

    private boolean _oldApp = false;
    boolean skipPersonExternalIdAPICall;
    /**
     * Stays null until it is assigned, unlike cpIdsWithoutExternalId, which starts as an empty
     * list.
     */
    List<String> empIdsWithoutExternalId;
    List<String> cpIdsWithoutExternalId = new ArrayList<String>();
    private StringBuilder _sprsl = null;
    private StringBuilder _mandt = null;
    private Map<String,Object> _attributeToAddMap = null;

    public static final String COMMUNICATION_CONFIG = "commConfig";

    /**
     * Per-instance lookup from four-digit communication type codes to display labels. It is filled
     * in the constructor.
     */
    private Map<String,String> COMMUNICATION_MAP = new HashMap<String,String>();

    /**
     * Exception handler service for SAP HR errors
     */
    private ISAPHRExceptionHandlerService saphrExceptionHandlerService;

    public SAPHRInternalConnector(Application app) {
        super(app);

        COMMUNICATION_MAP.put("0010", "E-mail");
        COMMUNICATION_MAP.put("0020", "Telephone");
        COMMUNICATION_MAP.put("0001", "System user name (SY-UNAME)");

        // Relies on the superclass constructor having already stored the application.
        this._applicationName = getApplication().getName();
        if(log.isDebugEnabled()){
           log.debug("Application name is: " + this._applicationName);
        }

        // These builders are created before initializeConfigAttributes so that they exist for
        // everything it triggers.
        this._sprsl = new StringBuilder();
        this._mandt = new StringBuilder();
        initializeConfigAttributes();
        this.initializeAttributeMap();

        // This is created only after configuration and attribute-map setup. Code reached from
        // those two calls sees a null handler.
        this.saphrExceptionHandlerService = new SAPHRExceptionHandlerService();
    }
    
    /**
     * Reads the application configuration into fields. Each call replaces the error set, the
     * attribute-to-add map and the ignore list, so anything collected before is dropped.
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
        this._infotype0000 = this.getStringAttribute(ACTIONS_TO_SUPPORT);
        this._clientNumber =  this.getStringAttribute(CONFIG_CLIENT_NUMBER);
        this._sapHRManagerRule = this.getStringAttribute("saphrCustomManagerModelRule");
        this._skipTerminatedEmployeesInDelta = this.getBooleanAttribute("skipTerminatedEmployeesInDelta");

        //Fall back to the alternative attribute name
        if(Util.isNullOrEmpty(this._sapHRManagerRule)){
            // Used only when the primary key is null or empty. If both keys are set, the primary
            // one wins.
            this._sapHRManagerRule = this.getStringAttribute("sapHRCustomManagerRule");
        }

        //Date for aggregation
        this._lastAggregationDate = this.getLastAggregationDate();
        // Starts empty on every initialisation, so errors never carry over from an earlier run.
        this._errorSet = new HashSet();
        this._aggregationFilterBapi = this.getStringAttribute("aggregateFilterBAPI");
        this._additionalAttrBAPI = this.getStringAttribute("additionalAttrBAPI");
        if(Util.isNotNullOrEmpty(this._additionalAttrBAPI)){
            log.info("Custom BAPI " + this._additionalAttrBAPI + " to fetch additional attributes is detected during connection.");
        }

        this._listOfExceptionsToIgnore = new ArrayList();
        // Only a List value is honoured. Any other type is ignored without a message. Elements are
        // copied as-is, with no type check.
        Object exceptionsToIgnore = this.getAttribute("exceptionsToIgnore");
        if(exceptionsToIgnore != null && exceptionsToIgnore instanceof List){
            List exceptionsToIgnoreList = (List) exceptionsToIgnore;
            log.info("Exceptions to Ignore :"+exceptionsToIgnoreList);
            if(!Util.isEmpty(exceptionsToIgnoreList)) {
            	_listOfExceptionsToIgnore.addAll(exceptionsToIgnoreList);
            }
        }

        this._bapiProcessorObject = new BAPIProcessor();
        this._mandatoryListForFilterBAPI = new ArrayList<>();
        // Parameter names that a configured aggregation filter BAPI is expected to expose.
        Collections.addAll(_mandatoryListForFilterBAPI, "AGGREGATION_MODE", "EMPLOYEE_STATUS", "INACTIVE_OFFSET", "FUTURE_HIRE_OFFSET");
        this._mandatoryListForAddAttrBAPI = new ArrayList<>();
        // The additional-attribute BAPI needs only the personnel number parameter.
        this._mandatoryListForAddAttrBAPI.add("PERNR");

        // Kept after the reads above, so it sees the termination offset already loaded from
        // configuration.
        this.modifyTermOffset();
        this.initializeAttrMapperDisName();
    }
}
