package eldevan.connector.aws;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListGroupsResult;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListRolesResult;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListUsersResult;
import com.amazonaws.services.identitymanagement.model.Role;
import com.amazonaws.services.identitymanagement.model.User;
import connector.common.Util;
import connector.services.aws.IAMGroupService;
import connector.services.aws.IAMRoleService;
import connector.services.aws.IAMUserService;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Pages through the IAM users, roles and groups of one account and builds inline-policy maps keyed
 * by "<arn>:InlinePolicy:<policyName>". The paging position lives in the shared marker field, not
 * in the callers' arguments.
 */
public class AWSConnectorHelper {
	private static Log log;

	AmazonIdentityManagement iamClient;

	/**
	 * Next-page marker shared by all three getAll*InlinePolicy methods. It is null when no page is
	 * pending, so one entity type should reach its end before paging of another starts.
	 */
	String marker;

	String groupServiceClassName;
	IAMGroupService _groupServ;
	String iamRoleServiceClassName;
	IAMRoleService iamRoleServ;
	String iamUserServiceClassName;
	IAMUserService _iamUserServ;
	Map<String, Exception> exceptionMap;

	/**
	 * Adds the entries of the temporary map to the inline policy map.
	 * 
	 * @param inlinePolicyMap
	 * @param tempMap
	 * @return Map the inline policy map
	 */
	private Map<String, Map<String, Object>> populateInlinePolicyMap(
			Map<String, Map<String, Object>> inlinePolicyMap,
			Map<String, Map<String, Object>> tempMap) {
		// A null or empty tempMap leaves inlinePolicyMap unchanged. Keys already present are
		// overwritten by tempMap's entries. The same instance is returned, not a copy.
		if (!Util.isEmpty(tempMap)) {
			inlinePolicyMap.putAll(tempMap);
		}
		return inlinePolicyMap;
	}

	/**
	 * Fetches one chunk of users and returns their inline policies, or null when the chunk is
	 * empty or any step fails. Callers repeat until the done flag is set.
	 */
	public Map<String, Map<String, Object>> getAllUserInlinePolicy(
			int chunkSize, String marker) {
		String exceptionMessage = "";
		
		Map<String, Map<String, Object>> iamUserInlinePolicyMap = null;
		try {

			// The marker argument is replaced by the field, so each call resumes where the
			// previous call stopped.
			marker = this.marker;
			_iamUserServ = (IAMUserService) getServiceClass(iamUserServiceClassName);
			ListUsersResult userResult = null;
			userResult = _iamUserServ.getUserListResult(iamClient, null,
					marker, chunkSize);
			// A truncated result keeps its marker for the next call. Otherwise the done flag is
			// set and the marker cleared, so the next pass starts from the first page.
			if (userResult.isTruncated()) {
				this.marker = userResult.getMarker();
				if (log.isDebugEnabled())
					log.debug("Fetching next chunk of users inline policy");
			} else {
				setDoneWithUserInlinePolicyAggregation(true);
				this.marker = null;
				if (log.isDebugEnabled())
					log.debug("Done with inline policy aggregation associated to user of one account");
			}
			// The current chunk is still processed after the done flag is set, so the last page is
			// not lost.
			List<com.amazonaws.services.identitymanagement.model.User> iamUserList = _iamUserServ
					.getUserList(userResult);

			iamUserInlinePolicyMap = getIAMUsersInlinePolicyDetailMap(iamUserList);

		} catch (Exception e) {
			// Any failure, including one from a single policy lookup, discards the whole chunk and
			// ends paging for this type. The caller then gets null rather than a partial map.
			setDoneWithUserInlinePolicyAggregation(true);
			exceptionMessage = "User's Inline Policy Aggregation Error";
			setErrorMessage(e, exceptionMessage);

		}
		return iamUserInlinePolicyMap;
	}

