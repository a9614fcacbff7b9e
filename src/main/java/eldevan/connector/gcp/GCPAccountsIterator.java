/*
 * Reads accounts of several kinds as one stream. If "user" is requested, the Google app iterator
 * is read first; then the paged service iterators on a stack are read, each started with the
 * filter only when the source before it runs dry. When the schema has a resourcePermissions
 * attribute, next adds each account's roles, taken from a map loaded once up front or from a call
 * per account. The second constructor wraps a given iterator and treats every record as a group.
 */
package eldevan.connector.gcp;

import connector.common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import eldevan.Filter;
import eldevan.connector.GoogleAppsDirect;
import eldevan.connector.gcp.service.DomainService;
import eldevan.connector.gcp.service.IamPolicyService;
import eldevan.connector.gcp.service.ServiceAccountService;

public class GCPAccountsIterator implements Iterator<Map<String, Object>> {

	private GoogleAppsDirect connInstance;
	private Filter filter;
	/**
	 * Pending sources are popped last-pushed first, so "domain" listed after "serviceAccount" is
	 * read before it.
	 */
	private Stack<PagingIterator> iterators;
	/**
	 * Starts empty so that hasNext goes straight to the stack when no users were requested.
	 */
	private Iterator<Map<String, Object>> currentIterator = Collections.emptyIterator();

	private IamPolicyService iamPolicyService;
	/**
	 * Stays true unless the config holds a non-empty preLoadIamPolicy value other than "true"
	 * (case ignored), which switches to lookups per account.
	 */
	private boolean isPreLoadIamPolicy = true;
	private boolean isIamPolicyDefinedInSchema = false;
	/**
	 * Keyed by email or domain name; stays null when the schema lacks resourcePermissions or
	 * preloading is off.
	 */
	private Map<String, List<String>> iamPolicies;

	private boolean isGroup = false;

	public GCPAccountsIterator(GoogleAppsDirect connInstance, Filter filter,
			List<String> accountTypes) {
		this.connInstance = connInstance;
		this.filter = filter;
		this.iterators = new Stack<PagingIterator>();
		this.iamPolicyService = new IamPolicyService(connInstance);
		init(accountTypes);
	}

	public GCPAccountsIterator(GoogleAppsDirect connInstance,
			List<String> accountTypes,
			Iterator<Map<String, Object>> iterator) {
		this.connInstance = connInstance;

		this.iamPolicyService = new IamPolicyService(connInstance);
		this.preloadIamPolicy(accountTypes);
		this.currentIterator = iterator;
		this.isGroup = true;
	}

	private void init(List<String> accountTypes) {
		if (!Util.isEmpty(accountTypes)) {
			for (String type : accountTypes) {
				switch (type) {
				case "user":
					break;
				case "serviceAccount":
					iterators.push(new PagingIterator(
							new ServiceAccountService(connInstance)));
					break;
				case "domain":
					iterators.push(new PagingIterator(new DomainService(
							connInstance)));
					break;
				case "group":
					break;
				}
			}
			// Preloading gets the full type list, including "user" and "group", for which the
			// switch pushes nothing.
			preloadIamPolicy(accountTypes);
			if (accountTypes.contains("user")) {
				currentIterator = connInstance.iterateGoogleApp(filter);
			}
		}
	}

	@Override
	public boolean hasNext() {

		// Move on to the next pending paged iterator once the current one is exhausted
		boolean hasNext = currentIterator.hasNext();
		while (!hasNext && !Util.isEmpty(iterators)) {
			// A source's first service call happens only here, after every earlier source is
			// exhausted.
			currentIterator = iterators.pop().init(filter);
			hasNext = currentIterator.hasNext();
		}
		return hasNext;

	}

	@Override
	public Map<String, Object> next() {

		Map<String, Object> account = currentIterator.next();

		if (isIamPolicyDefinedInSchema) {

			List<String> resourceRole = new ArrayList<>();
			String accountType = "";
			String accountId = "";

			if (isGroup) {
				accountType = "group";
				// Appending "" turns a missing email into the text "null" instead of failing.
				accountId = account.get("email") + "";
			} else {
				String objectId = String.valueOf(account.get("objectID"));
				// An objectID with a colon marks a non-user: one that also contains "domain" is
				// looked up by domainName, any other by primaryEmail as a serviceAccount; an ID
				// without a colon is a user, also looked up by primaryEmail.
				if (objectId.contains(":")) {
					accountType = objectId.contains("domain") ? "domain"
							: "serviceAccount";
				} else {
					accountType = "user";
				}
				accountId = account
						.get(accountType.equals("domain") ? "domainName"
								: "primaryEmail") + "";
			}
			// When preloading, an account missing from the map gets null as its permissions.
			resourceRole = isPreLoadIamPolicy ? iamPolicies.get(accountId)
					: iamPolicyService.getIamPolicyForAccount(accountType,
							accountId);
			account.put("resourcePermissions", resourceRole);

		}

		return account;

	}

	private void preloadIamPolicy(List<String> accountTypes) {

		if (connInstance.getSchema().getAttributeNames()
				.contains("resourcePermissions")) {
			isIamPolicyDefinedInSchema = true;
			String preLoadIamPolicy = connInstance.getConfig().getString(
					"preLoadIamPolicy");
			if (Util.isNotNullOrEmpty(preLoadIamPolicy)) {
				isPreLoadIamPolicy = preLoadIamPolicy
						.equalsIgnoreCase("true") ? true : false;
			}
			if (isPreLoadIamPolicy) {

				iamPolicies = iamPolicyService
						.getIamPolicyForAccountTypes(accountTypes);
			}
		}

	}
}
