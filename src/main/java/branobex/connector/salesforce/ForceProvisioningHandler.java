/*
 * Carries out account create, modify, enable, disable and password requests against Salesforce
 * users. It builds SOQL queries and create, update, delete and retrieve endpoints, and runs them
 * through an ExecutionMediator. handleProvisionRequest sends Create to create and every other
 * operation to update; both first reorder attribute requests so permission set license additions
 * come before permission sets and license removals come after them. getObjectAttributes is the
 * shared dispatcher: it turns one attribute request into a field element for the user record, or
 * carries out group, permission and package membership changes directly. Every remote call passes
 * through getExecutionResult, and checkSaveResults and checkDeleteResults fold the outcomes into a
 * ProvisioningResult.
 */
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
import connector.sdk.webservices.EndpointConfig;
import java.util.HashMap;
import java.util.Map;
import branobex.object.ProvisioningPlan.Operation;
import connector.sdk.webservices.resource.Resource;
import java.util.stream.Collectors;
import branobex.connector.salesforce.APIBeans.SaveResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.connector.salesforce.APIBeans.DeleteResult;
import branobex.tools.Message;
import branobex.object.AttributeDefinition;
import branobex.connector.salesforce.APIBeans.StatusCode;
import branobex.connector.InvalidRequestException;
import connector.sdk.webservices.ExecutionMediator;
import java.util.Iterator;


/**
 * Each instance is tied to one ForceConnector. The server URL, query root path and timeout are
 * read once in the constructor and reused by every endpoint built afterwards, so later application
 * attribute changes only take effect on a new instance.
 */
public class ForceProvisioningHandler
{
    /**
     * Base URL handed to every endpoint. It is taken from the application attribute serverUrl as
     * it is, so it is null when that attribute is absent.
     */
    private String serverUrl;
    /**
     * Root path passed to every query endpoint; the constructor falls back to a literal default
     * when the rootPath attribute is missing.
     */
    private String rootPath;     
	private static final String DISBALE_USER_CREATION_EMAIL_NOTIFICATION = "disableUserCreationEmail";
	/**
	 * Request timeout from the customTimeOut attribute, passed unchanged to each endpoint built
	 * here.
	 */
	private int timeout;
    /**
     * Attribute names stripped from the schema list by getScrubbedAttributeList. The removal there
     * is an exact match, so names differing only in case are kept.
     */
    private static final List<String> INTERNAL = Arrays.asList("password","ProfileName","PublicGroups","QueueNames","UserRoleName","PermissionFlags");
    /**
     * Java runs static initializers in textual order. The initializer on the _log declaration
     * further down therefore runs after this block, and its logger is the one that remains.
     */
    static
    {
        _log = ConnectorLogger.getLogger(ForceProvisioningHandler.class);
    }
	
    /**
     * connector and connector_2 refer to the same ForceConnector. Some methods read one field and
     * some the other, so both must be assigned here.
     */
    public ForceProvisioningHandler(ForceConnector connector)
    {
        this.connector = connector;
        this.connector_2 = connector;
        this.serverUrl = (String)connector.getApplication().getAttributeValue("serverUrl");
        // When the rootPath attribute is null, the default path is used instead of the attribute
        // value.
        this.rootPath = connector.getApplication().getAttributeValue("rootPath")!=null ? (String)connector.getApplication().getAttributeValue("rootPath") : "//tempns1:result/tempns1:records";
        timeout=connector.getIntAttribute("customTimeOut");
    }

    
    /**
     * The fresh ProvisioningResult is attached before any work, so the request carries a result
     * even when a later step throws. Requests that are not account requests get only this empty
     * result and nothing is sent.
     */
    protected void handleProvisionRequest(AbstractRequest abstractReq) throws ConnectorException 
    {
    	final Application app = connector.getApplication();
		final ProvisioningResult result = new ProvisioningResult();
		abstractReq.setResult(result);
	    if(abstractReq.isAccountRequest())
	    {
	         final AccountRequest acctreq = (AccountRequest)abstractReq;	         
	         final String accountId = acctreq.getNativeIdentity();
	         final AccountRequest.Operation op = acctreq.getOperation();
	         _log.info(()->{return "Recieved Account request op " + op + " for application " + app.getName() + " Account"+accountId ;});  
	         // Create goes to create. Modify, Enable, Disable, Delete and any other operation go
	         // to update, which rejects Delete.
	         if(AccountRequest.Operation.Create.equals(op)){
	         	 create(acctreq, result);
	         }
	         else
                update(accountId,result,acctreq,op);
	      }
    } 

	/**
	 * Fetches the existing user, then picks one path by operation. Delete throws. Enable and
	 * Disable replace the user's elements with the attribute fields plus IsActive. Anything else
	 * may first change or reset the password and then gathers field changes through
	 * provisionEntitlements.
	 */
	private void update(String accountId, ProvisioningResult result,AccountRequest acctreq, AccountRequest.Operation op) throws ConnectorException
	{
	     // Records the operation name for logging before any remote call.
	     LoggerUtil.setOperation(op.toString());	     
	     boolean ispassword=false;
	     String password=null;
	     Attributes passAttributes = null;
	     List<AttributeRequest> attributes = acctreq.getAttributeRequests(); 	         
         		 
         // Permission set license additions go before permission sets, removals after them
         List<AttributeRequest> modifiedAttrRequests = new ArrayList<>();
 		 // Requests are regrouped into regular attributes, PermissionSetLicense adds,
 		 // PermissionSet requests and PermissionSetLicense removals, in that order. Example:
 		 // [Email, PSL remove L1, PS S1, PSL add L2] becomes [Email, L2, S1, L1]. When attributes
 		 // is null or empty, the list stays empty.
 		 if(!Util.isEmpty(attributes)) {
			List<AttributeRequest> addPSLAttrRequests = new ArrayList<>();
			List<AttributeRequest> removePSLAttrRequests = new ArrayList<>();
			List<AttributeRequest> psAttrRequests = new ArrayList<>();

			for (AttributeRequest attrRequest : attributes) {
				// A PermissionSetLicense request whose operation is neither Add nor Remove reaches
				// the final else and keeps its place among the regular attributes. PermissionSet
				// requests are grouped whatever their operation.
				if(attrRequest.getName().equals("PermissionSetLicense") && attrRequest.getOperation().equals(ProvisioningPlan.Operation.Add))
					addPSLAttrRequests.add(attrRequest);
				else if(attrRequest.getName().equals("PermissionSetLicense") && attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove))
					removePSLAttrRequests.add(attrRequest);
				else if(attrRequest.getName().compareTo("PermissionSet") == 0)
					psAttrRequests.add(attrRequest);
				else
					modifiedAttrRequests.add(attrRequest);
			}

			if(Util.size(addPSLAttrRequests) != 0)
				modifiedAttrRequests.addAll(addPSLAttrRequests);
			if(Util.size(psAttrRequests) != 0)
				modifiedAttrRequests.addAll(psAttrRequests);
			if(Util.size(removePSLAttrRequests) != 0)
				modifiedAttrRequests.addAll(removePSLAttrRequests);
		}
 		 
  		 // Schema attribute names of the account object, with INTERNAL names removed and Id
  		 // appended when missing.
  		 List<String> names = getScrubbedAttributeList("account");
 		 if(Util.isEmpty(names) && names.contains("Name"))
 			names.remove("Name");
  		     
        // The lookup uses the schema identity attribute, so the native identity must hold that
        // attribute's value. A null return stops the request with an exception naming the identity
        // and the operation.
        SObject[] existingUser = this.getExistingUser(acctreq.getNativeIdentity());
        if(existingUser == null)
        {
        	throw new ConnectorException(new StringBuilder("Unable to retrieve account [")
        		.append(acctreq.getNativeIdentity()).append("] for op ").append("[")
        		.append(op).append("]").toString());
        } 
		
	    // Delete is rejected only after the lookup, so for an account that cannot be found the
	    // lookup error is reported instead.
	    if(AccountRequest.Operation.Delete.equals(op)){
	         throw new ConnectorException("Delete Operation is not Supported");
	     }else if(AccountRequest.Operation.Enable.equals(op) || AccountRequest.Operation.Disable.equals(op)){
	     	// Enable and Disable receive the regrouped requests. Any password request among them
	     	// goes through getObjectAttributes like an ordinary field.
	     	enableOrDisableUser(op,modifiedAttrRequests,existingUser);			
		 }else {
		 	  // The password request is found by a case-insensitive name match in the original
		 	  // request list, not the regrouped one. Its value is joined with Util.listToCsv, and
		 	  // its arguments carry the preExpire flag.
		 	  AttributeRequest attr = getAttributeRequest(acctreq,"password");
		      if(attr != null){
					password = Util.listToCsv(Util.asList(attr.getValue()));	
					passAttributes = attr.getArguments();
		      }
			   if(password != null){
	           ispassword = modifyPassword(passAttributes,existingUser,accountId,result,password);
			 }
			  // provisionEntitlements reads existingUser[0], so it runs only when the lookup
			  // returned at least one row. It may return a longer array when IsFrozen appends a
			  // UserLogin record.
			  if(existingUser.length > 0)
			  	existingUser = provisionEntitlements(acctreq,modifiedAttrRequests,ispassword,existingUser);
			
			}
	 		     
