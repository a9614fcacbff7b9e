package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Result;
import eldevan.connector.gcp.service.IamPolicyService;

/**
 * Connector that provisions roles and groups through the Directory API under
 * googleapis.com/admin/directory/v1.
 */
public class GoogleAppsDirect extends AbstractConnector 
{
	
	/** attribute for customer ID customer info section*/
	private String _customerID; 
	/** attribute to use detailed group to make call*/
	private String _groupDetails; 
	/** HttpURLConnection to read and write response*/
	private HttpURLConnection _urlConnection;
	/** object to store response*/
	private Map _jsonObject;
	/** specifies the separator use to separate the schema,attributes names from value.*/
	private String _separator;
	
	private static ConnectorLogger _logger = new ConnectorLogger(GoogleAppsDirect.class);
	
	public StringBuffer createCustomSchemaParam(StringBuffer param, Map customSchemaObjectMap)
	{
		Map<String, Object> customMap = new HashMap<String, Object>();
		Set keys = customSchemaObjectMap.keySet();
		Iterator keysIter = keys.iterator();
		Map<String, Object> customSchemaMap = new HashMap<String, Object>();
		Set<String> sameSchema = new HashSet<String>();
		
		while(keysIter.hasNext())
		{
			String key = (String) keysIter.next();
			Object objValue = customSchemaObjectMap.get(key);
			// A null result drops this key, so nothing is written for it and its schema is not
			// listed unless another key adds it.
			Object listMap = addRemoveCustomschema(null, null, key, objValue, 0); 
			// the key holds the schema name and the attribute name, joined by the separator
			String[] splitKey = key.replace(_separator,";").split(";");
			// The key must split into at least three parts, with the schema name second and the
			// attribute name third; anything after the third part is ignored.
			String attr = splitKey[2];
			String schemaName = splitKey[1];
			if(listMap != null)
			{
				Map jsonObject = new HashMap();
				jsonObject.put(attr, listMap);
				sameSchema.add(schemaName);
				// The first attribute of a schema is stored as a map. A second one turns the entry
				// into a list of maps, and later ones are appended to that list.
				if(!customSchemaMap.containsKey(schemaName))
				{
					customSchemaMap.put(schemaName, jsonObject);
				}
				else
				{
					Object obj = customSchemaMap.get(schemaName);
					if(obj instanceof List)
					{
						((List) obj).add(jsonObject);
						customSchemaMap.put(schemaName,obj);
					}
					else if(obj instanceof Map)
					{
						List<Map> list = new ArrayList<Map>();
						list.add((Map)obj);
						list.add(jsonObject);
						customSchemaMap.put(schemaName,list);
					}
				}
			}
		}
		
		// The leading comma means param must already hold an open JSON object with at least one
		// field. The outer closing brace is left to the caller, and the same buffer is returned.
		param.append(",");
		param.append("\"customSchemas\"" + ": ");
		param.append("{");
		Iterator<String> sameSchemaIter = sameSchema.iterator();
		while(sameSchemaIter.hasNext())
		{
			String schemaName = sameSchemaIter.next();
			param.append("\""+schemaName+"\"" + ": ");
			param.append("{");
			String listValue = null;
			if(customSchemaMap.get(schemaName) instanceof List){
				List arrObj = (List)customSchemaMap.get(schemaName);
				for(int i = 0; i<arrObj.size(); i++){
					listValue=JsonUtil.toJson(arrObj.get(i));
					// Stripping the outer braces merges every attribute map of one schema into a
					// single object. For example, {"a":1} and {"b":2} become {"a":1,"b":2} under
					// the schema name.
					param.append(listValue.substring(1, listValue.length()-1));
					param.append(",");
				}
				param.deleteCharAt(param.length()-1);  // remove the last comma
			}else{
				listValue = JsonUtil.toJson(customSchemaMap.get(schemaName));
				param.append(listValue.substring(1, listValue.length()-1));
			}
		
			param.append("}");
			param.append(",");
		}
		param.deleteCharAt(param.length()-1);  // remove the last comma
		param.append("}");
		return param;
	
	}
	
