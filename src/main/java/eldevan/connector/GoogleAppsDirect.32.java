package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import org.xml.sax.SAXException;

/**
 * This connector is written to manage Google Apps.
 */
public class GoogleAppsDirect extends AbstractConnector {

    private String _domainName; //To store domain Name
    private HttpURLConnection _urlConnection; //To place http connection object
    private BufferedReader _bufferedReader; //To read data through urlConnection
    private Object _object; //To store json object
    private Map _jsonObject; //To store json object
    private String _separator; //To store separator string
    
    private static ConnectorLogger _logger = ConnectorLogger.getLogger(GoogleAppsDirect.class);
    
    private Map<String, Map<String, Object>> _objects; //stores roles with rolePrivileges  
    private boolean isCreateAccountOperation;          //set to true in create account operation
    
    /**
     * Reads the response of the given connection.
     * If the response is not email settings, the method reads the data
     * and returns it as a map.
     * 
     * @return the parsed response, or null for email settings
     * @throws java.io.IOException
     */
    
    private Map setObjectValueMultithreaded(boolean emailValued,HttpURLConnection urlConnection) throws IOException
    {
        Map jsonObject=null;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
        // For email settings the body is not read here and null is returned.
        if(!emailValued) { 
        _logger.debug(() -> { return "process JSON"; } ); 
        StringBuffer paramBuffer = new StringBuffer();
        String inputLine = "";
        // Reading stops at end of stream or at the first empty line, and lines are joined without
        // separators, so the JSON must come before any blank line.
        while (Util.isNotNullOrEmpty(inputLine = bufferedReader.readLine())) {
            paramBuffer.append(inputLine);
        }
            bufferedReader.close();            
            jsonObject = JsonUtil.toMap(paramBuffer.toString());
            // Both a null and an empty parse result count as no response, unlike setObjectValue,
            // which only rejects null.
            if (Util.isEmpty(jsonObject)) {
                _logger.error(() -> { return "No response received. _object is null in setObjectValueMultithreaded"; } );
                throw new ConnectorException("No response received");
            }
        
       
        }
        
        return jsonObject;
    }
    
    
    /**
     * Reads the response of the current connection.
     * If the response is not email settings, the method reads the data
     * and stores it in the _object and _jsonObject attributes.
     * 
     * @throws java.io.IOException
     */
    private void setObjectValue(boolean emailValued) throws IOException{
      
        _bufferedReader = new BufferedReader(new InputStreamReader(_urlConnection.getInputStream(), "UTF-8"));
        if(!emailValued){
        _logger.debug(() -> { return "process JSON"; } ); 
        StringBuffer paramBuffer = new StringBuffer();
        String inputLine = "";
        // Same rule as the multithreaded reader: input ends at the first empty line.
        while (Util.isNotNullOrEmpty(inputLine = _bufferedReader.readLine())) {
            paramBuffer.append(inputLine);
        }
            _bufferedReader.close();
            _object = null;
            _object = JsonUtil.toMap(paramBuffer.toString());
            // _jsonObject is only updated when parsing succeeded; on a null result the previous
            // _jsonObject stays in place and an exception is thrown.
            if (_object != null) {
                _jsonObject = JsonUtil.toMap(paramBuffer.toString());
            } else {
                _logger.error(() -> { return "No response received. _object is null in setObjectValue"; } );
                throw new ConnectorException("No response received");
            }
        }
      
    }
       
    
    
