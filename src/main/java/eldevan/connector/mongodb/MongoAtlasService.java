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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import eldevan.tools.Message;

import org.apache.commons.collections.MapUtils;

/**
 * Service class that talks to the MongoDB Atlas API.
 */
public class MongoAtlasService {

	private static final ConnectorLogger logger = ConnectorLogger.getLogger(MongoAtlasService.class);

	/** The Execution Mediator for executing http calls through SDK */
	private ExecutionMediator execMediator;

	/**
	 * HashMap which is used to store different configuration properties
	 */
	Map<String, Object> configMap;

	/** The connector configuration */
	private ConnectorConfig config;

	/** private key to authenticate credentials during connection */
	private String privateKey;

	/** public key to authenticate credentials during connection */
	private String publicKey;

	/** baseurl to establish connection */
	private String baseurl;

	/** Projects Included for Operations */
	private List<String> includedProjectList;

	/** Projects Excluded from Operations */
	private List<String> excludedProjectList;

	/** Final Project List to be iterated/operations performed upon */
	private List<String> finalProjectList;

	/** Organization Resource */
	Resource organizationResource;

	/** Cache storing all project details */
	private Map<String, Object> projectsCache;

	private Map<String, Object> projectIdToNameCache;

	private Integer timeOut;

	private Map<String, Object> mongoOrgRoles;

	private Map<String, Object> mongoProjectRoles;

	private String objectType;
	
	/** HTTP client rate limit retry count*/
	private int rateLimitMaxRetryCount = 3;

	/** Rate limit retries used by the current call */
	private int rateLimitRetriesUsed = 0;

	/** HTTP client retry after (in minutes) */
	private int rateLimitRetryAfter = 1;

	// get mongoOrgRoles
	public Map<String, Object> getMongoOrgRoles() {
		return mongoOrgRoles;
	}

