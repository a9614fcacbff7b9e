package eldevan.connector.aws;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.DeactivateMFADeviceRequest;
import com.amazonaws.services.identitymanagement.model.DeleteAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteLoginProfileRequest;
import com.amazonaws.services.identitymanagement.model.DeleteSSHPublicKeyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteServiceSpecificCredentialRequest;
import com.amazonaws.services.identitymanagement.model.DeleteSigningCertificateRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.EntityTemporarilyUnmodifiableException;
import com.amazonaws.services.identitymanagement.model.ListMFADevicesResult;
import com.amazonaws.services.identitymanagement.model.MFADevice;
import connector.common.Util;
import connector.services.aws.IAMUserService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import eldevan.ConnectorException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * These helper methods wrap IAMUserService calls for IAM user cleanup. The client, the service and
 * the retry settings are package-visible fields that this class never assigns, except where
 * initializeIAMUserService may set up the service.
 */
public class AWSConnectorHelper
{
	private static Log log = LogFactory.getLog(AWSConnectorHelper.class);
	AmazonIdentityManagement iamClient ;
	IAMUserService _iamUserServ;
	/**
	 * Errors recorded here make logAggregationSummary throw, but only after any failed-account
	 * check.
	 */
	Map<String, Exception> exceptionMap;
	/**
	 * This field counts EntityTemporarilyUnmodifiableException retries across calls on this
	 * instance.
	 */
	int entityTemporarilyUnmodifiableRetryCount;
	int entityTemporarilyUnmodifiableMaxRetry;
	int entityTemporarilyUnmodifiableSleepTime;
	
	/**
	 * Helper method to transform ListMFADevicesResult object from AWS API to a list 
	 * of MFA device details (serial number and enable date).
	 * 
	 * @param res - ListMFADevicesResult object
	 * @return List<Map<String,Object>> list of MFA devices
	 */
	private List<Map<String, Object>> getMFAList(ListMFADevicesResult res){
		// When there are no devices, the caller gets an empty list, never null.
		List<Map<String, Object>> mfaList = new ArrayList<Map<String, Object>>();
		if (!Util.isEmpty(res.getMFADevices())){
			Iterator iterator = Util.iterate(res.getMFADevices()).iterator();
			while (iterator.hasNext()){
				Map<String, Object> mfaMap = new HashMap<String, Object>();
				MFADevice mfaDevice = (MFADevice)iterator.next();
				mfaMap.put ("SerialNumber", mfaDevice.getSerialNumber());
				// The formatter is created per device with the JVM default locale and time zone.
				// The text therefore depends on where the connector runs.
				mfaMap.put ("EnableDate", SimpleDateFormat.getDateTimeInstance().format(mfaDevice.getEnableDate()));
				mfaList.add(mfaMap);
			}
		}
		
		return mfaList;
	}
	
	/**
	 * This method will call deleteSigningCertificate api of AWS to delete the signing 
	 * certificate associated with IAM User.
	 * 
	 * @param userName - Name of the user
	 * @param certificateId - the ID for the signing certificate.
	 */
	void deleteSigningCertificateForIAMUser(String userName, String certificateId) throws Exception{
		try{
			// The service is initialized before every call, so each public entry point can run on
			// its own.
			initializeIAMUserService();
			_iamUserServ.deleteSigningCertificate(iamClient, 
					formDeleteSigningCertificateReq(userName, certificateId));
		}
		catch(AmazonIdentityManagementException ex){
			// Only IAM service errors are wrapped. Any other exception passes up unchanged.
			throw new ConnectorException(ex);
		}
	}
	
	/**
	 * Helper method to form request object for IAMUserService to delete signing 
	 * certificate.
	 * 
	 * @param userName - Name of the user.
	 * @param certificateId - the ID for the signing certificate.
	 */
	DeleteSigningCertificateRequest formDeleteSigningCertificateReq(String userName, String certificateId){
		DeleteSigningCertificateRequest deleteSigningCertReq = new DeleteSigningCertificateRequest();
		// The certificate id is set only when a user name is present. A blank user name leaves
		// both fields unset.
		if (!Util.isNothing(userName)){
			deleteSigningCertReq.setUserName(userName);
			
			if (!Util.isNothing(certificateId)){
				deleteSigningCertReq.setCertificateId(certificateId);
			}
		}
		
		return deleteSigningCertReq;
	}
	
