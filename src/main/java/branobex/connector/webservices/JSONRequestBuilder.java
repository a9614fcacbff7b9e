package branobex.connector.webservices;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import connector.common.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;

public class JSONRequestBuilder extends AbstractHttpRequestBuilder {

	private static final Log LOG = LogFactory.getLog(JSONRequestBuilder.class);
	
	public JSONRequestBuilder() {
		valueConverter = new ValueConverter() {
			Object convert(Object value) {
				JsonElement jsonElement = null;
				// JSON primitives give their plain text, so a JSON string comes back without
				// quotes; arrays and objects give serialized JSON.
				if(value != null && value instanceof JsonElement) {
					jsonElement = (JsonElement) value;
					if(jsonElement.isJsonPrimitive()) {
						return jsonElement.getAsString();
					}
					return jsonElement.toString();
				}
				return objectConversionToString(value);
			};
			
			// Every key left in tokenMap is treated as unresolved, and its "$key$" value is
			// stripped from the parsed body. With "id" left, {"id":"$id$","n":"a"} becomes
			// {"n":"a"}.
			Object cleanupMissingPlaceholders(String value, Map<String, Object> tokenMap) {
				JsonElement jsonElement = new JsonParser().parse(value);
				for (String key : tokenMap.keySet()) {
					LOG.debug("Replace Value not found for " + key + ". Please check operation configuration "
							+ endPoint);
					jsonElement = removePairFromJSon("$"+key+"$", jsonElement);
					// With quotes enabled, values equal to the quoted form of the placeholder are
					// removed as well.
					boolean isQuotesEnabled = appAttributes.getBoolean("isQuotesEnabled");
					if (isQuotesEnabled) {
						jsonElement = removePairFromJSon("\""+"$"+key+"$"+"\"", jsonElement);
					}
				}
				value = jsonElement.toString();
				return value;
			};
		};
	}
	
	/**
	 * Remove the pair from JSon Element and return the new JSon Element
	 * 
	 * @param keyToRemove : $abcToken$
	 * @param body
	 * @return
	 */
	protected static JsonElement removePairFromJSon(String keyToRemove, JsonElement body) {
		/*
		 * If String value = null or "" or keyToRemove, then remove that Element
		 * from JSon Or If arrayBody = [null, "", ...], then remove that value
		 * from the array. If array become empty then remove the Entry from
		 * JObject If JsonObject = { $abcToken$ : "", ...}, then remove that
		 * element.
		 */
		JsonElement newBody = null;
		// A null body, or an array that is empty after cleanup, becomes JsonNull so callers can
		// test a single case.
		if (body == null || body.isJsonNull()) {
			newBody = JsonNull.INSTANCE;
		} else if (body.isJsonArray()) {
			newBody = cleanUpJsonArray(keyToRemove, body);
			if (newBody.isJsonNull() || newBody.getAsJsonArray().size() == 0) {
				newBody = JsonNull.INSTANCE;
			}
		} else {
			newBody = cleanupJsonObject(keyToRemove, body);
			if (newBody.isJsonNull()) {
				newBody = JsonNull.INSTANCE;
			}
		}
		return newBody;
	}