    /** Method For PrepareObject Map
     * 
     * @param jsonObject
     * @param fetchAdditionalObjectDetail
     * @return map
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException 
     */
    private Map prepareObjectMap(Map jsonObject, boolean fetchAdditionalObjectDetail) throws IOException, ParserConfigurationException, SAXException {
        // Works on a shallow HashMap copy so top-level keys removed or renamed below do not change
        // the caller's map; nested maps are still shared.
        Map map = new HashMap<>(jsonObject);
        Map nameObject = (Map) map.get("name");
        String primaryEmail = "";
        String userId = "";
        if (nameObject != null) {
            map.remove("name");
            Map name = new HashMap();

            Object familyName = nameObject.get("familyName");
            Object givenName = nameObject.get("givenName");
            Object fullName = nameObject.get("fullName");
            // These become null when the key is absent, but stay empty strings when the record has
            // no name object.
            primaryEmail = map.get("primaryEmail") == null ? null : map.get("primaryEmail").toString();
            userId = map.get("id") == null ? null : map.get("id").toString();
            if (familyName != null) {
                name.put("familyName", familyName);
                map.put("familyName", familyName);
            }
            if (givenName != null) {
                name.put("givenName", givenName);
                map.put("givenName", givenName);
            }
            if (name != null) {
                  map.put("name", JsonUtil.toJson(name));
            }
            if (fullName != null) {
                map.put("fullName", fullName);
            }
        } else {
            _logger.debug(() -> { return "nameObject is null in prepareObjectMap"; } );
        }
     
        String userDetailsToLog = "prepareObjectMap for user - Id: " + userId + ", Email: " + primaryEmail;
        _logger.debug(() -> { return userDetailsToLog; } );
        
        //disabled
        boolean disabled = (boolean) map.get("suspended");
        map.put("*disabled*", disabled);

        //delegates
        List<String> accountSchemaAttributeNames = this.getSchema().getAttributeNames();       

        // Delegates are not looked up while an account is being created.
        if (accountSchemaAttributeNames.contains("delegatedAdmins") && !isCreateAccountOperation) {
			List<String> delegates = getUserDelegates(primaryEmail); 
			if (!Util.isEmpty(delegates)) {
                map.put("delegatedAdmins", delegates);
            }
        }

        //remove aliases if needed
        if (accountSchemaAttributeNames.contains("aliases")) {
            boolean skipAlias=config.getBoolean("isSkipAlias");
            if (skipAlias) {
                map.remove("aliases");
            }
        }

        //groups
        if (accountSchemaAttributeNames.contains("Groups") && fetchAdditionalObjectDetail) {
            List<String> groups = getGroupsAssignedToUser(userId);
            if (!Util.isEmpty(groups)) {
                map.put("Groups", groups);
            }
        }

        //roles
        if (accountSchemaAttributeNames.contains("Roles") && fetchAdditionalObjectDetail) {
            
             _logger.debug(() -> { return "PrepareObjectMap : found attribute - Roles in account schema"; } );
            
             List<String> roles = getUserRoles(userId);
            if (!Util.isEmpty(roles)) {
                map.put("Roles", roles);
            }
        }

        //custom Schema
        if (map.get("customSchemas") != null) {
           Map customSchemaObj = (Map)map.get("customSchemas");
            Map resultCustomSchemas = new HashMap<>();
            List<String> schemaAttributeNames = this.getSchema().getAttributeNames();
            List<String> customSchemaAttributes = new ArrayList<>();
            for (int j = 0; j < schemaAttributeNames.size(); j++) {
                //if attribute is sent by customSchema as it's key
                if (schemaAttributeNames.get(j).startsWith("customSchemas" + _separator)) {
                    customSchemaAttributes.add(schemaAttributeNames.get(j));
                }
            }
            if (!Util.isEmpty(customSchemaAttributes)) {
                resultCustomSchemas = this.getJsonObjectAttributes(customSchemaObj, customSchemaAttributes);
            }
            // The nested customSchemas value is replaced by flat keys; attributes with no value
            // found get no key.
            map.remove("customSchemas");
            map.putAll(resultCustomSchemas);
        }
        
		if (map.get("orgUnitPath") != null) {
			String orgUnitPath = (String) map.get("orgUnitPath");
			map.remove("orgUnitPath");
			if (Util.isNotNullOrEmpty(orgUnitPath)) {
				// The root path "/" becomes the domain name alone; other paths are prefixed, e.g.
				// "example.com" and "/Sales" give "example.com/Sales". With no domain name the
				// path is kept unchanged.
				if (orgUnitPath.equalsIgnoreCase("/") && Util.isNotNullOrEmpty(_domainName)) {
					map.put("orgUnitPath", _domainName);
				} else {
					if (Util.isNotNullOrEmpty(_domainName)) {
						orgUnitPath = _domainName + orgUnitPath;
					}
					map.put("orgUnitPath", orgUnitPath);
				}

			}
		} else {
		_logger.debug(() -> { return "map.get(ATTR_ORGANIZATION_UNIT_PATH) is Null in prepareObjectMap"; } );			
		}
        
        
        jsonArrayToList(map, null);
        // The id is moved to objectID before filterAttributes runs.
        String id = (String) map.get("id");
		map.remove("id");
		map.put("objectID", id);
		map.put("objectType", "user");  
        filterAttributes(map);
        
         _logger.debug(() -> { return "PrepareObjectMap. Resource Object - "+ map; } );
         
        return map;
    }

