package eldevan.connector.aws;

import connector.common.Util;
import connector.common.logging.Untraced;
import connector.services.aws.IAMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Result;
import org.apache.commons.logging.Log;

public class AWSConnectorSDK extends AbstractConnector {

    private AWSConnectorHelper _helper;
    private String _currentAWSAccountId;
    private List<String> _addOpEntitlemetsList;	
    private List <String> _removeOpEntitlemetsList;
    private boolean _isNativeIdentityARN;
    private static Log log;

    public List<String> getGroupEntilements(String nativeIdentifier, Map<String, Object> provAttributes) {
        Map<String, Object> groupDetailsMap = read(nativeIdentifier);
        List <String> grpAttachedPolicyList = new ArrayList<String>();
        List <String> awsManagedPolyList = Util.otol(groupDetailsMap.get("AWSManagedPolicies"));
        List <String> customerManagedPolyList = Util.otol(groupDetailsMap.get("CustomerManagedPolicies"));
        // A policy kind is reported only if the request also names that kind, so unrequested kinds
        // never enter the list even when the group has them.
        if(!Util.isEmpty(awsManagedPolyList)   && !Util.isEmpty(provAttributes) && provAttributes.get("AWSManagedPolicies")!=null) {
            grpAttachedPolicyList.addAll(awsManagedPolyList);
        }
        if(!Util.isEmpty(customerManagedPolyList)   && !Util.isEmpty(provAttributes) && provAttributes.get("CustomerManagedPolicies")!=null) {
            grpAttachedPolicyList.addAll(customerManagedPolyList);
        }
        return grpAttachedPolicyList;
    }


    /*
     * This method iterates on input item list. It extracts the policies from each item and adds it to the operation list (add or remove). 
     *
     * @param  map of items to their policies
     * @return  true if any item has the Set operation, false otherwise
     */
    public boolean segregatePoliciesAsPerOperation(Map<Item, List<String>> policiiesMap) {

        Set<Item> items =policiiesMap.keySet();
        Iterator<Item> itemsTobeIterate = items.iterator();
        List<String> policies = null;       
        boolean isSetOpAvailble = false;
        Item itemToBeProcess =null;
        while(itemsTobeIterate.hasNext()) {
            itemToBeProcess = (Item) itemsTobeIterate.next();      	    		
            policies = Util.otol(policiiesMap.get(itemToBeProcess)); // get the value (policies) against key(item) from map.
            Item.Operation op = itemToBeProcess.getOperation();		    		
            if(op==Item.Operation.Set) {
                isSetOpAvailble = true;
            }
            if(!Util.isEmpty(policies)) {
                addToTheOperatioList(op, policies);
            }
        }
        return isSetOpAvailble;
    }

    public void addToTheOperatioList(Item.Operation op, List<String> policies) {
        // Set is handled the same as Add here; callers learn of a Set only through the return
        // value of segregatePoliciesAsPerOperation.
        if(op==Item.Operation.Add || op==Item.Operation.Set) {
            // The lists are created lazily and never cleared in this class, so policies accumulate
            // across calls on the same instance.
            if(_addOpEntitlemetsList == null ) {
                _addOpEntitlemetsList = new ArrayList<String>();
            }
            _addOpEntitlemetsList.addAll(policies);
        }else if(op==Item.Operation.Remove) {
            if(_removeOpEntitlemetsList == null ) {
                _removeOpEntitlemetsList = new ArrayList<String>();
            }
            _removeOpEntitlemetsList.addAll(policies);

        }	    	
    }


	

	 
    /*
     * Function to update the IAM user: rejects UserName/Path changes, creates access keys and adds/removes entitlements
     * by calling respective functions, then reads the user object and returns it. 
     * 
     */
    private Map<String,Object> updateIAMUserAndAddRemoveEntitlements(String nativeIdentity, List<Item> items) throws ConnectorException,Exception {

        Map<String,Object> resourceObject = null;
        Map<String,Object> provAttributes = prepareAccProvAttrMap(items);
        // Rejecting UserName/Path changes comes first, so such a request makes no changes at all.
        // nativeIdentity is added only after this check, so it cannot trip it.
        failUpdateUserNameAndPathRequest(provAttributes);
        provAttributes.put("nativeIdentity", nativeIdentity);
        resourceObject = createAccessKeyAndAddRemoveEntitlements(provAttributes);
        return resourceObject;
    }

