package branobex.connector.sybase;

import connector.common.Util;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ExpiredPasswordException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidConfigurationException;

/**
 * This class is solely responsible for handling exception.
 * 
 *
 */
public class SybaseExceptionHandlerService {

	private static Log log;

	/**
	 * No suitable driver error
	 */
	private static final String EX_NO_SUITABLE_DRIVER = "No suitable driver";

	private static final String EX_INVALID_DATABASES = "invalid databases";

	/** Log invalid config error when user doesn't have 
	 * privileges on the database specified at the connector configuration page.*/
	private static final String EX_USER_ACCESS_ISSUE = "User credentials authenticated successfully, but user does not have access on";

    private static final String EX_JZ0SJ = "JZ0SJ";
    
    private static final String EX_JZ0PN = "JZ0PN";
    
    private static final String EX_JZ006 = "JZ006";
    
    private static final String EX_JZ0D5 = "JZ0D5";
    
    private static final String EX_JZ00L = "JZ00L";
    
    private static final String EX_JZ003 = "JZ003";
    
    private static final String EX_01ZZZ = "01ZZZ";
    
    private static final String EX_JAVA_LANG_CLASSNOTFOUNDEXCEPTION = "java.lang.ClassNotFoundException";
    
    /** Insufficient permission to list view / query errors */
    private static final int ERROR_CODE_567 = 567;
    
    /** Error code when generation of insert event failed because of insufficient privileges granted to the user */
    private static final int ERROR_CODE_925 = 925;
    
    /** Error code when deletion of object is failed due to lack of sufficient permission for the credentials used */
    private static final int ERROR_CODE_16802 = 16802;
    
	static{
		log = LogFactory.getLog(SybaseExceptionHandlerService.class);
	}
	
    /**
     * Handles DB exceptions
     * @param ex Exception to be handled
     * @param nativeIdentity UniqueId of and account to which the exception is occured
     * @param opType Type of operation which causes exception
     * @throws ConnectorException Throws ConnectorException
     */
    public void handleDBException(Exception ex, String nativeIdentity, SybaseExceptionOperationTypes opType) throws ConnectorException{
        
        // An already detailed connector exception is passed on as is
    	if (ex instanceof ConnectorException){
    		// Only a ConnectorException that already carries a detailed error is rethrown here,
    		// wrapped as the cause of a new ConnectorException. One without a detailed error falls
    		// through and is classified by operation type like any other exception.
    		ConnectorException connEx = (ConnectorException) ex;
    		if (connEx.getDetailedError() != null){
    			ConnectorException conEx = new ConnectorException(ex);
    			
    			throw conEx;
    		}
    		
    	}
        
    	// Switching on a null opType throws NullPointerException before any mapping happens.
    	switch(opType) {
    		case TESTCONNECTION:
    			// handle test connection exceptions
    			handleTestConfigurationException(ex);
    			break;
    		// ITERATE has no break and falls through, so iterate and get-object failures share the
    		// same error-code mapping.
    		case ITERATE:
    			// handle Iterate exceptions
    		case GET_OBJECT:
    			// handle getobject exceptions
    			handleAggregationOrGetExceptions(ex);
    			break;
    		default:
    			// build default exception object and throw
    			buildAndThrowException(ex, ConnectorException.class, "con_sybase_exception_default_error", null, null, nativeIdentity);
    			break;
    	}
    }

