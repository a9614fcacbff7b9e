package eldevan.connector.aws;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AccessKey;
import com.amazonaws.services.identitymanagement.model.AddUserToGroupRequest;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.CreateLoginProfileRequest;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.DetachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.EntityTemporarilyUnmodifiableException;
import com.amazonaws.services.identitymanagement.model.RemoveUserFromGroupRequest;
import com.amazonaws.services.identitymanagement.model.UpdateLoginProfileRequest;
import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.InvalidInputException;
import com.amazonaws.services.organizations.model.OrganizationalUnit;
import com.amazonaws.services.organizations.model.PolicySummary;
import com.amazonaws.services.organizations.model.Root;
import connector.common.Util;
import connector.common.logging.Untraced;
import connector.services.aws.AWSOrganizationUnitService;
import connector.services.aws.IAMUserService;
import connector.services.aws.IAMUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;

import org.apache.commons.logging.Log;

public class AWSConnectorHelper {

	private static Log log;
		
	AmazonIdentityManagement iamClient;
	
	AWSOrganizations orgClient;
	
	String iamUserServiceClassName;
	
	IAMUserService  _iamUserServ;
	
	AWSOrganizationUnitService awsOrganizationUnitService;
		
	List<String> attr;
	
	String rootARN;
	
	Queue<String> orgARNsQueue;
	
	int entityTemporarilyUnmodifiableRetryCount;
	
	int entityTemporarilyUnmodifiableMaxRetry;
	
	int entityTemporarilyUnmodifiableSleepTime;
	
	/**
	 * Starts a fresh ARN queue and stores the root under its ARN. The root is given no parent.
	 */
	private void populateRootDetails(Map<String, Map<String,Object>> orgUnitsMap) throws Exception {
			
			Root root = awsOrganizationUnitService.getRoot(orgClient);
			rootARN = root.getArn();
			orgARNsQueue = new LinkedList<String>();
			//Root id is needed for fetching children under root
			OrganizationalUnit organizationalUnit = new OrganizationalUnit();
			organizationalUnit.setId(root.getId());
			organizationalUnit.setArn(rootARN);
			organizationalUnit.setName(root.getName());
			orgUnitsMap.put(root.getArn(), populateOUDetails(organizationalUnit, null));
	}
		
	/**
	 * Returns null for a null unit. The optional keys are added only when they are named in attr,
	 * and with a null attr only the four base keys are set.
	 */
	public Map<String, Object> populateOUDetails(OrganizationalUnit organizationalUnit, String parentARN) throws Exception {
		Map<String, Object> map  = null;
		if(organizationalUnit != null) {
			map = new HashMap<String, Object>();
			fillValuesInMap(map, "ARN", organizationalUnit.getArn());
			fillValuesInMap(map, "OUId", organizationalUnit.getId());
			fillValuesInMap(map, "OUName", organizationalUnit.getName());
			fillValuesInMap(map, "Parent", parentARN);
			initializeOrgUnitService();
			
			if(attr != null && attr.contains("AWSAccounts")) {
				List<String> awsAccountList = new ArrayList<String>();					
				List<Account> accountsList = awsOrganizationUnitService.getAWSAccountListForParent(orgClient, organizationalUnit.getId());
				for(Account awsAccount : accountsList) {				
					awsAccountList.add(awsAccount.getArn());
				}				
				// The accounts key is set whenever it is requested, even when the list is empty.
				fillValuesInMap(map, "AWSAccounts", awsAccountList);
			}			
			if(attr != null && attr.contains("ServiceControlPolicies")) {
				List<String> scpList = new ArrayList<String>();					
				List<PolicySummary> policyList = awsOrganizationUnitService.getSCPListForTarget(orgClient, organizationalUnit.getId()); //call to get ARN of policies attached to OU
				// An empty or missing policy list leaves the ServiceControlPolicies key out of the
				// map.
				if(!Util.isEmpty(policyList)) {
					for(PolicySummary policySummary : policyList) {	//get list of attached policies ARN
						scpList.add(policySummary.getArn());
					}				
					fillValuesInMap(map, "ServiceControlPolicies", scpList);
				}
			}
		}
		return map;				
	}
	
