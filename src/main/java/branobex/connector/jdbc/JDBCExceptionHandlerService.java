package branobex.connector.jdbc;

import connector.common.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.mssql.service.IMSSQLExceptionHandlerService;
import branobex.connector.mssql.serviceimpl.MSSQLExceptionHandler;
import branobex.connector.oracledb.ExceptionHandlerService;
import branobex.connector.oracledb.ExceptionOperationTypes;
import branobex.connector.sybase.SybaseExceptionHandlerService;
import branobex.connector.sybase.SybaseExceptionOperationTypes;

public class JDBCExceptionHandlerService {

	private static Log log = LogFactory.getLog(JDBCExceptionHandlerService.class);
	private static final String EX_01ZZZ = "01ZZZ";
	private static final String ORA = "ORA";
	private static final String SYBASE_ERROR_CODE = "JZ";
	private final static String EX_CLASS_NOT_FOUND = "java.lang.ClassNotFoundException";
	
    /**
     * Handle the JDBC execution error exception
     * @param ex
     * @param nativeIdentity
     * @param opType
     * @throws ConnectorException
     */
	public void handleJDBCException(Exception ex, String nativeIdentity, JDBCExceptionOperationTypes opType)
			throws ConnectorException {
		// A ConnectorException that already carries a detailed error is wrapped and rethrown at
		// once, so it never reaches the database routing below and no generic message key is
		// applied to it.
		if((ex instanceof ConnectorException) && (((ConnectorException)ex).getDetailedError() != null )) {
			throw new ConnectorException(ex);
		}		
		// Only TESTCONNECTION and ITERATE get database-specific routing; every other operation
		// type gets the generic default error carrying the native identity.
		switch(opType) {
			case TESTCONNECTION:
				handleTestConfigurationException(ex);
				break;
			case ITERATE:
				handleIterateObjectsException(ex);
				break;
			default:
				 buildAndThrowException(ex, ConnectorException.class, "con_oracle_exception_default_error",
					null, null,nativeIdentity);	
				 break;
		}
	}
	
    /**
     * Handles exceptions in case of test connection error
     * @param ex
     * @throws ConnectorException
     */
	private void handleTestConfigurationException(Exception ex) throws ConnectorException {
		ExceptionHandlerService excpHandleandleOracle = null;
	    MSSQLExceptionHandler mssqlExcpHandle = null;
	    SybaseExceptionHandlerService sybaseExp = null;
		
		//Checking Error Message from JDBC error
		String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
		//Route the error to the handler of the matching database; 01ZZZ and JZ codes go to Sybase
		if (exceptionMessage.contains(ORA)) {
			excpHandleandleOracle = new ExceptionHandlerService();
			excpHandleandleOracle.handleOracleDBException(ex, null, ExceptionOperationTypes.TESTCONNECTION);
		} else if (ex.getCause() != null && ex.getCause().toString().contains("SQLServerException")) {
			mssqlExcpHandle = new MSSQLExceptionHandler();
			mssqlExcpHandle.handleException(ex, null,
					IMSSQLExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION);
		}  else if (exceptionMessage.contains("The Network Adapter could not establish the connection")) {
			buildAndThrowException(ex, ConnectionFailedException.class,
					"con_test_conf_jdbc_invalidconfig_exception_network_error", null,
					"con_test_conf_jdbc_invalidconfig_exception_network_suggestion", null);
		} else if(exceptionMessage.contains(EX_01ZZZ) || exceptionMessage.contains(SYBASE_ERROR_CODE)) {
			sybaseExp = new SybaseExceptionHandlerService();
			sybaseExp.handleDBException(ex, null, SybaseExceptionOperationTypes.TESTCONNECTION);
		}
		else if(Util.stackToString(ex).indexOf(EX_CLASS_NOT_FOUND) != -1) {
			buildAndThrowException(ex, InvalidConfigurationException.class,
					"con_test_conf_jdbc_invalidconfig_exception_network_error_classnotfound", null,
					"test_conf_invalidconfig_ClassNotFoundException_suggestion", null);		
		} else {
			buildAndThrowException(ex, ConnectorException.class, "con_jdbc_exception_default_error", null, null, null);
		}
	}
	
