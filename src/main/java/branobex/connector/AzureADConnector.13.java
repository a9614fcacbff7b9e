package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.response.Response;
import branobex.connector.azuread.response.ResponseProcessor;

@SuppressWarnings({ "unchecked", "unused"})
public class AzureADConnector extends AbstractIQserviceConnector {

    private HttpResponseWrapper httpResponse;
    private String _host;
    private int _port;
    private HttpClientWrapper _httpClient;

    private Map _jsonObject;
    private int _maxReadTimeout;
    private String _objectType;

    private String responseErrorMsg;
    private ConfigurationDetails configDetails;

    /*
     * Retry Mechanism constants
     */
    private String HEADER_RETRY_AFTER;
    private Set<Integer> RETRYABLE_RESPONSE_CODE;

    private static ConnectorLogger logger;

    // Returns the HTTP status, or 0 with an exception raised; an HttpException that carries a
    // nonzero code is kept in responseErrorMsg and returned instead of thrown.
    private int processRequest(String urlString, String requestType, StringBuffer paramBuffer, boolean hasCredentials) throws Exception {
        logger.debug(()->"Enter processRequest");
        URL url = new URL(urlString);
        int responseCode = 0;
        HttpClientWrapper httpClientForToken = null;
        try {
            // Cleared first so that retrieveErrorMessage and the retry checks only see the outcome
            // of this call.
            httpResponse = null;
            this._jsonObject = null;
            responseErrorMsg = null;

            Map<String, Object> options = new HashMap<>();

            // Setting socket read timeout for GET requests
            if ("GET".equalsIgnoreCase(requestType)) {
                // _maxReadTimeout is in seconds, so 30 becomes 30000 ms; other request types keep
                // the client's default read timeout.
                options.put("http.socket.timeout", 1000 * _maxReadTimeout); //Time in milliseconds
            }
            if (hasCredentials) {
                // Credentialed requests get their own client for this call only, and it is closed
                // after the response is read.
                httpClientForToken = HttpClientWrapper.configure(url.getHost(), url.getPort(), false, null, null, options);
                httpResponse = httpClientForToken.execute(createRequest(urlString, requestType, paramBuffer, hasCredentials));

            } else {
                // The shared client is tied to one host and port, so a request to a different
                // endpoint closes the current connection first.
                if (!this._host.equalsIgnoreCase(url.getHost()) || this._port != url.getPort()) {
                    this._host = url.getHost();
                    this._port = url.getPort();

                    closeHTTPConnection();
                }

                if (_httpClient == null)
                    _httpClient = HttpClientWrapper.configure(url.getHost(), url.getPort(), false, null, null, options);

                httpResponse = _httpClient.execute(createRequest(urlString, requestType, paramBuffer, hasCredentials));
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                responseErrorMsg = e.getMessage();
                responseCode = ((HttpException) e).getErrorCode();
                logger.info(()->"Response Code : " + ((HttpException) e).getErrorCode());
            }
            httpResponse = null;
            // A code of 0 means no HTTP status was obtained, so the failure cannot be retried by
            // status and is passed on.
            if (responseCode == 0) {
                logger.error(()->"Exception occurred while processing request ", e);
                throw e;
            }
        }

        Response res = null;
        if (httpResponse != null) {
            // The second argument tells the processor whether the URL points at the msGraph
            // resource base.
            res = ResponseProcessor.processResponse(httpResponse, urlString.contains(configDetails.getResourceBase("msGraph")), getSchema(_objectType).getAttributeNames(), _objectType);
            responseCode = httpResponse.getStatus();
            int code = responseCode;
            logger.debug(()->"responseCode - " + code);

        }

        // Only 200 and 201 bodies are kept as the parsed JSON result; any other status leaves
        // _jsonObject null.
        if (responseCode == 200 || responseCode == 201) {
            Object _object = res.getResponse();
            if (_object != null) {
                _jsonObject = (Map)_object;
            }
        }

        if(httpClientForToken != null) {
            logger.debug(()->"Closing http Client For Token ");
            try {
                httpClientForToken.close();
            } catch (Exception e) {
                logger.error(()->new StringBuilder("Error while closing HTTP client for token ").append(getExceptionMessage(e)).toString());
            }
            httpClientForToken = null;
        }

        logger.debug(()->"Exit processRequest");
        return responseCode;
    }


