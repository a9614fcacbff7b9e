package branobex.connector.successfactors.util;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.successfactors.SuccessFactorsConstants;
import branobex.object.Attributes;
import branobex.object.Schema;

/**
 * Utility class to put all utility methods required for SuccessFactors
 * workflow.
 */
@ConnectorTracer

public class SFUtil {

	/**
	 * The static logging object
	 */
	private static ConnectorLogger log = ConnectorLogger.getLogger(SFUtil.class);

	/**
	 * Public constructor
	 */
	public SFUtil() {
		super();
	}

	/**
	 * Method to check if attributeName is by default schema during application creation
	 * @param schema, attributeName
	 * @return true if attributeName is in schema, false if not. 
	 */
	public static boolean isAttributeAddedInSchema(Schema schema, final String attributeName) {
		boolean isAdded = false;
		if (!Util.isNothing(attributeName) && schema != null && schema.getAttributes() != null ) {
			// Matching compares the internal name or name exactly, with case counting.
			isAdded = schema.getAttributes().stream().anyMatch(attributeDefinition -> {
				return attributeDefinition != null 
						&& attributeDefinition.getInternalOrName()!= null 
						&& attributeDefinition.getInternalOrName().equals(attributeName);
			} );
		}
		return isAdded;
	}

	/**
	 * Method to check if an attribute was used in schema extension in provision workflow
	 * @param schemaExtensionMapping
	 * @param attributeName
	 * @return true if attribute exist in schema extension mapping. false if not
	 */
	public static boolean isAttrUsedInSchemaExtension(final Map<String, String> schemaExtensionMapping,
			final String attributeName) {
		boolean isExist = false;
		if (! Util.isNothing(attributeName) && !Util.isEmpty(schemaExtensionMapping) && schemaExtensionMapping.get(attributeName) != null) {
			isExist = true;
		}
		return isExist;
	}

	/**
	 * Method for populating a config map with user input values from the UI. These
	 * user input configuration values will be used over-all during SuccessFactors
	 * workflow
	 * 
	 * @param applicationAttributes
	 * @return
	 * @throws ConnectorException
	 */
	public static Map<String, String> populateSFConfigMap(Attributes<String, Object> applicationAttributes)
			throws ConnectorException {
		Map<String, String> sfConfigMap = new HashMap<String, String>();
		// With no attributes the empty map comes back without any required-field check, so callers
		// can get a map with no keys.
		if (Util.isEmpty(applicationAttributes)) {
			return sfConfigMap;
		}
		String userName = applicationAttributes.getString("userName");
		String restAPIVersion = applicationAttributes.getString("restApiVersion");

		if (Util.isNullOrEmpty(userName)) {
			throw new InvalidConfigurationException("User Name is required.", null, null);
		} else {
			sfConfigMap.put("userName", userName);
		}
		String baseURL = applicationAttributes.getString("baseUrl");

		if (Util.isNullOrEmpty(baseURL)) {
			throw new InvalidConfigurationException("Base Company URL is required.", null, null);
		} else {
			if (baseURL.startsWith("https")) {
				sfConfigMap.put("baseUrl", baseURL);
			} else {
				throw new InvalidConfigurationException("preop_sf_confex_http_exception_message",
						"preop_sf_confex_http_exception_suggestion", null);
			}
		}
		final String apiUrlDebug = applicationAttributes.getString("apiServerUrl");
		// The API URL is built before the password and later fields are checked, so a bad base URL
		// shows up before any missing-field error.
		final String apiUrl = getApiUrl(baseURL, apiUrlDebug);
		sfConfigMap.put("apiUrl", apiUrl);

		final String restOdataUrl = getRestApiUrl(apiUrl, restAPIVersion);
		sfConfigMap.put("restOdataUrl", restOdataUrl);
		String password = applicationAttributes.getString("password");

		if (Util.isNullOrEmpty(password)) {
			throw new InvalidConfigurationException("Password is required", null, null);
		} else {
			sfConfigMap.put("password", password);
		}
		String clientID = applicationAttributes.getString("clientID");

		if (Util.isNullOrEmpty(clientID)) {
			throw new InvalidConfigurationException("Client ID is required.", null, null);
		} else {
			sfConfigMap.put("client_id", clientID);
		}
		String companyID = applicationAttributes.getString("companyId");

		if (Util.isNullOrEmpty(companyID)) {
			throw new InvalidConfigurationException("Company ID is required.", null, null);
		} else {
			sfConfigMap.put("companyId", companyID);
		}

		// "private_key" wins over "privateKey"; the latter is read only when the former is null or
		// empty.
		String privateKey = applicationAttributes.getString("private_key");
		if (Util.isNullOrEmpty(privateKey)) {
			privateKey = applicationAttributes.getString("privateKey");
		}
		if (Util.isNullOrEmpty(privateKey)) {
			throw new InvalidConfigurationException("Private Key is required.", null, null);
		} else {
			sfConfigMap.put("private_key", privateKey);
		}
		String apiTimeout = applicationAttributes.getString("apiTimeout");
		if (Util.isNullOrEmpty(apiTimeout)) {
			apiTimeout = "5";
		}
		sfConfigMap.put("apiTimeout", apiTimeout);
		return sfConfigMap;
	}

