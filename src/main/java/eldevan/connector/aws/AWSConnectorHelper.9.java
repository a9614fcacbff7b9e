package eldevan.connector.aws;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AccessKeyMetadata;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.DeleteUserRequest;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysRequest;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysResult;
import com.amazonaws.services.identitymanagement.model.ListMFADevicesRequest;
import com.amazonaws.services.identitymanagement.model.ListMFADevicesResult;
import com.amazonaws.services.identitymanagement.model.ListSSHPublicKeysRequest;
import com.amazonaws.services.identitymanagement.model.ListSSHPublicKeysResult;
import com.amazonaws.services.identitymanagement.model.ListServiceSpecificCredentialsRequest;
import com.amazonaws.services.identitymanagement.model.ListServiceSpecificCredentialsResult;
import com.amazonaws.services.identitymanagement.model.ListSigningCertificatesRequest;
import com.amazonaws.services.identitymanagement.model.ListSigningCertificatesResult;
import com.amazonaws.services.identitymanagement.model.SSHPublicKeyMetadata;
import com.amazonaws.services.identitymanagement.model.ServiceSpecificCredentialMetadata;
import com.amazonaws.services.identitymanagement.model.SigningCertificate;
import connector.common.Util;
import connector.common.logging.ConnectorLog;
import connector.services.aws.IAMUserService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import eldevan.ConnectorException;

/**
 * Thin layer over the IAM client: each operation makes sure the user service is set up, sends one
 * IAM request through it, and rethrows IAM service errors as ConnectorException. List results come
 * back as plain maps with fixed key names.
 */
public class AWSConnectorHelper {

	AmazonIdentityManagement iamClient;
	IAMUserService _iamUserServ;
	
	/**
	 * Removes the named user from the named group.
	 */
	@ConnectorLog
	void removeUserFromGroup(String groupName, String userName) throws ConnectorException, Exception {
	  try {
			// Must run before _iamUserServ is used on the next line. Every operation repeats this
			// call rather than relying on an earlier one having run.
			initializeIAMUserService();
			_iamUserServ.removeUserFromGroup(iamClient, formRemoveUserFromGroupReq(groupName, userName));
		} catch (AmazonIdentityManagementException e) {
			// Only IAM service errors are wrapped here. Any other exception propagates unchanged,
			// as the throws clause allows.
			throw new ConnectorException(e);
		}
	}
	
	/**
	 * Deletes the IAM user with the given name. An IAM rejection surfaces as ConnectorException.
	 */
	@ConnectorLog
	void deleteIAMUser(String userName) throws Exception {
	  try {
			initializeIAMUserService();
			_iamUserServ.deleteUser(iamClient, formDeleteUserReq(userName));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}		
	}

	@ConnectorLog
	DeleteUserRequest formDeleteUserReq(String userName) {
		DeleteUserRequest deleteUserRequest = new DeleteUserRequest();
		// A null or blank name leaves UserName unset rather than sending an empty string. No
		// default name is filled in.
		if (!Util.isNothing(userName))
			deleteUserRequest.setUserName(userName);
		return deleteUserRequest;
	}

