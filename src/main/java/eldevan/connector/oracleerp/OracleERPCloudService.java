/*
 * Builds and runs the HTTP calls a provisioning connector makes against a remote system's SCIM
 * user and role resources, its version resource and its data-security resources, and turns the
 * results into account and role maps. The constructor reads every setting from ConnectorConfig
 * once into fields, and each endpoint builder then combines those fields with basic authentication
 * and the same timeout options. All requests go through executeEndPoint, which lazily creates one
 * shared ExecutionMediator, retries 503 responses after a sleep and maps other HTTP failures to
 * connector exceptions. Aggregation checks the version and filters first, then hands a paging
 * endpoint to OracleERPCloudIterator, and updateResourceObject adds delimiter-joined data access
 * strings to each page. cleanup closes the mediator after the work is done.
 */
package eldevan.connector.oracleerp;

import connector.common.Util;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import eldevan.tools.Message;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

/**
 * The OracleERPCloudService class contains methods to connect with Oracle ERP
 * cloud managed system,invoke connector methods, and is used to aggregate
 * accounts and role in Oracle ERP cloud managed system
 */

public class OracleERPCloudService {

	private static final ConnectorLogger logger = ConnectorLogger.getLogger(OracleERPCloudService.class);
	/**
	 * Shared by every request and by the iterators; it is created on first use from
	 * config.getConfig() unless setExecutionMediator injected one first, and cleanup closes it.
	 */
	private ExecutionMediator execMediator;
	/**
	 * Records each resolved setting under its config key, after defaults and limits are applied,
	 * so for example "pageSize" holds the clamped number and "connTimeout" holds milliseconds.
	 */
	Map<String, Object> configMap;
	private ConnectorConfig config;
	private String userName;
	private String password;
	private String baseUrl;
	private String objectType;
	/**
	 * Holds minutes only until setConnTimeout runs during construction; from then on it holds
	 * milliseconds and is passed to every endpoint as both connection and socket timeout.
	 */
	private Integer connTimeout = 1;
	/**
	 * Becomes the count or limit query value and the pageSize of every paging endpoint;
	 * setPageSize keeps it between 1 and 500.
	 */
	private Integer pageSize = OracleERPCloudConstants.DEFAULT_PAGE_SIZE;
	private String userFilter;
	private String roleFilter;
	/**
	 * Separates role, context and context values in each data access string; formDataAccess joins
	 * with it and processDataAccess splits on it, so both must see the same value.
	 */
	private String delimiter;
	private String restFrameworkVersion;
	/**
	 * Kept as text and parsed per batch in populateDataAccessMap; updateResourceObject re-reads it
	 * from config before each fetch and lowers it to "50" for its single retry.
	 */
	private String dataAccessUsersLimit = "100";
	/**
	 * Matched as a substring of an exception message; a match makes updateResourceObject retry the
	 * data access fetch with smaller batches.
	 */
	private String dataAccessRetryErrorMessage = "Your browser sent a request that this server could not understand";
	/**
	 * Built for one batch of users at a time and set back to null after the batch, so the next
	 * batch gets a fresh endpoint whose paging starts at offset 0.
	 */
	EndpointConfig dataAccessEndpointConfig;
	/**
	 * Per-user data access endpoint used by getAccount; it is reset to null after each use so a
	 * finished paging state is never reused.
	 */
	private EndpointConfig dataAccessEndpointConfigForGetObject;
	/**
	 * Retry budget for 503 responses shared by all calls on this instance; retryForRateLimit
	 * decrements it and never restores it.
	 */
	private int rateLimitMaxRetryCount = 3;
	/**
	 * Minutes to sleep before each 503 retry; TimeUnit.MINUTES.sleep with 0 returns at once.
	 */
	private int rateLimitRetryAfter = 1;

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public void setDataAccessEndPointConfig(EndpointConfig endpointConfig) {
		this.dataAccessEndpointConfig = endpointConfig;
	}

	public void setDataAccessEndpointConfigForGetObject(EndpointConfig endpointConfig) {
		this.dataAccessEndpointConfigForGetObject = endpointConfig;
	}

	/**
	 * Fails here with InvalidConfigurationException when no URL is configured, so every later
	 * method may assume baseUrl is set.
	 */
	public OracleERPCloudService(ConnectorConfig connectorConfig) {
		this.config = connectorConfig;
		initializeParam();
	}

	/**
	 * Must be called before the first request to take effect; once executeEndPoint or an iterate
	 * method has created a mediator, later injections replace the shared instance.
	 */
	public void setExecutionMediator(ExecutionMediator executionMediator) {
		this.execMediator = executionMediator;
	}

	/**
	 * <ul>
	 * <li>This method tests the connection to the managed system.</li>
	 * <li>It reads the Oracle ERP Cloud version and validates the
	 * filters.</li>
	 * </ul>
	 * 
	 * 
	 */
	public void testConnection() {
		// Any failure surfaces as one of the exceptions thrown by handleConnectorException, or as
		// InvalidConfigurationException for a malformed filter URL.
		initialSetup();
	}

	/**
	 * <ul>
	 * <li>This method performs the initial setup required to connect the connector
	 * to the managed system, from reading the version to validating filters</li>
	 * </ul>
	 * 
	 * 
	 */
	public void initialSetup() {
		// The returned version is dropped here; the call still fails fast on bad credentials or
		// URL before the filters are tried.
		getERPCloudVersion();
		validateAggregationFilters();
	}

	/**
	 * <ul>
	 * <li>This method is used to get the release version of Oracle ERP
	 * Cloud.</li>
	 * </ul>
	 * 
	 * @return String
	 * 
	 */
	@SuppressWarnings("unchecked")
	private String getERPCloudVersion() {
		String erpVersion = null;
		// Returns null when the response carries no resources, so callers must accept a null
		// version.
		List<Resource> results = executeEndPoint(getVersionEndpoint(), config.getConfig());
		if (!Util.isEmpty(results)) {
			Resource versionResource = results.get(0);
			erpVersion = Util.otos(versionResource.get("version"));
		}
		return erpVersion;
	}

