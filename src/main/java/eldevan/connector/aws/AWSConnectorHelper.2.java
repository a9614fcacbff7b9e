package eldevan.connector.aws;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AccessKeyLastUsed;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.AttachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.CreateGroupRequest;
import com.amazonaws.services.identitymanagement.model.CreateGroupResult;
import com.amazonaws.services.identitymanagement.model.GetAccessKeyLastUsedRequest;
import com.amazonaws.services.identitymanagement.model.GetAccessKeyLastUsedResult;
import com.amazonaws.services.identitymanagement.model.Group;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.identitymanagement.model.User;
import connector.common.Util;
import connector.services.aws.IAMGroupService;
import connector.services.aws.IAMUserService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import eldevan.ConnectorException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maps IAM users to resource objects and creates groups and group policy attachments through
 * iamClient. attr selects which user attributes are fetched.
 */
public class AWSConnectorHelper {
	AmazonIdentityManagement iamClient;
	private static Log log = LogFactory.getLog(AWSConnectorHelper.class);
	List<String> attr;
	IAMUserService _iamUserServ;
	IAMGroupService _groupServ;

	/**
	 * Builds the resource object for one IAM user and returns null for a null user. Beyond the
	 * five basic fields, a value is fetched only when its name is in attr. The "*disabled*" flag
	 * is always set.
	 */
	public Map<String, Object> getIAMUserDetails(User user, boolean _isNativeIdentityARN) throws AmazonIdentityManagementException, IllegalArgumentException, Exception {
		Map<String, Object> resourceObject = null;
		if(user != null) {
			resourceObject = new HashMap<String, Object>();
			List<Map<String,Object>> metadata = null;
			String lastLoginDate = "Never signed in";
			fillValuesInMap(resourceObject,"UserName", user.getUserName());
			fillValuesInMap(resourceObject,"Path", user.getPath());
			fillValuesInMap(resourceObject,"ARN", user.getArn());
			fillValuesInMap(resourceObject,"CreateDate", user.getCreateDate());
			fillValuesInMap(resourceObject,"UserId", user.getUserId());
			if(attr != null && attr.contains("Groups")) {
				List<Group> groupsForUser = getGroupsForUsers(user.getUserName());
				if(!Util.isEmpty(groupsForUser)) {
					List<String> groupNameList = getGroupARNFromGroups(groupsForUser,_isNativeIdentityARN);
					if(!Util.isEmpty(groupNameList)) {
						fillValuesInMap(resourceObject, "Groups", groupNameList);
					}
				}
			}
			// Attached policies are fetched once and split into both kinds.
			if(attr != null && (attr.contains("CustomerManagedPolicies") || attr.contains("AWSManagedPolicies"))) {
				List<AttachedPolicy> policiesListForUser = getUserAttachedPolicies(user.getUserName());
				if(!Util.isEmpty(policiesListForUser)) {
					Map<String,List<String>> policies = getPolicyArnFromAttachedPolicy(policiesListForUser);
					if(attr.contains("AWSManagedPolicies")) {
						fillValuesInMap(resourceObject,"AWSManagedPolicies", policies.get("AWSManagedPolicies"));
					}
					if(attr.contains("CustomerManagedPolicies")) {
						fillValuesInMap(resourceObject,"CustomerManagedPolicies", policies.get("CustomerManagedPolicies"));
					}	
				}
			}
			if(attr != null && attr.contains("InlinePolicies")) {
				List<String> inlinePolicies = getAllUserInlinePolicy(user.getUserName(), user.getArn());
				fillValuesInMap(resourceObject, "InlinePolicies", inlinePolicies);
			}
			if(attr != null && attr.contains("ConsoleAccess")) {
				String status = getIamUserConsoleAccessStatus(user.getUserName());
				fillValuesInMap(resourceObject, "ConsoleAccess", status);
				// PasswordLastUsed is only filled when ConsoleAccess is also requested. A null
				// value is shown as the text "Never signed in".
				if(attr!= null && attr.contains("PasswordLastUsed")) {
					if(user.getPasswordLastUsed() == null) {
						fillValuesInMap(resourceObject, "PasswordLastUsed", lastLoginDate);
					} else {
						fillValuesInMap(resourceObject, "PasswordLastUsed", user.getPasswordLastUsed());
					}
				}
			} 
			if(attr != null && attr.contains("Access Keys")) {
				metadata = listAccessKeysForIAMUser(user.getUserName());
				// Converts CreateDate to a display string before the list is stored. Status and
				// AccessKeyId are left unchanged for the later readers.
				setDateFormatForSecurityCredentials(metadata,"CreateDate");
				fillValuesInMap(resourceObject, "Access Keys", metadata);
				// This reuses the key ids from metadata, so AccessKeyLastUsed is only produced
				// when Access Keys is also requested.
				if(attr != null && attr.contains("AccessKeyLastUsed")) {
					List<Map<String,Object>> accessKeyLastUsed = listAccessKeysLastUsedForIAMUser(metadata);
					fillValuesInMap(resourceObject, "AccessKeyLastUsed", accessKeyLastUsed);
				}
			}
			if(attr != null && attr.contains("Signing Certificates")) {
				metadata = listSigningCertificatesForIAMUser(user.getUserName());
				setDateFormatForSecurityCredentials(metadata,"UploadDate");
				fillValuesInMap(resourceObject, "Signing Certificates", metadata);
			}
			if(attr != null && attr.contains("AWS CodeCommit SSH Keys")) {
				metadata = listSSHPublicKeysForIAMUser(user.getUserName());
				setDateFormatForSecurityCredentials(metadata,"UploadDate");
				fillValuesInMap(resourceObject, "AWS CodeCommit SSH Keys", metadata);
			}
			if(attr != null && attr.contains("AWS CodeCommit HTTPS Credentials")) {
				metadata = listServiceSpecificCredentialsForIAMUser(user.getUserName());
				setDateFormatForSecurityCredentials(metadata,"CreateDate");
				fillValuesInMap(resourceObject, "AWS CodeCommit HTTPS Credentials", metadata);
			}
			if(attr != null && attr.contains("Multi-Factor Authentication Device")) {
				fillValuesInMap(resourceObject, "Multi-Factor Authentication Device", listMFAsForIAMUser(user.getUserName()));
			}
			// Must stay after every fill above, because it reads the maps they stored. Credential
			// attributes not listed in attr are absent, so they count as inactive; with attr null
			// the user is always marked disabled.
			Boolean disabled = !calculateAndReturnIAMUserStatus(resourceObject);
			resourceObject.put("*disabled*", disabled); 
		}

		return resourceObject;
	}

