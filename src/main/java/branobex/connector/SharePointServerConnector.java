/*
 * Connects to a remote service named SPServerConnector through RPC requests to test the
 * configuration, read one user or group, page through users or groups, and provision plan
 * requests. Each operation copies the application attributes into a map, encodes the password,
 * places the map under "Application" in the request data and turns returned maps into
 * ResourceObjects through defaultTransformObject. Test-configuration failures are sorted by
 * message text into configuration or timeout exceptions with message keys. Provisioning sends each
 * plan request on its own, splits multi-valued non-set group changes into one request per group,
 * attaches matching before and after rules, and writes per-attribute results back onto the plan.
 * Iteration asks for pages lazily, passes the request id from each response into the next request
 * until a response reports completion, and sends TerminateRequest on close.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.tools.xml.PersistentArrayList;

/**
 * Every RPC built here names RPC_SERVICE with one of these operations: testConfiguration,
 * getObject, iterateObjects, provision or TerminateRequest.
 */
public class SharePointServerConnector extends AbstractIQserviceConnector
{
	private static Log _log = LogFactory.getLog(SharePointServerConnector.class);
	public static final String CONFIG_SHAREPOINT_SERVER = "SharePointServer";
	
	public static final String CONFIG_IQSERVICEPORT = "IQServicePort";
	public static final String CONFIG_IQSERVICEHOST = "IQServiceHost";
	public static final String CONFIG_PAGE_SIZE = "pageSize";
	public static final String DEFAULT_IQSERVICE_PORT = "5050";
	/**
	 * The service name sent with every RpcRequest built in this class, including the cancel
	 * request sent from the iterator's close.
	 */
	private static final String RPC_SERVICE = "SPServerConnector";
	public static final String CONNECTOR_TYPE = "MicrosoftSharePointServer";
	
	/**
	 * Used as the name of the first default attribute, so the account name is read under the key
	 * "user".
	 */
	public static final String CONFIG_NATIVE_USER = "user";
	public static final String CONFIG_NATIVE_GROUP = "group";
	
	/**
	 * Read in processObjectRequest: when absent the connector reports results per attribute; when
	 * present it is parsed with Util.atob and stored back as a Boolean before the map is sent.
	 */
	public static final String CONFIG_ATTRIBUTE_LEVEL_RESULT = "setAttributeLevelResult";
	
	/**
	 * initializeLists reads and writes these same keys as string literals, so renaming a constant
	 * alone does not change its behavior.
	 */
	public static final String CONFIG_INCLUDE_SITE_COLLECTIONS = "includeSiteCollections";
	public static final String CONFIG_EXCLUDE_SITE_COLLECTIONS = "excludeSiteCollections";

