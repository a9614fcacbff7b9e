package eldevan.connector.scim2;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorException;
import eldevan.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will prepare modify request for SCIM API on the basis of arguments.
 *
 */
public class SCIM2Patcher {

	private static final ConnectorLogger log = ConnectorLogger.getLogger(SCIM2Patcher.class);

	public static final String TYPE_WORK = "work";
	public static final String TYPE_HOME = "home";

	private static final String PATCH_URI = "urn:ietf:params:scim:api:messages:2.0:PatchOp";
	private static final String SCHEMAS = "schemas";
	private static final String OPERATIONS = "Operations";
	private static final String OP = "op";
	private static final String PATH = "path";

	private static final String TYPE = "type";
	private static final String VALUE = "value";

	private static final String OP_ADD = "add";
	private static final String OP_REMOVE = "remove";
	private static final String OP_REPLACE = "replace";

	private static final String PRIMARY = "primary";

	private SCIM2Connector connector;
    
    public SCIM2Patcher(SCIM2Connector connector) {
        this.connector=connector;
    }
    
    /**  
	 * This method will create patch request for modify flow from the given items.
	 * @param items
	 * @param readOnlyAttributes
	 * @param skipGroupUpdateFlag
	 * @return patch request body, or null if there are no operations
	 */
    public String prepareJsonForPatch(List<Item> items,List<String> readOnlyAttributes, boolean skipGroupUpdateFlag) throws JSONException
    {        	
    	JSONObject object = new JSONObject();
    	
    	JSONArray schemas = new JSONArray();
    	schemas.put(PATCH_URI);
    	object.put(SCHEMAS, schemas);
    	
    	JSONArray operations = new JSONArray();
    	
    	//Will contain Multivalued attribute with operation exp emails#add is key
    	//and JSONArray with value as value, associated with it.
    	Map<String,JSONArray> mapAttributeByOpToMultiValuedObject=new HashMap<>();
    
    	List<String> iiqMultiAttributes=this.connector.getIIQMultiValuedAttributes();    	
    	boolean isEntitlement=false;
    	 
    	String scimOp;
    	
    	//Map to contain processed values as in case of IIQ complex objects are expanded in individual
    	//Account attribute.
    	Map<String,Object> mappedAttrsToValue = new HashMap<>();
    	
		//NOTE : IIQ expands nested JSON in property file into individual items each
		//representing one leaf node of JSON.    	
        for(Item item:items) {
        	
        	 // Reset for each item, so the entitlement decision never carries over from the
        	 // previous item.
        	 isEntitlement=false;
			 String itemName=item.getName();
        	 String[] itemNameTokens=itemName.split("\\.");
        	 
        	 Item.Operation iiqOp=item.getOperation();        	
        	 scimOp=getScimPatchOperation(iiqOp);
        	     
        	 //Check if Attribute is Entitlement
		     if(iiqMultiAttributes.contains(itemName)) {
				isEntitlement=true;
			 //Groups are not an entitlement here; they are sent as an operation on members and end the processing of this item.
		     }else if (itemName.equals("groups")) {
				JSONArray value = new JSONArray();
				JSONObject membersOperation = new JSONObject();
				membersOperation.put(OP, scimOp);

				membersOperation.put(PATH, "members");
				operations.put(membersOperation);
				JSONObject valueEntry = new JSONObject();
				valueEntry.put("value", item.getValue());
				value.put(valueEntry);
				membersOperation.put(VALUE, value);
				continue;
			 }
		     
        	 if(!isEntitlement)
        	 {        		 
        		prepareSimpleOrComplexAttribute(scimOp, itemNameTokens, item,mappedAttrsToValue, readOnlyAttributes);
        		continue;
        	 }
        	 
        	 //Logic to handle entitlements
        	 prepareEntitlements(scimOp,itemNameTokens,item,mapAttributeByOpToMultiValuedObject,operations,readOnlyAttributes,skipGroupUpdateFlag);
        	
        }
        
        //Add the processed simple and complex attributes to the Operations array
        for(Object customObj : mappedAttrsToValue.values())
        {
        	// HashMap values come in no fixed order. These operations always follow the
        	// entitlement operations already added.
        	operations.put(customObj);
        }
              
        String jsonString=null;

        // When every item was read-only or skipped, no operation exists and null is returned
        // instead of a body.
        if(operations.length() > 0)
		{
			object.put(OPERATIONS, operations);
			jsonString=object.toString();
		}
    	return jsonString;
    	
    }

