package connector.common.http.exception;

import java.util.Map;

/**
 * Raised by the HTTP clients when a request cannot be sent, or when its response is not one the
 * request allows. The message holds the response body when there is one; the error code is the
 * HTTP status, or 0 when no response was received.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	/** URL of the failed request, may be null */
	private String url;
	/** HTTP status of the response, 0 if none was received */
	private int errorCode;
	/** headers of the response, may be null */
	private Map<String, String> responseHeaders;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}

	public HttpException(String url, Throwable cause) {
		super(cause);
		this.url = url;
	}

	public HttpException(String url, int errorCode, String message, Throwable cause) {
		this(url, errorCode, message, cause, null);
	}

	public HttpException(String url, int errorCode, String message, Throwable cause,
			Map<String, String> responseHeaders) {
		super(message, cause);
		this.url = url;
		this.errorCode = errorCode;
		this.responseHeaders = responseHeaders;
	}

	public String getUrl() {
		return url;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}
}
