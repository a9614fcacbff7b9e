package eldevan.connector.gsuite.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Constants of the Google Workspace (G Suite) and GCP parts of the connector: the account types,
 * the HTTP methods, the grant types and token endpoints, and the GCP resources whose IAM policies
 * the connector reads and changes.
 */
public final class GSuiteConstants {

	/** Account types read and provisioned through the GCP services besides Workspace users. */
	public static final List<String> ADDITIONAL_ACCOUNT_TYPES = Collections
			.unmodifiableList(Arrays.asList("serviceAccount", "domain"));

	/** ADDITIONAL_ACCOUNT_TYPES in lower case, for case-insensitive checks. */
	public static final List<String> ADDITIONAL_ACCOUNT_TYPES_LOWERCASE = Collections
			.unmodifiableList(Arrays.asList("serviceaccount", "domain"));

	/** Account types aggregated with GCP support on when gcpAccountTypes is not configured. */
	public static final List<String> DEFAULT_SUPPORTED_ACCOUNT_TYPES = Collections
			.unmodifiableList(Arrays.asList("user", "serviceAccount", "domain"));

	private GSuiteConstants() {
	}

	public enum HttpMethod {
		GET, POST, PUT, PATCH, DELETE
	}

	/**
	 * Grant types: the configured grantType names CLIENT_CREDENTIALS or SERVICE_ACCOUNT; toString
	 * gives the value the token request sends (REFRESH_TOKEN as the OAuth grant_type, JWT_BEARER
	 * as the grant type name of the JWT token generator).
	 */
	public enum GrantType {
		CLIENT_CREDENTIALS("client_credentials"),
		SERVICE_ACCOUNT("service_account"),
		REFRESH_TOKEN("refresh_token"),
		JWT_BEARER("JWT_BEARER");

		private final String value;

		GrantType(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/** Token endpoints; toString gives the URL. */
	public enum AccessTokenEndpoints {
		REFRESH_TOKEN("https://accounts.google.com/o/oauth2/token"),
		JWT_BEARER("https://oauth2.googleapis.com/token");

		private final String url;

		AccessTokenEndpoints(String url) {
			this.url = url;
		}

		@Override
		public String toString() {
			return url;
		}
	}

	/**
	 * GCP resources that hold IAM policies, with their Cloud Asset type, the pattern of their
	 * relative name (e.g. projects/p1) and the base of their getIamPolicy / setIamPolicy calls.
	 */
	public enum GCPResources {
		organizations("cloudresourcemanager.googleapis.com/Organization", "^organizations/[^/]+$",
				"https://cloudresourcemanager.googleapis.com/v1/"),
		folders("cloudresourcemanager.googleapis.com/Folder", "^folders/[^/]+$",
				"https://cloudresourcemanager.googleapis.com/v2/"),
		projects("cloudresourcemanager.googleapis.com/Project", "^projects/[^/]+$",
				"https://cloudresourcemanager.googleapis.com/v1/"),
		serviceAccounts("iam.googleapis.com/ServiceAccount", "^projects/[^/]+/serviceAccounts/[^/]+$",
				"https://iam.googleapis.com/v1/");

		private final String assetType;
		private final Pattern namePattern;
		private final String baseUrl;

		GCPResources(String assetType, String namePattern, String baseUrl) {
			this.assetType = assetType;
			this.namePattern = Pattern.compile(namePattern);
			this.baseUrl = baseUrl;
		}

		public String getAssetType() {
			return assetType;
		}

		/** Whether the relative resource name (e.g. folders/123) is of this resource type. */
		public boolean matches(String id) {
			return id != null && namePattern.matcher(id.trim()).matches();
		}

		public String getFetchPolicyUrl(String id) {
			return baseUrl + id.trim() + ":getIamPolicy";
		}

		public String getUpdatePolicyUrl(String id) {
			return baseUrl + id.trim() + ":setIamPolicy";
		}
	}
}
