package branobex.connector.sm;

import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 *
 * Il connettore SM gestisce l'accesso ad un applicativo in esecuzione su un mainframe.
 * 
 *
 */
public class SMConnector extends AbstractConnector {

	/** Tracer */
	private static Log log;

	/**
	 * {@inheritDoc}
	 * 
	 * @see AbstractConnector#getSupportedFeatures()
	 */
	public List<Application.Feature> getSupportedFeatures() {
		
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		features.add(Application.Feature.PROXY);
		features.add(Application.Feature.ENABLE);
		features.add(Application.Feature.UNLOCK);
		features.add(Application.Feature.AUTHENTICATE);
		return features;
	}	
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see AbstractConnector#getDefaultAttributes()
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();		
		//	Add the default connector attributes to the config list.
		config.add(new AttributeDefinition("host", AttributeDefinition.TYPE_STRING, "SM Host", true));
		config.add(new AttributeDefinition("port", AttributeDefinition.TYPE_STRING, "SM Port", true));
		config.add(new AttributeDefinition("MscsName", AttributeDefinition.TYPE_STRING, "MSCS Name", true));
		config.add(new AttributeDefinition("MscsType", AttributeDefinition.TYPE_STRING, "MSCS Type", true));
		config.add(new AttributeDefinition("Protocol", AttributeDefinition.TYPE_STRING, "SM Protocol", false));
		config.add(new AttributeDefinition("Encryption", AttributeDefinition.TYPE_STRING, "SM Encryption", false));
		config.add(new AttributeDefinition("user", AttributeDefinition.TYPE_STRING, "SM User", true));
		config.add(new AttributeDefinition("password", AttributeDefinition.TYPE_SECRET, "SM UserPassword", false));
	    // The page size is stored as a string with default "1000".
	    config.add(new AttributeDefinition("pageSize", AttributeDefinition.TYPE_STRING, "How many object to get in a single page", true, "1000"));		
		// This attribute is multi-valued, with defaults from getDefaultAuthAttrs.
		AttributeDefinition attr = new AttributeDefinition("authSearchAttributes", AttributeDefinition.TYPE_STRING, "Attribute that will be used when authenticating to this application using pass-through authentication", false, getDefaultAuthAttrs());
		attr.setMulti(true);
		config.add(attr);
		return config;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see AbstractConnector#getDefaultSchemas()
	 */	
	public List<Schema> getDefaultSchemas() {
		
		// No default schemas are supplied.
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see AbstractConnector#getConnectorType()
	 */
	public String getConnectorType() {
		
		return "Service Manager";
	}


	/**
	 * Looks up account objects matching the given identity or filter.
	 * 
	 * @param objectType Type of object.
	 * @param filter Filter that defines criteria search. 
	 * @param identity Identity of the searched object; taken from the filter when null.
	 * 
	 * @return List of map of filtered objects.
	 * 
	 * @throws ObjectNotFoundException Object not found.
	 * @throws ConnectorException
	 */
	public List<Map<String, Object>> getObjectUsingFilter(String objectType, Filter filter, String identity) throws ConnectorException {

		String strUniqueAttributeName = new String("USER_ID");
		
		List<Map<String, Object>> objectList = null;
		Schema objidSchema = null;
		
		if (objectType.equals("account")) {
			try {
				
				// Without an identity, take it from the first child of the composite filter.
				if (identity == null)
				{
					Filter.CompositeFilter cf = (Filter.CompositeFilter) filter;
					List<Filter> lf = cf.getChildren();

					for (Filter f : lf) {
						Filter.LeafFilter lf1 = (Filter.LeafFilter) f;
						identity = (String) lf1.getValue();
						break;
					}
				}
				
				objidSchema = getApplication().getSchema(objectType);
				SMWrapper objWrp = getSMWrapper(null);
				objectList = objWrp.getUsersUsingFilter(identity, objidSchema, getApplication());
				
				// Groups are added only when exactly one user matches. The entry is removed,
				// enriched and appended again, so the list still holds one map. Zero or several
				// matches are returned without groups.
				if (objectList.size() == 1) {
					String smGroupAttrName = new String("");
					
					Map<String, Object> m_objObjectId = new HashMap<String, Object>();
					
					objectList.contains(strUniqueAttributeName);
						
					m_objObjectId = objectList.get(0);
					
					// Get groups for Users
					objectList.remove(0);
					
					if (objidSchema.getAttributeDefinition("groups") != null)
						smGroupAttrName = "groups";
					
					List<String> smGroupListNames = new ArrayList<String>();
					if (smGroupAttrName != null && smGroupAttrName.equals("groups")) {
						SMWrapper objWrpGroup = getSMWrapper(null);
						smGroupListNames = objWrpGroup.getConnections((String) m_objObjectId.get("USER_ID"));
						  if (log.isTraceEnabled()) {
							  log.trace(new StringBuilder("ThreadId: ").append(Thread.currentThread().getId()).append(" connectionList: ").append(smGroupListNames).toString());
						  }
						m_objObjectId.put(smGroupAttrName, smGroupListNames);
						
					}
					
					
					objectList.add(m_objObjectId);
				}
			}
			catch(ObjectNotFoundException oe) {
				// Not-found is rethrown as it is, so callers can tell it apart. Every other
				// exception is wrapped in a ConnectorException.
				throw oe;
			} catch (Exception e) {
				throw new ConnectorException(e);
			}
		}

		return objectList;
	}

	
	/**
	 * {@inheritDoc}
	 * 
	 * @see AbstractConnector#iterateObjects(String, Filter, Map)
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {

        validateFilters();
        
		SMIterator myIterator = null;
		
		// Containers are given as a ';' separated list.
		String containers = getStringAttribute("container");
		List<String> cont = null;
		if(containers != null) {
			cont = new ArrayList<String>();
			// StringTokenizer skips empty tokens, so "A;;B" gives [A, B] and an empty string gives
			// an empty list. A missing attribute leaves cont null.
			StringTokenizer st = new StringTokenizer(containers, ";");
			while(st.hasMoreTokens())
				cont.add(st.nextToken());
		}
											
		// Role and source aggregation fail here, before any iterator is built, when the agent
		// version does not support them.
		if(objectType.equals("role")||objectType.equals("source"))
			validateRoleAndSourceAggregationSupported(objectType,"Aggregation");

		Schema schema = getSchema(objectType);
		myIterator = new SMIterator(schema, filter, objectType, options,cont);
			
		
		// The iterator is prepared before it is handed back.
		myIterator.prepare();

		return myIterator;
	}
    
    /**
     * The agent version is first taken from the gateway details. If it is missing or too old, the
     * admin password is pushed to a new wrapper and the connection is asked again. The final throw
     * lies outside the try, so it reaches callers unwrapped.
     */
    private void validateRoleAndSourceAggregationSupported(String objectType,String operationType)throws ConnectorException
    {
    	try {
    		SMWrapper objaggr = getSMWrapper(null);
			String agentVersion = "";
			Map<String,String> smDataMap = objaggr.getCGDetails();
			agentVersion = smDataMap.get("MF Agent Version");		
			
			if (Util.isNotNullOrEmpty(agentVersion)) {
				if (SMCommon.isRoleAndSourceTypeSupportedForAgent(agentVersion))
					return;
			}
			String strAdminPwd = getStringAttribute("password");
			SMWrapper objaggrTemp = getSMWrapper(null);
			objaggrTemp.updateAdminPwd(strAdminPwd);
			if (SMCommon.isRoleAndSourceTypeSupportedForAgent(objaggrTemp.m_objConnectSM.getAgentVersion())) {
				return;
			}
    	}
    	catch(Exception e) {
    		throw new ConnectorException(e);
    	}
		throw new InvalidConfigurationException(operationType + " for " + objectType + " is not supported.", "Upgrade Mainframe Connector to the latest version.",null);
    }
    
    /**
     * Uses the same two-step version check as validateRoleAndSourceAggregationSupported, but
     * answers false instead of throwing.
     */
    private boolean isRoleAndSourceProvisioningSupported() throws ConnectorException
	{
		try {
			SMWrapper objWrp = getSMWrapper(null);
			String agentVersion = "";
			Map<String,String> smDataMap = objWrp.getCGDetails();
			agentVersion = smDataMap.get("MF Agent Version");		
			
			if (Util.isNotNullOrEmpty(agentVersion)) {
				if (SMCommon.isRoleAndSourceProvisioningSupportedByAgent(agentVersion))
					return true;
			}
			
			String strAdminPwd = (String) this.getAttribute("password");
			SMWrapper objWrpTemp = getSMWrapper(null);
			objWrpTemp.updateAdminPwd(strAdminPwd);
					
			if (SMCommon.isRoleAndSourceProvisioningSupportedByAgent(objWrpTemp.m_objConnectSM.getAgentVersion())) {
				return true;
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		
		return false;
	}
		

	/**
	 * Builds a resource object from the attribute map, converting direct permissions
	 * into Permission objects when the schema includes permissions.
	 */	
	public ResourceObject buildResourceObjectFromMap(Schema schema, Map<String,Object> attributes,boolean disableOnePhaseAggregation) 
																						throws ConnectorException {
		
		ResourceObject obj = defaultTransformObject(schema, attributes, false);

		// With one-phase aggregation disabled, every built object is flagged incomplete.
		if(disableOnePhaseAggregation)
			obj.setIncomplete(true);
		
		// Exactly two entries, USER_ID and groups, mark a group-only update: schema attributes are
		// not nulled, no status is derived and the object is not marked final. Any other map is
		// treated as a full record.
		if (attributes.containsKey("USER_ID") == true && attributes.containsKey("groups") == true && attributes.size() == 2)
		{
			Object groupValue = obj.getAttribute("groups");
		
			if (groupValue == null) {
				obj.setAttribute("groups", null);
			}
		}
		else {
			addNullAttributesToMap(obj,schema,attributes);
			// Status flags are derived only for account objects.
			if(schema.getObjectType().equals("account"))
				setAccountStatus(attributes,obj);
			obj.setFinalUpdate(true);
		}

		// When the schema has no permissions, directPermissions is removed from the object. When
		// the list itself is null, the transformed value is left in place.
		if (attributes.containsKey("directPermissions")) {

	    	if (schema.includePermissions()) {
	    	
    			if (log.isTraceEnabled()) {
        		  log.trace(new StringBuilder("ThreadId: ").append(Thread.currentThread().getId()).append(" Converting DirectPermissions into Permission Object ").toString());
        		}
    	    	String smMultiColumnSeperator = SMCommon.getAttribute(getApplication(), "multiColumnSeperator", new String());
    	    	// The separator falls back to "#" when the lookup yields null.
    	    	if (smMultiColumnSeperator == null)
    	    		smMultiColumnSeperator = "#";	// Default multi column seperator string
	    		
	    		List <String> lsDirectPermissions = (List<String>)attributes.get("directPermissions");
	    		List <Permission> p_lsDirectPermissions = new ArrayList<Permission>();
	    		
	    		if (lsDirectPermissions != null) {
	    			
	    			for (String p_str : lsDirectPermissions) {
	    				
	    				StringBuffer anoteStr=new StringBuffer();
						// String.split takes a regular expression and drops trailing empty parts.
						// With "#", "A#B#R#x#y" gives target "A#B", rights "R" and annotation
						// "x#y#", since a separator follows every extra part. Entries with fewer
						// than four parts, such as "A#B#R#", add no Permission.
						String[] strarray = p_str.split(smMultiColumnSeperator);
						if(strarray.length > 3 ) {
			    			String rights = "";
			    			String target = "";
			    			target = strarray[0] + smMultiColumnSeperator + strarray[1];
		    				rights = strarray[2];
		    			 	// An empty rights column becomes "ACCESS".
		    			 	if(rights.equals("") || rights == null)	{
		    			 		rights = "ACCESS";
		    			 	}
		    			 	Permission p = new Permission();
							p.setRights(rights);
							p.setTarget(target);
		    			 		
		    			 	for(int indx=3;indx<strarray.length;indx++)	{
		    			 		anoteStr.append(strarray[indx]);
		    			 		anoteStr.append(smMultiColumnSeperator);
		    			 	}
								
		    			 	p.setAnnotation(anoteStr.toString());
		    			 	p_lsDirectPermissions.add(p);

    		    		}
					    		
    	    				
    	    			}
    	    			obj.setAttribute("directPermissions", p_lsDirectPermissions);
    	    		}
    	    	}
    	    	else
    	    		obj.remove("directPermissions");
    	    }	
		
		return obj;		

	}
	
	private void setAccountStatus(Map<String,Object> attributes, ResourceObject rObj)
	{
		String ruSuspend = "";
		if (attributes.containsKey("RU_SUSPENDED"))
			ruSuspend = (String) attributes.get("RU_SUSPENDED");
		
		String userSta = "";
		if (attributes.containsKey("User_STA"))
			userSta = (String) attributes.get("User_STA");
		
		String ruLocked = "";
		if (attributes.containsKey("RU_LOCKED"))
			ruLocked = (String) attributes.get("RU_LOCKED");
		
		// Missing status keys count as empty strings, so they match neither "Y" nor "N" below.
		// With User_STA "1", the account is disabled unless it is only locked. With any other
		// value, IIQDisabled is only ever set false.
		if (userSta.equals("1"))
		{
			if (ruSuspend.equals("Y"))
				rObj.setAttribute("IIQDisabled", new Boolean(true));
			else {
				if (!ruLocked.equals("Y"))
					rObj.setAttribute("IIQDisabled", new Boolean(true));
			}
			
			if (ruLocked.equals("Y"))
				rObj.setAttribute("IIQLocked", new Boolean(true));
			else {
				if (ruLocked.equals("N"))
					rObj.setAttribute("IIQLocked", new Boolean(false));
			}	
		}
		else {
			if (ruSuspend.equals("N")) {
				rObj.setAttribute("IIQDisabled", new Boolean(false));
				if (ruLocked.equals("N"))
					rObj.setAttribute("IIQLocked", new Boolean(false));
			}
			else {
				if (ruLocked.equals("N"))
					rObj.setAttribute("IIQLocked", new Boolean(false));
				else
					rObj.setAttribute("IIQDisabled", new Boolean(false));
			}
				
		}
	}
	
	private void addNullAttributesToMap(ResourceObject obj, Schema schema, Map<String,Object> attributes)
	{
		for(AttributeDefinition def : Util.iterate(schema.getAttributes())) {
			String name = def.getInternalOrName();
			// Schema attributes the transform left unset are set to null explicitly. The groups
			// attribute is excluded, so a missing group list stays absent rather than null.
			if (null != name && null == obj.getAttribute(name) && !name.equals("groups") )
				obj.setAttribute(name, null);
		}
	}
	
	public Map<String, Object> getDependencyData() throws ConnectorException {
		
		Map<String, Object> newState = new HashMap<String, Object>();
		Map<String, String> m_smDIData = new HashMap<String, String>();
		SMWrapper smWrapper = null;
		
		try {
			// Extract all parameters.
			Application app = super.getApplication();
			String strAppName = app.getName();
			String strHost = app.getStringAttributeValue("host");
			String strMSCSName = app.getStringAttributeValue("MscsName");
			String strMSCSType = app.getStringAttributeValue("MscsType");
			String strMSCSAdmin = app.getStringAttributeValue("user");
			// A port that does not parse as an integer, or is absent, raises
			// NumberFormatException, which is wrapped below.
			int nPort = Integer.valueOf(app.getStringAttributeValue("port")).intValue();
			String desKeyFileName = app.getStringAttributeValue("EncryptionKeyFileName");
			String strEncrypt = app.getStringAttributeValue("Encryption");
			String strCfgPwd = app.getStringAttributeValue("password");
			
			boolean isSSLEnabled = getApplication().getBooleanAttributeValue("TLSEnabled");
			
			// Empty encryption is passed on as "-".
			if (Util.isNullOrEmpty(strEncrypt))
				strEncrypt = "-";
			
			String stringIBMcharset = app.getStringAttributeValue("IBMcharacterSet");
			
			// Both spellings of the flag are read, and either one set to true enables the limit.
			boolean limitNumbOftrans = app.getBooleanAttributeValue("limitNumberOfTransactions"); // Limit number of transaction flag
			if (!limitNumbOftrans) {
				limitNumbOftrans = app.getBooleanAttributeValue("limitNumberOftransactions");
			}
			int timeout = 2;
			
			String strSocketConnectRetry = SMCommon.getAttribute(getApplication(), "smSocketConnectRetry", new String());
			String strMaxActiveTrans = SMCommon.getAttribute(getApplication(),"smMaxActiveTransactions", new String());
			boolean disableHostnameVerification = Util.atob(getApplication().getStringAttributeValue("disableHostnameVerification"));
			String cgCertSubject = getApplication().getStringAttributeValue("CGCertSubject");
			
			smWrapper = new SMWrapper(strAppName, strHost, nPort, strMSCSName, strMSCSType, strMSCSAdmin, strEncrypt,
					desKeyFileName, timeout, limitNumbOftrans, stringIBMcharset,isSSLEnabled,
					Util.atob(app.getStringAttributeValue("disableOnePhaseAggregation")),strSocketConnectRetry,strMaxActiveTrans,strMSCSAdmin,strCfgPwd,disableHostnameVerification,cgCertSubject);
			
			// The certificate validation log goes to warn on success. On failure it goes to error,
			// when present, before the exception is wrapped.
			log.warn(smWrapper.m_objConnectSM.getCertValidationLog());
			
			m_smDIData.putAll(smWrapper.getCGDetails());
			log.warn("Connector Gateway details: " + m_smDIData.values());
			
		}
		catch (GeneralException gex) {
			if (null != smWrapper && smWrapper.m_objConnectSM.getCertValidationLog() != null)
				log.error(smWrapper.m_objConnectSM.getCertValidationLog());
			log.error("Exception in getDependancyData" + gex);
			throw new ConnectorException(gex);
		}
		catch (Exception ex) {
			if (null != smWrapper && smWrapper.m_objConnectSM.getCertValidationLog() != null)
				log.error(smWrapper.m_objConnectSM.getCertValidationLog());
			log.error("Exception in getDependancyData" + ex);
			throw new ConnectorException(ex);
		}
		
		// Gateway details are returned under the single key "Connector Gateway".
		newState.put("Connector Gateway", m_smDIData);
		
		return newState;
	}

}
