package eldevan.connector.aws;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.CreatePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.Group;
import com.amazonaws.services.identitymanagement.model.ListGroupsForUserResult;
import com.amazonaws.services.identitymanagement.model.ListPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListUsersResult;
import com.amazonaws.services.identitymanagement.model.MalformedPolicyDocumentException;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.identitymanagement.model.Policy;
import com.amazonaws.services.identitymanagement.model.RemoveUserFromGroupRequest;
import com.amazonaws.services.identitymanagement.model.User;
import com.amazonaws.services.organizations.model.AWSOrganizationsException;
import connector.common.Util;
import connector.services.aws.IAMGroupService;
import connector.services.aws.IAMPolicyService;
import connector.services.aws.IAMUserService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectionFailedException;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import eldevan.connector.aws.service.AWSExceptionHandlerService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the IAM client, the loaded service classes and the paging marker shared between
 * aggregation calls; an instance is not meant for concurrent paging.
 */
public class AWSConnectorHelper {

	private static Log log = LogFactory.getLog(AWSConnectorHelper.class);

	AWSExceptionHandlerService _exceptionService;

	private AWSExceptionHandlerService.ExceptionOperationTypes _currOpType;

	AmazonIdentityManagement iamClient;

	String policyServiceClassName;

	String iamUserServiceClassName;

	IAMGroupService _groupServ;

	IAMPolicyService policyServ;

	IAMUserService _iamUserServ;

	List<String> attr;

	String marker;

	String objectType;

	ConnectorConfig appl;

	public void detachGroupManagedPolicy(String policyArn, String groupName) throws AmazonIdentityManagementException, Exception {

		// _groupServ is used below, so the group service is set up first.
		initializeIAMGroupService();
		DetachGroupPolicyRequest req = new DetachGroupPolicyRequest();
		req.setGroupName(groupName);
		req.setPolicyArn(policyArn);

		_groupServ.removeGroupManagedPolicy(iamClient, req);
	}

	/**
	 * This method will be use to retrieve Group ARN against each group in group list
	 * 
	 * @param groups
	 * @return
	 */
	public List<String> getGroupARNFromGroups(List<Group> groups, boolean _isNativeIdentityARN) {

		// Returns null, not an empty list, when the input is null or empty.
		List<String> groupNameList = null;

		if (!Util.isEmpty(groups)) {
			groupNameList = new ArrayList<String>();

			for (Group group : groups) {

				// The flag decides whether ARNs or plain group names are returned.
				if (_isNativeIdentityARN) {
					groupNameList.add(group.getArn());
				} else {
					groupNameList.add(group.getGroupName());
				}

			}
		}

		return groupNameList;
	}

	/**
	 * This method will be use to get list of group object for the provided user.
	 * 
	 * @param userName
	 * @return
	 * @throws AmazonIdentityManagementException
	 * @throws IllegalArgumentException
	 * @throws Exception
	 */
	public List<Group> getGroupsForUsers(String userName) throws AmazonIdentityManagementException, IllegalArgumentException, Exception {

		// This local marker is separate from the field, so this loop never changes the paging
		// state of the aggregation methods.
		String marker = null;
		List<Group> groups = new ArrayList<Group>();
		ListGroupsForUserResult result = null;

		boolean isGroupsForUserDone = false;

		// Pages through the groups: the first call passes a null marker, and each truncated page
		// passes its marker on until a page comes back untruncated.
		while (!isGroupsForUserDone) {
			result = _iamUserServ.getGroupsForUsers(iamClient, userName, null, marker);
			groups.addAll(_iamUserServ.getListOfGroupsForUser(result));
			if (result.isTruncated()) {
				marker = result.getMarker();
			} else {
				isGroupsForUserDone = true;
			}
		}
		return groups;

	}

	/**
	 * This method is used to get all GroupManaged Policy from AWS via aws-sdk api.
	 * 
	 * @param groupName
	 * @return Map<String,List<String>>
	 * @throws Exception
	 */
	public Map<String, List<String>> getAllGroupManagedPolicy(String groupName) throws Exception {

		initializeIAMGroupService();
		Map<String, List<String>> managedPoliciesMap;

		managedPoliciesMap = _groupServ.getGroupManagedPolicy(iamClient, groupName);

		return managedPoliciesMap;
	}

