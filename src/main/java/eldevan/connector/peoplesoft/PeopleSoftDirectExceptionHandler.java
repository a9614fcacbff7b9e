/*
 * Converts failures from PeopleSoft operations into typed connector exceptions, then logs and
 * throws them. handleException rethrows exceptions that already carry a detailed error, then
 * searches the rendered stack trace for known text markers. A missing client API class becomes an
 * invalid-configuration error, and for test-connection or iterate a JOA error with the permission
 * code becomes an insufficient-permission error. Anything unmatched becomes a generic connector
 * error, so handleException never returns normally.
 */
package eldevan.connector.peoplesoft;

import connector.common.Util;

import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PeopleSoftDirectExceptionHandler {
	
	private static Log log=LogFactory.getLog(PeopleSoftDirectExceptionHandler.class);
	/**
	 * These markers are matched as substrings of the whole printed stack trace, so text from
	 * nested causes also counts.
	 */
	private static final String EX_JAVA_LANG_CLASSNOTFOUNDEXCEPTION_PSJOA = "java.lang.ClassNotFoundException: psft.pt8.joa.API";
	private static final String EX_PSFT_PT8_JOA_JOAEXCEPTION = "Caused by: psft.pt8.joa.JOAException:";
	/**
	 * Only meaningful together with the JOA marker; either string alone does not trigger the
	 * permission error.
	 */
	private static final String ERROR_CODE_WHEN_CI_PERMISSION_MISSING = "(1,4)";
	
	public void handleException(Exception ex, String nativeIdentity, PeopleSoftDirectExceptionOpTypes opType) throws ConnectorException {
		
		/* If exception thrown by connector then no need to process exception further */
		if (ex instanceof ConnectorException
								&& ((ConnectorException) ex).getDetailedError() != null) {
			// Wrapped in a new ConnectorException rather than rethrowing the same instance.
			throw new ConnectorException(ex);
		}
		
		String opTypeStr=opType.toString();
		
		// Runs before the switch, so the configuration check applies to every operation type and
		// wins over later checks.
		handleClassNotFoundException(ex, opTypeStr);
		
		switch (opType) {
			case TESTCONNECTION:
			case ITERATE:
				handleIterateExceptions(ex, opTypeStr);
				break;
			default :
				//pass con_error_default_peoplesoft key
				buildAndThrowException(ex, ConnectorException.class, "con_error_default_peoplesoft", opTypeStr, null, nativeIdentity);
				break;
		}
	}

	private void handleIterateExceptions(Exception ex, String opType)throws ConnectorException {
		handleExceptionWhenFindPermissionMissing(ex, opType);
		//pass con_error_default_peoplesoft key
		buildAndThrowException(ex, ConnectorException.class, "con_error_default_peoplesoft", opType, null, null);
	}

	public void handleExceptionWhenFindPermissionMissing(Exception ex, String opType) throws InsufficientPermissionException {
		// Both substrings must appear somewhere in the trace; if not, this method returns and the
		// caller throws the generic error.
		String stackTrace=Util.stackToString(ex);
		if (stackTrace.contains(EX_PSFT_PT8_JOA_JOAEXCEPTION) && stackTrace.contains(ERROR_CODE_WHEN_CI_PERMISSION_MISSING)) {
			//pass con_error_component_interface_perm_missing key
			buildAndThrowException(ex, InsufficientPermissionException.class, "con_error_component_interface_perm_missing", opType, "con_error_component_interface_perm_missing_suggestion", null);
		}
	}

	private void handleClassNotFoundException(Exception ex, String opType) throws ConnectorException {
		if(Util.stackToString(ex).indexOf(EX_JAVA_LANG_CLASSNOTFOUNDEXCEPTION_PSJOA) != -1){
			//pass con_error_classnotfoundexception_psjoa_jar key & con_error_classnotfoundexception_psjoa_jar_suggestion key
			buildAndThrowException(ex, InvalidConfigurationException.class, "con_error_classnotfoundexception_psjoa_jar", opType, "con_error_classnotfoundexception_psjoa_jar_suggestion", null);
		}
	}
	
	/** Creates an exception of the given type wrapping the root exception, logs it and throws it. */
	private <T extends ConnectorException> void buildAndThrowException(Exception rootException, Class<T> identifiedExClassType, String errorMessageKey, String exOperationType, String suggestionMessageKey, String nativeIdentity) throws T, ConnectorException{
		T identifiedEx = null;
		try {
			// Needs an accessible no-argument constructor; otherwise the failure below is reported
			// as a plain ConnectorException instead.
			identifiedEx=identifiedExClassType.newInstance();
			identifiedEx.initCause(rootException);
			if(errorMessageKey != null){
				if(exOperationType != null){
					// The three-argument form also records the operation type; with a null type
					// only the key and root message are set.
					identifiedEx.setDetailedError(errorMessageKey, exOperationType, rootException.getMessage());
				}else{
					identifiedEx.setDetailedError(errorMessageKey, rootException.getMessage());
				}
			}
			if(suggestionMessageKey != null){
				identifiedEx.setPossibleSuggestion(suggestionMessageKey);
			}
		} catch (InstantiationException | IllegalAccessException objCreateEx) {
			throw new ConnectorException("Failed to instantiate exception object." +objCreateEx.getMessage(), null, objCreateEx);		
		} 
		// The exception is logged before it is thrown, with the native identity included only when
		// one was passed.
		if(log.isErrorEnabled()){
			if(nativeIdentity!=null){
				log.error("Error occurred in "+exOperationType+" operation. Native identity: "+nativeIdentity+". "+identifiedEx.getMessage(),identifiedEx);
			} else{
				log.error("Error occurred in "+exOperationType+". "+identifiedEx.getMessage(),identifiedEx);
			} 
		}
		throw identifiedEx;
	}
}
