package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import connector.common.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

import branobex.connector.sap.SAPJCODestinationProvider;
import branobex.connector.sap.sapdirect.service.ISAPDirectExceptionHandlerService;
import branobex.connector.sap.sapdirect.serviceimpl.SAPDirectExceptionHandlerService;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

/**
 * Backend connector for SAP accounts, roles and profiles. Type, schema, attribute and feature
 * queries are refused here and must go through the SAPConnector. Partition and delta settings live
 * in public fields and are set per aggregation call.
 */
public class SAPInternalConnector extends AbstractConnector
{
    /**
     * The log object for this class
     */
    private static Log log;
    
    /** Represents partition object if aggregation is executed by partition.**/
    public Partition _partition;
    
    /** Flag which indicates whether partition mode is enabled for the current aggregation.
     *  Partitioning and delta aggregation must not be enabled together.
     *  **/
    public boolean _enabled;
    
    /**
     * parameter for notifying if Aggregation is performed in delta mode.
     * This is set when the connector is initialized for aggregation
     */
    public boolean _isDeltaAggregation;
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
     * Flag which indicates whether system is CUA or not.
     * All backend operations behaves differently in case source system is CUA
     */
    public boolean _isCUASystem;
    /**
    * Flag which indicates if the objects marked "Inactive" are to be 
    * skipped.Applies for SAP Role aggregation.
    */
    public boolean _skipInactiveRoles;
    
    /**
     * SAP User, Role and Composite Profile Attributes/Fields Description Value
     */
    public String _descriptionLanguage = null;
    
    /** Flag determines if entity exists or not.**/
    public boolean _isEntityExisting;
    
    /** Flag can skip the license data into Account Object.**/
    public boolean _skipLicenseData;
    
    public boolean _validLicence;
    
    public boolean _isCUASetEmpty;
    
    private long retryInterval;
    private int retryCount;
    private int currentRetryCount;
    private int queryInClauseRange;
    private int charLimitToSplitAuthObjects;
    
    private DateFormat dateFormatter;
    private DateFormat serverDateFormatter;
    private DateFormat serverTimeFormatter;
    
    /**
     * License Date format validate License String
     */
    private static String licenseDateFormatString;
    
    /**
     * Formatter built from the license date format.
     */
    private SimpleDateFormat df;

    /**
     * License date format
     */
    private DateFormat licenseDateFormat;

    /**
     * Date Format for TimeStamp
     */
    private DateFormat dateFormatterTS;

    /**
     * Map containing the license alias as key and id.
     */
    private HashMap<String, String> _licenseMap;
    
    /** Represents provider instance.**/
    protected static SAPJCODestinationProvider _provider = null;

    /**
     * Stays UNKNOWN until initObjectType maps a schema to one of the other values.
     */
    enum ObjectType{
        UNKNOWN,
        ACCOUNT,
        PROFILE,
        ROLE
    }
    
    /**
     * Object type associated with the operation
     */
    private ObjectType _currentObjectType = ObjectType.UNKNOWN;
    
    private static String ROLE_OBJECT;
    private static String PROFILE_OBJECT;
    private static String DEPRECATED_GROUP_OBJECT;

    enum OperationTypes{
        UNKNOWN,
        TESTCONFIGURATION,
        ITERATEOBJECT,
        GETOBJECT
    }
    
    List<String> licenseList = new ArrayList<String>();
    /**
     * Operation type associated with the operation
     */
    OperationTypes _operationType = OperationTypes.UNKNOWN;
    
    private ISAPDirectExceptionHandlerService sapDirectExceptionHandlerService;
    private ISAPDirectExceptionHandlerService.ExceptionOperationTypes _currOpType = ISAPDirectExceptionHandlerService.ExceptionOperationTypes.UNKNOWN;
    
    private Map<String, List<String>> supportedProvisioningAttrMap;
    
    // this holds true if SAPDirectConnector is configured
    // in SAP cloud.
    public boolean skipWhenSAPOnCloud;
    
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
}