	public Map<String, Object> getOrganizationalUnit(String organizationalUnitARN) throws Exception{	
		Map<String, Object> map = null;
		String parentARN = null;
		String parentId = null;
		OrganizationalUnit organizationalUnit = null;
		Root root = null;
		
		String organizationalUnitId = IAMUtil.getNativeIdentity(organizationalUnitARN);
		initializeOrgUnitService();
		try {
			organizationalUnit = awsOrganizationUnitService.getOrganizationalUnit(orgClient, organizationalUnitId);
			if(attr != null && attr.contains("Parent")) {
				//Get Parent ARN
				parentId = getParent(organizationalUnitId).getId();
				parentARN = awsOrganizationUnitService.getOrganizationalUnit(orgClient, parentId).getArn();
			}
		}
		catch(InvalidInputException e){
			log.error("Failed to get Organization id -->" + organizationalUnitId, e);
			root = awsOrganizationUnitService.getRoot(orgClient);
			//If the OU id matches with Root id then get the root details
			//OR if root is parent for OU then get Parent ARN as root ARN
			if(root.getId().equals(organizationalUnitId)) {
				organizationalUnit = new OrganizationalUnit();
				organizationalUnit.setArn(root.getArn());
				organizationalUnit.setId(root.getId());
				organizationalUnit.setName(root.getName());
			}
			else if(root.getId().equals(parentId)) {
				parentARN = root.getArn();
			}
		}
		
		// A null unit here means the id was neither a known unit nor the root.
		if(organizationalUnit != null) {			
			map = populateOUDetails(organizationalUnit, parentARN);
			return map;
		}				
		else {
			throw new ObjectNotFoundException("Organization Unit not found." + organizationalUnitARN);
		}							
	}
	
	/**
	 * The named class must have an accessible no-argument constructor. A fresh instance is created
	 * on every call.
	 */
	public Object getServiceClass(String serviceClassName) throws Exception {				
			Class<?> cls = Class.forName(serviceClassName);
			Object clsInstance = cls.newInstance();
		    return clsInstance;	      
	}
		
	/**
	 * Only IAM service errors are wrapped as ConnectorException. Any other exception, including
	 * failure to load the service class, propagates unchanged.
	 */
	String createUser(String userName, String path)  throws ConnectorException,	Exception {
		String userARN = null;		
		try {			
			initializeIAMUserService();
			userARN = _iamUserServ.createUser(iamClient, formCreateUserReq(userName, path)).getUser().getArn();
		} catch (com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException e) {
			log.error("Create user operation failed: ", e);
			throw new ConnectorException(e);
		}
		
		return userARN;	
	}
	

	/**
	 * A blank user name or path is left unset on the request rather than sent as an empty value.
	 */
	CreateUserRequest formCreateUserReq(String userName, String path) {
		CreateUserRequest  createUserReq =  new CreateUserRequest();
		if(!Util.isNothing(userName))
			createUserReq.setUserName(userName);
		if(!Util.isNothing(path))
			createUserReq.setPath(path);
		return createUserReq;
		
	}
	
	@Untraced
	void createPasswordForIAMUser(String userName, String password, boolean passwordResetRequired) throws ConnectorException,	Exception {
		
		try {
			initializeIAMUserService();
			_iamUserServ.createPasswordForIAMUser(iamClient, formCreatePasswdReq(userName, password, passwordResetRequired));
		} catch (com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException e) {			
			throw new ConnectorException(e);
		}

	}

	@Untraced
	CreateLoginProfileRequest formCreatePasswdReq(String userName, String password, boolean passwordResetRequired) {
		CreateLoginProfileRequest  createPasswdReq =  new CreateLoginProfileRequest();
		if(!Util.isNothing(userName))
			createPasswdReq.setUserName(userName);
		if(!Util.isNothing(password))
			createPasswdReq.setPassword(password);
		createPasswdReq.setPasswordResetRequired(passwordResetRequired);
		return createPasswdReq;		
	}
	

	@Untraced
	void updatePasswordForIAMUser(String userName, String password, boolean passwordResetRequired) throws ConnectorException,	Exception {
		
		try {
			initializeIAMUserService();
			_iamUserServ.updatePasswordForIAMUser(iamClient, formUpdatePasswdReq(userName, password, passwordResetRequired));
		}
		catch(EntityTemporarilyUnmodifiableException e){				
			// The retry count is an instance field, so every call on this helper shares it. A
			// retry happens while the count is at most the maximum. With a maximum of 3 and a
			// count starting at 0, the request is retried at counts 0, 1, 2 and 3, and the fifth
			// failure throws.
			log.warn("Encountered EntityTemporarilyUnmodifiableException error, retrying update password request for user: " + userName +" Retry count: "+ entityTemporarilyUnmodifiableRetryCount);
			if(entityTemporarilyUnmodifiableRetryCount > entityTemporarilyUnmodifiableMaxRetry)
				throw new ConnectorException(e);
			entityTemporarilyUnmodifiableRetryCount = entityTemporarilyUnmodifiableRetryCount + 1;
			// The sleep time is in seconds.
			TimeUnit.SECONDS.sleep(entityTemporarilyUnmodifiableSleepTime);
			// Retries recursively, so each retry adds a stack frame. If a later attempt fails with
			// any other IAM error, that error is still wrapped as a ConnectorException.
			updatePasswordForIAMUser(userName, password, passwordResetRequired);			
		}
		catch (com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException e) {			
			throw new ConnectorException(e);
		}
	}
	