	// Error strings
	private static final String ERROR_GIVEN_FINAL_BLOCK_NOT_PROPERLY_PADDED = "Given final block not properly padded";
	/**
	 * These fragments are matched by substring against exception messages in
	 * selectBucketException, where the first matching branch wins.
	 */
	private static final String ERROR_WHILE_EXECUTING_ADD_PASSNAPIN = "Error While executing Add-PSSnapin";
	private static final String ERROR_FAILED_TO_CONNECT_SHAREPOINT_SERVER = "Failed to connect to the SharePoint Server";
	private static final String ERROR_INVALID_USERNAME_OR_PASSWORD = "Either UserName or password is invalid OR the user doesn't have required access";
	private static final String ERROR_CONNECTION_REFUSED_BY_HOST = "Connection refused: connect";
	private static final String ERROR_PORT_OUT_OF_RANGE = "port out of range";
	private static final String ERROR_CONNECTION_TIME_OUT = "Connection timed out";
	private static final String ERROR_WHILE_CREATING_NEW_POWERSHELL_SESSION = "Exception while creating new PowerShell Session";
	private static final String ERROR_SHAREPOINT_SERVER_HOST_BLANK = "Cannot validate argument on parameter 'ComputerName'";
	private static final String ERROR_USERNAME_BLANK = "Cannot process argument because the value of argument \"userName\" is null";
	private static final String ERROR_PASSWORD_BLANK = "Required attribute [password]  is not defined";
	private static final String ERROR_IQSERVICE_HOST_BLANK = "IQServiceHost value was null";
	private static final String ERROR_IQSERVICE_PORT_BLANK = "connect: Address is invalid on local machine, or port is not valid on remote machine";
	private static final String ERROR_UNKNOWN_HOST = "Unknown Host";
	private static final String ERROR_NO_ROUTE_TO_HOST = "No route to host: connect";


	
public SharePointServerConnector(Application app)
{
	super(app);
}

public SharePointServerConnector(Application app, String logInspector)
{
	super(app, logInspector);
}

/**
 * @MethodName : initializeLists
 * @Description : Initialize list type of attributes
 */
protected void initializeLists(Map<String, Object> attributesMap) throws ConnectorException {
	// Both lists are cast without a type check, so a non-List value raises ClassCastException,
	// which the catch below turns into InvalidConfigurationException.
	try {
		// Initialize list type application attributes
		List includeListOfSites = (List)attributesMap.get("includeSiteCollections");
		List excludeListOfSites = (List)attributesMap.get("excludeSiteCollections");

		// A list holding the text "null" or a null element is emptied as a whole, not only that
		// entry: ["null", "siteA"] becomes []. The maps callers pass are shallow HashMap copies,
		// so clear() acts on the same List object the attribute map from getAttributes holds.
		if(includeListOfSites != null && (includeListOfSites.contains("null") || includeListOfSites.contains(null)))
			includeListOfSites.clear();
		if(excludeListOfSites != null && (excludeListOfSites.contains("null") || excludeListOfSites.contains(null)))
			excludeListOfSites.clear();

		// A missing key is written back as null, so after this call both keys are always present
		// in the map.
		attributesMap.put("includeSiteCollections",includeListOfSites);
		attributesMap.put("excludeSiteCollections",excludeListOfSites);
	} catch (Exception ex) {
		if (_log.isErrorEnabled())
			_log.error("Exception while initializing Application attributes : "
					+ ex);
		// Any failure, including a bad cast, reaches callers as a configuration error that keeps
		// the original message and cause.
		throw new InvalidConfigurationException(ex.getMessage(), ex);
		}
	
	}

public String getConnectorType() {
	
    return CONNECTOR_TYPE;
	}


/**
 * This method validates the Application Configurations by finding the connectivity. If the validation fails
 * it throws appropriate errors.
 * 
 * @MethodName :testConfiguration
 */
public void testConfiguration() throws ConnectionFailedException, ConnectorException
{
	try {
	    LoggerUtil.setApplication(getApplication().getName());
	    LoggerUtil.setAppType(getApplication().getType());
	    LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
	
	    // getService registers "password" as an encrypted attribute on the returned service before
	    // any request is sent.
	    RPCService service = getService();
	    // The copy lets the password be replaced by its encoded form without changing the
	    // connector's own attribute map.
	    Map App = new HashMap(getAttributes());
	    initializeLists(App);
	    Map Data = new HashMap();
	    // The password is encoded only when present; a missing password is simply not sent, and
	    // the remote side reports that case.
	    if(App.get("password") != null) {				
	    	String encodedValue = RPCService.encode(App.get("password").toString());
			App.put("password", encodedValue);
		}
	    Data.put("Application", App);
	    RpcRequest request = new RpcRequest(RPC_SERVICE, "testConfiguration", Data);
	    // The response is ignored; a test passes when execute returns without throwing.
	    service.execute(request);	    
	} catch(Exception e) {
		if (_log.isErrorEnabled())
			_log.error("Test Connection failed with error : ", e);
		// Every failure, including runtime ones, is replaced by the categorized exception, whose
		// cause is the original exception.
		ConnectorException ex = selectBucketException(e);
		throw ex;
	}
}

	
/**
 * Checks the message against the known fragments in a fixed order and builds an exception carrying
 * message keys for the detailed error and a suggestion. Because the first match wins, a message
 * holding both "Failed to connect to the SharePoint Server" and "Connection timed out" is reported
 * as a server connection error, not a timeout. A null message skips every branch and yields a
 * plain ConnectorException.
 */
private ConnectorException selectBucketException(Exception exception) {
	if (_log.isInfoEnabled()) {
		_log.info("selecting bucket exception");
	}
	ConnectorException connectorEx = new ConnectorException();
	if ((exception.getMessage() != null
			&& exception.getMessage().contains(ERROR_GIVEN_FINAL_BLOCK_NOT_PROPERLY_PADDED))) {
		InvalidConfigurationException ex = new InvalidConfigurationException(exception);
		ex.setDetailedError("sharepoint_suggestion_iqservice_is_of_old_version",
										new Object[] { exception.getMessage() });
		ex.setPossibleSuggestion("sharepoint_suggestion_iqservice_is_of_old_version");
		
		connectorEx = ex;
	} else if ((exception.getMessage() != null
			&& exception.getMessage().contains(ERROR_WHILE_EXECUTING_ADD_PASSNAPIN))) {
			InvalidConfigurationException ex = new InvalidConfigurationException(exception);
			ex.setDetailedError("sharepoint_error_while_executing_add_pssnapin_command",
										new Object[] { exception.getMessage() });
			ex.setPossibleSuggestion("sharepoint_suggestion_while_executing_add_passnapin_command");
			
			connectorEx = ex;	
	} else if ((exception.getMessage() != null
			&& exception.getMessage().contains(ERROR_FAILED_TO_CONNECT_SHAREPOINT_SERVER))) {
			InvalidConfigurationException ex = new InvalidConfigurationException(exception);
			ex.setDetailedError("sharepoint_error_while_connecting_sharepoint_server",
														new Object[] { exception.getMessage() });
			ex.setPossibleSuggestion("sharepoint_suggestion_while_connecting_sharepoint_server");
			
			connectorEx = ex;
	} else if ((exception.getMessage() != null
			&& exception.getMessage().contains(ERROR_WHILE_CREATING_NEW_POWERSHELL_SESSION))) {
			InvalidConfigurationException ex = new InvalidConfigurationException(exception);
			ex.setDetailedError("sharepoint_error_while_creating_new_powershell_session",
														new Object[] { exception.getMessage() });
			ex.setPossibleSuggestion("sharepoint_suggestion_while_creating_new_powershell_session");
			
			connectorEx = ex;
	} else if ((exception.getMessage() != null
			&& exception.getMessage().contains(ERROR_SHAREPOINT_SERVER_HOST_BLANK))) {
			InvalidConfigurationException ex = new InvalidConfigurationException(exception);
			ex.setDetailedError("sharepoint_error_sharepoint_server_host_blank",
										new Object[] { exception.getMessage() });
			ex.setPossibleSuggestion("sharepoint_suggestion_sharepoint_server_host_blank");
			
			connectorEx = ex;
			
	} else if ((exception.getMessage() != null
			&& exception.getMessage().contains(ERROR_USERNAME_BLANK))) {
			InvalidConfigurationException ex = new InvalidConfigurationException(exception);
			ex.setDetailedError("sharepoint_error_username_blank",
										new Object[] { exception.getMessage() });
			ex.setPossibleSuggestion("sharepoint_suggestion_username_blank");
			
			connectorEx = ex;
	} else if ((exception.getMessage() != null
			&& exception.getMessage().contains(ERROR_PASSWORD_BLANK))) {
			InvalidConfigurationException ex = new InvalidConfigurationException(exception);
			ex.setDetailedError("sharepoint_error_password_blank",
										new Object[] { exception.getMessage() });
			ex.setPossibleSuggestion("sharepoint_suggestion_password_blank");
			
			connectorEx = ex;
	} else if ((exception.getMessage() != null
			&& exception.getMessage().contains(ERROR_IQSERVICE_HOST_BLANK))) {
			InvalidConfigurationException ex = new InvalidConfigurationException(exception);
			ex.setDetailedError("sharepoint_error_iqservice_host_blank",
										new Object[] { exception.getMessage() });
			ex.setPossibleSuggestion("sharepoint_suggestion_iqservice_host_blank");
				
			connectorEx = ex;
	} else if ((exception.getMessage() != null
			&& exception.getMessage().contains(ERROR_IQSERVICE_PORT_BLANK))) {
			InvalidConfigurationException ex = new InvalidConfigurationException(exception);
			ex.setDetailedError("sharepoint_error_iqservice_port_blank",
										new Object[] { exception.getMessage() });
			ex.setPossibleSuggestion("sharepoint_suggestion_iqservice_port_blank");
		
			connectorEx = ex;
	} else if ((exception.getMessage() != null
			&& exception.getMessage().contains(ERROR_INVALID_USERNAME_OR_PASSWORD))) {
			InvalidConfigurationException ex = new InvalidConfigurationException(exception);
			ex.setDetailedError("sharepoint_error_invalid_username_or_password",
										new Object[] { exception.getMessage() });
			ex.setPossibleSuggestion("sharepoint_suggestion_invalid_username_or_password");
		
			connectorEx = ex;
	} else if ((exception.getMessage() != null
				&& exception.getMessage().contains(ERROR_CONNECTION_REFUSED_BY_HOST))) {
			InvalidConfigurationException ex = new InvalidConfigurationException(exception);
			ex.setDetailedError("sharepoint_error_connection_refused_by_host",
										new Object[] { exception.getMessage() });
			// This suggestion receives the configured host and port as arguments, e.g. a refused
			// connection to the host on port 5050 shows both values.
			ex.setPossibleSuggestion("sharepoint_suggestion_connection_refused_by_host",
											new Object[] { getStringAttribute("IQServiceHost"),
											getStringAttribute("IQServicePort") });
			
			connectorEx = ex;
	} else if ((exception.getMessage() != null
				&& exception.getMessage().contains(ERROR_PORT_OUT_OF_RANGE)) 
				&& (exception instanceof IllegalArgumentException)) {
			InvalidConfigurationException ex = new InvalidConfigurationException(exception);
			ex.setDetailedError("sharepoint_error_illegalargument_exception_port",
										new Object[] { exception.getMessage() });
			ex.setPossibleSuggestion("sharepoint_suggestion_illegalargument_exception_port");
			
			connectorEx = ex;
	} else if ((exception.getMessage() != null
					&& exception.getMessage().contains(ERROR_CONNECTION_TIME_OUT))) {
			// Only the timeout case yields a TimeoutException; every other matched case yields
			// InvalidConfigurationException.
			TimeoutException ex = new TimeoutException(exception);
			ex.setDetailedError("sharepoint_error_connection_timed_out",
										new Object[] { exception.getMessage() });
			ex.setPossibleSuggestion("sharepoint_suggestion_connection_timed_out", 
										new Object[] { getStringAttribute("IQServiceHost") });
			
			connectorEx = ex;
	} else if ((exception.getMessage() != null
					&& exception.getMessage().contains(ERROR_UNKNOWN_HOST))) {
			InvalidConfigurationException ex = new InvalidConfigurationException(exception);
			ex.setDetailedError("sharepoint_error_unknown_iqservice_host",
										new Object[] { exception.getMessage() });
			ex.setPossibleSuggestion("sharepoint_suggestion_unknown_iqservice_host", 
										new Object[] { getStringAttribute("IQServiceHost") });
			connectorEx = ex;
	} else if ((exception.getMessage() != null
					&& exception.getMessage().contains(ERROR_NO_ROUTE_TO_HOST))) {
			InvalidConfigurationException ex = new InvalidConfigurationException(exception);
			ex.setDetailedError("sharepoint_error_no_route_to_host",
										new Object[] { exception.getMessage() });
			ex.setPossibleSuggestion("sharepoint_suggestion_no_route_to_host", 
										new Object[] { getStringAttribute("IQServiceHost") });
			
			connectorEx = ex;
	} else {				
	   // Unrecognized messages keep their text and the original exception as the cause.
	   connectorEx = new ConnectorException(exception.getMessage(), exception);			
	}		
	if (_log.isInfoEnabled()) {
		_log.info("Exiting selectBucketException");
	}
	return connectorEx;	
}
	

/**
 * Throws when the response carries any error, joining them into one message; otherwise returns a
 * new list copying the response messages, or null when there are none.
 */
private List<String> processResponse(RpcResponse response)
		throws GeneralException {
    List messages = null;

    List errors = response.getErrors();
    if ((errors != null) && (errors.size() > 0)) {
      String str = Util.listToCsv(errors);
      // The joined errors follow directly after "IQService." with no separator.
      throw new GeneralException("Error(s) reported back from the IQService." + 
        str);
    }

    if (response.hasMessages()) {
      List responseMessages = response.getMessages();

      if ((responseMessages != null) && (responseMessages.size() > 0)) {
          messages = new ArrayList();
          messages.addAll(responseMessages);
      }

    }

    return messages;
}

protected RPCService getService()
    throws ConnectorException
  {
    // The password is marked as encrypted on every call, so each returned service handles it the
    // same way.
    RPCService service = super.getService();
    service.addEncryptedAttribute("password");
    return service;
}
	

public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
		throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
	