	/**
	 * This method will call deleteAccessKey api of AWS to delete the access key 
	 * associated with IAM User.
	 * 
	 * @param userName - Name of the user
	 * @param accessKeyId - the ID of the access key.
	 */
	void deleteAccessKeyForIAMUser(String userName, String accessKeyId) throws Exception{
		try{
			initializeIAMUserService();
			_iamUserServ.deleteAccessKey(iamClient,
					formDeleteAccessKeyReq(userName, accessKeyId));
		}
		catch(AmazonIdentityManagementException ex){
			throw new ConnectorException(ex);
		}
	}
	
	/**
	 * Helper method to form request object for IAMUserService to delete access key.
	 * 
	 * @param userName - Name of the user.
	 * @param accessKeyId - the ID for the access key.
	 */
	DeleteAccessKeyRequest formDeleteAccessKeyReq(String userName, String accessKeyId){
		DeleteAccessKeyRequest deleteAccessKeyRequest = new DeleteAccessKeyRequest();
		// As with the signing certificate, the key id depends on the user name being present.
		if (!Util.isNothing(userName)){
			deleteAccessKeyRequest.setUserName(userName);
			
			if (!Util.isNothing(accessKeyId)){
				deleteAccessKeyRequest.setAccessKeyId(accessKeyId);
			}
		}
		
		return deleteAccessKeyRequest;
	}
	
	/**
	 * This method will call deleteLoginProfile api of AWS to delete passwords for the 
	 * specified IAM user.
	 * 
	 * @param userName - Name of the user
	 */
	void deletePasswordForIAMUser(String userName) throws Exception{
		try{
			initializeIAMUserService();
			_iamUserServ.deleteLoginProfile(iamClient, formDeleteLoginProfileReq(userName));
		}
		catch(EntityTemporarilyUnmodifiableException e){
			log.warn("Encountered EntityTemporarilyUnmodifiableException error, retrying " + 
						"delete password request for user: " + userName + " Retry count: " +
						entityTemporarilyUnmodifiableRetryCount);
			// The check uses <=, so with a maximum of 3 and a count starting at 0, the retries run
			// at counts 0, 1, 2 and 3. That makes four retries before the exception is wrapped.
			// The count is a field shared with detachMFADeviceForIAMUser, and neither method
			// resets it, so retries used here leave fewer for the other.
			if (entityTemporarilyUnmodifiableRetryCount <= entityTemporarilyUnmodifiableMaxRetry){
				entityTemporarilyUnmodifiableRetryCount++;
				// The sleep time is read as seconds. An interrupt during the wait leaves through
				// the throws Exception clause and is not wrapped.
				TimeUnit.SECONDS.sleep(entityTemporarilyUnmodifiableSleepTime); 
				// The retry is recursive, so each attempt adds a stack frame. The first attempt to
				// succeed ends the whole chain normally.
				deletePasswordForIAMUser(userName);
			} 
			else
				throw new ConnectorException(e);
		}
		catch(AmazonIdentityManagementException ex){
			throw new ConnectorException(ex);
		}
	}
	
	/**
	 * Helper method to form request object for IAMUserService to delete login profile.
	 * 
	 * @param userName - Name of the user.
	 */
	DeleteLoginProfileRequest formDeleteLoginProfileReq(String userName){
		DeleteLoginProfileRequest deleteLoginProfileRequest = new DeleteLoginProfileRequest();
		if (!Util.isNothing(userName)){
			deleteLoginProfileRequest.setUserName(userName);
		}
		
		return deleteLoginProfileRequest;
	}
	
	/**
	 * This method will call deleteSSHPublicKey api of AWS to delete the SSH public key 
	 * associated with IAM User.
	 * 
	 * @param userName - Name of the user
	 * @param sshKeyId - The unique identifier for the SSH public key
	 */
	void deleteSSHPublicKeyForIAMUser(String userName, String sshKeyId) throws Exception{
		try{
			initializeIAMUserService();
			_iamUserServ.deleteSSHPublicKey(iamClient, formDeleteSSHKeyReq(userName, sshKeyId));
		}
		catch(AmazonIdentityManagementException ex){
			throw new ConnectorException(ex);
		}
	}
	
