/*
 * Reads, lists, creates, updates, enables, disables and re-passwords worker accounts on a Workday
 * SOAP service, and lists security groups when the object type is "group". setObjectType must run
 * first: it builds configMap and configService, which every later call uses. read and iterate
 * rebuild the attribute list, the name-to-XPath map and two XSLT stylesheets on each call, then
 * hand them to fetcher and iterator objects. The write operations call read first to get USERID,
 * WORKER_TYPE and ACCOUNT_DISABLED, then send update requests. Each operation sets currOpType,
 * which is passed to exceptionService.handleException.
 */
package eldevan.connector.workdayaccounts;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.workday.SOAPXMLRequestUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.xml.staffing.WorkdayAccountsRolesRequest;
import eldevan.connector.workdayaccounts.WorkdayAccountsExceptionHandlerService.ExceptionOperationTypes;
import eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_Add;

import workday.com.Get_Workers_Request;
import workday.com.Human_ResourcesServiceStub;
import workday.com.Validation_FaultMsg;
import workday.com.Workday_Account_for_Worker_Update;

/**
 * Connector class for Workday Accounts Connector.
 */
public class WorkdayAccountsConnector extends AbstractConnector
{
	
	private Human_ResourcesServiceStub _workDayHumanResourceStub = null;
	/**
	 * Default page size; initializeConfigService replaces it when the "pageSize" setting is
	 * present and stores the result in configMap.
	 */
	private int _pageSize = 100;
	private Iterator<Map<String, Object>> iterator;
	
	/**
	 * Stylesheet that turns a Get_Workers response into objects carrying only ID and WORKER_TYPE;
	 * rebuilt by setSchemaConfiguration.
	 */
	String xsltRequestForWorkerIDs = null;
	/**
	 * Stylesheet that turns a Get_Workday_Account response into one object per account, with one
	 * element per attribute kept in _attributes.
	 */
	String xsltRequestWorkdayAccounts = null;
	/**
	 * Schema attribute names plus IS_ACTIVE and SUPERVISORY_ORG_REF_ID. createXSLTXmlFromMap emits
	 * elements only for map keys listed here.
	 */
	ArrayList<String> _attributes = null;
	/**
	 * Attribute name to XPath, relative to each Workday_Account_Response_Data element that the
	 * account stylesheet loops over.
	 */
	Map<String, String> _attributesMap = null;
	Map<String, String> _workerAttributesMap = null;
	
	/**
	 * Namespace prefix bound to urn:com.workday/bsvc in both stylesheets. The fixed XPaths in
	 * getSchemaAttributeMap spell "ns1" literally, so they only line up with the stylesheets while
	 * this value stays "ns1".
	 */
	public String _responsePrefix = "ns1";
	/**
	 * Iterator that iterate returns; read also stores the group iterator here.
	 */
	Iterator<Map<String,Object>> it;
	/**
	 * Holds url, user, password, pageSize and customTimeOut. It feeds WorkdayAccountsConfigService
	 * and is passed to executeAddRequest by create.
	 */
	Map<String,Object> configMap = null;
	WorkdayAccountsService service = null;

	/**
	 * True when the schema has ORGANIZATION_ROLES or ORG_ROLE##ORG_NAME. read then makes extra
	 * worker lookups for roles, and iterate passes the flag to the iterator.
	 */
	boolean includeRoles = false;
	private static final ConnectorLogger LOG = ConnectorLogger.getLogger(WorkdayAccountsConnector.class);

	/**
	 * Configuration service object
	 */
	private WorkdayAccountsConfigService configService = null;

	/**
	 * Maps caught exceptions to connector errors for the current operation type. Several callers
	 * catch the ConnectorException it raises and record it in a Result.
	 */
	WorkdayAccountsExceptionHandlerService exceptionService = new WorkdayAccountsExceptionHandler();

	/**
	 * Exception handling operation type.
	 */
	private ExceptionOperationTypes currOpType = ExceptionOperationTypes.UNKNOWN;
	
	/**
	 * Constructor
	 */
	
	public WorkdayAccountsConnector() 
	{
		super();		
		
	}
		
	
	/**
	 * Initialize config service.
	 */
	private void initializeConfigService() {
		// Built from scratch on each call, so settings changed between setObjectType calls take
		// effect on the next call.
		this.configMap = new HashMap<String, Object>();
		this.configMap.put("url", getRequiredString("url"));
		this.configMap.put("user", getRequiredString("user"));
		this.configMap.put("password", getRequiredString("password"));
		
		// A missing setting keeps the default of 100. Text such as "250" becomes 250. Non-numeric
		// or empty text makes Integer.parseInt throw NumberFormatException.
		String pageSize = config.getString("pageSize");
		if(pageSize != null) {
			this._pageSize = Integer.parseInt(pageSize);
		}
		
		// Stored as an Integer, whether it is the default or the parsed value.
		this.configMap.put("pageSize", _pageSize);
		
		/**
		 * Adding customTimeOut to read config value and add it into map
		 */
		this.configMap.put("customTimeOut", config.getString("customTimeOut"));
		// Any earlier config service object is replaced without release; only close releases one.
		this.configService = new WorkdayAccountsConfigService(this.configMap);
	}
	
	
	/**
	 * Sets the Object Type value and initializes the config service.
	 */
	@Override
	public void setObjectType(String type) 
	{
		// The superclass records the type first. getObjectType then returns it when read and
		// iterate choose between the group and account paths.
		super.setObjectType(type);
		// Also the only place configService is created, so read, iterate, create and the update
		// paths need this method to have run since the last close.
		initializeConfigService();		
	}
		
	/**
	 * Set schema configuration.
	 */
	private void setSchemaConfiguration() 
	{
		// Rebuilt on each call, so repeated read calls do not pile up duplicate names.
		this._attributes = new ArrayList<String>();
		for(int i = 0; i < schema.getAttributes().size(); ++i)
			_attributes.add(schema.getAttributes().get(i).getName());
		
		// These two hidden names are appended so their XPaths pass the _attributes check in
		// createXSLTXmlFromMap, although the schema does not list them.
		this._attributes.add("IS_ACTIVE");
		
		//Adding supervisory organisation id to attributes, it is required while creating worker's account 
		this._attributes.add("SUPERVISORY_ORG_REF_ID");
		// Filled below in a fixed order, because later putAll and put calls override earlier
		// entries with the same key.
		this._attributesMap = new HashMap<String, String>();
		
		// Optional configured XPaths keyed by attribute name. For example, a configured USERID
		// path replaces the default one because it is added after the defaults.
		Map<String, String> XpathMap = (Map<String, String>)config.getAttribute("XpathAttributesMap");
		
		//Getting supervisory organisation x path from configuration
		String supervisoryOrgXpath = WorkdayAccountsHelper.getSupervisoryOrgXpath(config);
		
		// Both branches load the defaults; only the first layers the configured map on top.
		if(!Util.isEmpty(XpathMap)) {
			_attributesMap.putAll(getSchemaAttributeMap());
			_attributesMap.putAll(XpathMap);  
		} else {
			_attributesMap.putAll(getSchemaAttributeMap());
		}
		
		// setting up supervisory org xpath in map, this is hidden attribute, not part of schema
		this._attributesMap.put("SUPERVISORY_ORG_REF_ID", supervisoryOrgXpath);
		this._workerAttributesMap = new HashMap<String, String>();
		// Must follow the two steps above: the stylesheet builder reads both _attributes and
		// _attributesMap.
		this.xsltRequestWorkdayAccounts = this.createXSLTXmlFromMap(this._attributesMap);
		// Does not depend on the schema; it is rebuilt here only so it picks up the current
		// XSLTStart/XSLTEnd settings.
		this.xsltRequestForWorkerIDs = this.createXSLTXmlForWorkerIDs();
		
		// adding check for the include roles
		this.includeRoles = this.schema.getAttributeNames().contains("ORGANIZATION_ROLES") || this.schema.getAttributeNames().contains("ORG_ROLE##ORG_NAME");
		
		// Suppliers keep the stylesheet text from being concatenated unless debug logging is on.
		LOG.debug(() -> "XSLT File for worker IDs : " + this.xsltRequestForWorkerIDs);
		LOG.debug(() -> "XSLT File for workday account : " + this.xsltRequestWorkdayAccounts);
		LOG.debug(() -> "Include roles value : " + this.includeRoles);
	}
 