	@Untraced
	UpdateLoginProfileRequest formUpdatePasswdReq(String userName, String password, boolean passwordResetRequired) {
		UpdateLoginProfileRequest  updatePasswdReq =  new UpdateLoginProfileRequest();
		if(!Util.isNothing(userName))
			updatePasswdReq.setUserName(userName);
		if(!Util.isNothing(password))
			updatePasswdReq.setPassword(password);
		updatePasswdReq.setPasswordResetRequired(passwordResetRequired);
		return updatePasswdReq;		
	}
	
	
	void addUserToGroup(String groupName, String userName) throws ConnectorException, Exception {
		
		try{
			initializeIAMUserService();
			_iamUserServ.addUserToGroup(iamClient, formAddUserToGroupReq(groupName, userName));
		}
		catch (com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException e) {			
			throw new ConnectorException(e);
		}

	}
	
	/**
	 * The service is created on first use and then reused, so iamUserServiceClassName must be set
	 * before any IAM call.
	 */
	private void initializeIAMUserService() throws Exception {
		if(_iamUserServ == null)
		_iamUserServ = (IAMUserService) getServiceClass(iamUserServiceClassName);		 
	}
	
	AddUserToGroupRequest formAddUserToGroupReq(String groupName, String userName) {
		AddUserToGroupRequest  addUserToGroupRequest =  new AddUserToGroupRequest();
		if(!Util.isNothing(groupName))
			addUserToGroupRequest.setGroupName(groupName);
		if(!Util.isNothing(userName))
			addUserToGroupRequest.setUserName(userName);
		return addUserToGroupRequest;
		
	}
	
	@Untraced
	Map<String, Object> createAccessKey(String userName) throws ConnectorException, Exception {		
		try{
		initializeIAMUserService();
		CreateAccessKeyRequest createAccessKeyRequest = new CreateAccessKeyRequest(userName);
		CreateAccessKeyResult createAccessKeyResult = _iamUserServ.createAccessKey(iamClient, createAccessKeyRequest);
		Map<String, Object> accessKeyMap = getAccessKeyMap(createAccessKeyResult);
		return accessKeyMap;
		}
		catch (com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException e) {			
			throw new ConnectorException(e);
		}
		
	}
	
	@Untraced
	private Map<String, Object> getAccessKeyMap(CreateAccessKeyResult createAccessKeyResult) {
		Map<String, Object> accessKeyMap = new HashMap<String, Object>();
		AccessKey accessKey = createAccessKeyResult.getAccessKey();
		accessKeyMap.put("accessKey", accessKey.getAccessKeyId());
		accessKeyMap.put("secretKey", accessKey.getSecretAccessKey());		
		return accessKeyMap;		
	}

	void attachManagedPolicyToUser(String policyARN, String userName) throws ConnectorException, Exception {
		
		try{
			initializeIAMUserService();
			// The arguments are passed in the reverse of this method's own order, because the
			// request builder takes the user name first.
			_iamUserServ.attachUserPolicy(iamClient, formAttachUserPolicyReq(userName, policyARN));
		}
		catch (com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException e) {			
			throw new ConnectorException(e);
		}

	}
	
	AttachUserPolicyRequest formAttachUserPolicyReq(String userName, String policyARN) {
		AttachUserPolicyRequest attachUserPolicyRequest = new AttachUserPolicyRequest();
		if(!Util.isNothing(policyARN))
			attachUserPolicyRequest.setPolicyArn(policyARN);
		if(!Util.isNothing(userName))
			attachUserPolicyRequest.setUserName(userName);
		return attachUserPolicyRequest;
		
	}
	
	void detachManagedPolicyFromUser(String policyARN, String userName) throws ConnectorException, Exception {
		
		try{
			initializeIAMUserService();
			// The arguments are passed in the reverse of this method's own order, because the
			// request builder takes the user name first.
			_iamUserServ.detachUserPolicy(iamClient, formDetachUserPolicyReq(userName, policyARN));
		}
		catch (com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException e) {			
			throw new ConnectorException(e);
		}

	}
	
	DetachUserPolicyRequest formDetachUserPolicyReq(String userName, String policyARN) {
		DetachUserPolicyRequest detachUserPolicyRequest = new DetachUserPolicyRequest();
		if(!Util.isNothing(policyARN))
			detachUserPolicyRequest.setPolicyArn(policyARN);
		if(!Util.isNothing(userName))
			detachUserPolicyRequest.setUserName(userName);
		return detachUserPolicyRequest;
		
	}
	
	/**
	 * Blank names are left unset on the request.
	 */
	RemoveUserFromGroupRequest formRemoveUserFromGroupReq(String groupName, String userName) {
		RemoveUserFromGroupRequest removeUserFromGroupRequest = new RemoveUserFromGroupRequest();
		if(!Util.isNothing(groupName))
			removeUserFromGroupRequest.setGroupName(groupName);
		if(!Util.isNothing(userName))
			removeUserFromGroupRequest.setUserName(userName);
		return removeUserFromGroupRequest;
		
	}
	
}
