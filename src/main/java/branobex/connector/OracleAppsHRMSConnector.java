package branobex.connector;

import connector.common.Util;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.oraclehrms.OracleHRMSExceptionHandlerService;
import branobex.connector.oraclehrms.OracleHRMSExceptionOperationTypes;
import branobex.connector.util.JDBCUtil;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.Schema;

public class OracleAppsHRMSConnector extends JDBCConnector
{
	
	/**
     * Enumeration Of ObjectTypes
     */
    enum ObjectType
    {
        UNKNOWN, ACCOUNT, ROLE;
    }

    /**
     * Logging instance.
     */
    private static final Log log =
            LogFactory.getLog(OracleAppsHRMSConnector.class);

    /**
     * Date formatters.
     */
    private SimpleDateFormat _dateformatter		= null;
    private SimpleDateFormat _displayDateformatter	= null;
    /**
     * Instance Attributes Names.
     */
    private static final String ATTR_FULL_NAME				= "FULL_NAME";
    private static final String ATTR_EMPLOYEE_NUMBER		= "EMPLOYEE_NUMBER";
    private static final String ATTR_PERSON_ID				= "PERSON_ID";
    private static final String ATTR_START_DATE				= "START_DATE";
    private static final String ATTR_END_DATE				= "END_DATE";
    private static final String ATTR_GENDER					= "GENDER";
    private static final String ATTR_EMAIL_ADDRESS		= "EMAIL_ADDRESS";
    private static final String ATTR_MARITAL_STATUS			= "MARITAL_STATUS";
    private static final String ATTR_DATE_OF_BIRTH			= "DATE_OF_BIRTH";
    private static final String ATTR_SUPERVISOR_ID			= "SUPERVISOR_ID";
    private static final String ATTR_SUPERVISOR				= "SUPERVISOR";
    private static final String ATTR_POSITION				= "POSITION";
    private static final String ATTR_ORGANIZATION			= "ORGANIZATION";
    private static final String ATTR_PERSON_TYPE			= "PERSON_TYPE";
    private static final String EMPLOYEE_PERSON_TYPE		= "Employee";
    private static final String ATTR_BUSINESS_GROUP			= "BUSINESS_GROUP";
    private static final String ATTR_JOB					= "JOB";
    private static final String ATTR_ASSIGNMENT_STATUS		= "ASSIGNMENT_STATUS";
    private static final String ATTR_WORK_TELEPHONE		= "WORK_TELEPHONE";
    private static final String ATTR_LAST_NAME				= "LAST_NAME";
    private static final String ATTR_FIRST_NAME				= "FIRST_NAME";
    private static final String ATTR_ID						= "id";
    private static final String ATTR_RESPONSIBILITY_ID		= "Responsibility_ID";
    private static final String ATTR_APPLICATION_ID			= "application_id";
    private static final String ATTR_ROLE_NAME				= "ROLE_NAME";
    private static final String PERIOD_OF_SERVICE_ID		= "PERIOD_OF_SERVICE_ID";
    private static final String OBJECT_VERSION_NUMBER		= "OBJECT_VERSION_NUMBER";
    private static final String ORA_00942 					= "ORA-00942";
    private static final String PHONE_TYPE					= "W1";
    
    /**
     * Flag to indicate whether we are in aggregate mode
     */
    public boolean	_aggregateMode	= false;

    /**
     * Attribute name for the proxy user attribute.
     */
    private static final String	ATTR_SPT_EBS_USER			= "sptProxyHRMSEBSUser";

    /**
     * Takes one bind parameter, the FND_USER user name.
     */
    private static final String	FND_USER_QUERY				= "SELECT USER_ID FROM FND_USER WHERE USER_NAME = ?";

    private static final int	INVALID_USER_ID				= -2;

    /**
     * This holds the INVALID_USER_ID sentinel until it is assigned a real FND_USER id.
     */
    private int					branoBexUserId				= INVALID_USER_ID;

    private boolean useEnhancedAggregation;

    private String			USE_ENHANCED_AGGREGATION		= "useEnhancedAggregation";

    /**
     * Handler for exceptions raised by the connector operations.
     */
    private OracleHRMSExceptionHandlerService   _exceptionHandlerService;

    /**
     * Current Operation type will be Used in case of exception.
     */
    private OracleHRMSExceptionOperationTypes   _currOpType                                 = OracleHRMSExceptionOperationTypes.UNKNOWN;
 
