package eldevan.connector.aws;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.model.Account;
import connector.common.Util;
import connector.services.aws.AWSAccountService;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.connector.aws.service.AWSExceptionHandlerService;

import org.apache.commons.logging.Log;

/**
 * Helper for the AWS connector. It lists organization accounts and reads IAM inline policies of
 * users, groups and roles, either one by id or page by page across all three types.
 */
public class AWSConnectorHelper {
	String awsAccountServiceClassName; //classname of AWSAccountServie impl
	AmazonIdentityManagement iamClient; //AWS IAM client
	String objectType;
	private AWSExceptionHandlerService.ExceptionOperationTypes _currOpType;

	AWSAccountService awsAccountService;

	AWSOrganizations orgClient; //AWS org client

	/**
	 * These flags track which object types the inline policy aggregation has finished. They are
	 * cleared together by setInlinePolicyBooleanAttributesToFalse.
	 */
	boolean doneWithUserInlinePolicyAggregation;
	boolean doneWithRoleInlinePolicyAggregation;
	boolean doneWithGroupInlinePolicyAggregation;

    private static Log log;
	/* *************************************
	 * AWS multi-account support : methods
	 **************************************/
	@SuppressWarnings("unchecked")
	public List<Account> listAWSAccounts() throws Exception {

		List<Account> awsAccountList = null;
		// The service is created once from the configured class name and reused on later calls.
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

		Map<String, Object> inlinePolicyMap = null;

		//extract values from policyId -inlinePolicyObjectType,inlinePolicyObjectName and InlinePolicyName
		Map<String, String> inlinePolicyDetailMap = this.parseInlinePolicyId(inlinePolicyId);
		if (log.isDebugEnabled())
			log.debug("Inline policy detail map is " + inlinePolicyDetailMap);

		// Returns null unless the id yielded a policy name, an object type and an object name; no
		// IAM call is made in that case.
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

		Map<String, Object> inlinePolicyMap = null;

		// Matching is case-sensitive, and any other type returns null. objectType is not
		// null-checked here; getInlinePolicy only calls this with all three parts non-empty.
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
		Map<String, Object> inlinePolicyMap = null;

		String policyJSON = null;

		if (Util.isNotNullOrEmpty(objectName)
				&& Util.isNotNullOrEmpty(inlinePolicyName)) {

			GetRolePolicyRequest reqPerPolicy = new GetRolePolicyRequest();
			reqPerPolicy.setRoleName(objectName);
			reqPerPolicy.setPolicyName(inlinePolicyName);

			GetRolePolicyResult resPerPolicy = new GetRolePolicyResult();

			try {
					resPerPolicy = iamClient.getRolePolicy(reqPerPolicy);
			} catch (Exception e) {

				log.error("Failed to retrieve inline policy: "
						+ inlinePolicyId, e);

				// NoSuchEntityException means the role or its policy does not exist and becomes
				// ObjectNotFoundException. Every other failure becomes ConnectorException.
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
					// The policy document is decoded from URL encoding before it is stored and
					// parsed. A failure here or in the parser is only logged. The returned map
					// then still carries Name and Id, and carries PolicyJSON only if decoding
					// succeeded.
					policyJSON = URLDecoder.decode(policyJSON,"UTF-8");
					this.fillValuesInMap(inlinePolicyMap, "PolicyJSON",	policyJSON);
					if (Util.isNotNullOrEmpty(policyJSON)) {
						AWSPolicyPermissionParser policyPermissionParser = new AWSPolicyPermissionParser(policyJSON);
						Object permList = policyPermissionParser.getAll();
						if (permList != null) {
							// The "*permissions*" key is set only when the parser returns a
							// non-null result; otherwise it is absent.
							this.fillValuesInMap(inlinePolicyMap, "*permissions*",policyPermissionParser.getAll());
						}
					}
				} catch (Exception e) {
					if (log.isErrorEnabled())
						log.error("Got exception while creating direct permission for Inline policy::" + inlinePolicyId, e);
				}
			}
		} else {
			// Reached when the object name or policy name is null or empty; nothing is sent to
			// IAM.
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

					// A missing group or policy becomes ObjectNotFoundException, and any other
					// failure becomes ConnectorException.
					if ((e instanceof NoSuchEntityException))
						throw new ObjectNotFoundException(inlinePolicyId
								+ " does not exist on AWS system- "+e.getMessage());
					else
						throw new ConnectorException("Failed to retrieve user "
								+ inlinePolicyId + ". Exception -"+e.getMessage());
				}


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


