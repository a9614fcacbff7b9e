/*
 * Builds the endpoint configurations that the connector sends to the remote REST API. getEndpoint
 * handles reads and aggregations, getProvisioningEndpoint handles writes, and separate helpers
 * cover password changes and permission, project-role and group membership changes. Every endpoint
 * asks for JSON, uses basic authentication and applies the configured SSL options. URLs are
 * assembled with MessageFormat from the base URL and API version, with separate cloud and server
 * paths. getResponseConfig picks each operation's root path and attribute mapping, aggregations
 * may get paging processors, and removing a permission runs a scheme lookup before the delete
 * endpoint is built.
 */
package eldevan.connector.atlassian;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.WebServicesSdkConstants.HTTP_METHOD;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.paging.BasePagingProcessor;
import connector.sdk.webservices.paging.impl.GenericExpressionPagingProcessor;
import connector.sdk.webservices.resource.Resource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.Item;
import eldevan.Schema;

/**
 * Holds only static methods and the logger, with no instance state to share between calls.
 */
public class AtlassianEndpointUtil {

	private static final ConnectorLogger logger = ConnectorLogger.getLogger(AtlassianEndpointUtil.class);

	/**
	 * Dispatches on the operation name to build a GET endpoint, and a name that matches no case
	 * returns null. params carries each operation's inputs: userId, accountEpType and
	 * accountFilterQuery, name, total, projectId or projectRoleAggregationUrl. Most read
	 * operations also get a response config, and account aggregation and cloud project aggregation
	 * also get a paging processor.
	 */
	@Untraced
	@SuppressWarnings("all")
	public static EndpointConfig getEndpoint(final String operation, final AtlassianConfigurations configurations, final Schema schema, final Map<String, Object> params) {
		EndpointConfig endpointConfig=null;
		final Map<String, String> headers = new HashMap<>();
		// Shared by every case; only an Accept header is set, since none of these GET calls
		// carries a body.
		headers.put("Accept", "application/json");

		StringBuilder operationUrl;

		switch (operation) {
			case "Test Connection":

				operationUrl = new StringBuilder(configurations.getBaseURL());

				// Both variants request at most one user: cloud lists users, while server runs a
				// user search with username=@.
				if (configurations.isCloudConfig())
					operationUrl.append(MessageFormat.format("/rest/api/{0}/users?maxResults=1", configurations.getApiVersion()));
				else
					operationUrl.append(MessageFormat.format("/rest/api/{0}/user/search?username=@&maxResults=1", configurations.getApiVersion()));

				// The logging lambda needs an effectively final reference, so the builder is
				// copied to a final local; it is the same object, so the later toString sees the
				// same URL.
				final StringBuilder testConnUrl=operationUrl;
				logger.info(()->
					"Test connection url "+testConnUrl
				);

				endpointConfig = new EndpointConfigBuilder("Test Connection", "Test Connection")
						.httpMethod(HTTP_METHOD.GET)
						.url(operationUrl.toString())
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.sslOptions(configurations.getSslOptions())
						.build();

				break;

			case "Get Object":

				final String userId=(String) params.get("userId");
				operationUrl = new StringBuilder(configurations.getBaseURL());

				// Cloud identifies the user by accountId and inserts it unencoded, while server
				// uses the username passed through encodeSpecialCharacters. Both variants expand
				// groups on the returned user.
				if (configurations.isCloudConfig())
					operationUrl.append(MessageFormat.format("/rest/api/{0}/user?accountId={1}&expand=groups", configurations.getApiVersion(), userId));
				else
					operationUrl.append(MessageFormat.format("/rest/api/{0}/user?username={1}&expand=groups", configurations.getApiVersion(), AtlassianUtil.encodeSpecialCharacters(userId)));

				final StringBuilder getObjectUrl=operationUrl;
				logger.debug(()->
					"Get object url "+getObjectUrl.toString()
				);

				endpointConfig = new EndpointConfigBuilder("Get Object", "Get Object")
						.httpMethod(HTTP_METHOD.GET)
						.url(operationUrl.toString())
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.sslOptions(configurations.getSslOptions())
						.build();

				// This mapping is built from the schema's attribute names plus active, so schema
				// must not be null for Get Object.
				endpointConfig.setResponseConfig(getResponseConfig("Get Object", schema, configurations.isCloudConfig()));

				break;

			case "Account Aggregation":

				operationUrl = new StringBuilder(configurations.getBaseURL());

				// accountEpType picks the URL. On cloud, 0 lists users, 1 searches with a bare
				// query key and 2 searches with query=filter. On server, 0 and 1 search username=@
				// including or excluding inactive users, and 2 and 3 search by the filter
				// excluding or including them. Any other value appends no path.
				final int endPointType=Util.otoi(params.get("accountEpType"));
				final String filterQuery=Util.otos(params.get("accountFilterQuery"));

				if (configurations.isCloudConfig()) {

					if (endPointType == 0) {
						// $limit$ and $offset$ are not MessageFormat arguments, so they stay
						// literal in the URL for the paging processor below, whose steps use the
						// same names.
						operationUrl.append(MessageFormat.format("/rest/api/{0}/users?maxResults=$limit$&startAt=$offset$", configurations.getApiVersion()));
					} else if (endPointType == 1) {
						// The empty second argument leaves the URL as query&startAt=..., a query
						// key with no value.
						operationUrl.append(MessageFormat.format("/rest/api/{0}/user/search?query{1}&startAt=$offset$&maxResults=$limit$", configurations.getApiVersion(), ""));
					} else if (endPointType == 2) {
						operationUrl.append(MessageFormat.format("/rest/api/{0}/user/search?query{1}&startAt=$offset$&maxResults=$limit$", configurations.getApiVersion(), "=" + filterQuery));
					}

				} else {

					if (endPointType == 0) {
						operationUrl.append(MessageFormat.format("/rest/api/{0}/user/search?username={1}&includeInactive={2}&startAt=$offset$&maxResults=$limit$", configurations.getApiVersion(), "@", "true"));
					} else if (endPointType == 1) {
						operationUrl.append(MessageFormat.format("/rest/api/{0}/user/search?username={1}&includeInactive={2}&startAt=$offset$&maxResults=$limit$", configurations.getApiVersion(), "@", "false"));
					} else if (endPointType == 2) {
						operationUrl.append(MessageFormat.format("/rest/api/{0}/user/search?username={1}&includeInactive={2}&startAt=$offset$&maxResults=$limit$", configurations.getApiVersion(), filterQuery,"false"));
					} else if (endPointType == 3) {
						operationUrl.append(MessageFormat.format("/rest/api/{0}/user/search?username={1}&includeInactive={2}&startAt=$offset$&maxResults=$limit$", configurations.getApiVersion(), filterQuery,"true"));
					}

				}

				final StringBuilder accountAggregationUrl=operationUrl;

				logger.info(()->
					"Account aggregation URL "+ accountAggregationUrl.toString()
				);

				endpointConfig = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation")
						.httpMethod(HTTP_METHOD.GET)
						.url(operationUrl.toString())
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.sslOptions(configurations.getSslOptions())
						.build();

				// Account aggregation ignores the schema and maps a fixed set of six user fields.
				endpointConfig.setResponseConfig(getResponseConfig("Account Aggregation", null, configurations.isCloudConfig()));

				// Paging starts at offset 0 and advances by the limit, stopping once a page holds
				// fewer records than the limit. With a page size of 50, requests start at 0, 50
				// and 100, and a page of 37 records ends the run.
				BasePagingProcessor pagingProcessor=GenericExpressionPagingProcessor.builder().pagingSteps(Arrays.asList("TERMINATE_IF $RECORDS_COUNT$ < $limit$", "$offset$ = $limit$ + $offset$")).endpointConfig(endpointConfig).pageInitialOffset(0).pageSize(configurations.getPageSize()).build();
				endpointConfig.setPagingProcessor(pagingProcessor);

				break;

			case "Get Object-Group":

				operationUrl = new StringBuilder(configurations.getBaseURL());

				final String name=Util.otos(params.get("name"));
				// The encoded group name becomes the picker query, and the matches are read from
				// the groups array.
				final String getGroupUrl = operationUrl.toString().concat(MessageFormat.format("/rest/api/{0}/groups/picker?query={1}", configurations.getApiVersion(), AtlassianUtil.encodeSpecialCharacters(name)));

				logger.debug(()->
					"Get group url "+getGroupUrl
				);

				endpointConfig = new EndpointConfigBuilder("Get Object-Group","Get Object-Group")
						.httpMethod(HTTP_METHOD.GET)
						.url(getGroupUrl)
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.sslOptions(configurations.getSslOptions())
						.build();

				// That branch of getResponseConfig reads the schema's attribute names, so a group
				// lookup needs a non-null schema.
				endpointConfig.setResponseConfig(getResponseConfig("Get Object-Group", schema, configurations.isCloudConfig()));

				break;

			case "Group Aggregation":

				operationUrl = new StringBuilder(configurations.getBaseURL());

				// total arrives as text and may hold grouping commas: 1,234 becomes 1234, so
				// maxResults=1234 is requested in one call with no paging processor.
				String strGroupCount = Util.otos(params.get("total"));

				if(strGroupCount.contains(","))
					strGroupCount = strGroupCount.replaceAll(",","").trim();

				final String fetchGroupsUrl = operationUrl.toString().concat(MessageFormat.format("/rest/api/{0}/groups/picker?maxResults={1}", configurations.getApiVersion(), strGroupCount));

				logger.debug(()->
					"Fetch groups url "+fetchGroupsUrl
				);

				endpointConfig = new EndpointConfigBuilder("Group Aggregation","Group Aggregation")
						.httpMethod(HTTP_METHOD.GET)
						.url(fetchGroupsUrl)
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.sslOptions(configurations.getSslOptions())
						.build();

				// With a non-null schema the groups array is mapped; with a null schema only total
				// is mapped, which depends on the order of checks in getResponseConfig.
				endpointConfig.setResponseConfig(getResponseConfig("Group Aggregation", schema, configurations.isCloudConfig()));

				break;

			case "Role Aggregation":

				operationUrl = new StringBuilder(configurations.getBaseURL());

				String projectID=Util.otos(params.get("projectId"));
				// projectId goes into the path as given, and because no schema is passed the roles
				// are mapped with a wildcard.
				operationUrl.append(MessageFormat.format("/rest/api/{0}/project/{1}/role", configurations.getApiVersion(), projectID));

				final StringBuilder roleAggUrl=operationUrl;
				logger.debug(()->
					"Role aggregation url "+roleAggUrl.toString()
				);

				endpointConfig = new EndpointConfigBuilder("Role Aggregation","Role Aggregation")
						.httpMethod(HTTP_METHOD.GET)
						.url(operationUrl.toString())
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.sslOptions(configurations.getSslOptions())
						.build();

				endpointConfig.setResponseConfig(getResponseConfig("Role Aggregation", null, configurations.isCloudConfig()));

				break;

			case "Permission Aggregation":

				operationUrl = new StringBuilder(configurations.getBaseURL());

				// Server adds expand=all; either way each scheme under permissionSchemes is read
				// with id, name and permissions.
				if (configurations.isCloudConfig())
					operationUrl.append(MessageFormat.format("/rest/api/{0}/permissionscheme", configurations.getApiVersion()));
				else
					operationUrl.append(MessageFormat.format("/rest/api/{0}/permissionscheme?expand=all", configurations.getApiVersion()));

				final StringBuilder permissionAggUrl=operationUrl;

				logger.debug(()->
					"Permission aggregation url "+permissionAggUrl.toString()
				);

				endpointConfig = new EndpointConfigBuilder("Permission Aggregation","Permission Aggregation")
						.httpMethod(HTTP_METHOD.GET)
						.url(permissionAggUrl.toString())
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.sslOptions(configurations.getSslOptions())
						.build();

				endpointConfig.setResponseConfig(getResponseConfig("Permission Aggregation", null, configurations.isCloudConfig()));

				break;

			case "Project Aggregation":

				operationUrl = new StringBuilder(configurations.getBaseURL());

				// Cloud pages through project/search, while server calls the plain project path
				// once, with no paging processor.
				if (configurations.isCloudConfig())
					operationUrl.append(MessageFormat.format("/rest/api/{0}/project/search?startAt=$offset$&maxResults=$limit$", configurations.getApiVersion()));
				else
					operationUrl.append(MessageFormat.format("/rest/api/{0}/project", configurations.getApiVersion()));

				final StringBuilder projectAggUrl=operationUrl;

				logger.debug(()->
					"Project aggregation url "+projectAggUrl.toString()
				);

				endpointConfig = new EndpointConfigBuilder("Project Aggregation","Project Aggregation")
						.httpMethod(HTTP_METHOD.GET)
						.url(operationUrl.toString())
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.sslOptions(configurations.getSslOptions())
						.build();

				endpointConfig.setResponseConfig(getResponseConfig("Project Aggregation", null, configurations.isCloudConfig()));

				if (configurations.isCloudConfig()) {

					// Cloud paging stops when the response has no nextPage value; otherwise the
					// offset grows by the page size, written into the step as a literal number,
					// for example $offset$ = 50 + $offset$.
					pagingProcessor = GenericExpressionPagingProcessor.builder()
							.pagingSteps(Arrays.asList("TERMINATE_IF $response.nextPage$ == $null$", "$offset$ = " + configurations.getPageSize() + " + $offset$"))
							.endpointConfig(endpointConfig).pageInitialOffset(0).pageSize(configurations.getPageSize()).build();
					endpointConfig.setPagingProcessor(pagingProcessor);

				}

				break;

			case "Project Role Aggregation":

				// The caller supplies the complete URL, so no base URL or version is added. A
				// schema's attributes drive the mapping when present, otherwise id, name and
				// actors are mapped.
				final String projectRoleAggUrl = Util.otos(params.get("projectRoleAggregationUrl"));
				logger.debug(()->
					"Project Role aggregation url "+projectRoleAggUrl
				);

				endpointConfig = new EndpointConfigBuilder("Project Role Aggregation","Project Role Aggregation")
						.httpMethod(HTTP_METHOD.GET)
						.url(projectRoleAggUrl)
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.sslOptions(configurations.getSslOptions())
						.build();

				endpointConfig.setResponseConfig(getResponseConfig("Project Role Aggregation", schema, configurations.isCloudConfig()));

				break;

		}

		// Null when the operation name matched no case.
		return endpointConfig;
	}

