package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;

/**
 * A connector that reads its settings in init and filters records and error text against the
 * configured schema.
 */
public class GoogleAppsDirect extends AbstractConnector {

	private String _clientID;
	private String _clientSecret;
	private String _refreshToken;
	private String _domainName;
	private List<String> _excludedDomains;
	private String _customerID;
	private String _groupDetails;
	private List<String> _retryableErrorMessages;
	private int _waitBeforeProvisioningRetry;
	private int _pageSize;
	private int _maxReadRetryCount;
	private int _maxReadTimeout;
	private boolean _isContinueOnError;
	private int _maxDataTransferStatusRetryCount;
	private HttpURLConnection _urlConnection;
	private String _separator;
	private static ConnectorLogger _logger;
	private Map<String, Integer> objectWisePageSize;

	/**
	 * Both fields are static, so every instance shares them. Each init overwrites the pool size
	 * and adds to the special characters.
	 */
	private static int _maxPoolSize;
	private static String _specialCharacters;

	/**
	 * Description - This method initialises variables with the parameters read from the config using getString
	 *
	 * @param -
	 *            NA
	 *
	 * @return - NA
	 */
	private void init() {
		_logger.debug(() -> "Initializing the object with config values");

		_clientID = config.getString("clientID");
		_clientSecret = config.getString("clientSecret");
		_refreshToken = config.getString("refreshToken");
		_domainName = config.getString("domainName");
		// The attribute must be a List of strings or absent; any other type fails this cast.
		_excludedDomains = (List<String>) config.getAttribute("excludedDomains");

		_groupDetails = config.getString("groupDetails");

		_retryableErrorMessages = getConnectorRetryableErrors();
		_waitBeforeProvisioningRetry = getWaitBeforeProvisioningRetry();

		// A value that is not numeric makes parseInt throw and stops init. An absent value keeps
		// the previous shared pool size.
		String poolSize = config.getString("maxThreadCount");
		if (Util.isNotNullOrEmpty(poolSize)) {
			_maxPoolSize = Integer.parseInt(poolSize);
		}
		_separator = config.getString("separator");
		if (Util.isNullOrEmpty(_separator)) {
			_separator = ".";
		}

		String strMaxRetryCount = config.getString("maxReadRetryCount");
		if (Util.isNotNullOrEmpty(strMaxRetryCount)) {
			_maxReadRetryCount = Integer.parseInt(strMaxRetryCount);
		}

		strMaxRetryCount = config.getString("maxDataTransferStatusRetryCount");
		if (Util.isNotNullOrEmpty(strMaxRetryCount)) {
			_maxDataTransferStatusRetryCount = Integer.parseInt(strMaxRetryCount);
		}

		String strMaxReadTimeout = config.getString("maxReadTimeout");
		if (Util.isNotNullOrEmpty(strMaxReadTimeout)) {
			_maxReadTimeout = Integer.parseInt(strMaxReadTimeout);
		}

		_isContinueOnError = config.getBoolean("isContinueOnError");

		_customerID = config.getString("customerID");
		if (Util.isNullOrEmpty(_customerID)) {
			_customerID = "my_customer";
		}

		String pageSize = config.getString("pageSize");
		if (Util.isNotNullOrEmpty(pageSize)) {
			_pageSize = Integer.parseInt(pageSize);
			// Map keys are case-sensitive. Lookups must use "account", "group" and "Role" exactly
			// as written here.
			objectWisePageSize.put("account", _pageSize);
		}
		pageSize = config.getString("groupPageSize");
		if (Util.isNotNullOrEmpty(pageSize)) {
			objectWisePageSize.put("group", Integer.parseInt(pageSize));
		}

		String customSpecialChar = config.getString("specialCharacters");
		if (Util.isNotNullOrEmpty(customSpecialChar)) {
			configureSpecialCharacters(customSpecialChar);
		}

		pageSize = config.getString("rolePageSize");
		if (Util.isNotNullOrEmpty(pageSize)) {
			objectWisePageSize.put("Role", Integer.parseInt(pageSize));
		}

		// The token is requested last, after every setting has been read.
		generateAccessToken(false, null);
	}

	/**
	 *
	 * Description - This method adds comma seperated list of custom special characters that require UTF-8 encoding if present in email
	 *
	 * @return -NA
	 */
	private void configureSpecialCharacters(String customSpecialChar) {
		// Entries must be comma-separated whatever delimiter is passed. Whitespace is stripped, so
		// a space can never be added.
		List<String> spCharCustomList = removeDelimiter(customSpecialChar, ",");
		for (String spChar : spCharCustomList) {
			/* avoid duplicates */
			if (!_specialCharacters.contains(spChar)) {
				_specialCharacters += spChar;
			}
		}
	}

	/**
	 *
	 * Description - This method removes whitespace from the string and splits it on commas
	 *
	 * @param -
	 *            the string to be split and a delimiter (the split always
	 *            uses a comma).
	 * @return - list of string that has been split
	 */
	private static List<String> removeDelimiter(String attribute, String delimiter) {
		String localAttribute = "";
		// All whitespace is removed, including inside entries: "# , %" becomes ["#", "%"].
		localAttribute = attribute.replaceAll("\\s", "");
		return Arrays.asList(localAttribute.split(","));
	}

