package eldevan.connector.gcp.service;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.GoogleAppsDirect;
import eldevan.connector.gcp.model.v1.CloudAssetSearch;
import eldevan.connector.gcp.model.v1.SearchResult;
import eldevan.connector.gcp.model.v1.ServiceAccount;
import eldevan.connector.gcp.model.v1.ServiceAccounts;
import eldevan.connector.gsuite.common.GSuiteConstants;
import eldevan.connector.gsuite.common.GSuiteUtility;
import eldevan.connector.gsuite.http.GSuiteHttpRequest;
import eldevan.connector.gsuite.http.GSuiteHttpResponse;

/**
 * Service to aggregate, get, create, update, enable, disable and delete service
 * accounts.
 * 
 */
public class ServiceAccountService extends AbstractGCPService {

	/**
	 * Starts true. Only aggregation through Asset Inventory switches it off, and only while it
	 * builds its maps; it is turned back on afterwards.
	 */
	private boolean includeDisabled;

	/**
	 * Aggregation type, using Cloud Asset Inventory or Cloud IAM
	 */
	private boolean serviceAccountAggUseAssetInventory;

	/**
	 * Class level logger.
	 */
	private static ConnectorLogger _log = ConnectorLogger.getLogger(ServiceAccountService.class);

	/**
	 * Organization ID to aggregate Service Accounts
	 */
	private String organizationId;

	/**
	 * Page size for GET call
	 */
	private String pageSize;
	/**
	 * Set only by create from a "Groups" item, cleared at the start of each create, and kept on
	 * the instance afterwards. While it is
	 * non-empty, serviceAccountToMap reports this list instead of looking up each account's
	 * groups.
	 */
	List<String> groups = null;

