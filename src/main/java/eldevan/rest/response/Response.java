/*
 * Parses a JSON response string and keeps one object from it as a map for subclasses to read. The
 * constructor stores the raw text, parses it, wraps a top-level array under a fixed key, then
 * keeps either the whole map or the entry named by the subclass's getRoot(). Errors and warnings
 * come from lists under fixed keys of that map, and success means no errors.
 */
package eldevan.rest.response;

import connector.common.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Response {
    protected Map<String, Object> result;
    protected String  raw;
    protected String  root;
 
    @SuppressWarnings("unchecked")
    public Response(String response, String root){
        this.root = "";
        raw  = response;
        
        if(root != null && root.trim().length() != 0){
        	this.root = root;
        }
    	
    	// A null, blank or literal "null" body leaves result null, so getErrors() returns an empty
    	// array and wasSuccessful() reports true.
    	if(response == null || response.trim().length() == 0 || response.equals("null")){
    		return;
    	}
    		
        Object             obj  = JsonUtil.parseJson(response);
        Map<String, Object> map = null;
        
        if(obj instanceof List){
        	map = convertJsonarrayToMap((List<Object>) obj);
        } else if(obj instanceof Map){
        	map = (Map<String, Object>) obj;
        }
        
        // With no root, the parsed value itself must be a map or array, otherwise this throws.
        if(getRoot() == null || getRoot().trim().length() == 0){
        	if(map instanceof Map){
        		result = map;
        	} else{
        		throw new IllegalStateException("Not a JSON Object: "+ this);
        	}
        } else{
        	// With a root, result becomes the value under that key of the parsed map.
        	result = (Map<String, Object>) map.get(getRoot());
        }
    }
    
    // Wraps a top-level JSON array in a map under the key "jsonObject"
	private Map<String, Object> convertJsonarrayToMap(List<Object> jsonArray){
		Map<String, Object> jsonObject = new HashMap<String, Object>();
		
		jsonObject.put("jsonObject", jsonArray);
		
		return jsonObject;
		
	}
    
    public boolean wasSuccessful(){
        return getErrors().length == 0 ? true : false;
    }
    
    public String[] getErrors(){
        return parseArray("Errors");
    }
    
    public String[] getWarnings(){
        return parseArray("Warnings");
    }
    
    @SuppressWarnings("unchecked")
    private String[] parseArray(String key){
        List<String> elements = new ArrayList<String>();
        
            if(result != null && result.get(key) != null){
                // Each element is stored as its toString() text.
                for(Object element : (List<Object>) result.get(key)){
                    elements.add(element.toString());
                }
            }
        
        return elements.toArray(new String[elements.size()]);
    }
    
    protected abstract String getRoot();
}
