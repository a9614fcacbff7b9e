/*
 * JSON-over-HTTP client that builds request URLs from a configured base URL, sends them through an
 * ApacheHttpClient and parses successful bodies with JsonUtil. configure must run first, either
 * through the Map constructor or directly, because it sets the base URL, the reusable URL buffer
 * and the underlying client; the no-arg constructor leaves all three null. Each request method
 * forms a URL, calls the client, and sends any status other than 200 to throwHttpException. On
 * success it reads the body back from the client after the call, so URL building and response
 * bodies both go through instance state shared by every request on the same object.
 */
package connector.common.http.client;

import connector.common.JsonUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestClient {

    public static final String ARG_URL = "url";
    public static final String ARG_USERNAME = "username";
    public static final String ARG_PASSWORD = "password";
    /**
     * Read through toString like the other arguments, so any value type works; it reaches the
     * client setup as a string.
     */
    public static final String ARG_TIMEOUT = "timeoutInSeconds";
    public static final String NATIVE_ID = "nativeId";

    private static Log log = LogFactory.getLog(RestClient.class);

    protected String _baseUrl;
    protected HttpClient _client;
    protected StringBuffer _builder;
    
    public RestClient() {}
    public RestClient(Map args) throws Exception {
        if(args != null) {
            configure(args);
        }
    }

    /**
     * Throws if the map or its 'url' entry is missing; username, password and timeout may be null,
     * and the whole map is also passed on to the client setup.
     */
    public void configure(Map args) throws Exception {
    	if(args == null) 
    		throw new Exception("Missing argumenets");
    
    	_baseUrl = getString(args, ARG_URL);
    	if(_baseUrl == null) 
    		throw new Exception("Missing base URL");
    
    	_builder = new StringBuffer();
    	_client = new ApacheHttpClient();
    	
        final String username = getString(args, ARG_USERNAME);
        final String password = getString(args, ARG_PASSWORD);
        final String timeoutInSeconds = getString(args, ARG_TIMEOUT);
        _client.setup(checkHttpsUrl(_baseUrl), getPort(_baseUrl), username, password, timeoutInSeconds, args);
    }
    
    public void addHeader(String name, String value) {
        _client.addHeader(name, value);
    }
    
    private String getString(Map map, String name) {
        String value = null;
    	if(map != null) {
    		Object o = map.get(name);
    		if(o != null) {
    		    value = o.toString();
    		}
    	}
    	return value;
    }
    
    /**
     * Only a prefix of exactly 'https' or 'HTTPS' counts; a URL starting 'Https' is treated as
     * plain HTTP.
     */
    private boolean checkHttpsUrl(String url) {
    	if (!url.startsWith("https") && !url.startsWith("HTTPS")) {
            return false;
        }
    	return true;
    }


    private int getPort(String url) throws MalformedURLException {
        // Throws MalformedURLException for a base URL that java.net.URL cannot parse, which makes
        // configure fail.
        final URL checkurl = new URL(url);
        int port = checkurl.getPort();

		if (port < 0) {
			if (checkHttpsUrl(url)) {
				port = 443;
			}
			else {
				port = 80;
			}
		}

		log.debug(new StringBuilder("Port ").append(port).toString());
		return port;
    }


    private String formatUrl(String resource, String identity, String arg, String value) {
        // The shared buffer is cleared so text from the previous URL does not carry over.
        _builder.setLength(0);
				
		if (_baseUrl != null) {
			_builder.append(_baseUrl);
		}
		
		
				
		if (!_baseUrl.endsWith("/")) {
			_builder.append("/");
		}
    	
    	_builder.append(resource);
    	if(identity != null) {
    	    _builder.append("/");
    	    try {
    	        _builder.append(URLEncoder.encode(identity, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				log.info("Using native encoding as UTF-8 is not supported ");
				_builder.append(URLEncoder.encode(identity));
			}
    	}
    	
    	// The query part is added only when both arg and value are non-null.
    	if(arg != null && value != null) {
            _builder.append("?");
            _builder.append(arg);
            _builder.append("=");
    	    try {
                _builder.append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				log.info("Using native encoding as UTF-8 is not supported ");
				_builder.append(URLEncoder.encode(identity));
			}
    	}
    	
    	return _builder.toString();
    }
    
     /**
      * Always throws. The message is the status, a label for 404, 408 or 503 only, and the body of
      * the last response, e.g. '404 Not Found: {...}', or '500 : ...' for an unlabelled code.
      */
     private void throwHttpException(int status) throws ConnectionProblemException{
          String info = "";
          if (status == 404){
              info = "Not Found";
          }else if (status == 408){
              info = "Request Timeout";
          }else if (status == 503){
              info = "Service Unavailable";
          }

          // Reads the body the client kept from the request that just returned this status.
          String body = _client.getBody();
          String errorMessage = itoa(status) +" "+ info +": "+ body;
          throw new ConnectionProblemException(errorMessage, status);
     }
    
    /**
     * Decimal string form of i, used to start error messages.
     */
    public static String itoa(int i) {
        return new Integer(i).toString();
    }
    
    public Object get(String resource) throws Exception {
        return get(resource, null, null, null);
    }
    
    /**
     * Sends the request to the base URL itself with the given headers; unlike the other GET
     * methods, a 204 returns null instead of throwing.
     */
    public Object get(Map headers) throws Exception {
        Object response = null;

        log.info("Getting: " + _baseUrl);
        int status = _client.get(_baseUrl, headers);
        if(status == 204) {
            log.debug("No data found for request" + _baseUrl);
        }
        else if(status != 200) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            response = JsonUtil.parse(body);
        }

        return response;
    }

    public Object get(String resource, String identity) throws Exception {
        return get(resource, identity, null, null);
    }

    public Object get(String resource, String identity, String arg, String value) throws Exception {
        Object response = null;

        String url = formatUrl(resource, identity, arg, value);
        log.info("Getting: " + url);
        int status = _client.get(url);
        // A 204 or any other non-200 status throws here.
        if(status != 200) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            response = JsonUtil.parse(body);
        }

        return response;
    }

    /**
     * Same request as get, but returns the body text without JSON parsing, or null only if the
     * client's body is null.
     */
    public String getRaw(String resource, String identity, String arg, String value) throws Exception {
        String body = null;

        String url = formatUrl(resource, identity, arg, value);
        log.info("Getting: " + url);
        int status = _client.get(url);
        if(status != 200) {
            throwHttpException(status);
            
        }
        else {
            body = _client.getBody();
        }

        return body;
    }

    /**
     * The url is used exactly as given, not built by formatUrl.
     */
    public Object put(String url, String body) throws Exception {
        log.info("Getting: " + url);
        Object response = null;
        int status = _client.put(url, body);
        if (status != 200) {
            throwHttpException(status);
        } else {
            String resBody = _client.getBody();
            response = JsonUtil.parse(resBody);
        }
        return response;
    }

    public Object put(String url, String body, Map headers) throws Exception {
        log.info("Getting: " + url);
        Object response = null;
        int status = _client.put(url, body, headers);
        if (status != 200) {
            throwHttpException(status);
        } else {
            String resBody = _client.getBody();
            response = JsonUtil.parse(resBody);
        }
        return response;
    }

    public Object post(String resource, Object payload) throws Exception {
        return post(resource, null, null, null, payload);
    }

    /**
     * Posts the rendered payload to the base URL with the given headers rather than to a resource
     * path.
     */
    public Object post(Object payload, Map headers) throws Exception {
        Object response = null;
        
        String json = JsonUtil.render(payload);
        
        log.info("Posting: " + _baseUrl);
        log.info("Posting: " + json);
        
        int status = _client.post(_baseUrl, json, headers);
        if(status != 200) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            response = JsonUtil.parse(body);
        }

        return response;
    }

    public Object post(String resource, String identity, Object payload) throws Exception {
        return post(resource, identity, null, null, payload);
    }

    public Object post(String resource, String identity, String arg, String value, Object payload) throws Exception {
        Object response = null;

        String url = formatUrl(resource, identity, arg, value);
        String json = JsonUtil.render(payload);
        
        log.info("Posting: " + url);
        log.info("Posting: " + json);
        
        int status = _client.post(url, json);
        if(status != 200) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            response = JsonUtil.parse(body);
        }

        return response;
    }

    public Object delete(String resource) throws Exception {
        return delete(resource, null);
    }

    public Object delete(String resource, String identity) throws Exception {
        Object response = null;

        String url = formatUrl(resource, identity, "method", "delete");
        log.info("Getting: " + url);
        int status = _client.get(url);
        if(status != 200) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            response = JsonUtil.parse(body);
        }

        return response;
    }
    
    public Object delete(String resource, String identity, Map _headers) throws Exception {
        Object response = null;
        String url = null;
        // A null resource targets the bare base URL with no query; otherwise the URL carries
        // '?method=delete' and is sent as an HTTP DELETE with the headers.
        if (resource != null){
        	url = formatUrl(resource, identity, "method", "delete");
        }else{
        	url = _baseUrl;
        }
        
        log.info("Getting: " + url);
        int status = _client.delete(url, _headers);
        if(status != 200) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            response = JsonUtil.parse(body);
        }

        return response;
    }
    
    public Object delete(String resource, String identity, Map _headers, Object payLoad) throws Exception {
        Object response = null;
        String url = null;
        if (resource != null){
        	url = formatUrl(resource, identity, "method", "delete");
        }else{
        	url = _baseUrl;
        }
        
       
        log.info("Getting: " + url);
        // JsonUtil.toStringOrJson turns the payload into the request body text sent with the
        // DELETE.
        int status = _client.delete(url, _headers, JsonUtil.toStringOrJson(payLoad));
        
        if(status != 200) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            response = JsonUtil.parse(body);
        }

        return response;
    }
    
    /**
     * Carries the HTTP status beside the message; the constructors without a status leave it 0 and
     * the error text null.
     */
    public static class ConnectionProblemException extends Exception {
        
    	private int _status;
    	private String _error;
    	
        ConnectionProblemException() { }
        
        ConnectionProblemException(String msg) { 
        	super(msg); 
        }
        
        ConnectionProblemException(String msg, int statusCode) {
        	super(msg);
        	this._status = statusCode;
        	_error = msg;
        }
        
        public int getStatus(){
        	return _status;
        }
        
        public String getError(){
        	return _error;
        }
    }
}
