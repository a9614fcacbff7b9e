/*
 * Converts any exception raised in the Active Directory connector into a ConnectorException that
 * carries a suggestion key for the user. handleException classifies by the message of the
 * innermost cause, found through getRootException. handleExceptionForProvision classifies by the
 * top-level message and the provisioning object type. Both pass the chosen class and key to
 * buildAndThrowException, which returns rather than throws. That method reuses the original
 * exception when its class is exactly the chosen one, and otherwise creates the chosen class
 * reflectively with the original exception as its cause. The only shared state is the static
 * logger.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.TimeoutException;
import branobex.tools.Message;

/**
 * class for handling exceptions
 */
public class ExceptionHandler {
    /**
     * logger
     */
    private static ConnectorLogger log = ConnectorLogger.getLogger(ExceptionHandler.class);
    /**
     * Exception message string constant for authentication failed
     */
    private static final String AUTHENTICATION_FAILED = "52e";

    /**
     * Connection refused
     */
    private static final String CONNECTION_REFUSED = "Connection refused";

    /**
     * Connection timed out
     */
    private static final String CONNECTION_TIMEDOUT = "Connection timed out: connect";

    /**
     * Unknown host error
     */
    private static final String UNKNOWNHOSTEXCEPTION = "UnknownHostException";

    /**
     * SSL Error
     */
    private static final String SSLEXCEPTION = "SSLHandshakeException";

    /**
     * Bad padding error
     */
    private static final String BADPADDINGEXCEPTION = "BadPaddingException";

    /**
     * error
     */
    private static final String GIVEN_FINAL_BLOCK_NOT_PROPERLY_PADDED = "Given final block not properly padded";

    /**
     * error
     */
    private static final String PORT_OUT_OF_RANGE = "port out of range";

    /**
     * error
     */
    private static final String INVALID_SEARCHDN = "Invalid searchDN";

    /**
     * error
     */
    private static final String NULL_INPUT_BUFFER = "Null input buffer";

    /**
     * error
     */
    private static final String NO_DOMAIN_FOR_SEARCHDN = "No domain is defined for searchDN";

    /**
     * error
     */
    private static final String IQSERVICE_PORT_BLANK = "connect: Address is invalid on local machine, or port is not valid on remote machine";

    /**
     * error
     */
    private static final String FASTEST_DC_FAILED = "Failed to get fastest DC";

    /**
     * Errors in IQService
     */
    private static final String IQSERVICE_ERROR = "Errors returned from IQService.";

    /**
     * Unable to connect
     */
    private static final String FAILED_TO_CONNECT = "Failed to connect";

    /**
     * error
     */
    private static final String INVALID_EXCH_HOST = "No such host is known";

    /**
     * error
     */
    private static final String CLIENT_AUTHENTICATION_FAILED = "Client authentication failed with error";
    /**
     * error
     */
    private static final String INVALID_EXCH_CREDENTIALS = "The user name or password is incorrect";

    /**
     * error
     */
    private static final String INVALID_CERTIFICATE = "unknown certificate authority";

    public ExceptionHandler() {
      }

