package connector.services.aws;

import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.DescribeAccountRequest;
import com.amazonaws.services.organizations.model.DescribeAccountResult;
import com.amazonaws.services.organizations.model.ListAccountsRequest;
import com.amazonaws.services.organizations.model.ListAccountsResult;
import com.amazonaws.services.organizations.model.ListParentsRequest;
import com.amazonaws.services.organizations.model.ListParentsResult;
import com.amazonaws.services.organizations.model.Parent;

import connector.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless wrapper around the AWS Organizations account calls. The organizations client is passed
 * in on every call.
 */
public class AWSAccountService {

	/**
	 * Every account of the organization, all pages.
	 */
	public List<Account> getAWSAccountList(AWSOrganizations orgClient) throws Exception {
		List<Account> accounts = new ArrayList<Account>();
		String nextToken = null;
		do {
			ListAccountsResult result = getAWSAccountListResult(orgClient, null, nextToken, 0);
			accounts.addAll(getAWSAccountList(result));
			nextToken = result.getNextToken();
		} while (Util.isNotNullOrEmpty(nextToken));
		return accounts;
	}

	/**
	 * Accounts of one page, copied into a new list.
	 */
	public List<Account> getAWSAccountList(ListAccountsResult result) {
		List<Account> accounts = new ArrayList<Account>();
		for (Account account : Util.iterate(result.getAccounts())) {
			accounts.add(account);
		}
		return accounts;
	}

	/**
	 * One page of accounts. A null request is replaced by a default one; an empty token and a page
	 * size of 0 or less leave the request's own NextToken and MaxResults.
	 */
	public ListAccountsResult getAWSAccountListResult(AWSOrganizations orgClient, ListAccountsRequest req,
			String nextToken, int pageSize) throws Exception {
		IAMUtil.checkForRequiredObject(orgClient, "orgClient");
		if (IAMUtil.isObjectNull(req)) {
			req = new ListAccountsRequest();
		}
		if (!Util.isEmpty(nextToken)) {
			req.setNextToken(nextToken);
		}
		if (pageSize > 0) {
			req.setMaxResults(pageSize);
		}
		return orgClient.listAccounts(req);
	}

	/**
	 * Reads one account by id; a missing account throws AccountNotFoundException.
	 */
	public Account getAWSAccount(AWSOrganizations orgClient, String accountId) throws Exception {
		IAMUtil.checkForRequiredObject(orgClient, "orgClient");
		DescribeAccountResult result = orgClient.describeAccount(new DescribeAccountRequest().withAccountId(accountId));
		return (result != null) ? result.getAccount() : null;
	}

	/**
	 * The parent (root or organizational unit) of an account or organizational unit, or null.
	 */
	public Parent getParent(AWSOrganizations orgClient, String childId) throws Exception {
		IAMUtil.checkForRequiredObject(orgClient, "orgClient");
		ListParentsResult result = orgClient.listParents(new ListParentsRequest().withChildId(childId));
		return (result != null && !Util.isEmpty(result.getParents())) ? result.getParents().get(0) : null;
	}
}
