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
import com.sap.conn.jco.JCoDestination;
import connector.common.Util;
import branobex.connector.sap.sapdirect.serviceimpl.SAPDirectExceptionHandlerService;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import java.util.Iterator;
import java.util.Properties;
import branobex.object.Attributes;
import branobex.object.Identity;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import com.sap.conn.jco.JCoStructure;
import java.util.ListIterator;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import com.sap.conn.jco.JCoParameterList;
import connector.common.JsonUtil;
import java.text.ParseException;
import java.util.Date;
import java.util.Collections;
import connector.common.logging.ConnectorTracing;
import java.util.TreeMap;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import connector.common.logging.Untraced;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import com.sap.conn.rfc.exceptions.RfcException;
import org.aspectj.runtime.internal.Conversions;
import java.util.HashSet;
import java.util.Set;
import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import java.util.Stack;


public class SAPInternalConnector extends AbstractConnector {
    /**
     * UNKNOWN is declared first, so it has ordinal 0. A field of this type is still null, not
     * UNKNOWN, until it is assigned.
     */
    enum ObjectType { UNKNOWN, ACCOUNT, PROFILE, ROLE, }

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

    private static transient connector.common.logging.ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

    static {
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = connector.common.logging.ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.SAPInternalConnector");
    }

    public static connector.common.logging.ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    private static void ajc$preClinit() {
        Factory factory = new Factory("SAPInternalConnector.java", SAPInternalConnector.class);
        ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "modify", "branobex.connector.SAPInternalConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "accountReq", "", "void"), 1684);
        ajc$tjp_84 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "buildStructureFromAttributeIterator", "branobex.connector.SAPInternalConnector", "java.util.HashMap:java.util.ListIterator", "structure:listIter", "", "void"), 5136);
        ajc$tjp_94 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "connectForAuth", "branobex.connector.SAPInternalConnector", "", "", "", "void"), 6683);
        ajc$tjp_95 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "handleException", "branobex.connector.SAPInternalConnector", "com.sap.conn.jco.JCoException", "e", "", "void"), 6855);
        ajc$tjp_96 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "checkForExceptions", "branobex.connector.SAPInternalConnector", "com.sap.conn.jco.JCoFunction", "function", "", "void"), 6919);
        ajc$tjp_97 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "checkForExceptionsInTable", "branobex.connector.SAPInternalConnector", "com.sap.conn.jco.JCoFunction:branobex.object.ProvisioningPlan$AbstractRequest", "function:request", "", "void"), 6973);
        ajc$tjp_98 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getCustomizeMessage", "branobex.connector.SAPInternalConnector", "com.sap.conn.jco.JCoTable:java.lang.String", "returnTable:messNumStr", "", "java.lang.String"), 7107);
        ajc$tjp_99 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "isErrorType", "branobex.connector.SAPInternalConnector", "java.lang.String", "type", "", "boolean"), 7161);
        ajc$tjp_100 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getStructure", "branobex.connector.SAPInternalConnector", "com.sap.conn.jco.JCoFunction:java.lang.String:boolean", "function:structureName:failIfNotExists", "", "com.sap.conn.jco.JCoStructure"), 7198);
        ajc$tjp_101 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getImportStructure", "branobex.connector.SAPInternalConnector", "com.sap.conn.jco.JCoFunction:java.lang.String:boolean", "function:structureName:failIfNotExists", "", "com.sap.conn.jco.JCoStructure"), 7242);
        ajc$tjp_102 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getImportString", "branobex.connector.SAPInternalConnector", "com.sap.conn.jco.JCoFunction:java.lang.String:boolean", "function:stringName:failIfNotExists", "", "java.lang.String"), 7287);
        ajc$tjp_103 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "buildCUARoleNames", "branobex.connector.SAPInternalConnector", "com.sap.conn.jco.JCoFunction:java.lang.String", "function:tableKey", "", "java.util.List"), 7326);
        ajc$tjp_104 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "buildCUAProfileNames", "branobex.connector.SAPInternalConnector", "com.sap.conn.jco.JCoFunction:java.lang.String", "function:tableKey", "", "java.util.List"), 7407);
        ajc$tjp_105 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getColumnValues", "branobex.connector.SAPInternalConnector", "com.sap.conn.jco.JCoFunction:java.lang.String:java.lang.String", "function:tableKey:returnKeyValue", "", "java.util.List"), 7455);
    }

    public Partition _partition;

    public boolean _enabled;
    public boolean _isDeltaAggregation;
    public boolean _isDeltaEnable;
    public boolean _skipLicenseData;
    public boolean _isEntityExisting;
    public boolean _validLicence;
    public String _aggrDate;
    public String _aggrTime;
    public String _prodPasswordValue;
    public boolean _isCUASetEmpty;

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

    private static String ROLE_OBJECT = "role";
    private static String PROFILE_OBJECT = "profile";
    private static String DEPRECATED_GROUP_OBJECT = "group";

    List<String> licenseList  = new ArrayList<String>();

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

    private static final String DCPFM_SUBSTITUTE_FOR_SPACE = "*";
    private static final String DCPFM_DISPLAY_VALUE_FOR_SPACE = "1.234.567,89";

    /**
     * property for allowing user to enter various role attributes for provisioning
     */
    private Map<String, List<String>> supportedProvisioningAttrMap;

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
    /**
     * Flag which indicates whether authentication is required
     */
    public boolean _isAuthReq = false;
    /**
    * Authentication user
    */
    public String _authUser = null;
    /**
    * Authentication password
    */
   public String _authPasswd = null;
    
    /**
     * SAP User, Role and Composite Profile Attributes/Fields Description Value
     */
    public String _descriptionLanguage = null;
    
    /** Represents provider instance.**/
    protected static SAPJCODestinationProvider _provider = null;
    
    /**
     * Object type associated with the operation
     */
    private ObjectType _currentObjectType = ObjectType.UNKNOWN;
    /**
     * Operation type associated with the operation
     */
    OperationTypes _operationType = OperationTypes.UNKNOWN;
    private ISAPDirectExceptionHandlerService.ExceptionOperationTypes _currOpType = ISAPDirectExceptionHandlerService.ExceptionOperationTypes.UNKNOWN;
    
    /**
     * Configuration flags are read from the application once, here, so later attribute changes do
     * not reach an existing instance.
     */
    public SAPInternalConnector(Application app)
    {
        super(app);
        _partition = null;
        _enabled = false;
        _validLicence = true;
        _isCUASetEmpty = false;          
        retryInterval = 3L;
        // init retryCount with 3
        retryCount = 3;
        // Retry counting starts at 1, not 0.
        currentRetryCount = 1;
        queryInClauseRange = 64;
        charLimitToSplitAuthObjects = 10000;
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        serverTimeFormatter = new SimpleDateFormat("HH:mm:ss");
        df = new SimpleDateFormat(licenseDateFormatString);
        licenseDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        dateFormatterTS = new SimpleDateFormat("yyyyMMddHHmmss");
        // Attributes supported for provisioning
        supportedProvisioningAttrMap = new HashMap<String, List<String>>();
        // Only the keys are filled here; every value starts as null.
        supportedProvisioningAttrMap.put("PARAMETER1",  null);
        supportedProvisioningAttrMap.put("ADDCOMREM",  null);
        supportedProvisioningAttrMap.put("ADDFAX",  null);
        supportedProvisioningAttrMap.put("ADDPAG",  null);
        supportedProvisioningAttrMap.put("ADDPRT",  null);
        supportedProvisioningAttrMap.put("ADDRFC",  null);
        supportedProvisioningAttrMap.put("ADDRML",  null);
        supportedProvisioningAttrMap.put("ADDSMTP",  null);
        supportedProvisioningAttrMap.put("ADDSSF",  null);
        supportedProvisioningAttrMap.put("ADDTEL",  null);
        supportedProvisioningAttrMap.put("ADDTLX",  null);
        supportedProvisioningAttrMap.put("ADDTTX",  null);
        supportedProvisioningAttrMap.put("ADDURI",  null);
        supportedProvisioningAttrMap.put("ADDX400",  null);
        initialiazeConfigAttr();
        // Set  _isAuthReq flag to false
        _isAuthReq = false;
        
        _authUser = null;
        _authPasswd = null;
        // Determine if system is CUA
        _isCUASystem = getBooleanAttribute("IsCUASystem");
        // Determine the description language
        _descriptionLanguage = getStringAttribute("descriptionLanguage");
        // Initially set the _isEntityExisting flag to true
        _isEntityExisting = true;
        // Determine the special behavior related to license 
        _skipLicenseData = getBooleanAttribute("skipLicenseData");

        // Initialize delta aggregation false by default
        _isDeltaAggregation = false;
        _skipInactiveRoles = getBooleanAttribute("skipInactiveRoles");
        _licenseMap = new HashMap<String, String>();
        this.sapDirectExceptionHandlerService = new SAPDirectExceptionHandlerService();
        skipWhenSAPOnCloud = getBooleanAttribute("skipWhenSAPOnCloud");
    }

    /**
     * Returns the shared destination provider, creating it on first use.
     *
     * @return SAPJCODestinationProvider the destination provider
     * @throws ConnectorException if the provider cannot be created
     */
    public SAPJCODestinationProvider getProvider() throws ConnectorException
    {
        if(log.isDebugEnabled())
        {
            log.debug("Entering SAPInternalConnector.SAPJCODestinationProvider.getProvider() with thread ID --" + Thread.currentThread().getId());
        }
        // The provider is static, so it is created once and shared by every instance of this
        // class.
        if(_provider == null)
        {
            try
            {
                _provider = SAPJCODestinationProvider.getInstance();
            }
            catch(ExceptionInInitializerError ex)
            {
                throw new ConnectorException(ex);
            }
            catch(Throwable t)
            {
                throw new ConnectorException(t);
            }
        }
        if(log.isDebugEnabled())
        {
            log.debug("Exiting SAPInternalConnector.SAPJCODestinationProvider.getProvider() with thread ID --" + Thread.currentThread().getId());
        }
        return _provider;
    }

    /**
     * Get the connector type
     *
     * @return String connector type
     */
    public String getConnectorType()
    {
        // Callers must use the SAPConnector for this query; this class always throws.
        throw new UnsupportedOperationException("getConnectorType should be called on the SAPConnector");
    }

    /**
     * Returns the list of Schemas that should be defined for this
     * connector.
     *
     * @return List<Schema> list of default schemas
     */
    public List<Schema> getDefaultSchemas()
    {
        throw new UnsupportedOperationException("getDEfaultSchemas should be called on the SAPConnector");
    }

    /**
     * Returns the list of AttributeDefinitions that should be defined for all
     * schemas for this connector.
     *
     * @return List<AttributeDefinition> list of default attribute definitions
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes()
    {
        throw new UnsupportedOperationException("getDefaultAttributes should be called from the SAPConnector");
    }

    /**
     * Returns the list of Features supported by this connector.
     *
     * @return List<Feature> List of Features supported by this connector.
     */
    public List<Application.Feature> getSupportedFeatures()
    {
        throw new UnsupportedOperationException("getSupportedFeatures should be called from the SAPConnector");
    }

    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws SchemaNotDefinedException,ObjectNotFoundException,ConnectionFailedException,ConnectorException
    {
        ResourceObject ro = null;
        Schema schema = null;
        // getSchema runs outside the try, so its exceptions reach the caller without going through
        // the exception handler.
        schema = getSchema(objectType);        
        JCoDestination destination = null;
        ResourceObject resourceObject = null;
        
        // State shared with the object builders.
        Map<String, Object> state = new HashMap<String, Object>();
        
        try
        {
            initObjectType(schema);
            destination = connect();
            getServerDateTime(destination);

            // Active licenses are loaded only when the schema defines a contractual user type
            // attribute.
            if(schema.getAttributeDefinition("Contractual User Type ID") != null) {
                populateActiveLicenses(destination);
            }
            if(isAccount(schema))
            {
                // The identity is upper-cased before both the existence check and the build, and
                // the upper-cased value is also what the exception handler receives.
                identity = identity.toUpperCase();
                // SAP table stores all users identity in upper case. FirstName and LastName are case sensitive.Rest of all are in upper case.
                userExistanceCheck(destination, identity);
                resourceObject = buildAccountObject(destination, schema, identity, state, options);
            }
            else if(objectType.equals(ROLE_OBJECT) || objectType.equals(DEPRECATED_GROUP_OBJECT))
            {
                roleExistanceCheck(destination,identity);
                resourceObject = buildGroupObject(destination, schema, identity, getBooleanAttribute("separateIndirectPermissions"), state);
            }
            else if(objectType.equals(PROFILE_OBJECT))
            {
                profileExistanceCheck(destination, identity);
                resourceObject = buildGroupObject(destination, schema, identity, getBooleanAttribute("separateIndirectPermissions"), state);
            }

        } catch (ObjectNotFoundException onfe) {
            throw onfe;
        } catch (Exception e) {
            // If the handler returns without throwing, null is returned. Null is also returned
            // when the object type matches none of the branches above.
            sapDirectExceptionHandlerService.handleException(e, identity, ISAPDirectExceptionHandlerService.ExceptionOperationTypes.GETOBJECT);
        }
        ro = resourceObject;

        return ro;
    }

    /**
     * This method checks whether a single or composite profile exists in SAP System.
     * @param destination
     * @param identity
     * @throws ConnectorException 
     * @throws ObjectNotFoundException - if the profile is not found
     */
    private void profileExistanceCheck(JCoDestination destination, String identity) throws ConnectorException, ObjectNotFoundException
    {
        List <String> fields = new ArrayList<String>();
        List<String> conditions = new ArrayList<String>();

        // In a CUA system only the second token of the identity is looked up. An identity with a
        // single token is used as is.
        if(_isCUASystem)
        {
            List<String> list = splitIdIntoTokens(identity);
            if(!Util.isEmpty(list) && list.size()>1){
                identity = list.get(1);
            }
        }

        // Query the single profile table first, then the composite profile table
        String COMPOSITE_PROFILE_TABLE = "UST10C";
        String SINGLE_PROFILE_TABLE = "UST10S";
        fields.add("PROFN");
        // Quotes are doubled so the identity stays inside the literal
        conditions.add("PROFN = '" + String.valueOf(identity).replace("'", "''") + "'");
        if(log.isDebugEnabled()){
            log.debug("Executing RFC_READ_TABLE call to " + SINGLE_PROFILE_TABLE + " table");
        }
        List<String> resultObjectList = querySAPTable(destination, SINGLE_PROFILE_TABLE, conditions, fields, "DATA", "#");

        // ObjectNotFoundException is thrown only when the profile is missing from both tables.
        if(Util.isEmpty(resultObjectList))
        {
            if(log.isDebugEnabled()){
                log.debug("Executing RFC_READ_TABLE call to " + COMPOSITE_PROFILE_TABLE + " table");
            }
            resultObjectList = querySAPTable(destination, COMPOSITE_PROFILE_TABLE, conditions, fields, "DATA", "#");
            if(Util.isEmpty(resultObjectList))
            {
                throw new ObjectNotFoundException("Object Not Found " + identity);
            }
        }

    }
    /**
     * This method check does a role exists in SAP System.
     * @param destination
     * @param identity
     * @throws ConnectorException 
     * @throws ObjectNotFoundException - if the role is not found
     */
    private void roleExistanceCheck(JCoDestination destination, String identity) throws ConnectorException, ObjectNotFoundException
    {
        List <String> fields = new ArrayList<String>();
        List<String> conditions = new ArrayList<String>();

        // Role definitions table
        String AGR_DEFINE_TABLE = "AGR_DEFINE";
        
        // In a CUA system only the second token of the identity is looked up. An identity with a
        // single token is used as is.
        if(_isCUASystem)
        {
            List<String> list = splitIdIntoTokens(identity);
            if(!Util.isEmpty(list) && list.size()>1)
            {
                identity = list.get(1);
            }
        }
        fields.add("AGR_NAME");
        // Quotes are doubled so the identity stays inside the literal
        conditions.add("AGR_NAME = '" + String.valueOf(identity).replace("'", "''") + "'");
        if(log.isDebugEnabled()){
            log.debug("Executing RFC_READ_TABLE call to " + AGR_DEFINE_TABLE + " table");
        }
        // An empty result means the role does not exist, and the caller gets
        // ObjectNotFoundException.
        List<String> resultObjectList = querySAPTable(destination, AGR_DEFINE_TABLE, conditions, fields, "DATA", "#");

        if(Util.isEmpty(resultObjectList))
        {
            throw new ObjectNotFoundException("Object Not Found " + identity);
        }
    }

    /**
     *
     * This method initialize the specific object type out of Account, Role or Profile
     * @param objectType
     * @throws ConnectorException 
     */
    private void initObjectType(Schema objectType) throws ConnectorException
    {
        // A null schema throws. A schema whose type matches none of the cases leaves
        // _currentObjectType at its previous value.
        if(objectType != null)
        {
            if(objectType.getObjectType().equals("account"))
            {
                _currentObjectType = ObjectType.ACCOUNT;
            }
            else if(objectType.getObjectType().equals(ROLE_OBJECT) || objectType.getObjectType().equals(DEPRECATED_GROUP_OBJECT))
            {
                _currentObjectType = ObjectType.ROLE;
            }
            else if(objectType.getObjectType().equals(PROFILE_OBJECT))
            {
                _currentObjectType = ObjectType.PROFILE;
            }
        } else {
            throw new ConnectorException("Invalid objectType " + objectType);
        }
    }

    /**
     *  This method iterates across all the Accounts,Role or Profile
     *  @param objectType The object type Account, Group
     *  @param filter The filter to be applied in the objects fetched
     *  @param options The set of options
     *
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,Map<String, Object> options)  throws ConnectorException
    {
        SAPJCOIterator iter = null;
        log.debug("Starting aggregation in connector.");
        Schema schema = getSchema(objectType);
        // This call runs outside the try, so a null schema's ConnectorException reaches the caller
        // directly instead of through the exception handler.
        initObjectType(schema);
        _operationType = OperationTypes.ITERATEOBJECT;
        try
        {
            initObjectType(schema);

            // When options is empty, _partition, _enabled and _isDeltaAggregation keep the values
            // left by an earlier call.
            if(!Util.isEmpty(options))
            {
                _partition  = (Partition)options.get("partition");

                // partitionMode is read only when a partition is supplied. Otherwise _enabled
                // keeps its previous value.
                if(_partition != null)
                {
                    _enabled  = Util.otob(getSchemaConfig(schema, "partitionMode", isAccount(schema)));
                }
                _isDeltaAggregation = Util.otob(options.get("deltaAggregation"));
                log.debug(" Delta aggregation  "+_isDeltaAggregation);	
                log.debug(" partition   "+_enabled);

                // This exception is thrown inside the try, so it is passed to the exception
                // handler as an ITERATE failure.
                if(_enabled && _isDeltaAggregation)
                {
                    throw new ConnectorException("Delta aggregation and Partition cannot be enabled at same time ");
                }
                
            }

            // Any schema that is not an account is iterated as a group, whether it is a role or a
            // profile.
            if(isAccount(schema))
            {
                iter = (SAPJCOIterator) new SAPJCOAccountIterator(schema);
            }
            else
            {
                iter = (SAPJCOIterator) new SAPJCOGroupIterator(schema);
            }
            iter.init();
        } catch (Exception e) {
            sapDirectExceptionHandlerService.handleException(e, null, ISAPDirectExceptionHandlerService.ExceptionOperationTypes.ITERATE);
        }

        // If the handler returns without throwing, this may return null or an iterator whose init
        // failed.
        return (CloseableIterator<ResourceObject>) iter;
    }
    
    /**
     * Returns the character limit used to split authorization object values.
     * @return the configured limit, or 10000 when the configured value is not positive.
     */
    public int getCharLimitToSplitAuthObjects() 
    {
        // The attribute is read on every call. When it is absent, the last stored value is
        // returned, which is 10000 from the constructor.
        String charSize = this.getStringAttribute("charLimitToSplitAuthObjectValues");
        if(Util.isNotNullOrEmpty(charSize)) {
            this.charLimitToSplitAuthObjects = Util.otoi(charSize);
            if(this.charLimitToSplitAuthObjects <= 0 )
            {
                this.charLimitToSplitAuthObjects = 10000;
            }
            
        }
        return this.charLimitToSplitAuthObjects;
    }

    /**
     * Populate the active contractual user types (licenses).
     * @param destination - JCoDestination
     * @throws ConnectorException 
     */
    private void populateActiveLicenses(JCoDestination destination) throws ConnectorException
    {
        List<String> conditionList = new ArrayList<String>(1);
        List<String> fieldList     = new ArrayList<String>(1);
        
        conditionList.add("ACTIVE = 'X'");
        fieldList.add("USERTYP");
        
        try {
            List<String> licenseTypes =  querySAPTable(destination, "TUTYPA", conditionList, fieldList ,"DATA");
            // License descriptions are fetched only when at least one active user type is found.
            if (!Util.isEmpty(licenseTypes)) 
            {
                getLicenseDescription(destination, licenseTypes);
            } 
            if(log.isDebugEnabled()){
                log.debug("Active license type list :" + licenseTypes);
            }
        } catch (ConnectorException e) {
            // An exception without an error code is rethrown.
            if(Util.isEmpty(e.getErrorCode())) 
            {
                throw e;
            }
            // For error code 126, the service user is logged and descriptions are still loaded
            // with a null type list. Any other non-empty error code ends the method without
            // rethrowing.
            if(e.getErrorCode().equals(String.valueOf(126))) 
            {
                Schema schema =  getSchema("account");
                String user =  (String) getRequiredSchemaConfig(schema, "user");
                if(log.isWarnEnabled())
                {
                    log.warn("Service user does not have acccess to TUTYPA table. User:"+user);
                }    
                getLicenseDescription(destination,null);
            }    
        }    
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {

        String objecttype = partition.getObjectType() ;
        if( Util.isNullOrEmpty(objecttype))
            objecttype = "account";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("partition", partition);

        // The partition travels to the iterator in the options map under the key "partition".
        return iterateObjects(objecttype, null, map);
    }

    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
                                                 Map<String,Object> options)
            throws ConnectorException {

        if(log.isDebugEnabled()) {
            log.debug("Inside getIterator Partition");
        }

        List<Partition> partitions = new ArrayList<Partition>();;
        Schema   s = getSchema(objectType);
        boolean partition = Util.otob(getSchemaConfig(s, "partitionMode", isAccount(s)));
        if ( partition ) {
            List<String> statements = Util.asList( getSchemaConfig(s, "partitionStatements", isAccount(s)) );
            if ( Util.size( statements ) > 0 ) {
                statements = filterNullStatements(statements);

                // every configured statement may have been null
                if ( Util.size( statements ) > 0 ){
                    for(int i = 0; i < statements.size(); i++) {
                        String statement = statements.get(i);
                        Partition p = new Partition();
                        p.setName( getPartitionName( objectType, i, statements.size(), statement ) );
                        p.setAttribute( "partitionStatement", statement );
                        p.setObjectType(objectType);
                        partitions.add(p);
                    }
                }
            } else {
                // This is raised only when the configured list is empty. A list holding only null
                // entries reaches the null return instead.
                throw new ConnectorException("Partitioning was " +
                        "enabled on the application, but there are no configured statements.");
            }
        }

        // Callers get null, not an empty list, when partitioning is off or every statement was
        // null.
        return ( partitions.size() > 0 ) ? partitions : null;
    }


    /**
     * This method sets Low and High values in selection parameter of BAPI_USER_GETLIST
     */
    public void setLimitsToBapiUserGetList(JCoFunction function, Schema schema) throws ConnectorException {

        try {
            if (_partition == null) {
                throw new ConnectorException("Partitioning was enabled on the application, "
                        + "but there are no configured statements.");
            }
            if(log.isDebugEnabled()) {
                log.debug("Partition is " + _partition);
            }

            String query = (String) _partition.getAttribute("partitionStatement");
            if(log.isDebugEnabled()) {
                log.debug("Partition statement is " + query);
            }

            if (Util.isNotNullOrEmpty(query)) {
                // When validatePartition returns false, no selection row is added and no error is
                // raised.
                if (validatePartition(query)) {
                    JCoFieldIterator iterator = null;
                    String firstVal = null;
                    String lastVal = null;
                    int len = query.trim().length();
                    // The upper bound is the last character of the statement raised by one code
                    // point. Because BT is an inclusive range, names that extend the upper prefix
                    // still fall inside it. For "A-C", LOW is "A" and HIGH is "D", so "CZZZ" is
                    // included. For "AA-CZ", LOW is "AA" and HIGH is "C[".
                    char lastChar = (char) (query.charAt(len - 1) + 1);
                    String ch = String.valueOf(lastChar);
                    // Everything before the first '-' is the lower bound. A statement without '-'
                    // makes indexOf return -1, and substring then throws, which is wrapped below.
                    firstVal = query.substring(0, query.indexOf('-')).trim();
                    lastVal = query.substring(query.indexOf('-') + 1,
                            len - 1).trim()
                            + ch;
                    if(log.isDebugEnabled()) {
                        log.debug("first val is " + firstVal + " lastVal is " + lastVal);
                    }

                    JCoTable table = getTable(function, "SELECTION_EXP");
                    if (table != null) {
                        // appendRow makes the new row current, so the field iterator below writes
                        // into that row only.
                        table.appendRow();
                        iterator = table.getFieldIterator();
                    }


                    if (iterator != null) {
                        while (iterator.hasNextField()) {
                            JCoField field = iterator.nextField();
                            // The row selects USERNAME BT LOW..HIGH. Field names are matched
                            // without regard to case.
                            if (field.getName().equalsIgnoreCase("PARAMETER")) {
                                field.setValue("USERNAME");
                            }
                            if (field.getName().equalsIgnoreCase("OPTION")) {
                                field.setValue("BT");
                            }
                            if (field.getName().equalsIgnoreCase("LOW")) {
                                field.setValue(firstVal);
                            }
                            if (field.getName().equalsIgnoreCase("HIGH")) {
                                field.setValue(lastVal);
                            }
                        }
                    }
                }
            } else {
                throw new ConnectorException("A partition configured during iteration, "
                        + "but the partition did not contain a statement to execute.");
            }
        } catch (Exception e) {
            // Every failure is wrapped again, including the ConnectorExceptions thrown above.
            throw new ConnectorException(e);
        }

    }

    private String getPartitionName(String objectType, int i, int n, String statement) {

        // For index 0 of 3 statements, this reads "... partition 1 of 3. Statement = ...".
        String name = Util.capitalize(objectType) + " partition " + (i + 1) + " of " + n + ". Statement = " + statement;

        return name;
    }

    private List<String> filterNullStatements(List<String> statements) {

        List<String> filteredList = new ArrayList<String>();

        if (!Util.isEmpty(statements)) {
            for (String string : statements) {
                if (Util.isNothing(string)) {
                    log.warn("Found null partition statement in JDBC configuration for app '" + getApplication().getName()
                            + "' skipping invalid parition...");
                } else {
                    filteredList.add(string);
                }
            }
        }

        return filteredList;
    }

    /**
     * Test configuration establishes a connection with the target
     * application using the credentials of the application definition.
     * <p/>
     * We execute a ping command against the destination which will
     * report any errors on failure.
     *
     * @throws ConnectionFailedException
     * @throws ConnectorException
     */
    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        try {
            LoggerUtil.setApplication(getApplication().getName());
            LoggerUtil.setAppType(getApplication().getType());
            LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
            // This clears credentials left by an earlier authenticate before connecting.
            _isAuthReq = false;
            _authUser = null;
            _authPasswd = null;
            JCoDestination dest = connect();
            if (dest == null) {
                throw new ConnectorException(new Message("error_message_sap_destination_get_failed"));
            }
            dest.ping();
        } catch (JCoException e) {
            throw new ConnectionFailedException("Problem connecting to SAP.", e);
        } catch (Exception e) {
            sapDirectExceptionHandlerService.handleException(e, null,
                    ISAPDirectExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION);
        }
    }

    /**
     * Authenticates the given user against the target system with the
     * given credentials. When SAP reports an authorization failure for a
     * user whose initial password still has to be changed, an
     * ExpiredPasswordException carrying the account is thrown.
     *
     * @param userName
     * @param password
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     * @throws AuthenticationFailedException
     * @throws ExpiredPasswordException
     */
    @Override
    public ResourceObject authenticate(String userName, String password) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        try {

            if (log.isInfoEnabled())
                log.info("Inside authenticate  for user " + userName);

            if (_object != null) {
                _object = null;
            }

            JCoDestination desti = null;
            _isAuthReq = true;

            if (!Util.isNotNullOrEmpty(userName) || !Util.isNotNullOrEmpty(password)) {
                throw new AuthenticationFailedException("Username and password is required");
            }

            if (log.isDebugEnabled())
                log.debug("userName " + userName);

            // The upper-cased name is the one used for the USR02 lookup and carried by
            // ExpiredPasswordException.
            _authUser = userName.toUpperCase();
            _authPasswd = password;
            try {
                connectForAuth();
            } catch (ConnectorException ce) {
                boolean changePasswordScenario = false;
                // This is rethrown unchanged so an expired password is not reported as a wrong
                // password.
                if (ce instanceof ExpiredPasswordException) {
                    throw ce;
                } else {
                    String msg = ce.getMessage();
                    // Only this message leads to the new-user check. Any other connection failure
                    // is a plain authentication failure.
                    if (Util.isNotNullOrEmpty(msg) && msg.contains("Authorization failed."))
                        changePasswordScenario = true;
                }

                if (changePasswordScenario) {

                    Application app = getApplication();
                    Attributes attrs = app.getAttributes();
                    Properties properties = getProperties(attrs);
                    // This reconnects with the application's own configured properties, because
                    // the user's credentials were just rejected.
                    getProvider().setApplicationAttributes(app, properties);
                    desti = getProvider().connectByDestinationProvider(app.getName(), true);
                    // A rejected user that still counts as new is reported as expired, together
                    // with its account object.
                    if (newUser(desti, _authUser)) {
                        _object = getObject("account", _authUser, null);
                        throw new ExpiredPasswordException(_authUser, _object);
                    } else {
                        throw new AuthenticationFailedException("Username or password is not correct.");
                    }
                } else {
                    throw new AuthenticationFailedException("Username or password is not correct.");
                }
            }
        } catch (ObjectNotFoundException obe) {
            throw obe;
        } catch (ExpiredPasswordException epe) {
            // Re-attaches the account. If the exception came straight from connectForAuth, _object
            // may still be null here.
            epe.setResourceObject(_object);
            throw epe;
        } catch (AuthenticationFailedException afe) {
            throw afe;
        } catch (ConnectorException ce) {
            throw new ConnectorException(ce);
        } catch (Exception e) {
            throw new ConnectorException(e);

        } finally {
            // Reset on every exit, success or failure.
            _isAuthReq = false;
        }

        return _object;
    }

    /**
     * A user counts as new when it never logged on (LTIME 000000) and its
     * password state in USR02 is 1, 2 or 3.
     */
    public boolean newUser(JCoDestination dest, String userName) throws ConnectorException {

        boolean userCreated = false;
        List<String> conditions = new ArrayList<String>();
        // quotes are doubled so the name stays inside the literal
        conditions.add("BNAME = '" + String.valueOf(userName).replace("'", "''") + "'");
        List<String> fields = new ArrayList<String>();
        fields.add("LTIME");
        fields.add("PWDSTATE");

        String field_separator = ",";
        List<String> userList = null;

        if (log.isDebugEnabled())
            log.debug("Executing RFC_READ_TABLE call to USR02 table");
        // Rows come back as "LTIME,PWDSTATE" because of the field order and separator given here.
        userList = querySAPTable(dest, "USR02", conditions, fields, "DATA", field_separator);

        if (!Util.isEmpty(userList)) {
            Iterator iterator = userList.iterator();
            while (iterator.hasNext()) {
                String user_name = (String) iterator.next();

                if (Util.isNotNullOrEmpty(user_name)) {
                    // For a row "000000,1", ltime is "000000" and pwdstate is "1", so the user
                    // counts as new. A row without a comma makes substring throw.
                    String ltime = user_name.substring(0, user_name.indexOf(","));
                    String pwdstate = user_name.substring(user_name.indexOf(",") + 1, user_name.length());
                    pwdstate = pwdstate.trim();
                    // A single matching row is enough. Later rows cannot reset the flag.
                    if (ltime.equalsIgnoreCase("000000") && (pwdstate.equals(new String("1")) || pwdstate.equals(new String("2")) || pwdstate.equals(new String("3")))) {
                        userCreated = true;
                    }

                }
            }
        }

        return userCreated;
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {

        Attributes attr = new Attributes();
        // Reset per plan so a previous plan's self-service state is not reused.
        _selfService = false;
        ProvisioningResult finalResult = new ProvisioningResult();
        finalResult.setStatus(ProvisioningResult.STATUS_COMMITTED);

        if (log.isDebugEnabled())
            log.debug("Provisioning started.");

        if (null != plan) {
            try {

                String prodPwdvalue = null;
                // This falls back to "X" when the attribute is not set.
                _prodPasswordValue = (prodPwdvalue = getStringAttribute("productivePasswordValue")) != null ? prodPwdvalue : "X";

                if (log.isDebugEnabled()) {
                    log.debug("Provisioning plan: ");
                    log.debug(getLoggingPlan(plan).toXml());
                }

                List<Identity> requesters = plan.getRequesters();
                String nativeIdentity = plan.getNativeIdentity();
                if (Util.isNotNullOrEmpty(nativeIdentity)) {
                    // Self-service means the plan's native identity equals the name of one of its
                    // requesters.
                    Iterator it = Util.iterate(requesters).iterator();
                    while (it.hasNext()) {
                        Identity reqtr = (Identity) it.next();
                        if (null != reqtr) {
                            if (nativeIdentity.equals(reqtr.getName())) {
                                _selfService = true;
                                break;
                            }

                        }

                    }

                    // The "requester" plan argument is consulted only when the plan lists no
                    // requesters.
                    if (Util.isEmpty(requesters)) {
                        attr = plan.getArguments();
                        if (!Util.isEmpty(attr)) {
                            String requesterName = attr.getString("requester");
                            if (Util.isNotNullOrEmpty(requesterName)) {
                                if (nativeIdentity.equals(requesterName)) {
                                    _selfService = true;
                                }
                            }
                        }
                    }

                }

                List<AbstractRequest> allRequests = plan.getAllRequests();
                if (Util.size(allRequests) > 0) {
                    ProvisioningResult result = null;
                    AbstractRequest acctReq;
                    for (Iterator<AbstractRequest> reqI = allRequests.iterator(); reqI.hasNext(); ) {
                        acctReq = reqI.next();

                        try {
                            // Each request gets its own result, so one failing request does not
                            // stop the others.
                            result = new ProvisioningResult();
                            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                            handleObjectRequest(acctReq);
                        } catch (Exception rfce) {

                            result.setStatus(ProvisioningResult.STATUS_FAILED);

                            if (log.isErrorEnabled())
                                log.error("\nException occured in handling Object Request. ", rfce);
                            shouldRetry(rfce, null, result);
                            if (log.isErrorEnabled())
                                log.error("Set status retry");

                            result.addError(rfce.getMessage());
                            // Warnings and errors already on the request's result are copied,
                            // because setResult below replaces that result.
                            ProvisioningResult sapAcctResult = acctReq.getResult();

                            if (sapAcctResult != null) {
                                if (!Util.isEmpty(sapAcctResult.getWarnings())) {
                                    for (Message m : sapAcctResult.getWarnings()) {
                                        result.addWarning(m.getMessage());
                                    }
                                }
                                if (!Util.isEmpty(sapAcctResult.getErrors())) {
                                    for (Message m : sapAcctResult.getErrors()) {
                                        result.addError(m.getMessage());
                                    }
                                }
                            }
                            acctReq.setResult(result);
                            continue;
                        }
                        // Warnings are kept for the same reason on the success path.
                        ProvisioningResult sapAcctResult = acctReq.getResult();
                        if (sapAcctResult != null && !Util.isEmpty(sapAcctResult.getWarnings())) {
                            for (Message warnMsg : sapAcctResult.getWarnings()) {
                                result.addWarning(warnMsg.getMessage());
                            }
                        }

                        // Deleted objects are not read back. Every other committed request returns
                        // the object as it now stands.
                        if (result.getStatus().equals(ProvisioningResult.STATUS_COMMITTED) && !acctReq.getOp().equals(ObjectOperation.Delete)) {
                            String objectType = Connector.TYPE_ACCOUNT;
                            if (acctReq.isGroupRequest()) {
                                objectType = Connector.TYPE_GROUP;
                            }
                            // A failure here is outside the per-request try. It reaches the outer
                            // catch and aborts the remaining requests.
                            result.setObject(getObject(objectType, acctReq.getNativeIdentity(), null));
                        }
                        acctReq.setResult(result);

                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug("Final Provisioning plan: ");
                    log.debug(getLoggingPlan(plan).toXml());
                }

            } catch (Exception pex) {
                if (log.isErrorEnabled())
                    log.error("\nException occured in handling Object Request. ", pex);
                finalResult.addError(pex.getMessage());
                finalResult.setStatus(ProvisioningResult.STATUS_FAILED);
                throw new GeneralException(pex);
            }

        } else {
            throw new GeneralException("No plan found for requested operation");
        }

        if (log.isDebugEnabled())
            log.debug("Provisioning completed.");

        // This is always COMMITTED. Per-request outcomes are stored on each request's own result.
        return finalResult;
    }

    /**
     * Method to handle the given provisioning plan. This method, in turn, calls the
     * sub method to handle the given provisioning plan.
     *
     * @param objectReq - The object request (AccountRequest/RoleRequest) sent from
     *                  IDM.
     * @throws Exception - thrown when the operation fails
     */
    private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("handleObjectRequest");
        }

        if (null != objectReq) {

            // _isCUASystem is reread from the application attribute on every request. create
            // relies on it to choose between local and central assign functions and to decide when
            // the license is set.
            _isCUASystem = getBooleanAttribute("IsCUASystem");
            /* Get the ObjectOperation for the given request */
            ProvisioningPlan.ObjectOperation op = objectReq.getOp();
            /* Set the operation for logging */
            LoggerUtil.setOperation(op.toString());

            // A request counts as a group request if it is flagged as one or if its type is
            // "group". Such requests may only take operations other than Create, Modify and
            // Delete. This check sits outside the try, so its exception reaches the caller
            // directly and not through the exception handler service.
            if ((objectReq.isGroupRequest() || (Util.isNotNullOrEmpty(objectReq.getType())
                    && "group".equals(objectReq.getType())))
                    && (op.equals(ProvisioningPlan.ObjectOperation.Create) || op.equals(ProvisioningPlan.ObjectOperation.Modify) || op.equals(ProvisioningPlan.ObjectOperation.Delete))) {
                throw new ConnectorException(op.toString()
                        + " operation NOT supported for SAP Roles and/or Profiles");
            }

            try {
                switch (op) {
                    case Create:

                        _currOpType = ISAPDirectExceptionHandlerService.ExceptionOperationTypes.CREATE;

                        if (log.isDebugEnabled()) {
                            log.debug("Account Create Request");
                        }
                        create(objectReq);
                        break;

                    case Modify:
                        _currOpType = ISAPDirectExceptionHandlerService.ExceptionOperationTypes.MODIFY;
                        if (log.isDebugEnabled()) {
                            log.debug("Account Update Request");
                        }
                        modify(objectReq);
                        break;

                    case Delete:

                        _currOpType = ISAPDirectExceptionHandlerService.ExceptionOperationTypes.DELETE;

                        if (log.isDebugEnabled()) {
                            log.debug("Account Delete Request");
                        }
                        this.alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_DELETE", objectReq);
                        break;

                    case Disable:
                        _currOpType = ISAPDirectExceptionHandlerService.ExceptionOperationTypes.DISABLE;

                        if (log.isDebugEnabled()) {
                            log.debug("Account Disable Request");
                        }
                        this.alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_LOCK", objectReq);
                        // The lock runs before any attribute changes. With no attribute requests
                        // only the lock is done.
                        if (!Util.isEmpty(objectReq.getAttributeRequests())) {
                            if (log.isDebugEnabled()) {
                                log.debug("Account Update Request");
                            }
                            modify(objectReq);
                        }
                        break;

                    case Enable:
                        _currOpType = ISAPDirectExceptionHandlerService.ExceptionOperationTypes.ENABLE;

                        if (log.isDebugEnabled()) {
                            log.debug("Account Enable Request");
                        }
                        Boolean enableSelfService = getBooleanAttribute("enableSelfService");
                        // When enableSelfService is off and _selfService is set, Enable is refused
                        // before any unlock is attempted. Otherwise both paths unlock with
                        // BAPI_USER_UNLOCK and then apply any attribute requests.
                        if (enableSelfService) {
                            this.alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_UNLOCK", objectReq);
                        } else {
                            if (_selfService) {
                                throw new ConnectorException(new Message(
                                        "sap_self_service_enable_error", new Object[0]));
                            }
                            this.alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_UNLOCK", objectReq);
                        }
                        if (!Util.isEmpty(objectReq.getAttributeRequests())) {
                            if (log.isDebugEnabled()) {
                                log.debug("Account Update Request");
                            }
                            modify(objectReq);
                        }
                        break;

                    case Unlock:
                        _currOpType = ISAPDirectExceptionHandlerService.ExceptionOperationTypes.UNLOCK;

                        if (log.isDebugEnabled()) {
                            log.debug("Account Unlock Request");
                        }
                        // Unlock opens its own destination and passes it to unlockAccount. Delete,
                        // Disable and Enable pass only the identity and the request.
                        JCoDestination destination = connect();
                        unlockAccount(objectReq, destination);
                        if (!Util.isEmpty(objectReq.getAttributeRequests())) {
                            if (log.isDebugEnabled()) {
                                log.debug("Account Update Request");
                            }
                            modify(objectReq);
                        }
                        break;

                    default:
                        if (log.isDebugEnabled()) {
                            log.debug("Unknown operation");
                        }
                        throw new ConnectorException("Cannot determine operation");
                }
            } catch (Exception e) {
                // Any exception raised inside the switch goes to the exception handler service
                // with the native identity and the operation type. This includes the "Cannot
                // determine operation" one. Whether the caller sees it depends on that service. In
                // the default branch _currOpType still holds the value left by the previous
                // request, since only the cases assign it.
                sapDirectExceptionHandlerService.handleException(e, objectReq.getNativeIdentity(), _currOpType);

            }
        }
    }

    /**
     * Creates the account with BAPI_USER_CREATE1, filling its structures and tables
     * from the attribute requests, then assigns roles and profiles and, on a CUA
     * system, sets the license with BAPI_USER_CHANGE.
     *
     * @param accountReq the account req
     * @throws ObjectNotFoundException    the object not found exception
     * @throws ConnectionFailedException  the connection failed exception
     * @throws ConnectorException         the connector exception
     */
    public void create(ProvisioningPlan.AbstractRequest accountReq) throws ObjectNotFoundException, ConnectionFailedException,
            ConnectorException {

        JCoDestination destination = connect();
        JCoStructure importStructure;
        Iterator<String> listIterator;
        boolean setCUALicFromCreate = false;
        /*
         * Get the function for Account create
         */
        JCoFunction userData = getFunction(destination, "BAPI_USER_CREATE1");
        String userName = accountReq.getNativeIdentity();
        /* Truncate the user name to 12 characters */
        if (userName.length() > 12) {
            userName = userName.substring(0, 12);
        }
        // The truncated, upper-cased name is written back into the request, so BAPI_USER_CREATE1,
        // the assign functions, BAPI_USER_CHANGE and the exception handler all use the same
        // identity. For example, "jsmith_contractor" becomes "JSMITH_CONTR".
        accountReq.setNativeIdentity(userName.toUpperCase());

        userData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
        /* Get the List of provisioning attribute request */
        List<ProvisioningPlan.AttributeRequest> attrRequests = accountReq.getAttributeRequests();
        // With no attribute requests nothing is sent to SAP, and BAPI_USER_CREATE1 is never
        // executed.
        if (!Util.isEmpty(attrRequests)) {
            ListIterator<ProvisioningPlan.AttributeRequest> attrIterator = attrRequests.listIterator();
            /* Add the attribute specific to Logon data */
            importStructure = getImportStructure(userData, "LOGONDATA", false);
            /* Add attribute request to structure */
            buildStructureFromAttributes(importStructure, attrIterator);
            // Each structure gets a fresh iterator over the full request list, so every structure
            // sees all attribute requests however far the previous pass advanced.
            attrIterator = attrRequests.listIterator();
            /* Add the attribute specific to Password */
            importStructure = getImportStructure(userData, "PASSWORD", false);
            /* Add attribute request to structure */
            buildStructureFromAttributes(importStructure, attrIterator);
            attrIterator = attrRequests.listIterator();
            /* Add the attribute specific to Default */
            importStructure = getImportStructure(userData, "DEFAULTS", false);
            /* Add attribute request to structure */
            buildStructureFromAttributes(importStructure, attrIterator);
            attrIterator = attrRequests.listIterator();
            /* Add the attribute specific to Address */
            importStructure = getImportStructure(userData, "ADDRESS", false);
            /* Add attribute request to structure */
            buildStructureFromAttributes(importStructure, attrIterator);
            /* Company related attribute request */
            attrIterator = attrRequests.listIterator();
            importStructure = getImportStructure(userData, "COMPANY", false);
            buildStructureFromAttributes(importStructure, attrIterator);
            /* SNC associated attribute request */
            attrIterator = attrRequests.listIterator();
            importStructure = getImportStructure(userData, "SNC", false);
            buildStructureFromAttributes(importStructure, attrIterator);
            /* Reference user associated attribute request */
            attrIterator = attrRequests.listIterator();
            importStructure = getImportStructure(userData, "REF_USER", false);
            buildStructureFromAttributes(importStructure, attrIterator);
            /* User alias associated attribute */
            attrIterator = attrRequests.listIterator();
            importStructure = getImportStructure(userData, "ALIAS", false);
            buildStructureFromAttributes(importStructure, attrIterator);
            /* Set SELF_REGISTER when a request asks for it with value true */
            String selfRegisterData = getImportString(userData, "SELF_REGISTER", false);
            // SELF_REGISTER is set only when the function's import value is non-empty and a
            // request with the mapped display name has the value "true", ignoring case. The value
            // sent is _prodPasswordValue, not the request value. The first match ends the search.
            if (Util.isNotNullOrEmpty(selfRegisterData)) {
                attrIterator = attrRequests.listIterator();
                ProvisioningPlan.AttributeRequest attrReq = null;
                while (attrIterator.hasNext()) {
                    attrReq = attrIterator.next();
                    if (attrReq != null) {
                        String selfRegisterAttr = ATTRIBUTE_MAPPER.getDisplayName("SELF_REGISTER");
                        if (attrReq.getName().equals(selfRegisterAttr)) {
                            String selfRegisterAttrVal = attrReq.getValue().toString();
                            if (selfRegisterAttrVal.equalsIgnoreCase("true")) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Create user request with password productive mode with value "
                                            + _prodPasswordValue);
                                }
                                userData.getImportParameterList().setValue("SELF_REGISTER", _prodPasswordValue);
                                break;
                            }
                        }
                    }
                }
            }
            String attrName = null;
            attrIterator = attrRequests.listIterator();

            while (attrIterator.hasNext()) {
                ProvisioningPlan.AttributeRequest attr = attrIterator.next();
                // Request names are mapped back to internal keys here. The role and profile loop
                // below compares the raw request names instead.
                attrName = ATTRIBUTE_MAPPER.getKeyFromValue(attr.getName());
                /* To verify license and set license */
                if ("Contractual User Type ID".equals(attrName)) {
                    // licenseList is a field and is not cleared here, so any licenses found are
                    // appended to what it already holds.
                    if (!Util.isEmpty(checkLicenseExist(destination, attr, null))) {
                        licenseList.addAll(checkLicenseExist(destination, attr, null));
                    }
                    // On a non-CUA system _validLicence must already be true, or the create fails
                    // before any SAP call is made. UCLASS is then filled from the whole request
                    // list, not just this attribute.
                    if (_isCUASystem) {
                        /* On a CUA system the license is set after the user is created */
                        setCUALicFromCreate = true;
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("set license NON_CUA from create");
                        }
                        accountReq.getAttributeRequests("Contractual User Type ID");
                        if (!_validLicence) {
                            throw new ConnectorException("Provided license name is not active or valid one.");
                        } else {
                            importStructure = getImportStructure(userData, "UCLASS", false);
                            buildStructureFromAttributes(importStructure, attrRequests.listIterator());
                        }
                    }
                }
                // Only attributes named in supportedProvisioningAttrMap are written, each to the
                // create function's table of the same name. A String value gives one row and a
                // List gives one row per element. Any other value type is skipped.
                if (supportedProvisioningAttrMap.containsKey(attrName)) {

                    Object attrValObj = attr.getValue();
                    if (attrValObj != null) {
                        List<String> attrValList = new ArrayList<String>();
                        if (attrValObj instanceof String) {
                            attrValList.add((String) attrValObj);
                        } else if (attrValObj instanceof List<?>) {
                            attrValList.addAll((List<String>) attrValObj);
                        }
                        if (Util.size(attrValList) > 0) {
                            JCoTable table = getTable(userData, attrName);
                            listIterator = attrValList.iterator();
                            buildTableFromAttributes(table, attrName, listIterator);
                        }
                    }
                }
                attrName = null;
            }
            // GROUPS belongs to BAPI_USER_CREATE1 itself, so user groups travel with the create
            // call. Roles and profiles need their own assign functions.
            JCoTable groups = getTable(userData, "GROUPS");
            /*
             * Each account can have both roles and profiles, employ two function to
             * maintain both types.
             */
            JCoFunction profileData = getFunction(destination, "BAPI_USER_PROFILES_ASSIGN");
            profileData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable profileTbl = getTable(profileData, "PROFILES");
            JCoFunction roleData = getFunction(destination, "BAPI_USER_ACTGROUPS_ASSIGN");
            roleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable roleTbl = getTable(roleData, "ACTIVITYGROUPS");

            // Both central and local assign functions are prepared up front, but only the pair
            // matching _isCUASystem is executed.
            JCoFunction locProfData = getFunction(destination, "BAPI_USER_LOCPROFILES_ASSIGN");
            locProfData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable locProfTbl = getTable(locProfData, "PROFILES");
            JCoFunction locRoleData = getFunction(destination, "BAPI_USER_LOCACTGROUPS_ASSIGN");
            locRoleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable locRoleTbl = getTable(locRoleData, "ACTIVITYGROUPS");
            attrIterator = attrRequests.listIterator();
            JCoTable profilesOrRoles = null;
            while (attrIterator.hasNext()) {
                ProvisioningPlan.AttributeRequest attr = attrIterator.next();
                attrName = attr.getName();
                if ("User Groups".equalsIgnoreCase(attrName) || "Roles".equalsIgnoreCase(attrName)
                        || "Profiles".equalsIgnoreCase(attrName) || "LocalRoles".equalsIgnoreCase(attrName)
                        || "LocalProfiles".equalsIgnoreCase(attrName)) {
                    Object attrValObj = attr.getValue();
                    if (attrValObj != null) {
                        List<String> attrValList = new ArrayList<String>();
                        if (attrValObj instanceof String) {
                            attrValList.add((String) attrValObj);
                        } else if (attrValObj instanceof List<?>) {
                            attrValList.addAll((List<String>) attrValObj);
                        }
                        if (Util.size(attrValList) > 0) {
                            if ("User Groups".equalsIgnoreCase(attrName)) {
                                profilesOrRoles = groups;
                            } else if ("Roles".equalsIgnoreCase(attrName)) {
                                // Role values are replaced by the output of handleRoleDates before
                                // they reach the table, so the table gets the dated form.
                                List<String> requestedRoleWithDateValues = new ArrayList<String>();
                                requestedRoleWithDateValues = handleRoleDates(attr, attrValList);
                                attrValList.clear();
                                attrValList.addAll(requestedRoleWithDateValues);
                                if (_isCUASystem) {
                                    profilesOrRoles = locRoleTbl;
                                } else if (!_isCUASystem) {
                                    profilesOrRoles = roleTbl;
                                }
                            } else if ("Profiles".equalsIgnoreCase(attrName)) {
                                if (_isCUASystem) {
                                    profilesOrRoles = locProfTbl;
                                } else if (!_isCUASystem) {
                                    profilesOrRoles = profileTbl;
                                }
                            }
                            listIterator = attrValList.iterator();
                            buildTableFromAttributes(profilesOrRoles, attrName, listIterator);
                        }
                    }
                }
                attrName = null;
            }

            // The user must exist before roles, profiles or the license can be assigned to it, so
            // BAPI_USER_CREATE1 runs first. Each assign function runs only when its table got at
            // least one row. Only the local or the central pair runs, chosen by _isCUASystem.
            executeFunctionForTable(destination, userData, accountReq);
            if (!_isCUASystem) {
                if (roleTbl.getNumRows() >= 1) {
                    executeFunctionForTable(destination, roleData, accountReq);
                }
                if (profileTbl.getNumRows() >= 1) {
                    executeFunctionForTable(destination, profileData, accountReq);
                }
            }
            else if (_isCUASystem) {
                if (locRoleTbl.getNumRows() >= 1) {
                    executeFunctionForTable(destination, locRoleData, accountReq);
                }
                if (locProfTbl.getNumRows() >= 1) {
                    executeFunctionForTable(destination, locProfData, accountReq);
                }
                // On a CUA system the license is applied in a second call, BAPI_USER_CHANGE, after
                // the user, roles and profiles are in place. userData is reused for this call, so
                // the create function is no longer reachable from here.
                if (setCUALicFromCreate) {
                    userData = getFunction(destination, "BAPI_USER_CHANGE");
                    userData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity().toUpperCase());
                    /* Set the license on the created user */
                    accountReq.getAttributeRequest("Contractual User Type ID");
                    setLicenseData(licenseList, userData, ProvisioningPlan.ObjectOperation.Modify, destination, accountReq.getAttributeRequests("Contractual User Type ID").listIterator());
                    setUCLASSX(attrRequests, userData);
                    executeFunctionForTable(destination, userData, accountReq);
                }
            }
        }
    }

    /**
     * This method is used get role item whose is local to system.
     *
     * @param destination Connection with SAP system.
     * @param id UserName.
     * @return List of roles as SUBSYSTEM\ROLE\FROM_DAT\TO_DAT.
     * @throws ConnectorException the connector exception
     */
    private List<String> getCUARolesWithDates(JCoDestination destination, String id) throws ConnectorException {
        JCoFunction locRoleReadData = getFunction(destination, "BAPI_USER_LOCACTGROUPS_READ");
        locRoleReadData.getImportParameterList().setValue("USERNAME", id);
        // The read function must be executed before ACTIVITYGROUPS holds data. If the table is
        // empty, the result is an empty list.
        executeFunction(destination, locRoleReadData);
        JCoTable locRoles = getTable(locRoleReadData, "ACTIVITYGROUPS");
        String assignType = null;
        List<String> locRoleList = new ArrayList<String>();
        for (int c = 0, numRows = locRoles.getNumRows(); c < numRows; c++) {
            locRoles.setRow(c);
            // Only rows with an empty ORG_FLAG are kept. Each one is joined with single
            // backslashes: system "S1", role "R1", FROM_DAT f and TO_DAT t give "S1\R1\f\t".
            assignType = Util.getString(locRoles.getString("ORG_FLAG"));
            if (Util.isNullOrEmpty(assignType)) {
                String system = Util.getString(locRoles.getString("SUBSYSTEM"));
                String agr_name = Util.getString(locRoles.getString("AGR_NAME"));
                String validFrom = Util.getString(locRoles.getString("FROM_DAT"));
                String validTo = Util.getString(locRoles.getString("TO_DAT"));
                locRoleList.add(system + "\\" + agr_name + "\\" + validFrom + "\\" + validTo);
            }
        }
        return locRoleList;
    }

	private static JoinPoint.StaticPart ajc$tjp_32;

	/**
	 * modify operation. This is used to modify an existing account.
	 * 
	 * @param accountReq ProvisioningPlan accountRequest
	 * @exception throws ObjectNotFoundException, ConnectorException,
	 *            ConnectionFailedException
	 */
	@SuppressWarnings("unchecked")
	public void modify(ProvisioningPlan.AbstractRequest accountReq)
			throws ObjectNotFoundException, ConnectionFailedException, ConnectorException {

		JoinPoint jp = Factory.makeJP(ajc$tjp_32, this, this, accountReq);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

		JCoDestination destination = connect();
		JCoFunction userData;
		JCoFunction roleData;
		JCoFunction profileData;
		JCoFunction locRoleData;
		JCoFunction locProfileData;

		// List for storing the existing Roles and Profiles
		List userGroupList = null;
		List roleList = null;
		List profileList = null;
		List locRoleList = null;
		List locProfileList = null;
		List roleDetailList = null;
		List userLicenseList = null;

		JCoTable userGroups;
		JCoTable roles;
		JCoTable profiles;
		JCoTable locRoles;
		JCoTable locProfiles;

		boolean roleFound = false;
		boolean profileFound = false;
		boolean localRoleFound = false;
		boolean localProfileFound = false;
		boolean userGroupFound = false;

		ProvisioningResult result = new ProvisioningResult();
		List<Message> warnList = new ArrayList<Message>();
		Map roleType = new HashMap();
		roleType.put("Child Roles", null);
		roleType.put("Roles", null);
		// This map is read again below for "Child Roles", so the same instance must be the one
		// passed here. Its keys start out null.
		ResourceObject object = getObject("account", accountReq.getNativeIdentity().toUpperCase(), roleType);

		// Fetch data for User Groups, Profiles, Roles and Local Profiles
		userGroupList = object.getStringList("User Groups");
		userLicenseList = object.getStringList("Contractual User Type ID");
		// These entries are overwritten on every modify call. They hold the account's current
		// values, keyed by SAP table name. Later steps clear these lists after writing them to the
		// BAPI tables.
		supportedProvisioningAttrMap.put("PARAMETER1", object.getStringList("Parameters"));
		supportedProvisioningAttrMap.put("ADDCOMREM", object.getStringList("Remote Communication List"));
		supportedProvisioningAttrMap.put("ADDFAX", object.getStringList("Fax List"));
		supportedProvisioningAttrMap.put("ADDPAG", object.getStringList("Pager SMS List"));
		supportedProvisioningAttrMap.put("ADDPRT", object.getStringList("Printer List"));
		supportedProvisioningAttrMap.put("ADDRFC", object.getStringList("Remote Function Call List"));
		supportedProvisioningAttrMap.put("ADDRML", object.getStringList("Remote Mail List"));
		supportedProvisioningAttrMap.put("ADDSMTP", object.getStringList("E-Mail List"));
		supportedProvisioningAttrMap.put("ADDSSF", object.getStringList("Secure Store and Forward List"));
		supportedProvisioningAttrMap.put("ADDTEL", object.getStringList("Telephone List"));
		supportedProvisioningAttrMap.put("ADDTLX", object.getStringList("Telex List"));
		supportedProvisioningAttrMap.put("ADDTTX", object.getStringList("Teletex List"));
		supportedProvisioningAttrMap.put("ADDURI", object.getStringList("URL Homepage List"));
		supportedProvisioningAttrMap.put("ADDX400", object.getStringList("X.400 List"));
		if (_isCUASystem) {
			String id = accountReq.getNativeIdentity();
			// On CUA systems, local roles come with their dates and use the identity as given. The
			// account itself is read upper-cased.
			locRoleList = getCUARolesWithDates(destination, id);
			locProfileList = object.getStringList("Profiles");
		} else if (!_isCUASystem) {
			roleList = object.getStringList("Roles");
			roleDetailList = object.getStringList("Role Details");
			List childRoles = (List) roleType.get("Child Roles");
			if (!Util.isEmpty(childRoles) && !Util.isEmpty(roleList)) {
				// Child roles are dropped from roleList, which is later used for the duplicate
				// check when roles are removed.
				roleList.removeAll(childRoles);
			}
			profileList = object.getStringList("Profiles");
		}

		userData = getFunction(destination, "BAPI_USER_CHANGE");
		// BAPI_USER_CHANGE gets the user name upper-cased. The assign BAPIs below get it
		// unchanged.
		userData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity().toUpperCase());

		List attrRequests = accountReq.getAttributeRequests();

		// With no attribute requests, no BAPI is called and only warning handling remains.
		if (!Util.isEmpty(attrRequests)) {
			ListIterator attrIterator = attrRequests.listIterator();

			// Each pass consumes its iterator, so each structure gets a fresh one. Every data
			// structure is paired with its X structure, which marks the fields to change.
			JCoStructure logonData = getImportStructure(userData, "LOGONDATA", false);
			buildStructureFromAttributes(logonData, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure logonDataX = getImportStructure(userData, "LOGONDATAX", false);
			buildXStructureFromAttributes(logonDataX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure defaults = getImportStructure(userData, "DEFAULTS", false);
			buildStructureFromAttributes(defaults, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure defaultsX = getImportStructure(userData, "DEFAULTSX", false);
			buildXStructureFromAttributes(defaultsX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure addressData = getImportStructure(userData, "ADDRESS", false);
			buildStructureFromAttributes(addressData, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure addressDataX = getImportStructure(userData, "ADDRESSX", false);
			buildXStructureFromAttributes(addressDataX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure company = getImportStructure(userData, "COMPANY", false);
			buildStructureFromAttributes(company, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure companyX = getImportStructure(userData, "COMPANYX", false);
			buildXStructureFromAttributes(companyX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure snc = getImportStructure(userData, "SNC", false);
			buildStructureFromAttributes(snc, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure sncX = getImportStructure(userData, "SNCX", false);
			buildXStructureFromAttributes(sncX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure password = getImportStructure(userData, "PASSWORD", false);
			buildStructureFromAttributes(password, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure passwordX = getImportStructure(userData, "PASSWORDX", false);
			buildXStructureFromAttributes(passwordX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure refUser = getImportStructure(userData, "REF_USER", false);
			buildStructureFromAttributes(refUser, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure refUserX = getImportStructure(userData, "REF_USERX", false);
			buildXStructureFromAttributes(refUserX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure alias = getImportStructure(userData, "ALIAS", false);
			buildStructureFromAttributes(alias, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure aliasX = getImportStructure(userData, "ALIASX", false);
			buildXStructureFromAttributes(aliasX, attrIterator);

			// PasswordValue attribute value handling
			String prodPass = getImportString(userData, "PRODUCTIVE_PWD", false);
			boolean isUnlockOnChgPwd = getBooleanAttribute("unlockOnChangePassword");

			if (prodPass != null) {
				attrIterator = attrRequests.listIterator();
				ProvisioningPlan.AttributeRequest attrReq = null;
				boolean isPreExpire = false;
				boolean isProdPwd = false;
				boolean isChangePassword = false;

				while (attrIterator.hasNext()) {
					attrReq = (ProvisioningPlan.AttributeRequest) attrIterator.next();
					if (attrReq != null) {
						if (log.isDebugEnabled()) {
							log.debug("inside attribute request change password for user "
									+ accountReq.getNativeIdentity().toUpperCase());
						}

						String attrName = attrReq.getName();

						Attributes attrAgrument = attrReq.getArguments();

						if (attrName.equals(ATTRIBUTE_MAPPER.getDisplayName("BAPIPWD"))) {
							if (log.isDebugEnabled()) {
								log.debug("This is a Change password request");
							}
							isChangePassword = true;
							if ((attrAgrument != null) && attrAgrument.containsKey("preExpire")
									&& (attrAgrument.get("preExpire").toString().equalsIgnoreCase("true"))) {
								if (log.isDebugEnabled()) {
									log.debug("Change password request sent by admin ,preExpire found ");
								}
								isPreExpire = true;
							}
						} else if (attrName.equals(ATTRIBUTE_MAPPER.getDisplayName("SELF_REGISTER"))) {
							if (attrReq.getValue().toString().equalsIgnoreCase("true")) {
								if (log.isDebugEnabled()) {
									log.debug("Change password request with productive flag value as true");
								}
								isProdPwd = true;
							}
						}
					}
				}
				if (isChangePassword) {
					String appConfigProdPassword = getStringAttribute("productivePasswordValue");

					// A configured productivePasswordValue overrides preExpire. For example,
					// preExpire "true" with a configured value gives productive mode, not reset.
					if (!Util.isEmpty(appConfigProdPassword) && isPreExpire) {
						isProdPwd = true;
					}

					// Reset mode applies only when preExpire is true, no productive value is
					// configured and SELF_REGISTER is not "true". It sends PRODUCTIVE_PWD as "".
					if (isPreExpire && !isProdPwd) {
						if (log.isDebugEnabled()) {
							log.debug("Change password request of account " + accountReq.getNativeIdentity()
									+ " with reset mode");
						}
						userData.getImportParameterList().setValue("PRODUCTIVE_PWD", "");
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Change password request with productive mode with value " + _prodPasswordValue);
						}
						userData.getImportParameterList().setValue("PRODUCTIVE_PWD", _prodPasswordValue);
					}

					// The unlock runs here, before BAPI_USER_CHANGE is executed further down.
					if (isUnlockOnChgPwd) {
						unlockAccount(accountReq, destination);
					}
				}
			} else {
				// Unlock the account on a password change
				attrIterator = attrRequests.listIterator();
				ProvisioningPlan.AttributeRequest attrReq = null;
				String attrName;
				while (attrIterator.hasNext()) {
					attrReq = (ProvisioningPlan.AttributeRequest) attrIterator.next();
					if (attrReq != null) {
						attrName = attrReq.getName();
						if (attrName.equals(ATTRIBUTE_MAPPER.getDisplayName("BAPIPWD"))) {
							if (isUnlockOnChgPwd) {
								unlockAccount(accountReq, destination);
							}
							// Only the first password request triggers an unlock.
							break;
						}
					}
				}
			}

			ProvisioningPlan.AttributeRequest attr = null;
			String attrName = null;
			List sourceList = null;
			List setList = new ArrayList();
			attrIterator = attrRequests.listIterator();

			// userLicenseList contains the LicenseList in server
			while (attrIterator.hasNext()) {
				attr = (ProvisioningPlan.AttributeRequest) attrIterator.next();
				// Request names are display names. They are mapped back to SAP keys so they can
				// match the table-name keys of supportedProvisioningAttrMap.
				attrName = ATTRIBUTE_MAPPER.getKeyFromValue(attr.getName());
				if ("Contractual User Type ID".equals(attrName)) {
					licenseList = checkLicenseExist(destination, attr, userLicenseList);
					// Licence data and UCLASSX are set only for a valid, non-empty licence list.
					// UCLASSX alone is also set when _isCUASetEmpty is true.
					if (_validLicence && !(Util.isEmpty(licenseList))) {
						setLicenseData(licenseList, userData, ProvisioningPlan.ObjectOperation.Modify, destination,
								attrRequests.listIterator());
						setUCLASSX(attrRequests, userData);
					} else if (_isCUASetEmpty) {
						setUCLASSX(attrRequests, userData);
					}
				}
				if (supportedProvisioningAttrMap.containsKey(attrName)) {
					Object attrVal = attr.getValue();
					if (attrVal != null) {
						List attrValList = new ArrayList();
						// A value may be a single String or a List. Any other type yields an empty
						// list and is skipped.
						if (attrVal instanceof String) {
							attrValList.add((String) attrVal);
						} else if (attrVal instanceof List) {
							attrValList.addAll((List) attrVal);
						}

						if (Util.size(attrValList) > 0) {
							sourceList = ((Util.isEmpty(supportedProvisioningAttrMap.get(attrName)))
									? new ArrayList()
									: supportedProvisioningAttrMap.get(attrName));
							buildSourceListToAssign(sourceList, attrValList, attr, setList);
						}
					}
				}

			}

			attrIterator = attrRequests.listIterator();
			JCoTable table = null;
			sourceList = null;
			while (attrIterator.hasNext()) {
				attr = (ProvisioningPlan.AttributeRequest) attrIterator.next();

				attrName = ATTRIBUTE_MAPPER.getKeyFromValue(attr.getName());
				if (supportedProvisioningAttrMap.containsKey(attrName)) {
					sourceList = ((Util.isEmpty(supportedProvisioningAttrMap.get(attrName)))
							? new ArrayList()
							: supportedProvisioningAttrMap.get(attrName));
					table = getTable(userData, attrName);
					Iterator sourceListIterator = sourceList.iterator();
					// An empty source list still writes the table, with no rows, so the table is
					// always touched for a requested attribute.
					if (sourceList.iterator().hasNext()) {
						buildTableFromAttributes(table, attrName, sourceListIterator);
					} else {
						buildTableFromAttributeIterator(table, attrName, new String[] {});
					}
					if (!sourceList.isEmpty()) {
						sourceList.clear();
					}
					// PARAMETER1 flags both PARID and PARVA in PARAMETERX. Other tables flag the
					// ADDCOMX column named by the table name minus its second character, for
					// example "ADDFAX" becomes "ADFAX" and "ADDX400" becomes "ADX400".
					if ("PARAMETER1".equals(attrName)) {
						setColumnValue(userData, "PARAMETERX", "PARID");
						setColumnValue(userData, "PARAMETERX", "PARVA");
					}else {
						StringBuilder sb = new StringBuilder(attrName);
						sb.deleteCharAt(1);
						setColumnValue(userData, "ADDCOMX", sb.toString());
					}
				}
			}

			userGroups = getTable(userData, "GROUPS");
			profileData = getFunction(destination, "BAPI_USER_PROFILES_ASSIGN");
			// Each assign BAPI gets its own function and table. A function is executed only if its
			// attribute is found in the request.
			profileData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			profiles = getTable(profileData, "PROFILES");
			roleData = getFunction(destination, "BAPI_USER_ACTGROUPS_ASSIGN");
			roleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			roles = getTable(roleData, "ACTIVITYGROUPS");
			locRoleData = getFunction(destination, "BAPI_USER_LOCACTGROUPS_ASSIGN");
			locRoleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			locRoles = getTable(locRoleData, "ACTIVITYGROUPS");
			locProfileData = getFunction(destination, "BAPI_USER_LOCPROFILES_ASSIGN");
			locProfileData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			locProfiles = getTable(locProfileData, "PROFILES");

			attrIterator = attrRequests.listIterator();
			attr = null;
			attrName = null;
			sourceList = null;
			boolean roleWarnPresent = false;
			boolean profileWarnPresent = false;

			while (attrIterator.hasNext()) {
				attr = (ProvisioningPlan.AttributeRequest) attrIterator.next();
				attrName = attr.getName();
				// Here the names are compared to display names directly and case-insensitively,
				// without ATTRIBUTE_MAPPER.
				if ("User Groups".equalsIgnoreCase(attrName) || "Roles".equalsIgnoreCase(attrName)
						|| "Profiles".equalsIgnoreCase(attrName) || "LocalRoles".equalsIgnoreCase(attrName)
						|| "LocalProfiles".equalsIgnoreCase(attrName)) {
					Object attrVal = attr.getValue();

					if (attrVal != null) {
						List attrValList = new ArrayList();
						if (attrVal instanceof String) {
							attrValList.add((String) attrVal);
						} else if (attrVal instanceof List) {
							attrValList.addAll((List) attrVal);
						}

						if (Util.size(attrValList) > 0) {
							if ("User Groups".equalsIgnoreCase(attrName)) {
								if (Util.isEmpty(userGroupList)) {
									userGroupList = new ArrayList();
								}
								sourceList = userGroupList;
							} else if ("Roles".equalsIgnoreCase(attrName)) {
								if (_isCUASystem) {
									ArrayList finalList = new ArrayList();
									// On CUA systems, a Remove replaces locRoleList in place with
									// the prepared list, then checks the removed values against it
									// for the warning. A Set replaces the request values with the
									// prepared list instead.
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										finalList.addAll(prepareRoleList(locRoleList, attrValList,
												ProvisioningPlan.Operation.Remove));
										locRoleList.clear();
										locRoleList.addAll(finalList);
										roleWarnPresent = checkDuplicateRolesProfiles(attrVal, locRoleList, warnList,
												"Role");
									} else if (attr.getOp() == ProvisioningPlan.Operation.Set) {
										finalList.addAll(prepareRoleList(locRoleList, attrValList,
												ProvisioningPlan.Operation.Set));
										attrValList.clear();
										attrValList.addAll(finalList);
									}
									if (Util.isEmpty(locRoleList)) {
										locRoleList = new ArrayList();
									}
									sourceList = locRoleList;
								} else if (!_isCUASystem) {
									ArrayList finalList = new ArrayList();
									// On non-CUA systems, the prepared list comes from
									// roleDetailList, while the duplicate check uses roleList,
									// from which child roles were removed.
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										finalList.addAll(prepareRoleList(roleDetailList, attrValList,
												ProvisioningPlan.Operation.Remove));
										roleDetailList = new ArrayList();
										roleDetailList.addAll(finalList);
										roleWarnPresent = checkDuplicateRolesProfiles(attrVal, roleList, warnList,
												"Role");
									} else if (attr.getOp() == ProvisioningPlan.Operation.Set) {
										finalList.addAll(prepareRoleList(roleDetailList, attrValList,
												ProvisioningPlan.Operation.Set));
										attrValList.clear();
										attrValList.addAll(finalList);
									}
									if (Util.isEmpty(roleDetailList)) {
										roleDetailList = new ArrayList();
									}
									sourceList = roleDetailList;
								}
							} else if ("Profiles".equalsIgnoreCase(attrName)) {
								if (_isCUASystem) {
									if (Util.isEmpty(locProfileList)) {
										locProfileList = new ArrayList();
									}
									sourceList = locProfileList;
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										profileWarnPresent = checkDuplicateRolesProfiles(attrVal, locProfileList,
												warnList, "Profile");
									}
								} else if (!_isCUASystem) {
									if (Util.isEmpty(profileList)) {
										profileList = new ArrayList();
									}
									sourceList = profileList;
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										profileWarnPresent = checkDuplicateRolesProfiles(attrVal, profileList, warnList,
												"Profile");
									}
								}
							}
							// The source lists start from the account's current values before this
							// request is applied to them.
							buildSourceListToAssign(sourceList, attrValList, attr, setList);
							sourceList = null;
						}
					}
				}
				attrName = null;
			}

			// Each kind of warning is added at most once, however many requests raised it.
			if (profileWarnPresent) {
				warnList.add(new Message(
						"Profile deassignment to user " + accountReq.getNativeIdentity() + " was not completely executed"));
			}
			if (roleWarnPresent) {
				warnList.add(
						new Message("Role deassignment to user " + accountReq.getNativeIdentity() + " not executed completely"));
			}
			attrIterator = attrRequests.listIterator();
			attr = null;
			attrName = null;
			table = null;
			sourceList = null;
			while (attrIterator.hasNext()) {
				attr = (ProvisioningPlan.AttributeRequest) attrIterator.next();
				attrName = attr.getName();
				// Requests for other attributes leave sourceList null, so nothing is written for
				// them.
				if ("User Groups".equalsIgnoreCase(attrName)) {
					userGroupFound = true;
					table = userGroups;
					sourceList = userGroupList;
				} else if ("Roles".equalsIgnoreCase(attrName)) {
					if (_isCUASystem) {
						localRoleFound = true;
						table = locRoles;
						sourceList = locRoleList;
					} else if (!_isCUASystem) {
						roleFound = true;
						table = roles;
						sourceList = roleDetailList;
					}
				} else if ("Profiles".equalsIgnoreCase(attrName)) {
					if (_isCUASystem) {
						localProfileFound = true;
						table = locProfiles;
						sourceList = locProfileList;
					} else if (!_isCUASystem) {
						profileFound = true;
						table = profiles;
						sourceList = profileList;
					}
				}
				if (!(Util.isEmpty(sourceList))) {
					Iterator sourceListIterator = sourceList.iterator();
					buildTableFromAttributes(table, attrName, sourceListIterator);
					// The lists are cleared after writing, so a later request for the same
					// attribute finds them empty.
					if (!sourceList.isEmpty()) {
						sourceList.clear();
					}
					sourceList = null;
				}
				attrName = null;
			}

			if (userGroupFound) {
				// GROUPSX is flagged only when user groups were requested. Otherwise the groups
				// table is ignored by the change.
				setColumnValue(userData, "GROUPSX", "USERGROUP");
			}

			// BAPI_USER_CHANGE runs first. The role and profile assignments follow only for
			// attributes present in the request, even when their table ended up empty.
			executeFunctionForTable(destination, userData, accountReq);

			if (roleFound) {
				executeFunctionForTable(destination, roleData, accountReq);
			}
			if (profileFound) {
				executeFunctionForTable(destination, profileData, accountReq);
			}
			if (localRoleFound) {
				executeFunctionForTable(destination, locRoleData, accountReq);
			}
			if (localProfileFound) {
				executeFunctionForTable(destination, locProfileData, accountReq);
			}

		}
		// New warnings are appended after any warnings already on the request. The result set here
		// carries only warnings.
		if (!(Util.isEmpty(warnList))) {
			List warningList = new ArrayList();
			if (accountReq.getResult() != null) {
				if (!Util.isEmpty(accountReq.getResult().getWarnings())) {
					warningList = accountReq.getResult().getWarnings();
				}
			}
			Iterator it = warnList.iterator();
			while (it.hasNext()) {
				warningList.add((Message) it.next());
			}
			result.addWarning(warningList);
			accountReq.setResult(result);
		}
			// Entry, exit and any throwable are reported to the connector tracing aspect. The
			// throwable is rethrown unchanged.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
			return;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
			throw e;
		}
	}

	/**
	 * Checks whether the requested values are missing from the given role/profile list.
	 * Values that are missing are reported as already removed through a warning.
	 * Parameter:1) attributeList (String or List of String), 2) roleProfileList<String> 3) warnList<Message> , 4) attribute name<String>
	 * Returns true if at least one value was already removed.
	 */
	public boolean checkDuplicateRolesProfiles(Object attributeList , List<String> roleProfileList ,List<Message> warnList , String attributeName){
		
		List attributeValueList = new ArrayList();
		boolean alreadyRemoved = false;
		boolean roleProfilePresent = false;
		StringBuffer removedRolesProfiles = new StringBuffer();
		// A null or empty role/profile list becomes empty, so every requested value is then
		// reported as already removed.
		if(Util.isEmpty(roleProfileList)){
			roleProfileList = new ArrayList();
		}		
		
		if(attributeList instanceof String){
			attributeValueList.add(attributeList.toString());
		}else{
			// Any value that is not a String must be a List of String; other types fail on the
			// cast.
			attributeValueList = (List)attributeList;
		}
		
		for(Iterator iterator = attributeValueList.iterator(); iterator.hasNext();){
			String attributeValue = (String) iterator.next();
			if(!roleProfileList.contains(attributeValue)){
				alreadyRemoved = true;
				// Missing values are joined with commas, so values A and B give the warning "Role
				// A,B is already removed".
				if(Util.isNullOrEmpty(removedRolesProfiles.toString()))
					removedRolesProfiles.append(attributeValue);
				else
					removedRolesProfiles.append(",").append(attributeValue);
			}
		}
		
		if(alreadyRemoved){
			log.warn(attributeName + " " + removedRolesProfiles.toString() + " is already removed");
			warnList.add(new Message(attributeName + " " + removedRolesProfiles.toString() + " is already removed"));			
			roleProfilePresent = true;
		}
		
		// True means at least one requested value was absent, not that a value is present.
		return roleProfilePresent;
	}

	/**
	 * Fills the UCLASSX import structure from the attribute requests
	 * for CUA and Non-CUA Systems
	 */
	public void setUCLASSX(List<AttributeRequest> attrRequests, JCoFunction userData) throws ConnectorException {
	
		JCoStructure uclassx = getImportStructure(userData, "UCLASSX", false);
		buildStructureFromAttributes(uclassx, attrRequests.listIterator());
		if (log.isDebugEnabled()) {
			log.debug("Set value for UCLASSX stucture for cua and non-cua at the time of modify operation");
		}
	}

	/**
	 * Does nothing unless the list has entries and the operation is Modify.
	 */
	private void setLicenseData(List<String> roleProfileList, JCoFunction userData,ObjectOperation operation,JCoDestination destination,ListIterator<AttributeRequest> attrIterator)throws ConnectorException 
	{
		
		if(!Util.isEmpty(roleProfileList)){
			if(operation == ObjectOperation.Modify){
				setLicenseFromModify(roleProfileList, userData, attrIterator);
			}
			
		}
	}
	
	
	private List<String> checkLicenseExist(JCoDestination destination,
			AttributeRequest attr, List<String> userLicenseList)throws ConnectorException {
		
		if (log.isDebugEnabled())
			log.debug("Into checkLicenseExist");
		
		List<String> licenseList = new ArrayList<>();
		List<String> licenseIDList = new ArrayList<>();
		List<String> systemNameList = new ArrayList<>();
		String[] tokenizedAttrEntry = null;
		String systemName = null;
		String licenseID = null;
		ProvisioningResult licenseReqresult = new ProvisioningResult();
		licenseReqresult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		/*
		 * Populate the global _licenseMap
		 * with all active ID's with corresponding
		 * license i.e Name
		 */
		populateActiveLicenses(destination);
		Object attrVal = attr.getValue();
		if(attrVal!=null){
			if(attrVal instanceof String){
				licenseList.add((String) attrVal);
			}
			else if(attrVal instanceof List){
				licenseList.addAll((List) attr.getValue());
			}
			for (String licenseVal : licenseList) {
				StringBuffer error = new StringBuffer();
				if(_isCUASystem){
					if(!Util.isEmpty(licenseVal)){
					tokenizedAttrEntry = checkCUALicenseValid(licenseVal,systemNameList,error);
					if(Util.isEmpty(error.toString())){
						String licenseName = tokenizedAttrEntry[1]; 
						systemName = tokenizedAttrEntry[0];
						licenseID = checkLicenseIsActive(licenseName,error);
					}
					}
					else if(attr.getOperation() == ProvisioningPlan.Operation.Set){
						_isCUASetEmpty = true;
						break;
					}
				}
				else{
					/*
					 * Check for multiple license value 
					 * assignment for Non_CUA System
					 * and throw exception if 
					 * assigning more then one license
					 */
					if (log.isDebugEnabled())
						log.debug("licenseList for provisioning " + licenseList);
					// A non-CUA user may hold one license, so a second value fails the whole
					// request, not just this value.
					if(licenseList.size() > 1)
						throw new ConnectorException("Assigning multiple contractual license id is not allowed");
					licenseID = checkLicenseIsActive(licenseVal,error);
				}
				updateLicIdData(systemName, attr, userLicenseList, licenseVal,
						licenseIDList, licenseID, error);
				// The first failing value marks the attribute request failed and stops the loop.
				if(!Util.isEmpty(error.toString())){
					licenseReqresult.setStatus(ProvisioningResult.STATUS_FAILED);
					licenseReqresult.addError(error.toString());
					attr.setResult(licenseReqresult);
					if (log.isErrorEnabled())
						log.error(error);
					// Null tells the caller the request failed; an empty list only means there
					// were no values.
					licenseIDList = null;
					break;
				}
			}
		}
		return licenseIDList;
		
	}
	
	private String checkLicenseIsActive(String licenseValue, StringBuffer error) throws ConnectorException {
		if (log.isDebugEnabled())
			log.debug("check the License Id is invalid or inactive");
		String licenseID = null;
		if(!Util.isEmpty(licenseValue)){
			// This is a linear reverse lookup from name to ID; with duplicate names, the first
			// match in map iteration order wins.
			for (Map.Entry<String, String> entry : _licenseMap.entrySet()) {
				if (entry.getValue().equals(licenseValue)) {
					licenseID = entry.getKey();
					break;
				}
			}
		}
		
		if(Util.isNullOrEmpty(licenseID)){
			error.append("Contractual User Type ID '").append(licenseValue).append("' is inactive or invalid");
			// The flag stays false until a later empty Set value resets it in updateLicIdData.
			_validLicence = false;
		}
		return licenseID;
	}

	private void updateLicIdData(String systemName, AttributeRequest attr,
			List<String> userLicenseList, String licenseValue,
			List<String> licenseIDList, String licenseID, StringBuffer error) {
		if(Util.isNotNullOrEmpty(licenseID)){
			if(attr.getOperation() == ProvisioningPlan.Operation.Remove && !Util.isEmpty(userLicenseList)){
				if(!userLicenseList.contains(licenseValue))
					error.append("License '").append(licenseValue).append("' is not assigned to user");
				else
					licenseID=" ";
			}
			if(_isCUASystem)
				licenseIDList.add(new StringBuilder(String.valueOf(systemName)).append("\\").append(licenseID).toString());
			else
				licenseIDList.add(licenseID);
		}
		else{
			if(attr.getOperation() == ProvisioningPlan.Operation.Set && Util.isEmpty(licenseValue)){
				licenseID = " ";
				licenseIDList.add(licenseID);
				// An empty value on a Set is a request to clear the license. This drops the
				// "inactive or invalid" error that checkLicenseIsActive wrote for the empty value.
				error.setLength(0);
				_validLicence = true;
			}
		}
	}

	private String[] checkCUALicenseValid(String licenseVal, List<String> systemNameList, StringBuffer error)throws ConnectorException {
		if (log.isDebugEnabled())
			log.debug("check the License Id format for CUA system");
		String[] tokenizedAttrEntry = null;
		tokenizedAttrEntry = SplitUsingTokenizer(licenseVal, "\\");
		// Exactly one backslash is allowed. The tokens are returned even when the format is wrong,
		// so callers must check the error first.
		if(tokenizedAttrEntry.length == 2){
			String systemName = tokenizedAttrEntry[0];
			/*
			 * If system name list is empty then
			 * add the systemName into system name list and continue
			 */
			if(Util.isEmpty(systemNameList))
				systemNameList.add(systemName);
			
			/*
			 * Check for same system
			 * assign multiple license id,
			 * otherwise remember the system name
			 */
			
			else if(systemNameList.contains(systemName))
				throw new ConnectorException("Assigning multiple contractual license id is not allowed for same system");	
			else
				systemNameList.add(systemName);
		}
		else
			error.append("Invalid License Format: ").append(licenseVal).append(" . Format should be systemName/License Name.");
		return tokenizedAttrEntry;
	}

	private void setLicenseFromModify(List<String> roleProfileList,JCoFunction userData, ListIterator<AttributeRequest> attrIterator)throws ConnectorException {
		JCoTable table = null;
		if(_isCUASystem){
			  table = getTable(userData, "UCLASSSYS");
	          // CUA writes the whole list to the UCLASSSYS table; non-CUA fills the UCLASS
	          // structure from the remaining attribute requests.
	          buildTableFromAttributes(table, "UCLASSSYS", roleProfileList.iterator());
	          if (log.isDebugEnabled())
	  			log.debug("Set license data id from attribute request in UCLASSSYS table");		          
		}
		else
		{
			if (log.isDebugEnabled())
			log.debug("modify license NON_CUA");
			JCoStructure uclass = getImportStructure(userData, "UCLASS", false);
			buildStructureFromAttributes(uclass, attrIterator);
		}
				
	}
	
	private void unlockAccount(AbstractRequest objectReq, JCoDestination destination) throws ConnectorException{
		try {
			JCoFunction getDetail = getFunction(destination, "BAPI_USER_GET_DETAIL");
			getDetail.getImportParameterList().setValue("USERNAME", objectReq.getNativeIdentity());
			executeFunctionForTable(destination, getDetail, null);
			JCoStructure isLocked = getStructure(getDetail, "ISLOCKED",false);
			if(isLocked != null){
				Attributes<String, Object> lockedAttrs = buildAttributesFromStructure(isLocked);
				if(lockedAttrs != null){
					String wrongLogonAttemptLock = lockedAttrs.getString("WRNG_LOGON");
					String localLock = lockedAttrs.getString("LOCAL_LOCK");
					String globalLock = lockedAttrs.getString("GLOB_LOCK");
					// Only a wrong-password lock triggers the unlock; accounts locked only locally
					// or globally are left alone.
					if(Util.nullSafeCompareTo("L", wrongLogonAttemptLock)==0){
						log.info(new StringBuilder("Account ").append(objectReq.getNativeIdentity()).append(" is locked by wrong password attempt.").toString());
						alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_UNLOCK",objectReq);
						// The lock is applied again when a local or global lock was also set, so
						// only the wrong-password lock ends up lifted.
						if("L".equals(localLock) || "L".equals(globalLock)){
							alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_LOCK", objectReq);
						}
					}
				}
			}
		} catch (ConnectorException e) {
			if (log.isErrorEnabled())
				log.error("ConnectorException occured while unlock account on change password:- " + e.getMessage());
			// ConnectorException is rethrown unchanged; any other exception is wrapped so callers
			// see one type.
			throw e;
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Exception occured while unlock account on change password:- " + e.getMessage());
			throw new ConnectorException(e);
		}
	}
	
	public ArrayList<String> prepareRoleList(List<String> locRoleListWithDates, List<String> attributeValueList, Operation op){
		ArrayList<String> finalList= new ArrayList<String>();
		ArrayList<String> locRoleListWithoutDates = new ArrayList();
		Map roleMap = new HashMap();
		
		if(!Util.isEmpty(locRoleListWithDates))
		{
			int locRoleListSize = locRoleListWithDates.size();
			for(int index = 0; index < locRoleListSize; index++) { 
				String roleWithDates = locRoleListWithDates.get(index);
				String roleWithoutDates = null;
				
				if(Util.isNotNullOrEmpty(roleWithDates)) {
										
					if(_isCUASystem){
						
						// For CUA, only the first two backslash parts (system\role) are kept, and
						// any trailing date parts are dropped.
						String items[] = roleWithDates.split("\\\\");
						if(!Util.isEmpty(items))
						{
							roleWithoutDates = items[0] + "\\" + items[1];
						}
						
					} else if(!_isCUASystem) {
						// For non-CUA, only the text before the first "#" is kept.
						String items[] = roleWithDates.split("#");
						if(!Util.isEmpty(items))
						{
							roleWithoutDates = items[0];
						}						
					}
					
					// On a Remove, roles that were not requested keep their dated form so they are
					// sent back unchanged.
					if(op == Operation.Remove && !attributeValueList.contains(roleWithoutDates)) {
						finalList.add(roleWithDates);
 					} else {
 						locRoleListWithoutDates.add(roleWithoutDates);
 						// With duplicate role names, the last dated entry replaces earlier ones.
 						roleMap.put(roleWithoutDates, roleWithDates);
 					}
				}
			}
		}
		
		if(op == Operation.Remove) {
		
			for(String roleWithNoDate : locRoleListWithoutDates)
			{
				if(attributeValueList.contains(roleWithNoDate))
				{
					finalList.add(roleWithNoDate);
				} else {
					String roleWithDate = (String)roleMap.get(roleWithNoDate);
					finalList.add(roleWithDate);
				}
			}
		} else if(op == Operation.Set) {
			
			for(String attrVal : attributeValueList)
			{
				finalList.add(attrVal);
			}
		}
		
		return finalList;
		
	}
	/*Whether Central User Administration is on or not.*/
	public boolean _isCUASystem = false;
	public String tableForAuthorizations = null;
	public boolean skipWhenSAPOnCloud = false;;

	/**
	 * Alters the status of an account by executing the given SAP function.
	 * 
	 * @param identity
	 * @param name
	 * @param objectRequest
	 * @throws ObjectNotFoundException
	 * @throws ConnectionFailedException
	 * @throws ConnectorException
	 */
	public void alterAccountStatus(String identity, String name, ProvisioningPlan.AbstractRequest objectRequest)
			throws ObjectNotFoundException, ConnectionFailedException, ConnectorException {

		JCoDestination destination = null;

		try {
			destination = connect();
			// The account must exist before the status function is looked up and run.
			userExistanceCheck(destination, identity);
			JCoFunction jcoFuntion = getFunction(destination, name);
			JCoParameterList importParameters = jcoFuntion.getImportParameterList();
			importParameters.setValue("USERNAME", identity);
			executeFunctionForTable(destination, jcoFuntion, objectRequest);
		} catch (ConnectorException ce) {
			throw new ConnectorException(ce);
		}
	}

	/**
	 * Return the same date format i.e yyyy-MM-dd irrespective of input format. 
	 * @param dateValue
	 * @return
	 * @throws ConnectorException 
	 */
	private String getFormattedDate(Object dateValue) throws ConnectorException {
		String tempDate = null;
		try {
			SimpleDateFormat displayDateformatter = new SimpleDateFormat("yyyy-MM-dd");
			// Strings already in year-month-day form are returned unchanged, including one-digit
			// months and days. Any other string is parsed with the long pattern below.
			if (dateValue.getClass().equals(String.class)) {
				tempDate = dateValue.toString();
				log.debug("date is provided in string format:" + tempDate);
				String datePattern = "([0-9]{4})-([0-9]{1,2})-([0-9]{1,2})";
				if (!tempDate.matches(datePattern)) {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy H:m:s a");
					try {
						// Parsing above datformat and converting it to yyyy-MM-dd
						Date formattedDate = simpleDateFormat.parse(tempDate);
						tempDate = displayDateformatter.format(formattedDate);
					} catch (ParseException pe) {
						log.warn(pe.getMessage(), pe);
					}
				}
			} else {
				// Any value that is neither a String nor a Date fails this cast. The catch below
				// turns that, and a null value, into a ConnectorException.
				Date dateObj = (Date) dateValue;
				tempDate = displayDateformatter.format(dateObj);
			}
		} catch (Exception e) {
			ConnectorException connEx = new ConnectorException(
					new Message("sap_date_formatting_error", dateValue, e.getMessage()), e);
			if (log.isErrorEnabled()) {
				log.error(connEx.getMessage(), connEx);
			}
			throw connEx;
		}

		return tempDate;
	}

	/**
	 * This method handles start date and end date for all required operations.
	 * 
	 * @return requestedRoleDetailsList
	 * @throws ConnectorException
	 */
	public List<String> handleRoleDates(ProvisioningPlan.AttributeRequest attributeRequest, List<String> requestedSourceList)
			throws ConnectorException {
		String startDate = null;
		String endDate = null;
		Map startDateMap = null;
		Map endDateMap = null;
		List<String> roleDetailsList = new ArrayList<String>();
		Attributes<String, Object> dateAttributes = attributeRequest.getArguments();
		if (!Util.isEmpty(dateAttributes)) {
			Object start_date = dateAttributes.get("startDate");
			if (start_date != null) {
				if (start_date instanceof Map) {
					startDateMap = (Map) start_date;
				} else if (start_date instanceof String) {
					startDate = getFormattedDate(start_date);
				}
			}
			Object end_date = dateAttributes.get("endDate");
			if (end_date != null) {
				if (end_date instanceof Map) {
					endDateMap = (Map) end_date;
				} else if (end_date instanceof String) {
					endDate = getFormattedDate(end_date);
				}
			}
		}
		// Each role string is emitted as value, start, end joined by a backslash on CUA systems
		// and by "#" otherwise, with "noStartDate" or "noEndDate" standing in for a missing date.
		// For example, Z_ROLE with only a start date becomes "Z_ROLE#<start>#noEndDate".
		Iterator iterator = requestedSourceList.iterator();
		while (iterator.hasNext()) {
			String rolevalue = (String) iterator.next();
			StringBuffer roleValueWithDates = new StringBuffer();
			roleValueWithDates.append(rolevalue);
			if (_isCUASystem) {
				// On CUA systems the value carries a prefix before the backslash. Only the part
				// after it is used as the key into the per-role date maps, while the emitted
				// string keeps the full value.
				int slashPosition = rolevalue.indexOf("\\");
				if (slashPosition != -1)
					rolevalue = rolevalue.substring(slashPosition + 1);
			}
			// When a per-role map is given, the date is recomputed for every role. A role missing
			// from the map yields null, and getFormattedDate then fails with a ConnectorException.
			// A plain string date, by contrast, applies to every role.
			if (!Util.isEmpty(startDateMap)) {
				String startDateStr = (String) startDateMap.get(rolevalue);
				startDate = getFormattedDate(startDateStr);
			}
			if (!Util.isEmpty(endDateMap)) {
				String endDateStr = (String) endDateMap.get(rolevalue);
				endDate = getFormattedDate(endDateStr);
			}
			// The order check runs only when both dates are known, so a lone start or end date is
			// never validated here.
			if (!Util.isNothing(startDate) && !Util.isNothing(endDate)) {
				checkDate(startDate, endDate);
			}
			if (!Util.isNothing(startDate)) {
				if (_isCUASystem) {
					roleValueWithDates.append("\\").append(startDate);
				} else if (!_isCUASystem) {
					roleValueWithDates.append("#").append(startDate);
				}
			} else {
				if (_isCUASystem)
					roleValueWithDates.append("\\")
							.append("noStartDate");
				else if (!_isCUASystem)
					roleValueWithDates.append("#")
							.append("noStartDate");
			}
			if (!Util.isNothing(endDate)) {
				if (_isCUASystem) {
					roleValueWithDates.append("\\").append(endDate);
				} else if (!_isCUASystem) {
					roleValueWithDates.append("#").append(endDate);
				}
			} else {
				if (_isCUASystem)
					roleValueWithDates.append("\\")
							.append("noEndDate");
				else if (!_isCUASystem)
					roleValueWithDates.append("#")
							.append("noEndDate");
			}
			roleDetailsList.add(roleValueWithDates.toString());
		}
		return roleDetailsList;
	}

	/**
	 * This method validates the format of both dates and that the end date is
	 * not before the start date.
	 * 
	 * @param startDate
	 * @param endDate
	 * @throws ConnectorException
	 * 
	 */
	private void checkDate(String startDate, String endDate) throws ConnectorException {
		try {
			Date start;
			Date end;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String datePattern = "([0-9]{4})-([0-9]{1,2})-([0-9]{1,2})";
			// Both dates must match the numeric pattern before they are compared. The catch below
			// rewraps every failure, including the end-before-start case, as a single validation
			// error.
			if (startDate.matches(datePattern) && endDate.matches(datePattern)) {
				start = simpleDateFormat.parse(startDate);
				end = simpleDateFormat.parse(endDate);
				if (end.before(start)) {
					ConnectorException connExcep = new ConnectorException(new Message(
							"sap_start_date_before_end_date_error", end.toString(), start.toString()));
					throw connExcep;
				}
			} else {
				ConnectorException connExcep = new ConnectorException(
						new Message("sap_invalid_date_format_error"));
				throw connExcep;
			}
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(new Message("sap_date_validation_error", e));
			throw new ConnectorException(new Message("sap_date_validation_error", e));
		}
	}

	/**
	 * based on operations add/remove/set to Roles/Profiles attribute values.
	 * 
	 * @param existingSourceList
	 * @param requestedSourceList
	 * @param attributeRequest
	 * @param setList
	 * @throws ConnectorException
	 */
	public void buildSourceListToAssign(List<String> existingSourceList, List<String> requestedSourceList,
			ProvisioningPlan.AttributeRequest attributeRequest, List<String> setList) throws ConnectorException {
		List<String> requestedRoleWithDateValues = null;
		switch (attributeRequest.getOperation()) {

		// Set replaces the whole list. For roles, the dated values are also copied into setList,
		// and existingSourceList must be non-null for Set and Add.
		case Set:
			if (!Util.isEmpty(existingSourceList))
				existingSourceList.clear();
			if (attributeRequest.getName().equalsIgnoreCase("Roles")) {
				requestedRoleWithDateValues = new ArrayList<String>();
				requestedRoleWithDateValues = handleRoleDates(attributeRequest, requestedSourceList);
				if (!Util.isEmpty(requestedRoleWithDateValues)) {
					setList.addAll(requestedRoleWithDateValues);
					existingSourceList.addAll(setList);
				}
			} else {
				existingSourceList.addAll(requestedSourceList);
			}
			break;

		case Add:
			if (attributeRequest.getName().equalsIgnoreCase("Roles")) {
				requestedRoleWithDateValues = new ArrayList<String>();
				requestedRoleWithDateValues = handleRoleDates(attributeRequest, requestedSourceList);
				existingSourceList.addAll(requestedRoleWithDateValues);
			} else {
				existingSourceList.addAll(requestedSourceList);
			}
			break;
		case Remove:
			// Remove deletes only entries exactly equal to a requested value. No date suffixes are
			// added or stripped here.
			if (!Util.isEmpty(requestedSourceList)) {
				if (!Util.isEmpty(existingSourceList))
					existingSourceList.removeAll(requestedSourceList);
			}
			break;

		default:
			if (log.isDebugEnabled())
				log.debug("Unknown operation");
			break;
		}
	}

	/**
	 * Builds the resource object for a role or profile.
	 * 
	 * @param destination
	 * @param schema
	 * @param id
	 * @param separatePermissions
	 * @param state
	 * @throws ConnectorException
	 */
	private ResourceObject buildGroupObject(JCoDestination destination, Schema schema, String id,
			boolean separatePermissions, Map<String, Object> state) throws ConnectorException {
		Attributes<String, Object> attrs = new Attributes<String, Object>();
		try {
			List<String> attrNames = schema.getAttributeNames();

			// If not CUA system
			if (!_isCUASystem) {
				if (_currentObjectType.equals(ObjectType.ROLE)) {
					populateRoleObject(destination, id, attrs, attrNames);
				} else if (_currentObjectType.equals(ObjectType.PROFILE)) {
					populateProfileObject(destination, id, attrs, attrNames);
				}
			} else {
				if (_isCUASystem) {
					if (_currentObjectType.equals(ObjectType.ROLE)) {
						populateCUARoleObject(destination, id, attrs, attrNames);
					} else if (_currentObjectType.equals(ObjectType.PROFILE)) {
						populateCUAProfileObject(destination, id, attrs, attrNames);
					}
				}
			}
		} catch (ConnectorException ce) {
			throw ce;
		} catch (Exception e) {
			throw e;
		}
		return buildResourceObject(destination, schema, attrs, state);
	}

	/**
	 * Populates Role resource object with entitlement details.
	 * 
	 * @param destination  JCoDestination Object
	 * @param id           Role ID
	 * @param attrs        Attributes<String,Object> Object
	 * @param attrNames    Attribute names list
	 * 
	 * @throws ConnectorException
	 */
	public Attributes<String, Object> populateRoleObject(JCoDestination destination, String id,
			Attributes<String, Object> attrs, List<String> attrNames) throws ConnectorException {

		attrs.put("Name", id);
		// When this flag is set, only Name and, for composite roles, Child Roles are filled in.
		if (skipWhenSAPOnCloud == false) {
			attrs.put("Type", getRoleType(destination, id));
			getDescriptionData(destination, id, attrs, attrNames);// Generate description attribute
			
			
			// Only the first profile returned is kept as the generated profile.
			if (attrNames.contains("Generated Profile")) {
				List<String> profiles = getProfilesOfRoles(destination,id);
				if(Util.size(profiles) > 0) {
					String pro = profiles.get(0);
					attrs.put("Generated Profile", pro);
				}
			}
			if(attrNames.contains("TCodes")) {
				List<String> profiles = getTcodesFromTable(destination,id);
				if(Util.size(profiles) > 0) {
					attrs.put("TCodes", profiles);
				}
			}
			// only query authorization objects when the 'Authorization Objects' attribute is in the schema.
			if (attrNames.contains("Authorization Objects")) {
				List<Object> tabData;
				String json = null;
				// The map is created fresh for each role and emptied at the end of this method, so
				// organization fields never carry over from one role to the next.
				mapOfOrganizationFields = new HashMap<String, SAPAuthObject>(); // will hold authObject Name and its list of Organization fields
				List<String> results = querySAPTableForAuthObjects(destination, id);
				if (!Util.isEmpty(results)) {
					List<SAPAuthObject> listOfAuthObjects = getListOfAuthObjects(results, destination, id);
					tabData = new ArrayList<>(listOfAuthObjects.size());
					for (SAPAuthObject obj : listOfAuthObjects) {
						tabData.add(obj.toMap());
					}
					json = JsonUtil.JsonParserBuilder.custom().serializeNulls().create().toJson(tabData);
					attrs.put("Authorization Objects", json);
				} else {
					// remember roles which do not have authorization objects
					if (null != roleWithoutAuthorizationList) {
						roleWithoutAuthorizationList.add(id);
					}
				}
			}
		}
		if (isCompositeRole(attrs)) {
			if (attrNames.contains("Child Roles")) {
				// Generate ChildRole Attribute
				List<String> childRoles = getChildRoles(destination, id);
				if(Util.size(childRoles) > 0) {
					attrs.put("Child Roles", childRoles);
				}
			}
		}
		
		if (!Util.isEmpty(mapOfOrganizationFields)) {
			mapOfOrganizationFields.clear();
			mapOfOrganizationFields = null;
		}

		return attrs;
	}

	private List<String> querySAPTableForAuthObjects(JCoDestination destination, String id)
			throws ConnectorException {

		List<String> fields = new ArrayList<String>();
		fields.add("OBJECT");
		fields.add("FIELD");
		fields.add("LOW");
		fields.add("HIGH");
		List<String> authObjects = null;
		
		List<String> conditions = new ArrayList<String>();
		// Rows flagged DELETED = 'X' are excluded. The four fields of each row come back joined by
		// "#".
		conditions.add("AGR_NAME = '" + id + "'");
		conditions.add("DELETED <> 'X'");
		// below code added to read table AGR_1251 by default. But if there is new
		// custom table configured then use data from that table.
		tableForAuthorizations = getStringAttribute("customTableForAuthorizations");
		if (Util.isNullOrEmpty(tableForAuthorizations)) {
			tableForAuthorizations = "AGR_1251";
		}

		if (log.isDebugEnabled())
			log.debug("Executing RFC_READ_TABLE call to " + tableForAuthorizations + " table");
		authObjects = querySAPTable(destination, tableForAuthorizations, conditions, fields, "DATA",
				"#");

		return authObjects;
	}

	/**
	 * Builds the list of authorization objects of the role from the rows read by
	 * querySAPTableForAuthObjects.
	 * 
	 * @param authObjects List of querySAPTableForAuthObjects method response
	 *                    (in String format)
	 * @param destination
	 * @param id
	 * @return
	 * @throws ConnectorException
	 */
	private List<SAPAuthObject> getListOfAuthObjects(List<String> authObjects, JCoDestination destination, String id)
			throws ConnectorException {
		List<SAPAuthObject> authObjectList = new ArrayList<SAPAuthObject>();
		// Each row is parsed on its own first. The final pass then runs once over the whole list.
		for (String authObject : authObjects) {
			prepareListFromResults(authObjectList, authObject, destination, id);
		}
		prepareFinalListWithAuthObjects(authObjectList);
		return authObjectList;
	}
	
	 private void prepareListFromResults(List<SAPAuthObject> authObjectList, String authObject, JCoDestination destination, 
			 String id) throws ConnectorException {
		 SAPAuthObject authorizationObject = new SAPAuthObject();
		 // The record is name#field[#low[#high]] and must hold at least name and field. For
		 // example, "S_TCODE#TCD#SU01" gives low "SU01" and high null.
		 String temp[] = authObject.split("#");
		 String authName = null;
		 String field = null;
		 String lowValue = null;
		 String highValue = null;
		 int empRecLength = temp.length;
		 authName = temp[0];
		 field = temp[1];
		 if(empRecLength > 3) {
			 lowValue = temp[2]; 
			 highValue = temp[3];
		 } else if (empRecLength > 2) {
			 lowValue = temp[2];
		 }
		 authorizationObject.setAuthObjName(authName.trim());
		 authorizationObject.setFieldName(field.trim());
		 // replace organization variables like $ORGVALUE$ with their organization values
		 if(lowValue != null && lowValue.startsWith("$")) {
			 // Organization values are queried only while the map is empty, so one query serves
			 // every later variable.
			 if(Util.isEmpty(mapOfOrganizationFields)) {
				 log.debug("Fetching Organization field values for Role " +id );
				 fetchOrgFieldValues(destination, id);
			 }
			 if(!Util.isEmpty(mapOfOrganizationFields) && mapOfOrganizationFields.containsKey(lowValue)) {
				 SAPAuthObject authObjectFromMap = mapOfOrganizationFields.get(lowValue);
				 authorizationObject.setLowValue(authObjectFromMap.getLowValue());
				 authorizationObject.setHighValue(authObjectFromMap.getHighValue());
			 } else {
				 authorizationObject.setLowValue(lowValue);
				 authorizationObject.setHighValue(highValue);
			 }
		 } else {
			 authorizationObject.setLowValue(lowValue);
			 authorizationObject.setHighValue(highValue);
		 }
		 
		 authObjectList.add(authorizationObject);
		 
	 }

		/**
		 * Method to fetch and set Organization authorization fields values in map
		 * Method to replace $ORGVALUE$ with their actual values (if present) 
		 * @param destination
		 * @param id
		 * @throws ConnectorException
		 */
	 	private void fetchOrgFieldValues(JCoDestination destination, String id) throws ConnectorException {
			List<String> fields = new ArrayList<String>();
			fields.add ("VARBL");
			fields.add ("LOW");
			fields.add ("HIGH");

			List<String> conditions = new ArrayList<String>();
			// Doubling single quotes keeps the id inside the quoted literal.
			conditions.add("AGR_NAME = '" + String.valueOf(id).replace("'", "''") + "'");

			if (log.isDebugEnabled())
				log.debug("Executing RFC_READ_TABLE call to AGR_1252 table");

			List<String> results = querySAPTable (destination, "AGR_1252", conditions, fields,
			"DATA", "#");
			
			setOrgFieldValuesInMap(results);
	}
	 	
	/**
	 * Method to set Organization field values in map which we got from querying AGR_1252 table
	 * @param results
	 */
	private void setOrgFieldValuesInMap(List<String> results) {
		if(!Util.isEmpty(results)) {
			for(String result: results) {
				SAPAuthObject authorizationObject = new SAPAuthObject();
				
				// The row is VARBL#LOW#HIGH and is keyed by VARBL. A later row with the same VARBL
				// replaces an earlier one.
				String temp[] = result.split("#");
				String lowOrgValue = null;
				String highOrgValue = null;
				String varbl = null;
				int authRecLength = 0;
				
				if(!Util.isEmpty(temp)) {
					authRecLength = temp.length;
				}
				varbl = temp[0];
				if(authRecLength > 2) {
					lowOrgValue = temp[1];
					highOrgValue = temp[2];
				} else if(authRecLength > 1) {
					lowOrgValue = temp[1];
				}
				authorizationObject.setLowValue(lowOrgValue);
				authorizationObject.setHighValue(highOrgValue);
				// The map must already be initialised before this put.
				mapOfOrganizationFields.put(varbl, authorizationObject);
			}
		}
	}
	 
	 /**
	  * The comparator sort puts entries with the same key next to each other, which the merge loop
	  * relies on. The loop walks a copy because merging removes entries from authObjectList.
	  */
	 private void prepareFinalListWithAuthObjects(List<SAPAuthObject> authObjectList) throws ConnectorException {
			Collections.sort(authObjectList, new SAPAuthObject());
			SAPAuthObject prevObj = null;
			List<SAPAuthObject> newAuthObjectList = new ArrayList<SAPAuthObject>();
			newAuthObjectList.addAll(authObjectList);
			for (SAPAuthObject authObject : newAuthObjectList) {
				// A skipped entry does not become prevObj, so a later low-only entry with the same
				// key can still merge with the chain before it.
				if(!Util.isNullOrEmpty(authObject.getHighValue()) || Util.isNullOrEmpty(authObject.getLowValue())) {					
					// Objects having a High value or no Low value are kept as they are
					// and their values are not concatenated
				} else {					
					if (prevObj != null) {						
						if (prevObj.getAuthObjKey().equals((authObject.getAuthObjKey()))) {
							// When splitting is enabled, only values below the character limit are combined
							// otherwise all values of the same object are combined into one object
							if(splitAuthObjects) {
								// This checks the accumulated length of the chain. With a limit of
								// 5, "0001" (4) merges into "0001,0002" (9), and the next value
								// then starts a new chain.
								if(prevObj.getLowValue().chars().count() < charLimitToSplitAuthObjects ) {
									concateLowFieldValues(authObjectList, prevObj, authObject);
								}
							} else {								
								concateLowFieldValues(authObjectList, prevObj, authObject);
							}
						}
					}					
					// A merged entry carries the joined value forward. For example, 01, 02 and 03
					// end as one entry "01,02,03".
					prevObj = authObject;
				}
			}
		}
	 
	 /**
	 * @param authObjectList
	 * @param prevObj
	 * @param authObject
	 */
	 private void concateLowFieldValues(List<SAPAuthObject> authObjectList, SAPAuthObject prevObj, SAPAuthObject authObject) {
		// using the StringBuilder avoid unnecessary temp String objects creation
		int expectedSize = prevObj.getLowValue().length() + authObject.getLowValue().length() + 1;
		StringBuilder builder = new StringBuilder(expectedSize);
		builder.append(prevObj.getLowValue()).append(",").append(authObject.getLowValue());
		authObject.setLowValue(builder.toString());
		// remove the object once the low field value is determined
		authObjectList.remove(prevObj);
	 }

		public <T extends Iterable<String>> String printList (T list){
			StringBuffer sb = new StringBuffer();

			int count = 0;
			int limit = 29;
			if (list != null) {
				for (String str : list) {
					// At most 30 entries are printed; from the 31st on, "..." replaces the rest.
					// An empty or null list gives "".
					if (count > limit) {
						// when more than the limit, append an ellipsis, remove
						// the last ", "
						// characters appended during the iteration
						sb.setLength(sb.length() - 2);
						sb.append("...");
						break;
					}
					count++;
					sb.append(str).append(", ");
				}
			}

			if (count > 0 && count <= limit) {
				sb.setLength(sb.length() - 2); // remove last ", " characters
			}
			return sb.toString();
		}

			/**
			 * Method to populate CUA Role details
			 * 
			 * @param destination
			 * @param id
			 * @param attrs
			 * @param attrNames
			 * @throws ConnectorException
			 */
			public Attributes<String, Object> populateCUARoleObject(
					JCoDestination destination, String id,
					Attributes<String, Object> attrs, List<String> attrNames)
					throws ConnectorException {

				String cuaSystemName = null;
				String role = null;
				String roleType="Single"; // default is Single

				List<String> tokens = splitIdIntoTokens(id);
				int tokenSize = 0;

				if (!Util.isEmpty(tokens)) {
					tokenSize = tokens.size();
					if (tokenSize > 1) {
						cuaSystemName = tokens.get(0);
						role = tokens.get(1);

						if(tokenSize == 3) {
							roleType = tokens.get(2);
							// A third token other than "X" is used as the type as given, not
							// replaced by "Single".
							if(roleType.trim().equals("X"))
								roleType = "Composite";
							// else let it remain same as single
						}
					}
				}

				// Name and Type are filled only when Subsystem is requested and present.
				if (attrNames.contains("Subsystem")) {
					if(Util.isNotNullOrEmpty(cuaSystemName)) {
						attrs.put("Subsystem", cuaSystemName.trim());

						// format of Name = Sub System name\Role
						if (attrNames.contains("Name")) {
							if(Util.isNotNullOrEmpty(role)) {
								attrs.put("Name", cuaSystemName.trim()+"\\"+role.trim());
							}
						}
						if (attrNames.contains("Type")) {
							if(Util.isNotNullOrEmpty(role)) {
								attrs.put("Type", roleType);
							}
						}
					}
				}
				if(skipWhenSAPOnCloud == false) {
					// This runs even when the id had fewer than two tokens, in which case role is
					// still null.
					getDescriptionData(destination, role, attrs, attrNames);
				}


				return attrs;
			}

			/**
			 * Method to populate CUA Profile details
			 * 
			 * @param destination
			 * @param id
			 * @param attrs
			 * @param attrNames
			 * @throws ConnectorException
			 */
			public Attributes<String, Object> populateCUAProfileObject(
					JCoDestination destination, String id,
					Attributes<String, Object> attrs, List<String> attrNames)
					throws ConnectorException {

				// format of ID = Sub System name\Profile name\Type
				String temp[] = id.split("\\\\");

				String cuaSystemName = null;
				String profile = null;
				String type = null;

				List<String> tokens = splitIdIntoTokens(id);

				if (!Util.isEmpty(tokens)) {
					// All three tokens are required; otherwise subsystem, profile and type stay
					// null.
					if(tokens.size() > 2) {
						cuaSystemName = tokens.get(0);
						profile = tokens.get(1);
						type = tokens.get(2);
					}

				}
				if (attrNames.contains("Subsystem")) {
					if(Util.isNotNullOrEmpty(cuaSystemName)) {
						attrs.put("Subsystem", cuaSystemName.trim());

						// format of Name = Sub System name\Profile name
						if (attrNames.contains("Name")) {
							if(Util.isNotNullOrEmpty(profile)) {
								String prof = cuaSystemName.trim()+"\\"+profile.trim();
								attrs.put("Name", prof);
								attrs.put("ID", prof);

							}
						}
					}
				}

				if (attrNames.contains("Type")) {
					if(Util.isNotNullOrEmpty(type)) {
						type = type.trim();
						String profileType = null;
						// S, C and G map to names regardless of case; any other code is stored
						// unchanged.
						if(type.equalsIgnoreCase("S")) {
							profileType = "Single";
						} else if(type.equalsIgnoreCase("C")) {
							profileType = "Composite";
						} else if(type.equalsIgnoreCase("G")) {
							profileType = "Generated";
						} else {
							profileType = type;
						}
						if(Util.isNotNullOrEmpty(profileType)) {
							attrs.put("Type", profileType);
						}
					}
				}

				// we have to set "Description" here
				if(attrNames.contains("Description")) {
					List<String> conditions = new ArrayList<String>();
					List<String> fields = new ArrayList<String>();

					if(Util.isNotNullOrEmpty(_descriptionLanguage)) {
						// String.valueOf turns a null profile into "null" instead of failing. The
						// language falls back to 'E' when not set.
						conditions.add ("PROFN = '" + String.valueOf(profile).replace("'", "''") + "' AND LANGU = '" +_descriptionLanguage +"'");
					} else {
						conditions.add ("PROFN = '" + String.valueOf(profile).replace("'", "''") + "' AND LANGU = 'E'");
					}

					fields.add ("PTEXT");

					if (log.isDebugEnabled())
						log.debug("Executing RFC_READ_TABLE call to USRSYSPRFT table");

					List<String> resultData = querySAPTable (destination, "USRSYSPRFT", conditions, fields,
							"DATA", "#");
					if(!Util.isEmpty(resultData)) {
						// Only the first matching text row is used.
						String description = resultData.get(0);
						attrs.put("Description", description);
					}

				}


				return attrs;
			}

			private List<String> splitIdIntoTokens(String idString) {
				// split the ID on backslashes and keep at most the first three tokens
				List<String> tokens = new ArrayList<String>();
				// Only the first three tokens are kept; "A\B\C\D" gives [A, B, C]. Trailing empty
				// parts are dropped by split.
				String temp[] = idString.split("\\\\");
				for(int i =0; i < temp.length; i++) {
					if(i == 0) 
						tokens.add(0, temp[0]);
					if(i == 1) 
						tokens.add(1, temp[1]);
					if(i == 2) 
						tokens.add(2, temp[2]);
				}
				return tokens;
			}

		    /**
		     * Method to fetch Profiles associated with CUA Role
		     * @param destination
		     * @param id
		     * @return
		     * @throws ConnectorException
		     */
		    public List<String> getProfilesOfRoles(JCoDestination destination, String id) throws ConnectorException
		    {
		    	List<String> conditions = new ArrayList<String>();
		    	conditions.add ("AGR_NAME = '" + String.valueOf(id).replace("'", "''") + "'");
		    	
				List<String> fields = new ArrayList<String>();
				fields.add ("PROFILE");
				String delimiter = ",";
				
				if (log.isDebugEnabled())
					log.debug("Executing RFC_READ_TABLE call to AGR_PROF table");
				
				// Rows come back joined with "," because this call passes that delimiter.
				List<String> profileList = querySAPTable(destination, "AGR_PROF", conditions, fields, "DATA", delimiter);
				
				return profileList;
		    }

    @ConnectorTracing
    public Attributes<String, Object> populateProfileObject(JCoDestination destination, String id, Attributes<String, Object> attrs, List<String> attrNames) throws ConnectorException {
    	List<String> queryCond = new ArrayList<String>();
        List<String> queryCloumns = new ArrayList();
    	boolean isSingleProfile = false;
    	String description = null;
    	
    	 //Strip SINGLE# prefix
		int pos = id.indexOf("SINGLE#");
		if(pos!=-1) {
			id = id.substring(7);
			isSingleProfile=true;
		}
		
    	// queryCond is shared. The Child Profiles query below runs with only this PROFN condition,
    	// and the LANGU condition is appended later for the Description query. Moving the
    	// description block up would add LANGU to the UST10C query.
    	queryCond.add("PROFN = '"+escapeLiteral(id)+"'");
		if(attrNames.contains("Name")) {
			attrs.put("Name", id);
		}
		
		if(attrNames.contains("Type")) {
			if(isSingleProfile){
				attrs.put("Type", "Single");
			}
			else {
				attrs.put("Type", "Composite");
				
				if(attrNames.contains("Child Profiles")) {
			     
			        List<String> childProfiles = new ArrayList<String>();
			        // queryCloumns is reused across queries and must hold only the column of the
			        // current query.
			        queryCloumns.clear();
			        queryCloumns.add("SUBPROF");
			        if(log.isDebugEnabled()) {
			          log.debug("Executing RFC_READ_TABLE call to UST10C table");
			        }
			        List<String> subProfiles = querySAPTable(destination, "UST10C", queryCond, queryCloumns, "DATA", "#");
			        if(!Util.isEmpty(subProfiles)) {
			        	String subProfDesc = null;
			        	List<String> mapQueryCols = null;
			        	List<String> mapLangCond = null;
			        	for(String prof : subProfiles) {
			        		subProfDesc = null;
			        		mapQueryCols = new ArrayList<String>();
			        		mapQueryCols.add("PTEXT");
			        		mapLangCond = new ArrayList<String>();
			        		mapLangCond.add("PROFN = '"+escapeLiteral(prof)+"'");
			        		// Child profile texts are always read in language 'E', even when
			        		// _descriptionLanguage is set for the main description.
			        		mapLangCond.add("LANGU = 'E'");
			        		//Now run the query to fetch exact description from USR11 table
			        		if(log.isDebugEnabled()) {
			        			log.debug("Executing RFC_READ_TABLE call to USR11 table");
			        		}
			        		List<String> subProfDescList = querySAPTable(destination, "USR11", mapLangCond, mapQueryCols, "DATA", "#");
			        		if(!Util.isEmpty(subProfDescList)) {
			        			subProfDesc = subProfDescList.get(0);
			        			if(Util.isNotNullOrEmpty(subProfDesc)){
			        				childProfiles.add(prof + " ("+subProfDesc+")");
			        				// Skips the bare-name add below, so each child appears once,
			        				// with or without its text.
			        				continue;
			        			}
			        		}
			        		childProfiles.add(prof);
			        	}
			        	// Set only when UST10C returns rows, so with no children the attribute
			        	// stays unset.
			        	attrs.put("Child Profiles", childProfiles);
			        }
				
			        
				}
			}
		}
		
		if(attrNames.contains("Description")) {
			queryCloumns.clear();
			queryCloumns.add("PTEXT");
			 if(Util.isNotNullOrEmpty(_descriptionLanguage)) {
			    queryCond.add("LANGU = '"+escapeLiteral(_descriptionLanguage)+"'");
			 }
			 else {
			    queryCond.add("LANGU = 'E'");
			 }
			if(log.isDebugEnabled()) {
				log.debug("Executing RFC_READ_TABLE call to USR11 table");
			}
			List<String> descList = querySAPTable(destination, "USR11", queryCond, queryCloumns, "DATA", "#");
			if(!Util.isEmpty(descList)){
				description = descList.get(0);
			}
			// Put even when USR11 has no row, so Description may be null.
			attrs.put("Description", description);
		}
		
		if(attrNames.contains("ID")) {
			// description is only fetched when "Description" is also requested. Otherwise ID is
			// the bare id with no text.
			id = Util.isNotNullOrEmpty(description) 
					? id + " (" + description + ")" : id;
			attrs.put("ID", id);
		}

        return attrs;
    }

	    @ConnectorTracing
	    @SuppressWarnings("unchecked")
	    public ResourceObject buildResourceObject(JCoDestination destination, Schema schema, Attributes<String, Object> attrs, Map<String, Object> state) throws ConnectorException { 
	    	Map map = null;
	        String buildRule = getStringAttribute("buildMapRule");
	        if (Util.isNotNullOrEmpty(buildRule)) {
	            Map ruleContext = new HashMap();
	            ruleContext.put("application", getApplication());
	            ruleContext.put("connector", this);
	            ruleContext.put("destination", destination);
	            ruleContext.put("schema", schema);
	            ruleContext.put("object", attrs);
	            ruleContext.put("state", state);
	
	            try {
	                Object result = runRule(buildRule, ruleContext);
	                // Only a Map result replaces attrs. Any other result, or null, leaves the
	                // input attrs for the default transform.
	                if (result != null && result instanceof Map) {
	                    map = (Map)result;
	                    attrs = new Attributes(map);
	                }
	            } catch (GeneralException ge) {
	                throw new ConnectorException(ge);
	            } 
	        }
	        return defaultTransformObject(schema, attrs);
	    }
	
		/**
		 * Determines whether a role is Single or Composite from the AGR_FLAGS table.
		 * 
	     * @param id role name for which the Role Type is being requested
	     * @param destination Connection from pool
	     * @return "Composite" if the role is flagged as a collective role, otherwise "Single"
	     * @throws ConnectorException
	     */
	    @ConnectorTracing
	    private String getRoleType(JCoDestination destination, String id) throws ConnectorException {
			// Any AGR_FLAGS row marking the role as a collective role makes it Composite. No row
			// means Single.
			String type = "Single";
	    	List<String> queryColumns = new ArrayList<String>();
	    	queryColumns.add("AGR_NAME");
			List<String> whereClause = new ArrayList<String>();
		    whereClause.add("AGR_NAME = '"+escapeLiteral(id)+"'");
		    whereClause.add("FLAG_TYPE = 'COLL_AGR'");
		    whereClause.add("FLAG_VALUE = 'X'"); 
			if(log.isDebugEnabled()) {
				log.debug("Executing RFC_READ_TABLE call to AGR_FLAGS table");
			}
	    	List<String> roleDescList = querySAPTable(destination, "AGR_FLAGS", whereClause, queryColumns, "DATA");
			int queryRetRecords = Util.size(roleDescList);
			if(queryRetRecords>0) { type = "Composite"; }
			
			return type;
	    }
	    
	   @ConnectorTracing
	   private void getDescriptionData(JCoDestination destination , String roleName, Attributes<String, Object> attrs,
	    	List<String> attrNames) throws ConnectorException {
	    	JCoFunction getLongDescRfc = null; 
	    	String val = null;
	    	String longDescription = null;
				 getLongDescRfc = getFunction(destination, "RFC_READ_TABLE");
				 getLongDescRfc.getImportParameterList().setValue("QUERY_TABLE", "AGR_TEXTS");
				 getLongDescRfc.getImportParameterList().setValue("DELIMITER", "#");
				 
				 //Setting field table first --only LINE and TEXT are required.
				 JCoTable fieldTable = getTable(getLongDescRfc, "FIELDS");
				 // appendRow moves the cursor to the new row, so each setValue fills the row just
				 // added.
				 fieldTable.appendRow();
				 fieldTable.setValue("FIELDNAME", "LINE");
				 fieldTable.appendRow();
				 fieldTable.setValue("FIELDNAME", "TEXT");
				 
				 //Setting option table
				 JCoTable optionTable = getTable(getLongDescRfc, "OPTIONS");
				 optionTable.appendRow();
				 optionTable.setValue("TEXT", "AGR_NAME = '"+escapeLiteral(roleName)+"'");
				 // RFC_READ_TABLE joins all OPTIONS rows into one WHERE clause, so this second row
				 // starts with a space and AND to continue the first row's condition.
				 optionTable.appendRow();
				 if(Util.isNotNullOrEmpty(_descriptionLanguage)){
					 optionTable.setValue("TEXT", " AND SPRAS = '"+escapeLiteral(_descriptionLanguage)+"'");
				 }
				 else {
				 	optionTable.setValue("TEXT", " AND SPRAS = 'E'");
				 }
				 
				 //Execute the RFC now
				 try {
						getLongDescRfc.execute(destination);
				} catch (JCoException e) {
					throw new ConnectorException(e);
				}	 
	                // Table Parameters, sorted by line number
	                TreeMap map= new TreeMap();
	                JCoTable ags = getTable(getLongDescRfc, "DATA");
	                int rowCount = ags.getNumRows();
	                for (int i = 0; i < rowCount; i++) {
	                    ags.setRow(i);
	                    val = ags.getString("WA");
	                    if(!Util.isEmpty(val)) {

	                        // With DELIMITER '#' and FIELDS set to LINE then TEXT, each row reads
	                        // "LINE#TEXT". Only the first '#' splits, so a '#' inside the text
	                        // stays in the value.
	                        int indexOfDelimeter =  val.indexOf("#");
							if(log.isDebugEnabled()) {
								log.debug("Row: "+i + " value :"+val);
							}	                            
	                        String lineNumber = val.substring(0,indexOfDelimeter).trim();
	                        String value = val.substring(indexOfDelimeter + 1).trim();
	                        map.put(Integer.parseInt(lineNumber), value);
	                    }
	                }

	                if(!Util.isEmpty(map)) {
						if(log.isDebugEnabled()) {
							log.debug("After sorting role description : "+map);
						}                	
	                	// The lowest line becomes Description and the rest join into Long
	                	// Description, each followed by a space. Lines {1:"A", 2:"B", 3:"C"} give
	                	// "A" and "B C ".
	                	List<String> values = new ArrayList<String>(map.values());
	                	if(attrNames.contains("Description") && Util.size(values)>0){
	                		String description = values.get(0);
	                		attrs.put("Description", description);
	                	}
	                	
	                	if(attrNames.contains("Long Description") && Util.size(values)> 1 ){
	                		int sizeOfValues = values.size();
	                		longDescription = "";
	                		for(int i = 1 ; i < sizeOfValues ; i++) {
	                			longDescription = longDescription + values.get(i) + " ";
	                		}
	                		if(Util.isNotNullOrEmpty(longDescription)){
	                			attrs.put("Long Description", longDescription);
	                		}
	                		
	                	}
	                }
			
	    }
	    
	    /*
	     * Get generated profile name.
	     * 
	     */
	    @ConnectorTracing
	    private String getGeneratedProfile(JCoDestination destination, String roleName) throws ConnectorException {//NOPMD
	    	String genProfileName = null;

	    	List<String> queryCol = new ArrayList<String>();
	    	queryCol.add("PROFILE");
	    	List<String>  queryCond = new ArrayList<String>();
	    	queryCond.add("AGR_NAME = '"+escapeLiteral(roleName)+"'");

	    	if(log.isDebugEnabled()) {
	    		log.debug("Executing RFC_READ_TABLE call to AGR_PROF table");
	    	}
			// With several generated profiles only the first row is used. Returns null when none
			// exists.
			List<String> genProfileList =  querySAPTable(destination, "AGR_PROF", queryCond, queryCol, "DATA", null);
			if(!Util.isEmpty(genProfileList)){
				genProfileName = genProfileList.get(0);
			}

	    	return genProfileName;
	    }
    
		/**
		 * This method is used to filter the duplicate tcodes. Tcodes contained
		 * in the directly assigned list are removed from the other list.
		 * 
		 * @param directAssignedTcodes
		 * @param allTcodes
		 * @return tcodes of allTcodes that are not in directAssignedTcodes
		 */
		@ConnectorTracing
		private List<String> filterDirectAssignedCodes(List<String> directAssignedTcodes, List<String> allTcodes) {
			// When either list is empty, allTcodes itself is returned, or null if it was null.
			// Otherwise a new list keeps allTcodes order and duplicates.
			List<String> tcodes = allTcodes;
			if(!Util.isEmpty(directAssignedTcodes) && !Util.isEmpty(allTcodes)) {

				tcodes = new ArrayList<String>();
				for(String tcode : allTcodes) {
					if(!directAssignedTcodes.contains(tcode)){
						tcodes.add(tcode);
					}
				}

			}
			
			return tcodes;
		}
		
	    @ConnectorTracing
	    private boolean isCompositeRole(branobex.object.Attributes<String, Object> obj) {
	    	boolean flag = false;
	    	String type = obj.getString("Type");
	    	// Only the exact string "Composite" counts. A null or other Type gives false.
	    	if("Composite".equals(type)) flag = true;
	    	return flag;
	    }
	    
	    @ConnectorTracing
	    protected List<String> getChildRoles(JCoDestination destination, String roleName) throws ConnectorException {
	    	List<String> childRolesList = null;
			try {
				JCoFunction getChildrenRoles = getFunction(destination, "COLL_ACTGROUPS_GET_ACTGROUPS");
				 
				getChildrenRoles.getImportParameterList().setValue("ACTIVITY_GROUP", roleName);
				// A blank flag is false in ABAP, so role texts are not read.
				getChildrenRoles.getImportParameterList().setValue("READ_TEXTS", " ");
				getChildrenRoles.execute(destination);
				checkForExceptions(getChildrenRoles);
				List<String> childroles = getColumnValues(getChildrenRoles, "ACTIVITY_GROUPS_ATTR", "CHILD_AGR");
				if(!Util.isEmpty(childroles)) {
					childRolesList = childroles;
				}
			} catch (JCoException e) {
				throw new ConnectorException(e);
			}

	    	// Null, not an empty list, when the role has no children.
	    	return childRolesList;
	    }
	    
	    
	    
	    /**
	     * Gets the tCodes for a role.
	     * 
	     * @param destination
	     * @param roleName
	     * @return List<String>
	     * @throws ConnectorException
	     */
	    @ConnectorTracing
	    protected List<String> getTcodes(JCoDestination destination, String roleName) throws ConnectorException {
	    	List<String> tcodes = null;

	    	JCoFunction  getTcodes = getFunction(destination, "MENU_AGR_TREE_READ_HIERARCHY");
	    	getTcodes.getImportParameterList().setValue("ACTIVITY_GROUP", roleName);
	    	JCoParameterList childParams = getTcodes.getTableParameterList();
	    	// Inactive JCo table parameters are not transferred, so only TCODES comes back.
	    	if (childParams != null) {
	    		childParams.setActive("URLS", false);
	    		childParams.setActive("TEXTS", false);
	    		childParams.setActive("ADD_DETAILS", false);
	    		childParams.setActive("NODES", false);
	    	}
	    	executeFunction(destination, getTcodes);

	    	List<String> tcodeList = getColumnValues(getTcodes, "TCODES", "TCODE");
	    	if(!Util.isEmpty(tcodeList)){
	    		tcodes = tcodeList;
	    	}

	    	// Null, not an empty list, when the role has no tcodes.
	    	return tcodes;
	    }
	    
	    @ConnectorTracing
	    protected List<String> getTcodesFromTable(JCoDestination destination, String roleName) throws ConnectorException {
	    	List<String> tcodes = null;
	    	List<String> queryColumn = new ArrayList<String>();
	    	queryColumn.add("TCODE");
	    	List<String> queryCondn = new ArrayList<String>();
	    	queryCondn.add("AGR_NAME = '"+escapeLiteral(roleName)+"'");
			if(log.isDebugEnabled()) {
				log.debug("Executing RFC_READ_TABLE call to AGR_TCODES table");
			}
	    	List<String> roleTcodesList = querySAPTable(destination, "AGR_TCODES", queryCondn, queryColumn, "DATA", null);  
	    	if(!Util.isEmpty(roleTcodesList)) {
	    		tcodes = roleTcodesList;
	    	}
	    	
	    	// Null when AGR_TCODES has no row for the role.
	    	return tcodes;
	    }
	    
	    @ConnectorTracing
	    protected String getLanguage() {
	    	String lang = getStringAttribute("clientLanguage");
	        if (Util.isNullOrEmpty(lang)) {
	        	// Falls back to "EN" when clientLanguage is unset or empty.
	        	lang = "EN";
	        }
	        return lang;
	    }
	    
	    /*
	     * Doubles single quotes so the value stays inside an ABAP string literal.
	     */
	    private static String escapeLiteral(String value) {
	    	// Doubling quotes keeps the value inside the quoted literal, e.g. A'B becomes A''B.
	    	// Null passes through as null.
	    	return value == null ? null : value.replace("'", "''");
	    }

    /**
     * Builds one account object for a SAP user from BAPI_USER_GET_DETAIL. Optional lists, license
     * data, and role and profile lookups are added only when the schema or the flags call for
     * them. In delta aggregation it may return a bare deletion marker instead, and a failed lookup
     * may surface as ObjectNotFoundException.
     */
    private ResourceObject buildAccountObject(JCoDestination destination, Schema schema, String id, Map<String, Object> state, Map<String, Object> options) throws ConnectorException {

        List attrNames = schema.getAttributeNames();
        // Get User Detail
        JCoFunction getDetail = getFunction(destination, "BAPI_USER_GET_DETAIL");
        JCoParameterList tableParameters = getDetail.getImportParameterList();
        tableParameters.setValue("USERNAME", id);
        // Marks the LASTMODIFIED export inactive so the call does not fill it. Nothing below reads
        // it.
        getDetail.getExportParameterList().setActive("LASTMODIFIED", false);
        // The lookup call doubles as an existence check, so it must run before any structure is
        // read. Its outcome, together with _isEntityExisting, decides whether the method returns a
        // deletion marker, throws ObjectNotFoundException, or builds the full object.
        try {
            executeFunctionForTable(destination, getDetail, null);
            // In delta aggregation, a user not yet marked as existing is returned as deleted
            if (this._isDeltaAggregation && !this._isEntityExisting) {
                ResourceObject resourceObject = new ResourceObject();
                resourceObject.setIdentity(id);
                resourceObject.setDelete(true);
                this._isEntityExisting = true;
                return resourceObject;
            }
        } catch (ConnectorException ce) {
            // A failed lookup while the flag is still false is reported as
            // ObjectNotFoundException, and the flag is set true. If the flag is already true, the
            // original ConnectorException is rethrown unchanged.
            if (!this._isEntityExisting) {
                if (log.isDebugEnabled()) {
                    log.debug("Entity does not exist " + id);
                }
                this._isEntityExisting = true;
                throw new ObjectNotFoundException("Object Not Found " + id);
            } else {
                throw ce;
            }
        }

        // Attributes are merged with putAll in the order the structures are read, so a later
        // structure overwrites any earlier key with the same display name.
        Attributes attrs = new Attributes();
        // Get Address Attributes
        JCoStructure address = getDetail.getExportParameterList().getStructure("ADDRESS");
        if (address != null) {
            Attributes addressAttrs = buildAttributesFromStructure(address);
            // Language keys are single characters compared case-sensitively, so a and A map to
            // different languages. A code not listed is stored unchanged, and an empty or null
            // value removes the key so no blank attribute is emitted.
            String commLang = addressAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P"));
            if (Util.isNotNullOrEmpty(commLang)) {
                // get language name from abbreviation
                if (commLang.equals("a")) {
                    commLang = "Afrikaans";
                } else if (commLang.equals("A")) {
                    commLang = "Arabic";
                } else if (commLang.equals("W")) {
                    commLang = "Bulgarian";
                } else if (commLang.equals("c")) {
                    commLang = "Catalan";
                } else if (commLang.equals("1")) {
                    commLang = "Chinese";
                } else if (commLang.equals("M")) {
                    commLang = "Chinese traditional";
                } else if (commLang.equals("6")) {
                    commLang = "Croatian";
                } else if (commLang.equals("Z")) {
                    commLang = "Customer reserve";
                } else if (commLang.equals("C")) {
                    commLang = "Czech";
                } else if (commLang.equals("K")) {
                    commLang = "Danish";
                } else if (commLang.equals("N")) {
                    commLang = "Dutch";
                } else if (commLang.equals("E")) {
                    commLang = "English";
                } else if (commLang.equals("9")) {
                    commLang = "Estonian";
                } else if (commLang.equals("U")) {
                    commLang = "Finnish";
                } else if (commLang.equals("F")) {
                    commLang = "French";
                } else if (commLang.equals("D")) {
                    commLang = "German";
                } else if (commLang.equals("G")) {
                    commLang = "Greek";
                } else if (commLang.equals("B")) {
                    commLang = "Hebrew";
                } else if (commLang.equals("H")) {
                    commLang = "Hungarian";
                } else if (commLang.equals("b")) {
                    commLang = "Icelandic";
                } else if (commLang.equals("i")) {
                    commLang = "Indonesian";
                } else if (commLang.equals("I")) {
                    commLang = "Italian";
                } else if (commLang.equals("J")) {
                    commLang = "Japanese";
                } else if (commLang.equals("3")) {
                    commLang = "Korean";
                } else if (commLang.equals("Y")) {
                    commLang = "Latvian";
                } else if (commLang.equals("X")) {
                    commLang = "Lithuanian";
                } else if (commLang.equals("7")) {
                    commLang = "Malay";
                } else if (commLang.equals("O")) {
                    commLang = "Norwegian";
                } else if (commLang.equals("L")) {
                    commLang = "Polish";
                } else if (commLang.equals("P")) {
                    commLang = "Portugese";
                } else if (commLang.equals("4")) {
                    commLang = "Romanian";
                } else if (commLang.equals("R")) {
                    commLang = "Russian";
                } else if (commLang.equals("0")) {
                    commLang = "Serbian";
                } else if (commLang.equals("d")) {
                    commLang = "Serbian (Latin)";
                } else if (commLang.equals("Q")) {
                    commLang = "Slovak";
                } else if (commLang.equals("5")) {
                    commLang = "Slovenian";
                } else if (commLang.equals("S")) {
                    commLang = "Spanish";
                } else if (commLang.equals("V")) {
                    commLang = "Swedish";
                } else if (commLang.equals("2")) {
                    commLang = "Thai";
                } else if (commLang.equals("T")) {
                    commLang = "Turkish";
                } else if (commLang.equals("8")) {
                    commLang = "Ukrainian";
                }
                addressAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P"), commLang);
            } else {
                addressAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P"));
            }

            attrs.putAll(addressAttrs);
        }

        // Get License Data
        if (!this._skipLicenseData && schema.getAttributeDefinition("Contractual User Type ID") != null) {
            // The license lookup uses the escaped id, while the username attribute below keeps the
            // raw id.
            String tempid = escapeSpecialCharactor(id);
            Attributes licenseAttrs = getLicenseDataOfUser(destination, tempid, this._isCUASystem, getDetail);

            attrs.putAll(licenseAttrs);
        }
        // Set after the address and license data so neither can replace the user name. Later
        // putAll calls could still replace it if a structure yields the same display name.
        attrs.put(ATTRIBUTE_MAPPER.getDisplayName("USERNAME"), id);

        // Get User Logon Data
        JCoStructure logonData = getDetail.getExportParameterList().getStructure("LOGONDATA");
        if (logonData != null) {
            Attributes logonAttrs = buildAttributesFromStructure(logonData);
            String userType = logonAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("USTYP"));
            if (Util.isNotNullOrEmpty(userType)) {
                String val = logonAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("USTYP"));
                // Known user type codes become readable labels. Any other code is kept as
                // returned.
                if (val.equals("A")) {
                    val = "Dialog";
                } else if (val.equals("B")) {
                    val = "System";
                } else if (val.equals("C")) {
                    val = "Communications Data";
                } else if (val.equals("L")) {
                    val = "Reference (Logon not possible)";
                } else if (val.equals("S")) {
                    val = "Service";
                }
                logonAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("USTYP"), val);
            } else {
                logonAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("USTYP"));
            }
            attrs.putAll(logonAttrs);
        }

        // Read only when the schema declares Parameters, and stored only when at least one entry
        // results.
        if (attrNames.contains("Parameters")) {
            // Get Parameters table

            JCoTable parameters = getTable(getDetail, "PARAMETER1");
            List parameterList = getParametersList(parameters);
            if (Util.size(parameterList) > 0)
                attrs.put("Parameters", parameterList);
        }

        // Get User Defaults
        JCoStructure defaults = getDetail.getExportParameterList().getStructure("DEFAULTS");
        if (defaults != null) {
            Attributes defaultAttrs = buildAttributesFromStructure(defaults);

            String checkIndicator = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"));
            if (Util.isNotNullOrEmpty(checkIndicator)) {
                // Only X and * are translated, and other values pass through unchanged. The
                // decimal, print and time settings below follow the same rule.
                if (checkIndicator.equals("X"))
                    checkIndicator = "Yes";
                else if (checkIndicator.equals("*"))
                    checkIndicator = "No";
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"), checkIndicator);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"));
            }

            // DATFM codes 1 to 9 and A to C become readable patterns. Any other code is stored as
            // returned.
            String dateFormat = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("DATFM"));
            if (Util.isNotNullOrEmpty(dateFormat)) {
                if (dateFormat.equals("1"))
                    dateFormat = "DD.MM.YYYY";
                else if (dateFormat.equals("2"))
                    dateFormat = "MM/DD/YYYY";
                else if (dateFormat.equals("3"))
                    dateFormat = "MM-DD-YYYY";
                else if (dateFormat.equals("4"))
                    dateFormat = "YYYY.MM.DD";
                else if (dateFormat.equals("5"))
                    dateFormat = "YYYY/MM/DD";
                else if (dateFormat.equals("6"))
                    dateFormat = "YYYY-MM-DD";
                else if (dateFormat.equals("7"))
                    dateFormat = "GYY.MM.DD (Japanese Date)";
                else if (dateFormat.equals("8"))
                    dateFormat = "GYY/MM/DD (Japanese Date)";
                else if (dateFormat.equals("9"))
                    dateFormat = "GYY-MM-DD (Japanese Date)";
                else if (dateFormat.equals("A"))
                    dateFormat = "YYYY/MM/DD (Islamic Date 1)";
                else if (dateFormat.equals("B"))
                    dateFormat = "YYYY/MM/DD (Islamic Date 2)";
                else if (dateFormat.equals("C"))
                    dateFormat = "YYYY/MM/DD (Iranian Date)";
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("DATFM"), dateFormat);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("DATFM"));
            }

            String decimalNotation = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"));
            if (Util.isNotNullOrEmpty(decimalNotation)) {
                if (decimalNotation.equals("*"))
                    decimalNotation = "1.234.567,89";
                else if (decimalNotation.equals("X"))
                    decimalNotation = "1,234,567.89";
                else if (decimalNotation.equals("Y"))
                    decimalNotation = "1 234 567,89";
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"), decimalNotation);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"));
            }

            // Same mapping as the communication language above. Keep the two tables in step when
            // adding a code.
            String logonLang = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("LANGU"));
            if (Util.isNotNullOrEmpty(logonLang)) {
                // get language name from abbreviation
                if (logonLang.equals("a")) {
                    logonLang = "Afrikaans";
                } else if (logonLang.equals("A")) {
                    logonLang = "Arabic";
                } else if (logonLang.equals("W")) {
                    logonLang = "Bulgarian";
                } else if (logonLang.equals("c")) {
                    logonLang = "Catalan";
                } else if (logonLang.equals("1")) {
                    logonLang = "Chinese";
                } else if (logonLang.equals("M")) {
                    logonLang = "Chinese traditional";
                } else if (logonLang.equals("6")) {
                    logonLang = "Croatian";
                } else if (logonLang.equals("Z")) {
                    logonLang = "Customer reserve";
                } else if (logonLang.equals("C")) {
                    logonLang = "Czech";
                } else if (logonLang.equals("K")) {
                    logonLang = "Danish";
                } else if (logonLang.equals("N")) {
                    logonLang = "Dutch";
                } else if (logonLang.equals("E")) {
                    logonLang = "English";
                } else if (logonLang.equals("9")) {
                    logonLang = "Estonian";
                } else if (logonLang.equals("U")) {
                    logonLang = "Finnish";
                } else if (logonLang.equals("F")) {
                    logonLang = "French";
                } else if (logonLang.equals("D")) {
                    logonLang = "German";
                } else if (logonLang.equals("G")) {
                    logonLang = "Greek";
                } else if (logonLang.equals("B")) {
                    logonLang = "Hebrew";
                } else if (logonLang.equals("H")) {
                    logonLang = "Hungarian";
                } else if (logonLang.equals("b")) {
                    logonLang = "Icelandic";
                } else if (logonLang.equals("i")) {
                    logonLang = "Indonesian";
                } else if (logonLang.equals("I")) {
                    logonLang = "Italian";
                } else if (logonLang.equals("J")) {
                    logonLang = "Japanese";
                } else if (logonLang.equals("3")) {
                    logonLang = "Korean";
                } else if (logonLang.equals("Y")) {
                    logonLang = "Latvian";
                } else if (logonLang.equals("X")) {
                    logonLang = "Lithuanian";
                } else if (logonLang.equals("7")) {
                    logonLang = "Malay";
                } else if (logonLang.equals("O")) {
                    logonLang = "Norwegian";
                } else if (logonLang.equals("L")) {
                    logonLang = "Polish";
                } else if (logonLang.equals("P")) {
                    logonLang = "Portugese";
                } else if (logonLang.equals("4")) {
                    logonLang = "Romanian";
                } else if (logonLang.equals("R")) {
                    logonLang = "Russian";
                } else if (logonLang.equals("0")) {
                    logonLang = "Serbian";
                } else if (logonLang.equals("d")) {
                    logonLang = "Serbian (Latin)";
                } else if (logonLang.equals("Q")) {
                    logonLang = "Slovak";
                } else if (logonLang.equals("5")) {
                    logonLang = "Slovenian";
                } else if (logonLang.equals("S")) {
                    logonLang = "Spanish";
                } else if (logonLang.equals("V")) {
                    logonLang = "Swedish";
                } else if (logonLang.equals("2")) {
                    logonLang = "Thai";
                } else if (logonLang.equals("T")) {
                    logonLang = "Turkish";
                } else if (logonLang.equals("8")) {
                    logonLang = "Ukrainian";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("LANGU"), logonLang);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("LANGU"));
                // LANGU is also removed from attrs, because an earlier merge may already have put
                // a key with that display name there. Without this, an empty logon language would
                // leave that older value in place.
                attrs.remove(ATTRIBUTE_MAPPER.getDisplayName("LANGU"));
            }

            String delAfterPrint = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("SPDA"));
            if (Util.isNotNullOrEmpty(delAfterPrint)) {
                if (delAfterPrint.equals("D"))
                    delAfterPrint = "Yes";
                else if (delAfterPrint.equals("K"))
                    delAfterPrint = "No";
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("SPDA"), delAfterPrint);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("SPDA"));
            }

            String printImmed = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("SPDB"));
            if (Util.isNotNullOrEmpty(printImmed)) {
                if (printImmed.equals("G"))
                    printImmed = "Yes";
                else if (printImmed.equals("H"))
                    printImmed = "No";
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("SPDB"), printImmed);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("SPDB"));
            }

            String timeFormat = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"));
            if (Util.isNotNullOrEmpty(timeFormat)) {
                if (timeFormat.equals("0"))
                    timeFormat = "24 Hour Format (Example: 12:05:10)";
                else if (timeFormat.equals("1"))
                    timeFormat = "12 Hour Format (Example:12:05:10 PM)";
                else if (timeFormat.equals("2"))
                    timeFormat = "12 Hour Format (Example: 12:05:10 pm)";
                else if (timeFormat.equals("3"))
                    timeFormat = "Hours from 0 to 11 (Example:00:05:10 PM)";
                else if (timeFormat.equals("4"))
                    timeFormat = "Hours from 0 to 11 (Example: 00:05:10 pm)";
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"), timeFormat);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"));
            }

            attrs.putAll(defaultAttrs);
        }

        JCoStructure snc = getStructure(getDetail, "SNC", false);
        if (snc != null) {
            Attributes sncAttrs = buildAttributesFromStructure(snc);
            String sncName = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("PNAME"));
            // The name is written back unchanged, so this block only drops an empty value.
            // REF_USER below follows the same rule.
            if (Util.isNotNullOrEmpty(sncName)) {
                String val = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("PNAME"));
                sncAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("PNAME"), val);
            } else {
                sncAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("PNAME"));
            }

            String guiFlag = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"));
            if (Util.isNotNullOrEmpty(guiFlag)) {
                String val = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"));
                if (val.equals("X"))
                    attrs.put(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"), new Boolean(true));
                else if (val.equals(""))
                    attrs.put(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"), new Boolean(false));
            } else {
                sncAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"));
            }

            attrs.putAll(sncAttrs);
        }

        // REFERENCE User
        JCoStructure refUser = getStructure(getDetail, "REF_USER", false);
        if (refUser != null) {
            Attributes refUserAttrs = buildAttributesFromStructure(refUser);
            String refuser = refUserAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"));
            if (Util.isNotNullOrEmpty(refuser)) {
                String val = refUserAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"));
                refUserAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"), val);
            } else {
                refUserAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"));
            }

            attrs.putAll(refUserAttrs);
        }
        if (attrNames.contains("Remote Communication List")) {
            // Each list attribute is fetched only when the schema names it and stored only when
            // non-empty. An empty table and an absent attribute therefore look the same to the
            // caller.
            List remoteCommunication = getColumnValues(getDetail, "ADDCOMREM", "COMM_NOTES");
            if (Util.size(remoteCommunication) > 0) {
                attrs.put("Remote Communication List", remoteCommunication);
            }
        }

        if (attrNames.contains("Fax List")) {
            List fax = getColumnValues(getDetail, "ADDFAX", "FAX");
            if (Util.size(fax) > 0) {
                attrs.put("Fax List", fax);
            }
        }

        if (attrNames.contains("Pager SMS List")) {
            JCoTable pager = getTable(getDetail, "ADDPAG");
            if (pager != null) {
                List pagerList = new ArrayList();
                // Each row becomes type#number, so type X with number 123 gives X#123. A row
                // missing either part is dropped.
                for (int i = 0; i < pager.getNumRows(); i++) {
                    pager.setRow(i);
                    String pagerType = pager.getString("PAGER_TYPE");
                    String pagerNo = pager.getString("PAGER");
                    if (Util.isNotNullOrEmpty(pagerType) && Util.isNotNullOrEmpty(pagerNo))
                        pagerList.add(pagerType + "#" + pagerNo);
                }
                if (Util.size(pagerList) > 0) {
                    attrs.put("Pager SMS List", pagerList);
                }
            }
        }

        if (attrNames.contains("Printer List")) {
            List printer = getColumnValues(getDetail, "ADDPRT", "PRINT_DEST");
            if (Util.size(printer) > 0) {
                attrs.put("Printer List", printer);
            }
        }

        if (attrNames.contains("Remote Function Call List")) {
            List remoteFunctionCall = getColumnValues(getDetail, "ADDRFC", "LOG_DEST");
            if (Util.size(remoteFunctionCall) > 0) {
                attrs.put("Remote Function Call List", remoteFunctionCall);
            }
        }

        if (attrNames.contains("Remote Mail List")) {
            List remoteMail = getColumnValues(getDetail, "ADDRML", "R_MAIL");
            if (Util.size(remoteMail) > 0) {
                attrs.put("Remote Mail List", remoteMail);
            }
        }

        if (attrNames.contains("E-Mail List")) {
            List eMail = getColumnValues(getDetail, "ADDSMTP", "E_MAIL");
            if (Util.size(eMail) > 0) {
                attrs.put("E-Mail List", eMail);
            }
        }

        if (attrNames.contains("Telephone List")) {
            List telephone = getColumnValues(getDetail, "ADDTEL", "TELEPHONE");
            if (Util.size(telephone) > 0) {
                attrs.put("Telephone List", telephone);
            }
        }

        if (attrNames.contains("Telex List")) {
            List telex = getColumnValues(getDetail, "ADDTLX", "TELEX_NO");
            if (Util.size(telex) > 0) {
                attrs.put("Telex List", telex);
            }
        }

        if (attrNames.contains("Teletex List")) {
            List teletex = getColumnValues(getDetail, "ADDTTX", "TELETEX");
            if (Util.size(teletex) > 0) {
                attrs.put("Teletex List", teletex);
            }
        }

        if (attrNames.contains("URL Homepage List")) {
            JCoTable urlHomepage = getTable(getDetail, "ADDURI");
            if (urlHomepage != null) {
                List urlHomepageList = new ArrayList();
                // Rows are joined as type#value in the same way as the pager list, and rows
                // missing either part are dropped.
                for (int i = 0; i < urlHomepage.getNumRows(); i++) {
                    urlHomepage.setRow(i);
                    String uriType = urlHomepage.getString("URI_TYPE");
                    String uri = urlHomepage.getString("URI");
                    if (Util.isNotNullOrEmpty(uriType) && Util.isNotNullOrEmpty(uri))
                        urlHomepageList.add(uriType + "#" + uri);
                }
                if (Util.size(urlHomepageList) > 0) {
                    attrs.put("URL Homepage List", urlHomepageList);
                }
            }
        }

        if (attrNames.contains("X.400 List")) {
            List x400 = getColumnValues(getDetail, "ADDX400", "ORGANIZATN");
            if (Util.size(x400) > 0) {
                attrs.put("X.400 List", x400);
            }
        }

        // User Aliases
        if (attrNames.contains(ATTRIBUTE_MAPPER.getDisplayName("USERALIAS"))) {
            // The ALIAS fields are merged flat into attrs under their own display names, not
            // nested under the alias attribute. COMPANY below does the same.
            JCoStructure alias = getDetail.getExportParameterList().getStructure("ALIAS");
            Attributes subAttributes = buildAttributesFromStructure(alias);
            attrs.putAll(subAttributes);
        }

        if (attrNames.contains(ATTRIBUTE_MAPPER.getDisplayName("COMPANY"))) {
            JCoStructure alias = getDetail.getExportParameterList().getStructure("COMPANY");
            Attributes subAttributes = buildAttributesFromStructure(alias);
            attrs.putAll(subAttributes);
        }

        if (attrNames.contains("User Groups")) {
            List userGroups = getColumnValues(getDetail, "GROUPS", "USERGROUP");
            if (Util.size(userGroups) > 0) {
                attrs.put("User Groups", userGroups);
            }
        }

        // Get Admin Data, or read TRDAT from the USR02 table when it is missing
        JCoStructure adminData = getStructure(getDetail, "ADMINDATA", false);
        if (adminData != null) {
            Attributes adminDataAttrs = buildAttributesFromStructure(adminData);
            attrs.putAll(adminDataAttrs);
        } else if (adminData == null) {
            ArrayList conditions = new ArrayList();
            String tempid = escapeSpecialCharactor(id);
            conditions.add("BNAME = '" + tempid + "'");
            List fields = new ArrayList();
            fields.add("TRDAT");// pull the TRDAT(last_logon_date) attribute
            if (log.isDebugEnabled()) {
                log.debug("Executing RFC_READ_TABLE call to USR02 table");
            }
            List licStrDates = querySAPTable(destination, "USR02", conditions, fields, "DATA");
            if (!Util.isEmpty(licStrDates)) {
                // If several rows come back, each one overwrites TRDAT and the last row that
                // parses wins. A value that fails to parse is logged and skipped, so the attribute
                // keeps any earlier value or stays absent.
                for (Object obj : licStrDates) {
                    String licdate = (String) obj;
                    if (Util.isNotNullOrEmpty(licdate)) {
                        df = new SimpleDateFormat(licenseDateFormatString);
                        try {
                            licenseDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                            // An all-zero date is stored as the literal 00.00.0000 without
                            // parsing, keeping the dd.MM.yyyy shape used for real dates.
                            if (licdate.equalsIgnoreCase("00000000")) {
                                licdate = "00.00.0000";
                                attrs.put(ATTRIBUTE_MAPPER.getDisplayName("TRDAT"), licdate);
                            } else {
                                // Other values are parsed with licenseDateFormatString and
                                // rewritten as dd.MM.yyyy. For example, day 5 of month 7 becomes
                                // 05.07 followed by the four-digit year.
                                Date licStrDate = df.parse(licdate);
                                attrs.put(ATTRIBUTE_MAPPER.getDisplayName("TRDAT"), licenseDateFormat.format(licStrDate));
                            }
                        } catch (ParseException pe) {
                            if (log.isErrorEnabled()) {
                                log.error("\nException occured. ", pe);
                            }
                        }
                    }
                }
            }
        }

        // Check Lock status
        JCoStructure isLocked = getStructure(getDetail, "ISLOCKED", false);
        if (isLocked != null) {
            Attributes lockedAttrs = buildAttributesFromStructure(isLocked);
            if (lockedAttrs != null) {
                boolean disabled = false;
                String local = lockedAttrs.getString("LOCAL_LOCK");
                // A local or a global lock code of L marks the account disabled. Only an exact L
                // counts, and the flag is only ever set to true, so an unlocked account simply
                // lacks IIQDisabled.
                if (Util.nullSafeCompareTo("L", local) == 0)
                    disabled = true;
                String global = lockedAttrs.getString("GLOB_LOCK");
                if (Util.nullSafeCompareTo("L", global) == 0)
                    disabled = true;
                if (disabled) {
                    attrs.put("IIQDisabled", new Boolean(true));
                }
                boolean locked = false;
                String wrngLogon = lockedAttrs.getString("WRNG_LOGON");
                // A wrong-logon lock of L is reported as IIQLocked rather than disabled, keeping
                // it apart from the local and global locks above.
                if (Util.nullSafeCompareTo("L", wrngLogon) == 0)
                    locked = true;
                String nopw = lockedAttrs.getString("NO_USER_PW");
                // NO_USER_PW of L sets the attribute named by CODVN's display name to true. It is
                // never set to false.
                if (Util.nullSafeCompareTo("L", nopw) == 0) {
                    attrs.put(ATTRIBUTE_MAPPER.getDisplayName("CODVN"), new Boolean(true));
                }

                if (locked)
                    attrs.put("IIQLocked", new Boolean(true));
            }
        }

        /**
         * If system is CUA system, fetch Systems from GETDETAIL and Roles from BAPI_USER_LOCACTGROUPS_READ otherwise
         * fetch Roles from GETDETAIL bapi
         *
         * If system is CUA system, fetch Profile from BAPI_USER_LOCPROFILES_READ otherwise fetch Profiles from GETDETAIL
         * bapi
         *
         */
        if (this._isCUASystem) {
            // Getting Systems of the CUA system only
            if (attrNames.contains("Systems")) {
                // On a CUA system the Systems list comes from the same detail call. Roles and
                // profiles each need a separate BAPI round trip, made only when the schema asks
                // for them.
                List systems = getColumnValues(getDetail, "SYSTEMS", "SUBSYSTEM");
                if (Util.size(systems) > 0) {
                    attrs.put("Systems", systems);
                }
            }
            if (attrNames.contains("Roles")) {
                // Local role assignments are read with BAPI_USER_LOCACTGROUPS_READ. Both the role
                // names and the role details come from its ACTIVITYGROUPS table.
                JCoFunction localRolesRead = getFunction(destination, "BAPI_USER_LOCACTGROUPS_READ");
                localRolesRead.getImportParameterList().setValue("USERNAME", id);
                executeFunction(destination, localRolesRead);
                List localRoles = buildCUARoleNames(localRolesRead, "ACTIVITYGROUPS");
                if (Util.size(localRoles) > 0) {
                    attrs.put("Roles", localRoles);
                }

                List roleDetails = getRoleDetails(localRolesRead, "ACTIVITYGROUPS", options);
                if (!Util.isEmpty(roleDetails)) {
                    attrs.put("Role Details", roleDetails);
                }
            }
            if (attrNames.contains("Profiles")) {
                // Local profiles come from BAPI_USER_LOCPROFILES_READ and, unlike the non-CUA
                // branch, carry no USR11 descriptions.
                JCoFunction profileRead = getFunction(destination, "BAPI_USER_LOCPROFILES_READ");
                profileRead.getImportParameterList().setValue("USERNAME", id);
                executeFunction(destination, profileRead);
                List localProfiles = buildCUAProfileNames(profileRead, "PROFILES");
                if (Util.size(localProfiles) > 0) {
                    attrs.put("Profiles", localProfiles);
                }
            }
        } else {
            // Roles
            if (attrNames.contains("Roles")) {
                // Outside CUA, roles and role details come from the ACTIVITYGROUPS table already
                // returned by the detail call, so no further call is made.
                List roles = getDirectRoles(getDetail, "ACTIVITYGROUPS", "AGR_NAME", "ORG_FLAG");
                if (Util.size(roles) > 0) {
                    attrs.put("Roles", roles);
                }

                List roleDetails = getRoleDetails(getDetail, "ACTIVITYGROUPS", options);
                if (Util.size(roleDetails) > 0)
                    attrs.put("Role Details", roleDetails);

                if (!Util.isEmpty(options) && options.containsKey("Child Roles")) {
                    getMultiColumnValues(getDetail, "ACTIVITYGROUPS", "AGR_NAME", "ORG_FLAG", options);
                }
            }

            // Profiles
            if (!skipWhenSAPOnCloud) {
                JCoTable profiles = getTable(getDetail, "PROFILES");
                if (profiles != null) {
                    List profs = new ArrayList();
                    for (int i = 0; i < profiles.getNumRows(); i++) {
                        profiles.setRow(i);
                        String profileType = profiles.getString("BAPITYPE");
                        // Rows with an empty type, or with type G in either case, are skipped.
                        // Every other profile is listed.
                        if (Util.isNotNullOrEmpty(profileType) && (!profileType.equalsIgnoreCase("G"))) {
                            /**
                             * Fetch profile short description from USR11 table. Search criteria is based on profile name and
                             * language. If profile description is pulled successfully, then append description to profile.
                             * Field list is made only with "PTEXT" as only description is needed
                             */
                            List descList;
                            // Each listed profile costs one RFC_READ_TABLE call against USR11, so
                            // the number of round trips grows with the user's profile count.
                            List conditions = new ArrayList();
                            List fields = new ArrayList();
                            String description = null;
                            String prof = profiles.getString("BAPIPROF");
                            fields.add("PTEXT");
                            conditions.add("PROFN = '" + prof + "'");
                            // Descriptions are read in _descriptionLanguage, falling back to E
                            // when that is null or empty.
                            if (Util.isNotNullOrEmpty(this._descriptionLanguage)) {
                                conditions.add("LANGU = '" + this._descriptionLanguage + "'");
                            } else {
                                conditions.add("LANGU = 'E'");
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("Executing RFC_READ_TABLE call to USR11 table");
                            }
                            // Only the first returned description is used.
                            if (!Util.isEmpty(descList = querySAPTable(destination, "USR11", conditions, fields, "DATA", "#")))
                                description = (String) descList.get(0);
                            if (log.isDebugEnabled()) {
                                log.debug("Description of profile " + prof + " is " + description);
                            }
                            // A profile with a description is listed as its name, a space and the
                            // description in parentheses, so P1 with text Admin becomes "P1
                            // (Admin)". Without a description the bare name is kept.
                            if (Util.isNotNullOrEmpty(description))
                                prof = prof + " " + "(" + description + ")";
                            if (Util.isNotNullOrEmpty(prof))
                                profs.add(prof);

                            // The same list is put again on each matching row, so the attribute
                            // ends up holding every collected profile. It is absent when no
                            // profile qualifies.
                            if (Util.size(profs) > 0)
                                attrs.put("Profiles", profs);
                        }
                    }
                }
            }
        }
        // build the resource object from the collected attributes
        return buildResourceObject(destination, schema, attrs, state);
    }


            /**
             * Escape Special charactor.
             */
            public static String escapeSpecialCharactor(String name) {
                            String nameModified = null;
                            // Doubles each single quote so the name can sit inside a quoted
                            // condition value; for example a'b becomes a''b. The name must not be
                            // null.
                            if(name.indexOf("'") > -1 ) {
                                            nameModified = name.replace("'", "''");
                            } else {
                                            nameModified = name;
                            }
                            return nameModified;

            }

            /**
             * This method will read the license type of the user (UCLASSSYS on a CUA system,
             * UCLASS otherwise) and map it to the license description from the license map.
             */
            private Attributes<String, Object> getLicenseDataOfUser(JCoDestination destination, String identity,
                            boolean _isCUASystem, JCoFunction getDetail) throws ConnectorException {

                            Attributes<String,Object> licenseAttrs = new Attributes<String, Object>();
                            List<String> license = new ArrayList<>();
                            String licenseType = null;
                            String systemName = null;

                            if (_isCUASystem) {
                                            //Retrieve the license type for user
                                            if (log.isDebugEnabled()) {
                                                            log.debug("Fetching the license data from CUA system for user " + identity);
                                            }
                                            JCoTable ucalsssysTable = getTable(getDetail, "UCLASSSYS");
                                            if (ucalsssysTable != null) {
                                                            int rows = ucalsssysTable.getNumRows();

                                                            for (int licenseRow = 0; licenseRow < rows; licenseRow++) {
                                                                            ucalsssysTable.setRow(licenseRow);
                                                                            systemName = ucalsssysTable.getString("RCVSYSTEM");
                                                                            licenseType = ucalsssysTable.getString("LIC_TYPE");
                                                        
                                                                            //Get the license name from license map.
                                                                            if (_licenseMap.containsKey(licenseType)) {
                                                                                            // On a CUA system each receiving system gets its own
                                                                                            // entry: the system name, one backslash, then the
                                                                                            // description, for example "SYS1\Name". Rows whose
                                                                                            // type is not in the map are dropped.
                                                                                            license.add(systemName + "\\" + _licenseMap.get(licenseType));
                                                                            }
                                                            }
                                            }

                            } else {
                                            //Fetch the license from NON CUA system (UCLASS)
                                            if (log.isDebugEnabled()) {
                                                            log.debug("Fetching the license data from NON-CUA system for user " + identity);
                                            }
                                            JCoStructure ucalssStructure = getDetail.getExportParameterList().getStructure("UCLASS");
                                            Attributes<String, Object> uclassAttrs = buildAttributesFromStructure(ucalssStructure);

                                            if (!Util.isEmpty(uclassAttrs)) {
                                                            // The structure attributes are keyed by display
                                                            // name, so the lookup goes through the mapper rather
                                                            // than the raw LIC_TYPE field name.
                                                            licenseType = uclassAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("LIC_TYPE"));
                
                                                            //Get the license name from license map.
                                                            if (_licenseMap.containsKey(licenseType)) {
                                                                            license.add(_licenseMap.get(licenseType));
                                                            }
                                            }
                            }

                            //Add the license attribute to the map
                            if (!license.isEmpty()) {

                                            // A single license is stored as a String and several
                                            // as a List. When no type could be mapped, the
                                            // attribute is left out entirely.
                                            licenseAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("Contractual User Type ID"),
                                                                            license.size() == 1 ? license.get(0) : license);
                            }

                            if (log.isDebugEnabled()) {
                                            log.debug("Attribute [Contractual User Type ID] USER[" + identity + "] License[" + license + "].");
                            }

                            return licenseAttrs;
            }


            /**
             * This method will return List of in-clause queries based on the array data which has been given as input. 
             * @param inputValues Values for which conditions has to be created. 
             * @param condition field the IN clause is built for
             * @return  List<String> of in-clause queries.
             */
            public List<String> prepareQueryInClauseCondition(Collection<String> inputValues, String condition) {
                            // Values are placed between single quotes as given. Each returned
                            // string is a complete IN condition on the given field and is meant to
                            // be used as its own query condition.
                            List<String> actionCodeListModified = new ArrayList<String>();
                            StringBuilder str = new StringBuilder();
                            str.append(condition + " IN (");

                            for (String value : inputValues) {

                                            // A range of 1 means one value per clause, closed at
                                            // once, so each value becomes its own "USERTYP IN
                                            // ('X')".
                                            if (queryInClauseRange == 1) {
                                                            str.append("'" + value + "'").append(")");
                                                            actionCodeListModified.add(str.toString());
                                                            str = new StringBuilder(condition).append(" IN (");
                                            } else {
                                                            str.append("'" + value + "'").append(",");

                                                            // The range limits the characters of one clause,
                                                            // prefix included. With condition USERTYP and range
                                                            // 20, "USERTYP IN ('A','B'," is exactly 20
                                                            // characters and stays. Adding 'C' makes it 24, so
                                                            // the clause is cut back to "USERTYP IN ('A','B'"
                                                            // and closed, and C starts the next clause.
                                                            if (str.length() > queryInClauseRange) {
                                                            	//Remove the value just added with its quotes, its comma and the comma before it
                                                                str.setLength(str.length() - (value.length() + 4));
                                                                actionCodeListModified.add(str.append(")").toString());
                                                                str = new StringBuilder(condition + " IN (");
                                                                // The value that overflowed opens the new clause, so
                                                                // no value is lost between clauses.
                                                                str.append("'" + value + "'").append(",");
                                                            }

                                            }

                            }

                            // Only the chunked mode leaves an open clause behind; its trailing
                            // comma is dropped before it is closed. In one-value mode the leftover
                            // builder holds just the prefix and is discarded.
                            if (queryInClauseRange != 1) {

                                            str.setLength(str.length() - 1);
                                            actionCodeListModified.add(str.append(")").toString());
                            }

                            return actionCodeListModified;
            }


            /**
             * Shrinks the clause limit after the table read rejected it. Above 44 it drops by 10;
             * otherwise it falls straight to 1. From 60 the steps are 50, 40, 1. Once it is at 1
             * this returns false, meaning no smaller setting is left to retry with.
             */
            public boolean adjustInClauseRange() {
                            boolean isRangeValid = false;
                            if (queryInClauseRange > 44) {
                                            isRangeValid = true;
                                            queryInClauseRange = queryInClauseRange - 10;
                            } else if (queryInClauseRange != 1) {
                                            isRangeValid = true;
                                            queryInClauseRange = 1;
                            }
                            return isRangeValid;

            }


            public void initialiazeConfigAttr() {
                            String rangeSupported = getStringAttribute("queryInClauseRange");

                            if (!Util.isEmpty(rangeSupported)) {
                                            // Keeps the earlier range when the attribute is
                                            // absent. A non-numeric value throws
                                            // NumberFormatException.
                                            queryInClauseRange = Integer.parseInt(rangeSupported);
                            }
                            
                            this.splitAuthObjects = getBooleanAttribute("splitAuthObjectValues");
                            // The character limit is read only when splitting is on; otherwise the
                            // field keeps its previous value.
                            if (splitAuthObjects) {
                            	charLimitToSplitAuthObjects = getCharLimitToSplitAuthObjects();
                            }

            }

            /**
             * This method will query the TUTYP table always and it will populate the 
             * '_licenseMap'(HashMap) object with license detail, for the supported languages.
             * 
             * @param destination
             * @param licenseTypes
             * @throws ConnectorException
             */
            private void getLicenseDescription(JCoDestination destination, List<String> licenseTypes) throws ConnectorException {
                            
                            // Fills _licenseMap with license type to description. It must run
                            // before getLicenseDataOfUser, which drops any type missing from the
                            // map. Nothing is queried when licenseTypes is empty.
                            List<String> conditions = new ArrayList<>();
                            List<String> fields = new ArrayList<>(1);
                            List<String> names = new ArrayList<>();

                            //Check if the client language will be used for license mapping or not
                            boolean useClientLanguageForLicense = getBooleanAttribute("useClientLanguageForLicense");
                            fields.add("USERTYP");
                            fields.add("UTYPLONGTEXT");
                            fields.add("UTYPTEXT");

                            if(log.isDebugEnabled()) {
                            				log.debug("Executing RFC_READ_TABLE call to TUTYP table");
                            }


                            if(!Util.isEmpty(licenseTypes)) {
                                            if(!useClientLanguageForLicense) {

                                                            // Here all types go into one condition list, one IN
                                                            // clause per type, and are read in a single query.
                                                            for(String licenseType : licenseTypes) {
                                                                           conditions.add("USERTYP IN ('" + licenseType + "')");
                                                            }



                                                            conditions.add("LANGU = '" + this.getLanguage() + "'");
                                                            names = querySAPTableForLicense(destination, "TUTYP", conditions, fields, "DATA", "#");
                                            }
                                            else {
                                                            // With the client language, the types are grouped
                                                            // into IN clauses sized by queryInClauseRange and
                                                            // queried one clause at a time.
                                                            List<String> licenseTypesModified = prepareQueryInClauseCondition(licenseTypes, "USERTYP");

                                                            for (String licenseType : licenseTypesModified) {

                                                            				// A fresh list per clause, so each query carries
                                                            				// only its own IN clause plus the language
                                                            				// condition.
                                                            				conditions = new ArrayList<>();

                                                            				conditions.add(licenseType);
                                                            				conditions.add("LANGU = '" + this.getLanguage() + "'");

                                                            
                                                            				List<String> licenseNames = new ArrayList<>();
                                                                            licenseNames = querySAPTableForLicense(destination, "TUTYP", conditions, fields, "DATA", "#");
                                                            
                                                            				if(!Util.isEmpty(licenseNames)) {
                                                            				    names.addAll(licenseNames);
                                                            				} else {
                                                            				    if(log.isDebugEnabled()) {
															  				        log.debug("No License data found in TUTYP table");
                                                            				    }
                                                            				}

                                                            }
                                            }
                            }


                            if (!Util.isEmpty(names)) {
                                            for (String name : names) {
                                                            // Rows without a separator are skipped and add
                                                            // nothing to the map.
                                                            if (name.contains("#")) {

                                                                            // Rows hold the requested fields in order (USERTYP,
                                                                            // UTYPLONGTEXT, UTYPTEXT) joined by "#".
                                                                            // String.split drops trailing empty pieces, so a row
                                                                            // "AB#" yields a single piece and the type becomes
                                                                            // its own description.
                                                                            String[] licenseInfo = name.split("#");
                                                                            String licenceType = null;
                                                                            String licLongDescription = null;
                                                                            String licDescription = null;

                                                                            if (!Util.isEmpty(licenseInfo)) {
                                                                                            int currentArray = 0;
                                                                                            for (String currentLicenseInfo : licenseInfo) {
                                                                                                            if (currentArray == 0)
                                                                                                                            licenceType = currentLicenseInfo;
                                                                                                            if (currentArray == 1)
                                                                                                                            licLongDescription = currentLicenseInfo;
                                                                                                            if (currentArray == 2)
                                                                                                                            licDescription = currentLicenseInfo;
                                                                                                            currentArray++;
                                                                                            }


                                                                                            // Prefers the long text, then the short text, then
                                                                                            // the type itself. A later row for the same type
                                                                                            // replaces an earlier one.
                                                                                            if (!Util.isEmpty(licLongDescription)) {
                                                                                                            _licenseMap.put(licenceType, licLongDescription.trim());
                                                                                            } else if (!Util.isEmpty(licDescription)) {
                                                                                                            _licenseMap.put(licenceType, licDescription.trim());
                                                                                            } else {
                                                                                                            _licenseMap.put(licenceType, licenceType);
                                                                                            }  
                                                                            }
                                                            }
                                            }                               
                            }


                            if (log.isDebugEnabled()) {
                                            log.debug("LicenseMap :" + this._licenseMap);

                            }
            }


            public boolean handleSapInClauseException(ConnectorException e) {
                            boolean handleException = true;
                            // Matches any error code containing 104, not only an exact code. The
                            // result is false only when that error occurs with the range already
                            // at 1; any other error code leaves it true.
                            if (e.getErrorCode().contains("104")) {
                                            if (!adjustInClauseRange())
                                                            handleException = false;

                            }

                            return handleException;
            }


            @Untraced
            public Attributes<String, Object> buildAttributesFromStructure(JCoStructure data) {
                            Attributes<String, Object> map = new Attributes<String, Object>();

                            if (data != null) {
                                            JCoRecordFieldIterator fields = data.getRecordFieldIterator();
                                            map = buildAttributesFromFieldIterator(fields);
                            }

                            return map;
            }

            public Attributes<String, Object> buildAttributesFromTable(JCoTable table) throws ConnectorException {
                            Attributes<String, Object> map = new Attributes<String, Object>();

                            if ((table != null) && (!table.isEmpty())) {
                                            // Make sure to reset the current row pointer to the first row.
                                            JCoRecordFieldIterator fields = table.getRecordFieldIterator();
                                            // Values come from the current row, so only the first
                                            // row is mapped and later rows are ignored.
                                            table.firstRow();
                                            map.putAll(buildAttributesFromFieldIterator(fields));
                            }

                            return map;
            }


            @Untraced
            public Attributes<String, Object> buildAttributesFromFieldIterator(JCoRecordFieldIterator fields) {
                            // Fields with no name or an empty value are skipped, except DCPFM.
                            // Keys are display names, or the raw field name when no mapping
                            // exists.
                            Attributes<String, Object> map = new Attributes<String, Object>();

                            if (fields != null) {
                                            while (fields.hasNextField()) {
                                                            JCoRecordField field = fields.nextRecordField();
                                                            String name = field.getName();
                                                            String type = field.getTypeAsString();
                                                            String val = Util.getString(field.getString());

                                                            if (log.isTraceEnabled()) {
                                                                            // Fields in excludeFromTraceList still go into the
                                                                            // map; only their trace line is suppressed.
                                                                            if (!excludeFromTraceList.contains(name)) {

                                                                                            log.trace("Attribute [" + name + "] Type[" + type + "] val[" + val + "].");
                                                                            }
                                                            }


                                                            if (Util.isNotNullOrEmpty(name) && Util.isNotNullOrEmpty(val)) {
                                                                            // Take every field that comes back; fields without a
                                                                            // mapped display name keep their own name.
                                                                            String displayName = resolveDisplayName(name);

                                                                            if (Util.isNotNullOrEmpty(displayName)) {
                                                                                            // Exclude any values that are the first date -- unset
                                                                                            if (val.compareTo("0000-00-00") != 0) {
                                                                                                            map.put(displayName, val);
                                                                                            }
                                                                            } else {
                                                                                            if (log.isTraceEnabled()) {
                                                                                                            log.trace("Could not find mapping for [" + name + "]");
                                                                                            }
                                                                            }
                                                            } else if (Util.isNullOrEmpty(val)) {

                                                                            if (Util.isNotNullOrEmpty(name)) {
                                                                                            // DCPFM is the one field kept when its value is
                                                                                            // empty; it is stored as "*".
                                                                                            if (name.equals("DCPFM")) {
                                                                                                            String displayName = resolveDisplayName(name);

                                                                                                            if (Util.isNotNullOrEmpty(displayName)) {
                                                                                                                            map.put(displayName, "*");
                                                                                                            } else {
                                                                                                                            if (log.isTraceEnabled()) {
                                                                                                                                            log.trace("Could not find mapping for [" + name + "]");
                                                                                                                            }
                                                                                                            }
                                                                                            }
                                                                            }
                                                            }
                                            }                               
                            }

                            return map;
            }

            public String resolveDisplayName(String name){
                            String displayName = ATTRIBUTE_MAPPER.getDisplayName(name);

                            // Falls back to the raw name, so the result is non-empty whenever name
                            // is.
                            if (Util.isNullOrEmpty(displayName)) {
                                            displayName = name;
                                            if (log.isDebugEnabled()) {
                                                            log.debug("Could not find mapping for [" + name + "]");
                                            }
                            }
                            return displayName;
            }


            public void buildStructureFromAttributes(JCoStructure data,
                                                                                            ListIterator<ProvisioningPlan.AttributeRequest> attrIterator) throws ConnectorException {
                            // Build the map of JCoRecordFields so that it is easier to retrieve them
                            if (data != null) {
                                            JCoRecordFieldIterator fieldIterator = data.getRecordFieldIterator();

                                            if (fieldIterator != null) {
                                                            // Keyed by display name so that attribute requests,
                                                            // which use display names, can be matched to their
                                                            // JCo field. When two fields resolve to the same
                                                            // key, only the later one is kept.
                                                            HashMap<String, JCoRecordField> map = new HashMap<String, JCoRecordField>();

                                                            while (fieldIterator.hasNextField()) {
                                                                            JCoRecordField field = fieldIterator.nextRecordField();
                                                                            String dispName = resolveDisplayName(field.getName());
                                            
                                                                            //Check if the 'display name' is Null 
                                                                            if (Util.isNotNullOrEmpty(dispName)) {
                                                                            				map.put(dispName, field);
                                                                            } else {
                                                                            				map.put(field.getName(), field);
                                                                            }
                                                            }

                                                            // Without requests the structure is left unchanged.
                                                            if (attrIterator != null) {
                                                                            buildStructureFromAttributeIterator(map, attrIterator);
                                                            }
                                            }
                            }
            }
    /**
     * This is the static join point descriptor for buildStructureFromAttributeIterator. Each call
     * combines it with this object and the two arguments.
     */
    private static JoinPoint.StaticPart ajc$tjp_84;

    /**
     * Copies the values of the attribute requests into the matching fields of the
     * structure, translating display values into the codes SAP expects.
     */
    public void buildStructureFromAttributeIterator(HashMap<String, JCoRecordField> structure,
            ListIterator<ProvisioningPlan.AttributeRequest> listIter) throws ConnectorException {
        // The join point is built before the try block so the catch can pass the same one to
        // traceMethodThrow. Entry, exit and throw then all report on one call with these
        // arguments.
        JoinPoint point = Factory.makeJP(ajc$tjp_84, this, this, structure, listIter);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // If Util.isEmpty reports the structure as empty, the iterator is never read. The
            // caller's listIter is then left exactly where it was.
            if (Util.isEmpty(structure) == false) {
                ProvisioningPlan.AttributeRequest req = null;
                JCoRecordField field = null;
                // For a non-empty structure the loop runs listIter to its end. The caller receives
                // it exhausted, with no requests removed from the plan.
                while (listIter.hasNext()) {
                    req = listIter.next();
                    // Null entries are skipped without any log line.
                    if (req != null) {
                        String reqAttName = req.getName();
                        // A non-empty resolved name replaces the request name. Otherwise the raw
                        // name is kept and used both as the structure key and in the translation
                        // checks below.
                        String temp = resolveDisplayName(reqAttName);
                        if (Util.isNotNullOrEmpty(temp)) {
                            reqAttName = temp;
                        }

                        // The license attribute is handled entirely by setFieldValueForLic. It
                        // never goes through the structure lookup or the value tables, and with
                        // debug on it is later logged under "Skipped Attribute".
                        if (reqAttName.equals("Contractual User Type ID")) {
                            setFieldValueForLic(structure, req);
                            // The field variable lives outside the loop, so it must be cleared
                            // here; otherwise the check below would reuse the field from the
                            // previous request and overwrite it with this request's value.
                            field = null;
                        } else {
                            // A name with no matching key in the structure gives a null field. The
                            // request is then only reported in the debug log.
                            field = structure.get(reqAttName);
                        }

                        if (field != null) {
                            // Whatever Util.otos returns, null and empty both become "", so a
                            // request with no value clears the SAP field instead of being skipped.
                            // An empty value then passes unchanged through every table below, and
                            // for a boolean flag it reads the same as "false".
                            String strValue = Util.otos(req.getValue());
                            if (Util.isNullOrEmpty(strValue)) {
                                strValue = "";
                            }

                            if (strValue != null) {
                                // Each branch compares the resolved name with a display name from
                                // ATTRIBUTE_MAPPER, so a request whose name is not in that display
                                // form gets no translation. A value that matches no label in its
                                // table is written exactly as given, because no table has a final
                                // else. For example, "TRUE" becomes "X" but "maybe" stays "maybe".
                                if ((reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("CODVN")))
                                        || (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG")))) {
                                    // Boolean flags use "X" for true and "" for false. For
                                    // example, "True" becomes "X" and "FALSE" becomes "".
                                    if (strValue.equalsIgnoreCase("true")) {
                                        strValue = "X";
                                    } else if (strValue.equalsIgnoreCase("false")) {
                                        strValue = "";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"))) {
                                    // For example, "yes" becomes "X" and "No" becomes "*". Any
                                    // other value is written unchanged.
                                    if (strValue.equalsIgnoreCase("No")) {
                                        strValue = "*";
                                    } else if (strValue.equalsIgnoreCase("Yes")) {
                                        strValue = "X";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("COMM_TYPE"))) {
                                    // Display labels become three-letter codes. For example,
                                    // "E-Mail" becomes "INT" and "Post (letter)" becomes "LET".
                                    if (strValue.equalsIgnoreCase("E-Mail")) {
                                        strValue = "INT";
                                    } else if (strValue.equalsIgnoreCase("Fax")) {
                                        strValue = "FAX";
                                    } else if (strValue.equalsIgnoreCase("Pager/SMS")) {
                                        strValue = "PAG";
                                    } else if (strValue.equalsIgnoreCase("Post (letter)")) {
                                        strValue = "LET";
                                    } else if (strValue.equalsIgnoreCase("Printer")) {
                                        strValue = "PRT";
                                    } else if (strValue.equalsIgnoreCase("Remote Function Call")) {
                                        strValue = "RFC";
                                    } else if (strValue.equalsIgnoreCase("Remote Mail")) {
                                        strValue = "RML";
                                    } else if (strValue.equalsIgnoreCase("Sales call")) {
                                        strValue = "VIS";
                                    } else if (strValue.equalsIgnoreCase("Secure Store and Forward")) {
                                        strValue = "SSF";
                                    } else if (strValue.equalsIgnoreCase("Telephone")) {
                                        strValue = "TEL";
                                    } else if (strValue.equalsIgnoreCase("Telex")) {
                                        strValue = "TLX";
                                    } else if (strValue.equalsIgnoreCase("Teletex")) {
                                        strValue = "TTX";
                                    } else if (strValue.equalsIgnoreCase("URL (Homepage)")) {
                                        strValue = "URI";
                                    } else if (strValue.equalsIgnoreCase("X.400")) {
                                        strValue = "X40";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("DATFM"))) {
                                    // Codes run from "1" to "9" and then "A" to "C". For example,
                                    // "YYYY-MM-DD" becomes "6" and "YYYY/MM/DD (Iranian Date)"
                                    // becomes "C".
                                    if (strValue.equalsIgnoreCase("DD.MM.YYYY")) {
                                        strValue = "1";
                                    } else if (strValue.equalsIgnoreCase("MM/DD/YYYY")) {
                                        strValue = "2";
                                    } else if (strValue.equalsIgnoreCase("MM-DD-YYYY")) {
                                        strValue = "3";
                                    } else if (strValue.equalsIgnoreCase("YYYY.MM.DD")) {
                                        strValue = "4";
                                    } else if (strValue.equalsIgnoreCase("YYYY/MM/DD")) {
                                        strValue = "5";
                                    } else if (strValue.equalsIgnoreCase("YYYY-MM-DD")) {
                                        strValue = "6";
                                    } else if (strValue.equalsIgnoreCase("GYY.MM.DD (Japanese Date)")) {
                                        strValue = "7";
                                    } else if (strValue.equalsIgnoreCase("GYY/MM/DD (Japanese Date)")) {
                                        strValue = "8";
                                    } else if (strValue.equalsIgnoreCase("GYY-MM-DD (Japanese Date)")) {
                                        strValue = "9";
                                    } else if (strValue.equalsIgnoreCase("YYYY/MM/DD (Islamic Date 1)")) {
                                        strValue = "A";
                                    } else if (strValue.equalsIgnoreCase("YYYY/MM/DD (Islamic Date 2)")) {
                                        strValue = "B";
                                    } else if (strValue.equalsIgnoreCase("YYYY/MM/DD (Iranian Date)")) {
                                        strValue = "C";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"))) {
                                    // A single space, not an empty string, is the code here, and
                                    // "*" maps to it as well as the labelled format. For example,
                                    // "1.234.567,89" becomes " ", while an empty request value
                                    // stays "".
                                    if ((strValue.equalsIgnoreCase("1.234.567,89")) || (strValue.equals("*"))) {
                                        strValue = " ";
                                    } else if (strValue.equalsIgnoreCase("1,234,567.89")) {
                                        strValue = "X";
                                    } else if (strValue.equalsIgnoreCase("1 234 567,89")) {
                                        strValue = "Y";
                                    }
                                } else if ((reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("LANGU")))
                                        || (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P")))) {
                                    if (strValue.equalsIgnoreCase("Afrikaans")) {
                                        strValue = "a";
                                    } else if (strValue.equalsIgnoreCase("Arabic")) {
                                        strValue = "A";
                                    } else if (strValue.equalsIgnoreCase("Bulgarian")) {
                                        strValue = "W";
                                    } else if (strValue.equalsIgnoreCase("Catalan")) {
                                        strValue = "c";
                                    } else if (strValue.equalsIgnoreCase("Chinese")) {
                                        strValue = "1";
                                    } else if (strValue.equalsIgnoreCase("Chinese traditional")) {
                                        strValue = "M";
                                    } else if (strValue.equalsIgnoreCase("Croatian")) {
                                        strValue = "6";
                                    } else if (strValue.equalsIgnoreCase("Customer reserve")) {
                                        strValue = "Z";
                                    } else if (strValue.equalsIgnoreCase("Czech")) {
                                        strValue = "C";
                                    } else if (strValue.equalsIgnoreCase("Danish")) {
                                        strValue = "K";
                                    } else if (strValue.equalsIgnoreCase("Dutch")) {
                                        strValue = "N";
                                    } else if (strValue.equalsIgnoreCase("English")) {
                                        strValue = "E";
                                    } else if (strValue.equalsIgnoreCase("Estonian")) {
                                        strValue = "9";
                                    } else if (strValue.equalsIgnoreCase("Finnish")) {
                                        strValue = "U";
                                    } else if (strValue.equalsIgnoreCase("French")) {
                                        strValue = "F";
                                    } else if (strValue.equalsIgnoreCase("German")) {
                                        strValue = "D";
                                    } else if (strValue.equalsIgnoreCase("Greek")) {
                                        strValue = "G";
                                    } else if (strValue.equalsIgnoreCase("Hebrew")) {
                                        strValue = "B";
                                    } else if (strValue.equalsIgnoreCase("Hungarian")) {
                                        strValue = "H";
                                    } else if (strValue.equalsIgnoreCase("Icelandic")) {
                                        strValue = "b";
                                    } else if (strValue.equalsIgnoreCase("Indonesian")) {
                                        strValue = "i";
                                    } else if (strValue.equalsIgnoreCase("Italian")) {
                                        strValue = "I";
                                    } else if (strValue.equalsIgnoreCase("Japanese")) {
                                        strValue = "J";
                                    } else if (strValue.equalsIgnoreCase("Korean")) {
                                        strValue = "3";
                                    } else if (strValue.equalsIgnoreCase("Latvian")) {
                                        strValue = "Y";
                                    } else if (strValue.equalsIgnoreCase("Lithuanian")) {
                                        strValue = "X";
                                    } else if (strValue.equalsIgnoreCase("Malay")) {
                                        strValue = "7";
                                    } else if (strValue.equalsIgnoreCase("Norwegian")) {
                                        strValue = "O";
                                    } else if (strValue.equalsIgnoreCase("Polish")) {
                                        strValue = "L";
                                    } else if (strValue.equalsIgnoreCase("Portugese")) {
                                        strValue = "P";
                                    } else if (strValue.equalsIgnoreCase("Romanian")) {
                                        strValue = "4";
                                    } else if (strValue.equalsIgnoreCase("Russian")) {
                                        strValue = "R";
                                    } else if (strValue.equalsIgnoreCase("Serbian")) {
                                        strValue = "0";
                                    } else if (strValue.equalsIgnoreCase("Serbian (Latin)")) {
                                        strValue = "d";
                                    } else if (strValue.equalsIgnoreCase("Slovak")) {
                                        strValue = "Q";
                                    } else if (strValue.equalsIgnoreCase("Slovenian")) {
                                        strValue = "5";
                                    } else if (strValue.equalsIgnoreCase("Spanish")) {
                                        strValue = "S";
                                    } else if (strValue.equalsIgnoreCase("Swedish")) {
                                        strValue = "V";
                                    } else if (strValue.equalsIgnoreCase("Thai")) {
                                        strValue = "2";
                                    } else if (strValue.equalsIgnoreCase("Turkish")) {
                                        strValue = "T";
                                    } else if (strValue.equalsIgnoreCase("Ukrainian")) {
                                        strValue = "8";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("LANGUP_ISO"))) {
                                    if (strValue.equalsIgnoreCase("Afrikaans")) {
                                        strValue = "AF";
                                    } else if (strValue.equalsIgnoreCase("Arabic")) {
                                        strValue = "AR";
                                    } else if (strValue.equalsIgnoreCase("Bulgarian")) {
                                        strValue = "BG";
                                    } else if (strValue.equalsIgnoreCase("Catalan")) {
                                        strValue = "CA";
                                    } else if (strValue.equalsIgnoreCase("Chinese")) {
                                        strValue = "ZH";
                                    } else if (strValue.equalsIgnoreCase("Chinese traditional")) {
                                        strValue = "ZF";
                                    } else if (strValue.equalsIgnoreCase("Croatian")) {
                                        strValue = "HR";
                                    } else if (strValue.equalsIgnoreCase("Customer reserve")) {
                                        strValue = "Z1";
                                    } else if (strValue.equalsIgnoreCase("Czech")) {
                                        strValue = "CS";
                                    } else if (strValue.equalsIgnoreCase("Danish")) {
                                        strValue = "DA";
                                    } else if (strValue.equalsIgnoreCase("Dutch")) {
                                        strValue = "NL";
                                    } else if (strValue.equalsIgnoreCase("English")) {
                                        strValue = "EN";
                                    } else if (strValue.equalsIgnoreCase("Estonian")) {
                                        strValue = "ET";
                                    } else if (strValue.equalsIgnoreCase("Finnish")) {
                                        strValue = "FI";
                                    } else if (strValue.equalsIgnoreCase("French")) {
                                        strValue = "FR";
                                    } else if (strValue.equalsIgnoreCase("German")) {
                                        strValue = "DE";
                                    } else if (strValue.equalsIgnoreCase("Greek")) {
                                        strValue = "EL";
                                    } else if (strValue.equalsIgnoreCase("Hebrew")) {
                                        strValue = "HE";
                                    } else if (strValue.equalsIgnoreCase("Hungarian")) {
                                        strValue = "HU";
                                    } else if (strValue.equalsIgnoreCase("Icelandic")) {
                                        strValue = "IS";
                                    } else if (strValue.equalsIgnoreCase("Indonesian")) {
                                        strValue = "ID";
                                    } else if (strValue.equalsIgnoreCase("Italian")) {
                                        strValue = "IT";
                                    } else if (strValue.equalsIgnoreCase("Japanese")) {
                                        strValue = "JA";
                                    } else if (strValue.equalsIgnoreCase("Korean")) {
                                        strValue = "KO";
                                    } else if (strValue.equalsIgnoreCase("Latvian")) {
                                        strValue = "LV";
                                    } else if (strValue.equalsIgnoreCase("Lithuanian")) {
                                        strValue = "LT";
                                    } else if (strValue.equalsIgnoreCase("Malay")) {
                                        strValue = "MS";
                                    } else if (strValue.equalsIgnoreCase("Norwegian")) {
                                        strValue = "NO";
                                    } else if (strValue.equalsIgnoreCase("Polish")) {
                                        strValue = "PL";
                                    } else if (strValue.equalsIgnoreCase("Portugese")) {
                                        strValue = "PT";
                                    } else if (strValue.equalsIgnoreCase("Romanian")) {
                                        strValue = "RO";
                                    } else if (strValue.equalsIgnoreCase("Russian")) {
                                        strValue = "RU";
                                    } else if (strValue.equalsIgnoreCase("Serbian")) {
                                        strValue = "SR";
                                    } else if (strValue.equalsIgnoreCase("Serbian (Latin)")) {
                                        strValue = "SH";
                                    } else if (strValue.equalsIgnoreCase("Slovak")) {
                                        strValue = "SK";
                                    } else if (strValue.equalsIgnoreCase("Slovenian")) {
                                        strValue = "SL";
                                    } else if (strValue.equalsIgnoreCase("Spanish")) {
                                        strValue = "ES";
                                    } else if (strValue.equalsIgnoreCase("Swedish")) {
                                        strValue = "SV";
                                    } else if (strValue.equalsIgnoreCase("Thai")) {
                                        strValue = "TH";
                                    } else if (strValue.equalsIgnoreCase("Turkish")) {
                                        strValue = "TR";
                                    } else if (strValue.equalsIgnoreCase("Ukrainian")) {
                                        strValue = "UK";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("SPDA"))) {
                                    // SPDA and SPDB both accept Yes/No but produce different
                                    // codes. SPDA writes D/K and SPDB writes G/H, so the two
                                    // tables cannot be merged.
                                    if (strValue.equalsIgnoreCase("No")) {
                                        strValue = "K";
                                    } else if (strValue.equalsIgnoreCase("Yes")) {
                                        strValue = "D";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("SPDB"))) {
                                    if (strValue.equalsIgnoreCase("No")) {
                                        strValue = "H";
                                    } else if (strValue.equalsIgnoreCase("Yes")) {
                                        strValue = "G";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"))) {
                                    // The labels must match character for character, apart from
                                    // case, including the spacing inside the examples.
                                    // "(Example:12:05:10 PM)" has no space after the colon, while
                                    // the "pm" variant has one, so each upper-case variant only
                                    // matches its own label.
                                    if (strValue.equalsIgnoreCase("24 Hour Format (Example: 12:05:10)")) {
                                        strValue = "0";
                                    } else if (strValue.equalsIgnoreCase("12 Hour Format (Example:12:05:10 PM)")) {
                                        strValue = "1";
                                    } else if (strValue.equalsIgnoreCase("12 Hour Format (Example: 12:05:10 pm)")) {
                                        strValue = "2";
                                    } else if (strValue.equalsIgnoreCase("Hours from 0 to 11 (Example:00:05:10 PM)")) {
                                        strValue = "3";
                                    } else if (strValue.equalsIgnoreCase("Hours from 0 to 11 (Example: 00:05:10 pm)")) {
                                        strValue = "4";
                                    }
                                }

                                else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("TZONE"))) {
                                    // Labels are compared as whole strings, so "Brazil" never
                                    // catches "Brazil Andes" and the order of entries does not
                                    // matter. Padded offsets map to unpadded codes, for example
                                    // "UTC-01" becomes "UTC-1", "UTC+0" becomes "UTC", and
                                    // "UTC+05:30" becomes "UTC+53".
                                    if (strValue.equalsIgnoreCase("Afghanistan")) {
                                        strValue = "AFGHAN";
                                    } else if (strValue.equalsIgnoreCase("Alaska (Aleutian)")) {
                                        strValue = "ALAW";
                                    } else if (strValue.equalsIgnoreCase("Alaska (Anchorage)")) {
                                        strValue = "ALA";
                                    } else if (strValue.equalsIgnoreCase("Atlantic Time (Halifax)")) {
                                        strValue = "AST";
                                    } else if (strValue.equalsIgnoreCase("Australia Capital Territories")) {
                                        strValue = "AUSACT";
                                    } else if (strValue.equalsIgnoreCase("Australia Lord Howe Island")) {
                                        strValue = "AUSLHI";
                                    } else if (strValue.equalsIgnoreCase("Australia New South Wales")) {
                                        strValue = "AUSNSW";
                                    } else if (strValue.equalsIgnoreCase("Australia Northern Territories")) {
                                        strValue = "AUSNT";
                                    } else if (strValue.equalsIgnoreCase("Australia Queensland")) {
                                        strValue = "AUSQLD";
                                    } else if (strValue.equalsIgnoreCase("Australia South Australia")) {
                                        strValue = "AUSSA";
                                    } else if (strValue.equalsIgnoreCase("Australia Tasmania")) {
                                        strValue = "AUSTAS";
                                    } else if (strValue.equalsIgnoreCase("Australia Victoria")) {
                                        strValue = "AUSVIC";
                                    } else if (strValue.equalsIgnoreCase("Australia Western Australia")) {
                                        strValue = "AUSWA";
                                    } else if (strValue.equalsIgnoreCase("Brazil")) {
                                        strValue = "BRAZIL";
                                    } else if (strValue.equalsIgnoreCase("Brazil Andes")) {
                                        strValue = "BRZLAN";
                                    } else if (strValue.equalsIgnoreCase("Brazil East")) {
                                        strValue = "BRZLEA";
                                    } else if (strValue.equalsIgnoreCase("Brazil West")) {
                                        strValue = "BRZLWE";
                                    } else if (strValue.equalsIgnoreCase("Central Africa")) {
                                        strValue = "CAT";
                                    } else if (strValue.equalsIgnoreCase("Central Europe")) {
                                        strValue = "CET";
                                    } else if (strValue.equalsIgnoreCase("Central Time (Dallas)")) {
                                        strValue = "CST";
                                    } else if (strValue.equalsIgnoreCase("Central Time No DST")) {
                                        strValue = "CSTNO";
                                    } else if (strValue.equalsIgnoreCase("Chile")) {
                                        strValue = "CHILE";
                                    } else if (strValue.equalsIgnoreCase("Chile Easter Island")) {
                                        strValue = "CHILEE";
                                    } else if (strValue.equalsIgnoreCase("Cyprus")) {
                                        strValue = "CYPRUS";
                                    } else if (strValue.equalsIgnoreCase("Eastern Europe")) {
                                        strValue = "EET";
                                    } else if (strValue.equalsIgnoreCase("Eastern Greenland")) {
                                        strValue = "GSTE";
                                    } else if (strValue.equalsIgnoreCase("Eastern Time (Indianapolis)")) {
                                        strValue = "ESTNO";
                                    } else if (strValue.equalsIgnoreCase("Eastern Time (Montreal)")) {
                                        strValue = "EST_";
                                    } else if (strValue.equalsIgnoreCase("Eastern Time (New York)")) {
                                        strValue = "EST";
                                    } else if (strValue.equalsIgnoreCase("England, Ireland, Scotland")) {
                                        strValue = "UK";
                                    } else if (strValue.equalsIgnoreCase("Egypt")) {
                                        strValue = "EGYPT";
                                    } else if (strValue.equalsIgnoreCase("Europe Azores")) {
                                        strValue = "AZOREN";
                                    } else if (strValue.equalsIgnoreCase("Falkland Islands")) {
                                        strValue = "FLKLND";
                                    } else if (strValue.equalsIgnoreCase("Greenland")) {
                                        strValue = "GST";
                                    } else if (strValue.equalsIgnoreCase("Greenwich UK with DST")) {
                                        strValue = "GMTUK";
                                    } else if (strValue.equalsIgnoreCase("Hawaii")) {
                                        strValue = "HAW";
                                    } else if (strValue.equalsIgnoreCase("India")) {
                                        strValue = "INDIA";
                                    } else if (strValue.equalsIgnoreCase("Iran")) {
                                        strValue = "IRAN";
                                    } else if (strValue.equalsIgnoreCase("Iraq")) {
                                        strValue = "IRAQ";
                                    } else if (strValue.equalsIgnoreCase("Israel")) {
                                        strValue = "ISRAEL";
                                    } else if (strValue.equalsIgnoreCase("Japan")) {
                                        strValue = "JAPAN";
                                    } else if (strValue.equalsIgnoreCase("Jordan")) {
                                        strValue = "JORDAN";
                                    } else if (strValue.equalsIgnoreCase("Lebanon")) {
                                        strValue = "LBANON";
                                    } else if (strValue.equalsIgnoreCase("Mountain Time (Denver)")) {
                                        strValue = "MST";
                                    } else if (strValue.equalsIgnoreCase("Mountain Time (Phoenix)")) {
                                        strValue = "MSTNO";
                                    } else if (strValue.equalsIgnoreCase("Nepal")) {
                                        strValue = "NEPAL";
                                    } else if (strValue.equalsIgnoreCase("Newfoundland")) {
                                        strValue = "NFDL";
                                    } else if (strValue.equalsIgnoreCase("Newfoundland USA")) {
                                        strValue = "NST";
                                    } else if (strValue.equalsIgnoreCase("New Zealand Chatham Isnalds")) {
                                        strValue = "NZCHA";
                                    } else if (strValue.equalsIgnoreCase("New Zealand")) {
                                        strValue = "NZST";
                                    } else if (strValue.equalsIgnoreCase("Norfolk Islands")) {
                                        strValue = "NORFLK";
                                    } else if (strValue.equalsIgnoreCase("Pacific Time (Los Angeles)")) {
                                        strValue = "PST";
                                    } else if (strValue.equalsIgnoreCase("Paraguay")) {
                                        strValue = "PARAGY";
                                    } else if (strValue.equalsIgnoreCase("Russia (Moscow) (UTC+03)")) {
                                        strValue = "RUS03";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+04)")) {
                                        strValue = "RUS04";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+05)")) {
                                        strValue = "RUS05";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+06)")) {
                                        strValue = "RUS06";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+07)")) {
                                        strValue = "RUS07";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+08)")) {
                                        strValue = "RUS08";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+09)")) {
                                        strValue = "RUS09";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+10)")) {
                                        strValue = "RUS10";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+11)")) {
                                        strValue = "RUS11";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+12)")) {
                                        strValue = "RUS12";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+13)")) {
                                        strValue = "RUS13";
                                    } else if (strValue.equalsIgnoreCase("Russia (UTC+14)")) {
                                        strValue = "RUS14";
                                    } else if (strValue.equalsIgnoreCase("St Pierre and Miquelon")) {
                                        strValue = "PIERRE";
                                    } else if (strValue.equalsIgnoreCase("Syria")) {
                                        strValue = "SYRIA";
                                    } else if (strValue.equalsIgnoreCase("UTC-01")) {
                                        strValue = "UTC-1";
                                    } else if (strValue.equalsIgnoreCase("UTC-10")) {
                                        strValue = "UTC-10";
                                    } else if (strValue.equalsIgnoreCase("UTC-11")) {
                                        strValue = "UTC-11";
                                    } else if (strValue.equalsIgnoreCase("UTC-12")) {
                                        strValue = "UTC-12";
                                    } else if (strValue.equalsIgnoreCase("UTC-02")) {
                                        strValue = "UTC-2";
                                    } else if (strValue.equalsIgnoreCase("UTC-03")) {
                                        strValue = "UTC-3";
                                    } else if (strValue.equalsIgnoreCase("UTC-04")) {
                                        strValue = "UTC-4";
                                    } else if (strValue.equalsIgnoreCase("UTC-05")) {
                                        strValue = "UTC-5";
                                    } else if (strValue.equalsIgnoreCase("UTC-06")) {
                                        strValue = "UTC-6";
                                    } else if (strValue.equalsIgnoreCase("UTC-07")) {
                                        strValue = "UTC-7";
                                    } else if (strValue.equalsIgnoreCase("UTC-08")) {
                                        strValue = "UTC-8";
                                    } else if (strValue.equalsIgnoreCase("UTC-08:30")) {
                                        strValue = "UTC-83";
                                    } else if (strValue.equalsIgnoreCase("UTC-09")) {
                                        strValue = "UTC-9";
                                    } else if (strValue.equalsIgnoreCase("UTC+0")) {
                                        strValue = "UTC";
                                    } else if (strValue.equalsIgnoreCase("UTC+01")) {
                                        strValue = "UTC+1";
                                    } else if (strValue.equalsIgnoreCase("UTC+10")) {
                                        strValue = "UTC+10";
                                    } else if (strValue.equalsIgnoreCase("UTC+11")) {
                                        strValue = "UTC+11";
                                    } else if (strValue.equalsIgnoreCase("UTC+12")) {
                                        strValue = "UTC+12";
                                    } else if (strValue.equalsIgnoreCase("UTC+13")) {
                                        strValue = "UTC+13";
                                    } else if (strValue.equalsIgnoreCase("UTC+14")) {
                                        strValue = "UTC+14";
                                    } else if (strValue.equalsIgnoreCase("UTC+02")) {
                                        strValue = "UTC+2";
                                    } else if (strValue.equalsIgnoreCase("UTC+03")) {
                                        strValue = "UTC+3";
                                    } else if (strValue.equalsIgnoreCase("UTC+04")) {
                                        strValue = "UTC+4";
                                    } else if (strValue.equalsIgnoreCase("UTC+05")) {
                                        strValue = "UTC+5";
                                    } else if (strValue.equalsIgnoreCase("UTC+05:30")) {
                                        strValue = "UTC+53";
                                    } else if (strValue.equalsIgnoreCase("UTC+06")) {
                                        strValue = "UTC+6";
                                    } else if (strValue.equalsIgnoreCase("UTC+06:30")) {
                                        strValue = "UTC+63";
                                    } else if (strValue.equalsIgnoreCase("UTC+07")) {
                                        strValue = "UTC+7";
                                    } else if (strValue.equalsIgnoreCase("UTC+08")) {
                                        strValue = "UTC+8";
                                    } else if (strValue.equalsIgnoreCase("UTC+09")) {
                                        strValue = "UTC+9";
                                    } else if (strValue.equalsIgnoreCase("VERM02")) {
                                        strValue = "VERM02";
                                    } else if (strValue.equalsIgnoreCase("VERM10")) {
                                        strValue = "VERM10";
                                    } else if (strValue.equalsIgnoreCase("VERP02")) {
                                        strValue = "VERP02";
                                    } else if (strValue.equalsIgnoreCase("VERP10")) {
                                        strValue = "VERP10";
                                    } else if (strValue.equalsIgnoreCase("Walldorf Time")) {
                                        strValue = "WDFT";
                                    } else if (strValue.equalsIgnoreCase("Western Africa")) {
                                        strValue = "WAT";
                                    } else if (strValue.equalsIgnoreCase("Western Europe")) {
                                        strValue = "WET";
                                    } else if (strValue.equalsIgnoreCase("Western Greenland")) {
                                        strValue = "GSTW";
                                    }
                                } else if (reqAttName.equals(ATTRIBUTE_MAPPER.getDisplayName("USTYP"))) {
                                    if (strValue.equalsIgnoreCase("Dialog")) {
                                        strValue = "A";
                                    } else if (strValue.equalsIgnoreCase("System")) {
                                        strValue = "B";
                                    } else if (strValue.equalsIgnoreCase("Communications Data")) {
                                        strValue = "C";
                                    } else if (strValue.equalsIgnoreCase("Reference (Logon not possible)")) {
                                        strValue = "L";
                                    } else if (strValue.equalsIgnoreCase("Service")) {
                                        strValue = "S";
                                    }
                                }

                                // The value written here is the translated code when a table
                                // matched. Otherwise it is the request's value, or "" when the
                                // request had none.
                                setJCoRecordFieldValue(field, strValue);
                                // Each debug message is built only when debug is on, which avoids
                                // building strings for every attribute otherwise.
                                if (log.isDebugEnabled() == true) {
                                    // Masking applies only when the resolved name equals
                                    // "password", ignoring case. Every other value is logged as
                                    // translated, including the empty string.
                                    if (reqAttName.equalsIgnoreCase("password")) {
                                        log.debug(new StringBuilder().append(" Set Attribute [").append(reqAttName)
                                                .append("] Value [*******].").toString());
                                    } else if (!reqAttName.equalsIgnoreCase("password")) {
                                        log.debug(new StringBuilder().append(" Set Attribute [").append(reqAttName)
                                                .append("] Value [").append(strValue).append("].").toString());
                                    }
                                }
                            } else if (log.isDebugEnabled() == true) {
                                log.debug(new StringBuilder().append("No value specified for attribute [")
                                        .append(reqAttName).append("], so skipping.").toString());
                            }
                        } else if (log.isDebugEnabled() == true) {
                            // This line is reached both for a name with no field in the structure
                            // and for the license attribute after setFieldValueForLic has handled
                            // it.
                            log.debug(new StringBuilder().append("Skipped Attribute [").append(reqAttName).append("].")
                                    .toString());
                        }
                    }
                }
            }
            // Exit is traced only on normal completion, with null as the result because the method
            // returns nothing.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
            return;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
	
	

	/*
	 * Sets the license related fields (UCLASS, UCLASSSYS or LIC_TYPE) in the given field map
	 * depending on whether the system is a CUA system.
	 */
	private void setFieldValueForLic(HashMap<String,JCoRecordField> 
			JCoRecordFieldMap, AttributeRequest request)
	{
		// UCLASS is set for both CUA and non-CUA systems.
		if (JCoRecordFieldMap.get("UCLASS")!=null)
		{	
			JCoRecordFieldMap.get("UCLASS").setValue("X");
			if(log.isDebugEnabled())
				log.debug("Set UCLASS field value X for CUA and NON_CUA");
		}
		
		if(_isCUASystem)
		{
			if(JCoRecordFieldMap.get("UCLASSSYS")!=null)
			{
				// Set marks "R" and Add or Remove marks "S"; any other operation leaves UCLASSSYS
				// unchanged.
				if(request.getOperation()==ProvisioningPlan.Operation.Set )
				{
					JCoRecordFieldMap.get("UCLASSSYS").setValue("R");
					if(log.isDebugEnabled())
						log.debug("Set UCLASSYS field value R for CUA ");
				}
				else if (request.getOperation()==ProvisioningPlan.Operation.Add || 
						request.getOperation()==ProvisioningPlan.Operation.Remove)
				{
					JCoRecordFieldMap.get("UCLASSSYS").setValue("S");
					if(log.isDebugEnabled())
						log.debug("Set UCLASSYS field value S for CUA ");
				}
			}
			
		}
		else//NON_CUA
		{
			if (JCoRecordFieldMap.get("LIC_TYPE")!=null && !Util.isEmpty(licenseList))
			{
				// Only the first license entry is used.
				JCoRecordFieldMap.get("LIC_TYPE").setValue(licenseList.get(0));
			}
			if(log.isDebugEnabled())
				log.debug("Set license data for Create opertaion will be introduced is not yet supported");
		}
	}
	
	/*
	 * This method builds the JCo parameter X structure
	 */
	public void buildXStructureFromAttributes(JCoStructure Xparam, ListIterator<AttributeRequest> iterator)
	{	
		if(Xparam!=null)
		{
			JCoRecordFieldIterator JCorecordIt = Xparam.getRecordFieldIterator();
			if(JCorecordIt!=null)
			{
				HashMap<String,JCoRecordField> JCoRecordFieldMap = new HashMap<String, JCoRecordField>();
				
				while (JCorecordIt.hasNextField())
				{
					JCoRecordField record =  JCorecordIt.nextRecordField();
					// Fields are keyed by display name when one resolves, else by their raw name,
					// matching how request names are resolved before lookup.
					String disName = resolveDisplayName(record.getName());
					if (Util.isNotNullOrEmpty(disName))
					{
						JCoRecordFieldMap.put(disName, record);
					}
					else
					{
						JCoRecordFieldMap.put(record.getName(),record);
					}
				}
				
				if(iterator!=null)
				{
					buildXStructureFromAttributeIterator(JCoRecordFieldMap,iterator);
				}
			}
		}
	}
	

	/*
	 * Builds the JCo parameter X structure. Sets the value "X" on every field of the map
	 * that matches a requested attribute.
	 */	
	public void buildXStructureFromAttributeIterator(HashMap<String,JCoRecordField> JCoRecordFieldMap, ListIterator<AttributeRequest> iterator)
	{
		// With an empty field map the iterator is left unconsumed.
		if(!Util.isEmpty(JCoRecordFieldMap))
		{	
			AttributeRequest XparamEntry = null;
			JCoRecordField JCoRecField = null;
			String JCoRecFieildName = null;
			
			while(iterator.hasNext())
			{
				XparamEntry = iterator.next();
				if (XparamEntry!=null)
				{
					JCoRecFieildName = XparamEntry.getName();
					if(Util.isNotNullOrEmpty(JCoRecFieildName))
					{
						// A request name with no display name is looked up as is; names with no
						// matching field are ignored.
						String temp = resolveDisplayName(JCoRecFieildName);
						
						if(Util.isNotNullOrEmpty(temp))
						{	
							JCoRecFieildName=temp;
						}
						
						JCoRecField = JCoRecordFieldMap.get(JCoRecFieildName);	
						if(JCoRecField!=null )
						{
								JCoRecField.setValue("X");
						}
					}
				}
			}
		}
	}

	/*
	 * Splits the given string on the given delimiters. If no delimiter is given,
	 * the whole string is returned as the only entry.
	 */
	public String[] SplitUsingTokenizer(String subject, String delimiters) 
	{
	    StringTokenizer StrTkn = new StringTokenizer(subject,delimiters);
	    ArrayList<String> ArrLis = new ArrayList<String>(subject.length());
	    
	    // Tokens are read only when delimiters are given, since a tokenizer built with null
	    // delimiters cannot be iterated; subject must not be null.
	    if(Util.isNotNullOrEmpty(delimiters))
	    {	
	    	while (StrTkn.hasMoreTokens()) 
	    	{
	    		ArrLis.add(StrTkn.nextToken());
	    	}
	    }
	    else
	    {
	    	ArrLis.add(subject);
	    }
	    
	    // A subject made only of delimiters, such as "##" with "#", gives an empty array.
	    return ArrLis.toArray(new String[0]);
	}

	/*
	 * Appends a row to the table for every attribute value, split on the delimiter
	 * that fits the attribute.
	 */
	public void buildTableFromAttributes(JCoTable itTable,String attrName,Iterator<String> ValueEIter) throws ConnectorException
	{
		if (itTable!=null)
		{	
			String del=null;
			String[] attrEntryTokens=null;
			while(ValueEIter.hasNext())
			{
				String valueE = ValueEIter.next();
				
				if("Roles".equalsIgnoreCase(attrName))
				{
					if(_isCUASystem)
					{
						if(valueE.contains("\\"))
						{
							// The literal is one backslash, so "SYS1\ROLE_A" gives "SYS1" and
							// "ROLE_A".
							del="\\";
						}
						else
						{
							if(log.isDebugEnabled())
								log.debug("Skipping entry ["+valueE+ 
									"] as it does not contain a valid delimiter (\\).....");
						}
					}
					else if(!_isCUASystem)
					{
						if(valueE.contains("#"))
						{
							del="#";
						}
					}
				}
				else if("Profiles".equalsIgnoreCase(attrName))
				{
					if(_isCUASystem)
					{
						if(valueE.contains("\\"))
						{
							del="\\";
						}
						else
						{
							if(log.isDebugEnabled())
								log.debug("Skipping entry ["+valueE+ 
									"] as it does not contain a valid delimiter (\\).....");
						}
					}
					else if (!_isCUASystem)
					{	
						if(valueE.contains("("))
						{
							// Each character of " (" is a delimiter, so "SAP_ALL (All rights)"
							// splits into "SAP_ALL", "All" and "rights)".
							del=" (";
						}
						else
						{
							if(log.isDebugEnabled())
								log.debug("Skipping entry ["+valueE+ 
								"] as it does not contain a valid delimiter (().....");
						}
					}
				}
				else if("PARAMETER1".equals(attrName))
				{
					attrName="PARAMETER1";
					if(valueE.contains("="))
					{
						del="=";
					}
					else
					{
						if(log.isDebugEnabled())
							log.debug("Skipping entry ["+valueE+ 
								"] as it does not contain a valid delimiter (=).....");
					}
				}
				else if ("UCLASSSYS".equalsIgnoreCase(attrName))
				{
					if(_isCUASystem)
					{
						if(valueE.contains("\\"))
						{
							del="\\";
						}
						else
						{
							if(log.isDebugEnabled())
								log.debug("Contractual User Type ID value ["+valueE+ 
									"] as it does not contain a valid Format like systemName\\LicenseType");
							// This break ends the whole loop, so no later values of this attribute
							// are added once one lacks the separator.
							break;
						}
					}
				}
				else
				{	
					if(valueE.contains("#"))
					{	
						del="#";	
					}
				}
			
				attrEntryTokens=SplitUsingTokenizer(valueE,del);
				// An empty token list adds no row, so the table never holds a blank row for such a
				// value.
				if(attrEntryTokens.length>0)
				{	
					// appendRow makes the new row current, so the following call fills that row.
					itTable.appendRow();
					buildTableFromAttributeIterator(itTable, attrName, attrEntryTokens);					
				}
				else
				{
					if (log.isDebugEnabled())
						log.debug("Skipping invalid entry ["+valueE+"].....");
				}
			}
		}	
	}

    /**
     * build table using <code>attributeName, attributeValue</code>.
     *
     * @param table                       JCoTable
     * @param attributeName               String
     * @param attribValueSeparatedByColon String[]
     * @throws ConnectorException
     */
    public void buildTableFromAttributeIterator(JCoTable table, String attributeName,
                                                String[] attribValueSeparatedByColon)
            throws ConnectorException {
        // Fills the table's current row one field at a time. Each field name picks which element
        // of the value array it receives, and fields the attribute does not name keep their
        // values. The row must already be current in the table. A null iterator leaves the row
        // untouched.
        JCoRecordFieldIterator fitr = table.getRecordFieldIterator();
        if (fitr != null) {
            while (fitr.hasNextField()) {
                JCoRecordField jcofld = fitr.nextRecordField();
                String fieldName = jcofld.getName();

                // Fields with null or empty names are skipped and left unset.
                if (!Util.isNotNullOrEmpty(fieldName))
                    continue;
                // This is checked before the attribute dispatch, so CONSNUMBER gets "000" for
                // every attribute name, even an unrecognised one, as long as the field comes
                // before the loop breaks.
                if (fieldName.equals("CONSNUMBER")) {
                    jcofld.setValue("000");

                } else if ("ADDCOMREM".equals(attributeName)) {
                    /*
                     * Add entry with single value.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("COMM_NOTES")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        // The length check does not depend on the field. A short array therefore
                        // breaks at the first named field other than CONSNUMBER, and the row holds
                        // at most CONSNUMBER. An empty array always takes this path, and a null
                        // array fails as soon as its length is read.
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDFAX".equals(attributeName)) {
                    // Add entry with single value
                    if (attribValueSeparatedByColon.length >= 1) {

                        if (fieldName.equals("FAX")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDPAG".equals(attributeName)) {
                    // Add entry with two values
                    if (attribValueSeparatedByColon.length >= 2) {
                        // Values map by position: type first, then number. ADDURI below follows
                        // the same two-value order for URI_TYPE and URI.
                        if (fieldName.equals("PAGER_TYPE"))
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        else if (fieldName.equals("PAGER"))
                            jcofld.setValue(attribValueSeparatedByColon[1]);
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(2)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDPRT".equals(attributeName)) {
                    /*
                     * Add entry with single value.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("PRINT_DEST")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDRFC".equals(attributeName)) {
                    /*
                     * Add entry with single value.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("LOG_DEST")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDRML".equals(attributeName)) {
                    /*
                     * Add entry with single value.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("R_MAIL")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDSMTP".equals(attributeName)) {
                    /*
                     * Add entry with single value.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("E_MAIL")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDSSF".equals(attributeName)) {
                    /*
                     * Add entry with 4 value.
                     */
                    if (attribValueSeparatedByColon.length >= 4) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("RFCDEST")) {
                            // The four values map by position to RFCDEST, SSFIDSHORT, SSF_NS and
                            // SSF_PROF, and all four must be present.
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        } else if (fieldName.equals("SSFIDSHORT")) {
                            jcofld.setValue(attribValueSeparatedByColon[1]);
                        } else if (fieldName.equals("SSF_NS")) {
                            jcofld.setValue(attribValueSeparatedByColon[2]);
                        } else if (fieldName.equals("SSF_PROF")) {
                            jcofld.setValue(attribValueSeparatedByColon[3]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(4)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDTEL".equals(attributeName)) {
                    /*
                     * Add entry with single value.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("TELEPHONE")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDTLX".equals(attributeName)) {
                    /*
                     * Add entry with single value.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("TELEX_NO")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                    /*
                     * Add entry with single value.
                     */
                } else if ("ADDTTX".equals(attributeName)) {
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("TELETEX")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                    /*
                     * Add entry with two values.
                     */
                } else if ("ADDURI".equals(attributeName)) {
                    if (attribValueSeparatedByColon.length >= 2) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("URI_TYPE")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        } else if (fieldName.equals("URI")) {
                            jcofld.setValue(attribValueSeparatedByColon[1]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(2)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                    /*
                     * Add entry with single value.
                     */
                } else if ("ADDX400".equals(attributeName)) {
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("ORGANIZATN")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("PARAMETER1".equals(attributeName)) {
                    /*
                     * Add entry with one or two values.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("PARID")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        } else if (fieldName.equals("PARVA")) {
                            // PARVA is filled only when a second value is present. With one value
                            // only PARID is set.
                            if (attribValueSeparatedByColon.length != 1)
                                jcofld.setValue(attribValueSeparatedByColon[1]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(2)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("User Groups".equalsIgnoreCase(attributeName)) {
                    /**
                     * Add entry with single value
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("USERGROUP")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("Roles".equalsIgnoreCase(attributeName)) {
                    /**
                     * Add entry with values depending on the system type
                     */
                    if (_isCUASystem) {
                        /*
                         * CUA specific entry, first value is the subsystem.
                         */
                        if (attribValueSeparatedByColon.length >= 2) {
                            // CUA layout is subsystem, role, optional start date, optional end
                            // date. The noStartDate and noEndDate markers leave the matching date
                            // field unset, and so does an array too short to hold that date.
                            if (fieldName.equals("SUBSYSTEM")) {
                                jcofld.setValue(attribValueSeparatedByColon[0]);
                            } else if (fieldName.equals("AGR_NAME")) {
                                jcofld.setValue(attribValueSeparatedByColon[1]);
                            } else if (fieldName.equals("FROM_DAT")) {
                                if (attribValueSeparatedByColon.length > 2) {
                                    if (!attribValueSeparatedByColon[2].equals("noStartDate"))
                                        setJCoRecordFieldValue(jcofld, attribValueSeparatedByColon[2]);
                                }
                            } else if (fieldName.equals("TO_DAT")) {
                                if (attribValueSeparatedByColon.length > 3) {
                                    if (!attribValueSeparatedByColon[3].equals("noEndDate")) {

                                        /*
                                         * TO_DAT is handled the same way as FROM_DAT.
                                         */
                                        setJCoRecordFieldValue(jcofld, attribValueSeparatedByColon[3]);
                                    }
                                }
                            }
                        } else {
                            if (log.isDebugEnabled())
                                log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                        + " minimum fields " + "(2)"
                                        + " required for " + attributeName + " table.....");
                            break;
                        }
                    }

                    // A separate test rather than an else. It still runs only when the flag is
                    // false, because nothing changes the flag between the two tests.
                    if (!_isCUASystem) {
                        /*
                         * Non CUA specific entry, no subsystem value is expected.
                         */

                        if (attribValueSeparatedByColon.length >= 1) {

                            // The non-CUA layout has no subsystem, so every index moves down by
                            // one: role, optional start date, optional end date.
                            if (fieldName.equals("AGR_NAME")) {
                                jcofld.setValue(attribValueSeparatedByColon[0]);
                            } else if (fieldName.equals("FROM_DAT")) {
                                if (attribValueSeparatedByColon.length > 1) {
                                    if (!attribValueSeparatedByColon[1].equals("noStartDate"))
                                        setJCoRecordFieldValue(jcofld, attribValueSeparatedByColon[1]);
                                }
                            } else if (fieldName.equals("TO_DAT")) {
                                if (attribValueSeparatedByColon.length > 2) {
                                    if (!attribValueSeparatedByColon[2].equals("noEndDate")) {
                                        /*
                                         * TO_DAT is handled the same way as FROM_DAT.
                                         */
                                        setJCoRecordFieldValue(jcofld, attribValueSeparatedByColon[2]);
                                    }
                                }
                            }
                        } else {
                            if (log.isDebugEnabled())
                                log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                        + " minimum fields " + "(1)"
                                        + " required for " + attributeName + " table.....");
                            break;
                        }

                    }

                } else if ("Profiles".equalsIgnoreCase(attributeName)) {
                    /**
                     * Add entry with values depending on the system type
                     */
                    if (_isCUASystem) {

                        // CUA needs subsystem then profile. The non-CUA branch below needs only
                        // the profile, which goes into BAPIPROF.
                        if (attribValueSeparatedByColon.length >= 2) {
                            if (fieldName.equals("SUBSYSTEM")) {
                                jcofld.setValue(attribValueSeparatedByColon[0]);
                            } else if (fieldName.equals("PROFILE")) {
                                jcofld.setValue(attribValueSeparatedByColon[1]);
                            }
                        } else {
                            if (log.isDebugEnabled())
                                log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                        + " minimum fields " + "(2)"
                                        + " required for " + attributeName + " table.....");
                            break;
                        }
                    }

                    if (!_isCUASystem) {
                        if (attribValueSeparatedByColon.length >= 1) {
                            if (fieldName.equals("BAPIPROF")) {
                                jcofld.setValue(attribValueSeparatedByColon[0]);
                            }
                        } else {
                            if (log.isDebugEnabled())
                                log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                        + " minimum fields " + "(1)"
                                        + " required for " + attributeName + " table.....");
                            break;
                        }

                    }
                } else if ("UCLASSSYS".equalsIgnoreCase(attributeName)) {
                    // Only CUA systems get classification values.
                    if (_isCUASystem) {
                        // On a non-CUA system this attribute sets nothing except CONSNUMBER, and
                        // the loop runs over every field without breaking.
                        if (attribValueSeparatedByColon.length >= 1) {
                            if (fieldName.equals("RCVSYSTEM")) {
                                jcofld.setValue(attribValueSeparatedByColon[0]);
                            } else if (fieldName.equals("LIC_TYPE")) {
                                // The license type is optional. With a single value only RCVSYSTEM
                                // is set.
                                if (attribValueSeparatedByColon.length != 1)
                                    jcofld.setValue(attribValueSeparatedByColon[1]);
                            }
                        } else {
                            if (log.isDebugEnabled())
                                log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                        + " minimum fields " + "(2)"
                                        + " required for " + attributeName + " table.....");
                            break;
                        }

                    }

                } else {
                    // Reached for any name not listed above. The ADD names and PARAMETER1 must
                    // match exactly, while User Groups, Roles, Profiles and UCLASSSYS ignore case.
                    // The loop stops at the first field other than CONSNUMBER, so nothing else is
                    // set.
                    if (log.isDebugEnabled())
                        log.debug("Invalid Attribute [" + attributeName + "]");
                    break;
                }
            }
        }

    }

    /**
     * Throws ObjectNotFoundException unless the NUMBER field of the RETURN structure is 088. When
     * no RETURN structure comes back, nothing is thrown and the user counts as existing. JCo
     * errors are wrapped in ConnectorException.
     */
    private void userExistanceCheck(JCoDestination destination, String identity)
            throws ConnectorException, ObjectNotFoundException
    {
        try {
            JCoFunction function = getFunction(destination, "BAPI_USER_EXISTENCE_CHECK");
            JCoParameterList inputParams = function.getImportParameterList();
            inputParams.setValue("USERNAME", identity);
            function.execute(destination);
            JCoStructure returnStructure = getStructure(function, "RETURN", false);
            if (returnStructure != null)
            {
                String number = returnStructure.getString("NUMBER");
                // Any message number other than 088 means the user does not exist.
                if ("088".compareTo(number) != 0)
                {
                    throw new ObjectNotFoundException("Object not found " + identity + " ");
                }
            }
        }
        catch (final JCoException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * Tries to connect to the SAP environment.
     *
     * @return JCoDestination
     *
     * @throws ConnectorException
     */
    public JCoDestination connect() throws ConnectorException {

        /*
         * Check if Sapjco jar files are valid.
         */
        checkAndValidateSAPJars();

        // Stays null until the provider returns a destination. On the retry path it takes the
        // value returned by the nested connect().
        JCoDestination destination = null;
        try {
            Application app = getApplication();
            /*
             * Values set in Application object
             */
            Attributes attributes = app.getAttributes();
            /*
             * Build the connection properties from the application attributes
             */
            Properties props = getProperties(attributes);
            /*
             * Set Application info object in provider.
             */
            getProvider().setApplicationAttributes(app, props);
            /* Fetch SAPDestination from the environment */
            destination = getProvider().connectByDestinationProvider(app.getName(), true);
            // Reached only after a successful connection. It restores the full retry budget, so a
            // later reset starts again with 3 attempts and a 3-second delay.
            retryCount      =   3;
            retryInterval   =   3L;
        } catch (JCoException e) {
            int group = e.getGroup();
            /*
             * if thrown error message is for connection reset then retry the connection
             * after a delay which is in seconds.
             */
            if (retryForConnectionReset(e.getMessage())) {
                if (log.isInfoEnabled())
                    log.info("Retrying for method " + "connect()" + " due to connection reset. " +
                             "Current retry count is " + currentRetryCount + " and retry interval is "
                             + (retryInterval - 3L) + " second");
                currentRetryCount++;
                // Each retry recurses into connect(), and retryCount bounds the depth. Starting
                // from 3 retries at 3 seconds, three resets in a row sleep 3, 6 and 9 seconds, 18
                // in all. A fourth reset finds retryCount at 0 and falls through to the
                // ConnectionFailedException branch.
                destination = connect();
            } else {
                // Errors other than a connection reset are never retried. The JCo error group only
                // chooses the message of the ConnectionFailedException.
                if (109 == group) {
                    throw new ConnectionFailedException("Bad username or password.\n" + e.toString());
                } else if (SERVER_DOWN_ERROR_CODE == group) {
                    throw new ConnectionFailedException("Server is DOWN or Connection parameters are incorrect.\n", e);
                } else {
                    throw new ConnectionFailedException(e);
                }
            }
        } catch (final Exception e) {
            throw new ConnectorException(e);
        }
        return destination;
    }

    /**
     * Utility method which delays thread for the interval of retry. the interval increased by 3
     * seconds each time but the max retry is limited to 3.
     *
     * @param errorMessage String
     * @return boolean
     * @throws ConnectorException
     */
    private boolean retryForConnectionReset(String errorMessage)
            throws ConnectorException
    {

        boolean retry = Boolean.FALSE;
        // Only a message that contains "connection reset", in any letter case, leads to a retry. A
        // null message never does.
        if (errorMessage != null && errorMessage.toLowerCase().contains("connection reset")) {
            if (retryCount > 0) {
                retry = Boolean.TRUE;
                try {
                    TimeUnit.SECONDS.sleep(retryInterval);
                } catch (InterruptedException exception) {
                    log.error("Exception occurend while delaying execution for connecetion reset issue.", exception);
                    throw new ConnectorException(exception);
                }
                // Decremented only after a full sleep, so an interrupted sleep throws before
                // either counter changes.
                retryCount--;
                retryInterval += 3L;
            } else {
                // The retries are used up. The counters go back to 3 attempts at 3 seconds for
                // later calls, and false makes connect() report the failure instead of retrying. A
                // new instance starts with retryCount 0, so its first connection reset also lands
                // here and is not retried.
                retryCount      =   3;
                retryInterval   =   3L;
            }
        }
        return retry;

    }

    /**
     * Flag checks if role to be skipped during getObjectAll successfully.
     */
    public boolean                            _skipInactiveRoles                           = false;

    /**
     * Used to format date.
     */
    private DateFormat                        serverDateFormatter                          = null;

    private static JoinPoint.StaticPart       ajc$tjp_94;
    private static JoinPoint.StaticPart       ajc$tjp_95;
    private static JoinPoint.StaticPart       ajc$tjp_96;
    private static JoinPoint.StaticPart       ajc$tjp_97;
    private static JoinPoint.StaticPart       ajc$tjp_98;
    private static JoinPoint.StaticPart       ajc$tjp_99;
    private static JoinPoint.StaticPart       ajc$tjp_100;
    private static JoinPoint.StaticPart       ajc$tjp_101;
    private static JoinPoint.StaticPart       ajc$tjp_102;
    private static JoinPoint.StaticPart       ajc$tjp_103;
    private static JoinPoint.StaticPart       ajc$tjp_104;
    private static JoinPoint.StaticPart       ajc$tjp_105;

    /**
     * Authenticates the pass through user against the SAP system and then
     * restores the application's own credentials.
     * 
     * @throws ConnectorException
     */
    public void connectForAuth() throws ConnectorException, AuthenticationFailedException, ExpiredPasswordException,
	    ConnectionFailedException {

	// The join point built from ajc$tjp_94 goes to the tracing aspect on entry, normal exit and
	// throw, and the throwable is rethrown unchanged. Every method below follows the same pattern
	// with its own ajc$tjp field.
	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_94, this, this);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    JCoDestination destinationOriginal = null;
	    String USER = null;
	    String PWD = null;
	    Application app = null;
	    boolean inException = false;
	    Attributes attrs = null;
	    Properties properties = null;
	    try {

		app = getApplication();
		Object userNamFromApp = app.getAttributeValue("user");

		if (userNamFromApp != null) {
		    USER = (String) userNamFromApp;
		}

		Object passFromApp = (String) app.getAttributeValue("password");
		if (passFromApp != null) {
		    PWD = (String) passFromApp;
		}

		// The application's own user and password were saved in USER and PWD first. Now the
		// pass-through credentials are written into the application and pushed to the provider, so
		// the next connect authenticates as the pass-through user.
		app.setAttribute("user", _authUser);
		app.setAttribute("password", _authPasswd);
		attrs = app.getAttributes();
		properties = getProperties(attrs);
		getProvider().setApplicationAttributes(app, properties);
		getProvider().connectByDestinationProvider(app.getName(), true);

		/**
		 * Put the Original values back.
		 */
		// getProperties takes the pass-through credentials while _isAuthReq is set, so it is
		// cleared first.
		_isAuthReq = false;
		app.setAttribute("user", USER);
		app.setAttribute("password", PWD);
		attrs = app.getAttributes();
		properties = getProperties(attrs);
		// The provider is reset to the application's own credentials before connecting again, so
		// calls on destinationOriginal run under the application account and not the pass-through
		// user.
		getProvider().setApplicationAttributes(app, properties);
		destinationOriginal = getProvider().connectByDestinationProvider(app.getName(),
			false);

	    } catch (JCoException jce) {

		// Setting inException keeps the finally block from loading the account after any failure.
		inException = true;

		/**
		 * Put the Original values back.
		 */
		app.setAttribute("user", USER);
		app.setAttribute("password", PWD);

		// The original credentials are restored even though the JCo error is rethrown below. A
		// failure here is only logged, so it cannot replace that error.
		try {
		    attrs = app.getAttributes();
		    properties = getProperties(attrs);
		    getProvider().setApplicationAttributes(app, properties);

		    destinationOriginal = getProvider().connectByDestinationProvider(app.getName(),
			    false);

		} catch (Exception e) {
		    if (log.isWarnEnabled()) {
			log.warn("Exception in destination init. " + e.getMessage());
		    }
		}

		int err = jce.getGroup();

		switch (err) {

		// Group 103 goes to handleException. If that throws nothing, the switch breaks and the
		// method goes on to the finally block with inException set.
		case AUTH_ERROR_CODE:
		    /**
		     * Call Exception handler that will find the exact exception
		     * and throw an appropriate exception to IIQ.
		     */
		    handleException(jce);
		    break;

		case SERVER_DOWN_ERROR_CODE:
		    throw new ConnectionFailedException(
			    "Server is DOWN or Connection parameters are incorrect.\n", jce);

		default:
		    throw new ConnectionFailedException(jce);
		}
	    }

	    catch (ObjectNotFoundException e) {

		inException = true;
		throw e;
	    } catch (ExpiredPasswordException e) {

		inException = true;

		/**
		 * Set Resource Object.
		 */
		e.setResourceObject(_object);
		throw e;
	    } catch (AuthenticationFailedException e) {

		inException = true;
		throw e;
	    } catch (ConnectorException e) {

		// The catches above rethrow their exception unchanged. Any other ConnectorException or
		// exception is wrapped in a new ConnectorException.
		inException = true;
		throw new ConnectorException(e);
	    } catch (Exception e) {

		inException = true;
		throw new ConnectorException(e);
	    } finally {
		// The account is read here only when both connects succeeded and _object is still null.
		// Because _object is static, one loaded value is shared by every connector instance, and
		// later calls skip this read while it stays set.
		if (_object == null && !inException) {

		    // Set expired password in Resource Object.
		    if (newUser(destinationOriginal, _authUser)) {

			// When newUser reports the pass-through user on the application's destination, the
			// account is loaded and an ExpiredPasswordException carrying it is thrown from the
			// finally block, so the caller gets it even though both connects succeeded.
			_object = getObject("account", _authUser, null);
			throw new ExpiredPasswordException(_authUser, _object);
		    } else {
			if (_object == null) {
			    _object = getObject("account", _authUser, null);
			}
		    }
		}
		// _isAuthReq is cleared on every exit path, including thrown exceptions.
		_isAuthReq = false;
	    }

	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Method to handle Exception.
     * 
     * @param e
     * @throws ObjectNotFoundException
     * @throws AuthenticationFailedException
     * @throws ExpiredPasswordException
     * @throws ConnectorException
     */
    public void handleException(JCoException e) throws ObjectNotFoundException, AuthenticationFailedException,
	    ExpiredPasswordException, ConnectorException {

	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_95, this, this, e);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    // This walks exactly three cause levels: the cause of e, that cause's cause, which must be
	    // an RfcException, and the cause of that one. If any link is missing, the method returns
	    // without throwing.
	    Throwable cause1 = e.getCause();
	    if (cause1 != null) {
		if (log.isDebugEnabled()) {
		    log.debug("Inside cause1 " + cause1);
		}
		Throwable cause2 = cause1.getCause();
		if (cause2 != null && cause2 instanceof RfcException) {
		    if (log.isDebugEnabled()) {
			log.debug("Inside cause2 " + cause2);
		    }
		    RfcException rfcException = (RfcException) cause2.getCause();
		    if (rfcException != null) {
			String errorMsgNum = rfcException.getMessageNumber();
			// An empty message number is taken as a failed logon. Number 341 with RFC_NO_AUTHORITY
			// as its first parameter becomes an authorization failure. Any other number returns
			// without throwing.
			if (Util.isNotNullOrEmpty(errorMsgNum)) {
			    log.debug("Got rfcException messageNumber  " + errorMsgNum);

			    if (errorMsgNum.equalsIgnoreCase("341")) {

				String[] msgParams = rfcException.getMessageParameters();
				// With no message parameters the JCo exception is wrapped instead, so msgParams[0]
				// is never read from an empty array.
				if (Util.isEmpty(msgParams)) {
				    throw new ConnectorException(e);
				}
				if (msgParams[0].equalsIgnoreCase("RFC_NO_AUTHORITY")) {
				    throw new ConnectorException("Authorization failed.");
				}
			    }
			} else {
			    throw new AuthenticationFailedException();
			}
		    }
		}
	    }

	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
	} catch (Throwable e1) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e1);
	    throw e1;
	}
    }

    /**
     * Checks the RETURN structure of the given function.
     * Note: this method will throw exception only if there is an error message
     * in the return structure. For a warning just write it as warn.
     * 
     * @param function
     *            JCoFunction object to be traversed for return structure.
     * @throws ConnectorException
     */
    public void checkForExceptions(JCoFunction function) throws ConnectorException {
	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_96, this, this, function);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    // failIfNotExists is false, so a function without a RETURN export structure returns
	    // quietly.
	    JCoStructure returnTable = getStructure(function, "RETURN", false);
	    if (returnTable != null) {
		String type = returnTable.getString("TYPE");

		if (isErrorType(type)) {
		    /**
		     * Throw an exception with error string.
		     */
		    throw new ConnectorException("Exception executing function[" + function.getName() + "] Message ["
			    + returnTable.getString("MESSAGE") + "]");
		}

		String bapiMessage = returnTable.getString("MESSAGE");

		if (Util.isNotNullOrEmpty(bapiMessage)) {
		    /**
		     * At this point it will check for warnings - if any -write
		     * it in warn log.
		     */
		    if (type.equals("W")) {
			if (log.isWarnEnabled()) {
			    log.warn("Warning from SAP while executing function [" + function.getName() + " ] "
				    + bapiMessage);
			}
		    }
		}
	    }

	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * 
     * This method checks the Return Table for BAPI return messages and accoding
     * to the type of messages raises exceptions pr adds warnings.
     * 
     * @param function
     *            JCoFunction object to be traversed for return table.
     * @param request
     *            AbstractRequest object.
     * @throws ConnectorException
     */
    @SuppressWarnings("deprecation")
    private void checkForExceptionsInTable(JCoFunction function, ProvisioningPlan.AbstractRequest request)
	    throws ConnectorException {
	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_97, this, this, function,
		request);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    /**
	     * Get RETURN Table.
	     */
	    JCoTable returnTable = getTable(function, "RETURN");

	    // One ProvisioningResult gathers errors and warnings from all rows and replaces the
	    // request's result at the end.
	    ProvisioningResult provResult = new ProvisioningResult();
	    List<Message> listWarnings = new ArrayList<Message>();
	    if (returnTable != null) {
		if (!returnTable.isEmpty()) {
		    // isEmpty is checked first, so the do-while's first read always lands on a real row.
		    returnTable.firstRow();
		    do {
			/**
			 * Set TYPE.
			 */
			String type = returnTable.getString("TYPE");

			/**
			 * Checking for error - starts.
			 */
			if (isErrorType(type)) {

			    String messNumStr = returnTable.getString("NUMBER");
			    String bapiMessage = returnTable.getString("MESSAGE");

			    if (Util.isNotNullOrEmpty(messNumStr)) {
				// Error number 124 clears _isEntityExisting. The row is still recorded as an error
				// below.
				if (messNumStr.equals("124")) {
				    _isEntityExisting = false;

				    if (log.isErrorEnabled()) {
					log.error("Exception " + returnTable.getString("MESSAGE"));
				    }
				}
			    }
			    /**
			     * Add the error message to provResult object.
			     */
			    if (request != null && Util.isNotNullOrEmpty(bapiMessage)) {

				/** ENTRY IGNORED * */
				if (!((Util.getString(bapiMessage)).contains("entry is ignored") || (Util
					.getString(bapiMessage)).contains("entry ignored"))) {

				    provResult.addError(bapiMessage);
				    request.setResult(provResult);

				}
			    }
			    /**
			     * Throw an exception.
			     */
			    String exceptionMsg = getCustomizeMessage(returnTable, messNumStr);
			    // Only the license errors handled by getCustomizeMessage stop the loop at once.
			    // Other error rows are collected and the loop continues.
			    if (Util.isNotNullOrEmpty(exceptionMsg)) {
				throw new ConnectorException(exceptionMsg);}
			}
			/**
			 * Warning.
			 */
			else {

			    String customizeMessage = returnTable.getString("MESSAGE");
			    if (Util.isNotNullOrEmpty(customizeMessage)) {

				// Add warning in case of BAPI return message
				// type is 'W'.
				if (type.equals("W")) {
				    if (log.isWarnEnabled()) {
					log.warn("Warning from SAP while executing function [" + function.getName()
						+ "]" + customizeMessage);
				    }
				    listWarnings.add(new Message(customizeMessage));
				}
			    }
			}

		    }

		    while (returnTable.nextRow());
		    // Warnings already on the request's result are kept and the new ones appended. For
		    // example, 1 existing warning plus 2 rows of type W gives 3 warnings.
		    if (listWarnings != null) {
			List<Message> warningList = new ArrayList<Message>();
			if (request != null) {
			    if (request.getResult() != null) {
				if (!Util.isEmpty(request.getResult().getWarnings())) {
				    warningList = request.getResult().getWarnings();
				}
			    }
			}
			warningList.addAll(listWarnings);
			provResult.addWarning(warningList);
		    }

		    if (request != null) {
			request.setResult(provResult);
		    }

		    /**
		     * Throw an exception with error string.
		     */
		    if (!(Util.isEmpty(provResult.getErrors()))) {
			// This is thrown after the result is set, so the request keeps the collected errors.
			// The message text comes from the row the cursor is on after the loop, which need not
			// be an error row.
			throw new ConnectorException("Exception executing function[" + function.getName() + "] Message ["
				+ returnTable.getString("MESSAGE") + "]");
		    }
		}
	    }

	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Builds a customized message for license assignment errors (message
     * class BV, numbers 256, 258 and 261); returns null for any other message.
     */
    private String getCustomizeMessage(JCoTable returnTable, String messNumStr) {
	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_98, this, this, returnTable,
		messNumStr);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    String customizeMessage = null;
	    String licNm = null;
	    String messID = returnTable.getString("ID");
	    if (Util.isNotNullOrEmpty(messID)) {
		// Only message ID BV is considered. 261 maps to one license name and 256 or 258 to
		// another, and any other ID or number leaves the result null.
		if (messID.equals("BV") && Util.isNotNullOrEmpty(messNumStr)) {

		    if (messNumStr.equals("261")) {
			licNm = "Multi-Client/System User";
		    }
		    if (messNumStr.equals("256")
			    || messNumStr.equals("258")) {

			licNm = "Substitute";
		    }
		    if (!(Util.isEmpty(licNm))) {
			if (log.isDebugEnabled()) {
			    log.debug("Exception while assignment of license data with associated metadata :"
				    + returnTable.getString("MESSAGE"));
			}
			// Example: ID BV with number 258 gives "Requested Contractual User Type ID
			// 'Substitute' required additional meta data , for which provisioning is not
			// supported."
			customizeMessage = "Requested Contractual User Type ID " + "'" + licNm + "' "
				+ "required additional meta data , for which provisioning is not supported.";
		    }

		}
	    }
	    String result = customizeMessage;
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint,
		    customizeMessage);
	    return result;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Checks and returns true if the given return parameter represents an error
     * type.
     * 
     * @param type
     * @return true for any non-empty type other than S, W and I.
     */

    protected boolean isErrorType(String type) {
	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_99, this, this, type);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    boolean isErrorType = false;
	    // A null or empty type is never an error. Any other letter, such as E or A, is.
	    if (Util.isNotNullOrEmpty(type)) {
		if (!type.equals("S") && !type.equals("W") && !type.equals("I")) {
		    isErrorType = true;
		}
	    }
	    boolean result = isErrorType;
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint,
		    Conversions.booleanObject(isErrorType));
	    return result;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Retrives exportStructure according to given parameters. *
     * 
     * @param function
     *            JCoFunction object to lookup for the structure.
     * @param structureName
     *            Name of the structure to be returned.
     * 
     * @param failIfNotExists
     *            Boolean value ihat indicates if exception to be thrown for
     *            missing structure.
     * @throws ConnectorException
     * 
     */

    public JCoStructure getStructure(JCoFunction function, String structureName, boolean failIfNotExists)
	    throws ConnectorException {

	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_100, this, this, new Object[] { function,
		structureName, Conversions.booleanObject(failIfNotExists) });
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    JCoStructure structure = null;

	    // Any throwable from the lookup, including an unknown structure name, is swallowed unless
	    // failIfNotExists is true, and null is returned.
	    try {
		structure = function.getExportParameterList().getStructure(structureName);

	    } catch (Throwable t) {
		if (failIfNotExists) {
		    throw new ConnectorException(t);
		}
	    }
	    JCoStructure result = structure;
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, structure);
	    return result;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Retrives import Structure according to given parameters. *
     * 
     * @param function
     *            JCoFunction object to lookup for the structure.
     * @param structureName
     *            Name of the structure to be returned.
     * 
     * @param failIfNotExists
     *            Boolean value ihat indicates if exception to be thrown for
     *            missing structure.
     * @throws ConnectorException
     * 
     */

    public JCoStructure getImportStructure(JCoFunction function, String structureName, boolean failIfNotExists)
	    throws ConnectorException {

	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_101, this, this, new Object[] {
		function, structureName, Conversions.booleanObject(failIfNotExists) });
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    JCoStructure importStructure = null;

	    // This works like getStructure but reads the import parameter list. Failures give null
	    // unless failIfNotExists is true.
	    try {
		importStructure = function.getImportParameterList().getStructure(structureName);

	    } catch (Throwable t) {
		if (failIfNotExists) {
		    throw new ConnectorException(t);
		}
	    }
	    JCoStructure result = importStructure;
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint,
		    importStructure);
	    return result;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Retrives import String according to given parameters. *
     * 
     * @param function
     *            JCoFunction object to lookup for the String.
     * @param stringName
     *            Name of the import parameter to be returned.
     * 
     * @param failIfNotExists
     *            Boolean value ihat indicates if exception to be thrown for
     *            missing String.
     * @throws ConnectorException
     * 
     */

    public String getImportString(JCoFunction function, String stringName, boolean failIfNotExists)
	    throws ConnectorException {

	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_102, this, this, new Object[] { function,
		stringName, Conversions.booleanObject(failIfNotExists) });
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    String importString = null;

	    // Failures give null unless failIfNotExists is true.
	    try {
		importString = function.getImportParameterList().getString(stringName);

	    } catch (Throwable t) {
		if (failIfNotExists) {
		    throw new ConnectorException(t);
		}
	    }
	    String result = importString;
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint,
		    importString);
	    return result;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Returns list of role names from the given table, each prefixed with its
     * SUBSYSTEM when one is set. Inactive roles are skipped if configured.
     * 
     * @param function
     *            JCoFunction object.
     * @param tableKey
     *            Name of Table to be looked in.
     * @throws ConnectorException
     */
    public List<String> buildCUARoleNames(JCoFunction function, String tableKey) throws ConnectorException {
	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_103, this, this, function, tableKey);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    List<String> complexValue = new ArrayList<String>();
	    JCoTable roleTable = getTable(function, tableKey);

	    int rowCount = roleTable.getNumRows();

	    for (int ii = 0; ii < rowCount; ++ii) {
		/**
		 * Moves the cursor to row ii.
		 */
		roleTable.setRow(ii);
		String actValSubsystem = Util.getString(roleTable.getString("SUBSYSTEM"));
		String actValRole = Util.getString(roleTable.getString("AGR_NAME"));
		String actValOrgFlag = Util.getString(roleTable.getString("ORG_FLAG"));
		String actValToDate = Util.getString(roleTable.getString("TO_DAT"));
		String actValFromDate = Util.getString(roleTable.getString("FROM_DAT"));

		// A role whose dates cannot be parsed is still kept.
		boolean inactiveRole = false;
		// Dates are parsed as yyyy-MM-dd. A role is inactive when TO_DAT is before _aggrDate or
		// FROM_DAT is after it, so a role ending on the aggregation date itself is kept.
		if (_skipInactiveRoles) {
		    try {

			serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			Date roleEndDate = serverDateFormatter.parse(actValToDate);
			Date roleStartDate = serverDateFormatter.parse(actValFromDate);
			// If _aggrDate cannot be parsed, every row fails here and every role is kept.
			Date sysDate = serverDateFormatter.parse(_aggrDate);
			if (roleEndDate.compareTo(sysDate) < 0 || roleStartDate.compareTo(sysDate) > 0) {
			    inactiveRole = true;
			}
		    } catch (Exception e) {

			if (log.isDebugEnabled()) {
			    log.debug("Exception occured while parsing date for getting role : " + actValRole + e);
			}
		    }
		}
		if (!inactiveRole) {

		    String sType = actValRole;
		    if (Util.isNotNullOrEmpty(actValSubsystem)) {
			// Example: subsystem X and role R give "X\R", joined by a single backslash.
			sType = actValSubsystem + "\\" + actValRole;
		    }

		    // Rows with any ORG_FLAG value are left out, whatever their dates.
		    if (Util.isNullOrEmpty(actValOrgFlag)) {

			complexValue.add(sType);
		    }

		}

	    }
	    List<String> result = complexValue;
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint,
		    complexValue);
	    return result;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Returns list of profile names from the given table, each prefixed with
     * its SUBSYSTEM when one is set.
     * 
     * 
     * @param function
     *            JCoFunction object.
     * @param tableKey
     *            Name of Table to be looked in.
     * @throws ConnectorException
     */
    public List<String> buildCUAProfileNames(JCoFunction function, String tableKey) throws ConnectorException {
	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_104, this, this, function, tableKey);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    List<String> complexValues = new ArrayList<String>();
	    JCoTable returnTable = getTable(function, tableKey);
	    int rowCount = returnTable.getNumRows();

	    for (int ii = 0; ii < rowCount; ++ii) {
		/**
		 * Moves the cursor to row ii.
		 */
		returnTable.setRow(ii);

		String actValSubsystem = Util.getString(returnTable.getString("SUBSYSTEM"));
		String actValProfile = Util.getString(returnTable.getString("PROFILE"));

		// There is no date or flag filtering here. Every row is added, even one with an empty
		// profile name.
		String sType = actValProfile;
		if (Util.isNotNullOrEmpty(actValSubsystem)) {

		    sType = actValSubsystem + "\\" + actValProfile;
		}
		complexValues.add(sType);
	    }
	    List<String> result = complexValues;
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint,
		    complexValues);
	    return result;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Returns list of values of the given column in the given table.
     * 
     * @param function
     *            JCoFunction object.
     * @param tableKey
     *            Name of Table to be looked in.
     * @param returnKeyValue
     *            Column whose values are retrieved.
     * @throws ConnectorException
     */
    public List<String> getColumnValues(JCoFunction function, String tableKey, String returnKeyValue)
	    throws ConnectorException {

	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_105, this, this, new Object[] { function,
		tableKey, returnKeyValue });
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    List<String> genericRetVales;
	    // This delegates to the seven-argument overload with the last four arguments null.
	    List<String> result = genericRetVales = getColumnValues(function, tableKey, returnKeyValue, null, null,
		    null, null);
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
	    return genericRetVales;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Gets the values of a column from the specified table.
     *
     * @param function The function.
     * @param tableKey The table name.
     * @param rowKey1  The column whose values are collected.
     * @param rowKey2  The filter column; when set, only rows with an empty filter value are collected.
     * @param rowKey3  The first column appended to a filtered value.
     * @param rowKey4  The second column appended to a filtered value.
     * @param rowKey5  Not used.
     * @return A list of column values.
     * @throws ConnectorException If an error occurs processing this.
     */
    public List<String> getColumnValues(JCoFunction function, String tableKey, String rowKey1, String rowKey2, String rowKey3, String rowKey4, String rowKey5)
            throws ConnectorException {
        List<String> columnValues;
        columnValues = new ArrayList();
        JCoTable table = getTable(function, tableKey);
        int rows = table.getNumRows();

        for (int index = 0; index < rows; index++) {
            table.setRow(index);
            String val = Util.getString(table.getString(rowKey1));
            if (Util.isNotNullOrEmpty(val)) {
                // skip if we already have the value
                if (!columnValues.contains(val)) {
                    if (Util.isNotNullOrEmpty(rowKey2)) {
                        String filterValue = Util.getString(table.getString(rowKey2));
                        if (Util.isNullOrEmpty(filterValue)) {
                            // A filtered row is stored as "value#col3#col4", for example "R1#A#B",
                            // and only when the filter column is empty.
                            columnValues.add(val + "#" + Util.getString(table.getString(rowKey3))
                                    + "#" + Util.getString(table.getString(rowKey4)));
                        }
                    } else {
                        columnValues.add(val);
                    }
                }
            }
        }
        return columnValues;
    }

    /**
     * Get Direct Roles for a Role Object and a Filter Value for 'Org Flag'
     *
     * @param function  The JCoFunction
     * @param tableKey  The tableKey
     * @param rowKey1   The rowKey1
     * @param orgFlag   The rowkey for Organization Flag
     * @return List String
     * @throws ConnectorException
     */
    public List<String> getDirectRoles(JCoFunction function, String tableKey, String rowKey1, String orgFlag) throws ConnectorException {
        List<String> columnValues = new ArrayList<String>();
        JCoTable table = getTable(function, tableKey);
        int rows = table.getNumRows();

        for (int index = 0; index < rows; index++) {
            table.setRow(index);
            String toDate = Util.getString(table.getString("TO_DAT"));
            String fromDate = Util.getString(table.getString("FROM_DAT"));
            try {
                if (_skipInactiveRoles) {
                    // A new formatter is created for every row and assigned to the shared field.
                    serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                    final Date DATE1 = serverDateFormatter.parse(toDate);
                    final Date DATE2 = serverDateFormatter.parse(fromDate);
                    final Date DATE3 = serverDateFormatter.parse(_aggrDate);
                    // Skips a role whose TO_DAT is before the aggregation date or whose FROM_DAT
                    // is after it. All three values must be yyyy-MM-dd; if any fails to parse, the
                    // exception is only logged and the row is kept.
                    if (DATE1.compareTo(DATE3) < 0 || DATE2.compareTo(DATE3) > 0) {
                        continue;
                    }
                }
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception occured while parsing date for getting role : " + e);
                }
            }
            String val = Util.getString(table.getString(rowKey1));
            if (Util.isNotNullOrEmpty(val) && !columnValues.contains(val)) {
                // Nothing is collected when orgFlag is empty. Otherwise only rows with an empty
                // flag column are kept, and duplicates by value are dropped.
                if (Util.isNotNullOrEmpty(orgFlag)) {
                    String orgFlagValue = Util.getString(table.getString(orgFlag));
                    if (Util.isNullOrEmpty(orgFlagValue)) {
                        columnValues.add(val);
                    }
                }
            }
        }

        return columnValues;
    }

    /**
     * Gets the Role Details for all the Assigned Roles of an Account.
     *
     * @param function The function.
     * @param tableKey The table name.
     * @param options  The options.
     * @return A list of column values.
     * @throws ConnectorException If an error occurs processing this.
     */
    public List<String> getRoleDetails(JCoFunction function, String tableKey, Map<String, Object> options) throws ConnectorException {
        List<String> columnValues = new ArrayList<String>();
        String server = null;
        String toDate = null;
        String fromDate = null;
        JCoTable table = getTable(function, tableKey);
        if (table == null) {
            throw new ConnectorException("Unable to find table[" + tableKey + "]");
        }
        int rows = table.getNumRows();

        for (int index = 0; index < rows; index++) {
            table.setRow(index);
            StringBuilder roleDetails = new StringBuilder();
            if (_isCUASystem) {
                server = Util.getString(table.getString("SUBSYSTEM"));
                if (Util.isNotNullOrEmpty(server)) {
                    roleDetails.append(server);
                    roleDetails.append("\\");
                }
            }
            String val = Util.getString(table.getString("AGR_NAME"));
            if (Util.isNotNullOrEmpty(val)) {
                roleDetails.append(val);
                toDate = Util.getString(table.getString("TO_DAT"));
                fromDate = Util.getString(table.getString("FROM_DAT"));

                // The validity-date filter is applied only when no "Roles" option is given. A
                // failed date parse is logged and the row is still kept.
                if (Util.isEmpty(options) || !options.containsKey("Roles")) {
                    try {
                        if (_skipInactiveRoles) {
                            serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                            final Date DATE1 = serverDateFormatter.parse(toDate);
                            final Date DATE2 = serverDateFormatter.parse(fromDate);
                            final Date DATE3 = serverDateFormatter.parse(_aggrDate);
                            if (DATE1.compareTo(DATE3) < 0 || DATE2.compareTo(DATE3) > 0) {
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        if (log.isErrorEnabled()) {
                            log.error("Exception occured while parsing date for getting role : " + val + e);
                        }
                    }
                }

                String filterValue = Util.getString(table.getString("ORG_FLAG"));
                if (Util.isNullOrEmpty(filterValue)) {
                    // Builds "SUBSYSTEM\AGR_NAME\FROM\TO" on a CUA system (without the SUBSYSTEM
                    // prefix when it is empty) and "AGR_NAME#FROM#TO" otherwise. Rows are not
                    // deduplicated.
                    if (_isCUASystem) {
                        roleDetails.append("\\");
                        roleDetails.append(fromDate);
                        roleDetails.append("\\");
                        roleDetails.append(toDate);
                    } else {
                        roleDetails.append("#");
                        roleDetails.append(fromDate);
                        roleDetails.append("#");
                        roleDetails.append(toDate);
                    }
                    columnValues.add(roleDetails.toString());
                }
            }
        }

        return columnValues;
    }

    /**
     * Gets the values of a multiple columns from the specified table.
     *
     * @param function      The function.
     * @param tableKey      The table name.
     * @param rowKey1       The 1st row name.
     * @param rowKey2       The 2nd row name.
     * @param columnValues  The column value.
     * @throws ConnectorException If an error occurs processing this.
     */
    public void getMultiColumnValues(JCoFunction function, String tableKey, String rowKey1, String rowKey2, Map<String, Object> columnValues) throws ConnectorException {

        List<String> listRoles = new ArrayList<String>();
        JCoTable table = getTable(function, tableKey);
        int rows = table.getNumRows();

        for (int index = 0; index < rows; index++) {
            table.setRow(index);
            String val1 = Util.getString(table.getString(rowKey1));
            if (Util.isNotNullOrEmpty(val1)) {
                if (!listRoles.contains(val1)) {
                    String val2 = Util.getString(table.getString(rowKey2));
                    // Only rows whose second column equals "C", ignoring case, count as child
                    // roles. Duplicates are dropped.
                    if (Util.isNotNullOrEmpty(val2) && val2.equalsIgnoreCase("C")) {
                        listRoles.add(val1);
                    }
                }
            }
        }
        // The key is written only when at least one child role is found, so an existing "Child
        // Roles" entry is left untouched otherwise.
        if (!Util.isEmpty(listRoles)) {
            columnValues.put("Child Roles", listRoles);
        }
    }

    /**
     * Format Validation of Partition Statement
     *
     * @param partitionStmt The partitionStmt
     * @return returnPatternMatchStat The returnPatternMatchStat
     * @throws ConnectorException
     */
    public boolean validatePartition(String partitionStmt) throws ConnectorException {
        boolean returnPatternMatchStat = false;
        if (Util.isNotNullOrEmpty(partitionStmt)) {
            if (partitionStmt.length() >= 2) {
                // Drops the last character, measured on the trimmed length, then requires a '-' in
                // the rest: "A-M," keeps "A-M" and passes, while "AB" keeps "A" and throws. Null
                // or empty input returns false without throwing, and any other input either throws
                // or returns true.
                String patternNeeded = partitionStmt.substring(0, partitionStmt.trim().length() - 1).trim();
                if (patternNeeded.contains("-")) {
                    returnPatternMatchStat = true;
                } else {
                    throw new ConnectorException("Partition is not in valid format " + partitionStmt);
                }
            } else {
                throw new ConnectorException("Partition is not in valid format " + partitionStmt);
            }
        }
        return returnPatternMatchStat;
    }

    /**
     * Sets the specified column value in the specified structure.
     *
     * @param function  The function.
     * @param structKey The structure name.
     * @param columnKey The column key.
     * @throws ConnectorException If an error occurs processing this.
     */
    public void setColumnValue(JCoFunction function, String structKey, String columnKey) throws ConnectorException {
        JCoStructure structure = function.getImportParameterList().getStructure(structKey);
        if (structure == null) {
            throw new ConnectorException("Unable to find structure [" + structKey + "]");
        }
        // "X" is the ABAP convention for a set flag.
        structure.setValue(columnKey, "X");
    }


    /**
     * Gets the specified table from the specified function.
     *
     * @param function  The function.
     * @param tableName The table name.
     * @return The table.
     * @throws ConnectorException If an error occurs processing this.
     */
    public JCoTable getTable(JCoFunction function, String tableName) throws ConnectorException {
        JCoTable table;

        try {
            table = function.getTableParameterList().getTable(tableName);
            // table is null if you request table which was not in function metadata
            if (table == null) {
                throw new ConnectorException("Table [" + tableName + "] could not be found.");
            }
        } catch (ConnectorException ce) {
            // Rethrown as is, so the missing-table error is not wrapped a second time by the
            // generic handler below.
            throw ce;
        } catch (Exception e) {
            throw new ConnectorException("Error getting table [" + tableName + "].", e);
        }
        return table;
    }

    /**
     * Gets the specified function.
     *
     * @param destination The destination.
     * @param name        The function name.
     * @return The function.
     * @throws ConnectorException If an error occurs processing this.
     */
    public JCoFunction getFunction(JCoDestination destination, String name) throws ConnectorException {
        JCoFunction function = null;

        try {
            function = destination.getRepository().getFunction(name);
            // reset retry count/interval after a successful call
            retryCount = 3;
            retryInterval = 3L;
        } catch (JCoException e) {
            // A connection reset retries by calling this method again, so each retry adds a stack
            // frame. The retry state is counted in instance fields shared by all calls on this
            // connector.
            if (!retryForConnectionReset(e.getMessage())) {
                throw new ConnectorException("Error getting function [" + name + "]." + e.toString());
            } else {
                log.info("Retrying for method getFunction() due to connection reset. Current retry count is " + currentRetryCount + " and retry interval is " + (retryInterval - 3L) + " second");
                currentRetryCount = currentRetryCount + 1;
                function = getFunction(destination, name);
            }
        }
        // The repository returns null for an unknown function name, so a successful lookup can
        // still end up here.
        if (function == null) {
            throw new ConnectorException("Function [" + name + "] was not found.");
        }
        return function;
    }

    /**
     * Executes the specified function.
     *
     * @param destination The destination.
     * @param function    The function.
     * @throws ConnectorException If an error occurs processing this.
     */
    public void executeFunction(JCoDestination destination, JCoFunction function) throws ConnectorException {
        try {
            function.execute(destination);
            // The counters are reset before checkForExceptions, so an error reported by the
            // function itself still leaves the retry state as after a successful call.
            retryCount = 3;
            retryInterval = 3L;
            checkForExceptions(function);
        } catch (JCoException e) {
            if (!retryForConnectionReset(e.getMessage())) {
                // Only a non-retriable JCo error reaches here, and its group is passed along as a
                // string.
                throw new ConnectorException(e, String.valueOf(e.getGroup()));
            } else {
                log.info("Retrying for method executeFunction() due to connection reset. Current retry count is " + currentRetryCount + " and retry interval is " + (retryInterval - 3L) + " second");
                currentRetryCount = currentRetryCount + 1;
                // The retry re-executes the same function object with the parameters it already
                // holds.
                executeFunction(destination, function);
            }
        }
    }

    /**
     * Executes the specified function.
     *
     * @param destination The destination.
     * @param function    The function.
     * @param req         The request the function is executed for.
     * @throws ConnectorException If an error occurs processing this.
     */
    public void executeFunctionForTable(JCoDestination destination, JCoFunction function, ProvisioningPlan.AbstractRequest req) throws ConnectorException {
        try {
            function.execute(destination);
            retryCount = 3;
            retryInterval = 3L;
            checkForExceptionsInTable(function, req);
        } catch (JCoException e) {
            if (!retryForConnectionReset(e.getMessage())) {
                throw new ConnectorException(e);
            } else {
                log.info("Retrying for method executeFunctionForTable() due to connection reset. Current retry count is " + currentRetryCount + " and retry interval is " + (retryInterval - 3L) + " second");
                currentRetryCount = currentRetryCount + 1;
                executeFunctionForTable(destination, function, req);
            }
        }
    }

    /**
     * Reads the specified SAP table with RFC_READ_TABLE.
     *
     * @return The values of the result table, or null if there are none.
     * @throws ConnectorException If an error occurs processing this.
     */
    public List<String> querySAPTableForLicense(JCoDestination destination, String tableName, List<String> conditions,
                                                Collection<String> fields, String resultName, String delimiter) throws ConnectorException {
        List<String> licenseValueList = null;
        JCoFunction readTable = getFunction(destination, "RFC_READ_TABLE");
        try {
            readTable.getImportParameterList().setValue("QUERY_TABLE", tableName);
            if (Util.isNotNullOrEmpty(delimiter)) {
                // The delimiter is set only when one is given.
                readTable.getImportParameterList().setValue("DELIMITER", delimiter);
            }

            if (!Util.isEmpty(conditions)) {
                JCoTable optionsTable = getTable(readTable, "OPTIONS");
                for (int i = 0; i < conditions.size(); i++) {
                    String query = conditions.get(i);
                    // Each condition becomes its own OPTIONS row, in list order.
                    optionsTable.appendRow();
                    String fqQuery = null;
                    if (i > 0) {
                        // Every condition after the first is joined with " OR " when its text
                        // contains "IN" anywhere, case-sensitive, and with " AND " otherwise. For
                        // example, ["A = 'x'", "B IN ('y')"] becomes the OPTIONS rows "A = 'x'"
                        // and " OR B IN ('y')".
                        if (query.contains("IN")) {
                            fqQuery = " OR " + query;
                        } else {
                            fqQuery = " AND " + query;
                        }
                    } else {
                        fqQuery = query;
                    }

                    optionsTable.setValue("TEXT", fqQuery);
                }
            }

            if (!Util.isEmpty(fields)) {
                JCoTable fieldsTable = getTable(readTable, "FIELDS");
                for (String field : fields) {
                    fieldsTable.appendRow();
                    fieldsTable.setValue("FIELDNAME", field);
                }
            }

            executeFunction(destination, readTable);

            licenseValueList = getColumnValues(readTable, resultName, "WA");
        } catch (Exception e) {
            // Every failure is rewrapped with the table name appended, including a
            // ConnectorException from getFunction, getTable or executeFunction.
            throw new ConnectorException(e.getMessage() + " SAP_QUERY_TABLE_NAME:" + tableName, e);
        }

        // An empty result is returned as null rather than an empty list, so callers must check for
        // null.
        return (Util.isEmpty(licenseValueList)) ? null : licenseValueList;
    }

  /**
   * Reads tableName through RFC_READ_TABLE, taking each result row from the WA field of the DATA
   * table.
   */
  public List<String> querySAPTableUsingConditionList(JCoDestination destination, String tableName, List<String> conditions, Collection<String> fields, String delimiter) throws ConnectorException {

    JCoFunction getDetail = getFunction(destination, "RFC_READ_TABLE");

    JCoParameterList param_list = null;

    List<String> result = null;
    try {
      param_list = getDetail.getImportParameterList();

      param_list.setValue("QUERY_TABLE", tableName);
    
    if(Util.isNotNullOrEmpty(delimiter))
    {
      param_list.setValue("DELIMITER", delimiter);
    }
    
      // Conditions go in as separate OPTIONS rows with nothing added, so a caller needing several
      // must write its own AND or OR into the text.
      if (!Util.isEmpty(conditions)) {
        JCoTable options = getTable(getDetail, "OPTIONS");
        for (int i = 0; i < conditions.size(); i++) {
          String query = conditions.get(i);
          options.appendRow();
          options.setValue("TEXT", query);
        }
      }
      if (!Util.isEmpty(fields)) {
        JCoTable tbl = getTable(getDetail, "FIELDS");
        for (String field : fields) {
          tbl.appendRow();
          tbl.setValue("FIELDNAME", field);
        }
      }
      executeFunction(destination, getDetail);
      
      List<String> columnValues = getColumnValues(getDetail, "DATA", "WA");
      
      // No rows gives null rather than an empty list, so callers must check for null.
      result = !Util.isEmpty(columnValues) ? columnValues : null;
    } catch (Exception e) {
      throw new ConnectorException(e.getMessage() + " SAP_QUERY_TABLE_NAME:" + tableName, e);
    }

    return result;
  }

  /**
   * Same as querySAPTableUsingConditionList, except that conditions are AND-joined and rows come
   * from the table named by resultName.
   */
  public List<String> querySAPTable(JCoDestination destination, String tableName, List<String> conditions, Collection<String> fields, String resultName, String delimiter) throws ConnectorException {

    JCoFunction getDetail = getFunction(destination, "RFC_READ_TABLE");

    JCoParameterList param_list = null;

    List<String> result = null;
    try {
      param_list = getDetail.getImportParameterList();

      param_list.setValue("QUERY_TABLE", tableName);
      
      if(Util.isNotNullOrEmpty(delimiter))
      {
        param_list.setValue("DELIMITER", delimiter);
      }

      if (!Util.isEmpty(conditions)) {
        JCoTable options = getTable(getDetail, "OPTIONS");
        for (int i = 0; i < conditions.size(); i++) {
          String query = conditions.get(i);
          options.appendRow();
          // every condition after the first is joined with AND
          String fqQuery = null;
          if (i > 0) {
            fqQuery = " AND " + query;
          } else {
            fqQuery = query;
          }
          options.setValue("TEXT", fqQuery);
        }
      }
      if (!Util.isEmpty(fields)) {
        JCoTable tbl = getTable(getDetail, "FIELDS");
        for (String field : fields) {
          tbl.appendRow();
          tbl.setValue("FIELDNAME", field);
        }
      }
      executeFunction(destination, getDetail);

      List<String> columnValues = getColumnValues(getDetail, resultName, "WA");
      result = !Util.isEmpty(columnValues) ? columnValues : null;
    } catch (Exception e) {
      throw new ConnectorException(e.getMessage() + " SAP_QUERY_TABLE_NAME:" + tableName, e);
    }

    return result;
  }
  
  /**
   * Unlike the six-argument form, no delimiter is set, and failures while setting QUERY_TABLE
   * happen before the try, so their message carries no table name.
   */
  public List<String> querySAPTable(JCoDestination destination, String tableName, List<String> conditions, Collection<String> fields, String resultName) throws ConnectorException {

    JCoFunction getDetail = getFunction(destination, "RFC_READ_TABLE");

    JCoParameterList param_list = null;

    param_list = getDetail.getImportParameterList();

    param_list.setValue("QUERY_TABLE", tableName);
    List<String> result = null;
    try {
      if (!Util.isEmpty(conditions)) {
        JCoTable options = getTable(getDetail, "OPTIONS");
        for (int i = 0; i < conditions.size(); i++) {
          String query = conditions.get(i);
          options.appendRow();
          // every condition after the first is joined with AND
          String fqQuery = null;
          if (i > 0) {
            fqQuery = " AND " + query;
          } else {
            fqQuery = query;
          }
          options.setValue("TEXT", fqQuery);
        }
      }
      if (!Util.isEmpty(fields)) {
        JCoTable tbl = getTable(getDetail, "FIELDS");
        for (String field : fields) {
          tbl.appendRow();
          tbl.setValue("FIELDNAME", field);
        }
      }
      executeFunction(destination, getDetail);

      List<String> columnValues = getColumnValues(getDetail, resultName, "WA");
      result = !Util.isEmpty(columnValues) ? columnValues : null;
    } catch (Exception e) {
      throw new ConnectorException(e.getMessage() + " SAP_QUERY_TABLE_NAME:" + tableName, e);
    }

    return result;
  }
  
  public List<String> getSAPTableEntries(JCoDestination destination, String tableName, String resultKey) throws ConnectorException {

    JCoFunction getTableEntries = getFunction(destination, "RFC_GET_TABLE_ENTRIES");

    JCoParameterList param_list = getTableEntries.getImportParameterList();

    param_list.setValue("TABLE_NAME", tableName);

    executeFunction(destination, getTableEntries);

    List<String> vals = getColumnValues(getTableEntries, resultKey, "WA");
    
    // Same rule as the table queries: null, not an empty list, when nothing comes back.
    return !Util.isEmpty(vals) ? vals : null;

  }

  /**
   * Reads the server's date and time so that _aggrDate and _aggrTime reflect SAP time, not local
   * time.
   */
  public void getServerDateTime(JCoDestination destination) throws ConnectorException {

    JCoFunction getDetail = getFunction(destination, "MSS_GET_SY_DATE_TIME");

    // If the function is not found, the date and time fields keep their previous values.
    if (getDetail != null) {
      executeFunction(destination, getDetail);
      serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
      Object date = getDetail.getExportParameterList().getValue("SAPDATE");
      // Formatted as yyyy-MM-dd, always ten characters.
      _aggrDate = serverDateFormatter.format((Date) date);
      serverDateTS = dateFormatterTS.format((Date) date);
      if (log.isDebugEnabled()) {
        log.debug("Server's aggregation Date is " + _aggrDate);
      }

      Object time = getDetail.getExportParameterList().getValue("SAPTIME");
      serverTimeFormatter = new SimpleDateFormat("HH:mm:ss");
      // DateFormat.format(Object) accepts a Date or a Number; the result has the form 14:05:09.
      _aggrTime = serverTimeFormatter.format(time);
      if (log.isDebugEnabled()) {
        log.debug("Server's aggregation time is " + _aggrTime);
      }
    }
  }
  
  private Set<String> getCUARoleIds( JCoDestination destination) throws ConnectorException
  {
     List<String> conditions = new ArrayList<String>();
     Set<String> ids = new HashSet<String>();
     List<String> fields = new ArrayList<String>();
     fields.add("SUBSYSTEM");
     fields.add("AGR_NAME"); 
     fields.add("COL_AGR");
     // The Java literal is one backslash, so each returned row is SUBSYSTEM\AGR_NAME\COL_AGR as a
     // single string, and the set drops duplicate rows.
     String delimiter = "\\";
     
     if (log.isDebugEnabled()) {
        log.debug("Executing RFC_READ_TABLE call to USRSYSACT table");
     }
     // An empty condition list adds no OPTIONS rows, so the whole table is read.
     List<String> result = querySAPTable(destination, "USRSYSACT", conditions, fields, "DATA", delimiter);
     if(!Util.isEmpty(result)){
        ids.addAll(result);
     }
     
     return ids;
  }
  
  private Set<String> getCUAProfileIds( JCoDestination destination) throws ConnectorException
  {
     List<String> conditions = new ArrayList<String>();
     Set<String> ids = new HashSet<String>();
     
     // The OR stays inside one condition because querySAPTable puts AND in front of every
     // condition after the first.
     conditions.add("TYP = 'S' OR TYP = 'C'");
     
     List<String> fields = new ArrayList<String>();
     fields.add("SUBSYSTEM");
     fields.add("PROFN");
     fields.add("TYP");
     String delimiter = "\\";
     
     if (log.isDebugEnabled()) {
        log.debug("Executing RFC_READ_TABLE call to USRSYSACT table");
     }
     List<String> result = querySAPTable(destination, "USRSYSPRF", conditions, fields, "DATA", delimiter);
     if(!Util.isEmpty(result)){
        ids.addAll(result);
     }
     
     return ids;
  }
  
  /**
   * Lists active single or composite profile names through the BAPI_HELPVALUES_GET search help.
   */
  private List<String> getProfileIds(JCoDestination destination,
                                   boolean isSingleProfile) throws ConnectorException
  {
    List<String> profileIdList = new ArrayList<String>();
    if (log.isDebugEnabled())
      log.debug("Getting list of IDs of profile object, isSingleProfile = " + isSingleProfile); 
    JCoFunction functionHelpValuesGet = getFunction(destination, "BAPI_HELPVALUES_GET");

    functionHelpValuesGet.getImportParameterList().setValue("OBJTYPE","USER");
    functionHelpValuesGet.getImportParameterList().setValue("METHOD","GETDETAIL");
    functionHelpValuesGet.getImportParameterList().setValue("PARAMETER","PROFILES");
    JCoStructure returnStructure = getImportStructure(functionHelpValuesGet, "EXPLICIT_SHLP", false);
    // The search help name and the TYP filter below must agree: S for single, C for composite.
    if (isSingleProfile)
      returnStructure.setValue("SHLPNAME", "PROFILES_SINGLE_ACTIVE");
    else
      returnStructure.setValue("SHLPNAME", "PROFILES_COMPOSITE_ACTIVE");
    returnStructure.setValue("SHLPTYPE","SH");
 
    JCoTable options = getTable(functionHelpValuesGet, "SELECTION_FOR_HELPVALUES");

    options.appendRow();
    options.setValue("SELECT_FLD", "TYP");
    options.setValue("SIGN", "I");
    options.setValue("OPTION", "EQ");
    if (isSingleProfile)
      options.setValue("LOW", "S");
    else
      options.setValue("LOW", "C");
 
    executeFunction(destination, functionHelpValuesGet);
    JCoTable table = getTable(functionHelpValuesGet, "HELPVALUES");
    int tableSize = table.getNumRows();
    if (log.isDebugEnabled())
      log.debug("BAPI executed, now extracing ID of profiles, List size is : " + tableSize); 

    for (int i = 0; i < tableSize; i++) {
       table.setRow(i);
       String id = table.getString("HELPVALUES");
       if (Util.isNotNullOrEmpty(id)) {
          if (log.isDebugEnabled())
             log.debug("Fetching Profile : " + id);
          // the profile name is the first space-separated token
          String ids[] = id.split(" ");
          // A value of only spaces splits into an empty array, since trailing empty strings are
          // dropped, so such rows are skipped.
          if (Util.isEmpty(ids))
            continue;
          String profile = ids[0];
          if (log.isDebugEnabled())
            log.debug("Profile name extracted : " + profile);
          // Only single profiles are tagged, so a row "PROF1 text" gives "SINGLE#PROF1" while a
          // composite profile keeps the bare name.
          if(isSingleProfile)
            profile = "SINGLE#" + profile;
          
          profileIdList.add(profile);
       }
    }
    return profileIdList;
  }

  /**
   * Builds the JCo client properties from the application attributes; null attrs gives an empty
   * Properties.
   */
  private Properties getProperties(Attributes<String, Object> attrs) throws ConnectorException {
    Properties props = new Properties();

    if (attrs != null) {
      String host = null;
      
      boolean isLoadBalancerModeON = attrs.getBoolean("loadBalancerMode");
      if( log.isDebugEnabled() ) {
        log.debug("isLoadBalancerModeON : " + isLoadBalancerModeON);
      }
      // In load balancer mode host is not required and no application server host is set here.
      if(!isLoadBalancerModeON) {
        host = getRequiredStringAttributeFromAttrs("host", attrs);
        props.setProperty("jco.client.ashost", host);
      }
      
      // When an X.509 certificate attribute is set, no user or password property is written here
      // at all.
      String x509cert = getStringAttributeFromAttrs("jco.client.x509cert", attrs);
      if( Util.isNullOrEmpty(x509cert) ) {
        // Credentials held on this object win over the configured ones, but only when the flag is
        // on and both user and password are non-empty.
        if (_isAuthReq && Util.isNotNullOrEmpty(_authUser) && Util.isNotNullOrEmpty(_authPasswd)) {
          props.setProperty("jco.client.user", _authUser);
          props.setProperty("jco.client.passwd", _authPasswd);
        } else {
          String user = getStringAttributeFromAttrs("user", attrs);
          props.setProperty("jco.client.user", user);
          // User may be empty here, but the password is required and is decrypted before use; a
          // decrypt failure is rethrown as a ConnectorException.
          String password = getRequiredStringAttributeFromAttrs("password", attrs);
          String decryptedPassword = "";
          try {
            decryptedPassword = getDecryptedAttributeValue(password);
          } catch (GeneralException e) {
            throw new ConnectorException(e);
          }
          props.setProperty("jco.client.passwd", decryptedPassword);
        }
      }
      
      boolean isTraceOn = attrs.getBoolean("trace");
      if (isTraceOn) {
        props.setProperty("jco.client.trace", "1");
      } else {
        props.setProperty("jco.client.trace", "0");
      }
      // clientNumber and systemID are required, so a missing one throws instead of returning
      // partial properties.
      String clientNumber = getRequiredStringAttributeFromAttrs("clientNumber", attrs);
      props.setProperty("jco.client.client", clientNumber);
      String systemNumber = getRequiredStringAttributeFromAttrs("systemID", attrs);
      props.setProperty("jco.client.sysnr", systemNumber);
      String lang = getStringAttributeFromAttrs("clientLanguage", attrs);
      if(Util.isNullOrEmpty(lang)) {
        lang = "EN";
      }
      props.setProperty("jco.client.lang", lang);
      String router = getStringAttributeFromAttrs("router", attrs);
      if(Util.isNotNullOrEmpty(router)) {
        props.setProperty("jco.client.saprouter", router);
      }
      
      // any non-empty "jco." attribute is passed straight through to JCo
      Iterator keys = attrs.keySet().iterator();
      // These jco. keys are copied last, so they overwrite any property set above; a
      // "jco.client.lang" attribute replaces the clientLanguage value or the EN default.
      while(keys.hasNext()) {
        String key = (String)keys.next();
        if(key.startsWith("jco.")) {
          String val = attrs.getString(key);
          if(Util.isNotNullOrEmpty(val)) {
            props.setProperty(key, val);
          }
        }
      }   
    }
    return props;
  }

  @Untraced
  public String getRequiredStringAttributeFromAttrs(String name, Attributes<String, Object> attrs) throws ConnectorException {
    
    String value = getStringAttributeFromAttrs(name, attrs);
    // An empty value counts as missing; the message names the attribute but never shows a value.
    if( Util.isNullOrEmpty(value) ) {
      throw new ConnectorException("Required String attribute : " + name + " value was null. It " +
          "must have a valid value.");
    }
    return value;
  }

  /**
   * Returns null for a missing or empty value and for null or empty attrs, never an empty string.
   */
  @Untraced
  public String getStringAttributeFromAttrs(String name, Attributes<String, Object> attrs) {
    String str = null;
    if (!Util.isEmpty(attrs)) {
      String val = attrs.getString(name);
      if (Util.isNotNullOrEmpty(val) && val.length() > 0)
        str = val;
    }
    return str;
  }
    private static final String DEP_SAP_JCO_JAR_MSG_KEY = "sap_deprecated_jar_error";

    /**
     * Set field value, one place to encapsulate the conversion exception
     *    
     * @param field
     * @param value
     * @throws ConnectorException
     */
    private void setJCoRecordFieldValue(JCoRecordField field,Object value) throws ConnectorException
    {
        try
        {
            field.setValue(value);
        }
        catch(ConversionException jcoException)
        {
            log.debug("Field Type :"+field.getType()+" Field Name :"+field.getName());
            //JCoConversionException in case date is not in expected format
            final ConnectorException connectorException;
            // JCo type code 1 denotes a date field
            if ("DATE".equalsIgnoreCase(field.getTypeAsString()) ||
                field.getType() == 1)
            {
                connectorException = new
                    ConnectorException("JcoDateConversionException" + jcoException.getMessage(), 
                            jcoException);
            }
            else 
            {
                connectorException = new ConnectorException(jcoException);
            }
            throw connectorException;
        }
    }

    /**
     * Gets parameters list.
     * 
     * @param table
     *            A jco table whose rows hold parameter ids (PARID) and
     *            parameter values (PARVA).
     * 
     * @return A List<String> containing the parameter name, or a name=value pair
     * when the parameter has a value.
     * @throws ConnectorException 
     */
    public List<String> getParametersList(JCoTable table) throws ConnectorException 
    {
            List<String> nameValuePairs = new ArrayList<String>();
            // A null table yields an empty list, not null.
            if (null != table) 
            {
                for (int i = 0; i < table.getNumRows(); i++) 
                {
                    // This moves the table cursor, so the table is left positioned on its last row
                    // after the loop.
                    table.setRow(i);
                    String paramName = table.getString("PARID");
                    String paramValue = table.getString("PARVA");
                    // Rows with an empty PARID are dropped. A row with PARID "ABC" and PARVA "1"
                    // yields "ABC=1", and with an empty PARVA just "ABC".
                    if(Util.isNotNullOrEmpty(paramName))
                    {
                        if(Util.isEmpty(paramValue))
                        {
                            nameValuePairs.add(paramName);
                        }
                        else
                        {
                            nameValuePairs.add(paramName + "=" + paramValue);
                        }
                    }
                }
            }

        return nameValuePairs;
    }

    /**
     * Checks if sap jar in current use is at least version 3.1
     * and throws ConnectorException otherwise.
     * 
     * @throws ConnectorException
     *             If sap jar is not valid
     */
    private void validateSAPJcoJar() throws ConnectorException 
    {
        // Get current sap jar version being used.
        String jarVersion = JCoRuntimeFactory.getRuntime().getVersion();
        log.debug("sap jar version currently in use : " + jarVersion);
        // Only the first three characters are parsed, so "3.0.19" gives 3.0 and is rejected, while
        // "3.1.2" gives 3.1 and passes. A version string shorter than three characters, or not
        // numeric there, throws an unchecked exception rather than ConnectorException.
        double jarVersionValue = Double.parseDouble(jarVersion.substring(0, 3));

        if (3.1 > jarVersionValue) 
        {
            String depMsg = new Message(DEP_SAP_JCO_JAR_MSG_KEY, new Object[]{jarVersion}).getMessage();
            throw new ConnectorException(depMsg);
        }
    }

    private boolean isFeatureFlagEnabledForIdentityNow() 
    {
        boolean isFeatureEnabled = false;
        Boolean featureFlagValue = getFeatureFlagValue("CON_SAP_RESTRICT_USAGE_OF_OLD_JAR", false);
        log.debug("CON_SAP_RESTRICT_USAGE_OF_OLD_JAR Feature flag value : "  + featureFlagValue);
        // A null flag value leaves the check disabled.
        if (featureFlagValue != null) 
        {
            isFeatureEnabled = featureFlagValue.booleanValue();
        }
        return isFeatureEnabled;
    }

    private void checkAndValidateSAPJars() throws ConnectorException 
    {
        // Outside IdentityNow the jar is always validated. In IdentityNow it is validated only
        // when the feature flag is true.
        boolean validate = Util.isIdentityNow() ? isFeatureFlagEnabledForIdentityNow() : true;

        if (validate) 
        {
            validateSAPJcoJar();
        }
    }

	protected class SAPJCOAccountIterator extends SAPJCOIterator {

	public SAPJCOAccountIterator(Schema schema) {
	super(schema);
	}


	@Override
	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	public ResourceObject getNextObject() throws ConnectorException {
	ResourceObject resourceObject = null;
	String nextUser = _objectNames.next().toString();
	LoggerUtil.setNativeIdentity(nextUser);
	try{
	resourceObject = buildAccountObject(_destination, _schema, nextUser,getRuleState(), null);  	  
	}catch(Exception ex){
	sapDirectExceptionHandlerService.handleException(ex, null, ISAPDirectExceptionHandlerService.ExceptionOperationTypes.ITERATE);
	}

	return resourceObject;
	}

	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	@Override
	public Iterator<Object> getObjectIds() throws ConnectorException {
		Iterator<Object>  objectIds;
		if(_isDeltaAggregation)			
			objectIds = getDeltaAggregationIds();
		else
			objectIds = getAggregationIds();
		return objectIds;
	}

	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	private Iterator<Object> getDeltaAggregationIds() throws ConnectorException {
		String lastAggrDate = null;
		String lastAggrTime = null;
		Object attrValue = null;
		Map attrValueMap = null;
		List stringValuesList = getListAttribute("deltaAggregation");
		if (!Util.isEmpty(stringValuesList)) {
			// Only the first entry is read, and only if it is a Map; any other shape leaves the
			// date null and fails below.
			attrValue = stringValuesList.get(0);
			if ((attrValue != null) && (attrValue instanceof Map)) {
				attrValueMap = (Map) attrValue;
				lastAggrDate = Util.getString(attrValueMap,"lastAggregationDate");
				lastAggrTime = Util.getString(attrValueMap,"lastAggregationTime");
			}
			if(log.isDebugEnabled())			
				log.debug("last agg date is  "+(lastAggrDate)+"Last Agg time is " +lastAggrTime);
		}

		if(Util.isNothing(lastAggrDate))
			throw new ConnectorException(" Last aggregation date needs to be set in configuration");
		if(Util.isNothing(lastAggrTime))
			lastAggrTime="00:00:00";
		
		// For example, "2024-01-05" and "08:30:00" give "2024-01-05 08:30:00", which must match
		// the strict pattern in validateDate.
		String completeDate= (new StringBuilder((lastAggrDate))).append(" ").append(lastAggrTime).toString();
		boolean validDate = validateDate(completeDate);
		if(!validDate)
			throw new ConnectorException("Unparsable date "+ completeDate);
		Set <Object> userIds = new HashSet<Object>() ;

		buildDeltaData(userIds, lastAggrDate, lastAggrTime);
		buildRoleDeltaData(userIds, lastAggrDate, lastAggrTime);
		return userIds.iterator();

	}

	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	private boolean validateDate(String completeDate)
	{
		boolean validDate =true;

		dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// With lenient parsing off, out-of-range fields such as month 13 fail instead of rolling
		// into the next year.
		dateFormatter.setLenient(false);

		try
		{
			dateFormatter.parse(completeDate);
		}
		catch (Exception e) 
		{
			// Parse failures are logged and reported as false, so the caller can raise its own
			// error naming the full string.
			validDate=false;
			log.error("Parse error for date ",e);
		}
		return validDate;
	}

	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	private void buildDeltaData(Set <Object> userIds ,String lastAggrDate, String lastAggrTime) throws ConnectorException {

		//-- this method gets the usernames changed since the last aggregation from the custom function /SAILPOIN/USR_CHANGE_DOC_USERS


		JCoTable tab = null ;
		Object jo = null;
		JCoFunction getUserData =null;
		// Runs before the range is set, since the window ends at _aggrDate and _aggrTime.
		getServerDateTime(_destination);
		getUserData = getFunction(_destination, "/SAILPOIN/USR_CHANGE_DOC_USERS");

		getUserData.getImportParameterList().setValue("IV_FDATE", lastAggrDate);
		getUserData.getImportParameterList().setValue("IV_TDATE", _aggrDate);
		getUserData.getImportParameterList().setValue("IV_FTIME", lastAggrTime);
		getUserData.getImportParameterList().setValue("IV_TTIME", _aggrTime);
		// Every change category flag is set, so any listed kind of user change puts the user in
		// the result.
		getUserData.getImportParameterList().setValue("IV_USER_CRT", "X");
		getUserData.getImportParameterList().setValue("IV_USER_DEL", "X");
		getUserData.getImportParameterList().setValue("IV_PASS", "X");
		getUserData.getImportParameterList().setValue("IV_TYPE", "X");
		getUserData.getImportParameterList().setValue("IV_ALOCK_S", "X");
		getUserData.getImportParameterList().setValue("IV_ALOCK_D", "X");
		getUserData.getImportParameterList().setValue("IV_FLOCK_S", "X");
		getUserData.getImportParameterList().setValue("IV_FLOCK_D", "X");
		getUserData.getImportParameterList().setValue("IV_TVAL", "X");
		getUserData.getImportParameterList().setValue("IV_ACCNT", "X");
		getUserData.getImportParameterList().setValue("IV_GROUP", "X");
		getUserData.getImportParameterList().setValue("IV_PROF_ASS", "X");
		getUserData.getImportParameterList().setValue("IV_PROF_DEL", "X");
		getUserData.getImportParameterList().setValue("IV_VIEW", "C");
		getUserData.getImportParameterList().setValue("IV_ARCHIVE","X");

		executeFunction(this._destination,getUserData);
		jo = getUserData.getExportParameterList().getValue("ET_CDRED_OUTPUT");
		// Any other result type adds no ids, and nothing is reported.
		if(jo instanceof JCoTable){                
			tab = (JCoTable)jo;
			for(int look=0; look<tab.getNumRows(); look++){
				tab.setRow(look);                    
				userIds.add(tab.getString("BNAME"));
			}     
		}
		if(log.isDebugEnabled())
			log.debug(" Delta Ids  "+userIds);

	}

	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	private void buildRoleDeltaData(Set <Object> userIds ,	String lastAggrDate, String lastAggrTime) throws ConnectorException {

		//-- this method gets the usernames with role changes since the last aggregation from the custom function /SAILPOIN/USR_CHANGE_DOC_ROLES


		JCoTable tab = null ;
		Object jo = null;
		JCoFunction getUserData =null;
		// Fetches the server time again, so this role query's window may end later than the
		// account query's.
		getServerDateTime(_destination);
		getUserData = getFunction(_destination, "/SAILPOIN/USR_CHANGE_DOC_ROLES");

		getUserData.getImportParameterList().setValue("IV_FDATE", lastAggrDate);
		getUserData.getImportParameterList().setValue("IV_TDATE", _aggrDate);
		getUserData.getImportParameterList().setValue("IV_FTIME", lastAggrTime);
		getUserData.getImportParameterList().setValue("IV_TTIME", _aggrTime);
		getUserData.getImportParameterList().setValue("IV_ROLE", "X");
		getUserData.getImportParameterList().setValue("IV_ARCHIVE","X");

		executeFunction(this._destination,getUserData);
		jo = getUserData.getExportParameterList().getValue("ET_CDRED_OUTPUT");
		if(jo instanceof JCoTable){                
			tab = (JCoTable)jo;
			for(int look=0; look<tab.getNumRows(); look++){
				tab.setRow(look);                    
				userIds.add(tab.getString("BNAME"));
			}     
		}
		if(log.isDebugEnabled())
			log.debug(" Delta Ids for roles "+userIds);

	}



	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	private Iterator<Object> getAggregationIds() throws ConnectorException{
	// Blank user names are skipped. An empty result gives null, not an empty iterator, so callers
	// must check for null.
	Stack <Object>userIds = new Stack<Object>();
	JCoTable getUserList;

	//- Call BAPI_USER_GETLIST to get User list
	JCoFunction getUserFunc = getFunction(_destination, "BAPI_USER_GETLIST");
	// Limits on the user list call are applied only when _enabled is set.
	if(_enabled)
		setLimitsToBapiUserGetList(getUserFunc,_schema);	        
	executeFunction(_destination,getUserFunc);
	getUserList = getTable(getUserFunc, "USERLIST");

	//-- This gets the user names and pushes them into the stack userIds
	for(int loop=0; loop<getUserList.getNumRows(); loop++){            
		getUserList.setRow(loop);
		String userName = getUserList.getString("USERNAME");
		if (Util.isNotNullOrEmpty(userName)) {
			userIds.push(userName);
		}
	}
	if(log.isDebugEnabled())
		log.debug("USERIDS: "+userIds.size()+"["+Util.listToCsv(new ArrayList<Object>(userIds))		);
	return ((userIds.size() > 0)? userIds.iterator(): null);
	}

	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	public void close() {
	try{
	// Stored in connector state before saving, so the current range is kept for the next run.
	setConnectorState("queryInClauseRange", String.valueOf(queryInClauseRange));

	saveConnectorState();

	
	// Delta runs already fetched the server time while building their id set, so only full runs
	// fetch it here. This keeps one window end per run, which becomes the next delta start.
	if(!_isDeltaAggregation){
	getServerDateTime(_destination);
	}

	// Store this aggregation's server date and time as the start point of the next delta aggregation
	Application application =getApplication();		
	Attributes<String, Object > attributes = null;
	Map attrValueMap = new HashMap();
	Map temp = null;
	attrValueMap.put("lastAggregationDate",_aggrDate);
	attrValueMap.put("lastAggregationTime",_aggrTime);

	application.setAttribute("deltaAggregation",attrValueMap);
	if(log.isDebugEnabled())
	{
	attributes = application.getAttributes();
	if(attributes!=null){
	temp = attributes.getMap();
	log.debug(" Delta Aggregation Date and Time Details = "+temp.get("deltaAggregation"));
	}
	}
	}catch(Exception e)
	{
	log.error("Exception during close method ", e);
	}

	}
	}

	/**
	 * SAPJCOIterator class represents the iterator over the SAP IDs of the
	 * objects of a schema
	 */
	protected abstract class SAPJCOIterator implements CloseableIterator<ResourceObject> {

		/**
		 * SAP connection destination
		 */
		protected JCoDestination _destination;

		/**
		 * Provisioning schema
		 */
		Schema _schema;
		/**
		 * Rulestate
		 */
		Map<String, Object> _ruleState;
		/**
		 * List of object names
		 */
		protected Iterator<Object> _objectNames;

		/**
		 * Constructor
		 * 
		 * @param schema
		 *            provisioning schema
		 */
		public SAPJCOIterator(Schema schema) {
			this._schema = schema;
			this._ruleState = new HashMap<String, Object>();
		}

		/**
		 * Initializes the iterator attributes
		 * 
		 * @throws ConnectorException
		 *             on errors
		 */
		public void init() throws ConnectorException {
			// The connection must come first, because getObjectIds and the later lookups all use
			// _destination.
			_destination = connect();
			_objectNames = getObjectIds();
			// Active licenses are loaded only when the schema defines this attribute, so schemas
			// without it skip that call.
			if (_schema.getAttributeDefinition("Contractual User Type ID") != null) {

				populateActiveLicenses(_destination);
			}
			getServerDateTime(_destination);
		}

		/**
		 * Method to list the SAP IDs of the specified SAP object
		 * 
		 * @return iterator over the SAP IDs, or null if there are none
		 * @throws ConnectorException
		 *             on errors
		 */
		public abstract Iterator<Object> getObjectIds() throws ConnectorException;

		/**
		 * Method to identify whether the list of SAP objects has a next object
		 * SAP ID or not.
		 */
		public boolean hasNext() {
			// This clears the native identity on every check, so log lines between objects do not
			// carry the previous object's ID.
			LoggerUtil.unsetNativeIdentity();
			// A null _objectNames means getObjectIds found no IDs, and it reads as an empty
			// iteration.
			return (_objectNames != null) && _objectNames.hasNext();
		}

		/**
		 * Method to get the next SAP object
		 */
		public ResourceObject next() {
			ResourceObject obj = null;
			try {
				obj = getNextObject();
			} catch (ConnectorException e) {
				// Iterator.next cannot throw a checked exception, so ConnectorException is wrapped
				// unchecked.
				throw new RuntimeException(e);
			}
			return obj;
		}

		/**
		 * Method to get the next SAP object.
		 * 
		 * @return ResourceObject object containing information of the next SAP
		 *         uniquely identified object
		 * @throws ConnectorException
		 *             on errors
		 */
		public abstract ResourceObject getNextObject() throws ConnectorException;

		/**
		 * Method to return the map
		 * 
		 * @return map rulestate
		 */
		public Map<String, Object> getRuleState() {
			return _ruleState;
		}

		/**
		 * Method to perform the cleanup of the objects
		 */
		public void close() {
			// After close, getRuleState returns null.
			_ruleState = null;
			if (!Util.isEmpty(roleWithoutAuthorizationList)) {
				log.debug("List of Roles without any authorization objects assigned to them--->"
						+ printList(roleWithoutAuthorizationList));
				// This list is a field of the outer connector and is shared. Each group iterator's
				// constructor replaces it, and close clears it after logging.
				roleWithoutAuthorizationList = null;
			}
		}
	}

	/**
	 * Class to build objects by iterating through SAP IDs. ObjectType should be
	 * either ROLE or PROFILE depending on schema
	 */
	protected class SAPJCOGroupIterator extends SAPJCOIterator {

		private boolean _separatePermissions;

		@Override
		public ResourceObject getNextObject() throws ConnectorException {
			ResourceObject object = null;
			// Any failure here goes to the handler, including an exhausted ID iterator. If the
			// handler returns without throwing, this ID yields null.
			try {
				String id = _objectNames.next().toString();
				object = buildGroupObject(this._destination, _schema, id, _separatePermissions, getRuleState());

			} catch (Exception e) {

				sapDirectExceptionHandlerService.handleException(e, null,
						ISAPDirectExceptionHandlerService.ExceptionOperationTypes.ITERATE);

			}
			return object;

		}

		public Iterator<Object> getObjectIds() throws ConnectorException {
			Stack groupIds = new Stack();
			// The CUA flag is reread on every call and stored on the connector.
			_isCUASystem = getBooleanAttribute("IsCUASystem");
			if (!_isCUASystem) {
				if (_currentObjectType.equals(ObjectType.ROLE)) {
					JCoFunction prgnActivityGroupsLoadRFC = getFunction(this._destination,
							"PRGN_ACTIVITY_GROUPS_LOAD_RFC");
					prgnActivityGroupsLoadRFC.getImportParameterList().setValue("SELECT_TEXTS", ' ');
					boolean disableRangesParameter = getBooleanAttribute("disableRangesParameterForRoles");
					if (!disableRangesParameter) {
						// "*" selects all roles; setting disableRangesParameterForRoles leaves the
						// parameter unset.
						prgnActivityGroupsLoadRFC.getImportParameterList()
								.setValue("RANGES_PARAMETER_FOR_SELECT", "*");
					}

					executeFunction(this._destination, prgnActivityGroupsLoadRFC);

					JCoTable activityGroups = getTable(prgnActivityGroupsLoadRFC,
							"ACTIVITY_GROUPS_TEXTS");

					for (int row = 0; row < activityGroups.getNumRows(); row++) {
						activityGroups.setRow(row);
						String id = activityGroups.getString("AGR_NAME");
						// Blank role names are skipped.
						if (Util.isNotNullOrEmpty(id)) {
							groupIds.push(id);
						}
					}
				} else if (_currentObjectType.equals(ObjectType.PROFILE)) {
					List<String> singleProfileIds = getProfileIds(this._destination, true);
					List<String> compositeProfileIds = getProfileIds(this._destination, false);
					// A set is used so a profile ID returned as both single and composite appears
					// once; order is not kept.
					Set<String> allProfiles = new HashSet<String>();
					if ((!Util.isEmpty(singleProfileIds)) && (!Util.isEmpty(singleProfileIds))) {
						allProfiles.addAll(singleProfileIds);
					}
					if ((!Util.isEmpty(compositeProfileIds)) && (!Util.isEmpty(compositeProfileIds))) {
						allProfiles.addAll(compositeProfileIds);
					}
					groupIds.addAll(allProfiles);
				}
			} else if (_isCUASystem) {
				Set<String> listOfIds = new HashSet<String>();
				if (_currentObjectType.equals(ObjectType.ROLE)) {
					listOfIds.addAll(getCUARoleIds(this._destination));
				} else if (_currentObjectType.equals(ObjectType.PROFILE)) {
					listOfIds.addAll(getCUAProfileIds(this._destination));
				}
				groupIds.addAll(listOfIds);
			}

			// Stack iterates in push order, not LIFO. Types other than ROLE and PROFILE yield no
			// IDs and so return null.
			return (!Util.isEmpty(groupIds)) ? groupIds.iterator() : null;
		}

		public SAPJCOGroupIterator(Schema schema) {
			super(schema);
			this._separatePermissions = getBooleanAttribute("separateIndirectPermissions");
			roleWithoutAuthorizationList = new ArrayList<String>();
		}
	}
}