    private void failUpdateUserNameAndPathRequest(Map<String,Object> provAttributes) throws ConnectorException {
        String entitiesToFail = null;
        // Only the presence of the key matters; a null value still fails the request. With both
        // present the message names "UserName and Path".
        if(provAttributes.containsKey("UserName")) {
            entitiesToFail = "UserName";
        }
        if(provAttributes.containsKey("Path")) {
            if(!Util.isNothing(entitiesToFail)) {
                entitiesToFail = entitiesToFail+ " and " +"Path";
            }else {
                entitiesToFail = "Path";
            }
        }

        if(!Util.isNothing(entitiesToFail)) {
            throw new InvalidRequestException("Updating the "+entitiesToFail+ " of an IAM user is not supported.");
        }
    }

    /*
     * Function to create the access key and add/remove entitlements by 
     * calling respective functions and then reading the user object and returning it. 
     * 
     */
    @Untraced
    private Map<String,Object> createAccessKeyAndAddRemoveEntitlements(Map<String,Object> provAttributes) throws ConnectorException,Exception {

        Map<String, Object> resourceObject = null;
        String nativeIdentity = Util.otos(provAttributes.get("nativeIdentity"));
        
        // Access keys are created before entitlements change, and their map is merged into the
        // read result afterwards so the returned object carries them. putAll overwrites any read
        // attribute with the same key.
        Map<String, Object> accessKeyMap = createAccessKeysForIAMUser(provAttributes);


        addRemoveEntitlements(provAttributes);

        resourceObject = read(nativeIdentity);
        if(!Util.isEmpty(accessKeyMap)) {
            resourceObject.putAll(accessKeyMap);                        
        }
        return resourceObject;
    }

    /*
     * Function to initialize the account provisioning attributes map 
     * with corresponding value from items and return the initialized map.
     * 
     */	   	
    @Untraced
    private Map<String,Object> prepareAccProvAttrMap(List<Item> items) throws ConnectorException, InvalidRequestException {
        Map<String,Object> accProvAttrs = new HashMap<String,Object>();
        // Names are matched case-insensitively, and unrecognised names are ignored. For scalar
        // attributes a later item with the same name overwrites the earlier value.
        for(Item item: items) {        	
            if(item.getName().equalsIgnoreCase("UserName")) {
                accProvAttrs.put("UserName", Util.otos(item.getValue()));
            }else if(item.getName().equalsIgnoreCase("AccountId")) {
                accProvAttrs.put("AccountId", Util.otos(item.getValue()));
            }
            else if(item.getName().equalsIgnoreCase("Path")) {
                accProvAttrs.put("Path", Util.otos(item.getValue()));
            }
            else if(item.getName().equalsIgnoreCase("*password*") || item.getName().equalsIgnoreCase("password")) {
                String password = Util.otos(item.getValue());
                // An empty password is dropped, so no password is set for it.
                if(!Util.isNothing(password)) {
                    accProvAttrs.put("password", password);
                }
            }
            else if(item.getName().equalsIgnoreCase("AccessKey")) {
                accProvAttrs.put("AccessKey", Util.otob(item.getValue()));
            }
            else if(item.getName().equalsIgnoreCase("PasswordResetRequired")) {
                accProvAttrs.put("PasswordResetRequired", Util.otob(item.getValue()));
            }else if(item.getName().equalsIgnoreCase("Groups")){

                populateEntitlementReqInMap(accProvAttrs, item, "Groups");

            }else if(item.getName().equalsIgnoreCase("AWSManagedPolicies")) {
                populateEntitlementReqInMap(accProvAttrs, item, "AWSManagedPolicies");

            }else if(item.getName().equalsIgnoreCase("CustomerManagedPolicies")) {
                populateEntitlementReqInMap(accProvAttrs, item, "CustomerManagedPolicies");
            }
            else if(item.getName().equalsIgnoreCase("InlinePolicies")) {
                populateEntitlementReqInMap(accProvAttrs, item, "InlinePolicies");
            }
        }		    
        return accProvAttrs;
    }

