package branobex.connector.sap.sapdirect.service;

import branobex.connector.ConnectorException;

/**
 * SAP Direct Exception handler service
 * This interface is used to handle SAP Direct exceptions at one place
 */
public interface ISAPDirectExceptionHandlerService {

	/**
	 * Matched as a plain substring of the message, and only when the exception is a
	 * ConnectorException.
	 */
	static final String INSUFFICIENT_PERMISSION_ERROR = "NOT_AUTHORIZED";
	/**
	 * Matched as a plain substring of any exception's message, whatever the exception type.
	 */
	static final String INSUFFICIENT_PERMISSION_JCO_ERROR_CODE = "126";
	/**
	 * This marker is removed from the message before it is used as the detailed error text.
	 */
	static final String JCO_DATE_CONVERSION_EXCEPTION = "JcoDateConversionException";

	/**
	 * SAPDirect Operation types
	 */
	public enum ExceptionOperationTypes {
		TESTCONNECTION("test configuration"),
		ITERATE("iterate"),
		CREATE("create"),
		MODIFY("modify"),
		DELETE("Delete"),
		DISABLE("disable"),
		ENABLE("enable"),
		UNLOCK("unlock"),
		UNKNOWN("Unknown"),
		GETOBJECT("get object");
		
		private final String exceptionOpType;
		 
        private ExceptionOperationTypes(final String operation){
        	exceptionOpType = operation;
        }
        
        /**
         * This label appears in the detailed error arguments and in log lines, so changing it
         * changes user-visible text.
         */
        @Override
       public String toString(){
           return exceptionOpType;
       }
	}
	
	/**
	 * 
	 * @param ex Root Exception
	 * @param nativeIdentity Native identity of an object being processed.
	 * 						 Can be null if object is not yet created/ calling test connection.
	 * @param opType See {@link ExceptionOperationTypes}
	 * @throws ConnectorException 
	 */
	public void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType) throws ConnectorException;

}
