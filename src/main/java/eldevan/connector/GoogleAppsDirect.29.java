package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;
import eldevan.connector.gcp.service.IamPolicyService;
import org.xml.sax.SAXException;

/**
 * Google Apps connector working against the Admin Directory API.
 */
public class GoogleAppsDirect extends AbstractConnector {

	private String _domainName;
	
	private HttpURLConnection _urlConnection;
	
	// holds response/parsed response data
	private Map _jsonObject;
	
	private static ConnectorLogger _logger;
    
	private Result updateAccount(String nativeIdentifier, List <Item> items) throws ConnectorException 
	{
    	Item.Operation op = null;
    	boolean update = false;
    	List <Item> updateItems = new ArrayList<Item>();
		Result result = new Result(Result.Status.Committed);
		boolean gcpEnabled = isGCPSupportEnabled();
		boolean isResourcePermissionInPlan = false;
		try
		{
			String name = "";
			Object value = null;
			// segregate add/ remove groups/roles and create a new item that hold other attributes
			for(Item item:items)
			{					
				name = item.getName();
				value = item.getValue();
				op = item.getOperation();
				
				// add/remove groups/roles mapped to the user
					if(name.equalsIgnoreCase("Groups"))
					{
						switch (op) 
						{
							case Add:
								result = addRemoveGroupsToUser(value, nativeIdentifier, "POST");
								break;
								
							case Remove:
								result = addRemoveGroupsToUser(value, nativeIdentifier, "DELETE");
								break;
								
							case Set:
								break;
						}
						continue;
					} 
					else if (name.equalsIgnoreCase("Roles")) 
					{
						switch (op) 
						{
							case Add:
								result = roleAssignmentProvisionOperations(value, nativeIdentifier, "POST", "ADD", result);
								break;
								
							case Remove:
								result = roleAssignmentProvisionOperations(value, nativeIdentifier, "DELETE", "REMOVE", result);
								break;
								
							case Set:
								break;
						}
						continue;
					} 
					else if ("resourcePermissions".equalsIgnoreCase(name)) 
					{
						if (gcpEnabled) {
							isResourcePermissionInPlan = true;
							continue;
						}
						_logger.debug(() -> "Failing attribute from provisioning plan for Update user - "+ item.getName());
		                Result res = new Result(Result.Status.Failed);
		                res.fail(String.format("Invalid item to %s", "Update"));
		                item.setResult(res);
		                continue;
					} 
					else 
					{
						Item tempItem = new Item();
						tempItem.setName(name);
						tempItem.setValue(value);
						tempItem.setOperation(op);
						updateItems.add(tempItem);
						update = true;
					}
			}
		}
		catch (IOException e)	
		{
			_logger.error(() -> "IO Exception occurred  in updateAccount for nativeIdentifier - " + nativeIdentifier, e);
			throw new ConnectorException(e);
		}
		
		String email="";
		Map object = null;
		//geting primary email of the user
		if (update || isResourcePermissionInPlan) {
			StringBuffer urlBuffer = new StringBuffer();
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
			urlBuffer.append(nativeIdentifier);
			// appends parameter projection = full
			urlBuffer.append("?projection=full");
			try 
			{
				// sending read request for getting user account details
				processReadRequest(urlBuffer.toString(), false);
			}
			catch (IOException e)
			{
				_logger.error(() -> "IO Exception occurred in updateAccount for nativeIdentifier - " + nativeIdentifier, e);
				throw new ConnectorException(e);
			}
			object = _jsonObject;
			email=(String) object.get("primaryEmail");
		}
		
		if (update) 
		{		
			//variable for saving Values
			String orgName = "";
			String ipWhiteListed = "";
			String includeGlobalAddrList = "";
			String hashFunc = "";
			String givenName = "";
			String familyName = "";
			String fullName = "";
			String primaryEmail = "";
	
			boolean nameFlag = true;
			boolean addrBool = false;
			boolean emailsBool = false;
			boolean extIdsBool = false;
			boolean imsBool = false;
			boolean relationsBool = false;
			boolean organizationsBool = false;
			boolean phonesBool = false;
	
			ArrayList <String> delegates = new ArrayList<String>();
			List <String> aliases = new ArrayList<String>();		
			List <String> addresses = new ArrayList<String>();	
			List <String> emails = new ArrayList<String>();
			List <String> extIds = new ArrayList<String>();
			List <String> ims = new ArrayList<String>();
			List <String> organziations = new ArrayList<String>();
			List <String> phones = new ArrayList<String>();
			List <String> relations = new ArrayList<String>();
			
			List <String> schemaAttrList = new ArrayList<String>();
			Map customSchemaMap = new HashMap<String, Object>();
			Map <String,Item.Operation> customSchemaOpMap = new HashMap<String,Item.Operation>();
			Map customSchemaObject = new HashMap<String, Item.Operation>(); 
			
			Item.Operation delOp = null;
			Item.Operation aliasOp = null;
			
			for (Item item : updateItems) 
			{
				Object val = item.getValue();
				
				try 
				{
					// gathering all values for delegates and updating at one time only
					if (item.getName().equalsIgnoreCase("delegatedAdmins")) 
					{
						if (val instanceof String) 
						{
							String tmp = (String) val;
							if (Util.isNotNullOrEmpty(tmp)) 
							{
								delegates.add(tmp);
							}
						} 
						else 
						{
							List <String> tmpList = (List<String>) val ;
							if (!Util.isEmpty(tmpList)) 
							{
								delegates = (ArrayList<String>) tmpList;
							}
						}
						delOp = item.getOperation();
					} 
					
					// gathering all values for aliases and updating at one time only
					else if (item.getName().equalsIgnoreCase("aliases")) 
					{
						if (val instanceof String) 
						{
							String tmp = (String) val;
							if (Util.isNotNullOrEmpty(tmp)) 
							{
								aliases.add(tmp);
							}
						}
						else 
						{
							// casting object to String list
							List <String> tmpList = (List<String>) val ;
							if (!Util.isEmpty(tmpList)) 
							{
								aliases = tmpList;
							}
						}
						aliasOp = item.getOperation();
					}
					
					// gathering all values for custom schemas and updating 
					else if (item.getName().startsWith("customSchemas")) 
					{	
						if(val !=null)
						{
							customSchemaMap.put(item.getName(), val);
							customSchemaOpMap.put(item.getName(),item.getOperation());
							customSchemaObject = (Map) object.get("customSchemas");
						}
					}					
					
					// setting value for fullName
					else if (item.getName().equalsIgnoreCase("name")) 
					{
						fullName = (String) item.getValue();					
					} 
					
					// setting value for given Name
					else if (item.getName().equalsIgnoreCase("givenName")) 
					{
						givenName = (String) item.getValue();
						nameFlag = false;
					} 
					
					//setting value for family Name
					else if (item.getName().equalsIgnoreCase("familyName")) 
					{
						familyName = (String) item.getValue();
						nameFlag = false;
					} 
					
					// setting value for hashFunction
					else if (item.getName().equalsIgnoreCase("hashFunction")) 
					{
						hashFunc = (String) item.getValue();
					} 
					
					// setting value for include global address list
					else if (item.getName().equalsIgnoreCase("includeInGlobalAddressList")) 
					{
						includeGlobalAddrList = (String) item.getValue();
					} 
					
					// setting value for IPWhitelisted
					else if (item.getName().equalsIgnoreCase("ipWhitelisted")) 
					{
						ipWhiteListed = (String) item.getValue();
					} 
					
					// setting value for organization path
					else if (item.getName().equalsIgnoreCase("orgUnitPath") || item.getName().equalsIgnoreCase("organizationUnit")) 
					{
						orgName = (String) item.getValue();	
					}
					
					// setting value for primary email
					else if (item.getName().equalsIgnoreCase("primaryEmail")) 
					{
						primaryEmail = (String) item.getValue();
					}
					
					// setting value for addresses attribute
					else if (item.getName().equalsIgnoreCase("addresses")) 					
					{
						addrBool=updateAttribute(object, "addresses", addresses, item);						
					}
					
					// setting value for emails attribute
					else if (item.getName().equalsIgnoreCase("emails")) 
					{
						emailsBool=updateAttribute(object, "emails", emails, item);						
					}
					
					// setting value for external ids attribute
					else if (item.getName().equalsIgnoreCase("externalIds")) 
					{
						extIdsBool=updateAttribute(object, "externalIds", extIds, item);			
					}
					
					// setting value for ims attribute
					else if (item.getName().equalsIgnoreCase("ims")) 
					{
						imsBool=updateAttribute(object, "ims", ims, item);			
					}
					
					// setting value for organizations attribute
					else if (item.getName().equalsIgnoreCase("organizations")) 
					{
						organizationsBool=updateAttribute(object, "organizations", organziations, item);						
					}
					
					// setting value for phones attribute
					else if (item.getName().equalsIgnoreCase("phones")) 
					{
						phonesBool=updateAttribute(object, "phones", phones, item);					
					}
					
					// setting value for relations attribute
					else if (item.getName().equalsIgnoreCase("relations")) 
					{
						relationsBool=updateAttribute(object, "relations", relations, item);					
					}
				} 
				catch (Exception e) 
				{
					_logger.error(() -> "Exception occurred in updateAccount for nativeIdentifier - " + nativeIdentifier+ " Attribute name - "+ item.getName()+" Attribute value - " + item.getValue(), e);
					throw new ConnectorException(e);
				}
			}
			
			StringBuffer urlBuffer = new StringBuffer();		
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");	
			urlBuffer.append(nativeIdentifier);
			StringBuffer params = new StringBuffer();
			params.append("{");
			
			// name is sent as given only when neither givenName nor familyName is in the plan
	
			if(nameFlag && Util.isNotNullOrEmpty(fullName))
			{
				params.append("\"name\": ");
				params.append (fullName);
			}
			
			// name built from given and family name, missing parts taken from the account
			if(!nameFlag )
			{	
				
				params.append("\"name\": ");
				{
					Map fullName1=getAccount(nativeIdentifier);
					
					if ("".equalsIgnoreCase(givenName))
						givenName = (String) fullName1.get("givenName");
					if ("".equalsIgnoreCase(familyName))
						familyName = (String) fullName1.get("familyName");								
					params.append("{\"givenName\":\""+ jsonEscape(givenName) +"\",");
					params.append("\"familyName\":\""+ jsonEscape(familyName) +"\"}");
					
				}				
			}			
			
			// code for updating addresses,emails,external ids,ims,organizations ,phones,relations
			
			if(!Util.isEmpty(addresses) || addrBool)
			{
				addToRequest(addresses,addrBool,params,"addresses");			
			}			
			if(!Util.isEmpty(emails) || emailsBool)
			{
				addToRequest(emails,emailsBool,params,"emails");			
			}								
			if(!Util.isEmpty(extIds) || extIdsBool)
			{
				addToRequest(extIds,extIdsBool,params,"externalIds");			
			}									
			if(!Util.isEmpty(ims) || imsBool)
			{
				addToRequest(ims,imsBool,params,"ims");			
			}
			if(!Util.isEmpty(organziations) || organizationsBool)
			{
				addToRequest(organziations,organizationsBool,params,"organizations");			
			}
			if(!Util.isEmpty(phones) || phonesBool)
			{
				addToRequest(phones,phonesBool,params,"phones");			
			}
			if(!Util.isEmpty(relations) || relationsBool)
			{
				addToRequest(relations,relationsBool,params,"relations");			
			}				
			
			// appending hash Function if changed
			if(Util.isNotNullOrEmpty(hashFunc))
			{
				if(params.length()>1)
					params.append(",");
				params.append("\"hashFunction\": \"" + jsonEscape(hashFunc) + "\"");			
			}
			
			// appending hash Function through createParam
			params=createParam(params,"hashFunction",hashFunc,null,3);
	
			// appending includeGlobalAddressList if changed
			params=createParam(params,"includeInGlobalAddressList",includeGlobalAddrList,null,3);
			
			// appending ipWhitelisted if changed
			params=createParam(params,"ipWhitelisted",ipWhiteListed,null,3);
			
			// appending organizational Unit if changed
			if(Util.isNotNullOrEmpty(orgName))
			{				
				if(params.length()>1)
					params.append(",");
				
				if (Util.isNotNullOrEmpty(_domainName)) 
					{
					if (orgName.equalsIgnoreCase(_domainName))
		               {
		                   orgName = "/";
		                   params.append("\"orgUnitPath\": \"" + orgName + "\"");
		               } 
		               else 
		               {
		                   orgName = orgName.replaceAll(_domainName, "");
		                   params.append("\"orgUnitPath\": \"" + jsonEscape(orgName) + "\"");
		               }					
				} 
				else 
				{
		               if (orgName.contains("/")) 
		               {
		                   orgName = orgName.substring(orgName.indexOf("/"));
		                   params.append("\"orgUnitPath\": \"" + jsonEscape(orgName) + "\"");
		               } 
		               else 
		               {
		                   _logger.warn(() -> "organization Unit Path is not in proper format. So setting it to / ");
		                   params.append("\"orgUnitPath\": \"/\"");
		               }
				}
			}
						
			// appending primary Email if changed
			params=createParam(params,"primaryEmail",primaryEmail,null,3);				
			
			params.append("}");
			
			int responceCode=0;
			
			String user=email;
			try
			{
				// sending update request;
				if (params.length() > 2) 
				{
					responceCode = processUpdateRequest(urlBuffer.toString(), false, "PUT",params, false);				
					if (responceCode != 200) 
					{
						// reading the error message from the connection
						String errorMessage = _urlConnection.getResponseMessage();
						int responceCodeToLog = responceCode;
						_logger.error(() -> "In updateAccount for native identifier - " + nativeIdentifier+ "HTTP not ended OK. Response Code - "+ responceCodeToLog + " Error - " + errorMessage);
						throw new ConnectorException("HTTP not ended OK. Response Code - " + responceCode + " Error - " + errorMessage);
					} 
				}			
				
				// updating custom schemas if in plan
				if (!Util.isEmpty(customSchemaMap)) 
				{
					try{
						updateCustomSchemaAttribute(nativeIdentifier,customSchemaMap,customSchemaObject,customSchemaOpMap);
					}catch (NullPointerException e){
						_logger.warn(() -> "updateAccount Operation: customSchema update failed for user - "+ user +",with error "+ e);
					}
				}
				
				// user delegates related operations
				// if delegated Admins are in plan then do the operations based on requested Operation
				if (!Util.isEmpty(delegates)) 
				{
					// if request include any attribute then take primary email 
					if(params.length()>2)
						email=(String) _jsonObject.get("primaryEmail");
					// else send read request to get primary Email address
					else
						email=getEmail(nativeIdentifier, "https://www.googleapis.com/admin/directory/v1/users/", "primaryEmail");
					
					try{
						switch(delOp)
						{
							case Set:
								//getting delegates from Google Apps
								List<String> existingDelegates = getUserDelegates(email);
								
								// parsing Delegate emails
								existingDelegates = parseDelgateEmails(existingDelegates);
								
								// parsing Delegate emails
								ArrayList<String> addDelegates = (ArrayList<String>) parseDelgateEmails(delegates);
								
								// clone the list for possible use to deletion operation
								ArrayList<String> addDelegatesCopy = (ArrayList<String>) addDelegates.clone();
								
								// if existing Delegates are not blank then remove row 
								// for which add delegate already exists 
								if (!Util.isEmpty(existingDelegates))
									addDelegates.removeAll(existingDelegates);
								
								// add delegates to Google apps
								if(!Util.isEmpty(addDelegates))
									addRemoveUserDelegates(email,addDelegates,1);
								
								// remove the requested delegates from the existing ones,
								// leaving the delegates to delete
								existingDelegates.removeAll(addDelegatesCopy);
								
								// delete delegates from Google apps
								if(!Util.isEmpty(existingDelegates))
									addRemoveUserDelegates(email,existingDelegates,2);								
								
								break;
								
							case Add:
								addRemoveUserDelegates(email,delegates,1);
								break;
								
							case Remove:
								addRemoveUserDelegates(email,delegates,2);
								break;
						}
					}catch (NullPointerException e){
						_logger.warn(() -> "updateAccount Operation: delegatedAdmin update failed for user - "+ user +",with error "+ e);
					}
				}		
			
				// user aliases related operations
				// if user aliases are in plan then do the operations based on aliaes operations
				if (!(Util.isEmpty(aliases))) 
				{				
					// if request include any attribute then take primary email 
					if(params.length()>2)
						email=(String) _jsonObject.get("primaryEmail");
					// else send read request to get primary Email address
					else
						email=getEmail(nativeIdentifier, "https://www.googleapis.com/admin/directory/v1/users/", "primaryEmail");
					
					try{
						switch(aliasOp)
						{
							case Set:
								
								//getting aliases from google apps
								List<String> existingAliases = getUserAliases(email);
								
								// copy of the requested aliases, reduced to the ones to add
								List<String> addAliases = new ArrayList<String>(aliases);
								
								// if existing Aliases are not blank then remove row 
								// for which add Alias already exists 
								if (!(Util.isEmpty(existingAliases)))
									addAliases.removeAll(existingAliases);
								
								// add addAliases to Google apps
								if(!(Util.isEmpty(addAliases)))
									addRemoveUserAliases(email,addAliases,"POST",1);
								
								// remove the requested aliases from the existing ones,
								// leaving the aliases to delete
								existingAliases.removeAll(aliases);
								
								// delete aliases from Google apps
								if(!(Util.isEmpty(existingAliases)))									
									addRemoveUserAliases(email,existingAliases,"DELETE",2);								
								
								break;
								
							case Add:									
									addRemoveUserAliases(email,aliases,"POST",1);									
								break;
								
							case Remove:									
									addRemoveUserAliases(email,aliases,"DELETE",2);								
								break;
						}
					}catch (NullPointerException e){
						_logger.warn(() -> "updateAccount Operation: Aliases update failed for user - "+ user +",with error "+ e);
					}				
				}
			}
			catch (IOException | ParserConfigurationException | SAXException e) 
			{
				_logger.error(() -> "Exception occurred in updateAccount for for nativeIdentifier - " + nativeIdentifier, e);
				throw new ConnectorException(e);
			}
		}
		
		if(isResourcePermissionInPlan)
		{
			IamPolicyService policyService = new  IamPolicyService(this);
			policyService.provisionResourcePermissions(items, "user:"+email);
		}

	_logger.debug(() -> "Successfully Updated user:"+nativeIdentifier);
	return result;
}

	private static String jsonEscape(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

}
