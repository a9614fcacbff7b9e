package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.RPCService;
import branobex.connector.SchemaNotDefinedException;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * 
 * Wrapper class to provide the all Shared Mailbox specific utilities/operations functionalities
 * for ADConnector
 * 
 *
 */
public class SharedMailboxUtil {
	
	 //ConnectorLogger contains predefined methods to log message for supplied log level
    private static ConnectorLogger _log = ConnectorLogger.getLogger(SharedMailboxUtil.class);
    
    ADLDAPConnector _connInstance = null;
    RPCService _service = null;
    Schema _schema = null;
    private static final String SHARED_MAILBOX_DN = "sharedMailboxDN";
    private static final String SHARED_MAILBOX_REQUEST_TYPE = "sharedMailboxRequestType";
	private static final String SHARED_MAILBOX_GETOBJECT = "getObjectRequest";
	Map<String, List<String>> _userToSharedMB = new HashMap<>();
	
	/**
	 * Constructor
	 * 
	 * @param adConnectorObj : Instance of ADLDAPConnector class
	 * @param service        : instance of RPCService class
	 */
	public SharedMailboxUtil(ADLDAPConnector adConnectorObj, RPCService service) {
		_connInstance = adConnectorObj;
		_service = service;
	}	
	
	/**
     * This method retrieves iterator instance to handle the collection of the Shared Mailbox
     * 
     * @param objectType (String)
     * @param schema: Shared Mailbox Schema
     * @param filter: Supplied filter in getObjects request
     * @param options: passed options from getObject request
     * @return iterator of Shared Mailbox objects
	 */
	public CloseableIterator<ResourceObject> getSharedMBIterator(String objectType, Schema schema, Filter filter,
			Map<String, Object> options) {
		return (CloseableIterator<ResourceObject>) new SharedMailboxIterator(schema);
	}
	
	/**
     * This method encode the passwords(and other secrets) present in the (IQService Application) App object
     * before making the request call to the IQService
     * @param mapApp (Application Map) attributes
     */
    public void encodePasswords(Map<String, Object> mapApp) throws GeneralException {
        
        //encode the password
        if (mapApp.get("password") != null ) {
            // The stored value is decrypted by the connector first, then encoded for the IQService
            // request.
            String secret = _connInstance.getDecryptedAttributeValue(mapApp.get("password").toString());
            secret = RPCService.encode(secret);
            mapApp.put("password",secret);
        }
        
        if (mapApp.get("forestAdminPassword") != null) {
            // Unlike the top-level password, this value is encoded as stored, without a decryption
            // step.
            String strSecret = RPCService.encode(mapApp.get("forestAdminPassword").toString());
            mapApp.put("forestAdminPassword", strSecret);
        }
        String[] configNameList = {"domainSettings", "exchangeSettings", "forestSettings"};
        for (String strConfig : configNameList) {
            if(mapApp.get(strConfig) != null) {
                boolean bUpdated = false;
                List lst = (List) mapApp.get(strConfig);
                if( null != lst ) {
                    for (Iterator iterator = lst.iterator(); iterator.hasNext(); ) {
                        Map mapObject = (Map) iterator.next();
                        if(mapObject.containsKey("password")) {
                            String objSecret = (String) mapObject.get("password");
                            // A null password is not decrypted but is still passed to encode and
                            // written back.
                            if( null != objSecret ) {
                                objSecret = _connInstance.getDecryptedAttributeValue(objSecret);
                            }
                            objSecret = RPCService.encode(objSecret);
                            // The encoded value is registered with LogContext so that later log
                            // output can treat it as sensitive.
                            LogContext.addSensitiveValue(objSecret);
                            mapObject.put("password", objSecret);
                            bUpdated = true;
                        }
                    }
                    if (bUpdated) {
                        // The entry maps were already changed in place. This puts the same list
                        // back under the same key.
                        mapApp.put(strConfig, lst);
                    }
                }
            }
        }
    }
	