	/**
	 * Picks the root path and attribute mapping by operation name, always copying a response field
	 * to an attribute of the same name. Names with no branch, such as Create Group, get an empty
	 * mapping and the default root path. Order matters: the null-schema Group Aggregation check
	 * must come before the general group branch, which reads the schema's attribute names.
	 */
	private static ResponseConfig getResponseConfig(final String operation, final Schema schema, final Boolean isCloudConfig) {
		final ResponseConfig responseConfig=new ResponseConfig();
		final Map<String, String> attributeMapping=new HashMap<>();

		if(operation.equals("Permission Aggregation")) {
			responseConfig.setRootPath("$.permissionSchemes[*]");

			attributeMapping.put("id", "id");
			attributeMapping.put("name", "name");
			attributeMapping.put("permissions", "permissions");
		}
		else if(operation.equals("Project Aggregation")) {

			// Only cloud results are read from the values array; server results use the default
			// root path.
			if(isCloudConfig)
				responseConfig.setRootPath("$.values[*]");

			attributeMapping.put("id", "id");
			attributeMapping.put("name", "name");
		}
		else if(operation.equals("Role Aggregation"))
			attributeMapping.put("*", "*");
		else if(operation.equals("Project Role Aggregation")) {
			// Schema attribute names decide the mapping when a schema is present; without one, the
			// fixed id, name and actors fields are used.
			if (schema != null)
				schema.getAttributeNames().forEach(attributeName -> attributeMapping.put(attributeName, attributeName));
			else {
				attributeMapping.put("id", "id");
				attributeMapping.put("name", "name");
				attributeMapping.put("actors", "actors");
			}
		}
		else if(operation.equals("Account Aggregation") ) {

				attributeMapping.put("name", "name");
				attributeMapping.put("accountId", "accountId");
				attributeMapping.put("active", "active");
				attributeMapping.put("accountType", "accountType");
				attributeMapping.put("displayName", "displayName");
				attributeMapping.put("emailAddress", "emailAddress");

		}
		else if(operation.equals("Get Object") || operation.equals("Create Account")) {
			// Both operations need a non-null schema, and active is added even when the schema
			// lacks it.
			schema.getAttributeNames().forEach(attributeName -> attributeMapping.put(attributeName, attributeName));
			attributeMapping.put("active", "active");
		}
		else if(operation.equals("Group Aggregation") && schema == null){
			attributeMapping.put("total", "total");
		}
		else if(operation.equals("Group Aggregation") || operation.equals("Get Object-Group")) {
			responseConfig.setRootPath("$.groups[*]");
			schema.getAttributeNames().forEach(attributeName -> attributeMapping.put(attributeName, attributeName));
		}
		else if(operation.equals("Add Entitlement"))
			attributeMapping.put("id", "id");
		else if(operation.equals("Get Permission Scheme")) {
			attributeMapping.put("id", "id");
			attributeMapping.put("name", "name");
			attributeMapping.put("permissions", "permissions");
		}

		responseConfig.setAttributeMapping(attributeMapping);
		return responseConfig;
	}