    /** Flag for isValidUser call from HRMS Aggregation **/
    private boolean isValidUserAggCalled	= false;
 
 	/**
     * Attribute key of the batch size.
     */
    private static final String					HRMS_AGGR_BATCH_SIZE_KEY		= "batchSizeForHRMSEnhancedAgg";

    private static final String ERROR_CODE_FOR_TABLE_OR_VIEW_DOESNOT_EXISTS = "ORA-00942";
    /**
     * This instance of batch size.
     */
    private int 				hrmsAggreQueryBatchSize = 50;
    private long _lastPersonId;
    private static int responsibilityID = 20873;
	private static int applicationID = 178;
	private static final String RESPONSIBILITY_KEY          = "PREFERENCES";   
	private static final String APPLICATION_NAME       		= "ICX";
	private static final int ORACLE_IN_CLAUSE_MAX_LIMIT = 1000;

	/** Map for skiping the duplicate identities persons response **/
	Map<String, String> mapOfIdentityToSkipDuplicate = null;
	/** Flag to indicate whether Group Aggregation called **/
	private boolean isgroupAggCalled = false;
	
	private static final String HRMS_ROLE = "BranoBex_Proxy_Virtual";

	/** Current object type being processed **/
	private ObjectType _currObjType = ObjectType.UNKNOWN;

    /**
     * Instance creation.
     * @param application
     */
    public OracleAppsHRMSConnector(Application application)
    {
        super(application);
        _exceptionHandlerService = new OracleHRMSExceptionHandlerService();
        // Read once at construction, so a config change needs a new connector instance.
        useEnhancedAggregation = getBooleanAttribute(USE_ENHANCED_AGGREGATION);
        // Neither format disables lenient parsing, so out-of-range fields roll over instead of
        // failing. The MMM month names follow the JVM default locale.
        _dateformatter 		= new SimpleDateFormat("yyyyMMdd");
        _displayDateformatter	= new SimpleDateFormat("dd-MMM-yyyy");
        
        // Assigns the field as a side effect and also returns it. It must run after
        // super(application) so the application attributes can be read.
        hrmsAggreQueryBatchSize = getHRMSBatchSize();
        // Each connector instance starts with its own empty map.
        mapOfIdentityToSkipDuplicate = new HashMap<>();
    }
    
    /** Get HRMS Batch Size **/
	private int getHRMSBatchSize() 
	{
		int batchSize = getIntAttribute(HRMS_AGGR_BATCH_SIZE_KEY);
		// Values of 1 or less, including 0 when the attribute is unset, keep the default of 50.
		// Anything above ORACLE_IN_CLAUSE_MAX_LIMIT is capped, so 5000 becomes 1000, matching
		// Oracle's limit of 1000 expressions in an IN list.
		hrmsAggreQueryBatchSize = (batchSize >1)?batchSize:hrmsAggreQueryBatchSize;
		hrmsAggreQueryBatchSize = (hrmsAggreQueryBatchSize >ORACLE_IN_CLAUSE_MAX_LIMIT)?ORACLE_IN_CLAUSE_MAX_LIMIT:hrmsAggreQueryBatchSize;
		return hrmsAggreQueryBatchSize;
	}
	
	@Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException
    {
        Connection connection 	= null;
        String appName		= getApplication().getName();
        String appType			= getApplication().getType();
        
        LoggerUtil.setApplication(appName);
        LoggerUtil.setAppType(appType);
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
        
        // This is set before the try so the handler below tags any failure as a test-connection
        // error.
        _currOpType = OracleHRMSExceptionOperationTypes.TESTCONNECTION;
        try
        {
            Schema schema = getSchema("account");
            connection 	= getConnection(schema, null);
            
            //Initialized proxyUser.
			initializeProxyUser(connection, true);
			// The version and time zone lookups run only when warn logging is on, so they cost no
			// queries otherwise. They are logged at warn so they appear at common log levels.
			if (log.isWarnEnabled()) {
				String versionDetails = JDBCUtil.getOracleDBVersionDetails(connection, appName, appType);
				if (Util.isNotNullOrEmpty(versionDetails)) {
					log.warn(versionDetails);
				}
				String timezoneDetails = JDBCUtil.getOracleDBTimeZoneDetails(connection, appName, appType);
				if (Util.isNotNullOrEmpty(timezoneDetails)) {
					log.warn(timezoneDetails);
				}
			}
            log.debug("Test connection succeeded");
        }
        catch (Exception e)
        {
            log.error("Exception in test connection ", e);
            // Every failure lands here, whether from schema lookup, connecting or proxy-user
            // setup. The handler decides what reaches the caller.
            _exceptionHandlerService.handleException(e,null,_currOpType);
        }
        finally
        {
            // This runs on success and failure alike. The connection is still null if getSchema or
            // getConnection threw.
            closeConnection(connection);
            connection 	= null;
        }
    }

