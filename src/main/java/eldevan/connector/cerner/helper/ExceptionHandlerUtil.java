/*
 * Turns a WebServicesSdkException into a connector exception and throws it, so
 * convertToConException never returns normally. It looks at the SDK exception's cause. An
 * HttpException with a positive error code goes to the status-code method. An HttpException with
 * no positive code but a nested cause goes to the network-failure method. Any other case is
 * wrapped in a plain ConnectorException. The appType text is used only to fill in the messages and
 * suggestions.
 */
package eldevan.connector.cerner.helper;

import connector.common.http.exception.HttpException;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.InvalidResponseException;
import eldevan.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.ParseException;

/**
 * ExceptionHandlerUtil is responsible to handle Exception for ConnectorException.
 */
public class ExceptionHandlerUtil {

	/**
	 * Searched for inside the HttpException's own message when the status is 200.
	 */
	private static final String AUTHENTICATION_ERROR = "Authentication Error";
	/**
	 * Markers around the server's error text. substringBetween returns null if either marker is
	 * missing, which causes a fallback to the generic exception.
	 */
	private static final String ERROR_MESSAGE_START = "<errorMessage>";
	private static final String ERROR_MESSAGE_END = "</errorMessage>";

	private ExceptionHandlerUtil() {
		super();
	}

	/**
	 * This method converts an exception thrown by the WebServices SDK into a connector exception. Depending on what sort of exception has been thrown, different translations may apply, and multiple types of connector exception may be thrown.
	 *
	 * @param wse
	 *            The cause WebServicesSDK exception
	 * @param appType
	 *            meaningful name identifying the application (ex: Cerner)
	 */
	public static void convertToConException(final WebServicesSdkException wse,
	        final String appType) {

		final Throwable cause = wse.getCause();
		if (cause instanceof HttpException) {
			final HttpException httpEx = (HttpException) cause;
			final int errorCode = httpEx.getErrorCode();
			// Uses the nested cause's message when there is one, otherwise the HttpException's own
			// message.
			String errorMsg = httpEx.getCause() == null ? httpEx.getMessage()
			        : httpEx.getCause().getMessage();

			final Throwable t = httpEx.getCause();
			// A positive code means an HTTP status came back. Without one, a nested cause points
			// to a transport failure.
			if (errorCode > 0) {
				convertToConExceptionFromErrorCode(wse, appType, httpEx, errorCode, errorMsg);
			} else if (t != null) {
				convertToConExceptionOccurredFromWiredCommunication(wse, appType, errorMsg, t);
			} else {
				throw new ConnectorException(errorMsg, null, wse);
			}
		} else {
			// Causes that are not HTTP exceptions are wrapped without a message of their own.
			throw new ConnectorException(wse);
		}
	}

	private static void convertToConExceptionFromErrorCode(final WebServicesSdkException wse,
	        final String appType,
	        final HttpException httpEx, final int errorCode, final String errorMsg) {

		switch (errorCode) {
			// A 200 response can still carry an error. The authentication check runs first.
			// Otherwise, an errorMsg of "<r><errorMessage>Bad id</errorMessage></r>" yields an
			// InvalidRequestException with "Bad id".
			case 200:
				if (httpEx.getMessage().contains(AUTHENTICATION_ERROR)) {
					final InvalidConfigurationException ex = new InvalidConfigurationException(wse);
					ex.setDetailedError("Authentication Failed. ");
					ex.setPossibleSuggestion("Target ID is incorrect. Enter the correct Target ID ");
					throw ex;
				}
				// Extract the error message from the response
				final String extractedMessage = StringUtils.substringBetween(errorMsg,
				        ERROR_MESSAGE_START, ERROR_MESSAGE_END);

				if (extractedMessage != null) {
					throw new InvalidRequestException(extractedMessage, null, wse);
				}
				throw new ConnectorException(errorMsg, null, wse);
			// A 404 is reported as a configuration problem that points at the URL.
			case 404:
				final InvalidConfigurationException ex = new InvalidConfigurationException(wse);
				ex.setDetailedError("Authentication Failed. ");
				ex.setPossibleSuggestion("URL is incorrect. Enter the correct URL ");
				throw ex;
			default:
				throw new ConnectorException(errorMsg, null, wse);
		}
	}

	private static void convertToConExceptionOccurredFromWiredCommunication(
	        final WebServicesSdkException wse, final String appType, final String errorMsg,
	        final Throwable t) {

		// The order of these checks matters. NoRouteToHostException and ConnectException are
		// subclasses of SocketException, and all of these are IOExceptions. Testing
		// SocketException first would report a refused connection as a timeout.
		if (t instanceof UnknownHostException) {
			final InvalidConfigurationException ex = new InvalidConfigurationException(wse);
			ex.setDetailedError("Unknown host. " + errorMsg);
			ex.setPossibleSuggestion("a) Furnish the correct " + appType
			        + " platform URL in " + "the application configuration. "
			        + "b) Make sure " + appType + " platform is reachable.");
			throw ex;
		} else if (t instanceof NoRouteToHostException) {
			final InvalidConfigurationException ex = new InvalidConfigurationException(wse);
			ex.setDetailedError("No route to host. " + errorMsg);
			ex.setPossibleSuggestion("a) Make sure " + appType
			        + " platform is up and running. "
			        + "b) Make sure there is a smooth connectivity between " + "Identity Server and "
			        + appType + " platform.");
			throw ex;
		} else if (t instanceof ConnectException) {
			final ConnectionFailedException ex = new ConnectionFailedException(wse);
			ex.setDetailedError("Failed to connect to the " + appType + " platform. " + errorMsg);
			ex.setPossibleSuggestion("Ensure that the host is accessible");
			throw ex;
		} else if (t instanceof SocketException || t instanceof SocketTimeoutException) {
			final TimeoutException ex = new TimeoutException(wse);
			ex.setDetailedError("Timeout occurred. " + errorMsg);
			ex.setPossibleSuggestion("a) Make sure " + appType
			        + " platform is up and running. "
			        + "b) Make sure there is a smooth connectivity between " + "Identity Server and "
			        + appType + " platform.");
			throw ex;
		} else if (t instanceof IOException) {
			final ConnectionFailedException ex = new ConnectionFailedException(wse);
			ex.setDetailedError("Request execution failed. " + errorMsg);
			ex.setPossibleSuggestion("a) Make sure " + appType + " platform is up and running. "
			        + "b) Make sure there is a smooth connectivity between "
			        + "Identity Server and " + appType + " platform.");
			throw ex;
		} else if (t instanceof ParseException) {
			throw new InvalidResponseException("Response transformation failed. " + errorMsg,
			        null,
			        wse);
		} else {
			throw new ConnectorException(errorMsg, null, wse);
		}
	}
}