	/**
	 * Perform getObject operation for the shared Mail Box
	 * @throws SchemaNotDefinedException : throws if the schema is not defined
	 * @throws ObjectNotFoundException : throws if the given object is not found
	 * @throws ConnectorException : throws in case of Exceptions
     * @return Resource Object of object type "Shared Mailbox"
	 */
	public ResourceObject getObject(String identity, Map<String, Object> options)
			throws SchemaNotDefinedException, ObjectNotFoundException, ConnectorException {
		// Both a connector and a non-empty identity are required. Otherwise a ConnectorException
		// is thrown and no request is made.
		if(_connInstance != null && !Util.isNullOrEmpty(identity)) {

			// The service is fetched lazily from the connector and kept in the field for later
			// calls.
			if (_service == null) {
				_log.info(() -> "RPCService is null, trying to fetch the new RPCService instance from the connector");
				_service = _connInstance.getRPCService();
				if(_service==null)
					throw new ConnectorException("FATAL ERROR :: RPCService could not be initialized");
			}
			
			ResourceObject sharedMailboxRO = null;
            // Checked before any request is built, so a missing schema fails with
            // SchemaNotDefinedException rather than being wrapped below.
            if (_connInstance.getApplication().getSchema("sharedMailbox") == null) {
				throw new SchemaNotDefinedException("FATAL ERROR :: Schema for Shared Mail Box is not defined in the application. Cannot proceed with the request");
			}
			_schema = _connInstance.getApplication().getSchema("sharedMailbox");
			_log.info(() -> "Performing getObject operation to bring the Shared Mail Box attributes for: " + identity);
			
            List<String> schemaAttributes = null;
            Map dataMap = new HashMap();
            Map getSharedMB = null;
            
            try {
            	Application appObj = (Application) _connInstance.getConnectorServices().deepCopy(_connInstance.getApplication());
            	Map appAttributes = appObj.getAttributes();
                
                appAttributes = ADUtil.removeSpacesFromAppDNAttributes(appAttributes);
                encodePasswords(appAttributes);
                schemaAttributes = appObj.getSchema("sharedMailbox").getAttributeInternalOrNames();
                
                dataMap.put("Application", appAttributes);
                dataMap.put("objectType", "sharedMailbox");
                dataMap.put("schemaAttributes", schemaAttributes);
                dataMap.put(SHARED_MAILBOX_DN, identity);
                dataMap.put(SHARED_MAILBOX_REQUEST_TYPE, SHARED_MAILBOX_GETOBJECT);	
                RpcRequest req = new RpcRequest("ADConnector","getSharedMB",dataMap);
                
                //execute the request on IQService
                RpcResponse response = _service.execute(req);
                
                //process the response
                if(response != null) {
                    
                    _connInstance.processResponse(response);
                    
                    Map objTable = Util.otom(response.getResultAttributes());
                    if (!Util.isEmpty(objTable)) {
                        getSharedMB = (Map) objTable.get("sharedMBSingleObject");
                        // A response with results but no single object is reported as not found.
                        if(Util.isEmpty(getSharedMB)) {
                            throw new ObjectNotFoundException("FATAL ERROR :: The object with the given details was not found on the managed system ");
                        }
                        Object memberOfAttr = null;
                        if(getSharedMB.containsKey(ADLDAPConnector.ATTR_MEMBER_OF)) {
                            memberOfAttr = getSharedMB.remove(ADLDAPConnector.ATTR_MEMBER_OF);
                        }
                        sharedMailboxRO = _connInstance.defaultTransformObject(_schema, getSharedMB, true);
                        
                        if(sharedMailboxRO != null && memberOfAttr != null) {
                            sharedMailboxRO.setAttribute(ADLDAPConnector.ATTR_MEMBER_OF, memberOfAttr);
                        }
                    }
                }
            	
            }catch(Exception ex){
            	// Every failure inside the try is rethrown as ObjectNotFoundException, including
            	// ConnectorExceptions raised while processing the response.
            	throw new ObjectNotFoundException("Exception occurred while performing get object operation for shared mailbox user: "+ ex.getMessage(), ex);
            }
            // Null when the service returned no response or an empty result table.
            return sharedMailboxRO;
            		
		}else {
			throw new ConnectorException("The required information, connector instance and identity value, to fetch the ResourceObject for SharedMailBox are not provided");
		}
	}
	
