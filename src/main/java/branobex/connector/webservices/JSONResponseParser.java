/*
 * Parses a JSON HTTP response string into a Gson tree narrowed to an endpoint's root JsonPath,
 * then turns that tree into attribute maps by evaluating one JsonPath per mapped attribute. The
 * JsonElement that parseResponse returns is meant to be passed to getResourceObject.
 * getResourceObject makes one map per member when the tree is an array and a single map when it is
 * an object. Each path evaluation serialises a Gson tree back to a JSON string and reads it with a
 * Configuration built by getConfiguration. getConfiguration resets the JsonPath library's
 * process-wide defaults on every call.
 */
package branobex.connector.webservices;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.json.JsonSmartJsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonSmartMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import connector.common.JsonUtil;
import connector.common.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.tools.GeneralException;

/**
 * JSONResponseParser class is a parser which used for parsing JSON response.
 *
 */
public class JSONResponseParser implements HttpResponseParser {

	/**
	 * Log
	 */
	private static final Log LOG = LogFactory.getLog(JSONResponseParser.class);
	
	/**
	 * Default Place holder
	 */
	private static final String DEFAULT_PLACEHOLDER = "$";	
	
	@Override
	public JsonElement parseResponse(Object response, EndPoint endPoint) throws GeneralException {
		JsonElement jsonElement = null;
		try{
			Map<String, String> xpathMap = endPoint.getResMappingObj();
			String rootElementPath = endPoint.getRootPath();
			
			// An empty root path falls back to "$", which selects the whole document.
			if( Util.isNullOrEmpty(rootElementPath) ){
				rootElementPath = DEFAULT_PLACEHOLDER;
			}
			Gson gson = new  Gson();
			
			if(response != null){
				Object json = JsonUtil.parse((String) response);
				// With an empty response mapping nothing is evaluated, and the method returns null
				// rather than an empty element.
				if(json != null && !Util.isEmpty(xpathMap)){
					// The parsed object is serialised again so that JsonPath reads a plain JSON
					// string.
					String jsonRoot = gson.toJson(json);
					if(!Util.isNullOrEmpty(jsonRoot)){
						Configuration conf = getConfiguration();
						 // The result may be a map, a list or a scalar, and Gson's toJsonTree
						 // turns whichever it is into the matching JsonElement kind.
						 Object obj = JsonPath.using(conf).parse(jsonRoot).read(rootElementPath);
						 jsonElement = gson.toJsonTree(obj);	
					} else {
						LOG.trace(response);
						throw new ConnectorException("Not able to convert json object in json string format");
					}					
				}
			}
		} catch (Exception e) {
			LOG.error("Exception occurred in parseJSONResponse : " + e.getMessage(), e);
			// Only exceptions whose message mentions MalformedJsonException become a null result.
			// All others, including the ConnectorException thrown above, are rethrown wrapped in
			// GeneralException.
			if((e.getMessage() != null) && (e.getMessage().contains("com.google.gson.stream.MalformedJsonException"))) {	
				jsonElement = null;
			} else {
				throw new GeneralException(e.getMessage(),e);
			}
		}
	    return jsonElement; // JSON response elements
	}
	
	@Override
	public List<Map<String, Object>> getResourceObject(Map<String, String> responseXpathMap, Object elements) throws ConnectorException {
		List<Map<String, Object>> roList = new ArrayList<Map<String, Object>>();
		Map<String, Object> resourceObject = null;
		JsonElement jsonElements = (JsonElement) elements;
		// A null element or an empty mapping gives an empty list. A primitive or JSON-null element
		// also falls through both branches and gives an empty list.
		if ((jsonElements != null) && (!responseXpathMap.isEmpty())) {
			if (jsonElements.isJsonArray()) {
				JsonArray jsonROElementArray = jsonElements.getAsJsonArray();
				Iterator<JsonElement> itr = jsonROElementArray.iterator();
				while (itr.hasNext()) {
					JsonElement element = itr.next();					
					// Every array member is mapped, including primitives, whose paths usually
					// resolve to nothing and so yield null values.
					resourceObject = prepareResponseRo(responseXpathMap, element);
					roList.add(resourceObject);
				}				
			} else if (jsonElements.isJsonObject()) {
				resourceObject = prepareResponseRo(responseXpathMap, jsonElements);
				roList.add(resourceObject);
			}
		}		
		return roList;
	}	
	
