package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * Provisions through IQService and runs an optional pre-script and post-script around each request
 * when the application configures them for that operation.
 */
public class AzureADConnector extends AbstractIQserviceConnector  {	
	
	private String _objectType;
	
	private ArrayList<String> excludeAttributeList;
	
	private static final ConnectorLogger logger = ConnectorLogger.getLogger(AzureADConnector.class);
	
	 /**
     * Call backs to a provisioning plan.
     * Each request is evaluated and the appropriate action is taken.
     * 
     * @param plan A provisioning plan
     * 
     * @return Provisioning results
     * @throws ConnectorException
     */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
		
	    logger.debug(() -> "Enter provision");
		initialize();
		ProvisioningResult connectionResult = new ProvisioningResult();
		
		if (plan != null)
        {
		    // Attempt to mask any attributes in the plan that is marked as secret
		    try
            {
                // The plan is logged through getLoggingPlan so secret attributes are masked; a
                // serialization failure is only logged and provisioning continues.
                final String LogPlan = getLoggingPlan(plan).toXml();                
                logger.info(() -> "provisioning plan: \n" + LogPlan);
            }
            catch (Throwable t)
            {
                logger.error(() -> "Unable to serialize plan");
            }

			
		    List requests = plan.getAllRequests();		 
			List<ProvisioningPlan.AccountRequest> tempAccRequest = new ArrayList<>();
		    boolean isPreScriptConfigured=false;
		    List<ProvisioningPlan.AttributeRequest> attrRequests;
				    
		  //Get Exclude Attributes List From Application Template Configuration	
		    List lstExcludeAttribute = (ArrayList)getListAttribute("excludeAttributesFromProvisioning");	
		    // Configured names are appended to whatever excludeAttributeList already holds, so
		    // repeated calls on the same instance add them again.
		    if(!Util.isEmpty(lstExcludeAttribute)){
			    for(String str : (List<String>)lstExcludeAttribute){
			    	excludeAttributeList.add(str);
			    }
		    }
		    			    		  
		    if ( requests != null ) {
		        for (Iterator requestIterator = requests.iterator(); requestIterator.hasNext(); ) {
		    
		            ProvisioningPlan.AbstractRequest req = (ProvisioningPlan.AbstractRequest)requestIterator.next();
		                      
		            ProvisioningResult result = null;
		            
		            try {				
							final String nativeID = req.getNativeIdentity();
							logger.info(() -> "Handling provisioning request for id:" + nativeID);
							
		        	    ProvisioningPlan.ObjectOperation op = req.getOp();
		        	    Map Data = new HashMap();
		        		
		                //Call Pre-Script
						//If PreScript is configured for the requested operation
		        	    IncludeRules(op.toString(), Data);
		        	   
		        	    if(Data.containsKey("preScript"))
		        	    {
		        	            logger.debug(() -> "Application has PreScript configured for the requested operation");
		        	            
		        	            // The cleartext password is taken out and masked before the
		        	            // pre-script sees the request, then written back once the script
		        	            // returns.
		        	            String newPassword = getAndMaskPassword(req);
		        	    		Data.put("Request", req);
		        	    		RpcResponse iqserviceResponse = callIQService(Data, "runBeforeScript");
		        	    		
		        	    		if(iqserviceResponse!=null)
		        	    		{
		        	    		    Map responseAttrbutes = iqserviceResponse.getResultAttributes(); 
		        	    		          	    		    
		        	    		    if(!Util.isEmpty(responseAttrbutes) && responseAttrbutes.get("updated_request")!=null)
		        	    		    {
		        	    		    	// The pre-script may hand back a replacement request; only
		        	    		    	// an AccountRequest replacement sets the flag that
		        	    		    	// rewrites the plan at the end.
		        	    		    	req = (ProvisioningPlan.AbstractRequest)responseAttrbutes.get("updated_request");
		        	    		    	
		        	    		        if(req!=null && req instanceof ProvisioningPlan.AccountRequest)
		        	    		        {
		        	    		        	isPreScriptConfigured=true;
		        	    		        }
		        	    		    }
		        	    		    
		        	    		}
		        	    		
		        	    		// The password is restored on whichever request is now current,
		        	    		// which may be the pre-script's replacement.
		        	    		if(Util.isNotNullOrEmpty(newPassword))
		        	    		{
		        	    		    req.getAttributeRequest("password").setValue(newPassword);
		        	    		}
		        	    }	        	    
		            	            
		    		    // Schema and object type come from the possibly replaced request, not the
		    		    // one in the plan.
		    		    Schema schema = getSchema(req);
	        		    _objectType = schema.getObjectType();        
		        	    populateAttributeList(schema);     
		        	    
		        	    attrRequests = req.getAttributeRequests();
		        	    
		        	    if (op == ProvisioningPlan.ObjectOperation.Create) {
		        		    //Create Operation
		        	        result = create(req, attrRequests);
		        	    }
		        	    else if (op == null || op == ProvisioningPlan.ObjectOperation.Modify) {
		        	    	//Update Operation
		        				        	    	
		        	        result = update(req, attrRequests);
		        	    }
		        	    else if (op == ProvisioningPlan.ObjectOperation.Enable) {
		        	    	//Enbale Operation
		        	        result = enable(req);
		        	    }
		        	    else if (op == ProvisioningPlan.ObjectOperation.Disable) {
		        	    	//Disable Operation
		        	        result = disable(req);
		        	    }
		        	    else if (op == ProvisioningPlan.ObjectOperation.Delete) {
		        	    	//Delete Operation
		        	        result = delete(req);
		        	    }
		        	    else {
		        	        throw new ConnectorException("Cannot determine action for object request");
		        	    }
					    
					    // On failure, errors are checked in order and the loop stops at the first
					    // one shouldRetry accepts. No exception is passed, only the message text.
					    if(result!=null && result.getStatus()=="failed") {
							List errors = result.getErrors();
							// Retry if Error meets certain conditions
							for (Iterator errorIterator = errors.iterator(); errorIterator.hasNext();) {
								Message msg = (Message) errorIterator.next();
								if (shouldRetry(null, msg.getMessage(), result))
									break;
							}
						}
							    			    					    
					    req.setResult(result);
					    
				        //Call Post-Script
					    // If PostScript is configured for the requested operation
				        if(Data.containsKey("postScript"))
						{
						    logger.debug(() -> "Application has PostScript configured for the requested operation");
						    // The password is masked again before the request is handed to the
						    // post-script.
						    if(req.getAttributeRequest("password")!= null)
						    {
						    	req.getAttributeRequest("password").setValue("********");
						    }
						    
						    Data.put("Request", req);
						    RpcResponse iqserviceResponse = callIQService(Data, "runAfterScript");
						  
						    if(iqserviceResponse!=null)
						    {
							    Map responseAttrbutes = iqserviceResponse.getResultAttributes(); 
							    if(!Util.isEmpty(responseAttrbutes) && responseAttrbutes.get("updated_request")!=null)
							    {
							    	// A post-script replacement is what the finally block
							    	// collects, so it reaches the plan only when the pre-script
							    	// flag is set.
							    	req = (ProvisioningPlan.AbstractRequest)responseAttrbutes.get("updated_request");
							    }
							    
							    if(iqserviceResponse.hasMessages())
							    {
								    List resultMessages = iqserviceResponse.getMessages();
								    for (Iterator resultIterator = resultMessages.iterator(); resultIterator.hasNext();){
								        // Each non-empty post-script message becomes a warning on
								        // this request's result.
								        String warn = (String)resultIterator.next();
								        if (Util.isNotNullOrEmpty(warn)) {
								        	result.addWarning(warn);
								        }
								    }
							    }
						    }
					    }
				        
				        // Each request overwrites this, so the method returns only the last
				        // request's result. Every request also carries its own result through
				        // setResult.
				        connectionResult = result;      
				    
	            }
		        catch (Throwable t) {		            		            
		            // Any failure, including the unknown-operation exception, becomes a failed
		            // result on that request, and the loop goes on with the next request.
		            result = new ProvisioningResult();
		            result.addError(t);
		            shouldRetry(null, t.getMessage(), result);		            
		            req.setResult(result);
		            connectionResult = result;
		        }
				finally {					
					// Collect account requests so they can be set back on the plan
					if (req != null && req instanceof ProvisioningPlan.AccountRequest) {
						tempAccRequest.add((ProvisioningPlan.AccountRequest) req);
					}
			        // The connection is closed after every request. For a create, close also runs
			        // earlier in create's own finally.
			        close();
				}
		    }
		    
			// Replace the plan's account requests with the ones possibly updated by the pre-script
			if (isPreScriptConfigured) {
				plan.setAccountRequests(tempAccRequest);
				isPreScriptConfigured = false;
			}
		    
		}
		else {
		    logger.error(() -> "ProvisioningPlan dose not contain request object");
		    throw new ConnectorException("ProvisioningPlan dose not contain request object");        
		}
    }
    else{
	    logger.error(() -> "ProvisioningPlan is null");
	    throw new ConnectorException("ProvisioningPlan is null");
	}
	logger.debug(() -> "Exit provision");    
    return connectionResult;
	}
	
	
	/**
	 * Masks the password attribute in place and returns its previous value, or null when the
	 * request has no password attribute.
	 */
	private String getAndMaskPassword(ProvisioningPlan.AbstractRequest req)
	{
	    ProvisioningPlan.AttributeRequest pwdReq = req.getAttributeRequest("password");
	    String newPassword = null;
	    if (pwdReq != null)
	    {
    		newPassword = (String) pwdReq.getValue();
    		pwdReq.setValue("********");
	    }
	    return newPassword;
	}
	
    /**
     * Creates a new object with the attributes provided by the
     * list of AttributeRequest objects. 
     * 
     * @param req The request of the object to create.
     * @param attrRequests List of AttributeRequests.  
     * @return A ProvisioningResult
     * @throws ObjectAlreadyExistsException
     * @throws UnsupportedOperationException
     * @throws ConnectorException
     * 
     * ConnectorException is thrown for general errors.
     */
    public ProvisioningResult create(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> attrRequests) throws ConnectorException, ObjectAlreadyExistsException, UnsupportedOperationException
    {
        ProvisioningResult result = new ProvisioningResult();
        try {
            logger.debug(() -> "Enter create");
            Schema schema = getSchema(req);
            _objectType = schema.getObjectType();  
            
            setOperation("create");
            
            String objectID ="";
            
			// Object types other than account and group leave an empty result. It has no object,
			// so the create ends with the null-object warning below.
			if(_objectType.equalsIgnoreCase("account"))
			{
			    //create account
				result =   createAccount(req,attrRequests);
			}
			else if(_objectType.equalsIgnoreCase("group"))
			{
			    //create group
				result =   createGroup(req,attrRequests);
			}
            
            // Get object id to set 
            branobex.object.ResourceObject object = result.getObject();
            
            if(object!=null){
            	//Get Identity attribute after successful create operation
            	objectID = object.getIdentity();
            	
        		if(Util.isNotNullOrEmpty(objectID)) 
            	{
            		//Set Id on Request if Account Request
        			if(_objectType.equalsIgnoreCase("account")) 
        				req.setNativeIdentity(objectID);
            		
                	// Log the created object
    				final String objectData = object.toMap().toString();
    				logger.debug(() -> objectData);
    			}
            	else
            	{
            		logger.debug(() -> "Identity attribute is null or empty for newly created object");	
            	}
            }
            else{
            	logger.debug(() -> "Get operation after create, returned null");
            	result.addWarning("Get operation after create, returned null");
            }
            
        }

        catch (ObjectAlreadyExistsException exp) 
        {
            logger.error(() -> "Object alredy exists.", exp);
            // Rethrown unchanged, and provision then records it as a failed result on the request.
            throw exp; 
        }
        catch (Exception e) {
        	final String message = getExceptionMessage(e);
        	logger.error(() -> "Exception occurred.  " + message, e);

        	//Retry if Error meets certain conditions
        	if(shouldRetry(e, message, result)) {
				req.setResult(result);        		
				return result;
        	}
        	else {
        		throw new ConnectorException("Exception occurred.  Error message - " + message);
        	}
        }
        finally
        {
            close();
        }       
        logger.debug(() -> "Exit create" );
        return result;
    }

}
