/*
 * Static helpers for the Azure AD connector. They rename attribute keys in request maps and filter
 * strings using the connector's old-to-new attribute mapping for an object type, keep only listed
 * attributes, and parse JSON into a map. Maps passed in are changed in place and then returned.
 */
package branobex.connector.azuread;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.AzureADConnector;

/** 
 * Utility class for AzureAD
 * 
 */
public class AzureUtils {

	public AzureUtils() {
	}

	/**
	 * Only strings are checked for emptiness, so any other non-null object, even an empty
	 * collection, counts as non-empty.
	 */
	public static boolean isNullOrEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof String) {
			return (Util.isNullOrEmpty((String) obj));
		}
		return false;

	}

	public static Map<String, Object> filterUnwantedAttributes(
			Map<String, Object> map, List<String> attributes, String prefix) {

		// Keys are copied first so entries can be removed and re-added during the loop without
		// iterating the live key set.
		List<String> mapKeys = new ArrayList<String>(map.keySet());
		for (String key : mapKeys) {
			if (attributes.contains(key)) {
				Object value = map.get(key);
				map.remove(key);
				// For example, key "mail" with prefix "ext_" becomes "ext_mail", and with a null
				// or empty prefix it stays "mail".
				String entry = Util.isNotNullOrEmpty(prefix) ? prefix + key : key;
				map.put(entry, value);
			} else {
				map.remove(key);
			}
		}

		return map;

	}
	
	
	

public static String perfromAttributeReplacementForFilter(String filterString,String objectType){
	
	Map<String, String> attrsMap = AzureADConnector.getAttributeMapping(objectType, "OldToNew");
	List<String> excludeAttrs = Arrays.asList("id");
	
	Set<String> keySet = attrsMap.keySet();
	for (String key : keySet) {
		
		// "id" is skipped, so it is never rewritten in the filter text.
		if(excludeAttrs.contains(key))
			continue;
		
		if(filterString.contains(key)){
			String newKey = attrsMap.get(key);
			// Every literal occurrence of the old name is replaced.
			filterString = filterString.replace(key,newKey);
		}
   }
	
	return filterString;
	
}


		
		public static Map performAttributeReplacement(
				Map<String, Object> jsonRequestObject,String objectType){
			Map<String, String> attrsMap = AzureADConnector.getAttributeMapping(objectType, "OldToNew");
			Set<String> keySet = attrsMap.keySet();
			for (String key : keySet) {
			
				if(jsonRequestObject.containsKey(key)){
					
					jsonRequestObject.put(attrsMap.get(key), jsonRequestObject.get(key));
					jsonRequestObject.remove(key);
				}
			}
			
			return jsonRequestObject;
		
		}

public static Map<String, Object> parseJsonString(String jsonString){
	
	
		Object object = JsonUtil.parseJson(jsonString);
		Map<String, Object> map = null;
		
		if (object != null) {
			// The cast is unchecked, and a null parse result gives a null map.
			map = (Map<String, Object>) object;
		}
		
		return map;
		
	
}
	
}
