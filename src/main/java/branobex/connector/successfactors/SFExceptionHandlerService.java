/*
 * Turns exceptions raised by SuccessFactors connector operations into typed ConnectorException
 * subclasses for configuration, permission, connection, request, response and not-found failures,
 * each with a message key, a suggestion key and the original cause. handleException is the single
 * entry point. It rethrows exceptions that already carry a detailed error, and for most operation
 * types runs the shared preOperationCheck before an operation-specific handler. Every classifier
 * tests the exception message with substring or regex checks and the first match wins, so the
 * order of the if/else chains decides the category. Each match ends in buildAndThrowException,
 * which builds the chosen class reflectively, logs it and throws, so every path through
 * handleException ends in a throw.
 */
package branobex.connector.successfactors;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import org.apache.commons.lang.exception.ExceptionUtils;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidRequestException;
import branobex.connector.InvalidResponseException;
import branobex.connector.ObjectNotFoundException;
import branobex.tools.Message;

/**
 * This class is responsible to handle the exceptions
 */
public class SFExceptionHandlerService implements IMSFExceptionHandlerService {

	/**
	 * Logger instance.
	 */
	private static ConnectorLogger log = ConnectorLogger.getLogger(SFExceptionHandlerService.class);

	/**
	 * The message fragments below are matched with String.contains against the exception message,
	 * so case and exact spelling matter, and one fragment may be tested by several handlers.
	 */
	private static final String ERR_MSG_INACCESSIBLEWSDLEXCEPTION = "InaccessibleWSDLException";

	private static final String ERR_MSG_INVALIF_COMPANY_ID = "Login failure due to the invalid company";

	private static final String ERR_MSG_INVALID_USEDID_OR_PASSWORD = "invalid user id or password";

	private static final String ERR_MSG_JAR_NOT_PRESENT = "SFWebServiceFaultException jar not present";

	private static final String ERR_MSG_NO_API_LOGIN_PERMISSION = "no API login permission";
	
	private static final String ERR_MSG_INVALID_CONFIGURATION_EXCEPTION = "InvalidConfigurationException";

	private static final String ERR_MSG_FAILED_AUTHENTICATION = "FAILED_AUTHENTICATION";

	private static final String ERR_MSG_UNKNOWNHOSTEXCEPTION = "UnknownHostException";

	private static final String ERR_MSG_NO_PERMISSIONS_EXCEPTION = "NO_PERMISSIONS_EXCEPTION";

	private static final String ERR_MSG_EMAIL_REQUIRED = "email-address is a required";

	private static final String ERR_MSG_PHONE_REQUIRED = "phone-number is a required";

	private static final String ERR_MSG_OBJECTNOTFOUND = "No data exists for the provided user";

	private static final String ERR_MSG_INVALID_COMPANY_ID = "Login failure due to the invalid company";

	private static final String ERR_MSG_USER_PERMISSIONS_MISSING = "No required permissions assigned to the user";

	private static final String ERR_MSG_WRONG_PRIVATE_KEY = "The X.509 private key contains error";

	private static final String ERR_MSG_INVALID_USER = "Unable to authenticate the client";

	private static final String ERR_MSG_PRIVATE_KEY_CLIENT_ID_MISMATCH = "Unable to verify the signature of the SAML assertion";

	private static final String ERR_MSG_WRONG_LOCKED_USER = "Unable to authenticate the client";

	private static final String ERR_MSG_NO_DATA_FOUND = "[COE0019]Failed to retrieve result with given criteria";

	private static final String ERR_MSG_PWD_POLICY_VIOLATION = "Property password violate the password policy";

	/**
	 * Status codes are compared as text. With FAILED_AUTHENTICATION present, 'status code = 13' is
	 * read as a locked account and 'status code = 14' as missing permissions.
	 */
	private static final String ERR_MSG_STATUS_CODE_THIRTEEN = "status code = 13";

	private static final String ERR_MSG_STATUS_CODE_FOURTEEN = "status code = 14";

	private static final String ERR_MSG_STATUS_CODE_FOUR = "status code = 4";

	/**
	 * HTTP status codes are matched as bare substrings, so '401' matches anywhere in the message,
	 * including inside a longer number or identifier.
	 */
	private static final String ERR_MSG_ERROR_CODE_401 = "401";

