package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of Cloud Asset search results, and the search URLs: RESOURCES_SEARCH takes the scope
 * (e.g. organizations/123 or projects/p1), the assetTypes/query parameters and the page size;
 * ORGANIZATION_RESOURCES_SEARCH the organization id, the parameters and the page size;
 * IAM_POLICY_SEARCH the organization id, the (encoded) query and the page size.
 */
public class CloudAssetSearch extends BaseListsModel {

	public static final String RESOURCES_SEARCH = "https://cloudasset.googleapis.com/v1/%s:searchAllResources?%s&pageSize=%d";
	public static final String ORGANIZATION_RESOURCES_SEARCH = "https://cloudasset.googleapis.com/v1/organizations/%s:searchAllResources?%s&pageSize=%d";
	public static final String IAM_POLICY_SEARCH = "https://cloudasset.googleapis.com/v1/organizations/%s:searchAllIamPolicies?query=%s&pageSize=%d";
	/** The page size when assetSearchPageSize is not configured (the API's largest). */
	public static final int PAGE_SIZE = 500;

	@SerializedName("results")
	private List<SearchResult> results;

	public List<SearchResult> getResults() {
		return results;
	}
}
