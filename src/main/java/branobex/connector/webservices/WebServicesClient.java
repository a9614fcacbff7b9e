/*
 * Wraps a pluggable HTTP client to send REST requests and turn unacceptable responses into
 * ConnectorException. configure must run first: it reads the base URL, credentials, timeout and
 * logging options from an argument map, then builds and sets up an ApacheHttpClient. Each
 * executeGet/Post/Put/Patch/Delete call follows the same path: log the request, send it through
 * _client, read the body from _client, log the response, then run validateResponse. Request logs
 * are masked with the collected encrypted values unless development mode is on. Response bodies
 * are logged only in development mode.
 */
package branobex.connector.webservices;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.client.ApacheHttpClient;
import connector.common.http.client.HttpClient;
import connector.common.logging.ConnectorLogger;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import branobex.connector.ConnectorException;

/**
 * 
 * HTTP client wrapper for the web services connector. It executes REST calls
 * (GET, POST, PUT, PATCH, DELETE), validates the response status and logs
 * masked request data.
 * 
 */
public class WebServicesClient {

	/**
	 * Used for port, request, response and failure traces at debug level, and for errors raised
	 * while logging.
	 */
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WebServicesClient.class);
	
	// HTTP client, currently only done through Apache
	protected HttpClient _client;

	/**
	 * Required by configure. executeGet falls back to it when its url argument is null or empty,
	 * and it also sets the scheme and port given to the client setup.
	 */
	protected String _baseUrl;

	protected StringBuffer _builder;

	// when true, requests are logged unmasked and responses are logged
	private boolean isDevelopmentMode = Boolean.FALSE;

	// Operation type, used when masking the request body.
	private String operationType = null;

	// Stores the encrypted attribute values.
	private Collection<String> encryptedAttributeValues = null;

	// isRuleLogDisabled explicitly disables the request log.
	private boolean isRuleLogDisabled = Boolean.FALSE;

	// Arg names

	public static final String ARG_URL = "url";
	/**
	 * Key read by configure and passed to the client setup as the username.
	 */
	public static final String ARG_USERNAME = "username";
	/**
	 * Key read by configure and passed to the client setup as the password.
	 */
	public static final String ARG_PASSWORD = "password";
	/**
	 * Key read by configure. It is passed to the setup as the raw string found in the map, not
	 * parsed here.
	 */
	public static final String ARG_TIMEOUT = "timeoutInSeconds";
	
	/**
	 * Adds a value to mask in later request logs. It replaces the collection when it is null or
	 * empty, so it works whether or not configure supplied any values.
	 */
	public final void addEncryptedAttributeValue(String encryptedValue) {
		if (Util.isEmpty(encryptedAttributeValues)) {
			encryptedAttributeValues = new ArrayList<String>();
		}
		encryptedAttributeValues.add(encryptedValue);
	}
	
	/**
	 * When true, logRequestDebugInfo writes nothing, while responses still follow the
	 * development-mode rule.
	 */
	public final boolean isRuleLogDisabled() {
		return isRuleLogDisabled;
	}
	
	/**
	 * @param isRuleLogDisabled the isRuleLogDisabled to set
	 */
	public final void setRuleLogDisabled(boolean isRuleLogDisabled) {
		this.isRuleLogDisabled = isRuleLogDisabled;
	}
		
	public WebServicesClient() {
		isDevelopmentMode = false;
		operationType = null;
		encryptedAttributeValues = null;
		isRuleLogDisabled = false;
	}
	

	/**
	 * Sets the same defaults as the no-argument constructor. It only configures when args is
	 * non-null, so a null map gives an unconfigured client instead of an exception.
	 */
	public WebServicesClient(Map args) throws Exception {
		
		isDevelopmentMode = false;
		operationType = null;
		encryptedAttributeValues = null;
		isRuleLogDisabled = false;
		if (args != null)
			configure(args);
	}

	/**
	 * Init the client with context data and/or application data.
	 * 
	 * @param args
	 *            Arg map
	 * @throws Exception
	 *             If could not configure
	 */
	public void configure(Map args) throws Exception {

		// A null map is rejected here, unlike in the constructor, which skips configure when the
		// map is null.
		if (args == null)
			throw new Exception("Missing argumenets");

		_baseUrl = getString(args, ARG_URL);
		if (_baseUrl == null)
			throw new Exception("Missing base URL");

		// Values are read with getString, so any object's toString form is accepted, for example
		// Boolean.TRUE or "true", before Util.atob converts it.
		isDevelopmentMode = Util.atob(getString(args, "isDevelopmentMode"));
		operationType = getString(args, "operationType");
		// The comma-separated "encryptedValues" entry becomes the masking list. It is then
		// removed, so the map later handed to the client setup no longer carries it.
		encryptedAttributeValues = Util.csvToList(getString(args, "encryptedValues"));
		// Remove it from the Map
		args.remove("encryptedValues");

		_builder = new StringBuffer();
		_client = new ApacheHttpClient();
		
		String username = getString(args, ARG_USERNAME);
		String password = getString(args, ARG_PASSWORD);
		String timeoutInSeconds = getString(args, ARG_TIMEOUT);

		// The HTTPS flag and port both come from _baseUrl. The whole remaining args map is also
		// passed, so the client can read extra options from it.
		_client.setup(checkHttpsUrl(_baseUrl), getPort(_baseUrl), username, password, timeoutInSeconds, args);

		// config option to reject cookies.
		String disableCookies = getString(args, "disableCookies");
		// The cast relies on _client having just been created as an ApacheHttpClient a few lines
		// above.
		if (Util.atob(disableCookies)) {
			((ApacheHttpClient) _client).disableCookies();
		}

	}

	/**
	 * Returns the entry's toString value, or null when the map is null, the key is absent, or the
	 * value is null.
	 */
	private String getString(Map map, String name) {

		String value = null;
		if (map != null) {
			Object o = map.get(name);
			if (o != null)
				value = o.toString();
		}
		return value;
	}

	private boolean checkHttpsUrl(String url) {
		// A case-sensitive prefix test that matches only lowercase "https" or uppercase "HTTPS". A
		// mixed-case scheme counts as plain HTTP.
		return url.startsWith("https") || url.startsWith("HTTPS");
	}

	/**
	 * java.net.URL parsing throws MalformedURLException for a bad base URL, which aborts
	 * configure.
	 */
	private int getPort(String url) throws MalformedURLException {
		URL checkurl = new URL(url);
		int port = checkurl.getPort();
		if (port < 0) {
			if (checkHttpsUrl(url)) {
				port = 443;
			} else {
				port = 80;
			}
		}

		int logPort = port;
		LOGGER.debug(() -> "Port " + logPort);
		return port;
	}

	/**
	 * Validates response using the allowed status list, if present, or by
	 * default making sure the response contains a 2xx response code on failure
	 * throws the suitable exception.
	 * 
	 * @param status
	 *                                status from the request
	 * @param allowedStatusList
	 *                                List of allowed statuses
	 * @param possibleHttpErrors
	 *                                Map containing the error codes and error
	 *                                messages to be checked against the response.
	 * 
	 * @throws ConnectorException
	 *                       If status code is not valid or if an error code or
	 *                       error message is matched
	 */
	private void validateResponse(Integer status, List<String> allowedStatusList,
			Map<String, List<?>> possibleHttpErrors) throws ConnectorException {

		// let's see if this is a successful 2xx code...
		boolean validResponse = false;

		// compare the status as a string
		String statusNormalized = null;
		// The status is compared as text so it can be matched against the string entries of
		// allowedStatusList.
		if (status != null)
			statusNormalized = status.toString().trim();

		// In case allowedStatusList is missing then validate status should be 2xx
		if (!Util.isEmpty(allowedStatusList)) {

			// handle wildcard entries such as 2*
			for (String allowed : allowedStatusList) {

				// allow 2xx, 3xx, etc...
				int asterick = allowed.indexOf("*");
				// A wildcard entry matches on the text before the first "*". For example, "2*"
				// accepts 204, and "20*" accepts 201 but not 210. Entries without "*" must equal
				// the status text exactly.
				if (asterick != -1) {

					String checkfor = allowed.substring(0, asterick);
					if (statusNormalized.startsWith(checkfor)) {
						validResponse = true;
						break;
					}
				} else {

					// exact match
					if (statusNormalized.equals(allowed)) {
						validResponse = true;
						break;
					}
				}
			}
		} else {
			// no allowed status list, only 2xx is valid
			if ((status < 200) || (status > 299)) {
				validResponse = false;
			} else {
				// added for HTTP 2XX success
				validResponse = true;
			}
		}

		// Error rules are checked only after the status has passed. A failed status goes straight
		// to throwHttpException without consulting possibleHttpErrors.
		if (validResponse && !Util.isEmpty(possibleHttpErrors)) {

			// step 1: check for match with error code list
			List<?> errorCodeList = possibleHttpErrors.get("errorCodes");
			// List.contains uses equals against the boxed Integer status, so an error code listed
			// as Integer 404 matches but the String "404" does not.
			if (!Util.isEmpty(errorCodeList) && errorCodeList.contains(status)) {
				LOGGER.debug(() -> "==> Status code " + status + " encountered in error code list: " + errorCodeList);
				validResponse = false;
				throwHttpException(status);
			}

			// step 2: check for match in error message list
			List<?> errorMessageList = possibleHttpErrors.get("errorMessages");
			// The body is re-read from the client, so this check depends on the client still
			// holding the response of the request just sent.
			String body = _client.getBody();
			if (!Util.isEmpty(errorMessageList) && Util.isNotNullOrEmpty(body)) {
				// Plain substring search. The first listed message found in the body becomes the
				// exception text, for example "invalid token".
				for (String errorMessage : (List<String>) errorMessageList) {
					if (body.contains(errorMessage)) {
						LOGGER.debug(() -> "==> Error message '" + errorMessage + "' found in body.");
						validResponse = false;
						throw new ConnectorException(errorMessage);
					}
				}
			}

		} else if (!validResponse) {

			// the status is not an allowed one

			throwHttpException(status);
		}

	}

	////////////////////////////////////////////////////////////////////
	//
	// Operations
	//
	////////////////////////////////////////////////////////////////////

	public String executeGet(Map headers, List<String> allowedStatuses) throws Exception {

		// A null url makes the full overload use _baseUrl.
		return executeGet(null, headers, allowedStatuses);
	}

	public String executeGet(String url, Map headers, List<String> allowedStatuses) throws Exception {

		return executeGet(url, headers, allowedStatuses, null);
	}

	public String executeGet(String url, Map headers, List<String> allowedStatuses,
			Map<String, List<?>> possibleHttpErrors) throws Exception {

		Integer status;
		String body;

		logRequestDebugInfo("GET", url, headers, null, allowedStatuses);

		// Both null and "" select _baseUrl. Any other value is used as the full request URL.
		status = _client.get(Util.isNullOrEmpty(url) ? _baseUrl : url, headers);
		body = _client.getBody();
		logResponseDebugInfo(status, body);

		// The body is read before validation, so it has already been logged even when validation
		// throws.
		validateResponse(status, allowedStatuses, possibleHttpErrors);
		return body;
	}

	public String executePost(String url, Object payload, Map headers, List<String> allowedStatuses) throws Exception {

		return executePost(url, payload, headers, allowedStatuses, true, null);
	}

	public String executePost(String url, Object payload, Map headers, List<String> allowedStatuses,
			Map<String, List<?>> possibleHttpErrors) throws Exception {

		return executePost(url, payload, headers, allowedStatuses, true, possibleHttpErrors);
	}

	public String executePost(String url, Object payload, List<String> allowedStatuses) throws Exception {

		return executePost(url, payload, null, allowedStatuses, true, null);
	}

	public String executePost(String url, Object payload, Map headers, List<String> allowedStatuses, boolean parsePayload)
			throws Exception {

		return executePost(url, payload, headers, allowedStatuses, parsePayload, null);
	}

	public String executePost(String url, Object payload, Map headers, List<String> allowedStatuses, boolean parsePayload,
			Map<String, List<?>> possibleHttpErrors) throws Exception {

		Integer status;
		String body = null;

		// Without headers, the request goes to the header-less overload. That overload passes null
		// for possibleHttpErrors, so error codes and messages given here are not checked in this
		// case.
		if (headers == null) {
			body = executePost(url, payload, allowedStatuses, parsePayload);

		} else {
			// The Content-Type lookup is case-sensitive on the key and case-insensitive on the
			// value. The form-encoded branch also validates without possibleHttpErrors.
			if ("application/x-www-form-urlencoded".equalsIgnoreCase((String) headers.get("Content-Type"))) {

				body = excecuteURLEncodedPost(url, payload, headers, allowedStatuses, parsePayload);
			} else {
				String json = null;
				json = JsonUtil.toStringOrJson(payload);
				logRequestDebugInfo("POST", url, headers, json, allowedStatuses);
				status = _client.post(url, json, headers);
				body = _client.getBody();
				logResponseDebugInfo(status, body);
				validateResponse(status, allowedStatuses, possibleHttpErrors);
			}
		}
		return body;
	}

	public String executePost(String url, Object payload, List<String> allowedStatuses, boolean parsePayload)
			throws Exception {

		Integer postStatus = null;
		String postBody;
		String json = null;

		// A Map payload is handed to the client's map-based post. Any other payload is first
		// rendered to a string with JsonUtil.toStringOrJson.
		if (payload instanceof Map) {
			logRequestDebugInfo("POST", url, null, payload, allowedStatuses);
			postStatus = _client.post(url, (Map) payload);
		} else {
			json = JsonUtil.toStringOrJson(payload);
			logRequestDebugInfo("POST", url, null, json, allowedStatuses);
			postStatus = _client.post(url, json);
		}
		postBody = _client.getBody();
		logResponseDebugInfo(postStatus, postBody);
		validateResponse(postStatus, allowedStatuses, null);

		return postBody;
	}

	private String excecuteURLEncodedPost(String url, Object payload, Map headers, List<String> allowedStatuses, boolean parsePayload)
			throws Exception, ConnectorException {

		String json;
		String body;
		int status;
		Map<String, String> formData;

		// A Map payload is sent as form fields directly. Any other payload is rendered to JSON and
		// flattened into string pairs first, for example {"a":"1","b":"2"} becomes a=1 and b=2.
		if (payload instanceof Map) {
			logRequestDebugInfo("POST", url, headers, payload, allowedStatuses);
			status = _client.post(url, headers, (Map) payload);
		} else {

			// If application/x-www-form-urlencoded is selected then
			// convert the Payload data to map and then execute the POST

			json = JsonUtil.toStringOrJson(payload);
			formData = convertJsonStringToMap(json);

			logRequestDebugInfo("POST", url, headers, formData, allowedStatuses);
			status = _client.post(url, headers, formData);
		}

		body = _client.getBody();
		logResponseDebugInfo(status, body);
		validateResponse(status, allowedStatuses, null);

		return body;
	}

	/**
	 * Gson parses the JSON into a Map<String,String> via a TypeToken, so the result holds the
	 * top-level fields as string pairs.
	 */
	private Map<String, String> convertJsonStringToMap(String json) {

		Map<String, String> formData;
		Type stringStringMap = new TypeToken<Map<String, String>>() {
		}.getType();
		formData = new Gson().fromJson(json, stringStringMap);
		return formData;
	}

	public String executePut(String url, Object payload, List<String> allowedStatuses) throws Exception {

		// An empty map is passed because the full overload reads Content-Type from headers without
		// a null check.
		return executePut(url, payload, Collections.emptyMap(), allowedStatuses);

	}

	public String executePut(String url, Object payload, Map headers, List<String> allowedStatuses) throws Exception {

		return executePut(url, payload, headers, allowedStatuses, null);

	}

	public String executePut(String url, Object payload, Map headers, List<String> allowedStatuses,
			Map<String, List<?>> possibleHttpErrors) throws Exception {

		String putBody;
		String json = null;
		int putStatus;
		Map<String, String> formData;

		// Form-encoded PUT mirrors the POST form branch, but non-String payloads are rendered with
		// parsePayloadtoJsonString instead of toStringOrJson.
		if ("application/x-www-form-urlencoded".equalsIgnoreCase((String) headers.get("Content-Type"))) {

			if (payload instanceof Map) {
				logRequestDebugInfo("PUT", url, headers, payload, allowedStatuses);
				putStatus = _client.put(url, headers, (Map<String, String>) payload);
			} else {
				json = parsePayloadtoJsonString(payload);
				formData = convertJsonStringToMap(json);
				logRequestDebugInfo("PUT", url, headers, formData, allowedStatuses);
				putStatus = _client.put(url, headers, formData);
			}
		} else {
			json = parsePayloadtoJsonString(payload);
			logRequestDebugInfo("PUT", url, headers, json, allowedStatuses);
			putStatus = _client.put(url, json, headers);

		}

		putBody = _client.getBody();
		logResponseDebugInfo(putStatus, putBody);
		validateResponse(putStatus, allowedStatuses, possibleHttpErrors);

		return putBody;
	}

	public String executePatch(String url, Object payload, List<String> allowedStatuses) throws Exception {

		// An empty map leads the full overload into its JSON branch.
		return executePatch(url, payload, Collections.emptyMap(), allowedStatuses);
	}

	public String executePatch(String url, Object payload, Map headers, List<String> allowedStatuses) throws Exception {

		return executePatch(url, payload, headers, allowedStatuses, null);
	}

	public String executePatch(String url, Object payload, Map headers, List<String> allowedStatuses,
			Map<String, List<?>> possibleHttpErrors) throws Exception {

		String patchBody;
		String json = null;
		int patchStatus;

		// Unlike PUT, an empty or null header map is tolerated here and simply selects the JSON
		// branch.
		if (!Util.isEmpty(headers)
				&& "application/x-www-form-urlencoded".equalsIgnoreCase((String) headers.get("Content-Type"))) {

			// A Map payload is cast to Map<String,String> unchecked. Any other payload goes from
			// JSON text to string pairs.
			Map<String, String> formData = payload instanceof Map ? (Map<String, String>) payload
					: convertJsonStringToMap(parsePayloadtoJsonString(payload));
			logRequestDebugInfo("PATCH", url, headers, formData, allowedStatuses);
			patchStatus = _client.patch(url, headers, formData);
		} else {
			json = parsePayloadtoJsonString(payload);
			logRequestDebugInfo("PATCH", url, headers, json, allowedStatuses);
			patchStatus = _client.patch(url, json, headers);
		}
		patchBody = _client.getBody();
		logResponseDebugInfo(patchStatus, patchBody);
		validateResponse(patchStatus, allowedStatuses, possibleHttpErrors);
		return patchBody;
	}

	/**
	 * parse payload to json string
	 * 
	 * @param payload the payload
	 */
	private String parsePayloadtoJsonString(Object payload) throws Exception {

		String json;

		// A String payload is sent as-is, assumed to already be serialized. Any other object is
		// passed to JsonUtil.render.
		if (!(payload instanceof String)) {
			json = JsonUtil.render(payload);
		} else {
			json = (String) payload;
		}
		return json;

	}

	public String executeDelete(String url, List<String> allowedStatuses) throws Exception {
		// An empty header map and a null payload are used, so a plain DELETE still goes through
		// the payload-aware overload.
		return executeDelete(url, Collections.emptyMap(), allowedStatuses);

	}

	public String executeDelete(String url, Map headers, List<String> allowedStatuses) throws Exception {
		return executeDelete(url, null, headers, allowedStatuses);

	}

	public String executeDelete(String url, Object payload, Map headers, List<String> allowedStatuses) throws Exception {
		return executeDelete(url, payload, headers, allowedStatuses, null);
	}

	public String executeDelete(String url, Object payload, Map headers, List<String> allowedStatuses,
			Map<String, List<?>> possibleHttpErrors) throws Exception {

		int deleteStatus;
		String deleteBody;

		String json;

		// The payload is rendered the same way as in POST, and the same request-log masking
		// applies.
		json = JsonUtil.toStringOrJson(payload);
		logRequestDebugInfo("DELETE", url, headers, json, allowedStatuses);

		deleteStatus = _client.delete(url, headers, json);

		deleteBody = _client.getBody();
		logResponseDebugInfo(deleteStatus, deleteBody);
		validateResponse(deleteStatus, allowedStatuses, possibleHttpErrors);
		return deleteBody;
	}

	/**
	 * @return headers response headers
	 */
	public Map<String, String> getResponseHeaders() {
		// Returns the headers the client holds from its most recent request.
		return _client.getResponseHeaders();
	}

	/**
	 * return http body response.
	 * @return String the response body.
	 */
	public String getResponseBody() {
		// Returns the same body the client holds after its latest request, which every execute
		// method also returns.
		return _client.getBody();
	}

	/**
	 * Throws an exception based on HTTP status code
	 * 
	 * @param status
	 *            - HTTP response status
	 * @throws ConnectorException
	 */
	private void throwHttpException(int status) throws ConnectorException {
		String info = null;
		String message = null;
		// Only these codes get a fixed reason text. 201 appears because it can fail validation
		// when an allowed-status list or an error-code list excludes it.
		if (status == 404)
			info = "Not Found";
		else if (status == 408)
			info = "Request Timeout";
		else if (status == 503)
			info = "Service Unavailable";
		else if (status == 403)
			info = "Forbidden";
		else if (status == 401)
			info = "Unauthorized";
		else if (status == 400)
			info = "Bad Request";
		else if (status == 201)
			info = "Created";

		String body = _client.getBody();
		// For a mapped code, the message is reason-only, for example "404 : Not Found", and the
		// body appears only in the debug log. For any other code, the body is put into the
		// message, for example "500 : " followed by the body.
		if (Util.isNotNullOrEmpty(info)) {
			message = WebServicesClient.itoa(status) + " : " + info;
			String messagelog = message;
			LOGGER.debug(() -> "Connection failed : " + messagelog + " : "+ body);
		} else {
			message = WebServicesClient.itoa(status) + " : " + body;
		}
		throw new ConnectorException(message);
	}

	/**
	 * Returns the decimal text of i, for example 404 becomes "404". It is used to build exception
	 * messages.
	 */
	public static String itoa(int i) {
		return new Integer(i).toString();
	}

	private void logRequestDebugInfo(String httpMethod, String url, Map headers, Object payload,
			List<String> allowedStatuses) {

		// An exception thrown within this call is caught and logged as an error, so a logging
		// failure does not stop the request from being sent.
		try {
			if (!isRuleLogDisabled) {

				LOGGER.debug(() -> this.getLoggableRequest(httpMethod, url, headers, payload, allowedStatuses));
			}

		} catch (Exception e) {
			LOGGER.error(() -> "Error occurred during logging request", e);
		}

	}

	/**
	 * Builds the one-line request trace. Outside development mode, the payload, URL and headers
	 * are each run through the WebServiceConnectorUtil masking helpers with the encrypted values
	 * and, for the body, operationType.
	 */
	private String getLoggableRequest(String httpMethod, String url, Map headers, Object payload,
			List<String> allowedStatuses) {

		// Copies the String values into a Collection<Object>, the element type the masking helpers
		// take.
		Collection<Object> encryptedAttrValuesObjectList = encryptedAttributeValues.stream().map(string -> string)
				.collect(Collectors.toList());
		// A null payload stays null, so body masking is skipped and the trace shows "null".
		String payloadToLog = Objects.toString(payload, null);
		String headerCopy = String.valueOf(headers);
		String urlCopy = url;

		if (!isDevelopmentMode) {

			if (payloadToLog != null) {
				payloadToLog = WebServiceConnectorUtil.getMaskedBody(payloadToLog, encryptedAttrValuesObjectList,
						operationType);
			}

			if (urlCopy != null) {
				urlCopy = WebServiceConnectorUtil.getMaskedUrl(urlCopy, encryptedAttrValuesObjectList);
			}

			if (headerCopy != null) {
				// Masking receives the original header map, not the String.valueOf copy, and its
				// result replaces that copy.
				headerCopy = WebServiceConnectorUtil.getMaskedHeaders(headers, encryptedAttrValuesObjectList);
			}
		}

		String loggableUrl = urlCopy;
		String loggablePayLoad = payloadToLog;
		return "Requested Method: " + httpMethod + " ,URL: " + loggableUrl + " ,Headers: " + headerCopy
				+ " ,Payload: " + loggablePayLoad + " ,Allowed Status codes: " + allowedStatuses;

	}

	/**
	 * Log response debug information only in developer mode.
	 */
	private void logResponseDebugInfo(int status, Object response) {
		// Responses are never masked, so they are written only when isDevelopmentMode is true.
		if(isDevelopmentMode) {
			LOGGER.debug(() -> "Response Received status:" + status + ", response:" + response);
		}
		
	}

	/**
	 * Returns the list of cookies of the client.
	 * 
	 * @return a cookie list.
	 */
	public List getCookies() {

		// Returns the cookies the underlying client currently holds, for example to carry a
		// session to another WebServicesClient through addCookies.
		return _client.getCookies();
	}

	/**
	 * Adds a list of cookies to the Client
	 */
	public void addCookies(List cookies) {

		// Hands the list to the underlying client so later requests can send those cookies.
		_client.addCookies(cookies);
	}
}