	// get mongoProjectRoles
	public Map<String, Object> getMongoProjectRoles() {
		return mongoProjectRoles;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	/**
	 * This is a constructor which initialize the connector
	 * 
	 * @param connectorConfig
	 */
	public MongoAtlasService(ConnectorConfig connectorConfig) {
		this.config = connectorConfig;
		initializeParam();
	}

	/**
	 * Setter for the execution mediator
	 * 
	 * @param executionMediator
	 */
	public void setExecutionMediator(ExecutionMediator executionMediator) {
		this.execMediator = executionMediator;
	}

	/**
	 * To return Orgs Endpoint Configuration specially used for test connection
	 * and reading Organization information
	 * 
	 * @return : EndpointConfig {@link EndpointConfig}
	 */
	private EndpointConfig getOrgsEndpoint() {

		Map<String, String> authorizationHeaders = new HashMap<String, String>();
		AuthenticationProvider digestAuthenticationProvider = new DigestAuthentication(publicKey, privateKey);

		// An EndpointConfig object holds configuration of a WebService call that
		// maps to a particular resource
		EndpointConfig endpointConfig = null;
		String testConnUrl = baseurl.concat("orgs");

		logger.debug(() -> "Test connection URL: " + testConnUrl);
		Map<String, String> attributeMapping = new HashMap<>();
		attributeMapping.put("name", "name");
		attributeMapping.put("id", "id");
		endpointConfig = new EndpointConfigBuilder("Test Connection", "Test Connection").url(testConnUrl)
				.headers(authorizationHeaders).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
				.attributeMapping(attributeMapping).authenticationProvider(digestAuthenticationProvider)
				.sslOptions(getSslOptionMap(timeOut)).build();

		// Organisations are read from the "results" array, keeping only name and id.
		endpointConfig.getResponseConfig().setRootPath("$.results");
		endpointConfig.getResponseConfig().setAttributeMapping(attributeMapping);

		return endpointConfig;
	}

	/**
	 * * Test connection logic It checks weather connection establish
	 * successfully or not
	 */
	public void testConnection() {
		try {
			// Get the orgs End-Point Configuration
			EndpointConfig testConnEp = getOrgsEndpoint();

			List<Resource> orgsResources = executeEndPoint(testConnEp, config.getConfig());
			if (!Util.isEmpty(orgsResources)) {
				// Only the first organisation returned for the API keys is used. Its id builds the
				// users URL and decides which organisation roles are kept.
				organizationResource = orgsResources.get(0);
			}

			verifyIncludeExcludeProjects();

		} catch (Exception e) {
			checkExceptionForPublicAndPrivateKey(e);
			throw e;
		}
	}

	/**
	 * check exception for wrong public or private key
	 * 
	 * @param e{@link Exception}
	 */
	private void checkExceptionForPublicAndPrivateKey(Exception e) {
		Throwable cause = e.getCause();
		// An authentication failure is recognised by the cause's text naming
		// WebServicesSdkAuthException and is reported as a configuration error about the keys. Any
		// other exception is rethrown unchanged by the caller.
		if (cause != null && cause.toString().contains("WebServicesSdkAuthException")) {
			logger.error(() -> "Error during authentication: ", e);
			String errMsg = new Message("err_msg_mongo_empty_public_or_private_key").getLocalizedMessage();
			throw new InvalidConfigurationException(errMsg, e);
		}
	}

	/**
	 * set connection timeout in minutes
	 */
	private void setConnTimeout() {
		String timeout = config.getString("connTimeout");
		logger.debug(() -> "Connection timeout specified is: " + timeout);
		int connTimeout = 0;
		if (!Util.isNullOrEmpty(timeout)) {
			try {
				connTimeout = Integer.parseInt(timeout);
			} catch (NumberFormatException e) {
				// Connection timeout set to default 1 min
				logger.warn(() -> "Invalid connection timeout provided, resetting to default 1 minute");
			}
		}
		// The configured value is in minutes and the stored value is in milliseconds. "2" gives
		// 120000. Zero, a negative number, an empty value or a non-number gives 60000.
		timeOut = (connTimeout > 0) ? connTimeout * 60000 : 60000;
		configMap.put("connTimeout", timeOut);
	}

	/**
	 * This is a MongoDbAtlas specific method for iterating entities Example:
	 * account
	 * 
	 * @param filter
	 *            {@link Filter}
	 * @return : Iterator<Map<String, Object>> {@link Iterator}
	 * 
	 */
	public Iterator<Map<String, Object>> iterateObjects(Filter filter) {
		logger.info(() -> "MongoDB Atlas account aggregation started");
		MongoDBAtlasIterator mongoDBAtlasIterator = null;

		EndpointConfig aggregationEndpointForAtlasUser = null;

		// test the connection
		testConnection();
		setObjectType("account");

		// Re-Initialization if the Execution Mediator is Null(Closed)
		if (execMediator == null) {
			execMediator = new ExecutionMediator(config.getConfig());
		}
		aggregationEndpointForAtlasUser = getAtlasUserEndpointForAccountAggregation(null);
		mongoDBAtlasIterator = new MongoDBAtlasIterator(configMap, execMediator, aggregationEndpointForAtlasUser,
				this);

		return mongoDBAtlasIterator;
	}

	/**
	 * To get the EndPoint Configuration
	 * 
	 * @return : EndpointConfig {@link EndpointConfig}
	 */
	EndpointConfig getAtlasUserEndpointForAccountAggregation(String nextUrl) {

		AuthenticationProvider digestAuthenticationProvider = new DigestAuthentication(publicKey, privateKey);

		// An EndpointConfig object holds configuration of a WebService call that maps to a particular resource
		EndpointConfig endpointConfig = null;

		// call to get Users
		StringBuilder atlasuserEndpointUrl = null;
		
		Integer pageSize;
		

		if (Util.isNotNullOrEmpty(nextUrl)) {
			atlasuserEndpointUrl = new StringBuilder(nextUrl);
		} else {
			String orgId = null;
			if (!Util.isEmpty(organizationResource)) {
				orgId = Util.otos(organizationResource.get("id"));
			}

			// call to get Users
			atlasuserEndpointUrl = new StringBuilder(baseurl);
			atlasuserEndpointUrl.append("orgs");
			atlasuserEndpointUrl.append("/");
			atlasuserEndpointUrl.append(orgId);
			atlasuserEndpointUrl.append("/");
			atlasuserEndpointUrl.append("users");
			pageSize = (Integer) configMap.get("pageSize");
			// 100 is the default page size, so the itemsPerPage query parameter is only added when
			// another size is configured. When nextUrl is given, the link is used exactly as
			// received and no page size is appended.
			if (pageSize != MongoDBConstants.DEFAULT_PAGE_SIZE) {
				atlasuserEndpointUrl.append("?");
				atlasuserEndpointUrl.append("itemsPerPage=");
				atlasuserEndpointUrl.append(pageSize);
				logger.debug(() -> "Page size set to : " + pageSize);
			}
		}

		String atlasUserUrl = atlasuserEndpointUrl.toString();

		logger.debug(() -> "Get Atlas User API Url " + atlasUserUrl);

		// Populate the Map Object with default schema which would be used for mapping response object to schema object
		Map<String, String> attributeMapping = new HashMap<>();

		attributeMapping.putAll(getSchemaAttributeMappingForAtlasUser());

		endpointConfig = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation")
				.url(atlasuserEndpointUrl.toString()).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
				.authenticationProvider(digestAuthenticationProvider).attributeMapping(attributeMapping)
				.sslOptions(getSslOptionMap(timeOut)).build();

		endpointConfig.getResponseConfig().setRootPath("$.results");
		endpointConfig.getResponseConfig().setAttributeMapping(attributeMapping);

		return endpointConfig;
	}

	/**
	 * @return Map<String, String>
	 */
	public static Map<String, String> getSchemaAttributeMappingForAtlasUser() {
		// Keys are the schema attribute names used elsewhere, such as "Username" and "Roles", and
		// values are the field names in the Atlas response. The anonymous subclass declares
		// serialVersionUID because HashMap is Serializable.
		return new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("Username", "username");
				put("Country", "country");
				put("Email Address", "emailAddress");
				put("First Name", "firstName");
				put("Last Name", "lastName");
				put("Mobile Number", "mobileNumber");
				put("Roles", "roles");
				put("Id", "id");
			}
		};
	}

	/**
	 * Validates the include/exclude project lists and builds the final project list
	 */
	private void verifyIncludeExcludeProjects() {
		// Initialise Projects Cache
		initializeProjectsCache();
		// Get the List of All projects
		if (!Util.isEmpty(projectsCache)) {
			List<String> allProjectNames = new ArrayList<>(projectsCache.keySet());

			// Trims entries, drops null or empty names and removes duplicates in place. The
			// configured lists themselves are changed, so later checks see the cleaned values.
			cleanupList(includedProjectList);
			cleanupList(excludedProjectList);

			// Include and exclude lists are mutually exclusive. Setting both is rejected before
			// any project filtering happens.
			if (!Util.isEmpty(includedProjectList) && !Util.isEmpty(excludedProjectList)) {
				// Invalid Configuration as both project lists are mutually
				// exclusive
				String errMsg = new Message("err_msg_mongo_invalid_configuration").getLocalizedMessage();
				throw new InvalidConfigurationException(errMsg);
			} else if (!Util.isEmpty(includedProjectList)) {
				if (Util.isEmpty(allProjectNames) || !allProjectNames.containsAll(includedProjectList)) {
					// Filter out invalid values and inform the Admin of the same
					includedProjectList.removeAll(allProjectNames);
					String errMsg = new Message("err_msg_mongo_invalid_include_project_names",
							includedProjectList).getLocalizedMessage();
					throw new InvalidConfigurationException(errMsg);
				}
				// Update the Final Project List with the given inclusion list
				finalProjectList = includedProjectList;
			} else if (!Util.isEmpty(excludedProjectList)) {
				if (Util.isEmpty(allProjectNames) || !allProjectNames.containsAll(excludedProjectList)) {
					// Filter out invalid values and inform the Admin of the same
					excludedProjectList.removeAll(allProjectNames);
					String errMsg = new Message("err_msg_mongo_invalid_exclude_project_names",
							excludedProjectList).getLocalizedMessage();
					throw new InvalidConfigurationException(errMsg);
				}
				// Update the Final Project List with the difference of both as per the exclusion list
				finalProjectList.addAll(allProjectNames);
				finalProjectList.removeAll(excludedProjectList);
			} else {
				// Update the Final Project List with all projects
				finalProjectList.addAll(allProjectNames);
			}
			logger.debug(() -> "Project names considered for connector's operation are: " + finalProjectList);
		} else {
			// projects Cache is empty. Informing the admin
			String errMsg = new Message("err_msg_mongo_no_projects_defined").getLocalizedMessage();
			// An organisation with no projects is treated as a configuration error, so
			// testConnection fails in that case too.
			throw new InvalidConfigurationException(errMsg);
		}
	}

	/**
	 * @param projectList
	 */
	private void cleanupList(List<String> projectList) {

		if (!Util.isEmpty(projectList)) {
			List<String> temp = new ArrayList<>(projectList);
			projectList.clear();
			temp.forEach(projectName -> {
				if (!Util.isNullOrEmpty(projectName)) {

					projectName = projectName.trim();
					if (!projectList.contains(projectName)) {
						projectList.add(projectName);
					}
				}
			});
		}
		logger.debug(() -> "List after cleaning null and empty values: " + projectList);
	}

	/*
	 * Initialising the Projects Cache according to the respective Project name and Id
	 */
	private void initializeProjectsCache() {
		// Get all projects
		List<Resource> projectResources = executeEndPoint(getAllProjectsEndpoint(), config.getConfig());
		// Extract the name and id of singular values in a call from any resource
		if (!Util.isEmpty(projectResources)) {
			for (Resource resource : projectResources) {
				String projectName = Util.otos(resource.get("name"));
				String projectId = Util.otos(resource.get("id"));
				projectsCache.put(projectName, projectId);
			}
			// Update projectIdToNameCache
			projectIdToNameCache = MapUtils.invertMap(projectsCache);
		}
		logger.debug(() -> "Projects cache is initialised with values:  " + projectsCache);
	}

	/**
	 * Get all Projects Endpoint Configuration
	 * 
	 * @return EndpointConfig{@link EndpointConfig}
	 */
	private EndpointConfig getAllProjectsEndpoint() {

		AuthenticationProvider digestAuthenticationProvider = new DigestAuthentication(publicKey, privateKey);

		// An EndpointConfig object holds configuration of a WebService call that
		// maps to a particular resource
		EndpointConfig endpointConfig = null;

		// call to get Groups
		String getAllProjectsUrl = baseurl.concat("groups");

		logger.debug(() -> "Get all projects API Url " + getAllProjectsUrl);

		// Populate the Map Object with default schema which would be used for
		// mapping response object to schema object
		Map<String, String> attributeMapping = new HashMap<>();
		attributeMapping.put("name", "name");
		attributeMapping.put("id", "id");

		endpointConfig = new EndpointConfigBuilder("Test Connection", "Test Connection").url(getAllProjectsUrl)
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET).authenticationProvider(digestAuthenticationProvider)
				.attributeMapping(attributeMapping).sslOptions(getSslOptionMap(timeOut)).build();

		endpointConfig.getResponseConfig().setRootPath("$.results");
		endpointConfig.getResponseConfig().setAttributeMapping(attributeMapping);

		return endpointConfig;
	}

	/**
	 * @param endPoint{@link
	 *            EndpointConfig}
	 * @param applicationAttrs
	 *            attributes used to create the execution mediator if needed
	 * @return List<Resource> {@link List}
	 */
	public List<Resource> executeEndPoint(EndpointConfig endPoint, Map<String, Object> applicationAttrs) {

		List<Resource> resources = null;
		try {
			if (execMediator == null) {
				execMediator = new ExecutionMediator(applicationAttrs);
			}
			resources = execMediator.processEndpoint(endPoint, null, null);
			rateLimitRetriesUsed = 0;
		} catch (WebServicesSdkException | CloneNotSupportedException e) {
			
			if (retryForRateLimitException(e)) {
				// Recursive retry of the same endpoint. It stops because each retry uses up
				// one of rateLimitMaxRetryCount attempts, and a non-rate-limit error goes
				// straight to ConnectorException.
				resources = executeEndPoint(endPoint, applicationAttrs);
			} else {
				rateLimitRetriesUsed = 0;
				throw new ConnectorException(e.getMessage(), e);
			}
		}
		return resources;
	}

	/**
	 * clean up
	 */
	public void cleanup() {
		// closes connection
		if (execMediator != null) {
			execMediator.close();
		}
	}

	/**
	 * Returns SSL option map
	 *
	 * @return SSL option map
	 */
	private static Map<String, Object> getSslOptionMap(int timeout) {
		Map<String, Object> sslOptionMap = new HashMap<>();
		// The same millisecond value is used for both the connect and the socket timeout.
		sslOptionMap.put("http.connection.timeout", timeout);
		sslOptionMap.put("http.socket.timeout", timeout);
		return sslOptionMap;
	}

	/**
	 * This is a private Method which initializes the parameters required in
	 * establishing connection
	 */
	private void initializeParam() {

		// configMap must exist before setPageSize and setConnTimeout run, because both write into
		// it.
		configMap = new HashMap<>();
		includedProjectList = new ArrayList<>();
		excludedProjectList = new ArrayList<>();
		finalProjectList = new ArrayList<>();
		organizationResource = new Resource();
		projectsCache = new HashMap<>();
		// update private and public key
		publicKey = config.getString("publicKey");
		configMap.put("publicKey", publicKey);

		privateKey = config.getString("privateKey");
		configMap.put("privateKey", privateKey);

		// retrieve "url" from the configuration and instantiate "baseurl".
		baseurl = config.getString("url");
		// The URL is mandatory. Paths such as "orgs" and "groups" are appended with no separator,
		// so the configured url has to end with a slash.
		if (Util.isNullOrEmpty(baseurl)) {
			String errMsg = new Message("err_msg_mongo_empty_API_URL").getLocalizedMessage();
			throw new InvalidConfigurationException(errMsg);
		}
		configMap.put("url", baseurl);
		setPageSize();
		// Set connection timeout in minutes. If not provided it is default to 1 minute
		setConnTimeout();

		// update mongoOrgRoles and mongoProjectRoles
		mongoOrgRoles = Util.otom(config.getAttribute("MongoOrganisationRoles"));
		mongoProjectRoles = Util.otom(config.getAttribute("MongoProjectRoles"));

		includedProjectList = Util.otol(config.getAttribute("includeProjectList"));
		excludedProjectList = Util.otol(config.getAttribute("excludeProjectList"));

		logger.debug(() -> "Include project names list is: " + includedProjectList);
		logger.debug(() -> "Exclude project names list is: " + excludedProjectList);

		// set rateLimitMaxRetryCount value from the configuration
		if (config.getString("rateLimitMaxRetryCount") != null) {
			try {
				rateLimitMaxRetryCount = Integer.parseInt(config.getString("rateLimitMaxRetryCount"));
			} catch (NumberFormatException e) {
				// default to 3
				logger.warn(() -> "Invalid rateLimitMaxRetryCount, resetting to default 3");
			}
		}
		
		//set rateLimitRetryAfter value from the configuration
		if (config.getString("rateLimitRetryAfterMinute") != null) {
			try {
				rateLimitRetryAfter = Integer.parseInt(config.getString("rateLimitRetryAfterMinute"));
			} catch (NumberFormatException e) {
				// default to 1
				logger.warn(() -> "Invalid rateLimitRetryAfterMinute, resetting to default 1 minute");
			}
		}
	}

	private void setPageSize() {
		String sizeOfPage = config.getString("pageSize");
		Integer pageSize = MongoDBConstants.DEFAULT_PAGE_SIZE;
		if (!Util.isNullOrEmpty(sizeOfPage)) {
			try {
				pageSize = Integer.parseInt(sizeOfPage);
				// Values from 1 to 500 are kept as given. Below 1 falls back to 100, and above
				// 500 is capped at 500. For example, "800" gives 500, "-5" gives 100 and "abc"
				// gives 100.
				if (pageSize < 1) {
					pageSize = MongoDBConstants.DEFAULT_PAGE_SIZE;
				} else
					if (pageSize > 500) {
					pageSize = 500;
				}
			} catch (NumberFormatException e) {
				// Page size set to default 100
				logger.warn(() -> "Invalid page size provided, resetting to default 100");
			}
		}
		configMap.put("pageSize", pageSize);
	}

	public Iterator<Map<String, Object>> iterateAtlasGroupObj() {
		logger.info(() -> "MongoDB Atlas role aggregation started");
		setObjectType("role");
		MongoDBAtlasIterator mongoDBAtlasIterator = null;
		// test the connection
		testConnection();
		// Role aggregation passes no user endpoint to the iterator, only the configuration and
		// this service.
		mongoDBAtlasIterator = new MongoDBAtlasIterator(configMap, execMediator, null, this);
		return mongoDBAtlasIterator;
	}

	List<String> getFinalProjectList() {
		return finalProjectList;
	}

	public void setFinalProjectList(List<String> finalProjectList) {
		this.finalProjectList = finalProjectList;
	}

	Resource getOrganizationResource() {
		return organizationResource;
	}

	Map<String, Object> getProjectsCache() {
		return projectsCache;
	}
	
	void updateResourceObject(Map<String, Object> resourceObject) {
		String userName = (String) resourceObject.get("Username");
		List<?> roles = Util.otolForNonCSVList(resourceObject.get("Roles"));
		
		List<String> finalRoleList = new ArrayList<>();
		for (Object role : roles) {
			// Each role map becomes one entitlement string. A role in this organisation keeps its
			// plain roleName. A role in a selected project becomes roleName$groupId, so role "R"
			// in project "P" gives "R$P". Anything else yields an empty string and is dropped just
			// below.
			String finalRoleName = prepareFinalRoleName((Map<String, Object>) role);
			if(Util.isNotNullOrEmpty(finalRoleName)) {
				finalRoleList.add(finalRoleName);
			}

		}

		// Sorted so the role list has a stable order whatever order the API returns.
		Collections.sort(finalRoleList);
		logger.debug(() -> "UserName : " + userName + " Roles from Mongo Atlas : " + roles + " ::  Final role list : "
				+ finalRoleList);
		resourceObject.put("Roles", finalRoleList);
		// The display name is always the same as the username.
		resourceObject.put("Display Name", userName);

	}

	private String prepareFinalRoleName(Map<String, Object> roleDetails) {
		StringBuilder finalRoleName = new StringBuilder();

		String groupId = (String) roleDetails.get("groupId");
		String roleName = (String) roleDetails.get("roleName");
		String orgId = (String) roleDetails.get("orgId");
		
		// Check if it is has orgId and valid org		
		if(Util.isNotNullOrEmpty(orgId) && validateOrgId(orgId)) {
			finalRoleName.append(roleName);
		}
		/* check if it is a groupId(ProjectId) then validate project name against finalProjectList*/
		else if (Util.isNotNullOrEmpty(groupId)) {
			// projectIdToNameCache is the inverse of projectsCache and is filled by
			// testConnection. A groupId whose project is not in finalProjectList is left out of
			// the roles.
			String projectName = Util.otos(projectIdToNameCache.get(groupId));
			if (Util.isNotNullOrEmpty(projectName) && validateProjectName(projectName)) {
				finalRoleName.append(roleName);
				finalRoleName.append("$");
				finalRoleName.append(groupId);
			} else {
				logger.debug(() -> " Project/Group id : " + groupId + " is not part of Filter (Include/Exclude Projects)");
			}

		}
		return finalRoleName.toString();
	}
	
	private boolean validateOrgId(String orgIdFromResponse) {
		boolean isValidOrg = false;
		String orgId = Util.otos(organizationResource.get("id"));
		if (Util.isNotNullOrEmpty(orgId)) {
			// The organisation id comparison ignores case. With no known organisation id, every
			// organisation role is rejected.
			isValidOrg = orgId.equalsIgnoreCase(orgIdFromResponse);
		} else {
			logger.warn(() -> "Invalid org id : " + orgIdFromResponse + " skipping.");
		}
		return isValidOrg;
	}
	
	private boolean validateProjectName(String projectName) {
		boolean isValidProject = false;
		if (Util.isNotNullOrEmpty(projectName)) {
			isValidProject = finalProjectList.contains(projectName);
		}
		return isValidProject;

	}
	
	public Map<String, Object> getAccount(String id) {

		logger.debug(() -> "Getting account information for " + id + " id");
		Map<String,Object> resource = null;
		Resource resourceObj = null;

		try {
			resourceObj = executeGetUser(id);
		} catch (Exception e) {
			// A message containing INVALID_USER_ID is treated as a missing user. It falls through
			// to the ObjectNotFoundException below, and every other failure propagates.
			if (e.getMessage().contains("INVALID_USER_ID")) {
				logger.warn(() -> "USER NOT FOUND for id " + id);
			} else {
				throw e;
			}

		}

		if (resourceObj != null) {
			updateResourceObject(resourceObj);
			resource=resourceObj;
		} else {
			logger.error(() -> "No Atlas User record associated with id : " + id);
			throw new ObjectNotFoundException(id);
		}
		
		return resource;
	}
	
	private Resource executeGetUser(String id) {
		Resource resourceObj = null;
		List<Resource> resourceObjs = null;
		try {
			resourceObjs = executeEndPoint(getAtlasUserEndpointForGetObject(id), config.getConfig());
		} catch (Exception e) {
			throw e;
		}
		if (!Util.isEmpty(resourceObjs)) {
			resourceObj = resourceObjs.get(0);
		}
		return resourceObj;
	}
	
	/**
	 * To get the EndPoint Configuration
	 * 
	 * @return EndpointConfig{@link EndpointConfig}
	 */
	private EndpointConfig getAtlasUserEndpointForGetObject(String id) {

		AuthenticationProvider digestAuthenticationProvider = new DigestAuthentication(publicKey, privateKey);

		// An EndpointConfig object holds configuration of a WebService call that maps to a particular resource
		EndpointConfig endpointConfig = null;
		if (Util.isNotNullOrEmpty(id)) {
			// Runs testConnection on every single-user read so the organisation id, the project
			// caches and finalProjectList used by updateResourceObject are filled.
			testConnection();
			// call to get Users for specific Id
			String getAtlasUserEndpointUrl = baseurl.concat("users").concat("/").concat(id);

			logger.debug(() -> "Get Atlas User API Url " + getAtlasUserEndpointUrl);

			Map<String, String> attributeMapping = new HashMap<>();
			attributeMapping.putAll(getSchemaAttributeMappingForAtlasUser());
			endpointConfig = new EndpointConfigBuilder("Get Object", "Get Object").url(getAtlasUserEndpointUrl)
					.httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET).authenticationProvider(digestAuthenticationProvider)
					.attributeMapping(attributeMapping).sslOptions(getSslOptionMap(timeOut)).build();

			// A single user is read from the document root, while list calls read the "$.results"
			// array.
			endpointConfig.getResponseConfig().setRootPath("$");
			endpointConfig.getResponseConfig().setAttributeMapping(attributeMapping);
		} else {
			// userId is missing / empty so throwing an exception
			throw new ConnectorException(
					new Message("err_msg_mongo_invalid_identity", id).getLocalizedMessage());
		}

		return endpointConfig;
	}
	
	public EndpointConfig updateOrgRoleOfUserEndpoint(String id, String requestBody) {
		AuthenticationProvider digestAuthenticationProvider = new DigestAuthentication(publicKey, privateKey);

		// url to update the user with the specific Id
		String updateUserUrl = baseurl.concat("users").concat("/").concat(id);

		logger.debug(() -> "update organization role to user api url " + updateUserUrl);

		EndpointConfig endpointConfig = null;

		// The request body is sent unchanged as a PATCH to the user's own URL, and no response
		// mapping is set.
		endpointConfig = new EndpointConfigBuilder("Update Account", "Update Account").url(updateUserUrl)
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.PATCH).body(requestBody)
				.authenticationProvider(digestAuthenticationProvider).sslOptions(getSslOptionMap(timeOut)).build();

		return endpointConfig;

	}
	
	/**
	 * check nextlink at page level
	 * 
	 * @return boolean
	 */
	boolean isNextPageAvailable(EndpointConfig endPoint) {
		boolean isNextPageAvailable = false;
		// Plain text search on the raw body that accepts the two spacings of the "rel"/"next"
		// pair. Any other whitespace around the colon is not recognised as a next page.
		if (endPoint.getRawResponse().getResponse().contains("\"rel\": \"next\"")
				|| endPoint.getRawResponse().getResponse().contains("\"rel\":\"next\"")) {
			isNextPageAvailable = true;
		}
		return isNextPageAvailable;
	}
	
	/*
	 * provide next url from response
	 */
	String parseJsonAndRetrieveNextLink(EndpointConfig aggregationEndpoint) {
		String nextresourcesLink = null;
		String rawResponse = aggregationEndpoint.getRawResponse().getResponse();

		if (Util.isNotNullOrEmpty(rawResponse)) {
			List<?> listValues = JsonUtil.getAsList(rawResponse, "$.links");

			for (Object internalLinks : listValues) {
				Map<?, ?> linkMaps = (Map<?, ?>) internalLinks;
				// If several links have rel "next", the last one wins. Returns null when the
				// response has no next link.
				if (linkMaps.get("rel").equals("next")) {
					nextresourcesLink = (String) linkMaps.get("href");
				}

			}

		}

		return nextresourcesLink;
	}
	
	public EndpointConfig removeAtlasUserEndpoint(String projectId, String userId) {
		AuthenticationProvider digestAuthenticationProvider = new DigestAuthentication(publicKey, privateKey);

		// Removes the user from one project only, identified by projectId, not from the
		// organisation.
		String removeAtlasUserUrl = baseurl.concat("groups").concat("/").concat(projectId).concat("/").concat("users")
				.concat("/").concat(userId);

		logger.debug(() -> "Remove Atlas user from a project API URL: " + removeAtlasUserUrl);

		EndpointConfig endpointConfig = null;

		endpointConfig = new EndpointConfigBuilder("Delete Account", "Delete Account").url(removeAtlasUserUrl)
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.DELETE)
				.authenticationProvider(digestAuthenticationProvider)
				.sslOptions(getSslOptionMap(timeOut)).build();

		return endpointConfig;

	}
	
	public boolean retryForRateLimitException(Exception e) {
		boolean retry = false;
		
		// Each retry uses one of rateLimitMaxRetryCount attempts. executeEndPoint restores the
		// budget once a call succeeds or finally fails, and the iterator (resetRateLimitRetries)
		// once its page call ends, so the limit applies per call. A
		// response counts as rate-limited only when the exception message contains "429" or
		// "RATE_LIMITED".
		if (e.getMessage() != null && (e.getMessage().contains("429") || e.getMessage().contains("RATE_LIMITED")) && rateLimitRetriesUsed < rateLimitMaxRetryCount) {	
			
			try {

				logger.warn(() -> "Error 429 for rate limit retry the operation after " + rateLimitRetryAfter + " minute ");
				// Blocks the calling thread for whole minutes. With rateLimitRetryAfter = 1 and
				// three retries, one call can wait about three minutes before it gives up.
				TimeUnit.MINUTES.sleep(rateLimitRetryAfter);
				rateLimitRetriesUsed++;
				retry = true;

			} catch (InterruptedException interruptedException) {
				logger.error(() -> "Exception in retryForRateLimitException", e);
				// Restores the interrupt flag before converting to ConnectorException, so callers
				// further up can still see that the thread was interrupted.
				Thread.currentThread().interrupt();
				throw new ConnectorException(interruptedException.getMessage(), interruptedException);
			}		
		} 
		return retry;
	}

	/**
	 * Restores the rate limit retry budget once a call made outside executeEndPoint ended.
	 */
	public void resetRateLimitRetries() {
		rateLimitRetriesUsed = 0;
	}

}