	/**
     * Calls IQService and preloads the shared Mail Box data for users
     * @param iqserviceRequestIDSB contains existing requestID - returns new one in case of offset ran out [OUT]
     * @param readCachedData if previous data exists in cache, read from there
     * @param getObjAttributes optional attributes passed along with the request
     * @return map stores the shared mail boxes associated to the users
     */
	public Map<String, List<String>> callIQServiceToPreloadSharedMBforUsers(StringBuilder iqserviceRequestIDSB,
			boolean readCachedData, Map getObjAttributes) throws Exception {
        String iqServiceRequestID = null;
        // An empty builder is treated the same as no request id.
        if(iqserviceRequestIDSB != null && Util.isNotNullOrEmpty(iqserviceRequestIDSB.toString()))
        	iqServiceRequestID = iqserviceRequestIDSB.toString();
        Map objTable = null;
        List schemaAttributes = null;
        Map dataMap = new HashMap();
        Application appObj = (Application) _connInstance.getConnectorServices().deepCopy(_connInstance.getApplication());
        Map appAttributes = appObj.getAttributes();
        
        appAttributes = ADUtil.removeSpacesFromAppDNAttributes(appAttributes);
        encodePasswords(appAttributes);
        Schema sharedMBSchema = appObj.getSchema("sharedMailbox");
        String identityAttribute = "distinguishedName";
        
        if(sharedMBSchema != null) {
            schemaAttributes = sharedMBSchema.getAttributeInternalOrNames();
            identityAttribute = sharedMBSchema.getIdentityAttribute();
        }else {
            // Without a sharedMailbox schema, this fixed attribute list is sent and the identity
            // attribute stays distinguishedName.
            schemaAttributes = new ArrayList<String>();
            schemaAttributes.add("fullAccess");
            schemaAttributes.add("sendOnBehalf");
            schemaAttributes.add("sendAs");
            schemaAttributes.add("objectguid");
            schemaAttributes.add("distinguishedName");
        }
        
        if(null != schemaAttributes) {
            dataMap.put("schemaAttributes", schemaAttributes);
        }
                
        dataMap.put("Application", appAttributes);
        dataMap.put("objectType", "sharedMailbox");
        dataMap.put("identityAttribute", identityAttribute);
        
        // With readCachedData, data already cached by the service is requested instead of a fresh
        // preload.
        if(readCachedData) {
            dataMap.put(SHARED_MAILBOX_REQUEST_TYPE, "readCachedDataRequest");
        }else {
            dataMap.put(SHARED_MAILBOX_REQUEST_TYPE, "preloadRequest");
        }
        
        if (!Util.isEmpty(getObjAttributes)) {
            dataMap.put("getObjectAttrs", getObjAttributes);
        }
        
        RpcRequest req = new RpcRequest("ADConnector","getSharedMB",dataMap);
        if(iqServiceRequestID != null)
            req.setRequestId(iqServiceRequestID);
        
        RpcResponse response = _service.execute(req);
        
        if(response != null) {
            _connInstance.processResponse(response);
            iqServiceRequestID = response.getRequestId();
            boolean isCompleteFromIQService = response.isComplete();
            // The builder is overwritten only while the service reports more data pending. On the
            // final response it keeps the id that was sent.
            if(iqserviceRequestIDSB != null && !isCompleteFromIQService && Util.isNotNullOrEmpty(iqServiceRequestID)) {
            	iqserviceRequestIDSB.setLength(0);
            	iqserviceRequestIDSB.append(iqServiceRequestID);
            }
            
            objTable = Util.otom(response.getResultAttributes());
            if (!Util.isEmpty(objTable)) {
                // Replaces the shared field. When the result table is empty, the map from the
                // previous call is returned again.
                _userToSharedMB = (Map<String, List<String>>) objTable.get("userTosharedMBMap");
            }
        }
        return _userToSharedMB;
                
    }
	
	/***
	 * This method sends request to the service to clear the userTosharedMBMap from IQService cache
	 * @param iqserviceRequestId to get the cached data on IQService
	 * @throws Exception 
	 */
	public void callIQServiceToClearCachedData(String iqserviceRequestId) throws Exception {
		
		Map dataMap = new HashMap();
        dataMap.put("objectType", "sharedMailbox");
        dataMap.put(SHARED_MAILBOX_REQUEST_TYPE, "clearPreloadDataRequest");
        
        Map appAttributes = new HashMap();
        // The clear request carries only a placeholder application map, so no credentials are
        // encoded or sent.
        appAttributes.put("placeholder", "placeholder");
        
        dataMap.put("Application", appAttributes);
        
        RpcRequest req = new RpcRequest("ADConnector","getSharedMB",dataMap);
        // The request id selects which cached preload data the service clears.
        if(iqserviceRequestId != null)
            req.setRequestId(iqserviceRequestId);
        _service.execute(req);
	}
	
	/**
	 * Getter method for _userToSharedMB instance variable to retrieve 
	 * preloaded shared mail box aggregation data
	 * @return userToSharedMB
	 */
	public Map<String, List<String>> getUserToSharedMB() {
		// This is the same map instance that the last preload call returned, not a copy.
		return _userToSharedMB;
	}
	
	/**
	 * Inner class representing a Shared Mailbox iterator
	 * Provides access to Shared Mailbox data gathered using IQService requests.
	 *
	 */
	public class SharedMailboxIterator extends AbstractObjectIterator<ResourceObject> {

		String _identityAttribute = null;
		List<Map<String, Object>> sharedMBList = new ArrayList<Map<String,Object>>();
		String _iqServiceRequestID = null;
		boolean _isCompleteFromIQService = false;
		boolean _isAppconfigInitiated = false;
		