	/**
	 * <ul>
	 * <li>This method is used to build endpoint to read version of Oracle ERP cloud
	 * release for Oracle ERP Cloud Connector.</li>
	 * </ul>
	 * 
	 * @return endpointConfig
	 * 
	 */
	private EndpointConfig getVersionEndpoint() {
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		EndpointConfig endpointConfig = null;
		// Only the "version" field of the response is mapped, and getERPCloudVersion reads it from
		// the first resource.
		final String getVersionUrl = baseUrl.concat("/hcmRestApi/resources/latest");
		logger.debug(() -> "Oracle ERP Cloud version endpoint is: " + getVersionUrl);
		Map<String, String> attributeMapping = new HashMap<>();
		attributeMapping.put("version", "version");

		// Same timeout for connect and read; no rootPath is set, so the response body itself is
		// the single resource.
		endpointConfig = new EndpointConfigBuilder("Test Connection", "Test Connection")
				.url(getVersionUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
				.authenticationProvider(basicAuthenticationProvider).attributeMapping(attributeMapping)
				.sslOptions(getSslOptionMap(connTimeout)).build();
		// The mapping is set on both the builder and the response config, the same pattern every
		// aggregation builder here uses before the result is parsed.
		endpointConfig.getResponseConfig().setAttributeMapping(attributeMapping);
		return endpointConfig;
	}

	/**
	 * <ul>
	 * <li>This method is used to get user endpoint for Test Connection.</li>
	 * </ul>
	 * 
	 * @return endpointConfig
	 * 
	 */
	private EndpointConfig getUsersEndpoint() {
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		EndpointConfig endpointConfig = null;
		// Used only for validation with a count=1 query, so at most one user is returned per
		// check.
		final String getUsersUrl = baseUrl.concat("/hcmRestApi/scim/Users");
		logger.debug(() -> "Oracle ERP Cloud SCIM users endpoint is: " + getUsersUrl);
		Map<String, String> attributeMapping = new HashMap<>();
		attributeMapping.put("userName", "userName");

		// rootPath "Resources" selects the SCIM list array; only userName is mapped because the
		// response content is not used.
		endpointConfig = new EndpointConfigBuilder("Test Connection", "Test Connection")
				.url(getUsersUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
				.authenticationProvider(basicAuthenticationProvider).attributeMapping(attributeMapping)
				.rootPath("Resources").sslOptions(getSslOptionMap(connTimeout)).build();
		endpointConfig.getResponseConfig().setAttributeMapping(attributeMapping);
		return endpointConfig;

	}

	/**
	 * <ul>
	 * <li>This method is used to get role endpoint for Test Connection.</li>
	 * </ul>
	 * 
	 * @return endpointConfig
	 * 
	 */
	private EndpointConfig getRolesEndpoint() {
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		EndpointConfig endpointConfig = null;
		// Mirrors getUsersEndpoint for roles; only "name" is mapped since validation checks only
		// that the request succeeds.
		final String getUsersUrl = baseUrl.concat("/hcmRestApi/scim/Roles");
		logger.debug(() -> "Oracle ERP Cloud SCIM roles endpoint is: " + getUsersUrl);
		Map<String, String> attributeMapping = new HashMap<>();
		attributeMapping.put("name", "name");
		endpointConfig = new EndpointConfigBuilder("Test Connection", "Test Connection")
				.url(getUsersUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
				.authenticationProvider(basicAuthenticationProvider).attributeMapping(attributeMapping)
				.rootPath("Resources").sslOptions(getSslOptionMap(connTimeout)).build();
		endpointConfig.getResponseConfig().setAttributeMapping(attributeMapping);
		return endpointConfig;
	}

	/**
	 * <ul>
	 * <li>This method is used to form data access.</li>
	 * </ul>
	 * 
	 * @param resource
	 * @return dataAccessSet
	 * 
	 */
	private String formDataAccess(Resource resource) {
		// Reads the fields mapped by getAttributeMappingForDataAccess from one data-security
		// record.
		String role = Util.otos(resource.get("RoleNameCr"));
		String context = Util.otos(resource.get("SecurityContext"));
		String value = Util.otos(resource.get("SecurityContextValue"));
		String value2 = Util.otos(resource.get("SecurityContextValue2"));
		String value3 = Util.otos(resource.get("SecurityContextValue3"));
		// Role and context are always written, with the delimiter between them; each context value
		// follows only when present. Example with delimiter "$": role "R", context "C", value "V",
		// empty value2 and value3 give "R$C$V".
		StringBuilder dataAccessSet = new StringBuilder();
		dataAccessSet.append(role);
		dataAccessSet.append(delimiter);
		dataAccessSet.append(context);
		if (Util.isNotNullOrEmpty(value)) {
			dataAccessSet.append(delimiter);
			dataAccessSet.append(value);
		}
		if (Util.isNotNullOrEmpty(value2)) {
			dataAccessSet.append(delimiter);
			dataAccessSet.append(value2);
		}
		if (Util.isNotNullOrEmpty(value3)) {
			dataAccessSet.append(delimiter);
			dataAccessSet.append(value3);
		}
		return dataAccessSet.toString();
	}

	/**
	 * <ul>
	 * <li>This method is used to get data access endpoint.</li>
	 * </ul>
	 * 
	 * @param resourceObjectList
	 * @return endpointConfig
	 * 
	 */
	private EndpointConfig getDataAccessEndpoint(List<Resource> resourceObjectList) {
		EndpointConfig endpointConfig = null;
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		// Builds one query for a whole batch: active records whose user is in the batch's quoted
		// name list.
		final StringBuilder getDataAccessUrl = new StringBuilder(baseUrl);
		getDataAccessUrl.append("/fscmRestApi/resources/latest/dataSecurities?onlyData=true&q=ActiveFlag=true")
				.append(" and Userrf in (");
		List<String> userNameList = new ArrayList<>();
		// "User Name" is the attribute mapped from SCIM userName by
		// getSchemaAttributeMappingForUser, so the batch must already be mapped account resources.
		for (Resource resource : resourceObjectList) {
			userNameList.add(Util.otos(resource.get("User Name")));
		}
		// The quote argument is the single-quote character, and the joined list is URL-encoded as
		// a whole before it goes into the query.
		String userNameCsv = Util.listToQuotedCsv(userNameList, '\'', false);
		try {
			// UTF-8 is a charset every Java platform must support, so the catch only wraps the
			// checked exception.
			userNameCsv = URLEncoder.encode(userNameCsv, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException("Error while encoding url for data access during aggregation ", e);
		}
		getDataAccessUrl.append(userNameCsv);
		getDataAccessUrl.append(")");
		// Captured before limit and offset are added so the paging step can rebuild the URL with
		// new values on each page.
		final String paginationUrl = getDataAccessUrl.toString();
		// First page starts at offset 0. With pageSize 100 the steps below request offsets 0, 100,
		// 200 and so on, until a response has hasMore false.
		getDataAccessUrl.append("&limit=" + pageSize + "&" + "offset" + "=" + 0);
		logger.debug(() -> "Oracle ERP Cloud Data Access endpoint Url is: " + getDataAccessUrl);
		Map<String, String> headers = new HashMap<String, String>();
		// Sent on every data-security request; the value comes from config and defaults to "2" in
		// initializeParam.
		headers.put("REST-Framework-Version", restFrameworkVersion);
		// The paging steps read their $limit$ from the pageSize given to the builder, so the two
		// stay the same.
		endpointConfig = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation")
				.url(getDataAccessUrl.toString()).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
				.pageSize(pageSize).authenticationProvider(basicAuthenticationProvider)
				.attributeMapping(getAttributeMappingForDataAccess()).rootPath("items").headers(headers)
				.paginationSteps(Arrays.asList("TERMINATE_IF $response.hasMore$ == FALSE",
						"$offset$ = $response.offset$ + $limit$",
						"$endpoint.url$ = \"" + paginationUrl + "&limit=\" + $limit$ + \"&offset=\" + $offset$"))
				.sslOptions(getSslOptionMap(connTimeout)).build();
		// Response records land under "items" and are mapped by these names, which formDataAccess
		// and populateDataAccessMap then read.
		endpointConfig.getResponseConfig().setAttributeMapping(getAttributeMappingForDataAccess());
		return endpointConfig;
	}

	/**
	 * <ul>
	 * <li>This method is used to create attribute mapping for Data Access .</li>
	 * </ul>
	 * 
	 * @return attributeMapping
	 * 
	 */
	private Map<String, String> getAttributeMappingForDataAccess() {
		// A fresh map on every call, shared in shape by the batch, single-user, create, lookup and
		// update data-security endpoints.
		Map<String, String> attributeMapping = new HashMap<>();
		attributeMapping.put("UserName", "UserName");
		attributeMapping.put("RoleNameCr", "RoleNameCr");
		attributeMapping.put("SecurityContext", "SecurityContext");
		attributeMapping.put("SecurityContextValue", "SecurityContextValue");
		attributeMapping.put("SecurityContextValue2", "SecurityContextValue2");
		attributeMapping.put("SecurityContextValue3", "SecurityContextValue3");
		attributeMapping.put("UserRoleDataAssignmentId", "UserRoleDataAssignmentId");
		attributeMapping.put("ActiveFlag", "ActiveFlag");
		return attributeMapping;
	}

	/**
	 * <ul>
	 * <li>This method validates filters specified by user apart from basic
	 * validation.</li>
	 * </ul>
	 * 
	 * 
	 */
	void validateAggregationFilters() {
		// Each configured filter is sent as a real query with count=1, so a filter the server
		// rejects fails here through executeEndPoint rather than during paging.
		try {
			if (!Util.isEmpty(userFilter)) {
				EndpointConfig ep = getUsersEndpoint();
				// The filter is form-encoded. Example: userName eq "a" becomes
				// userName+eq+%22a%22.
				final String url = ep.getRequestConfig().getUrl() + "?filter=" + encodeFilterString(userFilter) + "&" + "count=1";
				ep.getRequestConfig().setUrl(new URL(url));
				executeEndPoint(ep, config.getConfig());
				logger.debug(() -> "Specified user filter is valid: " + userFilter);
			}
			if (!Util.isEmpty(roleFilter)) {
				EndpointConfig ep = getRolesEndpoint();
				final String url = ep.getRequestConfig().getUrl() + "?filter=" + encodeFilterString(roleFilter) + "&" + "count=1";
				ep.getRequestConfig().setUrl(new URL(url));
				executeEndPoint(ep, config.getConfig());
				logger.debug(() -> "Specified role filter is valid: " + roleFilter);
			}
			// With no filters at all, one plain user query still runs so credentials and read
			// access are checked.
			if (Util.isEmpty(userFilter) && Util.isEmpty(roleFilter)) {
				logger.debug(() -> "User and role filter is not specified. ");
				EndpointConfig ep = getUsersEndpoint();
				// getUrl returns the builder's URL, which has no query string yet, so "?" starts
				// the query here.
				final String url = ep.getRequestConfig().getUrl() + "?" + "count=1";
				ep.getRequestConfig().setUrl(new URL(url));
				executeEndPoint(ep, config.getConfig());
			}
		} catch (MalformedURLException e) {
			// Only the rebuilt URLs can raise this, so a bad base URL or filter is reported as a
			// configuration error.
			throw new InvalidConfigurationException(e);
		}
	}

	/**
	 * <ul>
	 * <li>This method executes endpoint and send response.</li>
	 * 
	 * @param endPoint
	 * @param applicationAttrs
	 * @return resource
	 * 
	 */
	@SuppressWarnings("unchecked")
	public List<Resource> executeEndPoint(EndpointConfig endPoint, Map<String, Object> applicationAttrs) {
		List<Resource> resource = null;
		try {
			// Lazy creation means the first request of any kind fixes the mediator's settings from
			// applicationAttrs.
			if (execMediator == null) {
				execMediator = new ExecutionMediator(applicationAttrs);
			}
			logger.debug(() -> "Executing endpoint for URL : " + endPoint.getRequestConfig().getUrl());
			// The two nulls are passed as the remaining processEndpoint arguments; the mapped
			// resources come back as the list.
			resource = execMediator.processEndpoint(endPoint, null, null);
			final HttpResponseWrapper rawResponse = endPoint.getRawResponse();
			if (rawResponse != null) {
				logger.debug(() -> "Response from managed system : " + rawResponse.getResponse());
			}
		} catch (WebServicesSdkException | CloneNotSupportedException e) {
			// Retries by recursion with the same endpoint; each retry spends one unit of
			// rateLimitMaxRetryCount. Example: with a budget of 3 and four 503s in a row, three
			// sleeps and retries happen, then the fourth 503 goes to handleConnectorException and
			// becomes a ConnectorException.
			if (retryForRateLimit(e)) {
				resource = executeEndPoint(endPoint, applicationAttrs);
			} else {
				// Every path in handleConnectorException throws, so a failed request never reaches
				// the return below.
				handleConnectorException(e);
			}
		}
		return resource;
	}

	/**
	 * <ul>
	 * <li>This method handles the exceptions thrown by executeEndPoint method and
	 * throws appropriate exception.</li>
	 * </ul>
	 * 
	 * @param e
	 * 
	 */

	private void handleConnectorException(Throwable e) {
		HttpException httpEx;
		// Only an HttpException cause carries a status code; any other cause becomes a plain
		// ConnectorException with the original message.
		if (e.getCause() instanceof HttpException) {
			httpEx = (HttpException) e.getCause();
		} else {
			throw new ConnectorException(e.getMessage(), null, e);
		}
		final int errorCode = httpEx.getErrorCode();
		String errorMsg = null;
		// 401 means a configuration problem (URL, user name or password), 403 means missing
		// permission, and any status not listed falls to ConnectorException.
		switch (errorCode) {
		case 401:
			errorMsg = new Message("err_msg_oracle_erp_invalid_url_username_password").getLocalizedMessage();
			throw new InvalidConfigurationException(errorMsg, null, e);
		case 403:
			errorMsg = new Message("err_msg_oracle_erp_operation_forbidden").getLocalizedMessage();
			throw new InsufficientPermissionException(errorMsg, null, e);
		case 404:
			String error = httpEx.getMessage();
			// A 404 whose message contains this text names a missing user and becomes
			// ObjectNotFoundException; any other 404 is treated as an unreachable host.
			if (error != null && error.contains("user information not found")) {
				throw new ObjectNotFoundException(error, null, httpEx);
			}
			errorMsg = new Message("err_msg_oracle_erp_unable_to_connect_to_host").getLocalizedMessage();
			throw new InvalidConfigurationException(errorMsg, null, e);
		default:
			throw new ConnectorException(e.getMessage(), null, e);
		}
	}

	/**
	 * <ul>
	 * <li>This method closes the execution mediator after
	 * testConnection/Aggregation.</li>
	 * </ul>
	 * 
	 * 
	 */
	public void cleanup() {
		// Safe to call when no request ever ran; the field still points at the closed mediator
		// afterwards.
		if (execMediator != null) {
			execMediator.close();
		}
	}

	/**
	 * <ul>
	 * <li>This method returns sslOptionMap holding the connection and socket
	 * timeouts of the request.</li>
	 * </ul>
	 * 
	 * 
	 * @param timeout
	 * @return sslOptionMap
	 * 
	 */
	private static Map<String, Object> getSslOptionMap(int timeout) {
		// Despite the name, only the two timeout keys are set, both to the same value in
		// milliseconds.
		Map<String, Object> sslOptionMap = new HashMap<>();
		logger.debug(() -> "Timeout  : " + timeout);
		sslOptionMap.put("http.connection.timeout", timeout);
		sslOptionMap.put("http.socket.timeout", timeout);
		return sslOptionMap;
	}

	/**
	 * <ul>
	 * <li>This method initializes credentials, URL, user and role filter, page
	 * size and connection timeout.</li>
	 * </ul>
	 * 
	 * 
	 */
	private void initializeParam() {
		logger.debug(() -> "Initialising parameters  ");
		configMap = new HashMap<>();
		// The same values are copied into configMap as they are read, so configMap must exist
		// before setPageSize and setConnTimeout run.
		password = this.config.getString("password");
		configMap.put("password", password);
		userName = this.config.getString("username");
		configMap.put("username", userName);
		baseUrl = this.config.getString("url");
		// A missing URL stops construction; every endpoint builder concatenates onto baseUrl.
		if (Util.isNullOrEmpty(baseUrl)) {
			throw new InvalidConfigurationException(new Message("err_msg_oracle_erp_API_URL").getLocalizedMessage());
		}
		configMap.put("url", baseUrl);
		// Both helpers write into configMap, which was created above.
		setPageSize();
		setConnTimeout();
		userFilter = this.config.getString("accounts_filter");
		configMap.put("accounts_filter", userFilter);
		roleFilter = this.config.getString("roles_filter");
		configMap.put("roles_filter", roleFilter);
		delimiter = this.config.getString("data_access_delimiter");
		// An unset or empty delimiter becomes "$"; processDataAccess quotes it before splitting
		// because "$" is a regex anchor.
		if (Util.isNullOrEmpty(delimiter)) {
			delimiter = "$";
		}
		configMap.put("data_access_delimiter", delimiter);
		restFrameworkVersion = this.config.getString("REST_framework_version");
		// Default header value used by every batch and single-user data access request.
		if (Util.isNullOrEmpty(restFrameworkVersion)) {
			restFrameworkVersion = "2";
		}
		configMap.put("REST_framework_version", restFrameworkVersion);
		// Read once here and again in updateResourceObject before each data access fetch.
		if (Util.isNotNullOrEmpty(this.config.getString("data_access_users_limit"))) {
			dataAccessUsersLimit = this.config.getString("data_access_users_limit");
		}
		if (Util.isNotNullOrEmpty(this.config.getString("data_access_retry_error"))) {
			dataAccessRetryErrorMessage = this.config.getString("data_access_retry_error");
		}
		// Set only when the key exists, and parsed with Util.atoi; otherwise the budget stays at
		// 3.
		if (this.config.getString("rateLimitMaxRetryCount") != null) {
			rateLimitMaxRetryCount = Util.atoi(this.config.getString("rateLimitMaxRetryCount"));
		}
		logger.debug(() -> "rateLimitMaxRetryCount is: " + rateLimitMaxRetryCount);

		// Configured in minutes, matching the TimeUnit.MINUTES sleep in retryForRateLimit.
		if (this.config.getString("rateLimitRetryAfterMinute") != null) {
			rateLimitRetryAfter = Util.atoi(this.config.getString("rateLimitRetryAfterMinute"));
		}
		logger.debug(() -> "rateLimitRetryAfter is: " + rateLimitRetryAfter);

	}

	/**
	 * <ul>
	 * <li>This method initializes page size.</li>
	 * </ul>
	 * 
	 * 
	 */
	private void setPageSize() {
		String sizeOfPage = this.config.getString("pageSize");
		if (Util.isNotNullOrEmpty(sizeOfPage)) {
			// An empty or missing value keeps DEFAULT_PAGE_SIZE. Examples: "0" or "-5" reset to
			// DEFAULT_PAGE_SIZE, "800" becomes 500, "250" stays 250.
			pageSize = Util.otoi(sizeOfPage);
			if (pageSize <= 0) {
				logger.warn(() -> "Invalid page size provided, reseting to default 100");
				pageSize = OracleERPCloudConstants.DEFAULT_PAGE_SIZE;
			} else if (pageSize > 500) {
				pageSize = 500;
				logger.warn(() -> "Page size more than 500 is not supported by Oracle API, reseting to 500");
			}
		}
		configMap.put("pageSize", pageSize);
	}

	/**
	 * <ul>
	 * <li>This method initializes connection timeout.</li>
	 * </ul>
	 * 
	 * 
	 */
	private void setConnTimeout() {
		String timeout = this.config.getString("connTimeout");
		logger.debug(() -> "Connection timeout specified is: " + timeout);
		// A value that is not a number is logged and leaves the default of 1 in place. Examples:
		// "5" gives 300000 ms; "0", "-2" and "abc" all end at 60000 ms.
		if (!Util.isNullOrEmpty(timeout)) {
			try {
				connTimeout = Integer.parseInt(timeout);
			} catch (NumberFormatException e) {
				logger.warn(() -> "Invalid connection timeout provided, resetting to default 1 minute");
			}
		}
		// configured in minutes, stored in milliseconds
		connTimeout = connTimeout > 0 ? connTimeout * 60 * 1000 : 60 * 1000;
		// From here connTimeout is in milliseconds, the unit getSslOptionMap passes on.
		configMap.put("connTimeout", connTimeout);
	}

	/**
	 * <ul>
	 * <li>This method is used to get accounts aggregated.</li>
	 * </ul>
	 * 
	 * @param filter
	 * @return iterator
	 * 
	 */
	@SuppressWarnings("unchecked")
	public Iterator<Map<String, Object>> iterateObjects(Filter filter) {
		OracleERPCloudIterator iterator = null;
		// objectType stays "account" on this service until another iterate call changes it.
		setObjectType("account");
		// Created before the version check so that the checks and the iterator share one mediator.
		if (execMediator == null) {
			execMediator = new ExecutionMediator(config.getConfig());
		}
		// The version call runs inside the logging lambda, so when the logger skips info messages
		// no version request is made.
		logger.info(() -> "Oracle ERP Cloud version is: " + getERPCloudVersion());
		validateAggregationFilters();
		// The iterator gets the shared mediator, the first-page endpoint and this service, so
		// pages can be passed back for enrichment.
		iterator = new OracleERPCloudIterator(execMediator, getAccountAggregationEndpoint(), this);
		return iterator;
	}

	/**
	 * <ul>
	 * <li>This method is used to build account aggregation endpoint.</li>
	 * </ul>
	 * 
	 * @return endpointConfig
	 * 
	 */
	private EndpointConfig getAccountAggregationEndpoint() {
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		EndpointConfig endpointConfig = null;
		StringBuilder endpointUrl = null;
		endpointUrl = new StringBuilder(baseUrl);
		endpointUrl.append("/hcmRestApi/scim/Users");
		// With a filter the base ends in "&", without one in "?". Paging URLs then look like
		// Users?&count=100&startIndex=101 when no filter is set.
		if (!Util.isEmpty(userFilter)) {
			endpointUrl.append("?filter=" + encodeFilterString(userFilter));
			endpointUrl.append("&");
		} else {
			endpointUrl.append("?");
		}
		// Captured without count and startIndex so the paging step can append new values for each
		// page.
		final String paginationUrl = endpointUrl.toString();
		endpointUrl.append("count");
		endpointUrl.append("=");
		endpointUrl.append(pageSize);
		endpointUrl.append("&");
		endpointUrl.append("startIndex");
		endpointUrl.append("=");
		// SCIM indexes start at 1. With pageSize 100 the steps request startIndex 1, 101, 201, and
		// stop when a response reports itemsPerPage 0.
		endpointUrl.append(1);
		final String userEndpointUrl = endpointUrl.toString();
		logger.debug(() -> "Account aggregation API Url: " + userEndpointUrl);
		Map<String, String> attributeMapping = new HashMap<>();
		// Standard mappings go first, so a custom attribute with the same key would replace one of
		// them.
		attributeMapping.putAll(getSchemaAttributeMappingForUser());
		// Schema attributes ending in "__c" are added as custom mappings, so new custom attributes
		// need only a schema change.
		attributeMapping.putAll(prepareCustomAttributeMappings(this.config.getSchema("account").getAttributes()));
		endpointConfig = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation")
				.url(endpointUrl.toString()).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET).pageSize(pageSize)
				.authenticationProvider(basicAuthenticationProvider).attributeMapping(attributeMapping)
				.paginationSteps(Arrays.asList("TERMINATE_IF $response.itemsPerPage$ == 0",
						"$startIndex$ = $response.startIndex$ + $limit$",
						"$endpoint.url$ = \"" + paginationUrl
								+ "&count=\" + $limit$ + \"&startIndex=\" + $startIndex$"))
				.rootPath("Resources").sslOptions(getSslOptionMap(connTimeout)).build();
		endpointConfig.getResponseConfig().setAttributeMapping(attributeMapping);
		return endpointConfig;

	}

	/**
	 * <ul>
	 * <li>This method receives out of bound character filter, encode it and return
	 * encoded filter.</li>
	 * </ul>
	 * 
	 * @param filterString
	 * 
	 * @return encodedString
	 */
	private String encodeFilterString(String filterString) {
		String encodedString = null;
		try {
			encodedString = URLEncoder.encode(filterString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException("Error while encoding string " + filterString, e);
		}
		return encodedString;
	}

	/**
	 * <ul>
	 * <li>This method is used to build role aggregation endpoint.</li>
	 * </ul>
	 * 
	 * @return endpointConfig
	 * 
	 */
	private EndpointConfig getRoleAggregationEndpoint() {
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		EndpointConfig endpointConfig = null;
		StringBuilder endpointUrl = null;
		endpointUrl = new StringBuilder(baseUrl);
		endpointUrl.append("/hcmRestApi/scim/Roles");
		// Role paging follows the same startIndex and count scheme as accounts; only the path,
		// filter and mapping differ.
		if (!Util.isEmpty(roleFilter)) {
			endpointUrl.append("?filter=" + encodeFilterString(roleFilter));
			endpointUrl.append("&");
		} else {
			endpointUrl.append("?");
		}
		final String paginationUrl = endpointUrl.toString();
		endpointUrl.append("count");
		endpointUrl.append("=");
		endpointUrl.append(pageSize);
		endpointUrl.append("&");
		endpointUrl.append("startIndex");
		endpointUrl.append("=");
		endpointUrl.append(1);
		final String roleEndpointUrl = endpointUrl.toString();
		logger.debug(() -> "Role aggregation API Url: " + roleEndpointUrl);
		Map<String, String> attributeMapping = new HashMap<>();
		attributeMapping.putAll(getSchemaAttributeMappingForRole());
		endpointConfig = new EndpointConfigBuilder("Group Aggregation", "Group Aggregation")
				.url(endpointUrl.toString()).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET).pageSize(pageSize)
				.authenticationProvider(basicAuthenticationProvider).attributeMapping(attributeMapping)
				.paginationSteps(Arrays.asList("TERMINATE_IF $response.itemsPerPage$ == 0",
						"$startIndex$ = $response.startIndex$ + $limit$",
						"$endpoint.url$ = \"" + paginationUrl
								+ "&count=\" + $limit$ + \"&startIndex=\" + $startIndex$"))
				.rootPath("Resources").sslOptions(getSslOptionMap(connTimeout)).build();
		// Unlike the account endpoint, the response config mapping is not set again here; only the
		// builder's attributeMapping is applied.
		return endpointConfig;
	}

	/**
	 * <ul>
	 * <li>This method create endpoint to create user.</li>
	 * </ul>
	 * 
	 * @param requestBody
	 * @return endpointConfig
	 * 
	 */
	EndpointConfig createUserEndpoint(String requestBody) {
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		// POST to the users collection with a caller-built body; only id and userName are mapped
		// back from the reply.
		String createUserUrl = baseUrl.concat("/hcmRestApi/scim/Users");
		logger.debug(() -> "Create user API Url " + createUserUrl);
		Map<String, String> attributeMapping = new HashMap<>();
		attributeMapping.put("id", "id");
		attributeMapping.put("userName", "userName");
		return new EndpointConfigBuilder("Create Account", "Create Account").url(createUserUrl)
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).body(requestBody)
				.authenticationProvider(basicAuthenticationProvider).attributeMapping(attributeMapping)
				.sslOptions(getSslOptionMap(connTimeout)).build();
	}

	/**
	 * <ul>
	 * <li>This method create endpoint to update user .</li>
	 * </ul>
	 * 
	 * @param id
	 * @param requestBody
	 * @return endpointConfig
	 * 
	 */
	EndpointConfig updateUserEndpoint(String id, String requestBody) {
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		// The id is appended as given, with no encoding, so callers pass an identifier that is
		// already URL-safe.
		final String updateUserUrl = baseUrl.concat("/hcmRestApi/scim/Users").concat("/").concat(id);
		logger.debug(() -> "Update user API Url " + updateUserUrl);
		Map<String, String> attributeMapping = new HashMap<>();
		attributeMapping.putAll(getSchemaAttributeMappingForUser());
		// Uses the full account mapping so the PATCH reply maps like an aggregated account.
		attributeMapping.putAll(prepareCustomAttributeMappings(this.config.getSchema("account").getAttributes()));
		return new EndpointConfigBuilder("Update Account",
				"Update Account").url(updateUserUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.PATCH)
						.body(requestBody).authenticationProvider(basicAuthenticationProvider)
						.attributeMapping(attributeMapping).sslOptions(getSslOptionMap(connTimeout)).build();
	}

	/**
	 * <ul>
	 * <li>This method is for provisioning role to user.</li>
	 * </ul>
	 * 
	 * @param requestBody
	 * @return EndpointConfig
	 * 
	 */
	public EndpointConfig createEndPointToAssingRoleToUser(String requestBody) {
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		final String bulkApi = baseUrl.concat("/hcmRestApi/scim/Bulk");
		Map<String, String> attributeMapping = new HashMap<>();
		// Status fields are read from inside each element selected by the rootPath below.
		attributeMapping.put("statusCode", "status.code");
		attributeMapping.put("statusDescription", "status.description");
		attributeMapping.put("bulkId", "bulkId");
		// Each bulk operation result becomes one resource, so a caller checks status per
		// operation, not per request.
		attributeMapping.put("Operations", "$.Operations[*]");
		logger.debug(() -> "Assing Role To User API Url " + bulkApi);
		return new EndpointConfigBuilder("Create Account", "Create Account").url(bulkApi)
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).body(requestBody)
				.authenticationProvider(basicAuthenticationProvider).attributeMapping(attributeMapping)
				.rootPath("$.Operations[*]").sslOptions(getSslOptionMap(connTimeout)).build();
	}

	/**
	 * API to create data access
	 * 
	 * @param requestBody
	 * @return EndpointConfig
	 */
	public EndpointConfig getCreateDataAccessEndPoint(String requestBody) {

		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		// POST to the collection; the reply record under "items" maps with the data access names.
		final String dataAccessUrl = baseUrl.concat("/fscmRestApi/resources/latest/dataSecurities");
		logger.debug(() -> "Data access assignment API Url: " + dataAccessUrl);
		return new EndpointConfigBuilder("Create Account", "Create Account")
				.url(dataAccessUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).body(requestBody)
				.authenticationProvider(basicAuthenticationProvider)
				.attributeMapping(getAttributeMappingForDataAccess()).rootPath("items")
				.sslOptions(getSslOptionMap(connTimeout)).build();
	}

	/**
	 * API to get data access assignment id
	 * 
	 * @param dataAccessMap
	 * @return EndpointConfig
	 */
	public EndpointConfig getDataAssignmentIdEndPoint(Map<String, Object> dataAccessMap) {

		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		String dataAccessUrl = baseUrl.concat("/fscmRestApi/resources/latest/dataSecurities");
		// Looks up one assignment by exact user, role, context and first value. The second and
		// third values are added only when present. Each value is URL-encoded before it goes into the query.
		dataAccessUrl = dataAccessUrl + "?onlyData=true&q=Userrf=\"" + encodeFilterString(String.valueOf(dataAccessMap.get("UserName")))
				+ "\";Rolerf=\"" + encodeFilterString(String.valueOf(dataAccessMap.get("RoleNameCr")))
				+ "\";SecurityContext=\"" + encodeFilterString(String.valueOf(dataAccessMap.get("SecurityContext")))
				+ "\";SecurityContextValue=\"" + encodeFilterString(String.valueOf(dataAccessMap.get("SecurityContextValue")))
				+ "\"";
		// A null check, unlike the four keys above, where String.valueOf turns a missing key into
		// the text "null".
		if (dataAccessMap.get("SecurityContextValue2") != null) {
			dataAccessUrl = dataAccessUrl + ";SecurityContextValue2=\""
					+ encodeFilterString(String.valueOf(dataAccessMap.get("SecurityContextValue2"))) + "\"";
		}
		if (dataAccessMap.get("SecurityContextValue3") != null) {
			dataAccessUrl = dataAccessUrl + ";SecurityContextValue3=\""
					+ encodeFilterString(String.valueOf(dataAccessMap.get("SecurityContextValue3"))) + "\"";
		}
		final String dataAccessAssignmentUrl = dataAccessUrl;
		logger.debug(() -> "Data access assignment API Url: " + dataAccessAssignmentUrl);
		return new EndpointConfigBuilder("Update Account",
				"Update Account").url(dataAccessUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
						.authenticationProvider(basicAuthenticationProvider)
						.attributeMapping(getAttributeMappingForDataAccess()).rootPath("items")
						.sslOptions(getSslOptionMap(connTimeout)).build();
	}

	/**
	 * <ul>
	 * <li>This method is used to create the attribute mapping for account.</li>
	 * </ul>
	 * 
	 * @return Map<String,String> returns attribute mapping
	 * 
	 */
	public static Map<String, String> getSchemaAttributeMappingForUser() {

		// An anonymous HashMap subclass filled by an instance initializer; serialVersionUID is
		// declared because HashMap is serializable. Each call returns a new map, so callers may
		// change it.
		final HashMap<String, String> mapping = new HashMap<String, String>() {

			private static final long serialVersionUID = 1L;

			{
				// Keys are connector attribute names and values are response paths; the faUser
				// entries read the extension object by its quoted name.
				put("ID", "id");// global user ID
				put("Account Type", "['urn:scim:schemas:extension:fa:2.0:faUser'].accountType");
				put("Business Unit", "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.businessUnit");
				put("Created Date", "meta.created");
				put("Department", "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.department");
				put("Display Name", "displayName");
				put("Email", "emails.[0].value");
				put("First Name", "name.givenName");
				put("Job", "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.job");
				put("Last Modified Date", "meta.lastModified");
				put("Last Name", "name.familyName");
				put("Manager", "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.manager");
				put("Person Number", "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.personNumber");
				// Multi-valued: every role id in the user's roles array is collected.
				put("Roles", "roles.[*].id");// global role ids
				put("Status", "active");
				put("User Category", "['urn:scim:schemas:extension:fa:2.0:faUser'].userCategory");
				put("User Name", "userName");

			}
		};

		return mapping;
	}

	/**
	 * Method to process data access before writing it on account object
	 * 
	 * @param nativeId
	 * @param dataAccess
	 * @return dataAccessMap
	 */
	Map<String, Object> processDataAccess(String nativeId, String dataAccess) {
		Map<String, Object> dataAccessMap = new HashMap<>();
		if (Util.isNotNullOrEmpty(dataAccess)) {
			// Pattern.quote makes the delimiter literal, so "$" or "|" split as plain characters.
			String[] dataAccessArr = dataAccess.split(Pattern.quote(delimiter));
			// Fewer than three parts give an empty map. Example: "R$C$V$V2" fills RoleNameCr R,
			// SecurityContext C, SecurityContextValue V and SecurityContextValue2 V2, while "R$C"
			// fills nothing. Trailing empty parts are dropped by String.split, so "R$C$V$$" counts
			// as three.
			if (dataAccessArr.length >= 3) {
				dataAccessMap.put("RoleNameCr", dataAccessArr[0]);
				dataAccessMap.put("UserName", nativeId);
				dataAccessMap.put("SecurityContext", dataAccessArr[1]);
				dataAccessMap.put("SecurityContextValue", dataAccessArr[2]);
			}
			// Only the first five parts are used; any parts after the fifth are ignored.
			if (dataAccessArr.length >= 4) {
				dataAccessMap.put("SecurityContextValue2", dataAccessArr[3]);
			}
			if (dataAccessArr.length >= 5) {
				dataAccessMap.put("SecurityContextValue3", dataAccessArr[4]);
			}
		}
		return dataAccessMap;
	}

	/**
	 * This method form endpoint to get single user.
	 * 
	 * @param userName
	 * 
	 * @return EndpointConfig
	 * 
	 */
	EndpointConfig getUserEndpointForGetObject(String userName) {
		// The parameter shadows the credential field, so this.userName is the login and userName
		// is the path segment.
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(this.userName, password);
		EndpointConfig endpointConfig = null;
		// Requests a single user by the id given, with no encoding, and rootPath "$" makes the
		// whole body the one resource.
		final String endpointUrl = baseUrl + "/hcmRestApi/scim/Users" + "/" + userName;
		logger.debug(() -> "GetObject User API Url " + endpointUrl);
		Map<String, String> attributeMapping = new HashMap<>();
		attributeMapping.putAll(getSchemaAttributeMappingForUser());
		attributeMapping.putAll(prepareCustomAttributeMappings(this.config.getSchema("account").getAttributes()));
		// The endpoint name includes the requested id, so each lookup gets a distinct name.
		endpointConfig = new EndpointConfigBuilder("Get Object EndpointConfig for account " + userName, "Get Object").url(endpointUrl)
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET).authenticationProvider(basicAuthenticationProvider)
				.attributeMapping(attributeMapping).sslOptions(getSslOptionMap(connTimeout)).rootPath("$").build();
		return endpointConfig;

	}

	/**
	 * This method form endpoint to update user status.
	 * 
	 * @param userName
	 * @param requestBody
	 * 
	 * @return EndpointConfig
	 * 
	 */
	public EndpointConfig createEndpointForUpdateUser(String userName, String requestBody) {
		// As in getUserEndpointForGetObject, this.userName is the login and the parameter is the
		// user path segment.
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(this.userName, password);
		EndpointConfig endpointConfig = null;
		final String endpointUrl = baseUrl + "/hcmRestApi/scim/Users" + "/" + userName;
		logger.debug(() -> "Update user status API Url " + endpointUrl);
		Map<String, String> attributeMapping = new HashMap<>();
		attributeMapping.putAll(getSchemaAttributeMappingForUser());
		attributeMapping.putAll(prepareCustomAttributeMappings(this.config.getSchema("account").getAttributes()));
		// PATCH with the caller's body, mapping the reply with the same account attributes as
		// aggregation.
		endpointConfig = new EndpointConfigBuilder(" EndpointConfig for updating user status " + userName, "Update Account").url(endpointUrl)
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.PATCH).authenticationProvider(basicAuthenticationProvider)
				.attributeMapping(attributeMapping).sslOptions(getSslOptionMap(connTimeout)).rootPath("$").body(requestBody).build();
		return endpointConfig;
	}

