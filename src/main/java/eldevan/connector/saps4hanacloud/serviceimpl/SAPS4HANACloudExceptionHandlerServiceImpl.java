/*
 * Turns exceptions raised during connector operations into localized ConnectorException or
 * InvalidConfigurationException instances that carry an error key and a suggestion key.
 * handleException passes the four listed operation types to preOperationExceptionCheck. That
 * method classifies the failure by the HTTP status of an HttpException cause, or else by
 * substrings of the exception message, and then calls buildAndThrowException. The helper creates
 * the chosen exception type reflectively, chains the original as its cause, fills in error and
 * suggestion, logs it and throws it. The only shared state is the static logger.
 */
package eldevan.connector.saps4hanacloud.serviceimpl;

import java.net.HttpURLConnection;

import connector.common.Util;
import connector.common.http.exception.HttpException;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.connector.saps4hanacloud.service.ISAPS4HANACloudExceptionHandlerService;
import eldevan.tools.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SAPS4HANACloudExceptionHandlerServiceImpl implements ISAPS4HANACloudExceptionHandlerService {

    private static Log log = LogFactory.getLog(SAPS4HANACloudExceptionHandlerServiceImpl.class);

    public SAPS4HANACloudExceptionHandlerServiceImpl() {
        super();
    }

    @Override
    public void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType) throws ConnectorException {
        // Operation types other than these four match no case, so handleException returns without
        // throwing.
        switch (opType) {
            case TESTCONNECTION:
            case ITERATE:
            case UPDATE:
            case READ:
                preOperationExceptionCheck(ex, opType);
                break;
        }
    }

    /**
     * Parse the exception to provide a localized exception.
     * @param ex Exception to be parsed
     * @param opType Operation type
     * @throws ConnectorException Localized Exception
     */
    private void preOperationExceptionCheck(Exception ex, ExceptionOperationTypes opType) throws ConnectorException {
        // The message may be null; the HTTP branch relies on the status code, and each
        // message-based branch checks for null before calling contains.
        String errorMessage = ex.getMessage();
        // Only the direct cause is inspected; if it is not an HttpException, the message substring
        // checks below decide the exception type.
        if (ex.getCause() instanceof HttpException) {
            final HttpException httpException = (HttpException) ex.getCause();
            switch (httpException.getErrorCode()) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    this.buildAndThrowException(ex, InvalidConfigurationException.class, "s4hanacloud_invalid_configuration_error", null,
                            "s4hanacloud_invalid_configuration_suggestion", null);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    this.buildAndThrowException(ex, InvalidConfigurationException.class, "s4hanacloud_invalid_configuration_forbidden_error", null,
                            "s4hanacloud_invalid_configuration_suggestion", null);
                    break;
                // A 404 is mapped only when the message contains the localized url-not-found text;
                // otherwise the break ends the method without throwing anything.
                case HttpURLConnection.HTTP_NOT_FOUND:
                    if (Util.isNotNullOrEmpty(errorMessage) && errorMessage.contains(new Message("s4hanacloud_url_not_found_error").getMessage())) {
                        this.buildAndThrowException(ex, InvalidConfigurationException.class, "s4hanacloud_invalid_configuration_invalid_url_error", null,
                                "s4hanacloud_invalid_configuration_invalid_url_suggestion", null);
                    }
                    break;
                // Any other status, for example 500, becomes a generic ConnectorException with the
                // default error key.
                default:
                    this.buildAndThrowException(ex, ConnectorException.class, "s4hanacloud_default_error", null,
                            "s4hanacloud_invalid_configuration_suggestion", null);
            }
        } else if (errorMessage != null && errorMessage.contains("Identity attribute")) {
            this.buildAndThrowException(ex, InvalidConfigurationException.class, errorMessage, null,
                    "s4hanacloud_identity_attribute_not_found_suggestion", null);
        } else if (errorMessage != null && errorMessage.contains(new Message("s4hanacloud_invalid_role_detail_file_path_error").toString())) {
            this.buildAndThrowException(ex, InvalidConfigurationException.class, errorMessage, null,
                    "s4hanacloud_invalid_role_detail_file_path_suggestion", null);
        } else if (errorMessage != null && errorMessage.contains(new Message("s4hanacloud_empty_role_detail_file_error").toString())) {
            this.buildAndThrowException(ex, InvalidConfigurationException.class, errorMessage, null,
                    "s4hanacloud_empty_role_detail_file_suggestion", null);
        } else if (errorMessage != null && errorMessage.contains("File type") && errorMessage.contains("does not support")) {
            this.buildAndThrowException(ex, InvalidConfigurationException.class, errorMessage, null,
                    "s4hanacloud_unsupported_file_type_suggestion", null);
        } else if (errorMessage != null && errorMessage.contains(new Message("s4hanacloud_role_detail_file_permission_error").toString())) {
            this.buildAndThrowException(ex, InvalidConfigurationException.class, errorMessage, null,
                    "s4hanacloud_role_detail_file_permission_suggestion", null);
        } else {
            // Because buildAndThrowException always throws, the generic ConnectorException below
            // is reached only when neither the malformed-JSON nor the "is required" text is
            // present.
            if (Util.isNotNullOrEmpty(errorMessage) && (errorMessage.contains("MalformedJsonException") || errorMessage.contains("is required"))) {
                this.buildAndThrowException(ex, InvalidConfigurationException.class, errorMessage, null,
                        "s4hanacloud_invalid_configuration_suggestion", null);
            }

            this.buildAndThrowException(ex, ConnectorException.class, errorMessage, null,
                    "s4hanacloud_invalid_configuration_suggestion", null);
        }
    }

    /**
     * Every caller in this class passes null for exOperationType and nativeIdentity, so the
     * two-argument setDetailedError and the second log form are the paths actually taken.
     */
    private <T extends ConnectorException> void buildAndThrowException(Exception rootException, Class<T> identifiedExClassType, String errorMessageKey, String exOperationType,
            String suggestionMessageKey, String nativeIdentity) throws T, ConnectorException {
        ConnectorException identifiedExceptionObj;

        try {
            // newInstance needs an accessible no-argument constructor on the chosen class; if it
            // fails, the reflection error is wrapped in a plain ConnectorException instead.
            identifiedExceptionObj = identifiedExClassType.newInstance();
            // Chaining the root exception keeps its stack trace available to whoever catches the
            // localized exception.
            identifiedExceptionObj.initCause(rootException);

            if (errorMessageKey != null) {
                if (exOperationType != null) {
                    identifiedExceptionObj.setDetailedError(errorMessageKey, exOperationType, rootException.getMessage());
                } else {
                    identifiedExceptionObj.setDetailedError(errorMessageKey, rootException.getMessage());
                }
            }
            if(suggestionMessageKey != null) {
                identifiedExceptionObj.setPossibleSuggestion(suggestionMessageKey);
            }
        } catch (InstantiationException | IllegalAccessException objCreateEx) {
            throw new ConnectorException("Failed to instantiate exception object. " + objCreateEx.getMessage(), null, objCreateEx);
        }

        if(nativeIdentity != null) {
            log.error("Error occurred in " + exOperationType + " operation. Native identity: " + nativeIdentity + ". " + identifiedExceptionObj.getMessage(), identifiedExceptionObj);
        } else {
            // With exOperationType null, string concatenation prints it literally, so the log
            // reads "Error occurred in null. " followed by the localized message.
            log.error("Error occurred in " + exOperationType + ". " + identifiedExceptionObj.getMessage(), identifiedExceptionObj);
        }

        // The method ends in a throw on every path, so callers never continue after calling it.
        throw identifiedExceptionObj;
    }
}
