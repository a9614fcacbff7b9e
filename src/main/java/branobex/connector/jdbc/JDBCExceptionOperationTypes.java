package branobex.connector.jdbc;

/**
 * Operations of the JDBC connector that JDBCExceptionHandlerService tells apart; UNKNOWN is the
 * value before any operation has started.
 */
public enum JDBCExceptionOperationTypes {
	UNKNOWN,
	TESTCONNECTION,
	ITERATE
}
