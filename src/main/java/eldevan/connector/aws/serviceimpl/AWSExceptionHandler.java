/*
 * Turns any failure from an AWS call into a thrown ConnectorException subtype, so every path
 * through handleException ends in a throw. Connector exceptions that already carry a detailed
 * error are rethrown or replaced with a credential message. Everything else is classified by a
 * compare string: the AWS error code for service exceptions, otherwise the message.
 * prepareException routes by operation type, and buildAndThrowException creates the chosen type
 * reflectively, fills it in, logs it and throws it.
 */
package eldevan.connector.aws.serviceimpl;

import com.amazonaws.AmazonServiceException;

import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.connector.aws.service.AWSExceptionHandlerService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This a common exception handler, process AWS-specific exceptions
 */

public class AWSExceptionHandler implements AWSExceptionHandlerService {
    private static Log log = LogFactory.getLog(AWSExceptionHandler.class);

    @Override
    public void handleException(Exception ex, String nativeIdentity,
                                ExceptionOperationTypes opType) throws ConnectorException {
        // Only connector exceptions with a detailed error are handled here; those without one fall
        // through to the classification below like any other exception.
        if (ex instanceof ConnectorException && ((ConnectorException) ex).getDetailedError() != null) {
            // These are substring checks on the message, and "kid" is tested first, so a message
            // containing both words reports the Access Key ID.
            if (ex.getMessage().contains("kid")) {
                throw new InvalidConfigurationException("Config attribute 'Access Key ID' is required.", null, null);
            } else if (ex.getMessage().contains("secret")) {
                throw new InvalidConfigurationException("Config attribute 'Secret Access Key' is required.", null, null);
            } else {
                throw (ConnectorException) ex;
            }
        }
        // For service exceptions the AWS error code, such as "AccessDenied", drives the mapping
        // rather than the human-readable message.
        if (ex instanceof AmazonServiceException) {
            //AmazonServiceException allows to manage special Amazon exceptions
            prepareException(ex, nativeIdentity, opType, extractCompareString((AmazonServiceException) ex));
        } else {//any other most common exception types
            prepareException(ex, nativeIdentity, opType, ex.getMessage());
        }
    }

    public void prepareException(Exception ex, String nativeIdentity,
                                 ExceptionOperationTypes opType, String compareString) throws ConnectorException {
        // A null operation type is treated as UNKNOWN and so takes the default branch.
        switch (opType != null ? opType : ExceptionOperationTypes.UNKNOWN) {
            case TESTCONNECTION:
                // The prefix becomes the error message key, so the detailed error reads "Test
                // Connection Failed: " followed by the root message; ITERATE's empty prefix leaves
                // just the root message.
                handleTestConfigurationException(ex, compareString, "Test Connection Failed: ");
                break;
            case ITERATE:
                handleTestConfigurationException(ex, compareString, "");
                break;
            default:// handle all other types of errors
                // This is the only route that passes the native identity, so only these errors log
                // it.
                buildAndThrowException(ex, ConnectorException.class, "aws_default_error",
                                       null, null, nativeIdentity);
                break;
        }
    }

    public void handleTestConfigurationException(Exception ex, String compareString,
                                                 String operation) throws ConnectorException {
        // These are exact code matches. Plain "AccessDenied" is caught by the next test, before
        // the substring test for "AccessDeniedException".
        if ("InvalidClientTokenId".equals(compareString) || "SignatureDoesNotMatch".equals(compareString)) {
            buildAndThrowException(ex, InvalidConfigurationException.class, operation,
                                   null, "test_conf_aws_tocken_invalid", null);
        } else if ("AccessDenied".equals(compareString)) {
            buildAndThrowException(ex, InsufficientPermissionException.class, operation,
                                   null, "test_conf_aws_insufficient_permission", null);
        } else if (compareString != null && compareString.contains("AccessDeniedException")) {
            buildAndThrowException(ex, InsufficientPermissionException.class, operation,
                                   null, "test_conf_aws_user_in_different_account", null);
        } else { // handle all other types of errors
            // Any unmatched code, including a null compare string, ends up as a generic connector
            // error.
            buildAndThrowException(ex, ConnectorException.class, "aws_default_error",
                                   null, null, null);
        }
    }


    public String extractCompareString(AmazonServiceException ex) {
        return ex.getErrorCode();
    }

    /**
     * Never returns normally. Callers in this class pass null for exOperationType, so the
     * two-argument detailed error below is not reached from here.
     */
    public <T extends ConnectorException> void buildAndThrowException(Exception rootException,
                                                                      Class<T> identifiedExClassType, String errorMessageKey,
                                                                      String exOperationType, String suggestionMessageKey,
                                                                      String nativeIdentity) throws T, ConnectorException {
        ConnectorException detailedEx = null;
        try {
            // Requires the target class to have an accessible no-argument constructor; if creation
            // fails, the reflection error is wrapped into a plain ConnectorException at the catch.
            detailedEx = identifiedExClassType.newInstance();
            detailedEx.initCause(rootException);
            if (errorMessageKey != null) {
                if (exOperationType != null) {//set different detailed error in case of operation
                    // The stored error text is the key concatenated with the root message, e.g.
                    // "aws_default_error" + "boom" gives "aws_default_errorboom"; the root message
                    // is also passed as a format argument.
                    detailedEx.setDetailedError(errorMessageKey + rootException.getMessage(),
                                                new Object[]{exOperationType, rootException.getMessage()});
                } else {
                    detailedEx.setDetailedError(errorMessageKey + rootException.getMessage(),
                                                new Object[]{rootException.getMessage()});
                }
            }
            if (suggestionMessageKey != null) {
                detailedEx.setPossibleSuggestion(suggestionMessageKey, new Object[0]);
            }
        } catch (InstantiationException | IllegalAccessException objCreateEx) {
            throw new ConnectorException("Failed to instantiate exception object." + objCreateEx.getMessage(), null, objCreateEx);
        }
        // The fully built exception is logged with its stack trace before it is thrown, so the log
        // shows the same detail the caller receives.
        if (log.isErrorEnabled()) {
            if (nativeIdentity != null) {
                log.error("Error occurred in " + exOperationType + " operation. Native identity: "
                          + nativeIdentity + ". " + detailedEx.getMessage(), detailedEx);
            } else {
                log.error("Error occurred in " + exOperationType + ". " + detailedEx.getMessage(), detailedEx);
            }
        }
        throw detailedEx;
    }
}