	/**
	 * Method to derive the API URL from the base URL, unless an explicit API URL
	 * is given.
	 * 
	 * @param baseUrl
	 * @param apiUrlDebug
	 * @return
	 * @throws ConnectorException
	 */
	public static String getApiUrl(final String baseUrl, final String apiUrlDebug) throws ConnectorException {
		StringBuffer apiUrl = new StringBuffer();
		URL url = null;
		int port = 443;
		try {
			// An explicit API server URL is used exactly as given and wins over the one derived
			// from the base URL.
			if (!Util.isNullOrEmpty(apiUrlDebug)) {
				apiUrl.append(apiUrlDebug);
			} else {
				url = new URL(baseUrl);
				// "api" is prepended to the host with no separator, so host "x.y" becomes
				// "apix.y". The port is 443 unless the base URL names one. Any path in the base
				// URL is dropped here.
				if (!url.getHost().toLowerCase().startsWith("api")) {
					if (url.getPort() >= 0) {
						port = url.getPort();
					}
					apiUrl.append(url.getProtocol()).append(":").append("//").append("api")
							.append(url.getHost()).append(":").append(port);

				} else {
					// A host that already starts with "api" keeps the whole base URL, path
					// included.
					apiUrl.append(url);
				}
			}
		} catch (MalformedURLException e) {
			InvalidConfigurationException ex = new InvalidConfigurationException(e);
			ex.setDetailedError("The URL '" + baseUrl + "' is malformed. " + e.getMessage());
			ex.setPossibleSuggestion("Ensure the Base URL is correct as per documentation.");
			throw ex;
		}

		return apiUrl.toString();
	}

	/**
	 * Method to append REST API Version with API URL.
	 * 
	 * @param apiUrl
	 * @param restApiVersion
	 * @return
	 * @throws ConnectorException
	 */
	public static String getRestApiUrl(final String apiUrl, final String restApiVersion) throws ConnectorException {
		StringBuffer restApiUrl = new StringBuffer();
		// With no version given, apiUrl "A" becomes "A/odata/v2/".
		restApiUrl.append(apiUrl).append("/odata/");
		final String version = Util.isNullOrEmpty(restApiVersion) ? "v2"
				: restApiVersion;
		restApiUrl.append(version).append("/");

		return restApiUrl.toString();
	}

	/**
	 * Method to note down the operation details in a ODATA individual request
	 * request.
	 * 
	 * @param boundary
	 * @param batchRequestUrl
	 */
	public static String createODATABatchRequest(final String boundary, final String batchRequestUrl) {
		// A blank line ends the part headers and another ends the embedded request headers, as
		// multipart batch parsing needs.
		final String request = new StringBuilder("--").append(boundary).append(SuccessFactorsConstants.NEW_LINE)
				.append("Content-Type:").append(" ").append("application/http")
				.append(SuccessFactorsConstants.NEW_LINE).append("Content-Transfer-Encoding: binary")
				.append(SuccessFactorsConstants.NEW_LINE).append(SuccessFactorsConstants.NEW_LINE)
				.append(batchRequestUrl).append(" ").append("HTTP/1.1")
				.append(SuccessFactorsConstants.NEW_LINE).append("Content-Type:").append("application/json")
				.append(";").append("charset=UTF-8")
				.append(SuccessFactorsConstants.NEW_LINE).append(SuccessFactorsConstants.NEW_LINE).toString();

		return request;
	}

	/**
	 * Method where the final boundary is generated.
	 * 
	 * @return
	 */
	public static String generateBoundary() {
		// The below logic is to generate the boundary which would be
		// used for separating each request within a batch request.
		StringBuilder buffer = new StringBuilder();
		Random rand = new Random();
		// nextInt(11) gives 0 to 10, so the boundary is 30 to 40 characters long, inside the 70
		// the check allows.
		int count = 30 + rand.nextInt(11);
		for (int i = 0; i < count; i++) {
			buffer.append(
					SuccessFactorsConstants.MULTIPART_CHARS[rand.nextInt(SuccessFactorsConstants.MULTIPART_CHARS.length)]);
		}
		return buffer.toString();
	}
	
	/**
	 * Method to generate a odata boundary while doing list operation.
	 * Gives up after 100 attempts and returns the last generated boundary.
	 * @return
	 */
	public static String generateOdataBoundary()
	{
		String boundary = null;
		int iterationCount = 1;
		// The loop generates at most 100 boundaries and returns the last one even if it failed the
		// check.
		do {
			boundary = generateBoundary();
		} while (!isValidBoundry(boundary)&& iterationCount++!=100);
		return boundary;		
	}

