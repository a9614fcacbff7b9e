package branobex.connector.webservices.paging;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.json.JsonSmartJsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonSmartMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import branobex.connector.webservices.EndPoint;
import branobex.object.Application;

/**
 * Class that extends resolver to resolve JSON related pagination variables and expressions.
 * 
 * Variables are resolved against:
 * <ul>
 * <li>the response body (JSON)</li>
 * <li>the response headers</li>
 * <li>the application and the end point</li>
 * <li>the pagination variable map</li>
 * </ul>
 *
 */
public class WebServicesJsonVariableResolver extends VariableResolver {
	
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WebServicesJsonVariableResolver.class);
	
    public static final String DEFAULT_ROOT_PATH = "$";
    
    /**
     * Constructor
     * 
     * @param paginationInfo Container for pagination variables
     */
    public WebServicesJsonVariableResolver(final PaginationInfo paginationInfo) {
        
    	super(paginationInfo);
    }

	@Override
	@SuppressWarnings({ "unchecked" })
	protected Object resolveInternal(String oprString) {
		Object value = null;
        
        // Effectively final copy of the original string for the lambda
        final String loggableOprString = oprString;
        // Suppliers keep the message from being built unless debug logging is on.
        LOGGER.debug(()->{return "PAGING: Attempting to resolve: " + loggableOprString;});
        
        // Strip off any $ characters
        oprString = oprString.replace("$", "");
        
        // Make a effectively final string container for lambdas
        final String logOprString = oprString;
        
        // Split the string to get each lexeme (parsable chunk)
        final String[] lexemeSplit = oprString.split("\\.");
        
        if (lexemeSplit.length > 0) {
            if ("response".equals(lexemeSplit[0])) {
                final String response = getPaginationInfo().getResponseBody();
            	LOGGER.debug(()->{return "PAGING: Attempting to resolve '" + logOprString + "' using response body: " + response;});
                value = extractFromResponseBody(response, lexemeSplit);
            }
            else if ("responseHeaders".equals(lexemeSplit[0])) {
            	final Map<String, String> responseHeaders = getPaginationInfo().getResponseHeaders();
            	LOGGER.debug(()->{return "PAGING: Attempting to resolve '" + logOprString + "' using response headers: " + responseHeaders;});
                value = extractFromResponseHeaders(responseHeaders, lexemeSplit);
            }
            else if ("application".equals(lexemeSplit[0])) {
                value = lexemeSplit.length > 1 && "baseUrl".equalsIgnoreCase(lexemeSplit[1]) ?
                        ((Application) getPaginationInfo().getApplication()).getAttributeValue(
                                "genericWebServiceBaseUrl") : null;
            }
            else if ("endpoint".equals(lexemeSplit[0])) {
                final EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();
                value = lexemeSplit.length < 2 ? null : "fullUrl".equalsIgnoreCase(lexemeSplit[1]) ? ep.getFullUrl() : 
                    "relativeUrl".equalsIgnoreCase(lexemeSplit[1]) ? ep.getContextUrl() : null;
            }
            else if ("request".equals(lexemeSplit[0])) {
            	LOGGER.debug(()->{return "PAGING: Variable resolution not supported for request body.";});
                value = null;
            }
            else if ("requestHeaders".equals(lexemeSplit[0])) {
            	LOGGER.debug(()->{return "PAGING: Variable resolution not supported for request headers.";});
                value = null;
            }
            else if ("NO_RECORDS".equals(lexemeSplit[0])) {
                value = isNoRecords();
                final Object logValue = value;
                LOGGER.debug(()->{return "PAGING: Resolved value for NO_RECORDS found: " + logValue;});
            }
            else if ("RECORDS_COUNT".equals(lexemeSplit[0])) {
                value = countRecords();
                final Object logValue = value;
                LOGGER.debug(()->{return "PAGING: Resolved value for RECORDS_COUNT: " + logValue;});
            }
            else {
                // Any other first lexeme is looked up by name in the pagination variable map.
                value = getPaginationInfo().getVariableMap().get(lexemeSplit[0]);
                
                // Try to get values from the end point if the values are not written to local variables map yet
                final EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();
                // Values already in the variable map win. The end point's initial offset and page
                // size apply only while the map has no value for that name.
                if (null == value && "offset".equals(lexemeSplit[0])) {
                    value = ep.getPagingInitialOffset();
                }
                else if (null == value && "limit".equals(lexemeSplit[0])) {
                    value = ep.getPagingSize();
                }
            }
        }
        return value;
	}

	/**
     * Counts records to be processed for current end point.
     * 
     * @return number of records found at the root path, and 0 if none found
     */
	protected Object countRecords() {
		int count = 0;
        final String responseBody = getPaginationInfo().getResponseBody();
        if (!Util.isEmpty(responseBody)) {
            final JsonElement jsonElement = extractRecordsFromRoot(responseBody);
            // Only an array at the root path is counted. An object, a scalar or JSON null gives 0.
            if (jsonElement != null && !JsonNull.INSTANCE.equals(jsonElement) && jsonElement instanceof JsonArray) {
                count = jsonElement.getAsJsonArray().size();
            }
        }
        return count;
	}

	/**
     * Checks if records exist to be processed for current end point.
     * 
     * @return true if no records were found
     */
	protected Object isNoRecords() {
		// An empty or null body counts as having no records.
		boolean answer = true;
        final String responseBody = getPaginationInfo().getResponseBody();
        if (!Util.isEmpty(responseBody)) {
            final JsonElement jsonElement = extractRecordsFromRoot(responseBody);
            answer = (
                    jsonElement == null
                    || JsonNull.INSTANCE.equals(jsonElement)
                    || !(jsonElement instanceof JsonArray)
                    || jsonElement.getAsJsonArray().size() <= 0
                    );
        }
        return answer;
	}

	 /**
     * Extract records from root path.
     * 
     * The responseBody is expected to be JSON.
     * 
     * @param responseBody The body to be parsed
     * 
     * @return The JSON element (could be a JsonArray container) found.
     */
    protected JsonElement extractRecordsFromRoot(final String responseBody) {
        final EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();
        String rootPath = ep.getRootPath();
        // With no root path the whole document is used, which counts records only when the body is
        // itself a top-level array.
        if (Util.isEmpty(rootPath)) {
            rootPath = DEFAULT_ROOT_PATH;
        }
        // A root path missing from the body gives null, which callers treat as no records.
        final Object data;
        try {
            data = JsonPath.using(getConfiguration()).parse(responseBody).read(rootPath);
        } catch (PathNotFoundException pE) {
            return null;
        }
        // The JSON-smart result is converted to a Gson tree so callers can test for JsonArray.
        return (new Gson()).toJsonTree(data);
    }
    
	private static Object extractFromResponseBody(final String responseBody,
            final String[] lexemeSplit){
        Object tempResponse = null;
        String data = responseBody;

        // Each lexeme is read as its own path against the JSON from the step before, and the
        // result is turned back into JSON text for the next step. For "response.meta.next", "meta"
        // is read from the body, that result is serialized, and "next" is read from it. A missing
        // step ends the walk with null.
        for (int index = 1; index < lexemeSplit.length; index++ ){
            String pathElement = lexemeSplit[index];
            try {
                tempResponse = JsonPath.using(getConfiguration())
                        .parse(data)
                        .read(pathElement);

            } catch (PathNotFoundException pE) {
                tempResponse = null;
                break;
            }
            Gson gson = new Gson();
            data = gson.toJson(tempResponse);
        }
        return tempResponse;
    }

    /*
     * Version of extract response body for Map of headers.
     * 
     * Check for link head and if next link is found return the link 
     * that will be used for end point.
     */
    private static Object extractFromResponseHeaders(final Map<String, String> responseHeaders, final String[] lexemeSplit){
        String value = null;
        if (!Util.isEmpty(responseHeaders) && lexemeSplit.length >= 2) {
            String tempValue = null;
            for (int index = 1; index < lexemeSplit.length; index++ ){
	            // Reset on each lexeme so one found link does not carry over to the next.
	            boolean linkFound = false;
                // The first lexeme after "responseHeaders" is the header name, looked up as an
                // exact map key.
                if (index == 1) {
                    tempValue = responseHeaders.get(lexemeSplit[index]);
                }
                else {
                    if (!Util.isEmpty(tempValue)) {
                        // Only a lexeme that follows "Link" (any case) is handled: the
                        // comma-separated entries are scanned for rel="next" and the text between
                        // the first "<" and the last ">" is kept. For </users?page=2>; rel="next"
                        // the result is "/users?page=2". Other lexemes after a header name change
                        // nothing, so the header value is returned.
                        if (lexemeSplit[index-1].equalsIgnoreCase("Link")) {
                            String[] links = tempValue.split(",");
                            if (!Util.isEmpty(links)) {
                                for (final String link : links) {
                                    if (link.contains("rel=\"next\"")) {
                                        tempValue = link.substring(link.indexOf("<") + 1, link.lastIndexOf(">"));
		                                linkFound = true;
                                        break;
                                    }
                                }
                            } else {
                                tempValue = null;
                            }
                            // With no rel="next" entry the result is null.
                            if (!linkFound) {
                                tempValue = null;    
                            }
                            // Link header handled, stop resolving
                            break;
                       }
                    }
                }
            }
            value = tempValue;
        }
        return value;
    }
    
    /*
     * Default Json configuration and provider, with no options set.
     */
    private static com.jayway.jsonpath.Configuration getConfiguration() {
        // This replaces JsonPath's process-wide defaults on every call. With no options set, a
        // missing path throws PathNotFoundException instead of returning null.
        com.jayway.jsonpath.Configuration.setDefaults(new com.jayway.jsonpath.Configuration.Defaults() {
            private final JsonProvider jsonProvider = new JsonSmartJsonProvider();
            private final MappingProvider mappingProvider = new JsonSmartMappingProvider();

            public JsonProvider jsonProvider() {
                return jsonProvider;
            }

            public MappingProvider mappingProvider() {
                return mappingProvider;
            }

            public Set<Option> options() {
                return EnumSet.noneOf(Option.class);
            }
        });
        return com.jayway.jsonpath.Configuration.defaultConfiguration();
    }
}
