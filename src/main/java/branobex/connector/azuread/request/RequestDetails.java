package branobex.connector.azuread.request;

import java.util.Map;

/**
 * One endpoint of the catalogue in EndpointProvider, for one API and operation: the base URL, the
 * endpoint path with its <placeholders>, the names of those placeholders, the relation to expand
 * and the mapping of a request body. The connector fills the placeholders and stores the whole
 * URL back as the endpoint.
 */
public class RequestDetails {

	private String baseUrl;
	private String apiVersion;
	private String endpoint;
	/** comma-separated placeholder names, null when the endpoint has none */
	private String variables;
	private Map<String, Object> requestMapping;
	private String expandAPI;

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getVariables() {
		return variables;
	}

	public void setVariables(String variables) {
		this.variables = variables;
	}

	/**
	 * @return keyMappings, defaultValues, mandatoryAttributes and complexAttributes of a create
	 *         request body, null for other operations
	 */
	public Map<String, Object> getRequestMapping() {
		return requestMapping;
	}

	public void setRequestMapping(Map<String, Object> requestMapping) {
		this.requestMapping = requestMapping;
	}

	public String getExpandAPI() {
		return expandAPI;
	}

	public void setExpandAPI(String expandAPI) {
		this.expandAPI = expandAPI;
	}
}
