package eldevan.connector;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;

public class GoogleAppsDirect extends AbstractConnector
{
	// access token 
	private String				_accessToken;

	// token type used as prefix of the Authorization header
	private String				_tokenType;

	// read timeout in seconds
	private int					_maxReadTimeout;

	// url
	private URL _url = null;

	// http url connection object reused by some of the functions
	private HttpURLConnection	_urlConnection;

	// to maintain status of access token
	private boolean				_validAccess;

	private static ConnectorLogger _logger;

	/**
	 * Returns the parsed response, or a map holding only "retry" = true when the caller should
	 * repeat the request. A 404 throws ObjectNotFoundException, other failures throw
	 * ConnectorException, and IOExceptions other than timeouts propagate.
	 */
	private Map processReadMultithreaded(String urlString, boolean emailSettings) throws IOException
	{
		_logger.debug(() -> {
			String retMsg = "processReadMultithreaded with emailSettings - "
					 	+ emailSettings	+ " and urlString - " + urlString;
			return retMsg;
		});

		Map jsonObject = new HashMap();
		
		String errorMessage = "";
		
		try
		{
			// Every object here is local, so concurrent calls never share a connection, unlike
			// processRead, which stores it in the _url and _urlConnection fields.
			URL url = new URL (urlString);
			
			// support proxy
			ConnectorProxy	connProxy = new ConnectorProxy();
			Proxy proxy = connProxy.getProxy(url);
			
			HttpURLConnection urlConnection;
			if (proxy != null) {
				_logger.debug(() -> {
					return "proxy configured";
				});
				urlConnection = (HttpURLConnection)url.openConnection(proxy);
			}
			else {
				_logger.debug(() -> {
					return "No proxy configured";
				});
				urlConnection = (HttpURLConnection)url.openConnection();
			}
			
			if (emailSettings)
				urlConnection.setRequestProperty("Content-Type", "application/atom+xml");
			else
			{
				// Set content-type to JSON 
				urlConnection.setRequestProperty ("Content-Type", "application/json");
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
			}
			
			// _maxReadTimeout is in seconds and the connection takes milliseconds, so 30 becomes
			// 30000. A value of 0 means no read timeout.
			urlConnection.setReadTimeout(1000 * _maxReadTimeout);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Authorization",_tokenType + " "+ _accessToken);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			
			// Reading the response code is the point where the request is actually sent.
			int responseCode = urlConnection.getResponseCode();
			String responseMessage = urlConnection.getResponseMessage();
			_logger.debug(() -> {
				return "responseCode - " + responseCode +" response message - " + responseMessage
						 + " for URL Connection - " + urlConnection.toString();
			}); 

			// A successful response marks the token valid again, which re-arms the single token
			// refresh below.
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				_validAccess = true; 
				jsonObject = setObjectValueMultithreaded(emailSettings, urlConnection);
			}
			else
			{
				errorMessage = getErrorMessage(null);
				// errorMessage is reassigned after its declaration, so the lambda below cannot
				// capture it; this final copy lets the message be logged.
				String errorMessageToLog = errorMessage;

				_logger.info(() -> {
					return "HTTP Response is not HTTP_OK Reason : " + errorMessageToLog;
				});

				// The token is refreshed only if the previous response succeeded. Clearing
				// _validAccess first means a second 401 before any success falls through to the
				// ConnectorException instead of refreshing in a loop.
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && _validAccess  )
				{
					_logger.debug(() -> {
						return "HTTP_UNAUTHORIZED: Calling init again and Setting retry: true";
					}); 
					_validAccess = false;
					init();
					jsonObject.put("retry", true);
				}
				else if ((responseCode == HttpURLConnection.HTTP_UNAVAILABLE) || (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
				|| (responseCode == HttpURLConnection.HTTP_FORBIDDEN && isRetryableErrorMessage(errorMessage)))
				{
					_logger.debug(() -> {
						return "HTTP_UNAVAILABLE, HTTP_INTERNAL_ERROR, HTTP_FORBIDDEN: Setting retry: true";
					}); 
					jsonObject.put("retry", true);
				}
				else
				{
					if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
					{
						_logger.error(() -> {
			                return "ObjectNotFoundException occurred in processReadMultithreaded. ";
			            });

						throw new ObjectNotFoundException();
					}
					else
					{
						final int logResponseCode = responseCode;
						_logger.error(() -> {
			                return "In processReadMultithreaded HTTP not ended OK. Response Code - " 
									+ logResponseCode +	" Error - " + responseMessage;
			            });

						throw new ConnectorException("HTTP not ended OK. Response Code - " + responseCode
									+" Error - " + responseMessage + " - " + errorMessage);
					}
				}
			}
		}
		catch (SocketTimeoutException ex)
		{
			_logger.info(() -> {
				return "Setting retry = true as SocketTimeoutException occured in processRead while reading "
						+ urlString + " " + ex.getMessage();
			});
			// A read timeout is reported as a retry rather than thrown, so the caller gets back
			// the map with "retry" set.
			jsonObject.put("retry", true);
		}