	/**
	 * Builds the create body from the item list. For accounts, cloud seeds notification as the
	 * string true and server seeds name with the id. Items named emailAddress, displayName, name
	 * or notification, ignoring case, are copied under their own spelling, and a same-key item
	 * replaces the seed. Only an item named exactly *password*, ignoring case, becomes the
	 * password key. For example, server id u1 with an item displayName=D gives name=u1 and
	 * displayName=D; groups get no seed.
	 */
	public static String jsonBodyForCreateAccountOrGroup(final String id, final List<Item> items, final String objectType, final Boolean isCloudConfig) {

		final Map userDataMap=new HashMap<>();

		if(objectType.equals("account")) {

			if(isCloudConfig) {
				userDataMap.put("notification", "true");
			}else {
				userDataMap.put("name", id);
			}
		}

		for(final Item item:items){
			final String itemName=item.getName();

			if (itemName.equalsIgnoreCase("emailAddress") || itemName.equalsIgnoreCase("displayName") || itemName.equalsIgnoreCase("name") || itemName.equalsIgnoreCase("notification"))
				userDataMap.put(itemName, item.getValue());
			else if(itemName.equalsIgnoreCase("*password*"))
				userDataMap.put("password", item.getValue());
		}

		return JsonUtil.toJson(userDataMap);
	}