	/**
	 * This method validate the boundary.
	 * @param boundry
	 * @return true if boundery is valid
	 */
	
	public static boolean isValidBoundry(String boundry) {
		// A boundary must be 1 to 70 characters from the allowed set and must not contain "xml" in
		// any case.
		return boundry.matches("[a-zA-Z0-9_\\-\\.'\\+]{1,70}") && !boundry.toLowerCase().contains("xml");

	}
	
	/**
	 * This method returns the part after the last '.' of a value starting with "User".
	 * @param value
	 * @return
	 */
	public static String getAdditionalAttributeName( String value)
	{
		String attributeName = null;
		if (Util.isNotNullOrEmpty(value) && value.startsWith("User")) {
            // Without a '.' lastIndexOf gives -1, so the whole value is returned. Values not
            // starting with "User" give null.
            attributeName = value.substring(value.lastIndexOf('.') + 1, value.length());
        }
		return attributeName;
	}
	
	/**
	 * This method picks the schema attribute names.</br>
	 * Drops the default User attributes and keeps the rest starting with "User".</br>
	 * Added into Map.
	 * @param schema
	 * @return
	 */
	public static Map<String, String> getAdditionalAttributeMapping(Schema schema)
	{
		List schemaAttributes =schema.getAttributeNames();
        // "Username" and "Userid" start with "User", so they must be listed here or the filter
        // below would keep them.
        List ootbschemaAttrForUser = Arrays.asList("User.Status", "User.LastName", "User.Email", "User.FirstName","Username","Userid");
        schemaAttributes.removeAll(ootbschemaAttrForUser);
        // toMap throws IllegalStateException on a duplicate name. Key and value are the same name.
        Map<String, String> additionalAttributeMapping = (Map<String, String>)  schemaAttributes.stream().filter(schemaAttribute -> ((String) schemaAttribute).startsWith("User")).collect(Collectors.toMap(schemaAttribute -> schemaAttribute , schemaAttribute -> schemaAttribute));
        return additionalAttributeMapping;
	}
	/**
	 * This method allows to append Additional Entity Names according to AttributeMapping
	 * @param applicationAttributes
	 * @return
	 */
	public static String populateAdditionalEntities(final Map<String, Object> applicationAttributes) {
		String additionalEntityNames = null;
		final Map<String, String> additionalAttributeMapping = (Map<String, String>) Optional
				.ofNullable(applicationAttributes.get("AttributeMapping"))
				.orElse(Collections.emptyMap());
		if (!Util.isEmpty(additionalAttributeMapping)) {
			log.info(() -> "Extracting additional entity names from provided navigation paths");
			final List<String> listOfNavigationPaths = additionalAttributeMapping.values().stream()
					.filter(Util::isNotNullOrEmpty).filter(xpath -> xpath.contains("/"))
					.collect(Collectors.toList());
			Set<String> entityNames = new HashSet<>();
			listOfNavigationPaths.forEach(xpath -> {
				log.debug(() -> "Evaluating navigation path :" + xpath);
				// Text after the last '/' is the property and is dropped. For example, "a/b[x]/c"
				// yields entities "a" and "b".
				final String[] entities = xpath.substring(0, xpath.lastIndexOf('/')).split("/");
				Optional.ofNullable(entities).ifPresent(ent -> {
					Arrays.stream(ent).forEach(entity -> {
						if (Util.isNotNullOrEmpty(entity)) {
							final String entityName = entity.contains("[") ? entity.substring(0, entity.indexOf('['))
									: entity;
							entityNames.add(entityName.trim());
						}
					});
				});
			});
			log.debug(() -> "List of entity names determined from provided navigation paths :" + entityNames);
			final List<String> consolidatedListOfsupportedEntities = SuccessFactorsConstants.listOfApiSupportedEntities
					.stream().collect(Collectors.toList());
			final List<String> additionalEntities = Util.csvToList(
					(String) Optional.ofNullable(applicationAttributes.get("additionalEntities")).orElse(""));
			log.debug(() -> "Additional entities found :" + additionalEntities);
			// Only entities in the supported list or the "additionalEntities" CSV survive the
			// intersection below.
			Optional.ofNullable(additionalEntities).ifPresent(consolidatedListOfsupportedEntities::addAll);
			
			List<String> intersect = entityNames
					.stream()
					.filter(consolidatedListOfsupportedEntities::contains)
					.collect(Collectors.toList());
			// Null is returned when no entity matches. The joined order follows the HashSet and is
			// not fixed.
			if (!Util.isEmpty(intersect)) {
				additionalEntityNames = intersect.stream().collect(Collectors.joining(","))
						.toString();
			}
			final String additionalEntityNamesLogs = additionalEntityNames;
			log.debug(() -> "Final list of additional entities :" + additionalEntityNamesLogs);
		}
		return additionalEntityNames;
	}	
}