    /**
     * Get the schema
     */
	@Override
	public List<Schema> getDefaultSchemas()
    {
        List		schemas		= new ArrayList();
        Schema		s			= new Schema("account", "account");
        // PERSON_ID is the account identity and FULL_NAME is shown as the display name. Every
        // attribute is typed as a string, dates included.
        s.setIdentityAttribute(ATTR_PERSON_ID);
        s.setDisplayAttribute(ATTR_FULL_NAME);

        s.addAttributeDefinition(ATTR_FULL_NAME,  "string");
        s.addAttributeDefinition(ATTR_PERSON_ID,  "string");
        s.addAttributeDefinition(ATTR_EMPLOYEE_NUMBER,  "string");
        s.addAttributeDefinition(ATTR_START_DATE,  "string");
        s.addAttributeDefinition(ATTR_END_DATE,  "string");
        s.addAttributeDefinition(ATTR_GENDER,  "string");
        s.addAttributeDefinition(ATTR_EMAIL_ADDRESS,  "string");
        s.addAttributeDefinition(ATTR_MARITAL_STATUS,  "string");
        s.addAttributeDefinition(ATTR_DATE_OF_BIRTH,  "string");
        s.addAttributeDefinition(ATTR_SUPERVISOR_ID,  "string");
        s.addAttributeDefinition(ATTR_SUPERVISOR,  "string");
        s.addAttributeDefinition(ATTR_POSITION,  "string");
        s.addAttributeDefinition(ATTR_ORGANIZATION,  "string");
        s.addAttributeDefinition(ATTR_PERSON_TYPE,  "string");
        s.addAttributeDefinition(ATTR_FULL_NAME,  "string");
        s.addAttributeDefinition(ATTR_BUSINESS_GROUP,  "string");
        s.addAttributeDefinition(ATTR_JOB,  "string");
        s.addAttributeDefinition(ATTR_ASSIGNMENT_STATUS,  "string");

        schemas.add(s);

        return schemas;
    }

    /**
     * Provisioning input is parsed as dd-MMM-yyyy and any other input as yyyyMMdd. The result is
     * always dd-MMM-yyyy. Any parse failure, including null input, is rethrown as a
     * ConnectorException.
     */
    private String checkDateFormat( String srcDate, boolean fromProvision )
            throws ConnectorException
    {
        String 		targetFormatedDate 	= null;
        Date		d					= null;

        try
        {
            if( fromProvision )
            {
                d = _displayDateformatter.parse(srcDate);
            }
            else
            {
                d = _dateformatter.parse(srcDate);
            }
            targetFormatedDate = _displayDateformatter.format(d);
            if( log.isDebugEnabled() )
            {
                log.debug( "Conveted src date " + srcDate + " to dest date " + targetFormatedDate);
            }
        }
        catch( Exception ex )
        {
            throw new ConnectorException(ex);
        }

        return targetFormatedDate;
    }

    /* Method to get configuration settings from the UI */

	@Override
	public List<AttributeDefinition> getDefaultAttributes()
    {
        List config = new ArrayList();
        // The connection user is required and defaults to "apps". The password is optional.
        config.add(new AttributeDefinition("user", "string", "Connection User", true , "apps"));
        //                                  name     type    prompt            required defaultValue
        config.add(new AttributeDefinition("password", "secret", "Password", false));
        //                                                             name     type   prompt          req
        config.add(new AttributeDefinition("url", "string", "url to the database.", true, "jdbc:oracle:thin:@<hostname>:<portno>:<SID>"));
        //                                                             name       type   prompt            req   value
        config.add(new AttributeDefinition("driverClass", "string", "JDBC DriverClass", true, "oracle.jdbc.driver.OracleDriver"));
        return config;
    }

    /** Update user attributes */
	private void modify(ProvisioningPlan.AbstractRequest objectReq, Schema schema, Connection connection)
			throws ConnectorException {
		// Modification is passed whole to setUserAttributes with the same request, schema and
		// connection.
		setUserAttributes(objectReq, schema, connection);
	}
}
