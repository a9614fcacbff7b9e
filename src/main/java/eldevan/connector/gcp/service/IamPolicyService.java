/*
 * Reads and writes the IAM policies of cloud resources through a shared HTTP executor, and
 * searches the Cloud Asset service for the role bindings of accounts. Provisioning runs
 * provisionResourcePermissions, then updateIamPolicy, which splits each "resource:role"
 * entitlement, picks the resource type, fetches the policy with getIamPolicy, edits its bindings
 * and writes it back with setIamPolicy. A 409 from the write comes back as an
 * InvalidRequestException whose message starts with "409", and provisioning uses this to wait and
 * retry once. Both search methods build a query filter and pass it to fetchIamPolicy, which pages
 * through the results and groups "resource:role" strings by account.
 */
package eldevan.connector.gcp.service;

import com.google.gson.Gson;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.GoogleAppsDirect;
import eldevan.connector.gcp.model.v1.Binding;
import eldevan.connector.gcp.model.v1.CloudAssetSearch;
import eldevan.connector.gcp.model.v1.Condition;
import eldevan.connector.gcp.model.v1.Policy;
import eldevan.connector.gcp.model.v1.SearchResult;
import eldevan.connector.gsuite.common.GSuiteConstants;
import eldevan.connector.gsuite.common.GSuiteUtility;
import eldevan.connector.gsuite.http.GSuiteHttpExecutor;
import eldevan.connector.gsuite.http.GSuiteHttpRequest;
import eldevan.connector.gsuite.http.GSuiteHttpResponse;

/**
 * Class for all IAM policy related operations.
 */
public class IamPolicyService {
	
	/**
	 * Logger created in the constructor and used by every method, often through lambdas so
	 * messages are only built when the level is enabled.
	 */
	private ConnectorLogger _log;
	
	/**
	 * Executor built from the connector instance; every IAM and asset search request goes through
	 * its executeWithRetry.
	 */
	private GSuiteHttpExecutor executor;
	
	/**
	 * Supplies configuration attributes (retry wait, organization id, page size, searchable
	 * resource types) read at call time.
	 */
	private GoogleAppsDirect connInstance;
	
	public IamPolicyService(GoogleAppsDirect connInstance) {
		_log = ConnectorLogger.getLogger(IamPolicyService.class);
		this.connInstance = connInstance;
		this.executor = new GSuiteHttpExecutor(connInstance);
	}
	
	/**
	 * Retrieve the iam policy for the given resource
	 */
	public Policy getIamPolicy(GSuiteConstants.GCPResources resourceType, String id) {
		Map<String, Object> requestBody = new HashMap<String, Object>();
		Map<String, Object> policyOptions = new HashMap<String, Object>();
		// Version 3 is the IAM policy version that can carry conditional bindings, which
		// updateIamPolicy may add.
		policyOptions.put("requestedPolicyVersion", 3);
		requestBody.put("options", policyOptions);
		
		GSuiteHttpRequest<Policy> getIamPolicyRequest = new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.POST, resourceType.getFetchPolicyUrl(id), requestBody);
		GSuiteHttpResponse<Policy> response = executor.executeWithRetry(getIamPolicyRequest, Policy.class);
		if(response.isSuccess()) {
			return response.getResponse();
		}
		
		// A 404 becomes ObjectNotFoundException; any other failure becomes a ConnectorException
		// carrying the service's error message.
		if(404 == response.getResponseCode()) {
			_log.error(() -> "IamPolicy for " + id + " not found!!!");
			throw new ObjectNotFoundException("IamPolicy for " + id + " not found!!");
		}
		
