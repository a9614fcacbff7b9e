/*
 * Unchecked exception that the SDK's paging and endpoint code throws, so callers need not declare
 * it.
 */
package connector.sdk.webservices.exception;

public class WebServicesSdkException extends RuntimeException {
	
	private static final long serialVersionUID = -5154591698036359518L;
	
	public WebServicesSdkException() {
	}

	public WebServicesSdkException(String message) {
		super(message);
	}

	public WebServicesSdkException(Throwable throwable) {
		// Falls back to the cause's class text, e.g. "class java.io.IOException", when its message
		// is null.
		this(throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().toString(), throwable);
	}
	
	public WebServicesSdkException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