 	    // saveUser runs only while ispassword is false. That holds for Enable, for Disable, and
 	    // for requests without a successful password change or reset.
 	    if(!ispassword){
        		saveUser(existingUser,result);
  	    }  					
	}



	
	/**
	 * Rebuilds the first user's elements. Each attribute request that yields a named element is
	 * kept. Membership-type requests act inside getObjectAttributes and yield unnamed elements,
	 * which are dropped. IsActive is appended last, true for Enable and false otherwise. The new
	 * array replaces whatever elements the lookup had put on the user.
	 */
	private void enableOrDisableUser(final AccountRequest.Operation op, List<AttributeRequest> attributes, SObject[] existingUser) throws ConnectorException {
		boolean isActiveFlag = false;
		if(AccountRequest.Operation.Enable.equals(op)) {
			LoggerUtil.setOperation(LoggerUtil.opEnable);
			isActiveFlag = true;
		} else {
			LoggerUtil.setOperation(LoggerUtil.opDisable);
		}
		List<MessageElement> account = new ArrayList<>();
		// The User type is set only when there are attribute requests; with none, the type is left
		// as it was.
		if(!Util.isEmpty(attributes)) {
			existingUser[0].setType("User");
			for (AttributeRequest attrRequest : attributes) {
				MessageElement msg=getObjectAttributes(attrRequest,existingUser[0]);
				if(msg.getName()!=null)
					account.add(msg);
			}
		}
		// IsActive is appended after the request fields, whatever the requests contained.
		account.add(new MessageElement("IsActive", Boolean.toString(isActiveFlag)));
		existingUser[0].set_any(account.toArray(new MessageElement[account.size()]));
	}




	/**
	 * Chooses between reset and change. A preExpire argument of true calls resetPassword. A
	 * preExpire of false does nothing and returns false. No preExpire argument sets the given
	 * password. Any exception goes to handleInvalidSessionException; when that returns, the method
	 * calls itself with the same arguments.
	 */
	private boolean modifyPassword(Attributes<String,Object> passAttributes,SObject[] existingUser, String accountId, final ProvisioningResult result,final String password) throws ConnectorException {
		boolean ispassword=false;
		_log.debug(()->{return "Modifying password for Id : "+ accountId;});
		try{
			if(passAttributes!=null && passAttributes.get("preExpire")!=null){
			   // preExpire must be stored as a Boolean. Any other type fails the cast and lands in
			   // the catch below.
			   boolean preExpireFlag = (Boolean) passAttributes.get("preExpire");
			   final boolean preExpireState = preExpireFlag;
			   _log.debug(()->{return "Pre-Expire ? : "+ preExpireState;});
			   if(preExpireFlag)
					ispassword = resetPassword(existingUser,accountId,result);	    
			}else
				ispassword = updateExistingPassword(password,existingUser,accountId,result); 
			 
		}catch(Exception e){
			connector.handleInvalidSessionException(e,null,e.getMessage());
			modifyPassword(passAttributes,existingUser,accountId,result,password);
		}
		return ispassword;
	}

    /**
     * Logger used by every method here; the static block above explains which initializer's value
     * remains.
     */
    private static ConnectorLogger _log = ForceConnectorLogHandler.getLogger(ForceProvisioningHandler.class);

    /**
     * Set in the constructor. It supplies application attributes, the schema, session handling and
     * the shouldRetry call for deletes.
     */
    private ForceConnector connector = null;


    /**
     * Method is used for changing password if it is changed as provisioning request from IIQ.
     * Sets the given password on the existing user and marks the result as committed.
     */
    private boolean updateExistingPassword(String password, SObject[] existingUser, String accountId, ProvisioningResult result) throws ConnectorException {
        try {
            _log.debug(() -> "Enter Changing  Password Method");
            Map<String, Boolean> headerAttributes = new HashMap<String, Boolean>();
            // triggerUserEmail is always true here, unlike create, where it follows
            // disableUserCreationEmail.
            headerAttributes.put("triggerUserEmail", true);
            EndpointConfig endpointConfig = ForceConnectorUtil.getSetOrResetPasswordEndpoint("Change Password", existingUser[0].getId(),
                    password, serverUrl, headerAttributes,timeout);
            // The returned resources are ignored; success is assumed unless getExecutionResult
            // throws. Any exception is rethrown as a ConnectorException carrying its text.
            getExecutionResult(endpointConfig);

        } catch (Exception ex) {
            _log.error(()->"Error setting password "+ex.getMessage());
            throw new ConnectorException("Error setting password during update: " + ex);
        }
        // The status becomes committed only after the call returned without an exception.
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        _log.debug(() -> "Change Password for " + accountId + " is sucessful");
        return true;
    }

    /**
     * Method is used for Reset Password. No password is passed, so the endpoint resets it.
     */
    private boolean resetPassword(SObject[] existingUser, String accountId, ProvisioningResult result) throws ConnectorException {
        try {
            _log.debug(() -> "Enter Reset Password method");
            Map<String, Boolean> headerAttributes = new HashMap<String, Boolean>();
            headerAttributes.put("triggerUserEmail", true);
            // Passing null instead of a password is the only difference from
            // updateExistingPassword; the endpoint name is the same.
            EndpointConfig endpointConfig = ForceConnectorUtil.getSetOrResetPasswordEndpoint("Change Password", existingUser[0].getId(),
                    null, serverUrl, headerAttributes,timeout);
            getExecutionResult(endpointConfig);

        } catch (Exception ex) {
            _log.error(()->"Error while Reset password "+ex.getMessage());
            throw new ConnectorException("Error while Reset password: " + ex);
        }
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        _log.debug(()->"Reset Password for " + accountId + " is sucessful");
        return true;
    }


    /**
     * Method is used for Provisioning entitlements.
     * It is checking with each attribute and its operation.
     * Attributes handling depends on attribute name and operation involved.
     * Update the attributes with the help of MessageElement.
     */
    private SObject[] provisionEntitlements(AccountRequest acctreq, List<AttributeRequest> attributes, boolean ispassword, SObject[] existingUser) throws ConnectorException {

        List<MessageElement> account = new ArrayList<MessageElement>();
        // The counter lives in a map so that handleRoleProvisionReq can increment it across calls.
        // It starts at zero for each invocation of this method.
        int AddRemoveRoleReqCount = 0;
        Map<String, Integer> addRemoveRoleReqCountMap = new HashMap<String, Integer>();
        addRemoveRoleReqCountMap.put("AddRemoveRoleReqCount", AddRemoveRoleReqCount);

        try {
            for (AttributeRequest auatrReq : attributes) {
                // When modifyPassword already succeeded, the password request is skipped.
                // Otherwise it is handled as an ordinary field element.
                if(auatrReq.getName().equalsIgnoreCase("password") && ispassword==true){
                    continue;
                }
                else if (auatrReq.getName().equalsIgnoreCase("ProfileName") || auatrReq.getName().equalsIgnoreCase("ProfileId")) {
                    if(auatrReq.getOperation().equals(Operation.Remove)) {
                        ProvisioningResult attributereqresult = new ProvisioningResult();
                        attributereqresult.setStatus(ProvisioningResult.STATUS_FAILED);
                        attributereqresult.addError("error_message_salesforce_operation_profile_notsupported");
                        auatrReq.setResult(attributereqresult);
                        continue;
                    }
                }
                _log.debug(() -> "Updating Attributes in Message Element");
                // For names in ATTR_PROVISION_ENTITLEMENTS, the element returned by
                // getObjectAttributes is discarded. These requests therefore add nothing to the
                // update sent by saveUser.
                if (ForceConstants.ATTR_PROVISION_ENTITLEMENTS.contains(auatrReq.getName())) {
                    getObjectAttributes(auatrReq, existingUser[0]);
                }
                else if (auatrReq.getName().equals("IsFrozen")) {
                    // IsFrozen is carried on a separate UserLogin record appended to the array;
                    // existingUser[0] remains the user.
                    existingUser = provisionIsFrozen(existingUser, acctreq, auatrReq);
                }
                else  if ("Role".equals(auatrReq.getName())) {

                    // Role requests share the counter map, so only the first Add or Remove on Role
                    // in this request can succeed. A returned element carries UserRoleId.
                    MessageElement reqMsg = handleRoleProvisionReq(existingUser, auatrReq, addRemoveRoleReqCountMap);
                    if (reqMsg != null) {
                        account.add(reqMsg);
                    }
                }
                else {
                    // getObjectAttributes returns null when a UserRoleName lookup failed or a
                    // removal produced no field, hence the null check.
                    MessageElement reqMsg = getObjectAttributes(auatrReq, existingUser[0]);
                    if (reqMsg != null) {
                        account.add(reqMsg);
                    }

                }
            }
        }

        // handle an invalid session and retry the provisioning
        catch (Exception e) {
            // After handleInvalidSessionException returns, the method calls itself with the same
            // arguments. The outer call then continues below with the elements it had gathered.
            connector.handleInvalidSessionException(e, null, e.getMessage());
            provisionEntitlements(acctreq, attributes, ispassword, existingUser);
        }

        // The first element is marked as a User and keeps its own Id.
        existingUser[0].setType("User");
        existingUser[0].setId(existingUser[0].getId());
        //To set modified Attributes in Message Element
        existingUser[0].set_any(account.toArray(new MessageElement[account.size()]));
        return existingUser;

    }

    /**
     * Creates a Salesforce user from the account request and then assigns its
     * groups, queues, permission sets, permission set groups and licenses.
     */
    private void create(ProvisioningPlan.AccountRequest acctreq, ProvisioningResult result) throws ConnectorException {
    	List<ProvisioningPlan.AttributeRequest> attrRequests = acctreq.getAttributeRequests();
    	List<ProvisioningPlan.AttributeRequest> modifiedAttrRequests = new ArrayList<>();
		// Same regrouping as in update: regular attributes first, then PermissionSetLicense adds,
		// PermissionSet requests and PermissionSetLicense removals.
		if (!Util.isEmpty(attrRequests)) {
			List<ProvisioningPlan.AttributeRequest> addPSLAttrRequests = new ArrayList<>();
			List<ProvisioningPlan.AttributeRequest> removePSLAttrRequests = new ArrayList<>();
			List<ProvisioningPlan.AttributeRequest> psAttrRequests = new ArrayList<>();
			for (ProvisioningPlan.AttributeRequest attrRequest : attrRequests) {

				if (attrRequest.getName().equals("PermissionSetLicense") && attrRequest.getOperation().equals(ProvisioningPlan.Operation.Add))
				{
					addPSLAttrRequests.add(attrRequest);
				}
				else if (attrRequest.getName().equals("PermissionSetLicense") && attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove)) {
					removePSLAttrRequests.add(attrRequest);
				}
				else if (attrRequest.getName().compareTo("PermissionSet") == 0 ) {
					psAttrRequests.add(attrRequest);
				}
				else
				{
					modifiedAttrRequests.add(attrRequest);
				}

			}
			// set the order of attrReq processing to [Regular attrs, PSL assign, PS, PSL remove]
			if(Util.size(addPSLAttrRequests) != 0)
				modifiedAttrRequests.addAll(addPSLAttrRequests);

			if(Util.size(psAttrRequests) != 0)
				modifiedAttrRequests.addAll(psAttrRequests);

			if(Util.size(removePSLAttrRequests) != 0)
				modifiedAttrRequests.addAll(removePSLAttrRequests);
		}
        LoggerUtil.setOperation(LoggerUtil.opCreate);
        Application app = connector.getApplication();
        String userId = null;
        Schema schema = connector.getSchema("account");
        String idAtt = schema.getIdentityAttribute();
        // An empty or missing attribute list is rejected before anything is sent.
        if (Util.size(modifiedAttrRequests) == 0)
            throw new ConnectorException("AccountRequest for [" + acctreq.getNativeIdentity() + "] for [" + acctreq.getApplication() + "] did not have any attribute requests.");
        // A null native identity is accepted only when the identity attribute is Id, because
        // Salesforce assigns the Id when the record is created.
        if (acctreq.getNativeIdentity() == null && !idAtt.equalsIgnoreCase("Id"))
            throw new ConnectorException("Identity Attribute need to be present in the create provisioning policy of SalesForce User");
        List<ProvisioningPlan.AttributeRequest> publicGroups = new ArrayList<>();
        List<ProvisioningPlan.AttributeRequest> queueNames = new ArrayList<>();
        List permissionSetList = new ArrayList<>();
        List permissionSetGroupList = new ArrayList<>();
        List permissionSetLicenseList = new ArrayList<>();
        // These three lookups serve only as presence flags for the assignment steps after the
        // create. The lists built in the loop hold the actual requests.
        ProvisioningPlan.AttributeRequest permissionSets = getAttributeRequest(acctreq, "PermissionSet");
        ProvisioningPlan.AttributeRequest permissionSetGroups = getAttributeRequest(acctreq, "PermissionSetGroup");
        ProvisioningPlan.AttributeRequest permissionSetLicenses = getAttributeRequest(acctreq, "PermissionSetLicense");

        int permissionSetCount = modifiedAttrRequests.stream().filter(req -> req.getName().equalsIgnoreCase("PermissionSet")).collect(Collectors.toList()).size();
        int permissionSetGroupCount = modifiedAttrRequests.stream().filter(req -> req.getName().equalsIgnoreCase("PermissionSetGroup")).collect(Collectors.toList()).size();
        int permissionSetLicenseCount = modifiedAttrRequests.stream().filter(req -> req.getName().equalsIgnoreCase("PermissionSetLicense")).collect(Collectors.toList()).size();
        int publicGroupCount = modifiedAttrRequests.stream().filter(req -> req.getName().equalsIgnoreCase("PublicGroups")).collect(Collectors.toList()).size();
        // Slots for the element array: every request minus those assigned after the user exists.
        // Example: 9 requests with 2 PermissionSet, 1 PermissionSetGroup, 1 PermissionSetLicense
        // and 1 PublicGroups leave 4. QueueNames and password requests still take a slot although
        // the loop skips them, so the array is trimmed later.
        int attrRequestSize = modifiedAttrRequests.size() - permissionSetCount - permissionSetGroupCount - permissionSetLicenseCount - publicGroupCount;

        SObject user = new SObject();
        // isActive decides the extra slots. When it is absent, there is one slot for the identity
        // element and one for an added isActive of true. When it is present and true, only the
        // identity slot is extra, because the request fills a regular slot. The text false stops
        // the create.
        ProvisioningPlan.AttributeRequest attr = getAttributeRequest(acctreq, "isActive");
        int nAdditionalMsgElementSize = 1;
        if (attr == null) {
            nAdditionalMsgElementSize = 2;
        } else if (attr.getValue().toString().equalsIgnoreCase("false")) {
            throw new ConnectorException("Disable account will not be created by Salesforce");
        }

        MessageElement[] account = new MessageElement[attrRequestSize + nAdditionalMsgElementSize];
        int index = 0;
		// The identity element always takes slot 0. With no native identity, it holds an empty
		// string.
		account[index++] = new MessageElement(idAtt, acctreq.getNativeIdentity() != null ? acctreq.getNativeIdentity() : "");
        if (nAdditionalMsgElementSize == 2) {
			account[index++] = new MessageElement("isActive", "true");
        }
        // Counts ProfileName and ProfileId requests. Exactly one is required, and this is checked
        // after the loop.
        int count = 0;

        try {
        	// A fresh counter for this create, so only the first Role Add can succeed.
        	Map<String, Integer> addRemoveRoleReqCountMap= new HashMap<String,Integer>();
        	addRemoveRoleReqCountMap.put("AddRemoveRoleReqCount", 0);
			for (ProvisioningPlan.AttributeRequest attrRequest : modifiedAttrRequests) {
                // Profile requests are counted and then fall through to getObjectAttributes, which
                // resolves them into a ProfileId element.
                if (attrRequest.getName().compareTo("ProfileName") == 0 || attrRequest.getName().compareTo("ProfileId") == 0) {
                    count++;
                } else if (attrRequest.getName().compareTo("PublicGroups") == 0) {
                    publicGroups.add(attrRequest);
                    continue;
                } else if (attrRequest.getName().compareTo("QueueNames") == 0) {
                    queueNames.add(attrRequest);
                    continue;
                } else if (attrRequest.getName().compareTo("password") == 0) {
                    continue;
                }
                else if(attrRequest.getName().compareTo("PermissionSet") == 0 ) {
                    permissionSetList.add(attrRequest);
                    continue;
                }
                else if(attrRequest.getName().compareTo("PermissionSetGroup") == 0 ) {
                    permissionSetGroupList.add(attrRequest);
                    continue;
                }
                else if(attrRequest.getName().compareTo("PermissionSetLicense") == 0 ) {
                    permissionSetLicenseList.add(attrRequest);
                    continue;
                }
                else if (nAdditionalMsgElementSize != 1 && attrRequest.getName().compareTo("isActive") == 0) {
                    continue;
                }
                // Role is resolved with no existing user, so only an Add can produce a UserRoleId
                // element. A null return leaves the slot unused.
                if (attrRequest.getName().equals("Role")) {
                        MessageElement reqMsg = handleRoleProvisionReq(null, attrRequest, addRemoveRoleReqCountMap);
                    if (reqMsg != null) {
                        _log.debug(() -> "null object returned from handleRoleProvisionReq");
                        account[index++] = reqMsg;
                    }
                }
                else
                    account[index++] = getObjectAttributes(attrRequest, user);
            }
            // These checks run after every request has been converted, so a profile lookup error
            // thrown in the loop is reported first.
            if (count > 1)
                throw new ConnectorException("User not created. User in Salesforce can have only single profile. ");
            if (count == 0)
                throw new ConnectorException("User not created.Required Field is missing :ProfileName ");
            // Trims unused slots. Example: 4 regular slots plus 2 extra, with one skipped
            // QueueNames request and a Role that returned null, leave index at 4. The array is
            // then cut to 4 elements.
            if ((attrRequestSize + nAdditionalMsgElementSize) > index)
                account = Arrays.<MessageElement>copyOfRange(account, 0, index);
            SObject[] users = new SObject[1];
            users[0] = user;
            users[0].set_any(account);
            users[0].setType("User");
            Map headerAttributes = new HashMap<>();
            // The creation email is requested unless the application attribute
            // disableUserCreationEmail is true.
            headerAttributes.put("triggerUserEmail", Boolean.valueOf(!connector.getApplication().getBooleanAttributeValue("disableUserCreationEmail")));
            SaveResult[] results = executeCreate(users, headerAttributes);
            checkSaveResults("Create", results, result);
            // When the save reported errors, the request stops here, before any group, queue or
            // permission assignment.
            if (!result.isCommitted()) {
                _log.debug(() -> "create failure, returning...");
                return;
            }
            userId = results[0].getId();
            user.setId(userId);
            // Memberships need the new user's Id, so groups and queues are assigned only after the
            // create succeeded. Each uses a Group.Type filter that separates regular groups from
            // queues.
            if (publicGroups != null) {
                user.setId(userId);
                for (ProvisioningPlan.AttributeRequest publicGroup : publicGroups)
                    assignPublicGroupsToUser(publicGroup, user, " AND Group.Type='Regular' ");
            }
            if (queueNames != null) {
                user.setId(userId);
                for (ProvisioningPlan.AttributeRequest queueName : queueNames)
                    assignPublicGroupsToUser(queueName, user, " AND Group.Type='Queue' ");
            }
        } catch (Exception e) {
            // After handleInvalidSessionException returns, create runs again from the start with
            // the same request and result.
            connector.handleInvalidSessionException(e, null, e.getMessage());
            create(acctreq, result);
        }
        // Permission sets, permission set groups and licenses are assigned outside the try, in
        // that order. Each request goes through getObjectAttributes, with one more attempt on
        // failure.
        if (permissionSets != null)
            setPermissionSetToUser(permissionSetList, user);
        if (permissionSetGroups != null)
            setPermissionSetGroupToUser(permissionSetGroupList, user);
        if (permissionSetLicenses != null)
            setPermissionSetLicenseToUser(permissionSetLicenseList, user);
        // The created user is read back only when the identity attribute is Id and the create
        // returned an Id. Otherwise the result carries no object.
        if (!Util.isNotNullOrEmpty(idAtt) || !idAtt.equalsIgnoreCase("Id") || !Util.isNotNullOrEmpty(userId))
            return;
        ForceAggregationHandler forceAggregationHandler = new ForceAggregationHandler(this.connector, schema, null, null, userId);
        // With disableGetObject false, the full account is fetched. When it is true, the object is
        // built from the elements sent on create, calling findAssigneeIdPermissionSetNamesMap
        // first only if sets or groups were requested.
        Boolean isDisableGetObjectAfterCreate = app.getBooleanAttributeValue("disableGetObject");
		ResourceObject ro = null;
		if (!isDisableGetObjectAfterCreate) {
			ro = forceAggregationHandler.getObject();
		} else {
			String assigneeId = user.getId();
			if (permissionSets != null || permissionSetGroups != null)
				forceAggregationHandler.findAssigneeIdPermissionSetNamesMap(assigneeId, serverUrl, rootPath);
			Resource rosource = ForceConnectorUtil.prepareRO(user);
			ro = connector.defaultTransformObject(schema, forceAggregationHandler.processAccountRo(rosource));
		}
		if (ro != null)
			result.setObject(ro);

    }
    
    /** Sends the create request for the given users and returns the save results.
     * @param users The users to create
     * @param headerAttributes Header attributes sent with the request
     * @throws ConnectorException 
     */
    private SaveResult[] executeCreate(SObject[] users, Map<String, Object> headerAttributes) throws ConnectorException {
    	// Every create goes through this endpoint name, whether it is a user, a group member, a
    	// permission assignment or a package license. headerAttributes is null for all of them
    	// except the user create.
    	String connectorOperation = "Create Account".toString();
		EndpointConfig createEndpoint = ForceConnectorUtil.getCreateEndpoint(connectorOperation, users, this.serverUrl, headerAttributes,this.timeout);
		List<Resource> resources = getExecutionResult(createEndpoint);
		return prepareSaveResult(resources);
	}
    
    /** 
     * @param permissionSetList The permission set requests to apply
     * @param user The user to assign them to
     * @throws ConnectorException 
     */
    private void setPermissionSetToUser(List<ProvisioningPlan.AttributeRequest> permissionSetList, SObject user)
            throws ConnectorException
    {
        // Each request is dispatched through getObjectAttributes. If the second attempt also
        // throws, the exception leaves this method.
        if(!permissionSetList.isEmpty())
        {
            for(ProvisioningPlan.AttributeRequest permAttrRequest : permissionSetList)
            {
                try
                {
                    getObjectAttributes(permAttrRequest, user);
                }
                catch (Exception e)
                {
                    connector.handleInvalidSessionException(e,null,e.getMessage());
                    getObjectAttributes(permAttrRequest, user);
                }
            }
        }

    }
    /** 
     * @param PermissionSetGroupList The permission set group requests to apply
     * @param user The user to assign them to
     * @throws ConnectorException 
     */
    private void setPermissionSetGroupToUser(List<ProvisioningPlan.AttributeRequest> PermissionSetGroupList, SObject user)
            throws ConnectorException
    {
        if(!PermissionSetGroupList.isEmpty())
        {
            for(ProvisioningPlan.AttributeRequest permSetGrpAttrRequest : PermissionSetGroupList)
            {
                try
                {
                    getObjectAttributes(permSetGrpAttrRequest, user);
                }
                catch (Exception e)
                {
                    connector.handleInvalidSessionException(e,null,e.getMessage());
                    getObjectAttributes(permSetGrpAttrRequest, user);
                }
            }
        }
    }

    /**
     * Applies one PublicGroups or QueueNames request to a user that already has an Id. Current
     * names are read with the same filter, reduced by filter to the names that need work, and then
     * removed or added. Operations other than Add and Remove change nothing and still record a
     * committed result.
     */
    private void assignPublicGroupsToUser(ProvisioningPlan.AttributeRequest attrReq, SObject user, String filter) throws ConnectorException {
        String attrName = attrReq.getName();
        Object attrValue = attrReq.getValue();
        ProvisioningResult attributeReqResult = new ProvisioningResult();
        attributeReqResult.setStatus("committed");
        if (attrName == null)
            throw new ConnectorException("Attribute name was null.");
        ProvisioningPlan.Operation op = attrReq.getOperation();
        if (op == null)
            throw new ConnectorException("Modify Operation was null.");
        _log.info(() -> new StringBuilder().append("Modify request attrName ").append(attrName).append(" value ").append(attrValue).append(" operation ").append(op).toString());
        List values = Util.asList(attrValue);
        // Having no current memberships comes back as null. An empty list makes filter keep every
        // requested name on Add and none on Remove.
        List currentGroups = resolveCurrentGroupNames(user, filter);
        if (Util.size(currentGroups) == 0)
            currentGroups = new ArrayList();
        // Example: with current [A, B], Add [B, C] gives [C] and Remove [B, C] gives [B].
        List toAddOrRemove = filter(currentGroups, values, attrReq.getOperation());
        if (op.equals(ProvisioningPlan.Operation.Remove)) {
            removePublicGroups(user, toAddOrRemove, filter, attributeReqResult);
        } else if (op.equals(ProvisioningPlan.Operation.Add)) {
            addPublicGroups(user, toAddOrRemove, filter, attributeReqResult, attrReq);
        }
        attrReq.setResult(attributeReqResult);
    }

    /**
     * Looks up each group by escaped name plus filter and creates GroupMember records in batches
     * of up to 10. clone holds the names not yet found, so the last partial batch is flushed when
     * it empties. Example: 12 names produce one create of 10 and one of 2.
     */
    private void addPublicGroups(SObject user, List<String> toAddOrRemove, String filter,
            ProvisioningResult attributeReqResult, AttributeRequest attrReq) throws ConnectorException {
        if (Util.size(toAddOrRemove) > 0) {
            List<SObject> toCreate = new ArrayList<>();
            List<String> clone = new ArrayList<>();
            clone.addAll(toAddOrRemove);
            for (String groupName : toAddOrRemove) {
                // Escape the name for use inside a SOQL string literal
                String query = "select Id from Group where Name ='"
                        + String.valueOf(groupName).replace("\\", "\\\\").replace("'", "\\'") + "'" + filter;

                EndpointConfig queryEndpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, serverUrl, null,
                        null, rootPath, timeout);
                List<Resource> roList = getExecutionResult(queryEndpoint);
                // Process the response
                SObject group = ForceConnectorUtil.queryForObject(roList);
                if (group != null) {
                    group.setType("GroupMember");
                    MessageElement[] fields = new MessageElement[2];
                    fields[0] = new MessageElement("groupId", group.getId());
                    fields[1] = new MessageElement("userOrGroupId", user.getId());
                    group.set_any(fields);
                    // The queried Group object is reused as the new GroupMember. Its Id is cleared
                    // so the create does not carry one.
                    group.setId(null);
                    toCreate.add(group);
                    clone.remove(groupName);
                    // Memberships are created in batches of up to 10
                    if (toCreate.size() < 10 && !clone.isEmpty()) {
                        continue;
                    }
                    // Once a batch has failed, later batches are not sent.
                    if (!attributeReqResult.isFailed()) {
                        SaveResult[] results = executeCreate(toCreate.toArray(new SObject[toCreate.size()]), null);
                        checkSaveResults("Add of group membership", results, attributeReqResult);
                        // Start the next batch
                        toCreate.clear();
                    } else {
                        break;
                    }
                } else {
                    // A missing group fails the whole request and stops the loop. Batches already
                    // flushed remain, while found groups still waiting in toCreate are not sent.
                    attributeReqResult.setStatus(ProvisioningPlan.RESULT_FAILED);
                    attributeReqResult.addError(new Message(
                            "error_message_salesforce_entitlement_not_present") +
                            groupName);
                    attrReq.setResult(attributeReqResult);
                    _log.debug(() -> new Message(
                            "error_message_salesforce_entitlement_not_present") +
                            groupName);

                    break;
                }

            }
        }
    }

    /**
     * Resolves names to Group ids, then to this user's GroupMember ids under the same filter, and
     * deletes those rows. Nothing is deleted when no id resolves.
     */
    private void removePublicGroups(SObject user, List<String> toAddOrRemove, String filter,
            ProvisioningResult attributeReqResult) throws ConnectorException {
        List<String> resolveGroupIds = resolveGroupIds(toAddOrRemove, filter);
        if (Util.size(resolveGroupIds) > 0) {
            String[] resolveMemberIds = resolveMemberIds(user, resolveGroupIds, filter);
            if (resolveMemberIds != null && resolveMemberIds.length > 0) {
                DeleteResult[] results = executeDelete(resolveMemberIds);
                checkDeleteResults("Delete Permission membership", results, attributeReqResult);
            }
        }
    }

    /**
     * Dispatches one attribute request by name. Field-type attributes come back as a named element
     * for the caller to send. Group, permission and package requests are carried out here and
     * return the empty element created at the start, which has no name. UserRoleName may return
     * null. Null names or operations throw.
     */
    private MessageElement getObjectAttributes(AttributeRequest attrReq, SObject user) throws ConnectorException {

        MessageElement account = new MessageElement();
        boolean isFailed = false;

        String attrName = attrReq.getName();
        Object attrValue = attrReq.getValue();

        ProvisioningResult attributeReqResult = new ProvisioningResult();
        // This result starts as committed. It is handed to helpers that downgrade it on failure
        // and attach it to the request.
        attributeReqResult.setStatus(ProvisioningPlan.RESULT_COMMITTED);

        // Get the Identity provisioning attribute name
        if (attrName == null) {
            throw new ConnectorException("Attribute name was null.");
        }

        Operation op = attrReq.getOperation();
        if (op == null) {
            throw new ConnectorException(op + "Operation was null.");
        }

        _log.info(() -> "Modify request attrName " + attrName + " value " + attrValue + " operation " + op);

        if (attrName.compareTo("UserRoleName") == 0) {
            account = assignRole(account, user, attrReq, attributeReqResult);
        } else if (attrName.compareTo("ProfileName") != 0 && attrName.compareTo("ProfileId") != 0) {
        	if (attrName.compareTo("PublicGroups") == 0) {
                //Check for Regular type of Group for public group
                provisionGroupAttributes(attrReq, user, " AND Group.Type='Regular' ");
            } else if (attrName.compareTo("QueueNames") == 0){
                //Check for the Queue type of group for public group
                provisionGroupAttributes(attrReq, user, " AND Group.Type='Queue' ");
            } else if (attrName.compareTo("PermissionSet") == 0 ||
                    attrName.compareTo("PermissionSetGroup") == 0 ||
                    attrName.compareTo("PermissionSetLicense") == 0) {
                // isFailed is passed as false; the helpers only reassign their own copy.
                assignEntitlements(attrName, user, isFailed, attrReq, attributeReqResult);
            } else if (attrName.compareTo("ManagedPackage") == 0) {
                assignManagedPackage(user, attrReq, attributeReqResult);
            } else {
                // Anything not matched above is written as a plain field of the user.
                account = setUserAttributes(account, attrName, attrValue);
            }
        } else {
            account = assignProfile(account, attrReq, attrName, attributeReqResult);

        }

        return account;
    }

    /**
     * The existing UserPackageLicense id is looked up before the operation is chosen. Remove
     * deletes that record. Add creates a new UserPackageLicense linking the value, as
     * PackageLicenseId, to the user. Other operations only record the committed result.
     */
    private void assignManagedPackage(final SObject user, final AttributeRequest attrReq,
            final ProvisioningResult attributeReqResult) throws ConnectorException {
        final String attrName = attrReq.getName();
        final Object attrValue = attrReq.getValue();
        final List<Object> values = Util.asList(attrValue);
        attributeReqResult.setStatus(ProvisioningPlan.RESULT_COMMITTED);

        // Get the Identity provisioning attribute name
        if (attrName == null) {
            throw new ConnectorException("Attribute name is null.");
        }

        final Operation operation = attrReq.getOperation();
        if (operation == null) {
            throw new ConnectorException("Modify Operation is null.");
        }

        _log.info(() -> "Modify request attrName " + attrName + " value " + attrValue + " operation " + operation);
        String userPackageLicenseId = getUserManagedPackageLicenseId(user, attrValue);

        if (operation.equals(ProvisioningPlan.Operation.Remove)) {
            removeManagedPackageLicense(userPackageLicenseId, attributeReqResult);
        } else if (operation.equals(ProvisioningPlan.Operation.Add) && values != null) {
            addManagedPackageLicense(user, attributeReqResult, attrReq);
        }

        attrReq.setResult(attributeReqResult);

    }

    /**
     * Queries UserPackageLicense for this user and license. When several rows come back, the last
     * Id wins. Null is returned when there is no row or the user has no Id.
     */
    private String getUserManagedPackageLicenseId(SObject user, Object value) throws ConnectorException {
        String userPackageLicenseId = null;
        if (user != null && user.getId() != null) {
            // Escape the value for use inside a SOQL string literal
            String query = "select Id from UserPackageLicense where UserId='" + user.getId() + "'" +
                    " AND PackageLicenseId = " + "'"
                    + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";

            EndpointConfig endpointConfig = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, serverUrl, null,
                    null, rootPath, timeout);
            List<Resource> roList = getExecutionResult(endpointConfig);
            if (!Util.isEmpty(roList)) {
                for (final Resource res : roList) {
                    userPackageLicenseId = (String) res.get("Id");
                }
            }
        }
        return userPackageLicenseId;
    }

    /**
     * Deletes a single record by id through executeDelete.
     */
    private void removeManagedPackageLicense(String userPackageLicenseId, ProvisioningResult attributeReqResult)
            throws ConnectorException {
        String[] managedPackageLicenseIds = new String[1];
        managedPackageLicenseIds[0] = userPackageLicenseId;
        DeleteResult[] results = executeDelete(managedPackageLicenseIds);
        checkDeleteResults("Delete Managed Package License", results, attributeReqResult);
    }

    /**
     * The request value is used directly as the PackageLicenseId. A failed save is logged and
     * stays recorded on the result.
     */
    private void addManagedPackageLicense(final SObject user, final ProvisioningResult attributeReqResult,
            AttributeRequest attrReq) throws ConnectorException {
        final MessageElement packageLicenseKey = new MessageElement("PackageLicenseId",
                attrReq.getValue().toString());
        final MessageElement userId = new MessageElement("UserId", user.getId());
        final SObject[] users = new SObject[1];
        users[0] = new SObject();
        users[0].setType("UserPackageLicense");
        users[0].set_any(new MessageElement[]{packageLicenseKey, userId});
        final SaveResult[] results = executeCreate(users, null);
        final boolean isFailed = checkSaveResults("Adding Managed Package License", results, attributeReqResult);
        if (isFailed) {
            _log.error(() -> "Failed to Add Managed Package License: " + attrReq.getDisplayValue() + " to user: " +
                    user.getId());
        } else {
            _log.debug(() -> "Added  Managed Package License: " + attrReq.getDisplayValue() + " to user: " +
                    user.getId());
        }
    }

    /**
     * Only UserRoleName requests land here. The values are joined into one role name and looked up
     * in UserRole. An unknown name fails the request and returns null. Remove clears UserRoleId
     * through removeUserRole and returns null. Any other operation returns a UserRoleId element
     * for the found role. A null value list returns the incoming element unchanged.
     */
    private MessageElement assignRole(MessageElement account, SObject user, AttributeRequest attrReq,
    		ProvisioningResult attributeReqResult) throws ConnectorException {
        SObject userRole = null;
        List<Resource> roList = null;
                List<Object> val = Util.asList(attrReq.getValue());
                Operation op = attrReq.getOperation();
                if (val != null) {
                    String roleName = Util.listToCsv(val);
                    if (roleName != null) {
                        // Escape the name for use inside a SOQL string literal
                        String query = "select Id from UserRole where Name ='"
                                + roleName.replace("\\", "\\\\").replace("'", "\\'") + "'";
                        EndpointConfig queryEndpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, serverUrl, null,
                                null, rootPath, timeout);
                        roList = getExecutionResult(queryEndpoint);
                        // Process the response
                        userRole = ForceConnectorUtil.queryForObject(roList);
                    }
                    // userRole also stays null when roleName is null, so that case is reported as
                    // a missing entitlement.
                    if(userRole == null){
                        _log.debug(() -> new Message(
                                "error_message_salesforce_entitlement_not_present") +
                                roleName);
                        attributeReqResult.setStatus(ProvisioningPlan.RESULT_FAILED);
                        attributeReqResult.addError(new Message(
                                "error_message_salesforce_entitlement_not_present") +
                                roleName);
                        attrReq.setResult(attributeReqResult);
                        account = null;

                    }
                    else {
                    if (op.equals(ProvisioningPlan.Operation.Remove)) {
                    	removeUserRole(user, userRole, attributeReqResult);
                        account = null;
                    } else {
                        userRole.setType("UserRole");
                        MessageElement userRoleId = new MessageElement("UserRoleId", userRole.getId());
                        account = userRoleId;
                    }
                    }
                }

        return account;
    }

	/**
	 * helper method to remove the user role. 
	 */
	private void removeUserRole(SObject user, SObject userRole, ProvisioningResult attributeReqResult){
		String userRoleId = null;
		String userId = null;

		if (user != null){
			userId = user.getId();
		}

		for (MessageElement msg : user.get_any()){
			if (msg != null && msg.getName().equalsIgnoreCase("Role")){
				if (Util.isNotNullOrEmpty(msg.getName())){
					userRoleId = msg.getValue();
				}
			}
		}

		String roleId =  userRole.getId();
		String userRoleIdFinal = userRoleId;
		String userIdFinal = userId;

		_log.debug(() -> new StringBuilder(String.valueOf(userRoleIdFinal)).append(" userRoleId assigned to the existing user ").append(userIdFinal).toString());

		if (roleId.equals(userRoleId))
		{
			_log.debug(() -> new StringBuilder("Removing role ").append(roleId).append(" from user ").append(userIdFinal).toString());		  	
			// setFieldsToNull asks the update to blank UserRoleId instead of sending an empty
			// value.
			user.setFieldsToNull(new String[] { "UserRoleId" });
		} else {
			_log.error(() -> new StringBuilder("Requested remove role ").append(roleId).append(" is different than assigned role ").append(userRoleIdFinal).append(" on target system for userid").append(userIdFinal).toString());
			attributeReqResult.setStatus("failed");
			Message msg = new Message("error_msg_salesforce_role_mismatch", new Object[] { roleId, userRoleId });
			attributeReqResult.addError(msg);
		}

	}

	/**
	 * Turns a value into a field element whose text depends on the schema type. Without a
	 * definition, true Booleans and non-empty Strings pass as text and everything else becomes a
	 * single space. With a definition, coerceValue supplies the value. Boolean attributes send the
	 * raw value as text, or an empty string for null. String attributes whose coerced value is
	 * null send a single space. Example: no definition and Boolean false gives " "; a boolean
	 * definition and false gives "false".
	 */
	private MessageElement setUserAttributes(MessageElement account, String attrName, Object attrVal) throws ConnectorException {

		Object coercedValue = null; 

		if(attrVal != null){
			if(attrVal.getClass().toString().equals("class java.lang.Boolean") && Util.nullsafeBoolean((Boolean) attrVal)){
				coercedValue = attrVal.toString();
			}else if(attrVal.getClass().toString().equals("class java.lang.String") && Util.isNotNullOrEmpty((String) attrVal)){
				coercedValue = attrVal.toString();
			}
		}

		Class attrClass = String.class;

		Schema schema = this.connector.getSchema("account");

		if (schema == null){
			_log.error(() -> "Schema for account not defined defaulting to String.", null);
		}else{

			AttributeDefinition def = schema.getAttributeDefinition(attrName);

			if (def == null){
				_log.error(() -> new StringBuilder("Schema attribute not defined for ").append(attrName).toString());
			}else{
				// coerceValue overwrites the pre-coerced text, so the checks above matter only
				// when the schema or the definition is missing.
				coercedValue = ForceConnector.coerceValue(def,attrVal);
				attrClass = this.getClassForAttribute(schema, attrName);
			}
		}

		if(attrClass.toString().equals("class java.lang.Boolean")){
			if(attrVal != null){
				account.setName(attrName);
				account.setValue(attrVal.toString());
			}else{
				account.setName(attrName);
				account.setValue("");		
			}
		}else if(attrClass.toString().equals("class java.lang.String") && coercedValue == null){
			account.setName(attrName);
			account.setValue(" ");		
		}else{
			account.setName(attrName);
			account.setValue((String) coercedValue);					
		}

		return account;
	}

	/**
	 * Resolves current assignments, filters the requested names against them, then deletes or
	 * creates PermissionSetAssignment rows. Remove goes from name to PermissionSet id to
	 * assignment id before deleting. Add runs only when filter leaves something to add. It queries
	 * every requested name and creates one assignment per found set, each in its own call.
	 */
	private void assignPermissionSets(SObject user, boolean isFailed,Object attrValue, ProvisioningPlan.AttributeRequest attrReq, ProvisioningResult attributeReqResult, List val, ProvisioningPlan.Operation op, SObject tempuser, SObject[] users) throws ConnectorException{

		DeleteResult[] deleteResults;
		List roList = null;
		// resolveCurrentPermissionSetNames returns null when nothing is assigned, so that is
		// replaced by an empty list before filtering.
		List currentPermissionSetNames = resolveCurrentPermissionSetNames(user);

		if (Util.size(currentPermissionSetNames) == 0) {
			currentPermissionSetNames = new ArrayList();
		}
		List listToOperateOn = filter(currentPermissionSetNames, val, attrReq.getOperation());

		if (op.equals(ProvisioningPlan.Operation.Remove)) {
			List permSetIds = resolvePermissionSetIds(listToOperateOn);
			if (Util.size(permSetIds) > 0){
				String[] memberIds = resolvePermissionMemberIds(user, permSetIds);
				if ((memberIds != null) && (memberIds.length > 0)) {
					deleteResults = executeDelete(memberIds);
					checkDeleteResults("Delete Permission membership", deleteResults, attributeReqResult);
				}
			}
		} else {
			if (op.equals(ProvisioningPlan.Operation.Add)) {

				if (val != null){
					String permissionName = Util.listToCsv(val);
					SObject permissionId[] = null;
					if (Util.isNotNullOrEmpty(permissionName)){
						if (Util.size(listToOperateOn) > 0){

							// escape and quote each requested name for the IN clause
							String query = new StringBuilder().append("select Id from PermissionSet where Name in(").append(buildQuotedInList(val)).append(")").toString();

							EndpointConfig endpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, this.serverUrl, null, null,this.rootPath, this.timeout);

							roList = getExecutionResult(endpoint);

							permissionId = ForceConnectorUtil.queryForObjects(roList);

							// When no set matches at all, the entitlement is reported as missing.
							// With partial matches, only the found sets are assigned.
							if (permissionId != null){
								for (SObject finalPermissionId : permissionId) {
									// The first element of each query row holds the PermissionSet
									// Id.
									MessageElement permissionSetIds = new MessageElement("permissionSetId", finalPermissionId.get_any()[0].getValue());
									MessageElement userOrPermissionId = new MessageElement("AssigneeId", user.getId());

									// tempuser is reused for every assignment; its type and
									// elements are overwritten before each create.
									users[0] = tempuser;
									users[0].setType("PermissionSetAssignment");
									users[0].set_any(new MessageElement[] { permissionSetIds, userOrPermissionId });
									SaveResult[] addResults = executeCreate(users, null);
									isFailed = checkSaveResults("Add of permission membership", addResults, attributeReqResult);
									if (isFailed){
										_log.error(() -> new StringBuilder("Failed to Add permissionset ").append(attrValue).append(" to user").toString());
									}else{
										_log.debug(() -> new StringBuilder("*ADDED  permissionset ").append(attrValue).append(" to user").toString());
									}
								}
							}else{
								errorEntitlementNotPresent(attrReq, attributeReqResult, permissionName);
							}
						}
					}
				}
			}
		}

		attrReq.setResult(attributeReqResult);
	}

	/**
	 * Works like assignPermissionSets but on PermissionSetGroup ids. Current group ids are
	 * compared directly with the requested values. Remove deletes matching PermissionSetAssignment
	 * rows by PermissionSetGroupId. Add queries the requested ids and creates one assignment per
	 * group found.
	 */
	private void assignPermissionSetGroups(SObject user, boolean isFailed, ProvisioningPlan.AttributeRequest attrReq, ProvisioningResult attributeReqResult, List val, ProvisioningPlan.Operation op, SObject tempuser, SObject[] users) throws ConnectorException{
		DeleteResult[] deleteResults;

		List roList = null;
		// Despite its name, this helper returns PermissionSetGroupId values, so the requested
		// values must be ids for filter to match them.
		List currentPermissionSetGrpNames = resolveCurrentPermissionSetGroupNames(user);

		if (Util.size(currentPermissionSetGrpNames) == 0) {
			currentPermissionSetGrpNames = new ArrayList();
		}

		List listToOperateOn = filter(currentPermissionSetGrpNames, val, attrReq.getOperation());		
		if (op.equals(ProvisioningPlan.Operation.Remove)) {
			if (val != null){
				if (Util.size(listToOperateOn) > 0){
					String permissionSetGroupIds = Util.listToCsv(val);

					String[] memberIds = resolvePermissionSetGroupMemberIds(user, permissionSetGroupIds);
					if ((memberIds != null) && (memberIds.length > 0)) {
						deleteResults = executeDelete(memberIds);
						checkDeleteResults("Delete PermissionsetGroup membership", deleteResults, attributeReqResult);
					}
				}
			}

		} else {
			if (op.equals(ProvisioningPlan.Operation.Add)) {

				if (val != null){
					String permissionName = Util.listToCsv(val);
					SObject permissionId[] = null;
					if (Util.isNotNullOrEmpty(permissionName)){
						if (Util.size(listToOperateOn) > 0){

							// escape and quote each requested id for the IN clause
							String query = new StringBuilder().append("select Id from PermissionSetGroup where id in(").append(buildQuotedInList(val)).append(")").toString();

							EndpointConfig endpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, this.serverUrl, null, null, this.rootPath,this.timeout);

							roList = getExecutionResult(endpoint);

							permissionId = ForceConnectorUtil.queryForObjects(roList);

							if (permissionId != null){
								for (SObject finalPermissionId : permissionId) {
									MessageElement permissionSetGroupIds = new MessageElement("permissionSetGroupId", finalPermissionId.get_any()[0].getValue());
									MessageElement userOrPermissionSetGroupId = new MessageElement("AssigneeId", user.getId());

									users[0] = tempuser;
									users[0].setType("PermissionSetAssignment");
									users[0].set_any(new MessageElement[] { permissionSetGroupIds, userOrPermissionSetGroupId });
									SaveResult[] addResults = executeCreate(users, null);
									isFailed = checkSaveResults("Add of permissionSetGroup membership", addResults, attributeReqResult);
									if (isFailed){
										_log.error(() -> new StringBuilder("Failed to Add permissionsetGroup ").append(attrReq.getDisplayValue()).append(" to user").toString());
									}else{
										_log.debug(() -> new StringBuilder("Added  permissionsetGroup ").append(attrReq.getDisplayValue()).append(" to user").toString());
									}
								}
							}else{
								errorEntitlementNotPresent(attrReq, attributeReqResult, attrReq.getDisplayValue());
							}
						}
					}
				}
			}
		}
		attrReq.setResult(attributeReqResult);
	}

	/**
	 * Builds the comma separated list of quoted SOQL string literals for an IN clause.
	 */
	private static String buildQuotedInList(List values) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			if (value == null) {
				continue;
			}
			String item = value.toString().trim();
			if (item.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("'").append(item.replace("\\", "\\\\").replace("'", "\\'")).append("'");
		}
		return sb.toString();
	}

	/**
	 * Returns the PermissionSetGroupId of each assignment row whose first element has that name. A
	 * user without an Id gives an empty list; a user with no group assignments gives null.
	 */
	private List<String> resolveCurrentPermissionSetGroupNames(SObject user) throws ConnectorException {
		List<String> permissionSetGroup = new ArrayList<String>();
		List<String> ids = new ArrayList<String>();
		if (user != null && user.getId() != null) {
			StringBuilder query = new StringBuilder();
			query.append("select ");
			query.append("Id,PermissionSetGroupId");
			query.append(" from ");
			query.append("PermissionSetAssignment");
			query.append(" where ");
			query.append("AssigneeId");
			query.append("='");
			query.append(user.getId());
			query.append("'");
			EndpointConfig endpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query.toString(),
					serverUrl, null, null, rootPath, timeout);
			List<Resource> roList = getExecutionResult(endpoint);
			SObject[] permissionSetGroups = ForceConnectorUtil.queryForObjects(roList);
			if (permissionSetGroups != null) {
				for (SObject permission : permissionSetGroups) {
					String name = permission.get_any()[0].getName();
					if (!Util.isEmpty(name) && name.equalsIgnoreCase("permissionSetGroupId")) {
						String permissionSetGrouptId = permission.get_any()[0].getValue();

						if (permissionSetGrouptId != null) {
							ids.add(permissionSetGrouptId);
						}
					}
				}
			}
			return (Util.size(ids) > 0) ? ids : null;
		}
		return permissionSetGroup;
	}

	/**
	 * Finds this user's assignment ids whose PermissionSetGroupId equals the given text, escaped
	 * as a literal. An empty text yields an empty array.
	 */
	private String[] resolvePermissionSetGroupMemberIds(SObject user, String ids) throws ConnectorException {
		List<String> memberIds = new ArrayList<String>();
		if (!Util.isEmpty(ids)) {
			StringBuilder query = new StringBuilder();
			query.append("select ");
			query.append("Id");
			query.append(" from ");
			query.append("PermissionSetAssignment");
			query.append(" where ");
			query.append("AssigneeId");
			query.append(" = '");
			query.append(user.getId());
			query.append("' ");
			query.append("AND");
			query.append(" ");
			query.append("(");
			query.append("permissionSetGroupId");
			query.append("=");
			query.append("'");
			query.append(escapeSoqlLiteral(ids));
			query.append("'");
			query.append(")");
			EndpointConfig endpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query.toString(),
					serverUrl, null, null, rootPath, timeout);
			List<Resource> roList = getExecutionResult(endpoint);
			SObject[] members = ForceConnectorUtil.queryForObjects(roList);
			if (members != null) {
				for (SObject member : members) {
					String memberId = member.get_any()[0].getValue();
					memberIds.add(memberId);
				}
			}
		}
		return memberIds.toArray(new String[memberIds.size()]);
	}

	/**
	 * Escapes backslashes first, then single quotes, for use inside a quoted SOQL literal; null
	 * stays null.
	 */
	private static String escapeSoqlLiteral(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * All deletes share the Remove Entitlement endpoint name, and their results are mapped by
	 * prepareDeleteResult.
	 */
	private DeleteResult[] executeDelete(String[] memberIds) throws ConnectorException {
		EndpointConfig deleteEndpoint = ForceConnectorUtil.getDeleteEndpoint("Remove Entitlement", memberIds, serverUrl, null, timeout);
		List<Resource> resources = getExecutionResult(deleteEndpoint);
		DeleteResult[] deleteResults = prepareDeleteResult(resources);
		return deleteResults;
	}

	/**
	 * Resolves a ProfileName through getProfileId, or takes a ProfileId as given, and returns a
	 * ProfileId element. An empty value throws before any lookup. An unknown name fails the
	 * request result and also throws, which stops the whole account request.
	 */
	private MessageElement assignProfile(MessageElement account, ProvisioningPlan.AttributeRequest attrReq,
			String attrName, ProvisioningResult attributeReqResult) throws ConnectorException {
		// the profile is set through a ProfileId element built from the requested name or id
		List<String> val = Util.asList(attrReq.getValue());
		if (val != null) {
			String profileVal = Util.listToCsv(val);
			SObject profileObj = null;
			if (!Util.isNotNullOrEmpty(profileVal)) {
				throw new ConnectorException(
						new Message("error_message_salesforce_required_profileValue"));
			}
			if (attrName.compareTo("ProfileName") == 0) {
				String profileId = getProfileId(profileVal,
						connector.getApplication().getStringAttributeValue("serverUrl"), rootPath);
				if (profileId != null) {
					profileObj = new SObject();
					profileObj.setId(profileId);
				}
			} else if (attrName.compareTo("ProfileId") == 0) {
				profileObj = new SObject();
				profileObj.setId(profileVal);
			}

			if (profileObj == null) {
				_log.debug(()-> new Message("error_message_salesforce_entitlement_not_present")
						+ profileVal);
				attributeReqResult.setStatus("failed");
				attributeReqResult.addError(
						new Message("error_message_salesforce_entitlement_not_present") + profileVal);
				attrReq.setResult(attributeReqResult);
				throw new ConnectorException(
						new Message("error_message_salesforce_entitlement_not_present") + profileVal);
			}
			profileObj.setType("Profile");
			account = new MessageElement("ProfileId", profileObj.getId());
		}
		return account;
	}

	/**
	 * Builds an OR of PermissionSetId equalities inside the AssigneeId filter. Example: ids [a, b]
	 * produce (PermissionSetId = 'a' OR PermissionSetId = 'b').
	 */
	private String[] resolvePermissionMemberIds(SObject user,
			List<String> ids) throws ConnectorException {
		List<String> memberIds = new ArrayList<String>();
		if (Util.size(ids) > 0) {
			StringBuilder query = new StringBuilder();
			query.append("select ");
			query.append("Id");
			query.append(" from ");
			query.append("PermissionSetAssignment");
			query.append(" where ");
			query.append("AssigneeId");
			query.append(" = '");
			query.append(user.getId());
			query.append("' ");
			query.append("AND");
			query.append(" ");
			query.append("(");
			query.append(buildOrWhere("PermissionSetId", ids));
			query.append(")");
			EndpointConfig endpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query.toString(),
					serverUrl, null, null, rootPath, timeout);
			List<Resource> roList = getExecutionResult(endpoint);
			SObject[] members = ForceConnectorUtil.queryForObjects(roList);
			if (members != null) {
				for (SObject member : members) {
					String memberId = member.get_any()[0].getValue();
					memberIds.add(memberId);
				}
			}
		}
		return memberIds.toArray(new String[memberIds.size()]);
	}

	/**
	 * Resolves set names to PermissionSet ids with one OR query; the first element of each row is
	 * taken as the Id.
	 */
	private List<String> resolvePermissionSetIds(List<String> names) throws ConnectorException {
		List<String> permissionIds = new ArrayList<String>();
		if (Util.size(names) > 0) {
			StringBuilder query = new StringBuilder();
			query.append("select ");
			query.append("Id");
			query.append(" from ");
			query.append("PermissionSet");
			query.append(" where ");
			query.append(buildOrWhere("Name", names));

			EndpointConfig endpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query.toString(),
					serverUrl, null, null, rootPath, timeout);
			List<Resource> roList = getExecutionResult(endpoint);
			SObject[] permissions = ForceConnectorUtil.queryForObjects(roList);
			if (permissions != null) {
				for (SObject permission : permissions) {
					String permissionId = permission.get_any()[0].getValue();
					permissionIds.add(permissionId);
				}
			}
		}
		return permissionIds;
	}

	/**
	 * Takes two round trips. Assignment rows give the assigned PermissionSet ids from their first
	 * element, then a retrieve on PermissionSet returns names from each row's second element. A
	 * user without an Id gives an empty list; no assignments or no names give null.
	 */
	private List<String> resolveCurrentPermissionSetNames(SObject user) throws ConnectorException {
		List<String> permissionSet = new ArrayList<String>();
		if (user != null && user.getId() != null) {
			StringBuilder query = new StringBuilder();
			query.append("select ");
			query.append("Id,PermissionSetId");
			query.append(" from ");
			query.append("PermissionSetAssignment");
			query.append(" where ");
			query.append("AssigneeId");
			query.append("='");
			query.append(user.getId());
			query.append("'");
			EndpointConfig endpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult",
					query.toString(), serverUrl, null, null, rootPath, timeout);
			List<Resource> roList = getExecutionResult(endpoint);
			SObject[] permissions = ForceConnectorUtil.queryForObjects(roList);
			if (permissions != null) {
				List<String> ids = new ArrayList<String>();
				for (SObject permission : permissions) {
					String permissionIds = permission.get_any()[0].getValue();
					if (permissionIds != null) {
						ids.add(permissionIds);
					}
				}
				if (!ids.isEmpty()) {

					EndpointConfig endpointConfig = ForceConnectorUtil.getRetriveEndpoint(
							"Get Object", "Name", "PermissionSet",
							ids.toArray(new String[ids.size()]), serverUrl, null, timeout);
					List<Resource> rosourceList = getExecutionResult(endpointConfig);
					SObject[] permissionNames = ForceConnectorUtil.queryForObjects(rosourceList);
					if (permissionNames != null) {
						for (SObject permissionObj : permissionNames) {
							String permissionName = permissionObj.get_any()[1].getValue();
							if (permissionName != null) {
								permissionSet.add(permissionName);
							}
						}
					}

				}
			}
			return (Util.size(permissionSet) > 0) ? permissionSet : null;
		}
		return permissionSet;
	}

	/**
	 * Matches names case-insensitively and returns the first request found, or null. create and
	 * update use it both to read a value and as a presence test.
	 */
	private ProvisioningPlan.AttributeRequest getAttributeRequest(ProvisioningPlan.AccountRequest acctReq,
			String attrName) throws ConnectorException {
		List<ProvisioningPlan.AttributeRequest> attrRequests = acctReq.getAttributeRequests();
		if (Util.size(attrRequests) > 0) {
			for (ProvisioningPlan.AttributeRequest attrRequest : attrRequests) {
				if (attrRequest.getName().compareToIgnoreCase(attrName) == 0) {
					return attrRequest;
				}
			}
		}
		return null;
	}

	/**
	 * Queries Profile by name and returns the ProfileId value of the first row, or null when there
	 * is none.
	 */
	private String getProfileId(String profileName, String serverUrl, String rootPath) throws ConnectorException {
		StringBuilder query = new StringBuilder();
		// quotes and backslashes are escaped so the name stays inside the SOQL literal
		query.append("select ").append("Id")
				.append(" from Profile ").append("where").append(" ").append("name")
				.append(" ='")
				.append(profileName == null ? null : profileName.replace("\\", "\\\\").replace("'", "\\'"))
				.append("'");
		String profileId = null;
		EndpointConfig profileIdEndpointConfig = ForceConnectorUtil.getQueryEndpoint("Profile", query.toString(),
				serverUrl, null, null, rootPath, timeout);
		List<Resource> resource = getExecutionResult(profileIdEndpointConfig);
		if (resource != null) {
			for (Resource resourceObject : resource) {
				profileId = (String) resourceObject.get("ProfileId");
				break;
			}
		}
		return profileId;
	}

	/**
	 * Maps each response row to a SaveResult. An empty Id becomes null, and a missing success
	 * becomes false. Errors are built only for rows without an Id, and are attached only when both
	 * a status code and a message text were found.
	 */
	private SaveResult[] prepareSaveResult(List<Resource> resources) {

		SaveResult[] results = new SaveResult[resources == null ? 0 : resources.size()];
		int index = 0;
		if (resources != null) {
			for (Resource resourceObject : resources) {
				SaveResult saveResult = new SaveResult();
				String id = (Util.isNullOrEmpty((String) resourceObject.get("Id"))) ? null
						: (String) resourceObject.get("Id");
				boolean success = (Util.isNullOrEmpty((String) resourceObject.get("success"))) ? false
						: Boolean.parseBoolean((String) resourceObject.get("success"));
				if (id == null) {
					StatusCode statusCode = null;
					Object statusObjects = resourceObject.get("errors_statusCode");
					// A status code may arrive as one string or as a list. List entries are joined
					// with spaces, skipping any entry already contained in the text built so far.
					// Example: [A, A, B] gives "A B".
					if(statusObjects != null){
						if(statusObjects instanceof String){
							statusCode = (Util.isNullOrEmpty((String) resourceObject.get("errors_statusCode"))) ? null
									: new StatusCode((String) resourceObject.get("errors_statusCode"));
						}else if(statusObjects instanceof ArrayList){
							String[] statusValues = new String[1];
							statusValues = (String[])  ((ArrayList)statusObjects).toArray(new String[0]);
							StringBuilder sb = new StringBuilder();
							int sbIndex = 0;
							for(String test : statusValues){
								if(!sb.toString().contains(test)){
									if (sbIndex > 0) {
										sb.append(" ");
									}
									sb.append(test);
								}
								sbIndex++;
							}
							statusCode = new StatusCode(sb.toString());
						}
					}


					
					// Field names are taken only from a list; otherwise a one-slot array with a
					// null entry is passed to the Error.
					Object errorFields = resourceObject.get("errors_fields");
					String[] errorFieldNames = new String[1];
					if(errorFields instanceof ArrayList){
						errorFieldNames= (String[])  ((ArrayList)errorFields).toArray(new String[0]);
					}
					String errorMessageText = null;
					Object errorMessages = resourceObject.get("errorMessage");
					// Messages that arrive as a list are joined with spaces. Unlike status codes,
					// they are not de-duplicated.
					if(errorMessages != null){
						if(errorMessages instanceof String){
							errorMessageText = (Util.isNullOrEmpty((String) resourceObject.get("errorMessage"))) ? null
									: (String) resourceObject.get("errorMessage");
						}else if(errorMessages instanceof ArrayList){
							String[] errorMessageValues = new String[1];
							errorMessageValues = (String[])  ((ArrayList)errorMessages).toArray(new String[0]);
							StringBuilder sb = new StringBuilder();
							int sbIndex = 0;
							for(String test : errorMessageValues){
								if (sbIndex > 0) {
									sb.append(" ");
								}
								sb.append(test);
								sbIndex++;
							}
							errorMessageText = sb.toString();
						}
					}
					
					if (statusCode != null && errorFieldNames != null && errorMessageText != null) {
						branobex.connector.salesforce.APIBeans.Error[] errors = new branobex.connector.salesforce.APIBeans.Error[1];
						branobex.connector.salesforce.APIBeans.Error error = new branobex.connector.salesforce.APIBeans.Error(
								errorFieldNames, errorMessageText, statusCode);
						errors[0] = error;
						saveResult.setErrors(errors);
					}
				}
				saveResult.setId(id);
				saveResult.setSuccess(success);
				results[index++] = saveResult;
			}
		}

		return results;
	}

    /**
     * Same ForceConnector as connector, set in the constructor.
     */
    private ForceConnector       connector_2;


    /**
     * Collects the messages of every failed row into one string without separators. Any text marks
     * a failure: it is added to the result and passed to shouldRetry. With no text, or with a null
     * results array, the result is set to committed. Returns true on failure.
     */
    private boolean checkSaveResults(String action, SaveResult[] results,
                                     ProvisioningResult provsioningResult) throws ConnectorException {
        boolean failure = false;

        if (results != null) {
            StringBuilder error = new StringBuilder();
            for (SaveResult saveResult : results) {
                if (saveResult.isSuccess()) {
                    _log.debug(() -> action + " Success!!");
                }
                else {
                    branobex.connector.salesforce.APIBeans.Error[] errs = saveResult.getErrors();
                    if ((errs != null) && (errs.length > 0)) {
                        for (branobex.connector.salesforce.APIBeans.Error err : errs) {
                            error.append(err.getMessage());
                        }
                        _log.error( () -> "ERRORs during " + action + " " + error.toString());
                    } // endif errors on this save result line
                } // endelse failed save result line
            } // end foreach saveResult line
             
            
            if (error.length() > 0) {
                provsioningResult.addError(error.toString());
               connector_2.shouldRetry(null, error.toString(), provsioningResult);
                failure = true;
            }
            
        }

        if (!failure) {
            
            provsioningResult.setStatus("committed");
        }

         return failure;
    }

    /**
     * Maps the schema types boolean, int and long to their wrapper classes. Other or missing
     * types, and unknown attributes, give String.
     */
    private Class getClassForAttribute(final Schema schema, final String name) throws ConnectorException {
        Class returnClass = String.class;

        AttributeDefinition atrDef = schema.getAttributeDefinition(name);

        if (atrDef != null) {
            if ((atrDef.getType() != null) && atrDef.getType().equals("boolean"))
                returnClass = Boolean.class;
            else if ((atrDef.getType() != null) && atrDef.getType().equals("int"))
                returnClass = Integer.class;
            else if ((atrDef.getType() != null) && atrDef.getType().equals("long"))
                returnClass = Long.class;
                return returnClass;
        }
        return returnClass;
    }

    
   


    /**
     * Turns one Role request into a UserRoleId element or a queued clear. More than one value, or
     * no value, fails at once. The counter map allows one Add or Remove per account request: the
     * first increments it to 1 and proceeds, a second reaches 2 and fails. Remove needs an
     * existing user and clears UserRoleId only when the value matches the user's Role element.
     */
    public  MessageElement handleRoleProvisionReq(SObject[] existingUser, ProvisioningPlan.AttributeRequest attrRequest, Map<String, Integer> addRemoveRoleReqCountMap)throws ConnectorException{

        MessageElement element = null;
    	 ProvisioningResult attributeReqResult = new ProvisioningResult();
    	 ProvisioningPlan.Operation operation =  attrRequest.getOperation();
    	 List<?>  roleIdList = Util.asList( attrRequest.getValue());
    	 // create passes null for existingUser, so userId is null and a Remove goes to the
    	 // unsupported-operation branch.
    	 String userId = (existingUser != null) ? existingUser[0].getId() : null;
    	//Fail the request if it has more than one Role, as only one role can be assigned at a time.
		if(roleIdList != null  && roleIdList.size() > 1){

			_log.error( () -> "Role Id list" + roleIdList + " userId "+userId);

			attributeReqResult.setStatus("failed");
			attributeReqResult.addError (new Message("error_msg_salesforce_multiple_role_assign"));
			attrRequest.setResult(attributeReqResult);
			
			 return element;
		}else {
            String	roleId = Util.listToCsv(roleIdList);  
            if(roleId == null){
		    	 
            	_log.error(() ->"Role Id must be specified.", null);
    			attributeReqResult.setStatus("failed");
    			attributeReqResult.addError (new InvalidRequestException("error_message_salesforce_required_roleid"));
    			attrRequest.setResult(attributeReqResult);
            	return element;
            }
            if(operation.equals(ProvisioningPlan.Operation.Add)){
            	
            	//Increment the counter for Add/Remove role operation
            	addRemoveRoleReqCountMap.put(
                        "AddRemoveRoleReqCount",
                        addRemoveRoleReqCountMap
                                .get("AddRemoveRoleReqCount") + 1);
            	
            	// Only the first Add/Remove role operation of the account request is performed
            	if (addRemoveRoleReqCountMap.get("AddRemoveRoleReqCount") < 2) {
                	_log.debug(() -> "assigning role " + roleId + " to the user");
					element = new MessageElement("UserRoleId", roleId);
					return element;
				} else {
            		_log.error(() ->"Only one role can be assigned at a time." + "Attr Req Failed for role " + roleId + " userid " +userId );
        			attributeReqResult.setStatus("failed");
        			attributeReqResult.addError (new InvalidRequestException("error_msg_salesforce_multiple_role_assign"));


            	}
        	 
            }else if(operation.equals(ProvisioningPlan.Operation.Remove) && userId != null){
            	
            	//Increment the counter for Add/Remove role operation
            	addRemoveRoleReqCountMap.put(
                        "AddRemoveRoleReqCount",
                        addRemoveRoleReqCountMap
                                .get("AddRemoveRoleReqCount") + 1);
            	if (addRemoveRoleReqCountMap.get("AddRemoveRoleReqCount") < 2) {
                	String userRoleId = null;
                	// The last element named Role holds the role id currently assigned.
                	for (MessageElement msg : existingUser[0].get_any()) {
						if (msg != null && msg.getName().equalsIgnoreCase("Role")
								&& Util.isNotNullOrEmpty(msg.getName())) 
							userRoleId = msg.getValue();
						}

					final String userRoleIdFinal = userRoleId;
					_log.debug(() ->userRoleIdFinal + " userRoleId assigned to the existing user "+ userId);
                		//Remove the role only if it is the one assigned to the user.
    	            if(roleId.equals(userRoleId)){

						_log.debug(() ->"Removing role " + roleId + " from user " + userId);
    	            	existingUser[0].setFieldsToNull(new String[]{"UserRoleId"});
    	            	return element;
					}							
					else {
						_log.error(() ->operation + " - Only one role can be removed at a time.Attr Req Failed for role " + roleId + " userid " + userId);

	        			attributeReqResult.setStatus("failed");
	        			attributeReqResult.addError (new InvalidRequestException("error_msg_salesforce_multiple_role_assign"));


					}
            	}else {
            		// Reached when an earlier Add or Remove on Role in the same request already
            		// used the counter.
            		_log.error(() ->"Only one operation can be performed on Role in account request. Attr Req Failed for role " + roleId + " userid " +userId );

        			attributeReqResult.setStatus("failed");
        			attributeReqResult.addError (new InvalidRequestException("error_msg_salesforce_multiple_role_assign"));
            			
            	}
            }else {
        		_log.error(() ->operation + " - Operation on Role is not supported or Account didn't present on the target system.");

    			attributeReqResult.setStatus("failed");
    			attributeReqResult.addError (new InvalidRequestException("error_msg_salesforce_invalid_op"));
            }
		}
		 // Only failures reach this line. Failed role requests therefore carry their result, while
		 // successful ones return earlier without one.
		 attrRequest.setResult(attributeReqResult);

		return element;
	}    
    
	/**
	 * Returns the attributes list without any internal salesforce
	 * attribute or not updatable salesforce attribute
	 * 
	 * @param type - Object type String
	 */
	private List<String> getScrubbedAttributeList(String type) throws ConnectorException {
        List<String> attrs = new ArrayList<>();
        attrs.addAll(connector_2.getSchemaAttributeNames(type));

        for (String name : INTERNAL) {
            attrs.remove(name);
        }
        // Make sure the user id is present
        if (!attrs.contains("Id")) {
            attrs.add("Id");
        }
        return attrs;
    }
	
	/**
	 * Sends the user array through the create endpoint helper under the Update Account name, with
	 * no header attributes. When IsFrozen added a UserLogin record, it goes in the same call.
	 */
	private void saveUser(SObject[] user, ProvisioningResult result) throws ConnectorException{

        EndpointConfig updateEndpoint = ForceConnectorUtil.getCreateEndpoint("Update Account", user,
        		serverUrl, null, timeout);

        List resources = getExecutionResult(updateEndpoint);
        SaveResult[] results = prepareSaveResult(resources);
        checkSaveResults("Modify", results, result);
	
	
	}
	
	/**
	 * Looks up the user by the schema identity attribute, selecting Id and UserRole.Id.
	 * checkApostrophe is applied to the identity before it is quoted. Whatever queryForObjects
	 * returns is passed back, and update treats null as not found.
	 */
	private SObject[] getExistingUser(String identity) throws ConnectorException {

        Schema schema = connector_2.getSchema("account");
        String identifier = schema.getIdentityAttribute();
        identity = ForceConnectorUtil.checkApostrophe(identity);
        String fields="Id ,UserRole.Id";
        String query = "select " + fields + " from User where " + identifier
                + "=\'" + identity + "\'";


        EndpointConfig queryEndpoint = ForceConnectorUtil.getQueryEndpoint("ExistingUser",
        		query, serverUrl, null, schema, rootPath, timeout);
        List result = getExecutionResult(queryEndpoint);
        SObject[] users = ForceConnectorUtil.queryForObjects(result);
        if (users != null) {
            _log.debug(() ->"Found user representing " + query);
        }
        return users;
    }
	
	/**
	 * Finds one UserLogin row whose UserId equals the native identity and sets its only element to
	 * IsFrozen with the request value. The row goes into a new last slot of the user array. No row
	 * throws the same not-found error that update uses.
	 */
	private SObject[] provisionIsFrozen(SObject[] users, AccountRequest acctreq, AttributeRequest attrRequest)
			throws ConnectorException {
		StringBuilder queryReq = new StringBuilder("SELECT Id, UserId");
		queryReq.append(" FROM UserLogin WHERE UserId = '")
				.append(ForceConnectorUtil.checkApostrophe(acctreq.getNativeIdentity())).append("'")
				.append(" LIMIT 1");

		EndpointConfig eConfig = ForceConnectorUtil.getQueryEndpoint("QueryResult", queryReq.toString(), serverUrl,
				null, null, rootPath, timeout);

		List<Resource> roList = getExecutionResult(eConfig);

		SObject[] userLogins = ForceConnectorUtil.queryForObjects(roList);

		if (userLogins != null) {
			users = extendArray(users);

			// Add the IsFrozen Attribute
			for (SObject userLogin : userLogins) {

				MessageElement[] isFrozenLst = new MessageElement[1];
				isFrozenLst[0] = new MessageElement("IsFrozen", attrRequest.getValue().toString());
				userLogin.set_any(isFrozenLst);
				// With LIMIT 1 the loop runs at most once, so only the appended slot is written.
				users[users.length - 1] = userLogin;

			}
			return users;
		} else {

			throw new ConnectorException("Unable to retrieve account [" + acctreq.getNativeIdentity() + "] for op [" +
					acctreq.getOperation() + "]");
		}
	}

	/**
	 * Copies the array and appends one empty SObject. Example: an array of length 1 becomes length
	 * 2, with the new slot at index 1.
	 */
	private SObject[] extendArray(final SObject[] sObjects) {
		ArrayList<SObject> listSObjects = new ArrayList<SObject>(Arrays.asList(sObjects));
		listSObjects.add(new SObject());
		SObject[] tempArray = new SObject[listSObjects.size()];
		return listSObjects.toArray(tempArray);
	}

	/**
	 * Applies PublicGroups or QueueNames during a modify. Current names are filtered against the
	 * request. Remove deletes the matching GroupMember rows. Add creates GroupMember records in
	 * batches of up to 10. A group name that cannot be found fails the request and stops further
	 * adds.
	 */
	private void provisionGroupAttributes(AttributeRequest attrReq, SObject user, String filter)
			throws ConnectorException {
		Object val = attrReq.getValue();
		Operation op = attrReq.getOperation();
		List<String> values = Util.asList(val);
		// This result is not preset to committed; checkSaveResults or checkDeleteResults sets the
		// status once a call is made.
		ProvisioningResult attributeReqResult = new ProvisioningResult();

		List<String> currentGroups = resolveCurrentGroupNames(user, filter);

		if (Util.size(currentGroups) == 0) {
			currentGroups = new ArrayList<String>();
		}

		List<String> toAddOrRemove = filter(currentGroups, values, attrReq.getOperation());

		if (op.equals(Operation.Remove)) {// delete
			// Determine the groupIds of the toAddOrRemove, then the user

			List<String> groupIds = resolveGroupIds(toAddOrRemove, filter);
			if (Util.size(groupIds) > 0) {
				// Now find the GroupMember
				String[] memberIds = resolveMemberIds(user, groupIds, filter);
				if (memberIds != null && memberIds.length > 0) {
					DeleteResult[] deleteResults = executeDelete(memberIds);
					checkDeleteResults("Delete group membership", deleteResults, attributeReqResult);
				}

			} else {
				// nothing to delete so dont delete.
				_log.debug(() -> " GroupIds not found ");
			}

		} else if (op.equals(Operation.Add) && Util.size(toAddOrRemove) > 0) {// Add
            List<SObject> sobjectLst = new ArrayList<SObject>();
            List<String> valuesInternal = new ArrayList<String>();
            
            // Names still to be processed, used to decide when to flush the last batch
            valuesInternal.addAll(toAddOrRemove);
			// valuesInternal tracks the names still pending. A batch is sent when it reaches 10 or
			// when the last name has been found. Example: 23 names give creates of 10, 10 and 3.
			for (String groupName : toAddOrRemove) {
			    // Determine the GroupId
			    String escapedName = ForceConnectorUtil.checkApostrophe(groupName);
			    String queryReq =
			        "select Id from Group where Name ='" + escapedName + "'" + filter;
			    EndpointConfig eConfig =
			        ForceConnectorUtil.getQueryEndpoint("QueryResult", queryReq, serverUrl, null, null,
			                                            rootPath, timeout);
			    List<Resource> roList = getExecutionResult(eConfig);
			    SObject result = ForceConnectorUtil.queryForObject(roList);

			    if (result == null) {
			        // failed
			        attributeReqResult.setStatus("failed");
			        attributeReqResult
			                .addError(new Message("error_message_salesforce_entitlement_not_present") + groupName);
			        attrReq.setResult(attributeReqResult);
			        final String grpName = groupName;
			        _log.debug(() -> new Message("error_message_salesforce_entitlement_not_present") + grpName);
			        break;
			    } else {

			        result.setType("GroupMember");
			        // Adding the UserId
			        MessageElement groupIdElement = new MessageElement("groupId", result.getId());
			        MessageElement userOrGroupId = new MessageElement("userOrGroupId", user.getId());
			        result.set_any(new MessageElement[ ] { groupIdElement, userOrGroupId });
			        // Nulling out the Id as it is not expected
			        result.setId(null);
			        sobjectLst.add(result);
			        // Create the items in batches of 10
			        
			        valuesInternal.remove(groupName);
                    if (sobjectLst.size() >= 10 || valuesInternal.size() == 0) {
                        if (!attributeReqResult.isFailed()) {
                            SObject[] sObj = sobjectLst.toArray(new SObject[sobjectLst.size()]);
                            SaveResult[] results = executeCreate(sObj, null);
                            checkSaveResults("Add of group membership", results,
                                             attributeReqResult);
                            // The batch is cleared only while names remain, so the final list is
                            // left as it was sent.
                            if (valuesInternal.size() != 0) {
                                sobjectLst.clear();
                            }
                        } else {
                            break;
                        }
                    }
			    }
			}
		}
		// register results at the attrRequest level
		attrReq.setResult(attributeReqResult);
	}

    /**
     * Reads GroupMember rows for the user under the given filter and takes the GroupId from each
     * row's second element. It then retrieves the Group names, taking each row's second element. A
     * user without an Id gives an empty list; no memberships or no names give null.
     */
    private List<String> resolveCurrentGroupNames(SObject user, String filter) throws ConnectorException {
        List<String> publicGroups = new ArrayList();
        if (user != null && user.getId() != null) {

            StringBuilder queryReq = new StringBuilder("select Id, GroupId ");
            queryReq.append("from GroupMember where UserOrGroupId='").append(user.getId()).append("'").append(filter);

            EndpointConfig eConfig =
                ForceConnectorUtil.getQueryEndpoint("QueryResult", queryReq.toString(), serverUrl, null, null,
                                                    rootPath, timeout);
            List<Resource> roList = getExecutionResult(eConfig);
            SObject[] queryResult = ForceConnectorUtil.queryForObjects(roList);

            if (queryResult != null) {
                List<String> groupIds = new ArrayList<String>();
                for (SObject obj : queryResult) {
                    String actualGroupId = obj.get_any()[1].getValue();
                    if (actualGroupId != null) {
                        groupIds.add(actualGroupId);
                    }
                }

                if (!groupIds.isEmpty()) {
                    // Get the group names using this groupId
                    EndpointConfig egroup =
                        ForceConnectorUtil.getRetriveEndpoint("Get Object".toString(), "Name", "Group",
                                                              groupIds.toArray(new String[groupIds.size()]), serverUrl,
                                                              null, timeout);
                    roList = getExecutionResult(egroup);

                    SObject[] grpObj = ForceConnectorUtil.queryForObjects(roList);

                    if (grpObj != null) {
                        for (SObject groupObj : grpObj) {
                            String groupName = groupObj.get_any()[1].getValue();
                            if (groupName != null)
                                publicGroups.add(groupName);
                        }
                    }
                }
            }

            return Util.size(publicGroups) > 0 ? publicGroups : null;
        }
        return publicGroups;
    }

	/**
	 * Returns the requested values that need action: on Add those not yet assigned, on Remove
	 * those that are. The comparison is exact. A null current list returns the request for Add and
	 * null for Remove. Null requested values return null for Add and the current list for Remove.
	 * Any other operation yields an empty list when both lists are present.
	 */
	private List<String> filter(final List<String> currentlyAssigned, final List<String> newValues,
			final Operation op) {

		if (currentlyAssigned == null) {
			if (op.equals(Operation.Add)) {
				return newValues;
			} else if (op.equals(Operation.Remove)) {
				return null;
			}
		}
		if (newValues == null) {
			if (op.equals(Operation.Add)) {
				return null;
			} else if (op.equals(Operation.Remove)) {
				return currentlyAssigned;
			}
		}

		List<String> adds = new ArrayList<String>();
		for (String newValue : newValues) {
			if ((op.equals(Operation.Remove) && currentlyAssigned.contains(newValue))
					|| (op.equals(Operation.Add) && !currentlyAssigned.contains(newValue))) {
				adds.add(newValue);
			}
		}
		return adds;
	}

	/**
	 * Runs one OR query over the names, with the filter after the closing parenthesis. Example:
	 * names [A, B] with the regular filter give select Id from Group where (Name = 'A' OR Name =
	 * 'B') AND Group.Type='Regular'.
	 */
	private List<String> resolveGroupIds(List<String> toAddOrRemove, String filter) throws ConnectorException {
		List<String> groupIds = new ArrayList<String>();
		if (Util.size(toAddOrRemove) > 0) {
			StringBuilder queryReq = new StringBuilder("select Id from Group where (");
			queryReq.append(buildOrWhere("Name", toAddOrRemove)).append(")").append(filter);
			EndpointConfig eConfig =
				ForceConnectorUtil.getQueryEndpoint("QueryResult", queryReq.toString(), serverUrl, null,
													null, rootPath, timeout);
			List<Resource> roList = getExecutionResult(eConfig);
			SObject[] sobs = ForceConnectorUtil.queryForObjects(roList);
			if (sobs != null) {
				for (SObject obj : sobs) {
					String s = obj.get_any()[0].getValue();
					groupIds.add(s);
				}
			}
		}
		return groupIds;
	}

	/**
	 * Finds this user's GroupMember ids for the given groups; the filter is appended after the
	 * group clause.
	 */
	private String[] resolveMemberIds(SObject user, List<String> groupIds, String filter) throws ConnectorException {
		List<String> memberIds = new ArrayList<String>();
		if (Util.size(groupIds) > 0) {
			StringBuilder queryReq = new StringBuilder("select Id from GroupMember where ");
			queryReq.append("UserOrGroupId = '").append(user.getId()).append("'")
					.append(" AND (").append(buildOrWhere("GroupId", groupIds)).append(")")
					.append(filter);
			EndpointConfig eConfig =
				ForceConnectorUtil.getQueryEndpoint("QueryResult", queryReq.toString(), serverUrl, null,
													null, rootPath, timeout);
			List<Resource> roList = getExecutionResult(eConfig);
			SObject[] sobs = ForceConnectorUtil.queryForObjects(roList);
			if (sobs != null) {
				for (SObject obj : sobs) {
					String s = obj.get_any()[0].getValue();
					memberIds.add(s);
				}
			}
		}
		return memberIds.toArray(new String[memberIds.size()]);
	}

	/**
	 * Joins attr = 'value' terms with OR, passing each value through checkApostrophe. An empty or
	 * null list gives an empty string.
	 */
	private String buildOrWhere(String attr, List<String> values) {
		int n = 0;
		StringBuilder sb = new StringBuilder();
		if (Util.size(values) > 0) {
			for (String val : values) {
				if (n++ > 0)
					sb.append(" OR ");
				val = ForceConnectorUtil.checkApostrophe(val);
				sb.append(attr).append(" = '").append(val).append("'");
			}
		}
		return sb.toString();
	}

	/**
	 * Works like prepareSaveResult, but the status code and message are read only as single
	 * strings.
	 */
	private DeleteResult[] prepareDeleteResult(List<Resource> roList) {

		DeleteResult[] deleteResult = new DeleteResult[roList.size()];
		int i = 0;

		if (roList != null) {
			for (Resource resourceObject : roList) {
				DeleteResult dr = new DeleteResult();
				// need to handle the Null Data
				String id = (String) resourceObject.get("Id");
				id = Util.isNullOrEmpty(id) ? null : id;
				boolean success = Util.isNullOrEmpty((String) resourceObject.get("success"))
										? false : Boolean.parseBoolean((String) resourceObject.get("success"));
				if (id == null) {
					// We need to construct the Error message
					StatusCode statusCode =
						Util.isNullOrEmpty((String) resourceObject.get("errors_statusCode"))
								? null
								: new StatusCode((String) resourceObject.get("errors_statusCode"));
					Object arrFlds = resourceObject.get("errors_fields");
					String[] fields = new String[1];
					if (arrFlds instanceof ArrayList) {
						fields = ((ArrayList<String>) arrFlds).toArray(new String[0]);
					}
					String message =
						Util.isNullOrEmpty((String) resourceObject.get("errorMessage"))
								? null : (String) resourceObject.get("errorMessage");

					if (statusCode != null && fields != null && message != null) {
						branobex.connector.salesforce.APIBeans.Error[] errors =
							new branobex.connector.salesforce.APIBeans.Error[1];
						branobex.connector.salesforce.APIBeans.Error error =
							new branobex.connector.salesforce.APIBeans.Error(fields, message, statusCode);
						errors[0] = error;
						dr.setErrors(errors);
					}
				}
				dr.setId(id);
				dr.setSuccess(success);
				deleteResult[i++] = dr;
			}
		}
		return deleteResult;
	}

   /**
    * Folds results the same way as checkSaveResults, with two differences: a null results array
    * leaves the status untouched, and nothing is returned. shouldRetry is called through
    * connector.
    */
   private void checkDeleteResults(String action, DeleteResult[] results, ProvisioningResult provsioningResult) throws ConnectorException {
      boolean failed = false;
      if (results != null) {
         StringBuilder sb = new StringBuilder();
         DeleteResult[] deleteResults = results;
         int length = results.length;

         for(int i = 0; i < length; ++i) {
            DeleteResult result = deleteResults[i];
            if (result.isSuccess()) {
               this._log.debug(() -> {
                  return action + " Success!!";
               });
            } else {
               branobex.connector.salesforce.APIBeans.Error[] errors = result.getErrors();
               if (errors != null && errors.length > 0) {
                  this._log.error(() -> {
                     return "ERRORs during " + action;
                  });
                  branobex.connector.salesforce.APIBeans.Error[] errorList = errors;
                  int errorCount = errors.length;

                  for(int j = 0; j < errorCount; ++j) {
                     branobex.connector.salesforce.APIBeans.Error error = errorList[j];
                     sb.append(error.getMessage());
                  }
               }
            }
         }

         if (sb.length() > 0) {
            provsioningResult.addError(sb.toString());
            this.connector.shouldRetry(null, sb.toString(), provsioningResult);
            failed = true;
         }

         if (!failed) {
            provsioningResult.setStatus("committed");
         }
      }

   }

   /**
    * Each call opens a new ExecutionMediator from the application attributes and closes it when
    * done. Development mode turns on troubleshooting. Any failure is logged together with the
    * exception and rethrown as a ConnectorException. Its text comes from the cause's message when
    * there is a cause, passed through extractErrorMessage, and the original exception is not
    * attached.
    */
   private List<Resource> getExecutionResult(EndpointConfig endpointConfig) throws ConnectorException {
      List resourceList = null;

      try (ExecutionMediator execMediator = new ExecutionMediator(this.connector.getApplication().getAttributes())) {
         if (this.connector.getBooleanAttribute("isDevelopmentMode")) {
            execMediator.enableTroubleshooting();
         }

         resourceList = execMediator.processEndpoint(endpointConfig, null, null);
      } catch (Exception e) {
         String errMessage = ForceConnectorUtil.extractErrorMessage(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
         this._log.error(() -> {
            return "Exception while Provisioning : ";
         }, e);
         throw new ConnectorException(errMessage);
      }

      return resourceList;
   }

   /**
    * Works on PermissionSetLicense ids. Remove runs when filter finds assigned ids, and deletes
    * the PermissionSetLicenseAssign rows for each requested id. Add splits the joined values back
    * into ids, queries them, and creates one PermissionSetLicenseAssign per license found.
    */
   private void assignPermissionSetLicenses(SObject user, boolean isFailed, ProvisioningPlan.AttributeRequest attrReq, ProvisioningResult attributeReqResult, List val, ProvisioningPlan.Operation op, SObject tempuser, SObject[] users) throws ConnectorException {
      List permissionSetLicenseResultList = null;
      List currentPermissionSetLicenses = this.resolveCurrentPermissionSetLicenses(user);
      if (Util.size(currentPermissionSetLicenses) == 0) {
         currentPermissionSetLicenses = new ArrayList();
      }

      List toAddOrRemove = this.filter(currentPermissionSetLicenses, val, attrReq.getOperation());
      if (op.equals(ProvisioningPlan.Operation.Remove) && val != null && Util.size(toAddOrRemove) > 0) {
         String[] memberIds = this.resolvePermissionSetLicenseIds(user, val);
         if (memberIds != null && memberIds.length > 0) {
            DeleteResult[] results = this.executeDelete(memberIds);
            this.checkDeleteResults("Delete PermissionSetLicense membership", results, attributeReqResult);
         }
      } else if (op.equals(ProvisioningPlan.Operation.Add) && val != null) {
         String permissionSetLicenseName = Util.listToCsv(val);
         SObject[] permissionSetLicenseId = null;
         if (Util.isNotNullOrEmpty(permissionSetLicenseName) && Util.size(toAddOrRemove) > 0) {
            // turn the comma separated ids into a quoted list for the IN clause
            StringBuilder inList = new StringBuilder();
            // Example: a joined value of "x, y" produces the IN list 'x','y'; blank parts are
            // dropped.
            for (String part : permissionSetLicenseName.split(",")) {
               String licenseId = part.trim();
               if (licenseId.isEmpty()) {
                  continue;
               }
               if (inList.length() > 0) {
                  inList.append(",");
               }
               inList.append("'").append(escapeSoqlLiteral(licenseId)).append("'");
            }
            String query = "select Id from PermissionSetLicense where id in(" + inList + ")";
            EndpointConfig endpointConfig = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, this.serverUrl, null, null, this.rootPath, this.timeout);
            permissionSetLicenseResultList = this.getExecutionResult(endpointConfig);
            permissionSetLicenseId = ForceConnectorUtil.queryForObjects(permissionSetLicenseResultList);
            if (permissionSetLicenseId == null) {
               this.errorEntitlementNotPresent(attrReq, attributeReqResult, attrReq.getDisplayValue());
            } else {
               SObject[] licenses = permissionSetLicenseId;
               int length = permissionSetLicenseId.length;

               for(int i = 0; i < length; ++i) {
                  SObject finalPermissionSetLicenseId = licenses[i];
                  MessageElement permissionSetLicenseIds = new MessageElement("PermissionSetLicenseId", finalPermissionSetLicenseId.get_any()[0].getValue());
                  MessageElement userOrPermissionSetLicenseId = new MessageElement("AssigneeId", user.getId());
                  users[0] = tempuser;
                  users[0].setType("PermissionSetLicenseAssign");
                  users[0].set_any(new MessageElement[]{permissionSetLicenseIds, userOrPermissionSetLicenseId});
                  SaveResult[] results = this.executeCreate(users, null);
                  isFailed = this.checkSaveResults("Add of PermissionSetLicense membership", results, attributeReqResult);
                  if (isFailed) {
                     this._log.error(() -> {
                        return "Failed to Add PermissionSetLicense " + attrReq.getDisplayValue() + " to user";
                     });
                  } else {
                     this._log.debug(() -> {
                        return "Added  PermissionSetLicense " + attrReq.getDisplayValue() + " to user";
                     });
                  }
               }
            }
         }
      }

      attrReq.setResult(attributeReqResult);
   }

   /**
    * Marks the attribute result failed with the missing-entitlement message followed by the name,
    * and attaches it to the request.
    */
   private void errorEntitlementNotPresent(ProvisioningPlan.AttributeRequest attrReq, ProvisioningResult attributeReqResult, String permissionName) {
      attributeReqResult.setStatus("failed");
      attributeReqResult.addError((new Message("error_message_salesforce_entitlement_not_present", new Object[0])) + permissionName);
      attrReq.setResult(attributeReqResult);
      this._log.debug(() -> {
         return (new Message("error_message_salesforce_entitlement_not_present", new Object[0])) + permissionName;
      });
   }

   /**
    * Creates the scratch SObject and the one-slot array that the chosen helper reuses for every
    * assignment create.
    */
   private void assignEntitlements(String attrName, SObject user, boolean isFailed, ProvisioningPlan.AttributeRequest attrReq, ProvisioningResult attributeReqResult) throws ConnectorException {
      SObject tempuser = new SObject();
      SObject[] users = new SObject[1];
      if (attrName.compareTo("PermissionSet") == 0) {
         this.assignPermissionSets(user, isFailed, attrReq.getValue(), attrReq, attributeReqResult, Util.asList(attrReq.getValue()), attrReq.getOperation(), tempuser, users);
      } else if (attrName.compareTo("PermissionSetGroup") == 0) {
         this.assignPermissionSetGroups(user, isFailed, attrReq, attributeReqResult, Util.asList(attrReq.getValue()), attrReq.getOperation(), tempuser, users);
      } else if (attrName.compareTo("PermissionSetLicense") == 0) {
         this.assignPermissionSetLicenses(user, isFailed, attrReq, attributeReqResult, Util.asList(attrReq.getValue()), attrReq.getOperation(), tempuser, users);
      }

   }

   /**
    * Returns the PermissionSetLicenseId values from this user's assignment rows whose first
    * element has that name. A user without an Id gives an empty list; no assignments give null.
    */
   private List<String> resolveCurrentPermissionSetLicenses(SObject user) throws ConnectorException {
      List empty = new ArrayList();
      List ids = new ArrayList();
      if (user == null || user.getId() == null) {
         return empty;
      }

      // escape the id before it goes into the SOQL literal
      String assigneeId = user.getId().replace("\\", "\\\\").replace("'", "\\'");
      String query = "select Id,PermissionSetLicenseId from PermissionSetLicenseAssign where AssigneeId='" + assigneeId + "'";
      EndpointConfig endpointConfig = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, this.serverUrl, null, null, this.rootPath, this.timeout);
      List permissionSetLicenseResourceList = this.getExecutionResult(endpointConfig);
      SObject[] permissionSetLicenses = ForceConnectorUtil.queryForObjects(permissionSetLicenseResourceList);
      if (permissionSetLicenses != null) {
         SObject[] licenses = permissionSetLicenses;
         int length = permissionSetLicenses.length;

         for(int i = 0; i < length; ++i) {
            SObject psl = licenses[i];
            String name = psl.get_any()[0].getName();
            if (!Util.isEmpty(name) && name.equalsIgnoreCase("PermissionSetLicenseId")) {
               String permissionSetGrouptId = psl.get_any()[0].getValue();
               if (permissionSetGrouptId != null) {
                  ids.add(permissionSetGrouptId);
               }
            }
         }
      }

      return Util.size(ids) > 0 ? ids : null;
   }

   /**
    * Runs one query per requested license id and collects this user's matching assignment ids.
    */
   private String[] resolvePermissionSetLicenseIds(SObject user, List ids) throws ConnectorException {
      List memberIds = new ArrayList();
      if (!Util.isEmpty(ids)) {
         Iterator idIterator = ids.iterator();

         while(idIterator.hasNext()) {
            Object id = idIterator.next();
            String pslId = (String)id;
            // escape the id before it goes into the SOQL literal
            String safePslId = pslId == null ? null : pslId.replace("\\", "\\\\").replace("'", "\\'");
            String assigneeId = user.getId() == null ? null : escapeSoqlLiteral(user.getId());
            String query = "select Id from PermissionSetLicenseAssign where AssigneeId = '" + assigneeId + "' AND " + "(" + "PermissionSetLicenseId" + "=" + "'" + safePslId + "'" + ")";
            EndpointConfig endpointConfig = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, this.serverUrl, null, null, this.rootPath, this.timeout);
            List permissionSetLicenseResourceList = this.getExecutionResult(endpointConfig);
            SObject[] members = ForceConnectorUtil.queryForObjects(permissionSetLicenseResourceList);
            if (members != null) {
               SObject[] memberList = members;
               int length = members.length;

               for(int i = 0; i < length; ++i) {
                  SObject member = memberList[i];
                  String memberId = member.get_any()[0].getValue();
                  memberIds.add(memberId);
               }
            }
         }
      }

      return (String[])memberIds.toArray(new String[memberIds.size()]);
   }

   /**
    * Same pattern as setPermissionSetToUser, for PermissionSetLicense requests; a second failure
    * propagates.
    */
   private void setPermissionSetLicenseToUser(List<ProvisioningPlan.AttributeRequest> permissionSetLicenseList, SObject user) throws ConnectorException {
      if (!permissionSetLicenseList.isEmpty()) {
         Iterator<ProvisioningPlan.AttributeRequest> requestIterator = permissionSetLicenseList.iterator();

         while(requestIterator.hasNext()) {
            ProvisioningPlan.AttributeRequest permSetGrpAttrRequest = requestIterator.next();

            try {
               this.getObjectAttributes(permSetGrpAttrRequest, user);
            } catch (Exception e) {
               // retry once after the session has been handled
               this.connector.handleInvalidSessionException(e, null, e.getMessage());
               this.getObjectAttributes(permSetGrpAttrRequest, user);
            }
         }
      }

   }
}
