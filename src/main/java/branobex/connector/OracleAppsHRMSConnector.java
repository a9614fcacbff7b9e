/*
 * Reads and writes person records in an Oracle HR database over JDBC. It aggregates people as
 * accounts, fetches single people, creates employees, changes email and work telephone, and
 * terminates employees by sending anonymous PL/SQL blocks that call the HR APIs. provision opens
 * one connection per plan, resolves the proxy user id from FND_USER, sets up the session and sends
 * each request through handleObjectRequest to create, modify or disable, giving each request its
 * own ProvisioningResult. Reads go through populateObject or its fallbacks, and buildObject turns
 * a row into a ResourceObject with dates rewritten as dd-MMM-yyyy; iterateObjects loads person ids
 * and hands them to the inner iterator, which fetches people one id or one batch at a time. Fields
 * such as branoBexUserId, _currObjType and _lastPersonId carry state between methods, so
 * initializeProxyUser must run before anything tests branoBexUserId, initObjectType before
 * populateObject, and createEmployee before addJobToEmployee.
 */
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
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import branobex.object.ProvisioningResult;
import java.util.ListIterator;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.tools.Message;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;
import java.sql.DriverManager;
import oracle.jdbc.OracleConnection;
import branobex.object.Filter;
import connector.common.logging.ConnectorTracingAspect;
import java.util.NoSuchElementException;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;


/**
 * One instance keeps state from call to call in plain fields: branoBexUserId, _lastPersonId,
 * _currOpType, _currObjType, _aggregateMode and the duplicate-identity map. The inner iterator
 * reads several of them through the enclosing instance, so calls on one instance must not overlap.
 */
public class OracleAppsHRMSConnector extends JDBCConnector
{
	
	/**
     * Enumeration Of ObjectTypes
     */
    enum ObjectType
    {
        /**
         * initObjectType moves this from UNKNOWN to ACCOUNT or ROLE. populateObject and the
         * iterator's hasNext branch on it, and while it is UNKNOWN populateObject returns null
         * without running any query.
         */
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
    /**
     * _dateformatter parses the yyyyMMdd strings the SELECTs produce with TO_CHAR.
     * _displayDateformatter parses provisioning input and formats every output date as
     * dd-MMM-yyyy, with the month abbreviation following the JVM default locale. SimpleDateFormat
     * keeps internal state while parsing and formatting, so these shared instances must be used by
     * one thread at a time.
     */
    private SimpleDateFormat _displayDateformatter	= null;
    /**
     * Instance Attributes Names.
     */
    private static final String ATTR_FULL_NAME				= "FULL_NAME";
    /**
     * Account attribute names registered by getDefaultSchemas. Several SELECT aliases in the read
     * queries, such as START_DATE, GENDER and EMAIL_ADDRESS, use the same spellings, and
     * getMapWithFormatedDates looks up START_DATE, END_DATE and DATE_OF_BIRTH by these names.
     */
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
    /**
     * attrMapForCreateUser accepts only this person type, comparing it to the literal Employee
     * while ignoring case, so a create request carrying any other PERSON_TYPE is rejected before
     * the database is touched.
     */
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
    /**
     * Phone type of the work telephone. The phone lookups and the create_or_update_phone block
     * read and write only rows of this type.
     */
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
     * Holds the same text that initializeProxyUser passes to getUserIdForProxyUser. Its single
     * placeholder receives the configured proxy user name in upper case.
     */
    private static final String	FND_USER_QUERY				= "SELECT USER_ID FROM FND_USER WHERE USER_NAME = ?";

    /**
     * Marks that no proxy user id is known. handleObjectRequest, create, provision and
     * aggregationQueryForProxyUser compare against it, and getUserIdForProxyUser returns it when
     * the lookup fails outside provisioning.
     */
    private static final int	INVALID_USER_ID				= -2;

    /**
     * Starts at the sentinel and is replaced only by initializeProxyUser when sptProxyHRMSEBSUser
     * is configured. Because it is an instance field, a value resolved by one call stays in place
     * for later calls until the next lookup overwrites it.
     */
    private int					branoBexUserId				= INVALID_USER_ID;

    /**
     * Read only in the constructor. It picks the iteration SQL, the single-person or batched form
     * of the populateObject query, how next() hands out objects, whether group aggregation runs,
     * and whether accounts may be created.
     */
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

    /**
     * getUserIdForProxyUser and the iterator's hasNext look for this code as a substring of
     * exception messages. They turn it into a message about missing grants on the queried tables.
     */
    private static final String ERROR_CODE_FOR_TABLE_OR_VIEW_DOESNOT_EXISTS = "ORA-00942";
    /**
     * This instance of batch size.
     */
    private int 				hrmsAggreQueryBatchSize = 50;
    /**
     * Set by createEmployee from the OUT parameter of create_employee, then read by
     * getAssignmentIdOfEmployee and by handleObjectRequest to set the new native identity. It
     * starts at 0 and is never cleared, so it always holds the most recent created person for this
     * instance.
     */
    private long _lastPersonId;
    /**
     * Responsibility and application ids passed to JDBCUtil.initializeSession in provision. They
     * are static, so an id looked up by one connector instance is seen by every other. When a
     * lookup fails, the previous value, or this default, stays in use.
     */
    private static int responsibilityID = 20873;
	private static int applicationID = 178;
	/**
	 * Keys for those two lookups. getResponsibilityIdFromKey and getApplicationIdFromAppName bind
	 * the same literal values.
	 */
	private static final String RESPONSIBILITY_KEY          = "PREFERENCES";   
	private static final String APPLICATION_NAME       		= "ICX";
	/**
	 * Oracle rejects an IN list with more than 1000 expressions. populateObject writes one
	 * placeholder per batched person id into its IN list, so the batch size is capped here.
	 */
	private static final int ORACLE_IN_CLAUSE_MAX_LIMIT = 1000;

	/** Map for skiping the duplicate identities persons response **/
	Map<String, String> mapOfIdentityToSkipDuplicate = null;
	/** Flag to indicate whether Group Aggregation called **/
	private boolean isgroupAggCalled = false;
	
	/**
	 * Name of the single virtual group. groupAggregation gives it as identity and ROLE_NAME, and
	 * aggregationQueryForProxyUser stamps it on every proxy-created person it returns.
	 */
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
        // Receives every exception that testConfiguration, provision, iterateObjects and getObject
        // cannot handle themselves, together with the current _currOpType.
        _exceptionHandlerService = new OracleHRMSExceptionHandlerService();
        // The enhanced-aggregation switch and the batch size are read only here. A change to
        // either application attribute takes effect only in a new connector instance.
        useEnhancedAggregation = getBooleanAttribute(USE_ENHANCED_AGGREGATION);
        _dateformatter 		= new SimpleDateFormat("yyyyMMdd");
        _displayDateformatter	= new SimpleDateFormat("dd-MMM-yyyy");
        
        // getHRMSBatchSize already writes the field itself; assigning its result here keeps the
        // same value.
        hrmsAggreQueryBatchSize = getHRMSBatchSize();
        mapOfIdentityToSkipDuplicate = new HashMap<>();
    }
    
    /** Get HRMS Batch Size **/
	private int getHRMSBatchSize() 
	{
		// Worked values: an attribute of 200 gives 200, 5000 is cut to 1000, and 0 or 1 keeps the
		// default of 50 already on the field.
		int batchSize = getIntAttribute(HRMS_AGGR_BATCH_SIZE_KEY);
		hrmsAggreQueryBatchSize = (batchSize >1)?batchSize:hrmsAggreQueryBatchSize;
		hrmsAggreQueryBatchSize = (hrmsAggreQueryBatchSize >ORACLE_IN_CLAUSE_MAX_LIMIT)?ORACLE_IN_CLAUSE_MAX_LIMIT:hrmsAggreQueryBatchSize;
		return hrmsAggreQueryBatchSize;
	}
	