	/**
	 * Sets up the attribute list of strings attr from schema.
	 * 
	 * @param objectType
	 */
	public void initializeSchemaAttribute(String objectType) {

		// The attribute list is left as it was when there is no config or no schema for the type.
		if (appl != null) {
			Schema schema = appl.getSchema(objectType);
			if (schema != null) {
				attr = schema.getAttributeNames();
			}
		}

	}

	/**
	 * This method is used to get all Group Inline Policy permissions from AWS via aws-sdk api.
	 * 
	 * @param groupName
	 * @param arn
	 * @return List<String>
	 * @throws Exception
	 */
	public List<String> getAllGroupInlinePolicy(String groupName, String arn) throws Exception {
		initializeIAMGroupService();
		List<String> permissionList;
		permissionList = _groupServ.getGroupInlinePolicy(iamClient, groupName, arn);
		return permissionList;
	}

	/**
	 * This method is use to delete AWS group from AWS
	 * 
	 * @param nativeIdentity
	 * @throws NoSuchEntityException
	 * @throws Exception
	 */
	public void deleteGroup(String nativeIdentity) throws NoSuchEntityException, Exception {

		// Order matters: IAM refuses to delete a group that still has members or attached managed
		// or inline policies, so all three are cleared before the group itself is deleted.
		initializeIAMGroupService();
		// UserListFromGroup
		deleteUsersInGroup(nativeIdentity);
		// GroupManagedPolicy
		removeManagedPolicyInGroup(nativeIdentity);

		// GroupInlinePolicy
		removeInlinePolicyInGroup(nativeIdentity);

		_groupServ.deleteIAMGroup(iamClient, nativeIdentity);
	}

	/**
	 * This method is use to remove the group's userList mapping
	 * 
	 * @param groupName
	 * @throws NoSuchEntityException
	 * @throws Exception
	 */
	public void deleteUsersInGroup(String groupName) throws NoSuchEntityException, Exception {

		// Uses _groupServ without initializing it, so the group service must already be set up, as
		// deleteGroup does.
		List<User> usersInGroup = _groupServ.getUsersInGroup(iamClient, groupName);
		if (!Util.isEmpty(usersInGroup)) {
			for (User user : usersInGroup) {
				RemoveUserFromGroupRequest req = new RemoveUserFromGroupRequest();
				req.setGroupName(groupName);
				req.setUserName(user.getUserName());
				_groupServ.removeUserFromGroup(iamClient, req);
			}
		}

	}

	/**
	 * This method is use to remove the group's managed policy
	 * 
	 * @param groupName
	 * @throws Exception
	 */
	public void removeManagedPolicyInGroup(String groupName) throws Exception {

		// Like deleteUsersInGroup, this expects _groupServ to be initialized already.
		Map<String, List<String>> policyMap = _groupServ.getGroupManagedPolicy(iamClient, groupName);
		if (!Util.isEmpty(policyMap)) {
			// AWS managed and customer managed ARNs are merged so both kinds are detached the same
			// way; a missing key is skipped.
			List<String> managedPolicyList = new ArrayList<String>();
			if (policyMap.get("AWSManagedPolicies") != null) {
				managedPolicyList.addAll(Util.otol(policyMap.get("AWSManagedPolicies")));
			}
			if (policyMap.get("CustomerManagedPolicies") != null) {
				managedPolicyList.addAll(Util.otol(policyMap.get("CustomerManagedPolicies")));
			}
			for (String policyArn : managedPolicyList) {
				DetachGroupPolicyRequest req = new DetachGroupPolicyRequest();
				req.setGroupName(groupName);
				req.setPolicyArn(policyArn);
				_groupServ.removeGroupManagedPolicy(iamClient, req);

			}
		}
	}