				// A missing user or policy becomes ObjectNotFoundException, and any other failure
				// becomes ConnectorException.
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

		Map<String, String> inlinePolValueMap = null;

		try {
			if (Util.isNotNullOrEmpty(inlinePolicyId)) {
				inlinePolValueMap = new HashMap<String, String>();

				// Everything before ":InlinePolicy:" is the owner ARN. If that marker is absent,
				// indexOf gives -1, substring throws, and the catch turns it into a
				// ConnectorException. Example:
				// "arn:aws:iam::123456789012:role/ops:InlinePolicy:ReadAll" gives the ARN
				// "arn:aws:iam::123456789012:role/ops".
				String arn = inlinePolicyId.substring(0, inlinePolicyId
						.indexOf(":InlinePolicy:"));

				// The policy name is whatever follows the last ':' in the whole id, "ReadAll" in
				// the example, so a policy name cannot itself contain ':'.
				String inlinePolicyName = inlinePolicyId.substring(
						inlinePolicyId.lastIndexOf(":") + 1, inlinePolicyId
						.length());

				// Empty parts are left out of the map rather than stored as empty strings.
				if (Util.isNotNullOrEmpty(inlinePolicyName))
					inlinePolValueMap.put("InlinePolicyName", inlinePolicyName);

				// The type is the text between the last ':' and the last '/' of the ARN, "role" in
				// the example. Only a single-level object name yields exactly user, role or group.
				String objectType = arn
						.substring(arn.lastIndexOf(":") + 1, arn
								.lastIndexOf("/"));

				// The object name is everything after the last '/' of the ARN, "ops" in the
				// example.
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

	public Map<String, Map<String, Object>> getAllInlinePolicy(int pageSize,
			String requestMarker) {
		// Set before any fetch so that the whole call, including the error path below, runs as an
		// ITERATE operation.
		this._currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;

		Map<String, Map<String, Object>> inlinePoliciesMap = null;
		try {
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

			// Keeps fetching until at least one policy is collected or all three types are done,
			// so a page that holds no inline policies does not end the iteration early. While the
			// map stays empty the flags are the only exit, so the fetch methods have to set them
			// when a type runs out. Types go strictly in order: user, then group, then role. All
			// three share the same pageSize and requestMarker.
			while (Util.isEmpty(inlinePoliciesMap)
					&& (!this.doneWithUserInlinePolicyAggregation
							|| !this.doneWithGroupInlinePolicyAggregation || !this.doneWithRoleInlinePolicyAggregation)) {

				if (!this.doneWithUserInlinePolicyAggregation)
					populateInlinePolicyMap(inlinePoliciesMap,
							this.getAllUserInlinePolicy(pageSize, requestMarker));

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
			// Any failure from the three fetches ends the loop and is handed to the aggregation
			// error handling.
			this.thowAnExceptionForAggregation(e);
		}
		return inlinePoliciesMap;
	}

	/**
	 * Must run before each new aggregation. Once all three flags are true, getAllInlinePolicy
	 * skips its loop and returns an empty map.
	 */
	public void setInlinePolicyBooleanAttributesToFalse() {
		this.setDoneWithUserInlinePolicyAggregation(false);
		this.setDoneWithRoleInlinePolicyAggregation(false);
		this.setDoneWithGroupInlinePolicyAggregation(false);
	}

}
