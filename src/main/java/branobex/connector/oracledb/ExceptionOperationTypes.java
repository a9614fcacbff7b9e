package branobex.connector.oracledb;

/**
 * Operations that ExceptionHandlerService tells apart for the Oracle database connector; UNKNOWN
 * is the value before any operation has started.
 */
public enum ExceptionOperationTypes {
	UNKNOWN,
	TESTCONNECTION,
	ITERATE,
	GETOBJECT,
	CREATE,
	MODIFY,
	DELETE,
	ENABLE,
	DISABLE,
	UNLOCK
}
