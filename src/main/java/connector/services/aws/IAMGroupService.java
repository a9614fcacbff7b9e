/*
 * Wraps IAM group calls, each taking the client as an argument, so nothing is kept between calls.
 * Listing comes in two halves: getGroupListResult fetches one page and getGroupList copies its
 * groups, so a full listing needs one call per page with the previous marker. getUsersInGroup and
 * getGroupManagedPolicy instead page internally until IsTruncated is no longer true. Inline
 * policies become synthetic ids built from a caller-supplied ARN. The write methods pass the
 * caller's request straight to the client after the client check.
 */
package connector.services.aws;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.AttachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.CreateGroupRequest;
import com.amazonaws.services.identitymanagement.model.CreateGroupResult;
import com.amazonaws.services.identitymanagement.model.DeleteGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.DeleteGroupRequest;
import com.amazonaws.services.identitymanagement.model.DeleteGroupResult;
import com.amazonaws.services.identitymanagement.model.DetachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetGroupRequest;
import com.amazonaws.services.identitymanagement.model.GetGroupResult;
import com.amazonaws.services.identitymanagement.model.Group;
import com.amazonaws.services.identitymanagement.model.ListAttachedGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedGroupPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListGroupsRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupsResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.identitymanagement.model.RemoveUserFromGroupRequest;
import com.amazonaws.services.identitymanagement.model.RemoveUserFromGroupResult;
import com.amazonaws.services.identitymanagement.model.User;

import connector.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless wrapper around IAM group calls, in the form of IAMRoleService. The IAM client is passed
 * in on every call.
 */
public class IAMGroupService {

	/**
	 * Copies the page's groups into a new list, so adding to or removing from it leaves the page
	 * result as IAM returned it.
	 */
	public List<Group> getGroupList(ListGroupsResult result) {
		List<Group> groupList = new ArrayList<Group>();
		for (Group group : Util.iterate(result.getGroups())) {
			groupList.add(group);
		}
		return groupList;
	}

