package eldevan.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.connector.gsuite.token.AccessToken;

public class GoogleAppsDirect
						extends AbstractConnector
{

	private String _clientID;
	private String _clientSecret;
	private String _refreshToken;
	private String _accessToken;
	private String _tokenType;
	private int _maxReadRetryCount;
	private HttpURLConnection _urlConnection;
	private OutputStreamWriter _outputStreamWriter;
	private Map _jsonObject;
	private boolean _validAccess;
	private static ConnectorLogger _logger;

	private int processUpdateRequestUserDelegate(final String urlString, final String requestType, final StringBuffer paramBuffer, String delegatorEmail) {
		int responseCode = 400;
		int nRetryCount = 1;
		boolean bRetryRequest = false;
		String access_token = "";
		String token_type = "";

		// This is checked before the first request so that no call is made without a user to
		// impersonate.
		if (!Util.isNotNullOrEmpty(delegatorEmail)) {
			_logger.error(() -> { return "Cannot generate access_token as delegatorEmail is missing"; });
			throw new ConnectorException("Cannot generate access_token as delegatorEmail is missing", null, null);
		}

		AccessToken token = generateAccessTokenWithImpersonatingUser(delegatorEmail);
		access_token = token.getToken();
		token_type = token.getType();

		try {
			String errorMessage = "";
			_logger.debug(() -> { return "processUpdateRequestUserDelegate  requestType - " + requestType +
									" paramBuffer - " + paramBuffer + " urlString - " + urlString; });
			// Retries on 401 after valid access, on 500/503 and on retryable 403 errors
			while (true) {
				if (bRetryRequest) {
					exponentialBackOffSleep(nRetryCount);
					bRetryRequest = false;
					nRetryCount++;

					if (!Util.isNotNullOrEmpty(delegatorEmail)) {
						throw new ConnectorException("Cannot generate access_token as delegatorEmail is missing");
					}

					// A fresh impersonated token is fetched before every retry, so a token that
					// expired during back-off is not reused.
					token = generateAccessTokenWithImpersonatingUser(delegatorEmail);
					access_token = token.getToken();
					token_type = token.getType();
				}

				openHTTPConnection(urlString);

				if (paramBuffer != null) {
					_urlConnection.setRequestProperty("Content-Length", new StringBuilder().append(paramBuffer.length()).toString());
				}

				_urlConnection.setRequestProperty("Content-Type", "application/json");

				if (Util.isNotNullOrEmpty(_accessToken)) {
					_urlConnection.setRequestProperty("Authorization", new StringBuilder().append(token_type).append(" ").append(access_token).toString());
				}

				_urlConnection.setRequestMethod(requestType);
				_urlConnection.setDoOutput(true);
				_urlConnection.setDoInput(true);


				if (paramBuffer != null) {
					_logger.debug(() -> { return "inside paramBuffer!=null"; });
					// The body is written and the writer closed before getResponseCode, which is
					// what sends the request.
					_outputStreamWriter = new OutputStreamWriter(_urlConnection.getOutputStream(), "UTF-8");
					_outputStreamWriter.write(paramBuffer.toString());
					_outputStreamWriter.flush();
					_outputStreamWriter.close();
				}

				responseCode = _urlConnection.getResponseCode();
				final int responseCodeToLog = responseCode;
				_logger.debug(() -> { return new StringBuilder().append("responseCode - ").append(responseCodeToLog).toString(); });

				if ((responseCode == 200) || (responseCode == 201)) {
					// Recording success here is what later allows a 401 to trigger one retry.
					_validAccess = true;
					setObjectValue(true);
				} else {
					errorMessage = getErrorMessage(null);
					final String errorMessageToLog = errorMessage;
					_logger.info(() -> { return new StringBuilder().append("HTTP Response is not HTTP_OK or HTTP_CREATED during update operation: Reason : ").append(errorMessageToLog).toString(); });
				}

				final String errorMessageToLog = errorMessage;
				// A 401 is retried only after an earlier 200 or 201 set _validAccess. The flag is
				// cleared here, so a second 401 in a row is not retried, and its code is returned
				// to the caller.
				if ((responseCode == 401) && (_validAccess)) {
					_validAccess = false;
					_logger.info(() -> { return new StringBuilder().append("HTTP_UNAUTHORIZED response received , calling init again and setting retry = true ").append(errorMessageToLog).toString(); });
					bRetryRequest = true;
				} else if ((responseCode == 503) || (responseCode == 500) || ((responseCode == 403) && (isRetryableErrorMessage(errorMessage)))) {
					final String responseMessage = _urlConnection.getResponseMessage();
					_logger.info(() -> { return new StringBuilder().append("responseCode - ").append(responseCodeToLog).append(" response message - ").append(responseMessage).append(" for url:").append(urlString).append("Retry:True").toString(); });
					bRetryRequest = true;
				}

				// nRetryCount starts at 1 and rises before each retry, so up to _maxReadRetryCount
				// + 1 requests are sent. With a maximum of 3, the fourth failure throws. With a
				// maximum of 0, the first failure throws.
				if ((bRetryRequest) && (nRetryCount <= _maxReadRetryCount)) continue;
				if ((bRetryRequest) && (nRetryCount > _maxReadRetryCount)) {
					_logger.error(() -> { return new StringBuilder().append("Exceeded max retry count ").append(_maxReadRetryCount).toString(); });
					throw new ConnectorException(
						new StringBuilder().append("HTTP not ended OK. Response Code - ")
								.append(responseCode).append(" Error - ")
								.append(_urlConnection.getResponseMessage())
								.append(" - ").append(errorMessage).toString());
				}
				// Non-retryable failures end the loop without throwing, so callers must check the
				// returned code.
				break;
			}
		} catch (IOException io) {
			_logger.error(() -> { return "Exception occurred  processUpdateRequestUserDelegate "; }, io);
			throw new ConnectorException(new StringBuilder().append("IO Exception occurred ").append(io.getMessage()).toString(), "google_apps_direct_error_suggestion_io_exception", io);
		}
		return responseCode;
	}

	private String generateAccessTokenWithClientCredentials() {
		_logger.debug(() -> { return "Generating new access token with Client Credentials"; });
		StringBuffer paramBuffer = new StringBuffer();
		paramBuffer.append(new StringBuilder().append("refresh_token=").append(_refreshToken).toString());
		paramBuffer.append(new StringBuilder().append("&client_id=").append(_clientID).toString());
		paramBuffer.append(new StringBuilder().append("&client_secret=").append(_clientSecret).toString());
		paramBuffer.append("&grant_type=refresh_token");

		// The lines below read the response from _urlConnection and _jsonObject, so no other
		// request may reuse those fields before they are read.
		int responseCode = processUpdateRequest("https://accounts.google.com/o/oauth2/token", false, "POST", paramBuffer, true);
		_logger.debug(() -> { return new StringBuilder().append("responseCode - ").append(responseCode).toString(); });

		String responseMsg = "";
		try {
			responseMsg = _urlConnection.getResponseMessage();
		} catch (IOException io) {
			_logger.error(() -> { return "Exception occurred  while getting httpResponse during getAccessToken "; }, io);
			throw new ConnectorException(new StringBuilder().append("IO Exception occurred ").append(io.getMessage()).toString(), null, io);
		}
		if (responseCode != 200) {
			final String msg = new StringBuilder().append("HTTP not ended OK. Response Code - ").append(responseCode).append(" Error - ").append(responseMsg).toString();
			_logger.error(() -> { return new StringBuilder().append("In getAccessToken ").append(msg).toString(); });
			throw new InvalidConfigurationException(msg, "google_apps_direct_error_suggestion_test_connection_failed", null);
		}
		_accessToken = ((String)_jsonObject.get("access_token"));
		_tokenType = ((String)_jsonObject.get("token_type"));
		_urlConnection.disconnect();
		_logger.info(() -> { return "Successfully generated new access token with Client Credentials"; });
		// This returns the literal string "null" when the response has no expires_in entry.
		return String.valueOf(_jsonObject.get("expires_in"));
	}

	private List<String> getConnectorRetryableErrors() {
		List errorMsgList = (List)config.getAttribute("connectorRetryableErrors");
		errorMsgList = Util.isEmpty(errorMsgList) ? new ArrayList<String>() : errorMsgList;

		String errors = "Request rate higher than configured,Quota exceeded,rate limit exceeded";
		// The built-in rate and quota messages are always appended after any configured ones, so
		// they stay retryable even with no configuration.
		errorMsgList.addAll(Arrays.asList(errors.split(",")));
		return errorMsgList;

	}

	private int getWaitBeforeProvisioningRetry() {

		String waitBeforeProvisioningRetry = (String)config.getAttribute("waitBeforeProvisioningRetry");
		// An absent or empty setting means no wait. A non-numeric value makes parseInt throw
		// NumberFormatException.
		final Integer RetryAfterTime = Util.isNotNullOrEmpty(waitBeforeProvisioningRetry) ? Integer.parseInt(waitBeforeProvisioningRetry) : 0;
		_logger.debug(() -> { return new StringBuilder().append("getWaitBeforeProvisioningRetry: Provisioning wait time - ").append(RetryAfterTime).toString(); });
		return RetryAfterTime;
	}
}
