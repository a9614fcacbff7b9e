package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.SerializedName;

/**
 * One result of a Cloud Asset search: a resource (searchAllResources: name, assetType,
 * displayName, additionalAttributes) or the IAM policy of one (searchAllIamPolicies: resource,
 * policy). Names are full resource names, e.g. //cloudresourcemanager.googleapis.com/projects/p1.
 */
public class SearchResult extends BaseModel {

	@SerializedName("name")
	private String name;
	@SerializedName("assetType")
	private String assetType;
	@SerializedName("project")
	private String project;
	@SerializedName("displayName")
	private String displayName;
	@SerializedName("description")
	private String description;
	@SerializedName("location")
	private String location;
	@SerializedName("state")
	private String state;
	@SerializedName("parentFullResourceName")
	private String parentFullResourceName;
	@SerializedName("additionalAttributes")
	private AdditionalAttributes additionalAttributes;
	@SerializedName("resource")
	private String resource;
	@SerializedName("policy")
	private Policy policy;

	/** The type-specific attributes the connector reads: projectId of a project; email and
	 * oauth2ClientId of a service account. */
	public static class AdditionalAttributes {
		@SerializedName("projectId")
		private String projectId;
		@SerializedName("email")
		private String email;
		@SerializedName("oauth2ClientId")
		private String oauth2ClientId;

		public String getProjectId() {
			return projectId;
		}

		public String getEmail() {
			return email;
		}

		public String getOauth2ClientId() {
			return oauth2ClientId;
		}
	}

	public String getName() {
		return name;
	}

	public String getAssetType() {
		return assetType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public AdditionalAttributes getAdditionalAttributes() {
		return additionalAttributes;
	}

	public String getResource() {
		return resource;
	}

	public Policy getPolicy() {
		return policy;
	}
}