    /**
     * Handle test connection exceptions,
     * It can be invalid connection configuration exception, invalid credentials (password expired) exception,
     * invalid credentials (user input) exception etc
     * @param ex Exception to be handle
     * @throws ConnectorException
     */
    private void handleTestConfigurationException(Exception ex) throws ConnectorException {
    	String exceptionMessage = null;
    	exceptionMessage = ex.getMessage();
    	if (exceptionMessage == null) {
    		exceptionMessage = "";
    	}
    	// The first matching substring wins, so the order of these checks decides the exception
    	// type when a message contains more than one marker. A null message was turned into an
    	// empty string, so only the stack-trace check below can match it.
    	if (exceptionMessage.contains(EX_01ZZZ)) {
            buildAndThrowException(ex, ExpiredPasswordException.class, "con_test_conf_sybase_invalidconfig_exception_01ZZZ_error", null, "con_test_conf_sybase_invalidconfig_exception_01ZZZ_suggestion", null);
        } else if (exceptionMessage.contains(EX_JZ003)) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_sybase_invalidconfig_exception_JZ003_error", null, "con_test_conf_sybase_invalidconfig_exception_JZ003_suggestion", null);
        } else if (exceptionMessage.contains(EX_JZ00L)) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_sybase_invalidconfig_exception_JZ00L_error", null, "con_test_conf_sybase_invalidconfig_exception_JZ00L_suggestion", null);
        } else if (exceptionMessage.contains(EX_JZ0D5)) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_sybase_invalidconfig_exception_JZ0D5_error", null, "con_test_conf_sybase_invalidconfig_exception_JZ0D5_suggestion", null);
        } else if (exceptionMessage.contains(EX_JZ006)) {
            buildAndThrowException(ex, ConnectionFailedException.class, "con_test_conf_sybase_invalidconfig_exception_JZ006_error", null, "con_test_conf_sybase_invalidconfig_exception_JZ006_suggestion", null);
        } else if (exceptionMessage.contains(EX_JZ0PN)) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_sybase_invalidconfig_exception_JZ0PN_error", null, "con_test_conf_sybase_invalidconfig_exception_JZ0PN_suggestion", null);
        } else if (exceptionMessage.contains(EX_JZ0SJ)) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_sybase_invalidconfig_exception_JZ0SJ_error", null, "con_test_conf_sybase_invalidconfig_exception_JZ0SJ_suggestion", null);
        } else if (exceptionMessage.contains(EX_NO_SUITABLE_DRIVER)) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_sybase_invalidconfig_exception_driver_error", null, "con_test_conf_sybase_invalidconfig_exception_driver_suggestion", null);
        } else if (exceptionMessage.contains(EX_INVALID_DATABASES)) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_sybase_invalidconfig_exception_invalid_db_error", null, "con_test_conf_sybase_invalidconfig_exception_invalid_db_suggestion", null);
        } else if (exceptionMessage.contains(EX_USER_ACCESS_ISSUE)) {
            buildAndThrowException(ex, InsufficientPermissionException.class, "con_test_conf_sybase_invalidconfig_exception_invalid_user_access_error", null, "con_test_conf_sybase_invalidconfig_exception_invalid_user_access_suggestion", null);
        } else if (Util.stackToString(ex).indexOf(EX_JAVA_LANG_CLASSNOTFOUNDEXCEPTION) != -1) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_test_conf_sybase_invalidconfig_exception_ClassNotFoundException_error", null, "con_test_conf_sybase_invalidconfig_exception_ClassNotFoundException_suggestion", null);
        } else {
            // Anything unrecognised still throws, so a test connection never ends silently.
            buildAndThrowException(ex, ConnectorException.class, "con_sybase_exception_default_error", null, null, null);
        }
    }
    
    /**
     * Handle method to handle all aggregation and getobject exceptions,
     * like invalid group exception or insufficient permission to write exception etc.
     * @param ex Exception to be handled
     * @throws ConnectorException
     */
    private void handleAggregationOrGetExceptions(Exception ex) throws ConnectorException {
    	Integer errorCode = getErrorCode(ex);
    	// When no SQLException is found, or its code is not one listed below, the default
    	// aggregation error is thrown after the switch.
    	if (errorCode != null) {
        	switch(errorCode.intValue()) {
                // 567 and 16802 give the same error and suggestion keys, differing only in the
                // condition they stand for.
                case ERROR_CODE_567: 
                	// insufficient permission to access view
                	// or insufficient permission to perform query
                	buildAndThrowException(ex, InsufficientPermissionException.class, "con_sybase_aggregation_default_exception", null, "con_sybase_aggregation_insufficient_permission_suggestion", null);
                	break;
                case ERROR_CODE_16802: 
                    // insufficient permission to delete the object
                	buildAndThrowException(ex, InsufficientPermissionException.class, "con_sybase_aggregation_default_exception", null, "con_sybase_aggregation_insufficient_permission_suggestion", null);
                	break;
                case ERROR_CODE_925: 
                	// When you need  permission to execute command.
                	buildAndThrowException(ex, ConnectorException.class, "con_sybase_aggregation_default_exception", null, null, null);
                	break;
        	}
    	}
    	buildAndThrowException(ex, ConnectorException.class, "con_sybase_aggregation_default_exception", null, null, null);
	}

    /**
     * Get the exception error code, 
     * This error code will be helpful in identifying exception type
     * @param exception
     * @return Returns the exception error code
     */
    private Integer getErrorCode(Exception exception) {
    	Integer errorCode = null;
    	
    	// Only the exception itself and its direct cause are checked. A SQLException nested deeper
    	// yields null.
    	if (exception instanceof SQLException){
    		SQLException sqlEx = (SQLException) exception;
    		// The int vendor code is boxed, so a SQLException always gives a non-null value, even
    		// 0.
    		errorCode = sqlEx.getErrorCode();
    	}else {
    		Throwable cause = exception.getCause();
        	if (cause instanceof SQLException) {
        		SQLException sqlEx = (SQLException) cause;
        		errorCode = sqlEx.getErrorCode();
        	}
    	}
    	
    	return errorCode;
    }

    /**
     * Generic method to build exception based on passed parameters to it and throw back
     * @param rootException Root cause of the exception
     * @param identifiedExClassType Identified Exception class type
     * @param errorMessageKey Error message key
     * @param exOperationType Operation type
     * @param suggestionMessageKey Suggestion message key
     * @param nativeIdentity UniqueIdentifier of the object
     * @throws ConnectorException throws ConnectorException or it's sub class
     */
    private <T extends ConnectorException> void buildAndThrowException(Exception rootException, Class<T> identifiedExClassType, String errorMessageKey, String exOperationType, String suggestionMessageKey, String nativeIdentity) throws T, ConnectorException {
    	T identifiedException = null;
    	
    	try {
    		
    		// The exception class needs an accessible no-argument constructor, otherwise the plain
    		// ConnectorException below is thrown instead.
    		identifiedException = identifiedExClassType.newInstance();
    		
    		// The original exception is kept as the cause so its stack trace survives the
    		// remapping.
    		identifiedException.initCause(rootException);
    		
    		if (errorMessageKey != null) {
    			
    			if (exOperationType != null) {
    				// With an operation type, message argument {0} is the type and {1} the root
    				// message. Without one, {0} is the root message. Every caller here passes a
    				// null type, so the else branch is the one used.
    				identifiedException.setDetailedError(errorMessageKey, new Object[] {exOperationType, rootException.getMessage()});
    			}else {
    				identifiedException.setDetailedError(errorMessageKey, new Object[] {rootException.getMessage()});
    			}
    			
    		}
    		
    		if (suggestionMessageKey != null) {
    			// Suggestion keys are used without arguments.
    			identifiedException.setPossibleSuggestion(suggestionMessageKey, new Object[0]);
    		}
    		
		} catch (InstantiationException | IllegalAccessException objCreateEx) {
			// The instantiation failure message is appended directly after the period with no
			// space, and the root exception is not attached.
			throw new ConnectorException("Failed to instantiate exception object." + objCreateEx.getMessage(), null, objCreateEx); 
		}
    	
    	// Logging happens before the throw, so each mapped failure is logged once here at error
    	// level with its stack trace.
    	if (log.isErrorEnabled()) {
    		if (nativeIdentity != null) {
    			log.error("Error occurred in "+exOperationType + " operation. Native identity: " + nativeIdentity + ". " + identifiedException.getMessage(), identifiedException);
    		}else{	    		
    			log.error("Error occurred in "+exOperationType + ". "+identifiedException.getMessage(), identifiedException);
    		}
    	}
    	
    	// This line is always reached after a successful build, so the method never returns
    	// normally, and the break statements after its calls are never reached.
    	throw identifiedException;
    }
}