    /*
     * This method checks whether retry is required
     */
    private boolean shouldConnectorRetry(int responseCode,String errorMsg){
        boolean retryFlag = false;
        // Retries on any listed status code, or else when the error text contains one of the
        // configured retry phrases.
        if(RETRYABLE_RESPONSE_CODE.contains(responseCode)){
            retryFlag = true;
        }
        else if(errorMsg != null && configDetails.getProvisioingRetryErrors() != null){
            for(String retryError : configDetails.getProvisioingRetryErrors()){
                if(errorMsg.contains(retryError)){
                    retryFlag = true;
                    break;
                }
            }
        }
        return retryFlag;
    }

    public String retrieveErrorMessage() {
        logger.debug(()->"Entered retrieveErrorMessage");

        String errorMsg = null;
        Map errorObj = null;
        try {
            // A body captured from an HttpException takes priority over the body of a normal
            // response.
            if (responseErrorMsg != null) {
                errorObj = (Map)JsonUtil.parseJson(responseErrorMsg);
            } else if (httpResponse != null && httpResponse.getResponse() != null){
                errorObj = (Map) JsonUtil.parseJson(httpResponse.getResponse());
            }

            if (errorObj != null) {
                Object objErr = errorObj.get("error");
                Map msgObj = null;
                // "error" may be a plain string or an object; when it is neither, "odata.error" is
                // tried instead.
                if (objErr instanceof String) {
                    errorMsg = (String)objErr;
                } else {
                    msgObj = (Map)objErr;
                }

                if (msgObj == null)
                    msgObj = (Map)errorObj.get("odata.error");

                if (msgObj != null) {
                    Object obj = msgObj.get("message");
                    // "message" may be a plain string or an object whose text is under "value".
                    if (obj instanceof Map)
                        errorMsg = (String)((Map)obj).get("value");
                    else
                        errorMsg = (String)obj;
                }
            }
            logger.debug(()->"Exit retrieveErrorMessage");
        } catch(Exception e) {
            logger.error(()->new StringBuilder("Error occured while parsing response error object").append(" , error object:").append(this.responseErrorMsg).toString(),
                    e);
            errorMsg = responseErrorMsg;
        }
        // When the body has no recognizable message, the raw error body is returned as is.
        if (errorMsg == null && responseErrorMsg != null) {
            errorMsg = responseErrorMsg;
        }
        return errorMsg;
    }

    private int executeProvisioningRequest(String urlString, String requestType, StringBuffer paramBuffer, boolean encoded) throws Exception {
        int responseCode = 400;

        int retryCount = 0;

        //Request Processing Block
        responseCode = processRequest(urlString, requestType, paramBuffer, encoded);

        // Makes at most getMaxRetryCount() retries, so at most that many plus one requests in
        // total.
        while(shouldConnectorRetry(responseCode,responseErrorMsg) && retryCount < configDetails.getMaxRetryCount()){
            try{
                Thread.sleep(getRetryInterval(retryCount));
            }catch(InterruptedException e){
                logger.error(()->"Inside the catch block of while loop..",e);
            }
            responseCode = processRequest(urlString, requestType, paramBuffer, encoded);
            retryCount++;
        }
        //Retry Logic Ends
        return responseCode;
    }


    /*
     * Computes the wait before the next retry: the fixed interval if configured, otherwise
     * the Retry-After header or an exponential backoff with random jitter
     */
    private int getRetryInterval(int retryCount) {

        int sleepInterval = 0;
        Random randomGenerator = new Random();
        if(configDetails.isUseFixedRetryInterval()){
            sleepInterval = configDetails.getFixedRetryInterval();
        }
        else{
            // With no response, the empty map leaves no Retry-After header, so the exponential
            // backoff is used.
            Map responseHeader = new HashMap<>();
            if (httpResponse != null){
                responseHeader = httpResponse.getHeaders();
            }

            logger.debug(()->"Applying retry mechanism : Retry count : "+retryCount);
            if(responseHeader.containsKey(HEADER_RETRY_AFTER)){
                // Retry-After is given in seconds
                sleepInterval = (int) (Double.parseDouble((String)responseHeader.get(HEADER_RETRY_AFTER)) * 1000);
            }
            else{
                // Doubles per attempt with up to 1000 ms of jitter, for example 1000-2000 ms for
                // retry 0 and 4000-5000 ms for retry 2.
                sleepInterval = (1 << retryCount) * 1000 + randomGenerator.nextInt(1000 + 1);
            }
        }
        String logMsg = new StringBuilder("Sleep Interval : ").append(sleepInterval).toString();
        logger.debug(()->logMsg);
        return sleepInterval;
    }

}
