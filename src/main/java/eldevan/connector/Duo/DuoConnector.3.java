package eldevan.connector.Duo;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

import org.json.JSONObject;

public class DuoConnector  extends AbstractConnector {
	
	private static final ConnectorLogger LOGGER;
	
	private String _integrationkey;
	
	private String _secretkey;
	
	private String _host;
	
	private String _userUri;
	
	private String _enrollUri;

	private String _internalID;
	
	private String _adminUri;
	
	private boolean _manageAdminUser;

	private Iterator<Map<String, Object>> iterator;

	@Override
	public Map<String, Object> read(String nativeIdentifier) {
		Map<String,Object> _objectMap = null;
		JSONObject obj = null;
		if(Util.isNullOrEmpty(nativeIdentifier)){
			throw new InvalidRequestException("Native Identity should not be null or empty", null, null);
		}
		if ("account".equals(objectType)) {
			try{
				getDuoConfigParam();
				// The user endpoint is tried first. Any failure other than a ConnectorException
				// may fall through to the administrator lookup below.
				String uri =_userUri+"/"+nativeIdentifier;
				Http request = new Http("GET",_host,uri);
				request.signRequest(_integrationkey, _secretkey);
				/*
				 * Invoke HTTP client for read operation
				 */
				obj= request.executeRequest();
				// The record is wrapped under "response", so the outer object is replaced by that
				// inner object.
				obj = obj.getJSONObject("response");
				_objectMap = convertJsonObjectToMap(obj, schema);
				// Mark the object as a regular user
				_objectMap.put("user_type", "User");
				} catch (final ConnectorException e) {
					// Handle Duo Connector Exception
					LOGGER.error(() -> "Failed to read the " +objectType+" : "+ nativeIdentifier+".", e);
					throw e;
				} catch (Exception connEx) {
					/*
					 * If Manage Admin User Flag is Set and the user was not found,
					 * then perform read on Administrator Identity
					 */
					if(_manageAdminUser && connEx.getMessage().contains("404")){
						// This path runs only when administrator management is enabled and the
						// user lookup failed with a message containing "404". The identifier is
						// then treated as an admin_id.
						try{
							LOGGER.debug(() -> "Checking Administrator users for an object named "+nativeIdentifier);
							String adminURI = _adminUri+"/"+nativeIdentifier;
							Http adminRequest = new Http("GET",_host,adminURI);
							adminRequest.signRequest(_integrationkey, _secretkey);
							/*
							 * Invoke HTTP client
							 */
							obj= adminRequest.executeRequest();
							obj = obj.getJSONObject("response");
							_objectMap = convertJsonObjectToMap(obj, schema);
							// Remove admin_id column as its duplicate entry for user_id column
							_objectMap.remove("admin_id");
							// Remove phone column, its value is added as phones below
							_objectMap.remove("phone");
							/* 
							 * User ID & Phones are different between User & Administrator users, hence adding those column data explicitly
							 */
							_objectMap.put("user_id",obj.getString("admin_id"));
							// The administrator phone can be JSON null, and getString would throw
							// on it, so "phones" is left unset in that case.
							if(!obj.isNull("phone")){
								_objectMap.put("phones",obj.getString("phone"));
							}
							// Administrators carry "name" rather than "username", so it is copied
							// across to keep the account schema uniform.
							_objectMap.put("username",obj.getString("name"));
							_objectMap.put("user_type", "Administrator");
							_objectMap.put("role", obj.getString("role"));
							
						} catch (Exception e) {
							LOGGER.error(() -> "Failed to read the " +objectType+" : "+ nativeIdentifier+". ",e);
							if(e.getMessage() != null && e.getMessage().contains("404")){
								throw new ObjectNotFoundException(e.getMessage(),"Ensure Administrator user is present on Duo system.",e);	
							}else{
								throw new ConnectorException(e.getMessage(),null,e);	
							}
						}
					}else{
						// Without the administrator fallback, a "404" in the message becomes
						// ObjectNotFoundException, and anything else becomes a generic
						// ConnectorException.
						LOGGER.error(() -> "Failed to read the " +objectType+" : "+ nativeIdentifier+". ",connEx);	
						if(connEx.getMessage().contains("404")){
							throw new ObjectNotFoundException(connEx.getMessage(),"Ensure user is present on Duo system.", connEx);
						}else{
							throw new ConnectorException(connEx.getMessage(),null,connEx);
						}
					}
				}
		}else if ("group".equals(objectType)) {
			throw new InvalidRequestException("Get Group operation is not applicable for this system.", null, null);
		}else{
			throw new InvalidRequestException("Unknown object type - "+ objectType, null, null);
		}
		return _objectMap;
	}

