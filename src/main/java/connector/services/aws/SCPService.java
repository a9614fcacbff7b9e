package connector.services.aws;

import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.model.DescribePolicyRequest;
import com.amazonaws.services.organizations.model.DescribePolicyResult;
import com.amazonaws.services.organizations.model.ListPoliciesRequest;
import com.amazonaws.services.organizations.model.ListPoliciesResult;
import com.amazonaws.services.organizations.model.Policy;
import com.amazonaws.services.organizations.model.PolicySummary;
import com.amazonaws.services.organizations.model.PolicyType;

import connector.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless wrapper around the AWS Organizations calls for service control policies (SCPs). The
 * organizations client is passed in on every call.
 */
public class SCPService {

	/**
	 * One page of service control policies. A null request is replaced by one filtered on
	 * SERVICE_CONTROL_POLICY; an empty token and a page size of 0 or less leave the request's own
	 * NextToken and MaxResults.
	 */
	public ListPoliciesResult getSCPListResult(AWSOrganizations orgClient, ListPoliciesRequest req, String nextToken,
			int pageSize) throws Exception {
		IAMUtil.checkForRequiredObject(orgClient, "orgClient");
		if (IAMUtil.isObjectNull(req)) {
			req = new ListPoliciesRequest().withFilter(PolicyType.SERVICE_CONTROL_POLICY);
		}
		if (!Util.isEmpty(nextToken)) {
			req.setNextToken(nextToken);
		}
		if (pageSize > 0) {
			req.setMaxResults(pageSize);
		}
		return orgClient.listPolicies(req);
	}

	/**
	 * Policies of one page, copied into a new list.
	 */
	public List<PolicySummary> getSCPList(ListPoliciesResult result) {
		List<PolicySummary> policies = new ArrayList<PolicySummary>();
		for (PolicySummary policy : Util.iterate(result.getPolicies())) {
			policies.add(policy);
		}
		return policies;
	}

	/**
	 * Reads one policy, with its content, by id; a missing policy throws PolicyNotFoundException.
	 */
	public Policy getPolicy(AWSOrganizations orgClient, String policyId) throws Exception {
		IAMUtil.checkForRequiredObject(orgClient, "orgClient");
		DescribePolicyResult result = orgClient.describePolicy(new DescribePolicyRequest().withPolicyId(policyId));
		return (result != null) ? result.getPolicy() : null;
	}
}
