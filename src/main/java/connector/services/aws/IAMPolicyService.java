package connector.services.aws;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.CreatePolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetPolicyVersionRequest;
import com.amazonaws.services.identitymanagement.model.GetPolicyVersionResult;
import com.amazonaws.services.identitymanagement.model.ListEntitiesForPolicyRequest;
import com.amazonaws.services.identitymanagement.model.ListEntitiesForPolicyResult;
import com.amazonaws.services.identitymanagement.model.ListPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListPoliciesResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.identitymanagement.model.Policy;

import connector.common.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stateless wrapper around IAM managed policy calls, in the form of IAMRoleService. The IAM client
 * is passed in on every call.
 */
public class IAMPolicyService {

	public List<Policy> getPolicyList(ListPoliciesResult result) {
		List<Policy> policyList = new ArrayList<Policy>();
		for (Policy policy : Util.iterate(result.getPolicies())) {
			policyList.add(policy);
		}
		return policyList;
	}

	/**
	 * One page of policies; the request carries the scope (AWS or Local). A null request is
	 * replaced by a default one; an empty marker and a page size of 0 or less leave the request's
	 * own marker and MaxItems.
	 */
	public ListPoliciesResult getPolicyListResult(AmazonIdentityManagement iamClient, ListPoliciesRequest req,
			String requestMarker, int pageSize) throws IllegalArgumentException, AmazonIdentityManagementException, Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		if (IAMUtil.isObjectNull(req)) {
			req = new ListPoliciesRequest();
		}
		if (!Util.isEmpty(requestMarker)) {
			req.setMarker(requestMarker);
		}
		if (pageSize > 0) {
			req.setMaxItems(pageSize);
		}
		return iamClient.listPolicies(req);
	}

	/**
	 * Reads one managed policy by ARN; a missing policy throws NoSuchEntityException.
	 */
	public Policy getPolicy(AmazonIdentityManagement iamClient, String policyArn) throws NoSuchEntityException, Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		GetPolicyResult result = iamClient.getPolicy(new GetPolicyRequest().withPolicyArn(policyArn));
		return (result != null) ? result.getPolicy() : null;
	}

	/**
	 * The description of a policy, which ListPolicies leaves out.
	 */
	public String getPolicyDesc(AmazonIdentityManagement iamClient, String policyArn) {
		GetPolicyResult result = iamClient.getPolicy(new GetPolicyRequest().withPolicyArn(policyArn));
		return (result != null && result.getPolicy() != null) ? result.getPolicy().getDescription() : null;
	}

	/**
	 * The JSON document of one version of the policy, or null. IAM returns documents URL-encoded;
	 * this decodes it, as the callers store and parse it as JSON.
	 */
	public static String getPolicyDocument(AmazonIdentityManagement iamClient, String policyArn, String versionId) {
		GetPolicyVersionResult result = iamClient.getPolicyVersion(
				new GetPolicyVersionRequest().withPolicyArn(policyArn).withVersionId(versionId));
		String document = (result != null && result.getPolicyVersion() != null) ? result.getPolicyVersion().getDocument() : null;
		try {
			return document != null ? URLDecoder.decode(document, "UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			return document;
		}
	}

	/**
	 * One page of the entities of one kind (Group, Role, User) that the policy is attached to.
	 */
	public ListEntitiesForPolicyResult getEntitiesForPolicy(AmazonIdentityManagement iamClient, String policyArn,
			String requestMarker, String entityFilter) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		ListEntitiesForPolicyRequest req = new ListEntitiesForPolicyRequest().withPolicyArn(policyArn)
				.withEntityFilter(entityFilter);
		if (!Util.isEmpty(requestMarker)) {
			req.setMarker(requestMarker);
		}
		return iamClient.listEntitiesForPolicy(req);
	}

	/**
	 * Creates a customer managed policy and returns its ARN.
	 */
	public String createPolicy(AmazonIdentityManagement iamClient, CreatePolicyRequest req) throws Exception {
		IAMUtil.checkForRequiredObject(iamClient, "iamClient");
		return iamClient.createPolicy(req).getPolicy().getArn();
	}
}
