package branobex.connector.salesforce;

import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import branobex.connector.ConnectorException;
import branobex.connector.ForceConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.salesforce.APIBeans.MessageElement;
import branobex.connector.salesforce.APIBeans.SObject;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.tools.Util;

public class ForceProvisioningHandler
{
    private ForceConnector connector;
    private String serverUrl;
    private String rootPath;     
	private static final String DISBALE_USER_CREATION_EMAIL_NOTIFICATION = "disableUserCreationEmail";
	private int timeout;
    private static final List<String> INTERNAL = Arrays.asList("password","ProfileName","PublicGroups","QueueNames","UserRoleName","PermissionFlags");

	private static connector.common.logging.ConnectorLogger _log;
    static
    {
        _log = ConnectorLogger.getLogger(ForceProvisioningHandler.class);
    }
	
    public ForceProvisioningHandler(ForceConnector connector)
    {
        this.connector = connector;
        this.serverUrl = (String)connector.getApplication().getAttributeValue("serverUrl");
        // This XPath is the default when the application has no rootPath attribute.
        this.rootPath = connector.getApplication().getAttributeValue("rootPath")!=null ? (String)connector.getApplication().getAttributeValue("rootPath") : "//tempns1:result/tempns1:records";
        timeout=connector.getIntAttribute("customTimeOut");
    }

    
    protected void handleProvisionRequest(AbstractRequest abstractReq) throws ConnectorException 
    {
    	final Application app = connector.getApplication();
		final ProvisioningResult result = new ProvisioningResult();
		// The result is attached before any branching, so a non-account request ends with an empty
		// result.
		abstractReq.setResult(result);
	    if(abstractReq.isAccountRequest())
	    {
	         final AccountRequest acctreq = (AccountRequest)abstractReq;	         
	         final String accountId = acctreq.getNativeIdentity();
	         final AccountRequest.Operation op = acctreq.getOperation();
	         _log.info(()->{return "Recieved Account request op " + op + " for application " + app.getName() + " Account"+accountId ;});  
	         // Every operation other than Create goes to update, including Delete, Enable and
	         // Disable.
	         if(AccountRequest.Operation.Create.equals(op)){
	         	 create(acctreq, result);
	         }
	         else
                update(accountId,result,acctreq,op);
	      }
    } 

	private void update(String accountId, ProvisioningResult result,AccountRequest acctreq, AccountRequest.Operation op) throws ConnectorException
	{
	     LoggerUtil.setOperation(op.toString());	     
	     boolean ispassword=false;
	     String password=null;
	     Attributes passAttributes = null;
	     List<AttributeRequest> attributes = acctreq.getAttributeRequests(); 	         
         		 
         // Permission set license additions go before permission sets, removals after them
         List<AttributeRequest> modifiedAttrRequests = new ArrayList<>();
 		 if(!Util.isEmpty(attributes)) {
			List<AttributeRequest> addPSLAttrRequests = new ArrayList<>();
			List<AttributeRequest> removePSLAttrRequests = new ArrayList<>();
			List<AttributeRequest> psAttrRequests = new ArrayList<>();

			for (AttributeRequest attrRequest : attributes) {
				if(attrRequest.getName().equals("PermissionSetLicense") && attrRequest.getOperation().equals(ProvisioningPlan.Operation.Add))
					addPSLAttrRequests.add(attrRequest);
				else if(attrRequest.getName().equals("PermissionSetLicense") && attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove))
					removePSLAttrRequests.add(attrRequest);
				else if(attrRequest.getName().compareTo("PermissionSet") == 0)
					psAttrRequests.add(attrRequest);
				else
					modifiedAttrRequests.add(attrRequest);
			}

			// Attributes other than these keep their original order and stay ahead of the licence
			// and permission set requests. A PermissionSetLicense request with any other operation
			// is treated as an ordinary attribute.
			if(Util.size(addPSLAttrRequests) != 0)
				modifiedAttrRequests.addAll(addPSLAttrRequests);
			if(Util.size(psAttrRequests) != 0)
				modifiedAttrRequests.addAll(psAttrRequests);
			if(Util.size(removePSLAttrRequests) != 0)
				modifiedAttrRequests.addAll(removePSLAttrRequests);
		}
 		 
