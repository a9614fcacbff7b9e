package eldevan.connector.aws;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.DeleteGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.StatusType;
import com.amazonaws.services.identitymanagement.model.UpdateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.UpdateSSHPublicKeyRequest;
import com.amazonaws.services.identitymanagement.model.UpdateServiceSpecificCredentialRequest;
import com.amazonaws.services.identitymanagement.model.UpdateSigningCertificateRequest;
import connector.common.Util;
import connector.services.aws.IAMGroupService;
import connector.services.aws.IAMPolicyService;
import connector.services.aws.IAMRoleService;
import connector.services.aws.IAMUserService;
import connector.services.aws.IAMUtil;
import eldevan.ConnectorException;

/**
 *This class provides with the utility methods to perform oprations specific to the connector
 */
public class AWSConnectorHelper {
	AmazonIdentityManagement iamClient;
	/**
	 * Class names from which the initialize methods resolve each service on first use.
	 */
	String groupServiceClassName;
	String policyServiceClassName;
	String iamRoleServiceClassName;
	
	IAMGroupService _groupServ;
	IAMPolicyService policyServ;
	IAMUserService _iamUserServ;
	IAMRoleService iamRoleServ;

	/*************************************
	 ****** UPDATE and DELETE OPERATIONS **********
	 *************************************/
	