	/**
	 *  Retrieves schema attribute names.
	 */
	private Map<String, String> getSchemaAttributeMap()
	{
		// Default XPaths for the standard account attributes, each relative to one
		// Workday_Account_Response_Data element.
		Map<String, String> attributesMap = new HashMap<String, String>();		
				
		// The union matches whichever ID kind the account reference carries, so one attribute
		// covers both employees and contingent workers.
		attributesMap.put("FILENUMBER", "ns1:Workday_Account_Reference/ns1:ID[@ns1:type='Employee_ID'] | ns1:Workday_Account_Reference/ns1:ID[@ns1:type='Contingent_Worker_ID']");
		// Reads the type attribute of that same ID, so the value is the text "Employee_ID" or
		// "Contingent_Worker_ID".
		attributesMap.put("WORKER_TYPE", "ns1:Workday_Account_Reference/ns1:ID[@ns1:type='Employee_ID']/@ns1:type | ns1:Workday_Account_Reference/ns1:ID[@ns1:type='Contingent_Worker_ID']/@ns1:type");
		attributesMap.put("USERID", "ns1:Workday_Account_for_Worker_Data/ns1:User_Name");
		attributesMap.put("ACCOUNT_DISABLED", "ns1:Workday_Account_for_Worker_Data/ns1:Account_Disabled");
		attributesMap.put("REQUIRE_NEW_PASSWORD_AT_NEXT_SIGN_IN", "ns1:Workday_Account_for_Worker_Data/ns1:Require_New_Password_at_Next_Sign_In");
		attributesMap.put("SESSION_TIMEOUT_MINUTES", "ns1:Workday_Account_for_Worker_Data/ns1:Session_Timeout_Minutes");
		attributesMap.put("ONE_TIME_PASSCODE_EXEMPT", "ns1:Workday_Account_for_Worker_Data/ns1:Time_Passcode_Exempt");
		attributesMap.put("ONE_TIME_PASSCODE_GRACE_PERIOD_ENABLED", "ns1:Workday_Account_for_Worker_Data/ns1:One-Time_Passcode_Grace_Period_Enabled");
		attributesMap.put("ONE_TIME_PASSCODE_GRACE_PERIOD_LOGIN_REMAINING_COUNT", "ns1:Workday_Account_for_Worker_Data/ns1:One-Time_Passcode_Grace_Period_Login_Remaining_Count");
		attributesMap.put("ACCOUNT_EXPIRATION_DATE", "ns1:Workday_Account_for_Worker_Data/ns1:Account_Expiration_Date");
		attributesMap.put("OPENID_IDENTIFIER", "ns1:Workday_Account_for_Worker_Data/ns1:OpenID_Identifier");
		attributesMap.put("OPENID_INTERNAL_IDENTIFIER", "ns1:Workday_Account_for_Worker_Data/ns1:OpenID_Internal_Identifier");
		attributesMap.put("OPENID_CONNECT_INTERNAL_IDENTIFIER", "ns1:Workday_Account_for_Worker_Data/ns1:OpenID_Connect_Internal_Identifier");
		attributesMap.put("ENABLE_WORKBOX", "ns1:Workday_Account_for_Worker_Data/ns1:Enable_Workbox");
		attributesMap.put("EXEMPT_FROM_DELEGATED_AUTHENTICATION", "ns1:Workday_Account_for_Worker_Data/ns1:Exempt_from_Delegated_Authentication");
		
		// Built from _responsePrefix, unlike the lines above. The path is under Worker_Data;
		// read's role lookups can also set IS_ACTIVE in the result map directly.
		attributesMap.put("IS_ACTIVE", this._responsePrefix + ":Worker_Data/" + this._responsePrefix + ":Employment_Data/" + this._responsePrefix + ":Worker_Status_Data/" + this._responsePrefix + ":Active" );
		return attributesMap;
	}
	
	/**
	 * Create XML xslt for given schema attributes.
	 * @param defaultAttributeMap Passing map of attribute name and values in XPath
	 * @return XMLString
	 */
	private String createXSLTXmlFromMap(Map<String, String> defaultAttributeMap)
	{
		// Builds the account stylesheet: a fixed head that loops over account response elements
		// and sets each object's id, a body with one element per attribute, and a tail that closes
		// everything.
		try {

			String startPart;
			// The closing tags must match the head: object, for-each, results, template,
			// stylesheet.
			String endPart = "</object></xsl:for-each></results></xsl:template></xsl:stylesheet>";
			String centalPart = "";

			// The object id comes from the same Employee_ID or Contingent_Worker_ID union used for
			// FILENUMBER.
			startPart = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><xsl:stylesheet version=\"1.1\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"xml\" />"
					+ "<xsl:template match=\"/\" xmlns:" + _responsePrefix
					+ "=\"urn:com.workday/bsvc\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<results>" + "<xsl:for-each select=\"" + _responsePrefix
					+ ":Get_Workday_Account_Response/" + _responsePrefix
					+ ":Response_Data/" + _responsePrefix
					+ ":Workday_Account_Response_Data\">"
					+ "<object>" + "<xsl:attribute name=\"id\">" + "<xsl:value-of select=\"" + _responsePrefix
					+ ":Workday_Account_Reference/" + _responsePrefix
					+ ":ID[@" + _responsePrefix
					+ ":type='Employee_ID']" + "|"
					+ _responsePrefix + ":Workday_Account_Reference/" + _responsePrefix
					+ ":ID[@" + _responsePrefix
					+ ":type='Contingent_Worker_ID']"
					+ "\" />" + "</xsl:attribute>";

			// An empty or null map leaves the body empty, so each object carries only its id.
			if (!Util.isEmpty(defaultAttributeMap)) {

				// HashMap iteration order decides the element order in the body, and that order is
				// not fixed.
				for (Map.Entry<String, String> attr : defaultAttributeMap.entrySet()) {

					String attributeKey = attr.getKey();
					String XpathForAttributeKey = attr.getValue(); // value will be XPath

					// Entries whose name is not in _attributes are dropped.
					// EXEMPT_FROM_DELEGATED_AUTHENTICATION, for example, has a default XPath but
					// gets no element unless the schema lists it.
					if (this._attributes.contains(attributeKey)) {
						String newCentalPart = WorkDayCommonHelperUtility.createCentreElement(XpathForAttributeKey,
								attributeKey);
						centalPart += newCentalPart;
					}

				}

			}
			// A configured XSLTStart replaces the whole generated head, including the for-each and
			// the object id. The generated body is still inserted after it, so a custom head must
			// open an object element.
			if (Util.isNotNullOrEmpty(config.getString("XSLTStart"))) {
				startPart = config.getString("XSLTStart");
			}
			// A configured XSLTEnd likewise replaces the tail and must close what the head opened.
			if (Util.isNotNullOrEmpty(config.getString("XSLTEnd"))) {
				endPart = config.getString("XSLTEnd");
			}
			// A plain string join; XPath values are inserted by the helper without any escaping
			// done here.
			String xsltXML = startPart + centalPart + endPart;

			return xsltXML;
		} catch (Exception ex) {
			throw ex;
		}

	}
	
	/**
	 * Create XML xslt for worker IDs.
	 * @return XMLString
	 */
	private String createXSLTXmlForWorkerIDs()
	{
		// Builds the worker-ID stylesheet. Each Worker in a Get_Workers response becomes one
		// object whose id and ID element are the employee or contingent worker ID, plus a
		// WORKER_TYPE element holding that ID's type.
		try {
		
			String startPart;
			String endPart = "</object></xsl:for-each></results></xsl:template></xsl:stylesheet>";
			String centalPart = "";
			
			// The whole object body is fixed inside the head, so the middle part stays empty.
			startPart = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><xsl:stylesheet version=\"1.1\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"xml\" />" + 
					"<xsl:template match=\"/\" xmlns:"+ _responsePrefix +"=\"urn:com.workday/bsvc\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
					"<results>" +
						"<xsl:for-each select=\""+_responsePrefix+":Get_Workers_Response/" + _responsePrefix +":Response_Data/"+_responsePrefix+":Worker\">" +
							"<object>" + 
								"<xsl:attribute name=\"id\">" + 
								"<xsl:value-of select=\"" + _responsePrefix +":Worker_Reference/"+ _responsePrefix +":ID" +
									"[@"+ _responsePrefix +":type='Employee_ID']" +
									"|" + _responsePrefix +":Worker_Reference/"+ _responsePrefix +":ID" +
									"[@"+ _responsePrefix +":type='Contingent_Worker_ID']\"" +" />" +
								"</xsl:attribute>" +
								"<xsl:element name=\"attribute\">" + "<xsl:attribute name=\"name\">" + "ID" +
								"</xsl:attribute>" +
								"<xsl:value-of select=\"" + _responsePrefix +":Worker_Reference/"+ _responsePrefix +":ID" +
									"[@"+ _responsePrefix +":type='Employee_ID']" +
									"|" + _responsePrefix +":Worker_Reference/"+ _responsePrefix +":ID" +
									"[@"+ _responsePrefix +":type='Contingent_Worker_ID']\"" +" />" +
								"</xsl:element>" +
								"<xsl:element name=\"attribute\">" + "<xsl:attribute name=\"name\">" + "WORKER_TYPE" +
								"</xsl:attribute>" +
								"<xsl:value-of select=\"" + _responsePrefix +":Worker_Reference/"+ _responsePrefix +":ID" +
									"[@"+ _responsePrefix +":type='Employee_ID']/" +
									"@" + _responsePrefix +":type" +
									"|" + _responsePrefix +":Worker_Reference/"+ _responsePrefix +":ID" +
									"[@"+ _responsePrefix +":type='Contingent_Worker_ID']/" +
									"@" + _responsePrefix +":type" + "\""+ " />" +
								"</xsl:element>";
	
				// The same XSLTStart/XSLTEnd settings apply to both stylesheets. A custom head
				// therefore replaces this head too, including its ID and WORKER_TYPE elements.
				if(Util.isNotNullOrEmpty(config.getString("XSLTStart")))
					startPart = config.getString("XSLTStart");
				if(Util.isNotNullOrEmpty(config.getString("XSLTEnd")))
					endPart = config.getString("XSLTEnd");
				
				// With no overrides, the result is the head followed directly by the fixed tail.
				String xsltXML = startPart + centalPart + endPart;
				
				return xsltXML;
				}
				catch(Exception ex)
				{
					throw ex;
				}
	
	}
	