	/**
	 * Proves that a connection can be opened with the account schema's settings and that the proxy
	 * user, if configured, exists. Every failure goes to the exception handler tagged
	 * TESTCONNECTION, and the connection is closed in all cases.
	 */
	@Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException
    {
        Connection connection 	= null;
        String appName		= getApplication().getName();
        String appType			= getApplication().getType();
        
        LoggerUtil.setApplication(appName);
        LoggerUtil.setAppType(appType);
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
        
        _currOpType = OracleHRMSExceptionOperationTypes.TESTCONNECTION;
        try
        {
            Schema schema = getSchema("account");
            // Uses the same account-schema connection that provisioning uses. The proxy user is
            // then resolved with isProvision true, so a configured sptProxyHRMSEBSUser that is
            // missing from FND_USER fails the test instead of being skipped.
            connection 	= getConnection(schema, null);
            
            //Initialized proxyUser.
			initializeProxyUser(connection, true);
			// The version and time-zone queries run only when warn logging is on, because warn
			// output is their only use.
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
            _exceptionHandlerService.handleException(e,null,_currOpType);
        }
        finally
        {
            // Runs on success and on failure; the handler call above does not skip it.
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
        // Builds the one account schema: PERSON_ID is the identity attribute and FULL_NAME the
        // display attribute. Every attribute is typed string because dates leave buildObject
        // already formatted as dd-MMM-yyyy text.
        List		schemas		= new ArrayList();
        Schema		s			= new Schema("account", "account");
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
     * Converts a date string to dd-MMM-yyyy. When fromProvision is true the input must already be
     * dd-MMM-yyyy, so the round trip only validates and normalizes it; otherwise the input is the
     * yyyyMMdd text from a SELECT. A parse failure becomes a ConnectorException. SimpleDateFormat
     * is lenient by default and parse(String) may stop before the end of the text, so out-of-range
     * day or month values roll over rather than fail, and trailing characters are ignored.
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
        // Connection settings shown for configuration. iterateObjects reads the same four names,
        // user, password, url and driverClass, from the schema config when no application-level
        // override exists.
        List config = new ArrayList();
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
		// Modify has no handling of its own; setUserAttributes branches on the request's
		// operation.
		setUserAttributes(objectReq, schema, connection);
	}



	/**
	 * This Method is used to update the work telephone of the person
	 * @param connection - Connection Object
	 * @param identity - Person id of the identity
	 * @param phoneNumber - value to be updated
	 * @param attributeRequest - Attribute Request
	 */
	private void updateWorkTelephone(Connection connection, String identity,
			String phoneNumber, ProvisioningPlan.AttributeRequest attributeRequest) throws ConnectorException {

		// Variables containing results of procedure invocation to update work
		// telephone
		String ln_phone_id = null;
		String ln_object_version_number = null;
		String errorString = null;
		Date latestStartDate = null;

		// Preparing Statement Object
		PreparedStatement getPhoneId = null;
		PreparedStatement getActivePhoneId = null;
		ResultSet phoneIdResultSet = null;
		ResultSet activePhoneIdResultSet = null;
		CallableStatement callableStatement = null;

		// Stays true only when neither lookup below finds a row. It decides both the variable
		// declarations in the PL/SQL block and how many placeholders are bound, so the two must
		// change together.
		boolean isNewWorkTelephoneNumber = true;

		try
		{
			// String Buffer: to get the work telephone record of the person
			// valid today
			StringBuilder getPhoneIdQuery = new StringBuilder();
			// The first lookup finds a work phone valid today. A row with a null DATE_TO fails
			// BETWEEN, which is why the open-ended query further down exists.
			getPhoneIdQuery
					.append("SELECT PHONE_ID, DATE_FROM, OBJECT_VERSION_NUMBER FROM PER_PHONES WHERE PARENT_ID= ? AND "
							+ "PARENT_TABLE = 'PER_ALL_PEOPLE_F' AND PHONE_TYPE= ?");
			getPhoneIdQuery
					.append(" AND TRUNC(SYSDATE)"
							+ " BETWEEN DATE_FROM AND DATE_TO ");

			getPhoneId = connection.prepareStatement(getPhoneIdQuery
					.toString());
			getPhoneId.setString(1, identity);
			getPhoneId.setString(2, "W1");
			phoneIdResultSet = getPhoneId.executeQuery();

			// Populating Latest work telephone related details of the person
			// from above query
			if (phoneIdResultSet.next()) {

						// Only the first row is used. The query has no ORDER BY, so if several
						// rows match, which one wins is up to the database.
						isNewWorkTelephoneNumber = false;

						ln_phone_id = phoneIdResultSet
								.getString("PHONE_ID");
						ln_object_version_number = phoneIdResultSet
								.getString("OBJECT_VERSION_NUMBER");
						latestStartDate = phoneIdResultSet
								.getDate("DATE_FROM");

						if (log.isDebugEnabled())
							log
									.debug("OBJECT_VERSION_NUMBER and PHONE_ID for "
											+ identity
											+ " is "
											+ ln_object_version_number
											+ " "
											+ ln_phone_id);
					}else{
						
						//Check if any active work telephone of the person is found.
						
						// String Buffer: to get the open-ended work telephone record
						// of the person
						getPhoneIdQuery = new StringBuilder();
						// Fallback for rows that started on or before now and have no end date.
						getPhoneIdQuery
								.append("SELECT PHONE_ID, DATE_FROM, OBJECT_VERSION_NUMBER FROM PER_PHONES WHERE PARENT_ID= ? AND "
										+ "PARENT_TABLE = 'PER_ALL_PEOPLE_F' AND PHONE_TYPE= ? ");
								getPhoneIdQuery.append(" AND"
										+ " DATE_FROM <= SYSDATE "
										+ "AND DATE_TO IS NULL");

						getActivePhoneId = connection.prepareStatement(getPhoneIdQuery
								.toString());
						getActivePhoneId.setString(1, identity);
						getActivePhoneId.setString(2, "W1");
						activePhoneIdResultSet = getActivePhoneId.executeQuery();

						// Populating Latest work telephone related details of the person
						// from above query
						if (activePhoneIdResultSet.next()) {

									isNewWorkTelephoneNumber = false;

									ln_phone_id = activePhoneIdResultSet
											.getString("PHONE_ID");
									ln_object_version_number = activePhoneIdResultSet
											.getString("OBJECT_VERSION_NUMBER");
									latestStartDate = activePhoneIdResultSet
											.getDate("DATE_FROM");

									if (log.isDebugEnabled())
										log
												.debug("OBJECT_VERSION_NUMBER and PHONE_ID for "
														+ identity
														+ " is "
														+ ln_object_version_number
														+ " "
														+ ln_phone_id);								
							}
						
						// Closed early because the variables stay in scope. The finally block
						// closes them again, and closing an already closed JDBC statement or
						// result set has no effect.
						getActivePhoneId.close();
						activePhoneIdResultSet.close();
						
					}

			// StringBuilder object for the procedure invocation of updating
			// person WorkTelephone
			StringBuilder updateWorkTelephoneNumberQuery = new StringBuilder();
			// Declares the block's variables. For a new phone, the phone id and object version
			// number start null and DATE_FROM is SYSDATE, so create_or_update_phone receives no
			// existing row. For an existing phone, those three are bound from the row found above.
			updateWorkTelephoneNumberQuery.append("DECLARE ");

			// Checking whether the telephone number to be updated is a new one or not
			if (isNewWorkTelephoneNumber) {
				if (log.isDebugEnabled())
					log.debug("Creating a new WorkTelephone number for person "+identity);
				updateWorkTelephoneNumberQuery.append("ln_phone_id PER_PHONES.PHONE_ID%TYPE; ");
				updateWorkTelephoneNumberQuery
						.append("ln_object_version_number    PER_PHONES.OBJECT_VERSION_NUMBER%TYPE; ");
				updateWorkTelephoneNumberQuery.append("l_date_from date := SYSDATE ; ");
				
			} else {
				if (log.isDebugEnabled())
					log.debug("Updating the existing WorkTelephone number for person "+identity);
				updateWorkTelephoneNumberQuery.append("ln_phone_id  PER_PHONES.PHONE_ID%TYPE := ? ; ");
				updateWorkTelephoneNumberQuery
						.append("ln_object_version_number    PER_PHONES.OBJECT_VERSION_NUMBER%TYPE := ? ; ");
				updateWorkTelephoneNumberQuery.append("l_date_from PER_PHONES.DATE_FROM%TYPE  := ? ; ");
				
			}
			// The values common to both cases follow: W1 as the type, the number and the person id
			// as placeholders, and the people table as parent.
			updateWorkTelephoneNumberQuery.append("l_phone_type varchar2(30) := 'W1'; ");
			updateWorkTelephoneNumberQuery.append("l_phone_number varchar2(30) :=? ; ");
			updateWorkTelephoneNumberQuery.append("l_parent_id number := ? ; ");
			updateWorkTelephoneNumberQuery
					.append("l_parent_table varchar2(30) := 'PER_ALL_PEOPLE_F' ; ");
			updateWorkTelephoneNumberQuery.append("l_effective_date date := SYSDATE ; ");

			// Common changes to both existing telephone updation
			// and new telephone
			// creation
			updateWorkTelephoneNumberQuery.append("begin hr_phone_api.create_or_update_phone ( ");
			updateWorkTelephoneNumberQuery.append("p_date_from => l_date_from, ");
			updateWorkTelephoneNumberQuery.append("p_phone_type => l_phone_type, ");
			updateWorkTelephoneNumberQuery.append("p_phone_number => l_phone_number, ");
			updateWorkTelephoneNumberQuery.append("p_parent_id => l_parent_id, ");
			updateWorkTelephoneNumberQuery
					.append("p_parent_table => l_parent_table, ");
			updateWorkTelephoneNumberQuery
					.append("p_effective_date => l_effective_date, ");
			updateWorkTelephoneNumberQuery.append("p_phone_id => ln_phone_id, ");
			updateWorkTelephoneNumberQuery
					.append("p_object_version_number    => ln_object_version_number ");
			updateWorkTelephoneNumberQuery.append("); ");
			updateWorkTelephoneNumberQuery.append("END; ");

			if (log.isDebugEnabled())
				log.debug("Procedure used to update the work telephone is \n "
						+ updateWorkTelephoneNumberQuery.toString());

			// Placeholder order: new phone, 1 = number and 2 = person id; existing phone, 1 =
			// phone id, 2 = object version number, 3 = DATE_FROM, 4 = number and 5 = person id.
			callableStatement = connection
					.prepareCall(updateWorkTelephoneNumberQuery.toString());
			
			// Setting parameters for the call

			if (isNewWorkTelephoneNumber) {
				
				callableStatement.setString(1, phoneNumber);
				callableStatement.setString(2, identity);
				callableStatement.execute();
			} else {
				callableStatement.setString(1, ln_phone_id);
				callableStatement.setString(2, ln_object_version_number);
				// ResultSet.getDate returns java.sql.Date, so the value kept from DATE_FROM passes
				// this cast unchanged.
				callableStatement.setDate(3, (java.sql.Date) latestStartDate);
				callableStatement.setString(4, phoneNumber);
				callableStatement.setString(5,identity);
				callableStatement.execute();

                // Only the update path reads warnings. Any warning message becomes the error text
                // and marks this attribute request failed, even though execute returned normally.
                SQLWarning warning=callableStatement.getWarnings();
                if(warning!=null){
                	errorString = warning.getMessage();
                }
				

			}
		}
		catch (SQLException exception) {

			// Exceptions stop here and never reach setUserAttributes. The failure is recorded only
			// on this attribute request, in the finally block.
			if (log.isErrorEnabled())
				log.error("SQLException occurred while updating work-telephone of a person : " + exception);
			// A warning message already captured wins over the exception text.
			if(Util.isNothing(errorString)) 
				errorString = exception.toString();

		} catch (Exception exception) {

			if (log.isErrorEnabled())
				log.error("Exception occurred while updating work-telephone of a person : " + exception);
			if(Util.isNothing(errorString)) 
				errorString = exception.toString();

		} finally {
			JDBCUtil.closeStatement(getPhoneId);
			JDBCUtil.closeResult(phoneIdResultSet);
			JDBCUtil.closeStatement(getActivePhoneId);
			JDBCUtil.closeResult(activePhoneIdResultSet);
			JDBCUtil.closeStatement(callableStatement);
			// A result is set only on failure; on success the attribute request keeps whatever
			// result it already had.
			if (!Util.isNothing(errorString)) {
				ProvisioningResult result = new ProvisioningResult();
				result.setStatus("failed");
				result.addError(errorString);
				attributeRequest.setResult(result);
			}
		}		

	}
	
	/**
	 * This Method is used to update the email address of the person
	 * @param connection - Connection Object
	 * @param identity - Person id of the identity
	 * @param employeeEmail - value to be updated
	 * @param attributeRequest - Attribute Request
	 */
	private void updateEmailDetails(Connection connection, String identity,
			String employeeEmail, ProvisioningPlan.AttributeRequest attributeRequest) throws ConnectorException, ObjectNotFoundException, SQLException {

		// Variable declarations - store results of procedure executed
		String ln_employee_number = null;
		String ln_object_version_number = null;
		String errorString = null;
		Date latest_effective_start_date = null;
		Date future_effective_start_date = null;

		// Statement declarations
		PreparedStatement updatePersonalEmail = null;
		PreparedStatement getLatestObjectVersionNumber = null;
		ResultSet resultSet = null;
		ResultSet latestLifeVersionNumberResultSet = null;

		try {

			// String builder object: query to get the latest object version
			// number for that person
			StringBuilder getLatestLifeVersionNumber = new StringBuilder();
			// Reads the row valid today to get the employee number and the object version number
			// that update_person needs, plus that row's start date for choosing the datetrack
			// mode.
			getLatestLifeVersionNumber
					.append("SELECT EMPLOYEE_NUMBER,EFFECTIVE_START_DATE, OBJECT_VERSION_NUMBER FROM PER_ALL_PEOPLE_F WHERE PERSON_ID= ? ");
			getLatestLifeVersionNumber.append(" AND TRUNC(SYSDATE)"
					+ " BETWEEN EFFECTIVE_START_DATE AND EFFECTIVE_END_DATE ");

			getLatestObjectVersionNumber = connection
					.prepareStatement(getLatestLifeVersionNumber.toString());
			getLatestObjectVersionNumber.setString(1, identity);

			latestLifeVersionNumberResultSet = getLatestObjectVersionNumber
					.executeQuery();

			// String builder object: to get the effective start dates of that
			// person from today onwards
			StringBuilder getLatestEffectiveDate = new StringBuilder();
			// Rows starting today or later, earliest first; only the first row is read, giving the
			// nearest start date on or after today.
			getLatestEffectiveDate
					.append("SELECT EFFECTIVE_START_DATE FROM PER_ALL_PEOPLE_F WHERE PERSON_ID= ? AND ");
			getLatestEffectiveDate
					.append("EFFECTIVE_START_DATE  >= TRUNC(SYSDATE) ORDER BY EFFECTIVE_START_DATE  ");

			updatePersonalEmail = connection
					.prepareStatement(getLatestEffectiveDate.toString());

			updatePersonalEmail.setString(1, identity);

			resultSet = updatePersonalEmail.executeQuery();
			// A missing current row records the not-exists message but does not stop the method.
			// Later catch blocks fill errorString only when it is empty, so this message is the
			// one the attribute request ends up with.
			if (latestLifeVersionNumberResultSet.next()) {

				// Retrieving the employee number and object version number of
				// the employee
				ln_employee_number = latestLifeVersionNumberResultSet
						.getString("EMPLOYEE_NUMBER");
				ln_object_version_number = latestLifeVersionNumberResultSet
						.getString("OBJECT_VERSION_NUMBER");
				latest_effective_start_date = latestLifeVersionNumberResultSet.getDate("EFFECTIVE_START_DATE");

				if (log.isDebugEnabled())
					log
							.debug("\n Object Version Number for employee "
									+ ln_employee_number + " is "
									+ ln_object_version_number);

			} else {

				// Person identity does not exist, record the error
				errorString = " Identity " +identity+ " does not exists ";
			}

			if (resultSet.next()) {

				// Retrieving the effective start date of the person
				future_effective_start_date = resultSet
						.getDate("EFFECTIVE_START_DATE");

			}

			// The reads are done. The statement and result set are closed and set to null so the
			// same variables can hold the update call, and the finally block does not touch the
			// old ones again.
			JDBCUtil.closeStatement(updatePersonalEmail);
			JDBCUtil.closeResult(resultSet);
			updatePersonalEmail = null;
			resultSet = null;

			// String builder object: actual stored procedure executed to update
			// the email of the employee
			StringBuilder updatePersonEmailQuery = new StringBuilder(
					"declare l_full_name varchar2(4000) ; l_ncw boolean; l_apw boolean; lohw boolean;");
			// The block's placeholders are 1 = employee number, 2 = new email, 3 = person id, 4 =
			// object version number and 5 = datetrack update mode.
			updatePersonEmailQuery.append("l_employee_number varchar2(4000) := ? ;");
			updatePersonEmailQuery.append("l_employee_email varchar2(4000) := ? ;");
			updatePersonEmailQuery.append("l_comment_id number; ");
			updatePersonEmailQuery.append("l_effective_start_date date ;");
			updatePersonEmailQuery.append("l_effective_end_date date ;");
			updatePersonEmailQuery.append("l_person_id number:= ? ;");
			updatePersonEmailQuery
					.append("l_object_version_number number:= ? ;");
			updatePersonEmailQuery.append("begin hr_person_api.update_person( ");
			updatePersonEmailQuery.append("p_effective_date => SYSDATE , ");
			updatePersonEmailQuery.append("p_datetrack_update_mode => ?, ");
			updatePersonEmailQuery.append("p_person_id =>l_person_id, ");
			updatePersonEmailQuery
					.append("p_object_version_number => l_object_version_number , ");
			updatePersonEmailQuery
					.append("p_employee_number => l_employee_number, ");
			updatePersonEmailQuery
					.append("p_effective_start_date => l_effective_start_date, ");
			updatePersonEmailQuery.append("p_effective_end_date => l_effective_end_date, ");
			updatePersonEmailQuery.append("p_full_name => l_full_name, ");
			updatePersonEmailQuery.append("p_comment_id => l_comment_id, ");
			updatePersonEmailQuery.append("p_name_combination_warning => l_ncw, ");
			updatePersonEmailQuery.append("p_assign_payroll_warning => l_apw, ");
			updatePersonEmailQuery.append("p_orig_hire_warning => lohw, ");
			updatePersonEmailQuery.append("p_email_address => l_employee_email ); ");
			updatePersonEmailQuery.append("end; ");

			updatePersonalEmail = connection.prepareStatement(updatePersonEmailQuery
					.toString());
			updatePersonalEmail.setString(1, ln_employee_number);
			updatePersonalEmail.setString(2, employeeEmail);
			updatePersonalEmail.setString(3, identity);
			updatePersonalEmail.setString(4, ln_object_version_number);
			// Read current date
            Date sysDate=getCurrentDate(connection);
            
            // Dates are compared as yyyy-MM-dd strings so that the time of day is ignored and only
            // the calendar day decides the mode.
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
            
			// Mode choice: if the nearest row starting today or later starts today, CORRECTION; if
			// it starts later, UPDATE_CHANGE_INSERT; with no such row, CORRECTION if the current
			// row started today, else UPDATE. For example, a person whose only row started last
			// year and has no future rows gets UPDATE.
			if (future_effective_start_date != null) {
				if(sdf.format(sysDate).equals(sdf.format(future_effective_start_date))){    
					updatePersonalEmail
						.setString(5, UpdateModes.CORRECTION.toString());
					if(log.isDebugEnabled()) log.debug("\n DateTrack update mode used is CORRECTION. \nStart Date is "+future_effective_start_date);
				}else{
					updatePersonalEmail
					.setString(5, UpdateModes.UPDATE_CHANGE_INSERT.toString());
					if(log.isDebugEnabled()) log.debug("\n DateTrack update mode used is UPDATE_CHANGE_INSERT. \nStart Date is "+future_effective_start_date);
				}
			} else if(sdf.format(sysDate).equals(sdf.format(latest_effective_start_date))){
				updatePersonalEmail.setString(5, UpdateModes.CORRECTION.toString());
				if(log.isDebugEnabled()) log.debug("\n DateTrack update mode used is CORRECTION. \nStart Date is "+latest_effective_start_date);
			} else {
				updatePersonalEmail.setString(5, UpdateModes.UPDATE.toString());
				if(log.isDebugEnabled()) log.debug("\n DateTrack update mode used is UPDATE. \nStart Date is "+latest_effective_start_date);
			}

			if (log.isDebugEnabled())
				log.debug("Procedure used to update the Email is \n "
						+ updatePersonEmailQuery.toString());

			resultSet = updatePersonalEmail.executeQuery();
			// A warning from the block is treated as a failure of this attribute request, as in
			// updateWorkTelephone.
			SQLWarning warning=updatePersonalEmail.getWarnings();
			
			if(warning!=null){
				errorString = warning.getMessage();
			}

		} catch (SQLException exception) {

			if (log.isErrorEnabled())
				log.error("Exception occurred while updating email of a person : " + exception);
			if(Util.isNothing(errorString)) 
				errorString = exception.toString();

		} catch (Exception exception) {

			if (log.isErrorEnabled())
				log.error("Exception occurred while updating email of a person : " + exception);
			if(Util.isNothing(errorString)) 
				errorString = exception.toString();

		} finally {
			JDBCUtil.closeStatement(updatePersonalEmail);
			JDBCUtil.closeStatement(getLatestObjectVersionNumber);
			JDBCUtil.closeResult(resultSet);
			JDBCUtil.closeResult(latestLifeVersionNumberResultSet);
			// Failures are recorded on the attribute request, not thrown. setUserAttributes
			// therefore carries on with the next attribute.
			if (!Util.isNothing(errorString)) {
				ProvisioningResult result = new ProvisioningResult();
				result.setStatus("failed");
				result.addError(errorString);
				attributeRequest.setResult(result);				
			}
			
		}

	}

	/**
	 * This method reads current date from the database
	 * @param connection 
	 * @return Current Date
	 */
    private Date getCurrentDate(Connection connection) throws ConnectorException {
                
        // Preparing Statement Object 
		PreparedStatement sysDatePS = null;
		ResultSet sysDateRS = null; 
		Date sysDate=null;
        
        try {
        // String Buffer: to get the current database date
         StringBuilder getSysDateQuery = new StringBuilder();
         // The database clock is read rather than the JVM's, so the comparison in
         // updateEmailDetails uses the same notion of today as the SYSDATE in its queries.
         getSysDateQuery.append("SELECT SYSDATE FROM DUAL ");         

         sysDatePS = connection.prepareStatement(getSysDateQuery.toString());
       
		sysDateRS = sysDatePS.executeQuery();

		// Reading the current date from above query
		if (sysDateRS.next()) {
			         
			sysDate = sysDateRS.getDate("SYSDATE");
				
			if (log.isDebugEnabled())
				log.debug("Sysdate is \t " + sysDate);
		}
        }  catch (SQLException e) {				
			throw new ConnectorException(e);
		} catch (Exception e) {			
			throw new ConnectorException(e);			
		}finally {
			JDBCUtil.closeStatement(sysDatePS);
			JDBCUtil.closeResult(sysDateRS);
		}
		// Null when DUAL returns no row. Any SQL failure is wrapped in ConnectorException instead.
		return sysDate;
          
    }
    
	/**
	 * Returns the person id if any date-tracked row of the person exists, whatever its dates, else
	 * null. Callers test the result with Util.isEmpty.
	 */
	private String checkIfPersonExist(String person_id, Connection connection)
	throws ConnectorException {

		String personID = null;
		//Preparing statement object
		PreparedStatement psCheckIfPersonExist = null;
		ResultSet resultSet = null;

		// StringBuilder object for query which checks if the person exists in
		// HRMS
		StringBuilder query = new StringBuilder();
		query
		.append("SELECT PERSON_ID FROM PER_ALL_PEOPLE_F WHERE PERSON_ID= ? ");
		
		try {

			psCheckIfPersonExist = connection.prepareStatement(query
					.toString());
			
			// Setting the person id value
			if (person_id != null) {
				// With a null id the placeholder is never bound, so executing the statement fails.
				// That failure comes back as a ConnectorException, not as null.
				psCheckIfPersonExist.setString(1, person_id);
			}

			// executing the query
			resultSet = executeStatement(psCheckIfPersonExist, true);
			while (resultSet.next()) {
				// Reading with the lower-case label works because JDBC column labels are not
				// case-sensitive. Every row of the person carries the same id, so the last one
				// read is the same as the first.
				personID = resultSet.getString("person_id");
				if (log.isDebugEnabled())
					log.debug("HRMS Person record exists for person_id \t " + person_id);
			}
			
		} catch (SQLException exception) {			
			throw new ConnectorException(exception);			
		}  catch (Exception exception) {	
			throw new ConnectorException(exception);
		} finally {
			closeStatement(psCheckIfPersonExist);
			closeResult(resultSet);
		}

		return personID;
	}
	
    /**
     * Names passed as p_datetrack_update_mode. Enum toString returns the constant's name, so the
     * spelling of each constant is exactly what the database receives.
     */
    enum UpdateModes{
        CORRECTION,
        UPDATE,
        UPDATE_CHANGE_INSERT,
        UPDATE_OVERRIDE; 
    }

	private void setUserAttributes(AbstractRequest objectReq, Schema schema, Connection connection)
			throws ConnectorException {
		String objAttrName = null;
		Object objAttrValue = null;
		AttributeRequest provElements = null;
		Operation oprForAttributeReq = null;
		String error = null;
		String nativeIdentity = null;

		// Collects create-time values across all attribute requests of a Create; createEmployee
		// consumes it after the loop.
		Map<String, Object> attrMap = new HashMap<String, Object>();
		try {

			ObjectOperation operation = objectReq.getOp();
			// The identity must already exist for any operation other than create
			if (!operation.equals(ObjectOperation.Create)) {
				nativeIdentity = objectReq.getNativeIdentity();
				// For modify and disable, a person with no row at all is rejected before any
				// attribute is touched. The catch block below turns this into the does-not-exist
				// message.
				String checkIfIdentityExist = this.checkIfPersonExist(nativeIdentity, connection);
				if (Util.isEmpty(checkIfIdentityExist)) {
					throw new ConnectorException(" Identity " + nativeIdentity + " does not exist ");
				}
			}

			List<AttributeRequest> provisioning_list = objectReq.getAttributeRequests();
			if (provisioning_list != null) {

				ListIterator<AttributeRequest> itrProvList = provisioning_list.listIterator();
				// Process each attribute request of the plan
				while (itrProvList.hasNext()) {
					// Reset for each attribute so that one attribute's failure is not copied onto
					// the next.
					error = null;
					provElements = itrProvList.next();
					objAttrName = provElements.getName();
					objAttrValue = provElements.getValue();
					// For a Create, blank values and operations other than Add and Set are skipped
					// silently. Names attrMapForCreateUser does not know are ignored as well.
					if (operation.equals(ObjectOperation.Create)) {
						if (objAttrValue != null && objAttrValue.toString().length() > 0) {
							oprForAttributeReq = provElements.getOp();
							// Adding attribute in attrMap for User creation
							if (oprForAttributeReq.equals(Operation.Add) || oprForAttributeReq.equals(Operation.Set)) {
								attrMapForCreateUser(provElements, attrMap);
							}
						}
					} else if (operation.equals(ObjectOperation.Modify)) {
						// For a Modify, only EMAIL_ADDRESS and WORK_TELEPHONE are supported,
						// matched ignoring case. Other names get an unsupported error, a blank
						// value gets a cannot-be-blank error, and operations other than Add and
						// Set pass with no result.
						if (objAttrValue != null && objAttrValue.toString().length() > 0) {
							oprForAttributeReq = provElements.getOp();
							// Only 'Add' and 'Set' operations are supported
							if (oprForAttributeReq.equals(Operation.Add) || oprForAttributeReq.equals(Operation.Set)) {
								// EMAIL_ADDRESS
								if (objAttrName.equalsIgnoreCase("EMAIL_ADDRESS")) {
									// updateEmailDetails and updateWorkTelephone record their own
									// failures on provElements, so a failed update does not stop
									// the loop.
									updateEmailDetails(connection, nativeIdentity, objAttrValue.toString(), provElements);
								} else if (objAttrName
										.equalsIgnoreCase("WORK_TELEPHONE")) {
									// WORK_TELEPHONE
									updateWorkTelephone(connection, nativeIdentity, objAttrValue.toString(),
											provElements);
								} else {
									error = " Provisioning is not supported for " + objAttrName + " field ";
								}
							}
						} else {
							error = objAttrName + " field cannot be blank ";
						}
					}
					// Recorded at once on the current attribute request. The next pass clears
					// error before handling the next attribute.
					if (!Util.isNothing(error)) {
						ProvisioningResult provisioningResult = new ProvisioningResult();
						provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
						provisioningResult.addError(error);
						provElements.setResult(provisioningResult);
					}
				}
			}
			// In attrMap we have all the attributes required for creation of an
			// Application User
			if (operation.equals(ObjectOperation.Create)) {
				// A Create whose attributes produced nothing usable fails the whole request before
				// any PL/SQL runs.
				if (Util.isEmpty(attrMap)) {
					throw new ConnectorException(
							new Message("con_oraclehrms_not_mandatory_field").getLocalizedMessage());
				}
				createEmployee(attrMap, connection);
			}
		} catch (Exception exception) {
			// Routing of exceptions: a message containing Identity becomes the does-not-exist
			// error; a Create, or a failure before any attribute was read, is rethrown and fails
			// the whole request; otherwise the text is recorded on the attribute being handled,
			// and the request itself can still end as committed.
			if (exception.getMessage().contains("Identity ")) {
				throw new ConnectorException(" Identity " + nativeIdentity + " does not exists ");
			} else if (objectReq.getOp().equals(ObjectOperation.Create) || provElements == null) {
				throw new ConnectorException(exception);
			} else {
				if (Util.isNothing(error)) {
					error = exception.toString();
				} else {
					error += exception.toString();
				}
			}
		} finally {
			// The connection stays open for the plan's later requests; provision closes it after the
			// last one.
			if (!Util.isNothing(error)) {
				// Also runs after a normal finish, when error still holds the last attribute's
				// message. In that case the same message is set again on the same attribute
				// request.
				ProvisioningResult provisioningResult = new ProvisioningResult();
				provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
				provisioningResult.addError(error);
				provElements.setResult(provisioningResult);
			}
		}
		return;
	}

	private void createEmployee(Map<String, Object> attrMap, Connection connection)
			throws SQLException, ConnectorException {

		String temp = null;
		String last_name = null;
		String first_name = null;
		String gender = null;
		String start_date = null;
		StringBuilder know_as = new StringBuilder();
		String job = null;
		CallableStatement creatUserStatement = null;
		// LAST_NAME and FIRST_NAME are required; GENDER, START_DATE and JOB are optional.
		// PERSON_TYPE must be present, and attrMapForCreateUser has already limited its value to
		// Employee.
		temp = (String) attrMap.get("LAST_NAME");
		if (!Util.isNullOrEmpty(temp))
			last_name = temp;
		else
			throw new ConnectorException(
					new Message("con_oraclehrms_not_last_name").getLocalizedMessage());
		temp = (String) attrMap.get("FIRST_NAME");
		if (!Util.isNullOrEmpty(temp))
			first_name = temp;
		else
			throw new ConnectorException(
					new Message("con_oraclehrms_not_first_name").getLocalizedMessage());
		temp = (String) attrMap.get("GENDER");
		if (!Util.isNullOrEmpty(temp))
			gender = temp;
		temp = (String) attrMap.get("START_DATE");
		if (temp != null)
			start_date = temp;
		// known_as is the first name, a space and the last name; FIRST_NAME X and LAST_NAME Y give
		// X Y.
		know_as.append(first_name).append(" ").append(last_name);

		temp = (String) attrMap.get("JOB");
		if (!Util.isNullOrEmpty(temp))
			job = temp;

		temp = (String) attrMap.get("PERSON_TYPE");
		if (Util.isNullOrEmpty(temp))
			throw new ConnectorException(
					new Message("con_oraclehrms_not_person_type").getLocalizedMessage());

		// create employee procedure
		String createUserProcedure = getCreateProcedureQuery(start_date);
		if (log.isDebugEnabled())
			log.debug("Procedure used to create Employee:- " + createUserProcedure);
		// The SQL text from getCreateProcedureQuery has a hire-date placeholder only when
		// start_date is non-empty, so the bind loop below must test start_date the same way.
		creatUserStatement = connection.prepareCall(createUserProcedure);
		try {
		// Binding with a start date: 1 = hire date, 2 = last name, 3 = first name, 4 = gender, 5 =
		// known_as, and the OUT person id at 6. Without a start date every index moves down by
		// one, and the OUT parameter is 5.
		int parameterIndex = 1;
		if (!Util.isNullOrEmpty(start_date))
			creatUserStatement.setString(parameterIndex++, start_date);

		creatUserStatement.setString(parameterIndex++, last_name);
		creatUserStatement.setString(parameterIndex++, first_name);
		creatUserStatement.setString(parameterIndex++, gender);
		creatUserStatement.setString(parameterIndex++, know_as.toString());

		// The person id of the new employee is returned through this out parameter
		creatUserStatement.registerOutParameter(parameterIndex, java.sql.Types.NUMERIC);
		// Runs create_employee. The new person id comes back through the NUMERIC OUT parameter
		// registered above.
		creatUserStatement.execute();

		// Recorded before the job step because getAssignmentIdOfEmployee reads the person from
		// this field, and handleObjectRequest later uses it as the new native identity.
		_lastPersonId = creatUserStatement.getLong(parameterIndex);
		log.info("Employee created successfully for '" + know_as.toString() + "' personid:-" + _lastPersonId);
		} finally {
			closeStatement(creatUserStatement);
		}

		// add job to the employee
		if (!Util.isEmpty(job)) {
			// Runs only after the person exists. If the job step throws, the exception reaches
			// setUserAttributes, which rethrows it for a Create, so the request is reported
			// failed.
			this.addJobToEmployee(connection, job, start_date);
		}
	}

	/**
	 * Returns the create_employee block. Only the hire date, the names, the gender, known_as and
	 * the person id are placeholders; every other argument is a local PL/SQL variable that
	 * receives output.
	 */
	private String getCreateProcedureQuery(String start_date) {
		StringBuilder createUserProcedure = new StringBuilder(
				"DECLARE lc_employee_number PER_ALL_PEOPLE_F.EMPLOYEE_NUMBER%TYPE ; ");
		createUserProcedure.append("ln_assignment_id PER_ALL_ASSIGNMENTS_F.ASSIGNMENT_ID%TYPE; ");
		createUserProcedure.append(" ln_person_id PER_ALL_PEOPLE_F.PERSON_ID%TYPE; ");
		createUserProcedure
				.append("ln_object_ver_number PER_ALL_ASSIGNMENTS_F.OBJECT_VERSION_NUMBER%TYPE; ");
		createUserProcedure.append("ln_asg_ovn NUMBER; ");
		createUserProcedure
				.append("ld_per_effective_start_date PER_ALL_PEOPLE_F.EFFECTIVE_START_DATE%TYPE;");
		createUserProcedure
				.append("ld_per_effective_end_date PER_ALL_PEOPLE_F.EFFECTIVE_END_DATE%TYPE;");
		createUserProcedure.append("lc_full_name PER_ALL_PEOPLE_F.FULL_NAME%TYPE;");
		createUserProcedure.append("ln_per_comment_id PER_ALL_PEOPLE_F.COMMENT_ID%TYPE; ");
		createUserProcedure.append(
				"ln_assignment_sequence PER_ALL_ASSIGNMENTS_F.ASSIGNMENT_SEQUENCE%TYPE; ");
		createUserProcedure.append(
				"lc_assignment_number PER_ALL_ASSIGNMENTS_F.ASSIGNMENT_NUMBER%TYPE;  ");
		createUserProcedure.append("lb_name_combination_warning BOOLEAN; ");
		createUserProcedure.append("lb_assign_payroll_warning BOOLEAN;");
		createUserProcedure.append("lb_orig_hire_warning BOOLEAN;");

		createUserProcedure.append("BEGIN ");
		createUserProcedure.append("hr_employee_api.create_employee ( ");
		// to_date has no format mask, so a bound dd-MMM-yyyy string is converted using the
		// session's NLS date format; with no start date, SYSDATE is used instead.
		createUserProcedure.append("p_hire_date => to_date(");

		// start_date
		if (Util.isNullOrEmpty(start_date))
			createUserProcedure.append("SYSDATE");
		else
			createUserProcedure.append("?");

		createUserProcedure.append(") , ");
		// The business group is read from the profile inside the database session at run time; no
		// business group is passed from Java.
		createUserProcedure.append(
				"p_business_group_id => fnd_profile.value_specific('PER_BUSINESS_GROUP_ID'), ");

		// last_name
		createUserProcedure.append("p_last_name => ?,");

		// first_name
		createUserProcedure.append("p_first_name => ?,");
		createUserProcedure.append("p_middle_names => NULL,");

		// gender
		createUserProcedure.append("p_sex => ?,");

		// know_as
		createUserProcedure.append("p_known_as => ?,");

		createUserProcedure.append("p_employee_number => lc_employee_number, ");
		// The only placeholder used as an OUT parameter; createEmployee registers it as NUMERIC.
		createUserProcedure.append("p_person_id => ?,");
		createUserProcedure.append("p_assignment_id => ln_assignment_id, ");
		createUserProcedure.append("p_per_object_version_number => ln_object_ver_number, ");
		createUserProcedure.append("p_asg_object_version_number => ln_asg_ovn,");
		createUserProcedure.append("p_per_effective_start_date => ld_per_effective_start_date,");
		createUserProcedure.append("p_per_effective_end_date => ld_per_effective_end_date, ");
		createUserProcedure.append("p_full_name => lc_full_name, ");
		createUserProcedure.append("p_per_comment_id => ln_per_comment_id, ");
		createUserProcedure.append("p_assignment_sequence => ln_assignment_sequence,");
		createUserProcedure.append("p_assignment_number => lc_assignment_number,");
		createUserProcedure
				.append("p_name_combination_warning => lb_name_combination_warning, ");
		createUserProcedure.append("p_assign_payroll_warning => lb_assign_payroll_warning, ");
		createUserProcedure.append("p_orig_hire_warning => lb_orig_hire_warning );");
		createUserProcedure.append("END; ");

		return createUserProcedure.toString();
	}

	// Converts the value to a date string and validates its format
	private String getFormattedDate(Object objAttrValue) throws ConnectorException {
		// A String is kept as given and a java.util.Date is formatted first. The exact-class test
		// means subclasses such as java.sql.Date or Timestamp, and any other type, leave the
		// result null, and a null START_DATE makes the hire date SYSDATE.
		String tempDate = null;
		try {
			if (objAttrValue != null) {
				if (objAttrValue.getClass().equals(String.class)) {
					tempDate = (String) objAttrValue;
				} else if (objAttrValue.getClass().equals(Date.class)) {
					Date dateObj = (Date) objAttrValue;
					tempDate = _displayDateformatter.format(dateObj);
				}
			}
			// The check round-trips the text through dd-MMM-yyyy, so a String in any other pattern
			// fails here.
			if (Util.isNotNullOrEmpty(tempDate))
				tempDate = checkDateFormat(tempDate, true);
		} catch (ConnectorException e) {
			log.error(new Message(Message.Type.Info, "con_oraclehrms_date_format_error", tempDate, null)
					.toString());
			// Only the message survives; the original exception is not chained as the cause.
			throw new ConnectorException(e.getMessage());
		}
		return tempDate;
	}

	private void addJobToEmployee(Connection connection, String job, String start_date)
			throws SQLException, ConnectorException {

		// The person is taken implicitly from _lastPersonId, so this must follow createEmployee on
		// the same instance. A person with no assignment valid today yields -1, and an unknown job
		// name yields -1, and both values are bound as they are.
		Long assginment_id = this.getAssignmentIdOfEmployee(connection);
		Long job_id = this.getJobIdFromJobName(connection, job);
		PreparedStatement assignJobStatement = null;
		String addJobProcedure = this.getJobProcedureQuery(start_date);
		if (log.isDebugEnabled())
			log.debug("Procedure used to assign job to employee:- " + addJobProcedure);

		int parameterIndex = 1;
		assignJobStatement = connection.prepareStatement(addJobProcedure.toString());
		try {
		// Binding order: 1 = assignment id, then the effective date only when start_date is
		// non-empty, then the job id.
		assignJobStatement.setLong(parameterIndex++, assginment_id);

		if (!Util.isNullOrEmpty(start_date))
			assignJobStatement.setString(parameterIndex++, start_date);
		assignJobStatement.setLong(parameterIndex++, job_id);
		assignJobStatement.execute();
		} finally {
			closeStatement(assignJobStatement);
		}
	}

	/**
	 * Builds an update_emp_asg_criteria call in CORRECTION mode. It passes object version number 1
	 * and the same start date or SYSDATE used for the hire, so the job is set on the assignment as
	 * it stands from that date.
	 */
	private String getJobProcedureQuery(String start_date) {
		StringBuilder addJobProcedure = new StringBuilder("DECLARE ");
		addJobProcedure.append("lc_dt_ud_mode    VARCHAR2(100)    := NULL; ");
		addJobProcedure.append("ln_assignment_id       NUMBER  := ?;");
		addJobProcedure.append("ln_people_group_id  NUMBER;");
		addJobProcedure.append("ln_object_number   NUMBER  := 1;");
		addJobProcedure.append("lb_correction   BOOLEAN;");
		addJobProcedure.append("lb_update     BOOLEAN;");
		addJobProcedure.append("lb_update_override   BOOLEAN; ");
		addJobProcedure
				.append(
						"ln_special_ceiling_step_id  PER_ALL_ASSIGNMENTS_F.SPECIAL_CEILING_STEP_ID%TYPE;  ");
		addJobProcedure.append("lc_group_name   VARCHAR2(30);");
		addJobProcedure
				.append("ld_effective_start_date   PER_ALL_ASSIGNMENTS_F.EFFECTIVE_START_DATE%TYPE;");
		addJobProcedure
				.append("ld_effective_end_date   PER_ALL_ASSIGNMENTS_F.EFFECTIVE_END_DATE%TYPE;");
		addJobProcedure.append("lb_org_now_no_manager_warning   BOOLEAN; ");
		addJobProcedure.append("lb_other_manager_warning  BOOLEAN;");
		addJobProcedure.append("lb_spp_delete_warning   BOOLEAN;");
		addJobProcedure.append("lc_entries_changed_warning   VARCHAR2(30);");
		addJobProcedure.append("lb_tax_district_changed_warn  BOOLEAN;");
		addJobProcedure.append(" BEGIN ");
		addJobProcedure.append("lc_dt_ud_mode := 'CORRECTION'; ");
		addJobProcedure.append(" hr_assignment_api.update_emp_asg_criteria (");
		addJobProcedure.append(" p_effective_date =>  to_date(");
		if (Util.isNullOrEmpty(start_date))
			addJobProcedure.append("SYSDATE");
		else
			addJobProcedure.append("?");
		addJobProcedure.append("), ");
		addJobProcedure.append(" p_datetrack_update_mode => lc_dt_ud_mode, ");
		addJobProcedure.append(" p_assignment_id => ln_assignment_id, ");
		addJobProcedure.append(" p_job_id => ?, ");
		addJobProcedure.append(" p_people_group_id => ln_people_group_id, ");
		addJobProcedure.append(" p_object_version_number => ln_object_number, ");
		addJobProcedure.append(" p_special_ceiling_step_id => ln_special_ceiling_step_id, ");
		addJobProcedure.append(" p_group_name => lc_group_name, ");
		addJobProcedure.append(" p_effective_start_date => ld_effective_start_date, ");
		addJobProcedure.append(" p_effective_end_date => ld_effective_end_date, ");
		addJobProcedure
				.append(" p_org_now_no_manager_warning => lb_org_now_no_manager_warning, ");
		addJobProcedure.append(" p_other_manager_warning => lb_other_manager_warning, ");
		addJobProcedure.append(" p_spp_delete_warning => lb_spp_delete_warning, ");
		addJobProcedure.append(" p_entries_changed_warning => lc_entries_changed_warning, ");
		addJobProcedure
				.append(" p_tax_district_changed_warning => lb_tax_district_changed_warn); ");
		addJobProcedure.append(" END; ");

		return addJobProcedure.toString();
	}

	/**
	 * Exact, case-sensitive match on the job name. The first matching row's id is returned, or -1
	 * when none matches.
	 */
	private Long getJobIdFromJobName(Connection connection, String job) throws ConnectorException {
		StringBuilder query = new StringBuilder("select job_id as id from per_jobs where name = ?");

		PreparedStatement jobStatement = null;
		long jobId = -1;
		ResultSet jobResult = null;
		try {
			jobStatement = connection.prepareStatement(query.toString());
			jobStatement.setString(1, job);
			jobResult = executeStatement(jobStatement, true);
			if (jobResult.next()) {
				String id = jobResult.getString("id");
				jobId = Long.parseLong(id);
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			closeResult(jobResult);
			closeStatement(jobStatement);
		}
		return jobId;
	}

    /**
     * Returns the currently effective Assignment Id of the person held in _lastPersonId.
     * @param connection
     * @return assignment id of the employee, or -1 if none is found.
     * @throws ConnectorException
     */
    private Long getAssignmentIdOfEmployee(Connection connection) throws ConnectorException {
        // Only an assignment valid right now is found, so an employee hired with a future
        // START_DATE has none yet, and the method returns -1.
        StringBuilder query = new StringBuilder()
                .append("select assignment_id as id " + "from PER_ALL_ASSIGNMENTS_F ")
                .append("where person_id =? ").append(
                        " and effective_start_date <=sysdate " + "and effective_end_date >=sysdate");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        long assignment_id = -1;
        try {
            pstmt = connection.prepareStatement(query.toString());
            pstmt.setLong(1, _lastPersonId);
            rs = executeStatement(pstmt, true);
            if (rs.next()) {
                String id = rs.getString("id");
                assignment_id = Long.parseLong(id);
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            closeResult(rs);
            closeStatement(pstmt);
        }
        return assignment_id;
    }

    /**
     * Each name is tested on its own and matched ignoring case, and stored under an upper-case key
     * that createEmployee reads. START_DATE is stored even when it ends up null. A PERSON_TYPE
     * other than Employee throws and stops the whole create.
     */
    private void attrMapForCreateUser(
            ProvisioningPlan.AttributeRequest provElements, Map<String, Object> attrMap) throws ConnectorException {

        String objAttrName = provElements.getName();
        Object objAttrValue = provElements.getValue();
        String start_date = null;
        if (objAttrName.equalsIgnoreCase("LAST_NAME")) {
            attrMap.put("LAST_NAME", objAttrValue.toString());
        }

        if (objAttrName.equalsIgnoreCase("FIRST_NAME")) {
            attrMap.put("FIRST_NAME", objAttrValue.toString());
        }

        if (objAttrName.equalsIgnoreCase("GENDER")) {
            attrMap.put("GENDER", objAttrValue.toString());
        }

        if (objAttrName.equalsIgnoreCase("START_DATE")) {
            Object tempDate = objAttrValue;
            if (tempDate != null) {
                start_date = getFormattedDate(tempDate);
            }

            attrMap.put("START_DATE", start_date);

        }
        if (objAttrName.equalsIgnoreCase("JOB")) {
            attrMap.put("JOB", objAttrValue.toString());
        }

        log.debug("attribute map :-" + attrMap.toString());
        if (objAttrName.equalsIgnoreCase("PERSON_TYPE")) {
            if(!objAttrValue.toString().equalsIgnoreCase("Employee")) {
                throw new ConnectorException(new Message("con_oraclehrms_create_account_non_employee").getLocalizedMessage());
            }
            attrMap.put("PERSON_TYPE", objAttrValue.toString());
        }
        // The above code is extracting the values of specific attributes from the AttributeRequest and adding them to the attrMap.
        // Additionaly, if person type is not Employee, exception will be thrown.
    }

    /**
     * Connector Feature Method
     *
     * @return the features supported by this connector
     */
    @Override
    public List<Application.Feature> getSupportedFeatures() {
        // Manager lookup is the only feature declared.
        List<Application.Feature> features = new ArrayList();
        features.add(Application.Feature.MANAGER_LOOKUP);
        return features;
    }

    /**
     * Dispatches a single object request to create, modify or disable.
     * @throws ConnectorException
     */
    private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq, Schema schema, Connection connection)
            throws ConnectorException {
        // Sets _currOpType before each branch so the exception handler can tell what failed. Every
        // exception, including the connector's own, is wrapped once more before provision sees it.
        if (log.isDebugEnabled()) log.debug("handleObjectRequest");

        try {
            ProvisioningPlan.ObjectOperation operation = null;
            operation = objectReq.getOp();
            LoggerUtil.setOperation(operation.toString());
            switch (operation) {
                case Create:
                    _currOpType = OracleHRMSExceptionOperationTypes.CREATE;
                    create(objectReq, schema, connection);
                    // After a successful create, the request's native identity becomes the new
                    // person id. provision then re-reads the object by that id.
                    if(_lastPersonId > -1){
                        objectReq.setNativeIdentity(Long.toString(_lastPersonId));
                    }
                    break;
                case Modify:
                    _currOpType = OracleHRMSExceptionOperationTypes.MODIFY;
                    if (log.isDebugEnabled()) log.debug("Inside Modify");
                    modify(objectReq, schema, connection);
                    break;
                case Disable:
                    _currOpType = OracleHRMSExceptionOperationTypes.DISABLE;
                    // A branoBexUserId of -2 blocks disabling and raises the message about the
                    // missing proxy HRMS user.
                    if(branoBexUserId != INVALID_USER_ID){
                        disable(objectReq, schema, connection);
                    }
                    else {
                        // The message says disabling needs the proxy HRMS user.
                        throw new ConnectorException(new Message("con_oraclehrms_disable_user_without_proxyhrmsuser").getLocalizedMessage());
                    }
                    break;
                default:
                    if (log.isDebugEnabled()) log.debug("Inside default");
                    // Any other operation, such as delete or enable, fails the request with this
                    // message.
                    throw new ConnectorException("Cannot determine operation " + operation);
            }

        } catch (Exception ex) {
            throw new ConnectorException(ex);
        }
    }

    /**
     * Checks that the person exists, then terminates through disableEmployee. A false result
     * becomes the unable-to-perform error.
     */
    private void disable(ProvisioningPlan.AbstractRequest objectReq, Schema schema, Connection connection) throws ConnectorException {
        String idevalue = objectReq.getNativeIdentity();
        String checkIfIdentityExist = checkIfPersonExist(idevalue, connection);
        if(Util.isEmpty(checkIfIdentityExist)){
            throw new ConnectorException(new Message("con_oraclehrms_native_id_not_exist", idevalue).getLocalizedMessage());
        }

        boolean disableEmployee = disableEmployee(connection, idevalue);
        if(disableEmployee){
            log.debug(idevalue+" disabled successfully.");
        }
        else{
            log.error("Enable to perform disable operation");
            throw new ConnectorException(new Message("con_oraclehrms_unable_to_perform").getLocalizedMessage());
        }

    }

    private boolean disableEmployee(Connection connection, String idevalue) throws ConnectorException {
        boolean isDisabled = false;
        // Order of the steps: the default EX_EMP person type in the person's business group, then
        // the current period of service with its object version number, then the termination
        // block. The first two throw when their row is missing.
        long personTypeId = getPersonTypeIdOfExEmployee(connection, idevalue);
        Map<String, Object> periodOfServiceIdDetails = getServiceIdAndObjectVerNumOfPerson(connection, idevalue);
        isDisabled = actualTerminateEmp(connection, personTypeId, periodOfServiceIdDetails);
        return isDisabled;
    }

    private boolean actualTerminateEmp(Connection connection, long personTypeId, Map<String, Object> periodOfServiceIdDetails) throws ConnectorException {
        boolean isDisabled = false;
        PreparedStatement pstmt=null;
        try{
            // If either key is missing, no termination is attempted and false is returned.
            if(periodOfServiceIdDetails.get("PERIOD_OF_SERVICE_ID") == null || periodOfServiceIdDetails.get("OBJECT_VERSION_NUMBER") == null){
                return isDisabled;
            }
            String actualTerminateUserQuery = getactualTerminateUserQuery();
            pstmt = connection.prepareStatement(actualTerminateUserQuery);
            // The casts match what getServiceIdAndObjectVerNumOfPerson stores, a long autoboxed to
            // Long and an int autoboxed to Integer. Changing either type there makes these casts
            // throw ClassCastException.
            pstmt.setLong(1, (Long) periodOfServiceIdDetails.get("PERIOD_OF_SERVICE_ID"));
            pstmt.setInt(2, (Integer) periodOfServiceIdDetails.get("OBJECT_VERSION_NUMBER"));
            pstmt.setLong(3,personTypeId);
            log.debug("termination of an employee  done succesfully");
            pstmt.execute();
            isDisabled = true;
        } catch (Exception ex) {
            throw new ConnectorException(ex);
        } finally {
            closeStatement(pstmt);
        }
        return isDisabled;

    }

    /**
     * One block runs three API calls in order: ACTUAL_TERMINATION_EMP with today as effective and
     * termination date, UPDATE_TERM_DETAILS_EMP with today as accepted, notified and projected
     * date, and FINAL_PROCESS_EMP with trunc(sysdate) as final process date. The placeholders are,
     * in order, period of service id, object version number and person type id.
     * P_OBJECT_VERSION_NUMBER is passed to all three calls, so whatever an earlier call writes
     * back is what the next one receives.
     */
    private String getactualTerminateUserQuery() {
        StringBuilder actualTermination = new StringBuilder();
        actualTermination.append("DECLARE ");
        actualTermination.append("P_VALIDATE BOOLEAN;");
        actualTermination.append("P_EFFECTIVE_DATE DATE;");
        actualTermination.append("P_PERIOD_OF_SERVICE_ID NUMBER;");
        actualTermination.append("P_OBJECT_VERSION_NUMBER NUMBER;");
        actualTermination.append("P_ACTUAL_TERMINATION_DATE DATE;");
        actualTermination.append("P_LAST_STANDARD_PROCESS_DATE DATE;");
        actualTermination.append("P_PERSON_TYPE_ID NUMBER;");
        actualTermination.append("P_ASSIGNMENT_STATUS_TYPE_ID NUMBER;");
        actualTermination.append("P_LEAVING_REASON VARCHAR2(200);");
        actualTermination.append("P_ATD_NEW NUMBER;");
        actualTermination.append("P_LSPD_NEW NUMBER;");
        actualTermination.append("P_SUPERVISOR_WARNING BOOLEAN;");
        actualTermination.append("P_EVENT_WARNING BOOLEAN;");
        actualTermination.append("P_INTERVIEW_WARNING BOOLEAN;");
        actualTermination.append("P_REVIEW_WARNING BOOLEAN;");
        actualTermination.append("P_RECRUITER_WARNING BOOLEAN;");
        actualTermination.append("P_ASG_FUTURE_CHANGES_WARNING BOOLEAN;");
        actualTermination.append("P_ENTRIES_CHANGED_WARNING VARCHAR2(200);");
        actualTermination.append("P_PAY_PROPOSAL_WARNING BOOLEAN;");
        actualTermination.append("P_DOD_WARNING BOOLEAN;");
        actualTermination.append("P_ALU_CHANGE_WARNING VARCHAR2(200);");
        actualTermination.append("P_TERMINATION_ACCEPTED_PERSON NUMBER;");
        actualTermination.append("P_ACCEPTED_TERMINATION_DATE DATE;");
        actualTermination.append("P_COMMENTS VARCHAR2(200);");
        actualTermination.append("P_FINAL_PROCESS_DATE DATE;");
        actualTermination.append("P_ORG_NOW_NO_MANAGER_WARNING BOOLEAN;");

        actualTermination.append(" BEGIN ");

        actualTermination.append(" P_VALIDATE := false;");

        actualTermination.append(" P_EFFECTIVE_DATE := sysdate;");

        actualTermination.append(" P_PERIOD_OF_SERVICE_ID := ?;");

        actualTermination.append(" P_OBJECT_VERSION_NUMBER := ?;");

        actualTermination.append(" P_ACTUAL_TERMINATION_DATE := sysdate;");

        actualTermination.append(" P_LAST_STANDARD_PROCESS_DATE := sysdate;");

        actualTermination.append(" P_PERSON_TYPE_ID := ?;");

        actualTermination.append(" P_ASSIGNMENT_STATUS_TYPE_ID := NULL;");

        actualTermination.append(" P_LEAVING_REASON := NUll;");

        actualTermination.append(" P_ATD_NEW := 1;");

        actualTermination.append(" P_LSPD_NEW := 1;");

        actualTermination.append(" P_TERMINATION_ACCEPTED_PERSON := NULL;");

        actualTermination.append(" P_FINAL_PROCESS_DATE := trunc(sysdate);");

        actualTermination.append(" HR_EX_EMPLOYEE_API.ACTUAL_TERMINATION_EMP(");

        actualTermination.append(" P_VALIDATE => P_VALIDATE,");

        actualTermination.append(" P_EFFECTIVE_DATE => P_EFFECTIVE_DATE,");

        actualTermination.append(" P_PERIOD_OF_SERVICE_ID => P_PERIOD_OF_SERVICE_ID,");

        actualTermination.append(" P_OBJECT_VERSION_NUMBER => P_OBJECT_VERSION_NUMBER,");

        actualTermination.append(" P_ACTUAL_TERMINATION_DATE => P_ACTUAL_TERMINATION_DATE,");

        actualTermination.append(" P_LAST_STANDARD_PROCESS_DATE => P_LAST_STANDARD_PROCESS_DATE,");

        actualTermination.append(" P_PERSON_TYPE_ID => P_PERSON_TYPE_ID,");

        actualTermination.append(" P_ASSIGNMENT_STATUS_TYPE_ID => P_ASSIGNMENT_STATUS_TYPE_ID,");

        actualTermination.append(" P_LEAVING_REASON => P_LEAVING_REASON,");

        actualTermination.append(" P_ATD_NEW => P_ATD_NEW,");

        actualTermination.append(" P_LSPD_NEW => P_LSPD_NEW,");

        actualTermination.append(" P_SUPERVISOR_WARNING => P_SUPERVISOR_WARNING,");

        actualTermination.append(" P_EVENT_WARNING => P_EVENT_WARNING,");

        actualTermination.append(" P_INTERVIEW_WARNING => P_INTERVIEW_WARNING,");

        actualTermination.append(" P_REVIEW_WARNING => P_REVIEW_WARNING,");

        actualTermination.append(" P_RECRUITER_WARNING => P_RECRUITER_WARNING,");

        actualTermination.append(" P_ASG_FUTURE_CHANGES_WARNING => P_ASG_FUTURE_CHANGES_WARNING,");

        actualTermination.append(" P_ENTRIES_CHANGED_WARNING => P_ENTRIES_CHANGED_WARNING,");

        actualTermination.append(" P_PAY_PROPOSAL_WARNING => P_PAY_PROPOSAL_WARNING,");

        actualTermination.append(" P_DOD_WARNING => P_DOD_WARNING,");

        actualTermination.append(" P_ALU_CHANGE_WARNING => P_ALU_CHANGE_WARNING");

        actualTermination.append(");");

        actualTermination.append(" HR_EX_EMPLOYEE_API.UPDATE_TERM_DETAILS_EMP(");

        actualTermination.append(" P_VALIDATE => P_VALIDATE,");

        actualTermination.append(" P_EFFECTIVE_DATE => P_EFFECTIVE_DATE,");

        actualTermination.append(" P_PERIOD_OF_SERVICE_ID => P_PERIOD_OF_SERVICE_ID,");

        actualTermination.append(" P_OBJECT_VERSION_NUMBER => P_OBJECT_VERSION_NUMBER,");

        actualTermination.append(" P_TERMINATION_ACCEPTED_PERSON => P_TERMINATION_ACCEPTED_PERSON,");

        actualTermination.append(" P_ACCEPTED_TERMINATION_DATE => P_EFFECTIVE_DATE,");

        actualTermination.append(" P_COMMENTS => P_COMMENTS,");

        actualTermination.append(" P_LEAVING_REASON => P_LEAVING_REASON,");

        actualTermination.append(" P_NOTIFIED_TERMINATION_DATE => P_EFFECTIVE_DATE,");

        actualTermination.append(" P_PROJECTED_TERMINATION_DATE => P_EFFECTIVE_DATE");

        actualTermination.append(" );");

        actualTermination.append(" HR_EX_EMPLOYEE_API.FINAL_PROCESS_EMP(");

        actualTermination.append(" P_VALIDATE => P_VALIDATE,");

        actualTermination.append(" P_PERIOD_OF_SERVICE_ID => P_PERIOD_OF_SERVICE_ID,");

        actualTermination.append(" P_OBJECT_VERSION_NUMBER => P_OBJECT_VERSION_NUMBER,");

        actualTermination.append(" P_FINAL_PROCESS_DATE => P_FINAL_PROCESS_DATE,");

        actualTermination.append(" P_ORG_NOW_NO_MANAGER_WARNING => P_ORG_NOW_NO_MANAGER_WARNING,");

        actualTermination.append(" P_ASG_FUTURE_CHANGES_WARNING => P_ASG_FUTURE_CHANGES_WARNING,");

        actualTermination.append(" P_ENTRIES_CHANGED_WARNING => P_ENTRIES_CHANGED_WARNING");

        actualTermination.append(" );");

        actualTermination.append(" END; ");
        return actualTermination.toString();
    }
	
	/**
	 * Joins the primary employee assignment valid today, of type E with primary flag Y, to its
	 * period of service. Only the first row is used. A person with no such assignment gets the
	 * not-an-employee error, wrapped again by the catch below.
	 */
	private Map<String, Object> getServiceIdAndObjectVerNumOfPerson(Connection con, String personId) throws ConnectorException{

		long periodOfServiceId = -1;
		int objectVerionId = -1;
		PreparedStatement getServiceIdStatement = null;
		ResultSet serviceIdResultSet = null;
		Map<String, Object> personServiceDetails = new HashMap<String, Object>();

		StringBuilder queryServiceDetails = new StringBuilder();

		queryServiceDetails.append("SELECT pps.PERIOD_OF_SERVICE_ID ,pps.OBJECT_VERSION_NUMBER ");
		queryServiceDetails.append("FROM per_all_people_f per, per_all_assignments_f paaf, ");
		queryServiceDetails.append("per_periods_of_service pps ");
		queryServiceDetails.append("WHERE per.person_id = paaf.person_id AND paaf.assignment_type = 'E' ");
		queryServiceDetails.append("AND paaf.primary_flag = 'Y' AND paaf.person_id =? ");
		queryServiceDetails.append("AND paaf.period_of_service_id = pps.period_of_service_id ");
		queryServiceDetails.append("AND SYSDATE BETWEEN per.effective_start_date AND per.effective_end_date ");
		queryServiceDetails.append("AND SYSDATE BETWEEN paaf.effective_start_date AND paaf.effective_end_date");

		try{

			getServiceIdStatement = con.prepareStatement(queryServiceDetails.toString());
			getServiceIdStatement.setString(1, personId);
			serviceIdResultSet = getServiceIdStatement.executeQuery();
			if(serviceIdResultSet.next()){
				periodOfServiceId = serviceIdResultSet.getLong("PERIOD_OF_SERVICE_ID");
				personServiceDetails.put("PERIOD_OF_SERVICE_ID", periodOfServiceId);
				objectVerionId =serviceIdResultSet.getInt("OBJECT_VERSION_NUMBER");
				personServiceDetails.put("OBJECT_VERSION_NUMBER", objectVerionId);
				log.info("period of service id "+periodOfServiceId+" and object version number :-"+
						objectVerionId+" for person id:-"+personId);

			}else{
				log.error("Disable operation is supported only for person having employee type with organization data or created by sptProxyHRMSEBSUser");
				throw new ConnectorException(new Message("con_oraclehrms_disable_person_not_employee", new Object[0]).getLocalizedMessage());
			}

		}catch (Exception e) {
			throw new ConnectorException(e);
		}finally{
			closeResult(serviceIdResultSet);
			closeStatement(getServiceIdStatement);
		}

		return personServiceDetails;
	}
	
	/**
	 * Finds the default EX_EMP person type of the person's business group. A person with no row
	 * yields business group -1, which matches nothing, so the method throws.
	 */
	private long getPersonTypeIdOfExEmployee(Connection con, String nativeidentity) throws ConnectorException{

		long personTypeId = -1;
		PreparedStatement getPersonTypeIdStatement = null;
		ResultSet personTypeIdResultSet = null;
		Long businessGroupId = getBusinessGrpIdFromPerson(con, nativeidentity);
		String queryForGetPrsonTypeId = "select person_type_id from PER_PERSON_TYPES where business_group_id = ? and system_person_type='EX_EMP' and DEFAULT_FLAG ='Y'";

		try{

			getPersonTypeIdStatement = con.prepareStatement(queryForGetPrsonTypeId);
			getPersonTypeIdStatement.setLong(1, businessGroupId);
			personTypeIdResultSet = getPersonTypeIdStatement.executeQuery();
			if(personTypeIdResultSet.next()){
				personTypeId = personTypeIdResultSet.getLong("person_type_id");
				log.info("Get Person type for EX_EMP :-"+personTypeId+ " in business id :-" +
						businessGroupId );

			}else{
				throw new ConnectorException("Not able to get person type id of 'EX-EMP' in business group id :-"+businessGroupId);
			}

		}catch (Exception e) {
			throw new ConnectorException(e);
		}finally{
			closeResult(personTypeIdResultSet);
			closeStatement(getPersonTypeIdStatement);
		}

		return personTypeId;
	}
	
	/**
	 * Reads the business group from any row of the person; the rows are not ordered. Returns -1
	 * when the person has no row.
	 */
	private Long getBusinessGrpIdFromPerson(Connection con, String nativeidentity) throws ConnectorException{
		
		PreparedStatement getBuisnessGrpIdStatement = null;
		long businessGrpId = -1;
		ResultSet personTypeIdResultSet = null;
		String queryForGetBusinessGrpId = "select BUSINESS_GROUP_ID from per_all_people_f where person_id = ?";

		try{

			getBuisnessGrpIdStatement = con.prepareStatement(queryForGetBusinessGrpId);
			getBuisnessGrpIdStatement.setString(1, nativeidentity);
			personTypeIdResultSet = getBuisnessGrpIdStatement.executeQuery();
			if(personTypeIdResultSet.next()){
				businessGrpId = personTypeIdResultSet.getLong("BUSINESS_GROUP_ID");
				
			}
				log.info("businessGroup id :-"+businessGrpId+" of person :-"+nativeidentity);
			
		}catch (Exception e) {
			throw new ConnectorException(e);
		}finally{
			closeResult(personTypeIdResultSet);
			closeStatement(getBuisnessGrpIdStatement);
		}

		return businessGrpId;
	}
	
	/**
	 * Only account requests are created, and only when a proxy user id is known and enhanced
	 * aggregation is on. The account schema is looked up again instead of using the schema passed
	 * in.
	 */
	private void create(ProvisioningPlan.AbstractRequest objectReq, Schema schema, Connection con) throws ConnectorException{

		if(objectReq.isAccountRequest()) {
			if(branoBexUserId != INVALID_USER_ID && useEnhancedAggregation) {
				setUserAttributes(objectReq, this.getSchema("account"), con);				
			}else {
				throw new ConnectorException(new Message("con_oraclehrms_create_user_without_proxyhrmsuser", new Object[0]).getLocalizedMessage());
			}
		}else {
			throw new ConnectorException(new Message("con_oraclehrms_create_group_notsupported", new Object[0]).getLocalizedMessage());
		}
	}

	/**
	 * Handles every request of the given plan and records the outcome of each
	 * request in a ProvisioningResult.
	 *
	 * @param plan
	 *            the ProvisioningPlan to apply
	 * @return a ProvisioningResult containing the status and other details 
	 * (such as error messages) for the operation
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws GeneralException, ConnectorException {
		// This result is the plan's: committed once every request has been handled, failed on an
		// error outside the per-request loop. Each request receives its own ProvisioningResult.
		ProvisioningResult result = new ProvisioningResult();

		if (log.isDebugEnabled()) {
			log.debug("Provisioning started.");
		}

		Schema schema = null;
		Connection connection = null;

		// A null plan skips all work and ends in the GeneralException at the end of the method.
		if (plan != null) {
			try {

				if (log.isDebugEnabled()) {
					log.debug("Provisioning plan: ");
					log.debug(getLoggingPlan(plan).toXml());
				}

				schema = this.getSchema("account");
				// One connection serves every request of the plan and is closed in the finally
				// block. getObject, called after each success, opens its own.
				connection = getConnection(schema, null);
				this._currOpType = OracleHRMSExceptionOperationTypes.PROVISION;
				// With isProvision true, a configured proxy user missing from FND_USER throws, and
				// the whole plan fails before any request is handled.
				initializeProxyUser(connection, true);
				// The session context is set up only when a proxy user id is known. The two
				// lookups overwrite the static ids first, and on failure they only log, so the
				// earlier values are used.
				if(branoBexUserId != INVALID_USER_ID) {
					getResponsibilityIdFromKey(connection);
					getApplicationIdFromAppName(connection);
					JDBCUtil.initializeSession(connection, branoBexUserId,responsibilityID,applicationID);
				}

				// Handle each account and group request of the plan.
				List allRequests = plan.getAllRequests();
				if (Util.size(allRequests) > 0) {
					// Each request has its own try: a failure is stored on that request's result,
					// shouldRetry may mark it for retry, and the loop moves on to the next
					// request.
					for (ProvisioningPlan.AbstractRequest request : (List<ProvisioningPlan.AbstractRequest>) allRequests) {
						ProvisioningResult requestResult = new ProvisioningResult();
						try {
							if (request != null) {
								if (request.isAccountRequest()) {
									LoggerUtil.setObjectType("account");
								} else if (request.isGroupRequest()) {
									LoggerUtil.setObjectType("group");
								}
								// Chosen per request, so group requests get a group schema while
								// account requests keep the account schema.
								schema = schemaForRequest(request);
								handleObjectRequest(request, schema, connection);
							}
						} catch (Exception e) {
							if (log.isErrorEnabled()) {
								log.error("\nException occured in handling Object Request. ", e);
							}
							String strActualError = e.getMessage();
							requestResult.addError(strActualError);
							shouldRetry(e, null, requestResult);
							request.setResult(requestResult);
							continue;
						}
						// Success path: the request is committed and its current object is re-read
						// by native identity, which for a create is the new person id set in
						// handleObjectRequest.
						LoggerUtil.setNativeIdentity(request.getNativeIdentity());
						requestResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
						requestResult.setObject(getObject("account", request.getNativeIdentity(), null));
						// A modify without a proxy user still commits but carries a warning about
						// the proxy user.
						if(branoBexUserId == INVALID_USER_ID && request.getOp().equals(ProvisioningPlan.ObjectOperation.Modify)){
							requestResult.addWarning(new Message("con_oraclehrms_proxyuser_warn", new Object[0]).getLocalizedMessage());
						}
						request.setResult(requestResult);
					}
				}
				// The plan result is committed even when single requests failed; those failures
				// sit on the requests' own results.
				result.setStatus(ProvisioningResult.STATUS_COMMITTED);

			} catch (Exception exception) {
				if (log.isErrorEnabled()) {
					log.error("\nException occured in handling Object Request. ", exception);
				}
				result.addError(exception.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				// Reached only for failures outside the per-request loop, such as the connection,
				// the proxy user lookup or the session setup; the result is already marked failed.
				this._exceptionHandlerService.handleException(exception, null, this._currOpType);
			} finally {
				closeConnection(connection);
			}
			if (log.isDebugEnabled()) {
				log.debug("provision complete: ");
				log.debug(getLoggingPlan(plan).toXml());
			}
			return result;
		}

		throw new GeneralException("No plan found for requested operation");
	}
	
	/**
	 * Looks up application_id by short name. Any failure is only logged, so applicationID keeps
	 * its earlier value.
	 */
	private void getApplicationIdFromAppName(Connection con) {
		String respIdQuery = "select * from fnd_application_vl where application_short_name = ?";
		PreparedStatement respIdStatement = null;
		try {
			log.debug("Responsibility id query  " + respIdQuery.toString());
			respIdStatement = con.prepareCall(respIdQuery.toString());
			respIdStatement.setString(1, "ICX");
			respIdStatement.execute();
			ResultSet respIdResult = executeStatement(respIdStatement, true);
			if (respIdResult.next()) {
				String id = respIdResult.getString("application_id");
				applicationID = Integer.parseInt(id);
			}
		} catch (Exception e) {
			log.error("Exception at the time of get application id " + e.getMessage(), e);
		} finally {
			closeStatement(respIdStatement);
		}

	}
	
	/**
	 * Same pattern for the responsibility id; a failure leaves responsibilityID as it was.
	 */
	private void getResponsibilityIdFromKey(Connection connection) {
		String respIdQuery = "select * from fnd_responsibility_vl where responsibility_key = ?";
		PreparedStatement respIdStatement = null;
		try {
			log.debug("get responsibility id query  " + respIdQuery.toString());
			respIdStatement = connection.prepareCall(respIdQuery.toString());
			respIdStatement.setString(1, "PREFERENCES");
			respIdStatement.execute();
			ResultSet respIdResult = executeStatement(respIdStatement, true);
			if (respIdResult.next()) {
				String id = respIdResult.getString("Responsibility_ID");
				responsibilityID = Integer.parseInt(id);
			}
		} catch (Exception e) {
			log.error("Exception at the time of get responsibility id " + e.getMessage(), e);
		} finally {
			closeStatement(respIdStatement);
		}

	}

	/**
	 * Group requests use the schema named by the request's type and fall back to the group schema;
	 * all other requests use account.
	 */
	private Schema schemaForRequest(ProvisioningPlan.AbstractRequest request) throws SchemaNotDefinedException {
		Schema schema;
		if (request.isGroupRequest()) {
			schema = getSchema(request.getType(), false);
			if (schema == null) {
				schema = getSchema("group");
			}
		} else {
			schema = getSchema("account");
		}
		return schema;
	}

	/**
	 * The object type account gives ACCOUNT and any other non-empty type, such as group, gives
	 * ROLE. An empty type throws, and a null schema leaves _currObjType as it was.
	 */
	private void initObjectType(Schema schema) throws ConnectorException {
		if (schema != null) {
			String objectType = schema.getObjectType();
			if (Util.isNotNullOrEmpty(objectType)) {
				if (objectType.equals("account")) {
					this._currObjType = ObjectType.ACCOUNT;
				} else {
					this._currObjType = ObjectType.ROLE;
				}
			} else {
				throw new ConnectorException("ObjectType : " + objectType + " is not supported.");
			}
		}
	}

	/**
	 * Gets the object of the given type for the given native id, i.e. the
	 * person id. The object returned could be a user or a role, as decided by
	 * the object type given to this method. When the object is not found as an
	 * aggregated person, the proxy user data or the personal data is tried
	 * before giving up.
	 * 
	 * @param objectType
	 *            String representing the type of object being requested. i.e
	 *            "account"
	 * @param identity
	 *            String representing the id of the object on the system. i.e
	 *            the personId a user from Oracle HRMS
	 * @param options
	 *            Map of any options/filters that can be used for getting
	 *            account/group.
     *
     * @return the user of type ResourceObject associated with the specified
	 *         personId
	 * @exception ConnectorException
	 *                Used for any exceptional cases.
	 * @exception ObjectNotFoundException
	 *                Throws Exception when object not found.
     *
	 */
	@Override
	public ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
		LoggerUtil.setApplication((getApplication().getName()));
		LoggerUtil.setAppType((getApplication().getType()));
		LoggerUtil.setOperation((LoggerUtil.opGetObject));
		this._currOpType = OracleHRMSExceptionOperationTypes.GET;
		ResourceObject object = null;
		Connection connection = null;
		Schema schema = null;

		try {
			// Types other than account are accepted only with enhanced aggregation; a null or
			// empty type means account.
			if (Util.isNotNullOrEmpty(objectType)) {
				if (useEnhancedAggregation || objectType.equals("account")) {
				} else {
					throw new ConnectorException("ObjectType : " + objectType + " is not supported.");
				}
			} else {
				objectType = "account";
			}

			schema = this.getSchema(objectType);
			// Re-read on each call. It decides whether populateObject may fall back to personal
			// data when a person has no active assignment.
			this._aggregateMode = getBooleanAttribute("aggregateOnlyOrganisationData");
			connection = getConnection(schema, options);
			// With isProvision false, a failed proxy user lookup yields -2 instead of an
			// exception.
			initializeProxyUser(connection, false);
			List identityList = new ArrayList();
			identityList.add(identity);
			initObjectType(schema);
			// The single id is also passed as a one-element list so the enhanced query's IN list
			// gets one placeholder. nextList is null, so populateObject returns the first row it
			// builds.
			object = populateObject(schema, connection, identity, options, identityList, null, false);

		} catch (SQLException e) {

			throw new ConnectorException(e);
		} catch (GeneralException e) {

			throw new ConnectorException(e);
		} catch (ObjectNotFoundException objectnotfoundException) {
			//if enhancedAggregation is enable and proxyuser is present
			if(branoBexUserId != INVALID_USER_ID && useEnhancedAggregation) {
				// First fallback: the person is looked up among records created by the proxy user.
				object = aggregationQueryForProxyUser(schema, connection, identity, options);
			}
			//if object is not of proxyuser.
			if(object == null){
				//no need to check enhancedAggregation
				object = getPersonalData(schema,connection,identity,options);
				// Neither fallback found the person. This exception is thrown from inside a catch
				// clause, so it leaves getObject directly instead of reaching the generic catch
				// below.
				if(object == null){
					if (log.isErrorEnabled()) {
						log.error("ObjectNotFoundException in getObject method for identity "
								+ identity + " Exception : " + objectnotfoundException,objectnotfoundException);
					}
					throw new ObjectNotFoundException(
							"Person with person ID " + identity + " does not exist on Oracle HRMS server");

				}else {
					// Found only through personal data, meaning no active organization assignment,
					// so the object is flagged as disabled.
					object.put("IIQDisabled", true);
				}
			}
			if(object != null){
				// The fallback paths add the work phone here, because only the main path through
				// populateObject adds it itself.
				String workTelephone = getWorkTelephoneAttribute(connection, identity);
				if(Util.isNotNullOrEmpty(workTelephone)){
					object.put("WORK_TELEPHONE", workTelephone);
				}
			}
		} catch (Exception exception) {
			// populateObject wraps other failures in RuntimeException, which lands here. With
			// enhanced aggregation the handler decides, and if it returns normally getObject
			// returns null.
			if(!useEnhancedAggregation)  {
				throw new ConnectorException(exception);
			}else  {
				_exceptionHandlerService.handleException(exception, null, _currOpType);
			}
		} finally {
			closeConnection(connection);
			connection = null;
		}
		return object;
	}
	
	
	/**
	 * Two attempts, both limited to rows created by the proxy user and valid today. The first
	 * joins the job tables. The second drops them and adds supervisor and position ids, so it
	 * still finds people whose assignment has no job. Rows are ordered newest end date first, and
	 * only the first row is built.
	 */
	private ResourceObject aggregationQueryForProxyUser(Schema schema,Connection con, String id,Map<String, Object> options) throws ObjectNotFoundException{
		
		ResultSet organisationStatusResults = null;
		ResultSet branobexUserResults = null;
		ResourceObject ro = null;
		PreparedStatement preStatement=null;
		PreparedStatement preStatementForCreatedByBranobex=null;
		try{
				//Query for normal search
			StringBuilder queryForJob = new StringBuilder(); 
		    queryForJob.append("SELECT DISTINCT a1.employee_number, a1.full_name,a1.person_id, ");
		    queryForJob.append("a1.first_name, a1.last_name,a1.middle_names,TO_CHAR(a1.effective_start_date, 'YYYYMMDD') AS start_date, ");
		    queryForJob.append("TO_CHAR(a1.effective_end_date, 'YYYYMMDD') AS end_date, ");
		    queryForJob.append("TO_CHAR(a2.effective_start_date, 'YYYYMMDD') AS assignment_start_date, ");
		    queryForJob.append("TO_CHAR(a2.effective_end_date, 'YYYYMMDD') AS assignment_end_date, ");
		    queryForJob.append("a1.sex AS gender,a1.email_address AS email_address, ");
		    queryForJob.append("a1.marital_status,TO_CHAR(a1.date_of_birth, 'YYYYMMDD') AS date_of_birth, ");
		    queryForJob.append("a5.name  AS organization,a6.user_person_type   AS person_type, ");
		    queryForJob.append("a7.displayed_name AS business_group,a8.name AS job, ");
		    queryForJob.append("a9.user_status AS assignment_status, ");
		    queryForJob.append("a1.created_by    AS created_by FROM per_all_people_f  a1, ");
		    queryForJob.append("per_all_assignments_f  a2, ");
		    queryForJob.append("hr_all_organization_units  a5, ");
		    queryForJob.append("per_person_types  a6, per_job_groups  a7,per_jobs  a8, ");
		    queryForJob.append("per_assignment_status_types   a9, ");
		    queryForJob.append("per_person_type_usages_f  a10 ");
		    // The inner join on job_id drops assignments without a job, which is why the second
		    // query exists.
		    queryForJob.append("WHERE a1.person_id = ? AND a2.assignment_number IS NOT NULL ");
		    queryForJob.append("AND a1.effective_start_date <=sysdate and a1.effective_end_date >=sysdate ");
		    queryForJob.append("AND a2.effective_start_date <= SYSDATE ");
		    queryForJob.append("AND a2.effective_end_date >= SYSDATE ");
		    queryForJob.append("AND a1.person_id = a2.person_id AND a1.person_id = a10.person_id ");
		    queryForJob.append("AND a6.person_type_id = a10.person_type_id ");
		    queryForJob.append("AND a6.default_flag = 'Y' AND a10.effective_start_date <= SYSDATE ");
		    queryForJob.append("AND a10.effective_end_date >= SYSDATE ");
		    queryForJob.append("AND a2.organization_id = a5.organization_id AND a2.business_group_id = a7.business_group_id ");
		    queryForJob.append("AND a2.job_id = a8.job_id  AND a2.assignment_status_type_id = a9.assignment_status_type_id ");
		    queryForJob.append(" AND a1.created_by = ?  ORDER BY end_date DESC,assignment_start_date DESC");
		    
		    
		    String sql = queryForJob.toString();
		    if(log.isDebugEnabled())
		    log.debug("Query for fetching users created Branobex proxy user is "+sql);
		 	preStatement=con.prepareStatement(sql);
		 	// Placeholder 1 is the person id and placeholder 2 is the proxy user id it was created
		 	// by.
		 	preStatement.setString(1,id);
		 	// The created_by parameter is bound only when branoBexUserId is not -2.
		 	if(branoBexUserId != INVALID_USER_ID)
		 		preStatement.setInt(2,branoBexUserId);
		 	
			organisationStatusResults=preStatement.executeQuery();
			if(organisationStatusResults.next()){
				ro=this.buildObject(con,schema,organisationStatusResults,options,false);
			}else{
				// fall back to a query without the job tables
				StringBuilder query = new StringBuilder();
				
				query.append("SELECT DISTINCT a1.employee_number, a1.full_name, a1.person_id, a1.first_name,");
				query.append(" a1.last_name,a1.middle_names,TO_CHAR(a1.effective_start_date, 'YYYYMMDD') AS start_date,");
				query.append(" TO_CHAR(a1.effective_end_date, 'YYYYMMDD') AS end_date,");
				query.append(" TO_CHAR(a2.effective_start_date, 'YYYYMMDD') AS assignment_start_date,");
				query.append(" TO_CHAR(a2.effective_end_date, 'YYYYMMDD') AS assignment_end_date,");
				query.append(" a1.sex  AS gender,a1.email_address AS email_address,a1.marital_status,");
				query.append(" TO_CHAR(a1.date_of_birth, 'YYYYMMDD') AS date_of_birth,a2.supervisor_id,");
				query.append(" a2.position_id,a5.name  AS organization,a6.user_person_type  AS person_type,");
				query.append(" a7.displayed_name AS business_group,a9.user_status AS assignment_status,");
				query.append(" a1.created_by  AS created_by FROM per_all_people_f  a1,per_all_assignments_f a2,");
				query.append(" hr_all_organization_units  a5,per_person_types  a6,per_job_groups a7,");
				query.append(" per_assignment_status_types   a9,per_person_type_usages_f  a10");
				query.append(" WHERE a1.person_id = ?");
				query.append(" AND a1.effective_start_date <=sysdate and a1.effective_end_date >=sysdate ");
				query.append(" AND  a2.assignment_number IS NOT NULL AND a2.effective_start_date <= SYSDATE");
				query.append(" AND a2.effective_end_date >= SYSDATE AND a1.person_id = a2.person_id");
				query.append(" AND a1.person_id = a10.person_id  AND a6.person_type_id = a10.person_type_id");
				query.append(" AND a6.default_flag = 'Y' AND a10.effective_start_date <= SYSDATE");
				query.append(" AND a10.effective_end_date >= SYSDATE ");
				query.append(" AND a2.organization_id = a5.organization_id AND a2.business_group_id = a7.business_group_id");
				query.append(" AND a2.assignment_status_type_id = a9.assignment_status_type_id");
				query.append(" AND a1.created_by = ?  ORDER BY end_date DESC, assignment_start_date DESC");
				
				String sqlForCreatedByBranobex = query.toString();
				if(log.isDebugEnabled())
			    log.debug("Query for fetching users created Branobex proxy user is "+sqlForCreatedByBranobex);	
			    
				preStatementForCreatedByBranobex=con.prepareStatement(sqlForCreatedByBranobex);
 			 	preStatementForCreatedByBranobex.setString(1,id);
 			 	if(branoBexUserId != INVALID_USER_ID)
 			 		preStatementForCreatedByBranobex.setInt(2,branoBexUserId);
 			 	
				branobexUserResults=preStatementForCreatedByBranobex.executeQuery();
				if(branobexUserResults.next()){
					ro=this.buildObject(con,schema,branobexUserResults,options,false);			
			    }
			}
			// Every person returned here is tied to the virtual proxy group through ROLE_NAME.
			if(ro != null)
			ro.setAttribute("ROLE_NAME", "BranoBex_Proxy_Virtual");
			
		}		
		catch(ObjectNotFoundException exception){
			if ( log.isWarnEnabled() )
				log.warn("ObjectNotFoundException in aggregationQueryForProxyUser method for identity " + id + " Exception : "+ exception,exception);
			throw exception;
		}
		catch(Exception e){
			if ( log.isWarnEnabled() )
				log.warn("ObjectNotFoundException in aggregationQueryForProxyUser method for identity " + id + " Exception : "+ e,e);

			// Failures other than not-found become RuntimeException; the iterator's
			// checkCreatedByBranobexUser rethrows them.
			throw new RuntimeException(e);
		}
		finally{
			JDBCUtil.closeStatement(preStatement);
			JDBCUtil.closeStatement(preStatementForCreatedByBranobex);
			JDBCUtil.closeResult(organisationStatusResults);
			JDBCUtil.closeResult(branobexUserResults);
		}
		return ro;
	}
	@Override
	public JDBCObjectIterator iterateObjects(
			String objectType, Filter filter, Map<String, Object> options)
			throws ConnectorException {
		// Sets _currObjType on the connector, which the iterator's hasNext reads later.
		Schema schema = getSchema(objectType);
		initObjectType(schema);
		JDBCObjectIterator iterator = null;
		Connection connection  = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		List schema_attr = new ArrayList();

		_aggregateMode = getBooleanAttribute("aggregateOnlyOrganisationData");
		_currOpType = OracleHRMSExceptionOperationTypes.ITERATE; 
		
		try
		{
			// Driver and URL from the application attributes jdbcDriverClass and dbURL take
			// precedence over the schema config; user and password always come from the schema.
			String driverClass =
				getStringAttribute("jdbcDriverClass");
			if (driverClass == null)
				driverClass = (String)getRequiredSchemaConfig(schema, "driverClass");
			
			String url = getStringAttribute("dbURL");
			if (url == null)
				url = (String)getRequiredSchemaConfig(schema, "url");
			
			String user = (String)getRequiredSchemaConfig(schema, "user");
			
			String password = getEncryptedSchemaConfig(schema, "password");
			
			Class.forName(driverClass);
			schema_attr = schema.getAttributes();
			if(schema_attr.isEmpty())
				throw new ConnectorException("Schema attributes cannot be zero");
			
			
			// The connection is opened directly through DriverManager. The OracleConnection cast
			// below succeeds only with the Oracle driver; any other connection throws
			// ClassCastException, which the generic catch hands to the handler.
			connection = DriverManager.getConnection(url, user, password);
			
	
			OracleConnection ocon = (OracleConnection)connection;
			// The iterator prepares the same per-person queries over and over, so implicit caching
			// keeps up to 10 prepared statements for reuse.
			ocon.setImplicitCachingEnabled(true);
			ocon.setStatementCacheSize(10);

			
			// initialize the proxy user to be queried for when aggregating data.
			// Pass false indicating its not provisioning
			initializeProxyUser(connection,false);
			
			// build the query and prepare the statement
			String sql = iterateObjectsSQL();
			if ( log.isDebugEnabled() )  
				log.debug("query is  " + sql);
			statement = getStatement(connection, sql);
			
			// Only the enhanced SQL has a placeholder, the creator's user id; the plain SQL has
			// none.
			if(useEnhancedAggregation)
				statement.setInt(1, branoBexUserId);
			
			// The iterator reads this whole result set into memory in its constructor and closes
			// it; the connection stays open for the per-person queries.
			results = executeStatement(statement, true);
			// the iterator takes over the connection, statement and result set
			iterator = new OracleAppsHRMSObjectIterator(schema, statement, results, connection, options);
			
			
		}catch (SQLException e) {
			// On failure the connection is closed and the handler is called. If the handler
			// returns normally, null is returned instead of an iterator.
			closeConnection(connection);
			_exceptionHandlerService.handleException(e, null, _currOpType);
			
		}catch (Exception e) {
			closeConnection(connection);
			_exceptionHandlerService.handleException(e, null, _currOpType);
		}
		return iterator;
	}
	
	
	/**
	 * Returns the person's W1 phone number or null. There is no date filter and no ORDER BY, so
	 * when several dated rows exist, the one returned is up to the database.
	 */
	private String getWorkTelephoneAttribute(Connection connection, String personId) throws ConnectorException{
		String phone = null;
		PreparedStatement getPhoneStatement = null;
		ResultSet getPhoneResults = null;
		try{
			// fetch the telephone of type 'W1' (Work telephone)
			StringBuilder getPhoneQuery = new StringBuilder();
			getPhoneQuery.append("SELECT PHONE_NUMBER FROM PER_PHONES WHERE PARENT_ID=? AND PARENT_TABLE = 'PER_ALL_PEOPLE_F' AND PHONE_TYPE= ?");	
			getPhoneStatement =  connection.prepareStatement(getPhoneQuery.toString());
			getPhoneStatement.setString(1, personId);
			getPhoneStatement.setString(2, "W1");
			getPhoneResults = getPhoneStatement.executeQuery();
			if(getPhoneResults.next())
				phone = getPhoneResults.getString("PHONE_NUMBER");
		}
		catch (SQLException sqle) {
			throw new ConnectorException(sqle);

		}
		catch (Exception e) {
			throw new ConnectorException(e);
		}
		finally{
			JDBCUtil.closeStatement(getPhoneStatement);
			JDBCUtil.closeResult(getPhoneResults);
		}
		return phone;
		
	}
	
	
	/**
	 * Enhanced mode lists only people created by the proxy user who are current employees with an
	 * employee number or current contingent workers with an NPW number. Plain mode lists everyone
	 * with a row valid today.
	 */
	private String iterateObjectsSQL() {
		
		StringBuilder sql = new StringBuilder();
		if(useEnhancedAggregation){
			sql.append("SELECT DISTINCT PERSON_ID FROM PER_ALL_PEOPLE_F where effective_start_date <= sysdate");
			sql.append(" and effective_end_date >= sysdate and created_by = ? and ((current_employee_flag ='Y' and employee_number is not null)");
			sql.append(" or (current_npw_flag ='Y' AND NPW_number is not null))");
		}
		else{
			sql.append("SELECT DISTINCT PERSON_ID FROM PER_ALL_PEOPLE_F where effective_start_date <= sysdate and effective_end_date >= sysdate");
		}
		return sql.toString();
	}
	
	/**
	 * The same employee and contractor filter without the creator condition. The iterator runs it
	 * as its second pass; it is called only in enhanced mode, since otherwise it returns an empty
	 * string.
	 */
	private String iterateObjectsSQLForAllValidEmpAndContractors() {
		StringBuilder sql = new StringBuilder();
		if(useEnhancedAggregation){
			sql.append("SELECT DISTINCT PERSON_ID FROM PER_ALL_PEOPLE_F where effective_start_date <= sysdate");
			sql.append(" and effective_end_date >= sysdate and ((current_employee_flag ='Y' and employee_number is not null)");
			sql.append(" or (current_npw_flag ='Y' AND NPW_number is not null))");
		}
		return sql.toString();
	}

	/**
	 * buildMap turns the row into a map, the date fields are reformatted in place, and
	 * defaultTransformObject makes the object. Returns null when buildMap yields null.
	 */
	private ResourceObject buildObject(Connection connection, Schema schema,
			ResultSet result, Map<String, Object> options, boolean isSingle)
			throws SQLException, ConnectorException ,GeneralException{
		ResourceObject object = null;
		Map _ruleState = null;
		
		boolean isPrimaryAssignmentOnly = false;
		Map map_schema = buildMap(result, schema,_ruleState,connection);
		if (map_schema != null) {
			
			this.getMapWithFormatedDates(map_schema);
			if ( log.isDebugEnabled() ) { 
				log.debug("Map is  " + map_schema);	
			}			
			object = defaultTransformObject(schema, map_schema,
					isPrimaryAssignmentOnly);
			
		}		
		return object;
	}
	
    // reformats the start, end and birth dates through checkDateFormat
	public void getMapWithFormatedDates(Map<String, Object> map_schema)
	{
		// Each of START_DATE, END_DATE and DATE_OF_BIRTH that is present and non-empty goes from
		// yyyyMMdd to dd-MMM-yyyy; absent or empty values are left alone.
		String tempDate = null;
		try
		{
	    tempDate = (String)map_schema.get("START_DATE");
	    if (tempDate != null && tempDate.length() > 0) 
	    {
	    	tempDate = checkDateFormat(tempDate,false);
	    	map_schema.put("START_DATE", tempDate);	        
	    }
	    tempDate =  (String)map_schema.get("END_DATE");
	    if (tempDate != null && tempDate.length() > 0) 
	    {
	    	tempDate = checkDateFormat(tempDate,false);
	    	map_schema.put("END_DATE", tempDate);	        
	    }
	    tempDate =  (String)map_schema.get("DATE_OF_BIRTH");
	    if (tempDate != null && tempDate.length() > 0) 
	    {
	    	tempDate = checkDateFormat(tempDate,false);
	    	map_schema.put("DATE_OF_BIRTH", tempDate);	        
	    }
		}catch (Exception e) {
			// A date that does not parse surfaces as RuntimeException, which populateObject and
			// the other read paths wrap once more.
			throw new RuntimeException(e);
		} 
	}

	/**
	 * Reads people for the current object type. In plain mode it loads one person and fills the
	 * returned object. In enhanced mode it loads a list of ids at once and, when nextList is
	 * given, appends each new identity to it; the return value is then the last object built.
	 * isPersonIdsExists tells it that more batches follow, so an empty batch is not an error.
	 */
	public ResourceObject populateObject (Schema schema, Connection con, String personId , Map<String, Object> options,List<String> personIds,List<ResourceObject> nextList, boolean isPersonIdsExists) throws Exception, ObjectNotFoundException {
       
		ResourceObject ro = null;
        ResultSet organisationStatusResults = null;
        PreparedStatement preStatement = null;

		try {
			
			// check type - if account...
			if ( _currObjType == ObjectType.ACCOUNT ) {
				StringBuilder query = new StringBuilder();

				// single person query, or one query for a batch of person ids
				if (!useEnhancedAggregation) {
					// Plain query: one person, translated name tables, and inner joins on
					// supervisor, position, person type and job. A person missing any of these
					// gets no row and falls to the personal-data branch below.
					query.append("select distinct A1.employee_number,A1.full_name,A1.person_id,A1.first_name,A1.last_name,A1.middle_names,");
					query.append("to_char(A1.effective_start_date,'YYYYMMDD') AS START_DATE,to_char(A1.effective_end_date,'YYYYMMDD') AS END_DATE,");
					query.append("to_char(A2.effective_start_date,'YYYYMMDD') AS ASSIGNMENT_START_DATE,to_char(A2.effective_end_date,'YYYYMMDD') AS ASSIGNMENT_END_DATE,");
					query.append("A1.SEX AS GENDER, A1.email_address AS EMAIL_ADDRESS,");
					query.append("A1.marital_status,to_char(A1.date_of_birth,'YYYYMMDD') AS date_of_birth,A2.supervisor_id ,A3.full_name as supervisor,");
					query.append("A4.name as POSITION,A5.name as ORGANIZATION,A6.user_person_type AS PERSON_TYPE,");
					query.append("A7.displayed_name AS Business_group,A8.name AS JOB,A9.USER_STATUS AS ASSIGNMENT_STATUS ");
					query.append("from ");
					query.append("per_all_people_f A1,per_all_assignments_f A2,per_all_people_f A3,");
					query.append("apps.HR_ALL_POSITIONS_F_TL A4,apps.HR_ALL_ORGANIZATION_UNITS_TL A5,");
					query.append("PER_PERSON_TYPES_TL A6,PER_JOB_GROUPS A7,PER_JOBS A8,PER_ASSIGNMENT_STATUS_TYPES_TL A9 ");
					query.append("where ");
					query.append("A1.PERSON_ID =? and A2.assignment_number is not null and ");
					query.append("A1.effective_start_date <=sysdate and A1.effective_end_date >=sysdate and ");
					query.append("A2.effective_start_date <=sysdate and A2.effective_end_date >=sysdate and ");
					query.append(" A2.supervisor_id=A3.person_id and A1.person_id=A2.person_id and");
					query.append(" A2.POSITION_ID=A4.POSITION_ID and A1.person_type_id=A6.person_type_id and");
					query.append(" A2.organization_id=A5.organization_id and A2.business_group_id=A7.business_group_id and");
					query.append(" A2.JOB_ID=A8.JOB_ID and A2.ASSIGNMENT_STATUS_TYPE_ID=A9.ASSIGNMENT_STATUS_TYPE_ID ORDER by END_DATE desc,ASSIGNMENT_START_DATE desc");
				} else {
					// Enhanced query: an IN list of ids, base tables, a supervisor row that must
					// also be valid today, the default person type usage valid today, and only EMP
					// or CWK system person types. Ordering puts each person's newest rows first.
					query.append("select distinct A1.employee_number,A1.full_name,A1.person_id as PERSON_ID,A1.first_name,A1.last_name,A1.middle_names,");
					query.append("to_char(A1.effective_start_date,'YYYYMMDD') AS START_DATE,to_char(A1.effective_end_date,'YYYYMMDD') AS END_DATE,");
					query.append("to_char(A2.effective_start_date,'YYYYMMDD') AS ASSIGNMENT_START_DATE,to_char(A2.effective_end_date,'YYYYMMDD') AS ASSIGNMENT_END_DATE,");
					query.append("A1.SEX AS GENDER, A1.email_address AS EMAIL_ADDRESS,");
					query.append("A1.marital_status,to_char(A1.date_of_birth,'YYYYMMDD') AS date_of_birth,A2.supervisor_id ,A3.full_name as supervisor,");
					query.append("A4.name as POSITION,A5.name as ORGANIZATION,A6.user_person_type AS PERSON_TYPE,");
					query.append("A7.displayed_name AS Business_group,A8.name AS JOB,A9.USER_STATUS AS ASSIGNMENT_STATUS,A1.created_by AS created_by ");
					query.append("from ");
					query.append("per_all_people_f A1,per_all_assignments_f A2,per_all_people_f A3,");
					query.append("HR_ALL_POSITIONS_F A4,HR_ALL_ORGANIZATION_UNITS A5,");
					query.append("PER_PERSON_TYPES A6,PER_JOB_GROUPS A7,PER_JOBS A8,PER_ASSIGNMENT_STATUS_TYPES A9, ");
					query.append("PER_PERSON_TYPE_USAGES_F A10 ");
					query.append("where ");
					query.append("A1.PERSON_ID  in (");
					// One placeholder per id; three ids give ?,?,? and the bind loop below fills
					// them in list order.
					query.append(getPlaceHolder(personIds != null ? personIds.size() : 0));
					query.append(" ) ");
					query.append(" and A2.assignment_number is not null and  ");
					query.append("A1.effective_start_date <=sysdate and A1.effective_end_date >=sysdate and ");
					query.append("A2.effective_start_date <=sysdate and A2.effective_end_date >=sysdate and ");
					query.append("A3.effective_start_date <=sysdate and A3.effective_end_date >=sysdate and ");
					query.append("A2.supervisor_id=A3.person_id and A1.person_id=A2.person_id and ");
					query.append("A1.person_id=A10.person_id and A6.person_type_id=A10.person_type_id and A6.default_flag='Y' and ");
					query.append("A10.effective_start_date <=sysdate and A10.effective_end_date >=sysdate and ");
					query.append(" A2.POSITION_ID=A4.POSITION_ID and");
					query.append(" A2.organization_id=A5.organization_id and A2.business_group_id=A7.business_group_id and");
					query.append(" A2.JOB_ID=A8.JOB_ID and A2.ASSIGNMENT_STATUS_TYPE_ID=A9.ASSIGNMENT_STATUS_TYPE_ID and A6.SYSTEM_PERSON_TYPE in ('EMP','CWK') ORDER by END_DATE desc,ASSIGNMENT_START_DATE desc, BUSINESS_GROUP desc");
				}

				String sql = query.toString();
				if ( log.isDebugEnabled() ) log.debug("Query for Organisational data is " + sql);

				preStatement = con.prepareStatement(sql);
				if (!useEnhancedAggregation) {
					preStatement.setString(1, personId);
				} else {
					int counter = 0;
					if (personIds != null && personIds.size() > 0) {
						while (counter < personIds.size()) {
							preStatement.setString(counter + 1, personIds.get(counter).toString());
							counter++;
						}
					}
				}
				organisationStatusResults = preStatement.executeQuery();
				// isBeforeFirst is true only when the result set has at least one row, so the
				// branches below tell found from not found without moving the cursor.
				if (organisationStatusResults.isBeforeFirst()) {
					if (useEnhancedAggregation) {
						// A person can have several rows, for example several assignments. The
						// shared duplicate map lets only the first row per identity into nextList.
						// The map is filled across calls and is never cleared in this code, so a
						// person already handed out by this instance is skipped later.
						while (organisationStatusResults.next()) {
							ro = buildObject(con, schema, organisationStatusResults, options,false);
							String identity = ro.getIdentity();
							LoggerUtil.setNativeIdentity(identity);
							if (log.isDebugEnabled())
								log.debug(" useEnhancedAggregation is true Person id :" + identity);
							// Add each identity to the aggregator's list only once
							if (nextList != null && !mapOfIdentityToSkipDuplicate.containsKey(identity)) {
								// The object is queued by reference, so the work phone set below
								// still shows on the queued object.
								nextList.add(ro);
								mapOfIdentityToSkipDuplicate.put(identity, identity);
							}

							String workTelephone = getWorkTelephoneAttribute(con, organisationStatusResults.getString("PERSON_ID"));
							if (Util.isNotNullOrEmpty(workTelephone)) {
								if (log.isDebugEnabled())
									log.debug("Phone number :- " + workTelephone + " of person:- " + identity);
								ro.put("WORK_TELEPHONE", workTelephone);
							}
							// Without a list only the first row is returned
							if (nextList == null) {
								// Without a list, as in getObject, only the first, newest row is
								// built.
								break;
							}
						}
					} else if (organisationStatusResults.next()) {
						ro = buildObject(con, schema, organisationStatusResults, options,false);
						LoggerUtil.setNativeIdentity(personId);
						String workTelephone = getWorkTelephoneAttribute(con, personId);
						if (Util.isNotNullOrEmpty(workTelephone)) {
							if (log.isDebugEnabled())
								log.debug("Phone number :- " + workTelephone + " of person:- " + personId);
							ro.put("WORK_TELEPHONE", workTelephone);
						}

					}
				} else {
					// No assignment row: outside aggregate mode the person's plain data is tried,
					// and a person with no row at all is reported not found.
					if (!_aggregateMode) {
						if (ro == null) {
							ro = getPersonalData(schema, con, personId, options);
						}
						String workTelephone = getWorkTelephoneAttribute(con, personId);
						if (Util.isNotNullOrEmpty(workTelephone))
							ro.put("WORK_TELEPHONE", workTelephone);
						if (ro == null) {
							if (log.isWarnEnabled()) {
								log.warn("Person with person ID " + personId
									+ " does not exist on Oracle HRMS server.");
							}
							throw new ObjectNotFoundException("Person with person ID "
									+ personId
									+ " does not exist on Oracle HRMS server");
						}
	
					} else if (!isPersonIdsExists) {
						// In aggregate mode a single id, or a last batch with no match, is
						// reported as having no active organization assignment.
						if (log.isWarnEnabled()) {
							log.warn("Person with person ID " + personIds
									+ " does not have active Organization assignment.");
						}
						throw new ObjectNotFoundException("Person with person ID "
								+ personIds
								+ " does not have active Organization assignment.");
					}
	
				}
				// When more batches follow, a null result is allowed so the iterator can move on
				// instead of failing.
				if (ro == null && !isPersonIdsExists) {
					throw new ObjectNotFoundException("Person with person ID "
							+ personId + " does not exist on Oracle HRMS server");
				}
			} else if ( _currObjType == ObjectType.ROLE ) {
				// For ROLE no query runs; the single virtual group is returned.
				ro = groupAggregation();
			}

		} catch (ObjectNotFoundException excep) {
			throw excep;
		} catch (Exception exception) {
			// Not-found passes through unchanged; everything else is wrapped in RuntimeException,
			// which callers test for separately.
			throw new RuntimeException(exception);
		} finally {
			JDBCUtil.closeStatement(preStatement);
			JDBCUtil.closeResult(organisationStatusResults);
		}
		return ro;
	}

   /**
    * Builds a comma-separated list of count bind placeholders.
    */
    private String getPlaceHolder(int count) {
    	// Counts down and leaves the comma off when the count reaches 1. A count of 3 gives ?,?,?
    	// and a count of 0 gives an empty string.
    	StringBuffer queryHolder = new StringBuffer();

    	while (count > 0) {
    		queryHolder.append(count == 1 ? "?" : "?,");
    		count--;
    	}

    	return queryHolder.toString();
    }
    
	/**
	 * This method gets the user ID of the proxy user from Oracle Applications Database;
	 * returns -2 when it cannot be read and isProvision is false.
	 * @throws ConnectorException
	 */
	private int getUserIdForProxyUser(Connection connection ,String query,
			String loggedInUserName, boolean isProvision) throws ConnectorException {

		PreparedStatement statement = null;
		ResultSet resultset = null;
		int loggedInUserId = INVALID_USER_ID;
		try {
			statement = getStatement(connection,query.toString());
			// The configured name is matched upper-cased, so a proxy user configured in lower or
			// mixed case still finds its row.
			statement.setString(1, loggedInUserName.toUpperCase());
			resultset = executeStatement(statement, true);
			if(log.isDebugEnabled())
				log.debug("Query to extract USERID is " + query.toString());

			// No row throws a plain Exception with the localized does-not-exist message. The catch
			// below handles it like any SQL failure.
			if (resultset.next()) {
				loggedInUserId = resultset.getInt("user_id");
			} else
				throw new Exception(new Message(Message.Type.Info,
						"con_oraclehrms_proxyuser_doesnot_exist",
						loggedInUserName, null).getLocalizedMessage());
		} catch (Exception exception) {
			// A missing table or view usually means the connection user lacks grants on FND_USER,
			// so that case gets its own warning.
			if(exception.getMessage().contains("ORA-00942"))
				log.warn("Exception in getUserIdForProxyUser method :: Service account should have grant permissions on FND_USER table.");
			else
				log.warn("Exception in getUserIdForProxyUser method ", exception);
			// Only provisioning turns a failed lookup into an error; every other caller gets -2
			// back.
			if(isProvision)
				throw new ConnectorException(exception);
		} finally {
			closeStatement(statement);
			closeResult(resultset);
		}

		return loggedInUserId;

	}

	/**
	 * This is a function to initialize the proxy user.
	 * @throws ConnectorException
	 */
	private void initializeProxyUser(Connection connection ,boolean isProvision)
	throws ConnectorException {

		// Get the EBS user name to find the user ID for it
		String configSptEBSUser=getStringAttribute("sptProxyHRMSEBSUser");

		// When no proxy user is configured, branoBexUserId is left unchanged, which is 0 unless
		// it was set earlier.
		if(!Util.isNullOrEmpty(configSptEBSUser))
			branoBexUserId = getUserIdForProxyUser(connection,"SELECT USER_ID FROM FND_USER WHERE USER_NAME = ?",
					configSptEBSUser, isProvision);
	}

	/**
	 * Reads only the people table, so it finds people without any assignment. Rows are ordered
	 * newest end date first and only the first is built; null when the person has no row.
	 */
	public ResourceObject getPersonalData(Schema schema, Connection con, String personId , Map<String, Object> options) {
		ResultSet personalDataResults = null;
		ResourceObject ro = null;
		PreparedStatement prePersonalStatement = null;
		try {
			StringBuilder queryPersonalData = new StringBuilder();
			queryPersonalData.append("select distinct person_id,employee_number ,");
			queryPersonalData.append("full_name,person_id,first_name,last_name,middle_names,to_char(effective_start_date,'YYYYMMDD') AS START_DATE,");
			queryPersonalData.append("to_char(effective_end_date,'YYYYMMDD') AS END_DATE,SEX AS GENDER,");
			queryPersonalData.append("email_address AS EMAIL_ADDRESS,marital_status,to_char(date_of_birth,'YYYYMMDD') AS date_of_birth ");
			queryPersonalData.append("from ");
			queryPersonalData.append("per_all_people_f ");
			queryPersonalData.append("where ");
			queryPersonalData.append("person_id =? ORDER by END_DATE desc");
			String personalEmpQuery = queryPersonalData.toString();

			if(log.isDebugEnabled())
				log.debug("Query for Personal data is " + personalEmpQuery);

			prePersonalStatement = con.prepareStatement(personalEmpQuery);
			prePersonalStatement.setString(1, personId);
			personalDataResults = prePersonalStatement.executeQuery();

			if (personalDataResults.next()) {
				ro = buildObject(con,schema, personalDataResults, options,false);
			}
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		} finally {
			JDBCUtil.closeResult(personalDataResults);
			JDBCUtil.closeStatement(prePersonalStatement);
		}
		return ro;
	}

	
	/**
	 * Builds the one group the connector reports, with the proxy role name as both identity and
	 * ROLE_NAME, without touching the database.
	 */
	public ResourceObject groupAggregation() throws SQLException {
		ResourceObject ro = new ResourceObject();
		ro.setAttribute("ROLE_NAME", "BranoBex_Proxy_Virtual");
		ro.setIdentity("BranoBex_Proxy_Virtual");
		ro.setObjectType("group");
		return ro;
	}

	/*
	 * Holds the state used during JDBC aggregation
	 */
	protected class OracleAppsHRMSObjectIterator extends JDBCObjectIterator {
		/**
		 * Options passed to populateObject and the proxy-user query for each person.
		 */
		Map<String, Object> _ops;
		/**
		 * Current object in plain mode. hasNext sets it and next returns it.
		 */
		protected ResourceObject _next;
		protected ResultSet _result;
		protected Schema _schema;
		protected Connection _connection;
		protected PreparedStatement _statement;
		/**
		 * Ids still to fetch, consumed from the front; it is filled again when enhanced mode
		 * switches to its second pass.
		 */
		private List<String> _personIDs;
		/**
		 * Queue of ready objects in enhanced mode and for the virtual group; next removes from the
		 * front.
		 */
		protected List<ResourceObject> _nextList;

        public OracleAppsHRMSObjectIterator(Schema schema, PreparedStatement statement, ResultSet result,
                Connection con, Map<String, Object> options) throws SQLException
        {
            super(schema, statement, result, con);
            this._ops = options;
            this._connection = con;
            this._result = result;
            this._statement = statement;
            this._schema = schema;
            this._nextList = new ArrayList<ResourceObject>();
            // Reads all ids at once, so the first SELECT's cursor is closed before any per-person
            // query runs on the same connection.
            this.init();
        }

        public void init() throws SQLException
        {

            
            _personIDs = new ArrayList<String>();

            while (_result.next())
            {
                String individualResult = _result.getString("PERSON_ID");

                _personIDs.add(individualResult);

            }

            // The fields still point at the closed statement and result set until the second pass
            // replaces them; close calls closeOpenCursors again, which a closed JDBC object
            // ignores.
            closeOpenCursors();
        }

        /**
         * Keeps fetching until an object is ready or the ids run out. In plain mode, each call
         * consumes an id and replaces _next, so callers must call next after every true result or
         * objects are skipped. Enhanced mode has two passes: first, proxy-created people one id at
         * a time; then, through isValidUserAggCalled, all valid employees and contractors in
         * batches. isValidUserAggCalled and isgroupAggCalled belong to the connector and are never
         * reset here, so a second iteration on the same instance skips the first pass and the
         * group.
         */
        public boolean hasNext()
        {
            boolean status = true;
            boolean isPersonIdsExists = false;
            LoggerUtil.unsetNativeIdentity();
            try
            {
                if (_currObjType == ObjectType.ACCOUNT) {
                    boolean gotData = false;
                    while (!gotData) {
                        if (useEnhancedAggregation) {
                            // First pass: one proxy-created person per id. The duplicate map then
                            // stops the second pass from returning that person again.
                            if (!isValidUserAggCalled && !_personIDs.isEmpty()) {
                                String id = _personIDs.remove(0);
                                LoggerUtil.setNativeIdentity(id);
                                gotData = checkCreatedByBranobexUser(id);
                            }
                            else if (isValidUserAggCalled && !_personIDs.isEmpty()) {
                                if (_nextList.isEmpty()) {
                                    // Second pass: the next batch of up to hrmsAggreQueryBatchSize
                                    // ids is queried only when the queue is empty. For example,
                                    // 120 ids with a batch size of 50 run three queries of 50, 50
                                    // and 20.
                                    List ids = getBatchPersonId(hrmsAggreQueryBatchSize);
                                    // Checked after the batch is taken, so it is true only when
                                    // more ids remain, which lets populateObject return empty for
                                    // this batch without throwing.
                                    if (!_personIDs.isEmpty()) {
                                        isPersonIdsExists = true;
                                    }
                                    gotData = checkResourceObjectStatusForIds(ids, isPersonIdsExists);
                                } else {
                                    status = true;
                                    break;
                                }
                            } else if (isValidUserAggCalled && _personIDs.isEmpty()) {
                                if (!_nextList.isEmpty()) {
                                    status = true;
                                    break;
                                } else {
                                    status = false;
                                    break;
                                }
                            } else if ( !isValidUserAggCalled && _personIDs.isEmpty()) {
                                // Switch to the second pass: the old cursors are closed, and the
                                // query without the creator condition refills _personIDs.
                                isValidUserAggCalled = true;
                                closeOpenCursors();
                                _statement = getStatement(_connection, iterateObjectsSQLForAllValidEmpAndContractors());
                                _result = executeStatement(_statement, true);
                                gotData = initValidAggQuery();
                            } else {
                                status = false;
                                break;
                            }
                        }
                        else {
                            if (!_personIDs.isEmpty()) {
                                String id = _personIDs.remove(0);
                                LoggerUtil.setNativeIdentity(id);
                                gotData = checkResourceObjectStatus(id);
                            } else {
                                status = false;
                                break;
                            }
                        }
                    }
                } else if (_currObjType == ObjectType.ROLE) {
                    if (!useEnhancedAggregation) {
                        // Group aggregation needs enhanced aggregation; without it every call
                        // fails.
                        throw new RuntimeException(new Message("con_oracle_hrms_not_groupagg_without_useenhanced").getLocalizedMessage());
                    }else {
                        // The virtual group is queued once per connector instance; later calls
                        // report no more objects.
                        if (_nextList != null && !isgroupAggCalled) {
                            _nextList.add(groupAggregation());
                            isgroupAggCalled = true;
                            status = true;
                        } else {
                            status = false;
                        }
                    }
                 }
            }
            catch (Exception e)
            {
            	// A missing table or view becomes NoSuchElementException carrying a localized
            	// suggestion about permissions. Any other failure becomes RuntimeException.
            	if(e.getMessage() != null && e.getMessage().contains("ORA-00942"))
    			{
    				throw new NoSuchElementException(new Message(Message.Type.Info,
    						"ora_hrms_msg_with_suggestion",InsufficientPermissionException.class.getSimpleName(),
    						new Message(Message.Type.Info,"con_aggregate_oracle_hrms_insufficientPermission_exception_00942_suggestion").toString(),
    						new Message(Message.Type.Info,"con_aggregate_oracle_hrms_insufficientPermission_exception_00942_error",
    								OracleHRMSExceptionOperationTypes.ITERATE,null).toString()).toString()+e);
    			}
            	else
    				throw new RuntimeException(e);
            }
 
            return status;
        }

        public boolean initValidAggQuery() throws SQLException
        {
            _personIDs = new ArrayList<String>();
            while (_result.next()) {
                String individualResult = _result.getString("PERSON_ID");

                _personIDs.add(individualResult);
            }
            closeOpenCursors();
            // Returns true when the second query found no ids, which ends the fetch loop in
            // hasNext.
            return _personIDs.isEmpty();
        }

        private List<String> getBatchPersonId(int batchSizeForHRMSEnhancedAgg) {
            List personIds = new ArrayList<String>();
            if (!_personIDs.isEmpty()) {
                // subList takes the first batch and removeAll drops those ids from the queue. The
                // ids come from a DISTINCT query, so removeAll takes out exactly that batch.
                if (_personIDs.size() >= batchSizeForHRMSEnhancedAgg) {
                    personIds.addAll(_personIDs.subList(0, batchSizeForHRMSEnhancedAgg));
                    this._personIDs.removeAll(personIds);
                } else {
                    personIds.addAll(_personIDs);
                    this._personIDs.removeAll(personIds);
                }
            }
            return personIds;
        }

        /**
         * Queues the person only when the proxy-user query returns one whose identity has not been
         * seen, and records it in the shared duplicate map. Not-found returns false so hasNext
         * moves to the next id, and other failures are rethrown.
         */
        public boolean checkCreatedByBranobexUser(String id) throws ObjectNotFoundException
        {
            boolean resourceObjectStatus = false;
            ResourceObject ro = null;
            
            try
            {
    				ro = aggregationQueryForProxyUser(_schema, _connection,id, _ops);

    				if (null != ro) {
                        String identity = ro.getIdentity();

                        if (!mapOfIdentityToSkipDuplicate.containsKey(identity)) {
                            resourceObjectStatus = true;

                            this._nextList.add(ro);

                            mapOfIdentityToSkipDuplicate.put(identity, identity);
                        }

                    }        		
                }
            catch (ObjectNotFoundException exception)
            {
                if (log.isWarnEnabled())
                    log.warn("ObjectNotFoundException in checkResourceObjectStatus method for identity "+id + " Exception : "+exception); 

            }
            catch (Exception e)
            {
                if (log.isWarnEnabled())
                    log.warn("RuntimeException in checkResourceObjectStatus method for person ID "+id + " Exception : "+e); 
                throw new RuntimeException(e);
            }

            return resourceObjectStatus;
        }

        /**
         * Plain mode: loads one person into _next. Not-found returns false so hasNext tries the
         * next id, and any other failure ends the iteration with RuntimeException.
         */
        public boolean checkResourceObjectStatus(String id) throws ObjectNotFoundException
        {
            boolean resourceObjectStatus = false;
            try
            {
            	
                _next = populateObject(_schema, _connection, id, _ops, null, null, false);

                if (null != _next)
                    resourceObjectStatus = true;

            }
            catch (ObjectNotFoundException exception)
            {
                if (log.isWarnEnabled())
                    log.warn("ObjectNotFoundException in checkResourceObjectStatus method for identity "+id + " Exception : "+exception); 

            }
            catch (Exception e)
            {
                if (log.isWarnEnabled())
                    log.warn("RuntimeException in checkResourceObjectStatus method for person ID "+id + " Exception : "+e); 
                throw new RuntimeException(e);
            }

            return resourceObjectStatus;
        }

        /**
         * True when the batch queued anything. It is false when nothing was queued because every
         * row's identity was already seen, so hasNext fetches the next batch instead.
         */
        public boolean checkResourceObjectStatusForIds(List<String> personIds, boolean isPersonIdsExists)
                throws ObjectNotFoundException
        {
            boolean resourceObjectStatus = false;
            try {
                this._next = populateObject(this._schema, this._connection, null, this._ops, personIds,
                        this._nextList, isPersonIdsExists);

                if ((null != this._next) || (!this._nextList.isEmpty())) {
                    resourceObjectStatus = true;
                }
                if (this._next != null && this._nextList.isEmpty() &&
                        mapOfIdentityToSkipDuplicate.containsKey(this._next.getIdentity())) {
                    resourceObjectStatus = false;
                }
            } catch (ObjectNotFoundException exception) {
                if (log.isWarnEnabled())
                    log.warn("ObjectNotFoundException in checkResourceObjectStatusForIds method for identity "
                            + personIds + " Exception : " + exception);
            } catch (Exception e) {
                if (log.isWarnEnabled())
                    log.warn("RuntimeException in checkResourceObjectStatusForIds method for person ID " + personIds
                            + " Exception : " + e, e);
                throw new RuntimeException(e);
            }

            return resourceObjectStatus;
        }

        public ResourceObject next() throws NoSuchElementException
        {
            ResourceObject nextResourceObject = null;
            // Plain mode returns _next without clearing it, so a second next() without hasNext
            // returns the same object again.
            if (!useEnhancedAggregation)
            {
                if (_next == null)
                    throw new NoSuchElementException();
                nextResourceObject = _next;

            }
            else
            {
                if (_nextList == null || _nextList.isEmpty())
                {
                    throw new NoSuchElementException();
                }
                // Enhanced mode hands out objects in the order populateObject or the proxy query
                // queued them.
                nextResourceObject = _nextList.remove(0);
                LoggerUtil.setNativeIdentity(nextResourceObject.getIdentity());
            }

            return nextResourceObject;
        }

        public void closeOpenCursors()
        {
            try
            {
                closeStatement(_statement);
                closeResult(_result);
            }
            catch(Exception e)
            {
                if (log.isErrorEnabled())
                    log.error("Exception in closeOpenCursors ",e);
            }
        }

        public void close()
        {
            // The connection opened in iterateObjects is closed only here, so the caller must call
            // close after iterating, including after a failure.
            closeOpenCursors();                
            try
            {               
                if(_connection != null)
                {
                    
                        _connection.close();
                        _connection = null;
                }
            }
            catch (SQLException e)
            {
                if (log.isErrorEnabled())
                    log.error("Failure closing JDBC connection: " + e.getMessage(), e);
            }

            _connection = null;
            _statement = null;
            _result = null;
            
        }
	}
}