		return jsonObject;
	}
	/**
	 * Returns true when the caller should repeat the request. The retry and refresh rules match
	 * processReadMultithreaded, but the connection here lives in shared fields, so calls must not
	 * overlap.
	 */
	private boolean processRead(String urlString, boolean emailSettings) throws IOException
	{
		_logger.debug(() -> {
			return "Executing HTTP Request:GET, Endpoint:" + urlString + ", emailSettings: " +emailSettings;
		});

		boolean bRetryRequest = false; 
		
		try
		{
			_url = new URL (urlString);
			
			ConnectorProxy connProxy = new ConnectorProxy();
			Proxy proxy = connProxy.getProxy(_url);
			
			if (proxy != null) 
			{
				_logger.debug(() -> {
					return "Inside proxy != null";
				});
				_urlConnection= (HttpURLConnection)_url.openConnection(proxy);
			}
			else {
				_logger.debug(() -> {
					return "No proxy configured";
				});
				_urlConnection = (HttpURLConnection)_url.openConnection();
			}
	
			if (emailSettings)
				_urlConnection.setRequestProperty("Content-Type", "application/atom+xml");
			else
			{
	
				_urlConnection.setRequestProperty ("Content-Type", "application/json");
				_urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
			}
	
			// This converts seconds to milliseconds, for example 30 to 30000.
			_urlConnection.setReadTimeout(1000 * _maxReadTimeout);
			_urlConnection.setRequestMethod("GET");
			_urlConnection.setRequestProperty("Authorization",_tokenType + " "+ _accessToken);
			
			_urlConnection.setDoOutput(true);
			_urlConnection.setDoInput(true);
	
			int responseCode = _urlConnection.getResponseCode();
			String responseMessage = _urlConnection.getResponseMessage();
	
	
			_logger.debug(() -> {
				return "responseCode - " + responseCode +" response message - " + responseMessage;
			}); 

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				_validAccess = true; 
				setObjectValue(emailSettings);
			}
			else
			{
				String errorMessage =getErrorMessage(null);
			
				_logger.warn(() -> {
					return "HTTP Response is not HTTP_OK during read operation. responseCode - " + responseCode +" response message - " + responseMessage;
				});

				// This is the same single-refresh rule: only a token that last worked is
				// refreshed, and only once until the next success.
				if ((responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) && _validAccess  )
				{
					_validAccess = false;
					_logger.debug(() -> {
						return "HTTP_UNAUTHORIZED: Calling init again and Setting retry: true";
					}); 
					init();
					bRetryRequest = true;
				}
				else if ((responseCode == HttpURLConnection.HTTP_UNAVAILABLE) || (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
					|| (responseCode == HttpURLConnection.HTTP_FORBIDDEN && isRetryableErrorMessage(errorMessage)))
				{
					_logger.debug(() -> {
						return "HTTP_UNAVAILABLE, HTTP_INTERNAL_ERROR, HTTP_FORBIDDEN: Setting retry: true";
					}); 
					bRetryRequest = true;
				}
				else
				{
					_logger.error(() -> {
		                return "In processRead " + "Endpoint: " +urlString +", " + "HTTP not ended OK. Response Code - " 
								+ responseCode +	" Error - " + responseMessage + " - " + errorMessage;
		            });
					
					if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
						throw new ObjectNotFoundException();
					else
						throw new ConnectorException("HTTP not ended OK. Response Code - " + responseCode
								+" Error - " + responseMessage + " - " + errorMessage);
			 	}
			}
		} 
		catch(SocketTimeoutException ex)
		{
		    _logger.warn(() -> {
				return "Setting retry = true as SocketTimeoutException occured in processRead while reading "
						+ urlString + ex.getMessage();
			});
        	bRetryRequest = true;
		}
		return bRetryRequest;
	}
}