	/**
	 * For Create Account and Create Group, operationUrl is a MessageFormat pattern whose {0} is
	 * the API version, the method is always POST and requestInput is the body. For Delete Account
	 * and Delete Group, requestInput is the identifier, encoded into {1}, and the method is
	 * DELETE. The other operations use operationUrl as given with the caller's httpMethod. Unknown
	 * names return null.
	 */
	public static EndpointConfig getProvisioningEndpoint(final String operation, final Schema schema, final HTTP_METHOD httpMethod, final String operationUrl, final AtlassianConfigurations configurations, final String requestInput) {

		final Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");

		logger.debug(()->"Creating endpoint for operation "+operation);

		EndpointConfig endPoint = null;

		switch (operation) {
			case "Create Account":
				// Only {0} is supplied, so any further placeholder in the pattern stays as literal
				// text.
				String createAccountUrl = MessageFormat.format(operationUrl, configurations.getApiVersion());
				logger.debug(()->
					"Create account url "+createAccountUrl
				);

				endPoint = new EndpointConfigBuilder("Create Account","Create Account")
						.url(createAccountUrl)
						.body(requestInput)
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.httpMethod(HTTP_METHOD.POST)
						.sslOptions(configurations.getSslOptions())
						.build();
				// Account creation maps the response through the schema, so schema must be
				// non-null; Create Group gets the empty mapping.
				endPoint.setResponseConfig(getResponseConfig("Create Account", schema, configurations.isCloudConfig()));

				break;

			case "Create Group":
				String createGroupUrl = MessageFormat.format(operationUrl, configurations.getApiVersion());
				logger.debug(()->
					"Create group url "+createGroupUrl
				);

				endPoint = new EndpointConfigBuilder("Create Group","Create Group")
						.url(createGroupUrl)
						.body(requestInput)
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.httpMethod(HTTP_METHOD.POST)
						.sslOptions(configurations.getSslOptions())
						.build();
				endPoint.setResponseConfig(getResponseConfig("Create Group", schema, configurations.isCloudConfig()));

				break;

			case "Update Account":

				logger.debug(()->
					"Update account url "+operationUrl
				);
				// No response config is set for update, enable, disable, delete or remove
				// endpoints.
				endPoint = new EndpointConfigBuilder("Update Account","Update Account")
						.url(operationUrl)
						.body(requestInput)
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.httpMethod(httpMethod)
						.sslOptions(configurations.getSslOptions())
						.build();

				break;

			case "Delete Account":
				String deleteAccountUrl = MessageFormat.format(operationUrl, configurations.getApiVersion(), AtlassianUtil.encodeSpecialCharacters(requestInput));

				logger.debug(()->
					"Delete account url "+deleteAccountUrl
				);
				endPoint = new EndpointConfigBuilder("Delete Account","Delete Account")
						.url(deleteAccountUrl)
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.httpMethod(HTTP_METHOD.DELETE)
						.sslOptions(configurations.getSslOptions())
						.build();
				break;

			case "Enable Account":
				logger.debug(()->
					"Enable account url "+operationUrl
				);

				endPoint = new EndpointConfigBuilder("Enable Account","Enable Account")
						.url(operationUrl)
						.body(requestInput)
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.httpMethod(httpMethod)
						.sslOptions(configurations.getSslOptions())
						.build();
				break;

			case "Disable Account":
				logger.debug(()->
					"Disable account url "+operationUrl
				);
				endPoint = new EndpointConfigBuilder("Disable Account","Disable Account")
						.url(operationUrl)
						.body(requestInput)
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.httpMethod(httpMethod)
						.sslOptions(configurations.getSslOptions())
						.build();
				break;

			case "Add Entitlement":

				logger.debug(()->
					"Add entitlement "+operationUrl
				);
				endPoint = new EndpointConfigBuilder("Add Entitlement","Add Entitlement")
						.url(operationUrl)
						.body(requestInput)
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.httpMethod(httpMethod)
						.sslOptions(configurations.getSslOptions())
						.build();

				// Only id is mapped from an add response.
				endPoint.setResponseConfig(getResponseConfig("Add Entitlement", schema, configurations.isCloudConfig()));
				break;

			case "Get Permission Scheme":
				logger.debug(()->
					"Get Permission url "+operationUrl
				);
				endPoint = new EndpointConfigBuilder("Get Permission Scheme","Get Permission Scheme")
						.url(operationUrl)
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.httpMethod(httpMethod)
						.sslOptions(configurations.getSslOptions())
						.build();

				// Uses the id, name and permissions mapping with no root path;
				// extractPermissionGrantId walks the permissions list of what this returns.
				endPoint.setResponseConfig(getResponseConfig("Get Permission Scheme", null, configurations.isCloudConfig()));
				break;

			case "Remove Entitlement":
				logger.debug(()->
					"Remove entitlement "+operationUrl
				);
				endPoint = new EndpointConfigBuilder("Remove Entitlement","Remove Entitlement")
						.url(operationUrl)
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.httpMethod(httpMethod)
						.sslOptions(configurations.getSslOptions())
						.build();
				break;

			case "Delete Group":
				String deleteGroupUrl = MessageFormat.format(operationUrl, configurations.getApiVersion(), AtlassianUtil.encodeSpecialCharacters(requestInput));
				logger.debug(()->
					"Delete group url "+deleteGroupUrl
				);
				endPoint = new EndpointConfigBuilder("Delete Group","Delete Group")
						.url(deleteGroupUrl)
						.headers(headers)
						.authenticationProvider(new BasicAuthentication(configurations.getUsername(),configurations.getPassword()))
						.httpMethod(HTTP_METHOD.DELETE)
						.sslOptions(configurations.getSslOptions())
						.build();

				break;
		}

		return endPoint;
	}

