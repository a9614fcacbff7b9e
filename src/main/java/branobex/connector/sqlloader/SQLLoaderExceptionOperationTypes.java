package branobex.connector.sqlloader;

/**
 * Operations of the SQL loader that SQLLoaderExceptionHandlerService tells apart; UNKNOWN is the
 * value before any operation has started.
 */
public enum SQLLoaderExceptionOperationTypes {
	UNKNOWN,
	TESTCONNECTION,
	ITERATE
}
