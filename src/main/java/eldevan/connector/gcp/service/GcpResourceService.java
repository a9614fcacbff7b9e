/*
 * Lists and looks up the folders and projects of one GCP organization through the Cloud Asset
 * resource search, turning each search result into an attribute map filtered by the connector
 * schema. iterate chooses an asset type from the connector's object type and pushes it onto a
 * shared stack; gcpResourcesIterator pops from that stack, so IterateNextPage returns an empty
 * iterator once it is drained. getResourcesInScope builds the assetTypes and query filter and
 * follows page tokens until none remain, and get reuses it with a name query.
 * getProjectsInOrganization runs a separate paged search that returns only project IDs.
 */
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
import java.util.Stack;

import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.GoogleAppsDirect;
import eldevan.connector.gcp.model.v1.CloudAssetSearch;
import eldevan.connector.gcp.model.v1.SearchResult;
import eldevan.connector.gsuite.common.GSuiteConstants;
import eldevan.connector.gsuite.common.GSuiteUtility;
import eldevan.connector.gsuite.http.GSuiteHttpExecutor;
import eldevan.connector.gsuite.http.GSuiteHttpRequest;
import eldevan.connector.gsuite.http.GSuiteHttpResponse;

public class GcpResourceService extends AbstractGCPService {

	private static ConnectorLogger _log = ConnectorLogger.getLogger(GcpResourceService.class);

	/**
	 * Asset types still waiting to be searched; replaced on every iterate call and popped one
	 * entry per search.
	 */
	private Stack<String> resources;
	/**
	 * Read once at construction; every search in get and iterate is scoped as
	 * "organizations/<organizationId>".
	 */
	String organizationId;

