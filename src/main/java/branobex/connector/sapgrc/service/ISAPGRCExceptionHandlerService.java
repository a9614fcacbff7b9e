package branobex.connector.sapgrc.service;

import branobex.connector.ConnectorException;

/**
 * SAP GRC Exception handler service
 * This interface is used to handle SAP GRC exceptions at one place
 */
public interface ISAPGRCExceptionHandlerService {

	/**
	 * SAP GRC Operation types
	 */
	public enum ExceptionOperationTypes {
		TESTCONNECTION("test configuration"),
		ITERATE("iterate"),
		GETOBJECT("get object"),
		CREATE("create"),
		MODIFY("modify"),
		DISABLE("disable"),
		ENABLE("enable");

		private final String exceptionOpType;

		private ExceptionOperationTypes(final String operation) {
			exceptionOpType = operation;
		}

		/**
		 * This label appears in the detailed error arguments and in log lines.
		 */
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