	/**
	 *
	 * Description - This method checks the presence of special characters in given string and returns true if there are any special characters
	 * else returns false
	 *
	 * @param -
	 *            the string to be validated for special characters
	 * @return - true if special character found else false
	 */
	private static boolean hasSpecialCharacter(String email) {
		// the configured special characters are placed within square brackets as a regex character class
		Pattern pattern = Pattern.compile("[" + _specialCharacters + "]");
		return Util.isNotNullOrEmpty(email) ? pattern.matcher(email).find() : false;
	}

	/**
	 *
	 * Description - This method checks if any special characters are present in the email and if found, UTF-8 encodes them
	 *
	 * @param -
	 *            email string that will be checked for special characters
	 *
	 * @return - UTF-8 encoded email string (empty string in case of null or empty email string)
	 */
	private static String checkSpecialCharacter(String email) throws UnsupportedEncodingException {
		// A null or empty email returns an empty string.
		String emailToCheck = "";

		if (Util.isNotNullOrEmpty(email)) {
			if (!hasSpecialCharacter(email)) {
				emailToCheck = email;
			} else {

				_logger.debug(() -> "Email - " + email + " contains special character. Encoding the email ID in UTF-8 format");
				// The whole address is form-encoded, not only the special characters, so "@"
				// becomes "%40" and a space becomes "+".
				emailToCheck = URLEncoder.encode(email, "UTF-8");
				final String encodedEmailToLog = emailToCheck;
				_logger.debug(() -> "UTF-8 Encoded Email: " + encodedEmailToLog);
			}

		}
		return emailToCheck;
	}

	/**
	 * Description - This method checks if group is having Managers and Owners attribute to decide whether membership will be searched for a group
	 * or not.
	 *
	 * @return - boolean
	 */
	public boolean isGetMemberRequired() {

		boolean groupSearchRequired = false;
		List<String> attributeList = getSchema().getAttributeNames();

		// Both attributes must be in the schema; names are matched case-sensitively.
		if (attributeList.contains("MANAGERS") && attributeList.contains("OWNERS")) {
			groupSearchRequired = true;
		}

		return groupSearchRequired;
	}

	/**
	 * Description - This method gets the error message from the error stream
	 * of the last connection, or from the passed exception.
	 *
	 * @param -
	 *            exception to take the message from if the connection has none
	 *
	 * @return - error message
	 */
	private String getErrorMessage(Exception exe) {
		String message = "";
		boolean msgFlag = false;
		// This reads the error stream of the most recent request, since the connection field is
		// overwritten per call.
		if (_urlConnection != null) {
			InputStream inputStream = _urlConnection.getErrorStream();
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				if (inputStreamReader != null) {
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					StringBuffer tempBuffer = new StringBuffer();
					String line = null;
					try {
						// Reading stops at the first empty line, and lines are joined without
						// separators.
						while (Util.isNotNullOrEmpty(line = bufferedReader.readLine())) {
							tempBuffer.append(line);
						}
					} catch (IOException e) {
						_logger.error(() -> "IO Exception occurred in getErrorMessage. ", e);
						throw new ConnectorException("Exception occurred in getErrorMessage. Error - " + e);
					}

					if (Util.isNotNullOrEmpty(tempBuffer.toString())) {
						try {
							Map json = JsonUtil.toMap(tempBuffer.toString());

							if (json != null) {

								Object errorObject = json.get("error");

								// The "error" field may be a plain string or an object holding
								// "message".
								if (errorObject instanceof String) {

									message = (String) errorObject;
								} else if (errorObject instanceof Object && errorObject != null) {

									message = (String) ((Map) errorObject).get("message");

								}
							}
						} catch (Exception e) {
							String errorMessage = e.getMessage();
							_logger.error(() -> errorMessage + " Exception occurred  in getErrorMessage", e);

							// A body that is not a JSON object returns the parse error as the
							// message instead of failing.
							if (Util.isNotNullOrEmpty(errorMessage) && errorMessage.contains("Source JSON is not a Map")) {
								message = errorMessage;
							} else {
								throw new ConnectorException(errorMessage + " Exception occurred  in getErrorMessage");
							}
						}
					} else {
						msgFlag = true;
					}
				}
			} else {
				msgFlag = true;
			}
		} else {
			msgFlag = true;
		}
		// The exception is used only when there is no connection, no error stream, or an empty
		// body. A body without "error" returns "".
		if (msgFlag) {
			if (exe != null) {
				if (exe.getCause() != null) {
					message = exe.getCause().toString();
				} else if (exe.getMessage() != null) {
					message = exe.getMessage();
				} else {
					message = exe.toString();
				}
			}
		}

		return message;
	}

	/**
	 * Description - This method will remove the attributes, which are not
	 * present in schema passed.
	 *
	 * @param -
	 *            Map<String,Object>
	 *
	 *@return -NA
	 */
	public void filterAttributes(Map<String, Object> jsonObject) {
		// The keys are copied so removing entries does not disturb the iteration.
		Set<String> keySet = new HashSet<String>(jsonObject.keySet());
		List<String> schemaList = getSchema().getAttributeNames();

		List<String> skipList = new ArrayList<String>();
		// These keys are kept even when they are absent from the schema.
		skipList.add("*disabled*");
		skipList.add("MEMBERS");
		for (String key : keySet) {
			if (!schemaList.contains(key) && !skipList.contains(key)) {
				jsonObject.remove(key);
			}
		}
	}
}