	// The schema is looked up outside the try, so a missing schema propagates unchanged instead of
	// being wrapped.
	Schema schema = getSchema(objectType);
	
	ResourceObject object = null;
	LoggerUtil.setOperation(LoggerUtil.opGetObject);	
	try {
		RPCService service = getService();
	    Map App = new HashMap(getAttributes());
	    initializeLists(App);
	    // Tells the remote side whether to look up a group or a user, as decided by
	    // addObjectTypeMapping.
	    addObjectTypeMapping(schema, App);
	    Map Data = new HashMap();
	    if(App.get("password") != null) {				
	    	String encodedValue = RPCService.encode(App.get("password").toString());
			App.put("password", encodedValue);
		}			
	    Data.put("NativeIdentity", identity);
	    Data.put("Application", App);
	    RpcRequest request = new RpcRequest(RPC_SERVICE, "getObject", Data);
	    RpcResponse response = service.execute(request);
		Map attrs = response.getResultAttributes();
		// With no result attributes at all the method returns null, while attributes lacking
		// "object" mean the identity was not found.
		if (attrs != null) {
			Map map = (Map) attrs.get("object");
			if (map == null) {
				throw new ObjectNotFoundException(identity);
			}
			
			object = buildObject(schema, map); 
		}
	}
	// throw ObjectNotFoundException when user or group can't be found
	catch (GeneralException e) {
		// Upper-casing both sides makes the match case-insensitive, so "User cannot be found"
		// becomes ObjectNotFoundException rather than a generic connector error.
		if (e.getMessage().toUpperCase().contains("USER CANNOT BE FOUND") || e.getMessage().toUpperCase().contains("GROUP CANNOT BE FOUND")) {
			throw new ObjectNotFoundException(identity);
		}
		else {
			throw new ConnectorException(e); 
		}
	}