	public Map<String, Map<String, Object>> getAllRoleInlinePolicy(
			int chunkSize, String marker) {
		String exceptionMessage = "";

		Map<String, Map<String, Object>> iamRoleInlinePolicyMap = null;

		try {
			// Same paging rules as getAllUserInlinePolicy, applied to roles.
			marker = this.marker;
			iamRoleServ = (IAMRoleService) getServiceClass(iamRoleServiceClassName);
			ListRolesResult roleResult = null;
			roleResult = iamRoleServ.getRoleListResult(iamClient, null, marker,
					chunkSize);
			if (roleResult.isTruncated()) {
				this.marker = roleResult.getMarker();
				if (log.isDebugEnabled())
					log.debug("Fetching next chunk of roles inline policy");
			} else {
				setDoneWithRoleInlinePolicyAggregation(true);
				this.marker = null;
				if (log.isDebugEnabled())
					log.debug("Done with inline policy aggregation associated to role    of one account");
			}
			List<com.amazonaws.services.identitymanagement.model.Role> iamRoleList = iamRoleServ
					.getRoleList(roleResult);

			iamRoleInlinePolicyMap = getIAMRoleInlinePolicyDetailMap(iamRoleList);

		} catch (Exception e) {
			setDoneWithRoleInlinePolicyAggregation(true);
			exceptionMessage = "Role's Inline Policy Aggregation Error";
			setErrorMessage(e, exceptionMessage);

		}

		return iamRoleInlinePolicyMap;

	}

	public Map<String, Map<String, Object>> getAllGroupInlinePolicy(
			int chunkSize, String marker) {
		String exceptionMessage = "";

		Map<String, Map<String, Object>> iamGroupInlinePolicyMap = null;

		try {

			// Same paging rules as getAllUserInlinePolicy, applied to groups.
			marker = this.marker;
			_groupServ = (IAMGroupService) getServiceClass(groupServiceClassName);
			ListGroupsResult groupResult = null;
			groupResult = _groupServ.getGroupListResult(iamClient, null,
					marker, chunkSize);
			if (groupResult.isTruncated()) {
				this.marker = groupResult.getMarker();
				if (log.isDebugEnabled())
					log.debug("Fetching next chunk of group inline policy");
			} else {
				setDoneWithGroupInlinePolicyAggregation(true);
				this.marker = null;
				if (log.isDebugEnabled())
					log.debug("Done with inline policy aggregation associated to group of one account");
			}
			List<com.amazonaws.services.identitymanagement.model.Group> iamRoleList = _groupServ
					.getGroupList(groupResult);

			iamGroupInlinePolicyMap = getIAMGroupInlinePolicyDetailMap(iamRoleList);

		} catch (Exception e) {
			setDoneWithGroupInlinePolicyAggregation(true);
			exceptionMessage = "Group's Inline Policy Aggregation Error";
			setErrorMessage(e, exceptionMessage);

		}

		return iamGroupInlinePolicyMap;
	}

	/**
	 * Records the aggregation error under the given message.
	 * 
	 * @param e
	 * @param exceptionMessage
	 */
	private void setErrorMessage(Exception e, String exceptionMessage)  {
		
		try {
			// Only an exception that leaves thowAnExceptionForAggregation is recorded. The key is
			// the message, so a later failure of the same type replaces the earlier entry.
			thowAnExceptionForAggregation(e);
		} catch (Exception ex) {
			exceptionMap.put(exceptionMessage, ex);
		}

	}

