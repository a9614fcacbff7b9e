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

/**
 * Builds attribute maps for IAM policies and users from the IAM client and service objects. attr
 * holds the names of the requested attributes.
 */
public class AWSConnectorHelper {

	private static Log log;

	AmazonIdentityManagement iamClient;
	String iamUserServiceClassName;

	IAMGroupService _groupServ;
	IAMPolicyService policyServ;
	IAMUserService _iamUserServ;
	IAMRoleService iamRoleServ;

	List<String> attr;
	String objectType;

	boolean doneWithUserInlinePolicyAggregation;
	boolean doneWithRoleInlinePolicyAggregation;
	boolean doneWithGroupInlinePolicyAggregation;

	public void setObjectType(String objectType) {
		this.objectType = objectType;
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
	 * Formats with the JVM's default locale and time zone, and returns null if formatting fails.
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
	 * Builds a map keyed by policy ARN. A null list throws, and an empty list yields an empty map.
	 * Policies with an empty ARN or empty details are left out. A repeated ARN keeps the last
	 * policy's details.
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
		Map<String, Object> mapOfPloicyDetails = null;

		// A null policy yields null, not an empty map.
		if (policy != null) {
			mapOfPloicyDetails = new HashMap<String, Object>();
			String policyArn = policy.getArn();
			String policyName_Desc = policy.getDescription();

			// The description is fetched only when it is both missing and listed in attr, which
			// costs one extra call per such policy.
			if (Util.isNullOrEmpty(policyName_Desc) && attr != null
					&& (attr.contains("Description"))) {
				// Description is required, but not returned from policy object.
				policyName_Desc = policyServ. getPolicyDesc(iamClient, policyArn);
			}
			String defaultVersionId = policy.getDefaultVersionId();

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

			// attr selects the costly extra lookups. When attr is null, none of PolicyGroups,
			// PolicyRoles or PolicyJSON is filled.
			if (attr != null && attr.contains("PolicyGroups")) {
				getGroupsForPolicy(mapOfPloicyDetails, policyArn);
			}
			if (attr != null && attr.contains("PolicyRoles")) {
				getRolesForPolicy(mapOfPloicyDetails, policyArn);
			}

			if (attr != null
					&& attr.contains("PolicyJSON")) {
				// Reads the document of the policy's default version only.
				String policyJSON = IAMPolicyService.getPolicyDocument(iamClient, policyArn,
						defaultVersionId);
				fillValuesInMap(mapOfPloicyDetails,
								"PolicyJSON", policyJSON);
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
		try {
			initializeIAMPolicyService();
			initializeIAMGroupService();
			String nxtTkn = null;
			List<String> listOfGroups = new ArrayList<String>();
			// Paging loop. The first call passes a null marker, and the loop ends once the service
			// returns no marker. Each PolicyGroup carries only a name, so every entry costs one
			// more group lookup to obtain its ARN.
			do {
				ListEntitiesForPolicyResult listOfGroupFromPolicy = policyServ.getEntitiesForPolicy(iamClient,policyArn, nxtTkn, "Group");
				nxtTkn = listOfGroupFromPolicy.getMarker();
				List<PolicyGroup> groupList = listOfGroupFromPolicy.getPolicyGroups();
				for (PolicyGroup policyGroup : groupList) {
					Group group = _groupServ.getGroup(iamClient, policyGroup.getGroupName());
					listOfGroups.add(group.getArn());
				}
			} while (nxtTkn != null);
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
		try {
			initializeIAMPolicyService();
			initializeIAMRoleService();

			String nxtTkn = null;

			List<String> listOfRoles = new ArrayList<String>();
			// Same paging as for groups. Each PolicyRole is resolved by name through a second call
			// to read the role ARN.
			do {
				ListEntitiesForPolicyResult listOfRolesFromPolicy = policyServ.getEntitiesForPolicy(iamClient, policyArn, nxtTkn, "Role");
				nxtTkn = listOfRolesFromPolicy.getMarker();
				List<PolicyRole> roleList = listOfRolesFromPolicy.getPolicyRoles();
				for (PolicyRole role : roleList) {
					Role role1 = iamRoleServ.getRoleFromRoleName(iamClient, role.getRoleName());
					listOfRoles.add(role1.getArn());
				}
			} while (nxtTkn != null);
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

		User user = null;
		try {
			// The user service is created from iamUserServiceClassName on first use and then
			// reused by later calls.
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
		if (_iamUserServ == null) {
			_iamUserServ = (IAMUserService) getServiceClass(iamUserServiceClassName);
		}
		return _iamUserServ.getUserInlinePolicy(iamClient, _userName, arn);
	}

}
