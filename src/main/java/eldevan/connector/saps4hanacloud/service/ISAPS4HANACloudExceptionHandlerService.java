package eldevan.connector.saps4hanacloud.service;

import eldevan.ConnectorException;

/**
 * Turns a failure of an S/4HANA Cloud connector operation into the matching ConnectorException.
 */
public interface ISAPS4HANACloudExceptionHandlerService {

	/**
	 * Operations the handler tells apart.
	 */
	public enum ExceptionOperationTypes {
		TESTCONNECTION,
		ITERATE,
		UPDATE,
		READ
	}

	/**
	 * @param ex failure caught by the connector
	 * @param nativeIdentity native identity of the object, or null
	 * @param opType operation that failed
	 * @throws ConnectorException of the subtype that fits the failure
	 */
	public void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType)
			throws ConnectorException;
}