	/*
	 * This will create the JSON doc for each group - returns inline policy
	 */
	public Map<String,Map<String,Object>> getIAMGroupInlinePolicyDetailMap(
			List<com.amazonaws.services.identitymanagement.model.Group> groupLs)
			throws AmazonIdentityManagementException,
			IllegalArgumentException, Exception {
		// Stays null for a null or empty list. Callers must handle null rather than an empty map.
		Map<String,Map<String,Object>> masterPolicyMap = null;
		Map<String,Object> policyMap = null;

		if (!Util.isEmpty(groupLs)) {

			masterPolicyMap = new HashMap<String,Map<String,Object>>();

			for (com.amazonaws.services.identitymanagement.model.Group g : groupLs) {

				String policyid = null;

				String groupArn = g.getArn();
				String groupName = g.getGroupName();
				ListGroupPoliciesRequest req = new ListGroupPoliciesRequest();
				req.setGroupName(groupName);

				ListGroupPoliciesResult res = new ListGroupPoliciesResult();
				// An IAM exception from this call or from getGroupPolicy is not caught here. It
				// aborts the whole list and reaches the caller.
				res = iamClient.listGroupPolicies(req);
				// find the list of inline policy names for this group
				List<String> inlinepolicyNamesList = res.getPolicyNames();

				// get each policy document
				for (String inlinePN : inlinepolicyNamesList) {
					policyMap = new HashMap<String,Object>();
					
					policyMap.put("Name", inlinePN);
					// Id is unique per group and policy name, for example
					// "arn:aws:iam::123456789012:group/dev" with policy "ReadS3" gives
					// "arn:aws:iam::123456789012:group/dev:InlinePolicy:ReadS3".
					policyid = groupArn + ":" + "InlinePolicy" + ":" + inlinePN;
					policyMap.put("Id", policyid);

					// get the policy doc for this inline policy
					GetGroupPolicyRequest reqPerPolicy = new GetGroupPolicyRequest();
					reqPerPolicy.setGroupName(groupName);
					reqPerPolicy.setPolicyName(inlinePN);

					GetGroupPolicyResult resPerPolicy = new GetGroupPolicyResult();
					resPerPolicy = iamClient.getGroupPolicy(reqPerPolicy);

					String jsonDoc = resPerPolicy.getPolicyDocument();
					if (log.isDebugEnabled()) {
						log.debug("group name is " + groupName);
						log.debug("policy name is " + inlinePN);
					}
					// With a null document, the entry still holds Name and Id but has no
					// PolicyJSON.
					if (jsonDoc != null) {
						try {
							// IAM returns policy documents URL-encoded, so this decode turns
							// "%7B%22Version%22" into "{\"Version\"". URLDecoder also turns '+'
							// into a space. If decoding fails, PolicyJSON is left out but the
							// entry is kept.
							jsonDoc = URLDecoder.decode(jsonDoc, "UTF-8");
							policyMap.put("PolicyJSON", jsonDoc);
							
							// permissions of the inline policies of groups
							if (Util.isNotNullOrEmpty(jsonDoc)) {
								try {
									AWSPolicyPermissionParser permissionParser = new AWSPolicyPermissionParser(jsonDoc);
									Object permissionList = permissionParser.getAll();
									if (permissionList != null) {
										policyMap.put("*permissions*", permissionParser.getAll());
									}
								} catch (Exception ex) {
									if (log.isErrorEnabled()) {
										log.error ("Got exception while creating direct permission for Inline policy::" + policyid, ex);
									}
								}
							}
							
							if (log.isDebugEnabled())
								log.debug("Json doc is " + jsonDoc);
						} catch (Exception e) {
							if (log.isDebugEnabled())
								log.debug("Not able to get policy document for inline policy "
										+ inlinePN);
						}
					}
					// Every listed policy name gets an entry, even when its document could not be
					// read or decoded.
					masterPolicyMap.put(policyid, policyMap);

				}

			}

		}
		return masterPolicyMap;
	}

	/*
	 * This will create the JSON doc for each role - returns inline policy
	 */
	public Map<String,Map<String,Object>> getIAMRoleInlinePolicyDetailMap(List<Role> roleLs)
			throws AmazonIdentityManagementException,
			IllegalArgumentException, Exception {
		// Same structure and null rule as getIAMGroupInlinePolicyDetailMap, applied to roles.
		Map<String,Map<String,Object>> masterPolicyMap = null;
		Map<String,Object> policyMap = null;

		if (!Util.isEmpty(roleLs)) {

			masterPolicyMap = new HashMap<String,Map<String,Object>>();

			for (Role role : roleLs) {

				String policyid = null;

				String roleArn = role.getArn();
				String roleName = role.getRoleName();
				ListRolePoliciesRequest req = new ListRolePoliciesRequest();
				req.setRoleName(roleName);

				ListRolePoliciesResult res = new ListRolePoliciesResult();
				// IAM exceptions from listing or reading role policies propagate and abort the
				// whole list.
				res = iamClient.listRolePolicies(req);
				// find the list of inline policy names for this role
				List<String> inlinepolicyNamesList = res.getPolicyNames();

				// get each policy document
				for (String inlinePN : inlinepolicyNamesList) {
					policyMap = new HashMap<String,Object>();

					policyMap.put("Name", inlinePN);
					// Id example: "arn:aws:iam::123456789012:role/app" with policy "Logs" gives
					// "arn:aws:iam::123456789012:role/app:InlinePolicy:Logs".
					policyid = roleArn + ":" + "InlinePolicy" + ":" + inlinePN;
					policyMap.put("Id", policyid);

					// get the policy doc for this inline policy
					GetRolePolicyRequest reqPerPolicy = new GetRolePolicyRequest();
					reqPerPolicy.setRoleName(roleName);
					reqPerPolicy.setPolicyName(inlinePN);

					GetRolePolicyResult resPerPolicy = new GetRolePolicyResult();
					resPerPolicy = iamClient.getRolePolicy(reqPerPolicy);

					String jsonDoc = resPerPolicy.getPolicyDocument();
					if (log.isDebugEnabled()) {
						log.debug("role name is " + roleName);
						log.debug("policy name is " + inlinePN);
					}
					if (jsonDoc != null) {
						try {
							jsonDoc = URLDecoder.decode(jsonDoc, "UTF-8");
							policyMap.put("PolicyJSON", jsonDoc);
							
							// permissions of the inline policies of roles
							if (Util.isNotNullOrEmpty(jsonDoc)) {
								try {
									AWSPolicyPermissionParser permissionParser = new AWSPolicyPermissionParser(jsonDoc);
									Object permissionList = permissionParser.getAll();
									if (permissionList != null) {
										policyMap.put("*permissions*", permissionParser.getAll());
									}
								} catch (Exception ex) {
									if (log.isErrorEnabled()) {
										log.error ("Got exception while creating direct permission for Inline policy::" + policyid, ex);
									}
								}
							}
							
							if (log.isDebugEnabled())
								log.debug("Json doc is " + jsonDoc);
						} catch (Exception e) {
							if (log.isDebugEnabled())
								log.debug("Not able to get policy document for inline policy "
										+ inlinePN);
						}
					}
					masterPolicyMap.put(policyid, policyMap);

				}

			}

		}

		return masterPolicyMap;
	}

