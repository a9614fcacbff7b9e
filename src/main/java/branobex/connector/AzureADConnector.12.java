package branobex.connector;

import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Set;

import branobex.connector.azuread.AccessTokenManager;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {
	private HttpResponseWrapper httpResponse;
	private boolean _isAccessTokenCall;
	boolean _isParseException;
	private String _objectType;
	private List<String> _retryableErrorsOnAgg;
	private String responseErrorMsg;
	private AccessTokenManager tokenManager;
	private Set<Integer> RETRYABLE_RESPONSE_CODE;

	private static ConnectorLogger logger;
	
	/**
	 * Performs a single GET request and decides whether it has to be retried.
	 *
	 * @param urlString Service URL
	 * @return		  true when the request should be retried.
	 */

	private boolean processRead( String urlString ) throws IOException, Exception {
		logger.debug( () -> "Enter processRead" );

		boolean bRetryRequest = false;

		try {

			// Process read
			int responseCode = processRequest(urlString, "GET", null, false);

			logger.debug(() -> "responseCode - " + responseCode);
			
			if ( responseCode == 200 ) {
				bRetryRequest = false;
			} else if ( responseCode == 401 ) {
				logger.debug(() -> "HTTP_UNAUTHORIZED occurred getOAuthToken again");

				// The token is regenerated before returning true, so the retried request uses the
				// new token.
				tokenManager.regenerateToken(true);

				logger.debug(() -> "After getOAuthToken ..");
			
				bRetryRequest = true;
			} else if ( RETRYABLE_RESPONSE_CODE.contains( responseCode ) ) {
				logger.debug(() -> "Received response code " + responseCode + ". Retrying...");
				bRetryRequest = true;
			}  else if ( responseCode == 404 ) {
				logger.error( () -> "Object was not found" );
				throw new ObjectNotFoundException( );
			} else {
				
				if(httpResponse != null){
					responseErrorMsg = httpResponse.getResponse();
				}
				
				final String errorMsg = "Response Code - " + responseCode + " Error - " + responseCode + " " + retrieveErrorMessage();
				logger.error( () -> errorMsg );
				if(_objectType.equalsIgnoreCase("account") && errorMsg.contains("Invalid object identifier"))
					throw new ObjectNotFoundException();
				else
					throw new ConnectorException( errorMsg );
				
			}
		} catch ( ObjectNotFoundException objectNotFoundExp ) {
			logger.error( () -> "Object was not found", objectNotFoundExp );
			// Rethrown here so the general handler below cannot wrap it or turn it into a retry.
			throw objectNotFoundExp;
		} catch ( SocketTimeoutException ex ) {
			logger.error( () -> "Exception in reading " + urlString, ex );
			// Timeouts are always retried.
			bRetryRequest = true;
		} catch ( Exception e ) {
			if(_isParseException){
				logger.error( () -> "Parse exception occurred in reading. Retrying.. " + urlString, e );
				bRetryRequest = true;
				// Cleared so that a later, unrelated failure is not treated as a parse error.
				_isParseException = false;
			}else{
				logger.error( () -> "General exception in reading " + urlString, e );
			}
			// When a retry list is configured it alone decides: a message not in the list throws,
			// even after a parse exception was marked for retry.
			if ( !Util.isEmpty( _retryableErrorsOnAgg ) ) {
				if ( e.getMessage( ) != null && _retryableErrorsOnAgg.contains( e.getMessage( ) ) ) {
					bRetryRequest = true;
					logger.debug(  () -> "Retrying for " + e.getMessage( ) );
				} else {
					logger.debug( () -> "Non retryable error " + e.getMessage( ) );
					throw new ConnectorException( getExceptionMessage( e ) );
				}
			} else if ( !bRetryRequest ) {
				logger.error( () -> "Exception occured in processRead " + e.getMessage( ) );
				throw new ConnectorException( getExceptionMessage( e ) );
			}
		}

		logger.debug( () -> "Exit processRead" );
		return bRetryRequest;
	}

	/**
	 * Sends an update request and returns its response code.
	 * @param urlString Service URL
	 * @param requestType Request Type - e.g. GET/POST.
	 * @param paramBuffer Parameters for Post.
	 * @param isEncoded flag passed on to processRequest
	 *
	 * @return			 HTTP response code.
	 */
	private int processUpdateRequest( String urlString, String requestType, StringBuffer paramBuffer, boolean isEncoded ) throws Exception {
		logger.debug( () -> "Enter processUpdateRequest" );
		
		int responseCode = 400;

		responseCode = processRequest(urlString, requestType, paramBuffer, isEncoded);
		// Cleared after every update request, whatever the response code.
		_isAccessTokenCall = false;

		logger.debug( () -> "Exit processUpdateRequest" );
		return responseCode;
	}



}