	private Result createRole(List<Item> provisioningPlan) throws IOException{
		Result result = new Result(Result.Status.Committed);
		Iterator<Item> iterator = provisioningPlan.iterator();
		Item item;
		Map<String,Object> jsonObject = new HashMap<String,Object>();
		List privilegsList = new ArrayList();
	    
		while(iterator.hasNext()) {
			item = (Item) iterator.next();
			String attribute = item.getName();
			if(attribute.equalsIgnoreCase("roleName"))
			{
				String roleName= (String)item.getValue();
				jsonObject.put("roleName", roleName);
			}
			if(attribute.equalsIgnoreCase("rolePrivileges"))
			{
		
				Object obj=item.getValue();
				if(obj instanceof String)
				{				
					String privilage = (String)item.getValue();
					
					Object Object1 = JsonUtil.parseJson(privilage);
					if(Object1 instanceof Map)
					{	
						Map privilegeAndServiceIdMap=(Map)Object1;
						privilegsList.add(privilegeAndServiceIdMap);
						_logger.debug(
							() -> 
								"createRole : single rolePrivilege "+privilegeAndServiceIdMap
						);
					}
					else
					{
						_logger.error(
							() -> 
								"Invalid Input. rolePrivileges value provided is not a map."
						);
							
						InvalidRequestException empty = new InvalidRequestException();
						Object[] args = {"rolePrivileges"};
						empty.setDetailedError("google_apps_direct_error_message_invalid_format", args);
						empty.setPossibleSuggestion("google_apps_direct_error_suggestion_invalid_format",args);
						throw empty;
							
					}
				}
				else if(obj instanceof List)
				{
					List privilages= (List)obj;
					// Each list element must be a JSON string that parses to a map; any other
					// shape rejects the whole request.
					for(String privilage: (List<String>)privilages)
					{
						Object output = JsonUtil.parseJson(privilage);
						if(output instanceof Map)
						{
							Map privilegeAndServiceIdMap=(Map)output;
							privilegsList.add(privilegeAndServiceIdMap);
						}
						else
						{
							_logger.error(
								() -> 
									"Invalid Input. rolePrivileges value provided is not a map."
							);
							
							InvalidRequestException empty = new InvalidRequestException();
							Object[] args = {"rolePrivileges"};
							empty.setDetailedError("google_apps_direct_error_message_invalid_format", args);
							empty.setPossibleSuggestion("google_apps_direct_error_suggestion_invalid_format",args);
							throw empty;
						}	
					}
				
				}	
				// Privileges from every rolePrivileges item collect in one list, and the same list
				// is stored again each time.
				jsonObject.put("rolePrivileges", privilegsList);
						
				_logger.debug(
					() -> 
						"createRole : Multivalued rolePrivilege "+privilegsList
				);
			}
			if(attribute.equalsIgnoreCase("roleDescription"))
			{
				String roleDescription= (String)item.getValue();
				jsonObject.put("roleDescription", roleDescription);
			}
						
		}
		StringBuffer pathUrlBuffer = new StringBuffer();
		
		pathUrlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
		pathUrlBuffer.append(_customerID);
		pathUrlBuffer.append("/roles?");
		StringBuffer paramBuffer = new StringBuffer();
		
		// Only roleName, rolePrivileges and roleDescription are read from the plan. If none of
		// them is present, no request is sent and a ConnectorException is thrown.
		if(!jsonObject.isEmpty()){
			paramBuffer.append(JsonUtil.toJson(jsonObject));
			_logger.debug(
				() -> 
					"createRole : params - "+paramBuffer
			);
			int returnCode = processUpdateRequest(pathUrlBuffer.toString(), false, "POST", paramBuffer, false);
			// Only HTTP 200 counts as success; any other code, 201 included, throws.
			if(returnCode!=HttpURLConnection.HTTP_OK)
			{
				String successMsg = _urlConnection.getResponseMessage();
				_logger.error(
					() -> 
						"In createRole HTTP not ended OK. Response Code - " 
						+ returnCode
						+ " Error - "
						+ successMsg
				);
					throw new ConnectorException("HTTP not ended OK. Response Code - " 
			                                     + returnCode
			                                     + " Error - "
			                                     + successMsg);
			}
			else
			{
				Map roleMap = new HashMap();
					
				// roleMap is the _jsonObject map itself, so the edits below also change that
				// field.
				roleMap = _jsonObject;
					
				final String id = (String)roleMap.get("roleId");
					 
				_logger.info(
					() -> 
						"Successfully created new Role with ID: "+id
				);
				
				Set <String> jsonObjectToString = new HashSet<>();
				jsonObjectToString.add("rolePrivileges");
				jsonArrayToList(roleMap,jsonObjectToString);
				// The created ID is returned under objectID instead of roleId.
				roleMap.remove("roleId");
				roleMap.put("objectID", id);
				result.setObject(roleMap);
				
				return result;			}
		}
		_logger.error(
			() -> 
				"All required fields not present while creating Role"
		);
		throw new ConnectorException("Please provide all required fields to create Role");
		
	}
	
