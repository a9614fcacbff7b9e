package connector.common.http.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One HTTP request, independent of the client library: method, URL, headers, payload, and the
 * rules that decide whether its response counts as a success.
 */
public class HttpRequestWrapper {

	/** HTTP methods a request can use */
	public enum Type {
		GET, POST, PUT, DELETE, PATCH
	}

	/** Allowed success codes when the request names none: any 2xx status */
	private static final String[] DEFAULT_SUCCESS_CODES = { "2**" };

	private Type type;
	private String url;
	private Map<String, String> headers;
	/** a String body, or a Map sent as x-www-form-urlencoded */
	private Object payload;
	/** status codes that count as success; "*" matches any digit from its place on, as in "2**" */
	private List<String> allowedSuccessCodes;
	private Set<Integer> possibleHttpErrorCodes;
	private Set<String> possibleHttpErrorMessages;

	public HttpRequestWrapper(Type type, String url, Map<String, String> headers, Object payload,
			String[] allowedSuccessCodes) {
		this(type, url, headers, payload, allowedSuccessCodes, null, null);
	}

	public HttpRequestWrapper(Type type, String url, Map<String, String> headers, Object payload,
			String[] allowedSuccessCodes, Set<Integer> possibleHttpErrorCodes,
			Set<String> possibleHttpErrorMessages) {
		this.type = type;
		this.url = url;
		this.headers = headers != null ? headers : new HashMap<>();
		this.payload = payload;
		this.allowedSuccessCodes = Arrays.asList(allowedSuccessCodes == null || allowedSuccessCodes.length == 0
				? DEFAULT_SUCCESS_CODES : allowedSuccessCodes);
		this.possibleHttpErrorCodes = possibleHttpErrorCodes;
		this.possibleHttpErrorMessages = possibleHttpErrorMessages;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the request headers; the map may be changed in place
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public List<String> getAllowedSuccessCodes() {
		return allowedSuccessCodes;
	}

	/**
	 * @return status codes that fail the request even when allowed as success, may be null
	 */
	public Set<Integer> getPossibleHttpErrorCodes() {
		return possibleHttpErrorCodes;
	}

	/**
	 * @return texts that fail the request when found in the response body, may be null
	 */
	public Set<String> getPossibleHttpErrorMessages() {
		return possibleHttpErrorMessages;
	}

	@Override
	public String toString() {
		return new StringBuilder("HttpRequestWrapper [type=").append(type)
				.append(", url=").append(url)
				.append(", headers=").append(headers.keySet())
				.append(", allowedSuccessCodes=").append(allowedSuccessCodes)
				.append("]").toString();
	}
}
