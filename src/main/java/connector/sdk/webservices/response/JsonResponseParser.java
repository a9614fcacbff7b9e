package connector.sdk.webservices.response;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.exception.WebServicesSdkResponseException;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * {@code JsonResponseParser} parser implementation with the
 * ability to parse any JSON response.
 */
public class JsonResponseParser implements HttpResponseParser {

	private static final Class<JsonResponseParser> CLASS = JsonResponseParser.class;
	private static final String DEFAULT_PLACEHOLDER = "$";
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	/**
	 * This method converts the raw response to JSON and extracts Resource objects from
	 * it using the root path and attribute mappings provided.
	 * 
	 * @param rawResponse Raw response text
	 * @param resourceRootPath  Path from where the resource objects 
	 * begin within the response
	 * @param responseAttributeMappings Maps response attributes to connector-schema attributes
	 * @return {@link List} of {@link Resource}s
	 * @throws WebServicesSdkResponseException if any error encountered 
	 * while parsing
	 */
	@Override
	public List<Resource> parseResources(String rawResponse,
			String resourceRootPath,
			Map<String, String> responseAttributeMappings) throws WebServicesSdkResponseException {
		LoggingUtil.entering(CLASS, "parseResources", rawResponse, resourceRootPath, responseAttributeMappings);
		List<Resource> resourceObjects = null;
		
		// Returns null, not an empty list, when the response or the mappings are empty; callers
		// must handle null.
		if (!(Util.isEmpty(rawResponse) || Util.isEmpty(responseAttributeMappings))) {	
		
			LOGGER.debug("Converting raw response to JSON: {0}", () -> rawResponse);
			Object jsonResponse = JsonUtil.parseJson(rawResponse);
			
			if (jsonResponse != null) {
			    // The parsed object is serialized again so path lookups run on a string of the
			    // parsed JSON.
			    String json = JsonUtil.toJson(jsonResponse);
			    
				if (Util.isEmpty(json)) {
					LOGGER.debug("Unable to generate resource objects as the JSON is corrupted.");
				} else {
				    
					if (Util.isEmpty(resourceRootPath)) {
						LOGGER.debug("Root path not configured. Setting to default.");
						// "$" is the JsonPath root, so the whole document becomes the root object.
						resourceRootPath = DEFAULT_PLACEHOLDER;
					}
					Object rootObject = JsonUtil.get(json, resourceRootPath);
					LOGGER.debug("Extracting ROs using attribute mapping {0} from rawResponse: {1}", () -> responseAttributeMappings, () -> rawResponse);
					resourceObjects = getResourceObjects(responseAttributeMappings, rootObject);
					// Copied to an effectively final local so the logging lambda can capture it.
					List<Resource> resourcesForLogging = resourceObjects;
					LOGGER.debug("Resource objects parsed: {0}", () -> resourcesForLogging);
					
				}
				
			}
			
		}
		
		LoggingUtil.exiting(CLASS, "parseResources", new Object[] {rawResponse, resourceRootPath, responseAttributeMappings}, resourceObjects);
		return resourceObjects;
		
	}

	/**
	 * This method extracts {@link List} of {@link Resource}s from the {@code rootObject}
	 * found at the root path of the JSON.
	 * 
	 * @param responseAttributeMappings Maps response attributes to connector-schema attributes
	 * @param rootObject Object found at the root path, either a list or a map
	 * @return {@link List} of {@link Resource}s
	 */
	@SuppressWarnings("unchecked")
	private static List<Resource> getResourceObjects(
			Map<String, String> responseAttributeMappings,
			Object rootObject) {
	    LoggingUtil.entering(CLASS, "getResourceObjects", responseAttributeMappings, rootObject);
		List<Resource> resources = null;
		if (rootObject != null && !Util.isEmpty(responseAttributeMappings)) {
			resources = new ArrayList<Resource>();
			
			// An array root yields one resource per element, in order. An object root yields
			// exactly one, and a scalar root yields an empty list.
			if (rootObject instanceof Collection) {
			    
				List<Object> listValues = (List<Object>) rootObject;
				for (Object listValue : listValues) {
					Resource resourceObject = prepareResponseRo(responseAttributeMappings, JsonUtil.toJson(listValue));
					resources.add(resourceObject);
				}
				
			} else if (rootObject instanceof Map) {
			    
				Resource resourceObject = prepareResponseRo(responseAttributeMappings, JsonUtil.toJson(rootObject));
				resources.add(resourceObject);
				
			}
			
		}
		LoggingUtil.exiting(CLASS, "getResourceObjects", new Object[] {responseAttributeMappings, rootObject}, resources);
		return resources;
		
	}

	/**
	 * This method extracts {@link Resource} an object containing all the parameters to 
	 * be used to generate a response for a resource. The extraction is done using 
	 * response attribute mappings. The values are fetched using {@link JsonUtil}.
	 * 
	 * @param responseAttributeMappings Response attribute mappings
	 * @param json JSON of a single resource
	 * @return {@link Resource} object
	 */
	@SuppressWarnings("unchecked")
	private static Resource prepareResponseRo(Map<String, String> responseAttributeMappings, String json) {
	    LoggingUtil.entering(CLASS, "prepareResponseRo", responseAttributeMappings, json);
		Resource resourceObject = new Resource();
		if (!Util.isEmpty(responseAttributeMappings)) {

			// Mapping values are JSON paths and keys are schema attribute names; all paths are
			// looked up in one call.
			Collection<String> pathKeys = responseAttributeMappings.values();
			LOGGER.debug("Parsing values for JSON paths {0} from JSON: {1}", () -> pathKeys, () -> json);
			Map<String, Object> pathToValueMap = JsonUtil.get(json, pathKeys);
			LOGGER.debug("After parsing values for JSON paths: {0}", () -> pathToValueMap);

			// If no path matched, the resource stays empty rather than holding only nulls.
			if (!Util.isEmpty(pathToValueMap)) {

				// Every mapped attribute is put, with null where its path found nothing. Two
				// attributes mapped to the same path get the same value.
				responseAttributeMappings.entrySet().stream()
						.forEach(entry -> resourceObject.put(entry.getKey(),
								pathToValueMap.get(entry.getValue())));

			}

		}
		LoggingUtil.exiting(CLASS, "prepareResponseRo", new Object[] {responseAttributeMappings, json}, resourceObject);
		return resourceObject;
		
	}

	/**
	 * Parses the value from the JSON element retrieved.
	 * 
	 * @param element Parsed JSON element
	 * @param path JsonPath query
	 * @return Value extracted from the element
	 */
	@SuppressWarnings("unchecked")
    private static Object parseValue(Object element, String path) {
        LoggingUtil.entering(CLASS, "parseValue", element, path);
		Object value = null;
		path = StringEscapeUtils.unescapeXml(path);
		if (element != null) {
			if ((element instanceof Number) || (element instanceof String)) {
				value = element.toString();
			} else if (element instanceof Collection) {
			    List<String> list = new ArrayList<>();
			    ((List<Object>) element).stream().forEach(e -> list.add(JsonUtil.toJson(e)));
			    value = list;
			} else if (element instanceof Map) {
			    value = JsonUtil.toJson(element);
			} else {
				value = element.toString();
			}
		}
		LoggingUtil.exiting(CLASS, "parseValue", new Object[] {element, path}, value);
		return value;
		
	}

}
