/*
 * Maps failures from Zoom calls onto the connector's exception types, keyed on the text of the
 * error. getExceptionMsg pulls a readable message out of the exception, preferring its cause and
 * unpacking a JSON body when there is one. exceptionBucketing then matches that text, lowercased,
 * against fixed phrases and throws the matching exception with message keys, so it never returns
 * normally. The class holds no state and cannot be instantiated.
 */
package eldevan.connector.zoom;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Map;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;

/**
 * Class to handle the exception occurred during operations.
 *
 */
public class ZoomExceptionHandler {

	
	/**
	 * Field logger.
	 */
	private static final ConnectorLogger logger = ConnectorLogger.getLogger(ZoomExceptionHandler.class);

	/**
	 * Field INVALID_ACCESS_TOKEN.
	 */
	private static final String INVALID_ACCESS_TOKEN = "invalid access token";

	/**
	 * Field EXPIRED_ACCESS_TOKEN.
	 */
	private static final String EXPIRED_ACCESS_TOKEN = "access token is expired";
	/**
	 * Field NO_PRIVILEGE.
	 */
	private static final String NO_PRIVILEGE = "no privilege";
	/**
	 * Field UNKNOWN_HOST.
	 */
	private static final String UNKNOWN_HOST = "unknownhostexception";

	/**
	 * Field PAGE_NOT_FOUND.
	 */
	private static final String PAGE_NOT_FOUND = "page not found - zoom";
	
	/**
	 * Field GROUP_DOES_NOT_EXIST.
	 */
	private static final String GROUP_DOES_NOT_EXIST = "group does not exist";
	
	/**
	 * Field USER_DOES_NOT_EXISTS.
	 */
	private static final String USER_DOES_NOT_EXISTS = "user does not exist";
	
	/**
	 * Field NOT_ENABLE_WEBINAR_FEATURE.
	 */
	private static final String NOT_ENABLE_WEBINAR_FEATURE = "the destination user has not enable webinar feature";
	
	/**
	 * Field MESSAGE.
	 */
	private static final String MESSAGE = "message";
	
	/**
	 * Field ERROR.
	 */
	private static final String ERROR = "errors";
	
	/**
	 * Field SSO_CREATE_OPTION_NOT_AVAILABLE.
	 */
	private static final String SSO_CREATE_OPTION_NOT_AVAILABLE = "the ssocreate option is only available for sso partners that have enabled the pre-provision option";
	
	/**
	 * Field DOMAIN_DOES_NOT_MATCH.
	 */
	private static final String DOMAIN_DOES_NOT_MATCH = "domain name doesn't match";
	
	
	/**
	 * Field USER_ALREADY_EXISTS.
	 */
	private static final String USER_ALREADY_EXISTS = "this user already exists in the account";
	
	/**
	 * Field EMAIL_CAN_NOT_BE_SAME.
	 */
	private static final String EMAIL_CAN_NOT_BE_SAME = "the transfer-to email address cannot be the same as the unlinked or deleted user's email address";
	/**
	 * Constructor.
	 */
	private ZoomExceptionHandler() {
	}

	/**
	 * Method to get proper readable message from JSON exception message.
	 * 
	 * @param e
	 *            Exception exception
	 * @return String String
	 */
	protected static String getExceptionMsg(Exception e) {

		String expMsg = null;

		// The cause's message is used when a cause exists, even if that message is null, in which
		// case the outer message is not consulted.
		if (e.getCause() != null)
			expMsg = e.getCause().getMessage();
		else
			expMsg = e.getMessage();

		if (Util.isNotNullOrEmpty(expMsg)) {
			// A JSON body such as {"code":1001,"message":"User does not exist: a"} becomes "User
			// does not exist: a"; plain text stays unchanged.
			try {

				StringBuilder sb = new StringBuilder();
				Map exceptionMap = JsonUtil.toMap(expMsg);
				// If the parsed map is empty, nothing is appended, so the result becomes an empty
				// string rather than the raw text.
				if (!Util.isEmpty(exceptionMap)) {

					// Without a message key, the raw text is kept, so the key phrases can still be
					// found in it.
					sb.append(exceptionMap.containsKey(MESSAGE) ? exceptionMap.get(MESSAGE) : expMsg);

					if (exceptionMap.containsKey(ERROR)) {
						// The errors value is appended directly after the message with no
						// separator.
						sb.append(exceptionMap.get(ERROR));
					}

				}

				expMsg = sb.toString();
			} catch (RuntimeException e1) {
				// A copy is needed because expMsg is reassigned and so cannot be captured by the
				// lambda; expMsg keeps the raw text when parsing throws.
				String invalidJsonExp = expMsg;
				logger.debug(() -> "Found invalid json exception message " + invalidJsonExp);
			}

		}

		return expMsg;
	}

