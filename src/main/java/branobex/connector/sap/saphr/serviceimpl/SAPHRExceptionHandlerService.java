/*
 * Turns an exception raised during a connector operation into a typed ConnectorException and
 * always throws it, never returning normally. handleException picks a path by operation type.
 * Test-connection, iterate and get-object failures go to preOperationExceptionCheck, which
 * classifies the failure by substrings of its message and, failing that, by a ConnectorException's
 * error code. Every other type gets a generic default error. All paths end in
 * buildAndThrowException, which creates the chosen exception class by reflection, attaches the
 * cause, detail key and suggestion key, logs it at error level and throws it.
 */
package branobex.connector.sap.saphr.serviceimpl;

import connector.common.logging.ConnectorTracingAspect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidResponseException;
import branobex.connector.TimeoutException;
import branobex.connector.sap.saphr.service.ISAPHRExceptionHandlerService;

/**
 * This class will handle various mandated exceptions from SAPHR Connectors.
 */
public class SAPHRExceptionHandlerService implements
        ISAPHRExceptionHandlerService {

    /**
     * Log instance.
     */
    private static Log log = LogFactory.getLog(SAPHRExceptionHandlerService.class);
    
	/**
     * {@inheritDoc}
     */
    public void handleException(Exception ex, String nativeIdentity,
            ExceptionOperationTypes opType) throws ConnectorException {

        // A switch on a null enum throws NullPointerException, so a missing type is mapped to
        // UNKNOWN and takes the default branch instead.
        if (null == opType) {
            opType = ExceptionOperationTypes.UNKNOWN;
        }

        switch (opType) {

        // TESTCONNECTION falls through the empty ITERATE block into GETOBJECT, so all three share
        // the same classification.
        case TESTCONNECTION:
            // Fall through
        case ITERATE: {
            // Fall through
        }
        case GETOBJECT:
            preOperationExceptionCheck(ex, opType);
            break;

        // Every other type, including UNKNOWN, gets the generic key. This is the only path that
        // passes nativeIdentity on to the log message.
        default:
            buildAndThrowException(ex, ConnectorException.class,
                    "saphr_exception_default_error", opType.toString(),
                    null, nativeIdentity);
            break;
        }
    }

    /**
     * Method to check pre operation exceptions.
     *
     * @param ex
     *            Root Exception.
     * @param opType
     *            operation type identified.
     * @throws ConnectorException
     */
    private void preOperationExceptionCheck(Exception ex, ExceptionOperationTypes opType)
            throws ConnectorException {
        String opTypeStr = opType.toString();

        // A null message becomes empty so the contains checks cannot fail. Such an exception then
        // skips every message rule and is judged only by its type.
        String exceptionMessage = ((ex.getMessage() != null) ? ex
                .getMessage() : "");

        // Message rules are tried in order, and the first match wins. They also run before the
        // ConnectorException error-code checks, so a ConnectorException whose message contains
        // "Connection timed out" becomes a TimeoutException whatever its code.
        if (exceptionMessage.contains("cannot be used for 'remote' calls")) {
            buildAndThrowException(ex,
                    InvalidConfigurationException.class, ex.getMessage(),
                    opTypeStr,
                    "aggregate_saphr_bapi_not_remotely_enables",
                    null);

        } else if (exceptionMessage
                .contains("No RFC authorization for function module")
                || exceptionMessage
                        .contains("103")
                || exceptionMessage
                        .contains("104")) {
            // The digit checks are plain substring matches anywhere in the message, not exact
            // codes.
            buildAndThrowException(ex,
                    InsufficientPermissionException.class, ex.getMessage(),
                    opTypeStr, "aggregate_saphr_insufficient_permission_suggestion",
                    null);

        } else if (exceptionMessage
                .contains("JCO_ERROR_FIELD_NOT_FOUND")) {
            // This rule yields a configuration exception but reuses the insufficient-permission
            // suggestion key.
            buildAndThrowException(ex,
                    InvalidConfigurationException.class, ex.getMessage(),
                    opTypeStr, "aggregate_saphr_insufficient_permission_suggestion",
                    null);

        } else if (exceptionMessage
                .contains("Invalid Client Number was found in application configuration")) {
            buildAndThrowException(ex,
                    InvalidConfigurationException.class, ex.getMessage(),
                    opTypeStr, "test_connection_saphr_invalid_clientID_suggestion",
                    null);

        } else if (exceptionMessage.contains("Timeout waiting for response to message")
                || exceptionMessage
                        .contains("Connection timed out")) {
            // Example: the message "Connection timed out: connect" produces a TimeoutException
            // with the detail set from that message, the operation name and the message again,
            // plus the suggestion key "test_connection_saphr_timeout_error_suggestion".
            buildAndThrowException(ex, TimeoutException.class,
                    ex.getMessage(), opTypeStr,
                    "test_connection_saphr_timeout_error_suggestion",
                    null);

        } else if (exceptionMessage
                .contains("Destination Listener not initialized")
                || exceptionMessage
                        .contains("Could not initialize class")) {
            buildAndThrowException(ex,
                    InvalidConfigurationException.class, ex.getMessage(),
                    opTypeStr,
                    "test_connection_saphr_jar_files_abscent_in_classpath_suggestion",
                    null);

        } else if (exceptionMessage.contains("Deprecated version")) {
            buildAndThrowException(ex,
                    InvalidConfigurationException.class, ex.getMessage(),
                    opTypeStr, "sap_deprecated_jar_suggestion",
                    null);
        }
        else if (ex instanceof ConnectorException) {
	        	// A ConnectorException that matched no message rule is re-wrapped into a more
	        	// specific class according to its error code. The rewrap reuses its own detailed
	        	// error and suggestion text as the new keys.
	        	ConnectorException connEx = (ConnectorException) ex ;

	        	if ( connEx.getErrorCode() != null && connEx.getErrorCode().equals("SP102625")) {
	        		buildAndThrowException(connEx, InvalidConfigurationException.class, connEx.getDetailedError().toString(), opTypeStr, connEx.getPossibleSuggestion().toString(), null);
	        	}
	        	else if ( connEx.getErrorCode() != null && connEx.getErrorCode().equals("SP102626")) {
	        		buildAndThrowException(connEx, InvalidResponseException.class, connEx.getDetailedError().toString(), opTypeStr, connEx.getPossibleSuggestion().toString(), null);
	        	}
	        	else if ( connEx.getErrorCode() != null && connEx.getErrorCode().equals("SP102627")) {
	        		buildAndThrowException(connEx, InvalidConfigurationException.class, connEx.getDetailedError().toString(), opTypeStr, connEx.getPossibleSuggestion().toString(), null);
	        	}
	        	else if ( connEx.getErrorCode() != null && connEx.getErrorCode().equals("SP102628")) {
	        		buildAndThrowException(connEx, InvalidResponseException.class, connEx.getDetailedError().toString(), opTypeStr, connEx.getPossibleSuggestion().toString(), null);
	        	}
	        	else if ( connEx.getErrorCode() != null && connEx.getErrorCode().equals("SP102629")) {
	        		buildAndThrowException(connEx, InvalidConfigurationException.class, connEx.getDetailedError().toString(), opTypeStr, connEx.getPossibleSuggestion().toString(), null);
	        	}
	        	else {
	        		// Unlisted or null error codes get the same generic treatment as any other
	        		// exception.
	        		buildAndThrowException(ex, ConnectorException.class, "saphr_exception_default_error", opTypeStr, null, null);
	        	}
	        }
        else {
            // Handle any other exception
            buildAndThrowException(ex, ConnectorException.class,
                    "saphr_exception_default_error", opTypeStr, null,
                    null);
        }

    }

    /**
     * Common method to build, log and throw a connector exception of the
     * identified type.
     *
     */
    private <T extends ConnectorException> void buildAndThrowException(
            Exception rootException, Class<T> identifiedExClassType,
            String errorMessageKey, String exOperationType,
            String suggestionMessageKey, String nativeIdentity) throws T,
            ConnectorException {

        // Throw the exception to IdentityIQ with detailed messages.
        ConnectorException connException;
        // Only creating and filling the exception is guarded here. A reflection failure skips the
        // logging below and throws a plain ConnectorException.
        try {

            // Initialize exception with root cause.
            connException = (ConnectorException) identifiedExClassType
                    .newInstance();
            connException.initCause(rootException);

            // Add detailed error message if present.
            if (null != errorMessageKey) {

                if (null != exOperationType) {

                    // Every caller shown passes an operation type, so this three-argument form is
                    // the one used: the key, the operation name and the root message.
                    connException.setDetailedError(errorMessageKey,
                            exOperationType, rootException.getMessage());
                }

                // Without an operation type, set the message key alone.
                else if (connException instanceof ConnectorException) {

                    connException.setDetailedError(errorMessageKey);
                } else {
                    connException.setDetailedError(errorMessageKey,
                            rootException.getMessage());
                }
            }

            // Add possible suggestion message if present.
            if (null != suggestionMessageKey) {

                connException.setPossibleSuggestion(suggestionMessageKey);
            }

        } catch (InstantiationException | IllegalAccessException objCreateEx) {
            // The reflection error's message is appended directly after the fixed text, with no
            // separator.
            throw new ConnectorException(
                    "Failed to instantiate exception object."
                    + objCreateEx.getMessage(), null, objCreateEx);
        }

        // Log error for traceability.

        if (log.isErrorEnabled()) {

                // Example: opType GETOBJECT with no native identity logs "Error occurred in
                // GETOBJECT. " followed by the built exception's message, together with its stack
                // trace.
                if (null != nativeIdentity) {
                    log.error("Error occurred in " + exOperationType
                            + " operation. Native identity: " + nativeIdentity
                            + ". " + connException.getMessage(), connException);
                } else {
                    log.error("Error occurred in " + exOperationType + ". "
                            + connException.getMessage(), connException);
                }

        }

        // Throw connector exception to IdentityIQ.
        throw connException;
    }
}
