/*
 * Turns exceptions raised by connector calls into typed connector exceptions by matching known
 * phrases in their error text. getExceptionMsg first picks the most useful text: the cause's
 * message over the exception's own, unwrapped from a JSON "message" field when there is one, or
 * else an HTTP error code or the exception's string form. exceptionBucketing, which checks site
 * URL, API token and email address phrases, and serverExceptionBucketing, which checks base URL,
 * username and password phrases, then test that text in a fixed order and throw the first matching
 * exception. Every path in both ends in a throw.
 */
package eldevan.connector.atlassian;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;

import java.util.Map;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import eldevan.tools.Message;

public class AtlassianExceptionHandler {

	/**
	 * Most of these phrases are lowercase so that they can be matched against a lowercased
	 * message; UNKNOWN_ERROR and USER_NOT_FOUND contain capitals and are only matched against the
	 * message as it stands.
	 */
	private static final String INVALID_TOKEN = "basic authentication with passwords is deprecated";
	private static final String INVALID_SITE_URL = "site temporarily unavailable";
	private static final String INVALID_EMAIL = "error.no-permission";
	private static final String EMPTY_API_TOKEN = "config attribute 'apitoken' is required";
	private static final String EMPTY_EMAIL_ADDRESS = "config attribute 'emailaddress' is required";
	private static final String EMPTY_SITE_URL = "config attribute 'siteurl' is required";
	private static final String EMPTY_BASE_URL = "config attribute 'baseurl' is required";
	private static final String EMPTY_USERNAME = "config attribute 'username' is required";
	private static final String EMPTY_PASSWORD = "config attribute 'password' is required";
	private static final String UNKNOWN_HOST_EXCEPTION = "unknownhostexception";
	private static final String CONNECTION_ERROR = "httphostconnectexception";
	private static final String TIMEOUT_ERROR = "connecttimeoutexception";
	private static final String SSL_EXCEPTION = "sslexception: unrecognized ssl message"; 
	private static final String UNKNOWN_HOST = "no such host is known";
	/**
	 * Matches only a JSON body whose errorMessages array and errors object are both empty, with no
	 * spaces, so error text carrying no detail gets its own message.
	 */
	private static final String UNKNOWN_ERROR = "{\"errorMessages\":[],\"errors\":{}}";
	private static final String USER_NOT_FOUND = "com.atlassian.idp.client.exceptions.UserNotFoundException";
	private static final String BASE_URL_WITHOUT_PROTOCOL = "no protocol:";
	private static final String FILE_NOT_FOUND_ERROR = "404 - file or directory not found";
	private static final String UNAUTHORIZED_ERROR = "unauthorized (401)";
	private static final String RESOURCE_NOT_FOUND_ERROR = "connectorexception: 404";
	private static final String OBJECT_NOT_FOUND_ERROR = "does not exist";
	private static final String FORBIDDEN_ERROR = "forbidden (403)";

	private static final ConnectorLogger logger = ConnectorLogger.getLogger(AtlassianExceptionHandler.class);

	/**
	 * A cause's message takes priority, because wrapped exceptions usually hold the underlying
	 * HTTP or network error text.
	 */
	private static String getExceptionMsg(final Exception e) {
		String expMsg;
		if(e.getCause() != null){
			expMsg = e.getCause().getMessage();
		}else {
			expMsg = e.getMessage();
		}
		if(Util.isNotNullOrEmpty(expMsg)) {
			try{
				// the message may be a JSON body carrying a "message" field
				Map exceptionMap = JsonUtil.toMap(expMsg);
				// The raw text is kept when the parsed map is empty or has no "message" key, so a
				// JSON body without that field is still matched as a whole.
				Object exceptionMsg = (Util.isEmpty(exceptionMap) || !exceptionMap.containsKey("message")) ? expMsg : exceptionMap.get("message");
				expMsg = exceptionMsg.toString();
				
			}catch(RuntimeException parseException) {
				final String invalidJsonExp = expMsg;
				logger.debug(() -> "Found invalid json exception message " + invalidJsonExp);
			}
			
		}else {
			// With no message text an HTTP failure is reduced to its error code, so the result is
			// still a non-empty string for the substring checks.
			if(e.getCause() instanceof HttpException){
				HttpException ex = (HttpException)e.getCause();
				expMsg = Util.otos(ex.getErrorCode());
			}else {
				expMsg = e.toString();
			}
		}
		return expMsg;
	}
	