	/**
	 * Method to update resource object types for data access and user status
	 * 
	 * @param resourceObjects
	 */
	@SuppressWarnings("unchecked")
	void updateResourceObject(List<Resource> resourceObjects) {
		// A MultiValueMap keeps every data access string per user name instead of replacing
		// earlier ones.
		MultiMap dataAccess = new MultiValueMap();
		// Set only inside the catch block below, which catches only the first failure, so at most
		// one smaller-batch retry happens per page.
		boolean retryRequest = false;
		try {
			// Data access is fetched only when the account schema declares "Data Access", since
			// each batch costs extra requests.
			if (config.getSchema("account").getAttributeNames().contains("Data Access")) {
				if (Util.isNotNullOrEmpty(this.config.getString("data_access_users_limit"))) {
					dataAccessUsersLimit = this.config.getString("data_access_users_limit");
				} else {
					dataAccessUsersLimit = "100";
				}
				populateDataAccessMap(resourceObjects, dataAccess);
			}
		} catch (Exception e) {
			// Only a failure whose message contains the configured text is retried, with batches
			// of 50 and a fresh endpoint and map; an exception from that retry propagates to the
			// caller.
			if (e.getMessage() != null && e.getMessage().contains(dataAccessRetryErrorMessage) && !retryRequest) {
				logger.warn(
						() -> "Error while retrieving data access for batch of users with dataAccessUsersLimit: "
								+ dataAccessUsersLimit + ", Retrying request with dataAccessUsersLimit: 50",
						e);
				retryRequest = true;
				// Dropping the half-used endpoint makes the next batch build its URL and paging
				// from offset 0.
				dataAccessEndpointConfig = null;
				dataAccessUsersLimit = "50";
				dataAccess.clear();
				populateDataAccessMap(resourceObjects, dataAccess);
			} else {
				dataAccessEndpointConfig = null;
				logger.warn(() -> "Error while retrieving data access for batch of users with dataAccessUsersLimit: "
						+ dataAccessUsersLimit, e);
			}
		}
		// Runs even after a logged failure, so accounts still get the disabled flag without data
		// access.
		for (Resource resource : resourceObjects) {
			// When the map is empty no user gets the attribute; otherwise a user without records
			// gets null, since MultiValueMap.get returns null for an absent key.
			if (!Util.isEmpty(dataAccess)) {
				resource.put("Data Access", dataAccess.get(resource.get("User Name")));
			}
			// "*disabled*" is the inverse of Status, so a missing or false Status marks the
			// account disabled.
			resource.put("*disabled*", !Util.otob(resource.get("Status")));
		}
	}