	/**
	 * Cleanup JSON Object
	 * 
	 * @param keyToRemove
	 * @param body
	 * @return
	 */
	private static JsonElement cleanupJsonObject(String keyToRemove, JsonElement body) {
		// Precondition: body is a JSON object. It is edited in place through its entry-set
		// iterator, and the same instance is returned.
		Iterator<Map.Entry<String, JsonElement>> itr = body.getAsJsonObject().entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, JsonElement> entry = itr.next();
			String key = entry.getKey();
			JsonElement value = entry.getValue();
			if (value.isJsonArray()) {
				// The array is pruned in place; the key is dropped only when nothing is left in
				// it.
				JsonArray array = cleanUpJsonArray(keyToRemove, value);
				if (array.isJsonNull() || array.size() == 0) {
					LOG.debug("Removing JSON element: " + "Key = " + key + ", Value=" + array);
					itr.remove();
				}
			} else if (value.isJsonObject()) {
				// A nested object is cleaned recursively, and its key is removed once the object
				// has no entries left.
				JsonElement obj = removePairFromJSon(keyToRemove, value.getAsJsonObject());
				if (obj.isJsonNull() || obj.getAsJsonObject().entrySet().isEmpty()) {
					LOG.debug(
							"Removing JSON element: " + "Key = " + key + ", Value=" + obj);
					itr.remove();
				}
			} else if (value.isJsonNull() || value.getAsString().equals(keyToRemove)
					|| value.getAsString().trim().isEmpty()
					) {
				
				// Primitives are dropped when null, equal to the placeholder, or blank after
				// trimming, as with "  " or "$id$".
				LOG.debug("Removing JSON element: " + "Key = " + key + ", Value=" + (value.isJsonNull() ? value : value.getAsString()));
				itr.remove();
			}
		}
		return body;
	}

	/**
	 * Cleanup JSON Array
	 * 
	 * @param keyToRemove
	 * @param value
	 * @return
	 */
	protected static JsonArray cleanUpJsonArray(String keyToRemove, JsonElement value) {
		// The array is edited in place and returned as the same instance; objects left empty by
		// cleanup are removed from it.
		JsonArray array = value.getAsJsonArray();
		@SuppressWarnings("rawtypes")
		Iterator arrItr = array.iterator();
		while (arrItr.hasNext()) {
			JsonElement arrElement = (JsonElement) arrItr.next();
			if (arrElement.isJsonObject()) {
				arrElement = removePairFromJSon(keyToRemove, arrElement);
				if (arrElement.isJsonNull() || arrElement.getAsJsonObject().entrySet().isEmpty()) {
					LOG.debug(
							"Removing JSON element: " + arrElement);
					arrItr.remove();
				}
			} else if (arrElement.isJsonArray()) {
				if (cleanUpJsonArray(keyToRemove, arrElement).size() == 0) {
					LOG.debug("Removing JSON element: " + arrElement);
					arrItr.remove();
				}
			} else if (arrElement.isJsonNull() || arrElement.getAsString().equals(keyToRemove) || arrElement.getAsString().trim().isEmpty()) {
				LOG.debug("Removing JSON element: " + (arrElement.isJsonNull() ? arrElement: arrElement.getAsString()));
				arrItr.remove();
			}
		}
		return array;
	}

	/**
	 * A double quote in a plain string value is escaped so it stays inside its JSON string; the
	 * JSON text of a list or object ([...] or {...}) is inserted as it is.
	 */
	@Override
	protected String bodyValue(String value) {
		return value.startsWith("[") && value.endsWith("]") || value.startsWith("{") && value.endsWith("}") ? value : value.replace("\"", "\\\"");
	}

	/**
	 * Method to replace placeholder with attribute value in JSON Body
	 * 
	 */
	@Override
	protected void buildRequestInternal() throws ConnectorException {
		Map attribueMap = new HashMap();
		Map bodyMap = endPoint.getBody();
		String tokenValue;
		
		// Form data is resolved entry by entry; any other format is read as a raw JSON string
		// under "jsonBody".
		if(!Util.isEmpty(bodyMap) && bodyMap.get("bodyFormat") != null  &&  bodyMap.get("bodyFormat").equals("formData")){ //for Form Data
			Map bodyFormMap = (Map) bodyMap.get("bodyFormData");
			if(!Util.isEmpty(bodyFormMap)){
				attribueMap = prepareJSONFormData(bodyFormMap);
				// Resolved values overwrite the entries they came from; entries without "$" keep
				// their original values.
				bodyFormMap.putAll(attribueMap);
				bodyFormMap = removeNullOrEmptyFormData(bodyFormMap);
				bodyMap.put("bodyFormData", bodyFormMap);
				//Removed pair from end point
				endPoint.setBody(bodyMap);
				attribueMap.clear();
			}
			}else if (bodyMap != null) { //to replace for JSON Body
			
			String  jsonbody = (String) bodyMap.get("jsonBody");
			// XML entities are unescaped before placeholders are replaced, so &quot; becomes a
			// real quote.
			jsonbody = StringEscapeUtils.unescapeXml(jsonbody);
			if (Util.isNotNullOrEmpty(jsonbody)) {
				tokenValue = replacePlaceholder(jsonbody);
				bodyMap.put("jsonBody", tokenValue);
				
			//Removed pair from end point
			endPoint.setBody(bodyMap);
			attribueMap.clear(); 
				}
			}	
	}
	/**
	 * Method to replace placeholder with attribute value in Form Data 
	 * 
	 */
	private Map<String, Object> prepareJSONFormData(Map<String, Object> bodyFormMap) throws ConnectorException {
		Map attribueMap = new HashMap();
		Set entryBodySet = 	bodyFormMap.entrySet();
		Iterator itrbody = entryBodySet.iterator();
		while(itrbody.hasNext()){
			Map.Entry entry = (Map.Entry)itrbody.next();
			// Only non-null values containing "$" are treated as templates.
			if(entry.getValue()!=null&&entry.getValue().toString().contains("$")){
				String key = entry.getValue().toString();
				Object tokenValue = replacePlaceholderFromFormData(StringEscapeUtils.unescapeXml(key));
				// For access token placeholders, a value made of exactly two space-separated parts
				// keeps only the second, so "Bearer abc" becomes "abc". Other values pass through
				// unchanged.
				if(key.contains("application.accesstoken")&&!(Util.isEmpty((String)tokenValue))){
					String[]split=(((String)tokenValue).split(" "));
					
					if(split.length == 2)
					{
						tokenValue=split[1];
					}
				}
				attribueMap.put((String)entry.getKey(), tokenValue);
			}
		}
		return attribueMap;
	}

}