	private static final String ERR_MSG_ERROR_CODE_500 = "500";

	private static final String ERR_MSG_ERROR_CODE_503 = "503";

	private static final String ERR_MSG_ERROR_CODE_404 = "404";

	private static final String ERR_MSG_ERROR_CODE_403 = "403";

	private static final String ERR_INVALID_USER_ID = "INVALID_USER_ID";

	private static final String ERR_DUPLICATE_USERNAME = "DUPLICATE_USERNAME";
	
	private static final String ERR_INSUFFICIENT_FIELD_LEVEL_PERM = "Insufficient field-level permission";

	/**
	 * These patterns are used with String.matches, which must match the whole message. The leading
	 * and trailing .* allow surrounding text, but '.' does not match line terminators, so a
	 * message containing a line break never matches.
	 */
	private static final String REGEX_WRONG_CLIENT_ID = ".*API key.*does not exist in company.*";

	private static final String REGEX_SOAP_PERMISSIONS_MISSING = ".*no API login permission.*";

	private static final String REGEX_INVALID_COMPANY_ID = ".*Company.*does not exist.*";

	/**
	 * Constructor.
	 */
	public SFExceptionHandlerService() {

	}

	/**
	 * Method to handle exception raised while the connectors' operation
	 * 
	 * @param opType
	 *            Type of operation
	 * @throws ConnectorException
	 */
	@Override
	public void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType)
			throws ConnectorException {

		// An exception that already carries a detailed error has been classified by an earlier
		// call, so it is rethrown untouched rather than wrapped again under a new key.
		if (ex instanceof ConnectorException && (((ConnectorException) ex).getDetailedError() != null)) {
			throw (ConnectorException) ex;
		}

		String opTypeStr = opType.toString();

		// ITERATE, CREATE and MODIFY run preOperationCheck first, which throws when the message
		// matches a configuration, permission or connectivity pattern. Only unmatched messages
		// reach the operation-specific handler.
		switch (opType) {

		case ITERATE:
			preOperationCheck(ex, opTypeStr);
			// Handles exception raised during aggregate operation
			handleIterateException(ex);
			break;

		case CREATE:
			preOperationCheck(ex, opTypeStr);
			handleProvisionException(ex, opTypeStr, nativeIdentity);
			break;

		case MODIFY:
			preOperationCheck(ex, opTypeStr);
			handleProvisionException(ex, opTypeStr, nativeIdentity);
			break;

		case GETOBJECT:
			// There is no break after this call. If the message is not a not-found case, control
			// falls into the TESTCONNECTION branch and also runs preOperationCheck and
			// defaultException for the get-object failure.
			handleGetObjectException(ex, opTypeStr, nativeIdentity);
		case TESTCONNECTION:
			// Handles exceptions raised while performing operations related to
			// configuration data
			preOperationCheck(ex, opTypeStr);
			// defaultException always throws, so a test-connection or get-object failure that
			// preOperationCheck leaves unclassified ends as a generic ConnectorException.
			defaultException(ex);
			break;
		// Other operation types skip message matching entirely and throw a plain
		// ConnectorException with no message or suggestion key. Only the cause, operation name and
		// native identity are kept, for the log line.
		default:
			// Handles exceptions raised during all the operations other than
			// testConnection, getObject, provision and AccountAggregation
			buildAndThrowException(ex, ConnectorException.class, null, opTypeStr, null, nativeIdentity);
			break;
		}
	}

	/**
	 * Method to handle the exceptions related to getObject operation
	 * 
	 * @param ex
	 * @throws ConnectorException
	 */
	private void handleGetObjectException(Exception ex, String opTypeStr, String nativeIdentity)
			throws ConnectorException {

		// Matches either an ObjectNotFoundException already thrown by the connector or a server
		// message containing the COE0019 no-result code. The suggestion passed is the
		// already-localized text with nativeIdentity filled in, not a bare key.
		if (ex instanceof ObjectNotFoundException
				|| (ex.getMessage() != null && ex.getMessage().contains(ERR_MSG_NO_DATA_FOUND))) {
			buildAndThrowException(ex, ObjectNotFoundException.class, "get_object_successfactor_not_found_error", opTypeStr,
					new Message("testconf_sf_objectnotfound_exception_suggestion", nativeIdentity)
							.getLocalizedMessage(),
					nativeIdentity);
		}

		// Returning without a throw lets handleException continue into the test-connection checks.
		return;
	}

	/**
	 * Method for handling the exceptions related to aggregation operation
	 * 
	 * @param ex
	 * @throws ConnectorException
	 */
	private void handleIterateException(Exception ex) throws ConnectorException {

		// exceptionMessage is non-null here because preOperationCheck, which always runs first for
		// ITERATE, throws on a null message.
		String exceptionMessage = ex.getMessage();

		// Branches run in order and each throws, so the first fragment found decides the class.
		// For example, a message containing both 'Transport error' and 'COE0020' becomes a
		// ConnectionFailedException, not an InsufficientPermissionException.
		if (exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION)
				&& exceptionMessage.contains(ERR_MSG_STATUS_CODE_FOUR)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"preop_sf_confex_invalid_username_or_password_suggestion", null);
		} else if (exceptionMessage.contains("Transport error")) {
			// The host refused to respond.
			buildAndThrowException(ex, ConnectionFailedException.class, ex.getMessage(), null,
					"aggregate_successfactor_server_bad_gateway_exception_suggestion", null);
		} else if (Util.isNotNullOrEmpty(ex.getMessage()) && ex.getMessage().contains("COE0020")) {
			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), null,
					"aggregate_successfactor_server_insufficient_permission_exception_suggestion", null);
		} else if (Util.isNotNullOrEmpty(ex.getMessage()) && ex.getMessage().contains("System aggregated 0 employees")) {
			// The error key here is a fixed message key rather than the raw message, so the
			// zero-employee case shows dedicated text instead of the server's wording.
			buildAndThrowException(ex, InsufficientPermissionException.class,
					"aggregate_successfactor_err_msg_zero_active_user_error", null,
					"aggregate_successfactor_err_msg_zero_active_user_suggestion", null);
		} else {
			// Anything unmatched becomes a generic ConnectorException, with the raw message as its
			// error key.
			buildAndThrowException(ex, ConnectorException.class, exceptionMessage, null,
					"success_factor_exception_default_error", null);
		}
	}

	/**
	 * Method to perform the test connection check. This check will abort
	 * testConnection task in case of fault
	 * 
	 * @param ex
	 * @throws ConnectorException
	 */
	private void preOperationCheck(Exception ex, String opType) throws ConnectorException {
		String exceptionMessage = ex.getMessage();

		// A null message cannot be pattern-matched, so it becomes a bare ConnectorException with
		// no keys. Because this throws, every contains call below and in the ITERATE and
		// provisioning handlers sees a non-null message.
		if(exceptionMessage == null) {
			//  Uses default exception and sets the default available message.
			buildAndThrowException(ex, ConnectorException.class, null, opType,
					null, null);
		}

		// An InvalidConfigurationException whose own message names that class is passed through
		// unchanged.
		if (ex instanceof InvalidConfigurationException
				&& exceptionMessage.contains(ERR_MSG_INVALID_CONFIGURATION_EXCEPTION)) {

			throw (InvalidConfigurationException) ex;

		} else if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_401)
				&& exceptionMessage.matches(REGEX_WRONG_CLIENT_ID)) {

			// A 401 whose text reports an API key missing from the company means a wrong client
			// ID. This check sits before the general 401 branches further down, so it wins over
			// them.
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), opType,
					"preop_sf_confex_invalid_client_id_suggestion", null);

		} else if ((exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION)
				&& exceptionMessage.contains(ERR_MSG_INVALIF_COMPANY_ID))
				|| (exceptionMessage.contains(ERR_MSG_ERROR_CODE_401)
						&& exceptionMessage.matches(REGEX_INVALID_COMPANY_ID))) {

			// An invalid company is detected in two message shapes: the FAILED_AUTHENTICATION text
			// with the company phrase, or a 401 whose whole text matches the company-not-found
			// regex.
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), opType,
					"preop_sf_confex_invalid_company_id_suggestion", null);

		} else if ((exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION)
				&& exceptionMessage.contains(ERR_MSG_USER_PERMISSIONS_MISSING))) {

			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), opType,
					"preop_sf_permissionex_user_permissions_missing_suggestion", null);

		} else if ((exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION)
				&& exceptionMessage.matches(REGEX_SOAP_PERMISSIONS_MISSING))) {

			// This and the previous branch both map missing user permissions, one for the
			// permissions phrase and one for the no-API-login wording. Both must precede the
			// general FAILED_AUTHENTICATION branch below, or that branch would claim these
			// messages.
			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), opType,
					"preop_sf_permissionex_user_permissions_missing_suggestion", null);

		} else if ((exceptionMessage.contains(ERR_MSG_ERROR_CODE_500)
				&& exceptionMessage.contains(ERR_MSG_WRONG_PRIVATE_KEY))) {

			// A 500 that reports a private-key error is treated as a configuration problem, not a
			// server failure.
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), opType,
					"preop_sf_confex_wrong_private_key_suggestion", null);

		} else if ((exceptionMessage.contains(ERR_MSG_ERROR_CODE_401)
				&& exceptionMessage.contains(ERR_MSG_INVALID_USER))) {

			// A 401 saying the client cannot be authenticated gets the general configuration
			// suggestion.
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), opType,
					"preop_sf_confex_invalid_config_suggestion", null);

		} else if ((exceptionMessage.contains(ERR_MSG_ERROR_CODE_401)
				&& exceptionMessage.contains(ERR_MSG_PRIVATE_KEY_CLIENT_ID_MISMATCH))) {

			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), opType,
					"preop_sf_confex_private_key_clientid_mismatch_suggestion", null);

		} else if (exceptionMessage.contains(ERR_MSG_INACCESSIBLEWSDLEXCEPTION)) {

			// A message naming InaccessibleWSDLException is reported with the wrong-base-URL
			// suggestion.
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), opType,
					"preop_sf_confex_wrong_base_url_suggestion", null);

		} else if ((exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION)
				&& exceptionMessage.contains(ERR_MSG_STATUS_CODE_THIRTEEN))) {

			// Status code 13 gets the locked-account suggestion, while status code 14 in the next
			// branch maps to missing permissions.
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), opType,
					"preop_sf_confex_user_account_is_locked", null);

		} else if ((exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION)
				&& exceptionMessage.contains(ERR_MSG_STATUS_CODE_FOURTEEN))) {

			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), opType,
					"preop_sf_permissionex_user_permissions_missing_suggestion", null);

		} else if (exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION)) {
			// Any other Authentication failed exception apart from above are
			// considered as invalid configuration exceptions
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), opType,
					"preop_sf_confex_invalid_config_suggestion", null);
		} else if ((exceptionMessage.contains(ERR_MSG_ERROR_CODE_401))
				|| (exceptionMessage.contains(ERR_MSG_ERROR_CODE_500) && !exceptionMessage.contains(ERR_MSG_EMAIL_REQUIRED)
						&& !exceptionMessage.contains(ERR_MSG_PHONE_REQUIRED)
						&& !exceptionMessage.contains("The user is an inactive user")
						&& !exceptionMessage.contains("INVALID_USERNAME"))) {
			// Reached for any 401, or for a 500 that is not one of the four provisioning request
			// errors. Those four are left unmatched so CREATE and MODIFY can report them as
			// InvalidRequestException. For example, a 500 containing 'email-address is a required'
			// skips this branch and, if nothing later matches, returns to
			// handleProvisionException.
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"preop_sf_confex_invalid_config_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_INVALIF_COMPANY_ID)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), opType,
					"preop_sf_confex_invalid_company_id_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_INVALID_USEDID_OR_PASSWORD)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), opType,
					"preop_sf_confex_invalid_username_or_password_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_JAR_NOT_PRESENT)) {
			// A missing fault-class jar is reported as a connection failure rather than a
			// configuration error.
			buildAndThrowException(ex, ConnectionFailedException.class, ex.getMessage(), opType,
					"testconf_sf_successfactor_connection_failed_exception_jar_not_present_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_NO_API_LOGIN_PERMISSION)
				|| exceptionMessage.contains(ERR_MSG_NO_PERMISSIONS_EXCEPTION)) {
			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), opType,
					"preop_sf_permissionex_user_permissions_missing_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_404)) {
			// A 404 gets the version suggestion. It is checked after the 401 and 500 rules, so a
			// message that also contains either of those is classified by them.
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), opType,
					"testconf_sf_version_exception_suggestion", null);
		} else if (exceptionMessage.contains("Transport error")) {
			// The host refused to respond.
			buildAndThrowException(ex, ConnectionFailedException.class, ex.getMessage(), opType,
					"testconf_sf_server_bad_gateway_exception_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_503)) {
			// A 503 becomes InvalidResponseException, since it is checked only after all the
			// configuration, permission and transport rules above.
			buildAndThrowException(ex, InvalidResponseException.class, ex.getMessage(), opType,
					"preop_sf_server_down_exception_suggestion", null);
		} else {
			// As a last resort, the root cause's toString includes its class name. An
			// UnknownHostException deep in the cause chain is therefore detected even when the
			// top-level message does not name it.
			String errorMsg = null;
			if (ExceptionUtils.getRootCause(ex) != null) {
				errorMsg = ExceptionUtils.getRootCause(ex).toString();
			} else {
				errorMsg = ex.getMessage();
			}
			// Any other message returns without a throw, leaving classification to the caller's
			// operation-specific handler.
			if (errorMsg != null) {
				if (errorMsg.contains(ERR_MSG_UNKNOWNHOSTEXCEPTION)) {
					buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(),
							opType, "preop_sf_confex_wrong_base_url_suggestion", null);
				}
			}
		}
	}

	/**
	 * Method to handle the exceptions related provisioning operation
	 * 
	 * @param ex
	 * @throws ConnectorException
	 */
	private void handleProvisionException(Exception ex, String opTypeStr, String nativeIdentity)
			throws ConnectorException {
		// Each check below throws on its first match and otherwise returns, so their order sets
		// precedence. Permission problems win over request errors, which win over not-found,
		// missing jar and configuration errors. defaultException always throws, so this method
		// never returns normally.
		String exceptionMessage = ex.getMessage();

		// exceptionMessage is non-null here because preOperationCheck has already thrown on a null
		// message.
		checkInsufficientPermissionException(exceptionMessage, ex);

		checkInvalidRequestException(exceptionMessage, ex, opTypeStr, nativeIdentity);

		checkObjectNotFound(exceptionMessage, ex, nativeIdentity);

		checkJarNotPresent(exceptionMessage, ex);

		checkInvalidConfigurationException(exceptionMessage, ex);

		defaultException(ex);
	}

	/**
	 * This method is used to throw default Exception when the exceptions does not match with given exceptions scenarios.
	 * 
	 * @param ex
	 * @throws ConnectorException 
	 */
	private void defaultException(Exception ex) throws ConnectorException {
		// The root cause's toString (class name plus message) is preferred over the top-level
		// message, so the reported text names the underlying failure. Without a cause chain, the
		// exception's own message is used, which may be null.
		String errorMsg = null;
		if (ExceptionUtils.getRootCause(ex) != null) {
			errorMsg = ExceptionUtils.getRootCause(ex).toString();
		} else {
			errorMsg = ex.getMessage();
		}
		// The error key is the raw text, and passing null as the operation type selects the
		// two-argument setDetailedError.
		buildAndThrowException(ex, ConnectorException.class, errorMsg, null,
				"success_factor_exception_default_error", null);
	}

	/**
	 * Method to check for connection failed exception
	 * 
	 * @param exceptionMessage
	 * @param ex
	 * @throws ConnectorException
	 */
	private void checkJarNotPresent(String exceptionMessage, Exception ex) throws ConnectorException {

		// Same jar check as in preOperationCheck, but without an operation type, so the shorter
		// detailed-error form is used.
		if (exceptionMessage.contains(ERR_MSG_JAR_NOT_PRESENT)) {
			buildAndThrowException(ex, ConnectionFailedException.class, ex.getMessage(), null,
					"testconf_sf_successfactor_connection_failed_exception_jar_not_present_suggestion",
					null);
		}
	}

	/**
	 * Method to check for Object not found exception
	 * 
	 * @param exceptionMessage
	 * @param ex
	 * @throws ConnectorException
	 */
	private void checkObjectNotFound(String exceptionMessage, Exception ex, String nativeIdentity)
			throws ConnectorException {

		// The suggestion is localized here with nativeIdentity inserted, while the exception
		// itself gets a null identity, so the log line omits the account.
		if (exceptionMessage.contains(ERR_MSG_OBJECTNOTFOUND)) {
			buildAndThrowException(ex, ObjectNotFoundException.class, ex.getMessage(), null,
					new Message("testconf_sf_objectnotfound_exception_suggestion", nativeIdentity)
							.getLocalizedMessage(),
					null);
		}
	}

	/**
	 * Method to check for invalid request exception
	 * 
	 * @param exceptionMessage
	 * @param ex
	 * @throws ConnectorException
	 */
	private void checkInvalidRequestException(String exceptionMessage, Exception ex, String operationType,
			String nativeIdentity) throws ConnectorException {

		// For 500 responses, only the four listed phrases become request errors. Any other 500
		// returns without a throw and is later handled by checkInvalidConfigurationException.
		if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_500)) {

			if (exceptionMessage.contains(ERR_MSG_EMAIL_REQUIRED)) {
				buildAndThrowException(ex, InvalidRequestException.class, ex.getMessage(), null,
						"testconf_sf_email_exception_suggestion", null);

			} else if (exceptionMessage.contains(ERR_MSG_PHONE_REQUIRED)) {
				buildAndThrowException(ex, InvalidRequestException.class, ex.getMessage(), null,
						"testconf_sf_phone_exception_suggestion", null);

			} else if (exceptionMessage.contains("The user is an inactive user")) {
				buildAndThrowException(ex, InvalidRequestException.class, ex.getMessage(), null,
						"testconf_sf_user_exception_suggestion", null);

			} else if (exceptionMessage.contains("INVALID_USERNAME")) {
				buildAndThrowException(ex, InvalidRequestException.class, ex.getMessage(), null,
						"testconf_sf_invalidusername_exception_suggestion", null);

			}
		} else if (exceptionMessage.contains("The user is an inactive user")) {
			// The inactive-user text is also recognised when no 500 code is present.
			buildAndThrowException(ex, InvalidRequestException.class, ex.getMessage(), null,
					"testconf_sf_user_exception_suggestion", null);
		} else if (exceptionMessage.contains(ERR_INVALID_USER_ID)) {
			// These cases pass the operation type and native identity, so the log line names the
			// affected account. Duplicate usernames and password-policy violations below carry no
			// suggestion key.
			buildAndThrowException(ex, InvalidRequestException.class, ex.getMessage(), operationType,
					"provision_successfactor_invalid_user_id_suggestion", nativeIdentity);
		} else if (exceptionMessage.contains(ERR_DUPLICATE_USERNAME)) {
			buildAndThrowException(ex, InvalidRequestException.class, ex.getMessage(), operationType, null,
					nativeIdentity);

		} else if (exceptionMessage.contains(ERR_MSG_PWD_POLICY_VIOLATION)) {
			buildAndThrowException(ex, InvalidRequestException.class, ex.getMessage(), operationType, null,
					nativeIdentity);
		}
	}

	/**
	 * Method to check for insufficient permission exception
	 * 
	 * @param exceptionMessage
	 * @param ex
	 * @throws ConnectorException
	 */
	private void checkInsufficientPermissionException(String exceptionMessage, Exception ex)
			throws ConnectorException {
		// Status code 14 with FAILED_AUTHENTICATION, the no-permission phrases and any 403 all map
		// to the same missing-permissions suggestion. Field-level permission errors get no
		// suggestion at all.
		if (exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION)
				&& exceptionMessage.contains(ERR_MSG_STATUS_CODE_FOURTEEN)) {
			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), null,
					"preop_sf_permissionex_user_permissions_missing_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_NO_API_LOGIN_PERMISSION)
				|| exceptionMessage.contains(ERR_MSG_NO_PERMISSIONS_EXCEPTION)) {
			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), null,
					"preop_sf_permissionex_user_permissions_missing_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_403)) {
			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), null,
					"preop_sf_permissionex_user_permissions_missing_suggestion", null);
		} else if (exceptionMessage.contains(ERR_INSUFFICIENT_FIELD_LEVEL_PERM)) {
			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), null, null, null);
		}
	}

	/**
	 * Method to check for invalid configuration exception
	 * 
	 * @param exceptionMessage
	 * @param ex
	 * @throws ConnectorException
	 */
	private void checkInvalidConfigurationException(String exceptionMessage, Exception ex)
			throws ConnectorException {
		if (ex instanceof InvalidConfigurationException
				&& exceptionMessage.contains(ERR_MSG_INVALID_CONFIGURATION_EXCEPTION)) {
			// Passed through unchanged, as in preOperationCheck.
			throw (InvalidConfigurationException) ex;
		} else if (exceptionMessage.contains(ERR_MSG_INACCESSIBLEWSDLEXCEPTION)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"preop_sf_confex_wrong_base_url_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION)
				&& exceptionMessage.contains(ERR_MSG_STATUS_CODE_THIRTEEN)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"preop_sf_confex_user_account_is_locked", null);
		} else if (exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION)) {
			// Any other Authentication failed exception apart from above are
			// considered as invalid configuration exceptions
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"preop_sf_confex_invalid_config_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_401)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"preop_sf_confex_invalid_config_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_INVALIF_COMPANY_ID)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"preop_sf_confex_invalid_company_id_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_INVALID_USEDID_OR_PASSWORD)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"preop_sf_confex_invalid_username_or_password_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_404)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"testconf_sf_version_exception_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_500)) {
			// When called from handleProvisionException, a 500 with the email or phone phrase has
			// already thrown in checkInvalidRequestException, so this branch sees only other 500
			// messages.
			if (!(exceptionMessage.contains(ERR_MSG_EMAIL_REQUIRED)
					|| exceptionMessage.contains(ERR_MSG_PHONE_REQUIRED)))
				buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
						"preop_sf_confex_invalid_config_suggestion", null);
		} else if (exceptionMessage.contains("Transport error")) {
			// The host refused to respond.
			buildAndThrowException(ex, ConnectionFailedException.class, ex.getMessage(), null,
					"testconf_sf_server_bad_gateway_exception_suggestion", null);
		}
	}

	/**
	 * Method to build and throw exception
	 * 
	 * @param rootException
	 * @param identifiedExClassType
	 * @param errorMessageKey
	 * @param exOperationType
	 * @param suggestionMessageKey
	 * @param nativeIdentity
	 * @throws ConnectorException
	 */
	private <T extends ConnectorException> void buildAndThrowException(Exception rootException,
			Class<T> identifiedExClassType, String errorMessageKey, String exOperationType,
			String suggestionMessageKey, String nativeIdentity) throws T, ConnectorException {
		// newInstance needs a public no-argument constructor on the chosen class. The cause,
		// detailed error and suggestion are then set on that blank instance.
		T e;
		try {
			e = identifiedExClassType.newInstance();
			e.initCause(rootException);
			if (errorMessageKey != null) {
				if (exOperationType != null) {
					// With an operation type, the detailed error takes the key, the operation and
					// the root message, for example (key, 'CREATE', msg). Without one it takes
					// only the key and the message, and a null key leaves the detailed error
					// unset.
					e.setDetailedError(errorMessageKey, exOperationType, rootException.getMessage());
				} else {
					e.setDetailedError(errorMessageKey, rootException.getMessage());
				}
			}

			if (suggestionMessageKey != null) {
				e.setPossibleSuggestion(suggestionMessageKey);
			}

		} catch (InstantiationException | IllegalAccessException objCreateEx) {
			// If the chosen class cannot be built reflectively, a plain ConnectorException
			// describing that failure is thrown instead, with the reflection error as its cause.
			throw new ConnectorException("Failed to instantiate exception object." + objCreateEx.getMessage(),
					null, objCreateEx);
		}

		// Each classified exception is logged here with its cause before it is thrown, and the
		// native identity appears in the text only when one was passed.
		if (nativeIdentity != null) {
			log.error(() -> "Error occurred in " + exOperationType + " operation. Native identity: " + nativeIdentity
					+ ": ", e);
		} else {
			log.error(() -> "Error occurred in " + exOperationType + ": ", e);
		}

		// Throws T; since T extends ConnectorException, callers handle it through their
		// ConnectorException clause.
		throw e;
	}

}
