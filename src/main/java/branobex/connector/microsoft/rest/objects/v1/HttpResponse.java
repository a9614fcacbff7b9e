package branobex.connector.microsoft.rest.objects.v1;

import java.util.Map;

/**
 * What HttpRequestExecutor made of one response: the status, the body mapped to the caller's
 * class when the call succeeded, else the error body as a map, and the headers.
 *
 * @param <T> the class the body is mapped to
 */
public class HttpResponse<T> {

	private int responseCode;
	private boolean successful;
	private T response;
	private Map<?, ?> error;
	private Map<String, String> headers;

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public void setResponse(T response) {
		this.response = response;
	}

	public void setError(Map<?, ?> error) {
		this.error = error;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
}
