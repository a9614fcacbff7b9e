package branobex.connector.azuread;

/**
 * Names shared by the Azure services.
 */
public class AzureConstants {

	/**
	 * The resource APIs a token is asked for. toString gives the name the connector keys its
	 * tokens and resource settings by (e.g. "managementAPI" for managementAPIResourceBase).
	 */
	public enum RessourceAPI {
		RESOURCE_MANAGEMENT_API("managementAPI");

		private final String apiName;

		RessourceAPI(String apiName) {
			this.apiName = apiName;
		}

		@Override
		public String toString() {
			return apiName;
		}
	}
}
