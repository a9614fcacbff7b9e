package branobex.connector.sqlloader;

import connector.common.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;

/**
 * This class mainly difines handler methods for all specific cases of exception 
 * encountered during TestConfiguration and Iterate operations and interpret them
 * into clear and understandable exception messages, advice and throw so that 
 * administrators can easily cast light on the type of error occurred, its cause
 * and potential suggestions to correct them.
 */
public class SQLLoaderExceptionHandlerService {

    /**
     * Logger
     */
    private static Log log = LogFactory.getLog(SQLLoaderExceptionHandlerService.class);

    /**
     * Constants to hold mapping of special cases of exception occurred during testConfig stage.
     */
    private static final String EX_INCORRECT_USERNAME_PASSWORD = "java.sql.SQLException: Failed to login ftp server";
    private static final String EX_CSV_NOT_EXIST = ".csv doesn't exist";
    private static final String EX_BIN_NOT_EXIST = ".bin doesn't exist";
    private static final String EX_TEXT_NOT_EXIST = ".txt doesn't exist";
    private static final String EX_TABLE = "Table";
    private static final String EX_INVALID_LOCATION = "doesn't exist or can't be accessed";
    private static final String EX_AUTH_FAIL = "Auth fail";
    private static final String EX_CLASS_NOT_FOUND = "java.lang.ClassNotFoundException";
    private static final String EX_IO_EXCEPTION = "java.io.IOException";
    private static final String EX_SMB_INCORRECT_USERNAME_PASSWORD = "Logon failure: unknown user name or bad password";
    private static final String EX_SMB_INVALID_LOCATION = "jcifs.smb.SmbException: The network name cannot be found.";
    private static final String EX_HTTPS = "https://";
    private static final String EX_HTTP = "http://";
    private static final String EX_FILE_NOT_FOUND = "java.io.FileNotFoundException";

    /**
     * This method should be called from catch block of code to handle SQL loader related 
     * exceptions. This method further classifies exception relative to their operation 
     * types such as iterate, testConfig etc. to provide a better granularity of
     * exceptions and more transparency on the cause and nature of an exception.
     * 
     * @param ex Exception object that needs to be handled
     * @param nativeIdentity Native identity of the object on which the error occurred
     * @param opType Operation type during which the exception occurred
     * @throws ConnectorException based on the operation type and specific exception that is processed.
     */
    public void handleSQLLoaderException(Exception ex, String nativeIdentity, SQLLoaderExceptionOperationTypes opType) throws ConnectorException {	
        // An exception that already carries a detailed error is rethrown as is
        if ((ex instanceof ConnectorException) && ((ConnectorException)ex).getDetailedError() != null) {
            // An exception that already carries a detailed error is passed through, so it is not
            // reclassified as a generic error. Only a ConnectorException whose detailed error is
            // null goes on to the matching below.
            throw (ConnectorException)ex;
        }
	
        // opType must not be null; both this call and the switch would throw NullPointerException.
        String operationType = opType.toString();

        // Handle based on operation type
        switch (opType) {
            case TESTCONNECTION:
                // The common handler throws only when a message pattern matches. Otherwise control
                // falls through to the operation-specific handler, which always throws, so this
                // method never returns normally.
                handleConfigurationException(ex, operationType);
                handleTestConfigurationException(ex, operationType);
                break;

            case ITERATE:
                handleConfigurationException(ex, operationType);
                handleIterateObjectsException(ex, operationType);
                break;

            default:
                // The operation type is passed as null here, so the detailed error gets only the
                // root message as its argument. This is the only path that passes a native
                // identity to the log.
                buildAndThrowException(ex, ConnectorException.class, "con_conf_sqlloader_exception_default_error", null, null, nativeIdentity);
        }
    }

    /**
     * This method handles all variety of known configuration exceptions and their configuration aspects.
     * It maps the detailed exception type to various specific error and ConnectorException types. This
     * handler maps exceptions common to all operation types such as TestConfig and Iterate.
     * @param ex
     * @param operType
     * @throws ConnectorException
     */
    private void handleConfigurationException(Exception ex, String operType) throws ConnectorException {
        // A null message is treated as empty, so no pattern matches and the caller's default
        // handler decides the outcome.
        String exceptionMessage = ex.getMessage();
        if (exceptionMessage == null) {
            exceptionMessage = "";
        }

        // Check for invalid datafile path related errors
        if (exceptionMessage.contains(EX_INVALID_LOCATION) || exceptionMessage.contains(EX_SMB_INVALID_LOCATION)) {

            // Branch order decides the classification. A message that matches both a location
            // pattern and a credential pattern is reported as a location problem.
            buildAndThrowException(ex, ConnectionFailedException.class, "con_conf_sqlloader_exception_error", operType, "con_test_conf_sqlloader_invalid_datafile_location_suggestion", null);
        }

        // Check for incorrect authentication/user name/password issues
        else if (exceptionMessage.contains(EX_INCORRECT_USERNAME_PASSWORD)
                || exceptionMessage.contains(EX_AUTH_FAIL)
                || exceptionMessage.contains(EX_SMB_INCORRECT_USERNAME_PASSWORD)
                || (exceptionMessage.contains(EX_IO_EXCEPTION)
                    && (exceptionMessage.contains(EX_HTTP) || exceptionMessage.contains(EX_HTTPS)))) {

            // A plain IOException only counts as a credential failure when the message also names
            // an http or https location. "java.io.FileNotFoundException" does not contain
            // "java.io.IOException", so file-not-found over HTTP reaches the last branch instead.
            buildAndThrowException(ex, ConnectionFailedException.class, "con_conf_sqlloader_exception_error", operType, "con_test_conf_sqlloader_invalidconfig_exception_wrong_user_password_suggestion", null);
        }

        // Check for invalid sql query related exceptions
        else if ((exceptionMessage.contains(EX_TABLE) && exceptionMessage.contains(EX_CSV_NOT_EXIST))
                || exceptionMessage.contains(EX_BIN_NOT_EXIST)
                || exceptionMessage.contains(EX_TEXT_NOT_EXIST)) {

            // A .csv message needs "Table" as well before it counts as a query error. The .bin and
            // .txt messages match on their own.
            buildAndThrowException(ex, ConnectionFailedException.class, "con_conf_sqlloader_exception_error", operType, "con_test_conf_sqlloader_invalid_sql_query_suggestion", null);
        }
        
        // Is in HTTP or HTTPS scenario?
        else if ((exceptionMessage.contains(EX_HTTP) || exceptionMessage.contains(EX_HTTPS)) && exceptionMessage.contains(EX_FILE_NOT_FOUND)) {

            buildAndThrowException(ex, ConnectionFailedException.class, "con_conf_sqlloader_exception_error", operType, "con_test_conf_sqlloader_invalid_http_datafile_location_or_sql_suggestion", null);
        }
    }