	return object;
}


/**
 * The group check comes first; a schema that is neither group nor account adds no objectType key.
 */
private void addObjectTypeMapping(Schema schema, Map<String, Object> attrs)
{
	if (isGroup(schema))
	    attrs.put("objectType", "group");
	else if (isAccount(schema))
	    attrs.put("objectType", "user");
}


public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
		throws ConnectorException {

	LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
    // Initialize list type application attributes
	initializeLists(new HashMap(getAttributes()));
	Schema schema = getSchema(objectType);
	
	CloseableIterator iterator = null;
	// No remote call happens here; the first page is requested on the first hasNext.
	iterator = new SharePointServerIterator(schema, filter, options, objectType);
	return iterator;
		
}


private ResourceObject buildObject(Schema schema, Map<String, Object> map)
{
	ResourceObject obj = new ResourceObject();
	// The built object comes from defaultTransformObject using the given schema and the raw
	// attribute map.
	obj = defaultTransformObject(schema, map, true);
	return obj;
}


/**
 * Four connection settings are returned; pageSize is optional with a default of 500, matching the
 * iterator's fallback.
 */
public List<AttributeDefinition> getDefaultAttributes()
{
	List config = new ArrayList();
	config.add(new AttributeDefinition(CONFIG_NATIVE_USER, "string", "", Boolean.valueOf(true), ""));
	config.add(new AttributeDefinition("password", "secret", "", Boolean.valueOf(true), ""));
	config.add(new AttributeDefinition("SharePointServer", "string", "", Boolean.valueOf(true), ""));
	config.add(new AttributeDefinition("pageSize", "string", "", Boolean.valueOf(false), Integer.valueOf(500)));
	return config;
}

