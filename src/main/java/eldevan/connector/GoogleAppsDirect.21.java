package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.gcp.service.IamRoleService;

/**
 * Connector for the Google directory API that sends attribute updates as JSON and sets group
 * membership one member at a time.
 */
public class GoogleAppsDirect extends AbstractConnector{

    //==========================================================================
    //	Constants
    //==========================================================================
    
    private static final String ACCOUNT = "account";
    private static final String GROUP_URL = "https://www.googleapis.com/admin/directory/v1/groups";
    private static final String PARSE_ERROR = "Parse Error";
    private static final String PARSE_ERROR_ATTRIBUTE_ERROR = "Please check attribute values. One or more values are incorrect";
    
    private HttpURLConnection _urlConnection = null;
    private static ConnectorLogger _logger = ConnectorLogger.getLogger(GoogleAppsDirect.class);


    
    /**
	 ********************************************  UPDATE FUNCTION **********************************************         
	 */
    

    public boolean  updateAttribute(Map<String,Object> jsonMap ,String attributeName, List<String> updatedList,Item item) {
    	_logger.debug(() -> {
    		String methodName="Inside updateAttribute";
    		return methodName;
    	});
    	
        boolean  isRequestEmpty = false;
        Item.Operation operation=item.getOperation();
        Object attrValues =item.getValue();
		_logger.debug(()->{
			String operationTraced="operation  - " +operation;
			return operationTraced;
			});
        switch (operation) {
		case Add : 
			// Add replaces the values: any previous content of updatedList is dropped.
			updatedList.clear();
			if(attrValues instanceof String){
		   		     String attrValue = (String)attrValues;
		   		     if(Util.isNotNullOrEmpty(attrValue))
		   		     	updatedList.add(attrValue);
		   	   	 }else{
		   		 Collection attrValuesList = (Collection) item.getValue();
		   		 if(!Util.isEmpty(attrValuesList))
		   			 updatedList.addAll(attrValuesList); 
		   	 }
		   	 if (Util.isEmpty(updatedList))
		   		 isRequestEmpty = true;
		   	 break;
		case AddUnique: 
			    List<String> jSonObjectsList=null;
		   		// The stored values are re-serialized first so the new values are appended after
		   		// them.
		   		jSonObjectsList = (List<String>)jsonMap.get(attributeName);
		   		if(jSonObjectsList!=null)
		   			for(int i=0; i<jSonObjectsList.size();i++)
		   			{
		   				updatedList.add(JsonUtil.toJson(jSonObjectsList.get(i)));
		   			}
		   		
		   		if(attrValues instanceof String){
		   		     String attrValue = (String)attrValues;
		   			 List<String> attrValuesList = new ArrayList<String>();
		   			 attrValuesList.add(attrValue);
		   			 if(!Util.isEmpty(attrValuesList)){
		   				 // When a new value is primary, removePrimary runs on the stored values
		   				 // before the new ones are appended.
		   				 boolean ifPrimaryTrue =ifPrimaryTrue(attrValuesList);
		   				 if(ifPrimaryTrue)
		   					 removePrimary(updatedList); 
		   				
		   				 updatedList.add(attrValue);
		   			 }
		   	   	 }else{
				   	 List attrValuesList = (List) item.getValue();
				   	 if(!Util.isEmpty(attrValuesList)){
				   	     boolean ifPrimaryTrue =ifPrimaryTrue(attrValuesList);
				   		 if(ifPrimaryTrue)
				   			 removePrimary(updatedList);
				   		 updatedList.addAll(attrValuesList); 
				     }
		   	     }
		   	     break;
		case Remove: 
		             List<String> jSonObjectsListValues=null;
		             
		   	         // Remove edits the list held in jsonMap itself. With no stored list,
		   	         // updatedList is left as it was and false is returned.
		   	         jSonObjectsListValues = (List<String>)jsonMap.get(attributeName);
		   	         if(!Util.isEmpty(jSonObjectsListValues)){
				   		     if(attrValues instanceof String){
				   		    	     String attrValue = (String)attrValues;
				   		    	 	if(Util.isNotNullOrEmpty(attrValue)){
				   			         // Values are parsed before removal so they compare equal to
				   			         // the stored objects, not as raw text.
				   			         Object jSONObject=JsonUtil.parseJson(attrValue);
				   			         jSonObjectsListValues.remove(jSONObject);
				   		    	 	}        
				   		     }else{
				   		    	 List<String> attrValuesList = (List<String>) item.getValue();
				   		    	 if(!Util.isEmpty(attrValuesList)){
				   		    		for(int i=0; i <attrValuesList.size();i++)
				   		    		{
				   		    			Object jSONObject=JsonUtil.parseJson(attrValuesList.get(i));
				   		    			jSonObjectsListValues.remove(jSONObject);
				   		    		}   
				   		    	 }
				   		     }
							 updatedList.clear();
				   		     // updatedList is rebuilt from what remains; removing every value
				   		     // returns true, which sends null.
				   		     for(int i=0; i <jSonObjectsListValues.size();i++){
				   		    	 updatedList.add(JsonUtil.toJson(jSonObjectsListValues.get(i)));
				   		     }
				   		     if (Util.isEmpty(updatedList))
				   			 isRequestEmpty = true;
		   	         }
		   	         break;
		default:    break;
        }
        return isRequestEmpty;
    }
    
    /**
   	 * Appends the attribute and its values as a JSON member to the request
   	 * parameters, or null when there is nothing to send.
   	 */
       
