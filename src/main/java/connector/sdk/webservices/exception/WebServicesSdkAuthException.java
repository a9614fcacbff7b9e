package connector.sdk.webservices.exception;

/**
 * Thrown when an authentication provider cannot authenticate to the endpoint.
 */
public class WebServicesSdkAuthException extends WebServicesSdkException {

	private static final long serialVersionUID = 1L;

	public WebServicesSdkAuthException(String message) {
		super(message);
	}

	public WebServicesSdkAuthException(Throwable throwable) {
		super(throwable);
	}

	public WebServicesSdkAuthException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
