package connector.services.aws;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.CreateRoleRequest;
import com.amazonaws.services.identitymanagement.model.CreateRoleResult;
import com.amazonaws.services.identitymanagement.model.DeleteRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.GetRoleRequest;
import com.amazonaws.services.identitymanagement.model.GetRoleResult;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListRolesRequest;
import com.amazonaws.services.identitymanagement.model.ListRolesResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.identitymanagement.model.Role;

import connector.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless wrapper around IAM role calls. The IAM client is passed in on every call, so one
 * instance can serve any number of accounts.
 */
public class IAMRoleService {
	private static Log log = LogFactory.getLog(IAMRoleService.class);

	/**
	 * Constructs List for Roles
	 * 
	 * @param result
	 *            roleListResult object
	 * @return List of Roles instances
	 */
	public List<Role> getRoleList(ListRolesResult result) {
		// Roles are copied into a new list, so adding to or removing from the returned list leaves
		// the result object unchanged.
		List<Role> roleList = new ArrayList<Role>();

		for (Role role : Util.iterate(result.getRoles())) {
			roleList.add(role);
		}
		return roleList;
	}

	/**
	 * Method used to get the list of IAM Roles.
	 * 
	 * @param iamClient
	 *            AmazonIdentityManagement IAM client object
	 * @return result object of instance ListRolesResult
	 */
	public ListRolesResult getRoleListResult(
			AmazonIdentityManagement iamClient)
			throws IllegalArgumentException, AmazonIdentityManagementException, Exception {
		// A null client fails with a plain Exception before any request is sent.
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		return iamClient.listRoles();
	}

	/**
	 * Method used to get the list of IAM Roles.
	 * 
	 * @param iamClient
	 *            AmazonIdentityManagement IAM client object
	 * @param req
	 *            ListRolesRequest roleListRequest object
	 * @return result object of instance ListRolesResult
	 */
	public ListRolesResult getRoleListResult(
			AmazonIdentityManagement iamClient,
			ListRolesRequest req)
			throws IllegalArgumentException, AmazonIdentityManagementException, Exception {
		// A null marker and a page size of 0 leave the request's own marker and MaxItems as they
		// are.
		return getRoleListResult(iamClient, req, null, 0);
	}

	/**
	 * Method used to get the list of IAM Roles.
	 * 
	 * @param iamClient
	 *            AmazonIdentityManagement IAM client object
	 * @param req
	 *            ListRolesRequest roleListRequest object
	 * @param requestMarker
	 *            String pagination marker
	 * @return result object of instance ListRolesResult
	 */
	public ListRolesResult getRoleListResult(
			AmazonIdentityManagement iamClient,
			ListRolesRequest req, String requestMarker)
			throws IllegalArgumentException, AmazonIdentityManagementException, Exception {
		return getRoleListResult(iamClient, req, requestMarker, 0);
	}

	/**
	 * Method used to get the list of IAM Roles.
	 * 
	 * @param iamClient
	 *            AmazonIdentityManagement IAM client object
	 * @param req
	 *            ListRolesRequest roleListRequest object
	 * @param pageSize
	 *            int page size for IAM Role list
	 * @return result object of instance ListRolesResult
	 */
	public ListRolesResult getRoleListResult(
			AmazonIdentityManagement iamClient,
			ListRolesRequest req, int pageSize)
			throws IllegalArgumentException, AmazonIdentityManagementException, Exception {
		return getRoleListResult(iamClient, req, null, pageSize);
	}

	/**
	 * Method used to get the list of IAM Roles.
	 * 
	 * @param iamClient
	 *            AmazonIdentityManagement IAM client object
	 * @param req
	 *            ListRolesRequest roleListRequest object
	 * @param requestMarker
	 *            String pagination marker
	 * @param pageSize
	 *            int page size for IAM Role list
	 * @return result object of instance ListRolesResult
	 */
	public ListRolesResult getRoleListResult(
			AmazonIdentityManagement iamClient,
			ListRolesRequest req, String requestMarker, int pageSize)
			throws IllegalArgumentException, AmazonIdentityManagementException, Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");

