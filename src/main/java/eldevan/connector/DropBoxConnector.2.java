package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.Result;
import eldevan.rest.RestApi;
import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.UpdateRequest;
import eldevan.rest.response.CreateResponse;
import eldevan.rest.response.UpdateResponse;
import eldevan.tools.Message;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DropBoxConnector extends AbstractConnector { 
    
    private static Log log = LogFactory.getLog(DropBoxConnector.class); 
    
    /**
     * Fragments of a member-add result tag that mark the add as failed.
     */
    public static final List<String> CREATE_OPR_ERR_LST;
    
    /**
     * Lists one member, then writes that member's given name back unchanged, so both read and
     * write permissions are exercised without altering data. With no members, only the read is
     * tested.
     */
    public void testConnection() throws ConnectorException {
        RestApi restApi = null; 
        boolean isPartialTestConSuc = false;
        try{
            restApi = getRestService();
            Map reqMap = new HashMap<String,Object>();
            reqMap.put("limit", 1);
            Object jsonObj =  prepareJsonRequest(reqMap);
            UpdateRequest updateRequest = new UpdateRequest("/members/list", jsonObj);
            UpdateResponse updateResponse = restApi.update(updateRequest,"");
            Map jsonResponse = (Map)updateResponse.getObjectNoRoot();
            
            Map attributeMap = new HashMap<String,Object>();
            if(jsonResponse!=null){
	            Object membersObj = jsonResponse.get("members");
	            List ListofMembers = convertJsonMemberObjectToMap(membersObj);
	            
	            if(ListofMembers!=null && ListofMembers.size()>0){
	            	attributeMap = (Map)ListofMembers.get(0);
	            }
	            if(!Util.isEmpty(attributeMap)){
	            	// Set before the write-back, so a 403 from set_profile is reported as read
	            	// access working but write access refused.
	            	isPartialTestConSuc = true;
	                String gname = (String)attributeMap.get("given_name");
	                String member_id = (String)attributeMap.get("team_member_id");
	                
	                reqMap.clear();
	                if(gname==null) gname =""; 
	                // write the first member's given name back unchanged to check write access
	                Map userMap = new HashMap<String,String>();
	                userMap.put(".tag", "team_member_id");
	                userMap.put("team_member_id", member_id);
	                reqMap.put("user",userMap);    
	                reqMap.put("new_given_name", gname);
	                
	                jsonObj =  prepareJsonRequest(reqMap);
	                updateRequest = new UpdateRequest("/members/set_profile", jsonObj);
	                updateResponse = restApi.update(updateRequest,"");
	            }
            }
            // Validated only after both API calls succeed. The allowed range is 1 to 1000
            // inclusive, so "0" and "1001" fail here, and "abc" fails through
            // NumberFormatException.
            String str = config.getString("memberpagesize");
            if(Util.isNotNullOrEmpty(str)){
                int pageSize = Integer.parseInt(str);
                if(pageSize<1 || pageSize>1000){
                	throw new ConnectorException("con_form_dropbox_err_pagesize_value");
                }
            }
        }catch (Exception e) {	
            String errorMsg = e.getMessage();
            Message msg = null;    
            
            String errorStr = null;
            
            if(Util.isNotNullOrEmpty(errorMsg)){
                // Status codes are found by substring in the exception text, and the first match
                // wins. A message holding both "400" and "403" gets the 400 text.
                if (errorMsg.contains("400")) {
                    msg = new Message("err_msg_dropbox_test_connection_400");
                }else if(errorMsg.contains("401")){
                    msg = new Message("err_msg_dropbox_401");
                }else if(errorMsg.contains("403")){
                	// A 403 after the read succeeded means the token can list members but not
                	// change profiles.
                	if(isPartialTestConSuc){
                		msg = new Message("err_msg_dropbox_testsuccess_403");
                	}else{
                		msg = new Message("err_msg_dropbox_403");
                	}
                }else if(errorMsg.contains("409")){
                    msg = new Message("err_msg_dropbox_409");
                }else if(errorMsg.toLowerCase().contains("connectexception")){
                    msg = new Message("err_msg_dropbox_server_unreachable");
                }else{
                	msg = new Message(handleCommonException(errorMsg));
                }          
            }
            // Checked after the status mapping, so a non-numeric memberpagesize always gets the
            // page size message, whatever the exception text contained.
            if(e instanceof NumberFormatException){
                msg = new Message("con_form_dropbox_err_pagesize_value");
            }
            if(isPartialTestConSuc && msg!=null){
            	 errorStr = new Message("err_msg_dropbox_partial_success").toString()+ " " + msg.toString();
            }else if (msg!=null){
            	errorStr = msg.toString();
            }
            if(log.isErrorEnabled())
            	log.error(errorStr,e);
            // errorStr stays null when the exception has no message and is not a
            // NumberFormatException.
            throw new ConnectorException(errorStr);
        } finally {	
            release(restApi);
        }
    } 

    /**
     * Tagged shape sent to the API. For example, "id1" gives
     * {".tag":"team_member_id","team_member_id":"id1"}.
     */
    private Map<String, String> getUserToCreateReq(String nativeIdentifier) {
        Map userMap = new HashMap<String,String>();
        userMap.put(".tag", "team_member_id");
        userMap.put("team_member_id", nativeIdentifier);
        return userMap;
    }
    
    private Map<String, String> getRoleToCreateReq(String roleName) {
        Map roleMap = new HashMap<String,String>();
        roleMap.put(".tag", roleName);
        return roleMap;
    }
    
    private Map<String, String> getGroupToCreateReq(String group_id) {
        Map groupMap = new HashMap<String,String>();
        groupMap.put(".tag", "group_id");
        groupMap.put("group_id", group_id);
        return groupMap;
    }
    
    private Map<String, String> getAccessTypToCreateReq(String accesTyp) {
        Map accesTypMap = new HashMap<String,String>();
        accesTypMap.put(".tag", accesTyp);
        return accesTypMap;
    }

    /**
     * An empty id list yields {"members":[]}.
     */
    private Object generateGetMemberInfoRequest(List<String> ids){
        Map getMemberInfoRequest = new HashMap<String,Object>();
        List memberLst = new ArrayList();
        getMemberInfoRequest.put("members", memberLst);
        Map memberMap = null;
        for(String memberid : ids){
            memberMap = new HashMap<String,String>();
            memberMap.put(".tag", "team_member_id");
            memberMap.put("team_member_id", memberid);
            memberLst.add(memberMap);
        }
        return prepareJsonRequest(getMemberInfoRequest);
    }
    
    /**
     * Returns a JSON string, unlike the other builders, which go through prepareJsonRequest.
     */
    private String generateGetGroupInfoRequest(List<String> groupIdList){
        Map groupMap = new HashMap<String,Object>();
        groupMap.put(".tag", "group_ids");
        groupMap.put("group_ids", groupIdList);
        return  JsonUtil.toJson(groupMap);
    }
    
    /**
     * The user joins as a plain member. return_members is false because the response's member list
     * is not used.
     */
    private Object generateAddMemToGrpReq(String nativeIdentifier, String groupid) {
        Map groupMemAddReq = new HashMap<String, Object>();
        List memberLst = new ArrayList();
        groupMemAddReq.put("group", getGroupToCreateReq(groupid));
        groupMemAddReq.put("members", memberLst);
        groupMemAddReq.put("return_members", false);
        
        // the user is added as a plain group member
        Map userMap = new HashMap<String, Object>();
        userMap.put("user", getUserToCreateReq(nativeIdentifier));
        userMap.put("access_type", getAccessTypToCreateReq("member"));  
        memberLst.add(userMap);
        return prepareJsonRequest(groupMemAddReq);
    }
    
    /**
     * A List gives a list of tagged entries, a String gives one tagged entry, and anything else
     * gives an empty map. For example, (["a","b"], "members", "team_member_id") gives
     * {"members":[{".tag":"team_member_id","team_member_id":"a"},{".tag":"team_member_id","team_member_id":"b"}]}.
     */
    private Map<String, Object> generateRequestMap(Object ids,String attributeName,String childAttributeName){
        Map reqeustMap = new HashMap<String, Object>();
        if(ids instanceof List){
            List memberLst = new ArrayList();
            List memberIds = (List)ids;
            Map memberMap = null;
            for(String memberid : (List<String>)memberIds){
                memberMap = new HashMap<String,String>();
                memberMap.put(".tag", childAttributeName);
                memberMap.put(childAttributeName, memberid);
                memberLst.add(memberMap);
            }
            reqeustMap.put(attributeName, memberLst);
        }else if(ids instanceof String){
            String memberId = (String)ids;
            Map memberMap = new HashMap<String,String>();
            memberMap.put(".tag", childAttributeName);
            memberMap.put(childAttributeName, memberId);
            reqeustMap.put(attributeName, memberMap);
        }
        return reqeustMap;
    }
    
    
    private Object generateRemoveMemToGrpReq(String nativeIdentifier, String groupid) {
        Map groupMemAremoveReq = new HashMap<String, Object>();
        groupMemAremoveReq.put("group", getGroupToCreateReq(groupid));
        List userList = new ArrayList();
        userList.add(getUserToCreateReq(nativeIdentifier));
        groupMemAremoveReq.put("users", userList);
        groupMemAremoveReq.put("return_members", false);
        return prepareJsonRequest(groupMemAremoveReq);
    }
    
    /**
     * Builds a single-member add request. Plain names get a member_ prefix, so "email" becomes
     * "member_email". Role becomes a tagged object only for accounts. Groups is left out here and
     * applied later as an entitlement. Empty strings and values other than String or Boolean are
     * dropped.
     */
    private Object generateCreateAccountRequest(List<Item> items ) throws ConnectorException{
        Map attrMap = new HashMap<String,Object> ();
        Map reqMap = new HashMap<String,Object> ();
        List accntLst = new ArrayList();
        try{
        String name =null;
        Object value = null;
        for(Item item : items){
            name = item.getName();
            value = item.getValue();
            
            if(Util.isNotNullOrEmpty(name)){
                if(name.equals("email") || name.equals("given_name") || name.equals("surname") || name.equals("external_id")){
                    name = "member_"+name;
                }
                if(value instanceof String && Util.isNotNullOrEmpty(value.toString())){
                	if(name.equals("role") && "account".equals(getObjectType())){
                        attrMap.put("role", getRoleToCreateReq(value.toString()));
                    }else{
                    	if(!(name.equals("groups"))){
                    		attrMap.put(name,value.toString());
                    	}
                    }
                }else if (value instanceof Boolean){
                    attrMap.put(name,((Boolean)value).booleanValue());
                }
            }
        }
        
        // Nothing usable was supplied, so no request is sent.
        if(Util.isEmpty(attrMap)){ 
        	throw new ConnectorException(new Message("err_msg_dropbox_mandatory_flds_add_user").toString());        	
        }
        
        accntLst.add(attrMap);
        reqMap.put("new_members", accntLst);
        // create reads the outcome from the "complete" list, so the add is not forced
        // asynchronous.
        reqMap.put("force_async", false);
        return prepareJsonRequest(reqMap);
        }catch (Exception e) {
        	throw new ConnectorException(e);
        }
    }
    
    /**
     * Keeps role and groups items with a non-empty String or List value, and only for the account
     * object type. Other object types always get an empty list.
     */
    private List<Item> getEntitlementItems(List<Item> items)throws ConnectorException {
    	List<Item> entitlementItems = new ArrayList<Item>();
        try{
        String name = null;
        Object value = null;
        for(Item item : items){
            name = item.getName();
            value = item.getValue();             
            
            if(Util.isNotNullOrEmpty(name) && (name.equals("role") || name.equals("groups") ) && (value instanceof String || value instanceof List)  && Util.isNotNullOrEmpty(value.toString())&& "account".equals(getObjectType())){                        
        		entitlementItems.add(item);                        
            }
        }
    
        }catch (Exception e) {
        	throw new ConnectorException(e);
        }
        return entitlementItems;
    }
    
    /**
     * The request is built before a connection is taken, so missing mandatory fields fail without
     * network use. The restApi is released on every path.
     */
    public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {
        Result result = new Result(Result.Status.Committed);
        RestApi restApi = null; 
        try{
            Object createReq = generateCreateAccountRequest(items);
            log.debug("Create dropbox account request : "+createReq );
            restApi = getRestService();
            CreateRequest createRequest = new CreateRequest( "account".equals(getObjectType())?"/members/add":"/groups/create",createReq);
            CreateResponse createRes = restApi.create(createRequest,"");
            Map respJson = (Map)createRes.getObjectFromRoot();
            log.debug("Create dropbox account response : "+ respJson );

            Map objectMap = null;
            if("account".equals(getObjectType()) && respJson!=null && ((List) respJson.get("complete")).size()>0){ 
            
                handleCreateErrIfAny(respJson);
                
                objectMap = (Map)((List) respJson.get("complete")).get(0);
                objectMap = convertProfileObjectToMap(objectMap);
            }else{
                objectMap =  parseGroupJsonObject(respJson);
            }

            // Role and groups are applied through update after the member exists, using the
            // returned team_member_id. The object is then re-read so the result shows them.
            List  entitlementItems = getEntitlementItems(items);
        	if(!(Util.isEmpty(entitlementItems)) && !(Util.isEmpty(objectMap)))
        	{
                update((String)objectMap.get("team_member_id"), entitlementItems);                	
                objectMap = read((String)objectMap.get("team_member_id"));
        	}
            
            if(!Util.isEmpty(objectMap))
                result.setObject(objectMap);
            
        }catch (Exception e) {   
        	log.error(e);
            // Retryable failures return Retry with no error text instead of Failed.
            if(shouldRetry(e)){
                return new Result(Result.Status.Retry);
            }
            
            String errorMsg = e.getMessage();   
            String errorStr = null;    
            
            if(Util.isNotNullOrEmpty(errorMsg)){
                // A 409 gets a message chosen by object type. Other codes go through the common
                // handler.
                if(errorMsg.contains("409") && "account".equals(getObjectType()) ){
                    errorStr = new Message("err_msg_dropbox_member_add_exception_409").toString();
                }else if(errorMsg.contains("409") && "group".equals(getObjectType()) ){
                	errorStr = new Message("err_msg_dropbox_creating_group_already_exist_409").toString();
                }else{
                	errorStr = handleCommonException(errorMsg);
                }
            }else{
                errorStr = e.toString();
            }
            
            result.setStatus(Result.Status.Failed);
            result.add(errorStr);   
        }finally {	
            release(restApi);
        }
        return result;
    }

    /**
     * Only the first entry of "complete" is inspected, since create sends one member. Its tag is
     * matched by substring, so a listed fragment inside a longer tag also fails the create.
     */
    private void handleCreateErrIfAny(Map<String, Object> respJson) throws ConnectorException 
    {
        String respMessage = ((Map)((List) respJson.get("complete")).get(0)).get(".tag").toString();
        if(respMessage!=null){
            for(String errorresp : CREATE_OPR_ERR_LST){
                if(respMessage.contains(errorresp)){
                	log.error(errorresp);
                    throw new ConnectorException(new Message("err_msg_dropbox_member_add_exception_409").toString());
                }
            }
        }        
    }

}