	private List<Map<String, Object>> listAccessKeysLastUsedForIAMUser(List<Map<String, Object>> metadata) throws Exception {
		List<Map<String, Object>> accesKeyLastUsedList = null;
		try {
			initializeIAMUserService();
			accesKeyLastUsedList = getAccessKeysLastUsedList(metadata);
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}

		return accesKeyLastUsedList;
	}

	private List<Map<String, Object>> getAccessKeysLastUsedList(List<Map<String, Object>> accessKeysMetadata) {
		List<Map<String, Object>> accessKeysLastUsedList = new ArrayList<Map<String, Object>>();
		for(Map<String,Object> accessKeysData : accessKeysMetadata) {
			// Every entry must carry AccessKeyId, otherwise toString throws a
			// NullPointerException.
			String accessKeyId = accessKeysData.get("AccessKeyId").toString();
			String date = null; 
			GetAccessKeyLastUsedRequest request = new GetAccessKeyLastUsedRequest();
			request.setAccessKeyId(accessKeyId);
			// This makes one IAM call per access key.
			GetAccessKeyLastUsedResult response = iamClient.getAccessKeyLastUsed(request);
			AccessKeyLastUsed accessKeyLastUsed = response.getAccessKeyLastUsed();

			Map<String, Object> accessKeyLastUsedMetaDataMap = new HashMap<String, Object>();
			// When there is no last-used date, LastUsedDate stays null and is never formatted.
			if(accessKeyLastUsed.getLastUsedDate() != null) {
				// Formatting uses the JVM default locale and time zone.
				date = SimpleDateFormat.getDateTimeInstance().format(accessKeyLastUsed.getLastUsedDate());
			}
			accessKeyLastUsedMetaDataMap.put("LastUsedDate", date);
			accessKeyLastUsedMetaDataMap.put("Region" ,accessKeyLastUsed.getRegion());
			accessKeyLastUsedMetaDataMap.put("ServiceName", accessKeyLastUsed.getServiceName());

			// keyed by access key id
			Map<String, Object> accessKeyLastUsedMap = new HashMap<String, Object>();
			// Each list element is a single-entry map from the key id to its usage details.
			accessKeyLastUsedMap.put(accessKeyId, accessKeyLastUsedMetaDataMap);
			accessKeysLastUsedList.add(accessKeyLastUsedMap);
		}

		return accessKeysLastUsedList;
	}
	
