package eldevan.connector.peoplesoft;

/**
 * Operations of the PeopleSoft connector that PeopleSoftDirectExceptionHandler tells apart;
 * UNKNOWN is the value before any operation has started.
 */
public enum PeopleSoftDirectExceptionOpTypes {
	UNKNOWN,
	TESTCONNECTION,
	ITERATE,
	READ,
	CREATE,
	UPDATE,
	DELETE,
	ENABLE,
	DISABLE,
	UNLOCK,
	SET_PASSWORD
}