    /**
	 * This method will prepare entitlement operation like add, remove
	 * @param scimOp
	 * @param itemNameTokens
	 * @param item
	 * @param mapAttributeByOpToMultiValuedObject
	 * @param operations
	 * @param readOnlyAttributes
	 * @param skipGroupUpdateFlag
	 * @throws JSONException
	 */
	private void prepareEntitlements(String scimOp, String[] itemNameTokens, Item item,
			Map<String,JSONArray> mapAttributeByOpToMultiValuedObject,JSONArray operations,
			List<String> readOnlyAttributes,boolean skipGroupUpdateFlag) throws JSONException {
                        
      //Only the first token of the item name is used as the attribute name.
      String attrName=itemNameTokens[0]; 
      
      //Readonly attributes are only logged unless group updates are skipped
      if(!skipGroupUpdateFlag &&
    		  readOnlyAttributes.contains(attrName))
   	         {
   	        	 log.debug(()-> {
   	        		 StringBuilder sb = new StringBuilder();
   	        		 sb.append("Attribute is readonly -");
   	        		 sb.append(attrName);
   	        		 return sb.toString();
   	        	 });
   		     }
         else if(scimOp.equals(OP_ADD) ||
        		 scimOp.equals(OP_REPLACE)
        		 )
         {
        	      JSONObject operationJson=new JSONObject();
  			      operationJson.put(OP, scimOp);
  			      operationJson.put(PATH, attrName);
  			      
    	          JSONArray value=null;
    	          
    	          // The key separates add from replace on the same attribute. For example, two Add
    	          // items on "roles" with "A" and "B" share the key "roles#add" and give one
    	          // operation whose value is [{"value":"A"},{"value":"B"}].
    	          String key=itemNameTokens[0]+"#"+scimOp;
    	          
    	          //One operation per attribute and operation; later values are appended to its value array
    	          if(mapAttributeByOpToMultiValuedObject.get(key)==null)
    	          {
    	        	  value=new JSONArray();
					  // The array goes into the operation before any value is added. Later items
					  // with the same key append to this same array through the map, so they land
					  // in the operation already placed in the operations array.
					  operationJson.put(VALUE, value);
					  operations.put(operationJson);
      			  
					  mapAttributeByOpToMultiValuedObject.put(key,value);  
				  }
				  else {
					  value=mapAttributeByOpToMultiValuedObject.get(key);
				  }
				  
				  Object itemValueObject=item.getValue();
				  
				  // A value that is neither a String nor a List adds nothing. This includes null,
				  // so a first item like that leaves an operation with an empty value array.
				  if(itemValueObject!=null &&
					 itemValueObject instanceof String ) {
                     String itemValue=(String) itemValueObject;
					 addEntitlementValue(value, itemValue);
				  }else if (itemValueObject instanceof List){
					 //Handles case when more than one group or role needs to be added in single request.
					 for(String gpName : (List<String>) itemValueObject)
					 {
					 	addEntitlementValue(value, gpName);
					 } 
				  }
    	           
    	 }else {
	            //NOTE : If "remove" operation is to be performed on multiple values then a separate
	            //operation with a filtered path is created for each of them.
				Object itemValueObject=item.getValue();
				// Each list element gets its own remove operation, because each removal needs its
				// own filtered path.
				if(itemValueObject instanceof List){
					List<Object> itemValueObjectList = (List<Object>) itemValueObject;
					for(Object value: itemValueObjectList )
					{
						removeQueryForEntitlement(scimOp, attrName, value,operations);
					}
				}
				else {
					removeQueryForEntitlement(scimOp, attrName, itemValueObject,operations);
				}
				
	         }
	}
    