	public void setDateFormatForSecurityCredentials(List<Map<String, Object>> credentialsList,String attrName) {
		if(!Util.isEmpty(credentialsList)  && !Util.isNothing(attrName)) {
			for(Map<String,Object> credentialsMap:Util.iterate(credentialsList)) {
				// Each entry must hold a Date under attrName. The value is replaced in place by a
				// string, so a second call on the same list fails on this cast.
				Date date = (Date) credentialsMap.get(attrName);
				String dateStr = SimpleDateFormat.getDateTimeInstance().format(date);
				credentialsMap.put(attrName, dateStr);
			}
		}
	}

	private boolean calculateAndReturnIAMUserStatus(Map<String, Object> resourceObject) throws Exception{
		boolean consoleAccessEnabled = false;
		boolean accessKeysEnabled = false;
		boolean sshPublicKeysEnabled = false;
		boolean gitCredEnabled = false;
		boolean signingCertificateEnabled = false;
		String consoleaccess = Util.otos(resourceObject.get("ConsoleAccess"));
		if(consoleaccess != null && consoleaccess.equalsIgnoreCase("Enabled")) {
			consoleAccessEnabled = true;
		}
		List<Map<String,Object>> signingCertificatesList = (List<Map<String, Object>>) resourceObject.get("Signing Certificates");
		if(signingCertificatesList != null) {
			signingCertificateEnabled = getSecurityCredentialStatus(signingCertificatesList);
		}
		List<Map<String,Object>> accesKeys = (List<Map<String, Object>>) resourceObject.get("Access Keys");
		if(accesKeys != null) {
			accessKeysEnabled = getSecurityCredentialStatus(accesKeys);
		}
		List<Map<String,Object>> sshKeys = (List<Map<String, Object>>) resourceObject.get("AWS CodeCommit SSH Keys");
		if(sshKeys != null) {
			sshPublicKeysEnabled = getSecurityCredentialStatus(sshKeys);
		}
		List<Map<String,Object>> gitCredentials = (List<Map<String, Object>>) resourceObject.get("AWS CodeCommit HTTPS Credentials");
		if(gitCredentials != null) {
			gitCredEnabled = getSecurityCredentialStatus(gitCredentials);
		}
		// One enabled console login or one Active credential of any kind is enough for the account
		// to count as enabled.
		if(consoleAccessEnabled || accessKeysEnabled || sshPublicKeysEnabled || gitCredEnabled || signingCertificateEnabled) {
			if(log.isDebugEnabled()) {
				log.debug("Status of ConsoleAccess: "+consoleAccessEnabled+",status of AccessKeys: "+accessKeysEnabled+" ,status of SSHPublicKeys: "+sshPublicKeysEnabled+" ,status of HTTPS git credentials: "+gitCredEnabled+" ,status of signing certificate: "+signingCertificateEnabled);
			}
			return true;
		} else {
			return false;
		}
	}

	private boolean getSecurityCredentialStatus(List<Map<String, Object>> metadataList) {
		boolean isActive = false;
		if(!Util.isEmpty(metadataList)) {
			for(Map<String,Object> metaData:Util.iterate(metadataList)) {
				String status = Util.otos(metaData.get("Status"));
				// The loop does not stop at the first match. Any single Active entry makes the
				// whole list active.
				if(!Util.isNothing(status) && status.equalsIgnoreCase("Active")) {
					isActive = true;
				}
			}
		}
		return isActive;
	}

