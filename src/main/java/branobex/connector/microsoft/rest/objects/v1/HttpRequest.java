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

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the request headers, may be null
	 */
	public Map<String, String> getRequestProperties() {
		return requestProperties;
	}

	public void setRequestProperties(Map<String, String> requestProperties) {
		this.requestProperties = requestProperties;
	}

	public T getParams() {
		return params;
	}

	public void setParams(T params) {
		this.params = params;
	}

	/**
	 * @return true when the parameters go as x-www-form-urlencoded
	 */
	public boolean isEncodingNeeded() {
		return encodingNeeded;
	}

	public void setEncodingNeeded(boolean encodingNeeded) {
		this.encodingNeeded = encodingNeeded;
	}

	public List<Integer> getSuccessCodes() {
		return successCodes;
	}

	public void setSuccessCodes(List<Integer> successCodes) {
		this.successCodes = successCodes;
	}

	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	public void setMaxRetryCount(int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}

	public List<Integer> getRetryCodes() {
		return retryCodes;
	}

	public void setRetryCodes(List<Integer> retryCodes) {
		this.retryCodes = retryCodes;
	}

	/**
	 * @return texts that, found in a failure's message, make the call worth retrying
	 */
	public List<String> getRetryErrorMessage() {
		return retryErrorMessage;
	}

	public void setRetryErrorMessage(List<String> retryErrorMessage) {
		this.retryErrorMessage = retryErrorMessage;
	}
}
