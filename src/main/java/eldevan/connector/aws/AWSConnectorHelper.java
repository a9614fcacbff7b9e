/*
 * Reads IAM users, groups, roles, managed and inline policies, and Organizations accounts,
 * organizational units and service control policies into attribute maps keyed by ARN. It also
 * creates, updates and deletes IAM users, groups, roles, policies and user credentials. Service
 * objects are created by reflection from stored class names and cached in fields on first use, and
 * every call works through iamClient or orgClient, so those must be set first. The attr list,
 * loaded from the configured schema by initializeSchemaAttribute, decides which extra lookups each
 * detail builder makes. Paged readers leave the next token in the shared marker field, and
 * inline-policy aggregation walks users, then groups, then roles using three done flags. Errors
 * are gathered in exceptionMap, which logAggregationSummary turns into a ConnectorException at the
 * end.
 */
package eldevan.connector.aws;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.Group;
import com.amazonaws.services.identitymanagement.model.ListEntitiesForPolicyResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.identitymanagement.model.Policy;
import com.amazonaws.services.identitymanagement.model.PolicyGroup;
import com.amazonaws.services.identitymanagement.model.PolicyRole;
import com.amazonaws.services.identitymanagement.model.Role;
import com.amazonaws.services.identitymanagement.model.User;
import connector.common.Util;
import connector.services.aws.IAMGroupService;
import connector.services.aws.IAMPolicyService;
import connector.services.aws.IAMRoleService;
import connector.services.aws.IAMUserService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import org.apache.commons.logging.Log;
import com.amazonaws.services.identitymanagement.model.AccessKeyLastUsed;
import com.amazonaws.services.identitymanagement.model.AttachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.CreateGroupRequest;
import com.amazonaws.services.identitymanagement.model.CreateGroupResult;
import com.amazonaws.services.identitymanagement.model.GetAccessKeyLastUsedRequest;
import com.amazonaws.services.identitymanagement.model.GetAccessKeyLastUsedResult;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesResult;
import org.apache.commons.logging.LogFactory;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.identitymanagement.model.CreatePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupsForUserResult;
import com.amazonaws.services.identitymanagement.model.ListPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListUsersResult;
import com.amazonaws.services.identitymanagement.model.MalformedPolicyDocumentException;
import com.amazonaws.services.identitymanagement.model.RemoveUserFromGroupRequest;
import com.amazonaws.services.organizations.model.AWSOrganizationsException;
import eldevan.ConnectionFailedException;
import eldevan.ConnectorConfig;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Schema;
import eldevan.connector.aws.service.AWSExceptionHandlerService;
import eldevan.connector.aws.serviceimpl.AWSExceptionHandler;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupsResult;
import com.amazonaws.services.identitymanagement.model.ListRolesResult;
import connector.common.JsonUtil;
import connector.common.logging.TraceConnector;
import java.net.URLDecoder;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyResult;
import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.model.Account;
import connector.services.aws.AWSAccountService;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesResult;
import com.amazonaws.services.organizations.model.InvalidInputException;
import com.amazonaws.services.organizations.model.ListAccountsResult;
import com.amazonaws.services.organizations.model.ListOrganizationalUnitsForParentResult;
import com.amazonaws.services.organizations.model.OrganizationalUnit;
import com.amazonaws.services.organizations.model.Parent;
import com.amazonaws.services.organizations.model.PolicySummary;
import com.amazonaws.services.organizations.model.Root;
import connector.services.aws.AWSOrganizationUnitService;
import connector.services.aws.IAMUtil;
import connector.services.aws.SCPService;
import java.util.Queue;
import com.amazonaws.services.identitymanagement.model.AccessKey;
import com.amazonaws.services.identitymanagement.model.AddUserToGroupRequest;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.CreateLoginProfileRequest;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.DetachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.EntityTemporarilyUnmodifiableException;
import com.amazonaws.services.identitymanagement.model.UpdateLoginProfileRequest;
import connector.common.logging.Untraced;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import com.amazonaws.services.identitymanagement.model.AccessKeyMetadata;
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
import connector.common.logging.ConnectorLog;
import com.amazonaws.services.identitymanagement.model.DeactivateMFADeviceRequest;
import com.amazonaws.services.identitymanagement.model.DeleteAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteLoginProfileRequest;
import com.amazonaws.services.identitymanagement.model.DeleteSSHPublicKeyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteServiceSpecificCredentialRequest;
import com.amazonaws.services.identitymanagement.model.DeleteSigningCertificateRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.MFADevice;
import java.util.Iterator;
import com.amazonaws.services.identitymanagement.model.DeleteRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.StatusType;
import com.amazonaws.services.identitymanagement.model.UpdateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.UpdateSSHPublicKeyRequest;
import com.amazonaws.services.identitymanagement.model.UpdateServiceSpecificCredentialRequest;
import com.amazonaws.services.identitymanagement.model.UpdateSigningCertificateRequest;


/**
 * Each instance carries mutable state between calls: the marker, the attr list, the three
 * inline-policy done flags, the organizational unit queue, the retry counter and exceptionMap. A
 * value one call leaves in these fields is read by the next call on the same instance, so calls
 * for different aggregations should not be interleaved on one helper.
 */
public class AWSConnectorHelper {

	/**
	 * Every IAM call goes through this client, either directly or handed to a service object; it
	 * stays null until setIamClient is called.
	 */
	AmazonIdentityManagement iamClient;
	/**
	 * Holds the class name that getServiceClass loads for the IAM user service; the constructor
	 * fills it and it is never reassigned in this class.
	 */
	String iamUserServiceClassName;

	/**
	 * The four service fields start null and are filled either by the initialize... methods, which
	 * load only when null, or directly by aggregation methods that reload them on every call.
	 */
	IAMGroupService _groupServ;
	IAMPolicyService policyServ;
	IAMUserService _iamUserServ;
	IAMRoleService iamRoleServ;

	/**
	 * Names of the schema attributes for the current object type; while it is null every optional
	 * lookup guarded by attr checks is skipped and only the base fields are filled.
	 */
	List<String> attr;
	/**
	 * Read only when thowAnExceptionForAggregation logs a failure, to name the object type in the
	 * message.
	 */
	String objectType;

	/**
	 * getAllInlinePolicy reads these flags to decide which entity type to page next; each is set
	 * to true when its type's last page is read or when reading that type fails, and
	 * setInlinePolicyBooleanAttributesToFalse clears all three.
	 */
	boolean doneWithUserInlinePolicyAggregation;
	boolean doneWithRoleInlinePolicyAggregation;
	boolean doneWithGroupInlinePolicyAggregation;

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	/**
	 * The services are loaded by class name (getServiceClass) on first use; these are their
	 * classes.
	 */
	public AWSConnectorHelper() {
		// Each class name comes from the service class's own getName, so getServiceClass later
		// loads exactly these classes by name.
		iamUserServiceClassName = IAMUserService.class.getName();
		groupServiceClassName = IAMGroupService.class.getName();
		policyServiceClassName = IAMPolicyService.class.getName();
		iamRoleServiceClassName = IAMRoleService.class.getName();
		awsAccountServiceClassName = AWSAccountService.class.getName();
		scpServiceClassName = SCPService.class.getName();
		awsOrganizationUnitServiceClassName = AWSOrganizationUnitService.class.getName();
		// The exception handler receives authentication-type errors from
		// thowAnExceptionForAggregation together with the current operation type.
		_exceptionService = new AWSExceptionHandler();
		// Starts empty rather than null so setErrorMessage can put into it without a null check.
		exceptionMap = new HashMap<String, Exception>();
	}

	public void setIamClient(AmazonIdentityManagement iamClient) {
		this.iamClient = iamClient;
	}

	public void setOrgClient(AWSOrganizations orgClient) {
		this.orgClient = orgClient;
	}

	/**
	 * The application configuration; initializeSchemaAttribute reads the schemas from it.
	 */
	public void setConfig(ConnectorConfig config) {
		// Stored under the field name appl; initializeSchemaAttribute does nothing while it is
		// null.
		this.appl = config;
	}

	/**
	 * Marker (next token) of the page read last, null or empty after the last page.
	 */
	public String getMarker() {
		return marker;
	}

	/**
	 * Inline policy aggregation errors of the current account, keyed by message.
	 */
	public Map<String, Exception> getExceptionMap() {
		// Returns the field itself rather than a copy, so the caller sees later additions until
		// resetExceptionMap swaps in a new map.
		return exceptionMap;
	}

	public void resetExceptionMap() {
		// Assigns a new map instead of clearing the old one, so a map obtained earlier through
		// getExceptionMap keeps its entries.
		exceptionMap = new HashMap<String, Exception>();
	}

	/**
	 * ARNs of the root and organizational units whose child units are still to be listed.
	 */
	public Queue<String> getOrgARNsQueue() {
		// Stays null until the first getAllOrganizationUnits call takes the root branch and
		// populateRootDetails creates the queue.
		return orgARNsQueue;
	}


	public void setDoneWithUserInlinePolicyAggregation(boolean doneInlinePolicyAggregation) {
		this.doneWithUserInlinePolicyAggregation = doneInlinePolicyAggregation;
	}

	public boolean getDoneWithUserInlinePolicyAggregation() {
		return doneWithUserInlinePolicyAggregation;
	}

	public void setDoneWithRoleInlinePolicyAggregation(boolean doneInlinePolicyAggregation) {
		this.doneWithRoleInlinePolicyAggregation = doneInlinePolicyAggregation;
	}

	public boolean getDoneWithRoleInlinePolicyAggregation() {
		return doneWithRoleInlinePolicyAggregation;
	}

	public void setDoneWithGroupInlinePolicyAggregation(boolean doneInlinePolicyAggregation) {
		this.doneWithGroupInlinePolicyAggregation = doneInlinePolicyAggregation;
	}

	public boolean getDoneWithGroupInlinePolicyAggregation() {
		return doneWithGroupInlinePolicyAggregation;
	}

	/**
	 * Uses the default-locale date and time format obtained fresh on each call; if formatting
	 * throws, the error is logged and null is returned, which fillValuesInMap then stores as a
	 * null value.
	 */
	public String formatDate(Date epoch) {
		String date = null;
		try {
			date = SimpleDateFormat.getDateTimeInstance().format(epoch);
		} catch (Exception e) {
			log.error("Got exception while conversion of date " + date, e);

		}
		return date;
	}

	/**
	 * Builds one detail map per policy keyed by policy ARN; a policy with an empty ARN or an empty
	 * detail map is left out. A null list throws, while an empty list yields an empty map.
	 */
	public Map<String, Map<String, Object>> getPolicyDetailMap(List<Policy> lstPolicy) throws Exception {
		Map<String, Object> eachPolicyDetail = null;
		Map<String, Map<String, Object>> mapPolicyDetail = null;
		String policyArn;

		if (lstPolicy != null) {
			mapPolicyDetail = new HashMap<String, Map<String, Object>>();
			for (Policy policy : lstPolicy) {
				eachPolicyDetail = getPolicyDetail(policy);
				policyArn = policy.getArn();
				if (Util.isNotNullOrEmpty(policyArn) && !Util.isEmpty(eachPolicyDetail)) {
					mapPolicyDetail.put(policyArn, eachPolicyDetail);
				}
			}
		} else {
			throw new Exception("List of Policies is null.");
		}
		return mapPolicyDetail;
	}

	/**
	 * This method gives details about the given Policy. If the Policy object has no description and the
	 * description is requested, it is read through getPolicyDesc(iamClient, policyArn).
	 *
	 * @param policy
	 *            An object of Policy class
	 */
	public Map<String, Object> getPolicyDetail(final Policy policy) {
		// A null policy gives a null result; otherwise the map always receives the base fields
		// that are non-null and then the optional parts requested through attr.
		Map<String, Object> mapOfPloicyDetails = null;

		if (policy != null) {
			mapOfPloicyDetails = new HashMap<String, Object>();
			String policyArn = policy.getArn();
			String policyName_Desc = policy.getDescription();

			// The description is fetched with an extra IAM call only when it is both missing from
			// the policy object and listed in attr; getAllPolicies and getPolicy both load
			// policyServ before reaching here.
			if (Util.isNullOrEmpty(policyName_Desc) && attr != null
					&& (attr.contains("Description"))) {
				// Description is required, but not returned from policy object.
				policyName_Desc = policyServ. getPolicyDesc(iamClient, policyArn);
			}
			String defaultVersionId = policy.getDefaultVersionId();

			// fillValuesInMap drops null values, so attributes the policy object lacks are absent
			// from the map instead of stored as null, and the CreateDate and UpdateDate Date
			// values become formatted strings.
			fillValuesInMap(mapOfPloicyDetails, "ARN",
								policyArn);
			fillValuesInMap(mapOfPloicyDetails,
							"CreateDate", policy.getCreateDate());
			fillValuesInMap(mapOfPloicyDetails,
							"DefaultVersionId", defaultVersionId);
			fillValuesInMap(mapOfPloicyDetails,
							"Description", policyName_Desc);
			fillValuesInMap(mapOfPloicyDetails,
							"Attachable", policy.getIsAttachable());
			fillValuesInMap(mapOfPloicyDetails, "Path",
							policy.getPath());
			fillValuesInMap(mapOfPloicyDetails,
							"PolicyId", policy.getPolicyId());
			fillValuesInMap(mapOfPloicyDetails,
							"PolicyName", policy.getPolicyName());
			fillValuesInMap(mapOfPloicyDetails,
							"UpdateDate", policy.getUpdateDate());

			// Each back-link lookup pages through the attached entities and then fetches each one
			// again to read its ARN, so its cost grows with the number of attachments.
			if (attr != null && attr.contains("PolicyGroups")) {
				getGroupsForPolicy(mapOfPloicyDetails, policyArn);
			}
			if (attr != null && attr.contains("PolicyRoles")) {
				getRolesForPolicy(mapOfPloicyDetails, policyArn);
			}

			if (attr != null
					&& attr.contains("PolicyJSON")) {
				// Reads the document of the policy's default version, the version whose id was
				// read from the policy object above.
				String policyJSON = IAMPolicyService.getPolicyDocument(iamClient, policyArn,
						defaultVersionId);
				fillValuesInMap(mapOfPloicyDetails,
								"PolicyJSON", policyJSON);
				// Permissions are parsed only from a non-empty document; a parser failure is
				// logged and leaves PolicyJSON in the map without a *permissions* entry.
				if (Util.isNotNullOrEmpty(policyJSON)) {
					// Creating direct permission
					try {
						AWSPolicyPermissionParser myPolicyParser =new AWSPolicyPermissionParser(policyJSON);
						fillValuesInMap(mapOfPloicyDetails,
								"*permissions*", myPolicyParser.getAll());
					} catch (Exception e) {
						if (log.isErrorEnabled()) {
							log.error("Got exception while creating direct permission for Managed policy::"
											+ policyArn, e);
						}
					}
				}
			}
		}
		return mapOfPloicyDetails;
	}

