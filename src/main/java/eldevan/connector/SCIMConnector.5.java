package eldevan.connector;
import com.unboundid.scim.data.BaseResource;
import com.unboundid.scim.sdk.ResourceNotFoundException;
import com.unboundid.scim.sdk.Resources;
import com.unboundid.scim.sdk.SCIMEndpoint;
import com.unboundid.scim.sdk.SCIMException;
import com.unboundid.scim.sdk.ServerErrorException;
import com.unboundid.scim.sdk.UnauthorizedException;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;

public class SCIMConnector extends AbstractConnector {
	private static ConnectorLogger log;
	private Map<String, Object> complexAttributeProvisioningMap;
	private Map<String, Object> complexValuesToRemMap;

	private Result createOrUpdate(String id, List<Item> items, boolean create) throws ConnectorException {
		Result result = null;
		List<Item> nonGroupItems = new ArrayList<Item>();
		List<Item> groupItems = new ArrayList<Item>();
		BaseResource resource = null;
		BaseResource returnedResource = null;
		SCIMEndpoint<BaseResource> endpoint;
		String userName = null;
		String objectId = id;
		 
		// Group items are held back because membership changes need the object id that the main
		// create or update produces.
		for (Item item : items) {  
			if ("groups".equals(item.getName())) {
				groupItems.add(item);
			} else {
				if(item.getName().equals("userName")) {
					userName = (String) item.getValue();
				} 
				nonGroupItems.add(item);
			}
		}
		
		// process non-group items first
		if (!nonGroupItems.isEmpty()) {
			endpoint = getEndpoint();
			try {
				if (create) {
					
					log.debug(()-> { return new StringBuilder("Creating resource by HTTP POST method").append(id).append("nonGroupItems: ").append(nonGroupItems).append("create: ").append(create).toString(); });
					
					resource = requestToResource(id, nonGroupItems, create,endpoint);
					BaseResource effResource = resource;
					log.debug(()-> { return logResource(effResource); });
					returnedResource = createResource(resource);
				} else if (isHttpPatchSupported()) {
					// Must perform PATCH operation:
					resource = endpoint.newResource();
					// PATCH sends only the changed items on a fresh resource, without reading the
					// current state first.
					returnedResource = doPatch(id, resource, endpoint, nonGroupItems);
				} else {
					log.debug(()-> { return new StringBuilder("Updating resource by HTTP PUT method:").append(id).append("nonGroupItems: ").append(nonGroupItems).append("create: ").append(create).toString(); });
					resource = requestToResource(id, nonGroupItems, create, endpoint);
					
					// This is special case for ping one where resource Id is not set on update 
					boolean pingHack = true;
					if (pingHack && resource.getId() == null) {
						String externalId = resource.getExternalId();
						log.warn(() -> new StringBuilder("Ping hack - using externalId as id: ").append(externalId).toString());
						resource.setId(externalId);
					}
					BaseResource effResource1 = resource;
					log.debug(()-> { return logResource(effResource1); });
					returnedResource = updateResourceByPut(resource);
				}
				// The server-assigned id replaces the caller's id, so group changes below target
				// the identifier the server actually returned.
				objectId = returnedResource.getId();
				result = new Result(Result.Status.Committed);
				result.setObject(objectToMap(returnedResource));
				
			} catch (UnauthorizedException ue) {
				regenerateAccessToken(ue);
				// After the token is regenerated, the whole call repeats with the original items,
				// group items included.
				result = createOrUpdate(id, items, create);               
            } catch (SCIMException e) {
            	result = handleSalesForceAliasError(result, returnedResource, create, id, objectId, userName, e, resource);	
            }
		}  

		// Groups are changed only when no non-group step ran (result still null) or that step's
		// result reports submitted, so a failed create never gets group memberships.
		boolean success = result == null || result.isSubmitted();
		if (success && !groupItems.isEmpty()) {
			Result groupResult = modifyGroups(objectId, groupItems, returnedResource);

			if (groupResult != null) {
				// don't keep around references to the object from the group result
				groupResult.setObject(null);

				// assign the group result to the items
				for (Item item : groupItems) {
					// Every group item shares the same result object.
					item.setResult(groupResult);
				}
			}
		}  
		// The result is null when only group items were given. In that case the group outcome is
		// recorded on the items alone.
		return result;
	}
	