	/**
	 * Find an existing account by id.
	 * @param id Employee id
	 * @return Employee data in Map.
	 * @throws ObjectNotFoundException
	 */
	public Map<String, Object> read(String id) throws ObjectNotFoundException 
	{
		// Two result maps are kept apart so an employee match is preferred over a
		// contingent-worker match below.
		Map<String, Object> empAccountMap = new HashMap<>();
		Map<String, Object> contractorAccountMap = new HashMap<>();

		// Role XPath used when roles are read from a worker response; the default applies when the
		// setting is missing.
		String orgRoleXpath = this.config.getString("organizationRoleXpath");
		
		if(Util.isNothing(orgRoleXpath))
			orgRoleXpath = "ns1:Worker_Data/ns1:Role_Data/ns1:Organization_Role_Data/ns1:Organization_Role/ns1:Organization_Role_Reference/ns1:ID[@ns1:type='Organization_Role_ID']";
		
		// Logging context is set before any remote call so failures are logged under this id and
		// operation.
		LoggerUtil.setOperation(LoggerUtil.opGetObject);
 		this.currOpType = ExceptionOperationTypes.GET_OBJECT;
        LoggerUtil.setNativeIdentity(id);
 		//Initialize the schema configuration.
 		setSchemaConfiguration();
 		
 		// Group reads take the first item from a group iterator built for this id. If there is
 		// none, an empty map is returned rather than an exception.
 		if("group".equals(getObjectType())) {
 			try {
 				LOG.debug(() -> "Aggregating security group :" + id);
 				// Stored in the shared field it, replacing any iterator left there by iterate.
 				this.it = new WorkdayAccountsGroupIterator(config,id);

 				if (it.hasNext())
 					empAccountMap = it.next();

 				final Map<String, Object> finalGroupMap = empAccountMap;
 				LOG.debug(() -> "User Based Security group is :" + finalGroupMap);

 				// If the handler below returns instead of throwing, control falls to the
 				// ObjectNotFoundException at the end of the method.
 				return empAccountMap;
 			}
 		catch (Exception ex)
 		{
 			LOG.error(() -> "Exception while aggregating security group :", ex);
 			exceptionService.handleException(ex, null, this.currOpType);
 		}

 		} else if ("account".equals(getObjectType())) {
 		// The id is first tried as an employee ID. The contractor list is filled only if that
 		// lookup throws ObjectNotFoundException.
 		ArrayList<String> empIds = new ArrayList<String>();
 		ArrayList<String> contractorIds = new ArrayList<String>();
   		empIds.add(id);
   		
   		Iterator<Map<String, Object>> iterator = null;
   		try {
   			// The constructor, hasNext and next all sit inside the try. A not-found from any of
   			// them switches to the contingent-worker lookup, but an employee fetch that returns
   			// nothing without throwing does not.
   			iterator = new WorkdayAccountsFetcher(config, empIds, null, configService, this.xsltRequestWorkdayAccounts);
   			if (iterator.hasNext())
   				empAccountMap = iterator.next();
   			final Map<String, Object> finalEmpAccountMap = empAccountMap;

   			LOG.debug(() -> "Worker's Workday account " + finalEmpAccountMap);

   		} catch (ObjectNotFoundException objectNotFoundException) {
   			// Same fetch with the id moved to the contingent-worker list.
   			Iterator<Map<String, Object>> iteratorForContractor = null;
   			contractorIds.add(id);

   			try {
   				// Both ID lists use the same account stylesheet; only the list the id sits in
   				// changes.
   				iteratorForContractor = new WorkdayAccountsFetcher(config, null, contractorIds, configService,
   						this.xsltRequestWorkdayAccounts);
   				if (iteratorForContractor.hasNext())
   					contractorAccountMap = iteratorForContractor.next();

   				final Map<String, Object> finalContractorAccountMap = contractorAccountMap;
   				LOG.debug(() -> "Worker's Workday account " + finalContractorAccountMap);

   			} catch (ObjectNotFoundException objectNotFounfExc) {

   				// Neither lookup found the account. Both maps stay empty, so the final
   				// ObjectNotFoundException is thrown.
   				LOG.debug(() -> "Employee workday account is not associated with Worker ID " + id);

   			}
   		}

   		// Employee accounts take this branch. Role lookups happen only when the schema asks for
   		// role attributes.
   		if (!Util.isEmpty(empAccountMap)) {
   		 // The first worker lookup passes true for excludeTerminatedWorker and merges roles,
   		 // supervisory org and IS_ACTIVE into the map.
   		 if (this.includeRoles) {
   				String workerWithRolesResponse = WorkdayAccountsHelper.getSingleWorkerResponseWithRoles(id,
   						"Employee_ID", this.configService, true);

   				setOrganizationRolesForWorker(id, workerWithRolesResponse, orgRoleXpath,
   						WorkdayAccountsHelper.getSupervisoryOrgXpath(config), empAccountMap);
   				// checkIfContractorHasRoles returns false when the account is active, already has
   				// roles, or the contingent-worker lookup finds neither roles nor an active flag.
   				// Any of these triggers a second lookup with the flag false.
   				if(!checkIfContractorHasRoles(empAccountMap, orgRoleXpath, id, true))
   				{
   					// The second pass only overwrites keys for which the new response holds a
   					// value. The result of the check that follows is not used.
   					String workerWithRolesResponseForTerminatedEmp = WorkdayAccountsHelper.getSingleWorkerResponseWithRoles(id,
   	   						"Employee_ID", this.configService, false);

   					setOrganizationRolesForWorker(id, workerWithRolesResponseForTerminatedEmp, orgRoleXpath,
   	   						WorkdayAccountsHelper.getSupervisoryOrgXpath(config), empAccountMap);
   					
   					checkIfContractorHasRoles(empAccountMap, orgRoleXpath, id, false);
   				}
   			}

   			// Reformats the expiration date in place before the map is returned.
   			WorkdayAccountsHelper.formatDate(empAccountMap, "ACCOUNT_EXPIRATION_DATE");
   			return empAccountMap;
   		}

   		// Reached only when the employee lookup threw not-found and the contingent-worker lookup
   		// returned a map.
   		if (!Util.isEmpty(contractorAccountMap)) {

   			if (this.includeRoles) {

   				// Contingent workers get one lookup, passing false for excludeTerminatedWorker.
   				fetchContractorRoles(id, orgRoleXpath, contractorAccountMap, false);

   			}

   			WorkdayAccountsHelper.formatDate(contractorAccountMap, "ACCOUNT_EXPIRATION_DATE");
   			return contractorAccountMap;
   		}

 		}
 		// Reached when no account was found, when a group read failed and the handler returned, or
 		// when the object type is neither "group" nor "account".
 		LOG.error(() -> "No Workday account associated with worker ID " + id);
 		throw new ObjectNotFoundException(id);
	}
	
