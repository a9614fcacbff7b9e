/*
 * Declares one exception-handling callback that receives the failure, a message and an operation
 * type, together with message prefix strings and an enum whose labels name each connector
 * operation.
 */
package eldevan.connector.workdayaccounts;

public interface WorkdayAccountsExceptionHandlerService {

	public void handleException(Exception exception, String message, ExceptionOperationTypes opType);

	public static final String TEST_CONNECTION_FAILED = "Test Connection Failed: ";
	public static final String CREATE_FAILED = "Create Failed: ";
	public static final String AGGREGATION_FAILED = "Aggregation Failed: ";
	
	public static enum ExceptionOperationTypes {
		TESTCONNECTION("test configuration"), ITERATE("iterate"), GET_OBJECT("getObject"), CREATE("create"), UPDATE(
				"update"), DELETE("Delete"), DISABLE("disable"), ENABLE("enable"), UNLOCK("unlock"), SETPASSWORD(
						"set password"), UNKNOWN("Unknown");

		private final String exceptionOpType;

		private ExceptionOperationTypes(String exceptionOpType) {
			this.exceptionOpType = exceptionOpType;
		}

		/**
		 * Returns the readable label rather than the constant name, so SETPASSWORD prints "set
		 * password".
		 */
		@Override
		public String toString() {
			return this.exceptionOpType;
		}
	}

}
