package eldevan.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Random;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.connector.gsuite.token.AccessToken;

@SuppressWarnings("unused")
public class GoogleAppsDirect extends AbstractConnector {

    private static ConnectorLogger _logger;

    private int _maxReadTimeout;

    private URL _url;
    private HttpURLConnection _urlConnection;

    private boolean _validAccess;

    private List<String> _retryableErrorMessages;
    private int _waitBeforeProvisioningRetry;

    /**
     * Each call replaces _url and _urlConnection, and the calling request then uses that single
     * connection.
     */
    private void openHTTPConnection(String fileName) throws IOException {
        _url = new URL(fileName);

        // Check for proxy configuration
        ConnectorProxy connProxy = new ConnectorProxy();
        Proxy proxy = connProxy.getProxy(_url);
        if (proxy != null) {
            _logger.debug(() -> "Inside proxy != null");
            _urlConnection = (HttpURLConnection) _url.openConnection(proxy);
        } else {
            _logger.debug(() -> "No proxy configured");
            _urlConnection = (HttpURLConnection) _url.openConnection();
        }
    }

     /**
     * Reads a user delegate from Google using an access token issued for the delegator.
     *
     * @param url            url that will be used for getting details
     * @param delegatorEmail email of the user to impersonate when generating the access token
     * @return true when the request should be retried
     *
     * @throws IOException when an error occurs while establishing the HTTP connection
     */
	private boolean processReadUserDelegate(String url,String delegatorEmail) throws IOException {
		boolean bRetryRequest = false;
		try {
			String access_token = "";
			String tokenType = "";
			// The token must be issued for the delegator, so a call without a delegator email
			// fails before any connection is opened.
			if (Util.isNotNullOrEmpty(delegatorEmail)) {
				AccessToken accessToken = generateAccessTokenWithImpersonatingUser(delegatorEmail);
				access_token = accessToken.getToken();
				tokenType = accessToken.getType();
			}

			else {
				throw new ConnectorException("Cannot generate access_token as delegatorEmail is missing");
			}
			openHTTPConnection(url);
			_urlConnection.setRequestProperty("Content-Type", "application/json");
			// _maxReadTimeout is in seconds, while setReadTimeout takes milliseconds.
			_urlConnection.setReadTimeout(1000 * _maxReadTimeout);
			_urlConnection.setRequestMethod("GET");
			_urlConnection.setRequestProperty("Authorization", tokenType + " " + access_token);
			_urlConnection.setDoOutput(true);
			_urlConnection.setDoInput(true);

			int responseCode = _urlConnection.getResponseCode();
			String responseMessage = _urlConnection.getResponseMessage();

			_logger.debug(() -> (new StringBuilder()).append("responseCode - ").append(responseCode)
					.append(" response message - ").append(responseMessage).append(" for URL Connection - ")
					.append(_urlConnection.toString()).toString());

			if (responseCode == HttpURLConnection.HTTP_OK) {
				_logger.debug(() -> "Valid response");
				_validAccess = true;
				setObjectValue(true);
			} else {
				String errorMessage = getErrorMessage(null);
				_logger.warn(() -> "HTTP Response is not HTTP_OK during read operation : Reason : " + errorMessage);
				// A 401 is retried only once per stretch of valid access. Clearing _validAccess
				// here means a second 401 in a row matches no retry branch and ends in the
				// ConnectorException below. It is set again on the next 200.
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && _validAccess) {
					_validAccess = false;
					_logger.debug(() -> "Inside HTTP_UNAUTHORIZED and calling init again");
					bRetryRequest = true;
				} else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE
						|| responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR
						|| responseCode == HttpURLConnection.HTTP_FORBIDDEN && isRetryableErrorMessage(errorMessage)) {
					_logger.debug(() -> "Inside HTTP_UNAVAILABLE,HTTP_INTERNAL_ERROR,HTTP_FORBIDDEN");
					bRetryRequest = true;
				}

				else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
					_logger.error(() -> "ObjectNotFoundException occurred in processReadEmailDelegate. ");
					throw new ObjectNotFoundException();
				} else {
					_logger.error(() -> "In processReadUserDelegate HTTP not ended OK. Response Code - " + responseCode
							+ " Error - " + responseMessage);

					throw new ConnectorException("HTTP not ended OK. Response Code - " + responseCode + " Error - "
							+ responseMessage + " - " + errorMessage);
				}
			}
		} catch (SocketTimeoutException ex) {
			_logger.info(() -> "Setting retry = true as SocketTimeoutException occured in processReadUserDelegate while reading "
					+ url + ex.getMessage());
			bRetryRequest = true;
		}

		return bRetryRequest;
	}

    /**
     * Apply exponential backoff algorithm
     *
     * @param nRetryCount Retry number
     */

    private void exponentialBackOffSleep(int nRetryCount) {
        int nRetryCountToLog = nRetryCount;
        Random randomGenerator = new Random();
        _logger.info(() -> "Applying exponential back-off mechanism: Retry count: " + nRetryCountToLog);
        try {
            if (nRetryCount == 1 && _waitBeforeProvisioningRetry > 0) {
                _logger.info(() -> "exponentialBackOffSleep: waitBeforeProvisioningRetry - " + _waitBeforeProvisioningRetry);
                // _waitBeforeProvisioningRetry is in seconds.
                Thread.sleep(_waitBeforeProvisioningRetry * 1000);
            } else {
                // When an initial fixed wait is configured, it takes the place of the first retry.
                // Later retries shift down by one so the backoff still starts at 2 seconds. For
                // example, retry 3 with a wait set sleeps 2^2 s plus 0..1000 ms, which is 4000 to
                // 5000 ms. Without the wait it sleeps 8000 to 9000 ms.
                if (nRetryCount > 1 && _waitBeforeProvisioningRetry > 0) {
                    nRetryCount = nRetryCount - 1;
                }
                // calculate sleep interval in milliseconds:
                // 2^nRetryCount seconds plus a random number between 0 and 1000
                int sleepInterval = (1 << nRetryCount) * 1000 + randomGenerator.nextInt(1001);
                _logger.info(() -> "exponential back-off Sleep Interval : " + sleepInterval);
                Thread.sleep(sleepInterval);
            }
        } catch (InterruptedException e) {
            // An interrupt only cuts the sleep short. The method then returns normally and the
            // caller goes on to retry.
            _logger.error(() -> "An unexpected error occurred during the exponentialBackOff retry request " + e.getMessage());
        }

    }

    /**
     * Checks whether the error message contains one of the configured retryable messages (case-insensitive).
     */
    private boolean isRetryableErrorMessage(String errorMessage) {
        boolean isRetryableErrorMessage = false;
        // With no configured messages, no 403 is retried. Both sides are lowercased, so matching
        // ignores case.
        if (!Util.isEmpty(_retryableErrorMessages)) {
            errorMessage = errorMessage.toLowerCase();
            for (String message : _retryableErrorMessages) {
                if (errorMessage.contains(message.toLowerCase())) {
                    isRetryableErrorMessage = true;
                    _logger.info(() -> "found configured retryable error message : " + message);
                    break;
                }
            }
        }
        return isRetryableErrorMessage;
    }
}