	/**
	 * Returns a PUT endpoint carrying jsonBody. preExpire false with a non-empty password targets
	 * myself/password with the user's own credentials. preExpire true, or an empty password,
	 * targets user/password with the encoded username and the configured credentials.
	 */
	@Untraced
	public static EndpointConfig getChangePasswordEndpoint(final AtlassianConfigurations configurations, final String jsonBody, final Boolean preExpire, final String user, final String password) {

		final Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");

		final StringBuilder changePasswordUrl = new StringBuilder();
		String authUserName=user;
		String authPassword=password;

		// Users changing their own password authenticate with their own credentials;
		// otherwise the password is set through the admin account.
		if(!preExpire && !Util.isNullOrEmpty(password)) {
			changePasswordUrl.append(MessageFormat.format(configurations.getBaseURL() + "/rest/api/{0}/myself/password", configurations.getApiVersion()));
		}else {
			changePasswordUrl.append(MessageFormat.format(configurations.getBaseURL() + "/rest/api/{0}/user/password?username={1}", configurations.getApiVersion(), AtlassianUtil.encodeSpecialCharacters(user)));
			authUserName=configurations.getUsername();
			authPassword=configurations.getPassword();
		}

		final EndpointConfig endPoint = new EndpointConfigBuilder("Change Password","Change Password")
				.httpMethod(HTTP_METHOD.PUT)
				.url(changePasswordUrl.toString())
				.headers(headers)
				.body(jsonBody)
				.authenticationProvider(new BasicAuthentication(authUserName, authPassword))
				.sslOptions(configurations.getSslOptions())
				.build();

		// Logged after the build; the URL holds only the encoded username on the admin path, not
		// credentials.
		logger.debug(()->
			"Change Password url "+changePasswordUrl.toString()
		);
		return endPoint;
	}