	/**
	 * Method to fetch data access and populate dataAccess multimap object
	 * 
	 * @param resourceObjects
	 * @param dataAccess
	 */
	@SuppressWarnings("unchecked")
	private void populateDataAccessMap(List<Resource> resourceObjects, MultiMap dataAccess) {
		// An empty or null page makes no requests and leaves the map empty.
		if (!Util.isEmpty(resourceObjects)) {
			AtomicInteger counter = new AtomicInteger(0);
			// split the users into batches of dataAccessUsersLimit
			Collection<List<Resource>> subresourceObjectsList = resourceObjects.stream().collect(
					Collectors.groupingBy(resource -> counter.getAndIncrement() / Util.otoi(dataAccessUsersLimit)))
					.values();
			// Example with a limit of "100" and 250 resources: indexes 0-99 get key 0, 100-199 key
			// 1, 200-249 key 2, giving batches of 100, 100 and 50. Batch order does not matter
			// because all results merge into one map.
			logger.debug(() -> "Resource objects list split into: " + subresourceObjectsList.size());
			for (List<Resource> resourceObjectList : subresourceObjectsList) {
				logger.debug(() -> "Processing resource objects sublist: " + resourceObjectList);
				// Each batch builds its own URL from its user names; the field is set back to null
				// after the batch.
				if (dataAccessEndpointConfig == null) {
					dataAccessEndpointConfig = getDataAccessEndpoint(resourceObjectList);
				}
				List<Resource> dataAccessResources = new ArrayList<>();
				// Loops page by page until the paging steps signal the end (hasMore false); each
				// executeEndPoint call fetches the next page of the same endpoint.
				while (!dataAccessEndpointConfig.getPagingProcessor().isTerminate()) {
					dataAccessResources = executeEndPoint(dataAccessEndpointConfig, config.getConfig());
					for (Resource resource : dataAccessResources) {
						logger.debug(() -> "Processing data access resource: " + resource);
						// Keyed by the record's UserName, which must match the account's "User
						// Name" for updateResourceObject to find it.
						dataAccess.put(Util.otos(resource.get("UserName")), formDataAccess(resource));
					}
				}
				// Reset so the next batch is not served by this batch's terminated paging state.
				dataAccessEndpointConfig = null;
				logger.debug(() -> "Data access for batch of users is: " + dataAccess);
			}
		}
	}

