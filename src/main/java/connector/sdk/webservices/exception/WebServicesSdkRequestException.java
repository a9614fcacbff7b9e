package connector.sdk.webservices.exception;

/**
 * Thrown when the HTTP request of an endpoint cannot be built.
 */
public class WebServicesSdkRequestException extends WebServicesSdkException {

	private static final long serialVersionUID = 1L;

	public WebServicesSdkRequestException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