    /*
    * This will return the attribute data if user has multiple values for an attribute.
    * @param jsonCustomSchemaObj containing list of attribute values.
    * @param customSchemaAttributes containing the list names of attribute.
    * @return Map containing all the attribute names and its values.
     */
    private Map<String, Object> getJsonObjectAttributes(Map jsonCustomSchemaObj, List<String> customSchemaAttributes) throws IOException, ParserConfigurationException {
        _logger.debug(() -> { return "getJsonObjectAttributes: JSONObject: " + jsonCustomSchemaObj + " and custom schema attributes: " + customSchemaAttributes + " with separator: " + _separator; } );
        Map attmap = new HashMap();
        if (jsonCustomSchemaObj != null && customSchemaAttributes.size() > 0) {
            for (int i = 0; i < customSchemaAttributes.size(); i++) {
                Map customSchemaObj = jsonCustomSchemaObj;
                Object valueString = null;
                String attribute = customSchemaAttributes.get(i);
                // The backslash makes a single-character separator such as "." or "|" match
                // literally instead of as a regex operator.
                String[] str = attribute.split("\\" + _separator);
                // Starts at 1 to skip the customSchemas prefix. A Map value descends one level, a
                // List collects each element's "value" field, and a plain value ends the walk. A
                // missing key leaves the walk at the same level for the next part.
                for (int j = 1; j < str.length; j++) {
                    String attrname = str[j];
                    if (customSchemaObj instanceof Map && customSchemaObj.containsKey(attrname) && customSchemaObj.get(attrname) != null) {
                        if (customSchemaObj.get(attrname) instanceof Map) {
                            customSchemaObj = (Map) customSchemaObj.get(attrname);
                        } else if (customSchemaObj.get(attrname) instanceof List) {
                            List multivalued = new ArrayList();
                            List customSchemaArr = (List) customSchemaObj.get(attrname);
                            for (int k = 0; k < customSchemaArr.size(); k++) {
                                // Each list element must be a map whose "value" is a string.
                                Map param = (Map) customSchemaArr.get(k);
                                multivalued.add((String) param.get("value"));
                            }
                            if (!Util.isEmpty(multivalued)) {
                                valueString = multivalued;
                            }
                        } else {
                            valueString = customSchemaObj.get(attrname);
                            break;
                        }
                    }
                }
                if (valueString != null) {
                    attmap.put(attribute, valueString);
                }
            }
        }
        return attmap;
    }
    
    private void aggregateRoles(List<Map<String, Object>> rolesList) {

        for (Map<String, Object> role : rolesList) {

            // rolePrivileges is excluded so that it keeps its original structure.
            Set<String> excludeAttrsLowerCase1 = new HashSet<>();
            excludeAttrsLowerCase1.add("rolePrivileges");
            this.jsonArrayToList(role, excludeAttrsLowerCase1);
            String roleId = (String) role.get("roleId");
            role.remove("roleId");
            role.put("objectID", roleId);
            // Roles are keyed by roleId, so a repeated id replaces the earlier entry.
            _objects.put((String) role.get("objectID"), role);
        }
        _logger.debug(() -> { return "aggregatedRoles : " + _objects; } );
    }
    
}