	/**
	 * This method is use to remove the group's inline policy
	 * 
	 * @param groupName
	 * @throws Exception
	 */
	public void removeInlinePolicyInGroup(String groupName) throws Exception {

		List<String> inlinePolicyList = _groupServ.getGroupInlinePoliciesName(iamClient, groupName);
		if (!Util.isEmpty(inlinePolicyList)) {

			for (String policyName : inlinePolicyList) {
				DeleteGroupPolicyRequest req = new DeleteGroupPolicyRequest();
				req.setGroupName(groupName);
				// Keeps only the text after the last ':'; a name with no colon is kept whole,
				// because lastIndexOf returns -1 and the substring starts at 0.
				policyName = policyName.substring(policyName.lastIndexOf(":") + 1, policyName.length());
				req.setPolicyName(policyName);
				_groupServ.removeInlinePolicyFromGroup(iamClient, req);
			}

		}

	}

	/**
	 * This method will be use to retrieve IAMUser's detail map with their ARN against each one.
	 * 
	 * @param userLs
	 * @return
	 * @throws Exception
	 * @throws IllegalArgumentException
	 * @throws AmazonIdentityManagementException
	 */
	public Map<String, Map<String, Object>> getIAMUsersDetailMap(List<User> userLs, boolean _isNativeIdentityARN) throws AmazonIdentityManagementException, IllegalArgumentException, Exception {

		// Returns null when the input list is null or empty.
		Map<String, Map<String, Object>> map = null;

		if (!Util.isEmpty(userLs)) {
			map = new HashMap<String, Map<String, Object>>();
			Map<String, Object> userMap = null;
			for (User user : userLs) {
				userMap = getIAMUserDetails(user, _isNativeIdentityARN);
				// Entries are always keyed by ARN, whatever the flag; users whose detail map is
				// empty are left out.
				if (!Util.isEmpty(userMap))
					map.put(user.getArn(), userMap);
			}
		}

		return map;
	}

	/**
	 * This method is used to get one page of IAM users from AWS via aws-sdk api.
	 * 
	 * @param pageSize
	 * @param marker
	 * @param _isNativeIdentityARN
	 * @return
	 */
	public Map<String, Map<String, Object>> getAllIamUsers(int pageSize, String marker, boolean _isNativeIdentityARN) {

		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;

		Map<String, Map<String, Object>> iamUserMap = null;

		try {

			_iamUserServ = (IAMUserService) getServiceClass(iamUserServiceClassName);
			ListUsersResult userResult = null;

			userResult = _iamUserServ.getUserListResult(iamClient, null, marker, pageSize);
			// Stores the marker in the field so the caller can ask for the next page after this
			// one returns.
			this.marker = userResult.getMarker();

			List<User> iamUserList = _iamUserServ.getUserList(userResult);
			iamUserMap = getIAMUsersDetailMap(iamUserList, _isNativeIdentityARN);

		} catch (Exception e) {
			// If no exception escapes the handler, this method returns the null map.
			thowAnExceptionForAggregation(e);
		}
		return iamUserMap;

	}

	/**
	 * Logs an aggregation failure, hands authentication errors to the exception service and turns
	 * client side errors into a ConnectionFailedException.
	 * 
	 * @param e
	 */
	public void thowAnExceptionForAggregation(Exception e) {
		log.error("Exception in Aggregation for objectType " + objectType, e);
		AmazonServiceException ex;
		// Only these three IAM or Organizations error codes go to the exception service; other
		// service errors are only logged here.
		if (e instanceof AmazonIdentityManagementException || e instanceof AWSOrganizationsException) {
			ex = (AmazonServiceException) e;
			if (ex.getErrorCode().equalsIgnoreCase("AccessDenied")) {
				_exceptionService.handleException(e, null, _currOpType);
			}
			if (ex.getErrorCode().equalsIgnoreCase("SignatureDoesNotMatch")) {
				_exceptionService.handleException(e, null, _currOpType);
			}
			if (ex.getErrorCode().equalsIgnoreCase("InvalidClientTokenId")) {
				_exceptionService.handleException(e, null, _currOpType);
			}
		}
		// Any SdkClientException, including its subclasses, ends as a ConnectionFailedException;
		// other exceptions return normally.
		if (e instanceof SdkClientException) {
			throw new ConnectionFailedException(e.getMessage(), null, null);
		}
	}

