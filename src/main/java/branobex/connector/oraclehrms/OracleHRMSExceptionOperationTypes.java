package branobex.connector.oraclehrms;

/**
 * Operations that OracleHRMSExceptionHandlerService tells apart for the Oracle Applications HRMS
 * connector; UNKNOWN is the value before any operation has started. Each prints as its label,
 * which the handler passes into its messages.
 */
public enum OracleHRMSExceptionOperationTypes {

	TESTCONNECTION("Test configuration"),

	ITERATE("Aggregation"),

	GET("Get"),

	CREATE("Create"),

	MODIFY("Modify"),

	DISABLE("Disable"),

	PROVISION("Provisioning"),

	UNKNOWN("Unknown");

	private final String exceptionOpType;

	OracleHRMSExceptionOperationTypes(String operationType) {
		exceptionOpType = operationType;
	}

	@Override
	public String toString() {
		return exceptionOpType;
	}
}
