package connector.sdk.webservices.exception;

/**
 * Thrown when the response of an endpoint cannot be parsed into resources.
 */
public class WebServicesSdkResponseException extends WebServicesSdkException {

	private static final long serialVersionUID = 1L;

	public WebServicesSdkResponseException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
