/*
 * Wraps IAM user calls, each taking the client as an argument, so nothing is held between calls.
 * Reads come as page fetchers, which fill a request with a marker and sometimes a size, paired
 * with copiers that turn one page into a new list. Callers drive the paging with the marker each
 * result returns. getUserInlinePolicy turns inline policy names into synthetic ids from a
 * caller-supplied ARN. The remaining methods pass a caller-built request straight through after
 * the client check. They cover passwords, group membership, policies, access keys, signing
 * certificates, SSH keys, service-specific credentials and MFA devices.
 */
package connector.services.aws;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AddUserToGroupRequest;
import com.amazonaws.services.identitymanagement.model.AddUserToGroupResult;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.CreateLoginProfileRequest;
import com.amazonaws.services.identitymanagement.model.CreateLoginProfileResult;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.CreateUserResult;
import com.amazonaws.services.identitymanagement.model.DeactivateMFADeviceRequest;
import com.amazonaws.services.identitymanagement.model.DeactivateMFADeviceResult;
import com.amazonaws.services.identitymanagement.model.DeleteAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.DeleteLoginProfileRequest;
import com.amazonaws.services.identitymanagement.model.DeleteLoginProfileResult;
import com.amazonaws.services.identitymanagement.model.DeleteSSHPublicKeyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteSSHPublicKeyResult;
import com.amazonaws.services.identitymanagement.model.DeleteServiceSpecificCredentialRequest;
import com.amazonaws.services.identitymanagement.model.DeleteServiceSpecificCredentialResult;
import com.amazonaws.services.identitymanagement.model.DeleteSigningCertificateRequest;
import com.amazonaws.services.identitymanagement.model.DeleteSigningCertificateResult;
import com.amazonaws.services.identitymanagement.model.DeleteUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.DeleteUserRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserResult;
import com.amazonaws.services.identitymanagement.model.DetachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetLoginProfileRequest;
import com.amazonaws.services.identitymanagement.model.GetUserRequest;
import com.amazonaws.services.identitymanagement.model.Group;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysRequest;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysResult;
import com.amazonaws.services.identitymanagement.model.ListAccountAliasesResult;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListGroupsForUserRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupsForUserResult;
import com.amazonaws.services.identitymanagement.model.ListMFADevicesRequest;
import com.amazonaws.services.identitymanagement.model.ListMFADevicesResult;
import com.amazonaws.services.identitymanagement.model.ListSSHPublicKeysRequest;
import com.amazonaws.services.identitymanagement.model.ListSSHPublicKeysResult;
import com.amazonaws.services.identitymanagement.model.ListServiceSpecificCredentialsRequest;
import com.amazonaws.services.identitymanagement.model.ListServiceSpecificCredentialsResult;
import com.amazonaws.services.identitymanagement.model.ListSigningCertificatesRequest;
import com.amazonaws.services.identitymanagement.model.ListSigningCertificatesResult;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListUsersRequest;
import com.amazonaws.services.identitymanagement.model.ListUsersResult;
import com.amazonaws.services.identitymanagement.model.LoginProfile;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.identitymanagement.model.RemoveUserFromGroupRequest;
import com.amazonaws.services.identitymanagement.model.RemoveUserFromGroupResult;
import com.amazonaws.services.identitymanagement.model.UpdateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.UpdateAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.UpdateLoginProfileRequest;
import com.amazonaws.services.identitymanagement.model.UpdateLoginProfileResult;
import com.amazonaws.services.identitymanagement.model.UpdateSSHPublicKeyRequest;
import com.amazonaws.services.identitymanagement.model.UpdateSSHPublicKeyResult;
import com.amazonaws.services.identitymanagement.model.UpdateServiceSpecificCredentialRequest;
import com.amazonaws.services.identitymanagement.model.UpdateServiceSpecificCredentialResult;
import com.amazonaws.services.identitymanagement.model.UpdateSigningCertificateRequest;
import com.amazonaws.services.identitymanagement.model.UpdateSigningCertificateResult;
import com.amazonaws.services.identitymanagement.model.User;

import connector.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless wrapper around IAM user calls, in the form of IAMRoleService. The IAM client is passed
 * in on every call.
 */
public class IAMUserService {

	/**
	 * ARN of the user whose keys signed the request (GetUser without a user name).
	 */
	public String getUserARN(AmazonIdentityManagement iamClient) throws Exception {
		// The returned ARN has the form arn:aws:iam::<account>:user/<path><name>, so it also names
		// the account the keys belong to.
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		return iamClient.getUser().getUser().getArn();
	}