    private void removeQueryForEntitlement(String scimOp, String attrName, Object itemValueObject,JSONArray operations) throws JSONException
    {
    	 JSONObject operationJson;
    	 operationJson=new JSONObject();
		 operationJson.put(OP, scimOp);
		 
		 String pathForMutliValuedObjecByType=null;
		 // For example, attribute "roles" and value "A" give the path roles[value eq "A"]. The
		 // value is concatenated as is.
		 pathForMutliValuedObjecByType=attrName+"[value eq \""+itemValueObject+"\"]";
		 operationJson.put(PATH, pathForMutliValuedObjecByType);
		 operations.put(operationJson);
	}
    
	private void addEntitlementValue(JSONArray value, String itemValue) throws JSONException
	{
		JSONObject valueEntry=new JSONObject();
		valueEntry.put(VALUE, itemValue);
		value.put(valueEntry);
	}

	/**
	 * This method will prepare Add, replace or remove operation for attributes having no subattributes or attributes having subattributes
	 * @param scimOp
	 * @param itemNameTokens
	 * @param item
	 * @param processedOpValues
	 * @param readOnlyAttributes
	 */
	private void prepareSimpleOrComplexAttribute(String scimOp, String[] itemNameTokens, Item item,
			Map<String,Object> processedOpValues,List<String> readOnlyAttributes) {
     
     Map<String,Object> operation = null;
     String attrName=itemNameTokens[0];
  
	 if(readOnlyAttributes.contains(attrName))
	 {
		 log.debug(()-> {
   		 StringBuilder sb = new StringBuilder();
   		 sb.append("Attribute is readonly -");
   		 sb.append(attrName);
   		 return sb.toString();
   	 });

	 }
	 else {   
         operation = new HashMap<String, Object>();
     	 
         //In case of remove operation the path has to be passed
         if(scimOp.equals(OP_REMOVE)) {
		    
		    // The path is the full dotted item name, not just the first token.
		    operation.put(PATH, item.getName());
		 }
	
		 operation.put(OP, scimOp);
		 
		 Object itemValue=item.getValue();	
		 // Only the branch for three or more tokens stores under the first token, so only that
		 // branch finds an existing entry here.
		 Object existingValue = processedOpValues.get(itemNameTokens[0]);

         
         //Simple attribute or attribute with one sub attribute
         if(itemNameTokens.length <= 2) {
         	
        //Handles case where IIQ sends attribute value as empty or null. While selecting attribute to update on a non existing attribute.     
        if (itemValue != null && !Util.isNullOrEmpty(itemValue.toString())) {
        	// For example, tokens ["name","givenName"] with "X" give {"name":{"givenName":"X"}}.
        	Map<String, Object> mappedValue = getChildValueMap(itemNameTokens, itemValue);
        	operation.put(VALUE, mappedValue);
        } else {
            //If item value is null or empty, then remove the existing property.	
        	operation.put(OP, OP_REMOVE);
            operation.put(PATH,item.getName());
         }
		
	     // This entry is keyed by the full item name, so items with one or two tokens are never
	     // merged with each other.
	     processedOpValues.put(item.getName(),operation);
         }else {

			Map<String, Object> type;
			Object typeValue = null;
			try {
				// The second token may be a JSON object whose "value" gives the type. Any token
				// that fails to parse is used as the type itself.
				type = (Map<String, Object>) JsonUtil.parseJson(itemNameTokens[1], HashMap.class);
				typeValue = type.get(VALUE);
			} catch (Exception e) {
				typeValue = itemNameTokens[1];
			}

			Map<String, Object> map = new HashMap<>();
			map.put(TYPE, typeValue);
			map.put(VALUE, itemValue);
			// With four or more tokens, the third token sets primary, compared without regard to
			// case. For example, "emails.work.primary.value" gives type "work" and primary true.
			// The value is always stored under "value", whatever the last token is.
			if (itemNameTokens.length > 3)
				map.put(PRIMARY, itemNameTokens[2].equalsIgnoreCase(PRIMARY));

        	List<Map<String,Object>> list = new ArrayList<>();
        	list.add(map);
    
        	//New attribute
        	if(existingValue == null) {	
				existingValue = new HashMap<String, List<Map<String, Object>>>();
				((Map<String, List<Map<String, Object>>>) existingValue).put(itemNameTokens[0], list);
				operation.put(VALUE, existingValue);

				processedOpValues.put(itemNameTokens[0], operation);
			} 
			//Attribute exists need to consider only attribute values ,will not set operation
			else {
				// Later items only append to the list. Their own operation is dropped, so the
				// first item's op and path apply to all of them.
				list = ((Map<String, List<Map<String, Object>>>) ((Map<String, Object>) existingValue).get(VALUE)).get(itemNameTokens[0]);
				list.add(map);

			}
		}

	}

    }
    
