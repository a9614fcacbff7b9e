package eldevan.connector.atlassian;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.resource.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.Schema;

/**
 * This is a common utility usd by all the atlassian services.
 */
public class AtlassianUtil {
	private ExecutionMediator executionMediator;
	private static final ConnectorLogger logger = ConnectorLogger.getLogger(AtlassianUtil.class);

	public AtlassianUtil() {
		Map<String, Object> appAttributes = new HashMap<String, Object>();
		// With no attributes given, the mediator gets an empty map.
		executionMediator = new ExecutionMediator(appAttributes);
	}

	/**
	 * Configures parameters for ExecutionMediator.
	 * 
	 * @param appAttributes
	 */
	public AtlassianUtil(Map<String, Object> appAttributes) {
		executionMediator = new ExecutionMediator(appAttributes);
	}

	/**
	 * Returns SSL options map.
	 * 
	 * @param allowAllHosts
	 * @param trustAllCerts
	 * @param connectionTimeout timeout in minutes
	 * @return the SSL and timeout options
	 */
	public static Map<String, Object> getSSLOptions(String allowAllHosts, String trustAllCerts,
			int connectionTimeout) {
		Map<String, Object> sslOptions = new HashMap<>();
		if (Util.isNotNullOrEmpty(allowAllHosts)) {
			String strAllowAllHosts = allowAllHosts.trim();
			sslOptions.put("allowAllHosts", strAllowAllHosts);

			logger.debug(
					() -> "SSL option allowAllHosts : " + strAllowAllHosts);
		}
		if (Util.isNotNullOrEmpty(trustAllCerts)) {
			String strTrustAllCerts = trustAllCerts.trim();
			sslOptions.put("trustAllCerts", strTrustAllCerts);
			logger.debug(
					() -> "SSL option trustAllCerts : " + strTrustAllCerts);
		}
		if (connectionTimeout > 0) {
			// Converts minutes to milliseconds, e.g. 2 gives 120000. The same value is used for
			// both the connection and socket timeouts. A zero or negative value leaves both keys
			// out.
			int timeoutInMs = (connectionTimeout > 0) ? connectionTimeout * 60 * 1000 : 60000;
			logger.debug(
					() -> "Timeout for operation : " + timeoutInMs);
			sslOptions.put("http.connection.timeout", timeoutInMs);
			sslOptions.put("http.socket.timeout", timeoutInMs);
		}

		return sslOptions;
	}

	/**
	 * Executes the given endpoint and returns the resulting resources.
	 * 
	 * @param endPoint
	 * @return responseList
	 */
	public List<Resource> executeEndpoint(EndpointConfig endPoint) {
		List<Resource> roList = null;
		try {
			roList = executionMediator.processEndpoint(endPoint, null, null);

		} catch (Exception e) {
			// If the handler returns instead of throwing, null is returned.
			AtlassianExceptionHandler.exceptionBucketing(e);
		}
		return roList;
	}

	/**
	 * This method helps in closing all the objects of the ExecutionMediator.
	 */
	public void close() {
		if (executionMediator != null) {
			executionMediator.close();
		}
	}

	/**
	 * For accounts, sets the disabled flag to true if the account is not
	 * active, and removes the active attribute if the schema does not define
	 * it.
	 * 
	 * @param ro
	 * @param objectType
	 * @param schema
	 * @return the updated resource object
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> updateRo(Map<String, Object> ro, String objectType, Schema schema) {
		// Objects of other types are only logged and returned unchanged.
		if (objectType.equals("account")) {
			// A missing or false "active" flag marks the account disabled. This check must run
			// before "active" may be removed below.
			if (!ro.containsKey("active") || (!Util.otob(ro.get("active")))) {
				ro.put("*disabled*", true);
			}
			if (!schema.getAttributeNames().contains("active")) {
				ro.remove("active");
			}
		}
		logger.debug(
				() -> "Resource Object : " + ro);
		return ro;
	}

	/**
	 * This method helps in replacing special characters used as a operator in
	 * Atlassian API.
	 * 
	 * @param url
	 * @return url
	 */
	public static String encodeSpecialCharacters(String url) {
		// "%" must be replaced first, otherwise the escapes added below would be encoded again.
		// For example, " " would become "%20" and then "%2520".
		url = Util.replaceCharacter("%", "%25", url);
		url = Util.replaceCharacter("+", "%2B", url);
		url = Util.replaceCharacter("&", "%26", url);
		url = Util.replaceCharacter(" ", "%20", url);
		url = Util.replaceCharacter("#", "%23", url);

		return url;
	}
}