	/*
	 * This will create the JSON doc for each user - returns inline policy
	 */
	public Map<String,Map<String,Object>> getIAMUsersInlinePolicyDetailMap(
			List<User> userLs) throws AmazonIdentityManagementException,
			IllegalArgumentException, Exception {
		// Same structure and null rule as the group variant, applied to users.
		Map<String,Map<String,Object>> masterPolicyMap = null;
		Map<String,Object> policyMap = null;

		if (!Util.isEmpty(userLs)) {

			masterPolicyMap = new HashMap<String,Map<String,Object>>();

			for (User u : userLs) {

				String policyid = null;

				String userArn = u.getArn();
				String userName = u.getUserName();
				ListUserPoliciesRequest req = new ListUserPoliciesRequest();
				req.setUserName(userName);

				ListUserPoliciesResult res = new ListUserPoliciesResult();
				// IAM exceptions from listing or reading user policies propagate and abort the
				// whole list.
				res = iamClient.listUserPolicies(req);
				// find the list of inline policy names for this user
				List<String> inlinepolicyNamesList = res.getPolicyNames();

				// get each policy document
				for (String inlinePN : inlinepolicyNamesList) {
					policyMap = new HashMap<String,Object>();

					policyMap.put("Name", inlinePN);
					// Id example: "arn:aws:iam::123456789012:user/alice" with policy "Admin" gives
					// "arn:aws:iam::123456789012:user/alice:InlinePolicy:Admin".
					policyid = userArn + ":" + "InlinePolicy" + ":" + inlinePN;
					policyMap.put("Id", policyid);

					// get the policy doc for this inline policy
					GetUserPolicyRequest reqPerPolicy = new GetUserPolicyRequest();
					reqPerPolicy.setUserName(userName);
					reqPerPolicy.setPolicyName(inlinePN);

					GetUserPolicyResult resPerPolicy = new GetUserPolicyResult();
					resPerPolicy = iamClient.getUserPolicy(reqPerPolicy);

					String jsonDoc = resPerPolicy.getPolicyDocument();
					if (log.isDebugEnabled()) {
						log.debug("user name is " + userName);
						log.debug("policy name is " + inlinePN);
					}
					if (jsonDoc != null) {
						try {
							jsonDoc = URLDecoder.decode(jsonDoc, "UTF-8");
							policyMap.put("PolicyJSON", jsonDoc);
							
							// permissions of the inline policies of users
							if (Util.isNotNullOrEmpty(jsonDoc)) {
								try {
									AWSPolicyPermissionParser permissionParser = new AWSPolicyPermissionParser(jsonDoc);
									Object permissionList = permissionParser.getAll();
									if (permissionList != null) {
										policyMap.put("*permissions*", permissionParser.getAll());
									}
								} catch (Exception ex) {
									if (log.isErrorEnabled()) {
										log.error ("Got exception while creating direct permission for Inline policy::" + policyid, ex);
									}
								}
							}
							
							if (log.isDebugEnabled())
								log.debug("Json doc is " + jsonDoc);
						} catch (Exception e) {
							// Unlike the group and role variants, a decode failure here is logged
							// at error level with the exception.
							if (log.isErrorEnabled())
								log.error(
										"Unable to get policy document for inline policy "
												+ inlinePN, e);
						}
					}
					masterPolicyMap.put(policyid, policyMap);

				}

			}

		}

		return masterPolicyMap;
	}

}
