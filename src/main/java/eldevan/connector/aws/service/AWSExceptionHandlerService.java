package eldevan.connector.aws.service;

import eldevan.ConnectorException;

/**
 * Turns a failure of an AWS connector operation into the ConnectorException that carries the
 * message and suggestion the host shows.
 */
public interface AWSExceptionHandlerService {

	/**
	 * Operations the handler tells apart; UNKNOWN is the state before any operation started.
	 */
	public enum ExceptionOperationTypes {
		UNKNOWN, TESTCONNECTION, ITERATE, CREATE, UPDATE, DELETE, ENABLE, DISABLE, SETPASSWORD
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
