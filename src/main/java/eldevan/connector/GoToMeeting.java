/*
 * Manages user accounts and groups in a remote REST API over OAuth2 for a connector framework.
 * Before any request, testConnection, iterate, create, update and the account paths of read and
 * delete call getConfigParam, which validates the configuration and fills the fields that getUrl
 * uses to build endpoints. buildAndExecute sends each request through the web services SDK with
 * JSON headers and an OAuth2 provider, and executeRequest turns SDK errors into connector
 * exceptions. Aggregation reads one page at a time: getObjectsMap fetches from the shared offset
 * and advances it, and PagingIterator asks for another page whenever the current one is drained.
 * Update reads the user first to merge admin roles, then applies the changes and reads the user
 * again.
 */
package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;
import connector.common.oauth2.OAuth2Exception;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants.HTTP_METHOD;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.auth.impl.OAuth2Authentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Item.Operation;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Result.Status;
import eldevan.Schema;
import eldevan.connector.errorutil.WebSdkErrorHandler;

/**
 * Features -
 * 	1) Create 2) Read 3) Update 4) Delete 5) Aggregation 6) Test connection.
 */

public class GoToMeeting extends AbstractConnector {

	/**
	 * Base API URL from configuration, set by getConfigParam and used as the first part of every
	 * URL built by getUrl.
	 */
	String goToMeetingUrl;
	String accessToken;
	/**
	 * Account id from configuration, placed after /accounts/ in every request path; getConfigParam
	 * rejects an empty value.
	 */
	String accounId;
	/**
	 * Token info compared at close with the configured oauth_token_info; while it is null, close
	 * saves the connector state.
	 */
	private String oauthTokenInfo;
	/**
	 * Page size for aggregation: sent as the pageSize query parameter and also the step by which
	 * offset advances; getConfigParam defaults it to 100 and allows only 1 to 120.
	 */
	int pageSize;
	/**
	 * Iterator over the first page, created by iterate and handed to PagingIterator.
	 */
	Iterator<Map<String,Object>> it;
	private static ConnectorLogger gotoMeetingLogger = ConnectorLogger.getLogger(GoToMeeting.class);
	/**
	 * Offset of the next page to request: iterate resets it to 0 and getObjectsMap adds pageSize
	 * after each fetch, so with a page size of 100 the requests use offset 0, then 100, then 200.
	 */
	private int offset;
	/**
	 * Created on the first request by executeRequest, reused by later requests, and closed in
	 * close.
	 */
	private ExecutionMediator executionMediator;
	/**
	 * Path segment placed between the base URL and /accounts; getConfigParam falls back to "v1"
	 * when the configuration leaves it empty.
	 */
	private String gotoAPIVersion;

	// Attributes of user and group objects
	public static final String ATTR_FIRSTNAME = "FirstName";
	public static final String ATTR_GROUPS = "Groups";
	public static final String ATTR_LASTNAME = "LastName";
	public static final String ATTR_EMAIL = "Email";
	public static final String ATTR_STATUS = "Status";
	public static final String ATTR_ORGANIZERKEY = "OrganizerKey";
	public static final String ATTR_GROUPKEY = "GroupKey";
	public static final String GROUP_ATTR_NAME = "GroupName";
	/**
	 * Same value as ATTR_GROUPKEY, so a group's identity and a user's group attribute are both
	 * stored under "GroupKey".
	 */
	public static final String GROUP_KEY = ATTR_GROUPKEY;
	public static final String GROUP_PARENTKEY = "ParentKey";
	public static final String GROUP_STATUS = "GroupStatus";
	public static final String GROUP_NUMBER_OF_ORGANIZERS = "NumberOfOrganizers";

	// Supported Operations
	public static final String TESTCONNECTION = "testConnection";
	/**
	 * Each operation key selects a URL template in getUrl; the readable names passed to
	 * buildAndExecute are separate strings.
	 */
	public static final String AGGREGATION = "aggregation";
	public static final String CREATE_ACCOUNT = "createAccount";
	public static final String UPDATE_ACCOUNT = "updateAccount";
	public static final String DELETE_ACCOUNT = "deleteAccount";
	public static final String READ_ACCOUNT = "readAccount";
	public static final String ASSIGN_GROUP_TO_USER = "assignGrouptoUser";
	public static final String REMOVE_GROUP_FROM_USER = "removeGroupfromUser";
	
	// Configurations
	private static final String GOTOMEETING_API_VERSION = "gotomeetingAPIversion";
	private static final String DEFAULT_API_VERSION = "v1";

	/**
	 * Item names matched case-insensitively in create and update, and also used as JSON keys in
	 * the request body; the two emailContent_ items are folded into one emailContent object keyed
	 * by subject and text.
	 */
	private static final String ADMIN_ROLES = "adminRoles";
	private static final String MANAGED_GROUP_KEYS = "managedGroupKeys";
	private static final String LICENSE_KEYS = "licenseKeys";
	private static final String GROUPKEY = "groupKey";
	private static final String EMAIL_CONTENT_SUBJECT = "emailContent_subject";
	private static final String SUBJECT = "subject";
	private static final String EMAIL_CONTENT_TEXT = "emailContent_text";
	private static final String TEXT = "text";
	private static final String EMAIL_CONTENT = "emailContent"; 
	/**
	 * Label passed to WebSdkErrorHandler with every error.
	 */
	private static final String GOTOMEETING = "GoToMeeting";


	public GoToMeeting() {
		super();
		// This default holds only until getConfigParam reads the configured page size.
		pageSize = 100;
		it = null;
	}

