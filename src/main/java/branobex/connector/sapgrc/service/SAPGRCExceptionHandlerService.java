package branobex.connector.sapgrc.service;

import connector.common.Util;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;

import org.apache.commons.lang.exception.ExceptionUtils;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidRequestException;
import branobex.connector.TimeoutException;

public class SAPGRCExceptionHandlerService implements ISAPGRCExceptionHandlerService {

	private static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCExceptionHandlerService.class);
	private static final String ERR_MSG_ERROR_CODE_401 = "401";
	private static final String ERR_MSG_AUTHORIZATION_MISSING = "Authorization missing for service";
	private static final String ERR_MSG_RFC_GET_EXCEPTION = "No RFC authorization for function module RFCPING.";
	private static final String ERR_MSG_ERROR_CODE_500 = "500";
	private static final String ERR_MSG_ERROR_CODE_404 = "404";

	/**
	 * This method will identify the actual exception and will throw error
	 * accordingly.
	 * 
	 * @param ex                Actual Exception
	 * @param nativeIdentity    Native identity of the user involved in the actual
	 *                          operation
	 * @param opType            Operation types like- TESTCONNECTION, ITERATE, GETOBJECT.
	 * @throws ConnectorException Connector throw this exception
	 */
	@Override
	public void handleException(final Exception ex, final String nativeIdentity, final ExceptionOperationTypes opType)
			throws ConnectorException {

		// An exception that already carries a detailed error has been mapped before, so it is
		// rethrown as is rather than wrapped a second time.
		if ((ex instanceof ConnectorException) && ((ConnectorException) ex).getDetailedError() != null) {
			throw (ConnectorException) ex;
		}

		// opType must not be null, since it is dereferenced here and switched on below.
		final String opTypeStr = opType.toString();

		// Every case matched inside throws, so code after this call runs only for exceptions it
		// does not recognise. Order matters: the first match wins.
		preOperationCheck(ex, opTypeStr);

		switch (opType) {
		case TESTCONNECTION:
			defaultException(ex);
			break;

		default:
			buildAndThrowException(ex, ConnectorException.class, ex.getMessage(), opTypeStr, null, nativeIdentity);
			break;
		}
	}

	/**
	 * Checks for for specific errors before processing operation
	 * 
	 * @param rootException      rootException thrown
	 * @param exOperationType    Name of function where exception occurred
	 * @throws ConnectorException Connector throw this exception
	 */
	private void preOperationCheck(final Exception rootException, final String exOperationType)
			throws ConnectorException {
		final String exceptionMessage = rootException.getMessage();
		// The HTTP status of a wrapped HttpException is checked before any message text. Any
		// status other than 401, 404 or 500 still ends in a permission suggestion.
		if (rootException.getCause() instanceof HttpException) {
			final HttpException httpException = (HttpException) rootException.getCause();
			final int errorCode = (httpException).getErrorCode();
			switch (errorCode) {
			case 401:
				buildAndThrowException(rootException, InvalidConfigurationException.class, rootException.getMessage(),
						exOperationType, "con_test_conf_invalid_credentials", null);
				break;
			case 500:
			case 404: {
				buildAndThrowException(rootException, InvalidConfigurationException.class, exceptionMessage,
						exOperationType, "sapgrc_bad_request_error", null);
				break;
			}
			default:
				// An empty message is passed as null, so no detailed error is set and only the
				// suggestion remains.
				buildAndThrowException(rootException, InvalidConfigurationException.class,
						Util.isNotNullOrEmpty(exceptionMessage) ? exceptionMessage : null, exOperationType,
						"sapgrc_permission_error", null);
				break;
			}
		}
		// Connection failed exception
		else if (rootException.getCause() instanceof ConnectionFailedException) {
			buildAndThrowException(rootException, ConnectorException.class, exceptionMessage, exOperationType,
					"sapgrc_permission_error", null);
		} else if (exceptionMessage == null) {
			buildAndThrowException(rootException, ConnectorException.class, null, exOperationType, null, null);
		} else if (exceptionMessage.contains(ERR_MSG_AUTHORIZATION_MISSING)) {
			// Message runs up to the first ';' after the phrase, or to the end
			final int start = exceptionMessage.indexOf(ERR_MSG_AUTHORIZATION_MISSING);
			// The search starts at the phrase. For example, "E1 Authorization missing for service
			// X; code 9" gives "Authorization missing for service X", and with no ';' it runs to
			// the end.
			final int end = exceptionMessage.indexOf(';', start);
			final String exceptionMsg = exceptionMessage.substring(start,
					end >= 0 ? end : exceptionMessage.length());
			buildAndThrowException(rootException, InsufficientPermissionException.class, exceptionMsg, exOperationType,
					"sapgrc_permission_error", null);
		} else if ((exceptionMessage.contains(ERR_MSG_RFC_GET_EXCEPTION))
				|| (exceptionMessage.contains("NOT_AUTHORIZED"))) {
			buildAndThrowException(rootException, InsufficientPermissionException.class, exceptionMessage,
					exOperationType, "sapgrc_permission_error", null);
		} else if (exceptionMessage.contains("Operation timed out") || exceptionMessage.contains("ICMETIMEOUT")) {
			buildAndThrowException(rootException, TimeoutException.class, rootException.getMessage(), exOperationType,
					null, null);
		} else if (exceptionMessage.contains("Invalid request initiation system")) {
			buildAndThrowException(rootException, InvalidRequestException.class, rootException.getMessage(),
					exOperationType, "con_prov_invalid_system", null);
		} else if (exceptionMessage.contains("exception was raised")) {
			buildAndThrowException(rootException, InsufficientPermissionException.class, rootException.getMessage(),
					exOperationType, "sapgrc_permission_error", null);
		} else if (exceptionMessage.contains("Deprecated version")) {
			buildAndThrowException(rootException, InvalidConfigurationException.class, exceptionMessage,
					exOperationType, "sap_deprecated_jar_suggestion", null);
		} else if (exceptionMessage.contains("Invalid request type")) {
			buildAndThrowException(rootException, ConnectorException.class, exceptionMessage, exOperationType,
					"sapgrc_permission_error", null);
		} else if (exceptionMessage.contains("Errors in Entity")) {
			buildAndThrowException(rootException, ConnectorException.class, rootException.getMessage(), exOperationType,
					"sapgrc_default_error", null);
		}

	}

	/**
	 * This method will identify the actual root cause of exception in un-identified
	 * situations.
	 * 
	 * @param rootException      rootException thrown .
	 * @throws ConnectorException
	 */
	private void defaultException(final Exception rootException) throws ConnectorException {
		String errorMsg = null;

		// This prefers the deepest cause, in toString form with class name and message. It falls
		// back to the top message only when there is no cause.
		if (ExceptionUtils.getRootCause(rootException) != null) {
			errorMsg = ExceptionUtils.getRootCause(rootException).toString();
		} else {
			errorMsg = rootException.getMessage();
		}

		// With no operation type, the detailed error gets only the root message, and the log line
		// reads "Error occurred in null: ".
		buildAndThrowException(rootException, ConnectorException.class, errorMsg, null, null, null);
	}

	/**
	 * Common builder method to create,configure and throw new ConnectorException
	 * 
	 * @param rootException        The root exception object from which event
	 *                             originated
	 * @param identifiedExClassType Class type of ConnectorException that needs to
	 *                             thrown
	 * @param errorMessageKey      Error message to set into ConnectorException
	 * @param exOperationType      Type of operation eg. ITERATE, MODIFY, TESTCONNECTION
	 *                             etc.
	 * @param suggestionMessageKey Suggestion message to set into ConnectorException
	 * @param nativeIdentity       Native identity of account in which event
	 *                             originated
	 * @throws ConnectorException
	 */
	private <T extends ConnectorException> void buildAndThrowException(final Exception rootException,
			final Class<T> identifiedExClassType, final String errorMessageKey, final String exOperationType,
			final String suggestionMessageKey, final String nativeIdentity) throws T, ConnectorException {
		T connectorEx;

		try {
			// The class needs an accessible no-argument constructor. Otherwise a plain
			// ConnectorException is thrown instead.
			connectorEx = identifiedExClassType.newInstance();
			connectorEx.initCause(rootException);
			// Setting detailed error message
			if (errorMessageKey != null) {
				if (exOperationType != null) {
					// The argument order is operation type, then root message. Message keys that
					// use both depend on this order.
					connectorEx.setDetailedError(errorMessageKey, new Object[] { exOperationType, rootException.getMessage()});
				} else {
					connectorEx.setDetailedError(errorMessageKey, new Object[] { rootException.getMessage() });
				}
			}

			// Setting suggestion
			if (suggestionMessageKey != null) {
				connectorEx.setPossibleSuggestion(suggestionMessageKey, new Object[0]);
			}

		} catch (InstantiationException | IllegalAccessException objCreateEx) {
			throw new ConnectorException(
					new StringBuilder("Failed to instantiate exception object.").append(objCreateEx.getMessage()).toString(), null, objCreateEx);
		}

		// Only the fallback in handleException passes a native identity, so only that path logs
		// it.
		if (nativeIdentity != null) {
			log.error(() -> new StringBuilder("Error occurred in ").append(exOperationType).append(" operation. Native identity: ").append(nativeIdentity).append(": ").toString(),
					connectorEx);
		} else {
			log.error(() -> new StringBuilder("Error occurred in ").append(exOperationType).append(": ").toString(),
					connectorEx);
		}

		// This method always ends by throwing, so callers never continue past a call to it.
		throw connectorEx;
	}

}
