package eldevan.connector.gsuite.http;

import java.util.Map;

/**
 * The answer to a GSuiteHttpRequest: status code and message, the body read as T when the call
 * succeeded, else the error body as a map (its "error" entry is a map with "message" for the
 * Google APIs, a string for the token endpoint).
 */
public class GSuiteHttpResponse<T> {

	private final int responseCode;
	private final String responseMessage;
	private final T response;
	private final Map<String, Object> error;

	public GSuiteHttpResponse(int responseCode, String responseMessage, T response, Map<String, Object> error) {
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.response = response;
		this.error = error;
	}

	/** A 2xx status. */
	public boolean isSuccess() {
		return responseCode >= 200 && responseCode < 300;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public T getResponse() {
		return response;
	}

	public Map<String, Object> getError() {
		return error;
	}
}
