/*
 * Holds the status, body and headers of one HTTP response as HttpClientAware.execute returns them;
 * the constructor sets all three fields once.
 */
package connector.common.http.client;

import java.util.Map;

/**
 * Status, body and headers of one HTTP response.
 */
public class HttpResponseWrapper {

	private final int status;
	private final String response;
	private final Map<String, String> headers;

	public HttpResponseWrapper(int status, String response, Map<String, String> headers) {
		this.status = status;
		this.response = response;
		this.headers = headers;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * @return the response body, may be null
	 */
	public String getResponse() {
		return response;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public String toString() {
		// Prints only the header names, never the body or header values, and prints null when the
		// header map is null.
		return new StringBuilder("HttpResponseWrapper [status=").append(status)
				.append(", headers=").append(headers == null ? null : headers.keySet())
				.append("]").toString();
	}
}
