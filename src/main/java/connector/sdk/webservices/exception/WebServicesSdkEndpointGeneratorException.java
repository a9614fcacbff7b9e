package connector.sdk.webservices.exception;

/**
 * Thrown when endpoint configs cannot be generated from their description.
 */
public class WebServicesSdkEndpointGeneratorException extends WebServicesSdkException {

	private static final long serialVersionUID = 1L;

	public WebServicesSdkEndpointGeneratorException(String message) {
		super(message);
	}

	public WebServicesSdkEndpointGeneratorException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