	/**
	 * SalesForce-specific error handling when we try to update a non-existent account.
	 * 
	 * @param e SCIMException to check.
	 * @param create True if create operation was requested.
	 * @throws ConnectorException
	 */
	private Result handleSalesForceAliasError(Result result, BaseResource returnedResource, boolean create, String id, String objectId, String userName,
			SCIMException e, BaseResource resource) {
		SCIMEndpoint<BaseResource> endpoint = getEndpoint();
		try {
			// On an account update, an "alias is not defined" message means the account does not
			// exist. It is read back, and if that read finds nothing, a disabled, inactive object
			// with only the id is reported as committed.
			if (e.getMessage() != null && "account".equals(objectType) && e.getMessage().contains("alias is not defined") &&
					!create) {

				// Invalid alias means the user doesn't exist. Try to read the account.
				try {
					List<String> modOptions = getQuerySchemaAttributes();
					String[] modOptionsArray = modOptions.toArray(new String[modOptions.size()]);
					returnedResource = getResource(id, modOptionsArray);
					objectId = returnedResource.getId();
					result = new Result(Result.Status.Committed);
					result.setObject(objectToMap(returnedResource));
				} catch (ResourceNotFoundException e1) {
					Map<String, Object> ret = new HashMap<>();
					ret.put("id", id);
					ret.put("*disabled*", true);
					
					//Return activate false to achieve disable in salesforce
					ret.put("active", false);
					
					// I know all the attributes in this case, so create the object myself.
					result = new Result(Result.Status.Committed);
					result.setObject(ret);
				}
			} else if (e.getMessage() != null && "account".equals(objectType) && e.getMessage().contains("alias is not defined") &&
					create) {
				// On an account create that hits the same message, the existing account is located
				// by an exact userName filter instead.
				String filter = new StringBuilder("userName eq \"")
						.append(userName)
						.append("\"")
						.toString();
				Resources<?> resources = null;
				List<String> modOptions = getQuerySchemaAttributes();
				String[] modOptionsArray = modOptions.toArray(new String[modOptions.size()]);
				resources = queryResource(endpoint, filter, null, modOptionsArray);
				if (resources != null) {
					Iterator<?> iter = resources.iterator(); 
					if (iter != null && iter.hasNext()) {
						returnedResource = (BaseResource) iter.next();
					}
				}
				else
				{
					log.error(()-> { return new StringBuilder("Resource not found by userName: ").append(userName).toString(); }, e);
					result = handleProvisionException(e);
				}
				
				objectId = returnedResource.getId();
				result = new Result(Result.Status.Committed);
				result.setObject(objectToMap(returnedResource));
			} else {
				log.error(()-> { return new StringBuilder("Problem creating or updating. Json Request: ").append(logResource(resource)).toString(); }, e);
				result = handleProvisionException(e);
			}
		} catch (UnauthorizedException ue) {
			regenerateAccessToken(ue);
			// Retries with the same arguments once a fresh token is available.
			result = handleSalesForceAliasError(result, returnedResource, create, id, objectId, userName, e, resource);
		} catch (SCIMException se) {
			log.error(()-> { return new StringBuilder("Problem while get account: ").append(id).append(". ").append(se.getMessage()).append("\n Json request: ").append(logResource(resource)).toString(); }, se);
			result = handleProvisionException(se);
		}
		return result;
	}
	/**
	 * This method is used to handle SCIMException.
	 * @param e the exception raised by the SCIM call
	 * @return a Retry result when the server could not be connected
	 * @throws ConnectorException for every other error
	 */
	protected Result handleProvisionException(SCIMException e) throws ConnectorException {
		Result result = null;
		// Only a server error whose text mentions java.net.ConnectException, in any case, becomes
		// a Retry result. Every other failure is rethrown.
		if (e instanceof ServerErrorException) {
			String serverExApiStr = e.toString();
			if(serverExApiStr != null && serverExApiStr.toLowerCase().contains("java.net.connectexception")) {
				result = new Result();
				result.setStatus(Result.Status.Retry);  
				result.add(e);
			}
		} 
		if (result == null) {
			throw new ConnectorException(e);
		} else {
			return result;
		}
	}
	
