package branobex.connector.mssql.service;

import branobex.connector.ConnectorException;

/**
 * Turns a failure of a SQL Server connector operation into the matching ConnectorException.
 */
public interface IMSSQLExceptionHandlerService {

	/**
	 * Operations the handler tells apart; UNKNOWN is the value before any operation has started.
	 */
	public enum ExceptionOperationTypes {
		UNKNOWN,
		TESTCONNECTION,
		ITERATE
	}

	/**
	 * @param ex failure caught by the connector
	 * @param nativeIdentity native identity of the object, or null
	 * @param opType operation that failed
	 * @throws ConnectorException always, of the subtype that fits the failure
	 */
	public void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType)
			throws ConnectorException;
}