	//For Update Access Key
	void updateAccessKeyForIAMUser(final String userName, final String accessKeyId, final String status)throws Exception{
		// Only IAM service errors are wrapped in ConnectorException. Failures from service setup
		// or anything else propagate unchanged.
		try {
			initializeIAMUserService();
			_iamUserServ.updateAccessKey(iamClient, formUpdateAccessKeyReq(userName, accessKeyId, status));
		}catch(AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}
	void deleteInlinePolicyOfIAMGroup(final String groupName, final String policyName) throws ConnectorException,Exception{
		try {
			initializeIAMGroupService();
			_groupServ.deleteGroupInlinePolicy(iamClient, formDeleteGroupInlinePolicyReq(groupName,policyName));
		}catch(AmazonIdentityManagementException e){
			throw new ConnectorException(e);
		}
	}
	UpdateAccessKeyRequest formUpdateAccessKeyReq(final String userName, final String accessKeyId, final String status){
		UpdateAccessKeyRequest updateAccessKeyReq = new UpdateAccessKeyRequest();
		// A blank user name returns the request at once, so the key id and status arguments are
		// then ignored and left unset.
		if(!Util.isNothing(userName)){
			updateAccessKeyReq.setUserName(userName);
		}else return updateAccessKeyReq;
		if(!Util.isNothing(accessKeyId)){
			updateAccessKeyReq.setAccessKeyId(accessKeyId);
		}
		if(!Util.isNothing(status)){
			// Only the exact, case-sensitive values "Active" and "Inactive" set a status. Any
			// other text leaves the status unset on the request.
			if(status.equals("Active")){
				updateAccessKeyReq.setStatus(StatusType.Active);
			}else if(status.equals("Inactive")){
				updateAccessKeyReq.setStatus(StatusType.Inactive);
			}
		}
		return updateAccessKeyReq;
	}

	// For Update SSH Keys
	void updateSSHKeysForIAMUser(final String userName, final String sshKeyId, final String status)throws Exception{
		try {
			initializeIAMUserService();
			_iamUserServ.updateSSHPublicKey(iamClient, formUpdateSSHKeyReq(userName, sshKeyId, status));
		}catch(AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}
	UpdateSSHPublicKeyRequest formUpdateSSHKeyReq(final String userName, final String sshKeyId, final String status){
		UpdateSSHPublicKeyRequest updateSSHKeyReq = new UpdateSSHPublicKeyRequest();
		// Same early return as the access key request: a blank user name leaves the SSH key id and
		// status unset.
		if(!Util.isNothing(userName)){
			updateSSHKeyReq.setUserName(userName);
		}else return updateSSHKeyReq;
		if(!Util.isNothing(sshKeyId)){
			updateSSHKeyReq.setSSHPublicKeyId(sshKeyId);
		}
		if(!Util.isNothing(status)){
			if(status.equals("Active")){
				updateSSHKeyReq.setStatus(StatusType.Active);
			}else if(status.equals("Inactive")){
				updateSSHKeyReq.setStatus(StatusType.Inactive);
			}
		}
		return updateSSHKeyReq;
	}
	
	//For updating Credentials
	void updateServiceCredentialForIAMUser(final String userName, final String credentialId, final String status)throws Exception{
		try {
			initializeIAMUserService();
			_iamUserServ.updateServiceSpecificCredential(iamClient, formUpdateServiceCredentialReq(userName, credentialId, status));
		}catch(AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}
	
	//For updating Signing Certificate
	void updateSigningCertificateForIAMUser(final String userName, final String credentialId, final String status)throws Exception{
		try {
			initializeIAMUserService();
			_iamUserServ.updateSigningCertificate(iamClient, formReqForUpdateSigningCertificateReq(userName, credentialId, status));
		}catch(AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}
	
	//Delete Group inline policy
	DeleteGroupPolicyRequest formDeleteGroupInlinePolicyReq(final String groupName, final String policyName){
		DeleteGroupPolicyRequest deleteGroupPolicyReq = new DeleteGroupPolicyRequest();
		// Each field is set only when non-blank, so a blank group or policy name is left unset on
		// the request rather than rejected here.
		if(!Util.isNothing(groupName)){
			deleteGroupPolicyReq.setGroupName(groupName);
		}
		if(!Util.isNothing(policyName)){
			deleteGroupPolicyReq.setPolicyName(policyName);
		}
		return deleteGroupPolicyReq;
	}
	private void initializeIAMGroupService() throws Exception {
		// The service is resolved from its configured class name only on first use and reused
		// after that.
		if(_groupServ == null){
			_groupServ = (IAMGroupService) getServiceClass(groupServiceClassName);
		}
	}
	private void initializeIAMPolicyService() throws Exception {
		if(policyServ == null){
			policyServ = (IAMPolicyService) getServiceClass(policyServiceClassName);
		}
	}
	//For IAM Role deleteInlinePolicy
	void deleteInlinePolicyOfIAMRole(final String roleName, final String policyName) throws ConnectorException,Exception{
		try {
			initializeIAMRoleService();
			iamRoleServ.deleteRoleInlinePolicy(iamClient, formDeleteRoleInlinePolicyReq(roleName,policyName));
		}catch(AmazonIdentityManagementException e){
			throw new ConnectorException(e);
		}
	}
	
	UpdateServiceSpecificCredentialRequest formUpdateServiceCredentialReq(final String userName, final String userCredentialId, final String status){
		UpdateServiceSpecificCredentialRequest updateCredentialReq = new UpdateServiceSpecificCredentialRequest();
		// A blank user name returns the request bare, without a credential id or status.
		if(!Util.isNothing(userName)){
			updateCredentialReq.setUserName(userName);
		}else return updateCredentialReq;
		if(!Util.isNothing(userCredentialId)){
			updateCredentialReq.setServiceSpecificCredentialId(userCredentialId);
		}
		if(!Util.isNothing(status)){
			if(status.equals("Active")){
				updateCredentialReq.setStatus(StatusType.Active);
			}else if(status.equals("Inactive")){
				updateCredentialReq.setStatus(StatusType.Inactive);
			}
		}
		return updateCredentialReq;
	}
	UpdateSigningCertificateRequest formReqForUpdateSigningCertificateReq(final String userName, final String userCredentialId, final String status){
		UpdateSigningCertificateRequest updateSigningCertificateReq = new UpdateSigningCertificateRequest();
		// Unlike the other update builders, the user name is set even when blank, and the
		// certificate id and status are still filled in afterwards.
		updateSigningCertificateReq.setUserName(userName);
		if(!Util.isNothing(userCredentialId)){
			updateSigningCertificateReq.setCertificateId(userCredentialId);
		}
		if(!Util.isNothing(status)){
			if(status.equals("Active")){
				updateSigningCertificateReq.setStatus(StatusType.Active);
			}else if(status.equals("Inactive")){
				updateSigningCertificateReq.setStatus(StatusType.Inactive);
			}
		}
		return updateSigningCertificateReq;
	}
	DeleteRolePolicyRequest formDeleteRoleInlinePolicyReq(final String roleName, final String policyName){
		DeleteRolePolicyRequest deleteRolePolicyReq = new DeleteRolePolicyRequest();
		// Same rule as the group request: a blank role or policy name stays unset.
		if(!Util.isNothing(roleName)){
			deleteRolePolicyReq.setRoleName(roleName);
		}
		if(!Util.isNothing(policyName)){
			deleteRolePolicyReq.setPolicyName(policyName);
		}
		return deleteRolePolicyReq;
	}
	private void initializeIAMRoleService() throws Exception {
		if(iamRoleServ == null){
			iamRoleServ = (IAMRoleService) getServiceClass(iamRoleServiceClassName);
		}
	}
	
	/*
	 * To Get AWS Account Id from an ARN or just account Id
	 */
	
	public String getAWSAccountId(String awsAccount) throws Exception{
		String accountId = null;
		
		// Null or empty input yields null. A value without the "arn:" prefix is returned unchanged
		// as the account id.
		if(Util.isNotNullOrEmpty(awsAccount)){
			// The prefix is matched case-insensitively, so a value starting with "ARN:" is also
			// parsed as an ARN.
			if(awsAccount.toLowerCase().startsWith("arn:".toLowerCase())){
				accountId = IAMUtil.getAccountIdfromAccountARN(awsAccount); //Extract Account Id from arn
			}else{
				accountId = awsAccount;
			}
		}
		return accountId;
	}
}