	/**
	 * This method takes in ARN of policy for which details are requested. It then gets list of IAM Group objects
	 * associated with this policy and adds the ARN of each group into list.
	 *
	 * @param mapOfPloicyDetails
	 *            Map where Details are supposed to stored with key returned as list of attached group with back link
	 *            enable
	 * @param policyArn
	 *            ARN of policy for which details are required
	 */
	public void getGroupsForPolicy(final Map<String, Object> mapOfPloicyDetails,
			final String policyArn) {
		// Loads the policy and group services if still null, because this method can be reached
		// from getPolicyDetail without them.
		try {
			initializeIAMPolicyService();
			initializeIAMGroupService();
			String nxtTkn = null;
			List<String> listOfGroups = new ArrayList<String>();
			// A do/while is used so the first request goes out with a null token; the loop ends
			// when a page comes back with a null marker.
			do {
				ListEntitiesForPolicyResult listOfGroupFromPolicy = policyServ.getEntitiesForPolicy(iamClient,policyArn, nxtTkn, "Group");
				nxtTkn = listOfGroupFromPolicy.getMarker();
				List<PolicyGroup> groupList = listOfGroupFromPolicy.getPolicyGroups();
				for (PolicyGroup policyGroup : groupList) {
					// The listing entries give the group name, and the group's ARN is read from a
					// separate getGroup call for each entry.
					Group group = _groupServ.getGroup(iamClient, policyGroup.getGroupName());
					listOfGroups.add(group.getArn());
				}
			} while (nxtTkn != null);
			// The list is stored only after all pages are read, so a failure on any page or group
			// lookup is logged and leaves PolicyGroups out of the map entirely, even if earlier
			// pages succeeded.
			fillValuesInMap(mapOfPloicyDetails, "PolicyGroups",
							listOfGroups);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while getting groups associated with policy: "
						+ policyArn, e);
			}
		}

	}

	/**
	 * This method takes in ARN of policy for which details are requested. It then gets list of IAM Roles objects
	 * associated with this policy and adds the ARN of each role into list.
	 *
	 * @param mapOfPloicyDetails
	 *            Map where Details are supposed to stored with key returned as list of attached role with back link
	 *            enable
	 * @param policyArn
	 *            ARN of policy for which details are required
	 */
	public void getRolesForPolicy(final Map<String, Object> mapOfPloicyDetails, final String policyArn) {
		// Mirrors getGroupsForPolicy for roles: pages through attached roles by marker and
		// collects each role's ARN, storing the list only when every page and lookup succeeds.
		try {
			initializeIAMPolicyService();
			initializeIAMRoleService();

			String nxtTkn = null;

			List<String> listOfRoles = new ArrayList<String>();
			do {
				ListEntitiesForPolicyResult listOfRolesFromPolicy = policyServ.getEntitiesForPolicy(iamClient, policyArn, nxtTkn, "Role");
				nxtTkn = listOfRolesFromPolicy.getMarker();
				List<PolicyRole> roleList = listOfRolesFromPolicy.getPolicyRoles();
				for (PolicyRole role : roleList) {
					// Each listed role is fetched by name to read its ARN, one extra IAM call per
					// attached role.
					Role iamRole = iamRoleServ.getRoleFromRoleName(iamClient, role.getRoleName());
					listOfRoles.add(iamRole.getArn());
				}
			} while (nxtTkn != null);
			// On any exception the method logs and returns without storing PolicyRoles, so the
			// caller still gets the rest of the policy details.
			fillValuesInMap(mapOfPloicyDetails, "PolicyRoles",
							listOfRoles);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while getting roles associated with policy: "
						+ policyArn, e);
			}
		}

	}

	/**
	 * This method takes IAM userArn to be search and native/name identifier type.
	 *
	 * @param userArn
	 *            User ARN value to be searched in IAM
	 * @param _isNativeIdentityARN
	 *            if nativeIdentity is ARN or not
	 * @throws AmazonIdentityManagementException
	 * @throws IllegalArgumentException
	 * @throws Exception
	 *
	 */
	public Map<String, Object> getIamUser(String userArn, boolean _isNativeIdentityARN)
			throws AmazonIdentityManagementException, IllegalArgumentException, Exception {

		// NoSuchEntityException becomes ObjectNotFoundException and every other failure, including
		// a failure to load the service class, becomes ConnectorException; the detail building at
		// the end runs outside the try, so its exceptions are passed on unwrapped.
		User user = null;
		try {
			if (_iamUserServ == null) {
				_iamUserServ = (IAMUserService) getServiceClass(iamUserServiceClassName);
			}
			user = _iamUserServ.getIamUser(iamClient, userArn);
		} catch (Exception e) {
			if (e instanceof NoSuchEntityException) {
				throw new ObjectNotFoundException(userArn + " doesn't exist on AWS system- ", e);
			} else {
				throw new ConnectorException("Failed to retrieve user " + userArn + ". Exception -", e);
			}
		}
		return getIAMUserDetails(user, _isNativeIdentityARN);

	}

	/**
	 * To read User level inline policies
	 *
	 * @param _userName
	 *            Name of user for which inline policies have to be provided
	 * @return List containing inline policies of user
	 * @throws Exception
	 *             In case anything went wrong.
	 **/
	public List<String> getAllUserInlinePolicy(String _userName, String arn) throws Exception {
		// Loads the user service if needed and returns the service's list of inline policy entries
		// for the user; the ARN is passed along to the service.
		if (_iamUserServ == null) {
			_iamUserServ = (IAMUserService) getServiceClass(iamUserServiceClassName);
		}
		return _iamUserServ.getUserInlinePolicy(iamClient, _userName, arn);
	}
	private static Log log = LogFactory.getLog(AWSConnectorHelper.class);

	/**
	 * A null user gives a null result. The base fields are always filled, and every further block
	 * makes extra IAM calls only when its attribute name is in attr, so the attr list directly
	 * sets the cost per user.
	 */
	public Map<String, Object> getIAMUserDetails(User user, boolean _isNativeIdentityARN) throws AmazonIdentityManagementException, IllegalArgumentException, Exception {
		Map<String, Object> resourceObject = null;
		if(user != null) {
			resourceObject = new HashMap<String, Object>();
			List<Map<String,Object>> metadata = null;
			// Text stored for PasswordLastUsed when the user has never signed in with a password.
			String lastLoginDate = "Never signed in";
			fillValuesInMap(resourceObject,"UserName", user.getUserName());
			fillValuesInMap(resourceObject,"Path", user.getPath());
			fillValuesInMap(resourceObject,"ARN", user.getArn());
			fillValuesInMap(resourceObject,"CreateDate", user.getCreateDate());
			fillValuesInMap(resourceObject,"UserId", user.getUserId());
			if(attr != null && attr.contains("Groups")) {
				// getGroupsForUsers calls _iamUserServ without loading it; getIamUser and
				// getAllIamUsers both load it before this method runs.
				List<Group> groupsForUser = getGroupsForUsers(user.getUserName());
				if(!Util.isEmpty(groupsForUser)) {
					// _isNativeIdentityARN decides whether the Groups entries are group ARNs or
					// group names.
					List<String> groupNameList = getGroupARNFromGroups(groupsForUser,_isNativeIdentityARN);
					if(!Util.isEmpty(groupNameList)) {
						fillValuesInMap(resourceObject, "Groups", groupNameList);
					}
				}
			}
			if(attr != null && (attr.contains("CustomerManagedPolicies") || attr.contains("AWSManagedPolicies"))) {
				List<AttachedPolicy> policiesListForUser = getUserAttachedPolicies(user.getUserName());
				if(!Util.isEmpty(policiesListForUser)) {
					// The returned map lacks a key when the user has no policy of that kind, and
					// fillValuesInMap then skips the null list, so only the non-empty kinds
					// appear.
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
			// PasswordLastUsed is filled only when ConsoleAccess is also requested, since it sits
			// inside this block.
			if(attr != null && attr.contains("ConsoleAccess")) {
				String status = getIamUserConsoleAccessStatus(user.getUserName());
				fillValuesInMap(resourceObject, "ConsoleAccess", status);
				if(attr!= null && attr.contains("PasswordLastUsed")) {
					if(user.getPasswordLastUsed() == null) {
						fillValuesInMap(resourceObject, "PasswordLastUsed", lastLoginDate);
					} else {
						fillValuesInMap(resourceObject, "PasswordLastUsed", user.getPasswordLastUsed());
					}
				}
			} 
			if(attr != null && attr.contains("Access Keys")) {
				// The access key list keeps Date values until setDateFormatForSecurityCredentials
				// turns CreateDate into text in place; AccessKeyLastUsed reads only AccessKeyId
				// from the same list, so it can run after that conversion.
				metadata = listAccessKeysForIAMUser(user.getUserName());
				setDateFormatForSecurityCredentials(metadata,"CreateDate");
				fillValuesInMap(resourceObject, "Access Keys", metadata);
				if(attr != null && attr.contains("AccessKeyLastUsed")) {
					List<Map<String,Object>> accessKeyLastUsed = listAccessKeysLastUsedForIAMUser(metadata);
					fillValuesInMap(resourceObject, "AccessKeyLastUsed", accessKeyLastUsed);
				}
			}
			if(attr != null && attr.contains("Signing Certificates")) {
				// Signing certificates, SSH keys and HTTPS credentials each take one list call and
				// then have their date field converted in place before storing.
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
				// MFA devices are stored with EnableDate already formatted by getMFAList, so no
				// separate date step follows.
				fillValuesInMap(resourceObject, "Multi-Factor Authentication Device", listMFAsForIAMUser(user.getUserName()));
			}
			// The status is computed only from what was put in the map above: a credential kind
			// not requested counts as not enabled. For example, with ConsoleAccess "Disabled" and
			// one Active access key the result is enabled, so *disabled* is false; with none of
			// those attributes requested *disabled* is true.
			Boolean disabled = !calculateAndReturnIAMUserStatus(resourceObject);
			resourceObject.put("*disabled*", disabled); 
		}

		return resourceObject;
	}

	/**
	 * Loads the user service and wraps only AmazonIdentityManagementException as
	 * ConnectorException; other exceptions from the per-key calls pass through unchanged.
	 */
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

	/**
	 * Makes one GetAccessKeyLastUsed call per entry of the metadata list. Each result entry is a
	 * single-entry map from access key id to a map of LastUsedDate, Region and ServiceName, with
	 * LastUsedDate left null when the key has never been used.
	 */
	private List<Map<String, Object>> getAccessKeysLastUsedList(List<Map<String, Object>> accessKeysMetadata) {
		List<Map<String, Object>> accessKeysLastUsedList = new ArrayList<Map<String, Object>>();
		for(Map<String,Object> accessKeysData : accessKeysMetadata) {
			String accessKeyId = accessKeysData.get("AccessKeyId").toString();
			String date = null; 
			GetAccessKeyLastUsedRequest request = new GetAccessKeyLastUsedRequest();
			request.setAccessKeyId(accessKeyId);
			GetAccessKeyLastUsedResult response = iamClient.getAccessKeyLastUsed(request);
			AccessKeyLastUsed accessKeyLastUsed = response.getAccessKeyLastUsed();

			Map<String, Object> accessKeyLastUsedMetaDataMap = new HashMap<String, Object>();
			if(accessKeyLastUsed.getLastUsedDate() != null) {
				date = SimpleDateFormat.getDateTimeInstance().format(accessKeyLastUsed.getLastUsedDate());
			}
			accessKeyLastUsedMetaDataMap.put("LastUsedDate", date);
			accessKeyLastUsedMetaDataMap.put("Region" ,accessKeyLastUsed.getRegion());
			accessKeyLastUsedMetaDataMap.put("ServiceName", accessKeyLastUsed.getServiceName());

			// keyed by access key id
			Map<String, Object> accessKeyLastUsedMap = new HashMap<String, Object>();
			accessKeyLastUsedMap.put(accessKeyId, accessKeyLastUsedMetaDataMap);
			accessKeysLastUsedList.add(accessKeyLastUsedMap);
		}

		return accessKeysLastUsedList;
	}
	
	/**
	 * Replaces the Date under attrName in each entry with its formatted text, changing the given
	 * maps in place. It must run once per list: a second pass would find a String and the cast to
	 * Date would throw ClassCastException.
	 */
	public void setDateFormatForSecurityCredentials(List<Map<String, Object>> credentialsList,String attrName) {
		if(!Util.isEmpty(credentialsList)  && !Util.isNothing(attrName)) {
			for(Map<String,Object> credentialsMap:Util.iterate(credentialsList)) {
				Date date = (Date) credentialsMap.get(attrName);
				String dateStr = SimpleDateFormat.getDateTimeInstance().format(date);
				credentialsMap.put(attrName, dateStr);
			}
		}
	}

	/**
	 * Returns true when any of the five indicators is on: console access reported as "Enabled"
	 * (compared ignoring case) or at least one Active entry among signing certificates, access
	 * keys, SSH keys or HTTPS git credentials. A list missing from the map counts as not enabled.
	 */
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
		if(consoleAccessEnabled || accessKeysEnabled || sshPublicKeysEnabled || gitCredEnabled || signingCertificateEnabled) {
			if(log.isDebugEnabled()) {
				log.debug("Status of ConsoleAccess: "+consoleAccessEnabled+",status of AccessKeys: "+accessKeysEnabled+" ,status of SSHPublicKeys: "+sshPublicKeysEnabled+" ,status of HTTPS git credentials: "+gitCredEnabled+" ,status of signing certificate: "+signingCertificateEnabled);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * An entry counts when its Status text equals "Active" ignoring case; a single active entry is
	 * enough, and an empty or null list gives false.
	 */
	private boolean getSecurityCredentialStatus(List<Map<String, Object>> metadataList) {
		boolean isActive = false;
		if(!Util.isEmpty(metadataList)) {
			for(Map<String,Object> metaData:Util.iterate(metadataList)) {
				String status = Util.otos(metaData.get("Status"));
				if(!Util.isNothing(status) && status.equalsIgnoreCase("Active")) {
					isActive = true;
				}
			}
		}
		return isActive;
	}

	/**
	 * Console access is inferred from whether a login profile exists: a successful lookup means
	 * "Enabled", NoSuchEntityException means "Disabled", and any other exception is passed on to
	 * the caller.
	 */
	public String getIamUserConsoleAccessStatus(String userName) throws Exception {
		String status = null;
		try {
			initializeIAMUserService();
			_iamUserServ.getUserLoginProfile(iamClient, userName);
			status = "Enabled";

		} catch (NoSuchEntityException e) {
			// no login profile means no console access
			status = "Disabled";
		}
		return status;
	}

	/**
	 * Splits attached policy ARNs into AWS managed and customer managed lists. For example
	 * arn:aws:iam::aws:policy/ReadOnlyAccess goes to AWSManagedPolicies, while an ARN with an
	 * account id in that position goes to CustomerManagedPolicies. Empty input returns null, and a
	 * kind with no policies has no key in the map.
	 */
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
			if(!Util.isEmpty(awsARNPoliciesList)) {
				finalMapForAllPolicies.put("AWSManagedPolicies", awsARNPoliciesList);
			}

			if(!Util.isEmpty(customerARNPoliciesList)) {
				finalMapForAllPolicies.put("CustomerManagedPolicies", customerARNPoliciesList);
			}
		}
		return finalMapForAllPolicies;
	}

	/**
	 * The local marker shadows the marker field, so paging through one user's attached policies
	 * does not disturb the aggregation paging token.
	 */
	public List<AttachedPolicy> getUserAttachedPolicies(String userName) throws AmazonIdentityManagementException, IllegalArgumentException, Exception {
		String marker = null;
		List<AttachedPolicy> listAttachedPolicies = new ArrayList<AttachedPolicy>();
		ListAttachedUserPoliciesResult response = null;
		boolean isLastPolicyForUser = false;
		// Each round requests the next page with the marker of the previous page and stops when a
		// response is not truncated, so all pages are collected.
		while(isLastPolicyForUser != true) {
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

	/**
	 * Returns the new group's ARN, which callers use as the group's native identity.
	 */
	public String createIAMGroup(Map<String, Object> resourceObject) throws Exception{
		initializeIAMGroupService();
		CreateGroupRequest createGroupRequest = createIamGroupRequest(resourceObject);
		CreateGroupResult result = _groupServ.createIAMGroup(iamClient , createGroupRequest);
		Group group = result.getGroup();
		String groupNativeIdentity = group.getArn();
		return groupNativeIdentity;
	}

	/**
	 * Copies only GroupName and Path from the resource object; Util.otos turns each value into the
	 * string sent to IAM.
	 */
	public CreateGroupRequest createIamGroupRequest(Map<String, Object> resourceObject) {
		CreateGroupRequest createGroupRequest = new CreateGroupRequest();
		String groupName = Util.otos(resourceObject.get("GroupName"));
		String path = Util.otos(resourceObject.get("Path"));
		createGroupRequest.setGroupName(groupName);
		createGroupRequest.setPath(path);
		return createGroupRequest;
	}

	/**
	 * Loads the group service if needed and attaches the managed policy given by ARN to the named
	 * group.
	 */
	public void attachManagedPolicyToGroup(String policyArn, String groupName) throws Exception {
		initializeIAMGroupService();
		AttachGroupPolicyRequest request = new AttachGroupPolicyRequest();
		request.setPolicyArn(policyArn);
		request.setGroupName(groupName);
		_groupServ.addPolicyToGroup(iamClient, request);
	}

	AWSExceptionHandlerService _exceptionService;

	/**
	 * Set to ITERATE by each paged aggregation method and handed to the exception handler; no
	 * other value is assigned in this class.
	 */
	private AWSExceptionHandlerService.ExceptionOperationTypes _currOpType;

	String policyServiceClassName;

	/**
	 * Shared next-page token written by every paged reader, so a caller must read it through
	 * getMarker before starting the next paged call, which overwrites it.
	 */
	String marker;

	/**
	 * The connector configuration set through setConfig; initializeSchemaAttribute reads schemas
	 * from it.
	 */
	ConnectorConfig appl;

	/**
	 * Loads the group service if needed and detaches the managed policy given by ARN from the
	 * named group.
	 */
	public void detachGroupManagedPolicy(String policyArn, String groupName) throws AmazonIdentityManagementException, Exception {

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

		// Returns null for a null or empty list; otherwise one entry per group, ARN or name
		// according to _isNativeIdentityARN, in list order.
		List<String> groupNameList = null;

		if (!Util.isEmpty(groups)) {
			groupNameList = new ArrayList<String>();

			for (Group group : groups) {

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

		// The local marker keeps this per-user paging separate from the aggregation marker field;
		// pages are read until a result is not truncated.
		String marker = null;
		List<Group> groups = new ArrayList<Group>();
		ListGroupsForUserResult result = null;

		boolean isGroupsForUserDone = false;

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

		// Loads the group service if needed and returns its map of managed policy ARNs, keyed by
		// AWSManagedPolicies and CustomerManagedPolicies.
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

		// If there is no configuration or no schema for objectType, attr is left unchanged, so the
		// list from an earlier object type stays in effect.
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
		// Loads the group service if needed and returns its list of inline policy entries for the
		// group; the ARN is passed along to the service.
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

		// IAM refuses to delete a group that still has members or attached or inline policies, so
		// members and both kinds of policy are removed before the final delete. nativeIdentity is
		// used as the group name in every step.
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

		// One RemoveUserFromGroup call is made per member; the methods below also use _groupServ,
		// which deleteGroup loads first.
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

		// Both managed-policy lists are merged and each ARN is detached with its own call; an
		// empty or null map skips the step.
		Map<String, List<String>> policyMap = _groupServ.getGroupManagedPolicy(iamClient, groupName);
		if (!Util.isEmpty(policyMap)) {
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

		// Names come from the group service; a null or empty list skips the step.
		List<String> inlinePolicyList = _groupServ.getGroupInlinePoliciesName(iamClient, groupName);
		if (!Util.isEmpty(inlinePolicyList)) {

			for (String policyName : inlinePolicyList) {
				DeleteGroupPolicyRequest req = new DeleteGroupPolicyRequest();
				req.setGroupName(groupName);
				// If an entry contains a colon, only the text after the last colon is sent; for
				// example "x:InlinePolicy:P1" becomes "P1", and a plain name without a colon stays
				// as it is because lastIndexOf returns -1.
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

		// Returns null for an empty list; otherwise each user's detail map is stored under the
		// user's ARN, and users whose detail map is empty are skipped.
		Map<String, Map<String, Object>> map = null;

		if (!Util.isEmpty(userLs)) {
			map = new HashMap<String, Map<String, Object>>();
			Map<String, Object> userMap = null;
			for (User user : userLs) {
				userMap = getIAMUserDetails(user, _isNativeIdentityARN);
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

		// The operation type is set before the call so thowAnExceptionForAggregation can report it
		// to the exception handler.
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;

		Map<String, Map<String, Object>> iamUserMap = null;

		try {

			// The user service is loaded again on every call, replacing any earlier instance.
			_iamUserServ = (IAMUserService) getServiceClass(iamUserServiceClassName);
			ListUsersResult userResult = null;

			userResult = _iamUserServ.getUserListResult(iamClient, null, marker, pageSize);
			// The marker is stored before the detail maps are built, so if building fails the
			// marker has already moved past this page and the method returns null.
			this.marker = userResult.getMarker();

			List<User> iamUserList = _iamUserServ.getUserList(userResult);
			iamUserMap = getIAMUsersDetailMap(iamUserList, _isNativeIdentityARN);

		} catch (Exception e) {
			// Whether the failure stops the aggregation depends on thowAnExceptionForAggregation;
			// if it returns normally this method returns null.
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
		// Always logs first. For IAM or Organizations service errors with the codes AccessDenied,
		// SignatureDoesNotMatch or InvalidClientTokenId, the exception service handles the error
		// and whatever it throws propagates. An SdkClientException is then rethrown as
		// ConnectionFailedException. Exceptions matching none of these checks return normally.
		log.error("Exception in Aggregation for objectType " + objectType, e);
		AmazonServiceException ex;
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

		// The operation type is set first so a failure is reported as an iteration error.
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
		Map<String, Map<String, Object>> policyMap = null;

		try {

			if (policyServ == null)
				policyServ = (IAMPolicyService) getServiceClass(policyServiceClassName);

			ListPoliciesResult policyResult = null;
			ListPoliciesRequest listPoliciesRequest = new ListPoliciesRequest();

			// The parameter objectType shadows the field: "AWSManagedPolicy", compared ignoring
			// case, lists AWS-owned policies, and any other value lists only the account's own
			// policies.
			if (objectType.equalsIgnoreCase("AWSManagedPolicy")) {

				listPoliciesRequest.setScope("AWS");
			} else {
				listPoliciesRequest.setScope("Local");
			}
			policyResult = policyServ.getPolicyListResult(iamClient, listPoliciesRequest, marker, pageSize);
			// The next-page token is stored before details are built, as in getAllIamUsers.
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

		// A null policy from the service gives a null result without an exception;
		// NoSuchEntityException becomes ObjectNotFoundException and everything else becomes
		// ConnectorException.
		Map<String, Object> policyDetailMap = null;

		try {
			if (policyServ == null)
				policyServ = (IAMPolicyService) getServiceClass(policyServiceClassName);

			Policy policy = policyServ.getPolicy(iamClient, policyARN);
			if (policy != null)
				policyDetailMap = getPolicyDetail(policy);

		} catch (Exception e) {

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

		// MalformedPolicyDocumentException from IAM becomes InvalidRequestException; every other
		// exception in the try, including the InvalidRequestException from local JSON validation,
		// is caught here too and rethrown as ConnectorException.
		String policyARN = null;
		String policyName = null;
		try {

			// The policy service is loaded again on every call, replacing any cached instance.
			policyServ = (IAMPolicyService) getServiceClass(policyServiceClassName);
			CreatePolicyRequest createPolicyRequest = formCreatePolicyReq(items);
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
	
	String groupServiceClassName;
	
	String iamRoleServiceClassName;
	
	/**
	 * Item names are matched ignoring case, and a later item with the same name overwrites an
	 * earlier one. Values that are null or empty leave the matching request field unset, and the
	 * document is checked as JSON only when present.
	 */
	@TraceConnector
	private CreatePolicyRequest formCreatePolicyReq(List<Item> item) throws InvalidRequestException, Exception
	{
		CreatePolicyRequest request = new CreatePolicyRequest();
		String policyName = null;
		String description = null;
		String path = null;
		String policyDocument = null;
		for(Item obj : item)
		{
			if(obj.getName().equalsIgnoreCase("PolicyName"))
				policyName = Util.otos(obj.getValue());
			if(obj.getName().equalsIgnoreCase("Description"))
				description = Util.otos(obj.getValue());
			if(obj.getName().equalsIgnoreCase("Path"))
				path = Util.otos(obj.getValue());
			if(obj.getName().equalsIgnoreCase("PolicyJSON"))
				policyDocument = Util.otos(obj.getValue());
		}
		
		if(Util.isNotNullOrEmpty(policyName))
			request.setPolicyName(policyName);
		
		if(Util.isNotNullOrEmpty(description))
			request.setDescription(description);
		
		if(Util.isNotNullOrEmpty(path))
			request.setPath(path);
		
		if(Util.isNotNullOrEmpty(policyDocument)) {
			validatePolicyDocument(policyDocument);
			request.setPolicyDocument(policyDocument);
		}
		
		return request;
	}

	@TraceConnector
	private void validatePolicyDocument(String policyDocument) throws InvalidRequestException {
		try {
			JsonUtil.parse(policyDocument);
		} catch(Exception e) {
			log.error("PolicyDocument contains invalid JSON: ", e);
			throw new InvalidRequestException("PolicyDocument contains invalid JSON.", e);
		}
	}
	
	@TraceConnector
	public void fillValuesInMap(Map<String,Object> map,String attrName,Object attrVal)
	{
		if(map != null && Util.isNotNullOrEmpty(attrName) && attrVal != null) {
			if(attrVal instanceof Date)
				attrVal = formatDate((Date)attrVal);
			map.put(attrName, attrVal);
		}
	}
	
	@TraceConnector
	public Map<String,Map<String,Object>> getGroupDetailMap(List<Group> groups) throws Exception
	{
		// A null list throws. Each group's detail map is stored under its ARN, and groups with an
		// empty ARN or empty details are left out.
		if(groups == null)
			throw new Exception("No group present.");
		
		Map<String,Map<String,Object>> groupMap = null;
		Map<String,Object> inGroupDetail = null;
		
		groupMap = new HashMap<String,Map<String,Object>>();
		for(Group obj : groups)
		{
			// need to fill group detail in a map
			inGroupDetail = getGroupDetail(obj);
			
			String groupARN = obj.getArn();
			if(Util.isNotNullOrEmpty(groupARN) && !Util.isEmpty(inGroupDetail))
				groupMap.put(groupARN, inGroupDetail);
		}
		return groupMap;
	}
	
	@TraceConnector
	public Map<String,Object> getGroupDetail(Group obj) throws Exception
	{
		Map<String,Object> groupDetail = null;

		if(obj != null)
		{
			groupDetail = new HashMap<String,Object>();
			
			String groupARN = obj.getArn();
			String groupName = obj.getGroupName();

			fillValuesInMap(groupDetail,"ARN",groupARN);
			fillValuesInMap(groupDetail,"CreateDate",obj.getCreateDate());
			fillValuesInMap(groupDetail,"Path",obj.getPath());
			fillValuesInMap(groupDetail,"GroupId",obj.getGroupId());
			fillValuesInMap(groupDetail,"GroupName",groupName);

			if(attr != null && (attr.contains("AWSManagedPolicies") || attr.contains("CustomerManagedPolicies")))
			{
				Map<String,List<String>> policies = getAllGroupManagedPolicy(groupName);
				if(!Util.isEmpty(policies))
				{
					fillValuesInMap(groupDetail,"AWSManagedPolicies",policies.get("AWSManagedPolicies"));
					fillValuesInMap(groupDetail,"CustomerManagedPolicies",policies.get("CustomerManagedPolicies"));
				}
			}
			
			if(attr != null && attr.contains("InlinePolicies"))
			{
				// Inline policies are read through the group service with both the group name and
				// ARN.
				List<String> policy =getAllGroupInlinePolicy(groupName,groupARN);
				fillValuesInMap(groupDetail,"InlinePolicies",policy);
			}
		}
		
		return groupDetail;
	}

	
	@TraceConnector
	public Map<String,Object> getIAMGroup(String identity) throws ObjectNotFoundException,ConnectorException,Exception
	{
		Map<String,Object> groupDetail = null;
		
		this.initializeIAMGroupService();
		Group obj = _groupServ.getGroup(iamClient, identity);
		if(obj != null)
		{
			groupDetail = getGroupDetail(obj);
		}else if(obj == null){
			throw new ObjectNotFoundException("Group object not found.");
		}
				
		return groupDetail;
	}
	@TraceConnector
	public Map<String,Map<String,Object>> getAllGroups(int pageSize,String requestMarker) {
		_currOpType= AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
		Map<String,Map<String,Object>> groupMap = null;
		try {
			IAMGroupService groupServiceObject = (IAMGroupService)getServiceClass(this.groupServiceClassName);
			ListGroupsResult result = null;
			result = groupServiceObject.getGroupListResult(this.iamClient,null,requestMarker,pageSize);
			// The next-page token is stored before details are built, so a failure while building
			// leaves the marker advanced and returns null when the handler does not throw.
			marker = result.getMarker();
			List<Group> groups = groupServiceObject.getGroupList(result);
			groupMap = this.getGroupDetailMap(groups);
		} catch(Exception e) {
			thowAnExceptionForAggregation(e);
		}
		return groupMap;
	}
	
	@TraceConnector
	public Map<String,Map<String,Object>> getAllRoles(int pageSize,String requestMarker) {
		_currOpType= AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
		Map<String,Map<String,Object>> roleMap = null;
		try {
			IAMRoleService roleServiceObject = (IAMRoleService)getServiceClass(this.iamRoleServiceClassName);
			ListRolesResult result = null;
			result = roleServiceObject.getRoleListResult(this.iamClient,null,requestMarker,pageSize);
			marker = result.getMarker();
			List<Role> roles = roleServiceObject.getRoleList(result);
			roleMap = this.getRoleDetailMap(roles);
		} catch(Exception e) {
			thowAnExceptionForAggregation(e);
		}
		return roleMap;
	}

	@TraceConnector
	public Map<String,Map<String,Object>> getRoleDetailMap(List<Role> roles) throws Exception
	{
		if(roles == null)
			throw new Exception("No group present.");
		
		Map<String,Map<String,Object>> roleMap = null;
		Map<String,Object> inGroupDetail = null;
		
		roleMap = new HashMap<String,Map<String,Object>>();
		for(Role obj : roles)
		{
			// need to fill role detail in a map
			inGroupDetail = getRoleDetail(obj);
			
			String groupARN = obj.getArn();
			if(Util.isNotNullOrEmpty(groupARN) && !Util.isEmpty(inGroupDetail))
				roleMap.put(groupARN, inGroupDetail);
		}
		return roleMap;
	}
	
	@TraceConnector
	public Map<String,Object> getRoleDetail(Role obj) throws Exception
	{
		Map<String,Object> roleDetail = null;

		if(obj != null)
		{
			roleDetail = new HashMap<String,Object>();
			
			String roleARN = obj.getArn();
			String roleName = obj.getRoleName();

			fillValuesInMap(roleDetail,"ARN",roleARN);
			fillValuesInMap(roleDetail,"CreateDate",obj.getCreateDate());
			fillValuesInMap(roleDetail,"Path",obj.getPath());
			fillValuesInMap(roleDetail,"RoleId",obj.getRoleId());
			fillValuesInMap(roleDetail,"Description",obj.getDescription());
			fillValuesInMap(roleDetail,"MaxSessionDuration",Util.itoa(obj.getMaxSessionDuration()));
			fillValuesInMap(roleDetail,"RoleName",roleName);

			if(attr != null && attr.contains("TrustPolicyJSON"))
			{
				// the trust policy document is URL-encoded, decode it before use
				String policyDoc = obj.getAssumeRolePolicyDocument();
				if(policyDoc != null) {
					// Decoding runs before the map is filled, so TrustPolicyJSON holds the
					// readable document.
					policyDoc = URLDecoder.decode(policyDoc,"UTF-8");
					fillValuesInMap(roleDetail,"TrustPolicyJSON",policyDoc);
				}
				
				// need to generate direct permission
				if(Util.isNotNullOrEmpty(policyDoc))
				{
					try {
						// Permissions are parsed from the decoded trust policy; a parser failure
						// is logged and only *permissions* is left out.
						AWSPolicyPermissionParser parser = new AWSPolicyPermissionParser(policyDoc);
						fillValuesInMap(roleDetail,"*permissions*",parser.getAll());
					} catch(Exception e) {
						if(log.isErrorEnabled())
							log.error("Got exception while creating direct permission for Role::policy " + roleARN,e);
					}
				}
			}
			
			if(attr != null && (attr.contains("AWSManagedPolicies") || attr.contains("CustomerManagedPolicies")))
			{
				Map<String,List<String>> policies = getAllRoleManagedPolicy(roleName);
				if(!Util.isEmpty(policies))
				{
					fillValuesInMap(roleDetail,"AWSManagedPolicies",policies.get("AWSManagedPolicies"));
					fillValuesInMap(roleDetail,"CustomerManagedPolicies",policies.get("CustomerManagedPolicies"));
				}
			}
			
			if(attr != null && attr.contains("InlinePolicies"))
			{
				List<String> policy = getAllRoleInlinePolicy(roleName,roleARN);
				fillValuesInMap(roleDetail,"InlinePolicies",policy);
			}
		}
		
		return roleDetail;
	}
	
	
	@TraceConnector
	public Map<String,Object> getIAMRole(String identity) throws ObjectNotFoundException, ConnectorException, Exception {
		Map<String, Object> roleDetail = null;

		this.initializeIAMRoleService();
		Role obj = iamRoleServ.getRole(this.iamClient, identity);
		if (obj != null) {
			roleDetail = getRoleDetail(obj);
		} else if (obj == null) {
			throw new ObjectNotFoundException("Role object not found.");
		}

		return roleDetail;
	}
	
	@TraceConnector
	public Map<String, List<String>> getAllRoleManagedPolicy(String roleName) throws Exception
	{
		// Loads the role service if needed and returns its managed policy map keyed by
		// AWSManagedPolicies and CustomerManagedPolicies.
		this.initializeIAMRoleService();
		Map<String,List<String>> managedPoliciesMap = iamRoleServ.getRoleManagedPolicy(iamClient,roleName);
		return managedPoliciesMap;
	}
	
	@TraceConnector
	public List<String> getAllRoleInlinePolicy(String roleName,String roleARN) throws Exception
	{
		// Loads the role service if needed and returns its list of inline policy entries for the
		// role; the ARN is passed along to the service.
		this.initializeIAMRoleService();
		List<String> permissionList = iamRoleServ.getRoleInlinePolicy(iamClient,roleName,roleARN);
		return permissionList;
	}
	
	
	@TraceConnector
	public void detachRoleManagedPolicy(String policyARN,String roleName) throws AmazonIdentityManagementException,Exception
	{
		// Loads the role service if needed and detaches the managed policy given by ARN from the
		// named role.
		this.initializeIAMRoleService();
		DetachRolePolicyRequest req = new DetachRolePolicyRequest();
		req.setRoleName(roleName);
		req.setPolicyArn(policyARN);
		iamRoleServ.removeRoleManagedPolicy(this.iamClient,req);
	}
	
	@TraceConnector
	public void attachManagedPolicyToRole(String policyARN,String roleName) throws Exception
	{
		// Loads the role service if needed and attaches the managed policy given by ARN to the
		// named role.
		this.initializeIAMRoleService();
		AttachRolePolicyRequest req = new AttachRolePolicyRequest();
		req.setPolicyArn(policyARN);
		req.setRoleName(roleName);
		iamRoleServ.addPolicyToRole(this.iamClient,req);
	}
	String awsAccountServiceClassName;

	/**
	 * Cached account service, loaded by the account methods on first use.
	 */
	AWSAccountService awsAccountService;

	/**
	 * Organizations client used by every account, SCP and organizational unit call; null until
	 * setOrgClient.
	 */
	AWSOrganizations orgClient;
	/* *************************************
	 * AWS multi-account support : methods
	 **************************************/
	@SuppressWarnings("unchecked")
	public List<Account> listAWSAccounts() throws Exception {

		// Returns the full account list from the account service, loading the service on first
		// use.
		List<Account> awsAccountList = null;
		if(awsAccountService == null) awsAccountService =  (AWSAccountService) getServiceClass(awsAccountServiceClassName);

		awsAccountList = awsAccountService.getAWSAccountList(orgClient);

		return awsAccountList;

	}
	/* ***********************************************************************
	 * AWS Inline-policy support : methods - parsing, prepareRO, aggregation
	 ************************************************************************/


	/*
	 * getInlinePolicy is called to retrieve a single inline-policy for AWS. 
	 * @param inlinePolicyId Identity of the policy object to retrieve. 
	 * @return Map  Returns the map of inline-policy attributes. 
	 * @throws ObjectNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getInlinePolicy(String inlinePolicyId)
			throws ObjectNotFoundException, ConnectorException, Exception {

		// The id is split into object type, object name and policy name; the fetch runs only when
		// all three are non-empty, so a null or empty id, or any missing part, returns null.
		Map<String, Object> inlinePolicyMap = null;

		//extract values from policyId -inlinePolicyObjectType,inlinePolicyObjectName and InlinePolicyName
		Map<String, String> inlinePolicyDetailMap = this.parseInlinePolicyId(inlinePolicyId);
		if (log.isDebugEnabled())
			log.debug("Inline policy detail map is " + inlinePolicyDetailMap);

		if (!Util.isEmpty(inlinePolicyDetailMap)) {
			String inlinePolicyName = inlinePolicyDetailMap
					.get("InlinePolicyName");
			String inlinePolicyObjectType = inlinePolicyDetailMap
					.get("inlinePolicyObjectType");
			String inlinePolicyObjectName = inlinePolicyDetailMap
					.get("inlinePolicyObjectName");

			if (Util.isNotNullOrEmpty(inlinePolicyName)
					&& Util.isNotNullOrEmpty(inlinePolicyObjectType)
					&& Util.isNotNullOrEmpty(inlinePolicyObjectName)) {
				inlinePolicyMap = prepareInlinePolicyRO(inlinePolicyId,
						inlinePolicyName, inlinePolicyObjectType,
						inlinePolicyObjectName);

			}
		}
		return inlinePolicyMap;

	}


	@SuppressWarnings("unchecked")
	public Map<String, Object> prepareInlinePolicyRO(String inlinePolicyId,
			String inlinePolicyName, String objectType, String objectName)
					throws AmazonIdentityManagementException,
					IllegalArgumentException, Exception {

		// objectType must be exactly "user", "role" or "group" in lower case, as it appears in the
		// ARN's resource part; any other value returns null without an error.
		Map<String, Object> inlinePolicyMap = null;

		if (objectType.equals("user")) {
			inlinePolicyMap = this.getUserInlinePolicy(inlinePolicyId,
					objectName, inlinePolicyName);
		} else if (objectType.equals("role")) {
			inlinePolicyMap = this.getRoleInlinePolicy(inlinePolicyId,
					objectName, inlinePolicyName);
		} else if (objectType.equals("group")) {
			inlinePolicyMap = this.getGroupInlinePolicy(inlinePolicyId,
					objectName, inlinePolicyName);
		}

		return inlinePolicyMap;

	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getRoleInlinePolicy(String inlinePolicyId,
			String objectName, String inlinePolicyName)
					throws AmazonIdentityManagementException,
					IllegalArgumentException, Exception {
		// Requires both the role name and policy name, otherwise throws ConnectorException. The
		// result map holds Name and Id, then PolicyJSON and *permissions* when the document can be
		// decoded and parsed.
		Map<String, Object> inlinePolicyMap = null;

		String policyJSON = null;

		if (Util.isNotNullOrEmpty(objectName)
				&& Util.isNotNullOrEmpty(inlinePolicyName)) {

			GetRolePolicyRequest reqPerPolicy = new GetRolePolicyRequest();
			reqPerPolicy.setRoleName(objectName);
			reqPerPolicy.setPolicyName(inlinePolicyName);

			GetRolePolicyResult resPerPolicy = new GetRolePolicyResult();

			try {
					// NoSuchEntityException becomes ObjectNotFoundException and every other
					// failure becomes ConnectorException, both logged first and carrying the
					// original exception as cause.
					resPerPolicy = iamClient.getRolePolicy(reqPerPolicy);
			} catch (Exception e) {

				log.error("Failed to retrieve inline policy: "
						+ inlinePolicyId, e);

				if (e instanceof NoSuchEntityException)
					throw new ObjectNotFoundException(inlinePolicyId
							+ " doesn't exist on AWS system: ", e);
				else
					throw new ConnectorException(
							"Failed to retrieve inline policy "
									+ inlinePolicyId, e);

			}

			inlinePolicyMap = new HashMap<String, Object>();

			this.fillValuesInMap(inlinePolicyMap, "Name", inlinePolicyName);
			this.fillValuesInMap(inlinePolicyMap, "Id", inlinePolicyId);

			if (log.isDebugEnabled()) {
				log.debug("user name is " + objectName);
				log.debug("policy name is " + inlinePolicyName);
			}

			policyJSON = resPerPolicy.getPolicyDocument();

			//send this policy J S O N to AWSPolicyPermissionParser class
			if (policyJSON != null) {
				try {
					// The document is decoded before it is stored or parsed; a decode or parse
					// failure is logged and the map is still returned with Name and Id.
					policyJSON = URLDecoder.decode(policyJSON,"UTF-8");
					this.fillValuesInMap(inlinePolicyMap, "PolicyJSON",	policyJSON);
					if (Util.isNotNullOrEmpty(policyJSON)) {
						AWSPolicyPermissionParser policyPermissionParser = new AWSPolicyPermissionParser(policyJSON);
						Object permList = policyPermissionParser.getAll();
						if (permList != null) {
							this.fillValuesInMap(inlinePolicyMap, "*permissions*",policyPermissionParser.getAll());
						}
					}
				} catch (Exception e) {
					if (log.isErrorEnabled())
						log.error("Got exception while creating direct permission for Inline policy::" + inlinePolicyId, e);
				}
			}
		} else {
			throw new ConnectorException(
					"The Inline Policy don't have a proper format."); //objectName or inlinePolicyName is missing
		}

		return inlinePolicyMap;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getGroupInlinePolicy(String inlinePolicyId,
			String objectName, String inlinePolicyName)
					throws AmazonIdentityManagementException,
					IllegalArgumentException, Exception {

		// Same flow as getRoleInlinePolicy for groups; the wrapped exceptions here keep only the
		// original message text, not the original exception as cause.
		Map<String, Object> inlinePolicyMap = null;

		String policyJSON = null;
		if (Util.isNotNullOrEmpty(objectName)
				&& Util.isNotNullOrEmpty(inlinePolicyName)) {

			GetGroupPolicyRequest reqPerPolicy = new GetGroupPolicyRequest();
			reqPerPolicy.setGroupName(objectName);
			reqPerPolicy.setPolicyName(inlinePolicyName);

			GetGroupPolicyResult resPerPolicy = new GetGroupPolicyResult();
			try {
				
					resPerPolicy = iamClient.getGroupPolicy(reqPerPolicy);
			
				} catch (Exception e) {

					if ((e instanceof NoSuchEntityException))
						throw new ObjectNotFoundException(inlinePolicyId
								+ " does not exist on AWS system- "+e.getMessage());
					else
						throw new ConnectorException("Failed to retrieve user "
								+ inlinePolicyId + ". Exception -"+e.getMessage());
				}


			// Reached only after a successful fetch, so the map is never built for a failed
			// lookup.
			inlinePolicyMap = new HashMap<String, Object>();

			this.fillValuesInMap(inlinePolicyMap, "Name", inlinePolicyName);
			this.fillValuesInMap(inlinePolicyMap, "Id", inlinePolicyId);

			if (log.isDebugEnabled()) {
				log.debug("group name is " + objectName);
				log.debug("policy name is " + inlinePolicyName);
			}

			policyJSON = resPerPolicy.getPolicyDocument();

			//send this policy J S O N to AWSPolicyPermissionParser class
			if (policyJSON != null) {
				try {
					// Decoding, storing and parsing follow the same order and failure handling as
					// in getRoleInlinePolicy.
					policyJSON = URLDecoder.decode(policyJSON,"UTF-8");
					this.fillValuesInMap(inlinePolicyMap, "PolicyJSON",	policyJSON);
					if (Util.isNotNullOrEmpty(policyJSON)) {
						AWSPolicyPermissionParser policyPermissionParser = new AWSPolicyPermissionParser(policyJSON);
						Object permList = policyPermissionParser.getAll();
						if (permList != null) {
							this.fillValuesInMap(inlinePolicyMap, "*permissions*",policyPermissionParser.getAll());
						}
					}
				} catch (Exception e) {
					if (log.isErrorEnabled())
						log.error("Got exception while creating direct permission for Inline policy::" + inlinePolicyId, e);
				}
			}

		} else {
			throw new ConnectorException(
					"The Inline Policy don't have a proper format."); //objectName or inlinePolicyName is missing
		}
		return inlinePolicyMap;
	}


	@SuppressWarnings("unchecked")
	public Map<String, Object> getUserInlinePolicy(String inlinePolicyId,
			String objectName, String inlinePolicyName)
					throws AmazonIdentityManagementException,
					IllegalArgumentException, Exception {

		// Same flow as getRoleInlinePolicy for users: both names are required, and a missing
		// policy becomes ObjectNotFoundException carrying the original exception.
		Map<String, Object> inlinePolicyMap = null;

		String policyJSON = null;
		if (Util.isNotNullOrEmpty(objectName)
				&& Util.isNotNullOrEmpty(inlinePolicyName)) {
			GetUserPolicyRequest reqPerPolicy = new GetUserPolicyRequest();
			reqPerPolicy.setUserName(objectName);
			reqPerPolicy.setPolicyName(inlinePolicyName);

			GetUserPolicyResult resPerPolicy = new GetUserPolicyResult();
			try {
				
					resPerPolicy = iamClient.getUserPolicy(reqPerPolicy);
					
			} catch (Exception e) {


				if ((e instanceof NoSuchEntityException))
					throw new ObjectNotFoundException(inlinePolicyId
							+ " doesn't exist on AWS system- ", e);
				else
					throw new ConnectorException("Failed to retrieve user "
							+ inlinePolicyId + ". Exception -", e);
			}

			inlinePolicyMap = new HashMap<String, Object>();

			this.fillValuesInMap(inlinePolicyMap, "Name", inlinePolicyName);
			this.fillValuesInMap(inlinePolicyMap, "Id", inlinePolicyId);

			if (log.isDebugEnabled()) {
				log.debug("user name is " + objectName);
				log.debug("policy name is " + inlinePolicyName);
			}

			policyJSON = resPerPolicy.getPolicyDocument();

			//send this policy J S O N to AWSPolicyPermissionParser class
			if (policyJSON != null) {
				try {
					// Decoding and permission parsing fail softly: the error is logged and the map
					// still holds Name and Id.
					policyJSON = URLDecoder.decode(policyJSON,"UTF-8");
					this.fillValuesInMap(inlinePolicyMap, "PolicyJSON",	policyJSON);
					if (Util.isNotNullOrEmpty(policyJSON)) {
						AWSPolicyPermissionParser policyPermissionParser = new AWSPolicyPermissionParser(policyJSON);
						Object permList = policyPermissionParser.getAll();
						if (permList != null) {
							this.fillValuesInMap(inlinePolicyMap, "*permissions*",policyPermissionParser.getAll());
						}
					}
				} catch (Exception e) {
					if (log.isErrorEnabled())
						log.error("Got exception while creating direct permission for Inline policy::" + inlinePolicyId, e);
				}
			}
		} else {
			throw new ConnectorException(
					"The Inline Policy don't have a proper format."); //objectName or inlinePolicyName is missing
		}

		return inlinePolicyMap;
	}


	/*
	 * parseInlinePolicyId parses a string nad returns a map containing entries for - inlinePolicyObjectType,inlinePolicyObjectName, and InlinePolicyName. 
	 * Expected form of an inlinePolicyId string - "arn:aws:iam::<accountId>:<objectType>/<objectName>:InlinePolicy:<policyName>"
	 * 
	 * 
	 * @param String InlinePolicyId
	 * @return Map keys of map are InlinePolicyName, inlinePolicyObjectType and inlinePolicyObjectName
	 * @throws eldevan.ConnectorException
	 */
	public Map<String, String> parseInlinePolicyId(String inlinePolicyId)
			throws ConnectorException {

		// Worked example: for "arn:aws:iam::<acct>:group/G1:InlinePolicy:P1" the part before
		// ":InlinePolicy:" is "arn:aws:iam::<acct>:group/G1"; the policy name is the text after
		// the last colon, "P1"; the type is the text between that part's last colon and last
		// slash, "group"; the name is the text after the last slash, "G1". An id without
		// ":InlinePolicy:" makes indexOf return -1, substring throws, and the catch turns it into
		// ConnectorException.
		Map<String, String> inlinePolValueMap = null;

		try {
			if (Util.isNotNullOrEmpty(inlinePolicyId)) {
				inlinePolValueMap = new HashMap<String, String>();

				String arn = inlinePolicyId.substring(0, inlinePolicyId
						.indexOf(":InlinePolicy:"));

				String inlinePolicyName = inlinePolicyId.substring(
						inlinePolicyId.lastIndexOf(":") + 1, inlinePolicyId
						.length());

				// Parts that come out empty are left out of the map, and getInlinePolicy then
				// returns null for the id.
				if (Util.isNotNullOrEmpty(inlinePolicyName))
					inlinePolValueMap.put("InlinePolicyName", inlinePolicyName);

				String objectType = arn
						.substring(arn.lastIndexOf(":") + 1, arn
								.lastIndexOf("/"));

				String objectTypeName = arn.substring(
						arn.lastIndexOf("/") + 1, arn.length());

				if (Util.isNotNullOrEmpty(objectType))
					inlinePolValueMap.put("inlinePolicyObjectType", objectType);
				if (Util.isNotNullOrEmpty(objectTypeName))
					inlinePolValueMap.put("inlinePolicyObjectName",
							objectTypeName);

			}

		} catch (Exception e) {
			throw new ConnectorException(
					"ARN of inline policy is not in correct format " + e);
		}
		return inlinePolValueMap;
	}

	/**
	 * Returns one page of inline policies across users, groups and roles. The requestMarker
	 * argument is passed on, but each reader uses the marker field instead.
	 */
	public Map<String, Map<String, Object>> getAllInlinePolicy(int pageSize,
			String requestMarker) {
		this._currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;

		Map<String, Map<String, Object>> inlinePoliciesMap = null;
		try {
			// The map is always created here so the loop below can test it for emptiness.
			if (inlinePoliciesMap == null)
				inlinePoliciesMap = new HashMap<String, Map<String, Object>>();

			if (log.isDebugEnabled()) {
				log.debug("doneWithUserInlinePolicyAggregation "
						+ this.doneWithUserInlinePolicyAggregation);
				log.debug("doneWithRoleInlinePolicyAggregation "
						+ this.doneWithRoleInlinePolicyAggregation);
				log.debug("doneWithGroupInlinePolicyAggregation "
						+ this.doneWithGroupInlinePolicyAggregation);
			}

			// Pages are read until at least one inline policy is found or all three types are
			// done, so pages without inline policies are skipped within one call. For example, if
			// the users' only page has no inline policies, the user flag is set, the marker
			// cleared, and the group step runs in the same pass.
			while (Util.isEmpty(inlinePoliciesMap)
					&& (!this.doneWithUserInlinePolicyAggregation
							|| !this.doneWithGroupInlinePolicyAggregation || !this.doneWithRoleInlinePolicyAggregation)) {

				// Users come first; once their flag is set, groups and then roles start from a
				// null marker, because each reader clears the marker when it finishes.
				if (!this.doneWithUserInlinePolicyAggregation)
					populateInlinePolicyMap(inlinePoliciesMap,
							this.getAllUserInlinePolicy(pageSize, requestMarker));

				// Groups are read only after users are done, and roles only after both, so the
				// three types are visited strictly in that order.
				if (this.doneWithUserInlinePolicyAggregation
						&& !this.doneWithGroupInlinePolicyAggregation)
					populateInlinePolicyMap(inlinePoliciesMap,
							this.getAllGroupInlinePolicy(pageSize, requestMarker));

				if (this.doneWithUserInlinePolicyAggregation
						&& this.doneWithGroupInlinePolicyAggregation
						&& !this.doneWithRoleInlinePolicyAggregation)
					populateInlinePolicyMap(inlinePoliciesMap,
							this.getAllRoleInlinePolicy(pageSize, requestMarker));

			}

		} catch (Exception e) {
			this.thowAnExceptionForAggregation(e);
		}
		return inlinePoliciesMap;
	}

	/**
	 * Must be called before aggregating inline policies for each account, otherwise flags left
	 * true from the previous account make getAllInlinePolicy skip that type.
	 */
	public void setInlinePolicyBooleanAttributesToFalse() {
		this.setDoneWithUserInlinePolicyAggregation(false);
		this.setDoneWithRoleInlinePolicyAggregation(false);
		this.setDoneWithGroupInlinePolicyAggregation(false);
	}
	/**
	 * Errors recorded by setErrorMessage, keyed by a fixed message per entity type;
	 * logAggregationSummary throws when it is non-empty.
	 */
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
		if (!Util.isEmpty(tempMap)) {
			inlinePolicyMap.putAll(tempMap);
		}
		return inlinePolicyMap;
	}

	/**
	 * The marker parameter is overwritten with the marker field, so the shared field alone drives
	 * the paging of users.
	 */
	public Map<String, Map<String, Object>> getAllUserInlinePolicy(
			int chunkSize, String marker) {
		String exceptionMessage = "";
		
		Map<String, Map<String, Object>> iamUserInlinePolicyMap = null;
		try {

			marker = this.marker;
			_iamUserServ = (IAMUserService) getServiceClass(iamUserServiceClassName);
			ListUsersResult userResult = null;
			userResult = _iamUserServ.getUserListResult(iamClient, null,
					marker, chunkSize);
			// On a truncated page the next token is kept; on the last page the user flag is set
			// and the marker cleared before the details are built, so the group step starts from
			// the first page.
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
			List<com.amazonaws.services.identitymanagement.model.User> iamUserList = _iamUserServ
					.getUserList(userResult);

			iamUserInlinePolicyMap = getIAMUsersInlinePolicyDetailMap(iamUserList);

		} catch (Exception e) {
			// On any failure the user flag is still set so the aggregation moves on to groups, and
			// the error is recorded when thowAnExceptionForAggregation throws for it.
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

		// Role version of getAllUserInlinePolicy: pages through roles with the marker field, sets
		// the role flag and clears the marker on the last page, and on failure sets the flag and
		// records the error.
		try {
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

		// Group version of getAllUserInlinePolicy: the group service is reloaded each call, the
		// marker field drives paging, and a failure sets the group flag and records the error.
		try {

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
		
		// thowAnExceptionForAggregation is used to classify the error: only an exception it throws
		// is recorded, stored under exceptionMessage, so a later error of the same entity type
		// replaces an earlier one. If it returns normally, nothing is recorded.
		try {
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
		// Returns null for an empty list. For each group, one ListGroupPolicies call gives the
		// inline policy names, and one GetGroupPolicy call per name gives the document; IAM
		// exceptions from these calls propagate to getAllGroupInlinePolicy.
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
				res = iamClient.listGroupPolicies(req);
				// find the list of inline policy names for this group
				List<String> inlinepolicyNamesList = res.getPolicyNames();

				// get each policy document
				for (String inlinePN : inlinepolicyNamesList) {
					policyMap = new HashMap<String,Object>();
					
					policyMap.put("Name", inlinePN);
					// The id has the form groupArn:InlinePolicy:name, the same form
					// parseInlinePolicyId splits when a single inline policy is read back.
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
					if (jsonDoc != null) {
						try {
							// Decoding and parsing failures are caught separately, so the entry is
							// still stored with Name and Id even when PolicyJSON or *permissions*
							// cannot be filled.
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
		// Role version of getIAMGroupInlinePolicyDetailMap: lists each role's inline policy names,
		// fetches each document, and stores entries under roleArn:InlinePolicy:name.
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
				res = iamClient.listRolePolicies(req);
				// find the list of inline policy names for this role
				List<String> inlinepolicyNamesList = res.getPolicyNames();

				// get each policy document
				for (String inlinePN : inlinepolicyNamesList) {
					policyMap = new HashMap<String,Object>();

					policyMap.put("Name", inlinePN);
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
							// A decode failure here is logged only at debug level, and the entry
							// keeps Name and Id.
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
		// User version of getIAMGroupInlinePolicyDetailMap; entries are keyed by
		// userArn:InlinePolicy:name, and a decode failure is logged at error level.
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
				res = iamClient.listUserPolicies(req);
				// find the list of inline policy names for this user
				List<String> inlinepolicyNamesList = res.getPolicyNames();

				// get each policy document
				for (String inlinePN : inlinepolicyNamesList) {
					policyMap = new HashMap<String,Object>();

					policyMap.put("Name", inlinePN);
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
							// Same decode-then-parse order as the group and role versions, with
							// the inner parser failure caught on its own.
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
    /**
     * Class names for the SCP and organizational unit services, loaded lazily by getServiceClass.
     */
    String scpServiceClassName;
    String awsOrganizationUnitServiceClassName;
    SCPService scpService;
    AWSOrganizationUnitService awsOrganizationUnitService;
    /**
     * Queue of parent ARNs for the breadth-first walk of the organization tree in
     * getAllOrganizationUnits; the head is the parent whose children are currently being paged.
     */
    Queue<String> orgARNsQueue;
    /**
     * ARN of the organization root; null until the first getAllOrganizationUnits call, and its
     * presence selects the child-listing branch.
     */
    String rootARN;

    /**
     * Get one page of AWS accounts along with details
     *
     * @param pageSize Max number of records expected
     * @param marker   The Marker
     * @return AWS accounts keyed by ARN
     */
    public Map<String, Map<String, Object>> getAllAWSAccounts(int pageSize, String marker) {
        // One page of accounts is read, and the Organizations next token is stored in the same
        // marker field the IAM readers use.
        _currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
        Map<String, Map<String, Object>> records = null;
        try {
            if (awsAccountService == null) {
                awsAccountService = (AWSAccountService) getServiceClass(awsAccountServiceClassName);
            }

            ListAccountsResult result = awsAccountService.getAWSAccountListResult(orgClient, null, marker, pageSize);
            this.marker = result.getNextToken();
            List<Account> accountList = awsAccountService.getAWSAccountList(result);
            records = getAWSAccountDetailMap(accountList);
        } catch (Exception e) {
            thowAnExceptionForAggregation(e);
        }
        return records;
    }

    /**
     * Returns the id of every account from the full account list; a null list gives an empty
     * result.
     */
    public List<String> getAllAWSAccountId()
            throws Exception {

        if(awsAccountService == null){
            awsAccountService = (AWSAccountService) getServiceClass(awsAccountServiceClassName);
        }

        List<String> accountIdList = new ArrayList<String>();
        List<Account> accounts = awsAccountService.getAWSAccountList(orgClient);
        if(accounts!=null){
            for (Account acct: accounts){
                accountIdList.add(acct.getId());
            }
        }
        return accountIdList;
    }


    /**
     * Get account details from each account object
     * 
     * @param accounts
     *            List of AWS Accounts
     * @return Map<String, Object> map of AWS Account details
     * @throws Exception
     */
    public Map<String, Map<String, Object>> getAWSAccountDetailMap(List<Account> accounts)
            throws Exception {

        // A null list throws; each account's detail map is stored under its ARN, skipping accounts
        // with an empty ARN or empty details.
        Map<String, Map<String, Object>> accountObjectMap = null;
        Map<String, Object> accountObject = null;
        if (null != accounts) {
            accountObjectMap = new HashMap<String, Map<String, Object>>();
            for (Account account : accounts) {
                accountObject = getAccountDetail(account);
                String accountArn = account.getArn();
                if (Util.isNotNullOrEmpty(accountArn) && !Util.isEmpty(accountObject)) {
                    accountObjectMap.put(accountArn, accountObject);
                }
            }
        } else {
            throw new Exception("No AWS account present.");
        }
        return accountObjectMap;
    }

    public Map<String, Object> getAccountDetail(Account account)
            throws Exception {

        // A null account gives null. The base fields are filled through fillValuesInMap, so
        // JoinedTimestamp becomes formatted text, and the parent unit is looked up only when
        // OrganizationUnit is in attr.
        Map<String, Object> accountObject = null;
        if (null != account) {
            accountObject = new HashMap<String, Object>();
            String accountArn = account.getArn();
            String accountID = account.getId();
            fillValuesInMap(accountObject, "ARN", accountArn);
            fillValuesInMap(accountObject, "AWSAccountId", accountID);
            fillValuesInMap(accountObject, "AWSAccountName", account.getName());
            fillValuesInMap(accountObject, "Email", account.getEmail());
            fillValuesInMap(accountObject, "JoinedMethod", account.getJoinedMethod());
            fillValuesInMap(accountObject, "JoinedTimestamp", account.getJoinedTimestamp());
            fillValuesInMap(accountObject, "Status", account.getStatus());
            if(attr !=null && attr.contains("OrganizationUnit")) {
                String parentId = null;
                String ouARN = null;
                try {
                	// The parent id is described as an organizational unit first. When the parent
                	// is the root, that description fails with InvalidInputException and the catch
                	// compares the root id to parentId to use the root's ARN instead.
                	parentId = getParent(accountID).getId();
                	initializeOrgUnitService();
                	OrganizationalUnit orgUnit = awsOrganizationUnitService.getOrganizationalUnit(orgClient,parentId);
                	ouARN = orgUnit.getArn();
                } catch (InvalidInputException e) {
                	//Given parentId might point to ORGUnit / Root
                	Root root = awsOrganizationUnitService.getRoot(orgClient);
                	if(root.getId().equals(parentId)) {
                		ouARN = root.getArn();
                	}
				}
            // If neither lookup matches, ouARN stays null and fillValuesInMap leaves
            // OrganizationUnit out.
            fillValuesInMap(accountObject, "OrganizationUnit", ouARN);
        }
    
        }
        return accountObject;
    }


    /**
     * Get Aws Account by its ARN
     * 
     * @param awsAccountARN
     *            ARN of the aws account
     * @return Map with details of the aws Account
     */
    public Map<String, Object> getAWSAccount(String awsAccountARN) throws Exception {

        if(awsAccountService == null){
            awsAccountService = (AWSAccountService) getServiceClass(awsAccountServiceClassName);
        }

        // The account id is taken from the ARN by IAMUtil.getNativeIdentity before the lookup.
        String awsAccountID = IAMUtil.getNativeIdentity(awsAccountARN);

        Account awsAccount = awsAccountService.getAWSAccount(orgClient, awsAccountID);

        Map<String, Object> accountobject = null;
        // A null account from the service becomes ObjectNotFoundException.
        if (null != awsAccount) {
            accountobject = getAccountDetail(awsAccount);
        } else {
            throw new ObjectNotFoundException("AWSAccount object not found.");
        }
        return accountobject;

    }

	public Parent getParent(String accountID)
			throws Exception {

        if(awsAccountService == null){
            awsAccountService = (AWSAccountService) getServiceClass(awsAccountServiceClassName);
        }

        // Loads the account service if needed and returns the parent reported for the id; both
        // accounts and organizational units are passed here.
        Parent parent = awsAccountService.getParent(orgClient,accountID);
        return parent;
    }

    /**
     * Get AWS all service control policies
     *
     * @param pageSize Max number of records expected
     * @param marker   The Marker
     * @return AWS All Service Control Policies
     */
    public Map<String, Map<String, Object>> getAllSCPs(int pageSize, String marker) {
        // Reads one page of service control policies and stores the Organizations next token in
        // the shared marker.
        _currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
        Map<String, Map<String, Object>> records=null;
        com.amazonaws.services.organizations.model.ListPoliciesResult result;
        try{

            if(scpService == null){
                scpService = (SCPService) getServiceClass(scpServiceClassName);
            }

            result = scpService.getSCPListResult(orgClient,null,marker,pageSize);
            this.marker = result.getNextToken();
            List<PolicySummary> policyList =  scpService.getSCPList(result);
            records = getSCPDetailMap(policyList);
        } catch (Exception e){
            thowAnExceptionForAggregation(e);
        }
        return records;

    }

    /**
     * Get Service Control Policy list along with details
     *
     * @param policies
     */
    public Map<String, Map<String, Object>> getSCPDetailMap(List<PolicySummary> policies) throws Exception {
        // A null list throws; each policy's details are stored under its ARN, skipping entries
        // with an empty ARN or empty details.
        Map<String, Map<String, Object>> scpMap = null;
        Map<String, Object> scpInfoMap =null;
        if (null != policies) {
            scpMap = new HashMap<String, Map<String, Object>>();
            for (PolicySummary policy : policies) {
                scpInfoMap=getSCPDetail(policy);
                String arn = policy.getArn();
                if (Util.isNotNullOrEmpty(arn) && !Util.isEmpty(scpInfoMap)) {
                    scpMap.put(arn, scpInfoMap);
                }
            }
        } else {
            throw new Exception("No Service Control Policy present.");
        }
        return scpMap;
    }

    /**
     * Get Service Control Policy detail
     *
     * @param scpARN
     */
    public Map<String, Object> getSCP(String scpARN)
            throws Exception {

        // The policy id comes from the ARN through IAMUtil.getNativeIdentity, and a null result
        // becomes ObjectNotFoundException.
        if(scpService == null){
            scpService = (SCPService) getServiceClass(scpServiceClassName);
        }

        String policyID = IAMUtil.getNativeIdentity(scpARN);

        com.amazonaws.services.organizations.model.Policy scp = scpService.getPolicy(orgClient, policyID);

        Map<String, Object> scpMap = null;
        if (null != scp) {
            scpMap = populateSCPDetail(scp);
        } else {
            throw new ObjectNotFoundException("Service Control Policy object not found.");
        }
        return scpMap;
    }

    /**
     * Build the Service Control Policy details from a full policy
     *
     * @param policy
     * @return map of Service Control Policy details
     * @throws Exception
     */
    public Map<String, Object> populateSCPDetail(com.amazonaws.services.organizations.model.Policy policy) throws Exception {
        // Works on a full policy, so the content is already present and no extra call is needed.
        // AWSManaged is stored here as the text "true" or "false", while getSCPDetail stores the
        // Boolean itself.
        Map<String, Object> scpMap = null;
        if (null != policy && null != policy.getPolicySummary()) {
            scpMap = new HashMap<String, Object>();
            PolicySummary policySummary=policy.getPolicySummary();
            fillValuesInMap(scpMap, "ARN", policySummary.getArn());
            fillValuesInMap(scpMap, "SCPId", policySummary.getId());
            fillValuesInMap(scpMap, "SCPName", policySummary.getName());
            Boolean value = policySummary.getAwsManaged();
            String booleanString = value != null ? value.toString() : null;
            fillValuesInMap(scpMap, "AWSManaged",  booleanString );
            fillValuesInMap(scpMap, "Description", policySummary.getDescription());

            if(attr !=null && attr.contains("PolicyJSON")){
                createPermissionsForSCP(scpMap,policySummary.getArn(),policy.getContent());
            }
        }
        return scpMap;
    }

    /**
     * Get Service Control Policy detail
     *
     * @param scp
     */
    public Map<String, Object> getSCPDetail(PolicySummary scp)
            throws Exception {

        // A policy summary carries no content, so when PolicyJSON is requested one extra describe
        // call per policy fetches it through getSCPJSON.
        Map<String, Object> scpMap = null;
        if (null != scp) {
            scpMap = new HashMap<String, Object>();
            String policyID=scp.getId();
            String arn= scp.getArn();
            fillValuesInMap(scpMap, "ARN", arn);
            fillValuesInMap(scpMap, "SCPId", policyID);
            fillValuesInMap(scpMap, "SCPName", scp.getName());
            fillValuesInMap(scpMap, "AWSManaged",  scp.getAwsManaged() );
            fillValuesInMap(scpMap, "Description", scp.getDescription());

            if(attr !=null && attr.contains("PolicyJSON")){
                String policyJSON = getSCPJSON(policyID);
                createPermissionsForSCP(scpMap,arn,policyJSON);
            }
        }
        return scpMap;
    }

    /**
     * Add the decoded policy JSON and its parsed permissions to the map;
     * failures are logged and not rethrown.
     *
     * @param scpMap
     */
    private void createPermissionsForSCP(Map<String, Object> scpMap,String arn, String scpJSON){

        // Nothing is added for empty content; otherwise the decoded text is stored before parsing,
        // so a parser failure still leaves PolicyJSON in the map.
        if(Util.isNotNullOrEmpty(scpJSON)) {
            try {

                scpJSON = URLDecoder.decode(scpJSON, "UTF-8");
                fillValuesInMap(scpMap, "PolicyJSON", scpJSON);
                AWSPolicyPermissionParser scpPermParser = new AWSPolicyPermissionParser(scpJSON);
                fillValuesInMap(scpMap, "*permissions*", scpPermParser.getAll());
            }catch (Exception e){
                log.error("Got exception while creating direct permission for SCP::"+arn, e);
            }
        }
    }

    public String getSCPJSON(String policyId) throws Exception {

        if(scpService == null){
            scpService = (SCPService) getServiceClass(scpServiceClassName);
        }
        // Loads the SCP service if needed and returns the content of the described policy.
        String policyJson = scpService.getPolicy(orgClient,policyId).getContent();
        return policyJson;
    }


    /**
     * Aggregate all Organization Units
     *
     * @param pageSize
     * @param marker
     * @return Organization Units keyed by ARN
     */
    public Map<String, Map<String, Object>> getAllOrganizationUnits(int pageSize, String marker) {
        // Walks the organization tree breadth first, one page per call. Example with root R,
        // children A and B, and C under A: call 1 returns R and queues [R]; call 2 returns A and
        // B, queue [R,A,B], then R is polled as no token remains; call 3 returns C with queue
        // [B,C]; calls 4 and 5 find no children and drain the queue.
        Map<String, Map<String, Object>> records = new HashMap<String, Map<String, Object>>();
        _currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
        try {
            initializeOrgUnitService();

            // The root branch runs only while rootARN is still null, so the root record is emitted
            // once per instance.
            if (!Util.isEmpty(rootARN)) {
                String parentARN = orgARNsQueue.peek();
                String parentId = IAMUtil.getNativeIdentity(parentARN);
                ListOrganizationalUnitsForParentResult result = awsOrganizationUnitService.getOrganizationalUnitsForParent(
                        orgClient, null, marker, pageSize, parentId);
                List<OrganizationalUnit> orgUnits = awsOrganizationUnitService.getOrganizationUnitList(result);
                for (OrganizationalUnit organizationUnit : orgUnits) {
                    // Each child is recorded with the queue head as its Parent and queued so its
                    // own children are listed on later calls.
                    records.put(organizationUnit.getArn(), populateOUDetails(organizationUnit, parentARN));
                    orgARNsQueue.add(organizationUnit.getArn());
                }
                this.marker = result.getNextToken();
                // The head is removed only after its last page; with more pages left it stays at
                // the head and the caller passes the new marker back.
                if (Util.isNullOrEmpty(this.marker)) {
                    orgARNsQueue.poll();
                }
            } else {
                // The root branch does not set the marker field, so the caller sees whatever value
                // was there before.
                populateRootDetails(records);
                orgARNsQueue.add(rootARN);
            }

        } catch (Exception e) {
            thowAnExceptionForAggregation(e);
        }
        return records;
    }

    private void initializeOrgUnitService()
            throws Exception {

        if (awsOrganizationUnitService == null) {
            awsOrganizationUnitService = (AWSOrganizationUnitService) getServiceClass(awsOrganizationUnitServiceClassName);
        }
    }
	
	/**
	 * One counter is shared by the update-password, delete-password and MFA-detach retries, and it
	 * keeps counting across calls on the same instance.
	 */
	int entityTemporarilyUnmodifiableRetryCount;
	
	int entityTemporarilyUnmodifiableMaxRetry;
	
	/**
	 * Seconds to sleep before each retry, passed to TimeUnit.SECONDS.sleep.
	 */
	int entityTemporarilyUnmodifiableSleepTime;
	
	private void populateRootDetails(Map<String, Map<String,Object>> orgUnitsMap) throws Exception {
			
			// Each call starts a new queue, dropping any entries left from an earlier walk.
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
	 * A null unit gives null. Accounts and attached SCPs are looked up by the unit's id as target,
	 * which for the root record is the root id.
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
				fillValuesInMap(map, "AWSAccounts", awsAccountList);
			}			
			if(attr != null && attr.contains("ServiceControlPolicies")) {
				List<String> scpList = new ArrayList<String>();					
				List<PolicySummary> policyList = awsOrganizationUnitService.getSCPListForTarget(orgClient, organizationalUnit.getId()); //call to get ARN of policies attached to OU
				// ServiceControlPolicies is filled only when at least one policy is attached,
				// whereas AWSAccounts is stored even as an empty list.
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
	
	/**
	 * Describes the unit and, if Parent is requested, its parent. When the id is the root, the
	 * first describe fails and the root fields are copied into a new unit; when the parent is the
	 * root, the parent describe fails and the root ARN becomes the Parent.
	 */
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
		
		// A unit that neither describe nor the root match found becomes ObjectNotFoundException
		// with the ARN in the message.
		if(organizationalUnit != null) {			
			map = populateOUDetails(organizationalUnit, parentARN);
			return map;
		}				
		else {
			throw new ObjectNotFoundException("Organization Unit not found." + organizationalUnitARN);
		}							
	}
	
	/**
	 * Each call loads the named class and creates a new instance, so the class needs an accessible
	 * no-argument constructor; loading or creation errors propagate to the caller.
	 */
	public Object getServiceClass(String serviceClassName) throws Exception {				
			Class<?> cls = Class.forName(serviceClassName);
			Object clsInstance = cls.newInstance();
		    return clsInstance;	      
	}
		
	/**
	 * Returns the new user's ARN; only AmazonIdentityManagementException is logged and wrapped,
	 * other exceptions pass through.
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
	 * Empty name or path values leave those request fields unset.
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
		// passwordResetRequired is always set, while name and password are set only when
		// non-empty.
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
			// Retries recursively after sleeping while the shared counter is at most the maximum.
			// Example with max 3: the counter goes 0, 1, 2, 3 with a retry each time, and at 4 the
			// next failure is wrapped and thrown, so up to four retries follow the first attempt.
			log.warn("Encountered EntityTemporarilyUnmodifiableException error, retrying update password request for user: " + userName +" Retry count: "+ entityTemporarilyUnmodifiableRetryCount);
			if(entityTemporarilyUnmodifiableRetryCount > entityTemporarilyUnmodifiableMaxRetry)
				throw new ConnectorException(e);
			entityTemporarilyUnmodifiableRetryCount = entityTemporarilyUnmodifiableRetryCount + 1;
			TimeUnit.SECONDS.sleep(entityTemporarilyUnmodifiableSleepTime);
			// The retry is a recursive call, so a later IAM error is wrapped by the inner call and
			// passes through this catch unchanged.
			updatePasswordForIAMUser(userName, password, passwordResetRequired);			
		}
		catch (com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException e) {			
			throw new ConnectorException(e);
		}
	}
	
	@Untraced
	UpdateLoginProfileRequest formUpdatePasswdReq(String userName, String password, boolean passwordResetRequired) {
		// Same field rules as formCreatePasswdReq, for an existing login profile.
		UpdateLoginProfileRequest  updatePasswdReq =  new UpdateLoginProfileRequest();
		if(!Util.isNothing(userName))
			updatePasswdReq.setUserName(userName);
		if(!Util.isNothing(password))
			updatePasswdReq.setPassword(password);
		updatePasswdReq.setPasswordResetRequired(passwordResetRequired);
		return updatePasswdReq;		
	}
	
	
	/**
	 * Wraps IAM errors in ConnectorException; the request drops an empty group or user name.
	 */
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
	 * Loads the user service once; later calls reuse the cached instance until an aggregation
	 * method replaces it.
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

	/**
	 * Attaches the managed policy to the user and wraps IAM errors in ConnectorException.
	 */
	void attachManagedPolicyToUser(String policyARN, String userName) throws ConnectorException, Exception {
		
		try{
			initializeIAMUserService();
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
	
	/**
	 * Detaches the managed policy from the user and wraps IAM errors in ConnectorException.
	 */
	void detachManagedPolicyFromUser(String policyARN, String userName) throws ConnectorException, Exception {
		
		try{
			initializeIAMUserService();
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
	
	RemoveUserFromGroupRequest formRemoveUserFromGroupReq(String groupName, String userName) {
		RemoveUserFromGroupRequest removeUserFromGroupRequest = new RemoveUserFromGroupRequest();
		if(!Util.isNothing(groupName))
			removeUserFromGroupRequest.setGroupName(groupName);
		if(!Util.isNothing(userName))
			removeUserFromGroupRequest.setUserName(userName);
		return removeUserFromGroupRequest;
		
	}
	
	@ConnectorLog
	void removeUserFromGroup(String groupName, String userName) throws ConnectorException, Exception {
	  try {
			initializeIAMUserService();
			_iamUserServ.removeUserFromGroup(iamClient, formRemoveUserFromGroupReq(groupName, userName));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}
	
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
		if (!Util.isNothing(userName))
			deleteUserRequest.setUserName(userName);
		return deleteUserRequest;
	}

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

		if (!Util.isNothing(userName))
			listAccessKeysRequest.setUserName(userName);

		return listAccessKeysRequest;
	}

	@ConnectorLog
	private List<Map<String, Object>> getAccessKeysList(ListAccessKeysResult listAccessKeysResult) {

		// Each entry holds AccessKeyId, Status and CreateDate; getSecurityCredentialStatus reads
		// Status and getAccessKeysLastUsedList reads AccessKeyId from these maps.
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
		// Each entry holds CertificateId, Status and the raw UploadDate.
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
		// Each entry holds SSHKeyId, Status and the raw UploadDate.
		List listOfSSHPublicKeys = new ArrayList<Map>();
		Map sshPublicKeyMap;
		if(!Util.isEmpty(listSSHPublicKeysResult.getSSHPublicKeys())) {
			for (SSHPublicKeyMetadata sshPublicKey : Util.iterate(listSSHPublicKeysResult.getSSHPublicKeys())) {
				sshPublicKeyMap = new HashMap();
				sshPublicKeyMap.put("SSHKeyId", sshPublicKey.getSSHPublicKeyId());
				sshPublicKeyMap.put("Status", sshPublicKey.getStatus());
				sshPublicKeyMap.put("UploadDate", sshPublicKey.getUploadDate());

				listOfSSHPublicKeys.add(sshPublicKeyMap);
			}
		}
		return listOfSSHPublicKeys;
	}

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

		// The service name is fixed, so only CodeCommit credentials are listed and other
		// service-specific credentials never appear.
		listServiceSpecificCredentialsRequest.setServiceName("codecommit.amazonaws.com");
		return listServiceSpecificCredentialsRequest;
	}

	@ConnectorLog
	private List<Map<String, Object>> getServiceSpecificCredentialsList(ListServiceSpecificCredentialsResult listServiceSpecificCredRes) {
		// Each entry holds ServiceName, ServiceUserName, CredentialId, Status and the raw
		// CreateDate.
		List serviceSpecificCredList = new ArrayList<Map>();
		Map serviceSpecificCredMap;
		if(!Util.isEmpty(listServiceSpecificCredRes.getServiceSpecificCredentials())) {
			for (ServiceSpecificCredentialMetadata serviceSpecCred : Util.iterate(listServiceSpecificCredRes.getServiceSpecificCredentials())) {
				serviceSpecificCredMap = new HashMap();
				serviceSpecificCredMap.put("ServiceName", serviceSpecCred.getServiceName());
				serviceSpecificCredMap.put("ServiceUserName", serviceSpecCred.getServiceUserName());
				serviceSpecificCredMap.put("CredentialId", serviceSpecCred.getServiceSpecificCredentialId());
				serviceSpecificCredMap.put("Status", serviceSpecCred.getStatus());
				serviceSpecificCredMap.put("CreateDate", serviceSpecCred.getCreateDate());
				
				serviceSpecificCredList.add(serviceSpecificCredMap);
			}
		}
		return serviceSpecificCredList;
	}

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
	
	/**
	 * Helper method to transform ListMFADevicesResult object from AWS API to a list 
	 * of MFA device details (serial number and enable date).
	 * 
	 * @param res - ListMFADevicesResult object
	 * @return List<Map<String,Object>> list of MFA devices
	 */
	private List<Map<String, Object>> getMFAList(ListMFADevicesResult res){
		List<Map<String, Object>> mfaList = new ArrayList<Map<String, Object>>();
		if (!Util.isEmpty(res.getMFADevices())){
			Iterator iterator = Util.iterate(res.getMFADevices()).iterator();
			while (iterator.hasNext()){
				Map<String, Object> mfaMap = new HashMap<String, Object>();
				MFADevice mfaDevice = (MFADevice)iterator.next();
				mfaMap.put ("SerialNumber", mfaDevice.getSerialNumber());
				// EnableDate is formatted here, unlike the other credential lists, because
				// getIAMUserDetails stores this list without a separate date step.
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
		// Deletes one signing certificate and wraps IAM errors in ConnectorException.
		try{
			initializeIAMUserService();
			_iamUserServ.deleteSigningCertificate(iamClient, 
					formDeleteSigningCertificateReq(userName, certificateId));
		}
		catch(AmazonIdentityManagementException ex){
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
		// The certificate id is set only when a user name is present; with no user name the
		// request is sent empty.
		DeleteSigningCertificateRequest deleteSigningCertReq = new DeleteSigningCertificateRequest();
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
		// The access key id is set only when a user name is present.
		DeleteAccessKeyRequest deleteAccessKeyRequest = new DeleteAccessKeyRequest();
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
		// Deletes the login profile, which removes console access;
		// EntityTemporarilyUnmodifiableException is retried with the shared counter as in
		// updatePasswordForIAMUser.
		try{
			initializeIAMUserService();
			_iamUserServ.deleteLoginProfile(iamClient, formDeleteLoginProfileReq(userName));
		}
		catch(EntityTemporarilyUnmodifiableException e){
			log.warn("Encountered EntityTemporarilyUnmodifiableException error, retrying " + 
						"delete password request for user: " + userName + " Retry count: " +
						entityTemporarilyUnmodifiableRetryCount);
			// Uses the same condition as the update retry in inverted form: a retry happens while
			// the counter is at most the maximum, otherwise the error is wrapped and thrown.
			if (entityTemporarilyUnmodifiableRetryCount <= entityTemporarilyUnmodifiableMaxRetry){
				entityTemporarilyUnmodifiableRetryCount++;
				TimeUnit.SECONDS.sleep(entityTemporarilyUnmodifiableSleepTime); 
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
			// Deletes one SSH public key; the request fields are set independently, each only when
			// non-empty.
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
			// Deletes one service-specific credential; the credential id is set only together with
			// a user name.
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
			// Deactivates the MFA device, retrying EntityTemporarilyUnmodifiableException with the
			// shared counter and sleep time.
			_iamUserServ.deactivateMFADevice(iamClient, formDetachMFADeviceReq(userName, serialNumber));
		}
		catch(EntityTemporarilyUnmodifiableException e){
			log.warn("Encountered EntityTemporarilyUnmodifiableException error, retrying " + 
						"detach MFA Device request for user: " + userName + " Retry count: " +
						entityTemporarilyUnmodifiableRetryCount);
			// A retry happens while the counter is at most the maximum; after that the last error
			// is wrapped in ConnectorException.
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
		// User name and serial number are each set only when non-empty.
		DeactivateMFADeviceRequest deactivateMFADeviceRequest = new DeactivateMFADeviceRequest();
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
		// Success is only logged: one info line per account with its entity count, the entity list
		// at debug level, then all succeeded account ids.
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
		
		// Any failed account makes this method throw, and this check comes before the exceptionMap
		// check, so recorded inline-policy errors are reported only when no account failed.
		if (!Util.isEmpty(failedAWSAccountsSummary)){
			Iterator iterator = Util.iterate(failedAWSAccountsSummary.keySet()).iterator();
			while (iterator.hasNext()){
				String AWSAccountId = (String)iterator.next();
				log.error ("Failed to aggregate data from AWS Account Id: " + AWSAccountId +
						". " + failedAWSAccountsSummary.get(AWSAccountId));
			}
			int count = 1;
			StringBuilder errMsgList = new StringBuilder();
			iterator = Util.iterate(failedAWSAccountsSummary.keySet()).iterator();
			// Only the first two failed accounts are detailed in the message
			while (iterator.hasNext() && count < 3){
				String AWSAccountId = (String)iterator.next();
				errMsgList.append("[").append(AWSAccountId).append(":").append(failedAWSAccountsSummary.get(AWSAccountId)).append("] ");
				count++;
			}
			
			throw new ConnectorException("Aggregation fails for following AWS Account Ids: " + failedAWSAccountsSummary.keySet() + 
					". For more information please refer to the connector logs. Error details for few Accounts: " + 
					errMsgList.append("..."));
		}
		
		// Reached only when no account failed; the whole map, message keys and exceptions, goes
		// into the text.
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
			// Deletes the user's inline policy by name and wraps IAM errors in ConnectorException.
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

	/*************************************
	 ****** UPDATE and DELETE OPERATIONS **********
	 *************************************/
	
	//For Update Access Key
	void updateAccessKeyForIAMUser(final String userName, final String accessKeyId, final String status)throws Exception{
		try {
			initializeIAMUserService();
			// Changes the access key status; the status is mapped by formUpdateAccessKeyReq.
			_iamUserServ.updateAccessKey(iamClient, formUpdateAccessKeyReq(userName, accessKeyId, status));
		}catch(AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}
	void deleteInlinePolicyOfIAMGroup(final String groupName, final String policyName) throws ConnectorException,Exception{
		try {
			// Deletes the group's inline policy by name, loading the group service if needed.
			initializeIAMGroupService();
			_groupServ.deleteGroupInlinePolicy(iamClient, formDeleteGroupInlinePolicyReq(groupName,policyName));
		}catch(AmazonIdentityManagementException e){
			throw new ConnectorException(e);
		}
	}
	/**
	 * An empty user name returns a request with no fields set. The status must be exactly "Active"
	 * or "Inactive" with that case; any other text leaves the status unset.
	 */
	UpdateAccessKeyRequest formUpdateAccessKeyReq(final String userName, final String accessKeyId, final String status){
		UpdateAccessKeyRequest updateAccessKeyReq = new UpdateAccessKeyRequest();
		if(!Util.isNothing(userName)){
			updateAccessKeyReq.setUserName(userName);
		}else return updateAccessKeyReq;
		if(!Util.isNothing(accessKeyId)){
			updateAccessKeyReq.setAccessKeyId(accessKeyId);
		}
		if(!Util.isNothing(status)){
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
	/**
	 * Same rules as formUpdateAccessKeyReq: an empty user name returns a blank request, and only
	 * the exact texts "Active" and "Inactive" set a status.
	 */
	UpdateSSHPublicKeyRequest formUpdateSSHKeyReq(final String userName, final String sshKeyId, final String status){
		UpdateSSHPublicKeyRequest updateSSHKeyReq = new UpdateSSHPublicKeyRequest();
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
			// Changes the service-specific credential status through
			// formUpdateServiceCredentialReq.
			_iamUserServ.updateServiceSpecificCredential(iamClient, formUpdateServiceCredentialReq(userName, credentialId, status));
		}catch(AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}
	
	//For updating Signing Certificate
	void updateSigningCertificateForIAMUser(final String userName, final String credentialId, final String status)throws Exception{
		try {
			initializeIAMUserService();
			// Changes the signing certificate status through
			// formReqForUpdateSigningCertificateReq.
			_iamUserServ.updateSigningCertificate(iamClient, formReqForUpdateSigningCertificateReq(userName, credentialId, status));
		}catch(AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}
	
	//Delete Group inline policy
	DeleteGroupPolicyRequest formDeleteGroupInlinePolicyReq(final String groupName, final String policyName){
		// Group and policy names are each set only when non-empty.
		DeleteGroupPolicyRequest deleteGroupPolicyReq = new DeleteGroupPolicyRequest();
		if(!Util.isNothing(groupName)){
			deleteGroupPolicyReq.setGroupName(groupName);
		}
		if(!Util.isNothing(policyName)){
			deleteGroupPolicyReq.setPolicyName(policyName);
		}
		return deleteGroupPolicyReq;
	}
	/**
	 * Loads the group service once; getAllGroupInlinePolicy(int,String) replaces it with a new
	 * instance on each call.
	 */
	private void initializeIAMGroupService() throws Exception {
		if(_groupServ == null){
			_groupServ = (IAMGroupService) getServiceClass(groupServiceClassName);
		}
	}
	/**
	 * Loads the policy service once for the back-link lookups.
	 */
	private void initializeIAMPolicyService() throws Exception {
		if(policyServ == null){
			policyServ = (IAMPolicyService) getServiceClass(policyServiceClassName);
		}
	}
	//For IAM Role deleteInlinePolicy
	void deleteInlinePolicyOfIAMRole(final String roleName, final String policyName) throws ConnectorException,Exception{
		// Deletes the role's inline policy by name and wraps IAM errors in ConnectorException.
		try {
			initializeIAMRoleService();
			iamRoleServ.deleteRoleInlinePolicy(iamClient, formDeleteRoleInlinePolicyReq(roleName,policyName));
		}catch(AmazonIdentityManagementException e){
			throw new ConnectorException(e);
		}
	}
	
	/**
	 * Follows the same rules as formUpdateAccessKeyReq: an empty user name ends early, and only
	 * exact "Active" or "Inactive" set a status.
	 */
	UpdateServiceSpecificCredentialRequest formUpdateServiceCredentialReq(final String userName, final String userCredentialId, final String status){
		UpdateServiceSpecificCredentialRequest updateCredentialReq = new UpdateServiceSpecificCredentialRequest();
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
	/**
	 * Unlike the other update builders, the user name is set even when empty and the method does
	 * not return early; the certificate id and status follow the usual rules.
	 */
	UpdateSigningCertificateRequest formReqForUpdateSigningCertificateReq(final String userName, final String userCredentialId, final String status){
		UpdateSigningCertificateRequest updateSigningCertificateReq = new UpdateSigningCertificateRequest();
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
	/**
	 * Role and policy names are each set only when non-empty.
	 */
	DeleteRolePolicyRequest formDeleteRoleInlinePolicyReq(final String roleName, final String policyName){
		DeleteRolePolicyRequest deleteRolePolicyReq = new DeleteRolePolicyRequest();
		if(!Util.isNothing(roleName)){
			deleteRolePolicyReq.setRoleName(roleName);
		}
		if(!Util.isNothing(policyName)){
			deleteRolePolicyReq.setPolicyName(policyName);
		}
		return deleteRolePolicyReq;
	}
	/**
	 * Loads the role service once; getAllRoleInlinePolicy(int,String) replaces it with a new
	 * instance on each call.
	 */
	private void initializeIAMRoleService() throws Exception {
		if(iamRoleServ == null){
			iamRoleServ = (IAMRoleService) getServiceClass(iamRoleServiceClassName);
		}
	}
	
	/*
	 * To Get AWS Account Id from an ARN or just account Id
	 */
	
	public String getAWSAccountId(String awsAccount) throws Exception{
		// A null or empty value gives null. A value starting with "arn:" in any case has its
		// account id taken out by IAMUtil, and any other value is taken to be the account id
		// itself and returned unchanged.
		String accountId = null;
		
		if(Util.isNotNullOrEmpty(awsAccount)){
			if(awsAccount.toLowerCase().startsWith("arn:".toLowerCase())){
				accountId = IAMUtil.getAccountIdfromAccountARN(awsAccount); //Extract Account Id from arn
			}else{
				accountId = awsAccount;
			}
		}
		return accountId;
	}

}
