/*
 * Connects to NetSuite for employee accounts and roles. The constructor reads the authentication
 * type, port address, schema and SuiteQL flag from the configuration map, derives the base URL and
 * WSDL version, and hands itself to a NetsuiteEmployeeOperationWithSDK that makes the remote
 * calls. Each public operation records an operation type on this instance before delegating;
 * create, update, enable, disable and setPassword also load custom attribute metadata first.
 * Aggregation starts in iterate, which loads the first page into a map and returns a
 * PagingIterator that pulls later pages on demand through the shared fields currentPage,
 * isMoreEntity and it. The objectType field must be "account" or "group" before read or iterate;
 * other values throw.
 */
package eldevan.connector.netsuite.sdk;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;
import connector.common.logging.SensitiveTraceReturn;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Connector for NetSuite employees and roles through the web services SDK.
 */

public class  NetsuiteConnectorWithSDK {

	/**
	 * Assigned once in the static initializer below, so it is set before any instance exists.
	 */
	private static ConnectorLogger log;
	/**
	 * Configuration passed to the constructor; later read for customAttribute and isDeleteEnable
	 * on each call, not only at construction.
	 */
	Map<String,Object> confMap;
	/**
	 * Selects the branch in read, iterate, getObjectsMap and PagingIterator: "account" for
	 * employees, "group" for roles, and anything else throws a ConnectorException there.
	 */
	private String objectType;

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
	/**
	 * Full port endpoint from the "NetsuitePortAddress" setting; when null, the default
	 * netSuitePort and wsdlVersion stay in force.
	 */
	private String netSuitePortAddress;
	/**
	 * Holds "userCredentials" or "tokenBasedAuthentication"; login compares it by exact,
	 * case-sensitive equality and throws for any other value, including null.
	 */
	private String authType;
	/**
	 * Path part of the endpoint, starting at "services/"; appended to the fixed host to form
	 * baseUrl.
	 */
	private String netSuitePort;
	/**
	 * Internal id reported by the operation object after the last create or update, then used to
	 * read the record back.
	 */
	private String internalID;
	private Map<String, CustomEntity> customEntityMap;
	/**
	 * Parsed with Util.otob from the "isSuiteQLEnable" setting; when true, roles come from one
	 * REST call instead of paged SDK searches.
	 */
	private boolean isSuiteQLEnable;
	/**
	 * Suffix after "NetSuitePort" in the port path, such as "_2019_1"; kept in step with
	 * netSuitePort by setNetsuiteBaseURL.
	 */
	private String wsdlVersion;
	/**
	 * Set from the customAttribute setting by getCustomConfigParameter; reset to null when that
	 * setting is absent or the metadata lookup fails.
	 */
	private List<String> iiqCustomAttributeList;

	public List<String> getIiqCustomAttributeList() {
		return iiqCustomAttributeList;
	}
	public void setIiqCustomAttributeList(List<String> iiqCustomAttributeList) {
		this.iiqCustomAttributeList = iiqCustomAttributeList;
	}
	// Get the instance of CustomEntity Object


	public Map<String, CustomEntity> getCustomEntityMap() {
		return customEntityMap;
	}
	public void setCustomEntityMap(Map<String, CustomEntity> customEntityMap) {
		this.customEntityMap = customEntityMap;
	}
	public String getNetSuitePort() {
		return netSuitePort;
	}
	public void setNetSuitePort(String netSuitePort) {
		this.netSuitePort = netSuitePort;
	}
	public String getWsdlVersion() {
		return wsdlVersion;
	}
	public void setWsdlVersion(String wsdlVersion) {
		this.wsdlVersion = wsdlVersion;
	}
	//Filled from the custom attribute metadata when customAttribute is configured
	private Map<String,String> serverCustEntMap;
	public Map<String,String> getServerCustEntMap() {
		return serverCustEntMap;
	}
	public void setServerCustEntMap(Map<String,String> serverCustEntMap) {
		this.serverCustEntMap = serverCustEntMap;
	}
	private String operationType;