	/**
	 * If rate limit error occurs then it will be retried on basis of values
	 * configured by user. Max retry count and retry after would be configured by
	 * user.
	 * 
	 * @param e
	 */
	public boolean retryForRateLimit(Exception e) {
		boolean retryResult = false;
		// Only a 503 with budget left is retried; every other error returns false and is handled
		// by handleConnectorException.
		if (e.getCause() instanceof HttpException) {
			HttpException httpEx = (HttpException) e.getCause();
			int errorCode = httpEx.getErrorCode();
			// With a budget of 0 or below, a 503 is not retried and becomes a ConnectorException
			// through handleConnectorException.
			if (OracleERPCloudConstants.ERROR_CODE_503 == errorCode && rateLimitMaxRetryCount > 0) {
				try {
					logger.warn(() -> "Error 503 occured for temporarily service unavailable, retry the operation after "
							+ rateLimitRetryAfter + " minute ");
					// Blocks the calling thread for whole minutes, which also holds up any
					// aggregation iterator that is waiting on this page.
					TimeUnit.MINUTES.sleep(rateLimitRetryAfter);
					// Decremented only after a full sleep, so an interrupted wait does not use up
					// the budget.
					rateLimitMaxRetryCount--;
					retryResult = true;
				} catch (InterruptedException interruptedException) {
					logger.error(() -> "Exception in retryForRateLimit", e);
					// Restores the interrupt flag before throwing so callers up the stack can
					// still see the interruption.
					Thread.currentThread().interrupt();
					throw new ConnectorException(interruptedException.getMessage(), interruptedException);
				}
			}
		}
		return retryResult;
	}
	
	
	/**
	 * This method gets user details by id
	 * 
	 * @param id User identifier
	 * @return A Map representation of the object
	 * @throws ObjectNotFoundException The object with specified id is not found on target system.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getAccount(String id) {
		logger.debug(() -> "Getting account information for " + id + " id");
		Resource resource = null;
		try {
			// Exceptions from handleConnectorException land in the catch below, including
			// ObjectNotFoundException from a 404, which is rethrown unchanged.
			List<Resource> resourceObjs = executeEndPoint(getUserEndpointForGetObject(id), config.getConfig());
			if (!Util.isEmpty(resourceObjs)) {
				resource = resourceObjs.get(0);
			}
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			// A message containing this exact text becomes ObjectNotFoundException carrying the
			// requested id.
			if (errorMsg != null && errorMsg.contains("A User with global user ID {USER_GUID} was not found")) {
				logger.error(() -> "No User record associated with id : " + id);
				throw new ObjectNotFoundException(id);
			} else {
				// Rethrowing the Exception compiles because only unchecked exceptions can leave
				// the try block.
				throw e;
			}
		}
		if (resource != null) {
			// Sets the same disabled flag as aggregation, through Util.getBoolean on "Status".
			resource.put("*disabled*", !Util.getBoolean(resource, "Status"));
			if (config.getSchema("account").getAttributeNames().contains("Data Access")) {
				// Built from the mapped "User Name", not the id used for the lookup, since data
				// access records are keyed by user name.
				if (dataAccessEndpointConfigForGetObject == null) {
					dataAccessEndpointConfigForGetObject = getDataAccessEndpointForGetObject(
							(String) resource.get("User Name"));
				}
				List<Resource> dataAccessResources = new ArrayList<>();
				try {
					// Collects every page, unlike populateDataAccessMap, which handles each page
					// as it arrives.
					while (!dataAccessEndpointConfigForGetObject.getPagingProcessor().isTerminate()) {
						dataAccessResources
								.addAll(executeEndPoint(dataAccessEndpointConfigForGetObject, config.getConfig()));
					}
				} finally {
					// Cleared even when a page fails, so the next getAccount builds a fresh
					// endpoint instead of reusing a terminated one.
					dataAccessEndpointConfigForGetObject = null;
				}
				logger.debug(() -> "Data Access Resources for user : '" + id + "'" + dataAccessResources);
				MultiMap dataAccessValue = new MultiValueMap();
				for (Resource dataResource : dataAccessResources) {
					// Grouped by the record's UserName and then looked up by "User Name", so
					// records for other users are dropped.
					dataAccessValue.put(dataResource.get("UserName"), formDataAccess(dataResource));
				}
				// null when the user has no data access records, because MultiValueMap.get returns
				// null for an absent key.
				resource.put("Data Access", dataAccessValue.get(resource.get("User Name")));
				dataAccessEndpointConfigForGetObject = null;
			}
		} else {
			logger.error(() -> "No User record associated with id : " + id);
			// Reached when the call succeeded but returned no resource.
			throw new ObjectNotFoundException(id);
		}

		return resource;
	}

	/**
	 * <ul>
	 * <li>This method is used to create the attribute mapping for role.</li>
	 * </ul>
	 * 
	 * @return Map<String,String> returns attribute mapping
	 * 
	 */
	public static Map<String, String> getSchemaAttributeMappingForRole() {
		// Built the same way as the user mapping, with a fresh map per call; role aggregation and
		// getEndpointForGetRole both use it.
		final HashMap<String, String> mapping = new HashMap<String, String>() {

			private static final long serialVersionUID = 1L;

			{
				put("ID", "id"); // global role id
				put("Description", "description");
				put("Created Date", "meta.created");
				put("Display Name", "displayName");
				put("Last Modified Date", "meta.lastModified");
				put("Name", "name");
				put("Category", "category");

			}
		};

		return mapping;
	}

