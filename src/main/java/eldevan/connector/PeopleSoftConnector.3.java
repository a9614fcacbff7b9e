package eldevan.connector;

import connector.common.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorException;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import eldevan.connector.peoplesoft.PeopleSoft;
import eldevan.connector.peoplesoft.PeopleSoftDirectExceptionOpTypes;

public class PeopleSoftConnector extends AbstractConnector {

	private Class<?> _oAPI;

	private PeopleSoft.ComponentInterface _ci;

	private PeopleSoft.ComponentInterface _routeControlCI;

	private PeopleSoftDirectExceptionOpTypes _exceptionOperationTypes;

	private boolean _serverConnected;

	private Map<String, Object> mapAttVal;
	
	private String _ciName;
	
	private Map<String, String> _routeControlWithDescp;
	
	private String _ciNameRouteControl;
	
	private Map<String, List<String>> _ciGetKeys;
	
	private boolean _isNetworkError;
	
	private Map<String, Map<String, Object>> _cachedRoleObjectMap;
	
	PsftOperations _psftOpr;
	
	private static enum PsftOperations {
		GET, ITERATE
	}

	public void getCI(PeopleSoft.ComponentInterface ci, String id) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put(getIdentityAttribute(), id);
		String ciName = (String) config.getTypedAttribute(
				"componentInterface", objectType);
		List<String> lstGetKeys = (List<String>) _ciGetKeys.get(ciName);
		setCachedGetKeys(dataMap, lstGetKeys);
		ci = _ci;
		ci.get();
	}
	
	@Override
	public List<Feature> getSupportedFeatures(String objectType) {
		// The same features are reported for every object type.
		List<Feature> features = new ArrayList<Connector.Feature>();
		features.add(Feature.CREATE);
		features.add(Feature.GET);
		features.add(Feature.ITERATE);
		features.add(Feature.DELETE);
		features.add(Feature.UPDATE);
		features.add(Feature.SET_PASSWORD);
		features.add(Feature.ENABLE);
        features.add(Feature.DISCOVER_SCHEMA);
		return features;
	}

	public Schema discoverSchema() throws ConnectorException {
		PeopleSoft.PropertyInfoCollection propInfoCollection;
		Schema schema = new Schema();
		try {

			// Initializes only when a configuration exists and no connection is loaded yet.
			if (config != null && _oAPI == null) {
				initializeAllCI();
			}
			if (!_serverConnected) {
				if (log.isErrorEnabled()) {
					log
							.error("Connection to the server could not be established...");
				}
				throw new ConnectorException(
						"Connection to the server could not be established...");
			}
			propInfoCollection = _ci.getPropertyInfoCollection();

			schema = getPSSchema(propInfoCollection, schema);
		} catch (ConnectorException e) {
			errorHandler(e);
		} finally {
			// The component interface is reset even when discovery fails, so the next call starts
			// from a clean state.
			this.resetCI();
		}
		
		return this.schema;
	}

	private Schema getPSSchema(
			PeopleSoft.PropertyInfoCollection propInfoCollection, Schema schema)
			throws ConnectorException {
		try {
			long attCount = propInfoCollection.getCount();
			// A component interface with no properties has nothing to map into a schema, so this
			// is an error.
			if (attCount == 0) {
				throw new ConnectorException(
						"No attributes found for the Component Interface Specified");
			}
			for (long l = 0; l < attCount; l++) {
				PeopleSoft.PropertyInfo propInfo = propInfoCollection.item(l);
				String attName = propInfo.getName();

				long dataType = propInfo.getType();
				Schema.Type type = null;

				// Property type codes map onto schema types; any code not listed falls back to
				// STRING.
				switch ((int) dataType) {
				case 0:
					type = Schema.Type.STRING;
					break;
				case 1:
					type = Schema.Type.STRING;
					break;
				case 2:
					type = Schema.Type.LONG;
					break;
				case 3:
					type = Schema.Type.LONG;
					break;
				case 4:
					type = Schema.Type.DATE;
					break;
				case 5:
					type = Schema.Type.TIME;
					break;
				case 6:
					type = Schema.Type.DATETIME;
					break;
				default:
					type = Schema.Type.STRING;
					break;
				}

				schema.addAttribute(attName, type);
				/*
				 * Recursion into collection properties is disabled.
				 */
				boolean recurse = false;
				if (recurse) {
					boolean attIsCollection = propInfo.isCollection();
					if (attIsCollection) {
						PeopleSoft.PropertyInfoCollection complexCollection = propInfo
								.getPropertyInfoCollection();
						this.getPSSchema(complexCollection, schema);
					}
				}
			}
		} catch (ConnectorException e) {
			errorHandler(e);
		}

		return schema;
	}

	/**
	 * Empty IDTypes content is removed, and only the first entry is checked. If its first
	 * attribute entry is empty, the whole IDTypes key goes when IDType is blank; otherwise only
	 * that entry's Attributes key is removed.
	 */
	public Map<String, Object> processMapForIDTypesAttribute(Map<String,Object> mapForIDTypes)
	{
		List<Map<String,Object>> mapList = (List) mapForIDTypes.get("IDTypes");
		if(!Util.isEmpty(mapList)){
			// An empty first entry drops the whole IDTypes key.
			if(Util.isEmpty(mapList.get(0)))
			{
				mapForIDTypes.remove("IDTypes");
			}
			else
			{
			// only the first IDType entry is examined
			Iterator<Map<String,Object>> hashMapItr = mapList.iterator();
			if (hashMapItr.hasNext()) {
				Map<String,Object> mapForIDType = hashMapItr.next();
				List<Map<String,Object>> mapListAttributes = (List)mapForIDType.get("Attributes");
				if(Util.isEmpty(mapListAttributes.get(0)))
				{
				 if(log.isDebugEnabled())
					 
					 log.debug(" Removing the empty attribute values of IDType attribute.");
				 	if(Util.isNullOrEmpty((String)mapForIDType.get("IDType")))
				 	{
				 		mapForIDTypes.remove("IDTypes");
				 	}
				 	else
				 	{
				 		mapForIDType.remove("Attributes");
					}
				}
			}
			}
				
		}
		return mapForIDTypes;
	}
	
	public Map<String, Object> read(String nativeIdentifier)
			throws ConnectorException, ObjectNotFoundException,
			UnsupportedOperationException {
		Map<String, Object> map = null;	
		// Only an UNKNOWN type becomes READ, so a read issued inside another operation keeps that
		// operation's type for exception handling.
		_exceptionOperationTypes =
			(_exceptionOperationTypes == PeopleSoftDirectExceptionOpTypes.UNKNOWN) ?
			PeopleSoftDirectExceptionOpTypes.READ : _exceptionOperationTypes;
		
		LoggerUtil.setNativeIdentity(nativeIdentifier);
			
		if (nativeIdentifier == null) {	
			throw new IllegalArgumentException("nativeIdentitifier is required");
		}
		if (log.isDebugEnabled()) {
			log.debug(" read() on Native ID :" + nativeIdentifier);
		}
		try {
			// During iteration the component interfaces are already set up, so initializeAllCI is
			// skipped to keep the iterator's session and state.
			if(_psftOpr!=PsftOperations.ITERATE)
			{
				initializeAllCI();
			}
			if("group".equals(objectType) && Util.isNotNullOrEmpty(nativeIdentifier))
			{
				map =  getRolesRouteControl(nativeIdentifier);
			}
			else {
				map = getIdentity(nativeIdentifier);
			}
		} catch (ObjectNotFoundException e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while reading account", e);
			}
			throw e;
		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while reading account", e);
			}
			parseException(e);
			// Session, network and timeout failures are rethrown instead of going to errorHandler,
			// so the caller sees them as they are.
			if(_isNetworkError)
			{
				throw e;
			}			
			errorHandler(e);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while read for nativeIdentity "
						+ nativeIdentifier, e);
			}
		} finally {
			this.resetCI();
		}
		
		return map;
	}

	private void fetctRouteControlObject(String routeControlName) throws  ObjectNotFoundException {
		Map<String, Object> routeControlMap = null;
		Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("RouteControl",routeControlName);
			setGetKeys(_routeControlCI, dataMap ,_ciNameRouteControl);

		boolean roleId = _routeControlCI.get();
		
		if (roleId) {
			log.debug("Native ID :" + routeControlName + " found");
			
			routeControlMap = readItemForRouteControl(_routeControlCI);
			
		}
		
		if(!Util.isEmpty(routeControlMap))
		{
			// A description is cached only when both the name and the description came back.
			if(routeControlMap.containsKey("RouteControl") && routeControlMap.containsKey("RouteControlDescription")){
				_routeControlWithDescp.put((String)routeControlMap.get("RouteControl"), (String)routeControlMap.get("RouteControlDescription"));
			}
			resetCI(_routeControlCI);
		}
		else
		{
			throw new ObjectNotFoundException(objectType + " : " + routeControlName
					+ " does not exist ");
		}
	
	}
	
	private Map<String, Object> getRolesRouteControl(String nativeIdentifier ) throws ConnectorException , ObjectNotFoundException , UnsupportedOperationException
	{
		Map<String, Object> map = null;
		
		if (log.isDebugEnabled()) {
			log.debug("PeopleSoftConnector :: " + "getRolesRouteControl(): " + "START \n getRolesRouteControl() " +
					"on Native ID :" + nativeIdentifier);
		}
		try {
			String roleNameAttr = nativeIdentifier; 
			String routeControlName = null;
			Map<String, Object> routeControlObjectMap = null;
			Map<String, Object> roleObjectMap = null;
			
			// A group identity has the form role::routeControl, split at the first "::";
			// "ADMIN::RC1" gives role "ADMIN" and route control "RC1".
			if(nativeIdentifier.indexOf("::") > -1 ){
				roleNameAttr= nativeIdentifier.substring(0, nativeIdentifier.indexOf("::"));
				routeControlName= nativeIdentifier.substring(nativeIdentifier.indexOf("::") + 2,nativeIdentifier.length());  
				
			// The route control is fetched only while the description cache is empty; after that,
			// names not in the cache get no route control data.
			if(Util.isEmpty(_routeControlWithDescp)){
				fetctRouteControlObject(routeControlName);
			}
			if (_routeControlWithDescp.containsKey(routeControlName)) {
				routeControlObjectMap = new HashMap<String, Object>();
				routeControlObjectMap.put("RouteControl", routeControlName);
				routeControlObjectMap.put("RouteControlDescription", _routeControlWithDescp.get(routeControlName));
			}
			
		}
			roleObjectMap = new HashMap<String, Object>();

			if (_cachedRoleObjectMap.containsKey(roleNameAttr))
				roleObjectMap = _cachedRoleObjectMap.get(roleNameAttr);
			else{
				roleObjectMap = getIdentity(roleNameAttr);
				// Each cache miss replaces the whole cache, so it holds only the most recently
				// read role.
				_cachedRoleObjectMap = new HashMap<String, Map<String,Object>>();
				_cachedRoleObjectMap.put(roleNameAttr, roleObjectMap);
			}
			
			map = mergeRolesAndRouteControlsMap(roleObjectMap, routeControlObjectMap);
			
			if(Util.isEmpty(map))
			{
				throw new ObjectNotFoundException(objectType + " : " + nativeIdentifier
						+ " does not exist ");
			}
			map.put(schema.getIdentityAttribute(), nativeIdentifier);
			
			
		} catch (ObjectNotFoundException e) {
			throw e;
		} catch (ConnectorException e) {
			parseException(e);
			if(_isNetworkError)
			{
				throw e;
			}			
			errorHandler(e);
		} finally {
			this.resetCI();
		}
		
		return map;
	}
	
	private Map<String, Object> mergeRolesAndRouteControlsMap(Map<String, Object> roleObjectMap, Map<String, Object> routeControlObjectMap)
	{
		Map<String, Object> resourceObjectMap = null;
		// A role map that is empty or has no ROLENAME gives null, which the caller reports as not
		// found.
		if(!(Util.isEmpty(roleObjectMap) || !roleObjectMap.containsKey("ROLENAME"))) 
		{
			resourceObjectMap = new HashMap<String, Object>();
			resourceObjectMap.putAll(roleObjectMap);
			if (log.isDebugEnabled()) {
				log.debug("Role details populated ");
			}
			if(!Util.isEmpty(routeControlObjectMap))
			{
				// Route control values are added last and overwrite role values with the same key.
				resourceObjectMap.putAll(routeControlObjectMap);	
				if (log.isDebugEnabled()) {
					log.debug("Route Control details populated ");
				}
			}
		}
			
		return resourceObjectMap;

	}
	
	private Map<String, Object> getIdentity(String nativeIdentifier)
	throws ConnectorException, ObjectNotFoundException,
	UnsupportedOperationException {

		
		Map<String, Object> map = null;
		
		if (nativeIdentifier == null) {	
			throw new IllegalArgumentException("nativeIdentitifier is required");
		}
		if (log.isDebugEnabled()) {
			log.debug(" readIdentity() on Native ID :" + nativeIdentifier);
		}
		try {
			// Connects lazily on first use, when no API class has been loaded yet.
			if(_oAPI==null)
			{
				configure(this.objectType, this.config);
				connectToServer();
			}
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put(getIdentityAttribute(), nativeIdentifier);
			mapAttVal.putAll(dataMap);

			// Get keys are cached per component interface name; setGetKeys is used only when no
			// list is cached yet.
			List<String> lstGetKeys = (List<String>) _ciGetKeys.get(_ciName);
			if (lstGetKeys == null) {
				setGetKeys(dataMap);
			} else {
				setCachedGetKeys(dataMap, lstGetKeys);
			}
			boolean ret = _ci.get();
			if (ret == true) {
				if (log.isDebugEnabled()) {
					log.debug(objectType + " ID :" + nativeIdentifier + " found");
					}
				map =  processMapForIDTypesAttribute(readItem(_ci));
				// Post-processing runs before the identity attribute is added, so that attribute
				// is always present on a non-empty result.
				buildResourceObjects(map,objectType);
				if((null != map) && (!(map.isEmpty()))){
					map.put(schema.getIdentityAttribute(), nativeIdentifier);
				}
			}
			else{
				throw new ObjectNotFoundException(" Entity does not exist " + nativeIdentifier);
			}

			
		} catch (ObjectNotFoundException e) {
			// Rethrown with a fresh message so every not-found case reads the same.
			throw new ObjectNotFoundException(" Entity does not exist " + nativeIdentifier);
		} catch (ConnectorException e) {
			parseException(e);
			if(_isNetworkError)
			{
				throw e;
			}
			
			errorHandler(e);
		} finally {
			this.resetCI();
			}
	return map;
	}
	
	private void buildResourceObjects(Map<String, Object> map,String objectType) {
		if("account".equals(this.objectType)) {
			// Password fields are always removed from returned accounts.
			map.remove("Password");
			map.remove("ConfirmPassword");
			Object _emails = map.get("EmailAddresses");
			if(_emails != null) {
				List emails = asList(_emails);
				if(!emails.isEmpty()) {
					String primary = null;
					for(Object _email : emails) {
						Map email = (Map)_email;
						String address = (String)email.get("EmailAddress");
						String _primary = (String)email.get("PrimaryEmail");
						boolean isPrimary = _primary != null && "Y".equals(_primary);
						// The first address marked "Y" wins; a single address counts as primary
						// even without the flag. If none qualifies, PrimaryEmailAddress is set to
						// null.
						if(address != null && (isPrimary || 1 == emails.size())) {
							primary = address;
							break;
						}
					}
					map.put("PrimaryEmailAddress", primary);
				}
			}
			Object acctLock = map.get("AccountLocked");
			// An AccountLocked value of "1" marks the account disabled.
			if(acctLock != null && "1".equals(acctLock.toString())) {
				map.put("IIQDisabled", new Boolean(true));
			}
			if(null!=map.get("Roles"))
				copyRoleNamesList(map,"Roles","RoleName_1", "roleNames");
		} else if("group".equals(this.objectType)) {
			copyNamesList(map,"PSROLECLASS","CLASSID", "RolePermissionLists");
			copyNamesList(map,"PSROLECANGRANT","GRANTROLENAME", "Roles that can be granted");
			copyNamesList(map,"PSROLEGRANTORVW","GRANTROLENAME_1", "Roles that can grant");		
		} else if( "group".equals(objectType) ) {
			copyNamesList(map,"PSROLECLASS","CLASSID", "RolePermissionLists");		
		}
	}
	
	
	public void parseException(Exception e)
	{		
		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter);
		e.printStackTrace(pWriter);
		
		String strStackTrace = sWriter.toString();
		// The whole printed stack trace is searched, so a matching phrase in any chained cause
		// also sets the network error flag.
		if (	(strStackTrace.indexOf("Invalid Session") != -1 ||
				strStackTrace.indexOf("Network Error")  != -1  )||
				strStackTrace.indexOf("Timeout Error") != -1 
		)
				{
			_isNetworkError = true;
				}
		else
		{
			if (log.isInfoEnabled()) {
				log.info("parseException():: Exception is ", e);
			}
		}

	}	

}
