package branobex.connector.sm;
import connector.common.Util;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.AbstractConnector;
import branobex.connector.InvalidConfigurationException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Connector that turns provisioning plan object requests into a data map and dispatches them to
 * the SMWrapper as group (or, for ACF2, role and source) create, update and delete calls.
 */
public class SMConnector extends AbstractConnector {

    private static Log log;
    private static JoinPoint.StaticPart ajc$tjp_19;
    private static JoinPoint.StaticPart ajc$tjp_20;
    private static JoinPoint.StaticPart ajc$tjp_21;
    private static JoinPoint.StaticPart ajc$tjp_22;
    private static JoinPoint.StaticPart ajc$tjp_23;

    // USER_ADMIN is dropped when SYSTEM_ACCESS is requested as well
    private boolean checkUserAdminAndSystemAccess(Map<String, Object> data)
    {
        // data is changed: USER_ADMIN is removed, and true is returned, only when both keys are
        // present.
        JoinPoint tjp = Factory.makeJP(ajc$tjp_19, (Object)this, this, (Object)data);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            boolean result = false;
            if(data.containsKey("USER_ADMIN") && data.containsKey("SYSTEM_ACCESS")){
                data.remove("USER_ADMIN");
                result=true;
            }
            
            final boolean result2 = result;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, Conversions.booleanObject(result));
            return result2;
        }
        catch (Throwable t4) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t4);
            throw t4;
        }
    }

    
    /**
     * For every entry in groupList that contains group as a substring, a deep copy of attrReq with
     * that entry as its value is added to accountReq. All copies share pResult. The copy keeps
     * attrReq itself unchanged. An empty list adds nothing.
     */
    private void setResultForMergedAttributeRequests(ProvisioningPlan.AbstractRequest accountReq, ProvisioningPlan.AttributeRequest attrReq, List<String> groupList, String group, ProvisioningResult pResult) throws Exception{
        JoinPoint tjp = Factory.makeJP(ajc$tjp_20, (Object)this, this, new Object[] { accountReq,attrReq,groupList,group,pResult} );
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            ProvisioningPlan.AttributeRequest dummyAttrReq = null;
            for(String strGroup : groupList) {
                // contains, not equals: "ABC" also matches "XABCY".
                if(strGroup.contains(group)) {
                    dummyAttrReq = (ProvisioningPlan.AttributeRequest) getConnectorServices().deepCopy(attrReq);
                    dummyAttrReq.setValue(strGroup);
                    dummyAttrReq.setResult(pResult);
                    accountReq.add(dummyAttrReq);
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, (Object)null);
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }

    }
    
    /**
     * Merges requests into groupAccessMap, keyed by group name without the SPECIAL., OPERATIONS.
     * or AUDITOR. prefix. The value set collects operation names, the type and the access level.
     */
    private void generateGroupAccessMap(Map<String, Set<String>> groupAccessMap, String group, ProvisioningPlan.Operation operation,String type) {
        JoinPoint tjp = Factory.makeJP(ajc$tjp_21, (Object)this, this, new Object[] { groupAccessMap,group,operation,type} );
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            String access = "";
            String groupName = "";
            
            if (group.startsWith("SPECIAL.") || group.startsWith("OPERATIONS.") || group.startsWith("AUDITOR."))
            {
                // indexOf finds the first dot, so "SPECIAL.A.B" gives access "SPECIAL" and group
                // "A.B".
                access = group.substring(0, group.indexOf("."));
                // Removing a prefixed group records the negated access. Example: "SPECIAL.PAYROLL"
                // with Remove gives key "PAYROLL" and set {"Remove","NOSPECIAL"}.
                if (operation.equals(ProvisioningPlan.Operation.Remove))
                    access = "NO"+access;
                
                groupName = group.substring(group.indexOf(".")+1, group.length());
            }
            else{
                groupName = group;
            }
            // merge multiple requests for the same group
            if (groupAccessMap.containsKey(groupName)){
                Set accessSet = groupAccessMap.get(groupName);
                if (operation.name().equals("Remove")){
                    // Once the set is exactly {"Remove"}, later Remove requests for the group
                    // leave it unchanged.
                    if (!(accessSet.contains("Remove") && accessSet.size() == 1)){
                        // A Remove without a prefix, on a set that already holds Remove, discards
                        // every earlier access entry and leaves only {"Remove"}.
                        if (accessSet.contains("Remove") && Util.isNullOrEmpty(access)){
                            accessSet.clear();
                            accessSet.add("Remove");
                        }
                        else{
                            accessSet.add(operation.name());
                            if (Util.isNotNullOrEmpty(access))
                                accessSet.add(access);
                        }
                    }

                }
                else{
                    // type is recorded only when a group is first seen, and later merges never add
                    // it.
                    accessSet.add(operation.name());
                    if (Util.isNotNullOrEmpty(access))
                        accessSet.add(access);
                }
                // accessSet is the instance already stored in the map, so this put writes back the
                // same set.
                groupAccessMap.put(groupName,accessSet);
            }
            else{

                Set accessSet = new HashSet();
                accessSet.add(operation.name());
                if (Util.isNotNullOrEmpty(type))
                    accessSet.add(type);
                if (Util.isNotNullOrEmpty(access))
                    accessSet.add(access);
                groupAccessMap.put(groupName, accessSet);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, (Object)null);
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
  

    /**
     * Returns the group without its privilege prefix. As a side effect it sets
     * CONNECTION_ATTRIBUTES in data to the prefix, or removes it.
     */
    private String isPrivilegedAccessRequest(String group, Map<String, Object> data) {
        JoinPoint tjp = Factory.makeJP(ajc$tjp_22, (Object)this, this, group, data);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            if (group.startsWith("SPECIAL.") || group.startsWith("OPERATIONS.") || group.startsWith("AUDITOR.")){
                String access = group.substring(0, group.indexOf("."));
                data.put("CONNECTION_ATTRIBUTES", Arrays.asList(new String[]{access}));
                group = group.substring(group.indexOf(".")+1, group.length());
            }
            else{
                // Removed for unprefixed groups, so a value left in a reused data map by an
                // earlier prefixed group does not carry over.
                data.remove("CONNECTION_ATTRIBUTES");
            }
           
            final String result = group;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, group);
            return result;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
    
    /**
     * Builds the data map from the object request's attribute requests, calls the target for
     * Delete, Create or Modify, and records a ProvisioningResult on objectReq.
     */
    private void handleObjectRequest(ProvisioningPlan.ObjectRequest objectReq) throws Exception 
    {
        JoinPoint tjp = Factory.makeJP(ajc$tjp_23, (Object)this, this, objectReq);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            
        ProvisioningResult provResult = new ProvisioningResult();
        
        Map result = null;
        String strGroupOE = "";
        String strGroupPR = "";
        String appName = objectReq.getApplication();
        Map object = null;
        Application app = this.getApplication();
        
        if(app == null) {
            throw new GeneralException("Unable to find application named[" + appName + "]");
        }
        
        String objectType = objectReq.getType();
        Schema schema = app.getSchema(objectType);
        
        if(schema == null) {
            throw new GeneralException("Unable to find group schema for application named["+appName+"]");
        }
        schema.getAttributes();
        
        String shouldUseMSAdminDefined = SMCommon.getAttribute(app, "useMSAdminDefined", new String());
        String msAdmin = null;
        // msAdmin is required only when useMSAdminDefined is exactly "Y". Otherwise it stays null.
        if( Util.isNotNullOrEmpty(shouldUseMSAdminDefined) && shouldUseMSAdminDefined.equals("Y") ){
            msAdmin = (String) objectReq.getArgument("msAdmin");
            if(Util.isNullOrEmpty(msAdmin)){
                throw new GeneralException("Unable to find MS Administrator associated to IIQ Administrator for [" + appName + "]");
            }
        }         
        
        Map data = new HashMap();
        String errorString = "";
        ProvisioningPlan.ObjectOperation op = objectReq.getOp();
        String groupId = objectReq.getNativeIdentity();
        String identityAttribute = schema.getIdentityAttribute();
    //Check for mainframe connector version
      boolean isRoleSrcProvSupported = isRoleAndSourceProvisioningSupported();
    // Any type other than group is rejected unless role and source provisioning is supported.
    if(!isRoleSrcProvSupported && !objectType.equalsIgnoreCase("group")){
        errorString=op.name()+" "+objectType+" is not supported.";
        throw new InvalidConfigurationException(errorString, "Upgrade Mainframe Connector to the latest version.",null);
    }
        List attrRequests = objectReq.getAttributeRequests();
        ResourceObject resultResObject = null; 
        if(attrRequests!=null && attrRequests.size()>0){
            ListIterator iterator =  attrRequests.listIterator();
            ProvisioningPlan.AttributeRequest attrRequest =  null;
            AttributeDefinition attrDef = null;
            List currentValue = null;
            while (iterator.hasNext()) {
                attrRequest = (ProvisioningPlan.AttributeRequest) iterator.next();
                
                String attrName = attrRequest.getName();
                // These values are kept out of data and are passed to AddGroup and UpdateGroup as
                // separate arguments. A null value throws on toString.
                if("GROUP_OE_PR".equals(attrName)) {
                    strGroupOE = attrRequest.getValue().toString();
                } else if("GROUP_PR".equals(attrName)) {
                    strGroupPR = attrRequest.getValue().toString();
                }else if(schema.getIdentityAttribute().equals(attrName)){
                    // The identity attribute fills groupId only when the request has no native
                    // identity, so an existing native identity wins.
                    if(groupId==null)
                        groupId=attrRequest.getValue().toString();
                }
                else if (app.getType().equals("ACF2 - Full") && (attrName.equals("GroupDirectPermissions"))){
                    // Direct permissions are handled by removeACF2Permissions and are never put
                    // into data.
                    removeACF2Permissions(attrRequests, attrRequest, app, msAdmin, objectReq,"2");
                }else if(app.getType().equals("ACF2 - Full") && (attrName.equalsIgnoreCase("IncludeList") || attrName.equalsIgnoreCase("ExcludeList"))){
                   // The list holds an operation token (ADD, DEL or REP) followed by that
                   // request's values. It is taken from data and changed in place, so later
                   // requests for the same list name extend it.
                   List newValue = new ArrayList();
                   Object lvalue = attrRequest.getValue();
                   String attrOp = "";
                   int index=0;
                   if(data.containsKey(attrName)){
                       newValue = (List)data.get(attrName);
                       if(!Util.isEmpty(newValue)){
                           index = newValue.size()-1;
                           attrOp = (String)newValue.get(index);
                           // When a second request for the same list arrives, the last stored
                           // entry gets this delimiter and the new operation appended, instead of
                           // a new operation entry being added. Example: Add ["A","B"] then Remove
                           // ["C"] gives ["ADD","A","B" + delimiter + "DEL","C"].
                           char delimitForCol = (char)2;
                           attrOp = attrOp+String.valueOf(delimitForCol);
                       }
                       
                   }
                   
                   if(attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove)){
                       attrOp = attrOp+"DEL";   
                   }
                   else if(attrRequest.getOperation().equals(ProvisioningPlan.Operation.Set)){
                       attrOp = attrOp+"REP";
                   }else{
                        attrOp = attrOp+"ADD";
                   }
                   // index is 0 on an empty list, so the first token is appended rather than set.
                   if(index >= newValue.size()){
                    newValue.add(attrOp);
                   }else{
                     newValue.set(index, attrOp);
                   }
                   if(lvalue instanceof   List){
                   
                       for(Iterator it=((List)lvalue).iterator(); it.hasNext(); ) {
                         
                         String itValue  = (String)it.next();
                         if(itValue != null && itValue.length() != 0)
                            newValue.add(itValue);
                       }
                   }else{
                     if(attrRequest.getValue() != null && attrRequest.getValue().toString().length() != 0)
                        newValue.add(attrRequest.getValue().toString());
                     else
                         {
                        // A single null or empty value is stored as "", so every operation token
                        // is followed by at least one entry.
                        newValue.add("");
                         }
                    }
                   data.put(attrName,newValue);
                }
                else if(app.getType().equals("ACF2 - Full") && attrName.equalsIgnoreCase("disableRefresh")){
                    Object lvalue = attrRequest.getValue();
                    // Only a String value counts. A request value here takes precedence over the
                    // application default set further down, because that default is applied only
                    // when REFRESH is absent.
                    if(lvalue instanceof String){
                     if(lvalue.toString().equalsIgnoreCase("true"))
                            data.put("REFRESH", "N");
                     else
                            data.put("REFRESH", "Y");
                    }
                }      
                else if(app.getType().equals("ACF2 - Full") && (attrName.equalsIgnoreCase("RoleName") || (attrName.equalsIgnoreCase("SourceName")))){
                    // ignored
                }
                else{
                    // For Modify, a single-valued Remove sends "" to blank the attribute. A
                    // multi-valued Add or Remove is merged into the value read from the target. A
                    // multi-valued Set replaces it with the non-empty values.
                    if (op == ProvisioningPlan.ObjectOperation.Modify){
                        schema.getAttributes();
                        attrDef =  null;
                        attrDef = schema.getAttributeDefinition(attrRequest.getName());
                        if(attrDef == null){
                            data.put(attrRequest.getName(), attrRequest.getValue());//If not in the schema then put it as is
                        }else{
                            if(!attrDef.isMulti() && (attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove))){
                                data.put(attrRequest.getName(), "");//If not multi and operation is REMOVE then put it as blank
                            }else if(attrDef.isMulti() && !(attrRequest.getOperation().equals(ProvisioningPlan.Operation.Set))){
                                
                                if(object==null){//Fetch the object only once for all attribute requests of this object.
                                    object = this.getSMWrapper(msAdmin).getEntitlementObject(groupId,schema,app);
                                    currentValue = (List)object.get(attrDef.getInternalOrName());
                                }
                                
                                if(currentValue == null || currentValue.size() == 0){//If the current value is null/blank simply create a new List.
                                   currentValue = new ArrayList();
                                }
                                
                                // List.remove drops only the first matching occurrence.
                                if(attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove)){//If multi and operation is REMOVE then remove each value
                                    Object lvalue = attrRequest.getValue();
                                    if(lvalue instanceof List){
                                        for(Iterator it=((List)lvalue).iterator(); it.hasNext(); ) {
                                        String itValue  = (String)it.next();
                                        if(itValue != null && itValue.length() != 0)
                                        currentValue.remove(itValue);
                                        }
                                    }else{
                                        if(attrRequest.getValue() != null && attrRequest.getValue().toString().length() != 0)
                                        currentValue.remove(attrRequest.getValue().toString());}
                                         
                                }else if(attrRequest.getOperation().equals(ProvisioningPlan.Operation.Add)){//If multi and operation is ADD then add each value
                                    Object lvalue = attrRequest.getValue();
                                    if(lvalue instanceof List){
                                        for(Iterator it=((List)lvalue).iterator(); it.hasNext(); ) {
                                            String itValue  = (String)it.next();
                                            if(itValue != null && itValue.length() != 0)   
                                            currentValue.add(itValue);
                                            }
                                    }
                                    else{
                                        if(attrRequest.getValue() != null && attrRequest.getValue().toString().length() != 0)
                                        currentValue.add(attrRequest.getValue().toString());}
                                }
                                data.put(attrRequest.getName(), currentValue);
                            }else if(attrDef.isMulti() && attrRequest.getOperation().equals(ProvisioningPlan.Operation.Set)){
                                List newValue = new ArrayList();
                                Object lvalue = attrRequest.getValue();
                                if(lvalue instanceof List){
                                             for(Iterator it=((List)lvalue).iterator(); it.hasNext(); ) {
                                                 
                                                    String itValue  = (String)it.next();
                                                    if(itValue != null && itValue.length() != 0)
                                                        newValue.add(itValue);
                                                
                                                }
                                }else{
                                        if(attrRequest.getValue() != null && attrRequest.getValue().toString().length() != 0)
                                        newValue.add(attrRequest.getValue().toString());}
                                data.put(attrRequest.getName(),newValue);
                            } else{
                                 data.put(attrRequest.getName(), attrRequest.getValue());
                            }
                
                        }
                }
                else{data.put(attrRequest.getName(), attrRequest.getValue());//If not modify then put it as is
        
                }
                }
            }
            
        }
        // Used only to tag log lines.
        long ThreadId = Thread.currentThread().getId();
        // When groupId is a connection attribute, the request fails without calling the target and
        // without throwing.
        if (isConnectionAttribute(groupId))
        {
            errorString = op.name() + " group failed. [" + groupId + "] is not a valid group.";
            provResult.setStatus("failed");
            provResult.addError(errorString);
            objectReq.setResult(provResult);
            log.error(errorString);
        }
        else {
            // make sure groupId is not null or empty
            if(Util.isNullOrEmpty(groupId)){
                InvalidConfigurationException ex = new InvalidConfigurationException();
                ex.setDetailedError("err_msg_pe2_empty_IdentityAttribute", new Object[]{objectType, identityAttribute});
                ex.setPossibleSuggestion("sugg_msg_pe2_empty_IdentityAttribute", new Object[]{identityAttribute});
                throw ex;
            }
            
            try
            {
                // TYPE is sent only to "ACF2 - Full" with role and source support. Any type that
                // is neither Group nor Role is sent as Source.
                if(app.getType().equals("ACF2 - Full") && isRoleSrcProvSupported){
                    if(objectType.equalsIgnoreCase("Group")) 
                          data.put("TYPE","Group");
                    else if(objectType.equalsIgnoreCase("Role")) 
                          data.put("TYPE","Role");
                    else
                          data.put("TYPE","Source");
                    // The application's disableRefresh default applies only to roles and sources,
                    // and only when no request already set REFRESH.
                    if(objectType.equalsIgnoreCase("role") || objectType.equalsIgnoreCase("source")){
                        if(!data.containsKey("REFRESH")) {
                            if(app.getBooleanAttributeValue("disableRefresh")) {
                               data.put("REFRESH", "N");
                            }
                            else {
                               data.put("REFRESH", "Y");
                            }
                        }
                           
                    }
                    
                }
         
           if((op.equals(ProvisioningPlan.ObjectOperation.Delete))){
                result = this.getSMWrapper(msAdmin).DeleteGroup(groupId, data, app.getSchema(objectType), app);                   
            }
                    
            else if(op.equals(ProvisioningPlan.ObjectOperation.Create)){
                    SMWrapper smWrapperObj = this.getSMWrapper(msAdmin);
                    result = smWrapperObj.AddGroup(groupId, data, strGroupOE, strGroupPR, app.getSchema(objectType),app);
                    // Success is recognized only by the substring "successfully" in SP_ActualMsg.
                    // Only then is a resource object built from the returned map.
                    if(result.get("SP_ActualMsg").toString().indexOf("successfully") > -1)
                    {
                        resultResObject = buildResourceObjectFromMap(schema, result,smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                    }
            }
        
            else if(op.equals(ProvisioningPlan.ObjectOperation.Modify)&& (data.size() > 0 || Util.isNotNullOrEmpty(strGroupPR))){
                SMWrapper smWrapperObj = this.getSMWrapper(msAdmin);
                    result = smWrapperObj.UpdateGroup(groupId, data,strGroupPR,app.getSchema(objectType),app);
                    if(result.get("SP_ActualMsg").toString().indexOf("successfully") > -1)
                    {
                        resultResObject = buildResourceObjectFromMap(schema, result,smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                    }
            }
        }
        catch (TimeoutException e)
        {
            if (log.isErrorEnabled())
                log.error("ThreadId: " + ThreadId + " TimeoutException in provision:" + e.getMessage(),e);
            ProvisioningResult pResult = new ProvisioningResult();
            pResult.setStatus("retry");
            objectReq.setResult(pResult);
            throw e;
        }
        catch (GeneralException e)
        {
            if (log.isErrorEnabled())
                log.error("ThreadId: " + ThreadId + " GeneralException in provision:" + e.getMessage(),e);
            ProvisioningResult pResult = new ProvisioningResult();
            pResult.setStatus("retry");
            objectReq.setResult(pResult);
            throw e;
        }
        catch (Exception e)
        {
            if (log.isErrorEnabled())
                log.error("ThreadId: " + ThreadId + " Exception in provision:"+ e.getMessage(),e);

            ProvisioningResult pResult   = new ProvisioningResult(); 
            // For any other exception, shouldRetry decides the status, and the exception is
            // recorded as an error before rethrowing.
            shouldRetry(e, null, pResult);                           
            pResult.addError(e);
            objectReq.setResult(pResult);
            throw e;
        }
        
        // A null result means no target call was made, so objectReq keeps whatever result it
        // already had.
        if (result != null){
            if(result.get("SP_ActualMsg").toString().indexOf("successfully") > -1){
                provResult.setStatus("committed");
                provResult.setRequestID(result.get("SP_SIID").toString());
                if(resultResObject!=null && op.equals(ProvisioningPlan.AccountRequest.Operation.Create)){
                    provResult.setObject(resultResObject);
                }
            }else{
                // On failure, the target's message becomes the error and SP_SIID is still kept as
                // the request ID.
                provResult.setStatus("failed");
                provResult.setRequestID((String)result.get("SP_SIID"));
                provResult.addError((String)result.get("SP_ActualMsg"));
            }
            provResult.setObject(resultResObject);
            objectReq.setResult(provResult);
            if (log.isDebugEnabled()){
                log.debug("ThreadId: "+ThreadId+" provResult --> " + provResult.getRequestID()+ " -- " + provResult.getStatus() +" -- " + provResult.getErrors());
                log.debug("ThreadId: "+ThreadId+" provResult --> " + provResult.toXml());
            }
        }
        }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, (Object)null);
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }
}
