/*
 * Connects to a remote RPC service named "SPConnector" and maps its replies to ResourceObjects and
 * ProvisioningResults. Each call copies the application attributes, encodes the password, places
 * the copy under "Application" in a data map and invokes a named remote method ("getObject",
 * "iterateObjects", "testConfiguration", "provision"). Iteration is paged by the remote side: a
 * request id returned with each reply is sent back until a reply says it is complete. In delta
 * mode the saved change token is sent, and the new token is written into the application's
 * "deltaAggregation" map when iteration ends. Every service handle comes from the overridden
 * getService, which marks password attributes as encrypted.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class SharePointRWConnector extends AbstractIQserviceConnector  {
	
	private static Log _log = LogFactory.getLog(SharePointRWConnector.class);
	
	public static final String CONFIG_URL = "url";
	public static final String CONFIG_IQSERVICEPORT = "IQServicePort";
	public static final String CONFIG_IQSERVICEHOST = "IQServiceHost";
	public static final String ATTR_ACCOUNT_NAME = "AccountName";
	public static final String ATTR_GROUPS = "SharePointGroups";
	public static final String ATTR_ROLES = "SharePointRoles";
	public static final String ATTR_PREFERRED_NAME = "PreferredName";
	public static final String ATTR_GROUP_NAME = "Name";
	public static final String ATTR_ID = "ID";
	public static final String ATTR_AD_SAMACCOUNTNAME = "sAMAccountName";
	/**
	 * Returned by getConnectorType.
	 */
	public final static String CONNECTOR_TYPE = "Microsoft SharePoint RW";
	/**
	 * Configuration key read by the iterator; values below 1 fall back to 100 there.
	 */
	public static final String CONFIG_PAGESIZE = "pageSize";
	
	// For Delta Aggregation
	//Application attribute name for users aggregation (KEY)
	private static final String CHANGE_SAVED_FOR_USERS = "change_saved_for_users";
	//Application attribute name for groups aggregation (KEY)
	private static final String CHANGE_SAVED_FOR_GROUPS = "change_saved_for_groups";
	/**
	 * Used both as the options flag that turns on delta mode and as the application attribute
	 * holding the map of saved change tokens, keyed by change_saved_for_users or
	 * change_saved_for_groups.
	 */
	public static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";
	
	//Default Profile Attributes
	public static final String DEFAULT_PROFILE_ATTRIBUTES = "AboutMe, AccountName, DisplayTitle, FirstName, LastName, PreferredName, Path, UserName, UserProfile_GUID";
	
	//Default Group Attributes
	public static final String DEFAULT_GROUP_ATTRIBUTES = "IsDomainGroup, IsSiteAdmin,  Sid, Notes, Description, OwnerID, OwnerIsUser";

	/**
	 * Remote service name that every RpcRequest in this class targets.
	 */
	private static final String RPC_SERVICE = "SPConnector";
	/**
	 * These two values are sent as "objectType" so the remote side knows whether a user or a group
	 * is meant; "user" is also a default attribute name.
	 */
	public static final String CONFIG_NATIVE_USER="user";
	public static final String CONFIG_NATIVE_GROUP="group";

	public SharePointRWConnector(Application app) {
		super(app);
	}
	
	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}

	/**
	 * Returns an empty list, so the connector offers no built-in schema.
	 */
	public List<Schema> getDefaultSchemas() {
		List<Schema> schemaList = new ArrayList<Schema>();
		return schemaList;
	}
	
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		// pageSize carries "500" in the last argument where the other definitions carry an empty
		// string.
		List<AttributeDefinition> list = new ArrayList<AttributeDefinition>();
		list.add(new AttributeDefinition(CONFIG_NATIVE_USER, AttributeDefinition.TYPE_STRING, "", true, ""));
		list.add(new AttributeDefinition("password", AttributeDefinition.TYPE_SECRET, "", true, ""));
		list.add(new AttributeDefinition(CONFIG_URL, AttributeDefinition.TYPE_STRING, "", false, ""));
		list.add(new AttributeDefinition(CONFIG_PAGESIZE, AttributeDefinition.TYPE_STRING, "", false, "500"));
		return list;
	}
	
	public List<Application.Feature> getSupportedFeatures() {
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		features.add(Application.Feature.UNSTRUCTURED_TARGETS);
		return features;
	}
	
	/**
	 * A schema that is neither a group nor an account leaves the map without an "objectType"
	 * entry.
	 */
	private void addObjectTypeMapping(Schema schema, Map<String,Object> attrs) {
		if(isGroup(schema)) {
			attrs.put("objectType", CONFIG_NATIVE_GROUP);
		} else if(isAccount(schema)) {
			attrs.put("objectType", CONFIG_NATIVE_USER);
		}
	}
	
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws SchemaNotDefinedException,  ObjectNotFoundException, ConnectionFailedException, ConnectorException {
		Schema schema = getSchema(objectType);
		ResourceObject obj = null;
		try {	
			RPCService service = getService();
			// The attributes are copied so that replacing the password with its encoded form does
			// not alter the connector's own attribute map.
			Map<String, Object> App = new HashMap<String, Object>(this.getAttributes());
			addObjectTypeMapping(schema, App);
			Map<String, Object> Data = new HashMap<String, Object>();
			// A missing password is simply not encoded; the map is sent as copied.
			if(App.get("password") != null) {
				String encodedValue = RPCService.encode(App.get("password").toString());
				App.put("password", encodedValue);
			}
			Data.put("NativeIdentity", identity);
			Data.put("Application", App);
			RpcRequest request = new RpcRequest(RPC_SERVICE, "getObject", Data);
			RpcResponse response = service.execute(request);
			Map attrs = response.getResultAttributes();
			// When the reply has no result attributes, obj stays null and null is returned.
			if(null != attrs) {
				Map<String,Object> objectAttrs = (Map) attrs.get("object");
				// A result map without an "object" entry is treated as an absent object.
				if(null == objectAttrs) {
					throw new ObjectNotFoundException(identity);
				}
				obj = buildObject(schema, objectAttrs);
			}
		} catch(GeneralException e) {
			// Messages are upper-cased before the check, so "User cannot be found" and "USER
			// CANNOT BE FOUND" both become ObjectNotFoundException; every other remote error is
			// wrapped in ConnectorException.
			if( e.getMessage().toUpperCase().contains("USER CANNOT BE FOUND") || e.getMessage().toUpperCase().contains("GROUP CANNOT BE FOUND")) {
				throw new ObjectNotFoundException(identity);
			} else{
				throw new ConnectorException(e);
			}
		}
		return obj;
	}
	
	/**
	 * Uses the remote "ID" as uuid when present and not empty; for example {"ID": 17, ...} gives
	 * uuid "17" after Util.otoa converts it to a string.
	 */
	private ResourceObject buildObject(Schema schema, Map<String,Object> map) {
		// Read the id from result map and set that as uuid.
		String Id = "";
		if(map.containsKey(ATTR_ID)) {
			Id = Util.otoa(map.get(ATTR_ID));
		}
		ResourceObject obj = defaultTransformObject(schema, map, true);
		if(!Id.equals("")) {
			obj.setUuid(Id);
		}
		return obj;
	}
	
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
		// The schema is resolved before the iterator exists, so an unknown object type fails here
		// rather than during iteration.
		Schema schema = getSchema(objectType);
		return new SharePointIterator(schema, filter, options);
	}
	
	/* Iterator over the objects returned by the IQService, with support for delta aggregation */
	protected class SharePointIterator extends AbstractObjectIterator<ResourceObject> {
	
		Map<String, Object> _options;
		int _pageSize;
		int _numberProcessed;
		private boolean _complete;
		/**
		 * Token taken from the reply that completes the iteration; written to the application once
		 * hasNext finds no more objects.
		 */
		private String _lastChangedToken;
		/**
		 * Iterator over the current page; replaced each time a new page is fetched.
		 */
		private Iterator<Map> _objects;
		/**
		 * Element read ahead by hasNext and turned into a ResourceObject by next.
		 */
		private Map _nextObject;
		private RPCService _service;
		private List<String> _messages;
		/**
		 * Id returned by the previous reply; sent back so the remote side continues the same paged
		 * request instead of starting again.
		 */
		private String _requestId;
		private List<String> _errors;	
		private boolean _isDeltaAggregator;
		/**
		 * Change token read at construction in delta mode and sent as "lastSavedToken".
		 */
		private String _savedUSNChanged;
		
		public SharePointIterator(Schema schema, Filter filter, Map<String, Object> options) throws ConnectorException{
			super(schema);
			
			_options = options;
			_isDeltaAggregator = false;
			_complete = false;
			_pageSize = 100;
			_requestId = null;
			// Replaces the 100 set above; the value is checked below.
			_pageSize = getIntAttribute(CONFIG_PAGESIZE);
			/* set isDeltaAggregation flag */
			_isDeltaAggregator= Util.getBoolean(options, CONFIG_DELTA_AGGREGATION);
			// A configured page size of 0 or a negative number falls back to 100.
			if(_pageSize < 1) {
				_pageSize = 100;
			}
			// Runs after the delta flag is set because init reads it.
			init();
		}
		
		/**
		 * In delta mode readLastChangeNumber throws when no saved state exists, so such an
		 * iteration fails at construction rather than on the first page.
		 */
		private void init() throws ConnectorException {
			_service = getService();
			
			if(_isDeltaAggregator) {
				_savedUSNChanged = readLastChangeNumber(_schema);
			}

		}

		private void addObjectTypeMapping(Schema schema,Map<String,Object>attrs) {
			if(isGroup(schema)) {
				attrs.put("objectType", CONFIG_NATIVE_GROUP);
			} else if(isAccount(schema)) {
				attrs.put("objectType", CONFIG_NATIVE_USER);
			}
		}
		
		/**
		 * Returns the object list of one reply, or null when the reply carries none or, in delta
		 * mode, when no reply came back.
		 */
		private List<Map> getNextBlock() throws GeneralException {
			List<Map> objects = null;
			Map<String, Object> App = new HashMap<String, Object>(getAttributes());
			
			addObjectTypeMapping(_schema,App);
			Map<String, Object> Data = new HashMap<String, Object>();
			if(App.get("password") != null) {
				String encodedValue = RPCService.encode(App.get("password").toString());
				App.put("password", encodedValue);
			}
			Data.put("Application", App);
			/* populate details for delta aggregation */
			if((Util.isNotNullOrEmpty(_savedUSNChanged)) && (_isDeltaAggregator)) {
				App.put("lastSavedToken", _savedUSNChanged);
				App.put("isDeltaAggregation", _isDeltaAggregator);
			}
			
			
			
			RpcRequest request = new RpcRequest(RPC_SERVICE, "iterateObjects", Data);
			
			// The first request carries no id; later ones continue the paged request.
			if(_requestId != null) {
				request.setRequestId(_requestId);
			}
			
			
			RpcResponse response = _service.execute(request);
			if(response != null) {
				// Errors in the reply throw before any state is updated.
				processResponse(response);
	
				_requestId = response.getRequestId();
				_complete = response.isComplete();
				Map attrs = response.getResultAttributes();
				
				// The change token is taken only from the reply marked complete.
				if((_complete) && (attrs != null) && (attrs.containsKey("ChangeToken"))) {
					_lastChangedToken = (String)attrs.get("ChangeToken");
				}
				
				if(null != attrs) {
					// A missing "objectList" leaves objects null, which hasNext treats as the end.
					objects = (List)attrs.get("objectList");
				}
				
			}  else {
				/* A null response is acceptable for delta aggregation (no changes),
				 * but not for a full aggregation, so throw an exception in that case */
				if (!_isDeltaAggregator) {
					throw new GeneralException("NULL Response returned from the remote rpc.");
				} else {
					if(_log.isDebugEnabled()) {
						_log.debug("No changes on managed system after last aggregation");}
				}				
			}
			return objects;
		}
		
		/**
		 * Errors are joined as comma-separated text and thrown at once; messages are kept across
		 * pages and logged as one warning when iteration ends.
		 */
		private void processResponse(RpcResponse response) throws GeneralException{
			if(response.hasErrors()) {
				List<String> errors = response.getErrors();
				if(errors != null && errors.size() > 0) {
					String str = Util.listToCsv(errors);
					throw new GeneralException("Error(s) reported back from the IIQService." + str);
				}
			}
					
			List<String> messages = response.getMessages();
			if(messages != null && messages.size() > 0) {
				if(_messages == null) {
					_messages = new ArrayList<String>();
				}
				_messages.addAll(messages);
			}
		}
	
		@Override
		public boolean hasNext() {
			List<Map> objects = null;
			boolean hasNext = false;
			
			try {
				if(_objects == null || !_objects.hasNext()) {
					if (!_complete) { 
					objects = getNextBlock();
				}
				if(objects != null) {
					_objects = objects.iterator();
				} else {
					_objects = null;
				}
			}
	
			// A null element also ends the iteration.
			if((_objects != null) && _objects.hasNext()) {
				_nextObject = _objects.next();
				if(_nextObject != null)
					hasNext = true;
			} else {				
				_log.debug("COMPLETE.");
			}
	
			// At the end, accumulated messages are logged and the new change token is saved; a
			// failure while saving is only logged, so iteration still ends normally.
			if(!hasNext) {
				processErrorsAndWarnings();
				/* after the iteration is complete, save the last change token to the application
				 * if one was received in the response.
				 */
				try {
					if(Util.isNotNullOrEmpty(_lastChangedToken)) {
						if(_log.isDebugEnabled()) {
							_log.debug("New change token number:"+_lastChangedToken);}
						saveLastChangeNumber(_schema, _lastChangedToken);
					}
				} catch(Exception e) {
					_log.error("Could not save lastChangeNumber into application object."+"Error:"+e.getMessage(),e);
				}
			}
			} catch (GeneralException e) {
				// Iterator.hasNext cannot throw checked exceptions, so remote failures are
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
			return hasNext;
		}
		
		/**
		 * Collected errors take precedence and throw; otherwise any collected messages are logged
		 * together as one warning.
		 */
		private void processErrorsAndWarnings() throws GeneralException {
			if(_errors != null && _errors.size() > 0) {
				String str = Util.listToCsv(_errors);
				throw new GeneralException("Error(s) reported back from the IIQService." + str);
			} else if(_messages != null && _messages.size() > 0) {
				String str = Util.listToCsv(_messages);
				_log.warn(str);
			}
		}
	
		@Override
		public ResourceObject next() {
			if(_nextObject == null) {
				throw new NoSuchElementException("No more matching elements");
			}
			return buildObject(_schema, _nextObject);
		}
		
		/**
		 * In delta mode a map carrying "DeletedUGId" becomes a deletion: its value is the uuid,
		 * identity is cleared and the delete flag is set. Any other map is transformed like the
		 * outer buildObject, with "ID" as uuid.
		 */
		private ResourceObject buildObject(Schema schema, Map<String, Object> map) {
			ResourceObject obj = new ResourceObject();
			
			/* On delta aggregation, an object reported as deleted by the source is marked for deletion */
			
			if(_isDeltaAggregator && map.containsKey("DeletedUGId")) {
				String Id = "";
				Id = Util.otoa(map.get("DeletedUGId"));
				obj.setUuid(Id);
				obj.setIdentity(null);
				obj.setDelete(true);
			} else {
				String Id = "";
				/* Read object identifier and set that as uuid */
				if(map.containsKey(ATTR_ID)) {
					Id = Util.otoa(map.get(ATTR_ID));
				}
				obj = defaultTransformObject(schema, map, true);
				/* Only set the uuid when an identifier was returned */
				if(!Id.equals("")) {
					obj.setUuid(Id);
				}
			}
			
			return obj;
		}
		/* Used by delta aggregation.
		 * Initialize last change number from application map.*/	
		public String readLastChangeNumber(Schema schema) throws ConnectorException {
	
			if(_log.isDebugEnabled()) {
				_log.debug("Within SharePointRWConnector.readLastChangeNumber()");}
			String savedUSNChanged = null;
			HashMap changeNumberMap = null;
			Object savedObject = null;
			Object appObj = getApplication().getAttributeValue(CONFIG_DELTA_AGGREGATION); 
			if(appObj != null) {
				changeNumberMap = (HashMap)appObj;
				 if(_log.isDebugEnabled()) {
					_log.debug("Found map in app object.Initialiing SharePointRW as a delta aggregator");}
			} else {
				throw new ConnectorException("Could not save last changed token in application map.Cannot proceed.");
			}
	
			if(schema.getObjectType().equals("account")) {
				if(!changeNumberMap.containsKey(CHANGE_SAVED_FOR_USERS)) {
					_log.error("No 'change_saved_for_users' key found for users in application object");
					throw new ConnectorException("No 'change_saved_for_users' key found for users in application object");
				} else {
					if(_log.isDebugEnabled()) {
						_log.debug("Found 'change_saved_for_users' key");
						}
					savedObject = changeNumberMap.get(CHANGE_SAVED_FOR_USERS);
					if(savedObject != null) {
						savedUSNChanged = savedObject.toString();
					} else {
						_log.warn("Value for 'change_saved_for_users' key not found. Initializing it to 0");
						savedUSNChanged="0";
					}
					_log.debug("Value for 'change_saved_for_users' key :"+savedUSNChanged);
				}
			} else if (schema.getObjectType().equals("group")) {
				if(!changeNumberMap.containsKey(CHANGE_SAVED_FOR_GROUPS)) {
					_log.error("No 'change_saved_for_groups' key found for groups in application object");
					throw new ConnectorException("No 'change_saved_for_groups' key found for groups in application object");
				} else {
					if(_log.isDebugEnabled()) {
						_log.debug("Found 'change_saved_for_groups' key");
						}
					savedObject = changeNumberMap.get(CHANGE_SAVED_FOR_GROUPS);
					if(savedObject != null) {
						savedUSNChanged = savedObject.toString();
					} else {
						_log.warn("Value for 'change_saved_for_groups' key not found. Initializing it to 0");
						savedUSNChanged="0";
					}
					_log.debug("Value for 'change_saved_for_groups' key :"+savedUSNChanged);
					}
			} else {
				throw new ConnectorException("Unknown object type is being delta aggregated");
			}
			if(_log.isDebugEnabled()) {
				_log.debug("Exitting SharePointRWConnector.readLastChangeNumber()");}
			return savedUSNChanged;
		}
		
		/**
		 * Chooses the map key from the schema type, updates or creates the token map, and writes
		 * it back to the application. Every failure, including an unknown object type, is caught
		 * and logged, so callers never see an exception.
		 */
		public void saveLastChangeNumber(Schema schema, String changeNumberToSave)
		{
			try {
				if(_log.isDebugEnabled()) {
					_log.debug("Within SharePointRWConnector.saveLastChangeNumber()");}
				String save4Str = null;
				HashMap changeNumberMap = null;
				if(schema.getObjectType().equals("account")) {
					save4Str = CHANGE_SAVED_FOR_USERS;
					if(_log.isDebugEnabled()) {
						_log.debug("Saving last change token for accounts:"+changeNumberToSave);}
				} else if(schema.getObjectType().equals("group")) {
					save4Str = CHANGE_SAVED_FOR_GROUPS;
					if(_log.isDebugEnabled()) {
						_log.debug("Saving last change token for groups:"+changeNumberToSave);}
				} else {
					throw new ConnectorException("Unknown object type found:"+schema.getObjectType());
				}
	
				Object applicationObj = (HashMap)getApplication().getAttributeValue(CONFIG_DELTA_AGGREGATION);
				if(applicationObj != null) {
					if(_log.isDebugEnabled()) {
						_log.debug("Found last token changed values in map.Need to store new value :"+changeNumberToSave);}
					changeNumberMap = (HashMap)applicationObj;
					// With an existing map, a null token leaves the stored value unchanged.
					if(changeNumberToSave != null) {
						if(changeNumberMap.containsKey(save4Str)) {
							changeNumberMap.remove(save4Str);
							changeNumberMap.put(save4Str, changeNumberToSave);
						} else {
							if(_log.isDebugEnabled()) {
								_log.debug("Saving changeNumber:"+changeNumberToSave+" into application object.");}
							changeNumberMap.put(save4Str, changeNumberToSave);
						}
					}
				}
				else {
					// Without an existing map a new one is created holding only this type's token.
					changeNumberMap = new HashMap();
					changeNumberMap.put(save4Str, changeNumberToSave);
				}
				// The attribute is removed and set again so the application holds the updated map.
				getApplication().removeAttribute(CONFIG_DELTA_AGGREGATION);
				getApplication().setAttribute(CONFIG_DELTA_AGGREGATION, changeNumberMap);
				if(_log.isInfoEnabled()) {
					_log.info("Stored lastchangenumber value :"+changeNumberToSave+" in map");}
			}
			catch(Exception e) {
				_log.error("Error occurred while saving latest changenumber."+"Error:"+e.getMessage(),e);
			}
			if(_log.isDebugEnabled()) {
				_log.debug("Exitting SharePointRWConnector.saveLastChangeNumber()");}
		}
	
		@Override
		public void close() {
			if(_service != null) {
				Map<String, Object> Data = new HashMap<String, Object>();
				Data.put("IQServiceUser", getIQServiceInfoInstance().getIQServiceUser());
				Data.put("IQServicePassword", getIQServiceInfoInstance().getIQServicePassword());
	
				RpcRequest request = new RpcRequest(RPC_SERVICE, "TerminateRequest", Data);
				try {
					_service.execute(request);
				} catch (GeneralException e) {
					// failure to terminate the remote request is ignored
				}
	
				_service.close();
			}	
		}
	
	}
	
	@Override
	public void testConfiguration() throws ConnectionFailedException, ConnectorException {
		try {	
			RPCService service = getService();
			Map<String, Object> App = new HashMap<String, Object>(this.getAttributes());
			Map<String, Object> Data = new HashMap<String, Object>();
			
			if(App.get("password") != null) {
				String encodedValue = RPCService.encode(App.get("password").toString());
				App.put("password", encodedValue);
			}
			Data.put("Application", App);
			RpcRequest request = new RpcRequest(RPC_SERVICE, "testConfiguration", Data);
			RpcResponse response = service.execute(request);
			processResponse(response);
		} catch(GeneralException e) {
			throw new ConnectorException(e);
		}
		
	}
	
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws ConnectorException {
		
		ProvisioningResult result = new ProvisioningResult();			
			
			if(_log.isDebugEnabled()) {
				_log.debug("Start provisioning");}
			if (plan != null) {
				try {
					if(_log.isDebugEnabled()) {
						_log.debug("Provisioning plan: " + plan.toXml());}
					List accounts = plan.getAllRequests();
					if (Util.size(accounts) > 0) {
						Iterator it = accounts.iterator();
						while (it.hasNext()) {
							AbstractRequest accountReq = (AbstractRequest) it.next();
		
							try {
								result = handleObjectRequest(accountReq);
								
							} catch (Exception ex) {
								if(_log.isErrorEnabled()) {
									_log.error("\nException occured in handling AbstractRequest. ", ex);}
								result = new ProvisioningResult();
								result.addError(ex.getMessage());
								shouldRetry(ex, null, result);
								accountReq.setResult(result);
								continue;
							}
							result.setStatus(ProvisioningResult.STATUS_COMMITTED);
							accountReq.setResult(result);			
						} 
					}
				} catch (Exception e) {
					// Reached only by failures outside per-request handling, such as building the
					// plan XML or listing the requests.
					if(_log.isErrorEnabled()) {
						_log.error("\nException occured in handling Request. ", e);}
					result.addError(e.getMessage());
					result.setStatus(ProvisioningResult.STATUS_FAILED);
	
					throw new ConnectorException(e);
				}
	
				if(_log.isDebugEnabled()) {
					_log.debug("Provisioning completed.");}
			}// plan != null
			
			return null;
	}

	/**
	 * For each rule named in "nativeRules", attaches a copy as "preScript" or "postScript" when
	 * its type's message key equals "rule_type_before_<op>" or "rule_type_after_<op>". Disable,
	 * enable and unlock use "modify", so "Disable" matches "rule_type_before_modify". Names that
	 * resolve to no rule are skipped; a later matching rule replaces an earlier one in the same
	 * slot.
	 */
	private void IncludeRules(String operation, Map<String, Object> Data) throws Exception {
		if(getAttributes().containsKey("nativeRules")) {
			/* Disable, enable and unlock operations are sent as modify */
			
			Rule ruleObj =null;
			
			String strOperation="";
			if(operation.equalsIgnoreCase("disable")  || operation.equalsIgnoreCase("enable") || operation.equalsIgnoreCase("unlock")){
				strOperation ="modify";
			} else {
				strOperation = operation;
			}
			
			String strPreScriptType = "rule_type_before_" + strOperation;
			String strPostScriptType = "rule_type_after_" + strOperation;
			
			List<String> rules = (ArrayList<String>) getAttributes().get("nativeRules");
			
			Rule rule;
			Rule.Type ruleType ;
			String password ;
			
			for(String strRuleName : rules) {
				ruleObj = ((Rule)getConnectorServices().getObject(Rule.class, strRuleName));
				if(ruleObj!= null) {
					// The rule is deep-copied so encoding its password does not change the stored
					// rule.
					rule = (Rule) getConnectorServices().deepCopy(ruleObj);
					ruleType = rule.getType();
					password = (String)rule.getAttributeValue("password");
					
					if(password != null) {
						// The stored rule password is decrypted first and then encoded for
						// transport.
						rule.setAttribute("password",RPCService.encode(getDecryptedAttributeValue(password)));
					}
					
					if(ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
						Data.put("preScript", rule);
					} 
					else if(ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
						Data.put("postScript", rule);
					}
				}
			}
		}
	}

	private ProvisioningResult handleObjectRequest(AbstractRequest accountReq) throws Exception
	{
		ProvisioningResult provResult = new ProvisioningResult();
		
			Map<String, Object> App = new HashMap<String, Object>(this.getAttributes());
			Map<String, Object> Data = new HashMap<String, Object>();
			if(App.get("password") != null) {
				String encodedValue = RPCService.encode(App.get("password").toString());
				App.put("password", encodedValue);
			}
			// Default delimiters are sent only when the application does not configure its own.
			if(!App.containsKey("URLDelimiter")) {
				App.put("URLDelimiter", ">>");
			}
			if(!App.containsKey("ListItemDelimiter")) {
				App.put("ListItemDelimiter", "::");
			}
			Data.put("Application", App);
			
			// The request is deep-copied so encoding secret values does not alter the plan's own
			// request.
			AbstractRequest account = (AbstractRequest) getConnectorServices().deepCopy(accountReq);
			List attrRequests = account.getAttributeRequests();
			if(attrRequests != null && (attrRequests.size()) > 0) {
				for(ListIterator iterator = attrRequests.listIterator(); iterator.hasNext()  ; ) {
					AttributeRequest attrReq = (AttributeRequest) iterator.next();
					// Only attributes that ProvisioningPlan.isSecret reports as secret are
					// encoded.
					if(ProvisioningPlan.isSecret(attrReq.getName())) {
						String encodedValue = RPCService.encode(attrReq.getValue().toString());
						attrReq.setValue(encodedValue);
					}
				}
			}
			
			Data.put("Request", account);
			
			/* Include the native rules configured for this operation */
			IncludeRules(account.getOp().toString(),Data);
			
			RPCService service = getService();
			RpcRequest request = new RpcRequest(RPC_SERVICE, "provision", Data);
			RpcResponse response = service.execute(request);
			Map attrs = response.getResultAttributes();
			
			processResponse(response);
			
			// For a create, the returned "object" is built with the account or group schema so the
			// result carries the new object and its uuid.
			if(accountReq.getOp().equals(ProvisioningPlan.ObjectOperation.Create) && attrs!= null) {
				Map map = (Map)attrs.get("object");
				if(map != null) {
					ResourceObject obj;
					if(account.isAccountRequest()) {
						obj = buildObject(getSchema("account"), map);
					}
					else {
						obj = buildObject(getSchema(CONFIG_NATIVE_GROUP), map);
					}
					
					provResult.setObject(obj);
				}				
			}
			
			// Remote messages become warnings on the result rather than failures.
			List<String> messages = response.getMessages();
			if(messages != null && messages.size() > 0) {
				for(String warn:messages) {
					provResult.addWarning(warn);
				}
			}
			provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
			accountReq.setResult(provResult);			
		
		return provResult;
	
	}
	/**
	 * Throws with the reported errors joined as comma-separated text when the reply has any.
	 */
	private void processResponse(RpcResponse response) throws GeneralException {
		if(response.hasErrors()) {
			List<String> errors = response.getErrors();
			if(errors != null && errors.size() > 0) {
				String str = Util.listToCsv(errors);
				throw new GeneralException("Error(s) reported back from the IIQService." + str);
			}
			
			List<String> messages = response.getMessages();
			if(messages != null && messages.size() > 0) {
				messages.addAll(messages);
			}
		}			
	}
	
	@Override
	protected RPCService getService() throws ConnectorException {
		RPCService service =  super.getService();
		service.addEncryptedAttribute("password");
		service.addEncryptedAttribute("*password*");
		return service;
	}
}
