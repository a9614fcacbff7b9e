package branobex.connector.microsoft.rest.service;

import com.google.gson.Gson;

import connector.common.Util;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;

/***
 * Execute REST requests
 * 
 *
 */

public class HttpRequestExecutor
{
	private HttpClientWrapper httpClient ;
    private TokenProvider tokenProvider ;
    private Gson gson = new Gson() ;
    
    private String host ;
    private int port ;
    
    private static final String CONTENT_TYPE_ENCODED = "application/x-www-form-urlencoded" ;
    private static final String CONTENT_TYPE = "Content-Type" ;
    private static final String CONTENT_LENGTH = "Content-Length" ;
    private static final String CONTENT_TYPE_JSON = "application/json" ;
    private static final String AUTHORIZATION = "Authorization" ;
    
    private int HTTP_TOO_MANY_REQUESTS = 429 ;
    private static final String UTF8_TAG = "UTF-8" ;
    
    private static String HEADER_RETRY_AFTER ;
    
    
    /**
     * Error and throttling codes are handed to HttpRequestWrapper along with the 2xx codes.
     * Whether a call counts as successful is decided later in prepareResponse from the request's
     * own success codes.
     */
    private String[] successCodes = new String[] {"200", "204", "201", "503", "408", "502", "504", "500", "403", HTTP_TOO_MANY_REQUESTS + ""} ;
    
    
    private static ConnectorLogger logger ;
    
    public HttpRequestExecutor(TokenProvider tokenProvider)
    {
    	this.tokenProvider = tokenProvider ;
    }
    
    
    /***
     * Execute a HTTP request
     * @param request {@link HttpRequest} object
     * @param targetObject Target class to map the response to
     * @return HttpResponse object
     * @throws Exception
     */

	public <T> HttpResponse<T> executeRequest(HttpRequest<?> request, Class<T> targetObject) throws Exception
	{
		HttpResponse<T> response = new HttpResponse<T>() ;
		try
		{
			URL url = new URL(request.getUrl()) ;
			Map<String, String> requestProperties = request.getRequestProperties() != null ? request.getRequestProperties() : new HashMap<String, String> () ;
			Map<String, Object> options = new HashMap<String, Object> () ;
			
			if(this.httpClient == null || !url.getHost().equalsIgnoreCase(host) || url.getPort() != port)
			{
				close() ;
				this.httpClient = HttpClientWrapper.configure(url.getHost(), url.getPort(), false, null, null, options) ;
				host = url.getHost() ;
				port = url.getPort() ;
			}
			
			if(!requestProperties.containsKey(CONTENT_TYPE))
			{
				if(request.isEncodingNeeded())
					requestProperties.put(CONTENT_TYPE, CONTENT_TYPE_ENCODED) ;
				else
					requestProperties.put(CONTENT_TYPE, CONTENT_TYPE_JSON) ;
			}
			
			// This is set on every call and replaces any Authorization value the caller supplied.
			requestProperties.put(AUTHORIZATION, "Bearer " + this.tokenProvider.getAccessToken().getToken()) ;
			
			HttpRequestWrapper httpRequest = new HttpRequestWrapper(HttpRequestWrapper.Type.valueOf(request.getType()), url.toString(), requestProperties, getRequestParam(request.getParams(), request.isEncodingNeeded()), successCodes) ;
			HttpResponseWrapper httpResponse = httpClient.execute(httpRequest) ;
			
			prepareResponse(httpResponse, response, targetObject, request.getSuccessCodes()) ;
		}
        catch (MalformedURLException | HttpException  | UnsupportedEncodingException e)
        {
			logger.error(() -> "HttpRequestExecutor[method:executeRequest] failed with " + e.getMessage());
            throw e ;
        }catch (Exception e) {
        	logger.error(() -> "HttpRequestExecutor[method:executeRequest] failed with " + e.getMessage());
        	throw e ;
		}
		
		return response ;
	}
	
	/**
	 * Execute a HTTP request with retry logic
	 * 
	 * @param request {@link HttpRequest} object
	 * @param targetObject Target class to map the response to
	 * @return HttpResponse object
	 * @throws Exception
	 */
	public <T> HttpResponse<T> executeRequestWithRetry(HttpRequest<?> request, Class<T> targetObject) throws Exception
	{
		boolean retry = false ;
		int retryCount = 0 ;
		HttpResponse<T> response = new HttpResponse<T>() ;
		int maxRetry = request.getMaxRetryCount() ;
		
		// Each pass counts as one attempt, so maxRetry 2 allows attempts 1, 2 and 3. The third
		// failure is rethrown. Only exceptions are retried; a returned 429 or 5xx response ends
		// the loop.
		do
		{
			retry = false ;
			try
			{
				retryCount++ ;
				response = executeRequest(request, targetObject) ;
			}
			catch(Exception e)
			{
				if(retryCount > maxRetry)
				{
					retry = false ;
					throw e ;
				}
				else if(isRetryRequired(request, 0, e.getMessage()))
				{
					int logCount = retryCount ;
					logger.warn(() -> "Retrying Request , retry count : " + logCount);
					retry = true ;
				}
				else
				{
					throw e ;
				}
				response = null ;
			}
			
			if(retry)
			{
				// The response is always null here, so the wait never comes from Retry-After. The
				// wait grows with the attempt number, e.g. attempt 2 gives 4000 to 5000 ms.
				retryAfter(response, retryCount) ;
				if(Thread.interrupted())
					throw new InterruptedException() ;
			}
		}while(retry && retryCount <= maxRetry) ;
		
		return response ;
	}
	
	
	/** 
	 * Implements delay logic between retry requests
	 * @param response HttpResponse object 
	 * @param retryCount Retry count
	 */
	private void retryAfter(HttpResponse<?> response, int retryCount)
	{
		try
		{
			int sleepInterval = getRetryInterval(response,  retryCount) ;
			logger.warn(() -> "Request will be retried after : " + sleepInterval + " ms");
			Thread.sleep(sleepInterval);
		} 
		catch (InterruptedException e)
		{
			// Keep the interrupt status so the caller stops retrying.
			Thread.currentThread().interrupt();
			logger.warn(() -> "Error in retryAfter ", e);
		}
	}
	