	/**
	 * Add grants permissionName to userId with a POST to the scheme's permission list. Remove
	 * needs a grant id, so it first runs a GET of the scheme through extractPermissionGrantId and
	 * only then returns a DELETE for that grant. Returns null for any other operation or when no
	 * matching grant is found, so callers must handle null.
	 */
	@Untraced
	public static EndpointConfig provisionPermissions(final Item.Operation operation, final String permissionSchemeId, final String permissionName, final String userId, final AtlassianConfigurations configurations) {

		HTTP_METHOD httpMethod=null;
		String operationType=null;
		String provisionUrl="";
		String jsonBody = "";

		// Compares the enum constant's name ignoring case, so Add and ADD both select this branch.
		if (operation.name().equalsIgnoreCase("Add")) {
			httpMethod = HTTP_METHOD.POST;
			operationType = "Add Entitlement";
			jsonBody = getAddPermissionJsonBody(permissionName, userId);
			provisionUrl = MessageFormat.format(configurations.getBaseURL().concat("/rest/api/{0}/permissionscheme/{1}/permission"), configurations.getApiVersion(), permissionSchemeId);
			return AtlassianEndpointUtil.getProvisioningEndpoint(operationType, null, httpMethod, provisionUrl, configurations, jsonBody);
		}
		else if (operation.name().equalsIgnoreCase("Remove")) {
			String permissionId = "";
			// jsonBody is still empty here, and permissionId starts empty and is returned
			// unchanged when nothing matches.
			permissionId=extractPermissionGrantId(permissionSchemeId, permissionName, userId, configurations, jsonBody, permissionId);

			if (Util.isNotNullOrEmpty(permissionId)) {
				httpMethod = HTTP_METHOD.DELETE;
				operationType = "Remove Entitlement";
				provisionUrl = MessageFormat.format(configurations.getBaseURL().concat("/rest/api/{0}/permissionscheme/{1}/permission/{2}"), configurations.getApiVersion(), permissionSchemeId, permissionId);
				return AtlassianEndpointUtil.getProvisioningEndpoint(operationType, null, httpMethod, provisionUrl, configurations, jsonBody);
			}

		}

		return null;
	}