    @Untraced
    private void populateEntitlementReqInMap(Map<String, Object> accProvAttrs, Item item, String entitlementName) throws InvalidRequestException {
        Map<Item,List<String>> itemMapForEntitlement = (Map<Item,List<String>>)accProvAttrs.get(entitlementName);
        if (itemMapForEntitlement == null ){
            itemMapForEntitlement = new HashMap<Item,List<String>>();
        }

        List<String> entitlementList = Util.otol(item.getValue());

        // Account validation runs only when a current account id is known and the item carries
        // values, so with no account id any entitlement is accepted.
        if(Util.isNotNullOrEmpty(_currentAWSAccountId) && !Util.isEmpty(entitlementList)){
            validateAccntIdAgainstARN(entitlementList);
        }

        // Each item keeps its own list under the entitlement name, so Add and Remove items for the
        // same attribute stay apart and keep their operation.
        itemMapForEntitlement.put(item, Util.otol(item.getValue()));
        accProvAttrs.put(entitlementName, itemMapForEntitlement);
    }

    private void validateAccntIdAgainstARN(List <String> entitlementList) throws InvalidRequestException {		
    	
        for(String entitlement:entitlementList){
            // An entitlement passes if it contains ":iam::aws:" (the form of an AWS-managed policy
            // ARN) or contains the current account id anywhere in the string. The first one that
            // matches neither rejects the whole request.
            if(entitlement.contains(":iam::aws:") || entitlement.contains(_currentAWSAccountId)){
                continue;
            }else{
                throw new InvalidRequestException("Invalid provisioning request. Attribute AWS Account does not match the entitlement requested : " +entitlement);
            }
        }
    }

    @Untraced
    private Map<String,Object> createAccessKeysForIAMUser(Map<String,Object> provAttributes) throws ConnectorException,Exception {
        if(provAttributes.containsKey("AccessKey")) {
            String userName  = IAMUtil.getNativeIdentity(Util.otos(provAttributes.get("nativeIdentity")),_isNativeIdentityARN);
            return _helper.createAccessKey(userName);			
        }
        return null;
    }

    @Untraced
    private void createPasswordForIAMUser(Map<String,Object> provAttributes) throws ConnectorException,Exception {

        if(provAttributes.containsKey("password")) {
            String userName  = IAMUtil.getNativeIdentity(Util.otos(provAttributes.get("nativeIdentity")),_isNativeIdentityARN);
            String password = Util.otos(provAttributes.get("password"));
            // If PasswordResetRequired is missing, no reset is required and no change-password
            // policy is attached.
            boolean passwordResetRequired = provAttributes.containsKey("PasswordResetRequired")? Util.otob(provAttributes.get("PasswordResetRequired")):false;
            _helper.createPasswordForIAMUser(userName, password, passwordResetRequired);
            if(passwordResetRequired) {
                assignChangePasswordPolicy(userName);
            }
        }
    }

    private void assignChangePasswordPolicy(String userName) throws ConnectorException,Exception {
        // With no helper the policy is silently not attached.
        if(_helper!=null) {
            String changePasswdPolicyARN = Util.otos(config.getAttribute("changePasswordPolicyARN"));
            // An empty configured value falls back to the AWS-managed IAMUserChangePassword policy
            // ARN.
            changePasswdPolicyARN = Util.isNothing(changePasswdPolicyARN)?"arn:aws:iam::aws:policy/IAMUserChangePassword":changePasswdPolicyARN;
            _helper.attachManagedPolicyToUser(changePasswdPolicyARN, userName);
        }
    }

    @Untraced
    private String createIAMUser(Map<String,Object> provAttributes) throws ConnectorException,Exception {

        String nativeIdentity = null;
        if(provAttributes.containsKey("UserName")) {
            String userName = Util.otos(provAttributes.get("UserName"));
            String path = provAttributes.containsKey("Path")?Util.otos(provAttributes.get("Path")):null;

            String arn = _helper.createUser(userName, path);
            // The stored identity is either the user name or the returned ARN depending on
            // _isNativeIdentityARN. Later steps read it from provAttributes, so it must be set
            // before entitlements are processed.
            nativeIdentity = !_isNativeIdentityARN ? userName:arn;
            provAttributes.put("nativeIdentity", nativeIdentity);
            return nativeIdentity;
        }else {
            // A create without UserName fails before any call to AWS is made.
            throw new ConnectorException("UserName is required for creating an IAM user.");
        }

    }

