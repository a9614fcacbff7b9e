package branobex.connector.salesforce;

import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.ForceConnector;
import branobex.connector.ForceConnectorExceptionHandler;
import branobex.connector.LoggerUtil;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;
import branobex.tools.Util;

public class ForceAggregationHandler {
	private static ConnectorLogger _log = ConnectorLogger.getLogger(ForceAggregationHandler.class);
	private EndpointConfig aggEndpoint;
	ForceConnector connector;
	String serverUrl;
	String rootPath;
	Schema schema;
	Filter filter;
	String identity;
	Map<String, Object> options;
	/**
	 * Map to store assigned permission set for the users. (User ID, Permission
	 * Set Name)
	 */
	private Map<String, String> assigneeIdPermissionSetNamesMap;
	
	/**
	 * Map to store assigned permission set GROUP for the users. (User ID, Permission
	 * Set Group)
	 */
	private Map<String, String> assigneeIdPermissionSetGroupMap;

	/**
	 * Managed packages assigned to user. (User ID, Managed Packages)
	 */
	private Map<String, String> userIdManagePackageMap;
	
	/**
	 * Freezed users, (User ID, State (Freezed or not freezed))
	 */
	private Map<String, String> isFreezeUsrMap;

	/**
	 * Map to store assigned groups for the users. (User ID, User Groups Name)
	 */
	private Map<String, String> userOrGroupIdAndGroupNameMap;

	/**
	 * Map to store assigned Queues for the users or Groups.(Entity ID, Queue
	 * Name of user In salesforce, assigning queue id to user actually means
	 * assigning regular group id to the user. So the field for both the
	 * scenarios are user_or_group_id
	 */
	private Map<String, String> userOrQueueIdAndQueueNameMap;

	int timeout;

	/**
	 * constructor.
	 * 
	 * @param connector
	 */
	public ForceAggregationHandler(ForceConnector connector) {
		// All entitlement maps exist from construction, so lookups never see a null map. This
		// constructor sets no schema, filter or endpoint.
		this.assigneeIdPermissionSetNamesMap = new HashMap<>();
		this.assigneeIdPermissionSetGroupMap = new HashMap<>();
		this.userIdManagePackageMap = new HashMap<>();
		this.isFreezeUsrMap = new HashMap<>();
		this.userOrGroupIdAndGroupNameMap = new HashMap<>();
		this.userOrQueueIdAndQueueNameMap = new HashMap<>();
		this.connector = connector;
	}

	/**
	 * constructor.
	 * 
	 * @param schema
	 * @param filter
	 * @param options
	 * @param connector
	 * @param identity
	 * @throws ConnectorException
	 */
	public ForceAggregationHandler(ForceConnector connector, Schema schema, Filter filter,
			Map<String, Object> options, String identity) throws ConnectorException {
		this.assigneeIdPermissionSetNamesMap = new HashMap<>();
		this.assigneeIdPermissionSetGroupMap = new HashMap<>();
		this.userIdManagePackageMap = new HashMap<>();
		this.isFreezeUsrMap = new HashMap<>();
		this.userOrGroupIdAndGroupNameMap = new HashMap<>();
		this.userOrQueueIdAndQueueNameMap = new HashMap<>();
		this.connector = connector;
		this.schema = schema;
		this.options = options;
		this.filter = filter;
		this.identity = identity;
		// serverUrl and rootPath must be read before getAggregationEndpoint, which passes both to
		// every query endpoint it builds.
		this.serverUrl = (String) connector.getApplication().getAttributeValue("serverUrl");
		this.rootPath = (String) connector.getApplication().getAttributeValue("rootPath");
		timeout = connector.getIntAttribute("customTimeOut");
		if (Util.isNullOrEmpty(this.rootPath)) {
			// When rootPath is not configured, this XPath selects the record nodes of the query
			// result.
			this.rootPath = "//tempns1:result/tempns1:records";
		}
		aggEndpoint = getAggregationEndpoint(this.schema, this.filter, this.options);
		_log.debug(() -> "Schema type : " + (this.schema != null ? this.schema.getObjectType() : null));

	}

	/**
	 * get list of users from endpoint.
	 * 
	 * @return List<Resource>
	 * @throws ConnectorException
	 */
	protected List<Resource> getUsers() throws ConnectorException {
		return getQueryResult(aggEndpoint);
	}