	public ServiceAccountService(GoogleAppsDirect connInstance) {
		super(connInstance);
		this.includeDisabled = true;
		this.serviceAccountAggUseAssetInventory = false;
		this.groups = null;
	}

	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter) {
		// Set page size
		pageSize = getConnInstance().getConfig().getString("serviceAccountPageSize");
		// Aggregation is scoped to this organization and cannot run without it.
		organizationId = getConnInstance().getConfig().getString("organizationId");
		if (Util.isNullOrEmpty(organizationId)) {
			_log.error(() -> "Organization ID required to iterate service account is not found. " + organizationId);
			throw new ConnectorException("organizationId not found");
		}
		_log.info(() -> "Starting iteration of service account in organization: " + organizationId);
		// Read on every iterate, so changing the configuration takes effect on the next
		// aggregation.
		serviceAccountAggUseAssetInventory = getConnInstance().getConfig().getBoolean("serviceAccountAggWithAssetInventory");
		_log.debug(()->"Flag serviceAccountAggUseAssetInventory: " + serviceAccountAggUseAssetInventory);
		//Preload the groups that shoudl be present in each service account
		getConnInstance().preloadGroupMemership();
		return aggregateServiceAccounts();
	}
	
	/**
	 * Called repeatedly after iterate. Through Asset Inventory each call yields one more page.
	 * Through Cloud IAM a single call already walks every project and page.
	 */
	@Override
    public Iterator<Map<String, Object>> IterateNextPage(){
    	  Iterator<Map<String, Object>> serviceAccounts;
    	  if (isAggregationCompleted()){
     		 _log.info(() -> "Service Account iteration completed" );
              serviceAccounts =  Collections.emptyIterator();
        } else{
        	 _log.info(() -> "Service Account iteration fetching next page" );
         	 serviceAccounts =  aggregateServiceAccounts();
         }
    	 return serviceAccounts;
    }

	/*
	 * Returns list of service accounts in a Iterator.
	 * 
	 * If the serviceAccountAggUseAssetInventory flag is set, Asset Inventory
	 * is used for aggregation, otherwise the Cloud IAM api is employed.
	 */
	private Iterator<Map<String, Object>> aggregateServiceAccounts() {
		// Results are keyed by unique ID, so an account returned twice appears once. HashMap
		// iteration does not keep the API's order.
		Map<String, Map<String, Object>> serviceAccounts = new HashMap<String, Map<String, Object>>();

		// On the Asset Inventory path, includeDisabled is false only while that page is mapped,
		// so maps built later, including those from get and create, keep the *disabled* key.
		if (serviceAccountAggUseAssetInventory) {
			// Disabled Service Accounts are not need to be included for Agg
			// using Asset Inventory.
			includeDisabled = false;
			try {
				serviceAccounts = assetInventoryAgg();
			} finally {
				includeDisabled = true;
			}
		} else {
			serviceAccounts = cloudIAMAgg();
		}

		return Util.isEmpty(serviceAccounts) ? Collections.emptyIterator() : serviceAccounts.values().iterator();
	}

	/**
	 * Using Cloud IAM to aggregate all the Service Accounts by iterating on
	 * each projects
	 * 
	 * @return service accounts mapped by unique ID
	 */
	private Map<String, Map<String, Object>> cloudIAMAgg() {
		_log.info(() -> "Aggregating Service Account with Cloud IAM Inventory");
		Map<String, Map<String, Object>> serviceAccounts = new HashMap<String, Map<String, Object>>();

		// Get all projects in organization to aggregate Service Accounts from
		List<String> projects = new GcpResourceService(getConnInstance()).getProjectsInOrganization(organizationId, pageSize);

		if (!Util.isEmpty(projects)) {
			_log.info(() -> projects.size() + " projects found in organization: " + organizationId);
			// The default of "100" is applied only after the project lookup, so that lookup
			// receives the configured value even if it is empty. The field is overwritten, so
			// later calls on this instance see "100" as well.
			pageSize = Util.isNotNullOrEmpty(pageSize) ? pageSize : "100";
			for (String projectId : projects) {
				_log.debug(() -> "Fetching Service Account from project: " + projectId);
				// The page token is reset for each project, because a token from one project's
				// listing is not carried into the next. Example request:
				// .../projects/p1/serviceAccounts?pageSize=100&pageToken=abc.
				String nextPageToken = "";
				do {
					String uri = String.format("https://iam.googleapis.com/v1/projects/%s/serviceAccounts", projectId);
					uri = uri + "?" + "pageSize" + "=" + pageSize;
					// check to see if we have a "nextPageToken"
					if (Util.isNotNullOrEmpty(nextPageToken)) {
						uri += "&" + "pageToken" + "=" + nextPageToken;
					}

					GSuiteHttpResponse response = gSuiteHttpExecutor.executeWithRetry(
							new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.GET, uri), ServiceAccounts.class);
					if (response.isSuccess()) {
						ServiceAccounts saList = (ServiceAccounts) response.getResponse();
						nextPageToken = saList.getNextPageToken();

						List<ServiceAccount> serviceAccountsList = saList.getServiceAccounts();
						if (!Util.isEmpty(serviceAccountsList)) {
							_log.debug(() -> serviceAccountsList.size() + " Service Accounts found in project " + projectId);
							for (ServiceAccount serviceAccount : serviceAccountsList) {
								// Add to list
								serviceAccounts.put(serviceAccount.getUniqueId(), serviceAccountToMap(serviceAccount));
							}
						}
						_log.debug(() -> "0 Service Accounts found in project: " + projectId);

					} else {
						// A failure on any page of any project throws, and every account collected
						// so far is discarded.
						throw new ConnectorException(
								"Service Account iteration failed. Error: " + GSuiteUtility.getErrorMessage(response));
					}
				} while (Util.isNotNullOrEmpty(nextPageToken));
			}
		} else {
			_log.info(() -> "Organization: " + organizationId + " does not contain any projects");
		}
		return serviceAccounts;
	}

	/**
	 * Use Asset Inventory to perform aggregation of Service Accounts, scoped
	 * under the organization.
	 * 
	 */
	private Map<String, Map<String, Object>> assetInventoryAgg() {
		_log.info(() -> "Aggregating Service Account with Asset Inventory");
		// Define endpoint, carrying over the page token if there is one
		String endpoint = String.format(CloudAssetSearch.ORGANIZATION_RESOURCES_SEARCH, organizationId,
				"assetTypes=iam.googleapis.com/ServiceAccount",
				Util.isNotNullOrEmpty(pageSize) ? Integer.valueOf(pageSize) : CloudAssetSearch.PAGE_SIZE);
		// The token saved by the previous call selects the next page, so each call returns at most
		// one page. A non-numeric pageSize makes Integer.valueOf throw NumberFormatException.
		endpoint = Util.isNullOrEmpty(getNextPageToken()) ? endpoint
				: endpoint + "&" + "pageToken" + "=" + getNextPageToken();

		GSuiteHttpResponse response = gSuiteHttpExecutor
				.executeWithRetry(new GSuiteHttpRequest<CloudAssetSearch>(GSuiteConstants.HttpMethod.GET, endpoint),
						CloudAssetSearch.class);
		if (response.isSuccess()) {
			CloudAssetSearch assetSearchResults = (CloudAssetSearch) response.getResponse();
			// Set pagination state
			setNextPageToken(assetSearchResults.getNextPageToken());

			final Map<String, Map<String, Object>> serviceAccounts = new HashMap<String, Map<String, Object>>();
			if (!Util.isEmpty(assetSearchResults.getResults())) {
				_log.info(() -> "Service Account retrieved count: " + assetSearchResults.getResults().size());
				for (SearchResult result : assetSearchResults.getResults()) {
					ServiceAccount sa = new ServiceAccount(result);
					// Add to list
					serviceAccounts.put(sa.getUniqueId(), serviceAccountToMap(sa));
				}
			}
			return serviceAccounts;
		} else {
			throw new ConnectorException("Service Account iteration failed. Error: " + GSuiteUtility.getErrorMessage(response));
		}

	}

	/*
	 * Get Service Account.
	 */
	@Override
	public Map<String, Object> get(String uniqueId) {
		_log.info(() -> "Processing get request for Service Account:  " + uniqueId);
		return serviceAccountToMap(getServiceAccount(uniqueId));
	}

	/**
	 * Make GET API call to get service account information
	 * 
	 * @param uniqueId
	 *            Unique ID
	 * @return service account
	 */
	private ServiceAccount getServiceAccount(String uniqueId) {
		GSuiteHttpRequest gSuiteHttpRequest = new GSuiteHttpRequest(GSuiteConstants.HttpMethod.GET,
				getServiceAccountEndpoint(uniqueId));
		GSuiteHttpResponse response = gSuiteHttpExecutor.executeWithRetry(gSuiteHttpRequest, ServiceAccount.class);
		if (response.isSuccess()) {
			ServiceAccount serviceAccount = (ServiceAccount) response.getResponse();
			return serviceAccount;
		} else {
			// A 404 always becomes ObjectNotFoundException. A 403 whose message mentions the ID is
			// treated the same way. Any other failure becomes ConnectorException.
			if (404 == response.getResponseCode()) {
				_log.error(() -> "No Service Account found with ID: " + uniqueId + ", Error: " + GSuiteUtility.getErrorMessage(response));
				throw new ObjectNotFoundException("Service Account: " + uniqueId + " not found");
			} else {
				String erroMsg = GSuiteUtility.getErrorMessage(response);
				if (403 == response.getResponseCode() && erroMsg.contains(uniqueId)) {
					erroMsg = "Service Account: " + uniqueId + " not found OR Insufficient permission to access. Error: " + erroMsg;
					throw new ObjectNotFoundException(erroMsg);
				}
				throw new ConnectorException("Failed to get service account " + uniqueId + ", Error: " + erroMsg);
			}
		}
	}

	/*
	 * Create a new Service Account.
	 */
	@Override
	public Result create(String id, List<Item> items) {
		_log.info(() -> "Create Service Account request received with id: " + id);
		groups = null;

		// For create, only these attributes are supported as part of plan
		ServiceAccount serviceAccount= new ServiceAccount();
		ServiceAccounts serviceAccounts = new ServiceAccounts();
		serviceAccounts.setServiceAccount(serviceAccount);
		boolean inPlan =false;
		// Unknown attributes mark only their own item as failed. Creation still goes ahead with
		// the supported attributes.
		for(Item item : Util.safeIterable(items)) {
			String attribute = item.getName();
			Object value =item.getValue();
			switch (attribute) {
			case "objectType":
				break;
			case "projectId":
				serviceAccount.setProjectId(String.valueOf(value));
				break;
			case "serviceAccountId":
				serviceAccounts.setAccountId(String.valueOf(value));
				break;
			case "description":
				serviceAccount.setDescription(String.valueOf(value));
				break;
			case "displayName":
				serviceAccount.setDisplayName(String.valueOf(value));
				break;
			case "Groups":
				// A single String is wrapped into a one-element list. Any other value is cast to
				// List.
				groups = new ArrayList<>( (value instanceof String) ? Arrays.asList(value) : (List) item.getValue());
				break;
			case "resourcePermissions":
				inPlan = true;
				break;
			default:
				_log.debug(() -> "Failing attribute from provisioning plan for create Service Account - " + attribute);
				Result res = new Result(Result.Status.Failed);
				res.fail(String.format("Invalid item to %s", "Create"));
				item.setResult(res);
				break;
			}
			 
		}
		// If the mandatory attributes are not present in the plan
		if (Util.isNullOrEmpty(serviceAccount.getProjectId()) || Util.isNullOrEmpty(serviceAccounts.getAccountId())) {
			_log.error(() -> "Mandatory attributes are missing in Service account create. projectId=" + serviceAccount.getProjectId()
					+ ", serviceAccountId=" + serviceAccounts.getAccountId());
			throw new InvalidRequestException("Mandatory attributes are missing in Service account create");
		}
		String parent = String.format("projects/%s/serviceAccounts", serviceAccount.getProjectId());
		//Set the projectId to Null since it should not be a part of the payload propagated to google server
		serviceAccount.setProjectId(null);

		GSuiteHttpRequest gSuiteHttpRequest = new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.POST,
				String.format("https://iam.googleapis.com/v1/%s", parent), true, serviceAccounts);
		GSuiteHttpResponse response = gSuiteHttpExecutor.executeWithRetry(gSuiteHttpRequest, ServiceAccount.class);

		final Result result = new Result();
		if (response.isSuccess()) {
			ServiceAccount serviceAcc = (ServiceAccount) response.getResponse();
			_log.info(() -> "Create request succeeded for Service Account: " + serviceAcc.getEmail());
			// If resource permission is part of the plan
			if (inPlan) {
				new IamPolicyService(getConnInstance()).provisionResourcePermissions(items,
						"serviceAccount:" + serviceAcc.getEmail());
			}
			getConnInstance().assignGroupsToUser(serviceAcc.getUniqueId(), groups);
			result.setStatus(Result.Status.Committed);
			result.setObject(serviceAccountToMap(serviceAcc));
		} else {
			// A failed create is reported through the Result rather than thrown.
			result.setStatus(Result.Status.Failed);
			result.fail(new ConnectorException(
					"Failed to create Service Account" + serviceAccounts.getAccountId() + ", Error: " + GSuiteUtility.getErrorMessage(response)));
		}
		return result;
	}

	@Override
	public Result update(String uniqueId, List<Item> items) {
		_log.info(() -> "Processing update request for Service Account:  " + uniqueId);
		Result result = new Result();
		// Use update mask to provide the attributes to be updated
		ServiceAccounts serviceAccounts = new ServiceAccounts();
		ServiceAccount serviceAccount = new ServiceAccount();
		serviceAccounts.setServiceAccount(serviceAccount);
		String updateMask = "";
		boolean inPlan =false;
		for(Item item : Util.safeIterable(items)) {
			String attribute = item.getName();
			Object value = item.getValue();
			switch (attribute) {
			case "description":
				serviceAccount.setDescription(String.valueOf(value));
				// Each field is appended with a trailing comma. Setting both description and
				// displayName gives "description,displayName," which the code below trims to
				// "description,displayName".
				updateMask = updateMask + "description,";
				break;
			case "displayName":
				serviceAccount.setDisplayName(String.valueOf(value));
				updateMask = updateMask + "displayName,";
				break;
			case "Groups":
				Item.Operation op = item.getOperation();
				Result groupResult = new Result();
				// Add maps to POST and Remove to DELETE. Any other operation records an empty
				// Result on the item.
				switch (op) {
				case Add:
					groupResult = getConnInstance().addRemoveGroupsToUser(value, uniqueId, GSuiteConstants.HttpMethod.POST.toString());
					break;
				case Remove:
					groupResult = getConnInstance().addRemoveGroupsToUser(value, uniqueId, GSuiteConstants.HttpMethod.DELETE.toString());
					break;
				default:
					// Nothing to do for this.
					break;
				}
				item.setResult(groupResult);
				break;
			case "resourcePermissions":
				inPlan = true;
				break;
			default:
				_log.debug(() -> "Failing attribute from provisioning plan for update Service Account - " + attribute);
				Result res = new Result(Result.Status.Failed);
				res.fail(String.format("Invalid item to %s", "Update"));
				item.setResult(res);
				break;
			}
		}
		
		// Remove trailing ","
		if (Util.isNotNullOrEmpty(updateMask)) {
			updateMask = updateMask.substring(0, updateMask.length() - 1);
			serviceAccounts.setUpdateMask(updateMask);
			GSuiteHttpRequest gSuiteHttpRequest = new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.PATCH,
					getServiceAccountEndpoint(uniqueId), true, serviceAccounts);
			GSuiteHttpResponse response = gSuiteHttpExecutor.executeWithRetry(gSuiteHttpRequest, ServiceAccount.class);
			if (response.isSuccess()) {
				_log.info(() -> "Update request succeeded for Service Account: " + uniqueId);
				result.setStatus(Result.Status.Committed);
			} else {
				// A 404 throws, while other failures are recorded in the Result so that processing
				// can continue.
				if (404 == response.getResponseCode()) {
					_log.error(() -> "No Service Account found with ID: " + uniqueId + ", Error: " + GSuiteUtility.getErrorMessage(response));
					throw new ObjectNotFoundException("Service Account: " + uniqueId + " not found");
				} else {
					String erroMsg = GSuiteUtility.getErrorMessage(response);
					if (403 == response.getResponseCode() && erroMsg.contains(uniqueId)) {
						erroMsg = "Service Account: " + uniqueId + " not found OR Insufficient permission to access. Error: " + erroMsg;
					}
					// Any other error message or error code
					ConnectorException ex = new ConnectorException(erroMsg);
					_log.error(() -> "Failed to update Service Account: " + uniqueId + " with error: " + ex.getMessage());
					result.fail(ex);
				}
			}
		} else {
			_log.info(() -> "updateMask is empty. Update request succeeded for Service Account: " + uniqueId);
			result.setStatus(Result.Status.Committed);
		}
		// If resource permission is part of the plan
		if (inPlan) {
			ServiceAccount sa = getServiceAccount(uniqueId);
			new IamPolicyService(getConnInstance()).provisionResourcePermissions(items,
					"serviceAccount:" + sa.getEmail());
		}
		
		return result;
	}

	/*
	 * Delete the Service Account.
	 */
	@Override
	public Result delete(String uniqueId, Map<String, Object> options) {
		_log.info(() -> "Processing get request for Service Account:  " + uniqueId);
		GSuiteHttpRequest gSuiteHttpRequest = new GSuiteHttpRequest(GSuiteConstants.HttpMethod.DELETE,
				getServiceAccountEndpoint(uniqueId), true);
		GSuiteHttpResponse response = gSuiteHttpExecutor.executeWithRetry(gSuiteHttpRequest, ServiceAccount.class);
		final Result result = new Result();
		if (response.isSuccess()) {
			_log.info(() -> "Delete request succeeded for Service Account: " + uniqueId);
			result.setStatus(Result.Status.Committed);
		} else {
			// Only a 404 throws. Every other failure is returned in the Result.
			if (404 == response.getResponseCode()) {
				_log.error(() -> "Delete Failed. No Service Account found with ID: " + uniqueId + ", Error: " + GSuiteUtility.getErrorMessage(response));
				throw new ObjectNotFoundException("Service Account: " + uniqueId + " not found");
			} else {
				String erroMsg = GSuiteUtility.getErrorMessage(response);
				if (403 == response.getResponseCode() && erroMsg.contains(uniqueId)) {
					erroMsg = "Service Account: " + uniqueId + " not found OR Insufficient permission to access. Error: " + erroMsg;
				}
				// Any other error message or error code
				ConnectorException ex = new ConnectorException(erroMsg);
				_log.error(() -> "Failed to delete Service Account: " + uniqueId + " with error: " + ex.getMessage());
				result.fail(ex);
			}
		}
		return result;
	}

	@Override
	public Result enable(String uniqueId, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		_log.info(() -> "Processing Enable request for Service Account:  " + uniqueId);
		// The :enable and :disable actions are POSTs with an empty JSON object as the body.
		GSuiteHttpRequest gSuiteHttpRequest = new GSuiteHttpRequest(GSuiteConstants.HttpMethod.POST,
				getServiceAccountEndpoint(uniqueId) + ":enable",
				true, "{}");
		GSuiteHttpResponse response = gSuiteHttpExecutor.executeWithRetry(gSuiteHttpRequest, ServiceAccount.class);
		final Result result = new Result();
		if (response.isSuccess()) {
			_log.info(() -> "Enable request succeeded for Service Account: " + uniqueId);
			result.setStatus(Result.Status.Committed);
		} else {
			if (404 == response.getResponseCode()) {
				_log.error(() -> "Enable Failed. No Service Account found with ID: " + uniqueId + ", Error: " + GSuiteUtility.getErrorMessage(response));
				throw new ObjectNotFoundException("Service Account: " + uniqueId + " not found");
			} else {
				String erroMsg = GSuiteUtility.getErrorMessage(response);
				if (403 == response.getResponseCode() && erroMsg.contains(uniqueId)) {
					erroMsg = "Service Account: " + uniqueId + " not found OR Insufficient permission to access. Error: " + erroMsg;
				}
				// Any other error message or error code
				ConnectorException ex = new ConnectorException(erroMsg);
				_log.error(() -> "Failed to Enable Service Account: " + uniqueId + " with error:" + ex.getMessage());
				result.fail(ex);
			}
		}
		return result;
	}

	@Override
	public Result disable(String uniqueId, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		_log.info(() -> "Processing Disable request for Service Account:  " + uniqueId);
		GSuiteHttpRequest gSuiteHttpRequest = new GSuiteHttpRequest(GSuiteConstants.HttpMethod.POST,
				getServiceAccountEndpoint(uniqueId) + ":disable",
				true, "{}");
		GSuiteHttpResponse response = gSuiteHttpExecutor.executeWithRetry(gSuiteHttpRequest, ServiceAccount.class);
		final Result result = new Result();
		if (response.isSuccess()) {
			_log.info(() -> "Disable request succeeded for Service Account: " + uniqueId);
			result.setStatus(Result.Status.Committed);
		} else {
			if (404 == response.getResponseCode()) {
				_log.error(() -> "Disable Failed. No Service Account found with ID: " + uniqueId + ", Error: " + GSuiteUtility.getErrorMessage(response));
				throw new ObjectNotFoundException("Service Account: " + uniqueId + " not found");
			} else {
				String erroMsg = GSuiteUtility.getErrorMessage(response);
				if (403 == response.getResponseCode() && erroMsg.contains(uniqueId)) {
					erroMsg = "Service Account: " + uniqueId + " not found OR Insufficient permission to access. Error: " + erroMsg;
				}
				// Any other error message or error code
				ConnectorException ex = new ConnectorException(erroMsg);
				_log.error(() -> "Failed to Disable Service Account: " + uniqueId + " with error: " + ex.getMessage());
				result.fail(ex);
			}
		}
		return result;
	}

	/**
	 * Get Service Account Object as a map
	 *
	 * @param serviceAccount
	 *            service account to put as a map!
	 * @return map of the service account
	 */
	private Map<String, Object> serviceAccountToMap(ServiceAccount serviceAccount) {
		// The JSON is copied into a fresh HashMap so that the keys can be added and removed below.
		// The order of the following steps matters: retainAll keeps only keys named in the schema,
		// and objectID, objectType and *disabled* are added after it so that the filter never
		// drops them.
		Map<String, Object> serviceAccountMap = new HashMap<>(JsonUtil.toMap(serviceAccount.toJson()));
		serviceAccountMap.put("primaryEmail", serviceAccount.getEmail());
		//Set serviceAcountId
		serviceAccountMap.put("serviceAccountId", serviceAccount.getEmail().substring(0, serviceAccount.getEmail().indexOf("@")));
		//Groups where the serviceAccount is present
		serviceAccountMap.put("Groups",Util.isEmpty(groups) ? getConnInstance().getGroupsAssignedToUser(serviceAccount.getUniqueId()) : groups);
		
		// filter map to suit schema object
		serviceAccountMap.keySet().retainAll(getConnInstance().getSchema().getAttributeNames());
		serviceAccountMap.put("objectID", "serviceAccount:" + serviceAccount.getUniqueId());
		serviceAccountMap.put("objectType", "serviceAccount");
		
		if (includeDisabled) {
			serviceAccountMap.put("*disabled*", serviceAccount.isDisabled());
		}

		return serviceAccountMap;
	}

	/**
	 * returns service account endpoint
	 * 
	 * @param uniqueId
	 *            ServiceAccount ID
	 * @return service account endpoint
	 */
	private String getServiceAccountEndpoint(String uniqueId) {
		return String.format("https://iam.googleapis.com/v1/%s",
				String.format("projects/-/serviceAccounts/%s", uniqueId));
	}
}