    /**
 	 * Creates subkeys with provided values to convert SCIM attribute in to key value pair format
 	 * It will create nested maps from first key to last key holding the provided value 
 	 */
	private Map<String,Object> getChildValueMap(String[] subKeys,Object value)
	{
		
		Map<String,Object> returnMap=null;
		
		// Null or empty keys give null instead of a map.
		if(subKeys == null ||
		   subKeys.length == 0)
		{
			return returnMap;
		}
		
		returnMap=new HashMap<>(1);
		
		if(subKeys.length == 1) {
			
			returnMap.put(subKeys[0], value);
					
		}else {
			
			// Each step nests one level. For example, ["a","b","c"] with v gives
			// {"a":{"b":{"c":v}}}.
			returnMap.put(subKeys[0],getChildValueMap(Arrays.copyOfRange(subKeys, 1, subKeys.length), value));
			
		}
		
		return returnMap;
	
	}
    
    private void throwException(String itemName) {
        log.error(()->{
            
            StringBuilder builder=new StringBuilder();
            builder.append("Can not update account. Value is expected in String format for attribute : ");
            builder.append(itemName);
            
            return builder.toString();
        });
        
        StringBuilder builder=new StringBuilder();
        builder.append("Can not update account. Value is expected in String format for attribute : ");
        builder.append(itemName);
        throw new ConnectorException(builder.toString());
    }
    
    /**
     * Method will return Scim specific operation for respective IIQ Operation.
     * @param iiqOp
     * @return
     */
    private String getScimPatchOperation(Item.Operation iiqOp) {
    
    	String scimOperation=null;
    	// A missing operation is treated as add. Any operation other than Add, Remove or Set
    	// leaves the result null.
    	if(iiqOp == null || iiqOp.equals(Item.Operation.Add))
	    {
    		scimOperation=OP_ADD;
	    }else if(iiqOp.equals(Item.Operation.Remove))
	    {
    		scimOperation=OP_REMOVE;
	    }else if(iiqOp.equals(Item.Operation.Set))
	    {
    		scimOperation = OP_REPLACE;
	    }
    	
    		
    	return scimOperation;
    }
    
    /**
     * This method will create value Json from nested token.
     * @param valueArray
     * @param itemNameTokens
     * @param value
     * @throws JSONException 
     */
    private void setInnerValue(JSONArray valueArray,String[] itemNameTokens,Object value) throws JSONException {
    	
        JSONObject valueObject=null;
        
        if(valueArray.length() == 1) {
         valueObject=valueArray.getJSONObject(0);
        }
        else {
         valueObject=new JSONObject();	
         valueArray.put(valueObject);
        }
                    	 
        valueObject.put(TYPE, itemNameTokens[1]);
	        
        //Tokens carry a primary marker before the sub attribute name
 		if(itemNameTokens.length > 3){
 			String primaryAttribute=itemNameTokens[2];
 			if(primaryAttribute.equals(PRIMARY))
 			{
 				valueObject.put(PRIMARY,true);
 			}
 			else {
 				valueObject.put(PRIMARY,false);
	    	}
	        valueObject.put(itemNameTokens[3], value);
 		}else {
 			valueObject.put(itemNameTokens[2], value);
 		}
 
    }
}