	public GcpResourceService(GoogleAppsDirect connInstance) {
		super(connInstance);
		organizationId = getConnInstance().getConfig().getString("organizationId");
	}

	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter) {

		if (Util.isNullOrEmpty(organizationId)) {
			_log.error(() -> "Organization ID is mandatory to aggregate IAM resources.");
			throw new ConnectorException("organizationId not found");
		}

		resources = new Stack<>();
		String objectType = getConnInstance().getObjectType();

		// Only "folder" and "project" are accepted, and each pushes exactly one asset type, so the
		// first page holds all results and IterateNextPage then finds the stack empty.
		if ("folder".equals(objectType)) {
			resources.push(GSuiteConstants.GCPResources.folders.getAssetType());

		} else if ("project".equals(objectType)) {
			resources.push(GSuiteConstants.GCPResources.projects.getAssetType());

		} else {
			throw new ConnectorException(objectType +" not supported in Gcp Resource");
		}

		return gcpResourcesIterator();
	}

	@Override
	public Iterator<Map<String, Object>> IterateNextPage() {
		return gcpResourcesIterator();
	}

	private Iterator<Map<String, Object>> gcpResourcesIterator() {

		// The loop sets result to an empty iterator before each check, so the method returns an
		// empty iterator rather than null when the stack is empty.
		Iterator<Map<String, Object>> result = null;

		// Pops asset types until one yields results or none are left
		while (Util.isEmpty(result)) {

			result = Collections.emptyIterator();

			if (! Util.isEmpty(resources)) {

				List<SearchResult> searchResults = getResourcesInScope("organizations/" + organizationId, Arrays.asList(resources.pop()), null);
				Map<String, Map<String, Object>> mapResults = new HashMap<>();

				for (SearchResult resource : Util.safeIterable(searchResults)) {
					Map<String, Object> resoureMap = searchResultToMap(resource);
					// Results are keyed by objectID, so two results with the same stripped name
					// collapse into one, the later one replacing the earlier.
					mapResults.put((String) resoureMap.get("objectID"), resoureMap);
				}

				result = Util.isEmpty(mapResults) ? Collections.emptyIterator() : mapResults.values().iterator();
			} else {
				break;
			}
		}

		return result;
	}

	@Override
	public Map<String, Object> get(String name) {

		String scope = "organizations/" + organizationId;
		// For name "projects/123" the query becomes
		// "name=//cloudresourcemanager.googleapis.com/projects/123"; asset types are null, so the
		// configured or default searchable types apply.
		String query = "name=//cloudresourcemanager.googleapis.com/" + name;

		List<SearchResult> searchResults = getResourcesInScope(scope, null, query);

		// Zero matches or more than one match both count as not found; only a single unambiguous
		// result is returned.
		if (Util.isEmpty(searchResults) || searchResults.size() != 1) {
			throw new ObjectNotFoundException("GCP resource with name " + name + " not found");
		}

		return searchResultToMap(searchResults.get(0));
	}

	private Map<String, Object> searchResultToMap(SearchResult result) {

		// Copied into a new HashMap so that the retainAll below changes only this map.
		Map<String, Object> resource = new HashMap<>(JsonUtil.toMap(result.toJson()));
		// Strips the leading "//<service>.com/" prefix from the full resource name
		String resourceName = result.getName().replaceAll("^[//].+\\w.com/", "");
		// For example "//cloudresourcemanager.googleapis.com/projects/123" becomes "projects/123".
		resource.put("objectID", resourceName);
		// Keys not named in the schema are dropped, including objectID itself if the schema lacks
		// it.
		resource.keySet().retainAll(getConnInstance().getSchema().getAttributeNames());

		return resource;
	}

	@Override
	public Result create(String id, List<Item> items) {
		throw new UnsupportedOperationException("create not supported");
	}

	@Override
	public Result delete(String id, Map<String, Object> options) {
		throw new UnsupportedOperationException("delete not supported");
	}

	public List<SearchResult> getResourcesInScope(String resourceScope, List<String> assetTypes, String query) {

		List<SearchResult> resources = new ArrayList<>();
		// A non-empty page size is parsed with Integer.valueOf, so a non-numeric value throws
		// NumberFormatException; an empty one falls back to CloudAssetSearch.PAGE_SIZE.
		String pageSize = getConnInstance().getConfig().getString("assetSearchPageSize");
		StringBuilder filter = new StringBuilder();

		// With no explicit types, the searchableResourceTypes setting decides; the default
		// "cloudresourcemanager,iam" yields the Organization, Folder and Project asset types
		// followed by iam.googleapis.com/ServiceAccount, while unknown names are only logged.
		if (Util.isEmpty(assetTypes)) {
			String gcpResources = getConnInstance().getConfig().getString("searchableResourceTypes");
			gcpResources = Util.isNullOrEmpty(gcpResources) ? "cloudresourcemanager,iam" : gcpResources;

			for (String resource : gcpResources.split(",")) {

				switch (resource) {
					case "iam" :
						filter.append(filter.length() > 0 ? "&" : "")
								.append("assetTypes=iam.googleapis.com/ServiceAccount");
						break;
					case "cloudresourcemanager" :
						filter.append(filter.length() > 0 ? "&" : "")
								.append("assetTypes=cloudresourcemanager.googleapis.com/Organization").append("&assetTypes=cloudresourcemanager.googleapis.com/Folder").append("&assetTypes=cloudresourcemanager.googleapis.com/Project");
						break;
					default :
						_log.debug(() -> "Unsupported GCP resource type found: " + resource);
						break;
				}
			}

		} else {

			for (String assetType : Util.safeIterable(assetTypes)) {
				filter.append(filter.length() > 0 ? "&" : "").append("assetTypes=").append(assetType);
			}
		}

		if (Util.isNotNullOrEmpty(query)) {
			filter.append("&query=").append(query);
		}

		String gcpResourceSearchUrl = String.format(CloudAssetSearch.RESOURCES_SEARCH, resourceScope, filter.toString(), Util.isNotNullOrEmpty(pageSize) ? Integer.valueOf(pageSize) : CloudAssetSearch.PAGE_SIZE);
		// An empty token makes the first request use the base URL; each later request appends the
		// token the previous page returned.
		String nextPageToken = "";

		do {
			String url = Util.isNullOrEmpty(nextPageToken) ? gcpResourceSearchUrl : gcpResourceSearchUrl + "&pageToken=" + nextPageToken;
			final GSuiteHttpResponse httpResponse = gSuiteHttpExecutor.executeWithRetry(new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.GET, url), CloudAssetSearch.class);

			// A failed page throws, discarding any pages already collected.
			if (!httpResponse.isSuccess()) {
				throw new ConnectorException("Resource retrieval failed in : " + resourceScope + ". Error: " + GSuiteUtility.getErrorMessage(httpResponse));
			}

			CloudAssetSearch response = (CloudAssetSearch) httpResponse.getResponse();
			nextPageToken = response.getNextPageToken();

			if (!Util.isEmpty(response.getResults())) {
				// Pages without results are skipped, so the list only grows and stays empty if no
				// page returned anything.
				resources.addAll(response.getResults());
			}

		} while (Util.isNotNullOrEmpty(nextPageToken));

		_log.info(() -> "Successfully retrieved " + resources.size() + " resources from : " + resourceScope);

		return resources;
	}

	/**
	 * Uses the organizationId and pageSize passed in rather than the field and configuration, and
	 * collects the projectId attribute of each result in page order.
	 */
	public List<String> getProjectsInOrganization(String organizationId, String pageSize) {

		List<String> projects = new ArrayList<>();
		String gcpResourceSearchUrl = String.format(CloudAssetSearch.ORGANIZATION_RESOURCES_SEARCH, organizationId, "assetTypes=cloudresourcemanager.googleapis.com/Project", Util.isNotNullOrEmpty(pageSize) ? Integer.valueOf(pageSize) : CloudAssetSearch.PAGE_SIZE);
		String nextPageToken = "";

		do {
			String url = Util.isNullOrEmpty(nextPageToken) ? gcpResourceSearchUrl : gcpResourceSearchUrl + "&pageToken=" + nextPageToken;
			// A new executor is built for every page request instead of using the shared one.
			GSuiteHttpExecutor gSuiteHttpExecutor = new GSuiteHttpExecutor(getConnInstance());
			final GSuiteHttpResponse httpResponse = gSuiteHttpExecutor.executeWithRetry(new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.GET, url), CloudAssetSearch.class);

			if (!httpResponse.isSuccess()) {
				throw new ConnectorException( "Projects retrieval failed. Error: " + GSuiteUtility.getErrorMessage(httpResponse));
			}

			CloudAssetSearch response = (CloudAssetSearch) httpResponse.getResponse();
			nextPageToken = response.getNextPageToken();

			if (! Util.isEmpty(response.getResults())) {
				_log.info(() -> "Project retrieved count: " + response.getResults().size());

				for (SearchResult result : response.getResults()) {
					projects.add(result.getAdditionalAttributes().getProjectId());
				}
			}

		} while (Util.isNotNullOrEmpty(nextPageToken));

		return projects;
	}
}