  		 List<String> names = getScrubbedAttributeList("account");
 		 if(Util.isEmpty(names) && names.contains("Name"))
 			names.remove("Name");
  		     
        SObject[] existingUser = this.getExistingUser(acctreq.getNativeIdentity());
        if(existingUser == null)
        {
        	throw new ConnectorException(new StringBuilder("Unable to retrieve account [")
        		.append(acctreq.getNativeIdentity()).append("] for op ").append("[")
        		.append(op).append("]").toString());
        } 
		
	    // Delete is rejected only after the lookup, so a missing account reports "Unable to
	    // retrieve" rather than the unsupported-operation message.
	    if(AccountRequest.Operation.Delete.equals(op)){
	         throw new ConnectorException("Delete Operation is not Supported");
	     }else if(AccountRequest.Operation.Enable.equals(op) || AccountRequest.Operation.Disable.equals(op)){
	     	enableOrDisableUser(op,modifiedAttrRequests,existingUser);			
		 }else {
		 	  AttributeRequest attr = getAttributeRequest(acctreq,"password");
		      if(attr != null){
					// A multi-valued password is joined as CSV, and a single value becomes a
					// one-element list.
					password = Util.listToCsv(Util.asList(attr.getValue()));	
					passAttributes = attr.getArguments();
		      }
			   if(password != null){
	           ispassword = modifyPassword(passAttributes,existingUser,accountId,result,password);
			 }
			  if(existingUser.length > 0)
			  	existingUser = provisionEntitlements(acctreq,modifiedAttrRequests,ispassword,existingUser);
			
			}
	 		     
 	    // A handled password change skips this save. Enable and Disable always reach it because
 	    // ispassword stays false on that path.
 	    if(!ispassword){
        		saveUser(existingUser,result);
  	    }  					
	}



	
	private void enableOrDisableUser(final AccountRequest.Operation op, List<AttributeRequest> attributes, SObject[] existingUser) throws ConnectorException {
		boolean isActiveFlag = false;
		if(AccountRequest.Operation.Enable.equals(op)) {
			LoggerUtil.setOperation(LoggerUtil.opEnable);
			isActiveFlag = true;
		} else {
			LoggerUtil.setOperation(LoggerUtil.opDisable);
		}
		List<MessageElement> account = new ArrayList<>();
		if(!Util.isEmpty(attributes)) {
			// This needs at least one existing record. The type is set only when there are
			// attributes to copy.
			existingUser[0].setType("User");
			for (AttributeRequest attrRequest : attributes) {
				MessageElement msg=getObjectAttributes(attrRequest,existingUser[0]);
				if(msg.getName()!=null)
					account.add(msg);
			}
		}
		// IsActive is always sent last, even when the request carries no other attributes.
		account.add(new MessageElement("IsActive", Boolean.toString(isActiveFlag)));
		existingUser[0].set_any(account.toArray(new MessageElement[account.size()]));
	}




	private boolean modifyPassword(Attributes<String,Object> passAttributes,SObject[] existingUser, String accountId, final ProvisioningResult result,final String password) throws ConnectorException {
		boolean ispassword=false;
		_log.debug(()->{return "Modifying password for Id : "+ accountId;});
		try{
			// A preExpire argument set to false triggers neither a reset nor an update, so
			// ispassword stays false and the user is saved without a password change.
			if(passAttributes!=null && passAttributes.get("preExpire")!=null){
			   // A non-Boolean preExpire value throws here and lands in the catch block below.
			   boolean preExpireFlag = (Boolean) passAttributes.get("preExpire");
			   final boolean preExpireState = preExpireFlag;
			   _log.debug(()->{return "Pre-Expire ? : "+ preExpireState;});
			   // When preExpire is true the password is reset and the supplied value is not used.
			   if(preExpireFlag)
					ispassword = resetPassword(existingUser,accountId,result);	    
			}else
				ispassword = updateExistingPassword(password,existingUser,accountId,result); 
			 
		}catch(Exception e){
			// Any failure goes through the connector's session handling, and then the same
			// password change is attempted again.
			connector.handleInvalidSessionException(e,null,e.getMessage());
			modifyPassword(passAttributes,existingUser,accountId,result,password);
		}
		return ispassword;
	}
}