	/**
	 * Helper method to form request object for IAMUserService to delete SSH Public Key.
	 * 
	 * @param userName - Name of the user.
	 * @param sshKeyId - The unique identifier for the SSH public key.
	 */
	DeleteSSHPublicKeyRequest formDeleteSSHKeyReq(String userName, String sshKeyId){
		DeleteSSHPublicKeyRequest deleteSSHKeyRequest = new DeleteSSHPublicKeyRequest();
		// Unlike the access key and certificate requests, the user name and the key id are set
		// independently here.
		if (!Util.isNothing(userName)){
			deleteSSHKeyRequest.setUserName(userName);
		}
		
		if (!Util.isNothing(sshKeyId)){
			deleteSSHKeyRequest.setSSHPublicKeyId(sshKeyId);
		}
		
		return deleteSSHKeyRequest;
	}
	
	/**
	 * This method will call deleteServiceSpecificCredential api of AWS to delete the 
	 * service specific credentials associated with IAM User.
	 * 
	 * @param userName - Name of the user
	 * @param credentialId - The unique identifier of the service specific credential
	 */
	void deleteServiceSpecificCredsForIAMUser(String userName, String credentialId) throws Exception{
		try{
			initializeIAMUserService();
			_iamUserServ.deleteServiceSpecificCredential(iamClient,
					formDeleteServiceCredentialsReq(userName, credentialId));
		}
		catch(AmazonIdentityManagementException ex){
			throw new ConnectorException(ex);
		}
	}
	
	/**
	 * Helper method to form request object for IAMUserService to delete service 
	 * specific credentials.
	 * 
	 * @param userName - Name of the user.
	 * @param credentialId - The unique identifier of the service specific credential.
	 */
	DeleteServiceSpecificCredentialRequest formDeleteServiceCredentialsReq(String userName, 
			String credentialId){
		DeleteServiceSpecificCredentialRequest deleteServiceSpecCredentialRequest = 
				new DeleteServiceSpecificCredentialRequest();
		// The credential id is set only when a user name is present.
		if (!Util.isNothing(userName)){
			deleteServiceSpecCredentialRequest.setUserName(userName);
			
			if (!Util.isNothing(credentialId)){
				deleteServiceSpecCredentialRequest.setServiceSpecificCredentialId(credentialId);
			}
		}
		
		return deleteServiceSpecCredentialRequest;
	}
	
	/**
	 * This method will call deactivateMFADevice api of AWS to remove the specified MFA 
	 * device from the specified IAM user.
	 * 
	 * @param userName - Name of the user
	 * @param serialNumber - The serial number that uniquely identifies the MFA device.
	 */
	void detachMFADeviceForIAMUser(String userName, String serialNumber) throws Exception{
		try{
			initializeIAMUserService();
			_iamUserServ.deactivateMFADevice(iamClient, formDetachMFADeviceReq(userName, serialNumber));
		}
		catch(EntityTemporarilyUnmodifiableException e){
			log.warn("Encountered EntityTemporarilyUnmodifiableException error, retrying " + 
						"detach MFA Device request for user: " + userName + " Retry count: " +
						entityTemporarilyUnmodifiableRetryCount);
			if (entityTemporarilyUnmodifiableRetryCount <= entityTemporarilyUnmodifiableMaxRetry){
				entityTemporarilyUnmodifiableRetryCount++;
				TimeUnit.SECONDS.sleep(entityTemporarilyUnmodifiableSleepTime); 
				detachMFADeviceForIAMUser(userName, serialNumber);
			} 
			else
				throw new ConnectorException(e);
		}
		catch(AmazonIdentityManagementException ex){
			throw new ConnectorException(ex);
		}
	}
	
	
	/**
	 * Helper method to form request object for IAMUserService to detach MFA device 
	 * from IAM user.
	 * 
	 * @param userName - Name of the user.
	 * @param serialNumber - The serial number that uniquely identifies the MFA device.
	 */
	DeactivateMFADeviceRequest formDetachMFADeviceReq(String userName, String serialNumber){
		DeactivateMFADeviceRequest deactivateMFADeviceRequest = new DeactivateMFADeviceRequest();
		// The user name and the serial number are set independently, so a serial number alone
		// still reaches the request.
		if (!Util.isNothing(userName)){
			deactivateMFADeviceRequest.setUserName(userName);
		}
		
		if (!Util.isNothing(serialNumber)){
			deactivateMFADeviceRequest.setSerialNumber(serialNumber);
		}
		
		return deactivateMFADeviceRequest;
	}
	
