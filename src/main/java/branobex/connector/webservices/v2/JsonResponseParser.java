/*
 * Turns a raw JSON response into Resource objects. The response is parsed, serialized again and
 * the node at the root path is selected, with "$" used when no root path is set. Each element of a
 * list root, or a single object root, is serialized back to JSON, every mapped path is looked up
 * in it, and each value is stored under its attribute name and registered as sensitive in the log
 * context. The result is null when the response or the mappings are empty or when parsing yields
 * null.
 */
package branobex.connector.webservices.v2;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.logging.LogContext;
import connector.common.logging.Untraced;
import connector.sdk.webservices.exception.WebServicesSdkResponseException;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.response.HttpResponseParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

@Untraced
public class JsonResponseParser implements HttpResponseParser {

    private static final Class<JsonResponseParser> CLASS = JsonResponseParser.class;
    
    /**
     * Default JSON root path placeholder.
     */
    private static final String DEFAULT_PLACEHOLDER = "$";

    private static final LoggingUtil LOGGER = new LoggingUtil(JsonResponseParser.CLASS);

    @Override
    public List<Resource> parseResources(final String rawResponse, String rootPath,
            final Map<String, String> attributeMappings) throws WebServicesSdkResponseException {
        List<Resource> resourceObjects = null;
        
        if (!Util.isEmpty(rawResponse) && !Util.isEmpty(attributeMappings)) {
            // The parsed response is serialized back to text because JsonUtil.get takes a JSON
            // string together with a path.
            final Object jsonResponse = JsonUtil.parseJson(rawResponse);
            if (null != jsonResponse) {
                final String json = JsonUtil.toJson(jsonResponse);
                if (!Util.isEmpty(json)) {
                    // If the rootPath of Group/ Account is missing then resources will be DEFAULT_PLACEHOLDER i.e "$"
                    if (Util.isEmpty(rootPath)) {
                        LOGGER.debug("Root path not configured. Setting to default.");
                        rootPath = DEFAULT_PLACEHOLDER;
                    }
                    // The node found at the root path decides the shape of the result: a list
                    // gives one resource per element, and a map gives one resource.
                    final Object rootObject = JsonUtil.get(json, rootPath);
                    resourceObjects = getResourceObjects(attributeMappings, rootObject);
                } else {
                    LOGGER.debug("Unable to generate resource objects as the JSON is corrupted.");
                }
            }
        }

        return resourceObjects;
    }

    /**
     * Get the resource objects from specific location as per the spec
     * 
     * @param attributeMappings
     *            - Map contains Account/Group attribute as key and list attribute
     *            path as value.
     * @param rootObject
     *            - JSON object of specific path.
     * 
     * @return List of resource objects.
     */
    private static List<Resource> getResourceObjects(final Map<String, String> attributeMappings, final Object rootObject) {
        List<Resource> resources = null;
        if (null != rootObject && !Util.isEmpty(attributeMappings)) {
            resources = new ArrayList<>();
            // A root that is neither a list nor a map, such as a number, yields an empty list
            // rather than null.
            if (rootObject instanceof Collection) {
                final List<Object> listValues = (List<Object>) rootObject;
                for (Object listValue : listValues) {
                    final Resource resourceObject = prepareResponseRo(attributeMappings, JsonUtil.toJson(listValue));
                    resources.add(resourceObject);
                }
            } else if (rootObject instanceof Map) {
                final Resource resourceObject = prepareResponseRo(attributeMappings, JsonUtil.toJson(rootObject));
                resources.add(resourceObject);
            }
        }
        return resources;
    }

    /**
     * To prepare JSON response object.
     * 
     * @param attributeMappings
     *            - Map contains Account/Group attribute as key and list attribute
     *            path as value.
     * @param json
     *            - JSON String.
     * 
     * @return JSON response object.
     */
    private static Resource prepareResponseRo(final Map<String, String> attributeMappings, final String json) {
        final Resource resourceObject = new Resource();
        if (!Util.isEmpty(attributeMappings)) {
            final Collection<String> pathKeys = attributeMappings.values();
            // All mapped paths are looked up in one call, giving a map from path to value; an
            // attribute whose path has no entry receives null from that map.
            final Map<String, Object> pathToValueMap = JsonUtil.get(json, pathKeys);
            if (!Util.isEmpty(pathToValueMap)) {
                attributeMappings.entrySet().stream().forEach(entry -> {
                    resourceObject.put(entry.getKey(), pathToValueMap.get(entry.getValue()));
                    // Each mapped value is added to the log context's sensitive values.
                    LogContext.addSensitiveValue(pathToValueMap.get(entry.getValue()));
                });
            }
        }
        return resourceObject;
    }

    /**
     * Numbers and strings become their text, a list becomes a list of the JSON text of each
     * element, a map becomes JSON text, any other object becomes its toString, and null stays
     * null.
     */
    private static Object parseValue(Object element, String path) {
        Object value = null;
        path = StringEscapeUtils.unescapeXml(path);
        if(element!=null){
             if (element instanceof Number || element instanceof String) {
                value = element.toString();
            } else if (element instanceof Collection) {
                List<String> list = new ArrayList<>();
                ((List<?>)element).stream().forEach(e -> list.add(JsonUtil.toJson(e)));
                value = list;
            } else if (element instanceof Map) {
                value = JsonUtil.toJson(element);
            } else {
                value = element.toString();
            }
        }
        return value;
    }
        
}