	/**
	 * Method to check if contractor has any roles.
	 * @param empAccountMap Map of worker account and roles details.
	 * @param orgRoleXpath xpath of roles
	 * @param id worker id
	 * @param excludeTerminatedWorker whether terminated workers are excluded
	 */
	private boolean checkIfContractorHasRoles(Map<String, Object> empAccountMap, String orgRoleXpath, String id, boolean excludeTerminatedWorker)
	{
		// The result starts as true but is always either replaced by setupWorkerType or bypassed
		// by an early return.
		boolean isRoleFound = true;
		
		// An active worker makes the method return false without a contingent-worker lookup.
		if(empAccountMap.containsKey("IS_ACTIVE") && Util.otob(empAccountMap.get("IS_ACTIVE")))
			return false;
		
		// Missing roles, an empty string and an empty list each trigger the same contingent-worker
		// lookup and worker-type check.
		if(!empAccountMap.containsKey("ORGANIZATION_ROLES"))
		{
			LOG.debug(() -> "Found no roles for employee, checking for contractor one");
			
			fetchContractorRoles(id, orgRoleXpath, empAccountMap, excludeTerminatedWorker);
			Object roles = empAccountMap.get("ORGANIZATION_ROLES");
			
			isRoleFound = setupWorkerType(roles, empAccountMap, id);
		}	
		else if(empAccountMap.get("ORGANIZATION_ROLES") instanceof String && Util.isNullOrEmpty((String) empAccountMap.get("ORGANIZATION_ROLES")))
		{
			// The empty-string value stays in the map unless the lookup finds roles.
			// setupWorkerType tests only for null, so the leftover "" also counts as roles found.
			LOG.debug(() -> "Found no roles for employee, checking for contractor one");
			
			fetchContractorRoles(id, orgRoleXpath, empAccountMap, excludeTerminatedWorker);
			Object roles = empAccountMap.get("ORGANIZATION_ROLES");
			
			isRoleFound = setupWorkerType(roles, empAccountMap, id);
			
		}
		
		else if(empAccountMap.get("ORGANIZATION_ROLES") instanceof List && Util.isEmpty((List) empAccountMap.get("ORGANIZATION_ROLES")))
		{
			// Likewise, a leftover empty list is non-null and counts as roles found.
			LOG.debug(() -> "Found no roles for employee, checking for contractor one");
			
			fetchContractorRoles(id, orgRoleXpath, empAccountMap, excludeTerminatedWorker);
			Object roles = empAccountMap.get("ORGANIZATION_ROLES");
			
			isRoleFound = setupWorkerType(roles, empAccountMap, id);
			
		}
		else
		{
			// Roles are already present and not empty, so no lookup is made.
			return false;
		}
		
		// True only when setupWorkerType marked the account as a contingent worker.
		return isRoleFound;
		
	}
	
	/**
	 * Method to fetch contractor roles details.
	 * @param id worker id
	 */
	private void fetchContractorRoles(String id, String orgRoleXpath, Map<String, Object> empAccountMap, boolean excludeTerminatedWorker)
	{
		// Same worker lookup as for employees, but by contingent worker ID. Results merge into the
		// caller's map through setOrganizationRolesForWorker.
		String workerwithRolesResponse = WorkdayAccountsHelper.getSingleWorkerResponseWithRoles(id, "Contingent_Worker_ID", this.configService, excludeTerminatedWorker);			
		// Keys with no value in this response keep whatever the map already held.
		setOrganizationRolesForWorker(id, workerwithRolesResponse, orgRoleXpath, WorkdayAccountsHelper.getSupervisoryOrgXpath(config), empAccountMap);
	}
	
	/**
	 * Setup worker type.
	 * @param roles roles object
	 * @param empAccountMap account object
	 * @param id worker id
	 */
	private boolean setupWorkerType(Object roles, Map<String, Object> empAccountMap, String id)
	{
    	// Marks the account as Contingent_Worker when roles were found or the worker is active.
    	// Otherwise the map is left unchanged and false is returned.
    	boolean isRoleFound = false;
    	
		if(roles !=null)
		{
			LOG.debug(() -> "Found roles for contractor, setting up worker type as contractor for : " + id);
			isRoleFound = true;
			// Overwrites the WORKER_TYPE that the stylesheet read from the account reference.
			empAccountMap.put("WORKER_TYPE", "Contingent_Worker");
		}
		
		else if(empAccountMap.containsKey("IS_ACTIVE") && Util.otob(empAccountMap.get("IS_ACTIVE")))
		{
			LOG.debug(() -> "Found active contractor, but no roles assign to it : " + id);
			isRoleFound = true;
			// An active worker with no roles is also treated as a contingent worker.
			empAccountMap.put("WORKER_TYPE", "Contingent_Worker");
		}
		
		return isRoleFound;
		
	}
	
	/**
	 * Method to set the organization roles for worker.
	 * @param workerId worker id
	 * @param workerwithRolesResponse worker response with roles
	 * @param orgRoleXpath xpath of roles
	 * @param supervisoryOrgXpath xpath of supervisory organization
	 * @param empAccountMap Map of worker account and roles details.
	 */
	private void setOrganizationRolesForWorker(String workerId, String workerwithRolesResponse,  String orgRoleXpath, String supervisoryOrgXpath, Map<String, Object> empAccountMap){
		
		// Four lookups read the same response, each keyed by worker id. Only non-null values are
		// written, so absent data never clears a value from an earlier pass.
		HashMap<Object,Object> getOrgRolesMap = WorkdayAccountsHelper.getOrganizationRoles(workerwithRolesResponse, orgRoleXpath);
		if(!Util.isEmpty(getOrgRolesMap))
		{
			// The helper map is keyed by worker id, so only this worker's entry is taken.
			final Object roles = getOrgRolesMap.get(workerId);
			// setting up roles
			if(roles!=null)
			{
				LOG.debug(() -> "Found Organization Roles : " + roles + " for worker : " + workerId);
				empAccountMap.put("ORGANIZATION_ROLES",roles);
			}
		}
		
		
		// This helper takes no XPath argument; it works from the response alone.
		HashMap<Object,Object> getOrgRolesMapWithOrg = WorkdayAccountsHelper.getOrganizationRolesWithOrgs(workerwithRolesResponse);
		if(!Util.isEmpty(getOrgRolesMapWithOrg))
		{
			final Object roles = getOrgRolesMapWithOrg.get(workerId);
			// setting up roles with organizations
			if(roles!=null)
			{
				LOG.debug(() -> "Found Organization Roles with Org  : " + roles + " for worker : " + workerId);
				empAccountMap.put("ORG_ROLE##ORG_NAME", roles);
			}
		}
		
		// Fills SUPERVISORY_ORG_REF_ID, which update later passes as Organization_Reference_ID in
		// the role request.
		HashMap<Object,Object> getSupervisoryOrganizationMap = WorkdayAccountsHelper.getSupervisoryOrganization(workerwithRolesResponse, supervisoryOrgXpath);
		if(!Util.isEmpty(getSupervisoryOrganizationMap))
		{
			final Object supervisoryOrg = getSupervisoryOrganizationMap.get(workerId);
			// setting up supervisory organization
			if(supervisoryOrg!=null)
			{
				LOG.debug(() -> "Found supervisory org : " + supervisoryOrg + " for worker : " + workerId);
				empAccountMap.put("SUPERVISORY_ORG_REF_ID",supervisoryOrg);
			}
		}
		
		// The IS_ACTIVE value written here is what checkIfContractorHasRoles and setupWorkerType
		// read.
		HashMap<Object,Object> getWorkerActiveAttrMap = WorkdayAccountsHelper.getWorkerActiveAttr(workerwithRolesResponse);
		if(!Util.isEmpty(getWorkerActiveAttrMap))
		{
			final Object workerActiveAttr = getWorkerActiveAttrMap.get(workerId);
			// setting up active flag
			if(workerActiveAttr!=null)
			{
				LOG.debug(() -> "Found WORKER_IS_ACTIVE attr : " + workerActiveAttr + " for worker : " + workerId);
				empAccountMap.put("IS_ACTIVE",workerActiveAttr);
			}
		}
	}		
	
	/**
	 * Tests the connection by executing a Get Workers request.
	 */
	public void testConnection() 
	{
		// A Get_Workers call only checks that the url and credentials work; its response is not
		// examined.
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		this.currOpType = ExceptionOperationTypes.TESTCONNECTION;
		try
		{
			
			// The false argument is passed to the helper unchanged.
			Get_Workers_Request GetWorkersRequest = WorkdayAccountsHelper.getWorkerRequest(false);
			WorkdayAccountsService.executeGetWorkerRequest(GetWorkersRequest, this.configService);	
		}
		catch(Exception ex)
		{
			// A failure is turned into a connector error for the TESTCONNECTION operation.
			exceptionService.handleException(ex, null, this.currOpType);
		}
	}