	public static void exceptionBucketing(final Exception e) {
		final String expMsg = getExceptionMsg(e);
		logger.error(() -> "Exception while performing operation " + expMsg);
		
		// Order matters because the first match wins. For example "Site temporarily unavailable"
		// lowercases to contain INVALID_SITE_URL and becomes an invalid site URL configuration
		// error before any later check runs.
		if(expMsg.toLowerCase().contains(INVALID_TOKEN)) {
			throw new InvalidConfigurationException("err_msg_atlassian_invalid_api_token", "sugg_msg_atlassian_invalid_api_token", e); 
		}else if(expMsg.toLowerCase().contains(INVALID_SITE_URL)) {
			throw new InvalidConfigurationException("err_msg_atlassian_invalid_site_url", "sugg_msg_atlassian_invalid_site_url", e); 
		}else if(expMsg.toLowerCase().contains(INVALID_EMAIL)) {
			throw new InvalidConfigurationException("err_msg_atlassian_invalid_email", "sugg_msg_atlassian_invalid_email", e); 
		}else if(expMsg.toLowerCase().contains(EMPTY_API_TOKEN)) {
			throw new InvalidConfigurationException("err_msg_atlassian_empty_api_token", "sugg_msg_atlassian_empty_api_token", e); 
		}else if(expMsg.toLowerCase().contains(EMPTY_EMAIL_ADDRESS)) {
			throw new InvalidConfigurationException("err_msg_atlassian_empty_email_address", "sugg_msg_atlassian_empty_email_address", e); 
		}else if(expMsg.toLowerCase().contains(EMPTY_SITE_URL)) {
			throw new InvalidConfigurationException("err_msg_atlassian_empty_site_url", "sugg_msg_atlassian_empty_site_url", e); 
		}else if(expMsg.toLowerCase().contains(UNKNOWN_HOST)) {
			throw new InvalidConfigurationException("err_msg_atlassian_invalid_site_url", "sugg_msg_atlassian_invalid_site_url", e); 
		}else if(expMsg.contains(UNKNOWN_ERROR)) {
			throw new ConnectorException(new Message("err_msg_atlassian_invalid_operation1").toString() + " " + new Message("err_msg_atlassian_invalid_operation2").toString());
		}else if(expMsg.contains(OBJECT_NOT_FOUND_ERROR)) {
			throw new ObjectNotFoundException(expMsg, e);
		}else if(expMsg.contains(USER_NOT_FOUND)) {
			throw new ConnectorException(new Message("err_msg_atlassian_user_not_found").toString());
		}
		// Anything unmatched is wrapped with its extracted text so that the detail is not lost.
		throw new ConnectorException(expMsg, e);
	}
	
	public static void serverExceptionBucketing(final Exception e) {
		final String expMsg = getExceptionMsg(e);
		logger.error(() -> "Exception while performing operation " + expMsg);

		// Lowercasing once here makes every check below case-insensitive.
		String lowerExpMsg = expMsg.toLowerCase();

		// Missing-attribute checks come first, so an empty setting is reported as missing rather
		// than as a connection failure.
		if(lowerExpMsg.contains(EMPTY_BASE_URL)) {
			throw new InvalidConfigurationException("err_msg_atlassian_empty_base_url", "sugg_msg_atlassian_empty_base_url", e); 
		}else if(lowerExpMsg.contains(EMPTY_USERNAME)) {
			throw new InvalidConfigurationException("err_msg_atlassian_empty_username", "sugg_msg_atlassian_empty_username", e); 
		}else if(lowerExpMsg.contains(EMPTY_PASSWORD)) {
			throw new InvalidConfigurationException("err_msg_atlassian_empty_password", "sugg_msg_atlassian_empty_password", e); 
		}else if(lowerExpMsg.contains(UNKNOWN_HOST_EXCEPTION) || lowerExpMsg.contains(CONNECTION_ERROR) || lowerExpMsg.contains(FILE_NOT_FOUND_ERROR) || lowerExpMsg.contains(SSL_EXCEPTION) || lowerExpMsg.contains(TIMEOUT_ERROR) || lowerExpMsg.contains(RESOURCE_NOT_FOUND_ERROR)) {
			throw new InvalidConfigurationException("err_msg_atlassian_invalid_base_url", "sugg_msg_atlassian_invalid_base_url", e); 
		}else if(lowerExpMsg.contains(UNAUTHORIZED_ERROR)) {
			throw new InvalidConfigurationException("err_msg_atlassian_invalid_credentials", "sugg_msg_atlassian_invalid_credentials", e); 
		}else if(lowerExpMsg.contains(BASE_URL_WITHOUT_PROTOCOL)) {
			throw new InvalidConfigurationException("err_msg_atlassian_base_url_without_protocol", "sugg_msg_atlassian_base_url_without_protocol", e); 
		}else if(lowerExpMsg.contains(FORBIDDEN_ERROR)) {
			throw new InvalidConfigurationException("err_msg_atlassian_forbidden_user", "sugg_msg_atlassian_forbidden_user", e); 
		}
		throw new ConnectorException(expMsg, e);

	}

}