public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException {
	
	_log.info("Provisioning for SharePoint");
	LoggerUtil.setOperation("Provisioning");
	// Initialize list type application attributes
	Map App = new HashMap(getAttributes());
	initializeLists(App);
	
	// A null plan is not processed at all and the method returns null.
	if (plan != null) {
		try {
			if (_log.isDebugEnabled()) {
				_log.debug("Provisioning plan: " + ProvisioningPlan.getLoggingPlan(plan).toXml());
			}		
			
			List requests = plan.getAllRequests();
			// Each request is processed on its own, so one failing request does not stop the rest;
			// outcomes are stored on the requests themselves.
			if (requests.size() > 0) {
				for (ProvisioningPlan.AbstractRequest abstractReq : (List<ProvisioningPlan.AbstractRequest>)requests) {
					ProvisioningResult provisionResult = new ProvisioningResult();
					try {					
						// The logging object type is the request's own type, or "account" or
						// "group" by request class when the type is blank.
						if (Util.isNotNullOrEmpty(abstractReq.getType())) {
							LoggerUtil.setObjectType(abstractReq.getType());
						}
						else {					
							if (abstractReq instanceof ProvisioningPlan.AccountRequest) {
								LoggerUtil.setObjectType("account");
							}
							else {
								LoggerUtil.setObjectType("group");
							}
						}
						provisionResult=processObjectRequest(abstractReq);
					}
					catch (Exception e) {
						if (_log.isErrorEnabled()) {
							_log.error("Exception occured in processing Request ", e);
						}
						provisionResult.addError(e.getMessage());
						shouldRetry(e, null, provisionResult);
						abstractReq.setResult(provisionResult);
						continue;
					}
				  // Reached only on success, this replaces any request-level result set during
				  // processing, so a successful request ends COMMITTED while attribute-level
				  // outcomes stay on its attribute requests.
				  provisionResult.setStatus(ProvisioningResult.STATUS_COMMITTED);						
				  abstractReq.setResult(provisionResult);
				}
			}
	    } 
	    catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("\nException occurred in handling Object Request. ",e);
			}			
			throw new ConnectorException(e);
		}	
	}		
	// Callers read outcomes from the plan's requests, never from this return value.
	return null;
}

/**
 * Picks at most one before-rule and one after-rule for the operation from the names listed under
 * "nativeRules". disable, enable and unlock share the modify rule types. For operation "Create"
 * the rule type message key must equal "rule_type_before_Create" or "rule_type_after_Create",
 * ignoring case. When several rules share a type, the last one in the list replaces the earlier
 * ones in Data; names that resolve to no Rule are skipped.
 */