	/**
	 * Returns the duration interval value before retrying the request
	 * @param response HttpResponse object 
	 * @param retryCount Retry count
	 * @return sleep interval
	 */
	private int getRetryInterval(HttpResponse<?> response, int retryCount)
	{
		int sleepInterval = 0 ;
		
		if(response != null && !Util.isEmpty(response.getHeaders()) && response.getHeaders().containsKey(HEADER_RETRY_AFTER))
		{
			// The cast applies before the multiplication, so "1.5" gives 1000 ms. A non-numeric
			// value throws NumberFormatException.
			sleepInterval = (int)Double.parseDouble(response.getHeaders().get(HEADER_RETRY_AFTER)) * 1000 ;
		}
		else
		{
			Random random = new Random();
			// retryCount 2 gives 4000 to 5000 ms, since nextInt(1001) adds 0 to 1000 inclusive.
			sleepInterval = (1 << retryCount) * 1000 + random.nextInt(1001) ;  // delay in the exponential way with some milli secs randomly added to the interval
		}
		
		return sleepInterval ;
	}
	
	/**
	 * Returns whether a retry request is required based on input parameters
	 * @param request HttpRequest object
	 * @param responseCode Response code
	 * @param errorMsg Error Message
	 * @return True if retry is required
	 */

	private boolean isRetryRequired(HttpRequest<?> request, int responseCode, String errorMsg)
	{
		boolean retryRequired = false ;
		
		// A code of 0 means there is no code to match.
		if(responseCode != 0)
		{
			retryRequired = request.getRetryCodes().contains(responseCode) ;
		}
		
		if(Util.isNotNullOrEmpty(errorMsg))
		{
			for(String retryErrMsg : request.getRetryErrorMessage())
			{
				if(errorMsg.contains(retryErrMsg))
					retryRequired = true ;
			}
		}
		
		return retryRequired ;
	}
	
	
	/**
	 * Get request params
	 * @param params T type parameters (request properties / request properties as Json / String
	 * @return Request parameter in String format
	 * @throws UnsupportedEncodingException
	 */

	@SuppressWarnings({ "unchecked" })
	private <T> String getRequestParam(T params, boolean addEncoding) throws UnsupportedEncodingException
	{
		if(params == null)
			return null ;
		
		if(addEncoding)
		{
			Map<String, String> param = (Map<String, String>)params ;
			StringBuilder paramBuilder = new StringBuilder() ;
			
			for(String key : param.keySet())
			{
				// Each pair starts with "&", so {a=1, b=x y} becomes "&a=1&b=x+y". Keys are not
				// encoded, and a null value throws.
				paramBuilder.append("&").append(key).append("=").append(URLEncoder.encode(param.get(key), UTF8_TAG)) ;
			}
			
			return paramBuilder.toString() ;
		}
		else
		{
			// A String body is sent unchanged; any other type is serialised with Gson.
			if(params instanceof String)
				return (String)params ;
			
			return gson.toJson(params) ;
		}
	}
	
	/***
	 * Prepare response
	 * @param httpResponse HttpResponse from HttpClient
	 * @param response HTTPResponse (Our custom object)
	 * @param targetObject Target class
	 */

	private <T>  void prepareResponse(HttpResponseWrapper httpResponse, HttpResponse<T> response, Class<T> targetObject, List<Integer> successCodes)
	{
		int responseCode = httpResponse.getStatus() ;
		logger.debug(() -> "ResponseCode : " + responseCode);
		response.setResponseCode(responseCode);
		
		boolean requestSuccessful = false ;
		
		if(!Util.isEmpty(successCodes))
		{
			requestSuccessful = successCodes.contains(responseCode) ;
		}
		else
		{
			// With no success codes, anything below 299 succeeds; 299 itself fails.
			requestSuccessful = responseCode < 299 ;
		}
		
		// A success code with a null body takes the error path, and isSuccessful stays false.
		if(requestSuccessful && httpResponse.getResponse() != null) // Request is successful
		{
			response.setSuccessful(true);
			response.setResponse(gson.fromJson(httpResponse.getResponse(), targetObject));
			logger.debug(() -> "Request is successful");
		}
		else
		{
			response.setError(gson.fromJson(httpResponse.getResponse(), Map.class));
			logger.debug(() -> "Request failed");
		}
		
		if(httpResponse.getHeaders() != null)
			response.setHeaders(httpResponse.getHeaders());
		
	}
	
	public void close()
	{
		if(this.httpClient != null)
		{
			try
			{
				this.httpClient.close();
			} catch (IOException e)
			{
				logger.error(() -> "Request executor close failed with " + e.getMessage());
			} 
		}
	}
    
    
    /**
     * The logger is set here because every method logs through it.
     */
    static
    {
    	HEADER_RETRY_AFTER = "Retry-After" ;
    	logger = ConnectorLogger.getLogger(HttpRequestExecutor.class) ;
    }

}
