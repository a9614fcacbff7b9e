package branobex.connector.sap.saphr.service;

import branobex.connector.ConnectorException;

/**
 * SAP HR Exception handler service
 * This interface is used to handle SAP HR exceptions at one place
 */
public interface ISAPHRExceptionHandlerService {

	/**
	 * SAP HR Operation types
	 */
	public enum ExceptionOperationTypes {
		TESTCONNECTION("test configuration"),
		ITERATE("iterate"),
		GETOBJECT("get object"),
		UNKNOWN("Unknown");

		private final String exceptionOpType;

		private ExceptionOperationTypes(final String operation) {
			exceptionOpType = operation;
		}

		@Override
		public String toString() {
			return exceptionOpType;
		}
	}

	/**
	 * @param ex Root Exception
	 * @param nativeIdentity Native identity of an object being processed.
	 * 						 Can be null if object is not yet created/ calling test connection.
	 * @param opType See {@link ExceptionOperationTypes}
	 * @throws ConnectorException
	 */
	public void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType) throws ConnectorException;

}
