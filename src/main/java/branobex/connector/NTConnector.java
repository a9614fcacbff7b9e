/*
 * Reads, pages through, authenticates and provisions local user and group objects on a managed
 * server by sending RpcRequests to a remote service registered as "NTConnector". Each operation
 * copies the application attributes into an "Application" map and encodes the connection password
 * with RPCService.encode. It then adds operation data, executes the request through the RPCService
 * from getService, and closes that service in a finally block. Returned maps become
 * ResourceObjects through buildObject, which also turns flag values into IIQDisabled and IIQLocked
 * markers. Iteration pages blocks through the inner NTIterator, while provision sends each plan
 * request through handleObjectRequest and IncludeRules before calling "provision".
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
import branobex.object.Field;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.object.Template;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class NTConnector extends AbstractIQserviceConnector {

	private static Log log = LogFactory.getLog(NTConnector.class);
	//Connector Services
	
	private static final String RPC_SERVICE = "NTConnector";
	
	public static final String CONNECTOR_TYPE = "Windows Local Connector";

	//Connection Configuration
	 
	 
	public static final String CONFIG_NATIVE_USER = "user";
	/**
	 * Sent as the "objectType" value for group schemas; it is not a configuration key in the shown
	 * code.
	 */
	public static final String CONFIG_NATIVE_GROUP = "group";
	
	
	public static final String CONFIG_DOMAIN = "domain";
	public static final String CONFIG_SERVER = "server";
	 
	 
	/**
	 * Key under which resolveAccountStates stores the list of flag names found set in a control
	 * value.
	 */
	public static String ATTR_ACCOUNT_FLAGS = "accountFlags";
	/**
	 * The same bit that the control map names "Lockedout"; resolveAccountStates tests it only in
	 * the computed flags value.
	 */
	private static final int UF_LOCKOUT = 0x0010;
	private static final int UF_PWEXPIRED = 0x00800000;
	
	/**
	 * Configuration key for a boolean that getDefaultAttributes describes as controlling the
	 * machine-name prefix on local account names.
	 */
	private static String CONFIG_DONT_QUALIFY_LOCAL = "disableQualifyingLocalObjects";

	/**
	 * Used both as a key read from returned object maps in buildObject and as a flag name matched
	 * in resolveAccountStates, so it must equal the "Disabled" entry of the control map for the
	 * IIQDisabled marker to be set from flags.
	 */
	public static final String ATTR_DISABLED = "Disabled";
	 
    /**
     * Like ATTR_DISABLED, this must equal the control map's "Lockedout" entry; it is also read
     * directly as a boolean key from returned maps.
     */
    public static final String ATTR_LOCKED = "Lockedout";
	/**
	 * Map of user control flag bits to the names stored in the
	 * account flags attribute.
	 */
	private static Map<Integer, String> _userControlMap;
	  
	
	/**
	 * Configuration is not read here; each operation reads it later through getAttributes.
	 */
	public NTConnector(Application app) {
      super(app);
    }

	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}


	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
	    // Each definition gives name, type, description, a required flag and optionally a default,
	    // so IQServicePort defaults to "5050" and pageSize to "1000", both stored as strings. The
	    // "password" attribute defined below is the value each operation encodes before sending.
	    List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
	    
	    config.add(new AttributeDefinition("IQServiceHost", "string",
                "Host where the IQService is installed", true));
	    config.add(new AttributeDefinition("IQServicePort", "string",
                "TCP/IP Port where the QService is listening", true, "5050"));
        config.add(new AttributeDefinition("IQServiceUser", "string",
                "IQService User", false));
        config.add(new AttributeDefinition("IQServicePassword", "secret",
                "IQService Password", false));
        config.add(new AttributeDefinition("useTLSForIQService",
                "boolean",
                "Use TLS for communication between IIQ and IQService", false, false));
		  
		  //Connection Configuration
		  config.add(new AttributeDefinition(CONFIG_NATIVE_USER, "string",  
				  "Connection User."  
		    			+ "This user must have admin permissions on managed system", true,"[DomainName\\]UserName")); 
		    config.add(new AttributeDefinition("password", "secret",  
		    		"Connection User's Password", true));
		    config.add(new AttributeDefinition(CONFIG_SERVER, "string",  
		    		"This is the NetBIOS name or IP address of the standalone server or workstation "  
		    				+ "to be managed.", true,"HostName"));
		    
		    config.add(new AttributeDefinition("pageSize", "string",  
	                "Number of entries to request per page from the IQService", false,"1000")); 
		    config.add(new AttributeDefinition(CONFIG_DONT_QUALIFY_LOCAL,
            "boolean",
            "Whether or not to prefix local samaccountnames with the machine name."
            + "For Example, if set to false then samaccountname will be in format -server\\userName", false));  
		    
  
		return config;
	}
	
	/**
	 * A new list is built on each call, holding exactly these three features.
	 */
	public List<Application.Feature> getSupportedFeatures() {

		List<Application.Feature> features = new ArrayList<Application.Feature>();
		features.add(Application.Feature.MANAGER_LOOKUP);
		features.add(Application.Feature.UNLOCK);
        features.add(Application.Feature.ENABLE);
		return features;
	}

	@Override
	public ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws SchemaNotDefinedException,
			ObjectNotFoundException, ConnectionFailedException,
			ConnectorException {
		
	// The schema drives both the objectType added to the request and the conversion of the
	// returned map.
	Schema schema = getSchema(objectType);

	
	ResourceObject nativeObject = null;

    try { 
      RPCService service = getService();
      // Working on a copy lets the encoded password and the objectType key go out in the request
      // without changing the connector's own attribute map.
      Map<String, Object> App = new HashMap<String, Object>(getAttributes());
      addObjectTypeMapping(schema, App);
    
      Map<String, Object> Data = new HashMap<String, Object>();
      // The password is encoded only when configured; with none, the request carries no "password"
      // key.
      if (App.get("password") != null)
      {
    	  String encodedValue = RPCService.encode(App.get("password").toString());
          App.put("password", encodedValue);  
      }
      Data.put("nativeIdentity", identity);
      Data.put("Application", App);
      RpcRequest request = new RpcRequest(RPC_SERVICE, "getObject", Data);
	  RpcResponse response = null;
	  // Closing in finally releases the connection even when execute throws; the exception then
	  // propagates to the catch below.
	  try {
	      response = service.execute(request);
	  } finally {
	      service.close();
	  }
	  
	  Map<String, Object> obj = null;
	  // If the response has no result attributes, the method returns null; only a result map
	  // lacking "object" raises ObjectNotFoundException.
	  Map resultAttrs = response.getResultAttributes();
      if (resultAttrs != null) {
          obj = (Map<String, Object>) resultAttrs.get("object");
          if (obj == null) throw new ObjectNotFoundException(identity);
          if (log.isDebugEnabled()) {
              log.debug("Building IIQ object");
          }
          nativeObject = buildObject(schema, obj);

      }
    }
    catch(GeneralException e){
      // Remote failures arrive only as message text, so a message that, lowercased, contains
      // either phrase is reported as ObjectNotFoundException and every other message as
      // ConnectorException.
      log.error("Exception occured while getting object ", e);
      if(e.getMessage().toLowerCase().contains("could not be found") || 
          e.getMessage().toLowerCase().contains("object reference not set to an instance of an object")) {
          throw new ObjectNotFoundException(identity);
      }
          
      throw new ConnectorException(e);
    }
    
	return nativeObject;
	}




	/**
	 * Converts a returned attribute map with defaultTransformObject, then adds account-state
	 * markers from two sources. A "userFlags" string is decoded by
	 * ADLDAPConnector.resolveAccountStates, and true values under "Disabled" or "Lockedout" in the
	 * map set IIQDisabled or IIQLocked directly. Both sources may set the same marker to true,
	 * which leaves one entry.
	 */
	private ResourceObject buildObject(Schema schema,
			Map<String, Object> map) {
		
 
		ResourceObject obj = defaultTransformObject(schema, map, true);
		 
		String flags = Util.getString(map, "userFlags");
		if (flags != null) {
		    ADLDAPConnector.resolveAccountStates(obj, flags, null);
		    }
		
		if (Util.getBoolean(map, ATTR_DISABLED))
	          obj.put("IIQDisabled", new Boolean(true));
		
		if (Util.getBoolean(map, ATTR_LOCKED))
		    obj.put("IIQLocked", new Boolean(true));
		
		
		return obj;
	}

	 

	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType,
			Filter filter, Map<String, Object> options)
			throws ConnectorException {
		
		// No object is fetched here; the first block is requested on the first hasNext call.
		Schema schema = getSchema(objectType);
		
		// Root iterator will be responsible for iterating over batches
        // of objects returned by the IQService.
        NTIterator it = new NTIterator(schema, options);
        // prepare opens the RPCService the iterator keeps for all pages, so the caller must close
        // the returned iterator to release it.
        it.prepare();

        return it;
	}

	@Override
	public void testConfiguration() throws ConnectionFailedException,
			ConnectorException {
		 
		try {
		      // A failure to get the service is logged and replaced by a ConnectorException with a
		      // fixed message, so the underlying cause appears only in the log.
		      RPCService service = null;
		      try {
		       service = getService();
		      } catch (ConnectorException e) {
		        if (log.isErrorEnabled())
		          log.error("Faild to connect to IQService:", e);
		        throw new ConnectorException("Failed to connect to IQ Service."); 
		      }

		      Map<String, Object> App = new HashMap<String, Object>(getAttributes());
		      // The account schema's attribute names are sent so the remote side can check them;
		      // success means execute returned without throwing, and the response is not
		      // inspected.
		      App.put("schemaAttributes", getSchema("account").getAttributeInternalOrNames());
		      Map<String, Object> Data = new HashMap<String, Object>();
		      if (App.get("password") != null)
		      {
		    	  String encodedValue = RPCService.encode(App.get("password").toString());
		          App.put("password", encodedValue);  
		      }
		      Data.put("Application", App);
		      RpcRequest request = new RpcRequest(RPC_SERVICE, "testConfiguration", Data);
		      try {
		          service.execute(request); 
		      } finally {
		          service.close();
		      }
		    } catch (GeneralException e) {
		      if (log.isErrorEnabled())
		        log.error("Exception occured in test configuration ", e); 
		      throw new ConnectorException(e);
		    }
		
	}

	/**
	 * The group test runs first; a schema that is neither group nor account adds no "objectType"
	 * key at all.
	 */
	private void addObjectTypeMapping(Schema schema, Map<String, Object> attrs) {

	    if (isGroup(schema)) {
	      attrs.put("objectType", CONFIG_NATIVE_GROUP);
	    }
	    else if (isAccount(schema)) {
	      attrs.put("objectType", CONFIG_NATIVE_USER);
	    }
	}
	
	@Override
	protected RPCService getService() throws ConnectorException {
	  // Every RPC path in this class obtains its service here, so each one has "password"
	  // registered as an encrypted attribute.
	  RPCService service = super.getService();
	  service.addEncryptedAttribute("password");
	  return service;
	}
	 

	/**
	 * Attaches at most one pre-script and one post-script rule to Data. The operation name maps to
	 * rule type keys: "Disable", "Enable" and "Unlock" all become "modify", so "Disable" looks for
	 * "rule_type_before_modify" and "rule_type_after_modify", while "Create" looks for
	 * "rule_type_before_Create". Matching is case-insensitive. The "nativeRules" attribute must be
	 * an ArrayList of rule names; names that resolve to no Rule are skipped. When several rules
	 * share a type, the last one in the list wins because put overwrites.
	 */
	private void IncludeRules(String operation, Map<String, Object> Data) throws Exception
	  {
	    if (getAttributes().containsKey("nativeRules")) {
	      
	      String strPreScriptType = "", strPostScriptType = "", strOperation = "";
	  
	    	  if (operation.equalsIgnoreCase("disable") ||
	    			  operation.equalsIgnoreCase("enable") ||
	    			  operation.equalsIgnoreCase("unlock"))
		      {
		    	  strOperation = "modify" ;
		      }
		      else
		    	  strOperation = operation;
	    	  
	    	 strPreScriptType = "rule_type_before_" + strOperation; 
		     strPostScriptType = "rule_type_after_" + strOperation; 
	         
	      
	      
	      for (Object strRuleName : (ArrayList) getAttributes().get("nativeRules"))
	      {
	        Rule rule = (Rule)getConnectorServices().getObject(Rule.class, (String)strRuleName);
	        if (rule != null)
	        { 
	         
	          Rule.Type ruleType = rule.getType();
	          
	          if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType))
	          {  
        
	              // Only a pre-script's stored password is decrypted and re-encoded for transport;
	              // a post-script is added unchanged.
	              String password = (String)rule.getAttributeValue("password");
                  if (password != null)
                  {
                         rule.setAttribute("password", RPCService.encode(getDecryptedAttributeValue(password)));
                  }
                  Data.put("preScript", rule);
	          }
	          else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)){
	             
	               Data.put("postScript", rule);
	          } 
	        }
	      }
	    } 
	  }

	  /**
	   * Sends one object request as a "provision" RPC. It collects boolean and string attribute
	   * names from the first template matching the operation and from the object's schema. It then
	   * encodes secret and password values, converts boolean values, and attaches rules. Only a
	   * Create reads a returned object back into the result. The result is set on the original
	   * request and also returned; any exception propagates to provision.
	   */
	  private ProvisioningResult handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception
	  { 

		  ProvisioningResult provResult = new ProvisioningResult();
	    Map<String, Object> App = new HashMap<String, Object>(getAttributes());
	    Map<String, Object> Data = new HashMap<String, Object>();
	    
	    if (App.get("password") != null)
	    {
	    	String encodedValue = RPCService.encode(App.get("password").toString());
	        App.put("password", encodedValue);  
	    }
	    
        Data.put("Application", App); 

	      // Values are rewritten on this clone, and the clone is what gets sent as "Request".
	      ProvisioningPlan.AbstractRequest req = objectReq.cloneRequest(); 
	     
	      List templates = getApplication().getTemplates();
	      ListIterator itr = null;
	      if (templates != null ){
	       itr =  templates.listIterator();
	      }

	      ArrayList booleanAttributeList = new ArrayList();
	      ArrayList stringAttributeList = new ArrayList();
          // Create maps to the Create usage, Modify to Update and Delete to Delete; any other
          // operation, such as Enable, leaves obj null, so no template whose usage is set will
          // match.
          Template.Usage obj = null;     
          if(req.getOp().equals(ProvisioningPlan.ObjectOperation.Create)){
              obj = Template.Usage.Create;
          }
          else if(req.getOp().equals(ProvisioningPlan.ObjectOperation.Modify)){
              obj = Template.Usage.Update;
          }
          else if(req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)){
              obj = Template.Usage.Delete;
          }
          
          while(itr != null && itr.hasNext() ){
              Template temp = (Template)itr.next();
              if(temp.getUsage().equals(obj)) {
                  List Fields = temp.getFields();
                  ListIterator itrField = Fields.listIterator();
                  while(itrField.hasNext()){
                      Field fd = (Field)itrField.next();
                      if(fd.getType().equals("boolean")){
                          booleanAttributeList.add(fd.getName());
                      }else if (fd.getType().equals("string")){
                          stringAttributeList.add(fd.getName());
                      }
                  }
                  // Only the first template whose usage matches contributes fields.
                  break; 
              }
              
          }
          
          Schema objSchema = null;
          // Only an exact type of "group" selects the group schema; a null or any other type falls
          // back to the account schema.
          if(objectReq.getType() != null && objectReq.getType().equals("group")){   
              objSchema = getApplication().getSchema("group");
              if(log.isDebugEnabled()){
                  log.debug("Requested object Type:Group");
              }
          } else  { 
              objSchema = getApplication().getAccountSchema();
              if(log.isDebugEnabled()){
                  log.debug("Requested object Type:Account");
              }
          }
          
          // Schema names are appended after the template names, so a name may appear twice; the
          // contains check below is unaffected.
          if(objSchema != null) {
              List schemaAtt = objSchema.getAttributes();
              ListIterator itrSchema = schemaAtt.listIterator();
              
              while(itrSchema.hasNext()){
                  AttributeDefinition temp = (AttributeDefinition) itrSchema.next();
                  if(temp.getType().equals("boolean")){
                      booleanAttributeList.add(temp.getInternalOrName());
                  }
                  else if(temp.getType().equals("string")){
                      stringAttributeList.add(temp.getInternalOrName());
                  }
              }
          }
       
         
          List attrRequests = req.getAttributeRequests();
             
          if (attrRequests != null && attrRequests.size() > 0)
          {
              ListIterator iterator = attrRequests.listIterator();
              String encodedValue;
              while (iterator.hasNext())
              {
                  ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest)iterator.next();
                  // Any attribute that is secret by name, or named "password" in any case, is
                  // encoded. A null value throws instead, which provision records as an error on
                  // this request only.
                  if (ProvisioningPlan.isSecret(attrReq.getName()) || "password".equalsIgnoreCase(attrReq.getName()))
                  {
	                  if (attrReq.getValue() != null)
	                  {
                         encodedValue = RPCService.encode(attrReq.getValue().toString());          
                      }
	                  else
	                  {
	                	  Exception ex = new Exception("Null value for attribute " + attrReq.getName());
                	      throw ex;
	                  }       
                      attrReq.setValue(encodedValue);
                  }
                
                  // Values of boolean attributes are normalised with Util.otob so that, for
                  // example, a string value becomes a Boolean before sending.
                  if(booleanAttributeList.contains(attrReq.getName())){        
                      attrReq.setValue(Util.otob(attrReq.getValue()));
                  }
                  
                          if (attrReq.getName().equalsIgnoreCase("password"))
                {
                	// Any non-null "SkipPreExpire" application value removes the "preExpire" entry
                	// from a password request.
                	if (getApplication().getAttributeValue("SkipPreExpire") != null)
  			       attrReq.remove("preExpire");
                  
                  // A "currentPassword" argument is encoded in place, so the remote side receives
                  // both the old and new passwords encoded.
                  if (attrReq.getArguments() != null && attrReq.getArguments().containsKey("currentPassword"))
                  {
                   encodedValue = RPCService.encode((String)attrReq.getArguments().get("currentPassword"));
                   attrReq.getArguments().put("currentPassword", encodedValue);
                  }
                  
                }
            
              }
          }
          
          // Data now holds "Application" and "Request"; IncludeRules may add "preScript" and
          // "postScript" before sending.
          Data.put("Request", req);
          IncludeRules(req.getOp().toString(), Data);
    
   
          RPCService service = getService();
          RpcRequest request = new RpcRequest(RPC_SERVICE, "provision", Data);

          RpcResponse response = null;
          try {
              response = service.execute(request);
          } finally {
              service.close();
          }
          Map resultAttrs = response.getResultAttributes();
                  
          // Only Create reads back an object; the request's account or group kind selects the
          // schema for buildObject.
          if (objectReq.getOp().equals(ProvisioningPlan.ObjectOperation.Create))
          { 
              if (log.isDebugEnabled()) {
                  log.debug("Create operation successful");
              }
              if (resultAttrs != null)
              {
                  Map<String, Object> createdObject = (Map<String, Object>) resultAttrs.get("object");
    
                  if (createdObject != null)
                  {
                      ResourceObject robject = null;
                      if (req.isAccountRequest())
                          robject = buildObject(getSchema("account"), createdObject);
                      else
                          robject = buildObject(getSchema("group"), createdObject);
                  
                      provResult.setObject(robject);
                  }
              }
          }
            
          
          // provision later sets the status on this same result object.
          objectReq.setResult(provResult);
         
          return provResult;
        
	      
	  }
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws ConnectorException {
		
		  // Provisioning never returns this object; outcomes are attached to the requests
		  // themselves.
		  ProvisioningResult result = new ProvisioningResult();
	        
		  if (log.isDebugEnabled())
	        {
	            log.debug("Start provisioning");
	        }
		    
	      if ( plan != null) 
	      {
	          try
	          {  
	              
	              if (log.isDebugEnabled())
	              {
	                  ProvisioningPlan loggingPlan = getLoggingPlan(plan);
	                  log.debug("Provisioning plan: " + loggingPlan.toXml());
	              }

	              List requests = plan.getAllRequests();         
	              if ( Util.size(requests) > 0 )
	              {
	                      // Each request is handled on its own, so one failing request does not
	                      // stop the others.
	                      for (ProvisioningPlan.AbstractRequest req : (List<ProvisioningPlan.AbstractRequest>) requests)
	                      {
	                          try
	                          { 
	                              result = handleObjectRequest(req);
	                          }
	                          catch(Exception e)
	                          { 
	                              if (log.isErrorEnabled())
	                              {
	                                log.error("\nException occured in handling Object Request. ", e);
	                              }
	                              // A fresh result, so the error is not added to the result of the request before.
	                              result = new ProvisioningResult();
	                              result.addError(e.getMessage());
	                              // shouldRetry receives the exception together with the fresh
	                              // result before that result is attached to the request.
	                              shouldRetry(e, null, result);
	                              req.setResult(result);
	                              continue;
	                          }
	                          
	                          
	                          // The status is set only after handleObjectRequest returns normally.
	                          result.setStatus("committed");              
	                          req.setResult(result);
	                    }
	              }
	                          
	          }
	          catch(Exception e)
	          {   
	              if (log.isErrorEnabled())
	              {
	                log.error("\nException occured in handling Object Request. ", e);
	              }
	          
	              result.addError(e.getMessage());
	              result.setStatus("failed");
	              throw new ConnectorException(e);
	          }
              
	          if (log.isDebugEnabled())
	              log.debug("Provisioning completed.");
	          
	    }
	    // Results are attached to the individual requests.
	    return null;
	}

	/**
	 * Checks a user's credentials remotely with an "authenticate" RPC. The connection password,
	 * encoded, moves from the Application map to the top-level "password" key, and the user's
	 * password goes under "*password*". Success means execute returned without throwing; the
	 * returned value stays null in every case, and any GeneralException becomes
	 * ConnectorException.
	 */
	public ResourceObject authenticate(String username, String password)
			throws ConnectorException, ObjectNotFoundException,
			AuthenticationFailedException, ExpiredPasswordException{
		
		Schema schema = getSchema("account");

		ResourceObject nativeObject = null;
	    try { 
	      RPCService service = getService();
	      Map<String, Object> App = new HashMap<String, Object>(getAttributes());

	      Map<String, Object> Data = new HashMap<String, Object>();
	      
	      if (App.get("password") != null)
	      {
	    	  String encodedValue = RPCService.encode(App.get("password").toString());
	          App.put("password", encodedValue); 
	      }
	      
	      // With no configured password, Data still receives a "password" key whose value is null.
	      Data.put("password", App.get("password")); 
	      App.remove("password");
	      
	      // A null user password adds no "*password*" key, so the request carries only the
	      // identity.
	      if (password != null)
	      {
	    	  String encodedValue = RPCService.encode(password);
	          Data.put("*password*", encodedValue); 
	      }

	      Data.put("nativeIdentity", username);
	      App.put("schemaAttributes", getSchema("account").getAttributeInternalOrNames());
	      Data.put("Application", App);
	      
	      RpcRequest request = new RpcRequest(RPC_SERVICE, "authenticate", Data);
		  try {
		      service.execute(request);
		  } finally {
		      service.close();
		  }
	      
	    }
	    catch(GeneralException e){
	      if (log.isErrorEnabled())
	        log.error("Exception occured while authenticating user ", e);
	      throw new ConnectorException(e);
	    } 
		return nativeObject;   
	}

	
	/**
	 * Tests each mask in the control map against the parsed control value and collects the names
	 * of the bits that are fully set. For example, if Util.atol yields 18 (0x12), the masks 0x02
	 * and 0x10 match. That stores "Disabled" and "Lockedout" under accountFlags in HashMap order
	 * and sets IIQDisabled and IIQLocked to true. A value of 0 matches nothing, and then no
	 * accountFlags attribute is written.
	 */
	public static void resolveAccountStates(ResourceObject obj,
			String controlFlags, String computedControlFlags) {
		Map map = getUserAccessControlMap();
	    long uacValue = Util.atol(controlFlags);
	    Iterator keys = map.keySet().iterator();
	    List enabledFlags = new ArrayList();
	    String attributeName;
	    Integer key;
	    while(keys.hasNext()) 
	    {
	      key = (Integer)keys.next();
	      attributeName = (String)map.get(key);
	      if ((uacValue & key.intValue()) == key.intValue())
	        enabledFlags.add(attributeName);
	    } 

	    if (enabledFlags.size() > 0) {
	      obj.put(ATTR_ACCOUNT_FLAGS, enabledFlags);
	      
	      if (enabledFlags.contains(ATTR_DISABLED)) {
	        obj.put("IIQDisabled", new Boolean(true));
	      }
	      if (enabledFlags.contains(ATTR_LOCKED)) {
	        obj.put("IIQLocked", new Boolean(true));
	      }
	    } 
	    // The computed value can only add the lock marker; it never sets disabled or adds names to
	    // accountFlags.
	    if (computedControlFlags != null)
	    {
	    	long computedFlags = Util.atol(computedControlFlags);
	    	if ((computedFlags & UF_LOCKOUT) == UF_LOCKOUT)
	    	{
	    		 obj.put("IIQLocked", new Boolean(true));
	    	}
	    }
	}
	      
	  /**
	   * The method is synchronized, so only one thread builds the map; every later call returns
	   * the same instance.
	   */
	  private static synchronized Map<Integer, String> getUserAccessControlMap()
	  {
	    if (_userControlMap == null) {
	      synchronized (ADLDAPConnector.class) {
	        if (_userControlMap == null) {
	          
	          _userControlMap = new HashMap<Integer, String>();

	          _userControlMap.put(new Integer(0x0001), "Login Script Executable");
	          _userControlMap.put(new Integer(0x0002), "Disabled");
	          _userControlMap.put(new Integer(0x0008), "Home Directory Required");
	          _userControlMap.put(new Integer(0x0010), "Lockedout");
	          _userControlMap.put(new Integer(0x0020), "Password Not Required");
	          _userControlMap.put(new Integer(0x0040), "Password Cannot Change");
	          _userControlMap.put(new Integer(0x0080), "Encrypted Text Password Allowed");
	          _userControlMap.put(new Integer(0x0100), "Temporary Duplicate Account");
	          _userControlMap.put(new Integer(0x0200), "Normal User Account");
	          _userControlMap.put(new Integer(0x0800), "Interdomain Trust Account");
	          _userControlMap.put(new Integer(0x1000), "Workstation Trust Account");
	          _userControlMap.put(new Integer(0x2000), "Server Trust Account");
	          _userControlMap.put(new Integer(0x10000), "Password Cannot Expire");
	          _userControlMap.put(new Integer(0x20000), "MNS Logon Account");
	          _userControlMap.put(new Integer(0x40000), "Smartcard Required");
	          _userControlMap.put(new Integer(0x80000), "Trusted for Delegation");
	          _userControlMap.put(new Integer(0x100000), "Not Delegated");
	          _userControlMap.put(new Integer(0x200000), "Use Data Encryption Standard (DES) Encryption");
	          _userControlMap.put(new Integer(0x400000), "Pre-authentication Not Required");
	          _userControlMap.put(new Integer(0x800000), "Password Expired");
	          _userControlMap.put(new Integer(0x1000000), "Trusted to Authenticate for Delegation");

	        } 
	      } 
	    }

	    return _userControlMap;
	  }
	
	  /**
	   * Pages objects from the remote service. Each "iterateObjects" call returns one block plus a
	   * request id and a completion flag. The id is sent back with the next call to continue the
	   * same listing. hasNext fetches blocks and keeps one entry as lookahead in _nextObject,
	   * which next converts and clears.
	   */
	  protected class NTIterator extends AbstractObjectIterator {
		  
		  /**
		   * Set from the last response; once true, no further block is requested.
		   */
		  private boolean _complete;
		  /**
		   * Null before the first page; afterwards it holds the id the previous response returned,
		   * so the server continues the same listing.
		   */
		  private String _requestId;
		  private List<String> _errors;
		  /**
		   * Messages collected across all pages and logged once iteration ends.
		   */
		  private List<String> _messages;
		  /**
		   * Opened by prepare and used for every page; released by close.
		   */
		  private RPCService _service;
		  
		  
		  /**
		   * Iterator over the current block; null when no block is held.
		   */
		  private Iterator<Map> _objects;
		  /**
		   * Lookahead entry stored by hasNext and consumed by next.
		   */
		  private Map _nextObject;
		  
		 
		  /**
		     * Constructor.
		     * 
		     * @param schema The schema of objects to return.
		     * @param options Map of options for the iterator.
		     */
		    public NTIterator(Schema schema, Map<String, Object> options) {
		        super(schema);
		      
		        // Initialize the various iteration state values.
		        _requestId = null;
		        _complete = false;
		        _nextObject = null;
		        _service = null;
		        _objects = null;
		    }
		    
		    public void prepare() throws ConnectorException{
		    	// prepare must run before the first hasNext, because getNextBlock executes through
		    	// this service.
		    	_service = getService();
		    }

		    /**
		     * @see java.util.Iterator#hasNext()
		     */
		    @Override
		    public boolean hasNext() {
		    	boolean hasNext = false;
		    	if (_nextObject != null) {
		    	    return true;
		    	}
		        try {

		            if ((null == _objects) || (!_objects.hasNext())) {

		                List<Map> nextBlock = null;
		                if (!_complete) {
		                    nextBlock = getNextBlock();
		                }
		                if ((null != nextBlock)) {
		                    _objects = nextBlock.iterator();
		                }
		                else {
		                    _objects = null;
		                }
		            }
		    
		            if ((null != _objects) && (_objects.hasNext())) {

		                // Take the next entry in the current block.
		                _nextObject = _objects.next();
		                if (_nextObject != null) {
		                    hasNext = true;
		                }
		            } else if (log.isDebugEnabled()) {
		                log.debug("COMPLETE.");
		            }

		            if (!hasNext) {
		                processErrorsAndWarnings();
		            }
		        } 
		        catch (GeneralException e) {
		            if (log.isDebugEnabled()){
		               log.debug("Exception occured in hasNext" + e); 
		            }
		                
		            // Iterator.hasNext cannot throw checked exceptions, so remote errors reach the
		            // caller wrapped in a RuntimeException.
		            throw new RuntimeException(e);
		        }

		        return hasNext;
		    }

		    /**
		     * @see java.util.Iterator#next()
		     */
		    @Override
		    public ResourceObject next() {

		        // next() does not fetch. It converts the entry that hasNext() stored and clears it,
		        // so calling next() twice without hasNext() fails the second time.
		        if (null == _nextObject) {
		            throw new NoSuchElementException("No more matching elements");
		        }

		        // We have already squirreled away the next object map. Convert
		        // it to a ResourceObject.
		        ResourceObject ro = buildObject(_schema, _nextObject);
		        _nextObject = null;
		        return ro;
		    }

		    /**
		     * Rebuilds the full Application map for every page, including the encoded password and
		     * the schema's attribute names. The first call sends no request id; later calls send
		     * the one from the previous response. An error response throws before the id and
		     * completion flag are updated. A result without "objectList" returns null, which
		     * hasNext treats as the end.
		     */
		    private List<Map> getNextBlock() throws GeneralException {
		  
		        List objects = null;
		        Map<String, Object> App = new HashMap<String, Object>(getAttributes());
			      App.put("schemaAttributes", _schema.getAttributeInternalOrNames());
			      addObjectTypeMapping(_schema, App);
			      Map<String, Object> Data = new HashMap<String, Object>();
			      
			      if (App.get("password") != null)
			      {
			    	  String encodedValue = RPCService.encode(App.get("password").toString());
			          App.put("password", encodedValue); 
			      }
			      
			      
			      Data.put("Application", App);
			      RpcRequest request = new RpcRequest(RPC_SERVICE, "iterateObjects", Data);
		 
		        if(_requestId != null) {
		        request.setRequestId(_requestId);
		        }
		        RpcResponse response = _service.execute(request);
		        if(response != null){
		        processResponse(response);

		        _requestId = response.getRequestId();
		        _complete = response.isComplete();
		        Map attrs = response.getResultAttributes();
		        if(null != attrs) {
		                objects = (List)attrs.get("objectList");
		        }      
		        }
		        else{
		               throw new GeneralException("NULL Response returned from the remote rpc.");
		        }
		        return objects;

		    }

		    /**
		     * Errors make iteration fail at its end, while messages are only logged as one
		     * comma-separated warning.
		     */
		    private void processErrorsAndWarnings() throws GeneralException {

		        if ((null != _errors) && (0 < _errors.size())) {
		            String str = Util.listToCsv(_errors);
		            throw new GeneralException("Error(s) reported back from the IIQService." + str);
		        }

		        if ((null != _messages) && (_messages.size() > 0)) {
		            String str = Util.listToCsv(_messages);
		            log.warn(str);
		        }
		    }

		    /**
		     * Remote errors fail the current page at once; messages are only collected, so
		     * warnings from every page are reported together at the end.
		     */
		    private void processResponse(RpcResponse response) throws GeneralException {
		        
		        // look for errors
		        if(response.hasErrors()) {
		            List errors = response.getErrors();
		            if((null != errors) && (0 < errors.size())) {
		                String str = Util.listToCsv(errors); 
		                throw new GeneralException("Error(s) reported back from the IQService." + str);
		            }
		        }
		        List messages = response.getMessages();
		        if ((null != messages) && (0 < messages.size())) {
		            if (_messages == null) {
		                _messages = new ArrayList<String>();
		            }
		            _messages.addAll(messages);
		        }
		    }
		    
		    /**
		     * Closes the IQService connection.
		     */
		    @Override
		    public void close() {
		    	// Does nothing if prepare never ran; the service reference is not cleared
		    	// afterwards.
		    	if(_service != null) {
		    		_service.close();
		    	}
		    }
	  }
	  

}