private void IncludeRules(String operation,Map<String, Object> Data) throws Exception{
	
	if(getAttributes().containsKey("nativeRules")) {
		String strPreScriptType = "";
		String strPostScriptType = "";
		String strOperation = "";
	    if(operation.equalsIgnoreCase("disable") || operation.equalsIgnoreCase("enable") || operation.equalsIgnoreCase("unlock")) {
		   strOperation = "modify";
		} else {
			strOperation = operation;
			
		}
	    strPreScriptType = "rule_type_before_"+strOperation;
		strPostScriptType = "rule_type_after_"+strOperation;
		ArrayList rules = (ArrayList)getAttributes().get("nativeRules");		
		for(Object strRuleName:rules) {
		   Rule ruleObj = (Rule)getConnectorServices().getObject(Rule.class, (String)strRuleName);		   	
		   if(ruleObj != null) {
		   	  // The deep copy lets the rule's password be replaced with its encoded form without
		   	  // changing the stored rule.
		   	  Rule rule = (Rule) getConnectorServices().deepCopy(ruleObj);
		   	  Rule.Type ruleType = rule.getType();
		   	  String password = (String)rule.getAttributeValue("password");
		   	  if(password != null)
   	    	     rule.setAttribute("password", RPCService.encode(getDecryptedAttributeValue(password)));
		      if(ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {				  
				  Data.put("preScript", rule);
			  }
			  else {
				  if(ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {					  
					  Data.put("postScript", rule);
				  } 
			  }
		   }
		}
	}
}

private ProvisioningResult processObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception
{
	
	ProvisioningResult provResult = new ProvisioningResult();	
	Map App = new HashMap(getAttributes());	
	Map Data = new HashMap();
	ProvisioningPlan.ObjectOperation operation = objectReq.getOp();
	LoggerUtil.setOperation(operation.toString());
	LoggerUtil.setNativeIdentity(objectReq.getNativeIdentity());
	// These three operations are refused here; provision catches the exception and records it as
	// the request's error.
	if(operation == ProvisioningPlan.ObjectOperation.Delete || operation == ProvisioningPlan.ObjectOperation.Enable || operation == ProvisioningPlan.ObjectOperation.Disable) {				
		throw new Exception("Operation - "+operation.toString()+" is not supported by connector");
	}
	else {		
		boolean setAttributeLevelResult = true;
		if(App.get(CONFIG_ATTRIBUTE_LEVEL_RESULT) != null) {			
			setAttributeLevelResult = Util.atob(App.get(CONFIG_ATTRIBUTE_LEVEL_RESULT).toString());
			App.put(CONFIG_ATTRIBUTE_LEVEL_RESULT, setAttributeLevelResult);
		}
		else {
			App.put(CONFIG_ATTRIBUTE_LEVEL_RESULT, true);
		}			
		
		if(App.get("password") != null) {				
			String encodedValue = RPCService.encode(App.get("password").toString());
			App.put("password", encodedValue);
		}			
		Data.put("Application", App);
		List attrRequests = objectReq.getAttributeRequests();
		// A request with no attribute requests is refused before any remote call.
		if (Util.isEmpty(attrRequests)) {
			throw new ConnectorException("Provisioning operation without attribute request is not supported.");
		}
		else {
			int nAttReqCount = attrRequests.size();
			ListIterator itAttrReq = attrRequests.listIterator();
			// The count is fixed before the loop and indices run from the last down to 0, so
			// per-group requests appended during the loop are not visited again. For [A, groups
			// Add [g1, g2]] index 1 is split into two single-value requests marked
			// "assignment"="true" and then removed, and A is handled last.
			while(--nAttReqCount >= 0) {
				ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest)attrRequests.get(nAttReqCount);									
				// Secret values are encoded in place on the plan's own attribute request, so the
				// plan keeps the encoded value afterwards.
				if(isSecret(attrReq.getName())) {						
					String encodedValue = RPCService.encode(attrReq.getValue().toString());
					attrReq.setValue(encodedValue);
				}
				if(setAttributeLevelResult) {
					// Only non-set operations are split, compared case-insensitively; a set of
					// groups stays one request.
					if(!attrReq.getOp().toString().toLowerCase().equals("set")) {
						// Split a multi-valued groups request into one request per group
						if(attrReq.getName().equalsIgnoreCase("groups") && (attrReq.getValue().getClass().equals(ArrayList.class) || attrReq.getValue().getClass().equals(PersistentArrayList.class))) {
							ArrayList grpLst = new ArrayList();
							grpLst = (ArrayList)attrReq.getValue();
							for (String grp : (Iterable<String>) grpLst)
							{
								ProvisioningPlan.AttributeRequest newAttrReq = new ProvisioningPlan.AttributeRequest();
								newAttrReq.setName(attrReq.getName());
								newAttrReq.setValue(grp);
								newAttrReq.setOp(attrReq.getOp());
								newAttrReq.put("assignment", "true");
								objectReq.add(newAttrReq);
							}
							objectReq.remove(attrReq);
						}
					}
				}
			}

			// The deep copy is what gets sent, and its operation name selects the rules; objectReq
			// keeps receiving results afterwards.
			ProvisioningPlan.AbstractRequest account = (ProvisioningPlan.AbstractRequest)getConnectorServices().deepCopy(objectReq);						
			Data.put("Request", account);
			IncludeRules(account.getOp().toString(), Data);			
			RPCService service = getService();			
			RpcRequest request = new RpcRequest(RPC_SERVICE, "provision", Data);
			RpcResponse response = service.execute(request);
			Map attrs = response.getResultAttributes();
			// Result attributes are read first; this call then throws if the response reports
			// errors, and its message list is not used because the messages are read again below
			// as warnings.
			processResponse(response);			
	      	// Only a Create returns the new object, built with the account or group schema
	      	// matching the request kind.
	      	if (objectReq.getOp().equals(ProvisioningPlan.ObjectOperation.Create) && (attrs != null)) {
				Map map = (Map) attrs.get("object");
				if (map != null) {
					ResourceObject obj;

					if (account.isAccountRequest()) {
						LoggerUtil.setObjectType("account");
						obj = buildObject(getSchema("account"), map);						
					}
					else {
						LoggerUtil.setObjectType("group");
						obj = buildObject(getSchema("group"), map);
					}
					provResult.setObject(obj);   				
	      		}
	      	}
	      	
			List messages = response.getMessages();
			if (messages != null) {
		      	if(messages.size() > 0) {
	            	for (String warn : (Iterable<String>) messages) {
	            		provResult.addWarning(warn);
	            	}
		      	}
			}

			// In attribute-level mode results go onto each attribute request; otherwise the whole
			// request is marked committed.
			if(setAttributeLevelResult) {
				setAttributeResult(objectReq, response);					
			}
			else {
				provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
				objectReq.setResult(provResult);
			}
		}
	}
	return provResult;
}

/**
 * Copies results from the returned "returnRequest" onto the original attribute requests by
 * position, so the returned list must be in the same order and no longer than the original. Only
 * the first error of each attribute is checked against "retryableErrors" by case-insensitive
 * substring: entry "timeout" matches "Operation Timeout occurred" and gives STATUS_RETRY without
 * the error text; no match gives STATUS_FAILED with the error added.
 */
private void setAttributeResult(ProvisioningPlan.AbstractRequest objectReq,RpcResponse response) throws Exception
{				
	Map resultAttrs = response.getResultAttributes();
	ProvisioningPlan.AbstractRequest retObjectRequest = (resultAttrs != null) ? (ProvisioningPlan.AbstractRequest) resultAttrs.get("returnRequest") : null;		
	List attrReqs = objectReq.getAttributeRequests();
	if(retObjectRequest != null) {		
		List responseAttReq = retObjectRequest.getAttributeRequests();		
		if(responseAttReq != null && responseAttReq.size()>0) {
			ListIterator iteratorRespReq = responseAttReq.listIterator();
			ListIterator reqIterator = attrReqs.listIterator();
			while(iteratorRespReq.hasNext()) {
				ProvisioningPlan.AttributeRequest attrRespReq = (ProvisioningPlan.AttributeRequest)iteratorRespReq.next();
				ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest)reqIterator.next();
				ProvisioningResult setResult = new ProvisioningResult();
				// An attribute with no returned result still gets an empty ProvisioningResult.
				if(attrRespReq.getResult() != null) {
					if(attrRespReq.getResult().getStatus() != null) {
						setResult.setStatus(attrRespReq.getResult().getStatus());
					}
					if(attrRespReq.getResult().getErrors() != null) {
						boolean bRet = false;
						String error=attrRespReq.getResult().getErrors().get(0).toString();
						ArrayList retryErrorList=(ArrayList)getListAttribute("retryableErrors");
						if(retryErrorList!=null)
						{							
									Iterator itr=retryErrorList.iterator();
									while(itr.hasNext())
									{
										String errString=(String)itr.next();	
										//Case insensitive check for the String when checking for errors list.
										if(error.toLowerCase().contains(errString.toLowerCase()))
										{
											if(_log.isDebugEnabled()){
							    		    	_log.debug("The error is retryable");
							    		    }
											bRet=true;
											break;
										}
									}								
						}
												
						if(bRet) {
							setResult.setStatus(ProvisioningResult.STATUS_RETRY);
							if(_log.isDebugEnabled()){
					    		_log.debug("Set status retry");
					    	}
						}
						else {
							setResult.setStatus(ProvisioningResult.STATUS_FAILED);
							if(error != null) {
								setResult.addError(error);																	
							}
						}
					}
				}
				attrReq.setResult(setResult);
			}
			// The request-level result is cleared so only per-attribute results remain from this
			// step.
			objectReq.setResult(null);
		}
	}	
	if(_log.isDebugEnabled()){
	    _log.debug("Request returned: " + objectReq.toXml());
	}    
}
	
