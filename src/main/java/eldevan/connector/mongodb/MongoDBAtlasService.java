/*
 * Builds digest-authenticated REST endpoint configurations for projects, database users and custom
 * roles, runs them through a shared ExecutionMediator and turns the returned resources into
 * account and role maps. The constructor parses keys, base url, page size, timeout, project name
 * and rate-limit settings into fields and configMap, and that map is later handed to the paging
 * iterator. Setup, aggregation and role lookup first list all projects and pick the configured one
 * by name into projectResource, whose id goes into every user and role URL, so create, update and
 * delete endpoints rely on that selection having run. Requests made here go through
 * executeEndPoint, which retries rate-limited failures after a sleep and keeps the count of
 * retries used in shared state. Role aggregation records each role identity in listOfRole so that
 * built-in roles already seen are skipped until cleanup clears the list.
 */
package eldevan.connector.mongodb;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.auth.impl.DigestAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import eldevan.tools.Message;

public class MongoDBAtlasService {
	private static final ConnectorLogger logger = ConnectorLogger.getLogger(MongoDBAtlasService.class);

	/**
	 * Runs every endpoint. executeEndPoint or the iterate methods create it from the connector
	 * config when none was injected, and cleanup closes it.
	 */
	private ExecutionMediator execMediator;

	/**
	 * Parsed settings keyed by name: keys, url, page size, timeout in milliseconds, identity
	 * attributes and the account schema. The same instance is passed to MongoDBCloudIterator, and
	 * the endpoint builders read pageSize back from it.
	 */
	Map<String, Object> configMap;

	private ConnectorConfig config;

	private String privateKey;

	private String publicKey;

	private String baseurl;

	/**
	 * Compared by exact, case-sensitive equals against each project's name in validateProjectName.
	 */
	String projectName;

	/**
	 * Set to "account" or "role" by the iterate methods before the iterator, which receives this
	 * service, is created.
	 */
	private String objectType;

	/**
	 * Starts as an empty Resource and is replaced by the project that validateProjectName selects.
	 * Its "id" is the project id used in database user and custom role URLs.
	 */
	Resource projectResource;

	private Map<String, String> mapOfProjectNameToProjectId;

	/**
	 * Milliseconds, used as both the connection and the socket timeout of every endpoint.
	 */
	private Integer timeOut;

	/**
	 * Native identities already produced during role aggregation, in the form roleName@$database$.
	 * Used to drop duplicate built-in roles and emptied by cleanup.
	 */
	private List<String> listOfRole = new ArrayList<>();

	// Default retry count for rate limit status code
	private int rateLimitMaxRetryCount = 3;

	// Rate limit retries used by the current call
	private int rateLimitRetriesUsed = 0;

	// Default retry period after 1 minute for rate limit status code
	private int rateLimitRetryAfter = 1;

	public String getObjectType() {
		return objectType;
	}

	/**
	 * @param objectType the objectType to set
	 */
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	/**
	 * Constructs MongoDBAtlasService.
	 * 
	 * @param connectorConfig ConnectorConfig
	 */
	public MongoDBAtlasService(ConnectorConfig connectorConfig) {
		this.config = connectorConfig;
		// Parameters are read only once, here, so an empty url makes construction fail with
		// InvalidConfigurationException before any request is sent.
		initializeParam();
	}

	/**
	 * Lets a caller share its own mediator. executeEndPoint and the iterate methods only create
	 * one while this field is still null.
	 */
	public void setExecutionMediator(ExecutionMediator executionMediator) {
		this.execMediator = executionMediator;
	}

	/**
	 * Constructs the EndpointConfig object.
	 * 
	 * @param operation Operation Type
	 * @return EndpointConfig EndpointConfig Object
	 */
	public EndpointConfig getEndpoint(final String operation) {
		Map<String, String> headerParams = new HashMap<>();
		// A new digest provider is built from the configured keys for each endpoint. The header
		// map stays empty.
		AuthenticationProvider authenticationprovider = new DigestAuthentication(publicKey, privateKey);
		logger.debug(() -> "Creating endpoint for operation " + operation);
		EndpointConfig endpoint = null;

		// Only "Test Connection" is supported, as a GET on baseurl plus "orgs". Any other
		// operation name throws ConnectorException, so a null endpoint is never returned.
		if (operation.equals("Test Connection")) {
			String url = baseurl.concat("orgs");
			logger.debug(() -> "Test connection URL " + url);
			endpoint = new EndpointConfigBuilder("Test Connection", "Test Connection")
					.url(url).headers(headerParams).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
					.authenticationProvider(authenticationprovider).sslOptions(getSslOptionMap(timeOut)).build();
		} else {
			throw new ConnectorException(MessageFormat.format("err_msg_mongo_unsupported_operation_type", operation.toString()));
		}
		logger.debug(() -> "Endpoint successfully created for operation " + operation);
		return endpoint;
	}

	/**
	 * @return the projectResource
	 */
	Resource getProjectResource() {
		return projectResource;
	}

	/**
	 * @return the mapOfProjectNameToProjectId
	 */
	Map<String, String> getMapOfProjectNameToProjectId() {
		return mapOfProjectNameToProjectId;
	}

	// Tests the connection by running the initial setup
	public void testConnection() {
		// Succeeds only when the keys authenticate and the configured project exists. Otherwise
		// the exceptions of initialSetup propagate.
		initialSetup();
	}