	@Override
	public Result create(String nativeIdentifier, List<Item> items) {
		Result result = new Result(Result.Status.Committed);
		boolean isAdminSet = false; 
		try {			
			if ("account".equals(objectType)) {
				getDuoConfigParam();
				// All items are scanned before anything is created. A single string item
				// user_type="Administrator" switches the whole request to the administrator
				// endpoint, and it is rejected outright when administrator management is off.
				for (Item item : items) {
					String key = item.getName();
					if ((item.getValue() instanceof String)) {
						String value = (String) item.getValue();
						if ("user_type".equals(key) && "Administrator".equals(value)) {
							if (_manageAdminUser){
								isAdminSet = true;
							}else{
								throw new InvalidRequestException("Operation not supported","Configure \"Manage Administrator Users\" attribute to enable Administrator user support",null);	
							}
						}
					}
				}
				if(isAdminSet){
					result = createAdministrator(nativeIdentifier,items,result);
				}else{
					result = createUser(nativeIdentifier, items, result);
				}			
			}else if ("group".equals(objectType)) {
				throw new InvalidRequestException("Operation not supported");
			}
		} catch(final ConnectorException e) {
			LOGGER.error(() -> "Failed to create the "+objectType+". ",e);
			throw e;
		} catch(Exception e) {
			String message = "Failed to create the " +objectType + " . ";
			final ConnectorException ex = new ConnectorException((message + e.getMessage()), null, e);
			LOGGER.error(() -> message,ex);
			throw ex;
		}
		return result;
	}
	
	/**
	* Create Administrator User in Duo system
	* 
	* @param nativeIdentifier String name of the user
	* @param items list of items
	* @param result result to be passed
	* @return result result to be created
	* */
	private Result createAdministrator(String nativeIdentifier, List<Item> items, Result result) {
		String adminId = null;
		Http request = new Http("POST", _host,_adminUri);
		String adminPhones = null;
		for (Item item : items) {
			String key = item.getName();
			Object value = item.getValue();
			// The password arrives under the reserved "*password*" name and is sent as "password".
			// Non-string values are dropped.
			if ("*password*".equals(key)) {				
				if (value instanceof String) {
					request.addParam("password", value.toString());					
				}
				continue;
			}
			if ("phone".equals(key)) {
				adminPhones = getPhoneValue(item);
				continue;
			}
			// "phone" wins in either order. An earlier "phones" is overwritten by "phone", and a
			// later "phones" is ignored once "phone" is set.
			if ("phones".equals(key) && Util.isNullOrEmpty(adminPhones)) {
				adminPhones = getPhoneValue(item);
				continue;
			}
			if (key != null && value != null) {
				request.addParam(key,value.toString());
			}
		}
		if(Util.isNotNullOrEmpty(adminPhones)){
			request.addParam("phone", adminPhones);		
		}
		try {
			request.signRequest(_integrationkey, _secretkey);
			JSONObject resultObj = request.executeRequest();
			// If the response is null, adminId stays null and the read below rejects it as an
			// invalid request.
			if(resultObj != null){
				JSONObject responseObj = resultObj.getJSONObject("response");
				adminId = responseObj.getString("admin_id");
			}
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException(e.getMessage(), null, e);
		} catch (Exception e) {
			/*
			 * Map Duo error codes to request errors
			 */
			if(e.getMessage().contains("40001")){
				throw new InvalidRequestException(e.getMessage(),null,e);
			}else if (e.getMessage().contains("40002")){
				if(e.getMessage().contains("name") || e.getMessage().contains("password") || e.getMessage().contains("phone") 
						|| e.getMessage().contains("role")){
					throw new InvalidRequestException(e.getMessage(),null,e);
				}else{
					throw new InvalidRequestException(e.getMessage(),"Ensure email should not be associated with another Administrator user and should be in valid format.",e);
				}
				
			}else{
				throw new ConnectorException(e.getMessage(), null, e);
			}			
		}	
		/*
		* Create Administrator object and set to result object
		*/
		result.setObject(read(adminId));
		return result;
	}
	
