/*
 * Converts exceptions from SOAP calls to the Workday service into ConnectorException types the
 * connector reports; these include Axis2 faults, the generated Processing_FaultMsg and
 * Validation_FaultMsg, and plain exceptions. checkingWorkdayException logs the fault, then fails
 * the given Result or, when none is given, throws. exceptionBucketing returns a typed exception
 * instead. It passes already typed exceptions through, then matches the message against known
 * error texts that carry a suggestion key, and only then falls back to cause- and type-based
 * handling in the private handlers. checkingWorkdayNonThrowableException only logs, and the class
 * holds no mutable state beyond a static logger and message constants.
 */
package eldevan.connector.workday.utility;

import connector.common.logging.ConnectorLogger;

import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.TimeoutException;

import org.apache.axis2.AxisFault;

import workday.com.Processing_FaultMsg;
import workday.com.Validation_FaultMsg;

/**
 * All members are static, so callers use the class without creating an instance.
 */
public class WorkDayExceptionHandler {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayExceptionHandler.class);
	/**
	 * Substrings searched with case-sensitive contains() in handleTestConnectionException, which
	 * tests them in a fixed order; the first match decides the exception type and suggestion key.
	 */
	private static final String NOT_VALID_INTEGRATION_SYSTEM_ID = "not a valid ID value for type = 'Integration_System_ID'";
	/**
	 * Full Axis2 databinding error prefix, matched as a configuration error; the shorter
	 * "Unexpected subelement" literal used elsewhere also catches messages without this prefix.
	 */
	private static final String INVALID_STUB_ELEMENT = "org.apache.axis2.databinding.ADBException: Unexpected subelement";
	private static final String INVALID_SERVER_NAME = "Invalid request";
	private static final String INVALID_USERNAME_AND_PASSWORD = "invalid username or password";
	private static final String MISSING_TENANT_NAME = "Tenant name cannot be null";
	/**
	 * Unlike the other texts, this one is compared with equalsIgnoreCase, so the whole message
	 * must equal this sentence apart from case; a message with extra text around it does not
	 * match.
	 */
	private static final String INVALID_WEB_SERVICE_VERSION = "The web service or version is invalid for the requested operation";
	private static final String CLOUD_GATEWAY_NOT_REACHABLE = "Cloud Gateway cannot be reached";
	private static final String PROXY_NOT_REACHABLE = "Connection refused: connect";
	private static final String NETWORK_NOT_REACHABLE = "Network is unreachable";
	private static final String CONNECTION_TIMEOUT = "Connection timed out";
	private static final String TASK_UNAUTHORIZED = "The task submitted is not authorized";
	/**
	 * Used in the text-matching table and in the fault handlers, where a matching validation or
	 * Axis fault becomes ObjectNotFoundException instead of a generic ConnectorException.
	 */
	private static final String INVALID_EMPLOYEE_ID = "is not a valid ID value for type = 'Employee_ID'";
	private static final String INVALID_CONTINGENT_WORKER_ID = "is not a valid ID value for type = 'Contingent_Worker_ID'";
	private static final String INVALID_ORGANIZATION_REFERENCE_ID = "is not a valid ID value for type = 'Organization_Reference_ID'";
	private static final String UPDATED_THROUGH_MUST_BE_LESS_THAN_CURRENT_TIME = "Updated Through must be less than or equal to Current Moment";
	private static final String INVALID_PHONE_FORMAT = "Please provide phone number in specified format";
	private static final String WORKDAY_ACCOUNT_NOT_FOUND = "No Workday Account found for referenced Worker";
	private static final String EMPTY_VALUE_FOR_FIELDS = "One of the values provided is empty";
	private static final String INSUFFICIENT_PERMISSIONS = "user has insufficient permissions";
	private static final String INVALID_CLIENTID = "invalid_client";
	private static final String INVALID_ACCESS_TOKEN = "Invalid access token.";
	/**
	 * Prefix placed before the original message in generic fallbacks; e.g. a message "boom"
	 * becomes "Exception : boom", and a null message gives "Exception : null".
	 */
	private static final String EXCEPTION = "Exception : ";
	private static final String OBJECT_NOT_FOUND = "Object Not Found : ";
	/**
	 * The leading and trailing spaces are part of the text; checkingWorkdayException appends the
	 * exception's toString() right after it.
	 */
	private static final String STUB_CLASS_OR_VERSION_MISMATCH = " Exception: One of the reasons could be Workday stub class and version mismatch. ";

	/**
	 * Checking the workday faults & exception to construct correct error message
	 * 
	 * @param e,
	 *            Generic Exception
	 *
	 */
	public static void checkingWorkdayException(final Exception e, final Result result) {
		// The incoming exception is logged before any branch runs, whatever path follows.
		LOGGER.error(() -> EXCEPTION, e);
		// The two generated fault types and AxisFault are tested by type before the message check,
		// so a fault whose message contains "Unexpected subelement" still takes its type branch.
		// Every branch either fails the Result and returns or throws; ConnectorException must be
		// unchecked, since the method declares no throws clause.
		if (e instanceof Processing_FaultMsg) {
			final Processing_FaultMsg procFaultExc = (Processing_FaultMsg) e;
			if (procFaultExc != null) {
				// The detail message is read only when every link of the fault chain is non-null;
				// otherwise the raw exception is wrapped with no custom message.
				if (procFaultExc.getFaultMessage() != null
						&& procFaultExc.getFaultMessage().getProcessing_Fault() != null
						&& procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message() != null) {
					LOGGER.error(
							() -> procFaultExc.getFaultMessage().getProcessing_Fault()
									.getDetail_Message(),
							procFaultExc);
					if (result != null) {
						result.fail(new ConnectorException(
								procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message(), procFaultExc));
					} else {
						throw new ConnectorException(
								procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message(), procFaultExc);
					}
				} else {
					if (result != null) {
						result.fail(new ConnectorException(e));
					} else {
						throw new ConnectorException(e);
					}
				}
			}

		} else if (e instanceof Validation_FaultMsg) {
			final Validation_FaultMsg valFaultExc = (Validation_FaultMsg) e;
			// Only the first validation error is inspected; any further entries in the array are
			// ignored for both the message and the not-found test.
			if (valFaultExc.getFaultMessage() != null
					&& valFaultExc.getFaultMessage().getValidation_Fault() != null
					&& valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error() != null
					&& valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0] != null
					&& valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0]
							.getMessage() != null) {
				// An invalid employee or contingent worker ID is reported as a missing object
				// rather than a failed call, and is logged at debug level only.
				if (valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage()
						.contains(INVALID_EMPLOYEE_ID)
						|| valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0]
								.getMessage().contains(INVALID_CONTINGENT_WORKER_ID)) {
					LOGGER.debug(() -> OBJECT_NOT_FOUND + valFaultExc.getFaultMessage()
							.getValidation_Fault().getValidation_Error()[0].getMessage());
					// With a Result, the ObjectNotFoundException is created without the fault
					// text, and the return keeps control from falling through to the generic
					// ConnectorException below.
					if (result != null) {
						result.fail(new ObjectNotFoundException());
						return;
					} else {
						throw new ObjectNotFoundException(
								valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0]
										.getMessage(), null);
					}
				}
				LOGGER.error(() -> valFaultExc.getFaultMessage().getValidation_Fault()
						.getValidation_Error()[0].getMessage(), valFaultExc);
				if (result != null) {
					result.fail(new ConnectorException(valFaultExc.getFaultMessage().getValidation_Fault()
							.getValidation_Error()[0].getMessage(), valFaultExc));
				} else {
					throw new ConnectorException(valFaultExc.getFaultMessage().getValidation_Fault()
							.getValidation_Error()[0].getMessage(), valFaultExc);
				}
			} else {
				LOGGER.error(() -> EXCEPTION, e);
				if (result != null) {
					result.fail(new ConnectorException(e));
				} else {
					throw new ConnectorException(e);
				}
			}
		} else if (e instanceof AxisFault) {
			final AxisFault valFaultExc = (AxisFault) e;

			// Same not-found rule as for validation faults, but applied to the Axis fault's own
			// message; a null message skips it and yields a ConnectorException with a null
			// message.
			if (valFaultExc.getMessage() != null
					&& (valFaultExc.getMessage().contains(INVALID_EMPLOYEE_ID)
					|| valFaultExc.getMessage().contains(INVALID_CONTINGENT_WORKER_ID))) {
				LOGGER.error(() -> OBJECT_NOT_FOUND + valFaultExc.getMessage());
				if (result != null) {
					result.fail(new ObjectNotFoundException());
					return;
				} else {
					throw new ObjectNotFoundException(valFaultExc.getMessage(), null);
				}
			}
			LOGGER.error(() -> valFaultExc.getMessage(), valFaultExc);
			if (result != null) {
				result.fail(new ConnectorException(valFaultExc.getMessage(), valFaultExc));
			} else {
				throw new ConnectorException(valFaultExc.getMessage(), valFaultExc);
			}
		} else if (e.getMessage() != null && e.getMessage().contains("Unexpected subelement")) {
			if (result != null) {
				result.fail(new ConnectorException(STUB_CLASS_OR_VERSION_MISMATCH + e));
			} else {
				throw new ConnectorException(STUB_CLASS_OR_VERSION_MISMATCH + e);
			}
		} else {
			// Any other exception is wrapped with the "Exception : " prefix and kept as the cause.
			if (result != null) {
				result.fail(new ConnectorException(EXCEPTION + e.getMessage(), e));
			} else {
				throw new ConnectorException(EXCEPTION + e.getMessage(), e);
			}
		}
	}


	/**
	 * Logging the workday faults & exception without throwing them
	 * 
	 * @param e
	 */
	public static void checkingWorkdayNonThrowableException(final Exception e) {
		// Follows checkingWorkdayException's branches but only logs; it never fails a Result or
		// throws, so the caller keeps control after a fault.
		if (e instanceof Processing_FaultMsg) {
			final Processing_FaultMsg procFaultExc = (Processing_FaultMsg) e;
			if (procFaultExc != null) {
				if (procFaultExc.getFaultMessage() != null
						&& procFaultExc.getFaultMessage().getProcessing_Fault() != null
						&& procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message() != null) {
					LOGGER.error(
							() -> procFaultExc.getFaultMessage().getProcessing_Fault()
									.getDetail_Message(),
							procFaultExc);
				} else {
					LOGGER.error(() -> EXCEPTION, e);
				}
			}

		} else if (e instanceof Validation_FaultMsg) {
			final Validation_FaultMsg valFaultExc = (Validation_FaultMsg) e;
			if (valFaultExc.getFaultMessage() != null
					&& valFaultExc.getFaultMessage().getValidation_Fault() != null
					&& valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error() != null
					&& valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0] != null
					&& valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0]
							.getMessage() != null) {

				LOGGER.error(() -> valFaultExc.getFaultMessage().getValidation_Fault()
						.getValidation_Error()[0].getMessage(), valFaultExc);
			} else {
				LOGGER.error(() -> EXCEPTION, e);
			}
		} else {
			// Exceptions of neither generated fault type, AxisFault included, are logged with
			// their message only and no stack trace.
			LOGGER.error(() -> e.getMessage());
		}
	}

	/**
	 * Bucketing exception and failing them based on exception type
	 * 
	 * @param exception
	 * @param result
	 */
	public static ConnectorException exceptionBucketing(final Exception exception, final Result result) {
		// The same exception object is recorded on the Result when one is given and is also
		// returned, so a caller may throw it as well.
		ConnectorException ex = exceptionBucketing(exception);
		if (result != null) {
			result.fail(ex);
		}
		return ex;
	}

	/**
	 * 
	 * Bucketing exception and returning them
	 * 
	 * @param exception
	 */
	public static ConnectorException exceptionBucketing(final Exception exception) {
		ConnectorException ex = null;
		// Exceptions already of a connector type are returned unchanged, so bucketing the same
		// exception twice never re-wraps it.
		if (!checkIfExceptionIsAlreadyBucketized(exception)) {
			final String exceptionMsg = exception.getMessage();
			if (exceptionMsg != null) {
				// Message-text matching runs before any type check, so a known text wins even for
				// fault types; e.g. an AxisFault saying "Connection timed out" becomes
				// TimeoutException rather than going through the Axis fault handler.
				ex = handleTestConnectionException(exception, exceptionMsg);
			}
			if (ex != null) {
				return ex;
			}

			// With a null message or no recognized text, control falls back to cause- and
			// type-based handling, which always returns a non-null exception.
			return handleWorkDayException(exception);
		}

		/**
		 * If the exception is already Bucketized,just return the exception
		 */
		return (ConnectorException) exception;
	}
	
	/**
	 * 
	 * private method to handle Workday various exception and returning them
	 * 
	 * @param exception
	 * @return ConnectorException
	 */
	private static ConnectorException handleWorkDayException(final Exception exception) {
		ConnectorException ex;
		// The cause is checked before the exception's own type, so a Processing_FaultMsg,
		// Validation_FaultMsg or AxisFault that carries any cause never reaches its own handler
		// below.
		if (exception.getCause() != null) {
			final Throwable cause = exception.getCause();
			// Network-level causes become ConnectionFailedException with the unknown-host
			// suggestion key; any other cause gets the generic prefixed ConnectorException.
			if (cause instanceof SocketException || cause instanceof UnknownHostException
					|| cause instanceof NoRouteToHostException || cause instanceof SocketTimeoutException) {
				ex = new ConnectionFailedException(exception.getMessage(),
						"sugg_workday_unknown_host", exception);
			} else {
				ex = new ConnectorException(EXCEPTION + exception.getMessage(), null, exception);
			}
		} else if (exception instanceof Processing_FaultMsg) {
			ex = handleProcessingFaultException(exception);
		} else if (exception instanceof Validation_FaultMsg) {
			ex = handleValidationFaultException(exception);
		} else if (exception instanceof AxisFault) {
			ex = handleAxisFaultException(exception);
		} else if (exception.getMessage() != null
				&& exception.getMessage().contains("Unexpected subelement")) {
			// Unlike in checkingWorkdayException, the message here is only the mismatch text,
			// without the exception appended; the exception stays available as the cause.
			ex = new ConnectorException(STUB_CLASS_OR_VERSION_MISMATCH, null, exception);
		} else {
			ex = new ConnectorException(EXCEPTION + exception.getMessage(), null,  exception);
		}
		return ex;
	}

	/**
	 * 
	 * private method to handle Workday AxisFault exception and returning them
	 * 
	 * @param exception
	 * @return ConnectorException
	 */
	private static ConnectorException handleAxisFaultException(final Exception exception) {
		ConnectorException ex;
		final AxisFault valFaultExc = (AxisFault) exception;
		if (valFaultExc.getMessage() != null
				&& (valFaultExc.getMessage().contains(INVALID_EMPLOYEE_ID)
				|| valFaultExc.getMessage().contains(INVALID_CONTINGENT_WORKER_ID))) {
			LOGGER.debug(() -> OBJECT_NOT_FOUND + valFaultExc.getMessage());
			// Built with a null cause, so the AxisFault is not chained to the returned
			// ObjectNotFoundException; only its message is carried over.
			ex = new ObjectNotFoundException(valFaultExc.getMessage(), null, null);
		} else {
			LOGGER.error(() -> valFaultExc.getMessage(), valFaultExc);
			ex = new ConnectorException(valFaultExc.getMessage(), null, valFaultExc);
		}
		return ex;
	}

	/**
	 * 
	 *  private method to handle Workday ValidationFaultException exception and returning them
	 * 
	 * @param exception
	 * @return ConnectorException
	 */
	private static ConnectorException handleValidationFaultException(final Exception exception) {
		ConnectorException ex;
		final Validation_FaultMsg valFaultExc = (Validation_FaultMsg) exception;
		if (valFaultExc.getFaultMessage() != null && valFaultExc.getFaultMessage().getValidation_Fault() != null
				&& valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error() != null
				&& valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0] != null
				&& valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0]
						.getMessage() != null) {
			// Only the first error is checked, and an invalid employee or contingent worker ID
			// becomes ObjectNotFoundException, here with the fault kept as the cause.
			if (valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage()
					.contains(INVALID_EMPLOYEE_ID)
					|| valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage()
							.contains(INVALID_CONTINGENT_WORKER_ID)) {
				LOGGER.debug(() -> OBJECT_NOT_FOUND + valFaultExc.getFaultMessage()
						.getValidation_Fault().getValidation_Error()[0].getMessage());
				ex = new ObjectNotFoundException(valFaultExc.getFaultMessage().getValidation_Fault()
						.getValidation_Error()[0].getMessage(), null, valFaultExc);
			} else {
				LOGGER.error(() -> valFaultExc.getFaultMessage().getValidation_Fault()
						.getValidation_Error()[0].getMessage(), valFaultExc);
				ex = new ConnectorException(valFaultExc.getFaultMessage().getValidation_Fault()
						.getValidation_Error()[0].getMessage(), null, valFaultExc);
			}
		} else {
			// Fallback when any link of the fault chain, or the first error's message, is null.
			LOGGER.error(() -> EXCEPTION, exception);
			ex = new ConnectorException(EXCEPTION + exception.getMessage(), null, exception);
			}
		return ex;
	}

	/**
	 * 
	 *  private method to handle Workday ProcessingFaultException exception and returning them
	 * 
	 * @param exception
	 * @return ConnectorException
	 */
	private static ConnectorException handleProcessingFaultException(final Exception exception) {
		ConnectorException ex;
		final Processing_FaultMsg procFaultExc = (Processing_FaultMsg) exception;
		// Uses the detail message when the whole chain is present; otherwise it uses the prefixed
		// exception message, e.g. "Exception : null" when the fault has no message either.
		if (procFaultExc != null && procFaultExc.getFaultMessage() != null
				&& procFaultExc.getFaultMessage().getProcessing_Fault() != null
				&& procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message() != null) {
			LOGGER.error(
					() -> procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message(),
					procFaultExc);
			ex = new ConnectorException(
					procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message(), procFaultExc);
		} else {
			ex = new ConnectorException(EXCEPTION + exception.getMessage(), exception);
		}
		return ex;
	}
	
	/**
	 * 
	 *  private method to map known Workday error messages to exceptions with suggestions,
	 *  returning null if the message is not recognized
	 * 
	 * @param exception
	 * @param exceptionMsg
	 * @return ConnectorException
	 */
	private static ConnectorException handleTestConnectionException(final Exception exception, final String exceptionMsg) {
		ConnectorException ex;
		// The order of these tests decides the result when a message contains several known texts;
		// e.g. a message with both "invalid username or password" and "Connection refused:
		// connect" gives InvalidConfigurationException with the user/password key, because that
		// test comes first.
		if (exceptionMsg.contains(NOT_VALID_INTEGRATION_SYSTEM_ID)) {
			ex = new InvalidConfigurationException(exceptionMsg, "sugg_workday_invalid_integration_system",
					exception);
		} else if (exceptionMsg.contains(INVALID_STUB_ELEMENT)) {
			ex = new InvalidConfigurationException(exceptionMsg, "sugg_workday_invalid_stub_version",
					exception);
		} else if (exceptionMsg.contains(INVALID_SERVER_NAME) || exceptionMsg
				.equalsIgnoreCase(INVALID_WEB_SERVICE_VERSION)) {
			// Any message merely containing "Invalid request" lands here too, with the same web
			// service version key as the exact version text.
			ex = new InvalidConfigurationException(exceptionMsg, "sugg_workday_webservice_version",
					exception);
		} else if (exceptionMsg.contains(INVALID_USERNAME_AND_PASSWORD)) {
			ex = new InvalidConfigurationException(exceptionMsg,
					"sugg_workday_invalid_user_password", exception);
		} else if (exceptionMsg.contains(MISSING_TENANT_NAME)) {
			ex = new InvalidConfigurationException(exceptionMsg,
					"sugg_workday_tenant_name_missing", exception);
		} else if (exceptionMsg.contains(CLOUD_GATEWAY_NOT_REACHABLE)) {
			ex = new ConnectionFailedException(exceptionMsg,
					"sugg_workday_cloudgateway_not_reachable", exception);
		} else if (exceptionMsg.contains(PROXY_NOT_REACHABLE)) {
			ex = new ConnectionFailedException(exceptionMsg,
					"sugg_workday_proxy_not_reachable", exception);
		} else if (exceptionMsg.contains(TASK_UNAUTHORIZED)) {
			ex = new InsufficientPermissionException(exceptionMsg,
					"sugg_workday_task_unauthorized", exception);
		} else if (exceptionMsg.contains(INVALID_EMPLOYEE_ID)) {
			// Matches only when the exception's own message holds the ID error; faults whose text
			// sits inside the fault body fall through to the type-based handlers.
			ex = new ObjectNotFoundException(exceptionMsg,
					"sugg_workday_invalid_employee_id", exception);
		} else if (exceptionMsg.contains(INVALID_CONTINGENT_WORKER_ID)) {
			ex = new ObjectNotFoundException(exceptionMsg,
					"sugg_workday_invalid_contingent_worker_id", exception);
		} else if (exceptionMsg.contains(NETWORK_NOT_REACHABLE)
				|| exceptionMsg.contains(CONNECTION_TIMEOUT)) {
			// Both the unreachable-network and timed-out texts map to TimeoutException with the
			// same suggestion key.
			ex = new TimeoutException(exceptionMsg,
					"sugg_workday_network_unreachable", exception);
		} else if (exceptionMsg.contains(UPDATED_THROUGH_MUST_BE_LESS_THAN_CURRENT_TIME)) {
			ex = new InvalidConfigurationException(exceptionMsg,
					"sugg_workday_updated_through_less_current_moment",
					exception);
		} else if (exceptionMsg.contains(INVALID_ORGANIZATION_REFERENCE_ID)) {
			ex = new InvalidConfigurationException(exceptionMsg,
					"sugg_workday_invalid_organization_reference", exception);
		} else if (exceptionMsg.contains(INVALID_PHONE_FORMAT)) {
			ex = new InvalidConfigurationException(exceptionMsg,
					"sugg_workday_invalid_phone_format", exception);
		} else if (exceptionMsg.contains(INSUFFICIENT_PERMISSIONS)) {
			// Reuses the task-unauthorized suggestion key, but as InvalidConfigurationException
			// rather than InsufficientPermissionException.
			ex = new InvalidConfigurationException(exceptionMsg,
					"sugg_workday_task_unauthorized", exception);
		} else if (exceptionMsg.contains(WORKDAY_ACCOUNT_NOT_FOUND)) {
			ex = new InvalidConfigurationException(exceptionMsg,
					"sugg_workday_no_workdday_account", exception);
		} else if (exceptionMsg.contains(EMPTY_VALUE_FOR_FIELDS)) {
			ex = new InvalidConfigurationException(exceptionMsg,
					"sugg_workday_empty_value", exception);
		} else if (exceptionMsg.contains(INVALID_CLIENTID)
				|| exceptionMsg.contains(INVALID_ACCESS_TOKEN)) {
			// Either the client-id text or the access-token text yields the same credentials
			// suggestion key.
			ex = new InvalidConfigurationException(exceptionMsg,
					"sugg_workday_invalid_clientid_clientsecret_refreshtoken", exception);
		} else {
			// Null tells exceptionBucketing the text was not recognized, so it moves on to the
			// type-based handlers.
			ex = null;
		}
		return ex;
	}

	/**
	 * Checking whether Exception is already Bucketized !!
	 * 
	 * @param ce
	 */
	public static boolean checkIfExceptionIsAlreadyBucketized(final Exception ce) {
		// Each of these types is assigned to a ConnectorException variable elsewhere in this
		// class, so each is a ConnectorException; that is why exceptionBucketing can cast a
		// passed-through exception to ConnectorException.
		if (ce instanceof ConnectorException || ce instanceof ObjectNotFoundException
				|| ce instanceof InvalidConfigurationException || ce instanceof ConnectionFailedException
				|| ce instanceof TimeoutException || ce instanceof InsufficientPermissionException) {
			return true;
		}
		return false;
	}

	/**
	 * Throwing Object Not Found exception
	 * 
	 * @param nativeIdentifier
	 * @param objectType
	 */
	public static void throwObjectNotFound(final String nativeIdentifier, final String objectType)
			throws ObjectNotFoundException {
		// Always throws; e.g. objectType "Worker" and identifier "42" give "The Worker '42' was
		// not found in the Workday system." with no suggestion key and no cause.
		throw new ObjectNotFoundException(
				"The " + objectType + " \'" + nativeIdentifier + "\' " + "was not found in the Workday system.",
				null, null);
	}
}
