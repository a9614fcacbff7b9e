package branobex.connector.azuread.services;

import connector.common.logging.ConnectorLogger;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import branobex.connector.AzureADConnector;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.integration.Util;

/**
 * Factory to get the Azure
 * Service objects to perform further Profile Specific Actions.
 *
 */
public class AzureServiceFactory {
	/**
	 * Holds the same four names the switch in getService accepts, so the two must be kept in step.
	 */
	public static Set<String> AZURE_OBJECTS = new HashSet<String>(Arrays.asList("managementGroup",
			"resourceGroup", "subscription", "azureRoleAssignment"));

	private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureServiceFactory.class);

	/**
	 * Get the service instance for the given service name
	 * 
	 * @param serviceName
	 * @param connectorInst
	 * @return the service instance
	 * @throws ConnectException if the service name is not recognised
	 */
	public static AzureBaseService getService(final String serviceName, AzureADConnector connectorInst)
			throws ConnectException {
		AzureBaseService service = null;
		// Tokens are requested for the resource management API, and this happens before the name
		// is checked, so even an unknown name builds a token service.
		AzureTokenService tokenService = new AzureTokenService(connectorInst,
				AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API);
		// Create the HTTP Client with the AzureTokenService.
		HttpRequestExecutor reqExecutorService = new HttpRequestExecutor(tokenService);
		// Recognised names are accepted but leave service unassigned.
		switch (serviceName) {
		case "azureRoleAssignment":
			break;
		case "managementGroup":
			break;
		case "resourceGroup":
			break;
		case "subscription":
			break;
		default:
			// Any other name ends here; a null name fails earlier, since switching on a null
			// String throws NullPointerException.
			throw new ConnectException("Incorrect service name");
		}
		populateConfigDetails(service, connectorInst, serviceName);
		logger.info(() -> "Azure Service created for " + serviceName);
		return service;
	}

	/**
	 * Populate the default config data for the End Point
	 * 
	 * @param service
	 */
	private static void populateConfigDetails(AzureBaseService service, AzureADConnector connectorInstance,
			String serviceName) {
		// get the custom Endpoint if any.
		if (Util.isNotNullOrEmpty(connectorInstance.getStringAttribute("azure-management-resource-base"))) {
			// The base URL is replaced only when the attribute is non-empty; otherwise the service
			// keeps its own default.
			service.setEndpointBaseURL(
					connectorInstance.getStringAttribute("azure-management-resource-base"));

		}
		// get the custom api version if any.
		String apiVersion = connectorInstance.getStringAttribute(service.getApiVersionAttribute());
		// The attribute key comes from the service, so each profile reads its own setting.
		if (Util.isNotNullOrEmpty(apiVersion))
			service.setApiVersion(apiVersion);
		// get profile specific filter
		String objectFilter = connectorInstance.getStringAttribute(service.getFilterAttribute());
		if (Util.isNotNullOrEmpty(objectFilter))
			service.setFilter(objectFilter);
	}

}
