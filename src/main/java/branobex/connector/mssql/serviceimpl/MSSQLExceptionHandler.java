package branobex.connector.mssql.serviceimpl;

import com.microsoft.sqlserver.jdbc.SQLServerException;

import connector.common.Util;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.mssql.service.IMSSQLExceptionHandlerService;

/**
 * Maps failures from connector operations onto ConnectorException subclasses with message-bundle
 * keys. Every handling path ends by throwing, so no method here returns normally after handling.
 */
public class MSSQLExceptionHandler implements IMSSQLExceptionHandlerService {

	private static Log log = LogFactory.getLog(MSSQLExceptionHandler.class);
	/**
	 * Keys take the form errorCode_SQLState, as built by extractCompareString. For example, error
	 * code 18456 with state S0001 gives "18456_S0001".
	 */
	private static final String EX_18456_S0001 = "18456_S0001";
	private static final String EX_0_08S01 = "0_08S01";
	private static final String EX_0_08001 = "0_08001";
	/**
	 * Unlike the other constants, this one is searched for in the full stack text, so it matches a
	 * ClassNotFoundException anywhere in the cause chain.
	 */
	private static final String EX_CLASS_NOT_FOUND = "java.lang.ClassNotFoundException";
	private static final String EX_18470_S0001 = "18470_S0001";

	/**
	 * This method handles exception thrown from Connector and throws ConnectorException.
	 * First We check whether underlying root cause is a SQLServer exception than we extract error codes from SQL Exception.
	 * After extracting error codes, we will pass it to prepareException method to identify appropriate connector exception 
	 * class and configure detailed error message and possible suggestion. 
	 * In case of any other exceptions not caught above, it will just pass it to prepareException method.
	 * 
	 * @param ex - Exception thrown from Connector.
	 * @param nativeIdentity - Native Identity of an account.
	 * @param opType - An enum object representing operation type.
	 */
	public void handleException(Exception ex, String nativeIdentity,
			ExceptionOperationTypes opType) throws ConnectorException {

		//If it is a ConnectorException and detailedError is configured. That means ConnectorException is created by other sub methods and no further processing will be done here. 
		if(ex instanceof ConnectorException && ((ConnectorException) ex).getDetailedError() !=null ) 
			throw (ConnectorException) ex;
		
		//If root cause is SQLServerException then we try to extract relevant exception texts such as Error Code and SQL State for further processing.
		if (ExceptionUtils.getRootCause(ex) instanceof SQLServerException)			
			prepareException(ex, nativeIdentity ,opType, extractCompareString((SQLServerException) ExceptionUtils.getRootCause(ex)));
		
		//If root cause is other than SQLServerException, then we pass the exception and its message to next step.
		else					
			prepareException(ex, nativeIdentity ,opType, ex.getMessage());
	    
	}
	
	/**
	 * This method extracts Error Code and SQL State from SQLServerException. This extracted string will be used to compare it with constants exception texts, 
	 * further to throw appropriate exception from constants exception texts.
	 *
	 * @param sqlEx - SQLServerException found as root cause.
	 * 
	 * @return compareString - Error Code and SQL State joined by an underscore.
	 */
	public String extractCompareString(SQLServerException sqlEx) {
		//extracting Error Code and SQL state and store in compareString for comparing with 
		//constants exceptions for determining correct exception corresponding to Error Code and SQL state 
		String compareString = sqlEx.getErrorCode() + "_" + sqlEx.getSQLState();
		// For example, error code 0 with state 08S01 gives "0_08S01". A null SQL state becomes the
		// text "null", which matches no constant.
		return compareString;
	}
	