	public String getOperationType() {
		return operationType;
	}
	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}
	private String baseUrl;
	private NetsuiteEmployeeOperationWithSDK netsuiteEmployeeOperationWithSDK;
	private Filter iterateFilter;
	/**
	 * Next page number to fetch, starting at 1; advanced by setObjectMapWithoutFilters and reset
	 * to 1 by iterate and when no more pages remain.
	 */
	private int currentPage;
	/**
	 * Iterator over the current page, shared with PagingIterator, which replaces it each time a
	 * page is used up.
	 */
	private Iterator<Map<String, Object>> it;
	/**
	 * Page of accounts keyed by identifier; a new empty map is created for every account page
	 * before it is filled.
	 */
	private Map<String, Map<String, Object>> accountsMap;
	public Map<String, Map<String, Object>> getAccountsMap() {
		return accountsMap;
	}
	public void setAccountsMap(Map<String, Map<String, Object>> accountsMap) {
		this.accountsMap = accountsMap;
	}
	private List<String> roleList;
	public List<String> getRoleList() {
		return roleList;
	}
	/**
	 * Appends one role to roleList, which the constructor starts as an empty list; earlier entries
	 * are kept.
	 */
	public void setRoleList(String role ) {
		
		this.roleList.add(role);
	}
	/**
	 * Becomes true after the first unfiltered account page loads custom metadata, so later pages
	 * of this instance skip that lookup.
	 */
	private boolean isCustomMetaDataVisited;
	/**
	 * True while the operation object reports more pages; cleared for a single filtered read so
	 * paging stops after it.
	 */
	private boolean isMoreEntity;
	private Schema schema;
	/**
	 * Page of roles keyed by identifier for the non-SuiteQL path, recreated before each page.
	 */
	private HashMap<String,Map<String,Object>> groupsMap;
	/**
	 * Password stored by authenticate together with authEmail; it stays on the instance after the
	 * call.
	 */
	private String authPasssword;
	@SensitiveTraceReturn
            
	public String getAuthPasssword() {
		return authPasssword;
	}
	public void setAuthPassword(String authPasssword) {
		this.authPasssword = authPasssword;
	}
	public String getAuthEmail() {
		return authEmail;
	}
	public void setAuthEmail(String authEmail) {
		this.authEmail = authEmail;
	}
	private String authEmail;
	public HashMap<String,Map<String,Object>> getGroupsMap() {
		return groupsMap;
	}
	public void setGroupsMap(HashMap<String,Map<String,Object>> groupsMap) {
		this.groupsMap = groupsMap;
	}
	public String getBaseUrl() {
		return baseUrl;
	}
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	/**
	 * The order of steps is needed: defaults first, then initializeParam reads the settings, then
	 * setNetsuiteBaseURL uses the port address that initializeParam loaded, and only then is the
	 * operation object built with this fully configured connector.
	 */
	public NetsuiteConnectorWithSDK(Map<String,Object> configMap)
	{
		netSuitePortAddress = null;
		authType = null;
		// Defaults used when no port address is configured; setNetsuiteBaseURL overwrites both
		// when one is.
		netSuitePort = "services/NetSuitePort_2019_1";
		internalID = null;
		wsdlVersion = "_2019_1";
		roleList = new ArrayList<String>();
		confMap = configMap;
		initializeParam();
		setNetsuiteBaseURL();
		// The operation object receives this connector, so it shares this instance's configuration
		// and state.
		netsuiteEmployeeOperationWithSDK = new NetsuiteEmployeeOperationWithSDK(this);
		isMoreEntity = true;
		isCustomMetaDataVisited = false;
		currentPage = 1;
	}

	/**
	 * Delegates to the operation object; nothing is stored on this class.
	 */
	public void setDataCenterUrls() {
		netsuiteEmployeeOperationWithSDK.setDataCenterUrls();
	}

	public void setNetsuiteEmployeeOperationWithSDK(
			NetsuiteEmployeeOperationWithSDK netsuiteEmployeeOperationWithSDK) {
		this.netsuiteEmployeeOperationWithSDK = netsuiteEmployeeOperationWithSDK;
	}

	/**
	 * Succeeds only when login returns true; a false result becomes a ConnectorException, and an
	 * unknown auth type throws from login itself.
	 */
	public void testConnection()
	{
		if(login()){
			log.warn(()->"Test connection is successful with webservice sdk auth type : "+authType);
		}
		else {
			throw new ConnectorException("test connection is failed check the logs");
		}
	}
	/**
	 * Picks the server check by auth type; the result is whatever the operation object reports for
	 * that check.
	 */
	private boolean login()
	{
		boolean loginStatus=false;
		if(authType!= null && authType.equals("userCredentials"))
		{
			loginStatus=netsuiteEmployeeOperationWithSDK.testServerRespForUserCredentails();
		}
		else if(authType!= null &&  authType.equals("tokenBasedAuthentication"))
		{
			loginStatus=netsuiteEmployeeOperationWithSDK.testServerRespForTokenBasedAuthentication();
		}
		else
		{
			throw new ConnectorException("Authentication type is invalid.");
		}
		return loginStatus;
	}
	/**
	 * Example: a port address ending in "/services/NetSuitePort_2019_1" gives netSuitePort
	 * "services/NetSuitePort_2019_1"; adding 12, the length of "NetSuitePort", to its last index
	 * leaves wsdlVersion "_2019_1". An address without "services/" makes indexOf return -1, and
	 * substring then throws StringIndexOutOfBoundsException.
	 */
	private void setNetsuiteBaseURL()
	{
		if(netSuitePortAddress != null)
		{
			log.debug(()-> "NetSuite port endpoint address in present in the application.");
			netSuitePort = netSuitePortAddress.substring(netSuitePortAddress.indexOf("services/"));
			wsdlVersion = netSuitePort.substring(netSuitePort.lastIndexOf("NetSuitePort") + 12, netSuitePort.length());
		}
		// The host is fixed; only the port path varies with configuration.
		baseUrl = "https://webservices.netsuite.com/" + netSuitePort;
	}
	void initializeParam()
	{
		// Get the authentication type as tokenBasedAuthentication OR userCredentials.
		authType = (String)confMap.get("authType");
		netSuitePortAddress = (String)confMap.get("NetsuitePortAddress");
		// Schema supplies the identity attribute that setAccountMapForFilters matches a filter
		// against.
		schema = (Schema) confMap.get("schema");
		this.isSuiteQLEnable = Util.otob(confMap.get("isSuiteQLEnable"));

	}

	/**
	 * For accounts, loads custom attribute metadata and then fetches the employee; for groups it
	 * returns null without a server call. It leaves operationType set to "Get Object", which also
	 * happens when create, update or a filtered iterate call it.
	 */
	public Map<String, Object> read(String nativeIdentifier)
	{		
		Map<String,Object> object = null;
		try{
			operationType = "Get Object";
			setOperationType(operationType);
			log.debug(()-> "Read request for Employee : " + nativeIdentifier);
			if("account".equals(objectType))
			{
				getCustomConfigParameter(false);
				object = refreshEmployee(nativeIdentifier);
			}
			else if ("group".equals(objectType)) {
				object = null;
			}
			else
				throw new ConnectorException("Unhandled object type: " + objectType);

		} 
		catch(Exception e)
		{
			throw e;
		}
		return object;
	}
	/**
	 * Three outcomes: a List value loads server metadata for those attributes; a non-List value
	 * throws; a missing value clears both the attribute list and the metadata map. If the metadata
	 * lookup fails, the failure is logged and both are cleared, so the caller continues without
	 * custom attributes rather than failing.
	 */
	public void getCustomConfigParameter(boolean isSetOperation)
	{
		if(confMap.get("customAttribute") != null)
		{
			Object tempAttrList = confMap.get("customAttribute");
			if(tempAttrList instanceof List)
			{
				// The cast does not check the element type; entries are assumed to be attribute
				// name strings.
				iiqCustomAttributeList = (List<String>) tempAttrList;
				log.debug(()-> "Custom Attribute present : "+iiqCustomAttributeList);
				try
				{
					serverCustEntMap = netsuiteEmployeeOperationWithSDK.getCustomAttrMetaData(isSetOperation);
				}
				catch(Exception e)
				{
					log.warn(() ->"Exception occured ",e);
					iiqCustomAttributeList = null;
					serverCustEntMap = null;
				}
			}
			else
			{
				throw new ConnectorException("customAttribute defined is not instance of List. Please change it accordingly.");
			}
		}
		else
		{
			log.debug(()-> "attribute customAttribute not defined or the value is null.");
			iiqCustomAttributeList = null;
			serverCustEntMap = null;
		}
	}
	/**
	 * An identifier containing '@' is treated as an email and looked up by email; any other
	 * identifier, including null, is looked up directly.
	 */
	private Map<String,Object> refreshEmployee(String nativeIdentity) {
		Map<String, Object> acct = null;
		try {
			if (null != nativeIdentity && nativeIdentity.indexOf('@') != -1) {
				acct = netsuiteEmployeeOperationWithSDK.fetchEmpUsingEmail(nativeIdentity);
			} else {
				acct = netsuiteEmployeeOperationWithSDK.fetchEmp(nativeIdentity);
			}
		} catch (ObjectNotFoundException e) {
			// Rethrown with the identifier in the message so the caller can see which account was
			// missing.
			throw new ObjectNotFoundException("Account " + nativeIdentity + " not found on server", e);
		} catch (Exception e) {
			// Any other failure, including a ConnectorException from the lookup, is wrapped in a
			// new ConnectorException.
			throw new ConnectorException(e);
		}
		// A lookup that returns null is also reported as not found, so callers never receive a
		// null account from here.
		if (acct == null) {
			throw new ObjectNotFoundException("Account " + nativeIdentity + " not found on server");
		}
		return acct;
	}
	/**
	 * Resets paging so every call starts again from page 1. The first page's values are copied
	 * into a new ArrayList, so removals made by PagingIterator.next on that page leave the map
	 * itself untouched.
	 */
	public Iterator<Map<String, Object>> iterate(Filter filter)
	{
		try {
			operationType = "Account Aggregation";
			// The operation type ends up as "Account Aggregation" only for accounts; any other
			// object type records "Group Aggregation".
			setOperationType("account".equals(objectType) ? "Account Aggregation" :  "Group Aggregation");
			iterateFilter = filter;
			currentPage = 1;
			isMoreEntity = true;
			it = new ArrayList<Map<String, Object>>(getObjectsMap().values()).iterator();
			log.warn(() -> "Iterator assigned successfully");
			return new PagingIterator();
		}
		catch(Exception ex) {
			throw ex;
		}
	}
	/**
	 * Chooses how the next page is produced. An account filter with exactly one condition becomes
	 * a single read; accounts with no filter or a filter of any other size page through the SDK;
	 * roles either page through the SDK or come from one REST call when SuiteQL is on.
	 */
	private Map<String, Map<String, Object>> getObjectsMap() {
		try {
			if (iterateFilter != null && "account".equals(objectType) && (iterateFilter.getFilters().size() == 1)) {
				// The filtered read is the only page: a fresh map, and no further page follows.
				accountsMap = new HashMap<String, Map<String,Object>>();
				isMoreEntity = false;
				return setAccountMapForFilters(iterateFilter);
			}
			else if ("account".equals(objectType))
			{
				accountsMap = new HashMap<String, Map<String,Object>>();
				return setObjectMapWithoutFilters();
			}
			else if ("group".equals(objectType))
			{
				// Roles are read through the REST API only when SuiteQL is enabled.
				if (!isSuiteQLEnable) {
					groupsMap = new HashMap<String, Map<String,Object>>();
					return setObjectMapWithoutFilters();
				}
				else {
					log.warn(() -> "Suite QL is enable, Group Aggregation is started");
					// The REST path accepts only token based authentication, so user credentials
					// are rejected before any call is made.
					if(authType.equals("userCredentials"))
					{
						throw new ConnectorException("Rest API does not support User Credentials authentication, Please use Token Based Authentication");
					}
					return iterateRolesUsingRest();
				}
			}
			else
				throw new ConnectorException("Unhandled object type: " + objectType);
		} catch (ConnectorException e) {

			throw e;
		}
	}
	/**
	 * Fetches one page when more pages are expected, then moves currentPage forward. Example: the
	 * first call searches page 1 and sets currentPage to 2; if the operation object then reports
	 * no more results, isMoreEntity turns false, and the next call resets currentPage to 1 and
	 * fetches nothing. No entries are added here; the returned field is the map the caller just
	 * recreated, reachable through getAccountsMap and getGroupsMap by the operation object that
	 * holds this connector.
	 */
	private Map<String, Map<String, Object>> setObjectMapWithoutFilters() {
		boolean isGroup = false;
		if (objectType.equals("group"))
			isGroup = true;
		if (!isCustomMetaDataVisited && objectType.equals("account")) {
			getCustomConfigParameter(false);
			isCustomMetaDataVisited = true;
		}
		// The status is set to true before searching so that the value read back afterwards
		// reflects only this page's search.
		netsuiteEmployeeOperationWithSDK.setIsMoreStatus(true);
		if (isMoreEntity) {
			iterateEmployees(currentPage, isGroup);
			currentPage++;
			isMoreEntity = netsuiteEmployeeOperationWithSDK.getIsMoreStatus();
			if (!isMoreEntity) {
				log.warn(() -> "Accounts are fetched !!");
			}
		} else {
			currentPage = 1;
		}
		return objectType.equals("group") ? groupsMap : accountsMap;
	}
	/**
	 * Page 1 starts a new search; later pages continue it with searchMore, and only while the
	 * status is still true and the page is within getTotalPages. A page beyond the total fetches
	 * nothing.
	 */
	public void iterateEmployees(int iteratePage, boolean isGroup) {
		if (iteratePage == 1) {
			netsuiteEmployeeOperationWithSDK.searchEmployee(iteratePage, isGroup);
		}
		if (netsuiteEmployeeOperationWithSDK.getIsMoreStatus()) {
			if (iteratePage > 1 && iteratePage <= netsuiteEmployeeOperationWithSDK.getTotalPages())
				netsuiteEmployeeOperationWithSDK.searchMore(iteratePage, isGroup);
		}
	}
	/**
	 * Returns whatever map the operation object builds; no paging state on this class is changed.
	 */
	public Map<String,Map<String,Object>> iterateRolesUsingRest()
	{
		return netsuiteEmployeeOperationWithSDK.getNetSuiteRoles();
	}
	/**
	 * Only an equality filter on the schema's identity attribute is honoured; any other single
	 * condition leaves the map empty. Example: identity EQ "1234" calls read("1234") and stores
	 * the result under "1234". A missing account makes read throw ObjectNotFoundException instead
	 * of returning an empty page.
	 */
	private Map<String, Map<String, Object>> setAccountMapForFilters(Filter filter) {
		List<Filter> filterList = filter.getFilters();

		if ( filterList.get(0).getProperty().equals(schema.getIdentityAttribute()) && (filterList.get(0).getOp() == Filter.Operator.EQ))
		{
			Map<String, Object> accProperties;
			accProperties = read(filterList.get(0).getValue().toString());
			accountsMap.put(filterList.get(0).getValue().toString(), accProperties);
		}


		return accountsMap;
	}
	/**
	 * The result starts as Failed but becomes Committed once setEmployee returns, whatever
	 * internal id it reports. The record is then read back by that id, so a lookup failure
	 * surfaces as an exception rather than in the Result, and operationType ends as "Get Object".
	 */
	public Result create(String nativeIdentifier, List<Item> items) {		
		Result result = new Result();
		result.setStatus(Result.Status.Failed);
		setOperationType("Create Account");
		// Custom metadata is loaded with isSetOperation true before the write, so the operation
		// object has it when building the employee.
		getCustomConfigParameter(true);
		// The third argument selects creation; update passes false for the same method.
		netsuiteEmployeeOperationWithSDK.setEmployee(nativeIdentifier, items, true);
		internalID = netsuiteEmployeeOperationWithSDK.getInternalID();
		if(Util.isNotNullOrEmpty(internalID))
		{
			log.warn(() -> "Employee created Successfully on NetSuite : "+internalID);
		}
		result.setStatus(Result.Status.Committed);
		Map<String, Object> resultMap = read(internalID);
		if(resultMap != null)
		{
			result.setObject(resultMap);
		}
		return result;
	}
	/**
	 * Works like create but passes false to setEmployee. An update error message is added to the
	 * result while the status is still set to Committed, so callers need to check the messages as
	 * well as the status.
	 */
	public Result update(String nativeIdentifier, List<Item> items) {

		Result result = new Result();
		result.setStatus(Result.Status.Failed);
		setOperationType("Update Account");
		getCustomConfigParameter(true);
		netsuiteEmployeeOperationWithSDK.setEmployee(nativeIdentifier, items, false);
		internalID = netsuiteEmployeeOperationWithSDK.getInternalID();
		if(Util.isNotNullOrEmpty(internalID))
		{
			log.warn(() -> "Employee updated Successfully on NetSuite : "+internalID);
		}
		String errorMessage = netsuiteEmployeeOperationWithSDK.getUpdateErrorMessage();
		if(errorMessage != null)
		{
			result.add(errorMessage);
		}
		result.setStatus(Result.Status.Committed);
		Map<String,Object> resultMap=read(internalID);
		if(resultMap != null)
		{
			result.setObject(resultMap);
		}
		return result;
	}
	/**
	 * Delete is allowed when "isDeleteEnable" is absent; only an explicit false blocks it. The
	 * value must be a Boolean, since any other type fails the cast with ClassCastException. The
	 * status is Committed only when deleteEmployee returns true.
	 */
	public Result delete(String nativeIdentifier)
	{
		boolean isDeleteEnable;
		if(confMap.get("isDeleteEnable") != null)
		{
			isDeleteEnable = (Boolean)confMap.get("isDeleteEnable");
			if(!isDeleteEnable)
			{
				throw new InvalidRequestException("Enable \"isDeleteEnable\" flag in the application configuration to support delete functionality. ");
			}
		}
		Result result = new Result();
		result.setStatus(Result.Status.Failed);
		setOperationType("Delete Account");
		if(netsuiteEmployeeOperationWithSDK.deleteEmployee(nativeIdentifier))
		{
			result.setStatus(Result.Status.Committed);
		}
		return result;
	}
	/**
	 * Drops cached pages and the operation object after asking it to clean up; any later call that
	 * reaches the operation object throws NullPointerException.
	 */
	public void close()
	{
		accountsMap = null;
		groupsMap = null;
		iiqCustomAttributeList = null;
		netsuiteEmployeeOperationWithSDK.cleanup();
		netsuiteEmployeeOperationWithSDK = null;

	}
	/**
	 * Always returns Committed after setEmployeeStatus returns. Enable and disable make the same
	 * call with the same identifier; only the operation type recorded here and in LoggerUtil
	 * beforehand differs.
	 */
	public Result enable(String nativeIdentifier, Map<String,Object> options)
	{
		LoggerUtil.setOperation(LoggerUtil.opEnable);
        setOperationType("Enable Account");
		Result result = new Result(Result.Status.Committed);
		getCustomConfigParameter(true);
		netsuiteEmployeeOperationWithSDK.setEmployeeStatus(nativeIdentifier);
		return result;
	}
	/**
	 * Same call as enable; the operation type set just before is the only difference.
	 */
	public Result disable(String nativeIdentifier, Map<String,Object> options){
		LoggerUtil.setOperation(LoggerUtil.opDisable);
		setOperationType("Disable Account");
		Result result = new Result(Result.Status.Committed);
		getCustomConfigParameter(true);
		netsuiteEmployeeOperationWithSDK.setEmployeeStatus(nativeIdentifier);
		return result;
	}
	/**
	 * Only the new password is passed on; the status is Committed whenever the call returns
	 * without throwing.
	 */
	public Result setPassword(String nativeIdentifier,
			String newPassword,
			String currentPassword,
			Date expiration,
			Map<String,Object> options)
	{
		LoggerUtil.setOperation(LoggerUtil.opChangePassword);
		setOperationType("Change Password");
		Result result = new Result(Result.Status.Committed);
		getCustomConfigParameter(true);
		netsuiteEmployeeOperationWithSDK.setPassword(nativeIdentifier, newPassword);
		return result;
	}
	/**
	 * The credentials stay stored on this instance after the call. If login() returns false, a
	 * ConnectorException is thrown.
	 */
	public Map<String, Object> authenticate(String identity, String password)
	{
		operationType = "Pass-through Authentication";
		// Only InternalID, EmpID and Email are copied from the employee record into the returned
		// map.
		Map<String, Object> roMap = new HashMap<String, Object>();
		Map<String,Object> empDetails;
		setAuthEmail(identity);
		setAuthPassword(password);
		// login checks the server with the configured auth type, after the email and password
		// above have been stored on this instance.
		if(login())
		{
			empDetails = netsuiteEmployeeOperationWithSDK.fetchEmpUsingEmail(identity);
			roMap.put("InternalID", empDetails.get("InternalID"));
			roMap.put("EmpID", empDetails.get("EmpID"));
			roMap.put("Email", empDetails.get("Email"));
		}
		else {
			throw new ConnectorException("Pass-through authentication failed.");
		}
		log.info(() -> "authenticate is successful with webservice sdk.");
		return roMap;

	}
	/**
	 * Aspect instance for ConnectorTracingAspect, created when the class is loaded and returned by
	 * the localAspectOf method below.
	 */
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK");
	/**
	 * Join point descriptors filled in by ajc$preClinit; ajc$tjp_0 is the one handed to initLogger
	 * in the static initializer.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_10;
	private static JoinPoint.StaticPart ajc$tjp_11;
	private static JoinPoint.StaticPart ajc$tjp_12;
	private static JoinPoint.StaticPart ajc$tjp_13;
	private static JoinPoint.StaticPart ajc$tjp_14;
	private static JoinPoint.StaticPart ajc$tjp_15;
	private static JoinPoint.StaticPart ajc$tjp_16;
	private static JoinPoint.StaticPart ajc$tjp_17;
	private static JoinPoint.StaticPart ajc$tjp_18;
	private static JoinPoint.StaticPart ajc$tjp_19;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_20;
	private static JoinPoint.StaticPart ajc$tjp_21;
	private static JoinPoint.StaticPart ajc$tjp_22;
	private static JoinPoint.StaticPart ajc$tjp_23;
	private static JoinPoint.StaticPart ajc$tjp_24;
	private static JoinPoint.StaticPart ajc$tjp_25;
	private static JoinPoint.StaticPart ajc$tjp_26;
	private static JoinPoint.StaticPart ajc$tjp_27;
	private static JoinPoint.StaticPart ajc$tjp_28;
	private static JoinPoint.StaticPart ajc$tjp_29;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_30;
	private static JoinPoint.StaticPart ajc$tjp_31;
	private static JoinPoint.StaticPart ajc$tjp_32;
	private static JoinPoint.StaticPart ajc$tjp_33;
	private static JoinPoint.StaticPart ajc$tjp_34;
	private static JoinPoint.StaticPart ajc$tjp_35;
	private static JoinPoint.StaticPart ajc$tjp_36;
	private static JoinPoint.StaticPart ajc$tjp_37;
	private static JoinPoint.StaticPart ajc$tjp_38;
	private static JoinPoint.StaticPart ajc$tjp_39;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_40;
	private static JoinPoint.StaticPart ajc$tjp_41;
	private static JoinPoint.StaticPart ajc$tjp_42;
	private static JoinPoint.StaticPart ajc$tjp_43;
	private static JoinPoint.StaticPart ajc$tjp_44;
	private static JoinPoint.StaticPart ajc$tjp_45;
	private static JoinPoint.StaticPart ajc$tjp_46;
	private static JoinPoint.StaticPart ajc$tjp_47;
	private static JoinPoint.StaticPart ajc$tjp_48;
	private static JoinPoint.StaticPart ajc$tjp_49;
	private static JoinPoint.StaticPart ajc$tjp_5;
	private static JoinPoint.StaticPart ajc$tjp_50;
	private static JoinPoint.StaticPart ajc$tjp_51;
	private static JoinPoint.StaticPart ajc$tjp_52;
	private static JoinPoint.StaticPart ajc$tjp_53;
	private static JoinPoint.StaticPart ajc$tjp_54;
	private static JoinPoint.StaticPart ajc$tjp_55;
	private static JoinPoint.StaticPart ajc$tjp_56;
	private static JoinPoint.StaticPart ajc$tjp_57;
	private static JoinPoint.StaticPart ajc$tjp_58;
	private static JoinPoint.StaticPart ajc$tjp_59;
	private static JoinPoint.StaticPart ajc$tjp_6;
	private static JoinPoint.StaticPart ajc$tjp_60;
	private static JoinPoint.StaticPart ajc$tjp_61;
	private static JoinPoint.StaticPart ajc$tjp_62;
	private static JoinPoint.StaticPart ajc$tjp_7;
	private static JoinPoint.StaticPart ajc$tjp_8;
	private static JoinPoint.StaticPart ajc$tjp_9;
	static {
		// Descriptors are built first because initLogger receives ajc$tjp_0 on both the success
		// and the failure path.
		ajc$preClinit();
		try {
			log = ConnectorLogger.getLogger(NetsuiteConnectorWithSDK.class);
		} catch (Throwable th) {
			// An ExceptionInInitializerError passes through as is; any other failure still calls
			// initLogger, then is wrapped in a new ExceptionInInitializerError.
			if (th instanceof ExceptionInInitializerError) {
				throw ((ExceptionInInitializerError) th);
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
			throw new ExceptionInInitializerError(th);
		}
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
	}

	/**
	 * Returns the single per-class aspect instance created with the class.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	/**
	 * Creates each static join point descriptor from a Factory bound to this class, one per
	 * method, constructor and lambda plus the static initializer.
	 */
	private static /* synthetic */ void ajc$preClinit() {
		Factory factory = new Factory("NetsuiteConnectorWithSDK.java", NetsuiteConnectorWithSDK.class);
		ajc$tjp_0 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK"), 32);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getCustomEntityMap", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.util.Map"), 42);
		ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setServerCustEntMap", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.util.Map", "serverCustEntMap", "", "void"), 82);
		ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getOperationType", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.String"), 88);
		ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setOperationType", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String", "operationType", "", "void"), 92);
		ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAccountsMap", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.util.Map"), 105);
		ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setAccountsMap", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.util.Map", "accountsMap", "", "void"), 109);
		ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getRoleList", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.util.List"), 114);
		ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setRoleList", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String", "role", "", "void"), 118);
		ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAuthPasssword", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.String"), 131);
		ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setAuthPassword", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String", "authPasssword", "", "void"), 135);
		ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAuthEmail", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.String"), 142);
		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setCustomEntityMap", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.util.Map", "customEntityMap", "", "void"), 46);
		ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setAuthEmail", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String", "authEmail", "", "void"), 146);
		ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getGroupsMap", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.util.HashMap"), 150);
		ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setGroupsMap", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.util.HashMap", "groupsMap", "", "void"), 154);
		ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getBaseUrl", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.String"), 158);
		ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setBaseUrl", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String", "baseUrl", "", "void"), 162);
		ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getObjectType", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.String"), 166);
		ajc$tjp_26 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setObjectType", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String", "objectType", "", "void"), 170);
		ajc$tjp_27 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.util.Map", "configMap", ""), 174);
		ajc$tjp_28 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDataCenterUrls", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "void"), 188);
		ajc$tjp_29 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setNetsuiteEmployeeOperationWithSDK", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "eldevan.connector.netsuite.sdk.NetsuiteEmployeeOperationWithSDK", "netsuiteEmployeeOperationWithSDK", "", "void"), 192);
		ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getNetSuitePort", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.String"), 50);
		ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "testConnection", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "void"), 200);
		ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "login", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "boolean"), 213);
		ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setNetsuiteBaseURL", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "void"), 229);
		ajc$tjp_33 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "initializeParam", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "void"), 243);
		ajc$tjp_34 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "read", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String", "nativeIdentifier", "", "java.util.Map"), 262);
		ajc$tjp_35 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getCustomConfigParameter", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "boolean", "isSetOperation", "", "void"), 291);
		ajc$tjp_36 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "refreshEmployee", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String", "nativeIdentity", "", "java.util.Map"), 328);
		ajc$tjp_37 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "iterate", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "eldevan.Filter", "filter", "", "java.util.Iterator"), 357);
		ajc$tjp_38 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getObjectsMap", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.util.Map"), 378);
		ajc$tjp_39 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setObjectMapWithoutFilters", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.util.Map"), 416);
		ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setNetSuitePort", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String", "netSuitePort", "", "void"), 54);
		ajc$tjp_40 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "iterateEmployees", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "int:boolean", "iteratePage:isGroup", "", "void"), 455);
		ajc$tjp_41 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "iterateRolesUsingRest", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.util.Map"), 469);
		ajc$tjp_42 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setAccountMapForFilters", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "eldevan.Filter", "filter", "", "java.util.Map"), 479);
		ajc$tjp_43 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "create", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String:java.util.List", "nativeIdentifier:items", "", "eldevan.Result"), 576);
		ajc$tjp_44 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "update", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String:java.util.List", "nativeIdentifier:items", "", "eldevan.Result"), 610);
		ajc$tjp_45 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "delete", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String", "nativeIdentifier", "", "eldevan.Result"), 646);
		ajc$tjp_46 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "close", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "void"), 673);
		ajc$tjp_47 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "enable", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String:java.util.Map", "nativeIdentifier:options", "", "eldevan.Result"), 691);
		ajc$tjp_48 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "disable", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String:java.util.Map", "nativeIdentifier:options", "", "eldevan.Result"), 714);
		ajc$tjp_49 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setPassword", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String:java.lang.String:java.lang.String:java.util.Date:java.util.Map", "nativeIdentifier:newPassword:currentPassword:expiration:options", "", "eldevan.Result"), 742);
		ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getWsdlVersion", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.String"), 60);
		ajc$tjp_50 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "authenticate", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String:java.lang.String", "identity:password", "", "java.util.Map"), 765);
		ajc$tjp_51 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$0", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.Object"), 202);
		ajc$tjp_52 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$1", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.Object"), 231);
		ajc$tjp_53 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$2", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String", "arg0", "", "java.lang.Object"), 267);
		ajc$tjp_54 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$3", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.Object"), 296);
		ajc$tjp_55 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$4", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.Object"), 303);
		ajc$tjp_56 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$5", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.Object"), 313);
		ajc$tjp_57 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$6", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.Object"), 366);
		ajc$tjp_58 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$7", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.Object"), 395);
		ajc$tjp_59 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$8", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.Object"), 434);
		ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setWsdlVersion", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.lang.String", "wsdlVersion", "", "void"), 64);
		ajc$tjp_60 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$9", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.Object"), 589);
		ajc$tjp_61 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$10", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.Object"), 622);
		ajc$tjp_62 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$11", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.lang.Object"), 777);
		ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getIiqCustomAttributeList", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.util.List"), 69);
		ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setIiqCustomAttributeList", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "java.util.List", "iiqCustomAttributeList", "", "void"), 73);
		ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getServerCustEntMap", "eldevan.connector.netsuite.sdk.NetsuiteConnectorWithSDK", "", "", "", "java.util.Map"), 78);
	}



	/**
	 * Walks the outer field it and fetches the next page when it runs out, so each page is
	 * requested only when the caller gets that far. It shares currentPage, isMoreEntity and it
	 * with the outer instance, so only one iteration per connector can run at a time.
	 */
	private class PagingIterator implements Iterator<Map<String,Object>> {
		private Iterator<Map<String, Object>> itc;
		Map<String,Object> obj;
		public PagingIterator() {
			itc = it;
		}
		@Override
		public boolean hasNext() {
			// Example: if page 1 held two accounts, the third hasNext call finds it exhausted,
			// loads page 2 through iterateNextPage, and answers from the new iterator.
			if (it.hasNext() == false)
			{
				//in case of suite QL, if iterator does not have next value, return false as there will be no more pages
				if (isSuiteQLEnable && "group".equals(objectType))
					return false;
				it = iterateNextPage();
				return it.hasNext();
			}
			else
				return it.hasNext();
		}
		/**
		 * For accounts, no further fetch is made once isMoreEntity is false; currentPage goes back
		 * to 1 and the exhausted iterator is returned, so hasNext ends the walk. For roles, empty
		 * pages are skipped by fetching again until one has entries or no pages remain. Any
		 * failure is wrapped in a ConnectorException.
		 */
		private Iterator<Map<String,Object>> iterateNextPage() {
			try {
				if ("account".equals(objectType)) {
					if (!isMoreEntity)
						currentPage = 1;
					else {
						// Later pages iterate over the map's values view directly, not a copy.
						it = getObjectsMap().values().iterator();
					}
				}
				else if ("group".equals(objectType)) {
					Map<String, Map<String,Object>> tempGroupObjMap = getObjectsMap();
					while(Util.isEmpty(tempGroupObjMap) && isMoreEntity) {
						tempGroupObjMap = getObjectsMap();
					}
					it = tempGroupObjMap.values().iterator();
				}
			} catch (Exception e) {
				throw new ConnectorException(e);
			}
			return it;
		}
		@Override
		public Map<String,Object> next() {
			obj = it.next();

			if(obj != null)
			{
				remove();
			}
			return obj;
		}

		@Override
		public void remove() {
			it.remove();
		}
	}

}