	/**
	 * Method exceptionBucketing.
	 * @param e Exception e
	 */
	public static void exceptionBucketing(Exception e) {

		String expMsg = getExceptionMsg(e);

		logger.error(() -> "Exception while performing operation " + expMsg);

		// A null message gets a generic ConnectorException with a null message, before any
		// lowercase call can fail on it.
		if (expMsg == null) {
			throw new ConnectorException(expMsg, e);
		} else if (expMsg.toLowerCase().contains(INVALID_ACCESS_TOKEN)) {
			// Branches are tested in order and the first match wins, so text containing both a
			// token phrase and a not-found phrase is reported as a configuration problem. All
			// phrases are lowercase, so matching ignores case.
			throw new InvalidConfigurationException("err_msg_zoom_invalid_access_token",
					"sugg_msg_zoom_invalid_access_token", e);
		} else if (expMsg.toLowerCase().contains(EXPIRED_ACCESS_TOKEN)) {
			throw new InvalidConfigurationException("err_msg_zoom_expired_access_token",
					"sugg_msg_zoom_expired_access_token", e);
		} else if (expMsg.toLowerCase().contains(NO_PRIVILEGE)) {
			throw new InvalidConfigurationException("err_msg_zoom_no_privilege",
					"sugg_msg_zoom_no_privilege", e);
		} else if (expMsg.toLowerCase().contains(GROUP_DOES_NOT_EXIST.toLowerCase())) {
			throw new ObjectNotFoundException("err_msg_zoom_group_does_exist",
					"sugg_msg_zoom_group_does_exist", e);
		} else if (expMsg.toLowerCase().contains(UNKNOWN_HOST) || expMsg.toLowerCase().contains(PAGE_NOT_FOUND)) {
			// An unreachable host or a Zoom "page not found" response both point to a wrong base
			// address, so they share one message.
			throw new InvalidConfigurationException("err_msg_zoom_unknown_host",
					"sugg_msg_zoom_unknown_host", e);
		} else if(expMsg.toLowerCase().contains(SSO_CREATE_OPTION_NOT_AVAILABLE)) {
			throw new InvalidConfigurationException("err_msg_zoom_sso_not_available",
					"sugg_msg_zoom_sso_not_available",e); 
		} else if(expMsg.toLowerCase().contains(DOMAIN_DOES_NOT_MATCH)) {
			throw new InvalidConfigurationException("err_msg_zoom_domain_does_not_match",
					"sugg_msg_zoom_domain_does_not_match",e);
		} else if(expMsg.toLowerCase().contains(USER_ALREADY_EXISTS)) {
			// Only this branch yields ObjectAlreadyExistsException, letting callers tell a
			// duplicate user apart from other failures.
			throw new ObjectAlreadyExistsException("err_msg_zoom_user_already_exist",
					"sugg_msg_zoom_user_already_exist",e);
		} else if(expMsg.toLowerCase().contains(USER_DOES_NOT_EXISTS)) {
			throw new ObjectNotFoundException("err_msg_zoom_user_does_not_exists",
					"sugg_msg_zoom_user_does_not_exists",e);
		} else if(expMsg.toLowerCase().contains(NOT_ENABLE_WEBINAR_FEATURE)) {
			throw new InvalidConfigurationException("err_msg_zoom_not_enable_webinar_feature",
					"sugg_msg_zoom_not_enable_webinar_feature",e);
		} else if(expMsg.toLowerCase().contains(EMAIL_CAN_NOT_BE_SAME)) {
			throw new InvalidConfigurationException("err_msg_zoom_email_can_not_be_same",
					"sugg_msg_zoom_email_can_not_be_same",e);
		} else {
			// Any text matching no phrase, including an empty string, ends up here as a generic
			// ConnectorException.
			throw new ConnectorException(expMsg, e);
		}

	}

	

}