	/**
	 * Executes the Get Permission Scheme endpoint at once, so this makes a network call. It looks
	 * for a permission equal to permissionName whose holder type is user. On cloud, the holder's
	 * user.accountId must equal userId and that list's scan stops at the first hit. On server,
	 * holder.parameter is compared and scanning continues, so the last match wins.
	 */
	private static String extractPermissionGrantId(final String permissionSchemeId, final String permissionName, final String userId, final AtlassianConfigurations configurations, final String jsonBody, String permissionId) {
		String provisionUrl;
		EndpointConfig schemeEndPoint;
		provisionUrl = MessageFormat.format(configurations.getBaseURL().concat("/rest/api/{0}/permissionscheme/{1}"), configurations.getApiVersion(), permissionSchemeId);
		// Server requests expand=all, matching the permission aggregation URL.
		if (!configurations.isCloudConfig())
			provisionUrl = provisionUrl.concat("?expand=all");
		schemeEndPoint=AtlassianEndpointUtil.getProvisioningEndpoint("Get Permission Scheme", null, HTTP_METHOD.GET, provisionUrl, configurations, jsonBody);
		final AtlassianUtil atlassianUtil = new AtlassianUtil();
		try {
		final List permissionScheme = atlassianUtil.executeEndpoint(schemeEndPoint);

		if (!Util.isEmpty(permissionScheme)) {

			String permName;
			Map holder;
			String holderType;
			List permissionMapList=null;
			for(final Resource scheme : (List<Resource>) permissionScheme) {

				permissionMapList = (List) scheme.get("permissions");

				if (!Util.isEmpty(permissionMapList)) {
					for (final Map permissionMap : (List<Map>) permissionMapList) {

						permName = (String) permissionMap.get("permission");

						if (permName.equals(permissionName)) {
							holder = (Map) permissionMap.get("holder");
							if (!Util.isEmpty(holder)) {
								holderType = (String) holder.get("type");
								if (holderType.equalsIgnoreCase("user")) {
									// Cloud holders identify the user by accountId, server holders by parameter
									if (configurations.isCloudConfig()) {
										Map userInfo = (Map) holder.get("user");
										if (!Util.isEmpty(userInfo) && userId.equals((String)userInfo.get("accountId"))) {
											permissionId = Util.otos(permissionMap.get("id"));
											// Leaves only the inner permissions loop; later
											// schemes are still scanned and can overwrite
											// permissionId.
											break;
										}
									} else if (userId.equals((String) holder.get("parameter"))) {
										permissionId = Util.otos(permissionMap.get("id"));
									}
								}
							}
						}
					}
				}
			}
		}
		} finally {
			// Closes the executor whether the lookup returns or throws.
			atlassianUtil.close();
		}
		return permissionId;
	}