	/**
	 * Method to check the connection is working fine or not
	 * 
	 * @throws ConnectorException
	 */
	@Override
	public void testConnection() {

		// Validates the configuration, then sends a GET to the account resource; the response body
		// is ignored, so the test passes whenever the request raises no error.
		try {
			getConfigParam();
			String url = getUrl(TESTCONNECTION, null);
			gotoMeetingLogger.debug(() -> "Test connection URL " + url);
			buildAndExecute(url, null, "Test Connection", HTTP_METHOD.GET, Collections.emptyMap());

		} catch (ConnectorException e) {
			gotoMeetingLogger.error(() -> "Test Connection failed.", e);
			throw e;
		} catch (Exception e) {
			// Exceptions that are not ConnectorException are wrapped so callers see a single
			// exception type.
			ConnectorException connectorException = new ConnectorException("Test Connection failed.", null, e);
			gotoMeetingLogger.error(() -> "Test Connection failed.", connectorException);
			throw connectorException;
		}
	}
	
	/**
	 * Method to iterate over objects
	 * 
	 * @param filter
	 * @return iterator
	 */
	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter) {
		// The first page is fetched here rather than lazily, so configuration and HTTP errors come
		// out of iterate itself instead of the first hasNext call.
		Iterator<Map<String,Object>> iterator = null;
		try {
			getConfigParam();
			// The reset must come before getObjectsMap, because getUrl reads offset when it builds
			// the aggregation URL; without it a second aggregation on the same instance would
			// start where the last one ended.
			offset = 0;
			it = this.getObjectsMap().iterator();
		}catch (ConnectorException e) {
			gotoMeetingLogger.error(() -> "Aggregation failed. Object type: "+ getObjectType() +" .", e);
			throw e;
		} catch (Exception e) {
			ConnectorException connectorException = new ConnectorException("Aggregation failed. Object type:  "+  getObjectType() +" .", null, e);
			gotoMeetingLogger.error(() -> connectorException.getMessage(), connectorException);
			throw connectorException;
		}
		// Wraps the first page; later pages are fetched by the wrapper as each one runs out.
		iterator = new PagingIterator(it);
		return iterator;
	}

		
	/**
	 * Helper Method to get the configuration parameters.
	 * 
	 * @throws ConnectorException
	 */
	private void getConfigParam() {
		// Reads the settings and checks them in a fixed order (API URL, token URL, client ID,
		// client secret, refresh token, account ID, then URL syntax and page size), throwing
		// InvalidConfigurationException at the first one that fails. The token and client values
		// are only checked for presence here and are not stored in fields.
		goToMeetingUrl = getString("goToMeetingUrl");
		// A missing pageSize setting becomes 100.
		pageSize = getInt("pageSize", 100);
		
		if (Util.isEmpty(goToMeetingUrl)) {
			final InvalidConfigurationException exception = new InvalidConfigurationException();
			exception.setDetailedError("API URL is required.");
			exception.setPossibleSuggestion("Ensure that the correct values for the mandatory fields are entered");
			throw exception;
		}
		
		final String tokenUrl = getString("token_url");
		if (Util.isEmpty(tokenUrl)) {
			final InvalidConfigurationException exception = new InvalidConfigurationException();
			exception.setDetailedError("Token URL is required.");
			exception.setPossibleSuggestion("Ensure that the correct values for the mandatory fields are entered");
			throw exception;
		}
		
		final String client_id = getString("client_id");
		if (Util.isEmpty(client_id)) {
			final InvalidConfigurationException exception = new InvalidConfigurationException();
			exception.setDetailedError("Client ID is required.");
			exception.setPossibleSuggestion("Ensure that the correct values for the mandatory fields are entered");
			throw exception;
		}
		
		final String client_secret = getString("client_secret");
		if (Util.isEmpty(client_secret)) {
			final InvalidConfigurationException exception = new InvalidConfigurationException();
			exception.setDetailedError("Client Secret is required.");
			exception.setPossibleSuggestion("Ensure that the correct values for the mandatory fields are entered");
			throw exception;
		}
		
		final String refresh_token = getString("refresh_token");
		if (Util.isEmpty(refresh_token)) {
			final InvalidConfigurationException exception = new InvalidConfigurationException();
			exception.setDetailedError("Refresh Token is required.");
			exception.setPossibleSuggestion("Ensure that the correct values for the mandatory fields are entered");
			throw exception;
		}
		
		accounId = getString("account_id");
		if (Util.isEmpty(accounId)) {
			final InvalidConfigurationException exception = new InvalidConfigurationException();
			exception.setDetailedError("Account ID is required.");
			exception.setPossibleSuggestion("Ensure that the correct values for the mandatory fields are entered");
			throw exception;
		}
		
		// new URL rejects strings without a known protocol, and toURI rejects strings that are not
		// valid URIs, such as ones containing a space.
		try {
			new URL(goToMeetingUrl).toURI();
		} catch(Exception e) {
			final InvalidConfigurationException exception = new InvalidConfigurationException();
			exception.setDetailedError("API URL is invalid.");
			exception.setPossibleSuggestion("Ensure that API URL is valid");
			throw exception;
		}
		
		try {
			new URL(tokenUrl).toURI();
		} catch(Exception e) {
			final InvalidConfigurationException exception = new InvalidConfigurationException();
			exception.setDetailedError("Token URL is invalid.");
			exception.setPossibleSuggestion("Ensure that Token URL is valid");
			throw exception;
		}
		
		// Bounds are inclusive: 1 and 120 pass, while 0 or 121 throw.
		if (pageSize < 1 || pageSize > 120) {
			final InvalidConfigurationException exception = new InvalidConfigurationException();
			exception.setDetailedError("Page size should be between 1 and 120.");
			exception.setPossibleSuggestion("Ensure that the value of Page Size is valid");
			throw exception;
		}
		
		gotoAPIVersion = getString(GOTOMEETING_API_VERSION);
		if (Util.isEmpty(gotoAPIVersion))
			gotoAPIVersion = DEFAULT_API_VERSION;
	}

	/**
	 * class to return the Iterator
	 *
	 */
	private class PagingIterator implements Iterator<Map<String,Object>> {
         /**
          * Iterator over the current page; hasNext swaps in a new one from getObjectsMap when it
          * runs out.
          */
         private Iterator<Map<String,Object>> itc;
         /**
          * Element most recently returned by next.
          */
         Map<String,Object> obj;
         
         public PagingIterator(Iterator<Map<String,Object>> it) {
              this.itc = it;
         }
         
		/**
		 * method to check whether iterator is empty or not
		 * 
		 * @return true if not empty else false
		 */
		@Override
		public boolean hasNext() {
			// When the current page is drained, this fetches the next page, with getObjectsMap
			// using and advancing the shared offset, and reports whether that page has elements;
			// an empty page ends the iteration. Errors are logged and rethrown as
			// ConnectorException.
			try {
				if (!itc.hasNext()) {
					this.itc = GoToMeeting.this.getObjectsMap().iterator();
					return itc.hasNext();
				} else
					return itc.hasNext();
			} catch(ConnectorException e) {
				gotoMeetingLogger.error(() -> "Aggregation failed.", e);
				throw e;
			} catch(Exception e) {
				ConnectorException connectorException = new ConnectorException ("Aggregation failed.", e);
				gotoMeetingLogger.error(() -> "Aggregation failed.", connectorException);
				throw connectorException;
			}
		}
     
		/**
		 * Method to get next object
		 * 
		 * @return object
		 */
		@Override
		public Map<String, Object> next() {
			// next never fetches a page, so across page boundaries callers must call hasNext
			// first; otherwise the drained page iterator throws NoSuchElementException as the
			// Iterator contract requires.
			obj = itc.next();
			// Each returned element is also removed from the underlying page list; a null element
			// is left in place.
			if (obj != null)
				remove();
			return obj;
		}
		
		/**
		 * Method to remove obj from iterator using list iterator
		 */
		@Override
		public void remove() {
			// Delegates to the page iterator, so it works only when the page list supports removal
			// through its iterator.
			itc.remove();
		}
	}

	/**
 	* Method to fetch the next page of objects from the server.
 	* 
 	* @return list of objects
 	* @throws Exception
 	*/
	private List<Map<String,Object>> getObjectsMap() throws Exception{
		// Requests the page at the current offset, advances offset, and converts each entry of the
		// response's results array into an attribute map for the current object type.
		List<Map<String,Object>> resourceList = null;
			
		final String url = getUrl(AGGREGATION, null);
		gotoMeetingLogger.debug(() -> "Aggregation URL " + url);

		final String rawResponse = buildAndExecute(url, null, "Account Aggregation", HTTP_METHOD.GET, Collections.emptyMap());

		// The offset moves forward before the body is parsed, so the next call asks for the
		// following page; with a page size of 50 the offsets go 0, 50, 100.
		offset = offset + pageSize;

		gotoMeetingLogger.diag(() -> "Response: " + rawResponse);

		resourceList = (List<Map<String,Object>>) JsonUtil.get(rawResponse, "results");

		// A missing or empty results array becomes an empty list, which PagingIterator takes as
		// the end of data; the object type is not checked on this path.
		if (Util.isEmpty(resourceList)) {
			resourceList = new ArrayList<Map<String,Object>>();
		} else if ("account".equals(objectType)) {

			// Each raw user record is reshaped by processUserDetails, and each group below by
			// processGroupDetails.
			resourceList = resourceList.stream().map(a -> a).map(this::processUserDetails).collect(Collectors.toList());

		} else if ("group".equals(objectType)) {

			resourceList = resourceList.stream().map(a -> a).map(this::processGroupDetails).collect(Collectors.toList());

		} else {
			// Any object type other than account or group is rejected once a page holds data.
			throw new InvalidConfigurationException("Unsupported type, only account and group are supported.");
		}
		return resourceList;
	}

	/**
	 * Method to get connector endpoint URL for a given operation
	 * 
	 * @param operation
	 * @param id
	 * @return URL
	 */
	private String getUrl(String operation, String id) {
		// Joins the base URL, API version and account id with a path chosen by the operation. For
		// example, account aggregation with version v1, account 42, page size 100 and offset 200
		// gives {base}/v1/accounts/42/users?pageSize=100&offset=200.
		String requestURL = null;

		switch (operation) {
		case AGGREGATION:
			// For an object type other than account or group, requestURL stays null and null is
			// returned.
			if ("account".equals(objectType)) {
				requestURL = goToMeetingUrl + "/" + gotoAPIVersion + "/accounts/" + accounId + "/users?pageSize=" + pageSize + "&offset=" + offset;
			} else if ("group".equals(objectType)) {
				requestURL = goToMeetingUrl + "/" + gotoAPIVersion + "/accounts/" + accounId + "/groups?pageSize=" + pageSize + "&offset=" + offset;
			}
			break;

		case READ_ACCOUNT:
		case UPDATE_ACCOUNT:
		case DELETE_ACCOUNT:
			// Read, update and delete all address the same single-user path.
			requestURL = goToMeetingUrl + "/" + gotoAPIVersion + "/accounts/" + accounId + "/users/" + id;
			break;

		case CREATE_ACCOUNT:
			requestURL = goToMeetingUrl + "/" + gotoAPIVersion + "/accounts/" + accounId + "/users";
			break;

		case ASSIGN_GROUP_TO_USER:
			// The id here is a group key; addorSetGroup appends /users/{userId} to this path.
			requestURL = goToMeetingUrl + "/" + gotoAPIVersion + "/accounts/" + accounId + "/groups/" + id;
			break;

		case REMOVE_GROUP_FROM_USER:
			// The id here is the user id; removeGroup appends /groups to this path.
			requestURL = goToMeetingUrl + "/" + gotoAPIVersion + "/accounts/" + accounId + "/users/" + id;
			break;

		case TESTCONNECTION:
			requestURL = goToMeetingUrl + "/" + gotoAPIVersion + "/accounts/" + accounId;
			break;

		default:
			// Any operation key not listed above throws UnsupportedOperationException.
			throw new UnsupportedOperationException("Unknown operation " + operation);
		}
		return requestURL;
	}

	/**
	 * Method to process UserDetails based on the schema attributes
     * @param jsonResource
     * @return userDetails
     */
	private Map<String,Object> processUserDetails(Map<String,Object> jsonResource) {
		// Builds a fixed set of attributes from the raw user record, then copies every raw field
		// whose name is listed in the account schema.
		Schema schema;
		List<String> attributeNames =null;
		Map<String, Object> userDetails = new HashMap<String, Object>();
		
		schema = config.getSchema("account");
		if (schema != null) {
			attributeNames = schema.getAttributeNames();
		}
		
		// The raw key field goes to OrganizerKey.
		userDetails.put(ATTR_ORGANIZERKEY, jsonResource.get("key")); // Send the account id or Key as nativeIdentity.
		userDetails.put(ATTR_FIRSTNAME, jsonResource.get("firstName"));
		userDetails.put(ATTR_LASTNAME, jsonResource.get("lastName"));
		// The raw groupKey value is stored under both Groups and GroupKey.
		userDetails.put(ATTR_GROUPS, jsonResource.get("groupKey"));
		userDetails.put(ATTR_GROUPKEY, jsonResource.get("groupKey"));
		userDetails.put(ATTR_EMAIL, jsonResource.get("email"));
		userDetails.put(ATTR_STATUS, jsonResource.get("status"));

		// The match is case-insensitive, so "active" counts as active, while a value such as
		// "SUSPENDED" adds *disabled* set to true; active users get no *disabled* entry.
		if (!jsonResource.get("status").toString().equalsIgnoreCase("ACTIVE")) {
			userDetails.put("*disabled*", true);
		}
		
		//Adding schema attributes
		for (String attribute : jsonResource.keySet()) {
			if (attributeNames.contains(attribute)) {
				if (jsonResource.get(attribute) != null) {
					// The adminRoles value put here is replaced at once by the list or string
					// branch below, so its final form depends on the value's type.
					if (attribute.equalsIgnoreCase(ADMIN_ROLES)) {
						List<String> tagsList = (List<String>)jsonResource.get(ADMIN_ROLES);
						userDetails.put(attribute, tagsList);
					}
					if (jsonResource.get(attribute) instanceof List) {
						List<String> attrList = (List)jsonResource.get(attribute);
						userDetails.put(attribute, attrList);
					}
					else userDetails.put(attribute, Util.otos(jsonResource.get(attribute)));
				}
			}
		}
		return userDetails;
	}

	/**
	 * Method to process GroupDetails based on the schema attributes
	 * @param jsonResource
	 * @return groupDetails
	 */
	private Map<String,Object> processGroupDetails(Map<String,Object> jsonResource) {
		// Maps key, name, parentKey and memberCount to the group attributes, then copies
		// schema-listed raw fields the same way processUserDetails does; groups get no disabled
		// flag.
		Schema schema;
		List<String> attributeNames=null;
		Map<String, Object> groupDetails = new HashMap<String, Object>();
		
		schema = config.getSchema("group");
		if (schema != null) {
			attributeNames = schema.getAttributeNames();
		}
		
		groupDetails.put(GROUP_KEY, jsonResource.get("key")); // Send the group id or Key as native identity.
		groupDetails.put(GROUP_ATTR_NAME, jsonResource.get("name"));
		groupDetails.put(GROUP_PARENTKEY, jsonResource.get("parentKey"));
		groupDetails.put(GROUP_NUMBER_OF_ORGANIZERS, jsonResource.get("memberCount"));

		//Adding schema attributes
		for (String attribute : jsonResource.keySet()) {
			if (attributeNames.contains(attribute)) {
				if (jsonResource.get(attribute) != null) {
					if (jsonResource.get(attribute) instanceof List) {
						List<String> attrList = (List)jsonResource.get(attribute);
						groupDetails.put(attribute, attrList);
					}
					else groupDetails.put(attribute, Util.otos(jsonResource.get(attribute)));
				}
			}
		}
		return groupDetails;
	}

	/**
	 * Method to build and execute the request
	 * 
	 * @param url
	 * @param body
	 * @param operation
	 * @param httpMethod
	 * @param attributeMapping
	 * @return String rawResponse
	 */
	private String buildAndExecute(String url, String body, String operation, final HTTP_METHOD httpMethod, Map<String, String> attributeMapping) {
		// Returns the raw response body string; the resource list returned by executeRequest is
		// not used here.
		EndpointConfig endpointConfigBuilder = buildEndpointConfig(url, body, operation, httpMethod, attributeMapping, null);
		executeRequest(endpointConfigBuilder);
		return endpointConfigBuilder.getRawResponse().getResponse();

	}

	/**
	 * Method to build endpoint configuration
	 * 
	 * @param url
	 * @param body
	 * @param operation
	 * @param httpMethod
	 * @param attributeMapping
	 * @param rootElement
	 * @return endpointConfig object
	 */
	private EndpointConfig buildEndpointConfig(final String url, final String body, final String operation,
			final HTTP_METHOD httpMethod, final Map<String, String> attributeMapping, final String rootElement) {
		
		// The operation label is used as both builder names. Headers and a new OAuth2 provider are
		// made for each request, and rootElement is null for every call made from buildAndExecute.
		EndpointConfig endpointConfig = new EndpointConfigBuilder(operation, operation).url(url)
				.httpMethod(httpMethod).headers(prepareHeaders()).body(body).attributeMapping(attributeMapping)
				.authenticationProvider(getAuthenticationProvider()).rootPath(rootElement).build();
		return endpointConfig;
	}

	/**
	 * Method to execute the request
	 * 
	 * @param endpointConfig
	 * @return list of objects
	 */
	private List<Resource> executeRequest(final EndpointConfig endpointConfig) {
		// The mediator is built from the configuration map once and then reused. Error handling
		// depends on the cause of the SDK exception: HTTP errors go to WebSdkErrorHandler, with
		// 404 routed to handleCustomException, and OAuth2 errors become a configuration error when
		// the token could not be generated.
		List<Resource> list;
		if (executionMediator == null) {
			executionMediator = new ExecutionMediator(config.getConfig());
		}
		try {
			list = executionMediator.processEndpoint(endpointConfig, null, null);
		} catch (WebServicesSdkException wse) {
			if(wse.getCause() instanceof HttpException) {
				// Only 404 is taken away from the default handler and sent to the callback, so
				// that a missing user can become ObjectNotFoundException.
				final int[] codesToOverride= {404};
				WebSdkErrorHandler.handleError(wse, GOTOMEETING, errorService -> {
					handleCustomException(wse);
				}, codesToOverride);
			} else if(wse.getCause() instanceof OAuth2Exception) {
				String errorMsg = wse.getCause().getMessage();					
				// The token failure is recognised only by this text in the cause's message; other
				// OAuth2 failures go to the default handler.
				if(errorMsg.contains("Unable to generate access token.")) {
					final InvalidConfigurationException exception = new InvalidConfigurationException();
					exception.setDetailedError("Request execution failed. Exception occurred while generating access token: "+ errorMsg);
					exception.setPossibleSuggestion("a) Ensure that the configuration details are correct. b) Ensure that the Client ID, Client Secret, and Refresh Token values are valid.");
					throw exception;
				}else {
					WebSdkErrorHandler.handleError(wse, GOTOMEETING);
				}
			} else {
				WebSdkErrorHandler.handleError(wse, GOTOMEETING);
			}
			// Reached only when the error handler returns without throwing; the caller then gets
			// an empty list.
			list = Collections.emptyList();
		} catch (Exception ex) {
			// Exceptions that are not SDK exceptions, including those thrown by the error handler
			// itself, are wrapped as ConnectorException.
			throw new ConnectorException(ex);
		}
		return list;
	}

	/**
	 * Method to handle Custom exception
	 * @param wse
	 */
	private void handleCustomException(WebServicesSdkException wse) {
		// The cast relies on this method being called only from the HttpException branch of
		// executeRequest.
		Throwable cause = wse.getCause();
		HttpException httpEx = (HttpException)cause;

		String errorMsg = httpEx.getMessage();
		int errorCode = httpEx.getErrorCode();
		
		// Only a 404 whose message contains "user.not.found" becomes ObjectNotFoundException; any
		// other 404 goes to the default handler.
		if (errorCode == 404 && errorMsg.contains("user.not.found")) {
			throw new ObjectNotFoundException("Resource not found", null, wse);
		} else {
			WebSdkErrorHandler.handleError(wse, GOTOMEETING);
		}
	}

	/**
	 * Prepares the HTTP headers
	 * Set the required headers such as Accept, Content-type
	 * 
	 * @return Map
	 */
	private static Map<String, String> prepareHeaders() {
		// JSON is declared for both the request body and the accepted response.
		Map<String, String> header = new HashMap<String, String>();
		header.put("Accept", "application/json");
		header.put("Content-Type", "application/json");
		return header;
	}

	/**
	 * Helper method to fetch the Authentication Provider
	 * 
	 * @return authProvider
	 */
	private AuthenticationProvider<?> getAuthenticationProvider() {
		// Built from the connector's configuration map with an empty map for the second argument;
		// a new provider is made for each request.
		OAuth2Authentication authProvider = new OAuth2Authentication(config.getConfig(), new HashMap(), null, null, null);
		return authProvider;
	}
	
	/**
	 * Method to save the state information and clean up resources
	 * 
	 * @throws ConnectorException
	 */
	@Override
	public void close() {
		// The token state is checked before the mediator is closed, and this runs even when no
		// request was made.
		saveOauthTokenInfoOnExpiry();
		if (executionMediator != null) {
			executionMediator.close();
		}
	}
	
	/**
	 * Helper method to save the oauth_token_info connector state
	 */
	private void saveOauthTokenInfoOnExpiry() {
		// Reads the current oauth_token_info from configuration and saves it as connector state
		// when the stored field is null or holds a different value.
		String updatedOauthToken = getString("oauth_token_info");
		if(oauthTokenInfo == null || !oauthTokenInfo.equals(updatedOauthToken)) {
			gotoMeetingLogger.info(() -> "Updating connector state for oauth_token_info");
			setConnectorState("oauth_token_info", updatedOauthToken);
			saveConnectorState();
		}
	}

	/**
	 * Method to get available objects and operations. CREATE UPDATE DELETE READ ITERATE
	 * 
	 * @return features
	 */
	@Override
	public List<Connector.Feature> getSupportedFeatures(String objectType) {
		// The same five features are added for every object type, even though read and delete
		// reject groups when they are called.
		List<Connector.Feature> featureSet = super.getSupportedFeatures(objectType);
		featureSet.add(Connector.Feature.CREATE);
		featureSet.add(Connector.Feature.GET);
		featureSet.add(Connector.Feature.ITERATE);
		featureSet.add(Connector.Feature.UPDATE);
		featureSet.add(Connector.Feature.DELETE);
		return featureSet;
	}

	/**
	 * Method to get the supported objects.
	 * 
	 * @return objectTypes
	 */
	@Override
	public List<String> getSupportedObjectTypes() {
		// Both types are appended to whatever list the superclass returns.
		List<String> objectTypes = super.getSupportedObjectTypes();
		objectTypes.add("group");
		objectTypes.add("account");
		return objectTypes;
	}
	
	/**
	 * Method to read the object based on its native identity.
	 * 
	 * @param nativeIdentifier
	 * @return Map of object
	 */
	@Override
	public Map<String, Object> read(String nativeIdentifier) {
		// Only accounts can be read: a GET on the single-user path whose JSON body is reshaped by
		// processUserDetails. Groups get InvalidConfigurationException and other types get
		// InvalidRequestException.
		Map<String,Object> createdObject = null;

		// The identifier is checked before the object type and before the configuration.
		if (Util.isNullOrEmpty(nativeIdentifier)) {
			throw new InvalidRequestException("NativeIdentifier is mandatory", null, null);
		}

		if ("account".equals(objectType)) {
			try {
				getConfigParam();
				
				final String readUserUrl = getUrl(READ_ACCOUNT, nativeIdentifier);
				gotoMeetingLogger.debug(() -> "Read user URL " + readUserUrl);

				// No attribute mapping is passed; reshaping is done by processUserDetails instead.
				final String userDetails = buildAndExecute(readUserUrl, null, "Get Object", HTTP_METHOD.GET, null);
				gotoMeetingLogger.diag(() -> "Response: " + userDetails);

				Map<String,Object> resourceList = new HashMap<String,Object>();
				resourceList = JsonUtil.toMap(userDetails);

				createdObject = processUserDetails(resourceList);
				
			} catch (ConnectorException e) {
				gotoMeetingLogger.error(() -> "Failed to read the " + this.objectType + " '" + nativeIdentifier + "'. ", e);
				throw e;
			} catch (Exception e) {
				ConnectorException connectorException = new ConnectorException(
						"Failed to read the " + this.objectType + " '" + nativeIdentifier + "'. " + e.getMessage(), null, e);
				gotoMeetingLogger.error(() -> "Failed to read the " + this.objectType + " '" + nativeIdentifier + "'. ", connectorException);
				throw connectorException;
			}
		} else if ("group".equals(objectType)) {
			InvalidConfigurationException exception = new InvalidConfigurationException();
			exception.setDetailedError("Operation is not applicable");
			exception.setPossibleSuggestion("Get group operation is not applicable");
			throw exception;
		} else {
			throw new InvalidRequestException("Unknown object type - " + this.objectType, null, null);
		}
		
		return createdObject;
	}

	/**
	 * Method to create a object
	 * 
	 * @param nativeIdentifier
	 * @param items
	 * @return Result of created object
	 */
	@Override
	public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {
		// Items with null values are skipped. List-valued attributes and email content go to the
		// top level of the JSON body, and all other attributes form one user object inside a
		// "users" array; for example firstName=Ann, Groups=7 and adminRoles=R1 give
		// {"users":[{"firstName":"Ann"}],"groupKey":"7","adminRoles":["R1"]}. The nativeIdentifier
		// argument is not used; the identity comes from the response.
		Result result = new Result(Status.Committed);
		Map<String, Object> object = null;
		Map<String, Object> attrMap = new HashMap<String, Object>();
		Map<String, String> emailContentMap = new HashMap<String, String>();
		List<String> lstlAdminRoles = new ArrayList<String>();
		List<String> lstlManagedGroupKeys = new ArrayList<String>();
		List<String> lstlLicenseKeys = new ArrayList<String>();
		String groupKey = null;
		
		try {
			getConfigParam();

			// Transform each item to the appropriate request attribute
			for (Item item : items) {
				String name = item.getName();
				Object value = item.getValue();
			
				if (value != null) {
					if (name.equalsIgnoreCase(ADMIN_ROLES)) {
						if (value instanceof List) {
							// A List value replaces whatever has built up so far, while a single
							// value is appended, so the single value R1 followed by the list [R2]
							// leaves only [R2].
							lstlAdminRoles = (List<String>)value;
						} else {
							lstlAdminRoles.add(value.toString());
						}
					} else if (name.equalsIgnoreCase(MANAGED_GROUP_KEYS)) {
						if (value instanceof List) {
							lstlManagedGroupKeys = (List<String>)value;
						} else {
							lstlManagedGroupKeys.add(value.toString());
						}
					} else if (name.equalsIgnoreCase(LICENSE_KEYS)) {
						if (value instanceof List) {
							lstlLicenseKeys = (List<String>)value;
						} else {
							lstlLicenseKeys.add(value.toString());
						}
					} else if (name.equalsIgnoreCase(EMAIL_CONTENT_SUBJECT)) {
						emailContentMap.put(SUBJECT, value.toString());
					} else if (name.equalsIgnoreCase(EMAIL_CONTENT_TEXT)) {
						emailContentMap.put(TEXT, value.toString());
					} else if (name.equalsIgnoreCase(ATTR_GROUPS)) {
						// Only one group key is sent; a later Groups item replaces an earlier one.
						groupKey = value.toString();
					} else {
						attrMap.put(name, value);
					}
				}
			}

			// The users array is left out when no plain attributes were given.
			Map<String,Object> actAttr = new HashMap<String,Object>();
			if(!Util.isEmpty(attrMap)) {
				List<Object> lstActAttr = new ArrayList<>();
				lstActAttr.add(attrMap);
				actAttr.put("users", lstActAttr);
			}

			if (!Util.isEmpty(lstlAdminRoles)) {
				actAttr.put(ADMIN_ROLES, lstlAdminRoles);
			}
			
			if (!Util.isEmpty(groupKey)) {
				actAttr.put(GROUPKEY, groupKey);
			}
			
			if (!Util.isEmpty(lstlManagedGroupKeys))	{
				actAttr.put(MANAGED_GROUP_KEYS, lstlManagedGroupKeys);
			}
			
			if (!Util.isEmpty(lstlLicenseKeys)) {
				actAttr.put(LICENSE_KEYS, lstlLicenseKeys);
			}
			
			if (!Util.isEmpty(emailContentMap)) {
				actAttr.put(EMAIL_CONTENT, emailContentMap);
			}

			final String createUserUrl = getUrl(CREATE_ACCOUNT, null);
			gotoMeetingLogger.debug(() -> "Create user URL " + createUserUrl);

			gotoMeetingLogger.diag(() -> "Request json resource " + JsonUtil.toJson(actAttr));

			final String response = buildAndExecute(createUserUrl, JsonUtil.toJson(actAttr), "Create Account", HTTP_METHOD.POST, null);
			gotoMeetingLogger.diag(() -> "Response: " + response);

			// The response is read as a JSON array, and the key of its first element is used to
			// re-read the new user, so the result shows the state on the server; a failure of that
			// read is reported as a create failure.
			object = this.read(JsonUtil.getAsString(response, "$[0].key"));

			if (object != null) {
				result.setObject(object);
			}
		} catch (ConnectorException e) {
			gotoMeetingLogger.error(() -> "Failed to create the " + this.objectType + ". ", e);
			throw e;
		} catch (Exception e) {
			ConnectorException connectorException = new ConnectorException(
					"Failed to create the " + this.objectType + ". " + e.getMessage(), null, e);
			gotoMeetingLogger.error(() -> "Failed to create the " + this.objectType + ". ", connectorException);
			throw connectorException;
		}
		return result;
	}
	
	/**
	 * Method to update a object based on its native identity.
	 * 
	 * @param nativeIdentifier
	 * @param items
	 * @return Result of updated object
	 */
	@Override
	public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {
		// Reads the user first so that admin role changes can be merged with the current roles. It
		// then sends one PUT for the plain attributes, runs group assignments and removals, and
		// reads the user again for the result.
		Result result = new Result(Status.Committed);
		Map<String, Object> object = null;
		Map<String, Object> attrMap = new HashMap<String, Object>();
		Map<String, String> emailContentMap = new HashMap<String, String>();
		List<String> lstlManagedGroupKeys = new ArrayList<String>();
		List<String> lstlLicenseKeys = new ArrayList<String>();
		List<Item> roleItems = new ArrayList<>();
		List<Item> groupItem = new ArrayList<>();
		Set<String> existingRole = new HashSet<>();
		Map<String, Object> resultMap ;
		
		try {
			getConfigParam();
			// Also checks the identifier and account type; a missing user can come out as
			// ObjectNotFoundException through the 404 handling.
			resultMap = read(nativeIdentifier);
			
			if(resultMap.get(ADMIN_ROLES) !=null)
				existingRole.addAll((Collection<? extends String>) resultMap.get(ADMIN_ROLES));
			
			// Transforming the items
			for (Item item : items) {
				String name = item.getName();
				Object value = item.getValue();
				
				if (value != null) {
					if (name.equalsIgnoreCase(ADMIN_ROLES)) {
						// Role items are held back so they can be applied in their original order
						// against the current roles after the loop.
						roleItems.add(item);
					} else if (name.equalsIgnoreCase(MANAGED_GROUP_KEYS)) {
						if (value instanceof List) {
							lstlManagedGroupKeys = (List<String>)value;
						} else {
							lstlManagedGroupKeys.add(value.toString());
						}
					} else if (name.equalsIgnoreCase(LICENSE_KEYS)) {
						if (value instanceof List) {
							lstlLicenseKeys = (List<String>)value;
						} else {
							lstlLicenseKeys.add(value.toString());
						}
					} else if (name.equalsIgnoreCase(EMAIL_CONTENT_SUBJECT)) {
						emailContentMap.put(SUBJECT, value.toString());
					} else if (name.equalsIgnoreCase(EMAIL_CONTENT_TEXT)) {
						emailContentMap.put(TEXT, value.toString());
					} else if (name.equalsIgnoreCase(ATTR_GROUPS)) {
						// Group items are held back and applied only after the attribute PUT.
						groupItem.add(item);
					} else {
						attrMap.put(name, value);
					}
				} 
			}
			
			// The operations apply in item order; for example, current {A,B} with Add C gives
			// {A,B,C}, then Remove A gives {B,C}, then Set [D] gives {D}. A Set gives exactly its
			// value whether or not the set was empty.
			if(!Util.isEmpty(roleItems)) {
				for(Item item: roleItems) {
					Object value = item.getValue();
					
					if(item.getOperation().equals(Item.Operation.Add)) {
						if(value instanceof List) {
							existingRole.addAll((List<String>) value);
						} else {
							existingRole.add(value.toString());
						}
					} else if(item.getOperation().equals(Item.Operation.Remove)) {
						if(value instanceof List) {
							existingRole.removeAll((List<String>)value);
						} else {
							existingRole.remove(value.toString());
						}
					} else if(item.getOperation().equals(Item.Operation.Set)) {
						if(existingRole.isEmpty()) {
							if(value instanceof List) {
								existingRole.addAll((List<String>)value);
							} else {
								existingRole.add(value.toString());
							}
						} else {
							existingRole.clear();
							if(value instanceof List) {
								existingRole.addAll((List<String>)value);
							} else {
								existingRole.add(value.toString());
							}
						}
					}
				}
				// The whole merged set is sent, not just the change, and a HashSet keeps no order.
				attrMap.put(ADMIN_ROLES, existingRole);
			}
			
			if(!Util.isEmpty(lstlManagedGroupKeys))	{
				attrMap.put(MANAGED_GROUP_KEYS, lstlManagedGroupKeys);
			}
			
			if(!Util.isEmpty(lstlLicenseKeys)) {
				attrMap.put(LICENSE_KEYS, lstlLicenseKeys);
			}
			
			if(!Util.isEmpty(emailContentMap)) {
				attrMap.put(EMAIL_CONTENT, emailContentMap);
			}

			// The PUT is skipped when only groups change, so an update that only touches Groups
			// makes no attribute request.
			if(!Util.isEmpty(attrMap)) {
				final String updateUserUrl = getUrl(UPDATE_ACCOUNT, nativeIdentifier);
				gotoMeetingLogger.debug(() -> "Update Account URL " + updateUserUrl);
	
				gotoMeetingLogger.debug(() -> "Request json body  " + JsonUtil.toJson(attrMap));
				// Make an API call to update the user/account.
				buildAndExecute(updateUserUrl, JsonUtil.toJson(attrMap), "Update Account", HTTP_METHOD.PUT, null);
			}
			
			// Group failures are written to each Item's result instead of being thrown, and the
			// boolean returned here is not checked, so the update still ends Committed.
			if(!Util.isEmpty(groupItem)) {
				performGroupOperations(nativeIdentifier, groupItem);
			}

			// Read again so the result reflects every request made above.
			object = this.read(nativeIdentifier);
			if (!Util.isEmpty(object)) {
				result.setObject(object);
			}

		} catch (ConnectorException e) {
			gotoMeetingLogger.error(() -> "Failed to update the " + this.objectType + ". ", e);
			throw e;
		} catch (Exception e) {
			ConnectorException connectorException = new ConnectorException(
					"Failed to update the " + this.objectType + ". " + e.getMessage(), null, e);
			gotoMeetingLogger.error(() -> "Failed to update the " + this.objectType + ". ", connectorException);
			throw connectorException;
		}
		return result;
	}
		
	/**
	 * Helper method to perform group opertaion on user object
	 * 
	 * @param userId
	 * @param items
	 * @return success
	 */
	private boolean performGroupOperations(String userId, List<Item> items) {
		// Add and Set both go through addorSetGroup and Remove goes through removeGroup; any other
		// operation is ignored. Returns false if any single call failed.
		boolean success = true;
		
		for(Item item : items) {
			if(Operation.Add.equals(item.getOperation())) {
				if(!addorSetGroup(item, userId)) success = false;
			}
			else if(Operation.Remove.equals(item.getOperation())) {
				if(!removeGroup(item, userId)) success= false;
			}
			else if(Operation.Set.equals(item.getOperation())) {
				if(!addorSetGroup(item, userId)) success= false;
			}
		}
		return success;
	}
	
	/**
	 * Helper method to assign group to user
	 * 
	 * @param userId
	 * @param item
	 * @return true if the group was assigned
	 */
	private boolean addorSetGroup(Item item, String userId) {
		// Sends a PUT with no body to groups/{groupKey}/users/{userId}, where the group key is the
		// item's value as a string. Set does nothing different from Add, and no existing group is
		// removed first. Errors are caught and stored on the item as a Failed result.
		boolean isSuccess = false;
		final Object itemValue = item.getValue();
		try {
			String assignGroupUrl = getUrl(ASSIGN_GROUP_TO_USER, itemValue.toString());
			assignGroupUrl +=  "/users/" + userId;
			// An effectively final copy of the URL, because the logging lambda cannot capture the
			// reassigned variable.
			String finalassignGroupUrl = assignGroupUrl;
			gotoMeetingLogger.debug(() -> "Assign group to user URL " + finalassignGroupUrl);
			buildAndExecute(assignGroupUrl, null, "Update Account", HTTP_METHOD.PUT, null);
			isSuccess = true;
		} catch (Exception ex) {
			gotoMeetingLogger.warn(() -> "Failed to add group " + itemValue + " to user " + userId + " ", ex);
			final Result itemResult = new Result(Status.Failed);
			itemResult.add(ex.getMessage());
			// The error message is both added to the result and set as its message list.
			itemResult.setMessages(new ArrayList<>(Arrays.asList(ex.getMessage())));
			item.setResult(itemResult);
		}
		
		return isSuccess;
	}
	
	/**
	 * Helper method to remove group from user
	 * 
	 * @param userId
	 * @param item
	 * @return true if the group was removed
	 */
	private boolean removeGroup(Item item, String userId) {
		// Sends a DELETE to users/{userId}/groups; the item's value appears only in the log
		// message, not in the URL. Errors are stored on the item as a Failed result, as in
		// addorSetGroup.
		boolean isSuccess = false;
		final Object itemValue = item.getValue();
		try {
			String removeGroupUrl = getUrl(REMOVE_GROUP_FROM_USER, userId);
			removeGroupUrl +=  "/groups";
			String finalRemoveGroupUrl = removeGroupUrl;
			gotoMeetingLogger.debug(() -> "Remove group from user URL " + finalRemoveGroupUrl);
			buildAndExecute(removeGroupUrl, null, "Update Account", HTTP_METHOD.DELETE, null);
			isSuccess = true;
		} catch (Exception ex) {
			gotoMeetingLogger.warn(() -> "Failed to remove group " + itemValue + " to user " + userId + " ", ex);
			final Result itemResult = new Result(Status.Failed);
			itemResult.add(ex.getMessage());
			itemResult.setMessages(new ArrayList<>(Arrays.asList(ex.getMessage())));
			item.setResult(itemResult);
		}
		
		return isSuccess;
	}

	/**
	 * Method to delete a object based on its native identity.
	 * 
	 * @param nativeIdentifier
	 * @param options
	 * @return result object
	 */
	@Override
	public Result delete(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		// Groups are rejected before the configuration is read; accounts get a DELETE on the
		// single-user path and a Committed result when no error is thrown.
		Result result = new Result(Status.Committed);

		if ("group".equals(objectType)) {
			InvalidConfigurationException exception = new InvalidConfigurationException();
			exception.setDetailedError("Operation is not applicable");
			exception.setPossibleSuggestion("Delete group operation is not applicable");
			throw exception;
		}

		try {
			getConfigParam();
			String deleteAccountUrl = getUrl(DELETE_ACCOUNT, nativeIdentifier);
			gotoMeetingLogger.debug(() -> "Delete Account URL " + deleteAccountUrl);

			// Make an API call to delete the user
			buildAndExecute(deleteAccountUrl, null, "Delete Account", HTTP_METHOD.DELETE, null);

		} catch (ConnectorException e) {
			gotoMeetingLogger.error(() -> "Failed to delete the " + this.objectType + ". ", e);
			throw e;
		} catch (Exception e) {
			ConnectorException connectorException = new ConnectorException(
					"Failed to delete the " + this.objectType + ". " + e.getMessage(), null, e);
			gotoMeetingLogger.error(() -> "Failed to delete the " + this.objectType + ". ", connectorException);
			throw connectorException;
		}
		return result;
	}

	/**
	 * Method to enable an object
	 * 
	 * @param id
	 * @param options
	 * @return result object
	 */
	@Override
	public Result enable(String id, Map<String, Object> options) {
		// Throws on every call for any object type, and enable below does the same.
		InvalidConfigurationException exception = new InvalidConfigurationException();
		exception.setDetailedError("Operation is not applicable");
		exception.setPossibleSuggestion("Enable operation is not applicable");
		throw exception;
	}

	/**
	 * Method to disable an object
	 * 
	 * @param id
	 * @param options
	 * @return result object
	 */
	@Override
	public Result disable(String id, Map<String, Object> options) {
		InvalidConfigurationException exception = new InvalidConfigurationException();
		exception.setDetailedError("Operation is not applicable");
		exception.setPossibleSuggestion("Disable operation is not applicable");
		throw exception;
	}
}