		/**
		 * Constructor to fetch only shared Mail Box objects iterator
		 * @param schema: Shared Mail Box Schema
		 */
		public SharedMailboxIterator(Schema schema) {
			super(schema);
			// Assigns the enclosing utility's _schema, not a field of the iterator, so creating an
			// iterator changes the schema that getObject and next() pass to defaultTransformObject
			// until getObject sets it again.
			_schema = schema;
			_identityAttribute = schema.getIdentityAttribute();
		}

		@Override
		public boolean hasNext() {
			// A new page is requested only when the current one is drained and the service has not
			// yet reported completion. Once isComplete is true, an empty list ends the iteration.
			if (!_isCompleteFromIQService && Util.isEmpty(sharedMBList)) {
				getNextPage();
			}
			return !Util.isEmpty(sharedMBList) ? true : false;
		}

		@Override
		public ResourceObject next() {
			// Always takes the head of the list. The entry is removed further down, after the
			// transform, so each call consumes exactly one object.
			Map sharedMBObj = (Map) sharedMBList.iterator().next();
			ResourceObject sharedMBRO = null;
			try {
				if(!Util.isEmpty(sharedMBObj)) {
				    Object memberOfAttr = null;
				    // memberOf is taken out of the raw map before defaultTransformObject runs and
				    // set back unchanged afterwards. The raw map itself is left without the key.
				    if(sharedMBObj.containsKey(ADLDAPConnector.ATTR_MEMBER_OF)) {
				        memberOfAttr = sharedMBObj.remove(ADLDAPConnector.ATTR_MEMBER_OF);
				    }
				    sharedMBRO = _connInstance.defaultTransformObject(_schema, sharedMBObj, true);
				    
				    if(sharedMBRO != null && memberOfAttr != null) {
				        sharedMBRO.setAttribute(ADLDAPConnector.ATTR_MEMBER_OF, memberOfAttr);
				    }
				}
			}catch(Exception e){
				_log.warn(() -> "Error occurred while getting the next object. Skipping the object");
			}
			// Removal also happens when the transform threw. A bad entry is skipped and null is
			// returned for it, instead of the same entry being retried on every call.
			sharedMBList.remove(sharedMBObj);
			return sharedMBRO;
		}

		@Override
		public void close() {
		//Nothing to close here
		}

		/**
		 * Helper method to make request to the IQService and get the object from it
		 */
		public void getNextPage() {			
			List<String> schemaAttributes = null;
			Map objTable = null;

			try {
				// Init runs at most once per iterator. A failure leaves the flag false, so it is
				// tried again before the next page.
				if (!_isAppconfigInitiated) {
					try {
						_connInstance.getADApplicationConfig().init();
						_isAppconfigInitiated = true;
					} catch (Exception e) {
						// a failed app config init is logged and retried on the next page
						_log.error(() -> _connInstance.get_requestID() + " Exception occurred while initialising application config", e);
					}
				}
			    
			    Map dataMap = new HashMap();
			    // encodePasswords rewrites secrets inside the map it receives, so it works on the
			    // attributes of the deepCopy result rather than on the connector's own
			    // application.
			    Application appObj = (Application) _connInstance.getConnectorServices().deepCopy(_connInstance.getApplication());
			    Map appAttributes = appObj.getAttributes();
                
                appAttributes = ADUtil.removeSpacesFromAppDNAttributes(appAttributes);
                // Removed only from the copy sent with the page request. getObject and the preload
                // call send it unchanged.
                if(appAttributes != null)
                    appAttributes.remove("backUpAttributes");
                encodePasswords(appAttributes);
                schemaAttributes = appObj.getSchema("sharedMailbox").getAttributeInternalOrNames();
                
                dataMap.put("Application", appAttributes);
                dataMap.put("objectType", "sharedMailbox");
                dataMap.put("schemaAttributes", schemaAttributes);	
            
				RpcRequest req = new RpcRequest("ADConnector","getSharedMB",dataMap);
				// The request id carries the paging state. The first page is requested without
				// one, and every later page sends the id returned by the previous response.
				if(_iqServiceRequestID != null)
					req.setRequestId(_iqServiceRequestID);
			
				RpcResponse response = _service.execute(req);
			
				if(response != null) {
				    _connInstance.processResponse(response);
				    _iqServiceRequestID = response.getRequestId();
				    _isCompleteFromIQService = response.isComplete();
				    objTable = Util.otom(response.getResultAttributes());
				    
				    if(!Util.isEmpty(objTable)) {
				        sharedMBList = (List<Map<String, Object>>) objTable.get("sharedMBObjects");
				    }
				}
				
			}catch(Exception e){
			    _log.error(() -> _connInstance.get_requestID() + " Exception occurred while aggregating Shared Mailbox", e);
			    // hasNext cannot throw checked exceptions, so every failure while fetching a page
			    // is rethrown unchecked and stops the iteration.
			    throw new RuntimeException(e);
			}
		}		
	}
	
}