    @Untraced
    private void addRemoveEntitlements(Map<String,Object> provAttributes) throws ConnectorException,Exception {
        // Entitlements are applied in a fixed order: groups, AWS-managed policies,
        // customer-managed policies, then inline policies.
        if(provAttributes.containsKey("Groups")) {
            processEntitlementRequests(provAttributes, "Groups");
        }
        if(provAttributes.containsKey("AWSManagedPolicies")) {
            processEntitlementRequests(provAttributes, "AWSManagedPolicies");
        }

        if(provAttributes.containsKey("CustomerManagedPolicies")) {
            processEntitlementRequests(provAttributes, "CustomerManagedPolicies");
        }
        if(provAttributes.containsKey("InlinePolicies")) {
            processEntitlementRequests(provAttributes, "InlinePolicies");
        }

    }
    @Untraced
    private void processEntitlementRequests(Map<String, Object> accountProvAttrs, String entitlementAttrName) throws ConnectorException, Exception {
        String nativeIdentityForUser = Util.otos(accountProvAttrs.get("nativeIdentity"));
        if(log.isDebugEnabled()){
            log.debug("Provisioning " + entitlementAttrName + " for IAM user : " + nativeIdentityForUser);
        }
        // The user name for AWS calls is derived from the stored identity and the ARN flag, so it
        // works whichever form was stored.
        String userName = IAMUtil.getNativeIdentity(nativeIdentityForUser,_isNativeIdentityARN);

        Map <Item,List<String>> entitlementsToBeAdded = (Map<Item, List<String>>) accountProvAttrs.get(entitlementAttrName); 

        Iterator<Map.Entry<Item,List<String>>> iterateOverEntitlements = entitlementsToBeAdded.entrySet().iterator();
        Map.Entry<Item,List<String>> listOfEntitlements;
        Item itemToBeAdded = null;

        while (iterateOverEntitlements.hasNext()) {
            listOfEntitlements = iterateOverEntitlements.next();
            itemToBeAdded = listOfEntitlements.getKey();
            Item.Operation op = itemToBeAdded.getOperation();
            // A ConnectorException fails only this item's result and the loop moves on to the next
            // entitlement; any other exception aborts all remaining provisioning.
            for (String entitlementARN: Util.iterate(listOfEntitlements.getValue())) {
                try {
                    switchToIndividualAddRemoveMethods(entitlementARN, userName, entitlementAttrName,op);
                } catch (ConnectorException e) {
                    failItemResult(itemToBeAdded, e.getMessage());
                    if(log.isErrorEnabled()){
                        log.error("Exception while provisioning "+ entitlementAttrName +" : "+ entitlementARN+ " for IAM user: "+ nativeIdentityForUser , e);
                    }
                }
            }
        }

    }

    /**
     * An existing result is reused and only gets the message appended; only a newly created result
     * starts as Failed.
     */
    private void failItemResult(Item item, String exceptionMessage) {
        Result itemResult = item.getResult();
        if(itemResult==null) {
            itemResult = new Result(Result.Status.Failed);
        }
        itemResult.add(exceptionMessage);
        item.setResult(itemResult);
    }

    private void switchToIndividualAddRemoveMethods(String entitlementARN, String userName, String entitlementAttrName,Item.Operation op) throws ConnectorException, Exception {
        switch(entitlementAttrName) {
        case "Groups":
            addRemoveGroups(entitlementARN, userName,op);
            break;
        case "AWSManagedPolicies":
            addRemoveManagedPolicies(entitlementARN, userName, op);
            break;

        // Customer-managed policies use the same attach/detach path as AWS-managed ones; only the
        // ARN differs.
        case "CustomerManagedPolicies":
            addRemoveManagedPolicies(entitlementARN, userName, op);
            break;

        case "InlinePolicies":
            addRemoveInlinePolicyFromUser(entitlementARN, userName, op);
            break;
        // An unknown entitlement type throws ConnectorException, which processEntitlementRequests
        // records on the item instead of propagating.
        default:
            throw new ConnectorException("Provisioning not supported for entitlement type : "+ entitlementAttrName);
        }
    }

}