	/**
	 * @param 	responseXpathMap		Response XPath map
	 * @param 	element					JsonElement
	 * @return 	Map
	 */
	private Map<String, Object> prepareResponseRo(Map<String, String> responseXpathMap, JsonElement element) {
		Map<String, Object> resourceObject;
		resourceObject = new HashMap<String, Object>();
		Iterator<Map.Entry<String, String>> xpathItr = responseXpathMap.entrySet().iterator();
		while (xpathItr.hasNext()) {
			Map.Entry<String, String> entry = xpathItr.next();
			// Map keys are attribute names and values are JsonPaths. A failed lookup still stores
			// the key, with a null value.
			Object valueObject = getParseValue(element, entry.getValue());
			resourceObject.put(entry.getKey(), valueObject);
		}
		return resourceObject;
	}
	
	/**
	 * Get parse value
	 *  
	 * @param 	element		JsonElement
	 * @param 	path		String
	 * @return  Object
	 */
	@SuppressWarnings("unchecked")
	private Object getParseValue(JsonElement element, String path) {
		Object value = null;		
		Configuration conf = getConfiguration();
		
		Object obj = null;
	    try {
	    	// Paths may be stored XML-escaped, e.g. "@.n &gt; 1" becomes "@.n > 1" before
	    	// evaluation.
	    	path = StringEscapeUtils.unescapeXml(path);
	    	Gson gson = new  Gson();
	    	// With no options set, JsonPath throws for a missing leaf, and the catch below turns
	    	// that into a null value.
	    	obj = JsonPath.using(conf).parse(gson.toJson(element)).read(path);	    	
	    	
	    	JsonElement newJsonElement =  gson.toJsonTree(obj);	   
	    	// Scalars come back as strings, so the number 5 becomes "5" and true becomes "true".
	    	if(newJsonElement.isJsonPrimitive()){
	    		value = newJsonElement.getAsString();
	    	}else if(newJsonElement.isJsonArray()){
	    		List<Object> list = new ArrayList<Object>();
	    		JsonArray jsonarray = newJsonElement.getAsJsonArray();
	    		Iterator<JsonElement> iterator = jsonarray.iterator();
	    		while(iterator.hasNext()){
	    			JsonElement memberObject = iterator.next();
		    		// Array members are kept as strings, so [1,{"a":2}] becomes the list "1" and
		    		// "{\"a\":2}". A JSON null member becomes the text "null".
		    		if(memberObject.isJsonPrimitive()){
		    			list.add(memberObject.getAsString());
		    		} else {
		    			list.add(memberObject.toString());
		    		}
	    			
	    		}
	    		value = list;
	    	}else if(newJsonElement.isJsonNull()){
	    		value = null;
	    	}else if(newJsonElement.isJsonObject()){
	    		value = newJsonElement.toString();
	    	}else{
	    		value =  newJsonElement.toString();
	    	}
		} catch (Exception e) {
			// Evaluation errors are logged only when debug logging is on, and in every case the
			// method returns null.
			if(LOG.isDebugEnabled()){
				LOG.debug("getParseValue : Path - " + path + " , JSONElement - " + element.toString());
				LOG.debug(e);
			}
		} 
	    return value;		
	}

	/**
	 * Get json path configuration
	 * 
	 * @return Configuration
	 */
	private Configuration getConfiguration() {		
		// setDefaults replaces the library-wide defaults with new json-smart providers and an
		// empty option set. This affects every JsonPath user in the JVM, not only this parser.
		Configuration.setDefaults(new Configuration.Defaults() {

		    private final JsonProvider jsonProvider = new JsonSmartJsonProvider();
		    private final MappingProvider mappingProvider = new JsonSmartMappingProvider();

		    @Override
			public JsonProvider jsonProvider() {
		        return jsonProvider;
		    }

		    @Override
			public MappingProvider mappingProvider() {
		        return mappingProvider;
		    }

		    @Override
			public Set<Option> options() {
		        return EnumSet.noneOf(Option.class);
		    }
		});
		return Configuration.defaultConfiguration();
	}
}
