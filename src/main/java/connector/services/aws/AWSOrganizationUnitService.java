package connector.services.aws;

import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.DescribeOrganizationalUnitRequest;
import com.amazonaws.services.organizations.model.DescribeOrganizationalUnitResult;
import com.amazonaws.services.organizations.model.ListAccountsForParentRequest;
import com.amazonaws.services.organizations.model.ListAccountsForParentResult;
import com.amazonaws.services.organizations.model.ListOrganizationalUnitsForParentRequest;
import com.amazonaws.services.organizations.model.ListOrganizationalUnitsForParentResult;
import com.amazonaws.services.organizations.model.ListPoliciesForTargetRequest;
import com.amazonaws.services.organizations.model.ListPoliciesForTargetResult;
import com.amazonaws.services.organizations.model.ListRootsRequest;
import com.amazonaws.services.organizations.model.ListRootsResult;
import com.amazonaws.services.organizations.model.OrganizationalUnit;
import com.amazonaws.services.organizations.model.PolicySummary;
import com.amazonaws.services.organizations.model.PolicyType;
import com.amazonaws.services.organizations.model.Root;

import connector.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless wrapper around the AWS Organizations calls for the root and the organizational units.
 * The organizations client is passed in on every call.
 */
public class AWSOrganizationUnitService {

	/**
	 * The organization's root (an organization has one), or null.
	 */
	public Root getRoot(AWSOrganizations orgClient) throws Exception {
		IAMUtil.checkForRequiredObject(orgClient, "orgClient");
		ListRootsResult result = orgClient.listRoots(new ListRootsRequest());
		return (result != null && !Util.isEmpty(result.getRoots())) ? result.getRoots().get(0) : null;
	}

	/**
	 * Reads one organizational unit by id. An id that is not an organizational unit's (the root's)
	 * throws InvalidInputException, a missing one OrganizationalUnitNotFoundException.
	 */
	public OrganizationalUnit getOrganizationalUnit(AWSOrganizations orgClient, String organizationalUnitId)
			throws Exception {
		IAMUtil.checkForRequiredObject(orgClient, "orgClient");
		DescribeOrganizationalUnitResult result = orgClient.describeOrganizationalUnit(
				new DescribeOrganizationalUnitRequest().withOrganizationalUnitId(organizationalUnitId));
		return (result != null) ? result.getOrganizationalUnit() : null;
	}

	/**
	 * One page of the organizational units directly under the parent. A null request is replaced
	 * by a default one; an empty token and a page size of 0 or less leave the request's own
	 * NextToken and MaxResults.
	 */
	public ListOrganizationalUnitsForParentResult getOrganizationalUnitsForParent(AWSOrganizations orgClient,
			ListOrganizationalUnitsForParentRequest req, String nextToken, int pageSize, String parentId)
			throws Exception {
		IAMUtil.checkForRequiredObject(orgClient, "orgClient");
		if (IAMUtil.isObjectNull(req)) {
			req = new ListOrganizationalUnitsForParentRequest();
		}
		req.setParentId(parentId);
		if (!Util.isEmpty(nextToken)) {
			req.setNextToken(nextToken);
		}
		if (pageSize > 0) {
			req.setMaxResults(pageSize);
		}
		return orgClient.listOrganizationalUnitsForParent(req);
	}

	/**
	 * Organizational units of one page, copied into a new list.
	 */
	public List<OrganizationalUnit> getOrganizationUnitList(ListOrganizationalUnitsForParentResult result) {
		List<OrganizationalUnit> units = new ArrayList<OrganizationalUnit>();
		for (OrganizationalUnit unit : Util.iterate(result.getOrganizationalUnits())) {
			units.add(unit);
		}
		return units;
	}

	/**
	 * Every account directly under the parent, all pages.
	 */
	public List<Account> getAWSAccountListForParent(AWSOrganizations orgClient, String parentId) throws Exception {
		IAMUtil.checkForRequiredObject(orgClient, "orgClient");
		List<Account> accounts = new ArrayList<Account>();
		ListAccountsForParentRequest req = new ListAccountsForParentRequest().withParentId(parentId);
		ListAccountsForParentResult result;
		do {
			result = orgClient.listAccountsForParent(req);
			accounts.addAll(result.getAccounts());
			req.setNextToken(result.getNextToken());
		} while (Util.isNotNullOrEmpty(result.getNextToken()));
		return accounts;
	}

	/**
	 * Every service control policy attached directly to the target (root, unit or account), all
	 * pages.
	 */
	public List<PolicySummary> getSCPListForTarget(AWSOrganizations orgClient, String targetId) throws Exception {
		IAMUtil.checkForRequiredObject(orgClient, "orgClient");
		List<PolicySummary> policies = new ArrayList<PolicySummary>();
		ListPoliciesForTargetRequest req = new ListPoliciesForTargetRequest().withTargetId(targetId)
				.withFilter(PolicyType.SERVICE_CONTROL_POLICY);
		ListPoliciesForTargetResult result;
		do {
			result = orgClient.listPoliciesForTarget(req);
			policies.addAll(result.getPolicies());
			req.setNextToken(result.getNextToken());
		} while (Util.isNotNullOrEmpty(result.getNextToken()));
		return policies;
	}
}