	/**
	 * Performs the initial setup by fetching all projects with the configured keys
	 * and validating the configured project name against them.
	 */
	public void initialSetup() {
		try {
			// (1) get all project ie groups endpoint
			EndpointConfig testConEp = getAllProjectsEndpoint();
			// A rate-limited response is retried inside executeEndPoint, so only final failures
			// reach the catch below.
			List<Resource> projectResources = executeEndPoint(testConEp, config.getConfig());
			// (2) get project id by name
			validateProjectName(projectResources);
		} catch (ConnectorException e) {
			Throwable cause = e.getCause();
			// The authentication failure is recognised by the class name in the string form of the
			// cause. This works because executeEndPoint keeps the SDK exception as the cause of
			// the ConnectorException it throws.
			if (cause != null && cause.toString().contains("WebServicesSdkAuthException")) {
				// invalid public and private key. Throw InvalidConfigurationException
				logger.error(() -> "Error during authentication: ", e);
				throw new InvalidConfigurationException((new Message("err_msg_mongo_empty_public_or_private_key")).getLocalizedMessage(), e);
			}
			throw e;
		}
	}

	/**
	 * Selects the project matching the configured project name.
	 * 
	 * @param projectResources all projects returned by the API
	 */
	private void validateProjectName(final List<Resource> projectResources) {
		// A null or empty project list means the keys can see no project, which is reported
		// separately from an unknown name.
		if (Util.isEmpty(projectResources)) {
			throw new InvalidConfigurationException(new Message("err_msg_mongo_no_projects_defined").getLocalizedMessage());
		}
		else {
			// Names are compared with String.equals after Util.otos, so case and spacing must
			// match exactly.
			List<Resource> projectNames = projectResources.stream().filter(resource -> Util.otos(resource.get("name")).equals(projectName))
					.collect(Collectors.toList());

			if (!Util.isEmpty(projectNames)) {
				// When several projects share the name, the first one in response order is kept.
				projectResource = projectNames.get(0);
				logger.debug(() -> "Project resource is initialized with values: " + projectResource);
			}
			else {
				throw new InvalidConfigurationException(new Message("err_msg_mongo_invalid_project_name_error", new Object[] { projectName }).getLocalizedMessage());
			}
		}
	}

