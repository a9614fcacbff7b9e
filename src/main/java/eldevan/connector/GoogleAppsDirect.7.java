package eldevan.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.connector.gsuite.token.AccessToken;

public class GoogleAppsDirect extends AbstractConnector
{
	// Variables
	private String _accessToken;
	private String _tokenType;
	private int _maxReadRetryCount;

	private URL _url;
	private HttpURLConnection _urlConnection;
	private OutputStreamWriter _outputStreamWriter;
	private boolean _validAccess;
	private static ConnectorLogger _logger;
	

	/**
	 * Process the create/update/delete request and returns the response code.
	 *
	 * @param urlString
	 * @param requestType
	 *            - POST/DELETE/PUT
	 * @param paramBuffer
	 * @return - response code
	 */
	private int processUpdateRequest(final String urlString, final boolean emailSettings,
	        final String requestType, final StringBuffer paramBuffer, final boolean encoded)
	{
		final int HTTP_CREATED = 201;
		final int HTTP_OK = 200;
		final int HTTP_BAD_REQUEST = 400;
		final int HTTP_FORBIDDEN = 403;
		final int HTTP_UNAUTHORIZED = 401;
		final int HTTP_INTERNAL_SERVER_ERROR = 500;
		final int HTTP_SERVICE_UNAVAILABLE = 503;
		final int HTTP_NO_CONTENT = 204;
		int nRetryCount = 1;
		int responseCode = HTTP_BAD_REQUEST;
		boolean bRetryRequest = false;
		boolean isSuccessRequest = false;


		try
		{
			_logger.debug(() -> "processUpdateRequest: emailSettings - " + emailSettings
			        + " requestType - " +
			        requestType + " urlString - " + urlString + " paramBuffer - " + paramBuffer);

			// The loop always runs once, because nRetryCount starts at 1, and repeats only while a
			// retry is flagged. With _maxReadRetryCount = 3 it sends at most 4 requests: the
			// first, then retries at counts 2, 3 and 4, and the check below throws after the 4th
			// if it also asks to retry.
			while (bRetryRequest || nRetryCount <= 1)
			{
				if (bRetryRequest)
				{
					exponentialBackOffSleep(nRetryCount);
					bRetryRequest = false;
					nRetryCount += 1;
				}

				// A new URL and connection are built on every attempt, since an HttpURLConnection
				// carries a single request.
				_url = new URL(urlString);
				ConnectorProxy connProxy = new ConnectorProxy();
				Proxy proxy = connProxy.getProxy(_url);

				if (proxy != null)
				{
					_logger.debug(() -> "Inside proxy != null");
					_urlConnection = (HttpURLConnection) _url.openConnection(proxy);
				}
				else
				{
					_logger.debug(() -> "No proxy configured");
					_urlConnection = (HttpURLConnection) _url.openConnection();
				}

				if (paramBuffer != null)
				{
					_urlConnection.setRequestProperty("Content-Length",
					        String.valueOf(paramBuffer.length()));
				}

				// For email settings, set content-type to atom. Else set JSON format,
				// or form encoding when the parameters are encoded
				if (emailSettings)
				{
					_urlConnection.setRequestProperty("Content-Type", "application/atom+xml");
				}
				else
				{
					_urlConnection.setRequestProperty("Content-Type", "application/json");
					// Set after the JSON type, so it replaces it.
					if (encoded)
					{
						_urlConnection
						        .setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					}
				}

				// Add authorization if access token is set.
				if (Util.isNotNullOrEmpty(_accessToken))
				{
					_urlConnection.setRequestProperty("Authorization",
					        _tokenType + " " + _accessToken);
				}

				_urlConnection.setRequestMethod(requestType);
				_urlConnection.setDoOutput(true);
				_urlConnection.setDoInput(true);

				// if parameters are present, create post/put request based on the parameters
				if (paramBuffer != null)
				{
					_logger.debug(() -> "inside paramBuffer!=null");
					_outputStreamWriter = new OutputStreamWriter(
					        _urlConnection.getOutputStream(), "UTF-8");
					_outputStreamWriter.write(paramBuffer.toString());
					_outputStreamWriter.flush();
					_outputStreamWriter.close();
				}

				responseCode = _urlConnection.getResponseCode();

				String errorMessage = "";
                
                // Copied into an effectively final local so the logging lambda can capture it.
                final int responseCodeToLog = responseCode;
 		   		_logger.debug(() -> "responseCode - " + responseCodeToLog);

				// HTTP_OK, HTTP_CREATED and HTTP_NO_CONTENT count as success; the response
				// is read unless it has no content
				if (responseCode == HTTP_OK || responseCode == HTTP_CREATED
				        || responseCode == HTTP_NO_CONTENT)
				{
					_validAccess = true;
					// A 204 has no body, so no values are set from it.
					if (responseCode != HTTP_NO_CONTENT)
					{
						setObjectValue(emailSettings);
					}
					isSuccessRequest = true;
				}
				else
				{
					errorMessage = getErrorMessage(null);
					
                    final String errorMessageToLog = errorMessage;
					_logger.info(
							() -> "HTTP Response is not HTTP_OK or HTTP_CREATED or HTTP_NO_CONTENT during update operation: Reason : "
									+ errorMessageToLog);
					isSuccessRequest = false;
				}

                final String errorMessageToLog = errorMessage;
                // Re-initialize and retry on HTTP_UNAUTHORIZED only if access was valid before
				if (responseCode == HTTP_UNAUTHORIZED && _validAccess)
				{
					_validAccess = false;
					
					_logger.info(() -> "HTTP_UNAUTHORIZED response received , calling init again and setting retry = true " 
							                + errorMessageToLog);
					// init() runs before the retry so the next attempt builds its Authorization
					// header from the fields it sets.
					init();
					bRetryRequest = true;
				}
				else if (responseCode == HTTP_SERVICE_UNAVAILABLE
						|| responseCode == HTTP_INTERNAL_SERVER_ERROR
						|| (responseCode == HTTP_FORBIDDEN && isRetryableErrorMessage(errorMessage)))
				{
					// Retry the request
					final String responseMessage = _urlConnection.getResponseMessage();
					_logger.info(() -> "responseCode - " + responseCodeToLog + " response message - " + responseMessage + " for url:" + urlString
									+ "Retry:True");
					bRetryRequest = true;
				}
				// With _maxReadRetryCount of 0 or less, any retryable response throws at once.
				if (bRetryRequest && nRetryCount <= _maxReadRetryCount)
				{
					continue;
				}
				else if (bRetryRequest && nRetryCount > _maxReadRetryCount)
				{
					_logger.error(() -> "Exceeded max retry count " + _maxReadRetryCount);
					throw new ConnectorException("HTTP not ended OK. Response Code - "
					        + responseCode + " Error - " + _urlConnection.getResponseMessage() + " - " +
							errorMessage);
				}
				// A failed code under 400 returns its response code without an exception. The loop
				// exits on the break.
				if (!isSuccessRequest && responseCode >= HTTP_BAD_REQUEST)
				{
					_logger.error(() -> "HTTP Response is not HTTP_OK or HTTP_CREATED or HTTP_NO_CONTENT during update operation: Reason : "
                    	+ errorMessageToLog);
					throw new ConnectorException(
							"HTTP not ended OK. Response Code - " + responseCode + " Error - " + errorMessage);
				}
				break;
			}
		}
		catch (IOException io)
		{
			_logger.error(() -> "Exception occurred  processUpdateRequest ", io);
			throw new ConnectorException(
					"IO Exception occurred " + io.getMessage(),
					"google_apps_direct_error_suggestion_io_exception", io);
		}
		return responseCode;
	}
	
	 /**
	   * Generates and returns access token with an impersonating user.
	   * @param userEmail - email account of the user to impersonate
	   * @return - a new access token
	   */
	  private AccessToken generateAccessTokenWithImpersonatingUser(String userEmail) {
	    // Override map holding only jwt_subject, set to the user to impersonate.
	    Map<String, String> configOverride = new HashMap<String, String>() {
	        {
	            put("jwt_subject", userEmail);
	        }
	    };
	
	    return generateAccessToken(true, configOverride);
	  }
}