/**
 * Walks a paged remote listing: hasNext fetches a page when the current one is used up and takes
 * one element into _nextObject, and next builds a ResourceObject from it. Each hasNext that finds
 * an element consumes it, so one hasNext must precede each next.
 */
protected class SharePointServerIterator extends AbstractObjectIterator<ResourceObject>
{
	Map<String, Object> _options;
	int _pageSize;
	String _objectType;
	int _numberProcessed;
	/**
	 * Set from each response; once true, no further page is requested.
	 */
	private boolean _complete;
	private Iterator<HashMap<String, Object>> _objects;
	private Map<String, Object> _nextObject;
	private RPCService _service;
	private List<String> _messages;
	/**
	 * Returned by the service with each page and sent back with the next request so the remote
	 * side continues the same listing.
	 */
	private String _requestId;
	private List<String> _errors;
	
	public SharePointServerIterator(Schema schema, Filter filter, Map<String, Object> options, String objectType)
	throws ConnectorException
	{
		super(schema);
	    _options = options;	    
	    _objectType = objectType;
	    _complete = false;
	    // A page size below 1 is replaced with 500.
	    _pageSize = 500;
	    _requestId = null;

	    _pageSize = getIntAttribute("pageSize");	    
	    if (_pageSize < 1)
	      _pageSize = 500;
	    
	    _service = getService();
	}