	/**
	 * Produces a body with permission set to permissionName and a holder of type user whose
	 * parameter is userId; key order follows the HashMap.
	 */
	private static String getAddPermissionJsonBody(final String permissionName, final String userId) {
		final Map bodyMap=new HashMap<>();
		bodyMap.put("permission",permissionName);

		final Map holderMap=new HashMap<>();
		holderMap.put("parameter",userId);
		holderMap.put("type","user");

		bodyMap.put("holder",holderMap);

		final String jsonBody = JsonUtil.toJson(bodyMap);
		return jsonBody;
	}

	/**
	 * Add posts a user list holding only userId to the project role. Remove sends DELETE with the
	 * encoded user as a query parameter and no body. Any other operation returns null.
	 */
	public static EndpointConfig provisionProjectRoles(final Item.Operation operation, final String projectId, final String roleId, final String userId, final AtlassianConfigurations configurations) {

		EndpointConfig endpointConfig = null;

		HTTP_METHOD httpMethod=null;
		String operationType=null;
		String provisionUrl="";
		String jsonBody = "";

		if (operation.name().equalsIgnoreCase("Add")) {
			httpMethod = HTTP_METHOD.POST;
			operationType = "Add Entitlement";

			final Map userMap = new HashMap<>();
			final List userList = new ArrayList<>();
			userList.add(userId);
			userMap.put("user", userList);
			jsonBody = JsonUtil.toJson(userMap);

			provisionUrl = MessageFormat.format(configurations.getBaseURL().concat("/rest/api/{0}/project/{1}/role/{2}"), configurations.getApiVersion(), projectId, roleId);
			endpointConfig = AtlassianEndpointUtil.getProvisioningEndpoint(operationType, null, httpMethod, provisionUrl, configurations, jsonBody);
		}
		else if (operation.name().equalsIgnoreCase("Remove")) {
			httpMethod=HTTP_METHOD.DELETE;
			operationType="Remove Entitlement";

			provisionUrl = MessageFormat.format(configurations.getBaseURL().concat("/rest/api/{0}/project/{1}/role/{2}?user={3}"), configurations.getApiVersion(), projectId, roleId, AtlassianUtil.encodeSpecialCharacters(userId));
			endpointConfig = AtlassianEndpointUtil.getProvisioningEndpoint(operationType, null, httpMethod, provisionUrl, configurations, jsonBody);
		}

		return endpointConfig;
	}

	/**
	 * Add posts the user to the group, keyed by accountId on cloud and name on server. Remove
	 * sends DELETE with the group and user in the query. Any other operation returns null.
	 */
	public static EndpointConfig provisionGroups(final Item.Operation operation, String group, final String userId, final AtlassianConfigurations configurations) {

		EndpointConfig endpointConfig = null;

		HTTP_METHOD httpMethod=null;
		String operationType=null;
		String provisionUrl="";
		String jsonBody = "";

		if (operation.name().equalsIgnoreCase("Add") ) {
			httpMethod = HTTP_METHOD.POST;
			operationType = "Add Entitlement";

			final Map userMap = new HashMap<>();

			if (configurations.isCloudConfig()) {
				userMap.put("accountId", userId);
			} else {
				userMap.put("name", userId);
			}

			jsonBody = JsonUtil.toJson(userMap);

			// As in the Remove path, the group name goes to the encoder unchanged.
			provisionUrl = MessageFormat.format(configurations.getBaseURL().concat("/rest/api/{0}/group/user?groupname={1}"), configurations.getApiVersion(), AtlassianUtil.encodeSpecialCharacters(group));
			endpointConfig = AtlassianEndpointUtil.getProvisioningEndpoint(operationType, null, httpMethod, provisionUrl, configurations, jsonBody);
		}
		else if (operation.name().equalsIgnoreCase("Remove")) {
			httpMethod=HTTP_METHOD.DELETE;
			operationType="Remove Entitlement";

			if (configurations.isCloudConfig()) {
				// The cloud accountId goes in unencoded, while the server username below is
				// encoded.
				provisionUrl = MessageFormat.format(configurations.getBaseURL().concat("/rest/api/{0}/group/user?groupname={1}&accountId={2}"), configurations.getApiVersion(), AtlassianUtil.encodeSpecialCharacters(group), userId);
			}
			else {
				provisionUrl = MessageFormat.format(configurations.getBaseURL().concat("/rest/api/{0}/group/user?groupname={1}&username={2}"), configurations.getApiVersion(), AtlassianUtil.encodeSpecialCharacters(group), AtlassianUtil.encodeSpecialCharacters(userId));
			}

			endpointConfig = AtlassianEndpointUtil.getProvisioningEndpoint(operationType, null, httpMethod, provisionUrl, configurations, jsonBody);

		}

		return endpointConfig;
	}

}