	/**
	 * method to fetch group/role objects
	 * 
	 * @param filter
	 * @return iterator
	 */
	@SuppressWarnings("unchecked")
	public Iterator<Map<String, Object>> iterateGroups(Filter filter) {
		// Unlike iterateObjects, the version and filter checks run before the mediator is ensured;
		// executeEndPoint creates it lazily anyway.
		setObjectType("role");
		OracleERPCloudIterator iterator = null;
		logger.info(() -> "Oracle ERP Cloud version is: " + getERPCloudVersion());
		validateAggregationFilters();
		// By this point the checks above have created the mediator through executeEndPoint, so
		// this branch runs only when a mediator was never set.
		if (execMediator == null) {
			execMediator = new ExecutionMediator(config.getConfig());
		}
		// The role endpoint is built fresh here, so its paging starts at startIndex 1.
		iterator = new OracleERPCloudIterator(execMediator, getRoleAggregationEndpoint(), this);
		return iterator;
	}

	/**
	 * This method will get the role by NativeIdentity
	 * 
	 * @param nativeId
	 * @return role resource
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getRole(String nativeId) {
		logger.debug(() -> "Getting role information for " + nativeId + " id");
		Resource resource = null;
		try {
			List<Resource> resourceObjs = executeEndPoint(getEndpointForGetRole(nativeId), config.getConfig());
			if (!Util.isEmpty(resourceObjs)) {
				resource = resourceObjs.get(0);
			}
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			// Only a message containing this text becomes ObjectNotFoundException; other failures,
			// including ObjectNotFoundException from a 404, are rethrown.
			if (errorMsg != null && errorMsg.contains("A User with global user ID {USER_GUID} was not found..roleGuid")) {
				logger.error(() -> "No custom role associated with id : " + nativeId);
				throw new ObjectNotFoundException(nativeId);
			} else {
				throw e;
			}
		}
		// A successful call with no resource is also reported as not found.
		if (resource == null) {
			logger.error(() -> "No role associated with id : " + nativeId);
			throw new ObjectNotFoundException(nativeId);
		}
		return resource;
	}

	/**
	 * Method to prepare custom attribute mapping
	 * 
	 * @param schemaAttributes
	 * @return customAttributeMapping
	 */
	public static Map<String, String> prepareCustomAttributeMappings(List<Schema.Attribute> schemaAttributes) {

		List<String> attributes = new ArrayList<>();

		// Only names are read; types and other schema details do not affect the mapping.
		for (int i = 0; i < schemaAttributes.size(); i++) {
			attributes.add(schemaAttributes.get(i).getName());
		}

		Map<String, String> customAttributeMapping = new HashMap<>();
		// attributes ending with "__c" map to the path without that suffix
		attributes.stream().filter(
				entry -> !entry.isEmpty() && entry.toLowerCase().endsWith("__c"))
				.forEach(entry -> {
					// Drops the last three characters. Examples: "Region__c" maps to "Region" and
					// "Cost__C" to "Cost", since the suffix check ignores case; empty names and
					// names without the suffix are skipped.
					String path = entry.substring(0, entry.length() - 3);
					customAttributeMapping.put(entry, path);
				});

		return customAttributeMapping;
	}