	/**
	 * Lists the user's access keys as maps with AccessKeyId, Status and CreateDate. The result is
	 * empty, not null, when the user has none.
	 */
	@ConnectorLog
	List<Map<String, Object>> listAccessKeysForIAMUser(String userName) throws Exception {
		List listOfAccessKeys;
	  try {
			initializeIAMUserService();
			ListAccessKeysResult accessKeysResult = _iamUserServ.listAccessKeys(iamClient, formListAccessKeysReq(userName));
			listOfAccessKeys = getAccessKeysList(accessKeysResult);
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
		return listOfAccessKeys;
	}

	@ConnectorLog
	ListAccessKeysRequest formListAccessKeysReq(String userName) {
		ListAccessKeysRequest listAccessKeysRequest = new ListAccessKeysRequest();

		// With UserName unset, IAM lists keys for the identity that signed the request. A blank
		// name therefore does not fail here. The same holds for the other list requests below.
		if (!Util.isNothing(userName))
			listAccessKeysRequest.setUserName(userName);

		return listAccessKeysRequest;
	}

	/**
	 * Builds one map per key, in the order IAM returned them. A result with no keys yields a new
	 * empty list. The raw List is returned where List<Map<String, Object>> is declared, as an
	 * unchecked conversion.
	 */
	@ConnectorLog
	private List<Map<String, Object>> getAccessKeysList(ListAccessKeysResult listAccessKeysResult) {

		List listOfAccessKeys = new ArrayList<Map>();
		Map accessKeyMetaDataMap;
		if(!Util.isEmpty(listAccessKeysResult.getAccessKeyMetadata())) {
			for (AccessKeyMetadata accessKeyDetails : Util.iterate(listAccessKeysResult.getAccessKeyMetadata())) {
				accessKeyMetaDataMap = new HashMap();
				accessKeyMetaDataMap.put("AccessKeyId", accessKeyDetails.getAccessKeyId());
				accessKeyMetaDataMap.put("Status", accessKeyDetails.getStatus());
				accessKeyMetaDataMap.put("CreateDate", accessKeyDetails.getCreateDate());

				listOfAccessKeys.add(accessKeyMetaDataMap);
			}
		}
		return listOfAccessKeys;
	}

	/**
	 * Lists signing certificates as maps with CertificateId, Status and UploadDate.
	 */
	@ConnectorLog
	List<Map<String, Object>> listSigningCertificatesForIAMUser(String userName) throws Exception {
		List signingCertificatesList;
	  try {
			initializeIAMUserService();
			ListSigningCertificatesResult listSigningCertsResult = _iamUserServ.listSigningCertificates(iamClient, formListSigningCertificatesReq(userName));
			signingCertificatesList = getSigningCertificatesList(listSigningCertsResult);
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
		return signingCertificatesList;
	}

	@ConnectorLog
	ListSigningCertificatesRequest formListSigningCertificatesReq(String userName) {
		ListSigningCertificatesRequest listSigningCertsReq = new ListSigningCertificatesRequest();
		if (!Util.isNothing(userName))
			listSigningCertsReq.setUserName(userName);

		return listSigningCertsReq;
	}

	@ConnectorLog
	private List<Map<String, Object>> getSigningCertificatesList(ListSigningCertificatesResult listSigningCertsResult) {
		List listOfCertificates = new ArrayList<Map>();
		Map certificateMap;
		if(!Util.isEmpty(listSigningCertsResult.getCertificates())) {
			for (SigningCertificate signingCert : Util.iterate(listSigningCertsResult.getCertificates())) {
				certificateMap = new HashMap();
				certificateMap.put("CertificateId", signingCert.getCertificateId());
				certificateMap.put("Status", signingCert.getStatus());
				certificateMap.put("UploadDate", signingCert.getUploadDate());
				
				listOfCertificates.add(certificateMap);
			}
		}
		return listOfCertificates;
	}

	/**
	 * Lists SSH public keys as maps with SSHKeyId, Status and UploadDate.
	 */
	@ConnectorLog
	List<Map<String, Object>> listSSHPublicKeysForIAMUser(String userName) throws Exception {
		List sshPublicKeysList;
	  try {
			initializeIAMUserService();
			ListSSHPublicKeysResult listSSHPublicKeysResult = _iamUserServ.listSSHPublicKeys(iamClient, formListSSHPublicKeysReq(userName));
			sshPublicKeysList = getSSHPublicKeysList(listSSHPublicKeysResult);
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
		return sshPublicKeysList;
	}

	@ConnectorLog
	ListSSHPublicKeysRequest formListSSHPublicKeysReq(String userName) {
		ListSSHPublicKeysRequest listSSHPublicKeysRequest = new ListSSHPublicKeysRequest();
		if (!Util.isNothing(userName))
			listSSHPublicKeysRequest.setUserName(userName);

		return listSSHPublicKeysRequest;
	}

	@ConnectorLog
	private List<Map<String, Object>> getSSHPublicKeysList(ListSSHPublicKeysResult listSSHPublicKeysResult) {
		List listOfSSHPublicKeys = new ArrayList<Map>();
		Map sshPublicKeyMap;
		if(!Util.isEmpty(listSSHPublicKeysResult.getSSHPublicKeys())) {
			for (SSHPublicKeyMetadata sshPublicKey : Util.iterate(listSSHPublicKeysResult.getSSHPublicKeys())) {
				sshPublicKeyMap = new HashMap();
				// The map key is SSHKeyId, not the SDK field name SSHPublicKeyId.
				sshPublicKeyMap.put("SSHKeyId", sshPublicKey.getSSHPublicKeyId());
				sshPublicKeyMap.put("Status", sshPublicKey.getStatus());
				sshPublicKeyMap.put("UploadDate", sshPublicKey.getUploadDate());

				listOfSSHPublicKeys.add(sshPublicKeyMap);
			}
		}
		return listOfSSHPublicKeys;
	}

	/**
	 * Lists service-specific credentials, restricted to one service by the request built below.
	 */
	@ConnectorLog
	List<Map<String, Object>> listServiceSpecificCredentialsForIAMUser(String userName) throws Exception {
		List serviceSpecificCredentialsList;
	  try {
			initializeIAMUserService();
			ListServiceSpecificCredentialsResult listServiceSpecificCredRes = _iamUserServ.listServiceSpecificCredentials(iamClient, formListServiceSpecificCredentialsReq(userName));
			serviceSpecificCredentialsList = getServiceSpecificCredentialsList(listServiceSpecificCredRes);
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
		return serviceSpecificCredentialsList;
	}

	@ConnectorLog
	ListServiceSpecificCredentialsRequest formListServiceSpecificCredentialsReq(String userName) {
		ListServiceSpecificCredentialsRequest listServiceSpecificCredentialsRequest = new ListServiceSpecificCredentialsRequest();
		if (!Util.isNothing(userName))
			listServiceSpecificCredentialsRequest.setUserName(userName);

		// Fixed to CodeCommit, so credentials for any other service are never returned.
		listServiceSpecificCredentialsRequest.setServiceName("codecommit.amazonaws.com");
		return listServiceSpecificCredentialsRequest;
	}

	@ConnectorLog
	private List<Map<String, Object>> getServiceSpecificCredentialsList(ListServiceSpecificCredentialsResult listServiceSpecificCredRes) {
		List serviceSpecificCredList = new ArrayList<Map>();
		Map serviceSpecificCredMap;
		if(!Util.isEmpty(listServiceSpecificCredRes.getServiceSpecificCredentials())) {
			for (ServiceSpecificCredentialMetadata serviceSpecCred : Util.iterate(listServiceSpecificCredRes.getServiceSpecificCredentials())) {
				serviceSpecificCredMap = new HashMap();
				serviceSpecificCredMap.put("ServiceName", serviceSpecCred.getServiceName());
				serviceSpecificCredMap.put("ServiceUserName", serviceSpecCred.getServiceUserName());
				// Stored under CredentialId, shorter than the SDK getter name.
				serviceSpecificCredMap.put("CredentialId", serviceSpecCred.getServiceSpecificCredentialId());
				serviceSpecificCredMap.put("Status", serviceSpecCred.getStatus());
				serviceSpecificCredMap.put("CreateDate", serviceSpecCred.getCreateDate());
				
				serviceSpecificCredList.add(serviceSpecificCredMap);
			}
		}
		return serviceSpecificCredList;
	}

	/**
	 * Lists the user's MFA devices. IAM errors are rethrown as ConnectorException, as in the other
	 * list calls.
	 */
	@ConnectorLog
	List<Map<String, Object>> listMFAsForIAMUser(String userName) throws Exception {
		List mfaList;
	  try {
			initializeIAMUserService();
			ListMFADevicesResult listMFADevicesResult = _iamUserServ.listMFADevices(iamClient, formListMFAReq(userName));
			mfaList = getMFAList(listMFADevicesResult);
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
		return mfaList;
	}

	@ConnectorLog
	ListMFADevicesRequest formListMFAReq(String userName) {
		ListMFADevicesRequest listMFADevicesRequest = new ListMFADevicesRequest();
		if (!Util.isNothing(userName))
			listMFADevicesRequest.setUserName(userName);

		return listMFADevicesRequest;
	}

}
