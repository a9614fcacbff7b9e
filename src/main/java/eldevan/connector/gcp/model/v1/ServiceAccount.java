/*
 * Service account as the IAM API returns it, or rebuilt from a Cloud Asset search result by
 * parsing that result's full resource name. The search constructor derives uniqueId and projectId
 * from the name and takes email from the additional attributes. It then assembles the IAM-style
 * relative name from those parts.
 */
package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.SerializedName;

/**
 * A GCP service account (IAM API): name projects/{projectId}/serviceAccounts/{email}.
 */
public class ServiceAccount extends BaseModel {

	@SerializedName("name")
	private String name;
	@SerializedName("projectId")
	private String projectId;
	@SerializedName("uniqueId")
	private String uniqueId;
	@SerializedName("email")
	private String email;
	@SerializedName("displayName")
	private String displayName;
	@SerializedName("description")
	private String description;
	@SerializedName("oauth2ClientId")
	private String oauth2ClientId;
	@SerializedName("disabled")
	private Boolean disabled;

	public ServiceAccount() {
	}

	/**
	 * The service account of a Cloud Asset search result, whose name is
	 * //iam.googleapis.com/projects/{projectId}/serviceAccounts/{uniqueId}.
	 */
	public ServiceAccount(SearchResult result) {
		// For //iam.googleapis.com/projects/p1/serviceAccounts/123, uniqueId becomes 123 (the text
		// after the last slash), and projectId becomes p1 (the text between projects/ and the next
		// slash).
		String resourceName = result.getName();
		this.uniqueId = resourceName.substring(resourceName.lastIndexOf('/') + 1);
		// When the name has no projects/ segment, projectId stays null.
		int projects = resourceName.indexOf("projects/");
		if (projects >= 0) {
			String rest = resourceName.substring(projects + "projects/".length());
			this.projectId = rest.substring(0, rest.indexOf('/'));
		}
		this.displayName = result.getDisplayName();
		this.description = result.getDescription();
		if (result.getAdditionalAttributes() != null) {
			this.email = result.getAdditionalAttributes().getEmail();
			this.oauth2ClientId = result.getAdditionalAttributes().getOauth2ClientId();
		}
		// Built last because it needs both projectId and email; either one that is missing appears
		// as the text null in the name.
		this.name = "projects/" + projectId + "/serviceAccounts/" + email;
	}

	public String getName() {
		return name;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getEmail() {
		return email;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * A null disabled counts as not disabled, as when the JSON leaves the member out or the search
	 * constructor built the object.
	 */
	public boolean isDisabled() {
		return Boolean.TRUE.equals(disabled);
	}
}
