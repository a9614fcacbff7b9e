package branobex.connector.oracleebs;

/**
 * Constants holds the exception operation types
 *
 */
public enum OracleEBSExceptionOperationTypes{
   
	/**
	 * Constant within the Exception if exception occured during
	 * Test configuration operation.
	 */
     TESTCONNECTION ("Test configuration"),
     
     /**
 	 * Constant within the Exception if exception occured during
 	 * Aggregation.
 	 */
     ITERATE ("Aggregation"),
     
      /**
 	 * Constant within the Exception if exception occured during
 	 * create operation.
 	 */
     CREATE ("Create"),
     
      /**
 	 * Constant within the Exception if exception occured during
 	 * update operation.
 	 */
     MODIFY ("Modify"),
     
      /**
 	 * Constant within the Exception if exception occured during
 	 * delete operation.
 	 */
     DELETE ("Delete"),
     
      /**
 	 * Constant within the Exception if exception occured during
 	 * disable operation.
 	 */
     DISABLE ("Disable"),
     
      /**
 	 * Constant within the Exception if exception occured during
 	 * enable operation.
 	 */
     ENABLE ("Enable"),
     
      /**
 	 * Constant within the Exception if exception occured during
 	 * unlock operation.
 	 */
     UNLOCK ("Unlock"),
     
      /**
 	 * Constant within the Exception if exception occured during
 	 * unknown operation.
 	 */
     UNKNOWN ("Unknown"),
     
      /**
 	 * Constant within the Exception if exception occured during
 	 * get operation.
 	 */
     GET ("Get"),
     
    /**
	 * Constant within the Exception if exception occured during
	 * provisioning operation.
	 */
	PROVISION("Provisioning");
    
	/**
	 * Exception Operation
	 */
	private final String exceptionOpType;
	
	/**
	 * Constructor
	 * @param operationType Operation type of the exception
	 */	
	OracleEBSExceptionOperationTypes(String operationType)
	{
	// The label, not the constant name, is what messages show; ITERATE, for example, prints as
	// "Aggregation".
	exceptionOpType = operationType;
	}
	
	/**
	 * to return the exception operation type
	 */	
	 @Override
	public String toString() { 
	    // Because this differs from name(), valueOf must be given the constant name, such as
	    // "ITERATE", not the label it prints.
	    return exceptionOpType;
	   }
}
