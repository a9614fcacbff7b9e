package branobex.connector.sm;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;

/**
 * This class is to analyze the exceptions and send appropriate error message ,
 * based on the text of the exception
 *
 */
public class SMExceptionHandler {

	/**
	 * Holds no state, since checkException is static.
	 */
	public SMExceptionHandler() {}

	/**
	 * This method is to analyze or parse the exceptions and send appropriate
	 * error message
	 * @param e
	 * @throws ConnectorException
	 */
	public static void checkException(final Exception e) throws ConnectorException {
		// Matching is on e.toString(), which for Throwable is the class name, then ": " and the
		// message. This lets tests like "TimeoutException" or "NumberFormatException: For input
		// string:" match on the class name as well as the text. Checks run top to bottom and the
		// first match wins, so the TSS revoked check must stay ahead of the plain "CTS4553I"
		// check. Every branch throws, so this method never returns normally. Text that matches
		// none of the checks is wrapped in a plain ConnectorException, and a null e throws
		// NullPointerException here.
		final String strExp = e.toString();
		if (strExp.contains("Connection refused: connect")
				|| strExp.contains("Connection timed out: connect"))	// CGW is not running
			throw new ConnectionFailedException("err_msg_pe2_connection_refused", "sugg_msg_pe2_connection_refused", e);
		else if (strExp.contains("Connection with Connector Gateway broken")) // connection to CGW lost
			throw new ConnectionFailedException("err_msg_pe2_connection_broken", "sugg_msg_pe2_connection_broken", e);
		else if (strExp.contains("Invalid wild card specified")) // invalid wild card
			throw new InvalidConfigurationException("err_msg_pe2_invalid_wildcard", "sugg_msg_pe2_invalid_wildcard", e);
		else if (strExp.contains("Please check the host name and port configured")) // Wrong host name/IP and port
			throw new InvalidConfigurationException("err_msg_pe2_invalid_host_or_port", "sugg_msg_pe2_invalid_host_or_port", e);
		else if (strExp.contains("Please check the port configured")) // CGW host name is correct but wrong port
			throw new InvalidConfigurationException("err_msg_pe2_invalid_port", "sugg_msg_pe2_invalid_port", e);
		else if (strExp.contains("CTS1329E") || strExp.contains("CTS1301E") || strExp.contains("Managed System name is invalid")) // Wrong MSCS name
			throw new InvalidConfigurationException("err_msg_pe2_invalid_mscs_name", "sugg_msg_pe2_invalid_mscs_name", e);
		else if (strExp.contains("CTS1081E") || strExp.contains("CTS1088E") || strExp.contains("CTS1091E") || strExp.contains("CTS1454I")) // Wrong admin or password
			throw new InvalidConfigurationException("err_msg_pe2_inavlid_administrator_or_password", "sugg_msg_pe2_inavlid_administrator_or_password", e);
		else if (strExp.contains("host value was null")) // host empty
			throw new InvalidConfigurationException("err_msg_pe2_empty_host", "sugg_msg_pe2_empty_mandatory_credentials", e);
		else if (strExp.contains("port value was null")) // port empty
			throw new InvalidConfigurationException("err_msg_pe2_empty_port", "sugg_msg_pe2_empty_mandatory_credentials", e);
		else if (strExp.contains("MscsName value was null")) // MSCS name empty
			throw new InvalidConfigurationException("err_msg_pe2_empty_mscs_name", "sugg_msg_pe2_empty_mandatory_credentials", e);
		else if (strExp.contains("user value was null")) // user name empty
			throw new InvalidConfigurationException("err_msg_pe2_empty_username", "sugg_msg_pe2_empty_mandatory_credentials", e);
		else if (strExp.contains("CTS1034S")) // password empty
			throw new InvalidConfigurationException("err_msg_pe2_empty_password", "sugg_msg_pe2_empty_password", e);
		else if (strExp.contains("CTS1374E")) // Wrong MSCS Type
			throw new InvalidConfigurationException("err_msg_pe2_invalid_mscs_type", "sugg_msg_pe2_invalid_mscs_type", e);
		else if (strExp.contains("NumberFormatException: For input string:")) // invalid TLS configuration
			throw new InvalidConfigurationException("err_msg_pe2_invalid_tls_configuration", "sugg_msg_pe2_invalid_tls_configuration", e);
		else if (strExp.contains("SSLHandshakeException: Remote host closed connection during handshake") || strExp.contains("peer not authenticated"))
			throw new InvalidConfigurationException("err_msg_pe2_ssl_handshake_exception", "sugg_msg_pe2_invalid_tls_configuration", e);
		else if (strExp.contains("CTS1097E")) // admin without password not allowed
			throw new InvalidConfigurationException("err_msg_pe2_allow_admin_withput_password_no_error", "sugg_msg_pe2_allow_admin_withput_password_no_error", e);
		else if (strExp.contains("CTS1098E")) // application access denied
			throw new InvalidConfigurationException("err_msg_pe2_appl_access", "sugg_msg_pe2_appl_access", e);
		else if (strExp.contains("CTS4553I")  && strExp.contains("TSS")) // TSS user revoked
			throw new InvalidConfigurationException("err_msg_pe2_tss_user_revoked", "sugg_msg_pe2_tss_user_revoked", e);
		else if (strExp.contains("CTS4553I")) // user revoked
			throw new InvalidConfigurationException("err_msg_pe2_user_revoked", "sugg_msg_pe2_user_revoked", e);
		else if (strExp.contains("TimeoutException"))
			throw new ConnectionFailedException("err_msg_pe2_timeout_exception", "sugg_msg_pe2_timeout_exception", e);
		else if (strExp.contains("Missing account identity"))
			throw new InvalidConfigurationException("err_msg_pe2_empty_USER_ID", "sugg_msg_pe2_empty_USER_ID", e);
		else if (strExp.contains("Invalid value for attribute"))
			throw new InvalidConfigurationException(e);
		else
			throw new ConnectorException(e);
	}
}
