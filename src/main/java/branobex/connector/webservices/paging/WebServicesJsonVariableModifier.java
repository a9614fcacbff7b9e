/*
 * Sets or removes a paging variable in the request body of the endpoint held by the shared
 * PaginationInfo, addressed by a key already split into elements whose first must be "request".
 * Both methods read the body map and branch on its "bodyFormat" entry: for "formData" the value
 * lives one level deep in the "bodyFormData" map, otherwise the "jsonBody" string is parsed into a
 * Gson tree, edited and serialized back into the same map. Updating creates a missing body, form
 * map or parent JSON objects, while removing returns early when they are absent.
 */
package branobex.connector.webservices.paging;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.HashMap;
import java.util.Map;

import branobex.connector.webservices.EndPoint;

public class WebServicesJsonVariableModifier extends VariableModifer {
	
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WebServicesJsonVariableModifier.class);
	
	public WebServicesJsonVariableModifier(PaginationInfo paginationInfo) {
		super(paginationInfo);
	}

	@Override
	public void updateRequestBody(String[] variableElements, Object value) {
		// Keys without a leading "request" element are only logged and ignored; an empty array
		// also ends here, so later code can read element 0.
		if (Util.isEmpty(variableElements) || !"request".equalsIgnoreCase(variableElements[0])) {
			LOGGER.debug(() -> new StringBuilder("PAGING:")
						.append(" Update request body - Variable key does not begin with keyword 'request': ")
						.append(Util.isEmpty(variableElements) ? null : variableElements[0])
						.toString());
			return;
		}
		
		EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();
		Map bodyMap = ep.getBody();
		// Creating and attaching an empty body lets the first paging update land even when the
		// endpoint had no body.
		if (bodyMap == null) {
			bodyMap = new HashMap();
			ep.setBody(bodyMap);
		}
		
		boolean isFormData = bodyMap.get("bodyFormat") != null && 
				bodyMap.get("bodyFormat").equals("formData");
		
		if (isFormData) {
			// Only the first element after "request" is used: for ["request","page","size"] the
			// form field "page" gets value.toString().
			for (String variableElement : variableElements) {
				if ("request".equalsIgnoreCase(variableElement)) {
					continue;
				}
				
				Map bodyFormMap = (Map) bodyMap.get("bodyFormData");
				if (bodyFormMap == null) {
					bodyFormMap = new HashMap();
					bodyMap.put("bodyFormData", bodyFormMap);
				}
				
				bodyFormMap.put(variableElement, value.toString());
				//only one level down in form data 
				break;
			}
		}
		else {
			//
			// Treat as a json request.. building up
			// json if necessary
			//
			String jsonBody = (String) bodyMap.get("jsonBody");
			// A missing or empty JSON body starts as an empty object so the path can be built up
			// from the root.
			if (Util.isEmpty(jsonBody)) {
				jsonBody = "{}";
			}
			
			JsonParser parser = new JsonParser();
	        JsonObject jsonObject = parser.parse(jsonBody).getAsJsonObject();
	        
	        JsonObject jsonObjectToUpdate = jsonObject;
	        // Walks every element but the last, adding empty objects for missing parents; for
	        // ["request","paging","offset"] it ensures {"paging":{}} and then descends into it.
	        for (int i=0;i<variableElements.length;i++) {
	        	String variableElement = variableElements[i];
	        	
	        	if ("request".equalsIgnoreCase(variableElement)) {
	        		continue;
	        	}
	        	
	        	// build up the parent objects; the leaf is set after the loop
	        	if (i < variableElements.length - 1) {
		        	if (jsonObjectToUpdate.get(variableElement) == null) {
		        		jsonObjectToUpdate.add(variableElement, parser.parse("{}").getAsJsonObject());
		        	}
		        	jsonObjectToUpdate = jsonObjectToUpdate.getAsJsonObject(variableElement);
	        	}
	        }
	        
	        // The leaf keeps its JSON type: a Boolean or Number is stored unquoted, and any other
	        // value is cast to String, so 2 becomes 2 rather than "2".
	        int last = variableElements.length - 1;
	        if (value instanceof Boolean) {
	        	jsonObjectToUpdate.addProperty(variableElements[last], (Boolean) value);
	        }
	        else if (value instanceof Number) {
	        	jsonObjectToUpdate.addProperty(variableElements[last], (Number) value);
	        }
	        else {
	        	jsonObjectToUpdate.addProperty(variableElements[last], (String) value);
	        }
	        
	        // Writing the serialized tree back replaces the stored string, which is how the
	        // endpoint sees the change.
	        bodyMap.put("jsonBody", new Gson().toJson(jsonObject));
		}
	}

	@Override
	public void removeFromRequestBody(String[] variableElements) {
		if (Util.isEmpty(variableElements) || !"request".equalsIgnoreCase(variableElements[0])) {
			LOGGER.debug(() -> new StringBuilder("PAGING:").append(" Remove from request body ")
					.append("- Variable key does not begin with keyword 'request': ")
					.append(Util.isEmpty(variableElements) ? null : variableElements[0])
					.toString());
			return;
		}
		
		EndPoint ep = (EndPoint) getPaginationInfo().getEndpoint();
		Map bodyMap = ep.getBody();
		
		// A null or empty body has nothing to remove.
		if (Util.isEmpty(bodyMap)) {
			return;
		}
		
		boolean isFormData = bodyMap.get("bodyFormat") != null && 
				bodyMap.get("bodyFormat").equals("formData");
		
		if (isFormData) {
			for (String variableElement : variableElements) {
				if ("request".equalsIgnoreCase(variableElement)) {
					continue;
				}
				
				Map bodyFormMap = (Map) bodyMap.get("bodyFormData");
				// With no form fields there is nothing to remove, so the loop stops at the first
				// real element.
				if (Util.isEmpty(bodyFormMap)) {
					//nothing to remove
					break;
				}
				
				if (bodyFormMap.containsKey(variableElement)) {
					LOGGER.debug(() -> new StringBuilder("PAGING:")
							.append(" Removing '")
							.append(variableElement)
					        .append(" from form data.")
					        .toString());
					
					bodyFormMap.remove(variableElement);
				}
				
				//only one level down in form data
				break;
			}
		}
		else {
			String jsonbody = (String) bodyMap.get("jsonBody");
			// A missing or empty JSON body means there is nothing to remove.
			if (Util.isEmpty(jsonbody)) {
				return;
			}
			JsonParser parser = new JsonParser();
			JsonElement rootElement = parser.parse(jsonbody);
			JsonElement elemElementToRemove = rootElement;
	        // Descends through parent objects; a missing parent stops the walk with nothing
	        // removed, yet the unchanged tree is still written back.
	        for (int i=0;i<variableElements.length;i++) {
				String variableElement = variableElements[i];
				
				if ("request".equalsIgnoreCase(variableElement)) {
					continue;
				}
				
	        	if (i == variableElements.length - 1) {
	        		JsonElement loggableElemElementToRemove = elemElementToRemove;
	    			LOGGER.debug(() -> new StringBuilder("PAGING:").append(" Removing '")
	    					.append(variableElement)
	    					.append(" from json: ")
	    					.append(loggableElemElementToRemove)
	    					.toString());
	    			
	        		// Only the leaf key is removed from its direct parent, so for
	        		// ["request","paging","offset"] the "paging" object stays.
	        		elemElementToRemove.getAsJsonObject().remove(variableElement);
	        		break;
	        	}
	        	else {
	        		elemElementToRemove = elemElementToRemove.getAsJsonObject().get(variableElement);
	        		if (elemElementToRemove == null) {
	        			break;
	        		}
	        		
	        	}
	        }
	        
	        jsonbody = new Gson().toJson(rootElement);
	        bodyMap.put("jsonBody", new Gson().toJson(rootElement));
		}
	}
}