	/**
	 * Updates an object attributes on the resource.
	 * @param workerID Id of worker
	 * @param items List of data for update
	 * @return Aggregated results for update operation
	 * @throws ConnectorException
	 * @throws ObjectNotFoundException
	 * @throws UnsupportedOperationException
	 */
	public Result update(String workerID, List<eldevan.Item> items) throws ConnectorException,
			ObjectNotFoundException, UnsupportedOperationException {
		// Handled in four stages: rename via USERID, plain attribute updates, organization role
		// assignment, then security group assignment.
		LOG.debug(() -> "Updating Workday Account for id: " + workerID);

		LoggerUtil.setOperation(LoggerUtil.opModify);
		LoggerUtil.setNativeIdentity(workerID);
		Map<String, Object> existAccMap = null;
		String workerType = null;
		Boolean isDisabled = null;
		Item itemObject = null;

		// read throws ObjectNotFoundException when neither an employee nor a contingent-worker
		// account exists, so later steps always have an account map.
		existAccMap = read(workerID);

		if (existAccMap == null) {
			throw new ObjectNotFoundException(workerID);
		}
		// These three values come from the stylesheet and read's role logic. WORKER_TYPE may have
		// been switched to "Contingent_Worker" there.
		String userName = (String) existAccMap.get("USERID");
		workerType = (String) existAccMap.get("WORKER_TYPE");
		isDisabled = (Boolean) existAccMap.get("ACCOUNT_DISABLED");

		final String finalWorkerType = workerType;
		final Boolean finalIsDisabled = isDisabled;

		LOG.debug(() -> "Workday Account Details before updating as : Username: " + userName + " worker Type: "
				+ finalWorkerType + " Account status: " + finalIsDisabled);
		String updatedUserName = null;
		Result result = new Result();
		this.currOpType = ExceptionOperationTypes.UPDATE;

		// An empty item list returns the new Result without any remote call.
		if (!items.isEmpty()) {
			// Only the first USERID item is used; later ones are ignored.
			List<eldevan.Item> itemNameItem = items.stream()
					.filter(i -> "USERID".equals(i.getName())).collect(Collectors.toList());
			if (!Util.isEmpty(itemNameItem)) {
				itemObject = itemNameItem.get(0);
				updatedUserName = (String) itemObject.getValue();
				// Runs outside the try below, so a failed rename throws ConnectorException out of
				// update instead of being recorded in the result. The current disabled state is
				// sent back unchanged.
				result = updateOrEnableOrDisable(updatedUserName, isDisabled, workerType, workerID, this.currOpType,
						null, false);
				// Later request builders read the new user name from the map.
				existAccMap.put("USERID", updatedUserName);
			}

			// These filters match exactly. ORG_ROLE##ORG_NAME and Organization_Reference_ID_Item
			// are not removed, so they also reach updateAccountData.
			List<eldevan.Item> updateItems = items.stream()
					.filter(i -> !i.getName().equals("USERID"))
					.filter(i -> !i.getName().equals("ORGANIZATION_ROLES"))
					.filter(i -> !i.getName().equals("USER_BASED_SECURITY_GROUPS"))
					.collect(Collectors.toList());

			try {
				// An empty remainder skips the account-data request, and role and group handling
				// still run.
				if (!Util.isEmpty(updateItems)) {

					
					// FILENUMBER and WORKER_TYPE identify the account and cannot be changed here.
					List<eldevan.Item> filterFileNum = updateItems.stream()
							.filter(i -> i.getName().equals("FILENUMBER")
									|| i.getName().equals("WORKER_TYPE"))
							.collect(Collectors.toList());
					// The throw lands in the catch blocks below, so no role or group request is
					// sent after it.
					if(filterFileNum.size() >=1) {
						throw new ConnectorException("Update operation cannot be performed on FILENUMBER/WORKER_TYPE");	
					}
					else {
						// The existing map lets the request builder keep values that are not being
						// changed.
						updateAccountData(updateItems, workerID, workerType, existAccMap);
					}
					
				
				}

				// Names are matched ignoring case here but exactly above. An item named
				// "organization_roles" is therefore sent both in the account update and in the
				// role request.
				List<eldevan.Item> newOrgRole = items.stream()
						.filter(i -> i.getName().equalsIgnoreCase("ORGANIZATION_ROLES"))
						.collect(Collectors.toList());

				// Both role attributes go into a single role assignment request.
				List<eldevan.Item> newOrgRoleWithOrgName = items.stream()
						.filter(i -> i.getName().equalsIgnoreCase("ORG_ROLE##ORG_NAME"))
						.collect(Collectors.toList());

				List<eldevan.Item> newSecurityGroups = items.stream()
						.filter(i -> i.getName().equalsIgnoreCase("USER_BASED_SECURITY_GROUPS"))
						.collect(Collectors.toList());

				// Combined list placed in the request map under Role_Items.
				List<eldevan.Item> allRolesItem = new ArrayList<>();

				if (!Util.isEmpty(newOrgRole)) {
					allRolesItem.addAll(newOrgRole);
				}

				if (!Util.isEmpty(newOrgRoleWithOrgName)) {
					allRolesItem.addAll(newOrgRoleWithOrgName);
				}

				// Role assignment runs only when at least one role item was supplied.
				if (!Util.isEmpty(allRolesItem)) {

					// A fresh local map that hides the configMap field, used only to build the
					// role request.
					Map<String, Object> configMap = new HashMap<String, Object>();
					configMap.put("user",
							getRequiredString("user"));
					configMap.put("password",
							getRequiredString("password"));
					configMap.put("WORKER_ID", workerID);
					
					// Set by read, either from the account stylesheet or from the worker lookup.
					String refID = (String) existAccMap.get("SUPERVISORY_ORG_REF_ID");
					
					// null when the caller sent no Organization_Reference_ID_Item; it is still put
					// into the map.
					Item supervisoryOrgRef = items.stream().filter(r -> r.getName().equalsIgnoreCase("Organization_Reference_ID_Item")).findFirst().orElse(null);
					
					// The supervisory organization read from the account, not one taken from the
					// items.
					configMap.put("Organization_Reference_ID", refID);
					// The text Employee or Employee_ID, ignoring case, maps to Employee_ID; any other
					// value is sent as Contingent_Worker_ID. workerType must not be null here.
					configMap.put("WORKER_TYPE",
							workerType.equalsIgnoreCase("Employee") || workerType.equalsIgnoreCase("Employee_ID")
									? "Employee_ID"
									: "Contingent_Worker_ID");
					// The request object reads the items from this key.
					configMap.put("Role_Items", allRolesItem);
					
					// Both the read-back reference ID and any supplied reference item are passed
					// on, and the request object chooses between them.
					configMap.put("Organization_Reference_ID_Item", supervisoryOrgRef);
					// Records failures in result itself instead of throwing for the exception
					// types it handles.
					provisionOrgRoles(configMap, workerID, result);

				}
				// Security groups are sent last and only when some were supplied. Failures
				// propagate to the catch blocks below.
				if (!Util.isEmpty(newSecurityGroups)) {
					provisionSecGroups(workerID, newSecurityGroups, existAccMap);
				}

			} catch (WebServicesSdkException | CloneNotSupportedException ex) {
				// SDK and clone failures go through the handler. A ConnectorException it throws
				// marks the whole update Failed.
				LOG.error(() -> "Error while provisioning for worker :" + ex.getMessage(), ex);
				try {
					// If the handler returns without throwing, nothing is recorded and the status
					// is left as it was.
					exceptionService.handleException(ex, workerID, this.currOpType);
				}catch(ConnectorException e)
				{
					// The error is added to the result rather than thrown, so update still returns
					// normally.
					result.add(e);
					result.setStatus(Result.Status.Failed);
				}
			} catch (Exception ex) {
				// Any other failure, including the FILENUMBER/WORKER_TYPE rejection, is recorded
				// directly.
				LOG.error(() -> "Error while provisioning for worker : " + ex.getMessage(), ex);
				result.add(ex);
				result.setStatus(Result.Status.Failed);
			}

		}

		// Holds the status set by the rename, by any failure, or otherwise the new Result's
		// initial state.
		return result;
	}


	/**
	 * Method to update account data
	 *
	 * @param updateItems List of items to be updated
	 * @param workerID WorkerId for which details is going to update
	 * @param workerType Type of Worker
	 * @param existingWorker Worker Map
	 */
	private void updateAccountData(List<Item> updateItems, String workerID, String workerType ,Map<String, Object> existingWorker) throws WebServicesSdkException, CloneNotSupportedException, ParseException {

		// The request builder gets the existing account map so it can fill in values the items do
		// not supply.
		String updateRequestXml = WorkdayAccountsRequest.updateWorkdayAccountXmlRequest(workerID,workerType,updateItems, existingWorker).toXML();

		// This log includes every changed attribute value.
		LOG.debug(() -> "Update workday account request xml " + updateRequestXml);

			// The same configured URL is used for the account update and the security group
			// request.
			String url  = getRequiredString("url");

		// The double-brace map is an anonymous HashMap subclass. It copies the
		// Include_Reference_Descriptors_In_Response setting into the SOAP header.
		String requestXml = SOAPXMLRequestUtility

				.createXMLSOAPRequest(SOAPXMLRequestUtility.createXMLSoapHeaderEnvelope(this.config.getString("user"), 
						this.config.getString("password"), new HashMap<String,Object>() {{ put("Include_Reference_Descriptors_In_Response", config.getString("Include_Reference_Descriptors_In_Response")); }}), updateRequestXml);
		
		// Posted as raw XML to the URL, not through the config service stub.
		WorkdayAccountsService.executeUpdateAccountRequest(requestXml, url);
	}
	