       public void addToRequest(List<String> updatedList , boolean isRequestEmpty, StringBuffer requestParameters,String attributeName)
       {
       	_logger.debug(() -> {
       		String methodNameTraced="addToRequest" + " with params - " + requestParameters + " attribute - " + attributeName;
       		return methodNameTraced;
       	});
       	
       	if(isRequestEmpty){
       		// A buffer of one character or less is treated as holding no member yet, so no leading
       		// comma is written.
       		if(requestParameters.length()>1){
       			requestParameters.append(",");
       		}
       		
       		requestParameters.append("\""+attributeName+"\"");
       		requestParameters.append(": ");
       		requestParameters.append("null");
       	}else{
       		if(requestParameters.length()>1){
       			requestParameters.append(",");
       		}
       		requestParameters.append("\""+attributeName+"\"");
       		requestParameters.append(": ");
       		// Each element is already JSON, so toString gives a JSON array, e.g. "emails":
       		// [{"a":1}].
       		requestParameters.append(updatedList.toString());
       	}
       	
       }
              
       public Result update(String nativeIdentity,List<Item> items) throws ConnectorException, ObjectNotFoundException {     
    	
    	_logger.debug(() -> {
    		String methodNameTraced="update for nativeIdentitfier - " + nativeIdentity;
    		return methodNameTraced;
    	});
    	
    	Result result = new Result(Result.Status.Committed);
    	try{
			init();
			List<Item> cloneItemList = new ArrayList<Item>();
	        if(ACCOUNT.equals(this.objectType)){
			   // Identities of the form type:key go to the service for that type. For "X:abc",
			   // type is "X" and key is "abc". For "a:b:c" the key is only "b".
			   if(Util.isNotNullOrEmpty(nativeIdentity) && nativeIdentity.contains(":")){
				  String accountType=nativeIdentity.split(":")[0];
				  String primaryKey=nativeIdentity.split(":")[1];
				
				result=getAccountServiceInstance(accountType).update(primaryKey, items);
			}else{
					result =  updateAccount(nativeIdentity,items);   
			}
	        }else if("group".equals(this.objectType)){
	        	result =  updateGroup(nativeIdentity,items);
	        }else if("Role".equals(this.objectType)){
	        	result =  updateRole(nativeIdentity, items);
	        }else if("iamRole".equalsIgnoreCase(this.objectType)){
	        	IamRoleService iamRole = new IamRoleService(this);
				result = iamRole.update(nativeIdentity, items);
	        	
	        }
    	
		}catch(ObjectNotFoundException e){
			_logger.error(() -> {
	    		String methodNameTraced="ObjectNotFound Exception occurred " + " in update for nativeIdentifier - " + nativeIdentity;
	    		return methodNameTraced;
	    	},e);	    	
			// Rethrown so the caller sees a missing object rather than a failed result.
			throw e;
			
		}catch (Exception e) {
			String erroMessage= getErrorMessage(e);
			// A bare parse error is reworded to point at the attribute values.
			if(erroMessage.equalsIgnoreCase(PARSE_ERROR))
				erroMessage=PARSE_ERROR_ATTRIBUTE_ERROR;
			// A copy is needed because the lambda can only capture an effectively final variable.
			String erroMessageTraced=erroMessage;
			_logger.error(() -> {
    		String methodNameTraced=erroMessageTraced +" "+ "Exception occurred "  + " in update for nativeIdentifier - " + nativeIdentity;
    		return methodNameTraced;
    	},e);
			
			// A retry replaces the result entirely instead of marking it failed.
			if(shouldRetry(e,null)){ 
				result= new Result(Result.Status.Retry);  
	        } else{
	        	result.setStatus(Result.Status.Failed);
	        	result.fail(new ConnectorException("Exception occurred. Error message - " + erroMessage));
	        }
		}
        return result;
       }

       /**
        * Sends one PUT per member with body {"role": memberType}. It stops at the first non-200
        * response and returns the last code, or 0 for an empty list.
        */
       private int updateConnection(List connectionGroupEmailList, String groupEmail, String memberType) {
    	_logger.debug(() -> {
    		String methodNameTraced="updateConnection for group email - " + groupEmail;
    		return methodNameTraced;
    	});
    	
        int responseCode = 0;         
        
        try {

        for (int i = 0; i < connectionGroupEmailList.size(); i++) {

               StringBuffer connectUserURI = new StringBuffer("");
               connectUserURI.append(GROUP_URL + "/");
               connectUserURI.append(checkSpecialCharacter(groupEmail));
               connectUserURI.append("/members/");
               // Unlike the group email, the member part is appended without
               // checkSpecialCharacter.
               connectUserURI.append(connectionGroupEmailList.get(i));
             
               Map < String, Object > roleMap = new HashMap <> ();
               roleMap.put("role", memberType);
               StringBuffer parameters = new StringBuffer("");

               parameters.append(JsonUtil.toJson(roleMap));

            responseCode = processUpdateRequest(connectUserURI.toString(), false, "PUT", parameters,false);
                if (responseCode != HttpURLConnection.HTTP_OK) {
                	// The message is read right after the request, so _urlConnection must still
                	// refer to the connection that request used.
                	String  responseMessage=_urlConnection.getResponseMessage();
                	int responseCodeTraced=responseCode;
                	_logger.error(() -> {
                		String methodNameTraced="In updateConnection for group email - " + groupEmail + "HTTP not ended OK. Response Code - " + responseCodeTraced + " Error - " + responseMessage;
                		return methodNameTraced;
                	});
                    
                    throw new ConnectorException("HTTP not ended OK. Response Code - " + responseCode + " Error - " +
                            _urlConnection.getResponseMessage());
                }
            }

        } catch (IOException e) {
        	_logger.error(() -> {
        		String methodNameTraced="Exception occurred in updateConnection for group email - " + groupEmail;
        		return methodNameTraced;
        	},e);
        	
            // IOExceptions are wrapped so callers handle only ConnectorException.
            throw new ConnectorException(e);
        }
        return responseCode;
      }  
}