	/**
	 * return endpoint termination state.
	 * 
	 * @return boolean status
	 */
	protected boolean isTerminate() {
		// With no endpoint, paging never reports termination.
		return aggEndpoint != null ? aggEndpoint.getPagingProcessor().isTerminate() : false;
	}

	/**
	 * Fetches the object for the identity.
	 * 
	 * @return ResourceObject
	 * @throws ConnectorException
	 */
	protected ResourceObject getObject() throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opGetObject);
		LoggerUtil.setNativeIdentity(identity);
		_log.debug(() -> "Fetching user : " + identity);
		Resource ro = null;
		List<Resource> roList = getQueryResult(aggEndpoint);
		try {
			if (!Util.isEmpty(roList)) {
				// Only the first row is used. Accounts get the entitlement maps merged in, and
				// other types are rebuilt through the profile builder.
				if (connector.isAccount(schema))
					ro = processAccountRo(roList.get(0));
				else
					ro = ForceConnectorUtil.buildROFromProfile(schema, roList.get(0));
			}
		} catch (Exception e) {
			_log.error(() -> "Exception while getObject : ", e);
			this.connector.handleInvalidSessionException(e,
					ForceConnectorExceptionHandler.ExceptionOperationTypes.GETOBJECT,
					new Message("error_message_salesforce_unable_to_getobject").toString());
			getObject();
		}
		return connector.defaultTransformObject(this.schema, ro);
	}

	/**
	 * Forms the query according to scheme type to fetch data and returns the
	 * endpoint
	 * 
	 * @param schema
	 * @param filter
	 * @param options
	 * @return EndpointConfig
	 * @throws ConnectorException
	 */
	private EndpointConfig getAggregationEndpoint(Schema schema, Filter filter, Map<String, Object> options)
			throws ConnectorException {

		try {

			String qry = null;
			// With a filter, the User object is always queried, whatever the schema type.
			if (filter != null) {
				qry = ForceConnectorUtil.formQueryforFilters(filter);
				aggEndpoint = ForceConnectorUtil.getQueryEndpoint("User", qry, serverUrl, null, schema, rootPath,
						timeout);
			} else {
				if (connector.isAccount(schema)) {
					aggEndpoint = getAccountAggregationEp(qry);
				} // Groups
				else {
					aggEndpoint = getGroupAggregationEp(qry);
				}
			}

		} catch (Exception ex) {
			// An exception without a message is rethrown unchecked. One with a message goes to the
			// connector's exception handler.
			if (!Util.isNotNullOrEmpty(ex.getMessage()))
				throw new RuntimeException("Unable to find any users on host," + ex);
			else {
				ForceConnectorExceptionHandler.handleException(ex, null, new Message(
						"error_message_salesforce_iteration_failed").toString());

			}
		}
		return aggEndpoint;
	}

	/**
	 * Method to form the group aggregation endpoint
	 * 
	 * @param qry
	 * @return EndpointConfig
	 * @throws ConnectorException
	 */
	private EndpointConfig getGroupAggregationEp(String qry) throws ConnectorException {
		Map<String, String> typeQueryMap = formGroupQuery(schema, identity, serverUrl);
		// The map from formGroupQuery holds exactly one entry. Its key names the endpoint and its
		// value is the query.
		aggEndpoint = ForceConnectorUtil.getQueryEndpoint(typeQueryMap.keySet().iterator().next(),
				typeQueryMap.values().iterator().next(), serverUrl, null, schema, rootPath, timeout);
		return aggEndpoint;
	}

	/**
	 * Method to form the Account aggregation endpoint
	 * 
	 * @param qry
	 * @return EndpointConfig
	 * @throws ConnectorException
	 */
	private EndpointConfig getAccountAggregationEp(String qry) throws ConnectorException {

		Map<String, Object> headerAttrs = new HashMap<>();
		boolean isActive = false;
		boolean excludeFrozen = false;
		// The isActive and excludeFrozen filters apply only to a full aggregation. A fetch by
		// identity leaves both false, so it returns the user in any state.
		if (Util.isNullOrEmpty(identity)) {
			isActive = connector.getBooleanAttribute("isActive");
			excludeFrozen = connector.getBooleanAttribute("excludeFrozen");
		}
		// An empty SearchStringForUser is passed as null.
		String srchQryUsr = connector.getStringAttribute("SearchStringForUser");
		// queryBatchSize is sent as the batchSize header on the user query only.
		headerAttrs.put("batchSize", connector.getAttribute("queryBatchSize"));
		// The entitlement maps are filled here, before the user query endpoint is built, so
		// processAccountRo can read them for every page of users that follows.
		fetchEntitlements(schema, serverUrl, rootPath, identity);
		qry = ForceConnectorUtil.formAccountQuery(schema, isActive, excludeFrozen, identity,
				Util.isNotNullOrEmpty(srchQryUsr) ? srchQryUsr : null);
		aggEndpoint = ForceConnectorUtil.getQueryEndpoint("User", qry, serverUrl, headerAttrs, schema, rootPath,
				timeout);
		return aggEndpoint;
	}

	/**
	 * Get permission set and permission set group assigned to users. Store
	 * assigned Permission set in a Map <String, String> assigneeId,PermissionSet
	 * Store assigned Permission set in a Map <String, String> assigneeId,PermissionSetGroup
	 * 
	 * @param identity
	 * @param serverUrl
	 * @param rootPath
	 * @throws ConnectorException
	 */
	protected void findAssigneeIdPermissionSetNamesMap(String identity, String serverUrl, String rootPath)
			throws ConnectorException {
		_log.debug(() -> "Fetching permissionsets and permissionsetgroup for user");

		List<Resource> permissionSetResult = new ArrayList<>();
		try {
			String qry;
			EndpointConfig permissionSetEndpoint;
			qry = "SELECT " + "PermissionSetAssignment." + "AssigneeId, " + ""
					+ "PermissionSetAssignment.PermissionSet.Name, " + "PermissionSetGroupId";
			// Leaves out permission sets owned by a profile, which hold a profile's own
			// permissions.
			qry += " FROM PermissionSetAssignment where " + "PermissionSetAssignment.PermissionSet.IsOwnedByProfile="
					+ "false ";
			if (!Util.isEmpty(identity))
				qry += " and PermissionSetAssignment.AssigneeId='" + escapeSoql(identity) + "'";
			// Sorting by AssigneeId keeps all rows for one user next to each other.
			qry += " order by PermissionSetAssignment.AssigneeId";
			permissionSetEndpoint = ForceConnectorUtil.getQueryEndpoint("permissionSet", qry, serverUrl, null, null,
					rootPath, timeout);
			// The do-while always fetches at least one page and keeps going until the paging
			// processor terminates. All pages are collected before any map is built.
			do {
				permissionSetResult.addAll(getQueryResult(permissionSetEndpoint));
			} while (!permissionSetEndpoint.getPagingProcessor().isTerminate());
			
			ForceConnectorUtil.processPermissionSetResult(permissionSetResult, schema, this.assigneeIdPermissionSetNamesMap, this.assigneeIdPermissionSetGroupMap);

		} catch (Exception ex) {
			_log.error(() -> "Exception while fetching entitlement - Permission Set : ", ex);
			throw new ConnectorException(ex);
		}
	}

	/**
	 * To find the all the frozen/unfreeze users
	 * 
	 * @param isFreezeUsrMap
	 * @param identity
	 * @param serverUrl
	 * @param rootPath
	 * @throws ConnectorException
	 */
	private void findIsFrozenNamesMap(Map<String, String> isFreezeUsrMap, String identity, String serverUrl,
			String rootPath) throws ConnectorException {
		_log.debug(() -> "Fetching frozen user " + identity);
		List<Resource> frozenUserResult = new ArrayList<>();

		// The frozen lookup runs only for a single-identity fetch or when frozen users are not
		// excluded.
		if (!Util.isNullOrEmpty(identity) || !connector.getBooleanAttribute("excludeFrozen")) {

			try {
				String qry;
				EndpointConfig frozenUserEndpoint;
				qry = "SELECT " + "UserId, " + "IsFrozen FROM UserLogin WHERE IsFrozen = true";
				if (!Util.isNullOrEmpty(identity)) {
					// For one identity this query replaces the IsFrozen = true filter, so it
					// returns that user's login rows whether frozen or not. Without an identity,
					// only frozen rows are read.
					qry = "SELECT " + "UserId, " + "IsFrozen FROM UserLogin WHERE UserLogin.UserId='"
							+ escapeSoql(identity) + "'";

				}
				qry += " order by UserLogin.UserId";
				frozenUserEndpoint = ForceConnectorUtil.getQueryEndpoint("frozenUser", qry, serverUrl, null, null,
						rootPath, timeout);
				do {
					frozenUserResult.addAll(getQueryResult(frozenUserEndpoint));
				} while (!frozenUserEndpoint.getPagingProcessor().isTerminate());

				ForceConnectorUtil.processEntitlementResult(frozenUserResult, isFreezeUsrMap);
			} catch (Exception e) {
				_log.error(() -> "Exception while fetching Frozen Users : ", e);
				throw new ConnectorException(e);
			}
		}
	}

	/**
	 * Retrieves the following mapping for users. (User ID, User Group) (Entity
	 * ID, Queue Name) In salesforce, assigning queue id to user actually means
	 * assigning regular group id to the user. So the field for both the
	 * scenarios are user_or_group_id
	 * 
	 * @param userOrGroupIdAndGroupNameMap
	 * @param identity
	 * @param filter
	 * @param grpType
	 * @param serverUrl
	 * @param rootPath
	 * @throws ConnectorException
	 */
	private void findUserOrGroupIdAndGroupNameMap(Map<String, String> userOrGroupIdAndGroupNameMap, String identity,
			String filter, String grpType, String serverUrl, String rootPath) throws ConnectorException {
		try {
			_log.debug(() -> "Fetching groups and queues for user. Group Type : " + grpType + "." + "Identity : "
					+ identity);
			List<Resource> groupResult = new ArrayList<>();
			String qry;
			EndpointConfig groupEndpoint;
			// groups that the user belongs to
			qry = "SELECT " + "UserOrGroupId," + "Group" + "" + ".Name FROM GroupMember ";
			if (!Util.isEmpty(identity)) {
				// With an identity, the filter argument is appended directly after the id literal,
				// so it must start with its own " AND ". Without an identity, only grpType selects
				// the rows.
				qry += " where UserOrGroupId='" + escapeSoql(identity) + "'" + filter;
			} else {
				qry += "where Group.Type='" + grpType + "'";
			}
			qry += " order by UserOrGroupId";

			groupEndpoint = ForceConnectorUtil.getQueryEndpoint("GroupsAndQueue", qry, serverUrl, null, null, rootPath,
					timeout);
			do {
				groupResult.addAll(getQueryResult(groupEndpoint));
			} while (!groupEndpoint.getPagingProcessor().isTerminate());
			ForceConnectorUtil.processEntitlementResult(groupResult, userOrGroupIdAndGroupNameMap);

		} catch (Exception ex) {
			_log.error(() -> "Exception while fetching entitlement - " + grpType + ": ", ex);
			throw new ConnectorException(ex);
		}
	}

	/**
	 * Call methods to fetch respective entitlements from Salesforce
	 * 
	 * @param schema
	 * @param serverUrl
	 * @param rootPath
	 * @param identity
	 * @throws ConnectorException
	 */
	private void fetchEntitlements(Schema schema, String serverUrl, String rootPath, String identity)
			throws ConnectorException {
		
		// One query fills both the permission set map and the permission set group map, so it runs
		// once if either attribute is in the schema.
		if (schema.getAttributeNames().contains("PermissionSet") || schema.getAttributeNames().contains("PermissionSetGroup"))
			findAssigneeIdPermissionSetNamesMap(identity, serverUrl, rootPath);
		// Unlike the other lookups, the frozen lookup does not depend on any schema attribute.
		findIsFrozenNamesMap(isFreezeUsrMap, identity, serverUrl, rootPath);

		if (schema.getAttributeNames().contains("PublicGroups"))
			findUserOrGroupIdAndGroupNameMap(userOrGroupIdAndGroupNameMap, identity, " AND Group.Type='Regular' ",
					"Regular", serverUrl, rootPath);

		if (schema.getAttributeNames().contains("QueueNames"))
			findUserOrGroupIdAndGroupNameMap(userOrQueueIdAndQueueNameMap, identity, " AND Group.Type='Queue' ", "Queue",
					serverUrl, rootPath);

		if (schema.getAttributeNames().contains("ManagedPackage"))
			findManagedPackageIdAssignededToUser(identity, serverUrl, rootPath);
	}

	/**
	 * Method to execute the query and return the resource
	 * 
	 * @param endpointConfig
	 * @return List<Resource>
	 * @throws ConnectorException
	 */

	public List<Resource> getQueryResult(EndpointConfig endpointConfig) throws ConnectorException {
		List<Resource> resources = null;
		try {
			// A new mediator is opened and closed for each call. isDevelopmentMode turns on
			// troubleshooting for it.
			try (ExecutionMediator executionMediator = new ExecutionMediator(connector.getApplication().getAttributes())) {
				if (connector.getBooleanAttribute("isDevelopmentMode")) {
					executionMediator.enableTroubleshooting();
				}
				resources = executionMediator.processEndpoint(endpointConfig, null, null);
			}
		} catch (Exception e) {
			String errmsg = ForceConnectorUtil
					.extractErrorMessage(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			_log.error(() -> "Exception while aggregation : ", e);
			this.connector.handleInvalidSessionException(e,
					ForceConnectorExceptionHandler.ExceptionOperationTypes.ITERATE, errmsg);
			resources = getQueryResult(endpointConfig);
		}
		return resources;
	}

	/**
	 * Method to form the query for fetching groups type/role/Permission set
	 * 
	 * @param schema
	 * @param identity
	 * @param serverUrl
	 * @return Map<String, String>
	 * @throws ConnectorException
	 */
	protected Map<String, String> formGroupQuery(Schema schema, String identity, String serverUrl)
			throws ConnectorException {
		String query = null;
		String nativeObjectType = schema.getNativeObjectType();
		_log.debug(() -> "Schema type : " + nativeObjectType);
		switch (nativeObjectType) {
		case "PublicGroup":
			// A configured search string replaces the default filter entirely, so it must carry
			// its own where clause.
			query = connector.getStringAttribute("SearchStringForGroup") != null ? connector.getStringAttribute("SearchStringForGroup") : "where Group.Type='Regular'";
			return Collections.singletonMap("groupPublicGroup",ForceConnectorUtil.formGrpQuery(schema, identity, query, "Group"));
		case "Role":
			query = connector.getStringAttribute("SearchStringForRole") != null ? connector.getStringAttribute("SearchStringForRole") : "";
			return Collections.singletonMap("groupRole",ForceConnectorUtil.formGrpQuery(schema, identity, query, "UserRole"));
		case "Profile":
			query = formProfileGrpQuery(schema, identity, connector.getStringAttribute("SearchStringForProfile"), serverUrl);
			return Collections.singletonMap("groupProfile",query);
		case "PermissionSet":
			query = connector.getStringAttribute("SearchStringForPermissionSet") != null ? connector.getStringAttribute("SearchStringForPermissionSet") : "where IsOwnedByProfile=false";
			return Collections.singletonMap("groupPermissionSet",ForceConnectorUtil.formGrpQuery(schema, identity,query,
							"PermissionSet"));
			
		case "PermissionSetGroup":
			query = connector.getStringAttribute("SearchStringForPermissionSetGroup") != null ? connector.getStringAttribute("SearchStringForPermissionSetGroup") : "";
			return  Collections.singletonMap("PermissionSetGroup",ForceConnectorUtil.formGrpQuery(schema, identity,query,
							"PermissionSetGroup"));
			
		case "PermissionSetLicense":
			query = connector.getStringAttribute("SearchStringForPermissionSetLicense") != null ? connector.getStringAttribute("SearchStringForPermissionSetLicense") : "";
			return  Collections.singletonMap("PermissionSetLicense",ForceConnectorUtil.formGrpQuery(schema, identity,query,
							"PermissionSetLicense"));

		case "ManagedPackage":
			query = connector.getStringAttribute("SearchStringForManagedPackage") != null ? connector.getStringAttribute("SearchStringForManagedPackage") : "";
			return  Collections.singletonMap("ManagedPackage",ForceConnectorUtil.formGrpQuery(schema, identity,query,
							"PackageLicense"));
		default:
			// An unknown native type yields a single null key and value, so the caller still finds
			// one entry to read.
			return Collections.singletonMap(null, null);
		}

	}

	/**
	 * method to form query for Profile objects.
	 * 
	 * @param schema
	 * @param identity
	 * @param qry search filter
	 * @param serverUrl
	 * @return String
	 */
	private String formProfileGrpQuery(Schema schema, String identity, String qry, String serverUrl) {
		StringBuilder query = new StringBuilder();
		query.append("Select ");

		if (schema != null && schema.getAttributes() != null) {
			List<AttributeDefinition> attrList = schema.getAttributes();

			if (!Util.isEmpty(attrList)) {
				for (int i = 0; i < attrList.size(); i++) {
					if (attrList.get(i).getName().equals("UserLicense")) {

						// A UserLicense attribute expands to two columns, and only index 0 has no
						// leading separator. Example: attributes [Name, UserLicense] give "Select
						// Name , UserLicenseId , UserLicense.Name".
						query.append(String.valueOf(i == 0 ? "" : " , ") + "UserLicenseId");
						query.append(" , UserLicense.Name");
					} else {
						query.append(String.valueOf(i == 0 ? "" : " , ") + attrList.get(i).getName());
					}
				}
			}
		}
		// Every Profile field whose name starts with "Permissions" is appended from the describe
		// call. If that call fails, null is returned and only the schema columns are selected.
		List<Resource> profileNamesList = getPermissionFlags(serverUrl);
		if (!Util.isEmpty(profileNamesList)) {
			profileNamesList.forEach(name -> {
				if (name != null) {
					String permissionName = name.get("Name").toString();
					if ((permissionName != null) && (permissionName.startsWith("Permissions")))
						query.append(" , " + name.get("Name").toString());
				}
			});
		}
		query.append(" from Profile");
		ForceConnectorUtil.updateQryForIdentityAndSearchFilter(schema, identity, qry, query);
		return query.toString();

	}

	/**
	 * Fetches permissions supported in profiles
	 * 
	 * @param serverUrl
	 * @return List profile name.
	 */
	private List<Resource> getPermissionFlags(String serverUrl) {
		List<Resource> profileNamesList = null;
		try {
			profileNamesList = getQueryResult(
					ForceConnectorUtil.getDescribeSObjectEndpoint("Profile", serverUrl, null, timeout));
		} catch (ConnectorException e) {
			_log.error(() -> "Error while fetching Profile fields : " + e.getMessage());
		}
		return profileNamesList;
	}

	/**
	 * Funtion to process the resource by adding all the group that are in the
	 * form of a map to the result if they are present Checks the schema type and
	 * then call processaccountro or processgrouprro
	 * 
	 * @param ro
	 * @return Resource
	 */
	public Resource processRo(Resource ro) {
		if (connector.isAccount(schema)) {
			return processAccountRo(ro);
		} else {
			return processGroupRo(ro);
		}

	}

	/**
	 * Function to process the account resource by adding all the group that are in
	 * the form of a map to the result if they are present
	 * 
	 * @param ro
	 * @return the processed resource
	 */
	public Resource processAccountRo(Resource ro) {
		String id = Util.otos(ro.get("Id"));
		// Without an Id, no entitlements or frozen state are merged into the row.
		if (!Util.isEmpty(id)) {
			if ((this.assigneeIdPermissionSetNamesMap != null) && this.assigneeIdPermissionSetNamesMap.containsKey(id)) {
				String permissionSetNames = this.assigneeIdPermissionSetNamesMap.get(id);
				ro.put("PermissionSet", permissionSetNames);
			}
			if ((this.assigneeIdPermissionSetGroupMap != null) && this.assigneeIdPermissionSetGroupMap.containsKey(id)) {
				String permissionSetGroupId = this.assigneeIdPermissionSetGroupMap.get(id);
				ro.put("PermissionSetGroup", permissionSetGroupId);
			}
			if ((this.userIdManagePackageMap != null) && this.userIdManagePackageMap.containsKey(id)) {
				String managePackageId = this.userIdManagePackageMap.get(id);
				ro.put("ManagedPackage", managePackageId);
			}
			if ((this.userOrGroupIdAndGroupNameMap != null) && this.userOrGroupIdAndGroupNameMap.containsKey(id)) {
				String grpNamesForUser = this.userOrGroupIdAndGroupNameMap.get(id);
				ro.put("PublicGroups", grpNamesForUser);
			}
			if ((this.userOrQueueIdAndQueueNameMap != null) && this.userOrQueueIdAndQueueNameMap.containsKey(id)) {
				ro.put("QueueNames", this.userOrQueueIdAndQueueNameMap.get(id));
			}
			// A user missing from the frozen map reports false. When excludeFrozen is set for a
			// full aggregation, the frozen query is skipped, the map stays empty, and every user
			// gets false here.
			ro.put("IsFrozen", this.isFreezeUsrMap.containsKey(id) ? this.isFreezeUsrMap.get(id) : false);
		}
		boolean isActive = Util.getBoolean(ro, "IsActive");
		// IIQDisabled is always the inverse of IsActive and is set even when the row has no Id.
		ro.put("IIQDisabled", !isActive);
		return ro;
	}

	/**
	 * Funtion to process the group resource by checking the schema type and then
	 * adds all the entitlements if they are present into the resource
	 * 
	 * @param ro
	 * @return the processed resource, or null for an unknown schema type
	 */
	public Resource processGroupRo(Resource ro) {

		Resource resource = null;
		String nativeObjectType = schema.getNativeObjectType();
		// Profile rows are rebuilt from the schema, and the other known types pass through
		// unchanged. An unknown type leaves the result null.
		switch (nativeObjectType) {
		case "PublicGroup":
			resource = ro;
			break;
		case "Role":
			resource = ro;
			break;
		case "PermissionSet":
			resource = ro;
			break;
		case "PermissionSetGroup":
			resource = ro;
			break;
		case "Profile":
			resource = ForceConnectorUtil.buildROFromProfile(schema, ro);
			break;
		case "ManagedPackage":
			resource = ro;
			break;
		case "PermissionSetLicense":
			resource = ro;
			break;
		}

		return resource;
	}

	/**
	 * Retrieves the following mapping for users. (User ID, Managed Packages)
	 * 
	 * @param identity
	 * @param serverUrl
	 * @param rootPath
	 * @throws ConnectorException
	 */
	protected void findManagedPackageIdAssignededToUser(String identity, String serverUrl, String rootPath)
			throws ConnectorException {
		_log.debug(() -> "Fetching managed packages assigned to user :" + identity);
		List<Resource> managedPackageResult = new ArrayList<>();
		_log.debug(() -> "Server Url : " + serverUrl + ", Rootpath : " + rootPath);
		try {
			String qry = formManagePackageQuery(identity);
			EndpointConfig managedPackageEndpoint = ForceConnectorUtil.getQueryEndpoint("managedPackage", qry, serverUrl,
					null, null, rootPath, timeout);
			do {
				managedPackageResult.addAll(getQueryResult(managedPackageEndpoint));
			} while (!managedPackageEndpoint.getPagingProcessor().isTerminate());
			ForceConnectorUtil.processEntitlementResult(managedPackageResult, userIdManagePackageMap);
			_log.debug(() -> "Managed Packages Map : " + userIdManagePackageMap);
		} catch (Exception e) {
			_log.error(() -> "Exception while fetching entitlement - Managed Package : ", e);
			throw new ConnectorException(e);
		}
	}

	/**
	 * Method from form the managed packaage query
	 * 
	 * @param identity
	 * @return managed package query.
	 */
	private String formManagePackageQuery(String identity) {
		// With no identity, package licenses are read for all users. This query is not sorted.
		String qry = "SELECT PackageLicenseId, " + "UserId FROM UserPackageLicense";
		if (!Util.isEmpty(identity))
			qry += " where UserId = '" + escapeSoql(identity) + "'";
		return qry;
	}

	/**
	 * Escapes backslashes and single quotes for use inside a quoted SOQL literal.
	 * 
	 * @param value
	 * @return escaped value, or null for null
	 */
	private static String escapeSoql(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added before each quote would itself be doubled. Example: O'Neil becomes O\'Neil, and
		// a\'b becomes a\\\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