	/**
	 * Method returns the test connection EndpointConfig.
	 * 
	 * @return EndpointConfig
	 */
	private EndpointConfig getAllProjectsEndpoint() {
		AuthenticationProvider authenticationprovider = new DigestAuthentication(publicKey, privateKey);
		EndpointConfig endpoint = null;
		// The url is joined without a separator, so the configured url must end with a slash for
		// this to form the groups path.
		String getAllProjectsUrl = baseurl.concat("groups");
		logger.debug(() -> "Get all projects API Url " + getAllProjectsUrl);
		Map<String, String> attributeMap = new HashMap<>();
		attributeMap.put("name", "name");
		attributeMap.put("id", "id");
		endpoint = new EndpointConfigBuilder("Test Connection", "Test Connection")
				.url(getAllProjectsUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
				.authenticationProvider(authenticationprovider).attributeMapping(attributeMap)
				.sslOptions(getSslOptionMap(timeOut)).build();

		// Projects are read from the results array of the list response, and only name and id are
		// mapped onto each Resource.
		endpoint.getResponseConfig().setRootPath("$.results");
		endpoint.getResponseConfig().setAttributeMapping(attributeMap);

		return endpoint;
	}

	/**
	 * Method returns the createDBUser EndpointConfig.
	 * 
	 * @param requestBody
	 * 
	 * @return EndpointConfig
	 */
	EndpointConfig createDBUserEndpoint(String requestBody) {
		AuthenticationProvider authenticationprovider = new DigestAuthentication(publicKey, privateKey);
		// Reads the id of the already selected project, so validateProjectName must have run
		// before this endpoint is built.
		String projectId = Util.otos(projectResource.get("id"));
		// For project id abc this gives the url followed by groups/abc/databaseUsers.
		String createDBUserUrl = baseurl.concat("groups")
				.concat("/")
				.concat(projectId)
				.concat("/")
				.concat("databaseUsers");
		logger.debug(() -> "Create database user API Url " + createDBUserUrl);
		Map<String, String> attributeMap = new HashMap<>();
		attributeMap.putAll(getSchemaAttributeMappingForDatabaseUser());

		// A POST with the caller's JSON body. Unlike the GET endpoints, no root path is set on its
		// response config.
		EndpointConfig endpoint = new EndpointConfigBuilder("Create Account", "Create Account")
				.url(createDBUserUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
				.body(requestBody)
				.authenticationProvider(authenticationprovider).attributeMapping(attributeMap)
				.sslOptions(getSslOptionMap(timeOut)).build();

		return endpoint;
	}

	/**
	 * Method to execute the passed endpoint.
	 * 
	 * @param endPoint         endpoint to execute
	 * @param applicationAttrs application attrs
	 * 
	 * @return list of resources
	 */
	public List<Resource> executeEndPoint(EndpointConfig endPoint, Map<String, Object> applicationAttrs) {
		List<Resource> resource = null;

		try {
			// Created lazily from the attributes of the first call. Later calls reuse it even when
			// they pass different attributes.
			if (execMediator == null) {
				execMediator = new ExecutionMediator(applicationAttrs);
			}
			resource = execMediator.processEndpoint(endPoint, null, null);
			// A successful call, including one reached through retries, restores the full retry
			// budget for the next call.
			rateLimitRetriesUsed = 0;
		} catch (WebServicesSdkException | CloneNotSupportedException e) {
			// Retrying recurses with the same endpoint. Each retry increments
			// rateLimitRetriesUsed, so the depth is bounded by rateLimitMaxRetryCount. Example
			// with the defaults: two 429 failures and then a success sleep two minutes in total
			// and return the third response, with the counter back at 0.
			if (retryForRateLimit(e))
				resource = executeEndPoint(endPoint, applicationAttrs);
			else {
				// Resetting before the throw keeps a failed call from shrinking the budget of the
				// next call.
				rateLimitRetriesUsed = 0;
				// The original exception stays as the cause, which initialSetup and
				// checkExceptionForPublicAndPrivateKey inspect.
				throw new ConnectorException(e.getMessage(), e);
			}
		}
		return resource;
	}

	public void cleanup() {
		// Clearing the recorded roles lets a later aggregation emit built-in roles again.
		listOfRole.clear();
		if (execMediator != null)
			execMediator.close();
	}

	/**
	 * Method to create SSL option map for options
	 *
	 * @param timeout timeout in milliseconds
	 * @return Map<String, Object>
	 */
	private static Map<String, Object> getSslOptionMap(int timeout) {
		Map<String, Object> sslOptionMap = new HashMap<>();
		logger.debug(() -> "Timeout  : " + timeout);
		// The same value serves as connection and socket timeout, for example 60000 for the
		// default of one minute.
		sslOptionMap.put("http.connection.timeout", timeout);
		sslOptionMap.put("http.socket.timeout", timeout);
		return sslOptionMap;
	}

	/**
	 * Method to initialize various configuration parameters.
	 **/
	private void initializeParam() {
		logger.debug(() -> "Initialising parameters  ");
		// The map and the empty project Resource are created here, so nothing has been selected
		// until a project lookup runs.
		configMap = new HashMap<>();
		projectResource = new Resource();

		// Public Key
		publicKey = config.getString("publicKey");

		configMap.put("publicKey", publicKey);

		// Private Key
		privateKey = config.getString("privateKey");

		configMap.put("privateKey", privateKey);

		// Base Url
		baseurl = config.getString("url");

		// Only the url is checked here. Empty public or private keys are not rejected at this
		// point.
		if (Util.isNullOrEmpty(baseurl)) {
			throw new InvalidConfigurationException((new Message("err_msg_mongo_empty_API_URL")).getLocalizedMessage());
		}

		configMap.put("url", baseurl);

		String sizeOfPage = config.getString("pageSize");
		Integer pageSize = MongoDBConstants.DEFAULT_PAGE_SIZE;
		if (!Util.isNullOrEmpty(sizeOfPage)) {
			try {
				pageSize = Integer.parseInt(sizeOfPage);
				// Values below 1 fall back to 100 and values above 500 are capped at 500, so 750
				// becomes 500. An unparsable value leaves the default of 100.
				if (pageSize < 1) {
					pageSize = MongoDBConstants.DEFAULT_PAGE_SIZE;
				} else if (pageSize > 500) {
					pageSize = 500;
				}
			} catch (NumberFormatException e) {
				logger.warn(() -> "Invalid page size provided, reseting to default 100");
			}
		}
		configMap.put("pageSize", pageSize);

		// Identity attribute names are stored only for schemas that exist, while the account
		// schema itself is stored under "schema" even when it is null.
		if (config.getSchema("account") != null) {
			String accNativeIdentity = config.getSchema("account")
					.getIdentityAttribute();
			configMap.put("account", accNativeIdentity);
		}
		if (config.getSchema("group") != null) {
			String grpNativeIdentity = config.getSchema("group")
					.getIdentityAttribute();
			configMap.put("group", grpNativeIdentity);
		}
		configMap.put("schema", config.getSchema("account"));

		// Must run after configMap exists, because it stores connTimeout in it.
		setConnTimeout();

		projectName = config.getString("projectName");
		logger.debug(() -> "Project name specified is: " + projectName);

		// Retry settings accept any integer without range checks. An empty or unparsable value
		// keeps the field default of 3 retries or 1 minute.
		if (config.getString("rateLimitMaxRetryCount") != null) {
			try {
				rateLimitMaxRetryCount = Integer
						.parseInt(config.getString("rateLimitMaxRetryCount"));
			} catch (NumberFormatException e) {
				logger.warn(() -> "Invalid rateLimitMaxRetryCount, resetting to default 3");
			}
		}
		if (config.getString("rateLimitRetryAfterMinute") != null) {
			try {
				rateLimitRetryAfter = Integer
						.parseInt(config.getString("rateLimitRetryAfterMinute"));
			} catch (NumberFormatException e) {
				logger.warn(() -> "Invalid rateLimitRetryAfterMinute, resetting to default 1 minute");
			}
		}
	}

	/**
	 * Set connection timeout value in milliseconds
	 */
	private void setConnTimeout() {
		String timeout = config.getString("connTimeout");
		logger.debug(() -> "Connection timeout specified is: " + timeout);
		int connTimeout = 0;
		if (!Util.isNullOrEmpty(timeout)) {
			try {
				connTimeout = Integer.parseInt(timeout);
			} catch (NumberFormatException e) {
				logger.warn(() -> "Invalid connection timeout provided, resetting to default 1 minute");
			}
		}
		// The setting is in minutes. "2" gives 2 * 1000 * 60 = 120000 ms, while empty, unparsable,
		// zero or negative input falls back to 60000 ms.
		timeOut = (connTimeout > 0 ? connTimeout * 1000 * 60 : 60000);
		configMap.put("connTimeout", timeOut);
	}

	public Iterator<Map<String, Object>> iterateObjects(Filter filter) {
		MongoDBCloudIterator mongodbiterator = null;
		EndpointConfig endpoint = null;

		try {
			setObjectType("account");

			// 1. call projects endpoint to get all the available projects
			if (execMediator == null) {
				execMediator = new ExecutionMediator(config.getConfig());
			}
			// A null id requests the whole project list rather than a single project.
			List<Resource> projectResources = executeEndPoint(getAllProjectsEndpointForAccountAggregation(null), config.getConfig());
			validateProjectName(projectResources);

			// 2.call Get users by project endpoint
			endpoint = getDatabaseUserEndpointForAccountAggregation((String) projectResource.get("id"), null);

			// 3.iterate and return
			mongodbiterator = new MongoDBCloudIterator(configMap, execMediator, endpoint, this);


		} catch (Exception e) {
			// Turns an authentication failure into InvalidConfigurationException. Any other
			// exception returns here and is rethrown unchanged by the next line.
			checkExceptionForPublicAndPrivateKey(e);
			throw e;
		}
		return (mongodbiterator);
	}

	// Method provides endpoint details to get all the available projects
	private EndpointConfig getAllProjectsEndpointForAccountAggregation(String id) {
		AuthenticationProvider authenticationprovider = new DigestAuthentication(publicKey, privateKey);
		EndpointConfig endpoint = null;
		StringBuilder getAllProjectsUrl = new StringBuilder(baseurl).append("groups");
		// A non-empty id selects groups/<id>. That response is the project object itself, so the
		// root path becomes "$". The list form is read from "$.results".
		if (Util.isNotNullOrEmpty(id)) {
			getAllProjectsUrl.append("/").append(id);
		}
		logger.debug(() -> "Get projects API Url " + getAllProjectsUrl.toString());
		Map<String, String> attributeMap = new HashMap<>();
		attributeMap.put("name", "name");
		attributeMap.put("id", "id");
		endpoint = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation")
				.url(getAllProjectsUrl.toString()).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
				.authenticationProvider(authenticationprovider).attributeMapping(attributeMap)
				.sslOptions(getSslOptionMap(timeOut)).build();

		if (Util.isNotNullOrEmpty(id)) {
			endpoint.getResponseConfig().setRootPath("$");
		} else {
			endpoint.getResponseConfig().setRootPath("$.results");
		}
		endpoint.getResponseConfig().setAttributeMapping(attributeMap);

		return endpoint;
	}

	/**
	 * Method returns the get all users EndpointConfig.
	 *
	 * @param groupId project id
	 * @param nextUrl URL of the next page, if any
	 * @return EndpointConfig
	 */
	public EndpointConfig getDatabaseUserEndpointForAccountAggregation(String groupId, String nextUrl) {
		AuthenticationProvider authenticationprovider = new DigestAuthentication(publicKey, privateKey);
		EndpointConfig endpoint = null;
		StringBuilder databaseEndpointUrl = null;
		// A non-empty nextUrl is used as given, so the page size is not applied to it again.
		if (Util.isNotNullOrEmpty(nextUrl)) {
			databaseEndpointUrl = new StringBuilder(nextUrl);
		}
		else {
			databaseEndpointUrl = new StringBuilder(baseurl);
			databaseEndpointUrl.append("groups");
			databaseEndpointUrl.append("/");
			databaseEndpointUrl.append(groupId);
			databaseEndpointUrl.append("/");
			databaseEndpointUrl.append("databaseUsers");
			// Unboxes the Integer that initializeParam stored, which is never null after
			// construction.
			int pageSize = (int) configMap.get("pageSize");
			// The query parameter is added only when the size differs from the default. A
			// configured 250 gives databaseUsers?itemsPerPage=250, while the default leaves the
			// URL without a query.
			if (pageSize != MongoDBConstants.DEFAULT_PAGE_SIZE) {
				databaseEndpointUrl.append("?");
				databaseEndpointUrl.append("itemsPerPage=");
				databaseEndpointUrl.append(pageSize);
				logger.debug(() -> "Page size set to : " + pageSize);
			}

		}
		String databaseUserUrl = databaseEndpointUrl.toString();
		logger.debug(() -> "Get Database User API Url " + databaseUserUrl);
		Map<String, String> attributeMap = new HashMap<>();
		attributeMap.putAll(getSchemaAttributeMappingForDatabaseUser());

		endpoint = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation")
				.url(databaseEndpointUrl.toString()).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
				.authenticationProvider(authenticationprovider).attributeMapping(attributeMap)
				.sslOptions(getSslOptionMap(timeOut)).build();
		endpoint.getResponseConfig().setRootPath("$.results");
		endpoint.getResponseConfig().setAttributeMapping(attributeMap);

		return endpoint;
	}

	/**
	 * Method returns attribute mapping for get all users endpoint.
	 *
	 * @return Map<String, String>
	 */
	public static Map<String, String> getSchemaAttributeMappingForDatabaseUser() {
		// Keys are the attribute names that appear on returned resources (updateResourceObject
		// reads Username, Roles and Labels), and values are the response fields. A new map is
		// returned on each call, so callers may add to it.
		return new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("Database Name", "databaseName");
				put("groupId", "groupId");
				put("Labels", "labels");
				put("LDAP Auth Type", "ldapAuthType");
				put("Username", "username");
				put("X509 Type", "x509Type");
				put("Roles", "roles");
				put("Delete After Date", "deleteAfterDate");

			}
		};
	}