	/**
	 * Provision organization roles.
	 * @param configMap configuration map.
	 * @param workerId Worker ID
	 * @param result Result object.
	 */
	private void provisionOrgRoles(Map<String, Object> configMap, String workerId, Result result)
	{
		// The Staffing endpoint comes from the configured URL by text replacement. For example,
		// ".../service/Human_Resources" becomes ".../service/Staffing"; a URL without that text
		// stays the same.
		String staffingAPIUrl = getRequiredString("url").replace("Human_Resources", "Staffing");
		// Built from the map update assembled: credentials, WORKER_ID, WORKER_TYPE,
		// Organization_Reference_ID, Role_Items and the reference item.
		WorkdayAccountsRolesRequest workerRoles = new WorkdayAccountsRolesRequest(configMap);
		
		// Serialized once for the first attempt; the retry rebuilds it from the changed map.
		String workerAddRoleXmlRequest = workerRoles.toXml();
		
		/**
		 * Hitting the Assign roles service to add roles to the worker.
		 */
		try 
		{
			// Only WebServicesSdkException and CloneNotSupportedException are caught. Other
			// exceptions propagate to update's catch.
			WorkdayAccountsService.executeAssignRolesRequest(workerAddRoleXmlRequest, staffingAPIUrl);
		}
		catch (WebServicesSdkException | CloneNotSupportedException ex) {
			// The first failure goes to the handler. The retry depends on the text of the
			// ConnectorException it throws.
			LOG.debug(() -> "Error while provisioning role for employee type : " + ex.getMessage());
		
		// If the handler returns without throwing, nothing is recorded and the role step counts as
		// done.
		try 
    	{
    		// Sent with the UPDATE type that update set before calling here.
    		exceptionService.handleException(ex, workerId, this.currOpType);
    	}
    	catch(ConnectorException ce)
    	{
    		// The message is matched on a fixed phrase; any other wording is recorded below as a
    		// failure.
    		String excMsg = ce.getMessage();
    		// On this message the request is resent once as a contingent worker.
    		if(Util.isNotNullOrEmpty(excMsg) && excMsg.contains("Role assignees must be current members of the security groups specified for the role"))
    		{
    			LOG.debug(()-> "Retrying operation with contractor as current worker can be future or past terminated employee");
    			
    			// Changes the caller's map in place, so the retry request reads
    			// Contingent_Worker_ID.
    			configMap.put("WORKER_TYPE", "Contingent_Worker_ID");
    			// A new request object is needed because the first one was built from the old
    			// WORKER_TYPE.
    			workerRoles = new WorkdayAccountsRolesRequest(configMap);
    			String workerAddRoleXmlRequestForContractor = workerRoles.toXml();
    			
    			/**
    			 * Hitting the Assign roles service to add roles to the worker.
    			 */
    			try 
    			{
    				// A successful retry leaves result untouched.
    				WorkdayAccountsService.executeAssignRolesRequest(workerAddRoleXmlRequestForContractor, staffingAPIUrl);
    			}
    			catch (WebServicesSdkException | CloneNotSupportedException cce) {
    				// A failed retry sends the first exception, ex, to the handler again, not cce.
    				LOG.debug(() -> "Error while provisioning role contractor type : " + cce.getMessage());
    	    		try 
    	        	{
    	        		// Only a ConnectorException from this second handler call leads to a
    	        		// recorded failure.
    	        		exceptionService.handleException(ex, workerId, this.currOpType);
    	        	}
    	        	catch(ConnectorException e)
    	        	{
    	        		// What is recorded is the first ConnectorException, ce, from the original
    	        		// attempt.
    	        		result.add(ce);
    	    			result.setStatus(Result.Status.Failed);
    	        	}
    			}
    		}
    		else {
    			// Other role errors are recorded and the status is set to Failed without a retry.
    			result.add(ce);
    			result.setStatus(Result.Status.Failed);
    		}


    	}
		}	
		
	}

	/**
	 * Method to provision security groups.
	 * @param workerId worker id
	 * @param securityGroupsItem List of security groups
	 * @param workerMap map of existing worker
	 */
	private void provisionSecGroups(String workerId ,List<eldevan.Item> securityGroupsItem, Map<String, Object> workerMap) throws WebServicesSdkException, CloneNotSupportedException, ConnectorException 
	{
		// Sends the security groups for one worker as raw SOAP to the configured URL. Failures are
		// not caught here; they propagate to update.
		String url  = getRequiredString("url");
		// Same envelope and header setting as updateAccountData. The body comes from the items
		// plus the existing worker map.
		String requestXml = SOAPXMLRequestUtility
				
				.createXMLSOAPRequest(SOAPXMLRequestUtility.createXMLSoapHeaderEnvelope(this.config.getString("user"), 
						this.config.getString("password"), new HashMap<String,Object>() {{ put("Include_Reference_Descriptors_In_Response", config.getString("Include_Reference_Descriptors_In_Response")); }}),
						WorkdayAccountsRequest.createPutAssignUserBasedSecurityGroupsRequest(workerId, securityGroupsItem, workerMap));
		
		// A single put-assign request carries all supplied groups.
		WorkdayAccountsService.executePutAssignSecGrpsRequest(requestXml, url);
	}

	/**
	 * Attempts to enable the Workday Account on the resource.
	 * 
	 * @param workerID Worker id
	 * @param options Optional parameters.
	 * @return Aggregated results for enable operation
	 */
	public Result enable(String workerID, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		// Sends a request only when the account is disabled; an enabled account returns Committed
		// with a message.
		LOG.debug(() -> "Enabling Workday Account for id: " + workerID);
		Map<String, Object> existAccMap = null;
		String workerType = null;
		Boolean isDisabled = null;
		String userName = null;
		LoggerUtil.setOperation(LoggerUtil.opEnable);
		LoggerUtil.setNativeIdentity(workerID);
		// read supplies the current state; it throws ObjectNotFoundException when no account
		// exists.
		existAccMap = read(workerID);
		if (existAccMap == null) {
			throw new ObjectNotFoundException(workerID);
		}
		userName = (String) existAccMap.get("USERID");
		workerType = (String) existAccMap.get("WORKER_TYPE");
		isDisabled = (Boolean) existAccMap.get("ACCOUNT_DISABLED");

		final String finalUserName = userName;
		final String finalWorkerType = workerType;
		final Boolean finalIsDisabled = isDisabled;
		LOG.debug(() -> "Workday Account Details before Enable as : Username: " + finalUserName + " worker Type: "
				+ finalWorkerType + " Account status: " + finalIsDisabled);
		Result result = new Result();
		this.currOpType = ExceptionOperationTypes.ENABLE;

		// ACCOUNT_DISABLED must be present as a Boolean. A missing value makes this unboxing throw
		// NullPointerException.
		if (!isDisabled) {
			result.setStatus(Result.Status.Committed);
			List<Object> list = new ArrayList<>();
			list.add("Workday Account is already Enabled");
			result.setMessages(list);
			return result;

		} else {
			// Sends false as the new disabled flag, with no password change.
			result = updateOrEnableOrDisable(userName, false, workerType, workerID, this.currOpType, null, false);
			return result;
		}

	}

	/**
	 * Attempts to disable the account on the resource.
	 * 
	 * @param workerID Worker id
	 * @param options Optional parameters.
	 * @return Aggregated results for disable operation
	 */
	public Result disable(String workerID, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		// Mirror of enable: sends a request only when the account is currently enabled.
		LOG.debug(() -> "Disabling Workday Account for id: " + workerID);
		Map<String, Object> existAccMap = null;
		String workerType = null;
		Boolean isDisabled = null;
		String userName = null;
		LoggerUtil.setOperation(LoggerUtil.opDisable);
		LoggerUtil.setNativeIdentity(workerID);
		// read throws ObjectNotFoundException when no account exists, before the state is checked.
		existAccMap = read(workerID);
		if (existAccMap == null) {
			throw new ObjectNotFoundException(workerID);
		}
		userName = (String) existAccMap.get("USERID");
		workerType = (String) existAccMap.get("WORKER_TYPE");
		isDisabled = (Boolean) existAccMap.get("ACCOUNT_DISABLED");

		final String finalUserName = userName;
		final String finalWorkerType = workerType;
		final Boolean finalIsDisabled = isDisabled;
		LOG.debug(() -> "Workday Account Details before Disable as : Username: " + finalUserName + " worker Type: "
				+ finalWorkerType + " Account status: " + finalIsDisabled);
		Result result = new Result();
		this.currOpType = ExceptionOperationTypes.DISABLE;

		// Already disabled returns Committed with a message and makes no remote call.
		if (isDisabled) {
			result.setStatus(Result.Status.Committed);
			List<Object> list = new ArrayList<>();
			list.add("Workday Account is already Disabled");
			result.setMessages(list);
			return result;

		} else {
			// Sends true as the new disabled flag.
			result = updateOrEnableOrDisable(userName, true, workerType, workerID, this.currOpType, null, false);
			return result;
		}

	}

