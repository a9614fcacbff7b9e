package branobex.connector.successfactors;

import branobex.connector.ConnectorException;

/**
 * Turns an exception raised during one of the connector's operations into the ConnectorException
 * the host is given, according to the operation it was raised in.
 */
public interface IMSFExceptionHandlerService {

	/** The connector operations an exception can be raised in. */
	enum ExceptionOperationTypes {
		TESTCONNECTION, ITERATE, GETOBJECT, CREATE, MODIFY, ENABLE, DISABLE
	}

	void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType)
			throws ConnectorException;
}