	private BaseResource requestToResource(String id, List<Item> items, boolean create, SCIMEndpoint<BaseResource> endpoint) throws UnauthorizedException, SCIMException {
		BaseResource resource = null;
		boolean isPatchSupported = false;
		
		// Creates start from an empty resource. Updates start from the current server copy, and
		// accounts fetch only the attributes being updated.
		if (isPatchSupported || create) {
			// Creates start from an empty resource
			resource = endpoint.newResource();
		} else if ("account".equals(objectType)) {
			List<String> modOptions = getAttributesToUpdate();
			String[] modOptionsArray = modOptions.toArray(new String[modOptions.size()]);
			resource = getResource(id, modOptionsArray);
		} else {
			resource = getResource(id, null);
		}      
		if (items != null) {
			// Process items into a map
			Map<String, Object> valuesToSubmit = new HashMap<>();
			// Current attribute values are the base that ADD and REMOVE merge against.
			Map<String, Object> modResource = readAttributes(resource);
			for (Item item : items) {
				item = unmapGroupHierarchy(item, modResource);
				Object val = null;
				switch (item.getOperation()) {
					case REPLACE:
						val = item.getValue();
						break;
					case ADD:
						// Both the values collected so far and the values read from the server are
						// passed in.
						List<Object> currentValues = readExistingValues(item.getName(), valuesToSubmit, modResource);
						val = addValues(currentValues, getAsList(item.getValue()));
						break;
					case REMOVE:
						// The complex attribute values to remove are collected in a map.
						List<Object> values = readExistingValues(item.getName(), valuesToSubmit, modResource);
						// This map is an instance field and is not cleared here, so its entries
						// carry over between calls on this connector.
						if(complexValuesToRemMap.containsKey(item.getName())) {
							List<Object> lstlValues = (List)complexValuesToRemMap.get(item.getName());
							lstlValues.add(values);
							complexValuesToRemMap.put(item.getName(), lstlValues);
						} else if(!Util.isEmpty(values)){
							List<Object> lstlValuesToRemove = new ArrayList<>();
							lstlValuesToRemove.addAll(values);
							complexValuesToRemMap.put(item.getName(), lstlValuesToRemove);
						}
						val = removeValues(values, getAsList(item.getValue()));
						break;
					default:
						throw new ConnectorException("Unhandled operation: " + item);
				}

				// Cardinality is applied after the operation, so the merged result is what gets
				// shaped.
				val = ensureCardinality(item.getName(), val);
				// Matches "*password*" case-insensitively.
				if (item.getName().equalsIgnoreCase("*password*")) {
					// The special password item is written as the plain password attribute
					valuesToSubmit.put("password", val);
				} else {
					valuesToSubmit.put(item.getName(), val);
				}
			}
			log.debug(()-> { return new StringBuilder("complexValuesToRemMap values ").append(complexValuesToRemMap).toString(); });
			// Convert map to object
			writeToResource(valuesToSubmit, resource);			
			
			// To handle complex attributes provisioning. 
			if (!Util.isEmpty(complexAttributeProvisioningMap)) {
				// Complex attributes are written after the plain values, so they are applied on
				// top of them.
				writeComplexAttrsToResource(resource);
			}
		}
		return resource;
	}

}