		_log.error(() -> "Unable to fetch IamPolicy for " + id + " : " + GSuiteUtility.getErrorMessage(response));
		throw new ConnectorException(GSuiteUtility.getErrorMessage(response));
	}
	
	/**
	 * Updates the iam policy for the given resource
	 */
	public void setIamPolicy(GSuiteConstants.GCPResources resourceType, String id, Policy policy) {
		Map<String, Object> requestBody = new HashMap<String, Object>();
		requestBody.put("policy", policy);
		
		GSuiteHttpRequest<Policy> setIamPolicyRequest = new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.POST, resourceType.getUpdatePolicyUrl(id), true, requestBody);
		GSuiteHttpResponse<Policy> response = executor.executeWithRetry(setIamPolicyRequest, Policy.class);
		if(!response.isSuccess()) {
			// A conflict is reported with its status code in front so callers can retry
			if(409 == response.getResponseCode()) {
				_log.error(() -> GSuiteUtility.getErrorMessage(response));
				// The message has the form "409 : <error>", which provisionResourcePermissions
				// tests with startsWith to decide on a retry.
				throw new InvalidRequestException(response.getResponseCode() + " : " + GSuiteUtility.getErrorMessage(response));
			}
			
			_log.error(() -> "Unable to update IamPolicy for " + id + " : " + GSuiteUtility.getErrorMessage(response));
			throw new ConnectorException(GSuiteUtility.getErrorMessage(response));
		}
	}
	
	/**
	 * Private utility method to update existing policy for given resource by adding/removing the new binding
	 */
	private void updateIamPolicy(String entitlement, String member, Item.Operation op, Map<String, Object> options) {
		// Splits at the first colon, e.g. "projects/p1:roles/viewer" gives resource "projects/p1"
		// and role "roles/viewer"; an entitlement without a colon makes substring(0, -1) throw.
		String resource = entitlement.substring(0, entitlement.indexOf(':'));
		String role = entitlement.substring(entitlement.indexOf(':') + 1);
		_log.debug(() -> "Updating Iam policy for " + resource + " to " + op + role + " for " + member);
		
		GSuiteConstants.GCPResources resourceType = findResourceType(resource);
		Policy iamPolicy = getIamPolicy(resourceType, resource);
		// Add falls through to append a new binding; Remove drops the member from bindings whose
		// role matches case-insensitively and writes without adding; Set drops the member from
		// every binding and then appends; any other operation writes the policy back unchanged.
		switch(op) {
		case Add: {
			break;
		}
		case Remove: {
			for(Binding binding : Util.safeIterable(iamPolicy.getBindings())) {
				if(binding.getRole().equalsIgnoreCase(role)) {
					binding.getMembers().remove(member);
				}
			}
			setIamPolicy(resourceType, resource, iamPolicy);
			return;
		}
		case Set: {
			for(Binding binding : Util.safeIterable(iamPolicy.getBindings())) {
				binding.getMembers().remove(member);
			}
			break;
		}
		default: {
			setIamPolicy(resourceType, resource, iamPolicy);
			return;
		}
		}
		
		// The new binding holds only this member and role, even if a binding for the same role
		// already exists in the policy.
		Binding newBinding = new Binding();
		newBinding.setMembers(Arrays.asList(member));
		newBinding.setRole(role);
		if(!Util.isEmpty(options)) {
			// The condition option must be a String holding JSON, which Gson maps onto Condition.
			if(Util.isNotNullOrEmpty((String) options.get("condition"))) {
				_log.debug(() -> "Applying " + options.get("condition").toString() + " condition");
				newBinding.setCondition(new Gson().fromJson(options.get("condition").toString(), Condition.class));
			}
		}
		// A null or empty bindings list is replaced with a fresh mutable list so the add below
		// cannot fail on null.
		if(Util.isEmpty(iamPolicy.getBindings())) {
			iamPolicy.setBindings(new ArrayList<Binding>());
		}
		iamPolicy.getBindings().add(newBinding);
		setIamPolicy(resourceType, resource, iamPolicy);
	}
	
	/**
	 * Private utility to determine the resource type for the given resource identifier
	 */
	private GSuiteConstants.GCPResources findResourceType(String id) {
		// Enum values are tried in declaration order, and the first type whose matches accepts the
		// id wins.
		for(GSuiteConstants.GCPResources type : GSuiteConstants.GCPResources.values()) {
			if(type.matches(id)) {
				_log.debug(() -> type + " resouce type found for " + id);
				return type;
			}
		}
		throw new ConnectorException("Unkown resource type!!!");
	}
	
	/**
	 * Public utility to handle provisioning of all gcp resource permissions
	 */
	public void provisionResourcePermissions(List<Item> items, String member) {
		// Only items named "resourcePermissions" (any case) are handled; errors are recorded on
		// the item's Result and never thrown to the caller.
		for(Item item : Util.safeIterable(items)) {
			if("resourcePermissions".equalsIgnoreCase(item.getName())) {
				List<String> entitlements = Util.asList(item.getValue());
				boolean failed = false;
				// Each entitlement is applied as its own read-modify-write of the resource policy,
				// so one failure does not stop the rest.
				for(String entitlement : Util.safeIterable(entitlements)) {
					try {
						// Once an entitlement has failed, the item keeps a failed result even if
						// later entitlements succeed.
						updateIamPolicy(entitlement, member, item.getOperation(), item.getArguments());
						if(!failed) {
							item.setResult(new Result(Result.Status.Committed));
						}
					} catch(Exception e) {
						// On a conflict wait and try once more
						if(e instanceof InvalidRequestException && Util.isNotNullOrEmpty(e.getMessage()) &&
							e.getMessage().startsWith(Util.itoa(409))) {
							_log.info(() -> "Retrying to provision " + entitlement + " resource permission for " + member);
							// The wait stays 0 when the attribute is missing or not an integer.
							int waitBeforeProvisioningRetry = 0;
							String waitBeforeProvisioningRetryConfig = (String) connInstance.getConfig().getAttribute("waitBeforeProvisioningRetry");
							if(Util.isNotNullOrEmpty(waitBeforeProvisioningRetryConfig)) {
								try {
									waitBeforeProvisioningRetry = Integer.parseInt(waitBeforeProvisioningRetryConfig);
								} catch(NumberFormatException ne) {
									_log.warn(() -> "Invalid configuration waitBeforeProvisioningRetry");
								}
							}
							GSuiteHttpExecutor.exponentialBackOffSleep(1, waitBeforeProvisioningRetry);
							try {
								updateIamPolicy(entitlement, member, item.getOperation(), item.getArguments());
								if(!failed) {
									item.setResult(new Result(Result.Status.Committed));
								}
								// Skips the failure recording below because the retry succeeded.
								continue;
							} catch(Exception ex) {
								_log.error(() -> "Unable to provison " + entitlement + " resource permission for " + member + " : " + ex.getMessage(), ex);
								// Replaces the conflict exception so the recorded failure shows
								// the retry's error.
								e = ex;
							}
						}
						failed = true;
						Result result = new Result(Result.Status.Failed);
						result.fail(e);
						item.setResult(result);
					}
				}
			}
		}
	}
	
	/**
	* Fetches iam policy from google cloud asset service for given account types
	*/
	public Map<String, List<String>> getIamPolicyForAccountTypes(List<String> accountTypes) {
		_log.info(() -> "Preloading Iam Policy for account types: " +  accountTypes.toString());
		// For ["user", "group"], "[user, group]" becomes policy:("user:" OR "group:"); "[" turns
		// into ("; each ", " into :" OR "; "]" into :").
		String policyRepresentation = "policy:" + accountTypes.toString().replace("[", "(\"").replace(", ", ":\" OR \"").replace("]", ":\")");
		_log.debug(() -> "policyRepresentation for the search filter: " + policyRepresentation);
		// No account id is passed, so members are kept only by account type.
		Map<String, List<String>> iamPolicy = fetchIamPolicy(accountTypes, policyRepresentation, null);
		_log.info(() -> "Successfully pre loaded IAM Policy for account types:" + accountTypes + ", count: " + iamPolicy.size());
		return iamPolicy;
	}
	
	/**
	* Gets iam policy from google cloud asset service for given account
	*/
	public List<String> getIamPolicyForAccount(String accountType, String accountId) {
		_log.debug(() -> "Getting IAM Policy for the accountType: " +  accountType + ", accountId" + accountId);
		// For "user" and "a@b" the filter is policy:("user:a@b").
		String policyRepresentation = "policy:" + "(\"" +  accountType + ":" + accountId + "\")";
		_log.debug(() -> "policyRepresentation for the search filter: " + policyRepresentation);
		Map<String, List<String>> iamPolicy = fetchIamPolicy(null, policyRepresentation, accountId);
		// Returns null when the search found no binding for this account.
		return iamPolicy.get(accountId);
	}
	
	/**
	* Private utility to fetch IAM policies for given account types or a given account
	*/
	private Map<String, List<String>> fetchIamPolicy(List<String> accountTypes, String policyRepresentation, String accountId) {
		Map<String, List<String>> iamPolicy = new HashMap<String, List<String>>();
		
		// When unset, CloudAssetSearch.PAGE_SIZE is used below; a non-numeric value makes
		// Integer.valueOf throw.
		String pageSize = connInstance.getConfig().getString("assetSearchPageSize");
		String organizationId = connInstance.getConfig().getString("organizationId");
		if (Util.isNullOrEmpty(organizationId)) {
			_log.error(() -> "Organization Id required to retrieve IAM Policy is not found. " + organizationId);
			throw new ConnectorException("organizationId not found");
		}
		
		String gcpIamPolicyresources = connInstance.getConfig().getString("searchableResourceTypes");
		if (Util.isNullOrEmpty(gcpIamPolicyresources)) {
			gcpIamPolicyresources = "cloudresourcemanager,iam";
		}
		
		// The default gives resource:(cloudresourcemanager OR iam); spaces after commas in the
		// setting are kept as they are.
		String resourceRepresentation = "resource:" + "(" + gcpIamPolicyresources.replace(",", " OR ") + ")";
		_log.debug(() -> "resourceRepresentation for the search filter: " + resourceRepresentation);
		
		String searchFilter = resourceRepresentation + " AND " + policyRepresentation;
		// Copied into a variable that is never reassigned so the logging lambda can capture it,
		// since searchFilter is reassigned by encoding.
		String searchFilterToLog = searchFilter;
		_log.debug(() -> "Final Search filter: " + searchFilterToLog);
		try {
			// The filter goes into a URL query, so it is form-encoded; if encoding failed, the raw
			// filter would be used.
			searchFilter = URLEncoder.encode(searchFilter, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			_log.info(() -> "UTF-8 encoding of the search filter failed. Error:" + e.getMessage());
		}
		// An empty token fetches the first page; the loop stops when a response carries no next
		// page token.
		String pageToken = "";
		do {
			String url = String.format(CloudAssetSearch.IAM_POLICY_SEARCH, organizationId, searchFilter, 
					Util.isNotNullOrEmpty(pageSize) ? Integer.valueOf(pageSize) : CloudAssetSearch.PAGE_SIZE);
			url = Util.isNullOrEmpty(pageToken) ? url : url + "&" + "pageToken" + "=" + pageToken;
			GSuiteHttpRequest<CloudAssetSearch> iamPolicySearchRequest = new GSuiteHttpRequest<CloudAssetSearch>(
					GSuiteConstants.HttpMethod.GET, url);
			GSuiteHttpResponse<CloudAssetSearch> response = this.executor.executeWithRetry(iamPolicySearchRequest, CloudAssetSearch.class);
			
			if(response.isSuccess()) {
				CloudAssetSearch searchResponse = response.getResponse();
				pageToken = searchResponse.getNextPageToken();
				for (SearchResult result : Util.safeIterable(searchResponse.getResults())) {
					for (Binding binding : Util.safeIterable(result.getPolicy().getBindings())) {
						for (String member : Util.safeIterable(binding.getMembers())) {
							int indexOfColon = member.indexOf(":");
							// Only members with exactly one colon, such as "user:a@b", are split;
							// members with no colon or several colons are skipped.
							if (indexOfColon != -1 && indexOfColon == member.lastIndexOf(":")) {
								String accountType = member.substring(0, indexOfColon),
										account = member.substring(indexOfColon + 1);
								// A member is kept if it equals the requested account id or if its
								// type is in the requested list; whichever argument is null or
								// empty just never matches.
								if ((Util.isNotNullOrEmpty(accountId) && accountId.equals(account)) 
										|| (!Util.isEmpty(accountTypes) && accountTypes.contains(accountType))) {
									List<String> entry = iamPolicy.containsKey(account) ? iamPolicy.get(account) : new ArrayList<String>();
									// Drop the leading "//<service host>/" from the resource name
									entry.add(result.getResource().substring((result.getResource().split("/")[2]).length() + 3) + ":" + binding.getRole());
									iamPolicy.put(account, entry);
								}
							}
						}
					}
				}
			} else {
				// Any failed page aborts the whole search, and results gathered from earlier pages
				// are discarded.
				throw new ConnectorException("Failed to preload Iam Policy, Error: " + GSuiteUtility.getErrorMessage(response));
			}
		} while(Util.isNotNullOrEmpty(pageToken));
		return iamPolicy;
	}	
}