    /**
     * Maps any failure to a ConnectorException, choosing the subclass and suggestion key by
     * substring search in the innermost cause's message. Branches are tested in order and the
     * first match wins, so narrower texts must stay above broader ones. An innermost cause
     * without a message is treated as having an empty one.
     */
    public static ConnectorException handleException(Exception ex) {
        // An exception that already has a suggestion is passed through untouched, so handling it a
        // second time never overwrites its key; a ConnectorException with a null suggestion is
        // still classified below.
        if(ex instanceof ConnectorException && ((ConnectorException)ex).getPossibleSuggestion() != null) {
            return (ConnectorException) ex;
        }
        // innermost cause of the exception
        Throwable rootException = getRootException(ex);
        // Without this replacement, every contains call below would throw NullPointerException; an
        // empty message matches no branch, so it ends in the final else.
        if (rootException.getMessage() == null) {
            rootException = new Throwable("");
        }
        ConnectorException connectorException;
        String suggestionKey = null;
        String errorMsg;
        Class clazz = null;
        //Captures error message of the original exception
        errorMsg = ex.getMessage();
        // Branch order matters because messages can hold several markers; for example, a root
        // message "Connection refused: connect" stops here and is never compared against later
        // texts.
        if (rootException.getMessage().contains(CONNECTION_REFUSED)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_connection_refused";
        } else if (rootException.getMessage().contains(CONNECTION_TIMEDOUT)) {
            clazz = TimeoutException.class;
            suggestionKey = "adldap_suggestion_connection_timed_out";
        } else if (rootException.getMessage().contains(UNKNOWNHOSTEXCEPTION)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_unknownhost";
        } else if (rootException.getMessage().contains(AUTHENTICATION_FAILED)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_52e_forest";
            // A message that also contains "dc=" gets the domain key instead of the forest key;
            // the check is case-sensitive, so "DC=" keeps the forest key.
            if (rootException.getMessage().contains("dc=")) {
                suggestionKey = "adldap_suggestion_52e_domain";
            }
        } else if (rootException.getMessage().contains(SSLEXCEPTION)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_failed_to_connect_ssl";
        } else if (rootException.getMessage().contains(GIVEN_FINAL_BLOCK_NOT_PROPERLY_PADDED)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_version_mismatch";
        } else if (rootException.getMessage().contains(BADPADDINGEXCEPTION)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_key_outof_sync";
        } else if (rootException.getMessage().contains(PORT_OUT_OF_RANGE)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_port_outof_range";
        } else if (rootException.getMessage().contains(INVALID_SEARCHDN)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_invalid_searchdn";
        } else if (rootException.getMessage().contains(NULL_INPUT_BUFFER)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_null_input_buffer";
        } else if (rootException.getMessage().contains(NO_DOMAIN_FOR_SEARCHDN)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_no_domain_for_searchdn";
        } else if (rootException.getMessage().contains(IQSERVICE_PORT_BLANK)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_invalid_address_or_port";
        } else if (rootException.getMessage().contains(FASTEST_DC_FAILED)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_fastest_dc_failed";
        } else if (rootException.getMessage().contains(IQSERVICE_ERROR) && rootException.getMessage().contains(FAILED_TO_CONNECT)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_iqservice_failed_to_connect";
        } else if (rootException.getMessage().contains(IQSERVICE_ERROR) && rootException.getMessage().contains(INVALID_EXCH_CREDENTIALS)
                && !rootException.getMessage().contains(CLIENT_AUTHENTICATION_FAILED)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_exchange_invalid_credentials";
        } else if (rootException.getMessage().contains(IQSERVICE_ERROR) && rootException.getMessage().contains(INVALID_EXCH_HOST)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_exchange_invalid_host";
        } else if (rootException.getMessage().contains(IQSERVICE_ERROR) && rootException.getMessage().contains(INVALID_CERTIFICATE)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_missing_certificate";
        } else if (rootException.getMessage().contains(FAILED_TO_CONNECT)) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_failed_to_connect";
        } else {
            // No match leaves suggestionKey null, so the result is a plain ConnectorException
            // without a suggestion.
            clazz = ConnectorException.class;
        }
        connectorException = buildAndThrowException(ex, clazz, errorMsg, suggestionKey);
        return connectorException;
    }

    /**
     * Creates object of exception of the appropriate exception class with appropriate possible suggestion message key and
     * returns that object.
     *
     * @param ex                  Original exception which occurred
     * @param clazz               Class(type) of exception
     * @param errorMsg            Error message
     * @param possibleSuggestion  Possible suggestion
     * @return ConnectorException Instance of appropriate connector exception
     */
    private static ConnectorException buildAndThrowException(Exception ex, Class<?> clazz, String errorMsg,
                                                             String possibleSuggestion) {
        ConnectorException bucketExp = null;
        try {
            // The test is exact class equality, not instanceof: an exception of exactly the chosen
            // class is itself modified and returned with its own detailed error kept and errorMsg
            // ignored, while a subclass instance is wrapped. The cast holds because every class
            // passed in is ConnectorException or one of its subclasses.
            if(clazz.equals(ex.getClass())){
                bucketExp = (ConnectorException) ex;
            }else {
                // Reflective creation needs an accessible no-argument constructor; any failure
                // here, in initCause or in the setters jumps to the catch block.
                bucketExp = (ConnectorException) clazz.newInstance();
                bucketExp.initCause(ex);
                bucketExp.setDetailedError(errorMsg);
            }
            // Runs in both paths, so even a reused exception gets its suggestion replaced,
            // possibly with null.
            bucketExp.setPossibleSuggestion(possibleSuggestion);
        } catch (Exception bucketException) {
            log.info(() -> {
                return "Failed to create bucket - " + bucketException.toString();
            });
            // In the fallback, the original is wrapped in a generic ConnectorException with no
            // suggestion and no detailed error, and the creation failure is logged only at info
            // level.
            bucketExp = new ConnectorException(ex);
        }

        return bucketExp;
    }

    /**
     * Follows the exception's chain of causes and returns the root exception
     *
     * @param exception
     * @return Throwable Throwable type object
     */
    private static Throwable getRootException(Throwable exception) {
        Throwable rootException = exception;
        // For example, a ConnectorException caused by a NamingException caused by a
        // ConnectException returns the ConnectException; an exception with no cause returns
        // itself.
        while(rootException.getCause() != null) {
            rootException = rootException.getCause();
        }

        return rootException;
    }

    /**
     * Builds the connector exception for an exception that occurred during provisioning.
     *
     * @param ex       Original exception which occurred
     * @param objectType Provisioning object type for identifying account/group specific suggestions
     * @return       Instance of appropriate connector exception
     */
    public static ConnectorException handleExceptionForProvision(Exception ex, String objectType) {
        // This pass-through matches handleException, so provisioning errors that were already
        // classified keep their suggestion.
        if(ex instanceof ConnectorException && ((ConnectorException)ex).getPossibleSuggestion() != null) {
            return (ConnectorException) ex;
        }
        ConnectorException connectorException;
        String errorMsg;
        String suggestionKey = null;
        String failedToConnectServerErrorString =  "Failed to connect to the server for";
        Class clazz = null;
        //Captures error message of the original exception
        errorMsg = ex != null && Util.isNotNullOrEmpty(ex.getMessage()) ? ex.getMessage() : "";
        // A missing object type counts as "account", so it can receive the user-move suggestion.
        if (Util.isNullOrEmpty(objectType)){
        	objectType = "account";
        }
        // The checks run in this order: account move, then failed-to-connect, then group move. A
        // group message that contains both texts therefore gets the moved-object text rather than
        // move_group, while an account message with both gets move_user. "Move operation failed"
        // is matched case-sensitively, but the failed-to-connect text is lower-cased on both
        // sides.
        if ("account".equalsIgnoreCase(objectType) && errorMsg.contains("Move operation failed")) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_move_user";
        } else if (errorMsg.trim().toLowerCase().contains(failedToConnectServerErrorString.trim().toLowerCase())) {
            clazz = ConnectorException.class;
            // This branch sets no suggestion key; instead it appends the resolved message text to
            // errorMsg, for example "Failed to connect to the server for X" followed by a space
            // and that text.
            errorMsg = new StringBuilder(errorMsg).append(" ").append(new Message("adldap_suggestion_moved_object").getMessage()).toString();
        } else if ("group".equalsIgnoreCase(objectType) && errorMsg.contains("Move operation failed")) {
            clazz = InvalidConfigurationException.class;
            suggestionKey = "adldap_suggestion_move_group";
        } else {
            clazz = ConnectorException.class;
        }
        connectorException = buildAndThrowException(ex, clazz, errorMsg, suggestionKey);
        return connectorException;
    }
}