	/**
	 * Set or change password for an existing account.
	 *
	 * @param id String name for the account.
	 * @param newPassword New password for the account.
	 * @param currentPassword Current password for the account.
	 * @param expiration Expiration date for password
	 * @param options Optional parameters.
	 * @return Aggregated results for update operation
	 */
	@Override
	public Result setPassword(String id, String newPassword, String currentPassword, Date expiration,
			Map<String, Object> options) throws ConnectorException {

		// Sends the new password with the account's current name, type and disabled state, so only
		// the password and next-sign-in flag change.
		Map<String, Object> existAccMap = null;
		String workerType = null;
		String userName = null;
		LoggerUtil.setOperation(LoggerUtil.opChangePassword);
		LoggerUtil.setNativeIdentity(id);
		// Read from connector configuration, not from the caller's options, so it applies to every
		// password change.
		boolean setNewPasswordAtNextSignIn = this.config.getBoolean("REQUIRE_NEW_PASSWORD_AT_NEXT_SIGN_IN");
		
		LOG.debug(() -> "changing Password for Workday Account for id: " + id + " and setNewPasswordAtNextSignIn is: "+setNewPasswordAtNextSignIn);
        // read throws ObjectNotFoundException for a missing account before the emptiness check.
        existAccMap = read(id);
        if (Util.isEmpty(existAccMap)) {
			throw new ObjectNotFoundException(id);
		}
        userName = (String) existAccMap.get("USERID");
		workerType = (String) existAccMap.get("WORKER_TYPE");
		
		final String finalUserName = userName;
		final String finalWorkerType = workerType;
		LOG.debug(() -> "Workday Account Details before Change Password as : Username: " + finalUserName + " worker Type: "
				+ finalWorkerType);
		Result result = null;
		this.currOpType = ExceptionOperationTypes.SETPASSWORD;
		// The current disabled state is read through Util.otob and sent back unchanged.
		result = updateOrEnableOrDisable(userName, Util.otob(existAccMap.get("ACCOUNT_DISABLED")), workerType, id, this.currOpType, newPassword, setNewPasswordAtNextSignIn);
		// updateOrEnableOrDisable throws on failure, so this line runs only after a successful
		// request.
		result.setStatus(Result.Status.Committed);
		return result;
		
	}

	/**
	 * Method to update the user's account details like account disabled , workerid, username and password on the basis of opertaion passed
	 *
	 * @param userName username of user
	 * @param isDisabled account is disabled true or false
	 * @param workerType type of worker
	 * @param workerID worker id
	 * @param currOpType operation type value
	 * @param password password of user in case of change password opeation
	 * @param setNewPasswordAtNextSignIn whether a new password is required at next sign in
	 * @return Result object which holds the iteration status for create, update, Delete, Change Password etc.
	 * @throws ConnectorException
	 */
	public Result updateOrEnableOrDisable(String userName, Boolean isDisabled, String workerType,
			String workerID, ExceptionOperationTypes currOpType, String password, Boolean setNewPasswordAtNextSignIn) {

		// Sends one account update request. The worker type read from the account decides the ID
		// kind. With an empty type, the request is tried as Employee and then as
		// Contingent_Worker.
		Result result = new Result();
		// workerType must not be null here, or isEmpty throws NullPointerException.
		if (!workerType.isEmpty()) {
			try {
				// Any failure with a known type is rethrown as ConnectorException, and the local
				// result is discarded.
				executeUpdateRequest(userName, isDisabled, workerType, workerID, password, setNewPasswordAtNextSignIn);
				result.setStatus(Result.Status.Committed);
			} catch (Exception ex) {
				result.setStatus(Result.Status.Failed);
				LOG.error(()-> "Exception while performing " + currOpType + " operation for workday account: " + ex.getMessage(), ex);
				throw new ConnectorException("Exception while performing " + currOpType + " operation for workday account: " + ex.getMessage(), ex);
			}
		} else {
			// An empty type is first tried as "Employee".
			try {
				// The retry below needs a specific validation message to run; other errors are
				// rethrown at once.
				executeUpdateRequest(userName, isDisabled, "Employee", workerID, password, setNewPasswordAtNextSignIn);
				LOG.debug(()-> "Worker type not available. Executing request with worker type: " + "Employee");
				result.setStatus(Result.Status.Committed);
			} catch (Exception e) {
				// Only Validation_FaultMsg is examined; its first validation error is assumed to
				// exist.
				if (e instanceof Validation_FaultMsg) {
					Validation_FaultMsg valFaultExc = (Validation_FaultMsg) e;
					// On this message the same update is resent as Contingent_Worker. For example,
					// with an empty type, an employee fault with this text followed by a
					// successful contractor call returns Committed.
					if (valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage()
							.contains("No Workday Account found for referenced Worker.")) {
						try {
							// The same values are resent; only the worker type changes.
							executeUpdateRequest(userName, isDisabled, "Contingent_Worker", workerID, password, setNewPasswordAtNextSignIn);
							LOG.debug(()-> "Worker type not available. Executing request with worker type: " + "Contingent_Worker");
							result.setStatus(Result.Status.Committed);
							return result;
						} catch (Exception invokeException) {
							LOG.error(()-> "Exception while performing " + currOpType + " operation for workday account: " + e.getMessage(), e);
							throw new ConnectorException(
									"Exception while performing " + currOpType + " operation for workday account: " + e.getMessage(), e);

						}
					}
				}
				// Reached for other faults, and the employee exception is what gets wrapped in the
				// thrown ConnectorException.
				result.setStatus(Result.Status.Failed);
				LOG.error(()-> "Exception while performing " + currOpType + " operation for workday account: " + e.getMessage(), e);
				throw new ConnectorException("Exception while performing " + currOpType + " operation for workday account: " + e.getMessage(), e);
			}
		}
		return result;

	}

	/**
	 * Updates the user's account information in workday.
	 *
	 * @param userName username of user
	 * @param isActive account state flag passed to the request
	 * @param workerType type of worker
	 * @param workerID worker id
	 * @param password password of user in case of change password opeation
	 * @param setNewPasswordAtNextSignIn whether a new password is required at next sign in
	 * @throws Exception
	 */
	public void executeUpdateRequest(String userName, Boolean isActive, String workerType,
			String workerID, String password, Boolean setNewPasswordAtNextSignIn)
			throws Exception {
		// The flag callers pass as isDisabled arrives here as isActive and goes to the request
		// builder unchanged.
		Workday_Account_for_Worker_Update workdayAccountUpdateReqeust = WorkdayAccountsRequest
				.updateWorkdayAccountRequest(userName, isActive, workerType, workerID, password, setNewPasswordAtNextSignIn);
		// Sent through the config service stub, unlike the raw-XML calls elsewhere.
		WorkdayAccountsService.executeUpdateWorkdayAccountRequest(workdayAccountUpdateReqeust, this.configService);

	}

	/**
	 * To add a workday account on the resource.
	 * @param policyMap The attributes to create
	 * @param configMap configuration map
	 * @throws Exception
	 */
	public void executeAddRequest(Map<String, Object> policyMap, Map<String, Object> configMap)
			throws Exception {
		// Sets CREATE here as well, so handler calls during the add carry that type.
		this.currOpType = ExceptionOperationTypes.CREATE;
		// The policy map holds the caller's items plus FILENUMBER set by create.
		Workday_Account_for_Worker_Add addWorkdayAccountRequest = WorkdayAccountsRequest.addWorkdayAccountRequest(policyMap);
	    // The unmasked XML is what gets sent; masking below affects only the log.
	    String rawRequest = addWorkdayAccountRequest.toXML();	    
	    
	    // Masking applies only when the tag is written exactly as <bsvc:Password>.
	    if(rawRequest.contains("<bsvc:Password>")) {	  
	    	String replacement = "******";
	    	String TagName = "bsvc:Password";
    	    // The non-greedy group replaces each password value. For example,
    	    // <bsvc:Password>abc</bsvc:Password> is logged as
    	    // <bsvc:Password>******</bsvc:Password>. Without DOTALL, "." does not match line
    	    // breaks.
    	    final String content = rawRequest.replaceAll("<"+TagName+">(.+?)<\\/"+TagName+">","<"+TagName+">"+replacement+"</"+TagName+">");
    		
	    	LOG.debug(()-> "Add Workday account Request is: " + content);
	    }			
	    else {
	    	LOG.debug(()-> "Add Workday Account Request is: " + rawRequest);
		}		   
	    // The raw request is wrapped using settings from configMap before being sent.
	    String addWorkdayAccountRequestString = WorkdayAccountsService.prepareAddWorkdayAccountRequest(rawRequest, configMap);               
		// The same configMap also supplies the connection settings.
		WorkdayAccountsService.executeAddWorkdayAccountRequest(addWorkdayAccountRequestString, configMap);          
	}
	
	