	/**
	 * Method returns the getDBUser EndpointConfig.
	 * 
	 * @return EndpointConfig
	 */
	private EndpointConfig getDatabaseUserEndpointForGetObject(String userName, boolean isAdminDb) {
		AuthenticationProvider authenticationprovider = new DigestAuthentication(publicKey, privateKey);
		EndpointConfig endpoint = null;
		StringBuilder getDatabaseEndpointUrl = null;
		String groupId = null;
		// An empty user name is rejected with ConnectorException before any request is made.
		if (Util.isNotNullOrEmpty(userName)) {
			// make groups call to get all projects.

			if (Util.isEmpty(projectResource)) {
				List<Resource> projectResources = executeEndPoint(getAllProjectsEndpointForAccountAggregation(groupId),
						this.config.getConfig());
				validateProjectName(projectResources);

				groupId = (String) projectResource.get("id");
			}
			else {
				groupId = (String) projectResource.get("id");
			}

			// using groupid in get single user call
			getDatabaseEndpointUrl = new StringBuilder(baseurl);
			getDatabaseEndpointUrl.append("groups");
			getDatabaseEndpointUrl.append("/");
			getDatabaseEndpointUrl.append(groupId);
			getDatabaseEndpointUrl.append("/");
			getDatabaseEndpointUrl.append("databaseUsers");

			// The authentication database becomes a path segment: "$external" when isAdminDb is
			// false and "admin" when true, for example groups/abc/databaseUsers/admin/alice.
			if (!isAdminDb) {
				getDatabaseEndpointUrl.append("/");
				getDatabaseEndpointUrl.append("$external");
			}
			else {
				getDatabaseEndpointUrl.append("/");
				getDatabaseEndpointUrl.append("admin");
			}
			getDatabaseEndpointUrl.append("/");
			getDatabaseEndpointUrl.append(userName);

			String getDatabaseUserUrl = getDatabaseEndpointUrl.toString();
			logger.debug(() -> "Get Database User API Url " + getDatabaseUserUrl);
			Map<String, String> attributeMap = new HashMap<>();
			attributeMap.putAll(getSchemaAttributeMappingForDatabaseUser());
			endpoint = new EndpointConfigBuilder("Get Object", "Get Object").url(getDatabaseUserUrl)
					.httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET).authenticationProvider(authenticationprovider)
					.attributeMapping(attributeMap).sslOptions(getSslOptionMap(timeOut)).build();
			// A single-user response is the user object itself, hence the root path "$".
			endpoint.getResponseConfig().setRootPath("$");
			endpoint.getResponseConfig().setAttributeMapping(attributeMap);

		} else {
			throw new ConnectorException(new Message("err_msg_mongo_invalid_identity", new Object[] { userName }).getLocalizedMessage());
		}

