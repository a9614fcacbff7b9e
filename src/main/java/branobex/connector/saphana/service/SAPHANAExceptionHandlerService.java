package branobex.connector.saphana.service;

import branobex.connector.ConnectorException;

/**
 * Turns a failure of a SAP HANA connector operation into the ConnectorException that carries the
 * message and suggestion the host shows.
 */
public interface SAPHANAExceptionHandlerService {

	/**
	 * Operations the handler tells apart; GETCONNECTION is opening the database connection.
	 */
	public enum ExceptionOperationTypes {
		GETCONNECTION
	}

	/**
	 * @param ex failure caught by the connector
	 * @param nativeIdentity native identity of the object, or null
	 * @param opType operation that failed
	 * @throws ConnectorException always, of the subtype that fits the failure
	 */
	public void handleSAPHANAException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType)
			throws ConnectorException;
}