	/**
	 * Returns iterator of workday accounts.
	 * @param filter Filter object
	 * @return iterator of workday accounts.
	 */
	public Iterator<Map<String, Object>> iterate(Filter filter) 
	{
		// Returns the shared iterator field after setting it for the current object type.
		LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
		// Log context is set to "account" even when groups are being listed.
		LoggerUtil.setObjectType("account");
		this.currOpType = ExceptionOperationTypes.ITERATE;
		// A group iterator with a null id lists all groups.
		if("group".equals(getObjectType())) 
		{
				try {
					// If construction fails and the handler returns, it keeps any earlier
					// iterator, or null.
					this.it = new WorkdayAccountsGroupIterator(config,null);
				} catch (Exception ex) {
					LOG.error(() -> "Exception while aggregating security groups" + ex.getMessage());
					exceptionService.handleException(ex, null, this.currOpType);
				}	
		}	
		else if("account".equals(getObjectType()))
		{
			// Schema setup and stub fetch must come before the iterator, which uses both
			// stylesheets.
			try
			{
				//Initialize the schema configuration.
				setSchemaConfiguration();			
				// The stub is fetched here as a failure check; the iterator below gets
				// configService, not this field.
				this._workDayHumanResourceStub=configService.getHumanResourceStub();
			} catch (Exception ex2) {
				LOG.error(() -> "Error while aggregation : " + ex2.getMessage());
				exceptionService.handleException(ex2, null, this.currOpType);
			}
			
			try {
				// includeRoles comes from the schema setup just above.
				this.it = new WorkdayAccountsIterator(config, this.configService, this.xsltRequestForWorkerIDs, this.xsltRequestWorkdayAccounts, this.includeRoles);			
			} catch (Exception ex1) {
				LOG.error(() -> "Exception while aggregating worker's accounts  " + ex1.getMessage());
				exceptionService.handleException(ex1, null, this.currOpType);
		
			}
				
		}
		
		// Other object types return whatever it already held.
		return it;

	}

	@Override
	public void close() 
	{
		// A null check lets close run twice, or before setObjectType.
		if(this.configService!=null)
		{
			this.configService.release();
		}
		// After this, every remote call needs setObjectType again to rebuild the service.
		this.configService = null;
	}
	
	/**
	 * Returns a list of items which represents entitlement attributes to be updated.
	 * @param items List of entitlement attributes to be updated.
	 * @return List of items to be updated.
	 */
	private List<eldevan.Item> getEntitlementItems(List<eldevan.Item> items){
		
		//Keep only the entitlement items.
		List<eldevan.Item> updateItems = items.stream()
				.filter(i -> i.getName().equals("ORGANIZATION_ROLES") || i.getName().equals("USER_BASED_SECURITY_GROUPS") || i.getName().equals("ORG_ROLE##ORG_NAME")).collect(Collectors.toList());
		
		// Exact-name filter for the three entitlement attributes. create sends these through
		// update after the account exists.
		return updateItems;
	}
	
	/**
	 * Create an account on the resource.
	 * @param id String name for the account.
	 * @param items Attributes for the account.
	 * @return Aggregated results for create operation
	 */
	public Result create(String id, List<eldevan.Item> items) throws ConnectorException, ObjectAlreadyExistsException, UnsupportedOperationException 
	{
		// Order: validate input, check that the worker has a supervisory organization, add the
		// account, read it back, apply entitlements through update, then read the final state into
		// the result.
		Result result = new Result();
		String workertype=  null;
		LOG.debug(() -> "Creating Workday Account for id: " + id);
		LoggerUtil.setOperation(LoggerUtil.opCreate);
		try
		{
			//fetching policy map from item list.
			Map<String, Object> policyMap = itemsToMap(items);
			
			//adding user input values to policy map
			policyMap.put("FILENUMBER",id);
			
			String orgRoleXpath = this.config.getString("organizationRoleXpath");
			
			if(Util.isNothing(orgRoleXpath))
				orgRoleXpath = "ns1:Worker_Data/ns1:Role_Data/ns1:Organization_Role_Data/ns1:Organization_Role/ns1:Organization_Role_Reference/ns1:ID[@ns1:type='Organization_Role_ID']";
			
			// Missing WORKER_TYPE or USERID stops creation before any remote call.
			if(Util.isNullOrEmpty((String) policyMap.get("WORKER_TYPE")) || Util.isNullOrEmpty((String) policyMap.get("FILENUMBER")) || Util.isNullOrEmpty((String) policyMap.get("USERID")))
			{
				throw new ConnectorException("err_workday_empty_credentials");
			}
			
			// Accepted types are matched ignoring case: "employee" becomes Employee_ID and
			// "Contingent_Worker" becomes Contingent_Worker_ID. Anything else is rejected.
			if("Employee".equalsIgnoreCase((String) policyMap.get("WORKER_TYPE")) )
			{
				workertype = "Employee_ID";
			}
			else if ("Contingent_Worker".equalsIgnoreCase((String) policyMap.get("WORKER_TYPE")))
			{
				workertype = "Contingent_Worker_ID";
			}
			else
			{
				throw new ConnectorException("err_workday_un_identified_workertype");
			}
			
			// Looks up the worker before the add, with excludeTerminatedWorker true.
			String getWorkerResponse = WorkdayAccountsHelper.getSingleWorkerResponseWithRoles(id, workertype, this.configService, true);
			
			LOG.debug(() -> "get worker response before create is: " + getWorkerResponse);
			
			// An account needs a supervisory organization. An empty result stops creation below.
			HashMap<Object,Object> getSupervisoryOrganizationMap = WorkdayAccountsHelper.getSupervisoryOrganization(getWorkerResponse, WorkdayAccountsHelper.getSupervisoryOrgXpath(this.config));
			
			// Checks only that the map is non-empty; the organization value itself is not used
			// here.
			if(Util.isEmpty(getSupervisoryOrganizationMap))
			{
				LOG.error(() -> "No Supervisory Organisation found for worker: " + id + ", can not create account");
				throw new ConnectorException("err_workday_supervisory_organisation_not_found");
			}
			
			this.currOpType = ExceptionOperationTypes.CREATE;
			// Uses the configMap field (url, credentials and settings), not a per-call map.
			executeAddRequest(policyMap, this.configMap);

			// Committed is set before the read-back. A not-found from read then goes to the catch,
			// which marks the result Failed.
			result.setStatus(Result.Status.Committed);			
			// read throws rather than returning null, so a missing account reaches the catch.
			Map<String, Object> mapAfterAdd = read(id);				
			if (mapAfterAdd == null) {
				throw new ConnectorException("Account not found for-" + id +".Check if any Business Process approval required");
			}			
			// Roles and groups can only be assigned once the account exists, so they are sent in a
			// second step.
			List<eldevan.Item> updateItems = getEntitlementItems(items);
			if(!Util.isEmpty(updateItems))
			{
				// update's result replaces this one, so a failed role or group step changes the
				// returned status.
				result = update(id, updateItems);
			}			
			// Reads again so the returned object shows the entitlements just applied.
			Map<String, Object> mapAfterUpdate = read(id);
			if(mapAfterUpdate== null)
			{
				throw new ObjectNotFoundException(id);
			}
			if(!Util.isEmpty(mapAfterUpdate))
			{
				result.setObject(mapAfterUpdate);
			}	
			
				
		}
		
		catch(Exception ex)
		{
			// currOpType is set to CREATE only just before the add, so an earlier failure is
			// logged and handled under the type the previous operation left.
			LOG.error(()-> "Exception while performing " + currOpType + " operation: " + ex.getMessage(), ex);
			result.setStatus(Result.Status.Failed);
			try
	    	{
				// If the handler returns normally, the original exception is added to the result.
				exceptionService.handleException(ex, null, currOpType);
				result.add(ex);
	    	}
	    	catch(Exception e)
	    	{
	    		// If the handler throws, its exception is recorded instead, and the status stays
	    		// Failed.
	    		result.setStatus(Result.Status.Failed);
	    		result.add(e);
	    	}
			
		}
		return result;
	}
	

}