    /**
     * This method handles errors specific to testconfig operation.
     *
     * @param ex specific exception object encountered during test config operation.
     * @param operType Operation type during which the exception occurred
     * @throws ConnectorException
     */
    private void handleTestConfigurationException(Exception ex, String operType) throws ConnectorException {
        // None, specific exception handling is done in basic handler for now.

        // We will throw a default test configuration exception
        buildAndThrowException(ex, ConnectorException.class, "con_conf_sqlloader_exception_default_error", operType, null, null);
    }

    /**
     * This method handles errors specific to Iterate operation.
     *
     * @param ex specific exception object encountered during/after iterate operation.
     * @param operType Operation type during which the exception occurred
     * @throws ConnectorException
     */
    private void handleIterateObjectsException(Exception ex, String operType) throws ConnectorException {
        // The whole stack trace is searched, not just the message, so a ClassNotFoundException
        // nested anywhere in the cause chain is also found.
        if (Util.stackToString(ex).indexOf(EX_CLASS_NOT_FOUND) != -1) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_conf_sqlloader_exception_error", operType, "con_iterate_conf_sqlloader_invalidconfig_classnotfoundexception_suggestion", null);
        }
        else {
            // For other cases we will throw default exception
            buildAndThrowException(ex, ConnectorException.class, "con_conf_sqlloader_exception_default_error", operType, null, null);
        }
    }

    /**
     * This creates a new exception of the given ConnectorException type and fills it with the given values.
     * </p>
     * It is a helper method so that we can build and throw exceptions server side with appropriate values.
     *
     * @param rootException root exception that got caught and that needs to be set in cause.
     * @param identifiedExClassType exception class type like ConnectorException, InvalidConfigurationException etc.
     * @param errorMessageKey Message key of the detailed error
     * @param exOperationType Operation type during which the exception occurred
     * @param suggestionMessageKey Message key of the possible suggestion
     * @param nativeIdentity Native identity of the object on which the error occurred
     * @throws ConnectorException Based on given type of ConnectorException class.
     */
    private <T extends branobex.connector.ConnectorException> void buildAndThrowException(Exception rootException, Class<T> identifiedExClassType, String errorMessageKey, String exOperationType, String suggestionMessageKey, String nativeIdentity) throws T, ConnectorException {
        // Instantiate using the Class
        ConnectorException objEx = null;
        try {
            // T needs an accessible no-argument constructor. If it has none, the catch blocks
            // below throw a plain ConnectorException with no detailed error or suggestion, and
            // nothing is logged.
            objEx = identifiedExClassType.newInstance();
            objEx.initCause(rootException);

            // You can pass more detailed message to this method such as filename etc. This just uses message key
            if (errorMessageKey != null) {

                if (exOperationType != null) {
                    // The message keys expect their arguments in this order: operation type first,
                    // then the root message. Without an operation type only the root message is
                    // passed.
                    objEx.setDetailedError(errorMessageKey, new Object[] { exOperationType, rootException.getMessage() });
                }
                else {
                    objEx.setDetailedError(errorMessageKey, new Object[] { rootException.getMessage() });
                }
            }

            // You can pass more detailed suggestion to this method. This just uses message key
            if (suggestionMessageKey != null) {
                // Suggestion keys are used without arguments.
                objEx.setPossibleSuggestion(suggestionMessageKey, new Object[0]);
            }
        } catch (InstantiationException e) {
            throw new ConnectorException("Failed to instantiate exception object."+e.getMessage(), null, e);
        } catch (IllegalAccessException e) {
            throw new ConnectorException("Failed to instantiate exception object."+e.getMessage(), null, e);
        }

        // Every classified exception is logged once here, with its stack trace, before it is
        // thrown.
        if (log.isErrorEnabled()) {
            if (nativeIdentity != null) {
                log.error("Error occurred in " + exOperationType + " operation. Native identity: " + nativeIdentity + ". " + objEx.getMessage(), objEx);
            }
            else {
                log.error("Error occurred in " + exOperationType + ". " + objEx.getMessage(), objEx);
            }
        }

        throw objEx;
    }
}
