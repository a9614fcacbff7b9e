package branobex.connector.oraclehrms;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidConfigurationException;

/**
 * Translates a raw exception into a ConnectorException subtype by searching its message text for
 * known codes and phrases. Every path through handleException ends in a throw, so callers never
 * see it return normally.
 */
public class OracleHRMSExceptionHandlerService {

	private static Log log = LogFactory.getLog(OracleHRMSExceptionHandlerService.class);

	/**
	 * Codes are matched with contains(), so they are found anywhere in the message, including
	 * inside nested or chained text.
	 */
	private static final String ORA_01017 = "ORA-01017";

	private static final String ORA_28000 = "ORA-28000";

	private static final String ORA_00942 = "ORA-00942";

	private static final String ORA_01031 = "ORA-01031";
	
	private static final String ORA_01045 = "ORA-01045";

	/**
	 * Matched as an exact, case-sensitive substring, so this must equal the text exactly.
	 */
	private static final String NETWORK_ADAPTER_ERROR = "The Network Adapter could not establish the connection";

	/**
	 * Handle Exception
	 */
	public void handleException(Exception ex, String nativeIdentity, OracleHRMSExceptionOperationTypes opType) throws ConnectorException {

		// If exception is already ConnectorException and has translation message,
		// just throw it
		if (ex instanceof ConnectorException) {
			// A ConnectorException without a detailed error is not rethrown here. It goes through
			// translation like any other exception and is wrapped as the cause of a new one.
			if (((ConnectorException) ex).getDetailedError() != null) {
				throw (ConnectorException) ex;
			}
		}

		// Exceptions without a message are matched against an empty text
		String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
		// A null opType becomes UNKNOWN and falls to the default case, so the opType.toString()
		// calls in the named cases never see null.
		OracleHRMSExceptionOperationTypes exOperationType = opType != null ? opType
				: OracleHRMSExceptionOperationTypes.UNKNOWN;

		// preOperationCheck returns normally when nothing matches. The handler after it then
		// throws the generic error, which is why both calls are needed.
		switch (exOperationType) {

		case TESTCONNECTION:
			// Test connection skips preOperationCheck because its own chain holds the same checks
			// plus a final generic throw.
			handleTestConfigurationException(ex, exceptionMessage, opType.toString());
			break;
		case ITERATE:
			// Run pre-input check to identify common exceptions
			preOperationCheck(ex, exceptionMessage, opType.toString());
			// If common exception is not identified, control will land here.
			handleIterateObjectsException(ex, exceptionMessage, opType.toString());
			break;
		case CREATE:
			preOperationCheck(ex, exceptionMessage, opType.toString());
			// If common exception is not identified, control will land here.
			handleProvisionException(ex, exceptionMessage, opType.toString());
			break;
		case DISABLE:
			preOperationCheck(ex, exceptionMessage, opType.toString());
			// If common exception is not identified, control will land here.
			handleDisableException(ex, exceptionMessage, opType.toString(), nativeIdentity);
			break;
		case GET:
			// Only ORA-00942 is recognised for GET. Login, lock, network and ORA-01031 errors all
			// get the generic error here.
			handleGetObjectException(ex, exceptionMessage, opType.toString());
			break;
		case PROVISION:
			preOperationCheck(ex, exceptionMessage, opType.toString());
			// If common exception is not identified, control will land here.
			handleProvisionException(ex, exceptionMessage, opType.toString());
			break;
		default:
			// This is the only path that hands nativeIdentity to the builder, so only here does
			// the log line include it.
			buildAndThrowException(ex, ConnectorException.class, "con_oracle_exception_default_error", null,
					null, nativeIdentity);
			break;
		}
		

	}