	/**
	 * One cheap call that proves the keys authenticate.
	 */
	public ListAccountAliasesResult getAccountAliasResult(AmazonIdentityManagement iamClient) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// The call takes no parameters. An account without aliases still gets a result with an
		// empty list, so success depends only on the keys being accepted and permitted.
		return iamClient.listAccountAliases();
	}

	/**
	 * Reads one user by name; a missing user throws NoSuchEntityException.
	 */
	public User getIamUser(AmazonIdentityManagement iamClient, String userName) throws NoSuchEntityException, Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Unlike the other readers, this also checks the user name, since GetUser with no name
		// would return the calling user instead of the one asked for.
		IAMUtil.checkForRequiredObject(userName, "userName");
		return iamClient.getUser(new GetUserRequest().withUserName(userName)).getUser();
	}

	/**
	 * Users of one page, copied into a new list.
	 */
	public List<User> getUserList(ListUsersResult result) {
		List<User> userList = new ArrayList<User>();
		for (User user : Util.iterate(result.getUsers())) {
			userList.add(user);
		}
		return userList;
	}

	/**
	 * One page of users. A null request is replaced by a default one; an empty marker and a page
	 * size of 0 or less leave the request's own marker and MaxItems.
	 */
	public ListUsersResult getUserListResult(AmazonIdentityManagement iamClient, ListUsersRequest req,
			String requestMarker, int pageSize) throws IllegalArgumentException, AmazonIdentityManagementException, Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// When given, the caller's request object is reused and mutated, so the marker and
		// MaxItems set below remain on it for its next use.
		if (IAMUtil.isObjectNull(req)) {
			req = new ListUsersRequest();
		}
		if (!Util.isEmpty(requestMarker)) {
			// Example: the marker from page 1 fetches page 2. An empty or null marker fetches the
			// first page, unless the request already had a marker.
			req.setMarker(requestMarker);
		}
		if (pageSize > 0) {
			// Example: 100 sets MaxItems to 100. A value of 0 or less leaves MaxItems unset on a
			// new request, letting the service choose the page size.
			req.setMaxItems(pageSize);
		}
		return iamClient.listUsers(req);
	}

	/**
	 * One page of the groups the user belongs to.
	 */
	public ListGroupsForUserResult getGroupsForUsers(AmazonIdentityManagement iamClient, String userName,
			ListGroupsForUserRequest req, String requestMarker) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// A null request falls back to a default one. There is no page-size parameter, so MaxItems
		// comes only from a caller-supplied request.
		if (IAMUtil.isObjectNull(req)) {
			req = new ListGroupsForUserRequest();
		}
		// The given user name always overwrites any name already on the request.
		req.setUserName(userName);
		// An empty marker keeps whatever marker the request already had, so a fresh request starts
		// at the first page.
		if (!Util.isEmpty(requestMarker)) {
			req.setMarker(requestMarker);
		}
		return iamClient.listGroupsForUser(req);
	}

	/**
	 * Copies one page only. A full membership needs one getGroupsForUsers call per page, each
	 * passing the previous result's marker.
	 */
	public List<Group> getListOfGroupsForUser(ListGroupsForUserResult result) {
		List<Group> groups = new ArrayList<Group>();
		for (Group group : Util.iterate(result.getGroups())) {
			groups.add(group);
		}
		return groups;
	}

	/**
	 * One page of the managed policies attached to the user.
	 */
	public ListAttachedUserPoliciesResult listUserAttachedPolicies(AmazonIdentityManagement iamClient, String userName,
			ListAttachedUserPoliciesRequest req, String requestMarker) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		if (IAMUtil.isObjectNull(req)) {
			req = new ListAttachedUserPoliciesRequest();
		}
		// Same shape as getGroupsForUsers: a default request on null, the user name forced, a
		// marker only when non-empty, and no page size.
		req.setUserName(userName);
		if (!Util.isEmpty(requestMarker)) {
			req.setMarker(requestMarker);
		}
		return iamClient.listAttachedUserPolicies(req);
	}

	/**
	 * Copies one page of attached policies; each entry carries the policy name and its ARN.
	 */
	public List<AttachedPolicy> getAttachedUserPoliciesList(ListAttachedUserPoliciesResult result) {
		List<AttachedPolicy> policies = new ArrayList<AttachedPolicy>();
		for (AttachedPolicy policy : Util.iterate(result.getAttachedPolicies())) {
			policies.add(policy);
		}
		return policies;
	}

	/**
	 * Builds one id per inline policy as arn + ":InlinePolicy:" + name, as
	 * IAMRoleService.getRoleInlinePolicy does for roles. Returns null when the user has none.
	 */
	public List<String> getUserInlinePolicy(AmazonIdentityManagement iamClient, String userName, String arn) {
		List<String> inlinePolicyList = null;
		ListUserPoliciesResult result = iamClient.listUserPolicies(new ListUserPoliciesRequest().withUserName(userName));
		if (result != null && !Util.isEmpty(result.getPolicyNames())) {
			inlinePolicyList = new ArrayList<String>();
			for (String inlinePolicy : result.getPolicyNames()) {
				// Example: arn "arn:aws:iam::<account>:user/dev-user" and policy "S3Read" yield
				// "arn:aws:iam::<account>:user/dev-user:InlinePolicy:S3Read". Two policies give
				// two such ids, in IAM's order.
				inlinePolicyList.add(arn + ":" + "InlinePolicy" + ":" + inlinePolicy);
			}
		}
		return inlinePolicyList;
	}

	/**
	 * The user's console password; a user without one throws NoSuchEntityException.
	 */
	public LoginProfile getUserLoginProfile(AmazonIdentityManagement iamClient, String userName)
			throws NoSuchEntityException, Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// The profile holds the creation date and the reset-required flag, never the password
		// itself.
		return iamClient.getLoginProfile(new GetLoginProfileRequest().withUserName(userName)).getLoginProfile();
	}

	public CreateUserResult createUser(AmazonIdentityManagement iamClient, CreateUserRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// The request carries the user name and may add a path, tags or a permissions boundary.
		// IAM rejects a name already in use with EntityAlreadyExistsException.
		return iamClient.createUser(req);
	}

	public DeleteUserResult deleteUser(AmazonIdentityManagement iamClient, DeleteUserRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// IAM refuses DeleteUser with DeleteConflictException while the user still has a password,
		// access keys, signing certificates, SSH keys, service-specific credentials, MFA devices,
		// inline or attached policies, or group memberships. The delete, detach and deactivate
		// methods of this class clear each of those.
		return iamClient.deleteUser(req);
	}

	public CreateLoginProfileResult createPasswordForIAMUser(AmazonIdentityManagement iamClient,
			CreateLoginProfileRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Adds a console password. IAM rejects this when the user already has one; that case goes
		// through updatePasswordForIAMUser.
		return iamClient.createLoginProfile(req);
	}

	public UpdateLoginProfileResult updatePasswordForIAMUser(AmazonIdentityManagement iamClient,
			UpdateLoginProfileRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Changes an existing password. A user without a login profile gets NoSuchEntityException.
		return iamClient.updateLoginProfile(req);
	}

	public DeleteLoginProfileResult deleteLoginProfile(AmazonIdentityManagement iamClient, DeleteLoginProfileRequest req)
			throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Removes console access only; the user's access keys keep working.
		return iamClient.deleteLoginProfile(req);
	}

	public AddUserToGroupResult addUserToGroup(AmazonIdentityManagement iamClient, AddUserToGroupRequest req)
			throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		return iamClient.addUserToGroup(req);
	}

	public RemoveUserFromGroupResult removeUserFromGroup(AmazonIdentityManagement iamClient,
			RemoveUserFromGroupRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Makes the same IAM call as IAMGroupService.removeUserFromGroup, so membership can be
		// removed from either service.
		return iamClient.removeUserFromGroup(req);
	}

	public AttachUserPolicyResult attachUserPolicy(AmazonIdentityManagement iamClient, AttachUserPolicyRequest req)
			throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Takes a managed policy ARN, such as those getAttachedUserPoliciesList returns. Inline
		// policies are removed through deleteUserPolicy instead.
		return iamClient.attachUserPolicy(req);
	}

	public DetachUserPolicyResult detachUserPolicy(AmazonIdentityManagement iamClient, DetachUserPolicyRequest req)
			throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Only the link to this user is removed; the managed policy itself and its other
		// attachments stay.
		return iamClient.detachUserPolicy(req);
	}

	public DeleteUserPolicyResult deleteUserPolicy(AmazonIdentityManagement iamClient, DeleteUserPolicyRequest req)
			throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Deletes an inline policy by name, the same name that getUserInlinePolicy puts after
		// ":InlinePolicy:". Unlike a detach, the policy ceases to exist.
		return iamClient.deleteUserPolicy(req);
	}

	public CreateAccessKeyResult createAccessKey(AmazonIdentityManagement iamClient, CreateAccessKeyRequest req)
			throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// The result is the only place IAM returns the secret access key, so it has to be stored
		// from here. IAM allows at most two access keys per user, and a third fails with
		// LimitExceededException.
		return iamClient.createAccessKey(req);
	}

	public ListAccessKeysResult listAccessKeys(AmazonIdentityManagement iamClient, ListAccessKeysRequest req)
			throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Paging and the user name both come from the caller's request. Without a user name, IAM
		// lists the keys of the signing user.
		return iamClient.listAccessKeys(req);
	}

	public UpdateAccessKeyResult updateAccessKey(AmazonIdentityManagement iamClient, UpdateAccessKeyRequest req)
			throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Switches a key between Active and Inactive. An inactive key stops authenticating but can
		// be made active again, unlike one removed by deleteAccessKey.
		return iamClient.updateAccessKey(req);
	}

	public DeleteAccessKeyResult deleteAccessKey(AmazonIdentityManagement iamClient, DeleteAccessKeyRequest req)
			throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Deletion is permanent, unlike setting the key to Inactive through updateAccessKey.
		return iamClient.deleteAccessKey(req);
	}

	public ListSigningCertificatesResult listSigningCertificates(AmazonIdentityManagement iamClient,
			ListSigningCertificatesRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Lists X.509 signing certificates. As with listAccessKeys, the user name and the marker
		// come from the request.
		return iamClient.listSigningCertificates(req);
	}

	public UpdateSigningCertificateResult updateSigningCertificate(AmazonIdentityManagement iamClient,
			UpdateSigningCertificateRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Sets one certificate, named by its id, to Active or Inactive.
		return iamClient.updateSigningCertificate(req);
	}

	public DeleteSigningCertificateResult deleteSigningCertificate(AmazonIdentityManagement iamClient,
			DeleteSigningCertificateRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Removes one certificate by id, one of the credential kinds that must be gone before
		// deleteUser succeeds.
		return iamClient.deleteSigningCertificate(req);
	}

	public ListSSHPublicKeysResult listSSHPublicKeys(AmazonIdentityManagement iamClient, ListSSHPublicKeysRequest req)
			throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Returns SSH key metadata such as ids and status, not the key bodies; paging comes from
		// the request.
		return iamClient.listSSHPublicKeys(req);
	}

	public UpdateSSHPublicKeyResult updateSSHPublicKey(AmazonIdentityManagement iamClient, UpdateSSHPublicKeyRequest req)
			throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Toggles one SSH key, identified by user name and key id, between Active and Inactive.
		return iamClient.updateSSHPublicKey(req);
	}

	public DeleteSSHPublicKeyResult deleteSSHPublicKey(AmazonIdentityManagement iamClient, DeleteSSHPublicKeyRequest req)
			throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		return iamClient.deleteSSHPublicKey(req);
	}

	public ListServiceSpecificCredentialsResult listServiceSpecificCredentials(AmazonIdentityManagement iamClient,
			ListServiceSpecificCredentialsRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Service-specific credentials are per-service user names and passwords. The request may
		// narrow the list to one service name.
		return iamClient.listServiceSpecificCredentials(req);
	}

	public UpdateServiceSpecificCredentialResult updateServiceSpecificCredential(AmazonIdentityManagement iamClient,
			UpdateServiceSpecificCredentialRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Changes only the Active or Inactive status of one credential, named by its id.
		return iamClient.updateServiceSpecificCredential(req);
	}

	public DeleteServiceSpecificCredentialResult deleteServiceSpecificCredential(AmazonIdentityManagement iamClient,
			DeleteServiceSpecificCredentialRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		return iamClient.deleteServiceSpecificCredential(req);
	}

	public ListMFADevicesResult listMFADevices(AmazonIdentityManagement iamClient, ListMFADevicesRequest req)
			throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// Lists the user's MFA devices with their serial numbers, which deactivateMFADevice needs.
		return iamClient.listMFADevices(req);
	}

	public DeactivateMFADeviceResult deactivateMFADevice(AmazonIdentityManagement iamClient,
			DeactivateMFADeviceRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// The request needs both the user name and the device serial number. Deactivation unbinds
		// the device from the user, which has to happen before the user can be deleted.
		return iamClient.deactivateMFADevice(req);
	}
}