		// A null request is replaced by a default one. Otherwise the caller's request object is
		// modified in place by the setters below.
		if (IAMUtil.isObjectNull(req)) {
			req = new ListRolesRequest();
		}

		// An empty or null marker keeps any marker already on the request, so a caller can page by
		// setting it on the request directly.
		if (!Util.isEmpty(requestMarker)) {
			req.setMarker(requestMarker);
		}

		// A page size of zero or less leaves MaxItems as set on the request, or at the service
		// default.
		if (pageSize > 0) {
			req.setMaxItems(pageSize);
		}

		return iamClient.listRoles(req);
	}

	/**
	 * Splits the attached policies of a role into AWS managed and customer
	 * managed policy ARNs.
	 * 
	 * @param iamClient
	 * @param RoleName
	 * @return map keyed by policy kind, or null if no policies are attached
	 */
	public Map<String, List<String>> getRoleManagedPolicy(AmazonIdentityManagement iamClient, String RoleName) {
		// Stays null when nothing is attached, so callers get null rather than an empty map.
		Map<String, List<String>> managedPolicyMap = null;
		List<String> managedPolicyList = null;
		List<String> customerManagedPolicy = null;

		ListAttachedRolePoliciesRequest rolePolReq = new ListAttachedRolePoliciesRequest();
		rolePolReq.setRoleName(RoleName);
		ListAttachedRolePoliciesResult rolePolResult = iamClient.listAttachedRolePolicies(rolePolReq);
		// iterate over the policies
		if (rolePolResult != null) {
			List<AttachedPolicy> attachedPolicies = rolePolResult.getAttachedPolicies();
			if (!Util.isEmpty(attachedPolicies)) {
				managedPolicyMap = new HashMap<String, List<String>>();
				for (AttachedPolicy pol : attachedPolicies) {
					String policyArn = pol.getPolicyArn();
					// AWS managed policy ARNs carry "aws" in the account field, e.g.
					// arn:aws:iam::aws:policy/ReadOnlyAccess. Everything else, including a null or
					// empty ARN, goes to the customer list.
					if (Util.isNotNullOrEmpty(policyArn) && policyArn.contains(":iam::aws:")) {
						if (managedPolicyList == null) {
							managedPolicyList = new ArrayList<String>();
						}
						managedPolicyList.add(policyArn);
					} else {
						if (customerManagedPolicy == null) {
							customerManagedPolicy = new ArrayList<String>();
						}
						customerManagedPolicy.add(policyArn);
					}
				}
			}
		}

		// Either list can only be non-empty if the map was created in the loop above. A key is
		// present only when its list has at least one ARN.
		if (!Util.isEmpty(managedPolicyList)) {
			managedPolicyMap.put("AWSManagedPolicies", managedPolicyList);
		}

		if (!Util.isEmpty(customerManagedPolicy)) {
			managedPolicyMap.put("CustomerManagedPolicies", customerManagedPolicy);
		}

		return managedPolicyMap;

	}

	/**
	 * Only the client is checked. The request goes to IAM unvalidated.
	 */
	public AttachRolePolicyResult addPolicyToRole(AmazonIdentityManagement iamClient, AttachRolePolicyRequest req)
			throws IllegalArgumentException, AmazonIdentityManagementException, Exception {

		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		return iamClient.attachRolePolicy(req);

	}


	public CreateRoleResult createIAMRole(AmazonIdentityManagement iamClient, CreateRoleRequest req)
			throws IllegalArgumentException, AmazonIdentityManagementException, Exception {

		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		return iamClient.createRole(req);
	}

	/**
	 * The role name is the text after the last '/' of the ARN, so any path is dropped. For
	 * example, arn:aws:iam::123456789012:role/app/Worker gives Worker. A null, empty or non-"arn:"
	 * value throws from getNativeIdentity before IAM is called.
	 */
	public Role getRole(AmazonIdentityManagement iamClient, String RoleARN)
			throws NoSuchEntityException, Exception {
		
		Role Role = null;

		try {

			String RoleName = IAMUtil.getNativeIdentity(RoleARN);
			if (Util.isNotNullOrEmpty(RoleName)) {
				GetRoleRequest request = new GetRoleRequest();
				request.setRoleName(RoleName);
				GetRoleResult result = iamClient.getRole(request);
				Role = (result != null) ? result.getRole() : null;
			}


		} catch (NoSuchEntityException e) {
			// Rethrown unchanged, so callers can tell a missing role apart from other failures by
			// its type.
			throw e;
		}  catch (Exception e) {
			throw e;
		}
		return Role;
	}

	/**
	 * A null or empty name returns null without calling IAM.
	 */
	public Role getRoleFromRoleName(AmazonIdentityManagement iamClient, String roleName)
			throws NoSuchEntityException, Exception {

		Role Role = null;

		try {
			if (Util.isNotNullOrEmpty(roleName)) {
				GetRoleRequest request = new GetRoleRequest();
				request.setRoleName(roleName);
				GetRoleResult result = iamClient.getRole(request);
				Role = (result != null) ? result.getRole() : null;
			}
		} catch (NoSuchEntityException e) {
			throw e;
		}  catch (Exception e) {
			throw e;
		}
		return Role;
	}

	/**
	 * Builds one id per inline policy as arn + ":InlinePolicy:" + name, e.g.
	 * arn:aws:iam::123456789012:role/Worker:InlinePolicy:s3-read. IAMUtil.getInlinePolicyName
	 * takes the text after the last ':' to recover the name. Returns null when the role has no
	 * inline policies.
	 */
	public List<String> getRoleInlinePolicy(AmazonIdentityManagement iamClient, String RoleName, String arn) {
		List<String> inlinePolicyList = null;
		StringBuilder bldr = new StringBuilder();
		ListRolePoliciesRequest rolePolReq = new ListRolePoliciesRequest();
		rolePolReq.setRoleName(RoleName);
		ListRolePoliciesResult rolePolResult = iamClient.listRolePolicies(rolePolReq);

		if (rolePolResult != null) {
			List<String> inlinePolicies = rolePolResult.getPolicyNames();
			if (!Util.isEmpty(inlinePolicies)) {
				inlinePolicyList = new ArrayList<String>();

				for (String inlinePolicy : inlinePolicies) {
					bldr.append(arn);
					bldr.append(":");
					bldr.append("InlinePolicy");
					bldr.append(":");
					bldr.append(inlinePolicy);
					String inlinePolicyid = bldr.toString();

					inlinePolicyList.add(inlinePolicyid);
					// Clears the builder so each id holds exactly one policy name.
					bldr.setLength(0);
				}
				return inlinePolicyList;

			}
		}

		return inlinePolicyList;

	}

	/**
	 * 
	 * @param iamClient
	 * @param req
	 * @return DetachRolePolicyResult
	 * @throws Exception 
	 * @throws AmazonIdentityManagementException 
	 */
	public DetachRolePolicyResult removeRoleManagedPolicy(AmazonIdentityManagement iamClient,
			DetachRolePolicyRequest req) throws AmazonIdentityManagementException, Exception {

			IAMUtil.checkForRequiredObject(iamClient, "iamClient");
			return iamClient.detachRolePolicy(req);
	}

	/**
	 * Used to check if more data exist on the Amazon Account.
	 * 
	 * @param result
	 *            result set from IAM Role list.
	 * @return true if More Data exist else false.
	 */
	public boolean hasMoreData(ListRolesResult result) {

		// A null result counts as no further pages.
		boolean hasMore = false;

		if (!IAMUtil.isObjectNull(result)) {
			hasMore = result.isTruncated();
		}

		return hasMore;
	}

	/**
	 * Used to remove inline policy on the Amazon Account.
	 * 
	 * @param iamClient
	 * @param deleteRolePolicyRequest
	 * @return DeleteRolePolicyResult
	 * @throws IllegalArgumentException
	 * @throws AmazonIdentityManagementException
	 * @throws Exception
	 */
	public DeleteRolePolicyResult deleteRoleInlinePolicy(AmazonIdentityManagement iamClient,
			DeleteRolePolicyRequest deleteRolePolicyRequest)throws AmazonIdentityManagementException, IllegalArgumentException, Exception {
			IAMUtil.checkForRequiredObject(iamClient, "iamClient");
			return iamClient.deleteRolePolicy(deleteRolePolicyRequest);
		
	}

}