	/**
	 * Handler method similar to preOperationCheck for Disable operation
	 * 
	 * @param ex               : Exception object
	 * @param exceptionMessage : Exception message
	 * @param exOperationType  : Operation type
	 * @throws ConnectorException
	 */
	private void handleDisableException(Exception ex, String exceptionMessage, String exOperationType, String nativeIdentity)
			throws ConnectorException {

		// Both texts must be present; ORA-20001 with any other wording gets the generic error.
		if (exceptionMessage.contains("ORA-20001") && exceptionMessage.contains("Person type must be a type of EMP at actual termination date")) {
			// Throwing: InvalidConfigurationException with SUGGESTION:
			// con_oracle_hrms_disable_emp_exception_suggestion.
			buildAndThrowException(ex, InvalidConfigurationException.class,
					"con_oracle_hrms_disable_emp_exception_error", null,
					"con_oracle_hrms_disable_emp_exception_suggestion", null);
		}
		
		else {
			buildAndThrowException(ex, ConnectorException.class,
					"con_oracle_hrms_exception_default_error", null, null, null);
		}

		
		
	}

	/**
	 * Handler method similar to preOperationCheck for Provision operation
	 * 
	 * @param ex               : Exception object
	 * @param exceptionMessage : Exception message
	 * @param exOperationType  : Operation type
	 * @throws ConnectorException
	 */
	private void handleProvisionException(Exception ex, String exceptionMessage, String exOperationType)
			throws ConnectorException {

		// if there are no other matching exceptions.
		// Throwing: DEFAULT ConnectorException with NULL SUGGESTION.
		buildAndThrowException(ex, ConnectorException.class,
				"con_oracle_hrms_exception_default_error", null, null, null);

	}

	/**
	 * Handler method similar to preOperationCheck for Iterate operation
	 * 
	 * @param ex               : Exception object
	 * @param exceptionMessage : Exception message
	 * @param exOperationType  : Operation type
	 * @throws ConnectorException
	 */
	private void handleIterateObjectsException(Exception ex, String exceptionMessage, String exOperationType)
			throws ConnectorException {

		// if there are no other matching exceptions.
		// Throwing: DEFAULT ConnectorException with NULL SUGGESTION.
		buildAndThrowException(ex, ConnectorException.class,
				"con_oracle_hrms_exception_default_error", null, null, null);

	}

	/**
	 * Handles multiple exception when performing certain operation
	 * 
	 * @param ex               : Exception object
	 * @param exceptionMessage : Exception message
	 * @param exOperationType  : Operation type
	 * @throws ConnectorException
	 */
	private void preOperationCheck(Exception ex, String exceptionMessage, String exOperationType)
			throws ConnectorException {

		// The first match wins, so order matters. A message holding both ORA-01017 and ORA-00942
		// is reported as invalid configuration, not as a permission problem.
		if (exceptionMessage.contains(ORA_01017)) {
			// Throwing: InvalidConfigurationException with SUGGESTION:
			// con_test_conf_oracle_hrms_invalidconfig_exception_null_password_suggestion.
			buildAndThrowException(ex, InvalidConfigurationException.class,
					"con_test_conf_oracle_hrms_invalidconfig_exception_error", null,
					"con_test_conf_oracle_hrms_invalidconfig_exception_null_password_suggestion", null);
		}

		else if (exceptionMessage.contains(ORA_28000)) {
			// Throwing: InvalidConfigurationException with SUGGESTION:
			// con_test_conf_oracle_hrms_invalidconfig_exception_userlock_suggestion.
			buildAndThrowException(ex, InvalidConfigurationException.class,
					"con_test_conf_oracle_hrms_invalidconfig_exception_error", null,
					"con_test_conf_oracle_hrms_invalidconfig_exception_userlock_suggestion", null);
		}

		else if (exceptionMessage.contains(NETWORK_ADAPTER_ERROR)) {
			// Throwing: ConnectionFailedException with SUGGESTION:
			// con_test_conf_oracle_hrms_invalidconfig_exception_network_suggestion.
			buildAndThrowException(ex, ConnectionFailedException.class,
					"con_test_conf_oracle_hrms_invalidconfig_exception_error", null,
					"con_test_conf_oracle_hrms_invalidconfig_exception_network_suggestion", null);
		}
		else if(exceptionMessage.contains(ORA_01045)) {
			
			// Passing the operation type makes the message parameters {opType, message} instead of
			// {message}, so these keys expect two arguments.
			buildAndThrowException(ex, InsufficientPermissionException.class,
					"con_test_conf_oracle_hrms_insufficientPermission_exception_01045_error", exOperationType,
					"con_test_conf_oracle_hrms_insufficientPermission_exception_01045_suggestion", null);
			
		}

		else if (exceptionMessage.contains(ORA_00942) || exceptionMessage.contains(ORA_01031)) {
			// Throwing: InsufficientPermissionException with SUGGESTION:
			// con_get_object_oracle_hrms_invalidconfig_exception_00942_suggestion.
			buildAndThrowException(ex, InsufficientPermissionException.class,
					"con_get_object_oracle_hrms_invalidconfig_exception_00942_error", exOperationType,
					"con_get_object_oracle_hrms_invalidconfig_exception_00942_suggestion", null);
		}

	}

