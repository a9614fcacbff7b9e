package branobex.connector.sybase;

/**
 * Operations that SybaseExceptionHandlerService tells apart; UNKNOWN is the value before any
 * operation has started.
 */
public enum SybaseExceptionOperationTypes {
	UNKNOWN,
	TESTCONNECTION,
	ITERATE,
	GET_OBJECT
}