		return endpoint;
	}

	/**
	 * Rewrites a database user resource in place. Each role map becomes a role string, labels
	 * become JSON text and groupId is removed, so it does not appear among the account attributes.
	 */
	void updateResourceObject(Map<String, Object> resourceObject) {
		String userName = (String) resourceObject.get("Username");
		// Each entry is cast to a map, so every role must be an object carrying databaseName,
		// roleName and optionally collectionName.
		List<Object> roles = Util.otolForNonCSVList(resourceObject.get("Roles"));
		List<String> finalRoleList = new ArrayList<>();

		for (Object role : roles) {
			finalRoleList.add(prepareFinalRoleName((Map<String, Object>) role));
		}
		logger.debug(() -> "UserName : " + userName + " Roles from MongoDB : " 
		+ roles + " ::  Final role list : " + finalRoleList);
		resourceObject.put("Roles", finalRoleList);
		resourceObject.put("Labels", JsonUtil.toJson(resourceObject.get("Labels")));
		resourceObject.remove("groupId");

	}

	/**
	 * Example: roleName readWrite, databaseName sales and collectionName orders give
	 * readWrite@$sales$.$orders$. Without a collection the result is readWrite@$sales$.
	 */
	private String prepareFinalRoleName(Map<String, Object> roleDetails) {
		StringBuilder finalRoleName = new StringBuilder();
		String databaseName = (String) roleDetails.get("databaseName");
		String roleName = (String) roleDetails.get("roleName");
		String collectionName = (String) roleDetails.get("collectionName");
		finalRoleName.append(roleName);
		finalRoleName.append("@");
		finalRoleName.append("$");
		finalRoleName.append(databaseName);
		finalRoleName.append("$");
		// A null or empty collection keeps the database-level form. A null role or database name
		// is appended by StringBuilder as the text "null".
		if (Util.isNotNullOrEmpty(collectionName)) {
			finalRoleName.append(".");
			finalRoleName.append("$");
			finalRoleName.append(collectionName);
			finalRoleName.append("$");
		}
		return finalRoleName.toString();
	}

	public Map<String, Object> getAccount(String id) {
		logger.debug(() -> "Getting account information for " + id + " id");
		Resource resourceObj = null;
		try {
			// Users are looked up under "$external" first. Only a USERNAME_NOT_FOUND failure leads
			// to a second lookup under "admin". A USERNAME_NOT_FOUND failure of that second lookup
			// leaves resourceObj null and ends in ObjectNotFoundException below. Other failures
			// are rethrown.
			resourceObj = executeGetUser(id, false);
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().contains("USERNAME_NOT_FOUND")) {
				try {
					resourceObj = executeGetUser(id, true);
				} catch (Exception e2) {
					if (e2.getMessage() != null && e2.getMessage().contains("USERNAME_NOT_FOUND")) {
						logger.warn(() -> "USER Not found : " + id);
					} else {
						logger.error(() -> "Exception in getAccount ", e2);
						throw e2;
					}
				}
			}
			else {
				logger.error(() -> "Exception in getAccount ", e);
				throw e;
			}
		}

		// A first lookup that returns no resource, instead of failing, skips the admin lookup and
		// also ends in ObjectNotFoundException.
		if (resourceObj != null) {
			updateResourceObject(resourceObj);
			return resourceObj;
		}
		logger.error(() -> "No Database User record associated with id : " + id);
		throw new ObjectNotFoundException(id);

	}

	/**
	 * Returns the first resource of the response, or null when the response is empty. Request
	 * failures propagate as the ConnectorException from executeEndPoint.
	 */
	private Resource executeGetUser(String id, boolean isAdmin) {
		Resource resource = null;
		List<Resource> resourceObjs = null;
		EndpointConfig getAccountEndpoint = getDatabaseUserEndpointForGetObject(id, isAdmin);

		try {
			resourceObjs = executeEndPoint(getAccountEndpoint, config.getConfig());

		} catch (Exception e) {
			throw e;
		}
		if (!Util.isEmpty(resourceObjs)) {
			resource = resourceObjs.get(0);
		}
		return resource;
	}

	public EndpointConfig deleteDBUserEndpoint(String databaseName, String userName) {
		AuthenticationProvider authenticationprovider = new DigestAuthentication(publicKey, privateKey);
		// Path is groups/<projectId>/databaseUsers/<databaseName>/<userName>, with the project id
		// taken from the already selected project.
		String projectId = Util.otos(projectResource.get("id"));
		String deleteDBUserUrl = baseurl.concat("groups").concat("/")
				.concat(projectId).concat("/").concat("databaseUsers")
				.concat("/").concat(databaseName).concat("/")
				.concat(userName);
		logger.debug(() -> "Delete database user API Url " + deleteDBUserUrl);

		EndpointConfig endpoint = new EndpointConfigBuilder("Delete Account", "Delete Account")
				.url(deleteDBUserUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.DELETE)
				.authenticationProvider(authenticationprovider).attributeMapping(getSchemaAttributeMappingForDatabaseUser())
				.sslOptions(getSslOptionMap(timeOut)).build();

		return endpoint;
	}

	EndpointConfig updateDBUserEndpoint(String userName, String operationType, String databaseName,
			String requestBody) {
		AuthenticationProvider authenticationprovider = new DigestAuthentication(publicKey, privateKey);
		// A PATCH with the given body on the same path as delete. operationType names the endpoint
		// and appears in the log.
		String projectId = Util.otos(projectResource.get("id"));
		String updateDBUserUrl = baseurl.concat("groups").concat("/")
				.concat(projectId).concat("/").concat("databaseUsers")
				.concat("/").concat(databaseName).concat("/")
				.concat(userName);
		logger.debug(() -> operationType + " database user API URL " + updateDBUserUrl);
		Map<String, String> attributeMap = new HashMap<>();
		attributeMap.putAll(getSchemaAttributeMappingForDatabaseUser());

		EndpointConfig endpoint = new EndpointConfigBuilder(operationType.toString(), operationType)
				.url(updateDBUserUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.PATCH)
				.body(requestBody)
				.authenticationProvider(authenticationprovider).attributeMapping(attributeMap)
				.sslOptions(getSslOptionMap(timeOut)).build();

		return endpoint;
	}

	// Method provides endpoint details for group iteration to get custom roles
	public EndpointConfig getRoleEndpointForGroupAggregation(String groupId, String nextUrl) {
		AuthenticationProvider authenticationprovider = new DigestAuthentication(publicKey, privateKey);
		EndpointConfig endpoint = null;
		String customRoleEndpointUrl = null;
		// Follows the same paging rule as database users: a next URL is used as given, and
		// otherwise the project's customDBRoles/roles is used, with itemsPerPage added only for a
		// non-default page size.
		if (Util.isNotNullOrEmpty(nextUrl)) {
			customRoleEndpointUrl = nextUrl;
		}
		else {
			customRoleEndpointUrl = baseurl;
			customRoleEndpointUrl = customRoleEndpointUrl + "groups"
					+ "/" + groupId + "/"
					+ "customDBRoles/roles";
			
			int pageSize = (int) configMap.get("pageSize");
			if (pageSize != MongoDBConstants.DEFAULT_PAGE_SIZE) {
				customRoleEndpointUrl = customRoleEndpointUrl.concat("?");
				customRoleEndpointUrl = customRoleEndpointUrl.concat("itemsPerPage=");
				customRoleEndpointUrl = customRoleEndpointUrl.concat(String.valueOf(pageSize));
				logger.debug(() -> "Page size set to : " + pageSize);
			}
			
		}

		String customRoleUrl = customRoleEndpointUrl;
		logger.debug(() -> "Get custom role API Url " + customRoleUrl);

		// Unlike the user endpoints, no root path is set on the response config.
		endpoint = new EndpointConfigBuilder("Group Aggregation", "Group Aggregation")
				.url(customRoleUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
				.authenticationProvider(authenticationprovider).attributeMapping(getSchemaAttributeMappingForRoles())
				.sslOptions(getSslOptionMap(timeOut)).build();

		return endpoint;
	}

	/**
	 * Method returns attribute mapping for custom role endpoints.
	 *
	 * @return Map<String, String>
	 */
	public static Map<String, String> getSchemaAttributeMappingForRoles() {
		// Keys are the role attribute names that populateRoleRO reads, and values are the response
		// fields.
		return new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;
			{
				put("Inherited Roles", "inheritedRoles");
				put("Actions", "actions");
				put("Role Name", "roleName");
			}
		};
	}

	public Iterator<Map<String, Object>> iterateGroups() {
		MongoDBCloudIterator mongodbiterator = null;
		EndpointConfig endpoint = null;

		try {
			// Differs from iterateObjects only in the object type, because the starting endpoint
			// built below is the same database user endpoint.
			setObjectType("role");
			
			// 1. call projects endpoint to get all the available projects
			if (execMediator == null) {
				execMediator = new ExecutionMediator(config.getConfig());
			}
			
			List<Resource> projectResources = executeEndPoint(getAllProjectsEndpointForAccountAggregation(null), config.getConfig());
			validateProjectName(projectResources);
			
			// 2.call Get users by project endpoint
			endpoint = getDatabaseUserEndpointForAccountAggregation((String) projectResource.get("id"), null);
			
			// 3.iterate and return
			mongodbiterator = new MongoDBCloudIterator(configMap, execMediator, endpoint, this);
			
		} catch (Exception e) {
			checkExceptionForPublicAndPrivateKey(e);
			throw e;
		}
		return (mongodbiterator);

	}
	
	/**
	 * Returns normally for any other exception so that the caller can rethrow it.
	 */
	private void checkExceptionForPublicAndPrivateKey(Exception e) {
		if (e.getCause() != null && e.getCause().toString().contains("WebServicesSdkAuthException")) {
			// invalid public and private key. Throw InvalidConfigurationException
			logger.error(() -> "Error during authentication: ", e);
			throw new InvalidConfigurationException((new Message("err_msg_mongo_empty_public_or_private_key")).getLocalizedMessage(), e);
		}
	}

	public Map<String, Object> getRole(String nativeId) throws Exception {
		logger.debug(() -> "Getting account information for " + nativeId + " id");
		Resource resourceObj = null;
		try {
			// The native identity must contain "@", and the custom role name is the text before
			// the first one, so "myRole@$admin$" gives "myRole".
			if (Util.isNotNullOrEmpty(nativeId) && nativeId.contains("@")) {
				String roleName = nativeId.substring(0, nativeId.indexOf("@"));
				resourceObj = executeGetRole(roleName);

				if (resourceObj != null) {
					populateRoleRO(resourceObj);
				} else {
					logger.error(() -> "No custom role associated with id : " + nativeId);
					throw new ObjectNotFoundException(nativeId);
				}
			} else {
				throw new ConnectorException(
						new Message("err_msg_mongo_invalid_identity", new Object[] { nativeId }).getLocalizedMessage());
			}
		} catch (Exception e) {
			// Every exception from the block passes through here, including the
			// ObjectNotFoundException and ConnectorException thrown above. Those whose string form
			// names ATLAS_CUSTOM_ROLE_NOT_FOUND become ObjectNotFoundException, and all others are
			// rethrown unchanged.
			if (e.toString().contains("ATLAS_CUSTOM_ROLE_NOT_FOUND")) {
				throw new ObjectNotFoundException(nativeId);
			} else {
				throw e;
			}
		}
		return resourceObj;
	}
	
	/**
	 * Returns the first resource of the response, or null when it is empty, which getRole turns
	 * into ObjectNotFoundException.
	 */
	private Resource executeGetRole(String roleName) {
		Resource resource = null;
		List<Resource> resourceObjs = null;

		try {
			resourceObjs = executeEndPoint(getEndpointForGetRole(roleName), config.getConfig());
		} catch (Exception e) {
			throw e;
		}
		if (!Util.isEmpty(resourceObjs)) {
			resource = resourceObjs.get(0);
		}
		return resource;
	}

	private EndpointConfig getEndpointForGetRole(String roleName) {
		AuthenticationProvider authenticationprovider = new DigestAuthentication(publicKey, privateKey);
		EndpointConfig endpoint = null;
		StringBuilder getRoleEndpointUrl = null;
		List<Resource> projectResources;
		// make groups call to get the id of the configured project
		projectResources = executeEndPoint(getAllProjectsEndpointForAccountAggregation(null), this.config.getConfig());
		validateProjectName(projectResources);
		String groupId = (String) projectResource.get("id");
		
		getRoleEndpointUrl = new StringBuilder(baseurl);
		getRoleEndpointUrl.append("groups");
		getRoleEndpointUrl.append("/");
		getRoleEndpointUrl.append(groupId);
		getRoleEndpointUrl.append("/");
		// For project abc and role myRole this gives groups/abc/customDBRoles/roles/myRole.
		getRoleEndpointUrl.append("customDBRoles/roles");
		getRoleEndpointUrl.append("/");
		getRoleEndpointUrl.append(roleName);

		String getRoleUserUrl = getRoleEndpointUrl.toString();
		logger.debug(() -> "Get Custom Role API Url " + getRoleUserUrl);

		endpoint = new EndpointConfigBuilder("Get Object-Group", "Get Object-Group")
				.url(getRoleUserUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
				.authenticationProvider(authenticationprovider).attributeMapping(getSchemaAttributeMappingForRoles())
				.sslOptions(getSslOptionMap(timeOut)).build();

		return endpoint;
	}

	void populateRoleRO(Map<String, Object> resourceObject) throws Exception {

		String roleName = (String) resourceObject.get("Role Name");
		// Custom roles get the identity roleName@$admin$. This is the same string
		// prepareFinalRoleName builds for an admin-database role with no collection, so
		// prepareFinalBuiltInRoleRO finds duplicates by string equality.
		String roleNameNativeId = String.valueOf(roleName).concat("@")
				.concat("$")
				.concat("admin").concat("$");

		// Actions and Inherited Roles must be lists, and they are replaced by their JSON text.
		List<Object> jsonMapForActions = (List<Object>) resourceObject.get("Actions");
		String jsonForActions = JsonUtil.toStringOrJson(jsonMapForActions);
		List<Object> jsonMapForInheritRole = (List<Object>) resourceObject.get("Inherited Roles");
		String jsonForInheritRole = JsonUtil.toStringOrJson(jsonMapForInheritRole);

		resourceObject.put("Actions", jsonForActions);
		resourceObject.put("Inherited Roles", jsonForInheritRole);
		resourceObject.put("Native Identity", roleNameNativeId);

		// Recording the identity here means a later built-in role with the same name on admin
		// yields null from prepareFinalBuiltInRoleRO.
		listOfRole.add(roleNameNativeId);

		logger.debug(() -> "RoleName : " + roleName + "details " + resourceObject);

	}

	/**
	 * Builds a resource for a built-in role unless the role was already seen.
	 * 
	 * @param roleDetails role details with database, role and collection name
	 * @return the role resource, or null if the role was already added
	 */
	public Resource prepareFinalBuiltInRoleRO(Map<String, Object> roleDetails) {
		Resource resource = null;
		String finalRoleName = prepareFinalRoleName(roleDetails);
		// The list is searched linearly, so duplicates are found across custom and built-in roles
		// alike until cleanup clears it.
		if (!listOfRole.contains(finalRoleName)) {
			resource = new Resource();
			resource.put("Native Identity", finalRoleName);
			// Role Name is the text before the last "@", so read@$sales$.$orders$ gives read.
			resource.put("Role Name", finalRoleName.substring(0, finalRoleName.lastIndexOf("@")));
			listOfRole.add(finalRoleName);
		}
		return resource;
	}

	/**
	 * Each retry uses one of rateLimitMaxRetryCount attempts (default 3). executeEndPoint restores
	 * the budget once a call succeeds or finally fails, and the iterator (resetRateLimitRetries)
	 * once its page call ends, so the limit applies per call. A failure counts as
	 * rate limiting only when its message contains "429" or "RATE_LIMITED". When the budget is
	 * spent, or the count is zero or negative, this returns false and the caller rethrows.
	 */
	public boolean retryForRateLimit(Exception e) {
		boolean retried = false;
		// Rate limiting is detected by message text only. Failures with a null message never
		// count.
		if (e.getMessage() != null && (e.getMessage().contains("429") || e.getMessage().contains("RATE_LIMITED"))) {
			if (rateLimitRetriesUsed < rateLimitMaxRetryCount) {
				try {
					logger.warn(() -> "Error 429 for rate limit retry the operation after " + rateLimitRetryAfter + " minute ");
					// Sleeps on the calling thread for rateLimitRetryAfter minutes. With the
					// defaults, three retries block a single call for up to three minutes.
					TimeUnit.MINUTES.sleep(rateLimitRetryAfter);
				} catch (InterruptedException interruptedException) {
					logger.error(() -> "Exception in retryForRateLimit", e);
					// The interrupt flag is restored before the call fails, and no retry is
					// counted.
					Thread.currentThread().interrupt();
					throw new ConnectorException(interruptedException.getMessage(), interruptedException);
				}

				// Counted only after the sleep has completed.
				++rateLimitRetriesUsed;
				retried = true;
			}
		}
		return retried;
	}

	/**
	 * Restores the rate limit retry budget once a call made outside executeEndPoint ended.
	 */
	public void resetRateLimitRetries() {
		rateLimitRetriesUsed = 0;
	}
}