	/**
	 * This method will be used to get all pagenated policy and it's attributes from aws.
	 * 
	 * @param pageSize
	 * @param marker
	 * @param objectType
	 * @return
	 */
	public Map<String, Map<String, Object>> getAllPolicies(int pageSize, String marker, String objectType) {

		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
		Map<String, Map<String, Object>> policyMap = null;

		try {

			if (policyServ == null)
				policyServ = (IAMPolicyService) getServiceClass(policyServiceClassName);

			ListPoliciesResult policyResult = null;
			ListPoliciesRequest listPoliciesRequest = new ListPoliciesRequest();

			// The match is case-insensitive; any other object type lists customer managed policies
			// through the "Local" scope.
			if (objectType.equalsIgnoreCase("AWSManagedPolicy")) {

				listPoliciesRequest.setScope("AWS");
			} else {
				listPoliciesRequest.setScope("Local");
			}
			policyResult = policyServ.getPolicyListResult(iamClient, listPoliciesRequest, marker, pageSize);
			// As with users, the marker is kept in the field for fetching the next page.
			this.marker = policyResult.getMarker();

			List<Policy> policyList = policyServ.getPolicyList(policyResult);
			policyMap = getPolicyDetailMap(policyList);

		} catch (Exception e) {
			thowAnExceptionForAggregation(e);
		}
		return policyMap;

	}

	/**
	 * This method will be used to get an IAM policy and it's attributes from aws.
	 * 
	 * @param policyARN
	 * @return
	 * @throws Exception
	 * @throws ConnectorException
	 * @throws ObjectNotFoundException
	 */
	public Map<String, Object> getPolicy(String policyARN) throws ObjectNotFoundException, ConnectorException, Exception {

		Map<String, Object> policyDetailMap = null;

		try {
			if (policyServ == null)
				policyServ = (IAMPolicyService) getServiceClass(policyServiceClassName);

			Policy policy = policyServ.getPolicy(iamClient, policyARN);
			// A null policy leaves the result null rather than an empty map.
			if (policy != null)
				policyDetailMap = getPolicyDetail(policy);

		} catch (Exception e) {

			// A missing policy becomes ObjectNotFoundException; every other failure is wrapped as
			// a ConnectorException.
			if (e instanceof NoSuchEntityException) {
				throw new ObjectNotFoundException(policyARN + " doesn't exist on AWS system- ", e);
			} else {
				throw new ConnectorException("Failed to retrieve policy " + policyARN + ". Exception -", e);
			}

		}

		return policyDetailMap;
	}

	/**
	 * This method will be use to create new policy on AWS.
	 * 
	 * @param items
	 * @return
	 * @throws ConnectorException
	 * @throws InvalidRequestException
	 */
	public String createIAMPolicy(List<Item> items) throws ConnectorException, InvalidRequestException {

		String policyARN = null;
		String policyName = null;
		try {

			// The policy service is loaded again on every create, replacing any service already
			// held.
			policyServ = (IAMPolicyService) getServiceClass(policyServiceClassName);
			CreatePolicyRequest createPolicyRequest = formCreatePolicyReq(items);
			// The name is read before the create call so the invalid-JSON message can include it;
			// it is still null if building the request fails.
			policyName = createPolicyRequest.getPolicyName();
			policyARN = policyServ.createPolicy(iamClient, createPolicyRequest);

		} catch (Exception e) {
			if (e instanceof MalformedPolicyDocumentException) {
				log.error("PolicyDocument contains invalid JSON: ", e);
				throw new InvalidRequestException("Policy " + policyName + " contains invalid JSON PolicyDocument. " + e);
			} else {
				log.error("Failed to create AWS customer managed policy. ", e);
				throw new ConnectorException("Failed to create AWS Customer Managed Policy. ", e);
			}

		}

		return policyARN;
	}

}
