package branobex.connector.sap.sapdirect.serviceimpl;

import com.sap.conn.jco.ConversionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidRequestException;
import branobex.connector.sap.sapdirect.service.ISAPDirectExceptionHandlerService;
import branobex.tools.Message;

/**
 * This class is declared to handle SAP Direct exceptions at one place
 * 
 */
public class SAPDirectExceptionHandlerService implements ISAPDirectExceptionHandlerService {
	
	private static Log log = LogFactory.getLog(SAPDirectExceptionHandlerService.class);

	public SAPDirectExceptionHandlerService() {
	}

	@Override
	public void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType)
			throws ConnectorException {
		// A null opType falls back to UNKNOWN, because switching on a null enum would throw
		// NullPointerException.
		if(null == opType){
			opType = ExceptionOperationTypes.UNKNOWN;
		}

		// Every branch ends in buildAndThrowException, so this method never returns normally.
		switch (opType) {
			case TESTCONNECTION:
					preOperationExceptionCheck(ex, opType);
				break;
			case ITERATE:
					preOperationExceptionCheck(ex, opType);
				break;
			case GETOBJECT:
				preOperationExceptionCheck(ex, opType);
				break;
			case CREATE:
			case MODIFY:
			case DELETE:
			case DISABLE:
			case ENABLE:
			case UNLOCK:
					handleProvisionException(ex, nativeIdentity, opType.toString());
				break;
			default:
				// Reached only for UNKNOWN, which includes a null opType.
				buildAndThrowException(ex, ConnectorException.class, "sapdirect_exception_default_error", ExceptionOperationTypes.UNKNOWN.toString(), null, nativeIdentity);
				break;
		}
	}

	/**
	 * Perform pre-operation exception checks like insufficient permission, invalid configuration etc.
	 * 
	 * @param ex Root Exception
	 * @param opType Operation type. See {@link ExceptionOperationTypes}
	 * @throws ConnectorException
	 */
	private void preOperationExceptionCheck(Exception ex, ExceptionOperationTypes opType)
			throws ConnectorException {
		
		// A null message is treated as empty so the contains checks below cannot fail.
		String detailedMsg = ex.getMessage() != null ? ex.getMessage(): "";
		// The table name is the text after the last colon. For example, "NOT_AUTHORIZED: USR02"
		// gives " USR02", including the leading space. A message with no colon gives "".
		String tableName = detailedMsg.contains(":")?detailedMsg.substring(detailedMsg.lastIndexOf(':') + 1):"";
	
		// The permission check comes first, so a message that also contains "Deprecated version"
		// still yields InsufficientPermissionException.
		if ((ex instanceof ConnectorException && detailedMsg.contains(INSUFFICIENT_PERMISSION_ERROR))
				|| detailedMsg.contains(INSUFFICIENT_PERMISSION_JCO_ERROR_CODE) ) {
			detailedMsg = new Message("aggregate_sapdirect_insufficient_permission_suggestion", tableName).toString();
			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), opType.toString(), detailedMsg, null);
		} else if (detailedMsg.contains("Deprecated version")) {
			buildAndThrowException(ex, InvalidConfigurationException.class, detailedMsg, opType.toString(), "sap_deprecated_jar_suggestion", null);
		} else {
			buildAndThrowException(ex, ConnectorException.class, "sapdirect_exception_default_error", opType.toString(), null, null);
		}
	}

	/**
	 * Perform exception checks on provisioning operations like invalid date format, deprecated library version etc.
	 * 
	 * @param ex Root Exception
	 * @param nativeIdentity Native identity of an object being provisioned.
	 * @param exceptionOpType Operation type. See {@link ExceptionOperationTypes}
	 * @throws ConnectorException
	 */
	private void handleProvisionException(Exception ex, String nativeIdentity, String exceptionOpType)
			throws ConnectorException {
		
		String exMessage = ex.getMessage();
		// Both conditions are required: the cause must be a JCo ConversionException and the
		// message must carry the marker.
		if(null != exMessage && ex.getCause() instanceof ConversionException && exMessage.contains(JCO_DATE_CONVERSION_EXCEPTION)) {
			buildAndThrowException(ex, InvalidRequestException.class, exMessage.replace(JCO_DATE_CONVERSION_EXCEPTION, ""), exceptionOpType, "sap_invalid_date_format_error", nativeIdentity);
		} else if (null != exMessage && exMessage.contains("Deprecated version")) {
			// No native identity is passed here, so the log line omits it.
			buildAndThrowException(ex, InvalidConfigurationException.class, exMessage, exceptionOpType, "sap_deprecated_jar_suggestion", null);
		} else {
			buildAndThrowException(ex, ConnectorException.class, "sapdirect_exception_default_error", exceptionOpType, null, null);
		}
	}
	
	
	/**
	 * @param rootException The exception to be processed.
	 * @param identifiedExClassType The identified Exception class types are need to be mentioned. For E.g. ConnectorException.class, InsufficientPermissionException.class etc. These classes should be the subclasses of {@link ConnectorException}
	 * @param errorMessageKey Message key for detailed error. Used in {@link ConnectorException#setDetailedError(String, Object[])}.
	 * @param nativeIdentity Native identity of object being processed . Can be null if identity is not yet created. For E.g. create operation
	 * @param exOperationType Operation type. See {@link ExceptionOperationTypes}
	 * @param suggestionMessageKey Message key for Suggestion. Used in {@link ConnectorException#setPossibleSuggestion(String, Object[])}.
	 * @throws identifiedExClassType The exception type passed in identifiedExClassType 
	 * @throws ConnectorException Occurs when the exception object of identifiedExClassType cannot be instantiated.
	 */
	private <T extends ConnectorException> void buildAndThrowException(Exception rootException, Class<T> identifiedExClassType, String errorMessageKey, String exOperationType, String suggestionMessageKey, String nativeIdentity) throws T,
			ConnectorException {

		T identifiedException;
		try {
			// This needs an accessible no-arg constructor; otherwise a plain ConnectorException is
			// thrown instead.
			identifiedException = identifiedExClassType.newInstance();
			// Keeps the original exception as the cause of the one that is thrown.
			identifiedException.initCause(rootException);

			if (null != errorMessageKey) {
				// The message arguments are the operation label first, then the root exception's
				// message.
				identifiedException.setDetailedError(errorMessageKey, new Object[]{exOperationType, rootException.getMessage()});
			} 

			if (null != suggestionMessageKey) {
				// The suggestion message gets no arguments.
				identifiedException.setPossibleSuggestion(suggestionMessageKey, new Object[0]);
			} 
		} catch (InstantiationException | IllegalAccessException objCreateEx) {
			throw new ConnectorException("Failed to instantiate exception object."+ objCreateEx.getMessage(), null, objCreateEx);
		}

		if (log.isErrorEnabled()){
			if(null != nativeIdentity){
				log.error("Error occurred in "+exOperationType+" operation. Native identity: "+nativeIdentity+". "+identifiedException.getMessage(), identifiedException);
			} else {
				log.error("Error occurred in "+exOperationType+". "+identifiedException.getMessage(), identifiedException);
			}
		} 

		// This is reached on every path, so the method always throws.
		throw identifiedException;
	}

}