	/**
	 * This method is handle exception and prepare correct exception based on compare
	 * string generated from extractCompareString().
	 * This method switches on various operation types.
	 * 
	 * @param ex - Exception thrown from Connector.
	 * @param nativeIdentity - Native Identity of an account.
	 * @param opType - An enum object representing operation type.
	 * @param compareString - function return string identified from exception
	 * message. 
	 * 
	 */
	public void prepareException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType, String compareString) throws ConnectorException{
		
		// Switching on a null enum throws NullPointerException, so a missing type falls back to
		// UNKNOWN and takes the default branch.
		if(opType==null)
			opType=IMSSQLExceptionHandlerService.ExceptionOperationTypes.UNKNOWN;
		//Determines various ConnectorException classes based on input operation type.
		switch (opType) {
		// Only test connection uses compareString. Every other operation gets the generic error,
		// whatever the cause.
		case TESTCONNECTION:
			handleTestConfigurationException(ex, compareString);
			break;
		default:
			// The detailed error gets the operation text and the root message as its
			// parameters.
			buildAndThrowException(ex, ConnectorException.class, "mssql_default_error", opType.toString(), null, nativeIdentity);
		}
	}

	
	/**
	 * This method creates ConnectorException based on Root Cause and compare string. After creating correct exception class, 
	 * this method will configure extrated error message from root cause and suggestion message based on compare string. 
	 * 
	 * @param rootException - Root Exception thrown from Connector.
	 * @param compareString - compareString function return string identified from exception message.
	 */
	public void handleTestConfigurationException(Exception rootException, String compareString) throws ConnectorException {
		//compareString generated in extractCompareString is compared with the known exception texts 
		//to configure detailed error message and suggestion for test connection operation. 
		//Example: If compareString equals EX_18456_S0001 then creates Detailed error message with throwing
		//InvalidConfigurationException and sets Possible Suggestion. 
		
		if (EX_18456_S0001.equals(compareString)) {
			buildAndThrowException(rootException, InvalidConfigurationException.class, "test_conf_mssql_invalidconfig_18456_S0001_error", null, "test_conf_mssql_invalidconfig_18456_S0001_suggestion",
					null);
		} 
		else if (EX_0_08S01.equals(compareString)) {
			buildAndThrowException(rootException, ConnectionFailedException.class, "test_conf_mssql_invalidconfig_0_08S01_error", null, "test_conf_mssql_invalidconfig_0_08S01_suggestion", null);
		}
		else if (EX_0_08001.equals(compareString)) {
			buildAndThrowException(rootException, InvalidConfigurationException.class, "test_conf_mssql_invalidconfig_0_08001_error", null, "test_conf_mssql_invalidconfig_0_08001_suggestion", null);
		}
		else if ((Util.stackToString(rootException).indexOf(EX_CLASS_NOT_FOUND) != -1)) {
			buildAndThrowException(rootException, InvalidConfigurationException.class, "test_conf_mssql_invalidconfig_ClassNotFoundException_error", null, "test_conf_mssql_invalidconfig_ClassNotFoundException_suggestion", null);
		}
		else if (EX_18470_S0001.equals(compareString)) {
			buildAndThrowException(rootException, InvalidConfigurationException.class, "test_conf_mssql_invalidconfig_18470_S0001_error", null, "test_conf_mssql_invalidconfig_18470_S0001_suggestion",null);
		}
		else {
			// This is the fallback for any unrecognised compareString, including a plain exception
			// message passed through for non-SQL failures.
			buildAndThrowException(rootException, ConnectorException.class, "mssql_default_error", null, null, null);
		}
	}
	
	/**
	 * This method throws ConnectorException identified in upstream and logs exception with log level "error".
	 * 
	 * @param rootException - root Exception 
	 * @param identifiedExClassType - Class type of ConnectorException identified
	 * @param errorMessageKey - The message bundle key to use as detailed error message for ConnectorException thrown.
	 * @param exOperationType - Text representing operation type.
	 * @param suggestionMessageKey - The message bundle key to use as suggestion message for ConnectorException thrown.
	 * @param nativeIdentity - Native identity of an account.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ConnectorException> void buildAndThrowException(Exception rootException, Class<T> identifiedExClassType, String errorMessageKey, 
			String exOperationType, String suggestionMessageKey, String nativeIdentity) throws T,ConnectorException {
		// The declared type can still be returned on the failure path below, where a plain
		// ConnectorException is thrown instead of T.
		ConnectorException connectorException = null;
		
		// newInstance needs an accessible no-argument constructor on the identified class.
		// Otherwise the catch below takes over.
		try {
			//creates new object of type specified in identifiedExClassType method parameter.
			connectorException = identifiedExClassType.newInstance();
			
			// This keeps the original failure as the cause, so callers and the log still see the
			// driver exception.
			connectorException.initCause(rootException);
			
			//detailed error message is set if errorMessageKey is not null.
			if (errorMessageKey != null) { 
				//if exOperationType is not null it is passed along with the root exception message as message parameters.
				if (exOperationType != null)
					connectorException.setDetailedError(errorMessageKey,new Object[] { exOperationType, rootException.getMessage() });
				else
					connectorException.setDetailedError(errorMessageKey,new Object[] { rootException.getMessage() });
			}
			
			//suggestion message is set if suggestionMessageKey is not null.
			if (suggestionMessageKey != null) {   
				// Suggestions take no message parameters.
				connectorException.setPossibleSuggestion(suggestionMessageKey,new Object[0]);
			}
		} catch (InstantiationException | IllegalAccessException objCreateEx) {
			// If reflection fails, this replaces the identified exception type, and no detailed
			// error or suggestion is set.
			throw new ConnectorException("Failed to instantiate exception object." + objCreateEx.getMessage(), null, objCreateEx);
		}
		
		// The exception is logged here, before it is thrown, with the exception itself passed to
		// the log so its stack trace is recorded.
		if (log.isErrorEnabled()) {
			//log exception with exOperationType and native identity
			//if nativeIdentity parameter is null we are not appending native identity to message
			if (nativeIdentity != null) 
			    log.error("Error occurred in " + exOperationType + " operation. Native identity: " + nativeIdentity + ". " + connectorException.getMessage(), connectorException);
			 else
				 log.error("Error occurred in " + exOperationType + ". " + connectorException.getMessage(), connectorException);
		} 
		
		// This always throws, and the runtime type is the identified subclass.
		throw connectorException;
	}

}