    /**
     * Handles Exception in case of Iterate Object
     * @param ex
     * @throws ConnectorException
     */
	private void handleIterateObjectsException(Exception ex) throws ConnectorException {
		ExceptionHandlerService excpHandleandleOracle = null;
	    MSSQLExceptionHandler mssqlExcpHandle = null;
	    SybaseExceptionHandlerService sybaseExp = null;
		
		//Checking Error Message from JDBC error
		String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
		//Route the error to the handler of the matching database; 01ZZZ and JZ codes go to Sybase
		if (exceptionMessage.contains(ORA)) {
			excpHandleandleOracle = new ExceptionHandlerService();
			excpHandleandleOracle.handleOracleDBException(ex, null, ExceptionOperationTypes.ITERATE);
		} else if (ex.getCause() != null && ex.getCause().toString().contains("SQLServerException")) {
			mssqlExcpHandle = new MSSQLExceptionHandler();
			mssqlExcpHandle.handleException(ex,  null, IMSSQLExceptionHandlerService.ExceptionOperationTypes.ITERATE);
		} else if (exceptionMessage.contains("The Network Adapter could not establish the connection")) {
			buildAndThrowException(ex, ConnectionFailedException.class,
					 "con_test_conf_jdbc_invalidconfig_exception_network_error", null,
					 "con_test_conf_jdbc_invalidconfig_exception_network_suggestion", null);
		} else if(exceptionMessage.contains(EX_01ZZZ) || exceptionMessage.contains(SYBASE_ERROR_CODE)) {
			sybaseExp = new SybaseExceptionHandlerService();
			sybaseExp.handleDBException(ex, null, SybaseExceptionOperationTypes.ITERATE);
		} else if(Util.stackToString(ex).indexOf(EX_CLASS_NOT_FOUND) != -1) {
			buildAndThrowException(ex, InvalidConfigurationException.class,
					"con_test_conf_jdbc_invalidconfig_exception_network_error_classnotfound", null,
					"test_conf_invalidconfig_ClassNotFoundException_suggestion", null);		
		} else {
			buildAndThrowException(ex, ConnectorException.class, "con_jdbc_exception_default_error", null, null, null);
		}
	}
	
    /**
     * Prepare the connector exception for the given exception arguments
     * @param rootException Actual exception which need to be parsed to standard exception
     * @param identifiedExClassType Exception class which need to throw depending on the identified error
     * @param errorMessageKey Message catalog key of the detailed error
     * @param exOperationType Operation type for which the exception is thrown
     * @param suggestionMessageKey Message catalog key of the possible suggestion to user
     * @param nativeIdentity Native identity value for which the error is thrown
     * @throws T Standard connector exception for the identified native error
     * @throws ConnectorException
     */
	private <T extends ConnectorException> void buildAndThrowException(Exception rootException,
			Class<T> identifiedExClassType, String errorMessageKey, String exOperationType, String suggestionMessageKey,
			String nativeIdentity) throws T, ConnectorException {
		ConnectorException connectorEx = null;
		try {
			// The target exception class needs an accessible no-argument constructor; reflective
			// creation failures are turned into a plain ConnectorException instead.
			connectorEx = identifiedExClassType.newInstance();
			connectorEx.initCause(rootException);
			if (errorMessageKey != null) {
				// With an operation type the message arguments are {operation, root message};
				// without one they are just {root message}, so the catalog entry must expect that
				// shape.
				if (exOperationType != null) {
					connectorEx.setDetailedError(errorMessageKey,
							new Object[] { exOperationType, rootException.getMessage() });
				} else {
					connectorEx.setDetailedError(errorMessageKey, new Object[] { rootException.getMessage() });
				}
			}

			if (suggestionMessageKey != null) {
				connectorEx.setPossibleSuggestion(suggestionMessageKey, new Object[] {});
			}
		} catch (InstantiationException | IllegalAccessException objCreateEx) {
			throw new ConnectorException("Failed to instantiate exception object." + objCreateEx.getMessage(), null,
					objCreateEx);
		}
		if (log.isErrorEnabled()) {
			if (nativeIdentity != null) {
				log.error("Error occurred in " + exOperationType + " operation. Native identity: " + nativeIdentity
						+ ". " + connectorEx.getMessage(), connectorEx);
			} else {
				log.error("Error occurred in " + exOperationType + ". " + connectorEx.getMessage(), connectorEx);
			}
		}
		// This method never returns normally; callers rely on it to end the branch with a throw.
		throw connectorEx;
	}

}