	public boolean hasNext()
	{
		 boolean hasNext = false;
		    try
		    {
		      // A new page is requested only after the current one is exhausted and the remote
		      // side has not reported completion.
		      if ((_objects == null) || (!_objects.hasNext()))
		      {
		        List nextBlock = null;

		        if (!_complete)
		          nextBlock = getNextBlock();

		        // A null or empty page ends iteration.
		        if (nextBlock != null)
		          _objects = nextBlock.iterator();
		        else {
		          _objects = null;
		        }
		      }

		      if ((_objects != null) && (_objects.hasNext()))
		      {
					LoggerUtil.unsetNativeIdentity();
					_nextObject = (Map)_objects.next();
					LoggerUtil.setNativeIdentity((String)_nextObject.get(_schema.getIdentityAttribute()));
		        if (_nextObject != null)
		        	hasNext = true;
		      }
		      else
		      {
		    	  _log.debug("COMPLETE.");
		      }

		      // At the end, any collected errors are thrown and collected messages are logged as
		      // one warning.
		      if (!hasNext) {
		        processErrorsAndWarnings();
		      }

		    }
		    catch (GeneralException e)
		    {
		      // Wrapped because Iterator.hasNext cannot throw checked exceptions.
		      throw new RuntimeException(e);
		    }

		    return hasNext;
	}
	
	/**
	 * Builds a fresh request from the current attributes each time, adding the object type, the
	 * encoded password and only the schema's attribute names, then records the request id and
	 * completion flag from the response. Object types other than account or group, compared
	 * case-insensitively, yield an empty list; missing result attributes yield null.
	 */
	private List<HashMap<String, Object>> getNextBlock()
		    throws GeneralException
		  {
		    List objects = new ArrayList();		    
		    ArrayList retObjects = null;
		    try
		    {
		    	
		    	Map App = new HashMap(getAttributes());
			    addObjectTypeMapping(_schema,App);
			    Map Data = new HashMap();
			    if(App.get("password") != null) {
			    	String encodedValue = RPCService.encode(App.get("password").toString());
			    	App.put("password", encodedValue);
				}
			    // Send only the schema attribute names
			    App.put("SchemaAttributes", _schema.getAttributeInternalOrNames());
			    Data.put("Application", App);			    
			    RpcRequest request = new RpcRequest(RPC_SERVICE, "iterateObjects", Data);			    
			    			    
			    if (_requestId != null) {
				        request.setRequestId(_requestId);
				}
			    
			    RpcResponse response = _service.execute(request);

			    if (response == null) {
			      throw new GeneralException("NULL Response returned from the remote rpc.");
			    }

			    // Response errors throw here, while messages from every page are kept until
			    // iteration ends.
			    List<String> blockMessages = processResponse(response);
			    if (blockMessages != null) {
			    	if (_messages == null)
			    		_messages = new ArrayList<String>();
			    	_messages.addAll(blockMessages);
			    }

			    _requestId = response.getRequestId();
			    _complete = response.isComplete();

			    Map attrs = response.getResultAttributes();

			    if(attrs == null)
			    	objects=null;
			    else if(_objectType.toLowerCase().equals("account")){
			    	retObjects = (ArrayList) attrs.get("objectList");
			    	objects = retObjects;
			    }
			    else if(_objectType.toLowerCase().equals("group")){
			    	retObjects = (ArrayList) attrs.get("objectList");
			        objects = retObjects;			      
			    }			    

		    }

		    catch(Exception e)
		    {
		    	// Every failure, including errors reported by the remote side, is rethrown with
		    	// only its message, without the cause.
		    	throw new GeneralException("Exception occurred : " + e.getMessage());
		    }
		    
		    return objects;
	  }
		  
		  private void processErrorsAndWarnings()
		    throws GeneralException
		  {
		    if ((_errors != null) && (_errors.size() > 0)) {
		      String str = Util.listToCsv(_errors);
		      throw new GeneralException("Error(s) reported back from the IQService." + 
		        str);
		    }

		    if ((_messages != null) && (_messages.size() > 0)) {
		      String str = Util.listToCsv(_messages);
		      _log.warn(str);
		    }
		 }
		 
		  public ResourceObject next()
		  {
		    // Calling next before any successful hasNext fails here; next itself never advances
		    // the cursor.
		    if (_nextObject == null) {
		      throw new NoSuchElementException("No more matching elements");
		    }
		    return buildObject(_schema,	_nextObject); 
		  }
	  
		  /**
		   * Sends TerminateRequest with the IQService credentials to stop the remote listing, then
		   * closes the service.
		   */
		  public void close()
		  {
			  if (_service != null) {      
			      // Cancel the query if possible.			      
			      Map Data = new HashMap();
			      Data.put("IQServiceUser", getIQServiceInfoInstance().getIQServiceUser());
				  Data.put("IQServicePassword", getIQServiceInfoInstance().getIQServicePassword());				  
				  RpcRequest request = new RpcRequest(RPC_SERVICE, "TerminateRequest", Data);				  				  
			      // A GeneralException from the cancel request is ignored so the service is still
			      // closed.
			      try {
			        _service.execute(request);
			      }
			      catch (GeneralException e)
			      {
			      }

			      _service.close();
			  }
	 }


}

}
