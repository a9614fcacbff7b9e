package branobex.connector.sm;

import connector.common.JsonUtil;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;

/**
 * The Class SMConnector is the main connector class.
 */
public class SMConnector extends AbstractConnector 
	{
	
	/**
	 * Logger for this connector.
	 */
	private static Log	log						= LogFactory.getLog(SMConnector.class);
	 
 	/**
 	 * Queues a change only when the account still needs it, with ADD and REP both sent as
 	 * OPERATION ADD. The request ID is JSON holding USER_ID, SP_SIID, the attribute and OPERATION,
 	 * which checkStatus reads back. If the attribute value is not a List, pResult is left
 	 * untouched.
 	 */
 	private void populateResultForRolesAndSources(ProvisioningResult pResult, Set<String> accessSet, String accountId, String operation, String group, Map<String,Object> res){
		String attribute = null;
		// Role is checked first, so when both are present only Roles is handled.
		if (accessSet.contains("Role"))
			attribute = "Roles";
		else if(accessSet.contains("Source"))
			attribute = "Sources";
		
		// This guard keeps the null attribute from being used when neither Role nor Source is
		// present.
		if((accessSet.contains("Role") || accessSet.contains("Source")) && res.containsKey(attribute)){
			Object roData = res.get(attribute);
			Map<String,String> requestData = new HashMap<String,String>();
			requestData.put("USER_ID", accountId);
			requestData.put("SP_SIID", (String)res.get("SP_SIID"));
    		if(roData instanceof List){
    			List<String> roDataList = (List<String>) roData;
    			// REP is treated as an add: the group is queued only if it is absent.
    			if((operation.equalsIgnoreCase("ADD") || operation.equalsIgnoreCase("REP")) && !roDataList.contains(group)){
    				pResult.setStatus(ProvisioningResult.STATUS_QUEUED);
    				requestData.put(attribute, group);
    				requestData.put("OPERATION", "ADD");
    				pResult.setRequestID(JsonUtil.toJson(requestData));
    			}else if(operation.equalsIgnoreCase("DEL") && roDataList.contains(group)){
    				pResult.setStatus(ProvisioningResult.STATUS_QUEUED);
    				requestData.put(attribute, group);
    				requestData.put("OPERATION", "DEL");
    				pResult.setRequestID(JsonUtil.toJson(requestData));
    			}
    		}
		}
	}
 	
 	/**
 	 * The id is the JSON request ID built in populateResultForRolesAndSources. The status starts
 	 * as QUEUED and becomes COMMITTED only once the fetched account already shows the change, so
 	 * an unchanged account keeps the request queued. A missing USER_ID fails at once.
 	 */
 	public ProvisioningResult checkStatus(String id) throws ConnectorException, GeneralException {
		Map<String,String> requestData = JsonUtil.toMap(id);
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_QUEUED);
		result.setRequestID(id);
		String accountID = requestData.get("USER_ID");
		if(Util.isNotNullOrEmpty(accountID)){
			String op = requestData.get("OPERATION");
			ResourceObject obj = getObject("account", accountID, null);
			if(requestData.containsKey("Roles")){
				String requestedRole = requestData.get("Roles");
				List<String> roles = (List<String>)obj.getAttribute("Roles");
				// ADD or REP is committed once the role is present. DEL is committed once the list
				// is empty or lacks it. For example, DEL of C against Roles [A, B] is committed.
				if(((op.equalsIgnoreCase("ADD") || op.equalsIgnoreCase("REP")) && !Util.isEmpty(roles) && roles.contains(requestedRole)) ||
				   (op.equalsIgnoreCase("DEL") && (Util.isEmpty(roles) || !roles.contains(requestedRole)))){
					result.setStatus(ProvisioningResult.STATUS_COMMITTED);
					result.setObject(obj);
				}
			}
			
			// Each block can only raise the status to COMMITTED, never set it back to QUEUED.
			if(requestData.containsKey("Sources")){
				String requestedSource = requestData.get("Sources");
				List<String> sources = (List<String>)obj.getAttribute("Sources");
				if(((op.equalsIgnoreCase("ADD") || op.equalsIgnoreCase("REP")) && !Util.isEmpty(sources) && sources.contains(requestedSource)) ||
						   (op.equalsIgnoreCase("DEL") && (Util.isEmpty(sources) || !sources.contains(requestedSource)))){
							result.setStatus(ProvisioningResult.STATUS_COMMITTED);
							result.setObject(obj);
						}
			}
		}else{
			result.setStatus(ProvisioningResult.STATUS_FAILED);
		}
		return result;
	}

	/**
	 * This method populates the connection attributes in <code>data</code>.
	 * For "ACF2 - Full" applications the first access type is put as TYPE,
	 * together with a REFRESH flag unless the type is Group; otherwise the
	 * whole access set is put as CONNECTION_ATTRIBUTES.
	 * 
	 * @param appType
	 * @param data
	 * @param accessSet
	 * @param disableRefresh 
	 */
	private void populateConnectionAttributes(String appType, Map<String,Object> data, Set<String>accessSet, boolean disableRefresh)
	{	
		// Only the first access type in the set's iteration order is sent.
		if(appType.equals("ACF2 - Full"))
		{
			Iterator<String> itr= accessSet.iterator();
			if(itr.hasNext()){
				String type = itr.next();
		     	data.put("TYPE", type);
		     	if(!type.equals("Group")){
		     	// REFRESH is "N" when refresh is disabled. Group types get no REFRESH key at all.
		     	data.put("REFRESH", disableRefresh ? "N" : "Y");
		     	}
			}
		}
		else
		{
			// An empty access set adds nothing, so CONNECTION_ATTRIBUTES stays absent.
			if(!Util.isEmpty(accessSet))
				data.put("CONNECTION_ATTRIBUTES",  new ArrayList<String>(accessSet));
		}
		
		
		
	}

	/**
	 * This method is used to delete ACF2 user Permissions and sets the
	 * provisioning result of each deleted permission.
	 * 
	 * @param attrRequests
	 *            The list of ProvisioningPlan.AttributeRequests in a
	 *            ProvisioningPlan object for the purpose of determining the
	 *            status of each ProvisioningPlan.AttributeRequests.
	 * @param attrRequest
	 *            The attrRequest is ProvisioningPlan.AttributeRequest object which
	 *            holds the ProvisioningPlan.AttributeRequest that is being
	 *            provisioned.
	 * @param app
	 *            The app is Application object holding values from application
	 *            XML definition.
	 * @param msAdmin is mainframe userIdentity for mainframe connection   
	 * @param request
	 *            The request is ProvisioningPlan.AbstractRequest object
	 * @param strAceType
	 *            is String object which signifies if attrbute is AccountRequest/GroupRequest            
	 */
	private void removeACF2Permissions(List<AttributeRequest> attrRequests, AttributeRequest attrRequest, Application app,
									   String msAdmin, AbstractRequest request, String strAceType)
	{
		
		String attrName = attrRequest.getName();
		String strAceUserName = request.getNativeIdentity();
		ProvisioningResult pResult = new ProvisioningResult();
		try
		{
			// Only Remove on the two direct-permission attributes is supported. Any other
			// operation is marked FAILED with an error.
			if (attrRequest.getOperation().equals(Operation.Remove) && (attrName.equals("AccountDirectPermissions") || attrName.equals("GroupDirectPermissions")))
			{
				boolean delResult = false;
				Object permission = attrRequest.getValue();
				if (permission instanceof List)
					{
					List<String> listOfPermissions = (List<String>)permission;
					// Each permission is deleted separately and reported through
					// setProvisioningResult. A failed delete is logged and the loop goes on.
					for(String permissionString : listOfPermissions)
						{
						permissionString = permissionString.toString();
						log.debug("Permission string : " + permissionString);
						try
						{
							delResult = getSMWrapper(msAdmin).deleteACF2Permission(permissionString, strAceUserName, strAceType, app);
							
						} catch (Exception e){
							log.error("Error while deleting permission : " + permissionString);
							log.error("Exception during deletion : " + e.toString());
						}
						if(delResult){
							pResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
						} else {
							pResult.setStatus(ProvisioningResult.STATUS_FAILED);
						}
						setProvisioningResult(null, attrRequests, request, permissionString, pResult);
						}
					} 
				else
					{
					// A single value gets its result set directly on attrRequest.
					delResult = getSMWrapper(msAdmin).deleteACF2Permission(permission.toString(), strAceUserName, strAceType, app);
					if(delResult){
						pResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
					} else {
						pResult.setStatus(ProvisioningResult.STATUS_FAILED);
					}
					attrRequest.setResult(pResult);
					}

			}
			else
			{
				String err = "Operation :" + attrRequest.getOperation() + " is not supported for attribute : "+attrName;
				log.error(err);
				pResult.addError(err);
				pResult.setStatus(ProvisioningResult.STATUS_FAILED);
				attrRequest.setResult(pResult);
			}
		}
		catch (TimeoutException e){
			log.error("TimeoutException in provision : "+e.getMessage(), e);
			pResult.addError(e);
			pResult.setStatus(ProvisioningResult.STATUS_RETRY);
			attrRequest.setResult(pResult);
		}
		catch (Exception e){
			log.error("Exception in provision : "+ e.getMessage(), e);
			pResult.addError(e);
			pResult.setStatus(ProvisioningResult.STATUS_FAILED);
			attrRequest.setResult(pResult);
		}
	
	}
	/**
	 * 
	 * @param	systemAccess	The requested system access value or list of values.
	 * @return 	invalidSystemAccess Returns flag signifying if system access request is invalid. 
	 */
	private boolean isInvalidSystemAccess(Object systemAccess){
		boolean invalidSystemAccess = false;
		List <String> defaultSysAccessLst = null;
		if (((systemAccess instanceof List) && !Util.isEmpty((List<String>)systemAccess))){
			defaultSysAccessLst = getDefaultSystemAccess();
			for(String sysAccess : (List<String>)systemAccess){
				if(!defaultSysAccessLst.contains(sysAccess)){
					invalidSystemAccess = true;
					break;
				}
			}
		}else if (Util.isNotNullOrEmpty((String) systemAccess)){
			defaultSysAccessLst = getDefaultSystemAccess();
			if(!defaultSysAccessLst.contains(systemAccess)){
				invalidSystemAccess = true;
			}
		}
		return invalidSystemAccess;
	}
	/**
	 * 
	 * @return defaultSysAccessLst Returns the default list of system access values.
	 */
	private List<String> getDefaultSystemAccess(){
		// A new list is built on every call.
		List<String> defaultSysAccessLst = new ArrayList<String>();
		defaultSysAccessLst.add("SPECIAL");
		defaultSysAccessLst.add("NOSPECIAL");
		defaultSysAccessLst.add("OPERATIONS");
		defaultSysAccessLst.add("NOOPERATIONS");
		defaultSysAccessLst.add("AUDITOR");
		defaultSysAccessLst.add("NOAUDITOR");
		defaultSysAccessLst.add("ROAUDIT");
		defaultSysAccessLst.add("NOROAUDIT");
		return defaultSysAccessLst;
	}

	/**
	 * Removes account operations from the access value list.
	 * 
	 * @param accessSet
	 *            The Set value that will have Add, Remove and Set values
	 *            removed.
	 */
	private void removeOperations(Set<String> accessSet)
	{
		// Only exact-case tokens are removed.
		accessSet.remove("Add");
		accessSet.remove("Remove");
		accessSet.remove("Set");
	}
	
	/**
	 * This method sets provisioning result on array of attributeRequests
	 * 
	 * @param strGroupAttr
	 *            	strGroupAttr which is the string representation of attributeRequest
	 * @param attrRequests
	 *            The list of ProvisioningPlan.AttributeRequests in a
	 *            ProvisioningPlan object for the purpose of determining the
	 *            status of each ProvisioningPlan.AttributeRequests.
	 * @param newReq
	 *            is ProvisioningPlan.AbstractRequest on Which attributeRequests are dependent.
	 * @param strValue
	 *            is String object which has values of groups/RACF attributes which have changed. 
	 * @param pResult
	 * 			  status of provisioned/non provisioned during commit transaction           
	 * 
	 */
	private void setProvisioningResult(String strGroupAttr, List<AttributeRequest> attrRequests, AbstractRequest newReq, String strValue, ProvisioningResult pResult) throws Exception
	{
		AttributeRequest newAttrReq = null;
		AttributeRequest attrReq = null;
		String attrName;
		Object value;
		
		// Moves each matching request onto newReq with pResult attached.
		for (ListIterator<AttributeRequest> iter = attrRequests.listIterator(); iter.hasNext();)
		{
			attrReq = iter.next();
			attrName = attrReq.getName();
			value = attrReq.getValue();
			
			// Group Request
			if ((strGroupAttr != null) && (strGroupAttr.equals(attrName)))
			{
				if (value instanceof List)
				{
					setResultForMergedAttributeRequests(newReq,attrReq, (List<String>)value,strValue, pResult);
					newReq.remove(attrReq);
				}
				else
				{
					// A string value is matched by substring, so strValue "GRP" matches "GRP1".
					if (((String)value).contains(strValue)){
						newAttrReq = (AttributeRequest) getConnectorServices().deepCopy(attrReq); //clone attributeRequest
						newAttrReq.setResult(pResult);
						newReq.add(newAttrReq);
						newReq.remove(attrReq);
					}
				}
			}
			// Account request direct Permission OR Group Request direct Permission

			else if ((strGroupAttr == null) && attrName.equals("AccountDirectPermissions") || attrName.equals("GroupDirectPermissions")){
				// The copy holds only strValue, so each deleted permission gets its own request
				// and result.
				newAttrReq = (AttributeRequest) getConnectorServices().deepCopy(attrReq); //clone attributeRequest
				newAttrReq.setResult(pResult);
				newAttrReq.setValue(strValue);
				newReq.add(newAttrReq);
				newReq.remove(attrReq);
			}
			
			// Request on other RACF attribute
			else if ((attrName.equals("Sources")) || (attrName.equals("Roles"))){
				if (value instanceof List){
					AttributeRequest dummyAttrReq = null;
					List<String> attributrList = (List<String>)value;
					// One copy is made per matching element, so duplicates in the list each get a
					// copy.
					for(String strValue1 : attributrList){
						if(strValue1.equals(strValue)){
							dummyAttrReq = (AttributeRequest) getConnectorServices().deepCopy(attrReq);
							dummyAttrReq.setValue(strValue1);
							dummyAttrReq.setResult(pResult);
							newReq.add(dummyAttrReq);
						}
					}
					newReq.remove(attrReq);
					// Stops after the first list-valued Sources or Roles request
					return;
				}
				else{	
						// A string-valued request is reused, not copied.
						if (((String)value).equals(strValue)){
							attrReq.setResult(pResult);
							newReq.add(attrReq);
						}
					}
			} 
		}
	}
	
	/**
	 * This method returns connection attributes to be ADDed/REMOVEd
	 * 
	 * @param accessLst
	 * 			  This string list has values of APPLY/REMOVE tokens
	 * 
	 * @param reqName
	 * 			  This string has NAME of attribute Requested in Access Request
	 * 
	 */
	private List<String> getAddRemoveConnectionAttributes(Set<String> accessLst, String reqName){
		// Every flag is emitted either set or with a NO prefix, so a flag missing from the input
		// means remove. ROAUDIT is included only for SYSTEM_ACCESS. For example, {"OPERATIONS"}
		// with SYSTEM_ACCESS gives [NOSPECIAL, OPERATIONS, NOAUDITOR, NOROAUDIT].
		List<String> addRemoveAccessLst = new ArrayList<String>();					
		if(!Util.isEmpty(accessLst)){			
			if(accessLst.contains("SPECIAL")){
				addRemoveAccessLst.add("SPECIAL");
			}else{
				addRemoveAccessLst.add("NOSPECIAL");
			}
			
			if(accessLst.contains("OPERATIONS")){
				addRemoveAccessLst.add("OPERATIONS");
			}else{
				addRemoveAccessLst.add("NOOPERATIONS");
			}
			
			if(accessLst.contains("AUDITOR")){
				addRemoveAccessLst.add("AUDITOR");
			}else{
				addRemoveAccessLst.add("NOAUDITOR");
			}
			if(Util.isNotNullOrEmpty(reqName) && reqName.equals("SYSTEM_ACCESS")){
				if(accessLst.contains("ROAUDIT")){
					addRemoveAccessLst.add("ROAUDIT");
				}else{
					addRemoveAccessLst.add("NOROAUDIT");
				}
			}
		}else{
			addRemoveAccessLst.add("NOSPECIAL");
			addRemoveAccessLst.add("NOOPERATIONS");
			addRemoveAccessLst.add("NOAUDITOR");
			if(Util.isNotNullOrEmpty(reqName) && reqName.equals("SYSTEM_ACCESS")){	
				addRemoveAccessLst.add("NOROAUDIT");	
			}
		}
		return addRemoveAccessLst;
	}
	/**
	 * This method validates if token is RACF connect attribute
	 * 
	 * @param strValue
	 * 			  The token to check.
	 * 
	 */
	private boolean isConnectionAttribute(String strValue)
	{
		boolean isConnectAttr = false;
		// The prefix check ignores case but needs the dot: "special.x" is true, "SPECIAL" is
		// false.
		if (Util.isNotNullOrEmpty(strValue) && (strValue.toUpperCase().startsWith("SPECIAL.")||strValue.toUpperCase().startsWith("OPERATIONS.")|| strValue.toUpperCase().startsWith("AUDITOR."))){
				isConnectAttr = true;
		}
	    return isConnectAttr;
	}
	
	/**
	 * This method removes the OPERATIONS entry from <code>data</code> when
	 * <code>data</code> also holds SYSTEM_ACCESS.
	 * 
	 * @param data
	 * 			  The request data map.
	 * @return true if OPERATIONS was removed
	 */
	private boolean checkOperationsAndSystemAccessOperations(Map<String, Object> data)
	{
        boolean opsRemoved = false;
		// SYSTEM_ACCESS is kept; only OPERATIONS is dropped, and the return value says whether
		// that happened.
		if (data.containsKey("OPERATIONS") && data.containsKey("SYSTEM_ACCESS"))
        {
			data.remove("OPERATIONS");
            opsRemoved = true;
		}
        
        return opsRemoved;
	}
}
