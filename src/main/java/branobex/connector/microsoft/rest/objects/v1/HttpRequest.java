package branobex.connector.microsoft.rest.objects.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One REST call for HttpRequestExecutor: method, URL, headers and parameters, with the codes that
 * count as success and the codes and error texts that make the call worth retrying.
 *
 * @param <T> the parameters: a Map of form fields when encoding is needed, else a String body or
 *            an object sent as JSON
 */
public class HttpRequest<T> {

	/** GET, POST, PUT, PATCH or DELETE */
	private String type;
	private String url;
	private Map<String, String> requestProperties;
	private T params;
	private boolean encodingNeeded;
	/** Empty means any code below 299 succeeds. */
	private List<Integer> successCodes = new ArrayList<Integer>();
	private int maxRetryCount;
	private List<Integer> retryCodes = new ArrayList<Integer>();
	private List<String> retryErrorMessage = new ArrayList<String>();

	public HttpRequest() {
	}

	public HttpRequest(String type, String url) {
		this.type = type;
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * @return the request headers, may be null
	 */
	public Map<String, String> getRequestProperties() {
		return requestProperties;
	}

	public T getParams() {
		return params;
	}

	/**
	 * @return true when the parameters go as x-www-form-urlencoded
	 */
	public boolean isEncodingNeeded() {
		return encodingNeeded;
	}

	public List<Integer> getSuccessCodes() {
		return successCodes;
	}

	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	public List<Integer> getRetryCodes() {
		return retryCodes;
	}

	/**
	 * @return texts that, found in a failure's message, make the call worth retrying
	 */
	public List<String> getRetryErrorMessage() {
		return retryErrorMessage;
	}
}