	/**
	* Create User in Duo system
	* 
	* @param nativeIdentifier String name of the user
	* @param items list of items
	* @param result result to be passed
	* @return result result to be created
	* */
	private Result createUser(String nativeIdentifier, List<Item> items, Result result) {
		String email = "";
		String groupId = "";
		List<String> groupList = null;
		List<String> phoneIdList = null;
		String phoneType = "";
		String phonePlatform = "";
		JSONObject obj = null;
		String url = null;
		String user_id=null;
		Http request = new Http("POST", _host,_userUri);
		// The "username" item overrides the nativeIdentifier argument. Phones, groups, phone type
		// and platform are held back from the create call and applied afterwards.
		for (Item item : items) {
			String key = item.getName();
			Object value = item.getValue();
			if ("email".equals(key)) {
				if (value instanceof String) {
					email = value.toString();
				}
				continue;
			}
			if ("phones".equals(key)) {
				if (value instanceof List<?>) {
					phoneIdList = (List<String>) value;				
				}else if (value instanceof String){
					phoneIdList = new ArrayList<String>();
					phoneIdList.add((String)value);
				}
				continue;
			}
			if ("username".equals(key)) {
				if (value instanceof String) {
					nativeIdentifier = value.toString();
				}
				continue;
			}
			if ("groups".equals(key)) {
				if (value instanceof List<?>) {
					groupList = (List<String>) value;
				}else{
					// A non-list value is appended, so repeated single "groups" items accumulate.
					if(groupList == null){
						groupList = new ArrayList<String>();	
					}
					groupList.add(value.toString());
				}
				continue;
			}
			if("phone_type".equals(key)){
				phoneType = value.toString();
				continue;
			}
			if("phone_platform".equals(key)){
				phonePlatform = value.toString();
				continue;
			}
			if (key != null && value != null) {
				request.addParam(key,value.toString());
			}
		}
		
		if (!Util.isNullOrEmpty(nativeIdentifier)) {
			request.addParam("username",nativeIdentifier);
		}else{
			throw new InvalidRequestException("Username should not be null or empty", null, null);
		}
		// Email is always sent, as an empty string when no email item was given.
		request.addParam("email",email);
		try {
			request.signRequest(_integrationkey, _secretkey);
			obj = request.executeRequest();
			obj = obj.getJSONObject("response");
			user_id = obj.getString("user_id");
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException(e.getMessage(), null, e);
		} catch (Exception e) {
			throw new ConnectorException(e.getMessage(), null, e);
		}
		/*
		 * To send Enrollment Email on email existence
		 */
		if(!isNullOrEmpty(email)){
			url = _enrollUri;
			request = new Http("POST", _host,url);
			request.addParam("username",nativeIdentifier);
			request.addParam("email",email);
			try {
				request.signRequest(_integrationkey, _secretkey);
				obj = request.executeRequest();
			} catch (UnsupportedEncodingException e) {
				throw new ConnectorException(e.getMessage(), null, e);
			} catch (Exception e) {
				throw new ConnectorException(e.getMessage(), null, e);
			}
		}
		/*
		 * Add user to group
		 */
		if (groupList != null && !groupList.isEmpty()){
			// Each group needs its own POST. A failure stops the remaining groups after the user
			// has already been created.
			for (ListIterator<String> iter = groupList.listIterator(); iter.hasNext();) {
				groupId = iter.next();
				url=_userUri+"/"+user_id+"/groups";
				request = new Http("POST", _host,url);
				request.addParam("group_id",groupId);
				try {
					request.signRequest(_integrationkey, _secretkey);
					obj = request.executeRequest();
				} catch (UnsupportedEncodingException e) {
					throw new ConnectorException(e.getMessage(), null, e);
				} catch (Exception e) {
					throw new ConnectorException(e.getMessage(), null, e);
				}
			}
		}	
		// obj holds the last response received, so phones are handled only when that call returned
		// a body.
		if (obj != null) {
			_internalID = user_id;
			List<String> phoneIds = createPhone(phoneIdList, phoneType,phonePlatform, result);
			associatePhone(phoneIds, user_id,result);
		}
		/*
		 * Create User object and set to result object 
		 */
		result.setObject(read(user_id));
	return result;		
	}
}