	public String getIamUserConsoleAccessStatus(String userName) throws Exception {
		String status = null;
		try {
			initializeIAMUserService();
			// Only whether a login profile exists matters, and its content is ignored.
			// NoSuchEntityException means Disabled, and any other exception propagates.
			_iamUserServ.getUserLoginProfile(iamClient, userName);
			status = "Enabled";

		} catch (NoSuchEntityException e) {
			// no login profile means no console access
			status = "Disabled";
		}
		return status;
	}

	public Map<String, List<String>> getPolicyArnFromAttachedPolicy(List<AttachedPolicy> policiesListForUser) {
		Map<String, List<String>> finalMapForAllPolicies = null;
		List<String> awsARNPoliciesList = null;
		List<String> customerARNPoliciesList = null;
		if(!Util.isEmpty(policiesListForUser)) {
			finalMapForAllPolicies = new HashMap<String,List<String>>();
			for(AttachedPolicy policy:policiesListForUser) {
				String arn = policy.getPolicyArn();
				if(!Util.isEmpty(arn)) {
					// AWS managed policies carry "aws" in place of an account id
					if(arn.contains(":iam::aws:")) {
						if(awsARNPoliciesList == null) {
							awsARNPoliciesList = new ArrayList<String>();
						}
						awsARNPoliciesList.add(arn);
					} else {
						if(customerARNPoliciesList == null) {
							customerARNPoliciesList = new ArrayList<String>();
						}
						customerARNPoliciesList.add(arn);
					}
				}
			}
			// A key is only added when that kind has at least one policy, so callers may get null
			// from get(). The whole method returns null for empty input.
			if(!Util.isEmpty(awsARNPoliciesList)) {
				finalMapForAllPolicies.put("AWSManagedPolicies", awsARNPoliciesList);
			}

			if(!Util.isEmpty(customerARNPoliciesList)) {
				finalMapForAllPolicies.put("CustomerManagedPolicies", customerARNPoliciesList);
			}
		}
		return finalMapForAllPolicies;
	}

	public List<AttachedPolicy> getUserAttachedPolicies(String userName) throws AmazonIdentityManagementException, IllegalArgumentException, Exception {
		String marker = null;
		List<AttachedPolicy> listAttachedPolicies = new ArrayList<AttachedPolicy>();
		ListAttachedUserPoliciesResult response = null;
		boolean isLastPolicyForUser = false;
		// The first call passes a null marker. Later calls pass the marker from each truncated
		// page until a page is not truncated.
		while(isLastPolicyForUser != true) {
			// This method does not call initializeIAMUserService, so _iamUserServ must already be
			// set.
			response = _iamUserServ.listUserAttachedPolicies(iamClient, userName, null, marker);
			listAttachedPolicies.addAll(_iamUserServ.getAttachedUserPoliciesList(response));
			if(response.isTruncated()) {
				marker = response.getMarker();
			} else {
				log.debug("No more attached policies for user "+userName+" in the result");
				isLastPolicyForUser = true;
			}
		}

		return listAttachedPolicies;
	}

	public String createIAMGroup(Map<String, Object> resourceObject) throws Exception{
		initializeIAMGroupService();
		CreateGroupRequest createGroupRequest = createIamGroupRequest(resourceObject);
		CreateGroupResult result = _groupServ.createIAMGroup(iamClient , createGroupRequest);
		Group group = result.getGroup();
		// The group ARN is returned as the native identity.
		String groupNativeIdentity = group.getArn();
		return groupNativeIdentity;
	}

	public CreateGroupRequest createIamGroupRequest(Map<String, Object> resourceObject) {
		CreateGroupRequest createGroupRequest = new CreateGroupRequest();
		String groupName = Util.otos(resourceObject.get("GroupName"));
		String path = Util.otos(resourceObject.get("Path"));
		createGroupRequest.setGroupName(groupName);
		createGroupRequest.setPath(path);
		return createGroupRequest;
	}

	public void attachManagedPolicyToGroup(String policyArn, String groupName) throws Exception {
		initializeIAMGroupService();
		AttachGroupPolicyRequest request = new AttachGroupPolicyRequest();
		request.setPolicyArn(policyArn);
		request.setGroupName(groupName);
		_groupServ.addPolicyToGroup(iamClient, request);
	}

}