	/**
	 * This method form endpoint to get single role
	 * 
	 * @param roleId
	 * 
	 * @return EndpointConfig
	 * 
	 */
	private EndpointConfig getEndpointForGetRole(String roleId) {
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		EndpointConfig endpointConfig = null;
		// The role id is appended as given, with no encoding.
		final String getRoleEndpointUrl = baseUrl + "/hcmRestApi/scim/Roles" + "/" + roleId;
		logger.debug(() -> "Get Role API Url " + getRoleEndpointUrl);
		endpointConfig = new EndpointConfigBuilder("Get Object-Role", "Get Object-Role")
				.url(getRoleEndpointUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
				.authenticationProvider(basicAuthenticationProvider).attributeMapping(getSchemaAttributeMappingForRole())
				.sslOptions(getSslOptionMap(connTimeout)).build();
		return endpointConfig;
	}

	/**
	 * This method form endpoint to get user data access
	 * 
	 * @param userNameForData
	 * 
	 * @return EndpointConfig
	 * 
	 */
	private EndpointConfig getDataAccessEndpointForGetObject(String userNameForData) {
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		EndpointConfig endpointConfig = null;
		// The quotes become part of the query value so the finder matches the whole user name.
		String doubleQuotedUsername = "\"" + userNameForData + "\"";
		// This unencoded form is used only in the debug log; requests use the encoded URL below.
		final String getDataAccessUrl = baseUrl
				+ "/fscmRestApi/resources/latest/dataSecurities?onlyData=true&q=ActiveFlag=true&finder=ManageDataAccessRF;Userrf="
				+ doubleQuotedUsername;
		logger.debug(() -> "Oracle ERP Cloud Data Access endpoint Url is: " + getDataAccessUrl);
		String encodedURL;
		try {
			// Example: user name jdoe is sent as %22jdoe%22 after URLEncoder encodes the quotes.
			encodedURL = baseUrl
					+ "/fscmRestApi/resources/latest/dataSecurities?onlyData=true&q=ActiveFlag=true&finder=ManageDataAccessRF;Userrf="
					+ URLEncoder.encode(doubleQuotedUsername, "UTF-8");
			// The first page starts at offset 0; the paging steps below rebuild the URL from
			// encodedURL with each new offset until hasMore is false.
			String initialUrl = encodedURL + "&" + "limit" + "=" + pageSize + "&"
					+ "offset" + "=" + 0;

			// Paging has the same structure as getDataAccessEndpoint but filters to one user
			// through the finder.
			endpointConfig = new EndpointConfigBuilder("Get Object", "Get Object")
					.url(initialUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
					.authenticationProvider(basicAuthenticationProvider)
					.attributeMapping(getAttributeMappingForDataAccess()).rootPath("items")
					.pageSize(pageSize)
					.paginationSteps(Arrays.asList("TERMINATE_IF $response.hasMore$ == FALSE",
							"$offset$ = $response.offset$ + $limit$",
							"$endpoint.url$ = \"" + encodedURL + "&limit=\" + $limit$ + \"&offset=\" + $offset$"))
					.sslOptions(getSslOptionMap(connTimeout)).build();
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException("Error while encoding url for data access get Object ", e);
		}

		return endpointConfig;
	}

	/**
	 * This method form endpoint to update a data access assignment
	 * 
	 * @param assignmentId
	 * @param requestBody
	 * 
	 * @return EndpointConfig
	 * 
	 */
	public EndpointConfig getUpdateDataAccessEndpoint(String assignmentId,String requestBody) {
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		EndpointConfig endpointConfig = null;
		// Targets one assignment by id, as found through getDataAssignmentIdEndPoint's lookup.
		final String getDataAccessUrl = baseUrl + "/fscmRestApi/resources/latest/dataSecurities" + "/" + assignmentId;
		logger.debug(() -> "Oracle ERP Cloud Data Access endpoint Url is: " + getDataAccessUrl);
		endpointConfig = new EndpointConfigBuilder("Update Account", "Update Account")
				.url(getDataAccessUrl).httpMethod(WebServicesSdkConstants.HTTP_METHOD.PATCH)
				.authenticationProvider(basicAuthenticationProvider)
				.attributeMapping(getAttributeMappingForDataAccess()).rootPath("items").body(requestBody)
				.sslOptions(getSslOptionMap(connTimeout)).build();
		return endpointConfig;
	}
	
	
	
	
	/**
	 * This method form endpoint to delete a single user 
	 * 
	 * @param userId
	 * 
	 * @return EndpointConfig
	 * 
	 */
	
	public EndpointConfig createEndpointForDeleteUser(String userId) {
		
		AuthenticationProvider basicAuthenticationProvider = new BasicAuthentication(userName, password);
		EndpointConfig endpointConfig = null;
		
		// The user id is appended as given; the DELETE carries no body and no attribute mapping.
		final String endpointUrl = baseUrl + "/hcmRestApi/scim/Users" + "/" + userId;
		logger.debug(() -> "Delete user API Url " + endpointUrl);
		// The endpoint name includes the user id, so each delete gets a distinct name.
		endpointConfig = new EndpointConfigBuilder(" EndpointConfig for deleting user " + userId, "Delete Account").url(endpointUrl)
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.DELETE).authenticationProvider(basicAuthenticationProvider)
				.sslOptions(getSslOptionMap(connTimeout)).rootPath("$").build();
		return endpointConfig;
		
		
	}
}