	/**
	 * Logs the aggregation summary of the successfully aggregated accounts. In case of 
	 * failed accounts or recorded exceptions it throws a ConnectorException with an 
	 * abstracted error message.
	 * 
	 * @param aggregationStatistics - Map containing successful aggregation summary
	 * @param failedAWSAccountsSummary - Map containing failed account details
	 * @param objectType - The IAM entity type being aggregated
	 */
	public void logAggregationSummary(Map<String, List<String>> aggregationStatistics, 
			Map<String, String> failedAWSAccountsSummary, String objectType){
		// Successful accounts are logged before any failure throws, so their summary appears even
		// when aggregation fails overall.
		if (!Util.isEmpty(aggregationStatistics)){
			Iterator iterator = Util.iterate(aggregationStatistics.keySet()).iterator();
			while (iterator.hasNext()){
				String AWSAccountId = (String)iterator.next();
				log.info("AWS Account Id: " + AWSAccountId + " aggregated " + 
						aggregationStatistics.get(AWSAccountId).size() + " IAM entities of type " +
						objectType);
				log.debug("List of IAM entity of type " + objectType + ": " +
						aggregationStatistics.get(AWSAccountId));
			}
			
			log.info("Successfully aggregated data from following AWS account Ids " +
					aggregationStatistics.keySet());
		}
		
		if (!Util.isEmpty(failedAWSAccountsSummary)){
			Iterator iterator = Util.iterate(failedAWSAccountsSummary.keySet()).iterator();
			while (iterator.hasNext()){
				String AWSAccountId = (String)iterator.next();
				log.error ("Failed to aggregate data from AWS Account Id: " + AWSAccountId +
						". " + failedAWSAccountsSummary.get(AWSAccountId));
			}
			// With count starting at 1 and the loop bound at 3, at most two accounts get details.
			// For five failed accounts, all five ids appear in the message but only two carry
			// their error text. The "..." suffix is added even when there are only one or two
			// failures.
			int count = 1;
			StringBuilder errMsgList = new StringBuilder();
			iterator = Util.iterate(failedAWSAccountsSummary.keySet()).iterator();
			// Only the first two failed accounts are detailed in the message
			while (iterator.hasNext() && count < 3){
				String AWSAccountId = (String)iterator.next();
				errMsgList.append("[").append(AWSAccountId).append(":").append(failedAWSAccountsSummary.get(AWSAccountId)).append("] ");
				count++;
			}
			
			// This throw ends the method, so exceptionMap is reported only when no account failed.
			throw new ConnectorException("Aggregation fails for following AWS Account Ids: " + failedAWSAccountsSummary.keySet() + 
					". For more information please refer to the connector logs. Error details for few Accounts: " + 
					errMsgList.append("..."));
		}
		
		if (!Util.isEmpty(exceptionMap))
			throw new ConnectorException("Aggregation fails for following reason(s): " + exceptionMap);
	}
	
	/**
	 * This method will be invoked to delete inline policy of IAM user.
	 * 
	 * @param userName - Name of the user
	 * @param policyName - The name identifying the policy document to delete.
	 * @throws ConnectorException - if policy doesn't exist or Identity and Access 
	 * 								Management fails
	 */
	void deleteInlinePolicyOfIAMUser(String userName, String policyName) throws 
			ConnectorException, Exception{
		try{
			initializeIAMUserService();
			_iamUserServ.deleteUserPolicy(iamClient, formDeleteUserInlinePolicyReq(userName, policyName));
		}
		catch(AmazonIdentityManagementException ex){
			throw new ConnectorException(ex);
		}
	}
	
	/**
	 * Helper method to form request object for IAMUserService to delete inline 
	 * policy from IAM user.
	 * 
	 * @param userName - Name of the user.
	 * @param policyName - The name identifying the policy document to delete.
	 */
	DeleteUserPolicyRequest formDeleteUserInlinePolicyReq(String userName, String policyName){
		DeleteUserPolicyRequest deleteUserPolicyRequest = new DeleteUserPolicyRequest();
		if (!Util.isNothing(userName)){
			deleteUserPolicyRequest.setUserName(userName);
		}
		
		if (!Util.isNothing(policyName)){
			deleteUserPolicyRequest.setPolicyName(policyName);
		}
		
		return deleteUserPolicyRequest;
	}
}