	private Result createGroup(List<Item> provisioningPlan) throws Exception{
		Result result = new Result(Result.Status.Committed);
		Iterator<Item> iterator = provisioningPlan.iterator();
		// This stays empty if the plan has no email, and is then used as is for the permission
		// member and the group lookup.
		String userEmail = "";
		Map<String,Object> nameObject = new HashMap<String,Object>();
		boolean csAttributeSupport = isGCPSupportEnabled();
		
		boolean isResourcePermissionInPlan = false;
		/**
		 * Iterating over provisioningPlan
		 */
		while(iterator.hasNext()) 
		{
			Item item = (Item) iterator.next();
			
			if(item.getName().equalsIgnoreCase("email"))
			{
				userEmail = (String)item.getValue();
				nameObject.put("email", userEmail);
				
			}
			else if(item.getName().equalsIgnoreCase("description"))
			{
				nameObject.put("description", (String)item.getValue());
				
			}
			else if(item.getName().equalsIgnoreCase("name"))
			{
				
				// An empty or missing name is left out of the request body.
				if(Util.isNotNullOrEmpty((String)item.getValue()))
					nameObject.put("name", (String)item.getValue());
				
			}
			else if("resourcePermissions"
					.equalsIgnoreCase(item.getName())) {
				// Without GCP support this item alone is marked failed, and the group is still
				// created.
				if (csAttributeSupport) {
					isResourcePermissionInPlan = true;
				} else {
					_logger.debug(
						() -> 
							"Failing attribute from provisioning plan for Create group - "
							+ item.getName()
					);
					Result res = new Result(Result.Status.Failed);
					res.fail(String.format("Invalid item to %s", "Create"));
					item.setResult(res);
				}
			}
		}
		StringBuffer pathUrlBuffer = new StringBuffer();
		
		pathUrlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");
		StringBuffer paramBuffer = new StringBuffer();
		
		if(!nameObject.isEmpty()){
			paramBuffer.append(JsonUtil.toJson(nameObject));
			int returnCode = processUpdateRequest(pathUrlBuffer.toString(), false, "POST", paramBuffer, false);
			if(returnCode!=HttpURLConnection.HTTP_OK)
			{
				String successMsg = _urlConnection.getResponseMessage();
				_logger.error(
					() -> 
						"In createGroup HTTP not ended OK. Response Code - " 
						+ returnCode
						+ " Error - "
						+ successMsg
				);
					throw new ConnectorException("HTTP not ended OK. Response Code - " 
			                                     + returnCode
			                                     + " Error - "
			                                     + successMsg);
			}
			else
			{
				Map groupMap = new HashMap();
				
				// Resource permissions are granted only after the group was created with HTTP 200,
				// using "group:" plus the email as the member.
				if (isResourcePermissionInPlan) {
					IamPolicyService iamPolicyService = new IamPolicyService(this);
					iamPolicyService.provisionResourcePermissions(provisioningPlan, 
							"group:" + userEmail);
				}
				groupMap = _jsonObject;
				
				final String id = (String)groupMap.get("id");
				  
				_logger.info(
					() -> 
						"New Group is successfully created with ID: "+id
				);
				
				// With "Y", in any case, the result is the group as read back by getGroup instead
				// of the create response.
				if(_groupDetails.equalsIgnoreCase("Y"))
				{
					
					Map groupDetailsObject=getGroup(userEmail);
					groupDetailsObject.put("objectID", id);
					groupDetailsObject.remove("id");
					result.setObject(groupDetailsObject);
					
				}else
				{
					
					groupMap.remove("id");
					groupMap.put("objectID", id);
					result.setObject(groupMap);
				}
				return result;
			}
		}
		_logger.error(
			() -> 
				"All required fields not present. nameObject is Empty"
		);
		throw new ConnectorException("Please provide all required fields");
		
	}
	
}