	/**
	 * Handle exceptions thrown during test configuration check.
	 * 
	 * @param ex               : Exception object
	 * @param exceptionMessage : Exception message
	 * @param exOperationType  : Operation type
	 * @throws ConnectorException
	 */
	private void handleTestConfigurationException(Exception ex, String exceptionMessage, String exOperationType)
			throws ConnectorException {

		// Same checks and order as preOperationCheck, but ending in a generic throw instead of
		// returning.
		if (exceptionMessage.contains(ORA_01017)) {
			// Throwing: InvalidConfigurationException with SUGGESTION:
			// con_test_conf_oracle_hrms_invalidconfig_exception_null_password_suggestion.
			buildAndThrowException(ex, InvalidConfigurationException.class,
					"con_test_conf_oracle_hrms_invalidconfig_exception_error", null,
					"con_test_conf_oracle_hrms_invalidconfig_exception_null_password_suggestion", null);

		}

		else if (exceptionMessage.contains(ORA_28000)) {
			// Throwing: InvalidConfigurationException with SUGGESTION:
			// con_test_conf_oracle_hrms_invalidconfig_exception_userlock_suggestion.
			buildAndThrowException(ex, InvalidConfigurationException.class,
					"con_test_conf_oracle_hrms_invalidconfig_exception_error", null,
					"con_test_conf_oracle_hrms_invalidconfig_exception_userlock_suggestion", null);
		}

		else if (exceptionMessage.contains(NETWORK_ADAPTER_ERROR)) {
			// Throwing: ConnectionFailedException with SUGGESTION:
			// con_test_conf_oracle_hrms_invalidconfig_exception_network_suggestion.
			buildAndThrowException(ex, ConnectionFailedException.class,
					"con_test_conf_oracle_hrms_invalidconfig_exception_error", null,
					"con_test_conf_oracle_hrms_invalidconfig_exception_network_suggestion", null);
		}
		else if(exceptionMessage.contains(ORA_01045)) {
			
			buildAndThrowException(ex, InsufficientPermissionException.class,
					"con_test_conf_oracle_hrms_insufficientPermission_exception_01045_error", exOperationType,
					"con_test_conf_oracle_hrms_insufficientPermission_exception_01045_suggestion", null);
			
		}

		else if (exceptionMessage.contains(ORA_00942) || exceptionMessage.contains(ORA_01031)) {
			// Throwing: InsufficientPermissionException with SUGGESTION:
			// con_get_object_oracle_hrms_invalidconfig_exception_00942_suggestion.
			buildAndThrowException(ex, InsufficientPermissionException.class,
					"con_get_object_oracle_hrms_invalidconfig_exception_00942_error", exOperationType,
					"con_get_object_oracle_hrms_invalidconfig_exception_00942_suggestion", null);

		} else {
			// If exception is not among defined, throw unknown ConnectorException.
			// Throwing: DEFAULT ConnectorException with NULL SUGGESTION.
			buildAndThrowException(ex, ConnectorException.class,
					"con_oracle_hrms_exception_default_error", null, null, null);
		}

	}