	/**
	 * One page of groups. A null request is replaced by a default one; an empty marker and a page
	 * size of 0 or less leave the request's own marker and MaxItems.
	 */
	public ListGroupsResult getGroupListResult(AmazonIdentityManagement iamClient, ListGroupsRequest req,
			String requestMarker, int pageSize) throws IllegalArgumentException, AmazonIdentityManagementException, Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		// When given, the caller's own request object is reused and mutated, so the marker and
		// MaxItems set below stay on it for the next call.
		if (IAMUtil.isObjectNull(req)) {
			req = new ListGroupsRequest();
		}
		// Example: the marker from page 1 set here fetches page 2. An empty or null marker fetches
		// the first page, unless the request already carried a marker.
		if (!Util.isEmpty(requestMarker)) {
			req.setMarker(requestMarker);
		}
		// Example: 50 sets MaxItems to 50. A value of 0 or less leaves MaxItems unset on a new
		// request, so the service picks the page size.
		if (pageSize > 0) {
			req.setMaxItems(pageSize);
		}
		return iamClient.listGroups(req);
	}

	/**
	 * Reads one group by name; a missing group throws NoSuchEntityException.
	 */
	public Group getGroup(AmazonIdentityManagement iamClient, String groupName) throws NoSuchEntityException, Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		GetGroupResult result = iamClient.getGroup(new GetGroupRequest().withGroupName(groupName));
		// A null result yields null rather than an exception.
		return (result != null) ? result.getGroup() : null;
	}

	/**
	 * All members of the group, every page of GetGroup.
	 */
	public List<User> getUsersInGroup(AmazonIdentityManagement iamClient, String groupName) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		List<User> users = new ArrayList<User>();
		GetGroupRequest req = new GetGroupRequest().withGroupName(groupName);
		GetGroupResult result;
		do {
			// The same request is reissued with the last page's marker, and each page's users are
			// appended. Example: 250 members over pages of 100 give three calls and one list of
			// 250. A null IsTruncated counts as the last page.
			result = iamClient.getGroup(req);
			users.addAll(result.getUsers());
			req.setMarker(result.getMarker());
		} while (result.isTruncated() != null && result.isTruncated());
		return users;
	}

	/**
	 * Splits the managed policies attached to the group into AWS managed and customer managed
	 * policy ARNs, as IAMRoleService.getRoleManagedPolicy does. Returns null when none is attached.
	 */
	public Map<String, List<String>> getGroupManagedPolicy(AmazonIdentityManagement iamClient, String groupName) {
		// Created lazily inside the loop, so the map stays null across pages that carry no
		// policies.
		Map<String, List<String>> managedPolicyMap = null;
		ListAttachedGroupPoliciesRequest req = new ListAttachedGroupPoliciesRequest().withGroupName(groupName);
		ListAttachedGroupPoliciesResult result;
		do {
			result = iamClient.listAttachedGroupPolicies(req);
			for (AttachedPolicy pol : Util.iterate(result.getAttachedPolicies())) {
				if (managedPolicyMap == null) {
					managedPolicyMap = new HashMap<String, List<String>>();
				}
				String policyArn = pol.getPolicyArn();
				// ARNs containing ":iam::aws:" go under AWSManagedPolicies; any other, including a
				// null or empty ARN, goes under CustomerManagedPolicies. Example:
				// arn:aws:iam::aws:policy/ReadOnlyAccess is AWS managed, while
				// arn:aws:iam::<account>:policy/Custom is customer managed.
				String kind = Util.isNotNullOrEmpty(policyArn) && policyArn.contains(":iam::aws:")
						? "AWSManagedPolicies" : "CustomerManagedPolicies";
				// Each kind's list is created on first use, so only kinds actually present appear
				// as keys.
				if (!managedPolicyMap.containsKey(kind)) {
					managedPolicyMap.put(kind, new ArrayList<String>());
				}
				managedPolicyMap.get(kind).add(policyArn);
			}
			// This page's marker feeds the next request. The loop ends when IsTruncated is null or
			// false.
			req.setMarker(result.getMarker());
		} while (result.isTruncated() != null && result.isTruncated());
		return managedPolicyMap;
	}

	/**
	 * Names of the group's inline policies.
	 */
	public List<String> getGroupInlinePoliciesName(AmazonIdentityManagement iamClient, String groupName) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		ListGroupPoliciesResult result = iamClient.listGroupPolicies(new ListGroupPoliciesRequest().withGroupName(groupName));
		// The result's own list is returned, not a copy.
		return result.getPolicyNames();
	}

	/**
	 * Builds one id per inline policy as arn + ":InlinePolicy:" + name, as
	 * IAMRoleService.getRoleInlinePolicy does for roles. Returns null when the group has none.
	 */
	public List<String> getGroupInlinePolicy(AmazonIdentityManagement iamClient, String groupName, String arn)
			throws Exception {
		List<String> inlinePolicyList = null;
		List<String> inlinePolicies = getGroupInlinePoliciesName(iamClient, groupName);
		if (!Util.isEmpty(inlinePolicies)) {
			inlinePolicyList = new ArrayList<String>();
			for (String inlinePolicy : inlinePolicies) {
				// Example: arn "arn:aws:iam::<account>:group/Dev" and policy "S3Read" give
				// "arn:aws:iam::<account>:group/Dev:InlinePolicy:S3Read". Ids follow the order IAM
				// returned the names in.
				inlinePolicyList.add(arn + ":" + "InlinePolicy" + ":" + inlinePolicy);
			}
		}
		return inlinePolicyList;
	}

	public CreateGroupResult createIAMGroup(AmazonIdentityManagement iamClient, CreateGroupRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		return iamClient.createGroup(req);
	}

	/**
	 * Only the name is sent. IAM refuses to delete a group that still has members or policies, so
	 * those have to be removed first.
	 */
	public DeleteGroupResult deleteIAMGroup(AmazonIdentityManagement iamClient, String groupName) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		return iamClient.deleteGroup(new DeleteGroupRequest().withGroupName(groupName));
	}

	public AttachGroupPolicyResult addPolicyToGroup(AmazonIdentityManagement iamClient, AttachGroupPolicyRequest req)
			throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		return iamClient.attachGroupPolicy(req);
	}

	/**
	 * Detaches a managed policy by ARN. Inline policies are deleted through
	 * removeInlinePolicyFromGroup instead.
	 */
	public DetachGroupPolicyResult removeGroupManagedPolicy(AmazonIdentityManagement iamClient,
			DetachGroupPolicyRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		return iamClient.detachGroupPolicy(req);
	}

	public DeleteGroupPolicyResult removeInlinePolicyFromGroup(AmazonIdentityManagement iamClient,
			DeleteGroupPolicyRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		return iamClient.deleteGroupPolicy(req);
	}

	/**
	 * Another name for removeInlinePolicyFromGroup; the client check happens there.
	 */
	public DeleteGroupPolicyResult deleteGroupInlinePolicy(AmazonIdentityManagement iamClient,
			DeleteGroupPolicyRequest req) throws Exception {
		return removeInlinePolicyFromGroup(iamClient, req);
	}

	/**
	 * Makes the same IAM call as IAMUserService.removeUserFromGroup, reachable from either
	 * service.
	 */
	public RemoveUserFromGroupResult removeUserFromGroup(AmazonIdentityManagement iamClient,
			RemoveUserFromGroupRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		return iamClient.removeUserFromGroup(req);
	}
}
