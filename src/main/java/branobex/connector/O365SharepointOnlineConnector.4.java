package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * Connector that runs each request of a provisioning plan against SharePoint Online, wrapping each
 * one in optional before and after scripts run through the IQService.
 */
public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {
	private String _accessToken;
	private static ConnectorLogger _log;

/*
* Executes every request received in the ProvisioningPlan.
* Each request is read and the specified operation is performed by calling the matching
* method for the request, running any configured pre and post scripts through the IQService.
*/    
@Override
public ProvisioningResult provision(ProvisioningPlan plan)
		throws ConnectorException, GeneralException {
	
	// Holds the result of the last request processed; this is what the method returns, not a
	// merged result for the whole plan.
	ProvisioningResult connectionResult = null;
	List<ProvisioningPlan.AccountRequest> tempAccRequest = new ArrayList<ProvisioningPlan.AccountRequest>();
	ProvisioningPlan.AbstractRequest req;
	connectionResult= new ProvisioningResult();
	
	//if the Plan is empty then give the error.
	if (plan == null) {
		_log.error(() -> "ProvisioningPlan is null");
		throw SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_plan_without_request"));
	}
	else {
		 try
		 {
			 
			 // Log the logging copy of the plan rather than the plan itself.
			 final String planToXml = ProvisioningPlan.getLoggingPlan(plan).toXml();
			 _log.debug(() -> "provisioning plan: \n" + planToXml);
		 }
		 catch(Throwable e)
		 {
			 _log.error(() -> "Unable to serialize plan");
		 }
	}
	List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
	boolean isPreScriptConfigured = false;

	if (requests != null) {
		// The access token is fetched only once, on the first plan. A failure here is only
		// printed, and the requests are still attempted.
		if(Util.isNullOrEmpty(_accessToken)) {
			try {
				
				// No access token yet, so initialise the connection and obtain one.
				initialise();
				
				generateAccessToken();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		for (Iterator<ProvisioningPlan.AbstractRequest> iterator = Util.safeIterable(requests).iterator(); iterator.hasNext(); ) {
			req = iterator.next();
			ProvisioningPlan.ObjectOperation operation = req.getOp();
			final Schema schema = getSchema(req);
			final String OBJTYPE = schema.getObjectType();
			// Account delete, enable and disable are rejected, but a delete of a group goes on to
			// deleteGroup. This throw is outside the per-request try, so it aborts the rest of the
			// plan.
			if ((operation == ProvisioningPlan.ObjectOperation.Delete && OBJTYPE.equalsIgnoreCase("account")) || operation == ProvisioningPlan.ObjectOperation.Enable 
					|| operation == ProvisioningPlan.ObjectOperation.Disable) {
				throw new ConnectorException(operation.toString() + " operation is not supported by the connector");
			}
			else {
				ProvisioningResult result = null;
				try
				{
					final String NATIVE_IDENTITY = req.getNativeIdentity();
					_log.info(() -> "Handling provisioning request for id:"+NATIVE_IDENTITY);
					ProvisioningPlan.ObjectOperation op = req.getOp();
					Map<String,Object> data = new HashMap<String,Object>();
					// Puts "preScript" and "postScript" into data only when the application lists
					// nativeRules with a matching type.
					IncludeRules(op.toString(),data);
					// If application has related prescript then execute the prescript
					if(data.containsKey("preScript") ) {
						
						_log.debug(()->"Application has PreScript configured for the requested operation");
						data.put("Request", req);
						RpcResponse iqserviceResponse = callIQService(data, "runBeforeScript");
						if(iqserviceResponse != null) {
							Map  responseAttrbutes = iqserviceResponse.getResultAttributes();
							if(!Util.isEmpty(responseAttrbutes))
							{
								if(responseAttrbutes.get("updated_request") != null)
								{
									// A before script may replace the request. Everything below,
									// including the attribute requests, uses the replacement.
									req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");
									// The flag is set only when a script returns an account
									// request. Only then is the plan's account list rebuilt after
									// the loop.
									if(req != null  && req instanceof ProvisioningPlan.AccountRequest)
									{
										//it tells the script updated something/script execution is successful.
										isPreScriptConfigured = true;
									}
								}
							}
						}
					}
					
					List<ProvisioningPlan.AttributeRequest> attrRequests = req.getAttributeRequests();
					
					// Checking if the operation is create then call the create method
					if (op == ProvisioningPlan.ObjectOperation.Create) {
						result = create(req, attrRequests);
						if(result.isFailed()) {
							_log.info(()->"Create Account operation failed");
						}
					}
					else if (op == ProvisioningPlan.ObjectOperation.Modify || op==null) {
						if(OBJTYPE.equalsIgnoreCase("account")) {
							// Calling the updateAccount method
							result = updateAccount(req.getNativeIdentity(), attrRequests);
							if(result.isFailed()) {
								_log.info(()->"Update Account operation failed");
							}
						}
						else {
							// Calling the updateGroup method
							result = updateGroup(req.getNativeIdentity(), attrRequests);
							if(result.isFailed()) {
								_log.info(()->"Update Group operation failed");
							}
						}
						
					}
					else if (op == ProvisioningPlan.ObjectOperation.Delete) {
						result = deleteGroup(req);
					}
					if(result.isCommitted()) {
						_log.info(()->"Account Updated Successfully");
					}
					
					if(result != null && "failed".equals(result.getStatus())) {
						List<Message> errors = result.getErrors();
						for(Message msg : errors) {
							// Stops at the first error message for which shouldRetry returns true.
							if(shouldRetry(null, msg.getMessage(), result)) {
								break;
							}
						}
					}
					
					// Storing the result of the operation on the request
					req.setResult(result);
					
					
					// If application has related postScript then execute the postScript
					if(data.containsKey("postScript")) {
						
						_log.debug(()->"Application has PostScript configured for the requested operation");
						data.put("Request", req);
						
						// The rules that have been stored in the data map are sent to the IQService.
						RpcResponse iqserviceResponse = callIQService(data, "runAfterScript");
						
						// If the script returns an updated request object then it replaces the current request.
						if(iqserviceResponse != null) {
							Map  responseAttrbutes = iqserviceResponse.getResultAttributes();
							if(!Util.isEmpty(responseAttrbutes))
							{
								if(responseAttrbutes.get("updated_request") != null)
								{
									// The result was already stored on the earlier request. The
									// replacement is what the finally block collects.
									req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");
								}
							}
							
							if(iqserviceResponse.hasMessages()) {
							List<String> resultMessages = iqserviceResponse.getMessages();
							for(String warn : resultMessages) {
								if(Util.isNotNullOrEmpty(warn)) {
									result.addWarning(warn);
								}
							}
						  }
						}
					}
				}
				
				catch(Throwable t)
				{
					// Catching Throwable per request records the failure on that request and lets
					// the remaining requests run.
					result = new ProvisioningResult();
					result.addError(t);
					shouldRetry(null, t.getMessage(), result);
					req.setResult(result);
					connectionResult= result;
					_log.error(()-> t.getMessage());
				}
				finally
				{
					// Collects every account request, replaced by scripts or not, so the plan can
					// be rebuilt from them. Group requests are never collected.
					if(req!=null && req instanceof ProvisioningPlan.AccountRequest) {
						   tempAccRequest.add((ProvisioningPlan.AccountRequest) req);
					}
					
					connectionResult = result;
				}
				
			}
			
		}
		// Rebuilds the plan's account requests from the collected list, so changes made by the
		// scripts become part of the plan.
		if(isPreScriptConfigured){
			plan.setAccountRequests(tempAccRequest);
			isPreScriptConfigured = false;
		}
	} else {
		_log.error(() -> "ProvisioningPlan does not contain request object");
		throw SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_plan_without_request"));
	}
	return connectionResult;
}


/*
* This method determines the type of Object the plan have to perform the operation(Account/Group).
*/
private Schema getSchema(ProvisioningPlan.AbstractRequest req) {
	final Schema schema;
	// Any request that is not an account request is treated as a group.
	if (req instanceof ProvisioningPlan.AccountRequest) {
		schema = this.getApplication().getSchema("account");
	} else {
		schema = this.getApplication().getSchema("group");
	}
	return schema;    
}

	/*
	* This method sends the given data to the IQService script executor for the given rule type
	* and returns the response.
	*/
	public RpcResponse callIQService(Map<String, Object> data, String ruleType)
			throws Exception {
		RPCService rpcsvc = getService();
		RpcRequest req = new RpcRequest("ScriptExecutor", ruleType, data);
		RpcResponse response = rpcsvc.execute(req);
		return response;
	}

	/*
	 * This method receives the operation type as input and compares it with the type of each native rule.
	 * The rules corresponding to the operation type are stored in the data map along with the application attributes.
	 */
	private void IncludeRules(String operation,
			Map<String, Object> data) throws Exception {
		if (getAttributes().containsKey("nativeRules")) {
			String strOperation = "";
			strOperation = operation;
			// For example, operation "Create" gives "rule_type_before_Create" and
			// "rule_type_after_Create". These are compared without case against each rule type's
			// message key.
			final String strPreScriptType = "rule_type_before_" + strOperation;
			final String strPostScriptType = "rule_type_after_" + strOperation;
			ArrayList<?> rules = null;
			Rule rule;
			Map<String, Object> app = new HashMap<String, Object>();
			// nativeRules must be a list of rule names; any other type fails the cast.
			rules = (ArrayList<?>) getAttributes().get("nativeRules");
			//iterate through the rules to get the required rule.
			for (Iterator<?> iterator = rules.iterator(); iterator.hasNext(); ) {
				String strRuleName = (String) iterator.next();
				rule = (Rule) this.getConnectorServices().getObject(Rule.class, strRuleName);
				if (rule != null) {
					// The copy takes the encoded password, so the stored rule keeps its encrypted
					// value.
					rule = (Rule) this.getConnectorServices().deepCopy(rule);
					
					final Rule.Type RULE_TYPE = rule.getType();
					String password = (String) rule.getAttributeValue("password");
					if (password != null) {
						// The stored value is encrypted. It is decrypted here and then encoded
						// with RPCService for sending to the IQService.
						rule.setAttribute("password", RPCService.encode(this.getConnectorServices().decrypt(password)));
					}
					final String preScriptticks = RULE_TYPE.getMessageKey();
					if (preScriptticks.equalsIgnoreCase(strPreScriptType)) {
						// When several rules match the same type, the last one in nativeRules
						// wins.
						data.put("preScript", rule);
						}
					else if (preScriptticks.equalsIgnoreCase(strPostScriptType)) {
						data.put("postScript", rule);
					}
				}
			}
			app = EncodePasswords();
			data.put("Application", app);
		}
	}

/*
 * This method takes care of encoding the password and client secret attributes of the application before sending them to the IQService.
 */
	private Map<String, Object> EncodePasswords() throws Exception {
		Map<String, Object> attributes  = new HashMap<String, Object>();
		// Working on a deep copy keeps the encoded values out of the application's own attributes.
		Application appObj  = (Application)this.getConnectorServices().deepCopy(this.getApplication());
		attributes = appObj.getAttributes();
		
		if (attributes.get("password") != null) {
			final String ENCODED_VALUE = RPCService.encode(attributes.get("password").toString());
			attributes.put("password", ENCODED_VALUE);
		}
		// The key is matched exactly as "client_Secret".
		if (attributes.get("client_Secret") != null) {
			final String ENCODED_VALUE = RPCService.encode(attributes.get("client_Secret").toString());
			attributes.put("client_Secret", ENCODED_VALUE);
		}
		
		return attributes;
}
}