	/**
	 * Handle exceptions thrown during get object operation.
	 * 
	 * @param ex               : Exception object
	 * @param exceptionMessage : Exception message
	 * @param opType  : Operation type
	 * @throws ConnectorException
	 */
	private void handleGetObjectException(Exception ex, String exceptionMessage, String opType)
			throws ConnectorException {

		if (exceptionMessage.contains(ORA_00942)) {
			// Throwing: InsufficientPermissionException with SUGGESTION:
			// con_get_object_oracle_hrms_invalidconfig_exception_00942_suggestion.
			buildAndThrowException(ex, InsufficientPermissionException.class,
					"con_get_object_oracle_hrms_invalidconfig_exception_00942_error", opType,
					"con_get_object_oracle_hrms_invalidconfig_exception_00942_suggestion", null);
		}

		else {
			// If exception is not among defined, throw unknown ConnectorException.
			// Throwing: DEFAULT ConnectorException with NULL SUGGESTION.
			buildAndThrowException(ex, ConnectorException.class,
					"con_oracle_hrms_exception_default_error", null, null, null);
		}

	}

	/**
	 * Build and throw exception of mentioned class. An exception object is created: i. To
	 * set error message if not null ii. To set suggestion message if not null iii.
	 * Root cause is set to exception iv. Error message is logged
	 * 
	 * @param rootException            : Root cause to be set on the exception
	 * @param identifiedExClassType    : Exception class to be initialized
	 * @param errorMessageKey          : Error message Key to be set
	 * @param exOperationType          : Operation type. This is used in CON_*
	 *                                 message as parameter
	 * @param suggestionMessageKey     : suggestion message key to be set.
	 * @param nativeIdentity 		   : ID of the user
	 * @throws ConnectorException
	 */
	private <T extends ConnectorException> void buildAndThrowException(Exception rootException,
			Class<T> identifiedExClassType, String errorMessageKey, String exOperationType,
			String suggestionMessageKey, String nativeIdentity) throws ConnectorException {

		// Stays null only if instantiation fails, and that path throws before connectorEx is used.
		ConnectorException connectorEx = null;

		// newInstance needs an accessible no-argument constructor. An abstract class or one
		// without that constructor lands in the catch below.
		try {
			// Instantiate an exception object of given class
			connectorEx = identifiedExClassType.newInstance();
			// Set root cause to exception object
			connectorEx.initCause(rootException);

			// Set error message
			if (errorMessageKey != null) {
				if (exOperationType != null) {
					// Uses the raw getMessage(), not the empty-string substitute, so the second
					// parameter can be null.
					connectorEx.setDetailedError(errorMessageKey,
							new Object[] { exOperationType, rootException.getMessage() });
				} else {
					// With no operation type the message key gets a single parameter: the root
					// message.
					connectorEx.setDetailedError(errorMessageKey, new Object[] { rootException.getMessage() });
				}
			}

			// Set suggestion message
			if (suggestionMessageKey != null) {
				// Suggestion keys are used with no parameters.
				connectorEx.setPossibleSuggestion(suggestionMessageKey, new Object[] {});
			}

		} catch (InstantiationException | IllegalAccessException objCreateEx) {
			// Instantiation failed, log the error and throw ConnectorException
			log.error(new StringBuilder("Failed to instantiate exception object.").append(objCreateEx.getMessage())
					.toString(), objCreateEx);
			// The caller then sees the instantiation failure instead of the translated error.
			throw new ConnectorException(
					new StringBuilder("Failed to instantiate exception object.").append(objCreateEx.getMessage())
							.toString(),
					null, objCreateEx);

		}

		// Logging
		if (nativeIdentity != null) {
			// When exOperationType is null, StringBuilder writes "null" into the text, as on the
			// default-case path.
			log.error(new StringBuilder("Error occurred in ").append(exOperationType).append(" operation. Native identity: ").append(nativeIdentity).append(". ").append(connectorEx.getMessage()).toString(),
					connectorEx);
		} else {
			// Most calls pass no operation type, so this line usually reads "Error occurred in
			// null. " followed by the exception message.
			log.error(new StringBuilder("Error occurred in ").append(exOperationType).append(". ").append(connectorEx.getMessage()).toString(), connectorEx);
		}

		// Throw exception
		throw connectorEx;
	}
	

	 
}
